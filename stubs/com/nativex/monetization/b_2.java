// Stand-in for NativeX's MonetizationManager (obfuscated com.nativex.monetization.b): sessions open, a fetch always has an ad, and showing it opens the stand-in ad screen (AdActivity).
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class b_2 {
    /** createSession(context, appId, userId, listener) */
    public static void a(Context context, String appId, String userId, g.j listener) {
        listener.a(true, false, null);
    }

    /** fetchAd(activity, placement, listener) */
    public static void b(Activity activity, f.d placement, g.h listener) {
        listener.a(f.a_2.FETCHED, new i.a_2(), "Ad fetched.");
    }

    /** showAd(activity, placement, listener) */
    public static void a(Activity activity, f.d placement, g.h listener) {
        // The listener is never called here, whereas NativeX reports ad events while the ad shows.
        activity.startActivity(new Intent(activity, AdActivity.class));
    }
}
