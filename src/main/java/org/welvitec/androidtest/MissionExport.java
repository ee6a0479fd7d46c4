/*
 * Builds one ZIP in the cache directory that holds a reduced bundle for every installed campaign
 * mission, plus a JSON manifest and a README. create walks CampaignCatalog.ALL and checks each
 * installed file with CampaignData.validate. writeMap then cuts each file down to the header, the
 * hash table, the block table and the one block holding scenario.chk. create streams that
 * temporary bundle into the outer archive and hashes it as it goes. copyEntry guards every copied
 * part with size limits and a CRC check, and put writes the small text entries. Any failure
 * deletes the partial output, so callers only ever receive a finished file.
 */
package org.welvitec.androidtest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MissionExport {
    static final String NAME = "StarDroid-Missions.zip";

    /**
     * Pairs the finished export file with the number of missions it contains; create never deletes
     * the file once it has returned it.
     */
    static final class Result {
        final File file;
        final int count;

        Result(File file, int count) {
            this.file = file;
            this.count = count;
        }
    }

    /**
     * Counts the catalog missions whose bundle file exists, taking entry[1] as the mission id; it
     * only checks that a regular file is there, not what it contains.
     */
    static int installedCount(File projectDir) {
        int count = 0;
        for (Object[] entry : CampaignCatalog.ALL) {
            String mpq = CampaignData.filename((String) entry[1]);
            if (ProjectFiles.existing(projectDir, mpq).isFile()) {
                count++;
            }
        }
        return count;
    }

    static Result create(File projectDir, File cacheDir) throws IOException {
        // Refusing here avoids building an archive with no missions at all; missions missing later
        // in the loop are only recorded under notInstalled.
        if (installedCount(projectDir) == 0) {
            throw new IOException("No mission maps are installed. Import your campaign files first.");
        }
        // complete stays false until the zip stream has closed cleanly, and the finally block
        // below deletes output in every other case.
        File output = File.createTempFile("mission-export-", ".zip", cacheDir);
        boolean complete = false;
        try {
            JSONArray entries = new JSONArray();
            JSONArray skipped = new JSONArray();
            try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(output)))) {
                for (Object[] campaign : CampaignCatalog.ALL) {
                    String mission = (String) campaign[1];
                    File source = ProjectFiles.existing(
                            projectDir, CampaignData.filename(mission));
                    // Missing missions are listed instead of failing the export: with 3 of 10 maps
                    // installed, the export still succeeds and names 7 missions in notInstalled.
                    if (!source.isFile()) {
                        skipped.put(mission);
                        continue;
                    }
                    // Each mission gets its own scratch bundle, which the finally below deletes
                    // whether or not the copy succeeded.
                    File bundle = File.createTempFile("mission-map-", ".zip", cacheDir);
                    try {
                        // validate returns the mission the file declares, so a file stored under
                        // another mission's name is rejected here instead of being exported under
                        // the wrong id.
                        String actual = CampaignData.validate(source);
                        if (!mission.equals(actual)) {
                            throw new IOException("Mission name does not match its file");
                        }
                        // The bundle is written and validated in full before it is streamed, so
                        // the outer entry never holds a half-built map.
                        writeMap(source, bundle, mission);
                        String entryName = "missions/" + CampaignData.filename(mission);
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        zip.putNextEntry(new ZipEntry(entryName));
                        try (InputStream in = new BufferedInputStream(
                                new FileInputStream(bundle))) {
                            byte[] buffer = new byte[1 << 16];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                zip.write(buffer, 0, read);
                                digest.update(buffer, 0, read);
                            }
                        }
                        zip.closeEntry();
                        StringBuilder hash = new StringBuilder();
                        for (byte b : digest.digest()) {
                            // Masking with 0xFF turns a negative byte such as -1 into 255 before
                            // formatting, giving "ff"; the 32 digest bytes become 64 hex
                            // characters.
                            hash.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
                        }
                        entries.put(new JSONObject()
                                .put("mission", mission)
                                .put("title", campaign[2])
                                .put("file", entryName)
                                .put("sha256", hash.toString()));
                    } catch (Exception e) {
                        // Any failure for one mission, including the name mismatch above, aborts
                        // the whole export with that mission's title (campaign[2]) in front of the
                        // cause; no partial export is produced.
                        throw new IOException("Could not export " + campaign[2]
                                + ": " + e.getMessage(), e);
                    } finally {
                        bundle.delete();
                    }
                }
                // The manifest is written after the loop so that it can list every exported entry
                // with its hash and every skipped mission.
                put(zip, "manifest.json", new JSONObject()
                        .put("format", "welvitec-mission-export-v1")
                        .put("mapsOnly", true)
                        .put("missions", entries)
                        .put("notInstalled", skipped)
                        .toString(2));
                // The count comes from entries, so it always matches the manifest and the count in
                // Result.
                put(zip, "README.txt",
                        "StarDroid mission maps\n\n"
                                + entries.length() + " installed campaign maps are included. Upload this ZIP to the project chat.\n"
                                + "Contains original map data, unit placements, alliances, briefing text and triggers.\n"
                                + "Voices, movies, core game archives, saves and personal settings are not included.\n\n"
                                + "Each missions/*.zip is an welvitec-mission-bundle-v1 containing only scenario.chk.\n"
                                + "Original compressed/encrypted MPQ bytes, offsets and tables are preserved.\n"
                                + "The source project's scripts/rebuild_mission_mpq.py can reconstruct each sparse MPQ.\n"
                                + "Use the scenario path in its manifest with an MPQ reader to extract scenario.chk.\n"
                                + "These map-only bundles are for inspection; keep the full installed bundles for play.\n");
            }
            // This is set only after try-with-resources has closed the ZipOutputStream, so a
            // failure while finishing the archive still leads to deletion.
            complete = true;
            return new Result(output, entries.length());
        } catch (JSONException e) {
            // JSON errors outside the per-mission loop, such as in building the manifest, become
            // IOException here; errors inside the loop were already wrapped above.
            throw new IOException("Could not write the mission list", e);
        } finally {
            if (!complete) {
                output.delete();
            }
        }
    }

    /**
     * Writes a map-only bundle from the full bundle at source. Its manifest keeps only the
     * scenario entry, and only the block that entry points to is copied, alongside the MPQ header
     * and both tables.
     */
    private static void writeMap(File source, File destination, String mission)
            throws Exception {
        try (ZipFile read = new ZipFile(source);
             ZipOutputStream output = new ZipOutputStream(
                     new BufferedOutputStream(new FileOutputStream(destination)))) {
            JSONObject original = new JSONObject(new String(NativeData.read(
                    read.getInputStream(read.getEntry("manifest.json")), 1 << 17),
                    "UTF-8"));
            JSONArray originalEntries = original.getJSONArray("entries");
            // Entry names are compared against this path ignoring case, so a different letter case
            // in the source manifest still matches.
            String path = CampaignCatalog.prefix(mission) + "staredit\\scenario.chk";
            JSONObject selected = null;
            for (int i = 0; i < originalEntries.length(); i++) {
                JSONObject entry = originalEntries.getJSONObject(i);
                if (entry.getString("name").equalsIgnoreCase(path)) {
                    // Two matching entries would leave the block choice ambiguous, so the bundle
                    // is rejected instead of one being picked.
                    if (selected != null) {
                        throw new IOException("Duplicate mission map");
                    }
                    selected = entry;
                }
            }
            if (selected == null) {
                throw new IOException("Mission map is missing");
            }
            JSONObject copied = new JSONObject();
            // selected.get throws JSONException if any of these fields is absent, and create turns
            // that into a failed export.
            for (String key : new String[] {
                    "name", "block", "offset", "packedSize", "size", "flags",
                    "hashSlots",
            }) {
                copied.put(key, selected.get(key));
            }
            JSONObject manifest = new JSONObject()
                    .put("format", "welvitec-mission-bundle-v1")
                    .put("mission", mission)
                    .put("entries", new JSONArray().put(copied));
            // These two sizes are carried over only when the source manifest has them.
            for (String key : new String[] { "archiveSize", "sourceSize" }) {
                if (original.has(key)) {
                    manifest.put(key, original.getLong(key));
                }
            }
            put(output, "manifest.json", manifest.toString(2));
            // The limits for each part are: header up to 32 bytes, each table up to 8 MiB, and the
            // data block up to 64 MiB.
            copyEntry(read, output, "header.bin", 32);
            copyEntry(read, output, "hash-table.bin", 8 << 20);
            copyEntry(read, output, "block-table.bin", 8 << 20);
            copyEntry(read, output, "blocks/" + selected.getInt("block") + ".bin",
                    64 << 20);
        }
        // This runs after try-with-resources has closed both archives, so it checks the complete
        // destination file; its return value is ignored and only a thrown error counts.
        CampaignData.validate(destination);
    }

    /**
     * Copies one entry byte for byte and checks both the declared size and the data. The entry
     * must exist, declare a size from 1 to maximum, and stream exactly that many bytes with a
     * matching CRC-32.
     */
    private static void copyEntry(
            ZipFile read, ZipOutputStream write, String name, long maximum)
            throws IOException {
        ZipEntry entry = read.getEntry(name);
        // getSize returns -1 when the size is unknown, and the lower bound rejects that as well.
        if (entry == null || entry.getSize() < 1 || entry.getSize() > maximum) {
            throw new IOException("Invalid " + name);
        }
        write.putNextEntry(new ZipEntry(name));
        CRC32 crc = new CRC32();
        long total = 0;
        try (InputStream input = read.getInputStream(entry)) {
            byte[] buffer = new byte[1 << 16];
            int amount;
            while ((amount = input.read(buffer)) != -1) {
                total += amount;
                // Checking inside the loop stops reading as soon as either limit is passed; a
                // header.bin that yields 33 bytes fails on the read that crosses 32.
                if (total > maximum || total > entry.getSize()) {
                    throw new IOException("Oversized " + name);
                }
                write.write(buffer, 0, amount);
                crc.update(buffer, 0, amount);
            }
        }
        // A short stream or changed data is caught here; closeEntry is skipped on failure because
        // the caller deletes the whole bundle.
        if (total != entry.getSize() || crc.getValue() != entry.getCrc()) {
            throw new IOException("Damaged " + name);
        }
        write.closeEntry();
    }

    private static void put(ZipOutputStream output, String name, String text)
            throws IOException {
        output.putNextEntry(new ZipEntry(name));
        output.write(text.getBytes("UTF-8"));
        output.closeEntry();
    }
}
