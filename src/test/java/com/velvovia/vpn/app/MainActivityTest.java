package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.rate.RateManager;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.core.VpnState;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.PrefsManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's jobs, each through MainActivity as the launcher starts it, with the backend
 * replacement running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    @Before
    public void setUp() {
        // Animations (the 20 s connect timeout among them) move only as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        // A node of an earlier test's server list.
        VpnState.currentNode = null;
    }

    /**
     * Moves the clock in small steps: one long jump would lose the delays that handlers chain from
     * one message to the next once a frame is waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Waits for the agent's threads, moving the clock a frame at a time meanwhile: the messages
     * the agent posts queue behind the screen's next frame.
     */
    private static void await(String what, TestBackend.Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            assertTrue("timed out waiting for " + what, i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void awaitConnected() {
        await("connected", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return VpnAgent.getInstance().isConnected();
            }
        });
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The app as its launcher icon starts it.
     */
    private static MainActivity launch() {
        TestBackend.awaitReady();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The home screen once the splash is skipped, consent given.
     */
    private static MainActivity home() {
        TestBackend.grantConsent();
        MainActivity main = launch();
        idle(3000);
        main.findViewById(R.id.splash_skip_progress).performClick();
        idle(1000);
        assertFalse(main.isSplashShowing());
        return main;
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.connect_status_tv)).getText().toString();
    }

    private static void tap(MainActivity main) {
        main.findViewById(R.id.connect_shake_layout).performClick();
    }

    /**
     * Taps connect and waits for the connected state, which opens the connected screen.
     */
    private static Intent connect(MainActivity main) {
        tap(main);
        awaitConnected();
        idle(300);
        assertEquals(main.getString(R.string.check_status_connected), status(main));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Points the connects at a server of this test's that takes the connection and never answers.
     */
    private static ServerSocket silentServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        prefs("vpn.prefs").edit().putString("ip", "127.0.0.1").putInt("port", server.getLocalPort())
                .putString("proto", "tcp").putString("key", "none").commit();
        return server;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog hands the click on through a message.
        idle(50);
    }

    /**
     * Chooses the list's node in the server list opened for this result, and hands the result back.
     */
    private static VpnNode chooseServer(MainActivity main, int index) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        NetworkActivity list = Robolectric.buildActivity(NetworkActivity.class, asked.intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.network_list);
        listView.performItemClick(null, index, index);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(asked.intent, shadowOf(list).getResultCode(), null);
        return VpnAgent.getInstance().getNodes().get(index);
    }

    @Test
    public void startShowsTheSplashThenTheHomeScreenWithThePolicyLine() {
        MainActivity main = launch();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(main.isSplashShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // The countdown starts after 3 s and ends 3 s later: with no ad the splash fades out.
        idle(7000);
        assertFalse(main.isSplashShowing());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.splash_fragment_container));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));

        TextView policy = (TextView) main.findViewById(R.id.policy_tv);
        Spanned line = (Spanned) policy.getText();
        line.getSpans(0, line.length(), ClickableSpan.class)[0].onClick(policy);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back asks before leaving.
        main.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(exit.intent, MainActivity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectShowsConnectingThenConnectedAndTheNodesFlag() {
        MainActivity main = home();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(main);
        assertEquals(main.getString(R.string.check_status_retry), status(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_error_tv).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        VpnState.currentNode = TestBackend.node("udp");
        tap(main);
        assertEquals(main.getString(R.string.check_status_connecting), status(main));
        awaitConnected();
        idle(300);
        assertEquals(main.getString(R.string.check_status_connected), status(main));
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView flag = (ImageView) connected.findViewById(R.id.imageViewFlag);
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        VpnAgent.getInstance().disconnect();
    }

    @Test
    public void disconnectShowsTheDataUsedAndEndsTheConnection() {
        MainActivity main = home();
        connect(main);
        // The data used is written from the agent's traffic reports.
        await("traffic", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return PrefsManager.getInstance().getDataUsed() > 0;
            }
        });
        tap(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DisconnectActivity dialog = Robolectric.buildActivity(DisconnectActivity.class, intent).setup().get();
        String used = ((TextView) dialog.findViewById(R.id.disconnect_data_used_tv)).getText().toString();
        assertTrue(used, used.matches("[1-9].*B"));

        dialog.findViewById(R.id.disconnect_button).performClick();
        idle(100);
        assertTrue(dialog.isFinishing());
        assertFalse(VpnAgent.getInstance().isConnected());
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timeoutsCountAFailureAndClimbTheRetryDialogToAnotherServer() throws IOException {
        try (ServerSocket silent = silentServer()) {
            MainActivity main = home();
            tap(main);
            idle(21000);
            assertEquals(1, PrefsManager.getInstance().getConnectFailCount());
            assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
            AlertDialog dialog = latestDialog();
            assertEquals(main.getString(R.string.unable_connect_retry), button(dialog, AlertDialog.BUTTON_POSITIVE));
            assertNull(button(dialog, AlertDialog.BUTTON_NEGATIVE));

            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(main.getString(R.string.check_status_connecting), status(main));
            idle(21000);
            dialog = latestDialog();
            assertEquals("Try Lite VPN", button(dialog, AlertDialog.BUTTON_NEGATIVE));
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            idle(21000);
            dialog = latestDialog();
            assertEquals(main.getString(R.string.unable_connect_change), button(dialog, AlertDialog.BUTTON_POSITIVE));
            click(dialog, AlertDialog.BUTTON_POSITIVE);

            // The server list says why it opened; the chosen server connects.
            prefs("vpn.prefs").edit().clear().commit();
            TestBackend.Events events = TestBackend.listen();
            ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
            assertTrue(asked.intent.getBooleanExtra("timeout", false));
            VpnNode chosen = chooseServer(main, 2);
            awaitConnected();
            assertSame(chosen, events.node);
            assertEquals(0, PrefsManager.getInstance().getConnectFailCount());
            VpnAgent.getInstance().disconnect();
        }
    }

    @Test
    public void connectedScreenPromptsForARatingUntilRatedThenShowsAnAdOrTheCard() {
        MainActivity main = home();
        Intent intent = connect(main);
        ConnectedActivity first = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
        idle(1500);
        View prompt = first.getSupportFragmentManager().findFragmentByTag("fragment_rating").getView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        ((RatingBar) prompt.findViewById(R.id.rate_bar)).setRating(5);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(first).getNextStartedActivity().getDataString());
        assertTrue(RateManager.isRated(first, "main"));
        prompt.findViewById(R.id.rate_close).performClick();
        assertTrue(first.isFinishing());

        ConnectedActivity second = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
        idle(1500);
        assertNull(second.getSupportFragmentManager().findFragmentByTag("fragment_rating"));
        assertTrue(second.getSupportFragmentManager().findFragmentByTag("fragment_ad") != null
                || second.getSupportFragmentManager().findFragmentByTag("fragment_fbcard") != null);
        VpnAgent.getInstance().disconnect();
    }

    @Test
    public void serverChosenFromTheHomeScreenTakesOverTheConnection() {
        MainActivity main = home();
        connect(main);
        TestBackend.Events events = TestBackend.listen();
        shadowOf(main).clickMenuItem(R.id.menu_server);
        VpnNode chosen = chooseServer(main, 3);
        awaitConnected();
        assertSame(chosen, events.node);
        assertSame(chosen, VpnState.currentNode);
        VpnAgent.getInstance().disconnect();
    }

    @Test
    public void laterTimeoutsOfferFeedbackThenDiagnosis() throws IOException {
        try (ServerSocket silent = silentServer()) {
            MainActivity main = home();
            // Three timeouts have gone before.
            PrefsManager.getInstance().setRetryCount(3);
            tap(main);
            idle(21000);
            AlertDialog dialog = latestDialog();
            assertEquals(main.getString(R.string.unable_connect_change), button(dialog, AlertDialog.BUTTON_POSITIVE));
            assertEquals(main.getString(R.string.unable_connect_feedback), button(dialog, AlertDialog.BUTTON_NEUTRAL));
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertEquals("mailto:" + main.getString(R.string.feedback_email), shadowOf(main).getNextStartedActivity().getDataString());

            tap(main);
            idle(21000);
            dialog = latestDialog();
            assertEquals(main.getString(R.string.diagnose), button(dialog, AlertDialog.BUTTON_NEUTRAL));
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertEquals(VpnDiagnoseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tapsWhileConnectingCancelOnlyAfterFiveSeconds() throws IOException {
        try (ServerSocket silent = silentServer()) {
            MainActivity main = home();
            tap(main);
            tap(main);
            assertEquals(main.getString(R.string.connecting_click), ShadowToast.getTextOfLatestToast());
            assertTrue(VpnAgent.getInstance().isConnecting());
            idle(5100);
            tap(main);
            assertFalse(VpnAgent.getInstance().isConnecting());
            assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
            idle(21000);
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void dailyCounterStartsOverOnTheFirstConnectOfADay() {
        SharedPreferences counters = prefs("app_settings");
        counters.edit().putLong("day_start_time", System.currentTimeMillis() - 86400000L).putInt("daily_connect_count", 5).commit();
        MainActivity main = home();
        connect(main);
        assertEquals(0, counters.getInt("daily_connect_count", -1));
        assertTrue(System.currentTimeMillis() - counters.getLong("day_start_time", 0) < 60000);

        counters.edit().putInt("daily_connect_count", 5).commit();
        VpnAgent.getInstance().disconnect();
        idle(100);
        connect(main);
        assertEquals(5, counters.getInt("daily_connect_count", -1));
        VpnAgent.getInstance().disconnect();
    }
}
