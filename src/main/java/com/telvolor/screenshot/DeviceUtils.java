/*
 * Small lookups on a context: whether the stored theme is the dark one, resource ids looked up by
 * name, and a coarse screen size class taken from the configuration.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtils {

    public static boolean isDarkTheme(Context context) {
        return new PrefStore(context).getString("settings_themetype", "").equals("dark_grey_1");
    }

    public static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 when the app's package has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getLayoutResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * 0 for small and normal screens, 1 for large, 2 for extra large.
     */
    public static int getScreenSizeClass(Context context) {
        // The mask keeps only the size bits; small, normal and undefined all fall through to 0.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) return 2;
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) return 1;
        return 0;
    }
}
