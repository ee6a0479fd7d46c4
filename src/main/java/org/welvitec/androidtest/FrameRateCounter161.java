/*
 * Turns a stream of frame-presentation timestamps into a frames-per-second label that is refreshed
 * about every half second. Timestamps are ignored while the counter is inactive.
 */
package org.welvitec.androidtest;

import java.util.Locale;

final class FrameRateCounter161 {
    static final long SAMPLE_NS=500_000_000L;
    private long previous,windowStart,intervals;
    private double rate=Double.NaN;
    private String label="-- FPS";
    private boolean started,active;

    void reset() { started=false; active=false; intervals=0; rate=Double.NaN; label="-- FPS"; }

    void setActive(boolean value) {
        // Only a real change of state resets the counter, so repeated calls with the same value
        // keep the current reading.
        if (value==active) return;
        reset();
        active=value;
    }

    void presented(long nowNanos) {
        if (!active) return;
        // The first frame, or a timestamp that goes backwards, restarts measurement from that
        // frame. It does not produce a bogus rate.
        if (!started || nowNanos<previous) {
            started=true; previous=nowNanos; windowStart=nowNanos;
            intervals=0; rate=Double.NaN; label="-- FPS";
            return;
        }
        if (nowNanos==previous) return;
        previous=nowNanos; intervals++;
        long elapsed=nowNanos-windowStart;
        if (elapsed<SAMPLE_NS) return;
        // For example, 30 new intervals over 0.5 s gives 60.0 FPS. Each window starts at the last
        // frame counted.
        rate=intervals*1_000_000_000.0/elapsed;
        label=String.format(Locale.ROOT,"%.1f FPS",rate);
        windowStart=nowNanos; intervals=0;
    }

    String label() { return label; }
    double rate() { return rate; }
}
