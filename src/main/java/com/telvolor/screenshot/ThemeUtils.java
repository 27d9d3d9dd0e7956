package com.telvolor.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class ThemeUtils {

    /**
     * The text appearance of the folder browser's path line.
     */
    public static int getTextAppearance(Context context) {
        return android.R.style.TextAppearance_Medium;
    }

    /**
     * Applies the stored theme (settings_themetype) and language (sett_language1: "auto" for the
     * system's, else a code such as "de" or "en_GB"). Runs before the activity's views are made.
     */
    @SuppressWarnings("deprecation")
    public static void apply(Activity activity) {
        PrefStore prefs = new PrefStore(activity);
        int style = activity.getResources().getIdentifier("theme_" + prefs.getString("settings_themetype", ""), "style", activity.getPackageName());
        activity.setTheme(style != 0 ? style : R.style.theme_default);
        String language = prefs.getString("sett_language1", "auto");
        String[] parts = language.split("_");
        Locale locale = language.equals("auto") ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The stored theme's action bar colour.
     */
    public static int getThemeColor(Context context) {
        int color = context.getResources().getIdentifier("color_" + new PrefStore(context).getString("settings_themetype", ""), "color", context.getPackageName());
        return context.getColor(color != 0 ? color : R.color.color_default);
    }
}
