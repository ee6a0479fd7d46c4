/*
 * Runs a small signed peer-to-peer directory, carried over a packet transport supplied as a Wire,
 * that advertises this node's game room and collects rooms advertised by others. The caller
 * attaches a Wire, then drives everything through tick, which prunes timed-out state, republishes
 * the room ad and greets seeds and links, and through receive, which rate-limits, verifies and
 * dispatches each signed frame. Peers become links through a HELLO, ACK, PROOF nonce exchange, and
 * only links may deliver ads, join requests and introductions. Received ads become records that
 * are relayed onward and reported through Events; an Ad returned by find can be passed to
 * joinInterest, which routes a signed request back toward its host.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Directory204 {
    /**
     * FANOUT caps how many reachable addresses an ad or join request carries, LINKS caps linked
     * peers, LIMIT caps stored room records, and MAX_WIRE is the largest packet that signed will
     * build and receive will accept.
     */
    static final int PORT = 49387, MAGIC = 0x53444434; private static final int MAX_WIRE = 1180, FANOUT = 4, LINKS = 12, LIMIT = 64;
    /**
     * INTERVAL paces both republishing and the greet-and-share pulse; LIFE is how long an ad
     * record stays valid after its issue time and how far in the past a packet's issue time may
     * lie.
     */
    private static final long INTERVAL = 10_000, LIFE = 45_000;
    private static final int VERSION = 1, HELLO = 1, ACK = 2, PROOF = 3, AD = 4, INTEREST = 5, INTRO = 6;
    /**
     * decode rejects any public key whose curve order differs from this value, so keys on any
     * other curve are refused before signature checking.
     */
    private static final BigInteger P256_ORDER = new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    interface Wire { void send(InetSocketAddress to, byte[] bytes) throws IOException; InetSocketAddress local(); }
    interface Sender { void send(InetSocketAddress to, byte[] bytes) throws IOException; }
    interface Address { InetSocketAddress local(); }
    interface Events {
        /**
         * The three-argument overload drops the full flag, so an implementation that only
         * overrides the two-argument form still hears about rooms that have no free seats.
         */
        void found(String id, String label); default void found(String id, String label, boolean full) { found(id, label); }
        /**
         * interest receives the requesting node's fingerprint and the addresses it offered; it
         * fires only when this node is hosting, its room is available and the request names its
         * current session.
         */
        void lost(String id); void interest(byte[] host, List<InetSocketAddress> candidates);
    }
    /**
     * Wall-clock source used for packet issue times, ad sequences and record expiry; the caller's
     * now values drive the local timers instead.
     */
    interface Clock { long wall(); }
    private final Clock clock;
    static final class Ad {
        /**
         * helpers maps lowercase 64-digit hex ids to addresses; label is the display string built
         * in acceptAd, title the bare room name, and session the host's per-instance random value
         * that join requests must echo.
         */
        final byte[] id; final List<InetSocketAddress> candidates; final Map<String, InetSocketAddress> helpers; final String label, title; final boolean protectedRoom; final long session;
        Ad(byte[] id, List<InetSocketAddress> candidates, Map<String, InetSocketAddress> helpers, String label, String title, boolean protectedRoom, long session) {
            this.id = id; this.candidates = Collections.unmodifiableList(candidates); this.helpers = Collections.unmodifiableMap(helpers); this.label = label; this.title = title; this.protectedRoom = protectedRoom; this.session = session;
        }
        /**
         * Same key format that acceptAd uses for the records map, so find and joinInterest can
         * look an Ad up by it.
         */
        String roomId() { return "inet/" + Directory204.hex(id); }
    }
    private interface Body { void write(DataOutputStream body) throws IOException; }
    /**
     * id is the SHA-256 of the signer's encoded public key; body is left positioned just after the
     * key so each handler reads its own fields; bytes keeps the whole signed packet for unchanged
     * relaying.
     */
    private static final class Frame { int kind; byte[] id; long issued, nonce; DataInputStream body; byte[] bytes; }
    /**
     * pin, when not null, is the fingerprint the answering peer must sign with; expires is
     * measured in the caller's now.
     */
    private static final class Pending { long nonce, expires; byte[] pin; Pending(long n, long e, byte[] p) { nonce = n; expires = e; pin = p; } }
    /**
     * serves is the peer's own flag from the handshake, and only serving links are offered to
     * others in INTRO; cursor rotates which records share sends next; nextIntro spaces
     * introductions to this link.
     */
    private static final class Link { byte[] id; boolean serves; long lastSeen, nextIntro; int cursor; }
    /**
     * ad is null while the host reports the room unavailable, yet the record is kept so sequence
     * checks and relaying still work.
     */
    private static final class Record { Ad ad; long sequence, expires; InetSocketAddress from; byte[] bytes; }
    /**
     * Token bucket: credit refills at rate per second up to burst, and each successful take spends
     * one credit.
     */
    private static final class Budget { final int rate, burst; long last; double credit;
        Budget(int rate, int burst) { this.rate = rate; this.burst = burst; credit = burst; }
        /**
         * For example, Budget(24, 36) emptied at time 1000 has 12 credits at time 1500 and is back
         * at 36 by time 2500; because last starts at zero, the first call refills to full burst.
         */
        boolean take(long now) { credit = Math.min(burst, credit + Math.max(0, now - last) * rate / 1000.0); last = now; if (credit < 1) return false; credit--; return true; }
    }

    private final SecureRandom random = new SecureRandom();
    /**
     * Random per instance, so a join request aimed at an earlier run under the same key no longer
     * matches.
     */
    private final long session = random.nextLong();
    private final Map<InetSocketAddress, Link> links = new LinkedHashMap<>();
    /**
     * pending holds HELLOs this node sent that await an ACK; challenges holds ACK challenges it
     * sent that await a PROOF.
     */
    private final Map<InetSocketAddress, Pending> pending = new LinkedHashMap<>(), challenges = new LinkedHashMap<>();
    /**
     * Introduced addresses already greeted, mapped to when they may be tried again, so repeated
     * INTROs cannot trigger repeated greetings.
     */
    private final Map<InetSocketAddress, Long> tried = new LinkedHashMap<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    /**
     * Key is the requester fingerprint plus the packet nonce, mapped to the wall time after which
     * it is forgotten, so a relayed join request is acted on once.
     */
    private final Map<String, Long> seenInterest = new LinkedHashMap<>();
    /**
     * Per source IP budgets, limited to 128 entries; receive drops traffic from new sources once
     * that limit is full.
     */
    private final Map<InetAddress, Budget> sources = new LinkedHashMap<>();
    /**
     * verifyBudget bounds signature checks across all sources; sendBudget bounds every outgoing
     * packet, including replies, relays and joins.
     */
    private final Budget verifyBudget = new Budget(100, 100), sendBudget = new Budget(80, 100);
    private final Map<String, InetSocketAddress> helpers = new LinkedHashMap<>();
    /**
     * Up to three of this node's addresses as reported back by peers in ACK and PROOF, advertised
     * first among the ad's candidates.
     */
    private final LinkedHashSet<InetSocketAddress> observed = new LinkedHashSet<>();
    /**
     * nextPulse and nextAd are caller-time deadlines, and setting either to zero forces that work
     * on the next tick; lastSequence keeps ad sequences strictly increasing; lastNow is the latest
     * caller time, reused by joinInterest.
     */
    private long nextPulse, nextAd, lastSequence, currentExpires, lastNow;
    /**
     * The most recently signed AD packet, resent unchanged by share until currentExpires passes.
     */
    private byte[] currentAd;
    private String name = "", map = ""; private int seats, capacity; private boolean available, locked;
    private final KeyPair keys; private final byte[] me; private final int build; private final List<InetSocketAddress> seeds;
    private final boolean serves, hosting; private final Events events; private Wire wire;

    Directory204(KeyPair keys, int build, Collection<InetSocketAddress> seeds, boolean serves, boolean hosting, Events events) throws GeneralSecurityException {
        this(keys, build, seeds, serves, hosting, events, System::currentTimeMillis);
    }

    Directory204(KeyPair keys, int build, Collection<InetSocketAddress> seeds, boolean serves, boolean hosting, Events events, Clock clock) throws GeneralSecurityException {
        // me is the SHA-256 of the encoded public key, computed the same way decode derives a
        // sender's id, so self-sent packets can be recognised.
        this.keys = keys; this.me = digest(keys.getPublic().getEncoded()); this.build = build; this.seeds = new ArrayList<>();
        // Seeds must pass valid, duplicates are skipped and at most eight are kept.
        for (InetSocketAddress seed : seeds) if (valid(seed) && !this.seeds.contains(seed) && this.seeds.size() < 8) this.seeds.add(seed);
        this.serves = serves; this.hosting = hosting; this.events = events; this.clock = clock;
    }

    /**
     * Zeroing both deadlines makes the next tick publish and greet at once.
     */
    void attach(Wire wire) { this.wire = wire; nextAd = nextPulse = 0; }
    void attach(Sender sender, Address address) { attach(new Wire() { public void send(InetSocketAddress to, byte[] bytes) throws IOException { sender.send(to, bytes); }
        public InetSocketAddress local() { return address.local(); } }); }
    /**
     * Clears state tied to the current local address and restarts the schedule, while links and
     * records survive.
     */
    void rebound() { observed.clear(); pending.clear(); challenges.clear(); tried.clear(); nextPulse = nextAd = 0; }
    void refresh() { nextPulse = 0; }
    void lobby(String name, String map, int seats, int capacity, boolean available, boolean locked) {
        // Name and map are cleaned to 48 and 96 UTF-8 bytes, seats clamped to 0..16 and capacity
        // to 1..16; for example seats 20 with capacity 0 becomes 16 of 1, which acceptAd on
        // receivers would reject because seats exceed capacity.
        String safeName = clean(name, 48), safeMap = clean(map, 96); int count = Math.min(16, Math.max(0, seats)), limit = Math.min(16, Math.max(1, capacity));
        // An unchanged lobby returns early so the ad is not re-signed with a new sequence.
        if (safeName.equals(this.name) && safeMap.equals(this.map) && count == this.seats && limit == this.capacity && this.available == available && this.locked == locked) return;
        this.name = safeName; this.map = safeMap; this.seats = count; this.capacity = limit; this.available = available; this.locked = locked; nextAd = 0;
    }
    void setHelpers(Map<String, InetSocketAddress> helpers) {
        Map<String, InetSocketAddress> safe = new LinkedHashMap<>();
        for (Map.Entry<String, InetSocketAddress> helper : helpers.entrySet()) {
            // At most three helpers are kept; later entries are ignored once three have been
            // accepted, even if earlier ones were skipped.
            if (safe.size() >= 3) break;
            // Keys must be exactly 64 hex digits so unhex in publish always yields 32 bytes; mixed
            // case is folded to lowercase.
            if (helper.getKey().matches("(?i)[0-9a-f]{64}") && valid(helper.getValue())) safe.put(helper.getKey().toLowerCase(Locale.ROOT), helper.getValue());
        }
        // The ad is republished only when the filtered set actually differs.
        if (!this.helpers.equals(safe)) { this.helpers.clear(); this.helpers.putAll(safe); nextAd = 0; }
    }

    /**
     * Returns null for unknown, expired or currently unavailable rooms.
     */
    Ad find(String id) { Record record = records.get(id); return record != null && record.expires >= clock.wall() ? record.ad : null; }
    byte[] fingerprint() { return me.clone(); }
    /**
     * Control and format characters become spaces, then the text is cut to the byte limit one char
     * at a time; for example a 48-char name containing one two-byte character is shortened to 47
     * chars.
     */
    private static String clean(String value, int bytes) { if (value == null) return ""; String text = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim(); if (text.length() > bytes) text = text.substring(0, bytes); while (text.getBytes(StandardCharsets.UTF_8).length > bytes) text = text.substring(0, text.length() - 1); return text; }
    static String hex(byte[] value) { char[] symbols = "0123456789abcdef".toCharArray(), out = new char[value.length * 2]; for (int index = 0; index < value.length; index++) { int part = value[index] & 255; out[index * 2] = symbols[part >>> 4]; out[index * 2 + 1] = symbols[part & 15]; } return new String(out); }
    /**
     * Expects an even-length hex string and throws NumberFormatException on non-hex digits.
     */
    private static byte[] unhex(String value) { byte[] out = new byte[value.length() / 2]; for (int index = 0; index < out.length; index++) out[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16); return out; }
    private static byte[] digest(byte[] value) throws GeneralSecurityException { return MessageDigest.getInstance("SHA-256").digest(value); }
    /**
     * Loopback and site-local addresses pass this check; callers filter loopback separately
     * depending on the sender.
     */
    static boolean valid(InetSocketAddress address) { return address != null && !address.isUnresolved() && address.getPort() > 0 && !address.getAddress().isMulticastAddress() && !address.getAddress().isAnyLocalAddress() && !address.getAddress().isLinkLocalAddress() && !address.getAddress().getHostAddress().equals("255.255.255.255"); }
    /**
     * Encoding is a length byte of 4 or 16, the raw address and a two-byte port, so an IPv4
     * endpoint takes seven bytes.
     */
    private static void writeAddress(DataOutputStream out, InetSocketAddress address) throws IOException { if (!valid(address)) throw new IOException("Invalid directory endpoint"); byte[] bytes = address.getAddress().getAddress(); out.writeByte(bytes.length); out.write(bytes); out.writeShort(address.getPort()); }
    private static InetSocketAddress readAddress(DataInputStream in) throws IOException { int count = in.readUnsignedByte(); if (count != 4 && count != 16) throw new IOException("Address size"); byte[] bytes = new byte[count]; in.readFully(bytes); InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(bytes), in.readUnsignedShort()); if (!valid(address)) throw new IOException("Endpoint"); return address; }
    /**
     * Order is reported addresses first, then the bound address; when bound to the wildcard,
     * addresses of up, non-loopback interfaces are added with the bound port until four are
     * collected, and interface enumeration failures leave the list as far as it got.
     */
    private List<InetSocketAddress> candidates() { LinkedHashSet<InetSocketAddress> out = new LinkedHashSet<>(observed); Wire wire = this.wire; InetSocketAddress local = wire == null ? null : wire.local(); if (valid(local)) out.add(local); if (local != null && local.getPort() > 0 && local.getAddress().isAnyLocalAddress()) try { Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); while (interfaces != null && interfaces.hasMoreElements() && out.size() < FANOUT) { NetworkInterface item = interfaces.nextElement(); if (!item.isUp() || item.isLoopback()) continue; Enumeration<InetAddress> addresses = item.getInetAddresses(); while (addresses.hasMoreElements() && out.size() < FANOUT) { InetSocketAddress candidate = new InetSocketAddress(addresses.nextElement(), local.getPort()); if (valid(candidate)) out.add(candidate); } } } catch (SocketException ignored) {} return new ArrayList<>(out); }
    private void writeCandidates(DataOutputStream out) throws IOException { List<InetSocketAddress> all = candidates(); int count = Math.min(FANOUT, all.size()); out.writeByte(count); for (int index = 0; index < count; index++) writeAddress(out, all.get(index)); }
    /**
     * More than four entries fails the whole packet; loopback entries are dropped unless the
     * sender itself is loopback, and duplicates are dropped.
     */
    private static List<InetSocketAddress> readCandidates(DataInputStream in, InetSocketAddress from) throws IOException { int count = in.readUnsignedByte(); if (count > FANOUT) throw new IOException("Too many candidates"); List<InetSocketAddress> out = new ArrayList<>(); for (int index = 0; index < count; index++) { InetSocketAddress address = readAddress(in); if (!address.getAddress().isLoopbackAddress() || from.getAddress().isLoopbackAddress()) if (!out.contains(address)) out.add(address); } return out; }
    private static void text(DataOutputStream out, String value) throws IOException { byte[] bytes = value.getBytes(StandardCharsets.UTF_8); out.writeByte(bytes.length); out.write(bytes); }
    /**
     * Decoding is strict, so malformed UTF-8 throws, and any text that clean would change is
     * rejected, meaning only already-clean text under the limit is accepted.
     */
    private static String text(DataInputStream in, int bytes) throws IOException { int count = in.readUnsignedByte(); if (count > bytes) throw new IOException("Text limit"); byte[] raw = new byte[count]; in.readFully(raw); String value = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString(); if (!clean(value, bytes).equals(value)) throw new IOException("Invalid text"); return value; }
    // Packet layout: magic, version, kind, build, issued, nonce, public key, body, signature, signature length.
    private byte[] signed(int kind, Body body) throws IOException, GeneralSecurityException { ByteArrayOutputStream raw = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(raw); out.writeInt(MAGIC); out.writeByte(VERSION); out.writeByte(kind); out.writeInt(build); out.writeLong(clock.wall()); out.writeLong(random.nextLong()); byte[] key = keys.getPublic().getEncoded(); out.writeByte(key.length); out.write(key); body.write(out); Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initSign(keys.getPrivate()); signature.update(raw.toByteArray()); byte[] value = signature.sign(); out.write(value); out.writeByte(value.length); byte[] wire = raw.toByteArray(); if (wire.length > MAX_WIRE) throw new IOException("Directory packet too large"); return wire; }
    /**
     * The last byte gives the signature length and everything before the signature is signed; the
     * issue time must lie between 45 seconds before and 7.5 seconds after now; the key is
     * re-encoded and compared byte for byte, and the signer id is its SHA-256.
     */
    private Frame decode(byte[] bytes, long now) throws IOException, GeneralSecurityException { int signature = bytes[bytes.length - 1] & 255, payload = bytes.length - 1 - signature; if (signature < 8 || signature > 72 || payload < 90) throw new IOException("Directory signature"); DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, payload)); if (in.readInt() != MAGIC || in.readUnsignedByte() != VERSION) throw new IOException("Directory version"); Frame frame = new Frame(); frame.kind = in.readUnsignedByte(); if (frame.kind < 1 || frame.kind > 6 || in.readInt() != build) throw new IOException("Directory topic"); frame.issued = in.readLong(); if (frame.issued < now - LIFE || frame.issued > now + LIFE / 6) throw new IOException("Expired directory packet"); frame.nonce = in.readLong(); int count = in.readUnsignedByte(); if (count != 91) throw new IOException("Invalid public key size"); byte[] key = new byte[count]; in.readFully(key); PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)); if (!(publicKey instanceof ECPublicKey) || !Arrays.equals(key, publicKey.getEncoded()) || !P256_ORDER.equals(((ECPublicKey) publicKey).getParams().getOrder())) throw new IOException("Invalid directory key"); Signature verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(publicKey); verifier.update(bytes, 0, payload); if (!verifier.verify(bytes, payload, signature)) throw new IOException("Invalid signature"); frame.id = digest(key); frame.body = in; frame.bytes = bytes; return frame; }
    /**
     * Returns false without sending when no wire is attached, the target is invalid, the global
     * send budget is spent or the send throws.
     */
    private boolean send(InetSocketAddress to, byte[] bytes, long now) { if (wire == null || !valid(to) || !sendBudget.take(now)) return false; try { wire.send(to, bytes); return true; } catch (IOException e) { return false; } }
    /**
     * At most 32 greetings may be outstanding and one per address; the HELLO carries a fresh
     * nonce, the serves flag and 32 zero bytes, which the receiver requires.
     */
    private void greet(InetSocketAddress to, byte[] expectedId, long now) throws IOException, GeneralSecurityException { if (!valid(to) || pending.size() >= 32 || pending.containsKey(to)) return; long nonce = random.nextLong(); pending.put(to, new Pending(nonce, now + 8000, expectedId)); send(to, signed(HELLO, out -> { out.writeLong(nonce); out.writeBoolean(serves); out.write(new byte[32]); }), now); }
    /**
     * Existing links are refreshed in place; a new peer is dropped silently once twelve links
     * exist.
     */
    private void connected(InetSocketAddress address, byte[] id, boolean serves, long now) { Link link = links.get(address); if (link == null) { if (links.size() >= LINKS) return; link = new Link(); links.put(address, link); } link.id = id; link.serves = serves; link.lastSeen = now; }
    /**
     * Keeps the three most recent distinct addresses, evicting the oldest, and forces a republish
     * so the ad carries the new address.
     */
    private void observed(InetSocketAddress address) { if (observed.contains(address)) return; if (observed.size() >= 3) observed.remove(observed.iterator().next()); observed.add(address); nextAd = 0; }
    /**
     * The peer a packet came from is skipped so a relay is not echoed back.
     */
    private void fanout(byte[] bytes, InetSocketAddress except, long now) throws IOException { for (InetSocketAddress to : links.keySet()) if (!to.equals(except)) send(to, bytes, now); }
    /**
     * Only a hosting node with a non-empty name publishes; the sequence is the later of the wall
     * clock and last sequence plus one, so with last 1000 and wall 1000 it becomes 1001.
     */
    private void publish(long now) throws IOException, GeneralSecurityException { if (!hosting || name.isEmpty()) return; long sequence = lastSequence = Math.max(lastSequence + 1, clock.wall()); currentAd = signed(AD, out -> { out.writeLong(session); out.writeLong(sequence); out.writeBoolean(available); out.writeBoolean(locked); out.writeByte(seats); out.writeByte(capacity); text(out, name); text(out, map); writeCandidates(out); out.writeByte(helpers.size()); for (Map.Entry<String, InetSocketAddress> helper : helpers.entrySet()) { out.write(unhex(helper.getKey())); writeAddress(out, helper.getValue()); } }); currentExpires = clock.wall() + LIFE; fanout(currentAd, null, now); }
    /**
     * The Ad must be the very object currently stored, so an Ad superseded by a newer
     * advertisement is refused; the request goes to the peer the record was last received from,
     * paced by lastNow.
     */
    void joinInterest(Ad ad) throws IOException { Record record = records.get(ad.roomId()); if (record == null || record.ad != ad || record.expires < clock.wall()) throw new IOException("Internet room expired. Search again."); try { byte[] request = signed(INTEREST, out -> { out.write(ad.id); out.writeLong(ad.session); writeCandidates(out); }); if (!send(record.from, request, lastNow)) throw new IOException("Directory route unavailable. Search again."); } catch (GeneralSecurityException e) { throw new IOException("Could not sign join request", e); } }

    void tick(long now) {
        // Saved before the wire check so joinInterest has a recent time even before attach.
        lastNow = now;
        if (wire == null) return;
        long wall = clock.wall();
        // Caller-time maps expire by now and seenInterest by wall time; links silent for 35
        // seconds are dropped, so a peer must complete a handshake at least that often, which the
        // ten-second pulse provides.
        pending.values().removeIf(value -> value.expires <= now); challenges.values().removeIf(value -> value.expires <= now); tried.values().removeIf(value -> value <= now); seenInterest.values().removeIf(value -> value <= wall); links.values().removeIf(link -> now - link.lastSeen > 35_000); sources.values().removeIf(budget -> now - budget.last > 60_000);
        // lost is reported only for records that were listed; unavailable ones vanish without an
        // event.
        Iterator<Map.Entry<String, Record>> iterator = records.entrySet().iterator(); while (iterator.hasNext()) { Map.Entry<String, Record> entry = iterator.next(); if (entry.getValue().expires < wall) { boolean known = entry.getValue().ad != null; iterator.remove(); if (known) events.lost(entry.getKey()); } }
        // Known links are greeted with their fingerprint as the pin, so a different key answering
        // from that address fails the ACK check; any encoding or signing failure ends this tick's
        // work quietly.
        try { if (now >= nextAd) { nextAd = now + INTERVAL; publish(now); } if (now < nextPulse) return; nextPulse = now + INTERVAL; LinkedHashSet<InetSocketAddress> targets = new LinkedHashSet<>(seeds); targets.addAll(links.keySet()); for (InetSocketAddress seed : targets) { Link link = links.get(seed); greet(seed, link == null ? null : link.id, now); } for (Map.Entry<InetSocketAddress, Link> entry : links.entrySet()) share(entry.getKey(), entry.getValue(), now); } catch (IOException | GeneralSecurityException ignored) {}
    }

    /**
     * Sends the live own ad, then up to four records chosen by the rotating cursor, skipping ones
     * learned from this peer or expired; with ten records successive pulses cover 0-3, 4-7, then
     * 8, 9, 0, 1. At most every 30 seconds one other serving link is introduced.
     */
    private void share(InetSocketAddress to, Link link, long now) throws IOException, GeneralSecurityException { if (currentAd != null && currentExpires > clock.wall()) send(to, currentAd, now); ArrayList<Record> values = new ArrayList<>(records.values()); for (int index = 0; index < Math.min(4, values.size()); index++) { Record record = values.get(Math.floorMod(link.cursor++, values.size())); if (!to.equals(record.from) && record.expires > clock.wall()) send(to, record.bytes, now); } if (now < link.nextIntro) return; for (Map.Entry<InetSocketAddress, Link> candidate : links.entrySet()) if (!candidate.getKey().equals(to) && candidate.getValue().serves) { send(to, signed(INTRO, out -> { out.write(candidate.getValue().id); writeAddress(out, candidate.getKey()); }), now); break; } link.nextIntro = now + 3 * INTERVAL; }
    /**
     * Sequence must fall within the issue-time window and the body must be fully consumed; an ad
     * signed by the peer it came from puts that address first; equal or older sequences are
     * ignored, except that an equal one sent by the host updates the return route.
     */
    private void acceptAd(InetSocketAddress from, Frame frame, long now) throws IOException { DataInputStream in = frame.body; long session = in.readLong(), sequence = in.readLong(); boolean available = in.readBoolean(), locked = in.readBoolean(); int seats = in.readUnsignedByte(), capacity = in.readUnsignedByte(); String name = text(in, 48), map = text(in, 96); if (capacity < 1 || capacity > 16 || seats > capacity || sequence < frame.issued - LIFE || sequence > frame.issued + LIFE / 6 || name.isEmpty()) return; List<InetSocketAddress> candidates = readCandidates(in, from); int helperCount = in.readUnsignedByte(); if (helperCount > 3) return; Map<String, InetSocketAddress> helpers = new LinkedHashMap<>(); for (int index = 0; index < helperCount; index++) { byte[] id = new byte[32]; in.readFully(id); InetSocketAddress address = readAddress(in); if (!address.getAddress().isLoopbackAddress() || from.getAddress().isLoopbackAddress()) helpers.put(hex(id), address); } if (in.available() != 0 || Arrays.equals(me, frame.id)) return; Link link = links.get(from); boolean hostSent = link != null && Arrays.equals(link.id, frame.id); if (hostSent && !candidates.contains(from)) candidates.add(0, from); String id = "inet/" + hex(frame.id); Record previous = records.get(id); if (previous != null && previous.sequence >= sequence) { if (hostSent && previous.sequence == sequence) { previous.from = from; if (previous.ad != null && !previous.ad.candidates.contains(from)) { List<InetSocketAddress> redundant = new ArrayList<>(previous.ad.candidates); redundant.add(0, from); previous.ad = new Ad(frame.id, redundant, helpers, previous.ad.label, previous.ad.title, previous.ad.protectedRoom, previous.ad.session); } } return; } if (previous == null) { if (records.size() >= LIMIT) return; previous = new Record(); records.put(id, previous); } boolean listed = previous.ad != null; previous.sequence = sequence; previous.expires = frame.issued + LIFE; previous.from = from; previous.bytes = frame.bytes;
        // For example name Lobby, map Coast, 2 of 4 seats gives "Lobby · Coast · 2/4"; 4 of 4 on
        // an available room adds the observers note and reports full. An unavailable room clears
        // the ad and reports lost if it was listed, and the signed bytes are relayed either way.
        String descriptor = name + (map.isEmpty() ? "" : " · " + map) + " · " + seats + "/" + capacity; if (available && seats == capacity) descriptor += " · Observers only"; previous.ad = available ? new Ad(frame.id, candidates, helpers, descriptor, name, locked, session) : null; if (previous.ad != null) events.found(id, descriptor, seats == capacity); else if (listed) events.lost(id); fanout(frame.bytes, from, now); }

    /**
     * Returns false only for packets without the directory magic, so the caller can hand them
     * elsewhere; all others count as consumed, even when dropped. Per-source and global budgets
     * are spent before signature verification. A HELLO is answered with the echoed nonce, a new
     * challenge pinned to the sender's fingerprint and the address it was seen from.
     */
    boolean receive(InetSocketAddress from, byte[] bytes, long now) { lastNow = now; if (bytes == null || bytes.length < 4 || ByteBuffer.wrap(bytes).getInt() != MAGIC) return false; if (wire == null || !valid(from) || bytes.length < 4 * 30 || bytes.length > MAX_WIRE) return true; Budget source = sources.get(from.getAddress()); if (source == null) { if (sources.size() >= 128) return true; source = new Budget(24, 36); sources.put(from.getAddress(), source); } if (!source.take(now) || !verifyBudget.take(now)) return true; try { Frame frame = decode(bytes, clock.wall()); DataInputStream in = frame.body; if (Arrays.equals(me, frame.id)) return true; Link link = links.get(from); boolean linked = link != null && Arrays.equals(link.id, frame.id); switch (frame.kind) { case HELLO: long nonce = in.readLong(); in.readBoolean(); if (in.available() != 32) return true; for (int index = 0; index < 32; index++) if (in.readByte() != 0) return true; if (challenges.size() >= 32 && !challenges.containsKey(from)) return true; long challenge = random.nextLong(); challenges.put(from, new Pending(challenge, now + 8000, frame.id)); send(from, signed(ACK, out -> { out.writeLong(nonce); out.writeLong(challenge); out.writeBoolean(serves); writeAddress(out, from); }), now); break;
            // The ACK is accepted only for a live greeting whose nonce matches and whose pin, if
            // any, matches the signer; the reported address is recorded and the challenge is
            // returned in a PROOF, and a newly linked peer is shared with at once.
            case ACK: long echo = in.readLong(), answer = in.readLong(); boolean isServer = in.readBoolean(); InetSocketAddress mapped = readAddress(in); Pending wanted = pending.get(from); if (in.available() != 0 || wanted == null || wanted.expires < now || wanted.nonce != echo || wanted.pin != null && !Arrays.equals(wanted.pin, frame.id)) return true; pending.remove(from); observed(mapped); connected(from, frame.id, isServer, now); send(from, signed(PROOF, out -> { out.writeLong(answer); out.writeBoolean(serves); writeAddress(out, from); }), now); if (!linked && links.containsKey(from)) share(from, links.get(from), now); break;
            // The PROOF must echo the stored challenge and come from the same fingerprint that
            // sent the HELLO before the sender becomes a link.
            case PROOF: long proof = in.readLong(); boolean serverProof = in.readBoolean(); InetSocketAddress observed = readAddress(in); Pending expected = challenges.get(from); if (in.available() != 0 || expected == null || expected.expires < now || expected.nonce != proof || !Arrays.equals(expected.pin, frame.id)) return true; challenges.remove(from); observed(observed); connected(from, frame.id, serverProof, now); if (!linked && links.containsKey(from)) share(from, links.get(from), now); break;
            case AD: if (link != null) acceptAd(from, frame, now); break;
            // Requests are deduplicated by signer and nonce; a request for this host is reported,
            // otherwise the original signed bytes are forwarded unchanged toward the host's record
            // route if that peer is linked and is not the sender, so the host sees the original
            // requester.
            case INTEREST: if (link == null) return true; byte[] host = new byte[32]; in.readFully(host); long targetSession = in.readLong(); List<InetSocketAddress> guests = readCandidates(in, from); if (in.available() != 0) return true; String signature = hex(frame.id) + "/" + frame.nonce; if (seenInterest.containsKey(signature) || seenInterest.size() >= 256) return true; seenInterest.put(signature, frame.issued + LIFE); if (Arrays.equals(host, me)) { if (hosting && available && targetSession == session) events.interest(frame.id, guests); } else { Record target = records.get("inet/" + hex(host)); if (target != null && target.ad != null && target.ad.session == targetSession && !from.equals(target.from) && links.containsKey(target.from)) send(target.from, bytes, now); } break;
            // Only a verified link may introduce; the target is greeted pinned to the introduced
            // fingerprint, loopback targets need a loopback sender, site-local targets need a
            // site-local or loopback sender, and each target waits 60 seconds before it can be
            // tried again.
            case INTRO: if (!linked || links.size() >= LINKS) return true; byte[] introduced = new byte[32]; in.readFully(introduced); InetSocketAddress target = readAddress(in); if (in.available() != 0 || Arrays.equals(me, introduced) || links.containsKey(target)) return true; if (target.getAddress().isLoopbackAddress() && !from.getAddress().isLoopbackAddress() || tried.containsKey(target) || tried.size() >= 32) return true; if (!from.getAddress().isSiteLocalAddress() && !from.getAddress().isLoopbackAddress() && target.getAddress().isSiteLocalAddress()) return true; tried.put(target, now + 60_000); greet(target, introduced, now); break; } } catch (IOException | GeneralSecurityException | IllegalArgumentException ignored) {} return true; }
}
