/*
 * Shows the user's offers as cards, each tied to an app package, and keeps a per-device record of
 * started campaigns in AppPrefs. That record is a JSON string whose index 0 holds an array of
 * campaign keys and whose index i + 1 holds the stored object for key i; storeCampaign,
 * updateStoredCampaigns, loadDeals and syncUsageData all read and rewrite this pairing. Usage is
 * uploaded with syncUsageData, whose reply resets the stored counters and may then call loadDeals
 * to fetch offers; loadDeals fills the deals list that DealsAdapter draws. Tapping a card launches
 * the app, offers to start its campaign through startCampaign, or opens its detail page.
 */
package com.cynevex.coupon;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.cynevex.coupon.reciever.DataUsageCalculatorService;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.CampaignData;
import com.cynevex.coupon.utils.CipherHelper;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.JsonArrayUtils;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.view.CustomDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment2 extends BaseFragment {
    /**
     * Shown in place of dealsList when the offer list is empty or the server returns an error
     * message.
     */
    private CardView messageCard;
    private TextView messageText;
    private RecyclerView dealsList;
    private DealsAdapter adapter;
    /**
     * Backing list for the adapter, which holds this same list object, so loadDeals refills it in
     * place and then calls notifyDataSetChanged.
     */
    private ArrayList<JSONObject> deals;

    private AppPrefs prefs;
    /**
     * Built once in onCreateView and passed with every card's image URL to d_2.a().a.
     */
    private c_2 imageOptions;

    /**
     * Static, so it is shared by every instance; while true, the next onResume or visible
     * setMenuVisibility clears it and runs syncUsageData(true), which loads offers after the
     * upload.
     */
    public static boolean needsRefresh;
    /**
     * Set on each view creation and cleared when the mobile-data dialog is shown, so that dialog
     * appears at most once per created view.
     */
    public boolean dialogPending;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_deals, null);

        prefs = new AppPrefs(getActivity());
        imageOptions = new c_2.a_2()
                .a(R.drawable.mojologo_header)
                .b(R.drawable.mojologo_header)
                .a(true)
                .b(true)
                .c(true)
                .a(new b_2(300))
                .a();

        // Cleared because onCreateView uploads usage itself below; offers are then loaded when the
        // page becomes visible.
        needsRefresh = false;

        messageCard = (CardView) rootView.findViewById(R.id.msgCV);
        messageText = (TextView) rootView.findViewById(R.id.msgTV);
        dealsList = (RecyclerView) rootView.findViewById(R.id.dealsRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(1000);
        animator.setChangeDuration(1000);
        animator.setRemoveDuration(1000);
        dealsList.setItemAnimator(animator);
        dealsList.setLayoutManager(layoutManager);
        // Two stock appcompat dimensions are used as list padding: offset on the left and right,
        // vertical on the top only.
        int vertical = (int) getResources().getDimension(R.dimen.abc_action_bar_overflow_padding_end_material);
        int offset = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
        dealsList.setPadding(offset, vertical, offset, 0);

        deals = new ArrayList<>();
        adapter = new DealsAdapter(deals);
        dealsList.setAdapter(adapter);

        // Uploads usage without loading offers; the offers come from setMenuVisibility once this
        // page is shown.
        syncUsageData(false);

        dialogPending = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            needsRefresh = false;
            syncUsageData(true);
        }
    }

    /**
     * Runs with true when the pager makes this page the visible one; only that case does work.
     * Each time the page is shown, loadDeals runs, either directly or after a pending sync
     * finishes.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            if (needsRefresh) {
                needsRefresh = false;
                syncUsageData(true);
            } else {
                loadDeals();
            }

            // getParentFragment is cast to FrontPageFragment, so this page must be hosted in one;
            // that host's TaskFragment has its other-offers text hidden while this page shows.
            FrontPageFragment parentFragment = (FrontPageFragment) getParentFragment();
            if (parentFragment != null && parentFragment.newFragment != null) {
                parentFragment.newFragment.otherOffersText.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();

            // The dialog needs all three: isMobileDataConnected returning true, a nonzero
            // DrawerRefresher.dataState, and dialogPending still set from onCreateView.
            if (DrawerRefresher.isMobileDataConnected(getActivity()) && DrawerRefresher.dataState != 0
                    && dialogPending) {
                dialogPending = false;

                ArrayList<Object> result = DialogUtils.showInfoDialogWithResult(
                        getActivity(),
                        "You are currently not connected to the mobile data. Click Setting button to turn it on."
                );

                // The list from showInfoDialogWithResult is read by position: the dialog, then its
                // main button, then a cancel button that is made visible here.
                final Dialog dialog = (Dialog) result.get(0);
                Button settingsButton = (Button) result.get(1);
                Button cancelButton = (Button) result.get(2);
                cancelButton.setVisibility(View.VISIBLE);

                settingsButton.setText("Settings");
                settingsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }
                );

                cancelButton.setText("Cancel");
                cancelButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        }
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Fetches the offer list with the session values. On status "1" it rebuilds deals from the
     * reply in server order; "2" means the session expired; any other status shows the server's
     * message both in a dialog and in messageCard. A null response shows the no-internet dialog.
     * The progress dialog is dismissed on every path that finds the activity still attached; a
     * reply arriving after detachment is ignored.
     */
    private void loadDeals() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", prefs.getUserId());
        params.put("token", prefs.getToken());
        params.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getCampaignsEndpoint(), params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null) {
                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            if (status.equals("1")) {
                                JSONArray array = obj.getJSONArray("response");
                                // Empties the shared list in place so the adapter, which holds the
                                // same object, sees the new items.
                                deals.removeAll(deals);
                                JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
                                JSONArray trackedKeys;

                                // getJSONArray returns the array held inside storedCampaigns, so
                                // edits to trackedKeys show in storedCampaigns; a new empty record
                                // gets an empty keys array at index 0 to start the key/object
                                // pairing.
                                if (storedCampaigns.length() > 0) {
                                    trackedKeys = storedCampaigns.getJSONArray(0);
                                } else {
                                    trackedKeys = new JSONArray();
                                    storedCampaigns.put(trackedKeys);
                                }

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject offerObject = array.getJSONObject(i);
                                    // Every offer is added either way; only the isInstalledCheck
                                    // flag differs, and bindDeal and the click handler branch on
                                    // it. So deals ends up empty only when the response array is
                                    // empty.
                                    if (DrawerRefresher.isAppInstalled(offerObject.getString("packageName"), getActivity())) {
                                        offerObject.put("isInstalledCheck", true);
                                        deals.add(offerObject);
                                    } else {
                                        offerObject.put("isInstalledCheck", false);
                                        deals.add(offerObject);
                                    }

                                    // getString throws when campaignKey is absent, which ends the
                                    // loop through the catch below and skips the list update,
                                    // though the progress dialog is still dismissed.
                                    String campKey = offerObject.getString("campaignKey");
                                    if (JsonArrayUtils.indexOf(campKey, trackedKeys) != -1) {
                                        // Not running on the server: drop the key and its paired
                                        // object at keyIndex + 1.
                                        if (offerObject.optInt("start_camp") == 0) {
                                            int keyIndex = JsonArrayUtils.indexOf(campKey, trackedKeys);
                                            trackedKeys = JsonArrayUtils.removeAt(keyIndex, trackedKeys);
                                            storedCampaigns.put(0, trackedKeys);
                                            storedCampaigns = JsonArrayUtils.removeAt(keyIndex + 1, storedCampaigns);
                                        }
                                    } else {
                                        // A campaign the server reports as started but not yet
                                        // tracked here is recorded; storeCampaign reads and writes
                                        // prefs on its own.
                                        if (offerObject.optInt("start_camp") == 1) {
                                            storeCampaign(offerObject, campKey);
                                        }
                                    }
                                }

                                // Runs after storeCampaign's writes and reads prefs afresh, so
                                // keys stored in this loop are checked against this same response.
                                // A JSONException from it is caught below and skips the list
                                // update.
                                updateStoredCampaigns(array);

                                if (deals.size() == 0) {
                                    messageCard.setVisibility(View.VISIBLE);
                                    messageText.setText("Your device do not contain applications on which we are providing free data. Please visit 'NEW' tab to get those application installed.");
                                    dealsList.setVisibility(View.GONE);
                                } else {
                                    messageCard.setVisibility(View.GONE);
                                    dealsList.setVisibility(View.VISIBLE);
                                }

                                // Refreshes even when the list is empty, so cards from an earlier
                                // load disappear.
                                adapter.notifyDataSetChanged();
                            } else if (status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), obj.optString("message"), true);
                                messageCard.setVisibility(View.VISIBLE);
                                messageText.setText(obj.optString("message"));
                                dealsList.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    } else {
                        DialogUtils.showNoInternetDialog(getActivity());
                    }

                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Draws one card per JSON offer in items; items is the fragment's deals list, so the fragment
     * refreshes cards by changing that list and calling notifyDataSetChanged.
     */
    class DealsAdapter extends RecyclerView.Adapter {
        ArrayList<JSONObject> items = new ArrayList<>();
        private CustomDialog offerDialog;
        /**
         * Position last used as the animation mark; it starts at 0, so the card at position 0
         * never animates.
         */
        int lastAnimatedPosition = 0;

        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        class DealViewHolder extends RecyclerView.ViewHolder {
            CardView card;
            ImageView appIcon;
            TextView descText;
            TextView rewardText;
            TextView nameText;
            ProgressBar progressBar;
            TextView installText;
            RelativeLayout installLayout;
            ImageView triangle;

            public DealViewHolder(View view) {
                super(view);

                card = (CardView) view.findViewById(R.id.parentCV);
                appIcon = (ImageView) view.findViewById(R.id.appIconIV);
                descText = (TextView) view.findViewById(R.id.appDescTV);
                rewardText = (TextView) view.findViewById(R.id.rewardData);
                nameText = (TextView) view.findViewById(R.id.appNameTV);
                progressBar = (ProgressBar) view.findViewById(R.id.dataProgress);
                installText = (TextView) view.findViewById(R.id.installTV);
                installLayout = (RelativeLayout) view.findViewById(R.id.installRL);
                triangle = (ImageView) view.findViewById(R.id.triangleIV);
            }
        }

        /**
         * Only a position above the mark animates, so cards scale in while scrolling down; binding
         * a lower position just lowers the mark. Example: binding 1, 2 and 3 animates each, then
         * binding 0 sets the mark to 0, and binding 1 again animates it.
         */
        private void animateItem(View viewToAnimate, int position) {
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
                animation.setDuration(400);
                viewToAnimate.startAnimation(animation);
                lastAnimatedPosition = position;
            } else if (position < lastAnimatedPosition) {
                lastAnimatedPosition = position;
            }
        }

        public DealViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_free_data, viewGroup, false);
            return (new DealViewHolder(view));
        }

        /**
         * Picks one of three layouts from isInstalledCheck and start_camp: not installed shows the
         * install strip, installed and started shows a progress bar of data added, and installed
         * but not started shows the reward text.
         */
        public void bindDeal(final DealViewHolder holder, int position) {
            animateItem(holder.card, position);

            final JSONObject deal = (items.get(position));

            // data_size is read as text with an MB suffix, so 100 becomes "100MB"; a missing value
            // gives just "MB".
            final String dataSize = deal.optString("data_size") + "MB";

            holder.nameText.setText(deal.optString("appName").trim());
            holder.rewardText.setText("Get " + dataSize);

            if (deal.optBoolean("isInstalledCheck")) {
                holder.installLayout.setVisibility(View.GONE);
                holder.triangle.setVisibility(View.VISIBLE);

                if (deal.optInt("start_camp") == 1) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.rewardText.setVisibility(View.INVISIBLE);

                    double used = deal.optDouble("use_data");
                    holder.descText.setText(used + "MB of " + dataSize + " added");

                    // Percent of the reward already added: use_data 25.5 with data_size 100 gives
                    // (25.5 / 100) * 100 = 25.5, cut to 25 by the int cast.
                    int progress = (int) ((used / deal.optInt("data_size")) * 100);
                    holder.progressBar.setProgress(progress);
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.rewardText.setVisibility(View.VISIBLE);
                    holder.descText.setText("Use " + dataSize + " & Get " + dataSize + " back");
                }
            } else {
                holder.installLayout.setVisibility(View.VISIBLE);
                holder.triangle.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.rewardText.setVisibility(View.VISIBLE);
                holder.descText.setText("Install & use to get " + dataSize + " back");
            }

            d_2.a().a(deal.optString("imageUrl"), holder.appIcon, imageOptions);

            // The listener captures this position's deal, so a recycled holder gets a fresh
            // listener with its new deal on every bind.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deal.optBoolean("isInstalledCheck")) {
                        if (deal.optInt("start_camp") == 1) {
                            // DataUsageCalculatorService is started only when mobile data is
                            // connected and dataState is 0, with serviceRunning cleared first;
                            // otherwise serviceRunning is only set to true. startCampaign repeats
                            // this same choice after a successful start.
                            if (DrawerRefresher.isMobileDataConnected(getActivity())) {
                                if (DrawerRefresher.dataState == 0) {
                                    DataUsageCalculatorService.serviceRunning = false;
                                    getActivity().startService(new Intent(getActivity(), DataUsageCalculatorService.class));
                                } else {
                                    DataUsageCalculatorService.serviceRunning = true;
                                }
                            } else {
                                DataUsageCalculatorService.serviceRunning = true;
                            }
                            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(deal.optString("packageName"));
                            startActivity(launchIntent);
                        } else {
                            // The dialog is kept in offerDialog, one field shared by all cards, so
                            // its confirm button can dismiss it before asking the server to start
                            // the campaign.
                            offerDialog = DialogUtils.showOfferDialog(
                                    getActivity(),
                                    deal.optString("appName"),
                                    dataSize,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            offerDialog.dismiss();

                                            startCampaign(deal.optString("campaignKey"), deal);
                                        }
                                    }
                            );
                        }
                    } else {
                        // An offer whose app is not installed opens its detail page by campaign
                        // key, with refreshDetails set to true.
                        CampaignData offer = new CampaignData();
                        offer.campaignKey = deal.optString("campaignKey");
                        offer.refreshDetails = true;

                        OfferDescFragment fragment = new OfferDescFragment();
                        fragment.offer = offer;
                        ((MainFragmentActivity) getActivity()).showFragment(fragment, true);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return super.getItemId(i);
        }

        /**
         * Every holder comes from createHolder, so the cast to DealViewHolder holds.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindDeal((DealViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }
    }

    /**
     * Asks the server to start campId. On status "1" the offer is recorded as a tracked campaign
     * before the usage service check and the app launch, so later usage uploads include it. Status
     * "2" shows the session-expired dialog, other statuses a generic error, and a null response
     * the no-internet dialog.
     */
    private void startCampaign(final String campId, final JSONObject offer) {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", prefs.getUserId());
        params.put("token", prefs.getToken());
        params.put("auth_token", prefs.getAuthToken());
        params.put("campId", campId);

        ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getStartCampaignEndpoint(), params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null) {
                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            if (status.equals("1")) {
                                // The offer still carries start_camp and the other display fields
                                // from the list, but storeCampaign drops them from its copy.
                                storeCampaign(offer, campId);

                                if (DrawerRefresher.isMobileDataConnected(getActivity())) {
                                    if (DrawerRefresher.dataState == 0) {
                                        DataUsageCalculatorService.serviceRunning = false;
                                        getActivity().startService(new Intent(getActivity(), DataUsageCalculatorService.class));
                                    } else {
                                        DataUsageCalculatorService.serviceRunning = true;
                                    }
                                } else {
                                    DataUsageCalculatorService.serviceRunning = true;
                                }

                                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(offer.optString("packageName"));
                                startActivity(launchIntent);
                            } else if (status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), getString(R.string.something_wrong_msg), true);
                            }
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    } else {
                        DialogUtils.showNoInternetDialog(getActivity());
                    }

                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Appends campKey to the keys array and a trimmed copy of the offer to the end of the record,
     * so key i stays paired with object i + 1. A key already tracked leaves the record as it was,
     * though it is still written back. Any parse failure is swallowed and prefs keep their last
     * value.
     */
    private void storeCampaign(JSONObject offerObject, String campKey) {
        try {
            // The offer is copied by round-tripping through its text, so the fields changed below
            // leave the deal shown in the list untouched.
            JSONObject campaignObject = new JSONObject(offerObject.toString());

            JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
            JSONArray trackedKeys;

            if (storedCampaigns.length() > 0) {
                trackedKeys = storedCampaigns.getJSONArray(0);
            } else {
                trackedKeys = new JSONArray();
                storedCampaigns.put(trackedKeys);
            }

            boolean alreadyAdded = JsonArrayUtils.indexOf(campKey, trackedKeys) != -1;

            if (!alreadyAdded) {
                trackedKeys.put(campKey);
                // data and last_data_count start at zero and isApp at 0; syncUsageData uploads
                // data and drops objects whose isApp is 1.
                campaignObject.put("data", 0);
                campaignObject.put("last_data_count", 0);
                campaignObject.put("isApp", 0);
                campaignObject.remove("imageUrl");
                campaignObject.remove("data_size");
                campaignObject.remove("start_data");
                campaignObject.remove("start_camp");
                storedCampaigns.put(campaignObject);
            }

            prefs.setStoredCampaigns(storedCampaigns.toString());

        } catch (Exception ignored) {}
    }

    /**
     * Removes at most one tracked campaign per call: the first whose key appears nowhere in the
     * response text as a quoted value.
     */
    private void updateStoredCampaigns(JSONArray responseArray) throws JSONException {
        JSONArray campaignKeys;

        // Reads prefs afresh rather than the caller's copy, so it sees what storeCampaign has just
        // written.
        JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
        JSONArray trackedKeys;

        if (storedCampaigns.length() > 0) {
            trackedKeys = storedCampaigns.getJSONArray(0);
        } else {
            trackedKeys = new JSONArray();
            storedCampaigns.put(trackedKeys);
        }

        if (storedCampaigns.length() > 0) {
            campaignKeys = storedCampaigns.getJSONArray(0);
        } else {
            return;
        }

        for (int i = 0; i < campaignKeys.length(); i++) {
            String campKey = campaignKeys.optString(i);
            if (!responseArray.toString().contains("\"" + campKey + "\"")) {
                int keyIndex = JsonArrayUtils.indexOf(campKey, trackedKeys);
                // Removing key k and then object k + 1 keeps every remaining key paired with the
                // object after it.
                trackedKeys = JsonArrayUtils.removeAt(keyIndex, trackedKeys);
                storedCampaigns.put(0, trackedKeys);
                storedCampaigns = JsonArrayUtils.removeAt(keyIndex + 1, storedCampaigns);

                break;
            }
        }

        prefs.setStoredCampaigns(storedCampaigns.toString());
    }

    /**
     * Uploads the usage of every tracked campaign, encrypted, and on status "1" resets the stored
     * counters. Unless both the auth token and the token have at least 16 characters it does
     * nothing, not even loading offers, since their first 16 characters build the CipherHelper.
     * When getOffers is true, loadDeals runs after any reply that arrives while attached, whatever
     * its status.
     */
    private void syncUsageData(final boolean getOffers) {
        if (prefs.getAuthToken().length() >= 16 && prefs.getToken().length() >= 16) {
            CipherHelper encrypter = new CipherHelper(
                    prefs.getAuthToken().substring(0, 16),
                    prefs.getToken().substring(0, 16));
            String arrayData = "";
            try {
                // The keys array at index 0 is dropped so only campaign objects are sent; edits
                // below change this parsed copy, not prefs.
                JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
                if (storedCampaigns.length() > 0) {
                    storedCampaigns = JsonArrayUtils.removeAt(0, storedCampaigns);
                }

                for (int i = 0; i < storedCampaigns.length(); i++) {
                    JSONObject campaignObject = storedCampaigns.getJSONObject(i);

                    // data is read as a whole number, divided by 1,024,000 and formatted with at
                    // most two decimals: 2,048,000 gives "2" and 1,536,000 gives "1.5".
                    float data = campaignObject.optLong("data", 0);
                    data /= 1.024E06F;

                    campaignObject.put("data", new DecimalFormat("##.##").format(data));
                }

                arrayData = storedCampaigns.toString().trim();
                arrayData = encrypter.encrypt(arrayData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If reading the stored record throws, arrayData stays empty and this request still
            // goes out.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("userId", prefs.getUserId());
            params.put("token", prefs.getToken());
            params.put("auth_token", prefs.getAuthToken());
            params.put("rArraydata", arrayData.trim());

            ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getUsageEndpoint(), params, new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() != null) {
                        // The labelled block lets each failure path jump straight to dismissing
                        // the progress dialog and the optional offer load.
                        handleResponse:
                        {
                            if (response != null) {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    String status = obj.getString("status");
                                    // Status "2" shows the session-expired dialog; any other
                                    // status but "1" is passed over without a message.
                                    if (!status.equals("1")) {
                                        if (status.equals("2")) {
                                            DialogUtils.showSessionExpiredDialog(getActivity());
                                        }
                                        break handleResponse;
                                    }
                                } catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                    break handleResponse;
                                }


                                // On success each stored object's data is zeroed, as it has just
                                // been uploaded, and the record is rebuilt in keptCampaigns around
                                // the same keys array at index 0.
                                try {
                                    JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
                                    JSONArray keptCampaigns = new JSONArray();
                                    JSONArray trackedKeys = new JSONArray();

                                    if (storedCampaigns.length() > 0) {
                                        trackedKeys = storedCampaigns.getJSONArray(0);
                                        keptCampaigns.put(trackedKeys);
                                    }

                                    for (int i = 1; i < storedCampaigns.length(); i++) {
                                        JSONObject campaignObject = storedCampaigns.getJSONObject(i);
                                        campaignObject.put("data", 0);
                                        // A dropped campaign's key sits after the keys of the
                                        // campaigns kept so far.
                                        if (campaignObject.optInt("isApp") == 1) {
                                            trackedKeys = JsonArrayUtils.removeAt(keptCampaigns.length() - 1, trackedKeys);
                                            keptCampaigns.put(0, trackedKeys);
                                        } else {
                                            keptCampaigns.put(campaignObject);
                                        }
                                    }

                                    // Written back even when the record was empty, which stores an
                                    // empty array.
                                    prefs.setStoredCampaigns(keptCampaigns.toString());
                                } catch (Exception ignore) {
                                }
                            } else {
                                DialogUtils.showNoInternetDialog(getActivity());
                            }
                        }

                        ((MainFragmentActivity) getActivity()).dismissProgressDialog();

                        if (getOffers) {
                            loadDeals();
                        }
                    }
                }
            });
        }
    }
}
