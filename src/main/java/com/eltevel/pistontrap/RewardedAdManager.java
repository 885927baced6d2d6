package com.eltevel.pistontrap;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Keeps one preloaded rewarded ad. Each show consumes it, and dismissal or any error starts the
 * next load.
 */
public class RewardedAdManager {
    private static final String TAG = "TrapCraftRewarded";

    private final Activity activity;
    private final String adUnitId;
    private RewardedAd rewardedAd;
    private boolean loading = false;

    public interface RewardedCallback {
        void onOpened();
        void onEarned();
        void onClosed();
        /** reason is never null: the ad's error message, or a short reason when no ad was ready. */
        void onError(String reason);
    }

    public RewardedAdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        // A request in flight or a held ad blocks another load.
        if (loading || rewardedAd != null) return;
        loading = true;
        RewardedAd.load(
            activity, adUnitId, new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    loading = false;
                    rewardedAd = ad;
                    Log.d(TAG, "Rewarded loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    rewardedAd = null;
                    Log.w(TAG, "Rewarded failed to load: " + error.getMessage());
                }
            }
        );
    }

    public boolean isReady() {
        return rewardedAd != null;
    }

    public void showAd(RewardedCallback callback) {
        if (rewardedAd == null) {
            Log.d(TAG, "Rewarded not ready");
            callback.onError("not ready");
            loadAd();
            return;
        }
        RewardedAd toShow = rewardedAd;
        // The field is cleared before showing, so the same ad is never shown twice.
        rewardedAd = null;
        toShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                callback.onOpened();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Rewarded dismissed");
                callback.onClosed();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.w(TAG, "Rewarded failed to show: " + adError.getMessage());
                callback.onError(adError.getMessage());
                loadAd();
            }
        });
        toShow.show(activity, rewardItem -> callback.onEarned());
    }
}
