// Part of the stand-in for the Google Mobile Ads SDK (see README): the rules that the stand-in ads
// share. No ad service is reached.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class StandInAds {
    private StandInAds() {}

    /** A load answers later on the main looper: an empty ad unit id fails, any other loads. */
    public static void answerLoad(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(new LoadAdError("Empty ad unit id"));
            } else {
                loaded.run();
            }
        });
    }

    /** Fails on a finishing activity; otherwise shown, then the reward (if any), then dismissed. */
    public static void show(Activity activity, FullScreenContentCallback callback, OnUserEarnedRewardListener reward) {
        if (activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError("Activity is finishing"));
            return;
        }
        callback.onAdShowedFullScreenContent();
        if (reward != null) reward.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem() {});
        callback.onAdDismissedFullScreenContent();
    }
}
