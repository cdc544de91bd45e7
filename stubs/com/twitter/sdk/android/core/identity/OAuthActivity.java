// Stand-in for Twitter Kit's sign-in screen; Twitter sign-in is not rebuilt, so it only shows a notice and returns RESULT_CANCELED.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OAuthActivity extends Activity {
    /** Result extra (long): the signed-in Twitter user id. */
    public static final String EXTRA_USER_ID = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Twitter sign-in is not available.");
        setContentView(text);
    }
}
