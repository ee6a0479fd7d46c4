/*
 * Holds the remembered speed, difficulty and eight player colors, parses them from JSON with
 * strict validation, and serializes them back. read never throws and falls back to defaults field
 * by field. apply copies the stored values into a MatchSetup and capture copies them back, and
 * both skip difficulty and colors when the setup uses map settings.
 */
package org.welvitec.androidtest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Match choices (speed, difficulty, colors) stored as JSON. */
final class MatchPreferences161 {
    static final String KEY = "custom-match-preferences161";
    private int speed = 6;
    private int difficulty = 2;
    private final int[] colors = new int[8];

    private MatchPreferences161() {
        // Default colors are 0 through 7, so every slot starts distinct.
        for (int i = 0; i < colors.length; i++) colors[i] = i;
    }

    static MatchPreferences161 read(String text) {
        MatchPreferences161 out = new MatchPreferences161();
        // Null input, or text longer than 2048 characters, yields the defaults without any
        // parsing.
        if (text == null || text.length() > 2048) return out;
        // A parse failure is swallowed, and any fields already assigned before it keep their
        // values.
        try {
            JSONObject value = new JSONObject(text);
            // A missing version, or any version other than 1, returns all defaults.
            if (integer(value.opt("version"), 1, 1, -1) != 1) return out;
            // Speed and difficulty fall back independently, so a speed of 7 keeps 6 while a valid
            // difficulty is still read.
            out.speed = integer(value.opt("speed"), 0, 6, out.speed);
            out.difficulty = integer(value.opt("difficulty"), 0,
                    MatchSetup.DIFFICULTIES112.length - 1, out.difficulty);
            JSONArray array = value.optJSONArray("colors");
            // Colors are all or nothing: there must be exactly eight entries, each a whole number
            // from 0 to 11 used once, so [0,1,2,3,4,5,6,6] keeps the default colors.
            if (array == null || array.length() != out.colors.length) return out;
            int[] candidate = new int[out.colors.length];
            boolean[] seen = new boolean[12];
            for (int i = 0; i < candidate.length; i++) {
                int color = integer(array.opt(i), 0, 11, -1);
                if (color < 0 || seen[color]) return out;
                seen[color] = true;
                candidate[i] = color;
            }
            System.arraycopy(candidate, 0, out.colors, 0, candidate.length);
        } catch (Exception ignored) {}
        return out;
    }

    private static int integer(Object value, int min, int max, int fallback) {
        if (!(value instanceof Number)) return fallback;
        double number = ((Number) value).doubleValue();
        // Only finite whole numbers inside the range pass, so 2.0 counts as 2, while 2.5, NaN or a
        // string give the fallback.
        return Double.isFinite(number) && number == Math.floor(number)
                && number >= min && number <= max ? (int) number : fallback;
    }

    void apply(MatchSetup setup) {
        setup.speed = speed;
        if (setup.useMapSettings) return;
        setup.difficulty = difficulty;
        System.arraycopy(colors, 0, setup.colors, 0, colors.length);
    }

    void capture(MatchSetup setup) {
        rememberSpeed(setup.speed);
        if (setup.useMapSettings) return;
        // An invalid color list leaves the stored colors unchanged, but the speed and difficulty
        // captured just before are kept.
        if (MatchSetup.validDifficulty112(setup.difficulty)) difficulty = setup.difficulty;
        boolean[] seen = new boolean[12];
        for (int color : setup.colors) {
            if (color < 0 || color >= 12 || seen[color]) return;
            seen[color] = true;
        }
        System.arraycopy(setup.colors, 0, colors, 0, colors.length);
    }

    void rememberSpeed(int value) {
        // An out-of-range speed is ignored and the previous value stays.
        if (value >= 0 && value < MatchSetup.SPEEDS.length) speed = value;
    }

    String serialize() {
        try {
            JSONObject out = new JSONObject();
            out.put("version", 1);
            out.put("speed", speed);
            out.put("difficulty", difficulty);
            out.put("colors", new JSONArray(colors));
            return out.toString();
        } catch (Exception corrupt) {
            // Any JSON error is rethrown as an unchecked exception.
            throw new IllegalStateException(corrupt);
        }
    }
}
