package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.receiver.VpnActivateReceiver;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Shared by the tests: the backend replacement run in-process for a test class
 * ({@code @ClassRule public static TestBackend backend = new TestBackend();}), waits that step the
 * main looper while the agent's threads work, and a listener that records what the agent tells.
 */
public class TestBackend extends ExternalResource {
    /**
     * Started before the test class and stopped after it, as an ExternalResource.
     */
    private BackendServer server;

    @Override
    protected void before() throws IOException {
        server = new BackendServer(BackendServer.API_PORT, new File(BackendServer.DATA_FILE));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * The diagnosis reports the backend has stored, in order.
     */
    public List<String> reports() {
        return server.getReports();
    }

    public List<String> feedbacks() {
        return server.getFeedbacks();
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Steps the main looper until the condition holds, failing after about ten seconds.
     */
    public static void waitFor(String what, Condition condition) {
        // Up to 1000 sleeps of 10 ms, so the condition gets at least ten seconds. Idling first
        // runs posted main-thread work before each check.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last round still
            // passes.
            assertTrue("timed out waiting for " + what, i < 1000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric's VpnService.prepare asks for consent (returns an intent) until a test grants it.
     */
    public static void grantConsent() {
        // A null prepare result means consent is already given, so a connect goes on without
        // asking.
        ShadowVpnService.setPrepareResult(null);
    }

    public static void awaitReady() {
        waitFor("the server list", new Condition() {
            @Override
            public boolean holds() {
                return VpnAgent.getInstance().isServerReady();
            }
        });
    }

    /**
     * The first node of the backend's list with this proto.
     */
    public static VpnNode node(String proto) {
        // Reads the agent's list as loaded; meant to run after awaitReady.
        for (VpnNode node : VpnAgent.getInstance().nodes) {
            if (node.proto.equals(proto)) {
                return node;
            }
        }
        throw new AssertionError("no " + proto + " node");
    }

    /**
     * The VpnActivateReceiver codes broadcast from now on, in order.
     */
    public static List<Integer> recordCodes() {
        // Filled by the receiver's callbacks; codes broadcast before this call are not in it.
        final List<Integer> codes = new ArrayList<>();
        VpnActivateReceiver.register(RuntimeEnvironment.getApplication(), new VpnActivateReceiver.ActivateListener() {
            @Override
            public void onActivate(int code) {
                codes.add(code);
            }
        });
        return codes;
    }

    public static Events listen() {
        Events events = new Events();
        VpnAgent.getInstance().addListener(events);
        return events;
    }

    /**
     * Connects to the node, consent granted, and waits for the tunnel.
     */
    public static Events connect(VpnNode node) {
        // Consent first, and the listener added before connect, so no callback of this connect is
        // missed.
        grantConsent();
        Events events = listen();
        VpnAgent.getInstance().connect(node);
        // Only the first connected event is awaited; an error does not end the wait, so a failed
        // connect times out.
        events.await("connected", 1);
        return events;
    }

    /**
     * Records the agent's callbacks by name, in order, with the node connected, the last error
     * and each traffic total.
     */
    public static class Events implements VpnConnectionListener {
        public final List<String> names = new ArrayList<>();
        public final List<Long> traffic = new ArrayList<>();
        public VpnNode node;
        public int error;

        /**
         * Counts every event of that name since the listener was added, so count 2 waits for a
         * second one.
         */
        public void await(final String name, final int count) {
            waitFor(name, new Condition() {
                @Override
                public boolean holds() {
                    return Collections.frequency(names, name) >= count;
                }
            });
        }

        @Override
        public void onRequestPermission(Intent intent) {
            names.add("permission");
        }

        @Override
        public void onConnecting(VpnNode node) {
            names.add("connecting");
        }

        @Override
        public void onConnected(VpnNode node) {
            this.node = node;
            names.add("connected");
        }

        @Override
        public void onStatsUpdate(long downBytes, long upBytes) {
            // Down and up bytes summed into one total per update.
            traffic.add(downBytes + upBytes);
            names.add("stats");
        }

        @Override
        public void onDisconnected(VpnNode node) {
            names.add("disconnected");
        }

        @Override
        public void onError(int error, String message) {
            this.error = error;
            names.add("error");
        }
    }
}
