/*
 * Packs three byte arrays into one buffer and reads them back. encode writes a fixed marker int,
 * then each array as a big-endian length followed by its bytes. decode checks the marker, each
 * length's range and that no bytes remain. The size bounds make the largest valid buffer exactly
 * LIMIT bytes.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MatchSnapshot {
    /**
     * Equals 16 header bytes (marker plus three lengths) plus 67076080 + 16384 + 16384, the
     * largest allowed part sizes.
     */
    static final int LIMIT = 67108864;
    final byte[] state, first, second;

    MatchSnapshot(byte[] state, byte[] first, byte[] second) {
        this.state = state;
        this.first = first;
        this.second = second;
    }

    byte[] encode() throws IOException {
        if (state == null || state.length < 40
                || state.length > 67076080
                || first.length > 16384
                || second.length > 16384) {
            throw new IOException("Invalid multiplayer save");
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(1329746765);
        for (byte[] part : new byte[][]{state, first, second}) {
            out.writeInt(part.length);
            out.write(part);
        }
        return raw.toByteArray();
    }

    static MatchSnapshot decode(byte[] data) throws IOException {
        // 56 is the 16 header bytes plus the 40-byte minimum state.
        if (data == null || data.length < 56
                || data.length > LIMIT) {
            throw new IOException("Invalid multiplayer save size");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != 1329746765) {
            throw new IOException("Not a multiplayer save");
        }
        byte[][] parts = new byte[3][];
        for (int i = 0; i < 3; i++) {
            int length = in.readInt();
            // State must be 40 to 67076080 bytes and the other parts at most 16384. Checking
            // available() rejects a length past the buffer's end before allocating.
            if (length < (i == 0 ? 40 : 0)
                    || length > (i == 0 ? 67076080
                    : 16384)
                    || length > in.available()) {
                throw new IOException("Truncated multiplayer save");
            }
            parts[i] = new byte[length];
            in.readFully(parts[i]);
        }
        // Leftover bytes after the third part are rejected, so the buffer must match the layout
        // exactly.
        if (in.available() != 0) throw new IOException("Unexpected saved data");
        return new MatchSnapshot(parts[0], parts[1], parts[2]);
    }
}
