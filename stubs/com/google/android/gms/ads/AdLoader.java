package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' native ad loader (not served here). It has no fill: loadAd()
 * reports an error unless a test's own call has handed an ad for the unit id.
 */
public class AdLoader {
    public interface Listener {
        void onAdLoaded(String[] content);

        void onError();
    }

    private static final Map<String, String[]> handedAds = new HashMap<>();
    private final String adUnitId;

    /**
     * For tests: the next load of the id gets title, body, call to action, icon URL, image URL.
     */
    public static void handAd(String adUnitId, String... content) {
        handedAds.put(adUnitId, content);
    }

    public AdLoader(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(Listener listener) {
        // The listener fires before loadAd returns, unlike Google's asynchronous load.
        String[] content = handedAds.remove(adUnitId);
        if (content != null) {
            listener.onAdLoaded(content);
        } else {
            listener.onError();
        }
    }
}
