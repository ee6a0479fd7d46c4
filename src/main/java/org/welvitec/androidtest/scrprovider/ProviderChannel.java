/*
 * Tracks the 16-bit sequences in both directions for one packet class of one remote peer. It keeps
 * three collections: an outgoing queue of sent packets awaiting acknowledgement, a received list
 * held in ascending wrap-aware order, and a history of packets already consumed. All sequence
 * arithmetic is masked to 16 bits and compared by forward distance, so values wrap from 65535 to
 * 0. Incoming packets go through receive or insertReceived, whose acknowledgement field trims the
 * outgoing queue; pollExpectedPacket or consumeTurn then take packets off the front in order.
 * Acknowledgements are computed by advanceAcknowledgement or the static shared variant, and a due
 * time is kept until recordSentAcknowledgement.
 */
package org.welvitec.androidtest.scrprovider;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** Per-peer sequence and acknowledgement state for one packet class. */
public final class ProviderChannel {
    public enum ReceiveResult {
        QUEUED,
        DUPLICATE,
        STALE,
        ACKNOWLEDGEMENT_ONLY
    }

    /**
     * Bound for the wrap-aware 32-bit time comparison in removeAcknowledged: an unsigned
     * difference now minus t below this value means t is not after now.
     */
    static final int TICK_HALF_RANGE = Integer.MAX_VALUE;
    /**
     * Largest forward distance, modulo 65536, that still counts as ahead; larger distances are
     * read as behind.
     */
    static final int SEQUENCE_HALF_RANGE = 0x7FFF;

    private static final int REQUEST_FLAGS =
            ProviderPacket.FLAG_ACKNOWLEDGEMENT | ProviderPacket.FLAG_RESEND_REQUEST;
    /**
     * Used by insertReceived with the distance offset by one, so a sequence 1 to 32766 behind the
     * expected one counts as stale.
     */
    private static final int STALE_WINDOW = 32765;
    /**
     * One-byte payload substituted for an empty turn, because ProviderPacket.createTurn rejects
     * empty payloads.
     */
    private static final byte[] EMPTY_COMMAND = new byte[] {5};

    /**
     * Sent packet held until acknowledged, with a mutable resend time that removeAcknowledged may
     * move up to the current time.
     */
    static final class Outgoing {
        private final ProviderPacket packet;
        private int resendTime;
        private Outgoing(ProviderPacket packet, int resendTime) {
            this.packet = packet;
            this.resendTime = resendTime;
        }
        ProviderPacket getPacket() { return packet; }
        int getResendTime() { return resendTime; }
        void setResendTime(int resendTime) { this.resendTime = resendTime; }
    }

    /**
     * Queued incoming packet with its arrival time and a mutable request time; receive stores 0
     * for both.
     */
    static final class Received {
        private final ProviderPacket packet;
        private final int arrivalTime;
        private int requestTime;

        private Received(ProviderPacket packet, int arrivalTime, int requestTime) {
            this.packet = packet;
            this.arrivalTime = arrivalTime;
            this.requestTime = requestTime;
        }

        ProviderPacket getPacket() { return packet; }
        int getArrivalTime() { return arrivalTime; }
        int getRequestTime() { return requestTime; }
        void setRequestTime(int requestTime) { this.requestTime = requestTime; }
    }

