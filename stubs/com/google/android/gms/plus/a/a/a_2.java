// Stand-in for Google+'s Person (obfuscated com.google.android.gms.plus.a.a.a).
package com.google.android.gms.plus.a.a;

public interface a_2 {
    /** getCircledByCount() */
    int e();

    /** getDisplayName() */
    String f();
}
