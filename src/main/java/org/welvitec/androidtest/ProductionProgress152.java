/*
 * Draws a production progress bar by drawing the empty strip and then the full strip clipped to
 * the completed width. For classic art, the rows that hold the green fill are found once for each
 * pair of empty and full bitmaps by comparing their pixels. Only those rows are drawn into an
 * inner band, and remastered replacements are drawn whole. The bounds rectangles are reused
 * fields, so one instance should draw on one thread only.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

final class ProductionProgress152 {
    private Bitmap measuredFull;
    private Bitmap measuredEmpty;
    private Rect classicFill;
    private final RectF bounds = new RectF();
    private final RectF fillBounds = new RectF();

    /** Finds the rows of the full strip whose green fill differs from the empty strip; cached per bitmap pair. */
    private Rect classicFill(Bitmap empty, Bitmap full) {
        // The cache matches bitmaps by identity. A scan that finds no green row leaves null cached
        // for that pair, so it is not repeated.
        if (measuredFull == full && measuredEmpty == empty) return classicFill;
        measuredFull = full;
        measuredEmpty = empty;
        classicFill = null;
        int width = full.getWidth();
        int height = full.getHeight();
        int top = height;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            // The outer eighth of each row is skipped, and a row is marked at its first matching
            // pixel.
            for (int x = width / 8; x < width - width / 8; x++) {
                int pixel = full.getPixel(x, y);
                int red = pixel >> 16 & 0xff;
                int green = pixel >> 8 & 0xff;
                int blue = pixel & 0xff;
                int emptyPixel = empty.getPixel(x * empty.getWidth() / width,
                        y * empty.getHeight() / height);
                // A pixel matches when its alpha is at least 128, its green exceeds both red and
                // blue by more than 8, and its RGB differs from the empty pixel at the scaled
                // position.
                if (pixel >>> 24 >= 128 && green > red + 8 && green > blue + 8
                        && (pixel & 0x00ffffff) != (emptyPixel & 0x00ffffff)) {
                    top = Math.min(top, y);
                    bottom = y;
                    break;
                }
            }
        }
        // The rectangle spans the full width, from the first to the last matching row, bottom
        // exclusive.
        if (bottom >= top) classicFill = new Rect(0, top, width, bottom + 1);
        return classicFill;
    }

    void draw(Canvas canvas, Bitmap empty, Bitmap full, float left, float top,
              int percent, Paint paint) {
        if (empty == null) return;
        float width = empty.getWidth();
        float height = empty.getHeight();
        // For classic art only, the last pixel row of the strip is left out.
        if (height > 4f && RemasteredArt.replacement(empty) == null) height -= 1f;
        bounds.set(left, top, left + width, top + height);
        RemasteredArt.draw(canvas, empty, null, bounds, paint);
        int fraction = Math.max(0, Math.min(100, percent));
        if (full == null || fraction == 0 || width <= 4f || height <= 4f) return;
        int saved = canvas.save();
        try {
            // The fill starts 2 pixels inside the frame. With width 40 and 50 percent it covers 36
            // × 0.5 = 18 pixels.
            canvas.clipRect(left + 2f, top + 2f,
                    left + 2f + (width - 4f) * fraction / 100f, top + height - 2f);
            Rect classic = RemasteredArt.replacement(full) == null ? classicFill(empty, full) : null;
            if (classic != null) {
                fillBounds.set(left, top + 2f, left + width, top + height - 2f);
                RemasteredArt.draw(canvas, full, classic, fillBounds, paint);
            } else {
                RemasteredArt.draw(canvas, full, null, bounds, paint);
            }
        } finally {
            // Restoring in finally removes the clip even if a draw call throws.
            canvas.restoreToCount(saved);
        }
    }
}
