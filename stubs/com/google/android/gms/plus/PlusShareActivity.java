// Stand-in for the Google+ app's share screen; nothing is posted to Google+: it shows the shared text, Post returns RESULT_OK and back cancels.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlusShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView shared = new TextView(this);
        // Only EXTRA_TEXT is shown; an added EXTRA_STREAM is ignored here, unlike Google+.
        shared.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        layout.addView(shared);
        Button post = new Button(this);
        post.setText("Post");
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(post);
        setContentView(layout);
    }
}
