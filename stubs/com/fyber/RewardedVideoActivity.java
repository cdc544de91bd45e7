// Stand-in for Fyber's rewarded video screen; no video network is reached: it shows a plain notice in place of the video, and back closes it.
package com.fyber;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RewardedVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Rewarded video (stand-in). Press back to close.");
        setContentView(text);
    }
}
