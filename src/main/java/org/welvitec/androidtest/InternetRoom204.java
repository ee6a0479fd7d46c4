/*
 * Runs one side of an authenticated, encrypted UDP room, either hosting it or joining it as a
 * guest. A single daemon thread owns all peer state. On each pass it drains tasks posted from
 * other threads and receives datagrams: those starting with MAGIC go to the handshake and
 * sealed-message logic, and the rest go to Paths. It then runs per-peer timers for retransmission,
 * keepalive and expiry. A guest knocks, gets a cookie bound to its address, sends a signed hello
 * and checks the host's signed reply. It then proves the password inside the encrypted channel,
 * and the host answers with a verdict. Listener callbacks are handed to the supplied executor.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

/** The authenticated encrypted UDP room engine. */
final class InternetRoom204 implements Closeable {
	/**
	 * Written as the first byte after MAGIC in every datagram and inside every signed handshake
	 * message; any other value is dropped or rejected.
	 */
	static final int VERSION = 1;
	/**
	 * Leading four bytes of every room datagram; run uses it to tell room traffic from path-layer
	 * traffic.
	 */
	static final int MAGIC = 0x53445255;
	/**
	 * Ready-peer limit checked at the verdict; when a HELLO arrives, the host tolerates four extra
	 * handshaking peers on top of it.
	 */
	static final int MAX_PEERS = 15;
	/**
	 * Upper bound on room datagrams accepted by inbound, well below the 4096 bytes that raw and
	 * run allow for path traffic.
	 */
	static final int WIRE_MAX = 1000;
	/**
	 * Milliseconds without an accepted packet before a peer is dropped; refused peers use a
	 * shorter limit.
	 */
	static final int TIMEOUT = 20000;

	/**
	 * Outer datagram types, carried in the byte after VERSION.
	 */
	static final int KNOCK = 1;
	static final int COOKIE = 2;
	static final int HELLO = 3;
	static final int REPLY = 4;
	static final int SEALED = 5;

	/**
	 * Channel byte at the front of each sealed plaintext.
	 */
	private static final int PASSWORD = 1;
	private static final int VERDICT = 2;
	private static final int GAME = 3;
	private static final int ALIVE = 4;
	private static final int BYE = 5;

	/**
	 * Verdict codes; the host also uses PASSWORD (1) as a result, meaning a password is required
	 * but none was supplied.
	 */
	private static final int ACCEPT = 0, WRONG = 2, FULL = 3, DENIED = 5;

	/**
	 * Peer stages. A guest moves through WAIT_COOKIE, WAIT_REPLY, WAIT_VERDICT and READY; a
	 * host-side peer starts at WAIT_FINISH, and stage 5 marks a refused peer.
	 */
	private static final int WAIT_COOKIE = 0, WAIT_REPLY = 1, WAIT_VERDICT = 3, READY = 4;
	private static final int WAIT_FINISH = 2, FINISH = 1;

	/**
	 * Pluggable route layer between the room and the network. Only send is required; the rest
	 * default to no-ops, so a bare method reference like the direct fallback works.
	 */
	interface Paths {
		/**
		 * Called once on the loop thread before the first receive.
		 */
		default void attach(InternetRoom204 room) {
		}

		/**
		 * Gets every datagram that does not start with MAGIC; run ignores the return value.
		 */
		default boolean receive(InetSocketAddress source, byte[] packet,
			long now) throws Exception {
			return false;
		}

		/**
		 * Runs on every loop pass; an IOException from it is ignored.
		 */
		default void tick(long now) throws Exception {
		}

		/**
		 * remote is the peer's 32-byte fingerprint, so an implementation can pick a route per
		 * identity.
		 */
		void send(byte[] remote, InetSocketAddress destination,
			byte[] packet) throws IOException;

		/**
		 * Runs on the loop thread right after replaceSocket swaps in a new socket, before the
		 * peers are refreshed.
		 */
		default void rebound() throws Exception {
		}

		default void connected(int peer, byte[] remote, InetSocketAddress endpoint) {
		}

		default void disconnected(int peer, byte[] remote) {
		}

		default String routeStatus() {
			return "";
		}

		default void close() {
		}
	}

	/**
	 * Per-session state, touched only on the loop thread. id is the session number carried in
	 * every datagram and the key in peers; number is the player slot the listener sees once the
	 * peer is READY.
	 */
	private static final class Peer {
		long id;
		int number;
		int stage;
		int result;
		InetSocketAddress endpoint;
		byte[] remoteId;
		String remoteName;
		KeyPair ephemeral;
		InternetIdentity204.Keys keys;
		InternetReliable204 data;
		byte[] challenge;
		byte[] cookie;
		byte[] initial;
		byte[] initialHash;
		byte[] response;
		byte[] transcript;
		LanRoom198.PasswordPrompt199 prompt;
		String title;
		String entered;
		String displayId;
		/**
		 * Two 64-bit words form a 128-counter replay window below highest: bit k of seenLo marks
		 * highest-k, and bit k of seenHi marks highest-64-k.
		 */
		long seenHi;
		long seenLo;
		/**
		 * -1 means nothing has been received yet, so counter 0 still counts as fresh.
		 */
		long highest = -1;
		/**
		 * Next outgoing counter, starting at 0; it feeds the GCM nonce, so it must never repeat.
		 */
		long txCounter;
		long created;
		long lastRx;
		long lastHandshake;
		long lastTx;
		boolean notified;

