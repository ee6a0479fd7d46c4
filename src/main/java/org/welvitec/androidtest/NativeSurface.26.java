package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView
        implements SurfaceHolder.Callback, Choreographer.FrameCallback {

    private static final class Button {
        RectF rect;
        Runnable action;
        boolean enabled;
        String page, modal;
        boolean placementButton, controlGroup, vertical, graphicsSwitch;
        int key;
        Runnable longAction;
        Consumer<Float> slider;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private int logicalWidth;
    private volatile int physicalWidth, physicalHeight;
    private float frontendWidth131;
    private int mapDetailsLineHeight;
    private final RectF mapViewport;
    private final RectF missionViewport;
    private final RectF profileViewport;
    private String page, modal;

    private boolean activeGame;
    private boolean allowZoom;
    private float zoom;
    private boolean padActive;
    private Runnable pendingScreen;
    private Bitmap world;
    private boolean placement;
    private volatile boolean profileEditing, chatEditing;

    private double clock, hintUntil;
    private double briefManualUntil;
    private float briefScroll, briefManual;
    private String hint;
    private int hintSupplyRace;
    private NativeGlue glue;
    private boolean replayGame;
    private float listVelocity;
    private float replayOffset, missionOffset, mapOffset, profileOffset;
    private final ArrayList<String> profiles;
    private final EudScroll102 eudDesktopScroll102, eudTouchScroll102, eudPadScroll102;

    private final ArrayList<Button> buttons;
    private final EudPointer105 eudPointer105;
    private EudInput95 eudInput95;
    private NativeHud hud;
    private final CommandHover commandHover;
    private final CameraPan cameraPan;
    private final DesktopControls desktop;
    private final DesktopSettings desktopSettings;
    private boolean desktopMouseActive;
    private int desktopMouseDevice;
    private float desktopX, desktopY, desktopLastClickX, desktopLastClickY;
    private long desktopDownAt, desktopLastClickAt;
    private int desktopClicks, desktopNativeButtons;
    private boolean desktopInside;
    private String desktopPrimary, desktopPage, desktopModal;
    private boolean desktopTextEditing;
    private NativeHud.Hit desktopHudHit;

    private void desktopMotion(MotionEvent event) {
        if (padActive)
            resetGamepad();
        // Input from a second mouse device resets all desktop state before that device takes over.
        if (desktopMouseDevice != -1 && desktopMouseDevice != event.getDeviceId())
            resetDesktop(true);
        // Any change of page, modal or text-editing state since the last press drops the press in
        // progress, so a drag never carries from one screen into another.
        if (!desktopPage.equals(page) || !desktopModal.equals(modal)
                || desktopTextEditing != (profileEditing || chatEditing))
            resetDesktop(false);
        desktopMouseDevice = event.getDeviceId();
        desktopMouseActive = true;
        int action = event.getActionMasked();
        float lastX = desktopX, lastY = desktopY;
        desktopX = lx(event.getX());
        desktopY = ly(event.getY());
        float left = page.equals("game") ? 0f : FrontendViewport131.left(frontendWidth131);
        float right = page.equals("game") ? logicalWidth : 640f - left;
        // Outside the game page only the centred 640-wide frontend counts as inside. A hover-exit
        // always counts as outside, so the hover update below clears hover.
        desktopInside = desktopX >= left && desktopX < right && desktopY >= 0f && desktopY < 480f
                && action != MotionEvent.ACTION_HOVER_EXIT;
        if (action == MotionEvent.ACTION_CANCEL) {
            interruptInputNow136();
            return;
        }
        // Hover is updated before the hover-exit return so that leaving the view clears it.
        updateHover(desktopX, desktopY, !desktopInside);
        if (action == MotionEvent.ACTION_HOVER_EXIT)
            return;
        if (!profileEditing && !chatEditing) {
            syncDesktopModifiers(desktop.shift() || (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0,
                    desktop.ctrl() || (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0);
        }
        if (action == MotionEvent.ACTION_SCROLL) {
            desktopWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return;
        }
        // Buttons that changed with this event, split by their new state.
        int changedButtons = desktop.updateButtons(action, event.getButtonState(), event.getActionButton());
        // Released bits are changed buttons no longer held, and pressed bits are changed buttons
        // now held. Releases are handled before presses, so one event that does both ends the old
        // press first.
        int released = changedButtons & ~desktop.buttons;
        int pressed = changedButtons & desktop.buttons;
        if (eudInput95 != null && activeGame && !replayGame
                && page.equals("game") && modal.isEmpty() && !profileEditing && !chatEditing) {
            eudPointer105.physical(desktop.buttons, desktopX, desktopY,
                    action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE
                            || action == MotionEvent.ACTION_HOVER_ENTER,
                    this::eudPointerEvent105);
        }
        desktopCursor();
        if ((released & MotionEvent.BUTTON_PRIMARY) != 0)
            desktopPrimary(false, event.getEventTime());
        // A secondary release goes to the native side only if its press did. Right clicks used for
        // cancelling or the minimap send no release.
        if ((released & MotionEvent.BUTTON_SECONDARY) != 0
                && (desktopNativeButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
            NativeBridge.command(33, 0, 3, 1, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_SECONDARY;
        }
        if ((pressed & MotionEvent.BUTTON_PRIMARY) != 0)
            desktopPrimary(true, event.getEventTime());
        if ((pressed & MotionEvent.BUTTON_SECONDARY) != 0)
            desktopSecondary();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
            // A world drag of more than 6 logical units breaks a pending double-click.
            if (desktopPrimary.equals("world")
                    && Math.hypot(desktopX - desktopLastClickX, desktopY - desktopLastClickY) > 6.0)
                desktopLastClickAt = 0;
            if (desktopPrimary.equals("ui"))
                desktopTouch(MotionEvent.ACTION_MOVE, event.getEventTime());
            else if (desktopPrimary.equals("mini"))
                mini(desktopX, desktopY, false);
            if (desktopSettings.middlePan
                    && (desktop.buttons & MotionEvent.BUTTON_TERTIARY) != 0
                    && !profileEditing
                    && !chatEditing
                    && activeGame
                    && page.equals("game")
                    && modal.isEmpty()
                    && pendingScreen == null) {
                // The delta is last minus current, so the view follows the pointer, and dividing
                // by zoom gives world units. For example, a 10-unit move right at zoom 2 and speed
                // 1 pans by -5.
                panCamera((lastX - desktopX) * desktopSettings.cameraSpeed / zoom,
                        (lastY - desktopY) * desktopSettings.cameraSpeed / zoom);
            }
        }
    }

    private void desktopCursor() {
        if (!activeGame || !page.equals("game") || !modal.isEmpty())
            return;
        boolean sticky = desktopPrimary.equals("world");
        // A held world press keeps tracking the pointer past the HUD edge, but only while the
        // pointer is inside the view.
        if (sticky && !desktopInside) {
            // A held world press ends once the pointer leaves the view.
            NativeBridge.command(5, 0, 0, 0, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_PRIMARY;
            desktopPrimary = "";
            desktopLastClickAt = 0;
            sticky = false;
        }
        if (profileEditing || chatEditing || !desktopInside
                || !(sticky || gamepadWorld(desktopX, desktopY))) {
            parkWorldPointer137();
            return;
        }
        float x = Math.max(0, Math.min(logicalWidth - 1, desktopX));
        // A sticky press may reach the full 480 height; otherwise y stays above cameraBottom(x).
        // For example, with a width of 640, x is clamped to 0..639, and at zoom 1.5 x=300 is sent
        // as 200.
        float y = Math.max(0, Math.min((sticky ? 480f : cameraBottom(x)) - 1f, desktopY));
        NativeBridge.command(0, (int) (x / zoom), (int) (y / zoom), 0, 0);
    }

    private void desktopPrimary(boolean press, long time) {
        if (press) {
            // This runs on every press, including presses rejected just below.
            syncSelectionOcclusion113(true);
        }
        if (press) {
            if (!desktopInside || pendingScreen != null)
                return;
            desktopDownAt = time;
            desktopPage = page;
            desktopModal = modal;

            if (!profileEditing && !chatEditing && gamepadWorld(desktopX, desktopY)) {
                desktopPrimary = "world";
                // A double click is a world click within 300 ms and 6 units of the last one.
                // Clearing the time after a double makes a third click a single again: clicks at
                // 1000 and 1250 count 2, and one at 1400 counts 1.
                int count = desktopLastClickAt > 0 && time - desktopLastClickAt <= 300
                        && Math.hypot(desktopX - desktopLastClickX, desktopY - desktopLastClickY) <= 6.0
                                ? 2
                                : 1;
                desktopLastClickAt = count == 2 ? 0 : time;
                desktopLastClickX = desktopX;
                desktopLastClickY = desktopY;
                desktopClicks = count;
                NativeBridge.command(33, 1, 1, count, 0);
                desktopNativeButtons |= MotionEvent.BUTTON_PRIMARY;
                return;
            }
            // A click outside the world breaks a pending double-click.
            desktopLastClickAt = 0;
            // On-screen buttons take priority over the minimap and HUD under them.
            boolean widgetInput = false;
            for (Button button : buttons) {
                if (button.rect.contains(desktopX, desktopY)) {
                    widgetInput = true;
                    break;
                }
            }
            // While text is being edited, clicks outside any button are dropped.
            if (!widgetInput && (profileEditing || chatEditing)) {
                desktopPrimary = "";
                return;
            }
            // In game with no modal, clicks that miss every button never reach touch handling.
            if (!widgetInput && activeGame && page.equals("game") && modal.isEmpty() && hud != null) {
                if (hud.minimap.contains(desktopX, desktopY)) {
                    desktopPrimary = "mini";
                    mini(desktopX, desktopY, false);
                    return;
                }
                desktopHudHit = hud.hit(desktopX, desktopY);
                if (desktopHudHit != null) {
                    desktopPrimary = "hud";
                    return;
                }
                desktopPrimary = "";
                return;
            }

            desktopPrimary = "ui";
            desktopTouch(MotionEvent.ACTION_DOWN, time);
            return;
        }

        if (desktopPrimary.equals("world")
                && (desktopNativeButtons & MotionEvent.BUTTON_PRIMARY) != 0) {
            NativeBridge.command(33, 0, 1, desktopClicks, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_PRIMARY;
        } else if (desktopPrimary.equals("ui"))
            desktopTouch(MotionEvent.ACTION_UP, time);
        else if (desktopPrimary.equals("hud"))
            if (desktopHudHit != null && desktopHudHit.rect.contains(desktopX, desktopY))
                activateDesktopHud(desktopHudHit);
        // Every release clears the press kind and HUD hit, whichever branch ran.
        desktopPrimary = "";
        desktopHudHit = null;
    }

    private void desktopSecondary() {
        if (profileEditing
                || chatEditing
                || !desktopInside
                || !activeGame
                || !page.equals("game")
                || !modal.isEmpty()
                || pendingScreen != null) {
            return;
        }
        String currentPrompt = NativeBridge.text(0);
        // In targeting or placement, a right click cancels instead of being forwarded as a world
        // click.
        if (DesktopControls.targetingCursor(NativeBridge.value(0, 0))
                || currentPrompt.startsWith("Build\t")
                || currentPrompt.startsWith("Advanced Build\t")
                || placement) {
            // A right click cancels a targeting prompt or building placement.
            NativeBridge.command(2, 27, 41, 0, 0);
            placement = false;
            commandHover.cancel();
            return;
        }
        if (hud != null && hud.minimap.contains(desktopX, desktopY)) {
            mini(desktopX, desktopY, true);
            return;
        }
        if (gamepadWorld(desktopX, desktopY)) {
            NativeBridge.command(33, 1, 3, 1, 0);
            desktopNativeButtons |= MotionEvent.BUTTON_SECONDARY;
        }
    }

    private void centerPortrait(int unit) {
        // Every scroll source is reset first, so no motion still in progress moves the camera off
        // the centred unit.
        cameraPan.reset();
        eudDesktopScroll102.reset();
        eudTouchScroll102.reset();
        eudPadScroll102.reset();
        NativeBridge.command(36, unit, 0, 0, 0);
    }

    private void activateDesktopHud(NativeHud.Hit hit) {
        if (hit.centerUnit > 0)
            centerPortrait(hit.centerUnit);
        else if (hit.terrainToggle) {
            sfx("button");
            NativeBridge.command(8, NativeBridge.value(14,
                    0) == 0 ? 1 : 0, 0, 0, 0);
        } else if (hit.unload >= 0)
            NativeBridge.command(24, hit.unload, 0, 0, 0);
        else if (hit.more)
            hud.page++;
        else if (hit.help != null) {
            hint = hit.help;
            hintUntil = clock + 3600;
        } else if (hit.selectUnit >= 0)
            NativeBridge.command(14, hit.selectUnit, 0, 0, 0);
        else {
            sfx("button");
            if (hit.cancel >= 0)
                NativeBridge.command(7, hit.cancel, 0, 0, 0);
            else if (hit.fields != null) {
                // When the card command handles the hit, the hint and key command are skipped.
                if (activateCardCommand105(hit))
                    return;
                String[] activation = hit.fields;
                hud.gridHotkeys = desktopSettings.gridHotkeys;
                hint = activation[2].equals("0") ? hud.hint(hit) : "";
                hintSupplyRace = NativeHud.number(activation, 15, hud.race);
                hintUntil = clock + 2400;
                char command = activation[0].charAt(0);
                NativeBridge.command(2, command,
                        command == 27 ? 41 : 0, 0, 0);
                renderWorld132(world, 0, clock);
            }
        }
    }

    private void desktopTouch(int mouseAction, long time) {
        float scale = physicalScale();
        // This maps logical coordinates back to physical pixels in the centred letterbox. For
        // example, with a physical width of 1920, a logical width of 640 and scale 2, originX is
        // 320 and desktopX 100 becomes 520.
        float originX = (physicalWidth - logicalWidth * scale) / 2f;
        float originY = (physicalHeight - 480f * scale) / 2f;
        MotionEvent synthetic = MotionEvent.obtain(desktopDownAt, time, mouseAction,
                desktopX * scale + originX, desktopY * scale + originY, 0);
        try {
            touch(synthetic);
        } finally {
            synthetic.recycle();
        }
    }

    private void desktopWheel(float ticks) {
        // Wheel ticks are subtracted, so scrolling up lowers an offset. Each list is clamped to
        // 0..max.
        if (!desktopInside || pendingScreen != null || ticks == 0)
            return;
        listVelocity = 0;
        if (modal.equals("map-details") && new MapDetailsLayout(logicalWidth).panel.contains(desktopX, desktopY))
            scrollMapDetails(-ticks * mapDetailsLineHeight * 3f);
        else if (modal.equals("missions") && missionViewport.contains(desktopX, desktopY))
            missionOffset = Math.max(0,
                    Math.min(missionMaxOffset(), missionOffset - ticks * 57f));
        else if (modal.isEmpty() && page.equals("custom") && mapViewport.contains(desktopX, desktopY))
            mapOffset = Math.max(0,
                    Math.min(mapMaxOffset(), mapOffset - ticks * 66f));
        else if (modal.isEmpty() && page.equals("replays") && replayListBounds().contains(desktopX, desktopY))
            replayOffset = Math.max(0,
                    Math.min(replayMaxOffset(), replayOffset - ticks * 66f));
        else if (modal.isEmpty() && page.equals("registry") && profileViewport.contains(desktopX, desktopY))
            profileOffset = Math.max(0,
                    Math.min(Math.max(0, profiles.size() - 9) * 23, profileOffset - ticks * 69));
        else {
            if (modal.isEmpty() && page.equals("briefing")) {
                NativeGlue briefing = glue;
                if (briefing != null) {
                    // 65526: the briefing's scrolling text panel.
                    NativeArt.Widget scrollPanel = briefing.layout.get(65526);
                    if (scrollPanel != null && scrollPanel.rect().contains(desktopX, desktopY)) {
                        // The scroll position is also stored as the manual position, and is held
                        // for 2500 clock units.
                        briefScroll = briefManual = Math.max(0f, Math.min(briefScrollLimit(scrollPanel),
                                briefScroll - ticks * 57f));
                        briefManualUntil = clock + 2500;
                    }
                    // On the briefing page with glue present, the wheel never falls through to
                    // zoom, even outside the panel.
                    return;
                }
            }
            if (allowZoom && desktopSettings.wheelZoom && !profileEditing && !chatEditing
                    && gamepadWorld(desktopX, desktopY) && desktop.buttons == 0) {
                float finite = ZoomPolicy113.limit(allowZoom, zoom + ticks * 0.1f);
                // Resize and save happen only when the limit actually changed the zoom.
                if (finite != zoom) {
                    zoom = finite;
                    resizeWorld();
                    saveSettings();
                    desktopCursor();
                }
            }
        }
    }

    boolean handleDesktopKey(KeyEvent event) {
        // Mouse back presses are always consumed here.
        if (DesktopControls.mouseBack(event))
            return true;
        if (!DesktopControls.keyboard(event) || profileEditing || chatEditing)
            return false;
        int code = event.getKeyCode();
        int character = DesktopControls.symbol(code, event.getUnicodeChar());
        // Only key down and key up are handled; other actions go back to the caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP)
            return false;
        // Keys that carry no symbol pass only if they are a mapped virtual key, a modifier or
        // camera key, F10, or a scroll key in map details.
        if (character == 0
                && (eudInput95 == null || DesktopControls.virtualKey95(code) < 0)
                && !DesktopControls.modifierKey(code)
                && !DesktopControls.cameraKey(code)
                && code != KeyEvent.KEYCODE_F10
                && (!modal.equals("map-details") || !mapDetailsScrollKey(code)))
            return false;
        boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean shift = event.isShiftPressed(), ctrl = event.isCtrlPressed();
        int repeatCount = event.getRepeatCount();
        int device = event.getDeviceId();
        // The handler runs later, so it captures plain values rather than the event.
        enqueue(() -> desktopKey(code, character, pressed, repeatCount, device, shift, ctrl));
        return true;
    }

}
