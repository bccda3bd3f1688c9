package com.mobvista.msdk.out;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MobVista SDK's native ad loader (not served here). It has no fill: load()
 * reports an error unless a test's own call has handed an ad for the unit id.
 */
public class MvNativeHandler {
    public interface AdListener {
        void onAdLoaded(String[] content);

        void onError(String message);
    }

    private static final Map<String, String[]> handedAds = new HashMap<>();
    private final String unitId;
    private AdListener listener;

    /**
     * For tests: the next load of the id gets title, body, call to action, icon URL, image URL.
     */
    public static void handAd(String unitId, String... content) {
        handedAds.put(unitId, content);
    }

    public MvNativeHandler(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        String[] content = handedAds.remove(unitId);
        if (content != null) {
            listener.onAdLoaded(content);
        } else {
            listener.onError("No fill");
        }
    }
}
