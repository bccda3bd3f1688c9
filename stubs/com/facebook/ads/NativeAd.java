package com.facebook.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Facebook Audience Network's NativeAd (the SDK is not served here). It has no fill:
 * loadAd() reports an error unless a test's own call has handed an ad for the placement id.
 */
public class NativeAd {
    public interface AdListener {
        void onAdLoaded(NativeAd ad);

        void onError(NativeAd ad, String message);
    }

    private static final Map<String, String[]> handedAds = new HashMap<>();
    private final String placementId;
    private AdListener listener;
    private String[] content;

    /**
     * For tests: the next load of the id gets title, body, call to action, icon URL, image URL.
     */
    public static void handAd(String placementId, String... content) {
        handedAds.put(placementId, content);
    }

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // The callback comes inside loadAd here; Facebook delivers it asynchronously after
        // loading.
        content = handedAds.remove(placementId);
        if (content != null) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, "No fill");
        }
    }

    public String[] getContent() {
        return content;
    }
}
