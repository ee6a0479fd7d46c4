/*
 * Summarizes what an imported extras pack provides. inspect resolves a Hd2SpritePack selection
 * from a root, and the constructor counts installed sprites, structure skins and water tilesets in
 * the selected directory. It also lists the available console skins. When the selection is carbot,
 * the offered console skins come from its render directory instead of the installed list.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class RemasteredExtras212 {
    final Hd2SpritePack.Selection selection;
    final int spriteCount;
    final int buildingSkins;
    final int waterTilesets;
    final List<ConsoleSkin211> installedConsoleSkins;
    final List<ConsoleSkin211> consoleSkins;

    static RemasteredExtras212 inspect(File root, Set<String> expectedSprites) {
        return new RemasteredExtras212(
                Hd2SpritePack.selection(root), expectedSprites);
    }

    private RemasteredExtras212(
            Hd2SpritePack.Selection selection, Set<String> expectedSprites) {
        this.selection = selection;
        final var root = selection.directory;
        spriteCount = Hd2SpritePack.countInstalledSprites(root, expectedSprites);
        buildingSkins = Hd2SpritePack.installedStructureSkins(root);
        waterTilesets = AnimatedWater212.installedTilesets(root);
        installedConsoleSkins = availableConsoles(root);
        consoleSkins = selection.carbot
                ? availableConsoles(selection.renderDirectory())
                : installedConsoleSkins;
    }

    /**
     * Only a selection that resolved to a directory counts as imported.
     */
    boolean imported() {
        return selection.directory != null;
    }

    /**
     * A null root gives an empty list; skins keep ConsoleSkin211.values() order, and the returned
     * list cannot be modified.
     */
    private static java.util.List<ConsoleSkin211> availableConsoles(
            java.io.File root) {
        final var skins = new ArrayList<ConsoleSkin211>();
        if (root != null) {
            for (final var skin : ConsoleSkin211.values()) {
                if (skin.available(root)) {
                    skins.add(skin);
                }
            }
        }
        return Collections.unmodifiableList(skins);
    }
}
