/*
 * Drives the social tasks page under Robolectric through a signed-in main activity. Before each
 * test, reset clears the page's static state and the Facebook SDK singletons. open then signs in,
 * clicks a promo row on the task tab through clickPromo and find, and waits until the page's list
 * fills or its empty text shows. row lays out the page's list and finds a task row by name. The
 * network helpers (shareRequest, facebookLogin, tweet, plusShare) take the for-result starts the
 * app makes and return the intents the tests answer; rewards are read from the message dialog that
 * waitForDialog finds.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Issue 11: the social tasks page (SocialFragment), opened from the task tab's "Share and earn" promo rows, and
 * sharing on Facebook (the real SDK), Twitter and Google+ (stand-ins) and through the system share sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends AppTestBase {

    /**
     * The signed-in activity, replaced whenever signInWith runs; every lookup of started
     * activities and every fed-back result goes through its shadow.
     */
    private MainFragmentActivity main;
    /**
     * Set only by open; row reads this page's view, so a test that goes back and reopens the page
     * must call open again before row.
     */
    private SocialFragment page;

    @Before
    public void reset() {
        // These statics outlive a test in the same JVM, so they are cleared here;
        // unknownNetworkClosesThePage reads mode right after a promo click and would otherwise see
        // a value left by an earlier test.
        SocialFragment.socialType = null;
        SocialFragment.mode = 0;
        // Static as well, so it is reset to stop a value set during an earlier test from carrying
        // over.
        MainFragmentActivity.isBackStackManaged = false;
        // Each test has a new Application, but the Facebook SDK's singletons would keep the last one's.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        // Clearing these singletons makes the SDK build them again against this test's
        // Application, so a token set in one test is not current in the next;
        // facebookCancelAndErrorToasts needs to start with no token.
        ReflectionHelpers.setStaticField(AccessTokenManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        // facebookLogin swaps in a collecting executor; clearing it lets the SDK fall back to its
        // own executor, so later tests' Graph tasks run instead of piling up in an old list.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "executor", null);
        // Granted on install from the manifest, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // At start the SDK's FacebookInitProvider (from its AAR manifest) initialises it.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /** The user signed in to Facebook before: the SDK holds a token. */
    private static void facebookToken() {
        // Only a current token matters to the page: with one, the row hides its login button and
        // shows Share. The remaining constructor arguments are left null.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1001",
                null, null, null, null, null));
    }

    /** J29 + J33: the list shows the task with its currency reward; Share earns it and offers the link. */
    @Test
    public void genericShareEarnsRewardAndSharesLink() throws Exception {
        // Passing an account makes open sign in first, so main and page are fresh for this test.
        open("social-share@example.com", "Share with friends");
        View row = row("Tell a friend");
        assertEquals("Share the app with a friend", text(row, R.id.tvDetails));
        // The reward column joins the currency prefix and the amount; the same 1 comes back in the
        // balance message below.
        assertEquals("Rs 1", text(row, R.id.tvreward));
        // Share first asks the server to credit the task; the dialog it brings up carries the link
        // that the share intent will send.
        row.findViewById(R.id.btSelect).performClick();
        Dialog dialog = waitForDialog("1 added to your balance");
        // Only the end of the text is checked; the link is what the share intent must carry.
        assertTrue(text(dialog, R.id.tvoldpass).endsWith("https://coupon.example/p/t2"));
        // This button closes the dialog and also starts the system share intent, which the next
        // lines check by action, text and subject.
        dialog.findViewById(R.id.btChange).performClick();
        // getNextStartedActivity removes the start from the queue, so a later call sees only
        // starts made after this one.
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try the Coupon app\nhttps://coupon.example/p/t2", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("MojoTheApp", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(dialog.isShowing());

        // A second share of the same task: status "0", the server's message in a plain dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The 5 s idle just before covers the time a tap holds the Share button, so this second
        // click reaches the app; the server now answers with status 0, and its message shows in a
        // plain dialog.
        row.findViewById(R.id.btSelect).performClick();
        waitForDialog("You have already done this task.");

        // Reopened, the done task is gone and the page says there is nothing left.
        main.onBackPressed();
        // A null account keeps the current session and only reopens the page, whose list the
        // server now sends without the task done above.
        open(null, "Share with friends");
        // The page's root holds the ListView at index 0 and the empty-text view at index 1; open
        // and row depend on the same order.
        TextView empty = (TextView) ((ViewGroup) page.getView()).getChildAt(1);
        assertEquals(main.getString(R.string.notask_available), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** J30: with a token, Share opens the Facebook share dialog; its success earns the reward through the server. */
    @Test
    public void facebookShareEarnsReward() throws Exception {
        // The token has to exist before the page builds its rows, because each row picks between
        // login button and Share when it is shown.
        facebookToken();
        open("social-fb@example.com", "Share on Facebook");
        View row = row("Like our page");
        assertEquals(View.GONE, row.findViewById(R.id.login_button).getVisibility());
        row.findViewById(R.id.btSelect).performClick();
        // shareRequest takes the start and checks its request code before the result is fed back
        // against the same intent.
        Intent request = shareRequest();
        Bundle results = new Bundle();
        // The SDK treats any completion gesture but cancel as a finished share; the post id goes
        // along with it, and the cancel case below sends the gesture cancel instead.
        results.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post");
        results.putString("postId", "99_1");
        // createProtocolResultIntent wraps the bundle as the SDK's own protocol reply, so the
        // SDK's callback runs and the app then asks the server to credit the task.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(request, results, null));
        // 2 is this task's reward, so the balance message shows that the server credited the
        // Facebook task.
        waitForDialog("2 added to your balance");
    }

    /** J30: without a token the row offers Facebook login; a cancelled login, share or a failed share only tell so. */
    @Test
    public void facebookCancelAndErrorToasts() throws Exception {
        // No token exists here because reset cleared the SDK's token manager, so the row should
        // offer login.
        open("social-fb-cancel@example.com", "Share on Facebook");
        View row = row("Like our page");
        View login = row.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        // Without a token only the login button can be used; Share is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.btSelect).getVisibility());
        login.performClick();
        ShadowActivity.IntentForResult loginRequest = shadowOf(main).getNextStartedActivityForResult();
        // The login start must carry the SDK's login request code for the cancelled result fed
        // back next to reach the SDK's callback.
        assertEquals(64206, loginRequest.requestCode);
        // A cancelled result with no data is what backing out of the login screen returns, and the
        // app reports it with a toast.
        shadowOf(main).receiveResult(loginRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast());

        // A token is now set directly, and the page is reopened after back so that its row shows
        // Share instead of login.
        facebookToken();
        // Lets the queued work from the login round settle before the page is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.onBackPressed();
        open(null, "Share on Facebook");
        row = row("Like our page");
        row.findViewById(R.id.btSelect).performClick();
        Intent request = shareRequest();
        Bundle cancel = new Bundle();
        cancel.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "cancel");
        // The gesture cancel makes the SDK report a cancelled share, which the app only reports in
        // a toast.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(request, cancel, null));
        assertEquals("Facebook sharing cancelled.", ShadowToast.getTextOfLatestToast());

        // Waits out the 5 s the previous tap held the button, so the next click starts a new
        // share.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        row.findViewById(R.id.btSelect).performClick();
        request = shareRequest();
        // A reply with no result bundle but an exception makes the SDK report an error rather than
        // a cancel.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(request, null, new FacebookException("network")));
        assertEquals("Sharing on Facebook failed. Try Again", ShadowToast.getTextOfLatestToast());
    }

    /** J30: a Facebook login sends the profile the Graph "me" request answers to the server. */
    @Test
    public void facebookLoginPostsProfile() throws Exception {
        open("social-fb-login@example.com", "Share on Facebook");
        // facebookLogin returns the app's Graph me request without running it, so the test decides
        // what the request answers.
        GraphRequest me = facebookLogin();
        // These are the fields the app reads; the assertion below expects name stored as fullName
        // and birthday stored as dob.
        JSONObject profile = new JSONObject().put("id", "1001").put("name", "Fay Book")
                .put("email", "fay@example.com").put("gender", "female").put("birthday", "02/03/1990");
        // GraphResponse's constructor is not public, so it is called by reflection with the
        // request, a null connection, the raw text and the parsed object, the form a successful
        // reply takes.
        me.getCallback().onCompleted(ReflectionHelpers.callConstructor(GraphResponse.class,
                ClassParameter.from(GraphRequest.class, me), ClassParameter.from(HttpURLConnection.class, null),
                ClassParameter.from(String.class, profile.toString()), ClassParameter.from(JSONObject.class, profile)));
        // The app posts the profile to the server asynchronously, so the test waits until the
        // server's social record gains a facebook entry.
        waitFor(() -> serverProfile(main).getJSONObject("social").has("facebook"));
        JSONObject stored = serverProfile(main).getJSONObject("social").getJSONObject("facebook");
        // Joining the four stored fields with | checks the whole mapping in one assertion.
        assertEquals("Fay Book|fay@example.com|female|02/03/1990", stored.getString("fullName") + "|"
                + stored.getString("email") + "|" + stored.getString("gender") + "|" + stored.getString("dob"));
    }

    /** J30: a Facebook login whose Graph "me" request fails for want of a network posts no profile and is no crash. */
    @Test
    public void facebookProfileRequestFailurePostsNothing() throws Exception {
        open("social-fb-nonet@example.com", "Share on Facebook");
        GraphRequest me = facebookLogin();
        // The SDK's answer to a request that could not connect: an error and no object.
        FacebookRequestError error = ReflectionHelpers.callConstructor(FacebookRequestError.class,
                ClassParameter.from(HttpURLConnection.class, null), ClassParameter.from(Exception.class, new IOException("no network")));
        // A response built only from an error holds no JSON object, so the app's callback gets no
        // profile to send.
        me.getCallback().onCompleted(ReflectionHelpers.callConstructor(GraphResponse.class, ClassParameter.from(GraphRequest.class, me),
                ClassParameter.from(HttpURLConnection.class, null), ClassParameter.from(FacebookRequestError.class, error)));
        // Gives any post the callback might start time to run before the server is read.
        idle();
        assertFalse(serverProfile(main).getJSONObject("social").has("facebook"));
        // The page still being current shows that the failed reply did not close or crash it.
        assertTrue(main.getCurrentFragment() instanceof SocialFragment);
    }

    /**
     * The row's Facebook login succeeds; returns the app's Graph "me" request. Facebook can't be reached here: the
     * SDK's Graph tasks are held back, and the tests answer the request with the SDK's own GraphResponse.
     */
    private GraphRequest facebookLogin() throws Exception {
        // Tasks the SDK hands to its executor are collected here rather than run, so nothing
        // reaches the network and the me request can be picked out of the list.
        List<Runnable> tasks = new ArrayList<>();
        FacebookSdk.setExecutor(tasks::add);
        row("Like our page").findViewById(R.id.login_button).performClick();
        // The login screen's intent carries the SDK's login request in a bundle under the login
        // fragment's key; a result must be built from that same request object.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token with the public_profile permission, as a finished login would grant.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1001",
                Collections.singleton("public_profile"), null, null, null, null);
        // The login result type is not public API, so its createTokenResult factory is called by
        // reflection through the request's own class loader, pairing the original request with the
        // token.
        Parcelable result = ReflectionHelpers.callStaticMethod(request.getClass().getClassLoader(),
                "com.facebook.login.LoginClient$Result", "createTokenResult",
                ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
        // Returning the result under the login fragment's result key lets the SDK finish the login
        // and set the token. The app's callback then issues its me request onto the collecting
        // executor.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));

        // Stays null if no collected task asks for a birthday field; the caller then has no
        // request to answer.
        GraphRequest me = null;
        for (Runnable task : tasks) {
            // AsyncTask hands its executor an inner runnable whose outer instance, this$0, is the
            // task itself; only GraphRequestAsyncTask instances carry Graph requests.
            if (task.getClass().getEnclosingClass() == AsyncTask.class
                    && ReflectionHelpers.getField(task, "this$0") instanceof GraphRequestAsyncTask) {
                // The task's requests field holds the batch it would send; the app's me request is
                // its first entry.
                GraphRequestBatch batch = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "this$0"), "requests");
                // Other Graph tasks can be queued during login; the one asking for a birthday
                // field is taken as the app's profile request, and if several match, the last one
                // wins.
                if (batch.get(0).getParameters().getString("fields", "").contains("birthday")) {
                    me = batch.get(0);
                }
            }
        }
        return me;
    }

    /** J31: Share signs in with Twitter and posts the profile, opens the tweet composer, and a posted tweet earns the reward. */
    @Test
    public void twitterTweetEarnsReward() throws Exception {
        open("social-tw@example.com", "Tweet about us");
        View row = row("Tweet about us");
        // tweet signs in on the login screen and returns the composer intent; that sign-in also
        // starts the profile post checked next.
        Intent composer = tweet(row);
        waitFor(() -> serverProfile(main).getJSONObject("social").has("twitter"));
        assertEquals("coupon_fan", serverProfile(main).getJSONObject("social").getJSONObject("twitter").getString("fullName"));
        // The composer is started with a URI whose text and url query parameters carry the task's
        // message and picture link.
        assertEquals("Coupon on Twitter", composer.getData().getQueryParameter("text"));
        assertTrue(composer.getData().getQueryParameter("url").endsWith("/img/t3.png"));
        // answer runs the composer screen for this intent and taps its Tweet button; the result
        // that comes back makes the app credit the task with 3.
        answer(main, composer, screen -> tap(decor(screen), "Tweet"));
        waitForDialog("3 added to your balance");
    }

    /** J31: a composer closed without tweeting earns nothing. */
    @Test
    public void twitterTweetNotPostedFails() throws Exception {
        open("social-tw-cancel@example.com", "Tweet about us");
        Intent composer = tweet(row("Tweet about us"));
        // Backing out of the composer returns with nothing posted, which the app reports with its
        // sharing-failed toast and no credit.
        answer(main, composer, Activity::onBackPressed);
        assertEquals(main.getString(R.string.sharing_failed), ShadowToast.getTextOfLatestToast());
    }

    /** J32: without a Google account the row signs in first (5533); then the picture share (5534) earns the reward. */
    @Test
    public void googlePlusSignInThenShareEarnsReward() throws Exception {
        open("social-gp@example.com", "Share on Google+");
        View row = row("Plus one us");
        // Without a com.google account on the device the row shows its sign-in button.
        View signIn = row.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        // The sign-in is started through an IntentSender for request 5533, so it is checked with
        // getLastIntentSenderRequest rather than the started-activity queue.
        assertEquals(5533, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // The account is added before the result arrives, so the app finds it when 5533 comes back
        // OK.
        shadowOf(AccountManager.get(main)).addAccount(new Account("gp@example.com", "com.google"));
        // No activity intent was started to answer, so the result is delivered straight to
        // onActivityResult.
        shadowOf(main).callOnActivityResult(5533, Activity.RESULT_OK, null);
        Intent share = plusShare();
        // image/jpg is the type declared on the intent; plusShare separately checks that the
        // file's bytes are JPEG.
        assertEquals("image/jpg", share.getType());
        assertEquals("Coupon on Google+", share.getStringExtra(Intent.EXTRA_TEXT));
        answer(main, share, screen -> tap(decor(screen), "Post"));
        waitForDialog("4 added to your balance");
        // The profile post can land after the reward dialog, so it is waited for on its own; the
        // account name becomes fullName.
        waitFor(() -> serverProfile(main).getJSONObject("social").has("gplus"));
        assertEquals("gp@example.com", serverProfile(main).getJSONObject("social").getJSONObject("gplus").getString("fullName"));
    }

    /** J32: once connected the row shares at once; a share not posted earns nothing. */
    @Test
    public void googlePlusShareNotPosted() throws Exception {
        // Signs in without opening the page, so the account added next exists before the page
        // builds its rows.
        signInWith("social-gp-cancel@example.com");
        shadowOf(AccountManager.get(main)).addAccount(new Account("gp2@example.com", "com.google"));
        open(null, "Share on Google+");
        View row = row("Plus one us");
        // With a Google account present the row skips sign-in, and Share starts the picture share
        // at once.
        assertEquals(View.GONE, row.findViewById(R.id.sign_in_button).getVisibility());
        row.findViewById(R.id.btSelect).performClick();
        answer(main, plusShare(), Activity::onBackPressed);
        assertEquals(main.getString(R.string.msg_not_posted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Back before the task list's reply, or right after Share (before its reply and the 5 s the tap holds the
     * button), leaves the page without a crash when the replies and the button's release come.
     */
    @Test
    public void leavingBeforeTheRepliesComeIsNoCrash() throws Exception {
        signInWith("social-leave@example.com");
        // clickPromo does not wait for the page's list, so back comes while the task-list request
        // is still out.
        clickPromo("Share with friends");
        // Runs the pending fragment commit now, so the page is attached before it is left.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getCurrentFragment() instanceof SocialFragment);
        leaveAndSettle();

        open(null, "Share with friends");
        // This tap sends the share request and holds the button; leaving at once means its reply
        // and the button's release reach a page that is gone.
        row("Tell a friend").findViewById(R.id.btSelect).performClick();
        leaveAndSettle();
        // Back at the front page shows the back stack unwound without the late replies crashing
        // the activity.
        assertTrue(frame(main) instanceof FrontPageFragment);
    }

    /** Back; then the server's replies arrive and the 5 s of a tapped button pass. */
    private void leaveAndSettle() throws Exception {
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // A wall-clock second gives replies from other threads time to arrive, since running the
        // looper's clock alone does not wait for them.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Then 5 s of looper time run the delayed release of the tapped button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** J29: a promo of a network this app version does not know leaves the social type empty; the page closes itself. */
    @Test
    public void unknownNetworkClosesThePage() throws Exception {
        signInWith("social-none@example.com");
        // A promo for a network the page has no handling for.
        clickPromo("Share on Pinterest");
        // The click still sets mode to 5, even though no social type matches.
        assertEquals(5, SocialFragment.mode);
        // The page's closing shows as an empty back stack with the front page back in the frame.
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0
                && main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FrontPageFragment);
    }

    private void signInWith(String account) throws Exception {
        // Replaces main with a newly signed-in activity; page is left as it is, so open must
        // follow before row is used.
        main = signIn(account);
    }

    /** Signs in (unless account is null), then opens the task tab's promo row with the given text. */
    private void open(String account, String promo) throws Exception {
        // A null account keeps the current main, for reopening the page after back.
        if (account != null) {
            signInWith(account);
        }
        clickPromo(promo);
        // The page is created asynchronously after the click, so open waits for it to become
        // current before reading its view.
        waitFor(() -> main.getCurrentFragment() instanceof SocialFragment);
        page = (SocialFragment) main.getCurrentFragment();
        final ListView rows = (ListView) ((ViewGroup) page.getView()).getChildAt(0);
        final View empty = ((ViewGroup) page.getView()).getChildAt(1);
        // The list fills from a server reply; either rows appearing or the empty text turning
        // visible means the reply has arrived.
        waitFor(() -> rows.getAdapter().getCount() > 0 || empty.getVisibility() == View.VISIBLE);
    }

    /** Clicks the promo row with the text in the task tab's "Share and earn" group. */
    private void clickPromo(String promo) throws Exception {
        // After sign-in or back the front page may not be in the frame yet.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FrontPageFragment);
        final FrontPageFragment front = (FrontPageFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The click needs a task list that has items and is enabled; until then it is polled.
        waitFor(() -> front.newFragment != null && front.newFragment.taskList.getAdapter() != null
                && front.newFragment.taskList.getAdapter().getItemCount() > 0 && front.newFragment.taskList.isEnabled());
        RecyclerView list = front.newFragment.taskList;
        // Promo rows are children of the Share and earn group; if the group is collapsed no row
        // shows the text, so the group row is tapped to expand it and the search runs again.
        View child = find(list, R.id.tvDetails, promo);
        if (child == null) {
            find(list, R.id.descTV, "Share and earn").findViewById(R.id.taskRowRL).performClick();
            child = find(list, R.id.tvDetails, promo);
        }
        // If the promo is still not found, child is null and this click throws.
        child.findViewById(R.id.parentLL).performClick();
    }

    /** The row of the group (or child) list whose view with the id shows the text, after a fresh layout. */
    private static View find(RecyclerView list, int id, String text) {
        // RecyclerView creates child views only during layout, so each search measures it and lays
        // it out on a 1080 by 4000 area, tall enough for the rows to exist as children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Rows without a view of this id are skipped; the cast assumes the id names a
            // TextView.
            if (view != null && text.equals(((TextView) view).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The social page's row showing the task name. */
    private View row(String name) {
        ListView rows = (ListView) ((ViewGroup) page.getView()).getChildAt(0);
        // An exact 1080 width, an unspecified height and then a 2000-pixel layout make the
        // ListView create its row views; a row below that height would not be a child and would
        // not be found.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 1080, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.tvApp))) {
                return rows.getChildAt(i);
            }
        }
        // The failure names the missing row, rather than letting a null view fail later.
        throw new AssertionError("no row " + name);
    }

    /** The Facebook share dialog the SDK started (request 64207). */
    private Intent shareRequest() {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The share dialog's request code is checked before the intent is returned for the reply.
        assertEquals(64207, request.requestCode);
        return request.intent;
    }

    /** Share on a Twitter row: the user signs in on Twitter's screen (140), and the tweet composer comes up (141). */
    private Intent tweet(View row) throws Exception {
        row.findViewById(R.id.btSelect).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(140, login.requestCode);
        // answer runs the sign-in screen for this intent: it types the user name and taps Sign in,
        // after which the app posts the profile and starts the composer.
        answer(main, login.intent, screen -> {
            ((TextView) screen.findViewById(android.R.id.edit)).setText("coupon_fan");
            tap(decor(screen), "Sign in");
        });
        ShadowActivity.IntentForResult composer = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared; when a fragment starts an activity, the support
        // library keeps the request code there and puts the fragment's index in the upper bits.
        assertEquals(141, composer.requestCode & 0xffff);
        return composer.intent;
    }

    /** The Google+ share the worker thread starts (5534) once the picture is downloaded, with the picture attached. */
    private Intent plusShare() throws Exception {
        // The newest start is the share's; until the worker thread gets there, it is the sign-in's start of this screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                && (shadowOf(main).peekNextStartedActivityForResult().requestCode & 0xffff) == 5534);
        // The share is taken off the queue only once the loop above has seen it, so the next start
        // the test reads belongs to the screen that follows.
        ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        // The picture is attached as a file URI, whose path is opened to check the download.
        String picture = ((Uri) share.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // guessContentTypeFromStream reads the first bytes and needs mark and reset, hence the
        // buffered stream; this checks the downloaded content rather than the intent's declared
        // type.
        assertEquals("image/jpeg", URLConnection.guessContentTypeFromStream(new BufferedInputStream(new FileInputStream(picture))));
        return share.intent;
    }

    /** Waits for the server's answer in a shown message dialog whose text contains the words. */
    private static Dialog waitForDialog(final String words) throws Exception {
        // A one-element array lets the lambda hand back the dialog it found, since a lambda cannot
        // assign a local variable.
        final Dialog[] found = new Dialog[1];
        // Only dialogs holding the tvoldpass text view are considered, and their text must contain
        // the words.
        waitFor(() -> (found[0] = newestDialog(dialog -> dialog.findViewById(R.id.tvoldpass) != null
                && text(dialog, R.id.tvoldpass).contains(words))) != null);
        return found[0];
    }
}
