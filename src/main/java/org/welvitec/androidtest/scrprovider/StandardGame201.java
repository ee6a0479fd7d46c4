/*
 * Checks that a PC room's settings and its 32-byte game template match one of a few supported
 * standard setups. rejection returns a user-facing message for the first unsupported setting, or
 * null when all of them pass. duration and timeout derive timing from the speed index that
 * rejection bounds. verify compares the received template bytes against the stored template for
 * the game type.
 */
package org.welvitec.androidtest.scrprovider;

import java.io.IOException;
import java.util.Arrays;

/** Validation of standard PC game settings and game templates. */
public final class StandardGame201 {
    /**
     * Indexed by speed; rejection keeps speed within this array, while duration itself does no
     * check and throws ArrayIndexOutOfBoundsException outside it.
     */
    private static final int[] DURATION_MS =
            new int[] {167, 111, 83, 67, 56, 48, 42};

    /**
     * Templates that verify compares byte for byte; verify clones them before editing.
     */
    private static final byte[] MELEE = {
            2, 0, 1, 0, 0, 0, 0, 0,
            1, 1, 1, 2, 2, 0, 3, 1,
            0, 1, 0, 0, 0, 0, 0, 50,
            0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] FFA = {
            3, 0, 1, 0, 0, 0, 0, 0,
            1, 1, 1, 2, 2, 0, 3, 0,
            0, 1, 0, 0, 0, 0, 0, 50,
            0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] TOP_BOTTOM = {
            15, 0, 1, 0, 1, 0, 0, 0,
            1, 1, 1, 2, 2, 0, 1, 1,
            0, 1, 0, 0, 0, 0, 0, 50,
            0, 0, 0, 0, 0, 0, 0, 0};

    private StandardGame201() {
    }

    public static String rejection(int gameType, int subtype, int speed, int turnRate) {
        if (gameType != 1 && gameType != 2 && gameType != 13) {
            return "This PC game type is unsupported. Choose Melee, Free For All, or Top vs Bottom.";
        }
        // Game type 13 allows subtypes 1 to 7; types 1 and 2 allow 0 or 1.
        boolean validSubtype = gameType == 13 ? subtype >= 1 && subtype <= 7 : subtype >= 0 && subtype <= 1;
        if (!validSubtype) return "This PC game subtype is unsupported.";
        if (speed < 0 || speed >= DURATION_MS.length) return "This PC room did not report a valid game speed.";
        // A rate of 0 is accepted along with the listed rates.
        if (turnRate != 0 && turnRate != 8 && turnRate != 10 && turnRate != 12
                && turnRate != 14 && turnRate != 16 && turnRate != 20 && turnRate != 24) {
            return "This PC room did not report a supported turn rate.";
        }
        return null;
    }

    public static int duration(int speed) { return DURATION_MS[speed]; }

    /** Rounded 1,000,000 / (duration * turns), with 0 turns meaning 24, but at least 1,000. */
    public static int timeout(int speed, int latencyTurns) {
        // Example: speed 6 with 8 turns gives 42 * 8 = 336 and (168 + 1,000,000) / 336 = 2976;
        // speed 6 with 0 turns gives 1008 and 992, which is raised to 1,000.
        if (latencyTurns == 0) latencyTurns = 24;
        int typicalMicroseconds = duration(speed) * latencyTurns;
        return Math.max(1_000, (typicalMicroseconds / 2 + 1_000_000) / typicalMicroseconds);
    }

    /** Checks the 32-byte game template against the standard one and returns its first byte. */
    public static int verify(byte[] data, int gameType, int subtype) throws IOException {
        if (data.length != 32) throw new IOException("The PC host sent an invalid game template.");
        // Any type other than 1 or 2 uses TOP_BOTTOM; the clone keeps the shared template
        // unchanged when bytes 2 and 4 are overwritten below.
        byte[] expected = (gameType == 1 ? MELEE : gameType == 2 ? FFA : TOP_BOTTOM).clone();
        if (gameType == 13) {
            int joinedLeft = data[4] & 0xFF;
            // Byte 4 must be 1 to 7 and bytes 5 to 7 zero; bytes 2 and 4 are then copied from the
            // data, so only they may vary.
            if (joinedLeft < 1 || joinedLeft > 7 || data[5] != 0 || data[6] != 0 || data[7] != 0) {
                throw new IOException("The PC host sent an invalid Top vs Bottom split.");
            }
            expected[2] = data[2];
            expected[4] = (byte) joinedLeft;
            int specificSubtype = data[2] & 0xFF;
            if (specificSubtype < 1 || specificSubtype > 7) {
                throw new IOException("Unsupported Top vs Bottom template.");
            }
        }
        if (!Arrays.equals(expected, data)) {
            throw new IOException("The PC host is using game rules outside the selected standard template.");
        }
        // After the equality check this is the template's first byte, so it is 2, 3 or 15.
        return data[0] & 0xFF;
    }
}
