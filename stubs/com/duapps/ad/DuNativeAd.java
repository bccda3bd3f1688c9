package com.duapps.ad;

import android.content.Context;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DU ad SDK's native ad (not served here). It has no fill: load() reports an
 * error unless a test's own call has handed an ad for the placement id.
 */
public class DuNativeAd {
    public interface AdListener {
        void onAdLoaded(String[] content);

        void onError(String message);
    }

    private static final Map<Integer, String[]> handedAds = new HashMap<>();
    private final int placementId;
    private AdListener listener;

    /**
     * For tests: the next load of the id gets title, body, call to action, icon URL, image URL.
     */
    public static void handAd(int placementId, String... content) {
        handedAds.put(placementId, content);
    }

    /**
     * The Facebook ids are the ones the DU SDK would mediate through; the stand-in has none to ask.
     */
    public DuNativeAd(Context context, int placementId, JSONArray fbIds) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        String[] content = handedAds.remove(placementId);
        if (content != null) {
            listener.onAdLoaded(content);
        } else {
            listener.onError("No fill");
        }
    }
}
