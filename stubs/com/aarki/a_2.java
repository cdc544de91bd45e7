// Stand-in for Aarki's SDK entry point (obfuscated com.aarki.a): register the app, then show offers in OfferActivity.
package com.aarki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a_2 {
    private static boolean registered;

    /** register(context, key, userId, listener) */
    public static void a(Context context, String key, String userId, a_3 listener) {
        registered = true;
        listener.a(d.OK);
    }

    /** showOffers(activity, placementId, listener) */
    public static void a(Activity activity, String placementId, a_3 listener) {
        if (!registered) {
            listener.a(d.AppNotRegistered);
            return;
        }
        activity.startActivity(new Intent(activity, OfferActivity.class));
        listener.a(d.OK);
    }

    /** Status listener. */
    public interface a_3 {
        void a(d status);
    }

    /** Status. */
    public enum d {
        OK, AppNotRegistered
    }
}
