package co.mellevel.lib.user;

import com.android.billingclient.api.BillingClient;

/**
 * The user's paid state, as the billing service reports it.
 */
public class UserManager {
    public static final String SKU_VIP = "vip";

    public static boolean isVip() {
        return BillingClient.isPurchased(SKU_VIP);
    }

    /**
     * VIP is the only purchase that removes ads.
     */
    public static boolean isAdFree() {
        return isVip();
    }
}
