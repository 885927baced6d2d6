/*
 * Keeps at most one loaded interstitial and shows it on the activity passed in at construction.
 * loadAd does nothing while a load is running or an ad is cached; showAd takes the cached ad,
 * clears the reference and shows it. DismissCallback gets true after a shown ad is dismissed, and
 * false when no ad was ready or the show failed. Every showAd call ends by requesting a new load,
 * while a failed load waits for the next loadAd or showAd call.
 */
package com.eltevel.pistontrap;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {
    private static final String TAG = "TrapCraftInterstitial";

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAd interstitialAd;
    private boolean loading = false;

    public interface DismissCallback {
        /**
         * shown is true only when the ad was displayed and then dismissed.
         */
        void onDismissed(boolean shown);
    }

    public InterstitialAdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        if (loading || interstitialAd != null) return;
        loading = true;
        InterstitialAd.load(
            activity, adUnitId, new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    loading = false;
                    interstitialAd = ad;
                    Log.d(TAG, "Interstitial loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    interstitialAd = null;
                    Log.w(TAG, "Interstitial failed to load: " + error.getMessage());
                }
            }
        );
    }

    public boolean isReady() {
        return interstitialAd != null;
    }

    public void showAd(DismissCallback callback) {
        if (interstitialAd == null) {
            Log.d(TAG, "Interstitial not ready");
            // The callback runs at once with false, before the new load is even requested.
            if (callback != null) callback.onDismissed(false);
            loadAd();
            return;
        }
        InterstitialAd toShow = interstitialAd;
        // Clearing the reference before show() makes isReady false during display and keeps the
        // same ad from being shown twice.
        interstitialAd = null;
        toShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial dismissed");
                if (callback != null) callback.onDismissed(true);
                // The caller's callback runs before the next load is requested.
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.w(TAG, "Interstitial failed to show: " + adError.getMessage());
                if (callback != null) callback.onDismissed(false);
                loadAd();
            }
        });
        toShow.show(activity);
    }
}
