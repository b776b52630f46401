/*
 * Drives the app under Robolectric the way a device would. launch resolves the launcher activity
 * through the package manager and starts it. follow keeps starting whatever each screen asks for,
 * and show logs each screen's visible texts and saves a numbered PNG of it. start runs each
 * activity through its full setup and drains the main looper, so posted work has run before anyone
 * inspects the activity. collect walks the view tree for show and for the tests, and the static
 * shot counter numbers the PNGs in the order they are written.
 */
package com.minelix.authservice.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does, follows the screens it opens, prints and draws each one. */
public final class AppRunner {

    /**
     * Incremented before use, so the first PNG is numbered 1.
     */
    private static int shot = 0;

    private AppRunner() {
    }

    /** The manifest's launcher activity, started with the launcher's intent. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if the manifest had no launcher activity, get(0) would
        // throw IndexOutOfBoundsException.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return show(start(main));
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component; with none, getComponent() is null and this
        // throws, which is why follow stops on such intents.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible; idling the main looper
        // afterwards runs whatever those steps posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Follows the activities each screen starts until one starts nothing more. */
    public static Activity follow(Activity activity) throws Exception {
        // getNextStartedActivity consumes the intent it returns, so each started screen is
        // followed once and the walk ends at the first screen that starts nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() != null) {
            activity = show(start(next));
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Prints the texts a screen shows and writes a PNG of it to target/screens/. */
    public static Activity show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + ": " + String.join(" | ", texts));
        // A finishing activity, or a root not yet measured (width or height 0), is only logged,
        // since createBitmap refuses a zero size.
        if (!activity.isFinishing() && root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // For example, a third screen named HomeActivity would be written as
            // 3-HomeActivity.png.
            try (FileOutputStream out = new FileOutputStream(new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return activity;
    }

    /** The visible texts under a view, in layout order. */
    public static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each text stays a single entry once joined with " |
            // ".
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
