/*
 * Classifies one pointer's presses as single or double clicks: press returns 2 only when a quick,
 * still click armed the window and the new press lands within 300 ms and 6 units of that release.
 * Moving too far cancels both the pending click and the armed window.
 */
package org.welvitec.androidtest;

/** Click and double-click interpretation for pointer presses. */
final class GamepadClick143 {
	private static final long WINDOW_MS = 300;
	private static final float DISTANCE = 6f;

	private boolean pressed;
	private boolean candidate;
	private long pressedAt;
	private float pressedX;
	private float pressedY;
	private boolean armed;
	private long releasedAt;
	private float releasedX;
	private float releasedY;
	private int clicks = 1;

	int press(long time, float x, float y, boolean eligible) {
		clicks = eligible && armed
						&& time >= releasedAt
						&& time - releasedAt <= WINDOW_MS
						&& near(x, y, releasedX, releasedY)
				? 2
				: 1;
		armed = false;
		pressed = true;
		candidate = eligible;
		pressedAt = time;
		pressedX = x;
		pressedY = y;
		return clicks;
	}

	void move(float x, float y) {
		if (pressed && !near(x, y, pressedX, pressedY)) candidate = false;
		if (armed && !near(x, y, releasedX, releasedY)) armed = false;
	}

	int release(long time, float x, float y) {
		// Running move first lets the release position itself cancel the click or window.
		move(x, y);
		boolean click =
				pressed
						&& candidate
						&& time >= pressedAt
						&& time - pressedAt <= WINDOW_MS;
		if (!click) clicks = 1;
		// Arming only after a single click means a third quick press counts as 1, not 3.
		armed = click && clicks == 1;
		if (armed) {
			releasedAt = time;
			releasedX = x;
			releasedY = y;
		}
		candidate = false;
		pressed = false;
		return clicks;
	}

	void reset() {
		pressed = false;
		candidate = false;
		armed = false;
		clicks = 1;
	}

	private static boolean near(float firstX, float firstY, float secondX, float secondY) {
		float deltaX = firstX - secondX;
		float deltaY = firstY - secondY;
		// Squared distances skip a square root, e.g. offset (4, 4) gives 32 ≤ 36, so near.
		return deltaX * deltaX + deltaY * deltaY <= DISTANCE * DISTANCE;
	}
}
