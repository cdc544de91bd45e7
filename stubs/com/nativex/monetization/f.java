// Stand-in for NativeX's enums (obfuscated com.nativex.monetization.f): ad event a_2 and placement d.
package com.nativex.monetization;

public final class f {
    /** Ad event. */
    public enum a_2 {
        FETCHED, NO_AD, ERROR
    }

    /** Placement. */
    public enum d {
        Main_Menu_Screen
    }
}
