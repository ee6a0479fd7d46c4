/*
 * Turns a lobby slot table and game options into the final player layout. It settles random races,
 * normalizes slot types and picks network colors, then moves players into start slots. From that
 * layout it derives a color permutation, the slot that commands each player, and RGB custom
 * colors. resolve works on clones of the input arrays, and the Slots helper mutates those clones
 * in place. Every random value comes from one LcgRandom seeded by the caller, so both the call
 * order and the number of draws fix the outcome for a given seed.
 */
package org.welvitec.androidtest.scrprovider;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Pure BW 2.01 lobby-resolution helpers.
 */
public final class LobbyResolution201 {
    /**
     * Only the low byte of a game type is compared with this value, in keepsCustomColors.
     */
    public static final int GAME_TYPE_USE_MAP_SETTINGS = 0x0a;

    /**
     * Raw lobby slot type codes as they appear in Table.type; resolve rewrites them to PlayerTypes
     * values before any slot is moved.
     */
    public static final int TYPE_COMPUTER = 5;
    public static final int TYPE_OPEN = 6;
    public static final int TYPE_CLOSED = 8;
    /**
     * Used both as a race value, which resolveRandomRaces turns into RANDOM, and as the upper
     * bound of the slot-type range that Slots treats as a free start slot.
     */
    public static final int SELECTABLE_RACE = 7;
    /**
     * Color ids run from 0 to 21, so COLOR_NONE takes the first id outside that range to mean "no
     * color chosen".
     */
    public static final int COLOR_IDS = 0x16;
    public static final int COLOR_NONE = 0x16;

    private static final int GAME_TYPE_MASK = 0xff;

    /**
     * Bit in Table.forceFlags marking a force whose members get shuffled start slots when map
     * settings are used.
     */
    private static final int RANDOM_START_FORCE_FLAG = 0x01;

    private static final int RACE_ZERG = 0;
    private static final int RACE_TERRAN = 1;
    private static final int RACE_RANDOM = 6;

    /**
     * next(…, 0, 7) yields one of eight values, so matching the trigger happens about one draw in
     * eight.
     */
    private static final int SECOND_RACE_CHANCE_BOUND = 7;
    private static final int SECOND_RACE_CHANCE_TRIGGER = 4;

    private static final int TILESET_PLATFORM = 1;
    private static final int TILESET_ASHWORLD = 3;
    private static final int TILESET_DESERT = 5;
    private static final int TILESET_ICE = 6;
    private static final int TILESET_TWILIGHT = 7;
    /**
     * Only the low three bits of a tileset value select the color rules in mapAllowsPlayerColor.
     */
    private static final int TILESET_MASK = 7;

    private static final int COLOR_ORANGE = 4;
    private static final int COLOR_WHITE = 6;
    private static final int COLOR_PALE_BLUE = 13;
    private static final int COLOR_RESERVED = 14;
    private static final int COLOR_GRAY = 20;
    private static final int COLOR_DARK_GRAY = 21;

    /**
     * Each row is a group of colors treated as too alike; any two members of one row conflict with
     * each other.
     */
    private static final int[][] SIMILAR_COLORS = {
        {1, 13, 18},
        {2, 8, 12},
        {7, 9, 17},
    };

    /**
     * RGB value per color id, indexed directly by the id; it has exactly COLOR_IDS entries.
     */
    private static final int[] COLOR_RGB = {
        0xf40404, 0x0c48cc, 0x2cb494, 0x88409c,
        0xf88c14, 0x703014, 0xcce0d0, 0xfcfc38,
        0x088008, 0xfcfc7c, 0xecc4b0, 0x4068d4,
        0x74a47c, 0x7290b8, 0x00e4fc, 0xffc4e4,
        0x808000, 0xd2f53c, 0x000080, 0xf032e6,
        0x808080, 0x3c3c3c,
    };

    /**
     * Slots 0–11 are player slots, and only the first eight are playable. The template arrays hold
     * the values a slot returns to when it is emptied. In team games, savedType replaces
     * templateType for that purpose.
     */
    public static final class Table {
        public final int[] playerId = new int[12];
        public final int[] type = new int[12];
        public final int[] race = new int[12];
        public final int[] team = new int[12];
        public final String[] name = new String[12];
        public final int[] templateType = new int[12];
        public final int[] templateRace = new int[12];
        public final int[] templateTeam = new int[12];
        public final int[] savedType = new int[12];
        public final boolean[] selectableRace = new boolean[8];
        public final int[] forceFlags = new int[4];
        public final int[] lobbyColor = new int[8];
        public final boolean[] colorLock = new boolean[8];
        public final boolean[] colorKept = new boolean[8];
        public final int[] mapColor = new int[8];
        public final int[] observerId = new int[4];
        public final String[] observerName = new String[4];
        public boolean customColorFlag = false;
        public int tileset = 0;

