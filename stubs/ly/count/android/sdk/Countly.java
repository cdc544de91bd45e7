// Stand-in for Countly analytics, with the readable names and LoginActivity's obfuscated twins; no analytics server is rebuilt, so nothing is sent.
package ly.count.android.sdk;

import android.app.Activity;
import android.content.Context;

public class Countly {
    private static final Countly instance = new Countly();

    private boolean initialized;

    public static Countly sharedInstance() {
        return instance;
    }

    public Countly init(Context context, String serverURL, String appKey) {
        initialized = true;
        return this;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Drops the event, unlike Countly's SDK, which queues events and sends them to its server.
     */
    public void recordEvent(String key, int count) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    /** isInitialized() */
    public boolean b() {
        return isInitialized();
    }

    /** recordEvent(String, int) */
    public void a(String key, int count) {
        recordEvent(key, count);
    }

    /** onStart(Activity) */
    public void a(Activity activity) {
        onStart(activity);
    }

    /** onStop() */
    public void d() {
        onStop();
    }
}
