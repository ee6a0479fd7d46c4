/*
 * Packs a set of named source files into one archive file. First it checks every entry and adds up
 * their sizes. Then it streams each file's data after a 32-byte header placeholder and records a
 * hash-table slot and a block entry for it. Last it appends both tables, encrypted, and rewrites
 * the header. A single reused SHA-256 digest compares each pass over a source, so any change
 * between the written bytes and a later re-read aborts the whole write and deletes the partial
 * archive.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the given installation files into a classic MPQ archive. File data is
 * stored raw, or zlib-compressed when requested and smaller, and is followed by
 * the encrypted hash and block tables. Each source file is re-checked after it
 * is written so that data changing during the import is rejected.
 */
final class InstallationArchive140 {
    static void write(File destination, Map<String, File> files, RemasteredPack.Progress progress) throws IOException {
        write(destination, files, progress, false);
    }

    static void write(File destination, Map<String, File> files, RemasteredPack.Progress progress, boolean compress)
            throws IOException {
        // Accepts 1 to 65,536 entries; the block count is stored in a 32-bit header field and the
        // count sizes the tables.
        if (files.isEmpty() || files.size() > 65_536) throw new IOException("Invalid classic installation file count.");
        TreeMap<String, File> normalized = new TreeMap<>();
        Map<String, Long> fileSizes = new HashMap<>();
        long futureArchiveSize32 = 0L;
        for (Map.Entry<String, File> entry : files.entrySet()) {
            String file = RemasteredPack.safePath(entry.getKey());
            File source = entry.getValue();
            // Names are normalized first, so two keys that normalize to the same path collide here
            // and are rejected, as are directory-like names.
            if (file.endsWith("/") || normalized.put(file, source) != null) {
                throw new IOException("Conflicting classic installation files.");
            }
            BasicFileAttributes attributes = attributes(source);
            long size = attributes.size();
            // Each file must be 1 byte to 512 MiB, and the running total may not pass 2^31. The
            // check subtracts size from the limit rather than adding to the total, so it cannot
            // overflow.
            if (!attributes.isRegularFile() || size < 1L || size > 512L << 20
                    || futureArchiveSize32 > 2_147_483_648L - size) {
                throw new IOException("Invalid or oversized classic installation file: " + file);
            }
            fileSizes.put(file, size);
            futureArchiveSize32 += size;
        }
        // Smallest power of two that is at least 4 and at least twice the file count; for 5 files,
        // 4 becomes 8, then 16. At most half the slots are ever used, so the probe loop always
        // ends.
        int hashEntries = 4;
        while (hashEntries < normalized.size() * 2) hashEntries <<= 1;
        byte[] hashTable = new byte[hashEntries * 16];
        byte[] blocks = new byte[normalized.size() * 16];
        byte[] header = new byte[32];
        // An all-0xFF slot means empty; the probe below checks the block-index word for this
        // value.
        Arrays.fill(hashTable, (byte) 0xFF);
        // Raw sizes bound the data, because compressed output is kept only when smaller than the
        // raw file.
        long archiveSize = futureArchiveSize32 + header.length + hashTable.length + blocks.length;
        if (archiveSize > 2_147_483_648L) throw new IOException("The classic installation archive is too large.");

        RemasteredPack.requireSpace(destination.getParentFile(), archiveSize);
        // Fails instead of overwriting an existing file, so the cleanup below only ever deletes a
        // file this call created.
        if (!destination.createNewFile()) {
            throw new IOException("Classic archive staging file already exists.");
        }
        try (RandomAccessFile out = new RandomAccessFile(destination, "rw")) {
            out.setLength(0L);
            // Zero placeholder that reserves the header space; the real header is written once the
            // table offsets are known.
            out.write(header);
            byte[] buffer = new byte[65_536];
            OutputStream raw = Channels.newOutputStream(out.getChannel());
            MessageDigest full = sha256();
            long progressBase = 0L;
            int blockIndex = 0;
            for (Map.Entry<String, File> entry : normalized.entrySet()) {
                String file = entry.getKey();
                File source = entry.getValue();
                BasicFileAttributes before = attributes(source);
                long expectedSize = fileSizes.get(file);
                long offset = out.getFilePointer();
                if (!before.isRegularFile() || before.size() != expectedSize) throw changed(file);
                int mask = hashEntries - 1;
                // Hash type 0 picks the starting slot, and types 1 and 2 are stored as the slot's
                // name check values.
                int slot = NativeData.hash(file, 0) & mask;
                // Linear probing until a slot with an empty block index is found.
                while (NativeData.u32(hashTable, slot * 16 + 12) != 0xFFFF_FFFFL) slot = (slot + 1) & mask;
                putInt(hashTable, slot * 16, NativeData.hash(file, 1));
                putInt(hashTable, slot * 16 + 4, NativeData.hash(file, 2));
                putInt(hashTable, slot * 16 + 8, 0);
                putInt(hashTable, slot * 16 + 12, blockIndex);

                boolean compressed = false;
                byte[] fullDigest;
                if (compress) {
                    // The type byte is written after offset is taken, so it counts in the packed
                    // size: a 1000-byte file deflating to 400 bytes packs as 401.
                    out.write(2); // Compression type byte: zlib.
                    Deflater deflater = new Deflater(6);
                    try {
                        // Not closed: closing would also close the archive's channel.
                        DeflaterOutputStream deflate = new DeflaterOutputStream(raw, deflater, 65_536);
                        fullDigest = writeFileData(source, file, expectedSize, deflate, full, buffer, progress,
                                progressBase, futureArchiveSize32);
                        deflate.finish();
                    } finally {
                        deflater.end();
                    }
                    long encodedSize = out.getFilePointer() - offset;
                    compressed = encodedSize < expectedSize;
                    if (!compressed) {
                        // Compression did not help, so store the file raw instead.
                        out.seek(offset);
                        // The second read must hash to the same value as the first, or the source
                        // changed between passes.
                        if (!Arrays.equals(fullDigest, writeFileData(source, file, expectedSize, raw, full,
                                buffer, progress, progressBase, futureArchiveSize32))) throw changed(file);
                    }
                } else {
                    fullDigest = writeFileData(source, file, expectedSize, raw, full, buffer, progress,
                            progressBase, futureArchiveSize32);
                }
                long packed = out.getFilePointer() - offset;
                // Offsets and sizes are at most 2^31, so they fit these 32-bit little-endian
                // fields read as unsigned.
                putInt(blocks, blockIndex * 16, (int) offset);
                putInt(blocks, blockIndex * 16 + 4, (int) packed);
                putInt(blocks, blockIndex * 16 + 8, (int) expectedSize);
                // The two block flag words differ only by 0x200, which marks compressed entries.
                putInt(blocks, blockIndex * 16 + 12, compressed ? 0x8100_0200 : 0x8100_0000);
                BasicFileAttributes after = attributes(source);
                if (!after.isRegularFile() || after.size() != expectedSize) throw changed(file);
                // If the size still matches but the timestamp or file identity moved, the file is
                // read again for its hash only, with no output.
                if (!before.lastModifiedTime().equals(after.lastModifiedTime())
                        || !java.util.Objects.equals(before.fileKey(), after.fileKey())) {
                    byte[] checkedFull = writeFileData(source, file, expectedSize, null, full, buffer, progress,
                            progressBase, futureArchiveSize32);
                    if (!Arrays.equals(fullDigest, checkedFull)) throw changed(file);
                }
                // Progress advances by raw sizes, matching the total passed to writeFileData.
                progressBase += expectedSize;
                blockIndex++;
            }
            int byteOffset = (int) out.getFilePointer();
            // Each table is encrypted with a key from hashing a fixed name, and both follow the
            // last file's data.
            out.write(NativeData.cipher(hashTable, NativeData.hash("(hash table)"), true));
            int blockOffset = (int) out.getFilePointer();
            out.write(NativeData.cipher(blocks, NativeData.hash("(block table)"), true));
            long finalSize32 = out.getFilePointer();
            // Truncates anything left past the block table, such as data abandoned after a rewind.
            out.setLength(finalSize32);
            putInt(header, 0, 0x1A51_504D);
            putInt(header, 4, header.length);
            putInt(header, 8, (int) finalSize32);
            putInt(header, 12, 0x30000);
            putInt(header, 16, byteOffset);
            putInt(header, 20, blockOffset);
            putInt(header, 24, hashEntries);
            putInt(header, 28, normalized.size());
            out.seek(0L);
            out.write(header);
            // Header and data are synced to the device before the method returns.
            out.getFD().sync();
        } catch (IOException | RuntimeException error) {
            // Any failure, including a detected change, removes the partial archive and then
            // rethrows the original error.
            destination.delete();
            throw error;
        }
    }

