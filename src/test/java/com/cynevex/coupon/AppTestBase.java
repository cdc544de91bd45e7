/*
 * Base class for Robolectric tests that drive the real screens against a local backend. It starts
 * the backend before each test class, and before every test it puts the device on Wi-Fi and clears
 * the fake traffic counters. Tests normally begin with signIn, which opens the sign-in screen,
 * answers its account chooser, taps sign-in and builds the main screen it starts. After that,
 * waitFor and idle drive the main looper until server answers arrive. The remaining helpers find
 * texts, dialogs and tappable views, answer started activities, install launchable packages, and
 * read the backend's outbox or the signed-in profile over HTTP.
 */
package com.cynevex.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynevex.coupon.utils.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import backend.BackendServer;

/**
 * Runs the app from its launcher entry against the backend stand-in, which it starts once per JVM on the port of
 * the coupon.baseUrl setting (see pom.xml). Each test signs in its own account, so state does not leak between tests.
 */
public abstract class AppTestBase {

    /**
     * The device's per-app traffic counters, which Robolectric does not keep: bytes by uid, -1 (unsupported) for
     * an app with none set. robolectric.properties puts it in place for every test.
     */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Shared by every test in the JVM; onWifi clears it before each test, so counters set in
         * one test never carry into the next.
         */
        public static final Map<Integer, Long> bytes = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // A uid with no entry reports −1, the value TrafficStats uses for unsupported.
            return bytes.getOrDefault(uid, -1L);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Sent bytes are always 0 for a known uid, so an app's total traffic equals its
            // received value; an entry of 3200000 gives rx 3200000 and tx 0.
            return bytes.containsKey(uid) ? 0 : -1;
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // Only the port is taken from the base URL; a URI with no explicit port gives −1.
        BackendServer.start(URI.create(System.getProperty("coupon.baseUrl")).getPort());
    }

    /** The device is on Wi-Fi, with mobile data off, as a phone reports it. */
    @Before
    public void onWifi() {
        // The counters are cleared before the network is set, so each test begins with no traffic
        // recorded for any app.
        UidTraffic.bytes.clear();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Connects the given network type (TYPE_WIFI or TYPE_MOBILE) and disconnects the other. */
    public static void setNetwork(int connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types are rewritten on every call, so switching networks always leaves exactly one
        // of them connected.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // The arguments are: no detailed state, the type, subtype 0, available, and connected
            // only for the requested type.
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, type == connected);
            // The type name is written directly through reflection, so code that reads getTypeName
            // sees "WIFI" or "MOBILE".
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == connected) {
                // Only the connected network becomes the active one; the other stays registered by
                // type but disconnected.
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
    }

    /** Runs the main looper until the condition holds; the app's server answers arrive there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s deadline is measured in real time, not looper time, because server answers come
        // from other threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Due looper work runs before each check, so a condition that holds after the first
            // idle returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so work done in the final idle still
            // counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // The short sleep gives background threads time to post their answers before the
            // looper is idled again.
            Thread.sleep(20);
        }
    }

    /** Starts LoginActivity as the launcher does, answers its account chooser with the account. */
    public static LoginActivity openLogin(String account) {
        // setup() takes the activity through create, start and resume, which is when it launches
        // its account chooser.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        // This takes the chooser the activity started for a result; if none was started, the
        // lookup fails here.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The reply carries the account under KEY_ACCOUNT_NAME, the key AccountManager's chooser
        // uses.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Clearing here means later checks see only activities started after sign-in begins.
        shadow.clearNextStartedActivities();
        return login;
    }

    /** Signs the account in through the sign-in screen and opens the main screen it starts. */
    public static MainFragmentActivity signIn(String account) throws Exception {
        final LoginActivity login = openLogin(account);
        login.findViewById(R.id.btSignin).performClick();
        // Peeking leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        // The main screen is built from the exact intent LoginActivity started, so it receives
        // whatever extras sign-in passed along.
        final MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        // The balance text becomes non-empty once the profile answer has been shown, which marks
        // the main screen as loaded.
        waitFor(() -> ((TextView) activity.findViewById(R.id.balanceTV)).getText().length() > 0);
        return activity;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the main screen shows in its frame. */
    public static Fragment frame(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Measures and lays the view (a list) out on a phone-sized screen, tall enough to hold every row. */
    public static <T extends View> T layOut(T view) {
        // 1080 × 8000 px with EXACTLY specs: the great height lets a RecyclerView bind every row,
        // so getChildAt(i) reaches row i.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
        return view;
    }

    /** The text of the TextView with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id in the dialog. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts the user sees under the view, trimmed, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE hides its whole subtree, whatever its children's own
        // visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Empty or blank texts are dropped, so the list holds only words that actually appear
            // on screen.
            if (!text.isEmpty()) {
                out.add(text);
            }
        } else if (view instanceof ViewGroup) {
            // Depth-first in child order, which gives top-to-bottom order for vertical layouts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The newest dialog on screen that passes the check, or null. */
    public static Dialog newestDialog(Predicate<Dialog> check) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The list is walked from its end, so the newest match wins; dismissed dialogs stay in the
        // list, which is why isShowing is checked as well.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && check.test(dialogs.get(i))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The newest dialog on screen that has the view, or null. */
    public static Dialog dialogWithView(int id) {
        return newestDialog(dialog -> dialog.findViewById(id) != null);
    }

    /** The newest dialog on screen with a view showing the text, or null. */
    public static Dialog dialogShowing(String text) {
        // A match needs a whole trimmed text equal to the given one; a longer text that merely
        // contains it does not match.
        return newestDialog(dialog -> texts(decor(dialog)).contains(text));
    }

    /** The whole window of the dialog. */
    public static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The whole window of the screen. */
    public static View decor(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** In the phone verification's dialog (the Digits stand-in), the user types the number and taps Verify. */
    public static void enterPhoneNumber(String number) {
        // If no such dialog is showing, the null result makes the next line fail.
        Dialog digits = dialogShowing("Verify your phone number");
        ((EditText) digits.findViewById(android.R.id.edit)).setText(number);
        tap(decor(digits), "Verify");
    }

    /**
     * Opens the screen the caller started for a result, as the system does, lets the user act on it until it closes,
     * and hands its result back to the caller.
     */
    public static void answer(Activity caller, Intent request, Consumer<Activity> user) throws Exception {
        // The screen's class comes from the request's component, so the request has to name its
        // target explicitly.
        Activity screen = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                .asSubclass(Activity.class), request).setup().get();
        user.accept(screen);
        // The action passed in has to make the screen finish; otherwise it has no result to hand
        // back.
        if (!screen.isFinishing()) {
            throw new AssertionError(screen.getClass().getSimpleName() + " is still open");
        }
        // The result code and data are passed to the caller's onActivityResult, as the system does
        // when a started screen closes.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Taps the view showing the text, or the nearest one above it that takes taps. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        // Parents are walked upward until one has a click listener, so tapping a label inside a
        // row clicks the row itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling afterwards runs whatever the click posted, such as fragment transactions, before
        // the test continues.
        idle();
    }

    /** The visible TextView under the view whose trimmed text is the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first match in depth-first order wins, and a match must equal the whole trimmed
        // text.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Installs an app with a launcher entry, first installed the given days ago. */
    public static void install(String packageName, int daysAgo) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The L suffix keeps the product in long arithmetic; 4 days gives 345600000 ms before now.
        info.firstInstallTime = System.currentTimeMillis() - daysAgo * 86400000L;
        shadowOf(pm).installPackage(info);
        // The launcher entry is a component named after the package plus ".Main".
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets launch-intent lookups for this package find the entry, so
        // the app can be started.
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    }

    /** What the backend has sent out (texts and mails), oldest first. */
    public static JSONArray outbox() throws Exception {
        // "outbox" is appended directly to the base URL, so the configured base must end with a
        // slash.
        return new JSONArray(read(new URL(System.getProperty("coupon.baseUrl") + "outbox").openStream()));
    }

    /** The signed-in user's record as the server holds it. */
    public static JSONObject serverProfile(Context context) throws Exception {
        AppPrefs prefs = new AppPrefs(context);
        // The address is built from the same base URL and profile path the app itself stores.
        HttpURLConnection c = (HttpURLConnection) new URL(prefs.getBaseUrl() + prefs.getProfileUrl()).openConnection();
        // Turning on output makes HttpURLConnection send a POST, with the form below as its body.
        c.setDoOutput(true);
        // Both tokens are URL-encoded so characters such as + or & survive; the numeric user id is
        // sent as it is.
        c.getOutputStream().write(("userId=" + prefs.getUserId() + "&token=" + URLEncoder.encode(prefs.getToken(), "UTF-8")
                + "&auth_token=" + URLEncoder.encode(prefs.getAuthToken(), "UTF-8")).getBytes("UTF-8"));
        return new JSONObject(read(c.getInputStream()));
    }

    /** The whole stream as UTF-8 text. */
    public static String read(InputStream in) {
        // The \A delimiter matches only the start of the input, so next() returns the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
