// Stand-in for the Google Mobile Ads SDK class of this name (see README): only what the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
