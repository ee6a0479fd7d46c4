/*
 * Cleans up after interrupted imports. It first finishes pending deletions in the four content
 * roots and recovers the installation transaction. It then retires leftover work directories and
 * stale sprite packs, and finally passes the sprite cache and import work area to NativeCache.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

final class ImportRecovery210 {
    static void run(File installation, File spritePacks, File archives,
                    File spriteCache, File importWork) throws IOException {
        ContentImportTransaction.resumeDeletion(installation);
        ContentImportTransaction.resumeDeletion(spritePacks);
        ContentImportTransaction.resumeDeletion(archives);
        ContentImportTransaction.resumeDeletion(spriteCache);
        ContentImportTransaction.recover(installation, true);

        File[] staleArchiveRoots = {archives, spriteCache};
        for (File parent : staleArchiveRoots) {
            // A symlinked root is skipped, so retire is never applied to entries reached through a
            // link.
            if (Files.isSymbolicLink(parent.toPath())) continue;
            File[] leftovers = parent.listFiles(
                    (directory, name) -> name.matches("archive-import-[0-9]+"));
            if (leftovers != null) for (File directory : leftovers)
                ContentImportTransaction.retire(directory);
        }

        if (Files.isDirectory(spritePacks.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File current = Hd2SpritePack.current(spritePacks);
            // The current pack counts as usable only if it exists and holds a receipt at the
            // required revision.
            boolean usable = current != null && ImportGeneration160.current(current);
            boolean noActive = Files.notExists(new File(spritePacks, "current").toPath(),
                    LinkOption.NOFOLLOW_LINKS);
            File[] roots = spritePacks.listFiles();
            if (roots != null) {
                for (File directory : roots) {
                    String name = directory.getName();
                    // Move and import work directories are always retired.
                    if (name.matches("(?:move|import)-[0-9]+")) {
                        ContentImportTransaction.retire(directory);
                    } else if (name.matches("pack-(?:move-)?[0-9]+") && !directory.equals(current)) {
                        // Other packs are retired if the current pack is usable, or if there is no
                        // current entry and the pack has neither pack-info.txt nor a current
                        // receipt.
                        boolean staleActive = noActive
                                && Files.notExists(new File(directory, "pack-info.txt").toPath())
                                && !ImportGeneration160.current(directory);
                        if (usable || staleActive) ContentImportTransaction.retire(directory);
                    }
                }
            }
        }
        NativeCache.retireInternalArchives(spriteCache, importWork);
    }

    private ImportRecovery210() { }
}
