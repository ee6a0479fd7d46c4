/*
 * Holds a fixed table of campaign missions and answers lookups against it by mission number, by
 * mission id or by map path, each a linear scan over the rows in table order. Every row is an
 * Object array whose five slots are read by position and cast where used: an Integer number, a
 * String id, a String title, a String data prefix written with forward slashes, and a Boolean
 * expansion flag. Prefixes are turned into backslash form both when prefix returns them and when
 * missionForPath matches against them. The lookups that return data throw IllegalArgumentException
 * for anything unknown, while the supported checks return false instead.
 */
package org.welvitec.androidtest;

import java.util.Locale;

/**
 * Static-only holder around ALL. Every method below reads slots 0 to 4 of a row by position, so
 * changing the column order of any row breaks the casts. In the shown table each number and each
 * id appears once, but titles repeat: the six expzerg04 variants share one title, and protoss01
 * and expterran01 share another. Titles therefore cannot serve as keys.
 */
final class CampaignCatalog {

    // ---------- Campaigns and expansions ----------
    // Each entry: mission number, mission id, title, data path prefix, Brood War expansion flag.

    static final Object[][] ALL = new Object[][]{
            // Tutorial
            new Object[]{50, "terrantutorial", "Boot Camp", "campaign/terran/tutorial/", false},

            // Terran
            new Object[]{1, "terran01", "Wasteland", "campaign/terran/terran01/", false},
            new Object[]{2, "terran02", "Backwater Station", "campaign/terran/terran02/", false},
            new Object[]{3, "terran03", "Desperate Alliance", "campaign/terran/terran03/", false},
            new Object[]{4, "terran04", "The Jacobs Installation", "campaign/terran/terran04/", false},
            new Object[]{5, "terran05", "Revolution", "campaign/terran/terran05/", false},
            new Object[]{6, "terran06", "Norad II", "campaign/terran/terran06/", false},
            new Object[]{8, "terran08", "The Trump Card", "campaign/terran/terran08/", false},
            new Object[]{9, "terran09", "The Big Push", "campaign/terran/terran09/", false},
            new Object[]{11, "terran11", "New Gettysburg", "campaign/terran/terran11/", false},
            new Object[]{12, "terran12", "The Hammer Falls", "campaign/terran/terran12/", false},

            // Zerg
            new Object[]{101, "zerg01", "Among the Ruins", "campaign/zerg/zerg01/", false},
            new Object[]{102, "zerg02", "Egression", "campaign/zerg/zerg02/", false},
            new Object[]{103, "zerg03", "The New Dominion", "campaign/zerg/zerg03/", false},
            new Object[]{104, "zerg04", "Agent of the Swarm", "campaign/zerg/zerg04/", false},
            new Object[]{105, "zerg05", "The Amerigo", "campaign/zerg/zerg05/", false},
            new Object[]{106, "zerg06", "The Dark Templar", "campaign/zerg/zerg06/", false},
            new Object[]{107, "zerg07", "The Culling", "campaign/zerg/zerg07/", false},
            new Object[]{108, "zerg08", "Eye for an Eye", "campaign/zerg/zerg08/", false},
            new Object[]{109, "zerg09", "The Invasion of Aiur", "campaign/zerg/zerg09/", false},
            new Object[]{110, "zerg10", "Full Circle", "campaign/zerg/zerg10/", false},

            // Protoss
            new Object[]{201, "protoss01", "First Strike", "campaign/protoss/protoss01/", false},
            new Object[]{202, "protoss02", "Into the Flames", "campaign/protoss/protoss02/", false},
            new Object[]{203, "protoss03", "Higher Ground", "campaign/protoss/protoss03/", false},
            new Object[]{204, "protoss04", "The Hunt for Tassadar", "campaign/protoss/protoss04/", false},
            new Object[]{205, "protoss05", "Choosing Sides", "campaign/protoss/protoss05/", false},
            new Object[]{206, "protoss06", "Into the Darkness", "campaign/protoss/protoss06/", false},
            new Object[]{207, "protoss07", "Homeland", "campaign/protoss/protoss07/", false},
            new Object[]{208, "protoss08", "The Trial of Tassadar", "campaign/protoss/protoss08/", false},
            new Object[]{209, "protoss09", "Shadow Hunters", "campaign/protoss/protoss09/", false},
            new Object[]{210, "protoss10", "Eye of the Storm", "campaign/protoss/protoss10/", false},

            // Brood War Protoss
            new Object[]{301, "expprotoss01", "Escape from Aiur", "campaign/expprotoss/protoss01/", true},
            new Object[]{302, "expprotoss02", "Dunes of Shakuras", "campaign/expprotoss/protoss02/", true},
            new Object[]{303, "expprotoss03", "Legacy of the Xel'Naga", "campaign/expprotoss/protoss03/", true},
            new Object[]{304, "expprotoss04", "The Quest for Uraj", "campaign/expprotoss/protoss04/", true},
            new Object[]{305, "expprotoss05", "The Battle of Braxis", "campaign/expprotoss/protoss05/", true},
            new Object[]{306, "expprotoss06", "Return to Char", "campaign/expprotoss/protoss06/", true},
            new Object[]{307, "expprotoss07", "The Insurgent", "campaign/expprotoss/protoss07/", true},
            new Object[]{308, "expprotoss08", "Countdown", "campaign/expprotoss/protoss08/", true},

            // Brood War Terran
            new Object[]{401, "expterran01", "First Strike", "campaign/expterran/terran01/", true},
            new Object[]{402, "expterran02", "The Dylarian Shipyards", "campaign/expterran/terran02/", true},
            new Object[]{403, "expterran03", "Ruins of Tarsonis", "campaign/expterran/terran03/", true},
            new Object[]{404, "expterran04", "Assault on Korhal", "campaign/expterran/terran04/", true},
            new Object[]{405, "expterran05a", "Emperor's Fall (Ground Zero)", "campaign/expterran/terran05a/", true},
            new Object[]{415, "expterran05b", "Emperor's Fall (Birds of War)", "campaign/expterran/terran05b/", true},
            new Object[]{406, "expterran06", "Emperor's Flight", "campaign/expterran/terran06/", true},
            new Object[]{407, "expterran07", "Patriot's Blood", "campaign/expterran/terran07/", true},
            new Object[]{408, "expterran08", "To Chain the Beast", "campaign/expterran/terran08/", true},

            // Brood War Zerg
            new Object[]{501, "expzerg01", "Vile Disruption", "campaign/expzerg/zerg01/", true},
            new Object[]{502, "expzerg02", "Reign of Fire", "campaign/expzerg/zerg02/", true},
            new Object[]{503, "expzerg03", "The Kel-Morian Combine", "campaign/expzerg/zerg03/", true},
            new Object[]{504, "expzerg04a", "The Liberation of Korhal", "campaign/expzerg/zerg04a/", true},
            new Object[]{514, "expzerg04b", "The Liberation of Korhal", "campaign/expzerg/zerg04b/", true},
            new Object[]{524, "expzerg04c", "The Liberation of Korhal", "campaign/expzerg/zerg04c/", true},
            new Object[]{534, "expzerg04d", "The Liberation of Korhal", "campaign/expzerg/zerg04d/", true},
            new Object[]{544, "expzerg04e", "The Liberation of Korhal", "campaign/expzerg/zerg04e/", true},
            new Object[]{554, "expzerg04f", "The Liberation of Korhal", "campaign/expzerg/zerg04f/", true},
            new Object[]{505, "expzerg05", "True Colors", "campaign/expzerg/zerg05/", true},
            new Object[]{506, "expzerg06", "Fury of the Swarm", "campaign/expzerg/zerg06/", true},
            new Object[]{507, "expzerg07", "Drawing of the Web", "campaign/expzerg/zerg07/", true},
            new Object[]{508, "expzerg08", "To Slay the Beast", "campaign/expzerg/zerg08/", true},
            new Object[]{509, "expzerg09", "The Reckoning", "campaign/expzerg/zerg09/", true},
            new Object[]{510, "expzerg10", "Omega", "campaign/expzerg/zerg10/", true},

            // Brood War special
            new Object[]{599, "expbonus", "Dark Origin", "campaign/expzerg/bonus/", true},
    };

