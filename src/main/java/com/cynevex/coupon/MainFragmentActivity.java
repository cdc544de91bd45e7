/*
 * Runs the app's main screen, which shows pages in one frame container under a collapsing app bar,
 * with a navigation drawer and three floating buttons. onCreate checks connectivity, picks the
 * first page (a restored fragment, the home page, or the page PageFactory builds), requests the
 * user profile to fill the balance views, and schedules the delayed creation of a LocationHelper.
 * A version check runs whenever a message reaches the static MainHandler; it can show an optional
 * or a forced update dialog, and onResume checks the stored forced flag again. Back presses depend
 * on static mode flags that choose which web page type is asked to go back before the stack is
 * popped or the user is sent to login. The activity, its handler and the mode flags are public
 * static, so code can reach them without holding the activity.
 */
package com.cynevex.coupon;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.services.VersionChecker;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.LocationHelper;
import com.cynevex.coupon.utils.MojoConfig;
import com.cynevex.coupon.utils.PageFactory;
import com.cynevex.coupon.utils.ResponseParser;
import com.cynevex.coupon.utils.TitleBarController;
import com.cynevex.coupon.utils.WebViewLoader;
import com.cynevex.coupon.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

public class MainFragmentActivity extends AppCompatActivity {
    /**
     * Set when the user taps continue in the optional update dialog, after which checkAppVersion
     * shows neither update dialog. Being static, it lasts for the whole process and is not reset
     * by a new activity instance.
     */
    public static boolean versionUpdateSkipped;
    public static boolean rateLaterTapped;
    /**
     * When true, onBackPressed first asks the top page to go back in its own history. The three
     * mode flags below choose the page type and are tested in the order primary, secondary,
     * simple.
     */
    public static boolean isBackStackManaged;
    public static boolean isSimpleFragmentMode;
    public static boolean isSecondaryFragmentMode;
    public static boolean isPrimaryFragmentMode;
    public static boolean isMenuEnabled;
    /**
     * Assigned in onCreate to the newest activity; onDestroy does not clear it.
     */
    public static MainFragmentActivity instance;
    /**
     * True from onPause until the next onResume.
     */
    public static boolean isPaused = false;
    public static boolean useHomeFragment = false;
    private static final String emptyTag = null;
    /**
     * Replaced with a new MainHandler in every onCreate, so getHandler returns the newest
     * activity's handler.
     */
    static MainHandler handler;
    public TitleBarController bannerManager;
    public MenuFragment menuFragment;
    /**
     * Created on the first wallet or offers button tap. onActivityResult passes request codes 1000
     * to 1003 to it.
     */
    public RechargePayoutDialog rechargePayoutDialog;
    public boolean isReady;
    public boolean isInitialized;
    public boolean isFirstTime;
    private AppPrefs prefs;
    private FloatingActionButton mainFab;
    private FloatingActionButton walletFab;
    private FloatingActionButton offersFab;
    private AppBarLayout appBar;
    private CoordinatorLayout mainContent;
    private Fragment currentFragment;
    private FrontPageFragment homeFragment;
    private TextView balanceText;
    private TextView dataBalanceText;
    private TextView referText;
    /**
     * Read from the app bar in onCreate so the offset listener can restore it on pages that do not
     * use zero elevation.
     */
    private float defaultElevation;
    /**
     * Built on the first showProgressDialog call and reused after that.
     */
    private Dialog progressDialog;
    private MojoConfig configHelper;
    private Animation openFirstAnim;
    private Animation openSecondAnim;
    private Animation closeFirstAnim;
    private Animation closeSecondAnim;
    private Animation rotateAnim;
    /**
     * Stays null until the delayed load in scheduleDeviceInfoLoad has run.
     */
    private LocationHelper deviceInfo;
    /**
     * Kept so onDestroy can remove the load if it has not run yet.
     */
    private Runnable deviceInfoLoad;
    public PagerSlidingTabStrip slidingTabs;
    public PagerSlidingTabStrip secondaryTabs;

    /**
     * Returns the handler of the activity created most recently; it is null before any onCreate.
     */
    public static MainHandler getHandler() {
        return handler;
    }

