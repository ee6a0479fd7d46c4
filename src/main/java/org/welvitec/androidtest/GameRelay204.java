/*
 * Runs an authenticated UDP-style relay that pairs two clients by their identity fingerprints and
 * forwards their payloads. It uses HELLO/COOKIE, ALLOC/ACCEPT, SEND/DELIVER and KEEP/ALIVE
 * messages. Every message is built by make with a magic and type header, and kind classifies it on
 * arrival. A Client first sends HELLO and gets back a stateless cookie. It then sends an ALLOC
 * signed by its long-term EC key, and the Server answers with a signed ACCEPT. Both sides then
 * derive the same per-lease HMAC key through agreement, and checkPacket and Window guard every
 * later lease packet against forgery and replay.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal authenticated relay primitives.
 */
final class GameRelay204 {
    /**
     * Every packet starts with this four-byte value and then a one-byte type; kind returns 0 for
     * anything without it, and 0 matches no handled type.
     */
    static final int MAGIC = 0x53445234;
    /**
     * Upper bound for any accepted datagram, enforced in kind and in every read call.
     */
    static final int MAX_PACKET = 1232;
    /**
     * Largest SEND payload, so a sealed lease packet is at most 45 + 1000 = 1045 bytes, the limit
     * checkPacket allows.
     */
    static final int MAX_PAYLOAD = 1000;
    static final int HELLO = 1;
    static final int COOKIE = 2;
    static final int ALLOC = 3;
    static final int ACCEPT = 4;
    static final int SEND = 5;
    static final int DELIVER = 6;
    static final int KEEP = 7;
    static final int ALIVE = 8;
    /**
     * A lease idle for 75 seconds is dead on the server; the client resets itself sooner, after
     * LEASE / 3 = 25 seconds without a reply.
     */
    private static final long LEASE = 75000L;
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Writes a message body after the header that make has already written.
     */
    interface Fields {
        void write(DataOutputStream output) throws IOException;
    }

