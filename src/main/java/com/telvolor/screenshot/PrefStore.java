/*
 * Wraps one SharedPreferences instance, chosen by the constructor: the app default or a private
 * named file. Reads pass the caller's default through. Each put method commits synchronously, so
 * the value is on disk when the call returns. The overloaded get and set forward to the typed
 * methods, and the long getter defaults to 0.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A preference store: the app's default preferences, or a named one. Every write is saved at once.
 * get and set are the same store under the call forms SocialMediaDialog uses.
 */
@SuppressWarnings("deprecation")
public final class PrefStore {

    final SharedPreferences prefs;

    public PrefStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PrefStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public final void putString(String key, String value) {
        // commit blocks until the write finishes, unlike apply, so on the main thread it does disk
        // I/O there.
        prefs.edit().putString(key, value).commit();
    }

    public final void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public final void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    /**
     * The default's type picks the overload: get(key, true) reads a boolean and get(key, 0) reads
     * an int.
     */
    public final boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public final int get(String key, int defValue) {
        return getInt(key, defValue);
    }

    /**
     * Takes no default: an absent key reads as 0, which lets 0 stand for never set.
     */
    public final long get(String key) {
        return prefs.getLong(key, 0L);
    }

    public final void set(String key, boolean value) {
        putBoolean(key, value);
    }

    public final void set(String key, int value) {
        putInt(key, value);
    }

    public final void set(String key, long value) {
        putLong(key, value);
    }
}
