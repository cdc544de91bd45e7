// Stand-in for Twitter Kit's tweet composer (obfuscated com.twitter.sdk.android.tweetcomposer.o); its builder makes a twitter.com web intent.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class o {
    /** TweetComposer.Builder */
    public static class a_2 {
        private String text;
        private URL url;

        public a_2(Context context) {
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
            return new Intent(Intent.ACTION_VIEW, uri.build());
        }
    }
}
