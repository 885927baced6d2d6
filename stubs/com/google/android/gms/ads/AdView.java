// Stand-in for the Google Mobile Ads SDK's banner view (see README): no ad service is reached; the
// view takes its AdSize and shows as one plain solid block.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener() {};

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF4A4A8C);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAds.answerLoad(adUnitId, () -> adListener.onAdLoaded(), e -> adListener.onAdFailedToLoad(e));
    }

    /** A destroyed view reports nothing more. */
    public void destroy() {
        adListener = new AdListener() {};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
            resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec),
            resolveSize(Math.round(adSize.heightDp * density), heightMeasureSpec));
    }
}
