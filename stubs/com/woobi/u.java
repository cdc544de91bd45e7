// Stand-in for Woobi's SDK entry point (obfuscated com.woobi.u): init, then the offer wall screen.
package com.woobi;

import android.app.Activity;
import android.content.Intent;

public class u {
    /** init(activity, listener) */
    public static void a(Activity activity, Object listener) {
    }

    /** showOffers(activity, appId, clientId) */
    public static void a(Activity activity, String appId, String clientId) {
        // appId and clientId are ignored here.
        activity.startActivity(new Intent(activity, OfferWallActivity.class));
    }
}
