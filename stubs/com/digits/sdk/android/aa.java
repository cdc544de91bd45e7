// Stand-in for Digits' session manager (obfuscated com.digits.sdk.android.aa); this stand-in keeps no session, so clearing has nothing to drop.
package com.digits.sdk.android;

public class aa {
    private static final aa instance = new aa();

    /** The session manager. */
    public static aa b() {
        return instance;
    }

    /** clearActiveSession() */
    public void c() {
    }
}
