/*
 * Locates a map archive header inside a file and decides which of its byte ranges must be kept. It
 * can write those ranges into a compact stream and later rebuild a file of the original length
 * from that stream. inspect reads the header, hash table and block table to build a Plan. write
 * serializes that Plan followed by the raw bytes of each range, and restore reads the format back,
 * checking every bound before writing bytes into a file sized to the saved length. write must
 * receive the same file that inspect examined, since it rejects a file whose length has changed.
 */
package org.welvitec.androidtest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

final class NativeMapArchive {
    /**
     * Every saved stream begins with this value, and restore rejects any stream whose first long
     * differs.
     */
    private static final long MAGIC = 5711223266779082801L;
    private static final long MAX_FILE = 4296015871L;
    /**
     * Limits how far into the file the header search goes, and also scales the size caps used in
     * scenario.
     */
    private static final int MAX_PREFIX = 1024 * 1024;
    /**
     * Caps the hash and block entry counts. restore allows four more than this as its range count.
     */
    private static final int MAX_BLOCKS = 512 * 1024;

    /**
     * The length is mutable so that merging in inspect can grow the last kept range in place.
     */
    static final class Range {
        final long offset;
        long length;

        Range(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }
    }

    static final class Plan {
        final long length;
        final List<Range> ranges;
        final long bytes;

        Plan(long length, List<Range> ranges) {
            this.length = length;
            this.ranges = ranges;
            // The total equals exactly what write emits: 8 bytes of magic, 8 of length, 4 of
            // count, 16 per range, and then the range bytes. For example, one 100-byte range gives
            // 20 + 16 + 100 = 136.
            long total = 8L + 8L + 4L + ranges.size() * 16L;
            for (Range range : ranges) total += range.length;
            bytes = total;
        }
    }

    private static IOException damaged() {
        return new IOException("Mission archive has invalid bounds");
    }

    /**
     * Adds an unsigned 32-bit header value to base and wraps the sum to 32 bits. For example, base
     * 512 with value 0xFFFFFF00 gives 0x100000100, which masks to 256.
     */
    private static long absolute(long base, long value) { return (base + (value & 0xFFFFFFFFL)) & 0xFFFFFFFFL; }

    private static boolean fits(long offset, long length, long size) {
        // Uses size - offset instead of offset + length so large values cannot overflow. Zero
        // length and offset == size both pass.
        return offset >= 0 && length >= 0 && offset <= size && length <= size - offset;
    }

    private static void addRange(List<Range> ranges, long offset, long length, long size)
            throws IOException {
        // Unlike fits, this rejects empty ranges, so every recorded range holds at least one byte.
        if (offset < 0 || length < 1 || offset > size || length > size - offset) {
            throw damaged();
        }
        ranges.add(new Range(offset, length));
    }

    /**
     * Finds the hash entry for the scenario name by linear probing, starting from the type-0 hash
     * modulo the entry count and wrapping around. Each 16-byte entry holds two keys at 0 and 4, a
     * little-endian locale at 8 and 9, a byte at 10 and a block index at 12. The lookup prefers
     * locale 1033, then locale 0, then the first other match. It returns -1 when nothing matches.
     */
    private static int scenarioBlock(RandomAccessFile file, long hashOffset, int hashCount) throws IOException {
        byte[] encoded = new byte[hashCount * 16];
        file.seek(hashOffset);
        file.readFully(encoded);
        byte[] table = NativeData.decodeTable(encoded, "(hash table)");
        long key1 = NativeData.hash("staredit\\scenario.chk", 1) & 0xFFFFFFFFL;
        long key2 = NativeData.hash("staredit\\scenario.chk", 2) & 0xFFFFFFFFL;
        int slot = (int) ((NativeData.hash("staredit\\scenario.chk", 0) & 0xFFFFFFFFL) % hashCount);
        int neutral = -1;
        int fallback = -1;
        for (int probe = 0; probe < hashCount; probe++) {
            // % and * bind left to right, so with slot 5, count 8 and probe 4 the entry offset is
            // (9 % 8) * 16 = 16.
            int index = (slot + probe) % hashCount * 16;
            long blockIndex = NativeData.u32(table, index + 12);
            // An all-ones block index ends the probe chain, while 0xfffffffe entries are skipped
            // and probing continues.
            if (blockIndex == 0xffffffffL) break;
            if (blockIndex == 0xfffffffeL || NativeData.u32(table, index) != key1
                    || NativeData.u32(table, index + 4) != key2 || table[index + 10] != 0) continue;
            int blockLow = (int) (blockIndex & 0x0fffffffL);
            int locale = (table[index + 8] & 0xff) | ((table[index + 9] & 0xff) << 8);
            if (locale == 1033) return blockLow;
            if (locale == 0) neutral = blockLow;
            else if (fallback < 0) fallback = blockLow;
        }
        return neutral >= 0 ? neutral : fallback;
    }

