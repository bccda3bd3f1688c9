/*
 * Drives MainActivity through its home-screen flows under Robolectric: the splash and policy link,
 * connecting and disconnecting, the timeout dialogs, server choice, the rating prompt and the
 * daily connect counter. Each test gets the activity from helpers inherited from HomeScreen. It
 * then moves the main looper's clock with idle() and checks the status text, views, started
 * intents and shown dialogs. Tests that connect end with VpnAgent.getInstance().disconnect(), so
 * the agent is left disconnected. Tests that need a silentServer() hold its socket in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's jobs, each through MainActivity as the launcher starts it, with the backend
 * replacement running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeScreen {

    /**
     * Robolectric records the most recently shown dialog. The cast expects the support-library
     * AlertDialog and throws ClassCastException for any other kind; when no dialog has been shown,
     * the result is null.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns a button's label only while the button is visible, and null otherwise. This lets
     * tests assert that a button is absent, because AlertDialog keeps all three buttons in its
     * layout and hides those that have no text.
     */
    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    /**
     * Clicks a dialog button, then runs the looper 50 ms so the click's listener has run before
     * the caller asserts anything.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog hands the click on through a message.
        idle(50);
    }

    @Test
    public void startShowsTheSplashThenTheHomeScreenWithThePolicyLine() {
        // The activity comes straight from launch, so the splash is still up.
        MainActivity main = launch();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Right after launch the splash covers the screen and the drawer is locked closed, so it
        // cannot be swiped open over the splash.
        assertTrue(main.isSplashShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // The countdown starts after 3 s and ends 3 s later: with no ad the splash fades out.
        idle(7000);
        // Once the splash is over, its fragment has been removed from the container, the drawer
        // unlocks and the status reads touch-to-connect.
        assertFalse(main.isSplashShowing());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.splash_fragment_container));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));

        TextView policy = (TextView) main.findViewById(R.id.policy_tv);
        Spanned line = (Spanned) policy.getText();
        // Calling onClick on the first clickable span of the policy line acts as a tap on the
        // link, and it must start PrivacyPolicyActivity.
        line.getSpans(0, line.length(), ClickableSpan.class)[0].onClick(policy);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back asks before leaving.
        main.onBackPressed();
        // Back starts ExitActivity for a result instead of finishing. Only when RESULT_OK comes
        // back from it does MainActivity finish.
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
        // With no active network, a tap must not start connecting: the status turns to retry and
        // the error line shows. The saved NetworkInfo is put back afterwards so the next tap can
        // connect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(main);
        assertEquals(main.getString(R.string.check_status_retry), status(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_error_tv).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The node set here is the one the connected screen's flag is checked against below,
        // flag_de.
        VpnState.currentNode = TestBackend.node("udp");
        tap(main);
        assertEquals(main.getString(R.string.check_status_connecting), status(main));
        // A frame starts the connecting animation; ending it must not hide the connected tick.
        idle(16);
        awaitConnected();
        idle(300);
        assertEquals(main.getString(R.string.check_status_connected), status(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_tick_iv).getVisibility());
        // A successful connect starts ConnectedActivity. Building it from that intent lets the
        // test read its flag view.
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
        // A tap while connected opens DisconnectActivity rather than ending the tunnel itself; the
        // test builds that activity from the started intent.
        tap(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DisconnectActivity dialog = Robolectric.buildActivity(DisconnectActivity.class, intent).setup().get();
        String used = ((TextView) dialog.findViewById(R.id.disconnect_data_used_tv)).getText().toString();
        // The text must start with a digit from 1 to 9 and end in B. For example, "350 B" and "1.2
        // KB" pass, while "0 B" fails, so a zero reading is caught.
        assertTrue(used, used.matches("[1-9].*B"));

        dialog.findViewById(R.id.disconnect_button).performClick();
        // The disconnect reaches MainActivity through the looper. After 100 ms the dialog is
        // finishing, the agent is down, the status is back to touch-to-connect and no dialog has
        // been shown.
        idle(100);
        assertTrue(dialog.isFinishing());
        assertFalse(VpnAgent.getInstance().isConnected());
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timeoutsCountAFailureAndClimbTheRetryDialogToAnotherServer() throws IOException {
        // idle(21000) moves the clock far enough for an attempt to fail, as the fail count of 1
        // after the first one shows.
        try (ServerSocket silent = silentServer()) {
            MainActivity main = home();
            tap(main);
            idle(21000);
            assertEquals(1, PrefsManager.getInstance().getConnectFailCount());
            assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
            // After the first failure the dialog offers only retry, and its negative button is
            // hidden.
            AlertDialog dialog = latestDialog();
            assertEquals(main.getString(R.string.unable_connect_retry), button(dialog, AlertDialog.BUTTON_POSITIVE));
            assertNull(button(dialog, AlertDialog.BUTTON_NEGATIVE));

            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(main.getString(R.string.check_status_connecting), status(main));
            // The second failure adds a negative button that offers the other app. The third
            // failure turns the positive button into changing the server.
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
            // peek reads the server-list request without removing it from Robolectric's queue, so
            // the request stays queued.
            ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
            assertTrue(asked.intent.getBooleanExtra("timeout", false));
            VpnNode chosen = chooseServer(main, 2);
            awaitConnected();
            // The events recorded since listen() must name the very node that was chosen, and the
            // successful connect resets the failure count to zero.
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
        // After 1.5 s the rating prompt shows. Five stars opens this package's store page and
        // marks the app as rated under "main".
        idle(1500);
        View prompt = first.getSupportFragmentManager().findFragmentByTag("fragment_rating").getView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        ((RatingBar) prompt.findViewById(R.id.rate_bar)).setRating(5);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(first).getNextStartedActivity().getDataString());
        assertTrue(RateManager.isRated(first, "main"));
        // Closing the prompt finishes this connected screen.
        prompt.findViewById(R.id.rate_close).performClick();
        assertTrue(first.isFinishing());

        // A second screen built from the same intent, now that the app is rated, has no prompt.
        // Either an ad fragment or the card fragment may fill the slot, so the check accepts both.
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
        // With a tunnel already up, picking server 3 from the menu must reconnect to that node.
        // Both the recorded events and VpnState.currentNode must hold that same object.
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
            // After three earlier timeouts, the failure dialog offers to change the server. Its
            // neutral button offers feedback, which starts a mailto intent to the feedback
            // address.
            AlertDialog dialog = latestDialog();
            assertEquals(main.getString(R.string.unable_connect_change), button(dialog, AlertDialog.BUTTON_POSITIVE));
            assertEquals(main.getString(R.string.unable_connect_feedback), button(dialog, AlertDialog.BUTTON_NEUTRAL));
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertEquals("mailto:" + main.getString(R.string.feedback_email), shadowOf(main).getNextStartedActivity().getDataString());

            // On the next timeout the neutral button becomes diagnose, which starts
            // VpnDiagnoseActivity.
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
            // A second tap right away only shows a toast and leaves the attempt running.
            tap(main);
            assertEquals(main.getString(R.string.connecting_click), ShadowToast.getTextOfLatestToast());
            assertTrue(VpnAgent.getInstance().isConnecting());
            idle(5100);
            // After 5.1 s a tap cancels: the agent stops connecting and the status resets. Running
            // the clock on past a timeout then shows no failure dialog.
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
        // The day start is stored one day (86,400,000 ms) back with a count of 5, so the next
        // connect falls on a new day. That connect resets the count to 0 and moves the day start
        // to within a minute of now.
        counters.edit().putLong("day_start_time", System.currentTimeMillis() - 86400000L).putInt("daily_connect_count", 5).commit();
        MainActivity main = home();
        connect(main);
        assertEquals(0, counters.getInt("daily_connect_count", -1));
        assertTrue(System.currentTimeMillis() - counters.getLong("day_start_time", 0) < 60000);

        // The count is set back to 5 within the same day, so the second connect must leave it at
        // 5. Only the first connect of a day resets it.
        counters.edit().putInt("daily_connect_count", 5).commit();
        VpnAgent.getInstance().disconnect();
        idle(100);
        connect(main);
        assertEquals(5, counters.getInt("daily_connect_count", -1));
        VpnAgent.getInstance().disconnect();
    }
}
