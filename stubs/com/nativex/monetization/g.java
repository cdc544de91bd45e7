// Stand-in for NativeX's listeners (obfuscated com.nativex.monetization.g): ad events h and session j.
package com.nativex.monetization;

public final class g {
    /** Ad event listener. */
    public interface h {
        void a(f.a_2 event, i.a_2 adInfo, String message);
    }

    /** Session listener. */
    public interface j {
        void a(boolean success, boolean needRetry, String error);
    }
}
