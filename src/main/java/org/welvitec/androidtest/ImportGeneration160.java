/*
 * Tracks whether an installation directory holds a receipt proving a data import at the required
 * revision, and guards imports that would need one. committed writes the receipt once an import
 * finishes. current reads it back and rejects anything not in the exact three-line ASCII form.
 * explanation builds the message shown while the receipt is missing. requireSuitable and
 * validatePrepared run earlier: they refuse a graphics-only import from a full-installation
 * source, and they refuse a prepared candidate that lacks the space background pack or the locale
 * file.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

final class ImportGeneration160 {
    /**
     * Every new receipt records this value, and current accepts nothing lower, so raising it makes
     * all older receipts fail.
     */
    static final int REQUIRED_REVISION = 2;
    static final String RECEIPT = "stardroid-import-revision.txt";
    private static final String MAGIC = "StarDroid asset import 1\n";

    /**
     * A null installation counts as current, so callers without an installation are never told to
     * re-import.
     */
    static boolean current(File installation) {
        if (installation == null) return true;
        File receipt = new File(installation, RECEIPT);
        try {
            // Symlinks are not followed for the directory or the receipt. The 25-byte floor equals
            // the header length, and the 96-byte cap bounds the read.
            if (!Files.isDirectory(installation.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(receipt.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || receipt.length() < 25 || receipt.length() > 96) return false;
            String text = new String(Files.readAllBytes(receipt.toPath()), StandardCharsets.US_ASCII);
            if (!text.startsWith(MAGIC)) return false;
            // With limit -1, trailing empty strings are kept. A body of "2\ninstallation\n" after
            // the header splits into "2", "installation" and "", which gives exactly three fields
            // with an empty last one. A missing final newline gives two fields and fails.
            String[] fields = text.substring(MAGIC.length()).split("\n", -1);
            // The digit pattern forbids leading zeros and allows at most six digits, so parseInt
            // cannot overflow here.
            return fields.length == 3 && fields[0].matches("[1-9][0-9]{0,5}")
                    && Integer.parseInt(fields[0]) >= REQUIRED_REVISION
                    && (fields[1].equals("installation") || fields[1].equals("graphics"))
                    && fields[2].isEmpty();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Any one of the three markers marks the archive as a full installation, and a null archive
     * never is one.
     */
    static boolean installationSource(File archive) {
        return archive != null && (new File(archive, "source-build.info").exists()
                || new File(archive, "locale-info149.json").exists()
                || new File(archive, "classic-webm").isDirectory());
    }

    static void requireSuitable(File sourceArchive, boolean include) throws IOException {
        if (installationSource(sourceArchive) && !include) throw new IOException(
                "This graphics-only import would remove installed Classic and language assets. Select the folder containing Data and .build.info, or an archive containing both. A sprites-only archive cannot refresh its Classic space backgrounds and language assets. Your existing data and saves were kept.");
    }

    /**
     * Graphics-only imports are not checked. Otherwise both files must be regular and non-empty,
     * with caps of 512 MiB for the pack and 1 MiB for the locale file.
     */
    static void validatePrepared(File candidate, boolean include) throws IOException {
        if (!include) return;
        File planet = new File(candidate, "sd/tileset/platform.spk");
        File info = new File(candidate, "locale-info149.json");
        if (!Files.isRegularFile(planet.toPath(), LinkOption.NOFOLLOW_LINKS) || planet.length() < 1
                || planet.length() > (512L << 20)
                || !Files.isRegularFile(info.toPath(), LinkOption.NOFOLLOW_LINKS)
                || info.length() < 1 || info.length() > (1L << 20))
            throw new IOException("The installation did not provide the required Classic space background and language information. Import a complete StarCraft installation containing Data and .build.info. Your previous graphics were kept.");
    }

    static void committed(File installation, boolean includeInstallation) throws IOException {
        if (!Files.isDirectory(installation.toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Cannot record the completed data import.");
        File pending = new File(installation, RECEIPT + ".pending");
        File receipt = new File(installation, RECEIPT);
        // A leftover pending file or a symlinked receipt stops the write before anything is
        // created.
        if (Files.exists(pending.toPath(), LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(receipt.toPath()))
            throw new IOException("Invalid import receipt path.");
        try {
            try (FileOutputStream output = new FileOutputStream(pending)) {
                output.write((MAGIC + REQUIRED_REVISION + "\n"
                        + (includeInstallation ? "installation" : "graphics") + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
                // The bytes are synced before the rename, so the move publishes content already
                // flushed to the device.
                output.getFD().sync();
            }
            Files.move(pending.toPath(), receipt.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable failure) {
            try { Files.deleteIfExists(pending.toPath()); } catch (IOException ignored) {}
            throw failure;
        }
    }

    static String explanation(File archive) {
        // Three instructions are possible: all three MPQ files when no archive is known, the whole
        // installation when the archive has installation markers, and otherwise the MPQs plus the
        // graphics archive.
        return "StarDroid 1.9 requires a fresh import of your game data before playing.\n\n"
                + (archive == null ? "Re-import all three Classic game files: StarDat.mpq, BrooDat.mpq and Patch_rt.mpq. You can select them together or one at a time, or import a complete StarCraft installation."
                : installationSource(archive)
                ? "Import your complete StarCraft installation again: the folder containing Data and .build.info, or an archive containing both."
                : "Re-import StarDat.mpq, BrooDat.mpq and Patch_rt.mpq, plus your graphics archive. You can also import a complete StarCraft installation.")
                + "\n\nPlayer IDs, campaign progress, saves, replays, imported maps and settings are kept. The requirement clears only after the imports succeed.";
    }

    private ImportGeneration160() {}
}
