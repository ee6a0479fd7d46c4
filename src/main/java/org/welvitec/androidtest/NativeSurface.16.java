package org.welvitec.androidtest;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

/**
 * Draws the menus, dialogs and in-game overlays onto the surface. Every draw pass rebuilds the
 * buttons list, so hit areas always match what was drawn last.
 */
final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {
    private NativeArt art;
    private NativeAudio audio;
    private volatile boolean chatEditing;
    private boolean eudAllKeys95;
    private EudInput95 eudInput95;
    private int eudKeyPage95;
    private NativeGlue glue;
    private NativeHud hud;
    private boolean menuBehindModal;
    private boolean muted;
    private Runnable pendingScreen;
    private Button pressed;
    private boolean replayGame;
    private NativeResults results;
    private final ControlSettings controls;
    private int padGroup;
    private volatile boolean foreground;
    private String page;
    private String modal;
    private String hint;
    private boolean activeGame;
    private float zoom;
    private float effects;
    private float music;
    private String nearbyStatus;
    private int resourcePercent;
    private int groupPercent;
    private int touchPercent;
    private int logicalWidth;
    private int listRace;
    private int listScroll;
    private double clock;
    private double hintUntil;
    private float speechMusicGain;
    private final ArrayList<Button> buttons;
    private final ArrayList<JSONObject> visibleMissions;
    private final Map<String, NativeArt.Dialog> menuLayouts;
    private final EudPointer105 eudPointer105;
    private final boolean[] eudTouchHeld95;
    private final MainActivity activity;

    private static final class Button {
        RectF rect;
        Runnable action;
        Runnable longAction;
        boolean enabled;
        int key;
        boolean placementButton;
        boolean graphicsSwitch;
        boolean controlGroup;
        boolean vertical;
        String page;
        String modal;
        Consumer<Float> slider;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private void drawNearbyError139(Canvas canvas) {
        buttons.clear();
        float x = (logicalWidth - 440) / 2f;
        panel(canvas, x, 100, 440, 280);
        text(canvas, "Nearby Multiplayer", x + 20, 120, 400, 1, 2);
        body(canvas, nearbyStatus, x + 24, 166, 392, 138);
        button(canvas, "Return to menu", x + 110, 328, 220, 32, this::showMain, true);
    }

    private void drawModal(Canvas canvas) {
        menuBehindModal = false;
        // This modal is checked before the dialog drawers below, so none of them can claim it.
        if (modal.equals("nearby-error")) {
            drawNearbyError139(canvas);
            return;
        }
        buttons.clear();
        if (modal.startsWith("profile-")) { drawProfileDialog(canvas); return; }
        if ((modal.equals("choose") || modal.equals("intro-choose")
                || modal.equals("multiplayer-choose")) && drawGameChooser(canvas)) return;
        if (modal.equals("missions") && drawHistory(canvas)) return;
        // Each drawer returns true only when it handled the current modal. The first match wins,
        // so the order of these calls decides which one gets a shared modal name. Anything
        // unclaimed falls through to the generic dialog below.
        if (drawEudKeys95(canvas)) return;
        if (drawLobbyColorPicker(canvas)) return;
        if (drawMatchOptions113(canvas)) return;
        if (drawEudOptions107(canvas)) return;
        if (drawMapDetails(canvas)) return;
        if (drawMapOptions113(canvas)) return;
        if (drawMapImport(canvas)) return;
        if (drawGamepadSettings(canvas)) return;
        if (drawReplayDialog(canvas)) return;
        if (drawSaves(canvas)) return;
        if (drawClassicMenu(canvas)) return;
        dimBackground134(canvas, 0x60000000);
        float dialogWidth = 368;
        float dialogHeight = 368;
        float x = (logicalWidth - dialogWidth) / 2, y = 56;
        panel(canvas, x, y, dialogWidth, dialogHeight);
        switch (modal) {
            case "choose": case "intro-choose": case "multiplayer-choose":
                text(canvas, modal.equals("intro-choose") ? "Select Introduction" : "Select Game", x + 16, y + 21, 336,
                        1, 2);
                Runnable choose0 = () -> chooseGame(0), choose1 = () -> chooseGame(1);
                button(canvas, "StarCraft — Original", x + 28, y + 81, 312, 48, choose0, true);
                button(canvas, "Brood War — Expansion", x + 28, y + 149, 312, 48, choose1, true);
                button(canvas, "Cancel", x + 80, y + 310, 208, 30, () -> modal = "", true);
                break;
            case "skirmish":
                text(canvas, "Custom Game", x + 18, y + 19, 332, 1, 2);
                // Race codes are Zerg 0, Terran 1 and Protoss 2, the same order as the campaign
                // title array.
                Runnable start = () -> startSkirmish(1, null);
                button(canvas, "Terran", x + 35, y + 70, 298, 32, start, true);
                button(canvas, "Zerg", x + 35, y + 116, 298, 32, () -> startSkirmish(0, null), true);
                button(canvas, "Protoss", x + 35, y + 162, 298, 32, () -> startSkirmish(2, null), true);
                button(canvas, "Import a map", x + 35, y + 208, 298, 32, this::pickMapImport, true, false);
                button(canvas, "Back", x + 80, y + 309, 208, 30, () -> modal = "", true);
                break;
            case "missions":
                // listRace must be 0 to 2 or this lookup throws.
                text(canvas, new String[]{"Zerg", "Terran", "Protoss"}[listRace] + " Campaign", x + 12, y + 16,
                        344, 1, 2);
                // Seven rows are shown at a time. Up and Down move by five, so two rows stay
                // visible across a page turn.
                int end = Math.min(visibleMissions.size(), listScroll + 7);
                for (int i = listScroll; i < end; i++) {
                    JSONObject mission = visibleMissions.get(i);
                    String title = (mission.optInt("number") == 0 ? "" : mission.optInt("number") + ". ")
                            + mission.optString("title");
                    float rowY = y + 53 + (i - listScroll) * 34;
                    Runnable startMission = () -> chooseMission(mission);
                    boolean playable = installed(mission);
                    // The label is empty because the title is drawn separately below, clipped to
                    // the row.
                    button(canvas, "", x + 20, rowY, 328, 30, startMission, playable);
                    boolean complete = missionCompleted(mission);
                    if (complete) drawMissionCheck(canvas, x + 31, rowY + 15);
                    canvas.save();
                    canvas.clipRect(x + 44, rowY + 2, x + 344, rowY + 29);
                    text(canvas, title, x + 44, rowY + 6, 296, 0, installed(mission) ? 3 : 5);
                    canvas.restore();
                }
                button(canvas, "Up", x + 20, y + 297, 45, 30, () -> listScroll = Math.max(0, listScroll - 5),
                        listScroll > 0, false);
                // Down is clamped so the last page is always full. For example, with 12 missions,
                // scrolling from 0 gives min(5, 5) = 5, showing 5 to 11, and Down is then disabled
                // because end equals 12.
                button(canvas, "Down", x + 75, y + 297, 45, 30, () -> listScroll = Math.min(
                                Math.max(0, visibleMissions.size() - 7), listScroll + 5), end < visibleMissions.size(),
                        false);
                button(canvas, "Back", x + 212, y + 297, 136, 30, () -> modal = "", true);
                break;
            default:
                String title = modal.equals("error") ? "Unable to continue" : "StarDroid";
                text(canvas, title, x + 18, y + 19, 332, 1, 2);
                body(canvas, hint, x + 24, y + 62, 320, 212);
                button(canvas, "App Options", x + 28, y + 309, 152, 30, () -> activity.runOnUiThread(
                        activity::requestAppOptions), true);
                button(canvas, "Close", x + 188, y + 309, 152, 30, () -> {
                    // Read the modal before clearing it. After a map error the current page stays,
                    // while other errors outside a game go back to the main menu.
                    boolean mapError = modal.equals("map-error");
                    modal = "";
                    if (!activeGame && !mapError) showMain();
                }, true);
                break;
        }
    }

    private void body(Canvas canvas, String text, float x, float y, int width, int height) {
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        // In a game the HUD font is used. Otherwise the menu font is used, and if neither is
        // loaded the text falls back to plain drawing.
        NativeArt.Font font = page.equals("game") && hud != null ? hud.menuSmall
                : glue != null ? glue.small : null;
        if (font != null) font.draw(canvas, text, x, y, width, 0, 2, 16);
        else fallback(canvas, text, x, y, 14, 0xffc5cce3);
        canvas.restore();
    }


    private void volume(Canvas canvas, float x, String name, float value, float y, boolean music) {
        text(canvas, name + ": " + Math.round(value * 100) + "%", x + 24, y, 320, 1, 2);
        // The music parameter shadows the field, hence this.music. Steps are 0.1, clamped to 0 to
        // 1, and each button is disabled at its end of the range.
        button(canvas, "-", x + 50, y + 35, 90, 32, () -> {
            if (music) this.music = Math.max(0, this.music - .1f);
            else effects = Math.max(0, effects - .1f);
            saveSettings();
        }, value > 0);
        button(canvas, "+", x + 228, y + 35, 90, 32, () -> {
            if (music) this.music = Math.min(1, this.music + .1f);
            else effects = Math.min(1, effects + .1f);
            saveSettings();
        }, value < 1);
    }

    private NativeArt.Dialog dialog(String name) {
        // Dialog layouts are loaded once per name and reused from the map afterwards.
        if (!menuLayouts.containsKey(name)) menuLayouts.put(name, art.dialog(name));
        return menuLayouts.get(name);
    }

    private void syncAudio() {
        boolean legacyCinematic = modal.startsWith("gamepad") || modal.equals("control-desktop");
        // Cinematic pausing applies only on the listed pages, and only while one of these modals
        // is open.
        boolean cinematic = (legacyCinematic)
                && Arrays.asList("movie", "story", "briefing", "results").contains(page);
        boolean paused = !foreground || cinematic || (audio != null && !audio.canPlay());
        // Muting sends zero gains instead of pausing. Music is additionally scaled by
        // speechMusicGain.
        NativeBridge.audio(paused, muted ? 0f : effects, muted ? 0f : music * speechMusicGain);
    }

    private void navigate(Runnable action) {
        // While a screen change is pending, any further navigation is dropped.
        if (pendingScreen != null) {}
        else if (page.equals("results") && results != null) {
            // On the results page nothing happens until the results report ready. The change is
            // then held in pendingScreen behind the exit animation instead of running at once.
            if (!results.ready()) return;
            results.exiting = true;
            results.animationElapsed = 0;
            pendingScreen = action;
            sfx("swishout");
        } else if (glue != null && glue.slide) {
            modal = "";
            glue.exiting = true;
            glue.elapsed = 0;
            pendingScreen = action;
            NativeBridge.sound(null, 62, false);
            sfx("swishout");
        } else action.run();
    }

    private void controlGroup(int group, boolean assign) {
        cancelGesture();
        // Tapping an empty group assigns the current selection to it instead of selecting it.
        boolean assignNow = assign || NativeBridge.value(21, group) == 0;
        NativeBridge.command(25, group, assignNow ? 1 : 0, 0, 0);
        // The count is read after the command so the hint reflects the new assignment.
        int count = NativeBridge.value(21, group);
        if (assignNow) {
            hint = count > 0 ? "Group " + group + ": " + count + (count == 1 ? " unit" : " units")
                    : "Select units, then tap an empty group or hold a group to assign";
            hintUntil = clock + 2600;
        }
        padGroup = group;
    }

    private float controlGroupScale() {
        // For example, 100 percent gives a scale of 1.2, and 50 percent gives 0.6.
        return groupPercent * 1.2f / 100;
    }

    // Two rows when a single row of ten groups would reach the resource display.
    private int controlGroupRows() {
        // Example: scale 1.2 gives a width of 379.2. With resourcePercent 100 and logicalWidth
        // 640, lower is 428, so one row fits. At logicalWidth 560, lower is 348, so two rows are
        // used.
        float width = 316 * controlGroupScale();
        float lower = logicalWidth - resourcePercent * 204 / 100f - 8;
        return width + 8 > lower ? 2 : 1;
    }

    private void drawControlGroups(Canvas canvas) {
        if (!controls.controlGroups) return;
        float scale = controlGroupScale();
        int columns = controlGroupRows() == 1 ? 10 : 5;
        for (int i = 0; i < 10; i++) {
            // Tiles are labelled 1 to 9 and then 0.
            int group = (i + 1) % 10;
            float x = 8 + (i % columns) * 32 * scale, y = 2 + (i / columns) * 32 * scale;
            RectF rect = new RectF(x, y, x + 28 * scale, y + 30 * scale);
            int count = NativeBridge.value(21, group);
            // Buttons are recreated every frame, so the pressed tile is recognised by an equal
            // rect rather than by identity.
            boolean selected = pressed != null && pressed.rect.equals(rect);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            canvas.scale(scale, scale);
            // Drawn at unscaled size because the canvas is already scaled and translated to the
            // tile.
            RemasteredArt.draw(canvas, hud.panel(28, 30, true, true), 0, 0, NativeArt.PIXELS);
            hud.large.draw(canvas, Integer.toString(group), 0, count > 0 ? 1 : 5, 28, 1,
                    selected ? 4 : count > 0 ? 7 : 5, 0);
            if (count > 0) hud.small.draw(canvas, Integer.toString(count), 0, 19, 28, 1, 2, 0);
            canvas.restore();
            Button button = new Button(rect, () -> controlGroup(group, false), true);
            button.longAction = () -> controlGroup(group, true);
            button.controlGroup = true;
            buttons.add(button);
        }
    }

    private void refreshEudInput95() {
        // Map input is only set up outside replays and when the native side reports it.
        eudInput95 = !replayGame && NativeBridge.value(41, 0) != 0
                ? EudInput95.parse(NativeBridge.chk()) : null;
        eudAllKeys95 = false;
        eudKeyPage95 = 0;
        eudPointer105.reset();
        if (eudInput95 != null) NativeBridge.command(44, 7, 0, 0, 0);
        // Held flags are resynced from native state for all 256 keys, and cleared when there is no
        // map input. The array must hold at least 256 entries.
        for (int key = 0; key < 256; key++) {
            eudTouchHeld95[key] = eudInput95 != null && NativeBridge.value(42, key) != 0; }
        if (chatEditing) closeChat();
        else if (eudChatGame101()) NativeBridge.command(42, 0, 0, 0, 0);
    }

    private void clearEudInput95() {
        if (chatEditing) closeChat();
        // A pointer that is still down is released before the reset drops its state.
        if (eudPointer105.touchDown && activeGame) NativeBridge.command(34, 0, 0, 0, 0);
        Arrays.fill(eudTouchHeld95, false);
        eudPointer105.reset();
        if (activeGame && !replayGame && eudInput95 != null) NativeBridge.command(40, 0, 0, 0, 0);
    }

    private void drawEudKeysButton95(Canvas canvas) {
        if (eudInput95 == null || replayGame) return;
        boolean held = eudPointer105.touchMode != 0;
        // The asterisk shows whenever any key is held or the pointer is in a non-zero mode.
        for (boolean value : eudTouchHeld95) held |= value;
        // Placed below the control groups and kept between 84 and 126. Two rows at scale 1.2 give
        // 80.8, which becomes 84. Two rows at scale 1.8 give 119.2.
        float y = Math.min(126, Math.max(84, controlGroupRows() * 32 * controlGroupScale() + 4));
        // Shifted right past the selection button when that button is shown.
        float x = controls.selectionButton == 1 ? touchPercent * 44 / 100f + 16 : 8;
        String label = held ? "Map keys *" : "Map keys";
        menuActionButton(canvas, label, x, y, 96, 28, () -> {
            cancelGesture();
            buttons.clear();
            eudKeyPage95 = 0;
            modal = "eud-keys";
        }, true);
    }

    private void eudKey95(int key, boolean long_) {
        if (eudInput95 == null || !activeGame || replayGame) return;
        if (long_) {
            // A long press toggles the held state and sends it. A tap on a held key releases it,
            // and any other tap sends a single press. Both paths close the dialog.
            NativeBridge.command(38, key, (eudTouchHeld95[key] ^= true) ? 1 : 0, 0, 0);
        } else if (eudTouchHeld95[key]) {
            eudTouchHeld95[key] = false;
            NativeBridge.command(38, key, 0, 0, 0);
        } else NativeBridge.command(39, key, 0, 0, 0);
        buttons.clear();
        modal = "";
    }

    private boolean drawEudKeys95(Canvas canvas) {
        if (modal.equals("eud-mouse")) return drawEudMouse105(canvas);
        if (!modal.equals("eud-keys") || hud == null) return false;
        EudInput95 input = eudInput95;
        // When map input has gone, the modal closes, but the call still reports it as handled so
        // nothing else draws this frame.
        if (input == null) { modal = ""; return true; }
        int[] keys = input.keys(eudAllKeys95);
        EudInput95.Layout layout = new EudInput95.Layout(logicalWidth, keys.length);
        dimBackground134(canvas, 0x60000000);
        panel(canvas, layout.x, layout.y, layout.width, layout.height);
        uiLine(canvas, "Map keys", hud.menuLarge, layout.x + 16, layout.y + 12,
                (int) layout.width - 32, 26, 1, 2);
        uiLine(canvas, "Tap a key. Hold to keep it pressed.", hud.menuSmall,
                layout.x + 16, layout.y + 43, (int) layout.width - 32, 24, 1, 2);
        // Rounds up and keeps at least one page. For example, 25 keys at 12 per page gives 3
        // pages.
        int pages = Math.max(1, (keys.length + layout.perPage - 1) / layout.perPage);
        // Keeps the page in range if the key list or layout shrinks.
        eudKeyPage95 = Math.max(0, Math.min(pages - 1, eudKeyPage95));
        int start = eudKeyPage95 * layout.perPage;
        int stop = Math.min(keys.length, start + layout.perPage);
        for (int index = start; index < stop; index++) {
            int key = keys[index], cell = index - start;
            float x = layout.keyX(cell), y = layout.keyY(cell);
            RectF rect = new RectF(x, y, x + layout.keyWidth, y + 38);
            boolean down = eudTouchHeld95[key];
            RemasteredArt.draw(canvas, hud.panel(Math.round(layout.keyWidth), 38, true, true), x, y,
                    NativeArt.PIXELS);
            String label = (down ? "* " : "") + EudInput95.label(key);
            uiLine(canvas, label, hud.menuSmall, x + 3, y, (int) layout.keyWidth - 6, 38, 1,
                    down ? 7 : 2);
            Button button = new Button(rect, () -> eudKey95(key, false), true);
            button.longAction = () -> eudKey95(key, true);
            buttons.add(button);
        }
        // Page numbers are shown 1-based.
        uiLine(canvas, eudKeyPage95 + 1 + " / " + pages, hud.menuSmall, layout.x + 16,
                layout.y + 68, (int) layout.width - 32, 16, 1, 2);
        float row = layout.y + layout.footer, width = (layout.width - 48) / 3;
        menuActionButton(canvas, eudAllKeys95 ? "Map keys" : "All keys", layout.x + 16, row,
                width, 28, () -> {
                    eudAllKeys95 = !eudAllKeys95;
                    eudKeyPage95 = 0;
                }, true);
        menuActionButton(canvas, "Release all", layout.x + 24 + width, row, width, 28,
                this::clearEudInput95, true);
        menuActionButton(canvas, "Message", layout.x + 32 + width * 2, row, width, 28, () -> {
            modal = "";
            buttons.clear();
            openChat();
        }, true);
        menuActionButton(canvas, "Mouse controls", layout.x + 16, row + 40, layout.width - 32,
                28, () -> {
                    modal = "eud-mouse";
                    buttons.clear();
                }, true);
        menuActionButton(canvas, "<", layout.x + 16, layout.y + layout.footer + 80, 32, 28,
                () -> --eudKeyPage95, eudKeyPage95 > 0);
        menuActionButton(canvas, ">", layout.x + layout.width - 48, layout.y + layout.footer + 80,
                32, 28, () -> ++eudKeyPage95, eudKeyPage95 + 1 < pages);
        menuButton(canvas, "Close", layout.x + (layout.width - 160) / 2,
                layout.y + layout.footer + 80, 160, 28, () -> modal = "", true);
        return true;
    }

    private void eudPointerEvent105(int button, float screenX, float screenY) {
        if (!activeGame || replayGame || eudInput95 == null || !page.equals("game")) return;
        // Once a touch is down it stays in world space, so a drag leaving the map keeps the same
        // units.
        boolean worldSpace = gamepadWorld(screenX, screenY) || eudPointer105.touchDown;
        // Over the map the position is sent in world units, otherwise x is scaled to a 640 wide screen.
        float x = worldSpace ? screenX : screenX * 640;
        // Example in screen space: logicalWidth 1280 and screenX 640 send 320. In world space,
        // screenX 300 at zoom 2 sends 150. Y is only divided in world space.
        float scale = worldSpace ? zoom : logicalWidth;
        NativeBridge.command(44, button, (int) (x / scale), (int) (worldSpace ? screenY / zoom : screenY),
                worldSpace ? 1 : 0);
    }

}
