/*
 * Turns whole packets into numbered fragments and delivers the peer's fragments back as whole
 * packets, in order. send splits a packet into parts of at most FRAGMENT bytes, each with a 3-byte
 * header holding the total length and the fragment index, under consecutive sequence numbers. tick
 * transmits unacknowledged parts within WINDOW of the peer's cumulative acknowledgement, with
 * backoff, and sends a bare acknowledgement when one is due. receive applies the cumulative and
 * bitmap acknowledgements, buffers in-window fragments and reassembles them in sequence. Nothing
 * is synchronized, so callers must serialize send, receive, tick and rebound.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** One peer connection's bounded, ordered at-least-once stream. */
final class InternetReliable204 {
    /**
     * Every packet has a type byte, the sender's next expected sequence and a 32-bit bitmap. DATA
     * adds a sequence int and the stored part, so the part starts at byte 13.
     */
    private static final int DATA = 1, ACK = 2;
    static final int WINDOW = 32, FRAGMENT = 720;
    /**
     * 16410 bytes at 720 per fragment needs at most 23 fragments, so the index fits the one-byte
     * header field and the length fits an unsigned short.
     */
    static final int MAX_PACKET = 16410,
            MAX_PENDING = 2048;

    interface Wire { void emit(byte[] packet) throws Exception; }
    interface Delivery { void packet(byte[] data) throws Exception; }

    private final Wire wire;
    private final Delivery delivery;
    final TreeMap<Integer, Part> outgoing = new TreeMap<>();
    private final TreeMap<Integer, byte[]> incoming = new TreeMap<>();
    /**
     * allocated is the next sequence to assign. firstUnsent is one past the highest sequence ever
     * transmitted. remoteNext is the highest cumulative acknowledgement seen. next is the peer
     * sequence expected next. partsTaken is the expected index of the next fragment.
     */
    private int allocated, firstUnsent, remoteNext, next, partsTaken;
    private byte[] building;
    private int total, assembled;
    private boolean ackDue;

    InternetReliable204(Wire wire, Delivery delivery) {
        this.wire = wire;
        this.delivery = delivery;
    }

    void send(byte[] packet) throws IOException {
        // For example, a 1500-byte packet gives count 3, with fragments of 720, 720 and 60 payload
        // bytes.
        int count = (packet.length + FRAGMENT - 1) / FRAGMENT;
        if (packet.length < 1 || packet.length > MAX_PACKET
                || outgoing.size() + count > MAX_PENDING
                || allocated > Integer.MAX_VALUE - 64 - count) {
            throw new IOException("Internet room send queue is full");
        }
        for (int i = 0; i < count; i++) {
            int offset = i * FRAGMENT, size = Math.min(FRAGMENT, packet.length - offset);
            ByteArrayOutputStream raw = new ByteArrayOutputStream(size + 3);
            DataOutputStream out = new DataOutputStream(raw);
            out.writeShort(packet.length);
            out.writeByte(i);
            out.write(packet, offset, size);
            outgoing.put(allocated++, new Part(raw.toByteArray()));
        }
    }

