// Stand-in for Twitter Kit's TwitterAuthConfig (consumer key and secret); nothing here signs requests with them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
