/*
 * Finds the largest text scale, up to 1.5, at which wrapped text fits a fixed area, by binary
 * search; each trial builds a layout and checks its total height and every line's scaled width.
 */
package org.welvitec.androidtest;

final class StoryLayout {
    final int width;
    final float scale;
    final float height;
    final int lineHeight;
    final float top;

    private StoryLayout(NativeArt.Font font, String text, boolean top, float scale) {
        this.scale = scale;
        // Wrap width shrinks as scale grows so scaled lines stay within 576; scale 0.5 gives width
        // 1152.
        width = Math.max(1, (int) (576f / scale));
        lineHeight = Math.max(22, font.height);
        height = font.lines(text, width).size() * lineHeight * scale;
        this.top = top ? 448f - height : 52f;
    }

    private boolean fits(NativeArt.Font font, String text, boolean top) {
        if (height > (top ? 416f : 396f)) return false;
        for (String line : font.lines(text, width)) {
            if (font.measure(line) * scale > 576f) return false;
        }
        return true;
    }

    static StoryLayout fit(NativeArt.Font font, String text, boolean top) {
        float minimum = 0.01f;
        float maximum = 1.50f;
        StoryLayout best = new StoryLayout(font, text, top, maximum);
        if (best.fits(font, text, top)) return best;
        // Twenty halvings narrow the range to well under a thousandth, and minimum only ever takes
        // a scale that fit, otherwise staying 0.01.
        for (int i = 0; i < 20; i++) {
            float candidate = (minimum + maximum) / 2f;
            StoryLayout layout = new StoryLayout(font, text, top, candidate);
            if (layout.fits(font, text, top)) minimum = candidate;
            else maximum = candidate;
        }
        return new StoryLayout(font, text, top, minimum);
    }
}
