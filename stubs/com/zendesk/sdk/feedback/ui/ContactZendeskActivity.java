// Stand-in for Zendesk's contact (new ticket) screen; the Zendesk service is not rebuilt, so it only shows a notice.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ContactZendeskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Creating a ticket is not available.");
        setContentView(text);
    }
}