    /**
     * Produces the common five-byte header (magic, type) followed by whatever the callback writes.
     */
    static byte[] make(int type, Fields fields) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(MAGIC);
        out.writeByte(type);
        fields.write(out);
        return raw.toByteArray();
    }

    static byte[] random(int bytes) {
        byte[] out = new byte[bytes];
        RNG.nextBytes(out);
        return out;
    }

    static byte[] sha(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static KeyPair key() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static byte[] fp(KeyPair identity) throws GeneralSecurityException {
        return sha(identity.getPublic().getEncoded());
    }

    static PublicKey pub(byte[] x509) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(x509));
        if (!(key instanceof ECPublicKey)
            || ((ECPublicKey)key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new InvalidKeyException("Unsupported relay curve");
        }
        return key;
    }

    static byte[] sign(KeyPair identity, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(identity.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    static boolean verify(PublicKey identity, byte[] data, byte[] signed) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(identity);
        signature.update(data);
        return signature.verify(signed);
    }

    /**
     * A prefix copy, used both to truncate HMAC-SHA256 tags to 16 bytes and to slice the signed or
     * MACed leading part of a received packet.
     */
    static byte[] fields(byte[] packet, int length) {
        return Arrays.copyOf(packet, length);
    }

    static String hex(byte[] data) {
        char[] out = new char[data.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < data.length; ++index) {
            int value = data[index] & 0xff;
            out[index * 2] = alphabet[value >>> 4];
            out[index * 2 + 1] = alphabet[value & 15];
        }
        return new String(out);
    }

    /**
     * Accepts only a 32-byte value written as exactly 64 hex digits, upper or lower case, as hex
     * produces for a SHA-256 fingerprint.
     */
    static byte[] unhex(String text) {
        if (text == null || text.length() != 64) {
            throw new IllegalArgumentException("Expected 64 hexadecimal digits");
        }
        byte[] out = new byte[32];
        for (int index = 0; index < out.length; ++index) {
            int hi = Character.digit(text.charAt(index * 2), 16);
            int lo = Character.digit(text.charAt(index * 2 + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hexadecimal identity");
            out[index] = (byte)((hi << 4) | lo);
        }
        return out;
    }

    static boolean eq(byte[] left, byte[] right) {
        // MessageDigest.isEqual compares lengths and contents without stopping at the first
        // differing byte.
        return MessageDigest.isEqual(left, right);
    }

    /**
     * The length goes out as a single byte, so data must be 1 to 255 bytes long; the matching
     * reader caps it lower still.
     */
    static void blob(DataOutputStream out, byte[] data) throws IOException {
        out.writeByte(data.length);
        out.write(data);
    }

    static byte[] read(DataInputStream input, int length) throws IOException {
        // Checking against available() before allocating means a bogus length throws EOFException
        // instead of creating a large array; that exception propagates out of the receive methods.
        if (length < 0 || length > MAX_PACKET || length > input.available()) throw new EOFException();
        byte[] out = new byte[length];
        input.readFully(out);
        return out;
    }

    static byte[] blob(DataInputStream input, int maximum) throws IOException {
        int length = input.readUnsignedByte();
        // A zero length is rejected as well, so every blob field is non-empty.
        if (length == 0 || length > maximum) throw new IOException("Invalid relay field");
        return read(input, length);
    }

    static byte[] join(byte[] left, byte[] right) {
        byte[] out = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, out, left.length, right.length);
        return out;
    }

    /**
     * Appends a one-byte length and the ECDSA signature of body, the same layout blob uses, so
     * signature can read it back.
     */
    static byte[] withSig(byte[] body, KeyPair identity) throws Exception {
        byte[] signed = sign(identity, body);
        return join(join(body, new byte[]{(byte)signed.length}), signed);
    }

    static boolean signature(DataInputStream input, PublicKey identity, byte[] wire) throws Exception {
        // Everything already consumed from input is the signed prefix; the signature blob must be
        // the last bytes of the packet, and any trailing byte fails verification.
        int signedLength = wire.length - input.available();
        byte[] signed = blob(input, 80);
        return input.available() == 0 && verify(identity, fields(wire, signedLength), signed);
    }

    /**
     * Both sides must pass the ALLOC packet as initial and the unsigned ACCEPT body as response.
     * The MAC key is a hash of both message hashes, and the MAC input is the raw ECDH secret, so
     * any transcript difference gives unrelated keys.
     */
    static byte[] agreement(KeyPair local, PublicKey remote, byte[] initial, byte[] response) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(local.getPrivate());
        agreement.doPhase(remote, true);
        return mac(sha(join(sha(initial), sha(response))), agreement.generateSecret());
    }

    static DataInputStream stream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static int kind(byte[] packet) {
        if (packet.length < 5 || packet.length > MAX_PACKET
            || ByteBuffer.wrap(packet).getInt() != MAGIC) return 0;
        return packet[4] & 0xff;
    }

    /**
     * Lease packet layout is header, 16-byte lease id, 8-byte sequence, payload, and a 16-byte
     * truncated HMAC over all preceding bytes; an empty payload gives 45 bytes.
     */
    static byte[] packet(int type, byte[] leaseId, long sequence, byte[] data, byte[] key) throws Exception {
        byte[] body = make(type, output -> {
            output.write(leaseId);
            output.writeLong(sequence);
            output.write(data);
        });
        return join(body, fields(mac(key, body), 16));
    }

    static boolean checkPacket(byte[] packet, byte[] key) throws Exception {
        // 45 is an empty lease packet and 1045 is one carrying MAX_PAYLOAD bytes.
        if (packet.length < 45 || packet.length > 1045) return false;
        byte[] tag = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
        byte[] body = fields(packet, packet.length - 16);
        return eq(tag, fields(mac(key, body), 16));
    }

    /**
     * Counts usage inside the current one-second slot of the caller's clock; the MIN_VALUE start
     * forces a reset on first use.
     */
    static final class Budget {
        int used;
        long boundary = Long.MIN_VALUE;

        boolean take(long now, int amount, int limit) {
            long current = now / 1000L;
            if (boundary != current) {
                boundary = current;
                used = 0;
            }
            // Written as a subtraction so used + amount cannot overflow; e.g. with limit 128 and
            // used 128, an amount of 1 is refused until the second changes.
            if (amount > limit - used) return false;
            used += amount;
            return true;
        }
    }

    /**
     * A 64-entry replay window: bit i of bits set means sequence max - i was already accepted.
     */
    static final class Window {
        long max;
        long bits;

        boolean accept(long sequence) {
            if (sequence <= 0L) return false;
            if (sequence > max) {
                long shift = sequence - max;
                // Java masks long shift counts to six bits, so a jump of 64 or more must clear
                // bits explicitly; e.g. max 10, bits 1, then 12 arrives: bits becomes 0b101 and
                // max 12.
                bits = shift < 64L ? bits << (int)shift : 0L;
                bits |= 1L;
                max = sequence;
                return true;
            }
            // Continuing that example, 11 gives mask 2 and is accepted once, while 10 hits bit 4
            // and is refused; anything 64 or more behind max is refused unconditionally.
            long shift = max - sequence;
            if (shift >= 64L) return false;
            long mask = 1L << (int)shift;
            if ((bits & mask) != 0L) return false;
            bits |= mask;
            return true;
        }
    }

    /**
     * Server-side state for one registration. nonce and endpoint identify a retransmitted ALLOC,
     * accept caches the signed reply, seq numbers packets sent to this client, and window checks
     * those received from it.
     */
    static final class Lease {
        byte[] id;
        byte[] nonce;
        byte[] key;
        byte[] accept;
        InetSocketAddress endpoint;
        String pair;
        String reverse;
        long seq;
        long seen;
        final Window window = new Window();
        final Budget bytes = new Budget();
    }

    interface Wire { void send(InetSocketAddress destination, byte[] packet) throws IOException; }

    interface Policy {
        /**
         * Lets the embedding code veto an allocation for a given requester field, signer
         * fingerprint, peer and source address.
         */
        boolean allow(byte[] senderFingerprint, byte[] senderKey, byte[] peerFingerprint, InetSocketAddress requester);
    }

    interface Delivery {
        void deliver(byte[] packet) throws Exception;
    }

    /**
     * Keeps every lease in two maps that must change together: pairs by route string, ids by hex
     * lease id.
     */
    static final class Server {
        final KeyPair identity;
        final byte[] id;
        final byte[] access;
        final Wire wire;
        final Policy policy;
        final byte[] cookieSecret = random(32);
        final Map<String, Lease> pairs = new HashMap<>();
        final Map<String, Lease> ids = new HashMap<>();
        final Budget replies = new Budget();
        final Budget allocations = new Budget();
        final Budget bytes = new Budget();
        final Budget frames = new Budget();
        /**
         * Counts SEND packets successfully relayed.
         */
        long forwarded;

        Server(KeyPair identity, byte[] access, Wire wire, Policy policy) throws Exception {
            this.identity = identity;
            this.access = access == null ? null : access.clone();
            this.wire = wire;
            this.policy = policy;
            id = fp(identity);
        }

        /**
         * Stateless cookie: a truncated HMAC over source address bytes, port, client nonce and a
         * 10-second time slot, so HELLO leaves no per-client state behind.
         */
        private byte[] cookie(InetSocketAddress endpoint, byte[] nonce, long window) throws Exception {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            out.write(endpoint.getAddress().getAddress());
            out.writeShort(endpoint.getPort());
            out.write(nonce);
            out.writeLong(window);
            return fields(mac(cookieSecret, raw.toByteArray()), 16);
        }

        /**
         * Only allocation calls this; SEND and KEEP instead check each lease's age themselves, so
         * stale entries can linger in the maps until then.
         */
        void expire(long now) {
            Iterator<Lease> iterator = pairs.values().iterator();
            while (iterator.hasNext()) {
                Lease lease = iterator.next();
                if (now - lease.seen >= LEASE) {
                    iterator.remove();
                    ids.remove(hex(lease.id));
                }
            }
        }

        void clear() {
            pairs.clear();
            ids.clear();
        }

        void receive(InetSocketAddress endpoint, byte[] packet, long now) throws Exception {
            int type = kind(packet);
            // Every datagram, even one of unknown type, spends one of 4096 frames per second
            // before parsing.
            if (endpoint.getAddress() == null || !frames.take(now, 1, 4096)) return;
            DataInputStream input = stream(packet);
            input.skipBytes(5);
            if (type == HELLO) {
                // A HELLO is exactly header + 32-byte server fingerprint + 16-byte nonce = 53
                // bytes.
                if (packet.length != 53 || !eq(id, read(input, 32))
                    || !replies.take(now, 1, 128)) return;
                byte[] nonce = read(input, 16);
                byte[] cookie = cookie(endpoint, nonce, now / 10_000L);
                wire.send(endpoint, make(COOKIE, output -> {
                    output.write(nonce);
                    output.write(cookie);
                }));
                return;
            }
            if (type != ALLOC) {
                if (type != SEND && type != KEEP) return;
                byte[] lid = read(input, 16);
                Lease lease = ids.get(hex(lid));
                // A lease is bound to the exact address and port that allocated it, and the MAC is
                // checked before the sequence so forged packets cannot advance the window.
                if (lease == null || now - lease.seen >= LEASE || !endpoint.equals(lease.endpoint)
                    || !checkPacket(packet, lease.key)) return;
                if (!lease.window.accept(input.readLong())) return;
                lease.seen = now;
                if (type == KEEP) {
                    // Only an empty KEEP (45 bytes) earns an ALIVE reply, which is counted against
                    // the shared reply budget.
                    if (packet.length == 45 && replies.take(now, 1, 128)) {
                        wire.send(endpoint, packet(ALIVE, lease.id, ++lease.seq,
                            new byte[0], lease.key));
                    }
                    return;
                }
                // An empty SEND is dropped after it has refreshed the lease and consumed its
                // sequence number.
                if (packet.length <= 45) return;
                // reverse is the route string the partner registered under, so the lookup finds
                // the other side of the pair.
                Lease partner = pairs.get(lease.reverse);
                if (partner == null || now - partner.seen >= LEASE
                    || !lease.bytes.take(now, packet.length, 32 * 5120)
                    || !bytes.take(now, packet.length, 192 * 8192)) return;
                // The payload is re-sealed under the partner's own lease id, sequence and key; it
                // is authenticated hop by hop, not end to end.
                wire.send(partner.endpoint, packet(DELIVER, partner.id, ++partner.seq,
                    read(input, input.available() - 16), partner.key));
                ++forwarded;
                return;
            }
            byte[] nonce = read(input, 16);
            byte[] suppliedCookie = read(input, 16);
            long window = now / 10_000L;
            // Accepting the previous slot too makes a cookie valid for between 10 and 20 seconds.
            if (!eq(suppliedCookie, cookie(endpoint, nonce, window))
                && !eq(suppliedCookie, cookie(endpoint, nonce, window - 1L))) return;
            byte[] server = read(input, 32);
            byte[] requester = read(input, 32);
            byte[] peer = read(input, 32);
            byte[] initiatorKey = blob(input, 120);
            byte[] responderKey = blob(input, 120);
            // The signer's fingerprint is derived from the supplied identity key, which must
            // differ from peer, while the requester field must name either the signer or the peer.
            byte[] requesterKey = sha(initiatorKey);
            if (!eq(id, server) || eq(requesterKey, peer)
                || (!eq(requester, requesterKey) && !eq(requester, peer))) return;
            // Marks where the 16-byte pair token starts; with an access secret the token must be
            // the truncated HMAC of everything before it.
            int signedLength = packet.length - input.available();
            byte[] pairToken = read(input, 16);
            if (access != null) {
                byte[] body = fields(packet, signedLength);
                if (!eq(pairToken, fields(mac(access, body), 16))) return;
            }
            String first = hex(requester) + "/";
            // Both sides use the same requester field, so for host H and joiner J the host
            // registers H/H/J and the joiner H/J/H, and each one's reverse is the other's route.
            String pair = first + hex(requesterKey) + "/" + hex(peer);
            String reversePair = first + hex(peer) + "/" + hex(requesterKey);
            Lease existing = pairs.get(pair);
            // A retransmitted ALLOC with the same nonce from the same endpoint gets the cached
            // ACCEPT again instead of a new lease and key.
            if (existing != null && eq(existing.nonce, nonce) && endpoint.equals(existing.endpoint)
                && now - existing.seen < LEASE) {
                if (replies.take(now, 1, 128)) wire.send(endpoint, existing.accept);
                return;
            }
            if (!policy.allow(requester, requesterKey, peer, endpoint)
                || (access == null && !eq(requesterKey, requester) && !pairs.containsKey(reversePair))
                || !allocations.take(now, 1, 8 * 5) || !signature(input, pub(initiatorKey), packet)) return;
            expire(now);
            // Replacing an existing route is always allowed; a new one needs fewer than 96 leases
            // in total and fewer than 24 from the same IP address, whatever the port.
            if (existing == null && pairs.size() >= 16 * 6) return;
            int leasesForEndpoint = 0;
            for (Lease lease : pairs.values()) {
                if (endpoint.getAddress().equals(lease.endpoint.getAddress())) ++leasesForEndpoint;
            }
            if (existing == null && leasesForEndpoint >= 8 * 3) return;
            Lease lease = new Lease();
            lease.id = random(16);
            lease.nonce = nonce;
            lease.endpoint = endpoint;
            lease.seen = now;
            lease.pair = pair;
            lease.reverse = reversePair;
            // A fresh server ephemeral key per lease; the reply echoes the SHA-256 of the whole
            // ALLOC packet so the client can bind ACCEPT to its own request.
            KeyPair serverKey = key();
            byte[] response = make(ACCEPT, output -> {
                output.write(nonce);
                output.write(lease.id);
                blob(output, identity.getPublic().getEncoded());
                blob(output, serverKey.getPublic().getEncoded());
                output.write(shaIo(packet));
            });
            lease.key = agreement(serverKey, pub(responderKey), packet, response);
            lease.accept = withSig(response, identity);
            // The replaced lease's id must leave ids, or it would keep resolving to an entry no
            // longer in pairs.
            if (existing != null) ids.remove(hex(existing.id));
            pairs.put(pair, lease);
            ids.put(hex(lease.id), lease);
            wire.send(endpoint, lease.accept);
        }
    }

    /**
     * Lets sha be called inside a Fields lambda, which may only throw IOException.
     */
    private static byte[] shaIo(byte[] data) throws IOException {
        try {
            return sha(data);
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    /**
     * Handshake and session driver for one route; host becomes the requester field and target the
     * peer, and the embedding code must call tick periodically and pass inbound datagrams to
     * receive.
     */
    static final class Client {
        final InetSocketAddress relay;
        final byte[] server;
        final byte[] access;
        final byte[] host;
        final byte[] target;
        final KeyPair identity;
        final Wire wire;
        KeyPair ephemeral;
        byte[] nonce;
        byte[] registration;
        byte[] lease;
        byte[] auth;
        long retryAt;
        long helloAt;
        long keepAt;
        long seq;
        long lastReply;
        Window received = new Window();

        Client(InetSocketAddress relay, byte[] server, byte[] access, byte[] host, byte[] target,
               KeyPair identity, Wire wire) throws Exception {
            this.relay = relay;
            this.server = server.clone();
            this.access = access == null ? null : access.clone();
            this.host = host.clone();
            this.target = target.clone();
            this.identity = identity;
            this.wire = wire;
            reset();
        }

        /**
         * Called on construction and whenever the lease goes silent; it starts a new
         * identity-independent handshake with a fresh ephemeral key and nonce, and discards the
         * replay window.
         */
        void reset() throws Exception {
            ephemeral = key();
            nonce = random(16);
            registration = null;
            lease = null;
            auth = null;
            retryAt = 0L;
            helloAt = 0L;
            seq = 0L;
            received = new Window();
        }

        void tick(long now) throws Exception {
            // The relay's 75-second lease would outlive a client that has heard nothing for 25
            // seconds, so the client abandons it and registers anew.
            if (lease != null && now - lastReply >= LEASE / 3L) reset();
            if (lease != null) {
                if (now >= keepAt) {
                    // One KEEP every 8 seconds; each ALIVE or DELIVER refreshes lastReply.
                    keepAt = now + 8_000L;
                    wire.send(relay, packet(KEEP, lease, ++seq, new byte[0], auth));
                }
                return;
            }
            if (now >= retryAt) {
                retryAt = now + 900L;
                // For 8 seconds after a HELLO, every 900 ms it resends the cached ALLOC if one
                // exists, otherwise the HELLO.
                if (helloAt != 0L && now - helloAt < 8_000L) {
                    if (registration != null) {
                        wire.send(relay, registration);
                    } else {
                        wire.send(relay, make(HELLO, output -> {
                            output.write(server);
                            output.write(nonce);
                        }));
                    }
                    return;
                }
                // After 8 seconds without a lease the attempt restarts with a new nonce and
                // ephemeral key, so any old cookie or ALLOC no longer matches.
                if (helloAt != 0L) {
                    nonce = random(16);
                    ephemeral = key();
                }
                helloAt = now;
                registration = null;
                wire.send(relay, make(HELLO, output -> {
                    output.write(server);
                    output.write(nonce);
                }));
            }
        }

        void send(byte[] data) throws Exception {
            // Without a lease, or with an empty or oversized payload, the data is dropped
            // silently.
            if (lease != null && data.length > 0 && data.length <= MAX_PAYLOAD) {
                wire.send(relay, packet(SEND, lease, ++seq, data, auth));
            }
        }

        boolean receive(byte[] packet, long now, Delivery delivery) throws Exception {
            int type = kind(packet);
            DataInputStream input = stream(packet);
            input.skipBytes(5);
            if (type == COOKIE) {
                // A COOKIE is header + nonce + cookie = 37 bytes, and it is accepted only if it
                // echoes the current nonce.
                if (packet.length != 37 || lease != null || !eq(nonce, read(input, 16))) return false;
                byte[] cookie = read(input, 16);
                // Once an ALLOC is built it is reused unchanged so the server can recognise it as
                // a retransmission.
                if (registration != null) {
                    wire.send(relay, registration);
                    return true;
                }
                byte[] allocation = make(ALLOC, output -> {
                    output.write(nonce);
                    output.write(cookie);
                    output.write(server);
                    output.write(host);
                    output.write(target);
                    blob(output, identity.getPublic().getEncoded());
                    blob(output, ephemeral.getPublic().getEncoded());
                });
                // Without an access secret the token is 16 zero bytes, which the server does not
                // check in that mode.
                byte[] token = access == null ? new byte[16] : fields(mac(access, allocation), 16);
                registration = withSig(join(allocation, token), identity);
                retryAt = now + 900L;
                wire.send(relay, registration);
                return true;
            }
            if (type == ACCEPT) {
                if (lease != null || registration == null || !eq(nonce, read(input, 16))) return false;
                byte[] lid = read(input, 16);
                byte[] serverIdentity = blob(input, 120);
                byte[] serverKey = blob(input, 120);
                byte[] requestHash = read(input, 32);
                int signedLength = packet.length - input.available();
                // The server is pinned by the fingerprint given at construction, and the echoed
                // hash must equal that of the exact ALLOC bytes sent.
                if (!eq(sha(serverIdentity), server) || !eq(sha(registration), requestHash)
                    || !signature(input, pub(serverIdentity), packet)) return false;
                byte[] signedBody = fields(packet, signedLength);
                // Same transcript order as the server: full ALLOC packet first, then the ACCEPT
                // bytes before its signature.
                auth = agreement(ephemeral, pub(serverKey), registration, signedBody);
                lease = lid;
                lastReply = now;
                keepAt = now + 8_000L;
                return true;
            }
            if (type != DELIVER && type != ALIVE) return false;
            // Packets are matched to the current lease id, MAC-checked with auth, then
            // replay-checked; a DELIVER with an empty payload or an ALIVE with data returns false
            // after the sequence is spent.
            if (lease == null || !eq(lease, read(input, 16)) || !checkPacket(packet, auth)
                || !received.accept(input.readLong())) return false;
            lastReply = now;
            byte[] data = read(input, input.available() - 16);
            if (type == ALIVE) return data.length == 0;
            if (data.length == 0) return false;
            delivery.deliver(data);
            return true;
        }
    }
}
