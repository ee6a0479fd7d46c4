/*
 * Deflates map bytes for nearby transfer only when that pays, and inflates them back to exactly
 * the declared length. The caller passes the declared length and the compressed flag to decode.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class NearbyMapCodec {
    static byte[] encode(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED); try {
            deflater.setInput(raw); deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384];
            while (!deflater.finished()) {
                int produced = deflater.deflate(buffer);
                // Gives up and returns the raw array once the output would come within 256 bytes
                // of the raw size, or when deflate produces nothing.
                if (produced <= 0 || out.size() + produced >= raw.length - 256) return raw;
                out.write(buffer, 0, produced);
            }
            // A saving of at least 10% is required: 1000 raw bytes are sent compressed only at 900
            // bytes or fewer. When it does not pay, the same raw array object is returned.
            return out.size() <= raw.length * 9L / 10 ? out.toByteArray() : raw;
        } finally { deflater.end(); }
    }

    static byte[] decode(byte[] packed, int expectedLength, boolean compressed) throws IOException {
        return decode(packed, expectedLength, compressed, 32 << 20);
    }

    /**
     * The declared length must be 8 bytes to fileLimit, and uncompressed data must match it
     * exactly.
     */
    static byte[] decode(byte[] packed, int expectedLength, boolean compressed, int fileLimit) throws IOException {
        if (expectedLength < 8 || expectedLength > fileLimit || packed == null ||
                packed.length < 1 || packed.length > fileLimit) throw new IOException("Invalid nearby map size");
        if (!compressed) {
            if (packed.length != expectedLength) throw new IOException("Map length differs"); return packed;
        }
        Inflater inflater = new Inflater(); byte[] result = new byte[expectedLength]; int offset = 0; try {
            inflater.setInput(packed);
            while (offset < expectedLength && !inflater.finished()) {
                int read = inflater.inflate(result, offset, expectedLength - offset);
                // A zero return means the inflater needs more input or a dictionary, so the loop
                // stops and the checks below reject the result.
                if (read == 0) break; offset += read;
            }
            // Rejects output shorter than declared, a stream that has not ended (it holds more
            // than declared) and trailing bytes after the stream's end.
            if (offset != expectedLength || !inflater.finished() || inflater.getRemaining() != 0)
                throw new IOException("Compressed map is truncated or exceeds its declared size");
            return result;
        } catch (DataFormatException e) { throw new IOException("Invalid compressed map", e); }
        finally { inflater.end(); }
    }
}
