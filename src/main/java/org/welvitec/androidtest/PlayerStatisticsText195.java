/*
 * Builds the localized, multi-section statistics text for one save slot from a
 * PlayerStatistics195.Entry and the slot's campaign progress. Each section opens with a translated
 * heading, and each row is a translated label followed by a value formatted for PortText.language.
 * Before printing, campaign stages already completed are compared with the recorded wins, and any
 * shortfall is added back as recovered wins, both overall and per race. The text ends with fixed
 * notes on what the figures count.
 */
package org.welvitec.androidtest;

import java.text.NumberFormat;
import java.util.Locale;

final class PlayerStatisticsText195 {
    /**
     * Whole numbers use the grouping separators of the selected UI language.
     */
    private static String count(long value) {
        return NumberFormat.getIntegerInstance(locale()).format(value);
    }

    private static Locale locale() {
        return Locale.forLanguageTag(PortText.language);
    }

    /**
     * Hours are not wrapped at 24, so 3725 seconds prints as 1:02:05 and 90000 seconds as
     * 25:00:00.
     */
    private static String duration(long secondsValue) {
        long seconds = secondsValue;
        return String.format(locale(), "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static void heading(StringBuilder output, String title) {
        // A blank line is added only between sections, so the text never starts with an empty
        // line.
        if (output.length() > 0) {
            output.append("\n\n");
        }
        output.append(PortText.text(title)).append('\n');
    }

    private static void line(StringBuilder output, String label, String value) {
        output.append(PortText.text(label)).append(": ").append(value).append('\n');
    }

    private static void line(StringBuilder output, String label, long value) {
        line(output, label, count(value));
    }

    static String format(PlayerStatistics195.Entry entry, CampaignProgress progress, String slot) {
        long[] totals = entry.totals;
        StringBuilder out = new StringBuilder();
        // Indexes 0, 1 and 2 hold Zerg, Terran and Protoss, the same order used for entry.races
        // and raceNames below; any campaign whose name ends in neither "zerg" nor "terran" is
        // counted as Protoss.
        int[] campaignRaceWins = new int[3];
        for (String campaign : CampaignProgress.CAMPAIGNS) {
            int race = campaign.endsWith("zerg") ? 0 : campaign.endsWith("terran") ? 1 : 2;
            campaignRaceWins[race] += progress.completedStageCount195(slot, campaign);
        }
        long[] recoveredRaceWins = new long[3];
        long recoveredByRace = 0;
        int campaignWins = 0;
        for (int i = 0; i < 3; i++) {
            int raceWins = campaignRaceWins[i];
            campaignWins += raceWins;
            // A race's recorded wins can count toward campaign wins only up to the total number of
            // recorded campaign games in entry.modes[0].
            long recorded = Math.min(entry.races[i][1], entry.modes[0]);
            recoveredRaceWins[i] = Math.max(0L, raceWins - recorded);
            recoveredByRace += recoveredRaceWins[i];
        }
        // The campaign shortfall can exceed the per-race sum. Example: completed stages Zerg 5,
        // Terran 3, Protoss 0; recorded wins Zerg 2, Terran 4; modes[0] 3. Per race this gives 3 +
        // 0 + 0 = 3, while 8 - 3 = 5, so 5 wins are recovered and the 2 left over are shown as
        // unassigned.
        long recoveredTotal = Math.max(recoveredByRace, campaignWins - entry.modes[0]);
        long games = totals[0] + recoveredTotal;
        // Recovered wins are added to both games and wins but never to losses or draws, so each
        // one counts as a won game.
        long wins = totals[1] + recoveredTotal;

        heading(out, "Results");
        line(out, "Completed games", games);
        line(out, "Wins", wins);
        line(out, "Losses", totals[2]);
        line(out, "Draws", totals[3]);
        NumberFormat percent = NumberFormat.getPercentInstance(locale());
        percent.setMaximumFractionDigits(1);
        // With no games an em dash is shown instead of dividing by zero; the rate keeps at most
        // one decimal digit.
        line(out, "Win rate", games == 0 ? "\u2014" : percent.format((double) wins / (double) games));
        line(out, "Campaign games", entry.modes[0] + recoveredTotal);
        line(out, "Custom games", entry.modes[1]);
        line(out, "Local multiplayer games", entry.modes[2]);

        heading(out, "By race");
        // Rows are printed as Terran, Zerg, Protoss even though the arrays keep Zerg first.
        int[] raceOrder = {1, 0, 2};
        String[] raceNames = {"Zerg", "Terran", "Protoss"};
        for (int index : raceOrder) {
            String race = raceNames[index];
            long[] values = entry.races[index];
            long raceGames = values[0] + recoveredRaceWins[index];
            long raceWins = values[1] + recoveredRaceWins[index];
            line(out, race, count(raceGames)
                    + " · " + PortText.text("Wins") + ": " + count(raceWins)
                    + ", " + PortText.text("Losses") + ": " + count(values[2])
                    + ", " + PortText.text("Draws") + ": " + count(values[3]));
        }
        // Wins that could not be matched to a race appear only when the overall shortfall is
        // larger than the per-race sum.
        if (recoveredTotal > recoveredByRace) {
            line(out, "Unassigned campaign wins", recoveredTotal - recoveredByRace);
        }

        heading(out, "Game time");
        line(out, "Completed-game time", duration(totals[4]));
        // Averages are whole seconds from integer division, and zero games gives 0:00:00.
        line(out, "Average game length", duration(totals[0] == 0 ? 0 : totals[4] / totals[0]));
        line(out, "Longest game", duration(totals[5]));

        heading(out, "Combat");
        line(out, "Units killed", totals[6]);
        line(out, "Units lost", totals[7]);
        line(out, "Buildings destroyed", totals[8]);
        line(out, "Buildings lost", totals[9]);

        heading(out, "Resources gathered");
        line(out, "Minerals gathered", totals[10]);
        line(out, "Gas gathered", totals[11]);

        heading(out, "Campaign progress");
        int completedStages = 0;
        int totalStages = 0;
        for (String campaign : CampaignProgress.CAMPAIGNS) {
            completedStages += progress.completedStageCount195(slot, campaign);
            totalStages += CampaignProgress.stageCount195(campaign);
        }
        line(out, "Campaign stages completed", count(completedStages) + " / " + count(totalStages));
        for (String campaign : CampaignProgress.CAMPAIGNS) {
            line(out, CampaignProgress.campaignTitle(campaign),
                    count(progress.completedStageCount195(slot, campaign)) + " / " + count(CampaignProgress.stageCount195(campaign)));
        }
        // The extra newline leaves a blank line between the campaign list and the closing notes.
        out.append('\n');
        if (recoveredTotal > 0) {
            line(out, "Wins recovered from campaign progress", recoveredTotal);
        }
        if (games == 0) {
            out.append(PortText.text("No completed games recorded yet.")).append('\n');
        }
        out.append(PortText.text("Match statistics are recorded for games started in 1.9.5 or later.")).append('\n');
        out.append(PortText.text("Replays, observers, old saved games and resumed multiplayer games are not counted.")).append('\n');
        out.append(PortText.text("Existing campaign progress is included."));
        return out.toString();
    }
}
