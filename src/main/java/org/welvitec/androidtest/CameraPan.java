/*
 * Turns touch drags and pointer positions near the view edges into whole-pixel camera steps
 * published in dx and dy. Each path carries its fractional remainder in its own accumulators, so
 * slow movement still adds up over frames. Edge scrolling eases velocity toward a target with an
 * exponential ramp and integrates the exact distance for each frame. Callers read dx and dy after
 * each call; reset clears both accumulators, while stopEdge clears only the edge state.
 */
package org.welvitec.androidtest;

/** Continuous, fully integrated camera movement for touch dragging and edge scrolling. */
final class CameraPan {
    private static final double SPEED = 480.0;
    private static final double EARLY_EDGE = 48.0;
    private static final double BOTTOM_EDGE = 24.0;
    private static final double RAMP_SECONDS = 0.06;

    /**
     * Whole-pixel step from the latest drag or edge call, which each overwrite it.
     */
    int dx;
    int dy;

    private double velocityX;
    private double velocityY;
    private double edgeX;
    private double edgeY;
    private double dragX;
    private double dragY;

    void reset() {
        stopEdge();
        dragX = 0.0;
        dragY = 0.0;
    }

    void stopEdge() {
        velocityX = 0.0;
        velocityY = 0.0;
        edgeX = 0.0;
        edgeY = 0.0;
        dx = 0;
        dy = 0;
    }

    /**
     * Example: two drags of 0.6 give steps 0 then 1 and keep 0.2. The int cast truncates toward
     * zero, so negative remainders stay negative.
     */
    void drag(double viewDx, double viewDy) {
        dragX += viewDx;
        dragY += viewDy;
        dx = (int) dragX;
        dy = (int) dragY;
        dragX -= dx;
        dragY -= dy;
    }

    void edge(double millis, double x, double y, double width, double height, double scale, double speedScale) {
        dx = 0;
        dy = 0;
        if (!Double.isFinite(millis) || millis <= 0.0 || scale <= 0.0) {
            return;
        }
        // Frames longer than 50 ms are capped, so a stall cannot jump the camera.
        double seconds = Math.min(50.0, millis) / 1000.0;
        double directionX = direction(x, width, EARLY_EDGE, EARLY_EDGE);
        double directionY = direction(y, height, EARLY_EDGE, BOTTOM_EDGE);
        // Normalizing only above length 1 stops a corner from moving faster than one edge at full
        // depth, while partial depths stay unscaled.
        double directionLength = Math.hypot(directionX, directionY);
        if (directionLength > 1.0) {
            directionX /= directionLength;
            directionY /= directionLength;
        }
        double targetX = directionX * SPEED * speedScale / scale;
        double targetY = directionY * SPEED * speedScale / scale;
        // Leaving the edge or reversing direction drops the velocity and remainder at once instead
        // of ramping through zero.
        if (targetX == 0.0 || velocityX * targetX < 0.0) {
            velocityX = 0.0;
            edgeX = 0.0;
        }
        if (targetY == 0.0 || velocityY * targetY < 0.0) {
            velocityY = 0.0;
            edgeY = 0.0;
        }
        // Exact solution of velocity easing toward the target with a 0.06 s time constant. At 16
        // ms the factor is about 0.77, so velocity closes about 23% of the gap that frame.
        double factor = Math.exp(-seconds / RAMP_SECONDS);
        double integratedX = edgeX + (targetX * seconds
                + (velocityX - targetX) * RAMP_SECONDS * (1.0 - factor));
        double integratedY = edgeY + (targetY * seconds
                + (velocityY - targetY) * RAMP_SECONDS * (1.0 - factor));
        velocityX = targetX + (velocityX - targetX) * factor;
        velocityY = targetY + (velocityY - targetY) * factor;
        edgeX = integratedX;
        edgeY = integratedY;
        dx = (int) edgeX;
        dy = (int) edgeY;
        edgeX -= dx;
        edgeY -= dy;
    }

    /**
     * Returns a value from -1 to 1 by depth into the zone at each end. With beginning 48, a value
     * of 12 gives -(36/48) = -0.75.
     */
    private static double direction(double value, double length, double beginning, double end) {
        if (value < beginning) {
            return -Math.min(1.0, (beginning - value) / beginning);
        }
        if (value > length - end) {
            return Math.min(1.0, (value - length + end) / end);
        }
        return 0.0;
    }
}
