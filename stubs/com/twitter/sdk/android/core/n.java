// Stand-in for Twitter Kit's TwitterApiClient (obfuscated com.twitter.sdk.android.core.n); the Twitter REST API is not rebuilt, so every call fails.
package com.twitter.sdk.android.core;

public class n {
    public n(u session) {
    }

    /** getStatusesService() */
    public StatusesService c() {
        return new StatusesService();
    }

    /** The statuses service. */
    public static class StatusesService {
        /** show(id, trimUser, includeMyRetweet, includeEntities, callback) */
        public void show(long id, boolean trimUser, boolean includeMyRetweet, boolean includeEntities,
                e<com.twitter.sdk.android.core.a.i> callback) {
            callback.a(new r("The Twitter API is not available"));
        }
    }
}