    /**
     * Oldest first; removeAcknowledged trims only from the head, so packets must be added in
     * ascending sequence order.
     */
    private final ArrayDeque<Outgoing> outgoingPackets;
    /**
     * Sorted by wrap-aware sequence with no duplicates when filled through insertReceived;
     * hasExpectedPacket and advanceAcknowledgement read it from the front.
     */
    private final ArrayList<Received> receivedPackets;
    /**
     * Consumed packets added by consumeTurn and pruneTurns, trimmed only by pruneTurns and left
     * intact by reset.
     */
    private final ArrayDeque<ProviderPacket> historyPackets;
    private int nextOutgoingSequence;
    /**
     * Sequence the next in-order packet must carry; pollExpectedPacket and consumeTurn advance it.
     */
    private int expectedSequence;
    /**
     * First sequence not held contiguously, matching removeAcknowledged, which treats every
     * sequence before an acknowledgement as delivered.
     */
    private int acknowledgement;
    /**
     * Last value passed to recordSentAcknowledgement; requestAcknowledgementRepeat sets it to one
     * below acknowledgement.
     */
    private int sentAcknowledgement;
    /**
     * Zero means no acknowledgement is due; otherwise it holds the time it was first marked due.
     */
    private int acknowledgementDueTime;

    /**
     * Advances the acknowledgement while every participating channel holds the sequence;
     * stops at the first sequence that is missing from any of them.
     */
    public static int calculateSharedAcknowledgement(
            ProviderChannel channel,
            int acknowledgement,
            ProviderChannel[] channels,
            int[] participantFlags) {
        // Validation happens before any state is read; participantFlags[i] describes channels[i].
        if ((acknowledgement & ~ProviderPacket.WORD_MASK) != 0
                || channels.length != participantFlags.length) {
            throw new IllegalArgumentException(
                    "Acknowledgement must be unsigned 16-bit and participant arrays must have equal lengths.");
        }
        // Starts from the channel's own expected sequence when it lies 0 to 32766 ahead of the
        // given acknowledgement. Example: expected 10 with acknowledgement 5 gives distance 5, so
        // the search starts at 10; expected 5 with acknowledgement 10 gives 65531, and 10 is kept.
        int expected = channel.expectedSequence;
        if (((expected - acknowledgement) & ProviderPacket.WORD_MASK) < SEQUENCE_HALF_RANGE) {
            acknowledgement = expected;
        }
        while (true) {
            boolean anyReceived = false;
            boolean allReceived = true;
            for (int index = 0; index < channels.length; index++) {
                ProviderChannel participant = channels[index];
                // Null slots are skipped, as are late joiners for sequences below their own
                // expected sequence.
                if (participant == null
                        || ((participantFlags[index] & ProviderPeer.FLAG_JOINED_LATE) != 0
                        && ((participant.expectedSequence - acknowledgement - 1)
                                & ProviderPacket.WORD_MASK) < SEQUENCE_HALF_RANGE)) {
                    continue;
                }
                boolean received = false;
                // Linear scan, because the sequence may sit anywhere in the received list, not
                // only at its front.
                for (Received packet : participant.receivedPackets) {
                    if (packet.getPacket().getSequence() == acknowledgement) {
                        received = true;
                        break;
                    }
                }
                anyReceived |= received;
                allReceived &= received;
            }
            // Stops when a counted participant lacks the sequence, or when none was counted or
            // held it; the result is the first sequence not held by every counted participant.
            if (!anyReceived || !allReceived) {
                return acknowledgement;
            }
            acknowledgement = (acknowledgement + 1) & ProviderPacket.WORD_MASK;
        }
    }

    /**
     * Both start values must fit 16 bits; acknowledgement and sent acknowledgement begin at the
     * expected sequence.
     */
    public ProviderChannel(int initialOutgoingSequence, int initialExpectedSequence) {
        if ((initialOutgoingSequence & ~ProviderPacket.WORD_MASK) != 0
                || (initialExpectedSequence & ~ProviderPacket.WORD_MASK) != 0) {
            throw new IllegalArgumentException("Turn sequences must be unsigned 16-bit values.");
        }
        outgoingPackets = new ArrayDeque<>();
        receivedPackets = new ArrayList<>();
        historyPackets = new ArrayDeque<>();
        nextOutgoingSequence = initialOutgoingSequence;
        expectedSequence = initialExpectedSequence;
        acknowledgement = initialExpectedSequence;
        sentAcknowledgement = initialExpectedSequence;
        acknowledgementDueTime = 0;
    }

