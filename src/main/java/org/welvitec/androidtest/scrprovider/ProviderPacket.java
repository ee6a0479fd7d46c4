/*
 * Builds, parses and reads packets made of a 12-byte header and a payload. The header holds a
 * two-byte checksum, a two-byte total size, 16-bit sequence and acknowledgement, then one byte
 * each for class, subtype, sender and flags. create and createTurn range-check the fields, fill
 * the header and write the checksum last, since it covers every other byte. parse checks the
 * declared size, class and checksum of received bytes. Each instance owns a private byte array
 * that no accessor exposes, so a packet never changes; copyWithAcknowledgement returns a new one
 * instead.
 */
package org.welvitec.androidtest.scrprovider;

import java.io.IOException;
import java.util.Arrays;

/** Provider packet codec with header accessors and checksum. */
public final class ProviderPacket {
    /**
     * Packet classes; parse rejects class values of CLASS_COUNT or more, and ProviderPeer holds
     * one channel per class.
     */
    public static final int CONTROL = 0;
    public static final int MESSAGE = 1;
    public static final int TURN = 2;
    public static final int UNRELIABLE = 3;
    public static final int CLASS_COUNT = 4;
    public static final int HEADER_SIZE = 12;
    /**
     * Flag bits stored in the header's last byte; ProviderChannel.receive tests all three.
     */
    public static final int FLAG_ACKNOWLEDGEMENT = 1;
    public static final int FLAG_RESEND_REQUEST = 2;
    public static final int FLAG_RELAYED = 4;

    static final int WORD_MASK = 0xFFFF;
    static final int BYTE_MASK = 0xFF;
    /**
     * Largest total size, so the size field fits 16 bits and a payload may hold at most 65523
     * bytes.
     */
    private static final int MAXIMUM_PACKET_SIZE = WORD_MASK;

    private static final int CHECKSUM_MODULUS = 255;

    private static final int CHECKSUM_OFFSET = 0;
    private static final int SIZE_OFFSET = 2;
    private static final int SEQUENCE_OFFSET = 4;
    private static final int ACKNOWLEDGEMENT_OFFSET = 6;
    private static final int CLASS_OFFSET = 8;

    private static final int SUBTYPE_OFFSET = 9;
    private static final int SENDER_OFFSET = 10;
    static final int FLAGS_OFFSET = 11;

    public static ProviderPacket createTurn(
            int sequence,
            int acknowledgement,
            int senderIdentifier,
            byte[] payloadBytes) {
        // Turns must carry at least one byte; ProviderChannel.createOutgoingTurn substitutes a
        // one-byte command for empty turns.
        if (payloadBytes.length == 0) {
            throw new IllegalArgumentException(
                    "Turn packet fields or payload length are outside the supported range.");
        }
        return create(
                sequence,
                acknowledgement,
                TURN,
                0,
                senderIdentifier,
                0,
                payloadBytes);
    }

    public static ProviderPacket create(
            int sequence,
            int acknowledgement,
            int packetClass,
            int subtype,
            int senderIdentifier,
            int flags,
            byte[] payloadBytes) {
        // Every header value must fit its field width, so nothing is silently truncated.
        if ((sequence & ~WORD_MASK) != 0
                || (acknowledgement & ~WORD_MASK) != 0
                || (packetClass & ~BYTE_MASK) != 0
                || (subtype & ~BYTE_MASK) != 0
                || (senderIdentifier & ~BYTE_MASK) != 0
                || (flags & ~BYTE_MASK) != 0
                || payloadBytes.length > MAXIMUM_PACKET_SIZE - HEADER_SIZE) {
            throw new IllegalArgumentException(
                    "Provider packet fields or payload length are outside the supported range.");
        }
        byte[] encoded = new byte[HEADER_SIZE + payloadBytes.length];
        // The size is the full encoded length, header included.
        ProviderBytes.writeInt16(encoded, SIZE_OFFSET, encoded.length);
        ProviderBytes.writeInt16(encoded, SEQUENCE_OFFSET, sequence);
        ProviderBytes.writeInt16(encoded, ACKNOWLEDGEMENT_OFFSET, acknowledgement);
        encoded[CLASS_OFFSET] = (byte) packetClass;
        encoded[SUBTYPE_OFFSET] = (byte) subtype;
        encoded[SENDER_OFFSET] = (byte) senderIdentifier;
        encoded[FLAGS_OFFSET] = (byte) flags;
        System.arraycopy(payloadBytes, 0, encoded, HEADER_SIZE, payloadBytes.length);
        // The checksum is written last, after every byte it covers is in place.
        writeChecksum(encoded);
        return new ProviderPacket(encoded);
    }

