/*
 * Robolectric tests for the front page's pager. Each test signs a seeded account in and works
 * through one area: tab order taken from the stored page list, section and deal web pages with
 * their progress thresholds, back navigation inside a shop page, free-data campaigns tracked by
 * the usage service in stored prefs and uploaded on return, verification of in-progress offers,
 * and the cards shown for empty or unserved regions. A @Before resets static flags and caches
 * before every test. The helpers switch tabs by setting the pager's current item and look pages up
 * by their FragmentPagerAdapter tag, idling the main looper before every lookup.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynevex.coupon.reciever.DataUsageCalculatorService;
import com.cynevex.coupon.utils.AppPrefs;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The front page's tabs (issue 8): the pager built from the profile's page list, sections, the deals feed and its
 * details, the shops grid, free data, the in-progress offers and the in-app web page they open.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontPageTabsJobsTest extends AppTestBase {

    /**
     * Set by signIn at the start of each test; the helpers rely on it.
     */
    private MainFragmentActivity main;

    @Before
    public void resetStatics() {
        // Static fields keep their values from one test to the next inside a Robolectric run, so
        // each one is set back to its starting value; otherwise a flag or cache left by one test
        // would change the screens of the next.
        MainFragmentActivity.isBackStackManaged = false;
        MainFragmentActivity.isSimpleFragmentMode = false;
        MainFragmentActivity.useHomeFragment = false;
        // −1 means no offer type is pending.
        TaskFragment.pendingTypeId = -1;
        AppPrefs.offers.clear();
        AppPrefs.offerDetails.clear();
        DealsFragment2.needsRefresh = false;
        DataUsageCalculatorService.serviceRunning = false;
    }

    @Test
    public void frontPageTabsFollowTheProfilePageList() throws Exception {
        main = signIn("tabs-front@example.com");
        // The tabs' visible titles are read from the strip, in order.
        assertEquals(Arrays.asList("NEW", "IN PROGRESS", "DEALS", "SHOPS", "SECTIONS", "FREE DATA"), texts(main.slidingTabs));
        // Titles and page classes line up by position. The shorter lists below confirm that id 1
        // gives TaskFragment, id 3 DealsFragment and id 5 SectionsFragment.
        assertPages(TaskFragment.class, DealsFragment3.class, DealsFragment.class, HistoryFragment2.class,
                SectionsFragment.class, DealsFragment2.class);

        // A page id above 6 is left out, and the pages after it still match their titles.
        AppPrefs prefs = new AppPrefs(main);
        // Only the prefs change here; the pager does not react until the front page is rebuilt.
        prefs.setFrontPages("[{\"id\":\"1\",\"name\":\"NEW\"},{\"id\":\"9\",\"name\":\"LATER\"},{\"id\":\"5\",\"name\":\"SECTIONS\"}]");
        // The drawer's row_task rebuilds the front page, which reads the page list from prefs
        // again.
        main.findViewById(R.id.row_task).performClick();
        idle();
        // Id 9 is dropped, and SECTIONS still lands second with its own page, so titles and pages
        // stay in step after a skipped entry.
        assertEquals(Arrays.asList("NEW", "SECTIONS"), texts(main.slidingTabs));
        assertPages(TaskFragment.class, SectionsFragment.class);

        // A list that cannot be read gives the NEW and IN PROGRESS tabs, also when its bad id comes after a good entry.
        for (String pages : new String[] {"{", "[{\"id\":\"3\",\"name\":\"DEALS\"},{\"id\":\"x\",\"name\":\"LATER\"}]"}) {
            // "{" is not valid JSON. The second list fails only at its second entry, yet the valid
            // DEALS entry is discarded too, and the default pair is used instead.
            prefs.setFrontPages(pages);
            main.findViewById(R.id.row_task).performClick();
            idle();
            assertEquals(Arrays.asList("NEW", "IN PROGRESS"), texts(main.slidingTabs));
            assertPages(TaskFragment.class, DealsFragment3.class);
        }
    }

    @Test
    public void sectionOpensItsWebPage() throws Exception {
        main = signIn("tabs-sections@example.com");
        // Index 4 is SECTIONS in the default order.
        SectionsFragment page = tab(4, SectionsFragment.class);
        waitFor(() -> list(page).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Travel", "Food"), texts(list(page)));

        tap(list(page), "Travel");
        WebViewFragment web = (WebViewFragment) top();
        // Tapping a section replaces the front page with a WebViewFragment loading that section's
        // page.
        assertEquals("https://travel.example/", shadowOf(web.webView).getLastLoadedUrl());
        // A section page lets the progress dialog go from 59 % on.
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 58);
        // dialogShowing returns only dialogs still showing, so a null result means the progress
        // dialog was dismissed.
        assertNotNull(dialogShowing("Please wait..."));
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 59);
        assertNull(dialogShowing("Please wait..."));

        // A link that is not http leaves for the app that handles it and closes the web page.
        shadowOf(main).clearNextStartedActivities();
        // The link's scheme is not http, so the web view does not load it itself.
        shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "mailto:trips@travel.example");
        // The data string of the started intent is the link exactly as given.
        assertEquals("mailto:trips@travel.example", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(top() instanceof FrontPageFragment);
        // The closed page's load still running fails later: the front page stays.
        shadowOf(web.webView).getWebViewClient().onReceivedError(web.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://travel.example/");
        // The error uses code −2, WebViewClient's host-lookup failure. Arriving after the page has
        // closed, it must not pop anything from the front page.
        assertTrue(top() instanceof FrontPageFragment);
    }

    @Test
    public void dealCardOpensItsDetailsAndBuyOpensTheDeal() throws Exception {
        main = signIn("tabs-deals@example.com");
        // Index 2 is DEALS.
        DealsFragment page = tab(2, DealsFragment.class);
        waitFor(() -> list(page).getAdapter().getItemCount() == 2);
        View card = list(page).getChildAt(0);
        // The price text shows the original and the discounted price separated by a slash.
        assertTrue(texts(card).containsAll(Arrays.asList("Headphones at half price", "Store One", "2024-05-01", "50% off",
                "Rs 2000/Rs 1000")));
        TextView price = (TextView) card.findViewById(R.id.dealsPrice);
        Spanned priceText = (Spanned) price.getText();
        // The first strikethrough span is taken; the next line checks that it covers the original
        // price only, ending before the slash.
        StrikethroughSpan struck = priceText.getSpans(0, priceText.length(), StrikethroughSpan.class)[0];
        assertEquals("Rs 2000", priceText.subSequence(priceText.getSpanStart(struck), priceText.getSpanEnd(struck)).toString());

        // The card's whole CardView takes the click, not just one label inside it.
        card.findViewById(R.id.dealsCV).performClick();
        idle();
        DealDetailsFragment details = (DealDetailsFragment) top();
        assertEquals("Deal Info", main.getTitle().toString());
        assertTrue(texts(details.getView()).toString().contains("Free delivery"));

        // Buy opens the deal's page inside the app, and the title changes to the store's name.
        details.getView().findViewById(R.id.buyTV).performClick();
        idle();
        WebViewFragment web = (WebViewFragment) top();
        assertEquals("https://store.example/d1", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("Store One", main.getTitle().toString());
        // A deal page keeps the progress dialog until 99 %.
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 98);
        // The same progress check as for sections, but here it takes 99 % to dismiss the dialog.
        assertNotNull(dialogShowing("Please wait..."));
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 99);
        assertNull(dialogShowing("Please wait..."));
    }

    @Test
    public void aDealMissingSomeDetailsStillOpensItselfAndItsStore() throws Exception {
        // The seed's account in the UK, whose feed has a deal with no discount or prices.
        main = signIn("tabs-deals-partial@example.com");
        DealsFragment page = tab(2, DealsFragment.class);
        // This feed holds a single deal, so the list has exactly one row.
        waitFor(() -> list(page).getAdapter().getItemCount() == 1);
        View card = list(page).getChildAt(0);
        // Only the title and store are checked, because the missing discount and prices have no
        // text to assert.
        assertTrue(texts(card).containsAll(Arrays.asList("Lamps clearance", "Store Three")));
        card.findViewById(R.id.dealsCV).performClick();
        idle();
        DealDetailsFragment details = (DealDetailsFragment) top();
        assertTrue(texts(details.getView()).contains("Lamps clearance"));
        details.getView().findViewById(R.id.buyTV).performClick();
        // top() idles the looper first, so the transaction started by Buy has already run.
        assertEquals("https://store.example/d3", shadowOf(((WebViewFragment) top()).webView).getLastLoadedUrl());
    }

    @Test
    public void shopOpensItsPageAndTheWebPageWalksBackThenLeavesForTheStore() throws Exception {
        main = signIn("tabs-shops@example.com");
        // Index 3 is SHOPS, served by HistoryFragment2.
        HistoryFragment2 page = tab(3, HistoryFragment2.class);
        waitFor(() -> list(page).getAdapter().getItemCount() == 2);
        // The second row opens the second shop's page.
        list(page).getChildAt(1).performClick();
        idle();
        WebViewFragment web = (WebViewFragment) top();
        WebView view = web.webView;
        assertEquals("https://shop2.example/", shadowOf(view).getLastLoadedUrl());

        // A web link loads in the page; back goes to the previous page, not out of the web page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop2.example/cart");
        // An http link is loaded in the same view rather than handed to another app.
        assertEquals("https://shop2.example/cart", shadowOf(view).getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: the two pages are entered as the engine would.
        shadowOf(view).pushEntryToHistory("https://shop2.example/");
        // Two history entries give goBack something to step back to.
        shadowOf(view).pushEntryToHistory("https://shop2.example/cart");
        main.onBackPressed();
        idle();
        // Back is spent on one goBack call inside the web page, and the web page stays on top.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(top() instanceof WebViewFragment);

        // A page that fails to load steps back and says so.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://shop2.example/x");
        // The failure shows a toast with this text.
        assertEquals("Cannot load this page", ShadowToast.getTextOfLatestToast());

        // A store link leaves for the store app and closes the web page.
        shadowOf(main).clearNextStartedActivities();
        // A market: link goes to the store app and is not loaded in the page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=com.example.shop");
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.shop", store.getDataString());
        // The web page is closed, leaving the front page on top again.
        assertTrue(top() instanceof FrontPageFragment);
    }

    @Test
    public void freeDataCampaignStartsLaunchesTheAppAndItsUsageIsCredited() throws Exception {
        // On mobile data, starting a campaign skips the ask for mobile data seen in the Wi-Fi
        // test.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The campaign's app is installed, so its card offers to launch it rather than open a
        // description.
        install("com.example.videoapp", 0);
        main = signIn("tabs-freedata@example.com");
        DealsFragment2 page = tab(5, DealsFragment2.class);
        // The free-data feed holds three campaigns; the first two cards are checked by their
        // headline.
        waitFor(() -> list(page).getAdapter().getItemCount() == 3);
        assertTrue(texts(list(page).getChildAt(0)).contains("Use 50MB & Get 50MB back"));
        assertTrue(texts(list(page).getChildAt(1)).contains("Install & use to get 100MB back"));

        // Tapping the card shows an offer dialog before anything is started.
        list(page).getChildAt(0).findViewById(R.id.parentCV).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(decor(offer)).contains("We will give you 50MB of mobile data back for using Video App app on 2G/3G/4G."));
        // OK both launches the app and starts the usage service.
        tap(decor(offer), "OK");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.example.videoapp", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(DataUsageCalculatorService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Stored layout: element 0 is an array of started campaign keys, and each later element is
        // one campaign's object with campaignKey, data and isApp.
        JSONArray stored = storedCampaigns();
        assertEquals("[\"fd1\"]", stored.getJSONArray(0).toString());
        assertEquals("fd1", stored.getJSONObject(1).getString("campaignKey"));

        // The usage service reads the app's traffic: 3.2 MB counted before its first reading, then 1.5 MB
        // used on mobile data.
        int uid = main.getPackageManager().getApplicationInfo("com.example.videoapp", 0).uid;
        // 3200000 bytes already counted when the service first reads become its baseline and are
        // not credited.
        UidTraffic.bytes.put(uid, 3200000L);
        Robolectric.buildService(DataUsageCalculatorService.class).create().startCommand(0, 1);
        idle();
        // 4736000 − 3200000 = 1536000 bytes, the usage asserted two lines below.
        UidTraffic.bytes.put(uid, 4736000L);
        // Advancing the looper clock by 10 s lets the service take its next timed reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1536000, storedCampaigns().getJSONObject(1).getLong("data"));
        // The user comes back from the app: the tab uploads the usage, and the server credits it.
        Instrumentation instrumentation = new Instrumentation();
        // Pausing and resuming the activity stands for the user coming back from the launched app.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        // Switching away and back reloads the free-data tab, which uploads the stored usage.
        tab(0, TaskFragment.class);
        tab(5, DealsFragment2.class);
        // The 1536000 bytes appear as "1.5MB" in the server's line for the campaign.
        waitFor(() -> texts(list(page)).contains("1.5MB of 50MB added"));
        // After a successful upload the stored count drops to 0, so the same bytes are not sent
        // twice.
        assertEquals(0, storedCampaigns().getJSONObject(1).getInt("data"));
    }

    @Test
    public void freeDataOnWifiAsksOnceForMobileDataAndAnAppNotInstalledOpensItsDescription() throws Exception {
        // onWifi leaves the device on Wi-Fi, which makes the free-data tab ask for mobile data.
        main = signIn("tabs-wifi@example.com");
        DealsFragment2 page = tab(5, DealsFragment2.class);
        String ask = "You are currently not connected to the mobile data. Click Setting button to turn it on.";
        // The Settings button opens the system settings screen.
        tap(decor(dialogShowing(ask)), "Settings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        tab(0, TaskFragment.class);
        tab(5, DealsFragment2.class);
        // Coming back to the tab does not ask again in the same session.
        assertEquals(null, dialogShowing(ask));

        waitFor(() -> list(page).getAdapter().getItemCount() == 3);
        // The second card's app is not installed, so tapping it opens the offer's description page
        // instead of the launch dialog.
        list(page).getChildAt(1).findViewById(R.id.parentCV).performClick();
        idle();
        final OfferDescFragment desc = (OfferDescFragment) top();
        assertEquals("fd2", desc.offer.campaignKey);
        waitFor(() -> texts(desc.getView()).contains("Music App"));
        // The description shows the reward in rupees and in data, here Rs 0 and 100MB.
        assertTrue(texts(desc.getView()).containsAll(Arrays.asList("Songs and radio.", "Earn Rs 0 & 100MB")));
        // Install opens the app's store link for its package.
        tap(desc.getView(), "Install");
        assertEquals("market://details?id=com.example.musicapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void freeDataTracksEachStartedCampaignUntilItsAppIsGone() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        install("com.example.videoapp", 0);
        // Both apps are installed, so each card's OK launches its app.
        install("com.example.gameapp", 0);
        main = signIn("tabs-tracked@example.com");
        DealsFragment2 page = tab(5, DealsFragment2.class);
        waitFor(() -> list(page).getAdapter().getItemCount() == 3);
        // Game App's key "fd12" starts with Video App's "fd1"; both are tracked.
        for (int card : new int[] {2, 0}) {
            // Cards 2 and 0 are started in that order; each waitFor takes the launch intent, so
            // the queue is empty before the next card.
            list(page).getChildAt(card).findViewById(R.id.parentCV).performClick();
            tap(decor(ShadowDialog.getLatestDialog()), "OK");
            waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        }
        // The keys are stored in the order they were started, and matching by prefix does not
        // merge fd12 with fd1.
        assertEquals("[\"fd12\",\"fd1\"]", storedCampaigns().getJSONArray(0).toString());

        // Game App is uninstalled; the usage service marks it, and the next upload drops it with its key.
        // Video App's count stands at 0 at the first reading, so all its later traffic is credited.
        shadowOf(main.getPackageManager()).removePackage("com.example.gameapp");
        // Game App has just been removed, so the service's next reading finds it missing.
        int uid = main.getPackageManager().getApplicationInfo("com.example.videoapp", 0).uid;
        // A baseline of 0 means every later byte of Video App counts.
        UidTraffic.bytes.put(uid, 0L);
        Robolectric.buildService(DataUsageCalculatorService.class).create().startCommand(0, 1);
        idle();
        // Element 1 is fd12, the first campaign started, now flagged with isApp 1 because its app
        // is gone.
        assertEquals(1, storedCampaigns().getJSONObject(1).getInt("isApp"));
        UidTraffic.bytes.put(uid, 1024000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Element 2 is fd1, credited 1024000 − 0 bytes.
        assertEquals(1024000, storedCampaigns().getJSONObject(2).getLong("data"));
        // Rebuilding the front page triggers the upload that drops the flagged campaign.
        main.findViewById(R.id.row_task).performClick();
        waitFor(() -> !storedCampaigns().toString().contains("\"isApp\":1"));
        JSONArray stored = storedCampaigns();
        // One key array and one campaign object are left.
        assertEquals(2, stored.length());
        assertEquals("[\"fd1\"]", stored.getJSONArray(0).toString());
        assertEquals("fd1", stored.getJSONObject(1).getString("campaignKey"));
    }

    @Test
    public void inProgressVerifyFindsTheInstallThenReportsAMissingRewardAndClaimsTheRetentionStep() throws Exception {
        main = signIn("tabs-verify@example.com");
        // The offer is started before the install is registered, and the install is dated 4 days
        // back.
        startOffer("Quick Notes");
        install("com.example.quicknotes", 4);
        DealsFragment3 page = tab(1, DealsFragment3.class);
        // A Verify button appears in the in-progress list once the started offer has loaded.
        waitFor(() -> texts(list(page)).contains("Verify"));
        assertTrue(texts(list(page)).contains("Quick Notes"));

        tap(list(page), "Verify");
        waitFor(() -> dialogShowing("Your installation has been found and we are verifying it.") != null);
        // Report opens a form dialog naming the app.
        tap(decor(dialogShowing("Your installation has been found and we are verifying it.")), "Report");
        Dialog report = dialogShowing("Name :  Quick Notes");
        ((ToggleButton) report.findViewById(R.id.deviceDownloadedTB)).setChecked(true);
        // The report is sent with the device-downloaded toggle switched on.
        report.findViewById(R.id.reportTV).performClick();
        waitFor(() -> dialogShowing("Your report for Quick Notes has been received. We will check it.") != null);

        // Installed 4 days ago, the 3-day step can be claimed: the reward is credited and the app opens.
        waitFor(() -> texts(list(page)).toString().contains("keep 3 days") && texts(list(page)).contains("Verify"));
        // Earlier launches are cleared, so the next started activity is the one the claim opens.
        shadowOf(main).clearNextStartedActivities();
        tap(list(page), "Verify");
        // The claimed reward is confirmed by a toast with the amount added to the balance.
        waitFor(() -> "3 added to your balance.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("com.example.quicknotes", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        // Once the last step is claimed, the offer leaves the list and the empty-list message
        // shows.
        waitFor(() -> texts(page.getView()).contains("You don't have any pending or on-going tasks."));
    }

    @Test
    public void inProgressVerifyWithoutTheAppOffersCancelAndRetry() throws Exception {
        main = signIn("tabs-retry@example.com");
        // Without an install call, the app is absent when Verify runs.
        startOffer("Quick Notes");
        DealsFragment3 page = tab(1, DealsFragment3.class);
        waitFor(() -> texts(list(page)).contains("Verify"));

        tap(list(page), "Verify");
        String notComplete = "It seems you could not complete the offer. You can try again.";
        waitFor(() -> dialogShowing(notComplete) != null);
        // "Cancel and retry" drops the in-progress offer and reopens its description.
        tap(decor(dialogShowing(notComplete)), "Cancel and retry");
        waitFor(() -> top() instanceof OfferDescFragment);
        // The reopened description is for campaign c101, the offer started above.
        assertEquals("c101", ((OfferDescFragment) top()).offer.campaignKey);
    }

    @Test
    public void aRegionWithNothingListedShowsTheEmptyCards() throws Exception {
        // The seed's account in the US, where the server and the feed list no sections, shops or deals.
        main = signIn("tabs-region-empty@example.com");
        // Sections, then shops, then deals; each page shows only its own empty card.
        waitForCardOnly(tab(4, SectionsFragment.class), "No sections are currently available in your region.");
        waitForCardOnly(tab(3, HistoryFragment2.class), "No deals are available in your region currently.");
        waitForCardOnly(tab(2, DealsFragment.class), "No deals are available in your region currently.");
    }

    @Test
    public void aRegionNotServedShowsTheFailureCardsAndTheServersMessage() throws Exception {
        // The seed's account in Nepal, which neither the server nor the feed serves.
        main = signIn("tabs-region-unserved@example.com");
        // This text comes from the server and is shown in a dialog over the page.
        String notServed = "Coupon is not available in your country yet.";
        SectionsFragment sections = tab(4, SectionsFragment.class);
        waitFor(() -> dialogShowing(notServed) != null);
        waitForCardOnly(sections, "We are working to add some interesting sections for you.");
        // Each dialog is dismissed before the next tab, so the dialog found next is a new one.
        tap(decor(dialogShowing(notServed)), "OK");
        HistoryFragment2 shops = tab(3, HistoryFragment2.class);
        waitFor(() -> dialogShowing(notServed) != null);
        waitForCardOnly(shops, "We are working to bring amazing shops for you.");
        tap(decor(dialogShowing(notServed)), "OK");
        // The feed's success:false shows its card alone, with no dialog.
        waitForCardOnly(tab(2, DealsFragment.class), "We are working to bring amazing deals for you.");
        // By now both earlier dialogs are gone, and the deals page showed none.
        assertEquals(null, dialogShowing(notServed));
    }

    // ---- helpers ----

    /** Waits until the page shows only its message card, with the text (the list hidden). */
    private static void waitForCardOnly(Fragment page, String text) throws Exception {
        // Exact equality requires the card's text to be the only visible text, which proves the
        // list is hidden.
        waitFor(() -> texts(page.getView()).equals(Arrays.asList(text)));
    }

    /** Starts an offer from the NEW tab as a user does: the offer, install, OK; then back to the tabs. */
    private void startOffer(String appName) throws Exception {
        // The NEW tab's TaskFragment, reached through the front page.
        TaskFragment tasks = front().newFragment;
        waitFor(() -> tasks.taskList.getAdapter() != null && tasks.taskList.getAdapter().getItemCount() > 0);
        // The list opens its first group (the install offers) 1.5 s after loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Layout binds the rows, so the tap can find the app's name; before that the clock is
        // moved 1.5 s so the first group is already open.
        tap(layOut(tasks.taskList), appName);
        // Pressing the install button on the offer page shows a dialog that the OK on the next
        // line dismisses.
        top().getView().findViewById(R.id.installTV).performClick();
        tap(decor(dialogShowing("Open the app once after installing.")), "OK");
        Thread.sleep(300);
        // Launches started by OK are cleared, so later checks in the test see only new ones.
        shadowOf(main).clearNextStartedActivities();
        // Back pops the offer page and returns to the front page's tabs.
        main.onBackPressed();
        idle();
    }

    private JSONArray storedCampaigns() throws Exception {
        // The stored campaigns are read back from prefs as JSON; the layout is described in the
        // free-data tests.
        return new JSONArray(new AppPrefs(main).getStoredCampaigns());
    }

    private Fragment top() {
        // Idling first commits pending fragment transactions, so the lookup sees the current top
        // page.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private FrontPageFragment front() {
        return (FrontPageFragment) top();
    }

    /** Swipes the pager to the tab and returns its page. */
    private <T extends Fragment> T tab(int position, Class<T> type) {
        // The pager is a static field of FrontPageFragment, so the current front page's pager is
        // the one changed.
        FrontPageFragment.pager.setCurrentItem(position);
        return type.cast(page(position));
    }

    private Fragment page(int position) {
        idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; a position
        // it has not created yet gives null.
        return front().getChildFragmentManager().findFragmentByTag("android:switcher:" + FrontPageFragment.pager.getId() + ":" + position);
    }

    private void assertPages(Class<?>... types) {
        // The page count is checked before the classes, so a surplus or missing page fails here.
        assertEquals(types.length, FrontPageFragment.pager.getAdapter().getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], page(i).getClass());
        }
    }

    /** The list of a page laid out on a phone-sized screen. */
    private static RecyclerView list(Fragment page) {
        // Every list page uses the id dealsRV for its RecyclerView, so one lookup serves them all.
        return layOut((RecyclerView) page.getView().findViewById(R.id.dealsRV));
    }
}
