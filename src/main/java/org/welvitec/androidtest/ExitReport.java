/*
 * Builds bounded text for a process-exit report: a fixed phrase for each numeric exit reason, and
 * a failure dump of a headline, a summary and a throwable chain. Every piece goes through bounded,
 * which trims to a character limit and marks the cut when there is room. failure caps each
 * message, each frame, frame counts and chain depth, then trims the whole result to LIMIT.
 */
package org.welvitec.androidtest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class ExitReport {
    /**
     * Upper bound in characters for a whole failure text.
     */
    static final int LIMIT = 16 * 1024;

    static String reason(int code, int signal) {
        switch (code) {
            case 1: return "App exited itself";
            case 2:
                // Signal 9 gets its own wording; other signals show their number.
                return signal == 9
                        ? "Process killed (SIGKILL); memory pressure or another cause is not confirmed"
                        : "Process terminated by signal " + signal;
            case 3: return "Android low-memory kill";
            case 4: return "Unhandled Java crash";
            case 5: return "Native C++ crash";
            case 6: return "App not responding (ANR)";
            case 7: return "App initialization failure";
            case 8: return "Permission changed";
            case 9: return "Excessive resource use";
            case 10:
                return "User/system requested stop (may include an update on older Android)";
            case 11: return "User stopped";
            case 12: return "Required process stopped";
            case 13: return "Other system termination; see Android description";
            case 14: return "Freezer termination";
            case 15: return "App/package state changed";
            case 16: return "App updated";
            default: return "Unknown Android exit reason " + code;
        }
    }

    static String bounded(String value, int limit) {
        if (value == null) return "";
        // A negative limit is treated as 0, giving an empty result for any non-empty value.
        limit = Math.max(0, limit);
        if (value.length() <= limit) return value;
        String omitted = "\n[truncated]\n";
        // The 13-character marker is only added when it fits, so limits under 13 give a plain cut.
        if (limit < omitted.length()) return value.substring(0, limit);
        // For example, limit 100 keeps 87 characters plus the marker, totalling exactly 100.
        return value.substring(0, limit - omitted.length()) + omitted;
    }

    static String failure(String headline, String summary,
            Throwable throwable) {
        StringBuilder text = new StringBuilder(bounded(headline, 256));
        text.append('\n').append(bounded(summary, 4096)).append('\n');
        // Identity comparison stops the walk at the first cause already seen, so a cyclic cause
        // chain ends.
        Set<Throwable> chain = Collections.newSetFromMap(
                new IdentityHashMap<>());

        // At most five throwables are written: the first plus up to four causes.
        for (int depth = 0; throwable != null && depth < 5
                && chain.add(throwable); depth++) {
            if (depth != 0) text.append("Caused by: ");
            text.append(throwable.getClass().getName()).append(": ")
                    .append(bounded(throwable.getMessage(), 1024))
                    .append('\n');
            StackTraceElement[] frames = throwable.getStackTrace();
            int shown = Math.min(frames.length, 32);
            for (int i = 0; i < shown; i++) {
                text.append("  at ")
                        .append(bounded(frames[i].toString(), 256))
                        .append('\n');
            }
            if (frames.length > shown) {
                text.append("  [remaining frames omitted]\n");
            }
            // Once the text reaches LIMIT, further causes are skipped; the final bounded call
            // trims the overshoot.
            if (text.length() >= LIMIT) break;
            throwable = throwable.getCause();
        }
        return bounded(text.toString(), LIMIT);
    }
}
