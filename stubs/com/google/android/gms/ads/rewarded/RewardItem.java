// Stand-in for the Google Mobile Ads SDK interface of this name (see README): the app reads none of
// its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
