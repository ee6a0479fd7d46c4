/*
 * Moves one map file between room members through a relay, in small framed messages. The side that
 * already has the map answers a REQUEST by streaming 256-byte CHUNKs, 32 at first and then one
 * more per ACK. The receiving side stages chunks in a cache file, accepts them only in order, and
 * at the end checks size, CRC and MD5 before handing the file to the Installer. Every message
 * carries the relay id learned from the first HOST message, and status reports progress to client
 * 0 after each change. No method is synchronised, so calls must not overlap.
 */
package org.welvitec.androidtest;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

/** Chunked, room-scoped exchange of one advertised PC map. */
final class ScrMapTransfer201 implements Closeable {
    interface Sender { void send(int clientId, byte[] message) throws IOException; }
    interface Installer { File install(File staged, String fileName) throws Exception; }

    /**
     * Message types carried in the fourth header byte; status messages use type 0.
     */
    private static final int HOST = 1;
    private static final int REQUEST = 2;
    private static final int ABORT = 3;
    private static final int CHUNK = 4;
    private static final int ACK = 5;
    private static final int ERROR = 6;
    /**
     * Size of outgoing chunks; incoming chunks of up to 512 bytes are accepted.
     */
    private static final int CHUNK_SIZE = 256;
    /**
     * Chunks sent at once for a new request: 32 × 256 = 8 KiB in flight.
     */
    private static final int WINDOW = 32;

    private final long size;
    private final long crc;
    private final String md5;
    private final String name;
    private final File cache;
    private final Installer installer;
    private File installed;
    private File staged;
    private BufferedOutputStream output;
    /**
     * Relay id from the first HOST message; -1 until then, and later messages carrying another id
     * are ignored.
     */
    private int id = -1;
    /**
     * Bytes written to the staged file so far, which is also the only offset accepted for the next
     * chunk.
     */
    private int received;
    /**
     * Client currently being served; -1 when not sending.
     */
    private int recipient = -1;
    private RandomAccessFile source;
    private int sendOffset;
    /**
     * Set after the first checksum failure so the download restarts only once.
     */
    private boolean resumedAfterMismatch;

    ScrMapTransfer201(long size, long crc, String md5, String name, File installed,
            File cache, Installer installer) {
        // A zero size or one above the transfer limit is refused before anything is staged.
        if (size <= 0 || size > ScrRoomMap200.MAX_MAP_FILE_SIZE
                || cache == null || installer == null)
            throw new IllegalArgumentException("Invalid shared map details");
        this.size = size;
        this.crc = crc;
        this.md5 = md5;
        this.name = name;
        this.installed = installed;
        this.cache = cache;
        this.installer = installer;
    }

    File file() { return installed; }

    /**
     * Re-checks the installed file against the expected size and checksums; if it no longer
     * matches, installed becomes null and the next HOST message starts a download.
     */
    void verifyInstalled() throws IOException {
        if (installed != null) installed = ScrRoomMap200.find(
                Collections.singletonList(installed), size, crc, md5);
    }

    int percent() {
        if (installed != null) return 100;
        // Received 1,000 of a 4,000-byte map gives 25; the long multiply avoids int overflow for
        // maps near the size limit.
        return (int) (received * 100L / size);
    }

