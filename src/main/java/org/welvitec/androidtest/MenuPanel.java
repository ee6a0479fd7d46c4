/*
 * Flood-fills inward from every border pixel using a FIFO queue. A pixel is cleared, and its four
 * neighbours are queued, when its alpha is zero or its RGB equals the background pixel at the
 * origin offset. Pixels off the background can only be cleared by being transparent. A copy is
 * returned.
 */
package org.welvitec.androidtest;

import java.util.ArrayDeque;

/**
 * Clears the pixels reachable from the image border that are transparent or
 * match the background underneath, leaving the panel's foreground.
 */
final class MenuPanel {
    static int[] foreground(int[] pixels, int width, int height,
            int[] background, int backgroundWidth, int backgroundHeight, int originX, int originY) {
        // The tests read the untouched input, so clearing a pixel in result never changes a later
        // decision.
        int[] result = pixels.clone();
        // Marks each pixel as visited, so that repeated queue entries are handled only once.
        boolean[] outside = new boolean[result.length];
        ArrayDeque<Integer> fill = new ArrayDeque<>();
        for (int x = 0; x < width; x++) {
            fill.add(x);
            fill.add((height - 1) * width + x);
        }
        for (int y = 1; y < height - 1; y++) {
            fill.add(y * width);
            fill.add(y * width + width - 1);
        }
        while (!fill.isEmpty()) {
            int source = fill.removeFirst();
            if (outside[source]) continue;
            outside[source] = true;
            int x = source % width, y = source / width;
            int bx = originX + x, by = originY + y;
            boolean clear = (pixels[source] >>> 24) == 0;
            boolean sameAsBackground = bx >= 0 && by >= 0 && bx < backgroundWidth && by < backgroundHeight
                    && (pixels[source] & 0xffffff) == (background[by * backgroundWidth + bx] & 0xffffff);
            // Foreground pixels stop the fill and queue no neighbours.
            if (!clear && !sameAsBackground) continue;
            result[source] = 0;
            if (x > 0) fill.add(source - 1); if (x + 1 < width) fill.add(source + 1);
            if (y > 0) fill.add(source - width); if (y + 1 < height) fill.add(source + width);
        }
        return result;
    }
}
