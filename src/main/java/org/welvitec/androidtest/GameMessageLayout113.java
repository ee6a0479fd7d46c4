/*
 * Finds a scale and position at which wrapped text fits inside a rectangle. fit203 shrinks the
 * scale until the wrapped lines' total height fits the box. It then centres the wrap width
 * horizontally and aligns the block to the bottom edge. fit is the entry point for plain wrapping.
 */
package org.welvitec.androidtest;

final class GameMessageLayout113 {
    final float left;
    final float top;
    final float scale;
    final float height;
    final int width;
    final int lineHeight;
    final int lines;

    private GameMessageLayout113(float l, float t, float s, float h, int w, int lh,
            int count) {
        left = l;
        top = t;
        scale = s;
        height = h;
        width = w;
        lineHeight = lh;
        lines = count;
    }

    static GameMessageLayout113 fit(NativeArt.Font font, String text, float left, float top,
            float right, float bottom, float requested) {
        return fit203(font, text, left, top, right, bottom, requested, false);
    }

    static GameMessageLayout113 fit203(NativeArt.Font font, String text, float left, float top,
            float right, float bottom, float requested, boolean mission) {
        // Inverted or empty bounds are clamped to one unit, which keeps the wrap width positive.
        float width = Math.max(1f, right - left);
        float height = Math.max(1f, bottom - top);
        float scale = Math.max(.01f, requested);
        int lineHeight = Math.max(16, font.height + 1);
        for (;;) {
            // Wrap width is in unscaled font units: for example, width 300 at scale 1.5 wraps at
            // 200.
            int wrap = Math.max(1, (int) Math.floor(width / scale));
            int count = mission ? font.wrap203(text, wrap, true).size()
                    : font.lines(text, wrap).size();
            // First line takes font.height + 1 and each later line takes lineHeight; for example,
            // height 12, three lines and scale 1 give 13 + 2 × 16 = 45.
            float result = (font.height + 1 + (count - 1) * lineHeight) * scale;
            if (result <= height + .001f) {
                return new GameMessageLayout113(left + (width - wrap * scale) / 2f,
                        Math.max(top, bottom - result), scale, result, wrap, lineHeight, count);
            }
            // Shrinks by the overflow ratio, and always by at least 5%; for example, box 40 and
            // result 45 multiply the scale by about .889.
            scale *= Math.min(.95f, height / result);
        }
    }
}