    void receive(int clientId, byte[] payload, Sender sender) throws IOException {
        // Frame: 'O', a little-endian two-byte count of everything after it, a type byte and a
        // relay-id byte; the count must match exactly.
        ByteBuffer message = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (payload.length < 5 || message.get() != 'O'
                || (message.getShort() & 0xffff) != message.remaining())
            throw new IOException("Invalid PC map message");
        int type = message.get() & 0xff;
        int relay = message.get() & 0xff;

        // A HOST message from client 0 announces the map; its size and CRC must equal the ones
        // this transfer was built for, and the body must end in a zero byte.
        if (type == HOST && clientId == 0) {
            if (message.remaining() < 10 || payload[payload.length - 1] != 0
                    || Integer.toUnsignedLong(message.getInt()) != size
                    || Integer.toUnsignedLong(message.getInt()) != crc)
                throw new IOException("The PC host changed maps. Join the room again.");
            if (id != -1 && id != relay)
                throw new IOException("The PC host replaced the shared map.");
            id = relay;
            if (installed == null && output == null) {
                // Staging needs the map size plus 64 MiB free; a 2 MiB map needs 66 MiB.
                if (cache.getUsableSpace() < size + (64L << 20))
                    throw new IOException("Not enough space to receive the PC map.");
                // Stage the incoming map in the cache until its checksums are verified.
                if (staged == null) staged = File.createTempFile("pc-map-", ".part", cache);
                received = 0;
                output = new BufferedOutputStream(new FileOutputStream(staged));
            }
            status(sender);
            return;
        }
        // Every type other than HOST is bound to the learned relay id.
        if (relay != id) return;
        // Only a side that already has the file serves requests, and only when the body is exactly
        // a recipient byte plus an offset.
        if (type == REQUEST && clientId == 0 && installed != null
                && message.remaining() == 5) {
            int to = message.get() & 0xff;
            int requested = message.getInt();
            // Recipients outside 1–7 or offsets outside the file are ignored rather than failing
            // the transfer.
            if (to < 1 || to > 7
                    || requested < 0 || requested >= size) return;
            // A new request replaces any transfer in progress.
            stopSending();
            source = new RandomAccessFile(installed, "r");
            recipient = to;
            sendOffset = requested;
            // Fill the initial send window.
            for (int i = 0; i < WINDOW && sendOffset < size; i++) sendChunk(sender);
        } else if (type == ACK && clientId == recipient && message.remaining() == 5
                && (message.get() & 0xff) == 0) {
            // Each cumulative ACK up to the bytes already sent releases one more chunk, keeping
            // the window full; an ACK equal to the size ends sending.
            int acknowledged = message.getInt();
            if (acknowledged < 0 || acknowledged > sendOffset) return;
            if (acknowledged == size) { stopSending(); status(sender); }
            else if (sendOffset < size) sendChunk(sender);
        } else if (type == ERROR && clientId == recipient && message.remaining() == 1
                && (message.get() & 0xff) == 0) {
            // The recipient rejected a chunk; stop sending and report.
            stopSending();
            status(sender);
        } else if (type == ABORT && clientId == 0 && installed == null) {
            throw new IOException("The PC host stopped sharing the map.");
        } else if (type == CHUNK) {
            // Chunk body: a zero byte, a four-byte offset, a two-byte length and the data.
            if (message.remaining() < 7 || (message.get() & 0xff) != 0)
                throw new IOException("Invalid PC map chunk");
            int offset = message.getInt();
            int length = message.getShort() & 0xffff;
            if (length == 0 || length > 512 || message.remaining() != length)
                throw new IOException("Invalid PC map chunk length");
            // Only the next expected chunk is written; anything else is rejected.
            if (installed != null || offset != received
                    || (long) received + length > size) {
                // A chunk that is out of order, runs past the size, or arrives after installation
                // is answered with ERROR, which makes the sender stop; status then reports the
                // current count.
                sender.send(clientId, message(ERROR, 1).put((byte) 0).array());
                status(sender);
                return;
            }
            // Data is copied straight from the payload, starting just after the chunk header.
            output.write(payload, message.position(), length);
            received += length;
            // The ACK carries the new cumulative count, which the sender checks against what it
            // has sent.
            sender.send(clientId, message(ACK, 5).put((byte) 0).putInt(received).array());
            if (received == size) finish(sender);
        }
    }

    private void sendChunk(Sender sender) throws IOException {
        // The last chunk is shortened: with size 1,000 and sendOffset 768 the length is 232.
        int length = Math.min(CHUNK_SIZE, (int) size - sendOffset);
        ByteBuffer chunk = message(CHUNK, 7 + length).put((byte) 0)
                .putInt(sendOffset).putShort((short) length);
        source.seek(sendOffset);
        // File data is read directly into the message buffer, just after the header.
        source.readFully(chunk.array(), chunk.position(), length);
        sender.send(recipient, chunk.array());
        sendOffset += length;
    }

    private void stopSending() {
        if (source != null) try { source.close(); } catch (IOException ignored) {}
        source = null;
        recipient = -1;
    }

    private void finish(Sender sender) throws IOException {
        // The stream is closed before verifying so that buffered bytes reach the staged file.
        output.close();
        output = null;
        if (ScrRoomMap200.find(Collections.singletonList(staged),
                size, crc, md5) == null) {
            // Restart the download once on a checksum mismatch; a second mismatch fails.
            if (resumedAfterMismatch)
                throw new IOException("The shared map does not match the PC room.");
            resumedAfterMismatch = true;
            received = 0;
            // Reopening without append truncates the staged file, so the download starts again
            // from offset zero.
            output = new BufferedOutputStream(new FileOutputStream(staged));
        } else {
            try {
                installed = installer.install(staged, name);
                // The installer must return an existing file; a null or missing result is reported
                // as a failure.
                if (installed == null || !installed.isFile()) throw new IOException("Map was not saved");
            } catch (Exception exception) {
                throw new IOException("Cannot open the shared PC map", exception);
            }
        }
        status(sender);
    }

    private ByteBuffer message(int type, int length) {
        // The length field counts the type and relay bytes plus the body, so it is the body length
        // plus 2.
        return ByteBuffer.allocate(5 + length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 'O').putShort((short) (length + 2))
                .put((byte) type).put((byte) id);
    }

    private void status(Sender sender) throws IOException {
        // Status body: a zero byte, state 3 while serving a request or 1 otherwise, then the byte
        // count, which is the full size once installed.
        int state = source != null ? 3 : 1;
        sender.send(0, message(0, 6).put((byte) 0).put((byte) state)
                .putInt(installed != null ? (int) size : received).array());
    }

    /**
     * Releases the source file and the staging stream, then deletes the staged file.
     */
    @Override public void close() {
        stopSending();
        if (output != null) try { output.close(); } catch (IOException ignored) {}
        if (staged != null) staged.delete();
    }
}
