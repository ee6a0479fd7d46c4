/*
 * Routes room datagrams to each remote peer by choosing a fresh direct UDP address, a relay
 * client, or a fallback address. attach or setup must run before target, tick, receive or send,
 * because those use the key pair, fingerprint, wire and local relay server. tick drives probing,
 * expiry of idle peers and relay-client upkeep. receive hands each datagram to the directory, the
 * signed punch handler, the local relay server or a matching relay client. All route state lives
 * in per-peer records keyed by hex fingerprint, and a hosting node republishes up to three
 * directly reachable members as helpers.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class InternetRoutes204 implements InternetRoom204.Paths {
  /**
   * Caps per peer: at most four candidate addresses and three helper relays.
   */
  private static final int MAX_CANDIDATES = 4, MAX_HELPERS = 3;
  // Magic prefix of signed hole-punch control datagrams.
  private static final int PUNCH = 0x53445034, PROBE = 1, REPLY = 2;
  /**
   * Keyed by the hex of a peer's 32-byte id; insertion order decides which peer tick reports in
   * the status text.
   */
  private final Map<String, Peer> peers = new LinkedHashMap<>();
  /**
   * Only filled while hosting; publish rebuilds it from scratch each time.
   */
  private final Map<String, InetSocketAddress> published = new LinkedHashMap<>();
  /**
   * Shared by all senders and taken before any punch packet is parsed or verified.
   */
  private final GameRelay204.Budget sealChecks = new GameRelay204.Budget();
  private final Directory204 directory;
  private final InetSocketAddress relay; private final byte[] relayHost, access;
  /**
   * Volatile so routeStatus callers on other threads see the latest text written by tick.
   */
  private volatile String detail = "";
  private KeyPair pair; private byte[] me, joinedHost; private boolean hosting;
  private GameRelay204.Wire wire; private Inbound inbound; private GameRelay204.Server localRelay;
  private long now, nextPublish;

  interface Inbound { void packet(InetSocketAddress from, byte[] raw) throws Exception; }
  /**
   * The credential must be exactly two dot-separated hex fields: relay host fingerprint, then
   * access. Split with -1 keeps empty fields, so "a.b.c" gives three fields and is rejected. With
   * no relay, both fields stay null.
   */
  InternetRoutes204(Directory204 directory, InetSocketAddress relay, String access) {
    this.directory = directory; this.relay = relay;
    if (relay != null) {
      if (!valid(relay)) throw new IllegalArgumentException("Invalid game relay address");
      String[] fields = access == null ? new String[0] : access.trim().split("\\.", -1);
      if (fields.length != 2) throw new IllegalArgumentException("Use the relay credential supplied by its operator");
      relayHost = GameRelay204.unhex(fields[0]); this.access = GameRelay204.unhex(fields[1]);
    } else { relayHost = null; this.access = null; }
  }
  @Override public void attach(InternetRoom204 room) {
    setup(room.identity(), room.hosting(), room::raw, room::inbound, RoomWire198.now());
    if (directory != null) directory.attach(room::raw, room::localAddress);
  }
  /**
   * The local relay server only agrees to forward for a joined node, and only when the requested
   * host equals joinedHost.
   */
  void setup(KeyPair pair, boolean hosting, GameRelay204.Wire wire, Inbound inbound, long now) {
    this.pair = pair; this.hosting = hosting; this.wire = wire; this.inbound = inbound; this.now = now;
    try { me = GameRelay204.fp(pair);
      localRelay = new GameRelay204.Server(pair, null, wire, (host, server, route, requester) ->
          !this.hosting && joinedHost != null && GameRelay204.eq(joinedHost, host));
    } catch (Exception e) { throw new IllegalStateException("Could not initialize room routing", e); }
  }
  // Rejects unresolved, wildcard, multicast, link-local and IPv4 broadcast/reserved addresses.
  static boolean valid(InetSocketAddress address) {
    // A port below 1 rejects the unbound port 0.
    if (address == null || address.isUnresolved() || address.getPort() < 1) return false;
    InetAddress ip = address.getAddress(); byte[] raw = ip.getAddress();
    return !ip.isAnyLocalAddress() && !ip.isMulticastAddress() && !ip.isLinkLocalAddress()
        && (raw.length != 4 || ((raw[0] & 255) < 240 && (raw[3] & 255) != 255));
  }
  private static boolean id(byte[] value) { return value != null && value.length == 32; }
  /**
   * Silently drops invalid addresses, duplicates, and any fifth address.
   */
  private static void addCandidate(Peer peer, InetSocketAddress address) {
    if (valid(address) && !peer.candidates.contains(address) && peer.candidates.size() < MAX_CANDIDATES)
      peer.candidates.add(address);
  }

  /**
   * A host accepts peers only under its own host id. A joined node accepts only the host itself
   * (host equals peerHost), never itself. New peers are refused once 24 are tracked.
   */
  void target(byte[] host, byte[] peerHost, List<InetSocketAddress> addresses, Map<String, InetSocketAddress> helpers) {
    if (me == null || !id(host) || !id(peerHost) || GameRelay204.eq(me, peerHost)
        || (hosting ? !GameRelay204.eq(host, me) : !GameRelay204.eq(host, peerHost))) return;
    String key = GameRelay204.hex(peerHost); Peer peer = peers.get(key);
    if (peer == null) {
      if (peers.size() >= 24) return;
      peer = new Peer(host, peerHost, now); peers.put(key, peer);
    }
    peer.lastActivity = now;
    if (addresses != null && !addresses.isEmpty()) {
      List<InetSocketAddress> clean = new ArrayList<>();
      for (InetSocketAddress address : addresses) if (valid(address) && !clean.contains(address) && clean.size() < MAX_CANDIDATES) clean.add(address);
      if (!clean.isEmpty() && !peer.candidates.equals(clean)) {
        peer.candidates.clear(); peer.candidates.addAll(clean);
        // Pulls the next probe earlier, but no sooner than 650 ms after the last one: lastProbe
        // 1000, now 1200, nextProbe 5000 gives min(5000, max(1200, 1650)) = 1650.
        peer.nextProbe = Math.min(peer.nextProbe, Math.max(now, peer.lastProbe + 650L));
        // The fallback only moves to the first new candidate when there is none yet, or the peer
        // has neither a fresh direct route nor a relay.
        if (peer.fallback == null || (!direct(peer) && peer.via == null)) peer.fallback = clean.get(0);
      }
    }
    // A null helpers map leaves the old helpers alone, while an empty map clears them.
    if (helpers == null) return; peer.helpers.clear();
    for (Map.Entry<String, InetSocketAddress> item : helpers.entrySet()) {
      if (peer.helpers.size() >= MAX_HELPERS) break;
      // Helper keys must be 64 hex characters in either case; they are lowercased before being
      // compared and stored.
      if (!valid(item.getValue()) || !item.getKey().matches("(?i)[0-9a-f]{64}")) continue;
      String helper = item.getKey().toLowerCase(Locale.ROOT);
      if (!helper.equals(key) && !helper.equals(GameRelay204.hex(me)))
        peer.helpers.put(helper, item.getValue());
    }
  }

  /**
   * On a joined node the connected fingerprint is the host, so it becomes joinedHost. A missing
   * peer is created through target with the connection address as its only candidate.
   */
  @Override public void connected(int slot, byte[] fp, InetSocketAddress address) {
    if (!id(fp) || me == null) return;
    if (!hosting) joinedHost = fp.clone();
    String id = GameRelay204.hex(fp);
    if (!peers.containsKey(id)) target(hosting ? me : fp, fp, Collections.singletonList(address), Collections.emptyMap());
    Peer peer = peers.get(id); if (peer == null) return;
    peer.member = true; peer.lastActivity = now;
    // The connection address becomes the direct route only while no relay route is in use.
    if (peer.via == null && valid(address)) { peer.direct = address; peer.directAt = now; addCandidate(peer, address); }
    publish();
  }
  /**
   * Drops the peer, removes it as a helper and relay client of every other peer, and clears any
   * via that pointed at its client. A joined node treats any disconnect as losing the host.
   */
  @Override public void disconnected(int slot, byte[] fp) {
    if (!id(fp)) return; String id = GameRelay204.hex(fp); peers.remove(id);
    for (Peer peer : peers.values()) { peer.helpers.remove(id); GameRelay204.Client removed = peer.clients.remove(id); if (peer.via == removed) peer.via = null; }
    if (!hosting) { joinedHost = null; localRelay.clear(); }
    publish();
  }

  /**
   * Only a hosting node publishes: up to three members with a fresh direct route, in peer order.
   */
  private void publish() {
    if (!hosting) return; published.clear();
    for (Map.Entry<String, Peer> item : peers.entrySet()) {
      Peer peer = item.getValue();
      if (peer.member && direct(peer) && published.size() < MAX_HELPERS) published.put(item.getKey(), peer.direct);
    }
    if (directory != null) directory.setHelpers(published);
  }
  /**
   * A direct route stays fresh for 9 s: directAt 10000 is still direct at 18999 and stale at
   * 19000.
   */
  private boolean direct(Peer peer) { return peer.direct != null && now - peer.directAt < 9000L; }
  /**
   * Layout is magic, kind byte, 32-byte host, 32-byte target id, payload (a 16-byte nonce), the
   * public key blob, and then the signature appended by withSig.
   */
  private byte[] control(int kind, Peer peer, byte[] payload) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); DataOutputStream data = new DataOutputStream(out);
    data.writeInt(PUNCH); data.writeByte(kind); data.write(peer.host); data.write(peer.id); data.write(payload);
    GameRelay204.blob(data, pair.getPublic().getEncoded()); return GameRelay204.withSig(out.toByteArray(), pair);
  }
  private boolean attempt(InetSocketAddress to, byte[] packet) {
    try { wire.send(to, packet); return true; } catch (IOException e) { return false; }
  }
  private void probes(Peer peer) throws Exception {
    peer.lastProbe = now;
    // Interval: 3 s once direct, 1.2 s for members, 650 ms during the first 3.5 s of pending,
    // otherwise 3 s.
    peer.nextProbe = now + (direct(peer) ? 3000L
        : (peer.member ? 1200L
        : (now - peer.pendingSince < 3500L ? 650L : 3000L)));
    // Each probe gets a new nonce valid for 5 s, so a reply to an earlier probe no longer matches.
    peer.nonce = GameRelay204.random(16); peer.nonceUntil = now + 5000L;
    // The set removes duplicates and keeps order: direct first, then fallback, then candidates.
    byte[] probe = control(PROBE, peer, peer.nonce); LinkedHashSet<InetSocketAddress> targets = new LinkedHashSet<>();
    if (peer.direct != null) targets.add(peer.direct);
    if (peer.fallback != null) targets.add(peer.fallback);
    targets.addAll(peer.candidates);
    for (InetSocketAddress target : targets) attempt(target, probe);
  }
  private void punch(InetSocketAddress from, byte[] raw) throws Exception {
    // Size must be 170 to 350 bytes, and the global budget is charged before parsing.
    if (raw.length < 170 || raw.length > 350 || !sealChecks.take(now, 1, 160)) return;
    DataInputStream input = GameRelay204.stream(raw); input.skipBytes(4);
    int kind = input.readUnsignedByte(); if (kind != PROBE && kind != REPLY) return;
    byte[] host = GameRelay204.read(input, 32), target = GameRelay204.read(input, 32), nonce = GameRelay204.read(input, 16);
    byte[] publicKey = GameRelay204.blob(input, 120); if (!GameRelay204.eq(target, me)) return;
    // The sender is identified by the hash of its embedded public key, so a packet can only update
    // the peer whose key signed it.
    Peer peer = peers.get(GameRelay204.hex(GameRelay204.sha(publicKey))); if (peer == null || !GameRelay204.eq(peer.host, host)
        || !peer.checkBudget.take(now, 1, 16)) return;
    if (kind == REPLY && (peer.nonce == null || now > peer.nonceUntil || !GameRelay204.eq(nonce, peer.nonce))) return;
    // The signature is checked only after the cheap field checks, the nonce check and both
    // budgets.
    if (!GameRelay204.signature(input, GameRelay204.pub(publicKey), raw)) return;
    peer.lastActivity = now;
    // A valid reply proves that address reaches the peer, so it becomes the direct route and
    // replaces any relay; helpers are republished only if the address changed.
    if (kind == REPLY) {
      boolean changed = !from.equals(peer.direct);
      peer.direct = from; peer.directAt = now; peer.via = null; addCandidate(peer, from);
      if (changed) publish();
    } else {
      // A probe from a new address adds it as a candidate and schedules a probe no earlier than
      // 100 ms from now.
      if (peer.candidates.size() < MAX_CANDIDATES && !peer.candidates.contains(from) && !from.equals(peer.direct)) {
        addCandidate(peer, from); peer.nextProbe = Math.min(peer.nextProbe, Math.max(now + 100L,
            peer.lastProbe + 650L));
      }
      // Every verified probe is answered by echoing its nonce back to the sender.
      attempt(from, control(REPLY, peer, nonce));
    }
  }
  /**
   * Ignores invalid addresses, the peer itself and this node. Allows at most four clients per
   * peer, and rebuilds a client when its relay address changes. IO errors from tick are swallowed.
   */
  private void client(Peer peer, String id, InetSocketAddress address, byte[] access) throws Exception {
    if (!valid(address) || id.equals(GameRelay204.hex(peer.id)) || id.equals(GameRelay204.hex(me))) return;
    GameRelay204.Client client = peer.clients.get(id);
    if (client == null || !client.relay.equals(address)) {
      if (client == null && peer.clients.size() >= 4) return;
      client = new GameRelay204.Client(address, GameRelay204.unhex(id), access, peer.host, peer.id, pair, wire);
      peer.clients.put(id, client);
    }
    try { client.tick(now); } catch (IOException ignored) {}
  }
  @Override public void tick(long value) throws Exception {
    now = value; if (directory != null) directory.tick(value); localRelay.expire(value);
    if (hosting && value >= nextPublish) { publish(); nextPublish = value + 3000L; }
    for (Iterator<Peer> peers = this.peers.values().iterator(); peers.hasNext();) {
      Peer peer = peers.next();
      // Non-member peers with no activity for 45 s are dropped; members stay until disconnected.
      if (!peer.member && value - peer.lastActivity > 45000L) { peers.remove(); continue; }
      if (peer.nextProbe <= value) probes(peer);
      if (direct(peer)) continue;
      long waiting = value - peer.pendingSince;
      // After 900 ms without a direct route, helper relays are tried. A host uses its own
      // published list, a joined node the helpers it was given.
      if (waiting >= 900L) for (Map.Entry<String, InetSocketAddress> helper : (hosting ? published : peer.helpers).entrySet()) client(peer, helper.getKey(), helper.getValue(), null);
      // The configured relay joins after 2 s, unless a participant relay delivered data in the
      // last 5 s.
      if (relay != null && waiting >= 2000L && (peer.via == null || peer.via.access != null
          || now - peer.viaAt >= 5000L)) client(peer, GameRelay204.hex(relayHost), relay, access);
    }
    // Reports the first peer without a direct route. If every route is direct, it reports the last
    // peer; with no peers the text is empty.
    String current = ""; for (Peer peer : peers.values()) { current = describe(peer); if (!direct(peer)) break; }
    detail = current;
  }
  private String describe(Peer peer) {
    if (direct(peer)) return "Direct UDP";
    if (peer.via != null && now - peer.viaAt < 5000L)
      return peer.via.access == null ? "Participant relay" : "Configured game relay";
    if (now - peer.pendingSince < 2100L) return "Checking peer addresses";
    return relay == null ? "No direct reply; waiting for a participant relay" : "Waiting for an authorized relay route";
  }
  @Override public String routeStatus() { return detail; }

  @Override public boolean receive(InetSocketAddress from, byte[] raw, long value) throws Exception {
    now = value;
    if (directory != null && directory.receive(from, raw, value)) return true;
    if (raw.length < 5 || !valid(from)) return false;
    // Kind 0 must also begin with the punch magic, or the datagram is left for other handlers.
    int kind = GameRelay204.kind(raw); if (kind == 0 && ByteBuffer.wrap(raw).getInt() != PUNCH) return false;
    try {
      if (kind == 0) punch(from, raw);
      else if (kind == 1 || kind == 3 || kind == 5 || kind == 7) {
        // Relay request kinds are served only by a joined node that knows its host.
        if (!hosting && joinedHost != null) localRelay.receive(from, raw, now);
      } else for (Peer peer : peers.values()) for (GameRelay204.Client client : peer.clients.values()) if (from.equals(client.relay)
          && client.receive(raw, now, returned -> { if (returned.length >= 5
              && returned.length <= 1000 && ByteBuffer.wrap(returned).getInt() == 1396986453
              && peer.fallback != null) { peer.via = client; peer.viaAt = now; peer.lastActivity = now; inbound.packet(peer.fallback, returned); } })) return true;
    } catch (IOException | GeneralSecurityException | IllegalArgumentException ignored) {}
    // Any datagram reaching this point counts as consumed, even when it was dropped or failed to
    // parse.
    return true;
  }
  @Override public void send(byte[] host, InetSocketAddress address, byte[] datagram) throws IOException {
    Peer peer = id(host) ? peers.get(GameRelay204.hex(host)) : null;
    // Datagrams for unknown hosts go straight to a valid address, best effort.
    if (peer == null) { if (valid(address)) attempt(address, datagram); return; }
    // The caller's address becomes the fallback and, if room allows, a candidate.
    if (valid(address)) { peer.fallback = address; addCandidate(peer, address); }
    try { InetSocketAddress attemptedDirect = null;
      // A failed direct send clears the direct route; attemptedDirect prevents sending again to
      // the same address as fallback.
      if (direct(peer)) { if (attempt(peer.direct, datagram)) return; attemptedDirect = peer.direct; peer.direct = null; }
      GameRelay204.Client exclude = null;
      if (peer.via != null && now - peer.viaAt < 5000L && peer.via.lease != null) {
        // A failing relay is dropped as via and skipped in the broadcast below.
        try { peer.via.send(datagram); return; } catch (IOException ignored) { exclude = peer.via; peer.via = null; }
      }
      if (peer.fallback != null && !peer.fallback.equals(attemptedDirect)) attempt(peer.fallback, datagram);
      // Every other leased client also gets the datagram, so a working relay can take over.
      for (GameRelay204.Client client : peer.clients.values()) if (client.lease != null && client != exclude) try { client.send(datagram); } catch (IOException ignored) {}
    } catch (GeneralSecurityException e) { throw new IOException("Game route failed", e); } catch (Exception e) { throw new IOException("Could not encode game relay record", e); }
  }
  @Override public void rebound() throws Exception {
    now = RoomWire198.now(); if (directory != null) directory.rebound();
    // Forgets direct and relay routes and restarts pending timing; nextProbe 0 makes the next tick
    // probe every peer.
    for (Peer peer : peers.values()) { peer.direct = null; peer.via = null; peer.pendingSince = now; peer.nextProbe = 0; for (GameRelay204.Client client : peer.clients.values()) client.reset(); }
    publish();
  }
  /**
   * Clears all routes, helpers, local relay state and the joined host.
   */
  @Override public void close() { peers.clear(); published.clear(); if (localRelay != null) localRelay.clear(); joinedHost = null; }

  /**
   * Route state for one remote peer. pendingSince is set only at creation and by rebound, and it
   * times the helper and relay fallbacks.
   */
  private static final class Peer {
    final byte[] host, id; final List<InetSocketAddress> candidates = new ArrayList<>();
    final Map<String, InetSocketAddress> helpers = new LinkedHashMap<>();
    final Map<String, GameRelay204.Client> clients = new LinkedHashMap<>();
    final GameRelay204.Budget checkBudget = new GameRelay204.Budget();
    InetSocketAddress direct, fallback; GameRelay204.Client via; long directAt, viaAt, pendingSince, nextProbe, lastProbe, nonceUntil, lastActivity; byte[] nonce; boolean member;
    /**
     * Host and id are cloned, so later changes to the caller's arrays do not affect the map keys.
     */
    Peer(byte[] host, byte[] id, long now) { this.host = host.clone(); this.id = id.clone(); lastActivity = pendingSince = now; }
  }
}
