/*
 * Parses a tab-and-newline encoded roster into per-player arrays plus 8-bit ally and vision masks
 * indexed by player id. The local player can toggle entries, and each edited bit is recorded.
 * Later rosters are merged without losing those edits. read builds a fresh model or returns null
 * on any malformed or out-of-range input. The toggles work only while lock is zero. refreshRoster
 * copies the roster arrays and takes the latest bits only where changed has no mark.
 */
package org.welvitec.androidtest;

/** Shared in-memory model for the diplomacy dialog. */
final class Diplomacy151 {
    static final int[] COLORS = {
            -785404, -15972148, -13847404, -7847780,
            -488428, -9424876, -3350320, -197576,
            -16220152, -197508, -1260368, -12556076
    };

    final int local;
    final int lock;
    int active;
    final String[] names = new String[8];
    final int[] colors = new int[8];
    final int[] incomingAlliance = new int[8];
    int allies;
    int vision;
    boolean alliedVictory;
    /**
     * Edit marks: bits 0-7 are ally toggles, bits 8-15 vision toggles and bit 16 the
     * allied-victory toggle; a bit stays set even if the value is toggled back.
     */
    int changed;

    private Diplomacy151(int local, int lock, int allies, int vision, boolean victory) {
        this.local = local; this.lock = lock; this.allies = allies; this.vision = vision;
        alliedVictory = victory;
    }

    static Diplomacy151 read(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            String[] lines = encoded.split("\n");
            if (lines.length == 0) return null;
            String[] head = lines[0].split("\t");
            // Header fields are the local id, lock, ally mask, vision mask and allied-victory
            // flag, in that order.
            if (head.length != 5) return null;
            int local = Integer.parseInt(head[0]);
            int lock = Integer.parseInt(head[1]);
            int allies = Integer.parseInt(head[2]);
            int vision = Integer.parseInt(head[3]);
            int victory = Integer.parseInt(head[4]);
            if (local < 0 || local > 7 || lock < 0 || lock > 2
                    || allies < 0 || allies > 255 || vision < 0 || vision > 255
                    || victory < 0 || victory > 1) return null;
            Diplomacy151 model = new Diplomacy151(local, lock, allies, vision, victory != 0);
            for (int line = 1; line < lines.length; ++line) {
                // Row fields are id, color index, incoming alliance state, a fourth field this
                // method does not read, and the name; the limit of 5 keeps any further tabs inside
                // the name.
                String[] row = lines[line].split("\t", 5);
                if (row.length != 5) return null;
                int id = Integer.parseInt(row[0]);
                int color = Integer.parseInt(row[1]);
                int incoming = Integer.parseInt(row[2]);
                // Rejects the local player, repeated ids and incoming values outside 0-2, so each
                // active bit maps to exactly one row.
                if (id < 0 || id > 7 || id == local
                        || (model.active & (1 << id)) != 0
                        || incoming < 0 || incoming > 2) return null;
                model.active |= 1 << id;
                model.names[id] = row[4];
                // Out-of-range color indexes are clamped, so 20 selects the last palette entry and
                // -3 the first.
                model.colors[id] = COLORS[Math.max(0, Math.min(COLORS.length - 1, color))];
                model.incomingAlliance[id] = incoming;
            }
            return model;
        } catch (NumberFormatException malformed) { return null; }
    }

    boolean editable(int player) {
        return lock == 0 && player >= 0 && player < 8 && player != local
                && (active & (1 << player)) != 0;
    }

    void toggleAlly(int player) {
        if (!editable(player)) return;
        allies ^= 1 << player;
        changed |= 1 << player;
    }

    void toggleVision(int player) {
        if (!editable(player)) return;
        vision ^= 1 << player;
        changed |= 1 << (player + 8);
    }

    void toggleVictory() {
        if (lock != 0) return;
        alliedVictory = !alliedVictory;
        changed |= 1 << 16;
    }

    // Refreshes roster state without clobbering uncommitted user edits.
    void refreshRoster(Diplomacy151 latest) {
        if (latest == null || latest.local != local) return;
        active = latest.active;
        System.arraycopy(latest.names, 0, names, 0, 8);
        System.arraycopy(latest.colors, 0, colors, 0, 8);
        System.arraycopy(latest.incomingAlliance, 0, incomingAlliance, 0, 8);
        // Edited bits keep the local value and all others take the latest: allies 0011, changed
        // 0001 and latest 0100 give 0101.
        allies = (allies & changed) | (latest.allies & ~changed);
        int visionChanged = (changed >>> 8) & 0xFF;
        vision = (vision & visionChanged) | (latest.vision & ~visionChanged);
        if ((changed & (1 << 16)) == 0) alliedVictory = latest.alliedVictory;
    }
}
