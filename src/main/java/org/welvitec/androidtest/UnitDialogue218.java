/*
 * Builds the sorted set of sound file paths named by per-unit sound ranges in three archive
 * tables, and returns an empty set whenever a table is missing, oversized, malformed or
 * unreadable. paths loads units.dat, sfxdata.dat and sfxdata.tbl through read and marks sound
 * indices with addRange for the first MOBILE_UNITS units. For each marked index it then checks a
 * flag bit, follows a one-based string number into the table's offset list, and validates the name
 * with filename.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.BitSet;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class UnitDialogue218 {
    private static final int MOBILE_UNITS = 106;
    private static final int SOUND_COUNT = 1144;
    private static final int UNITS_BYTES = 19876;
    /**
     * Each of these offsets starts an array of 16-bit sound indices, one per unit, read at offset
     * + unit * 2; a FIRST/LAST pair bounds an inclusive range, and READY is used as both ends.
     */
    private static final int READY = 9312;
    private static final int WHAT_FIRST = 9524;
    private static final int WHAT_LAST = 9980;
    private static final int ANNOYED_FIRST = 10436;
    private static final int ANNOYED_LAST = 10648;
    private static final int YES_FIRST = 10860;
    private static final int YES_LAST = 11072;

    static Set<String> paths(Map<String, File> archiveFiles) {
        try {
            byte[] units = read(archiveFiles.get("arr/units.dat"), UNITS_BYTES);
            byte[] flags = read(archiveFiles.get("arr/sfxdata.dat"), 9 * SOUND_COUNT);
            byte[] table = read(archiveFiles.get("arr/sfxdata.tbl"), 128 * 1024);
            if (units.length != UNITS_BYTES || flags.length != 9 * SOUND_COUNT || table.length < 2) return Collections.emptySet();
            int count = uint16(table, 0);
            // The count must fit in the offset list that follows it; a 10-byte table allows at
            // most (10 - 2) / 2 = 4 entries.
            if (count == 0 || count > (table.length - 2) / 2) return Collections.emptySet();

            BitSet selected = new BitSet(SOUND_COUNT);
            for (int unit = 0; unit < MOBILE_UNITS; unit++) {
                addRange(selected, units, unit, READY, READY);
                addRange(selected, units, unit, WHAT_FIRST, WHAT_LAST);
                addRange(selected, units, unit, ANNOYED_FIRST, ANNOYED_LAST);
                addRange(selected, units, unit, YES_FIRST, YES_LAST);
            }

            Set<String> result = new TreeSet<>();
            for (int index = selected.nextSetBit(1); index >= 0; index = selected.nextSetBit(index + 1)) {
                if ((flags[5720 + index] & 2) == 0) continue;
                // The flags table holds a four-byte entry per sound at index * 4 giving its
                // one-based string number, and numbers outside 1..count are skipped.
                long item = NativeData.u32(flags, index * 4);
                if (item < 1 || item > count) continue;
                int offset = uint16(table, (int)item * 2);
                // The offset must point past the count and offset list and inside the table, so a
                // name never overlaps the header.
                if (offset < 2 + count * 2 || offset >= table.length) continue;
                String path = filename(table, offset);
                if (path != null) result.add(path);
            }
            return result;
        } catch (IOException | SecurityException ignored) {
            return Collections.emptySet();
        }
    }

    private static byte[] read(File file, int maxBytes) throws IOException {
        if (file == null || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > maxBytes) {
            throw new IOException("Missing or oversized sound table");
        }
        return NativeData.read(Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS), maxBytes);
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Marks the inclusive range between this unit's two entries in either order, so first 40 and
     * last 37 set bits 37 through 40; an entry of 0 or of SOUND_COUNT or more marks nothing.
     */
    private static void addRange(BitSet selected, byte[] units, int unit, int from, int to) {
        int base = unit * 2;
        int first = uint16(units, from + base);
        int last = uint16(units, to + base);
        if (first > 0 && first < SOUND_COUNT && last > 0 && last < SOUND_COUNT) selected.set(Math.min(first, last), Math.max(first, last) + 1);
    }

    private static String filename(byte[] table, int offset) {
        int end = offset;
        while (end < table.length && end - offset < 1024 && table[end] != 0) {
            int value = table[end++] & 0xff;
            if (value < ' ' || value > '~' || value == ':') return null;
        }
        // A name that runs to the end of the table, or past 1024 bytes without a zero, is
        // rejected.
        if (end == table.length || table[end] != 0) return null;
        String value = new String(table, offset, end - offset, StandardCharsets.US_ASCII)
                .replace('\\', '/').toLowerCase(Locale.ROOT);
        if (!value.endsWith(".wav") && !value.endsWith(".ogg")) return null;
        // The limit of -1 keeps trailing empty parts, so a leading, trailing or doubled slash, or
        // a . or .. segment, rejects the whole name.
        for (String part : value.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        return "sound/" + value;
    }

    private UnitDialogue218() {}
}
