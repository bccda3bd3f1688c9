/*
 * A confirmation dialog for leaving the app, whose message depends on whether the VPN is
 * connected. It hosts a native ad for the app_exit scene and reports the user's choice through the
 * activity result.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.fragment.NativeAdFragment;

public class ExitActivity extends BaseActivity {

    View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.textViewCancel) {
                // Cancel returns RESULT_CANCELED, while Exit and the back key both return
                // RESULT_OK, so pressing back counts as confirming the exit.
                setResult(RESULT_CANCELED);
                finish();
            } else if (vId == R.id.textViewExit) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    void setupViews() {
        // A touch outside finishes without setResult, which Android reports to the caller as
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_exit);
        if (VpnAgent.getInstance().isConnected()) {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_connected);
        } else {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_disconnected);
        }
        findViewById(R.id.textViewCancel).setOnClickListener(exitClickListener);
        findViewById(R.id.textViewExit).setOnClickListener(exitClickListener);

        FragmentManager fm = getSupportFragmentManager();
        NativeAdFragment fragment = (NativeAdFragment) fm.findFragmentById(R.id.native_ad_fragment);
        // If the layout has no ad fragment, the dialog shows without one.
        if (fragment != null) {
            fragment.setScene("app_exit");
            fragment.setBackgroundRes(R.drawable.shape_daily_sign_bonus_dialog_background);
        }
    }
}
