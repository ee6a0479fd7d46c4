/*
 * Decides whether to warn a player who opens a campaign while earlier campaigns in the fixed play
 * order are still incomplete. advice returns an Advice holding the display strings, and warningTop
 * places that warning on screen.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Campaign-order advice. */
final class CampaignPresentation153 {
    static final class Advice {
        final int race; final String warning; final String recommendation; final String question;
        Advice(int race, String warning, String recommendation, String question) {
            this.race = race; this.warning = warning; this.recommendation = recommendation;
            this.question = question;
        }
    }

    private static final String[] RACES = {"Zerg", "Terran", "Protoss"};
    private static final String[][] ORDER = {
        {"terran", "zerg", "protoss"},
        {"expprotoss", "expterran", "expzerg"}
    };

    /** Returns null for an unknown race, an already-started campaign, or when no earlier campaign is incomplete. */
    static Advice advice(CampaignProgress progress, String player, boolean expansion, int race) {
        if (race < 0 || race >= RACES.length) return null;
        // A race index of 1 with expansion set gives the key "expterran", which must match an
        // entry in ORDER.
        String key = (expansion ? "exp" : "") + RACES[race].toLowerCase(Locale.ROOT);
        if (progress.campaignStarted(player, key)) return null;
        List<String> missing = new ArrayList<>();
        // The loop stops at the chosen campaign, so only campaigns before it are checked. Choosing
        // Protoss with Terran done and Zerg not gives missing = [Zerg].
        for (String before : ORDER[expansion ? 1 : 0]) {
            if (before.equals(key)) break;
            if (!progress.campaignComplete(player, before)) missing.add(raceName(before));
        }
        if (missing.isEmpty()) return null;
        // At most two can be missing, because the chosen campaign is always in its row and ends
        // the loop; the warning names only the first.
        String names = missing.get(0)
                + (missing.size() == 2 ? " and " + missing.get(1) : "");
        return new Advice(race, missing.get(0) + " Campaign\nincomplete",
                "We recommend that you complete the " + names
                        + (missing.size() == 1 ? " Campaign" : " Campaigns")
                        + " before playing this campaign.",
                "Do you wish to play the " + RACES[race] + " Campaign anyway?");
    }

    /** Places the warning 112 above the desired position, clamped to 120..300. */
    static float warningTop(float desiredTop) {
        // 400 gives 288, 200 would give 88 and is raised to 120, and 500 is lowered to 300.
        return Math.max(120f, Math.min(300f, desiredTop - 112f));
    }

    private static String raceName(String campaign) {
        // Any key that ends in neither "protoss" nor "terran" is treated as Zerg.
        return campaign.endsWith("protoss") ? "Protoss" : campaign.endsWith("terran") ? "Terran" : "Zerg";
    }

    private CampaignPresentation153() {
    }
}
