/*
 * Keeps up to six save slots, each a ZIP holding the game snapshot, the mission map and a JSON
 * manifest, written through AtomicFile so a slot is replaced whole or left as it was. write checks
 * its inputs and copies the map either whole or, above MAP_LIMIT, through a sparse plan from
 * NativeMapArchive. It records SHA-256 digests and byte counts in the manifest, which is written
 * last. info and read first call recover so any backup is restored, then validate the manifest
 * again; read checks the snapshot and map against the recorded digests and sizes and returns a
 * Loaded whose close deletes the extracted map copy.
 */
package org.welvitec.androidtest;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/*
 * Self-contained saves keep every runtime artifact readable on its own: manifest, map, and
 * the native snapshot. The map may be stored sparse; its logical size and digest are checked
 * when the map is reconstructed.
 */
final class NativeSaves {
    /**
     * Slot indexes run from 0 to 5, while file names are one-based, so index 0 is stored as
     * slot-1.obwsave.
     */
    static final int SLOTS = 6;
    /**
     * Maps larger than this (256 MiB) are saved sparse as format 2; on read, the stored map entry
     * of either format must also fit within it.
     */
    static final int MAP_LIMIT = 256 * 1024 * 1024;
    static final int STATE_LIMIT = 64 * 1024 * 1024;
    private final File directory;

    NativeSaves(File files) { directory = new File(files, "saves"); }

    /**
     * Rejects out-of-range indexes before touching the disk and creates the saves folder on
     * demand, so every caller gets an AtomicFile in an existing folder.
     */
    private AtomicFile slot(int index) throws IOException {
        if (index < 0 || index >= SLOTS) throw new IOException("Invalid save slot");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create saves folder");
        return new AtomicFile(new File(directory, "slot-" + (index + 1) + ".obwsave"));
    }

    // Opening through AtomicFile restores any backup before exposing the base file.
    private File recover(int index) throws IOException {
        AtomicFile file = slot(index);
        // The stream is opened only for its restoring side effect and closed at once; nothing is
        // read from it.
        InputStream ignored = file.openRead();
        if (ignored != null) ignored.close();
        return file.getBaseFile();
    }

    JSONObject info(int index) throws Exception {
        try (ZipFile zip = new ZipFile(recover(index))) {
            return metadata(zip);
        }
    }

    /**
     * The manifest is capped at 128 KiB and validated before any other entry is read.
     */
    private static JSONObject metadata(ZipFile zip) throws Exception {
        JSONObject info = new JSONObject(new String(read(zip, "manifest.json", 128 * 1024), "UTF-8"));
        validate(info);
        return info;
    }

    /**
     * Format 1 stores the map whole and format 2 stores it sparse. A mission code of 0 skips the
     * catalog and nested mission checks. A positive code must match the nested mission object's
     * code, race and catalog id. Race must be 0 to 2 and frame must not be negative.
     */
    private static void validate(JSONObject i) throws Exception {
        int format = i.getInt("format");
        if (format != 1 && format != 2) throw new IOException("Unsupported saved game version");
        int code = i.getInt("missionCode"), race = i.getInt("race");
        if ((code != 0 && !CampaignCatalog.supported(code)) || race < 0 || race > 2 || i.getInt("frame") < 0)
            throw new IOException("Invalid save details");
        if (code > 0 && (i.getJSONObject("mission").getInt("code") != code || i.getJSONObject("mission").getInt("race") != race))
            throw new IOException("Mission details do not match");
        if (code > 0 && !CampaignCatalog.id(code).equals(i.getJSONObject("mission").getString("id")))
            throw new IOException("Mission identity does not match");
    }

