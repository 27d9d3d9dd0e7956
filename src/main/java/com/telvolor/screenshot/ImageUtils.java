package com.telvolor.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telvolor.screenshot.util.AppUtils;

import java.io.File;

public final class ImageUtils {

    /**
     * The stored settings that decide which screenshots are listed; a change of it means the list
     * has to be read again.
     */
    public static String getSettingsSignature(Context context, PrefStore prefs) {
        return prefs.getBoolean("sett_save_custom", true) + "|" + prefs.getString("sett_ssdir", "");
    }

    /**
     * The app's own folder for test captures, created, ending in "/".
     */
    public static String getCaptureDirectory(Context context, PrefStore prefs) {
        File directory = new File(context.getCacheDir(), "capturetest");
        FileUtils.prepareDirectory(directory);
        return directory.getAbsolutePath() + "/";
    }

    /**
     * The folder screenshots are saved to and listed from, ending in "/": the stored custom folder
     * while the custom switch is on, else the app's folder under the external Pictures folder.
     */
    public static String getSaveDirectory(Context context, PrefStore prefs) {
        String directory = prefs.getString("sett_ssdir", "");
        if (!prefs.getBoolean("sett_save_custom", true) || directory.equals("")) {
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + "/" + AppUtils.getAppName(context, "current");
        }
        return directory.endsWith("/") ? directory : directory + "/";
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the given
     * size; null when the file is not a readable image.
     */
    public static Bitmap decodeSampled(String path, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) { } catch (Error e) { }
        return null;
    }

    /**
     * True when every pixel has the same colour.
     */
    public static boolean isBlank(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != pixels[0]) return false;
        }
        return true;
    }

    /**
     * The screen's width and height in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width and height from the file's bounds; an empty array when the file is not a readable
     * image.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return new int[0];
        return new int[]{options.outWidth, options.outHeight};
    }
}
