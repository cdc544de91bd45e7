// Stand-in for Twitter Kit's TwitterSession (obfuscated com.twitter.sdk.android.core.u).
package com.twitter.sdk.android.core;

public class u {
    private final long userId;
    private final String userName;

    public u(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    /** getUserId() */
    public long a() {
        return userId;
    }

    /** getUserName() */
    public String b() {
        return userName;
    }
}
