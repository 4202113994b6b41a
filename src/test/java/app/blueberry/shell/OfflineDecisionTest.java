/*
 * Checks OfflineDecision's static rules directly, without an Activity: which error codes on a
 * main-frame load of the live URL show the offline screen, which reason a code and network
 * presence give, and how sameHost compares two URLs.
 */
package app.blueberry.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that decide when the offline screen shows, and with which reason. */
public class OfflineDecisionTest {

    private static final String LIVE = "https://example.org/app";

    @Test
    public void showsOnlyForAllowlistedNetworkErrors() {
        // Five codes are allowlisted; 0, -3, -9 and -11 are not.
        for (int code : new int[] {-1, -2, -6, -7, -8}) {
            assertTrue("code " + code, OfflineDecision.shouldShow(true, LIVE, LIVE, code));
        }
        for (int code : new int[] {0, -3, -9, -11}) {
            assertFalse("code " + code, OfflineDecision.shouldShow(true, LIVE, LIVE, code));
        }
    }

    @Test
    public void reasonIsOfflineWithoutNetworkOrForLookupAndConnect() {
        // With no network every code gives offline; with a network, -8 alone among these gives
        // slow.
        assertEquals("offline", OfflineDecision.reason(-8, false));
        assertEquals("offline", OfflineDecision.reason(-2, true));
        assertEquals("offline", OfflineDecision.reason(-6, true));
        assertEquals("slow", OfflineDecision.reason(-8, true));
    }

    @Test
    public void sameHostIgnoresCasePathAndQueryButNeverMatchesNoHost() {
        assertTrue(OfflineDecision.sameHost("http://EXAMPLE.org/other?q=1", LIVE));
        assertFalse(OfflineDecision.sameHost("https://example.com/app", LIVE));
        // about:blank has no host, so even identical strings do not match.
        assertFalse(OfflineDecision.sameHost("about:blank", "about:blank"));
        assertFalse(OfflineDecision.sameHost(null, LIVE));
        // A space makes the host unparseable, and the result is false rather than an exception.
        assertFalse(OfflineDecision.sameHost("http://bad host/", LIVE));
    }
}
