/*
 * Tests the settings screen: each test signs an account in, opens settings from the drawer header,
 * edits one profile field through inline editors or dialogs, and checks the toasts, the screen and
 * the profile the server returns. main and settings are set by open and read by every view helper,
 * so open runs first in each test and may run again to switch accounts. The DeviceMediaStore
 * shadow and the Gallery provider let picture picks decode a real file, either the camera's
 * EXTRA_OUTPUT Uri or the path the gallery query returns.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevex.coupon.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Issue 10: the settings jobs, opened from the drawer's profile header after sign-in, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.DeviceMediaStore.class)
public class SettingsJobsTest extends AppTestBase {

    private MainFragmentActivity main;
    private SettingsFragment settings;

    @Test
    public void profileShowsWhatTheServerGave() throws Exception {
        // A new account's name is its email's local part, data usage is 0 MB and the age is empty.
        open("settings-view@example.com");
        assertEquals("settings-view", text(R.id.nameTV));
        assertEquals("settings-view@example.com", text(R.id.emailTV));
        assertEquals("0 MB", text(R.id.dataUsageTV));
        assertEquals("India", text(R.id.countryTV));
        assertEquals("", text(R.id.ageTV));
    }

    /** Enter saves the name once, trimmed, and closes the editor. */
    @Test
    public void enterSavesTheTrimmedNameOnce() throws Exception {
        open("settings-name@example.com");
        click(R.id.nameFL);
        EditText name = (EditText) view(R.id.nameET);
        name.setText("  Ann Lee ");
        // Only the key-down of Enter is sent; settle then waits out any second request, and the
        // toast count must still be 1.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> ShadowToast.showedToast("Name updated."));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Ann Lee", text(R.id.nameTV));
        assertEquals(View.GONE, view(R.id.nameET).getVisibility());
        assertEquals("Ann Lee", serverProfile(main).getString("userName"));
    }

    /** The other row saves the age; an empty field is refused; an unchanged one sends nothing. */
    @Test
    public void ageAndNameEditRules() throws Exception {
        open("settings-age@example.com");
        // The age row opens its editor; tapping the name row then saves the typed age and opens
        // the name editor.
        click(R.id.ageTR);
        ((EditText) view(R.id.ageET)).setText("31");
        click(R.id.nameFL);
        waitFor(() -> text(R.id.ageTV).equals("31"));
        assertEquals("Age updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.nameET).getVisibility());

        ((EditText) view(R.id.nameET)).setText("");
        click(R.id.nameFL);
        assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("settings-age", text(R.id.nameTV));

        // Opening and closing the age row with 31 unchanged must send no request, so no new toast.
        int toasts = ShadowToast.shownToastCount();
        click(R.id.ageTR);
        click(R.id.ageTR);
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("31", serverProfile(main).getString("age"));
    }

    @Test
    public void cameraPictureIsUploadedAndShown() throws Exception {
        open("settings-camera@example.com");
        // The avatar before the upload; the test waits for it to change, then compares it with
        // what the server serves.
        final Bitmap placeholder = shown();
        Intent camera = choosePictureSource(R.id.btCam);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app's capture intent names an output Uri; the 48 x 24 picture is written there
        // before RESULT_OK with no data is handed back.
        writePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> !shown().sameAs(placeholder));
        assertTrue(servedPicture().sameAs(shown()));
    }

    /** A gallery pick is uploaded; a cancelled camera and an unreachable server tell the user. */
    @Test
    public void galleryPictureAndFailures() throws Exception {
        open("settings-gallery@example.com");
        final Bitmap placeholder = shown();
        // The gallery result points into the media store; the Gallery provider registered under
        // MediaStore.AUTHORITY answers its query with this file's path.
        File picked = new File(main.getFilesDir(), "picked.jpg");
        writePicture(Uri.fromFile(picked));
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent gallery = choosePictureSource(R.id.btGal);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        waitFor(() -> !shown().sameAs(placeholder));
        servedPicture();

        // A cancelled camera result toasts something_wrong_msg.
        shadowOf(main).receiveResult(choosePictureSource(R.id.btCam), Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.something_wrong_msg), ShadowToast.getTextOfLatestToast());

        Intent camera = choosePictureSource(R.id.btCam);
        writePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The base URL is switched to a local address the upload cannot reach, so the upload
        // fails; finally restores the old value even when the wait fails.
        String baseUrl = System.getProperty("coupon.baseUrl");
        System.setProperty("coupon.baseUrl", "http://127.0.0.1:1/");
        try {
            shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
            waitFor(() -> dialogText(R.id.tvoldpass).equals("Upload was unsuccessful. Please try again."));
        } finally {
            System.setProperty("coupon.baseUrl", baseUrl);
            new AppPrefs(main);
        }
    }

    /** Without a password only the new one is asked; with one, the old one and the forgot link. */
    @Test
    public void changeAndForgotPassword() throws Exception {
        open("settings-password@example.com");
        // A new account has no password, so the dialog hides the old-password field and the forgot
        // link, and asks only for the new one.
        click(R.id.passwordTR);
        assertEquals(View.GONE, dialogView(R.id.etoldPass).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.tvForgotPwd).getVisibility());
        clickInDialog(R.id.btChange);
        assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        type(R.id.etnewPass, "first1");
        clickInDialog(R.id.btChange);
        waitFor(() -> "Password changed.".equals(ShadowToast.getTextOfLatestToast()));

        // Now a password exists: the old-password field shows, and a wrong old password gets the
        // server's message.
        click(R.id.passwordTR);
        assertEquals(View.VISIBLE, dialogView(R.id.etoldPass).getVisibility());
        type(R.id.etoldPass, "wrong");
        type(R.id.etnewPass, "second2");
        clickInDialog(R.id.btChange);
        waitFor(() -> "Your old password is wrong.".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.passwordTR);
        // Forgot turns the dialog into the reset_password question; confirming makes the server
        // send the reset message, which the outbox must hold for this account.
        clickInDialog(R.id.tvForgotPwd);
        assertEquals(main.getString(R.string.reset_password), dialogText(R.id.tvoldpass));
        clickInDialog(R.id.btChange);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Your password has been reset."));
        assertTrue(outbox().toString().contains("settings-password@example.com: Your password has been reset."));
    }

    @Test
    public void referralCodeAndAddReferrer() throws Exception {
        open("settings-referrer@example.com");
        click(R.id.referrerTV);
        // The first account's referral code is kept and then entered by the second account as its
        // referrer.
        String code = new AppPrefs(main).getReferralCode();
        assertTrue(allTexts(ShadowDialog.getLatestDialog().findViewById(R.id.dialogs)).contains(code));

        open("settings-referred@example.com");
        click(R.id.referrerTV);
        // The referral dialog's own referrerTV opens the add form, which reuses etoldPass with
        // phone input.
        clickInDialog(R.id.referrerTV);
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) dialogView(R.id.etoldPass)).getInputType());
        clickInDialog(R.id.btChange);
        assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        // After refusing the empty field the button stays enabled for another try.
        assertTrue(dialogView(R.id.btChange).isEnabled());
        type(R.id.etoldPass, code);
        clickInDialog(R.id.btChange);
        waitFor(() -> "Referrer added.".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.referrerTV);
        TextView added = (TextView) dialogView(R.id.referrerTV);
        // Once added, the dialog shows referer_added and the text has no click listener, so no
        // second referrer can be entered.
        assertEquals(main.getString(R.string.referer_added), added.getText().toString());
        assertFalse(added.hasOnClickListeners());
    }

    /** On with a new password, off with it, on again with the password already set (no password dialog). */
    @Test
    public void secureModeOnAndOff() throws Exception {
        open("settings-secure@example.com");
        // Turning on takes two confirmations and then a new password, which is required.
        confirmSecureMode(R.string.start_secure_mode, R.string.secure_password_msg);
        clickInDialog(R.id.btChange);
        assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        type(R.id.etnewPass, "safe1");
        clickInDialog(R.id.btChange);
        waitForSecureMode(true);

        // Turning off asks for the same password.
        confirmSecureMode(R.string.stop_secure_mode, R.string.remove_password_msg);
        type(R.id.etnewPass, "safe1");
        clickInDialog(R.id.btChange);
        waitForSecureMode(false);

        // The password is kept from before, so after the two confirmations the mode turns on with
        // no password step.
        confirmSecureMode(R.string.start_secure_mode, R.string.secure_password_msg);
        waitFor(() -> "Secure mode is on.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverProfile(main).getBoolean("secureModeEnabled"));
    }

    /** Stored and offered again; in secure mode the password is asked and checked. */
    @Test
    public void paypalEmail() throws Exception {
        open("settings-paypal@example.com");
        click(R.id.paypalSettingTR);
        // With secure mode off the PayPal dialog shows only the email field.
        assertEquals(View.GONE, dialogView(R.id.etnewPass).getVisibility());
        type(R.id.etoldPass, "ann@pay.example");
        clickInDialog(R.id.btChange);
        waitFor(() -> dialogText(R.id.tvoldpass).equals("PayPal email saved."));
        // OK on the saved message closes it; reopening must offer the stored email.
        clickInDialog(R.id.btChange);
        click(R.id.paypalSettingTR);
        assertEquals("ann@pay.example", ((EditText) dialogView(R.id.etoldPass)).getText().toString());

        confirmSecureMode(R.string.start_secure_mode, R.string.secure_password_msg);
        type(R.id.etnewPass, "safe2");
        clickInDialog(R.id.btChange);
        waitForSecureMode(true);
        click(R.id.paypalSettingTR);
        // In secure mode the password field appears, and a wrong password leaves the server's
        // email unchanged.
        assertEquals(View.VISIBLE, dialogView(R.id.etnewPass).getVisibility());
        type(R.id.etoldPass, "bob@pay.example");
        type(R.id.etnewPass, "nope");
        clickInDialog(R.id.btChange);
        waitFor(() -> dialogText(R.id.tvoldpass).equals("Wrong password."));
        assertEquals("ann@pay.example", serverProfile(main).getString("paypalEmail"));
    }

    // ---- helpers ----

    /** Signs in and opens Settings from the drawer's profile header. */
    private void open(String account) throws Exception {
        main = signIn(account);
        main.menuFragment.getView().findViewById(R.id.userDetailsRL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the fragment transaction run, so the frame holds SettingsFragment; the
        // toast reset keeps sign-in toasts out of the tests' counts.
        settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        settle();
        ShadowToast.reset();
    }

    /** Avatar -> preview -> Change -> Camera or Gallery; returns the started intent. */
    private Intent choosePictureSource(int button) {
        click(R.id.userIV);
        clickInDialog(R.id.btChange);
        clickInDialog(button);
        // Read as started for a result, because the pick is answered later through receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Secure-mode row, OK on the confirmation with the given text, OK on the second one. */
    private void confirmSecureMode(int first, int second) {
        click(R.id.secureModeTR);
        assertEquals(main.getString(first), dialogText(R.id.tvoldpass));
        clickInDialog(R.id.btChange);
        assertEquals(main.getString(second), dialogText(R.id.tvoldpass));
        clickInDialog(R.id.btChange);
    }

    /** The toast, then the profile fetched again with the new state. */
    private void waitForSecureMode(boolean on) throws Exception {
        waitFor(() -> (on ? "Secure mode is on." : "Secure mode is off.").equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> new AppPrefs(main).isSecureModeEnabled() == on);
    }

    private void click(int id) {
        // Each click idles the looper so posted work runs and new dialogs exist before the next
        // lookup.
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickInDialog(int id) {
        dialogView(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) dialogView(id)).setText(text);
    }

    private View view(int id) {
        return settings.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View dialogView(int id) {
        // Always the latest dialog, so lookups follow whichever dialog the last click opened.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String dialogText(int id) {
        View v = dialogView(id);
        // Empty when the view is missing or holds no text, so wait conditions can call equals
        // without a null check.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /**
     * Depth-first join of every TextView's text, each followed by a space; a view that is neither
     * text nor group adds nothing.
     */
    private static String allTexts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(allTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The picture the avatar shows. */
    private Bitmap shown() {
        // Assumes the avatar holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) view(R.id.userIV)).getDrawable()).getBitmap();
    }

    /** Lets requests that may still be on their way answer. */
    private static void settle() throws Exception {
        // 25 rounds of a 20 ms real sleep and a looper idle, about half a second, so replies from
        // background threads are posted and run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The picture at the URL the server and the app hold: the one written by writePicture. */
    private Bitmap servedPicture() throws Exception {
        String url = serverProfile(main).getString("profileImageUrl");
        assertEquals(url, new AppPrefs(main).getProfileImageUrl());
        Bitmap served = BitmapFactory.decodeStream(new URL(url).openStream());
        // 48 x 24 is the size writePicture uses, so matching it shows the served file is the
        // uploaded picture.
        assertEquals(48, served.getWidth());
        assertEquals(24, served.getHeight());
        return served;
    }

    /** A picture in the file, as the camera or the gallery leaves it. */
    private static void writePicture(Uri uri) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // mkdirs because the output folder may not exist yet.
        File file = new File(uri.getPath());
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // JPEG at quality 90, like a camera file; the size survives compression while the pixels
        // may not.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * MediaStore.Images.Media.getBitmap as a device (API 28) runs it: the picture is read through the ContentResolver.
     * Robolectric's own shadow hands back a blank bitmap without opening the Uri.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            // The Uri is opened through the resolver and decoded, so the picture file's real
            // pixels come back; the stream is closed after decoding.
            InputStream in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }

    /** The media store as the gallery leaves it: each picked picture's file in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric builds the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