		/**
		 * Returns true for counters to reject: negative, already marked, or 128 or more below
		 * highest. Example: with highest 200, counter 75 gives back 125, so bit 61 of seenHi is
		 * tested.
		 */
		boolean seen(long counter) {
			if (counter < 0) return true;
			if (counter > highest) return false;
			long back = highest - counter;
			if (back >= 128) return true;
			long word = back < 64 ? seenLo : seenHi;
			return (word & (1L << (back & 63))) != 0;
		}

		/**
		 * Call only after decryption succeeds, so that packets which fail authentication never
		 * move the window.
		 */
		void mark(long counter) {
			// An older counter only sets its bit; the window does not move.
			if (counter <= highest) {
				long back = highest - counter;
				if (back < 64) seenLo |= 1L << back;
				else seenHi |= 1L << (back - 64);
				return;
			}
			long forward = counter - highest;
			// The first packet, or a jump past the whole window, leaves only the new counter
			// marked.
			if (highest < 0 || forward >= 128) {
				seenLo = 1;
				seenHi = 0;
			} else if (forward >= 64) {
				// On a shift of 64 or more, the old low word moves into the high word and the old
				// high word drops out.
				seenHi = seenLo << (forward - 64);
				seenLo = 1;
			} else {
				// Shifts both words left by forward, carrying the top bits of seenLo into seenHi;
				// forward is 1 to 63 here, so no shift count reaches 64. Example: moving highest
				// from 10 to 12 shifts by 2 and sets bit 0 for counter 12.
				seenHi = seenHi << forward | seenLo >>> (64 - forward);
				seenLo = seenLo << forward | 1;
			}
			highest = counter;
		}
	}

	/**
	 * Fields taken from a handshake message that readSigned has verified.
	 */
	private static final class IdentityMessage {
		PublicKey signer;
		PublicKey exchange;
		byte[] fingerprint;
		String name;
	}

	private final boolean host;
	private final String name;
	private final String password;
	private final KeyPair identity;
	private final byte[] fingerprint;
	/**
	 * Fresh for each room instance, so cookies issued by an earlier instance never validate.
	 */
	private final byte[] cookieKey = LocalTransport.random(32);
	private final Executor callbacks;
	private final LanRoom198.Listener listener;
	final Paths paths;
	/**
	 * Work posted from other threads; run executes it on the loop thread, which is why peers,
	 * guest and nextPeer need no locking. A full queue fails the room.
	 */
	private final ArrayBlockingQueue<Runnable> queue =
		new ArrayBlockingQueue<>(1024);
	/**
	 * Caps at 256 the received-game callbacks handed to the executor but not yet finished.
	 */
	private final Semaphore callbackWindow =
		new Semaphore(256);
	private final RoomWire198.Admission admission =
		new RoomWire198.Admission();
	private final RoomWire198.Budget cookieBudget =
		new RoomWire198.Budget(32, 16, RoomWire198.now());
	private final Map<Long, Peer> peers = new HashMap<>();
	/**
	 * The single outgoing session on a guest; null on a host or between attempts.
	 */
	private Peer guest;
	private int nextPeer = 1;
	/**
	 * Replacement sockets accepted but not yet swapped in. Guarded by this, and closed on shutdown
	 * if their swap never runs.
	 */
	private final Set<DatagramSocket> pendingSockets = new HashSet<>();
	private volatile boolean accepting = true;
	private volatile DatagramSocket socket;
	private Thread thread;
	private volatile boolean closing;
	private volatile boolean closed;

	/**
	 * A null paths falls back to direct, which sends through raw on the current socket.
	 */
	InternetRoom204(boolean host, String name, String password,
			KeyPair identity, Executor listenerExecutor,
			LanRoom198.Listener listener, Paths paths)
			throws GeneralSecurityException {
		this.host = host;
		this.name = NearbyProtocol.name(name);
		this.password = password == null ? "" : password;
		this.identity = identity;
		fingerprint = InternetIdentity204.fingerprint(identity.getPublic());
		callbacks = listenerExecutor;
		this.listener = listener;
		this.paths = paths == null ? this::direct : paths;
	}

	private void direct(byte[] remote, InetSocketAddress destination,
			byte[] packet) throws IOException {
		raw(destination, packet);
	}

	boolean hosting() {
		return host;
	}

	KeyPair identity() {
		return identity;
	}

	InetSocketAddress localAddress() {
		DatagramSocket current = socket;
		return current == null ? null :
			(InetSocketAddress) current.getLocalSocketAddress();
	}

