/*
 * Sets up a LAN room connection in two stages. First, exchange swaps EC public keys, checks the
 * peer's key fingerprint on the guest's side and derives a shared secret by ECDH. Then admit
 * uses that secret for a mutual password proof and returns the key for the stream. paired runs the
 * same admission on top of a Bluetooth pairing. Admission and Budget are token buckets that limit
 * how often connections are accepted before authentication, and the two exception types tell the
 * caller whether to prompt for a password or give up. Both peers must call the matching functions
 * in the same order with opposite roles, or reads and writes will block or disagree.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;

import javax.crypto.KeyAgreement;

/** Shared wire rules for LAN room transports. */
final class RoomWire198 {
    /**
     * Each side sends this first and checks it on receipt, so a peer speaking another protocol is
     * rejected before any key is parsed.
     */
    static final int MAGIC = 0x53445231;

    /**
     * Milliseconds from the monotonic clock, so budgets are unaffected by wall-clock changes; the
     * values only make sense as differences.
     */
    static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * A fresh P-256 key pair; exchange sends its X.509 encoding and uses its private half for
     * ECDH.
     */
    static KeyPair identity() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * SHA-256 of the encoded public key, which exchange compares against the expected value.
     */
    static byte[] fingerprint(byte[] publicKey) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(publicKey);
    }

    /**
     * Reads a two-byte unsigned length followed by that many bytes; a zero length or one above max
     * fails before allocation, so a prefix up to 65535 never allocates more than max bytes.
     */
    private static byte[] field(DataInputStream in, int max) throws IOException {
        int size = in.readUnsignedShort();
        if (size == 0 || size > max) throw new IOException("Invalid room key");
        byte[] result = new byte[size];
        in.readFully(result);
        return result;
    }

    static byte[] exchange(
            InputStream input, OutputStream output, boolean host,
            KeyPair identity, byte[] expected) throws Exception {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        byte[] local = identity.getPublic().getEncoded();
        // Each side writes and flushes its magic and length-prefixed key before reading, so both
        // ends can start at once without waiting on each other.
        out.writeInt(MAGIC);
        out.writeShort(local.length);
        out.write(local);
        out.flush();
        if (in.readInt() != MAGIC) throw new IOException("Incompatible LAN connection");
        // Peer keys longer than 128 bytes are refused, which leaves ample room for an encoded
        // P-256 key.
        byte[] remote = field(in, 128);
        // Only the guest checks the host's key against the expected SHA-256
        // fingerprint.
        if (!host && !MessageDigest.isEqual(fingerprint(remote), expected))
            throw new IOException("The advertised room has changed");
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(remote));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(identity.getPrivate());
        agreement.doPhase(publicKey, true);
        // The transcript always lists the host's key first, so both ends build identical bytes;
        // reversing the order on one side would make the two results differ.
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        transcript.write("StarDroid LAN 198".getBytes(StandardCharsets.US_ASCII));
        transcript.write(host ? local : remote);
        transcript.write(host ? remote : local);
        // The raw ECDH secret keys LocalTransport.mac over the transcript, tying the returned
        // secret to both public keys.
        return LocalTransport.mac(agreement.generateSecret(), transcript.toByteArray());
    }

    /** Keyed proof over the role, the nonce and the room password. */
    static byte[] proof(byte[] secret, byte[] nonce, String role, String senderSalt) throws Exception {
        // The limit is on UTF-8 bytes: a 256-byte password passes and a 257-byte one fails before
        // anything is computed.
        byte[] salt = senderSalt.getBytes(StandardCharsets.UTF_8);
        if (salt.length > 256) throw new PasswordException("Room password is too long");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The role is part of the label, so a proof made for "guest", "host" or "stream" never
        // stands in for another role with the same nonce and password.
        out.writeUTF("StarDroid room admission 198 " + role);
        out.write(nonce);
        // The length prefix fixes where the password starts and ends, so different splits of the
        // same bytes give different input.
        out.writeShort(salt.length);
        out.write(salt);
        return LocalTransport.mac(secret, bytes.toByteArray());
    }

    /** Adds room admission to a paired Bluetooth stream. */
    static LocalTransport.Pair paired(InputStream input, OutputStream output, boolean host, String pin, boolean hostPin, String sessionSalt)
            throws Exception {
        // The Bluetooth pairing supplies the shared secret; admit then runs over the same streams,
        // and its stream key replaces pair.secret in the returned Pair.
        LocalTransport.Pair pair = LocalTransport.bluetooth(input, output, host, pin, hostPin, 2);
        byte[] stream = admit(input, output, host, pair.secret, sessionSalt);
        return new LocalTransport.Pair(stream, pair.name, pair.wifi);
    }

    /** Source-keyed rate budgets for connections before authentication. */
    static final class Admission {
        /**
         * Caps the tracked sources so the map cannot grow without bound.
         */
        private static final int MAX_PEERS = 128;
        /**
         * Bucket shared by all sources: 24 at once, then 8 per second.
         */
        private final Budget total = new Budget(24, 8, now());
        private final LinkedHashMap<String, Budget> peers = new LinkedHashMap<>();

        /**
         * An unseen source gets a bucket of 5 at once and 1 per second, after sources idle for
         * more than 60 s are dropped; if 128 still remain, it is refused. The per-source bucket is
         * charged first, and the short-circuit means a refusal there leaves the shared bucket
         * untouched.
         */
        synchronized boolean allow(String peer, long now) {
            Budget budget = peers.get(peer);
            if (budget == null) {
                peers.entrySet().removeIf(entry -> now - entry.getValue().last > 60_000L);
                if (peers.size() >= MAX_PEERS) return false;
                budget = new Budget(5, 1, now);
                peers.put(peer, budget);
            }
            return budget.take(now) && total.take(now);
        }
    }

    /**
     * Token bucket holding up to burst tokens and regaining refill tokens per second, measured in
     * the milliseconds of now().
     */
    static final class Budget {
        final int burst;
        final int refill;
        double tokens;
        long last;

        Budget(int burst, int refill, long now) {
            this.burst = burst;
            this.refill = refill;
            tokens = burst;
            last = now;
        }

        synchronized boolean take(long now) {
            // Refill is proportional to elapsed milliseconds and capped at burst, and a backwards
            // clock adds nothing. With burst 5 and refill 1, five takes leave 0 tokens; 500 ms
            // later there are 0.5 (refused), and 1000 ms later 1.0 (allowed).
            tokens = Math.min(burst, tokens + Math.max(0L, now - last) * (refill / 1000.0));
            // last never moves backwards, so an out-of-order time cannot be credited twice.
            last = Math.max(now, last);
            if (tokens < 1.0) return false;
            tokens -= 1.0;
            return true;
        }
    }

    /** Room password or admission failure. */
    static class PasswordException extends IOException {
        PasswordException(String message) { super(message); }
    }

    /** Asks for a room password; retry marks a password that was rejected. */
    static final class PasswordRequest199 extends PasswordException {
        final boolean retry;

        PasswordRequest199(boolean retry) {
            super(retry ? "Room password was not accepted" : "Room password required");
            this.retry = retry;
        }
    }

    /**
     * Both sides prove knowledge of the room password over the shared secret
     * and derive the stream key from it.
     */
    static byte[] admit(InputStream input, OutputStream output, boolean host,
            byte[] secret, String providedPin) throws Exception {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        // Both sides use the host's 32-byte nonce; proof holds the proof received from the other
        // side.
        byte[] nonce = new byte[32];
        byte[] proof = new byte[32];

        // Host: announce whether a password is required and send a fresh nonce, then check the
        // guest's proof before sending its own.
        if (host) {
            LocalTransport.RANDOM.nextBytes(nonce);
            out.writeBoolean(!providedPin.isEmpty());
            out.write(nonce);
            out.flush();
            in.readFully(proof);
            // A guest with no password answers with the inquiry marker instead of a proof; the
            // host reports this as a first request rather than a rejection and sends no verdict.
            if (!providedPin.isEmpty() && MessageDigest.isEqual(proof, PASSWORD_INQUIRY199)) {
                throw new PasswordRequest199(false);
            }
            byte[] guest = proof(secret, nonce, "guest", providedPin);
            // On a wrong proof the host sends false before throwing, so the guest can tell a
            // rejected password from a broken connection.
            if (!MessageDigest.isEqual(guest, proof)) {
                out.writeBoolean(false);
                out.flush();
                throw new PasswordException("Room password was not accepted");
            }
            out.writeBoolean(true);
            // The host also proves knowledge of the password under the "host" role, which the
            // guest then checks.
            out.write(proof(secret, nonce, "host", providedPin));
            out.flush();
        } else {
            boolean required = in.readBoolean();
            in.readFully(nonce);
            boolean supplied = providedPin != null;
            // With no password supplied, a host that needs one gets the inquiry marker and the
            // caller gets a PasswordRequest199 to prompt with; otherwise the empty password is
            // used.
            if (!supplied) {
                if (required) {
                    out.write(PASSWORD_INQUIRY199);
                    out.flush();
                    throw new PasswordRequest199(false);
                }
                providedPin = "";
            }
            // A password offered to a host that does not require one is refused; random bytes are
            // still sent so the host's read completes and its proof check fails.
            if (!required && !providedPin.isEmpty()) {
                out.write(LocalTransport.random(32));
                out.flush();
                throw new PasswordException("Room password protection changed. Select the host and join again.");
            }
            out.write(proof(secret, nonce, "guest", providedPin));
            out.flush();
            // A false verdict means the password was wrong, so the caller is asked to retry.
            if (!in.readBoolean()) throw new PasswordRequest199(true);
            in.readFully(proof);
            // The host's proof must match too, otherwise the connection fails even though this
            // side was accepted.
            if (!MessageDigest.isEqual(proof(secret, nonce, "host", providedPin), proof))
                throw new PasswordException("Room authentication failed");
        }
        // Only reached after both proofs succeed; both sides derive the same stream key from the
        // secret, nonce and password under the "stream" role.
        return proof(secret, nonce, "stream", providedPin);
    }

    /** Sent in place of the guest proof to tell the host that a password is needed. */
    private static final byte[] PASSWORD_INQUIRY199 = new byte[32];
}
