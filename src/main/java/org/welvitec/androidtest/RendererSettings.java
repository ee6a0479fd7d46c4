/*
 * Stores the renderer choice as an int preference, where every value other than GPU, including a
 * value saved under this key with another type, reads back as CPU.
 */
package org.welvitec.androidtest;

import android.content.SharedPreferences;

final class RendererSettings {
    static final String KEY = "renderer-mode";
    static final int CPU = 0, GPU = 1;

    private RendererSettings() {
    }

    static int read(SharedPreferences preferences) {
        try {
            return normalize(preferences.getInt(KEY, CPU));
        } catch (ClassCastException ignored) {
            return CPU;
        }
    }

    static void write(SharedPreferences preferences, int mode) {
        preferences.edit().putInt(KEY, normalize(mode)).apply();
    }

    static int normalize(int mode) {
        return mode == GPU ? GPU : CPU;
    }
}
