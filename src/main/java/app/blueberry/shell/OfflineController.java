package app.blueberry.shell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline fallback for the WebView shell. Loads a bundled screen when the live page can't load,
 * and reloads the live URL once it is reachable again.
 *
 *  - while the offline screen is shown and the Activity is resumed, the live URL is probed every 5s
 *  - network availability changes trigger an extra probe
 *  - the offline page can request a manual retry through the JS interface
 *  - on reachable: reload the live URL
 *  - on recovery a one-shot summary is handed to the recovered page
 */
public class OfflineController {

    /** Auto-probe interval. */
    static final long PROBE_INTERVAL_MS = 5_000;
    /** Connect/read timeout of a single reachability probe. */
    static final int PROBE_TIMEOUT_MS = 3_000;
    /** A live main-frame load that doesn't finish within this time shows the offline screen. */
    static final long WATCHDOG_MS = 20_000;

    private final Context context;
    private final WebView webView;
    private final String liveUrl;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService probeExec = Executors.newSingleThreadExecutor();

    /**
     * All fields below are read and written on the main thread only. Worker and callback results
     * are posted back before they touch them.
     */
    private boolean shown = false;          // offline screen currently displayed
    private String reason = OfflineDecision.OFFLINE; // offline | slow
    private long shownAt = 0;               // time the offline screen was first shown
    private int manualFails = 0;            // manual-retry failures since shown
    private String recoveredBy = null;      // auto | manual
    private boolean liveErrored = false;    // live load errored or was aborted since its last start
    private boolean probing = false;        // a probe is in flight (no overlap)
    private boolean reloading = false;      // a live reload is in flight after recovery
    private boolean resumed = true;         // Activity foreground state
    private String offlineHtml = null;      // cached bundled offline.html
    private ConnectivityManager.NetworkCallback netCallback = null;

