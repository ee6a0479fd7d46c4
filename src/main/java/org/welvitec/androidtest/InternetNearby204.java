/*
 * Runs one Internet room session, either hosting or joining, by joining a discovery directory,
 * route selection, the room protocol and a UDP network owner. The constructor reads the saved
 * settings and the device identity, then wires directory events to the listener (joiners) or to
 * route targeting (hosts). The network must then be started with start. Listener callbacks run on
 * the callbacks executor and are dropped once close has set the volatile closed flag. Directory
 * updates and joins run as tasks posted to the room.
 */
package org.welvitec.androidtest;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

final class InternetNearby204 implements Closeable {
    /**
     * Hosts bind the fixed PORT so peers can find them. Joiners pass 0, so the system picks a free
     * port.
     */
    private static final int PROTOCOL = 217, PORT = 49387;
    private final boolean hosting;
    private final boolean hasSeeds;
    private final boolean locked;
    private final String player;
    private final Executor callbacks;
    private final LanRoom198.Listener listener;
    private final Directory204 directory;
    private final InternetRoutes204 routes;
    final InternetRoom204 room;
    private final InternetNetwork204 network;
    /**
     * seats starts at -1 so that a first lobby call with a real seat count never matches the
     * cached state and is always published.
     */
    private int seats = -1, capacity;
    private String map;
    private boolean open;
    private volatile boolean closed;

    InternetNearby204(Context context, boolean hosting, String player, String password,
                      Executor callbacks, LanRoom198.Listener listener) throws Exception {
        this.player = player;
        this.hosting = hosting;
        // The password must be non-null. Only whether it is empty is kept here, and it is
        // advertised as the locked flag in lobby.
        locked = !password.isEmpty();
        this.callbacks = callbacks;
        this.listener = listener;
        InternetSettings204 settings = InternetSettings204.read(context);
        KeyPair identity = InternetNetwork204.identity(context);
        List<InetSocketAddress> seeds = settings.seeds();
        hasSeeds = !seeds.isEmpty();
        directory = new Directory204(identity, PROTOCOL, seeds, hosting, hosting,
                new Directory204.Events() {
                    @Override public void found(String host, String map) {
                        found(host, map, false);
                    }
                    @Override public void found(String host, String map, boolean reachable) {
                        // Only a joiner shows rooms to the user. A host ignores found and lost
                        // events from its own directory.
                        if (!hosting) InternetNearby204.this.event(() -> InternetNearby204.this.listener.found(
                                host, map, reachable));
                    }
                    @Override public void lost(String host) {
                        if (!hosting) InternetNearby204.this.event(() -> InternetNearby204.this.listener.lost(host));
                    }
                    @Override public void interest(byte[] room, List<InetSocketAddress> candidates) {
                        InternetNearby204.this.hostInterest(room, candidates);
                    }
                });
        routes = new InternetRoutes204(directory, settings.relay(), settings.credential);
        room = new InternetRoom204(hosting, player, password, identity,
                callbacks, listener, routes);
        network = new InternetNetwork204(context, room, hosting ? PORT : 0);
    }

    void start() throws IOException {
        network.start();
    }

    String initialStatus() {
        if (hosting) return "Hosting Internet room on UDP " + PORT;
        return hasSeeds ? "Looking for Internet rooms"
                : "Choose Internet \u2192 Network setup to enter a friend or seed address.";
    }

    /**
     * closed is checked when the task runs, not when it is queued, so an event queued just before
     * close is still suppressed.
     */
    private void event(Runnable action) {
        callbacks.execute(() -> {
            if (!closed) action.run();
        });
    }

    /**
     * When a peer shows interest in this hosted room, routes are aimed at that peer's candidate
     * addresses under the host's own fingerprint, with no helpers.
     */
    private void hostInterest(byte[] room, List<InetSocketAddress> candidates) {
        if (hosting && !closed) routes.target(directory.fingerprint(), room,
                candidates, Collections.emptyMap());
    }

    /**
     * The call is dropped when nothing differs from the last published state, so repeated
     * identical lobby updates never reach the room or the directory again. The directory update is
     * posted rather than run on the caller's thread.
     */
    synchronized void lobby(String map, int seats, int capacity, boolean open) {
        if (!hosting || closed || Objects.equals(map, this.map) && this.seats == seats
                && this.capacity == capacity && this.open == open) return;
        this.map = map;
        this.seats = seats;
        this.capacity = capacity;
        this.open = open;
        room.lobby(map, seats, capacity, open);
        room.post(() -> directory.lobby(player, map, seats, capacity, open, locked));
    }

    /**
     * Runs entirely as a posted room task. A protected room with a null password only triggers the
     * prompt, so the caller must call join again with a password. Only IOException is turned into
     * a status message.
     */
    void join(String id, String password, LanRoom198.PasswordPrompt199 prompt) {
        room.post(() -> {
            Directory204.Ad ad = directory.find(id);
            if (ad == null || ad.candidates.isEmpty()) {
                event(() -> listener.status("Internet room is no longer reachable. Search again."));
                return;
            }
            if (ad.protectedRoom && password == null) {
                event(() -> prompt.request(id, ad.title, false));
                return;
            }
            try {
                routes.target(ad.id, ad.id, ad.candidates, ad.helpers);
                directory.joinInterest(ad);
                // The room connects to the first candidate address, after routes and join interest
                // have been set up for the whole candidate list.
                room.join(ad.candidates.get(0), ad.id, password, prompt, id, ad.title);
            } catch (IOException error) {
                event(() -> listener.status(error.getMessage()));
            }
        });
    }

    void refresh() {
        room.post(directory::refresh);
    }

    @Override public void close() {
        // The flag is set before the network closes, so events still queued on the executor are
        // discarded.
        closed = true;
        network.close();
    }
}