        /**
         * Fills sentinel values: -1 for absent ids and map colors, empty names, and COLOR_NONE for
         * no lobby color.
         */
        public Table() {
            java.util.Arrays.fill(playerId, -1);
            java.util.Arrays.fill(name, "");
            java.util.Arrays.fill(lobbyColor, COLOR_NONE);
            java.util.Arrays.fill(mapColor, -1);
            java.util.Arrays.fill(observerId, -1);
            java.util.Arrays.fill(observerName, "");
        }
    }

    public static final class Options {
        private final boolean network;
        private final boolean useMapSettings;
        private final int teams;
        private final boolean fixedStartPositions;
        private final boolean tournament;

        public Options(boolean network, boolean useMapSettings, int teams,
                boolean fixedStartPositions, boolean tournament) {
            this.network = network;
            this.useMapSettings = useMapSettings;
            this.teams = teams;
            this.fixedStartPositions = fixedStartPositions;
            this.tournament = tournament;
        }

        public boolean isNetwork() { return network; }
        public boolean isUseMapSettings() { return useMapSettings; }
        public int getTeams() { return teams; }
        public boolean hasFixedStartPositions() { return fixedStartPositions; }
        public boolean isTournament() { return tournament; }
        /**
         * A team game needs both a network game and a nonzero team setting; a local game with
         * teams set is not a team game.
         */
        public boolean isTeamGame() { return network && teams != 0; }
    }

    public static final class PlayerRecord {
        public final int peer;
        public final int type;
        public final int race;
        public final int team;

        PlayerRecord(int peer, int type, int race, int team, String name) {
            this.peer = peer;
            this.type = type;
            this.race = race;
            this.team = team;
        }
    }

    /**
     * Holds the given arrays by reference, and the getters hand back those same arrays, so a
     * caller's writes are visible to every holder.
     */
    public static final class Result {
        private final PlayerRecord[] records;
        private final int[] colors;
        private final int[] colorIds;
        private final int[] customColors;
        private final int[] lobbyColors;
        private final int[] commandSlots;
        private final int[] slotRaces;

        public Result(PlayerRecord[] records, int[] colors, int[] colorIds,
                int[] customColors, int[] lobbyColors, int[] commandSlots,
                int[] slotRaces) {
            this.records = records;
            this.colors = colors;
            this.colorIds = colorIds;
            this.customColors = customColors;
            this.lobbyColors = lobbyColors;
            this.commandSlots = commandSlots;
            this.slotRaces = slotRaces;
        }

        public PlayerRecord[] getRecords() { return records; }
        public int[] getColors() { return colors; }
        public int[] getColorIds() { return colorIds; }
        public int[] getCustomColors() { return customColors; }
        public int[] getLobbyColors() { return lobbyColors; }
        public int[] getCommandSlots() { return commandSlots; }
        public int[] getSlotRaces() { return slotRaces; }
    }

    /**
     * Example: 1 and 13 share the group {1, 13, 18}, so they conflict; 1 and 2 sit in different
     * groups, so they don't. Equal ids always conflict.
     */
    public static boolean playerColorsConflict(int a, int b) {
        if (a == b) return true;
        for (int[] similar : SIMILAR_COLORS) {
            boolean foundA = false;
            boolean foundB = false;
            for (int color : similar) {
                foundA |= color == a;
                foundB |= color == b;
            }
            if (foundA && foundB) return true;
        }
        return false;
    }

    /**
     * Returns -1 for an id outside 0..21, including COLOR_NONE.
     */
    public static int getColorRgb(int colorId) {
        if (colorId < 0 || colorId >= COLOR_RGB.length) return -1;
        return COLOR_RGB[colorId];
    }

