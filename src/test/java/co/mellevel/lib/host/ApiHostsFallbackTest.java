/*
 * Checks ApiHosts in a class loader where init has never run. When no fallback host is configured,
 * fallback URLs and fallback switching use the server host list. When the server list is replaced
 * by a shorter one, the current host is picked again from the new list.
 */
package co.mellevel.lib.host;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Runs outside Robolectric, in a class loader where nothing has set ApiHosts up. */
public class ApiHostsFallbackTest {

    @Test
    public void noFallbackHostFallsBackToServerHosts() {
        ApiHosts.setServerHosts(Arrays.asList("http://a", "http://b"));
        String server = ApiHosts.getServerHost();
        // With no fallback host, the fallback URL is the current server host plus the SERVER_LIST
        // path.
        assertEquals(server + "/query/servers_list_sdk/", ApiHosts.getFallbackUrl(ApiHosts.UrlType.SERVER_LIST));
        ApiHosts.switchToNextFallback();
        assertEquals(server.equals("http://a") ? "http://b" : "http://a", ApiHosts.getCurrentFallbackHost());
    }

    @Test
    public void aShorterServerListIsPickedFromAgain() {
        ApiHosts.setServerHosts(Arrays.asList("http://a", "http://b", "http://c"));
        while (!ApiHosts.getServerHost().equals("http://c")) {
            ApiHosts.switchToNextServer();
        }
        ApiHosts.setServerHosts(Arrays.asList("http://d"));
        assertEquals("http://d", ApiHosts.getServerHost());
    }
}
