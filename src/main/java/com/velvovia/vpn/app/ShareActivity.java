package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.util.AppUtils;

/**
 * Shares the app's link through the app the user picks, and closes.
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.sendInvite(this, AppUtils.getInviteLink(this));
        finish();
    }
}
