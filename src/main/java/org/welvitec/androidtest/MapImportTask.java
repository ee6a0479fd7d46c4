/*
 * Imports maps from user-picked sources by grouping them, extracting each group into the work
 * directory under per-map and total limits, staging every map found, and then passing all staged
 * maps to the native importer to validate into the destination folder. Progress text for the given
 * id goes both to the import state and to the operation lease. A failing group only counts as
 * failed and keeps its message, while empty or oversized selections and limit breaches across
 * groups abort the whole run. The finally block deletes staged files, closes prepared archives,
 * and then finishes the import state and the lease in that order.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Runs one multi-map import and reports its progress and outcome. */
final class MapImportTask {
    /**
     * Adds nothing beyond ArchiveImports.Source, and run accepts any subtype of that interface.
     */
    interface Source extends ArchiveImports.Source {
        @Override
        String name();

        @Override
        InputStream open() throws IOException;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, so a
     * report is never empty; for example, an IOException with message "  " reports "IOException".
     */
    private static String problem(Exception failure) {
        String message = failure.getMessage();
        return message == null || message.trim().isEmpty() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * Writes the same text to the per-import state and to the operation lease, so both show
     * identical progress.
     */
    private static void progress(long id, GameDataOperation.Lease lease, String message) {
        MapImportState.update(id, message);
        GameDataOperation.update(lease, message);
    }

    static void run(long id, GameDataOperation.Lease lease, List<? extends ArchiveImports.Source> sources,
            File workDir, File folder, NativeMaps.Validator validator) {
        // Declared outside the try so the finally block can delete staged files and close every
        // prepared archive, including archives from groups that failed later.
        List<NativeMaps.Staged> staged = new ArrayList<>();
        List<ArchiveImports.Prepared> prepared = new ArrayList<>();
        int failed = 0;
        String lastError = "";
        NativeMaps.Imported result = null;
        // Stays null when a non-Exception throwable escapes; the last group error is reported then.
        String outcome = null;
        try {
            // Empty or oversized selections fail before anything is read; the outer catch turns
            // the message into the outcome, and failed stays 0.
            if (sources.isEmpty()) throw new IOException("No map files were selected.");
            if (sources.size() > 10000) {
                throw new IOException("Import up to 10000 maps at once.");
            }
            // Progress numbering counts groups rather than sources, for example "2 / 3: name" for
            // the second of three groups.
            List<ArchiveImports.Group> groups = ArchiveImports.groups(sources);
            int group = 0;
            long selected = 0L;
            for (ArchiveImports.Group source : groups) {
                group++;
                String subject = group + " / " + groups.size() + ": " + source.name;
                progress(id, lease, "Reading " + subject);
                try {
                    Set<String> maps = new HashSet<>();
                    // The filter keeps only map names, rejects any single map over 64 MB, and
                    // throws once more than 10000 distinct names have been seen.
                    ArchiveImports.Prepared archive = ArchiveImports.prepare(source, workDir,
                            new ArchiveImports.Limits(8589934592L, 8589934592L,
                                    8589934592L, 50000), (name, size) -> {
                                if (!NativeMaps.isMap(name)) return false;
                                if (size > 67108864L) {
                                    throw new IOException("Map exceeds 64 MB.");
                                }
                                maps.add(name);
                                if (maps.size() > 10000) {
                                    throw new IOException("Import up to 10000 maps at once.");
                                }
                                return true;
                            }, (name, total, found) -> {
                                // Shows bytes read divided by 2^20 to one decimal place, so
                                // 3145728 bytes shows as "3.0 MB".
                                progress(id, lease, "Reading " + subject + "\n"
                                        + String.format(Locale.ROOT, "%.1f MB read - %d maps found",
                                        total / (double) (1 << 20), maps.size()));
                                return true;
                            });
                    // Added before the empty check so that a group yielding no maps is still
                    // closed in finally.
                    prepared.add(archive);
                    if (archive.files.isEmpty()) {
                        throw new IOException("No .scm or .scx maps in the selected file or archive.");
                    }
                    // Every entry is rechecked before any is staged, so a group is staged all or
                    // nothing.
                    for (ArchiveImports.Entry map : archive.files) {
                        if (!NativeMaps.isMap(map.name) || map.size > 67108864L) {
                            throw new IOException("Map exceeds 64 MB.");
                        }
                    }
                    for (ArchiveImports.Entry map : archive.files) {
                        // The display name is the last path segment after backslashes become
                        // slashes, so maps\pack\a.scx becomes a.scx, and the full entry name is
                        // kept as well.
                        staged.add(new NativeMaps.Staged(map.file,
                                new File(map.name.replace('\\', '/')).getName(), map.name));
                        selected += map.size;
                    }
                } catch (Exception failedGroup) {
                    // A group failure only raises the count and overwrites lastError, so only the
                    // last failing group's message survives.
                    failed++;
                    lastError = source.name + ": " + problem(failedGroup);
                }
                // Checked after every group, failed ones included, against totals across all
                // groups; breaching either limit ends the whole run through the outer catch.
                if (selected > 8589934592L || staged.size() > 10000) {
                    throw new IOException((selected > 8589934592L
                            ? "Map pack exceeds 8 GiB." :
                            "Import up to 10000 maps at once."));
                }
            }
            // The importer runs only when at least one map was staged; otherwise result stays
            // null.
            if (!staged.isEmpty()) {
                progress(id, lease, "Checking and importing maps...\n0 / " + staged.size());
                result = NativeMaps.importMaps(staged, folder, validator,
                        (done, total) -> progress(id, lease,
                                "Checking and importing maps...\n" + done + " / " + total));
            }
            // On success the outcome is the last group error, which is empty when no group failed.
            outcome = lastError;
        } catch (Exception failure) {
            outcome = problem(failure);
        } finally {
            // Staged map files are deleted whether or not the import succeeded.
            for (NativeMaps.Staged map : staged) map.file.delete();
            for (ArchiveImports.Prepared archive : prepared) archive.close();
            String message = outcome != null ? outcome : lastError;
            MapImportState.finish(id, result, message, failed);
            // The lease gets the state's own final message when the latest snapshot still belongs
            // to this id, and the local message otherwise.
            MapImportState.Snapshot finished = MapImportState.snapshot();
            GameDataOperation.finish(lease, finished != null && finished.id == id
                    ? finished.message : message);
        }
    }
}
