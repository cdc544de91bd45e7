// Stand-in for Google+'s PlusShare.Builder (obfuscated com.google.android.gms.plus.d.a): an ACTION_SEND intent for the stand-in share screen (PlusShareActivity), as the Google+ app is not here.
package com.google.android.gms.plus.d;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a_2 {
    private final Intent intent;
    private CharSequence text;
    private Uri contentUrl;

    public a_2(Activity activity) {
        intent = new Intent(Intent.ACTION_SEND).setClass(activity, com.google.android.gms.plus.PlusShareActivity.class);
    }

    /** setText(CharSequence) */
    public a_2 a(CharSequence text) {
        this.text = text;
        return this;
    }

    /** addStream(Uri) */
    public a_2 b(Uri stream) {
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        return this;
    }

    /** setContentUrl(Uri) */
    public a_2 c(Uri contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    /** setType(String) */
    public a_2 a(String mimeType) {
        intent.setType(mimeType);
        return this;
    }

    /** build() */
    public Intent a() {
        String shared = text == null ? "" : text.toString();
        if (contentUrl != null) {
            // The content URL is appended to the text after a space, so "Hi" and u give "Hi u".
            // Google+ keeps the link as its own extra.
            shared = shared + " " + contentUrl;
        }
        return new Intent(intent).putExtra(Intent.EXTRA_TEXT, shared);
    }
}
