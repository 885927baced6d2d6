/*
 * Drives GameActivity under Robolectric against the stub ad and analytics classes. The WebView's
 * client and chrome client are called by hand, as the engine would call them, and the page's
 * AndroidAd bridge is invoked by reflection. Results are read back from the log, from the last
 * JavaScript evaluated, and from view state. setUp takes the activity to resumed and then idles
 * the main looper, so each ad's first load has answered before a test starts.
 */
package com.eltevel.pistontrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Pages under this virtual host are answered by the client's interceptor, not by the network.
     */
    private static final String GAME_URL = "https://appassets.game/trapcraft/index.html";

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // StartGame.webView expects the WebView as the first child of the content view's first
        // child; any change to that layout breaks every test here.
        webView = StartGame.webView(activity);
        client = shadowOf(webView).getWebViewClient();
        // Runs the posted load answers, so the banner, interstitial and rewarded ad are ready when
        // the test begins.
        idle();
    }

    /**
     * Runs only the tasks already due and leaves the clock where it is.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Calls the page's window.AndroidAd.method(). */
    private Object page(String method) throws Exception {
        // The object the activity registered under the JavaScript name AndroidAd; its methods are
        // called here as the page would call them.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidAd");
        Method m = bridge.getClass().getMethod(method);
        // Lets the call go through even when the bridge's class is not public.
        m.setAccessible(true);
        return m.invoke(bridge);
    }

    private String hookHeard() {
        // Only the most recent script, so a test that expects several hook calls has to check
        // after each one.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private WebResourceResponse serve(String url) {
        return client.shouldInterceptRequest(webView, StartGame.request(url));
    }

    private AdView banner() {
        // The banner is the second child of the WebView's parent; index 1 is a layout assumption.
        return (AdView) ((ViewGroup) webView.getParent()).getChildAt(1);
    }

    @Test
    public void launchesFullScreenOnTheGamePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TrapCraftApp);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(GAME_URL, shadowOf(webView).getLastLoadedUrl());
        // A finish on any other URL logs nothing, so the log holds only game_open from startup and
        // one game_loaded.
        client.onPageFinished(webView, "https://example.com/");
        client.onPageFinished(webView, GAME_URL);
        assertEquals(List.of("game_open", "game_loaded"), log("FirebaseAnalytics"));

        View decor = activity.getWindow().getDecorView();
        assertTrue(decor.getKeepScreenOn());
        // Cleared by hand, so the check below proves that regaining focus sets it again.
        decor.setKeepScreenOn(false);
        activity.onWindowFocusChanged(true);
        assertTrue(decor.getKeepScreenOn());
    }

    @Test
    public void servesTheBundledGame() throws Exception {
        WebResourceResponse page = serve(GAME_URL);
        assertEquals("text/html", page.getMimeType());
        assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(new String(page.getData().readAllBytes()).contains("TrapCraft"));
        // A directory URL, and a path with an empty segment, both resolve to index.html.
        assertEquals("text/html", serve("https://appassets.game/trapcraft/").getMimeType());
        assertEquals("text/html", serve("https://appassets.game//index.html").getMimeType());
    }

    @Test
    public void assetLookupDropsLeadingSegmentsThenPassesThrough() {
        // Leading segments are dropped until an asset matches, so levels/2/index.html ends at the
        // root index.html.
        assertEquals("text/html", serve("https://appassets.game/levels/2/index.html").getMimeType());
        // When nothing matches, null hands the request back to the WebView, and a Passthrough line
        // is logged.
        assertNull(serve("https://appassets.game/trapcraft/js/missing.js"));
        assertTrue(log("TrapCraft").contains("Passthrough request: https://appassets.game/trapcraft/js/missing.js"));
    }

    @Test
    public void mimeTypeFollowsTheExtension() throws Exception {
        // mimeTypeFor is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method mime = GameActivity.class.getDeclaredMethod("mimeTypeFor", String.class);
        mime.setAccessible(true);
        // A trailing .br is looked through and the extension is matched case-insensitively; a bare
        // .br, no extension at all, or an unknown extension all give octet-stream.
        assertEquals("application/javascript", mime.invoke(null, "build/game.JS.br"));
        assertEquals("application/octet-stream", mime.invoke(null, "game.br"));
        assertEquals("application/octet-stream", mime.invoke(null, "LICENSE"));
        assertEquals("application/octet-stream", mime.invoke(null, "save.sav"));
    }

    @Test
    public void staysOnTheVirtualHost() {
        // True keeps the WebView from loading the URL itself; only the game's virtual host stays
        // inside it.
        assertTrue(client.shouldOverrideUrlLoading(webView, StartGame.request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, StartGame.request(GAME_URL)));
    }

    @Test
    public void recoversFromACrashedRenderProcess() {
        // Returning true tells Android the app has dealt with the dead renderer, so the app
        // process is not killed.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(log("FirebaseAnalytics").contains("render_process_gone Bundle[{did_crash=true}]"));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The rebuild is posted, so after idling the controller holds a new activity instance.
        idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void logsPageConsoleCutAt2000Characters() {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("x".repeat(2001), "game.js", 7, ConsoleMessage.MessageLevel.LOG));
        // Of 2001 characters, the first 2000 are kept, then the marker and the source:line are
        // appended.
        assertEquals("x".repeat(2000) + "...[truncated] @game.js:7", log("GameJS").get(0));
    }

    @Test
    public void bannerShowsOnceLoadedAndFollowsThePage() throws Exception {
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(true, page("isBannerShowing"));
        page("hideBanner");
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(false, page("isBannerShowing"));
        page("showBanner");
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(true, page("isBannerShowing"));
    }

    @Test
    public void bannerHidesAgainWhenALoadFails() throws Exception {
        // An empty unit id fails the load; the listener then hides the banner, and the page sees
        // false.
        banner().setAdUnitId("");
        banner().loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(false, page("isBannerShowing"));
    }

    @Test
    public void interstitialFromThePageTellsThePageAndLoadsTheNext() throws Exception {
        assertEquals(true, page("isInterstitialReady"));
        // The show runs at once and consumes the ad, so it is not ready; the closed hook and the
        // next load's answer wait for the idle.
        page("showFullscreenAd");
        assertEquals(false, page("isInterstitialReady"));
        idle();
        assertEquals("if(window.AdmobHook){AdmobHook.onFullscreenClosed(true)}", hookHeard());
        assertEquals(true, page("isInterstitialReady"));
    }

    @Test
    public void interstitialNotReadyOrFailingTellsThePageFalse() throws Exception {
        // The first call consumes the ad; the second finds none ready before the reload answers
        // and reports false.
        page("showFullscreenAd");
        page("showFullscreenAd");
        idle();
        assertEquals("if(window.AdmobHook){AdmobHook.onFullscreenClosed(false)}", hookHeard());
        // After the idle a new ad is ready, but StandInAds refuses to show it on a finishing
        // activity, and that failure also reports false.
        activity.finish();
        page("showFullscreenAd");
        idle();
        assertEquals("if(window.AdmobHook){AdmobHook.onFullscreenClosed(false)}", hookHeard());
        assertTrue(log("TrapCraftInterstitial").contains("Interstitial failed to show: Activity is finishing"));
    }

    @Test
    public void rewardedFromThePageOpensEarnsAndCloses() throws Exception {
        assertEquals(true, page("isRewardedReady"));
        page("showRewardedAd");
        // Each hook is posted as its own main-looper task, so running one task at a time shows
        // them in order.
        for (String hook : new String[] {"onRewardedOpened()", "onRewardedEarned()", "onRewardedClosed()"}) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals("if(window.AdmobHook){AdmobHook." + hook + "}", hookHeard());
        }
        idle();
        assertEquals(true, page("isRewardedReady"));
    }

    @Test
    public void rewardedNotReadyOrFailingTellsThePageWhy() throws Exception {
        // As with the interstitial, the second call finds no ad; its reason reaches the page
        // quoted in single quotes.
        page("showRewardedAd");
        page("showRewardedAd");
        idle();
        assertEquals("if(window.AdmobHook){AdmobHook.onRewardedError('not ready')}", hookHeard());
        activity.finish();
        page("showRewardedAd");
        idle();
        assertEquals("if(window.AdmobHook){AdmobHook.onRewardedError('Activity is finishing')}", hookHeard());
    }

    @Test
    public void backShowsTheReadyInterstitialThenFinishes() {
        // The WebView has no history by default, so back shows the ready interstitial and then
        // finishes.
        activity.onBackPressed();
        assertTrue(log("TrapCraftInterstitial").contains("Interstitial dismissed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseFinishesWithoutAnAd() throws Exception {
        // With history, back only goes back: no ad and no finish.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // The page uses up the interstitial, and without an idle no new one has loaded, so back
        // finishes without an ad; the one dismissal is the page's own.
        page("showFullscreenAd");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, log("TrapCraftInterstitial").stream().filter("Interstitial dismissed"::equals).count());
    }

    @Test
    public void destroyReleasesTheWebViewAndBannerAndLaterCallsSkipThem() throws Exception {
        // A reload and a banner load are pending when the activity is destroyed, and their answers
        // arrive only at the idle after it.
        page("showFullscreenAd");
        banner().loadAd(new AdRequest.Builder().build());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        idle();
        // After destroy, bridge calls and back must not touch the released WebView or banner; the
        // test passes if nothing throws and the activity finishes.
        page("showRewardedAd");
        page("showBanner");
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }
}
