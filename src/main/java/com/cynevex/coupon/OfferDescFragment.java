/*
 * Shows the details of one offer and runs its install task, keeping the task's state in AppPrefs
 * so it survives leaving the screen. onCreateView builds the views and wires the install button.
 * onResume reads the saved task status: "start" asks the user to finish or cancel, "complete" or
 * "fail" shows an in-review notice, and otherwise any running MyService is stopped and the user is
 * sent back. After that, onResume fills the views from offer and may refetch details through
 * loadOfferDetails. A tap on install leads to startInstall, which saves campaign data, posts a
 * start report, starts MyService and opens the tracking or store link. Cancelling a task reports
 * "fail" through reportStatus.
 */
package com.cynevex.coupon;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.CampaignData;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.WebViewLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are bound in onCreateView, so onResume, loadOfferDetails and reportStatus all
 * assume onCreateView has already run.
 */
public class OfferDescFragment extends BaseFragment {
    private TextView detailedInstructionText;
    private TextView appNameText;
    private TextView appDescText;
    private ImageView appImage;
    private TextView appRewardText;
    private TextView appAmountText;
    private TextView installText;
    private LinearLayout daysOffersLayout;
    /**
     * Set by whoever creates the fragment. loadOfferDetails overwrites its fields from the server,
     * and a null value makes onResume leave the screen.
     */
    public CampaignData offer;
    private AppPrefs preferences;
    private String instructionHtml;
    /**
     * Holds the MyService intent started by this instance, so onResume and the task dialog can
     * stop that same service later.
     */
    public Intent serviceIntent = null;
    private LinearLayout parentLayout;
    /**
     * True when the saved currency is "mojo" in any case, or empty. In that case amounts read like
     * "50 <mojos>"; otherwise they read like "<currency> 50".
     */
    private boolean useMojoCurrency;
    private d_2 imageLoader;
    private c_2 imageOptions;
    /**
     * Holds the last dialog that startInstall or onResume stored, so onPause can dismiss it if it
     * is still showing.
     */
    private Dialog currentDialog;

