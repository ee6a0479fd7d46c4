/*
 * Tests points against a fixed rectangle and clamps scroll offsets to 0..mapCount*25-200, so ten
 * maps scroll at most 50 and eight or fewer not at all.
 */
package org.welvitec.androidtest;

// Hit area and scroll limits of the room map list.
final class RoomPicker199 {
	static final int ROW = 25;
	static final int LEFT = 64;
	static final int TOP = 92;
	static final int RIGHT = 348;
	static final int BOTTOM = 292;

	static boolean contains(float x, float y) {
		return x >= LEFT && x < RIGHT && y >= TOP && y < BOTTOM;
	}

	static float clampOffset(float offset, int mapCount) {
		return Math.max(0f, Math.min(offset, Math.max(0, mapCount * ROW - (BOTTOM - TOP))));
	}
}
