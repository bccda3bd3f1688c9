/*
 * Shown after a VPN connection succeeds: it sets the flag of the connected node, then 200 ms later
 * slides up a panel holding a rating prompt, a native ad or a Facebook page card. For non-VIP
 * users it also fetches or preloads a full-screen ad, depending on whether they have rated. Once
 * the slide ends it preloads an ad for the disconnect screen. The shared adListener resets
 * AdStateHelper whenever an ad from this screen closes. showReturnAdIfReady offers the base class
 * the preloaded return ad only when no full-screen ad was taken here.
 */
package com.velvovia.vpn.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateFragment;
import co.mellevel.lib.rate.RateListener;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.util.DebugUtil;
import co.mellevel.lib.user.UserManager;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.core.VpnState;
import com.velvovia.vpn.fragment.ConnectResultFragment;
import com.velvovia.vpn.fragment.FbCardFragment;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.DisplayUtils;

import java.util.List;

public class ConnectedActivity extends BaseActivity {
    /**
     * Set only when a rated non-VIP user reaches animateAdIn; while it is non-null,
     * showReturnAdIfReady offers no return ad.
     */
    private BaseAd interstitialAd;
    private ViewGroup adContainer;
    private View rootView;
    private RateFragment ratingFragment;

    private Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            animateAdIn();
        }
    };

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdStateHelper.reset();
        }
    };

    private FbCardFragment.CardClickListener fbCardListener = new FbCardFragment.CardClickListener() {
        @Override
        public void onCardClick() {
            StatLogger.logEvent(ConnectedActivity.this, "s_fb_card_show", "action", "click");
            try {
                // Exceptions from building or starting the page intent are caught and printed only
                // in debug builds, so a failed card tap leaves the screen unchanged.
                Intent intent = AppUtils.getFacebookPageIntent(ConnectedActivity.this, getString(R.string.facebook_page_id));
                startActivity(intent);
            } catch (Exception e) {
                if (DebugUtil.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_layout);

        ImageView flagView = (ImageView) findViewById(R.id.imageViewFlag);
        VpnNode node = VpnState.currentNode;
        if (node != null) {
            flagView.setImageResource(AppUtils.getFlagResId(node.getCountry()));
        }

        adContainer = (ViewGroup) findViewById(co.mellevel.lib.ad.R.id.ad_container);
        rootView = findViewById(R.id.root_view);

        // The delay gives the layout a chance to be measured before animateAdIn reads the root
        // view height.
        AppContext.getHandler().postDelayed(delayedShowRunnable, 200);
    }

    @Override
    protected boolean showReturnAdIfReady() {
        boolean adReady = false;
        // When a full-screen ad was already fetched in this activity, this returns false without
        // looking up the return ad; otherwise it returns true only if the ad exists and
        // AdStateHelper allows it, and then attaches the listener.
        if (interstitialAd == null) {
            BaseAd returnAd = AdManager.getAd(this, "vpn_connected_return");
            adReady = returnAd != null && AdStateHelper.canShow(returnAd);
            if (adReady) {
                returnAd.setAdListener(adListener);
            }
        }
        return adReady;
    }

    private void animateAdIn() {
        boolean vip = UserManager.isVip();

        // Rated users get the full-screen ad now; unrated users only get the return ad preloaded,
        // which showReturnAdIfReady can use later.
        if (!vip) {
            if (RateManager.isRated(this, "main")) {
                interstitialAd = AdManager.getAd(this, "vpn_connected_full");
                showFullAd();
            } else {
                AdManager.loadAd(AppContext.getInstance(), "vpn_connected_return", new String[0]);
            }
        }

        ratingFragment = RateManager.getRateFragment(this, "main");

        // The rating prompt takes priority over any card or ad. Without it, VIP users get the
        // Facebook card, and other users get the native ad if one is already cached, or else the
        // card while a native ad loads for the next visit.
        boolean showRating = ratingFragment != null;
        if (showRating) {
            showRating();
        } else {
            if (vip) {
                showFbCard();
            } else {
                BaseAd baseAd = AdManager.findAd(this, "vpn_connected_native", false, false);
                if (baseAd == null) {
                    showFbCard();
                    AdManager.loadAd(this, "vpn_connected_native", new String[0]);
                } else {
                    showNativeAd();
                }
            }
        }

        // Height is 0 when the root view has not been laid out yet, so the screen height is used
        // as the starting offset instead.
        int height = rootView.getHeight();
        if (height == 0) {
            height = DisplayUtils.getScreenHeight(this);
        }
        // For the rating prompt the panel stops a sixth of the height down, e.g. 1200 px gives
        // 200, and otherwise it stops at the top; integer division drops any remainder.
        float destY = showRating ? height / 6 : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, View.TRANSLATION_Y, height, destY);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showDisconnectedAd();
            }
        });
        animator.start();
    }

    private void showFullAd() {
        // Accepts any non-native ad, plus native ads that are FullHomeAd; a plain native ad or
        // null goes to the else branch, which requests a fresh full-screen ad.
        if (interstitialAd != null && !(interstitialAd instanceof BaseNativeAd
                && !(interstitialAd instanceof FullHomeAd))) {
            interstitialAd.setAdListener(adListener);
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdStateHelper.canShow(interstitialAd);
                }
            }, 200);
        } else {
            AdManager.loadAd(this, "vpn_connected_full", new String[0]);
        }
    }

    private void showNativeAd() {
        if (isFinishing()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("fragment_ad");
        // The tag lookup stops a second native ad fragment from being added on a repeat call;
        // executePendingTransactions runs the replace at once instead of on a later loop.
        if (fragment == null) {
            adContainer.removeAllViews();
            ConnectResultFragment adFragment = new ConnectResultFragment();
            manager.beginTransaction()
                    .replace(co.mellevel.lib.ad.R.id.ad_container, adFragment, "fragment_ad")
                    .commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    public void showFbCard() {
        if (isFinishing()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("fragment_fbcard");
        if (fragment == null) {
            try {
                adContainer.removeAllViews();
                FbCardFragment fbCardFragment = new FbCardFragment();
                manager.beginTransaction()
                        .replace(co.mellevel.lib.ad.R.id.ad_container, fbCardFragment, "fragment_fbcard")
                        .commitAllowingStateLoss();
                // The listener is set on the fragment object before executePendingTransactions
                // attaches it.
                fbCardFragment.setClickListener(fbCardListener);
                manager.executePendingTransactions();
                StatLogger.logEvent(this, "s_fb_card_show", "action", "show");
            } catch (Exception e) {
                DebugUtil.logException(e);
            }
        }
    }

    private void showRating() {
        if (isFinishing()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        if (ratingFragment != null) {
            manager.beginTransaction()
                    .replace(co.mellevel.lib.ad.R.id.ad_container, ratingFragment, "fragment_rating")
                    .commitAllowingStateLoss();
            manager.executePendingTransactions();
            ratingFragment.show();
            ratingFragment.setListener(new RateListener() {
                @Override
                public void onFeedback() {
                    String countryCode = AppUtils.getCountryCode(AppContext.getInstance());
                    // A non-empty country code other than US together with a signed-in user leads
                    // to the in-app feedback screen, which carries the user id and token; every
                    // other case, including an empty country code, falls back to email feedback.
                    if (!TextUtils.isEmpty(countryCode) && !"US".equalsIgnoreCase(countryCode) &&
                            UserManager.currentUser != null) {
                        Intent intent = new Intent(ConnectedActivity.this, ACFeedbackActivity.class);
                        intent.putExtra("user_id", UserManager.currentUser.userId);
                        intent.putExtra("token", UserManager.currentUser.token);
                        ConnectedActivity.this.startActivity(intent);
                    } else {
                        AdConfigUtils.sendFeedback(ConnectedActivity.this, AppUtils.getFeedbackEmail());
                    }
                }

                @Override
                public void onDismiss() {
                    // Dismissing the rating prompt closes this whole screen.
                    ConnectedActivity.this.finish();
                }
            });
        }
    }

    private void showDisconnectedAd() {
        // Skipped for VIP users. For others, the first configured id of the vpn_disconnected scene
        // is preloaded 800 ms after the slide-in ends, and nothing happens when no ids are
        // configured.
        if (UserManager.isVip()) {
            return;
        }
        AppContext.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> ids = AdManager.getAdIds("vpn_disconnected");
                if (ids != null && !ids.isEmpty()) {
                    AdManager.preloadAd(AppContext.getInstance(), "vpn_disconnected", ids.get(0));
                }
            }
        }, 800);
    }
}
