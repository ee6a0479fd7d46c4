/*
 * Moves imported game data from one storage root to another, checking every file so that the
 * originals stay until their copies match. imported picks which top-level names count as game
 * data, and files walks those names into a path-sorted list of regular files while rejecting links
 * and paths that leave the root. move first checks for conflicts and free space, then copies each
 * missing file through a staging file. Next it verifies both sides again, calls the Commit
 * callback and only then deletes the originals. The Check callback is called between steps, and an
 * IOException it throws aborts the move.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class ImportedDataMove {
    /**
     * Bytes that must stay free on the destination: with 100 MiB free, at most 36 MiB of new data
     * may be copied.
     */
    static final long RESERVE = 64L * 1024 * 1024;

    /**
     * Accepts the two fixed names, the fixed asset zips, and one zip per CampaignCatalog entry
     * built from element 1 with its first letter upper-cased; for an element "demo" this would be
     * StarDroid-Demo.zip or WelviTec-Demo.zip.
     */
    static boolean imported(String name) {
        if (name.equals("mpq") || name.equals("melee-maps")) {
            return true;
        }
        // Names with the WelviTec- prefix are matched the same way as StarDroid- names.
        var asset = name.replaceFirst("^WelviTec-", "StarDroid-");
        // Matches, for example, StarDroid-Music.zip, StarDroid-Story-BroodWar.zip and
        // StarDroid-Interface.zip, but not an Interface-BroodWar zip.
        if (asset.matches("StarDroid-(?:(?:Music|Story|Cinematics)(?:-BroodWar)?|Interface)\\.zip")) {
            return true;
        }
        for (var campaign : CampaignCatalog.ALL) {
            var raw = (String) campaign[1];
            var capitalized = Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
            if (asset.equals("StarDroid-" + capitalized + ".zip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws when the root cannot be listed, such as when it is missing or not a directory;
     * top-level entries that imported rejects are ignored and never walked.
     */
    static List<File> files(File root) throws IOException {
        var files = new ArrayList<File>();
        var entries = root.listFiles();
        if (entries == null) {
            throw new IOException("Game data storage is unavailable.");
        }
        for (var entry : entries) {
            if (imported(entry.getName())) {
                // The canonical root is passed so that collect can compare it against canonical
                // child paths.
                collect(root.getCanonicalFile(), entry, files);
            }
        }
        // Sorting by path fixes the order in which move copies files and reports progress.
        Collections.sort(files, (left, right) -> left.getPath().compareTo(right.getPath()));
        return files;
    }

    /**
     * Any symbolic link, any path that does not resolve strictly inside root, any unreadable
     * directory or any special file fails the whole listing instead of being skipped.
     */
    private static void collect(File root, File file, List<File> output) throws IOException {
        if (Files.isSymbolicLink(file.toPath()) ||
                !file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Invalid game data path.");
        }
        if (file.isDirectory()) {
            var children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot read game data.");
            }
            for (var child : children) {
                collect(root, child, output);
            }
        } else if (file.isFile()) {
            output.add(file);
        } else {
            throw new IOException("Cannot read game data.");
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so memory use does not grow with file
     * size.
     */
    static byte[] hash(File file) throws IOException {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var input = new FileInputStream(file)) {
                var buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException error) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(error);
        }
    }

    /**
     * Creates missing parent folders as a side effect, then refuses a destination that is a link
     * or resolves outside root.
     */
    private static File target(File root, String relative) throws IOException {
        var file = new File(root, relative);
        var parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create game data folder.");
        }
        if (Files.isSymbolicLink(file.toPath()) ||
                !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid game data destination.");
        }
        return file;
    }

    /**
     * Throws on the first problem it finds. Up to the staging step nothing has been written except
     * empty parent folders, and the source files are deleted only after commit.select() succeeds.
     */
    static void move(File source, File destination, long freeSpace, Check check, Commit commit, Progress progress)
            throws IOException {
        source = source.getCanonicalFile();
        destination = destination.getCanonicalFile();
        // Same canonical folder: no copying is needed, only switching the selection.
        if (source.equals(destination)) {
            commit.select();
            return;
        }
        // Refused because when one root is nested in the other, each listing would include the
        // other's files.
        if (source.toPath().startsWith(destination.toPath()) ||
                destination.toPath().startsWith(source.toPath())) {
            throw new IOException("Invalid game data destination.");
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("Cannot create game data folder.");
        }
        check.check();
        var files = files(source);
        var sourcePaths = new HashSet<String>();
        for (var file : files) {
            sourcePaths.add(source.toPath().relativize(file.toPath()).toString());
        }
        // An imported file at the destination with no counterpart at the same relative path in the
        // source aborts the move before any data is written.
        for (var file : files(destination)) {
            if (!sourcePaths.contains(destination.toPath().relativize(file.toPath()).toString())) {
                throw new IOException("The destination contains different game files. Nothing was moved.");
            }
        }
        var paths = new ArrayList<String>();
        var digests = new ArrayList<byte[]>();
        long total = 0;
        // Planning pass. It hashes every source file, accepts an existing target only when it is a
        // regular file of the same length and hash, and counts only the files still to be copied
        // toward total.
        for (var file : files) {
            var relative = source.toPath().relativize(file.toPath()).toString();
            var targetFile = target(destination, relative);
            var digest = hash(file);
            paths.add(relative);
            digests.add(digest);
            if (targetFile.exists()) {
                if (!targetFile.isFile() || targetFile.length() != file.length() ||
                        !Arrays.equals(digest, hash(targetFile))) {
                    throw new IOException("The destination contains different game files. Nothing was moved.");
                }
                continue;
            }
            // Guards the addition below against overflowing long.
            if (Long.MAX_VALUE - total < file.length()) {
                throw new IOException("Game data is too large.");
            }
            total += file.length();
        }
        // Testing freeSpace < RESERVE first keeps freeSpace - RESERVE from going negative.
        if (freeSpace < RESERVE || total > freeSpace - RESERVE) {
            throw new IOException("Not enough free space to move game data.");
        }
        var staging = new File(destination, ".data-move");
        // A leftover staging folder is cleared so that mkdir can create a fresh one.
        if (staging.exists()) {
            removeStage(staging);
        }
        if (!staging.mkdir()) {
            throw new IOException("Cannot prepare game data move.");
        }
        try {
            for (var index = 0; index < files.size(); index++) {
                check.check();
                var file = files.get(index);
                var targetFile = target(destination, paths.get(index));
                if (targetFile.exists()) {
                    progress.update(index + 1, files.size());
                    continue;
                }
                // Each file is written to one staging file, synced to disk and checked against the
                // planning hash before it is moved into place, so a target path never holds a
                // partial copy.
                var copy = new File(staging, "copy");
                try (var input = new FileInputStream(file); var output = new FileOutputStream(copy)) {
                    var buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check.check();
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
                if (copy.length() != file.length() || !Arrays.equals(digests.get(index), hash(copy))) {
                    throw new IOException("Game data verification failed. Original files were kept.");
                }
                check.check();
                // Without REPLACE_EXISTING this fails if the target appeared meanwhile, and the
                // move aborts.
                Files.move(copy.toPath(), targetFile.toPath());
                progress.update(index + 1, files.size());
            }
            // Hashes both sides again to catch changes made to either file after planning.
            for (var index = 0; index < files.size(); index++) {
                check.check();
                if (!Arrays.equals(digests.get(index), hash(files.get(index))) ||
                        !Arrays.equals(digests.get(index), hash(target(destination, paths.get(index))))) {
                    throw new IOException("Game data changed while moving. Original files were kept.");
                }
            }
            check.check();
            // Committing before deletion means a failing commit leaves every original in place.
            commit.select();
            // Originals are removed only while both copies still match; the first I/O failure stops the cleanup.
            for (var index = 0; index < files.size(); index++) {
                try {
                    check.check();
                    var file = files.get(index);
                    var targetFile = target(destination, paths.get(index));
                    if (Arrays.equals(digests.get(index), hash(file)) &&
                            Arrays.equals(digests.get(index), hash(targetFile))) {
                        Files.delete(file.toPath());
                    }
                } catch (IOException ignored) {
                    break;
                }
            }
        } finally {
            try {
                if (staging.exists()) {
                    removeStage(staging);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes depth-first and refuses links. A failed delete is ignored when the file is already
     * gone.
     */
    private static void removeStage(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Invalid move staging folder.");
        }
        if (file.isDirectory()) {
            var children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot clear move staging folder.");
            }
            for (var child : children) {
                removeStage(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot clear move staging folder.");
        }
    }

    /**
     * Called before each step and after reading each copied chunk; throwing an IOException aborts
     * the move.
     */
    interface Check {
        void check() throws IOException;
    }

    interface Progress {
        /**
         * done runs from 1 to total and counts copied and already-present files alike.
         */
        void update(int done, int total);
    }

    interface Commit {
        /**
         * Called once after every copy has been verified, or at once when source and destination
         * are the same folder.
         */
        void select() throws IOException;
    }
}
