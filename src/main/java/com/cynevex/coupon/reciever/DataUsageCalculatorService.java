/*
 * Polls per-app traffic counters on a main-thread Handler. onStartCommand drops any queued reading
 * and posts one at once. Each run of the reading Runnable calls measure, then either stops the
 * service or reposts itself after INTERVAL. measure reads the stored campaign array, updates each
 * campaign object in place and writes the whole array back, so that JSON is the only state shared
 * with other screens. readCampaigns lasts only as long as this service instance.
 */
package com.cynevex.coupon.reciever;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the mobile data used by the free-data apps tracked in AppPrefs.getStoredCampaigns (element
 * 0 is the key list, the campaign objects follow). Every 10 s it reads each app's traffic with
 * TrafficStats by uid; traffic since the previous reading ("last_data_count") is added to "data"
 * in bytes, which DealsFragment2 uploads and resets. A campaign's first reading in a run only sets
 * its base, and traffic off mobile data only moves the reading on. An app that is no longer
 * installed gets "isApp" 1 and is dropped after the upload.
 */
public class DataUsageCalculatorService extends Service {

    private static final long INTERVAL = 10000;

    /**
     * DealsFragment2 sets it to false right before it starts the service, and to true when the
     * device is not on mobile data. A running service stops at its next reading once it is true.
     */
    public static boolean serviceRunning;

    private Handler handler = new Handler();

    /** Keys of the campaigns that this run has read. */
    private Set<String> readCampaigns = new HashSet<String>();

    private Runnable reading = new Runnable() {
        @Override
        public void run() {
            // Stops when told to or when no campaign is tracked any more.
            if (serviceRunning || !measure()) {
                stopSelf();
            } else {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a repeated start command from queuing a second polling loop beside
        // the running one.
        handler.removeCallbacks(reading);
        handler.post(reading);
        return START_STICKY;
    }

    /**
     * Takes one reading for every tracked app and stores it. Returns false when nothing is tracked.
     */
    private boolean measure() {
        AppPrefs prefs = new AppPrefs(this);
        try {
            JSONArray storedCampaigns = new JSONArray(prefs.getStoredCampaigns());
            // Outside this condition the loop still moves last_data_count forward, so traffic seen
            // while off mobile data is never added to data later.
            boolean onMobileData = DrawerRefresher.isMobileDataConnected(this) && DrawerRefresher.dataState == 0;
            // Index 0 holds the key list, so campaigns start at 1; an array of length 1 or less
            // tracks nothing and measure returns false.
            for (int i = 1; i < storedCampaigns.length(); i++) {
                JSONObject campaign = storedCampaigns.getJSONObject(i);
                int uid;
                try {
                    uid = getPackageManager().getApplicationInfo(campaign.optString("packageName"), 0).uid;
                } catch (PackageManager.NameNotFoundException e) {
                    campaign.put("isApp", 1);
                    continue;
                }
                long rx = TrafficStats.getUidRxBytes(uid);
                long tx = TrafficStats.getUidTxBytes(uid);
                // TrafficStats returns a negative value when it cannot count for the uid; such a
                // campaign keeps its old reading this round.
                if (rx < 0 || tx < 0) {
                    continue;
                }
                long total = rx + tx;
                long last = campaign.optLong("last_data_count");
                // Set.add returns true only the first time a key is seen in this service instance,
                // which marks the reading that only sets the base.
                boolean first = readCampaigns.add(campaign.optString("campaignKey"));
                // The first reading only sets the base; a total below the last one means the
                // counters restarted with the device.
                if (onMobileData && !first && total >= last) {
                    // Example: last 5000 and total 8000 on mobile data add 3000 to data; after a
                    // reboot a total of 1200 adds nothing and becomes the new base.
                    campaign.put("data", campaign.optLong("data") + total - last);
                }
                campaign.put("last_data_count", total);
            }
            prefs.setStoredCampaigns(storedCampaigns.toString());
            return storedCampaigns.length() > 1;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return false;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reading);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
