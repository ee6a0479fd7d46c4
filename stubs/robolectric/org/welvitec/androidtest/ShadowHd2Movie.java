/*
 * Stand-in (see README.md) for the WebM decoder of the native engine libwelvitec behind Hd2Movie,
 * which is not rebuilt: this Robolectric shadow decodes nothing. Every file opens as a movie of one
 * 1x1 frame lasting 1 ms, and each decoded frame fills the caller's Bitmap with one plain colour.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.welvitec.androidtest.Hd2Movie", isInAndroidSdk = false)
public class ShadowHd2Movie {
    private static long handles;

    @Implementation protected static synchronized long nativeOpen(String path) { return ++handles; }
    /** Width, height, duration in ms and frame interval in ms. */
    @Implementation protected static int[] nativeInfo(long handle) { return new int[]{1, 1, 1, 1}; }
    @Implementation protected static void nativeFrame(long handle, long time, Bitmap target) {
        target.eraseColor(ShadowNativeBridge.COLOUR);
    }
    @Implementation protected static void nativeClose(long handle) {}
}
