/*
 * A dialog-style screen for ending the VPN session: the disconnect button stops a live connection,
 * and it and the cancel button both close the screen, as does a touch outside. On every start it
 * shows a title layout for VIP users or a data-usage layout for others. It then shows the stored
 * data usage and runs a five-second progress animation whose direction depends on the stored
 * traffic difference.
 */
package com.velvovia.vpn.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.user.UserManager;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PrefsManager;
import com.velvovia.vpn.view.ProgressView;

public class DisconnectActivity extends BaseActivity {
    public final static String TAG = DisconnectActivity.class.getSimpleName();
    private TextView dataUsedText;
    private ProgressView progressView;
    /**
     * End minus start traffic from PrefsManager; its sign decides whether the progress bar stays
     * full or drains.
     */
    private long sessionBytes;

    private View.OnClickListener disconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.disconnect_button) {
                if (VpnAgent.getInstance().isConnected()) {
                    VpnAgent.getInstance().disconnect();
                }
            }
            // Runs for either button, so cancel only closes the dialog.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_disconnect_dialog);
        initViews();
    }

    private long getSessionTraffic() {
        long start = PrefsManager.getInstance().getStartTraffic();
        long end = PrefsManager.getInstance().getEndTraffic();
        return end - start;
    }

    private void initViews() {
        dataUsedText = (TextView) findViewById(R.id.disconnect_data_used_tv);
        progressView = (ProgressView) findViewById(R.id.disconnect_progress_view);
        progressView.setMaxCount(100);
        progressView.setCurrentCount(100);

        findViewById(R.id.disconnect_cancel_bt).setOnClickListener(disconnectClickListener);
        findViewById(R.id.disconnect_button).setOnClickListener(disconnectClickListener);

        FragmentManager fm = getSupportFragmentManager();
        NativeAdFragment fragment = (NativeAdFragment) fm.findFragmentById(R.id.disconnect_native_ad_fragment);
        if (fragment != null) {
            fragment.setScene("vpn_disconnected");
        }
    }

    private void startProgressAnimation() {
        new CountDownTimer(5000, 10) {
            private float count;

            @Override
            public void onTick(long millisUntilFinished) {
                count = progressView.getCurrentCount();
                // Each of about 500 ticks re-reads the bar. With non-negative traffic it climbs by
                // 3 up to 100; with negative traffic it drops by 3. Values of 30 or below are
                // never written, so from 100 the bar settles at 31 (100 minus 23 steps of 3).
                if (sessionBytes >= 0 && count < 100) {
                    count += 3;
                } else if (sessionBytes < 0 && count > 30) {
                    count -= 3;
                }

                if (count > 30) {
                    progressView.setCurrentCount(count);
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (UserManager.isVip()) {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.disconnect_data_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.GONE);
            findViewById(R.id.disconnect_data_layout).setVisibility(View.VISIBLE);
        }
        sessionBytes = getSessionTraffic();
        // The stored value is negated here, and setDataUsedText uses the sign for the colour: a
        // positive stored value appears in red, while the text shows the absolute byte count.
        setDataUsedText(-PrefsManager.getInstance().getDataUsed());
        startProgressAnimation();
    }

    private void setDataUsedText(long bytes) {
        String text = AppUtils.formatBytes(Math.abs(bytes));
        int color = bytes < 0 ? Color.RED : getResources().getColor(R.color.theme_title_color);
        dataUsedText.setTextColor(color);
        dataUsedText.setText(text);
    }
}
