/*
 * Records frame timing into static, lock-guarded counters and a 64-slot ring of hitch events, then
 * formats them as a text report. frame is the cheap entry point that drops non-outliers before
 * taking the lock. frameAt updates the sample count and maxima for every valid frame, but keeps an
 * event only for slow frames and at most once per second. setEnabled(true) must run first: it
 * resets all state and starts the clock. nativeReport stores a separate text block that report
 * appends after the JSONL event lines.
 */
package org.welvitec.androidtest;

import java.util.Arrays;

/**
 * Lightweight, opt-in frame diagnostics. Ordinary frames only update aggregate
 * counters; JSONL events are retained for significant or hard hitches.
 */
final class Diagnostics159 {
    private static final int CAPACITY = 64;
    private static final long NANOS_PER_MILLISECOND = 1000000L;
    private static final long EVENT_INTERVAL_NS = 1000000000L;

    private static final class Event {
        final long ms; final long frame; final long totalUs; final long drawUs;
        Event(long ms, long frame, long totalUs, long drawUs) {
            this.ms = ms; this.frame = frame; this.totalUs = totalUs; this.drawUs = drawUs;
        }
    }

    /**
     * A ring buffer: next is the slot the next event writes and size counts filled slots up to
     * CAPACITY, so the oldest live event sits size slots behind next.
     */
    private static final Event[] events = new Event[CAPACITY];
    private static int next;
    private static int size;
    private static long overwritten;
    private static long suppressed;
    private static long originNs;
    private static long lastEventNs;
    private static long samples;
    private static long maxTotalNs;
    private static long maxDrawNs;
    private static volatile boolean enabled;
    private static String nativeSnapshot = "Native diagnostic history has not been sampled.";

    private Diagnostics159() {}

    static boolean enabled() { return enabled; }

    /**
     * Enabling clears the ring, counters, maxima and native text and restarts originNs, with
     * enabled held false until the reset is done; disabling keeps all data for a later report.
     */
    static synchronized void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = false;
        if (value) {
            Arrays.fill(events, null);
            next = size = 0;
            lastEventNs = overwritten = suppressed = 0;
            maxTotalNs = maxDrawNs = samples = 0;
            originNs = System.nanoTime();
            nativeSnapshot = "Native diagnostic history is starting.";
        }
        enabled = value;
    }

    static void frame(long index, long totalNs, long drawNs, boolean outlier) {
        // Unsynchronized fast path over the volatile flag; frameAt checks enabled again under the
        // lock.
        if (!enabled || !outlier) return;
        frameAt(index, totalNs, drawNs, System.nanoTime());
    }

    static synchronized void frameAt(long index, long totalNs, long drawNs, long nowNs) {
        // Negative values or a draw time above the total are dropped without being counted as
        // samples.
        if (!enabled || index < 0 || totalNs < 0 || drawNs < 0 || drawNs > totalNs) return;
        if (samples < Long.MAX_VALUE) samples++;
        maxTotalNs = Math.max(maxTotalNs, totalNs);
        maxDrawNs = Math.max(maxDrawNs, drawNs);
        // Only frames with at least 50 ms of total work or 33 ms of draw can become events;
        // lighter ones only feed the counters above.
        if (totalNs < 50_000_000L && drawNs < 33_000_000L) return;
        // Rate limit: an event 0.4 s after the last kept one is counted as suppressed, while one
        // 1.0 s later is kept. A zero lastEventNs means no event yet, and a clock reading earlier
        // than the last one is let through.
        if (lastEventNs != 0 && nowNs >= lastEventNs && nowNs - lastEventNs < EVENT_INTERVAL_NS) {
            suppressed++;
            return;
        }
        lastEventNs = nowNs;

        // Timestamp is milliseconds since enabling, clamped at zero; durations are stored in
        // microseconds.
        events[next] = new Event(Math.max(0, (nowNs - originNs) / NANOS_PER_MILLISECOND),
                index, totalNs / 1000L, drawNs / 1000L);
        next = (next + 1) % CAPACITY;
        // Once the ring is full, each write replaces the oldest event and is counted as
        // overwritten.
        if (size < CAPACITY) size++;
        else overwritten++;
    }

    static synchronized void nativeReport(String report) {
        if (report == null) return;
        nativeSnapshot = report.length() > 48000
                ? report.substring(0, 48000) + "\n[history truncated]\n" : report;
    }

    static synchronized String report() {
        StringBuilder out = new StringBuilder(1500);
        out.append("Detailed diagnostic recording: ")
                .append(enabled ? "ON" : "OFF")
                .append(" (local, session only)\n");
        out.append("Frames sampled: ").append(samples)
                .append("; maximum work/draw: ")
                .append(maxTotalNs / 1000L).append('/').append(maxDrawNs / 1000L)
                .append(" us\n");
        out.append("Retained frame hitches: ").append(size)
                .append("/").append(CAPACITY)
                .append("; rate-limited: ").append(suppressed)
                .append("; overwritten: ").append(overwritten).append('\n');
        // Index of the oldest retained event: with size 64 and next 10 output starts at slot 10;
        // with size 3 and next 3 it starts at slot 0.
        int start = (next + CAPACITY - size) % CAPACITY;
        for (int i = 0; i < size; ++i) {
            Event event = events[(start + i) % CAPACITY];
            out.append("{\"schema\":159,\"ms\":").append(event.ms)
                    .append(",\"frame\":").append(event.frame)
                    .append(",\"event\":\"frame_hitch\",\"total_us\":")
                    .append(event.totalUs)
                    .append(",\"draw_us\":").append(event.drawUs)
                    .append("}\n");
        }
        out.append(nativeSnapshot);
        return out.toString();
    }
}
