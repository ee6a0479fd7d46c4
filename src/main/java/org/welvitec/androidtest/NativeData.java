/*
 * Builds and caches MPQ-style archives from two kinds of input. prepare reads a zip bundle that
 * holds a manifest, an archive header, encrypted hash and block tables, and one payload per block.
 * It copies the selected blocks back to back into a compact archive through compactBlock and
 * copySegment, rewrites the tables, and commits the result with an atomic move plus a stamp file,
 * so a later call for the same bundle reuses it. nearbyMap takes raw bytes and either stores them
 * as an archive or checks them as a chunked scenario and wraps them in a one-file archive. hash,
 * cipher and the shared CRYPT table underlie every path.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeData {
    /**
     * Filled once at class load, before any hash or cipher call; table t occupies entries t*256 to
     * t*256+255, and the ciphers read table 4 through the +1024 offset.
     */
    private static final int[] CRYPT = crypt();
    /**
     * Table 3 is the one every key derivation in this class uses, including the table keys and
     * compactBlock's per-file base key.
     */
    static int hash(String name) { return hash(name, 3); }
    static int hash(String name, int table) {
        int a = 2146271213;
        int b = -286331154;
        // Slashes become backslashes and lowercase ASCII letters are folded to uppercase below, so
        // "a/b" and "A\\B" hash alike.
        for (byte p : name.replace('/', '\\').getBytes(StandardCharsets.ISO_8859_1)) {
            int ch = p & 255;
            if (ch >= 97 && ch <= 122) ch -= 32;
            // Java binds + tighter than ^, so this is (a + b) ^ entry, with all arithmetic
            // wrapping modulo 2^32.
            a = a + b ^ CRYPT[table * 256 + ch];
            b = b + a + ch + (b << 5) + 3;
        }
        return a;
    }
    // MPQ block cipher; the chain is fed with the plaintext word in both directions.
    static byte[] cipher(byte[] in, int key, boolean enc) {
        // A length that is not a multiple of 4 leaves its trailing 1 to 3 bytes unchanged, since
        // only whole words are rewritten.
        byte[] out = Arrays.copyOf(in, in.length);
        int a = -286331154;
        // The key is advanced after every word, so word n depends on the starting key and on all
        // earlier plaintext words.
        for (int i = 0; i + 4 <= in.length; i += 4, key = key >>> 11 | (~key << 21) + 286331153) {
            int c = a + CRYPT[(key & 255) + 1024], p = (int) u32(in, i), plain = (key + c) ^ p;
            writeU32(out, i, plain);
            // Because both directions feed the same plaintext into the chain, encrypting and then
            // decrypting with the same key returns the input.
            a = (enc ? p : plain) + c + (c << 5) + 3;
        }
        return out;
    }
    /**
     * The key is hash(name) from table 3, which matches how prepare and nearbyMap key the hash and
     * block tables.
     */
    static byte[] decodeTable(byte[] data, String name) { return cipher(data, hash(name), false); }
    static long u32(byte[] b, int i) {
        // Little-endian and widened to long, so values above 0x7fffffff stay positive in
        // comparisons; the caller must ensure i + 3 is in range.
        return (b[i] & 255L) | ((b[i + 1] & 255L) << 8) | ((b[i + 2] & 255L) << 16) | ((b[i + 3] & 255L) << 24);
    }
    private static void writeU32(byte[] data, int offset, int value) {
        // Stores the lowest byte first, mirroring u32.
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> (i * 8));
    }
    /**
     * Yields a lowercase, backslash-separated form such as "Unit/Foo.GRP" to "unit\\foo.grp",
     * applied to both the requested name and the manifest names so they can be compared exactly.
     */
    private static String assetKey116(String name) {
        StringBuilder key = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '/') ch = '\\';
            if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            key.append(ch);
        }
        return key.toString();
    }
    static byte[] read(InputStream source, int limit) throws IOException {
        // The source stream is always closed here, even when the limit is exceeded.
        try (InputStream in = source;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Written as size > limit - n so that the sum cannot overflow; exactly limit bytes
                // pass, so a 32-byte header passes with limit 32 and a 33-byte one throws.
                if (out.size() > limit - n) throw new IOException("Content exceeds size limit");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
    static File nearbyMap(byte[] data, File cacheDir) throws Exception {
        // Inputs under 8 bytes or over 32 MiB are rejected before any parsing.
        if (data == null || data.length < 8 || data.length > 33554432) throw new IOException("Invalid nearby map");
        // Only 512-byte aligned offsets within the first 1 MiB are probed, and each probe needs 32
        // bytes of room for a header.
        for (int offset = 0; offset + 32 <= data.length && offset <= 1048576; offset += 512) {
            if (u32(data, offset) == 0x1a51504dL) {
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("Could not create map cache");
                File temporary = new File(cacheDir, "nearby-map.pending");
                File file = new File(cacheDir, "nearby-map.mpq");
                try {
                    // The bytes are written and synced to the pending file first, so
                    // NativeMapArchive.inspect examines exactly what will be committed.
                    try (FileOutputStream out = new FileOutputStream(temporary)) {
                        out.write(data);
                        out.getFD().sync();
                    }
                    NativeMapArchive.inspect(temporary, 34603008);
                    // The move happens only if inspect returns without throwing; on any exception
                    // the previous nearby-map.mpq stays and finally removes the pending file.
                    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    if (temporary.exists()) temporary.delete();
                }
                return file;
            }
        }
        // With no signature found, the data must be a run of chunks, each a 4-byte tag, a 4-byte
        // little-endian length and that many payload bytes.
        boolean hasDimensions = false;
        boolean hasTerrain = false;
        int pos = 0;
        while (pos < data.length) {
            if (data.length - pos < 8) throw new IOException("Truncated nearby map");
            long size = u32(data, pos + 4);
            // Comparing as long stops a length near 2^32 from wrapping; with 100 bytes at pos 0, a
            // size of 92 fits and 93 throws.
            if (size > data.length - pos - 8L) throw new IOException("Truncated nearby map");
            String tag = new String(data, pos, 4, "US-ASCII");
            if (tag.equals("DIM ")) {
                if (size != 4) throw new IOException("Invalid map dimensions");
                // Width and height are 16-bit little-endian values in the first four payload
                // bytes; every DIM chunk is checked, not just the first.
                int width = (data[pos + 8] & 255) | ((data[pos + 9] & 255) << 8);
                int height = (data[pos + 10] & 255) | ((data[pos + 11] & 255) << 8);
                if (width < 1 || width > 256 || height < 1 || height > 256) throw new IOException("Unsupported map dimensions");
                hasDimensions = true;
            }
            hasTerrain |= tag.equals("MTXM");
            // The int cast cannot overflow because size was already bounded by the bytes
            // remaining.
            pos += 8 + (int) size;
        }
        // A DIM chunk and an MTXM chunk must both appear somewhere; their order and any repeats
        // are not checked.
        if (!hasDimensions || !hasTerrain) throw new IOException("Nearby map has no terrain");
        // Wrap the bare scenario chunk in a minimal single-file MPQ archive.
        cacheDir.mkdirs();
        File file = new File(cacheDir, "nearby-map.mpq");
        // The file is split into 4096-byte sectors; for 5000 bytes that gives 2 sectors and a
        // 12-byte table holding 12, 4108 and 5012.
        int sectors = (data.length + 4095) / 4096;
        int tableBytes = (sectors + 1) * 4;
        byte[] sectorTable = new byte[tableBytes];
        for (int i = 0; i <= sectors; i++) writeU32(sectorTable, i * 4, tableBytes + Math.min(data.length, i * 4096));
        // payloadSize is the header plus sector table plus data, which is where the 64-byte hash
        // table (4 slots of 16) starts, followed by the 16-byte block table, so the total is
        // payloadSize + 80.
        int payloadSize = tableBytes + 32 + data.length;
        byte[] header = new byte[32], hashes = new byte[64], blocks = new byte[16];
        writeU32(header, 0, 0x1a51504d); writeU32(header, 4, 32); writeU32(header, 8, payloadSize + 80);
        // 0x30000 stored little-endian leaves bytes 12 and 13 zero and byte 14 at 3, which prepare
        // reads as 512 << 3 = 4096, the sector size used above; the counts are 4 hash slots and 1
        // block.
        writeU32(header, 12, 0x30000); writeU32(header, 16, payloadSize); writeU32(header, 20, payloadSize + 64);
        writeU32(header, 24, 4); writeU32(header, 28, 1);
        // Every slot starts as all 0xff bytes; only the one slot below is filled in.
        Arrays.fill(hashes, (byte) -1);
        // The slot comes from the table-0 hash masked to the 4 slots, and its two check words come
        // from tables 1 and 2.
        int slot = (hash("staredit\\scenario.chk", 0) & 3) * 16;
        writeU32(hashes, slot, hash("staredit\\scenario.chk", 1)); writeU32(hashes, slot + 4, hash("staredit\\scenario.chk", 2));
        // The word at offset 12 is the block index that prepare reads from each slot; here it is
        // block 0.
        writeU32(hashes, slot + 8, 0); writeU32(hashes, slot + 12, 0);
        // Block 0 starts right after the header at 32, its packed size includes the sector table,
        // and 0x80000000 is the flag bit prepare requires for a present block.
        writeU32(blocks, 0, 32); writeU32(blocks, 4, tableBytes + data.length); writeU32(blocks, 8, data.length);
        writeU32(blocks, 12, 0x80000200);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(sectorTable);
            out.write(data);
            // Both tables are encrypted with keys from their own names, the same keys prepare uses
            // to decrypt them.
            out.write(cipher(hashes, hash("(hash table)"), true));
            out.write(cipher(blocks, hash("(block table)"), true));
        }
        return file;
    }

    // Standard MPQ crypt table (5 tables of 256 entries).
    private static int[] crypt() {
        int[] crypt = new int[1280];
        long seed = 0x100001L;
        // The inner loop fills i, i+256, and so on, so each round gives one entry to each of the
        // five tables.
        for (int i = 0; i < 256; i++) for (int j = 0, k = i; j < 5; j++, k += 256) {
            long left = (seed * 125 + 3) % 0x2AAAAB;
            seed = (left * 125 + 3) % 0x2AAAAB;
            // The first generator step supplies the upper 16 bits and the second the lower 16; the
            // int cast applies before the shift and before the mask.
            crypt[k] = ((int) left << 16) | (int) seed & 65535;
        }
        return crypt;
    }

    // Copies a segment, optionally decrypting with keyA and re-encrypting with keyB.
    private static void copySegment(DataInputStream input, RandomAccessFile output, long size, boolean encrypted, int keyA, int keyB, byte[] scratch) throws IOException {
        // Both chains start from cipher's constant, so the result equals decrypting with keyA and
        // re-encrypting with keyB, streamed a chunk at a time; keys and chains carry over between
        // chunks within one call.
        int chainA = -286331154;
        int chainB = -286331154;
        while (size > 0) {
            int chunk = (int) Math.min(size, scratch.length);
            input.readFully(scratch, 0, chunk);
            // Only whole words are transformed, and chunks are 64 KiB, so only the final 1 to 3
            // bytes of a segment can be left as they are.
            if (encrypted) for (int offset = 0; offset + 4 <= chunk; offset += 4) {
                int crypt = chainA + CRYPT[(keyA & 255) + 1024];
                // original is the plaintext word, which feeds both chains below.
                int original = (int) u32(scratch, offset) ^ (keyA + crypt);
                keyA = keyA >>> 11 | (~keyA << 21) + 286331153;
                chainA = original + crypt + (crypt << 5) + 3;
                crypt = chainB + CRYPT[(keyB & 255) + 1024];
                writeU32(scratch, offset, original ^ (keyB + crypt));
                keyB = keyB >>> 11 | (~keyB << 21) + 286331153;
                chainB = original + crypt + (crypt << 5) + 3;
            }
            output.write(scratch, 0, chunk);
            size -= chunk;
        }
    }

    // Files with a position-adjusted key must be re-keyed when they move to a new offset.
    private static void compactBlock(InputStream source, RandomAccessFile output, String entryName, long offset, long newOffset, long packedSize, long size, long flags, int sectorSize, byte[] scratch) throws IOException {
        DataInputStream input = new DataInputStream(source);
        // A block is copied verbatim unless both bits of 0x30000 are set and the block actually
        // moves.
        if ((flags & 0x30000) != 0x30000 || offset == newOffset) {
            copySegment(input, output, packedSize, false, 0, 0, scratch);
        } else {
            String normalized = entryName.replace('/', '\\');
            // The base key hashes only the name after the last backslash, so "unit\\foo.grp" uses
            // hash("foo.grp").
            int base = hash(normalized.substring(normalized.lastIndexOf('\\') + 1));
            // The old key is (offset + base) xor size and the new key swaps in newOffset, both
            // truncated to int.
            int keyA = ((int) offset + base) ^ (int) size;
            int keyB = (base + (int) newOffset) ^ (int) size;
            // When 0x01000000 is set, the whole packed block is one cipher stream.
            if ((flags & 0x01000000) != 0) {
                copySegment(input, output, packedSize, true, keyA, keyB, scratch);
            } else if ((flags & 0x300) == 0) {
                // Without 0x300 bits the block is raw, so its packed size must equal size or size
                // rounded up to 4, for example 12 for size 10.
                if (packedSize != size && packedSize != ((size + 3) & ~3L)) throw new IOException("Invalid encrypted raw block");
                for (int sector = 0; packedSize > 0; sector++) {
                    long chunk = Math.min(packedSize, sectorSize);
                    // Each raw sector is keyed with the file key plus its sector index.
                    copySegment(input, output, chunk, true, keyA + sector, keyB + sector, scratch);
                    packedSize -= chunk;
                }
            } else {
                // Ceiling division; for size 10000 and sector size 4096 this gives 3 sectors and a
                // 16-byte table, or 20 bytes when 0x04000000 adds an extra entry.
                int sectors = (int) ((size + sectorSize - 1L) / sectorSize);
                long tableSize = (sectors + 1L + ((flags & 0x04000000) != 0 ? 1 : 0)) * 4L;
                if (tableSize > packedSize || tableSize > 8_388_608) throw new IOException("Invalid encrypted sector table");
                byte[] table = new byte[(int) tableSize];
                input.readFully(table);
                // The sector offset table is keyed with the file key minus 1.
                table = cipher(table, keyA - 1, false);
                long previous = u32(table, 0);
                // Offsets are relative to the block start; the first must lie past the table, and
                // later ones must not decrease or exceed packedSize.
                if (previous < tableSize || previous > packedSize) throw new IOException("Invalid encrypted sector offset");
                for (int sector = 1; sector <= sectors; sector++) {
                    long current = u32(table, sector * 4);
                    if (current < previous || current > packedSize) throw new IOException("Invalid encrypted sector offset");
                    previous = current;
                }
                if ((flags & 0x04000000) != 0) previous = u32(table, (sectors + 1) * 4);
                // The last offset, or the extra entry when present, must land exactly on
                // packedSize.
                if (previous != packedSize) throw new IOException("Invalid encrypted sector end");
                // Offsets are relative, so moving the block leaves them unchanged and only the
                // table's key changes.
                output.write(cipher(table, keyB - 1, true));
                // Any bytes between the table and the first sector are copied unchanged.
                copySegment(input, output, u32(table, 0) - tableSize, false, 0, 0, scratch);
                for (int sector = 0; sector < sectors; sector++) copySegment(input, output, u32(table, (sector + 1) * 4) - u32(table, sector * 4), true, keyA + sector, keyB + sector, scratch);
                // The region from the last sector offset up to packedSize is copied unchanged,
                // keeping the stream position in step.
                copySegment(input, output, packedSize - u32(table, sectors * 4), false, 0, 0, scratch);
            }
        }
        // After exactly packedSize bytes the source must be exhausted; closing it remains the
        // caller's job.
        if (input.read() != -1) throw new IOException("Oversized archive payload");
    }

    static File prepare(File bundle, File root, String stem) throws Exception {
        return prepare(bundle, root, stem, (String) null, null);
    }

    static File prepare(File bundle, File root, String stem, CacheTrace trace) throws Exception {
        return prepare(bundle, root, stem, (String) null, trace);
    }

    static File prepareEntry(File bundle, File root, String stem, String assetName) throws Exception {
        if (assetName == null || assetName.isEmpty()) throw new IOException("Missing requested asset");
        // The asset name is normalized before it enters the cache id, so differently cased
        // requests share one cache.
        return prepare(bundle, root, stem, assetKey116(assetName), null);
    }

    private static File prepare(File bundle, File root, String stem, final String requestedAsset, CacheTrace trace) throws Exception {
        if (trace != null) trace.stage("Inspect compact cache stamp");
        root.mkdirs(); File mpq = new File(root, stem + ".mpq"), stamp = new File(root, stem + ".stamp");
        // When the bundle is gone, both cached files are removed and null tells the caller nothing
        // is available.
        if (!bundle.isFile()) {
            if (trace != null) trace.outcome("bundle absent");
            mpq.delete(); stamp.delete(); return null;
        }
        // The id covers path, length, modification time, a format tag and the requested asset, so
        // a change to any of them forces a rebuild.
        String id = bundle.getCanonicalPath() + ":" + bundle.length() + ":" + bundle.lastModified() + ":compact149"
                + (requestedAsset == null ? "" : ":" + requestedAsset);
        if (mpq.isFile() && stamp.isFile() && id.equals(new String(read(new FileInputStream(stamp), 1024), "UTF-8")))
        {
            if (trace != null) trace.outcome("reused compact cache");
            return mpq;
        }
        if (trace != null) {
            trace.outcome("compact cache rebuild needed");
            trace.stage("Read bundle manifest, header and MPQ tables");
        }
        File temporary = new File(root, stem + ".tmp"); ZipFile zip;
        // If the zip cannot be opened, any leftover temporary file is removed before the exception
        // propagates.
        try { zip = new ZipFile(bundle); } catch (Exception e) { temporary.delete(); throw e; }
        try (zip; RandomAccessFile out = new RandomAccessFile(temporary, "rw")) {
            // A missing zip entry makes getEntry return null and the read fail, which the catch
            // below turns into deleting the temporary file and rethrowing.
            JSONObject manifest = new JSONObject(new String(read(zip.getInputStream(zip.getEntry("manifest.json")), 1 << 20), "UTF-8"));
            // The limit of 32 rejects longer headers, and the length check below rejects shorter
            // ones.
            byte[] header = read(zip.getInputStream(zip.getEntry("header.bin")), 32);
            if (header.length != 32 || u32(header, 0) != 0x1a51504dL || u32(header, 4) != 32 || header[12] != 0
                    || header[13] != 0) throw new IOException("Invalid archive header");
            int sectorShift = (header[14] & 255) | ((header[15] & 255) << 8);
            if (sectorShift > 15) throw new IOException("Unsupported archive sector size");
            // For example, a shift of 3 gives 4096-byte sectors.
            int sectorSize = 512 << sectorShift;
                long size = u32(header, 8), hashPosition = u32(header, 16), blockPosition = u32(header, 20);
            int hashCount = (int) u32(header, 24), blockCount = (int) u32(header, 28);
            if (size < 32 || size > 0xffffffffL || hashCount < 1 || hashCount > 524288 || blockCount < 1 || blockCount > 524288) throw new IOException("Invalid archive bounds");
            // The 8 MiB read cap matches the largest allowed count, 524288 slots of 16 bytes.
            byte[] hashTable = cipher(read(zip.getInputStream(zip.getEntry("hash-table.bin")), 8 << 20), hash("(hash table)"), false);
            byte[] blockTable = cipher(read(zip.getInputStream(zip.getEntry("block-table.bin")), 8 << 20), hash("(block table)"), false);
            if (hashTable.length != hashCount * 16 || blockTable.length != blockCount * 16
                    || hashPosition + hashTable.length > size || blockPosition + blockTable.length > size) throw new IOException("Invalid archive tables");
            JSONArray entries = manifest.getJSONArray("entries");
            // used holds the kept block indexes and linked holds the hash slots that point at
            // them; both drive the cleanup after the loop.
            Set<Integer> used = new HashSet<>(), linked = new HashSet<>();
            // The original header is written as a placeholder and rewritten once sizes are known;
            // write is the next free output offset.
            out.setLength(0); out.write(header); long write = 32; byte[] scratch = new byte[1 << 16];
            if (trace != null) trace.stage("Copy and verify compressed asset blocks");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                if (requestedAsset != null && !requestedAsset.equals(assetKey116(entry.getString("name")))) continue;
                int block = entry.getInt("block"); long offset = entry.getLong("offset"), packed = entry.getLong("packedSize");
                // Manifest fields are checked against the header bounds and then against the
                // decrypted block table, so the manifest alone cannot redirect a block.
                if (block < 0 || block >= blockCount || offset < 32 || packed < 1 || packed > 0x8000000L || offset + packed > size) throw new IOException("Invalid archive block");
                if (u32(blockTable, block * 16) != offset || u32(blockTable, block * 16 + 4) != packed) throw new IOException("Invalid archive block");
                if (!used.add(block)) throw new IOException("Duplicate archive block");
                JSONArray links = entry.getJSONArray("hashSlots");
                for (int i = 0; i < links.length(); i++) {
                    int slot = links.getInt(i);
                    // Each listed slot must already reference this block in the hash table.
                    if (slot < 0 || slot >= hashCount || u32(hashTable, slot * 16 + 12) != block) throw new IOException("Invalid archive hash");
                    linked.add(slot);
                }
                ZipEntry payload = zip.getEntry("blocks/" + block + ".bin");
                if (payload == null || payload.getSize() != packed) throw new IOException("Missing archive payload");
                out.seek(write); long flags = u32(blockTable, block * 16 + 12), unpacked = u32(blockTable, block * 16 + 8);
                if ((flags & 0x80000000L) == 0) throw new IOException("Missing archive block");
                CRC32 crc = new CRC32();
                // The CRC covers every byte compactBlock reads, and since compactBlock requires
                // end of stream, it covers the whole zip entry.
                try (InputStream in = new CheckedInputStream(zip.getInputStream(payload), crc)) {
                    compactBlock(in, out, entry.getString("name"), offset, write, packed, unpacked, flags, sectorSize, scratch);
                }
                if (crc.getValue() != payload.getCrc()) throw new IOException("Damaged archive payload");
                // The block table now points at the new offset; blocks are packed back to back
                // starting at 32.
                writeU32(blockTable, block * 16, (int) write); write += packed;
                // Keeps every offset written into the tables within 32 bits.
                if (write + hashTable.length + blockTable.length > 0xffffffffL) throw new IOException("Archive cache is too large");
            }
            if (trace != null) {
                trace.payload(used.size(), write - 32);
                trace.stage("Write tables and sync compact archive");
            }
            if (requestedAsset != null && used.isEmpty()) throw new IOException("Requested asset is unavailable: " + requestedAsset);
            // Mark hash slots of dropped files as deleted and clear their block entries.
            for (int i = 0; i < hashCount; i++) if (!linked.contains(i) && u32(hashTable, i * 16 + 12) != 0xffffffffL)
                writeU32(hashTable, i * 16 + 12, -2);
            for (int i = 0; i < blockCount; i++) if (!used.contains(i)) Arrays.fill(blockTable, i * 16, i * 16 + 16, (byte) 0);
            // The final layout is header, blocks, hash table, then block table; the slot and block
            // counts in the header stay unchanged.
            long hashesOffset = write, blocksOffset = hashesOffset + hashTable.length, archiveSize = blocksOffset + blockTable.length;
            writeU32(header, 8, (int) archiveSize); writeU32(header, 16, (int) hashesOffset); writeU32(header, 20, (int) blocksOffset);
            out.seek(0); out.write(header); out.seek(hashesOffset); out.write(cipher(hashTable, hash("(hash table)"), true));
            out.seek(blocksOffset); out.write(cipher(blockTable, hash("(block table)"), true)); out.setLength(archiveSize);
            // Synced before the move, so the renamed archive's contents are on disk.
            out.getFD().sync();
        } catch (Exception e) { temporary.delete(); throw e; }
        if (trace != null) trace.stage("Commit compact archive and cache stamp");
        // The old stamp is removed before the move and the new one written only after it, so an
        // interruption between the two leaves no matching stamp and the next call rebuilds.
        if (stamp.exists() && !stamp.delete()) { temporary.delete(); throw new IOException("Could not remove cache stamp"); }
        Files.move(temporary.toPath(), mpq.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        try (FileOutputStream out = new FileOutputStream(stamp)) { out.write(id.getBytes("UTF-8")); }
        return mpq;
    }

    /**
     * Receives progress callbacks from prepare, which checks for null before each call.
     */
    interface CacheTrace {
        void stage(String title);
        void outcome(String summary);
        void payload(int requiredBlocks, long bytes);
    }

    static void discard(File root, String stem) {
        // Also removes a leftover temporary file; files that do not exist are ignored.
        for (String suffix : new String[] {".mpq", ".stamp", ".tmp"}) new File(root, stem + suffix).delete();
    }
}
