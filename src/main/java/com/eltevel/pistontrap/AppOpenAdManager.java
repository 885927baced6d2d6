/*
 * Loads and shows one app open ad at a time, showing it only when three things hold: the app was
 * foregrounded, a non-ad activity is current, and a cached ad younger than four hours exists.
 * Callers report foreground, background and activity changes through the public methods, and these
 * calls plus each finished load all lead to tryShow, which checks the three conditions. Each ad is
 * used once: tryShow clears the cached reference before showing, and a new load starts when the ad
 * is dismissed or fails to show. Failed loads schedule another attempt 15 seconds later on the
 * main-looper handler.
 */
package com.eltevel.pistontrap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdManager {
    private static final String TAG = "TrapCraftAppOpen";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, or four hours; an older ad counts as unavailable and is
     * replaced by a new load.
     */
    private static final long AD_EXPIRY_MS = 4 * 60 * 60 * 1000L;

    private final TrapCraftApp app;
    private final String adUnitId;
    private AppOpenAd appOpenAd;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long loadTime = 0;
    private boolean loading = false;
    private boolean showing = false;
    /**
     * Set on each foreground and cleared on background or once an ad is shown, so one
     * foregrounding yields at most one show.
     */
    private boolean pendingShow = false;
    private Activity currentActivity;

    public AppOpenAdManager(TrapCraftApp app, String adUnitId) {
        this.app = app;
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        // An expired ad passes this guard, so a new load starts and overwrites it when it arrives.
        if (loading || isAdAvailable()) return;
        loading = true;
        AppOpenAd.load(
            app, adUnitId, new AdRequest.Builder().build(),
            new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    loading = false;
                    appOpenAd = ad;
                    loadTime = System.currentTimeMillis();
                    Log.d(TAG, "App open ad loaded");
                    // Serves a foreground that arrived while this load was still running.
                    tryShow();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    appOpenAd = null;
                    Log.w(TAG, "App open failed to load: " + error.getMessage());
                    // Each failure schedules another attempt, so retries continue every 15 seconds
                    // for as long as loads keep failing.
                    handler.postDelayed(AppOpenAdManager.this::loadAd, 15_000);
                }
            }
        );
    }

    private boolean isAdAvailable() {
        // Example: an ad loaded at t=0 is available at t=14,399,999 ms and unavailable at
        // t=14,400,000 ms.
        return appOpenAd != null && (System.currentTimeMillis() - loadTime) < AD_EXPIRY_MS;
    }

    public void onAppForegrounded() {
        pendingShow = true;
        tryShow();
    }

    public void onAppBackgrounded() {
        pendingShow = false;
    }

    public void onActivityAvailable(Activity activity) {
        // The ad's own full-screen activity comes from the ads package, so it never becomes the
        // activity an ad is shown on.
        if (activity.getClass().getName().contains("com.google.android.gms.ads")) return;
        currentActivity = activity;
        handler.post(this::tryShow);
    }

    public void onActivityUnavailable(Activity activity) {
        // The identity check keeps a late call for an older activity from clearing a newer one.
        if (currentActivity == activity) currentActivity = null;
    }

    private void tryShow() {
        if (!pendingShow || showing) return;
        Activity activity = currentActivity;
        if (activity == null) return;
        // pendingShow stays true here, so the tryShow in onAdLoaded shows the ad once it arrives.
        if (!isAdAvailable()) { loadAd(); return; }

        AppOpenAd adToShow = appOpenAd;
        // Clearing the ad and pendingShow and setting showing before show() means the same ad is
        // never shown twice and no other show starts until a callback resets showing.
        appOpenAd = null;
        pendingShow = false;
        showing = true;

        adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                showing = false;
                Log.d(TAG, "App open dismissed");
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                showing = false;
                Log.w(TAG, "App open failed to show: " + adError.getMessage());
                loadAd();
            }
        });
        adToShow.show(activity);
    }
}
