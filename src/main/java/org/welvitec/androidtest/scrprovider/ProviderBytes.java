/*
 * Little-endian integer reads and writes on byte arrays, plus a whole-array append to a stream.
 */
package org.welvitec.androidtest.scrprovider;

import java.io.ByteArrayOutputStream;

final class ProviderBytes {
    private ProviderBytes() {}

    static int readUnsigned16(byte[] value, int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    /**
     * Example: bytes 0x78, 0x56, 0x34, 0x12 read back as 0x12345678.
     */
    static int readInt32(byte[] value, int offset) {
        return readUnsigned16(value, offset)
                | (readUnsigned16(value, offset + 2) << 16);
    }

    static void writeInt16(byte[] value, int offset, int integer) {
        value[offset] = (byte) integer;
        value[offset + 1] = (byte) (integer >>> 8);
    }

    static void writeInt32(byte[] value, int offset, int integer) {
        writeInt16(value, offset, integer);
        writeInt16(value, offset + 2, integer >>> 16);
    }

    static void append(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
