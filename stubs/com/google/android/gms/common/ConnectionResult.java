// Stand-in for Play services' ConnectionResult (getErrorCode/getResolution obfuscated as c()/d()).
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    /** Error code: an account has to be chosen first. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** getErrorCode() */
    public int c() {
        return errorCode;
    }

    /** getResolution() */
    public PendingIntent d() {
        return resolution;
    }
}
