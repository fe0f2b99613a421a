package com.mivalio.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * SharedPreferences of the app behind typed save and get calls. Objects are stored as Gson JSON;
 * an Integer is stored as its text, so it reads back through getString.
 */
public class Prefs {
    /**
     * All saved values live in this file. Renaming it leaves earlier values unreadable.
     */
    private static final String PREFS_NAME = "mivalio_prefs";
    private static final Gson GSON = new Gson();
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        // The application context is used so that a held Prefs never keeps an activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        // Each call makes a new wrapper, but Android returns the same SharedPreferences instance
        // for the same file name.
        return new Prefs(context);
    }

    public void save(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // this call already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, Integer value) {
        // Stored as text, so calling getInt on this key throws ClassCastException.
        preferences.edit().putString(key, value == null ? null : String.valueOf(value)).apply();
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, Object value) {
        // Any other boxed type, such as a Long object, resolves to this overload, not the
        // primitive one, and is stored as JSON text.
        preferences.edit().putString(key, value == null ? null : GSON.toJson(value)).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Returns null when nothing is saved under the key. A saved list reads back as an array
     * class, e.g. CancelConfig[].class.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        // Stored text that is not JSON for the class makes Gson throw.
        return json == null ? null : GSON.fromJson(json, classOfT);
    }
}