    public int getNextOutgoingSequence() { return nextOutgoingSequence; }
    void setNextOutgoingSequence(int sequence) {
        nextOutgoingSequence = sequence & ProviderPacket.WORD_MASK;
    }

    public int getExpectedSequence() { return expectedSequence; }
    void setExpectedSequence(int sequence) {
        expectedSequence = sequence & ProviderPacket.WORD_MASK;
    }

    void setExpectedAndAcknowledgement(int sequence) {
        acknowledgement = expectedSequence = sequence & ProviderPacket.WORD_MASK;
    }

    public int getAcknowledgement() { return acknowledgement; }
    void setAcknowledgement(int sequence) {
        acknowledgement = sequence & ProviderPacket.WORD_MASK;
    }

    public int getPendingOutgoingCount() { return outgoingPackets.size(); }
    public int getReceivedCount() { return receivedPackets.size(); }

    /**
     * Oldest unacknowledged packet, or null when nothing is pending.
     */
    public ProviderPacket getOldestPendingPacket() {
        Outgoing packet = outgoingPackets.peekFirst();
        return packet == null ? null : packet.getPacket();
    }

    /**
     * Only the front is checked, which relies on the list being kept sorted.
     */
    public boolean hasExpectedPacket() {
        return !receivedPackets.isEmpty()
                && receivedPackets.get(0).getPacket().getSequence() == expectedSequence;
    }

    int getSentAcknowledgement() { return sentAcknowledgement; }
    int getAcknowledgementDueTime() { return acknowledgementDueTime; }
    /**
     * These return the live collections, so changes made by callers alter this channel's state.
     */
    ArrayDeque<Outgoing> getOutgoingPackets() { return outgoingPackets; }
    ArrayList<Received> getReceivedPackets() { return receivedPackets; }
    ArrayDeque<ProviderPacket> getHistoryPackets() { return historyPackets; }

    /** Creates and retains the local peer's next reliable turn packet. */
    public ProviderPacket createOutgoingTurn(
            int acknowledgement,
            int senderIdentifier,
            byte[] turnBytes) {
        // An empty turn becomes EMPTY_COMMAND because createTurn throws on an empty payload.
        byte[] command = turnBytes.length == 0 ? EMPTY_COMMAND : turnBytes;
        ProviderPacket packet = ProviderPacket.createTurn(
                nextOutgoingSequence,
                acknowledgement,
                senderIdentifier,
                command);
        // Kept with resend time 0 until an acknowledgement past its sequence arrives; the counter
        // advances only after the packet is built, so a throwing createTurn consumes no sequence.
        outgoingPackets.addLast(new Outgoing(packet, 0));
        nextOutgoingSequence = (nextOutgoingSequence + 1) & ProviderPacket.WORD_MASK;
        return packet;
    }

    public ReceiveResult receive(ProviderPacket packet) {
        int flags = packet.getFlags();
        // A resend request without the acknowledgement flag is refused; with both flags set, the
        // packet falls through and is treated as acknowledgement-only.
        if ((flags & REQUEST_FLAGS)
                == ProviderPacket.FLAG_RESEND_REQUEST) {
            throw new UnsupportedOperationException(
                    "Provider retransmission requests require the session retry path.");
        }
        // Relayed packets do not trim the outgoing queue; other packets apply their
        // acknowledgement field with time 0.
        if ((flags & ProviderPacket.FLAG_RELAYED) == 0) {
            removeAcknowledged(packet.getAcknowledgement(), 0);
        }
        // Acknowledgement packets are never queued as data.
        if ((flags & ProviderPacket.FLAG_ACKNOWLEDGEMENT) != 0) {
            return ReceiveResult.ACKNOWLEDGEMENT_ONLY;
        }
        return insertReceived(packet, 0, 0);
    }