    /**
     * Only validates the scenario block entry and throws on any bound it breaks. It returns
     * nothing and is called just before inspect falls back to saving the whole file.
     */
    private static void scenario(RandomAccessFile file, long archiveLength, long archiveOffset,
            int version, int index, byte[] blocks) throws IOException {
        int count = blocks.length / 16;
        // A missing scenario, which arrives as index -1, also fails here.
        if (index < 0 || index >= count) throw damaged();
        int value = index * 16;
        long offset = NativeData.u32(blocks, value);
        long start = absolute(archiveOffset, offset);
        long compressed = NativeData.u32(blocks, value + 4);
        long fileSize = NativeData.u32(blocks, value + 8);
        long flags = NativeData.u32(blocks, value + 12);
        // fileSize must lie between 8 bytes and 64 MiB.
        if (fileSize < 8 || fileSize > MAX_PREFIX * 64L || !fits(start, 0, archiveLength)) throw damaged();
        // Entries with none of bits 0x01000300 set, or with 0x01000000 set, are checked as one
        // contiguous run of stored bytes. All others are checked through their sector offset
        // table.
        if ((flags & 0x01000300) == 0 || (flags & 0x01000000) != 0) {
            if (!fits(start, compressed, archiveLength)) throw damaged();
            // With neither 0x300 bit set, the stored size must equal fileSize. With 0x10000 set,
            // it may instead equal fileSize rounded up to a multiple of 4, so fileSize 10 also
            // allows 12.
            if ((flags & 0x300) == 0 && compressed != fileSize
                    && ((flags & 0x10000) == 0 || compressed != ((fileSize + 3) & ~3))) throw damaged();
            if (compressed == 0) throw damaged();
        } else {
            // For example, version 0 gives 512-byte sectors and version 3 gives 4096-byte sectors.
            long sectorBytes = 512L << version;
            // The table has one offset per sector plus an end offset, and one more when 0x04000000
            // is set. For example, fileSize 1000 with 512-byte sectors gives 2 + 1 = 3 entries, or
            // 12 bytes.
            int sectors = (int) ((fileSize + sectorBytes - 1) / sectorBytes + 1
                    + ((flags & 0x04000000) != 0 ? 1 : 0));
            long tableBytes = sectors * 4L;
            if (sectors < 2 || tableBytes > MAX_PREFIX * 8L || !fits(start, tableBytes, archiveLength)) {
                throw damaged();
            }
            byte[] table = new byte[(int) tableBytes];
            file.seek(start);
            file.readFully(table);
            if ((flags & 0x10000) != 0) {
                int base = NativeData.hash("scenario.chk");
                // With 0x20000 set, the key also mixes in the entry's offset and fileSize.
                int key = (flags & 0x20000) != 0 ? (base + (int) offset) ^ (int) fileSize : base;
                table = NativeData.cipher(table, key - 1, false);
            }
            // Offsets must not point back into the table itself and must never decrease. For a
            // 12-byte table, the first entry must be at least 12.
            long previous = tableBytes;
            for (int sector = 0; sector < sectors; sector++) {
                long next = NativeData.u32(table, sector * 4);
                if (next < previous || !fits(start, next, archiveLength)) throw damaged();
                previous = next;
            }
        }
    }

