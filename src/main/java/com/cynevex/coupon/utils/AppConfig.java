/*
 * The constructor is the whole setup. It checks Countly's shared instance and calls init only when
 * the instance is not yet initialised, so building AppConfig again in the same process has no
 * further effect.
 */
package com.cynevex.coupon.utils;

import android.content.Context;

import com.cynevex.coupon.R;

import ly.count.android.sdk.Countly;

/**
 * App-wide setup run when the sign-in screen starts: initialises Countly analytics, once per
 * process, with the server address and app key from the string resources. Every Countly call in
 * the activities checks isInitialized first.
 */
public class AppConfig {

    public AppConfig(Context context) {
        if (!Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().init(context, context.getString(R.string.countly_server_url),
                    context.getString(R.string.countly_app_key));
        }
    }
}
