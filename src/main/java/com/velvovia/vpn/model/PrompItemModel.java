package com.velvovia.vpn.model;

/**
 * A promoted app: its package, name, icon URL and download link.
 */
public class PrompItemModel {
    private String app;
    private String name;
    private String icon;
    private String download;

    public String getApp() {
        return app;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDownload() {
        return download;
    }
}
