package com.mobvista.msdk.out;

import android.content.Context;

import com.mobvista.msdk.MobVistaSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MobVista SDK's factory: the SDK it gives does nothing with its configuration.
 */
public class MobVistaSDKFactory {
    private static final MobVistaSDK sdk = new MobVistaSDK() {
        @Override
        public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
            return new HashMap<>();
        }

        @Override
        public void init(Map<String, String> config, Context context) {
        }
    };

    public static MobVistaSDK getMobVistaSDK() {
        return sdk;
    }
}