    private static BasicFileAttributes attributes(File file) throws IOException {
        // With links not followed, a symbolic link does not report as a regular file, so the
        // callers reject it.
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    private static IOException changed(String file) {
        return new IOException("Classic installation data changed during import: " + file);
    }


    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(error);
        }
    }

    /**
     * Streams one source into out, or only hashes it when out is null, and returns the digest.
     * digest() also resets the shared MessageDigest for the next call.
     */
    private static byte[] writeFileData(File source, String file, long expectedSize, OutputStream out,
            MessageDigest full, byte[] buffer, RemasteredPack.Progress progress, long progressBase,
            long totalExpected) throws IOException {
        long copied = 0L;
        try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops before copying bytes past the expected size; the subtraction form avoids
                // overflow.
                if (copied > expectedSize - read) throw changed(file);
                RemasteredPack.check(progress, "Preparing classic game data…", progressBase + copied, totalExpected);
                full.update(buffer, 0, read);
                if (out != null) out.write(buffer, 0, read);
                copied += read;
            }
        }
        // A file that ends early fails here, just as a file that grew fails in the loop.
        if (copied != expectedSize) throw changed(file);
        return full.digest();
    }

    private static void putInt(byte[] target, int offset, int value) {
        // Writes the value little-endian, least significant byte first.
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) (value >>> i * 8);
    }

    private InstallationArchive140() {}
}
