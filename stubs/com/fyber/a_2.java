// Stand-in for Fyber's Fyber entry point (obfuscated com.fyber.a): with(appId, activity).start(); nothing needs starting here.
package com.fyber;

import android.app.Activity;

public class a_2 {
    /** with(appId, activity) */
    public static a_2 a(String appId, Activity activity) {
        return new a_2();
    }

    /** start() */
    public void b() {
    }
}
