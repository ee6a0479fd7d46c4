/*
 * Holds what is known about one remote address: four ProviderChannel instances, one per packet
 * class index, plus identity, status flags, join and departure details, and ping timing. Public
 * getters expose state, while changes go through package-private setters. Identifiers use
 * UNKNOWN_IDENTIFIER for unknown, and the last real identifier survives in formerIdentifier.
 * startPing and receivePong together produce the round-trip time.
 */
package org.welvitec.androidtest.scrprovider;

import java.net.InetSocketAddress;

public final class ProviderPeer {
    public static final int UNKNOWN_IDENTIFIER = 0xFF;
    /**
     * Bits kept in flags; FLAG_JOINED_LATE is the bit
     * ProviderChannel.calculateSharedAcknowledgement tests in its participant flags.
     */
    public static final int FLAG_JOINED_LATE = 1 << 2;
    public static final int FLAG_DEPARTED = 1 << 3;
    public static final int FLAG_KNOWN = 1 << 4;

    private final InetSocketAddress address;
    private final ProviderChannel[] channels;
    private int identifier;
    private int formerIdentifier;
    private int flags;
    private String name;
    private String statistics;
    private boolean host;
    private boolean joining;
    private int joinTime;
    private int lastReceiveTime;
    private int pingTime;
    private int pingIdentifier;
    private int pongIdentifier;
    private int roundTripTime;
    private int turnAcknowledgement;
    private int firstTurn;
    private int departureReason;
    private int departureTurn;
    private int stallTime;

    ProviderPeer(InetSocketAddress address, int lastReceiveTime) {
        this.address = address;
        // Every channel starts with outgoing and expected sequence 0.
        channels = new ProviderChannel[ProviderPacket.CLASS_COUNT];
        for (int index = 0; index < channels.length; index++) {
            channels[index] = new ProviderChannel(0, 0);
        }
        identifier = UNKNOWN_IDENTIFIER;
        formerIdentifier = UNKNOWN_IDENTIFIER;
        flags = 0;
        name = "";
        statistics = "";
        host = false;
        joining = false;
        joinTime = 0;
        this.lastReceiveTime = lastReceiveTime;
        pingTime = 0;
        pingIdentifier = 0;
        pongIdentifier = 0;
        roundTripTime = 0;
        turnAcknowledgement = 0;
        firstTurn = 0;
        departureReason = 0;
        departureTurn = 0;
        stallTime = 0;
    }

    public InetSocketAddress getAddress() { return address; }

    public ProviderChannel getChannel(int index) { return channels[index]; }

    public int getIdentifier() { return identifier; }
    void setIdentifier(int identifier) {
        this.identifier = identifier;
        // UNKNOWN_IDENTIFIER never overwrites the former identifier, so it keeps the last real
        // one.
        if (identifier != UNKNOWN_IDENTIFIER) formerIdentifier = identifier;
    }
    int getFormerIdentifier() { return formerIdentifier; }

    public int getFlags() { return flags; }
    void setFlags(int flags) { this.flags = flags; }

    public String getName() { return name; }
    void setName(String name) { this.name = name; }

    public String getStatistics() { return statistics; }
    void setStatistics(String statistics) { this.statistics = statistics; }

    public boolean isHost() { return host; }
    void setHost(boolean host) { this.host = host; }

    boolean isJoining() { return joining; }
    void setJoining(boolean joining) { this.joining = joining; }

    int getJoinTime() { return joinTime; }
    void setJoinTime(int joinTime) { this.joinTime = joinTime; }

    public int getLastReceiveTime() { return lastReceiveTime; }
    void setLastReceiveTime(int lastReceiveTime) { this.lastReceiveTime = lastReceiveTime; }

    int getPingTime() { return pingTime; }
    int getPingIdentifier() { return pingIdentifier; }
    int getPongIdentifier() { return pongIdentifier; }

    public int getRoundTripTime() { return roundTripTime; }
    int getTurnAcknowledgement() { return turnAcknowledgement; }
    void setTurnAcknowledgement(int value) { turnAcknowledgement = value; }

    public int getFirstTurn() { return firstTurn; }
    void setFirstTurn(int value) { firstTurn = value; }

    public int getDepartureReason() { return departureReason; }
    public int getDepartureTurn() { return departureTurn; }
    void setDeparture(int turn, int reason) {
        // Adds the departed bit and keeps the other flags.
        flags |= FLAG_DEPARTED;
        departureTurn = turn;
        departureReason = reason;
    }

    int getStallTime() { return stallTime; }
    void setStallTime(int stallTime) { this.stallTime = stallTime; }

    /**
     * True only once a ping time is nonzero and some identified pong has matched a ping;
     * pingIdentifier starts at 0 and the first ping uses 1, so pongIdentifier 0 means no match
     * yet.
     */
    public boolean hasRoundTripTime() { return pingTime != 0 && pongIdentifier != 0; }
    int startPing(int nowTime) {
        // Returns the new identifier for the outgoing ping; an identified pong must carry it to be
        // measured.
        pingIdentifier++;
        pingTime = nowTime;
        return pingIdentifier;
    }

    void receivePong(int identifier, boolean withIdentifier, int nowTime) {
        if (withIdentifier) {
            // An identified pong for an older ping is ignored; an unidentified pong is always
            // measured against the latest ping time and leaves pongIdentifier unchanged.
            if (identifier != pingIdentifier) return;
            pongIdentifier = identifier;
        }
        roundTripTime = nowTime - pingTime;
    }

    void clearIdentifier() {
        // Clears every flag, including departed and known, and moves the current identifier into
        // formerIdentifier even when it is already UNKNOWN_IDENTIFIER.
        flags = 0;
        formerIdentifier = identifier;
        identifier = UNKNOWN_IDENTIFIER;
    }
}
