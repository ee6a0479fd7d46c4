/*
 * Draws one line of EditorState198 text with a bitmap font, clipped to a viewport and scrolled so
 * the caret stays visible. Layers are drawn in this order: selection fill, glyphs, composition
 * underlines, then the caret.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

final class EditorField198 {
    private final Paint ink = new Paint();

    void draw(Canvas canvas, NativeArt.Font font, EditorState198 state, float x, float y,
              int viewportWidth, int height, int normalTextColor) {
        int caretX = 0;
        for (int i = 0; i < state.caret;) {
            int codePoint = state.value.codePointAt(i);
            caretX += font.advance(codePoint);
            i += Character.charCount(codePoint);
        }
        // Scrolls only once the caret passes the right edge: caretX 300 in a 200-pixel viewport
        // gives scroll 102, which puts the caret 2 pixels inside the edge.
        int scroll = Math.max(0, caretX - viewportWidth + 2);
        float drawX = x - scroll;
        float drawY = y + Math.max(0f, (height - font.height) / 2f);
        canvas.save();
        canvas.clipRect(x, y, x + viewportWidth, y + height);
        int selectStart = Math.min(state.anchor, state.caret);
        int selectEnd = Math.max(state.anchor, state.caret);
        for (int i = 0; i < state.value.length();) {
            int codePoint = state.value.codePointAt(i);
            float nextX = drawX + font.advance(codePoint);
            // Glyphs fully outside the viewport are not drawn, but still advance drawX so later
            // positions stay correct.
            if (nextX >= x && drawX < x + viewportWidth) {
                if (i >= selectStart && i < selectEnd) {
                    ink.setColor(0xFF315678);
                    canvas.drawRect(drawX, drawY, nextX, drawY + font.height, ink);
                }
                Bitmap glyph = font.glyph(codePoint, normalTextColor);
                if (glyph != null) RemasteredArt.draw(canvas, glyph, drawX, drawY, NativeArt.PIXELS);
                // Composing text is underlined, 2 pixels thick for the active clause and 1 pixel
                // elsewhere; bounds of -1 match no index, so nothing is drawn.
                if (i >= state.compositionStart && i < state.compositionEnd) {
                    boolean active = i >= state.clauseStart && i < state.clauseEnd;
                    ink.setColor(active ? 0xFFFFD46B : 0xFF9AC8DB);
                    canvas.drawRect(drawX, drawY + font.height - (active ? 2 : 1),
                            nextX, drawY + font.height, ink);
                }
            }
            drawX = nextX;
            i += Character.charCount(codePoint);
        }
        // This equals caretX minus scroll in both the scrolled and unscrolled case, so the caret
        // lines up with the shifted glyphs.
        float caret = x + Math.min(caretX, viewportWidth - 2);
        ink.setColor(0xFFF4E4AB);
        canvas.drawRect(caret, drawY, caret + 1f, drawY + font.height, ink);
        canvas.restore();
    }
}
