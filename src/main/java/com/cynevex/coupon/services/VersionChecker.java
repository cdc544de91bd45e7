/*
 * Reads the installed version code from PackageManager and compares it with latestVersion in
 * AppPrefs; that value defaults to 0, so check returns false until the server has reported a
 * version.
 */
package com.cynevex.coupon.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cynevex.coupon.utils.AppPrefs;

/**
 * Compares the installed version with the latest one the server reported.
 */
public class VersionChecker {

    /**
     * Returns true when the installed version code is below the stored latest version.
     */
    public static boolean check(Context context) throws PackageManager.NameNotFoundException {
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return installed < new AppPrefs(context).getLatestVersion();
    }
}
