/*
 * Scans a chunked binary byte array for chunks tagged TRIG and finds which of 256 key slots, and
 * whether the camera values, are referenced by qualifying entries. The result drives the key list
 * and labels of an on-screen keyboard whose geometry Layout computes. parse fills referenced and
 * camera, and keys, handles and hasReferencedKeys read them. keys falls back to a fixed common key
 * set when full-keyboard mode is on or nothing was found. label maps key codes to short display
 * names.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Observation-only parser for EUD key and camera variables. */
final class EudInput95 {
    static final long KEYS = 0x00596A18L; // 256 observation bytes
    static final long DEATHS = 0x0058A364L;
    boolean camera;
    final boolean[] referenced = new boolean[256];
    static final class Layout {
        final float x, y, width, height, keyWidth, footer;
        final int columns, perPage;
        Layout(int screenWidth) { this(screenWidth, 24); }
        Layout(int screenWidth, int functionKeys) {
            // Width is the screen width less 24, clamped to 280-488; widths from 480 up get 8
            // columns, others 6, with three rows per page.
            width = Math.min(488, Math.max(280, screenWidth - 24));
            x = (screenWidth - width) / 2f;
            columns = width >= 480 ? 8 : 6; perPage = columns * 3;
            float keyArea = width - 32 - 8 * (columns - 1);
            // Key width rounds down to a multiple of 8: width 488 with 8 columns leaves 400, which
            // is 50 per key and becomes 48.
            keyWidth = (float) Math.floor(keyArea / columns / 8) * 8;
            // The footer adds one 48-unit row per row of function keys, 1 to 3 rows. For example,
            // 24 keys in 8 columns give 3 rows, footer 240, height 364 and y 58 inside a 480-unit
            // height.
            int footerRows = Math.max(1, Math.min(3, (functionKeys + columns - 1) / columns));
            footer = 48 * footerRows + 96;
            height = 24 + 100 + footer; y = (480 - height) / 2f;
        }
        /**
         * Centers the grid: in the example above, 488 minus 384 of keys and 56 of gaps leaves 48,
         * so the first key sits 24 in.
         */
        float keyX(int slot) { return x + (width - columns * keyWidth - 8 * (columns - 1)) / 2f
                + (slot % columns) * (keyWidth + 8); }
        float keyY(int slot) { return y + 52 + (slot / columns) * 48; }
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a long; callers must leave 4 bytes after
     * o.
     */
    private static long u32(byte[] d, int o) {
        return (d[o] & 0xffL) | ((d[o + 1] & 0xffL) << 8)
                | ((d[o + 2] & 0xffL) << 16) | ((d[o + 3] & 0xffL) << 24);
    }

    private static int u16(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
    }

    static EudInput95 parse(byte[] bytes) {
        EudInput95 eud = new EudInput95();
        if (bytes == null || bytes.length > 64 * 1024 * 1024) return eud;
        HashSet<Integer> visited = new HashSet<>();
        // Each chunk is a 4-byte tag, a 4-byte size and a body. Negative sizes can move the cursor
        // backward, so the visited set and the 262144 cap stop endless loops.
        for (int cursor = 0; cursor >= 0 && cursor <= bytes.length - 8 && visited.size() < 262_144;) {
            if (!visited.add(cursor)) break;
            // Chunk sizes are read as signed 32-bit values.
            long size = (int) u32(bytes, cursor + 4);
            long next = cursor + 8L + size;
            // A chunk running past the end stops parsing, and what was found so far is kept.
            if (next < 0 || next > bytes.length) return eud;
            if (size >= 0 && bytes[cursor] == 'T' && bytes[cursor + 1] == 'R'
                    && bytes[cursor + 2] == 'I' && bytes[cursor + 3] == 'G') {
                int p = cursor + 8, end = (int) next;
                // The body is walked in whole 2400-byte records; a trailing partial record is
                // ignored.
                while (p + 2400 <= end) {
                    boolean used = false;
                    for (int i = 0; i < 27; ++i) used |= bytes[p + 2372 + i] != 0;
                    // A record counts only if any of the 27 bytes at offset 2372 is nonzero and
                    // bit 3 of the word at offset 2368 is clear.
                    if (used && (u32(bytes, p + 2368) & 8) == 0) {
                        // Scans up to 16 entries of 20 bytes: a zero at byte 15 ends the list, and
                        // entries with bit 1 of byte 17 set or byte 15 other than 15 are skipped.
                        for (int a = p; a < p + 320; a += 20) {
                            if (bytes[a + 15] == 0) break;
                            if ((bytes[a + 17] & 2) != 0 || bytes[a + 15] != 15) continue;
                            // The address is computed modulo 2^32 from the 32-bit value at offset
                            // 4 and the 16-bit value at offset 12.
                            long var = (DEATHS + 4L * u32(bytes, a + 4) + 48L * u16(bytes, a + 12)) & 0xffff_ffffL;
                            if (var == 6456392L || var == 6456432L) eud.camera = true;
                            if (var >= KEYS && var <= KEYS + 0xfcL) {
                                long number = (bytes[a + 18] & 0xffL) | ((bytes[a + 19] & 0xffL) << 8);
                                // With the marker 0x4353 at bytes 18-19, the word at offset 0
                                // masks which byte lanes count; otherwise all four lanes do.
                                long mask = number == 0x4353 ? u32(bytes, a) : 0xffff_ffffL;
                                long target = u32(bytes, a + 8) & mask;
                                // Marks each masked lane that is nonzero in the target, or every
                                // masked lane when the target is zero: var KEYS+4 with mask
                                // 0x0000FF00 and target 0x00000100 marks key 5 only.
                                for (int k = 0; k < 4; ++k) {
                                    if (((mask >>> (8 * k)) & 0xff) != 0
                                            && (target == 0 || ((target >>> (8 * k)) & 0xff) != 0)) {
                                        int key = (int) (var - KEYS) + k;
                                        if (key >= 0 && key < 256) eud.referenced[key] = true;
                                    }
                                }
                            }
                        }
                    }
                    p += 2400;
                }
            }
            cursor = (int) next;
        }
        return eud;
    }

