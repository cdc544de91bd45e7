/*
 * Shows the user's in-progress offers and lets them verify installs or claim retention rewards.
 * loadDeals posts the user id and tokens to the in-progress URL, and ResponseParser fills status,
 * message and the deal list. The fragment then shows either the list or an empty-state card. Each
 * deal becomes one card whose option panel gets rows built from the deal's historyType, and the
 * row buttons call checkInstallation, retryOffer or claimRetention. The replies to those calls set
 * needsRefresh and reload the list. The campaign field is written on a Verify tap and read later
 * by retryOffer's callback, so those steps must happen in that order.
 */
package com.cynevex.coupon;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.d_2;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.CampaignData;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.utils.ResponseParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment3 extends BaseFragment {
    /**
     * Public so that the parser, which is handed this fragment, can write it; loadDeals reads it
     * right after parsing.
     */
    public String status;
    public String message;
    private com.b.a.b.c_2 imageOptions;
    private AppPrefs prefs;
    private RecyclerView dealsRecyclerView;
    private CardView messageCard;
    private TextView messageText;
    /**
     * Created empty in onCreateView and handed to the adapter, which keeps this same reference;
     * rows reflect whatever the list holds when notifyDataSetChanged runs.
     */
    public ArrayList<LinkedHashMap<String, Object>> dealList;
    public DealsAdapter adapter;
    /**
     * Built from the deal of the most recent install-row Verify tap; retryOffer's success branch
     * passes it to OfferDescFragment, so it must be set before a retry can succeed.
     */
    private CampaignData campaign;
    /**
     * True after a retry or verify reply; refreshIfNeeded reloads when this is set or when the
     * list is empty.
     */
    private boolean needsRefresh;

    @Override
    public void cleanUp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's own layout_ attributes are not applied here.
        View rootView = inflater.inflate(R.layout.frag_deals, null);

        dealsRecyclerView = (RecyclerView) rootView.findViewById(R.id.dealsRV);
        messageCard = (CardView) rootView.findViewById(R.id.msgCV);
        messageText = (TextView) rootView.findViewById(R.id.msgTV);

        // A LinearLayoutManager built this way lays rows out vertically.
        dealsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Resources res = getResources();

        dealsRecyclerView.setBackgroundColor(Color.WHITE);
        // Pads only the left and top by the same inset; getDimension returns float pixels, and the
        // cast drops the fraction.
        dealsRecyclerView.setPadding((int) res.getDimension(R.dimen.abc_button_inset_vertical_material),
                (int) res.getDimension(R.dimen.abc_button_inset_vertical_material), 0, 0);

        // The adapter shows zero rows until loadDeals fills this list, and the empty list also
        // makes the first refreshIfNeeded load.
        dealList = new ArrayList<>();
        this.adapter = new DealsAdapter(dealList);
        dealsRecyclerView.setAdapter(this.adapter);

        prefs = new AppPrefs(getActivity());

        imageOptions = new com.b.a.b.c_2.a_2()
                .a(R.drawable.mojologo_header)
                .b(R.drawable.mojologo_header)
                .a(true)
                .b(true)
                .c(true)
                .a(new com.b.a.b.c.b_2(300))
                .a();

        return rootView;
    }

    /**
     * Uses a true visibility change as the signal that this page is being shown. It needs
     * onCreateView to have run first, because dealList and adapter are created there.
     */
    @Override
    public void setMenuVisibility(boolean showing) {
        super.setMenuVisibility(showing);
        if (showing) {
            refreshIfNeeded();
            // The cast requires the parent to be a FrontPageFragment; a null parent or a parent
            // with no newFragment just skips hiding the text.
            FrontPageFragment fragment = (FrontPageFragment) getParentFragment();
            if (fragment != null && fragment.newFragment != null) {
                fragment.newFragment.otherOffersText.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void refreshIfNeeded() {
        // The flag is cleared before loading, so a second show does not reload again. An empty
        // list, including one the server returned empty, reloads on every show.
        if (needsRefresh || dealList.size() < 1) {
            needsRefresh = false;
            loadDeals();
        }
    }

    /**
     * Sends the campaign and tracking ids to the retry URL. Reply status "1" opens
     * OfferDescFragment for the campaign field, "2" shows the session-expired dialog, and any
     * other status shows the server message. Every parsed reply then marks a refresh and reloads.
     */
    private void retryOffer(final String cId, final String trackingId) {
        if (getActivity() != null) {
            ((MainFragmentActivity) getActivity()).showProgressDialog();
        }

        Map<String, String> params = new LinkedHashMap<>();

        params.put("userId", prefs.getUserId());
        params.put("campId", cId);
        params.put("id", trackingId);
        params.put("token", prefs.getToken());
        params.put("auth_token", prefs.getAuthToken());

        // The endpoint is the base URL with the retry path appended, and the same pattern is used
        // for every request here.
        ApiClient.getInstance(getActivity()).sendRequest(prefs.getBaseUrl() + prefs.getRetryOfferUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Replies that are null, or that arrive after the fragment has detached, are not
                // handled.
                if (getActivity() != null && response != null) {
                    try {
                        JSONObject rootObject = new JSONObject(response);

                        // getString throws when a key is missing, which sends the reply to the
                        // catch and its toast.
                        String status = rootObject.getString("status");
                        String msg = rootObject.getString("message");

                        if (status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else {
                            if (status.equals("1")) {
                                OfferDescFragment newFragment = new OfferDescFragment();
                                newFragment.offer = campaign;

                                ((MainFragmentActivity) getActivity()).showFragment(newFragment, true);
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), msg, false);
                            }
                        }

                        // Runs after every branch, the session-expired one included, so the list
                        // is reloaded whatever the status.
                        needsRefresh = true;
                        loadDeals();
                    } catch (Exception e) {
                        // A reply that fails to parse shows a toast and skips the reload.
                        Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                    }

                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Expects DialogUtils to return the dialog at index 0, the "no" button at 1 and the "yes"
     * button at 2. When appInstalled is true (app still installed), the yes button reports the missing
     * reward using params. When false, it cancels and retries the offer.
     */
    private void showVerifyingDialog(String msgStr, String cId, String trackingId, boolean appInstalled,
                                 LinkedHashMap<String, String> params) {
        // A detached fragment shows no dialog, so neither button action can run.
        if (getActivity() == null) {
            return;
        }

        // A null result means no dialog was shown; the index layout described above is then never
        // read.
        ArrayList<Object> views = DialogUtils.showInfoDialogWithResult(getActivity(), msgStr);
        if (views == null) {
            return;
        }

        Dialog alertDialog = (Dialog) views.get(0);
        Button btnYes = (Button) views.get(2);
        // The default yes label is the cancel-and-retry text, and it is replaced with the report
        // label when the app is still installed.
        btnYes.setText(getString(R.string.cancel_retry));
        btnYes.setVisibility(View.VISIBLE);
        // Both buttons are set to seven ems, which gives them matching widths.
        btnYes.setEms(7);

        if (appInstalled) {
            btnYes.setText(R.string.report);
        }

        Button btnNo = (Button) views.get(1);
        btnNo.setText(getString(R.string.will_wait));
        btnNo.setEms(7);

        // The listener captures cId, trackingId, appInstalled and params from the call, so each
        // dialog acts on the deal that opened it.
        btnYes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appInstalled) {
                    DialogUtils.showReportDialog(getActivity(), params, false);
                } else {
                    retryOffer(cId, trackingId);
                }

                // The dialog closes after either action starts; the report dialog or the retry
                // request carries on independently.
                alertDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Asks the server to verify an install of pkg. Reply statuses "1" and "3" both open the
     * verifying dialog, and differ only in its text. params is passed on only so the dialog's
     * report action can use it.
     */
    private void checkInstallation(final LinkedHashMap<String, String> params, final String cId,
                                   final String trackingId, String pkg, final boolean appInstalled) {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        // Gives the install date of pkg as year-month-day.
        String strDate = DrawerRefresher.getInstallDate(pkg, "yyyy-MM-dd", getActivity());
        // A null date, such as for an app that is not installed, is sent as an empty string, so
        // the key is always present.
        if (strDate == null) {
            strDate = "";
        }

        final Map<String, String> data = new LinkedHashMap<>();

        data.put("userId", prefs.getUserId());
        data.put("campId", cId);
        data.put("appInstalledDate", strDate);
        // The flag goes to the server as "1" or "0".
        data.put("isAppInstalled", (appInstalled ? "1" : "0"));
        data.put("token", prefs.getToken());
        data.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).sendRequest(prefs.getBaseUrl() + prefs.getVerifyInstallUrl(), data, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null && response != null) {
                    try {
                        JSONObject rootObject = new JSONObject(response);
                        String status = rootObject.getString("status");
                        String msg = rootObject.getString("message");

                        if (status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else if (status.equals("1")) {
                            // The verifying dialog opens before the reload starts, so the list
                            // refreshes behind the dialog.
                            showVerifyingDialog("Your installation has been found and we are verifying it.", cId, trackingId, appInstalled, params);
                            needsRefresh = true;
                            loadDeals();
                        } else if (status.equals("3")) {
                            showVerifyingDialog("It seems you could not complete the offer. You can try again.", cId, trackingId, appInstalled, params);
                            needsRefresh = true;
                            loadDeals();
                        } else {
                            DialogUtils.showMessageDialog(getActivity(), msg, false);
                        }

                        // Set for every parsed status, session expiry and error messages included,
                        // so the next time the page is shown the list reloads.
                        needsRefresh = true;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                    }

                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Sends one claim request for a retention step. rArray travels as its JSON text in a single
     * form field. Unlike the other requests, this one shows no progress dialog.
     */
    private void claimRetention(JSONArray rArray, String campId) {
        Map<String, String> data = new LinkedHashMap<>();

        data.put("userId", prefs.getUserId());
        data.put("token", prefs.getToken());
        data.put("auth_token", prefs.getAuthToken());

        data.put("campId", campId);
        data.put("rArray", rArray.toString());

        ApiClient.getInstance(getActivity()).sendRequest(prefs.getBaseUrl() + prefs.getClaimRetentionUrl(), data, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (response != null && getActivity() != null) {
                    try {
                        JSONObject rootObject = new JSONObject(response);
                        // A missing status key throws here and leads to the connection-error
                        // toast.
                        String status = rootObject.getString("status");
                        // Writes the fragment's message field, the same one the response parser
                        // fills; a reply without one leaves it empty.
                        message = rootObject.optString("message");

                        if (status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else {
                            if (status.equals("1")) {
                                // On success, the server's message is shown as a toast before the
                                // list is reloaded.
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                                needsRefresh = false;

                                if (!needsRefresh || dealList.size() < 1) {
                                    // Reloads the list so the claimed row's new state replaces the
                                    // old Verify button.
                                    loadDeals();
                                }
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), message, true);
                            }
                        }
                    } catch (Exception e1) {
                        Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the in-progress deals and redraws the list. The activity is cast to
     * MainFragmentActivity before any check, so this needs an attached MainFragmentActivity.
     */
    private void loadDeals() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> params = new LinkedHashMap<>();

        params.put("userId", prefs.getUserId());
        params.put("token", prefs.getToken());
        params.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).sendRequest(prefs.getBaseUrl() + prefs.getInProgressUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Fills status, message and the deal list of this fragment
                boolean success = new ResponseParser().parse(getActivity(), response,
                        DealsFragment3.this);
                if (getActivity() != null) {
                    if (success) {
                        // Reached only when parsing succeeded, in which case status is expected to
                        // be set.
                        if (status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else if (status.equals("1")) {
                            // Only a status "1" load clears the flag; after a failed or rejected
                            // load, the next show reloads again.
                            DealsFragment3.this.needsRefresh = false;
                        } else {
                            DialogUtils
                                    .showMessageDialog(getActivity(), message, false);
                        }
                    } else {
                        // A failed parse shows a toast only when the parser left a message that is
                        // not blank.
                        if (getActivity() != null && message != null && message.trim().length() > 0) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }

                    // The choice depends only on the list size, not on success, so a failed load
                    // that leaves earlier rows in place still shows them.
                    if (dealList.size() == 0) {
                        messageCard.setVisibility(View.VISIBLE);
                        messageText.setText("You don't have any pending or on-going tasks.");
                        dealsRecyclerView.setVisibility(View.GONE);
                    } else {
                        messageCard.setVisibility(View.GONE);
                        dealsRecyclerView.setVisibility(View.VISIBLE);
                    }

                    // The data change is signalled after the visibility toggles, so the list
                    // redraws in its final state.
                    adapter.notifyDataSetChanged();
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Holds the views of one in-progress deal row.
     */
    public static class DealViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView installedDate;
        TextView appName;
        /**
         * Holders are reused, so bindDeal clears this panel before adding the current deal's rows.
         */
        LinearLayout optionPanel;


        public DealViewHolder(View row) {
            super(row);

            appIcon = (ImageView) row.findViewById(R.id.appIconIV);
            installedDate = (TextView) row.findViewById(R.id.installedDateTV);
            appName = (TextView) row.findViewById(R.id.appNameTV);
            optionPanel = (LinearLayout) row.findViewById(R.id.optionPanel);
        }

    }

    /**
     * A raw adapter type, so onBindViewHolder has to cast each holder to DealViewHolder.
     */
    public class DealsAdapter extends RecyclerView.Adapter {
        ArrayList<LinkedHashMap<String, Object>> deals;

        public DealsAdapter(ArrayList<LinkedHashMap<String, Object>> deals) {
            this.deals = deals;
        }

        /**
         * viewType is ignored, so every card uses the same layout. Inflating with attachToRoot
         * false applies the parent's layout params and leaves attaching to the RecyclerView.
         */
        public DealViewHolder inflateRow(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.custom_inprogress_row, parent, false);

            return new DealViewHolder(view);
        }

        public LinkedHashMap<String, Object> getDeal(int position) {
            // Throws IndexOutOfBoundsException for an index outside the list; bindDeal still
            // checks for a null entry.
            return deals.get(position);
        }

        /**
         * Fills one row for a deal whose install is still pending and adds it to the card. The
         * Verify button either reopens the verifying dialog or starts a new install check.
         */
        private void addInstallRow(final LinkedHashMap<String, Object> deal, View row, DealViewHolder holder) {
            final TextView btn = (TextView) row.findViewById(R.id.verifyBtn);
            TextView amountInfo = (TextView) row.findViewById(R.id.amountInfoTV);

            // A currency name other than "mojo" (in any letter case) that is not empty becomes a
            // text prefix. For example, "Points" with reward "50" shows "Points 50 Install".
            // Otherwise a coin icon stands in for the name.
            if (!prefs.getCurrencyName().equalsIgnoreCase("mojo")
                    && !prefs.getCurrencyName().equals("")) {
                amountInfo.setText(Html.fromHtml("<big>"
                        + prefs.getCurrencyName()
                        + " "
                        + deal.get("reward").toString()
                        + " </big><small>Install</small>"));
            } else {
                amountInfo
                        .setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(
                                        R.drawable.menu_coin), null, null, null);

                amountInfo
                        .setText(Html.fromHtml("<big> "
                                + deal.get("reward").toString()
                                + " </big><small>Install</small>"));
            }

            // Styles the button as a plain Verify button, with any compound drawable removed.
            btn.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            btn.setText("Verify");
            btn.setTextColor(Color.WHITE);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Block repeated taps for three seconds
                    btn.setEnabled(false);
                    // The button is enabled again after 3000 ms.
                    btn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                        }
                    }, 3000L);

                    // Overwritten on every tap, so retryOffer later opens whichever deal was
                    // tapped last.
                    campaign = new CampaignData();

                    campaign.campaignKey = deal.get("campaignKey").toString();
                    campaign.appName = deal.get("appName").toString();
                    // Each key read here must be present, and category and timeOpenedApp must be
                    // integer strings. Otherwise the click throws, because nothing here catches
                    // the exception.
                    campaign.category = Integer.parseInt(deal.get("category").toString());
                    campaign.trackingUrl = deal.get("clientTrackingUrl").toString();
                    campaign.reward = deal.get("reward").toString();
                    campaign.imageUrl = deal.get("imageUrl").toString();
                    campaign.packageName = deal.get("packageName").toString();
                    campaign.totalReward = deal.get("totalReward").toString();
                    campaign.timeOpenedApp = Integer.parseInt(deal.get("timeOpenedApp").toString());
                    campaign.refreshDetails = true;

                    boolean appInstalled = DrawerRefresher.isAppInstalled(deal.get("packageName").toString(), getActivity());

                    // These fields are used only by the report dialog. Both date fields take
                    // createDate, and the time is fixed at midnight.
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("id", deal.get("campaignKey").toString());
                    params.put("app_name", deal.get("appName").toString());
                    // The "mojo" key carries the deal's totalReward value.
                    params.put("mojo", deal.get("totalReward").toString());
                    params.put("missing_date", deal.get("createDate").toString());
                    params.put("missing_time", "00:00:00");
                    params.put("date", deal.get("createDate").toString());

                    // Comparing the stored Object with the String "1" matches only a String value
                    // of "1"; an Integer 1 would take the checkInstallation branch.
                    if (deal.get("postBack").equals("1")) {
                        String msg = "You have completed the offer and system is verifying it.We need to wait for maximum 72 hours.";
                        // When the app is missing, the text adds a hint about cancelling, matching
                        // the dialog's cancel-and-retry button.
                        if (!appInstalled) {
                            msg = msg
                                    + " By Clicking cancel you can go and retry the app.";
                        }

                        showVerifyingDialog(msg, deal.get("campaignKey").toString(), deal.get("deviceTracId").toString(), appInstalled, params);
                    } else {
                        // When the server has not yet received a postback, the app's presence is
                        // sent for a fresh check instead.
                        checkInstallation(params, deal.get("campaignKey").toString(), deal.get("deviceTracId").toString(),
                                deal.get("packageName").toString(), appInstalled);
                    }
                }
            });

            holder.optionPanel.addView(row);
        }

        // A null retention object adds the finished install row
        private void addRetentionRow(final LinkedHashMap<String, Object> deal, View row, DealViewHolder holder,
                         JSONObject rObject) throws JSONException {
            // Each call fills and adds exactly one row, so addRows passes in a freshly inflated
            // view every time.
            final TextView btn = (TextView) row.findViewById(R.id.verifyBtn);
            TextView amountInfo = (TextView) row.findViewById(R.id.amountInfoTV);

            // The summary row always shows the currency name before totalMojo, even when that name
            // is "mojo" or empty, and shows a check drawable on the right instead of a button.
            if (rObject == null) {
                btn.setBackgroundColor(Color.TRANSPARENT);
                btn.setText("");
                btn.setTextColor(Color.TRANSPARENT);
                btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.button_check_on, 0);

                amountInfo.setText(Html.fromHtml("<big> "
                        + prefs.getCurrencyName() + " " + deal.get("totalMojo").toString()
                        + " </big><small>Install</small>"));

                holder.optionPanel.addView(row);
            } else {
                // A missing key throws JSONException out to bindDeal, which logs it and keeps the
                // rows already added.
                String nDays = rObject.getString("day");
                String rwd = rObject.getString("reward");
                String status = rObject.getString("status");

                // Uses the same currency rule as the install row. For example, reward "10" for day
                // "3" shows "10 keep 3 days" next to the coin icon.
                if (!prefs.getCurrencyName().equalsIgnoreCase("mojo")
                        && !prefs.getCurrencyName().equals("")) {
                    amountInfo.setText(Html.fromHtml("<big>"
                            + prefs.getCurrencyName() + " " + rwd + " </big><small>keep "
                            + nDays + " days</small>"));
                } else {
                    amountInfo
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(
                                            R.drawable.menu_coin), null, null,
                                    null);

                    amountInfo.setText(Html.fromHtml("<big> " + rwd
                            + " </big><small>keep " + nDays + " days</small>"));
                }

                // A claimable entry gets a Verify button whatever its status; only entries that
                // are not claimable show their status.
                if (rObject.getString("isClaim").equals("1")) {
                    btn.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    btn.setText("Verify");
                    btn.setTextColor(Color.WHITE);
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    btn.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If building or sending the claim throws, the error is logged and the
                            // app is not launched.
                            try {
                                btn.setEnabled(false);

                                btn.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn.setEnabled(true);
                                    }
                                }, 3000L);

                                JSONArray jArray = new JSONArray();

                                String installDate = DrawerRefresher.getInstallDate(
                                        (String) deal.get("packageName"),
                                        "yyyy-MM-dd", getActivity());

                                // If building this entry fails, jArray stays empty and the claim
                                // is still sent.
                                try {
                                    JSONObject jObject = new JSONObject();
                                    jObject.put("lastInstall", installDate);
                                    jObject.put("id", rObject.getString("id"));

                                    jArray.put(jObject);
                                } catch (Exception e) {
                                }

                                // This reads the deal's campId key, while install rows use
                                // campaignKey.
                                claimRetention(jArray, (String) deal.get("campId"));
                            } catch (Exception e) {
                                Logger.log(e.getMessage());
                                return;
                            }

                            try {
                                // The app is launched right away, without waiting for the claim
                                // reply. A package with no launch intent makes startActivity
                                // throw, and that exception is ignored.
                                Intent intent = getActivity().getPackageManager()
                                        .getLaunchIntentForPackage((String) deal.get("packageName"));
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // "complete" shows a check, "start" shows a blue Pending label, and any other
                    // status shows a red Failed label.
                    if (status.equals("complete")) {
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        btn.setText("");
                        btn.setTextColor(Color.TRANSPARENT);
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_check_on, 0);
                    } else if (status.equals("start")) {
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        btn.setText(Html.fromHtml
                                ("<small>Pending</small>"));
                        btn.setTextColor(getResources().getColor(R.color.dark_blue));
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        btn.setText(Html.fromHtml
                                ("<small>Failed</small>"));
                        btn.setTextColor(getResources().getColor(R.color.red));
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                holder.optionPanel.addView(row);
            }
        }

        /**
         * historyType "0" produces one install row. Any other type produces a completed install
         * row followed by one row per retention_data entry in order, so two entries give three
         * rows.
         */
        private void addRows(LinkedHashMap<String, Object> deal, DealViewHolder holder) throws JSONException {
            View row = getActivity().getLayoutInflater().inflate(
                    R.layout.dynamic_ongoing_row, holder.optionPanel, false);

            if (deal.get("historyType").equals("0")) {
                addInstallRow(deal, row, holder);
            } else {
                row = getActivity().getLayoutInflater().inflate(
                        R.layout.dynamic_ongoing_row, holder.optionPanel, false);
                addRetentionRow(deal, row, holder, null);

                View rowChild;
                // The value must already be a JSONArray; any other type throws ClassCastException,
                // which bindDeal catches.
                JSONArray ja = (JSONArray) deal.get("retention_data");

                // An empty array leaves only the completed install row.
                for (int i = 0; i < ja.length(); i++) {
                    rowChild = getActivity().getLayoutInflater().inflate(
                            R.layout.dynamic_ongoing_row, holder.optionPanel,
                            false);
                    addRetentionRow(deal, rowChild, holder, ja.getJSONObject(i));
                }
            }
        }

        /**
         * Fills a card's name, date and icon, then rebuilds its option rows from the deal at
         * position.
         */
        public void bindDeal(DealViewHolder vHolder, int position) {
            LinkedHashMap<String, Object> deal = getDeal(position);
            if (deal != null) {
                vHolder.appName.setText(deal.get("appName").toString().trim());

                vHolder.installedDate.setText(getString(R.string.installed_on) + deal.get("createDate"));

                // The icon is set only when there is an icon view and the URL is neither null nor
                // blank.
                if (vHolder.appIcon != null && deal.get("imageUrl") != null && deal.get("imageUrl").toString().trim().length() > 0) {
                    d_2.a().a(deal.get("imageUrl").toString(), vHolder.appIcon, imageOptions);
                }

                // The rows of a recycled holder's previous deal are removed before this deal's
                // rows are added.
                vHolder.optionPanel.removeAllViews();

                // Any exception while building rows is logged, and the rows added before it stay
                // on the card.
                try {
                    addRows(deal, vHolder);
                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list at the moment it is called.
            return this.deals.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
            // Every holder comes from inflateRow, so the cast to DealViewHolder holds.
            bindDeal((DealViewHolder) vHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Passes the view type on as inflateRow's viewType argument.
            return inflateRow(viewGroup, viewType);
        }
    }
}
