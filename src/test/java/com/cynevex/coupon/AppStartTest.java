/*
 * Robolectric test that takes the application object built from the manifest and checks two
 * things: its start-up has set an authentication callback and initialised the image loader, and
 * the launcher intent resolves to LoginActivity.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest's application starts with its kits, and its launcher entry is the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndLauncherIsLogin() {
        // The cast fails if the manifest names any other application class.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getAuthCallback());
        assertTrue(ImageLoader.getInstance().isInited());

        // Limiting the intent to the app's own package keeps other launcher entries installed in
        // the test out of the lookup.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The assertion compares the resolved activity's class name, not a started activity, so
        // the activity is never actually launched.
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
    }
}
