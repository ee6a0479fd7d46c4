/*
 * Holds the lobby settings for one match and keeps them consistent while they are edited and when
 * they are restored. Per-slot arrays for controllers, races, teams and colors are indexed by slot
 * 0..7, and starts marks how many leading slots are active. Editing methods such as
 * setLocalObserver159, setColor, cycleMode, limit and setMapSettings change this shared state in
 * place. json() writes the state and read() rebuilds it, throwing IOException on any
 * inconsistency, while copy() duplicates every field. Under useMapSettings the map's owner, race
 * and force arrays decide controllers, races and teams, and most skirmish edits do nothing.
 */
package org.welvitec.androidtest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MatchSetup {
    static final String[] DIFFICULTIES112 = {"Easy", "Normal", "Hard", "Original"};
    static final String[] RACES = {"Zerg", "Terran", "Protoss"};
    static final String[] SPEEDS = {"Slowest", "Slower", "Slow", "Normal", "Fast", "Faster", "Fastest"};
    static final int COLOR_COUNT = 12;
    /**
     * Runs parallel to SPEEDS: frameMs() indexes it by speed, so speed 6 ("Fastest") gives 42 ms
     * per frame and speed 0 gives 167.
     */
    static final int[] FRAME_MS = {167, 111, 83, 67, 56, 48, 42};
    static final int EXPANDED_LARVA_SELECTION113 = 1 << 0;
    static final int SINGLE_LARVA_MORPH113 = 1 << 1;
    static final int AUTO_HARVEST113 = 1 << 2;
    static final int SMART_CAST113 = 1 << 3;
    /**
     * The union of the four flags is 0b1111 = 15. read() rejects stored values above it, and
     * validMatchOptions113 rejects any bit outside it.
     */
    static final int MATCH_OPTIONS_MASK113 = EXPANDED_LARVA_SELECTION113 | SINGLE_LARVA_MORPH113
            | AUTO_HARVEST113 | SMART_CAST113;

    private static final int RULE_API = 1;
    private static final int HERO_RULE_ID = 1;
    private static final int HERO_RULE_REVISION = 1;

    /**
     * Accepts only values made of the four flag bits: 5 passes, while 16 or any negative value
     * fails.
     */
    static boolean validMatchOptions113(int options) {
        return options >= 0 && (options & ~MATCH_OPTIONS_MASK113) == 0;
    }

    /**
     * The first flag is set when expanded is false, so expanded=false, singleMorph=false gives 1,
     * and expanded=true, singleMorph=true gives 2.
     */
    static int migrateLarvaPreferences113(boolean expanded, boolean singleMorph) {
        return (!expanded ? EXPANDED_LARVA_SELECTION113 : 0)
                | (singleMorph ? SINGLE_LARVA_MORPH113 : 0);
    }

    /**
     * Returns true if any bit of option is set, so a combined mask answers whether at least one of
     * its flags is on.
     */
    boolean matchOption113(int option) {
        return (matchOptions113 & option) != 0;
    }

    // Controllers: 0 = none, 1 = human, 2 = computer.
    final int[] controllers = new int[8], races = new int[8];
    /**
     * Team numbers are 1..8, which read() enforces. The constructor puts slot 0 on team 1 and
     * every other slot on team 2.
     */
    final int[] teams = new int[8];
    /**
     * Color indices are 0..COLOR_COUNT-1 with no duplicates among the 8 slots. setColor swaps
     * values rather than copying them so that no duplicate appears.
     */
    final int[] colors = new int[8];
    /**
     * A bit set of the *_113 flags, checked with matchOption113.
     */
    int matchOptions113 = 0;
    /**
     * Filled only by setMapSettings or by read() in map-settings mode, and kept at 8 entries each.
     */
    final int[] mapOwners = new int[8], mapRaces = new int[8], mapForces = new int[8];
    /**
     * An index into SPEEDS and FRAME_MS, from 0 to 6.
     */
    int speed = 6;
    /**
     * An index into DIFFICULTIES112. The default of 2 is "Hard".
     */
    int difficulty = 2;
    /**
     * The count of active slots, 1..8. limit() keeps controllers at and beyond this index at 0.
     */
    int starts = 4;
    /**
     * This value and eudOptions109 take effect only under useMapSettings; the native* methods
     * return 0 otherwise.
     */
    int eudTiming99 = 1;
    int eudOptions109 = 1;
    /**
     * freeForAll and teamGame are never both true: cycleMode switches one off before setting the
     * other, and read() rejects the pair.
     */
    boolean freeForAll, teamGame, heroMode, useMapSettings;
    boolean localObserver159;
    /**
     * -1 means no reservation. Otherwise this is an empty slot hidden from the observer roster and
     * kept empty by toggleLocalComputer160.
     */
    private int observerReservedSlot160 = -1;

    static boolean validDifficulty112(int difficulty) {
        return difficulty >= 0 && difficulty < DIFFICULTIES112.length;
    }

    /**
     * Colors start as the identity, slot 0 is a human on team 1, all races start at index 1
     * ("Terran"), and slot 1 is a second human only when localAlliance is set, otherwise a
     * computer.
     */
    MatchSetup(boolean localAlliance) {
        for (int i = 0; i < colors.length; i++) colors[i] = i;
        Arrays.fill(teams, 2);
        teams[0] = 1;
        Arrays.fill(races, 1);
        controllers[0] = 1;
        controllers[1] = localAlliance ? 1
                : 2;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if difficulty is out of range; read() and
     * cycleDifficulty112 keep it in 0..3.
     */
    String difficultyLabel112() { return DIFFICULTIES112[difficulty]; }
    void cycleDifficulty112() {
        // Steps 0→1→2→3→0 and is ignored under map settings.
        if (!useMapSettings) difficulty = (difficulty + 1) % DIFFICULTIES112.length;
    }

    /** Local-only watch mode without occupying player slots. */
    int localSlot159() {
        // An observer reports slot 0 even though its controller is 0. Otherwise this is the first
        // human slot, or -1 when there is none.
        return localObserver159 ? 0 : firstHumanSlot();
    }

    void setLocalObserver159(boolean observer) {
        // Observer mode exists only in skirmish, so map-settings games are rejected before any
        // state changes.
        if (useMapSettings) throw new IllegalStateException("Observer requires a non-UMS skirmish.");
        if (observer == localObserver159) {
            // A repeat call that enables observer mode still refreshes the reserved slot, because
            // starts or controllers may have changed since the last call.
            if (observer) prepareObserverLobby160();
            return;
        }
        localObserver159 = observer;
        if (observer) {
            // Vacates the local player's slot so the observer occupies no player slot.
            controllers[0] = 0;
            // Counts the computers already among the active slots, then turns empty active slots
            // into computers until at least two exist. For example, starts 4 with [1,2,0,0]
            // becomes [0,2,2,0].
            int observers = 0;
            for (int i = 0; i < starts; i++)
                if (controllers[i] == 2) observers++;
            for (int i = 0; i < starts && observers < 2; i++)
                if (controllers[i] == 0) {
                    controllers[i] = 2;
                    observers++;
                }
            prepareObserverLobby160();
        } else {
            // When a computer sits in slot 0, its race, team and color move to the first empty
            // slot from 1 upward and that slot becomes a computer, so slot 0 can return to the
            // human. If no empty slot exists, the computer in slot 0 is simply replaced.
            if (controllers[0] == 2) {
                for (int i = 1; i < starts; i++) {
                    if (controllers[i] == 0) {
                        int race = races[i];
                        races[i] = races[0];
                        races[0] = race;
                        int team = teams[i];
                        teams[i] = teams[0];
                        teams[0] = team;
                        int color = colors[i];
                        colors[i] = colors[0];
                        colors[0] = color;
                        controllers[i] = 2;
                        break;
                    }
                }
            }
            // The human always returns to slot 0, which matches the slot-0-is-human rule that
            // read() enforces for skirmish.
            controllers[0] = 1;
            observerReservedSlot160 = -1;
        }
    }

    /**
     * Only an eight-slot observer lobby needs a reservation, because localRosterRows160 caps the
     * roster at 8 rows and one of them is the observer row.
     */
    void prepareObserverLobby160() {
        if (!localObserver159 || useMapSettings) return;
        if (starts < 8) {
            observerReservedSlot160 = -1;
            return;
        }
        // An existing reservation is kept while that slot is still empty, so the hidden slot does
        // not move between calls.
        if (observerReservedSlot160 >= 0 && controllers[observerReservedSlot160]
                == 0) return;
        observerReservedSlot160 = -1;
        // Otherwise the first empty active slot is reserved.
        for (int i = 0; i < starts; i++) if (controllers[i] == 0) {
            observerReservedSlot160 = i;
            break;
        }
        // If every slot is occupied, slot 0 is taken and forcibly emptied, dropping whatever
        // controller it held.
        if (observerReservedSlot160 < 0) {
            observerReservedSlot160 = 0;
            controllers[0] = 0;
        }
    }

    int localRosterRows160() {
        // Row 0 is the observer and the rest are slots, capped at 8. So starts 4 gives 5 rows,
        // while starts 8 gives 8 rows that show only 7 slots.
        return localObserver159 ? Math.min(8, starts + 1) : starts;
    }

    /**
     * Returns -2 for a row out of range, -1 for the observer row, or otherwise the row-th slot
     * that is not reserved. For example, with starts 8 and slot 3 reserved, row 1→0, row 3→2, row
     * 4→4 and row 7→7.
     */
    int localRosterSlot160(int row) {
        if (row < 0 || row >= localRosterRows160()) return -2;
        if (!localObserver159) return row;
        if (row == 0) return -1;
        for (int i = 0; i < starts; i++) {
            if (i == observerReservedSlot160) continue;
            // Counts down the row once for each slot that is not reserved, returning the slot
            // where the count reaches zero.
            if (--row == 0) return i;
        }
        return -2;
    }

    void toggleLocalComputer160(int slot) {
        // Ignored under map settings, for inactive slots, for the reserved slot, and for slot 0
        // when slot 0 holds the local human.
        if (useMapSettings || slot < 0 || slot >= starts || slot == observerReservedSlot160
                || (!localObserver159 && slot == 0)) return;
        // Any value other than 2 becomes a computer, so an empty slot becomes 2 and a computer
        // becomes 0.
        controllers[slot] = controllers[slot] == 2
                ? 0 : 2;
    }

    /**
     * Throws when a restored observer flag does not match the current setup, so the caller cannot
     * continue with a mismatched role.
     */
    void validateRestoredObserver159(boolean observer) throws IOException {
        if (observer != localObserver159) {
            throw new IOException("Saved observer role disagrees with the match setup.");
        }
    }

    boolean colorAvailable(int slot, int color) {
        // Map-settings games, invalid slots, empty slots and colors outside 0..COLOR_COUNT-1 are
        // all refused.
        if (useMapSettings || slot < 0 || slot >= starts
                || controllers[slot] == 0
                || color < 0 || color >= COLOR_COUNT) return false;
        for (int i = 0; i < starts; i++) {
            // Only occupied active slots claim a color, so a color held by an empty or inactive
            // slot counts as free.
            if (i != slot && controllers[i] != 0 && colors[i] == color) {
                return false;
            }
        }
        return true;
    }

    boolean setColor(int slot, int color) {
        if (!colorAvailable(slot, color)) return false;
        int old = colors[slot];
        // Any other slot holding the new color, including empty or inactive ones, takes the old
        // color. For example, if slot 1 has color 1 and picks 5, which empty slot 5 holds, slot 5
        // ends with 1 and no duplicate arises.
        for (int i = 0; i < colors.length; i++) if (i != slot && colors[i] == color) {
            colors[i] = old;
        }
        colors[slot] = color;
        return true;
    }

    int frameMs() { return FRAME_MS[speed]; }

    /** Use Map Settings keeps the saved EUD timing; skirmish uses timing 0. */
    int nativeEudTiming() {
        return useMapSettings ? eudTiming99 : 0;
    }

    /** Use Map Settings keeps the saved EUD options; skirmish uses none. */
    int nativeEudOptions109() {
        return useMapSettings ? eudOptions109 : 0;
    }

    void validateRestoredEudOptions109(int options) throws IOException {
        // A skirmish save must carry 0, because nativeEudOptions109 ignores eudOptions109 outside
        // map settings.
        if (options != nativeEudOptions109()) {
            throw new IOException("Saved EUD options disagree with the match setup.");
        }
    }

    String eudTimingLabel() {
        // Values 2 and 1 have their own labels, and every other value, including 0, falls to the
        // last label.
        return eudTiming99 == 2 ? "EUD: Modern"
                : eudTiming99 == 1 ? "EUD: Classic 1.16.1"
                : "EUD: Legacy StarDroid";
    }

    String mode() {
        // Map settings take precedence over Teams, and Teams over Free for All. When no flag is
        // set, the label is Melee.
        return useMapSettings ? "Use Map Settings" : teamGame ? "Teams"
                : freeForAll ? "Free for All" : "Melee";
    }

    void cycleMode() {
        // Cycles Melee → Free for All → Teams → Melee, never leaving both flags set.
        if (useMapSettings) return;
        if (teamGame) { teamGame = false; freeForAll = false; }
        else if (freeForAll) { freeForAll = false; teamGame = true; }
        else freeForAll = true;
    }

    boolean hasOpponents() {
        // Map-settings games are assumed to have opponents.
        if (useMapSettings) return true;
        // Takes the first occupied active slot's team as the reference. Outside a team game any
        // second occupied slot is an opponent; in a team game only a different team counts. For
        // example, teams [1,1,2] all occupied gives true at slot 2, and a single occupied slot
        // gives false.
        int firstTeam = -1;
        for (int i = 0; i < starts; i++) {
            if (controllers[i] == 0) continue;
            if (firstTeam < 0) firstTeam = teams[i];
            else if (!teamGame || teams[i] != firstTeam) return true;
        }
        return false;
    }

    void limit(int maximum) {
        if (useMapSettings) return;
        // Clamps the request to 1..8, so limit(0) gives 1 and limit(12) gives 8.
        starts = Math.max(1, Math.min(8, maximum));
        // Only controllers are cleared beyond starts; races, teams and colors keep their values.
        for (int i = starts; i < 8; i++) controllers[i] = 0;
        // The change in starts may create or remove the need for a reserved observer slot, so the
        // reservation is recomputed.
        if (localObserver159) prepareObserverLobby160();
    }

    boolean humanSlot(int slot) {
        // Outside map settings every index 0..7 counts. Under map settings, only map owner codes 2
        // or 6 count.
        return slot >= 0 && slot < 8 && (!useMapSettings
                || mapOwners[slot] == 2
                || mapOwners[slot] == 6);
    }

    boolean computerSlot(int slot) {
        // Only under map settings, where map owner codes 1 or 5 count.
        return slot >= 0 && slot < 8 && useMapSettings
                && (mapOwners[slot] == 1
                || mapOwners[slot] == 5);
    }

    boolean raceSelectable(int slot) {
        // Always true in skirmish. Under map settings a slot must be a human slot whose map race
        // code is 5.
        return slot >= 0 && slot < 8 && (!useMapSettings
                || humanSlot(slot) && mapRaces[slot] == 5);
    }

    boolean controllerAllowed(int slot, int controller) {
        // In skirmish, any controller 0..2 is allowed in an active slot.
        if (slot < 0 || slot >= starts || controller < 0 || controller > 2) return false;
        if (!useMapSettings) return true;
        // Human map slots take 0 or 1, computer map slots must be exactly 2, and every other map
        // slot must stay 0.
        return humanSlot(slot) ? controller <= 1
                : computerSlot(slot) ? controller == 2 : controller == 0;
    }

    int firstHumanSlot() {
        // Scans all 8 slots, not just the first starts, and returns -1 if no slot is human.
        for (int i = 0; i < 8; i++) if (controllers[i] == 1) return i;
        return -1;
    }
    int humanSlots() {
        int count = 0;
        // Under map settings this counts the map's human slots whatever their controllers are. In
        // skirmish it counts controllers equal to 1.
        for (int i = 0; i < 8; i++) if (useMapSettings ? humanSlot(i)
                : controllers[i] == 1) count++;
        return count;
    }
    String raceLabel(int slot) {
        // Map race 6 shows as "Random" even though races[] holds the race rolled in
        // setMapSettings.
        return useMapSettings && mapRaces[slot] == 6
                ? "Random" : RACES[races[slot]];
    }
    void selectSoloSlot(int slot) {
        // Leaves the chosen slot as the only human. Every other human-designated map slot becomes
        // empty.
        if (!useMapSettings || !humanSlot(slot)) return;
        for (int i = 0; i < 8; i++) if (humanSlot(i)) {
            controllers[i] = i == slot ? 1
                    : 0;
        }
    }

    void setMapSettings(int[] owners, int[] playerRaces, int[] forces,
            boolean keepCurrentControllers, int preferredHumanSlot) throws IOException {
        // Each array needs at least 8 entries, and only the first 8 are used.
        if (owners == null || playerRaces == null || forces == null
                || owners.length < 8 || playerRaces.length < 8 || forces.length < 8) {
            throw new IOException("Missing map player settings.");
        }
        System.arraycopy(owners, 0, mapOwners, 0, 8);
        System.arraycopy(playerRaces, 0, mapRaces, 0, 8);
        System.arraycopy(forces, 0, mapForces, 0, 8);
        // Entering map settings clears the observer role, the skirmish modes and any reservation,
        // and activates all 8 slots.
        useMapSettings = true;
        localObserver159 = false;
        heroMode = freeForAll = teamGame = false;
        starts = 8;
        observerReservedSlot160 = -1;
        Random random = new Random();
        for (int i = 0; i < 8; i++) {
            // Range checks run inside the loop after the fields above were already changed, so a
            // throw here leaves the setup partly switched to map settings.
            if (mapOwners[i] < 0 || mapOwners[i] > 8 || mapRaces[i] < 0
                    || mapRaces[i] > 7 || mapForces[i] < -1 || mapForces[i] > 3) {
                throw new IOException("Unsupported map player settings.");
            }
            // With map settings now on, the owner code decides the controller: a computer slot
            // gets 2, a human slot gets 1, and any other slot gets 0.
            controllers[i] = computerSlot(i) ? 2
                    : humanSlot(i) ? 1 : 0;
            // Forces -1..3 map to teams 1..4. Both -1 and 0 map to team 1.
            teams[i] = Math.max(1, mapForces[i] + 1);
            // Map race 6 is random; other non-playable races fall back to Terran.
            races[i] = mapRaces[i] <= 2 ? mapRaces[i]
                    : mapRaces[i] == 6
                    ? random.nextInt(3) : 1;
        }
        if (firstHumanSlot() < 0) throw new IOException("This map has no human player slots.");
        // When the caller keeps current controllers, every human-designated slot stays 1 as set by
        // the loop. Otherwise only the preferred slot, or the first human slot when it is not a
        // human slot, stays human.
        if (!keepCurrentControllers) {
            selectSoloSlot(humanSlot(preferredHumanSlot) ? preferredHumanSlot
                    : firstHumanSlot());
        }
    }

    /**
     * Does nothing in skirmish. Each array must hold at least 8 entries, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    void checkMapSettings(int[] owners, int[] playerRaces, int[] forces) throws IOException {
        if (!useMapSettings) return;
        for (int i = 0; i < 8; i++) {
            if (owners[i] != mapOwners[i] || playerRaces[i] != mapRaces[i]
                    || forces[i] != mapForces[i]) {
                throw new IOException("Player settings differ from the selected map.");
            }
        }
    }

    private static JSONObject heroRulesManifest() throws JSONException {
        // Produces {"api":1,"active":[[1,1]]}, which is the only manifest checkRulesManifest
        // accepts when heroMode is on.
        return new JSONObject().put("api", RULE_API).put("active", new JSONArray()
                .put(new JSONArray().put(HERO_RULE_ID).put(HERO_RULE_REVISION)));
    }

    private static void checkRulesManifest(JSONObject object, boolean heroMode) throws Exception {
        // A missing manifest is accepted whatever the heroMode value.
        if (!object.has("customRules")) return;
        JSONObject manifest = object.optJSONObject("customRules");
        // Integer.valueOf(...).equals requires the stored value to be an Integer, so a Long or
        // Double 1 fails the check.
        if (manifest == null || !Integer.valueOf(RULE_API).equals(manifest.opt("api"))) {
            throw new IOException("Unsupported custom-rule hook API.");
        }
        JSONArray active = manifest.optJSONArray("active");
        // The active list must hold exactly one entry in hero mode and none otherwise.
        if (active == null || active.length() != (heroMode ? 1 : 0)) {
            throw new IOException("Custom rules disagree with the game settings.");
        }
        if (heroMode) {
            JSONArray hero = active.optJSONArray(0);
            if (hero == null || hero.length() != 2
                    || !Integer.valueOf(HERO_RULE_ID).equals(hero.opt(0))
                    || !Integer.valueOf(HERO_RULE_REVISION).equals(hero.opt(1))) {
                throw new IOException("Unknown custom rule or revision.");
            }
        }
    }

    JSONObject json() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("races", new JSONArray(races));
        object.put("controllers", new JSONArray(controllers));
        // Optional keys are written only when set, and read() treats an absent key as false or
        // empty.
        if (localObserver159) object.put("localObserver159", true);
        if (heroMode) object.put("customRules", heroRulesManifest());
        object.put("matchOptions113", matchOptions113);
        object.put("speed", speed);
        object.put("difficulty", difficulty);
        object.put("starts", starts);
        object.put("ffa", freeForAll);
        object.put("teams", new JSONArray(teams));
        object.put("teamGame", teamGame);
        object.put("heroMode", heroMode);
        object.put("ums", useMapSettings);
        // Colors are saved only in skirmish, and the EUD values and map arrays only under map
        // settings. read() rejects EUD keys in skirmish.
        if (!useMapSettings) object.put("colors", new JSONArray(colors));
        if (useMapSettings) {
            object.put("eudOptions", eudOptions109);
            object.put("eudTiming", eudTiming99);
            object.put("mapOwners", new JSONArray(mapOwners));
            object.put("mapRaces", new JSONArray(mapRaces));
            object.put("mapForces", new JSONArray(mapForces));
        }
        return object;
    }

    static MatchSetup read(JSONObject object, boolean coop) throws Exception {
        // coop becomes the constructor's localAlliance, so slot 1 starts as a human in coop,
        // though the saved controllers overwrite it later.
        MatchSetup setup = new MatchSetup(coop);
        setup.speed = object.getInt("speed");
        // Difficulty must be an integral JSON number: 2 or 2.0 is accepted, while 2.5, NaN or the
        // string "2" is rejected.
        Object rawDifficulty = object.get("difficulty");
        if (!(rawDifficulty instanceof Number)) throw new IOException("Invalid CPU difficulty.");
        double exactDifficulty = ((Number) rawDifficulty).doubleValue();
        if (!Double.isFinite(exactDifficulty) || exactDifficulty != Math.floor(exactDifficulty)
                || exactDifficulty < 0 || exactDifficulty >= DIFFICULTIES112.length) {
            throw new IOException("Invalid CPU difficulty.");
        }
        setup.difficulty = (int) exactDifficulty;
        setup.starts = object.getInt("starts");
        setup.freeForAll = object.getBoolean("ffa");
        // Coop needs at least two active slots.
        if (setup.speed < 0 || setup.speed > 6 || !validDifficulty112(setup.difficulty)
                || setup.starts < (coop ? 2 : 1) || setup.starts > 8) {
            throw new IOException("Invalid game settings");
        }
        // When absent, options stay 0. Any integer from 0 to 15 consists only of mask bits, so the
        // range check is enough.
        if (object.has("matchOptions113")) {
            Object rawOptions = object.get("matchOptions113");
            if (!(rawOptions instanceof Number)) {
                throw new IOException("Invalid match options.");
            }
            double exactOptions = ((Number) rawOptions).doubleValue();
            if (!Double.isFinite(exactOptions) || exactOptions != Math.floor(exactOptions)
                    || exactOptions < 0 || exactOptions > MATCH_OPTIONS_MASK113) {
                throw new IOException("Invalid match options.");
            }
            setup.matchOptions113 = (int) exactOptions;
        }
        setup.teamGame = object.optBoolean("teamGame", false);
        setup.heroMode = object.optBoolean("heroMode", false);
        setup.useMapSettings = object.optBoolean("ums", false);
        // Runs after heroMode is read, because the manifest's active list must agree with it.
        checkRulesManifest(object, setup.heroMode);
        if (object.has("localObserver159")) {
            Object rawObserver = object.get("localObserver159");
            if (!(rawObserver instanceof Boolean)) {
                throw new IOException("Invalid observer role.");
            }
            // Only a real JSON boolean is accepted, not a number or a string.
            setup.localObserver159 = (Boolean) rawObserver;
        }
        if (setup.localObserver159 && (coop || setup.useMapSettings)) {
            throw new IOException("Observer is available in local non-UMS skirmishes only.");
        }
        if (setup.useMapSettings) {
            // A map-settings save must have all 8 slots active and no skirmish mode flags.
            if (setup.starts != 8 || setup.teamGame || setup.freeForAll || setup.heroMode) {
                throw new IOException("Use Map Settings keeps the map's game rules.");
            }
            // Missing EUD keys restore as 0, not the constructor default of 1.
            setup.eudTiming99 = 0;
            setup.eudOptions109 = 0;
            if (object.has("eudTiming")) {
                Object rawEud = object.get("eudTiming");
                if (!(rawEud instanceof Number)) {
                    throw new IOException("Invalid EUD timing setting.");
                }
                double exactEud = ((Number) rawEud).doubleValue();
                // Timing must be an integer from 0 to 2. NaN fails the floor comparison and
                // infinities fail the range check.
                if (exactEud < 0
                        || exactEud > 2
                        || exactEud != Math.floor(exactEud)) {
                    throw new IOException("Invalid EUD timing setting.");
                }
                setup.eudTiming99 = (int) exactEud;
            }
            if (object.has("eudOptions")) {
                Object rawOptions = object.get("eudOptions");
                if (!(rawOptions instanceof Number)) {
                    throw new IOException("Invalid EUD options.");
                }
                double exactOptions = ((Number) rawOptions).doubleValue();
                // Options must be an integer from 0 to 3.
                if (!Double.isFinite(exactOptions) || exactOptions < 0
                        || exactOptions > 3
                        || exactOptions != Math.floor(exactOptions)) {
                    throw new IOException("Invalid EUD options.");
                }
                setup.eudOptions109 = (int) exactOptions;
            }
            // getJSONArray throws JSONException if a map array is missing.
            JSONArray owners = object.getJSONArray("mapOwners");
            JSONArray playerRaces = object.getJSONArray("mapRaces");
            JSONArray forces = object.getJSONArray("mapForces");
            if (owners.length() != 8 || playerRaces.length() != 8 || forces.length() != 8) {
                throw new IOException("Invalid map player settings");
            }
            for (int i = 0; i < 8; i++) {
                setup.mapOwners[i] = owners.getInt(i);
                setup.mapRaces[i] = playerRaces.getInt(i);
                setup.mapForces[i] = forces.getInt(i);
                if (setup.mapOwners[i] < 0 || setup.mapOwners[i] > 8
                        || setup.mapRaces[i] < 0 || setup.mapRaces[i] > 7
                        || setup.mapForces[i] < -1 || setup.mapForces[i] > 3) {
                    throw new IOException("Invalid map player settings");
                }
            }
        } else if (object.has("eudTiming") || object.has("eudOptions")) {
            throw new IOException("EUD options require Use Map Settings.");
        }
        if (setup.teamGame && setup.freeForAll) throw new IOException("Choose Teams or Free for All");
        // Teams are optional, and constructor defaults remain when they are absent. Each value
        // must be 1..8.
        JSONArray teams = object.optJSONArray("teams");
        if (teams != null) {
            if (teams.length() != 8) throw new IOException("Invalid teams");
            for (int i = 0; i < 8; i++) {
                setup.teams[i] = teams.getInt(i);
                if (setup.teams[i] < 1 || setup.teams[i] > 8) throw new IOException("Invalid team number");
            }
        }
        JSONArray colors = object.optJSONArray("colors");
        // Saved colors are ignored under map settings. In skirmish they must be eight distinct
        // values from 0..11.
        if (!setup.useMapSettings && colors != null) {
            if (colors.length() != 8) throw new IOException("Invalid player colors");
            boolean[] used = new boolean[COLOR_COUNT];
            for (int i = 0; i < 8; i++) {
                int color = colors.getInt(i);
                if (color < 0 || color >= COLOR_COUNT || used[color]) {
                    throw new IOException("Invalid player colors");
                }
                used[color] = true;
                setup.colors[i] = color;
            }
        }
        JSONArray races = object.getJSONArray("races");
        JSONArray controllers = object.getJSONArray("controllers");
        if (races.length() != 8 || controllers.length() != 8) throw new IOException("Invalid player slots");
        for (int i = 0; i < 8; i++) {
            setup.races[i] = races.getInt(i);
            setup.controllers[i] = controllers.getInt(i);
            // Races and controllers must be 0..2, and slots from starts onward must be empty. In a
            // non-coop skirmish, observer mode allows no human, and otherwise slot 0 must be the
            // only human.
            if (setup.races[i] < 0 || setup.races[i] > 2 || setup.controllers[i] < 0
                    || setup.controllers[i] > 2 || i >= setup.starts
                    && setup.controllers[i] != 0
                    || (!setup.useMapSettings && !coop
                    && (setup.localObserver159 ? setup.controllers[i] == 1
                    : i == 0 ? setup.controllers[i] != 1
                    : setup.controllers[i] == 1))) {
                throw new IOException("Invalid player slot");
            }
            // Under map settings each slot must fit its map owner, keep any fixed map race (0..2),
            // and sit on the team derived from its map force.
            if (!setup.useMapSettings) continue;
            if (!setup.controllerAllowed(i, setup.controllers[i]) || setup.mapRaces[i] <= 2
                    && setup.races[i] != setup.mapRaces[i]
                    || setup.teams[i] != Math.max(1, setup.mapForces[i] + 1)) {
                throw new IOException("Player settings differ from the map.");
            }
        }
        int humans = 0;
        for (int controller : setup.controllers) if (controller == 1) humans++;
        // An observer game must have no human and must pass hasOpponents. Otherwise at least one
        // human is required.
        if (setup.localObserver159) {
            if (humans != 0) throw new IOException("Observers do not occupy player slots.");
            if (!setup.hasOpponents()) {
                throw new IOException(setup.teamGame
                        ? "Choose at least two opposing computer teams."
                        : "Choose at least two computers to observe.");
            }
        } else if (humans == 0) throw new IOException("A game needs a human player");
        // Single-player map-settings games need exactly one human, as selectSoloSlot produces.
        if (!coop && setup.useMapSettings && humans != 1) {
            throw new IOException("Choose one player slot for single player.");
        }
        return setup;
    }

    MatchSetup copy() throws Exception {
        // Every constructor default is overwritten below, so the false argument has no effect on
        // the copy.
        MatchSetup setup = new MatchSetup(false);
        System.arraycopy(controllers, 0, setup.controllers, 0, 8);
        System.arraycopy(races, 0, setup.races, 0, 8);
        setup.speed = speed;
        setup.difficulty = difficulty;
        setup.matchOptions113 = matchOptions113;
        setup.starts = starts;
        setup.freeForAll = freeForAll;
        setup.teamGame = teamGame;
        setup.heroMode = heroMode;
        setup.useMapSettings = useMapSettings;
        setup.localObserver159 = localObserver159;
        // The reservation is copied here, although json() never saves it and read() leaves it at
        // -1.
        setup.observerReservedSlot160 = observerReservedSlot160;
        setup.eudTiming99 = eudTiming99;
        setup.eudOptions109 = eudOptions109;
        System.arraycopy(teams, 0, setup.teams, 0, 8);
        System.arraycopy(colors, 0, setup.colors, 0, 8);
        System.arraycopy(mapOwners, 0, setup.mapOwners, 0, 8);
        System.arraycopy(mapRaces, 0, setup.mapRaces, 0, 8);
        System.arraycopy(mapForces, 0, setup.mapForces, 0, 8);
        return setup;
    }
}
