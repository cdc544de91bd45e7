// Stand-in for Twitter Kit's compose screen; nothing is posted to Twitter: it shows the tweet, Tweet returns RESULT_OK and back cancels.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ComposerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tweet = new TextView(this);
        // A missing text or url parameter shows as the word null, which Twitter's composer never
        // displays.
        tweet.setText(getIntent().getData().getQueryParameter("text") + "\n" + getIntent().getData().getQueryParameter("url"));
        layout.addView(tweet);
        Button post = new Button(this);
        post.setText("Tweet");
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
