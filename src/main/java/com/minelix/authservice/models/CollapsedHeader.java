/*
 * Pairs a header label with a visibility flag; the setter and getter only store and return the
 * boolean.
 */
package com.minelix.authservice.models;

public class CollapsedHeader{

    private String labelName;
    private boolean visibilityStatus;

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }


    public CollapsedHeader(String labelName ,boolean visibilityStatus){
        this.labelName = labelName;
        this.visibilityStatus = visibilityStatus;
    }

    public boolean isVisible() {
        return visibilityStatus;
    }

    public void setVisibility(boolean visibilityStatus) {
        this.visibilityStatus = visibilityStatus;
    }

}
