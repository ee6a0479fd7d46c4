package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final SharedPreferences prefs;
    private final GamepadControls gamepad;
    private final DesktopControls desktop;

    private final DesktopSettings desktopSettings;
    private Paint paint;
    private Bitmap world;
    private double clock;
    private String page;
    private String modal;
    private String hint;
    private double hintUntil;
    private boolean activeGame;
    private boolean replayGame;
    private float zoom;
    private int logicalWidth;
    private int mapDetailsLineHeight;
    private Button pressed;
    private final ArrayList<Button> buttons;
    private volatile boolean profileEditing;
    private volatile boolean chatEditing;
    private EudInput95 eudInput95;
    private final boolean[] eudTouchHeld95;
    private final EudScroll102 eudDesktopScroll102;
    private float padX, padY;
    private float padCameraX, padCameraY, padPointerX, padPointerY, padHatX, padHatY;
    private boolean padActive;
    private int padDevice;
    private int desktopMouseDevice;
    private int desktopKeyboardDevice;
    private float desktopX, desktopY;
    private boolean desktopInside;
    private boolean desktopMouseActive;
    private boolean desktopTextEditing;
    private String desktopPrimary;
    private String desktopPage;
    private String desktopModal;
    private String desktopReturnModal;
    private Runnable pendingScreen;
    private NativeHud hud;

    private final HashMap<Integer, Integer> gamepadHeld;

    private void desktopKey(int scanCode, int virtualKey, boolean down, int meta, int device, boolean macShift, boolean macCtrl) {
        if (pendingScreen != null) { resetDesktop(false); return; }
        if (profileEditing || chatEditing) {
            // Text is being edited; desktop key traffic is stopped.
            resetDesktop(false);
            return;
        }
        // The page, the modal or the text-editing state changed since the last desktop snapshot,
        // so that input state is reset before it is reused.
        if (!desktopPage.equals(page) || !desktopModal.equals(modal) || desktopTextEditing != (profileEditing || chatEditing)) resetDesktop(false);
        // A key from a different keyboard resets the state held for the previous one.
        if (desktopKeyboardDevice != -1 && desktopKeyboardDevice != device) resetDesktop(false);
        desktopKeyboardDevice = device;
        if (modal.equals("map-details") && mapDetailsScrollKey(scanCode)) {
            // The key still goes to desktop.key so held state stays tracked, but only presses
            // scroll.
            desktop.key(scanCode, down, meta);
            if (down) {
                MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
                float max = layout.description.height();
                if (scanCode == KeyEvent.KEYCODE_MOVE_HOME) scrollMapDetails(-mapDetailsMaxOffset());
                else if (scanCode == KeyEvent.KEYCODE_MOVE_END) scrollMapDetails(mapDetailsMaxOffset());
                else scrollMapDetails(scanCode == KeyEvent.KEYCODE_DPAD_UP ? -mapDetailsLineHeight * 3 : scanCode == KeyEvent.KEYCODE_DPAD_DOWN ? mapDetailsLineHeight * 3 : scanCode == KeyEvent.KEYCODE_PAGE_UP ? -max + mapDetailsLineHeight : max - mapDetailsLineHeight);
            }
            return;
        }
        if (!desktop.key(scanCode, down, meta)) return;
        if (eudInput95 != null && !replayGame && activeGame && page.equals("game") &&
                (modal.isEmpty() || modal.equals("eud-keys"))) {
            int virtualKey95 = DesktopControls.virtualKey95(scanCode);
            if (virtualKey95 >= 0) {
                // For 16, 17 and 18 the state comes from the combined left/right modifier
                // tracking, so releasing one Shift while the other is held still reports down. A
                // touch hold on the same key keeps it down too.
                boolean desktopDown = virtualKey95 == 16 ? desktop.shift()
                    : virtualKey95 == 17 ? desktop.ctrl()
                    : virtualKey95 == 18 ? desktop.held(KeyEvent.KEYCODE_ALT_LEFT) || desktop.held(KeyEvent.KEYCODE_ALT_RIGHT)
                    : down;
                // Both presses and releases update the EUD key state.
                NativeBridge.command(38, virtualKey95, desktopDown || eudTouchHeld95[virtualKey95] ? 1 : 0, 0, 0);
                // While the EUD key modal is open, a press closes it. Both presses and releases
                // are consumed.
                if (modal.equals("eud-keys")) {
                    if (down) { modal = ""; desktopModal = ""; buttons.clear(); }
                    return;
                }
            }
        }
        boolean modifier = DesktopControls.modifierKey(scanCode);
        // Mac modifier flags count only for non-modifier keys. A modifier's own event reflects
        // only the desktop's tracking.
        boolean shift = desktop.shift() || (!modifier && macShift);
        boolean ctrl = desktop.ctrl() || (!modifier && macCtrl);
        syncDesktopModifiers(shift, ctrl);
        // Modifier keys and camera keys stop here, after their held state was recorded.
        if (modifier || DesktopControls.cameraKey(scanCode)) return;
        if (scanCode == KeyEvent.KEYCODE_F10) {
            // F10 opens the game menu when no modal is shown, and otherwise steps one modal back.
            if (down && activeGame && page.equals("game")) { resetDesktop(false); if (modal.isEmpty()) openMenu(); else modalBack(); }
            return;
        }
        // Outside gameplay, Escape acts as back.
        if (scanCode == KeyEvent.KEYCODE_ESCAPE && (!activeGame || !page.equals("game") || !modal.isEmpty())) {
            if (down) { resetDesktop(false); back(); }
            return;
        }
        // Enter confirms or closes the open modal. In the delete dialog it is ignored. In play it
        // opens chat. Releases are consumed.
        if (virtualKey == '\r') {
            if (down && modal.equals("map-options113")) { resetDesktop(false); closeMapOptions113(); }
            else if (down && modal.equals("map-delete113")) return;
            else if (down && modal.equals("match-options")) { resetDesktop(false); closeMatchOptions113(); }
            else if (down && (modal.equals("eud-options") || modal.equals("map-text-language"))) { resetDesktop(false); closeEudOptions107(); }
            else if (down && modal.equals("map-import")) { resetDesktop(false); closeMapImport(); }
            else if (down && modal.equals("map-details")) { resetDesktop(false); closeMapDetails(); }
            else if (down && activeGame && page.equals("game") && modal.isEmpty()) { resetDesktop(false); openChat(); }
            return;
        }
        if (activeGame && page.equals("game") && modal.isEmpty()) {
            if (replayGame) {
                // Ctrl combinations never trigger replay hotkeys or speed keys.
                if (down && !macCtrl && !desktop.ctrl() && replayMapHotkey105(virtualKey)) return;
                // '-' sends 2. '+' and '=' send 1.
                if (down && !macCtrl && !desktop.ctrl() && (virtualKey == '+' || virtualKey == '=' || virtualKey == '-')) NativeBridge.command(41, virtualKey == '-' ? 2 : 1, 0, 0, 0);
                // In replays only Tab, Space and Escape reach the simulator;
                // other keys go to the menu buttons.
                else if (virtualKey == '\t' || virtualKey == ' ' || virtualKey == 27)
                    NativeBridge.command(32, down ? 1 : 0, virtualKey, DesktopControls.scanCode(scanCode), 0);
                else if (down && !macCtrl && !desktop.ctrl()) desktopMenuCommand(virtualKey);
                return;
            }
            if (activeGame && page.equals("game") && modal.isEmpty()) {
                    // Letters go to the grid only on press. Their releases are consumed so the
                    // game never sees them.
                    if (desktopSettings.gridHotkeys && virtualKey >= 'a' && virtualKey <= 'z') {
                        if (down) desktopGridCommand(virtualKey);
                        return;
                    }
                    // Remaining keys reach the game on both press and release.
                    NativeBridge.command(32, down ? 1 : 0, virtualKey, DesktopControls.scanCode(scanCode), 0);
            }
            return;
        }
        // Outside gameplay, presses without Ctrl go to the menu buttons.
        if (down && !macCtrl && !desktop.ctrl()) desktopMenuCommand(virtualKey);
    }

    private void desktopMenuCommand(int virtualKey) {
        // Live gameplay with no modal sends keys to the game instead. Replays still reach the menu
        // buttons.
        if (pendingScreen != null || profileEditing || chatEditing || activeGame && page.equals("game") && modal.isEmpty() && !replayGame) return;
        Button match = null;
        for (Button button : buttons) {
            // A hotkey matches only enabled buttons with an action, a nonzero key, and the current
            // page and modal.
            if (!button.enabled || button.action == null || button.key == 0 || button.key != virtualKey || !page.equals(button.page) || !modal.equals(button.modal)) continue;
            // A key shared by two buttons triggers nothing.
            if (match != null) return;
            match = button;
        }
        if (match == null) return;
        // Clear the current buttons before the action rebuilds them.
        buttons.clear();
        pressed = null;
        sfx("button");
        match.action.run();
    }

    private void advanceDesktop(double dt) {
        if (!desktopPage.equals(page) || !desktopModal.equals(modal) || desktopTextEditing != (profileEditing || chatEditing)) {
            resetDesktop(false);
            return;
        }
        // No camera movement while text is being edited.
        if (profileEditing || chatEditing) return;
        // A mouse or keyboard that has disappeared resets with the true flag.
        if (desktopMouseDevice >= 0 && InputDevice.getDevice(desktopMouseDevice) == null ||
                desktopKeyboardDevice >= 0 && InputDevice.getDevice(desktopKeyboardDevice) == null) {
            resetDesktop(true);
            return;
        }
        if (!activeGame || !page.equals("game") || !modal.isEmpty() || pendingScreen != null) { eudDesktopScroll102.reset(); return; }
        // dt is in milliseconds, clamped to 0..100, then converted to seconds. A 250 ms stall
        // moves the camera as if 100 ms had passed.
        double step = Math.max(0, Math.min(100, dt)) / 1000;
        int horizontal = desktopSettings.arrowPan ? desktop.cameraX() : 0;
        int vertical = desktopSettings.arrowPan ? desktop.cameraY() : 0;
        // Edge scrolling is skipped over the UI, the minimap and the HUD, and while bit 4 of
        // desktop.buttons is set.
        if (desktopSettings.edgeScroll && desktopMouseActive && desktopInside && !desktopPrimary.equals("ui") &&
                !desktopPrimary.equals("mini") && !desktopPrimary.equals("hud") && (desktop.buttons & 4) == 0) {
            // Edge band is 6 units. The bottom edge is 474, which is 6 inside the 480-unit logical
            // height. Arrow keys plus an edge can push an axis to 2. Only the fallback path below
            // clamps that to 1.
            if (desktopX < 6) horizontal--; else if (desktopX >= logicalWidth - 6) horizontal++;
            if (desktopY < 6) vertical--; else if (desktopY >= 474) vertical++;
        }
        // When pan returns true, its dx and dy replace the fixed-speed pan entirely.
        if (eudDesktopScroll102.pan(NativeBridge.value(51, 0) != 0, dt, horizontal, vertical, zoom, desktopSettings.cameraSpeed)) {
            panCamera(eudDesktopScroll102.dx, eudDesktopScroll102.dy);
        } else if (horizontal != 0 || vertical != 0) {
            horizontal = Math.max(-1, Math.min(1, horizontal));
            vertical = Math.max(-1, Math.min(1, vertical));
            // Example: speed 1, 16 ms frame, zoom 2 gives 480 × 0.016 / 2 = 3.84 units. Diagonals
            // move both axes at full rate.
            double units = 480 * desktopSettings.cameraSpeed * step / zoom;
            panCamera(horizontal * units, vertical * units);
        }
        if (desktopMouseActive) desktopCursor();
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // For mouse sources the system pointer is hidden.
        if (DesktopControls.mouseSource(event.getSource())) return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        return handleDesktopKey(event) || super.onKeyUp(code, event);
    }

    private void desktopGridCommand(int virtualKey) {
        int slot = DesktopSettings.gridSlot(virtualKey);
        if (slot < 0 || hud == null || replayGame || !activeGame || !page.equals("game") || !modal.isEmpty() || pendingScreen != null) return;
        // The world is rendered before the lookup so commandHitForSlot sees the current command
        // card.
        NativeBridge.command(6, 0, 0, 0, 0); renderWorld132(world, 0, clock);
        hud.gridHotkeys = true;
        NativeHud.Hit hit = hud.commandHitForSlot(slot, NativeBridge.text(0), NativeBridge.value(1, 0));
        if (hit == null) return;
        // The "more" slot only advances the HUD page.
        if (hit.more) { hud.page++; return; }
        if (hit.fields != null && hit.fields.length >= 3) {
            // The else pairs with the length check, not with the try, so the Escape entry is
            // tested only when there are fewer than 18 fields. Unparsable numbers in fields 16 and
            // 17 are dropped silently.
            if (hit.fields.length >= 18) try {
                NativeBridge.command(35, Integer.parseInt(hit.fields[16]), Integer.parseInt(hit.fields[17]), 0, 0);
            } catch (NumberFormatException ignored) {}
            // The Escape entry sends an Escape key command.
            else if (hit.fields[0].equals("\u001b")) NativeBridge.command(2, 27, 41, 0, 0);
        }
    }

    void openDesktopSettings() {
        enqueue(() -> {
            // Reopening while already open is ignored, so desktopReturnModal is never overwritten
            // with "control-desktop" and Back can still restore the previous modal.
            if (!activeGame || !page.equals("game") || modal.equals("control-desktop")) return;

            resetDesktop(false);
            resetGamepad();
            cancelGesture();
            desktopReturnModal = modal;
            modal = "control-desktop";
        });
    }

    /**
     * Returns to the modal that was open before the settings.
     */
    private void desktopSettingsBack() { resetDesktop(false); modal = desktopReturnModal; desktopReturnModal = ""; }

    /**
     * Every settings change resets desktop input, saves, syncs the HUD grid flag and clears any
     * hint.
     */
    private void changeDesktop(Runnable change) {
        resetDesktop(false);
        change.run();
        desktopSettings.save(prefs);
        if (hud != null) hud.gridHotkeys = desktopSettings.gridHotkeys;
        hint = "";
        hintUntil = 0;
    }

    private void desktopToggle(Canvas canvas, String label, boolean value, float x, float y, Runnable action) {
        paint.setColor(0xff040e26); canvas.drawRect(x, y + 4, x + 14, y + 18, paint);
        paint.setColor(value ? 0xffd1be56 : 0xff6282bc); paint.setStyle(Paint.Style.STROKE); canvas.drawRect(x, y + 4, x + 14, y + 18, paint);
        if (value) { paint.setStrokeWidth(2); canvas.drawLine(x + 3, y + 11, x + 6, y + 15, paint); canvas.drawLine(x + 6, y + 15, x + 12, y + 7, paint); paint.setStrokeWidth(1); }
        // The hit area is 270 by 30, so the label is clickable as well as the box.
        paint.setStyle(Paint.Style.FILL); gamepadLine(canvas, label, x + 22, y, 242, 25, 0, 2); add(new RectF(x - 4, y - 2, x + 266, y + 28), () -> changeDesktop(action), true);
    }

    private boolean drawDesktopSettings(Canvas canvas) {
        if (!modal.equals("control-desktop")) return false;
        // Centered horizontally. With a logical width of 640, x is 18.
        float w = 604, h = 304, x = (logicalWidth - w) / 2, y = 72;
        dimBackground134(canvas, 0x80000000);
        panel(canvas, x, y, w, h);
        text(canvas, "Mouse & keyboard", x + 12, y + 10, (int) w - 24, 1, 2);
        float left = x + 22, top = y + 44, sw = 264;
        gamepadLine(canvas, "Command hotkeys", left, top, 160, 28, 0, 2);
        radio(canvas, "Original", !desktopSettings.gridHotkeys, x + 190, top, 120, () -> changeDesktop(() -> desktopSettings.gridHotkeys = false));
        radio(canvas, "Grid (QWE/ASD/ZXC)", desktopSettings.gridHotkeys, x + 318, top, (int) sw, () -> changeDesktop(() -> desktopSettings.gridHotkeys = true));
        desktopToggle(canvas, "Mouse edge scrolling", desktopSettings.edgeScroll, left, top + 36, () -> desktopSettings.edgeScroll = !desktopSettings.edgeScroll);
        desktopToggle(canvas, "Mouse wheel zoom", desktopSettings.wheelZoom, x + 318, top + 36, () -> desktopSettings.wheelZoom = !desktopSettings.wheelZoom);
        desktopToggle(canvas, "Middle-button camera drag", desktopSettings.middlePan, left, top + 68, () -> desktopSettings.middlePan = !desktopSettings.middlePan);
        desktopToggle(canvas, "Arrow-key camera", desktopSettings.arrowPan, x + 318, top + 68, () -> desktopSettings.arrowPan = !desktopSettings.arrowPan);
        // Range 25..250 percent. For example, 150 stores 1.5. The slider saves directly without
        // the reset in changeDesktop.
        gamepadSlider(canvas, "Camera speed", Math.round(desktopSettings.cameraSpeed * 100), 25, 250, left, top + 100,
                value -> { desktopSettings.cameraSpeed = value / 100f; desktopSettings.save(prefs); });
        gamepadOption(canvas, "Previous", null, x + 194, y + 254, 216, 28, false, this::desktopSettingsBack);
        return true;
    }

    private void desktopGuideHeading(Canvas canvas, String label, float x, float y) {
        String title = PortText.text(label) + ":";
        body(canvas, title, x, y, 559, 16);
        // Drawn twice one unit apart to make the heading look bold.
        body(canvas, title, x + 1, y, 559, 16);
    }

    private void drawDesktopGuide(Canvas canvas, float x, float y) {
        desktopGuideHeading(canvas, "Mouse", x, y);
        body(canvas, "Left click selects; drag a selection box.\nRight click orders. Shift adds or queues.\nDouble-click or Ctrl-click selects the same type.\nScreen edges or middle-drag move the camera.\nWheel zooms or scrolls lists.", x, y + 16, 560, 80);
        desktopGuideHeading(canvas, "Keyboard", x, y + 112);
        body(canvas, "Arrow keys move the camera.\nOriginal uses command letters; Grid uses QWE / ASD / ZXC.\nCtrl+0-9 assigns; Shift+0-9 adds; 0-9 recalls.\nPress a group number twice to center the camera.\nSpace: latest alert. Tab: terrain. Enter: chat.\nEscape cancels or goes back. F10 opens the game menu.", x, y + 128, 560, 96);
    }

    void reloadGamepadSettings() {
        enqueue(() -> { resetGamepad(); gamepad.load(prefs); });
    }

    boolean handleGamepadMotion(MotionEvent event) {
        if (!gamepad.enabled || !GamepadControls.source(event.getSource()) || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;

        // The framework recycles input events once dispatch returns, so a copy is taken for the
        // queued handler and recycled in the finally block.
        MotionEvent controller = MotionEvent.obtain(event);
        enqueue(() -> {
            try {
                activateGamepad(controller.getDeviceId());

                float x = gamepad.axis(controller, MotionEvent.AXIS_X);
                float y = gamepad.axis(controller, MotionEvent.AXIS_Y);
                float rightX = gamepad.axis(controller, MotionEvent.AXIS_Z);
                float rightY = gamepad.axis(controller, MotionEvent.AXIS_RZ);
                InputDevice device = controller.getDevice();
                // The second stick is read from Z/RZ, or from RX/RY when Z is absent.
                if (device != null && device.getMotionRange(MotionEvent.AXIS_Z, controller.getSource()) == null) {
                    rightX = gamepad.axis(controller, MotionEvent.AXIS_RX); rightY = gamepad.axis(controller, MotionEvent.AXIS_RY);
                }
                padPointerX = gamepad.swapSticks ? rightX : x; padPointerY = gamepad.swapSticks ? rightY : y;
                padCameraX = gamepad.swapSticks ? x : rightX; padCameraY = gamepad.swapSticks ? y : rightY;
                    padHatX = controller.getAxisValue(MotionEvent.AXIS_HAT_X); padHatY = controller.getAxisValue(MotionEvent.AXIS_HAT_Y);

                // Triggers count as held past half travel. Brake and gas are read as alternatives
                // to the trigger axes.
                boolean altLeft = Math.max(
                        controller.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                        controller.getAxisValue(MotionEvent.AXIS_BRAKE)) > .5f;
                boolean altRight = Math.max(
                        controller.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                        controller.getAxisValue(MotionEvent.AXIS_GAS)) > .5f;
                gamepadButton(KeyEvent.KEYCODE_BUTTON_L2, altLeft, 2);
                gamepadButton(KeyEvent.KEYCODE_BUTTON_R2, altRight, 2);
            }
            finally {
                controller.recycle();
            }
        });
        return true;
    }

    boolean handleGamepadKey(KeyEvent event) {
        int code = event.getKeyCode();
        InputDevice device = event.getDevice();
        // The device's own sources are checked too, in case the event reports a different source.
        boolean gamepadSource = GamepadControls.source(event.getSource()) ||
                device != null && GamepadControls.source(device.getSources());
        if (!gamepad.enabled || !gamepadSource || !GamepadControls.button(code) && !gamepadDirection(code)) return false;

        // Other actions, such as multiple-key events, are left to the framework.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;

        // Repeats are consumed but not queued, so a held button counts as one press.
        if (event.getRepeatCount() != 0) return true;

        boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        int deviceId = event.getDeviceId();
        enqueue(() -> {
            activateGamepad(deviceId);
            gamepadButton(code, pressed, 1);
        });
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Desktop handling gets the first look, then the gamepad.
        return handleDesktopMotion(event) || handleGamepadMotion(event) || super.onGenericMotionEvent(event);
    }

    private void activateGamepad(int deviceId) {
        // Gamepad use ends any desktop input. A new device also starts from a reset gamepad state.
        resetDesktop(true);
        if (padDevice != deviceId) {
            resetGamepad();
        }
        padDevice = deviceId;
        padActive = true;
        // The pad pointer is clamped to logical width by 480.
        padX = GamepadControls.limit(padX, logicalWidth);
        padY = GamepadControls.limit(padY, 480);
    }

    private boolean gamepadActionHeld(int action) {
        // Any held key mapped to the action counts.
        for (int key : gamepadHeld.keySet()) if (gamepad.action(key) == action) return true;
        return false;
    }

    /**
     * A key of 0 means the button has no hotkey.
     */
    private static final class Button {
        RectF rect; Runnable action; boolean enabled;
        int key;
        boolean controlGroup, vertical, placementButton, graphicsSwitch;
        Consumer<Float> slider;
        String page, modal;
        Runnable longAction;
        Button(RectF rect, Runnable action, boolean enabled) { this.rect=rect; this.action=action; this.enabled=enabled; }
    }
}
