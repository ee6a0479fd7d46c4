/*
 * Decides whether a chunked scenario byte array needs the expansion, returning BROOD_WAR, CLASSIC
 * or UNKNOWN. Each chunk has a 4-byte ASCII name, a 32-bit little-endian length and a payload.
 * classify first walks the chunks and notes whether the layout is well formed. It then runs a
 * fixed series of checks in which the first hit returns BROOD_WAR. Only a well-formed layout with
 * a listed version falls through to CLASSIC. require turns that result into an exception unless
 * the expansion is selected, and u16/u32 are the little-endian readers used throughout.
 */
package org.welvitec.androidtest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MapExpansion116 {
    /**
     * Result codes from classify; require treats anything other than CLASSIC as blocking when the
     * expansion is not selected.
     */
    static final int UNKNOWN = 0;
    static final int CLASSIC = 1;
    static final int BROOD_WAR = 2;
    static final String NEED_BROOD_WAR = "This map requires Brood War. Select Brood War to play it.";
    static final String UNKNOWN_CLASSIC =
            "This map\'s StarCraft compatibility could not be confirmed. Select Brood War to play it.";

    /**
     * Caps how many chunk headers are visited; without it a 64 MB input of empty chunks could
     * reach about eight million headers.
     */
    private static final int MAX_SECTIONS = 262_144;
    private static final int MAX_BYTES = 64 * 1024 * 1024;

    static int classify(byte[] data) throws IOException {
        if (data == null) throw new IOException("No scenario in this map.");
        if (data.length > MAX_BYTES) throw new IOException("Map scenario exceeds 64 MB.");

        final Map<String, Span> sections = new HashMap<>();
        final List<Span> units = new ArrayList<>();
        final List<Span> thg2 = new ArrayList<>();
        final List<Span> triggers = new ArrayList<>();
        final List<Span> mbrf = new ArrayList<>();
        // Records each header offset visited, because a negative length can jump backwards; for
        // example size -8 gives end == offset, so the next pass sees the same offset and stops.
        final BitSet seenOffsets = new BitSet();
        boolean structured = true;
        int offset = 0;
        int chunks = 0;
        long payload = 0;
        // A tail shorter than a full 8-byte header ends the loop, and the check after the loop
        // then marks the layout unstructured.
        while (offset + 8 <= data.length) {
            if (seenOffsets.get(offset)) {
                structured = false;
                break;
            }
            seenOffsets.set(offset);
            if (++chunks > MAX_SECTIONS) throw new IOException("Map has too many sections.");
            // The length is read as a signed 32-bit value; negative lengths mark the map as unstructured.
            final int size = (int) u32(data, offset + 4);
            // Computed in long so that offset plus a huge size cannot wrap around, for example
            // offset 100 with size 0x7FFFFFF0 lands past the end and stops the walk.
            final long end = (long) offset + 8 + size;
            if (end < 0 || end > data.length) {
                structured = false;
                break;
            }
            // A negative size that still lands inside the array is not recorded as a section, and
            // the walk continues from the earlier offset.
            if (size < 0) {
                structured = false;
            } else {
                final String name = new String(data, offset, 4, StandardCharsets.US_ASCII);
                final Span span = new Span(offset + 8, size);
                // A later chunk with the same name replaces the earlier one in the map, while the
                // lists below keep every UNIT, THG2, TRIG and MBRF chunk.
                sections.put(name, span);
                int record = 0;
                if ("UNIT".equals(name)) {
                    units.add(span);
                    record = 36;
                }
                if ("THG2".equals(name)) {
                    thg2.add(span);
                    record = 10;
                }
                if ("TRIG".equals(name)) {
                    triggers.add(span);
                    record = 2400;
                }
                if ("MBRF".equals(name)) {
                    mbrf.add(span);
                    record = 2400;
                }
                // Record-bearing chunks must hold whole records, and their combined size is capped
                // at 128 MiB.
                if (record != 0) {
                    if (size % record != 0) structured = false;
                    payload += size;
                    if (payload > 128L * 1024 * 1024) {
                        throw new IOException("Map records exceed safe processing limits.");
                    }
                }
            }
            offset = (int) end;
        }
        // The layout counts as structured only if the walk ended exactly at the last byte.
        structured &= offset == data.length;

        final Span version = sections.get("VER ");
        final Span type = sections.get("TYPE");
        final Span era = sections.get("ERA ");
        final Span dimensions = sections.get("DIM ");
        // A missing VER chunk, or one shorter than 2 bytes, reads as version 0.
        final int ver = version != null && version.length >= 2 ? u16(data, version.offset) : 0;
        // These header checks return before the layout and dimension checks, so a badly formed map
        // can still be reported as BROOD_WAR.
        if (ver == 205 || ver == 206) return BROOD_WAR;
        if (type != null && type.length >= 4 && data[type.offset] == 'R'
                && data[type.offset + 1] == 'A' && data[type.offset + 2] == 'W'
                && data[type.offset + 3] == 'B') return BROOD_WAR;
        if (era != null && era.length >= 2
                && (u16(data, era.offset) & 7) >= 5) return BROOD_WAR;

        // DIM must be exactly 4 bytes. Otherwise width and height are 0, every coordinate fails
        // the `< size*32` bound so no placed unit can match, and structured becomes false.
        final int width = dimensions != null && dimensions.length == 4
                ? u16(data, dimensions.offset) : 0;
        final int height = dimensions != null && dimensions.length == 4
                ? u16(data, dimensions.offset + 2) : 0;
        structured &= width >= 1 && width <= 256 && height >= 1 && height <= 256;
        // UNIT records are 36 bytes, with x at +4, y at +6 and type at +8. A unit counts only
        // inside the map bounds, for example x < 4096 when width is 128.
        for (Span span : units) {
            for (int entry = span.offset; entry + 36 <= span.offset + span.length; entry += 36) {
                if (u16(data, entry + 4) >= width * 32
                        || u16(data, entry + 6) >= height * 32
                        || !broodWarUnit(u16(data, entry + 8))) continue;
                return BROOD_WAR;
            }
        }
        // THG2 records are 10 bytes, with type at 0, x at +2, y at +4 and a flag word at +8.
        // Entries with flag bit 0x1000 set are skipped.
        for (Span span : thg2) {
            for (int entry = span.offset; entry + 10 <= span.offset + span.length;
                    entry += 10) {
                if ((u16(data, entry + 8) & 0x1000) != 0
                        || u16(data, entry + 2) >= width * 32
                        || u16(data, entry + 4) >= height * 32
                        || !broodWarUnit(u16(data, entry))) continue;
                return BROOD_WAR;
            }
        }
        // Each 2400-byte TRIG record holds 16 conditions of 20 bytes, then 64 actions of 32 bytes
        // starting at +320, a flag word at +2368 and 27 bytes at +2372. A record is skipped when
        // all 27 bytes are zero or flag bit 8 is set.
        for (Span span : triggers) {
            for (int base = span.offset; base + 2400 <= span.offset + span.length; base += 2400) {
                int active = 0;
                for (int i = 0; i < 27; i++) active |= data[base + 2372 + i] != 0 ? 1 : 0;
                if (active == 0 || (u32(data, base + 2368) & 8L) != 0) continue;
                // Conditions end at the first zero kind; ones with bit 2 set in byte +17 are
                // skipped. Kind 15 is also skipped when the value at +4 exceeds 26 or the word at
                // +18 equals 0x4353.
                for (int condition = 0; condition < 16; condition++) {
                    int entry = base + condition * 20;
                    int kind = data[entry + 15] & 255;
                    if (kind == 0) break;
                    if ((data[entry + 17] & 2) != 0 || !unitCondition(kind)
                            || !broodWarUnit(u16(data, entry + 12))) continue;
                    if (kind == 15 && (u32(data, entry + 4) > 26
                            || u16(data, entry + 18) == 0x4353)) continue;
                    return BROOD_WAR;
                }
                for (int action = 0; action < 64; action++) {
                    int entry = base + 320 + action * 32;
                    int kind = data[entry + 26] & 255;
                    // The disabled-bit test comes before the zero-kind test, so a disabled empty
                    // slot does not end the action scan.
                    if ((data[entry + 28] & 2) != 0) continue;
                    if (kind == 0) break;
                    if (!unitAction(kind) || !broodWarUnit(u16(data, entry + 24))) {
                        continue;
                    }
                    if (kind == 45 && (u32(data, entry + 16) > 26
                            || u16(data, entry + 30) == 0x4353)) continue;
                    return BROOD_WAR;
                }
            }
        }
        // MBRF records use the same 2400-byte layout, but have no flag-8 check and match only
        // action kind 5 naming a listed unit.
        for (Span span : mbrf) {
            for (int base = span.offset; base + 2400 <= span.offset + span.length; base += 2400) {
                int active = 0;
                for (int i = 0; i < 27; i++) active |= data[base + 2372 + i] != 0 ? 1 : 0;
                if (active == 0) continue;
                for (int action = 0; action < 64; action++) {
                    int entry = base + 320 + action * 32;
                    int kind = data[entry + 26] & 255;
                    if (kind == 0) break;
                    if ((data[entry + 28] & 2) == 0 && kind == 5
                            && broodWarUnit(u16(data, entry + 24))) {
                        return BROOD_WAR;
                    }
                }
            }
        }
        // UNIx holds one byte per unit index from 0 to 227; a zero byte for any listed unit
        // returns BROOD_WAR.
        final Span unixAvailability = sections.get("UNIx");
        if (unixAvailability != null && unixAvailability.length >= 228) {
            for (int unit = 0; unit < 228; unit++) {
                if (broodWarUnit(unit) && data[unixAvailability.offset + unit] == 0) {
                    return BROOD_WAR;
                }
            }
        }
        // Checks TECx bytes 24 to 43 and UPGx bytes 46 to 60; any zero byte in that range returns
        // BROOD_WAR.
        for (String key : new String[] {"TECx", "UPGx"}) {
            final Span availability = sections.get(key);
            final int firstIndex = key.equals("TECx") ? 24 : 46;
            final int limit = key.equals("TECx") ? 44 : 61;
            if (availability == null || availability.length < limit) continue;
            for (int index = firstIndex; index < limit; index++) {
                if (data[availability.offset + index] == 0) return BROOD_WAR;
            }
        }
        // PUNI holds a 12-by-228 table at offset 0 and a second one at 2964 (13*228), and its
        // length must reach 5700 (25*228). A match needs a listed unit that is zero in the second
        // table and nonzero in the first.
        final Span playerUnits = sections.get("PUNI");
        if (playerUnits != null && playerUnits.length >= 5700) {
            for (int player = 0; player < 12; player++) {
                for (int unit = 0; unit < 228; unit++) {
                    if (broodWarUnit(unit)
                            && data[playerUnits.offset + 2964 + player * 228 + unit] == 0
                            && data[playerUnits.offset + player * 228 + unit] != 0) {
                        return BROOD_WAR;
                    }
                }
            }
        }
        // PTEx rows are 44 bytes and PUPx rows are 61. The deepest row read is 26+11 = 37, so 38
        // rows are required.
        for (String key : new String[] {"PTEx", "PUPx"}) {
            final Span playerTech = sections.get(key);
            final int rowBytes = key.equals("PTEx") ? 44 : 61;
            final int firstColumn = key.equals("PTEx") ? 24 : 46;
            if (playerTech == null || playerTech.length < rowBytes * 38) continue;
            for (int player = 0; player < 12; player++) {
                for (int column = firstColumn; column < rowBytes; column++) {
                    final boolean enabled = data[playerTech.offset + 26 * rowBytes + player * rowBytes + column] != 0;
                    // When the switch byte in row 26+player is set, only row 25 is tested.
                    // Otherwise a nonzero byte in row 12+player or row player returns BROOD_WAR.
                    final int row = enabled ? 24 : player;
                    final int mask = enabled ? 25 : 12 + player;
                    if (data[playerTech.offset + mask * rowBytes + column] != 0
                            || (!enabled && data[playerTech.offset + row * rowBytes + column] != 0)) {
                        return BROOD_WAR;
                    }
                }
            }
        }
        // Reached only when no check matched; CLASSIC needs both a well-formed layout and version
        // 59, 63 or 64.
        return structured && (ver == 59 || ver == 63 || ver == 64) ? CLASSIC : UNKNOWN;
    }

    /**
     * Passes when the expansion is selected or the map is CLASSIC; otherwise the message depends
     * on whether BROOD_WAR was detected.
     */
    static void require(int detected, boolean expansion) throws IOException {
        if (expansion || detected == CLASSIC) return;
        throw new IOException(detected == BROOD_WAR ? NEED_BROOD_WAR : UNKNOWN_CLASSIC);
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. The caller must keep offset+1 inside the array.
     */
    static int u16(byte[] data, int offset) {
        return Byte.toUnsignedInt(data[offset]) | (Byte.toUnsignedInt(data[offset + 1]) << 8);
    }

    /**
     * Returns an unsigned value in a long; classify casts the chunk length to int so that lengths
     * of 2^31 and above become negative.
     */
    static long u32(byte[] data, int offset) {
        return Integer.toUnsignedLong(u16(data, offset))
                | (Integer.toUnsignedLong(u16(data, offset + 2)) << 16);
    }

    /**
     * Unit type ids matched by the placement, trigger, UNIx and PUNI checks.
     */
    static boolean broodWarUnit(int kind) {
        return kind == 175 || kind == 60 || kind == 62 || kind == 190
                || kind == 61 || kind == 63 || kind == 100 || kind == 201
                || kind == 129 || kind == 102 || kind == 58 || kind == 103
                || kind == 96 || kind == 97 || kind == 200 || kind == 104
                || kind == 34 || kind == 105 || kind == 99 || kind == 93
                || kind == 94 || kind == 98 || kind == 88 || kind == 128
                || kind == 189;
    }

    /**
     * Trigger action kinds whose unit field at +24 is checked against broodWarUnit.
     */
    static boolean unitAction(int action) {
        return action == 7 || action == 20 || action == 39 || action == 53
                || action == 23 || action == 17 || action == 46 || action == 42
                || action == 11 || action == 45 || action == 25 || action == 18
                || action == 33 || action == 43 || action == 50 || action == 48
                || action == 44 || action == 51 || action == 29 || action == 22
                || action == 36 || action == 34 || action == 38 || action == 24
                || action == 49;
    }

    /**
     * Trigger condition kinds whose unit field at +12 is checked against broodWarUnit.
     */
    static boolean unitCondition(int condition) {
        return condition == 2 || condition == 6 || condition == 16 || condition == 7
                || condition == 3 || condition == 17 || condition == 15
                || condition == 8 || condition == 5 || condition == 18;
    }

    /**
     * Payload start (just past the 8-byte header) and declared length of one chunk; a span is
     * built only after its bounds have been checked against the array.
     */
    static final class Span {
        final int offset;
        final int length;

        Span(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
