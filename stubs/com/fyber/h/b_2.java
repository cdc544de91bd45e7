// Stand-in for Fyber's RewardedVideoRequester (obfuscated com.fyber.h.b); no video ads are served, so every request reports none available.
package com.fyber.h;

import android.content.Context;

public class b_2 {
    private final c_2 callback;

    private b_2(c_2 callback) {
        this.callback = callback;
    }

    /** create(callback) */
    public static b_2 a(c_2 callback) {
        return new b_2(callback);
    }

    /** request(context) */
    public void a(Context context) {
        callback.a(com.fyber.ads.b_2.REWARDED_VIDEO);
    }
}
