/*
 * Parses a 13-line player-name block (header plus one line per player) into 12 names, decoding
 * each name's hex bytes with a charset; any malformed line yields an all-null result.
 */
package org.welvitec.androidtest;

import java.nio.charset.Charset;

final class EudPlayerNames105 {
    static String[] parse(String value) {
        return parse(value, GameLanguage.charset());
    }

    static String[] parse(String value, Charset charset) {
        // Slots for lines equal to "0" stay null, and every rejection returns an all-null array of
        // this size.
        String[] result = new String[12];
        if (value == null || value.length() > 614) return result;
        // The -1 limit keeps trailing empty lines, so a block with a trailing newline has 14 parts
        // and fails the count check.
        String[] lines = value.split("\\n", -1);
        if (lines.length != 13 || !lines[0].equals("PLAYERS105")) return result;

        for (int player = 0; player < 12; player++) {
            String line = lines[player + 1];
            if (line.equals("0")) continue;
            // A name line is "1" plus hex pairs, so its length is odd; 49 characters allows at
            // most 24 bytes.
            if (!line.startsWith("1") || line.length() > 49
                    || (line.length() & 1) == 0) {
                // A fresh array is returned, so names already decoded for earlier players are
                // dropped.
                return new String[12];
            }

            // For example, "1414243" has length 7 and yields 3 bytes.
            byte[] bytes = new byte[(line.length() - 1) / 2];
            for (int i = 0; i < bytes.length; i++) {
                int high = Character.digit(line.charAt(1 + i * 2), 16);
                int low = Character.digit(line.charAt(2 + i * 2), 16);
                // A "00" pair rejects the whole block, so decoded bytes never contain a zero.
                if (high < 0 || low < 0 || (high == 0 && low == 0)) {
                    return new String[12];
                }
                bytes[i] = (byte) ((high << 4) | low);
            }

            result[player] = NativeScenarioText.decode(bytes, 0, bytes.length, charset);
        }
        return result;
    }
}
