/*
 * Runs two simulated devices through the whole nearby flow: meeting, the room, the lockstep match,
 * saving, reloading and leaving. meet pairs them over a loopback socket. After that, each Device
 * feeds its pipe's frames through LocalTransport.Reliable into its RoomMatch, and sends the room's
 * messages back out the same way. Every room call runs on that device's single-thread executor,
 * and await, play and tick drive both rooms until a condition holds on each. The shared clock
 * moves only when the test advances it. A separate test follows the permission and Bluetooth
 * request chain in NativeNearby against a Robolectric activity.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Two devices meet over loopback sockets, the transport that Bluetooth and Wi-Fi Direct hand to
 * LocalTransport. Each device has its own game thread, as NativeSurface's renderer thread is, and
 * its own engine: the engine stand-in, like the real engine, keeps one game per process, so each
 * device swaps its own game state in and out of it under one lock.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMultiplayerTest {
    /**
     * Shared by both devices; each engine call holds this lock while it restores one device's game
     * and saves it back.
     */
    private static final Object ENGINE = new Object();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Starts at 1000 and moves only through addAndGet, so timeouts and credit refills depend on
     * the test alone.
     */
    private final AtomicLong clock = new AtomicLong(1000);
    private Device host, guest;

    @After public void close() {
        for (Device device : new Device[] {host, guest}) if (device != null) {
            device.close();
            // shutdownNow interrupts a game thread that may still be running a task, so a failed
            // test does not leave it behind.
            device.thread.shutdownNow();
        }
    }

    @Test
    public void hostAndGuestMeetPlayInLockstepSaveAndReload() throws Exception {
        // A bare scenario: its dimensions and a terrain of 60000 bytes that compress to two chunks.
        byte[] map = ByteBuffer.allocate(60020).order(ByteOrder.LITTLE_ENDIAN).put("DIM ".getBytes())
                .putInt(4).putShort((short) 64).putShort((short) 64).put("MTXM".getBytes()).putInt(60000).array();
        Random random = new Random(7);
        // A fixed seed keeps the terrain the same on every run, and values from 0 to 3 fill
        // everything after the 20 header bytes.
        for (int i = 20; i < map.length; i++) map[i] = (byte) random.nextInt(4);
        host = new Device(true, "Ann");
        guest = new Device(false, "Bob");
        host.run(() -> {
            host.room.hostSettings(new MatchSetup(true), null);
            host.room.hostMap(map, "Loopback Valley", true);
            return null;
        });
        // Both entries null means both handshakes paired without a password.
        assertArrayEquals(new Throwable[2], meet("", ""));
        assertEquals(host.pair.code(), guest.pair.code());
        assertEquals("Bob", host.pair.name);
        assertEquals("Ann", guest.pair.name);
        await(() -> host.room.ready && guest.room.ready);
        // The guest holds the host's map (cached under its digest) and the host's slots.
        assertEquals("Loopback Valley", guest.read(() -> guest.room.mapName));
        // The cached file is named after the map's digest plus ".chk", and its bytes must equal
        // the host's map.
        assertArrayEquals(map, Files.readAllBytes(new File(guest.maps,
                NearbyProtocol.digest(map) + ".chk").toPath()));
        assertArrayEquals(new String[] {"Ann", "Bob", "", "", "", "", "", ""}, guest.read(() -> guest.room.names));
        // The host is in slot 0 and the guest in slot 1, in line with the names array above.
        assertEquals(1, (int) guest.read(() -> guest.room.localSlot));
        // The guest's race and colour go through the host, which sends the setup back to all.
        guest.run(() -> { guest.room.changeRace(1); return null; });
        await(() -> host.room.ready && guest.room.ready && guest.room.setup.races[1] == 2);
        guest.run(() -> { guest.room.changeColor(1, 5); return null; });
        await(() -> host.room.ready && guest.room.ready && guest.room.setup.colors[1] == 5);

        clock.addAndGet(1000); // the two changes spent the guest's control credit, which refills in time
        guest.run(() -> { guest.room.say("glhf"); return null; });
        await(() -> host.room.chat.contains("Bob: glhf") && guest.room.chat.contains("Bob: glhf"));

        play();
        AtomicReference<byte[]> saved = new AtomicReference<>();
        host.run(() -> { host.room.save(saved::set); return null; });
        // The save finishes only as the rooms advance, so this ticks up to 500 rounds until the
        // callback has stored bytes.
        for (int round = 0; round < 500 && saved.get() == null; round++) tick();
        assertNotNull(saved.get());
        RoomSnapshot snapshot = RoomSnapshot.decode(saved.get());
        assertEquals(0, snapshot.hostSlot);

        host.run(() -> {
            // The host reloads from the same map and its saved setup, and passes the snapshot
            // bytes so the guest resumes rather than starting fresh.
            host.room.reload(map, "Loopback Valley", true, host.room.savedSetup(), saved.get());
            return null;
        });
        await(() -> host.room.ready && guest.room.ready && guest.room.resuming);
        play();
        // The host leaves mid-game: the guest's room stops and its engine hears that the peer left.
        host.run(() -> { host.room.leave(); return null; });
        // peerLeft is read on the guest's thread and polled for up to about 10 seconds.
        for (int wait = 0; wait < 1000 && !guest.read(() -> guest.peerLeft); wait++) Thread.sleep(10);
        assertTrue(guest.read(() -> guest.room.closed && guest.peerLeft));
    }

    @Test
    public void aWrongRoomPasswordIsRefused() throws Exception {
        host = new Device(true, "Ann");
        guest = new Device(false, "Bob");
        // Both sides fail when the passwords differ, so meet returns two throwables instead of
        // nulls.
        Throwable[] refused = meet("secret", "guess");
        assertEquals("Room password was not accepted", refused[0].getMessage());
        // The guest is asked for the password again.
        assertEquals("Room password was not accepted", refused[1].getMessage());
        assertTrue(((RoomWire198.PasswordRequest199) refused[1]).retry);
    }

    @Test
    public void permissionAndBluetoothAnswersReachNativeNearby() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts off so that, after the permission answer, NativeNearby has to ask the
        // user to turn it on.
        shadowOf(adapter).setEnabled(false);
        List<String> statuses = new ArrayList<>();
        NativeNearby nearby = new NativeNearby(activity, new NativeNearby.Listener() {
            @Override public void status(String text) { statuses.add(text); }
            @Override public void found(String id, String label) {}
            @Override public void lost(String id) {}
            @Override public void connected(int id, String label) {}
            @Override public void received(int id, byte[] packet) {}
            @Override public void disconnected(int id) {}
            @Override public void failed(String text) { statuses.add("Failed: " + text); }
        });
        nearby.start(true, "Ann");
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(47, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // An int array of zeros reports every permission as PERMISSION_GRANTED, matching the grant
        // on the shadow application above.
        activity.onRequestPermissionsResult(47, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(48, enable.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Bluetooth on: the host listens for RFCOMM connections and asks to be discoverable.
        ShadowActivity.IntentForResult visible = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49, visible.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.intent.getAction());
        // For a discoverable request, the result code is the number of seconds the device stays
        // visible, so 300 stands for the user agreeing.
        shadowOf(activity).receiveResult(visible.intent, 300, null);
        assertEquals("Hosting as " + NearbyProtocol.name(adapter.getName()) + ". Join from the other devices.",
                statuses.get(statuses.size() - 1));
        nearby.close();
        // Main-looper work delayed up to a second after close runs here, inside the test.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Connects the two devices over loopback and runs the pairing handshake on both at once;
     * returns what each side's handshake threw, the host's first (null where it paired).
     */
    private Throwable[] meet(String hostPassword, String guestPassword) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the one dialled socket,
        // which connects before accept runs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket dialled = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            // Each handshake waits for the other side, so both are submitted before either result
            // is read.
            Future<Object> hosting = host.thread.submit(() -> host.pair(server.accept(), hostPassword));
            Future<Object> joining = guest.thread.submit(() -> guest.pair(dialled, guestPassword));
            return new Throwable[] {thrown(hosting), thrown(joining)};
        }
    }

    /**
     * Gives back the cause a handshake threw, or null when it paired. A handshake still running
     * after 10 seconds makes get throw TimeoutException, which leaves the test.
     */
    private static Throwable thrown(Future<Object> handshake) throws Exception {
        try {
            handshake.get(10, TimeUnit.SECONDS);
            return null;
        } catch (ExecutionException error) {
            return error.getCause();
        }
    }

    /** Starts the game and runs it until both devices have stepped a few lockstep turns. */
    private void play() throws Exception {
        // The countdown goes no further until the clock moves, so it is read at 5, the clock jumps
        // 5000 ms, and one pulse starts the match.
        host.run(() -> { host.room.start(); return null; });
        await(() -> host.room.countdown == 5);
        clock.addAndGet(5000);
        host.run(() -> { host.room.pulse(false); return null; });
        await(() -> host.room.playing && guest.room.playing);
        long hostStart = host.read(host.room::frames), guestStart = guest.read(guest.room::frames);
        // Both devices must step at least 12 frames past where they started; the loop gives up
        // after 500 rounds, and the assertions below then fail.
        for (int round = 0; round < 500 && (host.read(host.room::frames) < hostStart + 12
                || guest.read(guest.room::frames) < guestStart + 12); round++) tick();
        assertFalse(host.read(() -> host.room.closed) || guest.read(() -> guest.room.closed));
        assertTrue(host.read(host.room::frames) >= hostStart + 12);
        assertTrue(guest.read(guest.room::frames) >= guestStart + 12);
    }

    /**
     * Each room advances by 50 on its own thread, and the short sleep lets the pipe threads
     * deliver frames between rounds.
     */
    private void tick() throws Exception {
        host.run(() -> { host.room.tick(50); return null; });
        guest.run(() -> { guest.room.tick(50); return null; });
        Thread.sleep(2);
    }

    /**
     * The condition runs on each device's thread, every 10 ms for up to about 10 seconds; a closed
     * room fails at once with both statuses.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int wait = 0; wait < 1000; wait++) {
            if (host.read(condition) && guest.read(condition)) return;
            assertFalse(host.room.status + " / " + guest.room.status,
                    host.read(() -> host.room.closed) || guest.read(() -> guest.room.closed));
            Thread.sleep(10);
        }
        fail("Timed out: " + host.room.status + " / " + guest.room.status);
    }

    /** One device: its game thread, its room, the transport to the other device and its engine. */
    private final class Device implements RoomMatch.Engine, RoomMatch.Link, LocalTransport.StreamListener {
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        final File maps;
        final RoomMatch room;
        final LocalTransport.Reliable reliable;
        final int peer;
        LocalTransport.Pair pair;
        LocalTransport.Pipe pipe;
        byte[] state;
        boolean peerLeft;

        Device(boolean hosting, String name) throws IOException {
            maps = folder.newFolder();
            // peer is the room's id for the other device: the host sees the guest as 1, and the
            // guest sees the host as 0.
            peer = hosting ? 1 : 0;
            room = new RoomMatch(hosting, 1, name, this, this, new NearbyMapCache(maps), clock::get);
            // Messages that Reliable delivers in order go to the room as coming from peer.
            reliable = new LocalTransport.Reliable(bytes -> room.receive(peer, bytes));
        }

        <T> T read(Callable<T> value) throws Exception { return thread.submit(value).get(); }
        void run(Callable<Object> action) throws Exception { thread.submit(action).get(); }

        Object pair(Socket socket, String password) throws Exception {
            // The handshake yields the other device's name and the shared secret that the pipe is
            // built with.
            pair = RoomWire198.paired(socket.getInputStream(), socket.getOutputStream(), room.host,
                    room.name, false, password);
            pipe = new LocalTransport.Pipe(socket.getInputStream(), socket.getOutputStream(), socket,
                    pair.secret, room.host, thread, this);
            // The pipe is attached as link 0 at the current time before it starts, so frames it
            // hands to frame() find the reliable channel ready.
            reliable.attach(0, pipe, clock.get());
            pipe.start();
            room.connected(peer, pair.name);
            return null;
        }

        /**
         * A frame that Reliable rejects fails the whole room with the error's message.
         */
        @Override public void frame(LocalTransport.Frame frame) {
            try { reliable.receive(0, frame, clock.get()); }
            catch (IOException error) { room.fail(error.getMessage()); }
        }
        @Override public void ended() { room.disconnected(peer); }
        /**
         * The id is not used: every message goes through the single reliable link.
         */
        @Override public void send(int id, byte[] message) {
            try { reliable.send(message, clock.get()); }
            catch (IOException error) { room.fail(error.getMessage()); }
        }
        @Override public void drop(int id) { pipe.close(); }
        @Override public void close() { if (pipe != null) pipe.close(); }

        /** Runs an engine call on this device's own game in the one engine. */
        private void use() { if (state != null) NativeBridge.multiplayerRestore(state); }
        private void keep() { state = NativeBridge.multiplayerSave(); }

        @Override public long[] prepare(byte[] map, MatchSetup setup, int slot, boolean expansion) throws Exception {
            // The map bytes are written to a file in this device's map folder, because the engine
            // opens the map by path.
            File file = NativeData.nearbyMap(map, maps);
            synchronized (ENGINE) {
                NativeBridge.open(3, file.getPath());
                long[] started = NativeBridge.configuredInit(slot, setup.races, setup.controllers,
                        setup.difficulty, expansion, setup.freeForAll, true, setup.teams, setup.teamGame,
                        setup.heroMode, setup.useMapSettings, setup.colors, null, 0,
                        setup.nativeEudTiming(), setup.nativeEudOptions109(), setup.matchOptions113, false);
                // The freshly started game is saved at once, so the next call on this device
                // restores it rather than the other device's game.
                keep();
                return started;
            }
        }
        @Override public void restore(byte[] snapshot) {
            // The given snapshot replaces this device's stored state through the engine, without
            // first loading the old one.
            synchronized (ENGINE) { NativeBridge.multiplayerRestore(snapshot); keep(); }
        }
        @Override public void apply(byte[][] commands) {
            synchronized (ENGINE) { use(); NativeBridge.multiplayerApplyAll(commands); keep(); }
        }
        @Override public void step() {
            synchronized (ENGINE) { use(); NativeBridge.multiplayerStep(); keep(); }
        }
        @Override public long hash() {
            synchronized (ENGINE) { use(); return NativeBridge.multiplayerHash(); }
        }
        @Override public byte[] collect() {
            synchronized (ENGINE) { use(); return NativeBridge.multiplayerCollect(); }
        }
        @Override public byte[] snapshot() {
            synchronized (ENGINE) { use(); return NativeBridge.multiplayerSave(); }
        }
        @Override public void countdown(int seconds) {}
        @Override public void started() {}
        /**
         * ended is set only when the room stops, and the host-leaving step in the first test polls
         * for it.
         */
        @Override public void stopped(String reason, boolean ended) { peerLeft = ended; }
        @Override public void reloading() {}
    }
}
