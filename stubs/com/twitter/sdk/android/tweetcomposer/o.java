// Stand-in for Twitter Kit's tweet composer (obfuscated com.twitter.sdk.android.tweetcomposer.o); its builder makes an intent for the stand-in compose screen (ComposerActivity), with the text and url as a twitter.com web intent's query.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class o {
    /** TweetComposer.Builder */
    public static class a_2 {
        private final Context context;
        private String text;
        private URL url;

        public a_2(Context context) {
            this.context = context;
        }

        /** text(String) */
        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        /** url(URL) */
        public a_2 a(URL url) {
            this.url = url;
            return this;
        }

        /** createIntent() */
        public Intent a() {
            Uri.Builder uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
            if (text != null) {
                uri.appendQueryParameter("text", text);
            }
            if (url != null) {
                uri.appendQueryParameter("url", url.toString());
            }
            // This always opens the local screen. Twitter Kit targets the Twitter app and falls
            // back to this web URL in a browser.
            return new Intent(context, ComposerActivity.class).setData(uri.build());
        }
    }
}
