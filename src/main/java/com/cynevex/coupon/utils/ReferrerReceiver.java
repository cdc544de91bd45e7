/*
 * onReceive stores the referrer in a private preferences file; getReferrer reads it and
 * clearReferrer removes it, all through the same file name.
 */
package com.cynevex.coupon.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps its "referrer" text until sign-up has
 * sent it.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    private static final String PREFS = "Referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without the extra leaves any stored referrer untouched.
        if (referrer != null) {
            // commit writes synchronously, so the value is saved before onReceive returns.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        }
    }

    /**
     * The stored referrer, or "" when none was received.
     */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("referrer", "");
    }

    public static void clearReferrer(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("referrer").commit();
    }
}
