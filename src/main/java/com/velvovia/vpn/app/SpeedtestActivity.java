package com.velvovia.vpn.app;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.diagnose.DiagnoseHelper;
import com.velvovia.vpn.diagnose.ProgressListener;
import com.velvovia.vpn.util.AppUtils;

/**
 * Measures the connection with the diagnosis' speed test and shows the speeds.
 */
public class SpeedtestActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView speedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        progressBar = (ProgressBar) findViewById(R.id.speedtest_progress);
        speedText = (TextView) findViewById(R.id.speedtest_tv);
        // The test tells from its own worker thread.
        new DiagnoseHelper(this).startSpeedTest(new ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(final float progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int) progress);
                    }
                });
            }

            @Override
            public void onSpeed(float download, float upload) {
                show(getString(R.string.speedtest_result, AppUtils.formatBytes((long) download), AppUtils.formatBytes((long) upload)));
            }

            @Override
            public void onError(String message) {
                show(getString(R.string.speedtest_error));
            }
        });
    }

    private void show(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speedText.setText(text);
            }
        });
    }
}
