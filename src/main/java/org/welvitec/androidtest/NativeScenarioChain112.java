/*
 * Decides whether a finished mission moves on to a next scenario and finds that scenario among the
 * imported maps. normalize turns paths into a lowercase, slash-separated, dot-free form used for
 * every comparison. resolve first tries the request relative to the current map's folder, then as
 * a full path, then by file name alone. setup builds the next match from the previous settings and
 * the new map's player layout.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;

final class NativeScenarioChain112 {
    /**
     * The chain continues only for end code 1 in an enabled, uncancelled match that is neither
     * bot-only nor local and has a non-blank requested scenario.
     */
    static boolean shouldFollow(int endedCode, boolean cancelled, boolean botOnly, boolean localMatch, boolean enabled, String requestedScenario) {
        return endedCode == 1 && !cancelled && !botOnly && !localMatch && enabled &&
                requestedScenario != null && !requestedScenario.trim().isEmpty();
    }

    // Convert separators only after length checks.
    static String normalize(String raw) {
        // A null or over-long input becomes an empty string, which resolve rejects as invalid.
        if (raw == null || raw.length() > 2048) return "";
        String path = Normalizer.normalize(raw.trim().replace('\\', '/'),
                Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        // Any control character makes the whole path invalid instead of being stripped.
        for (int i = 0; i < path.length(); ++i) if (path.charAt(i) < 32 || path.charAt(i) == 127) return "";
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/+"))
            if (!part.isEmpty() && !part.equals(".")) {
                // Example: "maps/./a/../b.scx" gives "maps/b.scx". "../../x" stays as it is,
                // because ".." pops only a real folder name. A leading slash is dropped because
                // splitting yields an empty first part.
                if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
                else parts.addLast(part);
            }
        return String.join("/", parts);
    }

    static String basename(String normalized) {
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    static File resolve(File maps, String currentPath, String requestedPath) throws IOException {
        String requested = normalize(requestedPath);
        if (requested.isEmpty() || !NativeMaps.isMap(requested)) throw new IOException("The next scenario must name a .scm or .scx map.");
        List<File> imported = NativeMaps.list(maps);
        String current = normalize(currentPath);
        int slash = current.lastIndexOf('/');
        // The relative lookup is skipped when the current map has no folder or the raw request
        // looks absolute (leading slash, backslash or a colon). Otherwise the raw request is
        // joined to the current folder and normalized.
        if (slash >= 0 && !requestedPath.startsWith("/") && !requestedPath.startsWith("\\") && requestedPath.indexOf(':') < 0) {
            File relative = match(imported, normalize(current.substring(0, slash + 1) + requestedPath), false);
            if (relative != null) return relative;
        }
        File exact = match(imported, requested, false);
        if (exact != null) return exact;
        // The file-name fallback matches by base name alone and still throws if two different maps
        // share it.
        File byName = match(imported, basename(requested), true);
        if (byName == null) throw new IOException("The next scenario is not imported.\n" + requestedPath + "\nImport this map to continue.");
        return byName;
    }

    /**
     * A map that matches through several of its source names counts once, but matches in two
     * different maps raise an error rather than picking one.
     */
    private static File match(List<File> maps, String target, boolean filenameOnly) throws IOException {
        File found = null;
        for (File map : maps) {
            if (map == null) continue;
            for (String candidateRaw : NativeMaps.sourceNames112(map)) {
                String candidate = normalize(candidateRaw);
                if (filenameOnly) candidate = basename(candidate);
                if (candidate.equals(target)) {
                    if (found != null && !found.equals(map)) throw new IOException("More than one imported map matches the next scenario.\n" + target);
                    found = map;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Speed, difficulty and options are copied from the previous setup, owners, races and forces
     * come from the next map, and the previous first human slot is passed on.
     */
    static MatchSetup setup(MatchSetup source, NativeMapInfo players, int eudTiming99, int eudOptions109) throws IOException {
        MatchSetup result = new MatchSetup(false);
        result.speed = source.speed;
        result.difficulty = source.difficulty;
        result.matchOptions113 = source.matchOptions113;
        result.eudTiming99 = eudTiming99;
        result.eudOptions109 = eudOptions109;
        result.setMapSettings(players.owners, players.races, players.forces, false, source.firstHumanSlot());
        return result;
    }
}
