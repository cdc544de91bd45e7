// Stand-in for Twitter Kit's models.Tweet (obfuscated com.twitter.sdk.android.core.a.i); only the user fields read.
package com.twitter.sdk.android.core.a;

public class i {
    /** The tweet's user. */
    public User z;

    /** models.User */
    public static class User {
        /** email */
        public String a;
        /** followers count */
        public int b;
        /** location */
        public String c;
        /** name */
        public String d;
    }
}
