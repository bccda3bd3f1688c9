package com.cloudtech.ads.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the CloudTech ad SDK's entry point (not served here). It has no fill: a native
 * request fails unless a test's own call has handed an ad for the slot id.
 */
public class CTService {
    public interface AdListener {
        void onAdLoaded(CTAdvanceNative ad);

        void onError(String message);
    }

    private static final Map<String, String[]> handedAds = new HashMap<>();

    /**
     * For tests: the next request of the slot gets title, body, call to action, icon URL, image URL.
     */
    public static void handAd(String slotId, String... content) {
        handedAds.put(slotId, content);
    }

    public static void init(Context context, String slotId) {
    }

    public static void getAdvanceNative(Context context, String slotId, AdListener listener) {
        String[] content = handedAds.remove(slotId);
        if (content != null) {
            listener.onAdLoaded(new CTAdvanceNative(context, content));
        } else {
            listener.onError("No fill");
        }
    }
}
