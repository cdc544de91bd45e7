// Stand-in for Woobi's offer wall screen; the offer service is not rebuilt, so it only shows a notice.
package com.woobi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The Woobi offer wall is not available.");
        setContentView(text);
    }
}
