/*
 * Decides whether the side controls fit in the empty margins beside the scaled design, and where
 * their groups go. margin converts spare viewport width into design pixels. available checks that
 * margin against the controls' width and, when groups are split by owner, that the fifth group on
 * each side ends by 472. group and touch place rectangles beyond the left or right edge, and
 * groupTop stacks rows downward, pushing them below the selection areas.
 */
package org.welvitec.androidtest;

import android.graphics.RectF;

/** Layout decisions for the side controls beside the 640×480 design. */
final class SideControls192 {
    private SideControls192() {}

    /** Horizontal margin beside the scaled 640×480 design, in design pixels. */
    static float margin(int viewportWidth, int viewportHeight,
            int designWidth) {
        // Non-positive sizes give no margin instead of dividing by zero.
        if (viewportWidth <= 0 || viewportHeight <= 0 || designWidth <= 0) return 0f;
        // The design is scaled by the smaller of the width and height factors. For 2400×1080 at
        // width 640 the factor is 2.25, giving 1066.7 design pixels across and a margin of 213.3.
        float factor = Math.min(viewportWidth / (float) designWidth,
                (viewportHeight / 480f));
        return Math.max(0f, (viewportWidth / factor - designWidth) / 2f);
    }

    static boolean available(int viewportWidth, int viewportHeight,
            int designWidth, boolean scrollFrame, float interfaceScale, float selectionSide,
            boolean divideOwners,
            int selectedOwner, RectF selection, RectF lastSelection) {
        if (scrollFrame || designWidth != 640 || interfaceScale <= 0f
                || selectionSide <= 0f) return false;
        // The margin must hold the wider of the interface scale and a 28-unit group, plus 16 for
        // gaps; scale 64 with side 2 needs 80.
        float required = Math.max(interfaceScale,
                28f * selectionSide) + 16f;
        if (margin(viewportWidth, viewportHeight, designWidth) < required) {
            return false;
        }
        if (!divideOwners) return true;
        // The last group on each side must fit above the bottom edge.
        float height = 30f * selectionSide;
        // Row 4 is the last of five rows per owner, and each side avoids the selection only when
        // that owner is selected.
        return groupTop(4, selectionSide, selectedOwner == 1 ? selection : null,
                selectedOwner == 1 ? lastSelection : null)
                + height <= 472f
                && groupTop(4, selectionSide, selectedOwner != 2 ? null : selection,
                selectedOwner != 2 ? null : lastSelection)
                + height <= 472f;
    }

    /** Touch area centred beyond the owner's side edge, sized like the target. */
    static RectF touch(float scale, int designWidth, int owner, RectF target) {
        // Owner 2 sits past the right edge and any other owner past the left, each centred half a
        // scale away from it.
        float centre = owner == 2 ? designWidth + scale / 2f : -scale / 2f;
        float half = target.width() / 2f;
        return new RectF(centre - half, target.top, centre + half, target.bottom);
    }

    static RectF group(float interfaceScale, int designWidth, int slot,
            float miniatureScale, int ownerColour, RectF selection, RectF lastSelection) {
        // Slots 0–4 belong to owner 1 on the left and later slots to owner 2 on the right; the row
        // is slot % 5.
        float centreX = slot < 5 ? -interfaceScale / 2f : designWidth + interfaceScale / 2f;
        int owner = slot < 5 ? 1 : 2;
        RectF avoid = owner == ownerColour ? selection : null;
        RectF fallback = owner == ownerColour ? lastSelection : null;
        float top = groupTop(slot % 5, miniatureScale, avoid, fallback);
        float halfWidth = miniatureScale * 28f / 2f;
        return new RectF(centreX - halfWidth, top, centreX + halfWidth, top + miniatureScale * 30f);
    }

    private static float groupTop(int row, float miniatureScale, RectF selection,
            RectF lastSelection) {
        float height = miniatureScale * 30f;
        // Rows start 8 down with 8 between them; at scale 2 each is 60 high, so the row tops are
        // 8, 76, 144, 212 and 280.
        float y = 8f;
        for (int current = 0; current <= row; current++) {
            // Push the group below any protected region it would overlap.
            if (lastSelection != null && y < lastSelection.bottom + 8f
                    && y + height > lastSelection.top - 8f)
                y = lastSelection.bottom + 8f;
            if (selection != null && y < selection.bottom + 8f
                    && y + height > selection.top - 8f) y = selection.bottom + 8f;
            if (current == row) return y;
            y += height + 8f;
        }
        return y;
    }
}