    /**
     * Example: tileset 9 masks to 1, giving the platform rules, so gray and dark gray are refused.
     * Reserved color 14 and out-of-range ids are refused on every tileset.
     */
    public static boolean mapAllowsPlayerColor(int tileset, int colorId) {
        if (colorId < 0 || colorId >= COLOR_IDS) return false;
        if (colorId == COLOR_RESERVED) return false;
        switch (tileset & TILESET_MASK) {
            case TILESET_PLATFORM:
            case TILESET_ASHWORLD:
                return colorId != COLOR_DARK_GRAY && colorId != COLOR_GRAY;
            case TILESET_DESERT:
                return colorId != COLOR_ORANGE;
            case TILESET_ICE:
                return colorId != COLOR_WHITE;
            case TILESET_TWILIGHT:
                return colorId != COLOR_PALE_BLUE;
            default:
                return true;
        }
    }

    /**
     * Example: with the flag set and game type 0x10a, the low byte is 0x0a, so the result then
     * depends on terrainHasCustomColors. Any other low byte keeps custom colors.
     */
    public static boolean keepsCustomColors(boolean customColorFlag,
            int gameType, boolean terrainHasCustomColors) {
        return customColorFlag && ((gameType & GAME_TYPE_MASK)
                != GAME_TYPE_USE_MAP_SETTINGS || terrainHasCustomColors);
    }

    public static Result resolve(Table input, Options options, int initRandomSeed) {
        // The random stream is shared by every step below, so reordering or skipping a step
        // changes every later draw.
        LcgRandom random = new LcgRandom(initRandomSeed);
        int[] playerId = input.playerId.clone();
        int[] type = input.type.clone();
        int[] race = input.race.clone();
        int[] team = input.team.clone();
        String[] name = input.name.clone();
        int[] lobbyColor = input.lobbyColor.clone();
        int[] colorId = new int[8];
        java.util.Arrays.fill(colorId, -1);

        resolveRandomRaces(random, type, race, team, options.isTeamGame());
        // Snapshot of the settled races by original slot, taken before any slot is moved.
        int[] slotRaces = java.util.Arrays.copyOf(race, 8);

        // Computer slots become plain computers; open and closed slots become empty.
        for (int i = PlayerTable.PLAYER_SLOTS - 1; i >= 0; i--) {
            // The replacement values equal PlayerTypes.COMPUTER and PlayerTypes.NONE.
            if (type[i] == TYPE_COMPUTER) type[i] = ScrRaceIds.TERRAN;
            else if (type[i] == TYPE_OPEN || type[i] == TYPE_CLOSED)
                type[i] = ScrRaceIds.ZERG;
        }
        if (options.isNetwork() && !options.isTournament()) {
            // Colors are chosen before slots move, so each player's colorId moves with its slot
            // record.
            assignNetworkColors(random, input, type, lobbyColor, colorId);
        }

        Slots slots = new Slots(input, playerId, type, race, team, name, lobbyColor, colorId);
        boolean storedInitialially = false;
        if (options.isTeamGame()) {
            // Team games always place one leader per team first.
            slots.placeTeams(random, options);
        } else if (options.isUseMapSettings()) {
            // Forces are numbered 1–4 while forceFlags is indexed from 0.
            for (int force = 1; force <= 4; force++) {
                if ((input.forceFlags[force - 1] & RANDOM_START_FORCE_FLAG) == 0)
                    continue;
                boolean[] selectableMask = new boolean[8];
                boolean[] fixedMask = new boolean[8];
                for (int slot = PlayerTable.PLAYABLE_PLAYER_SLOTS - 1; slot >= 0; slot--) {
                    int templateType = input.templateType[slot];
                    if (team[slot] != force) continue;
                    // Only slots whose template is a computer, human, or raw computer/open type
                    // take part in the shuffle.
                    if (templateType != PlayerTypes.COMPUTER
                            && templateType != PlayerTypes.HUMAN
                            && templateType != TYPE_COMPUTER
                            && templateType != TYPE_OPEN) continue;
                    (input.selectableRace[slot] ? selectableMask : fixedMask)[slot] = true;
                    // Recording any shuffled slot forces a random color permutation below, even
                    // when start positions are fixed.
                    storedInitialially = true;
                }
                // Selectable-race and fixed-race members of a force are shuffled separately, each
                // among its own slots, with the selectable group drawn first.
                slots.assignStartSlots(random, selectableMask);
                slots.assignStartSlots(random, fixedMask);
            }
        } else if (!options.hasFixedStartPositions()) {
            boolean[] shuffle = new boolean[8];
            java.util.Arrays.fill(shuffle, true);
            slots.assignStartSlots(random, shuffle);
        }

        int[] colors;
        // Identity colors only when nothing moved; team games with fixed positions also land here.
        if (options.hasFixedStartPositions() && !storedInitialially) {
            colors = new int[8];
            for (int i = 0; i < 8; i++) colors[i] = i;
        } else {
            colors = new int[8];
            permuteColors(random, colors);
        }

        PlayerRecord[] records = new PlayerRecord[PlayerTable.PLAYER_SLOTS];
        for (int i = 0; i < records.length; i++) {
            records[i] = new PlayerRecord(playerId[i], type[i], race[i], team[i], name[i]);
        }
        int[] commandSlots = new int[PlayerTable.PLAYER_SLOTS];
        for (int i = 0; i < commandSlots.length; i++) {
            int controlled = i;
            // In team games, a human in teams 1–4 is commanded by the slot where its team's leader
            // landed. Example: team 2's leader placed in slot 3 gives commandSlots[5] = 3 for a
            // team-2 human in slot 5. Every other slot, and slots 8–11, command themselves.
            if (options.isTeamGame() && i < PlayerTable.PLAYABLE_PLAYER_SLOTS
                    && type[i] == PlayerTypes.HUMAN
                    && team[i] >= 1 && team[i] <= 4
                    && slots.leaderSlot[team[i] - 1] >= 0) {
                controlled = slots.leaderSlot[team[i] - 1];
            }
            commandSlots[i] = controlled;
        }
        int[] customColors = new int[8];
        for (int slot = 0; slot < 8; slot++) {
            // A network-assigned color wins; otherwise a kept map color is used, else -1.
            customColors[slot] = colorId[slot] >= 0
                    ? getColorRgb(colorId[slot])
                    : input.colorKept[slot] ? input.mapColor[slot] : -1;
        }
        return new Result(records, colors, colorId, customColors, lobbyColor, commandSlots, slotRaces);
    }

