/*
 * Extends HomeScreen, which runs the TestBackend, launches MainActivity, skips the splash and
 * moves a paused clock. These tests tap the home features, the drawer menu, the promo slot and the
 * scan, then check the intents started, the toasts, view visibility and results. While a connect
 * is held open by silentServer, a socket that accepts and never answers, the tapped features and
 * menu entries show the connecting_click toast and start nothing.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.vip.activity.VipMainActivity;

import com.android.billingclient.api.BillingClient;
import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;

import backend.BackendServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's features, side menu and scan, and the screens they open, each through
 * MainActivity's own fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeaturesTest extends HomeScreen {

    @After
    public void tearDown() {
        // The VIP purchase and the signed-in user are static state, so they are reset here. A test
        // that set them must not change menu visibility or feedback in the next one.
        BillingClient.setPurchased(UserManager.SKU_VIP, false);
        UserManager.currentUser = null;
    }

    private static String started(Activity activity) {
        // Pops the next started intent and returns its class name. If nothing was started there is
        // no intent, and the chained calls throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The SIM's country, and apps installed that the launcher can start.
     */
    private static void device(String country, String... installed) {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM country chooses which country's promo list applies.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : installed) {
            // Each package gets an activity with a MAIN/LAUNCHER filter, so the package manager
            // sees it as an app the launcher can start.
            ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }

    /**
     * Taps a menu entry in the open drawer; its screen opens once the drawer has had time to close.
     */
    private static Intent menu(MainActivity main, int entry) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, before the entry is tapped.
        drawer.openDrawer(GravityCompat.START, false);
        main.findViewById(entry).performClick();
        // The tap alone starts nothing, because the screen is opened only after the drawer closes.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // The drawer's slide moves as the clock does once it is asked to draw.
        for (int step = 0; step < 14; step++) {
            idle(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A site row of the scan: its result, or "scanning" while its spinner shows.
     */
    private static String site(MainActivity main, int row) {
        // Rows are the children of the scanning fragment's root view, in the order of the URLs
        // given to sites().
        View item = ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.scanning_fragment_container).getView()).getChildAt(row);
        TextView status = (TextView) item.findViewById(R.id.tv_status);
        // Returns null when neither the status text nor the spinner is visible.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString()
                : item.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE ? "scanning" : null;
    }

    @Test
    public void featuresOpenVipServersAndSpeedTestButNotWhileConnecting() throws IOException {
        MainActivity main = home();
        main.findViewById(R.id.layout_main_vip).performClick();
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(VipMainActivity.class.getName(), vip.getComponent().getClassName());
        // The "from" extra records where the VIP screen was opened: "homepage" here, "menu" from
        // the drawer.
        assertEquals("homepage", vip.getStringExtra("from"));
        main.findViewById(R.id.layout_main_network).performClick();
        assertEquals(SpeedtestActivity.class.getName(), started(main));

        main.findViewById(R.id.layout_main_server).performClick();
        // The server list opens for a result, so it is read from the for-result queue. The queues
        // are then cleared, so the null checks below see only what the connecting taps start.
        assertEquals(NetworkActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();

        try (ServerSocket silent = silentServer()) {
            // The tap starts a connect to the silent server. That server accepts the connection
            // and never answers, so the connect stays pending for the whole block.
            tap(main);
            for (int feature : new int[] {R.id.layout_main_vip, R.id.layout_main_server, R.id.layout_main_network, R.id.layout_main_promo}) {
                ShadowToast.reset();
                main.findViewById(feature).performClick();
                assertEquals(main.getString(R.string.connecting_click), ShadowToast.getTextOfLatestToast());
            }
            assertNull(shadowOf(main).getNextStartedActivity());
            assertNull(shadowOf(main).getNextStartedActivityForResult());
            // The pending connect is ended before the try closes the socket.
            VpnAgent.getInstance().disconnect();
        }
    }

    @Test
    public void promoShowsTheCountrysAppsNotInstalledAndRotatesWhileConnected() {
        // Lite VPN is marked installed, and the first app shown for "de" is Speed Booster.
        device("de", "com.example.litevpn");
        MainActivity main = home();
        assertEquals("Speed Booster", text(main, R.id.main_promo_tv));

        connect(main);
        // Back from the connected screen, the slot turns to the next app.
        controller.pause().resume();
        // After the resume, 3500 ms of clock gives the slot time to rotate.
        idle(3500);
        assertEquals("Phone Cleaner", text(main, R.id.main_promo_tv));
        main.findViewById(R.id.layout_main_promo).performClick();
        assertEquals("market://details?id=com.example.phonecleaner", shadowOf(main).getNextStartedActivity().getDataString());
        VpnAgent.getInstance().disconnect();
    }

    @Test
    public void promoOfACountryWithoutAListShowsAllAndKeepsItWhenEveryAppIsInstalled() {
        // "fr" has no list of its own. With both of these apps installed, the slot still shows
        // Lite VPN, and tapping it starts the installed app by package instead of a store link.
        device("fr", "com.example.litevpn", "com.example.phonecleaner");
        MainActivity main = home();
        assertEquals("Lite VPN", text(main, R.id.main_promo_tv));
        main.findViewById(R.id.layout_main_promo).performClick();
        assertEquals("com.example.litevpn", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void menuEntriesOpenTheirScreensOnceTheDrawerClosesButNotWhileConnecting() throws IOException {
        MainActivity main = home();
        // For a user without VIP, both the VIP entry and the invite bonus entry are visible.
        View bonus = main.findViewById(R.id.menu_invite_bonus_tv);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_vip_tv).getVisibility());
        assertEquals(View.VISIBLE, bonus.getVisibility());
        Intent vip = menu(main, R.id.menu_vip_tv);
        assertEquals(VipMainActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("menu", vip.getStringExtra("from"));
        assertEquals(VpnDiagnoseActivity.class.getName(), menu(main, R.id.menu_diagnose_tv).getComponent().getClassName());
        assertEquals(ACFeedbackActivity.class.getName(), menu(main, R.id.menu_help_tv).getComponent().getClassName());
        // The like entry opens a Facebook page whose id comes from a string resource.
        assertEquals("https://www.facebook.com/" + main.getString(R.string.facebook_page_id), menu(main, R.id.menu_like_tv).getDataString());
        assertEquals(SettingActivity.class.getName(), menu(main, R.id.menu_setting_tv).getComponent().getClassName());

        // The first invite earns the bonus; after it the entry shares the app.
        Intent invite = menu(main, R.id.menu_invite_layout).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + main.getPackageName()));
        BillingClient.setPurchased(UserManager.SKU_VIP, true);
        // On resume, the menu reads the purchase state again: a VIP loses the bonus and VIP
        // entries, and the invite entry opens ShareActivity, which starts its own chooser.
        controller.pause().resume();
        assertEquals(View.GONE, bonus.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_vip_tv).getVisibility());
        Intent share = menu(main, R.id.menu_invite_layout);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shareActivity).getNextStartedActivity().getAction());

        try (ServerSocket silent = silentServer()) {
            tap(main);
            ShadowToast.reset();
            // menu() still waits for the drawer to close. The entry then toasts instead of opening
            // settings.
            menu(main, R.id.menu_setting_tv);
            assertEquals(main.getString(R.string.connecting_click), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
            VpnAgent.getInstance().disconnect();
        }
        // A tap whose screen is still to open when the home screen goes opens nothing.
        main.findViewById(R.id.menu_vip_tv).performClick();
        controller.pause().stop().destroy();
        idle(300);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scanShowsEachSiteScanningThenItsResultAndAllBlockedOnceTheVpnIsOff() throws IOException {
        final MainActivity main;
        // The backend's API port answers the server-list path, so that row reads unblocked, while
        // "/none/" gives the blocked result.
        String api = "http://127.0.0.1:" + BackendServer.API_PORT;
        // One site answers only when this test says so.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            sites("", "http://127.0.0.1:" + held.getLocalPort() + "/", api + "/query/servers_list_sdk/", api + "/none/");
            main = launch();
            // Rows 2 and 3 get results. Row 0 has no URL and row 1 waits on the held socket, so
            // both still show the spinner.
            await("the sites' checks", new TestBackend.Condition() {
                @Override
                public boolean holds() {
                    return !"scanning".equals(site(main, 2)) && !"scanning".equals(site(main, 3));
                }
            });
            assertEquals("scanning", site(main, 0));
            assertEquals("scanning", site(main, 1));
            assertEquals(main.getString(R.string.scanning_unblocked), site(main, 2));
            assertEquals(main.getString(R.string.scanning_blocked), site(main, 3));

            try (Socket request = held.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // Reads the request's header lines up to the blank line, then sends a bare 200
                // response with no body.
                while (!lines.readLine().isEmpty()) {
                    // the request's header
                }
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
            }
            // Once the 200 reaches it, row 1 turns unblocked.
            await("the held site", new TestBackend.Condition() {
                @Override
                public boolean holds() {
                    return main.getString(R.string.scanning_unblocked).equals(site(main, 1));
                }
            });
        }

        TestBackend.grantConsent();
        // After a connect and disconnect, the scan shows row 0 as not secured and every site row
        // as blocked. idle(100) lets the screen apply this.
        VpnAgent.getInstance().connect(TestBackend.node("tcp"));
        awaitConnected();
        VpnAgent.getInstance().disconnect();
        idle(100);
        assertEquals(main.getString(R.string.scanning_not_secured), site(main, 0));
        for (int row = 1; row < 4; row++) {
            assertEquals(main.getString(R.string.scanning_blocked), site(main, row));
        }
    }

    @Test
    public void speedTestShowsSpeedsVipStaysUnpaidAndFeedbackSends() {
        MainActivity main = home();
        main.findViewById(R.id.layout_main_network).performClick();
        // The speed test screen is built from the intent that the home tap started.
        final SpeedtestActivity speedtest = Robolectric.buildActivity(SpeedtestActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await("the speeds", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                // The test waits until the text leaves speedtest_running. The result must then
                // show a download line and an upload line, each a decimal speed in KB/s, MB/s or
                // GB/s.
                return !text(speedtest, R.id.speedtest_tv).equals(speedtest.getString(R.string.speedtest_running));
            }
        });
        String speeds = text(speedtest, R.id.speedtest_tv);
        assertTrue(speeds, speeds.matches("Download [0-9.]+ [KMG]B/s\nUpload [0-9.]+ [KMG]B/s"));

        main.findViewById(R.id.layout_main_vip).performClick();
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Buying with no purchase made shows vip_not_paid, leaves the user without VIP and keeps
        // the screen open.
        vip.findViewById(R.id.vip_buy_bt).performClick();
        assertEquals(vip.getString(R.string.vip_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.isVip());
        assertFalse(vip.isFinishing());

        // A signed-in VIP's feedback needs an email.
        UserManager.currentUser = new UserManager.User();
        // The user id and token set here appear in the feedback JSON checked at the end.
        UserManager.currentUser.userId = 7;
        UserManager.currentUser.token = "t7";
        BillingClient.setPurchased(UserManager.SKU_VIP, true);
        final ACFeedbackActivity feedback = Robolectric.buildActivity(ACFeedbackActivity.class, menu(main, R.id.menu_help_tv)).setup().get();
        View send = feedback.findViewById(R.id.feedback_send_bt);
        // An empty message and then an empty email each stop the send with their own toast, in
        // that order.
        send.performClick();
        assertEquals(feedback.getString(R.string.feedback_empty_message), ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.feedback_message_et)).setText("Slow in the evening");
        send.performClick();
        assertEquals(feedback.getString(R.string.feedback_empty_email), ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.feedback_email_et)).setText("me@example.com");
        send.performClick();
        // The feedback screen finishes once sending succeeds. The first body the backend received
        // must match this exact JSON, keys in this order.
        await("feedback sent", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return feedback.isFinishing();
            }
        });
        assertEquals("{\"user_id\":7,\"token\":\"t7\",\"email\":\"me@example.com\",\"message\":\"Slow in the evening\"}", backend.feedbacks().get(0));
    }
}
