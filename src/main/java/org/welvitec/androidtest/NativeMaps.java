/*
 * Stages single map files or ZIP map packs from a stream into temporary files, checks each through
 * a caller's Validator, and installs it into a melee-maps folder under the SHA-256 of its bytes,
 * so identical maps collapse into one file. Sidecar files keyed by the same hash hold the display
 * name (.name), the history of source names (.names112), deletion tombstones (.deleted113) and
 * import markers (.imported171). The expected order is stage, then importMaps, which installs,
 * reports progress and always deletes the staged temporaries. list and label read the sidecars
 * back, with labels cached in a shared concurrent map. Bundled maps are checked against a manifest
 * hash and size, and a fixed set of retired bundled maps is hidden from the list unless the user
 * imported them.
 */
package org.welvitec.androidtest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class NativeMaps {
    /**
     * Most maps one stage call may produce from a ZIP; going past it aborts the whole pack.
     */
    static final int MAX_COUNT = 10000;
    /**
     * Caps all ZIP entries, maps or not, and is counted before any entry is read.
     */
    static final int MAX_ENTRIES = 50_000;
    /**
     * Per-map byte limit, checked on every chunk read and also applied to a bundled map's declared
     * size.
     */
    static final int MAX_MAP = 64 * 1024 * 1024;
    /**
     * Total uncompressed bytes read from one ZIP, including non-map entries that are only drained.
     */
    static final long MAX_BATCH = 8L * 1024 * 1024 * 1024;
    /**
     * Free space that must stay usable; storage enforces it before staging and again after each
     * MiB written.
     */
    static final long STORAGE_RESERVE = 64L * 1024 * 1024;
    /**
     * Display labels keyed by absolute map path, filled by install and label and removed by
     * delete113.
     */
    private static final Map<String, String> labels = new ConcurrentHashMap<>();

    /**
     * A staged temporary file plus the name shown to the user and the original name kept in the
     * source history; the two-argument constructor uses one name for both.
     */
    static final class Staged {
        final File file;
        final String name;
        final String sourceName112;

        Staged(File file, String name) {
            this(file, name, name);
        }

        Staged(File file, String name, String sourceName112) {
            this.file = file;
            this.name = name;
            this.sourceName112 = sourceName112;
        }
    }

    /**
     * check runs before install and installed runs after it; an exception from either counts the
     * item as rejected in importMaps.
     */
    interface Validator {
        void check(File map) throws Exception;
        default void installed(File map) throws Exception {}
    }

    /**
     * Receives handled and total item counts from importMaps, every 25 items and at the end.
     */
    interface Progress {
        void update(int current, int total);
    }

    /**
     * Receives the bytes read so far and the number of maps staged so far from stage.
     */
    interface ReadProgress {
        void update(long bytes, int maps);
    }

    /**
     * first is the first accepted destination, failure holds only the first rejection's message,
     * collection is the map list after the run, and installed holds each distinct destination once
     * even when several staged items have equal content.
     */
    static final class Imported {
        int accepted, rejected, duplicates;
        File first;
        String failure = "";
        List<File> collection;
        final List<File> installed = new ArrayList<>();
    }

    /**
     * Handles each staged item on its own, so one bad map does not stop the rest. Example: three
     * items where the second and third have equal bytes give accepted 3, duplicates 1 and two
     * entries in installed.
     */
    static Imported importMaps(List<Staged> staged, File dir, Validator validator,
            Progress progress) {
        Imported imported = new Imported();
        // Snapshot of the collection before importing; each new destination is added to it, so
        // later equal content also counts as a duplicate.
        Set<File> existing = new HashSet<>(list(dir));
        Set<File> installedInSession = new HashSet<>();
        try {
            for (Staged item : staged) {
                try {
                    validator.check(item.file);
                    // Moves rather than copies, since the staged file is thrown away afterwards
                    // anyway.
                    File installed = install(item, dir, true);
                    validator.installed(installed);
                    if (imported.first == null) imported.first = installed;
                    if (!existing.add(installed)) imported.duplicates++;
                    if (installedInSession.add(installed)) imported.installed.add(installed);
                    imported.accepted++;
                } catch (Exception e) {
                    imported.rejected++;
                    // Only the first failure is reported; later ones are only counted.
                    if (imported.failure.isEmpty()) {
                        String detail = e.getMessage();
                        // Exceptions without a usable message fall back to their class name.
                        if (detail == null || detail.trim().isEmpty()) {
                            detail = e.getClass().getSimpleName();
                        }
                        // Prefers the original entry name and turns control characters into spaces
                        // so the message stays on one line.
                        String name = (item.sourceName112 != null ? item.sourceName112 : item.name)
                                .replaceAll("[\\p{Cntrl}]", " ");
                        // Keeps the tail, where the file name is, at 180 characters in all: a
                        // 200-character name becomes "..." plus its last 177 characters.
                        if (name.length() > 180) name = "..." + name.substring(name.length() - 177);
                        imported.failure = name + ": " + detail;
                    }
                } finally {
                    // Deletes the temporary whether the item failed or not; after a successful
                    // rename the delete simply finds nothing.
                    item.file.delete();
                }
                int handled = imported.accepted + imported.rejected;
                // Example: with 60 items, updates fire at 25, 50 and 60.
                if (handled % 25 == 0 || handled == staged.size()) {
                    progress.update(handled, staged.size());
                }
            }
        } finally {
            // Second sweep covers items the loop never reached when it exits early, for example
            // when the progress callback throws.
            for (Staged item : staged) item.file.delete();
        }
        // Relisted after installing so the caller sees the new maps in label order.
        imported.collection = list(dir);
        return imported;
    }

    /**
     * Throws when the volume holding the directory has under 64 MiB usable.
     */
    static void storage(File directory) throws IOException {
        if (directory.getUsableSpace() < STORAGE_RESERVE) {
            throw new IOException("Not enough storage to import maps.");
        }
    }

    /**
     * Case-insensitive extension test in the root locale, so the result does not depend on the
     * device language.
     */
    static boolean isMap(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".scm") || lower.endsWith(".scx");
    }

    static List<Staged> stage(InputStream source, String sourceName, File dir) throws IOException {
        return stage(source, sourceName, dir, null);
    }

    /**
     * Copies either one map or every .scm/.scx entry of a ZIP into temporary files in dir and
     * returns them in stream order. On any IOException every temporary created so far is deleted
     * before rethrowing, so the caller owns the files only on success.
     */
    static List<Staged> stage(InputStream source, String sourceName, File dir,
            ReadProgress progress) throws IOException {
        List<Staged> staged = new ArrayList<>();
        try (BufferedInputStream input = new BufferedInputStream(source)) {
            storage(dir);
            // Peeks two bytes and rewinds, so detection consumes nothing from either branch.
            input.mark(4);
            int first = input.read();
            int second = input.read();
            input.reset();
            // ZIP archives start with "PK".
            if (first == 'P' && second == 'K') {
                long total = 0;
                int count = 0;
                ZipInputStream zip = new ZipInputStream(input);
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Counted before the entry type is known, so a pack of only directories or
                    // other files still hits the limit.
                    if (++count > MAX_ENTRIES) {
                        throw new IOException("Too many entries in map pack.");
                    }
                    // Directories and non-map entries are still read fully below, so their bytes
                    // count toward the batch limit.
                    boolean map = !entry.isDirectory() && isMap(entry.getName());
                    if (map && staged.size() >= MAX_COUNT) {
                        throw new IOException("Import up to " + MAX_COUNT + " maps at once.");
                    }
                    // Created and added to staged before any data is written so the catch block
                    // can delete it if copying fails.
                    File temporary = map ? File.createTempFile("map-import-", ".scx", dir) : null;
                    if (map) {
                        // Backslashes become slashes first so a path written on either system
                        // reduces to its last component; the full entry name is kept as the source
                        // name.
                        String zipName = entry.getName().replace('\\', '/');
                        String safeName = new File(zipName).getName();
                        staged.add(new Staged(temporary, safeName, entry.getName()));
                    }
                    long entryBytes = 0;
                    try (OutputStream output = map
                            ? new FileOutputStream(temporary) : new ByteArrayOutputStream(0)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            total += read;
                            entryBytes += read;
                            if (total > MAX_BATCH) {
                                throw new IOException("Map pack exceeds 8 GiB.");
                            }
                            if (map && entryBytes > MAX_MAP) {
                                throw new IOException("Map exceeds 64 MB.");
                            }
                            // True when this chunk reached or crossed a MiB boundary: entryBytes
                            // going from 1,040,000 to 1,105,536 after a 65,536-byte read leaves
                            // 56,960, below 65,536, so space is checked once per MiB rather than
                            // per chunk.
                            if (map && (entryBytes % (1024 * 1024)) < read) {
                                storage(dir);
                            }
                            if (map) output.write(buffer, 0, read);
                            // Same boundary test on the running total limits byte progress to
                            // about once per MiB.
                            if (progress != null && (total % (1024 * 1024)) < read) {
                                progress.update(total, staged.size());
                            }
                        }
                    }
                    zip.closeEntry();
                    // Reports after every map and every 25th entry, so packs with many non-map
                    // entries still show progress.
                    if (progress != null && (count % 25 == 0 || map)) {
                        progress.update(total, staged.size());
                    }
                }
                // A readable ZIP with no maps is an error, not an empty result.
                if (staged.isEmpty()) {
                    throw new IOException("No .scm or .scx maps in this ZIP.");
                }
            } else {
                // Without a ZIP signature only the caller's file name decides whether the stream
                // is accepted; the contents are left to the Validator.
                if (!isMap(sourceName)) throw new IOException("Choose a .scm, .scx, or ZIP map pack.");
                File temporary = File.createTempFile("map-import-", ".scx", dir);
                staged.add(new Staged(temporary, sourceName));
                try (OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_MAP) throw new IOException("Map exceeds 64 MB.");
                        if ((total % (1024 * 1024)) < read) storage(dir);
                        output.write(buffer, 0, read);
                        if (progress != null && (total % (1024 * 1024)) < read) {
                            progress.update(total, 1);
                        }
                    }
                    // Final update so the reported total is exact even when the last chunk crossed
                    // no MiB boundary.
                    if (progress != null) progress.update(total, 1);
                }
            }
            return staged;
        } catch (IOException e) {
            for (Staged item : staged) item.file.delete();
            throw e;
        }
    }

    /**
     * Copies instead of moving, leaving the staged file in place, and records the import for
     * retired bundles.
     */
    static File install(Staged staged, File dir) throws Exception {
        return install(staged, dir, false);
    }

    /**
     * Installs one map shipped with the app after checking it against its manifest hash and size.
     * Returns null when the user deleted that map, and the existing file, without reading the
     * source, when one of the declared size is already there.
     */
    static File installBundled(InputStream source, String name, String sha256, long size, File dir,
            File temporary) throws IOException {
        // The name must be a bare map file name and the hash 64 lowercase hex digits, the same
        // form install uses for file names.
        if (!isMap(name) || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || !sha256.matches("[0-9a-f]{64}") || size < 1 || size > MAX_MAP) {
            throw new IOException("Invalid bundled map manifest.");
        }
        File destination = new File(new File(dir, "melee-maps"), sha256 + ".scx");
        File tombstone = new File(destination.getParentFile(), sha256 + ".deleted113");
        // A tombstone left by delete113 keeps a deleted bundled map from coming back.
        if (tombstone.isFile()) return null;
        // Only the size is compared, since the file name already equals the content hash when
        // install wrote it.
        if (destination.isFile() && destination.length() == size) return destination;
        // Checks the temporary volume, where the copy is staged, not the maps directory.
        storage(temporary);
        File staged = File.createTempFile("bundled-map-", ".scx", temporary);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (OutputStream output = new FileOutputStream(staged)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    copied += read;
                    // Stops as soon as the stream runs past the declared size instead of copying
                    // an oversized source in full.
                    if (copied > size) throw new IOException("Bundled map exceeds its declared size.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            if (copied != size) throw new IOException("Bundled map is truncated.");
            // Formats the digest exactly as install does, so a match means install will pick this
            // same destination.
            StringBuilder hash = new StringBuilder();
            for (byte value : digest.digest()) {
                hash.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
            }
            if (!sha256.equals(hash.toString())) throw new IOException("Bundled map checksum differs.");
            // A wrong-size file at the destination has to go first because install skips writing
            // when the destination already exists.
            if (destination.isFile() && destination.length() != size && !destination.delete()) {
                throw new IOException("Cannot replace incomplete bundled map.");
            }
            // Moves the verified copy and records the manifest name as its source, without marking
            // it as a user import, so retired bundled copies stay hideable.
            return install(new Staged(staged, name), dir, true, false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot install bundled map.", e);
        } finally {
            // Removes the staged copy when install fell back to copying or anything failed.
            staged.delete();
        }
    }

    /**
     * When move is true the staged file is renamed into place if possible, which removes it from
     * its staging location.
     */
    static File install(Staged staged, File dir, boolean move) throws Exception {
        return install(staged, dir, move, true);
    }

    /**
     * Names the stored map by the lowercase hex SHA-256 of its bytes, so installing equal content
     * twice reuses one file while still updating its name sidecars.
     */
    private static File install(Staged staged, File dir, boolean move,
            boolean recordImportedBundle) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(staged.file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder identity = new StringBuilder();
        // value & 0xff turns the signed byte into 0 to 255 so each byte prints as exactly two hex
        // digits; -1 becomes ff.
        for (byte value : digest.digest()) {
            identity.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        }
        File mapsDir = new File(dir, "melee-maps");
        if (!mapsDir.isDirectory() && !mapsDir.mkdirs()) {
            throw new IOException("Cannot save maps.");
        }
        File destination = new File(mapsDir, identity + ".scx");
        // Existing content is never rewritten; only the metadata below changes.
        if (!destination.isFile()) {
            // Rename can fail, for example across volumes, so copying is the fallback whether or
            // not move was requested.
            if (!move || !staged.file.renameTo(destination)) {
                // The copy goes to a pending file in the maps folder and is then moved over, so
                // the hash name never points at a partly written map.
                File copied = File.createTempFile("map-", ".pending", mapsDir);
                try {
                    Files.copy(staged.file.toPath(), copied.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    Files.move(copied.toPath(), destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    copied.delete();
                }
            }
        }
        // Runs before the .name file below is rewritten, so on a re-import the previous display
        // name is also folded into the history.
        rememberSource112(destination, staged.sourceName112);
        String normalizedName = staged.name.replace('\\', '/');
        // Keeps only the last path component: "packs\a\Map.scm" becomes "Map.scm".
        normalizedName = normalizedName.substring(normalizedName.lastIndexOf('/') + 1);
        Files.write(new File(mapsDir, identity + ".name").toPath(), normalizedName.getBytes("UTF-8"));
        labels.put(destination.getAbsolutePath(),
                normalizedName.replaceFirst("(?i)\\.(scm|scx)$", ""));
        if (recordImportedBundle) BundledMapRetirement171.imported(destination);
        // Importing a map again undoes an earlier deletion tombstone.
        new File(mapsDir, identity + ".deleted113").delete();
        return destination;
    }

    /**
     * Returns recorded source names oldest first. A damaged or oversized .names112 file gives no
     * history rather than an error, and the .name content, when present and not already listed, is
     * put at the front.
     */
    static List<String> sourceNames112(File map) {
        List<String> names = new ArrayList<>();
        File sourceFile = new File(map.getParentFile(), map.getName().replace(".scx", ".names112"));
        if (sourceFile.isFile() && sourceFile.length() <= 256 * 1024) {
            try (DataInputStream input = new DataInputStream(new FileInputStream(sourceFile))) {
                // Fixed header value written by rememberSource112; any other value marks the file
                // invalid.
                if (input.readInt() != 0x4e533132) throw new IOException("Invalid map source metadata");
                int count = input.readInt();
                // Same bound rememberSource112 keeps when writing: at most 128 names.
                if (count < 0 || count > 128) throw new IOException("Invalid map source count");
                for (int index = 0; index < count; index++) {
                    String value = input.readUTF();
                    if (value.length() > 2048) throw new IOException("Invalid map source name");
                    names.add(value);
                }
                // Trailing bytes also invalidate the whole file.
                if (input.read() != -1) throw new IOException("Unexpected map source metadata");
            } catch (IOException e) {
                // Clears partial results so a bad file never contributes only some of its names.
                names.clear();
            }
        }
        File legacy = new File(map.getParentFile(), map.getName().replace(".scx", ".name"));
        // Files over 8192 bytes are skipped, and a read error leaves the list as it was.
        if (legacy.isFile() && legacy.length() <= 8192) {
            try {
                String fallback = new String(Files.readAllBytes(legacy.toPath()), "UTF-8");
                if (!names.contains(fallback)) names.add(0, fallback);
            } catch (IOException e) {
            }
        }
        return names;
    }

    /**
     * Moves the given name to the end of the history as the newest, drops the oldest beyond 128,
     * and replaces the file through a pending file so readers never see a half-written list. Names
     * over 2048 characters are skipped because sourceNames112 would reject the whole file on
     * reading one.
     */
    private static void rememberSource112(File map, String name) throws IOException {
        if (name == null || name.length() > 2048) return;
        List<String> names = sourceNames112(map);
        names.remove(name);
        names.add(name);
        while (names.size() > 128) names.remove(0);
        File sourceFile = new File(map.getParentFile(), map.getName().replace(".scx", ".names112"));
        File pending = File.createTempFile("map-source-", ".pending", map.getParentFile());
        try {
            try (DataOutputStream output = new DataOutputStream(new FileOutputStream(pending))) {
                output.writeInt(0x4e533132);
                output.writeInt(names.size());
                for (String value : names) output.writeUTF(value);
            }
            Files.move(pending.toPath(), sourceFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            pending.delete();
        }
    }

    /**
     * Newest recorded source name, or the stored file name when there is no history; null gives an
     * empty string.
     */
    static String sourceName112(File map) {
        if (map == null) return "";
        List<String> names = sourceNames112(map);
        return names.isEmpty() ? map.getName() : names.get(names.size() - 1);
    }

    /**
     * Hashes any file the way install does to find whether that content is already saved,
     * returning its newest source name or an empty string when it is not.
     */
    static String savedSourceName112(File dir, File source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder identity = new StringBuilder();
        for (byte value : digest.digest()) {
            identity.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        }
        File saved = new File(new File(dir, "melee-maps"), identity + ".scx");
        return saved.isFile() ? sourceName112(saved) : "";
    }

    /**
     * Null stands for the entry list puts first and gets a fixed label. Otherwise the cache is
     * tried, then the .name file; a successful read is cached, while a failed read returns the
     * file name uncached so a later call retries.
     */
    static String label(File selected) {
        if (selected == null) return "Weave";
        Map<String, String> labels = NativeMaps.labels;
        String cached = labels.get(selected.getAbsolutePath());
        if (cached != null) return cached;
        try {
            File nameFile = new File(selected.getParentFile(),
                    selected.getName().replace(".scx", ".name"));
            cached = new String(Files.readAllBytes(nameFile.toPath()), "UTF-8")
                    .replaceFirst("(?i)\\.(scm|scx)$", "");
            labels.put(selected.getAbsolutePath(), cached);
            return cached;
        } catch (Exception e) {
            return selected.getName();
        }
    }

    /**
     * Sorts saved maps by label ignoring case, hides retired bundled copies, and always puts null
     * at index 0, so the result is never empty; a missing maps folder gives just [null].
     */
    static List<File> list(File dir) {
        List<File> official = new ArrayList<>();
        File mapsDir = new File(dir, "melee-maps");
        File[] files = mapsDir.listFiles((file, name) -> name.endsWith(".scx"));
        if (files != null) {
            for (File file : files) {
                // hidden may hash the whole file, but only for names found in the retired table.
                if (!BundledMapRetirement171.hidden(dir, file)) official.add(file);
            }
            Collections.sort(official,
                    (left, right) -> label(left).compareToIgnoreCase(label(right)));
        }
        official.add(0, null);
        return official;
    }

    /**
     * True only for a 64-hex-digit .scx name whose canonical path lies directly in dir's
     * melee-maps folder and which is not a symbolic link; resolution errors count as not owned.
     */
    static boolean owns113(File dir, File map) {
        if (map == null || !map.getName().matches("[0-9a-f]{64}\\.scx")) return false;
        try {
            File canonicalDir = dir.getCanonicalFile();
            File mapsDir = new File(canonicalDir, "melee-maps");
            // Comparing the folder with its canonical form rejects a melee-maps that resolves
            // somewhere else, such as through a link.
            return mapsDir.getCanonicalFile().equals(mapsDir)
                    && map.getCanonicalFile().equals(new File(mapsDir, map.getName()))
                    && !Files.isSymbolicLink(map.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * length and modified are the values the caller saw when the map was selected; a mismatch
     * means the file changed since, and nothing is deleted.
     */
    static void delete113(File dir, File map, long length, long modified) throws IOException {
        if (!owns113(dir, map)) throw new IOException("Only imported app maps can be deleted.");
        if (!map.isFile() || map.length() != length || map.lastModified() != modified) {
            throw new IOException("The map collection changed. Select the map again.");
        }
        String hash = map.getName().substring(0, 64);
        // The tombstone is placed, by moving an empty temporary file, before the map is removed,
        // so a bundled copy is not reinstalled even if deletion stops midway.
        File marker = new File(map.getParentFile(), hash + ".deleted113");
        File temporaryMarker = File.createTempFile("map-delete-", ".pending", map.getParentFile());
        try {
            Files.move(temporaryMarker.toPath(), marker.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporaryMarker.delete();
        }
        // When the map cannot be removed the tombstone is withdrawn so the map is not treated as
        // deleted.
        if (!map.delete()) {
            marker.delete();
            throw new IOException("Cannot delete map: " + label(map));
        }
        // Sidecars go after the map itself; a missing one is not an error.
        for (String extension : new String[] { ".name", ".names112", ".catalog113", ".imported171" }) {
            Files.deleteIfExists(new File(map.getParentFile(), hash + extension).toPath());
        }
        labels.remove(map.getAbsolutePath());
    }

    /**
     * Hides a fixed set of bundled maps, each row giving content hash, bundled name and byte size,
     * unless the user imported that exact content themselves.
     */
    private static final class BundledMapRetirement171 {
        private static final String[][] RETIRED = {
            { "bcf7fac3c705f06baa9a9df1fae67ed230af62a0c56448ca8e917016c4ade1ed",
                "EclecticDefense_v1.scx", "117479" },
            { "9e59842aca140d1c72927ea6dc326c31d0b30727365d21b1e6c7f71d2b7c8749",
                "TerranObstacleCourse_v1.scx", "103645" },
            { "f40b753e5622717b7471debe8315b21c37d8c8cb56682550c89cf452ca36cacf",
                "ZergObstacleCourse_v1.scx", "57887" },
            { "3ff729c8fd4e3bb83e7e610c5ae91cd3dc9c24eb8561c8a3342765eb48d6f8d8",
                "StarDroid_UmsNamesTextCarrierLab.scx", "31734" },
            { "4bd9bbc66a3244b3e8c00f577a271ed2e506b6d5dc7ac2d0467f659ce97a4b08",
                "StarDroid_UmsLightsStackingLab.scx", "31588" },
        };

        /**
         * Matches only on the hash-derived file name; content is verified separately in hidden.
         */
        private static String[] entry(File map) {
            for (String[] row : RETIRED) {
                if (map.getName().equals(row[0] + ".scx")) return row;
            }
            return null;
        }

        /**
         * Empty marker file whose presence means the user imported this content.
         */
        private static File marker(File map) {
            return new File(map.getParentFile(), map.getName().replace(".scx", ".imported171"));
        }

        /**
         * True only when at least one name sidecar exists and every name in them equals the
         * bundled name. Links, oversized files, bad headers, empty lists, trailing bytes or read
         * errors all give false, which keeps the map visible.
         */
        private static boolean originalAliases(File map, String source) {
            String hash = map.getName().substring(0, 64);
            File originals = new File(map.getParentFile(), hash + ".names112");
            File alias = new File(map.getParentFile(), hash + ".name");
            try {
                boolean hasCurrentAliases = false;
                if (Files.exists(originals.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isRegularFile(originals.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)
                            || originals.length() > 256 * 1024) return false;
                    try (DataInputStream input = new DataInputStream(new FileInputStream(originals))) {
                        if (input.readInt() != 0x4e533132) return false;
                        int count = input.readInt();
                        if (count < 1 || count > 128) return false;
                        for (int index = 0; index < count; index++) {
                            if (!source.equals(input.readUTF())) return false;
                        }
                        if (input.read() != -1) return false;
                    }
                    hasCurrentAliases = true;
                }
                if (Files.exists(alias.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isRegularFile(alias.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)
                            || alias.length() > 8192
                            || !source.equals(new String(Files.readAllBytes(alias.toPath()), "UTF-8"))) {
                        return false;
                    }
                    hasCurrentAliases = true;
                }
                return hasCurrentAliases;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Every test must pass to hide a map: a retired hash name, ownership, no import marker,
         * the recorded size, only the bundled name as source, and last a full SHA-256 equal to the
         * row's hash. The cheap tests run first so hashing happens only for likely matches.
         */
        static boolean hidden(File dir, File map) {
            String[] row = entry(map);
            if (row == null || !owns113(dir, map)) return false;
            if (Files.exists(marker(map).toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)
                    || map.length() != Long.parseLong(row[2])) return false;
            if (!originalAliases(map, row[1])) return false;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(map)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                StringBuilder identity = new StringBuilder();
                for (byte value : digest.digest()) {
                    identity.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
                }
                return identity.toString().equals(row[0]);
            } catch (IOException | java.security.NoSuchAlgorithmException e) {
                return false;
            }
        }

        /**
         * Called from install for user imports; for a retired hash it places an empty marker by
         * moving a temporary file, so the map stays listed from then on.
         */
        static void imported(File map) throws IOException {
            if (entry(map) == null) return;
            File pending = File.createTempFile("map-import-origin-", ".pending", map.getParentFile());
            try {
                Files.move(pending.toPath(), marker(map).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                pending.delete();
            }
        }
    }
}
