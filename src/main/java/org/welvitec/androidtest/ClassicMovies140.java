/*
 * Resolves SMK movie names to installed WebM files and checks WebM files by parsing their
 * dimensions and duration from the header. configure() sets the shared root and clears the cache;
 * file() picks a candidate and, for the multiplayer button and cinematics, accepts it only if
 * info() parses it within size limits. Parse results sit in a 64-entry cache, and the class lock
 * guards all shared state.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ClassicMovies140 {
    private static File root;
    private static final Map<String, Info> metadata = new LinkedHashMap<>();

    /**
     * The same root keeps the cache; a new root, or null, which makes file() return null, first
     * closes Hd2Movie's classic resources.
     */
    static synchronized void configure(File assetRoot) {
        File next = assetRoot == null ? null : new File(assetRoot, "classic-webm");
        if (Objects.equals(root, next)) return;
        Hd2Movie.closeClassicResources140();
        metadata.clear();
        root = next;
    }

    /** Return the installed WebM for a supported SMK asset name, or null. */
    static synchronized File file(String smkAssetName) {
        if (root == null || smkAssetName == null) return null;
        // "GLUE\MainMenu\Multion.smk" becomes "glue/mainmenu/multion.webm".
        String relative = smkAssetName.replace('\\', '/').toLowerCase(Locale.ROOT)
                .replaceFirst("\\.smk$", ".webm");
        // Only glue, portrait and smk movies with safe relative paths are served.
        if (!relative.startsWith("glue/") && !relative.startsWith("portrait/")
                && !relative.startsWith("smk/") || !relative.endsWith(".webm")
                || relative.indexOf(':') >= 0 || relative.indexOf('\0') >= 0) return null;
        // The -1 limit keeps trailing empty parts, so doubled or trailing slashes are rejected as
        // well.
        for (String part : relative.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        if (relative.equals("glue/mainmenu/multion.webm")) {
            String locale = GameLocales149.tag(GameLocales149.textCode());
            // Keeps order and drops repeats: locale esmx tries esmx, eses, enus, while enus tries
            // only enus.
            java.util.LinkedHashSet<String> candidates = new java.util.LinkedHashSet<>();
            candidates.add(locale);
            if (locale.equals("esmx")) candidates.add("eses");
            if (locale.equals("eses")) candidates.add("esmx");
            candidates.add("enus");
            for (String candidateLocale : candidates) {
                File candidate = LocaleAvailability150.file(root.getParentFile(),
                        "locales/" + candidateLocale + "/assets/sd/" + relative);
                if (fitsMultiplayerButton(candidate)) return candidate;
            }
            // Fall back to the unlocalized asset.
            File legacy = new File(root, relative);
            return fitsMultiplayerButton(legacy) ? legacy : null;
        }
        // The first media file that passes the full-size cinematic check wins; if none does, the
        // plain file under root is returned when it exists.
        if (relative.startsWith("smk/"))
            for (File candidate : GameLocales149.mediaFiles(relative)) {
                try { infoCinematic149(candidate); return candidate; }
                catch (IllegalArgumentException ignored) {}
            }
        File file = new File(root, relative);
        return file.isFile() ? file : null;
    }

    private static boolean fitsMultiplayerButton(File candidate) {
        if (candidate == null || !candidate.isFile()) return false;
        try {
            Info info = info(candidate);
            return info.width <= 264 && info.height <= 167;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Uses the given asset root, not the configured one, and returns lowercased catalog names,
     * still ending in .smk, for each non-empty WebM found.
     */
    static Set<String> installedCinematics(File assetRoot) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (assetRoot == null) return result;
        for (String source : CinematicCatalog.names()) {
            String relative = source.replace('\\', '/').toLowerCase(Locale.ROOT);
            File file = new File(assetRoot, "classic-webm/"
                    + relative.replaceFirst("\\.smk$", ".webm"));
            if (file.isFile() && file.length() > 0) result.add(relative);
        }
        return result;
    }

    static synchronized Info info(File file) { return info(file, false); }
    static synchronized Info infoCinematic149(File file) { return info(file, true); }
    /**
     * The key includes length, modification time and size mode, so a rewritten file or a cinematic
     * check gets its own entry. Only the first 256 KiB are scanned, and failures are not cached.
     */
    private static Info info(File file, boolean fullSize) {
        String key = file.getAbsolutePath() + ':' + file.length() + ':' + file.lastModified()
                + ':' + fullSize;
        Info cached = metadata.get(key);
        if (cached != null) return cached;
        Info parsed = new Info();
        try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
            int length = (int)Math.min(stream.length(), 256 * 1024L);
            byte[] prefix = new byte[length]; stream.readFully(prefix);
            scan(prefix, 0, length, 0, parsed);
            // ticks 90.5 with the default scale of 1,000,000 gives 90.5, stored as duration 91; a
            // missing duration leaves ticks 0 and fails the lower bound.
            double seconds = parsed.ticks * parsed.scale / 1_000_000d;
            if (parsed.width < 1 || parsed.height < 1 || parsed.width > (fullSize ? 4096 : 1024)
                    || parsed.height > (fullSize ? 2160 : 768) || !Double.isFinite(seconds)
                    || seconds < 1 || seconds > 601_000)
                throw new IOException("Invalid original movie dimensions or duration");
            parsed.duration = (int)Math.ceil(seconds);
        } catch (IOException error) { throw new IllegalArgumentException("Invalid original WebM", error); }
        // get() does not reorder a LinkedHashMap, so the oldest insertion is evicted first.
        if (metadata.size() >= 64) metadata.remove(metadata.keySet().iterator().next());
        metadata.put(key, parsed); return parsed;
    }

    /**
     * Leading zero bits in the first byte give the width. For bytes 0x42 0x86 a size drops the
     * marker bit, giving 646, while an id keeps it, giving 0x4286. A size with all value bits set,
     * such as 0xff, returns -1 for unknown.
     */
    private static long vint(byte[] data, int[]offset, int limit, boolean id) throws IOException {
        if (offset[0] >= limit) throw new IOException("Truncated WebM header");
        int first = data[offset[0]++] & 0xff; int mask = 0x80, width = 1;
        while (width <= 8 && (first & mask) == 0) { mask >>>= 1; width++; }
        if (width > (id ? 4 : 8) || width - 1 > limit - offset[0])
            throw new IOException("Invalid WebM integer");
        long value = id ? first : first & (mask - 1);
        for (int i = 1; i < width; i++) value = (value << 8) | (data[offset[0]++] & 0xff);
        return !id && value == (1L << (7 * width)) - 1 ? -1 : value;
    }

    /**
     * Big-endian unsigned over at most eight bytes; an empty range gives 0.
     */
    private static long integer(byte[] data, int offset, int end) throws IOException {
        if (end - offset > 8) throw new IOException("Invalid WebM number");
        long value = 0; while (offset < end) value = (value << 8) | (data[offset++] & 0xff); return value;
    }

    /**
     * Descends into the master ids up to depth 6; a recognized element seen later overwrites an
     * earlier value.
     */
    private static void scan(byte[] data, int offset, int end, int depth, Info info) throws IOException {
        if (depth > 6) throw new IOException("Invalid WebM nesting");
        int[] cursor = new int[]{offset};
        while (cursor[0] < end) {
            int id = (int)vint(data, cursor, end, true);
            long size = vint(data, cursor, end, false);
            int dataOffset = cursor[0];
            boolean master = id == 0x18538067 || id == 0x1549a966 || id == 0x1654ae6b || id == 0xae || id == 0xe0;
            // Stop at the first cluster; everything needed precedes it.
            if (id == 0x1f43b675) return;
            // Only the 0x18538067 element is clamped to the end of the buffer, because only a
            // prefix was read; any other bad size stops this level.
            if (size < 0 || size > end - dataOffset) { if (id == 0x18538067) size = end - dataOffset; else return; }
            int dataEnd = dataOffset + (int)size; cursor[0] = dataEnd;
            if (master) scan(data, dataOffset, dataEnd, depth + 1, info);
            else if (id == 0x2ad7b1) info.scale = integer(data, dataOffset, dataEnd);
            else if (id == 0x4489) {
                long raw = integer(data, dataOffset, dataEnd);
                // Four bytes are read as a float and eight as a double; other sizes leave ticks
                // unchanged.
                if (size == 4) info.ticks = Float.intBitsToFloat((int)raw);
                else if (size == 8) info.ticks = Double.longBitsToDouble(raw);
            } else if (id == 0xb0) info.width = (int)integer(data, dataOffset, dataEnd);
            else if (id == 0xba) info.height = (int)integer(data, dataOffset, dataEnd);
        }
    }

    /**
     * scale stays 1,000,000 when the header omits it.
     */
    static final class Info {
        int width, height, duration; private long scale = 1_000_000; private double ticks;
    }
}
