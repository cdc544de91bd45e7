/*
 * Static device helpers used across pages: dp to pixels, hiding the keyboard, installed-package
 * lookups and a network check. Only isMobileDataConnected has side effects beyond its result. It
 * writes the static dataState and dataType, which other code reads afterwards, so those values are
 * only as fresh as the last call.
 */
package com.cynevex.coupon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device helpers shared by the pages: keyboard, sizes, installed packages and the network in use.
 */
public class DrawerRefresher {

    /**
     * Type of the active network as last seen by isMobileDataConnected
     * (ConnectivityManager.TYPE_MOBILE is 0), -1 with none.
     */
    public static int dataState = -1;

    /**
     * Type name of that network, e.g. "MOBILE" or "WIFI"; null before the first check.
     */
    public static String dataType;

    public static int toPixels(Context context, float dp) {
        // applyDimension multiplies by the display density and the cast truncates; e.g. 3 dp at
        // density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Hides the soft keyboard of the Activity's focused view, so a drawer or page change or a
     * closed editor does not leave it open.
     */
    public static void refresh(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package's first install time in the given SimpleDateFormat pattern, or null when it is
     * not installed.
     */
    public static String getInstallDate(String packageName, String pattern, Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
            // The formatter uses the default locale, and firstInstallTime is milliseconds since
            // the epoch.
            return new SimpleDateFormat(pattern).format(new Date(installed));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Whether the device is connected to a network. Also records the active network in dataState
     * and dataType, so callers can tell whether traffic actually goes over mobile data (dataState
     * 0); DealsFragment2 asks the user to switch to mobile data when it is connected otherwise.
     */
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        // Both fields are written on every call, even when the result is false: an active but not
        // yet connected network still records its type.
        dataState = active != null ? active.getType() : -1;
        dataType = active != null ? active.getTypeName() : null;
        return active != null && active.isConnected();
    }
}
