package com.velvovia.vpn.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.util.DebugUtil;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.core.VpnState;

/**
 * Transparent screen that obtains VPN consent from the system and then starts the connection.
 */
public class AuthorityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        // VpnService.prepare returns null when consent is already granted, so the connection can
        // start at once without a dialog, and the screen closes.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                startActivityForResult(intent, 10019);
            } catch (ActivityNotFoundException e) {
                // With no consent activity there is no connection; the exception is logged and
                // this screen closes.
                DebugUtil.logException(e);
                finish();
            }
        } else {
            connectVpnIfNeeded();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Connects only when the user accepted the consent dialog. The screen finishes in every
        // case so the transparent activity never lingers.
        if (requestCode == 10019 && resultCode == Activity.RESULT_OK) {
            connectVpnIfNeeded();
        }
        finish();
    }

    /**
     * connect VPN
     */
    private void connectVpnIfNeeded() {
        // Guards against starting a second connection on top of an existing one.
        if (!VpnAgent.getInstance().isConnected()) {
            VpnAgent.getInstance().connect(VpnState.currentNode);
        }
    }
}
