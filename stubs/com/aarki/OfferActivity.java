// Stand-in for Aarki's offers screen; the offer service is not rebuilt, so it only shows a notice.
package com.aarki;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Aarki offers are not available.");
        setContentView(text);
    }
}
