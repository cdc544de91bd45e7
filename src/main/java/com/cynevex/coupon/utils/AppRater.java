/*
 * Shows a dialog asking the user to rate the app and keeps the rating state in the
 * SharedPreferences file named after the package. The constructor loads the stored state.
 * promptIfNeeded then goes through showRatingDialog to buildRatingDialog, which builds and shows
 * the dialog on every call. The rate button opens the store page, marks the current version as
 * rated and saves. The cancel button marks the user as declined and saves. The later button only
 * sets a static flag on MainFragmentActivity. The context must be an Activity, because it is cast
 * to one to inflate the layout.
 */
package com.cynevex.coupon.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.R;
import com.cynevex.coupon.view.CustomDialog;

import java.util.Date;

public class AppRater {
    private Context context;
    private int currentVersion;
    /**
     * Null when the stored value is -1 or when nothing has been stored yet.
     */
    private Date firstUseDate;
    private int significantEventCount;
    private int useCount;
    /**
     * Null under the same rules as firstUseDate: a stored -1 or no stored state.
     */
    private Date reminderDate;
    private boolean ratedCurrentVersion;
    private boolean declinedToRate;

    public AppRater(Context context) {
        this.context = context;

        loadPreferences();
    }

    /**
     * Returns true once the dialog is shown. A cast or lookup failure throws instead of returning
     * false.
     */
    private boolean buildRatingDialog() {
        // Kept as the label when the package lookup throws NameNotFoundException, so the message
        // and button text still format.
        CharSequence appName = "unknown";

        try {
            appName = context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
        }

        final CustomDialog dialog = new CustomDialog(context,
                LinearLayout.LayoutParams.WRAP_CONTENT, R.color.white, false);
        // Inflated without a parent and then added to the dialog's content_frame. The findViewById
        // calls below only find the message and buttons because this view is added first.
        View rootView = ((Activity) context).getLayoutInflater().inflate(R.layout.appirater, null);
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.content_frame);
        layout.addView(rootView);

        dialog.setTitle(context.getString(R.string.rate_mojo));

        TextView messageTextView = (TextView) dialog
                .findViewById(R.id.appirater_message_area);
        messageTextView.setText(String.format(
                context.getString(R.string.APPIRATER_MESSAGE), appName));

        Button rateButton = (Button) dialog
                .findViewById(R.id.appirater_rate_button);
        rateButton.setText(String.format(
                context.getString(R.string.APPIRATER_RATE_BUTTON), appName));

        Button rateLaterButton = (Button) dialog
                .findViewById(R.id.appirater_rate_later_button);

        Button cancelButton = (Button) dialog
                .findViewById(R.id.appirater_cancel_button);

        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String url;

                url = String.format("market://details?id=%s", context.getPackageName());

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                // A device with no store app can't open the page; the tap still counts.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                // Runs whether or not a store activity was found, so a tap always records the
                // version as rated.
                ratedCurrentVersion = true;
                savePreferences();
                // The rated flag is also written through AppPrefs, which is a separate store from
                // the preferences saved here.
                AppPrefs appPrefs = new AppPrefs(context);
                appPrefs.setRated(true);

                dialog.dismiss();
            }
        });

        rateLaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is saved here, so the persisted counters and flags stay as they were.
                MainFragmentActivity.rateLaterTapped = true;
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Persisted right away, so declinedToRate survives a restart through
                // loadPreferences.
                declinedToRate = true;
                savePreferences();
                dialog.dismiss();

            }
        });

        dialog.show();

        return true;
    }

    /**
     * Fields are read only when the first-use key exists. Otherwise they keep the Java defaults:
     * null dates, zero counts and false flags. A stored -1 for a date stands for "not set".
     */
    private void loadPreferences() {

        context.getResources();
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (settings.contains("APPIRATER_FIRST_USE_DATE")) {

            long firstUseLong = settings.getLong("APPIRATER_FIRST_USE_DATE", -1);

            if (-1 != firstUseLong) {
                firstUseDate = new Date(firstUseLong);
            }

            long lastReminderRequestedLong = settings.getLong("APPIRATER_REMINDER_REQUEST_DATE", -1);
            if (lastReminderRequestedLong != -1) {
                reminderDate = new Date(lastReminderRequestedLong);
            }

            useCount = settings.getInt("APPIRATER_USE_COUNT", 0);
            significantEventCount = settings.getInt("APPIRATER_SIG_EVENT_COUNT", 0);
            currentVersion = settings.getInt("APPIRATER_CURRENT_VERSION", 0);
            ratedCurrentVersion = settings.getBoolean("APPIRATER_RATED_CURRENT_VERSION", false);
            declinedToRate = settings.getBoolean("APPIRATER_DECLINED_TO_RATE", false);
        }
    }

    /**
     * Returns whatever buildRatingDialog returns, so the dialog is shown whenever this is called.
     */
    private boolean showRatingDialog(boolean preCheck) {
        return this.buildRatingDialog();
    }

    /**
     * Writes all seven values on every call, with null dates stored as -1. After the first save,
     * the first-use key exists, so later loads read every value back.
     */
    private void savePreferences() {

        context.getResources();
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("APPIRATER_FIRST_USE_DATE", (null != firstUseDate ? firstUseDate.getTime() : -1));
        editor.putLong("APPIRATER_REMINDER_REQUEST_DATE", (null != reminderDate ? reminderDate.getTime() : -1));
        editor.putInt("APPIRATER_USE_COUNT", useCount);
        editor.putInt("APPIRATER_SIG_EVENT_COUNT", significantEventCount);
        editor.putInt("APPIRATER_CURRENT_VERSION", currentVersion);
        editor.putBoolean("APPIRATER_RATED_CURRENT_VERSION", ratedCurrentVersion);
        editor.putBoolean("APPIRATER_DECLINED_TO_RATE", declinedToRate);

        // commit writes synchronously on the calling thread, which is the UI thread when a button
        // handler calls this.
        editor.commit();
    }

    /**
     * The public entry point. Each call shows a new dialog.
     */
    public boolean promptIfNeeded(boolean preCheck) {
        return showRatingDialog(preCheck);
    }
}
