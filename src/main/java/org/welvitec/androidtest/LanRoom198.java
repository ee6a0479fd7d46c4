/*
 * Finds and joins rooms on the local Wi-Fi subnet. A host binds a TCP server and answers UDP query
 * packets with adverts describing its lobby. A client repeatedly broadcasts (or sends directly) a
 * query tagged with its random queryId and collects matching adverts into rooms, keyed by address
 * plus key fingerprint. Joining opens TCP, runs RoomWire198.exchange and then admit, and wraps the
 * socket in a LocalTransport.Pipe stored in links. start() must run first. close() stops the
 * loops, and event() suppresses further callbacks afterwards.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Wi-Fi LAN room discovery over UDP broadcast plus direct TCP links. */
final class LanRoom198 implements Closeable {
  interface Listener {
    void status(String text);

    void found(String id, String label);

    /**
     * Listeners that ignore the observers-only flag get the two-argument call.
     */
    default void found(String id, String label, boolean observersOnly) {
      found(id, label);
    }

    void lost(String id);

    void connected(int id, String label);

    void received(int id, byte[] packet);

    void disconnected(int id);

    void failed(String text);
  }

  interface PasswordPrompt199 {
    void request(String entryId, String room, boolean retry);
  }

  static final class Entry {
    final InetAddress address;
    final int port;
    final int build;
    final byte[] identity;
    final String label;
    final long seen;
    final String title;

    Entry(
        InetAddress address,
        int port,
        int build,
        byte[] identity,
        String label,
        long seen) {
      // The title defaults to the label.
      this(address, port, build, identity, label, seen, label);
    }

    Entry(
        InetAddress address,
        int port,
        int build,
        byte[] identity,
        String label,
        long seen,
        String title) {
      this.address = address;
      this.port = port;
      this.build = build;
      this.identity = identity;
      this.label = label;
      this.seen = seen;
      this.title = title;
    }

    /**
     * Combines host address and URL-safe unpadded Base64 of the identity, so two rooms behind one
     * address stay distinct.
     */
    String id() {
      return address.getHostAddress()
          + '/'
          + Base64.getUrlEncoder().withoutPadding().encodeToString(identity);
    }
  }

  static final int PORT = 49382, EXPIRY = 6000;
  static final int ADVERT = 0x53444131, QUERY = 0x53445131;
  final Executor callbacks;
  final Listener listener;
  final boolean host;
  final InetAddress address;
  final InetAddress broadcast;
  final int prefix;
  final int discoveryPort;
  final String name;
  final String password;
  /**
   * Per-address limiter that acceptLoop consults before taking a connection.
   */
  final RoomWire198.Admission joins = new RoomWire198.Admission();
  /**
   * Limits how many adverts the host sends; runDiscovery asks take(time) before each reply.
   */
  final RoomWire198.Budget replies =
      new RoomWire198.Budget(32, 16, RoomWire198.now());
  /**
   * At most four inbound handshakes at once. Each accepted worker releases its permit in finally.
   */
  final Semaphore handshakes = new Semaphore(4);
  /**
   * Link id to pipe. The host numbers links from nextId starting at 1, and a client always uses 0.
   */
  final Map<Integer, LocalTransport.Pipe> links = new ConcurrentHashMap<>();
  /**
   * Sockets still connecting or handshaking, kept so close() can abort them.
   */
  final Set<Socket> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
  final Map<String, Entry> rooms = new ConcurrentHashMap<>();
  final AtomicInteger nextId = new AtomicInteger(1);
  /**
   * Allows one client join at a time. It is cleared on failure, drop or link end.
   */
  final AtomicBoolean connecting = new AtomicBoolean();
  /**
   * Echoed in adverts so a client ignores replies meant for other devices' queries.
   */
  final long queryId = LocalTransport.RANDOM.nextLong();
  KeyPair key;
  volatile DatagramSocket discovery;
  volatile ServerSocket server;
  volatile InetAddress direct;
  volatile boolean closed, accepting = true, refresh = true;
  volatile String mapName = ""; volatile int seats = 1, capacity = 8;

  LanRoom198(
      boolean host,
      InetAddress address,
      InetAddress broadcast,
      int prefix,
      int discoveryPort,
      String room,
      String roomPassword,
      Executor callbacks,
      Listener listener) {
    this.host = host;
    this.address = address;
    this.broadcast = broadcast;
    this.prefix = prefix;
    this.discoveryPort = discoveryPort;
    name = NearbyProtocol.name(room);
    password = roomPassword;
    this.callbacks = callbacks;
    this.listener = listener;
  }

