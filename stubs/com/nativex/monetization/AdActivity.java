// Stand-in for NativeX's ad screen; no ad network is reached: it shows a plain notice in place of the ad, and back closes it.
package com.nativex.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Ad (stand-in). Press back to close.");
        setContentView(text);
    }
}
