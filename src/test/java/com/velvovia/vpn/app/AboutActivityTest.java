/*
 * Drives the About screen under Robolectric with the TestBackend class rule in place. It follows
 * Settings to About, checks the version text, and checks the privacy policy and store links. It
 * also covers a hidden server form, opened by six taps on the app icon, that saves a custom server
 * to "vpn.prefs" and clears it when the IP is emptied. The save helper presses the dialog's
 * positive button and drains the main looper, so any work the press posted is done before prefs
 * are read.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.VpnAgent;

import com.free.proxy.vpnmaster.pro.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @ClassRule
    public static TestBackend backend = new TestBackend();

    @Test
    public void settingsOpenAboutWithVersionPolicyAndStoreLink() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.textViewAbout).performClick();
        // getNextStartedActivity takes the intent that the About click started, and that intent is
        // used to build a real AboutActivity.
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("V 1.0.0", text(activity.findViewById(R.id.textViewCurrentVersion)));

        activity.findViewById(R.id.textViewPrivacyPolicy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // Setting up the policy screen only checks that it starts from this intent without
        // throwing.
        Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup();

        activity.findViewById(R.id.textViewVersion).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.free.proxy.vpnmaster.pro", store.getDataString());
    }

    @Test
    public void sixTapsOpenServerSettingsThatSaveAndClearTheCustomServer() {
        // The connect and disconnect here leave a last-used UDP node in the prefs, and the form
        // prefills from it.
        TestBackend.awaitReady();
        VpnAgent agent = VpnAgent.getInstance();
        TestBackend.connect(TestBackend.node("udp"));
        agent.disconnect();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        SharedPreferences prefs = activity.getSharedPreferences("vpn.prefs", 0);
        View icon = activity.findViewById(R.id.imageViewAppIcon);
        // Five taps open nothing, as the null check below proves. The sixth tap is the one that
        // opens the form.
        for (int i = 0; i < 5; i++) {
            icon.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        icon.performClick();
        // No custom server yet: the form shows the last one used, the UDP node.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", text(dialog.findViewById(R.id.editTextIp)));
        // The expected port is whatever the connect saved as last_port, not a fixed number.
        assertEquals(String.valueOf(prefs.getInt("last_port", 0)), text(dialog.findViewById(R.id.editTextPort)));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonUdp)).isChecked());
        assertEquals("真实ID:0", text(dialog.findViewById(R.id.textViewUserId)));
        save(dialog);
        assertEquals("udp", prefs.getString("proto", null));

        // The custom server now stands in for the TCP node.
        TestBackend.connect(TestBackend.node("tcp"));
        agent.disconnect();
        // last_proto is still "udp" after connecting the TCP node, which shows the saved custom
        // server was used in its place.
        assertEquals("udp", prefs.getString("last_proto", null));

        icon.performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextIp)).setText("");
        save(dialog);
        assertFalse(prefs.contains("ip") || prefs.contains("proto"));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void save(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the messages the button press posted, so saved prefs can be read straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
