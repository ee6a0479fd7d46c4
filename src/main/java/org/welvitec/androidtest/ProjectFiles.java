/*
 * Maps names with the legacy prefix to the current prefix and, on lookup, moves a legacy file to
 * its current name when it can.
 */
package org.welvitec.androidtest;

import java.io.File;

final class ProjectFiles {
    private static final String CURRENT = "StarDroid-";
    private static final String LEGACY = "WelviTec-";

    /**
     * For example, "WelviTec-save" becomes "StarDroid-save". Other names are returned unchanged.
     */
    static String currentName(String legacyName) {
        return legacyName.startsWith(LEGACY)
                ? CURRENT + legacyName.substring(LEGACY.length()) : legacyName;
    }

    static File existing(File directory, String currentName) {
        File current = new File(directory, currentName);
        // A current file that exists, or a name without the current prefix, needs no legacy check.
        if (current.isFile() || !currentName.startsWith(CURRENT)) return current;
        File legacy = new File(directory,
                LEGACY + currentName.substring(CURRENT.length()));
        // With no legacy file, the current path is returned even if nothing exists there yet.
        if (!legacy.isFile()) return current;
        // The rename happens only when nothing already holds the current name; if it fails, the
        // legacy file is returned so its data stays reachable.
        if (!current.exists() && legacy.renameTo(current)) return current;
        return legacy;
    }
}
