// Stand-in for NativeX's MonetizationManager (obfuscated com.nativex.monetization.b): sessions open, but no ads are served.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

public class b_2 {
    /** createSession(context, appId, userId, listener) */
    public static void a(Context context, String appId, String userId, g.j listener) {
        listener.a(true, false, null);
    }

    /** fetchAd(activity, placement, listener) */
    public static void b(Activity activity, f.d placement, g.h listener) {
        listener.a(f.a_2.NO_AD, null, "No ad available.");
    }

    /** showAd(activity, placement, listener) */
    public static void a(Activity activity, f.d placement, g.h listener) {
        listener.a(f.a_2.NO_AD, null, "No ad available.");
    }
}
