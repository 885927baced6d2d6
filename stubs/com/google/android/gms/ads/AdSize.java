// Stand-in for the Google Mobile Ads SDK class of this name (see README): only what the app calls.
package com.google.android.gms.ads;

public final class AdSize {
    /** 320 by 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
