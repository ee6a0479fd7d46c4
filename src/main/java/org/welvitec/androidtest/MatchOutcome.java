/*
 * Maps a match result code to display text, a sound name and a music name: 1 is victory, 3 is a
 * draw, 4 is an ended match, and every other value is treated as defeat.
 */
package org.welvitec.androidtest;

/** User-facing text, sound and music for a match-result value. */
final class MatchOutcome {
    static String label(int result) {
        if (result == 4) return "Match ended";
        if (result == 1) return "Victory";
        if (result == 3) return "Draw";
        return "Defeat";
    }

    static String scoreLabel159(int result) {
        // Only victory differs here, gaining an exclamation mark; every other result reuses label.
        return result == 1 ? "Victory!" : label(result);
    }

    static String message(int result) {
        if (result == 4) return "The match has ended.";
        if (result == 1)
            return "Congratulations!\nYou are victorious!";
        if (result == 3) return "The game ended in a draw.";
        return "You have been defeated.";
    }

    static String sound(int result) {
        // Ended matches and draws return an empty sound name.
        if (result == 4) return "";
        return result == 1 ? "youwin"
                : result == 3 ? "" : "youlose";
    }

    static String music(int result) {
        if (result == 4) return "title";
        return result == 1 ? "victory"
                : result == 3 ? "title" : "defeat";
    }
}
