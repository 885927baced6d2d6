/*
 * Tests the app-open ad flow under Robolectric, where time moves only when the main looper is
 * idled. StandInAds answers each load in a task posted to the main looper, and it shows and
 * dismisses an ad within one call. So each count of "App open dismissed" lines under the manager's
 * log tag equals the number of app-open ads shown so far.
 */
package com.eltevel.pistontrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the app's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.eltevel.pistontrap")
public class AppOpenAdTest {
    private final TrapCraftApp app = (TrapCraftApp) RuntimeEnvironment.getApplication();
    /**
     * Built but never started, so the app's lifecycle callbacks never see these activities; only
     * the tests' own managers are told about them.
     */
    private final Activity first = Robolectric.buildActivity(Activity.class).get();
    private final Activity second = Robolectric.buildActivity(Activity.class).get();

    /**
     * Runs every main-looper task due within the duration, advancing the clock; Duration.ZERO runs
     * only the tasks already due, such as a posted load answer.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Matches by prefix, so a message that goes on past the given text, such as the reason after
     * "App open failed to load", still counts.
     */
    private static long count(String messageStart) {
        return ShadowLog.getLogsForTag("TrapCraftAppOpen").stream()
            .filter(log -> log.msg.startsWith(messageStart)).count();
    }

    @Test
    public void loadsAtStartAndShowsAfterEachReturnToForegroundOnAGameScreen() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Setup started the game activity and so brought the app to the foreground; this idle lets
        // the load from TrapCraftApp.onCreate answer, and the ad then shows.
        idleFor(Duration.ZERO);
        assertEquals(1, count("App open dismissed"));
        // Stopping the only started activity takes the app's count to zero, which backgrounds the
        // app's manager.
        game.pause().stop();
        idleFor(Duration.ZERO);
        // Back in the foreground on an ad screen alone: nothing to show on.
        Robolectric.buildActivity(AdActivity.class).setup();
        idleFor(Duration.ZERO);
        assertEquals(1, count("App open dismissed"));
        // AdActivity's start already brought the app back to the foreground, so this show comes
        // when the game activity becomes available within that same foreground.
        game.start().resume();
        idleFor(Duration.ZERO);
        assertEquals(2, count("App open dismissed"));
    }

    @Test
    public void showsOnTheNewerActivityOncePerForeground() {
        // A separate manager with a non-empty unit id, so its StandInAds loads succeed; it logs
        // under the same tag as the app's manager.
        AppOpenAdManager manager = new AppOpenAdManager(app, "app-open");
        manager.onAppForegrounded();
        // The older activity's stop arrives after the newer one started.
        manager.onActivityAvailable(first);
        manager.onActivityAvailable(second);
        manager.onActivityUnavailable(first);
        idleFor(Duration.ZERO);
        assertEquals(1, count("App open dismissed"));

        // The same foreground again, so no second show.
        manager.onActivityAvailable(first);
        idleFor(Duration.ZERO);
        assertEquals(1, count("App open dismissed"));
    }

    @Test
    public void replacesAnAdOlderThanFourHours() {
        AppOpenAdManager manager = new AppOpenAdManager(app, "app-open");
        manager.onActivityAvailable(first);
        manager.loadAd();
        // An ad exactly four hours old already counts as too old.
        idleFor(Duration.ofHours(4));
        manager.onAppForegrounded();
        // The old ad is not shown: a fresh one loads first.
        assertEquals(0, count("App open dismissed"));
        // The fresh load answers, and only then does an ad show.
        idleFor(Duration.ZERO);
        assertEquals(1, count("App open dismissed"));
    }

    @Test
    public void retriesAFailedLoadAfterFifteenSeconds() {
        // An empty unit id makes every StandInAds load fail.
        new AppOpenAdManager(app, "").loadAd();
        // The first failure comes from the first posted task, and no retry happens before 15
        // seconds have passed.
        idleFor(Duration.ofSeconds(14));
        assertEquals(1, count("App open failed to load"));
        idleFor(Duration.ofSeconds(1));
        assertEquals(2, count("App open failed to load"));
    }
}
