package app.blueberry.shell;

import java.net.URI;

/**
 * Pure decision logic for the offline fallback — free of Android dependencies. OfflineController
 * supplies the WebView error fields plus live network state; everything here is stateless.
 *
 * Reason vocabulary: offline | slow.
 */
final class OfflineDecision {

    static final String OFFLINE = "offline";
    static final String SLOW = "slow";

    private OfflineDecision() {}

    /**
     * Is this WebView error a "could not reach the page" failure worth showing the offline
     * screen for? Everything outside this allowlist (TLS, auth, redirect loops, etc.) is not
     * shown.
     */
    static boolean isNetworkError(int errorCode) {
        switch (errorCode) {
            case -1: // ERROR_UNKNOWN
            case -2: // ERROR_HOST_LOOKUP
            case -6: // ERROR_CONNECT
            case -7: // ERROR_IO
            case -8: // ERROR_TIMEOUT
                return true;
            default:
                return false;
        }
    }

    /**
     * Show the offline screen only for a main-frame error on the live host that is classified as
     * a network failure.
     */
    static boolean shouldShow(boolean isMainFrame, String requestUrl, String liveUrl, int errorCode) {
        // Subresource and iframe failures never replace the page.
        if (!isMainFrame) return false;
        if (!sameHost(requestUrl, liveUrl)) return false;
        return isNetworkError(errorCode);
    }

    /** Reason to record: no usable network → offline; host lookup or connect failure → offline;
     * any other network error → slow. */
    static String reason(int errorCode, boolean hasNetwork) {
        if (!hasNetwork) return OFFLINE;
        // Example: with a network, -2 or -6 gives offline and -8 gives slow. Without a network
        // every code gives offline.
        return (errorCode == -2 || errorCode == -6) ? OFFLINE : SLOW;
    }

    /** Case-insensitive host comparison; path and query are ignored. */
    static boolean sameHost(String url, String liveUrl) {
        String a = host(url);
        String b = host(liveUrl);
        // A null host never matches, even when both URLs have none.
        return a != null && a.equalsIgnoreCase(b);
    }

    static String host(String url) {
        if (url == null) return null;
        try {
            // getHost is null for URIs with no server part. Unparseable URLs return null from the
            // catch.
            return new URI(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
