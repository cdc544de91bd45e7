/*
 * Drives the task tab's offer jobs end to end under Robolectric: each test signs an account in,
 * finds list rows by their visible text, taps them, and checks the started activities and
 * services, the toasts and dialogs, and the server's in-progress list. Time moves only when the
 * main looper is idled for a set span. Delays such as the 5 s lock on taps between offer opens, or
 * the 1.5 s before the first group opens, must be idled past before the next tap counts. The app
 * keeps its state in static fields, so that state is reset around every test.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.PageFactory;
import com.cynevex.coupon.utils.WebViewLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

/**
 * The offer jobs of the task tab: the offer list, offer walls, list offers with tracking links,
 * the description and install page, finishing or cancelling a running offer, the special
 * campaign link, and the web pages and tracking dialog they open.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest extends AppTestBase {

    /** Before each test and after it, for the test classes that run next in this JVM. */
    @Before
    @After
    public void resetAppStatics() {
        // The offer and detail collections are static and outlive the activity; left filled, a
        // later test would see another account's offers, and the final check that the task tab
        // loads its offers would pass without a load.
        AppPrefs.offers.clear();
        AppPrefs.offerDetails.clear();
        // -1 means no type is pending; pendingTypeIdOpensTheOfferOfThatType expects the app to put
        // it back to -1 once used.
        TaskFragment.pendingTypeId = -1;
        PageFactory.getInstance().setType(0);
        MainFragmentActivity.useHomeFragment = false;
        MainFragmentActivity.isBackStackManaged = false;
        MainFragmentActivity.isSecondaryFragmentMode = false;
        LoginActivity.campId = null;
        // Clearing the loader singleton and the service's saved intent makes each test start with
        // neither.
        WebViewLoader.instance = null;
        MyService.runningIntent = null;
    }

    @Test
    public void offerListLoadsGroupsAndTogglesThemInline() throws Exception {
        MainFragmentActivity main = signIn("offer-list@example.com");
        TaskFragment tasks = taskTab(main);

        // the other-offers shortcut shows and scrolls the list to its end
        assertEquals(View.VISIBLE, main.findViewById(R.id.otherOffersTV).getVisibility());
        // Before the tap the last row must lie below the visible area, otherwise the scroll check
        // after it would pass without any scrolling.
        LinearLayoutManager layout = (LinearLayoutManager) tasks.taskList.getLayoutManager();
        int last = tasks.taskList.getAdapter().getItemCount() - 1;
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < last);
        main.findViewById(R.id.otherOffersTV).performClick();
        // 3 s of looper time lets the smooth scroll run to its end.
        idleFor(3000);
        assertEquals(last, layout.findLastCompletelyVisibleItemPosition());

        // the first group opens by itself once the list is loaded
        assertNotNull(row(tasks, "Quick Notes"));
        assertTrue(texts(row(tasks, "Daily Weather")).contains("Rs 4"));

        // Tapping the open group's header collapses it, so its offers' rows leave the list.
        row(tasks, "Install apps and earn").performClick();
        assertNull(row(tasks, "Quick Notes"));
        // Opening a second group also closes the first, so groups expand one at a time; this
        // group's list offers show the Open label instead of a reward.
        row(tasks, "Try apps").performClick();
        assertTrue(texts(row(tasks, "Word Quiz")).contains(main.getString(R.string.open)));
        assertNull(row(tasks, "Quick Notes"));
    }

    @Test
    public void groupWithoutOffersShowsNoDataFound() throws Exception {
        // For this account the install group holds no offers, so tapping it toasts no_data_found
        // and adds no rows.
        MainFragmentActivity main = signIn("offer-allinstalled@example.com");
        TaskFragment tasks = taskTab(main);

        row(tasks, "Install apps and earn").performClick();
        assertEquals(main.getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
        assertNull(row(tasks, "Quick Notes"));
    }

    @Test
    public void offerGroupsOpenTheirWallsOneAtATime() throws Exception {
        MainFragmentActivity main = signIn("offer-wall@example.com");
        TaskFragment tasks = taskTab(main);

        row(tasks, "Offer wall").performClick();
        // The wall's activity is checked only by the class name in the started intent.
        assertEquals("com.fyber.OfferWallActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the list takes no taps while an offer opens, for 5 s
        row(tasks, "More offers").performClick();
        // After only 100 ms the second tap is swallowed and the front page stays in the frame;
        // after the full 5 s the same tap goes through.
        idleFor(100);
        assertTrue(frame(main) instanceof FrontPageFragment);
        idleFor(5000);
        row(tasks, "More offers").performClick();

        // This wall is an in-app web page; its uid parameter is the user id and mojo_clone_number
        // joined by a hyphen.
        OfferWebFragment web = waitForPage(main, OfferWebFragment.class);
        AppPrefs prefs = new AppPrefs(main);
        ShadowWebView page = shadowOf(web.webView);
        assertEquals(prefs.getUserId() + "-" + main.getString(R.string.mojo_clone_number),
                Uri.parse(page.getLastLoadedUrl()).getQueryParameter("uid"));

        // Store links are not loaded in the page but passed to an activity with the same URI.
        page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "market://details?id=com.example.wall");
        assertEquals("market://details?id=com.example.wall", shadowOf(main).getNextStartedActivity().getDataString());
        page.getWebViewClient().onReceivedError(web.webView, -2, "host lookup", "https://adworks.example/x");
        assertEquals("Cannot load this page", ShadowToast.getTextOfLatestToast());

        // the ad and video groups show their network's ad; the closed wall's load fails meanwhile
        main.onBackPressed();
        idleFor(5000);
        page.getWebViewClient().onReceivedError(web.webView, -2, "host lookup", "https://adworks.example/y");
        row(taskTab(main), "Watch an ad").performClick();
        assertEquals("com.nativex.monetization.AdActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idleFor(5000);
        row(taskTab(main), "Watch a video").performClick();
        assertEquals("com.fyber.RewardedVideoActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingTypeIdOpensTheOfferOfThatType() throws Exception {
        // Setting the factory's type and URL before sign-in gives the app a pending offer; once
        // the task tab loads it must open that offer's web page at adworks_url and put
        // pendingTypeId back to -1.
        PageFactory.getInstance().setType(13);
        PageFactory.getInstance().url = "offers/13";
        MainFragmentActivity main = signIn("offer-pending@example.com");

        OfferWebFragment web = waitForPage(main, OfferWebFragment.class);
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith(main.getString(R.string.adworks_url)));
        assertEquals(-1, TaskFragment.pendingTypeId);
    }

    @Test
    public void listOfferReportsTheStartAndOpensItsTrackingLink() throws Exception {
        MainFragmentActivity main = signIn("offer-track@example.com");
        TaskFragment tasks = taskTab(main);
        AppPrefs prefs = new AppPrefs(main);

        row(tasks, "Try apps").performClick();
        row(tasks, "Word Quiz").performClick();
        // Starting a list offer makes a click id of the user id, the campaign key c201 and a
        // suffix; the tracking URL carries it as both click and sub, with an empty aid.
        String click = prefs.getClickId();
        assertTrue(click, click.startsWith(prefs.getUserId() + "-c201-"));
        Dialog dialog = trackingDialog();
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://track.example/c201?click=" + click + "&sub=" + click + "&aid=", page.getLastLoadedUrl());
        // The start is reported to the server, so the in-progress list fetched over HTTP must come
        // to hold the click id; the report may land after this point, hence the wait.
        waitFor(() -> inProgress(prefs).contains(click));

        // the tracking page hands over to the store: the dialog closes and the store opens
        page.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.wordquiz");
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.example.wordquiz", shadowOf(main).getNextStartedActivity().getDataString());

        // webLink 1 opens the link outside the app
        row(tasks, "Fit Steps").performClick();
        // This offer opens outside the app: the started intent holds the tracking URL with a fresh
        // click id and no sub or aid.
        assertEquals("https://track.example/c202?click=" + prefs.getClickId(), shadowOf(main).getNextStartedActivity().getDataString());

        // on a device with no store app, the tracking page's store link still closes the dialog
        idleFor(5000);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents no
        // activity resolves, so the market link cannot start, and the dialog must close anyway.
        shadowOf(main.getApplication()).checkActivities(true);
        row(tasks, "Word Quiz").performClick();
        assertTrue(dialog.isShowing());
        page.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.wordquiz");
        assertFalse(dialog.isShowing());
        // Turned off again so the starts after it are recorded without needing a resolving
        // activity.
        shadowOf(main.getApplication()).checkActivities(false);

        // a promo row opens the social page of its type
        row(tasks, "Share and earn").performClick();
        row(tasks, "Share on Facebook").performClick();
        waitForPage(main, SocialFragment.class);
        // The social page takes its network and mode from static fields, which the promo row sets.
        assertEquals("facebook", SocialFragment.socialType);
        assertEquals(1, SocialFragment.mode);
    }

    @Test
    public void offerDescriptionLoadsDetailsAndStartsTheInstall() throws Exception {
        MainFragmentActivity main = signIn("offer-desc@example.com");
        TaskFragment tasks = taskTab(main);
        AppPrefs prefs = new AppPrefs(main);

        row(tasks, "Quick Notes").performClick();
        OfferDescFragment desc = waitForPage(main, OfferDescFragment.class);
        View view = desc.getView();
        // Details arrive after the page opens, so the days list is awaited before the other fields
        // are read.
        waitFor(() -> texts(view.findViewById(R.id.daysOffersLL)).contains("Keep it 3 days"));
        assertEquals("Rs 5", text(view, R.id.appRewardTV));
        assertEquals("Install now", text(view, R.id.installTV));
        assertTrue(text(view, R.id.detailedInstructionTV).contains("Open it once"));

        // Install first shows a confirmation holding the offer's instruction; confirming opens the
        // store and makes a click id with the key c101.
        view.findViewById(R.id.installTV).performClick();
        Dialog confirm = dialogWithView(R.id.tvoldpass);
        assertEquals("Open the app once after installing.", text(confirm, R.id.tvoldpass));
        confirm.findViewById(R.id.btChange).performClick();
        assertEquals("market://details?id=com.example.quicknotes", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(prefs.getClickId().startsWith(prefs.getUserId() + "-c101-"));
        waitFor(() -> inProgress(prefs).contains(prefs.getClickId()));
        // Robolectric does not run started services, so the intent the app started is built into
        // the service and given one start command (flags 0, start id 1), as the system would.
        Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);

        // back on the list, the running offer's row says Open, and only that row may be opened
        main.onBackPressed();
        // Both the front page and its task tab's view must exist before rows can be searched.
        waitFor(() -> frame(main) instanceof FrontPageFragment && tasks.getView() != null);
        assertTrue(texts(row(tasks, "Quick Notes")).contains(main.getString(R.string.open)));
        assertTrue(texts(row(tasks, "Daily Weather")).contains("Install"));
        // While an offer runs, another offer is refused with complete_current_task and nothing
        // opens; the running offer still opens its own description.
        row(tasks, "Try apps").performClick();
        row(tasks, "Word Quiz").performClick();
        assertEquals(main.getString(R.string.complete_current_task), ShadowToast.getTextOfLatestToast());
        assertTrue(frame(main) instanceof FrontPageFragment);
        row(tasks, "Install apps and earn").performClick();
        row(tasks, "Quick Notes").performClick();
        waitForPage(main, OfferDescFragment.class);
    }

    @Test
    public void installedAppOnlyShowsAlreadyInstalled() throws Exception {
        MainFragmentActivity main = signIn("offer-installed@example.com");
        // With the weather package on the device, the install tap shows already_app_installed,
        // confirming goes back to the front page, and no service is started.
        install("com.example.weather", 0);
        TaskFragment tasks = taskTab(main);

        row(tasks, "Daily Weather").performClick();
        OfferDescFragment desc = waitForPage(main, OfferDescFragment.class);
        desc.getView().findViewById(R.id.installTV).performClick();
        Dialog dialog = dialogWithView(R.id.tvoldpass);
        assertEquals(main.getString(R.string.already_app_installed), text(dialog, R.id.tvoldpass));
        dialog.findViewById(R.id.btChange).performClick();
        waitForPage(main, FrontPageFragment.class);
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void returningToARunningOfferCancelsOrFinishesIt() throws Exception {
        MainFragmentActivity main = signIn("offer-finish@example.com");
        TaskFragment tasks = taskTab(main);
        AppPrefs prefs = new AppPrefs(main);
        row(tasks, "Daily Weather").performClick();
        OfferDescFragment desc = waitForPage(main, OfferDescFragment.class);

        // the user starts the offer, leaves for the store and comes back: cancel task
        startOffer(main, desc);
        // c102 is Daily Weather's campaign key, the id the server lists once the start is
        // reported.
        waitFor(() -> inProgress(prefs).contains("c102"));
        // Coming back while the task status is start shows the running-task dialog with a cancel
        // button.
        leaveAndReturn(main);
        Dialog running = dialogWithView(R.id.tvoldpass);
        assertEquals(main.getString(R.string.complete_current_task), text(running, R.id.tvoldpass));
        assertEquals(main.getString(R.string.cancel_task), text(running, R.id.btCancel));
        // Cancel must clear the local status and active flag and remove the server's entry; the
        // description then shows the reward text again.
        running.findViewById(R.id.btCancel).performClick();
        waitFor(() -> prefs.getTaskStatus().isEmpty() && !prefs.hasActiveTask());
        waitFor(() -> !inProgress(prefs).contains("c102"));
        assertEquals("Earn Rs 6", text(desc.getView(), R.id.appAmountTV));

        // started again, the app gets installed meanwhile: completed, in review
        idleFor(5000);
        ServiceController<MyService> service = startOffer(main, desc);
        // The package-added broadcast for the offer's package marks the task complete; 10 ms of
        // looper time lets the receiver run.
        install("com.example.weather", 0);
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
        idleFor(10);
        assertEquals("complete", prefs.getTaskStatus());
        // the service stopped itself, and the system ends it
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        leaveAndReturn(main);
        // Back in the app a complete task shows task_completed_inreview; confirming it empties the
        // status and returns to the front page.
        Dialog done = dialogWithView(R.id.tvoldpass);
        assertEquals(main.getString(R.string.task_completed_inreview), text(done, R.id.tvoldpass));
        done.findViewById(R.id.btChange).performClick();
        assertEquals("", prefs.getTaskStatus());
        waitForPage(main, FrontPageFragment.class);

        // the finished task no longer holds the other offers back, and the next install is that offer's
        idleFor(5000);
        row(taskTab(main), "Quick Notes").performClick();
        OfferDescFragment notes = waitForPage(main, OfferDescFragment.class);
        // The page must be for Quick Notes' own campaign, not the finished one, so the click and
        // in-progress entry below are for c101.
        assertEquals("c101", notes.offer.campaignKey);
        waitFor(() -> "Install now".equals(text(notes.getView(), R.id.installTV)));
        notes.getView().findViewById(R.id.installTV).performClick();
        dialogWithView(R.id.tvoldpass).findViewById(R.id.btChange).performClick();
        assertEquals("market://details?id=com.example.quicknotes", shadowOf(main).getNextStartedActivity().getDataString());
        waitFor(() -> inProgress(prefs).contains("c101"));
    }

    @Test
    public void cancelAnsweredAfterThePhoneTurnedStillClearsTheTask() throws Exception {
        MainFragmentActivity main = signIn("offer-cancel-turn@example.com");
        AppPrefs prefs = new AppPrefs(main);
        row(taskTab(main), "Daily Weather").performClick();
        startOffer(main, waitForPage(main, OfferDescFragment.class));
        leaveAndReturn(main);

        // cancel task, and the phone turns before the server answers: the screen is built anew
        dialogWithView(R.id.btCancel).findViewById(R.id.btCancel).performClick();
        // recreate destroys this activity and builds a new one while the cancel request is still
        // out; its answer must still clear the server entry and the local active flag.
        main.recreate();
        waitFor(() -> !inProgress(prefs).contains("c102"));
        idleFor(10);
        assertFalse(prefs.hasActiveTask());
    }

    @Test
    public void specialCampaignLinkOpensItsPageAndStalledTrackingGoesBack() throws Exception {
        // The link's campId s900 makes the app open that special campaign's description right
        // after sign-in.
        MainFragmentActivity main = signInFromLink("offer-special@example.com", "s900");
        OfferDescFragment desc = waitForPage(main, OfferDescFragment.class);
        assertEquals("Shop Fast", text(desc.getView(), R.id.appNameTV));
        assertEquals("Earn Rs 15", text(desc.getView(), R.id.appAmountTV));
        assertEquals(main.getString(R.string.install), text(desc.getView(), R.id.installTV));

        // Install here goes through the tracking dialog, whose URL starts with the user id as the
        // click value.
        desc.getView().findViewById(R.id.installTV).performClick();
        Dialog dialog = trackingDialog();
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://shop.example/install?click=" + new AppPrefs(main).getUserId()));
        // A load error on the tracking page toasts that the server gave no response.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://shop.example/");
        assertEquals("Cannot get server response.", ShadowToast.getTextOfLatestToast());

        // Install again: the page loaded and then nothing happened for 10 s: give up once and go back
        idleFor(5000);
        desc.getView().findViewById(R.id.installTV).performClick();
        // The count is taken before the wait so that exactly one new toast shows the stalled page
        // was given up once.
        int toasts = ShadowToast.shownToastCount();
        // Progress 100 reports the page as loaded; with no redirect after it, the 10 s watch runs
        // out.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idleFor(10000);
        waitFor(() -> "Unable to connect server please try again.".equals(ShadowToast.getTextOfLatestToast()));
        waitForPage(main, FrontPageFragment.class);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        waitFor(() -> !AppPrefs.offers.isEmpty()); // the task tab behind it loads its offers
    }

    @Test
    public void trackingPageOfAScreenTurnedWithThePhoneGivesNothingUpLater() throws Exception {
        MainFragmentActivity main = signInFromLink("offer-special-turn@example.com", "s900");
        waitForPage(main, OfferDescFragment.class).getView().findViewById(R.id.installTV).performClick();
        WebView web = (WebView) trackingDialog().findViewById(R.id.webview);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);

        // the phone turns: the screen is built anew, and the old one's tracking watch ends with it
        main.recreate();
        // 10 s of looper time passes the watch's deadline, the real sleep lets any background
        // thread post its work, and the last idle runs it; the destroyed screen's watch must toast
        // nothing.
        idleFor(10000);
        Thread.sleep(200);
        idleFor(10);
        assertFalse(ShadowToast.showedToast("Unable to connect server please try again."));
    }

    @Test
    public void unknownSpecialCampaignShowsTheServerMessage() throws Exception {
        // x404 is a campaign the server does not know; its message is toasted and the front page
        // stays.
        MainFragmentActivity main = signInFromLink("offer-special-gone@example.com", "x404");
        waitFor(() -> "This campaign has ended.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(frame(main) instanceof FrontPageFragment);
    }

    @Test
    public void specialCampaignDoneOnceIsAlreadyCompletedOnTheNextLink() throws Exception {
        MainFragmentActivity main = signInFromLink("offer-special-done@example.com", "s900");
        OfferDescFragment desc = waitForPage(main, OfferDescFragment.class);
        AppPrefs prefs = new AppPrefs(main);

        // started with its campaign key, installed meanwhile, back in the app: in review
        desc.getView().findViewById(R.id.installTV).performClick();
        waitFor(() -> inProgress(prefs).contains("s900"));
        // The service is run by hand, as in startOffer, before the package-added broadcast so it
        // is running to see it.
        Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        install("com.example.shopfast", 0);
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.shopfast")));
        leaveAndReturn(main);
        dialogWithView(R.id.tvoldpass).findViewById(R.id.btChange).performClick();
        FrontPageFragment front = waitForPage(main, FrontPageFragment.class);

        // the in-progress tab verifies the install, and the server credits it
        FrontPageFragment.pager.setCurrentItem(1);
        idleFor(10);
        Fragment page = front.getChildFragmentManager().findFragmentByTag("android:switcher:" + FrontPageFragment.pager.getId() + ":1");
        ViewGroup list = (ViewGroup) page.getView().findViewById(R.id.dealsRV);
        waitFor(() -> row(list, "Shop Fast") != null);
        // Verifying the installed offer makes the server credit it and drop it from the
        // in-progress list.
        row(list, "Shop Fast").findViewById(R.id.verifyBtn).performClick();
        waitFor(() -> !inProgress(prefs).contains("s900"));

        // A second link for s900 with the same account must now toast
        // sorry_task_already_completed.
        signInFromLink("offer-special-done@example.com", "s900");
        waitFor(() -> main.getString(R.string.sorry_task_already_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /** The task tab once its offers are loaded and its first group has opened (1.5 s later). */
    private static TaskFragment taskTab(MainFragmentActivity main) throws Exception {
        FrontPageFragment front = (FrontPageFragment) frame(main);
        // An adapter count above zero means the offers have arrived.
        waitFor(() -> front.newFragment != null && front.newFragment.taskList.getAdapter().getItemCount() > 0);
        idleFor(1500);
        return front.newFragment;
    }

    /** The list row showing the text, with the list laid out tall enough to hold every row. */
    private static View row(TaskFragment tasks, String text) {
        return row(tasks.taskList, text);
    }

    private static View row(ViewGroup list, String text) {
        // The list is laid out first because a RecyclerView has children only for rows it has laid
        // out; the first child whose texts contain the text wins, and null means no such row.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForPage(MainFragmentActivity main, Class<T> page) throws Exception {
        // Resumed as well as of the right class, so its view and listeners are in place for taps.
        waitFor(() -> page.isInstance(frame(main)) && frame(main).isResumed());
        return (T) frame(main);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task due within the span, which is how
        // the tests pass delays such as the 5 s tap lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** WebViewLoader's dialog: the shown one whose web view has loaded a page. */
    private static Dialog trackingDialog() {
        // The newest matching dialog; requiring a loaded URL singles out the tracking dialog among
        // dialogs holding a webview id.
        return newestDialog(dialog -> dialog.findViewById(R.id.webview) != null
                && shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl() != null);
    }

    /** Taps install on a description page; the system then runs the offer-task service it started. */
    private static ServiceController<MyService> startOffer(MainFragmentActivity main, OfferDescFragment desc) {
        desc.getView().findViewById(R.id.installTV).performClick();
        assertEquals("market://details?id=com.example.weather", shadowOf(main).getNextStartedActivity().getDataString());
        // Started services are not run by Robolectric, so the intent the app started is created
        // and given one start command; the task status must then be start.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("start", new AppPrefs(main).getTaskStatus());
        return service;
    }

    /** The user leaves the app (for the store) and comes back to it. */
    private static void leaveAndReturn(Activity activity) {
        // Pause then resume through instrumentation run both lifecycle callbacks without stopping
        // the activity, so the app's resume check runs as after a trip to the store.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idleFor(10);
    }

    /** The offers the server counts as started or running for the user. */
    private static String inProgress(AppPrefs prefs) throws Exception {
        // Each value is URL-encoded since ids and tokens may hold reserved characters.
        String query = "userId=" + URLEncoder.encode(prefs.getUserId(), "UTF-8") + "&token="
                + URLEncoder.encode(prefs.getToken(), "UTF-8") + "&auth_token=" + URLEncoder.encode(prefs.getAuthToken(), "UTF-8");
        // Blocking HTTP call on the test thread; the body is read as raw text and the tests only
        // search it for a key or click id.
        return new String(new URL(prefs.getBaseUrl() + prefs.getInProgressUrl() + "?" + query).openStream().readAllBytes(), "UTF-8");
    }

    /** Signs in from a link that carries a special campaign id, as the launcher would start it. */
    private static MainFragmentActivity signInFromLink(String account, String campId) throws Exception {
        Intent link = new Intent(Intent.ACTION_MAIN).putExtra("campId", campId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        ShadowActivity shadow = shadowOf(login);
        // The account chooser is started for a result; feeding back RESULT_OK with the account
        // name acts as the user's pick.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Clears the chooser so the next started activity is the main screen that sign-in
        // launches.
        shadow.clearNextStartedActivities();
        login.findViewById(R.id.btSignin).performClick();
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainFragmentActivity.class, shadow.getNextStartedActivity()).setup().get();
    }
}
