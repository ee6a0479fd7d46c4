/*
 * Places the replay menu's widgets at fixed positions and draws two pieces of its panel art.
 * normalize finds the list widget and the two action widgets, asks panel for fixed boxes of
 * panel-image widgets, and rewrites each widget whose box differs. The drawing methods use the
 * remastered replacement of a panel bitmap when that art is enabled and otherwise fall back to the
 * native bitmap. detailsPanel and detailsShift164 share one details box.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import org.welvitec.androidtest.NativeArt.Dialog;
import org.welvitec.androidtest.NativeArt.PCX;
import org.welvitec.androidtest.NativeArt.Widget;

import static org.welvitec.androidtest.NativeArt.normal;

final class ReplayMenuLayout160 {
    private ReplayMenuLayout160() {}

    /**
     * Only type 5 widgets get a box, chosen by the suffix of their normalized image path; any
     * other path yields null, and normalize then leaves the widget alone.
     */
    static RectF panel(Widget widget) {
        if (widget.type != 5) return null;
        String path = normal(widget.text);
        if (path.endsWith("/pinfo.pcx")) return detailsPanel();
        if (path.endsWith("/plist.pcx")) return new RectF(0, 0, 364, 356);
        if (path.endsWith("/pcancel.pcx")) return new RectF(472, 356, 640, 447);
        if (path.endsWith("/pok.pcx")) return new RectF(436, 336, 640, 407);
        return null;
    }

    static RectF detailsPanel() { return new RectF(388, 55, 628, 356); }

    /**
     * Builds a throwaway widget with detailsPanel's box (388, 55, 240 by 301) so the glue reports
     * the shift it would apply to that panel.
     */
    static float detailsShift164(NativeGlue glue) {
        Widget p = new Widget();
        p.x = 388; p.y = 55; p.w = 240;
        p.h = 301; p.type = 5;
        return glue.shift(p);
    }

    /**
     * Draws the native art stretched over box unless a replacement exists and fits. With resize
     * set, the replacement is right-aligned to the box instead of left-aligned.
     */
    static void drawDetailsPanel163(Canvas canvas, Bitmap art, RectF box,
        boolean resize) {
        Bitmap replacement = RemasteredArt.enabled()
            ? RemasteredArt.replacement(art) : null;
        if (replacement != null) {
            // The replacement is drawn at half its pixel size, anchored to the box's top.
            float width = replacement.getWidth() * 0.5f;
            float height = replacement.getHeight() * 0.5f;
            // The top moves up when the replacement is taller than the box. For example, a 480 by
            // 700 replacement is 350 high, so in a box spanning 55 to 356 it starts at 6. A
            // negative start falls back to the native art.
            float y = Math.min(box.top, box.bottom - height);
            if (y >= 0 && height > 0) {
                float x = resize ? box.right - width : box.left;
                canvas.drawBitmap(replacement, null,
                    new RectF(x, y, x + width, y + height), NativeArt.PIXELS);
                return;
            }
        }
        canvas.drawBitmap(art, null, box, NativeArt.PIXELS);
    }

    /**
     * Draws a strip of the replay list panel art into the given rectangle. Returns false when
     * there is no list panel widget, its art is not loaded, or the strip falls outside the bitmap.
     */
    static boolean drawAction161(Canvas canvas, NativeGlue glue,
        float left, float top, int width, int height) {
        for (Widget widget : glue.layout.widgets) {
            if (widget.type != 5 || !normal(widget.text).endsWith("/plist.pcx")) continue;
            PCX panel = glue.panels.get(widget.id);
            if (panel == null) return false;
            Bitmap art = RemasteredArt.enabled()
                ? RemasteredArt.replacement(panel.image) : null;
            Rect source;
            if (art != null) {
                int artWidth = art.getWidth();
                // The replacement strip is 338 by 56 pixels, measured from the bitmap's right
                // edge; a 728-wide bitmap gives columns 86 to 424.
                source = new Rect(artWidth - 642, 656, artWidth - 304, 712);
            } else {
                art = panel.image;
                // Native art uses the same strip as fractions of 364 by 356, so a 364 by 356 image
                // yields (43, 328, 212, 356).
                source = new Rect(Math.round(art.getWidth() * 43 / 364f),
                    Math.round(art.getHeight() * 328 / 356f),
                    Math.round(art.getWidth() * 212 / 364f), art.getHeight());
            }
            if (source.left < 0 || source.top < 0 || source.right > art.getWidth()
                || source.bottom > art.getHeight()) return false;
            canvas.drawBitmap(art, source,
                new RectF(left - 1, top - 4, left + width + 4, top + height + 2), NativeArt.PIXELS);
            return true;
        }
        return false;
    }

    static boolean hasDetailsPanel(NativeGlue glue) {
        for (Widget widget : glue.layout.widgets) {
            if (widget.type == 5 && normal(widget.text).endsWith("/pinfo.pcx")
                && glue.panels.containsKey(widget.id)) return true;
        }
        return false;
    }

    /**
     * Prefers widget 6 when it has type 12, otherwise the first type 12 widget in order, else
     * null.
     */
    static Widget list(Dialog dialog) {
        Widget widget = dialog.get(6);
        if (widget != null && widget.type == 12) {
            return widget;
        }
        for (Widget candidate : dialog.widgets) {
            if (candidate.type == 12) return candidate;
        }
        return null;
    }

    /**
     * Returns the id of the first widget of type 14, 1 or 2 that carries the requested flag bit,
     * defaulting to 4 for the first action and 5 for the other.
     */
    static int actionId(Dialog dialog, boolean first) {
        int want = first ? 524288 : 64;
        for (Widget widget : dialog.widgets) {
            if (widget.type != 14 && widget.type != 1
                && widget.type != 2) continue;
            if ((widget.flags & want) != 0) return widget.id;
        }
        return first ? 4 : 5;
    }

    static void normalize(Dialog dialog) {
        Widget list = list(dialog);
        int okId = actionId(dialog, true);
        int cancelId = actionId(dialog, false);
        for (Widget widget : dialog.widgets) {
            RectF box = panel(widget);
            // The list box wins over any panel box, and the two action boxes apply only to widgets
            // of type 14, 1 or 2.
            if (widget == list) box = new RectF(64, 92, 350, 310);
            else if (widget.id == okId && (widget.type == 14 || widget.type == 1 || widget.type == 2))
                box = new RectF(441, 383, 593, 405);
            else if (widget.id == cancelId && (widget.type == 14 || widget.type == 1 || widget.type == 2))
                box = new RectF(477, 419, 609, 441);
            // Widgets already at their box are skipped, so their other fields stay untouched.
            if (box == null || (widget.x == box.left && widget.y == box.top && widget.w == box.width() && widget.h == box.height())) continue;
            widget.x = (int) box.left; widget.y = (int) box.top;
            widget.w = (int) box.width(); widget.h = (int) box.height();
            // Offsets are zeroed and the inner extents are set from the new size; the list's 286
            // by 218 box gives rx2 285 and ry2 217.
            widget.tx = widget.ty = widget.rx = widget.ry = 0;
            widget.rx2 = widget.w - 1; widget.ry2 = widget.h - 1;
            widget.rw = widget.w - 1; widget.rh = widget.h - 1;
        }
    }
}
