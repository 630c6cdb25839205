/*
 * Wraps a private SharedPreferences file with an in-memory map of string values, which
 * loadDefaults seeds from stored values and defaults. Writes go to the map at once and to the file
 * through apply. Reads are split: getInt, getLong and getBoolean(key) use the map, while
 * getString(key, default) and getBooleanOrDefault go to the file directly.
 */
package com.ixlevia.photostudio.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {

    private SharedPreferences prefs;
    /**
     * Holds every value as a string; a key is present only after loadDefaults, a put or
     * mirrorStored adds it.
     */
    private Map<String, String> overrides = new HashMap<>();

    public SettingsStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        overrides = new HashMap<>();
    }

    /**
     * Never consults the file. A key absent from the map returns defaultValue, and so does any
     * text that is not an int, such as "" or "1.5".
     */
    public int getInt(String key, int defaultValue) {
        String value = getOverride(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }

    }

    public long getLong(String key, long defaultValue) {
        String value = getOverride(key);
        if (value == null) return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void loadDefaults(DefaultsSource defaultsSource) {
        // getAll can hold non-string values; toString turns them into the map's text form, so an
        // Integer 5 becomes "5".
        Map<String, ?> map = prefs.getAll();
        for (Pair<String, String> defaultPair : defaultsSource.getDefaults()) {
            Object value = map.get(defaultPair.first);
            // A stored value replaces the default: USE_CACHE stored as "0" loads as "0", and when
            // absent it loads as "1". Stored keys that have no default are not loaded here.
            if (value == null) {
                overrides.put(defaultPair.first, defaultPair.second);
            } else {
                overrides.put(defaultPair.first, value.toString());
            }
        }
    }

    public void putBoolean(String key, boolean longValue) {
        putString(key, longValue ? "1" : "0");
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getOverride(String key) {
        return overrides.get(key);
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Reads the file, not the map; anything other than the exact text "1", including "true", is
     * false.
     */
    public boolean getBooleanOrDefault(String key, String defValue) {
        String value = getString(key, defValue);
        return value != null && value.equals("1");
    }

    public int getIntOrZero(String key) {
        return getInt(key, 0);
    }

    /**
     * The map is updated first, so the next map-based read returns the new value while apply
     * persists it to disk.
     */
    public void putString(String key, String value) {
        overrides.put(key, value);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.apply();
    }

    public long getLongOrZero(String key) {
        return getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        mirrorStored(key);
        String value = getOverride(key);
        return value != null && value.equals("1");
    }

    /**
     * After removal, a key that has a default reads as the getter's fallback (0 for getInt), not
     * the default, until loadDefaults runs again.
     */
    public void remove(String key) {
        overrides.remove(key);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(key);
        ed.apply();
    }

    /**
     * The one-argument getters read the mirror first and fall back to the stored preferences, so
     * keys that have no default still read back after a restart.
     */
    public String getString(String key) {
        return getString(key, getOverride(key));
    }

    public int getInt(String key) {
        mirrorStored(key);
        return getIntOrZero(key);
    }

    public long getLong(String key) {
        mirrorStored(key);
        return getLongOrZero(key);
    }

    /**
     * Copies a stored value into the map only when the map has none, so a value already loaded or
     * put is never replaced by the file's copy.
     */
    private void mirrorStored(String key) {
        if (getOverride(key) == null && contains(key)) {
            overrides.put(key, getString(key, null));
        }
    }

    public boolean getBoolean(String key, String defValue) {
        return getBooleanOrDefault(key, defValue);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void setInt(String key, int value) {
        putInt(key, value);
    }

    public void setLong(String key, long value) {
        putLong(key, value);
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void setValue(String key, String value) {
        putString(key, value);
    }

    public void set(String key, String value) {
        putString(key, value);
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }
}
