// Stand-in for Fyber's offer wall screen; the offer service is not rebuilt, so it only shows a notice.
package com.fyber;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The Fyber offer wall is not available.");
        setContentView(text);
    }
}
