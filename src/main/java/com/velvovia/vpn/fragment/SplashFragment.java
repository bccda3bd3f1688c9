/*
 * Runs the startup splash screen: it polls an ad placement, renders whichever native ad arrives
 * into one of several layouts, runs a skip countdown, and animates itself away toward a point
 * given by the host MainActivity. A single Handler carries the flow: message 0 polls for the ad,
 * message 1 ticks the countdown and finally calls dismissSplash, and message 3 shows a one-time
 * notice. showAd chooses the view arrangement by ad type and hands off to showEmptyAd or
 * showSplashAd, and each ad's click listener cancels the countdown so a clicked ad keeps the
 * screen up. The host calls setSplashMode, resumeAdLoad, startCountdown and animateIn to reuse the
 * hidden fragment, and isSplashShown decides whether dismissSplash shrinks the view away or fades
 * it out and removes the fragment.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.config.JsonAssetLoader;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.free.proxy.vpnmaster.pro.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PrefsManager;
import com.velvovia.vpn.util.ToastUtil;
import com.velvovia.vpn.view.SplashCountDownView;

import org.json.JSONObject;

/**
 * Several methods cast hostContext straight to MainActivity, so the fragment must be attached to
 * that activity.
 */
public class SplashFragment extends Fragment implements View.OnClickListener {
    /**
     * Countdown ticks left before dismissal; each message 1 decrements it once per second, so 3
     * gives four ticks and about three seconds from the first tick. onCreate lowers it to 2 for
     * ad-free users and startCountdown resets it to 3.
     */
    private int countdownSeconds = 3;
    /**
     * True once the user clicks the current ad; showAd clears it, and at the end of the shrink
     * animation it makes the picture layout lose its fade-in tag.
     */
    private boolean isAdShown = false;
    /**
     * Selects the dismissal style: true fades out and removes the fragment, false shrinks the view
     * and keeps it hidden for reuse. Set by animateIn and by the countdown when no ad was shown.
     */
    private boolean isSplashShown = false;
    /**
     * Whether the picture layout (true) or the text-only layout (false) is showing, so the click
     * handler swaps the right action view for its progress bar.
     */
    private boolean isSplashLayout;
    /**
     * Start time of the last exit animation, used to ignore repeated dismissSplash calls within
     * 500 ms (fade) or 1000 ms (shrink).
     */
    private long lastAnimTime = 0;
    /**
     * Set once showConnectedAds has run, so the fade-out path does not preload follow-up ads
     * again.
     */
    private boolean isAdRequested;
    /**
     * Cleared after the first shrink dismissal so refreshIfReady runs on that dismissal only.
     */
    private boolean isFirstLaunch = true;
    /**
     * When ad loading began in onCreate; dismissSplash ignores unforced shrink requests until 6500
     * ms later. It stays 0 on the ad-free path, so that check then never blocks.
     */
    private long startTimeMillis;
    /**
     * Taken in onViewCreated; a NativeHomeAd is shown only if more than the configured interval
     * has passed since then.
     */
    private long adRequestTime;

    /**
     * The attaching activity, captured in onCreate; handler messages, listeners and dismissal
     * callbacks all use it.
     */
    private Context hostContext;

    /**
     * Kept so onCreateView can return the same view again and so the animations have a target;
     * null until onViewCreated.
     */
    private View rootView;

    //布局控件
    private LinearLayout splashAdLayout;
    private View splashAdPicLayout;
    private FrameLayout splashAdChoiceLayout;
    private RatingBar splashRatingBar;
    private ImageView splashAdPicView;
    private ImageView splashAdIconView;
    private TextView splashAppNameView;
    private TextView splashAppDescView;
    private TextView splashActionView;
    private ContentLoadingProgressBar splashProgressBar;
    private FrameLayout adContainer;

