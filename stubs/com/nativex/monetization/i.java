// Stand-in for NativeX's ad info (obfuscated com.nativex.monetization.i.a); no ad is served, so none is made.
package com.nativex.monetization;

public final class i {
    public static final class a_2 {
        private a_2() {
        }
    }
}
