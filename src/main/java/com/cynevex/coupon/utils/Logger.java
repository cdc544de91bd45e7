/*
 * Thin wrappers over android.util.Log that fix the tag; error is the same as logError.
 */
package com.cynevex.coupon.utils;

import android.util.Log;

/**
 * The app's log lines, under one tag. Messages may be null.
 */
public class Logger {

    private static final String TAG = "Coupon";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        logError(message);
    }
}
