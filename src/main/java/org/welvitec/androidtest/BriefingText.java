/*
 * Maps a playback position onto a list of text lines, giving each line time by its characters so
 * that punctuation-heavy lines last longer. activeLine finds the line under the current position.
 * scroll turns the same position into a scroll offset of 19 dp per line, held back until the lines
 * already on screen have been read. Both methods recompute the weights through NativeArt.clean on
 * every call.
 */
package org.welvitec.androidtest;

import java.util.List;

/** Localization-independent timing and scrolling for the opaque briefing text. */
final class BriefingText {
    static int activeLine(List<String> lines, double visibleTransform, double total) {
        if (lines.isEmpty()) {
            return -1;
        }
        if (total <= 0.0) {
            return lines.size() - 1;
        }
        double totalWeight = 0.0;
        for (String line : lines) {
            totalWeight += weight(line);
        }
        double remaining = Math.max(0.0, Math.min(1.0, visibleTransform / total)) * totalWeight;
        for (int i = 0; i < lines.size() - 1; i++) {
            remaining -= weight(lines.get(i));
            if (remaining < 0.0) {
                return i;
            }
        }
        return lines.size() - 1;
    }

    /**
     * Each line starts at 1.0, so even an empty line takes some time.
     */
    private static double weight(String line) {
        double value = 1.0;
        for (char c : NativeArt.clean(line).toCharArray()) {
            // Sentence punctuation counts as a longer pause than commas or letters.
            value += Character.isLetterOrDigit(c) ? 1.0 : ".!?;:".indexOf(c) >= 0 ? 5.0
                    : c == ',' ? 2.0 : 0.4;
        }
        return value;
    }

    static float scrollFor(int activeLine, int visibleHeightDp) {
        return Math.max(0, (activeLine + 1) * 19 - visibleHeightDp);
    }

    static float scroll(List<String> lines, double visibleTransform, double total, int visibleHeightDp) {
        float maximum = Math.max(0, lines.size() * 19 - visibleHeightDp);
        if (maximum == 0f || total <= 0.0 || visibleTransform <= 0.0) {
            return 0f;
        }
        double totalWeight = 0.0;
        for (String line : lines) {
            totalWeight += weight(line);
        }

        final double scanStart = 900.0;

        // Scrolling starts once the lines that already fit on screen have been read.
        int visibleLines = Math.max(1, visibleHeightDp / 19);
        double visibleWeight = 0.0;
        for (int i = 0; i < Math.min(visibleLines, lines.size()); i++) {
            visibleWeight += weight(lines.get(i));
        }
        // leadIn is when the visible lines would be finished, less a 900-unit head start.
        // Scrolling ends 500 units before total, and the leadIn + 1 floor keeps the divisor at
        // least 1.
        double leadIn = Math.max(0.0, (visibleWeight / totalWeight) * total - scanStart);
        double normalized = (visibleTransform - leadIn)
                / (Math.max(leadIn + 1.0, total - 500.0) - leadIn);
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        return (float) (maximum * normalized);
    }
}
