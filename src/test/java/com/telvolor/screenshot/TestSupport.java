/*
 * waitFor checks its condition up to 200 times, draining the main looper and sleeping 50 ms after
 * each failed check, which gives about 10 s. On timeout it returns without error, and it always
 * drains once more at the end. views collects matches in pre-order, a parent before its children
 * and children by index, and the tests' list indexes rely on that order.
 */
package com.telvolor.screenshot;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while background threads work, finds views and writes test images. */
final class TestSupport {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File writePng(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static <T extends View> ArrayList<T> views(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    static <T extends View> T view(View root, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view of the type is under root.
        return views(root, type, new ArrayList<T>()).get(0);
    }
}