    static void resolveRandomRaces(LcgRandom random, int[] type, int[] race,
            int[] team, boolean teamGame) {
        // Counts random-race slots of type 2 or 5; these are settled through a shared, shuffled
        // sequence rather than independent draws.
        int observerRandomCount = 0;
        for (int i = PlayerTable.PLAYABLE_PLAYER_SLOTS - 1; i >= 0; i--) {
            if (race[i] == SELECTABLE_RACE) race[i] = ScrRaceIds.RANDOM;
            if (race[i] == ScrRaceIds.RANDOM && (type[i] == 2 || type[i] == 5)) {
                observerRandomCount++;
            }
        }

        boolean[] used = new boolean[ScrRaceIds.PLAYABLE_COUNT];
        int[] sequence = new int[16];
        int sequenceCount = 0;
        int remainingRaces = ScrRaceIds.PLAYABLE_COUNT;
        for (int slot = PlayerTable.PLAYABLE_PLAYER_SLOTS - 1; slot >= 0; slot--) {
            if (race[slot] != ScrRaceIds.RANDOM) continue;
            if (type[slot] != 2 && type[slot] != 5) {
                // Other random slots draw any of the three races independently.
                race[slot] = random.next(0x90, 0, ScrRaceIds.PLAYABLE_COUNT - 1);
            } else {
                int assigned;
                // Races are dealt without repeats in rounds of three. Example: draw 1 from three;
                // then draw from two, where 0 stays Zerg while unused; then the last unused race,
                // 2, closes the round and clears used.
                if (remainingRaces == 1) {
                    if (!used[ScrRaceIds.ZERG]) assigned = ScrRaceIds.ZERG;
                    else if (!used[1]) assigned = 1;
                    else assigned = 2;
                    java.util.Arrays.fill(used, false);
                    // Certain round positions, depending on the total count, replace the forced
                    // last race with a free draw.
                    if ((sequenceCount == 2 && observerRandomCount == 3)
                            || (sequenceCount == 5 && observerRandomCount == 6)) {
                        assigned = random.next(0x90, 0, ScrRaceIds.PLAYABLE_COUNT - 1);
                    }
                    remainingRaces = ScrRaceIds.PLAYABLE_COUNT;
                } else {
                    assigned = random.next(0x90, 0, remainingRaces - 1);
                    if (remainingRaces == 2) {
                        if (assigned == ScrRaceIds.ZERG) {
                            if (used[ScrRaceIds.ZERG]) assigned = 1;
                        } else if (assigned == 1 && !used[2]) {
                            assigned = 2;
                        }
                        if (sequenceCount == 1 && observerRandomCount == 2
                                && random.next(0x90, 0, SECOND_RACE_CHANCE_BOUND)
                                        == SECOND_RACE_CHANCE_TRIGGER) {
                            assigned = random.next(0x90, 0, ScrRaceIds.PLAYABLE_COUNT - 1);
                        }
                    }
                    used[assigned] = true;
                    remainingRaces--;
                }
                // The sequence holds at most 16 races; later ones are still assigned to their
                // slot's race value but are not stored.
                if (sequenceCount < sequence.length) sequence[sequenceCount++] = assigned;
            }
            // In team games, the slot's current race is copied to every playable slot on the same
            // team.
            if (teamGame && (type[slot] == 1 || type[slot] == 5)) {
                for (int other = 0; other < 8; other++) {
                    if (team[other] == team[slot]) race[other] = race[slot];
                }
            }
        }
        if (observerRandomCount > 0) {
            // Sixteen random swaps, each among the first observerRandomCount entries only.
            for (int i = 0; i < sequence.length; i++) {
                int a = random.next(0x90, 0, observerRandomCount - 1);
                int b = random.next(0x90, 0, observerRandomCount - 1);
                int tmp = sequence[a];
                sequence[a] = sequence[b];
                sequence[b] = tmp;
            }
        }
        int cursor = 0;
        // Hands out the shuffled races to the type 2 or 5 slots still marked RANDOM, scanning from
        // slot 7 downward.
        for (int i = PlayerTable.PLAYABLE_PLAYER_SLOTS - 1;
                i >= 0 && cursor < sequenceCount; i--) {
            if (race[i] == ScrRaceIds.RANDOM && (type[i] == 2 || type[i] == 5)) {
                race[i] = sequence[cursor++];
            }
        }
    }

