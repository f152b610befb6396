/*
 * Keeps ad-pacing state and device helpers in static fields shared across the app. Callers raise a
 * video counter with incrementVideoCount and ask shouldShowAd whether the count lands on the
 * remotely configured interval. fetchAdvertisingId fills in the advertising id once, on a
 * background thread.
 */
package com.dorlevia.viralmyvideo.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdHelper {

    private static String advertisingId = null;

    private static int videoCount = 0;

    /**
     * True when the count is a multiple of the videos_between_ads value: with 3, counts 0, 3 and 6
     * give true, so the first check, made before any increment, is true.
     */
    public static boolean shouldShowAd() {
        int videosBetweenAds = RemoteConfigHelper.getConfigInt("videos_between_ads");
        if (videoCount % videosBetweenAds == 0)
            return true;
        else return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static void incrementVideoCount() {
        videoCount++;
    }

    public static void fetchAdvertisingId(final Context context) {
        if (advertisingId == null) {
            // Runs on its own thread because the identifier lookup blocks; if it fails, the
            // current time in milliseconds becomes the id instead.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        advertisingId = String.valueOf(System.currentTimeMillis());
                    }
                }
            }).start();
        }
    }
}
