/*
 * Stand-in (see README.md) for the GLES presenter of the native engine libwelvitec behind
 * GpuPresenter132, which is not rebuilt: this Robolectric shadow has no GPU context to offer, so
 * nativeOpen answers 0 ("GPU display is unavailable") and the game view draws on its CPU canvas,
 * as on a device without EGL. The other methods are reached only with an open handle.
 */
package org.welvitec.androidtest;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.welvitec.androidtest.GpuPresenter132", isInAndroidSdk = false)
public class ShadowGpuPresenter132 {
    @Implementation protected static long nativeOpen(Surface output) { return 0; }
    @Implementation protected static void nativeClose(long handle) {}
    @Implementation protected static int nativeTexture(long handle) { return 0; }
    @Implementation protected static void nativeMakeCurrent(long handle) {}
    @Implementation protected static void nativePresent(long handle, float[] transform, boolean stencil,
            int width, int height, boolean scaleChanged, boolean hd) {}
    @Implementation protected static void nativeReleaseWorld(long handle) {}
    @Implementation protected static void nativeTrimHdResources(long handle) {}
    @Implementation protected static boolean nativeFrameGpu(int command, double speed) { return false; }
    @Implementation protected static String nativeRendererError() { return ""; }
}
