/*
 * Runs VpnDiagnoseActivity against the TestBackend class rule and checks the step texts it shows,
 * the tunnel events it causes, the report it sends and how back behaves. Each test opens the
 * screen with open() once the backend is ready, then drives the clock with run(). Before each 100
 * ms step, run() waits until the network check and any connect have settled, so background work
 * keeps pace with the simulated clock. Animations are scaled to zero before each test. After each
 * test, the tunnel is disconnected once it has settled.
 */
package com.velvovia.vpn.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.host.ApiHosts;
import co.mellevel.lib.net.NetworkCheckTask;

import com.free.proxy.vpnmaster.pro.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnDiagnoseActivityTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    /**
     * Each step text of a full successful run, in order and ending with good. The output of run()
     * is compared against this list.
     */
    private static final int[] ALL_STEPS = {R.string.checking_network, R.string.checking_dns, R.string.checking_connection,
            R.string.checking_security, R.string.checking_vpn_test, R.string.good};
    /**
     * Holds when neither the network check nor a connect is running. Waiting on it keeps the clock
     * still while that work is under way.
     */
    private static final TestBackend.Condition TUNNEL_SETTLED = new TestBackend.Condition() {
        @Override
        public boolean holds() {
            return !NetworkCheckTask.isRunning() && !VpnAgent.getInstance().isConnecting();
        }
    };
    private VpnDiagnoseActivity activity;

    @Before
    public void animationsOff() {
        // A running animation's frames would move the clock at each idle() of the waits.
        ValueAnimator.setDurationScale(0);
    }

    // Opened as the menu and the retry dialog do, once the server list is in.
    private void open() {
        TestBackend.awaitReady();
        activity = Robolectric.buildActivity(VpnDiagnoseActivity.class).setup().get();
    }

    /**
     * Runs the screen's clock in 100 ms steps, each once the agent has settled its tunnel, and
     * returns the step texts shown, in order.
     */
    private List<String> run(int seconds) {
        TextView item = (TextView) activity.findViewById(R.id.diagnoseItemTV);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < seconds * 10; i++) {
            TestBackend.waitFor("the tunnel", TUNNEL_SETTLED);
            String text = item.getText().toString();
            // A text is recorded only when it is non-empty and differs from the last one recorded.
            // A step shown over many 100 ms ticks therefore appears once, but a step that shows
            // again after another step appears again.
            if (!text.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return shown;
    }

    private List<String> texts(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(activity.getString(id));
        }
        return texts;
    }

    @After
    public void disconnect() {
        TestBackend.waitFor("the tunnel", TUNNEL_SETTLED);
        VpnAgent.getInstance().disconnect();
    }

    private JSONObject report() throws Exception {
        // The report count is taken before the click, so the new report is the one at index before
        // once the count has grown.
        final int before = backend.reports().size();
        activity.findViewById(R.id.reportBtn).performClick();
        TestBackend.waitFor("the report", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return backend.reports().size() > before;
            }
        });
        return new JSONObject(backend.reports().get(before));
    }

    @Test
    public void fullRunRestartsAnEarlyTunnelEndsGoodAndReports() throws Exception {
        TestBackend.grantConsent();
        TestBackend.Events events = TestBackend.listen();
        open();
        // run(30) gives 300 steps of 100 ms, and every step text must show in order within them.
        assertEquals(texts(ALL_STEPS), run(30));
        // The tunnel that came up during the network step was dropped and opened again.
        assertEquals(Arrays.asList("connecting", "connected", "disconnected", "connecting"), events.names.subList(0, 4));
        assertTrue(VpnAgent.getInstance().isConnected());

        // The report must record a granted and active VPN, a connected network, a loopback DNS,
        // server status 200 and positive speeds. Two seconds later the button reads reported and
        // is disabled.
        JSONObject report = report();
        assertTrue(report.getBoolean("vpn_active") && report.getBoolean("permission_granted"));
        assertTrue(report.getBoolean("network_connected"));
        assertTrue(report.getString("dns").startsWith("127.0.0.1"));
        assertEquals(200, report.getInt("server"));
        assertTrue(report.getDouble("download_speed") > 0 && report.getDouble("upload_speed") > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView button = (TextView) activity.findViewById(R.id.reportBtn);
        assertEquals(activity.getString(R.string.reported), button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void speedTestErrorStillEndsGoodAfterEveryStep() throws Exception {
        TestBackend.awaitReady();
        TestBackend.grantConsent();
        // The API host goes down once the server list is in; the tunnel's own server stays up.
        while (!ApiHosts.getServerHost().endsWith(":8791")) {
            ApiHosts.switchToNextServer();
        }
        open();
        assertEquals(texts(ALL_STEPS), run(30));
        // Back to the working host, for the report
        ApiHosts.switchToNextServer();
        // Even though the speed test failed, every step through good was shown. The failure is
        // carried in speed_error, whose message contains "Connect".
        assertTrue(report().getString("speed_error").contains("Connect"));
    }

    @Test
    public void refusedTunnelEndsInErrorDisconnectedAndBackLeaves() {
        TestBackend.grantConsent();
        // The server settings' own server, with a key the backend refuses
        RuntimeEnvironment.getApplication().getSharedPreferences("vpn.prefs", 0).edit().putString("ip", "127.0.0.1")
                .putInt("port", 8793).putString("proto", "tcp").putString("key", "wrong").commit();
        open();
        // Only the connection error text appears, and the agent stays disconnected. Back then
        // finishes the screen at once, with no stop dialog.
        assertEquals(texts(R.string.connection_error), run(30));
        assertFalse(VpnAgent.getInstance().isConnected());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backDuringARunAsksToStopAndOkFinishes() {
        open();
        // Two seconds in, the run is still going, so back opens a confirm dialog. The activity
        // stays open until OK is clicked and the looper has run.
        run(2);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
