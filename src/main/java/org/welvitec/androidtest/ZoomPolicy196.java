/*
 * Holds an immutable pair of zoom limits in percent, each clamped to 50–300, with the maximum
 * never below the minimum. fromPreferences prefers the explicit percent keys and otherwise reads a
 * boolean flag. limit clamps a scale factor into the range, and nextMinimum and nextMaximum return
 * new policies stepped by 25.
 */
package org.welvitec.androidtest;

import java.util.Map;

final class ZoomPolicy196 {
    static final int MIN_PERCENT = 50;
    static final int MAX_PERCENT = 300;
    static final String MIN_KEY = "zoom-min-percent";
    static final String MAX_KEY = "zoom-max-percent";

    final int minimumPercent;
    final int maximumPercent;

    ZoomPolicy196(int minimumPercent, int maximumPercent) {
        this.minimumPercent = percent(minimumPercent);
        // Minimum 200 with maximum 120 becomes 200 and 200, which leaves no zoom range and makes
        // canZoom false.
        this.maximumPercent = Math.max(this.minimumPercent, percent(maximumPercent));
    }

    static ZoomPolicy196 fromPreferences(Map<String, ?> preferences) {
        if (preferences.containsKey(MIN_KEY) || preferences.containsKey(MAX_KEY))
            return new ZoomPolicy196(
                    percent(preferences.get(MIN_KEY), MIN_PERCENT),
                    percent(preferences.get(MAX_KEY), MAX_PERCENT));
        // With no percent keys, an explicit false under allow-zoom, or else under zoom-out, pins
        // zoom at 100%; anything else allows the full range.
        Object key = preferences.containsKey("allow-zoom") ? "allow-zoom" : "zoom-out";
        return Boolean.FALSE.equals(preferences.get(key))
                ? new ZoomPolicy196(100, 100) : new ZoomPolicy196(MIN_PERCENT, MAX_PERCENT);
    }

    private static int percent(int value) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, value));
    }

    private static int percent(Object value, int fallback) {
        if (!(value instanceof Number)) return fallback;
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number)) return fallback;
        // Non-numeric, NaN or infinite values use the fallback; other values are clamped and then
        // rounded, so 120.6 gives 121.
        return (int) Math.round(Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, number)));
    }

    float limit(float scale) {
        if (Float.isNaN(scale) || Float.isInfinite(scale)) scale = 1f;
        return Math.max(minimumPercent / 100f, Math.min(maximumPercent / 100f, scale));
    }

    boolean canZoom() {
        return minimumPercent < maximumPercent;
    }

    ZoomPolicy196 nextMinimum() {
        // Steps up to the next multiple of 25, capped at the maximum, so 60 becomes 75; once the
        // minimum reaches the maximum it wraps back to 50.
        int candidate = minimumPercent >= maximumPercent ? MIN_PERCENT
                : Math.min(maximumPercent, (minimumPercent / 25 + 1) * 25);
        return new ZoomPolicy196(candidate, maximumPercent);
    }

    ZoomPolicy196 nextMaximum() {
        // Steps 110 up to 125; at 300 it wraps down to the minimum, which removes the zoom range.
        int candidate = maximumPercent >= MAX_PERCENT ? minimumPercent
                : Math.min(MAX_PERCENT, (maximumPercent / 25 + 1) * 25);
        return new ZoomPolicy196(minimumPercent, candidate);
    }
}
