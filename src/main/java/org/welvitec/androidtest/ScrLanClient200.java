/*
 * Runs a guest session in a PC LAN lockstep room over one UDP socket. A daemon thread binds the
 * socket and checks or fetches the map. It then joins the host through ProviderSession and loops:
 * it receives datagrams, pumps the provider and advances either the lobby or the game. While
 * room.seed is negative, a lobby turn carrying queued commands is exchanged every 50 ms and host
 * commands feed the RoomSetup; once the host publishes a seed, beginGame resolves game slots and
 * each later completed batch goes to the listener as a game turn. Other threads only queue chat,
 * race and color requests or call close, through synchronized methods, atomics and volatile flags.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.welvitec.androidtest.scrprovider.LobbyResolution201;
import org.welvitec.androidtest.scrprovider.ProviderPacket;
import org.welvitec.androidtest.scrprovider.ProviderPeer;
import org.welvitec.androidtest.scrprovider.ProviderSession;
import org.welvitec.androidtest.scrprovider.StandardGame201;

/// Android guest for a StarCraft PC LAN lockstep room.
final class ScrLanClient200 implements AutoCloseable {
    /**
     * One-byte turn sent when no lobby commands are pending and twice right after joining; the
     * first two game turns from every player must equal it exactly.
     */
    private static final byte[] KEEP_ALIVE = {5};

    /**
     * Callbacks made by the session, from its own thread, while it moves from joining through
     * lobby, preparation and game turns to ended.
     */
    interface Listener {
        void status(String message);
        default void lobby202(ScrLanPeer200.LobbyView view) {}
        default void preparing203(ScrLanClient200 session) {}
        /// Reports the local player's race whenever its slot or race changes.
        default void race201(int raceId) {}
        /// Applies a turn after players left; lists their game slots and leave codes in departure order.
        default void turns202(int turn, byte[][] data, int[] originalSlots, int[] leaveCodes) throws Exception {
            // Because the default throws, a listener that does not override this ends the session
            // the first time a player departs mid-game.
            throw new IOException("This PC game listener cannot continue after a player leaves.");
        }
        /// Receives player names indexed by game slot.
        default void gameNames202(String[] names) {}
        /// Receives in-game chat; private202 marks a whispered message.
        default void gameChat202(int player, String name, String message, boolean private202) {}
        /// Receives lobby chat from a room peer.
        default void chat202(int peer, String name, String message) {}
        /**
         * Older two-player entry point, reached only through the default prepare201.
         */
        default void prepare(File map, int player, int[] races, long seed) throws Exception {
            throw new IOException("This listener cannot start a PC game.");
        }
        /// Starts the game from the resolved lobby; by default only the two-slot profile is supported.
        default void prepare201(File map, int player, int[] peers, int[] races, int[] types, int[] teams,
                int[] colors, int type, int speed, int rate, long seed) throws Exception {
            // For example, peers {0, 1} passes, while {0, 2} or a three-player game is refused
            // here.
            if (peers.length != 2 || peers[0] != 0 || peers[1] != 1) {
                throw new IOException("This listener requires the original two-slot test profile.");
            }
            // Only the races of the first two game slots are passed on.
            prepare(map, player, Arrays.copyOf(races, 2), seed);
        }
        /**
         * Must return a turn of 7 to 500 bytes whose first byte is 55, or the session ends; the
         * argument is never below 1.
         */
        byte[] localTurn(int turn) throws Exception;
        default void turns(int turn, byte[] first, byte[] second) throws Exception {
            throw new IOException("This listener cannot apply a PC game turn.");
        }
        /**
         * Forwards only game slots 0 and 1; turns for other slots are dropped, and slots without a
         * player are null.
         */
        default void turns201(int turn, byte[][] packets) throws Exception { turns(turn, packets[0], packets[1]); }
        void ended(String reason);
    }

    /**
     * Called on the still-unbound socket, so options that must be set before binding can be
     * applied.
     */
    interface SocketBinder {
        void bind(DatagramSocket socket) throws IOException;
    }

    /**
     * Per-address count of timing probes: at most four per address, with the count reset once 5 s
     * pass without one.
     */
    private static final class Probe {
        int count;
        long last;
    }

    private final InetSocketAddress host;
    private final String nickname;
    private File installedMap;
    private final Listener listener;
    /**
     * Volatile because close is called from other threads while the session thread polls it.
     */
    private volatile boolean closed;
    private boolean started;
    /**
     * Set once the join is accepted; only then is a leave announced on exit.
     */
    private boolean connected;
    /**
     * Set when peer 0 departs mid-game; from then on datagrams from any known peer keep the
     * session alive.
     */
    private boolean originalHostLeft;
    private boolean askedToShare;
    private int gameType;
    /**
     * Defaults until configureRoom replaces them; they are checked against the host's game data
     * when the join completes.
     */
    private int discoveryType = 13;
    private int discoverySubtype = 1;
    private int speed = 6;
    private int turnRate = 24;
    /**
     * Indexed by provider peer id, not by game slot.
     */
    private final String[] playerNames = new String[8];
    /**
     * Bounded to 16 entries by sendChat202 and drained only by the session thread.
     */
    private final ArrayDeque<ScrLanPeer200.ChatSend> outgoingChat = new ArrayDeque<>();
    /**
     * Copy of gameSlotsByPeer taken at game start; a departing peer's entry becomes -1 so chat
     * stops counting or addressing it.
     */
    private int[] chatSlots;
    /**
     * 0 means no chat, 1 means lobby chat once the local player holds a slot, and 2 means game
     * chat.
     */
    private volatile int chatPhase;
    private int chatLocalPeer = -1;
    private int lastWhisper = -1;
    /**
     * Time the countdown was first seen, or -1; it drives the 5-second countdown shown in the
     * lobby.
     */
    private long countdownAt = -1L;
    private int lastCountdown = -1;
    private int gameTurnsSent;
    /**
     * Counts completed game batches; the first two must be keep-alives and are not passed to the
     * listener.
     */
    private int gameTurnsConsumed;
    /**
     * Maps peer id to game slot, -1 for none; stays null until beginGame, which also tells
     * processEvents whether the game has started.
     */
    private int[] gameSlotsByPeer;
    /**
     * Pending departures as {peer id, leave code}, applied in arrival order with the next
     * completed turn.
     */
    private final ArrayDeque<int[]> departures = new ArrayDeque<>();
    private final boolean[] departing = new boolean[8];
    /**
     * A value of -1 means no pending request; getAndSet(-1) lets a request be consumed exactly
     * once.
     */
    private final AtomicInteger requestedRace = new AtomicInteger(-1);
    private final AtomicInteger requestedColor = new AtomicInteger(-1);
    private int announcedSlot = -1;
    private int announcedRace = -1;
    /**
     * Carries the fractional remainder, in thousandths, of the wait between game turns.
     */
    private int frameBudget;
    private int framesAfterTurn = 1;
    private long lastCompleted;
    private ProviderSession provider;
    private ScrMapTransfer201 mapTransfer;
    private final Map<InetSocketAddress, Probe> probesByPeer = new HashMap<>();
    private volatile DatagramSocket socket;
    private long mapBytes;
    private long localChecksum;
    /**
     * Starts at -1 so the first progress report is always sent.
     */
    private int reportedPercent = -1;
    /**
     * Zero until the host sends its map settings; checkMapSharing measures its 3-second grace
     * period from here.
     */
    private long mapSettingsAt;
    private final ScrLanPeer200.RoomSetup room = new ScrLanPeer200.RoomSetup();
    /**
     * Lobby commands collected between turn exchanges; queue keeps them at 500 bytes at most.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * One byte larger than the accepted maximum, so a datagram over 2048 bytes can be detected and
     * dropped rather than silently truncated.
     */
    private final byte[] receiveBuffer = new byte[2049];
    /**
     * Random per session and written into every outgoing proxy header.
     */
    private final long senderKey = new SecureRandom().nextLong();
    private long lastPeer;
    /**
     * Kept here because the provider's send callback cannot throw; the pump loops rethrow it.
     */
    private IOException sendError;

    ScrLanClient200(InetAddress address, int port, String localName,
            File localMap, Listener listener) {
        // Rejects non-IPv4 addresses, ports outside 1 to 65535, a null listener, and names that
        // are empty or contain a NUL char.
        if (!(address instanceof Inet4Address) || port < 1 || port > 65535
                || listener == null || localName == null || localName.isEmpty()
                || localName.indexOf(0) >= 0) {
            throw new IllegalArgumentException("Invalid PC room or local player");
        }
        host = new InetSocketAddress(address, port);
        nickname = wireName(localName);
        installedMap = localMap;
        this.listener = listener;
    }

    /// Queues a color request for a slot; it is sent with the next lobby turn.
    void chooseColor(int logicalColor, int swatch) {
        // Packs the color into bits 8 and up and the swatch into the low byte: color 3 with swatch
        // 10 gives 0x30A. Out-of-range values are ignored, and a newer request replaces an unsent
        // one.
        if (logicalColor >= 0 && logicalColor < 8 && swatch >= 0 && swatch <= 22) {
            requestedColor.set((logicalColor << 8) | swatch);
        }
    }

    /// Sets the expected game settings before the session starts.
    synchronized void configureRoom(int discoveryType, int discoverySubtype, int speed, int turnRate) {
        // rejection returns null when the combination is accepted.
        if (started) throw new IllegalStateException("The PC room is already running.");
        String reason = StandardGame201.rejection(discoveryType, discoverySubtype, speed, turnRate);
        if (reason != null) throw new IllegalArgumentException(reason);
        this.discoveryType = discoveryType;
        this.discoverySubtype = discoverySubtype;
        this.speed = speed;
        // A turn rate of 0 is stored as 24.
        this.turnRate = turnRate == 0 ? 24 : turnRate;
    }

    /// Queues a race request for the local slot.
    void chooseRace201(int raceId) {
        // Only race ids 0, 1, 2 and 6 are accepted; a later call replaces a request not yet sent.
        if (raceId != 0 && raceId != 1 && raceId != 2 && raceId != 6) {
            throw new IllegalArgumentException("Invalid PC lobby race.");
        }
        requestedRace.set(raceId);
    }

    /// Counts only players enrolled for the current PC match; returns zero while closing.
    synchronized int activeHumanPlayers204() {
        int count = 0;
        // Counts only in game phase, where chatSlots holds the enrolled peers and departed ones
        // are set to -1.
        if (!closed && chatPhase == 2 && chatSlots != null) {
            for (int slot : chatSlots) if (slot >= 0) count++;
        }
        return count;
    }

    /// Queues a lobby or game chat message; returns false if it cannot be sent.
    synchronized boolean sendChat202(String message) {
        boolean game = chatPhase == 2;
        // Refuses while closed, before the local player holds a lobby slot, or when 16 messages
        // are already waiting.
        if (closed || chatPhase == 0 || outgoingChat.size() >= 16) return false;
        ScrLanPeer200.ChatSend send = ScrLanPeer200.addressedChat(game, message, chatLocalPeer,
                lastWhisper, chatSlots, playerNames);
        // A null result means the message could not be addressed.
        if (send == null) return false;
        outgoingChat.addLast(send);
        return true;
    }

    /**
     * Drains the chat queue on the session thread, taking each message under the lock but sending
     * it outside it.
     */
    private void sendChatMessages() {
        while (true) {
            ScrLanPeer200.ChatSend send;
            synchronized (this) {
                send = outgoingChat.pollFirst();
            }
            if (send == null) return;
            int command = send.packet[0] & 0xff;
            boolean game = command != 0x4c;
            // A message queued in one phase and still waiting when the phase changes is dropped.
            if (chatPhase != (game ? 2 : 1)) continue;
            if (game) {
                // A whisper to a peer without a game slot, or to one now departing, is dropped, as
                // is any game message the provider refuses.
                if (send.target >= 0 && (gameSlotsByPeer[send.target] < 0 || departing[send.target])
                        || !provider.sendMessage(send.target, send.packet)) continue;
                // Game messages are shown locally only after sendMessage succeeds; lobby chat is
                // broadcast to -1 without a local echo.
                receiveChat(provider.getLocalIdentifier(), send.packet);
            } else provider.sendMessage(-1, send.packet);
        }
    }

    /**
     * Accepts only senders 0 to 7 that hold a slot: a game slot during the game, a room slot in
     * the lobby.
     */
    private void receiveChat(int sender, byte[] packet) {
        if (sender < 0 || sender >= 8) return;
        boolean game = chatPhase == 2;
        int slot = game ? gameSlotsByPeer[sender] : room.slotFor(sender);
        if (slot < 0) return;
        String text = ScrLanPeer200.chatText(game, packet);
        if (text == null) return;
        String name = playerNames[sender] == null ? "" : playerNames[sender];
        if (game) {
            // A first byte of 1 marks a whisper; a whisper from another peer becomes lastWhisper
            // so a reply can be addressed back to it.
            boolean whisper = packet[0] == 1;
            if (whisper && sender != provider.getLocalIdentifier()) {
                synchronized (this) { lastWhisper = sender; }
            }
            listener.gameChat202(slot, name, text, whisper);
        } else listener.chat202(sender, name, text);
    }

    /// Joins a discovered room and prepares the transfer of its map.
    ScrLanClient200(RemasteredMdns200.Room room, String localName, File localMap, File downloadFile,
            ScrMapTransfer201.Installer installer, Listener listener) {
        // configureRoom throws here if the discovered room uses unsupported settings.
        this(room.host, room.port, localName, localMap, listener);
        configureRoom(room.sdkType, room.subtype, room.speed, room.turnRate);
        mapTransfer = new ScrMapTransfer201(room.mapFileSize, room.mapCrc, room.mapMd5,
                room.mapFile, localMap, downloadFile, installer);
    }

    /// Truncates on a code-point boundary to the 24 data bytes represented by the fixed slot name.
    static String wireName(String name) {
        // Counts UTF-8 bytes per code point and stops before the total would exceed 24. For
        // example, 23 ASCII letters followed by an accented letter (2 bytes) would reach 25, so
        // the accented letter is cut.
        int bytes = 0;
        int index = 0;
        while (index < name.length()) {
            int cp = name.codePointAt(index);
            // Code points from 0x10000 up take 4 bytes and two chars, so the cut never splits a
            // surrogate pair.
            int count = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (bytes + count > 24) break;
            bytes += count;
            index += Character.charCount(cp);
        }
        return name.substring(0, index);
    }

    synchronized void start() { start(null); }

    /// Starts the session thread, which binds the socket, applies the optional binder and contacts the host.
    synchronized void start(SocketBinder binder) {
        // An instance runs at most once; a closed one cannot be started.
        if (started || closed) throw new IllegalStateException("PC session already started or closed");
        started = true;
        // Daemon thread, so an abandoned session does not keep the process alive.
        Thread thread = new Thread(() -> run(binder), "StarDroid-PC-LAN");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only sets the flag; the session thread notices it on its next pass, announces the leave, and
     * calls ended.
     */
    @Override public synchronized void close() { closed = true; }
    private static long now() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }

    /**
     * Runs once per session before any network traffic, so an unusable map fails the session
     * early.
     */
    private void verifyLocalMap() throws IOException {
        if (mapTransfer != null) {
            mapTransfer.verifyInstalled();
            installedMap = mapTransfer.file();
            return;
        }
        // Without a transfer, the local file must exist and hold 1 byte to 128 MiB (134217728
        // bytes).
        if (installedMap == null || !installedMap.isFile()
                || installedMap.length() <= 0 || installedMap.length() > 134217728L) {
            throw new IOException("The selected PC map is unavailable");
        }
        CRC32 crc = new CRC32();
        byte[] data = new byte[32768];
        try (FileInputStream stream = new FileInputStream(installedMap)) {
            for (int read; (read = stream.read(data)) != -1; ) {
                crc.update(data, 0, read);
                mapBytes += read;
            }
        }
        // Stores the bitwise complement of the CRC-32, kept to 32 bits, for the host's map status
        // check.
        localChecksum = ~crc.getValue() & 0xffff_ffffL;
    }

    private void run(SocketBinder binder) {
        String reason = "Left PC room";
        // Created unbound so the binder can act first.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            this.socket = socket;
            if (binder != null) binder.bind(socket); // Must run before the socket is bound.
            socket.bind(new InetSocketAddress(0));
            // A 5 ms timeout turns receive into a short poll, so the loop keeps advancing the
            // provider and timers without traffic.
            socket.setSoTimeout(5);
            verifyLocalMap();
            if (closed) return;
            listener.status("Connecting to PC");
            lastPeer = now();
            // The provider clock is milliseconds cut to an int, so it wraps.
            provider = new ProviderSession(this::sendPacket, () -> (int) now());
            provider.beginJoin(host, nickname, "", "");
            try {
                while (!closed) {
                    receive(socket);
                    provider.update();
                    if (sendError != null) throw sendError;
                    // Ends the session after 20 s without a datagram from the host, or from any
                    // peer once the original host has left.
                    if (now() - lastPeer >= 20000)
                        throw new IOException(originalHostLeft
                                ? "The other PC players stopped responding" : "PC host stopped responding");
                    update();
                }
            } finally {
                // Announce the departure and keep pumping briefly so the peers receive it.
                if (connected && !socket.isClosed()) {
                    // The leave code depends on whether the game seed has already been set.
                    provider.leave(room.seed < 0 ? 1073741825 : 3);
                    // Keeps receiving and updating for 500 ms so the leave announcement can be
                    // delivered.
                    long deadline = now() + 500;
                    while (now() < deadline) {
                        receive(socket);
                        provider.update();
                    }
                }
            }
        } catch (Exception exception) {
            // After close, the reason stays "Left PC room" whatever exception ended the loop.
            if (!closed) {
                reason = exception.getMessage() == null ? "PC LAN session ended" : exception.getMessage();
            }
        } finally {
            // Runs on every exit path, so ended is called exactly once and chat is turned off.
            closed = true;
            chatPhase = 0;
            socket = null;
            if (mapTransfer != null) mapTransfer.close();
            listener.ended(reason);
        }
    }

    /**
     * Accepts the host address, plus IPv4 unicast addresses that belong to provider peers with ids
     * 0 to 7.
     */
    private boolean knownEndpoint(InetSocketAddress address) {
        if (host.equals(address)) return true;
        if (provider == null || !(address.getAddress() instanceof Inet4Address)
                || address.getAddress().isMulticastAddress() || address.getAddress().isAnyLocalAddress())
            return false;
        for (ProviderPeer peer : provider.getPeers()) {
            int id = peer.getIdentifier();
            if (id >= 0 && id < 8 && address.equals(peer.getAddress())) return true;
        }
        return false;
    }

    /**
     * Provider send callback, run on the session thread; it wraps each packet in a proxy header
     * and records a failure instead of throwing.
     */
    private void sendPacket(InetSocketAddress address, ProviderPacket packet) {
        if (!knownEndpoint(address) || sendError != null) return;
        try {
            long t = now();
            Probe probe = probesByPeer.get(address);
            if (probe == null) probesByPeer.put(address, probe = new Probe());
            // The first four sends to an address within a 5-second window carry a destination and
            // a timestamp as a timing probe.
            if (t - probe.last > 5000) probe.count = 0;
            boolean test = probe.count < 4;
            byte[] destination = new byte[0];
            if (test) {
                probe.count++;
                probe.last = t;
                destination = ScrLanPeer200.Proxy.destination(
                        address.getAddress().getAddress(), address.getPort());
            }
            byte[] proxy = ScrLanPeer200.Proxy.data(ScrLanPeer200.Packet.parse(packet.getEncodedBytes()),
                    senderKey, test ? Math.max(1, TimeUnit.NANOSECONDS.toMicros(System.nanoTime())) : 0,
                    destination);
            socket.send(new DatagramPacket(proxy, proxy.length, address));
        } catch (IOException exception) { sendError = exception; }
    }

    /**
     * Polls for one datagram; a timeout returns quietly.
     */
    private void receive(DatagramSocket socket) throws IOException {
        DatagramPacket datagram = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        try { socket.receive(datagram); } catch (SocketTimeoutException ignored) { return; }
        InetSocketAddress address = (InetSocketAddress) datagram.getSocketAddress();
        // Datagrams from unknown endpoints or over 2048 bytes are ignored.
        if (!knownEndpoint(address) || datagram.getLength() > 2048) return;
        ScrLanPeer200.Packet packet;
        try {
            ScrLanPeer200.Proxy proxy = ScrLanPeer200.Proxy.parse(
                    Arrays.copyOf(receiveBuffer, datagram.getLength()));
            // Answers to our own probes are consumed here; a nonzero timestamp on an incoming
            // packet is echoed straight back to the sender.
            if (proxy.isProbeAnswer()) return;
            packet = proxy.packet();
            if (proxy.timestamp() != 0) {
                byte[] answer = proxy.answerDirectProbe();
                socket.send(new DatagramPacket(answer, answer.length, address));
            }
        } catch (IOException exception) { return; }
        // Only the host refreshes the liveness timer, until the original host has left the game.
        if (host.equals(address) || originalHostLeft) lastPeer = now();
        provider.receive(address, packet.encode());
    }

    /**
     * Called once per loop pass: completes the join, handles messages and chat, then exchanges one
     * lobby or game turn when its interval has elapsed.
     */
    private void update() throws Exception {
        if (!connected) {
            ProviderSession.JoinState state = provider.pollJoin();
            if (state == ProviderSession.JoinState.REJECTED) throw new IOException("The PC host refused this join");
            if (state == ProviderSession.JoinState.TIMED_OUT) throw new IOException("PC room join timed out");
            if (state != ProviderSession.JoinState.JOINED) return;
            // Peer id 0 belongs to the host, so a guest must receive an id from 1 to 7.
            if (provider.getLocalIdentifier() < 1 || provider.getLocalIdentifier() >= 8)
                throw new IOException("The PC host did not assign a playable slot.");
            gameType = StandardGame201.verify(provider.getGameData(), discoveryType, discoverySubtype);
            connected = true;
            listener.status("Joining PC room");
            // Two keep-alive turns are sent at once; the game phase likewise requires its first
            // two consumed turns to be keep-alives.
            provider.sendTurn(KEEP_ALIVE);
            provider.sendTurn(KEEP_ALIVE);
            lastCompleted = now();
        }
        processEvents();
        sendChatMessages();
        for (ProviderSession.Message message; (message = provider.receiveMessage()) != null; ) {
            byte[] data = message.getData();
            if (data.length == 0) continue;
            // During the game every message goes to chat; in the lobby only command 0x4c does.
            if (chatPhase == 2 || (data[0] & 0xff) == 0x4c) {
                receiveChat(message.getSender(), data);
                continue;
            }
            if (mapTransfer != null && data.length > 0 && (data[0] & 0xff) == 0x4f) {
                int sender = message.getSender();
                // The host's copy is also recorded in the room state, and so are our replies to
                // the host whose fourth byte is 0.
                if (sender == 0) room.message(true, data);
                mapTransfer.receive(sender, data, (recipient, packet) -> {
                    // The transfer may address replies to the local id; these are skipped.
                    if (recipient == provider.getLocalIdentifier()) return; // Never send to ourselves.
                    provider.sendMessage(recipient, packet);
                    if (recipient == 0 && packet[3] == 0)
                        room.message(false, packet);
                });
                installedMap = mapTransfer.file();
                reportMapProgress();
                continue;
            }
            // Other messages are acted on only when they come from the host.
            if (message.getSender() == 0) message(data);
        }
        checkMapSharing();
        if (room.seed < 0) publishLobby();
        long idle = now() - lastCompleted;
        if (idle > 20000) throw new IOException("PC lockstep stalled while waiting for players");
        // Lobby turns are exchanged every 50 ms; game turns wait duration(speed) times
        // framesAfterTurn milliseconds.
        if (idle < (room.seed < 0 ? 50 : StandardGame201.duration(speed) * framesAfterTurn)) return;
        // At most three game turns are kept in transit; past that, the loop only collects turns
        // until some are consumed.
        if (room.seed >= 0 && provider.getTurnsInTransit() < 3) {
            int prepareAttempt = Math.max(1, gameTurnsSent);
            byte[] local = listener.localTurn(prepareAttempt);
            if (local == null || local.length < 7
                    || local[0] != 55 || local.length > 500)
                throw new IOException("Native game could not produce a PC turn");
            // The second game turn sent is cut to its first 7 bytes.
            if (gameTurnsSent == 1 && local.length > 7)
                local = Arrays.copyOf(local, 7);
            provider.sendTurn(local);
            gameTurnsSent++;
        }
        // The turn number is read before receiveTurns so it refers to the batch collected here.
        int turn = provider.getSelf().getChannel(2).getExpectedSequence();
        ProviderSession.TurnBatch batch = provider.receiveTurns(0, 8, 0);
        processEvents();
        if (!batch.isComplete()) return;
        lastCompleted = now();
        if (room.seed < 0) {
            // A lobby batch must include turns from both the host and the local peer.
            if (batch.getTurn(0) == null || batch.getTurn(provider.getLocalIdentifier()) == null)
                throw new IOException("The PC lobby lost a player.");
            // Send the lobby commands queued since the last exchange.
            provider.sendTurn(pending.size() == 0 ? KEEP_ALIVE : pending.toByteArray());
            pending.reset();
            for (int sender = 0; sender < 8; sender++) {
                byte[] data = batch.getTurn(sender);
                if (data != null) lobbyTurn(turn, sender, data);
            }
            updateLobbyRace();
            int colorRequest = requestedColor.getAndSet(-1);
            // Color requests are consumed but not sent once the countdown has begun.
            if (colorRequest >= 0 && !room.countdown) {
                byte[] self = room.snapshot(provider.getLocalIdentifier(), -1, playerNames)
                        .colorRequest(colorRequest >>> 8, colorRequest & 0xff);
                if (self != null) queue(self);
            }
            publishLobby();
            // A host command in this batch set the seed, so the lobby ends and the game starts.
            if (room.seed >= 0) beginGame();
        } else {
            byte[][] turnPackets = new byte[8][];
            for (int sender = 0; sender < 8; sender++) {
                int gameSlot = gameSlotsByPeer[sender];
                byte[] data = batch.getTurn(sender);
                // Peers without a game slot and no turn are skipped, as are departing peers whose
                // turn has stopped arriving; any other gap ends the session.
                if (gameSlot < 0 && data == null || gameSlot >= 0 && data == null && departing[sender])
                    continue;
                if (gameSlot < 0 || data == null)
                    throw new IOException("Missing PC player turn.");
                if (gameTurnsConsumed < 2 && !Arrays.equals(data, KEEP_ALIVE))
                    throw new IOException("Unexpected PC room-to-game turn.");
                turnPackets[gameSlot] = data;
            }
            gameTurnsConsumed++;
            if (gameTurnsConsumed > 2) {
                if (departures.isEmpty()) listener.turns201(turn, turnPackets);
                else applyDepartures(turn, turnPackets);
                // The wait is tracked in thousandths and rounded up to whole intervals. For
                // example, 2500 gives framesAfterTurn 3 and leaves -500; a following 2000 makes
                // 1500, so 2 and 0 remain.
                frameBudget += StandardGame201.timeout(speed, turnRate);
                framesAfterTurn = (frameBudget + 999) / 1000;
                frameBudget -= framesAfterTurn * 1000;
            }
        }
    }

    /**
     * Handles a non-chat message from the host; every such message is first recorded in the room
     * state.
     */
    private void message(byte[] data) throws IOException {
        if (data.length == 0) return;
        room.message(true, data);
        switch (data[0] & 0xff) {
            case 0x4e:
                // A two-byte 0x4e message is a refusal whose second byte picks the text.
                if (data.length == 2) throw new IOException(refusal(data[1] & 0xff));
                break;
            case 0x49: {
                // Fixed-layout reply with the local id at byte 2 and the UTF-8 nickname at byte
                // 206; wireName keeps the name to 24 bytes, so it fits.
                byte[] reply = new byte[406];
                reply[0] = 0x3a;
                reply[2] = (byte) provider.getLocalIdentifier();
                reply[106] = 63;
                reply[107] = 63;
                byte[] name = nickname.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(name, 0, reply, 206, name.length);
                provider.sendMessage(-2, reply);
                break;
            }
            case 0x4a:
                // Records when the map settings arrived and queues a 364-byte 0x40 command, the
                // length lobbyLength expects for that id.
                mapSettingsAt = now();
                byte[] reply = new byte[364];
                reply[0] = 0x40;
                reply[9] = 1;
                reply[11] = 5;
                queue(reply);
                break;
            case 0x4f:
                // Reached only without a map transfer; the status is answered only when the fourth
                // byte is 1, and the local map is then reported as 100% ready.
                if (data.length < 4 || data[3] != 1) break;
                byte[] status = ScrLanPeer200.matchingMapStatus(data, mapBytes, localChecksum);
                provider.sendMessage(0, status);
                room.message(false, status);
                queue(new byte[] {0x3d, 100});
                room.progress(provider.getLocalIdentifier(), 100);
                listener.status("Waiting for PC host");
                break;
            default:
                break;
        }
    }

    /**
     * Codes not listed fall back to a general removal message.
     */
    static String refusal(int code) {
        switch (code) {
            case 1: return "The PC host banned this player.";
            case 2: return "The PC room has no open player slot.";
            case 3: return "The PC host left the room";
            case 4: return "The PC room is already starting.";
            case 5: return "The PC host requires a matching saved game.";
            case 6: return "The PC lobby could not transfer the map.";
            case 7: return "The PC host rejected this game version.";
            case 8: return "The PC host rejected this spawn installation.";
            case 9: return "The PC host rejected this map.";
            default: return "The PC host removed this player.";
        }
    }

    /**
     * Drains provider events: type 2 marks the roster as changed and type 3 is a player leaving.
     */
    private void processEvents() throws IOException {
        ProviderSession.Event event;
        while ((event = provider.pollEvent()) != null) {
            if (event.getType() == 2) {
                room.rosterChanged = true;
                continue;
            }
            if (event.getType() != 3) continue;
            int player = event.getPlayerIdentifier();
            if (player < 0 || player >= 8) continue;
            // Before the game, a leaving host ends the session while other peers are simply
            // removed from the room.
            if (gameSlotsByPeer == null) {
                if (player == 0) throw new IOException("The PC host left the room");
                room.left(player);
                continue;
            }
            // In game, peers without a slot or already departing are ignored, so duplicate leave
            // events queue only one departure.
            if (gameSlotsByPeer[player] < 0 || departing[player]) continue;
            byte[] reason = event.getData();
            departing[player] = true;
            synchronized (this) {
                if (chatSlots != null) chatSlots[player] = -1;
            }
            // The leave code is the first byte when the event data is exactly 4 bytes long,
            // otherwise 0.
            departures.addLast(new int[] {player, reason.length == 4 ? reason[0] & 0xff : 0});
            if (player == 0) originalHostLeft = true;
        }
    }

    /**
     * Applies queued departures along with this turn's packets, or ends the session when fewer
     * than two playing peers remain.
     */
    private void applyDepartures(int turn, byte[][] turnPackets) throws Exception {
        int human = 0;
        for (int sender = 0; sender < 8; sender++) {
            if (gameSlotsByPeer[sender] >= 0 && !departing[sender]) human++;
        }
        if (human < 2) {
            int player = departures.getFirst()[0];
            // The error names the first departed player, or reports the host when that player is
            // peer 0.
            if (player != 0) {
                String name = playerNames[player];
                throw new IOException(name != null && !name.isEmpty()
                        ? name + " left the game" : "The other player left the game");
            }
            throw new IOException("The PC host left the room");
        }
        int[] originalSlots = new int[departures.size()];
        int[] reasons = new int[departures.size()];
        for (int index = 0; index < originalSlots.length; index++) {
            int[] departure = departures.removeFirst();
            int sender = departure[0];
            originalSlots[index] = gameSlotsByPeer[sender];
            reasons[index] = departure[1];
            // Clearing the slot lets later batches skip this peer without treating its missing
            // turn as an error.
            gameSlotsByPeer[sender] = -1;
            departing[sender] = false;
        }
        listener.turns202(turn, turnPackets, originalSlots, reasons);
    }

    /**
     * Splits one lobby turn into commands whose sizes come from lobbyLength.
     */
    private void lobbyTurn(int turn, int sender, byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int id = data[offset] & 0xff;
            int length = lobbyLength(id);
            // An unknown or truncated command from the host is fatal; from any other peer the rest
            // of that turn is ignored.
            if (length == 0 || length > data.length - offset) {
                if (sender == 0) throw new IOException("Unsupported PC room command");
                return;
            }
            if (id == 0x3d && sender != provider.getLocalIdentifier()) {
                // Progress from other peers is recorded, with values above 100 stored as 0; all
                // other commands count only when they come from the host.
                room.progress(sender, (data[offset + 1] & 0xff) <= 100 ? data[offset + 1] & 0xff : 0);
            } else if (sender == 0) {
                byte[] packet = Arrays.copyOfRange(data, offset, offset + length);
                if (id == 0x3e) {
                    int slot = packet[1] & 0xff;
                    // A slot of 8 or more is accepted only when its third byte is 0xff, and it is
                    // then not applied.
                    if (slot >= 8) {
                        if ((packet[2] & 0xff) != 0xff)
                            throw new IOException("PC observer rooms are unsupported");
                    } else room.hostTurn(turn, packet);
                } else room.hostTurn(turn, packet);
            }
            offset += length;
        }
    }

    /// Reports the local race and queues any requested race change for the next lobby turn.
    private void updateLobbyRace() throws IOException {
        // Runs after every completed lobby batch, so slot or race changes made by the host are
        // reported once each.
        int slot = room.slotFor(provider.getLocalIdentifier());
        if (slot < 0) { announcedSlot = -1; announcedRace = -1; return; }
        int race = room.slots[slot][2];
        boolean changed = slot != announcedSlot || race != announcedRace;
        if (changed) {
            announcedSlot = slot;
            announcedRace = race;
            listener.race201(race);
        }
        // Race requests are neither sent nor consumed during the countdown.
        if (room.countdown) return;
        int requested = requestedRace.getAndSet(-1);
        if (requested < 0 && changed && race == 7) requested = 6; // Answer race 7 with a request for race 6.
        if (requested >= 0) queue(new byte[] {0x41, 8, (byte) requested});
    }

    /**
     * Sends the listener a fresh lobby view only when the roster or the displayed countdown second
     * changes.
     */
    private void publishLobby() {
        if (room.countdown && countdownAt < 0) countdownAt = now();
        // The countdown shows whole seconds left out of 5: after 2.4 s it reads 5 - 2 = 3, and it
        // never drops below 0.
        int countdown = countdownAt < 0 ? -1 : Math.max(0, 5 - (int) ((now() - countdownAt) / 1000));
        if (countdown == lastCountdown && !room.rosterChanged) return;
        lastCountdown = countdown;
        room.rosterChanged = false;
        int self = provider.getLocalIdentifier();
        // Names are refreshed from the provider's peers, indexed by peer id.
        playerNames[self] = nickname;
        for (ProviderPeer peer : provider.getPeers()) {
            int id = peer.getIdentifier();
            if (id >= 0 && id < 8) playerNames[id] = peer.getName();
        }
        ScrLanPeer200.LobbyView view = room.snapshot(self, countdown, playerNames);
        // Lobby chat opens once the local player holds a slot.
        if (view.localSlot >= 0) chatPhase = 1;
        listener.lobby202(view);
    }

    /**
     * Three seconds after the host sends map settings, if the room still records no map size,
     * either confirms the installed map or asks the user once to provide it.
     */
    private void checkMapSharing() throws IOException {
        if (mapTransfer == null || mapSettingsAt == 0 || room.mapBytes >= 0
                || now() - mapSettingsAt < 3000) return;
        if (installedMap != null) {
            room.mapConfirmed = true;
            reportMapProgress();
        } else if (!askedToShare) {
            askedToShare = true;
            listener.status("Enable map sharing on the PC, or import its map on Android.");
        }
    }

    /**
     * Reports transfer progress only when the percentage changes, both to the room and as a queued
     * 0x3d command.
     */
    private void reportMapProgress() throws IOException {
        int percent = mapTransfer.percent();
        if (percent == reportedPercent) return;
        reportedPercent = percent;
        room.progress(provider.getLocalIdentifier(), percent);
        queue(new byte[] {0x3d, (byte) percent});
        listener.status(percent == 100 ? "Waiting for PC host" : "Receiving PC map: " + percent + "%");
    }

    /// Claims a completed preparation once, unless the session is closed.
    synchronized boolean claimPrepared203(AtomicBoolean completed) {
        // compareAndSet lets exactly one caller claim a completed preparation.
        return !closed && completed.compareAndSet(true, false);
    }

    /// Keeps this thread pumping the PC session while the UI loads the map.
    <T> T awaitPreparation203(FutureTask<T> task) throws Exception {
        // Gives up after 60 s, or after 20 s of silence, and ends early if the original host left
        // and fewer than two players remain.
        long deadline = now() + 60_000;
        while (!task.isDone()) {
            if (closed) throw new IOException("PC session closed");
            if (now() >= deadline) throw new IOException("Loading the PC map and interface timed out.");
            // Pumps the socket and provider with the same state the session loop uses.
            receive(socket);
            provider.update();
            if (sendError != null) throw sendError;
            if (now() - lastPeer >= 20000) {
                throw new IOException("The PC host stopped responding during map loading.");
            }
            processEvents();
            if (originalHostLeft && provider.getCurrentPlayers() < 2) {
                throw new IOException("The PC host left during map loading.");
            }
        }
        if (closed) throw new IOException("PC session closed");
        try { return task.get(); }
        catch (ExecutionException exception) {
            // A failure inside the task is rethrown as its own exception rather than wrapped.
            if (exception.getCause() instanceof Exception) {
                throw (Exception) exception.getCause();
            }
            throw exception;
        }
    }

    /// Resolves the host's lobby into game slots and hands them to the listener to start the game.
    private void beginGame() throws Exception {
        // Requires confirmation of the installed map, then maps each lobby slot to a peer and
        // starts the listener's game.
        if (!room.mapConfirmed) throw new IOException("The PC room did not confirm the installed map.");
        LobbyResolution201.Result resolved = room.resolve(provider.getGameData());
        LobbyResolution201.PlayerRecord[] records = resolved.getRecords();
        int[] races = new int[8];
        int[] logicalTypes = new int[8];
        int[] teams = new int[8];
        int[] colors = resolved.getColorIds();
        gameSlotsByPeer = new int[8];
        Arrays.fill(gameSlotsByPeer, -1);
        int humanPlayers = 0;
        for (int slot = 0; slot < 8; slot++) {
            LobbyResolution201.PlayerRecord record = records[slot];
            races[slot] = record.race;
            teams[slot] = record.team;
            // Color ids outside 0 to 21 fall back to the slot index.
            if (colors[slot] < 0 || colors[slot] > 21) colors[slot] = slot;
            if (record.type == 1)
                throw new IOException("Joining PC rooms with computer opponents is unsupported.");
            // Type 1 slots are refused; each type 2 slot must name a distinct peer from 0 to 7.
            if (record.type == 2) {
                if (record.peer < 0 || record.peer >= 8 || gameSlotsByPeer[record.peer] >= 0)
                    throw new IOException("Invalid PC lobby player assignment.");
                logicalTypes[slot] = 1;
                gameSlotsByPeer[record.peer] = slot;
                humanPlayers++;
            }
        }
        int player = gameSlotsByPeer[provider.getLocalIdentifier()];
        // The local peer and the host must both hold slots, with at least two humans.
        if (player < 0 || gameSlotsByPeer[0] < 0 || humanPlayers < 2)
            throw new IOException("The PC host must assign both network players.");
        // Lists the game slots of the human players in ascending order of peer id.
        int[] peers = new int[humanPlayers];
        for (int sender = 0, index = 0; sender < 8; sender++) {
            if (gameSlotsByPeer[sender] >= 0) peers[index++] = gameSlotsByPeer[sender];
        }
        String[] names = new String[8];
        for (int sender = 0; sender < gameSlotsByPeer.length; sender++) {
            int slot = gameSlotsByPeer[sender];
            if (slot >= 0) names[slot] = playerNames[sender];
        }
        listener.gameNames202(names);
        listener.status("Starting PC game");
        listener.preparing203(this);
        listener.prepare201(installedMap, player, peers, races, logicalTypes, teams, colors,
                gameType, speed, turnRate, room.seed);
        lastCompleted = now();
        // Sets bit 0x8 of the provider game state once the listener has prepared the game.
        provider.setGameState(provider.getGameState() | 0x8);
        synchronized (this) {
            // Updated under the lock so sendChat202 and activeHumanPlayers204 see slots and phase
            // change together.
            chatSlots = gameSlotsByPeer.clone();
            chatLocalPeer = provider.getLocalIdentifier();
            chatPhase = 2;
        }
        listener.status("Playing on LAN");
    }

    private void queue(byte[] packet) throws IOException {
        // The 500-byte cap matches the largest turn allowed.
        if (pending.size() + packet.length > 500) throw new IOException("PC lobby sent too many commands for one turn");
        pending.write(packet, 0, packet.length);
    }

    /**
     * Returns the fixed length of each lobby command id, including the id byte; 0 means the id is
     * unsupported.
     */
    private static int lobbyLength(int id) {
        switch (id) {
            case 0x05: case 0x39: case 0x3c: case 0x54: case 0x5b: return 1;
            case 0x38: return 4;
            case 0x3d: case 0x43: case 0x42: return 2;
            case 0x41: case 0x44: case 0x45: case 0x67: case 0x68: return 3;
            case 0x48: return 13;
            case 0x3e: return 6;
            case 0x3f: return 8;
            case 0x40: return 364;
            case 0x69: return 154;
            default: return 0;
        }
    }
}
