/*
 * Static helpers that set a typeface, and for some looks a colour read from resources, directly on
 * a given TextView. Each call overwrites the view's current typeface and, where it sets one, its
 * colour, so when two helpers are applied to one view the later call wins.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.cynevex.coupon.R;

/**
 * The app's text looks, applied in code to drawer rows, buttons and amounts.
 */
public class TextStyler {

    /**
     * Drawer rows and the coupon field.
     */
    public static void applyTextStyle(TextView view, Context context) {
        // A family name passed to Typeface.create picks the system's light sans-serif, and NORMAL
        // keeps it upright.
        view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * The drawer footer: light italic grey.
     */
    public static void applyFooterStyle(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
        // The colour is looked up in resources at call time, so it follows whatever value the
        // current configuration gives gray_9.
        view.setTextColor(context.getResources().getColor(R.color.gray_9));
    }

    /**
     * Buttons such as sign-in.
     */
    public static void applyStyle(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * A balance amount: bold, in the app's dark blue.
     */
    public static void styleAmount(TextView view, Context context) {
        // DEFAULT_BOLD is the platform's default family in bold, not one of the named families the
        // other helpers use.
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(context.getResources().getColor(R.color.dark_blue));
    }

    /**
     * The price on a payout card: condensed bold, in the app's dark blue.
     */
    public static void styleCardText(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        view.setTextColor(context.getResources().getColor(R.color.dark_blue));
    }
}
