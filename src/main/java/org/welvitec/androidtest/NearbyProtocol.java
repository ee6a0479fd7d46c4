/*
 * A binary wire format for nearby-device multiplayer messages, with helpers for content hashes,
 * player names and buffered turns. pack writes a 22-byte header (int magic, byte version, byte
 * type, int number, long hash, int body size) followed by the body, and parse reverses it with
 * strict checks. Turns holds turn messages that arrive before they are used, keyed by turn number.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

final class NearbyProtocol {
    /**
     * Type codes run from 1 through 19 without gaps; pack and parse accept only HELLO..RELOAD, so
     * a new type must extend that range.
     */
    static final int HELLO = 1, CONFIG = 2, CHUNK = 3, ACK = 4, READY = 5;
    static final int START = 6, TURN = 7, PAUSE = 8, PING = 9, LEAVE = 10;
    static final int ERROR = 11, FINISH = 12, PONG = 13, STATE_META = 14;
    static final int STATE_CHUNK = 15, STATE_ACK = 16, STATE_READY = 17;
    static final int COUNTDOWN = 18, RELOAD = 19;
    static final int MAX_BODY = 16 * 1024, TURN_MS = 168, TURN_FRAMES = 4;
    /**
     * 168 / 4 gives 42 ms per frame.
     */
    static final int FRAME_MS = TURN_MS / TURN_FRAMES;
    static final int MAP_WINDOW = 8, MAX_MAP = 32 * 1024 * 1024;
    static final int MAP_ACK_CHUNKS = 4;
    /**
     * VERSION goes into every header, and parse rejects any packet whose version differs.
     */
    static final int VERSION = 2, BUILD = 217;
    static final byte[] EMPTY = new byte[0];
    private static final int MAGIC = 0x4F42574E;

    static final class Message {
        final int type, number;
        final long hash;
        final byte[] data;

        Message(int type, int number, long hash, byte[] data) {
            this.type = type;
            this.number = number;
            this.hash = hash;
            this.data = data;
        }
    }

    /**
     * A null or oversized body or an unknown type is refused before writing; a 10-byte body yields
     * a 32-byte packet, and EMPTY serves for messages with no body.
     */
    static byte[] pack(int type, int number, long hash, byte[] data) throws IOException {
        if (data == null || data.length > MAX_BODY || type < HELLO || type > RELOAD)
            throw new IOException("Invalid nearby message");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(MAGIC);
        stream.writeByte(VERSION);
        stream.writeByte(type);
        stream.writeInt(number);
        stream.writeLong(hash);
        stream.writeInt(data.length);
        stream.write(data);
        return output.toByteArray();
    }

    /**
     * The stated body size must match exactly the bytes left after the header, so truncated and
     * padded packets both fail.
     */
    static Message parse(byte[] bytes) throws IOException {
        // 22-byte header: magic, version, type, number, hash, body size
        if (bytes == null || bytes.length < 22 || bytes.length > 22 + MAX_BODY)
            throw new IOException("Invalid nearby packet size");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        if (input.readInt() != MAGIC || input.readUnsignedByte() != VERSION)
            throw new IOException("Both devices need the same app version");
        int type = input.readUnsignedByte(), number = input.readInt();
        long hash = input.readLong();
        int size = input.readInt();
        if (type < HELLO || type > RELOAD || size < 0 || size != input.available())
            throw new IOException("Damaged nearby packet");
        byte[] data = new byte[size];
        input.readFully(data);
        return new Message(type, number, hash, data);
    }

    /**
     * The SHA-256 digest is written as 64 lowercase hex digits; & 255 stops negative bytes from
     * being printed sign-extended.
     */
    static String digest(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
            text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    /**
     * Control characters are removed and the name trimmed; null or empty input falls back to
     * "Player", and anything longer is cut to 32 chars.
     */
    static String name(String value) {
        String clean = value == null ? "Player" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        return clean.isEmpty() ? "Player" : clean.substring(0, Math.min(32, clean.length()));
    }

    /**
     * Holds turns that arrive ahead of use, in number order.
     */
    static final class Turns {
        private final TreeMap<Integer, Message> pending = new TreeMap<>();

        /**
         * Only the visible turn and the two after it are accepted: with visible 10, turns 10–12
         * pass and 13 throws. An identical duplicate is allowed, but a different hash or body for
         * the same number throws.
         */
        void put(Message message, int visible) throws IOException {
            if (message.type != TURN || message.number < visible ||
                    message.number > visible + 2) throw new IOException("Unexpected multiplayer turn");
            Message existing = pending.get(message.number);
            if (existing != null && (existing.hash != message.hash ||
                    !Arrays.equals(existing.data, message.data)))
                throw new IOException("Conflicting multiplayer turn");
            pending.put(message.number, message);
        }

        Message take(int number) {
            return pending.remove(number);
        }

        void clear() {
            pending.clear();
        }

        Message peek(int number) {
            return pending.get(number);
        }

        boolean has(int number) {
            return pending.containsKey(number);
        }
    }
}