    /**
     * With non-blank dialogText, the user must confirm before startInstall runs. Without it, the
     * install starts at once, but only after the description has been filled.
     */
    View.OnClickListener installClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (offer.dialogText != null && !offer.dialogText.trim().equals("")) {

                ArrayList<Object> dataList = DialogUtils.showInfoDialogWithResult(getActivity(), offer.dialogText);
                final Dialog dialog = (Dialog) dataList.get(0);
                final Button yesButton = (Button) dataList.get(1);
                Button noButton = (Button) dataList.get(2);
                noButton.setVisibility(android.view.View.VISIBLE);
                // Cancel stays visible beside OK, so the user can back out without starting the
                // install.
                yesButton.setText(R.string.ok);
                noButton.setText(R.string.cancel);

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // startInstall runs before the dialog is dismissed, so any dialog or
                        // activity it opens starts while this confirmation is still up.
                        startInstall();
                        dialog.dismiss();
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // An empty description means onResume or loadOfferDetails has not yet filled the
                // offer, so the tap does nothing.
                if (appDescText.getText().length() > 0) {
                    // Disables the button for 5000 ms so quick repeat taps cannot start the
                    // install, the start report and the service more than once. The progress
                    // dialog shown next is dismissed by cleanUp.
                    view.setEnabled(false);
                    view.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (view != null) {
                                view.setEnabled(true);

                            }
                        }
                    }, 5000);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    startInstall();
                }
            }
        }
    };
    String emptyText = new String();

    /**
     * Does nothing when offer is null. When the offer's package is already on the device, it only
     * shows a notice. Otherwise it saves campaign data, builds a click id, posts a "start" report,
     * starts MyService and opens either the tracking URL or the store page.
     */
    private void startInstall() {

        if (offer == null) {

        } else {
            // checking if app already installed, if yes then dont run this
            if (DrawerRefresher.isAppInstalled(offer.packageName, getActivity())) {
                // The notice is kept in currentDialog so onPause can close it. Its OK button
                // replaces the screen with FrontPageFragment.
                ArrayList<Object> dataList = DialogUtils.showInfoDialogWithResult(getActivity(),
                        getString(R.string.already_app_installed));

                currentDialog = (Dialog) dataList.get(0);
                Button yesButton = (Button) dataList.get(1);
                yesButton.setText(getString(R.string.ok));
                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        ((MainFragmentActivity) getActivity()).showFragment(
                                new FrontPageFragment(), false);
                    }
                });

            } else {
                // function for installing apps

                if (!preferences.isCampaignSaved()) {
                    preferences.setPackageName(offer.packageName);
                    preferences.setCategory(offer.category);
                    preferences.setTrackingId(offer.trackingId);
                    preferences.setCampaignKey(offer.campaignKey);
                    // The reward string must parse as a float; a non-numeric value makes
                    // parseFloat throw here.
                    preferences.setReward(Float.parseFloat(offer.reward));
                }

                // The click id joins the user id, campaign key, current time in milliseconds and
                // the clone number string with dashes. For example, user "u7", key "k3" and time
                // 1000 give "u7-k3-1000-" followed by the clone number.
                String uniId = preferences.getUserId() + "-"
                        + offer.campaignKey + "-"
                        + System.currentTimeMillis() + "-"
                        + getString(R.string.mojo_clone_number);
                preferences.setClickId(uniId);
                DrawerRefresher.refresh(getActivity());

                String deviceName = Build.MANUFACTURER;
                String deviceModel = Build.MODEL;
                String imeiStr = "12345";
                if (imeiStr == null) {
                    imeiStr = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                // The country always ends up as the locale's country code, such as "US".
                String country = "";
                if (country == null || country.length() == 0)
                    country = getActivity().getResources().getConfiguration()
                            .locale.getCountry();

                // A LinkedHashMap sends the parameters in the order they are put in.
                Map<String, String> map = new LinkedHashMap<String, String>();

                map.put("deviceName", deviceName);
                map.put("deviceModel", deviceModel);
                map.put("imei", imeiStr);
                map.put("userId", preferences.getUserId());
                map.put("campId", preferences.getCampaignId());
                map.put("location", country);
                // Marks this report as the start of the task, before the app is opened.
                map.put("status", "start");
                map.put("token", preferences.getToken());
                map.put("auth_token", preferences.getAuthToken());
                map.put("data_type", "" + DrawerRefresher.dataType);
                if (preferences.getClickId() != "") {
                    map.put("uniqueId", preferences.getClickId());
                }
                // The response is ignored. The report is sent and the code goes straight on to
                // open the link without waiting for it.
                ApiClient.getInstance(getActivity()).post(preferences.getBaseUrl() + preferences.getStartPath(), map, new ResponseCallback() {
                    @Override
                    public void onResponse(String result) {

                    }
                });

                // A non-empty tracking URL is opened after its placeholders are filled. Otherwise
                // the store page for the saved package is opened.
                if (offer.trackingUrl.length() > 0) {
                    try {
                        // The started flag and the service are set before the URL is built, so
                        // they stay set even when opening the link fails and the toast is shown.
                        preferences.setStarted(true);
                        serviceIntent = new Intent(getActivity(),
                                MyService.class);

                        getActivity().startService(serviceIntent);

                        // Both "{click_id}" and "[click_id]" take the click id, and "{google_aid}"
                        // takes the saved advertising id. For example,
                        // "a?c={click_id}&g={google_aid}" becomes "a?c=u7-k3-1000-…&g=<ad id>".
                        String result = offer.trackingUrl.replace("{click_id}", preferences.getClickId());
                        result = result.replace("[click_id]", preferences.getClickId());
                        result = result.replace("{google_aid}", preferences.getGoogleAdId());

                        final Uri uri = Uri.parse(result);
                        // A web_link of 1 hands the URL to any app that can view it. Every other
                        // value, including the default 0 from optInt, loads it in the in-app
                        // WebViewLoader.
                        if (offer.webLink == 1) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    uri);
                            getActivity().startActivity(intent);
                        } else {
                            //is webpage
                            WebViewLoader.getInstance(getActivity()).showUrl(result);
                        }
                    } catch (Exception e) {
                        // This catch covers the service start, the replacements and the opening of
                        // the link, and each of them ends in the same server-error toast.
                        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    preferences.setStarted(true);
                    serviceIntent = new Intent(getActivity(),
                            MyService.class);

                    getActivity().startService(serviceIntent);

                    // Uses the saved package name, which can still belong to an earlier campaign
                    // while its task is under way. A failure to open the store only shows a toast;
                    // the started flag and the service stay as already set.
                    final Uri uri = Uri
                            .parse("market://details?id="
                                    + preferences.getPackageName());
                    try {
                        final Intent intent = new Intent(
                                Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

    }

    /**
     * Any exception is swallowed, such as a null activity or one that is not a
     * MainFragmentActivity, so cleanup never throws.
     */
    @Override
    public void cleanUp() {
        try {
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root takes no layout params from the
        // container.
        View parentView = inflater.inflate(R.layout.offer_desc_frag, null);
        ((MainFragmentActivity) getActivity()).hideOfferViews();

        // Base HTML for the three steps. loadOfferDetails may append the server's extra details to
        // it, and reportStatus and the no-retention path reset the text to this alone.
        instructionHtml = "1. Click the button to be redirected to download the app."
                + "<br>"
                + "2. "
                + "Install"
                + " and open the app."
                + "<br>"
                + "3. " + "Return to <b>" + getString(R.string.app_name) + "</b>" + " to get credit for installing the app.";

        ((MainFragmentActivity) getActivity()).bannerManager.showBackButton();

        preferences = new AppPrefs(getActivity());
        useMojoCurrency = preferences.getCurrency().equalsIgnoreCase("mojo") || preferences.getCurrency().equals("");
        // Display options, built once here and passed to the imageLoader calls in loadOfferDetails
        // and onResume.
        imageOptions = new c_2.a_2()
                .a(R.drawable.mojologo_header)
                .b(R.drawable.mojologo_header)
                .a(true).b(true).c(true)
                .a(new b_2(300)).a();

        appRewardText = (TextView) parentView.findViewById(R.id.appRewardTV);

        appImage = (ImageView) parentView.findViewById(R.id.appImageIV);

        installText = (TextView) parentView.findViewById(R.id.installTV);
        // Before details load, taps on this view are ignored by the listener's empty-description
        // check.
        installText.setOnClickListener(installClickListener);

        daysOffersLayout = (LinearLayout) parentView.findViewById(R.id.daysOffersLL);

        appAmountText = (TextView) parentView.findViewById(R.id.appAmountTV);
        appNameText = (TextView) parentView.findViewById(R.id.appNameTV);
        appDescText = (TextView) parentView.findViewById(R.id.appDescTV);
        imageLoader = d_2.a();
        detailedInstructionText = (TextView) parentView.findViewById(R.id.detailedInstructionTV);
        parentLayout = (LinearLayout) parentView.findViewById(R.id.parentLL);

        detailedInstructionText.setText(Html.fromHtml(instructionHtml));
        // Empties the shared static campaign cache each time this view is built.
        com.cynevex.coupon.utils.AppPrefs.campaignCache
                .removeAll(com.cynevex.coupon.utils.AppPrefs.campaignCache);

        int actionBarHeight = ((MainFragmentActivity) getActivity()).getActionBarHeight();
        // Adds bottom padding equal to the activity's action bar height.
        parentLayout.setPadding(0, 0, 0, actionBarHeight);
        return parentView;
    }

    /**
     * Appends one retention row and a 2-pixel divider to daysOffersLayout. The row is split 70/30
     * of a weight sum of 100 between a label and a reward. For example, days "3", blank text and
     * mojo "50" give "<try_app_for> 3 <days>" and "50 <mojos>".
     */
    private void addRetentionRow(String days, String retText, String mojo) {
        LinearLayout firstLL = new LinearLayout(getActivity());
        firstLL.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        firstLL.setWeightSum(100);
        firstLL.setBackgroundResource(R.drawable.gray_white_bg);
        // Uses a text-size dimension as equal padding on all four sides.
        int padding = (int) getResources().getDimension(R.dimen.abc_text_size_medium_material);
        firstLL.setPadding(padding, padding, padding, padding);

        TextView retentionLabel = new TextView(getActivity());
        // Server text replaces the generated "try for N days" label whenever it is not blank.
        if (retText.trim().length() == 0)
            retentionLabel.setText(getString(R.string.try_app_for) + " " + days + " " + getString(R.string.days));
        else
            retentionLabel.setText(retText);
        retentionLabel.setTextColor(Color.BLACK);
        retentionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        TextView retentionReward = new TextView(getActivity());
        // The reward goes through Html.fromHtml, so markup in the mojo value or the currency is
        // rendered, not shown as raw text.
        if (useMojoCurrency)
            retentionReward.setText(Html.fromHtml(mojo + " " + getString(R.string.mojos)));
        else
            retentionReward.setText(Html.fromHtml(preferences.getCurrency() + " " + mojo));
        retentionReward.setTextColor(Color.BLACK);
        retentionReward.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retentionReward.setGravity(Gravity.CENTER);

        android.widget.LinearLayout.LayoutParams firstTvLP = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        firstTvLP.weight = 70;
        android.widget.LinearLayout.LayoutParams secondTvLP = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        secondTvLP.weight = 30;

        firstLL.addView(retentionLabel, firstTvLP);
        firstLL.addView(retentionReward, secondTvLP);

        daysOffersLayout.addView(firstLL,
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        View divider = new View(getActivity());
        divider.setBackgroundResource(R.color.gray_b);
        // Each row adds two children, the row and its divider, which is what the reset in
        // loadOfferDetails removes.
        daysOffersLayout.addView(divider, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, 2));
    }

    /**
     * Posts the token, the auth token, the user id and offer.campaignKey to the status path. A
     * null or empty reply shows the no-internet dialog, status "2" shows the session-expired
     * dialog, and status "1" refreshes offer and the views. Any other status changes nothing. The
     * progress dialog is dismissed on every path while an activity is attached.
     */
    private void loadOfferDetails() {
        if (getActivity() != null)
            ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("token", preferences.getToken());
        map.put("auth_token", preferences.getAuthToken());
        map.put("userId", preferences.getUserId());
        map.put("campId", offer.campaignKey);

        ApiClient.getInstance(getActivity()).post(preferences.getBaseUrl() + preferences.getStatusPath(), map, new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                if (result != null && result.length() >= 1) {

                    try {

                        JSONObject jobj = new JSONObject(result);
                        // A reply without "status", or one that is not JSON, throws into the catch
                        // below, which only prints the trace.
                        String status = jobj.getString("status");

                        if (status.equals("2")) {
                            //has been logged out

                            DialogUtils.showSessionExpiredDialog(getActivity());

                        } else if (status.equals("1")) {
                            String detailedInst = jobj.getString("detailed_inst");
                            String isRetentionAvailable = jobj.getString("retention");

                            // The fields are assigned one by one, so an exception part way through
                            // leaves the earlier ones updated and the later ones and all views
                            // unchanged.
                            offer.packageName = jobj.optString("packageName");
                            offer.trackingUrl = jobj.optString("clientTrackingUrl");
                            // A missing category becomes "" through optString, and parseInt then
                            // throws, skipping the rest of the update.
                            offer.category = Integer.parseInt(jobj.optString("category"));
                            offer.campaignKey = jobj.optString("campaignKey");
                            offer.psUrl = jobj.optString("pSUrl");
                            offer.shareText = jobj.optString("shareText");
                            offer.hasRetention = isRetentionAvailable.equals("1");
                            offer.retentionText = jobj.optString("retention_text");
                            offer.dialogText = jobj.optString("dialogText");
                            offer.appDesc = jobj.optString("appDesc");
                            offer.totalReward = jobj.optString("totalReward");
                            offer.appName = jobj.optString("appName");
                            offer.imageUrl = jobj.optString("imageUrl");
                            offer.reward = jobj.optString("reward");
                            offer.fileSize = jobj.optString("fileSize").trim();
                            // optInt gives 0 when "web_link" is missing, which sends startInstall
                            // down the in-app WebViewLoader path.
                            offer.webLink = jobj.optInt("web_link");
                            // Unlike the optString fields around it, this key is required; without
                            // it the update stops here.
                            offer.appInstallData = jobj.getString("app_install_data");
                            offer.buttonText = jobj.optString("button_text");
                            offer.finalButtonText = jobj.optString("final_button_text");

                            String tempDetailedInst = "";

                            // Extra details are shown only when they are non-empty and the offer
                            // has retention. Literal backslash-n pairs become line breaks, so
                            // "Open\nPlay" turns into "Open<br>Play" under a bold "other details"
                            // heading.
                            if (detailedInst.length() > 0 && offer.hasRetention) {
                                tempDetailedInst = detailedInst.replace("\\n", "<br>");
                                if (tempDetailedInst.trim().length() > 0)
                                    tempDetailedInst = "<br><br><big><b>" + getString(R.string.other_details) + "</b></big><br><br>" + tempDetailedInst;

                                detailedInstructionText.setText(Html.fromHtml(instructionHtml + tempDetailedInst));

                                // Required when retention is on; a missing array throws before any
                                // rows are rebuilt.
                                JSONArray retentionData = jobj.getJSONArray("retention_data");

                                // Keeps the first child and drops the rows from earlier loads, so
                                // repeated calls do not stack duplicates. For example, a header
                                // plus 3 rows and 3 dividers, 7 children in all, goes back to 1.
                                int childCount = daysOffersLayout.getChildCount();

                                if (childCount > 1) {
                                    View firstView = daysOffersLayout.getChildAt(0);
                                    daysOffersLayout.removeAllViews();
                                    daysOffersLayout.addView(firstView);
                                }

                                //set retention screen
                                for (int i = 0; i < retentionData.length(); i++) {
                                    // Each entry needs "day" and "mojo"; "text" may be missing and
                                    // then gives the generated label.
                                    JSONObject cur = retentionData.getJSONObject(i);
                                    String days = cur.getString("day");
                                    String retText = cur.optString("text");
                                    String mojo = cur.getString("mojo");
                                    addRetentionRow(days, retText, mojo);
                                }
                            } else {
                                detailedInstructionText.setText(Html.fromHtml(instructionHtml));
                            }

                            appDescText.setText(offer.appDesc);
                            appNameText.setText(offer.appName.trim());
                            imageLoader.a(offer.imageUrl, appImage, imageOptions);
                            installText.setText(Html.fromHtml(offer.finalButtonText));
                            appRewardText.setText(Html.fromHtml(useMojoCurrency ? offer.reward + " " + "Mojo" : preferences.getCurrency() + " " + offer.reward));
                            // An app_install_data of "1" adds the file size to the earn line, as
                            // in "<earn> 100 <mojos> & 12MB".
                            if (offer.appInstallData.equals("1"))
                                appAmountText.setText(Html.fromHtml(getString(R.string.earn) + " " + (useMojoCurrency ? offer.totalReward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.totalReward) + " & " + offer.fileSize));
                            else
                                appAmountText.setText(Html.fromHtml(getString(R.string.earn) + " " + (useMojoCurrency ? offer.totalReward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.totalReward)));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null or empty reply is treated as no connection.
                    DialogUtils.showNoInternetDialog(getActivity());
                }
                if (getActivity() != null)
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
            }
        });
    }

    /**
     * Reports the saved task status and reward to the complete path. The started and
     * completion-pending flags are cleared before the request, so they stay cleared even when it
     * fails.
     */
    private void reportStatus() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        preferences.setCompletionPending(false);
        preferences.setStarted(false);
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("userId", preferences.getUserId());
        map.put("token", preferences.getToken());
        map.put("auth_token", preferences.getAuthToken());
        map.put("campId", preferences.getCampaignId());
        map.put("status", preferences.getTaskStatus());
        map.put("reward", "" + preferences.getRewardAmount());

        ApiClient.getInstance(getActivity()).post(preferences.getBaseUrl()
                        + preferences.getCompletePath(), map,
                new ResponseCallback() {

                    @Override
                    public void onResponse(String result) {

                        // Only a non-null reply clears the task status. After a failed request the
                        // status stays, for example "fail", and the next onResume shows the
                        // in-review dialog again.
                        if (result != null) {
                            preferences.setTaskStatus("");
                            preferences.setCompletionPending(false);
                            preferences.setStarted(false);
                        }
                        // Once the user has left the screen, only the status above is kept.
                        if (getActivity() == null)
                            return;
                        ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                        // With no offer the user is sent back. Otherwise details are reloaded only
                        // if the name is still empty, and the reward and earn lines are refilled.
                        if (offer == null) {
                            getActivity().onBackPressed();
                        } else {
                            if (appNameText.getText().length() <= 0)
                                loadOfferDetails();
                            detailedInstructionText.setText(Html.fromHtml(instructionHtml));
                            appNameText.setText(offer.appName.trim());
                            imageLoader.a(offer.imageUrl, appImage);
                            appRewardText.setText(Html.fromHtml(useMojoCurrency ? offer.reward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.reward));
                            appAmountText.setText(Html.fromHtml(getString(R.string.earn) + " " + (useMojoCurrency ? offer.totalReward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.totalReward)));
                        }
                    }

                });
    }

    /**
     * Closes a stored dialog that is still showing, so it is not left attached once the screen is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
    }

    /**
     * The saved task status decides the path. "start" shows a finish-or-cancel dialog and returns
     * early. "complete" or "fail" shows a notice and then goes on to fill the views. Any other
     * status stops a running service and leaves the screen. When none of these paths returns, the
     * views are filled from offer.
     */
    @Override
    public void onResume()

    {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideOfferViews();

        // OK only stops the service and keeps the "start" status, so this dialog comes back on the
        // next resume. Cancel marks the task "fail" and reports it.
        if (preferences.getTaskStatus().equals("start")) {
            ArrayList<Object> dataList = DialogUtils
                    .showInfoDialogWithResult(getActivity(), getString(R.string.complete_current_task));
            final Dialog dialog = (Dialog) dataList.get(0);
            currentDialog = dialog;
            final Button yesButton = (Button) dataList.get(1);
            Button noButton = (Button) dataList.get(2);
            noButton.setText(getString(R.string.cancel_task));
            yesButton.setText(getString(R.string.ok));
            noButton.setVisibility(View.VISIBLE);

            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // This instance's own intent is stopped first. The intent kept by MyService
                    // covers a service that an earlier instance of this screen started.
                    if (serviceIntent != null)
                        getActivity().stopService(serviceIntent);
                    else if (MyService.runningIntent != null)
                        getActivity().stopService(MyService.runningIntent);
                    dialog.dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // canceloffer
                    dialog.dismiss();
                    if (serviceIntent != null)
                        getActivity().stopService(serviceIntent);
                    else if (MyService.runningIntent != null)
                        getActivity().stopService(MyService.runningIntent);
                    preferences.setTaskStatus("fail");
                    reportStatus();

                }
            });
            // Returns early, so the views are not refilled while the task is still under way.
            return;
        } else if (preferences.getTaskStatus().equals("complete")
                || preferences.getTaskStatus().equals("fail")) {
            // Cannot be cancelled, so the status is cleared only through OK, which then pops the
            // back stack or shows FrontPageFragment when the stack is empty.
            ArrayList<Object> dataList = DialogUtils.showInfoDialogWithResult(getActivity(), getString(R.string.task_completed_inreview));
            final Dialog dialog = (Dialog) dataList.get(0);
            currentDialog = dialog;
            final Button yesButton = (Button) dataList.get(1);
            yesButton.setText(getString(R.string.ok));
            dialog.setCancelable(false);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    preferences.setTaskStatus("");

                    if (((MainFragmentActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getActivity().onBackPressed();
                    else
                        ((MainFragmentActivity) getActivity()).showFragment(new FrontPageFragment(), false);
                    dialog.dismiss();
                }
            });

        } else {
            // With no task status in effect, a service still running from this or an earlier
            // instance is stopped and the screen is left, so the offer is not shown over it.
            if (serviceIntent != null) {
                getActivity().stopService(serviceIntent);
                getActivity().onBackPressed();
                return;
            }
            if (MyService.runningIntent != null) {
                getActivity().stopService(MyService.runningIntent);
                getActivity().onBackPressed();
                return;
            }
        }

        // Without an offer the user is sent back, or to FrontPageFragment when the back stack is
        // empty.
        if (offer == null) {
            if (((MainFragmentActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount() > 0)
                getActivity().onBackPressed();
            else
                ((MainFragmentActivity) getActivity()).showFragment(new FrontPageFragment(), false);
        } else {
            // The refetch is asynchronous: the lines below first show the current offer values,
            // and the reply then overwrites them.
            if (offer.hasRetention || offer.refreshDetails)
                loadOfferDetails();
            appDescText.setText(offer.appDesc);
            installText.setText(Html.fromHtml(offer.finalButtonText));
            appNameText.setText(offer.appName.trim());
            imageLoader.a(offer.imageUrl, appImage, imageOptions);
            appRewardText.setText(Html.fromHtml(useMojoCurrency ? offer.reward + " " + "Mojo" : preferences.getCurrency() + " " + offer.reward));
            // Same earn line as in loadOfferDetails, with the file size added only when
            // app_install_data is "1".
            if (offer.appInstallData.equals("1"))
                appAmountText.setText(Html.fromHtml(getString(R.string.earn) + " " + (useMojoCurrency ? offer.totalReward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.totalReward) + " & " + offer.fileSize));
            else
                appAmountText.setText(Html.fromHtml(getString(R.string.earn) + " " + (useMojoCurrency ? offer.totalReward + " " + getString(R.string.mojos) : preferences.getCurrency() + " " + offer.totalReward)));

        }
    }
}
