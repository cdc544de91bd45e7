/*
 * Robolectric tests drive the app from sign-in through the drawer rows, the history pager, the
 * referral page, the help rows and deep-link types, and check what appears on screen, in dialogs,
 * in started intents and in the log. Each test builds its own accounts with signIn, and the
 * recharged and earnData helpers play out a whole recharge or data-earning flow before the history
 * tabs are read. App classes keep their state in static fields that live across test methods, so
 * resetStatics clears them before every test. Asynchronous screens are awaited with waitFor before
 * any assertion reads them.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cynevex.coupon.reciever.DataUsageCalculatorService;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.PageFactory;
import com.cynevex.coupon.utils.ReferrerReceiver;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Issue 12: history tabs, reporting a missing recharge, the referral page, help and the deep-link pages, each run
 * from sign-in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryReferralHelpJobsTest extends AppTestBase {

    /** A reformatted date: day-month-year and 12-hour time with its marker. */
    private static final String SHOWN_DATE = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M";

    /**
     * Static fields survive from one test method to the next, so each one is put back to its
     * starting value here; a left-over list, refresh flag or pending id would otherwise leak into
     * the next test's screens.
     */
    @Before
    public void resetStatics() {
        AppPrefs.earningsList.clear();
        AppPrefs.rechargeList.clear();
        HistoryListFragment.needsRefresh = false;
        // A deep-link type or url left by deepLinkTypesOpenTheirPages would otherwise steer the
        // next main screen away from the front page.
        PageFactory.getInstance().setType(0);
        PageFactory.getInstance().url = "";
        MainFragmentActivity.useHomeFragment = false;
        // The deep-link test expects this value back once the pending offer group has been opened,
        // so each test starts from it.
        TaskFragment.pendingTypeId = -1;
        DealsFragment2.needsRefresh = false;
        DataUsageCalculatorService.serviceRunning = false;
        // The rate prompt in front of an unverified user's recharge was answered "later" (the wallet issue tests it).
        MainFragmentActivity.rateLaterTapped = true;
    }

    /**
     * The history rows are built here by one redeemed coupon, one recharge of 10 and one
     * data-earning campaign, all on a mobile connection.
     */
    @Test
    public void historyTabsShowEarningsRechargesAndData() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        final MainFragmentActivity main = recharged("history-tabs@example.com");
        earnData(main);
        final HistoryFragment history = openHistory(main);
        List<String> earnings = texts(tab(history, 0));
        // Texts come back in view order, so a history row is a run of entries: title, date,
        // amount. With the coupon at index k, the date is at k+1 and the amount at k+2.
        int row = earnings.indexOf("Coupon FESTIVE25");
        assertTrue(earnings.get(row + 1), earnings.get(row + 1).matches(SHOWN_DATE));
        assertEquals("Rs 25", earnings.get(row + 2));

        // the tabs are tapped in the strip, and each page selected is logged
        tap(main.secondaryTabs, "RECHARGES");
        // The recharges tab fills only after it is selected, so the test waits for the row before
        // indexing into it.
        waitFor(() -> texts(tab(history, 1)).contains("recharge\n9876543210"));
        List<String> recharges = texts(tab(history, 1));
        row = recharges.indexOf("recharge\n9876543210");
        assertTrue(recharges.get(row + 1), recharges.get(row + 1).matches(SHOWN_DATE));
        // The recharges tab shows its amount with the rupee sign, while the earnings tab above
        // writes it as "Rs".
        assertEquals("\u20b910", recharges.get(row + 2));
        // The fourth entry of a recharge row is the Report link that missingRechargeIsReported
        // taps.
        assertEquals("Report", recharges.get(row + 3));

        tap(main.secondaryTabs, "EARNED DATA");
        waitFor(() -> tab(history, 2) != null && texts(tab(history, 2)).contains("Video App"));
        // Only the selections made here are logged, one per tab tapped and in tapping order; the
        // first tab, shown when the pager opens, adds no entry.
        assertEquals(Arrays.asList("HistoryFrag 1", "HistoryFrag 2"), ShadowLog.getLogsForTag("Coupon").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("HistoryFrag")).collect(Collectors.toList()));
        // The data tab holds a single row, so the whole list is exactly name, date and size.
        List<String> data = texts(tab(history, 2));
        assertTrue(data.get(1), data.get(1).matches(SHOWN_DATE));
        // The date is copied from the list itself because it changes with the run time; the size
        // is shown to two decimals here, unlike the "1.5MB" text on the free-data card.
        assertEquals(Arrays.asList("Video App", data.get(1), "1.50 MB"), data);
    }

    @Test
    public void historyTabsShowTheirEmptyTexts() throws Exception {
        // A fresh account with no recharge and no campaign, so only the sign-up earning exists.
        MainFragmentActivity main = signIn("history-empty@example.com");
        final HistoryFragment history = openHistory(main);
        assertEquals(Arrays.asList("EARNINGS", "RECHARGES", "EARNED DATA"), Arrays.asList(
                pageTitle(history, 0), pageTitle(history, 1), pageTitle(history, 2)));
        // Even a new account has a sign-up bonus row, so the earnings tab is never empty.
        assertTrue(texts(tab(history, 0)).contains("Sign-up bonus"));
        ((ViewPager) history.getView()).setCurrentItem(1);
        waitFor(() -> texts(tab(history, 1)).contains("You have not recharged till now."));
        ((ViewPager) history.getView()).setCurrentItem(2);
        waitFor(() -> tab(history, 2) != null
                && texts(tab(history, 2)).contains("You have not started any data earning till now."));
    }

    @Test
    public void missingRechargeIsReported() throws Exception {
        final MainFragmentActivity main = recharged("history-report@example.com");
        final HistoryFragment history = openHistory(main);
        ((ViewPager) history.getView()).setCurrentItem(1);
        waitFor(() -> texts(tab(history, 1)).contains("Report"));
        // The recharge row's report link, found by its id once the row is laid out.
        View report = tab(history, 1).findViewById(R.id.reportTV);
        report.performClick();
        // The link is disabled as soon as it is tapped, before the dialog is dealt with.
        assertFalse(report.isEnabled());

        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = texts(decor(dialog));
        assertTrue(shown.toString(), shown.contains("Missing recharge"));
        // The dialog's labels and values are joined with a colon and two spaces, so the matches
        // must keep both spaces.
        assertTrue(shown.contains("Phone number :  9876543210"));
        assertTrue(shown.contains("Amount :  10"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("Date :  " + SHOWN_DATE)));
        // Inside the dialog the same id names the send button; sending closes the dialog before
        // the confirmation arrives.
        dialog.findViewById(R.id.reportTV).performClick();
        assertFalse(dialog.isShowing());
        // The confirmation names the recharge by its id, T1000.
        waitFor(() -> dialogShowing("Your report has been received. We will check recharge T1000.") != null);
    }

    @Test
    public void referralPageShowsStatsFromServer() throws Exception {
        MainFragmentActivity referrer = signIn("referral-stats@example.com");
        // The referrer's own code, later expected at the end of the referral link.
        String code = new AppPrefs(referrer).getReferralCode();
        // The store's install broadcast carries the referrer's code to the friend's sign-up.
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", code));
        signIn("referral-friend@example.com");
        // Cleared so that later sign-ins in this test are not counted as referred by the same
        // code.
        ReferrerReceiver.clearReferrer(RuntimeEnvironment.getApplication());

        // Signing in again loads the referral counts that now include the friend.
        final MainFragmentActivity main = signIn("referral-stats@example.com");
        main.findViewById(R.id.referralTR).performClick();
        // The link is the last field filled, so its text marks the page as loaded.
        waitFor(() -> text(main, R.id.referralUrlTV).length() > 0);
        assertEquals("1", text(main, R.id.friendsReferred));
        assertEquals("Rs 5", text(main, R.id.earnedReferral));
        // The friend signed up but earned nothing, so the one referral also counts as inactive.
        assertEquals("1", text(main, R.id.inactiveFriends));
        assertEquals("Invite friends and earn Rs 5 for each.", text(main, R.id.share_message));
        assertEquals("https://coupon.example/r/" + code, text(main, R.id.referralUrlTV));
    }

    @Test
    public void referralLinkIsSharedAndCopied() throws Exception {
        // A made-up messenger activity that answers plain-text ACTION_SEND, so the share grid has
        // an app to offer as its first item.
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, filter);

        final MainFragmentActivity main = signIn("referral-share@example.com");
        String link = "https://coupon.example/r/" + new AppPrefs(main).getReferralCode();
        main.findViewById(R.id.referralTR).performClick();
        waitFor(() -> frame(main) instanceof ReferralPage && frame(main).getView() != null);
        final GridView grid = (GridView) main.findViewById(R.id.shareGrid);
        waitFor(() -> grid.getAdapter().getCount() > 0 && text(main, R.id.referralUrlTV).length() > 0);

        // Earlier starts from sign-in are dropped, so the next started intent read is the share.
        shadowOf(main).clearNextStartedActivities();
        // Tapping grid item 0 sends the share message, with the link appended, to the registered
        // messenger.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(messenger, sent.getComponent());
        assertEquals("Join me and earn rewards! " + link, sent.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on the link copies it and confirms with a toast.
        main.findViewById(R.id.referralUrlTV).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral link copied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensSupportScreensWithTheUsersIdentity() throws Exception {
        MainFragmentActivity main = signIn("help-user@example.com");
        main.menuFragment.getView().findViewById(R.id.row_support).performClick();
        waitFor(() -> frame(main) instanceof HelpFragment);
        // The identity line every support screen shows for this account, written exactly as the
        // screens render it.
        String user = "User: help-user@example.com--1 (-1)";
        String subject = "Subject: Request processed on Coupon";

        main.findViewById(R.id.kbRL).performClick();
        // screen() starts the activity the app asked for and reads its text; the help centre adds
        // the subject line to the user.
        assertEquals("The help centre is not available.\n" + user + "\n" + subject, screen(main, SupportActivity.class));

        main.findViewById(R.id.rtRL).performClick();
        // rtRL opens a choice dialog: btChange creates a new ticket, while btCancel opens the
        // existing ones.
        Dialog tickets = ShadowDialog.getLatestDialog();
        assertEquals("Create New", ((TextView) tickets.findViewById(R.id.btChange)).getText().toString());
        tickets.findViewById(R.id.btChange).performClick();
        assertEquals("Creating a ticket is not available.\n" + user + "\n" + subject,
                screen(main, ContactZendeskActivity.class));
        main.findViewById(R.id.rtRL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        // The ticket list shows the user line only, without a subject.
        assertEquals("Your tickets are not available.\n" + user, screen(main, RequestActivity.class));

        main.findViewById(R.id.lcRL).performClick();
        // Live chat shows the visitor as name, email and a third value instead of the user line.
        assertEquals("Live chat (Coupon) is not available.\nVisitor: help-user, help-user@example.com, -1",
                screen(main, ZopimChatActivity.class));
    }

    @Test
    public void deepLinkTypesOpenTheirPages() throws Exception {
        signIn("deep-links@example.com");
        // Each open() sets a type and builds a new main screen; 4, 11 and 8 open settings, history
        // and help.
        assertEquals(SettingsFragment.class, open(4).getClass());
        assertEquals(HistoryFragment.class, open(11).getClass());
        assertEquals(HelpFragment.class, open(8).getClass());
        // Each pair is a type and the front-page tab it selects: 2 gives tab 0, 3 tab 2, 14 tab 3
        // and 16 tab 1.
        for (final int[] typeAndPage : new int[][] {{2, 0}, {3, 2}, {14, 3}, {16, 1}}) {
            assertEquals(FrontPageFragment.class, open(typeAndPage[0]).getClass());
            waitFor(() -> FrontPageFragment.pager.getCurrentItem() == typeAndPage[1]);
        }
        // The type is used once: the next main screen is the front page again.
        assertEquals(SettingsFragment.class, open(17).getClass());
        assertEquals(FrontPageFragment.class, openMain().getClass());

        // Type 13 opens the task page, with the offer group given by this url.
        PageFactory.getInstance().url = "coupon://task/1";
        final TaskFragment task = (TaskFragment) open(13);
        // The offer group of type 1 is opened once the list is in: the list is held while it opens.
        waitFor(() -> task.taskList.getAdapter().getItemCount() > 0 && !task.taskList.isEnabled());
        // The pending id is reset to -1 once used, so a later task page opens no group.
        assertEquals(-1, TaskFragment.pendingTypeId);
    }

    // ---- helpers ----

    private static void redeemCoupon(MainFragmentActivity main, String code) throws Exception {
        // The coupon field and its enter button live in the drawer's view.
        View drawer = main.menuFragment.getView();
        ((EditText) drawer.findViewById(R.id.couponET)).setText(code);
        drawer.findViewById(R.id.couponEnter).performClick();
        // String.valueOf turns a missing toast into the text "null", so the check waits instead of
        // throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("added to your balance"));
    }

    /**
     * Redeems a coupon in the drawer, signs in again for the new balance, then recharges 10 to 9876543210 from the
     * wallet row, with the phone number verified in front of it.
     */
    private static MainFragmentActivity recharged(String account) throws Exception {
        // The coupon's 25 gives the balance for the recharge; the second sign-in loads it.
        redeemCoupon(signIn(account), "FESTIVE25");
        MainFragmentActivity main = signIn(account);
        main.findViewById(R.id.walletTR).performClick();
        Dialog recharge = ShadowDialog.getLatestDialog();
        ((EditText) recharge.findViewById(R.id.mobileNumET)).setText("9876543210");
        ((EditText) recharge.findViewById(R.id.amountET)).setText("10");
        recharge.findViewById(R.id.rechargeTV).performClick();
        // The verify prompt appears before the recharge goes through; btChange moves on to phone
        // entry.
        dialogShowing(main.getString(R.string.verify_mobile_msg)).findViewById(R.id.btChange).performClick();
        enterPhoneNumber("9876543210");
        // The recharge finishes only after the number is verified, so its confirmation is awaited
        // last.
        waitFor(() -> dialogShowing("Recharge of 10 for 9876543210 is on its way.") != null);
        return main;
    }

    /**
     * Earns 1.5 MB on the Video App free-data campaign: started from the FREE DATA tab (the app is installed), its
     * traffic stored as the usage service stores it, and uploaded when the user comes back to the tab.
     */
    private static void earnData(MainFragmentActivity main) throws Exception {
        // The campaign app must be installed for its card to start it.
        install("com.example.videoapp", 0);
        FrontPageFragment.pager.setCurrentItem(5);
        // More than one item must show before the first card is tapped.
        waitFor(() -> freeData(main).getAdapter().getItemCount() > 1);
        shadowOf(main).clearNextStartedActivities();
        freeData(main).getChildAt(0).findViewById(R.id.parentCV).performClick();
        // Confirming the dialog launches the installed app, seen as a started activity.
        tap(decor(ShadowDialog.getLatestDialog()), "OK");
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        AppPrefs prefs = new AppPrefs(main);
        // Entry 1 of the stored campaigns gets the traffic count that the tab later shows as
        // 1.5MB.
        JSONArray stored = new JSONArray(prefs.getStoredCampaigns());
        stored.getJSONObject(1).put("data", 1536000);
        prefs.setStoredCampaigns(stored.toString());
        Instrumentation instrumentation = new Instrumentation();
        // A pause and resume act as leaving the app and coming back, which the upload depends on.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        // Moving away from the tab and back makes the free-data list reload and show the added
        // data.
        FrontPageFragment.pager.setCurrentItem(0);
        FrontPageFragment.pager.setCurrentItem(5);
        waitFor(() -> texts(freeData(main)).contains("1.5MB of 50MB added"));
    }

    /** The FREE DATA tab's list, laid out. */
    private static RecyclerView freeData(MainFragmentActivity main) {
        Fragment front = frame(main);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 5 finds the FREE DATA page.
        Fragment page = front.getChildFragmentManager().findFragmentByTag("android:switcher:" + FrontPageFragment.pager.getId() + ":5");
        return layOut((RecyclerView) page.getView().findViewById(R.id.dealsRV));
    }

    private static HistoryFragment openHistory(MainFragmentActivity main) throws Exception {
        // Opened from the drawer's history row, like a user would.
        main.menuFragment.getView().findViewById(R.id.row_history).performClick();
        waitFor(() -> frame(main) instanceof HistoryFragment);
        final HistoryFragment history = (HistoryFragment) frame(main);
        // The earnings tab is the first filled, so a non-empty list means the pager is ready.
        waitFor(() -> tab(history, 0) != null && texts(tab(history, 0)).size() > 0);
        return history;
    }

    private static String pageTitle(HistoryFragment history, int position) {
        // Titles come from the pager's adapter, not from the tab strip.
        return ((ViewPager) history.getView()).getAdapter().getPageTitle(position).toString();
    }

    /** Opens the main screen after PageFactory.setType(type), as a deep link does, and returns its page. */
    private static Fragment open(int type) throws Exception {
        // The type is read by the next main screen that is built, not by one already shown.
        PageFactory.getInstance().setType(type);
        return openMain();
    }

    private static Fragment openMain() throws Exception {
        // setup() takes a new activity through create, start and resume, so it reads the current
        // type.
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)).setup().get();
        waitFor(() -> frame(main) != null && frame(main).getView() != null);
        return frame(main);
    }

    /** The view of the history tab at this position, laid out, or null before the pager made it. */
    private static View tab(HistoryFragment history, int position) {
        for (Fragment f : history.getChildFragmentManager().getFragments()) {
            // Pager pages are told apart by their "position" argument; null entries and pages with
            // no view yet are skipped.
            if (f != null && f.getArguments().getInt("position") == position && f.getView() != null) {
                View v = f.getView();
                // A fixed 1080 by 4000 size lets lists lay out their rows, so texts() finds them.
                v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 1080, 4000);
                return v;
            }
        }
        return null;
    }

    /** Starts the screen the app asked for and returns its text. */
    private static String screen(MainFragmentActivity main, Class<?> expected) {
        // The intent must exist and name the expected class before that class is built from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(expected.asSubclass(android.app.Activity.class), started)
                .setup().get();
        // The screen's text is the first child of its content view.
        return ((TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }
}
