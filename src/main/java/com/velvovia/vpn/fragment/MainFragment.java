/*
 * Builds the home screen: four tiles for VIP, servers, speed test and a promo, with icons from
 * main_features.json. The promo tile cycles through a country-specific list taken from the promo
 * config. onResume loads that list once and starts rotation. Each rotation flips the image and
 * text, swaps in the next item halfway through, then wobbles the icon, and the end of the wobble
 * schedules the next rotation 2.5 s later. Rotation continues only while there are at least two
 * items, the host MainActivity has an ad showing or the VPN is connected, and the fragment is not
 * paused. Tile clicks only show a toast while the VPN is connecting.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.JsonAssetLoader;
import co.mellevel.lib.stat.util.JsonParser;
import co.mellevel.lib.vip.activity.VipMainActivity;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.SpeedtestActivity;
import com.velvovia.vpn.core.VpnState;
import com.velvovia.vpn.model.FeatureModel;
import com.velvovia.vpn.model.MainItemModel;
import com.velvovia.vpn.model.MainPrompModel;
import com.velvovia.vpn.model.PrompItemModel;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainFragment extends Fragment {
    private View promoLayout;
    private ImageView promoImage;
    private TextView promoText;
    /**
     * Icons in the same order as the features in main_features.json: vip, server, network, then
     * promo. loadFeatureIcons indexes both lists with 0 to 3.
     */
    private List<ImageView> featureIcons;

    /**
     * Index of the promo item currently shown. It advances when the flip-out half ends, and the
     * promo click reads it.
     */
    private int promoIndex = 0;
    /**
     * Set by onPause, so onResume knows it has to restart rotation.
     */
    private boolean paused = false;

    /**
     * Shared handler from AppContext. onPause removes rotateRunnable from it.
     */
    private Handler handler = AppContext.getHandler();
    /**
     * Null until the first onResume. It stays null if the config can't be parsed, in which case
     * rotation never starts and the promo click uses its default package.
     */
    private List<PrompItemModel> promoItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);

        promoLayout = mainView.findViewById(R.id.layout_main_promo);
        promoImage = (ImageView) mainView.findViewById(R.id.main_promo_iv);
        promoText = (TextView) mainView.findViewById(R.id.main_promo_tv);

        // Every tile shares one listener, which tells them apart by view id.
        List<View> clicks = new ArrayList<>();
        clicks.add(mainView.findViewById(R.id.layout_main_vip));
        clicks.add(mainView.findViewById(R.id.layout_main_server));
        clicks.add(mainView.findViewById(R.id.layout_main_network));
        clicks.add(promoLayout);

        featureIcons = new ArrayList<>();
        featureIcons.add((ImageView) mainView.findViewById(R.id.main_vip_iv));
        featureIcons.add((ImageView) mainView.findViewById(R.id.main_server_iv));
        featureIcons.add((ImageView) mainView.findViewById(R.id.main_network_iv));
        featureIcons.add(promoImage);

        for (View item : clicks) {
            item.setOnClickListener(clickListener);
        }

        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadFeatureIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation may have been cancelled mid-flip, leaving the image or text turned on the X
        // axis. This puts both back flat.
        resetRotation();

        // The first resume loads the list and schedules rotation. Later resumes only reschedule,
        // and only after a pause.
        if (promoItems == null) {
            promoItems = loadPromoItems();
            scheduleRotation();
        } else if (paused) {
            paused = false;
            scheduleRotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rotationSet != null) {
            rotationSet.cancel();
        }

        if (wobbleAnimator != null) {
            wobbleAnimator.cancel();
        }

        // Removed after the animators are cancelled. Android's cancel also fires onAnimationEnd,
        // so the wobble's end can post a new rotation while paused is still false, and this line
        // clears that post.
        handler.removeCallbacks(rotateRunnable);
        paused = true;
    }

    /**
     * The country code picks the list. Six countries have their own lists; any other country, or
     * an empty country list, falls back to getAll. Items whose app is installed are removed unless
     * that would remove them all. For example, 3 items with 1 installed leaves 2, while 3 items
     * with 3 installed keeps all 3. The first item is shown right away, and its download value is
     * stored as the tile's tag.
     */
    private List<PrompItemModel> loadPromoItems() {
        MainPrompModel model = JsonParser.fromJson(JsonAssetLoader.load(VpnState.PROMO_CONFIG, true), MainPrompModel.class);
        if (model == null) {
            return null;
        }

        List<PrompItemModel> promoList;
        // Upper-cased with Locale.US so a lower-case code matches the cases regardless of the
        // device locale.
        String countryCode = AppUtils.getCountryCode(getContext()).toUpperCase(Locale.US);
        switch (countryCode) {
            case "US":
                promoList = model.getUS();
                break;
            case "DE":
                promoList = model.getDE();
                break;
            case "UA":
                promoList = model.getUA();
                break;
            case "AE":
                promoList = model.getAE();
                break;
            case "SA":
                promoList = model.getSA();
                break;
            case "JP":
                promoList = model.getJP();
                break;
            default:
                promoList = model.getAll();
                break;
        }

        if (promoList == null || promoList.size() == 0) {
            promoList = model.getAll();
        }

        // Collected first and removed after the loop, because removing inside a for-each would
        // throw ConcurrentModificationException.
        List<PrompItemModel> removeItems = new ArrayList<>();
        for(PrompItemModel promoItem : promoList) {
            if (!TextUtils.isEmpty(promoItem.getApp())
                    && AdConfigUtils.isAppInstalled(getContext(), promoItem.getApp())) {
                removeItems.add(promoItem);
            }
        }

        if (removeItems.size() != promoList.size() && removeItems.size() > 0) {
            promoList.removeAll(removeItems);
        }

        promoText.setText(promoList.get(0).getName());
        ImageLoader.load(this, promoList.get(0).getIcon(), promoImage, R.drawable.ic_main_robot);
        promoLayout.setTag(promoList.get(0).getDownload());
        return promoList;
    }

    /**
     * Any pending post is removed before a new one is added, so at most one rotation is waiting at
     * a time. The next flip starts 2500 ms later.
     */
    private void scheduleRotation() {
        if (promoItems != null && promoItems.size() > 1 && getActivity() != null && (((MainActivity) getActivity()).isAdShowing() || VpnAgent.getInstance().isConnected()) && !paused) {
            handler.removeCallbacks(rotateRunnable);
            handler.postDelayed(rotateRunnable, 2500);
        }
    }

    private Runnable rotateRunnable = new Runnable() {

        @Override
        public void run() {
            rotatePromo();
        }
    };

    /**
     * Built lazily on the first rotation and reused on every later one.
     */
    private AnimatorSet rotationSet;
    private ObjectAnimator flipOutAnimator;
    private ObjectAnimator flipInAnimator;
    private ObjectAnimator textFlipAnimator;

    /**
     * Timeline of one rotation. From 0 to 300 ms the image turns from 0° to 90° on the X axis,
     * while the text begins its 600 ms turn from 0 to 90 and back to 0. At 300 ms the end of the
     * flip-out advances promoIndex and swaps the text and icon while the image is edge-on; with 3
     * items, index 2 wraps to 0. From 300 to 600 ms the image turns back from 90 to 0. Then, 200
     * ms later, the wobble runs.
     */
    private void rotatePromo() {
        if (flipOutAnimator == null) {
            flipOutAnimator = ObjectAnimator.ofFloat(promoImage, View.ROTATION_X, 0, 90);
            flipOutAnimator.setDuration(300);
            flipOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    promoIndex++;
                    if (promoIndex >= promoItems.size()) {
                        promoIndex = 0;
                    }

                    promoText.setText(promoItems.get(promoIndex).getName());
                    ImageLoader.load(AppContext.getInstance(), promoItems.get(promoIndex).getIcon(), promoImage, R.drawable.ic_main_robot);
                }
            });
        }

        if (flipInAnimator == null) {
            flipInAnimator = ObjectAnimator.ofFloat(promoImage, View.ROTATION_X, 90, 0);
            flipInAnimator.setDuration(300);
            flipInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // A 200 ms pause after the image lands, before the wobble.
                    handler.postDelayed(wobbleRunnable, 200);
                }
            });
        }

        if (textFlipAnimator == null) {
            textFlipAnimator = ObjectAnimator.ofFloat(promoText, View.ROTATION_X, 0, 90, 0);
            textFlipAnimator.setDuration(600);
        }

        if (rotationSet == null) {
            rotationSet = new AnimatorSet();
            rotationSet.play(flipInAnimator).after(flipOutAnimator);
            rotationSet.playTogether(flipOutAnimator, textFlipAnimator);
        }

        rotationSet.start();
    }

    private ObjectAnimator wobbleAnimator;
    private Runnable wobbleRunnable = new Runnable() {
        @Override
        public void run() {
            if (wobbleAnimator == null) {
                // Rocks the icon to +10° and -10° about the Z axis over 200 ms. Its end is what
                // chains the next scheduleRotation call, which keeps the cycle going.
                wobbleAnimator = ObjectAnimator.ofFloat(promoImage, View.ROTATION, 0, 10, 0, -10, 0);
                wobbleAnimator.setDuration(200);
                wobbleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                wobbleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        scheduleRotation();
                    }

                });
            }

            wobbleAnimator.start();
        }
    };

    /**
     * Reads the first four features and loads each icon into the matching tile, with ic_main_vip
     * as the placeholder. Returns with no change if the JSON can't be parsed.
     */
    private void loadFeatureIcons() {
        FeatureModel model = JsonParser.fromJson(JsonAssetLoader.load("main_features.json", true), FeatureModel.class);
        if (model == null) {
            return;
        }

        List<MainItemModel> featureItems = model.getFeatures();
        for(int index = 0; index < 4; index++) {
            ImageLoader.load(this, featureItems.get(index).getIcon(), featureIcons.get(index), R.drawable.ic_main_vip);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (VpnAgent.getInstance().isConnecting()) {
                ToastUtil.showToast(getContext(), getString(R.string.connecting_click));
                return;
            }

            String appPkg;
            String downloadUrl;
            Intent intent;
            switch (v.getId()) {
                case R.id.layout_main_vip:
                    startActivity(new Intent(getActivity(), VipMainActivity.class).putExtra("from", "homepage"));
                    StatLogger.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "vip");
                    break;
                case R.id.layout_main_server:
                    intent = new Intent(getActivity(), NetworkActivity.class);
                    intent.putExtra("show_vip_tab", true);
                    // Started from the fragment so that the result arrives in this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, MainActivity.REQUEST_NETWORK);
                    StatLogger.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "servers");
                    break;
                case R.id.layout_main_promo:
                    // This package is used only when promoItems is null. Otherwise the click opens
                    // the item currently shown, with its download value.
                    appPkg = "free.vpn.unblock.proxy.freenetvpn";
                    downloadUrl = null;
                    if (promoItems != null) {
                        appPkg = promoItems.get(promoIndex).getApp();
                        downloadUrl = promoItems.get(promoIndex).getDownload();
                    }
                    AppUtils.openApp(getActivity(), appPkg, downloadUrl);
                    StatLogger.logEvent(getActivity(), "stat_5_5_0_main_page", "click", appPkg);
                    break;
                case R.id.layout_main_network:
                    startActivity(new Intent(getActivity(), SpeedtestActivity.class));
                    StatLogger.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "speedtest");
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_NETWORK is the server picker. MainActivity is told only when a server was actually
        // chosen.
        if (requestCode == MainActivity.REQUEST_NETWORK && resultCode == Activity.RESULT_OK && getActivity() != null) {
            ((MainActivity) getActivity()).onNetworkSelected();
        }

        // The super call is made whether or not the request matched.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resetRotation() {
        promoImage.setRotationX(0);
        promoText.setRotationX(0);
    }
}
