/*
 * Clamps requested zoom to 0.5–3, falling back to 1 when disabled or non-finite, and steps through
 * fixed levels.
 */
package org.welvitec.androidtest;

final class ZoomPolicy113 {
    static float limit(boolean enabled, float requested) {
        if (!enabled || Float.isNaN(requested) || Float.isInfinite(requested)) return 1f;
        return Math.max(0.5f, Math.min(3f, requested));
    }

    static float next(float current) {
        float[] levels = {0.50f, 0.67f, 1.00f, 1.25f, 1.50f, 2.00f};
        for (float level : levels) {
            // The margin skips a level the value nearly equals: 0.666 goes to 1.00, and 2.00 wraps
            // to 0.50.
            if (level > current + 0.005f) return level;
        }
        return 0.50f;
    }
}
