/*
 * Keeps only the icon name, because setIconImage stores nothing and the Drawable is dropped.
 */
package com.minelix.authservice.models;

import android.graphics.drawable.Drawable;

public class PickIcon {
    private String iconName;


    public PickIcon(Drawable image, String name){
        setIconImage(image);
        setIconName(name);
    }
    public String getIconName() {
        return iconName;
    }

    private void setIconName(String iconName) {
        this.iconName = iconName;
    }

    private void setIconImage(Drawable image) {

    }
}
