/*
 * Checks and installs zip content packs for the story screens and cinematics, and lists which
 * cinematic files an installed pack actually carries. validate opens the zip, reads manifest.json
 * under a hard byte cap, then checks the three metadata entries and every manifest entry against
 * the expected names from names and against the blocks/N.bin entries. install runs validate before
 * an atomic replace, so a pack reaches the destination path only after passing every check.
 * installedMovies reads the same manifest layout more loosely and never throws.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoryData {
    /**
     * Fixed file names in the pack directory; installedMovies probes MOVIES and EXP_MOVIES, the
     * two cinematic packs, in that order.
     */
    static final String NAME = "StarDroid-Story.zip";
    static final String MOVIES = "StarDroid-Cinematics.zip";
    static final String EXP_MOVIES = "StarDroid-Cinematics-BroodWar.zip";

    /**
     * Throws IOException with a user-facing message on the first failed check and returns normally
     * only when every check passes. JSON errors from missing or mistyped keys are rethrown as
     * IOException too, so callers handle a single exception type.
     */
    static void validate(File pack, boolean cinematic) throws IOException {
        // Whole-pack size budget of 768 MiB for a cinematic pack and 16 MiB for a story pack; the
        // same figure also caps the sum of packed entry sizes below.
        long maxSize = (cinematic ? 768L : 16L) * 1024L * 1024L;
        // Opening the zip first means a file that is not a readable zip fails here with an
        // IOException, before any size check runs.
        try (ZipFile zip = new ZipFile(pack)) {
            // zip.size() counts entries, not bytes.
            if (pack.length() > maxSize || zip.size() > 264) throw new IOException("Import is too large.");
            ZipEntry metaEntry = zip.getEntry("manifest.json");
            // getSize() returns -1 when the size is not recorded in the zip, and the lower bound
            // rejects that case.
            if (metaEntry == null || metaEntry.getSize() < 1L || metaEntry.getSize() > 128L * 1024L) {
                throw new IOException("Missing manifest.");
            }
            byte[] metaBytes;
            try (InputStream in = zip.getInputStream(metaEntry)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096]; int read;
                // The declared entry size can differ from the bytes actually inflated, so the loop
                // enforces the 128 KiB cap again on what it really reads.
                while ((read = in.read(chunk)) != -1) {
                    if (buffer.size() + read > 128 * 1024) throw new IOException("Manifest too large.");
                    buffer.write(chunk, 0, read);
                }
                metaBytes = buffer.toByteArray();
            }
            JSONObject meta = new JSONObject(new String(metaBytes, "UTF-8"));
            String expected = cinematic ? "welvitec-cinematic-bundle-v1" : "welvitec-story-bundle-v1";
            // getString throws JSONException when format is absent or not a string, which ends in
            // the 'Invalid content manifest.' message.
            if (!expected.equals(meta.getString("format"))) throw new IOException("Wrong content import.");
            for (String required : new String[]{"header.bin", "hash-table.bin", "block-table.bin"}) {
                ZipEntry entry = zip.getEntry(required);
                // header.bin must be exactly 32 bytes, while the two tables may be anywhere from 1
                // byte to 8 MiB.
                if (entry == null || entry.getSize() < 1L || entry.getSize() > 8L * 1024L * 1024L ||
                        required.equals("header.bin") && entry.getSize() != 32L) {
                    throw new IOException("Missing MPQ metadata.");
                }
            }
            // Mutable copy of the expected names: each match is removed, so a name listed twice in
            // the manifest fails on its second occurrence.
            Set<String> needed = new HashSet<>(names(cinematic));
            Set<Integer> seenBlocks = new HashSet<>();
            JSONArray entries = meta.getJSONArray("entries");
            // Requires at least one entry and no more entries than there are expected names; fewer
            // than all names is accepted, so a pack may hold a subset.
            if (entries.length() < 1 || entries.length() > needed.size()) {
                throw new IOException("Incomplete import. Choose the large original StarCraft.mpq.");
            }
            long packedTotal = 0L;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.getJSONObject(i);
                // Only lowercased, not slash-converted, so it matches the lowercase,
                // backslash-separated form that names returns.
                String name = item.getString("name").toLowerCase(Locale.ROOT);
                int block = item.getInt("block");
                // Rejects names that are not expected or were already consumed, block numbers
                // outside 0..524287, and a block number shared with an earlier entry.
                if (!needed.remove(name) || block < 0 || block > 524287 || !seenBlocks.add(block)) {
                    throw new IOException("Unexpected content entry.");
                }
                long packed = item.getLong("packedSize"), fileSize = item.getLong("size");
                // Per-entry cap: 128 MiB for cinematic files, 1 MiB for story files.
                long limit = cinematic ? 128L * 1024L * 1024L : 1024L * 1024L;
                ZipEntry block0 = zip.getEntry("blocks/" + block + ".bin");
                // The zip entry blocks/<block>.bin must exist and its recorded size must equal
                // packedSize exactly; for example, block 7 with packedSize 2048 needs a
                // blocks/7.bin entry of 2048 bytes.
                if (packed < 1L || packed > limit || fileSize < 1L || fileSize > limit ||
                        block0 == null || block0.getSize() != packed) {
                    throw new IOException("Damaged content entry.");
                }
                // The running sum is checked after each entry: with 600 KiB entries a story pack
                // passes 27 of them (about 15.8 MiB) and fails on the 28th (about 16.4 MiB).
                packedTotal += packed; if (packedTotal > maxSize) throw new IOException("Content import is too large.");
            }
        } catch (JSONException e) {
            throw new IOException("Invalid content manifest.", e);
        }
    }

    /**
     * Returns names of cinematic entries whose block file is present in either installed cinematic
     * pack. Missing packs, packs without a manifest or of another format, and unreadable or
     * malformed packs are skipped without an error. Names collected from a pack before a failure
     * stay in the set.
     */
    static java.util.Set<String> installedMovies(File packDir) {
        java.util.Set<String> names = new java.util.HashSet<>();
        String[] movies = {MOVIES, EXP_MOVIES};
        for (String name : movies) {
            File pack = ProjectFiles.existing(packDir, name);
            if (!pack.isFile()) continue;
            try (ZipFile zip = new ZipFile(pack)) {
                ZipEntry meta = zip.getEntry("manifest.json");
                if (meta == null) continue;
                JSONObject json;
                try (InputStream input = zip.getInputStream(meta)) {
                    json = new JSONObject(new String(NativeData.read(input, 128 * 1024), "UTF-8"));
                }
                // optString does not throw on a missing format; such a pack fails the equality
                // test and is skipped.
                if (!"welvitec-cinematic-bundle-v1".equals(json.optString("format"))) continue;
                JSONArray list = json.getJSONArray("entries");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Unlike validate, entries are not checked here for size or duplicates; the
                    // presence of the block entry alone counts.
                    if (zip.getEntry("blocks/" + item.getInt("block") + ".bin") != null) {
                        // Names are stored lowercase with forward slashes, unlike the backslash
                        // form that validate matches against.
                        names.add(item.getString("name").replace('\\', '/').toLowerCase(Locale.ROOT));
                    }
                }
            } catch (IOException | JSONException ignored) {
            }
        }
        return names;
    }

    /**
     * For story packs this is the fixed list of expected names, lowercase with backslash
     * separators. validate compares manifest names against it, so entries here must stay
     * lowercase. Arrays.asList returns a fixed-size list, which is why validate copies it into a
     * HashSet before removing names.
     */
    static List<String> names(boolean cinematic) {
        if (cinematic) return CinematicCatalog.names();
        return Arrays.asList(
                "rez\\epilog.txt", "rez\\epilogx.txt", "rez\\estp01.txt", "rez\\estp01x.txt",
                "rez\\estp02.txt", "rez\\estp02x.txt", "rez\\estp03.txt", "rez\\estp03x.txt",
                "rez\\estp04.txt", "rez\\estp04x.txt", "rez\\estp05.txt", "rez\\estp05x.txt",
                "rez\\estp06.txt", "rez\\estp06x.txt", "rez\\estp07.txt", "rez\\estp07x.txt",
                "rez\\estp08.txt", "rez\\estp08x.txt", "rez\\estp09.txt", "rez\\estp0t.txt", "rez\\estp10.txt",
                "rez\\estt01.txt", "rez\\estt01x.txt", "rez\\estt02.txt", "rez\\estt02x.txt",
                "rez\\estt03.txt", "rez\\estt03x.txt", "rez\\estt04.txt", "rez\\estt04x.txt",
                "rez\\estt05.txt", "rez\\estt05ax.txt", "rez\\estt05bx.txt", "rez\\estt06.txt",
                "rez\\estt06x.txt", "rez\\estt07.txt", "rez\\estt07x.txt", "rez\\estt08.txt",
                "rez\\estt08x.txt", "rez\\estt09.txt", "rez\\estt0t.txt", "rez\\estt10.txt",
                "rez\\estt11.txt", "rez\\estt12.txt", "rez\\estz01.txt", "rez\\estz01x.txt",
                "rez\\estz02.txt", "rez\\estz02x.txt", "rez\\estz03.txt", "rez\\estz03x.txt",
                "rez\\estz04.txt", "rez\\estz04x.txt", "rez\\estz05.txt", "rez\\estz05x.txt",
                "rez\\estz06.txt", "rez\\estz06x.txt", "rez\\estz07.txt", "rez\\estz07x.txt",
                "rez\\estz08.txt", "rez\\estz08x.txt", "rez\\estz09.txt", "rez\\estz09bx.txt",
                "rez\\estz09x.txt", "rez\\estz0t.txt", "rez\\estz10.txt", "rez\\estz10x.txt",
                "glue\\palpa\\blank.pcx", "glue\\palpa\\protossa.pcx", "glue\\palpa\\tfont.pcx",
                "glue\\palpax\\blank.pcx", "glue\\palpax\\tfont.pcx", "glue\\palpax\\xprotosa.pcx",
                "glue\\palpb\\blank.pcx", "glue\\palpb\\protossb.pcx", "glue\\palpb\\tfont.pcx",
                "glue\\palpbx\\blank.pcx", "glue\\palpbx\\tfont.pcx", "glue\\palpbx\\xprotosb.pcx",
                "glue\\palpc\\blank.pcx", "glue\\palpc\\protossc.pcx", "glue\\palpc\\tfont.pcx",
                "glue\\palpcx\\blank.pcx", "glue\\palpcx\\tfont.pcx", "glue\\palpcx\\xprotosc.pcx",
                "glue\\palta\\blank.pcx", "glue\\palta\\terrana.pcx", "glue\\palta\\tfont.pcx",
                "glue\\paltax\\blank.pcx", "glue\\paltax\\tfont.pcx", "glue\\paltax\\xterrana.pcx",
                "glue\\paltb\\blank.pcx", "glue\\paltb\\terranb.pcx", "glue\\paltb\\tfont.pcx",
                "glue\\paltbx\\blank.pcx", "glue\\paltbx\\tfont.pcx", "glue\\paltbx\\xterranb.pcx",
                "glue\\paltc\\blank.pcx", "glue\\paltc\\terranc.pcx", "glue\\paltc\\tfont.pcx",
                "glue\\paltcx\\blank.pcx", "glue\\paltcx\\tfont.pcx", "glue\\paltcx\\xterranc.pcx",
                "glue\\palza\\blank.pcx", "glue\\palza\\tfont.pcx", "glue\\palza\\zerga.pcx",
                "glue\\palzax\\blank.pcx", "glue\\palzax\\tfont.pcx", "glue\\palzax\\xzerga.pcx",
                "glue\\palzb\\blank.pcx", "glue\\palzb\\tfont.pcx", "glue\\palzb\\zergb.pcx",
                "glue\\palzbx\\blank.pcx", "glue\\palzbx\\tfont.pcx", "glue\\palzbx\\xzergb.pcx",
                "glue\\palzc\\blank.pcx", "glue\\palzc\\tfont.pcx", "glue\\palzc\\zergc.pcx",
                "glue\\palzcx\\blank.pcx", "glue\\palzcx\\tfont.pcx", "glue\\palzcx\\xzergc.pcx");
    }

    /**
     * Validation runs on the staged file before the move, so a failed check throws and leaves the
     * destination untouched. With ATOMIC_MOVE, Files.move throws when the two paths cannot be
     * moved atomically, for example across file systems, instead of falling back to a copy.
     */
    static void install(File staged, File destination, boolean cinematic) throws IOException {
        validate(staged, cinematic);
        Files.move(staged.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
