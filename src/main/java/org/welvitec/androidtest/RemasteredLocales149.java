/*
 * Builds per-locale campaign missions from the locale folders of a Remastered installation. For
 * each catalogued mission, prepare picks the locales that have a translated scenario or matching
 * speech clips. It checks the stock scenario against the classic files, using campaignScenario
 * when the mission comes from the installed archive. It merges in the locale's string table with
 * overlay, which refuses any translation that alters references. Then it packs the scenario and
 * speech into a mission file under the locale's game/ folder, with hash and language sidecars. The
 * sections, references, validStrings and stringAt helpers share the Section offsets that sections
 * computes.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Prepares localized campaign missions from the locale folders of a
 * Remastered installation.
 */
final class RemasteredLocales149 {
    /**
     * Kept in insertion order, so prepare and sameStockMission always visit locales in this listed
     * order.
     */
    static final Set<String> TAGS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "enus", "kokr", "dede", "eses", "esmx", "frfr", "itit", "plpl", "ptbr", "ruru",
            "jajp", "zhcn", "zhtw")));

    /**
     * Accepts only paths shaped as "locales/" + a known four-letter tag + "/assets/" + a path
     * under one of the listed folders with an allowed extension. For example,
     * "locales/dede/assets/sd/rez/stat_txt.tbl" yields tag "dede" and path "rez/stat_txt.tbl",
     * which is accepted. The same path ending in ".png" is rejected.
     */
    static boolean localizedAsset(String n) {
        // "locales/" fills indices 0–7, the tag 8–11 and "/assets/" 12–19, so a name of 20
        // characters or fewer has nothing after the prefix.
        if (n == null || !n.startsWith("locales/") || n.length() <= 20
                || !n.substring(12, 20).equals("/assets/") || !TAGS.contains(n.substring(8, 12))) return false;
        String p = n.substring(20);
        // At most one of sd/ or hd2/ is stripped, so "sd/hd2/rez/x.txt" becomes "hd2/rez/x.txt"
        // and matches none of the folders below.
        if (p.startsWith("sd/")) p = p.substring(3);
        else if (p.startsWith("hd2/")) p = p.substring(4);
        if (p.startsWith("rez/")) return suffix(p, ".txt", ".json", ".tbl");
        if (p.startsWith("campaign/")) return suffix(p, ".chk", ".wav", ".ogg");
        if (p.startsWith("sound/")) return suffix(p, ".wav", ".ogg");
        if (p.startsWith("smk/")) return suffix(p, ".webm", ".srt");
        if (p.startsWith("interstitials/")) return suffix(p, ".webm", ".wav", ".ogg");
        if (p.startsWith("font/")) return suffix(p, ".fnt", ".dds", ".ttf", ".otf", ".krf");
        if (p.startsWith("glue/")) return suffix(p, ".webm", ".dds");
        return false;
    }

    /**
     * True as soon as any listed ending matches. The comparison is case-sensitive, so callers
     * lower-case names first where needed.
     */
    private static boolean suffix(String s, String... values) {
        for (String value : values) if (s.endsWith(value)) return true;
        return false;
    }

    /**
     * One chunk of a scenario: start is the 8-byte header (4-byte tag, then length), offset is the
     * first payload byte, and length is the payload size only.
     */
    private static final class Section {
        final String tag; final int start, offset, length;
        Section(String t, int s, int l) { tag = t; start = s; offset = s + 8; length = l; }
    }

    /**
     * Splits a scenario into tagged chunks in file order. The chunks must tile the array exactly:
     * leftover bytes shorter than a header, a length running past the end, more than 4096 chunks
     * or a repeated tag all throw. The 16 << 20 cap is 16 MiB, the same limit prepare applies to
     * file sizes.
     */
    private static LinkedHashMap<String, Section> sections(byte[] d) throws IOException {
        if (d == null || d.length < 8 || d.length > 16 << 20) {
            throw new IOException("Invalid localized campaign map.");
        }
        LinkedHashMap<String, Section> out = new LinkedHashMap<>();
        for (int pos = 0, count = 0; pos < d.length; ) {
            if (++count > 4096 || d.length - pos < 8) {
                throw new IOException("Invalid localized map sections.");
            }
            long len = NativeData.u32(d, pos + 4);
            // Checked as a long before the int cast, so a u32 length such as 0xFFFFFFFF cannot
            // wrap negative.
            if (len > d.length - pos - 8) {
                throw new IOException("Invalid localized map section length.");
            }
            String tag = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
            if (out.put(tag, new Section(tag, pos, (int) len)) != null) {
                throw new IOException("Repeated localized map sections are not supported.");
            }
            // Safe to cast because the check above keeps len below d.length.
            pos += 8 + (int) len;
        }
        return out;
    }

    /**
     * A null section gives null, so two missing chunks compare equal in overlay.
     */
    private static byte[] value(byte[] d, Section s) {
        return s == null ? null : Arrays.copyOfRange(d, s.offset, s.offset + s.length);
    }

    private static byte[] part(byte[] d, Section s, int off, int len) throws IOException {
        if (s == null) return null;
        // Written as off > s.length - len so the bound check cannot overflow. With length 500, off
        // 3192 and len 456, the call throws, because 3192 > 44.
        if (off < 0 || len < 0 || off > s.length - len) {
            throw new IOException("Invalid campaign string references.");
        }
        return Arrays.copyOfRange(d, s.offset + off, s.offset + off + len);
    }

    /**
     * The parts of a section a translation must leave unchanged: the string
     * references of FORC, MRGN, UNIS/UNIx and TRIG actions, or the whole
     * section otherwise.
     */
    private static byte[] references(byte[] d, Section s) throws IOException {
        // A chunk absent from one map and present in the other yields null against non-null, which
        // overlay treats as a change.
        if (s == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (s.tag) {
            // Compares the 456 bytes that start at payload offset 3192 (228 * 14).
            case "UNIS": case "UNIx": return part(d, s, 228 * 14, 456);
            case "FORC": return part(d, s, 8, 8);
            case "MRGN":
                if (s.length % 20 != 0) throw new IOException("Invalid campaign locations.");
                // For each 20-byte record, only the 2 bytes at record offset 16 are kept.
                for (int p = s.offset; p < s.offset + s.length; p += 20) out.write(d, p + 16, 2);
                return out.toByteArray();
            case "TRIG":
                if (s.length % 2400 != 0) throw new IOException("Invalid campaign triggers.");
                for (int t = s.offset; t < s.offset + s.length; t += 2400) {
                    // Each 2400-byte record has 64 action slots of 32 bytes, from record offset
                    // 320 up to 2368. The type byte sits at slot offset 26, and the two u32 values
                    // compared are at 4 and 8.
                    for (int a = t + 2400 - 2080; a < t + 2400 - 32; a += 32) {
                        int action = d[a + 26] & 255;
                        // String and sound references of actions other than types 0 and 47.
                        if (action != 0 && action != 47
                                && (NativeData.u32(d, a + 4) != 0
                                || NativeData.u32(d, a + 8) != 0)) {
                            // The type byte is written before the values, so a changed action type
                            // also counts as a change.
                            out.write(action);
                            out.write(d, a + 4, 8);
                        }
                    }
                }
                return out.toByteArray();
            default: return value(d, s);
        }
    }

    /**
     * Checks a string table before stringAt trusts it. scenario selects 4-byte entries (STRx);
     * otherwise entries are 2 bytes. Entry 0 is the count n, and entries 1..n are offsets from the
     * payload start. For example, with 2-byte entries and n = 3, the table uses 8 bytes, so every
     * nonzero offset must lie in [8, length).
     */
    private static void validStrings(byte[] d, Section s, boolean scenario) throws IOException {
        if (s == null) throw new IOException("Localized campaign text is missing.");
        int width = scenario ? 4 : 2;
        if (s.length < width) throw new IOException("Invalid localized campaign strings.");
        long n = scenario ? NativeData.u32(d, s.offset) : u16(d, s.offset);
        // The count is capped at 65535 so the int loop below and the cast in overlay stay in
        // range.
        if (n < 1 || n > 65535 || width * (1L + n) > s.length) {
            throw new IOException("Invalid localized campaign string table.");
        }
        for (int i = 1; i <= n; i++) {
            int o = s.offset + i * width;
            long off = scenario ? NativeData.u32(d, o) : u16(d, o);
            // A zero offset is allowed and means an empty string.
            if (off == 0) continue;
            if (off < width * (1L + n) || off >= s.length) {
                throw new IOException("Invalid localized campaign string offset.");
            }
            // Each referenced string must end with a NUL inside the chunk, and the scan for it is
            // bounded by the chunk end.
            int p = s.offset + (int) off, end = s.offset + s.length;
            while (p < end && d[p] != 0) p++;
            if (p == end) throw new IOException("Unterminated localized campaign string.");
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value from two bytes.
     */
    private static int u16(byte[] d, int p) { return (d[p] & 255) | ((d[p + 1] & 255) << 8); }

    /**
     * Returns null for an index outside 1..n and an empty array for a zero offset. Otherwise it
     * returns the bytes up to the NUL, which is excluded. It relies on validStrings having checked
     * the offsets.
     */
    private static byte[] stringAt(byte[] d, Section s, boolean scenario, int string) {
        int width = scenario ? 4 : 2;
        long n = scenario ? NativeData.u32(d, s.offset) : u16(d, s.offset);
        if (string < 1 || string > n) return null;
        long off = scenario ? NativeData.u32(d, s.offset + string * width) : u16(d, s.offset + string * width);
        if (off == 0) return new byte[0];
        int p = s.offset + (int) off, end = s.offset + s.length;
        while (p < end && d[p] != 0) p++;
        return Arrays.copyOfRange(d, s.offset + (int) off, p);
    }

    /**
     * Return the stock chunks with the string table, and the MBRF and ENCD
     * chunks where the locale has them, taken from the localized map. Null
     * means the locale edits references and therefore cannot be safely overlaid.
     */
    static byte[] overlay(byte[] original, byte[] localized) throws IOException {
        // Both maps are split first, so a malformed chunk layout in either one throws instead of
        // returning null.
        LinkedHashMap<String, Section> oo = sections(original), ll = sections(localized);
        // Each of these chunks must keep identical references. A chunk present in only one of the
        // maps counts as a difference.
        for (String tag : new String[]{"SPRP", "FORC", "MRGN", "UNIS", "UNIx", "TRIG"}) {
            if (!Arrays.equals(references(original, oo.get(tag)),
                    references(localized, ll.get(tag)))) return null;
        }
        // STRx takes precedence over STR when a map has both, and the original and localized maps
        // may use different kinds.
        boolean ns = ll.containsKey("STRx");
        Section nst = ns ? ll.get("STRx") : ll.get("STR ");
        validStrings(localized, nst, ns);
        boolean os = oo.containsKey("STRx");
        Section ost = os ? oo.get("STRx") : oo.get("STR ");
        validStrings(original, ost, os);
        int oc = (int) (os ? NativeData.u32(original, ost.offset) : u16(original, ost.offset));
        // Any original string ending in a sound or map extension must be byte-identical at the
        // same index in the translation. A translation with fewer strings gets null from stringAt,
        // which also fails this check.
        for (int s = 1; s <= oc; s++) {
            byte[] value = stringAt(original, ost, os, s);
            if (value == null) continue;
            String n = new String(value, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            if (suffix(n, ".wav", ".ogg", ".chk", ".scm", ".scx") && !Arrays.equals(value,
                    stringAt(localized, nst, ns, s))) return null;
        }
        Section mbrf = ll.get("MBRF");
        if (mbrf != null && mbrf.length % 2400 != 0) {
            throw new IOException("Invalid localized campaign briefing.");
        }
        // The output keeps the original chunk order, minus the original string tables and ENCD,
        // and minus MBRF whenever the translation has one. The localized table, MBRF and ENCD are
        // then appended at the end. An original ENCD is dropped even when the translation has
        // none.
        ByteArrayOutputStream out = new ByteArrayOutputStream(original.length + nst.length);
        for (Section s : oo.values()) {
            if (!s.tag.equals("STR ") && !s.tag.equals("STRx") && !s.tag.equals("ENCD")
                    && (!s.tag.equals("MBRF") || mbrf == null)) {
                out.write(original, s.start, 8 + s.length);
            }
        }
        out.write(localized, nst.start, 8 + nst.length);
        if (mbrf != null) out.write(localized, mbrf.start, 8 + mbrf.length);
        Section enc = ll.get("ENCD");
        if (enc != null) out.write(localized, enc.start, 8 + enc.length);
        return out.toByteArray();
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads and returns the digest as lowercase hex, 64
     * characters long.
     */
    private static String sha(File f) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[65536];
                for (int r; (r = in.read(b)) != -1; ) d.update(b, 0, r);
            }
            StringBuilder s = new StringBuilder();
            for (byte v : d.digest()) s.append(String.format(Locale.ROOT, "%02x", v & 255));
            return s.toString();
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Copies the mission archive, points the hash table slot of
     * staredit\scenario.chk at the named entry's block and reads the scenario
     * back through the native loader.
     */
    private static byte[] campaignScenario(File archive, File work, String entry) throws Exception {
        try {
            // Works on a staged copy, so the installed archive is never modified. The finally
            // block below discards the copy whether or not reading succeeds.
            File copy = NativeData.prepareEntry(archive, work, "baseline", entry);
            try (RandomAccessFile f = new RandomAccessFile(copy, "rw")) {
                byte[] h = new byte[32];
                f.readFully(h);
                int count = (int) NativeData.u32(h, 24);
                long pos = NativeData.u32(h, 16);
                if (count < 1 || count > 0x80000 || pos + 16L * count > f.length()) {
                    throw new IOException("Invalid campaign hash table.");
                }
                byte[] decoded = new byte[count * 16];
                f.seek(pos);
                f.readFully(decoded);
                decoded = NativeData.decodeTable(decoded, "(hash table)");
                // Looks for the slot whose two name hashes match the entry and whose block index,
                // at slot offset 12, is below the header's block limit. The first such slot wins.
                int a = NativeData.hash(entry, 1), b = NativeData.hash(entry, 2), blockIndex = -1;
                for (int slot = 0; slot < count; slot++) {
                    int e = slot * 16;
                    if ((int) NativeData.u32(decoded, e) == a
                            && (int) NativeData.u32(decoded, e + 4) == b
                            && NativeData.u32(decoded, e + 12) < NativeData.u32(h, 28)) {
                        blockIndex = (int) NativeData.u32(decoded, e + 12);
                        break;
                    }
                }
                if (blockIndex < 0) throw new IOException("Campaign scenario is unavailable.");
                // Every other slot is filled with 0xFF bytes, so the rewritten table has exactly
                // one live entry.
                Arrays.fill(decoded, (byte) -1);
                // The slot is hash type 0 of the name, taken unsigned modulo count. The mod
                // ensures the index stays within the table even when the hash is negative as a
                // signed int.
                int direct = (int) (Integer.toUnsignedLong(NativeData.hash("staredit\\scenario.chk", 0)) % count) * 16;
                put(decoded, direct, NativeData.hash("staredit\\scenario.chk", 1));
                put(decoded, direct + 4, NativeData.hash("staredit\\scenario.chk", 2));
                put(decoded, direct + 8, 0);
                put(decoded, direct + 12, blockIndex);
                f.seek(pos);
                // The table is encoded again with the key derived from "(hash table)" before being
                // written back over the same position.
                f.write(NativeData.cipher(decoded, NativeData.hash("(hash table)"), true));
            }
            return NativeBridge.mapScenario(copy.getAbsolutePath());
        } finally { NativeData.discard(work, "baseline"); }
    }

    /**
     * Writes v as four little-endian bytes at offset o.
     */
    private static void put(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    /**
     * A locale counts as having speech if any one of these probe clips exists as audio, in any of
     * the layouts that speech searches.
     */
    private static boolean speechPack(File lang) {
        for (String p : new String[] {
                "sound/terran/marine/tmawht00.wav",
                "sound/terran/marine/tmayes00.wav",
                "sound/terran/marine/tmapss00.wav",
                "campaign/terran/terran01/staredit/wav/t1b00tad.wav",
                "campaign/terran/terran01/staredit/wav/t1b01udu.wav",
                "campaign/expterran/terran01/staredit/wav/t1b00tad.wav",
                "campaign/expterran/terran01/staredit/wav/t1b01gal.wav"}) {
            if (speech(lang, p) != null) return true;
        }
        return false;
    }

    /** Finds a locale's speech file as .wav or .ogg under sd/, the root or hd2/. */
    private static File speech(File lang, String path) {
        // The .ogg form swaps only a trailing .wav, so other extensions are tried once per prefix.
        // For example, "sound/a.wav" tries sd/sound/a.wav, sd/sound/a.ogg, sound/a.wav and so on,
        // in that order.
        String ogg = path.endsWith(".wav") ? path.substring(0, path.length() - 4) + ".ogg" : path;
        for (String prefix : new String[] {"sd/", "", "hd2/"}) {
            for (String candidate : new String[] {path, ogg}) {
                File f = LocaleAvailability150.file(lang, prefix + candidate);
                if (LocaleAvailability150.audio(f)) return f;
            }
        }
        return null;
    }

    /**
     * Searches the root first, then sd/, then hd2/, which differs from speech's order. Empty files
     * are ignored.
     */
    private static File localized(File lang, String path) {
        File f = new File(lang, path);
        if (f.isFile() && f.length() > 0) return f;
        f = new File(lang, "sd/" + path);
        if (f.isFile() && f.length() > 0) return f;
        f = new File(lang, "hd2/" + path);
        return f.isFile() && f.length() > 0 ? f : null;
    }

    /**
     * raw is the classic scenario and extracted is the one read from the archive. Either an exact
     * match, or a match with any locale's own scenario, proves the archive holds a stock mission.
     */
    private static boolean sameStockMission(File files, String scenario, byte[] raw, byte[] extracted)
            throws IOException {
        if (Arrays.equals(raw, extracted)) return true;
        // The extracted scenario may instead match one locale's own copy of the mission.
        for (String tag : TAGS) {
            File translated = localized(new File(files, "locales/" + tag + "/assets"), scenario);
            // The length check avoids reading a locale file that cannot possibly match.
            if (translated != null && translated.length() == extracted.length
                    && Arrays.equals(Files.readAllBytes(translated.toPath()), extracted)) return true;
        }
        return false;
    }

    /** Writes per-locale campaign missions with translated text and/or speech into each
     *  locale's game/ folder, plus sidecars with the base file's hash and the text language. */
    static void prepare(File installation, File finalGame, File overlay,
            GameContent.Names names, RemasteredPack.Progress progress) throws IOException {
        File classic = new File(installation, "classic");
        if (!classic.isDirectory()) return;
        // The staging directory is created inside the installation. The finally block at the end
        // removes it on every exit, including the early return below.
        File work = Files.createTempDirectory(installation.toPath(), "locale-staging-").toFile();
        try {
        Map<String, File> locales = new LinkedHashMap<>();
        Set<String> hdOnlyCampaign = new HashSet<>();
        for (String tag : TAGS) {
            File root = new File(installation, "locales/" + tag + "/assets");
            if (!root.isDirectory()) continue;
            boolean campaign = new File(root, "campaign").isDirectory()
                    || new File(root, "sd/campaign").isDirectory()
                    || new File(root, "hd2/campaign").isDirectory();
            // A locale with any campaign folder is always included, and only such locales are
            // searched for per-mission speech below.
            if (campaign) hdOnlyCampaign.add(tag);
            if (hdOnlyCampaign.contains(tag) || localized(root, "rez/stat_txt.json") != null
                    || localized(root, "rez/stat_txt.tbl") != null
                    || speechPack(root)) locales.put(tag, root);
        }
        if (locales.isEmpty()) return;
        for (Object[] mission : CampaignCatalog.ALL) {
            String id = CampaignCatalog.id((Integer) mission[0]);
            String baseline = CampaignData.filename(id);
            List<String> candidates = names.forMission(id);
            if (candidates.isEmpty()) continue;
            // The first candidate name is the scenario path, normalised to forward slashes and
            // lower case to match the classic layout.
            String scenario = candidates.get(0).replace('\\', '/').toLowerCase(Locale.ROOT);
            File proven = new File(classic, scenario);
            // Applies the same 8-byte minimum and 16 MiB cap that sections enforces.
            if (!proven.isFile() || proven.length() < 8 || proven.length() > 16 << 20) continue;
            File cleanInstalled = ProjectFiles.existing(finalGame, baseline);
            File source = overlay == null ? null : new File(overlay, baseline);
            // A mission in the overlay folder takes precedence over the installed one.
            File result = source != null && source.isFile() ? source : cleanInstalled;
            if (result == null || !result.isFile()) continue;
            // Both values are computed at most once per mission, on the first locale that needs
            // them, and then reused by every later locale.
            byte[] exactStock = null;
            String cleanHash = null;
            for (Map.Entry<String, File> item : locales.entrySet()) {
                String tag = item.getKey();
                File lang = item.getValue();
                File parent = lang.getParentFile();
                File translation = localized(lang, scenario);
                boolean voiceChange = false;
                if (hdOnlyCampaign.contains(tag)) {
                    for (String voice : candidates) {
                        String c = voice.replace('\\', '/').toLowerCase(Locale.ROOT);
                        if (c.endsWith(".wav") && speech(lang, c) != null) {
                            voiceChange = true;
                            break;
                        }
                    }
                }
                if (translation == null && !voiceChange) continue;
                if (exactStock == null) {
                    byte[] raw = Files.readAllBytes(proven.toPath());
                    // A mission from the installed archive is used only if its
                    // scenario matches a stock copy; otherwise the mission is skipped.
                    if (result.equals(cleanInstalled)) {
                        try {
                            byte[] base = campaignScenario(cleanInstalled, work, scenario);
                            // A break here leaves the locale loop, so a mismatch or read failure
                            // skips this mission for all locales.
                            if (!sameStockMission(installation, scenario, raw, base)) break;
                            exactStock = base;
                        } catch (Exception e) {
                            break;
                        }
                    } else exactStock = raw;
                }
                byte[] scenario_bytes = null;
                // A translation outside the size limits is ignored, as if absent, so only speech
                // can still apply.
                if (translation != null && translation.length() >= 8 && translation.length() <= 16 << 20) {
                    try {
                        scenario_bytes = overlay(exactStock, Files.readAllBytes(translation.toPath()));
                    } catch (IOException e) {
                        // An unusable translation leaves the stock text in place.
                    }
                }
                boolean textOverlay = scenario_bytes != null;
                // When speech changes but there is no usable text, the stock scenario is packed
                // unchanged.
                if (scenario_bytes == null && voiceChange) scenario_bytes = exactStock;
                if (scenario_bytes == null) continue;
                RemasteredPack.check(progress, "Preparing campaign languages…", 0L, 0L);
                // The scenario and mpq use fixed names in work and are deleted at the end of each
                // iteration, so each locale starts from fresh files.
                File mapFile = new File(work, "scenario.chk");
                Files.write(mapFile.toPath(), scenario_bytes);
                // The mission archive holds the scenario plus the locale's speech,
                // falling back to the classic files.
                TreeMap<String, File> sources = new TreeMap<>();
                // A TreeMap gives the archive a sorted, deterministic entry order.
                sources.put(scenario, mapFile);
                for (String candidate : candidates) {
                    String clip = candidate.replace('\\', '/').toLowerCase(Locale.ROOT);
                    if (clip.equals(scenario)) continue;
                    File loose = speech(lang, clip);
                    File stock = new File(classic, clip);
                    // A locale clip is preferred over the classic one. A clip found in neither
                    // place is left out of the archive.
                    if (loose != null) sources.put(clip, loose);
                    else if (stock.isFile()) sources.put(clip, stock);
                }
                File mpq = new File(work, "locale.mpq");
                InstallationArchive140.write(mpq, sources, progress, true);
                File sidecar = new File(parent, "game/" + baseline);
                Files.createDirectories(sidecar.getParentFile().toPath());
                try (FileInputStream in = new FileInputStream(mpq); FileOutputStream out = new FileOutputStream(sidecar)) {
                    MissionBundle.export(in.getChannel(), candidates, candidates.get(0), out,
                            m -> { try { RemasteredPack.check(progress, m, 0L, 0L); } catch (IOException e) { throw new UncheckedIOException(e); } });
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
                // Validation runs before the sidecars are written, so a failure leaves the mission
                // without its hash and language files.
                CampaignData.validate(sidecar);
                if (cleanHash == null) cleanHash = sha(result);
                Files.write(new File(sidecar.getPath() + ".base-sha256").toPath(),
                        (cleanHash + "\n").getBytes(StandardCharsets.US_ASCII));
                // Records the locale tag only when the text was actually overlaid. Speech-only
                // missions record "base".
                Files.write(new File(sidecar.getPath() + ".text-language149").toPath(),
                        ((textOverlay ? tag : "base") + "\n").getBytes(StandardCharsets.US_ASCII));
                Files.delete(mpq.toPath());
                Files.delete(mapFile.toPath());
            }
        }
        } finally { Hd2SpritePack.removeGeneration(work); }
    }

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private RemasteredLocales149() {}
}
