package com.minelix.authservice.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.google.gson.Gson;
import com.minelix.authservice.R;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: places widgets, gives each broadcast to a new instance of the receiver it names
 * (Robolectric also gives it to receivers whose filter takes the action, and to one instance again
 * from nested looper runs), lays out a widget's rows from its factory.
 */
public final class WidgetHost {

    /** Robolectric's shadow runs a factory on each widget update; the host runs one per adapter intent. */
    @Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
    public static class HostAdapter extends ShadowRemoteViewsAdapter {
        @Implementation
        @Override
        protected boolean isDataReady() {
            return false;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final HashMap<Intent.FilterComparison, RemoteViewsFactory> factories = new HashMap<>();
    private int delivered;
    public int id;

    public WidgetHost() {
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver.getClass().getName().startsWith(app.getPackageName())) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        delivered = shadowOf(app).getBroadcastIntents().size();
    }

    /** alice (Github) and bob (Slack, RFC 6238's seed: "279 037", 10 s left at this time). */
    public static ArrayList<TotpData> storeAccounts() {
        SystemClock.setCurrentTimeMillis(2000000000000L);
        ArrayList<TotpData> list = TestAccounts.store("alice", "Github", "bob", "Slack");
        list.get(1).setKey("3132333435363738393031323334353637383930");
        new SharedPrefsHelper().setSharePrefs(RuntimeEnvironment.getApplication(), "STATIC_TOTP_CODES_LIST", new Gson().toJson(list));
        return list;
    }

    /** Binds a new widget and starts the configure activity its provider info names. */
    public Activity place(Class<?> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        XmlResourceParser info = app.getResources().getXml(app.getPackageManager().getReceiverInfo(component,
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (info.next() != XmlResourceParser.START_TAG) {
        }
        shadowOf(manager).bindAppWidgetId(++id, component);
        return AppRunner.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setClassName(app, info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")));
    }

    /** Places a widget, ticks the account at this position (unless ticked) and presses the button. */
    public Activity configure(Class<?> provider, int position) throws Exception {
        Activity config = place(provider);
        ListView accounts = config.findViewById(R.id.app_widget_config_ListView);
        if (!((CheckBox) accounts.getChildAt(position).findViewById(R.id.configuration_widget_data_layout_check_text_view)).isChecked()) {
            accounts.performItemClick(accounts.getChildAt(position), position, position);
        }
        config.findViewById(R.id.layout_widget_config_button).performClick();
        return config;
    }

    /** Delivers the broadcasts sent so far to the app's receivers. */
    public void dispatch() throws Exception {
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (delivered < sent.size()) {
            if (sent.get(delivered) == null) {
                continue; // a timer thread's broadcast still landing
            }
            ComponentName to = sent.get(delivered).getComponent();
            if (to != null && to.getClassName().startsWith(app.getPackageName())) {
                ((BroadcastReceiver) Class.forName(to.getClassName()).newInstance()).onReceive(app, sent.get(delivered));
            }
            delivered++;
            ShadowLooper.idleMainLooper();
        }
    }

    /** The widget as shown on a 1080x1920 screen. */
    public View view(int widgetId) {
        View view = shadowOf(manager).getViewFor(widgetId);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The widget's list, filled by the factory of its current adapter intent. */
    public ListView rows(int widgetId) throws Exception {
        RemoteViewsFactory factory;
        while (true) {
            dispatch();
            Object adapter = field(view(widgetId).findViewById(R.id.widget_data_lisView), AbsListView.class, "mRemoteAdapter");
            Intent intent = (Intent) adapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(adapter);
            factory = factories.get(new Intent.FilterComparison(intent));
            if (factory != null) {
                break;
            }
            factory = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.widget.RemoteViewsService.class), intent).create().get().onGetViewFactory(intent);
            factories.put(new Intent.FilterComparison(intent), factory);
            tick(factory, true);
        }
        tick(factory, false);
        dispatch();
        ListView list = view(widgetId).findViewById(R.id.widget_data_lisView);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // the host's flag on collection items, for their fill-in intents
            RemoteViews.class.getMethod("addFlags", int.class).invoke(row, RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
            views.add(row.apply(app, list));
        }
        list.setAdapter(new ArrayAdapter<View>(app, 0, views) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        view(widgetId);
        return list;
    }

    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(view, texts);
        return String.join(" | ", texts);
    }

    /** Stops the large kinds' timers. */
    public void close() throws Exception {
        for (RemoteViewsFactory factory : factories.values()) {
            if (field(factory, factory.getClass(), "timer") != null) {
                ((Timer) field(factory, factory.getClass(), "timer")).cancel();
            }
        }
    }

    /** Creates or reloads a factory; waits for the large kinds' timers to compute the codes. */
    private void tick(RemoteViewsFactory factory, boolean create) throws Exception {
        int sent = shadowOf(app).getBroadcastIntents().size();
        if (create) {
            factory.onCreate();
        } else {
            factory.onDataSetChanged();
        }
        for (int i = 0; i < 500 && field(factory, factory.getClass(), "timer") != null && (shadowOf(app).getBroadcastIntents().size() == sent
                || field(factory, factory.getClass(), "dynamicTotpDataList") != field(factory, factory.getClass(), "staticTotpDataList")); i++) {
            Thread.sleep(10);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
