/*
 * Renders one activity to a PNG and a text dump, outside the normal test run. main hands this
 * class to JUnit so the Robolectric runner sets up the Android environment, and launch does the
 * work inside it. launch builds the activity, drains the main looper repeatedly and draws the
 * decor view into a bitmap. It writes that bitmap under target, then prints the title and, through
 * printTexts, each visible non-empty text in view-tree order.
 */
package com.telvolor.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, launches an activity (viewStart1, or the one named
 * by -Dlaunch.activity), runs the main looper, saves what the window shows to target/NAME.png and
 * prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling launch directly is what lets
        // RobolectricTestRunner set up the simulated Android classes; the exit code is 0 only if
        // the test passed.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "viewStart1");
        Activity activity = Robolectric.buildActivity(Class.forName("com.telvolor.screenshot." + name).asSubclass(Activity.class)).setup().get();
        // Thirty idle passes 100 ms apart give work posted after setup about three seconds to
        // reach the screen before it is drawn.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle());
        printTexts(root);
        System.out.println("saved target/" + name + ".png");
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there and prints
        // none of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
