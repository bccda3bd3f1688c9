/*
 * Under Robolectric, the app's start has already called ApiHosts.init with the manifest's
 * meta-data. That gives two server hosts, on ports 8790 and 8791, and one fallback host, on 8792.
 * The tests check the URLs built from these hosts and how switching moves through them.
 */
package co.mellevel.lib.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHostsTest {
    private static final String PATH = "/query/servers_list_sdk/";

    @Test
    public void appStartBuildsUrlsFromManifestHosts() {
        // AppContext.onCreate has run ApiHosts.init with the manifest's meta-data.
        assertEquals(2, ApiHosts.getServerCount());
        String url = ApiHosts.getUrl(ApiHosts.UrlType.SERVER_LIST);
        // Either server host may be current at start, so both URLs are accepted, and the URL
        // itself is the failure message.
        assertTrue(url, url.equals("http://127.0.0.1:8790" + PATH) || url.equals("http://127.0.0.1:8791" + PATH));
        assertEquals("http://127.0.0.1:8792/service/inviter_bonus/",
                ApiHosts.getFallbackUrl(ApiHosts.UrlType.INVITER_BONUS));
    }

    @Test
    public void switchingWrapsRound() {
        String first = ApiHosts.getServerHost();
        // With two server hosts, one switch changes host and a second switch wraps back to the
        // first.
        ApiHosts.switchToNextServer();
        String second = ApiHosts.getServerHost();
        assertTrue(!first.equals(second));
        ApiHosts.switchToNextServer();
        assertEquals(first, ApiHosts.getServerHost());
        // One fallback host: switching stays on it.
        ApiHosts.switchToNextFallback();
        assertEquals("http://127.0.0.1:8792", ApiHosts.getCurrentFallbackHost());
    }
}