	/**
	 * Only joinable is used. It gates new KNOCK and HELLO handling and turns verdicts into FULL;
	 * it is written from any thread, hence the volatile field.
	 */
	void lobby(String name, int count, int max, boolean joinable) {
		accepting = joinable;
	}

	String diagnostics() {
		String path = paths.routeStatus();
		return "Internet · authenticated UDP" +
			(path.isEmpty() ? "" : " · " + path);
	}

	/**
	 * May run only once; a refused socket is closed so the caller does not leak it. The 18 ms
	 * receive timeout keeps the loop returning to its queue and timers.
	 */
	synchronized void start(DatagramSocket first) throws SocketException {
		if (closed || closing || thread != null) {
			first.close();
			throw new SocketException("Internet session already started");
		}
		first.setSoTimeout(18);
		socket = first;
		thread = new Thread(this::run, "StarDroid Internet room");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Quietly ignores work once closing starts. A full queue means the loop has fallen behind and
	 * closes the room.
	 */
	void post(Runnable action) {
		if (!closed && !closing && !queue.offer(action)) {
			fail("Internet room cannot keep up");
		}
	}

	/**
	 * Rechecks the flags on the executor, so callbacks queued before shutdown are skipped if they
	 * run after it.
	 */
	private void event(Runnable action) {
		if (!closed && !closing) callbacks.execute(() -> {
			if (!closed && !closing) action.run();
		});
	}

	/**
	 * Goes straight through the executor rather than through event, because close has just set
	 * closing and event would drop the message.
	 */
	private void fail(String message) {
		if (!closed) {
			close();
			callbacks.execute(() -> listener.failed(message));
		}
	}

	/**
	 * The swap runs on the loop thread. With no socket, the loop sleeps 16 ms per pass and keeps
	 * ticking timers until replaceSocket supplies a new one.
	 */
	void networkLost() {
		post(() -> {
			DatagramSocket stale = socket;
			socket = null;
			if (stale != null) stale.close();
		});
	}

	/**
	 * Adds the socket to pendingSockets first, so close or the loop's shutdown closes it if the
	 * queued swap never runs.
	 */
	synchronized void replaceSocket(DatagramSocket replacement)
			throws SocketException {
		replacement.setSoTimeout(18);
		if (closed || closing) {
			replacement.close();
			return;
		}
		pendingSockets.add(replacement);
		if (!queue.offer(() -> {
			boolean shutdown;
			// Rechecked under the lock because close may have run between queuing and now.
			synchronized (this) {
				pendingSockets.remove(replacement);
				shutdown = closed || closing;
				if (shutdown) {
					replacement.close();
					return;
				}
			}
			DatagramSocket old = socket;
			socket = replacement;
			if (old != null) old.close();
			try {
				paths.rebound();
				// READY peers send ALIVE from the new socket; the other side moves its endpoint
				// once it decrypts that newest counter.
				for (Peer peer : peers.values()) {
					if (peer.stage == READY) {
						peer.data.rebound();
						sealed(peer, ALIVE, new byte[0]);
					} else if (!host &&
							peer.stage == WAIT_REPLY) {
						// A guest waiting for REPLY restarts at KNOCK, because its cookie was
						// computed from the old source address and port and would no longer match.
						// Setting lastHandshake to 0 makes the next timer pass retry at once.
						peer.stage = WAIT_COOKIE;
						peer.cookie = null;
						peer.lastHandshake = 0;
					}
				}
			} catch (Exception failure) {
				// A failed rebound only updates the status; the room stays open.
				event(() -> listener.status(
					"Finding a new internet path"));
			}
		})) {
			pendingSockets.remove(replacement);
			replacement.close();
			fail("Internet room cannot keep up");
		}
	}

	/**
	 * Bad routes or sizes throw IOException. With no open socket the packet is dropped silently,
	 * and unreachable-host and unreachable-port errors are ignored.
	 */
	void raw(InetSocketAddress destination, byte[] packet)
			throws IOException {
		if (destination == null || destination.isUnresolved() ||
				destination.getPort() == 0 || packet == null ||
				packet.length < 1 || packet.length > 4096)
			throw new IOException("Invalid internet route");
		DatagramSocket current = socket;
		if (current == null || current.isClosed()) return;
		try {
			current.send(new DatagramPacket(packet, packet.length,
				destination));
		} catch (NoRouteToHostException | PortUnreachableException ignored) {
		}
	}

	/**
	 * Body of the loop thread. Each pass runs up to 64 queued tasks, waits up to 18 ms for one
	 * datagram, then runs path and peer timers; an exception escaping a pass fails the room.
	 */
	private void run() {
		// One byte over the 4096 limit, so an oversized datagram shows up as length 4097 and is
		// dropped rather than read truncated.
		byte[] buffer = new byte[4097];
		try {
			paths.attach(this);
			while (!closed && !closing) {
				Runnable work;
				for (int i = 0; i < 64 && (work = queue.poll()) != null; i++)
					work.run();
				DatagramSocket current = socket;
				if (current == null || current.isClosed()) {
					Thread.sleep(16);
				} else {
					DatagramPacket packet =
						new DatagramPacket(buffer, buffer.length);
					try {
						current.receive(packet);
						if (packet.getLength() <= 4096) {
							byte[] data = Arrays.copyOf(buffer,
								packet.getLength());
							InetSocketAddress source = (InetSocketAddress)
								packet.getSocketAddress();
							try {
								// room datagrams carry MAGIC; anything else belongs to the path layer
								if (data.length >= 4 &&
										ByteBuffer.wrap(data).getInt() == MAGIC) {
									inbound(source, data);
								} else {
									paths.receive(source, data,
										RoomWire198.now());
								}
							} catch (IOException | GeneralSecurityException
								| IllegalArgumentException
								| BufferUnderflowException damaged) {
								// malformed datagram ignored
							}
						}
					} catch (SocketTimeoutException ignored) {
						// timer pass below
					} catch (SocketException socketFailure) {
						// Only the socket still in use is torn down; a socket that replaceSocket
						// already swapped out may fail as it closes.
						if (!closed && current == socket) {
							current.close();
							socket = null;
							event(() -> listener.status(
						"Waiting for internet network"));
						}
					}
				}
				long now = RoomWire198.now();
				try {
					paths.tick(now);
				} catch (IOException ignored) {
					// path maintenance failures are not fatal
				}
				// Iterates over a copy because remove changes peers.
				for (Peer peer :
						new ArrayList<>(peers.values())) {
					// stage 5: refused by the host, kept briefly to answer retries
					long limit = peer.stage == 5 ? 3500 : TIMEOUT;
					// lastRx is set when a peer is created, on an accepted REPLY and on each
					// decrypted sealed packet, so a handshake stalled beyond the limit is dropped.
					if (now - peer.lastRx > limit) {
						remove(peer, "Internet peer timed out");
						continue;
					}
					try {
						if (peer.stage == READY) {
							peer.data.tick(now);
							// Keepalive: an empty ALIVE after 900 ms without sending keeps this
							// side within the other's timeout.
							if (now - peer.lastTx >= 900) {
								sealed(peer, ALIVE,
									new byte[0]);
							}
						} else if (peer.stage !=
								5 && now -
								peer.lastHandshake >= 700) {
							// Handshake stages resend every 700 ms; refused peers only answer and
							// never resend.
							handshake(peer, now);
						}
					} catch (IOException ignored) {
						// retried on the next timer pass
					}
				}
			}
		} catch (Exception fatal) {
			if (!closed) fail("Internet room closed: " +
				fatal.getMessage());
		} finally {
			// After a requested close, READY peers get a best-effort BYE before the socket closes.
			if (closing) {
				for (Peer peer : peers.values()) {
					if (peer.stage == READY) {
						try {
							sealed(peer, BYE, new byte[0]);
						} catch (Exception ignored) {
						}
					}
				}
			}
			// Set before the resources are released, so post, event and fail stop acting.
			closed = true;
			DatagramSocket current = socket;
			if (current != null) current.close();
			synchronized (this) {
				for (DatagramSocket candidate : pendingSockets) {
					candidate.close();
				}
				pendingSockets.clear();
			}
			paths.close();
			queue.clear();
			peers.clear();
		}
	}

	/**
	 * Guest-only entry point; expected must be the host's 32-byte fingerprint. On a host, with a
	 * guest already present, or with a bad id or endpoint, the posted task does nothing. expected
	 * is cloned first, so later changes by the caller have no effect.
	 */
	void join(InetSocketAddress endpoint, byte[] expected, String entered,
			LanRoom198.PasswordPrompt199 prompt, String displayId,
			String title) {
		byte[] endpointId = expected == null ? null : expected.clone();
		post(() -> {
			if (host || guest != null || endpointId == null ||
					endpointId.length != 32 || endpoint == null ||
					endpoint.isUnresolved()) return;
			try {
				long now = RoomWire198.now();
				Peer peer = new Peer();
				// Random session id; it keys peers on both sides and travels in every datagram.
				peer.id = LocalTransport.RANDOM.nextLong();
				peer.number = 0;
				peer.lastRx = now;
				peer.created = now;
				peer.remoteId = endpointId;
				peer.endpoint = endpoint;
				peer.entered = entered;
				peer.prompt = prompt;
				peer.title = title;
				peer.displayId = displayId;
				peer.ephemeral = RoomWire198.identity();
				peer.challenge = LocalTransport.random(32);
				// The signed KNOCK message is built once and resent unchanged inside every HELLO,
				// so the host can match retransmissions against its stored initial.
				peer.initial = signed(KNOCK, peer.id, endpointId,
					peer.ephemeral.getPublic(), peer.challenge, null);
				peer.initialHash = InternetIdentity204.hash(peer.initial);
				guest = peer;
				peers.put(peer.id, peer);
				try {
					handshake(peer, now);
				} catch (IOException ignored) {
					// retries drive delivery
				}
			} catch (Exception failed) {
				// If the peer was already registered, it is removed so that a later join can
				// start; otherwise only a status is reported.
				Peer failedGuest = guest;
				if (failedGuest != null) {
					remove(failedGuest, "Could not start the encrypted internet connection");
				} else {
					event(() -> listener.status(
						"Could not start the encrypted internet connection"));
				}
			}
		});
	}

	/**
	 * Builds a handshake message in this order: version, type, session, the recipient's
	 * fingerprint, an optional 32-byte binding, this side's identity and exchange keys, a 32-byte
	 * challenge and the name. A signature over all of that is appended as a final field, and
	 * readSigned parses the same layout.
	 */
	private byte[] signed(int type, long session, byte[] remote,
			PublicKey exchange, byte[] challenge, byte[] binding)
			throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(output);
		data.writeByte(VERSION);
		data.writeByte(type);
		data.writeLong(session);
		data.write(remote);
		if (binding != null) data.write(binding);
		InternetIdentity204.field(data, identity.getPublic().getEncoded());
		InternetIdentity204.field(data, exchange.getEncoded());
		data.write(challenge);
		LocalTransport.text(data, name);
		// Snapshot of the bytes before the signature, which are exactly the bytes the signature
		// covers.
		byte[] unsigned = output.toByteArray();
		InternetIdentity204.field(data, InternetIdentity204.sign(
			identity.getPrivate(), "handshake", unsigned));
		return output.toByteArray();
	}

