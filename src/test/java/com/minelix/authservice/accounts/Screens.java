/*
 * Static helpers, shared by the account tests, that step through the app's screens as a user
 * would. start() launches an activity from a parcelled copy of its intent, follow() keeps starting
 * each explicit activity a screen asks for, and asked() or opened() record a screen's request so
 * answer() and back() can later hand that screen a result. Two pieces of static state tie these
 * together: last, the controller of the newest start(), and the asked map, which keeps one pending
 * request per calling activity. back() reads the FinishResult shadow, so a test that uses it must
 * register that shadow in its Config.
 */
package com.minelix.authservice.accounts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.minelix.authservice.R;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Steps through the account screens as a user does, from the app's start. */
final class Screens {

    static ActivityController<? extends Activity> last;
    private static final Map<Activity, Intent> asked = new HashMap<>();

    /** The caller gets the result set when finish() is first called (Robolectric keeps the last). */
    @Implements(Activity.class)
    public static class FinishResult extends ShadowActivity {
        /**
         * Integer rather than int, so null means finish() has not run yet, while a result code of
         * 0 is a real value.
         */
        private Integer code;
        private Intent data;

        @Implementation
        @Override
        protected void finish() {
            // Later finish() calls, made after the result may have changed, leave the captured
            // pair as it is.
            if (code == null) {
                code = getResultCode();
                data = getResultIntent();
            }
            super.finish();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The home screen, reached from the launcher with these name/issuer pairs stored. */
    static Activity home(String... nameIssuer) throws Exception {
        // store() replaces the saved accounts before the launcher intent runs, so home loads
        // exactly these pairs.
        TestAccounts.store(nameIssuer);
        return AppRunner.follow(AppRunner.launch());
    }

    /** Starts the activity from a parcelled copy of the intent, as the system does. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // Writing to a Parcel and reading it back means extras such as a TotpData must survive
        // marshalling; setDataPosition(0) rewinds the parcel before the read.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The class comes from the copy's explicit component, so the intent must name one; setup()
        // drives create, start and resume, and the controller is kept in last.
        last = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(copy.getComponent().getClassName()), copy).setup();
        // Idling runs whatever the new screen posted to the main looper while starting.
        ShadowLooper.idleMainLooper();
        return last.get();
    }

    static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A screen that starts an explicit activity is followed, while an implicit intent such as
        // a chooser or document picker has no component, so following stops and the current screen
        // is returned; if nothing was started, the same activity comes back.
        while (next != null && next.getComponent() != null) {
            activity = start(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * The speed-dial item's click goes to its inner floating action button, and idling then lets
     * the chosen action run.
     */
    static void speedDial(Activity home, int id) {
        ((FabWithLabelView) home.findViewById(id)).getFab().performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent asked(Activity from) {
        // getNextStartedActivity consumes the request, so it is kept per caller for answer(), and
        // a newer call replaces it; null is kept when nothing was started.
        asked.put(from, shadowOf(from).getNextStartedActivity());
        return asked.get(from);
    }

    static Activity opened(Activity from) throws Exception {
        return start(asked(from));
    }

    /** Hands a result for the screen asked for last to its caller, then follows any reload. */
    static Activity answer(Activity caller, int resultCode, Intent data) throws Exception {
        // receiveResult matches the stored intent to its request code, so answer() needs asked()
        // or opened() to have run for this caller first.
        shadowOf(caller).receiveResult(asked.get(caller), resultCode, data);
        ShadowLooper.idleMainLooper();
        return follow(caller);
    }

    static Activity back(Activity caller, Activity done) throws Exception {
        // The cast holds only while FinishResult is a registered shadow, and done must have
        // finished, since a null code would throw when it is unboxed for answer().
        FinishResult result = (FinishResult) shadowOf(done);
        return answer(caller, result.code, result.data);
    }

    /** Answers the activity's last permission request as the system's dialog does. */
    static void permission(Activity activity, boolean granted) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The permission request arrives as a started activity whose extra lists the permissions
        // asked for.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) {
            shadowOf(app()).grantPermissions(names);
        }
        // 0 and -1 are PackageManager's granted and denied values; the grant above comes first so
        // checks made while the result is handled already see it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each click idles the main looper, so handlers posted by the click run before the test checks
     * anything.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A PNG file of the text as a QR code, or of the plain colour for null. */
    static Uri picture(String content, int color) throws Exception {
        // The bitmap is filled with the colour first; with content, it is replaced by the
        // encoder's 300 by 300 QR bitmap, and the colour goes unused.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        if (content != null) {
            bitmap = new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, 300, 300);
        }
        // createTempFile gives each call a new name in the cache directory, so earlier pictures
        // stay intact.
        File file = File.createTempFile("picture", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the pixels read back
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static ArrayList<TotpData> stored() {
        // With no saved list the default is an empty string, for which Gson returns null rather
        // than an empty list.
        return new Gson().fromJson(new SharedPrefsHelper().getSharedPrefs(app(), "STATIC_TOTP_CODES_LIST", ""),
                new TypeToken<ArrayList<TotpData>>() {
                }.getType());
    }

    static String listed(Activity home) {
        List<String> texts = new ArrayList<>();
        // collect gathers the texts under the list view; the joined string lets a test find a name
        // with contains(), which also matches it inside a longer text.
        AppRunner.collect(home.findViewById(R.id.accounts_recycler_view), texts);
        return String.join(" | ", texts);
    }

    static View row(Activity home, String name) {
        RecyclerView list = home.findViewById(R.id.accounts_recycler_view);
        // Only laid-out children are searched, and the owner name must match exactly; a name not
        // on screen throws an AssertionError carrying that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView owner = list.getChildAt(i).findViewById(R.id.recycler_view_item_owner_name_text_view);
            if (owner != null && owner.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }
}
