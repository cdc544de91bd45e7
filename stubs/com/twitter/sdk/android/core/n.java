// Stand-in for Twitter Kit's TwitterApiClient (obfuscated com.twitter.sdk.android.core.n); the Twitter REST API is not rebuilt: a tweet lookup answers with a tweet by the session's user (its name; no e-mail, followers or location known).
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.a.i;

public class n {
    private final u session;

    public n(u session) {
        this.session = session;
    }

    /** getStatusesService() */
    public StatusesService c() {
        return new StatusesService();
    }

    /** The statuses service. */
    public class StatusesService {
        /** show(id, trimUser, includeMyRetweet, includeEntities, callback) */
        public void show(long id, boolean trimUser, boolean includeMyRetweet, boolean includeEntities, e<i> callback) {
            // The id and flags are ignored, and the callback runs at once without any request.
            i tweet = new i();
            tweet.z = new i.User();
            tweet.z.d = session.b();
            callback.a(new k<i>(tweet));
        }
    }
}
