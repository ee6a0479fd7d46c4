/*
 * Wraps a SharedPreferences so that typed reads never throw when a key holds a value of another
 * type. For the fps, speed and frame-ms keys they also return the caller's fallback when the
 * stored value is outside its allowed set. Writes, listeners and whole-map reads pass straight to
 * the wrapped preferences.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/** Shared preferences that fall back to the default on wrong types or out-of-range values. */
final class NativePreferences implements SharedPreferences {
    private final SharedPreferences stored;

    /**
     * Uses the private preferences file named native-settings.
     */
    static NativePreferences open(Context context) {
        return new NativePreferences(
            context.getSharedPreferences("native-settings", Context.MODE_PRIVATE));
    }

    NativePreferences(SharedPreferences preferences) { stored = preferences; }

    @Override public int getInt(String key, int fallback) {
        final int value;
        // A stored value of another type throws ClassCastException, which becomes the fallback.
        try { value = stored.getInt(key, fallback); }
        catch (ClassCastException e) { return fallback; }
        // fps accepts only 30, 60, 90 or 120, and speed only 3 to 167; e.g. a stored fps of 45
        // returns the fallback.
        if (key.equals("fps") && value != 30 && value != 60 && value != 90 && value != 120) return fallback;
        if (key.equals("speed") && (value < 3 || value > 167)) return fallback;
        return value;
    }

    /**
     * NaN and infinite values are rejected for every key, not only frame-ms.
     */
    @Override public float getFloat(String key, float fallback) {
        final float value;
        try { value = stored.getFloat(key, fallback); }
        catch (ClassCastException e) { return fallback; }
        // frame-ms is kept between 2.625 and 167 milliseconds.
        return Float.isNaN(value) || Float.isInfinite(value)
            || (key.equals("frame-ms") && (value < 2.625f || value > 167f)) ? fallback : value;
    }

    @Override public boolean getBoolean(String key, boolean fallback) {
        try { return stored.getBoolean(key, fallback); }
        catch (ClassCastException e) { return fallback; }
    }

    @Override public String getString(String key, String fallback) {
        try { return stored.getString(key, fallback); }
        catch (ClassCastException e) { return fallback; }
    }

    @Override public long getLong(String key, long fallback) {
        try { return stored.getLong(key, fallback); }
        catch (ClassCastException e) { return fallback; }
    }

    @Override public Set<String> getStringSet(String key, Set<String> fallback) {
        try { return stored.getStringSet(key, fallback); }
        catch (ClassCastException e) { return fallback; }
    }

    @Override public boolean contains(String key) { return stored.contains(key); }
    @Override public Map<String, ?> getAll() { return stored.getAll(); }
    /**
     * Edits go straight to the wrapped editor, so out-of-range values can still be stored; they
     * are filtered only when read.
     */
    @Override public SharedPreferences.Editor edit() { return stored.edit(); }

    @Override public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        stored.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        stored.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
