package org.welvitec.androidtest;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

/** Browses the local network for Remastered rooms over mDNS. */
final class RemasteredLanBrowser200 implements Closeable {
	/**
	 * Called on the unbound socket after address reuse is enabled and before binding to port 5353.
	 */
	interface Binder { void bind (MulticastSocket socket) throws IOException; }
	interface Listener { void found (RemasteredMdns200.Room room); void lost (String id);
		default void ended () { } }

	private final InterfaceAddress local; private final Binder binder;
	private final Executor callbacks; private final Listener listener;
	/**
	 * refresh starts true so the first pass of the loop queries at once.
	 */
	private volatile boolean closed, refresh = true;
	private volatile Map<String, RemasteredMdns200.Room> visible = java.util.Collections.emptyMap  ();
	private volatile long publishedAt; private MulticastSocket socket;

	RemasteredLanBrowser200 (InterfaceAddress local, Binder binder,
			Executor callbacks, Listener listener) {
		this.local = local; this.binder = binder; this.callbacks = callbacks; this.listener = listener;
	}
	void start () { final Thread t = new Thread (this::browse, "StarDroid Remastered LAN");
		t.setDaemon (true); t.start (); }
	void refresh () { refresh = true; }
	RemasteredMdns200.Room find (String id) {
		// A map published 60 seconds or more ago is treated as empty.
		return closed || now () - publishedAt >= 60_000 ? null : visible.get (id); }
	/**
	 * Monotonic milliseconds, unaffected by changes to the wall clock.
	 */
	private static long now () { return System.nanoTime () / 1_000_000; }

	/** Accept replies only from IPv4 peers inside this interface's subnet. */
	static boolean localPeer (InetAddress local, int prefix, InetAddress source) {
		if (!(local instanceof Inet4Address) || !(source instanceof Inet4Address) ||
				prefix < 1 || prefix > 32 || source.isAnyLocalAddress () ||
				source.isMulticastAddress ()) return false;
		final byte[] a = local.getAddress (), b = source.getAddress ();
		for (int i = 0; i < prefix; ++i)
			if (((a[i / 8] ^ b[i / 8]) & 0x80 >>> (i % 8)) != 0) return false;
		return true;
	}

	private void browse () {
		final RemasteredMdns200 mdns = new RemasteredMdns200 ();
		try (MulticastSocket socket = new MulticastSocket (null)) {
			// This is synchronized with close: a close that came first ends the thread, and a
			// later close can close this socket to unblock receive.
			synchronized (this) {
				if (closed) return;
				this.socket = socket;
			}
		final NetworkInterface iface = NetworkInterface.getByInetAddress (local.getAddress ());
		if (iface == null) return;
		socket.setReuseAddress (true);
		binder.bind (socket);
		socket.bind (new InetSocketAddress (5353));
		socket.setNetworkInterface (iface);
		socket.setTimeToLive (255);
		socket.setSoTimeout (400);
		final InetAddress group = InetAddress.getByName ("224.0.0.251");
		socket.joinGroup (new InetSocketAddress (group, 5353), iface);
		final byte[] packet = new byte[8193]; long delay = 1000, next = 0;
		while (!closed) {
			final long time = now ();
			if (refresh || time >= next) {
				if (refresh) { refresh = false; delay = 1000; }
				final byte[] query = mdns.query (time);
				socket.send (new DatagramPacket (query, query.length, group, 5353));
				// The delay doubles after each query, 1, 2, 4 and 8 seconds, and then stays at 15;
				// refresh resets it to one second.
				next = time + delay; delay = Math.min (15_000, delay * 2);
			}
			final DatagramPacket datagram = new DatagramPacket (packet, packet.length);
			try {
				socket.receive (datagram);
				if (datagram.getPort () == 5353 && localPeer (local.getAddress (),
						local.getNetworkPrefixLength (), datagram.getAddress ()))
					try { mdns.receive (packet, datagram.getLength (), datagram.getAddress (), now ()); }
					catch (IOException ignored) { }
			} catch (SocketTimeoutException ignored) { /* re-cadence and reap expired rooms */ }
			publish (mdns.rooms (now ()));
		}
		} catch (IOException | SecurityException ignored) { } finally {
			// Publishing an empty map reports every room as lost and then ended, but post sends
			// nothing once close has set closed.
			publish (java.util.Collections.<String, RemasteredMdns200.Room> emptyMap ()); post (listener::ended); }
	}

	private void publish (Map<String, RemasteredMdns200.Room> now) {
		final Map<String, RemasteredMdns200.Room> old = visible;
		visible = now; publishedAt = now ();
		for (String id : old.keySet ()) if (!now.containsKey (id))
			post (() -> listener.lost (id));
		for (RemasteredMdns200.Room room : now.values()) {
			RemasteredMdns200.Room previous = old.get (room.id);
			if (previous == null || !previous.sameAdvertisement (room))
				post (() -> listener.found (room));
		}
	}

	/**
	 * closed is checked when the task is queued and again when it runs, so no callback runs after
	 * close.
	 */
	private void post (Runnable task) { if (!closed) callbacks.execute (() -> { if (!closed) task.run (); }); }

	@Override public synchronized void close () {
		// Closing the socket makes a blocked receive throw, which ends the browse loop.
		closed = true; if (socket != null) socket.close (); visible = java.util.Collections.emptyMap ();
	}
}