    int[] keys(boolean fullKeyboard) {
        List<Integer> out = new ArrayList<>();
        // Referenced keys come out in ascending code order.
        if (!fullKeyboard) for (int key = 0; key < 256; ++key)
            if (referenced[key]) out.add(key);
        // Full-keyboard mode lists only the fixed set below, not the parsed keys; the same set is
        // the fallback when nothing was referenced.
        if (fullKeyboard || out.isEmpty()) {
            int[] common = {0x10, 0x11, 0x12, 0x09, 0x20, 0x0d, 0x1b, 0x08,
                    0x25, 0x26, 0x27, 0x28, 0x21, 0x22, 0x23, 0x24,
                    0x2d, 0x2e, 0x14, 0x90, 0x91, 0x13};
            for (int key : common) out.add(key);
            for (int key = 'A'; key <= 'Z'; ++key) out.add(key);
            for (int key = '0'; key <= '9'; ++key) out.add(key);
            for (int key = 0x70; key <= 0x87; ++key) out.add(key);
            for (int key = 0x60; key <= 0x6b; ++key) out.add(key);
            for (int key = 0x6d; key <= 0x6f; ++key) out.add(key);
            for (int key : new int[] {0xba, 0xbb, 0xbc, 0xbd, 0xbe, 0xbf, 0xc0,
                    0xdb, 0xdc, 0xdd, 0xde}) out.add(key);
        }
        int[] result = new int[out.size()]; for (int i = 0; i < result.length; ++i) result[i] = out.get(i);
        return result;
    }

    boolean handles(int key, boolean fullKeyboard) {
        return key >= 0 && key < 256 && (fullKeyboard || referenced[key]);
    }

    static String label(int key) {
        if ((key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9')) return String.valueOf((char) key);
        // 0x70 gives F1 and 0x87 gives F24.
        if (key >= 0x70 && key <= 0x87) return "F" + (key - 0x6f);
        if (key >= 0x60 && key <= 0x69) return "Num " + (key - 0x60);
        switch (key) {
            case 0x08: return "Bksp"; case 0x09: return "Tab"; case 0x0d: return "Enter";
            case 0x10: return "Shift"; case 0x11: return "Ctrl"; case 0x12: return "Alt";
            case 0x13: return "Pause"; case 0x14: return "Caps"; case 0x1b: return "Esc";
            case 0x20: return "Space"; case 0x21: return "PgUp"; case 0x22: return "PgDn";
            case 0x23: return "End"; case 0x24: return "Home"; case 0x25: return "Left";
            case 0x26: return "Up"; case 0x27: return "Right"; case 0x28: return "Down";
            case 0x2d: return "Ins"; case 0x2e: return "Del"; case 0x6a: return "Num *";
            case 0x6b: return "Num +"; case 0x6d: return "Num -"; case 0x6e: return "Num .";
            case 0x6f: return "Num /"; case 0x90: return "Num"; case 0x91: return "Scroll";
            case 0xba: return ";"; case 0xbb: return "="; case 0xbc: return ",";
            case 0xbd: return "-"; case 0xbe: return "."; case 0xbf: return "/";
            case 0xc0: return "`"; case 0xdb: return "["; case 0xdc: return "\\";
            case 0xdd: return "]"; case 0xde: return "'";
        }
        // Any other code prints as two uppercase hex digits, so 0xA0 gives A0.
        return String.format(Locale.ROOT, "%02X", key);
    }

    boolean hasReferencedKeys() {
        for (boolean value : referenced) if (value) return true;
        return false;
    }
}
