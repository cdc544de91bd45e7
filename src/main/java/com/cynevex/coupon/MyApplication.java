/*
 * Sets up process-wide libraries when the app starts. It configures the shared image loader,
 * initialises the Twitter, TweetComposer and Digits kits with a key and secret from string
 * resources, and starts Zopim chat with an account id resource. It also holds one Digits
 * AuthCallback, which other code gets through getAuthCallback.
 */
package com.cynevex.coupon;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.cynevex.coupon.utils.DialogUtils;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.zopim.android.sdk.api.ZopimChat;

public class MyApplication extends Application {
    private AuthCallback authCallback;

    /**
     * Static, so it works with any Context; onCreate passes the application context. 50 * 1024 *
     * 1024 evaluates to 52,428,800.
     */
    public static void initImageLoader(Context context) {

        e_2 config = new e_2.a_2(context)
                .a(3)
                .a()
                .a(new com.b.a.a.a.b.c_2())
                .b(50 * 1024 * 1024)
                .a(com.b.a.b.a.g.LIFO)
                .b();
        d_2 imageLoader = d_2.a();
        imageLoader.a(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.b.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String key = getString(R.string.twitter_key);
        String secret = getString(R.string.twitter_secret);
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(key, secret);
        b.a.a.a.c_2.a(this, new com.twitter.sdk.android.Twitter(authConfig), new TweetComposer(), new Digits());

        initImageLoader(getApplicationContext());
        // Built in onCreate, so getAuthCallback returns null before that. A failure toasts the
        // exception message, and a success passes the session and phone number to
        // DialogUtils.handleDigitsAuthResult.
        authCallback = new AuthCallback() {
            @Override
            public void failure(DigitsException exception) {
                Toast.makeText(MyApplication.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(DigitsSession session,
                          String phoneNumber) {
                DialogUtils.handleDigitsAuthResult(session, phoneNumber);
            }
        };

        ZopimChat.init(getString(R.string.zopim_account_id)).build();
    }

    public AuthCallback getAuthCallback() {
        return authCallback;
    }
}
