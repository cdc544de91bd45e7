// Stand-in for Zendesk's help centre (knowledge base) screen; the Zendesk service is not rebuilt, so it only shows a notice with the user (and subject) the app set.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class SupportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a text notice, unlike the Zendesk screen, which loads help centre articles.
        TextView text = new TextView(this);
        text.setText("The help centre is not available.\nUser: " + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail()
                + " (" + ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getExternalId() + ")" + "\nSubject: " + ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject());
        setContentView(text);
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
