/*
 * Builds scenario bytes section by section and checks what NativeMapInfo.parse reads from them.
 * The builders le, section, join, strings, dim, startLocation and trigger write little-endian
 * tagged sections, and melee() combines them into one complete two-player map. MapImportTest also
 * reuses that map and these builders. The tests cover sizes, slots, forces, text, start counts,
 * EUD detection, the expansion requirement, refusal of damaged input, and the catalogue entry that
 * the import validator writes for an installed map.
 */
package org.welvitec.androidtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeMapInfoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the low bytes of value least significant first; le(0x1234, 2) gives {0x34, 0x12}, and
     * any bits above the requested width are dropped.
     */
    static byte[] le(long value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) out[i] = (byte) (value >>> 8 * i);
        return out;
    }

    /**
     * The tag must be four ASCII characters (hence the trailing space in "DIM " and "STR "),
     * followed by the payload length as 4 little-endian bytes, then the payload itself.
     */
    static byte[] section(String tag, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(le(payload.length, 4));
        out.writeBytes(payload);
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** A string table with 2- or 4-byte entries: the count, the offsets, then the NUL-ended texts. */
    private static byte[] strings(int width, String... values) {
        ByteArrayOutputStream table = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
        table.writeBytes(le(values.length, width));
        for (String value : values) {
            // Each offset counts from the start of the table. With width 2 and "Lost Temple", "Two
            // players", "North", the header is 2 × 4 = 8 bytes, so the offsets are 8, 20 and 32,
            // since each text plus its NUL takes 12 bytes.
            table.writeBytes(le(width * (values.length + 1) + text.size(), width));
            text.writeBytes(value.getBytes(StandardCharsets.UTF_8));
            text.write(0);
        }
        table.writeBytes(text.toByteArray());
        return table.toByteArray();
    }

    static byte[] dim(int width, int height) { return section("DIM ", join(le(width, 2), le(height, 2))); }

    /**
     * Returns a 36-byte unit record with 214 written as 2 bytes at offset 8 and the owning player
     * at offset 16; every other byte is zero.
     */
    static byte[] startLocation(int player) {
        byte[] unit = new byte[36];
        System.arraycopy(le(214, 2), 0, unit, 8, 2);
        unit[16] = (byte) player;
        return unit;
    }

    /** One trigger record for player 1 with a Deaths condition and the given action. */
    private static byte[] trigger(long conditionPlayer, int action, long actionPlayer, int actionUnit) {
        // The condition player goes at offset 4 and byte 15 is set to 15. The action block starts
        // at 320, with its player at +16, its unit at +24 and its action kind at +26. Byte 2372 is
        // set to 1, and byte 2368 is left zero, which the disabled case in
        // findsEudTriggersAndOtherMapRules sets to 8.
        byte[] record = new byte[2400];
        System.arraycopy(le(conditionPlayer, 4), 0, record, 4, 4);
        record[15] = 15;
        System.arraycopy(le(actionPlayer, 4), 0, record, 320 + 16, 4);
        System.arraycopy(le(actionUnit, 2), 0, record, 320 + 24, 2);
        record[320 + 26] = (byte) action;
        record[2372] = 1;
        return record;
    }

    static byte[] melee() {
        // The OWNR and SIDE payloads are 12 bytes long, but the assertions below read only their
        // first 8 values. In FORC, the 8 slot forces come first, then four 2-byte string ids for
        // the force names (only force 0 names string 3), then 4 more bytes.
        return join(section("VER ", le(59, 2)), dim(96, 128), section("ERA ", le(4, 2)),
                section("OWNR", new byte[] {6, 6, 5, 0, 0, 0, 0, 0, 7, 7, 7, 7}),
                section("SIDE", new byte[] {5, 1, 2, 6, 5, 5, 5, 5, 7, 7, 7, 7}),
                section("FORC", join(new byte[] {0, 1, 1, 3, 0, 0, 0, 0}, le(3, 2), le(0, 2), le(0, 2), le(0, 2), new byte[4])),
                section("STR ", strings(2, "Lost Temple", "Two players", "North")),
                section("SPRP", join(le(1, 2), le(2, 2))),
                section("UNIT", join(startLocation(0), startLocation(0), startLocation(9))),
                section("UNIT", startLocation(1)),
                section("TRIG", trigger(13, 2, 13, 0)));
    }

    @Test
    public void readsSizeSlotsStartsAndText() throws IOException {
        NativeMapInfo info = NativeMapInfo.parse(melee());
        assertEquals(96, info.width);
        assertEquals(128, info.height);
        assertEquals(4, info.tileset);
        assertArrayEquals(new int[] {6, 6, 5, 0, 0, 0, 0, 0}, info.owners);
        assertArrayEquals(new int[] {5, 1, 2, 6, 5, 5, 5, 5}, info.races);
        assertArrayEquals(new int[] {0, 1, 1, 3, 0, 0, 0, 0}, info.forces);
        assertEquals("North", info.forceNames[0]);
        assertNull(info.forceNames[1]);
        assertEquals("Lost Temple", info.title);
        assertEquals("Two players", info.description);
        // The raw sections map keeps each payload as it was read, so the first 8 FORC bytes match
        // what melee() wrote.
        assertArrayEquals(new byte[] {0, 1, 1, 3, 0, 0, 0, 0}, Arrays.copyOf(info.sections.get("FORC"), 8));
        // Players 0 and 1 have start locations (both UNIT sections count); player 9 isn't a slot.
        assertEquals(2, info.starts);
        assertTrue(info.meleeCompatible);
        // Only a Defeat trigger: melee rules, no EUD.
        assertFalse(info.umsRecommended());
        assertFalse(info.usesEud);
        assertTrue(info.eudDetectionComplete);
        assertFalse(info.showEudOptions107());
        assertEquals("", info.eudWarning);
        assertEquals("", info.unsupportedFeatures);
        assertEquals(MapExpansion116.CLASSIC, info.expansionRequirement116);

        // Without FORC, SIDE, SPRP and start locations: no forces, inactive races, empty text, UMS.
        NativeMapInfo bare = NativeMapInfo.parse(join(dim(64, 64), section("OWNR", new byte[] {6})));
        assertArrayEquals(new int[] {6, 0, 0, 0, 0, 0, 0, 0}, bare.owners);
        assertArrayEquals(new int[] {7, 7, 7, 7, 7, 7, 7, 7}, bare.races);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, bare.forces);
        assertNull(bare.forceNames[0]);
        assertEquals("", bare.title);
        assertEquals(0, bare.starts);
        assertFalse(bare.meleeCompatible);
        assertTrue(bare.umsRecommended());
    }

    @Test
    public void wideStringsServeRemasteredMapsAndMapsWithoutNarrowStrings() throws IOException {
        // SPRP points the title at string 1, so the assertions show which table the parser took it
        // from.
        byte[] sprp = section("SPRP", join(le(1, 2), le(0, 2)));
        byte[] narrow = section("STR ", strings(2, "Narrow")), wide = section("STRx", strings(4, "Wide"));
        // With version 206, the STRx table wins even though a STR table is present; with version
        // 63, STR wins; and when STRx is the only table, it is used at either version.
        assertEquals("Wide", NativeMapInfo.parse(join(section("VER ", le(206, 2)), dim(64, 64), narrow, wide, sprp)).title);
        assertEquals("Narrow", NativeMapInfo.parse(join(section("VER ", le(63, 2)), dim(64, 64), narrow, wide, sprp)).title);
        assertEquals("Wide", NativeMapInfo.parse(join(section("VER ", le(63, 2)), dim(64, 64), wide, sprp)).title);
    }

    @Test
    public void findsEudTriggersAndOtherMapRules() throws IOException {
        // Each EUD case below adds one TRIG section to this base, which already has a version, a
        // size and a start location.
        byte[] base = join(section("VER ", le(59, 2)), dim(64, 64), section("UNIT", startLocation(0)));
        // A Deaths condition on a player past the 27 ids reads memory.
        NativeMapInfo eud = NativeMapInfo.parse(join(base, section("TRIG", trigger(50, 2, 0, 0))));
        assertTrue(eud.usesEud);
        assertTrue(eud.umsRecommended());
        assertTrue(eud.showEudOptions107());
        assertFalse(eud.eudWarning.isEmpty());
        // So does Set Deaths (45) on a unit past the 228 types, but not on a plain one.
        assertTrue(NativeMapInfo.parse(join(base, section("TRIG", trigger(0, 45, 0, 300)))).usesEud);
        NativeMapInfo setDeaths = NativeMapInfo.parse(join(base, section("TRIG", trigger(0, 45, 0, 5))));
        assertFalse(setDeaths.usesEud);
        assertTrue(setDeaths.umsRecommended());
        // A disabled trigger (flag 8) never runs.
        byte[] disabled = trigger(50, 2, 0, 0);
        disabled[2368] = 8;
        byte[] scenario = join(base, section("TRIG", disabled));
        // The disabled trigger is checked directly with the scan-level call rather than through
        // parse.
        assertFalse(NativeMapInfo.usesEudMemory113(scenario, NativeMapInfo.scan(scenario)));
        // A partial trigger record leaves EUD use unchecked.
        NativeMapInfo partial = NativeMapInfo.parse(join(base, section("TRIG", new byte[2401])));
        assertFalse(partial.eudDetectionComplete);
        assertTrue(partial.showEudOptions107());
        assertFalse(partial.eudWarning.isEmpty());
        // An action kind the game lacks is reported.
        assertFalse(NativeMapInfo.parse(join(base, section("TRIG", trigger(0, 90, 0, 0)))).unsupportedFeatures.isEmpty());
    }

    @Test
    public void expansionRequirementFollowsMapExpansion116() throws IOException {
        byte[] map = join(section("VER ", le(59, 2)), dim(64, 64));
        assertEquals(MapExpansion116.CLASSIC, NativeMapInfo.parse(map).expansionRequirement116);
        // Adding an ERA section with value 5 moves the requirement from CLASSIC to BROOD_WAR.
        assertEquals(MapExpansion116.BROOD_WAR, NativeMapInfo.parse(join(map, section("ERA ", le(5, 2)))).expansionRequirement116);
    }

    @Test
    public void refusesDamagedChainsAndSizes() {
        // Bytes 4 to 7 of melee() are the length field of its first section (VER), so past claims
        // 0xffffffff payload bytes.
        byte[] map = melee(), past = melee();
        System.arraycopy(le(0xffffffffL, 4), 0, past, 4, 4);
        // Each entry has to make parse throw IOException, including null; any other exception type
        // escapes the catch and fails the test.
        byte[][] damaged = {
                Arrays.copyOf(map, map.length - 5),    // payload cut short
                join(map, new byte[] {'D', 'I', 'M'}), // header cut short
                past,                                   // length past the end
                dim(0, 64), dim(257, 64),               // width out of 1 to 256
                section("ERA ", le(1, 2)),              // no DIM
                null};
        for (byte[] scenario : damaged) {
            try {
                NativeMapInfo.parse(scenario);
                fail("accepted a damaged scenario");
            } catch (IOException expected) { }
        }
    }

    @Test
    public void importValidatorCataloguesTheInstalledMap() throws Exception {
        File source = folder.newFile("source.scx"), installed = folder.newFile("installed.scx");
        byte[] bytes = melee();
        Files.write(installed.toPath(), bytes);
        // The validator reads bytes through the given function rather than from the file, so the
        // empty source file passes check with melee's bytes.
        NativeMaps.Validator validator = NativeMapCatalog113.validator(file -> bytes);
        validator.check(source);
        // installed(installed) must run before the catalogue can read an entry for that file.
        validator.installed(installed);
        NativeMapCatalog113.Entry entry = NativeMapCatalog113.read(installed);
        assertTrue(entry.attempted && entry.classified && entry.melee && entry.certain);
        assertFalse(entry.ums || entry.eud);
        assertEquals(96, entry.width);
        assertEquals(2, entry.players);
        assertEquals(MapExpansion116.CLASSIC, entry.expansionRequirement116);
        assertTrue(entry.matches(3));
        try {
            // Three bytes cannot hold a section header, so check has to throw IOException.
            NativeMapCatalog113.validator(file -> new byte[] {'V', 'E', 'R'}).check(source);
            fail("accepted a damaged map");
        } catch (IOException expected) { }
    }
}