    void receive(byte[] bytes) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int type = in.readUnsignedByte(), peerNext = in.readInt(), bitmap = in.readInt();
        // An acknowledgement beyond firstUnsent would cover data that was never transmitted.
        if (peerNext < 0 || peerNext > firstUnsent || (type != DATA && type != ACK)) {
            throw new IOException("Invalid room acknowledgement");
        }
        remoteNext = Math.max(remoteNext, peerNext);
        outgoing.headMap(peerNext).clear();
        // Bit i acknowledges sequence peerNext + i. The long sum avoids overflow near the int
        // limit.
        for (int i = 0; i < 32; i++) if ((bitmap & 1 << i) != 0) {
            long value = (long) peerNext + i;
            if (value >= firstUnsent) throw new IOException("Acknowledgement for unsent game data");
            outgoing.remove((int) value);
        }
        if (type == ACK) {
            if (in.available() != 0) throw new IOException("Trailing acknowledgement");
            return;
        }
        int sequence = in.readInt(), packetLength = in.readUnsignedShort(),
                fragment = in.readUnsignedByte();
        // For example, packetLength 1500 with fragment 2 expects min(720, 60) = 60 bytes. An index
        // past the end gives a payload below 1 and is rejected.
        int payload = Math.min(FRAGMENT, packetLength - fragment * FRAGMENT);
        if (sequence < 0 || packetLength < 1 || packetLength > MAX_PACKET
                || payload < 1 || in.available() != payload) {
            throw new IOException("Invalid game fragment");
        }
        ackDue = true; // acknowledge every valid data fragment, even outside the window
        // Only sequences in [next, next + 32) are buffered. This also keeps every bitmap shift in
        // emit between 0 and 31.
        if (sequence < next || (long) sequence - next >= WINDOW) return;
        // The 13-byte packet header is dropped, leaving the 3-byte fragment header and its
        // payload.
        byte[] copy = Arrays.copyOfRange(bytes, 13, bytes.length);
        byte[] existing = incoming.putIfAbsent(sequence, copy);
        if (existing != null && !Arrays.equals(existing, copy)) {
            throw new IOException("Conflicting game fragment");
        }
        // Fragments are drained while consecutive. A new message starts when building is null, and
        // its fragments must agree on length and carry indices 0, 1, 2 and so on.
        for (byte[] part; (part = incoming.remove(next)) != null; ) {
            int messageLength = ((part[0] & 255) << 8) | (part[1] & 255),
                    index = part[2] & 255;
            if (building == null) {
                building = new byte[messageLength];
                total = messageLength;
                assembled = 0;
                partsTaken = 0;
            }
            if (messageLength != total || index != partsTaken++
                    || part.length - 3 > total - assembled) {
                throw new IOException("Room packet fragments disagree");
            }
            System.arraycopy(part, 3, building, assembled, part.length - 3);
            assembled += part.length - 3;
            next++;
            if (assembled == total) {
                byte[] complete = building;
                // building is cleared before delivery, so the next fragment starts a fresh message
                // even if delivery throws.
                building = null;
                delivery.packet(complete);
            }
        }
    }

    void rebound() {
        // Every pending part becomes eligible on the next tick, subject to the window and the
        // limit of 16 parts, and an acknowledgement is forced.
        for (Part part : outgoing.values()) part.lastSent = -1L;
        ackDue = true;
    }

    private void emit(int sequence, Part part) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(16 + FRAGMENT);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeByte(part == null ? ACK : DATA);
        out.writeInt(next);
        int bitmap = 0;
        for (int held : incoming.keySet()) bitmap |= 1 << (held - next);
        out.writeInt(bitmap);
        if (part != null) {
            out.writeInt(sequence);
            out.write(part.bytes);
        }
        wire.emit(raw.toByteArray());
        // Every packet carries the acknowledgement state, so any emission satisfies a pending
        // acknowledgement.
        ackDue = false;
    }

    void tick(long now) throws Exception {
        int sent = 0;
        for (Map.Entry<Integer, Part> entry : outgoing.entrySet()) {
            int sequence = entry.getKey();
            Part part = entry.getValue();
            if (sequence >= remoteNext + (long) WINDOW) break;
            // The delay doubles from 150 ms per retransmission, capped at 1200 ms. A part sent
            // twice waits 150 << 1 = 300 ms.
            long backoff = Math.min(1200, 150L << Math.min(3, Math.max(0,
                    part.transmissions - 1)));
            if (part.lastSent >= 0 && now - part.lastSent < backoff) continue;
            emit(sequence, part);
            part.lastSent = now;
            part.transmissions++;
            firstUnsent = Math.max(firstUnsent, sequence + 1);
            // At most 16 parts go out per tick. If none were sent, a bare ACK follows when one is
            // due.
            if (++sent == 16) break;
        }
        if (ackDue) emit(0, null);
    }

    private static final class Part {
        final byte[] bytes;
        long lastSent = -1;
        int transmissions;

        Part(byte[] bytes) {
            this.bytes = bytes;
        }
    }
}
