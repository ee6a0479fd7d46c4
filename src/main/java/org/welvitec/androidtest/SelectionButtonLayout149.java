/*
 * Computes the square bounds of the selection button: 8 units in from the left edge in column 1 or
 * from the right edge otherwise, 218 units down, and one side lower when shifted.
 */
package org.welvitec.androidtest;

import android.graphics.RectF;

import java.util.List;

/** Places the selection button at a fixed margin on one side of the design. */
final class SelectionButtonLayout149 {
    static RectF bounds(int width, float side, int column,
            boolean shifted, List<RectF> widgets) {
        float x = column == 1 ? 8f : width - side - 8f;
        float y = (shifted ? side : 0f) + 218f;
        return new RectF(x, y, x + side, y + side);
    }
}
