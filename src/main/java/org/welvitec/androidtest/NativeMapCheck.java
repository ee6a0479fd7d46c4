/*
 * Checks map bytes by parsing them with NativeMapInfo, and for melee also requires the parsed map
 * to be melee compatible.
 */
package org.welvitec.androidtest;

import java.io.IOException;

/** Validates map data through NativeMapInfo. */
final class NativeMapCheck {
    /**
     * Little-endian unsigned 16-bit read; offset + 1 must lie inside the array.
     */
    static int u16(byte[] bytes, int offset) { return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8; }
    static void validate(byte[] bytes) throws IOException { NativeMapInfo.parse(bytes); }
    static void validateMelee(byte[] bytes) throws IOException {
        if (!NativeMapInfo.parse(bytes).meleeCompatible) throw new IOException("This map has no start locations. Choose Use Map Settings.");
    }
}
