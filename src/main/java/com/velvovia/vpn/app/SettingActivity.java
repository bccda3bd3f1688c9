package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.free.proxy.vpnmaster.pro.R;

/**
 * The menu's settings screen; its entry About opens AboutActivity.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.textViewAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
            }
        });
    }
}
