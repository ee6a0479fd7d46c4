package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final File gameFiles;
    private final SharedPreferences prefs;
    private Runnable pendingScreen;
    private NativeGlue glue;
    private Paint paint;
    private String modal;
    private float menuHoverX, menuHoverY;
    private boolean menuBehindModal;
    private RoomMatch nearby;
    private MatchSetup customSetup, nearbySetup;
    private boolean expansion;
    private boolean nearbyExpansion;
    private File customMap;
    private NativeMapInfo customMapInfo;
    private List<File> customMaps;
    private float mapOffset;
    private int customBotSlot;
    private boolean multiplayerSetup;
    private int logicalWidth;
    private String mapImportStatus;
    private int mapFilter113, mapSort113;
    private List<NativeMapCatalog113.Entry> mapCatalog113;
    private MatchSetup eudOptionsSetup107;
    private MatchSetup matchOptionsSetup113;
    private boolean matchOptionsRoom113;

    /**
     * Returns false only when another modal is open, letting the caller try the next drawer.
     */
    private boolean drawMatchOptions113(Canvas canvas) {
        if (!modal.equals("match-options")) return false;
        // Closing still returns true, so no other modal draws over this frame.
        if (glue == null || !matchOptionsAvailable113()) { closeMatchOptions113(); return true; }
        MatchSetup setup = matchOptionsSetup113;
        boolean editable = matchOptionsEditable113();
        int w = 500, h = 436;
        float x = (logicalWidth - w) / 2f, y = 22;
        drawMapPopupBackground114(canvas, x, y, w, h);
        uiLine(canvas, PortText.text("Match Options"), glue.large, x + 20, y + 14, w - 40, 28, 1, 2);
        drawEudOption107(canvas, "Hero Mode", x + 20, y + 46, w - 40, 30,
                () -> toggleMatchOption113(0),
                editable, setup.heroMode);
        uiLine(canvas, PortText.text("Expanded larva selection"), glue.small, x + 20, y + 82, w - 40, 20, 0, 2);
        body(canvas, PortText.text("Choose larvae from one Hatchery or up to 12 across all your Hatcheries."),
                x + 20, y + 104, w - 40, 34);
        // Both radios set the value explicitly instead of toggling, so clicking the selected one
        // keeps it selected.
        boolean allHatcheries = setup.matchOption113(1);
        drawMatchRadio135(canvas, "Selected Hatchery (up to 3)",
                x + 20, y + 142, w - 40, 30, () -> setExpandedLarvaSelection114(false),
                editable, !allHatcheries);
        drawMatchRadio135(canvas, "All Hatcheries (up to 12)",
                x + 20, y + 176, w - 40, 30, () -> setExpandedLarvaSelection114(true),
                editable, allHatcheries);
        drawEudOption107(canvas, "SC2-style larva morphing", x + 20, y + 214, w - 40, 30,
                () -> toggleMatchOption113(2),
                editable, setup.matchOption113(2));
        drawEudOption107(canvas, "Workers harvest at match start", x + 20, y + 248, w - 40, 30,
                () -> toggleMatchOption113(4),
                editable, setup.matchOption113(4));
        drawEudOption107(canvas, "Smart casting", x + 20, y + 282, w - 40, 30,
                () -> toggleMatchOption113(8),
                editable, setup.matchOption113(8));
        // nearby is read only when matchOptionsRoom113 is true, because || short-circuits. Editors
        // see the feature notes; everyone else sees a host-only or saved-with-match notice.
        body(canvas, PortText.text(!editable ? !matchOptionsRoom113 || !nearby.resuming ?
                        "Only the host can change match options." :
                        "These options are saved with the match." :
                        "SC2-style morphing uses one larva per press. " +
                                "Smart casting uses one eligible caster per cast. " +
                                "Only idle starting workers auto-harvest."),
                x + 20, y + 318, w - 40, 56);
        redButton(canvas, "Close", x + (w - 160) / 2f, y + h - 44, 160, 28, this::closeMatchOptions113, true);
        return true;
    }

    /**
     * Leaves the paint in FILL style and width 1, as callers expect. The label uses color 5 when
     * disabled, 4 when selected, otherwise the hover color.
     */
    private void drawMatchRadio135(Canvas canvas, String label, float x, float y, int w, int h,
                                   Runnable action, boolean enabled, boolean selected) {
        paint.setColor(selected ? 0xf0201714 : 0xc0080b10);
        canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        redBorder(canvas, x, y, w, h, selected);
        float dotX = x + 16, dotY = y + h / 2f;
        paint.setColor(!enabled ? 0xff73798b : selected ? 0xffb8e080 : 0xff6d9b59);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(dotX, dotY, 6f, paint);
        paint.setStyle(Paint.Style.FILL);
        if (selected) canvas.drawCircle(dotX, dotY, 3f, paint);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, false,
                fitted -> uiLine(canvas, fitted, glue.small, x + 34, y, w - 42, h, 0,
                        !enabled ? 5 : !selected ? menuColor(x, y, w, h, true) : 4));
    }

    /**
     * Same layout and color rules as the radio, with a 12-pixel box instead of a circle.
     */
    private void drawEudOption107(Canvas canvas, String label, float x, float y, int w, int h,
                                  Runnable action, boolean enabled, boolean checked) {
        paint.setColor(checked ? 0xf0201714 : 0xc0080b10);
        canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        redBorder(canvas, x, y, w, h, checked);
        int box = 12;
        paint.setColor(!enabled ? 0xff73798b : checked ? 0xffb8e080 : 0xff6d9b59);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        float boxX = x + 10, boxY = y + (h - box) / 2f;
        canvas.drawRect(boxX, boxY, boxX + box, boxY + box, paint);
        if (checked) {
            paint.setStrokeWidth(2f);
            // The check mark runs from (2,6) to (5,9) to (10,3) inside the 12-pixel box.
            canvas.drawLine(boxX + 2, boxY + box / 2f, boxX + 5, boxY + box / 2f + 3, paint);
            canvas.drawLine(boxX + 5, boxY + box / 2f + 3, boxX + box - 2, boxY + box / 2f - 3, paint);
            // Restores the width so later strokes are not drawn 2 pixels wide.
            paint.setStrokeWidth(1f);
        }
        paint.setStyle(Paint.Style.FILL);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, false,
                fitted -> uiLine(canvas, fitted, glue.small, x + 34, y, w - 42, h, 0,
                        !enabled ? 5 : !checked ? menuColor(x, y, w, h, true) : 4));
    }

    /**
     * Serves two modals. "map-text-language" shows only the language grid, and "eud-options" shows
     * only the profile and wireframe controls.
     */
    private boolean drawEudOptions107(Canvas canvas) {
        boolean languageOnly = modal.equals("map-text-language");
        if (!modal.equals("eud-options") && !languageOnly) return false;
        if (glue == null || !eudOptionsAvailable107()) {
            closeEudOptions107();
            return true;
        }
        boolean editable = eudProfileEditable107();
        int w = 500, h = 356;
        float x = (logicalWidth - w) / 2f, y = 62;
        drawMapPopupBackground114(canvas, x, y, w, h);
        uiLine(canvas, PortText.text(languageOnly ? "Map text language" : "EUD options"),
                glue.large, x + 20, y + 16, w - 40, 28, 1, 2);
        if (!languageOnly) {
            uiLine(canvas, PortText.text("Compatibility profile"), glue.small,
                    x + 20, y + 50, w - 40, 20, 0, 2);
            drawMatchRadio135(canvas, "Classic 1.16.1", x + 20, y + 76, 224, 30,
                    () -> setEudProfile107(1), editable,
                    eudOptionsSetup107.eudTiming99 == 1);
            drawMatchRadio135(canvas, "Modern", x + 256, y + 76, 224, 30,
                    () -> setEudProfile107(2), editable,
                    eudOptionsSetup107.eudTiming99 == 2);
            body(canvas, PortText.text(
                            editable ? "Match the map's timing. Modern is not faster." :
                                    nearby.resuming ?
                                            eudOptionsSetup107.eudTiming99 == 0 ?
                                                    "Saved profile: Legacy StarDroid" :
                                                    "This profile is saved with the match." :
                                            "Only the host can change the profile."),
                    x + 20, y + 110, w - 40, 28);

            uiLine(canvas, PortText.text("Wireframe layout (must match map)"), glue.small,
                    x + 20, y + 136, w - 40, 20, 0, 2);
            // The lambdas below use this snapshot, so each click derives from the value shown in
            // this frame.
            int currentOptions = eudOptionsSetup107.eudOptions109;
            // Bit 2 selects 64-bit wireframes, bit 1 keeps running after EUD errors.
            drawMatchRadio135(canvas, "Classic wireframes", x + 20, y + 158, 224, 30,
                    () -> setEudOptions109(currentOptions & ~2), editable,
                    (currentOptions & 2) == 0);
            drawMatchRadio135(canvas, "64-bit wireframes", x + 256, y + 158, 224, 30,
                    () -> setEudOptions109(currentOptions | 2), editable,
                    (currentOptions & 2) != 0);
            // XOR flips only the value-1 bit, leaving the wireframe choice intact. The radios
            // above set or clear only the value-2 bit.
            drawEudOption107(canvas, "Continue after EUD errors",
                    x + 20, y + 196, w - 40, 30,
                    () -> setEudOptions109(currentOptions ^ 1), editable,
                    (currentOptions & 1) != 0);
            body(canvas, PortText.text("Skips unsupported operations. Map logic may break.") +
                            "\n" + PortText.text("Some errors still stop the map."),
                    x + 20, y + 230, w - 40, 32);
        }
        if (languageOnly) {
            // codes and names are parallel arrays and must keep the same length and order. Seven
            // entries fill a two-column grid of four rows, so the last row starts at y+190 and
            // ends at y+220, above the note at y+234.
            String[] codes = {"auto", "western", "ru", "zh", "zh-TW", "ko", "ja"};
            String[] names = {"Automatic", "Western European", "Русский",
                    "简体中文", "繁體中文", "한국어", "日本語"};
            for (int index = 0; index < codes.length; ++index) {
                // A per-iteration local, so each lambda captures its own code.
                String code = codes[index];
                drawMatchRadio135(canvas, names[index],
                        x + 20 + index % 2 * 236, y + 76 + index / 2 * 38, 224, 30,
                        () -> setMapTextLanguage107(code), true,
                        GameLanguage.mapTextCode().equals(code));
            }
            body(canvas, PortText.text("UTF-8 text is detected automatically."),
                    x + 20, y + 234, w - 40, 34);
        }
        redButton(canvas, "Close", x + (w - 160) / 2f, y + h - 44, 160, 28,
                this::closeEudOptions107, true);
        return true;
    }

    /**
     * Teams outside 0..3 get an empty name. A null force name, blank names and default names all
     * give the translated "Team N".
     */
    private String mapTeamName(int team) {
        if (team < 0 || team >= 4) return "";
        String fallback = "Team " + (team + 1);
        NativeMapInfo info = customMapInfo;
        String name = info != null ? info.forceNames[team] : "";
        if (name == null) return PortText.text(fallback);
        // Newlines and tabs become spaces so a name stays on one wrapped label.
        name = name.replace('\n', ' ').replace('\t', ' ').trim();
        // Default force names fall back to the translated "Team N" label.
        if (name.isEmpty() || name.equalsIgnoreCase("Force " + (team + 1)) || name.equals(fallback))
            return PortText.text(fallback);
        return name;
    }

    private void drawMapTeam(Canvas canvas, int team, float x, float y, int w, int h) {
        // NFC joins combining sequences so each composed character is measured and drawn as one
        // glyph.
        String text = Normalizer.normalize(mapTeamName(team), Normalizer.Form.NFC);
        NativeArt.Font font = glue.small;
        int fullWidth = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            fullWidth += font.advance(codePoint);
            index += Character.charCount(codePoint);
        }
        // Falls back to the tiny font when the whole name is wider than one line or the small font
        // is taller than the box. Wrapping still applies afterwards.
        if (fullWidth > w || font.height > h) font = glue.tiny;
        // Fits as many lines of font.height plus 1 spacing as h allows, clamped to 1..2. For
        // example, h=24 and height 11 give 25/12 = 2 lines.
        int maxLines = Math.min(2, Math.max(1, (h + 1) / (font.height + 1)));
        List<String> lines = new ArrayList<>();
        // Word-wrap into at most maxLines lines; the last one is cut with "..." if it still overflows.
        while (!text.isEmpty() && lines.size() < maxLines) {
            int lastSpace = -1;
            int end = 0;
            int lineWidth = 0;
            while (end < text.length()) {
                int codePoint = text.codePointAt(end);
                int next = lineWidth + font.advance(codePoint);
                if (next > w) break;
                if (codePoint == ' ') lastSpace = end;
                end += Character.charCount(codePoint);
                lineWidth = next;
            }
            if (end == text.length()) {
                lines.add(text);
                break;
            }
            // On the last allowed line, code points are dropped from the end until three dots fit
            // in w.
            if (lines.size() + 1 == maxLines) {
                int ellipsis = font.advance('.') * 3;
                while (end > 0 && lineWidth + ellipsis > w) {
                    int codePoint = text.codePointBefore(end);
                    end -= Character.charCount(codePoint);
                    lineWidth -= font.advance(codePoint);
                }
                lines.add(text.substring(0, end).trim() + "...");
                break;
            }
            // Breaks at the last space that fits. A space at index 0 cannot occur, because the
            // text is trimmed after each split.
            int split = lastSpace > 0 ? lastSpace : end;
            // A split of 0 means even the first code point is wider than w, so the loop stops here
            // rather than looping forever on the same text. The line list may then be empty and
            // nothing is drawn.
            if (split == 0) break;
            lines.add(text.substring(0, split).trim());
            text = text.substring(split).trim();
        }
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        // Centers the block, whose height is lines*(height+1)-1. With two 8-pixel lines in h=20,
        // that gives (20-18+1)/2 = 1.5. The max keeps an overflowing block top-aligned, and the
        // clip hides the rest.
        float lineY = y + Math.max(0f, (h - lines.size() * (font.height + 1) + 1) / 2f);
        for (String line : lines) {
            int lineWidth = 0;
            for (int index = 0; index < line.length(); ) {
                int codePoint = line.codePointAt(index);
                lineWidth += font.advance(codePoint);
                index += Character.charCount(codePoint);
            }
            float glyphX = x + (w - lineWidth) / 2f;
            for (int index = 0; index < line.length(); ) {
                int codePoint = line.codePointAt(index);
                index += Character.charCount(codePoint);
                // A missing glyph draws nothing, but its advance is still added so spacing stays
                // consistent.
                Bitmap glyph = font.glyph(codePoint, 2);
                if (glyph != null) RemasteredArt.draw(canvas, glyph, glyphX, lineY, NativeArt.PIXELS);
                glyphX += font.advance(codePoint);
            }
            lineY += font.height + 1;
        }
        canvas.restore();
    }

    /**
     * Returns "" without map info, or when every used team keeps its default name. Otherwise it
     * returns a "Teams" block ending in a blank line, ready to prefix other text.
     */
    private String mapTeamSummary() {
        if (customMapInfo == null) return "";
        boolean[] used = new boolean[4];
        // Reads the first 8 slots of owners and forces, and forces outside 0..3 are ignored.
        for (int slot = 0; slot < 8; slot++) {
            int owner = customMapInfo.owners[slot];
            int force = customMapInfo.forces[slot];
            // Only slots with owner codes 1, 2, 5 or 6 count toward a team.
            if ((owner == 1 || owner == 2 || owner == 5 || owner == 6) && force >= 0 && force < 4)
                used[force] = true;
        }
        boolean named = false;
        for (int team = 0; team < 4; team++) {
            if (used[team] && !mapTeamName(team).equals(PortText.text("Team " + (team + 1)))) named = true;
        }
        if (!named) return "";
        StringBuilder builder = new StringBuilder(PortText.text("Teams"));
        for (int team = 0; team < 4; team++) {
            if (!used[team]) continue;
            String label = PortText.text("Team " + (team + 1));
            String name = mapTeamName(team);
            builder.append('\n').append(label);
            if (!name.equals(label)) builder.append(": ").append(name);
        }
        return builder.append("\n\n").toString();
    }

    private void uiLine(Canvas canvas, String text, NativeArt.Font font, float x, float y, int w, int h,
                        int align, int color) {
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        font.draw(canvas, MenuHotkeys.paintCaption(font, MenuHotkeys.fit(font, text, w), color), x,
                y + Math.max(0f, (h - font.height) / 2f), w, align, color, 0);
        canvas.restore();
    }

    private boolean menuHot(float x, float y, float w, float h) {
        // Nothing is hot while a screen change is pending.
        if (pendingScreen != null) return false;
        boolean popup = modal.equals("map-details") || modal.equals("map-options113")
                || modal.equals("map-delete113") || modal.equals("map-import") || modal.equals("lobby-colors")
                || modal.equals("match-options") || modal.equals("eud-options")
                || modal.equals("map-text-language");
        // Any other non-empty modal blocks all hover. Listed popups, and profile-* modals, stay
        // hot only while menuBehindModal is false.
        if (!modal.isEmpty() && !modal.startsWith("profile-") && !(popup && !menuBehindModal)) return false;
        // Half-open bounds keep two buttons that share an edge from both being hot.
        return menuHoverX >= x && menuHoverX < x + w && menuHoverY >= y && menuHoverY < y + h;
    }

    /**
     * Returns 5 when disabled, 4 when hovered and 3 otherwise, the same codes the option labels
     * use.
     */
    private int menuColor(float x, float y, float w, float h, boolean enabled) {
        if (!enabled) return 5;
        return menuHot(x, y, w, h) ? 4 : 3;
    }

    private void redBorder(Canvas canvas, float x, float y, float w, float h, boolean bright) {
        paint.setColor(bright ? 0xffd92b24 : 0xff861414);
        float right = x + w, bottom = y + h;
        canvas.drawRect(x + 3, y, right - 3, y + 1, paint);
        canvas.drawRect(x + 3, bottom - 1, right - 3, bottom, paint);
        canvas.drawRect(x, y + 3, x + 1, bottom - 3, paint);
        canvas.drawRect(right - 1, y + 3, right, bottom - 3, paint);
        // Two diagonal pixels on each corner give the frame its cut corners.
        for (int step = 1; step < 3; step++) {
            // At the top-left corner this gives pixels (x+2,y+1) and (x+1,y+2), joining the edges
            // that stop 3 pixels short.
            canvas.drawRect(x + 3 - step, y + step, x + 4 - step, y + step + 1, paint);
            canvas.drawRect(right - 4 + step, y + step, right - 3 + step, y + step + 1, paint);
            canvas.drawRect(x + 3 - step, bottom - step - 1, x + 4 - step, bottom - step, paint);
            canvas.drawRect(right - 4 + step, bottom - step - 1, right - 3 + step, bottom - step, paint);
        }
    }

    private void redButton(Canvas canvas, String label, float x, float y, int w, int h, Runnable action,
                           boolean enabled) {
        redButton(canvas, label, x, y, w, h, action, enabled, false);
    }

    private void redNavigationButton(Canvas canvas, String label, float x, float y, int w, int h,
                                     Runnable action, boolean enabled) {
        redButton(canvas, label, x, y, w, h, action, enabled, true);
    }

    private void mapSettingButton(Canvas canvas, String label, float x, float y, int w, int h,
                                  Runnable action, boolean enabled) {
        // The dark fill is drawn before the border and label, so only the background is dimmed.
        if (!enabled) {
            paint.setColor(0xb8000000);
            canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        }
        redButton(canvas, label, x, y, w, h, action, enabled);
    }

    private void redButton(Canvas canvas, String label, float x, float y, int w, int h, Runnable action,
                           boolean enabled, boolean navigation) {
        // Buttons shorter than 28 use the dialogue font. The label is fitted to w-8, with 4 pixels
        // of padding on each side.
        final NativeArt.Font font = h < 28 ? glue.dialogue : glue.large;
        redBorder(canvas, x, y, w, h, false);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, navigation, fitted -> {
            int inner = w - 8;
            // Labels too wide for the button font drop to the small font.
            uiLine(canvas, fitted, font.measure(fitted) > inner ? glue.small : font, x + 4, y, inner, h, 1,
                    menuColor(x, y, w, h, enabled));
        });
    }

    private boolean mapExpansion116() {
        return multiplayerSetup ? nearbyExpansion : expansion;
    }

    private void requireMapExpansion116(boolean needsExpansion) throws IOException {
        if (customMapInfo == null) throw new IOException("Choose a readable map.");
        MapExpansion116.require(customMapInfo.expansionRequirement116, needsExpansion);
    }


    private void showCustom() {
        screen("custom", "glucustm", "palnl", true);
        sfx("swishin");
        mapImportStatus = "";
        // Bundled maps are installed only while no game data operation is running.
        if (!GameDataOperation.busy()) installBundledMaps();
        // Stored indices are clamped into the current FILTERS and SORTS ranges.
        mapFilter113 = Math.max(0, Math.min(NativeMapCatalog113.FILTERS.length - 1,
                prefs.getInt("map-filter113", 0)));
        mapSort113 = Math.max(0, Math.min(NativeMapCatalog113.SORTS.length - 1,
                prefs.getInt("map-sort113", 0)));
        mapCatalog113 = NativeMapCatalog113.entries(gameFiles);
        customMaps = NativeMapCatalog113.filter(mapCatalog113, mapFilter113, mapSort113,
                mapExpansion116());

        mapOffset = 0;
        customBotSlot = 1;
        if (multiplayerSetup) nearbySetup = newCustomSetup113(true);
        else customSetup = newCustomSetup113(false);
        String saved = prefs.getString("custom-map", "");
        File selected = null;
        // Null entries are skipped, and if names repeat, the last match wins.
        for (File file : customMaps) {
            if (file != null && file.getName().equals(saved)) selected = file;
        }
        // Falls back to the first map when the saved one is not listed.
        if (!customMaps.contains(selected) && !customMaps.isEmpty()) selected = customMaps.get(0);
        if (!customMaps.isEmpty()) selectCustomMap(selected);
        else clearMapPreview113();
        // Scrolls to the selected row at 22 pixels per row, so index 5 gives 110, capped at
        // mapMaxOffset. A missing map gives -1, which is clamped to 0.
        mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(customMap)) * 22);
        if (!mapExpansion116() || mapFilter113 != 0) indexMapCatalog113();
    }
}
