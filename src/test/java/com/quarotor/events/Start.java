package com.quarotor.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start under Robolectric, as Android's launcher would do it: starts the manifest's
 * launcher activity, lets the splash time pass, starts each activity the app starts, then prints
 * what the screen shows and saves a screenshot under target/; then leaves with Back and launches
 * again, when the splash has the sponsors the first launch stored. Needs stubs/server/start running.
 * Run: mvn -q test -Dtest=Start -Dquiet.tests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        Intent launcher = new Intent(launch).setClassName(
                launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity activity = startActivity(launcher);
        show(activity);
        activity = followStartedActivities(activity);
        show(activity);
        // The splash shows a sponsor from the local store, which the first launch filled: leave
        // with Back and launch again.
        activity.onBackPressed();
        activity = startActivity(launcher);
        show(activity, "start-again-");
        activity = followStartedActivities(activity);
        show(activity, "start-again-");
    }

    /** Runs the main looper for a while of app time, letting background work land. */
    static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static Activity startActivity(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runFor(2000);
        return activity;
    }

    /** Lets the splash time pass and starts each activity the app asks for, in turn. */
    static Activity followStartedActivities(Activity activity) throws Exception {
        runFor(4500);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = startActivity(next);
            runFor(3000);
        }
        return activity;
    }

    static void show(Activity activity) throws Exception {
        show(activity, "start-");
    }

    static void show(Activity activity, String prefix) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root, "  ");
        clearEndedAnimations(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + prefix + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Drops the animations that have run their course, as a device's next frame does; the window
     * is drawn here at Robolectric's drawing time, which would show them at their first frame.
     */
    private static void clearEndedAnimations(View view) {
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearEndedAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
