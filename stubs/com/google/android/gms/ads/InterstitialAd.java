package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (not served here). It has no fill: loadAd()
 * reports an error unless a test's own call has handed an ad for the unit id.
 */
public class InterstitialAd {
    public interface Listener {
        void onAdLoaded();

        void onError();

        void onAdClosed();
    }

    private static final Set<String> handedAds = new HashSet<>();
    private final String adUnitId;

    /**
     * For tests: the next load of the id fills.
     */
    public static void handAd(String adUnitId) {
        handedAds.add(adUnitId);
    }

    public InterstitialAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(Listener listener) {
        // Called back synchronously here; Google's load answers later.
        if (handedAds.remove(adUnitId)) {
            listener.onAdLoaded();
        } else {
            listener.onError();
        }
    }
}
