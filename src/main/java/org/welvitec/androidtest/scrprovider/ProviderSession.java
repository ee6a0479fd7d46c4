/*
 * Runs one participant of a lockstep LAN game session: the caller feeds each incoming datagram to
 * receive, calls update regularly to drive pings, resend requests, resends and
 * acknowledgement-only packets, and every outgoing packet leaves through the Transport. Each
 * remote ProviderPeer, and the local self peer, has four channels chosen by packet type: 0 for
 * control subtypes, 1 for messages, 2 for turns and 3 for packets never queued for resending. A
 * session either hosts through createGame or joins through beginJoin followed by repeated pollJoin
 * calls until a final JoinState; sendMessage, receiveMessage, sendTurn and receiveTurns do nothing
 * useful until localIdentifier is set. Sequence and turn numbers are 16-bit and compared modulo
 * 65536 within half that range, and clock values are treated as milliseconds compared with
 * unsigned wrap-around arithmetic. Joins, departures and game data reach the caller as Event
 * objects queued for pollEvent.
 */
package org.welvitec.androidtest.scrprovider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

public final class ProviderSession {
    private static final Logger LOGGER = Logger.getLogger(ProviderSession.class.getName());

    /**
     * Control-channel subtypes; dispatchControl records each one it sees in receivedSubtypes, so
     * every value must stay below SUBTYPE_COUNT, which is derived from the largest of them.
     */
    public static final int SUBTYPE_JOIN_REQUEST = 1;
    public static final int SUBTYPE_JOIN_ACCEPT = 2;
    public static final int SUBTYPE_JOIN_CONFIRM = 3;
    public static final int SUBTYPE_PING = 4;
    public static final int SUBTYPE_PONG = 5;
    public static final int SUBTYPE_PLAYER_INFORMATION = 6;
    public static final int SUBTYPE_PLAYER_REQUEST = 7;
    public static final int SUBTYPE_GAME_INFORMATION = 8;
    public static final int SUBTYPE_GAME_DATA = 9;
    public static final int SUBTYPE_REFUSAL = 10;
    public static final int SUBTYPE_LEAVE = 11;
    public static final int SUBTYPE_DEPARTURE = 12;
    public static final int SUBTYPE_HOST = 13;
    public static final int SUBTYPE_GAME_STATE = 14;
    public static final int SUBTYPE_GAME_VALUE = 15;

    /**
     * Bits of gameState: PASSWORD is set by createGame for a non-empty password and clearing it
     * also empties the stored password, FULL follows isFull, ADVERTISED is set by createGame, and
     * STARTED makes receivePlayerRequest refuse newcomers and lets processDepartures hand host
     * status to the local player.
     */
    public static final int STATE_PASSWORD = 1;
    public static final int STATE_FULL = 2;
    public static final int STATE_ADVERTISED = 4;
    public static final int STATE_STARTED = 8;

    /**
     * Per-slot bits in a TurnBatch status, kept above the low 16 bits: PRESENT for any slot with
     * an in-step sender, READY when that sender's oldest received turn is the expected one,
     * RESPONSIVE for self, for a sender heard within rejoinWindow, or for a departed sender whose
     * turn is ready.
     */
    public static final int TURN_PRESENT = 0x10000;
    public static final int TURN_READY = 0x20000;
    public static final int TURN_RESPONSIVE = 0x40000;

    public static final int DEFAULT_TURNS_PER_SECOND = 24;
    public static final int DEFAULT_TURNS_IN_TRANSIT = 2;
    public static final int DEFAULT_LATENCY = 50;
    public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 5000;
    /**
     * Used only as a fixed size allowance in the resend delay computed by update.
     */
    public static final int MAXIMUM_MESSAGE_SIZE = 496;
    /**
     * Assumed link rate for pacing; a 100-byte packet charged in transmit adds (100 + 64) * 1000 /
     * 100000 = 1 ms after integer division.
     */
    public static final int BYTES_PER_SECOND = 100000;

    public static final int EVENT_GAME_DATA = 1;
    public static final int EVENT_PLAYER_JOINED = 2;
    public static final int EVENT_PLAYER_LEFT = 3;

    /**
     * A negative sendMessage target reaches every identified peer; only this value also loops the
     * message back to the local player.
     */
    private static final int TARGET_EVERY_PLAYER = -1;
    /**
     * JOIN_VALUE is the 4-byte payload carried by join request, accept and confirm; both sides
     * reset the control channel to JOIN_CONTROL_SEQUENCE before the handshake so their numbering
     * lines up.
     */
    private static final int JOIN_VALUE = 1;
    private static final int JOIN_CONTROL_SEQUENCE = 1;
    /**
     * Layout of the 16-byte address block: family code at byte 0, port big-endian at bytes 2 and
     * 3, IPv4 octets at bytes 4 to 7, the rest zero.
     */
    private static final int ADDRESS_SIZE = 16;
    private static final int ADDRESS_FAMILY_INET = 2;
    private static final int ADDRESS_PORT_OFFSET = 2;
    private static final int ADDRESS_IPV4_OFFSET = 4;
    private static final int IPV4_SIZE = 4;
    /**
     * Player information layout: total length at 0, identifier at 4, host flag at 8, flags at 12,
     * first turn at 16, address block from 20 to 36, then name and statistics as NUL-terminated
     * UTF-8 strings.
     */
    private static final int PLAYER_INFORMATION_IDENTIFIER_OFFSET = 4;
    private static final int PLAYER_INFORMATION_HOST_OFFSET = 8;
    private static final int PLAYER_INFORMATION_FLAGS_OFFSET = 12;
    private static final int PLAYER_INFORMATION_TURN_OFFSET = 16;
    private static final int PLAYER_INFORMATION_ADDRESS_OFFSET = 20;
    private static final int PLAYER_INFORMATION_HEADER = 36;
    /**
     * Game information layout: assigned identifier at 0, player limit at 4, next turn at 8, state
     * at 12, elapsed seconds at 16, then game name, statistics and password as NUL-terminated
     * strings from 20.
     */
    private static final int GAME_INFORMATION_PLAYER_LIMIT_OFFSET = 4;
    private static final int GAME_INFORMATION_TURN_OFFSET = 8;
    private static final int GAME_INFORMATION_STATE_OFFSET = 12;
    private static final int GAME_INFORMATION_ELAPSED_OFFSET = 16;
    private static final int GAME_INFORMATION_HEADER = 20;
    private static final int GAME_INFORMATION_CAPACITY = 128;
    private static final int PLAYER_REQUEST_CAPACITY = 64;
    private static final int PLAYER_INFORMATION_CAPACITY = 64;
    /**
     * Leave payload holds the leaving turn and reason; departure payload holds player, turn and
     * reason, each as a 4-byte little-endian value.
     */
    private static final int LEAVE_SIZE = 8;
    private static final int LEAVE_REASON_OFFSET = 4;
    private static final int DEPARTURE_SIZE = 12;
    private static final int DEPARTURE_TURN_OFFSET = 4;
    private static final int DEPARTURE_REASON_OFFSET = 8;
    /**
     * Per-packet byte allowance added to the payload size when transmit advances sendBudget.
     */
    private static final int TRANSMIT_OVERHEAD = 64;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Every name, statistics text, game name and password passes through limitTextBytes and is cut
     * to this many UTF-8 bytes.
     */
    private static final int NAME_LIMIT = 127;
    private static final int BYTE_MASK = 0xff;
    private static final int WORD_MASK = 0xffff;
    private static final int SUBTYPE_COUNT = SUBTYPE_GAME_VALUE + 1;
    private static final int MAXIMUM_KEEP_ALIVE_INTERVAL = 20000;
    /**
     * An unidentified peer silent this long is dropped by update.
     */
    private static final int UNKNOWN_PEER_TIMEOUT = 50000;
    private static final int ACKNOWLEDGEMENT_DELAY_TURNS_FACTOR = 5;
    private static final int MINIMUM_ACKNOWLEDGEMENT_DELAY_TURNS = 250;
    private static final int HANDSHAKE_TIMEOUT_FACTOR = 12;
    private static final int MINIMUM_HANDSHAKE_TIMEOUT = 5000;
    private static final int REJOIN_WINDOW_FACTOR = 4;
    private static final int MINIMUM_REJOIN_WINDOW = 1000;
    private static final int MINIMUM_ACKNOWLEDGEMENT_DELAY = 25;
    private static final int MINIMUM_REQUEST_INTERVAL = 50;
    private static final int RESEND_INTERVAL_ALLOWANCE = 100;
    private static final int RESEND_INTERVAL_FACTOR = 2;
    private static final int RESEND_SIZE_ALLOWANCE = 128;
    /**
     * receive drops any packet whose type is outside 0 to CHANNEL_COUNT - 1 before a channel is
     * looked up.
     */
    private static final int CHANNEL_COUNT = 4;
    private final Transport transport;

    private final IntSupplier clock;
    /**
     * The local player as a peer with no address, so sends to it loop back into its own channels
     * and transmit ignores it.
     */
    private final ProviderPeer self;

