// Stand-in for Play services' GoogleAuthUtil (obfuscated com.google.android.gms.auth.b); hands on to AccountManager.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;

public final class b_2 {
    /** clearToken(Context, String) */
    public static void a(Context context, String token) {
        // This uses the platform account cache, not Play services, and throws none of
        // GoogleAuthUtil's checked exceptions.
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