    private static void assignNetworkColors(LcgRandom random, Table input,
            int[] type, int[] lobbyColor, int[] colorId) {
        // A sorted set, so a drawn index maps to colors in ascending id order.
        TreeSet<Integer> remaining = new TreeSet<>();
        for (int color = 0; color < COLOR_IDS; color++) remaining.add(color);
        for (int slot = 0; slot < 8; slot++) {
            if (input.colorKept[slot]) continue;
            int selected = lobbyColor[slot];
            if (selected == COLOR_NONE) continue;
            if (remaining.contains(selected)) {
                colorId[slot] = selected;
                // A locked choice stays available for other slots; an unlocked one is taken. A
                // choice already taken is cleared, so the slot gets a random color in the second
                // pass.
                if (!input.colorLock[slot]) remaining.remove(selected);
            } else {
                lobbyColor[slot] = COLOR_NONE;
            }
        }
        for (int slot = 0; slot < 8; slot++) {
            if (input.colorKept[slot] || lobbyColor[slot] != COLOR_NONE) continue;
            // Drops colors the tileset forbids, then colors too close to those already set on
            // slots of the listed types.
            remaining.removeIf(color -> !mapAllowsPlayerColor(input.tileset, color));
            for (int other = 0; other < 8; other++) {
                int otherType = type[other];
                int otherColor = lobbyColor[other];
                if (otherColor == COLOR_NONE) continue;
                if (otherType == PlayerTypes.COMPUTER
                        || otherType == PlayerTypes.HUMAN
                        || otherType == TYPE_COMPUTER
                        || otherType == TYPE_OPEN) {
                    remaining.removeIf(color -> playerColorsConflict(color, otherColor));
                }
            }
            // The draw happens even when no color remains, so the random stream advances the same
            // way either way.
            int picked = random.next(0x1c, 0, remaining.size() - 1);
            int selected = remaining.isEmpty() ? COLOR_NONE
                    : new ArrayList<>(remaining).get(picked);
            lobbyColor[slot] = selected;
            colorId[slot] = selected == COLOR_NONE ? -1 : selected;
            // Removing the pick keeps it from being given to a later slot.
            remaining.remove(selected);
        }
    }

    /**
     * Fisher–Yates style pick without repeats. Example: at i = 7, index 2 sets dest[7] = 2 and
     * shifts source to {0,1,3,4,5,6,7,7}; the next draw picks among the first seven.
     */
    static void permuteColors(LcgRandom random, int[] dest) {
        int[] source = {0, 1, 2, 3, 4, 5, 6, 7};
        for (int i = 7; i >= 0; i--) {
            int index = random.next(0x1c, 0, i);
            dest[i] = source[index];
            for (int j = index; j < i; j++) source[j] = source[j + 1];
        }
    }

