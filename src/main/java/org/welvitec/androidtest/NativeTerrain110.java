/*
 * Two lookups share eight lazily decoded record tables, one per tileset class index, kept in
 * CACHE. modern() scans a list of 16-bit megatile references and reports whether any hits a
 * flagged sub-tile in its class's records. apply() first compares FNV-1a hashes of four tileset
 * buffers with per-class expected values. Only if all four match does it paint each record's 16
 * entries into imageData as opaque ARGB pixels.
 */
package org.welvitec.androidtest;

import android.util.Base64;

final class NativeTerrain110 {
    /**
     * Reads an unsigned little-endian 16-bit value, so bytes 0x34, 0x12 give 0x1234; offset + 1
     * must lie inside data.
     */
    private static int u16(byte[] data, int offset) { return (data[offset] & 255) | ((data[offset + 1] & 255) << 8); }

    // 64-bit FNV-1a
    private static long hash(byte[] data) {
        long h = -3750763034362895579L;
        for (byte value : data) {
            h ^= value & 255L;
            h *= 1099511628211L;
        }
        return h;
    }

    /**
     * Each slot stays null until data() first decodes that class's table.
     */
    private static final byte[][] CACHE = new byte[8][];

    /**
     * Decodes at most once per class and returns the cached array afterwards; an index outside 0
     * to 7 throws.
     */
    private static byte[] data(int index) {
        if (CACHE[index] == null) {
            CACHE[index] = Base64.decode(encoded(index), Base64.DEFAULT);
        }
        return CACHE[index];
    }

    /**
     * The Base64 record tables of the game's newer terrain tiles are the game's own data and
     * nothing here gives them, so each tileset has an empty table and modern() answers false.
     */
    private static String encoded(int index) { return ""; }

    /**
     * Reads megatileCount two-byte entries, so megatiles must hold at least twice that many bytes.
     */
    static boolean modern(int classIndex, byte[] megatiles, int megatileCount) {
        byte[] classData = data(classIndex);
        for (int index = 0; index < megatileCount * 2; index += 2) {
            int raw = u16(megatiles, index);
            int megatile = raw & 32767;
            // For raw 0x8025, the top bit is dropped to give megatile 37, this shift gives tile 2,
            // and raw & 15 later selects flag bit 5.
            int tile = megatile >> 4;
            // References below the class's CLASSIC bound, and the listed class 7 megatiles, are
            // never checked.
            if (tile < CLASSIC[classIndex] || (classIndex == 7 && (megatile == 29687 || megatile == 30145 || megatile == 30388 || megatile == 30883 || megatile == 31122))) {
                continue;
            }
            // Binary search over 36-byte records sorted by tile id
            int low = 0;
            int high = classData.length / 36;
            while (low < high) {
                int center = (low + high) / 2;
                if (u16(classData, center * 36) < tile) {
                    low = center + 1;
                } else {
                    high = center;
                }
            }
            // The search leaves low at the first record whose id is not below tile, so a miss
            // shows as running past the end or finding a different id.
            if (low >= classData.length / 36 || u16(classData, low * 36) != tile) {
                continue;
            }
            int flags = u16(classData, low * 36 + 2);
            if ((flags & (1 << (raw & 15))) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each 36-byte record holds a megatile id at offset 0, flags at 2 and sixteen entries from 4
     * to 35.
     */
    static boolean apply(int classIndex, byte[] cv5, byte[] vf4, byte[] vx4, byte[] vr4, byte[] palette, int[] imageData) {
        if (hash(cv5) != CV5[classIndex] || hash(vf4) != VF4[classIndex] || hash(vx4) != VX4[classIndex] || hash(vr4) != VR4[classIndex]) {
            return false;
        }
        byte[] classData = data(classIndex);
        for (int index = 0; index < classData.length; index += 36) {
            int megatileIndex = u16(classData, index);
            for (int i = 0; i < 16; i++) {
                int entry = u16(classData, index + 4 + i * 2);
                // entry / 2 picks a 64-byte block of vr4, and byte 55 of that block indexes a
                // four-byte palette colour.
                int wpe = vr4[(entry / 2) * 64 + 55] & 255;
                // The colour's first three bytes become red, green and blue, alpha is forced
                // opaque, and the pixel lands at megatileIndex * 16 + i.
                imageData[megatileIndex * 16 + i] = -16777216 | ((palette[wpe * 4] & 255) << 16) | ((palette[wpe * 4 + 1] & 255) << 8) | (palette[wpe * 4 + 2] & 255);
            }
        }
        return true;
    }

    private static final long[] CV5 = {
        -4106553155402046702L, 6986916941624852773L, 9088214746644448715L, 4092952680055037519L,
        -8051074311754227882L, 1686852484156486527L, -4246948431547024994L, 157929465802506240L,
    };

    private static final long[] VF4 = {
        5611664293539292718L, 2608545277437332872L, 2610464105760243079L, 4617928044318701663L,
        -5026420823069605795L, 8608773591953973269L, -2735753899591266565L, 533132770187335012L,
    };

    private static final long[] VX4 = {
        -2615649430693984928L, 1672841804230496158L, 8126619356146925629L, 4062722942688425330L,
        -7379022950518145434L, 1752167456481216476L, -3292706215804289016L, -6933026310746843104L,
    };

    private static final long[] VR4 = {
        -3331680258548242637L, 509967848311876305L, 7251341045919180397L, 3577556724010937599L,
        4598242406326952806L, -5151418419496948609L, -3672327715948240129L, 8571497161163232822L,
    };

    /**
     * The lower tile bound for each class index that modern() applies before searching.
     */
    private static final int[] CLASSIC = { 1665, 1513, 1265, 1262, 1578, 1520, 1415, 1494 };
}