	/**
	 * The recipient field must equal this side's fingerprint, so a message addressed to another
	 * identity is refused, and binding must match when given. The signer key comes from the
	 * message itself, so callers compare its fingerprint with the identity they expect.
	 */
	private IdentityMessage readSigned(int type, long session, byte[] packet,
			byte[] binding) throws Exception {
		DataInputStream input = input(packet);
		if (input.readUnsignedByte() != VERSION ||
				input.readUnsignedByte() != type ||
				input.readLong() != session ||
				!MessageDigest.isEqual(read(input, 32), fingerprint) ||
				binding != null && !MessageDigest.isEqual(
					read(input, 32), binding)) {
			throw new IOException("Wrong room handshake");
		}
		IdentityMessage message = new IdentityMessage();
		message.signer = InternetIdentity204.publicKey(
			InternetIdentity204.field(input, 128));
		message.fingerprint = InternetIdentity204.fingerprint(
			message.signer);
		message.exchange = InternetIdentity204.publicKey(
			InternetIdentity204.field(input, 128));
		// The challenge is not used here; it stays inside the signed bytes and the transcript
		// hash.
		read(input, 32);
		message.name = LocalTransport.text(input);
		// Bytes consumed so far, which is the prefix the sender signed.
		int signedLength = packet.length - input.available();
		byte[] signature = InternetIdentity204.field(input, 90);
		// Any bytes after the signature also cause rejection.
		if (input.available() != 0 || !InternetIdentity204.verify(
				message.signer, "handshake",
				Arrays.copyOf(packet, signedLength), signature)) {
			throw new IOException("Invalid internet room signature");
		}
		return message;
	}

