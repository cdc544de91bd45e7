// Stand-in for Twitter Kit's TwitterSession (obfuscated com.twitter.sdk.android.core.u).
package com.twitter.sdk.android.core;

public class u {
    private final long userId;

    public u(long userId) {
        this.userId = userId;
    }

    /** getUserId() */
    public long a() {
        return userId;
    }
}
