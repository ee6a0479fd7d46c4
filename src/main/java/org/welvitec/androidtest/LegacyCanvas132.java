/*
 * Holds its own copy of a display Surface for drawing frames on the thread that built it. The
 * cycle is to lock a canvas, draw, and unlock to post, then close once to release the copy;
 * lockCanvas, unlockCanvas and close each check the calling thread first.
 */
package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.os.Parcel;
import android.view.Surface;

final class LegacyCanvas132 implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private Surface surface;

    LegacyCanvas132(Surface source) {
        // Copy the surface through a Parcel so this object holds its own reference.
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            surface = android.view.Surface.CREATOR.createFromParcel(parcel);
            if (surface == null || !surface.isValid())
                throw new IllegalStateException("CPU display surface is unavailable.");
        } catch (RuntimeException | Error e) {
            // On failure, the partly made copy is released, and any error from that release is
            // attached to the original error, which is still thrown.
            try { close(); } catch (RuntimeException | Error suppressed) { e.addSuppressed(suppressed); }
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    private void requireOwner() {
        if (Thread.currentThread() != owner)
            throw new IllegalStateException("CPU display used from the wrong thread.");
    }

    Canvas lockCanvas() {
        requireOwner();
        Surface current = surface;
        if (current == null) throw new IllegalStateException("CPU display is closed.");
        return current.lockHardwareCanvas();
    }

    void unlockCanvas(Canvas canvas) {
        requireOwner();
        surface.unlockCanvasAndPost(canvas);
    }

    @Override public void close() {
        requireOwner();
        Surface toRelease = surface;
        surface = null;
        // Clearing the field before release makes a second close do nothing, and later lockCanvas
        // calls report the display as closed.
        if (toRelease != null) toRelease.release();
    }
}
