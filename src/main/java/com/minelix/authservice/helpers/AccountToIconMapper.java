/*
 * Looks up an icon for an account name using the name-to-resource-id map that HashImageHelper
 * supplies at construction. Whenever no specific icon can be loaded, it falls back to the 128x128
 * placeholder image.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.minelix.authservice.R;

import java.util.HashMap;

public class AccountToIconMapper {
    private Context context;
    private HashMap<String, Integer> hashMap;

    public AccountToIconMapper(Context context) {
        this.context = context;
        hashMap = HashImageHelper.GetHashImages();
    }

    public Drawable getDrawableFromAccountName(String accountname) {
        // A null map, a null account name or a name that is not in the map goes straight to the
        // placeholder.
        if (hashMap != null && accountname != null && hashMap.containsKey(accountname)) {
            try {
                Drawable drawable = context.getDrawable(hashMap.get(accountname));
                if (drawable != null) {
                    return drawable;
                } else {
                    return context.getDrawable(R.drawable.gallery_placeholder_128x128);
                }
            } catch (Exception e) {
                // fall back to the placeholder below
            }
        }
        return context.getDrawable(R.drawable.gallery_placeholder_128x128);
    }

}
