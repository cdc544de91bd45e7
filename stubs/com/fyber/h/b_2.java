// Stand-in for Fyber's RewardedVideoRequester (obfuscated com.fyber.h.b); every request has a video: it answers with an intent for the stand-in video screen.
package com.fyber.h;

import android.content.Context;
import android.content.Intent;

import com.fyber.RewardedVideoActivity;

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
        // This always reports an ad as available; Fyber's requester can report none or an error
        // instead.
        callback.a(new Intent(context, RewardedVideoActivity.class));
    }
}
