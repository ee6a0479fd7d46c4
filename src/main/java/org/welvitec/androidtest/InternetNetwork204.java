/*
 * Keeps the room's UDP socket bound to the device's current default network and supplies the
 * device's persistent signing identity. start binds a socket on the active network, hands it to
 * the room, and only then registers a default-network callback. When the default network changes,
 * a fresh socket on the same port replaces the room's socket. Losing the tracked network, or
 * failing to rebind, tells the room the network is gone. All state changes are synchronized on the
 * instance.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

final class InternetNetwork204 implements Closeable {
    private final ConnectivityManager connectivity;
    private final InternetRoom204 room;
    private final int port;
    private Network current;
    private boolean registered;
    private boolean closed;

    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { changed(network); }
        @Override public void onLost(Network network) { lost(network); }
        @Override public void onLinkPropertiesChanged(Network network,
                                                      LinkProperties properties) {
            // changed returns early for the network already in use. So a link change rebinds only
            // when the active network differs from current, for example after a failed rebind left
            // current null.
            if (network.equals(connectivity.getActiveNetwork())) changed(network);
        }
    };

    /**
     * Static and synchronized, so concurrent first calls cannot both generate a key. An existing
     * but unusable entry causes an error rather than being replaced. New keys are EC P-256 keys
     * held in the Android keystore, limited to signing and verifying with SHA-256.
     */
    static synchronized KeyPair identity(Context context) throws GeneralSecurityException,
            IOException {
        String alias = "StarDroid.room.identity.v1";
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        store.load(null);
        if (store.containsAlias(alias)) {
            Certificate certificate = store.getCertificate(alias);
            Key key = store.getKey(alias, null);
            if (certificate == null || !(key instanceof PrivateKey)) {
                throw new InvalidKeyException("Stored internet identity is unavailable");
            }
            return new KeyPair(certificate.getPublicKey(), (PrivateKey) key);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        return generator.generateKeyPair();
    }

    InternetNetwork204(Context context, InternetRoom204 room, int port) {
        connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        this.room = room;
        this.port = port;
    }

    private DatagramSocket socket(Network network) throws IOException {
        // The socket is created unbound so that address reuse can be enabled and the network
        // attached before binding. This lets a replacement bind the same port. On any failure the
        // socket is closed before rethrowing.
        DatagramSocket socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            if (network != null) network.bindSocket(socket);
            socket.bind(new InetSocketAddress(port));
            return socket;
        } catch (IOException | RuntimeException error) {
            socket.close();
            throw error;
        }
    }

    synchronized void start() throws IOException {
        // The instance supports only one start, and none after close.
        if (closed || registered) throw new IOException("Internet networking is already active");
        current = connectivity.getActiveNetwork();
        DatagramSocket socket = socket(current);
        try {
            room.start(socket);
            // Registration comes after room.start, so network changes never reach a room that has
            // no socket yet. If start fails, both the socket and the room are closed.
            connectivity.registerDefaultNetworkCallback(callback);
            registered = true;
        } catch (RuntimeException | IOException error) {
            socket.close();
            room.close();
            throw error;
        }
    }

    private synchronized void changed(Network network) {
        // If the replacement socket cannot be made, the change is treated as a loss. current
        // becomes null, so any later callback for a network retries.
        if (closed || network.equals(current)) return;
        try {
            room.replaceSocket(socket(network));
            current = network;
        } catch (IOException | RuntimeException error) {
            current = null;
            room.networkLost();
        }
    }

    private synchronized void lost(Network network) {
        // Loss of a network other than the tracked one is ignored, so a secondary network going
        // away does not disturb the room.
        if (closed || !network.equals(current)) return;
        current = null;
        room.networkLost();
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (registered) {
            // The callback is unregistered only if it was registered. An IllegalArgumentException
            // here is ignored.
            try { connectivity.unregisterNetworkCallback(callback); }
            catch (IllegalArgumentException ignored) { }
        }
        room.close();
    }
}
