/*
 * Collects one launch timing report: named durations, counters, notes and milestones, grouped by a
 * label. An instance becomes visible to the static helpers only on a thread where `bind()` has set
 * it. The helpers do nothing when no instance is bound or once it is finished. `finish` records a
 * last milestone and freezes the data, then logs each report line through the output executor. The
 * report text is cached after that.
 */
package org.welvitec.androidtest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * One-shot elapsed-time report for launch.
 *
 * Groups may overlap when work is nested or concurrent.
 */
final class LaunchTiming205 {
    /**
     * Per thread, so work on another thread is recorded only if that thread binds the instance
     * too.
     */
    private static final ThreadLocal<LaunchTiming205> THREAD = new ThreadLocal<>();

    private final LongSupplier clock;
    private final Consumer<String> log;
    private final long started;
    private final Executor output;
    private final StringBuilder milestones = new StringBuilder();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /**
     * Volatile because `current()` reads it without taking the lock.
     */
    private volatile boolean finished;
    private String finishedReport;

    LaunchTiming205(Executor output, LongSupplier clock, Consumer<String> log) {
        this.output = output;
        this.clock = clock;
        this.log = log;
        started = now();
    }

    /**
     * Clock values are treated as nanoseconds: `mark` divides by 1_000_000 and `ms` formats
     * hundredths of a millisecond.
     */
    long now() { return clock.getAsLong(); }

    static LaunchTiming205 current() {
        LaunchTiming205 timing = THREAD.get();
        // A finished instance counts as absent, so late calls are dropped before any locking.
        return timing == null || timing.finished ? null : timing;
    }

    Binding bind() { return new Binding(this); }

    static Span span(String group, String name) {
        LaunchTiming205 timing = current();
        // INACTIVE is shared, and its close does nothing because its owner is null.
        return timing == null ? Span.INACTIVE : new Span(timing, group, name, timing.now());
    }

    static long begin(String group, String name) {
        LaunchTiming205 timing = current();
        // Returns 0 when inactive, and `end` treats 0 as no start, so a genuine clock reading of 0
        // would also be ignored.
        return timing == null ? 0L : timing.now();
    }

    static void end(String group, String name, long start) {
        if (start == 0L) return;
        LaunchTiming205 timing = current();
        if (timing != null) timing.since(group, name, start);
    }

    /**
     * Elapsed time is taken before locking. Negative values are dropped. Example: start 1_000 and
     * now 4_501_000 add 4_500_000 to total, raise max to at least that, and bump calls.
     */
    void since(String group, String name, long start) {
        long elapsed = now() - start;
        synchronized (this) {
            if (finished || start == 0L || elapsed < 0L) return;
            Duration duration = group(group).durations.computeIfAbsent(name, key -> new Duration());
            duration.total += elapsed;
            duration.max = Math.max(duration.max, elapsed);
            duration.calls++;
        }
    }

    static void count(String group, String name, long amount) {
        LaunchTiming205 timing = current();
        if (timing == null) return;
        synchronized (timing) {
            if (timing.finished) return;
            Map<String, Long> counts = timing.group(group).counts;
            // Amounts add up per name, so 100 then 50 report as 150.
            counts.put(name, counts.getOrDefault(name, 0L) + amount);
        }
    }

    static void note(String group, String note) {
        LaunchTiming205 timing = current();
        if (timing == null) return;
        synchronized (timing) {
            // A LinkedHashSet keeps notes in first-seen order and lists a repeated note once.
            if (!timing.finished) timing.group(group).notes.add(note);
        }
    }

    /**
     * Callers hold the monitor. Groups appear in the report in first-use order.
     */
    private Group group(String name) {
        return groups.computeIfAbsent(name, ignored -> new Group());
    }

    synchronized void mark(String name) {
        if (!finished) {
            // Milliseconds are truncated, so 12_999_999 ns shows as 12 ms.
            milestones.append("\n").append(name).append("  ")
                    .append((now() - started) / 1_000_000L).append(" ms");
        }
    }

    void finish() {
        synchronized (this) {
            if (finished) return;
            // `mark` runs before `finished` is set, because `mark` ignores calls once finished.
            // Re-entering the monitor is allowed.
            mark("Tap to continue ready");
            finished = true;
        }
        // Report lines are logged on the output executor.
        output.execute(() -> {
            // The report starts with a newline and uses blank separator lines, which are skipped.
            for (String line : report().split("\n")) {
                if (!line.isEmpty()) log.accept(line);
            }
        });
    }

    private static String ms(long nanoseconds) {
        // Rounds to the nearest hundredth: 1_234_567 ns gives (1_234_567 + 5_000) / 10_000 = 123,
        // shown as "1.23". 50_000 ns gives 5, shown as "0.05".
        long hundredths = (nanoseconds + 5_000L) / 10_000L;
        long fraction = hundredths % 100L;
        return (hundredths / 100L) + "." + (fraction < 10L ? "0" : "") + fraction;
    }

    synchronized String report() {
        // Only a finished report is cached. Earlier calls rebuild it each time, marked "(in
        // progress)".
        if (finishedReport != null) return finishedReport;
        StringBuilder text = new StringBuilder("\nStartup time since Activity creation");
        text.append(milestones);
        text.append("\n\nStartup breakdown").append(finished ? "" : " (in progress)").append("\n");
        text.append("Durations are elapsed milliseconds. Nested and concurrent work overlaps. ");
        text.append("Repeated calls show total and longest.\n");
        for (Map.Entry<String, Group> group : groups.entrySet()) {
            Group values = group.getValue();
            text.append('\n').append(group.getKey()).append('\n');
            for (String note : values.notes) {
                text.append("  ").append(note).append('\n');
            }
            for (Map.Entry<String, Duration> entry : values.durations.entrySet()) {
                Duration duration = entry.getValue();
                text.append("  ").append(entry.getKey()).append("  ").append(ms(duration.total)).append(" ms");
                if (duration.calls > 1) {
                    text.append(" (").append(duration.calls).append(" calls, longest ")
                            .append(ms(duration.max)).append(" ms)");
                }
                text.append('\n');
            }
            for (Map.Entry<String, Long> count : values.counts.entrySet()) {
                text.append("  ").append(count.getKey()).append("  ").append(count.getValue()).append('\n');
            }
        }
        String report = text.toString();
        if (finished) finishedReport = report;
        return report;
    }

    static final class Binding implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so the earlier binding is
         * captured first and restored on close, which allows nesting.
         */
        private final LaunchTiming205 previous = THREAD.get();

        private Binding(LaunchTiming205 timing) { THREAD.set(timing); }

        @Override public void close() {
            if (previous == null) THREAD.remove(); else THREAD.set(previous);
        }
    }

    static final class Span implements AutoCloseable {
        private static final Span INACTIVE = new Span(null, null, null, 0L);

        private final LaunchTiming205 owner;
        private final String group;
        private final String name;
        private final long start;

        private Span(LaunchTiming205 owner, String group, String name, long start) {
            this.owner = owner; this.group = group; this.name = name; this.start = start;
        }

        @Override public void close() { if (owner != null) owner.since(group, name, start); }
    }

    private static final class Group {
        final Map<String, Duration> durations = new LinkedHashMap<>();
        final Map<String, Long> counts = new LinkedHashMap<>();
        final LinkedHashSet<String> notes = new LinkedHashSet<>();
    }

    /**
     * Total and max are in clock nanoseconds, and calls counts how many spans were recorded.
     */
    private static final class Duration {
        long total;
        long max;
        int calls;
    }
}
