/*
 * Decides whether a touch on a command button is a tap that triggers it, or a hold or drag that
 * only shows its tooltip. A touch runs begin, then any number of move calls, and ends with release
 * or cancel, all sharing one press state. The tooltip method can be polled at any time during that
 * sequence. Mouse hover is tracked on its own through hover and takes precedence over touch.
 */
package org.welvitec.androidtest;

import java.util.List;
import java.util.Objects;

/** Touch hold-to-inspect/hover policy for command buttons. */
final class CommandHover {
    static final long HOLD_MS = 220;
    /**
     * Per-instance hold threshold: a touch held at least this many milliseconds counts as
     * inspection, not a tap.
     */
    long holdMs = HOLD_MS;
    boolean enabled = true;

    NativeHud.Hit pressed;
    private boolean inspecting;
    private boolean touching;
    private boolean hovering;
    private float hoverX;
    private float hoverY;
    private float downX;
    private float downY;
    private float x;
    private float y;
    private long downAt;

    void hover(float x, float y, boolean exit) {
        hovering = !exit;
        hoverX = x;
        hoverY = y;
    }

    void begin(NativeHud.Hit hit, float x, float y, long now) {
        // Clears any earlier gesture and also the mouse hover flag, so each touch starts from a
        // clean state.
        cancel();
        pressed = hit;
        touching = true;
        downX = this.x = x;
        downY = this.y = y;
        downAt = now;
    }

    void move(float x, float y, long now, float slop) {
        if (!touching) return;
        // Once the hold time has passed, inspection latches on, and no later move can turn it off.
        inspecting |= enabled && now - downAt >= holdMs;
        this.x = x;
        this.y = y;
        // Dragging past slop before the hold time also starts inspection and drops pressed, so
        // release cannot act. With hover disabled, the drag only drops pressed.
        if (!inspecting && Math.hypot(x - downX, y - downY) > slop) {
            inspecting = enabled;
            pressed = null;
        }
    }

    NativeHud.Hit tooltip(List<NativeHud.Hit> hits, long now) {
        if (!enabled) return null;
        if (hovering) return hit(hits, hoverX, hoverY);
        if (!touching) return null;
        // While touching, the tooltip appears once inspection has started or the hold time is
        // reached, even if move was never called.
        return inspecting || now - downAt >= holdMs ? hit(hits, x, y) : null;
    }

    NativeHud.Hit release(List<NativeHud.Hit> hits, float x, float y, long now) {
        NativeHud.Hit released = hit(hits, x, y);
        // A tap acts only if it was never inspected and landed on an equivalent button. It must
        // also end before holdMs unless hover is disabled: with holdMs 220, down at 0 and up at
        // 250 does not act.
        boolean act = touching && !inspecting
                && (!enabled || now - downAt < holdMs)
                && sameAction(pressed, released);
        cancel();
        return act ? released : null;
    }

    void cancel() {
        pressed = null;
        inspecting = false;
        touching = false;
        hovering = false;
    }

    private static NativeHud.Hit hit(List<NativeHud.Hit> hits, float x, float y) {
        // An exact hit wins. Otherwise the nearest hit with fields within 3.5 units is used,
        // compared squared: 2 left and 2 above gives 8 < 12.25 and matches, while 3 and 3 gives 18
        // and misses.
        for (NativeHud.Hit hit : hits) if (hit.rect.contains(x, y)) return hit;
        NativeHud.Hit best = null;
        float bestDistance = 3.5f * 3.5f;
        for (NativeHud.Hit hit : hits) {
            if (hit.fields == null) continue;
            float dx = Math.max(hit.rect.left - x, Math.max(0, x - hit.rect.right));
            float dy = Math.max(hit.rect.top - y, Math.max(0, y - hit.rect.bottom));
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                best = hit;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean sameAction(NativeHud.Hit a, NativeHud.Hit b) {
        if (a == null || b == null || a.cancel != b.cancel
                || a.selectUnit != b.selectUnit || a.centerUnit != b.centerUnit
                || a.more != b.more || a.terrainToggle != b.terrainToggle
                || a.diplomacy151 != b.diplomacy151
                || a.localCancel191 != b.localCancel191) {
            return false;
        }
        // Hits without fields match only if both lack fields and their help values are equal.
        if (a.fields == null || b.fields == null) {
            return a.fields == b.fields && Objects.equals(a.help, b.help);
        }
        // Only these field indexes decide equality, and an index past the end of either array
        // compares as an empty string.
        int[] semantic = {0, 1, 3, 11, 12};
        for (int field : semantic) {
            String left = field < a.fields.length ? a.fields[field] : "";
            String right = field < b.fields.length ? b.fields[field] : "";
            if (!Objects.equals(left, right)) return false;
        }
        return true;
    }
}
