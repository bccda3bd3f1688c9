/*
 * Tests the house ad screen, which takes a scene extra and shows the app the assets give for that
 * scene. It logs show and click events under the "StatLogger" tag and closes after a skip
 * countdown. The file also tests the exit confirmation, which returns RESULT_OK or
 * RESULT_CANCELED. Its message depends on whether the VPN is connected.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.config.TestAssets;

import com.free.proxy.vpnmaster.pro.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    private static HouseAdActivity houseAd(String scene) {
        // The scene extra picks the target: "disconnected" and "start" lead to different apps in
        // these tests.
        Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class).putExtra("scene", scene);
        return Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
    }

    private static String statLog() {
        // The whole log is returned, so it also serves as the failure message.
        return ShadowLog.getLogsForTag("StatLogger").toString();
    }

    @Test
    public void houseAdShowsTheSceneTargetCountsItAndClosesAfterTheSkipCountdown() {
        HouseAdActivity activity = houseAd("disconnected");
        assertEquals("Lite VPN", ((TextView) activity.findViewById(R.id.app_name_textview)).getText().toString());
        assertEquals("Try Lite VPN", activity.getSupportActionBar().getTitle());
        assertTrue(statLog(), statLog().contains("s_house_ad show=com.example.litevpn"));

        // The screen is still open after 4 s and finishing after 6 s, so the countdown ends
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void houseAdClickOpensTheTargetLink() {
        HouseAdActivity activity = houseAd("start");
        // A click anywhere on the root view opens the target's market link, logs a click and
        // finishes the screen.
        activity.findViewById(R.id.root_view).performClick();
        assertEquals("market://details?id=com.example.speedbooster",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(statLog(), statLog().contains("s_house_ad click=com.example.speedbooster"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void houseAdWithNoTargetFinishes() throws Exception {
        // With empty assets there is no target, so the screen finishes during setup.
        TestAssets.use();
        assertTrue(houseAd("start").isFinishing());
    }

    @Test
    public void exitConfirmationAnswersExitOrCancelUnderTheConnectionMessage() {
        ExitActivity exit = Robolectric.setupActivity(ExitActivity.class);
        // With no connection, the message is exit_disconnected.
        assertEquals(exit.getString(R.string.exit_disconnected),
                ((TextView) exit.findViewById(R.id.textViewMessage)).getText().toString());
        exit.findViewById(R.id.textViewExit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
        assertTrue(exit.isFinishing());

        ExitActivity cancel = Robolectric.setupActivity(ExitActivity.class);
        cancel.findViewById(R.id.textViewCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertTrue(cancel.isFinishing());

        // Once TestBackend has connected a node, a new ExitActivity shows exit_connected. The
        // disconnect afterwards returns the agent to the disconnected state.
        TestBackend.awaitReady();
        TestBackend.connect(TestBackend.node("tcp"));
        ExitActivity connected = Robolectric.setupActivity(ExitActivity.class);
        assertEquals(exit.getString(R.string.exit_connected),
                ((TextView) connected.findViewById(R.id.textViewMessage)).getText().toString());
        VpnAgent.getInstance().disconnect();
    }
}
