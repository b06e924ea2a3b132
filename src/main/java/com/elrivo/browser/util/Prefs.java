/*
 * Keeps one static SharedPreferences handle and reads and writes values by key. The Java type of
 * the value passed in decides which typed getter or putter is used.
 */
package com.elrivo.browser.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. init must run first (MyApp.onCreate).
 */
public class Prefs {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value of the default's type (String, Boolean, Integer or Long), or the
     * default when nothing is stored under the key.
     */
    public static Object getWithDefault(String key, Object defaultValue) {
        // Checked first so that an absent key returns the default exactly as given, even a null or
        // a type that has no getter below.
        if (!preferences.contains(key)) return defaultValue;
        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        // Any other default, a String included, is read as a string. The stored value must match
        // the default's type, or the typed getter throws ClassCastException.
        return preferences.getString(key, (String) defaultValue);
    }

    public static void putPreference(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values now and writes the file in the background.
        editor.apply();
    }
}
