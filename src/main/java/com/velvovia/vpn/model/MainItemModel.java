package com.velvovia.vpn.model;

/**
 * One feature of the home screen: its icon's URL.
 */
public class MainItemModel {
    private String icon;

    public String getIcon() {
        return icon;
    }
}
