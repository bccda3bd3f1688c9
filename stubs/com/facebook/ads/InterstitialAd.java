package com.facebook.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd (not served here). It has no fill:
 * loadAd() reports an error unless a test's own call has handed an ad for the placement id.
 */
public class InterstitialAd {
    public interface AdListener {
        void onAdLoaded(InterstitialAd ad);

        void onError(InterstitialAd ad, String message);

        void onAdClosed(InterstitialAd ad);
    }

    private static final Set<String> handedAds = new HashSet<>();
    private final String placementId;
    private AdListener listener;

    /**
     * For tests: the next load of the id fills.
     */
    public static void handAd(String placementId) {
        handedAds.add(placementId);
    }

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // The listener runs before loadAd returns; Facebook's calls back later, asynchronously.
        if (handedAds.remove(placementId)) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, "No fill");
        }
    }
}
