/*
 * Keeps a 28-byte ASCII receipt in the mpq folder: the 26-character MAGIC, one mask digit and a
 * newline, where bit i records that CORE[i] was imported. stage runs on an import's output folder,
 * ORs the bits of the core files staged there with the mask already under root, and writes the
 * merged receipt beside them. current is true only when all three bits are recorded and all three
 * files exist.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** Receipt recording which core MPQ files have been imported. */
final class CoreImport175 {
    private static final String MAGIC = "StarDroid core import 1.9\n";
    static final String RECEIPT = "mpq/stardroid-core-import.txt";
    static final String[] CORE = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};

    private CoreImport175() {}

    /**
     * Returns a mask of 1..7, or 0 for a missing, malformed or unreadable receipt; MAGIC followed
     * by 5 gives 5, meaning CORE[0] and CORE[2].
     */
    private static int read(File root) {
        File directory = new File(root, "mpq");
        File file = new File(root, RECEIPT);
        try {
            if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || file.length() != 28) return 0;
            String value = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.US_ASCII);
            if (!value.startsWith(MAGIC) || value.charAt(27) != '\n') return 0;
            int mask = value.charAt(26) - '0';
            return mask >= 1 && mask <= 7 ? mask : 0;
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Requires mask 7 plus each core file being a regular file of at least 32 bytes.
     */
    static boolean current(File root) {
        if (read(root) != 7) return false;
        for (String name : CORE) {
            File file = new File(root, "mpq/" + name);
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || file.length() < 32) return false;
        }
        return true;
    }

    static void stage(File root, File output) throws IOException {
        // Bit i is set when CORE[i] is staged in the output.
        int completed = 0;
        for (int index = 0; index < CORE.length; index++) {
            File file = new File(output, "mpq/" + CORE[index]);
            if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    && file.length() >= 32) completed |= 1 << index;
        }
        // With nothing staged, no receipt is written, so the one under root stays as it is.
        if (completed == 0) return;
        File receipt = new File(output, RECEIPT);
        if (Files.exists(receipt.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unexpected staged import receipt.");
        }
        try (FileOutputStream stream = new FileOutputStream(receipt)) {
            // For example, a recorded mask of 1 plus a staged BROODAT.MPQ (bit 1, value 2) writes
            // the digit 3.
            stream.write((MAGIC + (read(root) | completed) + '\n')
                    .getBytes(StandardCharsets.US_ASCII));
            stream.getFD().sync();
        }
    }
}
