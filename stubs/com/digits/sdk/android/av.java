// Stand-in for the Digits session type DialogUtils receives (obfuscated com.digits.sdk.android.av); DigitsSession is one.
package com.digits.sdk.android;

public abstract class av {
    /** getId(): the Digits user id */
    public abstract long e();
}
