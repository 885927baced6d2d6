package com.google.android.gms.ads;

/** Test helper: an activity in the ads SDK's package, as the SDK's own ad screen is. */
public class AdActivity extends android.app.Activity {}
