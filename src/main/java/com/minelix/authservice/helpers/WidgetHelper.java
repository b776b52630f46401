/*
 * Reports whether any of four home-screen widget kinds is placed, by asking AppWidgetManager for
 * the ids bound to each provider class. A kind counts as placed when it has at least one id, and
 * isAnyWidgetPlaced stops at the first kind found.
 */
package com.minelix.authservice.helpers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.minelix.authservice.controllers.widget.DarkCompactWidgetProvider;
import com.minelix.authservice.controllers.widget.DarkLargeWidgetProvider;
import com.minelix.authservice.controllers.widget.LargeTotpAuthenticatorWidgetProvider;
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;

public class WidgetHelper {
    private Context context;

    public WidgetHelper(Context context) {
        this.context = context;
    }

    public boolean isAnyWidgetPlaced() {
        return isCompactWidgetPlaced() || isLargeWidgetPlaced() || isDarkCompactWidgetPlaced() || isDarkWidgetPlaced();
    }

    private boolean isCompactWidgetPlaced() {
        int[] ids = getWidgetIds(TotpAuthenticatorWidgetProvider.class);
        return ids.length > 0;
    }

    private boolean isLargeWidgetPlaced() {
        int[] ids = getWidgetIds(LargeTotpAuthenticatorWidgetProvider.class);
        return ids.length > 0;
    }

    private boolean isDarkCompactWidgetPlaced() {
        int[] ids = getWidgetIds(DarkCompactWidgetProvider.class);
        return ids.length > 0;
    }

    private boolean isDarkWidgetPlaced() {
        int[] ids = getWidgetIds(DarkLargeWidgetProvider.class);
        return ids.length > 0;
    }

    /**
     * The ComponentName pairs the stored context's package with the provider class, and the
     * manager returns the ids of the widgets currently bound to that provider.
     */
    private int[] getWidgetIds(Class widgetClass) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, widgetClass);
        return widgetManager.getAppWidgetIds(widgetComponent);
    }
}
