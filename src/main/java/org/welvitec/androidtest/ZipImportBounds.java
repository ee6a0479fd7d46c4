/*
 * Checks a ZIP file's structure before import without extracting anything. It finds the
 * end-of-central-directory record in the file's tail and follows the Zip64 locator and record when
 * a classic field is saturated. It then walks each central directory header. Split archives, gaps
 * between directory and end record, encrypted entries, methods other than stored or deflate, and
 * entries that are neither plain files nor directories are rejected. Every failure throws
 * IOException.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class ZipImportBounds {
    private static final long MAX_DIRECTORY = 32L * 1024 * 1024;

    private ZipImportBounds() {}

    private static int short16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read built from two 16-bit halves and widened to long, so 0xffffffff
     * stays positive.
     */
    private static long uint32(byte[] bytes, int offset) {
        return (short16(bytes, offset) & 0xffffffffL)
            | ((short16(bytes, offset + 2) & 0xffffffffL) << 16);
    }

    /**
     * A value with the top bit set comes out negative and is rejected instead of being used as an
     * offset or count.
     */
    private static long uint64(byte[] bytes, int offset) throws IOException {
        long value = uint32(bytes, offset) | (uint32(bytes, offset + 4) << 32);
        if (value < 0L) throw invalid();
        return value;
    }

    private static IOException invalid() {
        return new IOException("The ZIP is incomplete or unsupported. Create a normal ZIP and try again.");
    }

    static void check(File file, int maxEntries, long maxLength) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            if (length < 22 || length > maxLength) throw invalid();
            // The record is 22 bytes plus a comment of at most 65535 bytes, so this tail holds any
            // valid record.
            int tailLength = (int) Math.min(length, 22 + 0xffff);
            byte[] tail = new byte[tailLength];
            long tailOffset = length - tailLength;
            input.seek(tailOffset);
            input.readFully(tail);

            // The last end-of-central-directory record whose comment reaches the end of the file
            int candidate = -1;
            for (int position = tailLength - 22; position >= 0; --position) {
                if (uint32(tail, position) != 0x06054b50L) continue;
                int commentLength = short16(tail, position + 20);
                if (position + 22 + commentLength != tailLength) continue;
                candidate = position;
                break;
            }
            // Nonzero disk numbers at offsets 4 and 6 mean a multi-disk archive.
            if (candidate < 0 || short16(tail, candidate + 4) != 0 || short16(tail, candidate + 6) != 0) {
                throw invalid();
            }

            long entryCount = short16(tail, candidate + 10) & 0xffffL;
            long directorySize = uint32(tail, candidate + 12);
            long directoryOffset = uint32(tail, candidate + 16);
            long endRecordOffset = tailOffset + candidate;

            // A saturated count, size or offset means the real value is in the Zip64 record, whose
            // 20-byte locator sits directly before the end record.
            if (entryCount == 0xffffL || short16(tail, candidate + 8) == 0xffff
                || directorySize == 0xffffffffL || directoryOffset == 0xffffffffL) {
                if (endRecordOffset < 20) throw invalid();
                byte[] locator = new byte[20];
                input.seek(endRecordOffset - locator.length);
                input.readFully(locator);
                // The locator must name disk 0 and a total of one disk.
                if (uint32(locator, 0) != 0x07064b50L || uint32(locator, 4) != 0L
                    || uint32(locator, 16) != 1L) throw invalid();

                long zip64EndOffset = uint64(locator, 8);
                // 56 bytes of the Zip64 record are read, so they must fit before the locator.
                if (zip64EndOffset > endRecordOffset - locator.length - 56) {
                    throw invalid();
                }
                byte[] zip64 = new byte[56];
                input.seek(zip64EndOffset);
                input.readFully(zip64);
                long zip64Size = uint64(zip64, 4);
                // The stored size excludes the 12-byte signature and size field, so the record
                // must end exactly where the locator starts; size 44 at offset 1000 ends at 1056.
                if (uint32(zip64, 0) != 0x06064b50L || zip64Size < 44 || zip64Size > 1024 * 1024
                    || zip64EndOffset + 12 + zip64Size != endRecordOffset - locator.length
                    || uint32(zip64, 16) != 0L || uint32(zip64, 20) != 0L) throw invalid();

                long zip64EntryCount = uint64(zip64, 32);
                // Total and per-disk Zip64 counts must agree, and any unsaturated classic field
                // must match its Zip64 value.
                if (uint64(zip64, 24) != zip64EntryCount
                    || (entryCount != 0xffffL && entryCount != zip64EntryCount)
                    || (short16(tail, candidate + 8) != 0xffff
                        && (short16(tail, candidate + 8) & 0xffffL) != zip64EntryCount)) {
                    throw invalid();
                }
                long zip64DirectorySize = uint64(zip64, 40);
                long zip64DirectoryOffset = uint64(zip64, 48);
                if ((directorySize != 0xffffffffL && directorySize != zip64DirectorySize)
                    || (directoryOffset != 0xffffffffL && directoryOffset != zip64DirectoryOffset)) {
                    throw invalid();
                }
                entryCount = zip64EntryCount;
                directorySize = zip64DirectorySize;
                directoryOffset = zip64DirectoryOffset;
                // From here the directory must end at the Zip64 record instead of the classic one.
                endRecordOffset = zip64EndOffset;
            } else if (entryCount != (short16(tail, candidate + 8) & 0xffffL)) {
                throw invalid();
            }

            if (entryCount > maxEntries || directorySize > MAX_DIRECTORY) {
                throw new IOException("The ZIP contains too many files or oversized file names.");
            }
            // The directory must sit immediately before the end record; size 300 with the end at
            // 1000 requires offset 700.
            if (directorySize > endRecordOffset || directoryOffset != endRecordOffset - directorySize) {
                throw invalid();
            }
            input.seek(directoryOffset);
            byte[] header = new byte[46];
            for (long entry = 0; entry < entryCount; ++entry) {
                long position = input.getFilePointer();
                // Each 46-byte header must fit before the end record.
                if (endRecordOffset - position < header.length) throw invalid();
                input.readFully(header);
                int nameLength = short16(header, 28);
                int extraLength = short16(header, 30);
                int commentLength = short16(header, 32);
                // Rejects a bad signature, empty names or names over 1024 bytes, entries starting
                // on another disk, the encryption flag, and methods other than stored or deflate.
                if (uint32(header, 0) != 0x02014b50L || nameLength == 0 || nameLength > 1024
                    || short16(header, 34) != 0
                    || (short16(header, 8) & 0x0001) != 0
                    || (short16(header, 10) != 0 && short16(header, 10) != 8)) {
                    throw invalid();
                }
                // The upper 16 bits of the external attributes hold the Unix mode; only no type,
                // regular file or directory passes.
                int type = (int) (uint32(header, 38) >>> 16) & 0xf000;
                if (type != 0 && type != 0x8000 && type != 0x4000) {
                    throw new IOException("Archive links and special files are not supported.");
                }
                // Skips the name, extra and comment fields without reading them.
                long next = position + header.length + nameLength + extraLength + commentLength;
                if (next > endRecordOffset) throw invalid();
                input.seek(next);
            }
            // Landing exactly on the end record proves the declared directory size matches the
            // headers' total length.
            if (input.getFilePointer() != endRecordOffset) throw invalid();
        }
    }
}
