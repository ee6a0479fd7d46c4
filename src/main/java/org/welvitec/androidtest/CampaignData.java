/*
 * Receives a mission bundle ZIP as a stream, stages it next to its destination, validates its
 * structure and only then moves it over the destination with an atomic replace. Validation reads a
 * size-capped JSON manifest, checks its mission id against CampaignCatalog, and checks three fixed
 * table files. It also requires one blocks/N.bin entry per manifest entry, whose size must equal
 * the declared packed size. install chains copy and validate so the final file is named after the
 * mission id. open later serves single whitelisted entries through the same byte-counting wrapper
 * that openEntry builds.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports and validates mission bundle ZIP archives.
 */
final class CampaignData {

    /**
     * Equals filename("terran01").
     */
    static final String NAME = "StarDroid-Terran01.zip";
    /**
     * This 160 MiB cap is enforced both on the bytes streamed in copy and on the file length
     * checked in validate.
     */
    private static final long MAX_BUNDLE = 160L * 1024L * 1024L;

    /** Copies the bundle to a temporary file, validates it and moves it into place. */
    static void copy(InputStream in, File out) throws IOException {
        // The staging file sits in the same directory as out, so the final atomic move stays on
        // one file system. If anything below throws, out is left untouched.
        File temp = new File(out.getPath() + ".import");
        try {
            try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                long copied = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    copied += read;
                    // The limit is checked before writing, so no byte past MAX_BUNDLE ever reaches
                    // the staging file.
                    if (copied > MAX_BUNDLE)
                        throw new IOException("Select a small mission export ZIP.");
                    outputStream.write(buffer, 0, read);
                }
            // Forces the bytes to storage before validation and the move, so a replaced bundle is
            // never swapped for a partly written file.
            outputStream.getFD().sync();
            }
            String selectedId = validate(temp);
            String targetName = ProjectFiles.currentName(out.getName());
            // The mission check applies only when the name obtained for out looks like a bundle
            // name. A staged campaign-install.zip fails the pattern and accepts any supported
            // mission. StarDroid-Terran01.zip accepts only a manifest naming terran01.
            if (targetName.matches("StarDroid-[A-Za-z0-9]+\\.zip")
                    && !targetName.equals(filename(selectedId)))
                throw new IOException("Wrong mission for this destination.");
            Files.move(temp.toPath(), out.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the staging file is gone and delete just returns false.
            // After a failure, delete removes the partial copy.
            temp.delete();
        }
    }

    /**
     * Returns the manifest's mission id once every check passes. Malformed JSON surfaces as
     * IOException like every other failure, and the archive-wide count and length limits are
     * checked before any entry is read.
     */
    static String validate(File bundle) throws IOException {
        try (ZipFile zip = new ZipFile(bundle)) {
            // Accepts at most 264 archive entries. The length check repeats copy's limit for
            // callers that pass a file directly.
            if (bundle.length() > MAX_BUNDLE || zip.size() > 264) throw new IOException("Mission ZIP is too large.");
            JSONObject manifestJson;
            // The manifest is capped at 128 KiB, both by its declared size and by the bytes
            // actually read, and is then decoded as UTF-8.
            try (InputStream manifest = openEntry(zip, "manifest.json", 128L * 1024L)) {
                ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
                byte[] manifestBuffer = new byte[4096];
                for (int read; (read = manifest.read(manifestBuffer)) != -1; )
                    manifestBytes.write(manifestBuffer, 0, read);
                manifestJson = new JSONObject(new String(manifestBytes.toByteArray(), "UTF-8"));
            }
            // Requires the format marker and a catalog-known mission. Because of this check,
            // CampaignCatalog.prefix cannot throw inside the loop below.
            if (!"welvitec-mission-bundle-v1".equals(manifestJson.getString("format"))
                    || !CampaignCatalog.supported(manifestJson.getString("mission")))
                throw new IOException("This is not a supported mission export.");
            String requestedMission = manifestJson.getString("mission");
            // header.bin must be exactly 32 bytes, and each table file must be between 1 byte and
            // 8 MiB. An entry whose size the archive does not record reports -1 and fails these
            // checks.
            require(zip, "header.bin", 32);
            bounded(zip, "hash-table.bin", 8L * 1024L * 1024L);
            bounded(zip, "block-table.bin", 8L * 1024L * 1024L);
            JSONArray entries = manifestJson.getJSONArray("entries");
            if (entries.length() < 1 || entries.length() > 256)
                throw new IOException("Invalid mission entries.");
            HashSet<Integer> blocks = new HashSet<>();
            boolean hasChk = false;
            long packedTotal = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                int block = entry.getInt("block");
                // Names are lower-cased first, so case in the manifest does not matter. With
                // mission terran01, every name must start with campaign\terran\terran01\staredit\.
                String name = entry.getString("name").toLowerCase(Locale.ROOT);
                String prefix = CampaignCatalog.prefix(requestedMission) + "staredit\\";
                if (!name.startsWith(prefix)) throw new IOException("Unexpected mission filename.");
                String relative = name.substring(prefix.length());
                // The rest of the name must be exactly scenario.chk, or wav\ plus 1 to 80
                // characters from lower-case letters, digits, space, underscore, apostrophe and
                // hyphen, followed by .wav. No further backslash or dot can appear before .wav.
                if (!relative.matches("(?:scenario\\.chk|wav\\\\[a-z0-9 _'-]{1,80}\\.wav)"))
                    throw new IOException("Unexpected mission filename.");
                if (name.endsWith("scenario.chk")) hasChk = true;
                // Block numbers must lie in 0..524287 and be distinct. HashSet.add returns false
                // on a repeat, so two entries naming the same block are rejected.
                if (block < 0 || block > 524287 || !blocks.add(block))
                    throw new IOException("Invalid mission block.");
                long packed = entry.getLong("packedSize");
                if (packed < 1 || packed > 64L * 1024L * 1024L)
                    throw new IOException("Mission entry is too large.");
                // Example: entries of 60, 50 and 30 MiB each pass the 64 MiB cap, but the running
                // total reaches 140 MiB on the third entry and the bundle is rejected.
                packedTotal += packed;
                if (packedTotal > 128L * 1024L * 1024L)
                    throw new IOException("Mission data is too large.");
                // Each entry's blocks/N.bin must have an uncompressed size exactly equal to its
                // packedSize.
                require(zip, "blocks/" + block + ".bin", packed);
            }
            // Bundles containing only wav entries are refused.
            if (!hasChk) throw new IOException("The mission map is missing.");
            return requestedMission;
        } catch (JSONException failed) {
            // Errors from parsing, or from a missing or mistyped key, become IOException with the
            // original as cause, so callers handle one exception type.
            throw new IOException("Invalid mission manifest: " + failed.getMessage(), failed);
        }
    }

    /**
     * Upper-cases only the first character: terran01 gives StarDroid-Terran01.zip, and expzerg04a
     * gives StarDroid-Expzerg04a.zip.
     */
    static String filename(String missionId) {
        return "StarDroid-" + Character.toUpperCase(missionId.charAt(0)) + missionId.substring(1)
                + ".zip";
    }

    /** Fully validates a complete ZIP archive before atomically replacing the existing one.
     * Any invalid import leaves the installed version in its original state. */
    static String install(InputStream source, File directory) throws IOException {
        // campaign-install.zip does not match the StarDroid pattern, so copy skips its destination
        // check here and the mission id alone chooses the target name.
        File importFile = new File(directory, "campaign-install.zip");
        try {
            copy(source, importFile);
            // Validated again on the moved file to obtain the id that names the target.
            String missionId = validate(importFile);
            File target = new File(directory, filename(missionId));
            Files.move(importFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return missionId;
        } finally {
            importFile.delete();
        }
    }

    /**
     * The declared uncompressed size must be between 1 and maximum; a missing entry or an
     * unrecorded size of -1 fails.
     */
    private static void bounded(ZipFile zip, String name, long maximum) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.getSize() < 1 || entry.getSize() > maximum)
            throw new IOException("Missing or invalid " + name);
    }

    /**
     * Demands an exact declared size, unlike bounded's range.
     */
    private static void require(ZipFile zip, String name, long size) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.getSize() != size)
            throw new IOException("Missing or damaged " + name);
    }

    /**
     * Checks the declared size first, then wraps the entry stream so the bytes actually delivered
     * are counted as well. Reading past maximum throws even if the declared size understated the
     * real data.
     */
    private static InputStream openEntry(ZipFile zip, String name, long maximum) throws IOException {
        bounded(zip, name, maximum);
        return new FilterInputStream(zip.getInputStream(zip.getEntry(name))) {
            private long total;

            // End of stream (-1) adds nothing, but the limit is still rechecked.
            private void count(int read) throws IOException {
                if (read > 0)
                    total += read;
                if (total > maximum)
                    throw new IOException("Mission entry exceeds its size limit.");
            }

            @Override
            public int read() throws IOException {
                int value = super.read();
                count(value < 0 ? 0 : 1);
                return value;
            }

            // FilterInputStream routes read(byte[]) through this form, so both bulk reads are
            // counted here.
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                count(read);
                return read;
            }
        };
    }

    /**
     * Serves only the fixed file names and blocks/N.bin, each capped at 64 MiB. The caller owns
     * the returned stream and must close it, which also closes the ZipFile.
     */
    static InputStream open(File bundle, String name) throws IOException {
        if (!name.equals("manifest.json") && !name.equals("header.bin")
                && !name.equals("hash-table.bin") && !name.equals("block-table.bin")
                && !name.matches("blocks/[0-9]+\\.bin")) {
            throw new IOException("Unknown mission resource.");
        }
        // The ZipFile stays open after this method returns, because the returned entry stream
        // reads from it.
        ZipFile zip = new ZipFile(bundle);
        try {
            InputStream entry = openEntry(zip, name, 64L * 1024L * 1024L);
            return new FilterInputStream(entry) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // Runs in finally so the archive is released even when closing the entry
                        // stream throws.
                        zip.close();
                    }
                }
            };
        } catch (IOException failed) {
            // If openEntry fails, no stream exists to close this ZipFile later, so it is closed
            // here before rethrowing.
            zip.close();
            throw failed;
        }
    }
}
