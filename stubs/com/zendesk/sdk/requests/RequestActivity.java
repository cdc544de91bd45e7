// Stand-in for Zendesk's ticket list screen; the Zendesk service is not rebuilt, so it only shows a notice.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Your tickets are not available.");
        setContentView(text);
    }
}
