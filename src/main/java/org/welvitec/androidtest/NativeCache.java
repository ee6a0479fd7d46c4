/*
 * Manages files under a native archive directory. It chooses where the engine's native-mpq folder
 * lives, deletes derived archives when that folder moves, and clears leftover temporary files once
 * per process. Deletion touches only regular files whose names match fixed patterns, and a
 * directory that is a symbolic link is skipped.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.nio.file.Files;

final class NativeCache {
    /**
     * Guarded by the class lock in beginSession, so the cleanup runs only once per class load,
     * even with concurrent callers.
     */
    private static boolean started;

    static File engineDirectory(File chosenNativeDir, File internalDir, File externalDir) {
        // When the chosen directory is the internal one, the folder is placed under the external
        // directory instead.
        File base = chosenNativeDir.equals(internalDir) ? externalDir : chosenNativeDir;
        return new File(base, "native-mpq");
    }

    // Removes derived archives from the previous native directory and leftover temporaries from the
    // persistent one, unless both are the same directory.
    static void retireInternalArchives(File previousBase, File persistentDir) {
        File previousDir = new File(previousBase, "native-mpq");
        if (previousDir.equals(persistentDir)) return;
        // The previous folder loses its derived archives, while the persistent folder loses only
        // temporaries and cinematic files.
        discardDerivedArchives(previousDir);
        clean(persistentDir, true);
    }

    static void discardDerivedArchives(File dir) {
        if (Files.isSymbolicLink(dir.toPath())) return;
        File[] generated = dir.listFiles((file, name) -> name.matches("(?:content[0-6]|mission|launch-title-music201|cinematic)\\.(?:mpq|stamp|tmp)"));
        // listFiles gives null for a missing folder, which leaves nothing to delete; delete
        // failures are ignored.
        if (generated != null) for (File file : generated) if (file.isFile()) file.delete();
    }

    static synchronized void beginSession(File dir) {
        if (started) return;
        started = true;
        clean(dir, false);
        clean(new File(dir, "native-mpq"), true);
    }

    private static void clean(File dir, boolean deleteDerived) {
        // Symbolic links are never followed for deletion.
        if (Files.isSymbolicLink(dir.toPath())) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // Import and export leftovers match by prefix; derived .tmp files and cinematic files
            // match only when deleteDerived is set.
            boolean temporary = name.matches("(?:map-import-|mission-export-|mission-map-|save-import-|saved-map-).+")
                || deleteDerived && name.matches("(?:content[0-6]|mission)\\.tmp")
                || deleteDerived && name.matches("cinematic\\.(?:mpq|stamp|tmp)");
            if (temporary && file.isFile() && !Files.isSymbolicLink(file.toPath())) file.delete();
        }
    }
}