	/**
	 * Stateless cookie: a MAC under cookieKey over the source address, port, session, initiator
	 * fingerprint and epoch, so the host stores nothing until a HELLO shows the guest receives at
	 * that address. The 52 bytes are port 4 + session 8 + fingerprint 32 + epoch 8, added to 4 or
	 * 16 address bytes.
	 */
	private byte[] cookie(InetSocketAddress endpoint, long session,
			byte[] initiator, long epoch) throws GeneralSecurityException {
		byte[] address = endpoint.getAddress().getAddress();
		byte[] input = ByteBuffer.allocate(address.length + 52)
			.put(address).putInt(endpoint.getPort()).putLong(session)
			.put(initiator).putLong(epoch).array();
		return LocalTransport.mac(cookieKey, input);
	}

	/**
	 * Outer header of MAGIC, VERSION, type and session, 14 bytes in all. The fields that follow
	 * carry no lengths, so readers rely on fixed sizes and the remaining length.
	 */
	private static byte[] wire(int type, long session, byte[]... fields)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(output);
		data.writeInt(MAGIC);
		data.writeByte(VERSION);
		data.writeByte(type);
		data.writeLong(session);
		for (byte[] field : fields) data.write(field);
		return output.toByteArray();
	}

	private static DataInputStream input(byte[] packet) {
		return new DataInputStream(new ByteArrayInputStream(packet));
	}

	/**
	 * Checks available first, so a short packet throws EOFException before any allocation.
	 */
	private static byte[] read(DataInputStream input, int length)
			throws IOException {
		if (input.available() < length) throw new EOFException();
		byte[] value = new byte[length];
		input.readFully(value);
		return value;
	}

	/**
	 * Sends the message for the peer's current stage; the timer calls it again every 700 ms, so
	 * each case must be a repeatable resend. lastHandshake is set before sending, so a failed send
	 * still waits for the next interval.
	 */
	private void handshake(Peer peer, long now) throws Exception {
		peer.lastHandshake = now;
		switch (peer.stage) {
		// KNOCK is unsigned: it carries only this side's fingerprint and the intended host's,
		// enough for the host to issue a cookie.
		case WAIT_COOKIE:
			paths.send(peer.remoteId, peer.endpoint,
				wire(KNOCK, peer.id, fingerprint, peer.remoteId));
			break;
		case WAIT_REPLY:
			paths.send(peer.remoteId, peer.endpoint,
				wire(HELLO, peer.id, fingerprint, peer.cookie,
					peer.initial));
			break;
		// Host side: resends the signed REPLY built when the HELLO was accepted.
		case WAIT_FINISH:
			paths.send(peer.remoteId, peer.endpoint,
				wire(REPLY, peer.id, peer.response));
			break;
		case WAIT_VERDICT:
			// Without an entered password, the proof is 32 zero bytes and the flag is 0, so the
			// host can tell a missing password from a wrong one.
			byte[] proof = peer.entered == null ? new byte[32] :
				RoomWire198.proof(peer.keys.proof, peer.transcript,
					"guest", peer.entered);
			byte supplied = (byte) (peer.entered == null ? 0 : 1);
			sealed(peer, PASSWORD, joinBytes(new byte[] { supplied }, proof));
			break;
		default:
			break;
		}
	}

	private static byte[] joinBytes(byte[] first, byte[] second) {
		byte[] value = Arrays.copyOf(first,
			first.length + second.length);
		System.arraycopy(second, 0, value, first.length, second.length);
		return value;
	}

	/**
	 * Handles one datagram on the loop thread. Role, type and stage pick the branch, and anything
	 * unexpected returns quietly; run treats IO, security, argument and underflow exceptions from
	 * here as a damaged datagram.
	 */
	void inbound(InetSocketAddress endpoint, byte[] packet) throws Exception {
		// 14 is the wire header: 4 MAGIC + 1 version + 1 type + 8 session.
		if (packet.length < 14 || packet.length > WIRE_MAX) return;
		DataInputStream input = input(packet);
		if (input.readInt() != MAGIC || input.readUnsignedByte() != VERSION)
			return;
		int type = input.readUnsignedByte();
		long session = input.readLong();
		long now = RoomWire198.now();
		Peer peer = peers.get(session);
		// Exactly 64 bytes: the guest's fingerprint followed by this host's, which must match.
		if (host && type == KNOCK) {
			if (!accepting || input.available() != 64 ||
					!cookieBudget.take(now)) return;
			byte[] remote = read(input, 32);
			if (!MessageDigest.isEqual(read(input, 32), fingerprint)) return;
			// The epoch is now/15000; for example, now 31000 gives epoch 2.
			paths.send(remote, endpoint,
				wire(COOKIE, session, cookie(endpoint, session, remote,
					now / 15000)));
		} else if (!host && peer != null && type == COOKIE &&
				(peer.stage == WAIT_COOKIE || peer.stage == WAIT_REPLY)
				&& input.available() == 32) {
			// Also accepted in WAIT_REPLY, so a fresher cookie replaces one the host may have
			// stopped accepting; the HELLO is resent at once.
			peer.cookie = read(input, 32);
			peer.stage = WAIT_REPLY;
			handshake(peer, now);
		} else if (host && type == HELLO) {
			// HELLO layout: guest fingerprint, then the cookie, then the signed KNOCK message
			// filling the rest.
			byte[] remote = read(input, 32);
			byte[] initiatorCookie = read(input, 32);
			byte[] initial = read(input, input.available());
			// The current or previous epoch is accepted, so a cookie stays valid for 15 to 30
			// seconds. Example: now 31000 accepts cookies from epochs 2 and 1, that is, those
			// issued from 15000 on.
			long epoch = now / 15000;
			if (!MessageDigest.isEqual(initiatorCookie,
					cookie(endpoint, session, remote, epoch)) &&
					!MessageDigest.isEqual(initiatorCookie,
						cookie(endpoint, session, remote,
							epoch - 1))) return;
			// A known session only gets its REPLY resent, and only for the same HELLO and after
			// 120 ms, which limits answers to repeated HELLOs.
			if (peer != null) {
				if (peer.stage == WAIT_FINISH &&
						Arrays.equals(initial, peer.initial) &&
						now - peer.lastHandshake >= 120) {
					handshake(peer, now);
				}
				return;
			}
			// MAX_PEERS + 4 leaves room for handshakes in progress beyond the 15 ready peers;
			// admission also throttles by source address.
			if (!accepting || peers.size() >= MAX_PEERS + 4 ||
					!admission.allow(endpoint.getAddress()
						.getHostAddress(), now)) return;
			IdentityMessage message = readSigned(KNOCK, session, initial,
				null);
			// The fingerprint in the outer header must be the signer's own, and a message signed
			// with this room's own identity is refused.
			if (!MessageDigest.isEqual(remote, message.fingerprint) ||
					MessageDigest.isEqual(remote, fingerprint)) return;
			Peer joined = new Peer();
			joined.id = session;
			joined.initial = initial;
			joined.initialHash = InternetIdentity204.hash(initial);
			joined.remoteId = message.fingerprint;
			joined.remoteName = message.name;
			joined.endpoint = endpoint;
			joined.lastRx = now;
			joined.created = now;
			joined.stage = WAIT_FINISH;
			joined.ephemeral = RoomWire198.identity();
			// The REPLY carries initialHash as its binding, so it verifies only against this exact
			// KNOCK.
			joined.response = signed(REPLY, session, message.fingerprint,
				joined.ephemeral.getPublic(), LocalTransport.random(32),
				joined.initialHash);
			joined.transcript = InternetIdentity204.hash(
				joined.initial, joined.response);
			// Keys come from this side's ephemeral private key, the guest's exchange key and the
			// hash of both signed messages. The flag is true here and false on the guest, and the
			// ephemeral pair is dropped right after.
			joined.keys = new InternetIdentity204.Keys(
				joined.ephemeral.getPrivate(), message.exchange,
				joined.transcript, true);
			joined.ephemeral = null;
			peers.put(session, joined);
			// Sends the REPLY immediately; the guest's sealed PASSWORD message is what moves this
			// peer on.
			handshake(joined, now);
		} else if (!host && type == REPLY && peer != null &&
				peer.stage == WAIT_REPLY) {
			byte[] response = read(input, input.available());
			IdentityMessage message = readSigned(REPLY, session, response,
				peer.initialHash);
			// The signer must be the host identity the guest named in join.
			if (!MessageDigest.isEqual(peer.remoteId, message.fingerprint))
				return;
			peer.remoteName = message.name;
			peer.transcript = InternetIdentity204.hash(peer.initial,
				response);
			peer.keys = new InternetIdentity204.Keys(
				peer.ephemeral.getPrivate(), message.exchange,
				peer.transcript, false);
			peer.ephemeral = null;
			peer.stage = WAIT_VERDICT;
			peer.lastRx = now;
			handshake(peer, now);
		} else if (type == SEALED && peer != null && peer.keys != null) {
			// Replays are rejected before decryption; the window is marked only after GCM
			// authentication succeeds.
			long counter = input.readLong();
			if (peer.seen(counter)) return;
			// The 22-byte header, made of the wire header plus the counter, is authenticated as
			// associated data.
			byte[] plain = InternetIdentity204.gcm(peer.keys.rx, counter,
				Arrays.copyOf(packet, 22), read(input,
					input.available()), Cipher.DECRYPT_MODE);
			if (plain.length == 0) return;
			boolean newest = counter > peer.highest;
			peer.mark(counter);
			peer.lastRx = now;
			// Only the newest counter may change the endpoint, so a delayed older packet from a
			// previous address cannot pull the route back.
			if (newest && !peer.endpoint.equals(endpoint)) {
				peer.endpoint = endpoint;
			}
			int channel = plain[0] & 0xff;
			byte[] body = Arrays.copyOfRange(plain, 1, plain.length);
			// 33 bytes: a flag byte followed by a 32-byte proof.
			if (host && channel == PASSWORD && body.length == 33) {
				if (peer.stage == WAIT_FINISH) {
					int flags = body[0] & 0xff;
					if (flags > 1) return;
					// Order matters: capacity and a duplicate identity are checked before the
					// password.
					if (!accepting || readyCount() >= MAX_PEERS ||
							alreadyJoined(peer.remoteId)) {
						peer.result = FULL;
					} else if (flags == 0 && !password.isEmpty()) {
						peer.result = PASSWORD;
					} else if (flags == 1 &&
							!MessageDigest.isEqual(
								Arrays.copyOfRange(body, 1, 33),
								RoomWire198.proof(peer.keys.proof,
									peer.transcript, "guest",
									password))) {
						peer.result = WRONG;
					}
					// Any refusal moves to stage 5, where the peer stays until its 3500 ms limit
					// so that resent PASSWORD messages still get the verdict.
					peer.stage = peer.result == 0 ? READY : 5;
					if (peer.stage == READY) {
						peer.number = nextPeer++;
						connected(peer);
					}
					sealed(peer, VERDICT, new byte[] {
						(byte) peer.result });
				} else if (peer.stage == READY || peer.stage == 5) {
					sealed(peer, VERDICT, new byte[] {
						(byte) peer.result });
				}
			} else if (!host && channel == VERDICT &&
					peer.stage == WAIT_VERDICT && body.length == 1) {
				// Any non-zero verdict ends the attempt locally. guest is cleared so join can run
				// again, for example once the prompt has collected a password.
				int result = body[0] & 0xff;
				if (result == 0) {
					peer.stage = READY;
					connected(peer);
				} else {
					peers.remove(session);
					guest = null;
					if ((result == PASSWORD || result == WRONG) &&
							peer.prompt != null) {
						event(() -> peer.prompt.request(
							peer.displayId, peer.title,
							result == WRONG));
					} else event(() -> listener.status(result == FULL ?
						"Internet room is full or is already playing" :
						"Room password was not accepted"));
				}
			} else if (peer.stage == READY) {
				if (channel == GAME) {
					try {
						peer.data.receive(body);
					} catch (Exception malformed) {
						remove(peer, "Invalid reliable internet game packet");
					}
				} else if (channel == BYE && body.length == 0) {
					remove(peer, "Internet peer left");
				}
			}
		}
	}

	private int readyCount() {
		int count = 0;
		for (Peer peer : peers.values()) {
			if (peer.stage == READY) count++;
		}
		return count;
	}

	/**
	 * Stops an identity from joining a second time while its first session is READY.
	 */
	private boolean alreadyJoined(byte[] remote) {
		for (Peer peer : peers.values()) {
			if (peer.stage == READY && MessageDigest.isEqual(
					remote, peer.remoteId)) return true;
		}
		return false;
	}

	/**
	 * Creates the reliable layer for a READY peer: outgoing data is sealed on channel GAME, and
	 * each delivered message reaches the listener through the executor. notified records that
	 * disconnect callbacks are owed later.
	 */
	private void connected(Peer peer) {
		peer.data = new InternetReliable204(body -> sealed(peer,
			GAME, body), body -> {
				// With 256 deliveries already pending, this one is refused with IOException rather
				// than queued without bound.
				if (!callbackWindow.tryAcquire())
					throw new IOException(
						"Internet room receiver cannot keep up");
				callbacks.execute(() -> {
					try {
						if (!closed) {
							listener.received(peer.number, body);
						}
					} finally {
						callbackWindow.release();
					}
				});
			});
		peer.notified = true;
		paths.connected(peer.number, peer.remoteId.clone(), peer.endpoint);
		event(() -> listener.connected(peer.number, peer.remoteName));
	}

	/**
	 * Encrypts the channel byte and body with the peer's tx key and current counter,
	 * authenticating the 22-byte header, then sends header plus ciphertext. The counter is used up
	 * even if the send fails, so it is never reused.
	 */
	private void sealed(Peer peer, int channel, byte[] body) throws Exception {
		// Refuses to continue instead of letting the counter reach its limit and wrap.
		if (peer.txCounter == Long.MAX_VALUE) throw new IOException(
			"Internet room key exhausted");
		long counter = peer.txCounter++;
		byte[] header = wire(SEALED, peer.id,
			ByteBuffer.allocate(8).putLong(counter).array());
		byte[] entry = joinBytes(new byte[] { (byte) channel }, body);
		byte[] encrypted = InternetIdentity204.gcm(peer.keys.tx, counter,
			header, entry, Cipher.ENCRYPT_MODE);
		paths.send(peer.remoteId, peer.endpoint, joinBytes(header, encrypted));
		peer.lastTx = RoomWire198.now();
	}

	/**
	 * Callable from any thread. A null or oversized body drops the destination peer instead of
	 * sending, and the body is copied so the caller may reuse its array. An IOException from the
	 * reliable layer removes the peer.
	 */
	void send(int destination, byte[] body) {
		if (body == null || body.length > 16410) {
			drop(destination);
			return;
		}
		byte[] copy = body.clone();
		post(() -> {
			Peer peer = find(destination);
			if (peer != null) {
				try {
					peer.data.send(copy);
				} catch (IOException refused) {
					remove(peer, refused.getMessage());
				}
			}
		});
	}

	/**
	 * Only READY peers have numbers known to the listener.
	 */
	private Peer find(int number) {
		for (Peer peer : peers.values()) {
			if (peer.stage == READY && peer.number == number)
				return peer;
		}
		return null;
	}

	/**
	 * Sends a best-effort BYE before removing, so the other side leaves at once instead of timing
	 * out.
	 */
	void drop(int number) {
		post(() -> {
			Peer peer = find(number);
			if (peer != null) {
				try {
					sealed(peer, BYE, new byte[0]);
				} catch (Exception ignored) {
				}
				remove(peer, "Internet peer left");
			}
		});
	}

	/**
	 * Returns at once for a peer already removed, so repeated calls are harmless. Peers that went
	 * through connected get disconnect callbacks; a guest that never connected gets a status line
	 * with the route status appended.
	 */
	private void remove(Peer peer, String status) {
		if (peers.remove(peer.id) == null) return;
		if (guest == peer) guest = null;
		if (peer.notified) {
			paths.disconnected(peer.number, peer.remoteId.clone());
			event(() -> listener.disconnected(peer.number));
		} else if (!host) {
			String path = paths.routeStatus();
			event(() -> listener.status(path.isEmpty() ? status :
				status + " · " + path));
		}
	}

	/**
	 * While the loop runs, this only requests shutdown, and run's finally block sends BYE and
	 * releases everything. If start never ran there is no loop, so closing finishes here along
	 * with the pending sockets.
	 */
	@Override
	public synchronized void close() {
		if (closed || closing) return;
		closing = true;
		if (thread == null) {
			closed = true;
			for (DatagramSocket candidate : pendingSockets) {
				candidate.close();
			}
			pendingSockets.clear();
		}
	}
}