    //无图广告控件
    private LinearLayout emptyAdLayout;
    private ImageView emptyAdIconView;
    private TextView emptyAppNameView;
    private TextView emptyAppDescView;
    private ContentLoadingProgressBar emptyProgressBar;
    private TextView emptyActionView;

    /**
     * Image used alone for a NativeHomeAd without an icon, swapped into adContainer in place of
     * splashAdLayout; its tag marks that its fade-in has run.
     */
    private ImageView homeAdImageView;

    /**
     * Ad now bound to the views, or null if none was shown; async image and icon callbacks compare
     * against it to drop results from replaced ads, and null makes a skip get reported.
     */
    private BaseNativeAd currentAd;
    private SplashCountDownView skipProgressView;

    // mode set by the host, -1 until set
    private int splashMode = -1;

    /**
     * All timed steps run through this Handler: 0 polls for the splash ad, 1 ticks the countdown,
     * 3 shows the one-time notice.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Poll: take a ready splash ad; when none is ready and the fragment is
                    // visible, retry in 300 ms, otherwise polling stops until resumeAdLoad
                    // restarts it.
                    BaseAd ad = AdManager.getAd(hostContext, "splash");
                    if (ad != null) {
                        JSONObject data = JsonAssetLoader.load("splash_home_ad_limit");
                        // Minimum age for a home ad comes from the splash_home_ad_limit asset's
                        // time value, defaulting to 5000 ms when the asset or key is missing.
                        long interval = data != null ? data.optInt("time", 5000) : 5000;
                        // Other ad types show at once; a NativeHomeAd that arrives too early is
                        // dropped. With the 5000 ms default, a home ad found 3000 ms after
                        // onViewCreated is skipped, and since polling ends here it is not retried.
                        if (!(ad instanceof NativeHomeAd) || System.currentTimeMillis() - adRequestTime > interval) {
                            // The cast requires the splash placement to return native ads only.
                            showAd((BaseNativeAd) ad);
                        }
                        // Follow-up ads are preloaded whenever an ad was found, even if it was not
                        // displayed.
                        showConnectedAds();
                    } else if (isVisible()) {
                        handler.sendEmptyMessageDelayed(0, 300);
                    }
                    break;
                // Countdown tick; the first one reveals the skip view and starts its 3000 ms fill
                // so the ring roughly matches the remaining ticks.
                case 1:
                    if (skipProgressView.getVisibility() != View.VISIBLE) {
                        skipProgressView.setVisibility(View.VISIBLE);
                        skipProgressView.startProgress(100f, 3000);
                    }
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        // With no ad on screen the fade-out-and-remove path is chosen and the
                        // placement is reported as skipped.
                        if (currentAd == null) {
                            isSplashShown = true;
                            AdManager.onPlacementSkipped(hostContext, "splash");
                        }
                        // force bypasses the 6500 ms minimum in dismissSplash.
                        dismissSplash(((MainActivity) hostContext).getCenterX(), ((MainActivity) hostContext).getCenterY(), true);
                    }
                    break;
                // Shows the main_notify_no_p2p toast once; the saved flag stops onCreate from
                // scheduling it on later launches.
                case 3:
                    ToastUtil.showToast(hostContext, R.string.main_notify_no_p2p);
                    PrefsManager.getInstance().setP2pNoticeShown(true);
                    break;
            }
            return false;
        }
    });

    /**
     * Shared click listener for every ad type except the bare home image, which gets its own in
     * showAd.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Stopping the countdown keeps the splash up while the user follows the ad; isAdShown
            // later resets the layout's fade-in tag.
            handler.removeMessages(1);
            isAdShown = true;

            // The clicked ad is unbound and reloaded, and the action label gives way to a spinner
            // in whichever layout isSplashLayout says is showing.
            currentAd.unregisterView();
            if (isSplashLayout) {
                splashActionView.setVisibility(View.INVISIBLE);
                splashProgressBar.setVisibility(View.VISIBLE);
            } else {
                emptyActionView.setVisibility(View.INVISIBLE);
                emptyProgressBar.setVisibility(View.VISIBLE);
            }
            currentAd.reload();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getActivity();
        // Returns before scheduling anything if the fragment has no activity yet.
        if (hostContext == null) return;

        if (!AppUtils.isNetworkAvailable(hostContext)) {
            StatLogger.logEvent(hostContext, "vpn_0_network_not_available");
        }

        // Schedules the notice one second in unless it was already shown.
        if (!PrefsManager.getInstance().isP2pNoticeShown()) {
            handler.sendEmptyMessageDelayed(3, 1000);
        }

        // Ad-free users skip all ad loading and get a shorter countdown; no poll is scheduled and
        // startTimeMillis stays 0.
        if (UserManager.isAdFree()) {
            countdownSeconds = 2;
            return;
        }

        // AdManager is initialized only when the splash placement is not yet known to it.
        if (AdManager.getPlacement("splash") == null) {
            AdManager.init(hostContext);
        }
        // The native_home type list is passed only while the VPN is connected or connecting;
        // otherwise the list is empty.
        if (VpnAgent.getInstance().isConnected() || VpnAgent.getInstance().isConnecting()) {
            AdManager.loadAd(hostContext, "splash", new String[]{"native_home"});
        } else {
            AdManager.loadAd(hostContext, "splash", new String[0]);
        }

        // The first poll waits 3000 ms, the same delay onViewCreated gives the countdown.
        handler.sendEmptyMessageDelayed(0, 3000);
        startTimeMillis = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the view already built when the fragment's view is created again.
        if (rootView != null) return rootView;
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Countdown starts 3000 ms after the view exists, so with its further ticks the splash
        // dismisses itself about six seconds in unless an ad click cancels it.
        handler.sendEmptyMessageDelayed(1, 3000);

        ((MainActivity) hostContext).lockDrawer();

        //初始化控件
        splashAdLayout = rootView.findViewById(R.id.splash_ad_layout);
        splashAdPicLayout = rootView.findViewById(R.id.splash_ad_pic_layout);
        splashAdPicView = rootView.findViewById(R.id.splash_ad_pic_iv);
        splashAdIconView = rootView.findViewById(R.id.splash_ad_icon_iv);
        splashAppNameView = rootView.findViewById(R.id.splash_app_name_tv);
        splashAppDescView = rootView.findViewById(R.id.splash_app_desc_tv);
        splashActionView = rootView.findViewById(R.id.splash_action_tv);
        splashProgressBar = rootView.findViewById(R.id.splash_progress_bar);
        splashAdChoiceLayout = view.findViewById(R.id.splash_ad_choice_layout);
        adContainer = view.findViewById(R.id.splash_ad_container);
        splashRatingBar = view.findViewById(R.id.splash_rating_bar);

        emptyAdLayout = view.findViewById(R.id.layout_no_image);
        emptyAdIconView = view.findViewById(R.id.empty_ad_app_ic_iv);
        emptyAppNameView = view.findViewById(R.id.empty_ad_app_name_tv);
        emptyAppDescView = view.findViewById(R.id.empty_ad_app_desc_tv);
        emptyProgressBar = view.findViewById(R.id.empty_progressbar);
        emptyActionView = view.findViewById(R.id.emtpy_action_tv);

        homeAdImageView = view.findViewById(R.id.splash_home_ad_iv);
        skipProgressView = view.findViewById(R.id.splash_skip_progress);

        skipProgressView.setOnClickListener(this);

        // Baseline for the home-ad age check in message 0.
        adRequestTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeMessages(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, so no poll, tick or notice fires after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds a newly polled ad to the screen. A NativeCtAd supplies its own view, a NativeHomeAd
     * without icon uses the bare image and returns early, and all others use splashAdLayout with
     * the text-only or picture variant chosen at the end.
     */
    private void showAd(BaseNativeAd data) {
        if (UserManager.isAdFree()) return;

        // Moving from a NativeCtAd to another type detaches splashAdLayout so it can be added back
        // into adContainer below.
        if (!(data instanceof NativeCtAd) && currentAd instanceof NativeCtAd) {
            ((ViewGroup) splashAdLayout.getParent()).removeView(splashAdLayout);
        }
        // Cleared each time so an earlier AdChoices badge does not stay next to a new ad.
        splashAdChoiceLayout.removeAllViews();
        if (data instanceof NativeCtAd) {
            CTAdvanceNative nativeCtAd = ((NativeCtAd) data).getAdView();
            // A view can have only one parent, so the NativeCtAd view is detached from any earlier
            // container before being added.
            ViewParent parent = nativeCtAd.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(nativeCtAd);
            }
            adContainer.removeAllViews();
            adContainer.addView(nativeCtAd);
        } else if (data instanceof NativeHomeAd && TextUtils.isEmpty(data.iconUrl)) {
            // Either replace the container contents with the image or, if it is already there,
            // just drop the layout beside it.
            if (adContainer.indexOfChild(homeAdImageView) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(homeAdImageView);
            } else {
                adContainer.removeView(splashAdLayout);
            }
            homeAdImageView.setVisibility(View.VISIBLE);
            homeAdImageView.setImageBitmap(data.imageBitmap);
            // The tag marks a finished fade-in; the image fades in only if neither it nor
            // splashAdLayout has faded in before.
            if (homeAdImageView.getTag() == null && splashAdLayout.getTag() == null) {
                homeAdImageView.setTag(0);
                ObjectAnimator animator = ObjectAnimator.ofFloat(homeAdImageView, "alpha", 0, 1);
                animator.setDuration(200);
                animator.start();
            }

            data.registerViewForInteraction(homeAdImageView);
            // A click on the home ad reloads it, freezes the skip ring and cancels the countdown.
            data.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    isAdShown = true;
                    data.reload();
                    skipProgressView.stopProgress();
                    handler.removeMessages(1);
                }
            });
            currentAd = data;

            // Mode 1 hands off to the activity's app-wall splash as soon as an ad is shown,
            // raising AdStateHelper.showing first.
            if (splashMode == 1) {
                AdStateHelper.showing = true;
                ((MainActivity) hostContext).showAppWallSplash();
            }
            // This path returns before the previous ad is unregistered and before isAdShown is
            // reset.
            return;
        } else {
            // Facebook ads need an AdChoicesView badge built from their NativeAd.
            if (data instanceof NativeFbAd) {
                NativeAd ad = ((NativeFbAd) data).getNativeAd();
                if (ad != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(hostContext, ad, true);
                    splashAdChoiceLayout.addView(adChoicesView);
                }
            }

            // Makes splashAdLayout the container's content, removing the home image if both are
            // present.
            if (adContainer.indexOfChild(splashAdLayout) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(splashAdLayout);
            } else {
                adContainer.removeView(homeAdImageView);
            }
        }
        // The previous ad is unbound before the new one takes the views.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        if (splashMode == 1) {
            AdStateHelper.showing = true;
            ((MainActivity) hostContext).showAppWallSplash();
        }

        // Admob advanced ads attach their own view to the container and skip the two layouts.
        if (data instanceof NativeAdvancedAdmobAd) {
            ((NativeAdvancedAdmobAd) data).attachTo(adContainer);
            data.setAdListener(adListener);
            currentAd = data;
        } else {
            isSplashLayout = false;
            // No bitmap and no URL means no picture can appear, so the text-only layout is used;
            // an ad with only an icon goes to showEmptyAd.
            if (data.imageBitmap == null && TextUtils.isEmpty(data.imageUrl)) { //splash ad without image
                showEmptyAd(data);
            } else {
                isSplashLayout = true;
                showSplashAd(data);
            }
            // A new ad starts unclicked; currentAd is set after the layout call so that call can
            // still unbind the old ad.
            isAdShown = false;
            currentAd = data;
            data.setAdListener(adListener);
        }
    }

    /**
     * Fills the text-only layout, fading it in on first use unless the home image already faded
     * in.
     */
    private void showEmptyAd(BaseNativeAd data) {
        if (emptyAdLayout.getTag() == null && homeAdImageView.getTag() == null) {
            emptyAdLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(emptyAdLayout, "alpha", 0, 1);
            animator.setDuration(200);
            animator.start();
        }

        splashAdLayout.setVisibility(View.GONE);
        emptyAdLayout.setVisibility(View.VISIBLE);
        emptyProgressBar.setVisibility(View.INVISIBLE);
        emptyActionView.setVisibility(View.VISIBLE);

        emptyAppNameView.setText(data.title);
        if (!TextUtils.isEmpty(data.description)) {
            emptyAppDescView.setText(data.description);
            emptyAppDescView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the description's space so the layout height does
            // not change.
            emptyAppDescView.setVisibility(View.INVISIBLE);
        }
        // getLineCount is only meaningful after layout, so the check waits 200 ms; a single-line
        // description is then centred.
        emptyAppDescView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (emptyAppDescView.getLineCount() == 1) {
                    emptyAppDescView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }, 200);
        emptyActionView.setText(data.callToAction);

        // Icon source order: ready bitmap, then a local default when there is no URL, then a
        // loading placeholder replaced by the async result.
        if (data.iconBitmap != null) {
            emptyAdIconView.setImageBitmap(data.iconBitmap);
        } else if (TextUtils.isEmpty(data.iconUrl)) {
            emptyAdIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            emptyAdIconView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
            data.setIconLoadListener(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap bitmap) {
                    // A late icon is applied only if this ad is still current, so a replaced ad
                    // cannot overwrite the new one's icon.
                    if (currentAd == ad) {
                        emptyAdIconView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // The earlier click listener is cleared before the ad registers its own.
        emptyAdLayout.setOnClickListener(null);
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // Facebook ads bind clicks to the action button only; other types bind the whole layout.
        if (data instanceof NativeFbAd) {
            data.registerViewForInteraction(emptyActionView);
        } else {
            data.registerViewForInteraction(emptyAdLayout);
        }
    }

    /**
     * Fills the picture layout; the tag marks its one fade-in and is cleared after a
     * click-then-dismiss so the next ad fades in again.
     */
    private void showSplashAd(BaseNativeAd data) {
        if (splashAdLayout.getTag() == null) {
            splashAdLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(splashAdLayout, "alpha", 0, 1);
            animator.setDuration(200);
            animator.start();
        }

        emptyAdLayout.setVisibility(View.GONE);
        splashAdLayout.setVisibility(View.VISIBLE);
        splashAdPicLayout.setVisibility(View.VISIBLE);
        splashProgressBar.setVisibility(View.INVISIBLE);
        splashActionView.setVisibility(View.VISIBLE);

        splashAppNameView.setText(data.title);
        // Description and rating bar share a slot: with no description the rating is shown
        // instead.
        if (!TextUtils.isEmpty(data.description)) {
            splashAppDescView.setText(data.description);
            splashAppDescView.setVisibility(View.VISIBLE);
            splashRatingBar.setVisibility(View.INVISIBLE);
        } else {
            splashRatingBar.setRating(data.rating);
            splashRatingBar.setVisibility(View.VISIBLE);
            splashAppDescView.setVisibility(View.INVISIBLE);
        }
        splashActionView.setText(data.callToAction);

        if (data.iconBitmap != null) {
            splashAdIconView.setImageBitmap(data.iconBitmap);
        } else if (TextUtils.isEmpty(data.iconUrl)) {
            splashAdIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            splashAdIconView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
            data.setIconLoadListener(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap bitmap) {
                    if (currentAd == ad) {
                        splashAdIconView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Main image follows the icon's order: bitmap, local default without URL, else a
        // placeholder until the async image arrives for the still-current ad.
        if (data.imageBitmap != null) {
            splashAdPicView.setImageBitmap(data.imageBitmap);
        } else if (TextUtils.isEmpty(data.imageUrl)) {
            splashAdPicView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            splashAdPicView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_image);
            data.setImageLoadListener(new ImageLoadListener() {
                @Override
                public void onImageLoaded(BaseNativeAd ad, Bitmap bitmap) {
                    if (currentAd == ad) {
                        splashAdPicView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        splashAdLayout.setOnClickListener(null);
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        if (data instanceof NativeFbAd) {
            data.registerViewForInteraction(splashActionView);
        } else {
            data.registerViewForInteraction(splashAdLayout);
        }
    }

    /**
     * Mode 1 makes showAd open the app-wall splash and resumeAdLoad restart the countdown; mode 2
     * makes animateIn show the skip ring full. The default -1 enables neither.
     */
    public void setSplashMode(int mode) {
        this.splashMode = mode;
    }

    public void resumeAdLoad() {
        // hasMessages prevents a second poll loop running alongside a pending one.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }

        if (splashMode == 1) {
            startCountdown();
            skipProgressView.startProgress(100f, 3000);
        }
    }

    /**
     * Restarts the countdown from 3 with an immediate tick, unless a tick is already pending.
     */
    public void startCountdown() {
        if (!handler.hasMessages(1)) {
            countdownSeconds = 3;
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * endX and endY are the point the view shrinks toward; force skips the 6500 ms minimum.
     */
    public void dismissSplash(float endX, float endY, boolean force) {
        handler.removeMessages(2);

        if (isSplashShown) {
            // Fade branch: ignored within 500 ms of the last animation, otherwise fades for 230 ms
            // and has the activity remove this fragment.
            if (rootView != null && System.currentTimeMillis() - lastAnimTime > 500) {
                lastAnimTime = System.currentTimeMillis();
                rootView.animate().alpha(0).setDuration(230);

                ObjectAnimator animAlpha = ObjectAnimator.ofFloat(rootView, "alpha", 1, 0);
                animAlpha.setDuration(230);
                animAlpha.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (hostContext instanceof MainActivity) {
                            MainActivity activity = (MainActivity) hostContext;
                            activity.hideSplash();
                            activity.unlockDrawer();
                            activity.removeSplashFragment();
                            if (isFirstLaunch) {
                                activity.refreshIfReady();
                            }
                        }
                        // If no ad was ever found, follow-up ads are still preloaded here.
                        if (!isAdRequested) {
                            showConnectedAds();
                        }
                    }
                });
                animAlpha.start();
            }
        } else {
            // Shrink branch: unforced calls within 6500 ms of the load start are ignored;
            // otherwise polling stops.
            if (!force && System.currentTimeMillis() - startTimeMillis < 6500) return;
            handler.removeMessages(0);
            if (rootView != null && System.currentTimeMillis() - lastAnimTime > 1000) {
                lastAnimTime = System.currentTimeMillis();
                ObjectAnimator animScaleX = ObjectAnimator.ofFloat(rootView, "scaleX", 1f, 0);
                ObjectAnimator animScaleY = ObjectAnimator.ofFloat(rootView, "scaleY", 1f, 0);
                animScaleX.setDuration(300);
                animScaleY.setDuration(300);

                // Translation moves the view's centre onto the end point; width 1080 and endX 900
                // give 900 - 540 = 360. getWidth() / 2 is integer division.
                float moveX = endX - rootView.getWidth() / 2;
                ObjectAnimator animMoveX = ObjectAnimator.ofFloat(rootView, "translationX", 0, moveX);
                float moveY = endY - rootView.getHeight() / 2;
                ObjectAnimator animMoveY = ObjectAnimator.ofFloat(rootView, "translationY", 0, moveY);

                // Moves start 100 ms late and last 200 ms, so all five animations end together at
                // 300 ms.
                animMoveX.setDuration(200);
                animMoveY.setDuration(200);
                animMoveX.setStartDelay(100);
                animMoveY.setStartDelay(100);


                ObjectAnimator animAlpha = ObjectAnimator.ofFloat(rootView, "alpha", 1, 0.7f);
                animAlpha.setDuration(300);

                AnimatorSet set = new AnimatorSet();
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view is hidden rather than removed, so animateIn can bring it back.
                        skipProgressView.setVisibility(View.INVISIBLE);
                        rootView.setVisibility(View.INVISIBLE);
                        // After a click the picture layout loses its fade-in tag and is hidden, so
                        // the next ad starts fresh.
                        if (isAdShown) {
                            splashAdLayout.setTag(null);
                            splashAdLayout.setVisibility(View.INVISIBLE);
                        }
                        if (hostContext instanceof MainActivity) {
                            MainActivity activity = (MainActivity) hostContext;
                            activity.hideSplash();
                            activity.unlockDrawer();
                            if (isFirstLaunch) {
                                activity.refreshIfReady();
                                isFirstLaunch = false;
                            }
                        }
                    }
                });
                set.playTogether(animScaleX, animScaleY, animAlpha, animMoveX, animMoveY);
                set.start();
            }
        }
    }

    /**
     * Reverses the shrink: scales up from 0 and moves from wherever the last dismissal left the
     * translation back to 0. Setting isSplashShown makes the next dismissSplash fade out and
     * remove the fragment.
     */
    public void animateIn() {
        // Does nothing before onViewCreated.
        if (rootView == null) return;

        isSplashShown = true;
        rootView.setVisibility(View.VISIBLE);
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(rootView, "scaleX", 0f, 1f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(rootView, "scaleY", 0f, 1f);
        animScaleX.setDuration(300);
        animScaleY.setDuration(300);

        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(rootView, "alpha", 0.7f, 1f);
        animAlpha.setDuration(300);

        float originX = rootView.getTranslationX();
        ObjectAnimator animMoveX = ObjectAnimator.ofFloat(rootView, "translationX", originX, 0);
        float originY = rootView.getTranslationY();
        ObjectAnimator animMoveY = ObjectAnimator.ofFloat(rootView, "translationY", originY, 0);

        animMoveX.setDuration(200);
        animMoveY.setDuration(200);
        animMoveX.setStartDelay(100);
        animMoveY.setStartDelay(100);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animScaleX, animScaleY, animAlpha, animMoveX, animMoveY);
        set.start();
        ((MainActivity) hostContext).lockDrawer();

        skipProgressView.setVisibility(View.VISIBLE);
        // Mode 2 shows the ring already full instead of animating it.
        if (splashMode == 2) {
            skipProgressView.setProgress(100f);
        }
    }

    @Override
    public void onClick(View v) {
        // Skip cancels the countdown and dismisses at once, reporting a skip only if no ad was
        // shown.
        if (v.getId() == R.id.splash_skip_progress) {
            handler.removeMessages(1);
            skipProgressView.stopProgress();
            dismissSplash(((MainActivity) hostContext).getCenterX(), ((MainActivity) hostContext).getCenterY(), true);
            if (currentAd == null) {
                AdManager.onPlacementSkipped(hostContext, "splash");
            }
        }
    }

    private void showConnectedAds() {
        // The flag is set before the ad-free check, so ad-free users also count as done and are
        // not retried.
        isAdRequested = true;
        if (UserManager.isAdFree()) return;

        // Preloads use the application context rather than the activity.
        AppContext app = AppContext.getInstance();
        // Full-screen and native preloads are decided separately by RateManager.
        if (RateManager.shouldLoadFullAd(app, "main")) {
            AdManager.preloadAd(app, "vpn_connected_full", "full_admob");
        }

        if (!RateManager.shouldSkipNativeAd(app, "main")) {
            AdManager.preloadAd(app, "vpn_connected_native", "native_advanced_admob");
        }
    }
}
