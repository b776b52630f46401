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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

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
import java.util.Map;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's side of the widget tests: places widgets as a launcher does, hands each
 * broadcast to a new instance of the receiver it names (as the system does), and lays out a
 * widget's rows from its RemoteViewsFactory as collection items.
 */
public final class WidgetHost {

    /** RFC 6238's SHA-1 seed as Base16: at 2000000000 s its code is "279 037", 10 s left. */
    public static final String RFC_SEED = "3132333435363738393031323334353637383930";
    public static final long NOW = 2000000000000L;

    /**
     * Robolectric's adapter shadow starts a RemoteViewsService factory by itself on every view
     * update (and with it the large kinds' timers); here the host runs one per adapter intent.
     */
    @Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
    public static class HostAdapter extends ShadowRemoteViewsAdapter {
        @Implementation
        @Override
        protected boolean isDataReady() {
            return false;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final Map<Intent.FilterComparison, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();
    private int delivered;
    public int id;

    public WidgetHost() {
        // Robolectric hands an explicit broadcast also to every receiver whose filter takes its
        // action, and to the same instance again from nested looper runs; dispatch() doesn't.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver.getClass().getName().startsWith(app.getPackageName())) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        delivered = shadowOf(app).getBroadcastIntents().size();
    }

    /** alice (Github) and bob (Slack, with the RFC seed) stored, the clock at NOW. */
    public static ArrayList<TotpData> storeAccounts() {
        SystemClock.setCurrentTimeMillis(NOW);
        ArrayList<TotpData> list = TestAccounts.store("alice", "Github", "bob", "Slack");
        list.get(1).setKey(RFC_SEED);
        new SharedPrefsHelper().setSharePrefs(RuntimeEnvironment.getApplication(), "STATIC_TOTP_CODES_LIST", new Gson().toJson(list));
        return list;
    }

    /** Binds a new widget of this provider and starts the configure activity its info names. */
    public Activity place(Class<?> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        int xml = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser info = app.getResources().getXml(xml);
        while (info.next() != XmlResourceParser.START_TAG) {
        }
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        shadowOf(manager).bindAppWidgetId(++id, component);
        return AppRunner.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** Places a widget, ticks the account at this position (unless kept ticked) and presses the button. */
    public Activity configure(Class<?> provider, int position) throws Exception {
        Activity config = place(provider);
        ListView accounts = config.findViewById(R.id.app_widget_config_ListView);
        CheckBox box = accounts.getChildAt(position).findViewById(R.id.configuration_widget_data_layout_check_text_view);
        if (!box.isChecked()) {
            accounts.performItemClick(accounts.getChildAt(position), position, position);
        }
        config.findViewById(R.id.layout_widget_config_button).performClick();
        return config;
    }

    /** Delivers the broadcasts sent so far, each to a new instance of the receiver it names. */
    public void dispatch() throws Exception {
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (delivered < sent.size()) {
            Intent intent = sent.get(delivered++);
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(app.getPackageName())) {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** The widget as shown, laid out on a 1080x1920 screen. */
    public View view(int widgetId) {
        View view = shadowOf(manager).getViewFor(widgetId);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The widget's list, filled from the factory of its current adapter intent. */
    public ListView rows(int widgetId) throws Exception {
        RemoteViewsService.RemoteViewsFactory factory;
        while (true) {
            dispatch();
            Field remote = AbsListView.class.getDeclaredField("mRemoteAdapter");
            remote.setAccessible(true);
            Object adapter = remote.get(view(widgetId).findViewById(R.id.widget_data_lisView));
            Intent intent = (Intent) adapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(adapter);
            factory = factories.get(new Intent.FilterComparison(intent));
            if (factory != null) {
                break;
            }
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent).create().get();
            factory = service.onGetViewFactory(intent);
            factories.put(new Intent.FilterComparison(intent), factory);
            int sent = shadowOf(app).getBroadcastIntents().size();
            factory.onCreate();
            tick(factory, sent);
        }
        final RemoteViewsService.RemoteViewsFactory rows = factory;
        int sent = shadowOf(app).getBroadcastIntents().size();
        rows.onDataSetChanged();
        tick(rows, sent);
        dispatch();
        ListView list = view(widgetId).findViewById(R.id.widget_data_lisView);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.getCount();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return rows.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                try {
                    // what the host's adapter adds to every row, so fill-in intents take effect
                    RemoteViews.class.getMethod("addFlags", int.class)
                            .invoke(row, RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return row.apply(app, parent);
            }
        });
        view(widgetId);
        return list;
    }

    /** The visible texts of a view. */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(view, texts);
        return String.join(" | ", texts);
    }

    /** Stops the timers of the factories the host ran. */
    public void close() throws Exception {
        for (RemoteViewsService.RemoteViewsFactory factory : factories.values()) {
            if (timer(factory) != null) {
                timer(factory).cancel();
            }
        }
    }

    /** The large kinds' timers compute the codes on their own thread: waits for the next tick. */
    private void tick(Object factory, int sent) throws Exception {
        if (timer(factory) == null) {
            return;
        }
        Field loaded = factory.getClass().getDeclaredField("staticTotpDataList");
        Field shown = factory.getClass().getDeclaredField("dynamicTotpDataList");
        loaded.setAccessible(true);
        shown.setAccessible(true);
        for (int i = 0; i < 300 && (shown.get(factory) != loaded.get(factory) || shadowOf(app).getBroadcastIntents().size() == sent); i++) {
            Thread.sleep(10);
        }
    }

    private static Timer timer(Object factory) throws Exception {
        for (Field field : factory.getClass().getDeclaredFields()) {
            if (field.getType() == Timer.class) {
                field.setAccessible(true);
                return (Timer) field.get(factory);
            }
        }
        return null;
    }
}