    /** Drops outgoing packets covered by the acknowledgement and reschedules the next resend. */
    void removeAcknowledged(int acknowledgement, int nowTime) {
        boolean removed = false;
        while (!outgoingPackets.isEmpty()) {
            // Forward distance from the head's sequence to the acknowledgement; 1 to 32767 means
            // the acknowledgement is past the head. Example: acknowledgement 12 removes heads 10
            // and 11, then stops at 12 (distance 0) or at 13 (distance 65535).
            int distance = (acknowledgement
                    - outgoingPackets.getFirst().getPacket().getSequence()) & ProviderPacket.WORD_MASK;
            if (distance == 0 || distance > SEQUENCE_HALF_RANGE) {
                break;
            }
            outgoingPackets.removeFirst();
            removed = true;
        }
        Outgoing next = outgoingPackets.peekFirst();
        // Applies only after a removal: if the new head's resend time is not after nowTime, it is
        // moved to nowTime, and a future time is left alone. Example: with now 1000, resend 900
        // becomes 1000 while resend 1100 stays.
        if (removed && next != null
                && Integer.compareUnsigned(nowTime - next.getResendTime(), TICK_HALF_RANGE) < 0) {
            next.setResendTime(nowTime);
        }
    }

    /** Inserts a packet in sequence order, rejecting stale and duplicate sequences. */
    ReceiveResult insertReceived(ProviderPacket packet, int arrivalTime, int requestTime) {
        int sequence = packet.getSequence();
        // Stale when the sequence is 1 to 32766 behind expectedSequence. Example: with expected
        // 10, sequence 9 gives 0 and is stale, while sequence 10 gives 65535 and is accepted.
        if (((expectedSequence - sequence - 1) & ProviderPacket.WORD_MASK)
                <= STALE_WINDOW) {
            return ReceiveResult.STALE;
        }
        int insertionIndex = 0;
        while (insertionIndex < receivedPackets.size()) {
            Received received = receivedPackets.get(insertionIndex);
            // Skips entries the new sequence is ahead of. At the first entry it is not ahead of,
            // an equal sequence is a duplicate; otherwise it is inserted before that entry.
            // Example: with list [11, 14], sequence 13 gives 1 then 65534, so it lands at index 1;
            // sequence 14 is a duplicate.
            int distance = (sequence
                    - received.getPacket().getSequence() - 1) & ProviderPacket.WORD_MASK;
            if (distance > STALE_WINDOW) {
                if (sequence == received.getPacket().getSequence()) {
                    return ReceiveResult.DUPLICATE;
                }
                break;
            }
            insertionIndex++;
        }
        receivedPackets.add(
                insertionIndex,
                new Received(packet, arrivalTime, requestTime));
        return ReceiveResult.QUEUED;
    }

    /** Appends a packet without ordering or duplicate checks. */
    void appendReceived(ProviderPacket packet, int nowTime) {
        // Callers must append in sequence order, or hasExpectedPacket, advanceAcknowledgement and
        // pollExpectedPacket stop short at a misplaced entry.
        receivedPackets.add(
                new Received(packet, nowTime, 0));
    }

    /** Advances the acknowledgement over contiguous received packets; returns whether it changed. */
    boolean advanceAcknowledgement() {
        // Recounted from expectedSequence rather than from the current acknowledgement, so the
        // result can also move backward if the acknowledgement had been set further ahead.
        int next = acknowledgement;
        int expected = expectedSequence;
        // Example: expected 5 with received [5, 6, 8] gives acknowledgement 7.
        for (Received received : receivedPackets) {
            if (received.getPacket().getSequence() != expected) {
                break;
            }
            expected = (expected + 1) & ProviderPacket.WORD_MASK;
        }
        acknowledgement = expected;
        return acknowledgement != next;
    }

