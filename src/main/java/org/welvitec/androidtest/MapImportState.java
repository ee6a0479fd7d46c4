/*
 * Keeps at most one map import for the whole process, as an immutable Snapshot replaced under the
 * class lock. begin claims the slot and returns a new id, update changes the progress message
 * while running, finish turns the result into a summary, and dismiss frees the slot once finished.
 * Calls carrying a stale id are ignored, and revision grows with every change so observers can
 * spot a new snapshot.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide state of the single running or finished map import.
 */
final class MapImportState {
    /**
     * Immutable view of one import; both lists are copied on construction.
     */
    static final class Snapshot {
        final long id;
        final long revision;
        final boolean running;
        final boolean multiplayer;
        final boolean expansion;
        final String message;
        final int accepted;
        final int rejected;
        final int sourceFailures;
        final File first;
        final List<File> collection;
        final int duplicates;
        final List<File> installed;

        /**
         * Used while running: no duplicates and no installed files yet.
         */
        Snapshot(long id, long revision, boolean running, boolean multiplayer,
                boolean expansion, String message, int accepted, int rejected,
                int sourceFailures, File first, List<File> collection) {
            this(id, revision, running, multiplayer, expansion, message, accepted, rejected,
                    sourceFailures, first, collection, 0, java.util.Collections.emptyList());
        }
        Snapshot(long id, long revision, boolean running, boolean multiplayer,
                boolean expansion, String message, int accepted, int rejected,
                int sourceFailures, File first, List<File> collection,
                int duplicates, List<File> installed) {
            this.id = id;
            this.revision = revision;
            this.running = running;
            this.multiplayer = multiplayer;
            this.expansion = expansion;
            this.message = message;
            this.accepted = accepted;
            this.rejected = rejected;
            this.sourceFailures = sourceFailures;
            this.first = first;
            // collection stays null when there is no result, while installed must not be null
            // because the ArrayList copy constructor rejects null.
            this.collection = collection == null ? null
                    : java.util.Collections.unmodifiableList(new ArrayList<>(collection));
            this.duplicates = duplicates;
            this.installed = java.util.Collections.unmodifiableList(new ArrayList<>(installed));
        }
    }

    /**
     * Ids start at 1, so 0 can mean that begin refused.
     */
    private static long sequence;
    private static Snapshot current;

    /** Starts only one operation; returns 0 while an earlier one is still held. */
    static synchronized long begin(boolean multiplayer, boolean expansion) {
        // A finished result that has not been dismissed also blocks a new import.
        if (current != null) return 0;
        long value = ++sequence;
        current = new Snapshot(value, 1, true, multiplayer, expansion,
                "Reading selected maps...", 0, 0, 0, null, null);
        return value;
    }

    static synchronized Snapshot snapshot() {
        return current;
    }

    static synchronized void update(long id, String message) {
        // Ignores stale ids and finished imports; counts stay zero until finish.
        if (current == null || current.id != id || !current.running) return;
        current = new Snapshot(id, current.revision + 1, true, current.multiplayer,
                current.expansion, message == null ? "Reading selected maps..." : message, 0, 0, 0, null, null);
    }

    /**
     * Builds a line per nonzero count, e.g. 1 accepted and 2 duplicates give "1 map imported."
     * then "2 were already in the collection."
     */
    static synchronized void finish(long id, NativeMaps.Imported result, String failure,
            int sourceFailures) {
        if (current == null || current.id != id || !current.running) return;
        int accepted = result == null ? 0 : result.accepted;
        int rejected = result == null ? 0 : result.rejected;
        StringBuilder message = new StringBuilder();
        if (accepted > 0) {
            message.append(accepted).append(accepted == 1 ? " map imported." : " maps imported.");
        } else message.append("No maps were imported.");
        if (result != null && result.duplicates > 0) {
            message.append('\n').append(result.duplicates).append(result.duplicates == 1
                    ? " was already in the collection." : " were already in the collection.");
        }
        if (rejected > 0) {
            message.append('\n').append(rejected)
                    .append(rejected == 1 ? " map could not be imported." : " maps could not be imported.");
        }
        if (sourceFailures > 0) {
            message.append('\n').append(sourceFailures)
                    .append(sourceFailures == 1 ? " selected file could not be read." : " selected files could not be read.");
        }
        // The caller's failure text follows a blank line; result.failure is added only when it
        // differs, so the same text never appears twice.
        String summary = failure == null ? "" : failure.trim();
        if (!summary.isEmpty()) message.append("\n\n").append(summary);
        if (result != null && result.failure != null
                && !result.failure.trim().isEmpty() && !result.failure.trim().equals(summary)) {
            message.append("\n\n").append(result.failure.trim());
        }
        // running becomes false here, which lets dismiss clear it and blocks further update or
        // finish calls.
        current = new Snapshot(id, current.revision + 1, false,
                current.multiplayer, current.expansion, message.toString(), accepted,
                rejected, sourceFailures, result == null ? null : result.first,
                result == null ? null : result.collection,
                result == null ? 0 : result.duplicates,
                result == null ? java.util.Collections.<File>emptyList() : result.installed);
    }

    /** Clears a finished result; a running import is kept. */
    static synchronized boolean dismiss(long id) {
        // Only a finished import with the matching id is cleared.
        if (current == null || current.id != id || current.running) return false;
        current = null;
        return true;
    }
}
