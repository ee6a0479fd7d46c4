/*
 * Stages replacement game-data files in a pending folder inside the game-data root, then swaps
 * them into place so that a crash can be undone at the next start. begin claims the canonical root
 * in the static ACTIVE set, recovers any leftover staging, and creates the staging folder with an
 * owner marker plus output and backup subfolders. Callers fill output(), call one commit variant,
 * and must close afterwards. commit writes a journal of every staged path, moves existing files
 * into backups, moves staged files into place, and writes a committed marker last. recover uses
 * the journal to restore backups when that marker is missing, and retired staging folders are
 * deleted on a background thread.
 */
package org.welvitec.androidtest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ContentImportTransaction implements AutoCloseable {
    /**
     * Lets commit(Moves) substitute the move that places files; rollback and startup recovery
     * always use ATOMIC instead.
     */
    interface Moves { void move(File from, File to) throws IOException; }

    /**
     * Runs on the root after every staged file is in place but before the committed marker exists,
     * so an exception here rolls back all the moves.
     */
    interface Finalizer { void finish(File dir) throws IOException; }

    private static final String DIRECTORY = "content-import.pending", MAGIC_RECEIPT = "owner";
    private static final String RETIRED = "retired-import-210-";
    /**
     * MAGIC opens the journal and is the whole content of both marker files; MAX_FILES caps both
     * the staged file count and the journal record count.
     */
    private static final int MAGIC = 0x53444931, MAX_FILES = 128;
    /**
     * Holds canonical root paths that have an open transaction, and is also the lock for begin,
     * recover and close, so recovery never runs on a root whose import is still live.
     */
    private static final Set<String> ACTIVE = new HashSet<>();
    /**
     * Guards against queueing the same folder for deletion twice while an earlier deletion of it
     * is still pending.
     */
    private static final Set<File> deleting = new HashSet<>();
    /**
     * One daemon thread at minimum priority, so deletions run one at a time in submission order
     * and never keep the process alive.
     */
    private static final Executor RECLAIM =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "StarDroid import cleanup");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /**
     * ATOMIC_MOVE fails rather than falling back to a copy, and REPLACE_EXISTING lets it
     * overwrite, so a destination holds either the old or the new file, never a partial one.
     */
    private static final Moves ATOMIC =
            (from, to) -> Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);

    private final File root, work, output, backups;
    private final String key;
    /**
     * keepRecovery is true from the journal write until commit completes or a rollback succeeds;
     * while it is true, close leaves the staging folder for startup recovery.
     */
    private boolean closed, keepRecovery;

    private ContentImportTransaction(File root) throws IOException {
        this.root = root.getCanonicalFile();
        key = this.root.getPath();
        synchronized (ACTIVE) {
            if (ACTIVE.contains(key)) {
                throw new IOException(
                        "Another game-data import is already running.");
            }
            // Runs without reclaim, so leftover staging is restored and removed before the mkdir
            // below, which would fail if the folder were still there.
            recoverLocked(this.root, false);
            if (!this.root.isDirectory() && !this.root.mkdirs()) {
                throw new IOException("Cannot create the game-data folder.");
            }
            work = new File(this.root, DIRECTORY);
            output = new File(work, "output");
            backups = new File(work, "backup");
            // mkdir, not mkdirs, fails when the staging folder already exists, so two transactions
            // never share one.
            if (!work.mkdir()) {
                throw new IOException(
                        "Cannot create the game-data import staging folder.");
            }
            try {
                // The owner marker is written before anything else; recoverLocked deletes a
                // staging folder without a marker only when it is empty and otherwise refuses. On
                // any failure the partial folder is removed and the key is never claimed.
                writeMarker(new File(work, MAGIC_RECEIPT));
                if (!output.mkdir() || !backups.mkdir()) {
                    throw new IOException(
                            "Cannot create the game-data import staging folder.");
                }
            } catch (IOException error) {
                removeTree(work);
                throw error;
            }
            ACTIVE.add(key);
        }
    }

    static ContentImportTransaction begin(File root) throws IOException {
        return new ContentImportTransaction(root);
    }

    File output() { return output; }

    /**
     * Returns null unless the destination resolves canonically to root/hd2-unit-sprites. Otherwise
     * it creates that folder inside output, which collect then descends into; createDirectory
     * throws if it already exists, so only the first call succeeds.
     */
    File stageGraphicsPointer(File destination) throws IOException {
        if (!new File(root, "hd2-unit-sprites").equals(
                destination.getCanonicalFile())) return null;
        File staged = new File(output, "hd2-unit-sprites");
        Files.createDirectory(staged.toPath());
        return staged;
    }

    /**
     * Lives inside the staging folder but outside output, so collect never sees its contents and
     * it is deleted along with the staging folder.
     */
    File scratch() throws IOException {
        File folder = new File(work, "scratch");
        if (!folder.isDirectory() && !folder.mkdir()) {
            throw new IOException("Cannot create the import scratch folder.");
        }
        return folder;
    }

    static void recover(File root) throws IOException { recover(root, false); }

    /**
     * Skips a root with a live transaction in this process; with reclaim set, the staging folder
     * is renamed aside for background deletion instead of being deleted inline.
     */
    static void recover(File root, boolean reclaim) throws IOException {
        root = root.getCanonicalFile();
        synchronized (ACTIVE) {
            if (!ACTIVE.contains(root.getPath())) recoverLocked(root, reclaim);
        }
    }

    /**
     * A valid committed marker means every file was placed, so staging is simply discarded. A
     * journal without that marker triggers restore. With neither, the crash came before any move.
     * Example: the journal holds a (previously present) then b (new), and the crash happened after
     * a went to backup/0 and staged a was placed. restore finds no backup for b and no b file,
     * then moves backup/0 back over a.
     */
    private static void recoverLocked(File root, boolean reclaim)
            throws IOException {
        File work = new File(root, DIRECTORY);
        if (!Files.exists(work.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
        if (!Files.isDirectory(work.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "The interrupted-import staging path is not a folder.");
        }
        File marker = new File(work, MAGIC_RECEIPT);
        if (!Files.exists(marker.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            String[] children = work.list();
            // An unreadable folder gives a null listing and falls through to the error; only an
            // empty folder without a marker is deleted.
            if (children != null && children.length == 0) {
                Files.delete(work.toPath());
                return;
            }
            throw recoveryError();
        }
        requireMarker(marker);
        File journalFile = new File(work, "journal");
        File committed = new File(work, "committed");
        if (Files.exists(committed.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            requireMarker(committed);
        } else if (Files.exists(journalFile.toPath(),
                LinkOption.NOFOLLOW_LINKS)) {
            List<Record> records = readJournal(journalFile);
            restore(root, new File(work, "backup"), records, ATOMIC);
        }
        // When reclaim is off, or the rename in retire fails, the folder is deleted synchronously.
        if (!reclaim || !retire(work)) removeTree(work);
    }

    /**
     * Renames within the same parent, adding a random UUID suffix that matches the pattern in
     * resumeDeletion; returns false when the rename fails so the caller can delete inline.
     */
    static boolean retire(File work) {
        File pending = new File(work.getParentFile(),
                RETIRED + UUID.randomUUID());
        if (!work.renameTo(pending)) return false;
        scheduleDeletion(pending);
        return true;
    }

    /**
     * Queues retired folders left by an earlier run; skips a root that is a symbolic link, and
     * listFiles gives null when the root is missing or unreadable.
     */
    static void resumeDeletion(File root) {
        if (Files.isSymbolicLink(root.toPath())) return;
        File[] pending = root.listFiles((directory, name) ->
                name.matches(RETIRED
                        + "[0-9a-f-]{36}"));
        if (pending == null) return;
        for (File entry : pending) scheduleDeletion(entry);
    }

    /**
     * The target is removed from deleting whether the deletion succeeds or fails, so a later call
     * can queue a folder that was only partly deleted.
     */
    private static void scheduleDeletion(File target) {
        synchronized (deleting) {
            if (!deleting.add(target)) return;
        }
        RECLAIM.execute(() -> {
            try {
                removeTree(target);
            } catch (IOException | SecurityException ignored) {
                synchronized (deleting) {
                    deleting.remove(target);
                }
            } finally {
                synchronized (deleting) {
                    deleting.remove(target);
                }
            }
        });
    }

    void commit() throws IOException { commit(ATOMIC, null); }

    void commitWithFinalizer(Finalizer finalizer) throws IOException {
        commit(ATOMIC, finalizer);
    }

    void commit(Moves moves) throws IOException { commit(moves, null); }

    /**
     * Names are sorted so the journal order, the backup index and the reverse restore order are
     * all deterministic. Each record's previous flag is taken before any file moves.
     */
    private void commit(Moves moves, Finalizer finalizer) throws IOException {
        if (closed) throw new IOException("The game-data import is already closed.");
        List<String> staged = new ArrayList<>();
        collect(output, "", staged);
        if (staged.isEmpty() || staged.size() > MAX_FILES) {
            throw new IOException("No supported game data was found.");
        }
        Collections.sort(staged);
        List<Record> records = new ArrayList<>();
        for (String name : staged) {
            File existing = target(root, name);
            boolean previous =
                    Files.exists(existing.toPath(), LinkOption.NOFOLLOW_LINKS);
            // An existing destination must be a regular file, so a folder or symbolic link is
            // never moved into backups.
            if (previous) requireRegular(existing);
            records.add(new Record(name, previous));
        }
        // The journal must be on disk before the first move, because recoverLocked restores only
        // when it finds one.
        writeJournal(new File(work, "journal"), records);
        keepRecovery = true;
        try {
            for (int index = 0; index < records.size(); index++) {
                Record record = records.get(index);
                File destination = target(root, record.name);
                if (record.previous) {
                    // The backup is named by record index, matching restore's lookup; for example,
                    // the third sorted name with an existing file goes to backup/2.
                    moves.move(destination, new File(backups, Integer.toString(index)));
                }
                moves.move(new File(output, record.name), destination);
            }
            if (finalizer != null) finalizer.finish(root);
            // Written under a temporary name and renamed atomically, so recovery never sees a
            // half-written committed marker; once it exists, recovery keeps the new files.
            File committed = new File(work, "committed.tmp");
            writeMarker(committed);
            ATOMIC.move(committed, new File(work, "committed"));
            keepRecovery = false;
        } catch (Exception error) {
            IOException failure = error instanceof IOException
                    ? (IOException) error
                    : new IOException("Game-data replacement failed.", error);
            // On a successful rollback, close may discard staging. If rollback fails, keepRecovery
            // stays true, so the journal and backups survive for recover at the next start.
            try {
                restore(root, backups, records, ATOMIC);
                keepRecovery = false;
            } catch (IOException recoveryError) {
                failure.addSuppressed(recoveryError);
                throw new IOException(
                        "Import failed. Original files were kept in the recovery folder; reopen the app to restore them.",
                        failure);
            }
            throw failure;
        }
    }

    /**
     * Recurses only into top-level hd2-unit-sprites and mpq entries that are real folders, giving
     * names like mpq/STARDAT.MPQ. Every other entry, including any deeper folder, must be a
     * regular file with an allowed name. The count is checked after each entry, so an oversized
     * tree stops early.
     */
    private static void collect(File directory, String prefix, List<String> out)
            throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read staged game data.");
        for (File child : children) {
            String name = prefix + child.getName();
            if (prefix.isEmpty() && (name.equals("hd2-unit-sprites")
                    || name.equals("mpq"))
                    && Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                collect(child, name + '/', out);
            } else {
                requireRegular(child);
                if (!allowed(name)) {
                    throw new IOException("Unexpected staged game-data filename.");
                }
                out.add(name);
            }
            if (out.size() > MAX_FILES) {
                throw new IOException("Too many game-data files.");
            }
        }
    }

    /**
     * A fixed whitelist plus one archive per CampaignCatalog.ALL entry, named from its id with the
     * first letter uppercased; an id abc would give StarDroid-Abc.zip.
     */
    private static boolean allowed(String path) {
        if (path.equals(CoreImport175.RECEIPT)
                || path.equals("mpq/stardroid-unit-voices.tsv")
                || path.equals("hd2-unit-sprites/current")
                || path.equals("mpq/STARDAT.MPQ") || path.equals("mpq/BROODAT.MPQ")
                || path.equals("mpq/patch_rt.mpq")
                || path.matches("StarDroid-(?:Music|Story|Cinematics)(?:-BroodWar)?\\.zip")
                || path.equals("StarDroid-Interface.zip")) return true;
        // Element 0 of each entry is cast to Integer, and the resulting id must be non-empty, or
        // charAt throws.
        for (Object[] campaign : CampaignCatalog.ALL) {
            String id = CampaignCatalog.id((Integer) campaign[0]);
            if (path.equals("StarDroid-" + Character.toUpperCase(id.charAt(0))
                    + id.substring(1) + ".zip")) return true;
        }
        return false;
    }

    /**
     * Checks allowed again, so a journal cannot name a path outside the whitelist; creates the mpq
     * folder on demand and requires the graphics folder to already be a real directory.
     */
    private static File target(File root, String name)
            throws IOException {
        if (!allowed(name)) throw recoveryError();
        if (name.equals("hd2-unit-sprites/current")
                && !Files.isDirectory(new File(root, "hd2-unit-sprites")
                        .toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The graphics destination is unavailable.");
        }
        if (name.startsWith("mpq/")) {
            File directory = new File(root, "mpq");
            if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                    && !directory.mkdir()) {
                throw new IOException("Cannot create the MPQ folder.");
            }
            if (!Files.isDirectory(directory.toPath(),
                    LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The MPQ destination is not a normal folder.");
            }
        }
        return new File(root, name);
    }

    private static final class Record {
        final String name; final boolean previous;
        Record(String name, boolean previous) { this.name = name; this.previous = previous; }
    }

    /**
     * The format is an int MAGIC, an int count, then a UTF name and a boolean per record. It is
     * synced before the atomic rename, so a crash leaves either no journal or a complete one.
     */
    private static void writeJournal(File file, List<Record> records) throws IOException {
        File temp = new File(file.getParentFile(), "journal.tmp");
        try (FileOutputStream out = new FileOutputStream(temp);
             DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(MAGIC); data.writeInt(records.size());
            for (Record record : records) {
                data.writeUTF(record.name); data.writeBoolean(record.previous);
            }
            data.flush(); out.getFD().sync();
        }
        ATOMIC.move(temp, file);
    }

    /**
     * Rejects files over 32 KiB, a wrong magic, a count outside 1..MAX_FILES, disallowed or
     * duplicate names, and trailing bytes; a truncated record throws from DataInputStream.
     */
    private static List<Record> readJournal(File file) throws IOException {
        requireRegular(file);
        if (file.length() > 32 * 1024) throw recoveryError();
        List<Record> records = new ArrayList<>();
        Set<String> names = new HashSet<>();
        try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
            if (data.readInt() != MAGIC) throw recoveryError();
            int count = data.readInt();
            if (count < 1 || count > MAX_FILES) throw recoveryError();
            for (int index = 0; index < count; index++) {
                String name = data.readUTF();
                boolean previous = data.readBoolean();
                if (!allowed(name) || !names.add(name)) throw recoveryError();
                records.add(new Record(name, previous));
            }
            if (data.read() != -1) throw recoveryError();
        }
        return records;
    }

    /**
     * Undoes records from last to first. If a backup exists, it is moved back over the
     * destination. If there is no backup and the file was new, the added file is deleted. If there
     * is no backup but a file was there before, that original was never moved and must still be a
     * regular file. Every record is attempted: the first error is thrown with the rest suppressed.
     */
    private static void restore(File root, File backups, List<Record> records,
                                Moves moves) throws IOException {
        // A missing backup folder means the staging is damaged, so nothing is touched.
        if (!Files.isDirectory(backups.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw recoveryError();
        }
        IOException failure = null;
        for (int index = records.size() - 1; index >= 0; index--) {
            try {
                Record record = records.get(index);
                File destination = target(root, record.name);
                File backup = new File(backups, Integer.toString(index));
                if (Files.exists(backup.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    requireRegular(backup);
                    if (Files.exists(destination.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                        requireRegular(destination);
                    }
                    moves.move(backup, destination);
                } else if (!record.previous) {
                    if (Files.exists(destination.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                        requireRegular(destination);
                        Files.delete(destination.toPath());
                    }
                } else requireRegular(destination);
            } catch (IOException error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Writes exactly four bytes and syncs them; requireMarker accepts only that length and value.
     */
    private static void writeMarker(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file);
             DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(MAGIC); data.flush(); out.getFD().sync();
        }
    }

    private static void requireMarker(File file) throws IOException {
        requireRegular(file);
        if (file.length() != 4) throw recoveryError();
        try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
            if (data.readInt() != MAGIC) throw recoveryError();
        }
    }

    private static void requireRegular(File file) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The game-data path is not a normal file: "
                    + file.getName());
        }
    }

    private static IOException recoveryError() {
        return new IOException(
                "An interrupted game-data import could not be recovered. Its original backups remain in the recovery folder.");
    }

    /**
     * Never follows symbolic links: a link is deleted itself, not the tree it points to.
     */
    private static void removeTree(File root) throws IOException {
        if (!Files.exists(root.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = root.listFiles();
            if (children == null) throw new IOException(
                    "Cannot clean the import staging folder.");
            for (File child : children) removeTree(child);
        }
        Files.delete(root.toPath());
    }

    /**
     * Repeated calls do nothing. Staging is deleted unless a rollback failed, and the key is
     * always released so a new import can begin.
     */
    @Override public void close() {
        synchronized (ACTIVE) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (!keepRecovery) {
                    removeTree(work);
                }
            } catch (IOException ignored) {
                // Staging remains protected for startup recovery/cleanup.
            } finally {
                ACTIVE.remove(key);
            }
        }
    }
}
