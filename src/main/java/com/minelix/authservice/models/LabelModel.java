package com.minelix.authservice.models;

/**
 * An account label: its colour ("#RRGGBB", for Color.parseColor) and its lower-case name.
 */
public class LabelModel {

    private String colorCode;
    private String labelName;

    public LabelModel(String colorCode, String labelName) {
        this.colorCode = colorCode;
        this.labelName = labelName;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getLabelName() {
        return labelName;
    }
}