    /**
     * Remote peers only; self is never added, so loops over peers skip the local player unless
     * they add it themselves.
     */
    private final List<ProviderPeer> peers;
    /**
     * Set by dispatchControl for each control subtype handled and cleared at the start of each
     * join phase, so pollJoin reacts only to replies that arrive during the current phase.
     */
    private final boolean[] receivedSubtypes;
    private final ArrayDeque<Event> events;
    /**
     * Stays UNKNOWN_IDENTIFIER until createGame sets 0 or receiveGameData copies self's
     * identifier; leave resets it, and the public send and receive calls check it first.
     */
    private int localIdentifier;
    /**
     * While true, receive skips the check that a directed packet's sender identifier matches the
     * peer found by its address.
     */
    private boolean joiningAnyPeer;
    private int acknowledgementDelayTurns;
    private int handshakeTimeout;
    private int rejoinWindow;
    private int acknowledgementDelay;
    private int requestInterval;
    private int keepAliveInterval;
    /**
     * A clock time pushed forward by transmit for each packet sent, used as a running send
     * schedule and handed to addOutgoing for every queued packet.
     */
    private int sendBudget;
    private String gameName;
    private String gameStatistics;
    private String password;
    private int maximumPlayers;
    private int reservedSlots;
    private int maximumObservers;
    private int observers;
    private int gameState;
    private int gameValue;
    private byte[] gameData;
    /**
     * Clock time the game began; joiners back-date it from the elapsed seconds in game
     * information.
     */
    private int startTime;
    private JoinState joinState;
    private ProviderPeer joinPeer;
    private int joinPhaseTime;
    private String joinName;
    private String joinStatistics;
    private String joinPassword;
    /**
     * With DEFAULT_LATENCY of 50 the derived values are 250 ms turn acknowledgement delay, 5000 ms
     * handshake timeout, 1000 ms rejoin window, 25 ms acknowledgement delay and 50 ms request
     * interval.
     */
    public ProviderSession(Transport transport, IntSupplier clock) {
        this.transport = transport;
        this.clock = clock;
        self = new ProviderPeer(null, clock.getAsInt());
        peers = new ArrayList<>();
        receivedSubtypes = new boolean[SUBTYPE_COUNT];
        events = new ArrayDeque<>();
        localIdentifier = ProviderPeer.UNKNOWN_IDENTIFIER;
        this.joiningAnyPeer = false;
        setLatency(DEFAULT_LATENCY);
        keepAliveInterval = DEFAULT_KEEP_ALIVE_INTERVAL;
        sendBudget = 0;
        gameName = "";
        gameStatistics = "";
        password = "";
        maximumPlayers = 0;
        reservedSlots = 0;
        maximumObservers = 0;
        observers = 0;
        gameState = 0;
        gameValue = 0;
        gameData = new byte[0];
        startTime = 0;
        joinState = JoinState.IDLE;
        joinPeer = null;
        joinPhaseTime = 0;
        joinName = "";
        joinStatistics = "";
        joinPassword = "";
    }

    /**
     * Derives every latency-based timing from one value, each bounded below by its minimum; for
     * latency 200 this gives 1000, 5000 (2400 is under the minimum), 1000 (800 is under the
     * minimum), 100 and 200 ms.
     */
    public void setLatency(int latency) {
        acknowledgementDelayTurns = Math.max(latency * ACKNOWLEDGEMENT_DELAY_TURNS_FACTOR, MINIMUM_ACKNOWLEDGEMENT_DELAY_TURNS);
        handshakeTimeout = Math.max(latency * HANDSHAKE_TIMEOUT_FACTOR, MINIMUM_HANDSHAKE_TIMEOUT);
        rejoinWindow = Math.max(latency * REJOIN_WINDOW_FACTOR, MINIMUM_REJOIN_WINDOW);
        acknowledgementDelay = Math.max(latency >>> 1, MINIMUM_ACKNOWLEDGEMENT_DELAY);
        requestInterval = Math.max(latency, MINIMUM_REQUEST_INTERVAL);
    }

    /**
     * Zero leaves the current interval in place; the unsigned comparison caps both large and
     * negative values at 20000, so 30000 and -1 each become 20000.
     */
    public void setKeepAliveInterval(int interval) {
        if (interval == 0) return;
        keepAliveInterval = Integer.compareUnsigned(interval, MAXIMUM_KEEP_ALIVE_INTERVAL) >= 0 ? MAXIMUM_KEEP_ALIVE_INTERVAL : interval;
    }

    public int getTime() {
        return clock.getAsInt();
    }

    public int getLocalIdentifier() {
        return localIdentifier;
    }

    public ProviderPeer getSelf() {
        return self;
    }

    /**
     * Returns a copy that excludes self, so callers cannot change the session's list.
     */
    public List<ProviderPeer> getPeers() {
        return new ArrayList<>(peers);
    }

    public int getGameState() {
        return gameState;
    }

    /**
     * Only the host changes state; the new value is sent on the control channel to each identified
     * peer, and clearing the password bit also empties the stored password so later requests need
     * none.
     */
    public void setGameState(int state) {
        if (!self.isHost()) return;
        gameState = state;
        if ((state & STATE_PASSWORD) == 0)
            password = "";
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                send(peer, 0, SUBTYPE_GAME_STATE, createInt32Bytes(state));
        }
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameStatistics() {
        return gameStatistics;
    }

    /**
     * Changes only the local copy; nothing is sent to peers.
     */
    public void setGameStatistics(String statistics) {
        gameStatistics = limitTextBytes(statistics);
    }

    public int getMaximumPlayers() {
        return maximumPlayers;
    }

    /**
     * countPresentPlayers counts self plus identified peers; with three identified peers, one
     * observer and two reserved slots this is 4 - 1 + 2 = 5.
     */
    public int getCurrentPlayers() {
        return countPresentPlayers() - observers + reservedSlots;
    }

    public int getObservers() {
        return observers;
    }

    public int getMaximumObservers() {
        return maximumObservers;
    }

    /**
     * Overrides the counts used by isFull, getCurrentPlayers and the reserved-slot rule in
     * receivePlayerRequest without telling peers.
     */
    public void setSlotCounts(int reservedSlots, int observers, int maximumObservers) {
        this.reservedSlots = reservedSlots;
        this.observers = observers;
        this.maximumObservers = maximumObservers;
    }

    public byte[] getGameData() {
        return gameData.clone();
    }

    public JoinState getJoinState() {
        return joinState;
    }

    /**
     * Turns sent by the local player but not yet consumed, as a 16-bit difference; next 3 and
     * expected 65535 give (3 - 65535) & 0xffff = 4.
     */
    public int getTurnsInTransit() {
        ProviderChannel channel = self.getChannel(2);
        return WORD_MASK & (channel.getNextOutgoingSequence() - channel.getExpectedSequence());
    }

    public Event pollEvent() {
        return events.pollFirst();
    }

    /**
     * Makes the local player host with identifier 0 and resets the counts and texts; the peer list
     * is left as it is, gameData must not be null and is copied, and a maximumPlayers of 0 or 1
     * (unsigned) marks the game full at once.
     */
    public void createGame(String name, String publicInformation, String password, int maximumPlayers,
                           int maximumObservers, int gameState, int gameValue, byte[] gameData, String selfName,
                           String selfStatistics) {
        this.maximumPlayers = maximumPlayers;
        reservedSlots = 0;
        observers = 0;
        this.maximumObservers = maximumObservers;
        gameName = limitTextBytes(name);
        gameStatistics = limitTextBytes(publicInformation);
        this.password = limitTextBytes(password);
        startTime = clock.getAsInt();
        this.gameState = gameState;
        if (!password.isEmpty())
            this.gameState |= STATE_PASSWORD;
        if (Integer.compareUnsigned(maximumPlayers, 1) <= 0)
            this.gameState |= STATE_FULL;
        this.gameValue = gameValue;
        this.gameData = gameData.clone();
        localIdentifier = 0;
        self.setIdentifier(0);
        self.setFlags(0);
        self.setHost(true);
        this.self.setName(limitTextBytes(selfName));
        this.self.setStatistics(limitTextBytes(selfStatistics));
        this.gameState |= STATE_ADVERTISED;
    }

    /**
     * The request goes out three times, as one send and two resends, and removeAcknowledged is
     * called for JOIN_CONTROL_SEQUENCE straight after, before any reply can be processed. The
     * subtype flags are cleared only after sending, then CONNECTING starts the handshake timer
     * that pollJoin checks.
     */
    public void beginJoin(InetSocketAddress address, String name, String statistics, String password) {
        joiningAnyPeer = true;
        ProviderPeer peer = findOrCreatePeer(address);
        peer.setJoining(true);
        peer.getChannel(0).reset(JOIN_CONTROL_SEQUENCE);
        ProviderPacket request = send(peer, 0, SUBTYPE_JOIN_REQUEST, createInt32Bytes(JOIN_VALUE));
        if (request != null) {
            resend(peer, request);
            resend(peer, request);
        }
        peer.getChannel(0).removeAcknowledged(
                JOIN_CONTROL_SEQUENCE, clock.getAsInt());
        Arrays.fill(receivedSubtypes, false);
        joinState = JoinState.CONNECTING;
        joinPeer = peer;
        joinPhaseTime = clock.getAsInt();
        joinName = limitTextBytes(name);
        joinStatistics = limitTextBytes(statistics);
        joinPassword = limitTextBytes(password);
    }

