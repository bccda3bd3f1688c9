/*
 * Shows the app version, opens the store listing and the privacy policy screen, and opens a server
 * settings dialog after repeated taps on the app icon. One listener serves all three views and
 * picks its action by view id. The tap counter it uses is cleared in onStart, so the taps must all
 * fall within one visible session.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.dialog.ServerSettingsDialog;
import com.velvovia.vpn.util.AppUtils;

public class AboutActivity extends BaseActivity {
    /**
     * Counts icon taps and is reset to zero each time the screen becomes visible again.
     */
    private int clickCount = 0;
    private Handler handler = new Handler();
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.textViewVersion) {
                AppUtils.openLink(AboutActivity.this, getPackageName());
            } else if (vId == R.id.textViewPrivacyPolicy) {
                openPrivacyPolicy();
            } else if (vId == R.id.imageViewAppIcon) {
                clickCount++;
                // Greater than 5 means the sixth tap opens the dialog, and every later tap opens
                // it again until onStart resets the count.
                if (clickCount > 5) {
                    ServerSettingsDialog.createServerDialog(AboutActivity.this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        clickCount = 0;
    }

    private void setupViews() {
        String versionName = "V " + AppUtils.getVersionName(this);
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText(versionName);
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
        findViewById(R.id.imageViewAppIcon).setOnClickListener(clickListener);
    }


    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }
}
