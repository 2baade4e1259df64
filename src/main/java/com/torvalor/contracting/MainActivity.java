/*
 * Shows the site in a WebView and switches between its loading, content, maintenance and error
 * overlays. A LoadStateMachine decides the phase, and its listener is applyPhase. WebView
 * callbacks, Handler timers, a background SiteProbe run and connectivity callbacks report events
 * to the machine, and applyPhase starts or cancels the matching timers on each change. The probe
 * thread and the network callback only post back through the shared Handler, so activity state
 * changes on the main thread. A killed renderer sets a flag that makes Retry recreate the
 * activity.
 */
package com.torvalor.contracting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvalor.contracting.LoadStateMachine.Phase;

/**
 * Mobile app shell.
 *
 * Loads the site in a WebView. Keeps its own loading / error / maintenance UI
 * instead of the default WebView error page.
 */
public class MainActivity extends Activity {

    static final String DEFAULT_SITE_URL = "https://site.example/";
    static final String APP_UA_MARKER = " AcmeApp/1.2";

    /** Live URL — overridable for tests. */
    static String siteUrl = DEFAULT_SITE_URL;

    /** Runs the maintenance probe off the main thread. */
    interface ProbeRunner { void run(Runnable task); }
    /**
     * The default runner starts one new thread per probe. Being static, it can be swapped out, and
     * startProbe does not depend on the runner's thread because the result is posted back through
     * the Handler.
     */
    static ProbeRunner probeRunner = new ProbeRunner() {
        @Override public void run(Runnable task) {
            new Thread(task, "acme-site-probe").start();
        }
    };

    /**
     * Delays in milliseconds for the load watchdog, the grace period before the offline check, the
     * dot animation step and the gap between maintenance probes.
     */
    private static final long LOAD_TIMEOUT_MS = 20000L;
    private static final long OFFLINE_CHECK_MS = 900L;
    private static final long DOT_INTERVAL_MS = 420L;
    private static final long MAINTENANCE_POLL_MS = 45000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private View loadingOverlay;
    private View errorOverlay;
    private TextView loadingText;
    private Button retryButton;
    private LoadStateMachine state;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;

    private int dotCount = 1;
    /**
     * Set once the renderer process is gone. From then on, Retry recreates the activity and
     * network recovery is skipped.
     */
    private boolean webViewDead = false;
    /**
     * Limits connectivity-driven reloads to one per entry into ERROR, because applyPhase resets it
     * each time ERROR is entered.
     */
    private boolean networkRetryUsed = false;
    private boolean probeInFlight = false;

    private final Runnable dotTicker = new Runnable() {
        @Override public void run() {
            if (state.phase() != Phase.LOADING) return;
            // Cycles 1 to 2 to 3 to 1. With dotCount 3, (3 % 3) + 1 gives 1.
            dotCount = (dotCount % 3) + 1;
            StringBuilder t = new StringBuilder(getString(R.string.connecting));
            for (int i = 0; i < dotCount; i++) t.append('.');
            loadingText.setText(t.toString());
            handler.postDelayed(this, DOT_INTERVAL_MS);
        }
    };

    private final Runnable timeoutCheck = new Runnable() {
        @Override public void run() { state.timeout(); }
    };

    private final Runnable offlineCheck = new Runnable() {
        @Override public void run() {
            // Only a LOADING phase is affected, so losing the network while content or maintenance
            // shows keeps that screen.
            if (!hasNetwork()) state.offlineDetected();
        }
    };

