package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service (not served here). It answers unpaid for every
 * product; only a test's own call to setPurchased can mark one bought.
 */
public class BillingClient {
    private static final Set<String> purchased = new HashSet<>();

    public static boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    /**
     * For tests only.
     */
    public static void setPurchased(String sku, boolean paid) {
        if (paid) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }
}
