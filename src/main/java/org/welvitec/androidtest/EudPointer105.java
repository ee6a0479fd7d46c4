/*
 * Turns physical button masks and single-pointer touches into one stream of numbered events sent
 * to a Sink, keeping the last position and which buttons or touch are held. Code 0 reports a
 * position, codes 1, 3 and 5 press buttons 1, 2 and 4, each code plus one releases that button,
 * and 7 releases everything. A physical report first ends any active touch, and a touch start
 * first releases any held physical buttons. touchMode picks which button a touch emulates and must
 * be 1, 2 or 4 for touches to act.
 */
package org.welvitec.androidtest;

final class EudPointer105 {
    interface Sink {
        void event(int code, float x, float y);
    }

    int touchMode;
    int physicalButtons;
    boolean touchDown;
    private float x;
    private float y;
    private boolean positioned;

    void physical(int buttons, float nextX, float nextY, boolean hasPosition,
            Sink sink) {
        // Only the low three bits (buttons 1, 2 and 4) are tracked.
        buttons &= 7;
        if (touchDown) {
            sink.event(7, x, y);
            touchDown = false;
        }
        // The first positioned report always sends a position event; later ones only when the
        // point moved.
        if (hasPosition && (!positioned || nextX != x || nextY != y)) {
            sink.event(0, nextX, nextY);
        }
        int changed = physicalButtons ^ buttons;
        // Releases go out before presses, each in bit order 1, 2, 4, so switching from button 1 to
        // button 2 sends 2 then 3.
        for (int bit = 1; bit <= 4; bit <<= 1) {
            if ((changed & bit) != 0 && (buttons & bit) == 0) {
                sink.event(down(bit) + 1, nextX, nextY);
            }
        }
        for (int bit = 1; bit <= 4; bit <<= 1) {
            if ((changed & bit) != 0 && (buttons & bit) != 0) {
                sink.event(down(bit), nextX, nextY);
            }
        }
        physicalButtons = buttons;
        x = nextX;
        y = nextY;
        positioned = true;
    }

    void touchStart(float nextX, float nextY, Sink sink) {
        if (touchMode != 1 && touchMode != 2 && touchMode != 4) return;
        // Clearing positioned here means the next physical report sends a position event even if
        // unmoved.
        if (physicalButtons != 0 || touchDown) release(sink);
        x = nextX;
        y = nextY;
        positioned = true;
        touchDown = true;
        sink.event(0, x, y);
        sink.event(down(touchMode), x, y);
    }

    void touchMove(float nextX, float nextY, Sink sink) {
        if (!touchDown) return;
        if (nextX != x || nextY != y) sink.event(0, nextX, nextY);
        x = nextX;
        y = nextY;
    }

    void touchEnd(float nextX, float nextY, Sink sink) {
        if (!touchDown) return;
        // The release is sent at the end point with no separate position event before it.
        sink.event(down(touchMode) + 1, nextX, nextY);
        x = nextX;
        y = nextY;
        touchDown = false;
    }

    void release(Sink sink) {
        // The event uses the last stored point, which stays unchanged.
        sink.event(7, x, y);
        physicalButtons = 0;
        touchDown = false;
        positioned = false;
    }

    /**
     * Unlike release, sends no event and also turns touch emulation off.
     */
    void reset() {
        physicalButtons = 0;
        touchMode = 0;
        touchDown = false;
        positioned = false;
        x = 0;
        y = 0;
    }

    String label() {
        if (touchMode == 1) return "Left";
        if (touchMode == 2) return "Right";
        if (touchMode == 4) return "Middle";
        return "Off";
    }

    private static int down(int button) {
        // Any value other than 1 or 2, including 4, maps to 5.
        return button == 1 ? 1 : button == 2 ? 3 : 5;
    }
}
