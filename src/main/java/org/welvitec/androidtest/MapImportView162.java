/*
 * Builds the post-import view of the map list. It takes the imported files as candidates and turns
 * the expansion filter on if any candidate's catalog entry has an expansion requirement other than
 * 1. It then filters the catalog with that flag and selects the first candidate that survives the
 * filter. The plan records whether the flag changed and how many imported files remain visible.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Chooses which maps are visible and selected after a map import. */
final class MapImportView162 {
    static final class Plan {
        final boolean expansion;
        final boolean switched;
        final List<File> visible;
        final File selected;
        final int importedVisible;

        Plan(boolean expansion, boolean switched, List<File> visible, File selected,
                int importedVisible) {
            this.expansion = expansion;
            this.switched = switched;
            this.visible = visible;
            this.selected = selected;
            this.importedVisible = importedVisible;
        }
    }

    static Plan plan(MapImportState.Snapshot snapshot, List<NativeMapCatalog113.Entry> entries,
                     boolean currentExpansion, int useMapSettings) {
        // Insertion order is kept, so the first candidate follows the installed order;
        // snapshot.first is used only when nothing is listed as installed.
        Set<File> candidates = new LinkedHashSet<>(snapshot.installed);
        if (candidates.isEmpty() && snapshot.first != null) candidates.add(snapshot.first);
        boolean expansion = currentExpansion;
        for (NativeMapCatalog113.Entry entry : entries) {
            if (entry.file != null && candidates.contains(entry.file)
                    && entry.expansionRequirement116 != 1) {
                expansion = true;
                break;
            }
        }
        List<File> visible = NativeMapCatalog113.filter(entries, 0,
                useMapSettings, expansion);
        Set<File> visibleSet = new HashSet<>(visible);
        File selected = null;
        int importedVisible = 0;
        for (File candidate : candidates) {
            if (!visibleSet.contains(candidate)) continue;
            if (selected == null) selected = candidate;
            importedVisible++;
        }
        return new Plan(expansion, expansion != currentExpansion, visible, selected, importedVisible);
    }
}
