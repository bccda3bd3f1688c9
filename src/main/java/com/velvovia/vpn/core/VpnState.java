package com.velvovia.vpn.core;

import co.mellevel.lib.VpnNode;

/**
 * The app's VPN state shared between screens.
 */
public class VpnState {
    // The node the user picked or the agent connected; null lets the agent pick one.
    public static VpnNode currentNode;
    public static VpnNode connectedNode;
    // The home screen's promo config, an asset: apps by country code, and "all" for the rest.
    public static final String PROMO_CONFIG = "main_promo.json";
}