    /**
     * Returns the whole row whose number equals m; for example, get(102) yields the zerg02 row.
     * Slot 0 is unboxed from Integer before the comparison, so numbers are compared by value.
     */
    static Object[] get(int m) {
        for (Object[] e : ALL) if ((int) e[0] == m) return e;
        // Reached only when no row matched. id, title and expansion let this exception propagate
        // rather than returning a default.
        throw new IllegalArgumentException("Unknown mission");
    }

    /**
     * String counterpart of get(int). The match is case-sensitive equals, so "Terran01" does not
     * find terran01, and a null id matches nothing and ends in the exception below.
     */
    static Object[] get(String id) {
        for (Object[] e : ALL) if (e[1].equals(id)) return e;
        throw new IllegalArgumentException("Unknown mission");
    }

    /**
     * For example, 1 gives terran01 and 415 gives expterran05b.
     */
    static String id(int m) {
        return (String) get(m)[1];
    }

    /**
     * Non-throwing membership test using the same case-sensitive match as get(String). An id that
     * passes here cannot make get(String) or prefix throw.
     */
    static boolean supported(String id) {
        for (Object[] e : ALL) if (e[1].equals(id)) return true;
        return false;
    }

    /**
     * Number-based twin of supported(String); 8 returns true, while 7 returns false because no row
     * carries it.
     */
    static boolean supported(int m) {
        for (Object[] e : ALL) if ((int) e[0] == m) return true;
        return false;
    }

    /**
     * Because titles repeat, 504 and 514 both return the same text.
     */
    static String title(int m) {
        return (String) get(m)[2];
    }

    /**
     * Replaces every forward slash with a backslash, so terran01 gives campaign\terran\terran01\,
     * including the trailing separator that callers append names to.
     */
    static String prefix(String id) {
        return ((String) get(id)[3]).replace('/', '\\');
    }

    /**
     * Rebuilds each row's backslash prefix followed by staredit\scenario.chk and compares it with
     * the lower-cased path. Only the map file of a mission resolves; a wav under the same prefix
     * does not.
     */
    static String missionForPath(String path) {
        // Only the input is lower-cased, using Locale.ROOT so the result does not depend on the
        // device language. This suffices because every stored prefix is already lower case. For
        // example, Campaign\Zerg\Zerg02\StarEdit\Scenario.chk yields zerg02, while a path with
        // forward slashes matches nothing.
        for (Object[] e : ALL)
            if (path.toLowerCase(Locale.ROOT)
                    .equals(((String) e[3]).replace('/', '\\') + "staredit\\scenario.chk"))
                return (String) e[1];
        // A null path never gets here; it fails earlier with NullPointerException from
        // toLowerCase.
        throw new IllegalArgumentException("Unknown mission path");
    }

    /**
     * Reads the slot 4 flag. In the shown table it is true for every row numbered 301 and above,
     * and false for the tutorial and the three campaigns numbered below 300.
     */
    static boolean expansion(int m) {
        return (boolean) get(m)[4];
    }

}
