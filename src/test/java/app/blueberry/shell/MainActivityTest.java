/*
 * Runs MainActivity under Robolectric with its Intent pointing at a loopback HttpServer, so the
 * controller's probes make real requests, which the server counts in hits and refuses when up is
 * false. Load errors are injected by calling the installed WebView client through fail(), and the
 * main looper's fake clock is advanced by hand to fire the watchdog and the probe timers. Probe
 * results come back on the looper after real network time, so await polls with a wall-clock
 * deadline and settle sleeps to catch any probe that should not have been sent. Each test reads
 * the controller's actions from the last loaded data and the last evaluated JavaScript.
 */
package app.blueberry.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The shell's jobs, run from MainActivity with the live site on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts every request that reaches the server, so the tests can assert exact probe counts
     * such as 0, 1 or 2.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread flips it.
     */
    private volatile boolean up = true;
    private HttpServer server;
    private String liveUrl;
    private ActivityController<MainActivity> activity;
    private WebView webView;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A down site drops the connection without an answer.
            if (!up) throw new IOException("down");
            // Status 200 with length -1 sends no body, which is enough for a probe to count as
            // answered.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The URL is built from the port actually bound, and sameHost comparisons then run against
        // 127.0.0.1.
        liveUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN, Uri.parse(liveUrl))).setup();
        // MainActivity sets the WebView itself as the content view, so the content view can be
        // cast directly.
        webView = (WebView) shadowOf(activity.get()).getContentView();
        // From here on, every load calls the client back as the engine would.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // Robolectric's shadow of this manager records registered callbacks and holds the
        // capabilities the tests set.
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        // One test destroys the Activity itself, so this check keeps teardown from destroying it a
        // second time.
        if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void startLoadsLiveSiteWithControllerWired() {
        assertEquals(liveUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE)
            instanceof OfflineController.OfflineJs);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        activity.pause().stop().destroy();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void liveNetworkErrorShowsOfflinePageWithReason() {
        // None of these three must show the page: a sub-frame error, an error for another host,
        // and a code outside the allowlist (-11).
        fail(false, liveUrl, -2);
        fail(true, "http://other.example/", -2);
        fail(true, liveUrl, -11);
        idle();
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        fail(true, liveUrl, -2);
        idle();
        // The page's button calls the interface under the name MainActivity gives it.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
            .contains(MainActivity.JS_INTERFACE + ".retry()"));
        assertTrue(lastJs().contains("setReason('offline')"));

        // With no capabilities set, the network counted as absent and the reason was offline;
        // adding INTERNET makes it present, so -8 now gives slow.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        fail(true, liveUrl, -8);
        idle();
        assertTrue(lastJs().contains("setReason('slow')"));
    }

    @Test
    public void hungLiveLoadIsStoppedByWatchdog() {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, liveUrl, null);
        // One millisecond short of WATCHDOG_MS nothing is shown; the final millisecond fires the
        // watchdog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OfflineController.WATCHDOG_MS - 1));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(lastJs().contains("setReason('offline')"));
        // The engine reports a finish for the aborted live load; that is no recovery.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, liveUrl);
        assertTrue(lastJs().contains("setReason('offline')"));
    }

    @Test
    public void recoversByItselfOnceSiteAnswers() {
        fail(true, liveUrl, -2);
        idle();
        // Showing the offline page sends no request at once; the first probe waits a full
        // PROBE_INTERVAL_MS.
        assertEquals(0, hits.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OfflineController.PROBE_INTERVAL_MS));
        // __bbShellOffline appears in the script run after recovery, and the lines below check the
        // reason, retry count and recovery kind it reports.
        await(() -> lastJs().contains("__bbShellOffline"));
        assertEquals(1, hits.get());
        assertTrue(lastJs().contains("reason:'offline'"));
        assertTrue(lastJs().contains("manual_retries:0"));
        assertTrue(lastJs().contains("recovered:'auto'"));
        // History is cleared, so Back cannot return to the offline page.
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void probesOnlyWhileResumed() throws InterruptedException {
        fail(true, liveUrl, -2);
        idle();
        activity.pause();
        // Two intervals pass on the fake clock while paused, and settle confirms that no request
        // reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * OfflineController.PROBE_INTERVAL_MS));
        settle();
        assertEquals(0, hits.get());
        activity.resume();
        // Resume sends a probe without waiting an interval, since await only runs tasks that are
        // already due and never advances the fake clock.
        await(() -> hits.get() == 1);
    }

    @Test
    public void networkChangeSendsProbe() throws InterruptedException {
        ConnectivityManager.NetworkCallback callback =
            shadowOf(cm).getNetworkCallbacks().iterator().next();
        fail(true, liveUrl, -2);
        idle();
        // A network becoming available sends a probe at once.
        callback.onAvailable(cm.getActiveNetwork());
        await(() -> lastJs().contains("__bbShellOffline"));

        fail(true, liveUrl, -2);
        idle();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // INTERNET without VALIDATED sends no probe, so hits stays at the 1 left from the first
        // recovery.
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        settle();
        assertEquals("not validated, no probe", 1, hits.get());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        await(() -> lastJs().contains("__bbShellOffline"));
        assertEquals(2, hits.get());
    }

    @Test
    public void retryCountsFailuresThenRecovers() throws InterruptedException {
        OfflineController.OfflineJs js = (OfflineController.OfflineJs)
            shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
        // With no offline page showing, retry does nothing.
        js.retry();
        settle();
        assertEquals("nothing shown, nothing probed", 0, hits.get());

        // The server now drops every request, so each manual probe fails and the page shows the
        // running failure count.
        up = false;
        fail(true, liveUrl, -2);
        idle();
        js.retry();
        await(() -> lastJs().contains("setState('failed', 1)"));
        js.retry();
        await(() -> lastJs().contains("setState('failed', 2)"));
        up = true;
        js.retry();
        await(() -> lastJs().contains("__bbShellOffline"));
        // Only the two failed retries are counted, not the third retry that succeeded.
        assertTrue(lastJs().contains("manual_retries:2"));
        assertTrue(lastJs().contains("recovered:'manual'"));
    }

    @Test
    public void backWalksWebViewHistory() {
        shadowOf(webView).setCanGoBack(true);
        activity.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.get().onBackPressed();
        // With no history left, Back falls through to the Activity, which then finishes.
        assertTrue(activity.get().isFinishing());
    }

    /** Reports a load error to the client as the engine would. */
    private void fail(boolean mainFrame, String url, int code) {
        // Only the URL and the main-frame flag matter to the client; the other methods return
        // fixed values.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
        // The client is fetched on every call, so it is always the one MainActivity installed.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request, error);
    }

    private String lastJs() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Before any script runs the value is null; mapping it to "" makes contains checks fail
        // instead of throwing.
        return js == null ? "" : js;
    }

    private static void idle() {
        // Runs only the tasks due at the current fake time and never advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a probe that should not have been sent the time to reach the server. */
    private static void settle() throws InterruptedException {
        idle();
        // Probes travel over real sockets outside the fake clock, so only real time lets a stray
        // one arrive.
        Thread.sleep(200);
        idle();
    }

    /** Runs the main looper until a probe's posted result makes the condition true. */
    private static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the awaited probe runs in real time.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met within 5 s");
    }
}
