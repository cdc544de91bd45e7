// Stand-in for Twitter Kit's Twitter kit aggregate; only handed to Fabric.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
