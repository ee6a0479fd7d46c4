/*
 * Stand-in (see README.md): the installed game's font encryption is the game maker's and nothing
 * here gives it. This recognises plain FONT data and treats no data as wrapped, so NativeArt falls
 * back as it already does for a font it can't read.
 */
package org.welvitec.androidtest;

final class ClassicFontCipher {
    static boolean isPlain(byte[] data) {
        return data != null && data.length >= 8 && data[0] == 'F' && data[1] == 'O' && data[2] == 'N' && data[3] == 'T';
    }

    static boolean isWrapped(byte[] data) { return false; }

    static byte[] decodeFont(byte[] data, byte[] key) { throw new IllegalArgumentException("Font encryption is not available"); }
}
