package com.velvovia.vpn.ads;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * Whether an ad is on screen now, so that a second one is not put over it.
 */
public class AdStateHelper {
    public static boolean showing = false;

    /**
     * Called once the user has left the shown ad (clicked or closed it).
     */
    public static void reset() {
        showing = false;
    }

    public static boolean canShow(BaseAd ad) {
        // Needs both no ad on screen and this ad loaded.
        return !showing && ad.isLoaded();
    }
}
