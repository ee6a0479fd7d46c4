package org.welvitec.androidtest;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Custom-drawn game and menu surface. Taps hit the Button rectangles registered while drawing, so
 * the list holds only what the most recent frame drew.
 */
final class NativeSurface extends SurfaceView
        implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private volatile boolean chatEditing;
    private volatile boolean profileEditing;
    private NativeHud hud;
    private Paint paint;
    private String page;
    private String hint;
    private final ArrayList<Button> buttons;
    private String gesture;
    private boolean oneShotSelect;
    private double clock, hintUntil;
    private long lastTapAt;
    private int placeX, placeY;
    private boolean placement;
    private boolean interruptedPlacement136;
    private String modal;
    private boolean desktopMouseActive, desktopInside;
    private float desktopX, desktopY;
    private final CameraPan cameraPan;
    private float zoom;
    private int touchPercent;
    private int logicalWidth;
    private boolean wide, overCamera, replayGame, activeGame;
    private String scrollingList;
    private float listVelocity;
    private EudInput95 eudInput95;
    private final EudPointer105 eudPointer105;
    private boolean padActive;
    private float padX, padY;
    private final ControlSettings controls;
    private final CommandHover commandHover;
    private final EudScroll102 eudDesktopScroll102;
    private final EudScroll102 eudTouchScroll102;
    private final EudScroll102 eudPadScroll102;
    private Runnable pendingScreen;
    private Button pressed;

    /**
     * One tap target. slider is set only for slider tracks and then takes the drag in place of
     * action.
     */
    private static final class Button {
        Runnable action, longAction; RectF rect; String modal, page;
        Consumer<Float> slider; boolean vertical, controlGroup, graphicsSwitch, placementButton, enabled;
        int key;
        Button(RectF r, Runnable a, boolean e) { rect = r; action = a; enabled = e; }
    }

    private final MainActivity activity;

    /**
     * Returns false only when there is no HUD yet. A missing EUD input closes the modal and still
     * counts as handled.
     */
    private boolean drawEudMouse105(Canvas c) {
        if (hud == null) return false;
        if (eudInput95 == null) { modal = ""; return true; }
        float w = Math.min(488, logicalWidth - 24), x = (logicalWidth - w) / 2;
        dimBackground134(c, 0x60000000);
        panel(c, x, 110, w, 260);
        uiLine(c, "Map mouse", hud.menuLarge, x + 16, 122, (int)w - 32,
                28, 1, 2);
        uiLine(c, "Choose a button, then hold or drag on the "
                        + "battlefield.", hud.menuSmall, x + 16, 162,
                (int)w - 32, 42, 1, 2);
        // Three equal buttons with two gaps. At the widest panel (488) each is (488 - 32 - 16) / 3
        // ≈ 146.7 wide.
        float gap = 8, wd = (w - 32 - gap * 2) / 3;
        for (int i = 0; i < 3; i++) {
            // Touch modes are bit values 1, 2 and 4 for Left, Right and Middle.
            int touch = 1 << i;
            String label = i == 0 ? "Left" : i == 1 ? "Right" : "Middle";
            if (eudPointer105.touchMode == touch) label += " *";
            menuActionButton(c, label, x + 16 + i * (wd + gap), 218, wd, 32, () -> {
                // Release any held mapped button before switching modes, so the native side never
                // keeps a press from the old mode.
                eudPointer105.release(this::eudPointerEvent105);
                eudPointer105.touchMode = touch; modal = ""; buttons.clear();
                hint = "Map mouse: " + eudPointer105.label()
                        + ". Hold or drag on the battlefield.";
                hintUntil = clock + 4000;
            }, true);
        }
        menuActionButton(c, "Normal touch", x + 16, 270, w - 32, 30, () -> {
            clearEudInput95(); modal = ""; buttons.clear();
        }, true);
        menuButton(c, "Back", x + (w - 160) / 2, 320, 160, 28,
                () -> { modal = "eud-keys"; buttons.clear(); },
                true);
        return true;
    }

    /**
     * Applies only to a live, non-replay game page. Returning true consumes the touch.
     */
    private boolean eudMouseTouch105(MotionEvent event, float x, float y) {
        if (eudInput95 == null || !activeGame || replayGame
                || !page.equals("game")) return false;
        int action = event.getActionMasked();
        // Any interruption of a held touch releases the pointer and sends command 34 instead of a
        // normal button-up. This covers cancel, a second finger, an open screen or modal, text
        // editing, or leaving the 480-high logical area. For Right and Middle it also covers
        // leaving the world area. Left mode may drag anywhere.
        if (eudPointer105.touchDown) {
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || pendingScreen != null || !modal.isEmpty()
                    || chatEditing || profileEditing
                    || x < 0 || x >= logicalWidth
                    || y < 0 || y >= 480
                    || eudPointer105.touchMode != 1
                            && !gamepadWorld(x, y)) {
                eudPointer105.release(this::eudPointerEvent105);
                NativeBridge.command(34, 0, 0, 0, 0);
                return true;
            }
            // Move the native cursor to the finger first, so a release lands at the final point.
            // Screen coordinates are divided by zoom into world coordinates.
            NativeBridge.command(0, (int)(x / zoom), (int)(y / zoom), 0, 0);
            if (action == MotionEvent.ACTION_UP) {
                // Left, right and middle touch modes map to native buttons 1, 3 and 2.
                int button = eudPointer105.touchMode == 1
                        ? 1 : eudPointer105.touchMode == 2 ? 3 : 2;
                eudPointer105.touchEnd(x, y, this::eudPointerEvent105);
                NativeBridge.command(33, 0, button, 1, 0);
            } else if (action == MotionEvent.ACTION_MOVE) {
                eudPointer105.touchMove(x, y, this::eudPointerEvent105);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN
                && eudPointer105.touchMode != 0
                && pendingScreen == null && !chatEditing
                && !profileEditing && gamepadWorld(x, y)) {
            // Clear any camera pan, selection or placement first, so only the mapped mouse button
            // reacts to this touch.
            cancelGesture();
            eudPointer105.touchStart(x, y, this::eudPointerEvent105);
            NativeBridge.command(0, (int)(x / zoom), (int)(y / zoom), 0, 0);
            int button = eudPointer105.touchMode == 1
                    ? 1 : eudPointer105.touchMode == 2 ? 3 : 2;
            // The second argument is 1 for press here and 0 for release on ACTION_UP.
            NativeBridge.command(33, 1, button, 1, 0);
            return true;
        }
        return false;
    }

    private void drawSelectionButton(Canvas c) {
        if (controls.selectionButton == 0) return;
        // Button side comes from selectionButton: 1 is the left edge, any other non-zero value the
        // right. Size scales with touchPercent, e.g. 150% gives 66 px.
        float size = touchPercent * 44 / 100f, gap = 8,
            x = controls.selectionButton == 1 ? gap
                    : logicalWidth - size - gap, y = 218;
        RectF rect = new RectF(x, y, x + size, y + size);
        hud.selectionButton(c, rect, oneShotSelect);
        add(rect, () -> {
            // Read the state before cancelGesture, which resets oneShotSelect to false.
            boolean start = !oneShotSelect; cancelGesture();
            oneShotSelect = start;
            hint = start ? "Drag once to select units"
                    : "Selection mode cancelled";
            hintUntil = clock + 1600;
        }, true);
    }

    private void drawCommandModeButton(Canvas c) {
        if (controls.selectionButton == 0
                || !controls.commandModeButton) return;
        float size = touchPercent * 44 / 100f, gap = 8,
            x = controls.selectionButton == 1 ? gap
                    : logicalWidth - size - gap, y = 202 - size;
        RectF rect = new RectF(x, y, x + size, y + size);
        hud.commandModeButton(c, rect, controls.attackTap);
        add(rect, () -> {
            cancelGesture(); changeControls(() -> controls.attackTap ^= true);
            hint = (controls.attackTap ? "Attack-move taps" : "Move taps")
                    + (controls.groundOrders ? ""
                    : " — ground taps are disabled in Controls");
            hintUntil = clock + 2600;
        }, true);
    }

    /**
     * Deferred via enqueue, so the reset runs with the other queued work rather than at the call
     * site.
     */
    void interruptInput136() {
        enqueue(this::interruptInputNow136);
    }

    /**
     * The cursor position must be captured before the resets below, because cancelGesture clears
     * placement and interruptedPlacement136. Priority is the placement point, then the desktop
     * mouse if inside, then the gamepad, else -1.
     */
    private void interruptInputNow136() {
        boolean active = activeGame && page.equals("game")
                && modal.isEmpty()
                && NativeBridge.value(0, 0) == 2;
        boolean targeting = placement;
        int x = placement || interruptedPlacement136 ? placeX
                : desktopMouseActive && desktopInside
                ? (int)(desktopX / zoom)
                : padActive ? (int)(padX / zoom) : -1;
        int y = placement || interruptedPlacement136 ? placeY
                : desktopMouseActive && desktopInside
                ? (int)(desktopY / zoom)
                : padActive ? (int)(padY / zoom) : -1;
        clearEudInput95();
        resetDesktop(true);
        resetGamepad();
        cancelGesture();
        // The native state is checked again after the resets. A y of 0 passes here and is raised
        // to 1 by parkWorldPointer137.
        if (active && x >= 0 && y >= 0
                && NativeBridge.value(0, 0) == 2) {
            // Keep the interrupted cursor position, clamped to the visible world.
            placement = targeting;
            interruptedPlacement136 = true;
            // Clamp to the visible world width, e.g. logicalWidth 640 at zoom 2 allows x up to
            // 319.
            placeX = Math.min(x, Math.max(
                    0, Math.round(logicalWidth / zoom) - 1));
            placeY = Math.min(y, Math.max(
                    1, Math.round(cameraBottom(
                            placeX * zoom) / zoom) - 1));
            parkWorldPointer137();
        }
    }
    /**
     * Shows the kept placement point when one is active in a plain game view. Otherwise it parks
     * the native pointer off-screen at (-100, -100).
     */
    private void parkWorldPointer137() {
        if (!activeGame) return;
        if ((placement || interruptedPlacement136)
                && page.equals("game")
                && modal.isEmpty()
                && NativeBridge.value(0, 0) == 2) {
            placeX = Math.max(0, Math.min(placeX,
                    Math.round(logicalWidth / zoom) - 1));
            // y is kept at least 1 and above the camera bottom measured at that x.
            placeY = Math.max(1, Math.min(placeY,
                    Math.round(cameraBottom(placeX * zoom) / zoom) - 1));
            NativeBridge.command(0, placeX, placeY, 0, 0);
        } else NativeBridge.command(0, -100, -100, 0, 0);
    }
    /**
     * Resets every gesture and scroll tracker together. In a game the native side also gets
     * command 5 and an off-screen pointer, so no half-finished drag survives.
     */
    private void cancelGesture() {
        cameraPan.reset();
        eudDesktopScroll102.reset();
        eudTouchScroll102.reset();
        eudPadScroll102.reset();
        gesture = ""; oneShotSelect = false; pressed = null;
        commandHover.cancel(); placement = false; interruptedPlacement136 = false;
        lastTapAt = 0; listVelocity = 0;
        scrollingList = "";
        if (activeGame) {
            NativeBridge.command(5, 0, 0, 0, 0);
            NativeBridge.command(0, -100, -100, 0, 0);
        }
    }

    private void openMenu() {
        clearEudInput95(); cancelGesture(); modal = "menu";
    }
    private void menuButton(Canvas c, String label, float x, float y,
                            float w, float h, Runnable action, boolean enabled) {
        menuButton(c, label, x, y, w, h, action, enabled, true);
    }

    private void menuActionButton(Canvas c, String label, float x, float y,
                                  float w, float h, Runnable action,
                                  boolean enabled) {
        menuButton(c, label, x, y, w, h, action, enabled, false);
    }

    /**
     * navigation is true for menuButton and false for menuActionButton, and is passed through to
     * queueMenuButton. Text style is 2 under a pressed finger, 3 normally and 5 when disabled.
     */
    private void menuButton(Canvas c, String label, float x, float y,
                            float w, float h, Runnable action, boolean enabled,
                            boolean navigation) {
        RemasteredArt.draw(c, hud.panel(Math.round(w), Math.round(h),
                true, enabled), x, y, NativeArt.PIXELS);
        boolean hover = pressed != null && pressed.rect.contains(x + w / 2,
            y + h / 2);
        queueMenuButton(new RectF(x, y, x + w, y + h),
            action, enabled, label, navigation,
            line -> uiLine(c, line, hud.menuLarge,
                x + 4, y, (int)w - 8, (int)h,
                1, enabled ? hover ? 2 : 3 : 5));
    }
    /**
     * Draws a menu button at the position of the given dialog widget, if the
     * dialog has one.
     */
    private void originalMenuButton(Canvas c, String screen, int index,
        String gameLabel, float x, float y, Runnable action,
                                    boolean enabled) {
        NativeArt.Widget w = dialog(screen).get(index);
        if (w != null) {
            menuButton(c, MenuLabels.forWidget(screen, index, w, gameLabel),
                    x + w.x, y + w.y, w.w, w.h, action,
                    enabled);
        }
    }
    private void option(Canvas c, String text, float x, float y, float w, Runnable a) {
        option(c, text, x, y, w, a, false);
    }

    private void navigationOption(Canvas c, String text, float x, float y, float w, Runnable a) {
        option(c, text, x, y, w, a, true);
    }

    private void option(Canvas c, String text, float x, float y, float w, Runnable a, boolean navigation) {
        RemasteredArt.draw(c, hud.panel(Math.round(w), 28, true, true), x, y, NativeArt.PIXELS);
        boolean hover = pressed != null && pressed.rect.contains(x + w / 2, y + 14);
        // A leading "> " marks the current entry. It is stripped from the label and drawn in style
        // 7 unless hover (style 4) overrides it.
        boolean current = text.startsWith("> ");
        String label = current ? text.substring(2) : text;
        queueMenuButton(new RectF(x, y, x + w, y + 28), a, true,
            label, navigation,
                line -> uiLine(c, line, hud.menuSmall, x + 8,
                        y, (int)w - 16, 28, 1, hover ? 4:current ? 7:2));
    }

    /**
     * Mode 0 is off, 1 is wide, and 2 is wide drawn over the camera. Settings are saved before the
     * world is resized. The display area refresh is posted to the UI thread.
     */
    private void setWideMode(int mode) {
        wide = mode != 0;
        overCamera = mode == 2;
        saveSettings();
        resizeWorld();
        activity.runOnUiThread(activity::refreshDisplayArea);
    }

    private void radio(Canvas c, String text, boolean on, float x, float y, int w, Runnable a) {
        paint.setColor(on ? 0xffd1be56:0xff6282bc); paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(x + 7, y + 10, 6, paint); paint.setStyle(Paint.Style.FILL);
        if (on) c.drawCircle(x + 7, y + 10, 3, paint);
        uiLine(c, text, hud.menuSmall, x + 20, y, w - 20, 23, 0, on ? 7:2);
        add(new RectF(x-4, y-4, x+w, y+27), a, true);
    }

    private void toggle(Canvas c, String text, boolean on, float x, float y, Runnable a) {
        boolean hover = pressed != null && pressed.rect.contains(x + 100, y + 8);
        if (hover) { paint.setColor(0x552f4780); c.drawRect(x - 4, y - 4, x + 324, y + 23, paint); }
        paint.setColor(0xff040e26); c.drawRect(x, y + 2, x + 14, y + 16, paint);
        paint.setColor(on ? 0xffd1be56:0xff6282bc); paint.setStyle(Paint.Style.STROKE);
        c.drawRect(x, y + 2, x + 14, y + 16, paint);
        if (on) { paint.setStrokeWidth(2); c.drawLine(x + 2, y + 9, x + 6, y + 13, paint);
            c.drawLine(x + 6, y + 13, x + 12, y + 5, paint); paint.setStrokeWidth(1); }
        paint.setStyle(Paint.Style.FILL);
        uiLine(c, text, hud.menuSmall, x + 24, y, 296, 23, 0, hover ? 4:2);
        // The tap area is a fixed 328 px wide, whatever the label length.
        add(new RectF(x-4, y-4, x+324, y+23), a, true);
    }

    /**
     * fraction is expected in 0..1 and shown rounded, e.g. 0.375 shows 38%.
     */
    private void slider(Canvas c, String label, float fraction, float x, float y, Consumer<Float> onMove) {
        NativeArt.Font f = hud.menuSmall;
        f.draw(c, label + " " + Math.round(fraction * 100) + "%", x, y + 3, 150, 0, 2, 0);
        float bx = x + 160, w = 160; paint.setColor(0xff52698d);
        c.drawRect(bx - 1, y + 7, bx + w + 1, y + 14, paint);
        paint.setColor(0xff040e26); c.drawRect(bx, y + 8, bx + w, y + 13, paint);
        paint.setColor(0xff91aedc); c.drawRect(bx, y + 8, bx + fraction * w, y + 13, paint);
        boolean hover = pressed != null && pressed.slider != null
            && pressed.rect.contains(bx + 80, y + 10);
        paint.setColor(hover ? 0xffd1be56 : 0xff91aedc);
        c.drawRect(bx + fraction * w - 5, y + 3, bx + fraction * w + 5, y + 18, paint);
        paint.setColor(0xff182749);
        c.drawRect(bx + fraction * w - 2, y + 5, bx + fraction * w + 2, y + 16, paint);
        // The hit area reaches 8 px above and 14 px below the drawn track so it is easier to grab.
        // The empty action leaves all work to onMove.
        Button b = new Button(new RectF(bx, y - 8, bx + w, y + 28), () -> {}, true);
        b.slider = onMove; buttons.add(b);
    }

}
