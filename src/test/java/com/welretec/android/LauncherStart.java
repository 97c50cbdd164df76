/*
 * Runs the app's launcher activity under Robolectric the way a home screen would, then follows the
 * chain of activities it starts. Each activity is built through the helper start(Intent), which
 * also drains the main looper. Between hops the looper clock is advanced two seconds so that
 * delayed posts fire, and the next started intent is taken from the application first and the
 * current activity second. The last activity reached has its decor view walked by print() and
 * drawn into a bitmap, which native graphics mode lets render real pixels.
 */
package com.welretec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example: does the host's part (the launcher) and no more. Starts the launcher activity
 * named by -Dlauncher (KSLaunchActivity or HomeActivity) as the launcher does, runs the main looper
 * until the first screen settles, follows the activities it starts, prints the activity on screen with
 * the texts of its visible views, and writes target/&lt;launcher&gt;.png.
 * Run: mvn -q test -Dtest=LauncherStart -Dlauncher=HomeActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // Runs before the launcher is built, so that whatever the server provides is in place
        // while the first screen loads.
        standin.StandInServer.start();
        String launcher = System.getProperty("launcher", "KSLaunchActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.welretec.android.activities." + launcher);
        Activity screen = start(intent);
        // Five hops bound the walk, so a screen that keeps starting another cannot loop forever;
        // the last activity built is the one printed and drawn.
        for (int hop = 0; hop < 5; hop++) {
            // idleFor advances the paused main looper's clock by two seconds and runs messages
            // that fall due in that window, not only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Starts made through the application context are recorded on the application's shadow
            // and starts made by the activity on the activity's shadow, so both are checked.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            // An intent without a component cannot be built by class name, so the walk stops there
            // and the current screen is kept.
            if (next == null || next.getComponent() == null) {
                break;
            }
            screen = start(next);
        }
        System.out.println("On screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The decor view's size comes from setup(); the bitmap is made exactly that size so the
        // whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", launcher + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by the name in the intent, so any activity the app names
        // can be built; the cast is unchecked.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the window is attached
        // and laid out before anything reads it.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Drains posts queued during the lifecycle that are already due, before the caller
        // inspects the activity.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, since isShown is false for every descendant of
        // an invisible view.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
