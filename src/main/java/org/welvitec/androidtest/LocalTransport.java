/*
 * Sets up and runs an authenticated, encrypted local link between two devices. The Bluetooth
 * exchange swaps role, Wi-Fi flag and a name, and the host hands a random 32-byte secret to the
 * guest. The Wi-Fi handshake then proves that both sides hold that secret and derives a fresh
 * stream key for the connection. Pipe carries Frames over a byte stream with AES-GCM, using one
 * Codec per direction and separate reader and writer threads. Reliable sits above up to two Pipe
 * lanes: it numbers DATA packets, resends unacknowledged ones whenever a lane is attached or
 * dropped, and hands received packets on in sequence order.
 */
package org.welvitec.androidtest;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LocalTransport {
    static final int VERSION = 1;
    static final int MAGIC = 0x4f42574c;
    static final int DATA = 1;
    static final int ACK = 2;
    static final int CONTROL = 3;
    static final int PING = 4;
    /**
     * Largest payload a frame may carry; encrypted sizes are bounded by MAX + 21, which is 1 type
     * byte plus a 4-byte sequence plus the 16-byte GCM tag.
     */
    static final int MAX = 16410;
    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int length) {
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }
    /**
     * HMAC-SHA256 of value under secret, always 32 bytes.
     */
    static byte[] mac(byte[] secret, byte[] value) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(value);
    }
    /**
     * Derives a 32-byte subkey by MACing a fixed label; different labels give unrelated keys,
     * which serve as AES-256 keys in Codec and as HMAC keys in wifi.
     */
    static byte[] key(byte[] secret, String label) throws GeneralSecurityException {
        return mac(secret, label.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Writes an unsigned-short byte length followed by the UTF-8 name; the reading side rejects
     * anything longer than 128 bytes.
     */
    static void text(DataOutputStream output, String value) throws IOException {
        byte[] bytes = NearbyProtocol.name(value).getBytes(StandardCharsets.UTF_8);
        output.writeShort(bytes.length);
        output.write(bytes);
    }
    static String text(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        if (length > 128) throw new IOException("Invalid device name");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        // The name is normalized again on receipt, so the peer's formatting is not relied on.
        return NearbyProtocol.name(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Result of Bluetooth pairing: the shared secret plus the peer's name and Wi-Fi flag.
     */
    static final class Pair {
        final byte[] secret;
        final String name;
        final boolean wifi;
        Pair(byte[] secret, String name, boolean wifi) { this.secret = secret; this.name = name; this.wifi = wifi; }
        String code() throws GeneralSecurityException {
            byte[] digest = key(secret, "WelviTec pairing code");
            // Masking the sign bit keeps the value non-negative before the modulo; e.g. leading
            // digest bytes 0x80000005 give 5, shown as "000005". Both devices derive the same code
            // from the same secret.
            int value = (ByteBuffer.wrap(digest).getInt() & Integer.MAX_VALUE) % 1_000_000;
            return String.format(Locale.US, "%06d", value);
        }
    }

    static Pair bluetooth(InputStream source, OutputStream sink, boolean host,
            String name, boolean wifi) throws IOException {
        return bluetooth(source, sink, host, name, wifi, VERSION);
    }
    static Pair bluetooth(InputStream source, OutputStream sink, boolean host,
            String name, boolean wifi, int version) throws IOException {
        DataInputStream input = new DataInputStream(source);
        DataOutputStream output = new DataOutputStream(sink);
        // Both sides write their hello before reading the peer's, so neither waits for the other
        // to speak first.
        output.writeInt(MAGIC);
        output.writeInt(version);
        output.writeBoolean(host);
        output.writeBoolean(wifi);
        text(output, name);
        output.flush();
        byte[] secret;
        // Fails on a wrong magic, a version mismatch, or a peer claiming the same role, since
        // exactly one side must be host; short-circuiting stops reading at the first bad field.
        if (input.readInt() != MAGIC || input.readInt() != version ||
                (input.readBoolean() ? Boolean.TRUE : Boolean.FALSE) == host) {
            throw new IOException("This device is not hosting a compatible StarDroid game");
        }
        boolean peerWifi = input.readBoolean();
        String peer = text(input);
        // Only the host generates the secret; the guest reads exactly 32 bytes, so both end up
        // with the same Pair.secret.
        if (host) {
            secret = random(32);
            output.write(secret);
            output.flush();
        } else {
            secret = new byte[32];
            input.readFully(secret);
        }
        return new Pair(secret, peer, peerWifi);
    }

    /**
     * Guest sends magic, version, a 32-byte random nonce and its HMAC under the "Wi-Fi client"
     * subkey; the host checks it and answers with the nonce's HMAC under the "Wi-Fi host" subkey,
     * which the guest checks in turn. Any mismatch throws IOException.
     */
    static byte[] wifi(InputStream source, OutputStream sink, byte[] secret,
            boolean host) throws Exception {
        DataInputStream input = new DataInputStream(source);
        DataOutputStream output = new DataOutputStream(sink);
        byte[] client = new byte[32];
        byte[] proof = new byte[32];
        if (host) {
            if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                throw new IOException("Invalid Wi-Fi handshake");
            }
            input.readFully(client);
            input.readFully(proof);
            if (!MessageDigest.isEqual(proof, mac(key(secret, "Wi-Fi client"), client))) {
                throw new IOException("Wi-Fi authentication failed");
            }
            output.write(mac(key(secret, "Wi-Fi host"), client));
            output.flush();
        } else {
            RANDOM.nextBytes(client);
            output.writeInt(MAGIC);
            output.writeInt(VERSION);
            output.write(client);
            output.write(mac(key(secret, "Wi-Fi client"), client));
            output.flush();
            input.readFully(proof);
            if (!MessageDigest.isEqual(proof, mac(key(secret, "Wi-Fi host"), client))) {
                throw new IOException("Wi-Fi authentication failed");
            }
        }
        // Both sides return the same per-connection key, since it depends only on the shared
        // secret and the guest's nonce.
        return mac(key(secret, "Wi-Fi stream"), client);
    }

    /**
     * Receives each DATA payload exactly once, in sequence order.
     */
    interface Delivery { void packet(byte[] value); }
    static final class Reliable {
        /**
         * Two lane slots; route prefers lane 1 and falls back to lane 0.
         */
        private final Sender[] lanes = new Sender[2];
        /**
         * Payloads sent but not yet acknowledged, keyed by sequence; capped at 64 by send.
         */
        private final TreeMap<Integer, byte[]> unacked = new TreeMap<>();
        /**
         * Payloads received ahead of a gap, held until every earlier sequence has arrived.
         */
        private final TreeMap<Integer, byte[]> waiting = new TreeMap<>();
        private final Delivery delivery;
        /**
         * Next outbound sequence number; received below is the next inbound sequence expected.
         */
        private int sent;
        private int received;
        /**
         * Time of the last progress: set when the first packet enters an empty unacked map, when
         * an ACK removes entries, or on replay.
         */
        private long oldest;

        Reliable(Delivery delivery) { this.delivery = delivery; }
        boolean active(int lane) { return lanes[lane] != null; }
        /**
         * E.g. both lanes up gives 1, only lane 0 gives 0, none gives -1.
         */
        int route() { return active(1) ? 1 : active(0) ? 0 : -1; }
        int pending() { return unacked.size(); }
        /**
         * A newly attached lane immediately gets every unacknowledged packet resent; the receiver
         * re-acks duplicates, so nothing is lost across lanes.
         */
        void attach(int lane, Sender sender, long now) throws IOException {
            if (lanes[lane] != null) throw new IOException("Duplicate local link");
            lanes[lane] = sender;
            replay(now);
        }
        /**
         * Closes the dropped lane's sender and replays outstanding packets on whichever lane
         * remains.
         */
        void detach(int lane, long now) throws IOException {
            Sender sender = lanes[lane];
            lanes[lane] = null;
            if (sender != null) sender.close();
            if (route() >= 0) replay(now);
        }
        /**
         * TreeMap iteration resends in ascending sequence order.
         */
        private void replay(long now) throws IOException {
            if (route() < 0) return;
            for (Map.Entry<Integer, byte[]> entry : unacked.entrySet()) {
                lanes[route()].send(new Frame(DATA, entry.getKey(), entry.getValue()));
            }
            oldest = now;
        }
        /**
         * Refuses when the payload is too big, the sequence space is used up, 64 packets are
         * outstanding, or no lane exists.
         */
        void send(byte[] value, long now) throws IOException {
            if (value.length > MAX || sent == Integer.MAX_VALUE || unacked.size() >= 64 ||
                    route() < 0) {
                throw new IOException("Local connection cannot keep up");
            }
            if (unacked.isEmpty()) oldest = now;
            // A private copy is kept so that later changes by the caller cannot alter a
            // retransmission.
            byte[] copy = value.clone();
            int sequence = sent++;
            // The packet stays in unacked even if the send below throws, so a later attach can
            // replay it.
            unacked.put(sequence, copy);
            int lane = route();
            try { lanes[lane].send(new Frame(DATA, sequence, copy)); }
            catch (IOException error) {
                // If lane 1 fails while lane 0 is up, detaching lane 1 replays everything, this
                // packet included, on lane 0; otherwise the error reaches the caller.
                if (lane != 1 || !active(0)) throw error;
                detach(1, now);
            }
        }
        void receive(int lane, Frame frame, long now) throws IOException {
            // ACKs are cumulative: -1 means nothing received yet, and an ACK must not name a
            // sequence never sent. E.g. unacked {3,4,5} with ACK 4 leaves {5}.
            if (frame.type == ACK) {
                if (frame.data.length != 0 || frame.sequence < -1 ||
                        frame.sequence >= sent) {
                    throw new IOException("Invalid local acknowledgement");
                }
                int before = unacked.size();
                unacked.headMap(frame.sequence, true).clear();
                if (before != unacked.size()) oldest = now;
                return;
            }
            // Only a 64-packet window is accepted; long arithmetic keeps received + 63 from
            // overflowing. E.g. with received 10, sequences 0 to 73 pass, and those below 10 are
            // old duplicates that are only re-acked.
            if (frame.type != DATA || frame.sequence < 0 ||
                    frame.sequence > received + 63L || frame.data.length > MAX) {
                throw new IOException("Invalid local packet order");
            }
            if (frame.sequence >= received) {
                byte[] old = waiting.get(frame.sequence);
                // A repeat with identical bytes is harmless, but the same sequence with different
                // bytes is an error.
                if (old != null && !Arrays.equals(old, frame.data)) {
                    throw new IOException("Conflicting local packet");
                }
                waiting.put(frame.sequence, frame.data);
                // Delivers the longest run of consecutive sequences starting at received.
                while (waiting.containsKey(received)) {
                    delivery.packet(waiting.remove(received++));
                }
            }
            Sender sender = lanes[lane];
            if (sender != null) {
                // The ACK goes back on the lane the frame arrived on; a failed ACK is dropped
                // because the next cumulative ACK covers it.
                try { sender.send(new Frame(ACK, received - 1, new byte[0])); }
                catch (IOException ignored) {}
            }
        }
        /**
         * True when both lanes are up and outstanding packets have made no progress for more than
         * 4000 units of the caller's clock.
         */
        boolean wifiStalled(long now) {
            return active(1) && active(0) && !unacked.isEmpty() && now - oldest > 4_000;
        }
        void close() {
            for (Sender sender : lanes) if (sender != null) sender.close();
            Arrays.fill(lanes, null);
            unacked.clear();
            waiting.clear();
        }
    }

    interface Sender { void send(Frame frame) throws IOException; void close(); }
    /**
     * Copies data on construction, so the frame cannot be changed through the caller's array.
     */
    static final class Frame {
        final int type;
        final int sequence;
        final byte[] data;
        Frame(int type, int sequence, byte[] data) {
            this.type = type; this.sequence = sequence; this.data = data.clone();
        }
    }

    /**
     * AES-GCM state for one direction. The nonce is MAGIC followed by an 8-byte counter that both
     * ends advance once per frame, so frames must be decoded in exactly the order they were
     * encoded; a lost or reordered frame fails authentication.
     */
    static final class Codec {
        private final byte[] key;
        private long sequence;
        Codec(byte[] secret, String direction) throws Exception {
            key = key(secret, direction);
        }
        private Cipher cipher(int mode) throws Exception {
            // Stopping before the counter wraps keeps any nonce from being reused under this key.
            if (sequence == Long.MAX_VALUE) throw new IOException("Connection sequence exhausted");
            Cipher value = Cipher.getInstance("AES/GCM/NoPadding");
            value.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(
                    128, ByteBuffer.allocate(12).putInt(MAGIC).putLong(sequence).array()));
            return value;
        }
        byte[] encode(Frame frame) throws Exception {
            if (frame.data.length > MAX || frame.type < DATA || frame.type > PING) {
                throw new IOException("Invalid local packet");
            }
            // Plaintext is the type byte, a 4-byte sequence and the data; e.g. an empty ACK is 5
            // bytes, or 21 once encrypted with its tag.
            byte[] plain = ByteBuffer.allocate(5 + frame.data.length).put((byte) frame.type)
                    .putInt(frame.sequence).put(frame.data).array();
            byte[] value = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
            // The counter advances only after encryption succeeds.
            ++sequence;
            return value;
        }
        Frame decode(byte[] value) throws Exception {
            // 21 is the size of a frame with an empty payload.
            if (value.length < 21 || value.length > MAX + 21) {
                throw new IOException("Invalid encrypted packet size");
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(value);
            ++sequence;
            ByteBuffer buffer = ByteBuffer.wrap(plain);
            int type = buffer.get() & 0xff;
            int number = buffer.getInt();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The type can only be checked once the plaintext is authenticated.
            if (type < DATA || type > PING) throw new IOException("Invalid local packet type");
            return new Frame(type, number, data);
        }
    }

    interface StreamListener { void frame(Frame frame); void ended(); }
    /** Allows 512 reads per second and reports how long to wait once that is used up. */
    static final class ReadBudget198 {
        private static final long SECOND = 1_000_000_000L;
        private long window;
        private int used;
        ReadBudget198(long now) { this.window = now; }
        /**
         * E.g. with all 512 reads used 0.3 s into the window, it returns 0.7 s in nanoseconds; the
         * first call a full second after the window start opens a new window. The minimum of 1
         * means any positive result requires a wait.
         */
        long delay(long now) {
            if (now - window >= SECOND) { window = now; used = 0; }
            if (used < 512) { ++used; return 0; }
            return Math.max(1L, SECOND - (now - window));
        }
    }
    /**
     * Sends queue up to 128 frames for the writer thread; the reader thread decodes frames and
     * runs listener.frame on the callbacks executor, with at most 128 callbacks pending. Any
     * failure ends the pipe and reports ended once.
     */
    static final class Pipe implements Sender {
        private final DataInputStream in;
        private final DataOutputStream out;
        private final Closeable socket;
        private final Executor callbacks;
        private final StreamListener listener;
        private final Codec encoder;
        private final Codec decoder;
        private final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(128);
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Set only by close, so callbacks already queued are dropped and ended is not reported for
         * a local close.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final Semaphore callbacksPending = new Semaphore(128);
        private Thread reader;
        private Thread writer;
        Pipe(InputStream source, OutputStream sink, Closeable socket, byte[] key,
                boolean host, Executor callbacks, StreamListener listener)
                throws Exception {
            this.in = new DataInputStream(source);
            this.out = new DataOutputStream(sink);
            this.socket = socket;
            this.callbacks = callbacks;
            this.listener = listener;
            // Labels are swapped between roles so that the host's encoder matches the guest's
            // decoder.
            encoder = new Codec(key, host ? "host to guest" : "guest to host");
            decoder = new Codec(key, host ? "guest to host" : "host to guest");
        }
        /**
         * Must be called once after construction. Any read, decode, budget or back-pressure
         * failure, including a closed socket, falls into the catch and calls end.
         */
        void start() {
            reader = new Thread(() -> {
                try {
                    ReadBudget198 budget = new ReadBudget198(System.nanoTime());
                    while (!closed.get()) {
                        // The length prefix is checked before allocating, so a bad length cannot
                        // force a large buffer.
                        int size = in.readInt();
                        if (size < 21 || size > MAX + 21) {
                            throw new IOException("Invalid local frame length");
                        }
                        long wait;
                        // Sleeping before the body is read throttles input to 512 frames per
                        // second.
                        while ((wait = budget.delay(System.nanoTime())) > 0) {
                            TimeUnit.NANOSECONDS.sleep(wait);
                        }
                        byte[] encoded = new byte[size];
                        in.readFully(encoded);
                        Frame frame = decoder.decode(encoded);
                        // With 128 callbacks already pending, the connection ends instead of
                        // blocking the reader.
                        if (!callbacksPending.tryAcquire()) {
                            throw new IOException("Local receiver cannot keep up");
                        }
                        callbacks.execute(() -> {
                            try { if (!cancelled.get()) listener.frame(frame); }
                            finally { callbacksPending.release(); }
                        });
                    }
                } catch (Exception ignored) { end(); }
            }, "StarDroid local reader");
            writer = new Thread(() -> {
                try {
                    while (!closed.get()) {
                        // take blocks until a frame is queued; the interrupt from shutdown breaks
                        // it.
                        byte[] encoded = encoder.encode(queue.take());
                        out.writeInt(encoded.length);
                        out.write(encoded);
                        out.flush();
                    }
                } catch (Exception ignored) { end(); }
            }, "StarDroid local writer");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }
        @Override public void send(Frame frame) throws IOException {
            // Never blocks: a closed pipe or a full queue is reported as an error, which lets
            // Reliable switch lanes.
            if (closed.get() || !queue.offer(frame)) {
                throw new IOException("Local connection cannot keep up");
            }
        }
        private void end() {
            // compareAndSet makes shutdown and the ended callback happen at most once, whichever
            // thread fails first.
            if (closed.compareAndSet(false, true)) { shutdown(); callbacks.execute(listener::ended); }
        }
        @Override public void close() {
            cancelled.set(true);
            if (closed.compareAndSet(false, true)) shutdown();
        }
        /**
         * Closing the socket unblocks the reader's pending read, interrupting wakes the writer,
         * and frames not yet written are discarded.
         */
        private void shutdown() {
            try { socket.close(); } catch (Exception ignored) {}
            if (writer != null) writer.interrupt();
            queue.clear();
        }
    }
}
