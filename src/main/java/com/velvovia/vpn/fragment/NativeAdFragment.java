/*
 * Shows one native ad for a scene and keeps it current across start and stop. onStart takes a
 * ready ad from AdManager, or requests a load, then updateAdView picks how to render by the ad's
 * type; with no usable ad a NativeAdLoadingView appears, whose loaded callback runs updateAdView
 * again on the UI thread. onStop releases the shown ad, or, for non-VIP users with nothing shown,
 * requests a load so the next start may find one. A click on a shown ad unregisters it and swaps
 * the call-to-action for a progress bar.
 */
package com.velvovia.vpn.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeDuAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.vip.receiver.DuappsAdReceiver;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.ads.NativeAdLoadingView;
import com.velvovia.vpn.app.AppContext;

/**
 * Shows one native ad for a scene: an Admob advanced ad inflated into the container, another
 * BaseNativeAd bound to fixed views, or a NativeAdLoadingView fallback. VIP users get the fragment
 * hidden.
 */
public class NativeAdFragment extends Fragment {

    /**
     * onCreate overwrites this with the "scene" argument whenever arguments exist, which yields
     * null if that key is absent; a value from setScene made before onCreate is replaced the same
     * way.
     */
    private String scene = "unknown";
    private NativeAdLoadingView loadingView;
    /**
     * Last native ad that is not a FullHomeAd; it is kept across updates, so when a FullHomeAd
     * arrives the earlier ad is rendered again.
     */
    private BaseNativeAd serverAd;
    /**
     * Ad currently on screen from either path; onStop destroys it and reloadAd unregisters it.
     */
    private BaseNativeAd shownAd;
    private boolean adShown = false;
    /**
     * Fetched afresh at each onStart; null or a non-native BaseAd takes the loading-view branch of
     * updateAdView.
     */
    private BaseAd currentAd;
    private LinearLayout adLayout;
    private View picLayout;
    private View infoLayout;
    private TextView headlineView;
    private TextView bodyView;
    private TextView callToActionView;
    private ImageView adIconView;
    private ImageView adImageView;
    private ContentLoadingProgressBar progressBar;
    private FrameLayout adChoiceLayout;
    private FrameLayout adContainer;

    /**
     * Attached in onStart and on the Admob path, so a click on those ads runs reloadAd.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();

            reloadAd();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null parent means the root's layout_* attributes are not applied; the fragment
        // manager attaches the view.
        View mainView = inflater.inflate(R.layout.fragment_native_ad_layout, null);

        adLayout = (LinearLayout) mainView.findViewById(R.id.layout_ad);
        picLayout = mainView.findViewById(R.id.native_ad_pic_layout);
        infoLayout = mainView.findViewById(R.id.native_ad_info_layout);

        // These ids come from the library's R class, so the layout must contain views with those
        // library ids.
        adImageView = (ImageView) mainView.findViewById(co.mellevel.lib.vip.R.id.ad_image);
        adIconView = (ImageView) mainView.findViewById(co.mellevel.lib.vip.R.id.ad_icon);
        headlineView = (TextView) mainView.findViewById(co.mellevel.lib.vip.R.id.ad_headline);
        bodyView = (TextView) mainView.findViewById(co.mellevel.lib.vip.R.id.ad_body);
        callToActionView = (TextView) mainView.findViewById(co.mellevel.lib.vip.R.id.ad_call_to_action);

        progressBar = (ContentLoadingProgressBar) mainView.findViewById(R.id.action_progress);
        adChoiceLayout = (FrameLayout) mainView.findViewById(R.id.native_ad_choice_layout);
        adContainer = (FrameLayout) mainView.findViewById(R.id.native_ad_container);

        return mainView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            scene = bundle.getString("scene");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A ready ad gets the click listener; otherwise a load is requested and updateAdView falls
        // back to the loading view.
        currentAd = AdManager.getAd(AppContext.getInstance(), scene);
        if (currentAd != null) {
            currentAd.setAdListener(adListener);
        } else {
            AdManager.loadAd(AppContext.getInstance(), scene, new String[0]);
        }
        updateAdView();
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    @Override
    public void onStop() {
        super.onStop();

        // shownAd is cleared after destroy so a later stop can't release it twice and the next
        // update starts from no shown ad.
        if (shownAd != null) {
            shownAd.unregisterView();
            shownAd.destroy();
            shownAd = null;
        } else if (!UserManager.isVip()) {
            AdManager.loadAd(AppContext.getInstance(), scene, new String[0]);
        }
    }

    /**
     * No-op until the view exists; the same holds for setVisibilityValue.
     */
    public void setBackgroundRes(int resId) {
        if (getView() != null)
            getView().setBackgroundResource(resId);
    }

