/*
 * Tracks one offer task from its start until the package is installed. onStartCommand keeps the
 * start intent and writes status "start". A receiver registered in onCreate listens for added
 * packages; when the added package equals the stored task package, it writes "complete" and stops
 * the service. onDestroy unregisters the receiver and clears runningIntent, so a non-null
 * runningIntent means the service is alive.
 */
package com.cynevex.coupon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.cynevex.coupon.utils.AppPrefs;

/**
 * Runs while an offer task is under way. Starting it marks the task "start"; when the offer's
 * package (AppPrefs.getPackageName) gets installed, the task becomes "complete" and the service
 * stops. OfferDescFragment stops it when the user comes back.
 */
public class MyService extends Service {

    /**
     * The intent of the running service, null when none runs.
     */
    public static Intent runningIntent;

    private AppPrefs prefs;

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null
                    && intent.getData().getSchemeSpecificPart().equals(prefs.getPackageName())) {
                prefs.setTaskStatus("complete");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPrefs(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runningIntent = intent;
        prefs.setTaskStatus("start");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(installReceiver);
        runningIntent = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
