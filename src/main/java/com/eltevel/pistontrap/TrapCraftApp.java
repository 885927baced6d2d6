package com.eltevel.pistontrap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It creates the app-open ad manager, starts its first load, and feeds it the
 * activity lifecycle: which activity is current, and when the app comes to or leaves the
 * foreground.
 */
public class TrapCraftApp extends Application {
    private AppOpenAdManager appOpenAdManager;
    /** Started and not yet stopped activities; the app is in the foreground while this is above 0. */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenAdManager = new AppOpenAdManager(this, getString(R.string.admob_app_open_id));
        appOpenAdManager.loadAd();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // A new activity starts before the old one stops, so it is tracked first and the
                // old one's stop then leaves it in place.
                appOpenAdManager.onActivityAvailable(activity);
                if (startedActivities++ == 0) appOpenAdManager.onAppForegrounded();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                appOpenAdManager.onActivityUnavailable(activity);
                if (--startedActivities == 0) appOpenAdManager.onAppBackgrounded();
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
