/*
 * Makes the dark "glass" area of a bitmap translucent and records which pixels were glass in a
 * weak map keyed by the returned bitmap. classic picks glass by a palette index and falls back to
 * modern, which flood-fills same-colour dark regions and keeps the largest one's colour; inset168
 * rescales alpha in near-black strips and otherwise defers to modern. concaveCorner needs a bitmap
 * that classic or modern registered in that map, and returns null for any other.
 * rotateClockwise168 works alone.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class ResultsPanel167 {
	private static final int GLASS_ALPHA = 80;
	/**
	 * 4 << 20 is 4,194,304 pixels; larger bitmaps skip detection and are returned as they came.
	 */
	private static final int MAX_RECOVERY_PIXELS = 4 << 20;
	/**
	 * Weak keys let an entry vanish once its bitmap is collected. When nothing changed, the key is
	 * the caller's own bitmap.
	 */
	private static final Map<Bitmap, Glass> GLASS =
			Collections.synchronizedMap(new WeakHashMap<Bitmap, Glass>());

	private ResultsPanel167() {
	}

	/**
	 * A disabled pass returns the image untouched. The palette path needs token in 1..255, a
	 * palette equal to the global one, and a dark colour at that index; otherwise modern decides.
	 */
	static Bitmap classic(NativeArt.PCX source, int token, int[] globalPalette, boolean enhanced) {
		if (!enhanced) {
			return source.image;
		}
		if (token <= 0 || token >= 256 || globalPalette == null ||
				!Arrays.equals(source.palette, globalPalette) || !dark(source.palette[token])) {
			return modern(source.image, true);
		}

		final int width = source.width;
		final int height = source.height;
		final int[] pixels = new int[width * height];
		final boolean[] glass = new boolean[pixels.length];
		source.image.getPixels(pixels, 0, width, 0, 0, width, height);
		boolean changed = false;
		boolean found = false;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int index = y * width + x;
				// The index comes from the row-stride palette data, masked to 0..255. Every pixel
				// with that index is marked glass even when its alpha needs no change.
				if ((source.pixels[source.stride * y + x] & 0xff) != token) {
					continue;
				}
				glass[index] = true;
				found = true;
				final int pixel = pixels[index];
				// Alpha is capped, never raised: opaque 255 becomes 80, while 60 stays 60.
				if ((pixel >>> 24) > GLASS_ALPHA) {
					pixels[index] = (pixel & 0x00ffffff) | (GLASS_ALPHA << 24);
					changed = true;
				}
			}
		}
		// A new bitmap is built only if some alpha dropped, so the mask may attach to the source
		// image itself.
		final Bitmap result = changed
				? Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
				: source.image;
		if (found) {
			GLASS.put(result, new Glass(glass, (source.palette[token] & 0x00ffffff) | (GLASS_ALPHA << 24)));
		}
		return result;
	}

	static Bitmap modern(Bitmap source, boolean enabled) {
		if (!enabled) {
			return source;
		}
		final int width = source.getWidth();
		final int height = source.getHeight();
		final long total = (long) width * height;
		if (total == 0 || total > MAX_RECOVERY_PIXELS) {
			return source;
		}

		final int count = (int) total;
		final int[] pixels = new int[count];
		final boolean[] visited = new boolean[count];
		final boolean[] glass = new boolean[count];
		final int[] queue = new int[count];
		// For 640x480 (307,200 pixels) a region needs at least 600 pixels and a bounding box of at
		// least 16 wide and 8 high.
		final int minimumArea = Math.max(64, count / 512);
		final int minimumWidth = Math.max(8, (width + 39) / 40);
		final int minimumHeight = Math.max(8, (height + 59) / 60);
		int selectedColor = 0;
		int selectedArea = 0;
		source.getPixels(pixels, 0, width, 0, 0, width, height);

		// Each pixel is visited once. Regions are 4-connected runs of one exact ARGB value, seeded
		// only from visible dark pixels.
		for (int start = 0; start < count; start++) {
			if (visited[start]) {
				continue;
			}
			visited[start] = true;
			final int color = pixels[start];
			final int alpha = color >>> 24;
			if (alpha == 0 || !dark(color)) {
				continue;
			}

			// After the loop, queue[0..write) holds exactly the region's pixels and write is its
			// area.
			int read = 0;
			int write = 1;
			queue[0] = start;
			int minX = start % width;
			int maxX = minX;
			int minY = start / width;
			int maxY = minY;
			while (read < write) {
				final int item = queue[read++];
				final int x = item % width;
				final int y = item / width;
				if (x < minX) {
					minX = x;
				}
				if (x > maxX) {
					maxX = x;
				}
				if (y < minY) {
					minY = y;
				}
				if (y > maxY) {
					maxY = y;
				}
				if (x > 0) {
					write = extend(pixels, visited, queue, write, item - 1, color);
				}
				if (x + 1 < width) {
					write = extend(pixels, visited, queue, write, item + 1, color);
				}
				if (y > 0) {
					write = extend(pixels, visited, queue, write, item - width, color);
				}
				if (y + 1 < height) {
					write = extend(pixels, visited, queue, write, item + width, color);
				}
			}

			final int boundsWidth = maxX - minX + 1;
			final int boundsHeight = maxY - minY + 1;
			// Small, thin or sparse regions are skipped: a 100x100 box needs at least 2500 filled
			// pixels.
			if (write < minimumArea || boundsWidth < minimumWidth || boundsHeight < minimumHeight ||
					write * 4L < (long) boundsWidth * boundsHeight) {
				continue;
			}
			for (int index = 0; index < write; index++) {
				glass[queue[index]] = true;
			}
			// The largest qualifying region sets the colour; ties keep the earlier one.
			if (write > selectedArea) {
				selectedColor = color;
				selectedArea = write;
			}
		}

		// Only glass pixels of exactly the chosen colour survive, and they refill queue as seeds
		// for growth. With no qualifying region, every mask entry becomes false.
		int selectedCount = 0;
		for (int index = 0; index < pixels.length; index++) {
			final boolean selected = glass[index] && pixels[index] == selectedColor;
			glass[index] = selected;
			if (selected) {
				queue[selectedCount++] = index;
			}
		}

		// Growth runs only for a partly translucent colour. The queue keeps lengthening while it
		// is read, so the loop is a breadth-first fill.
		for (int read = 0; selectedColor >>> 24 > 0 && selectedColor >>> 24 < 255 && read < selectedCount; read++) {
			final int item = queue[read];
			final int x = item % width;
			final int y = item / width;
			if (x > 0 && extendGlass168(pixels, glass, item - 1, selectedColor)) {
				queue[selectedCount++] = item - 1;
			}
			if (x + 1 < width && extendGlass168(pixels, glass, item + 1, selectedColor)) {
				queue[selectedCount++] = item + 1;
			}
			if (y > 0 && extendGlass168(pixels, glass, item - width, selectedColor)) {
				queue[selectedCount++] = item - width;
			}
			if (y + 1 < height && extendGlass168(pixels, glass, item + width, selectedColor)) {
				queue[selectedCount++] = item + width;
			}
		}

		// Tint alpha is the chosen alpha capped at 80: 200 gives 80, 50 keeps 50.
		final int tint = (selectedColor & 0x00ffffff) |
				(Math.min(selectedColor >>> 24, GLASS_ALPHA) << 24);
		boolean changed = false;
		for (int index = 0; index < pixels.length; index++) {
			if (!glass[index]) {
				continue;
			}
			final int color = pixels[index];
			// Each glass pixel keeps its own RGB and takes only the tint's alpha.
			final int mapped = (color & 0x00ffffff) | (tint & 0xff000000);
			if (color != mapped) {
				changed = true;
			}
			pixels[index] = mapped;
		}
		final Bitmap result = changed
				? Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
				: source;
		if (selectedCount != 0) {
			GLASS.put(result, new Glass(glass, tint));
		}
		return result;
	}

	private static int extend(int[] pixels, boolean[] visited, int[] queue, int write, int index, int color) {
		if (!visited[index] && pixels[index] == color) {
			visited[index] = true;
			queue[write++] = index;
		}
		return write;
	}

	/**
	 * A neighbour joins only with the same alpha and every RGB channel within 8 of the chosen
	 * colour's. A channel above 8 in the chosen colour blocks all growth, so (4,4,4) accepts 0..12
	 * per channel.
	 */
	private static boolean extendGlass168(int[] pixels, boolean[] glass, int index, int color) {
		if (glass[index] || (pixels[index] >>> 24) != (color >>> 24)) {
			return false;
		}
		for (int shift = 0; shift <= 16; shift += 8) {
			final int expected = (color >>> shift) & 0xff;
			if (expected > 8 || Math.abs(((pixels[index] >>> shift) & 0xff) - expected) > 8) {
				return false;
			}
		}
		glass[index] = true;
		return true;
	}

	// A wide, near-black strip whose alpha is mostly one value above the glass
	// alpha is rescaled so that value becomes the glass alpha.
	static Bitmap inset168(Bitmap source) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		final long total = (long) width * height;
		// The strip must be at least four times as wide as it is high, e.g. 400x100.
		if (total == 0 || total > MAX_RECOVERY_PIXELS || width < height * 4) {
			return modern(source, true);
		}
		final int pixelCount = (int) total;
		final int[] pixels = new int[pixelCount];
		final int[] counts = new int[256];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int index = 0; index < pixels.length; index++) {
			final int alpha = pixels[index] >>> 24;
			if (alpha == 0) {
				continue;
			}
			// Any visible pixel with alpha above 192 or a channel above 8 defers to modern.
			if (alpha > 192 || ((pixels[index] >>> 16) & 0xff) > 8 ||
					((pixels[index] >>> 8) & 0xff) > 8 || (pixels[index] & 0xff) > 8) {
				return modern(source, true);
			}
			counts[alpha]++;
		}
		int alpha = 0;
		// Finds the most common nonzero alpha; counts[0] stays zero, so starting at index 0 is
		// harmless.
		for (int value = 1; value < 256; value++) {
			if (counts[value] > counts[alpha]) {
				alpha = value;
			}
		}
		// The mode must exceed 80 and cover 90% of all pixels, transparent ones included: 36,000
		// of 400x100.
		if (alpha <= GLASS_ALPHA || counts[alpha] < total * 9 / 10) {
			return modern(source, true);
		}
		for (int index = 0; index < pixels.length; index++) {
			final int value = pixels[index] >>> 24;
			// target works out to 80, so each alpha becomes value*80/alpha rounded: with mode 160,
			// 160 becomes 80 and 100 becomes 50. This result is not recorded in GLASS.
			final int target = (alpha * GLASS_ALPHA + alpha / 2) / alpha;
			pixels[index] = (pixels[index] & 0x00ffffff) |
					(((value * target + alpha / 2) / alpha) << 24);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	static Bitmap concaveCorner(Bitmap source, Rect crop) {
		final Glass glass = GLASS.get(source);
		// Returns null when there is no recorded mask or the crop is empty or outside the bitmap.
		if (glass == null || crop == null || crop.left < 0 || crop.top < 0 ||
				crop.right > source.getWidth() || crop.bottom > source.getHeight() ||
				crop.right <= crop.left || crop.bottom <= crop.top) {
			return null;
		}

		final int width = crop.right - crop.left;
		final int height = crop.bottom - crop.top;
		final int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, crop.left, crop.top, width, height);
		final boolean[] outside = new boolean[pixels.length];
		final int[] queue = new int[pixels.length];
		int write = 0;
		// Seeds come from transparent pixels on the crop's top row and left column.
		for (int x = 0; x < width; x++) {
			if (pixels[x] >>> 24 == 0) {
				outside[x] = true;
				queue[write++] = x;
			}
		}
		for (int y = 1; y < height; y++) {
			final int index = y * width;
			if (pixels[index] >>> 24 == 0) {
				outside[index] = true;
				queue[write++] = index;
			}
		}
		// Flood fill the fully transparent area reachable from the top and left edges.
		for (int read = 0; read < write; read++) {
			final int index = queue[read];
			final int x = index % width;
			final int y = index / width;
			if (x > 0 && !outside[index - 1] && pixels[index - 1] >>> 24 == 0) {
				outside[index - 1] = true;
				queue[write++] = index - 1;
			}
			if (x + 1 < width && !outside[index + 1] && pixels[index + 1] >>> 24 == 0) {
				outside[index + 1] = true;
				queue[write++] = index + 1;
			}
			if (y > 0 && !outside[index - width] && pixels[index - width] >>> 24 == 0) {
				outside[index - width] = true;
				queue[write++] = index - width;
			}
			if (y + 1 < height && !outside[index + width] && pixels[index + width] >>> 24 == 0) {
				outside[index + width] = true;
				queue[write++] = index + width;
			}
		}

		// Glass pixels are cleared to transparent and the edge-connected transparent area takes
		// the glass colour; all other pixels stay as they are.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int index = y * width + x;
				// The mask is indexed in full-source coordinates, so the crop offset and source
				// width are applied.
				if (glass.pixels[(crop.top + y) * source.getWidth() + crop.left + x]) {
					pixels[index] = 0;
				} else if (outside[index]) {
					pixels[index] = glass.color;
				}
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns null for an empty or out-of-bounds crop. Output is height wide and width high: in a
	 * 3x2 crop the top-left pixel lands top-right.
	 */
	static Bitmap rotateClockwise168(Bitmap source, Rect crop) {
		final int width = crop.right - crop.left;
		final int height = crop.bottom - crop.top;
		if (width <= 0 || height <= 0 || crop.left < 0 || crop.top < 0 ||
				crop.right > source.getWidth() || crop.bottom > source.getHeight()) {
			return null;
		}
		final int[] input = new int[width * height];
		final int[] output = new int[input.length];
		source.getPixels(input, 0, width, crop.left, crop.top, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				output[x * height + height - 1 - y] = input[y * width + x];
			}
		}
		return Bitmap.createBitmap(output, height, width, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Each RGB channel must be at most 24; alpha is ignored.
	 */
	private static boolean dark(int color) {
		return ((color >>> 16) & 0xff) <= 24 && ((color >>> 8) & 0xff) <= 24 && (color & 0xff) <= 24;
	}

	/**
	 * Row-major mask over the whole source bitmap, plus the ARGB colour concaveCorner paints into
	 * corners.
	 */
	private static final class Glass {
		final boolean[] pixels;
		final int color;

		Glass(boolean[] pixels, int color) {
			this.pixels = pixels;
			this.color = color;
		}
	}
}
