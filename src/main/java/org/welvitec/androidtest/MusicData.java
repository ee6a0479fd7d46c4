/*
 * Checks and installs an imported music archive: a ZIP with a JSON manifest, MPQ header and table
 * files, and one blocks/N.bin per track. validate reads the manifest under a byte cap, requires
 * the bundle format tag and the metadata parts, then checks every entry. Each entry's name must be
 * in names(), its block number must be unique, its sizes must match its block file, and the packed
 * sizes are summed against a limit. install moves the file into place only after validate passes.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicData {
    static final String NAME = "StarDroid-Music.zip";

    /**
     * Lists the 22 track paths a bundle may hold, in lowercase with backslash separators: four
     * mission tracks per race, such as music\zerg4.wav, and ten named tracks. Its size also caps
     * how many manifest entries are allowed.
     */
    static List<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (String race : new String[] { "terran", "protoss", "zerg" }) {
            for (int missionLevel = 1; missionLevel <= 4; missionLevel++) {
                names.add("music\\" + race + missionLevel + ".wav");
            }
        }
        for (String name : new String[] {
                "trdyroom", "prdyroom", "zrdyroom",
                "tvict", "pvict", "zvict",
                "tdefeat", "pdefeat", "zdefeat", "title",
        }) {
            names.add("music\\" + name + ".wav");
        }
        return names;
    }

    static void install(File source, File destination) throws IOException {
        // Validating first means an invalid import never replaces the installed file; ATOMIC_MOVE
        // throws instead of falling back to a copy when the move cannot be atomic.
        validate(source);
        Files.move(source.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    static void validate(File archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            // The archive may be at most 160 MiB and hold at most 32 entries.
            if (archive.length() > (160 << 20) || zip.size() > 32) {
                throw new IOException("Music import is too large.");
            }
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            if (manifestEntry == null || manifestEntry.getSize() < 1
                    || manifestEntry.getSize() > (128 << 10)) {
                throw new IOException("Missing music manifest.");
            }
            ByteArrayOutputStream manifestBuffer = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(manifestEntry)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Counting the bytes actually read enforces the 128 KiB limit even when the
                    // declared entry size is wrong.
                    if (manifestBuffer.size() + count > (128 << 10)) {
                        throw new IOException("Manifest too large.");
                    }
                    manifestBuffer.write(buffer, 0, count);
                }
            }
            JSONObject manifest = new JSONObject(
                    new String(manifestBuffer.toByteArray(), "UTF-8"));
            if (!"welvitec-music-bundle-v1".equals(manifest.getString("format"))) {
                throw new IOException("Invalid music format.");
            }
            for (String name : new String[] {
                    "header.bin", "hash-table.bin", "block-table.bin",
            }) {
                ZipEntry entry = zip.getEntry(name);
                // header.bin must be exactly 32 bytes, and each table from 1 byte to 8 MiB.
                if (entry == null || entry.getSize() < 1
                        || entry.getSize() > (8 << 20)
                        || (name.equals("header.bin") && entry.getSize() != 32)) {
                    throw new IOException("Missing MPQ metadata.");
                }
            }
            JSONArray entries = manifest.getJSONArray("entries");
            if (entries.length() < 1 || entries.length() > names().size()) {
                throw new IOException("Invalid music entries.");
            }
            Set<String> allowed = new HashSet<>(names());
            Set<Integer> blocks = new HashSet<>();
            long packedBytes = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                int block = entry.getInt("block");
                // Names are lowercased before lookup, so Music\Title.WAV is accepted; a block
                // number may appear only once and must lie in 0 to 524287.
                if (!allowed.contains(entry.getString("name").toLowerCase(Locale.ROOT))
                        || block < 0 || block > 0x7FFFF || !blocks.add(block)) {
                    throw new IOException("Invalid music entry.");
                }
                long packed = entry.getLong("packedSize");
                long size = entry.getLong("size");
                ZipEntry blockEntry = zip.getEntry("blocks/" + block + ".bin");
                if (packed < 1 || packed > (64 << 20) || size < 1
                        || size > (64 << 20) || blockEntry == null
                        || blockEntry.getSize() != packed) {
                    throw new IOException("Damaged music entry.");
                }
                packedBytes += packed;
                // The total is capped at 128 MiB, so even three entries near the 64 MiB limit fail
                // here.
                if (packedBytes > (128 << 20)) {
                    throw new IOException("Music import is too large.");
                }
            }
        } catch (JSONException e) {
            // Missing keys or wrong value types in the manifest all become one IOException.
            throw new IOException("Invalid music manifest.", e);
        }
    }
}
