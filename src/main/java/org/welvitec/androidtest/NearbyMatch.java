/*
 * Runs one two-device lockstep match over a byte link: a handshake, a host-to-guest map transfer,
 * an optional saved-game transfer, a countdown, and then turn-by-turn input exchange that drives a
 * deterministic engine. Incoming messages go through receive, which checks each type against the
 * current phase flags and fails the match on anything unexpected; the host's start and the
 * caller's periodic pulse and tick calls move it forward. Each side compares the peer's game-data
 * hash and per-turn state hashes, so a divergence stops play instead of continuing. reload
 * restarts the round on the same connection, keeping the peer details and traffic totals. Failures
 * end in fail and stop, which close the link at most once and report to the engine.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONObject;

final class NearbyMatch {
    /**
     * Size caps in bytes. MAX_MAP bounds a map on both sides, MAX_WIRE_MAP the map as sent, and
     * MAX_COMPRESSED_STATE both lengths of a saved game and its decoding; peer metadata outside
     * them is rejected before any buffer is allocated.
     */
    private static final int MAX_MAP = 32 * 1024 * 1024;
    private static final int MAX_WIRE_MAP = 32 * 1024 * 1024;
    private static final int MAX_COMPRESSED_STATE = 64 * 1024 * 1024;
    /**
     * Exchanged in HELLO; the handshake fails unless both devices carry the same value.
     */
    private static final int BUILD = 140;
    /**
     * Message type codes packed into every message; receive dispatches on them and rejects any
     * other value.
     */
    private static final int HELLO = 1;
    private static final int MAP = 2;
    private static final int DATA = 3;
    private static final int ACK = 4;
    private static final int MAP_READY = 5;
    private static final int START = 6;
    private static final int TURN = 7;
    private static final int PAUSE = 8;
    private static final int PING = 9;
    private static final int LEAVE = 10;
    private static final int ERROR = 11;
    private static final int FINISH = 12;
    private static final int PONG = 13;
    private static final int SAVE = 14;
    private static final int STATE = 15;
    private static final int STATE_ACK = 16;
    private static final int STATE_READY = 17;
    private static final int COUNTDOWN = 18;
    private static final int RELOAD = 19;
    // Simulation frames covered by one exchanged turn.
    private static final int TURN_FRAMES = 4;
    /**
     * Transfers move in CHUNK-byte pieces. The sender keeps at most MAP_WINDOW bytes (eight
     * chunks) past the last acknowledged offset in flight, and the receiver acknowledges every
     * ACK_BYTES (four chunks) and at the end; after an acknowledgement of 65536 the sender may run
     * ahead to 196608.
     */
    private static final int CHUNK = 16384;
    private static final int MAP_WINDOW = 8 * CHUNK;
    private static final int ACK_BYTES = CHUNK * 4;
    /**
     * Clock-unit intervals: pulse pings every PING_INTERVAL_MS and fails after STALE_TIMEOUT_MS
     * without any message, and tick allows FINISH_TIMEOUT_MS after a disconnect that followed the
     * peer's FINISH.
     */
    private static final long PING_INTERVAL_MS = 2000L;
    private static final long STALE_TIMEOUT_MS = 60000L;
    private static final long FINISH_TIMEOUT_MS = 5000L;

    /**
     * Deterministic game side of the match. prepare must return exactly two values, the game-data
     * hash and the initial state hash; collect yields this device's input for the next turn, apply
     * takes the host's input first and the guest's second, and step advances one frame. The
     * default snapshot and restore throw, so saving and resuming fail unless an engine overrides
     * them.
     */
    interface Engine {
        default void configure(MatchSetup setup) throws Exception { }
        long[] prepare(byte[] map, int local, int remote, int localSlot, boolean expansion) throws Exception;
        long hash();
        byte[] collect();
        void apply(byte[] first, byte[] second);
        void step();
        default void countdown(int seconds) { }
        default void reloading() { }
        void started();
        void stopped(String summary, boolean save);
        default byte[] snapshot() throws Exception {
            throw new IOException("Saving is unavailable");
        }
        default void restore(byte[] bytes) throws Exception {
            throw new IOException("Loading is unavailable");
        }
        default JSONObject coreData139() throws Exception { return null; }
    }

    /**
     * Transport for packed messages; this class calls close at most once, from whichever of stop
     * or leave runs first.
     */
    interface Link {
        void send(byte[] bytes);
        void close();
    }

    interface Clock { long now(); }

    /**
     * Optional store of maps keyed by digest; a read result is used only when its length and
     * digest match, and errors from either call are ignored.
     */
    interface MapCache {
        byte[] read(String digest, int length) throws Exception;
        void write(String digest, byte[] bytes) throws Exception;
    }

    /**
     * Receives the encoded snapshot when a save requested through save completes at a turn
     * boundary.
     */
    interface Saved {
        void complete(byte[] bytes) throws Exception;
    }

    /**
     * Package-visible match state for the caller; host, race and name are fixed at construction,
     * the rest follows the phases and the status text.
     */
    final boolean host;
    final int race;
    final String name;
    MatchSetup setup = new MatchSetup(true);
    String status = "Connecting…";
    String peerName = "Opponent";
    String mapName = "";
    boolean connected;
    boolean ready;
    boolean playing;
    boolean localPaused;
    boolean remotePaused;
    int countdown;
    boolean expansion;
    boolean closed;

    private final Engine engine;
    private final Link link;
    private final MapCache cache;
    private final Clock clock;
    /**
     * Races in slot order, host first and guest second, as passed to engine.prepare and checked
     * against setup.races.
     */
    private int firstRace;
    private int secondRace;
    /**
     * Saved-game transfer state. On the host stateSent is how far chunks were sent and stateOffset
     * the last acknowledged offset; on the guest stateOffset is how far data arrived and stateAck
     * the last offset acknowledged. stateWire is null outside a transfer.
     */
    private int stateSize;
    private String stateDigest;
    private boolean stateCompressed;
    private byte[] stateWire;
    private int stateOffset;
    private int stateSent;
    private int stateAck;
    /**
     * Map transfer state with the same scheme: on the host end is the sent position and offset the
     * acknowledged one; on the guest offset is the received position and lastAck the last
     * acknowledged one. transfer holds the wire bytes until the map is ready.
     */
    private byte[] map;
    private byte[] transfer;
    private String mapDigest;
    private int mapSize;
    private int transferSize;
    private boolean compressed;
    private int offset;
    /**
     * Phase flags in handshake order: hello after HELLO, configured once map metadata is sent or
     * accepted, prepared once the engine is initialized, then ready and startReceived.
     */
    private boolean hello;
    private boolean configured;
    private boolean prepared;
    private boolean mapCached;
    private boolean startReceived;
    private boolean transferRequested;
    private boolean remoteFinished;
    private boolean localFinished;
    /**
     * assetHash is compared with the peer's in MAP_READY. initialHash is the starting state hash,
     * replaced by the restored hash when a save is loaded; it is the turn-0 hash and must match in
     * START, COUNTDOWN and STATE_READY.
     */
    private long assetHash;
    private long initialHash;
    /**
     * turn is the next turn to consume; remaining counts its TURN_FRAMES frames still to step and
     * is zero at a turn boundary.
     */
    private int turn;
    private int remaining;
    private long countdownEnd;

    /**
     * resume holds the decoded saved game until begin takes its turn inputs; resumeExpected tells
     * the guest a saved game will follow the map.
     */
    private MatchSnapshot resume;
    private boolean resumeExpected;
    private boolean reloading;
    private Saved savePending;
    private int end;
    /**
     * Time of a disconnect that followed the peer's FINISH, or -1; tick fails the match if the
     * local side has not finished within FINISH_TIMEOUT_MS of it.
     */
    private long finishingDisconnect = -1;
    private int lastAck;
    /**
     * Pause messages carry an increasing sequence, so only a newer remote pause state replaces the
     * current one.
     */
    private int pauseSequence;
    private int remotePauseSequence = -1;
    private int countdownSeconds;
    /**
     * waitingSince marks when the current block began, for the status text; waitAccountedAt marks
     * when waiting time was last added to waitMs. Both are -1 when not waiting.
     */
    private long waitMs;
    private long waitingSince = -1;
    private long waitAccountedAt = -1;
    /**
     * Time owed to the simulation, in frameMs() units; each engine step consumes one frameMs().
     */
    private double accumulator;
    private double simulationFps;
    private double waitPercent;
    private double engineMsPerFrame;
    private double txKiB;
    private double rxKiB;
    private int recentMaxSteps;
    private int recentMaxGap;
    private long recentBursts;
    /**
     * Statistics: cumulative counters, their values at the last sample in the sample fields, and
     * the rates sample derives from the difference.
     */
    private long mapReadyMs;
    private long mapStartedAt;
    private long mapSentBytes;
    private long framesDone;
    private long engineNs;
    private long sentBytes;
    private long receivedBytes;
    private long burstTicks;
    private long activeMs;
    private long sampleAt;
    private long sampleFrames;
    private long sampleWait;
    private long sampleEngine;
    private long sampleSent;
    private long sampleReceived;
    private long sampleActive;
    private long sampleBursts;
    /**
     * Time of the last parsed message, measured against STALE_TIMEOUT_MS in pulse.
     */
    private long lastSeen;
    private long pacingRecoveries;
    /**
     * Send time of the outstanding ping, or -1; it also travels as the PING hash, so a PONG is
     * matched by both sequence and time.
     */
    private long pingSentAt = -1;
    private long lastPing;
    private int pingSequence;
    private double pingMs = -1;
    private double jitterMs;
    /**
     * Set by resetTiming so the next tick drops owed time and does not count toward activeMs.
     */
    private boolean resetElapsed;
    private int sampleMaxSteps;
    private int sampleMaxGap;
    private String summary = "Measuring network…";
    /**
     * Last error text, shown in diagnostics; the two JSON fields hold each side's core data for
     * mismatch messages and may be null.
     */
    private String dataCheck139 = "";
    private JSONObject localCoreData139;
    private JSONObject remoteCoreData139;

    /**
     * remote holds received turns; local holds this device's inputs for turns not yet applied;
     * hashes holds the state hash recorded at the start of each applied turn until the peer's
     * matching hash is checked.
     */
    private final NearbyProtocol.Turns remote = new NearbyProtocol.Turns();
    private final TreeMap<Integer, byte[]> local = new TreeMap<>();
    private final TreeMap<Integer, Long> hashes = new TreeMap<>();
    private long lastTick = -1;
    private long lastStepAt = -1;

    /**
     * Taking the start time here makes the stale timeout and the first sample count from
     * construction.
     */
    NearbyMatch(boolean host, int race, String name, Engine engine, Link link, MapCache cache, Clock clock) {
        this.host = host;
        this.race = race;
        this.name = NearbyProtocol.name(name);
        this.engine = engine;
        this.link = link;
        this.cache = cache;
        this.clock = clock;
        lastSeen = sampleAt = clock.now();
    }

    /**
     * Uses no map cache and a monotonic millisecond clock derived from System.nanoTime.
     */
    NearbyMatch(boolean host, int race, String name, Engine engine, Link link) {
        this(host, race, name, engine, link, null, () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * Host-only; size is checked before anything is stored. The digest and name are sent later by
     * configurePeer.
     */
    void hostMap(byte[] data, String name, boolean expansion) throws Exception {
        if (!host || data == null || data.length < 8 || data.length > MAX_MAP) throw new IOException("This map is too large for nearby play");
        map = data;
        mapSize = data.length;
        mapDigest = NearbyProtocol.digest(data);
        mapName = NearbyProtocol.name(name);
        this.expansion = expansion;
    }

    /**
     * Rejected during play. The setup is rebuilt from its JSON form, the countdown before play is
     * set to five seconds, and a non-null resume is decoded at once, so a corrupt save fails here.
     */
    void hostSettings(MatchSetup next, byte[] resume) throws Exception {
        if (!host || playing) throw new IOException("Host settings cannot change during play");
        setup = MatchSetup.read(next.json(), true);
        countdownSeconds = 5;
        this.resume = resume == null ? null : MatchSnapshot.decode(resume);
    }

    /**
     * Any failure reading the engine's core data leaves null, so these diagnostics never stop the
     * handshake.
     */
    private JSONObject captureCoreData139() {
        try {
            localCoreData139 = CoreDataDiagnostics139.read(engine.coreData139());
        } catch (Exception error) {
            localCoreData139 = null;
        }
        return localCoreData139;
    }

    private static String stateMismatch139(boolean restored) {
        return "Core game files match, but the " + (restored ? "restored" : "starting") +
                " game state differs. Open Diagnostics on both devices.";
    }

    private int frameMs() {
        return setup.frameMs();
    }

    /**
     * Only records the callback; tick takes the snapshot at the next turn boundary where the
     * peer's input is present, and further save calls fail until then.
     */
    void save(Saved callback) throws Exception {
        if (!host || !playing || closed || localFinished || savePending != null) throw new IOException("Only the host can save an active match");
        savePending = callback;
    }

    /**
     * Resets per-round state for reload but keeps hello, connected, peer details, statistics
     * totals and resume, which each caller sets or clears itself.
     */
    private void clearRound() {
        blocked = false;
        mapCached = transferRequested = startReceived = prepared = configured = ready = playing = false;
        remotePaused = localPaused = remoteFinished = localFinished = false;
        countdown = 0;
        countdownEnd = 0;
        pauseSequence = remaining = turn = lastAck = end = offset = 0;
        remotePauseSequence = -1;
        stateAck = stateSent = stateOffset = 0;
        stateWire = transfer = null;
        savePending = null;
        waitAccountedAt = waitingSince = finishingDisconnect = -1;
        local.clear();
        hashes.clear();
        remote.clear();
        resetTiming(clock.now());
    }

    /**
     * Host-only round restart on an open connection: clears state, installs the new map and
     * settings, and sends RELOAD 0. The guest answers RELOAD 1, and receive then calls
     * configurePeer to run the map exchange again.
     */
    void reload(byte[] nextMap, String name, boolean nextExpansion, MatchSetup next, byte[] resume) throws Exception {
        if (!host || closed || !connected || reloading) throw new IOException("The guest must be connected before loading");
        clearRound();
        hostMap(nextMap, name, nextExpansion);
        hostSettings(next, resume);
        reloading = true;
        status = "Loading game…";
        engine.reloading();
        send(RELOAD, 0, 0);
    }

    /**
     * Host side of map setup. For a fresh game the host's own race takes slot one and the guest's
     * race from HELLO slot two; when resuming both come from the saved setup. prepare must run
     * before the map is dropped, since it passes the map to the engine and the cache.
     */
    private void configurePeer() throws Exception {
        firstRace = resume == null ? race : setup.races[0];
        secondRace = resume == null ? secondRace : setup.races[1];
        setup.races[0] = firstRace;
        setup.races[1] = secondRace;
        prepare();
        transfer = NearbyMapCodec.encode(map);
        // The codec result is compared by identity: getting the same array back counts as an
        // uncompressed transfer.
        compressed = transfer != map;
        transferSize = transfer.length;
        JSONObject metadata = new JSONObject();
        metadata.put("length", mapSize);
        metadata.put("wireLength", transferSize);
        metadata.put("encoding", compressed ? "deflate" : "raw");
        metadata.put("digest", mapDigest);
        metadata.put("name", mapName);
        metadata.put("firstRace", firstRace);
        metadata.put("secondRace", secondRace);
        metadata.put("expansion", expansion);
        metadata.put("setup", setup.json());
        metadata.put("resume", resume != null);
        if (localCoreData139 != null) metadata.put("coreData139", localCoreData139);
        configured = true;
        mapStartedAt = clock.now();
        send(MAP, 0, 0, metadata.toString().getBytes("UTF-8"));
        // Only the wire copy is kept for sending; the raw map reference is released.
        map = null;
        status = "Sharing map…";
    }

    /**
     * Sends only the saved-game metadata; chunks follow once the guest's first STATE_ACK arrives.
     * The compressed flag uses the same identity test as the map.
     */
    private void sendState() throws Exception {
        byte[] raw = resume.encode();
        stateSize = raw.length;
        stateDigest = NearbyProtocol.digest(raw);
        stateWire = NearbyMapCodec.encode(raw);
        stateCompressed = stateWire != raw;
        JSONObject metadata = new JSONObject();
        metadata.put("length", stateSize);
        metadata.put("wireLength", stateWire.length);
        metadata.put("digest", stateDigest);
        metadata.put("compressed", stateCompressed);
        send(SAVE, 0, 0, metadata.toString().getBytes("UTF-8"));
        status = "Sharing saved game…";
    }

    /**
     * Sends chunks from stateSent up to stateOffset plus MAP_WINDOW; with 300000 bytes and an
     * acknowledgement at 65536 it sends up to offset 196608.
     */
    private void fillStateWindow() throws Exception {
        int target = Math.min(stateWire.length, stateOffset + MAP_WINDOW);
        while (stateSent < target) {
            int next = Math.min(stateWire.length, stateSent + CHUNK);
            send(STATE, stateSent, 0, Arrays.copyOfRange(stateWire, stateSent, next));
            stateSent = next;
        }
    }

    /**
     * All outgoing traffic passes here, so sentBytes counts packed sizes for the statistics.
     */
    private void send(int type, int number, long hash, byte[] data) throws Exception {
        byte[] bytes = NearbyProtocol.pack(type, number, hash, data);
        sentBytes += bytes.length;
        link.send(bytes);
    }

    private void send(int type, int number, long hash) throws Exception {
        send(type, number, hash, NearbyProtocol.EMPTY);
    }

    /**
     * Both devices send HELLO with build, race and name on connection; errors go through fail.
     */
    void connected() {
        if (closed) return;
        connected = true;
        lastSeen = clock.now();
        status = "Checking game versions…";
        try {
            JSONObject value = new JSONObject();
            value.put("build", BUILD);
            value.put("race", race);
            value.put("name", name);
            JSONObject coreData = captureCoreData139();
            if (coreData != null) value.put("coreData139", coreData);
            send(HELLO, 0, 0, value.toString().getBytes("UTF-8"));
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * On a host resuming a save, the state is restored at once and initialHash becomes the
     * restored hash, which the guest must reproduce after its own restore. A failed cache write is
     * ignored.
     */
    private void prepare() throws Exception {
        engine.configure(setup);
        long[] result = engine.prepare(map, firstRace, secondRace, host ? 0 : 1, expansion);
        if (result == null || result.length != 2) throw new IOException("Could not initialize multiplayer");
        assetHash = result[0];
        initialHash = result[1];
        captureCoreData139();
        if (host && resume != null) {
            engine.restore(resume.state);
            initialHash = engine.hash();
        }
        prepared = true;
        if (cache != null) try { cache.write(mapDigest, map); } catch (Exception ignored) { }
    }

    /**
     * Guest side once the map is in hand. MAP_READY carries 1 for a cache hit, the initial hash
     * and the eight-byte game-data hash; when a saved game is expected, ready waits for the state
     * transfer.
     */
    private void receiveMapReady() throws Exception {
        prepare();
        mapReadyMs = Math.max(0, clock.now() - mapStartedAt);
        send(MAP_READY, mapCached ? 1 : 0, initialHash, longBytes(assetHash));
        ready = !resumeExpected;
        map = null;
        transfer = null;
        status = mapCached ? "Map cached — ready for host" : "Ready — waiting for host";
    }

    /**
     * Same window scheme as fillStateWindow; mapSentBytes counts payload bytes, not packed size.
     */
    private void fillMapWindow() throws Exception {
        int target = Math.min(transferSize, offset + MAP_WINDOW);
        while (end < target) {
            int next = Math.min(transferSize, end + CHUNK);
            send(DATA, end, 0, Arrays.copyOfRange(transfer, end, next));
            mapSentBytes += next - end;
            end = next;
        }
    }

    /**
     * Every parsed message refreshes lastSeen and adds to receivedBytes. Each case checks phase
     * flags first, and any exception, including malformed JSON, ends the match through fail.
     */
    void receive(byte[] bytes) {
        if (closed) return;
        try {
            NearbyProtocol.Message message = NearbyProtocol.parse(bytes);
            lastSeen = clock.now();
            receivedBytes += bytes.length;
            switch (message.type) {
                case HELLO:
                    // HELLO is accepted once, after connected. Only the host acts on it, by
                    // starting map setup; a host with no map fails.
                    if (hello || !connected) throw new IOException("Unexpected connection handshake");
                    JSONObject value = new JSONObject(new String(message.data, "UTF-8"));
                    if (value.getInt("build") != BUILD)
                        throw new IOException("Install the same StarDroid version on both devices");
                    int peerRace = value.getInt("race");
                    if (peerRace < 0 || peerRace > 2) throw new IOException("Invalid player race");
                    peerName = NearbyProtocol.name(value.getString("name"));
                    remoteCoreData139 = CoreDataDiagnostics139.read(value.optJSONObject("coreData139"));
                    hello = true;
                    if (host) {
                        if (map == null) throw new IOException("Choose a map before hosting");
                        secondRace = peerRace;
                        configurePeer();
                    }
                    return;
                case MAP:
                    // The guest accepts map metadata once, after HELLO. For a fresh game the
                    // second race must be this device's race; a resumed game may assign any valid
                    // races.
                    if (host || configured || !hello) throw new IOException("Unexpected map settings");
                    JSONObject map = new JSONObject(new String(message.data, "UTF-8"));
                    if (map.has("coreData139"))
                        remoteCoreData139 = CoreDataDiagnostics139.read(map.optJSONObject("coreData139"));
                    mapSize = map.getInt("length");
                    transferSize = map.getInt("wireLength");
                    if (mapSize < 8 || mapSize > MAX_MAP || transferSize < 1 || transferSize > MAX_WIRE_MAP)
                        throw new IOException("Nearby map exceeds 8 MB");
                    String encoding = map.getString("encoding");
                    if (!encoding.equals("raw") && !encoding.equals("deflate")) throw new IOException("Unknown map encoding");
                    compressed = encoding.equals("deflate");
                    if (!compressed && transferSize != mapSize) throw new IOException("Invalid map transfer length");
                    mapDigest = map.getString("digest");
                    if (!mapDigest.matches("[0-9a-f]{64}")) throw new IOException("Invalid map checksum");
                    firstRace = map.getInt("firstRace");
                    secondRace = map.getInt("secondRace");
                    resumeExpected = map.optBoolean("resume", false);
                    if (firstRace < 0 || firstRace > 2 || secondRace < 0 || secondRace > 2 || (!resumeExpected && secondRace != race))
                        throw new IOException("Invalid match races");
                    setup = MatchSetup.read(map.getJSONObject("setup"), true);
                    if (setup.races[0] != firstRace || setup.races[1] != secondRace)
                        throw new IOException("Player races differ from setup");
                    expansion = map.getBoolean("expansion");
                    mapName = NearbyProtocol.name(map.getString("name"));
                    configured = true;
                    mapStartedAt = clock.now();
                    // A cached map is used only if its length and digest both match; any read
                    // error falls back to a transfer.
                    if (cache != null) try {
                        byte[] cached = cache.read(mapDigest, mapSize);
                        if (cached != null && cached.length == mapSize && NearbyProtocol.digest(cached).equals(mapDigest)) {
                            this.map = cached;
                            mapCached = true;
                        }
                    } catch (Exception ignored) { }
                    if (mapCached) {
                        receiveMapReady();
                        return;
                    }
                    // ACK 0 asks the host to start sending chunks.
                    transfer = new byte[transferSize];
                    offset = 0;
                    status = "Receiving map…";
                    send(ACK, 0, 0);
                    return;
                case DATA:
                    // Chunks must arrive in order with the exact expected length: a 40000-byte
                    // transfer expects 16384 at 0, 16384 at 16384 and 7232 at 32768.
                    if (host || !configured || prepared || mapCached || message.number != offset ||
                            message.data.length != Math.min(CHUNK, transferSize - offset) || message.data.length == 0)
                        throw new IOException("Unexpected map data");
                    System.arraycopy(message.data, 0, transfer, offset, message.data.length);
                    offset += message.data.length;
                    status = "Receiving map: " + offset * 100L / transferSize + "%";
                    // Acknowledges each ACK_BYTES of progress and the final offset, so the host
                    // learns of completion.
                    if (offset == transferSize || offset - lastAck >= ACK_BYTES) {
                        lastAck = offset;
                        send(ACK, offset, 0);
                    }
                    if (offset == transferSize) {
                        // The decoded map must reproduce the metadata digest before the engine
                        // sees it.
                        this.map = NearbyMapCodec.decode(transfer, mapSize, compressed);
                        if (!NearbyProtocol.digest(this.map).equals(mapDigest))
                            throw new IOException("Map transfer failed its checksum");
                        receiveMapReady();
                    }
                    return;
                case ACK:
                    // An acknowledgement must be a chunk boundary or the full length and cannot
                    // exceed what was sent. The first must be 0; later ones at or behind the
                    // current offset are ignored as stale.
                    if (!host || !configured || ready || message.data.length != 0 || message.number < 0 ||
                            message.number > end || (message.number != transferSize && message.number % CHUNK != 0))
                        throw new IOException("Unexpected map acknowledgement");
                    if (transferRequested && message.number <= offset) return;
                    if (!transferRequested && message.number != 0) throw new IOException("Missing initial map acknowledgement");
                    transferRequested = true;
                    offset = message.number;
                    fillMapWindow();
                    status = offset == transferSize ? "Checking game data…" : "Sending map: " + offset * 100L / transferSize + "%";
                    return;
                case MAP_READY:
                    // A cache hit must report 1 and follow no transfer; a transfer must be fully
                    // acknowledged and report 0.
                    if (!host || !prepared || ready || message.data.length != 8 || (message.number != 0 && message.number != 1) ||
                            (transferRequested ? offset != transferSize || message.number != 0 : message.number != 1))
                        throw new IOException("Unexpected map readiness");
                    // Game-data hashes are compared first, then starting state hashes for a fresh
                    // game; a resumed game is checked in STATE_READY instead.
                    if (readLong(message.data) != assetHash)
                        throw new IOException(CoreDataDiagnostics139.mismatch(localCoreData139, remoteCoreData139));
                    if (resume == null && message.hash != initialHash)
                        throw new IOException(stateMismatch139(false));
                    mapCached = message.number == 1;
                    mapReadyMs = Math.max(0, clock.now() - mapStartedAt);
                    transfer = null;
                    if (resume != null) sendState();
                    else {
                        ready = true;
                        status = mapCached ? "Both ready — cached map" : "Both players ready";
                    }
                    return;
                case START:
                    // START must follow readiness, arrive once and carry the same initial hash.
                    if (host || !ready || startReceived || message.hash != initialHash)
                        throw new IOException("Unexpected match start");
                    begin();
                    return;
                case TURN:
                    // Turns arriving outside a prepared, ready round, including during a reload,
                    // are dropped. If tick is blocked on exactly this turn, wait accounting stops
                    // now.
                    if (reloading || !prepared || !ready) return;
                    if (message.number < 1) throw new IOException("Turn arrived before the game was ready");
                    remote.put(message, turn);
                    if (blocked && message.number == turn) endWait(clock.now());
                    return;
                case PAUSE:
                    if (!playing) return;
                    // The hash carries the pause flag, 0 or 1; older or repeated sequences are
                    // ignored, and a change resets pacing.
                    if (message.number < 0 || message.hash < 0 || message.hash > 1)
                        throw new IOException("Invalid pause state");
                    if (message.number > remotePauseSequence) {
                        remotePauseSequence = message.number;
                        remotePaused = message.hash == 1;
                        resetTiming(clock.now());
                    }
                    return;
                case PING:
                    if (message.data.length != 0) throw new IOException("Invalid ping");
                    // Echoes sequence and hash so the sender can match the reply.
                    send(PONG, message.number, message.hash);
                    return;
                case PONG:
                    if (message.data.length != 0) throw new IOException("Invalid pong");
                    // Only the reply to the newest ping counts. Round trip and jitter weight each
                    // new sample 0.25; samples of 100 then 60 give ping 90 and jitter 10.
                    if (pingSentAt >= 0 && message.number == pingSequence && message.hash == pingSentAt) {
                        double elapsed = Math.max(0, clock.now() - pingSentAt);
                        jitterMs = pingMs < 0 ? 0 : jitterMs * 0.75 + Math.abs(elapsed - pingMs) * 0.25;
                        pingMs = pingMs < 0 ? elapsed : pingMs * 0.75 + elapsed * 0.25;
                        pingSentAt = -1;
                    }
                    return;
                case SAVE:
                    // Accepted once the guest is prepared and expecting a resume, before any state
                    // transfer.
                    if (host || !prepared || !resumeExpected || stateWire != null || ready)
                        throw new IOException("Unexpected saved game");
                    JSONObject save = new JSONObject(new String(message.data, "UTF-8"));
                    stateSize = save.getInt("length");
                    int wireSize = save.getInt("wireLength");
                    stateDigest = save.getString("digest");
                    stateCompressed = save.getBoolean("compressed");
                    if (stateSize < 56 || stateSize > MAX_COMPRESSED_STATE || wireSize < 1 ||
                            wireSize > MAX_COMPRESSED_STATE || !stateDigest.matches("[0-9a-f]{64}"))
                        throw new IOException("Invalid saved game transfer");
                    stateWire = new byte[wireSize];
                    stateOffset = stateAck = 0;
                    send(STATE_ACK, 0, 0);
                    return;
                case STATE:
                    // Same in-order, exact-length chunk rule as map data.
                    if (host || stateWire == null || ready || message.number != stateOffset ||
                            message.data.length == 0 || message.data.length != Math.min(CHUNK, stateWire.length - stateOffset))
                        throw new IOException("Unexpected saved game data");
                    System.arraycopy(message.data, 0, stateWire, stateOffset, message.data.length);
                    stateOffset += message.data.length;
                    status = "Receiving saved game: " + stateOffset * 100L / stateWire.length + "%";
                    if (stateOffset == stateWire.length || stateOffset - stateAck >= ACK_BYTES) {
                        stateAck = stateOffset;
                        send(STATE_ACK, stateAck, 0);
                    }
                    if (stateOffset == stateWire.length) {
                        // After the checksum passes, the guest restores the state and reports its
                        // own state hash in STATE_READY for the host to compare.
                        byte[] raw = NearbyMapCodec.decode(stateWire, stateSize, stateCompressed, MAX_COMPRESSED_STATE);
                        if (!NearbyProtocol.digest(raw).equals(stateDigest))
                            throw new IOException("Saved game checksum differs");
                        resume = MatchSnapshot.decode(raw);
                        engine.restore(resume.state);
                        initialHash = engine.hash();
                        ready = true;
                        stateWire = null;
                        status = "Saved game ready — waiting for host";
                        send(STATE_READY, 0, initialHash);
                    }
                    return;
                case STATE_ACK:
                    // Bounded by what was sent, like map acknowledgements. The first
                    // acknowledgement at 0 starts sending; a repeat of the current offset is
                    // ignored.
                    if (!host || stateWire == null || ready || message.data.length != 0 ||
                            message.number < stateOffset || message.number > stateSent ||
                            (message.number != stateWire.length && message.number % CHUNK != 0))
                        throw new IOException("Unexpected saved game acknowledgement");
                    if (message.number == stateOffset && stateSent > 0) return;
                    stateOffset = message.number;
                    fillStateWindow();
                    return;
                case STATE_READY:
                    // Accepted only after every state byte was acknowledged, and the guest's
                    // restored hash must equal the host's.
                    if (!host || resume == null || stateWire == null || stateOffset != stateWire.length ||
                            ready || message.data.length != 0)
                        throw new IOException("Unexpected restored game readiness");
                    if (message.hash != initialHash)
                        throw new IOException(stateMismatch139(true));
                    ready = true;
                    stateWire = null;
                    status = "Saved game ready on both devices";
                    return;
                case COUNTDOWN:
                    // Values 0 to 5 tied to the initial hash; the engine hears only changes, and 0
                    // returns the guest to waiting.
                    if (host || !ready || playing || message.number < 0 || message.number > 5 ||
                            message.hash != initialHash || message.data.length != 0)
                        throw new IOException("Unexpected countdown");
                    if (message.number != countdown) {
                        countdown = message.number;
                        engine.countdown(countdown);
                    }
                    status = countdown > 0 ? "Starting in " + countdown + "…" : "Ready — waiting for host";
                    return;
                case RELOAD:
                    if (message.data.length != 0) throw new IOException("Invalid reload message");
                    // RELOAD 0 from the host makes the guest clear its round, drop any resume and
                    // answer 1; the host accepts 1 only while its reload is pending.
                    if (!host && message.number == 0) {
                        clearRound();
                        resume = null;
                        resumeExpected = false;
                        engine.reloading();
                        send(RELOAD, 1, 0);
                    } else if (host && message.number == 1 && reloading) {
                        reloading = false;
                        configurePeer();
                    } else throw new IOException("Unexpected reload");
                    return;
                case FINISH:
                    // Only records the peer's end; it matters when the link later drops.
                    if (!startReceived) throw new IOException("Match ended before it started");
                    remoteFinished = true;
                    return;
                case LEAVE:
                    // Saving is allowed only if play was under way.
                    stop("Opponent left the match", playing);
                    return;
                case ERROR:
                    // ERROR carries the peer's failure text, kept for diagnostics.
                    dataCheck139 = CoreDataDiagnostics139.errorText(new String(message.data, "UTF-8"));
                    stop("Connection stopped: " + dataCheck139, false);
                    return;
                default:
                    throw new IOException("Unknown multiplayer message");
            }
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * Eight big-endian bytes, as DataOutputStream writes them; readLong is the inverse and needs
     * at least eight bytes.
     */
    static byte[] longBytes(long value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeLong(value);
        return out.toByteArray();
    }

    static long readLong(byte[] bytes) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes)).readLong();
    }

    /**
     * Host-only and ignored during a countdown. With countdownSeconds set it only starts the
     * countdown, and pulse sends START when it ends; otherwise play begins at once.
     */
    void start() {
        if (!host || !ready || playing || closed || countdown > 0) return;
        try {
            if (countdownSeconds > 0) {
                countdown = countdownSeconds;
                countdownEnd = clock.now() + countdown * 1000L;
                engine.countdown(countdown);
                send(COUNTDOWN, countdown, initialHash);
                status = "Starting in " + countdown + "…";
            } else {
                send(START, 0, initialHash);
                begin();
            }
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * Shared start for both sides. Turn 0 is seeded with this device's and the peer's inputs,
     * empty for a fresh game or the saved inputs when resuming, with slots swapped on the guest;
     * the peer entry carries initialHash.
     */
    private void begin() throws Exception {
        countdown = 0;
        countdownEnd = 0;
        startReceived = true;
        playing = true;
        status = "Connected";
        map = null;
        resetTiming(clock.now());
        sampleSent = sentBytes;
        sampleReceived = receivedBytes;
        local.put(0, resume == null ? NearbyProtocol.EMPTY : host ? resume.first : resume.second);
        remote.put(new NearbyProtocol.Message(TURN, 0, initialHash,
                resume == null ? NearbyProtocol.EMPTY : host ? resume.second : resume.first), 0);
        resume = null;
        engine.started();
    }

    /**
     * Called periodically: drives the host countdown, reports local pause changes, sends pings and
     * applies the stale timeout. A device that finished never reports itself paused.
     */
    void pulse(boolean paused) {
        if (!connected || closed) return;
        paused &= !localFinished;
        try {
            long now = clock.now();
            if (host && countdown > 0) {
                // Remaining time rounded up to seconds: 4200 left gives 5, 1 gives 1, 0 or less
                // gives 0. Pausing forces 0, which sends COUNTDOWN 0 and cancels the countdown
                // until start is called again.
                int next = paused ? 0 : (int) Math.max(0, (countdownEnd - now + 999) / 1000);
                if (next == 0 && !paused) {
                    send(START, 0, initialHash);
                    begin();
                } else if (next != countdown) {
                    countdown = next;
                    engine.countdown(countdown);
                    send(COUNTDOWN, countdown, initialHash);
                    status = next > 0 ? "Starting in " + next + "…" : "Both players ready";
                }
            }
            if (playing && localPaused != paused) {
                localPaused = paused;
                resetTiming(now);
                send(PAUSE, ++pauseSequence, paused ? 1 : 0);
            }
            // Each ping overwrites pingSentAt, so only one is outstanding.
            if (now - lastPing >= PING_INTERVAL_MS) {
                lastPing = now;
                pingSentAt = now;
                send(PING, ++pingSequence, now);
            }
            if (now - lastSeen > STALE_TIMEOUT_MS) fail("Other device stopped responding");
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * True while tick waits at a turn boundary for the peer's input with at least one frame of
     * time owed.
     */
    private boolean blocked;

    /**
     * The argument is added to the accumulator in frameMs() units. At each boundary the peer's
     * input for the turn must be present and its hash must match the state recorded one turn
     * earlier; then both inputs are applied and TURN_FRAMES frames step as time allows, at most
     * eight per call.
     */
    void tick(double frames) {
        if (!playing || closed) return;
        long now = clock.now();
        long delta = lastTick < 0 ? 0 : Math.max(0, now - lastTick);
        lastTick = now;
        // After a disconnect that followed the peer's FINISH, the local side has FINISH_TIMEOUT_MS
        // to finish too.
        if (finishingDisconnect >= 0 && !localFinished
                && now - finishingDisconnect > FINISH_TIMEOUT_MS) {
            fail("Connection closed before the final turn arrived");
            return;
        }
        // A pending save runs through pauses so it can reach a turn boundary.
        if ((localPaused || remotePaused) && savePending == null) {
            resetTiming(now);
            status = remotePaused ? "Paused on the other device" : "Paused";
            return;
        }
        if (!resetElapsed) activeMs += delta;
        try {
            accountWait(now);
            // After a reset owed time is discarded. While blocked it stays at one frame so play
            // does not burst to catch up; otherwise it is capped at eight frames, so 400 owed with
            // frameMs 40 becomes 320.
            if (resetElapsed) {
                accumulator = 0;
                resetElapsed = false;
            } else if (blocked) {
                accumulator = Math.min(accumulator, frameMs());
                if (remote.has(turn)) pacingRecoveries++;
            } else {
                accumulator = Math.min(frameMs() * 8, accumulator + Math.max(0, frames));
            }
            // A pending save guarantees one turn's worth of owed time, enough to reach the next
            // boundary.
            if (savePending != null) accumulator = Math.max(accumulator, frameMs() * 4);
            int steps = 0;
            while (steps < 8) {
                if (remaining == 0) {
                    // Without the peer's input the loop stops; blocking starts only when a frame
                    // is owed, and the status warns after 750 of waiting.
                    if (!remote.has(turn)) {
                        blocked = accumulator >= frameMs();
                        if (blocked) {
                            accumulator = frameMs();
                            if (waitingSince < 0) waitingSince = waitAccountedAt = now;
                        }
                        status = blocked && now - waitingSince >= 750
                                ? "Waiting for other device…" : "Connected";
                        break;
                    }
                    // The save is taken at the boundary before inputs are applied: engine state
                    // plus both inputs for this turn, host first. peek leaves the peer's input
                    // queued so play continues with it.
                    if (savePending != null) {
                        NearbyProtocol.Message remoteTurn = remote.peek(turn);
                        byte[] hostTurn = local.get(turn);
                        if (hostTurn == null) throw new IOException("Missing saved input");
                        if (turn > 0 && !Objects.equals(hashes.get(turn - 1), remoteTurn.hash))
                            throw new IOException("Cannot save an out-of-sync match");
                        byte[] snapshot = new MatchSnapshot(engine.snapshot(),
                                host ? hostTurn : remoteTurn.data,
                                host ? remoteTurn.data : hostTurn).encode();
                        Saved callback = savePending;
                        savePending = null;
                        callback.complete(snapshot);
                        resetTiming(now);
                        return;
                    }
                    blocked = false;
                    endWait(now);
                    waitingSince = -1;
                    NearbyProtocol.Message remoteTurn = remote.take(turn);
                    byte[] hostTurn = local.remove(turn);
                    if (hostTurn == null) throw new IOException("Missing local multiplayer input");
                    // The peer's message for this turn carries its hash from the start of the
                    // previous turn, which must equal the one recorded here.
                    if (turn > 0) {
                        Long expected = hashes.remove(turn - 1);
                        if (expected == null || expected != remoteTurn.hash)
                            throw new IOException("Games went out of sync at frame " + (turn - 1) * TURN_FRAMES);
                    }
                    long started = System.nanoTime();
                    // The hash at the start of this turn is sent with the next turn's input, so
                    // the peer checks it when it reaches that turn.
                    long hash = turn == 0 ? initialHash : engine.hash();
                    hashes.put(turn, hash);
                    byte[] next = engine.collect();
                    local.put(turn + 1, next);
                    engine.apply(host ? hostTurn : remoteTurn.data, host ? remoteTurn.data : hostTurn);
                    remaining = TURN_FRAMES;
                    status = "Connected";
                    engineNs += System.nanoTime() - started;
                    send(TURN, turn + 1, hash, next);
                }
                // Steps only when a full frame is owed; the boundary is crossed after the fourth
                // step of a turn.
                if (accumulator < frameMs()) break;
                long started = System.nanoTime();
                engine.step();
                engineNs += System.nanoTime() - started;
                // Longest time between consecutive steps; steps in one call share now and add 0.
                if (lastStepAt >= 0) sampleMaxGap = Math.max(sampleMaxGap, (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0, now - lastStepAt)));
                lastStepAt = now;
                framesDone++;
                steps++;
                remaining--;
                accumulator -= frameMs();
                if (remaining == 0) turn++;
            }
            sampleMaxSteps = Math.max(sampleMaxSteps, steps);
            // Calls that stepped more than once count as bursts.
            if (steps > 1) burstTicks++;
            sample(now);
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * Adds waiting time since the last accounting; does nothing when not waiting.
     */
    private void accountWait(long now) {
        if (waitAccountedAt < 0) return;
        waitMs += Math.max(0, now - waitAccountedAt);
        waitAccountedAt = now;
    }

    private void endWait(long now) {
        accountWait(now);
        waitAccountedAt = -1;
    }

    /**
     * Used on pauses, saves and round starts: ends any wait, drops owed time and begins a new
     * statistics sample.
     */
    private void resetTiming(long now) {
        endWait(now);
        accumulator = 0;
        blocked = false;
        waitingSince = -1;
        lastTick = now;
        lastStepAt = -1;
        resetElapsed = true;
        resetSample(now);
    }

    /**
     * Recomputes rates at most once per 1000 of clock time. Game percent compares simulated frames
     * per second with the nominal 1000/frameMs(): frameMs 40 at 20 fps shows 80%. Per-frame rates
     * use activeMs, which leaves out paused time and reset ticks.
     */
    private void sample(long now) {
        long elapsed = now - sampleAt;
        if (elapsed < 1000) return;
        long activeElapsed = activeMs - sampleActive;
        long deltaFrames = framesDone - sampleFrames;
        simulationFps = activeElapsed > 0 ? deltaFrames * 1000d / activeElapsed : 0;
        waitPercent = activeElapsed > 0 ? Math.min(100, (waitMs - sampleWait) * 100d / activeElapsed) : 0;
        engineMsPerFrame = deltaFrames > 0 ? (engineNs - sampleEngine) / 1_000_000d / deltaFrames : 0;
        txKiB = (sentBytes - sampleSent) * 1000d / 1024 / elapsed;
        rxKiB = (receivedBytes - sampleReceived) * 1000d / 1024 / elapsed;
        recentMaxSteps = sampleMaxSteps;
        recentMaxGap = sampleMaxGap;
        recentBursts = burstTicks - sampleBursts;
        summary = String.format(Locale.ROOT, "Ping %s | Game %.0f%% | Wait %.0f%%",
                 pingMs < 0 ? "—" : Math.round(pingMs) + " ms", simulationFps * frameMs() / 10, waitPercent);
        resetSample(now);
    }

    private void resetSample(long now) {
        sampleAt = now;
        sampleFrames = framesDone;
        sampleWait = waitMs;
        sampleEngine = engineNs;
        sampleSent = sentBytes;
        sampleReceived = receivedBytes;
        sampleActive = activeMs;
        sampleBursts = burstTicks;
        sampleMaxGap = 0;
        sampleMaxSteps = 0;
    }

    String summary() {
        return summary;
    }

    /**
     * Multi-line report from the latest sample, the map transfer details and the last error text,
     * if any.
     */
    String diagnostics() {
        String result = String.format(Locale.ROOT,
                "Network: %s\nRTT jitter: %.1f ms\nSimulation: %.2f / %.2f frames/s; engine work %.2f ms/frame\nRecent pacing: max %d simulation steps/draw, %d multi-step draws, longest step gap %d ms\nPacing recoveries: %d\nTraffic: %.2f KiB/s sent, %.2f KiB/s received\nInput buffer: 1 turn / %d ms; frames completed: %d\nMap: %s, %d bytes original, %d bytes wire, ready in %d ms\nTotal network wait: %d ms",
                summary, jitterMs, simulationFps, 1000d / frameMs(), engineMsPerFrame,
                recentMaxSteps, recentBursts, recentMaxGap, pacingRecoveries, txKiB, rxKiB, frameMs() * TURN_FRAMES,
                framesDone, mapCached ? "cache hit" : compressed ? "compressed" : "raw",
                mapSize, mapCached ? 0 : transferSize, mapReadyMs, waitMs);
        return result + (dataCheck139.isEmpty() ? "" : "\nLast connection check: " + dataCheck139);
    }

    long frames() { return framesDone; }
    long mapBytesSent() { return mapSentBytes; }

    /**
     * Sent once; the peer needs it so a later disconnect counts as the end rather than a loss.
     */
    void finish() {
        if (closed || localFinished) return;
        localFinished = true;
        try { send(FINISH, 0, 0); } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * If the peer had finished, a missing local finish either stops with saving allowed, when any
     * setup controller equals 2, or leaves tick the finish timeout; otherwise the match stops
     * without saving.
     */
    void disconnected() {
        if (closed) return;
        if (remoteFinished) {
            boolean computer = false;
            for (int controller : setup.controllers) computer |= controller == 2;
            if (computer && !localFinished) {
                stop("Opponent finished the match", true);
                return;
            }
            connected = false;
            remotePaused = false;
            finishingDisconnect = clock.now();
        } else {
            stop("Connection lost. The match has stopped", false);
        }
    }

    /**
     * Sends LEAVE unless already finished locally, then closes without calling engine.stopped.
     */
    void leave() {
        if (closed) return;
        try { if (connected && !localFinished) send(LEAVE, 0, 0); }
        catch (Exception ignored) { }
        closed = true;
        playing = false;
        link.close();
    }

    /**
     * Sends the error text to a connected peer, ignoring send failures, then stops.
     */
    void fail(String reason) {
        if (closed) return;
        dataCheck139 = CoreDataDiagnostics139.errorText(reason);
        try { if (connected) send(ERROR, 0, 0, dataCheck139.getBytes("UTF-8")); }
        catch (Exception ignored) { }
        stop(dataCheck139, false);
    }

    /**
     * Runs once per match: later calls return because closed is set.
     */
    private void stop(String reason, boolean saveAllowed) {
        if (closed) return;
        closed = true;
        playing = false;
        status = reason;
        link.close();
        engine.stopped(reason, saveAllowed);
    }
}
