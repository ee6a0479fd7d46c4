/*
 * Imports replay files, meaning names ending in .rep in any case, from selected files or archives
 * into a replay directory, and reports the counts in a Result. run groups the sources through
 * ArchiveImports and prepares each group into the cache under size and entry limits, keeping only
 * .rep entries. It then hands each prepared group to install, which reads and validates every
 * entry once before saving anything and again while saving under a lock on NativeReplays.class.
 * Every prepared item added to the list is closed in run's finally block.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class NativeReplayImport {
    /**
     * Caps the number of selected sources, the replay files across all prepared groups, and the
     * files in one install call.
     */
    static final int MAX_COUNT = 10_000;
    /**
     * 8L << 30 is 8 GiB; it is used for every archive limit and for the running total of replay
     * sizes.
     */
    static final long MAX_BATCH = 8L << 30;
    static final int MAX_ENTRIES = 50_000;

    /**
     * accepted counts saved replays, rejected counts the files of groups whose install threw,
     * sourceFailures counts groups that could not be prepared, and failure keeps only the most
     * recent error text.
     */
    static final class Result {
        int accepted;
        int rejected;
        int sourceFailures;
        String failure = "";
        File first;

        /**
         * For example, accepted 2 and rejected 1 give "2 replays imported." followed by a line "1
         * replay could not be imported.".
         */
        String message() {
            String text = accepted == 0 ? "No replays were imported."
                    : accepted + (accepted == 1 ? " replay imported." : " replays imported.");
            if (rejected > 0)
                text += "\n" + rejected
                        + (rejected == 1
                                ? " replay could not be imported."
                                : " replays could not be imported.");
            if (sourceFailures > 0)
                text += "\n"
                        + sourceFailures
                        + (sourceFailures == 1
                                ? " selected archive or file could not be read."
                                : " selected archives or files could not be read.");
            if (!failure.isEmpty()) text += "\n" + failure;
            return text;
        }
    }

    /**
     * Uses Locale.ROOT so the case folding does not depend on the device locale; null gives false.
     */
    static boolean isReplay(String source) {
        return source != null
                && source.toLowerCase(Locale.ROOT).endsWith(".rep");
    }

    static Result run(
            List<? extends ArchiveImports.Source> sources,
            File cache,
            File replayDir,
            NativeReplays.Validator validator,
            ArchiveImports.Progress progress) {
        Result result = new Result();
        ArrayList<ArchiveImports.Prepared> prepared = new ArrayList<>();
        try {
            if (sources.isEmpty()) throw new IOException("No replay files were selected.");
            if (sources.size() > MAX_COUNT) throw new IOException("Import up to 10000 replays at once.");
            long size = 0;
            int files = 0;
            // A preparation error only counts against its own group, but the totals checked after
            // the inner try abort the whole run before anything is installed.
            for (ArchiveImports.Group group : ArchiveImports.groups(sources)) {
                try {
                    ArchiveImports.Limits limits =
                            new ArchiveImports.Limits(
                                    MAX_BATCH, MAX_BATCH, MAX_BATCH, MAX_ENTRIES);
                    ArchiveImports.Filter filter =
                            (name, value) -> {
                                if (!isReplay(name)) return false;
                                // 128L << 20 is 134,217,728 bytes, the same 128 MiB bound that
                                // bytes enforces.
                                if (value > (128L << 20))
                                    throw new IOException("Replay exceeds 128 MiB");
                                return true;
                            };
                    ArchiveImports.Prepared item =
                            ArchiveImports.prepare(group, cache, limits, filter, progress);
                    // Added before the empty check so a rejected empty group is still closed in
                    // the finally block.
                    prepared.add(item);
                    if (item.files.isEmpty())
                        throw new IOException("No .rep replays in the selected file or archive.");
                    for (ArchiveImports.Entry entry : item.files) {
                        size += entry.size;
                        files++;
                    }
                } catch (IOException error) {
                    result.sourceFailures++;
                    result.failure = group.name + ": " + problem(error);
                }
                if (size > MAX_BATCH) throw new IOException("Replay pack exceeds 8 GiB.");
                if (files > MAX_COUNT) throw new IOException("Import up to 10000 replays at once.");
            }
            NativeReplays replays = new NativeReplays(replayDir);
            for (ArchiveImports.Prepared item : prepared) {
                if (item.files.isEmpty()) continue;
                try {
                    // Groups install independently; if install throws, all files of that group
                    // count as rejected, because install removes what it saved.
                    List<File> imported = install(item, replays, validator, progress);
                    result.accepted += imported.size();
                    if (result.first == null && !imported.isEmpty()) result.first = imported.get(0);
                } catch (Exception error) {
                    result.rejected += item.files.size();
                    result.failure = problem(error);
                }
            }
        } catch (Exception error) {
            result.failure = problem(error);
        } finally {
            for (ArchiveImports.Prepared item : prepared) item.close();
        }
        return result;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so
     * failure is never empty for a caught error.
     */
    private static String problem(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }

    /**
     * The read loop applies the 128 MiB cap and the 16 byte minimum again to the bytes actually
     * read, so a file whose length changes after the length check still stays within these bounds.
     */
    private static byte[] bytes(File file) throws IOException {
        if (!file.isFile()
                || file.length() < 16L
                || file.length() > 134_217_728L)
            throw new IOException("Replay must be between 16 bytes and 128 MiB");
        try (InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Comparing against the remaining room instead of adding read to output.size()
                // keeps the int arithmetic from overflowing.
                if (read > 134_217_728 - output.size())
                    throw new IOException("Replay exceeds 128 MiB");
                output.write(buffer, 0, read);
            }
            if (output.size() < 16) throw new IOException("Replay is truncated");
            return output.toByteArray();
        }
    }

    private static void validate(
            ArchiveImports.Entry entry, byte[] bytes, NativeReplays.Validator validator)
            throws Exception {
        try {
            validator.check(bytes);
        } catch (Exception ex) {
            // Prefixes the entry name so the message says which replay failed.
            throw new IOException(entry.name + ": " + problem(ex), ex);
        }
    }

    static List<File> install(
            ArchiveImports.Prepared source,
            NativeReplays replays,
            NativeReplays.Validator validator,
            ArchiveImports.Progress progress)
            throws Exception {
        if (validator == null) throw new IllegalArgumentException("Replay validator is required");
        // Repeats run's limits so install also holds them when called on its own.
        if (source.files.isEmpty()) throw new IOException("No .rep replays in the selected archive.");
        if (source.files.size() > MAX_COUNT)
            throw new IOException("Import up to 10000 replays at once.");
        long size = 0;
        int checked = 0;
        // First pass: every entry is read and validated before any is saved, so one bad replay
        // fails the group with nothing written; a false return from progress cancels.
        for (ArchiveImports.Entry entry : source.files) {
            if (!isReplay(entry.name)) throw new IOException("Choose a .rep replay, ZIP, or RAR archive.");
            size += entry.size;
            if (size > MAX_BATCH) throw new IOException("Replay pack exceeds 8 GiB.");
            byte[] bytes = bytes(entry.file);
            validate(entry, bytes, validator);
            if (progress != null
                    && !progress.update(
                            "Checking replays",
                            ++checked,
                            source.files.size()))
                throw new IOException("Import cancelled.");
        }
        // The lock serializes installs in this process. Files are read and validated again instead
        // of keeping first-pass bytes, which could mean holding up to 8 GiB in memory.
        synchronized (NativeReplays.class) {
            // Snapshot of the files already present, so the rollback never deletes a replay that
            // existed before this call.
            Set<File> existing = new HashSet<>(replays.list());
            ArrayList<File> saved = new ArrayList<>();
            try {
                int done = 0;
                for (ArchiveImports.Entry entry : source.files) {
                    byte[] bytes = bytes(entry.file);
                    validate(entry, bytes, validator);
                    saved.add(replays.save(bytes, entry.name));
                    if (progress != null
                            && !progress.update("Importing replays", ++done, source.files.size()))
                        throw new IOException("Import cancelled.");
                }
                return saved;
            } catch (Exception error) {
                // The set drops duplicate entries so a file is deleted once, and delete errors are
                // attached as suppressed exceptions before the original error is rethrown.
                for (File file : new LinkedHashSet<>(saved))
                    if (!existing.contains(file))
                        try {
                            replays.delete(file);
                        } catch (IOException cleanup) {
                            error.addSuppressed(cleanup);
                        }
                throw error;
            }
        }
    }
}
