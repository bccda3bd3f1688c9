package com.velvovia.vpn.model;

import java.util.List;

/**
 * The promo config (VpnState.PROMO_CONFIG): the apps to promote in some countries, keyed by
 * country code, and "all" for the others.
 */
public class MainPrompModel {
    private List<PrompItemModel> US;
    private List<PrompItemModel> DE;
    private List<PrompItemModel> UA;
    private List<PrompItemModel> AE;
    private List<PrompItemModel> SA;
    private List<PrompItemModel> JP;
    private List<PrompItemModel> all;

    public List<PrompItemModel> getUS() {
        return US;
    }

    public List<PrompItemModel> getDE() {
        return DE;
    }

    public List<PrompItemModel> getUA() {
        return UA;
    }

    public List<PrompItemModel> getAE() {
        return AE;
    }

    public List<PrompItemModel> getSA() {
        return SA;
    }

    public List<PrompItemModel> getJP() {
        return JP;
    }

    public List<PrompItemModel> getAll() {
        return all;
    }
}
