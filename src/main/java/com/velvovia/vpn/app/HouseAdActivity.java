/*
 * A full-screen in-house promotion chosen by the scene extra of the launching intent; the screen
 * closes at once when the chosen source has no ad. The ad is marked shown and its texts and images
 * are bound. While the screen is visible, a call-to-action switcher flips between two styled
 * copies every second, and an optional countdown closes the screen when it runs out. Tapping the
 * skip label only closes the screen; other taps open the ad link, mark it clicked and reset
 * AdStateHelper.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.mellevel.lib.ad.image.ImageLoader;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.ads.VpnAppManager;
import com.velvovia.vpn.util.AppUtils;

public class HouseAdActivity extends BaseActivity {
    private TextView adContentText, appNameText;
    private ImageView appIconView, adPicView;
    private ViewSwitcher adButtonSwitcher;
    private TextView skipButton;
    private VpnAppManager.AppTarget adData;
    private Handler handler;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.skip_ad) {
                finish();
            } else {
                AdStateHelper.reset();
                AppUtils.openLink(HouseAdActivity.this, adData.url);
                adData.clicked();
                finish();
            }
        }
    };
    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            if (adButtonSwitcher != null) {
                adButtonSwitcher.showNext();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_ad);
        handler = new Handler();
        String scene = getIntent().getStringExtra("scene");
        // Scenes match case-insensitively; retry shares the disconnected ad, and any unknown or
        // missing scene uses the default ad.
        if ("start".equalsIgnoreCase(scene)) {
            adData = VpnAppManager.getStartAd();
        } else if ("disconnected".equalsIgnoreCase(scene)) {
            adData = VpnAppManager.getDisconnectedAd();
        } else if ("retry".equalsIgnoreCase(scene)) {
            adData = VpnAppManager.getDisconnectedAd();
        } else if ("speedtest".equalsIgnoreCase(scene)) {
            adData = VpnAppManager.getSpeedTestAd();
        } else {
            adData = VpnAppManager.getDefaultAd();
        }

        if (adData == null) {
            finish();
        } else {
            // The ad is marked shown before any view work, and only when an ad exists.
            adData.shown();
            bindViews();
            populateAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps a restart from running two switch loops at once; the runnable
        // re-posts itself every 1000 ms until onStop removes it.
        handler.removeCallbacks(switchRunnable);
        handler.postDelayed(switchRunnable, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(switchRunnable);
    }

    private void bindViews() {
        View rootView = findViewById(R.id.root_view);
        adContentText = (TextView) findViewById(R.id.ad_content_text);
        appIconView = (ImageView) findViewById(R.id.app_icon_imageview);
        adPicView = (ImageView) findViewById(R.id.ad_pic_imageview);
        appNameText = (TextView) findViewById(R.id.app_name_textview);
        skipButton = (TextView) findViewById(R.id.skip_ad);
        adButtonSwitcher = (ViewSwitcher) findViewById(R.id.ad_button);

        // Taps on the root view and on the switcher count as ad clicks; only the skip label closes
        // without opening the link.
        rootView.setOnClickListener(clickListener);
        adButtonSwitcher.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
    }

    private void populateAd() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(adData.title);
        }
        adContentText.setText(adData.contentText);
        appNameText.setText(adData.appName);

        // With no button text the switcher stays empty and invisible. Otherwise it holds the pop
        // and push copies, and showNext moves to the second so the first flip returns to the pop
        // copy.
        if (TextUtils.isEmpty(adData.buttonText)) {
            adButtonSwitcher.setVisibility(View.INVISIBLE);
        } else {
            View pop = getLayoutInflater().inflate(R.layout.switcher_ad_pop, null);
            View push = getLayoutInflater().inflate(R.layout.switcher_ad_push, null);

            TextView popText = (TextView) pop.findViewById(R.id.textviewAd);
            TextView pushText = (TextView) push.findViewById(R.id.textviewAd);
            popText.setText(adData.buttonText);
            pushText.setText(adData.buttonText);

            adButtonSwitcher.addView(pop);
            adButtonSwitcher.addView(push);
            adButtonSwitcher.showNext();
        }


        if (adData.hideActionBar && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A skip time of 0 or less hides the skip label and starts no countdown.
        if (adData.skipSeconds > 0) {
            skipButton.setVisibility(View.VISIBLE);
            new SkipCountdown(adData.skipSeconds).start();
        } else {
            skipButton.setVisibility(View.GONE);
        }

        ImageLoader.load(this, adData.iconUrl, appIconView, R.drawable.ad_load_icon);
        ImageLoader.load(this, adData.picUrl, adPicView, co.mellevel.lib.vip.R.color.color_gray_light);
    }

    private class SkipCountdown extends CountDownTimer {

        public SkipCountdown(int seconds) {
            // The extra 800 ms makes the first tick read the full count: 5 seconds gives 5800 ms,
            // and 5800 / 1000 shows 5, then 4 and so on down to 0, one step per second.
            super(seconds * 1000 + 800, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String text = getString(R.string.house_ad_skip) + " " + (millisUntilFinished / 1000);
            skipButton.setText(text);
        }

        @Override
        public void onFinish() {
            // When the countdown ends the whole screen closes by itself, not just the skip label.
            finish();
        }
    }
}
