/*
 * Moves the selected Remastered graphics pack folder from one storage root to another, alongside
 * the rest of the data moved by ImportedDataMove.move. readRoot picks the folder to read from,
 * choosing between the default and legacy roots. If a pack directory is selected and the target is
 * a different folder, every file is copied into a temporary "move-" folder under the destination,
 * each file checked with SHA-256. The caller's commit is then wrapped so the copy is renamed to a
 * "pack-" generation and selected just before that commit, and the previous selection is restored
 * if the commit fails. Cleanup afterwards removes the old pack, and the finally block removes any
 * staging or unused generation.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

// Finds and moves the Remastered graphics pack.
final class GraphicsStorage207 {
    private static final String GRAPHICS = "hd2-unit-sprites";

    static File destination(File root) {
        return new File(root, GRAPHICS);
    }

    // Falls back to the legacy graphics folder when the default root exists without
    // a selected pack and the legacy folder has one.
    static File readRoot(File defaultRoot, File legacyRoot) {
        // Example: the default root exists and its graphics folder has no "current" entry, while
        // the legacy graphics folder has a "current" file, so the legacy folder is returned. When
        // both roots are equal, the default is always used.
        File defaultGraphics = destination(defaultRoot);
        if (!defaultRoot.equals(legacyRoot)) {
            if (defaultRoot.isDirectory() && !new File(defaultGraphics, "current").exists()) {
                File legacyGraphics = destination(legacyRoot);
                if (new File(legacyGraphics, "current").isFile()) return legacyGraphics;
            }
        }
        return defaultGraphics;
    }

    // Staging lives under the current root unless that is also the target root.
    static File workRoot(File currentRoot, File targetRoot, File stableRoot) {
        // When the pack stays on the same root, staging is placed under stableRoot instead.
        return ImportStaging170.directory(currentRoot.equals(targetRoot) ? stableRoot : currentRoot);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    // Copies one file, syncs it, and checks the written bytes against a reread of
    // the destination file.
    private static void copyVerified(File source, File destination, byte[] buffer) throws IOException {
        long expected = source.length();
        // The destination must keep 64 MiB (67,108,864 bytes) free beyond the file. For example, a
        // 100 MiB file needs 164 MiB of usable space.
        if (expected > destination.getParentFile().getUsableSpace() - (64L << 20)) {
            throw new IOException("Not enough space on the destination to move Remastered graphics.");
        }
        MessageDigest hash = sha256();
        long size = 0;
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(destination)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                hash.update(buffer, 0, read);
                size += read;
            }
            // The sync forces the data to the device before the length check and the reread below.
            output.getFD().sync();
        }
        // The source length taken before copying must match the bytes read, which catches a source
        // that changed size during the copy. The digest of the streamed bytes must also equal
        // ImportedDataMove.hash of the destination.
        if (expected != size || destination.length() != size
                || !Arrays.equals(hash.digest(), ImportedDataMove.hash(destination))) {
            throw new IOException("Could not verify the copied Remastered graphics.");
        }
    }

    static void move(File currentRoot, File targetRoot, File stableRoot,
            ImportedDataMove.Check check, ImportedDataMove.Commit select, ImportedDataMove.Progress progress)
            throws IOException {
        File rootActual = readRoot(currentRoot, stableRoot);
        File destinationActual = destination(targetRoot);
        Hd2SpritePack.Selection selection = Hd2SpritePack.selection(rootActual);
        // Canonical paths make links or relative forms of the same folder compare equal.
        boolean sameFolder = rootActual.getCanonicalFile().equals(destinationActual.getCanonicalFile());
        // With no selected pack, or the pack already in place, only the plain data move runs,
        // using the caller's commit unchanged.
        if (selection.directory == null || sameFolder) {
            if (!sameFolder && Hd2SpritePack.current(destinationActual) != null) {
                throw new IOException("The destination already contains other Remastered graphics. Nothing was moved.");
            }
            ImportedDataMove.move(currentRoot, targetRoot, targetRoot.getUsableSpace(), check, select, progress);
            return;
        }

        check.check();
        Files.createDirectories(destinationActual.toPath());
        if (Files.isSymbolicLink(destinationActual.toPath()) || Files.isSymbolicLink(rootActual.toPath())
                || !Files.isDirectory(selection.directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid Remastered graphics folder.");
        }
        // The destination's selection is captured before anything changes, so promote can restore
        // it.
        Hd2SpritePack.Selection previous = Hd2SpritePack.selection(destinationActual);
        // Leftover "move-" folders from earlier interrupted moves are cleared. A null list means
        // the folder could not be read.
        File[] stale = destinationActual.listFiles((directory, name) -> name.startsWith("move-"));
        if (stale == null) throw new IOException("Cannot access the destination graphics folder.");
        for (File folder : stale) Hd2SpritePack.removeGeneration(folder);
        File staging = Files.createTempDirectory(destinationActual.toPath(), "move-").toFile();
        // For example, staging "move-123" becomes generation "pack-move-123".
        File generation = new File(destinationActual, "pack-" + staging.getName());
        Path sourceDirectory = selection.directory.toPath();
        // One 256 KiB buffer is reused for every file; the walk runs on a single thread.
        byte[] buffer = new byte[1 << 18];
        // Held in an array so the promote lambda can set it and the finally block can read it.
        boolean[] committed = {false};
        try {
            Files.walkFileTree(sourceDirectory, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                        throws IOException {
                    check.check();
                    // The source root relativizes to an empty path, so it maps to the staging
                    // folder itself.
                    Files.createDirectories(staging.toPath().resolve(sourceDirectory.relativize(directory)));
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                        throws IOException {
                    // walkFileTree does not follow links here, so a symbolic link arrives as a
                    // non-regular file and aborts the whole move.
                    if (!attributes.isRegularFile()) throw new IOException("Invalid file in Remastered graphics.");
                    copyVerified(file.toFile(), staging.toPath().resolve(sourceDirectory.relativize(file)).toFile(), buffer);
                    return FileVisitResult.CONTINUE;
                }
            });
            long originalLength = targetRoot.getUsableSpace();
            // Selects the copied pack before the outer commit; restores the previous
            // selection if that commit fails.
            ImportedDataMove.Commit promote = () -> {
                check.check();
                Files.move(staging.toPath(), generation.toPath());
                Hd2SpritePack.select(destinationActual, generation, selection.enabled, selection.carbot);
                try {
                    select.select();
                    committed[0] = true;
                } catch (Throwable failure) {
                    if (!committed[0]) {
                        if (previous.directory == null) {
                            Files.deleteIfExists(new File(destinationActual, "current").toPath());
                        } else {
                            Hd2SpritePack.select(destinationActual, previous.directory, previous.enabled,
                                    previous.carbot);
                        }
                    }
                    throw failure;
                }
            };
            // promote replaces the caller's commit, so the copied pack is selected inside the data
            // move's commit step.
            ImportedDataMove.move(currentRoot, targetRoot, originalLength, check, promote, progress);
            try {
                check.check();
                // The old pack is removed only when both folders still point at the
                // expected generations.
                if (generation.equals(Hd2SpritePack.current(destinationActual))
                        && selection.directory.equals(Hd2SpritePack.current(rootActual))) {
                    // Removing "current" first leaves the old root unselected before its files are
                    // deleted.
                    Files.delete(new File(rootActual, "current").toPath());
                    Hd2SpritePack.removeGeneration(selection.directory);
                    File[] generations = rootActual.listFiles();
                    if (generations != null) {
                        for (File folder : generations) {
                            String name = folder.getName();
                            // Other "pack-" and "import-" generations left in the old root are
                            // removed as well.
                            if (name.startsWith("pack-") || name.startsWith("import-")) {
                                Hd2SpritePack.removeGeneration(folder);
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // Cleanup of the old pack is best effort.
            }
        } finally {
            // Runs on success and on failure alike.
            Hd2SpritePack.removeGeneration(staging);
            // A selected-but-unreported generation is already the active pack.
            if (!committed[0] && !generation.equals(Hd2SpritePack.current(destinationActual))) {
                Hd2SpritePack.removeGeneration(generation);
            }
        }
    }

    /**
     * All members are static; the class is never instantiated.
     */
    private GraphicsStorage207() {
    }
}
