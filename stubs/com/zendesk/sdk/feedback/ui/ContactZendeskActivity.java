// Stand-in for Zendesk's contact (new ticket) screen; the Zendesk service is not rebuilt, so it only shows a notice with the user (and subject) the app set.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class ContactZendeskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Creating a ticket is not available.\nUser: " + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail()
                + " (" + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getExternalId() + ")" + "\nSubject: " + ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject());
        setContentView(text);
    }
}
