/*
 * Builds a non-cancelable dialog for entering a custom server IP, port, protocol and key, stored
 * in the "vpn.prefs" shared preferences, and shows the current user's two IDs. Fields are
 * prefilled from the custom keys, falling back to the "last_" keys. Saving writes back only the
 * custom keys, never the "last_" ones.
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import co.mellevel.lib.user.UserManager;

import com.free.proxy.vpnmaster.pro.R;

public class ServerSettingsDialog {
    public static Dialog createServerDialog(final Activity activity) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_set_server, null);

        final SharedPreferences prefs = activity.getSharedPreferences("vpn.prefs", Activity.MODE_PRIVATE);

        // Each value prefers the custom key and falls back to its "last_" counterpart; with
        // neither present, the IP, protocol and key are null and the port is 0.
        String ip = prefs.getString("ip", prefs.getString("last_ip", null));
        int port = prefs.getInt("port", prefs.getInt("last_port", 0));
        String proto = prefs.getString("proto", prefs.getString("last_proto", null));
        String key = prefs.getString("key", prefs.getString("last_key", null));

        if (ip != null)
            ((TextView) view.findViewById(R.id.editTextIp)).setText(ip);
        if (key != null)
            ((TextView) view.findViewById(R.id.editTextKey)).setText(key);
        // A port of 0 or less leaves the field blank, so a saved 0 reads back as no port.
        if (port > 0)
            ((TextView) view.findViewById(R.id.editTextPort)).setText(String.valueOf(port));

        // A protocol that is neither udp nor tcp, or null, leaves the radio buttons in their
        // layout defaults.
        if ("udp".equalsIgnoreCase(proto)) {
            ((RadioButton) view.findViewById(R.id.radioButtonUdp)).setChecked(true);
        }
        if ("tcp".equalsIgnoreCase(proto)) {
            ((RadioButton) view.findViewById(R.id.radioButtonTcp)).setChecked(true);
        }

        // With no current user, both IDs are shown as 0.
        if (UserManager.currentUser == null) {
            ((TextView) view.findViewById(R.id.textViewUserId)).setText("真实ID:0");
            ((TextView) view.findViewById(R.id.textViewUid)).setText("虚拟ID:0");
        } else {
            ((TextView) view.findViewById(R.id.textViewUserId)).setText("真实ID:" + UserManager.currentUser.userId);
            ((TextView) view.findViewById(R.id.textViewUid)).setText("虚拟ID:" + UserManager.currentUser.uid);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String portStr = ((TextView) view.findViewById(R.id.editTextPort)).getText().toString();
                // An empty port field is stored as 0, which the prefill treats as absent.
                int port = !TextUtils.isEmpty(portStr) ? Integer.parseInt(portStr) : 0;
                String ip = ((TextView) view.findViewById(R.id.editTextIp)).getText().toString();
                // Anything other than TCP being checked, including neither button, is saved as
                // udp.
                String proto = ((RadioButton) view.findViewById(R.id.radioButtonTcp)).isChecked() ? "tcp" : "udp";
                String key = ((TextView) view.findViewById(R.id.editTextKey)).getText().toString();

                // An empty IP clears the custom server settings
                if (TextUtils.isEmpty(ip)) {
                    prefs.edit().remove("ip").remove("port").remove("proto").remove("key").apply();
                } else {
                    // All four values are written in one editor and committed together with
                    // apply().
                    prefs.edit().putString("ip", ip).putInt("port", port).putString("proto", proto).putString("key", key).apply();
                }
            }
        });

        return builder.show();
    }
}
