/*
 * Starts MainFragmentActivity from the given context, then finishes that context cast to Activity.
 * Passing a non-Activity context throws ClassCastException after the new screen has already been
 * started.
 */
package com.cynevex.coupon.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynevex.coupon.MainFragmentActivity;

/**
 * Starts the signed-in session once sign-up checks are done: opens MainFragmentActivity and closes
 * the calling Activity, as LoginActivity does when no mobile verification is required.
 */
public class SessionStarter {

    /**
     * context must be an Activity.
     */
    public void start(Context context) {
        context.startActivity(new Intent(context, MainFragmentActivity.class));
        ((Activity) context).finish();
    }
}
