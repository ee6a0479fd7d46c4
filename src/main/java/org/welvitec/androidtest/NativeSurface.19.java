package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private int gamepadBinding;
    private NativeGlue glue;
    private NativeHud hud;
    private NativeMapCatalog113.DeleteRequest mapDelete113;
    private boolean oneShotSelect;
    private Button pressed;
    private boolean startupTips;
    private final ControlSettings controls;
    private final GamepadControls gamepad;
    private String gamepadReturnModal;
    private Paint paint;
    private String page;
    private String modal;
    private boolean allowZoom;
    private boolean activeGame;
    private boolean nearbyDefenders;
    private String saveMode;
    private int logicalWidth;
    private final ArrayList<Button> buttons;
    private final CommandHover commandHover;
    private final SharedPreferences prefs;

    private static final class Button {
        RectF rect;
        Runnable action;
        boolean enabled;
        boolean graphicsSwitch;
        boolean controlGroup;
        String modal;
        String page;
        int key;
        Runnable longAction;
        Consumer<Float> slider;
        boolean vertical;
        boolean placementButton;
        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private boolean drawControlGuides136(Canvas canvas) {
        boolean guides = modal.equals("control-guides");
        if (!guides && !modal.startsWith("control-guide-")) return false;
        int width = guides ? 368 : 604;
        int height = guides ? 330 : 432;
        // The panel is centered horizontally. For example, logicalWidth 640 and the guides panel
        // (368) gives x = 136.
        float x = (logicalWidth - width) / 2f;
        float y = guides ? 32f : 24f;
        panel(canvas, x, y, width, height);
        text(canvas, guides ? "Controls guides" : modal.equals("control-guide-gamepad") ? "Gamepad guide" :
                modal.equals("control-guide-desktop") ? "Mouse/keyboard guide" : "Touch guide",
                x + 12f, y + 10f, width - 24, 1, 2);
        if (guides) {
            navigationOption(canvas, "Gamepad guide", x + 22f, y + 56f, 324f, () -> modal = "control-guide-gamepad");
            navigationOption(canvas, "Mouse/keyboard guide", x + 22f, y + 104f, 324f, () -> modal = "control-guide-desktop");
            navigationOption(canvas, "Touch guide", x + 22f, y + 152f, 324f, () -> modal = "control-guide-touch");
        } else if (modal.equals("control-guide-desktop")) {
            drawDesktopGuide(canvas, x + 22f, y + 56f);
        } else if (modal.equals("control-guide-gamepad")) {
            body(canvas, "Left stick moves the pointer; right stick moves the camera. Hold Select / click and move the pointer to drag a selection. Touch controls remain available.", x + 22f, y + 56f, 560, 140);
            body(canvas, "Press the assigned Game menu button to open or close a menu. Use Cancel / back to return to the previous screen. Hold Precision pointer for slower aiming.", x + 22f, y + 210f, 560, 140);
        } else {
            // The touch guide is built from the current control settings, so it describes only the
            // behaviors that are switched on.
            String guide = "Tap a friendly unit to select it.\n"
                    + (controls.doubleTap ? "Double tap to select its type.\n" : "Double tap selection is off.\n")
                    + (controls.groundOrders ? "Army ground taps: " + (controls.attackTap ? "attack move.\n" : "move.\n") : "Ground-tap orders are off. Use command buttons.\n")
                    + "Workers move, gather and build.\n"
                    + (controls.dragMode == 1 ? "Drag to select; use two fingers to pan.\n"
                    : "Drag to pan; hold, then drag to select.\n")
                    + (allowZoom && controls.pinchZoom ? "Pinch with two fingers to zoom.\n" : "Pinch zoom is off.\n")
                    + "Tap or drag the minimap to move the camera.\n"
                    + (controls.confirmBuild ? "Position a building, then tap Build.\n"
                    : "Release your finger to place a building.\n")
                    + (controls.tooltips ? "Hold a command to read its details.\n" : "Command descriptions are off.\n")
                    + (controls.controlGroups ? "Groups: tap empty to assign; hold replaces; tap recalls; double tap centers.\n" : "")
                    + "Tap a production icon to cancel it.\nBack cancels targeting or opens this menu.";
            body(canvas, guide, x + 22f, y + 52f, 560, 302);
        }
        menuButton(canvas, "Previous", x + (width - 224) / 2f, y + height - 40f, 224f, 28f, this::modalBack, true);
        return true;
    }

    private boolean controlGuideBack136() {
        if (modal.startsWith("control-guide-")) {
            modal = "control-guides";
            return true;
        }
        if (modal.equals("control-guides")) {
            modal = "controls";
            return true;
        }
        return false;
    }

    /**
     * The order of these checks matters because several prefix tests overlap. "control-desktop",
     * the control guides and "control-timing" must be tested before the generic "control-" prefix,
     * or they would all fall back to "controls". "save"/"load" must be tested before "save-". The
     * first list containing "controls" wins, so "controls" returns to "options", never to "menu".
     */
    private void modalBack() {
        // Clearing buttons drops the hit areas of the delete dialog, so a tap can't reach them
        // before the next draw.
        if (modal.equals("map-delete113")) { mapDelete113 = null; modal = "map-options113"; buttons.clear(); }
        else if (modal.equals("map-options113")) closeMapOptions113();
        else if (modal.equals("match-options")) closeMatchOptions113();
        else if (modal.equals("eud-options") || modal.equals("map-text-language")) closeEudOptions107();
        else if (modal.equals("lobby-colors")) closeLobbyColors();
        else if (modal.equals("map-import")) closeMapImport();
        else if (modal.equals("eud-keys")) modal = "";
        else if (modal.equals("map-details")) closeMapDetails();
        else if (modal.equals("control-desktop")) desktopSettingsBack();
        else if (modal.equals("replay-delete") || modal.equals("replay-notice")) modal = "";
        else if (modal.startsWith("gamepad")) gamepadSettingsBack();
        else if (controlGuideBack136()) return;
        else if (modal.equals("control-timing")) modal = "control-select";
        else if (modal.equals("nearby-error")) showMain();
        else if (modal.equals("save") || modal.equals("load")) modal = activeGame && page.equals("game") ? "menu" : "";
        else if (modal.startsWith("save-")) modal = saveMode;
        else if (modal.equals("outcome")) showResults();
        else if (modal.equals("tips")) { modal = startupTips ? "" : "menu"; startupTips = false; }
        else if (modal.startsWith("control-")) modal = "controls";
        else if (modal.equals("ui-sizes")) modal = "video";
        else if (modal.equals("testing")) modal = "misc";
        else if (Arrays.asList("sound","speed","video","network","misc","controls").contains(modal)) modal = "options";
        else if (Arrays.asList("quit","restart","exit").contains(modal)) modal = "end";
        else if (Arrays.asList("options","end","controls","objectives").contains(modal)) modal = "menu";
        else modal = "";
    }

    /**
     * Any individual change drops the named preset to "Custom" before saving and syncing.
     */
    private void changeControls(Runnable change) {
        change.run();
        controls.preset = "Custom";
        applyControls();
    }

    void openGamepadSettings() {
        enqueue(() -> {
            // These conditions are checked when the queued task runs, not when it is queued. The
            // gamepad-modal guard keeps gamepadReturnModal from being overwritten with a gamepad
            // screen, which would trap Previous inside the settings.
            if (activeGame && page.equals("game") && !modal.startsWith("gamepad")) {
                resetGamepad(); cancelGesture(); gamepad.load(prefs); gamepadReturnModal = modal; modal = "gamepad";
            }
        });
    }

    private void gamepadSettingsBack() {
        resetGamepad();
        if (modal.equals("gamepad-action")) modal = "gamepad-bindings";
        else if (modal.equals("gamepad")) { modal = gamepadReturnModal; gamepadReturnModal = ""; }
        else modal = "gamepad";
    }

    /**
     * Gamepad state is reset before a change and saved right after, so every edit persists at
     * once.
     */
    private void changeGamepad(Runnable change) { resetGamepad(); change.run(); gamepad.save(prefs); }

    private void gamepadLine(Canvas canvas, String line, float x, float y, int width, int height,
                             int align, int color) {
        NativeArt.Font font = hud != null && page.equals("game") ? hud.menuSmall
                : glue != null ? glue.small : null;
        if (font != null) uiLine(canvas, line, font, x, y, width, height, align, color);
        else {
            // The fallback text is clipped to the box so it can't spill outside it.
            canvas.save();
            canvas.clipRect(x, y, x + width, y + height);
            fallbackMenu(canvas, line, x, y, width, height, color);
            canvas.restore();
        }
    }

    private void gamepadOption(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action) {
        gamepadOption(canvas, label, value, x, y, width, height, selected, action, true);
    }

    private void gamepadChoice(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action) {
        gamepadOption(canvas, label, value, x, y, width, height, selected, action, false);
    }

    private void gamepadOption(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action, boolean panel) {
        if (page.equals("game") && hud != null) RemasteredArt.draw(canvas,
                hud.panel(width, height, true, true), x, y, NativeArt.PIXELS);
        else if (glue != null) RemasteredArt.draw(canvas, glue.panel(width, height, true), x, y,
                NativeArt.PIXELS);
        else panel(canvas, x, y, width, height);
        // A new RectF is built on every draw, so the pressed button is matched by this option's
        // center point, not by identity.
        int color = pressed != null && pressed.rect.contains(x + width / 2f, y + height / 2f) ? 4
                : selected ? 7 : 2;
        // With a value, the label takes an 18 px top row in the default color and the value fills
        // the space below. Without one, the label uses the whole height and the state color.
        if (value != null) gamepadLine(canvas, value, x + 8f, y + 20f, width - 16, height - 22, 1,
                color);
        queueMenuButton(new RectF(x, y, x + width, y + height), action, true, label, panel,
                line -> gamepadLine(canvas, line, x + 8f, value == null ? y : y + 2f,
                        width - 16, value == null ? height : 18, 1, value == null ? color : 2));
    }

    private void gamepadToggle(Canvas canvas, String label, boolean value, float x, float y,
                               Runnable action) {
        paint.setColor(0xff040e26);
        canvas.drawRect(x, y + 5f, x + 14f, y + 19f, paint);
        // paint is shared, so style and stroke width are restored below after drawing the outline
        // and check mark.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(value ? 0xffd1be56 : 0xff6282bc);
        canvas.drawRect(x, y + 5f, x + 14f, y + 19f, paint);
        if (value) {
            paint.setStrokeWidth(2f);
            canvas.drawLine(x + 2f, y + 12f, x + 6f, y + 16f, paint);
            canvas.drawLine(x + 6f, y + 16f, x + 12f, y + 8f, paint);
            paint.setStrokeWidth(1f);
        }
        paint.setStyle(Paint.Style.FILL);
        gamepadLine(canvas, label, x + 24f, y, 368, 26, 0, 2);
        // The hit area covers the box and the 368 px label, with a few pixels of margin.
        add(new RectF(x - 4f, y - 3f, x + 396f, y + 29f), action, true);
    }

    private void gamepadSlider(Canvas canvas, String label, int value, int min, int max, float x,
                               float y, Consumer<Integer> change) {
        gamepadLine(canvas, PortText.text(label) + ": " + value + "%", x, y, 198, 28, 0, 2);
        float left = x + 208f, width = 184f;
        paint.setColor(0xff52698d);
        canvas.drawRect(left - 1f, y + 10f, left + width + 1f, y + 17f, paint);
        paint.setColor(0xff040e26);
        canvas.drawRect(left, y + 11f, left + width, y + 16f, paint);
        paint.setColor(0xff91aedc);
        // This maps value linearly onto the track. For example, value 150 with range 25..300 gives
        // (125 / 275) * 184 ≈ 83.6 px from left.
        float pos = (float) (value - min) / (max - min) * width + left;
        canvas.drawRect(left, y + 11f, pos, y + 16f, paint);
        paint.setColor(0xffd1be56);
        canvas.drawRect(pos - 5f, y + 6f, pos + 5f, y + 22f, paint);
        paint.setColor(0xff182749);
        canvas.drawRect(pos - 2f, y + 8f, pos + 2f, y + 20f, paint);
        // The hit area is taller than the track (y - 4 to y + 32) so the thumb is easy to grab.
        // The no-op action leaves the real work to the slider callback.
        Button button = new Button(new RectF(left, y - 4f, left + width, y + 32f), () -> {}, true);
        button.slider = local -> change.accept(GamepadSettings.sliderPercent(local, min, max));
        buttons.add(button);
    }

    private boolean drawGamepadSettings(Canvas canvas) {
        // Desktop settings take precedence; this method draws them when they are active.
        if (drawDesktopSettings(canvas)) return true;
        if (!modal.startsWith("gamepad")) return false;
        float x = (logicalWidth - 440) / 2f;
        dimBackground134(canvas, 0x80000000);
        panel(canvas, x, 40, 440, 400);
        text(canvas, modal.equals("gamepad-bindings") ? "Button assignments" :
                modal.equals("gamepad-action") ? GamepadControls.BUTTON_LABELS[gamepadBinding] :
                modal.equals("gamepad-reset") ? "Reset to defaults" : "Gamepad controls",
                x + 12f, 52f, 416, 1, 2);
        if (modal.equals("gamepad")) {
            gamepadToggle(canvas, "Enable gamepad", gamepad.enabled, x + 24f, 92f,
                    () -> changeGamepad(() -> gamepad.enabled = !gamepad.enabled));
            gamepadToggle(canvas, "Swap pointer and camera sticks", gamepad.swapSticks, x + 24f, 126f,
                    () -> changeGamepad(() -> gamepad.swapSticks = !gamepad.swapSticks));
            // Speeds are stored as multipliers but edited as percents. For example, 1.5 shows as
            // 150, and the range 25..300 allows 0.25x to 3x.
            gamepadSlider(canvas, "Pointer speed", Math.round(gamepad.pointerSpeed * 100f),
                    25, 300, x + 24f, 160f, value -> { gamepad.pointerSpeed = value / 100f; gamepad.save(prefs); });
            gamepadSlider(canvas, "Camera speed", Math.round(gamepad.cameraSpeed * 100f),
                    25, 300, x + 24f, 198f, value -> { gamepad.cameraSpeed = value / 100f; gamepad.save(prefs); });
            // The dead zone is edited from 5% to 50%, which is stored as 0.05 to 0.5.
            gamepadSlider(canvas, "Stick dead zone", Math.round(gamepad.deadZone * 100f),
                    5, 50, x + 24f, 236f, value -> { gamepad.deadZone = value / 100f; gamepad.save(prefs); });
            gamepadOption(canvas, "Button assignments", null, x + 24f, 278f, 192, 32, false,
                    () -> modal = "gamepad-bindings");
            gamepadOption(canvas, "Reset to defaults", null, x + 224f, 278f, 192, 32, false,
                    () -> modal = "gamepad-reset");
        } else if (modal.equals("gamepad-bindings")) {
            for (int i = 0; i < GamepadControls.BUTTONS.length; i++) {
                int button = i;
                gamepadOption(canvas, GamepadControls.BUTTON_LABELS[i],
                        GamepadControls.ACTION_LABELS[gamepad.bindings[i]],
                        x + 24f + (i % 2) * 200, 86f + (i / 2) * 46, 192, 42, false,
                        () -> { gamepadBinding = button; modal = "gamepad-action"; });
            }
        } else if (modal.equals("gamepad-action")) {
            for (int i = 0; i < GamepadControls.ACTION_LABELS.length; i++) {
                int action = i;
                gamepadChoice(canvas, GamepadControls.ACTION_LABELS[i], null,
                        x + 24f + (i % 2) * 200, 86f + (i / 2) * 35, 192, 32,
                        gamepad.bindings[gamepadBinding] == i, () -> {
                    // gamepadBinding is read when the tap runs. It still holds the button chosen
                    // on the bindings screen, because this screen is only reached through that
                    // choice.
                    changeGamepad(() -> gamepad.bindings[gamepadBinding] = action);
                    modal = "gamepad-bindings";
                });
            }
        } else if (modal.equals("gamepad-reset")) {
            body(canvas, "Reset all gamepad controls to their defaults?", x + 24f, 115f, 392, 120);
            gamepadOption(canvas, "Reset to defaults", null, x + 24f, 278f, 192, 32, false,
                    () -> { changeGamepad(gamepad::reset); modal = "gamepad"; });
            gamepadOption(canvas, "Cancel", null, x + 224f, 278f, 192, 32, false, this::gamepadSettingsBack);
            // Return early so the shared Previous button isn't drawn; Cancel takes its place on
            // this screen.
            return true;
        }
        gamepadOption(canvas, "Previous", null, x + 112f, 390f, 216, 32, false, this::gamepadSettingsBack);
        return true;
    }

    /**
     * Settings are saved before they are pushed to the native side.
     */
    private void applyControls() { controls.save(prefs); syncControls(); }

    private void syncControls() {
        commandHover.holdMs = controls.tooltipMs; commandHover.enabled = controls.tooltips;
        // Booleans go to the native side as 1 or 0.
        NativeBridge.command(22, controls.radius, controls.attackTap ? 1 : 0,
                controls.groundOrders ? 1 : 0, 0);
        NativeBridge.command(23, nearbyDefenders ? 1 : 0, 0, 0, 0);
        NativeBridge.command(26, 1, 0, 0, 0);
        // With no selection button assigned, a pending one-shot selection can't be consumed, so it
        // is cleared.
        if (controls.selectionButton == 0) oneShotSelect = false;
    }

    private void controlOption(Canvas canvas, String label, float x, float y, Runnable action) {
        // This goes through changeControls so every option marks the preset as "Custom".
        option(canvas, label, x + 22f, y, 324f, () -> changeControls(action));
    }
}
