/*
 * Validates a replay speed and playback multiplier, turning them into a rate factor and a display
 * label.
 */
package org.welvitec.androidtest;

import java.util.Locale;

final class ReplayPacing100 {
    private ReplayPacing100() {
    }

    static double baseInterval(int speed) {
        if (speed < 0 || speed > 6) throw new IllegalArgumentException("Invalid replay speed");
        return MatchSetup.FRAME_MS[speed];
    }

    static double rate(int speed, int multiplier) {
        baseInterval(speed);
        // Accepts only powers of two from 1 to 16: for 6, 6 & 5 is 4, which is nonzero, so 6 is
        // rejected.
        if (multiplier < 1 || multiplier > 16 || (multiplier & (multiplier - 1)) != 0)
            throw new IllegalArgumentException("Invalid replay multiplier");
        // Speed 0 divides by the multiplier instead of multiplying, so multiplier 4 gives 0.25.
        return speed == 0 ? 1d / multiplier : multiplier;
    }

    static String label(int speed, int multiplier) {
        double displayed = 42.0 / baseInterval(speed) * rate(speed, multiplier);
        // Whole values print without decimals, others with two.
        return displayed == Math.rint(displayed) ? (int) displayed + "x"
                : String.format(Locale.ROOT, "%.2fx", displayed);
    }
}