    /**
     * Moves the join along and must be called repeatedly after beginJoin; once finishJoin clears
     * joinPeer, later calls return the final state unchanged.
     */
    public JoinState pollJoin() {
        ProviderPeer peer = joinPeer;
        if (peer == null)
            return joinState;
        int now = clock.getAsInt();
        switch (joinState) {
            case CONNECTING -> {
                // An accept answers with a player request carrying name, statistics and password
                // as three NUL-terminated strings, and a new phase with its own timeout begins.
                if (receivedSubtypes[SUBTYPE_JOIN_ACCEPT]) {
                    ByteArrayOutputStream request = new ByteArrayOutputStream(PLAYER_REQUEST_CAPACITY);
                    writeString(request, joinName);
                    writeString(request, joinStatistics);
                    writeString(request, joinPassword);
                    send(peer, 0, SUBTYPE_PLAYER_REQUEST, request.toByteArray());
                    Arrays.fill(receivedSubtypes, false);
                    joinState = JoinState.REQUESTING;
                    joinPhaseTime = now;
                } else if (Integer.compareUnsigned(now - joinPhaseTime, handshakeTimeout) >= 0) {
                    finishJoin(peer, JoinState.TIMED_OUT);
                }
            }
            case REQUESTING -> {
                // A refusal never sets localIdentifier, because only receiveGameData does, so the
                // same branch tells rejection from acceptance by whether the identifier is still
                // unknown.
                if (receivedSubtypes[SUBTYPE_GAME_DATA] || receivedSubtypes[SUBTYPE_REFUSAL]) {
                    int identifier = localIdentifier;
                    if (identifier == ProviderPeer.UNKNOWN_IDENTIFIER)
                        finishJoin(peer, JoinState.REJECTED);
                    else {
                        self.setIdentifier(identifier);
                        self.setName(joinName);
                        self.setStatistics(joinStatistics);
                        finishJoin(peer, JoinState.JOINED);
                    }
                } else if (Integer.compareUnsigned(now - joinPhaseTime, handshakeTimeout) >= 0)
                    finishJoin(peer, JoinState.TIMED_OUT);
            }
            default -> {}
        }
        return joinState;
    }

    /**
     * Clearing joinPeer stops further phase changes; only failed outcomes are logged.
     */
    private void finishJoin(ProviderPeer peer, JoinState state) {
        peer.setJoining(false);
        joiningAnyPeer = false;
        joinState = state;
        joinPeer = null;
        if (state != JoinState.JOINED)
            LOGGER.info("LAN JOIN FAILED: " + state);
    }

