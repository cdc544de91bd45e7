/*
 * Exercises the app's sign-in and main-screen flows under Robolectric, one test per user job. Most
 * tests go through signInFrom: it builds LoginActivity, answers the account chooser it starts with
 * an account name, clicks sign in, and builds MainFragmentActivity from the intent the login
 * screen starts. versionChecked builds on signInFrom by marking the installed version as older and
 * turning location off so the version check shows its dialog. Static fields on the screens and
 * PageFactory carry over between tests, so they are reset before each one. Tests that change the
 * backend seed or the base URL property put them back in a finally block.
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
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.PageFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.BackendServer;

/**
 * Issue 6: sign-in and the main screen (LoginActivity, MainFragmentActivity, MenuFragment,
 * TitleBarController, DialogUtils), each job run from the launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAndMainJobsTest extends AppTestBase {

    /**
     * Runs before every test because these static fields live for the whole test JVM. A flag such
     * as versionUpdateSkipped, set by one test, would otherwise change what the next test's main
     * screen does.
     */
    @Before
    public void resetStatics() {
        MainFragmentActivity.useHomeFragment = false;
        MainFragmentActivity.versionUpdateSkipped = false;
        LoginActivity.campId = null;
        MainFragmentActivity.isBackStackManaged = false;
        // Puts the shared PageFactory back to type 0 with an empty url, so no page request is left
        // pending from an earlier test.
        PageFactory.getInstance().setType(0);
        PageFactory.getInstance().url = "";
        TaskFragment.pendingTypeId = -1;
    }

    // ---- job 1 and 3: sign in, main screen ----

    @Test
    public void signInOpensMainScreenWithProfile() throws Exception {
        // signIn comes from AppTestBase and returns the main screen once its profile has loaded.
        MainFragmentActivity main = signIn("signin-main@example.com");
        // The chosen account name is kept in the private "Login" preferences under "email";
        // assertBackAtSignIn later checks that this key is reset to "".
        assertEquals("signin-main@example.com", main.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("email", null));
        // These balances and the referral text are the profile values the main screen shows for a
        // fresh account.
        assertEquals("10", text(main, R.id.balanceTV));
        assertEquals("0MB", text(main, R.id.dataBalTV));
        assertEquals("Refer a friend and earn Rs 5", text(main, R.id.referTV));
        assertTrue(frame(main) instanceof FrontPageFragment);
        // FrontPageFragment.pager is static, so this reads the pager of the page now in the frame;
        // sign-in leaves it on its first tab.
        assertEquals(0, FrontPageFragment.pager.getCurrentItem());
    }

    @Test
    public void signInChecksChooserAccountAndServerRefusal() throws Exception {
        // setup() runs the activity through create, start and resume, and by then the login screen
        // has already started the account chooser for a result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please choose your Account", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadow.getNextStartedActivityForResult().intent;

        TextView button = (TextView) login.findViewById(R.id.btSignin);
        // With no account chosen, the click only shows a toast and makes no server call, so the
        // button stays enabled.
        button.performClick();
        assertEquals(login.getString(R.string.noaccount_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        // A blank account name is sent; the server refuses it and its message shows.
        shadow.clearNextStartedActivities();
        // A single space is passed as the account name, so it reaches the server rather than being
        // treated as no choice at all.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, " "));
        button.performClick();
        waitForMessageDialog();
        assertEquals("Please choose an account to sign in.", message(ShadowDialog.getLatestDialog()));
        // After the refusal the button text goes back to the sign-in label and the button is
        // enabled again, so the user can retry.
        assertEquals(login.getString(R.string.signin), button.getText().toString());
        assertTrue(button.isEnabled());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void signInThatNeedsMobileVerificationStartsOnceVerified() throws Exception {
        // openLogin comes from AppTestBase; this account is one whose sign-in the server answers
        // by asking for mobile verification.
        LoginActivity login = openLogin("verify-me@tempmail.example");
        login.findViewById(R.id.btSignin).performClick();
        waitForMessageDialog();
        Dialog verify = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.mobile_verificaton_signup_msg), message(verify));
        // While the verification prompt is up, nothing has been started, so the main screen is not
        // reached yet.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Verify hands on to the phone verification; cancelled there, the user stays.
        verify.findViewById(R.id.btChange).performClick();
        assertFalse(verify.isShowing());
        // The phone verification dialog is found by its title, and its Cancel is tapped through
        // the dialog's decor view.
        tap(decor(dialogShowing("Verify your phone number")), "Cancel");
        assertEquals("Phone number verification was cancelled.", ShadowToast.getTextOfLatestToast());
        // A cancelled verification only shows a toast; the login screen stays open.
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btSignin).performClick();
        // getLatestDialog would still return the first prompt, so the wait excludes it and holds
        // until a new prompt is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != verify && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the verification prompt itself, as opposed to the phone step, finishes the
        // login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        assertTrue(login.isFinishing());

        // A verified number starts the session.
        final LoginActivity again = openLogin("verify-me@tempmail.example");
        again.findViewById(R.id.btSignin).performClick();
        // A new LoginActivity is used because the earlier one is finishing.
        waitFor(() -> dialogShowing(again.getString(R.string.mobile_verificaton_signup_msg)) != null);
        dialogShowing(again.getString(R.string.mobile_verificaton_signup_msg)).findViewById(R.id.btChange).performClick();
        // enterPhoneNumber comes from AppTestBase; once the number is accepted, the login screen
        // starts the main screen and finishes itself.
        enterPhoneNumber("+91 98765 43210");
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    // ---- job 2: launched for a campaign ----

    @Test
    public void campaignLaunchOpensSpecialCampaignAfterSignIn() throws Exception {
        // The campId extra goes on the login screen's launch intent; signInFrom builds the main
        // screen from whatever intent login starts, so the asserts below only pass if the value is
        // passed along.
        Intent launch = new Intent().putExtra("campId", "s900");
        final MainFragmentActivity main = signInFrom(launch, "campaign@example.com").get();
        // The offer page opens after the main screen is up, so the test waits for it rather than
        // checking at once.
        waitFor(() -> frame(main) instanceof OfferDescFragment);
        assertEquals("Shop Fast", ((OfferDescFragment) frame(main)).offer.appName);
        // A campaign launch leaves useHomeFragment false, the same value resetStatics sets.
        assertFalse(MainFragmentActivity.useHomeFragment);
    }

    // ---- job 4: update prompt ----

    @Test
    public void olderVersionGetsOptionalPrompt() throws Exception {
        // The check's dialog is already showing when versionChecked returns; with "force" at 0 it
        // is the optional prompt.
        MainFragmentActivity main = versionChecked("update@example.com").get();
        Dialog optional = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.new_version_update), message(optional));
        // btCancel skips the update; it closes the dialog and sets the static versionUpdateSkipped
        // flag.
        optional.findViewById(R.id.btCancel).performClick();
        assertFalse(optional.isShowing());
        assertTrue(MainFragmentActivity.versionUpdateSkipped);
    }

    @Test
    public void forcedUpdateBlocksAndComesBackOnResume() throws Exception {
        // The server's seed asks for a forced update.
        JSONObject seed = ReflectionHelpers.getStaticField(BackendServer.class, "seed");
        seed.put("force", 1);
        try {
            ActivityController<MainFragmentActivity> controller = versionChecked("update-forced@example.com");
            MainFragmentActivity main = controller.get();
            assertEquals(main.getString(R.string.app_newversion_avail), message(ShadowDialog.getLatestDialog()));
            // The forced state is stored in AppPrefs, so the app can read it again on later
            // resumes.
            assertTrue(new AppPrefs(main).isForceUpdate());
            // It blocks again on every resume; OK opens the store.
            Dialog first = ShadowDialog.getLatestDialog();
            // Pausing and resuming shows a new forced dialog, even though the first one was never
            // dismissed; the assert compares the two dialog instances.
            controller.pause().resume();
            Dialog forced = ShadowDialog.getLatestDialog();
            assertTrue(forced != first && forced.isShowing());
            assertEquals(main.getString(R.string.app_newversion_avail), message(forced));
            forced.findViewById(R.id.btChange).performClick();
            // OK opens the store page for the app's own package name through a market URI.
            assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            // Restored even when an assertion fails, so the other tests get the optional prompt
            // again.
            seed.put("force", 0);
        }
    }

    // ---- job 5: drawer ----

    @Test
    public void drawerOpensFromTitleBarAndNavigates() throws Exception {
        MainFragmentActivity main = signIn("drawer@example.com");
        main.findViewById(R.id.menuIV).performClick();
        settleDrawer(main);
        // isDrawerOpen is only true after settleDrawer has run the slide to its end.
        assertTrue(main.menuFragment.isDrawerOpen());
        assertEquals("drawer@example.com", text(main, R.id.emailId));
        assertEquals("drawer", text(main, R.id.nameTV));
        // The home menu item toggles the drawer, so sending it while the drawer is open closes it.
        main.handleMenuItem(new RoboMenuItem(android.R.id.home));
        settleDrawer(main);
        assertFalse(main.menuFragment.isDrawerOpen());

        // open clicks a drawer row, idles, and returns the fragment now in the frame.
        assertEquals(HistoryFragment.class, open(main, R.id.row_history).getClass());
        // The page's title bar has the back icon in place of the menu icon.
        assertEquals(View.GONE, main.findViewById(R.id.menuIV).getVisibility());
        main.findViewById(R.id.backIV).performClick();
        idle();
        // Back from a drawer page pops back to the front page, and the menu icon shows again in
        // place of the back icon.
        assertEquals(FrontPageFragment.class, frame(main).getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuIV).getVisibility());
        assertEquals(HelpFragment.class, open(main, R.id.row_support).getClass());
        assertEquals(SettingsFragment.class, open(main, R.id.userDetailsRL).getClass());
        assertEquals(FrontPageFragment.class, open(main, R.id.row_task).getClass());
        // The payout row opens a wallet dialog, not a page; the dialog is dismissed so later
        // getLatestDialog reads cannot pick it up.
        main.findViewById(R.id.row_payout).performClick();
        assertEquals(main.getString(R.string.wallet), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.copyright).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://homepage.example/", browser.getDataString());
    }

    @Test
    public void frontPageOpenedFromAnotherPageShowsTheWholeAppBar() throws Exception {
        MainFragmentActivity main = signIn("appbar@example.com");
        assertEquals(SettingsFragment.class, open(main, R.id.userDetailsRL).getClass());
        // The page is scrolled up, and the app bar with it.
        AppBarLayout bar = (AppBarLayout) main.findViewById(R.id.appbar);
        // The bar is collapsed without animation; the 100 ms idle lets the layout pass apply the
        // offset to the behavior.
        bar.setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The bar's position is read from its CoordinatorLayout behavior; a negative
        // top-and-bottom offset means the bar is at least partly scrolled off.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior();
        assertTrue(behavior.getTopAndBottomOffset() < 0);
        assertEquals(FrontPageFragment.class, open(main, R.id.row_task).getClass());
        // Opening the front page from another page resets the offset to 0, so the whole app bar
        // shows even after a collapsed page.
        assertEquals(0, behavior.getTopAndBottomOffset());
    }

    // ---- job 6: redeem a coupon code ----

    @Test
    public void couponIsCreditedOnceAndEmptyCodeRefused() throws Exception {
        MainFragmentActivity main = signIn("coupon@example.com");
        EditText code = (EditText) main.findViewById(R.id.couponET);
        // With an empty code field the click only shows a toast and sends no request.
        main.findViewById(R.id.couponEnter).performClick();
        assertEquals(main.getString(R.string.no_coupon_msg), ShadowToast.getTextOfLatestToast());

        redeem(main, "WELCOME10");
        waitFor(() -> "Rs 10 added to your balance.".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful redeem the code field is cleared.
        assertEquals("", code.getText().toString());
        redeem(main, "WELCOME10");
        // The second redeem of the same code is refused. The new sign-in below shows a balance of
        // 20, which is the starting 10 plus the single Rs 10 credit, so the refused attempt added
        // nothing.
        waitFor(() -> "You have already used this coupon.".equals(ShadowToast.getTextOfLatestToast()));
        // Credited once: the next sign-in shows the bonus plus the coupon.
        assertEquals("20", text(signIn("coupon@example.com"), R.id.balanceTV));
    }

    // ---- job 7: log out, session expired, no connection ----

    @Test
    public void logoutConfirmReturnsToSignIn() throws Exception {
        MainFragmentActivity main = signIn("logout@example.com");
        main.findViewById(R.id.logoutIV).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.want_logout_msg), message(confirm));
        // btCancel in the confirm dialog keeps the user signed in and the screen open.
        confirm.findViewById(R.id.btCancel).performClick();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.logoutIV).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        // assertBackAtSignIn checks that the login screen was started, this screen is finishing,
        // and the stored email is cleared.
        assertBackAtSignIn(main);
    }

    @Test
    public void expiredSessionWarnsAndReturnsToSignIn() throws Exception {
        MainFragmentActivity main = signIn("expired@example.com");
        // The stored token is replaced with one the server does not hold, so the next call gets
        // the session-expired reply.
        new AppPrefs(main).setToken("0123456789abcdef0123456789abcdef");
        redeem(main, "FESTIVE25");
        // waitForMessageDialog skips the progress dialog shown while the redeem call runs.
        waitForMessageDialog();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.session_expired_msg), message(warning));
        warning.findViewById(R.id.btChange).performClick();
        assertBackAtSignIn(main);
    }

    @Test
    public void noConnectionWarnsAndOkClosesTheScreen() throws Exception {
        MainFragmentActivity main = signIn("offline@example.com");
        // The property is saved here and restored in finally, so later tests keep reaching the
        // backend.
        String baseUrl = System.getProperty("coupon.baseUrl");
        System.setProperty("coupon.baseUrl", "http://127.0.0.1:9/");
        try {
            // An AppPrefs is built after each change to the property: once while the base URL
            // points at a port on loopback that does not answer, and once after it is restored.
            new AppPrefs(main);
            redeem(main, "WELCOME10");
            waitForMessageDialog();
        } finally {
            System.setProperty("coupon.baseUrl", baseUrl);
            new AppPrefs(main);
        }
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.internet_connection_msg), message(warning));
        warning.findViewById(R.id.btChange).performClick();
        // OK on the no-connection warning finishes the main screen; it does not return to sign-in.
        assertTrue(main.isFinishing());

        // Without any network the sign-in screen warns at once.
        setNetwork(-1);
        // setNetwork comes from AppTestBase and was called just above; with that network state,
        // the login screen shows the warning during setup, before any click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(login.getString(R.string.internet_connection_msg), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        assertTrue(login.isFinishing());
    }

    // ---- jobs 8 and 9: about page, back and exit ----

    @Test
    public void aboutFromEveryEntryAndBackPopsThenAsksToExit() throws Exception {
        MainFragmentActivity main = signIn("about@example.com");
        // The same about page is reached from the options menu, the title bar's popup menu and the
        // drawer row.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        idle();
        assertTrue(frame(main) instanceof AboutFragment);
        // Back pops the about page off the back stack and returns to the front page.
        main.onBackPressed();
        idle();
        assertTrue(frame(main) instanceof FrontPageFragment);

        main.findViewById(R.id.subMenuIV).performClick();
        // The popup is opened by the sub-menu icon, and its about item is fired through its menu
        // by id.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_about, 0);
        idle();
        assertTrue(frame(main) instanceof AboutFragment);
        assertTrue(open(main, R.id.row_about) instanceof AboutFragment);

        // The drawer takes back first.
        main.findViewById(R.id.menuIV).performClick();
        settleDrawer(main);
        // With the drawer open, back only closes the drawer; the about page stays in the frame.
        main.onBackPressed();
        settleDrawer(main);
        assertFalse(main.menuFragment.isDrawerOpen());
        assertTrue(frame(main) instanceof AboutFragment);

        // The exit prompt only appears once the back stack is empty, so every page entry is popped
        // first.
        while (main.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            main.onBackPressed();
            idle();
        }
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The exit message is built as exit_msg, a space, the app name and a question mark.
        assertEquals(main.getString(R.string.exit_msg) + " " + main.getString(R.string.app_name) + "?", message(exit));
        exit.findViewById(R.id.btCancel).performClick();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        // Confirming with btChange finishes the main screen.
        assertTrue(main.isFinishing());
    }

    // ---- job 10: title bar rows and floating buttons ----

    @Test
    public void titleBarRowsAndFloatingButtonsWithLowBalance() throws Exception {
        MainFragmentActivity main = signIn("titlebar@example.com");
        // The wallet and data rows each open a dialog with their own title; the referral row opens
        // a page instead.
        main.findViewById(R.id.walletTR).performClick();
        assertEquals(main.getString(R.string.wallet), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.dataTR).performClick();
        assertEquals(main.getString(R.string.data), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.referralTR).performClick();
        idle();
        assertTrue(frame(main) instanceof ReferralPage);

        View fab = main.findViewById(R.id.fab), wallet = main.findViewById(R.id.fab1), offers = main.findViewById(R.id.fab2);
        fab.performClick();
        // Two seconds of idle lets the expand animation end before the visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, wallet.getVisibility());
        assertEquals(View.VISIBLE, offers.getVisibility());
        wallet.performClick();
        assertEquals(main.getString(R.string.wallet), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        offers.performClick();
        // With this account's low balance, the offers button also opens the wallet dialog, not an
        // offers page.
        assertEquals(main.getString(R.string.wallet), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second click on the main button hides both mini buttons again.
        assertEquals(View.GONE, wallet.getVisibility());
        assertEquals(View.GONE, offers.getVisibility());
    }

    // ---- job 11: activity results ----

    @Test
    public void activityResultsReachSocialPageAndWalletDialog() throws Exception {
        MainFragmentActivity main = signIn("results@example.com");
        main.findViewById(R.id.walletTR).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // A cancelled result for request code 1000 reaches the main screen, which shows the
        // must-pick-an-account toast.
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals("You must pick an account", ShadowToast.getTextOfLatestToast());

        // As the social offer row opens it.
        SocialFragment.socialType = "share";
        main.showFragment(new SocialFragment(), true);
        idle();
        // A cancelled result for request code 5534 reaches the social page, which reports that
        // nothing was posted.
        shadowOf(main).callOnActivityResult(5534, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.msg_not_posted), ShadowToast.getTextOfLatestToast());
    }

    // ---- the version check's location ----

    @Test
    public void versionCheckWaitsForTheFirstGpsFixAndAQuickExitStartsNoUpdates() throws Exception {
        ActivityController<MainFragmentActivity> controller = signInFrom(null, "location@example.com");
        MainFragmentActivity main = controller.get();
        // A versionCode of 0 makes the installed app count as older than the server's version, so
        // the check has an update to offer.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 0;
        LocationManager location = gpsOnly(main);
        // Five seconds of idle is enough for the check to start, and with GPS on but no fix it
        // registers a listener and waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // GPS on with no fix yet: the check runs once the first fix comes.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6);
        fix.setLongitude(77.2);
        shadowOf(location).simulateLocation(fix);
        waitForMessageDialog();
        assertEquals(main.getString(R.string.new_version_update), message(ShadowDialog.getLatestDialog()));
        // The listener is removed once the fix is used, so only one fix triggers the check.
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());

        // A main screen closed within 4 s of its start leaves no location updates running.
        ActivityController<MainFragmentActivity> quick = signInFrom(null, "location@example.com");
        LocationManager quickLocation = gpsOnly(quick.get());
        // The screen is destroyed before the 5 s idle; no listener may be left registered
        // afterwards.
        quick.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(quickLocation).getLocationUpdateListeners().isEmpty());
    }

    /** The screen's location: GPS on with no fix yet, the network's location off. */
    private static LocationManager gpsOnly(MainFragmentActivity main) {
        // GPS is enabled with a null last-known location, so the screen cannot use a cached fix
        // and must wait for a live one.
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        return location;
    }

    // ---- helpers ----

    /** Sign-in from a launch intent (null: the launcher's), returning the main screen's controller. */
    private static ActivityController<MainFragmentActivity> signInFrom(Intent launch, String account) throws Exception {
        // A null launch intent builds the login screen with the default intent, as a launcher
        // start gives it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        final ShadowActivity shadow = shadowOf(login);
        // The pending chooser request is answered with the account name, as AccountManager's
        // chooser returns it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Clears the chooser request so that peekNextStartedActivity below only sees what the
        // sign-in click starts.
        shadow.clearNextStartedActivities();
        login.findViewById(R.id.btSignin).performClick();
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        final ActivityController<MainFragmentActivity> controller =
                Robolectric.buildActivity(MainFragmentActivity.class, shadow.getNextStartedActivity()).setup();
        // A filled balance view marks the profile call as done, so tests start from a loaded main
        // screen.
        waitFor(() -> text(controller.get(), R.id.balanceTV).length() > 0);
        return controller;
    }

    /** Clicks a drawer view and returns the page it shows. */
    private static Fragment open(MainFragmentActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
        return frame(main);
    }

    private static void redeem(MainFragmentActivity main, String code) {
        ((EditText) main.findViewById(R.id.couponET)).setText(code);
        main.findViewById(R.id.couponEnter).performClick();
    }

    private static void assertBackAtSignIn(MainFragmentActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout-type exits reset the stored email to an empty string; a missing key would read as
        // null here and fail the check.
        assertEquals("", main.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("email", null));
    }

    /** Runs the drawer's slide to its end, as frames drawn on a device do. */
    private static void settleDrawer(MainFragmentActivity main) {
        // Sixty 16 ms steps advance the clock about 960 ms, and computeScroll moves the drawer one
        // step after each, so the slide ends open or closed.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        idle();
    }

    /** Waits until the latest dialog shown is a message dialog, not the progress shown while a call runs. */
    /** Signs in with an older version installed and location off (the check runs at once), until the check's dialog shows. */
    private static ActivityController<MainFragmentActivity> versionChecked(String account) throws Exception {
        // Location is turned fully off here, so the check does not wait for a fix; the 5 s idle
        // lets it start its request.
        ActivityController<MainFragmentActivity> controller = signInFrom(null, account);
        MainFragmentActivity main = controller.get();
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 0;
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForMessageDialog();
        return controller;
    }

    private static void waitForMessageDialog() throws Exception {
        // Only message dialogs have the tvoldpass view, so this holds until a message dialog is
        // showing, not the progress dialog shown during a call.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass) != null);
    }

    private static String message(Dialog dialog) {
        // tvoldpass is the message text view in these dialogs; dialogs without it throw a
        // NullPointerException here.
        return ((TextView) dialog.findViewById(R.id.tvoldpass)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // dialogTitle holds the title in the wallet and data dialogs that the tests read.
        return ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString();
    }
}
