/*
 * Names the archive work directory under an imports root and runs legacy cache cleanup, ignoring
 * any IOException so callers never fail on it.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;

final class ImportStaging170 {
    static File directory(File importsRoot) {
        return new File(importsRoot, "archive-work");
    }

    static void cleanLegacyCache(File cache) {
        try {
            ArchiveImports.cleanupAbandoned170(cache);
        } catch (IOException ignored) {
            // Cleanup is best effort.
        }
    }

    private ImportStaging170() { }
}
