/*
 * Runs the VPN agent under Robolectric against the in-process backend from TestBackend, which the
 * class rule shares across the whole class. The tests check that the server list loads and that a
 * reload starting at an unreachable API host moves on to the live one. They check that tcp and udp
 * nodes connect, report growing traffic and disconnect while broadcasting activation codes. They
 * also check that a refused key or a closed port ends in an error with no connection.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.host.ApiHosts;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnAgentTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    @Test
    public void appStartLoadsTheServerListAndSwitchesPastADownHost() {
        // Steps the main looper until the agent reports that its server list is ready.
        TestBackend.awaitReady();
        List<VpnNode> nodes = VpnAgent.getInstance().nodes;
        assertEquals(4, nodes.size());
        assertEquals("US", nodes.get(0).getCountry());
        assertEquals("tcp", nodes.get(0).proto);
        assertEquals("udp", nodes.get(1).proto);
        // The manifest's second host (8791) is down: a load that starts there goes on to 8790.
        while (!ApiHosts.getServerHost().endsWith(":8791")) {
            ApiHosts.switchToNextServer();
        }
        // Re-initialising the agent starts a fresh load from the current host, so awaitReady
        // passes only if the load moved on from the unreachable one.
        VpnAgent.init(RuntimeEnvironment.getApplication());
        TestBackend.awaitReady();
        assertEquals("http://127.0.0.1:8790", ApiHosts.getServerHost());
    }

    @Test
    public void connectsTcpAndUdpNodesCountsTrafficAndDisconnects() {
        TestBackend.awaitReady();
        Context app = RuntimeEnvironment.getApplication();
        // Registered before the loop, so the codes from both connections land in one list.
        List<Integer> codes = TestBackend.recordCodes();
        VpnAgent agent = VpnAgent.getInstance();
        for (String proto : new String[]{"tcp", "udp"}) {
            VpnNode node = TestBackend.node(proto);
            // connect grants consent first, so no permission callback comes before "connecting".
            TestBackend.Events events = TestBackend.connect(node);
            assertTrue(agent.isConnected());
            assertSame(node, events.node);
            assertEquals(Arrays.asList("connecting", "connected"), events.names.subList(0, 2));
            // Two stats reports are needed to compare totals, and the second must exceed the
            // first, which shows that traffic is flowing.
            events.await("stats", 2);
            assertTrue(events.traffic.get(0) > 0 && events.traffic.get(1) > events.traffic.get(0));
            agent.disconnect();
            events.await("disconnected", 1);
            assertFalse(agent.isConnected());
            // After each pass the agent's own preferences file holds the protocol just used, so
            // this reads tcp and then udp.
            assertEquals(proto, app.getSharedPreferences("vpn.prefs", 0).getString("last_proto", null));
            // Removing this recorder keeps the next pass's callbacks out of it.
            agent.removeListener(events);
        }
        // The same four codes for each connection, first for tcp and then for udp.
        assertEquals(Arrays.asList(18, 3, 2, 17, 18, 3, 2, 17), codes);
    }

    @Test
    public void wrongKeyOrClosedPortEndsInErrorNotConnected() throws IOException {
        TestBackend.awaitReady();
        TestBackend.grantConsent();
        VpnNode tcp = TestBackend.node("tcp");
        // Binding port 0 and closing at once gives a port that was just free, so nothing should
        // answer there.
        ServerSocket free = new ServerSocket(0);
        free.close();
        // Same address and port as the real tcp node, but with a key the backend does not accept.
        VpnNode wrongKey = new VpnNode("US", tcp.ip, tcp.port, "tcp", "wrong-key");
        VpnNode closedPort = new VpnNode("US", tcp.ip, free.getLocalPort(), "tcp", tcp.key);
        // 2: the key was refused; 1: nothing answered
        VpnNode[] nodes = {wrongKey, closedPort};
        int[] errors = {2, 1};
        for (int i = 0; i < nodes.length; i++) {
            TestBackend.Events events = TestBackend.listen();
            VpnAgent.getInstance().connect(nodes[i]);
            events.await("error", 1);
            assertEquals(errors[i], events.error);
            assertFalse(events.names.contains("connected"));
            // The attempt must be over entirely, neither connected nor left in progress.
            assertFalse(VpnAgent.getInstance().isConnected() || VpnAgent.getInstance().isConnecting());
            VpnAgent.getInstance().removeListener(events);
        }
    }
}
