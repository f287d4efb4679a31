/*
 * A single Robolectric test used as an app runner rather than a check. It starts the servers
 * through reflection and follows the chain of activities the launcher starts. It then reports the
 * final screen's texts and a PNG of its window. Control moves from start() through next() for each
 * hop, with idle() after each launch and print() and draw() at the end. The system properties
 * start.wait.ms and start.dir change the wait per hop and the output directory.
 */
package com.melrerex.media_uploader;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (README: mvn -B test -Dtest=Start
 * -Dsurefire.failIfNoSpecifiedTests=false): finds the manifest's launcher activity through the
 * PackageManager, launches it and the activities it starts in turn (the launcher only routes),
 * lets the main looper run, prints the texts the shown window holds and draws it to
 * target/start.png. The stand-in servers of stubs/ are started outside Robolectric's sandbox
 * (normally already by standin.StartStandIns).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Caps the launch chain, so two activities that start each other cannot loop forever; with 5,
     * at most five activities are built.
     */
    private static final int MAX_HOPS = 5;

    @Test
    public void start() throws Exception {
        // This must run before any activity is built, since the first screen may call the servers
        // as soon as it is created.
        ClassLoader.getSystemClassLoader().loadClass("standin.StandIns").getMethod("start").invoke(null);

        Application app = RuntimeEnvironment.getApplication();
        // Set only when absent, so an id already present is kept.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A device always has an id; Robolectric's has none.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5374616e642d696e");
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Lists this package's MAIN/LAUNCHER activities; only the first entry is used, so if there
        // are several, the list order decides.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("The manifest names no launcher activity", launchers.isEmpty());
        // A copy of the main intent with an explicit class, because the loop reads the class name
        // from getComponent(). NEW_TASK matches a start from outside an activity.
        Intent intent = new Intent(main)
                .setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity shown = null;
        for (int hop = 0; intent != null && hop < MAX_HOPS; hop++) {
            ComponentName component = intent.getComponent();
            System.out.println("Start: launching " + component.getClassName());
            // asSubclass fails at once with ClassCastException if the named class is not an
            // Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            // A finishing activity replaces shown only while nothing has been recorded yet. With a
            // routing activity that finishes and a screen that stays, shown ends on the screen. If
            // every hop finishes, shown stays on the first one.
            if (!activity.isFinishing() || shown == null) {
                shown = activity;
            }
            // A null from next() ends the loop before MAX_HOPS is reached.
            intent = next(app);
        }

        // shown is non-null here: the first intent is non-null and MAX_HOPS is positive, so the
        // loop body runs at least once.
        System.out.println("Start: shown activity " + shown.getClass().getName()
                + (shown.isFinishing() ? " (finishing)" : "") + ", title \"" + shown.getTitle() + "\"");
        View decor = shown.getWindow().getDecorView();
        print(decor, 1);
        draw(decor, new File(System.getProperty("start.dir", "target"), "start.png"));
    }

    /** The next activity of this app that was started, or null. */
    private static Intent next(Application app) {
        Intent started;
        // Intents for other packages are printed and skipped while reading continues, so the first
        // intent for this package, in start order, is followed.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            if (component == null) {
                // An implicit intent is resolved and given its component, so the loop can read
                // getComponent() directly. An intent that resolves to nothing keeps a null
                // component and is skipped.
                component = started.resolveActivity(app.getPackageManager());
                started.setComponent(component);
            }
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                return started;
            }
            System.out.println("Start: not following " + started);
        }
        return null;
    }

    /** Runs the main looper for a while, giving answers from the stand-in servers time to arrive. */
    private static void idle() throws InterruptedException {
        // With the default 3000 ms and a 50 ms sleep per pass, at most about 60 passes run. Each
        // pass advances the paused main looper's clock by 100 ms, giving background threads real
        // time to post their answers.
        long until = System.currentTimeMillis() + Long.getLong("start.wait.ms", 3000L);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A last idle() runs whatever is already due at the current looper time without moving the
        // clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, int depth) {
        // A view that is not shown, or has a hidden ancestor, is skipped together with its whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        // Indent is two spaces per level and the decor view is level 1, so a TextView two levels
        // below it prints after six spaces. Text wins over hint; an empty TextView with a hint
        // prints the hint in brackets.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String indent = "  ".repeat(depth);
            if (text.getText() != null && text.getText().length() > 0) {
                System.out.println(indent + text.getText());
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                System.out.println(indent + "[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static void draw(View decor, File file) {
        try {
            // A window that was never laid out is measured and laid out at the display size first,
            // because createBitmap rejects a zero width or height.
            if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                int width = decor.getResources().getDisplayMetrics().widthPixels;
                int height = decor.getResources().getDisplayMetrics().heightPixels;
                decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, width, height);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Creates start.dir, or target by default, if missing; the file is always built with a
            // parent, so getParentFile is non-null.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Start: wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } catch (Throwable e) {
            // Catching Throwable keeps a drawing failure from failing the run; the texts have
            // already been printed by then.
            System.out.println("Start: could not draw the window: " + e);
        }
    }
}
