/*
 * Shows the site in a single WebView and hands every page start, page finish and load error, plus
 * resume, pause and destroy, to one OfflineController built around that WebView and the start URL.
 * The order in onCreate matters: the client and JS interface are set and the network callback is
 * registered before loadUrl, so the first load's callbacks and errors already reach the
 * controller. Back pops WebView history before it leaves the Activity.
 */
package app.blueberry.shell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The shell's launcher Activity: one WebView on the live site, with OfflineController wired to
 * its callbacks and lifecycle.
 */
public class MainActivity extends Activity {

    /** The live site. The launching Intent's data URI, when it has one, takes its place. */
    static final String LIVE_URL = "https://blueberry.app/";
    /** Name under which offline.html reaches the controller's JS interface. */
    static final String JS_INTERFACE = "BlueberryShell";

    private WebView webView;
    private OfflineController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds just the WebView.
        webView = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(webView);
        // The offline page's retry button and the scripts the controller evaluates both need
        // JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);

        Uri data = getIntent().getData();
        String liveUrl = data != null ? data.toString() : LIVE_URL;
        // The controller gets the same URL that is loaded, and it judges errors and finishes
        // against it.
        controller = new OfflineController(this, webView, liveUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                controller.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                controller.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only the main-frame flag, the URL and the code are passed on; the tests show the
                // controller ignores sub-frame errors and errors for other hosts.
                controller.onReceivedError(request.isForMainFrame(),
                    request.getUrl().toString(), error.getErrorCode());
            }
        });
        webView.addJavascriptInterface(controller.jsInterface(), JS_INTERFACE);
        // Exactly one callback is registered here, and destroy() removes it, as
        // startLoadsLiveSiteWithControllerWired checks.
        controller.registerNetworkCallback();
        webView.loadUrl(liveUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before super, so its callback and its scheduled work end
        // while the Activity is still whole.
        controller.destroy();
        super.onDestroy();
    }

    /** Back walks the WebView's history first; onRecovered() clears the offline page from it. */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