    public ProviderPacket pollExpectedPacket() {
        // Removes the front only when it carries expectedSequence; the acknowledgement and history
        // are left unchanged.
        if (!hasExpectedPacket()) {
            return null;
        }
        Received received = receivedPackets.remove(0);
        expectedSequence = (expectedSequence + 1) & ProviderPacket.WORD_MASK;
        return received.getPacket();
    }

    void pruneTurns(int oldestReceivedSequence, int oldestRequiredSequence) {
        // Moves received packets lying before oldestReceivedSequence into history and stops at the
        // first one at or after it. Example: oldestReceivedSequence 20 moves a front packet 18
        // (distance 2), then stops at 20.
        while (!receivedPackets.isEmpty()) {
            int sequence = receivedPackets.get(0).getPacket().getSequence();
            if (sequence == oldestReceivedSequence
                    || ((oldestReceivedSequence - sequence) & ProviderPacket.WORD_MASK)
                    > SEQUENCE_HALF_RANGE) {
                break;
            }
            historyPackets.addLast(receivedPackets.remove(0).getPacket());
        }
        // Drops history packets lying before oldestRequiredSequence, using the same wrap-aware
        // test.
        while (!historyPackets.isEmpty()) {
            int sequence = historyPackets.getFirst().getSequence();
            if (sequence == oldestRequiredSequence
                    || ((oldestRequiredSequence - sequence) & ProviderPacket.WORD_MASK)
                    > SEQUENCE_HALF_RANGE) {
                break;
            }
            historyPackets.removeFirst();
        }
    }

    /** Clears queued packets and restarts all sequence counters at the given value. */
    void reset(int initialSequence) {
        // History survives a reset; the due time returns to zero.
        outgoingPackets.clear();
        receivedPackets.clear();
        nextOutgoingSequence = initialSequence;
        expectedSequence = initialSequence;
        acknowledgement = initialSequence;
        sentAcknowledgement = initialSequence;
        acknowledgementDueTime = 0;
    }

    ProviderPacket consumeTurn(int expectedSequence) {
        // Removes the front whatever its sequence, and ArrayList throws IndexOutOfBoundsException
        // when the list is empty; expectedSequence comes from the argument plus one, not from the
        // removed packet.
        ProviderPacket packet = receivedPackets.remove(0).getPacket();
        this.expectedSequence = (expectedSequence + 1) & ProviderPacket.WORD_MASK;
        historyPackets.addLast(packet);
        return packet;
    }

    void markAcknowledgementDue(int nowTime) {
        // Only the first call after recordSentAcknowledgement or reset takes effect; a nowTime of
        // 0 leaves nothing marked, since 0 means none is due.
        if (acknowledgementDueTime != 0) {
            return;
        }
        acknowledgementDueTime = nowTime;
    }

    void requestAcknowledgementRepeat(int nowTime) {
        // Example: acknowledgement 0 gives 65535, so the recorded sent value differs from the
        // current acknowledgement, and the due time becomes nowTime.
        sentAcknowledgement = (acknowledgement - 1) & ProviderPacket.WORD_MASK;
        acknowledgementDueTime = nowTime;
    }

    void recordSentAcknowledgement(int sequence) {
        sentAcknowledgement = sequence;
        acknowledgementDueTime = 0;
    }

    /** Control packets with receiver identifier 1 use sequence 0 without consuming the counter. */
    int takeOutgoingSequence(int packetType, int receiverIdentifier) {
        if (packetType == ProviderPacket.CONTROL && receiverIdentifier == 1) {
            return 0;
        }
        int sequence = nextOutgoingSequence;
        // Wraps from 65535 to 0.
        nextOutgoingSequence = (nextOutgoingSequence + 1) & ProviderPacket.WORD_MASK;
        return sequence;
    }

    void addOutgoing(ProviderPacket packet, int resendTime) {
        // Appended without a sequence check, while removeAcknowledged expects the queue in
        // ascending sequence order.
        outgoingPackets.addLast(new Outgoing(packet, resendTime));
    }
}
