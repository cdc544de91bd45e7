// Stand-in for Play services' GoogleApiClient (obfuscated com.google.android.gms.common.api.c): connects with the device's Google account, else fails with SIGN_IN_REQUIRED and the account chooser as resolution.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;

public class c_2 {
    private static final String[] GOOGLE = {"com.google"};

    private final Context context;
    private final b_2 connectionCallbacks;
    private final c_3 failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String account;
    private boolean connecting;

    c_2(a_2 builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        failedListener = builder.failedListener;
    }

    /** connect(): the outcome arrives on the main thread. */
    public void e() {
        if (account != null || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                // This takes the first Google account on the device every time, so an account
                // picked through the resolution is used only if it is the first one. Play services
                // connects the account that was chosen.
                if (AccountManager.get(context).getAccountsByType(GOOGLE[0]).length > 0) {
                    account = AccountManager.get(context).getAccountsByType(GOOGLE[0])[0].name;
                    connectionCallbacks.a((Bundle) null);
                } else {
                    PendingIntent chooser = PendingIntent.getActivity(context, 0, AccountPicker.newChooseAccountIntent(
                            null, null, GOOGLE, false, null, null, null, null), PendingIntent.FLAG_IMMUTABLE);
                    failedListener.a(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
                }
            }
        });
    }

    /** disconnect() */
    public void g() {
        // A connect that is already posted still runs afterwards and can sign in again, whereas
        // Play services' disconnect also drops a pending connection.
        account = null;
    }

    /** isConnected() */
    public boolean i() {
        return account != null;
    }

    /** The signed-in account's name, null while not connected (this stand-in's own). */
    public String accountName() {
        return account;
    }

    /** isConnecting() */
    public boolean j() {
        return connecting;
    }

    /** GoogleApiClient.ConnectionCallbacks */
    public interface b_2 {
        /** onConnected(Bundle) */
        void a(Bundle connectionHint);

        /** onConnectionSuspended(int) */
        void a(int cause);
    }

    /** GoogleApiClient.OnConnectionFailedListener */
    public interface c_3 {
        /** onConnectionFailed(ConnectionResult) */
        void a(ConnectionResult result);
    }

    /** GoogleApiClient.Builder */
    public static class a_2 {
        final Context context;
        b_2 connectionCallbacks;
        c_3 failedListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks */
        public a_2 a(b_2 callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 a(c_3 listener) {
            failedListener = listener;
            return this;
        }

        /** addApi(Api, options): the Plus API is the only one, so nothing is kept. */
        public a_2 a(Object api, Object options) {
            return this;
        }

        /** build() */
        public c_2 b() {
            return new c_2(this);
        }
    }
}
