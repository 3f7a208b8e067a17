/*
 * Wraps the app's default SharedPreferences with typed accessors. Booleans, strings and longs go
 * straight through. Objects and ArrayLists are stored as Gson JSON strings and parsed back on
 * read. Every write uses apply, which updates the in-memory values at once and writes to disk in
 * the background, so a read right after a put sees the new value. An instance holds only the
 * preferences handle and a Gson, so creating a new one per call, as Core does, reads the same
 * data.
 */
package com.garleria.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Key-value store over the default SharedPreferences; objects and lists are kept as Gson JSON.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key) {
        // An absent key reads as false.
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * An empty string when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, classOfT);
    }

    public void putObject(String key, Object value) {
        // Objects share the string key space, so getString on the same key returns the raw JSON.
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Never null: an absent key gives an empty list.
     */
    public <T> ArrayList<T> getListObject(String key, Class<T> classOfT) {
        ArrayList<T> list = new ArrayList<>();
        String json = preferences.getString(key, null);
        if (json != null) {
            // Each element is parsed on its own with the given class. Under erasure, parsing into
            // ArrayList<T> would give Gson no element type, and it would produce maps. A stored
            // value that is not a JSON array makes getAsJsonArray throw.
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                list.add(gson.fromJson(element, classOfT));
            }
        }
        return list;
    }

    public <T> void putListObject(String key, ArrayList<T> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }
}
