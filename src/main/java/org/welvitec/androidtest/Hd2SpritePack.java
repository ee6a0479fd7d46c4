/*
 * Stores imported HD2 sprite packs as "pack-" generation directories under a root and tracks the
 * active one through a small "current" pointer file, which names the mode (classic or hd2), the
 * directory and an optional remastered or carbot flag. Every reader goes through selection, which
 * parses that pointer. select rewrites the pointer atomically. install lands a ZIP on disk, checks
 * it, extracts only whitelisted main_NNN.anim files, has the caller's Validator confirm them,
 * switches the pointer and deletes the old generation, restoring the old pointer if anything fails
 * after the switch.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Hd2SpritePack {
    /**
     * Size limits: 16 MiB per extracted sprite, 128 MiB for all extracted sprites together and for
     * the downloaded ZIP, and at most 4096 ZIP entries.
     */
    private static final long MAX_FILE = 16L << 20;
    private static final long MAX_EXTRACTED = 128L << 20;
    private static final long MAX_ZIP = 128L << 20;
    private static final int MAX_ENTRIES = 4096;
    static final String STRUCTURE_SKINS = "presale-structure-skins";
    /**
     * Display names parallel to STRUCTURE_IMAGES: index i names the structure whose image ids are
     * in row i and whose bit is i in installedStructureSkins.
     */
    static final String[] STRUCTURE_NAMES = {"Korhal Command Center",
            "Char Hatchery, Lair and Hive", "Aiur Nexus"};
    /**
     * Image ids that must all be present as main_NNN.anim files in the skin directory for a
     * structure to count as installed.
     */
    private static final int[][] STRUCTURE_IMAGES = {{63, 276, 277},
            {70, 71, 72, 73, 74, 75}, {179, 181, 182}};

    /**
     * Runs on a fully extracted generation directory; install requires the returned count to equal
     * the number of sprites it extracted, otherwise the pack is rejected.
     */
    interface Validator {
        int validate(File generation) throws IOException;
    }

    static final class Selection {
        final File directory;
        final boolean enabled;
        final boolean carbot;

        private Selection(File directory, boolean enabled, boolean carbot) {
            this.directory = directory;
            this.enabled = enabled;
            // The carbot flag only holds when CarbotPack141 reports the directory as available, so
            // a pointer saying carbot still yields false for a directory without that data.
            this.carbot = carbot && CarbotPack141.available(directory);
        }

        /**
         * Returns the carbot render directory when carbot is on and one is reported, otherwise the
         * pack directory itself, which is null for an empty selection.
         */
        File renderDirectory() {
            File carbotDirectory = carbot ? CarbotPack141.renderDirectory(directory) : null;
            return carbotDirectory != null ? carbotDirectory : directory;
        }
    }

    /**
     * Any missing, oversized or malformed pointer, read failure or vanished directory yields an
     * empty selection with a null directory and both flags false, never an exception.
     */
    static Selection selection(File root) {
        File pointer = new File(root, "current");
        // The longest pointer select writes is 88 bytes ("classic\n", "pack-" plus 64 characters,
        // "\nremastered"), so anything over 96 bytes is rejected unread.
        if (!pointer.isFile() || pointer.length() > 96L) return new Selection(null, false, false);
        try {
            // The -1 limit keeps trailing empty strings, so a pointer ending in a newline gains an
            // extra empty line and fails the line-count check.
            String[] lines = new String(Files.readAllBytes(pointer.toPath()),
                    StandardCharsets.US_ASCII).split("\n", -1);
            // Accepts two or three lines: mode classic or hd2, a directory name of letters,
            // digits, underscore and dash only (so no path separators), and an optional remastered
            // or carbot flag.
            if ((lines.length != 2 && lines.length != 3)
                    || (!lines[0].equals("classic") && !lines[0].equals("hd2"))
                    || !lines[1].matches("pack-[A-Za-z0-9_-]{1,64}")
                    || (lines.length == 3 && !lines[2].equals("remastered")
                    && !lines[2].equals("carbot"))) return new Selection(null, false, false);
            File directory = new File(root, lines[1]);
            return directory.isDirectory()
                    ? new Selection(directory, lines[0].equals("hd2"),
                    lines.length == 3 && lines[2].equals("carbot"))
                    : new Selection(null, false, false);
        } catch (IOException e) {
            return new Selection(null, false, false);
        }
    }

    static File structureSkinDirectory(File root) {
        return new File(root, "hd2/anim/presale");
    }

    /**
     * Returns a bitmask where bit i is set when every image of STRUCTURE_IMAGES[i] exists as a
     * file of at least 344 bytes; only the second row complete gives 2, all three give 7.
     */
    static int installedStructureSkins(File root) {
        if (root == null) return 0;
        File skins = structureSkinDirectory(root);
        if (!skins.isDirectory()) return 0;
        int installed = 0;
        for (int structure = 0; structure < STRUCTURE_IMAGES.length; structure++) {
            boolean complete = true;
            for (int image : STRUCTURE_IMAGES[structure]) {
                File sprite = new File(skins, String.format(Locale.ROOT, "main_%03d.anim", image));
                if (!sprite.isFile() || sprite.length() < 344L) {
                    complete = false;
                    break;
                }
            }
            if (complete) installed |= 1 << structure;
        }
        return installed;
    }

    static File current(File root) { return selection(root).directory; }
    static boolean enabled(File root) { return selection(root).enabled; }

    static void select(File root, File directory, boolean enabled) throws IOException {
        // Keeps the carbot flag of the current pointer, though the four-argument select still
        // drops it if the new directory lacks Carbot data.
        select(root, directory, enabled, selection(root).carbot);
    }

    /**
     * Writes pending-pointer, syncs it to disk, then atomically renames it over current, so
     * readers see the old or the new pointer and never a partial one; the finally removes the
     * temporary file if writing or the move fails.
     */
    static void select(File root, File directory, boolean enabled, boolean carbot)
            throws IOException {
        boolean allowCarbot = carbot && CarbotPack141.available(directory);
        File pointer = new File(root, "pending-pointer");
        try {
            try (FileOutputStream out = new FileOutputStream(pointer)) {
                // Always writes three lines, recording remastered whenever carbot is off or
                // unavailable for this directory.
                out.write(((enabled ? "hd2\n" : "classic\n") + directory.getName()
                        + (allowCarbot ? "\ncarbot" : "\nremastered"))
                        .getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
            }
            Files.move(pointer.toPath(), new File(root, "current").toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            pointer.delete();
        }
    }

    /**
     * Both toggles rewrite the pointer for the pack already selected and refuse when none is
     * selected; they share the class lock with install.
     */
    static synchronized void setEnabled(File root, boolean enabled) throws IOException {
        Selection selection = selection(root);
        if (selection.directory == null) throw new IOException("Import Remastered graphics first.");
        select(root, selection.directory, enabled, selection.carbot);
    }

    static synchronized void setCarbot(File root, boolean enabled) throws IOException {
        Selection selection = selection(root);
        if (selection.directory == null) throw new IOException("Import Remastered graphics first.");
        if (enabled && !CarbotPack141.available(selection.directory)) throw new IOException(
                "Import the Carbot graphics from your StarCraft installation first.");
        select(root, selection.directory, selection.enabled, enabled);
    }

    /**
     * Maps ids to file names, e.g. 7 becomes main_007.anim; ids outside 0..999, which would not
     * fit three digits, or repeated ids throw, and the returned set is read-only.
     */
    static Set<String> supportedFiles(int[] imageIds) {
        Set<String> files = new HashSet<>();
        for (int id : imageIds) {
            if (id < 0 || id > 999
                    || !files.add(String.format(Locale.ROOT, "main_%03d.anim", id)))
                throw new IllegalArgumentException("Invalid HD2 image catalog");
        }
        return Collections.unmodifiableSet(files);
    }

    static int installedCount(File root, Set<String> files) {
        return countInstalledSprites(current(root), files);
    }

    /**
     * A null directory, as from an empty selection, counts zero.
     */
    static int countInstalledSprites(File directory, Set<String> files) {
        int count = 0;
        if (directory != null) {
            for (String file : files) if (new File(directory, file).isFile()) count++;
        }
        return count;
    }

    /**
     * Matching lowercases the whole path, so HD2/Anim/MAIN_007.ANIM resolves to main_007.anim;
     * names like main_007.anim hold no slash, so only files directly under hd2/anim/ match.
     */
    private static String supportedName(String path, Set<String> files) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("hd2/anim/")) return null;
        String name = lower.substring("hd2/anim/".length());
        return files.contains(name) ? name : null;
    }

    /**
     * Rejects entry names that are empty, over 512 characters, absolute, or contain a backslash,
     * colon, NUL, or a "." or ".." segment.
     */
    private static void checkPath(String path) throws IOException {
        if (path.isEmpty() || path.length() > 512 || path.startsWith("/")
                || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf('\0') >= 0)
            throw new IOException("Unsafe ZIP path.");
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) throw new IOException("Unsafe ZIP path.");
        }
    }

    /**
     * Returns the byte count and throws as soon as the running total exceeds limit, before that
     * chunk is written. With a CRC the bytes are also checksummed and the file is synced before
     * closing; the ZIP copy passes null and skips both.
     */
    private static long copy(InputStream in, File output, long limit, CRC32 crc)
            throws IOException {
        byte[] buffer = new byte[64 << 10];
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(output)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                total += n;
                if (total > limit) throw new IOException(
                        "HD2 ZIP or sprite exceeds its size limit.");
                out.write(buffer, 0, n);
                if (crc != null) crc.update(buffer, 0, n);
            }
            if (crc != null) out.getFD().sync();
        }
        return total;
    }

    /**
     * Little-endian reads, the byte order ZIP records use.
     */
    private static int u16(byte[] b, int o) {
        return (b[o] & 255) | ((b[o + 1] & 255) << 8);
    }

    private static long u32(byte[] b, int o) {
        return u16(b, o) | ((long) u16(b, o + 2) << 16);
    }

    /**
     * Reads the last 65,557 bytes (a 22-byte end record plus the largest possible 65,535-byte
     * comment), or the whole file if shorter.
     */
    private static void checkDirectory(File zip) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(zip, "r")) {
            int tail = (int) Math.min(65_557L, raf.length());
            byte[] end = new byte[tail];
            long start = raf.length() - tail;
            raf.seek(start);
            raf.readFully(end);
            // Search backwards for an end-of-central-directory record whose comment reaches the end.
            for (int record = tail - 22; record >= 0; record--) {
                if (u32(end, record) != 0x06054B50L
                        || record + 22 + u16(end, record + 20) != tail) continue;
                /**
                 * Requires a single-disk archive (both disk numbers zero), equal entry counts on
                 * this disk and in total, at most 4096 entries, a directory of at most 2 MiB, and
                 * directory offset plus size landing exactly where the end record starts.
                 */
                if (u32(end, record + 4) != 0 || u16(end, record + 10) > MAX_ENTRIES
                        || u16(end, record + 10) != u16(end, record + 8)
                        || u32(end, record + 12) > 2L << 20
                        || u32(end, record + 16) + u32(end, record + 12) != start + record)
                    throw new IOException("Unsupported or oversized ZIP directory.");
                return;
            }
        }
        throw new IOException("Incomplete or invalid ZIP file.");
    }

    static synchronized int install(File root, InputStream in, Set<String> files, Validator checker)
            throws IOException {
        Files.createDirectories(root.toPath());
        Selection previousSelection = selection(root);
        File previous = previousSelection.directory;
        ImportGeneration160.requireSuitable(previous, false);
        // Deletes every other pack- directory except the active one, including generations left by
        // an interrupted install, before a new one is created.
        File[] leftovers = root.listFiles();
        if (leftovers == null) throw new IOException("Cannot open sprite storage.");
        for (File child : leftovers) {
            if (!child.getName().startsWith("pack-") || child.equals(previous)) continue;
            removeGeneration(child);
        }
        File zip = new File(root, "pending.zip");
        File generation = Files.createTempDirectory(root.toPath(), "pack-").toFile();
        boolean selected = false;
        boolean ready = false;
        try {
            // The whole upload lands in pending.zip first, because ZipFile needs a file;
            // checkDirectory runs before ZipFile parses it.
            copy(in, zip, MAX_ZIP, null);
            checkDirectory(zip);
            Map<String, ZipEntry> entries = new LinkedHashMap<>();
            try (ZipFile archive = new ZipFile(zip)) {
                if (archive.size() > MAX_ENTRIES) throw new IOException("Too many files in HD2 ZIP.");
                long extracted = 0;
                // First pass only validates: every entry path is checked even if then ignored, and
                // kept sprites must declare 1 byte to 16 MiB each and at most 128 MiB together.
                // Names are lowercased, so case variants of one sprite count as duplicates.
                for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    checkPath(entry.getName());
                    String name = supportedName(entry.getName(), files);
                    if (name == null || entry.isDirectory()) continue;
                    if (entries.put(name, entry) != null)
                        throw new IOException("Duplicate sprite: " + name);
                    if (entry.getSize() <= 0 || entry.getSize() > MAX_FILE)
                        throw new IOException("Empty or oversized sprite: " + name);
                    if ((extracted += entry.getSize()) > MAX_EXTRACTED)
                        throw new IOException("Extracted HD2 sprites exceed the pack size limit.");
                }
                // Second pass caps each copy at the declared size and requires the byte count and
                // CRC to match the entry header, so a header that misstates size or content fails
                // here.
                for (Map.Entry<String, ZipEntry> item : entries.entrySet()) {
                    ZipEntry entry = item.getValue();
                    CRC32 crc = new CRC32();
                    try (InputStream input = archive.getInputStream(entry)) {
                        if (copy(input, new File(generation, item.getKey()), entry.getSize(), crc)
                                != entry.getSize() || crc.getValue() != entry.getCrc())
                            throw new IOException("Damaged sprite: " + item.getKey());
                    }
                }
            }
            if (entries.isEmpty())
                throw new IOException("No supported sprites found under HD2/anim/.");
            // Nothing is selected yet, so a rejection here only needs the generation deleted.
            if (checker.validate(generation) != entries.size())
                throw new IOException("Invalid or unsupported HD2 sprite data.");
            // selected is set right after so the finally knows the pointer must be rolled back if
            // committed throws.
            select(root, generation, true);
            selected = true;
            ImportGeneration160.committed(generation, false);
            ready = true;
            // The old generation is deleted only after the new one is selected and committed.
            if (previous != null) removeGeneration(previous);
            return entries.size();
        } finally {
            zip.delete();
            // Restores the previous pointer, or removes it when there was none, then deletes the
            // new generation unless the pointer still names it, which happens when the restore
            // itself failed.
            if (!ready) {
                try {
                    // The pointer already names the new generation; put the old state back.
                    if (selected) {
                        if (previous != null) {
                            select(root, previous, previousSelection.enabled, previousSelection.carbot);
                        } else {
                            Files.deleteIfExists(new File(root, "current").toPath());
                        }
                    }
                } finally {
                    if (!generation.equals(current(root))) removeGeneration(generation);
                }
            }
        }
    }

    /**
     * Deletes depth first; a symbolic link to a directory is deleted as a link without visiting
     * its target.
     */
    static void removeGeneration(File generation) {
        if (generation.isDirectory() && !Files.isSymbolicLink(generation.toPath())) {
            File[] entries = generation.listFiles();
            if (entries != null) for (File entry : entries) removeGeneration(entry);
        }
        generation.delete();
    }

    private Hd2SpritePack() { }
}
