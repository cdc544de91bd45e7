// Stand-in for NativeX's ad info (obfuscated com.nativex.monetization.i.a); the app reads nothing of it.
package com.nativex.monetization;

public final class i {
    public static final class a_2 {
        a_2() {
        }
    }
}