    private final Runnable watchdog = this::onWatchdog;
    private final Runnable probeLoop = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once recovered or paused; show() and onResume() start it again.
            if (!shown || !resumed) return;
            probe(false);
            // Reschedules only after a run that passed the guard, so one started chain keeps
            // itself alive.
            main.postDelayed(this, PROBE_INTERVAL_MS);
        }
    };

    public OfflineController(Context context, WebView webView, String liveUrl) {
        // Application context: only system services and assets are read through it.
        this.context = context.getApplicationContext();
        this.webView = webView;
        this.liveUrl = liveUrl;
    }

    /** Hung live load: abort it and show the offline screen (slow if the OS still has a network). */
    private void onWatchdog() {
        // The aborted load still reports a finish, which must not count as a recovery.
        liveErrored = true;
        try {
            // The hung load is aborted before the offline page replaces it.
            webView.stopLoading();
        } catch (Exception ignored) {
        }
        show(hasNetwork() ? OfflineDecision.SLOW : OfflineDecision.OFFLINE);
    }

    /** JS interface that lets offline.html drive "Try again". */
    public OfflineJs jsInterface() {
        return new OfflineJs(this);
    }

    // ---- WebViewClient wiring ---------------------------------------------------------------

    void onPageStarted(String url) {
        // Arm the watchdog on every live main-frame navigation and re-arm here (cancelling any
        // stale one), so a load that never finishes downgrades to the offline screen instead of a
        // permanently blank view. Off-host navigations don't re-arm it.
        if (OfflineDecision.sameHost(url, liveUrl)) {
            // A new live load starts with a clean error flag; onPageFinished uses it to tell a
            // real finish from a failed one.
            liveErrored = false;
            main.removeCallbacks(watchdog);
            main.postDelayed(watchdog, WATCHDOG_MS);
        }
    }

    void onPageFinished(String url) {
        if (OfflineDecision.sameHost(url, liveUrl)) {
            // A finish that follows the live load's own error is not a recovery.
            if (liveErrored) return;
            main.removeCallbacks(watchdog);
            // Only a live finish while the offline screen is up counts as recovery.
            if (shown) onRecovered();
            return;
        }
        // Not the live URL while the offline screen is up → the offline page has loaded.
        // Push the current reason and retry state into it.
        if (shown) {
            // Example: reason slow after two failed retries gives setReason('slow') and
            // setState('failed', 2). The window.__bbOffline guard makes this a no-op when the page
            // has no hook.
            String js = "window.__bbOffline && (__bbOffline.setReason('" + reason + "'), "
                    + "__bbOffline.setState('" + (manualFails > 0 ? "failed" : "idle")
                    + "', " + manualFails + "))";
            evalJs(js);
        }
    }

    void onReceivedError(boolean isMainFrame, String failingUrl, int errorCode) {
        if (!OfflineDecision.shouldShow(isMainFrame, failingUrl, liveUrl, errorCode)) return;
        // Marks this load as failed, so its trailing onPageFinished is not taken as a recovery.
        liveErrored = true;
        // Definitive failure — the watchdog has nothing left to catch.
        main.removeCallbacks(watchdog);
        show(OfflineDecision.reason(errorCode, hasNetwork()));
    }

    void onResume() {
        resumed = true;
        if (shown) {
            // Removing first keeps a single chain. post runs the first probe right away instead of
            // after one interval.
            main.removeCallbacks(probeLoop);
            main.post(probeLoop);
        }
    }

    void onPause() {
        resumed = false;
        // Nothing probes in the background; onResume restarts the loop.
        main.removeCallbacks(probeLoop);
    }

    void registerNetworkCallback() {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks arrive off the main thread. shown is checked inside the
                    // posted task, at the time it runs.
                    main.post(() -> { if (shown) probe(false); });
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Only a validated network triggers a probe; other capability changes are
                    // ignored.
                    if (caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        main.post(() -> { if (shown) probe(false); });
                    }
                }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) {
            // Left null so destroy() skips unregistering a callback that was never registered.
            netCallback = null;
        }
    }

    void destroy() {
        main.removeCallbacks(watchdog);
        main.removeCallbacks(probeLoop);
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && netCallback != null) cm.unregisterNetworkCallback(netCallback);
        } catch (Exception ignored) {
        }
        netCallback = null;
        probeExec.shutdownNow();
    }

    // ---- offline screen ---------------------------------------------------------------------

    void show(String why) {
        // When already shown, a second failure only refreshes the reason. shownAt and manualFails
        // keep counting the same episode.
        reason = why;
        reloading = false; // an in-flight recovery reload (if any) is discarded from here on
        if (!shown) {
            shown = true;
            shownAt = System.currentTimeMillis();
            manualFails = 0;
            recoveredBy = null;
        }
        String html = loadOfflineHtml();
        if (html != null) {
            // A null base URL gives the offline page no host, so sameHost never treats its
            // callbacks as live. If the asset can't be read, nothing is loaded, but the state is
            // still shown and probing continues.
            webView.loadDataWithBaseURL(null, html,
                "text/html", "utf-8", null);
        }
        main.removeCallbacks(probeLoop);
        // The first automatic probe comes one interval (5 s) after showing.
        if (resumed) main.postDelayed(probeLoop, PROBE_INTERVAL_MS);
    }

    private void probe(boolean manual) {
        // Reloading means the recovery reload is already in flight — a probe racing it would
        // start a duplicate load of the live URL.
        if (probing || reloading) return;
        // Cleared on the main thread when the result is posted, whether the probe succeeded or
        // failed.
        probing = true;
        probeExec.execute(() -> {
            boolean ok = reachable();
            main.post(() -> {
                probing = false;
                if (!shown) return; // already recovered out from under us
                if (ok) {
                    // Recovery is completed in onPageFinished once the live page has loaded.
                    recoveredBy = manual ? "manual" : "auto";
                    // Blocks further probes until onPageFinished or a new show() clears it.
                    reloading = true;
                    webView.loadUrl(liveUrl);
                } else if (manual) {
                    // Only manual retries count failures; failed automatic probes stay silent.
                    manualFails++;
                    evalJs("window.__bbOffline && __bbOffline.setState('failed', "
                        + manualFails + ")");
                }
            });
        });
    }

    /** Open the live URL over a short-timeout HEAD (redirects not followed) — any response
     * code = reachable (a 4xx still proves the origin is up). */
    private boolean reachable() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(liveUrl).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(PROBE_TIMEOUT_MS);
            conn.setReadTimeout(PROBE_TIMEOUT_MS);
            conn.setUseCaches(false);
            // A 3xx counts as reachable without contacting the redirect target.
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP, which counts as
            // unreachable. Any real status, even 404 or 503, is reachable. Timeouts and I/O errors
            // land in the catch.
            return code > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void onRecovered() {
        // Example: shown at 10_000 and recovered at 22_500 gives shown_ms 12500. Every value is
        // captured before the state is reset below.
        long shownMs = System.currentTimeMillis() - shownAt;
        // recoveredBy is null when the live page finished without a successful probe; that case is
        // reported as auto.
        String rec = "manual".equals(recoveredBy) ? "manual" : "auto";
        int fails = manualFails;
        String why = reason;
        // With shown false, the probe loop stops and late probe results are dropped.
        shown = false;
        reloading = false;
        main.removeCallbacks(probeLoop);
        // The offline page sits in history; leaving it there makes a later Back show the offline
        // screen instead of the previous page.
        try { webView.clearHistory(); } catch (Exception ignored) {}
        // Hand a one-shot snapshot of the offline episode to the recovered page.
        String js = "window.__bbShellOffline = {reason:'" + why + "', shown_ms:" + shownMs
            + ", manual_retries:" + fails + ", recovered:'" + rec + "'}";
        // Set only after the live page has finished loading.
        evalJs(js);
    }

    boolean hasNetwork() {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager, assume a network so the reason is not forced to
            // offline.
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            // INTERNET is only the network's claim of internet access; actual reachability is
            // decided by the probes.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // unknown — don't misclassify as offline
        }
    }

    private void evalJs(String js) {
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }

    private String loadOfflineHtml() {
        // Cached after the first successful read. A failed read leaves null and is tried again on
        // the next show().
        if (offlineHtml != null) return offlineHtml;
        try (InputStream is = context.getAssets().open("offline.html");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            offlineHtml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            offlineHtml = null;
        }
        return offlineHtml;
    }

    // ---- JS bridge --------------------------------------------------------------------------

    public static final class OfflineJs {
        private final OfflineController controller;

        OfflineJs(OfflineController controller) {
            this.controller = controller;
        }

        /** offline.html "Try again" → reachability probe + reload on success. */
        @JavascriptInterface
        public void retry() {
            // JavascriptInterface calls arrive on a WebView background thread; posting keeps all
            // state access on the main thread.
            controller.main.post(() -> {
                // Taps that arrive after recovery are ignored.
                if (controller.shown) {
                    controller.probe(true);
                }
            });
        }
    }
}
