/*
 * Keeps a catalog of imported map files, stored as a fixed 49-byte binary file beside each map and
 * mirrored in an in-memory cache keyed by absolute path. read decodes or rebuilds an entry,
 * remember and save store what a NativeMapInfo parse found, and index parses every entry not yet
 * attempted, reporting progress as it goes. filter turns entries into an ordered file list for a
 * chosen filter and sort. Deletion takes two steps: a DeleteRequest must be confirmed (twice for
 * all maps) before delete removes its targets and drops them from the cache.
 */
package org.welvitec.androidtest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class NativeMapCatalog113 {
    /**
     * The index into FILTERS is the source argument of filter and Entry.matches, and the index
     * into SORTS is its sort argument, so both arrays must stay in step with those switches.
     */
    static final String[] FILTERS = {"All maps", "UMS maps", "EUD maps", "Melee maps", "Unclassified maps"};
    static final String[] SORTS = {"Name: A to Z", "Date added: newest", "Date added: oldest", "File size: largest", "File size: smallest", "Players: most", "Dimensions: largest"};
    // Revision stored in every catalog file; rows of older revisions are read as unclassified.
    private static final long CLASSIFICATION_REVISION = 116;
    /**
     * First int of every catalog file; a file whose first int differs is treated as unreadable and
     * the entry is rebuilt.
     */
    private static final int MAGIC = 0x4d433133;
    /**
     * Concurrent map keyed by the map's absolute path, shared by read, save, index and delete.
     */
    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * Swaps a trailing .scx for .catalog113, so maps/a.scx gives maps/a.catalog113, while any
     * other name keeps its extension, so a.zip gives a.zip.catalog113.
     */
    private static File metadata(File map) {
        return new File(map.getParentFile(), map.getName().replaceFirst("\\.scx$", "") + ".catalog113");
    }

    /**
     * Returns the cached entry while the map's size, modification time and label still match it;
     * otherwise it decodes the catalog file, falling back to an entry that has not been attempted,
     * and caches the result in either case.
     */
    static Entry read(File map) {
        if (map == null) return new Entry(null, 0, 0, 0, true, true, false, true, false, true, 64, 64, 4, 2);
        String key = map.getAbsolutePath();
        long bytes = map.length(), modified = map.lastModified();
        Entry cached = cache.get(key);
        // A cached entry whose file changed in size, time or label is ignored and read again from
        // disk.
        if (cached != null && cached.bytes == bytes && cached.modified == modified && cached.name.equals(NativeMaps.label(map))) return cached;
        File meta = metadata(map);
        Entry loaded = null;
        // 49 bytes is the exact layout written by save: 4 magic + 8 size + 8 modified + 8 added +
        // 1 flags + 3 × 4 dimensions and players + 8 revision.
        if (meta.isFile() && meta.length() == 49)
            try (DataInputStream in = new DataInputStream(new FileInputStream(meta))) {
                // A file recorded for a different size or modification time is stale; this throw,
                // like a short read, lands in the empty catch below and leaves loaded null.
                if (in.readInt() != MAGIC || in.readLong() != bytes || in.readLong() != modified) throw new IOException("Stale catalog");
                long added = in.readLong();
                int flags = in.readUnsignedByte();
                int width = in.readInt(), height = in.readInt(), players = in.readInt();
                long revision = in.readLong();
                // Only revisions 0, 114 and 116 are accepted; rows of older revisions must not set
                // bits above 0x3f, and every revision must keep sizes within 0–256 and players
                // within 0–8.
                if ((revision != 0 && revision != 114 && revision != CLASSIFICATION_REVISION)
                        || added < 0 || (revision != CLASSIFICATION_REVISION && (flags & ~0x3f) != 0)
                        || width < 0 || width > 256 || height < 0 || height > 256
                        || players < 0 || players > 8) throw new IOException("Invalid catalog");
                // Flag bits 1, 2, 4, 8, 0x10 and 0x20 map in order to attempted, classified, eud,
                // certain, ums and melee; 0x80 gives requirement 2 ahead of 0x40 giving 1, so a
                // row with both bits set decodes as 2.
                loaded = revision == CLASSIFICATION_REVISION
                        ? new Entry(map, bytes, modified, added, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
                                (flags & 8) != 0, (flags & 0x10) != 0, (flags & 0x20) != 0, width, height, players,
                                (flags & 0x80) != 0 ? 2 : (flags & 0x40) != 0 ? 1 : 0)
                        : new Entry(map, bytes, modified, added, false, false, false, false, false, false, 0, 0, 0);
            } catch (IOException ignored) {
            }
        // With no usable catalog, the modification time stands in for the date added, clamped so a
        // negative time becomes 0.
        if (loaded == null) loaded = new Entry(map, bytes, modified, Math.max(0, modified), false, false, false, false, false, false, 0, 0, 0);
        cache.put(key, loaded);
        return loaded;
    }

    /**
     * Records a successful parse, keeping the date added from the existing entry so re-indexing
     * does not move the map in date sorts.
     */
    static void remember(File map, NativeMapInfo info) throws IOException {
        Entry old = read(map);
        int players = 0;
        // Counts the eight owner slots whose value is 1, 2, 5 or 6.
        for (int slot = 0; slot < 8; slot++) {
            int owner = info.owners[slot];
            if (owner == 1 || owner == 2 || owner == 5 || owner == 6) players++;
        }
        // For maps not recommended as UMS, the start count replaces the slot count.
        if (!info.umsRecommended()) players = info.starts;
        // Size and time are read from the file again so the row matches the file as it is now.
        save(new Entry(map, map.length(), map.lastModified(), old.added, true, true, info.usesEud, info.eudDetectionComplete, info.umsRecommended(), info.meleeCompatible, info.width, info.height, players, info.expansionRequirement116));
    }

    /**
     * Writes the entry to a temporary file in the map's folder, then moves it over the catalog
     * file.
     */
    private static void save(Entry entry) throws IOException {
        File temporary = File.createTempFile("map-catalog-", ".pending", entry.file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temporary))) {
                // Flags are the inverse of read's decoding; for example, attempted, classified,
                // ums and melee with requirement 2 give 1|2|0x10|0x20|0x80 = 0xb3.
                int flags = (entry.attempted ? 1 : 0) | (entry.classified ? 2 : 0)
                        | (entry.eud ? 4 : 0) | (entry.certain ? 8 : 0)
                        | (entry.ums ? 0x10 : 0) | (entry.melee ? 0x20 : 0)
                        | (entry.expansionRequirement116 == 1 ? 0x40 : 0)
                        | (entry.expansionRequirement116 == 2 ? 0x80 : 0);
                out.writeInt(MAGIC); out.writeLong(entry.bytes); out.writeLong(entry.modified); out.writeLong(entry.added);
                out.writeByte(flags); out.writeInt(entry.width); out.writeInt(entry.height); out.writeInt(entry.players);
                out.writeLong(CLASSIFICATION_REVISION);
            }
            // The finished temporary file replaces the catalog file in one move.
            Files.move(temporary.toPath(), metadata(entry.file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The cache is updated only after the move succeeds; the finally removes a temporary
            // file that was left behind by a failed write or move, and finds nothing to delete
            // after a successful move.
            cache.put(entry.file.getAbsolutePath(), entry);
        } finally { temporary.delete(); }
    }

    /**
     * The returned validator holds state between calls: check parses the source and keeps the
     * result, and installed stores that result for the installed file and then clears it, so each
     * installed call relies on the check made before it.
     */
    static NativeMaps.Validator validator(final Scenario scenario) {
        return new NativeMaps.Validator() {
            private NativeMapInfo info;
            @Override public void check(File source) throws Exception { info = NativeMapInfo.parse(scenario.read(source)); }
            @Override public void installed(File installed) { // a failed catalog write does not fail the install
                try { remember(installed, info); } catch (IOException ignored) { } finally { info = null; }
            }
        };
    }

    /**
     * Builds one entry per listed map through read, so unchanged maps come from the cache.
     */
    static List<Entry> entries(File root) {
        ArrayList<Entry> result = new ArrayList<>();
        for (File file : NativeMaps.list(root)) result.add(read(file));
        return result;
    }

    /**
     * Counts real files not yet attempted; entries with a null file are never counted.
     */
    static int pending(List<Entry> entries) {
        int count = 0;
        for (Entry entry : entries) if (entry.file != null && !entry.attempted) count++;
        return count;
    }

    /**
     * Receives the number of maps finished so far and the total that index set out to parse.
     */
    interface Progress { void update(int index, int total); }
    /**
     * Supplies the raw bytes of a map file for NativeMapInfo to parse.
     */
    interface Scenario { byte[] read(File file) throws Exception; }

    /**
     * Parses each real, not yet attempted entry in list order; any exception, including a failed
     * catalog write inside remember, marks that map as failed.
     */
    static void index(List<Entry> entries, Scenario scenario, Progress progress) {
        int pending = pending(entries), done = 0;
        for (Entry entry : entries) {
            if (entry.file == null || entry.attempted) continue;
            try {
                remember(entry.file, NativeMapInfo.parse(scenario.read(entry.file)));
            } catch (Exception failure) {
                // A map that cannot be parsed is recorded as attempted so it is not parsed again.
                Entry failed = new Entry(entry.file, entry.bytes, entry.modified, entry.added, true, false, false, false, false, false, 0, 0, 0);
                // The cache is updated before the save is tried, so even when the write fails, the
                // map is not parsed again by later calls.
                cache.put(entry.file.getAbsolutePath(), failed);
                try { save(failed); } catch (IOException ignored) { }
            }
            done++;
            // Progress is reported every 25 maps and after the last; with 60 pending maps, updates
            // come at 25, 50 and 60.
            if (done % 25 == 0 || done == pending) progress.update(done, pending);
        }
    }

    /**
     * Same as the four-argument form with expansionRoot set, so the expansion requirement does not
     * hide any entry.
     */
    static List<File> filter(List<Entry> entries, int source, int sort) {
        return filter(entries, source, sort, true);
    }

    /**
     * Keeps entries passing matches(source); without expansionRoot, only entries whose requirement
     * is 1 remain.
     */
    static List<File> filter(List<Entry> entries, int source, int sort, boolean expansionRoot) {
        ArrayList<Entry> visible = new ArrayList<>();
        for (Entry entry : entries) if (entry.matches(source) && (expansionRoot
                || entry.expansionRequirement116 == 1)) visible.add(entry);
        // Base order is the case-insensitive label, then the file name as a tie-break, so the
        // result does not depend on input order.
        Comparator<Entry> order = (a, b) -> {
            int name = a.name.compareToIgnoreCase(b.name);
            return name == 0
                    ? (a.file == null ? "" : a.file.getName()).compareTo(b.file == null ? "" : b.file.getName())
                    : name;
        };
        // Sorts 1 to 6 put their key first and use the name order to break ties; sort 0 or any
        // unknown value keeps name order alone.
        switch (sort) {
            case 1: order = Comparator.comparingLong((Entry it) -> it.added).reversed().thenComparing(order); break;
            case 2: order = Comparator.comparingLong((Entry it) -> it.added).thenComparing(order); break;
            case 3: order = Comparator.comparingLong((Entry it) -> it.bytes).reversed().thenComparing(order); break;
            case 4: order = Comparator.comparingLong((Entry it) -> it.bytes).thenComparing(order); break;
            case 5: order = Comparator.comparingInt((Entry it) -> it.players).reversed().thenComparing(order); break;
            case 6: order = Comparator.comparingInt((Entry it) -> it.width * it.height).reversed().thenComparing(order); break;
        }
        Comparator<Entry> sorted = order;
        // Entries with a null file sort before all others, so the comparators above never see a
        // null file when comparing.
        Collections.sort(visible, (a, b) -> a.file == null ? (b.file == null ? 0 : -1) : b.file == null ? 1 : sorted.compare(a, b));
        ArrayList<File> files = new ArrayList<>();
        for (Entry entry : visible) files.add(entry.file);
        return files;
    }

    /**
     * An immutable snapshot of one map's catalog row; name is computed from the file at
     * construction.
     */
    static final class Entry {
        /**
         * attempted means a parse was tried, and classified means it succeeded; a failed parse is
         * stored as attempted but not classified.
         */
        final File file; final String name; final long bytes, modified, added; final boolean attempted, classified, eud, certain, ums, melee;
        final int width, height, players;
        // 0 = unknown, otherwise the value reported by NativeMapInfo. Only persisted revision 116
        // stores it; older cache rows decode as unclassified and are indexed again.
        final int expansionRequirement116;
        Entry(File file, long bytes, long modified, long added, boolean attempted, boolean classified, boolean eud, boolean certain, boolean ums, boolean melee, int width, int height, int players) {
            this(file, bytes, modified, added, attempted, classified, eud, certain, ums, melee, width, height, players, 0);
        }
        Entry(File file, long bytes, long modified, long added, boolean attempted, boolean classified, boolean eud, boolean certain, boolean ums, boolean melee, int width, int height, int players, int expansionRequirement116) {
            this.file = file; this.name = NativeMaps.label(file); this.bytes = bytes; this.modified = modified; this.added = added;
            this.attempted = attempted; this.classified = classified; this.eud = eud; this.certain = certain;
            this.ums = ums; this.melee = melee; this.width = width; this.height = height; this.players = players;
            this.expansionRequirement116 = expansionRequirement116;
        }
        /**
         * A source of 4 picks out entries that are not classified or not certain; EUD does not
         * require certainty, and any value outside 1–4 matches every entry.
         */
        boolean matches(int source) {
            switch (source) {
                case 1: return classified && certain && ums && !eud;
                case 2: return classified && eud;
                case 3: return classified && certain && melee && !ums && !eud;
                case 4: return !classified || !certain;
                default: return true;
            }
        }
    }

    /**
     * Holds a copied, unmodifiable target list, so later changes to the caller's list do not
     * change what gets deleted.
     */
    static final class DeleteRequest {
        final List<Entry> targets; final boolean all;
        private int confirmations; private boolean consumed, executed;
        DeleteRequest(List<Entry> targets, boolean all) { this.targets = Collections.unmodifiableList(new ArrayList<>(targets)); this.all = all; }
        int count() { return targets.size(); }
        /**
         * True when the next confirm will complete the request: always for a single map, and after
         * the first confirmation for all maps.
         */
        boolean finalStep() { return !all || confirmations == 1; }
        // Deleting all maps needs two confirmations, a single selection one.
        boolean confirm() {
            // Once consumed, every later call returns false, so true is returned at most once per
            // request.
            if (consumed) return false;
            confirmations++;
            if (confirmations < (all ? 2 : 1)) return false;
            consumed = true;
            return true;
        }
    }

    /**
     * Builds a one-map request from the current catalog entry, keeping the size and time that
     * delete later passes on.
     */
    static DeleteRequest selected(File expected, File target, List<File> currentView) throws IOException {
        // The target must still be listed, owned by the imported-map folder and a file.
        if (!currentView.contains(target) || !NativeMaps.owns113(expected, target) || !target.isFile()) throw new IOException("Select an imported map first.");
        return new DeleteRequest(Collections.singletonList(read(target)), false);
    }

    /**
     * Collects every listed entry that is a file inside the folder; the request needs two
     * confirmations.
     */
    static DeleteRequest all(File expected) {
        ArrayList<Entry> targets = new ArrayList<>();
        // Ownership is checked for every single entry.
        for (Entry entry : entries(expected)) if (NativeMaps.owns113(expected, entry.file) && entry.file.isFile()) targets.add(entry);
        return new DeleteRequest(targets, true);
    }

    /**
     * error keeps only the message of the last failed deletion and stays empty when none fail.
     */
    static final class Deleted { int count, failed; String error = ""; }
    /**
     * Runs a confirmed request exactly once, attempting each target independently and counting
     * successes and failures.
     */
    static Deleted delete(File expected, DeleteRequest request) throws IOException {
        synchronized (request) {
            // The check and the flag are set under the request's lock, so a second call, even from
            // another thread, throws.
            if (!request.consumed || request.executed) throw new IOException("Deletion has not been confirmed.");
            request.executed = true;
        }
        Deleted result = new Deleted();
        for (Entry entry : request.targets) {
            try {
                // The recorded size and time are passed along with the path, and the cache row is
                // dropped only when this call returns normally.
                NativeMaps.delete113(expected, entry.file, entry.bytes, entry.modified);
                cache.remove(entry.file.getAbsolutePath());
                result.count++;
            } catch (IOException error) { result.failed++; result.error = error.getMessage(); }
        }
        return result;
    }
}