    private static final class ScrRaceIds {
        static final int PLAYABLE_COUNT = 3;
        static final int RANDOM = 6;
        static final int TERRAN = 1;
        static final int ZERG = 0;
    }

    private static final class PlayerTable {
        static final int FORCE_COUNT = 4;
        static final int OBSERVER_SLOTS = 4;
        static final int PLAYABLE_PLAYER_SLOTS = 8;
        static final int PLAYER_SLOTS = 12;
    }

    private static final class PlayerTypes {
        static final int COMPUTER = 1;
        static final int HUMAN = 2;
        static final int NEUTRAL = 7;
        static final int NONE = 0;
        static final int RESCUE_ACTIVE = 4;
        static final int RESCUE_PASSIVE = 3;
    }

    private static final class LcgRandom {
        private int state;

        LcgRandom(int seed) {
            state = seed;
        }

        /**
         * The first argument is not used. The state wraps modulo 2^32 through int overflow. Bits
         * 16–30 give a 15-bit value, which is scaled into [min, max]. Example: value 16384 with
         * range 0..2 gives (16384·3)>>>15 = 1.
         */
        int next(int ignoredTiming, int min, int max) {
            state = state * 0x015A4E35 + 1;
            int value = (state >>> 16) & 0x7fff;
            return min + ((value * (max - min + 1)) >>> 15);
        }
    }

    private static final class Slots {
        private static final int RECORD_PLAYER_ID = 0;
        private static final int RECORD_TYPE = 1;
        private static final int RECORD_RACE = 2;
        private static final int RECORD_TEAM = 3;
        private static final int RECORD_COLOR_ID = 4;
        private static final int RECORD_LOBBY_COLOR = 5;
        private final Table t;
        private final int[] playerId;
        private final int[] type;
        private final int[] race;
        private final int[] team;
        private final String[] name;
        private final int[] lobbyColor;
        private final int[] colorId;
        private final int[] templateType;
        /**
         * Per team 1–4, the slot where placeTeams put that team's leader, or -1.
         */
        private final int[] leaderSlot;

        Slots(Table input, int[] playerId, int[] type, int[] race,
                int[] team, String[] name, int[] lobbyColor, int[] colorId) {
            this.t = input;
            this.playerId = playerId;
            this.type = type;
            this.race = race;
            this.team = team;
            this.name = name;
            this.lobbyColor = lobbyColor;
            this.colorId = colorId;
            templateType = input.templateType.clone();
            leaderSlot = new int[PlayerTable.FORCE_COUNT];
            java.util.Arrays.fill(leaderSlot, -1);
        }

        /**
         * Collects the participating player records, resets those slots to their templates, then
         * writes each record into a random participating slot whose type falls in 3–7. Lobby
         * colors are then rewritten by position, not by record: slot i gets the i-th collected
         * record's lobby color, or COLOR_NONE.
         */
        void assignStartSlots(LcgRandom random, boolean[] participates) {
            ArrayList<int[]> free = new ArrayList<>();
            ArrayList<String> freeNames = new ArrayList<>();
            for (int slot = 0; slot < 8; slot++) {
                if (!participates[slot] || !isPlayerType(type[slot])) continue;
                free.add(readSlotRecord(slot));
                freeNames.add(name[slot]);
            }
            for (int slot = 0; slot < 8; slot++) {
                if (participates[slot]) resetSlot(slot);
            }
            int[] empty = new int[8];
            for (int index = free.size() - 1; index >= 0; index--) {
                int choices = 0;
                for (int slot = 0; slot < 8; slot++) {
                    if (participates[slot] && type[slot] >= PlayerTypes.RESCUE_PASSIVE
                            && type[slot] <= SELECTABLE_RACE) empty[choices++] = slot;
                }
                int chosen = random.next(0x21, 0, choices - 1);
                writeSlotRecord(empty[chosen], free.get(index), freeNames.get(index));
            }
            for (int slot = 0; slot < 8; slot++) {
                if (!isPlayerType(type[slot])) type[slot] = 0;
                lobbyColor[slot] = slot < free.size()
                        ? free.get(slot)[RECORD_LOBBY_COLOR]
                        : COLOR_NONE;
            }
        }

