/*
 * Places a row of two buttons, centred under a point and kept within the view's margins.
 */
package org.welvitec.androidtest;

import android.graphics.RectF;

final class PlacementButtons {
  static final float WIDTH = 104 + 6 + 104;
  static final float HEIGHT = 28;
  static final float GAP = 6;
  static final float BUTTON = 104;

  static RectF position(float width, float x, float y, float row) {
    // With width 1000 and x 500, left is 500 - 107 = 393. On narrow views the max forces 8, and
    // top is capped at 384.
    float left = Math.max(8, Math.min(width - WIDTH - 8, x - WIDTH / 2));
    float top = 8 + Math.min(376, y + row * 64);
    return new RectF(left, top, left + WIDTH, top + HEIGHT);
  }
}
