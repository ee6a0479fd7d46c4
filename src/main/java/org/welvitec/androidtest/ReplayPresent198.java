/*
 * Limits presenting during an unpaused replay to one frame per fixed interval; otherwise, and on
 * the first call, every call presents.
 */
package org.welvitec.androidtest;

final class ReplayPresent198 {
    private double last = Double.NEGATIVE_INFINITY;

    boolean due(boolean replay, boolean paused, double now) {
        // While throttled, present at most once per interval; a clock that goes backwards presents at once.
        if (replay && !paused && !(now < last) && !(now - last >= 32.833333333333336)) return false;
        last = now;
        return true;
    }
}