    private final Runnable maintenancePoll = new Runnable() {
        @Override public void run() {
            if (state.phase() == Phase.MAINTENANCE) startProbe();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.webview);
        loadingOverlay = findViewById(R.id.loading_overlay);
        errorOverlay = findViewById(R.id.error_overlay);
        loadingText = findViewById(R.id.loading_text);
        retryButton = findViewById(R.id.retry_button);

        // The listener maps every real phase change to the views. The initial LOADING is not
        // reported because the machine already starts there, which is why onCreate applies it by
        // hand.
        state = new LoadStateMachine(new LoadStateMachine.Listener() {
            @Override public void onPhaseChanged(Phase p) { applyPhase(p); }
        });
        connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        configureWebView();
        registerNetworkWatch();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onRetryPressed(); }
        });

        // Boot into LOADING, then begin the load.
        applyPhase(Phase.LOADING);
        // If connectivity reports no internet after this short delay, the loading screen turns
        // into ERROR without waiting for the 20 second watchdog.
        handler.postDelayed(offlineCheck, OFFLINE_CHECK_MS);
        web.loadUrl(siteUrl);
        // Also check site availability right away.
        startProbe();
    }

    // ---------- state → view ----------

    private void applyPhase(Phase p) {
        // Each branch cancels the timers that belong to other phases before showing its own
        // overlay, so no stale watchdog or poll fires into the new phase.
        switch (p) {
            case LOADING:
                handler.removeCallbacks(timeoutCheck);
                handler.removeCallbacks(maintenancePoll);
                errorOverlay.setVisibility(View.GONE);
                web.setVisibility(View.INVISIBLE);
                loadingOverlay.setVisibility(View.VISIBLE);
                dotCount = 1;
                loadingText.setText(getString(R.string.connecting_dots));
                // Removing before posting keeps a single ticker; two tickers would advance the
                // dots twice per interval.
                handler.removeCallbacks(dotTicker);
                handler.postDelayed(dotTicker, DOT_INTERVAL_MS);
                handler.postDelayed(timeoutCheck, LOAD_TIMEOUT_MS);
                break;
            case CONTENT:
                handler.removeCallbacks(dotTicker);
                handler.removeCallbacks(timeoutCheck);
                handler.removeCallbacks(maintenancePoll);
                loadingOverlay.setVisibility(View.GONE);
                errorOverlay.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                break;
            case MAINTENANCE:
                handler.removeCallbacks(dotTicker);
                handler.removeCallbacks(timeoutCheck);
                loadingOverlay.setVisibility(View.GONE);
                errorOverlay.setVisibility(View.GONE);
                // The page itself stays visible during maintenance.
                web.setVisibility(View.VISIBLE);
                // Arms the first probe 45 seconds after maintenance appears. Later probes are
                // armed from onProbeResult.
                scheduleMaintenancePoll();
                break;
            case ERROR:
                handler.removeCallbacks(dotTicker);
                handler.removeCallbacks(timeoutCheck);
                handler.removeCallbacks(maintenancePoll);
                // Offer a fresh automatic retry if the network returns later.
                networkRetryUsed = false;
                if (web != null) web.stopLoading();
                web.setVisibility(View.INVISIBLE);
                loadingOverlay.setVisibility(View.GONE);
                errorOverlay.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void scheduleMaintenancePoll() {
        handler.removeCallbacks(maintenancePoll);
        handler.postDelayed(maintenancePoll, MAINTENANCE_POLL_MS);
    }

    // ---------- maintenance probe ----------

    private void startProbe() {
        // A call made while a probe runs is dropped, not queued. For example, a page finishing
        // during the startup probe starts nothing.
        if (probeInFlight) return;
        probeInFlight = true;
        final String target = siteUrl;
        probeRunner.run(new Runnable() {
            @Override public void run() {
                final SiteProbe.Result result = SiteProbe.check(target);
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Cleared on the main thread before the result is handled, so the next
                        // startProbe call from a poll or a page finish can begin a new probe.
                        // An answer that arrives after onDestroy released the WebView is dropped.
                        probeInFlight = false;
                        if (web != null) onProbeResult(result);
                    }
                });
            }
        });
    }

    /**
     * Acts only on a MAINTENANCE result or while MAINTENANCE is shown. A MAINTENANCE result moves
     * LOADING or CONTENT into maintenance, or re-arms the poll if already there. While in
     * maintenance, NORMAL restarts the load and UNREACHABLE polls again. During ERROR nothing
     * changes.
     */
    private void onProbeResult(SiteProbe.Result result) {
        Phase current = state.phase();
        if (result == SiteProbe.Result.MAINTENANCE) {
            if (current == Phase.LOADING || current == Phase.CONTENT) {
                state.maintenanceDetected();
            } else if (current == Phase.MAINTENANCE) {
                scheduleMaintenancePoll();
            }
            return;
        }
        // Not under maintenance. If we were showing maintenance, try the app.
        if (current == Phase.MAINTENANCE) {
            if (result == SiteProbe.Result.NORMAL) {
                // Moving from MAINTENANCE to LOADING notifies, so applyPhase restarts the dots and
                // the watchdog before the reload begins.
                state.start();
                handler.removeCallbacks(offlineCheck);
                handler.postDelayed(offlineCheck, OFFLINE_CHECK_MS);
                web.loadUrl(siteUrl);
            } else {
                // Still unreachable — keep maintenance screen, poll again.
                scheduleMaintenancePoll();
            }
        }
        // Other results outside maintenance are ignored.
    }

    private void onRetryPressed() {
        // After the renderer dies the WebView is not reused; recreate rebuilds the activity with a
        // new WebView.
        if (webViewDead) {
            recreate();
            return;
        }
        state.start();
        handler.removeCallbacks(offlineCheck);
        handler.postDelayed(offlineCheck, OFFLINE_CHECK_MS);
        // Without network no load is started. The offline check posted above then moves LOADING
        // back to ERROR, or the 20 second watchdog does if the network returned in between.
        if (hasNetwork()) {
            web.loadUrl(siteUrl);
        }
    }

    // ---------- WebView ----------

    private void configureWebView() {
        // Enables JavaScript and DOM storage, disables zoom and file or content access, and never
        // allows mixed content. setSafeBrowsingEnabled is called only from Android O, where it
        // exists.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(true);
        }

        String ua = s.getUserAgentString();
        if (ua != null && !ua.contains(APP_UA_MARKER)) {
            s.setUserAgentString(ua + APP_UA_MARKER);
        }

        web.setBackgroundColor(0xFF07070A);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new ZenaClient());
    }

    private class ZenaClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads share handleSpecialUrl. Returning false lets the WebView load http
            // and https, and true means the app handled or dropped the URL.
            return handleSpecialUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null) return false;
            return handleSpecialUrl(request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isInternalUrl(url)) return;
            state.pageFinished();
            // Each page that finishes while content shows starts a probe, so the site is rechecked
            // for maintenance during browsing.
            if (state.phase() == Phase.CONTENT) startProbe();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older overload acts only below API 23 and the request-based one only from 23, so
            // a main-frame failure is reported once on any version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (!isInternalUrl(failingUrl)) state.mainFrameFailed();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && request != null && request.isForMainFrame()) {
                state.mainFrameFailed();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // An HTTP error status does not fail the page directly. The probe decides, and outside
            // the maintenance screen only a MAINTENANCE result changes the phase.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && request != null && request.isForMainFrame()) {
                // Main-frame HTTP error: confirm via direct probe.
                startProbe();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            webViewDead = true;
            state.mainFrameFailed();
            // Returning true tells the WebView the app handled the renderer loss, so the app keeps
            // running and shows the error screen.
            return true;
        }
    }

    private boolean isInternalUrl(String url) {
        return url == null || url.startsWith("about:");
    }

    /**
     * Null is swallowed and http or https stay in the WebView. Any other scheme, such as a tel:
     * link, goes to an ACTION_VIEW intent, and true is returned even if no activity opens it.
     */
    private boolean handleSpecialUrl(String url) {
        if (url == null) return true;
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) { }
        return true;
    }

    // ---------- connectivity ----------

    @SuppressWarnings("deprecation")
    private boolean hasNetwork() {
        // Without a ConnectivityManager, or on any exception below, the device is assumed online,
        // so the offline check alone never forces ERROR here.
        if (connectivity == null) return true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network net = connectivity.getActiveNetwork();
                if (net == null) return false;
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(net);
                return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            NetworkInfo active = connectivity.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Exception ignored) {
            return true;
        }
    }

    private void registerNetworkWatch() {
        if (connectivity == null) return;
        try {
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Network callbacks arrive off the main thread, so the retry logic is posted
                    // to the Handler where the rest of the state is handled.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // A dead renderer needs Retry to recreate the activity. A used retry
                            // waits until the next entry into ERROR resets the flag.
                            if (webViewDead || networkRetryUsed) return;
                            // Only auto-recover from an ERROR screen, never fight
                            // the maintenance screen.
                            if (state.phase() == Phase.ERROR) {
                                networkRetryUsed = true;
                                state.start();
                                web.loadUrl(siteUrl);
                            }
                        }
                    });
                }
            };
            connectivity.registerNetworkCallback(req, networkCallback);
        } catch (Exception ignored) {
            networkCallback = null;
        }
    }

    // ---------- lifecycle ----------

    @Override
    public void onBackPressed() {
        Phase current = state.phase();
        // While content or maintenance is on screen the back key goes back in
        // the WebView if the page has history.
        if (web != null && web.canGoBack()
                && (current == Phase.CONTENT || current == Phase.MAINTENANCE)) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        if (state != null && state.phase() == Phase.MAINTENANCE) {
            scheduleMaintenancePoll();
        }
    }

    @Override
    protected void onPause() {
        // Only the maintenance poll is paused; the watchdog, offline check and dot ticker keep
        // their schedule.
        handler.removeCallbacks(maintenancePoll);
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null drops every pending callback and message on this Handler, including timers
        // and any probe result already posted.
        handler.removeCallbacksAndMessages(null);
        if (connectivity != null && networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) { }
            networkCallback = null;
        }
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
