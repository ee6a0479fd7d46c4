/*
 * Returns 2 to double an HD-pack frame only when scaling is asked for, the frame fits twice into
 * the measured size and stays within the pixel cap; otherwise returns 1.
 */
package org.welvitec.androidtest;

/** Chooses an HD-pack frame scale factor. */
final class Hd2FrameSize {
  private static final int MAX_AUTOMATIC_PIXELS = 4_194_304; // 2048x2048

  private Hd2FrameSize() {
  }

  static int scale(boolean scaleSourceImage, int width, int height, int measuredWidth, int measuredHeight) {
    // Example: 800x500 in 1920x1080 gives 2; 800x600 gives 1 because 600 exceeds 540.
    if (!scaleSourceImage || width <= 0 || height <= 0
        || width > measuredWidth / 2 || height > measuredHeight / 2) return 1;
    // The product is taken in long so large sizes cannot overflow int.
    return (long) width * height <= MAX_AUTOMATIC_PIXELS ? 2 : 1;
  }

  static int scale(boolean scaleSourceImage, int width, int height, int measuredWidth,
      int measuredHeight, int maxWidth, int maxHeight) {
    int scale = scale(scaleSourceImage, width, height, measuredWidth, measuredHeight);
    // Drops back to 1 when the frame already reaches both positive maximum dimensions.
    return scale == 2 && maxWidth > 0 && maxHeight > 0 && width >= maxWidth
        && height >= maxHeight ? 1 : scale;
  }
}
