package org.welvitec.androidtest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StockText143
{
    static final String[] UNITS = {
        "Terran Marine", "Terran Ghost", "Terran Vulture", "Terran Goliath", "Goliath Turret",
        "Terran Siege Tank", "Tank Turret", "Terran SCV", "Terran Wraith", "Terran Science Vessel",
        "Gui Montag", "Terran Dropship", "Terran Battlecruiser", "Vulture Spider Mine", "Nuclear Missile",
        "Terran Civilian", "Sarah Kerrigan", "Alan Schezar", "Alan Turret", "Jim Raynor",
        "Jim Raynor", "Tom Kazansky", "Magellan", "Edmund Duke", "Duke Turret",
        "Edmund Duke", "Duke Turret", "Arcturus Mengsk", "Hyperion", "Norad II",
        "Terran Siege Tank", "Tank Turret", "Terran Firebat", "Scanner Sweep", "Terran Medic",
        "Zerg Larva", "Zerg Egg", "Zerg Zergling", "Zerg Hydralisk", "Zerg Ultralisk",
        "Zerg Broodling", "Zerg Drone", "Zerg Overlord", "Zerg Mutalisk", "Zerg Guardian",
        "Zerg Queen", "Zerg Defiler", "Zerg Scourge", "Torrasque", "Matriarch",
        "Infested Terran", "Infested Kerrigan", "Unclean One", "Hunter Killer", "Devouring One",
        "Kukulza", "Kukulza", "Yggdrasill", "Terran Valkyrie", "Cocoon",
        "Protoss Corsair", "Protoss Dark Templar", "Zerg Devourer", "Protoss Dark Archon", "Protoss Probe",
        "Protoss Zealot", "Protoss Dragoon", "Protoss High Templar", "Protoss Archon", "Protoss Shuttle",
        "Protoss Scout", "Protoss Arbiter", "Protoss Carrier", "Protoss Interceptor", "Dark Templar",
        "Zeratul", "Tassadar/Zeratul", "Fenix", "Fenix", "Tassadar",
        "Mojo", "Warbringer", "Gantrithor", "Protoss Reaver", "Protoss Observer",
        "Protoss Scarab", "Danimoth", "Aldaris", "Artanis", "Rhynadon",
        "Bengalaas", "Unused", "Unused", "Scantid", "Kakaru",
        "Ragnasaur", "Ursadon", "Zerg Lurker Egg", "Raszagal", "Samir Duran",
        "Alexei Stukov", "Map Revealer", "Gerard DuGalle", "Zerg Lurker", "Infested Duran",
        "Disruption Field", "Terran Command Center", "Terran Comsat Station", "Terran Nuclear Silo", "Terran Supply Depot",
        "Terran Refinery", "Terran Barracks", "Terran Academy", "Terran Factory", "Terran Starport",
        "Terran Control Tower", "Terran Science Facility", "Terran Covert Ops", "Terran Physics Lab", "Unused Terran Bldg",
        "Terran Machine Shop", "Unused Terran Bldg", "Terran Engineering Bay", "Terran Armory", "Terran Missile Turret",
        "Terran Bunker", "Norad II", "Ion Cannon", "Uraj Crystal", "Khalis Crystal",
        "Infested Command Center", "Zerg Hatchery", "Zerg Lair", "Zerg Hive", "Zerg Nydus Canal",
        "Zerg Hydralisk Den", "Zerg Defiler Mound", "Zerg Greater Spire", "Zerg Queen's Nest", "Zerg Evolution Chamber",
        "Zerg Ultralisk Cavern", "Zerg Spire", "Zerg Spawning Pool", "Zerg Creep Colony", "Zerg Spore Colony",
        "Unused Zerg Bldg", "Zerg Sunken Colony", "Zerg Overmind", "Zerg Overmind", "Zerg Extractor",
        "Mature Crysalis", "Zerg Cerebrate", "Zerg Cerebrate Daggoth", "Unused Zerg Bldg 5", "Protoss Nexus",
        "Protoss Robotics Facility", "Protoss Pylon", "Protoss Assimilator", "Protoss Unused", "Protoss Observatory",
        "Protoss Gateway", "Protoss Unused", "Protoss Photon Cannon", "Protoss Citadel of Adun", "Protoss Cybernetics Core",
        "Protoss Templar Archives", "Protoss Forge", "Protoss Stargate", "Stasis Cell/Prison", "Protoss Fleet Beacon",
        "Protoss Arbiter Tribunal", "Protoss Robotics Support Bay", "Protoss Shield Battery",
        "Khaydarin Crystal Formation", "Protoss Temple", "Xel'Naga Temple", "Mineral Field", "Mineral Field",
        "Mineral Field", "Cave", "Cave-in", "Cantina", "Mining Platform",
        "Independent Command Center", "Independent Starport", "Jump Gate", "Ruins", "Kyadarin Crystal Formation",
        "Vespene Geyser", "Warp Gate", "Psi Disrupter", "Zerg Marker", "Terran Marker",
        "Protoss Marker", "Zerg Beacon", "Terran Beacon", "Protoss Beacon", "Zerg Flag Beacon",
        "Terran Flag Beacon", "Protoss Flag Beacon", "Power Generator", "Overmind Cocoon", "Dark Swarm",
        "Floor Missile Trap", "Floor Hatch (UNUSED)", "Left Upper Level Door", "Right Upper Level Door", "Left Pit Door",
        "Right Pit Door", "Floor Gun Trap", "Left Wall Missile Trap", "Left Wall Flame Trap", "Right Wall Missile Trap",
        "Right Wall Flame Trap", "Start Location", "Flag", "Young Chrysalis", "Psi Emitter",
        "Data Disc", "Khaydarin Crystal", "Mineral Chunk", "Mineral Chunk", "Vespene Orb",
        "Vespene Orb", "Vespene Sac", "Vespene Sac", "Vespene Tank", "Vespene Tank"
    };

    static
    {
        final Map<Integer, String> labels = new HashMap<>();
        for (int race = 0; race < 3; race++) {
            labels.put(814 + race, "Provided:");
            labels.put(817 + race, "Total:");
            labels.put(820 + race, "Used:");
            labels.put(823 + race, "Max:");
            labels.put(770 + race, race == 0 ? "Morphing" : race == 1 ? "Building" : "Opening Warp Gate");
            labels.put(773 + race, race == 0 ? "Morphing" : "Building");
            labels.put(798 + race, race == 0 ? "Mutating" : race == 1 ? "Under Construction" : "Opening Warp Rift");
        }
        labels.put(830, "Detector");
        labels.put(831, "Hallucination");
        labels.put(826, "Parasite Detected");
        labels.put(827, "Disabled");
        labels.put(828, "Disabled");
        labels.put(829, "Unpowered");
        labels.put(1298, "Blind");
        labels.put(1299, "Acid Spores");
        final String[] ranks = {
            "Recruit", "Private", "Private", "1st Lieutenant", "Corporal", "Specialist", "Sergeant",
            "First Sergeant", "Master Sergeant", "Warrant Officer", "Captain", "Major", "First Sergeant",
            "Sergeant Major", "Colonel", "Commodore", "Lt Commander", "Marshall", "Lieutenant", "General",
            "Captain Raynor", "General Duke", "Admiral"
        };
        for (int rank = 0; rank < ranks.length; rank++) {
            labels.put(1301 + rank, ranks[rank]);
        }
        labels.put(570, "Admiral");
        labels.put(571, "Tassadar");
        labels.put(228, "Gauss Rifle");
        labels.put(229, "Gauss Rifle");
        labels.put(230, "C-10 Canister Rifle");
        labels.put(231, "C-10 Canister Rifle");
        labels.put(232, "Fragmentation Grenade");
        labels.put(233, "Fragmentation Grenade");
        labels.put(234, "Twin Autocannons");
        labels.put(235, "Hellfire Missile Pack");
        labels.put(236, "Twin Autocannons");
        labels.put(237, "Hellfire Missile Pack");
        labels.put(238, "Arclite Cannon");
        labels.put(239, "Arclite Cannon");
        labels.put(240, "Fusion Cutter");
        labels.put(241, "Fusion Cutter");
        labels.put(242, "Gemini Missiles");
        labels.put(243, "Burst Lasers");
        labels.put(244, "Gemini Missiles");
        labels.put(245, "Burst Lasers");
        labels.put(246, "ATS Laser Battery");
        labels.put(247, "ATA Laser Battery");
        labels.put(248, "ATS Laser Battery");
        labels.put(249, "ATA Laser Battery");
        labels.put(250, "ATS Laser Battery");
        labels.put(251, "ATA Laser Battery");
        labels.put(252, "Flame Thrower");
        labels.put(253, "Flame Thrower");
        labels.put(254, "Arclite Shock Cannon");
        labels.put(255, "Arclite Shock Cannon");
        labels.put(256, "Longbolt Missile");
        labels.put(257, "Nuclear Strike");
        labels.put(258, "EMP Shockwave");
        labels.put(259, "Claws");
        labels.put(260, "Claws");
        labels.put(261, "Claws");
        labels.put(262, "Needle Spines");
        labels.put(263, "Needle Spines");
        labels.put(264, "Kaiser Blades");
        labels.put(265, "Kaiser Blades");
        labels.put(266, "Toxic Spores");
        labels.put(267, "Spines");
        labels.put(268, "Acid Spray");
        labels.put(269, "Acid Spray");
        labels.put(270, "Acid Spore");
        labels.put(271, "Acid Spore");
        labels.put(272, "Glave Wurm");
        labels.put(273, "Glave Wurm");
        labels.put(274, "Venom");
        labels.put(275, "Venom");
        labels.put(276, "Suicide");
        labels.put(277, "Seeker Spores");
        labels.put(278, "Subterranean Tentacle");
        labels.put(279, "Suicide");
        labels.put(280, "Particle Beam");
        labels.put(281, "Psi Blades");
        labels.put(282, "Psi Blades");
        labels.put(283, "Warp Blades");
        labels.put(284, "Warp Blades");
        labels.put(285, "Phase Disruptor");
        labels.put(286, "Phase Disruptor");
        labels.put(287, "Psi Assault");
        labels.put(288, "Psi Assault");
        labels.put(289, "Psionic Shockwave");
        labels.put(290, "Psionic Shockwave");
        labels.put(292, "Dual Photon Blasters");
        labels.put(293, "Anti-matter Missiles");
        labels.put(294, "Dual Photon Blasters");
        labels.put(295, "Anti-matter Missiles");
        labels.put(296, "Phase Disruptor Cannon");
        labels.put(297, "Phase Disruptor Cannon");
        labels.put(298, "Pulse Cannon");
        labels.put(299, "STS Photon Cannon");
        labels.put(300, "STA Photon Cannon");
        labels.put(301, "Scarab");
        labels.put(302, "Missiles");
        labels.put(303, "Laser Battery");
        labels.put(304, "Tormentor Missiles");
        labels.put(305, "Bombs");
        labels.put(306, "Raider Gun");
        labels.put(307, "Flechette Grenade");
        labels.put(308, "Twin Autocannons");
        labels.put(309, "Hellfire Missile Pack");
        labels.put(310, "Flame Thrower");
        labels.put(312, "Stim Packs");
        labels.put(313, "Lockdown");
        labels.put(314, "EMP Shockwave");
        labels.put(315, "Spider Mines");
        labels.put(316, "Scanner Sweep");
        labels.put(317, "Tank Siege Mode");
        labels.put(318, "Defensive Matrix");
        labels.put(319, "Irradiate");
        labels.put(320, "Yamato Gun");
        labels.put(321, "Cloaking Field");
        labels.put(322, "Personnel Cloaking");
        labels.put(355, "Burrowing");
        labels.put(356, "Infestation");
        labels.put(357, "Spawn Broodling");
        labels.put(358, "Dark Swarm");
        labels.put(359, "Parasite");
        labels.put(360, "Plague");
        labels.put(361, "Consume");
        labels.put(362, "Ensnare");
        labels.put(389, "Psionic Storm");
        labels.put(390, "Hallucination");
        labels.put(391, "Recall");
        labels.put(392, "Stasis Field");
        labels.put(393, "Archon Warp");
        labels.put(410, "Terran Infantry Armor");
        labels.put(411, "Terran Vehicle Plating");
        labels.put(412, "Terran Ship Plating");
        labels.put(413, "Zerg Carapace");
        labels.put(414, "Zerg Flyer Carapace");
        labels.put(415, "Protoss Armor");
        labels.put(416, "Protoss Plating");
        labels.put(417, "Terran Infantry Weapons");
        labels.put(418, "Terran Vehicle Weapons");
        labels.put(419, "Terran Ship Weapons");
        labels.put(420, "Zerg Melee Attacks");
        labels.put(421, "Zerg Missile Attacks");
        labels.put(422, "Zerg Flyer Attacks");
        labels.put(423, "Protoss Ground Weapons");
        labels.put(424, "Protoss Air Weapons");
        labels.put(425, "Protoss Plasma Shields");
        labels.put(426, "U-238 Shells");
        labels.put(427, "Ion Thrusters");
        labels.put(428, "Burst Lasers");
        labels.put(429, "Titan Reactor");
        labels.put(430, "Ocular Implants");
        labels.put(431, "Moebius Reactor");
        labels.put(432, "Apollo Reactor");
        labels.put(433, "Colossus Reactor");
        labels.put(434, "Ventral Sacs");
        labels.put(435, "Antennae");
        labels.put(436, "Pneumatized Carapace");
        labels.put(437, "Metabolic Boost");
        labels.put(438, "Adrenal Glands");
        labels.put(439, "Muscular Augments");
        labels.put(440, "Grooved Spines");
        labels.put(441, "Gamete Meiosis");
        labels.put(442, "Metasynaptic Node");
        labels.put(443, "Singularity Charge");
        labels.put(444, "Leg Enhancements");
        labels.put(445, "Scarab Damage");
        labels.put(446, "Reaver Capacity");
        labels.put(447, "Gravitic Drive");
        labels.put(448, "Sensor Array");
        labels.put(449, "Gravitic Boosters");
        labels.put(450, "Khaydarin Amulet");
        labels.put(451, "Apial Sensors");
        labels.put(452, "Gravitic Thrusters");
        labels.put(453, "Carrier Capacity");
        labels.put(454, "Khaydarin Core");
        labels.put(1236, "Halo Rockets");
        labels.put(1237, "Corrosive Acid");
        labels.put(1238, "Subterranean Spines");
        labels.put(1239, "Neutron Flare");
        labels.put(1240, "Mind Control");
        labels.put(1241, "Healing");
        labels.put(1242, "Restoration");
        labels.put(1243, "Optical Flare");
        labels.put(1251, "Lurker Aspect");
        labels.put(1254, "Disruption Web");
        labels.put(1255, "Mind Control");
        labels.put(1256, "Dark Archon Meld");
        labels.put(1257, "Feedback");
        labels.put(1258, "Maelstrom");
        labels.put(1274, "Caduceus Reactor");
        labels.put(1275, "Charon Booster");
        labels.put(1276, "Anabolic Synthesis");
        labels.put(1277, "Chitinous Plating");
        labels.put(1278, "Argus Jewel");
        labels.put(1279, "Argus Talisman");
        LABELS = Collections.unmodifiableMap(labels);
    }

    private static final Map<Integer, String> LABELS;
    private static volatile Map<String, String[]> translations = Collections.emptyMap();
    private static volatile Map<String, String> installedText = Collections.emptyMap();

    static void selectInstalled149(File root, String[] locales)
    {
        final Map<String, String> installed = new LinkedHashMap<>();
        final String preferred = locales.length == 0 ? "" : GameLocales149.code(locales[0]);
        if (root != null) for (String locale : locales) {
            if (!locale.matches("[a-z]{4}")) continue;
            if (!locale.equals(locales[0]) && !preferred.equals("en")
                    && GameLocales149.builtin150(preferred)) continue;
            for (File file : GameLocales149.localizedAssets(root, locale, "rez/stat_txt.json")) {
                if (file.length() > 4194304L) continue;
                try {
                    final JSONArray rows = new JSONArray(new String(Files.readAllBytes(
                        file.toPath()), StandardCharsets.UTF_8).replace("\uFEFF", ""));
                    if (rows.length() > 20000) continue;
                    final Map<String, String> values = new HashMap<>();
                    for (int i = 0; i < rows.length(); i++) {
                        final JSONObject row = rows.optJSONObject(i);
                        if (row == null) continue;
                        final String key = row.optString("Key", row.optString("id"))
                            .toLowerCase(Locale.ROOT);
                        final String value = stockValue149(row.optString("Value"));
                        if (!key.isEmpty() && !value.isEmpty()) values.put(key, value);
                    }
                    for (int index = 0; index < UNITS.length; index++) {
                        final String key = index == 0 ? "first_unit_string"
                            : index == UNITS.length - 1 ? "last_unit_string"
                            : "first_unit_string-" + index;
                        final String value = values.get(key);
                        if (value != null) installed.putIfAbsent(UNITS[index], value);
                    }
                    for (Map.Entry<Integer, String> mapping
                            : InstalledLanguageKeys149.STOCK.entrySet()) {
                        final String value = values.get(mapping.getValue());
                        final String label = LABELS.get(mapping.getKey());
                        if (value != null && label != null) installed.putIfAbsent(label, value);
                    }
                } catch (Exception exception) {
                    // Skip unreadable or malformed language files.
                }
            }
            for (File file : GameLocales149.localizedAssets(root, locale, "rez/stat_txt.tbl")) {
                if (file.length() > 1048576L) continue;
                try {
                    final byte[] data = Files.readAllBytes(file.toPath());
                    final Charset charset = GameLanguage.charsetFor116(GameLocales149.code(locale));
                    for (int index = 0; index < UNITS.length; index++) {
                        final String value = tableValue(data, index, charset);
                        if (!value.isEmpty()) installed.putIfAbsent(UNITS[index], value);
                    }
                    for (Map.Entry<Integer, String> mapping : LABELS.entrySet()) {
                        final String value = tableValue(data, mapping.getKey(), charset);
                        if (!value.isEmpty()) installed.putIfAbsent(mapping.getValue(), value);
                    }
                } catch (IOException exception) {
                    // Skip unreadable table files.
                }
            }
        }
        installedText = Collections.unmodifiableMap(installed);
    }

    // Table layout: little-endian string count, then one 16-bit offset per string.
    private static String tableValue(byte[] data, int index, Charset charset)
    {
        if (data.length < 2) return "";
        final int count = (data[0] & 255) | ((data[1] & 255) << 8);
        final int tableEnd = 2 + count * 2;
        if (index < 0 || index >= count || tableEnd > data.length) return "";
        final int offset = 2 + index * 2;
        final int start = (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
        if (start < tableEnd || start >= data.length) return "";
        int end = start;
        while (end < data.length && end - start < 4096 && data[end] != 0) end++;
        return stockValue149(NativeScenarioText.decode(data, start, end - start, charset));
    }

    static String stockValue149(String value)
    {
        if (value.length() > 16384) return "";
        for (int pass = 0; pass < 2; pass++) {
            final StringBuilder decoded = new StringBuilder();
            for (int position = 0; position < value.length(); position++) {
                final char next = value.charAt(position);
                if (next == '\\' && position + 1 < value.length()) {
                    final char escape = value.charAt(position + 1);
                    if (escape == '\\') { decoded.append('\\'); position++; continue; }
                    if (escape == 'u' && position + 5 < value.length()) try {
                        decoded.append((char) Integer.parseInt(value.substring(position + 2,
                            position + 6), 16));
                        position += 5;
                        continue;
                    } catch (NumberFormatException ignored) { }
                    if (escape == 'n' || escape == 'r' || escape == 't') {
                        decoded.append(escape == 'n' ? '\n' : escape == 'r' ? '\r' : '\t');
                        position++;
                        continue;
                    }
                }
                decoded.append(next);
            }
            value = decoded.toString();
        }
        int cut = value.indexOf('\u0000');
        if (cut >= 0) value = value.substring(0, cut);
        if (value.length() > 1 && value.charAt(0) >= 0x20 && value.charAt(1) == 4) {
            value = value.substring(1);
        }
        cut = value.indexOf('\n');
        if (cut >= 0) value = value.substring(0, cut);
        return plain(value);
    }

    static void load(InputStream input) throws IOException
    {
        final Map<String, String[]> loaded = new HashMap<>(translations);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                final String[] value = line.split("\t", -1);
                if (value.length != 9) throw new IOException("Invalid stock UI translation row");
                for (String entry : value) {
                    if (entry.isEmpty()) throw new IOException("Empty stock UI translation");
                }
                loaded.put(value[0], value);
            }
        }
        translations = Collections.unmodifiableMap(loaded);
    }

    static String known(String text)
    {
        final String installed = installedText.get(text);
        if (installed != null) return installed;
        final String[] value = translations.get(text);
        if (value == null) return PortText.known(text);
        final String[] codes = {"en", "ru", "de", "es", "fr", "zh", "zh-TW", "ko", "ja"};
        for (int index = 0; index < codes.length; index++) {
            if (codes[index].equals(PortText.language)) return value[index];
        }
        return value[0];
    }

    private final String[] imported;
    private final Map<String, String> stockAliases = new HashMap<>();
    private final Set<String> ambiguousAliases = new HashSet<>();

    StockText143(String[] imported)
    {
        this.imported = imported != null ? imported : new String[0];
        for (int index = 0; index < Math.min(UNITS.length, this.imported.length); index++) {
            alias(this.imported[index], UNITS[index]);
        }
        for (Map.Entry<Integer, String> label : LABELS.entrySet()) {
            if (label.getKey() < this.imported.length) {
                alias(this.imported[label.getKey()], label.getValue());
            }
        }
    }

    private static String plain(String value)
    {
        return value != null ? value.replaceAll("[\\x00-\\x09\\x0B-\\x1F]", "").trim() : "";
    }

    private void alias(String value, String stockText)
    {
        final String text = plain(value);
        if (text.isEmpty() || text.equals("?") || ambiguousAliases.contains(text)) return;
        final String existing = stockAliases.get(text);
        if (existing != null && !existing.equals(stockText)) {
            stockAliases.remove(text);
            ambiguousAliases.add(text);
        } else {
            stockAliases.put(text, stockText);
        }
    }

    static String unit(int id, String imported)
    {
        return id >= 0 && id < UNITS.length && !UNITS[id].contains("Unused")
            && !UNITS[id].contains("UNUSED")
            ? caption(UNITS[id]) : imported;
    }

    static String caption(String stockText)
    {
        final String installed = installedText.get(stockText);
        if (installed != null) return installed;
        if (translations.containsKey(stockText)) return known(stockText);
        final String[] races = {"Terran", "Zerg", "Protoss"};
        for (String race : races) {
            if (stockText.startsWith(race + " ")) {
                return PortText.known(race) + " "
                    + known(stockText.substring(race.length() + 1));
            }
        }
        return known(stockText);
    }

    String string(int id, String imported)
    {
        if (id >= 0 && id < UNITS.length) return unit(id, imported);
        final String label = LABELS.get(id);
        if (label != null) return known(label);
        return id >= 0 && id < this.imported.length && !this.imported[id].isEmpty()
            ? this.imported[id] : imported;
    }

    String resolve(String text)
    {
        if (text == null || text.isEmpty()) return text;
        final String plain = plain(text);
        String key = stockAliases.get(plain);
        if (key == null && translations.containsKey(plain)) key = plain;
        if (key == null && plain.equals("Stim Pack")) key = "Stim Packs";
        if (key == null && plain.equals("Spawn Broodlings")) key = "Spawn Broodling";
        if (key != null) {
            return (text.charAt(0) < 0x20 ? text.substring(0, 1) : "") + caption(key);
        }
        if (plain.matches(".* \\([0-9]+\\)$")) {
            final int index = plain.lastIndexOf(" (");
            final String name = stockAliases.get(plain.substring(0, index));
            if (name != null) return caption(name) + plain.substring(index);
        }
        if (text.contains(", ")) {
            final String[] parts = text.split(", ", -1);
            for (int index = 0; index < parts.length; index++) {
                parts[index] = resolve(parts[index]);
            }
            return String.join(", ", parts);
        }
        if (plain.matches("[0-9]+ .+")) {
            final int index = plain.indexOf(' ');
            final String name = stockAliases.get(plain.substring(index + 1));
            if (name != null) return plain.substring(0, index + 1) + caption(name);
        }
        return text;
    }
}
