package com.minelix.authservice.models;

/**
 * A premium feature row: title and description.
 */
public class FeatureItem {

    private String title;
    private String desc;

    public FeatureItem(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    /**
     * Spelled as its callers use it.
     */
    public String getTitile() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
