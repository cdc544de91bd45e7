// Stand-in for Persona.ly's offer wall screen; the offer service is not rebuilt, so it only shows a notice.
package ly.persona.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a notice and loads no offers.
        TextView text = new TextView(this);
        text.setText("The Persona.ly offer wall is not available.");
        setContentView(text);
    }
}
