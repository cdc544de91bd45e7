// Stand-in for Twitter Kit's TweetComposer kit; only handed to Fabric.
package com.twitter.sdk.android.tweetcomposer;

public class TweetComposer {
}
