/*
 * Shows a native ad card after a VPN connection, or hides the whole view when UserManager.isVip()
 * returns true. onStart fetches the ad for the "vpn_connected_native" slot, hooks up the click
 * listener, and calls refresh. refresh either hides the content, shows a loading view until that
 * view reports a load, or hands off to showAd. showAd decides which view sits in adContainer based
 * on the ad type, then binds the title, description, call to action, image and icon. It records
 * the bound ad in lastAd, so late image or icon callbacks and the next swap can tell which ad is
 * current. A click destroys the current ad and clears currentAd.
 */
package com.velvovia.vpn.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.TextView;

import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeDuAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.vip.receiver.DuappsAdReceiver;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.ads.NativeAdLoadingView;
import com.velvovia.vpn.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class ConnectResultFragment extends Fragment {
    private FrameLayout adPicLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private LinearLayout adInfoLayout;
    private ContentLoadingProgressBar progressBar;
    private View installLayout;
    private LinearLayout adLayout;
    private ImageView adShadowView;
    private FrameLayout adChoiceLayout;
    private FrameLayout adContainer;

    /**
     * The ad to display. It is null until onStart gets a native ad, and is set back to null after
     * the ad is clicked.
     */
    private BaseNativeAd currentAd;
    /**
     * The ad last bound by showAd. Its views are unregistered before a new ad binds, it tells
     * showAd that a CT ad is being left, and image or icon callbacks compare against it to drop
     * results for an ad no longer shown.
     */
    private BaseNativeAd lastAd;

    /**
     * Created lazily by refresh the first time there is no ad, and added into adLayout.
     */
    private NativeAdLoadingView loadingView;

    /**
     * Forwards clicks from whichever ad currently holds this listener to the fragment's private
     * onAdClicked, after the base handling runs.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ConnectResultFragment.this.onAdClicked();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.fragment_connect_result, null);

        adPicLayout = (FrameLayout) contentView.findViewById(R.id.connect_ad_pic_layout);
        adPicView = (ImageView) contentView.findViewById(R.id.connect_ad_pic_iv);
        adIconView = (ImageView) contentView.findViewById(R.id.connect_ad_icon_iv);
        appNameView = (TextView) contentView.findViewById(R.id.connect_app_name_tv);
        appDescView = (TextView) contentView.findViewById(R.id.connect_app_desc_tv);
        adInfoLayout = (LinearLayout) contentView.findViewById(R.id.connect_ad_info_layout);
        progressBar = (ContentLoadingProgressBar) contentView.findViewById(R.id.connect_progress_bar);
        actionView = (TextView) contentView.findViewById(R.id.connect_action_tv);
        installLayout = contentView.findViewById(R.id.connect_install_layout);
        adLayout = (LinearLayout) contentView.findViewById(R.id.connect_ad_layout);
        adShadowView = (ImageView) contentView.findViewById(R.id.connect_ad_shadow_iv);
        adChoiceLayout = (FrameLayout) contentView.findViewById(R.id.connect_ad_choice_layout);
        adContainer = (FrameLayout) contentView.findViewById(R.id.connect_ad_container);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only native ads are kept. If the slot returns another kind or nothing, currentAd keeps
        // its previous value, which may be null, and refresh then falls back to the loading view.
        BaseAd baseAd = AdManager.getAd(AppContext.getInstance(), "vpn_connected_native");
        if (baseAd instanceof BaseNativeAd) {
            currentAd = (BaseNativeAd) baseAd;
            currentAd.setAdListener(adListener);
        }

        refresh();
    }

    /**
     * Posted to the UI thread when the loading view reports a load, so refresh runs again there.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * The order of checks matters. The VIP check comes first, so VIP users never see either the ad
     * or the loader. A GONE content view then stops any further work, including the case where
     * there is no view, which getContentVisibility reports as GONE.
     */
    private void refresh() {
        if (UserManager.isVip()) {
            setContentVisibility(View.GONE);
            return;
        }

        if (getContentVisibility() == View.GONE) {
            return;
        }

        if (currentAd == null) {
            adPicLayout.setVisibility(View.GONE);
            adInfoLayout.setVisibility(View.GONE);

            if (loadingView == null) {
                initLoadingView();
            }

            // Until the loading view has content, the fragment stays INVISIBLE, which keeps its
            // layout space. The loading view's callback reruns refresh.
            if (loadingView.isLoaded()) {
                setContentVisibility(View.VISIBLE);
            } else {
                setContentVisibility(View.INVISIBLE);
            }
        } else {
            showAd();
        }
    }

    /**
     * Called from refresh, and it is public. With no ad, it only hides the picture and info areas.
     */
    public void showAd() {
        if (currentAd == null) {
            adPicLayout.setVisibility(View.GONE);
            adInfoLayout.setVisibility(View.GONE);
            return;
        }

        // Moving away from a CT ad: the CT ad view replaced adLayout in the container. adLayout is
        // taken off any parent it still has here, and the branch below adds it back.
        if (!(currentAd instanceof NativeCtAd) && lastAd instanceof NativeCtAd) {
            ViewGroup parent = (ViewGroup) adLayout.getParent();
            if (parent != null) {
                parent.removeView(adLayout);
            }
        }

        setContentVisibility(View.VISIBLE);

        // A CT ad brings its own view, which replaces everything in adContainer. The view is first
        // detached from any earlier parent, because a view can have only one parent.
        if (currentAd instanceof NativeCtAd) {
            CTAdvanceNative ctAdvanceNative = ((NativeCtAd) currentAd).getAdView();
            ViewParent parent = ctAdvanceNative.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(ctAdvanceNative);
            }
            adContainer.removeAllViews();
            adContainer.addView(ctAdvanceNative);
        } else {
            // For other ads, adLayout is put back into adContainer only when it is not already
            // there, so repeated calls reuse the same layout.
            if (adContainer.indexOfChild(adLayout) == -1) {
                ViewParent parent = adLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(adLayout);
                }
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            }
        }

        // The previous ad's views are unregistered before the new ad registers, so only the new ad
        // is bound to the shared layout.
        if (lastAd != null) {
            lastAd.unregisterView();
        }

        // An Admob advanced ad attaches itself to the container and skips the field binding below,
        // but lastAd is still updated.
        if (currentAd instanceof NativeAdvancedAdmobAd) {
            ((NativeAdvancedAdmobAd) currentAd).attachTo(adContainer);
            lastAd = currentAd;
            return;
        }

        // With neither a bitmap nor an image URL, the picture area is hidden and the whole
        // adLayout is registered for interaction.
        if (currentAd.imageBitmap == null && TextUtils.isEmpty(currentAd.imageUrl)) {
            adPicLayout.setVisibility(View.GONE);
            currentAd.registerViewForInteraction(adLayout);
        } else {
            adPicLayout.setVisibility(View.VISIBLE);

            if (currentAd.imageBitmap != null) {
                adPicView.setImageBitmap(currentAd.imageBitmap);
                adShadowView.setImageBitmap(currentAd.imageBitmap);
            } else if (TextUtils.isEmpty(currentAd.imageUrl)) {
                adPicView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                // The image arrives later. The listener only applies the bitmap if the ad is still
                // lastAd, which is set to this ad at the end of showAd. A bitmap for an ad that
                // has since been replaced is ignored.
                currentAd.setImageLoadListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(BaseNativeAd baseAd, final Bitmap bitmap) {
                        if (lastAd == baseAd) {
                            adPicView.setImageBitmap(bitmap);
                            adShadowView.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            // Cleared on each bind so ad-choice views from earlier ads don't pile up. Only
            // Facebook ads with a NativeAd add one back.
            adChoiceLayout.removeAllViews();
            if (currentAd instanceof NativeFbAd) {
                NativeAd nativeAd = ((NativeFbAd) currentAd).getNativeAd();
                if (nativeAd != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
                    adChoiceLayout.addView(adChoicesView);
                }

                // For Facebook ads only the install area is registered. Other ads register
                // adLayout, with the picture and install areas as the clickable views.
                currentAd.registerViewForInteraction(installLayout);
            } else {
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adPicLayout);
                clickableViews.add(installLayout);
                currentAd.registerViewForInteraction(adLayout, clickableViews);
            }
        }

        adInfoLayout.setVisibility(View.VISIBLE);
        // The loading view may remain from an earlier refresh that had no ad, so it is hidden once
        // a real ad is bound.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        installLayout.setVisibility(View.VISIBLE);

        appNameView.setText(currentAd.title);
        appDescView.setText(currentAd.description);
        actionView.setText(currentAd.callToAction);
        // The line count is only known after layout, hence the delay. A description that fits on
        // one line is centred; a longer one keeps the default start alignment.
        appDescView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appDescView.getLineCount() == 1) {
                    appDescView.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    appDescView.setGravity(Gravity.TOP | Gravity.START);
                }
            }
        }, 500);

        // The icon is chosen in this order. A ready bitmap is used directly. With no URL, a
        // fallback drawable is shown. Otherwise the ad library's placeholder is shown until the
        // icon loads, and the loaded icon is applied only if this ad is still lastAd.
        if (currentAd.iconBitmap != null) {
            adIconView.setImageBitmap(currentAd.iconBitmap);
        } else if (TextUtils.isEmpty(currentAd.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
            currentAd.setIconLoadListener(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd baseAd, Bitmap bitmap) {
                    if (lastAd == baseAd) {
                        adIconView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Drops any plain click listener on adLayout itself; a failure is only logged.
        try {
            adLayout.setOnClickListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set last, after the image and icon listeners are installed, because those listeners
        // compare their ad against this field.
        lastAd = currentAd;
    }

    /**
     * The load callback goes through runOnUiThread, and only while the fragment has an activity.
     * Padding is zeroed and the view spans the full width of adLayout.
     */
    private void initLoadingView() {
        loadingView = new NativeAdLoadingView(getActivity());
        loadingView.setAdLoadedListener(new NativeAdLoadingView.AdLoadedListener() {
            @Override
            public void onAdLoaded() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(refreshRunnable);
                }
            }
        });
        adLayout.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Releases the current ad. A null currentAd, meaning nothing was loaded or the ad was already
     * clicked, is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentAd != null) {
            currentAd.unregisterView();
            currentAd.destroy();
        }
    }

    /**
     * Does nothing when the fragment has no view.
     */
    public void setContentVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    /**
     * Reports GONE when there is no view, which makes refresh return early.
     */
    public int getContentVisibility() {
        return getView() != null ? getView().getVisibility() : View.GONE;
    }

    /**
     * After a click, the ad is unregistered and destroyed, and the install button is swapped for
     * the progress bar. getDuPlacementId must run before currentAd is cleared, because it reads
     * the ad's type. Any exception is only logged.
     */
    private void onAdClicked() {
        try {
            currentAd.unregisterView();
            currentAd.destroy();
            installLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // Only a NativeDuAd yields an id other than -1. For a positive id, the scene state of
            // this slot is set to false.
            if (getDuPlacementId() > 0) {
                DuappsAdReceiver.setSceneState("vpn_connected_native", false);
            }

            AdStateHelper.reset();
            // The destroyed ad is let go, so a later start shows the loading view instead of it.
            currentAd = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for anything that is not a NativeDuAd, including null.
     */
    public int getDuPlacementId() {
        return currentAd instanceof NativeDuAd ? ((NativeDuAd) currentAd).getPlacementId() : -1;
    }
}
