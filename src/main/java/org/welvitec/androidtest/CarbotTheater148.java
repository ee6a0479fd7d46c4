/*
 * Places the theatre plate and the regions inside it for a given output width. frame() takes the
 * plate's rectangle from RemasteredStory.fit using the plate's 1706 by 960 source size. screen(),
 * artwork() and caption() all scale from that frame, so they always agree with where draw() puts
 * the border. open() must succeed before any instance exists.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Carbot theatre plate, 1706 by 960, with the screen aperture
 * (213,64)-(1493,784) where cinematic artwork and captions are placed.
 */
final class CarbotTheater148 {
  static final String PATH =
      "hd2/glue/intbckgrnd/carbot_theatre.dds";

  static final float SOURCE_WIDTH = 1706.0f;
  static final float SOURCE_HEIGHT = 960.0f;
  static final RectF APERTURE =
      new RectF(213f, 64f, 1493f, 784f);

  private static final Paint BLACK = new Paint();
  static {
    BLACK.setColor(Color.BLACK);
  }

  private final Bitmap border;

  private CarbotTheater148(Bitmap border) {
    this.border = border;
  }

  /**
   * Returns null when RemasteredArt.carbot141() is false or the bitmap cannot be loaded, so
   * callers must check for null before using the plate.
   */
  static CarbotTheater148 open() {
    if (!RemasteredArt.carbot141()) {
      return null;
    }
    final Bitmap border =
        RemasteredArt.group(PATH, -1);
    return border != null ? new CarbotTheater148(border) : null;
  }

  RectF frame(float width) {
    return RemasteredStory.fit(width, SOURCE_WIDTH, SOURCE_HEIGHT);
  }

  /**
   * Maps the aperture from source pixels into output space with one uniform scale. For example, a
   * frame 853 wide gives a scale of 0.5, so the screen is 640 by 360 and is offset (106.5, 32)
   * from the frame's corner.
   */
  RectF screen(float width) {
    final RectF frame = frame(width);
    final float scale = frame.width() / SOURCE_WIDTH;
    return new RectF(
        frame.left + APERTURE.left * scale,
        frame.top + APERTURE.top * scale,
        frame.left + APERTURE.right * scale,
        frame.top + APERTURE.bottom * scale);
  }

  /**
   * Fits the image inside the screen without distortion and centres it. For example, a 640 by 480
   * image on a 1280 by 720 screen gets scale min(2, 1.5) = 1.5, so it is drawn 960 by 720 with 160
   * empty on each side.
   */
  RectF artwork(float width, float image_width,
      float image_height) {
    final RectF screen = screen(width);
    final float scale =
        Math.min(screen.width() / image_width,
            screen.height() / image_height);
    final float drawn_width = image_width * scale;
    final float drawn_height = image_height * scale;
    return new RectF(
        (screen.left + screen.right - drawn_width) / 2f,
        (screen.top + screen.bottom - drawn_height) / 2f,
        (screen.left + screen.right + drawn_width) / 2f,
        (screen.top + screen.bottom + drawn_height) / 2f);
  }

  /**
   * Caption box coordinates are expressed in a 360-high screen and scaled by the real screen
   * height. The box spans x 149 to 479 and y 245 to 355 in those units.
   */
  RectF caption(float width) {
    final RectF screen = screen(width);
    final float scale = screen.height() / 360f;
    final float bottom = screen.top + 355f * scale;
    return new RectF(
        screen.left + 149f * scale,
        bottom - 110f * scale,
        screen.left + 479f * scale,
        bottom);
  }

  void clearScreen(Canvas out, float width) {
    out.drawRect(screen(width), BLACK);
  }

  /**
   * A null source rectangle stretches the whole border bitmap into the frame.
   */
  void draw(Canvas out, float width) {
    out.drawBitmap(border, null, frame(width),
        NativeArt.PIXELS);
  }
}
