/*
 * Computes menu slide offsets and fade levels for enter and exit animations.
 */
package org.welvitec.androidtest;

final class MenuMotion195 {
    static final int ENTER_MS = 670, EXIT_MS = 365;

    // Cubic ease over the enter or exit duration.
    static float offset(float distance, double elapsed, boolean exiting) {
        double t = Math.min(1, Math.max(0, elapsed / (exiting ? EXIT_MS : ENTER_MS)));
        double eased = 1 - Math.pow(1 - t, 3);
        // On entry the offset shrinks from distance to 0, and on exit it grows from 0 to distance;
        // halfway through entry, t=0.5 gives eased 0.875 and an offset of 0.125×distance.
        return (float) (distance * (exiting ? eased : 1 - eased));
    }

    // bit0 animates the fade; bit1 dims to 30 unless exiting, otherwise the target is 100.
    static int fade(int current, int flags, boolean exiting, int elapsedTicks) {
        int target = (flags & 2) != 0 && !exiting ? 30 : 100;
        if ((flags & 1) == 0) return target;
        // Counts at most 7 ticks of 15 (105 in all) per call, and the result never passes the
        // target.
        int step = Math.min(7, elapsedTicks) * 15;
        return current < target ? Math.min(target, current + step) : Math.max(target, current - step);
    }
}
