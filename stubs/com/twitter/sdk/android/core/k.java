// Stand-in for Twitter Kit's Result<T> (obfuscated com.twitter.sdk.android.core.k).
package com.twitter.sdk.android.core;

public class k<T> {
    /** The data. */
    public final T a;

    public k(T data) {
        this.a = data;
    }
}
