/*
 * Computes fixed pixel rectangles for a details panel 600 wide and 424 tall, centred horizontally
 * on a screen of the given width. It also fits an image inside a frame and bounds a vertical
 * scroll offset. Each rectangle stores its left, top, right and bottom edges, and width and height
 * are derived from those edges.
 */
package org.welvitec.androidtest;

final class MapDetailsLayout {
    static final class Bounds {
        final float left;
        final float top;
        final float right;
        final float bottom;

        /**
         * Takes a size but stores the far edges, so width() and height() recompute it as
         * differences.
         */
        Bounds(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.right = left + width;
            this.bottom = top + height;
        }

        float width() {
            return right - left;
        }

        float height() {
            return bottom - top;
        }

        /**
         * The right and bottom edges are excluded, so two boxes that touch never both claim a
         * shared point.
         */
        boolean contains(float x, float y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    final Bounds panel;
    final Bounds heading;
    final Bounds title;
    final Bounds metadata;
    final Bounds previewLabel;
    final Bounds descriptionLabel;
    final Bounds preview;
    final Bounds description;
    final Bounds scrollbar;
    final Bounds close;

    MapDetailsLayout(int screenWidth) {
        // For a screen 800 wide, panelLeft is 100; a screen narrower than 600 gives a negative
        // left edge.
        float panelLeft = (screenWidth - 600) / 2f;
        panel = new Bounds(panelLeft, 28, 600, 424);
        float contentLeft = panelLeft + 22;
        heading = new Bounds(contentLeft, 42, 556, 24);
        title = new Bounds(contentLeft, 73, 556, 36);
        metadata = new Bounds(contentLeft, 111, 556, 16);
        previewLabel = new Bounds(contentLeft, 128, 236, 16);
        descriptionLabel = new Bounds(panelLeft + 272, 128, 284, 16);
        preview = new Bounds(contentLeft, 148, 236, 236);
        description = new Bounds(panelLeft + 272, 148, 284, 236);
        scrollbar = new Bounds(panelLeft + 564, 148, 16, 236);
        close = new Bounds(panelLeft + 220, 408, 160, 28);
    }

    // Fits an image of the given size inside the frame, centred and keeping its aspect ratio.
    static Bounds contain(Bounds frame, int imageWidth, int imageHeight) {
        // A zero or negative dimension yields an empty box at the frame's corner and avoids
        // dividing by zero.
        if (imageWidth <= 0 || imageHeight <= 0) return new Bounds(frame.left, frame.top, 0, 0);
        // For a 236 by 236 frame and a 472 by 236 image, scale is 0.5, giving 236 by 118 drawn 59
        // below the frame top.
        float scale = Math.min(frame.width() / imageWidth, frame.height() / imageHeight);
        float width = imageWidth * scale;
        float height = imageHeight * scale;
        return new Bounds(frame.left + (frame.width() - width) / 2f,
                frame.top + (frame.height() - height) / 2f, width, height);
    }

    /**
     * With 20 lines of 16 in 236 visible, the maximum is 84; content that fits gives 0.
     */
    static float maxOffset(int lines, int lineHeight, float visibleHeight) {
        return Math.max(0, lines * (float) lineHeight - visibleHeight);
    }

    static float clampOffset(float value, float maximum) {
        // A NaN input gives 0, and a negative maximum is treated as 0.
        if (Float.isNaN(value) || Float.isNaN(maximum)) return 0;
        return Math.max(0, Math.min(Math.max(0, maximum), value));
    }
}
