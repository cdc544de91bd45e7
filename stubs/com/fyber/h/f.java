// Stand-in for Fyber's OfferWallRequester (obfuscated com.fyber.h.f); answers with an intent for the offer wall screen.
package com.fyber.h;

import android.content.Context;
import android.content.Intent;

import com.fyber.OfferWallActivity;

public class f {
    private final c_2 callback;

    private f(c_2 callback) {
        this.callback = callback;
    }

    /** create(callback) */
    public static f a(c_2 callback) {
        return new f(callback);
    }

    /** request(context) */
    public void a(Context context) {
        // This always answers with the wall's intent; Fyber's requester can report an error
        // instead.
        callback.a(new Intent(context, OfferWallActivity.class));
    }
}
