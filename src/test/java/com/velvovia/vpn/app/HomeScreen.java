package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.core.VpnState;
import com.velvovia.vpn.fragment.ScanningFragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's tests share this: the backend replacement running, MainActivity started as the
 * launcher starts it, the splash passed, and waits that move the clock.
 */
public abstract class HomeScreen {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    /**
     * Static so that tests can pause, resume or destroy the last launched activity; each launch
     * replaces it.
     */
    static ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Animations (the 20 s connect timeout among them) move only as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        // A node of an earlier test's server list.
        VpnState.currentNode = null;
        // Nothing reaches outside: a site with no URL is not checked.
        sites("", "", "", "");
    }

    /**
     * Points the scan at these sites (ScanningFragment's static siteUrls) for the next start.
     */
    static void sites(String... urls) {
        ReflectionHelpers.setStaticField(ScanningFragment.class, "siteUrls", urls);
    }

    /**
     * Moves the clock in small steps: one long jump would lose the delays that handlers chain from
     * one message to the next once a frame is waiting.
     */
    static void idle(long millis) {
        // Runs what is already due before moving the clock. The clock moves in 50 ms steps, so
        // millis is rounded up: idle(120) moves 150 ms.
        shadowOf(Looper.getMainLooper()).idle();
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Waits for the agent's threads, moving the clock a frame at a time meanwhile: the messages
     * the agent posts queue behind the screen's next frame.
     */
    static void await(String what, TestBackend.Condition condition) {
        // At most 1000 rounds of 16 ms of clock and 10 ms of real sleep: about 10 s of real time
        // and 16 s of clock, below the 20 s connect timeout.
        for (int i = 0; !condition.holds(); i++) {
            assertTrue("timed out waiting for " + what, i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                // The agent's threads run in real time, so the loop sleeps to let them progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of cutting the wait short unnoticed.
                throw new AssertionError(e);
            }
        }
    }

    static void awaitConnected() {
        await("connected", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return VpnAgent.getInstance().isConnected();
            }
        });
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The app as its launcher icon starts it.
     */
    static MainActivity launch() {
        // The backend must be up before the app starts talking to it.
        TestBackend.awaitReady();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher intent resolves to MainActivity before building it.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The home screen once the splash is skipped, consent given.
     */
    static MainActivity home() {
        // Consent is granted first so that connects do not stop to ask.
        TestBackend.grantConsent();
        MainActivity main = launch();
        // The skip is tapped after 3 s of clock, then 1 s more is given for the splash to close.
        idle(3000);
        main.findViewById(R.id.splash_skip_progress).performClick();
        idle(1000);
        assertFalse(main.isSplashShowing());
        return main;
    }

    static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.connect_status_tv)).getText().toString();
    }

    static void tap(MainActivity main) {
        main.findViewById(R.id.connect_shake_layout).performClick();
    }

    /**
     * Taps connect and waits for the connected state, which opens the connected screen.
     */
    static Intent connect(MainActivity main) {
        tap(main);
        awaitConnected();
        // 300 ms lets the connected state reach the screen and start ConnectedActivity.
        idle(300);
        assertEquals(main.getString(R.string.check_status_connected), status(main));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Points the connects at a server of this test's that takes the connection and never answers.
     */
    static ServerSocket silentServer() throws IOException {
        // Backlog 1 on a free loopback port: the connection is queued but never accepted or
        // answered. The caller closes the socket to end the hold.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // commit rather than apply, so the settings are written before the next tap reads them.
        prefs("vpn.prefs").edit().putString("ip", "127.0.0.1").putInt("port", server.getLocalPort())
                .putString("proto", "tcp").putString("key", "none").commit();
        return server;
    }

    /**
     * Chooses the list's node in the server list opened for this result, and hands the result back.
     */
    static VpnNode chooseServer(MainActivity main, int index) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        NetworkActivity list = Robolectric.buildActivity(NetworkActivity.class, asked.intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.network_list);
        // The row index doubles as the item id.
        listView.performItemClick(null, index, index);
        assertTrue(list.isFinishing());
        // The list's own result code is handed back, so MainActivity gets the choice the list
        // made.
        shadowOf(main).receiveResult(asked.intent, shadowOf(list).getResultCode(), null);
        // Gives the agent's node at the same index as the clicked row.
        return VpnAgent.getInstance().getNodes().get(index);
    }
}