    /**
     * Messages use channel 1 with subtype 0. A target equal to localIdentifier goes through send
     * to self and lands in the local message channel; returns false when not in a game or when the
     * target is unknown, and true otherwise even if no peer was identified.
     */
    public boolean sendMessage(int target, byte[] message) {
        int identifier = localIdentifier;
        if (identifier == ProviderPeer.UNKNOWN_IDENTIFIER) return false;
        if (target >= 0) {
            ProviderPeer peer = target == identifier ? self : findPeerByIdentifier(target);
            if (peer == null) return false;
            send(peer, 1, 0, message);
            return true;
        }
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                send(peer, 1, 0, message);
        }
        if (target == TARGET_EVERY_PLAYER)
            send(self, 1, 0, message);
        return true;
    }

    /**
     * Picks, among self and identified in-step peers with a deliverable message, the one whose
     * queued messages have waited longest, and delivers one message from it.
     */
    public Message receiveMessage() {
        if (localIdentifier == ProviderPeer.UNKNOWN_IDENTIFIER) return null;
        int now = clock.getAsInt();
        ProviderPeer selected = null;
        int bestAge = 0;
        List<ProviderPeer> allPeers = new ArrayList<>(peers);
        allPeers.add(self);
        for (ProviderPeer peer : allPeers) {
            if (peer.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER ||
                    (peer.getFlags() & ProviderPeer.FLAG_JOINED_LATE) != 0)
                continue;
            ProviderChannel channel = peer.getChannel(1);
            if (!channel.hasExpectedPacket())
                continue;
            List<ProviderChannel.Received> received = channel.getReceivedPackets();
            int arrival = received.get(0).getArrivalTime();
            // Lowers the effective arrival to just before any later-queued packet that arrived no
            // later than the first; arrivals 100 then 90 give 89, while 100 then 120 leave 100.
            for (int i = 1; i < received.size(); i++) {
                int later = received.get(i).getArrivalTime();
                if (Integer.compareUnsigned(arrival - later, Integer.MAX_VALUE) < 0)
                    arrival = later - 1;
            }
            int age = now - arrival;
            // bestAge starts at 0 and the comparison is unsigned and inclusive, so any candidate
            // can be chosen and ties go to the later one in the list, which makes self last.
            if (Integer.compareUnsigned(age, bestAge) >= 0) {
                selected = peer;
                bestAge = age;
            }
        }
        if (selected == null) return null;
        ProviderPacket packet = selected.getChannel(1).pollExpectedPacket();
        return packet == null ? null : new Message(selected.getIdentifier(), packet.getPayloadBytes());
    }

    /**
     * The sequence is read from self's turn channel before any send, so each peer is compared with
     * the value from before this call; peers whose outgoing turn counter differs are skipped, and
     * self receives the same payload last.
     */
    public void sendTurn(byte[] payload) {
        if (localIdentifier == ProviderPeer.UNKNOWN_IDENTIFIER) return;
        int sequence = self.getChannel(2).getNextOutgoingSequence();
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER &&
                    peer.getChannel(2).getNextOutgoingSequence() == sequence)
                send(peer, 2, 0, payload);
        }
        send(self, 2, 0, payload);
    }

    /**
     * Returns one turn per window slot only when every present in-step sender has the expected
     * turn; otherwise asks for overdue turns and returns statuses with no payloads. Not being in a
     * game yields an empty incomplete batch.
     */
    public TurnBatch receiveTurns(int firstSlot, int windowSize, int activeWindow) {
        byte[][] payloads = new byte[windowSize][];
        int[] status = new int[windowSize];
        if (localIdentifier == ProviderPeer.UNKNOWN_IDENTIFIER)
            return new TurnBatch(payloads, status, false);
        // Departures run first so players whose departure turn has been reached are already
        // cleared before the window is built.
        processDepartures();
        ProviderChannel localTurns = self.getChannel(2);
        int expectedTurn = localTurns.getExpectedSequence();
        // Flag 4 marks a peer whose turns are not yet in step with the local turn.
        for (ProviderPeer peer : peers) {
            if ((peer.getFlags() & ProviderPeer.FLAG_JOINED_LATE) != 0 &&
                    peer.getChannel(2).getExpectedSequence() == expectedTurn) {
                peer.setFlags(peer.getFlags() & ~ProviderPeer.FLAG_JOINED_LATE);
                events.addLast(new Event(EVENT_PLAYER_JOINED, peer.getIdentifier(), new byte[0]));
            }
        }
        pruneTurnHistory(expectedTurn);
        int now = clock.getAsInt();
        // With windowSize 6 and activeWindow 2 the setup window is 4, so slots 0 to 3 map to
        // firstSlot to firstSlot + 3 and slots 4 and 5 map to 128 and 129.
        int setupWindow = windowSize - activeWindow;
        ProviderPeer[] senders = new ProviderPeer[windowSize];
        boolean allTurnsReady = true;
        for (int i = 0; i < windowSize; i++) {
            // Slots past the setup window map to identifiers from 128 upwards.
            int slot = i < setupWindow ? firstSlot + i : i + 128 - setupWindow;
            ProviderPeer sender = slot == localIdentifier ? self : findPeerByIdentifier(slot);
            // Empty slots and late joiners keep status 0 and a null payload and never hold up
            // completeness.
            if (sender == null || (sender.getFlags() & ProviderPeer.FLAG_JOINED_LATE) != 0)
                continue;
            senders[i] = sender;
            int statusFlags = TURN_PRESENT;
            List<ProviderChannel.Received> received = sender.getChannel(2).getReceivedPackets();
            if (!received.isEmpty() && received.get(0).getPacket().getSequence() == expectedTurn)
                statusFlags |= TURN_READY;
            else
                allTurnsReady = false;
            if (sender == self || Integer.compareUnsigned(now - sender.getLastReceiveTime(), rejoinWindow) < 0 ||
                    ((sender.getFlags() & ProviderPeer.FLAG_DEPARTED) != 0 &&
                            (statusFlags & TURN_READY) != 0))
                statusFlags |= TURN_RESPONSIVE;
            status[i] = statusFlags;
        }
        // Self is skipped because its own turns are appended locally by sendTurn and cannot be
        // requested from anyone.
        if (!allTurnsReady) {
            for (int i = 0; i < windowSize; i++) {
                ProviderPeer sender = senders[i];
                if (sender == null || sender == self || (status[i] & TURN_READY) != 0)
                    continue;
                requestOverdueTurn(sender, now);
            }
            return new TurnBatch(payloads, status, false);
        }
        for (int i = 0; i < windowSize; i++) {
            ProviderPeer sender = senders[i];
            if (sender == null)
                continue;
            // Each sender's turn is consumed only on the complete path, and the local expected
            // turn then moves on by exactly one.
            payloads[i] = sender.getChannel(2)
                    .consumeTurn(expectedTurn).getPayloadBytes();
        }
        localTurns.setExpectedSequence(expectedTurn + 1);
        return new TurnBatch(payloads, status, true);
    }

    /**
     * Throttled per late peer by its stall time: 0 means never asked, a request is skipped within
     * requestInterval of the last one or when the clock reads earlier than it, so with 50 ms a
     * request at 1000 blocks calls at 1030 but not at 1050.
     */
    private void requestOverdueTurn(ProviderPeer late, int now) {
        int lastRequest = late.getStallTime();
        if (lastRequest != 0) {
            int elapsed = now - lastRequest;
            if (Integer.compareUnsigned(elapsed, requestInterval) < 0 ||
                    Integer.compareUnsigned(elapsed, Integer.MAX_VALUE) > 0)
                return;
        }
        late.setStallTime(now);
        int missing = late.getChannel(2).getExpectedSequence();
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER ||
                    late.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER)
                continue;
            // The late peer itself gets an empty payload asking for its own turn; every other peer
            // gets the late peer's identifier in one byte so receiveResendRequest relays its copy.
            byte[] exceptional = peer == late ? new byte[0] : new byte[] {(byte)late.getIdentifier()};
            // Sent through transmit only, so these requests are never queued for resending.
            transmit(peer, ProviderPacket.create(missing,
                    peer.getChannel(2).getAcknowledgement(),
                    2, 0, self.getIdentifier(),
                    2, exceptional));
        }
    }

    /**
     * A departed peer is removed only when its turn channel has reached its departure turn within
     * half the 16-bit range: departure turn 100 waits at expected 99, since 65535 exceeds 32767,
     * and triggers at 100.
     */
    private void processDepartures() {
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if ((peer.getFlags() & ProviderPeer.FLAG_DEPARTED) == 0 ||
                    peer.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER)
                continue;
            ProviderChannel peerTurns = peer.getChannel(2);
            if (((peerTurns.getExpectedSequence() - peer.getDepartureTurn()) & WORD_MASK) <= Short.MAX_VALUE) {
                events.addLast(new Event(EVENT_PLAYER_LEFT, peer.getIdentifier(),
                        createInt32Bytes(peer.getDepartureReason())));
                peer.clearIdentifier();
                if (localIdentifier != ProviderPeer.UNKNOWN_IDENTIFIER && !self.isHost()) {
                    // Starting at -1, which is the largest unsigned value, means any remaining
                    // host sets the bound to 0 and no local identifier can be below it, so a
                    // surviving host blocks takeover; otherwise the lowest remaining identifier
                    // wins, so local 2 with peers 3 and 5 announces itself.
                    int lowestHost = -1;
                    for (ProviderPeer existing : peers) {
                        if (existing.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER)
                            continue;
                        if (existing.isHost())
                            lowestHost = 0;
                        else if (Integer.compareUnsigned(
                                existing.getIdentifier(), lowestHost) < 0)
                            lowestHost = existing.getIdentifier();
                    }
                    if (Integer.compareUnsigned(localIdentifier, lowestHost) < 0) {
                        // Host status is taken locally only in a started game, while the
                        // announcement goes to every identified peer either way.
                        if ((gameState & STATE_STARTED) != 0)
                            self.setHost(true);
                        for (ProviderPeer target : new ArrayList<>(peers)) {
                            if (target.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                                send(target, 0, SUBTYPE_HOST,
                                        createInt32Bytes(localIdentifier));
                        }
                    }
                }
                if (self.isHost() && !isFull())
                    gameState &= ~STATE_FULL;
            }
        }
    }

    /**
     * Keeps every turn a peer may still need: the bound starts at expectedTurn and drops to any
     * peer acknowledgement up to 32766 turns behind it, so expected 200 with acknowledgements 190
     * and 195 prunes through 190, while an acknowledgement of 210 is ignored.
     */
    private void pruneTurnHistory(int expectedTurn) {
        int prunedThrough = expectedTurn;
        for (ProviderPeer peer : peers) {
            int acknowledgement = peer.getTurnAcknowledgement();
            if (((prunedThrough - acknowledgement) & WORD_MASK) < Short.MAX_VALUE)
                prunedThrough = acknowledgement;
        }
        self.getChannel(2).pruneTurns(expectedTurn, prunedThrough);
        for (ProviderPeer peer : peers)
            peer.getChannel(2).pruneTurns(expectedTurn, prunedThrough);
    }

    /**
     * Each identified peer gets its own turn channel's next outgoing sequence as the leaving turn,
     * sent three times in all; afterwards the session counts as out of the game, but the peer
     * list, self and host status stay as they are.
     */
    public void leave(int reason) {
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER)
                continue;
            ByteBuffer payload = ByteBuffer.allocate(LEAVE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            payload.putInt(peer.getChannel(2).getNextOutgoingSequence())
                    .putInt(reason);
            ProviderPacket packet = send(peer, 0, SUBTYPE_LEAVE, payload.array());
            if (packet != null) {
                resend(peer, packet);
                resend(peer, packet);
            }
        }
        localIdentifier = ProviderPeer.UNKNOWN_IDENTIFIER;
        gameState = 0;
    }

    /**
     * The departure turn is the dropped player's next expected turn; the notice goes to every
     * other identified peer but not to the dropped one, and the peer itself is removed later by
     * processDepartures once turns reach that turn.
     */
    public boolean dropPlayer(int player, int reason) {
        if (localIdentifier == ProviderPeer.UNKNOWN_IDENTIFIER || player == ProviderPeer.UNKNOWN_IDENTIFIER ||
                player == localIdentifier)
            return false;
        ProviderPeer dropped = findPeerByIdentifier(player);
        if (dropped == null)
            return false;
        int turn = dropped.getChannel(2).getExpectedSequence();
        dropped.setDeparture(turn, reason);
        byte[] notice = encodeDeparture(player, turn, reason);
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer != dropped && peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                send(peer, 0, SUBTYPE_DEPARTURE, notice);
        }
        return true;
    }

    /**
     * Entry point for every datagram: parse, find the sender, apply its acknowledgement, then
     * queue the packet and act on it; malformed packets are logged at fine level and dropped.
     */
    public void receive(InetSocketAddress address, byte[] encoded) {
        ProviderPacket packet;
        try {
            packet = ProviderPacket.parse(encoded);
        } catch (IOException invalid) {
            LOGGER.fine("PROVIDER PACKET DROPPED: " + invalid.getMessage());
            return;
        }
        if (packet.getType() < 0 || packet.getType() >= CHANNEL_COUNT) {
            LOGGER.fine("PROVIDER PACKET DROPPED: channel " + packet.getType());
            return;
        }
        int now = clock.getAsInt();
        // Packet flag 4 marks a relayed packet, 1 an acknowledgement-only packet and 2 a resend request.
        int flags = packet.getFlags();
        boolean undirected = (flags & 4) != 0;
        // Relayed packets name their original sender, so they are matched by identifier and never
        // create a peer; directed ones are matched by address and create one if needed.
        ProviderPeer sender = undirected ?
                findPeerByIdentifier(packet.getSenderIdentifier()) : findOrCreatePeer(address);
        if (sender == null)
            return;
        // Outside a join, a directed packet whose sender identifier belongs to a different peer
        // than its address is dropped.
        if (!joiningAnyPeer && packet.getSenderIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER &&
                !undirected && findPeerByIdentifier(packet.getSenderIdentifier()) != sender)
            return;
        int type = packet.getType();
        if (type == 0) {
            // Pings from peers not yet marked known are answered only by a host.
            if (packet.getSubtype() == SUBTYPE_PING &&
                    (sender.getFlags() & ProviderPeer.FLAG_KNOWN) == 0 &&
                    !self.isHost())
                return;
            if (packet.getSubtype() == SUBTYPE_JOIN_REQUEST) {
                receiveJoinRequest(address, packet, now);
                return;
            }
        }
        ProviderChannel channel = sender.getChannel(type);
        // Relayed packets arrived through a third peer, so they say nothing about the owner's
        // liveness or acknowledgements.
        if (!undirected) {
            sender.setLastReceiveTime(now);
            channel.removeAcknowledged(packet.getAcknowledgement(), now);
            if (type == 2)
                sender.setTurnAcknowledgement(packet.getAcknowledgement());
        }
        if ((flags & 1) != 0)
            return;
        if ((flags & 2) != 0) {
            receiveResendRequest(sender, packet);
            return;
        }
        // The last argument is acknowledgementDelay minus requestInterval from now, 25 ms before
        // now with default latency.
        ProviderChannel.ReceiveResult result = channel.insertReceived(packet, now,
                now - requestInterval + acknowledgementDelay);
        // A stale packet on channels 0 and 1 asks for the acknowledgement to be repeated, since
        // the sender has evidently not seen it; stale turns are just dropped.
        if (result == ProviderChannel.ReceiveResult.STALE) {
            if (type != 2)
                channel.requestAcknowledgementRepeat(now);
            return;
        }
        if (result == ProviderChannel.ReceiveResult.DUPLICATE)
            return;
        // Turn acknowledgements are shared across all peers instead of advancing per channel.
        if (type != 2) {
            if (channel.advanceAcknowledgement())
                channel.markAcknowledgementDue(now);
        } else {
            updateTurnAcknowledgement(sender, now);
        }
        if (type == 0)
            dispatchControl(sender, address);
    }

    /**
     * A join request seen within rejoinWindow of the last one from the same address is ignored;
     * otherwise any earlier peer at that address is discarded, with a left event if it had an
     * identifier, and a fresh peer gets the accept.
     */
    private void receiveJoinRequest(InetSocketAddress address, ProviderPacket packet, int now) {
        ProviderPeer newPeer = findOrCreatePeer(address);
        boolean recentMapping = Integer.compareUnsigned(now - newPeer.getJoinTime(), rejoinWindow) < 0;
        if (!recentMapping)
            removeReplacedPeer(newPeer, ProviderPeer.UNKNOWN_IDENTIFIER);
        byte[] payload = packet.getPayloadBytes();
        // Only a packet whose getSize() is 16 and whose payload starts with JOIN_VALUE is
        // accepted.
        if (packet.getSize() == 16 && readInt32(payload, 0) == JOIN_VALUE &&
                !recentMapping) {
            ProviderPeer peer = findOrCreatePeer(address);
            peer.setJoining(true);
            peer.getChannel(0).reset(JOIN_CONTROL_SEQUENCE);
            peer.setJoinTime(now);
            send(peer, 0, SUBTYPE_JOIN_ACCEPT, createInt32Bytes(JOIN_VALUE));
        }
    }

    /**
     * retainedIdentifier is the identifier about to be reassigned at the same address, so no left
     * event is raised for it.
     */
    private void removeReplacedPeer(ProviderPeer old, int retainedIdentifier) {
        peers.remove(old);
        int identifier = old.getIdentifier();
        if (identifier != ProviderPeer.UNKNOWN_IDENTIFIER && identifier != retainedIdentifier) {
            events.addLast(new Event(EVENT_PLAYER_LEFT, identifier,
                    createInt32Bytes(old.getDepartureReason())));
            if (self.isHost() && !isFull())
                gameState &= ~STATE_FULL;
        }
    }

    /**
     * A one-byte payload naming another player asks this peer to relay that player's turn; an
     * empty payload or one naming the local player asks for the local player's own packet.
     */
    private void receiveResendRequest(ProviderPeer requester, ProviderPacket request) {
        int channelType = request.getType();
        int missingSequence = request.getSequence();
        byte[] exceptions = request.getPayloadBytes();
        if (exceptions.length != 0 && (exceptions[0] & BYTE_MASK) != localIdentifier) {
            if (channelType != 2)
                return;
            int senderIdentifier = exceptions[0] & BYTE_MASK;
            ProviderPeer sender = findPeerByIdentifier(senderIdentifier);
            // A player already cleared by processDepartures is still found through its former
            // identifier, so the requester also learns of the departure before the turn is
            // relayed.
            if (sender == null && senderIdentifier != ProviderPeer.UNKNOWN_IDENTIFIER) {
                for (ProviderPeer candidate : peers) {
                    if (candidate.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER &&
                            candidate.getFormerIdentifier() == senderIdentifier) {
                        sender = candidate;
                        break;
                    }
                }
            }
            if (sender == null)
                return;
            if (sender.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER &&
                    sender.getFormerIdentifier() == senderIdentifier)
                send(requester, 0, SUBTYPE_DEPARTURE,
                        encodeDeparture(senderIdentifier, sender.getDepartureTurn(),
                                sender.getDepartureReason()));
            ProviderPacket turn = findTurn(sender.getChannel(2), missingSequence);
            if (turn != null) {
                byte[] encoded = turn.getEncodedBytes();
                // Byte 11 holds the packet flags; mark the copy as relayed.
                encoded[11] |= 4;
                try {
                    // The copy keeps the original sender identifier so receive files it under the
                    // owner rather than the relaying peer.
                    resend(requester, ProviderPacket.create(turn.getSequence(), turn.getAcknowledgement(),
                            turn.getType(), turn.getSubtype(), turn.getSenderIdentifier(),
                            encoded[11] & BYTE_MASK, turn.getPayloadBytes()));
                } catch (IllegalArgumentException oversized) {
                    LOGGER.fine("PROVIDER RELAY SKIPPED: " + oversized.getMessage());
                }
            }
            return;
        }
        // Local turns are served from self's turn channel, queued ones first, then history.
        if (channelType == 2) {
            ProviderPacket turn = findTurn(self.getChannel(2), missingSequence);
            if (turn != null)
                resend(requester, turn);
            return;
        }
        // Other channels resend the matching packet still in the outgoing queue of the requester's
        // channel; nothing is sent if it is gone.
        for (ProviderChannel.Outgoing outgoing : requester.getChannel(channelType).getOutgoingPackets()) {
            if (outgoing.getPacket().getSequence() == missingSequence) {
                resend(requester, outgoing.getPacket());
                return;
            }
        }
    }

    /**
     * Recomputes one turn acknowledgement for all peers after a new turn arrives.
     */
    private void updateTurnAcknowledgement(ProviderPeer peer, int now) {
        int targetCount = peers.size();
        ProviderChannel[] channels = new ProviderChannel[targetCount];
        int[] flags = new int[peers.size()];
        ProviderChannel peerChannel = peer.getChannel(2);
        // When the sender is a late joiner, the first identified in-step peer's channel becomes
        // the reference instead of the sender's.
        boolean allPastDeparturesKnown = (peer.getFlags() & ProviderPeer.FLAG_JOINED_LATE) != 0;
        for (int i = 0; i < targetCount; i++) {
            ProviderPeer current = peers.get(i);
            channels[i] = current.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER ? null :
                    current.getChannel(2);
            flags[i] = current.getFlags();
            if (allPastDeparturesKnown && channels[i] != null &&
                    (flags[i] & ProviderPeer.FLAG_JOINED_LATE) == 0) {
                allPastDeparturesKnown = false;
                peerChannel = channels[i];
            }
        }
        int shared = ProviderChannel.calculateSharedAcknowledgement(peerChannel,
                peerChannel.getAcknowledgement(), channels, flags);
        for (ProviderPeer current : peers) {
            ProviderChannel channel = current.getChannel(2);
            // Late joiners keep their acknowledgement when the shared value is ahead of their
            // expected turn; each changed channel is marked due so update sends it.
            if (shared != channel.getAcknowledgement() &&
                    current.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER &&
                    ((current.getFlags() & ProviderPeer.FLAG_JOINED_LATE) == 0 ||
                            !isTurnAhead(channel.getExpectedSequence(), shared))) {
                channel.setAcknowledgement(shared);
                channel.markAcknowledgementDue(now);
            }
        }
    }

    /**
     * Pulls back every other in-step peer's turn acknowledgement that is ahead of the joiner's
     * first turn; an acknowledgement of 105 with a joiner starting at 100 becomes 100.
     */
    private void awaitTurns(ProviderPeer joiner, int acknowledgement) {
        for (ProviderPeer peer : peers) {
            ProviderChannel channel = peer.getChannel(2);
            if (peer != joiner && (peer.getFlags() & ProviderPeer.FLAG_JOINED_LATE) == 0 &&
                    isTurnAhead(channel.getAcknowledgement(), acknowledgement))
                channel.setAcknowledgement(acknowledgement);
        }
    }

    /**
     * Drains control packets in sequence order; each is handled while still at the head and
     * removed afterwards.
     */
    private void dispatchControl(ProviderPeer sender, InetSocketAddress address) {
        ProviderChannel control = sender.getChannel(0);
        while (control.hasExpectedPacket()) {
            ProviderPacket packet = control.getReceivedPackets().get(0).getPacket();
            // Subtypes of 16 and above are handled but not recorded.
            if (packet.getSubtype() < SUBTYPE_COUNT)
                receivedSubtypes[packet.getSubtype()] = true;
            handleControl(address, packet);
            control.pollExpectedPacket();
        }
    }

    /**
     * The datagram's address, not the packet, picks the peer for replies, pongs and leaves.
     */
    private void handleControl(InetSocketAddress address, ProviderPacket packet) {
        byte[] payload = packet.getPayloadBytes();
        switch (packet.getSubtype()) {
            case SUBTYPE_JOIN_ACCEPT -> {
                // A 4-byte accept carrying JOIN_VALUE is echoed back unchanged as the
                // confirmation.
                if (payload.length == Integer.BYTES && readInt32(payload, 0) == JOIN_VALUE)
                    send(findOrCreatePeer(address), 0,
                            SUBTYPE_JOIN_CONFIRM, payload);
            }
            case SUBTYPE_JOIN_CONFIRM -> {}
            case SUBTYPE_PING -> send(findOrCreatePeer(address), 0,
                    SUBTYPE_PONG, payload);
            case SUBTYPE_PONG -> {
                ProviderPeer pong = findOrCreatePeer(address);
                // A payload that is not exactly 4 bytes is reported with value 0 and false.
                pong.receivePong(
                        payload.length == Integer.BYTES ? readInt32(payload, 0) : 0,
                        payload.length == Integer.BYTES, clock.getAsInt());
            }
            case SUBTYPE_PLAYER_INFORMATION -> receivePlayerInformation(address, packet);
            case SUBTYPE_PLAYER_REQUEST -> receivePlayerRequest(address, payload);
            case SUBTYPE_GAME_INFORMATION -> receiveGameInformation(payload);
            case SUBTYPE_GAME_DATA -> receiveGameData(payload);
            case SUBTYPE_REFUSAL -> {}
            case SUBTYPE_LEAVE -> {
                ProviderPeer leaving = findOrCreatePeer(address);
                // Unidentified peers cannot leave; the turn is cut to 16 bits to match turn
                // sequences.
                if (leaving.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER && payload.length >= LEAVE_SIZE) {
                    int turn = readInt32(payload, 0) & WORD_MASK;
                    leaving.setDeparture(turn, readInt32(payload, LEAVE_REASON_OFFSET));
                }
            }
            case SUBTYPE_DEPARTURE -> {
                if (payload.length < DEPARTURE_SIZE)
                    return;
                ProviderPeer departed = findPeerByIdentifier(readInt32(payload, 0));
                int departureTurn = readInt32(payload, DEPARTURE_TURN_OFFSET) & WORD_MASK;
                // A departure turn before the player's first turn is ignored; first turn 50 with
                // departure turn 40 gives isTurnAhead true and is dropped.
                if (departed != null && departed.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER &&
                        !isTurnAhead(departed.getFirstTurn(), departureTurn))
                    departed.setDeparture(departureTurn, readInt32(payload, DEPARTURE_REASON_OFFSET));
            }
            case SUBTYPE_HOST -> {
                // Host status is cleared everywhere before the named player is marked; when that
                // is the local player, findPeerByIdentifier returns self, and an unknown or
                // missing identifier leaves no host.
                self.setHost(false);
                for (ProviderPeer peer : peers)
                    peer.setHost(false);
                ProviderPeer host = payload.length >= Integer.BYTES ?
                        findPeerByIdentifier(readInt32(payload, 0)) : null;
                if (host != null)
                    host.setHost(true);
            }
            case SUBTYPE_GAME_STATE -> {
                if (payload.length >= Integer.BYTES) {
                    gameState = readInt32(payload, 0);
                    if ((gameState & STATE_PASSWORD) == 0)
                        password = "";
                }
            }
            case SUBTYPE_GAME_VALUE -> {
                if (payload.length >= Integer.BYTES)
                    gameValue = readInt32(payload, 0);
            }
            default -> {}
        }
    }

    /**
     * Adds or updates one player from a player information packet, aligns its turn channel with
     * the local one, and sends it the local turns it needs.
     */
    private void receivePlayerInformation(InetSocketAddress address, ProviderPacket packet) {
        byte[] payload = packet.getPayloadBytes();
        if (payload.length < PLAYER_INFORMATION_HEADER) return;
        int player = readInt32(payload, PLAYER_INFORMATION_IDENTIFIER_OFFSET);
        InetSocketAddress reportedAddress = address;
        // Information about a third player uses the address in the payload; any other peer at that
        // address is discarded, without a left event if it had the same identifier.
        if (player != packet.getSenderIdentifier()) {
            reportedAddress = decodePlayerInformationAddress(payload);
            if (reportedAddress == null) {
                LOGGER.warning("LAN PLAYER INFORMATION IGNORED: player " +
                        player + " without an address");
                return;
            }
            for (ProviderPeer old : new ArrayList<>(peers)) {
                if (reportedAddress.equals(old.getAddress()))
                    removeReplacedPeer(old, player);
            }
            LOGGER.info("LAN PLAYER INFORMATION: player " + player + " at " +
                    reportedAddress + " from player " + packet.getSenderIdentifier());
        }
        ProviderPeer joined = findOrCreatePeer(reportedAddress);
        joined.setIdentifier(player);
        joined.setFlags(readInt32(payload, PLAYER_INFORMATION_FLAGS_OFFSET) & ~ProviderPeer.FLAG_JOINED_LATE);
        joined.setHost(readInt32(payload, PLAYER_INFORMATION_HOST_OFFSET) != 0);
        int firstTurn = readInt32(payload, PLAYER_INFORMATION_TURN_OFFSET) & WORD_MASK;
        int localTurn = self.getChannel(2).getExpectedSequence();
        // The later of the local expected turn and the player's first turn wins: local 120 with
        // first 100 starts at 120, while local 100 with first 120 starts at 120 and marks the
        // player late.
        int initialTurn = isTurnAhead(localTurn, firstTurn) ? localTurn : firstTurn;
        ProviderChannel channel = joined.getChannel(2);
        // The outgoing turn counter copies self's, so sendTurn's step check includes this player
        // from the next turn.
        channel.setExpectedAndAcknowledgement(initialTurn);
        channel.setNextOutgoingSequence(
                self.getChannel(2).getNextOutgoingSequence());
        joined.setFirstTurn(firstTurn);
        if (isTurnAhead(initialTurn, localTurn)) {
            joined.setFlags(joined.getFlags() | ProviderPeer.FLAG_JOINED_LATE);
        } else {
            awaitTurns(joined, initialTurn);
        }
        // A missing terminator runs the string to the end of the payload, and Math.min keeps the
        // next start within bounds.
        int nameEnd = findZeroByteIndex(payload, PLAYER_INFORMATION_HEADER);
        joined.setName(limitTextBytes(new String(payload, PLAYER_INFORMATION_HEADER,
                nameEnd - PLAYER_INFORMATION_HEADER, StandardCharsets.UTF_8)));
        int statisticsStart = Math.min(nameEnd + 1, payload.length);
        int statisticsEnd = findZeroByteIndex(payload, statisticsStart);
        joined.setStatistics(limitTextBytes(new String(payload, statisticsStart,
                statisticsEnd - statisticsStart, StandardCharsets.UTF_8)));
        // The known flag lets this player's pings be answered.
        joined.setFlags(joined.getFlags() | ProviderPeer.FLAG_KNOWN);
        // Resends every local turn, from history and queue, from the player's first turn onward
        // within half the 16-bit range.
        for (ProviderPacket turn : self.getChannel(2).getHistoryPackets()) {
            if (((turn.getSequence() - firstTurn) & WORD_MASK) <= Short.MAX_VALUE)
                resend(joined, turn);
        }
        for (ProviderChannel.Received turn : self.getChannel(2).getReceivedPackets()) {
            if (((turn.getPacket().getSequence() - firstTurn) & WORD_MASK) <= Short.MAX_VALUE)
                resend(joined, turn.getPacket());
        }
        // Late joiners get their joined event from receiveTurns instead.
        if (localIdentifier != ProviderPeer.UNKNOWN_IDENTIFIER &&
                (joined.getFlags() & ProviderPeer.FLAG_JOINED_LATE) == 0)
            events.addLast(new Event(EVENT_PLAYER_JOINED, player, new byte[0]));
    }

    /**
     * Runs on any in-game participant: assigns the lowest free identifier or refuses, then sends
     * the newcomer the whole game and tells the other peers about it.
     */
    private void receivePlayerRequest(InetSocketAddress address, byte[] payload) {
        if (localIdentifier == ProviderPeer.UNKNOWN_IDENTIFIER) return;
        int nameEnd = findZeroByteIndex(payload, 0);
        int statisticsStart = Math.min(nameEnd + 1, payload.length);
        int statisticsEnd = findZeroByteIndex(payload, statisticsStart);
        int passwordStart = Math.min(statisticsEnd + 1, payload.length);
        int passwordEnd = findZeroByteIndex(payload, passwordStart);
        String name = new String(payload, 0, nameEnd, StandardCharsets.UTF_8);
        String statistics = new String(payload, statisticsStart, statisticsEnd - statisticsStart,
                StandardCharsets.UTF_8);
        String requestedPassword = new String(payload, passwordStart,
                passwordEnd - passwordStart, StandardCharsets.UTF_8);
        int accepted = -1;
        // A free identifier is offered only when the game is not full, not started and the
        // password is empty or matches exactly.
        if (!isFull() && (gameState & STATE_STARTED) == 0 && (password.isEmpty() ||
                password.equals(requestedPassword))) {
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < maximumPlayers; i++) {
                if (findPeerByIdentifier(i) == null)
                    candidates.add(i);
            }
            // The highest free player identifiers are held back for reserved slots: with 4
            // players, 0 and 2 in use and one reserved slot, candidates 1 and 3 drop to 1, then
            // free observer identifiers follow.
            int reservedCount = Math.min(candidates.size(), reservedSlots);
            candidates.subList(candidates.size() - reservedCount, candidates.size()).clear();
            // Observer identifiers start at 128.
            int observerLimit = 128 + maximumObservers;
            for (int i = 128; i < observerLimit; i++) {
                if (i != ProviderPeer.UNKNOWN_IDENTIFIER && findPeerByIdentifier(i) == null)
                    candidates.add(i);
            }
            if (!candidates.isEmpty())
                accepted = candidates.get(0);
        }
        ProviderPeer requester = findOrCreatePeer(address);
        if (accepted < 0) {
            send(requester, 0, SUBTYPE_REFUSAL, new byte[0]);
            return;
        }
        requester.setIdentifier(accepted);
        requester.setFlags(0);
        requester.setJoining(false);
        requester.setName(limitTextBytes(name));
        requester.setStatistics(limitTextBytes(statistics));
        int nextTurn = self.getChannel(2).getNextOutgoingSequence();
        ProviderChannel requesterTurns = requester.getChannel(2);
        // The newcomer's turns start at the local next outgoing turn; if local turns are still
        // pending it is late, otherwise acknowledgements are pulled back to that turn.
        requesterTurns.setExpectedAndAcknowledgement(nextTurn);
        requesterTurns.setNextOutgoingSequence(nextTurn);
        requester.setFirstTurn(nextTurn);
        if (isTurnAhead(nextTurn, self.getChannel(2).getExpectedSequence()))
            requester.setFlags(requester.getFlags() | ProviderPeer.FLAG_JOINED_LATE);
        else
            awaitTurns(requester, nextTurn);
        if (isFull())
            gameState |= STATE_FULL;
        if (accepted >= 128 && accepted < 128 + maximumObservers)
            observers++;
        // Unsigned division of the milliseconds since start: 65000 ms sends 65.
        int elapsedSeconds = Integer.divideUnsigned(clock.getAsInt() - startTime, MILLISECONDS_PER_SECOND);
        // Send order on the ordered control channel matters: game information sets the joiner's
        // identifier and turn, player information follows, and game data goes last because
        // receiveGameData completes the join.
        ByteArrayOutputStream information = new ByteArrayOutputStream(GAME_INFORMATION_CAPACITY);
        writeInt32(information, accepted);
        writeInt32(information, maximumPlayers);
        writeInt32(information, nextTurn);
        writeInt32(information, gameState);
        writeInt32(information, elapsedSeconds);
        writeString(information, gameName);
        writeString(information, gameStatistics);
        writeString(information, password);
        send(requester, 0, SUBTYPE_GAME_INFORMATION, information.toByteArray());
        send(requester, 0, SUBTYPE_PLAYER_INFORMATION,
                encodePlayerInformation(self, nextTurn));
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer != requester && peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                send(requester, 0, SUBTYPE_PLAYER_INFORMATION,
                        encodePlayerInformation(peer, nextTurn));
        }
        send(requester, 0, SUBTYPE_GAME_VALUE, createInt32Bytes(gameValue));
        send(requester, 0, SUBTYPE_GAME_DATA, gameData);
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer != requester && peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                send(peer, 0, SUBTYPE_PLAYER_INFORMATION,
                        encodePlayerInformation(requester, nextTurn));
        }
        // Local turns still queued are resent so the newcomer has them.
        for (ProviderChannel.Received turn : self.getChannel(2).getReceivedPackets())
            resend(requester, turn.getPacket());
        if ((requester.getFlags() & ProviderPeer.FLAG_JOINED_LATE) == 0)
            events.addLast(new Event(EVENT_PLAYER_JOINED, accepted, new byte[0]));
    }

    /**
     * Configures the joiner from game information; only byte 0 gives the identifier, 0 to 255, and
     * localIdentifier is left for receiveGameData.
     */
    private void receiveGameInformation(byte[] payload) {
        if (payload.length < GAME_INFORMATION_HEADER) return;
        int identifier = payload[0] & BYTE_MASK;
        self.setIdentifier(identifier);
        int nextTurn = readInt32(payload, GAME_INFORMATION_TURN_OFFSET) & WORD_MASK;
        ProviderChannel localTurns = self.getChannel(2);
        localTurns.setExpectedAndAcknowledgement(nextTurn);
        localTurns.setNextOutgoingSequence(nextTurn);
        maximumPlayers = readInt32(payload, GAME_INFORMATION_PLAYER_LIMIT_OFFSET);
        gameState = readInt32(payload, GAME_INFORMATION_STATE_OFFSET);
        // Back-dates the start time: 65 elapsed seconds received at clock 100000 gives 35000.
        startTime = clock.getAsInt() -
                readInt32(payload, GAME_INFORMATION_ELAPSED_OFFSET) * MILLISECONDS_PER_SECOND;
        int nameEnd = findZeroByteIndex(payload, GAME_INFORMATION_HEADER);
        gameName = limitTextBytes(new String(payload, GAME_INFORMATION_HEADER,
                nameEnd - GAME_INFORMATION_HEADER, StandardCharsets.UTF_8));
        int statisticsStart = Math.min(nameEnd + 1, payload.length);
        int statisticsEnd = findZeroByteIndex(payload, statisticsStart);
        gameStatistics = limitTextBytes(new String(payload, statisticsStart,
                statisticsEnd - statisticsStart, StandardCharsets.UTF_8));
        int passwordStart = Math.min(statisticsEnd + 1, payload.length);
        int passwordEnd = findZeroByteIndex(payload, passwordStart);
        password = limitTextBytes(new String(payload, passwordStart,
                passwordEnd - passwordStart, StandardCharsets.UTF_8));
    }

    /**
     * Completes a join by copying self's identifier into localIdentifier; an empty payload raises
     * no event.
     */
    private void receiveGameData(byte[] payload) {
        localIdentifier = self.getIdentifier();
        gameData = payload.clone();
        if (payload.length > 0)
            events.addLast(new Event(EVENT_GAME_DATA, localIdentifier, payload.clone()));
    }

    /**
     * Reserved 1 plus 3 present against 4 players and 0 observers gives 4 >= 4, so full.
     */
    private boolean isFull() {
        return reservedSlots + countPresentPlayers() >= maximumObservers + maximumPlayers;
    }

    /**
     * Starts at 1 for the local player whether or not it has an identifier.
     */
    private int countPresentPlayers() {
        int presentPlayers = 1;
        for (ProviderPeer peer : peers) {
            if (peer.getIdentifier() != ProviderPeer.UNKNOWN_IDENTIFIER)
                presentPlayers += 1;
        }
        return presentPlayers;
    }

    /**
     * Call regularly: drops silent unidentified peers, then for each identified or joining peer
     * sends keep-alives, requests gaps, resends the oldest unacknowledged control or message
     * packet, and sends due acknowledgements.
     */
    public void update() {
        int now = clock.getAsInt();
        for (ProviderPeer peer : new ArrayList<>(peers)) {
            if (peer.getIdentifier() == ProviderPeer.UNKNOWN_IDENTIFIER) {
                if (Integer.compareUnsigned(now - peer.getLastReceiveTime(), UNKNOWN_PEER_TIMEOUT) >= 0) {
                    peers.remove(peer);
                    continue;
                }
                if (!peer.isJoining())
                    continue;
            }
            sendKeepAlive(peer, now);
            // Channel 3 keeps no order, so gaps are requested on channels 0 to 2 only.
            for (int type = 0; type < 4; type++) {
                if (type != 3)
                    requestMissing(peer, type, now);
            }
            // Only channels 0 and 1 resend on a timer; lost turns are recovered through requests.
            for (int type = 0; type <= 1; type++) {
                ProviderChannel.Outgoing oldest = peer.getChannel(type).getOutgoingPackets().peekFirst();
                if (oldest == null)
                    continue;
                // A 100-byte packet at default latency waits (100 + 496 + 128) * 1000 / 100000 = 7
                // plus (50 + 100) * 2 = 300, so 307 ms between resends.
                int delay = (oldest.getPacket().getSize() + MAXIMUM_MESSAGE_SIZE + RESEND_SIZE_ALLOWANCE) *
                        MILLISECONDS_PER_SECOND / BYTES_PER_SECOND +
                        (requestInterval + RESEND_INTERVAL_ALLOWANCE) * RESEND_INTERVAL_FACTOR;
                if (oldest.getResendTime() == 0 ||
                        Integer.compareUnsigned(now - oldest.getResendTime(), delay) >= 0) {
                    oldest.setResendTime(now);
                    resend(peer, oldest.getPacket());
                }
            }
            for (int type = 0; type < 4; type++) {
                ProviderChannel channel = peer.getChannel(type);
                if (type != 3 &&
                        channel.getSentAcknowledgement() != channel.getAcknowledgement() &&
                        channel.getAcknowledgementDueTime() != 0) {
                    // Turn acknowledgements wait the longer acknowledgementDelayTurns, 250 ms by
                    // default, against 25 ms for the others.
                    int delay = type == 2 ?
                            acknowledgementDelayTurns : acknowledgementDelay;
                    if (Integer.compareUnsigned(now - channel.getAcknowledgementDueTime(), delay) >= 0) {
                        int acknowledgement = channel.getAcknowledgement();
                        // An acknowledgement-only packet uses the acknowledgement as its own
                        // sequence, so receive processes its acknowledgement and stops at flag 1.
                        transmit(peer, ProviderPacket.create(acknowledgement, acknowledgement, type,
                                0, self.getIdentifier(),
                                1, new byte[0]));
                    }
                }
            }
        }
    }

    /**
     * Pings only a settled peer whose previous ping has been answered and whose last ping is at
     * least keepAliveInterval old; the value from startPing comes back in the pong.
     */
    private void sendKeepAlive(ProviderPeer peer, int now) {
        if (!peer.isJoining() && peer.getPongIdentifier() == peer.getPingIdentifier() &&
                keepAliveInterval != 0 &&
                Integer.compareUnsigned(now - peer.getPingTime(), keepAliveInterval) >= 0)
            send(peer, 0, SUBTYPE_PING,
                    createInt32Bytes(peer.startPing(now)));
    }

    /**
     * Walks received packets from the one before the expected sequence; same or next sequences
     * advance, and the first gap triggers one request for the first missing sequence, so expected
     * 10 with 10, 11 and 14 queued requests 12.
     */
    private void requestMissing(ProviderPeer peer, int type, int now) {
        ProviderChannel channel = peer.getChannel(type);
        int previous = (channel.getExpectedSequence() - 1) & WORD_MASK;
        for (ProviderChannel.Received received : channel.getReceivedPackets()) {
            int sequence = received.getPacket().getSequence();
            if (((sequence - previous) & WORD_MASK) <= 1) {
                previous = sequence;
            } else {
                // Throttled per received entry by requestInterval; only the first gap is handled
                // per call.
                if (received.getRequestTime() == 0 ||
                        Integer.compareUnsigned(now - received.getRequestTime(), requestInterval) >= 0) {
                    received.setRequestTime(now);
                    transmit(peer, ProviderPacket.create(
                            (previous + 1) & WORD_MASK, channel.getAcknowledgement(), type,
                            0, self.getIdentifier(),
                            2, new byte[0]));
                }
                return;
            }
        }
    }

    // Channel 0 carries control packets, 1 messages and 2 turns; channel 3 packets are not kept for resending.
    private ProviderPacket send(ProviderPeer peer, int type, int subtype, byte[] payload) {
        // Packets to self are appended to self's own received list and return null; others are
        // transmitted and, except on channel 3, queued for resending.
        ProviderChannel channel = peer.getChannel(type);
        ProviderPacket packet = ProviderPacket.create(channel.takeOutgoingSequence(type, subtype),
                channel.getAcknowledgement(), type, subtype, self.getIdentifier(), 0, payload);
        if (peer == self) {
            channel.appendReceived(packet, clock.getAsInt());
            return null;
        }
        transmit(peer, packet);
        if (type != 3)
            channel.addOutgoing(packet, sendBudget);
        return packet;
    }

    /**
     * Resends refresh the acknowledgement from the peer's channel so a repeat never carries an
     * outdated one.
     */
    private void resend(ProviderPeer peer, ProviderPacket packet) {
        transmit(peer, packet.copyWithAcknowledgement(
                peer.getChannel(packet.getType()).getAcknowledgement()));
    }

    /**
     * Peers without an address, such as self, get nothing.
     */
    private void transmit(ProviderPeer peer, ProviderPacket packet) {
        InetSocketAddress address = peer.getAddress();
        if (address == null)
            return;
        int now = clock.getAsInt();
        // When the schedule is still ahead of now it is extended, otherwise restarted at now:
        // budget 900, now 1000 and a 436-byte packet give 1000 + 5 = 1005, and another packet
        // right away gives 1010.
        sendBudget = (Integer.compareUnsigned(now - sendBudget, Integer.MAX_VALUE) >= 0 ?
                sendBudget : now) + (packet.getSize() + TRANSMIT_OVERHEAD) *
                MILLISECONDS_PER_SECOND / BYTES_PER_SECOND;
        transport.send(address, packet);
        peer.getChannel(packet.getType()).recordSentAcknowledgement(packet.getAcknowledgement());
    }

    /**
     * First match in list order, never self; asking for UNKNOWN_IDENTIFIER returns the first
     * unidentified peer.
     */
    public ProviderPeer findPeer(int identifier) {
        for (ProviderPeer peer : peers) {
            if (peer.getIdentifier() == identifier)
                return peer;
        }
        return null;
    }

    /**
     * Never matches the unknown identifier, and checks self before the list.
     */
    private ProviderPeer findPeerByIdentifier(int identifier) {
        if (identifier == ProviderPeer.UNKNOWN_IDENTIFIER) return null;
        return self.getIdentifier() == identifier ? self : findPeer(identifier);
    }

    /**
     * Never returns self; a new peer is appended, so the list keeps arrival order.
     */
    private ProviderPeer findOrCreatePeer(InetSocketAddress address) {
        for (ProviderPeer peer : peers) {
            if (address.equals(peer.getAddress()))
                return peer;
        }
        ProviderPeer peer = new ProviderPeer(address, clock.getAsInt());
        peers.add(peer);
        return peer;
    }

    /**
     * True when sequence is 1 to 32766 steps after expected modulo 65536: 2 against 65534 is 4
     * steps ahead, 65534 against 2 is not, and equal values are not.
     */
    private static boolean isTurnAhead(int sequence, int expected) {
        return sequence != expected && ((sequence - expected) & WORD_MASK) < Short.MAX_VALUE;
    }

    /**
     * Missing or non-IPv4 addresses yield sixteen zero bytes; port 0x1234 is stored as 0x12 then
     * 0x34.
     */
    static byte[] encodeAddress(InetSocketAddress address) {
        byte[] encoded = new byte[ADDRESS_SIZE];
        if (address == null || address.getAddress() == null ||
                address.getAddress().getAddress().length != IPV4_SIZE) return encoded;
        encoded[0] = ADDRESS_FAMILY_INET;
        encoded[ADDRESS_PORT_OFFSET] = (byte)(address.getPort() >> Byte.SIZE);
        encoded[ADDRESS_PORT_OFFSET + 1] = (byte)address.getPort();
        System.arraycopy(address.getAddress().getAddress(), 0, encoded,
                ADDRESS_IPV4_OFFSET, IPV4_SIZE);
        return encoded;
    }

    /**
     * Needs the full header and the IPv4 family code, and returns null for port 0 or an all-zero
     * address.
     */
    static InetSocketAddress decodePlayerInformationAddress(byte[] payload) {
        if (payload.length < PLAYER_INFORMATION_HEADER ||
                ProviderBytes.readUnsigned16(payload, PLAYER_INFORMATION_ADDRESS_OFFSET) !=
                ADDRESS_FAMILY_INET) return null;
        int port = ((payload[PLAYER_INFORMATION_ADDRESS_OFFSET +
                ADDRESS_PORT_OFFSET] & BYTE_MASK) << Byte.SIZE) |
                (payload[PLAYER_INFORMATION_ADDRESS_OFFSET +
                        ADDRESS_PORT_OFFSET + 1] & BYTE_MASK);
        byte[] address = Arrays.copyOfRange(payload,
                PLAYER_INFORMATION_ADDRESS_OFFSET + ADDRESS_IPV4_OFFSET,
                PLAYER_INFORMATION_ADDRESS_OFFSET + ADDRESS_IPV4_OFFSET + IPV4_SIZE);
        // ORs the four octets so any non-zero byte counts as present.
        int present = 0;
        for (byte octet : address)
            present |= octet;
        if (port == 0 || present == 0) return null;
        try {
            // getByAddress rejects only an illegal length, which four bytes never is.
            return new InetSocketAddress(InetAddress.getByAddress(address), port);
        } catch (UnknownHostException invalid) {
            return null;
        }
    }

    /**
     * Queued turns are searched before history; the first match wins.
     */
    private static ProviderPacket findTurn(ProviderChannel channel, int sequence) {
        for (ProviderChannel.Received received : channel.getReceivedPackets()) {
            if (received.getPacket().getSequence() == sequence)
                return received.getPacket();
        }
        for (ProviderPacket history : channel.getHistoryPackets()) {
            if (history.getSequence() == sequence)
                return history;
        }
        return null;
    }

    /**
     * The turn field carries the given turn, not the peer's own; the first field is a placeholder
     * overwritten with the total length.
     */
    private static byte[] encodePlayerInformation(ProviderPeer peer, int turn) {
        ByteArrayOutputStream information = new ByteArrayOutputStream(PLAYER_INFORMATION_CAPACITY);
        writeInt32(information, 0);
        writeInt32(information, peer.getIdentifier());
        writeInt32(information, peer.isHost() ? 1 : 0);
        writeInt32(information, peer.getFlags());
        writeInt32(information, turn);
        ProviderBytes.append(information, encodeAddress(peer.getAddress()));
        writeString(information, peer.getName());
        writeString(information, peer.getStatistics());
        byte[] encoded = information.toByteArray();
        ProviderBytes.writeInt32(encoded, 0, encoded.length);
        return encoded;
    }

    /**
     * Cuts the UTF-8 bytes at 127; a multi-byte character split by the cut decodes to the
     * replacement character.
     */
    private static String limitTextBytes(String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        return encoded.length <= NAME_LIMIT ? value :
                new String(encoded, 0, NAME_LIMIT, StandardCharsets.UTF_8);
    }

    /**
     * Returns the array length when no zero byte follows or when start is already at the end, so
     * callers read an empty or unterminated string.
     */
    private static int findZeroByteIndex(byte[] bytes, int start) {
        for (int i = start; i < bytes.length; i++) {
            if (bytes[i] == 0)
                return i;
        }
        return bytes.length;
    }

    private static byte[] encodeDeparture(int player, int turn, int reason) {
        ByteBuffer departure = ByteBuffer.allocate(DEPARTURE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        departure.putInt(player).putInt(turn).putInt(reason);
        return departure.array();
    }

    /**
     * Returns 0 instead of throwing when fewer than four bytes remain, so short payloads read as
     * zero.
     */
    private static int readInt32(byte[] bytes, int offset) {
        return offset + Integer.BYTES <= bytes.length ? ProviderBytes.readInt32(bytes, offset) : 0;
    }

    private static byte[] createInt32Bytes(int value) {
        byte[] bytes = new byte[Integer.BYTES];
        ProviderBytes.writeInt32(bytes, 0, value);
        return bytes;
    }

    private static void writeInt32(ByteArrayOutputStream output, int value) {
        ProviderBytes.append(output, createInt32Bytes(value));
    }

    /**
     * Each string ends with one zero byte; a zero inside the value would end it early when read
     * back.
     */
    private static void writeString(ByteArrayOutputStream output, String value) {
        ProviderBytes.append(output, value.getBytes(StandardCharsets.UTF_8));
        output.write(0);
    }

    /**
     * Called synchronously from transmit for each outgoing packet.
     */
    @FunctionalInterface
    public interface Transport {
        void send(InetSocketAddress target, ProviderPacket packet);
    }

    /**
     * IDLE before any join and for a host; beginJoin sets CONNECTING, an accept moves to
     * REQUESTING, and finishJoin sets one of the last three.
     */
    public enum JoinState {
        IDLE,
        CONNECTING,
        REQUESTING,
        JOINED,
        REJECTED,
        TIMED_OUT
    }

    /**
     * Data is empty for joins, a 4-byte reason for departures and a copy of the game data for
     * EVENT_GAME_DATA; getData copies it each call.
     */
    public static final class Event {
        private final int type;
        private final int playerIdentifier;
        private final byte[] data;

        private Event(int type, int playerIdentifier, byte[] data) {
            this.type = type;
            this.playerIdentifier = playerIdentifier;
            this.data = data;
        }

        public int getType() {
            return type;
        }

        public int getPlayerIdentifier() {
            return playerIdentifier;
        }

        public byte[] getData() {
            return data.clone();
        }
    }

    /**
     * Sender identifier plus payload; getData copies on each call.
     */
    public static final class Message {
        private final int sender;
        private final byte[] data;

        private Message(int sender, byte[] data) {
            this.sender = sender;
            this.data = data;
        }

        public int getSender() {
            return sender;
        }

        public byte[] getData() {
            return data.clone();
        }
    }

    /**
     * Arrays are indexed by window position, not by player identifier; an incomplete batch has
     * statuses but no turns.
     */
    public static final class TurnBatch {
        private final byte[][] turns;
        private final int[] status;
        private final boolean complete;

        private TurnBatch(byte[][] turns, int[] status, boolean complete) {
            this.turns = turns;
            this.status = status;
            this.complete = complete;
        }

        public byte[] getTurn(int slot) {
            byte[] data = turns[slot];
            return data == null ? null : data.clone();
        }

        public int getStatus(int slot) {
            return status[slot];
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