    static Plan inspect(File archive, int maximumSaveBytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
            long size = file.length();
            if (size < 32 || size > MAX_FILE) throw damaged();
            byte[] header = new byte[32];
            long archiveOffset = -1;
            int version = 0;
            long hashOffset = 0;
            long blockOffset = 0;
            long hashCount = 0;
            long blockCount = 0;
            // The archive header may follow a prefix, on a 512-byte boundary
            for (long candidate = 0; candidate <= MAX_PREFIX && candidate + 32 <= size; candidate += 512) {
                file.seek(candidate);
                file.readFully(header);
                // A candidate needs the signature at offset 0 and a header size field of at least
                // 32.
                if (NativeData.u32(header, 0) != 0x1A51504DL || NativeData.u32(header, 4) < 32) continue;
                int candidateVersion = header[14] & 0x1f;
                if (candidateVersion > 0x16) continue;
                // Table offsets are relative to the candidate position and wrap to 32 bits; counts
                // keep only their low 28 bits.
                long candidateHashOffset = absolute(candidate, NativeData.u32(header, 16));
                long candidateBlockOffset = absolute(candidate, NativeData.u32(header, 20));
                long candidateHashCount = NativeData.u32(header, 24) & 0x0fffffffL;
                long candidateBlockCount = NativeData.u32(header, 28) & 0x0fffffffL;
                // The first candidate whose two tables both fit inside the file is accepted, and
                // header keeps its bytes for the checks below.
                if (candidateHashCount >= 1 && candidateHashCount <= MAX_BLOCKS && candidateBlockCount >= 1
                        && candidateBlockCount <= MAX_BLOCKS && fits(candidateHashOffset, candidateHashCount * 16,
                                size) && fits(candidateBlockOffset, candidateBlockCount * 16, size)) {
                    archiveOffset = candidate;
                    version = candidateVersion;
                    hashOffset = candidateHashOffset;
                    blockOffset = candidateBlockOffset;
                    hashCount = candidateHashCount;
                    blockCount = candidateBlockCount;
                    break;
                }
            }
            if (archiveOffset < 0) throw new IOException("Mission archive header is missing");
            // Whether the archive is regular enough to save only the ranges it references
            boolean kprot = NativeData.u32(header, 4) == 32 && header[12] == 0 && header[13] == 0
                    && NativeData.u32(header, 8) >= 32
                    && NativeData.u32(header, 8) <= size - archiveOffset
                    && NativeData.u32(header, 24) == (NativeData.u32(header, 24) & 0x0fffffffL)
                    && NativeData.u32(header, 28) == (NativeData.u32(header, 28)
                    & 0x0fffffffL)
                    && NativeData.u32(header, 16) >= 32 && NativeData.u32(header, 20) >= 32
                    && fits(NativeData.u32(header, 16), (NativeData.u32(header, 24) & 0x0fffffffL) * 16,
                            NativeData.u32(header, 8))
                    && fits(NativeData.u32(header, 20), (NativeData.u32(header, 28) & 0x0fffffffL) * 16,
                            NativeData.u32(header, 8));
            List<Range> ranges = new ArrayList<>();
            // The first range always covers any prefix together with the 32-byte header.
            addRange(ranges, 0, archiveOffset + 32, size);
            addRange(ranges, hashOffset, hashCount * 16L, size);
            addRange(ranges, blockOffset, blockCount * 16L, size);
            byte[] blocks = new byte[(int) blockCount * 16];
            file.seek(blockOffset);
            file.readFully(blocks);
            blocks = NativeData.decodeTable(blocks, "(block table)");
            // Block indices can reach 28 bits, so the next line rejects one beyond the block
            // table, while -1 passes on to later checks.
            int scenario = scenarioBlock(file, hashOffset, (int) hashCount);
            if (scenario >= blocks.length / 16) throw damaged();
            if (scenario >= 0 && (NativeData.u32(blocks, scenario * 16 + 12) & 0x80000000L) == 0) kprot = false;
            // Each block with the top flag bit set contributes its stored bytes. kprot is cleared
            // by an empty entry claiming a size under 0x300 flags, by an offset inside the header,
            // or by data outside the header's stated archive size or the file.
            for (int index = 0; index < blockCount; index++) {
                int value = index * 16;
                long flags = NativeData.u32(blocks, value + 12);
                if ((flags & 0x80000000L) == 0) continue;
                long offset = NativeData.u32(blocks, value);
                long compressed = NativeData.u32(blocks, value + 4);
                if (compressed == 0) {
                    if ((flags & 0x300) != 0 && NativeData.u32(blocks, value + 8) != 0) kprot = false;
                    continue;
                }
                if (offset < 32) { kprot = false; continue; }
                // This offset is not wrapped, so a sum past 32 bits is caught on the next line
                // instead of aliasing low.
                long inclusiveOffset = archiveOffset + offset;
                if (inclusiveOffset > 0xffffffffL
                        || !fits(offset, compressed, NativeData.u32(header, 8))
                        || !fits(inclusiveOffset, compressed, size)) {
                    kprot = false;
                    continue;
                }
                addRange(
                        ranges,
                        inclusiveOffset,
                        compressed,
                        size);
            }
            // The scenario check runs first, so a broken scenario entry throws instead of
            // producing a whole-file plan.
            if (!kprot) {
                scenario(file, size, archiveOffset, version, scenario, blocks);
                ranges = new ArrayList<>();
                addRange(ranges, 0, size, size);
                Plan plan = new Plan(size, ranges);
                if (plan.bytes > maximumSaveBytes) {
                    throw new IOException("Mission content exceeds the 256 MB save limit");
                }
                return plan;
            }
            // Bytes after the archive's stated size are kept as one extra range.
            long trailing = archiveOffset + NativeData.u32(header, 8);
            if (trailing < size) addRange(ranges, trailing, size - archiveOffset - NativeData.u32(header, 8), size);
            // Sorting lets one pass merge overlapping or touching ranges. For example, [0,100) and
            // [100,150) become [0,150), and [40,60) inside [0,100) leaves length 100 because of
            // the max.
            ranges.sort((left, right) -> Long.compare(left.offset, right.offset));
            List<Range> merged = new ArrayList<>();
            for (Range range : ranges) {
                Range last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                if (last == null || range.offset > last.offset + last.length) merged.add(range);
                else last.length = Math.max(last.length, range.offset + range.length - last.offset);
            }
            Plan plan = new Plan(size, merged);
            if (plan.bytes > maximumSaveBytes) {
                throw new IOException("Mission content exceeds the 256 MB save limit");
            }
            return plan;
        }
    }

    /**
     * Emits the layout that restore expects: magic, length, range count, every offset and length
     * pair, then every range's bytes in the same order.
     */
    static void write(File archive, Plan plan, OutputStream output) throws IOException {
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeLong(MAGIC);
        stream.writeLong(plan.length);
        stream.writeInt(plan.ranges.size());
        for (Range range : plan.ranges) {
            stream.writeLong(range.offset);
            stream.writeLong(range.length);
        }
        try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
            // Guards against the file changing between inspect and write, which would make the
            // plan's ranges stale.
            if (file.length() != plan.length) throw new IOException("Mission archive changed while saving");
            byte[] buffer = new byte[64 * 1024];
            for (Range range : plan.ranges) {
                file.seek(range.offset);
                long remaining = range.length;
                while (remaining > 0) {
                    int size = (int) Math.min(remaining, buffer.length);
                    file.readFully(buffer, 0, size);
                    stream.write(buffer, 0, size);
                    remaining -= size;
                }
            }
        }
        // Flushes but does not close output, which stays owned by the caller.
        stream.flush();
    }

    /**
     * input_size must be the exact byte count of the stream, since the final check compares it
     * with the sum of all parts.
     */
    static long restore(InputStream input, long input_size, int save_limit, File target) throws IOException {
        // 36 is the smallest valid stream: a 20-byte header plus one 16-byte range entry.
        if (input_size < 36 || input_size > save_limit) throw damaged();
        DataInputStream stream = new DataInputStream(input);
        if (stream.readLong() != MAGIC) throw new IOException("Unsupported saved map version");
        long length = stream.readLong();
        int rangeCount = stream.readInt();
        if (length < 32 || length > MAX_FILE || rangeCount < 1 || rangeCount > MAX_BLOCKS + 4
                || rangeCount * 16L + 20L > input_size) throw damaged();
        List<Range> ranges = new ArrayList<>();
        long previous = 0;
        // total counts the bytes accounted for so far, starting with the header and range table.
        long total = rangeCount * 16L + 20L;
        for (int index = 0; index < rangeCount; index++) {
            long offset = stream.readLong();
            long range = stream.readLong();
            // Ranges must be ascending and non-overlapping, and each one must fit in the input
            // bytes not yet accounted for. addRange also bounds them by length and rejects empty
            // ones.
            if (offset < previous || range > input_size - total) throw damaged();
            addRange(ranges, offset, range, length);
            previous = offset + range;
            total += range;
        }
        // Ranges must account for every input byte, and the first one must start at 0 and cover at
        // least the 32-byte header.
        if (total != input_size || ranges.get(0).offset != 0 || ranges.get(0).length < 32) throw damaged();
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            // Truncating first discards any old contents before the file is sized to the saved
            // length.
            file.setLength(0);
            file.setLength(length);
            byte[] buffer = new byte[64 * 1024];
            for (Range range : ranges) {
                file.seek(range.offset);
                long remaining = range.length;
                while (remaining > 0) {
                    int size = (int) Math.min(remaining, buffer.length);
                    stream.readFully(buffer, 0, size);
                    file.write(buffer, 0, size);
                    remaining -= size;
                }
            }
            // Any byte left after the last range means the stream does not match its own table.
            if (stream.read() != -1) throw damaged();
            file.getFD().sync();
        }
        return length;
    }
}
