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
     * Asks the store to buy the product. There is no store here, so nothing is bought: the answer
     * is whether it was paid before.
     */
    public static boolean purchase(String sku) {
        return isPurchased(sku);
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
