/*
 * Shows the offer list in an expandable recycler view, loads it from the server, and opens an
 * offer when it is tapped or when a pending type id asks for one. onResume chooses between loading
 * a special campaign, fetching the list through loadTasks, and redisplaying the static
 * AppPrefs.offers list that the adapter also reads. openTask reports the click to the server, then
 * routes on the offer's type id to a web fragment, an activity method or an SDK call. While that
 * runs, a progress dialog shows and the list is disabled, and a five-second timer undoes both
 * except for type 13. A scroll listener, showOtherOffers and hideOtherOffers fade the activity's
 * other-offers text in and out, and the two a(...) overrides react to monetization callbacks.
 */
package com.cynevex.coupon;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.cynevex.coupon.utils.MojoConfig;
import com.cynevex.coupon.utils.OfferItem;
import com.cynevex.coupon.utils.ResponseParser;
import com.levelupstudio.recyclerview.ExpandableRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fragment itself is passed as the listener to the monetization calls in openTask and in the a
 * callbacks, and it is registered as the other-offers text's click listener in onCreateView.
 */
public class TaskFragment extends BaseFragment implements
        View.OnClickListener, com.nativex.monetization.g.h, com.nativex.monetization.g.j {

    /**
     * Assigned in onCreateView, so it is null until the view has been created; the scroll
     * listener, the delayed runnables and onResume all depend on it.
     */
    public ExpandableRecyclerView taskList;
    private OfferListAdapter adapter;
    /**
     * Looked up through the host activity rather than the inflated layout, so the text belongs to
     * the activity's view tree and outlives this fragment's view.
     */
    public TextView otherOffersText;

    private LinearLayoutManager layoutManager;
    private AppPrefs data;

    /**
     * Static, so it is shared by every instance: it holds an offer type id to open once the next
     * list load finishes, and -1 means none. loadTasks resets it after a successful parse, and
     * onResume empties the cached list when it is above zero, which forces that load; a value of 0
     * does not trigger this clearing.
     */
    public static int pendingTypeId = -1;

    /**
     * Refreshed on every scroll event, because expanding or collapsing an offer changes how many
     * rows the list holds.
     */
    private int itemCount;

    /**
     * Fire-and-forget report of an offer tap, sent with the same three credential fields as
     * loadTasks plus the offer's type string; the LinkedHashMap keeps the parameters in insertion
     * order.
     */
    private void sendTaskClick(String type) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", data.getUserId());
        params.put("token", data.getToken());
        params.put("auth_token", data.getAuthToken());
        params.put("type", type);
        ApiClient.getInstance(getActivity())
                .post(data.getBaseUrl() + data.getOfferClickPath(),
                        params, new ResponseCallback() {

                            @Override
                            public void onResponse(String response) {
                                // Do not parse response
                            }
                        });
    }

    private void setupScrollListener() {

        // Decides on each scroll whether the other-offers text should show; the state-change
        // override only defers to the superclass.
        taskList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                itemCount = computeItemCount();

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example with 10 offers and one expanded offer whose adapter.b count is 6, so
                // itemCount is 16: first 3 and last 8 give visible 5 and target 13, and 13 < 5 +
                // 10 hides the text; first 1 and last 5 give visible 4 and target 15, and 15 < 14
                // fails, so the text shows.
                int visibleItemCount = lastVisibleItem - firstVisibleItem;
                int targetItemCount = itemCount - firstVisibleItem;
                // At the top of the list the text is always shown, whatever the counts say.
                if (firstVisibleItem == 0) {
                    showOtherOffers();
                } else if (targetItemCount < visibleItemCount
                        + AppPrefs.offers.size()) {
                    hideOtherOffers();
                } else {
                    showOtherOffers();
                }
            }

        });

    }

    /**
     * A negative selectedPosition means no offer is expanded, so only offers are counted.
     */
    private int computeItemCount() {
        int count = AppPrefs.offers.size();
        if (adapter.selectedPosition >= 0) {
            // Example: 10 offers, with position 2 selected and adapter.b(2) returning 4, gives a
            // count of 14.
            count += adapter.b(adapter.selectedPosition);
        }
        return count;
    }

    private void loadTasks() {

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        // The refresh flag is cleared when the request is sent, not when it succeeds, so a failed
        // load does not set it back.
        data.setRefreshOffers(false);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", data.getUserId());
        params.put("token", data.getToken());
        params.put("auth_token", data.getAuthToken());

        ApiClient.getInstance(getActivity()).post(
                data.getBaseUrl() + data.getOfferListPath(),
                params, new ResponseCallback() {

                    @Override
                    public void onResponse(String response) {
                        // The response is dropped if the fragment has lost its activity.
                        // dismissProgressDialog below runs only in that attached case.
                        if (getActivity() != null) {
                            // A null response is treated as no connection. Any exception from
                            // showing the dialog is only printed, so the progress dialog is still
                            // dismissed further down.
                            if (response == null) {
                                try {
                                    DialogUtils.showNoInternetDialog(getActivity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ResponseParser parser = new ResponseParser();
                                if (response != null) {
                                    if (getActivity() != null) {
                                        parser.parseOffers(response, getActivity());
                                        // parser.status is read straight after parsing: "2" means
                                        // the session expired, "0" shows the server's message, and
                                        // any other value is handled as success.
                                        if (parser.status.equals("2")) {

                                            DialogUtils
                                                    .showSessionExpiredDialog(getActivity());
                                        } else if (parser.status.equals("0")) {
                                            DialogUtils
                                                    .showMessageDialog(getActivity(),
                                                            data.getServerMessage(),
                                                            false);
                                        } else {
                                            // The adapter was built over AppPrefs.offers in
                                            // onCreateView, so here it is told to refresh rather
                                            // than being recreated.
                                            adapter.notifyDataSetChanged();

                                            boolean noOfferOpened = true;
                                            // pendingTypeId is compared with each offer's type
                                            // id, not a list index. A match opens that offer once,
                                            // and the value is reset to -1 even when nothing
                                            // matches.
                                            if (pendingTypeId >= 0) {
                                                // The index is counted beside the for-each loop
                                                // because openTask takes a position. For example,
                                                // with type ids [4, 13, 20] and a pending id of 13,
                                                // offer 1 is opened.
                                                int position = 0;
                                                for (OfferItem offer : AppPrefs.offers) {

                                                    if (pendingTypeId == offer
                                                            .getTypeId()) {
                                                        openTask(
                                                                AppPrefs.offers,
                                                                position);
                                                        noOfferOpened = false;
                                                        break;
                                                    }
                                                    position++;
                                                }
                                                pendingTypeId = -1;
                                            }
                                            if (noOfferOpened) {

                                                // If no offer was opened, after 1.5 seconds
                                                // taskList.a(0) is called and the other-offers text
                                                // is made visible directly, without a fade.
                                                taskList.postDelayed(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                taskList.a(0);
                                                                otherOffersText
                                                                        .setVisibility(View.VISIBLE);
                                                            }
                                                        }, 1500);
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        DialogUtils.showNoInternetDialog(getActivity());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                        }
                    }
                });

    }

    /**
     * Fetches the campaign whose id is in LoginActivity.campId and, on result 1, opens its
     * description screen. Result 0 shows the server message in a toast, and any other result shows
     * the already-completed toast.
     */
    private void loadSpecialCamp() {

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("ciruserId", data.getUserId());
        params.put("campId", LoginActivity.campId);
        params.put("token", data.getToken());
        params.put("auth_token", data.getAuthToken());

        ApiClient.getInstance(getActivity()).post(
                data.getBaseUrl() + "mojo/special_camp.json",
                params, new ResponseCallback() {

                    @Override
                    public void onResponse(String response) {

                        ResponseParser parser = new ResponseParser();
                        // Unlike loadTasks, there is no progress dialog here and no separate
                        // null-response branch; the raw response goes straight to
                        // parseSpecialCamp.
                        if (getActivity() != null) {
                            int result = parser.parseSpecialCamp(
                                    response, getActivity());
                            if (result == 1) {
                                // The local CampaignData is named data and hides the AppPrefs
                                // field, so the field is reached through TaskFragment.this.data.
                                CampaignData data = new CampaignData();
                                data.appName = TaskFragment.this.data
                                        .getSpecialCampTitle();
                                data.appDesc = TaskFragment.this.data
                                        .getSpecialCampDescription();
                                // The point value is turned into a string by concatenation, and
                                // the total reward is set to that same string.
                                data.reward = ""
                                        + TaskFragment.this.data
                                        .getSpecialCampPoints();
                                data.totalReward = data.reward;
                                data.finalButtonText = getString(R.string.install);
                                data.imageUrl = TaskFragment.this.data
                                        .getSpecialCampIcon();
                                data.trackingUrl = TaskFragment.this.data
                                        .getSpecialCampUrl();
                                data.instructions = AppPrefs.specialCampInstructions;
                                data.terms = AppPrefs.specialCampTerms;
                                data.packageName = AppPrefs.specialCampPackage;
                                data.special = true;
                                // The campaign key is the same LoginActivity.campId that the
                                // request sent.
                                data.campaignKey = LoginActivity.campId;

                                OfferDescFragment fragment = new OfferDescFragment();
                                fragment.offer = data;
                                ((MainFragmentActivity) getActivity()).showFragment(fragment, true);
                            } else if (result == 0) {
                                Toast.makeText(getActivity(),
                                        TaskFragment.this.data.getServerMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.sorry_task_already_completed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Fades the text out over 500 ms and only sets it to GONE when the animation ends, so it stays
     * visible during the fade; showOtherOffers drops this listener so that a late end cannot hide
     * the text again.
     */
    public void hideOtherOffers() {

        Animation otherOffersAnim = AnimationUtils.loadAnimation(
                getActivity(),
                android.R.anim.fade_out);
        // Overrides the platform fade_out animation's own duration.
        otherOffersAnim.setDuration(500);
        otherOffersAnim
                .setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(
                            Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(
                            Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {

                        otherOffersText
                                .setVisibility(View.GONE);
                    }
                });
        otherOffersText
                .startAnimation(otherOffersAnim);
    }

    @Override
    public void a(com.nativex.monetization.f.a_2 status, com.nativex.monetization.i.a_2 notificationType,
                  String message) {

        // FETCHED hands this fragment, the activity and Main_Menu_Screen to b_2.a. NO_AD and ERROR
        // show a toast only while attached, and any other status does nothing.
        switch (status) {
            case FETCHED:
                com.nativex.monetization.b_2.a(this.getActivity(),
                        com.nativex.monetization.f.d.Main_Menu_Screen, this);
                break;
            case NO_AD:
                if (getActivity() != null) {
                    Toast.makeText(this.getActivity(),
                            "No ad to show.", Toast.LENGTH_LONG).show();
                }
                break;
            case ERROR:
                if (this.getActivity() != null) {
                    Toast.makeText(this.getActivity(), message,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * position must be a valid index into items, or get throws. The progress dialog and the
     * disabled list last until the timer below, or until onPause or cleanUp dismisses the dialog.
     */
    public void openTask(final ArrayList<OfferItem> items, final int position) {

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        taskList.setEnabled(false);

        // After 5 seconds the dialog is dismissed and the list re-enabled for every type except
        // 13; for type 13 this timer leaves both in place.
        taskList.postDelayed(new Runnable() {

            @Override
            public void run() {

                // If the fragment has detached in the meantime, nothing is touched.
                if (getActivity() == null) {
                    return;
                }
                if (items.get(position).getTypeId() != 13) {
                    ((MainFragmentActivity) getActivity())
                            .dismissProgressDialog();
                    taskList.setEnabled(true);
                }
            }
        }, 5000);

        // The click is reported before routing, for every type id, including ids that no case
        // handles.
        sendTaskClick(items.get(position).type);

        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();

        final MojoConfig config = new MojoConfig(getActivity());

        // A type id with no case, such as 5, gets only the click report, the dialog and the
        // disabled list, and the timer undoes both after 5 seconds.
        switch (items.get(position).getTypeId()) {

            case 20:

                // The user key sent here, and in cases 19, 17, 21 and 13, is the user id, a dash
                // and the mojo_clone_number string; a user id of 42 and a resource of 3 give
                // "42-3".
                com.nativex.monetization.b_2.a(getActivity()
                                .getApplicationContext(),
                        config.getNativexAppId(), data.getUserId() + "-"
                                + getActivity().getString(R.string.mojo_clone_number), this);
                break;

            case 19:

                com.woobi.u.a(getActivity(), null);

                com.woobi.u.a(getActivity(),
                        config.getWoobiAppId(), data.getUserId() + "-"
                                + getActivity().getString(R.string.mojo_clone_number));
                break;

            case 17:

                ly.persona.sdk.a_2.a(
                        getActivity()
                                .getApplicationContext(),
                        config.getPersonalHash(),
                        data.getUserId() + "-"
                                + getActivity().getString(R.string.mojo_clone_number));

                ly.persona.sdk.a_2.h();
                break;

            case 11:

                // Case 11 calls the activity's survey method first, then passes the placement id
                // and a result callback to com.aarki.a_2.a.
                activity.showAarkiSurvey();

                com.aarki.a_2.a(getActivity(),
                        config.getAarkiPlacementId(), new com.aarki.a_2.a_3() {

                            @Override
                            public void a(com.aarki.a_2.d result) {

                                switch (result) {
                                    case AppNotRegistered:

                                        break;
                                    case OK:

                                        break;
                                }
                            }
                        });

                break;

            case 21:

                // Cases 21 and 13 both build a start URL from a base URL plus the user key, but
                // from different base URLs, and only case 21 sets historyJump. Case 6 opens the
                // web fragment with no start URL set.
                OfferWebFragment externalOfferWall = new OfferWebFragment();
                externalOfferWall.startUrl = data.getExternalOfferWallUrl()
                        + data.getUserId() + "-"
                        + getActivity().getString(R.string.mojo_clone_number);
                externalOfferWall.loadInitialUrl = true;
                externalOfferWall.historyJump = true;
                activity.hideOfferViews();
                activity.showFragment(externalOfferWall, true);
                break;

            case 6:
                OfferWebFragment offerWeb = new OfferWebFragment();
                activity.hideOfferViews();
                activity.showFragment(offerWeb, true);
                break;

            case 23:

                // Types 23 and 4 both open the activity's offer wall first and then add a
                // different second view.
                activity.showFyberOfferWall();
                activity.showFyberRewardedVideo();
                break;

            case 4:
                activity.showFyberOfferWall();
                activity.showFyberBrowserOffers();
                break;

            case 13:
                OfferWebFragment offerWall = new OfferWebFragment();
                offerWall.startUrl = data.getOfferWallUrl()
                        + data.getUserId() + "-"
                        + getActivity().getString(R.string.mojo_clone_number);
                offerWall.loadInitialUrl = true;
                activity.hideOfferViews();
                activity.showFragment(offerWall, true);
                break;

        }
    }

    @Override
    public void a(boolean status, boolean needRetry, String error) {

        // On success, b_2.b is called with the activity, Main_Menu_Screen and this fragment; on
        // failure a toast is shown, but only while the fragment is attached.
        if (getActivity() != null) {
            if (status) {
                com.nativex.monetization.b_2.b(this.getActivity(),
                        com.nativex.monetization.f.d.Main_Menu_Screen, this);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            "Server busy, Please try again later.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void cleanUp() {

        // If the activity is gone, the cast yields null and the dismiss call throws, so
        // d_2.a().b() is skipped; every exception here is swallowed.
        try {
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
            d_2.a().b();
        } catch (Exception e) {
        }
    }

    public void showOtherOffers() {

        // Ends a fade-out still running without its listener: on a device that end comes later,
        // posted to the view's handler, and would hide the text again.
        if (otherOffersText.getAnimation() != null) {
            otherOffersText.getAnimation().setAnimationListener(null);
        }
        otherOffersText.clearAnimation();
        // The text becomes visible at once, with no fade-in.
        otherOffersText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.otherOffersTV:
                // The count is one past the last row's index: with 10 offers and none expanded,
                // the list scrolls toward position 10.
                taskList.smoothScrollToPosition(computeItemCount());
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the root view takes no layout params from a container here.
        View mainView = inflater.inflate(R.layout.task_frag, null);
        // The prefs object is created here, so every request method needs onCreateView to have run
        // first.
        data = new AppPrefs(getActivity());

        taskList = (ExpandableRecyclerView) mainView
                .findViewById(R.id.list1);
        layoutManager = new LinearLayoutManager(getActivity());
        taskList.setLayoutManager(layoutManager);
        // The adapter gets this fragment and the static offer and detail lists, the same offers
        // list that loadTasks refreshes and onResume may clear.
        adapter = new OfferListAdapter(this, AppPrefs.offers,
                AppPrefs.offerDetails);
        taskList.setExpandableAdapter(adapter);

        // The host activity's layout must contain otherOffersTV, or the listener call below
        // throws.
        otherOffersText = (TextView) getActivity().findViewById(
                R.id.otherOffersTV);
        // Starts a fade-out so that the text ends up hidden until a scroll, a load or
        // setMenuVisibility shows it.
        hideOtherOffers();
        otherOffersText.setOnClickListener(this);

        setupScrollListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            taskList.setNestedScrollingEnabled(true);

            ((LinearLayout.LayoutParams) taskList
                    .getLayoutParams()).setMargins(0, 0, 0,
                    8);

        }
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Runs the same d_2 call as cleanUp, with every exception swallowed.
            d_2.a().b();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog so that it does not outlive the screen. The five-second timer may
        // still fire afterwards, but it returns early once the fragment has detached.
        try {
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // removeAll on the list itself empties it, so the size check below then calls loadTasks
        // unless the home-fragment flag wins first.
        if (pendingTypeId > 0) {
            AppPrefs.offers
                    .removeAll(AppPrefs.offers);
        }
        if (adapter != null) {
            // Clears the adapter before the list is reused or reloaded.
            adapter.reset();
        }
        // A one-shot flag: it is cleared here, so only this resume loads the special campaign, and
        // the offer list is left as it is.
        if (MainFragmentActivity.useHomeFragment) {
            MainFragmentActivity.useHomeFragment = false;
            loadSpecialCamp();
        } else if (AppPrefs.offers == null) {
            loadTasks();
        } else if (AppPrefs.offers != null
                && AppPrefs.offers.size() == 0) {
            loadTasks();
        } else {
            // With a cached list, nothing is fetched; taskList.a(0) is called, and the text is
            // shown only while the front pager is on page 0.
            taskList.a(0);
            if (FrontPageFragment.pager != null
                    && FrontPageFragment.pager.getCurrentItem() == 0) {
                showOtherOffers();
            }
        }

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // The text is shown straight away when the fragment becomes menu-visible; the null check
        // covers calls made before onCreateView has run.
        if (visible) {
            if (otherOffersText != null) {
                otherOffersText.setVisibility(View.VISIBLE);
            }
        }
    }
}