        void placeTeams(LcgRandom random, Options options) {
            // Resets in team games restore savedType rather than the original template type.
            System.arraycopy(t.savedType, 0, templateType, 0, 12);
            ArrayList<int[]> leaders = new ArrayList<>();
            ArrayList<String> leaderNames = new ArrayList<>();
            for (int team = 1; team <= 4; team++) {
                int leader = -1;
                for (int slot = 7; slot >= 0; slot--) {
                    if (this.team[slot] != team) continue;
                    if (type[slot] != PlayerTypes.HUMAN
                            && type[slot] != PlayerTypes.COMPUTER) continue;
                    // The leader is the human or computer with the lowest unsigned player id. The
                    // unsigned comparison ranks -1 last, and the downward scan with <= lets a
                    // lower slot index win ties.
                    if (leader < 0 || Integer.compareUnsigned(playerId[slot],
                            playerId[leader]) <= 0) {
                        leader = slot;
                    }
                }
                if (leader < 0) continue;
                leaders.add(readSlotRecord(leader));
                leaderNames.add(name[leader]);
                resetSlot(leader);
            }

            ArrayList<int[]> rest = new ArrayList<>();
            ArrayList<String> restNames = new ArrayList<>();
            for (int slot = 0; slot < 8; slot++) {
                // Non-leader computers are dropped; computers chosen as leaders were already taken
                // above.
                if (type[slot] == PlayerTypes.COMPUTER) {
                    type[slot] = PlayerTypes.NONE;
                    continue;
                }
                if (!isPlayerType(type[slot])) continue;
                rest.add(readSlotRecord(slot));
                restNames.add(name[slot]);
            }
            for (int slot = 11; slot >= 0; slot--) resetSlot(slot);

            for (int leader = 0; leader < leaders.size(); leader++) {
                ArrayList<Integer> start = new ArrayList<>();
                for (int slot = 0; slot < 8; slot++) {
                    if (type[slot] >= PlayerTypes.RESCUE_PASSIVE
                            && type[slot] <= SELECTABLE_RACE) start.add(slot);
                }
                if (start.isEmpty()) break;
                // With fixed start positions, a leader takes the lowest free slot instead of a
                // random one.
                int assigned = options.hasFixedStartPositions()
                        ? start.get(0)
                        : start.get(random.next(0x20, 0, start.size() - 1));
                writeSlotRecord(assigned, leaders.get(leader), leaderNames.get(leader));
                int team = leaders.get(leader)[RECORD_TEAM];
                if (team >= 1 && team <= 4) leaderSlot[team - 1] = assigned;
            }

            // Remaining players fill the lowest slots that don't hold a player type, in collection
            // order.
            for (int extra = 0; extra < rest.size(); extra++) {
                for (int slot = 0; slot < 8; slot++) {
                    if (!isPlayerType(type[slot])) {
                        writeSlotRecord(slot, rest.get(extra), restNames.get(extra));
                        break;
                    }
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                if (!isPlayerType(type[slot])) type[slot] = PlayerTypes.NONE;
            }
        }

        /**
         * Leaves colorId and lobbyColor untouched.
         */
        private void resetSlot(int slot) {
            playerId[slot] = -1;
            type[slot] = templateType[slot];
            race[slot] = t.templateRace[slot];
            team[slot] = t.templateTeam[slot];
            name[slot] = "";
        }

        /**
         * Field order matches the RECORD_* indexes.
         */
        private int[] readSlotRecord(int slot) {
            return new int[] {playerId[slot], type[slot], race[slot],
                              team[slot], colorId[slot], lobbyColor[slot]};
        }

        /**
         * Leaves lobbyColor alone; callers set it separately.
         */
        private void writeSlotRecord(int slot, int[] record, String recordName) {
            playerId[slot] = record[RECORD_PLAYER_ID];
            type[slot] = record[RECORD_TYPE];
            race[slot] = record[RECORD_RACE];
            team[slot] = record[RECORD_TEAM];
            colorId[slot] = record[RECORD_COLOR_ID];
            name[slot] = recordName;
        }
    }

    /**
     * Player types are 1–4, or SELECTABLE_RACE.
     */
    private static boolean isPlayerType(int value) {
        return (value >= PlayerTypes.COMPUTER && value <= PlayerTypes.RESCUE_ACTIVE)
                || value == SELECTABLE_RACE;
    }

    private LobbyResolution201() {}

}
