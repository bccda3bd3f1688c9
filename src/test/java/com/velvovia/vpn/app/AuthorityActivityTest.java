/*
 * Checks the consent screen. When consent is already granted, it connects VpnState.currentNode at
 * once and finishes. Without consent, the agent raises a "permission" event and does not connect.
 * The screen then asks for consent with request code 10019. It finishes without connecting on
 * RESULT_CANCELED, and connects on RESULT_OK.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;

import com.velvovia.vpn.core.VpnState;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthorityActivityTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    @Test
    public void grantedConsentConnectsTheCurrentNodeAndFinishes() {
        TestBackend.awaitReady();
        TestBackend.grantConsent();
        VpnState.currentNode = TestBackend.node("udp");
        // listen records the agent's events, so the test can wait for them and read which node the
        // connect used.
        TestBackend.Events events = TestBackend.listen();
        AuthorityActivity activity = Robolectric.setupActivity(AuthorityActivity.class);
        assertTrue(activity.isFinishing());
        events.await("connected", 1);
        // assertSame checks that the connect used the very node object set in VpnState, not an
        // equal copy.
        assertSame(VpnState.currentNode, events.node);
        VpnAgent.getInstance().disconnect();
    }

    @Test
    public void missingConsentIsAskedForAndConnectsOnlyOnResultOk() {
        TestBackend.awaitReady();
        VpnState.currentNode = null;
        List<Integer> codes = TestBackend.recordCodes();
        TestBackend.Events events = TestBackend.listen();
        // The agent asks its listeners for consent instead of connecting.
        VpnAgent.getInstance().connect();
        events.await("permission", 1);
        // While it waits for consent, the agent is not left in the connecting state.
        assertFalse(VpnAgent.getInstance().isConnecting());

        AuthorityActivity refused = Robolectric.setupActivity(AuthorityActivity.class);
        ShadowActivity.IntentForResult asked = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(10019, asked.requestCode);
        // receiveResult delivers the refusal to the screen as if the system consent dialog had
        // answered.
        shadowOf(refused).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertFalse(VpnAgent.getInstance().isConnecting());

        AuthorityActivity granted = Robolectric.setupActivity(AuthorityActivity.class);
        asked = shadowOf(granted).getNextStartedActivityForResult();
        // Once the user agrees, prepare has nothing more to ask.
        TestBackend.grantConsent();
        // Consent is granted before RESULT_OK is delivered. The connect that follows is then seen
        // through the "connected" event and the first recorded code.
        shadowOf(granted).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(granted.isFinishing());
        events.await("connected", 1);
        assertEquals(19, (int) codes.get(0));
        VpnAgent.getInstance().disconnect();
    }
}