    public void setVisibilityValue(int visibility) {
        if (getView() != null)
            getView().setVisibility(visibility);
    }

    public int getVisibilityValue() {
        // Reports GONE when there is no view, which makes updateAdView return early before
        // onCreateView.
        return getView() != null ? getView().getVisibility() : View.GONE;
    }

    /**
     * Built lazily once and appended to adLayout; runOnUiThread keeps the follow-up view work on
     * the main thread whatever thread calls back, and a callback after detach is dropped.
     */
    private void createLoadingView() {
        loadingView = new NativeAdLoadingView(getActivity());
        loadingView.setAdLoadedListener(new NativeAdLoadingView.AdLoadedListener() {
            @Override
            public void onAdLoaded() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(updateAdTask);
                }
            }
        });
        adLayout.addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private Runnable updateAdTask = new Runnable() {
        @Override
        public void run() {
            updateAdView();
        }
    };

    /**
     * Three outcomes, checked in order by the type of currentAd: Admob advanced ad, other
     * BaseNativeAd, then anything else including null.
     */
    private void updateAdView() {
        if (UserManager.isVip()) {
            setVisibilityValue(View.GONE);
            return;
        }

        // Once the view is GONE, whether set for VIP or by the host, updates stop until someone
        // sets it visible again; INVISIBLE does not stop them.
        if (getVisibilityValue() == View.GONE) return;

        //使用服务器广告
        if (currentAd instanceof NativeAdvancedAdmobAd) {
            // The Admob path puts its own inflated view in place of adLayout in the container,
            // keeping the fixed views for a later ad, and skips all field binding below.
            adContainer.removeAllViews();
            ((NativeAdvancedAdmobAd) currentAd)
                    .inflateAdView(adContainer, R.layout.layout_server_admob_ad_install, R.layout.layout_server_admob_ad_content);
            currentAd.setAdListener(adListener);
            shownAd = (BaseNativeAd) currentAd;
            return;
        }

        // Fixed-view path: the image and text rows show and the loading view, if any, is hidden.
        if (currentAd instanceof BaseNativeAd) {
            picLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            if (loadingView != null) loadingView.setVisibility(View.GONE);

            // A FullHomeAd leaves serverAd as it was, so if no earlier ad exists nothing is bound
            // below.
            if (!(currentAd instanceof FullHomeAd))
                serverAd = (BaseNativeAd) currentAd;

            if (serverAd != null) {
                // Runs only when the previous shown ad was a NativeCtAd and the new one is not;
                // addView fails on a view that still has a parent.
                if (!(serverAd instanceof NativeCtAd) && shownAd instanceof NativeCtAd) {
                    ((ViewGroup) adLayout.getParent()).removeView(adLayout);
                }
                setVisibilityValue(View.VISIBLE);
                adChoiceLayout.removeAllViews();
                // A NativeCtAd brings its own view, which replaces the container content; the
                // fixed views below are filled either way.
                if (serverAd instanceof NativeCtAd) {
                    NativeCtAd nativeCtAd = (NativeCtAd) serverAd;
                    adContainer.removeAllViews();
                    adContainer.addView(nativeCtAd.getAdView());
                } else {
                    if (serverAd instanceof NativeFbAd) {
                        NativeAd nativeAd = ((NativeFbAd) serverAd).getNativeAd();
                        if (nativeAd != null) {
                            // adChoiceLayout was cleared above, so repeated updates don't stack
                            // AdChoices views.
                            AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
                            adChoiceLayout.addView(adChoicesView);
                        }
                    }
                    // adLayout is put back only when missing, for example after an Admob or
                    // NativeCtAd ad filled the container.
                    if (adContainer.indexOfChild(adLayout) == -1) {
                        adContainer.removeAllViews();
                        adContainer.addView(adLayout);
                    }
                }

                // Undoes the spinner that reloadAd shows after a click.
                progressBar.setVisibility(View.GONE);
                callToActionView.setVisibility(View.VISIBLE);

                headlineView.setText(serverAd.title);
                bodyView.setText(serverAd.description);
                callToActionView.setText(serverAd.callToAction);

                // Icon cases: a ready bitmap is used at once; no URL gives the app's fixed icon; a
                // URL gives the library's loading icon until the listener delivers the bitmap.
                if (serverAd.iconBitmap != null)
                    adIconView.setImageBitmap(serverAd.iconBitmap);
                else if (TextUtils.isEmpty(serverAd.iconUrl)) {
                    adIconView.setImageResource(R.drawable.ad_load_icon);
                } else {
                    adIconView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
                    serverAd.setIconLoadListener(new IconLoadListener() {
                        @Override
                        public void onIconLoaded(BaseNativeAd self, final Bitmap loadedBitmap) {
                            // A late callback from an ad that has since been replaced is ignored
                            // by this identity check.
                            if (serverAd == self) {
                                adIconView.setImageBitmap(loadedBitmap);
                            }
                        }
                    });
                }

                // Same three cases as the icon, with the default image for a missing URL.
                if (serverAd.imageBitmap != null)
                    adImageView.setImageBitmap(serverAd.imageBitmap);
                else if (TextUtils.isEmpty(serverAd.imageUrl))
                    adImageView.setImageResource(R.drawable.native_ad_default_image);
                else {
                    adImageView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_image);
                    serverAd.setImageLoadListener(new ImageLoadListener() {
                        @Override
                        public void onImageLoaded(BaseNativeAd self, final Bitmap loadedBitmap) {
                            if (serverAd == self) {
                                adImageView.setImageBitmap(loadedBitmap);
                            }
                        }
                    });
                }

                try {
                    // Unregistering first keeps the ad from being bound twice to adLayout; if
                    // registration throws, the error is printed and the ad still counts as shown.
                    adLayout.setOnClickListener(null);
                    serverAd.unregisterView();
                    serverAd.registerViewForInteraction(adLayout);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                shownAd = serverAd;
            }
        } else {
            // No usable ad: the rows hide and the fragment is VISIBLE only when the loading view
            // already holds an ad, otherwise INVISIBLE, which keeps its space and lets later
            // updates run.
            picLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            if (loadingView == null) {
                createLoadingView();
            }
            if (loadingView.isLoaded()) {
                setVisibilityValue(View.VISIBLE);
            } else
                setVisibilityValue(View.INVISIBLE);
        }
    }

    /**
     * Gives -1 for any ad that is not a NativeDuAd; reloadAd acts only on ids above zero, so zero
     * is skipped too.
     */
    public int getDuPlacementId() {
        return currentAd instanceof NativeDuAd ? ((NativeDuAd) currentAd).getPlacementId() : -1;
    }

    private void reloadAd() {
        try {
            // The shown ad is the one clicked, an Admob ad included, which is never serverAd.
            shownAd.unregisterView();
            // The spinner stays until the next updateAdView on the fixed-view path restores the
            // button.
            callToActionView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (getDuPlacementId() > 0) {
                // Only done for ads with a positive placement id, marking this scene's state false
                // in DuappsAdReceiver.
                DuappsAdReceiver.setSceneState(scene, false);
            }
            AdStateHelper.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
