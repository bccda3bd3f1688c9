package co.mellevel.lib.user;

import com.android.billingclient.api.BillingClient;

/**
 * The signed-in user and the paid state the billing service reports. Nothing in the app signs in,
 * so currentUser stays null.
 */
public class UserManager {
    public static final String SKU_VIP = "vip";
    /**
     * Public and static; null means no one is signed in.
     */
    public static User currentUser;

    public static class User {
        public long userId;
        public long uid;
        public String token;
    }

    public static boolean isVip() {
        // Billing is asked on every call; nothing is cached here.
        return BillingClient.isPurchased(SKU_VIP);
    }

    /**
     * The menu offers VIP to those who have not bought it.
     */
    public static boolean isVipEntryEnabled() {
        return !isVip();
    }

    /**
     * VIP is the only purchase that removes ads.
     */
    public static boolean isAdFree() {
        return isVip();
    }
}
