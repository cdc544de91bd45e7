// Stand-in for Twitter Kit's sign-in screen; no Twitter account is checked: Sign in returns the user name typed (and an id made from it) as RESULT_OK, back cancels.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

public class OAuthActivity extends Activity {
    /** Result extra (long): the signed-in Twitter user id. */
    public static final String EXTRA_USER_ID = "user_id";
    /** Result extra (String): the signed-in Twitter user name. */
    public static final String EXTRA_USER_NAME = "user_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText userName = new EditText(this);
        userName.setId(android.R.id.edit);
        userName.setHint("Twitter user name");
        layout.addView(userName);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = userName.getText().toString().trim();
                if (name.length() > 0) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_NAME, name)
                            .putExtra(EXTRA_USER_ID, name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL));
                    finish();
                }
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }
}
