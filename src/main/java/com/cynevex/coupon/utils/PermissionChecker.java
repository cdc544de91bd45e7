/*
 * Returns a code instead of running the action itself. Callers go ahead only on 0 and otherwise
 * rely on the verification dialog to resume the pending action.
 */
package com.cynevex.coupon.utils;

import android.content.Context;

import com.cynevex.coupon.R;
import com.cynevex.coupon.RechargePayoutDialog;

/**
 * Gate in front of recharges and payouts: the user's mobile number must be verified.
 */
public class PermissionChecker {

    /**
     * Returns 0 when the mobile number is verified (by the server, or by Digits since this sign-in)
     * and the action may go ahead. Otherwise it shows the Digits verification dialog and returns 1;
     * a successful verification then resumes the dialog's pendingAction
     * (DialogUtils.handleDigitsAuthResult).
     */
    public static int check(Context context, AppPrefs prefs, RechargePayoutDialog pending) {
        // getDigitsId() must not return null here, or length() throws.
        if (prefs.isMobileVerified() || prefs.getDigitsId().length() > 0) {
            return 0;
        }
        DialogUtils.showDigitsVerifyDialog(context, pending, context.getString(R.string.verify_mobile_msg));
        return 1;
    }
}
