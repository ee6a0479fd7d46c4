/*
 * Parses a leaderboard snapshot from tab-separated clipboard text and formats its values for
 * display. The first line holds the type, string id and goal, and up to eight following lines hold
 * player, colour and value. parse returns null rather than throwing for any bad header.
 * countsDown, displayValue and fallbackTitle all branch on the same type codes that parse admits.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UmsLeaderboard {
    final int type;
    final int stringId;
    final long goal;
    /**
     * Unmodifiable list of at most eight entries with distinct players, kept in input order; it
     * may be empty.
     */
    final List<Entry> entries;

    private UmsLeaderboard(int type, int stringId, long goal, List<Entry> entries) {
        this.type = type;
        this.stringId = stringId;
        this.goal = goal;
        this.entries = Collections.unmodifiableList(entries);
    }

    /**
     * Accepts at most 4096 characters and ten lines, the tenth only if empty, so a single trailing
     * newline after nine lines passes. Entry lines with the wrong column count, bad numbers, or
     * out-of-range or repeated players are skipped, and the first line for a player wins. For
     * example, '17\t5\t100\n0\t1\t12\n' yields type 17, goal 100 and one entry, with the empty
     * last line skipped. A carriage return left on the header makes the goal unparsable, so parse
     * returns null.
     */
    static UmsLeaderboard parse(String clipboard) {
        if (clipboard == null || clipboard.isEmpty() || clipboard.length() > 4096) return null;
        String[] lines = clipboard.split("\n", -1);
        String[] meta = lines[0].split("\t", -1);
        if (meta.length != 3 || lines.length > 10 || lines.length == 10 && !lines[9].isEmpty()) return null;
        try {
            int type = Integer.parseInt(meta[0]);
            long stringId = parseUnsigned(meta[1], 0xFFFFFFFFL);
            long goal = parseUnsigned(meta[2], 0xFFFFFFFFL);
            // stringId is read as unsigned 32-bit but must also fit in an int, so the cast below
            // keeps its value.
            if (!((type >= 17 && type <= 21) || (type >= 33 && type <= 37) || type == 40) || stringId > Integer.MAX_VALUE) {
                return null;
            }
            ArrayList<Entry> entries = new ArrayList<>();
            boolean[] used = new boolean[8];
            for (int index = 1; index < lines.length && entries.size() < 8; index++) {
                String[] column = lines[index].split("\t", -1);
                if (column.length != 3) continue;
                try {
                    int player = Integer.parseInt(column[0]), color = Integer.parseInt(column[1]);
                    // Entry values may go up to 0x1FFFFFFFE, which is above the 32-bit limit
                    // placed on the goal.
                    long value = parseUnsigned(column[2], 0x1FFFFFFFEL);
                    if (player < 0 || player >= 8 || color < 0 || color >= 12 || used[player]) continue;
                    entries.add(new Entry(player, color, value));
                    used[player] = true;
                } catch (NumberFormatException ignored) {
                }
            }
            return new UmsLeaderboard(type, (int) stringId, goal, entries);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static long parseUnsigned(String value, long max) {
        // Leading signs are rejected up front because Long.parseLong accepts them; a value beyond
        // the long range throws NumberFormatException from parseLong itself.
        if (value.isEmpty() || value.charAt(0) == '-' || value.charAt(0) == '+') throw new NumberFormatException();
        long parsed = Long.parseLong(value);
        if (parsed < 0 || parsed > max) throw new NumberFormatException();
        return parsed;
    }

    boolean countsDown() { return type >= 33 && type <= 37; }
    /**
     * For count-down types this shows the remainder to the goal, clamped at zero: with goal 50,
     * value 30 gives 20 and value 80 gives 0.
     */
    long displayValue(Entry entry) { return countsDown() ? Math.max(0, goal - entry.value) : entry.value; }
    /**
     * Types 21 and 37 are admitted by parse but fall through to the default title.
     */
    String fallbackTitle() {
        switch (type) {
            case 17: case 18: return "Units";
            case 19: return "Resources";
            case 20: return "Kills";
            case 33: case 34: return "Units";
            case 35: return "Resources";
            case 36: return "Kills";
            case 40: return "Resources";
            default: return "Score";
        }
    }

    static final class Entry {
        final int player;
        final int color;
        final long value;
        Entry(int player, int color, long value) { this.player = player; this.color = color; this.value = value; }
    }
}
