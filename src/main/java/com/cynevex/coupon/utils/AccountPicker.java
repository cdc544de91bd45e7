/*
 * Requests a Google auth token for accountName through TokenInfoTask, whose getToken override asks
 * AccountManager with the profile scope. If the account still needs the user's consent, the
 * consent screen opens and getToken returns null; handleResult later repeats updateAccount with
 * the saved context. Results come back through handler on the main looper, which dismisses the
 * progress dialog and, for message 2, shows the error text as a toast.
 */
package com.cynevex.coupon.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.RechargePayoutDialog;

/**
 * The Google account picked inside RechargePayoutDialog. updateAccount looks up the account's
 * user id in the background (TokenInfoTask) and stores it; handler then gets message 1, or message
 * 2 with the error text from onError. Both end the progress dialog the payout dialog showed.
 */
public class AccountPicker {

    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    public String accountName;
    private Context context;

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only a MainFragmentActivity context owns the progress dialog; with any other context
            // dismissal is skipped.
            if (context instanceof MainFragmentActivity) {
                ((MainFragmentActivity) context).dismissProgressDialog();
            }
            if (msg.what == 2 && context != null) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * A new picker for the given dialog, which passes its results on (onActivityResult).
     */
    public static AccountPicker create(RechargePayoutDialog owner) {
        return new AccountPicker();
    }

    /**
     * Starts the user id lookup for accountName. When Google needs the user's consent first, its
     * screen is opened with request code 1001 and handleResult retries.
     */
    public void updateAccount(final Context context) {
        // Kept so that handleResult can retry with the same Activity and handler can show its
        // toast there.
        this.context = context;
        new TokenInfoTask(context, this, SCOPE, accountName) {
            @Override
            protected String getToken() {
                try {
                    // getResult blocks until AccountManager answers, so this has to run off the
                    // main thread; with notifyAuthFailure false, a needed consent comes back as an
                    // intent under KEY_INTENT instead of as a notification.
                    Bundle result = AccountManager.get(context).getAuthToken(
                            new Account(accountName, "com.google"), scope, null, false, null, null).getResult();
                    Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
                    // A consent intent means no token yet; the cast needs an Activity context so
                    // that the screen's result can reach onActivityResult.
                    if (consent != null) {
                        ((Activity) context).startActivityForResult(consent, 1001);
                        return null;
                    }
                    return result.getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    reportError("Following Error occured, please try again. " + e.getMessage(), e);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Result of the consent screen (request codes 1001 and 1002): tries the lookup again.
     */
    public void handleResult(int resultCode, Intent data) {
        if (context != null) {
            updateAccount(context);
        }
    }

    /**
     * Called on the task's worker thread, so the message goes through handler.
     */
    public void onError(String message) {
        // Message.obtain takes a pooled message; what 2 selects the toast branch in handleMessage
        // and obj carries the text.
        Message.obtain(handler, 2, message).sendToTarget();
    }
}
