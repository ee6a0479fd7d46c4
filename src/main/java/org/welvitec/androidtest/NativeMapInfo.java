package org.welvitec.androidtest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the custom game, the map list and the campaign need from a map's scenario data. Each
 * parse builds a new object and keeps nothing between calls, so import threads may run it.
 */
final class NativeMapInfo {
    /** Start Location, the unit type whose placements give melee start positions. */
    private static final int START_LOCATION = 214;

    final Map<String, byte[]> sections = new HashMap<>();
    int width, height, tileset, starts, expansionRequirement116;
    final int[] owners = new int[8], races = new int[8], forces = new int[8];
    /** Null where FORC gives no name, so the caller's default team name is used. */
    final String[] forceNames = new String[4];
    String title = "", description = "", unsupportedFeatures = "", eudWarning = "";
    boolean meleeCompatible, usesEud, eudDetectionComplete;
    private boolean scenarioRules;

    /** offset is the first payload byte, past the 8-byte header. */
    static final class Section {
        final int offset, length;
        Section(int offset, int length) { this.offset = offset; this.length = length; }
    }

    /**
     * The last section of each name, every UNIT and TRIG section, and every MBRF section cut to
     * whole 2400-byte records, as MapExpansion116 keeps them.
     */
    static final class Scan {
        final Map<String, Section> last = new HashMap<>();
        final List<Section> units = new ArrayList<>(), triggers = new ArrayList<>(), briefings = new ArrayList<>();
        Section strings, wideStrings;
    }

    static int u16(byte[] data, int offset) { return MapExpansion116.u16(data, offset); }
    static long u32(byte[] data, int offset) { return MapExpansion116.u32(data, offset); }

    /**
     * The sections must fill the data exactly: a header cut short or a length running past the
     * end refuses the whole chain.
     */
    static Scan scan(byte[] data) throws IOException {
        if (data == null) throw new IOException("No scenario in this map.");
        Scan scan = new Scan();
        for (int offset = 0; offset < data.length; ) {
            long length = data.length - offset < 8 ? -1 : u32(data, offset + 4);
            if (length < 0 || length > data.length - offset - 8L) throw new IOException("The map's scenario is damaged.");
            String tag = new String(data, offset, 4, StandardCharsets.US_ASCII);
            Section section = new Section(offset + 8, (int) length);
            scan.last.put(tag, section);
            if (tag.equals("UNIT")) scan.units.add(section);
            if (tag.equals("TRIG")) scan.triggers.add(section);
            if (tag.equals("MBRF")) scan.briefings.add(new Section(section.offset, section.length - section.length % 2400));
            offset = section.offset + section.length;
        }
        scan.strings = scan.last.get("STR ");
        scan.wideStrings = scan.last.get("STRx");
        return scan;
    }

    /**
     * STRx holds the text when the map has it and either comes from the Remastered editor
     * (version 206) or has no STR section.
     */
    static boolean useWideStrings(Scan scan, int verValue) {
        return scan.wideStrings != null && (verValue == 206 || scan.strings == null);
    }

    /**
     * Record offsets of the triggers that run: some player byte from 2372 is set and the disabled
     * bit (8) of the flag word at 2368 is clear, as in MapExpansion116.
     */
    private static List<Integer> activeTriggers(byte[] data, Scan scan) {
        List<Integer> result = new ArrayList<>();
        for (Section trig : scan.triggers)
            for (int base = trig.offset; base + 2400 <= trig.offset + trig.length; base += 2400) {
                int active = 0;
                for (int i = 0; i < 27; i++) active |= data[base + 2372 + i];
                if (active != 0 && (u32(data, base + 2368) & 8L) == 0) result.add(base);
            }
        return result;
    }

    /**
     * True when a running Deaths condition (15) or Set Deaths action (45) reaches memory past the
     * death table, through a player past the 27 player ids or a unit past the 228 unit types, or
     * carries the 0x4353 mask marker: the records MapExpansion116 leaves out of its unit checks.
     */
    static boolean usesEudMemory113(byte[] data, Scan scan) {
        for (int base : activeTriggers(data, scan)) {
            for (int offset = base; offset < base + 320; offset += 20) {
                int kind = data[offset + 15] & 255;
                if (kind == 0) break;
                if (kind == 15 && (data[offset + 17] & 2) == 0
                        && eud(u32(data, offset + 4), u16(data, offset + 12), u16(data, offset + 18))) return true;
            }
            for (int offset = base + 320; offset < base + 2368; offset += 32) {
                if ((data[offset + 28] & 2) != 0) continue;
                int kind = data[offset + 26] & 255;
                if (kind == 0) break;
                if (kind == 45 && eud(u32(data, offset + 16), u16(data, offset + 24), u16(data, offset + 30))) return true;
            }
        }
        return false;
    }

