/*
 * Lets the interface be drawn with a hardware Canvas and handed to native GLES: a native context
 * owns a texture, a SurfaceTexture wraps it, and a Surface over that texture supplies the canvas.
 * For each frame the owner thread calls lockCanvas, draws, then calls unlockCanvas, which waits
 * for the frame-available callback, latches the image and keeps its transform for present. Every
 * instance method must run on the thread that constructed the object. close tears everything down
 * and wakes any waiting frame.
 */
package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

/** Draws the interface on a hardware canvas into a SurfaceTexture that native GLES presents. */
final class GpuPresenter132 implements AutoCloseable {
  /**
   * The constructing thread; checkThread rejects calls from any other thread.
   */
  private final Thread owner = Thread.currentThread();
  private final Object frames = new Object();
  private final float[] transform = new float[16];
  private long handle;
  private SurfaceTexture texture;
  private HandlerThread callbacks;
  private Surface canvasSurface;
  private int width, height;
  /**
   * Counts frame-available callbacks and is guarded by frames, which also serves as the wait and
   * notify monitor.
   */
  private long availableFrames;
  private boolean closing;

  GpuPresenter132(Surface output, int initialWidth, int initialHeight) {
    try {
      handle = nativeOpen(output);
      if (handle == 0) throw new IllegalStateException("GPU display is unavailable.");
      texture = new SurfaceTexture(nativeTexture(handle));
      // Callbacks run on their own looper thread, so they can arrive while the owner thread is
      // blocked in unlockCanvas.
      callbacks = new HandlerThread("StarDroid GPU UI frames");
      callbacks.start();
      texture.setOnFrameAvailableListener(updatedTexture -> {
        synchronized (frames) {
          ++availableFrames;
          frames.notifyAll();
        }
      }, new Handler(callbacks.getLooper()));
      resize(initialWidth, initialHeight);
      canvasSurface = new Surface(texture);
    } catch (RuntimeException | Error failure) {
      // close undoes partial construction and skips whatever was not yet created; any failure it
      // raises is attached to the original error.
      try { close(); } catch (RuntimeException | Error closeFailure) { failure.addSuppressed(closeFailure); }
      throw failure;
    }
  }

  private void checkThread() {
    if (Thread.currentThread() != owner)
      throw new IllegalStateException("GPU display used from the wrong thread.");
  }

  private void resize(int width, int height) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("GPU display size is invalid.");
    // Returning early on an unchanged size skips setDefaultBufferSize on frames where nothing
    // changed.
    if (this.width == width && this.height == height) return;
    texture.setDefaultBufferSize(width, height);
    this.width = width;
    this.height = height;
  }

  Canvas lockCanvas(int width, int height) {
    checkThread();
    if (closing || canvasSurface == null)
      throw new IllegalStateException("GPU display is closed.");
    // Bind the native context before recording the frame.
    makeCurrent();
    resize(width, height);
    return canvasSurface.lockHardwareCanvas();
  }

  void unlockCanvas(Canvas canvas) {
    checkThread();
    long previous;
    // The counter is read before posting, so a callback that fires right after the post still
    // changes it and ends the wait.
    synchronized (frames) { previous = availableFrames; }
    canvasSurface.unlockCanvasAndPost(canvas);
    long deadline = SystemClock.uptimeMillis() + 1_000L;
    synchronized (frames) {
      // Waits at most one second in total; closing ends the wait early, and an interrupt restores
      // the thread's flag before failing.
      while (availableFrames == previous && !closing) {
        long wait = deadline - SystemClock.uptimeMillis();
        if (wait <= 0) throw new IllegalStateException("GPU interface frame timed out.");
        try {
          frames.wait(wait);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("GPU interface frame was interrupted.", interrupted);
        }
      }
    }
    // Rebind the native context before latching the posted frame.
    makeCurrent();
    // updateTexImage latches the newest posted buffer into the GL texture of the current context,
    // and the transform it yields is kept for the next present.
    texture.updateTexImage();
    texture.getTransformMatrix(transform);
  }

  void present(boolean stencil, int bufferWidth, int bufferHeight, boolean displayChanged, boolean hdRequested) {
    checkThread();
    nativePresent(handle, transform, stencil, bufferWidth, bufferHeight,
        displayChanged, hdRequested);
  }

  void makeCurrent() { checkThread(); nativeMakeCurrent(handle); }
  void releaseWorld() { checkThread(); nativeReleaseWorld(handle); }
  void trimHdResources() { checkThread(); nativeTrimHdResources(handle); }
  static boolean frame(int command, double speed) { return nativeFrameGpu(command, speed); }
  static String takeRendererError() { return nativeRendererError(); }

  @Override public void close() {
    checkThread();
    // Wakes any frame wait first, then clears each field before releasing it; a second close finds
    // only nulls and a zero handle.
    synchronized (frames) { closing = true; frames.notifyAll(); }
    Surface surface = canvasSurface;
    canvasSurface = null;
    SurfaceTexture externalTexture = texture;
    texture = null;
    HandlerThread callbackThread = callbacks;
    callbacks = null;
    long nativeHandle = handle;
    handle = 0;
    // Nested finally blocks make each release run even when an earlier one throws.
    try {
      if (surface != null) surface.release();
    } finally {
      try {
        if (externalTexture != null) {
          try {
            externalTexture.setOnFrameAvailableListener(null);
          } finally { externalTexture.release(); }
        }
      } finally {
        try {
          if (callbackThread != null) callbackThread.quitSafely();
        } finally {
          if (nativeHandle != 0) nativeClose(nativeHandle);
        }
      }
    }
  }

  private static native long nativeOpen(Surface output);
  private static native void nativeClose(long handle);
  private static native int nativeTexture(long handle);
  private static native void nativeMakeCurrent(long handle);
  private static native void nativePresent(long handle, float[] transform, boolean stencil,
      int width, int height, boolean scaleChanged, boolean hd);
  private static native void nativeReleaseWorld(long handle);
  private static native void nativeTrimHdResources(long handle);
  private static native boolean nativeFrameGpu(int command, double speed);
  private static native String nativeRendererError();
}
