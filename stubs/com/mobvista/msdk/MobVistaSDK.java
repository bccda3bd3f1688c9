package com.mobvista.msdk;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the MobVista SDK's set-up interface (the SDK is not served here).
 */
public interface MobVistaSDK {
    Map<String, String> getMVConfigurationMap(String appId, String apiKey);

    void init(Map<String, String> config, Context context);
}
