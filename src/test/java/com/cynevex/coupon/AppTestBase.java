package com.cynevex.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the app from its launcher entry against the backend stand-in, which it starts once per JVM on the port of
 * the coupon.baseUrl setting (see pom.xml). Each test signs in its own account, so state does not leak between tests.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start(URI.create(System.getProperty("coupon.baseUrl")).getPort());
    }

    /** The device is on Wi-Fi, with mobile data off, as a phone reports it. */
    @Before
    public void onWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Connects the given network type (TYPE_WIFI or TYPE_MOBILE) and disconnects the other. */
    public static void setNetwork(int connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, type == connected);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == connected) {
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
    }

    /** Runs the main looper until the condition holds; the app's server answers arrive there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Starts LoginActivity as the launcher does, answers its account chooser with the account. */
    public static LoginActivity openLogin(String account) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        shadow.clearNextStartedActivities();
        return login;
    }

    /** Signs the account in through the sign-in screen and opens the main screen it starts. */
    public static MainFragmentActivity signIn(String account) throws Exception {
        final LoginActivity login = openLogin(account);
        login.findViewById(R.id.btSignin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        final MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.balanceTV)).getText().length() > 0);
        return activity;
    }
}
