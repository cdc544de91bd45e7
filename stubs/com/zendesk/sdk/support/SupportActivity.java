// Stand-in for Zendesk's help centre (knowledge base) screen; the Zendesk service is not rebuilt, so it only shows a notice.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SupportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The help centre is not available.");
        setContentView(text);
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
