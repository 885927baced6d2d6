/*
 * Hosts a full-screen WebView game that is served from bundled assets under a virtual HTTPS host,
 * with AdMob banner, interstitial and rewarded ads plus Firebase Analytics events. onCreate builds
 * everything in order: the asset loader, the ad managers, the AndroidAd JavaScript bridge, the
 * WebView clients and a vertical layout with the banner below the game, and then it loads
 * GAME_URL. The page calls AdBridge methods, and results go back to it through callJsHook, which
 * calls into window.AdmobHook. GameAssetsHandler maps request paths to files under the trapcraft
 * asset folder, and mimeTypeFor picks each response type from the file extension. Immersive
 * full-screen mode is applied on create and again each time the window regains focus.
 */
package com.eltevel.pistontrap;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GameActivity extends Activity {
    private static final String TAG = "TrapCraft";
    private static final String VIRTUAL_HOST = "appassets.game";
    private static final String GAME_URL = "https://" + VIRTUAL_HOST + "/trapcraft/index.html";
    private static final String ASSETS_DIR = "trapcraft";

    private WebView webView;
    private AdView bannerAd;
    private InterstitialAdManager interstitialAdManager;
    private RewardedAdManager rewardedAdManager;
    private FirebaseAnalytics analytics;
    private boolean bannerShowing = false;

    /**
     * Keys are lowercase extensions without the dot; mimeTypeFor lowercases before lookup and
     * falls back to application/octet-stream for a missing key.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("webmanifest", "application/manifest+json");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("wasm", "application/wasm");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("xml", "application/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("bin", "application/octet-stream");
        MIME_TYPES.put("data", "application/octet-stream");
        MIME_TYPES.put("unityweb", "application/octet-stream");
    }

    /**
     * Uses the text after the last dot, but for a .br suffix it uses the extension before it:
     * "game.js.br" gives "js" and so application/javascript, "a.br" keeps "br" and falls back to
     * octet-stream, and a path with no dot gives "" and also falls back.
     */
    private static String mimeTypeFor(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase() : "";
        if ("br".equals(ext)) {
            int prev = path.lastIndexOf('.', dot - 1);
            if (prev >= 0) ext = path.substring(prev + 1, dot).toLowerCase();
        }
        String mime = MIME_TYPES.get(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        // Runs on every onCreate, including the one triggered by recreate() after a renderer loss.
        analytics.logEvent("game_open", null);

        // requestWindowFeature has to be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Lets the content draw edge to edge, behind the system bars and into the cutout area
        // allowed above.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Handlers are tried in the order they were added; the catch-all "/" handler also serves
        // URLs without the trapcraft prefix, and GameAssetsHandler itself strips any prefix left
        // in the path.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .setDomain(VIRTUAL_HOST)
            .addPathHandler("/" + ASSETS_DIR + "/", new GameAssetsHandler())
            .addPathHandler("/", new GameAssetsHandler())
            .build();

        webView = new WebView(this);

        interstitialAdManager = new InterstitialAdManager(this, getString(R.string.admob_interstitial_id));
        rewardedAdManager = new RewardedAdManager(this, getString(R.string.admob_rewarded_id));
        // Loading starts before the page does, so ads may already be ready when the game first
        // asks for one.
        interstitialAdManager.loadAd();
        rewardedAdManager.loadAd();

        // The page sees this object as window.AndroidAd, and only its @JavascriptInterface methods
        // can be called from it.
        webView.addJavascriptInterface(new AdBridge(), "AndroidAd");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets game audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }

        webView.setWebViewClient(new WebViewClientCompat() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null response means no asset handler matched, so the WebView fetches the URL
                // itself; each such request is logged.
                WebResourceResponse response = assetLoader.shouldInterceptRequest(request.getUrl());
                if (response == null) {
                    Log.w(TAG, "Passthrough request: " + request.getUrl());
                }
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Counts only pages from the virtual host.
                if (url.startsWith("https://" + VIRTUAL_HOST)) {
                    analytics.logEvent("game_loaded", null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only URLs whose host is the virtual
                // host open in the WebView; a URL with no host is also cancelled.
                return !VIRTUAL_HOST.equals(request.getUrl().getHost());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                Log.e(TAG, "Render process gone, reloading");
                Bundle b = new Bundle();
                b.putBoolean("did_crash", detail != null && detail.didCrash());
                analytics.logEvent("render_process_gone", b);
                // recreate() runs onCreate again with a new WebView; returning true tells the
                // system the lost renderer was handled, so the app process is not ended.
                try { view.destroy(); } catch (Exception ignored) {}
                recreate();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                String msg = cm.message();
                // Caps each logged message at 2000 characters.
                if (msg != null && msg.length() > 2000) {
                    msg = msg.substring(0, 2000) + "...[truncated]";
                }
                Log.d("GameJS", msg + " @" + cm.sourceId() + ":" + cm.lineNumber());
                // Returning true marks the message as handled, so the WebView does not also log
                // it.
                return true;
            }
        });

        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.admob_banner_id));
        bannerAd.setAdSize(AdSize.BANNER);
        // Stays hidden until the first banner load succeeds.
        bannerAd.setVisibility(android.view.View.GONE);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerShowing = true;
                bannerAd.setVisibility(android.view.View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                bannerShowing = false;
                bannerAd.setVisibility(android.view.View.GONE);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the WebView all the height the banner does not use, or the
        // full height while the banner is GONE.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(webView, webParams);
        layout.addView(bannerAd, bannerParams);
        setContentView(layout);

        bannerAd.loadAd(new AdRequest.Builder().build());
        applyImmersive();
        webView.loadUrl(GAME_URL);
    }

    /** Runs a JS hook on the WebView's thread, guarded by the page defining AdmobHook. */
    private void callJsHook(String expr) {
        // Reads the field into a local once, so the posted task uses the same WebView even if
        // onDestroy clears the field before it runs; expr is pasted into the script unchanged, so
        // callers must pass valid JavaScript.
        WebView wv = webView;
        if (wv == null) return;
        wv.post(() -> wv.evaluateJavascript("if(window.AdmobHook){" + expr + "}", null));
    }

    private void applyImmersive() {
        WindowInsetsControllerCompat c =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        // Swiping from an edge shows the bars for a short time, and then they hide again.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        getWindow().getDecorView().setKeepScreenOn(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again when focus returns, for example after a full-screen ad closes.
        if (hasFocus) applyImmersive();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history; with no history left, a ready interstitial
        // is shown and the default back action runs only after its callback fires.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (interstitialAdManager != null && interstitialAdManager.isReady()) {
            interstitialAdManager.showAd(dismissed -> super.onBackPressed());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the fields makes callJsHook and the bridge's banner methods do nothing after
        // destruction.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    /** Routes WebViewAssetLoader requests to the bundled asset directory. */
    private class GameAssetsHandler implements WebViewAssetLoader.PathHandler {
        private final android.content.res.AssetManager assets = getAssets();

        @Override
        public WebResourceResponse handle(String path) {
            // Example: "/trapcraft/img/a.png" becomes "img/a.png" after the leading slash and one
            // trapcraft/ prefix are removed, and an empty path becomes "index.html".
            if (path == null) return null;
            String p = path;
            while (p.startsWith("/")) p = p.substring(1);
            if (p.startsWith(ASSETS_DIR + "/")) p = p.substring(ASSETS_DIR.length() + 1);
            if (p.isEmpty()) p = "index.html";

            // Retry with leading path segments stripped until an asset matches
            while (true) {
                try {
                    // Example: "lv/x/a.png" tries trapcraft/lv/x/a.png, then trapcraft/x/a.png,
                    // then trapcraft/a.png, and returns null if none of them opens.
                    java.io.InputStream is = assets.open(ASSETS_DIR + "/" + p);
                    WebResourceResponse resp =
                        new WebResourceResponse(mimeTypeFor(p), "utf-8", is);
                    Map<String, String> headers = new HashMap<>();
                    // Every asset response carries a wildcard CORS header.
                    headers.put("Access-Control-Allow-Origin", "*");
                    resp.setResponseHeaders(headers);
                    return resp;
                } catch (IOException ignored) {
                    int slash = p.indexOf('/');
                    if (slash < 0) {
                        Log.w(TAG, "Asset not found: " + path);
                        return null;
                    }
                    p = p.substring(slash + 1);
                }
            }
        }
    }

    /** JavaScript bridge for AdMob actions. */
    private class AdBridge {
        @JavascriptInterface
        public void showFullscreenAd() {
            // WebView calls bridge methods on its own background thread, so ad work moves to the
            // UI thread; the page's hook receives true only if the ad was shown and then
            // dismissed.
            runOnUiThread(() -> interstitialAdManager.showAd(dismissed ->
                callJsHook("AdmobHook.onFullscreenClosed(" + dismissed + ")")));
        }

        @JavascriptInterface
        public void showRewardedAd() {
            runOnUiThread(() -> rewardedAdManager.showAd(new RewardedAdManager.RewardedCallback() {
                @Override public void onOpened() { callJsHook("AdmobHook.onRewardedOpened()"); }
                @Override public void onEarned() { callJsHook("AdmobHook.onRewardedEarned()"); }
                @Override public void onClosed() { callJsHook("AdmobHook.onRewardedClosed()"); }
                @Override public void onError(String reason) {
                    // Removing single quotes keeps the reason from ending the JavaScript string
                    // literal early.
                    callJsHook("AdmobHook.onRewardedError('" + reason.replace("'", "") + "')");
                }
            }));
        }

        @JavascriptInterface
        public void showBanner() {
            runOnUiThread(() -> {
                if (bannerAd != null) {
                    bannerAd.setVisibility(android.view.View.VISIBLE);
                    bannerShowing = true;
                }
            });
        }

        @JavascriptInterface
        public void hideBanner() {
            runOnUiThread(() -> {
                if (bannerAd != null) {
                    bannerAd.setVisibility(android.view.View.GONE);
                    bannerShowing = false;
                }
            });
        }

        @JavascriptInterface
        public boolean isBannerShowing() { return bannerShowing; }

        @JavascriptInterface
        public boolean isInterstitialReady() {
            // Both ready checks also return false when their manager was never created.
            return interstitialAdManager != null && interstitialAdManager.isReady();
        }

        @JavascriptInterface
        public boolean isRewardedReady() {
            return rewardedAdManager != null && rewardedAdManager.isReady();
        }
    }
}