    static String digest(byte[] data) throws Exception {
        return hex(sha().digest(data));
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters;
     * Locale.ROOT keeps the digits ASCII in any locale.
     */
    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static MessageDigest sha() throws Exception { return MessageDigest.getInstance("SHA-256"); }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /**
     * The snapshot must be 40 bytes to 64 MiB and the map file at least 32 bytes. Every check runs
     * before startWrite, so a rejected save never disturbs the slot's current contents.
     */
    void write(int index, JSONObject metadata, byte[] state, File mapFile) throws Exception {
        if (state == null || state.length < 40 || state.length > STATE_LIMIT)
            throw new IOException("Invalid game snapshot");
        if (mapFile == null || !mapFile.isFile()) throw new IOException("Mission map is unavailable. Reload the mission and try again.");
        if (mapFile.length() < 32) throw new IOException("Mission map is incomplete");
        // Example: a 300 MiB map exceeds MAP_LIMIT, so inspect builds a plan and the entry becomes
        // map.sparse with format 2; a 10 MiB map is streamed as map.mpq with format 1.
        NativeMapArchive.Plan sparse = mapFile.length() > MAP_LIMIT ? NativeMapArchive.inspect(mapFile, MAP_LIMIT) : null;
        // Round-tripping through toString gives a separate object, so the keys added below never
        // reach the caller's metadata.
        JSONObject manifest = new JSONObject(metadata.toString());
        manifest.put("format", sparse == null ? 1 : 2);
        manifest.put("created", System.currentTimeMillis());
        manifest.put("stateSha256", digest(state));
        validate(manifest);
        AtomicFile store = slot(index);
        FileOutputStream out = null;
        try {
            out = store.startWrite();
            ZipOutputStream zip = new ZipOutputStream(out);
            try {
                zip.setLevel(Deflater.BEST_SPEED);
                entry(zip, "state.bin", state);
                zip.putNextEntry(new ZipEntry(sparse == null ? "map.mpq" : "map.sparse"));
                MessageDigest hash = sha(); long size = 0; byte[] buffer = new byte[65536]; int n;
                if (sparse != null) {
                    // The digest is computed in the same pass as the ZIP write.
                    NativeMapArchive.write(mapFile, sparse, new DigestOutputStream(zip, hash));
                    // For sparse saves, mapBytes records the stored plan size and mapLogicalBytes
                    // the rebuilt length; read checks both values.
                    size = sparse.bytes;
                    manifest.put("mapLogicalBytes", sparse.length);
                } else try (InputStream in = new FileInputStream(mapFile)) {
                    while ((n = in.read(buffer)) != -1) {
                        size += n;
                        // The limit is checked against the bytes actually read, not only against
                        // the earlier length() call.
                        if (size > MAP_LIMIT) throw new IOException("Map exceeds save limit");
                        hash.update(buffer, 0, n); zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
                manifest.put("mapSha256", hex(hash.digest()));
                manifest.put("mapBytes", size);
                // The manifest goes last so it can carry the map digest and size computed while
                // streaming.
                entry(zip, "manifest.json", manifest.toString().getBytes("UTF-8"));
                zip.finish(); zip.flush();
                // Syncing before finishWrite puts the data on disk before AtomicFile commits the
                // new file in place of the old one.
                out.getFD().sync();
                store.finishWrite(out);
                out = null;
            } finally {
                // Closing in finally releases the stream on every path; close errors are ignored,
                // including after a successful commit.
                try { zip.close(); } catch (IOException ignored) { }
            }
        } catch (Exception error) {
            // out is null after a successful finishWrite, so failWrite runs only when the write
            // never committed, and the previous slot file stays.
            if (out != null) store.failWrite(out);
            throw error;
        }
    }

    /**
     * The map is extracted to a temporary file in workDirectory; the caller owns the returned
     * Loaded and must close it to remove that file.
     */
    Loaded read(int index, File workDirectory) throws Exception {
        File mapTemp = null;
        try (ZipFile zip = new ZipFile(recover(index))) {
            JSONObject metadata = metadata(zip);
            byte[] state = read(zip, "state.bin", STATE_LIMIT);
            // The snapshot is checked before any temp file exists, so a damaged snapshot fails
            // without leaving anything behind.
            if (!digest(state).equals(metadata.getString("stateSha256"))) throw new IOException("Saved game is damaged");
            boolean sparse = metadata.getInt("format") == 2;
            ZipEntry map = zip.getEntry(sparse ? "map.sparse" : "map.mpq");
            // getSize returns -1 when the ZIP does not record a size, which fails the lower bound
            // here.
            if (map == null || map.getSize() < 32 || map.getSize() > MAP_LIMIT) throw new IOException("Saved map is damaged");
            mapTemp = File.createTempFile("saved-map-", ".mpq", workDirectory);
            MessageDigest hash = sha(); long size = 0; byte[] buffer = new byte[65536]; int n;
            if (sparse) try (InputStream in = new DigestInputStream(zip.getInputStream(map), hash)) {
                // restore rebuilds the full map into mapTemp and returns its logical length, while
                // the DigestInputStream hashes the stored sparse bytes. So size is then reset to
                // the entry size for the mapBytes check below.
                size = NativeMapArchive.restore(in, map.getSize(), MAP_LIMIT, mapTemp);
                if (size != metadata.getLong("mapLogicalBytes")) throw new IOException("Saved map is damaged");
                size = map.getSize();
            } else try (InputStream in = zip.getInputStream(map);
                        FileOutputStream out = new FileOutputStream(mapTemp)) {
                while ((n = in.read(buffer)) != -1) {
                    size += n; if (size > MAP_LIMIT) throw new IOException("Saved map is too large");
                    hash.update(buffer, 0, n); out.write(buffer, 0, n);
                }
                out.getFD().sync();
            }
            // Both formats meet here: the counted size and the hash must equal the manifest's
            // mapBytes and mapSha256.
            if (size != metadata.getLong("mapBytes") || !hex(hash.digest()).equals(metadata.getString("mapSha256")))
                throw new IOException("Saved map is damaged");
            return new Loaded(metadata, state, mapTemp);
        } catch (Exception error) {
            // Any failure deletes the partly extracted map so no temp file leaks.
            if (mapTemp != null) mapTemp.delete();
            throw error;
        }
    }

    /**
     * The size declared in the ZIP is checked first; NativeData.read with the same limit also
     * bounds the bytes actually read.
     */
    private static byte[] read(ZipFile zip, String name, int limit) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.getSize() < 0 || entry.getSize() > limit) throw new IOException("Missing or invalid " + name);
        try (InputStream in = zip.getInputStream(entry)) { return NativeData.read(in, limit); }
    }

    /**
     * Loaded owns the extracted map file, and close deletes it.
     */
    static final class Loaded implements AutoCloseable {
        final JSONObject info; final byte[] state; final File map;
        Loaded(JSONObject info, byte[] state, File map) { this.info = info; this.state = state; this.map = map; }
        @Override public void close() { map.delete(); }
    }
}