    private static boolean eud(long player, int unit, int marker) { return player > 26 || unit >= 228 || marker == 0x4353; }

    static NativeMapInfo parse(byte[] data) throws IOException { return parse(data, GameLanguage.mapCharset()); }

    static NativeMapInfo parse(byte[] data, Charset charset) throws IOException {
        Scan scan = scan(data);
        NativeMapInfo info = new NativeMapInfo();
        for (Map.Entry<String, Section> entry : scan.last.entrySet()) {
            Section section = entry.getValue();
            info.sections.put(entry.getKey(), Arrays.copyOfRange(data, section.offset, section.offset + section.length));
        }
        Section dim = scan.last.get("DIM "), era = scan.last.get("ERA "), forc = scan.last.get("FORC");
        if (dim == null || dim.length < 4) throw new IOException("Map dimensions are missing");
        info.width = u16(data, dim.offset);
        info.height = u16(data, dim.offset + 2);
        if (info.width < 1 || info.width > 256 || info.height < 1 || info.height > 256) throw new IOException("Unsupported map dimensions");
        info.tileset = era == null || era.length < 2 ? 0 : u16(data, era.offset) & 7;
        // Missing slots are inactive, with no race and no force.
        for (int slot = 0; slot < 8; slot++) {
            info.owners[slot] = slot(data, scan.last.get("OWNR"), slot, 0);
            info.races[slot] = slot(data, scan.last.get("SIDE"), slot, 7);
            info.forces[slot] = slot(data, forc, slot, -1);
        }
        info.usesEud = usesEudMemory113(data, scan);
        // EUD maps were made for the Korean 1.16.1 game, so their text is read as Korean.
        NativeScenarioText text = new NativeScenarioText(data, scan,
                GameLanguage.scenarioCharset116(data, scan, info.usesEud, charset));
        Section sprp = scan.last.get("SPRP");
        if (sprp != null && sprp.length >= 4) {
            info.title = text.text(u16(data, sprp.offset));
            info.description = text.text(u16(data, sprp.offset + 2));
        }
        if (forc != null && forc.length >= 16) for (int force = 0; force < 4; force++) {
            int id = u16(data, forc.offset + 8 + force * 2);
            if (id != 0) info.forceNames[force] = text.text(id);
        }
        // Each player 0 to 7 with a start location counts once.
        int players = 0;
        for (Section units : scan.units)
            for (int offset = units.offset; offset + 36 <= units.offset + units.length; offset += 36)
                if (u16(data, offset + 8) == START_LOCATION && (data[offset + 16] & 255) < 8) players |= 1 << data[offset + 16];
        info.starts = Integer.bitCount(players);
        info.meleeCompatible = info.starts > 0;
        info.expansionRequirement116 = MapExpansion116.classify(data);
        info.eudDetectionComplete = true;
        for (Section trig : scan.triggers) info.eudDetectionComplete &= trig.length % 2400 == 0;
        // Rules beyond melee: a briefing, or a running trigger whose actions do more than Victory
        // (1), Defeat (2), Preserve Trigger (3) and Comment (47). Condition kinds past Never (23)
        // and action kinds past Enable Debug Mode (59) are not in the game.
        boolean unknown = false;
        for (Section briefing : scan.briefings) info.scenarioRules |= briefing.length > 0;
        for (int base : activeTriggers(data, scan)) {
            for (int offset = base; offset < base + 320 && data[offset + 15] != 0; offset += 20)
                unknown |= (data[offset + 15] & 255) > 23;
            for (int offset = base + 320; offset < base + 2368 && data[offset + 26] != 0; offset += 32) {
                int kind = (data[offset + 28] & 2) != 0 ? 0 : data[offset + 26] & 255;
                info.scenarioRules |= kind > 3 && kind != 47;
                unknown |= kind > 59;
            }
        }
        if (unknown) info.unsupportedFeatures = "This map uses trigger types the game does not have. Map logic may break.";
        info.eudWarning = info.usesEud ? "This map uses EUD triggers. Some may not work; see EUD options."
                : !info.eudDetectionComplete ? "This map's triggers are damaged, so EUD use could not be checked." : "";
        return info;
    }

    /** The slot's byte of a per-player section, or fallback where the section doesn't reach it. */
    private static int slot(byte[] data, Section section, int slot, int fallback) {
        return section == null || slot >= section.length ? fallback : data[section.offset + slot] & 255;
    }

    /** Maps with their own rules, or that can't be played as melee, are best played with them. */
    boolean umsRecommended() { return !meleeCompatible || usesEud || scenarioRules; }

    /** EUD maps, and maps whose triggers could not all be checked, get the EUD options. */
    boolean showEudOptions107() { return usesEud || !eudDetectionComplete; }
}
