/*
 * Shows a title screen with imported artwork in a full-size ImageView. Over it, a caption is drawn
 * inside a 640x480 scene scaled to fit the view. Until `ready()` the caption reads "Loading…" and
 * blinks. After that it reads "Tap to continue", and a touch, a confirming key or `performClick`
 * runs `continueToMenu` exactly once. `presentArtwork200` starts the blink clock and queues a
 * callback that is posted after the next draw. `foreground202` enables or disables input and drops
 * any half-finished press.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Title screen that shows the imported artwork with a loading prompt and continues to the menu
 * once it is ready and confirmed.
 */
final class LaunchTitle199 extends FrameLayout {
    /**
     * The loading text shows for the first 750 ms of each 1500 ms cycle and is hidden for the
     * rest.
     */
    private static final int LOADING_PHASE_MS = 750;

    private final Runnable continueToMenu;
    private final ImageView importedArtwork;
    private final Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NativeArt.Font caption;
    private String message;
    private boolean ready;
    /**
     * Once set, neither `ready()` nor any input can act again.
     */
    private boolean consumed;
    private boolean artworkPresented;
    private long loadingStarted;
    private Runnable firstFrame;
    /**
     * Holds the key code armed on key-down, or 0 when nothing is armed.
     */
    private int readyKey = 0;
    private boolean touchStartedReady;

    LaunchTitle199(Context context, Runnable continueToMenu) {
        super(context);
        this.continueToMenu = continueToMenu;
        setBackgroundColor(Color.BLACK);
        setFocusableInTouchMode(true);
        setClickable(true);
        setSoundEffectsEnabled(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        importedArtwork = new ImageView(context);
        importedArtwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
        importedArtwork.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(importedArtwork, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        fallback.setColor(0xffa4b4f8);
        fallback.setTextSize(16f);
        fallback.setTextAlign(Paint.Align.CENTER);
        updateText();
    }

    void setCaption201(NativeArt.Font font) {
        caption = font;
        invalidate();
    }

    private void updateText() {
        message = PortText.text(ready ? "Tap to continue" : "Loading…");
        setContentDescription(message);
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Fit a centered 640x480 scene into the view.
        float scale = Math.min(getWidth() / 640f, getHeight() / 480f);
        if (artworkPresented && scale > 0f) {
            int save = canvas.save();
            canvas.translate((getWidth() - 640f * scale) / 2f,
                    (getHeight() - 480f * scale) / 2f);
            canvas.scale(scale, scale);
            // Example: 2000 ms after start, phase is 500, so the text is drawn and the next redraw
            // is in 250 ms. At phase 1000 the text is hidden and the redraw comes in 500 ms.
            long phase = (SystemClock.uptimeMillis() - loadingStarted) % 1_500L;
            boolean animateLoading = !ready && isEnabled();
            // When ready or disabled, the text is always drawn and no redraw is scheduled.
            if (!animateLoading || phase < LOADING_PHASE_MS) {
                NativeArt.Font font = caption;
                // Paint ascent is negative, so subtracting it puts the top of the fallback text
                // near y 440.
                if (font != null) font.draw(canvas, message, 80f, 440f, 480, 1, 2, 0);
                else canvas.drawText(message, 320f, 440f - fallback.ascent(), fallback);
            }
            if (animateLoading) {
                postInvalidateDelayed(phase < LOADING_PHASE_MS
                        ? LOADING_PHASE_MS - phase : 1_500L - phase);
            }
            canvas.restoreToCount(save);
        }
        // Checked after drawing, so the callback is posted only once a frame has been drawn, and
        // it runs once.
        Runnable action = firstFrame;
        if (action != null) {
            firstFrame = null;
            post(action); // Runs after the artwork frame has been drawn.
        }
    }

    void presentArtwork200(Bitmap artwork, Runnable afterPresented) {
        // A null or recycled bitmap keeps the current image, but the caption is still presented.
        if (artwork != null && !artwork.isRecycled()) {
            importedArtwork.setImageBitmap(artwork);
        }
        loadingStarted = SystemClock.uptimeMillis();
        artworkPresented = true;
        firstFrame = afterPresented;
        invalidate();
    }

    void ready() {
        if (!ready && !consumed) {
            ready = true;
            updateText();
            // The prompt is drawn on the canvas, so it is also announced for accessibility.
            announceForAccessibility(message);
        }
    }

    void releaseArtwork() {
        importedArtwork.setImageDrawable(null);
    }

    void foreground202(boolean value) {
        setEnabled(value);
        invalidate();
        // Leaving the foreground drops any armed touch or key, so a press started earlier cannot
        // complete afterwards.
        if (!value) {
            cancelPendingInputEvents();
            setPressed(false);
            touchStartedReady = false;
            readyKey = 0;
        }
    }

    // Arm the prompt on touch-down, then let the normal click path complete it.
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Arming is decided only on touch-down, and the rest of the gesture follows that
            // decision. True is returned for every event, so touches never reach views behind.
            touchStartedReady = isEnabled() && ready && !consumed;
        }
        if (!touchStartedReady) return true;
        super.onTouchEvent(event);
        return true;
    }

    boolean handleKey199(KeyEvent event) {
        int code = event.getKeyCode();
        // System keys stay with Android, except DPAD_CENTER, which confirms the prompt.
        if (event.isSystem() && code != KeyEvent.KEYCODE_DPAD_CENTER) return false;
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_SPACE) {
            // Key repeats are ignored so that holding a key cannot re-arm it. Key-up confirms only
            // for the same code and only if the event was not canceled.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                readyKey = isEnabled() && ready && !consumed ? code : 0;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean go = code == readyKey && !event.isCanceled();
                readyKey = 0;
                if (go) performClick();
            }
        }
        // Every non-system key is consumed, even one that does nothing here.
        return true;
    }

    @Override public boolean performClick() {
        // This guard makes `continueToMenu` run at most once, whichever input path triggers it.
        if (!isEnabled() || !ready || consumed) return false;
        consumed = true;
        super.performClick();
        continueToMenu.run();
        return true;
    }
}
