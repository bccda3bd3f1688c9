package com.velvovia.vpn.model;

import java.util.List;

/**
 * The home screen's features (main_features.json), in the order of its entries.
 */
public class FeatureModel {
    private List<MainItemModel> features;

    public List<MainItemModel> getFeatures() {
        return features;
    }
}
