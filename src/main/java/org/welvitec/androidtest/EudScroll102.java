/*
 * Computes per-frame pan offsets while the pointer sits outside the window, with speed ramping up
 * the longer the same direction is held. Zoom selects one of seven rows, and time held selects one
 * of six 42 ms steps, whose rate comes from the supplied table at index row*7+step. pan must be
 * called once per frame, and it overwrites dx and dy every call, leaving them zero unless motion
 * results. edgeDirection gives the signed -1..1 direction input from the pointer's distance into
 * an edge zone.
 */
package org.welvitec.androidtest;

import java.util.function.IntUnaryOperator;

final class EudScroll102 {
    private static final double STEP_MS = 42;
    /**
     * Per-row divisor applied to the table rate, indexed by row 0 to 6.
     */
    private static final int[] LAST_STEP =
            {16, 24, 24, 32, 40, 48, 64};

    private final IntUnaryOperator table;
    private double heldMs;
    private int row = -1;
    private int signX;
    private int signY;
    double dx;
    double dy;

    EudScroll102(IntUnaryOperator table) {
        this.table = table;
    }

    void reset() {
        dx = 0;
        dy = 0;
        heldMs = 0;
        row = -1;
        signX = 0;
        signY = 0;
    }

    static int row(double zoom) {
        if (!Double.isFinite(zoom)) return 0;
        // Maps zoom 0.25..2.5 linearly onto rows 0..6; zoom 1.0 gives 0.75*6/2.25 = 2.
        int value = (int) Math.round((zoom - 0.25) * 6 / 2.25);
        return Math.max(0, Math.min(6, value));
    }

    boolean pan(boolean outsideWindow, double dtMs, double directionX,
            double directionY, double uiScale, double zoom) {
        dx = 0;
        dy = 0;
        if (!outsideWindow) {
            reset();
            return false;
        }
        // Bad timing, scale or zoom still returns true (pan consumed) but with no motion and the
        // ramp cleared.
        if (!Double.isFinite(dtMs) || dtMs <= 0
                || !Double.isFinite(uiScale) || uiScale <= 0
                || !Double.isFinite(zoom) || zoom <= 0
                || !Double.isFinite(directionX)
                || !Double.isFinite(directionY)) {
            reset();
            return true;
        }

        directionX = Math.max(-1, Math.min(1, directionX));
        directionY = Math.max(-1, Math.min(1, directionY));
        if (directionX == 0 && directionY == 0) {
            reset();
            return true;
        }

        int nextRow = row(zoom);
        int nextSignX = (int) Math.signum(directionX);
        int nextSignY = (int) Math.signum(directionY);
        // The ramp restarts on a row change or a sign reversal; a direction going to zero on one
        // axis does not restart it.
        if (nextRow != row || signX * nextSignX < 0
                || signY * nextSignY < 0) {
            heldMs = 0;
        }
        row = nextRow;
        signX = nextSignX;
        signY = nextSignY;

        // A frame counts at most 50 ms, so a long stall cannot cause one large jump.
        double remaining = Math.min(50, dtMs);
        double speed = 0;
        while (remaining > 0) {
            int step = Math.min(6, (int) Math.floor(heldMs / STEP_MS) + 1);
            // Steps 1 to 5 each last 42 ms; step 6 takes all remaining time.
            double part = step == 6 ? remaining
                    : Math.min(remaining, step * STEP_MS - heldMs);
            // Keeps the loop moving if rounding leaves no time in the current step.
            if (part <= 0) {
                heldMs = step * STEP_MS;
                continue;
            }
            int base = row * 7 + step;
            double rate = Math.max(0, Math.min(
                    255, table.applyAsInt(base)));
            // If the rate equals LAST_STEP for the row, a 50 ms frame at zoom 1 and uiScale 1
            // moves 0.001*50*480 = 24 units.
            speed += 0.001 * part * 480 * zoom * rate / LAST_STEP[row]
                    / uiScale;
            // Capped at 252 ms, the start of step 6.
            heldMs = Math.min(252, heldMs + part);
            remaining -= part;
        }
        dx = directionX * speed;
        dy = directionY * speed;
        return true;
    }

    static double edgeDirection(double pointer, double size, double zone,
            double safeRight) {
        if (pointer < zone) {
            // Pointer 10 with zone 40 gives -0.75, reaching -1 at the left edge.
            return -Math.min(1, (zone - pointer) / zone);
        }
        if (pointer > size - safeRight) {
            // The right zone is safeRight wide, measured in from size.
            return Math.min(1, (pointer - size + safeRight) / safeRight);
        }
        return 0;
    }
}