    public static ProviderPacket parse(byte[] bytes) throws IOException {
        // Works on a copy, so later changes to the caller's array cannot alter the packet.
        byte[] encoded = bytes.clone();
        if (encoded.length < HEADER_SIZE) {
            throw new IOException("Provider packet is shorter than its header.");
        }
        int declaredSize = ProviderBytes.readUnsigned16(encoded, SIZE_OFFSET);
        // The declared size may be shorter than the buffer; trailing bytes beyond it are dropped
        // below.
        if (declaredSize < HEADER_SIZE || declaredSize > encoded.length) {
            throw new IOException("Provider packet length is outside the supplied bytes.");
        }
        if ((encoded[CLASS_OFFSET] & BYTE_MASK) >= CLASS_COUNT) {
            throw new IOException("Provider packet type is outside the original accepted range.");
        }
        // The residue over the declared bytes, checksum included, must be zero.
        if (calculateResidue(encoded, CHECKSUM_OFFSET, declaredSize) != 0) {
            throw new IOException("Provider packet checksum is invalid.");
        }
        byte[] retained = declaredSize == encoded.length
                ? encoded
                : Arrays.copyOf(encoded, declaredSize);
        return new ProviderPacket(retained);
    }

    private static void writeChecksum(byte[] encoded) {
        // Residue of every byte after the checksum field. The two check bytes are derived from its
        // running sum and its sum of sums, and parse then requires the residue over the whole
        // packet to be zero.
        int residue = calculateResidue(encoded, CHECKSUM_OFFSET + 2, encoded.length);
        int sum = residue >>> 8;
        int high = CHECKSUM_MODULUS - ((residue & BYTE_MASK) + sum) % CHECKSUM_MODULUS;
        int low = CHECKSUM_MODULUS - (sum + high) % CHECKSUM_MODULUS;
        ProviderBytes.writeInt16(encoded, CHECKSUM_OFFSET, (high << 8) | low);
    }

    private static int calculateResidue(byte[] encoded, int start, int end) {
        int sum = 0;
        int doubleSum = 0;
        // Walks from the last byte to the first, keeping sum below 255 with one subtraction, since
        // sum plus a byte never exceeds 509. Example: bytes {1, 2} give sum 2 then 3 and doubleSum
        // 2 then 5, returning (3 << 8) | 5 = 773.
        for (int index = end - 1; index >= start; index--) {
            sum += encoded[index] & BYTE_MASK;
            if (sum >= CHECKSUM_MODULUS) {
                sum -= CHECKSUM_MODULUS;
            }
            doubleSum += sum;
        }
        return (sum << 8) | (doubleSum % CHECKSUM_MODULUS);
    }

    private final byte[] encoded;

    private ProviderPacket(byte[] encoded) {
        this.encoded = encoded;
    }

    /**
     * Total encoded length, equal to the header's size field for packets from create or parse.
     */
    public int getSize() { return encoded.length; }

    public int getSequence() {
        return ProviderBytes.readUnsigned16(encoded, SEQUENCE_OFFSET);
    }

    public int getAcknowledgement() {
        return ProviderBytes.readUnsigned16(encoded, ACKNOWLEDGEMENT_OFFSET);
    }

    public int getType() { return encoded[CLASS_OFFSET] & BYTE_MASK; }
    public int getSubtype() { return encoded[SUBTYPE_OFFSET] & BYTE_MASK; }
    public int getSenderIdentifier() { return encoded[SENDER_OFFSET] & BYTE_MASK; }
    public int getFlags() { return encoded[FLAGS_OFFSET] & BYTE_MASK; }

    /**
     * Both return copies, so callers cannot change the packet.
     */
    public byte[] getPayloadBytes() {
        return Arrays.copyOfRange(encoded, HEADER_SIZE, encoded.length);
    }

    public byte[] getEncodedBytes() {
        return encoded.clone();
    }

    /** Splices the acknowledgement without recalculating sequence or type bytes. */
    public ProviderPacket copyWithAcknowledgement(int acknowledgement) {
        // Works on a clone so the original stays unchanged, and recomputes the checksum because it
        // covers the acknowledgement bytes.
        byte[] updated = encoded.clone();
        ProviderBytes.writeInt16(updated, ACKNOWLEDGEMENT_OFFSET, acknowledgement);
        writeChecksum(updated);
        return new ProviderPacket(updated);
    }
}
