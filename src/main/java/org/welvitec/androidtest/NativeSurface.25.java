package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {
    private final MainActivity activity;
    private final ControlSettings controls;

    private boolean activeGame;
    private volatile boolean surface;
    /**
     * Written on the enqueue path but read by the IME callbacks on the UI thread, so both must be
     * volatile.
     */
    private volatile boolean chatEditing, profileEditing;

    private String page, modal;
    private String gesture;
    private final CameraPan cameraPan;
    private final CommandHover commandHover;
    private final EudScroll102 eudDesktopScroll102;
    private final EudScroll102 eudTouchScroll102;
    private final EudChat105 eudChat105;
    private final EudPointer105 eudPointer105;
    private final boolean[] eudTouchHeld95;
    private final DesktopControls desktop;
    private EudInput95 eudInput95;
    private NativeHud hud;
    private RoomMatch nearby;
    private Runnable pendingScreen;
    private Button pressed;
    private String scrollingList;
    private float zoom, lastX, lastY, listVelocity;
    private int placeX, placeY;
    private boolean placement;
    private int commandPercent;
    private int logicalWidth;
    private long lastTapAt;
    private boolean oneShotSelect;
    private boolean replayGame;
    private boolean multiplayerSetup;
    private boolean interruptedPlacement136;
    private String profileDraft;
    private final SpannableStringBuilder profileInput;
    private String chatDraft;
    private final SpannableStringBuilder chatInput;
    private NativeHud.Hit desktopHudHit;
    private boolean desktopCtrl, desktopShift;
    private boolean desktopInside;
    private boolean desktopMouseActive;
    private boolean desktopTextEditing;
    private long desktopLastClickAt;
    private int desktopNativeButtons;
    private int desktopMouseDevice;
    private int desktopKeyboardDevice;
    private String desktopPrimary;
    private String desktopPage;
    private String desktopModal;

    private static final class Button {
        RectF rect;
        int key;
        Runnable action;
        Runnable longAction;
        Consumer<Float> slider;
        String page, modal;
        boolean vertical, enabled, graphicsSwitch, controlGroup, placementButton;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private boolean blockPlacementTouch(int action, float x, float y) {
        if (gesture.equals("placement-blocked")) {
            if (action == MotionEvent.ACTION_UP) gesture = "";
            return true;
        }
        // A drag that wanders onto a placement button is cancelled, unless it is a place, a box,
        // or a press that began on a placement button. Later moves are swallowed until the finger
        // lifts.
        if (action != MotionEvent.ACTION_DOWN &&
                !gesture.equals("place") && !gesture.equals("box") &&
                !(gesture.equals("button") && pressed != null && pressed.placementButton)
                && placementButtonAt(x, y)) {
            commandHover.cancel();
            pressed = null;
            gesture = action == MotionEvent.ACTION_UP ? "" : "placement-blocked";
            return true;
        }
        return false;
    }
    private boolean blockWorldTouch113(int action, float x, float y) {
        if (gesture.equals("ui-blocked")) {
            if (action == MotionEvent.ACTION_UP) gesture = "";
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || !page.equals("game") || !modal.isEmpty() ||
                (!gesture.equals("tap") && !gesture.equals("box") && !gesture.equals("aim")))
            return false;
        // Box drags still inside the 480-high logical area keep going.
        if (gesture.equals("box") && x >= 0 && x < logicalWidth && y >= 0 && y < 480)
            return false;
        if (gamepadWorld(x, y)) return false;
        NativeBridge.command(5, 0, 0, 0, 0);
        // Sends the same command aim() uses, with a point outside the view.
        NativeBridge.command(0, -100, -100, 0, 0);
        oneShotSelect = false;
        lastTapAt = 0;
        // On UP the gesture ends at once. Otherwise the rest of the touch is swallowed.
        gesture = action == MotionEvent.ACTION_UP ? "" : "ui-blocked";
        return true;
    }
    private float cameraBottom(float x) {
        // Bottom of the scrollable view at x. With commandPercent 100 and logicalWidth 640, x
        // below 496 gives 376 and x at 496 or more gives min(376, 354) = 354. The minimap top
        // lowers it further over the minimap's columns.
        float command = logicalWidth - 144 * (commandPercent / 100f) > x ? 376 :
                Math.min(376, 480 - 126 * (commandPercent / 100f));
        return hud == null || x < hud.minimap.left || x > hud.minimap.right ?
                command : Math.min(command, hud.minimap.top);
    }
    private void panCamera(double dx, double dy) {
        cameraPan.drag(dx, dy);
        if (cameraPan.dx != 0 || cameraPan.dy != 0)
            NativeBridge.command(3, cameraPan.dx, cameraPan.dy, 0, 0);
    }
    private void advanceCamera(double seconds) {
        // && binds tighter than ||. Box and aim gestures always edge-scroll; place does only when
        // placement scroll is on and native value 0 reads 2.
        boolean edge = gesture.equals("place") && placement &&
                controls.placementScroll &&
                NativeBridge.value(0, 0) == 2 ||
                gesture.equals("box") || gesture.equals("aim");
        if (!activeGame || !page.equals("game") || !modal.isEmpty() ||
                pendingScreen != null || !edge) {
            cameraPan.stopEdge();
            eudTouchScroll102.reset();
            return;
        }
        double right = EudScroll102.edgeDirection(lastX, logicalWidth, 48, 48);
        double down = EudScroll102.edgeDirection(lastY, cameraBottom(lastX), 48, 24);
        // Clamps the diagonal to unit length. Right 1 and down 1 become about 0.707 each, so
        // corners pan no faster than edges.
        double length = Math.hypot(right, down);
        if (length > 1) {
            right /= length;
            down /= length;
        }
        // When this pan handles the frame, the plain edge scroll is stopped so the camera is not
        // moved twice.
        if (eudTouchScroll102.pan(NativeBridge.value(51, 0) != 0, seconds,
                right, down, zoom, controls.panSpeed)) {
            cameraPan.stopEdge();
            panCamera(eudTouchScroll102.dx, eudTouchScroll102.dy);
            return;
        }
        cameraPan.edge(seconds, lastX, lastY, logicalWidth, cameraBottom(lastX), zoom,
                controls.panSpeed);
        if (cameraPan.dx != 0 || cameraPan.dy != 0)
            NativeBridge.command(3, cameraPan.dx, cameraPan.dy, 0, 0);
    }
    private void aim(float x, float y) {
        placement = true;
        interruptedPlacement136 = false;
        lastX = x;
        lastY = y;
        // placeX stays in 0..round(logicalWidth/zoom)-1, for example 0..319 at width 640 and zoom
        // 2.
        placeX = Math.max(0, Math.min(Math.round(logicalWidth / zoom) - 1,
                Math.round(x / zoom)));
        // The inner max(1, ...) keeps the upper bound at least 1, so the clamp never inverts. The
        // placement offset is divided by physicalScale() before it is subtracted from y.
        placeY = Math.max(1, Math.min(Math.max(1, Math.round(cameraBottom(x) / zoom) - 1),
                Math.round((y - controls.placementOffset / physicalScale()) / zoom)));
        NativeBridge.command(0, placeX, placeY, 0, 0);
    }
    private void mini(float x, float y, boolean drag) {
        RectF map = hud.minimap;
        // A zero-sized minimap would divide by zero below.
        if (map.width() <= 0 || map.height() <= 0) return;
        // Each native value is floored at 1 and multiplied by 32. A value of 128 gives 4096, and
        // the point is clamped to 0..4095.
        int width = Math.max(1, NativeBridge.value(9, 0)) * 32;
        int height = Math.max(1, NativeBridge.value(10, 0)) * 32;
        NativeBridge.command(37, Math.max(0, Math.min(width - 1,
                (int) ((x - map.left) / map.width() * width))),
                Math.max(0, Math.min(height - 1, (int) ((y - map.top) / map.height() * height))),
                drag ? 1 : 0, 0);
    }
    void back() {
        enqueue(() -> {
            // Checked in priority order: profile dialog, then chat. While a screen change is
            // pending, back does nothing.
            if (profileEditing || modal.startsWith("profile-")) cancelProfileDialog();
            else if (chatEditing) closeChat();
            else if (pendingScreen != null) return;
            else if (!modal.isEmpty()) modalBack();
            else if (page.equals("game")) {
                String production = NativeBridge.text(0);
                cancelGesture();
                // If this holds, native command 2 is sent and placement is cleared instead of
                // opening the menu.
                if (NativeBridge.value(0, 0) > 0 || production.startsWith("Build\t") ||
                        production.startsWith("Advanced Build\t") ||
                        (!replayGame && NativeBridge.value(62, 0) != 0)) {
                    NativeBridge.command(2, 27, 41, 0, 0);
                    placement = false;
                } else openMenu();
            } else if (page.equals("briefing")) cancelBriefingMission140();
            else if (page.equals("results")) navigate(() -> nextMission());
            else if (page.equals("movie")) finishCinematic();
            else if (page.equals("story")) nextStory();
            else if (page.equals("title")) showMain();
            else if (page.equals("campaign")) navigate(() -> showRegistry());
            else if (page.equals("registry")) navigate(() -> showMain());
            else if (page.equals("replays")) navigate(() -> showCampaign());
            else if (page.equals("custom")) navigate(multiplayerSetup ?
                    () -> showNearby() : () -> showCampaign());
            else if (page.equals("nearby")) navigate(() -> showMain());
            else activity.runOnUiThread(activity::requestAppOptions);
        });
    }
    private void drawGameChat96(Canvas canvas) {
        if (!chatEditing || hud == null || !modal.isEmpty()) return;
        float width = Math.min(488, logicalWidth - 24);
        float left = (logicalWidth - width) / 2;
        panel(canvas, left, 276, width, 64);
        if (eudChatGame101() && nearby != null && !nearby.closed)
            menuActionButton(canvas, "To: " + eudChat105.label(), left + 8, 280, 148, 22,
                    this::cycleEudChat105, true);
        else uiLine(canvas, "Message", hud.small, left + 12, 281, (int) width - 60, 20, 0, 2);
        menuActionButton(canvas, "X", left + width - 40, 280, 28, 22, this::closeChat, true);
        String preview = chatDraft + "|";
        // Trims whole code points from the front so a surrogate pair is never split. The trailing
        // "|" cursor always survives.
        while (preview.length() > 1 && hud.small.measure(preview) > (int) width - 108)
            preview = preview.substring(Character.charCount(preview.codePointAt(0)));
        uiLine(canvas, preview, hud.small, left + 12, 307, (int) width - 100, 24, 0, 4);
        add(new RectF(left + 8, 304, left + width - 84, 334), this::openChat, true);
        menuActionButton(canvas, "Send", left + width - 80, 306, 68, 24, this::sendChat,
                !chatDraft.trim().isEmpty());
    }
    private boolean soloEudChat96() {
        return nearby == null && activeGame && !replayGame && page.equals("game") &&
                eudInput95 != null;
    }
    private boolean eudChatGame101() {
        return activeGame && !replayGame && page.equals("game") && eudInput95 != null;
    }
    private void cycleEudChat105() {
        // Recipient cycling applies only while chat is open in an EUD game with an open room.
        if (!chatEditing || !eudChatGame101() || nearby == null || nearby.closed) return;
        int players = NativeBridge.value(57, 0);
        eudChat105.cycle(players);
        NativeBridge.command(45, eudChat105.mode(), eudChat105.mask(players), 0, 0);
    }
    private void openChat() {
        // Chat needs an open room, or a solo game with EUD input.
        if ((nearby == null || nearby.closed) && !soloEudChat96()) return;
        if (!chatEditing) {
            // Pending EUD input is cleared before chat takes the keyboard.
            clearEudInput95();
            chatEditing = true;
            if (eudChatGame101()) {
                if (nearby != null && !nearby.closed) {
                    int players = NativeBridge.value(57, 0);
                    eudChat105.validate(players);
                    NativeBridge.command(45, eudChat105.mode(), eudChat105.mask(players), 0, 0);
                } else {
                    NativeBridge.command(42, 1, 0, 0, 0);
                }
            }
        }
        // InputMethodManager calls go to the UI thread.
        activity.runOnUiThread(() -> showTextKeyboard(chatInput));
    }
    private void showTextKeyboard(SpannableStringBuilder editor) {
        setFocusableInTouchMode(true);
        requestFocus();
        Selection.setSelection(editor, editor.length());
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        if (input != null) {
            input.restartInput(this);
            input.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    private void closeChat() {
        // Command 42 with 0 is sent only when this call actually ends editing, so repeated closes
        // send nothing more.
        boolean owner = chatEditing;
        chatEditing = false;
        if (owner && eudChatGame101())
            NativeBridge.command(42, 0, 0, 0, 0);
        activity.runOnUiThread(() -> {
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
        });
    }
    private void publishChatInput() {
        // The string is snapshotted before enqueue for the same reason as in changed().
        String message = RoomProtocol.chat(chatInput.toString());
        enqueue(() -> chatDraft = message);
    }
    private void sendChat() {
        String message = RoomProtocol.chat(chatDraft);
        // A message that RoomProtocol.chat reduces to empty is not sent. In game it only closes
        // chat.
        if (message.isEmpty()) {
            if (page.equals("game")) closeChat();
            return;
        }
        if (eudChatGame101())
            NativeBridge.eudChat(message.getBytes(StandardCharsets.UTF_8));
        else if (nearby == null || nearby.closed) return;
        else nearby.say(message);
        chatDraft = "";
        activity.runOnUiThread(() -> {
            chatInput.clear();
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            // Restarting input makes the IME drop text it still holds for the cleared buffer.
            if (input != null) input.restartInput(this);
        });
        if (page.equals("game")) closeChat();
    }
    @Override
    public boolean onCheckIsTextEditor() {
        return chatEditing || profileEditing;
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        if (!chatEditing && !profileEditing) return null;
        boolean nameField = profileEditing;
        SpannableStringBuilder input = nameField ? profileInput : chatInput;
        info.inputType = InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        info.imeOptions = (nameField ? EditorInfo.IME_ACTION_DONE :
                EditorInfo.IME_ACTION_SEND) | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        info.initialSelStart = info.initialSelEnd = input.length();
        // Every edit below funnels through changed(), which trims the text and copies it to the
        // queue-side draft.
        return new BaseInputConnection(this, true) {
            @Override
            public Editable getEditable() {
                return input;
            }
            private void changed() {
                // Limits are in UTF-16 chars: 24 for the profile name, 180 for chat. Excess typing
                // or pasting is cut from the end.
                int limit = nameField ? 24 : 180;
                if (input.length() > limit) input.delete(limit, input.length());
                if (nameField) {
                    // The text is captured here on the UI thread, so the queued write never reads
                    // the builder while the IME is editing it.
                    String text = input.toString();
                    enqueue(() -> profileDraft = text);
                } else publishChatInput();
            }
            @Override
            public boolean commitText(CharSequence text, int position) {
                boolean result = super.commitText(text, position);
                changed();
                return result;
            }
            @Override
            public boolean setComposingText(CharSequence text, int position) {
                boolean result = super.setComposingText(text, position);
                changed();
                return result;
            }
            @Override
            public boolean deleteSurroundingText(int before, int after) {
                boolean result = super.deleteSurroundingText(before, after);
                changed();
                return result;
            }
            @Override
            public boolean finishComposingText() {
                boolean result = super.finishComposingText();
                changed();
                return result;
            }
            @Override
            public boolean performEditorAction(int action) {
                if (action == EditorInfo.IME_ACTION_SEND ||
                        action == EditorInfo.IME_ACTION_DONE) {
                    // The confirm or send runs on the queue, not on the IME thread.
                    enqueue(nameField ? NativeSurface.this::confirmProfileDialog :
                            NativeSurface.this::sendChat);
                    return true;
                }
                return super.performEditorAction(action);
            }
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down is forwarded. Key-up and other actions report handled so they do
                // not fall through.
                return event.getAction() != KeyEvent.ACTION_DOWN ||
                        onKeyDown(event.getKeyCode(), event);
            }
        };
    }
    void resetGamepadInput() {
        enqueue(this::resetGamepad);
    }
    void resetDesktopInput() {
        enqueue(() -> {
            clearEudInput95();
            resetDesktop(true);
        });
    }
    private void resetDesktop(boolean clearInside) {
        eudDesktopScroll102.reset();
        if (activeGame && !replayGame && eudInput95 != null)
            eudPointer105.release(this::eudPointerEvent105);
        // Read before desktopKeyboardDevice is reset below.
        boolean touchedWorld = desktopMouseActive || desktopKeyboardDevice != -1;
        int[] keys = desktop.releaseKeys();
        if (activeGame && !replayGame && eudInput95 != null) {
            for (int key : keys) {
                int virtual = DesktopControls.virtualKey95(key);
                // Keys also held by touch are not released, so the touch hold stays in effect.
                if (virtual >= 0 && !eudTouchHeld95[virtual])
                    NativeBridge.command(38, virtual, 0, 0, 0);
            }
        }
        // Taken before releaseButtons() so the buttons just released still count.
        boolean sentKey = keys.length > 0 || desktop.buttons != 0 ||
                desktopNativeButtons != 0 || desktopShift || desktopCtrl;
        desktop.releaseButtons();
        // UI gesture state is cleared only when the desktop pointer owned it. A touch gesture is
        // left alone.
        if (desktopPrimary.equals("ui")) {
            pressed = null;
            gesture = "";
            scrollingList = "";
            listVelocity = 0;
        }
        desktopPrimary = "";
        desktopHudHit = null;
        desktopNativeButtons = 0;
        desktopCtrl = desktopShift = false;
        desktopKeyboardDevice = -1;
        desktopLastClickAt = 0;
        // Command 34 is sent only in a game, after something was held, or when clearing a pointer
        // or keyboard that had been active.
        if ((sentKey || clearInside && touchedWorld) && activeGame)
            NativeBridge.command(34, 0, 0, 0, 0);
        if (clearInside) {
            desktopInside = false;
            desktopMouseActive = false;
            desktopMouseDevice = -1;
            updateHover(0, 0, true);
        }
        // Records the page, modal and text-edit state current at this reset.
        desktopPage = page;
        desktopModal = modal;
        desktopTextEditing = profileEditing || chatEditing;
    }
    private void syncDesktopModifiers(boolean shift, boolean ctrl) {
        // Outside a modal-free game nothing is sent and the stored flags stay unchanged, so the
        // next call in game sends any difference.
        if (!activeGame || !page.equals("game") || !modal.isEmpty()) return;
        // Only changes are sent. Each modifier goes out as its own command with its own code.
        if (desktopShift != shift) {
            NativeBridge.command(32, shift ? 1 : 0, 0, 225, 0);
            desktopShift = shift;
        }
        if (desktopCtrl != ctrl) {
            NativeBridge.command(32, ctrl ? 1 : 0, 0, 224, 0);
            desktopCtrl = ctrl;
        }
    }
    boolean handleDesktopMotion(MotionEvent event) {
        // Stylus input is left to the touch path even when its source counts as a mouse.
        if (!DesktopControls.mouseSource(event.getSource()) ||
                event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
            return false;
        int action = event.getActionMasked();
        // Only these actions are taken over. Anything else returns false so the view's normal
        // handling still sees it.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_HOVER_MOVE &&
                action != MotionEvent.ACTION_BUTTON_PRESS &&
                action != MotionEvent.ACTION_BUTTON_RELEASE &&
                action != MotionEvent.ACTION_SCROLL &&
                action != MotionEvent.ACTION_HOVER_ENTER &&
                action != MotionEvent.ACTION_HOVER_EXIT &&
                action != MotionEvent.ACTION_CANCEL) return false;
        // Android recycles the event once dispatch returns, so the queued handler gets its own
        // copy. The copy is recycled in finally even if desktopMotion throws.
        MotionEvent copy = MotionEvent.obtain(event);
        enqueue(() -> {
            try {
                desktopMotion(copy);
            } finally {
                copy.recycle();
            }
        });
        return true;
    }
}
