/*
 * Static UI helpers: swapping one view for another with a fade, shaking a view while showing a
 * toast, and trimming a picked phone number to its local digits. showError shakes the view it is
 * given and then hands the text to showMessage, so every message in this file ends up as a short
 * toast.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

/**
 * Small view animations and short notices.
 */
public class ViewAnimator {

    /**
     * Hides from and fades in to in its place, e.g. a label and its editor.
     */
    public static void switchViews(View from, View to) {
        // GONE rather than INVISIBLE frees the old view's space, so the new view can take its
        // place in the layout.
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
        // Alpha runs from fully transparent to fully opaque over 300 ms.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        to.startAnimation(fadeIn);
        // Focus moves to the new view, so an editor that takes the label's place can accept typing
        // at once.
        to.requestFocus();
    }

    /**
     * Shows msg and shakes anchor, the view the user acted on.
     */
    public static void showError(Context context, View anchor, String msg) {
        // The shift is horizontal only, up to 10 px from the view's resting place.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        // CycleInterpolator(4) follows a sine wave, so the view swings between −10 and +10 px four
        // times within the 500 ms and ends where it started.
        shake.setInterpolator(new CycleInterpolator(4));
        anchor.startAnimation(shake);
        showMessage(context, anchor, msg);
    }

    /**
     * A toast, so the message outlives the view it belongs to.
     */
    public static void showMessage(Context context, View view, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps only the digits of a picked phone number and drops the country code prefix. With an
     * empty prefix (domestic numbers) the last 10 digits are kept, e.g. "+91 98765-43210" gives
     * "9876543210".
     */
    public static String formatNumber(String number, String prefix) {
        // Spaces, dashes, plus signs and brackets are all dropped, so only digits are compared and
        // returned.
        String digits = number.replaceAll("[^0-9]", "");
        String code = prefix.replaceAll("[^0-9]", "");
        if (code.length() > 0) {
            // The prefix is removed only when the digits begin with it. With prefix "+91", "+91
            // 98765-43210" becomes "919876543210" and then "9876543210"; a number that does not
            // start with 91 comes back with all of its digits.
            if (digits.startsWith(code)) {
                digits = digits.substring(code.length());
            }
        } else if (digits.length() > 10) {
            digits = digits.substring(digits.length() - 10);
        }
        return digits;
    }
}
