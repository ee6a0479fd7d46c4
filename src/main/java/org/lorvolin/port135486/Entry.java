package org.lorvolin.port135486;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Thin JVM entry point kept for embedders.
 */
public final class Entry {
    /**
     * Callers never receive a RuntimeException from this method; an Error still propagates to
     * them.
     */
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException exception) {
            // A failed update check only logs; it must not interrupt the host application.
            Log.w("AV-PORT-135486", "Update check unavailable", exception);
        }
    }
}