  /** Updates the lobby state that host adverts report. */
  synchronized void lobby(String maps, int humans, int slots, boolean open) {
    mapName = maps == null ? "" : maps;
    seats = humans;
    capacity = slots;
    accepting = open;
  }

  static void worker(Runnable code) {
    Thread thread = new Thread(code, "StarDroid LAN");
    // Daemon, so these threads never keep the process alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * closed is checked both when queuing and when running, so callbacks queued just before close()
   * are dropped.
   */
  void event(final Runnable code) {
    if (closed) return;
    callbacks.execute(
        () -> {
          if (!closed) code.run();
        });
  }

  /** Whether the address is an IPv4 unicast address inside this interface's subnet. */
  boolean local(InetAddress candidate) {
    byte[] mine = address.getAddress(), remote = candidate.getAddress();
    if (mine.length != 4 || remote.length != 4 || prefix < 1 || prefix > 32
        || candidate.isMulticastAddress() || candidate.isAnyLocalAddress()) return false;
    for (int bit = 0; bit < prefix; ++bit) {
      int index = bit / 8;
      int mask = 0x80 >>> (bit % 8);
      if (((mine[index] ^ remote[index]) & mask) != 0) return false;
    }
    return true;
  }

  void start() {
    worker(
        () -> {
          try {
            // Setup holds the lock that close() takes, so close either runs first (and this
            // returns) or sees the sockets and closes them.
            synchronized (LanRoom198.this) {
              if (closed) return;
              if (host) {
                key = RoomWire198.identity();
                server = new ServerSocket();
                server.bind(new InetSocketAddress(address, 0), 8);
              }
              discovery = new DatagramSocket(null);
              discovery.setBroadcast(true);
              // The host listens on the wildcard address at discoveryPort to receive broadcasts. A
              // client binds its interface address on an ephemeral port. The 300 timeout makes
              // receive() return regularly so the loop can recheck closed and its query timer.
              discovery.bind(
                  new InetSocketAddress(host ? null : address, host ? discoveryPort : 0));
              discovery.setSoTimeout(300);
            }
            if (host) worker(LanRoom198.this::acceptLoop);
            event(
                () ->
                    listener.status(
                        host
                            ? "LAN room open on " + address.getHostAddress()
                            : "Searching this Wi-Fi LAN…"));
            runDiscovery();
          } catch (Exception failed) {
            event(() -> listener.failed("LAN unavailable: " + failed.getMessage()));
          }
        });
  }

  /**
   * The field order must match the client parser in runDiscovery: magic, echoed query id, build,
   * TCP port, key fingerprint (read back as exactly 32 bytes), password flag, name, map title (the
   * name if blank), seats, capacity.
   */
  synchronized byte[] advert(long id) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(ADVERT);
    data.writeLong(id);
    data.writeInt(217);
    data.writeShort(server.getLocalPort());
    data.write(RoomWire198.fingerprint(key.getPublic().getEncoded()));
    data.writeBoolean(!password.isEmpty());
    LocalTransport.text(data, name);
    LocalTransport.text(data, mapName.isEmpty() ? name : mapName);
    data.writeByte(seats);
    data.writeByte(capacity);
    return out.toByteArray();
  }

