/*
 * Declares the native extract entry point of the stardroid_archive library, which loads once when
 * the class initializes, and the Callback interface passed to extract.
 */
package org.welvitec.androidtest;

import java.io.IOException;

final class NativeArchive {
    static {
        System.loadLibrary("stardroid_archive");
    }

    interface Callback {
        boolean progress(long written, long total) throws IOException;

        boolean accept(String name, long size) throws IOException;
    }

    private NativeArchive() {
    }

    static native int extract(String[] roots, String destination, long limit,
            long required, int firstCodePage, Callback callback) throws IOException;
}
