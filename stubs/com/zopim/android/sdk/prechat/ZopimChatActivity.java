// Stand-in for Zopim's chat screen; the chat service is not rebuilt, so it only shows a notice naming the department and the visitor.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {
    /** Intent extra (String): the chat department. */
    public static final String EXTRA_DEPARTMENT = "department";

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        context.startActivity(new Intent(context, ZopimChatActivity.class)
                .putExtra(EXTRA_DEPARTMENT, config.getDepartment()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a text notice, unlike the Zopim screen, which opens a live chat session.
        TextView text = new TextView(this);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        text.setText("Live chat (" + getIntent().getStringExtra(EXTRA_DEPARTMENT) + ") is not available.\nVisitor: "
                + visitor.getName() + ", " + visitor.getEmail() + ", " + visitor.getPhoneNumber());
        setContentView(text);
    }
}