  /**
   * Twelve bytes: magic plus id. The host replies only when nothing follows the id.
   */
  static byte[] query(long id) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(QUERY);
    data.writeLong(id);
    return out.toByteArray();
  }

  void send(DatagramSocket socket, byte[] packet, InetAddress target, int targetPort)
      throws IOException {
    socket.send(new DatagramPacket(packet, packet.length, target, targetPort));
  }

  void refresh() {
    refresh = true;
  }

  /** Also probes one given host on this LAN directly, besides the broadcast address. */
  void query(String text) throws IOException {
    // The regex allows values like 300, which the range check below then rejects.
    if (!text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
      throw new IOException("Enter a local IPv4 address");
    }
    String[] parts = text.split("\\.");
    byte[] raw = new byte[4];
    for (int index = 0; index < 4; ++index) {
      int value = Integer.parseInt(parts[index]);
      if (value > 255) throw new IOException("Invalid IPv4 address");
      raw[index] = (byte) value;
    }
    InetAddress candidate = InetAddress.getByAddress(raw);
    if (!local(candidate)) throw new IOException("The host must be on this LAN");
    // Setting refresh makes the next loop pass probe this host immediately.
    direct = candidate;
    refresh();
  }

  void expire(long now) {
    for (Entry old : rooms.values()) {
      // remove(key, value) succeeds only if the entry wasn't replaced by a fresher advert
      // meanwhile, so lost fires once and never for a live room.
      if (now - old.seen >= EXPIRY && rooms.remove(old.id(), old)) {
        event(() -> listener.lost(old.id()));
      }
    }
  }

  private void runDiscovery() throws Exception {
    byte[] packet = new byte[257];
    // The clock is in RoomWire198.now() units. A client queries every 1500 of them (or at once on
    // refresh) and expires rooms in the same step.
    long nextQuery = -2000;
    while (!closed) {
      long time = RoomWire198.now();
      if (!host && (refresh || time - nextQuery >= 1500)) {
        refresh = false;
        nextQuery = time;
        byte[] probe = query(queryId);
        if (broadcast != null) send(discovery, probe, broadcast, discoveryPort);
        InetAddress target = direct;
        if (target != null) send(discovery, probe, target, discoveryPort);
        expire(time);
      }
      DatagramPacket datagram = new DatagramPacket(packet, packet.length);
      try {
        discovery.receive(datagram);
      } catch (SocketTimeoutException ignore) {
        continue;
      }
      // A full 257-byte datagram may have been truncated.
      if (!local(datagram.getAddress()) || datagram.getLength() > 256) continue;
      try {
        DataInputStream in =
            new DataInputStream(new ByteArrayInputStream(packet, 0, datagram.getLength()));
        int magic = in.readInt();
        long discoveryId = in.readLong();
        if (host) {
          // Hosts answer only exact-length queries, only while accepting and within the reply
          // budget, and unicast the advert back to the sender's port.
          if (accepting && magic == QUERY && in.available() == 0 && replies.take(time)) send(
              discovery, advert(discoveryId), datagram.getAddress(), datagram.getPort());
        } else if (magic == ADVERT && discoveryId == queryId) {
          int build = in.readInt(), port = in.readUnsignedShort();
          if (build <= 0 || port == 0) continue;
          byte[] hash = new byte[32];
          in.readFully(hash);
          boolean needsPassword = in.readBoolean();
          String displayName = LocalTransport.text(in), mapTitle = LocalTransport.text(in);
          int currentSeats = in.readUnsignedByte(), slots = in.readUnsignedByte();
          // Rejects trailing bytes, zero seats, more seats than slots, and more than eight slots.
          if (in.available() != 0 || currentSeats < 1 || currentSeats > slots
              || slots > 8) continue;
          // For example, name "Alpha", map "Map", 4 of 4 seats and a password give "Alpha · Map ·
          // 4/4 · Observers only · Password".
          String label = displayName
              + (mapTitle.equals(displayName) ? "" : " · " + mapTitle)
              + " · " + currentSeats + "/" + slots
              + (currentSeats == slots ? " · Observers only" : "")
              + (needsPassword ? " · Password" : "")
              + (build == 217 ? "" : " · Incompatible build " + build);
          Entry found = new Entry(
              datagram.getAddress(), port, build, hash, label, time, displayName);
          String entryId = found.id();
          // New rooms are dropped once 64 are known, but known rooms are still refreshed. found
          // fires only for a new room or a changed label.
          if (rooms.size() < 64 || rooms.containsKey(entryId)) {
            Entry previous = rooms.put(entryId, found);
            if (previous == null || !previous.label.equals(label)) {
              event(() -> listener.found(entryId, label, currentSeats == slots));
            }
          }
        }
      } catch (IOException ignore) {
      }
    }
  }

  private void acceptLoop() {
    try {
      while (!closed) {
        Socket socket = server.accept();
        // The handshake runs on its own thread so a slow peer doesn't block accept(). Closing the
        // server makes accept() throw, which ends this loop.
        if (!accepting || !local(socket.getInetAddress()) || links.size() >= 11
            || !joins.allow(socket.getInetAddress().getHostAddress(), RoomWire198.now())
            || !handshakes.tryAcquire()) {
          socket.close();
          continue;
        }
        pending.add(socket);
        worker(
            () -> {
              try {
                attach(socket, nextId.getAndIncrement(), null, password);
              } catch (Exception failed) {
                closeSocket(socket);
              } finally {
                pending.remove(socket);
                handshakes.release();
              }
            });
      }
    } catch (IOException failed) {
      event(() -> listener.failed("LAN room closed: " + failed.getMessage()));
    }
  }

  void join(String entryId) {
    join(entryId, password, null);
  }

  void join(String entryId, final String credential, final PasswordPrompt199 prompt) {
    Entry entry = rooms.get(entryId);
    // The entry must be fresh and from build 217 before any socket is opened.
    if (host || closed) return;
    if (entry == null || RoomWire198.now() - entry.seen >= EXPIRY) {
      event(() -> listener.status("This room is no longer available. Search again."));
      return;
    }
    if (entry.build != 217) {
      event(() -> listener.status("Install the same StarDroid version on both devices"));
      return;
    }
    if (!connecting.compareAndSet(false, true)) return;
    worker(
        () -> {
          Socket socket = new Socket();
          pending.add(socket);
          try {
            // Binding to the interface address keeps the connection on this LAN interface. The
            // connect timeout is 4000 ms.
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(
                new InetSocketAddress(entry.address, entry.port), 4000);
            attach(socket, 0, entry, credential);
          } catch (Exception failed) {
            closeSocket(socket);
            connecting.set(false);
            // A PasswordRequest199 goes to the prompt with its retry flag so the caller can ask
            // for the password again. Other failures become a status message.
            if (prompt != null
                && failed instanceof RoomWire198.PasswordRequest199) {
              final boolean retry = ((RoomWire198.PasswordRequest199) failed).retry;
              event(() -> prompt.request(entryId, entry.title, retry));
            } else {
              event(() -> listener.status("Could not join: " + failed.getMessage()));
            }
          } finally {
            pending.remove(socket);
          }
        });
  }

  private void attach(Socket socket, final int id, Entry entry, String credential)
      throws Exception {
    if (closed) throw new IOException("Room closed");
    // The 5-second timeout bounds the handshake; it is cleared to 0 once streaming begins. The
    // host uses its long-lived key, while a client makes a fresh identity and passes the
    // fingerprint from the advert.
    socket.setSoTimeout(5000);
    socket.setTcpNoDelay(true);
    byte[] session =
        RoomWire198.exchange(
            socket.getInputStream(),
            socket.getOutputStream(),
            host,
            host ? key : RoomWire198.identity(),
            host ? null : entry.identity);
    session =
        RoomWire198.admit(
            socket.getInputStream(),
            socket.getOutputStream(),
            host,
            session,
            credential);
    socket.setSoTimeout(0);
    final LocalTransport.Pipe pipe =
        new LocalTransport.Pipe(
            socket.getInputStream(),
            socket.getOutputStream(),
            socket,
            session,
            host,
            callbacks,
            new LocalTransport.StreamListener() {
              // Only type 1 carries game data. Any other type drops the link first, so the later
              // ended() finds no entry and disconnected is reported once.
              public void frame(LocalTransport.Frame frame) {
                if (closed || !links.containsKey(id)) return;
                if (frame.type != 1) drop(id);
                else listener.received(id, frame.data);
                if (frame.type != 1) listener.disconnected(id);
              }

              public void ended() {
                if (links.remove(id) != null && !closed) {
                  if (!host) connecting.set(false);
                  listener.disconnected(id);
                }
              }
            });
    // Rechecked under close()'s lock so a pipe can't be added after close() has drained links.
    // Only the host is capped at 11.
    synchronized (this) {
      if (closed || host && links.size() >= 11) {
        pipe.close();
        return;
      }
      links.put(id, pipe);
    }
    event(
        () -> {
          if (!links.containsKey(id)) return;
          listener.connected(id, host ? "LAN player" : entry.label);
          // The pipe starts after connected, so the listener knows the id before the first packet
          // arrives.
          pipe.start();
        });
  }

  void send(int id, byte[] packet) {
    LocalTransport.Pipe pipe = links.get(id);
    if (pipe == null) return;
    try {
      pipe.send(new LocalTransport.Frame(1, 0, packet));
    } catch (IOException failed) {
      // Removing the link here means ended() won't report the same disconnect again.
      drop(id);
      event(() -> listener.disconnected(id));
    }
  }

  void drop(int id) {
    LocalTransport.Pipe pipe = links.remove(id);
    if (pipe != null) pipe.close();
    if (!host) connecting.set(false);
  }

  String diagnostics() {
    return "Wi-Fi LAN · " + links.size() + " TCP connections";
  }

  static void closeSocket(Closeable socket) {
    if (socket != null) try {
      socket.close();
    } catch (IOException ignore) {
    }
  }

  /**
   * closed is set first so event() discards callbacks. Closing the server ends acceptLoop, and
   * closing pending sockets aborts handshakes in progress.
   */
  public synchronized void close() {
    closed = true;
    if (discovery != null) discovery.close();
    closeSocket(server);
    for (Socket socket : pending) closeSocket(socket);
    for (int id : links.keySet()) drop(id);
    rooms.clear();
  }
}