    /**
     * Must run after setContentView and after appBar is assigned, because setupAppBarListener at
     * the end reads appBar.
     */
    private void initFloatingButtons() {
        openFirstAnim = AnimationUtils.loadAnimation(this, R.anim.start_anim);
        openSecondAnim = AnimationUtils.loadAnimation(this, R.anim.start_anim);
        closeFirstAnim = AnimationUtils.loadAnimation(this, R.anim.close_anim);
        closeSecondAnim = AnimationUtils.loadAnimation(this, R.anim.close_anim);
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);

        // One listener drives both chains. Opening: walletFab plays openFirstAnim, and when that
        // ends offersFab plays openSecondAnim. Closing: offersFab plays closeSecondAnim, then
        // walletFab plays closeFirstAnim, then mainFab rotates back to the plus icon.
        Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Animations are told apart by identity, which is why each chain step needs its
                // own Animation object even though both open animations load the same resource.
                if (animation == openFirstAnim) {
                    offersFab.startAnimation(openSecondAnim);
                    offersFab.setVisibility(View.VISIBLE);
                } else if (animation == closeSecondAnim) {
                    walletFab.startAnimation(closeFirstAnim);
                    offersFab.setVisibility(View.GONE);
                } else if (animation == closeFirstAnim) {
                    walletFab.setVisibility(View.GONE);
                    mainFab.startAnimation(rotateAnim);
                    mainFab.setImageResource(R.drawable.plus);
                }
            }
        };

        // All five animations share the listener, but the end of openSecondAnim or rotateAnim
        // matches no branch and does nothing.
        openFirstAnim.setAnimationListener(mAnimationListener);
        openSecondAnim.setAnimationListener(mAnimationListener);
        closeFirstAnim.setAnimationListener(mAnimationListener);
        closeSecondAnim.setAnimationListener(mAnimationListener);
        rotateAnim.setAnimationListener(mAnimationListener);
        // The buttons are looked up after the animations are built. The listener only touches them
        // when an animation ends, which cannot happen before this method returns.
        mainFab = (FloatingActionButton) findViewById(R.id.fab);
        walletFab = (FloatingActionButton) findViewById(R.id.fab1);
        offersFab = (FloatingActionButton) findViewById(R.id.fab2);
        // From Lollipop on, all four margins of the main button and the top margin of the wallet
        // button come from a padding dimension converted by DrawerRefresher.toPixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int margin = DrawerRefresher.toPixels(this, getResources().getDimension(R.dimen.abc_button_padding_horizontal_material));
            ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) mainFab.getLayoutParams();
            mParams.setMargins(margin, margin, margin, margin);
            mParams = (ViewGroup.MarginLayoutParams) walletFab.getLayoutParams();
            mParams.setMargins(0, margin, 0, 0);

        } else {
            ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainFab.getLayoutParams();
            ViewGroup.MarginLayoutParams walletParams = (ViewGroup.MarginLayoutParams) walletFab.getLayoutParams();

            // Below Lollipop, the main and wallet buttons get a top margin of -20 pixels and no
            // other margin.
            mainParams.setMargins(0, -20, 0, 0);
            walletParams.setMargins(0, -20, 0, 0);
            mainFab.setLayoutParams(mainParams);
            walletFab.setLayoutParams(walletParams);
        }
        // The same listener serves all three buttons and tells them apart by comparing the clicked
        // view.
        mainFab.setOnClickListener(fabClickListener);
        walletFab.setOnClickListener(fabClickListener);
        offersFab.setOnClickListener(fabClickListener);
        setupAppBarListener();
    }

    private void scheduleDeviceInfoLoad() {

        // LocationHelper is created 4000 ms later on the slidingTabs queue, so deviceInfo stays
        // null until then. checkAppVersion reads it and must not run earlier, and slidingTabs must
        // already be assigned. onDestroy removes it if it has not run yet.
        slidingTabs.postDelayed(deviceInfoLoad = new Runnable() {
            @Override
            public void run() {
                deviceInfo = new LocationHelper(MainFragmentActivity.this);
            }
        }, 4000);
    }


    /**
     * Shows a dialog that cannot be cancelled and has a single OK button. Tapping OK tries to open
     * the store page for this package and then dismisses the dialog. It is used on the forced
     * update path and again from onResume.
     */
    private void showNewVersionDialog() {
        final ArrayList<Object> results = DialogUtils.showInfoDialogWithResult(MainFragmentActivity.this, getString(R.string.app_newversion_avail));
        // DialogUtils returns a list that holds the dialog at index 0, the left button at 1 and
        // the right button at 2.
        final Dialog dialog = (Dialog) results.get(0);
        Button leftButton = (Button) results.get(1);
        leftButton.setText(getString(R.string.ok));
        dialog.setCancelable(false);
        // Button left
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String appPackageName = getPackageName();
                Uri homeUrl = Uri.parse("http://vendor.example/");
                Uri goUri = Uri.parse("market://details?id=" + appPackageName);
                // For one manufacturer, matched without regard to case, a different store URL
                // replaces the market URI.
                if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                    goUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.vendor");
                Intent intent = new Intent(Intent.ACTION_VIEW, goUri);
                // A device with no store app can't open the page.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Reports a connection when Wi-Fi is connected or when at least one network typed MOBILE or
     * Cellular is connected. Networks with any other type name are not counted. For example, Wi-Fi
     * off and one mobile network connected gives networkCount 1, so the result is true.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo[] networkInfoArray = cm.getAllNetworkInfo();
        int networkCount = 0;
        boolean wifi = false;
        for (android.net.NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    wifi = true;
                }
            } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    ++networkCount;
                }
            } else if (networkInfo.getTypeName().equalsIgnoreCase("Cellular")) {

                if (networkInfo.isConnected()) {
                    ++networkCount;
                }
            }
        }

        boolean connected = true;
        if (networkCount == 0 && !wifi) {
            connected = false;
        }
        return connected;
    }

    /**
     * On every app bar offset change, sets elevation 0 for the settings and referral pages and
     * restores defaultElevation for every other page. The exact class is compared, so a subclass
     * of either page gets the default elevation.
     */
    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                Class<?> fragmentClass = getCurrentFragment().getClass();
                if (fragmentClass == SettingsFragment.class
                        || fragmentClass == ReferralPage.class) {
                    ViewCompat.setElevation(appBarLayout, 0);
                } else {
                    ViewCompat.setElevation(appBarLayout, defaultElevation);
                }
            }
        });
    }

    /**
     * Posts the device id and location fields to the version-check path. A status of "2" shows the
     * session-expired dialog, and a status of "1" compares versions. It reads deviceInfo, which is
     * set only by the delayed load, and it runs only when MainHandler receives a message.
     */
    private void checkAppVersion() {

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("imei", deviceInfo.getDeviceId());
        params.put("country", deviceInfo.getCountry());
        params.put("state", deviceInfo.getAdminArea());
        params.put("city", deviceInfo.getLocality());
        params.put("mobile", deviceInfo.getFallbackNumber());
        final ApiClient sender = ApiClient.getInstance(MainFragmentActivity.this);
        String urlPath = prefs.getBaseUrl() + prefs.getVersionCheckPath();
        sender.sendSimpleRequest(urlPath, params, new ResponseCallback() {

            @Override
            public void onResponse(String responseString) {
                // A null, empty or whitespace-only response is ignored.
                if (responseString != null && responseString.trim().length() > 0) {
                    try {
                        // A JSON parse error or a package lookup error ends the handling quietly
                        // in the catch block below, with no dialog.
                        final JSONObject jsonResponse = new JSONObject(responseString);
                        final String statusCode = jsonResponse.getString("status");
                        if (statusCode.equals("2")) {
                            //session expired
                            DialogUtils.showSessionExpiredDialog(MainFragmentActivity.this);
                        } else if (statusCode.equals("1")) {
                            // VersionChecker.check runs on every status "1" reply, before the
                            // version numbers are read.
                            VersionChecker.check(MainFragmentActivity.this);
                            int curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            int force = jsonResponse.getInt("force");
                            int newVersion = jsonResponse.getInt("version");
                            // The server version is stored before the comparison, so onResume can
                            // compare against it later without a new request.
                            prefs.setLatestVersion(newVersion);
                            // Example: installed version 10 and server version 12. With force 0
                            // and no earlier skip, the optional dialog is shown; with any other
                            // force value, the forced flag is saved and the forced dialog is
                            // shown. A server version of 10 or lower shows nothing.
                            if (curVersion < prefs.getLatestVersion()) {
                                if (force == 0 && !versionUpdateSkipped) {

                                    final ArrayList<Object> results = DialogUtils.showInfoDialogWithResult(MainFragmentActivity.this, getString(R.string.new_version_update));
                                    final Dialog dialog = (Dialog) results.get(0);
                                    Button leftButton = (Button) results.get(1);
                                    //right
                                    Button rightButton = (Button) results.get(2);
                                    rightButton.setText(getString(R.string.continue_txt));
                                    leftButton.setText(getString(R.string.ok));
                                    rightButton.setVisibility(View.VISIBLE);
                                    // Button left
                                    leftButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            Uri homeUrl = Uri.parse("https://vendor.example/");
                                            Uri goUri = Uri.parse("market://details?id=" + getPackageName());
                                            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                                                goUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.vendor");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, goUri);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    rightButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // From here on, neither the optional nor the forced
                                            // dialog appears again while the process lives.
                                            versionUpdateSkipped = true; //skipped
                                            dialog.dismiss();
                                        }
                                    });


                                } else if (!versionUpdateSkipped) {
                                    // The forced flag is persisted so onResume shows the forced
                                    // dialog again on later resumes while the installed version is
                                    // older.
                                    prefs.setForceUpdate(true);
                                    showNewVersionDialog();
                                }
                            }

                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Only referText is null-checked. The other two views are looked up in the same step of
     * onCreate, so they are set whenever referText is. Balance and refer text are rendered as
     * HTML, and "MB" is appended to the data balance.
     */
    public void refreshBalanceViews() {
        if (referText != null) {
            referText.setText(Html.fromHtml(prefs.getReferText()));
            dataBalanceText.setText(prefs.getDataBalance() + "MB");
            balanceText.setText(Html.fromHtml(prefs.getBalance()));
        }
    }

    /**
     * The fragment's class name serves as both its tag and its back stack name, and onBackPressed
     * relies on that to find the top page. Every page shown here goes on the back stack.
     */
    public void showFragment(Fragment fragment, boolean animate) {

        currentFragment = fragment;

        // The home page resets the app bar and content offsets before it is shown.
        if (fragment.getClass() == FrontPageFragment.class) {

            adjustContentOffset();
        }
        if (animate) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        }

        // Closes the drawer if it is open, then asks DrawerRefresher to refresh the drawer for the
        // new state.
        if (menuFragment.isDrawerOpen()) {
            menuFragment.toggleDrawer();
        }
        DrawerRefresher.refresh(MainFragmentActivity.this);
    }

    /**
     * Shows the main tabs and the main button and hides the secondary tabs. With anim and refresh,
     * both the rows and the menu button are shown; with anim alone, only the rows; with anim
     * false, the title bar is left as it is.
     */
    public void setOffersVisible(boolean anim, boolean refresh) {
        slidingTabs.setVisibility(View.VISIBLE);
        if (secondaryTabs != null) {
            secondaryTabs.setVisibility(View.GONE);
        }
        findViewById(R.id.otherOffersTV).setVisibility(View.VISIBLE);
        mainFab.setVisibility(View.VISIBLE);
        if (anim && refresh) {
            bannerManager.showRows();
            bannerManager.showMenuButton();
        } else if (anim) {
            bannerManager.showRows();
        }
    }

    /**
     * Returns false for any id it does not handle, so onOptionsItemSelected can pass the item to
     * the superclass.
     */
    public boolean handleMenuItem(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_about:
                showFragment(new AboutFragment(), true);
                break;

            case android.R.id.home:
                menuFragment.toggleDrawer();
                break;

            default:
                handled = false;
        }
        return handled;
    }

    public boolean hasEnoughBalance() {
        // Only the last space-separated token is parsed. For example, "Balance 25.5" gives 25.5,
        // which is then compared with the minimum balance.
        String[] strings = prefs.getBalance().split(" ");
        String balance = strings[strings.length - 1];

        float bal = 0;
        // An unparseable or empty token leaves bal at 0, so the result is true only when the
        // minimum balance is 0 or less.
        try {
            bal = Float.parseFloat(balance);
        } catch (Exception e) {
        }
        if (bal >= prefs.getMinBalance()) {

            return true;
        }
        return false;
    }

    /**
     * Parses the trimmed data balance and returns true at 100 or more. For example, "150" gives
     * true, "99.5" gives false, and an unparseable value counts as 0 and gives false.
     */
    public boolean isDataBalanceFull() {
        String dataBalance = prefs.getDataBalance().trim();
        float bal = 0;
        try {
            bal = Float.parseFloat(dataBalance);
        } catch (Exception e) {
        }

        if (bal >= 100) {
            return true;
        }
        return false;
    }

    /**
     * Posts the user id and both tokens to the profile path. A reply goes to ResponseParser, and a
     * status of "2" shows the session-expired dialog. A null reply shows the no-internet dialog.
     * In both cases refreshBalanceViews runs afterwards and rereads the stored values.
     */
    public void fetchUserProfile() {

        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("userId", prefs.getUserId());
        parameters.put("token", prefs.getToken());
        parameters.put("auth_token", prefs.getAuthToken());

        final ApiClient sender = ApiClient.getInstance(MainFragmentActivity.this);
        final String urlPath = prefs.getBaseUrl() + prefs.getProfilePath();
        sender.sendRequest(urlPath, parameters, new ResponseCallback() {

            @Override
            public void onResponse(String responseString) {
                ResponseParser parser = new ResponseParser();
                if (responseString != null) {
                    parser.parse(responseString, MainFragmentActivity.this);
                    if (parser.status.equals("2")) {
                        //session expired
                        DialogUtils.showSessionExpiredDialog(MainFragmentActivity.this);
                    }
                } else {
                    try {
                        DialogUtils.showNoInternetDialog(MainFragmentActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshBalanceViews();
            }
        });

    }

    /**
     * Passes the sponsor app id from MojoConfig together with this activity.
     */
    public void showFyberOfferWall() {
        com.fyber.a_2.a(configHelper.getSponsorAppId(), MainFragmentActivity.this).b();
    }

    /**
     * This call and the next both pass the shared fyberCallback, whose Intent method starts the
     * activity it is given.
     */
    public void showFyberRewardedVideo() {
        com.fyber.h.b_2.a(fyberCallback).a(MainFragmentActivity.this);
    }

    public void showFyberBrowserOffers() {
        com.fyber.h.f.a(fyberCallback).a(MainFragmentActivity.this);
    }

    public void showAarkiSurvey() {
        Context context = getApplicationContext();
        // The identifier is the user id and the clone-number string joined by "-". For example,
        // user "42" with clone number "3" gives "42-3".
        com.aarki.a_2.a(context, configHelper.getAarkiSecretKey(), prefs.getUserId() + "-" + getString(R.string.mojo_clone_number), new com.aarki.a_2.a_3() {
            @Override
            public void a(com.aarki.a_2.d result) {
                if (result == com.aarki.a_2.d.OK) {
                }
            }
        });
    }

    /**
     * The progress dialog is dismissed first, so it does not stay over the page below.
     * popBackStack runs asynchronously, so the page changes after this method returns.
     */
    public void closeCurrentFragment() {
        dismissProgressDialog();
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns the first fragment in the manager's list that is non-null, visible and not the
     * drawer fragment, or null when none qualifies.
     */
    public Fragment getCurrentFragment() {
        Iterator<Fragment> fragmentIterator = getSupportFragmentManager().getFragments().iterator();
        Fragment fragment = null;
        while (fragmentIterator.hasNext()) {
            fragment = fragmentIterator.next();
            if (fragment == null || !fragment.isVisible() || fragment.equals(menuFragment)) {
                fragment = null;
            } else {
                break;
            }
        }
        return fragment;
    }

    /**
     * Hides the tabs, the other-offers label and all three floating buttons, but still shows the
     * title bar rows.
     */
    public void hideOfferViews() {
        slidingTabs.setVisibility(View.GONE);
        if (secondaryTabs != null) {
            secondaryTabs.setVisibility(View.GONE);
        }
        findViewById(R.id.otherOffersTV).setVisibility(View.GONE);
        mainFab.setVisibility(View.GONE);
        walletFab.setVisibility(View.GONE);
        offersFab.setVisibility(View.GONE);
        bannerManager.showRows();
    }

    /**
     * Places the content frame below a fully expanded app bar: the frame is offset by the bar's
     * total scroll range, and the bar's own offset is reset to 0. The casts assume the frame and
     * the app bar carry these behavior types in the layout.
     */
    public void adjustContentOffset() {
        //Handling behavior of the 2 views for layout
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame);
        AppBarLayout.ScrollingViewBehavior scrollingViewBehavior = (AppBarLayout.ScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) frameLayout
                .getLayoutParams()).getBehavior();
        if (scrollingViewBehavior != null) {
            scrollingViewBehavior.setTopAndBottomOffset(appBar.getTotalScrollRange());
        }

        AppBarLayout.Behavior appBarBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams())
                .getBehavior();
        if (appBarBehavior != null) {
            appBarBehavior.setTopAndBottomOffset(0);
        }
    }

    /**
     * The dimension is converted to pixels and truncated to an int.
     */
    public int getActionBarHeight() {

        return (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
    }

    /**
     * Builds a title-less dialog that cannot be cancelled on first use. After that it only shows
     * the dialog if it is hidden, so repeated calls never stack dialogs.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            TextView txtViewMessage = (TextView) progressDialog.findViewById(R.id.message);
            txtViewMessage.setText(getString(R.string.please_wait) + "...");

            ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.progress);
            pb.getIndeterminateDrawable().setColorFilter(getResources()
                    .getColor(R.color.dark_blue), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean callSuper = true;
        // The request codes are used as given; each group is routed to the object that handles it.
        switch (requestCode) {
            // Results handled by the visible social or home fragment
            case 5533:
            case 5534:
            case 64207:
            case 64206:
            case 140:
            case 141:
                // The visible fragment is first treated as SocialFragment, and if the cast fails,
                // as FrontPageFragment. If that also fails, or there is no visible fragment, the
                // outer catch prints the error and callSuper stays true.
                try {
                    try {
                        SocialFragment fragment = (SocialFragment) getCurrentFragment();
                        fragment.onActivityResult(requestCode, resultCode, data);
                    } catch (ClassCastException e) {
                        FrontPageFragment fragment = (FrontPageFragment) getCurrentFragment();
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                    callSuper = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Results for the recharge and payout dialog
            case 1000:
            case 1001:
            case 1002:
            case 1003:
                // These results are passed on, but callSuper stays true, so
                // super.onActivityResult also runs for these codes.
                try {
                    rechargePayoutDialog.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        if (callSuper) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order of handling: close an open drawer; otherwise, in managed mode, let the top web page go
     * back; otherwise pop the back stack; and with an empty stack, ask whether to leave the app.
     */
    @Override
    public void onBackPressed() {
        if (menuFragment.isDrawerOpen()) {
            menuFragment.toggleDrawer();
        } else {
            FragmentManager fManager = getSupportFragmentManager();

            if (isBackStackManaged) {
                fManager.getFragments();
                // Reads the top back stack entry's name, the fragment class name, which showFragment
                // uses both as the tag and as the back stack name, so findFragmentByTag below finds
                // that same fragment. With no entry, the root page's tag (also its class name) is
                // used.
                final String fragmentName = fManager.getBackStackEntryCount() == 0 ? fManager.findFragmentById(R.id.frame).getTag()
                        : fManager.getBackStackEntryAt(fManager.getBackStackEntryCount() - 1).getName();
                // In each mode, the page is asked to go back in its own history first. Only when
                // it cannot is the back stack popped. With an empty stack, the stored login data
                // is cleared, the login screen opens and this activity finishes. When no mode flag
                // is set, the press does nothing.
                if (isPrimaryFragmentMode) {

                    WebViewFragment2 webviewFragment = (WebViewFragment2) fManager.findFragmentByTag(fragmentName);
                    if (!webviewFragment.goBack()) {
                        //try to close fragment
                        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                            closeCurrentFragment();
                        } else {
                            // commit writes the cleared preferences synchronously, before the
                            // login activity starts.
                            getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                            startActivity(new Intent(MainFragmentActivity.this, LoginActivity.class));
                            MainFragmentActivity.this.finish();
                        }
                    }
                } else if (isSecondaryFragmentMode) {
                    OfferWebFragment webFragment = (OfferWebFragment) fManager.findFragmentByTag(fragmentName);
                    if (!webFragment.goBackInHistory()) {
                        //try to close fragment
                        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                            closeCurrentFragment();
                        } else {
                            getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                            startActivity(new Intent(MainFragmentActivity.this, LoginActivity.class));
                            MainFragmentActivity.this.finish();
                        }
                    }
                } else if (isSimpleFragmentMode) {
                    WebViewFragment webviewFragment = (WebViewFragment) fManager.findFragmentByTag(fragmentName);
                    if (!webviewFragment.goBackIfPossible()) {
                        //try to close fragment
                        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                            closeCurrentFragment();
                        } else {
                            getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                            startActivity(new Intent(MainFragmentActivity.this, LoginActivity.class));
                            MainFragmentActivity.this.finish();
                        }
                    }
                }

            } else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                closeCurrentFragment();
            } else {
                // The first page is never added to the back stack, so an empty stack means the
                // first page is showing. Yes finishes the activity and No only closes the dialog.
                ArrayList<Object> results = DialogUtils.showInfoDialogWithResult(this, getString(R.string.exit_msg)
                        + " " + getString(R.string.app_name) + "?");
                final Dialog dialog = (Dialog) results.get(0);
                Button leftButton = (Button) results.get(1);
                Button rightButton = (Button) results.get(2);
                rightButton.setText(getString(R.string.no));
                leftButton.setText(getString(R.string.yes));
                rightButton.setVisibility(View.VISIBLE);
                // Button left
                leftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MainFragmentActivity.this.finish();
                        dialog.dismiss();
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * The steps rely on their order: prefs exists before the network dialog, views are found only
     * after setContentView, slidingTabs is set before the delayed load is posted, and appBar is
     * set before initFloatingButtons. The first page is a fragment restored under "mContent";
     * failing that, the home page when useHomeFragment is set; failing that, the PageFactory page
     * if one is built; and otherwise the home page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        prefs = new AppPrefs(this);
        //Check for network
        if (!isNetworkConnected()) {
            try {
                DialogUtils.showNoInternetDialog(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.framelay);
        slidingTabs = (PagerSlidingTabStrip) findViewById(R.id.slidingTabs);
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        defaultElevation = appBar.getTargetElevation();
        isReady = false;
        isMenuEnabled = true;
        // A new handler is created for each activity, and its messages start checkAppVersion.
        handler = new MainHandler();
        //Check if first time
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("isFirstTime")) {

            isFirstTime = args.getBoolean("isFirstTime");
        }
        bannerManager = TitleBarController.create(this);
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // instantiate objects
        scheduleDeviceInfoLoad();

        // Set up the drawer.
        menuFragment.setupDrawer(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        homeFragment = new FrontPageFragment();

        PageFactory pageFactory = PageFactory.getInstance();
        BaseFragment dynamicFragment = pageFactory.createPage(this);
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (currentFragment == null) {
            if (useHomeFragment) {
                currentFragment = homeFragment;
            } else if (dynamicFragment != null) {
                // setType(0) is called only when the PageFactory page becomes the first page.
                pageFactory.setType(0);
                currentFragment = dynamicFragment;
            } else {
                currentFragment = homeFragment;
            }
        }
        // This first replace is not added to the back stack, so the first page is what remains
        // when the stack is empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, currentFragment, currentFragment.getClass().getName()).commit();
        configHelper = new MojoConfig(this);
        prefs = new AppPrefs(this);
        balanceText = (TextView) findViewById(R.id.balanceTV);
        dataBalanceText = (TextView) findViewById(R.id.dataBalTV);
        referText = (TextView) findViewById(R.id.referTV);
        // The profile request is sent right after the balance views are found. refreshBalanceViews
        // below then shows the stored values until the reply arrives.
        fetchUserProfile();
        isInitialized = true;
        initFloatingButtons();
        refreshBalanceViews();

        //record Countly event
        if (Countly.sharedInstance().isInitialized()) {
            // Records one event whose name is the app name, "main" and the clone number joined by
            // "-".
            Countly.sharedInstance().recordEvent(getString(R.string.app_name) + "-" + "main" + "-" + getString(R.string.mojo_clone_number), 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // isMenuEnabled is set to true in every onCreate. When it is false, only the superclass
        // menu is used.
        if (isMenuEnabled) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static loader reference. stopLocationUpdates is guarded because deviceInfo is
        // still null if the activity is destroyed within 4000 ms of creation; the pending load is
        // removed then, so no helper starts updates afterwards.
        WebViewLoader.instance = null;
        slidingTabs.removeCallbacks(deviceInfoLoad);
        try {
            deviceInfo.stopLocationUpdates();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handleMenuItem gets the first chance; the superclass sees only items it did not handle.
        boolean handled = handleMenuItem(item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Dismisses any progress dialog, so none stays open while paused, and sets
     * DealsFragment2.needsRefresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        DealsFragment2.needsRefresh = true;
        dismissProgressDialog();
        //Facebook Events
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        //Update check
        int curVersion = 0;
        // If the package lookup fails, curVersion stays 0, so any stored latest version above 0
        // counts as newer.
        try {
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Needs both a newer stored version and the persisted forced flag, so the forced dialog
        // comes back on each resume until the app is updated.
        if (curVersion < prefs.getLatestVersion() && prefs.isForceUpdate()) {
            showNewVersionDialog();
        }

        refreshBalanceViews();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * When the signed-in user id differs from the one last seen, the new id is stored and the
     * stored user data is reset to an empty string before the session starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // set and update userid check
        if (!prefs.getUserId().equals(prefs.getLastUserId())) {
            prefs.setLastUserId(prefs.getUserId());
            prefs.setStoredUserData("");
        }

        //Start Countly session
        if (Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().onStart(this);
        }
    }

    /**
     * Countly's onStop runs only when Countly is initialized, and any exception it throws is
     * caught and ignored.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //stop Countly session
        if (Countly.sharedInstance().isInitialized()) {
            try {
                Countly.sharedInstance().onStop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so pause and close paths
     * can call it at any time.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Disables the tapped button for 1000 ms, so repeat taps cannot start a second animation chain
     * or dialog meanwhile. The main button opens the menu when the wallet button is hidden and
     * starts the closing chain when it is visible. The wallet and offers buttons open their payout
     * dialogs when hasEnoughBalance is true and the wallet dialog otherwise.
     */
    View.OnClickListener fabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (v != null) {
                        v.setEnabled(true);
                    }
                }
            }, 1000);
            if (v == mainFab) {
                if (walletFab.getVisibility() == View.VISIBLE) {
                    // Closing starts with offersFab; the animation listener then closes walletFab
                    // and resets the main icon.
                    offersFab.startAnimation(closeSecondAnim);
                } else {
                    walletFab.startAnimation(openFirstAnim);
                    walletFab.setVisibility(View.VISIBLE);
                    mainFab.startAnimation(rotateAnim);
                    mainFab.setImageResource(R.drawable.cross);
                }
            } else if (v == walletFab) {
                if (rechargePayoutDialog == null) {
                    rechargePayoutDialog = new RechargePayoutDialog();
                }
                if (hasEnoughBalance()) {
                    rechargePayoutDialog.showRechargeDialog(MainFragmentActivity.this, null);
                } else {

                    rechargePayoutDialog.showWalletDialog(MainFragmentActivity.this, false);
                }
            } else if (v == offersFab) {
                if (rechargePayoutDialog == null) {
                    rechargePayoutDialog = new RechargePayoutDialog();
                }
                if (hasEnoughBalance()) {
                    rechargePayoutDialog.showOtherPayouts(MainFragmentActivity.this);
                } else {

                    rechargePayoutDialog.showWalletDialog(MainFragmentActivity.this, false);
                }

            }
        }
    };

    /**
     * Closes the drawer, then goes to the home page's third tab. When the home page is already
     * showing and its pager has more than two pages, it jumps to index 2. Otherwise it shows a new
     * home page whose initialPage is 2. For example, a pager with 2 pages does not move.
     */
    View.OnClickListener drawerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (menuFragment.isDrawerOpen()) {
                menuFragment.toggleDrawer();
            }
            if (((BaseFragment) getCurrentFragment()).getClass().equals(FrontPageFragment.class)) {
                if (FrontPageFragment.pager != null)
                    if (FrontPageFragment.pager.getAdapter().getCount() > 2) {
                        FrontPageFragment.pager.setCurrentItem(2);
                    }
            } else {
                FrontPageFragment frontPage = new FrontPageFragment();
                frontPage.initialPage = 2;
                showFragment(frontPage, true);
            }
        }
    };
    /**
     * Only the Intent method has a body: it starts the Intent from this activity. The other two
     * methods are empty.
     */
    com.fyber.h.c_2 fyberCallback = new com.fyber.h.c_2() {


        @Override
        public void a(com.fyber.h.d error) {

        }

        @Override
        public void a(com.fyber.ads.b_2 reward) {
        }

        @Override
        public void a(Intent intent) {
            MainFragmentActivity.this.startActivity(intent);
        }
    };
    String pendingMessage = null;

    /**
     * Created in onCreate on the main thread, so it is bound to that thread's looper and
     * checkAppVersion runs there.
     */
    public class MainHandler extends Handler {

        MainHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkAppVersion();
        }


    }

}
