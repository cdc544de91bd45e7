// Stand-in for Zendesk's ticket list screen; the Zendesk service is not rebuilt, so it only shows a notice with the user (and subject) the app set.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a text notice, unlike the Zendesk screen, which loads and lists the user's
        // tickets.
        TextView text = new TextView(this);
        text.setText("Your tickets are not available.\nUser: " + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail()
                + " (" + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getExternalId() + ")");
        setContentView(text);
    }
}
