/*
 * Runs one local multiplayer session over one of three transports: a LAN room, Bluetooth RFCOMM,
 * or Bluetooth with an optional Wi-Fi Direct upgrade. Public entry points post to the main looper,
 * and nearly all session state is read and changed there. Blocking socket work runs on daemon
 * worker threads, which post their results back to the main looper. A Bluetooth peer is admitted
 * only after a cryptographic handshake and a code confirmation on both devices. Game bytes then
 * flow through a per-peer reliable channel that can switch between the Bluetooth route and the
 * Wi-Fi route. The static current instance makes sure only one session is live at a time.
 */
package org.welvitec.androidtest;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

final class NativeNearby {
  /**
   * Connection kinds returned by preferred199 and checked by supportsConnection200.
   */
  static final int BLUETOOTH199 = 0;
  static final int DIRECT199 = 1;
  static final int LAN199 = 2;

  interface Listener extends LanRoom198.Listener {}

  private static final UUID SERVICE =
      UUID.fromString("aa63bcf4-18b1-4de9-a091-91513648cd87");
  /**
   * The one live session; live() is false for any instance that is not current, so callbacks from
   * a replaced session do nothing.
   */
  private static NativeNearby current;

  private final MainActivity activity;
  private final Listener listener;
  /**
   * Set only for ordinary LAN rooms; when it is non-null, send, drop, join, refresh and
   * diagnostics all delegate to it and skip the Bluetooth path.
   */
  private volatile LanRoom198 lan198;
  private volatile boolean ordinaryLan198;
  private volatile String roomPassword198 = "";
  /**
   * Shared by the Bluetooth and Wi-Fi accept loops to rate-limit or refuse connections by remote
   * address and time.
   */
  private final RoomWire198.Admission admission198 =
      new RoomWire198.Admission();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Caps concurrent Wi-Fi beacon handshakes at eight, so slow or silent sockets cannot pile up
   * threads.
   */
  private final Semaphore wifiHandshakes = new Semaphore(8);
  /**
   * Concurrent because worker threads add peers and read them while the main looper removes them;
   * host peers get ids from nextId, and the single guest-side peer always uses id 0.
   */
  private final Map<Integer, Peer> peers = new ConcurrentHashMap<>();
  /**
   * Every socket and server that dispose() must close; also used as the lock for wifiResources.
   */
  private final ArrayList<Closeable> resources = new ArrayList<>();
  private final ArrayList<Closeable> wifiResources = new ArrayList<>();
  /**
   * Discovered hosts keyed by Bluetooth address, kept in discovery order and capped at 64 entries
   * by found().
   */
  private final LinkedHashMap<String, BluetoothDevice> devices =
      new LinkedHashMap<>();
  /**
   * Peers waiting for the code-match dialog; showConfirmation() shows them one at a time.
   */
  private final ArrayDeque<Peer> confirmations = new ArrayDeque<>();
  private final AtomicInteger nextId = new AtomicInteger(1);
  private WifiP2pManager wifi;
  private WifiP2pManager.Channel channel;
  private BluetoothAdapter bluetooth;
  private AlertDialog pairing;
  private AlertDialog passwordDialog199;
  private Peer confirming;
  private String player;
  private String ssid;
  private String password;
  /**
   * Elapsed-realtime moment after which pulse() gives up on forming a Wi-Fi Direct link.
   */
  private long wifiDeadline;
  private long lastPing;
  private boolean hosting;
  private boolean connecting;
  private boolean started;
  private boolean waitingPermissions;
  private boolean waitingBluetooth;
  private boolean wifiConnecting;
  /**
   * Once true it is never reset, so Wi-Fi Direct is attempted at most once per session and
   * Bluetooth carries everything afterwards.
   */
  private volatile boolean wifiStopped;
  private boolean wifiAllowed;
  private boolean wantWifi = true;
  private volatile boolean closed;
  /**
   * Set by close() right away so live() turns false while already-posted work drains; closed
   * follows when dispose() runs.
   */
  private volatile boolean closing;
  /**
   * Wi-Fi server port: the host learns it from listenWifi, and the guest receives it in the
   * invitation; zero means no server is bound yet.
   */
  private int port;
  /**
   * Counts successful discovery starts; the receiver stops automatic rescans after eight, and
   * refresh() resets it to zero.
   */
  private int scanRounds;
  private boolean registered;
  private volatile String diagnostic = "Not started";
  private volatile String lastRadioError = "";
  private volatile Network remasteredNetwork;
  private volatile RemasteredLanBrowser200 remasteredBrowser200;
  private android.net.wifi.WifiManager.MulticastLock remasteredLock200;

  NativeNearby(MainActivity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  // The network Remastered discovery runs on, while it is still Wi-Fi or
  // Ethernet.
  Network remasteredNetwork200() {
    // A network captured at browser start may later change transport, so its capabilities are
    // checked again on each call instead of trusting the cached value.
    Network network = remasteredNetwork;
    if (network == null || closed || closing) return null;
    try {
      ConnectivityManager connectivity =
          activity.getSystemService(ConnectivityManager.class);
      NetworkCapabilities capabilities = connectivity == null ? null :
          connectivity.getNetworkCapabilities(network);
      return capabilities != null && (capabilities.hasTransport(
              NetworkCapabilities.TRANSPORT_WIFI) ||
          capabilities.hasTransport(
              NetworkCapabilities.TRANSPORT_ETHERNET))
          ? network : null;
    } catch (SecurityException ignored) {
      return null;
    }
  }

  RemasteredMdns200.Room remasteredRoom200(String id) {
    RemasteredLanBrowser200 browser = remasteredBrowser200;
    return browser == null ? null : browser.find(id);
  }

  /**
   * Must be called before start(): start() reads ordinaryLan198, and startLan198 and the host
   * handshake read the password.
   */
  void roomOptions198(boolean ordinaryLan, String password) {
    ordinaryLan198 = ordinaryLan;
    roomPassword198 = password;
  }

  void lobby198(String status, int players, int capacity, boolean started) {
    LanRoom198 room = lan198;
    if (room != null) room.lobby(status, players, capacity, started);
  }

  void query198(String id) {
    LanRoom198 room = lan198;
    if (room != null) {
      try { room.query(id); }
      catch (IOException e) { listener.status(e.getMessage()); }
    }
  }

  /**
   * Per-remote state. pipes and sockets198 are indexed by route, with 0 for Bluetooth and 1 for
   * Wi-Fi Direct. The flags are changed only on the main looper.
   */
  private final class Peer {
    final int id;
    final LocalTransport.Reliable reliable;
    volatile LocalTransport.Pair pair;
    final Closeable[] sockets198 = new Closeable[2];
    final LocalTransport.Pipe[] pipes = new LocalTransport.Pipe[2];
    volatile String stage = "Connecting Bluetooth";
    boolean accepted;
    boolean removed;
    boolean wifiInvited;
    boolean confirmed;
    boolean peerConfirmed;

    Peer(int id) {
      this.id = id;
      // Reliable delivers in-order payloads from either route; they are passed on only once
      // pairing is fully accepted and the peer has not been removed.
      this.reliable = new LocalTransport.Reliable(bytes -> {
        if (accepted && !removed && live()) listener.received(id, bytes);
      });
    }
  }

  private static InterfaceAddress lanInterface199(MainActivity activity,
      Network[] selected) throws Exception {
    // Returns the first Wi-Fi or Ethernet network whose interface is up and has an IPv4 address
    // with a broadcast address, and writes that network into selected[0] when an array is given.
    // An interface with only IPv6 or point-to-point addresses is skipped.
    ConnectivityManager connectivity =
        activity.getSystemService(ConnectivityManager.class);
    if (connectivity == null) return null;
    // Accept Wi-Fi and Ethernet adapters that have an IPv4 broadcast address.
    for (Network remote : connectivity.getAllNetworks()) {
      NetworkCapabilities local = connectivity.getNetworkCapabilities(remote);
      if (local == null || (!local.hasTransport(
          NetworkCapabilities.TRANSPORT_WIFI) &&
          !local.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
      LinkProperties properties = connectivity.getLinkProperties(remote);
      if (properties == null || properties.getInterfaceName() == null) continue;
      NetworkInterface nif = NetworkInterface.getByName(
          properties.getInterfaceName());
      if (nif == null || !nif.isUp()) continue;
      for (InterfaceAddress address : nif.getInterfaceAddresses()) {
        if (address.getAddress() instanceof Inet4Address &&
            address.getBroadcast() != null) {
          if (selected != null) selected[0] = remote;
          return address;
        }
      }
    }
    return null;
  }

  /**
   * Order of preference: any usable LAN interface wins. Without a Bluetooth feature, LAN is still
   * returned as the only option. On API 29+ with Wi-Fi Direct it returns DIRECT199, otherwise
   * BLUETOOTH199. Errors while probing interfaces just fall through to the feature checks.
   */
  static int preferred199(MainActivity activity) {
    try {
      if (lanInterface199(activity, null) != null) return LAN199;
    } catch (Exception ignored) {
    }
    PackageManager packages = activity.getPackageManager();
    if (!packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return LAN199;
    return Build.VERSION.SDK_INT >= 29 &&
        packages.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) ? DIRECT199 : BLUETOOTH199;
  }

  /**
   * LAN is always reported as supported, even when no network is connected right now; both radio
   * modes need Bluetooth, and DIRECT199 also needs API 29 and Wi-Fi Direct.
   */
  static boolean supportsConnection200(MainActivity activity, int connection) {
    if (connection == LAN199) return true;
    if (connection != DIRECT199 && connection != BLUETOOTH199) return false;
    PackageManager packages = activity.getPackageManager();
    return packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
        (connection == BLUETOOTH199 || Build.VERSION.SDK_INT >= 29 &&
            packages.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT));
  }

  private void startLan198() throws Exception {
    Network[] id = new Network[1];
    // id[0] receives the chosen Network so the guest browser can bind its sockets to that same
    // network.
    InterfaceAddress address = lanInterface199(activity, id);
    if (address == null) {
      throw new IOException("Connect to Wi-Fi or Ethernet first");
    }
    // Callbacks from the room are executed through main.post, so its listener events run on the
    // main looper like the rest of this class.
    lan198 = new LanRoom198(hosting, address.getAddress(),
        address.getBroadcast(), address.getNetworkPrefixLength(),
        49382, player, roomPassword198,
        runnable -> main.post(runnable), listener);
    lan198.start();
    // started is set only after lan198.start() returns; if it throws, start() reports the failure
    // and started stays false.
    started = true;
    // Guests also browse for Remastered PC rooms on the same network.
    if (!hosting) startRemasteredBrowser200(address, id[0]);
  }

  private void startRemasteredBrowser200(InterfaceAddress local,
      Network network) {
    try {
      ConnectivityManager connectivity =
          activity.getSystemService(ConnectivityManager.class);
      // The multicast lock is taken only on Wi-Fi; it is non-reference-counted, so one release()
      // in stopRemasteredBrowser200 fully frees it.
      NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
          network);
      if (capabilities != null && capabilities.hasTransport(
          NetworkCapabilities.TRANSPORT_WIFI)) {
        android.net.wifi.WifiManager wifiManager =
            activity.getApplicationContext().getSystemService(
                android.net.wifi.WifiManager.class);
        if (wifiManager != null) {
          remasteredLock200 = wifiManager.createMulticastLock(
              "StarDroid:RemasteredRooms");
          remasteredLock200.setReferenceCounted(false);
          remasteredLock200.acquire();
        }
      }
      remasteredNetwork = network;
      // Browser sockets are bound to the chosen network through network::bindSocket, and its
      // events are posted to the main looper.
      remasteredBrowser200 = new RemasteredLanBrowser200(local,
          network::bindSocket, runnable -> main.post(runnable),
          new RemasteredLanBrowser200.Listener() {
            public void found(RemasteredMdns200.Room room) {
              if (live()) listener.found(room.id,
                  PortText.text("Remastered PC") + " · " + room.title());
            }

            public void lost(String id) {
              if (live()) listener.lost(id);
            }

            // When the browser ends by itself, the lock and the network reference are released
            // just as they would be on an explicit stop.
            public void ended() {
              stopRemasteredBrowser200();
            }
          });
      remasteredBrowser200.start();
    } catch (RuntimeException ignored) {
      // Remastered discovery is optional; errors here do not block LAN play.
      stopRemasteredBrowser200();
    }
  }

  /**
   * Posted, so it is safe to call from browser callbacks or from dispose(); the cleanup always
   * runs on the main looper.
   */
  void stopRemasteredBrowser200() {
    main.post(() -> {
      remasteredNetwork = null;
      if (remasteredBrowser200 != null) {
        remasteredBrowser200.close();
        remasteredBrowser200 = null;
      }
      if (remasteredLock200 != null) {
        if (remasteredLock200.isHeld()) remasteredLock200.release();
        remasteredLock200 = null;
      }
    });
  }

  void useWifi(boolean wifi) {
    wantWifi = wifi;
  }

  /**
   * Example summary line for two accepted peers, one of them on Wi-Fi, with three unacknowledged
   * packets: "2 devices, 1 Wi-Fi links, 3 packets awaiting acknowledgement".
   */
  String diagnostics() {
    if (lan198 != null) return lan198.diagnostics();
    StringBuilder text = new StringBuilder("Local transport: ")
        .append(diagnostic);
    int accepted = 0;
    int wifiLinks = 0;
    int pending = 0;
    for (Peer peer : peers.values()) {
      if (peer.accepted) accepted++;
      if (peer.pipes[1] != null) wifiLinks++;
      pending += peer.reliable.pending();
      LocalTransport.Pair pair = peer.pair;
      // Peers that have not finished the handshake have no pair yet, so they are listed as "Device
      // <id>".
      text.append('\n').append(pair == null ? "Device " + peer.id :
          pair.name).append(" — ").append(peer.stage);
    }
    text.append('\n').append(accepted).append(" devices, ")
        .append(wifiLinks).append(" Wi-Fi links, ")
        .append(pending).append(" packets awaiting acknowledgement");
    if (!lastRadioError.isEmpty()) {
      text.append("\nLast transport error: ").append(lastRadioError);
    }
    return text.toString();
  }

  /**
   * Registered in begin() and unregistered in dispose(); it ignores every broadcast once this
   * session is no longer live.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (!live()) return;
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        found(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // Android discovery runs for a limited time; the guest rescans 1.5 s after each round, for
        // up to eight counted rounds, unless a join is already in progress.
        if (scanRounds < 8 && !connecting) {
          main.postDelayed(NativeNearby.this::scan, 1500);
        }
      } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        pollWifi();
      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
          intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) ==
              BluetoothAdapter.STATE_OFF) {
        // Turning Bluetooth off drops route 0 on every peer; a peer that still has a Wi-Fi route
        // stays connected. With no peers at all, the session fails.
        for (Peer peer : peers.values()) lost(peer, 0);
        if (peers.isEmpty()) fail("Bluetooth was turned off", null);
      }
    }
  };

  /**
   * Monotonic clock, so time-outs and keepalives are not affected when the wall clock changes.
   */
  private long now() { return SystemClock.elapsedRealtime(); }

  private boolean live() {
    return !closed && !closing && current == this;
  }

  private void status(String text) {
    diagnostic = text;
    if (live()) listener.status(text);
  }

  private boolean allowed(String permission) {
    return activity.checkSelfPermission(permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Ignored while a previous start is waiting for permissions or for Bluetooth, or has already
   * started; any older current session is disposed before this one claims current.
   */
  void start(boolean host, String playerName) {
    main.post(() -> {
      if (closed || closing || waitingPermissions ||
          waitingBluetooth || started) return;
      if (current != null && current != this) current.dispose();
      current = this;
      hosting = host;
      // The player name is normalised once here and reused by the LAN room and by every handshake.
      player = NearbyProtocol.name(playerName);
      try {
        // LAN rooms skip Bluetooth and Wi-Fi Direct entirely.
        if (ordinaryLan198) {
          startLan198();
          return;
        }
        // Missing permissions depend on the API level and on whether Wi-Fi Direct is wanted; when
        // some are missing, the flow stops here and resumes through permissions().
        String[] needed = LocalPermissions.missing(Build.VERSION.SDK_INT,
            wantWifi, this::allowed);
        if (needed.length > 0) {
          waitingPermissions = true;
          activity.requestNearbyPermissions(this, needed);
        } else {
          permissions();
        }
      } catch (Exception error) {
        fail(ordinaryLan198 ? "LAN unavailable: " + error.getMessage() :
            "Could not start local multiplayer", error);
      }
    });
  }

  /**
   * Second step of start-up. It runs either right away or after the activity's permission request,
   * checks Bluetooth permission, then either asks for Bluetooth to be turned on or calls begin().
   */
  void permissions() {
    if (!live() || started || waitingBluetooth) return;
    waitingPermissions = false;
    if (!LocalPermissions.bluetoothAllowed(Build.VERSION.SDK_INT,
        this::allowed)) {
      fail(Build.VERSION.SDK_INT >= 31 ?
          "Allow Nearby devices permission, then try again" :
          "Allow precise Location permission for Android's Bluetooth discovery, then try again",
          null);
      return;
    }
    try {
      BluetoothManager manager =
          activity.getSystemService(BluetoothManager.class);
      bluetooth = manager == null ? null : manager.getAdapter();
      if (bluetooth == null) {
        fail("This device does not support Bluetooth", null);
      } else if (!bluetooth.isEnabled()) {
        waitingBluetooth = true;
        status("Turn on Bluetooth to connect");
        activity.requestNearbyBluetooth(this, false);
      } else {
        begin();
      }
    } catch (Exception error) {
      fail("Could not start Bluetooth", error);
    }
  }

  /**
   * host is the flag passed to requestNearbyBluetooth. When it is false (the enable request),
   * permissions() runs again and now reaches begin(). When it is true, the server is already
   * listening and only the status changes.
   */
  void bluetoothResult(boolean host, boolean enabled) {
    if (!live()) return;
    waitingBluetooth = false;
    if (!enabled) {
      fail(host ? "Allow the host device to be visible, then host again" :
          "Bluetooth was not enabled", null);
    } else {
      try {
        if (host) status("Hosting as " +
            NearbyProtocol.name(bluetooth.getName()) +
            ". Join from the other devices.");
        else permissions();
      } catch (SecurityException error) {
        fail("Bluetooth permission was removed", error);
      }
    }
  }

  private void begin() {
    // started is set first so a second call, such as a repeated bluetoothResult, cannot register
    // the receiver or open a server twice.
    if (!live() || started) return;
    started = true;
    try {
      android.net.wifi.WifiManager wifiManager =
          activity.getApplicationContext().getSystemService(
              android.net.wifi.WifiManager.class);
      // Wi-Fi Direct is offered in the handshake only when the user wants it, the device is on API
      // 29+, Wi-Fi is on, the feature exists and its permissions are granted; the remote side must
      // also agree, as checked in ready().
      wifiAllowed = wantWifi && Build.VERSION.SDK_INT >= 29 &&
          wifiManager != null && wifiManager.isWifiEnabled() &&
          activity.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_WIFI_DIRECT) &&
          LocalPermissions.wifiAllowed(Build.VERSION.SDK_INT, wantWifi,
              this::allowed);
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
      if (Build.VERSION.SDK_INT >= 33)
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      else activity.registerReceiver(receiver, filter);
      // Recorded so dispose() unregisters only a receiver that was actually registered.
      registered = true;
      if (hosting) {
        BluetoothServerSocket server =
            bluetooth.listenUsingRfcommWithServiceRecord("StarDroid Nearby", SERVICE);
        track(server, false);
        // Accept loop on its own thread: each accepted socket gets a fresh Peer and its own
        // handshake thread, so one slow device does not hold up the others.
        worker(() -> {
          try {
            while (!closed && !closing) {
              BluetoothSocket socket = server.accept();
              // Another thread can mark this generation closed after accept()
              // returns but before track() runs.  A kernel-accepted socket
              // in that window must be closed by the acceptor itself.
              if (!track(socket, false)) return;
              // Admit at most eleven peers, each subject to the room's
              // admission check.
              if (peers.size() >= 11 ||
                  !admission198.allow(
                      socket.getRemoteDevice().getAddress(), now())) {
                socket.close();
                // A rejected socket was already tracked above, so it is untracked again to keep
                // resources from growing.
                untrack198(socket);
                continue;
              }
              Peer peer = new Peer(nextId.getAndIncrement());
              peers.put(peer.id, peer);
              handshakeWorker(peer, socket);
            }
          } catch (Exception error) {
            main.post(() -> {
              if (live()) fail("Bluetooth hosting stopped", error);
            });
          }
        });
        // Called only after the server socket is listening, so devices can already connect once
        // the request completes.
        activity.requestNearbyBluetooth(this, true);
      } else {
        // Bonded devices are listed right away; found() filters them the same way it filters
        // discovery results.
        for (BluetoothDevice device : bluetooth.getBondedDevices()) found(device);
        scan();
      }
      // Starts the one-second pulse loop, which keeps re-posting itself while the session is live.
      main.postDelayed(this::pulse, 1000);
    } catch (Exception error) {
      fail("Could not start local discovery", error);
    }
  }

  private void scan() {
    if (!live() || hosting || connecting) return;
    try {
      if (bluetooth.isDiscovering()) return;
      // Only a discovery that really started counts toward the eight-round limit.
      boolean started = bluetooth.startDiscovery();
      if (started) scanRounds++;
      status(started ? "Select the host device. Accept Android's pairing request on each device." :
          "Cannot scan. Check Bluetooth and Location in Android settings, then retry.");
    } catch (Exception error) {
      fail("Could not search for nearby devices", error);
    }
  }

  void refresh() {
    main.post(() -> {
      if (!live()) return;
      if (lan198 != null) {
        lan198.refresh();
        RemasteredLanBrowser200 browser = remasteredBrowser200;
        if (browser != null) browser.refresh();
      }  else if (hosting) activity.requestNearbyBluetooth(this, true);
      else if (!connecting) {
        scanRounds = 0;
        scan();
      }
    });
  }

  /**
   * Keeps devices whose major class is unknown, uncategorized, phone or computer and that have a
   * non-blank name. A device already in the map is updated even when the map holds 64 entries.
   */
  private void found(BluetoothDevice device) {
    if (!live() || hosting || connecting || device == null) return;
    try {
      BluetoothClass classes = device.getBluetoothClass();
      int major = classes == null ? 0 : classes.getMajorDeviceClass();
      if (major != 0 && major != BluetoothClass.Device.Major.UNCATEGORIZED &&
          major != BluetoothClass.Device.Major.PHONE &&
          major != BluetoothClass.Device.Major.COMPUTER) return;
      String name = device.getName();
      if (name == null || name.trim().isEmpty()) return;
      if (devices.size() >= 64 && !devices.containsKey(device.getAddress())) return;
      devices.put(device.getAddress(), device);
      listener.found(device.getAddress(), NearbyProtocol.name(name));
    } catch (SecurityException error) {
      fail("Bluetooth permission was removed", error);
    }
  }

  void join(String address) {
    main.post(() -> join199(address, null));
  }

  /**
   * Guards every join: a guest only, not mid-connection, no password dialog open, and discovery
   * already started. Bluetooth permission is checked again because it can be revoked while the
   * list is shown.
   */
  private boolean guestJoinReady199() {
    if (!live() || hosting || connecting ||
        passwordDialog199 != null) return false;
    if (!started) {
      status("Wait for discovery to finish starting.");
      return false;
    }
    if (lan198 == null && !LocalPermissions.bluetoothAllowed(
        Build.VERSION.SDK_INT, this::allowed)) {
      fail("Allow Bluetooth discovery permission, then join again.", null);
      return false;
    }
    return true;
  }

  private void join199(String address, String password) {
    if (!guestJoinReady199()) return;
    if (lan198 != null) {
      // Remastered rooms are not joined through the LAN room.
      if (!RemasteredMdns200.isRoomId(address)) {
        // LAN joins that need a password call requestPassword199 again, so the same dialog path
        // serves LAN and Bluetooth rooms.
        lan198.join(address, password, this::requestPassword199);
      }
      return;
    }
    BluetoothDevice device = devices.get(address);
    if (device == null) {
      status("This host is no longer available. Search again.");
      return;
    }
    try {
      String name = NearbyProtocol.name(device.getName());
      // connecting blocks scanning, more device results and other joins until remove() clears it
      // for this guest.
      connecting = true;
      // Discovery is cancelled before connecting, because an active scan slows down RFCOMM
      // connections.
      bluetooth.cancelDiscovery();
      status("Connecting. Accept Android's pairing request on both devices.");
      BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE);
      if (!track(socket, false)) return;
      Peer guest = new Peer(0);
      peers.put(0, guest);
      // A 45-second limit on the whole connect-and-handshake; it does nothing once pair is set,
      // because the 120-second confirmation limit in handshake() takes over.
      main.postDelayed(() -> {
        if (!live() || guest.removed || guest.pair != null) return;
        try { socket.close(); } catch (Exception ignored) {}
        reject(guest, guest.stage + " timed out");
      }, 45000);
      worker(() -> {
        try { socket.connect(); handshake(guest, socket, password); }
        catch (Exception error) {
          try { socket.close(); } catch (IOException ignored) {}
          untrack198(socket);
          main.post(() -> {
            if (!live() || guest.removed) return;
            // The host asked for a password: the half-open peer is removed without failing the
            // session, and the user is asked for a password, with retry marking a wrong one;
            // join199 then runs again with it.
            if (error instanceof RoomWire198.PasswordRequest199) {
              remove(guest, false);
              requestPassword199(address, name,
                  ((RoomWire198.PasswordRequest199) error).retry);
            } else if (error instanceof RoomWire198.PasswordException) {
              remove(guest, false);
              status("Room protection changed. Select the host and join again.");
            } else {
              reject(guest, guest.stage + " failed (" +
                  error.getClass().getSimpleName() + ")");
            }
          });
        }
      });
    } catch (Exception error) {
      fail("Could not open Bluetooth connection", error);
    }
  }

  /**
   * id is passed back to join199 unchanged; room is only shown in the message. The dialog is not
   * shown when the activity is finishing or destroyed, or when another password dialog is open.
   */
  private void requestPassword199(String id, String room, boolean retry) {
    if (!live() || hosting || passwordDialog199 != null ||
        activity.isFinishing() || activity.isDestroyed()) return;
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setSaveEnabled(false);
    input.setInputType(InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Input is capped at 64 characters, and saving its state is disabled so the typed password is
    // not kept in saved instance state.
    input.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(64)});
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(PortText.text("Room password"))
        .setMessage(PortText.text(retry ?
            "Incorrect password. Try again for %s." : "Enter the password for %s.")
            .replace("%s", room))
        .setView(input)
        .setPositiveButton(PortText.text("Join"), null)
        .setNegativeButton(PortText.text("Cancel"), (d, button) ->
            status(PortText.text("Join cancelled. Select a host.")))
        .setOnCancelListener(d -> status(
            PortText.text("Join cancelled. Select a host.")))
        .create();
    passwordDialog199 = dialog;
    dialog.setOnDismissListener(d -> {
      if (passwordDialog199 == dialog) passwordDialog199 = null;
    });
    // The positive button's click handler is replaced after show(), so an empty entry can show an
    // error without closing the dialog, which a builder button would do automatically.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          if (!live() || passwordDialog199 != dialog) return;
          String field = input.getText().toString();
          if (field.isEmpty()) {
            input.setError(PortText.text("Enter the room password"));
            return;
          }
          // The field is cleared before join199, because guestJoinReady199 refuses while
          // passwordDialog199 is non-null.
          passwordDialog199 = null;
          dialog.dismiss();
          join199(id, field);
        }));
    dialog.show();
  }

  private void handshakeWorker(Peer peer, BluetoothSocket socket) {
    // The 45-second pairing limit is scheduled from the main looper; this method is called on the
    // accept thread.
    main.post(() -> main.postDelayed(() -> {
      if (!live() || peer.removed || peer.pair != null) return;
      try { socket.close(); } catch (Exception ignored) {}
      reject(peer, "Pairing timed out");
    }, 45000));
    worker(() -> {
      try { handshake(peer, socket, roomPassword198); }
      catch (Exception error) {
        try { socket.close(); } catch (Exception ignored) {}
        untrack198(socket);
        main.post(() -> {
          // A guest that needs the password only causes a quiet removal here; it will come back on
          // a new connection with a password.
          if (error instanceof RoomWire198.PasswordRequest199) {
            remove(peer, false);
          } else {
            reject(peer, "Could not pair this device or room password was not accepted");
          }
        });
      }
    });
  }

  /**
   * Runs on a worker thread and blocks on socket I/O. RoomWire198.paired exchanges identities and
   * the room password and returns the shared secret, the display name, the comparison code and
   * whether the peer accepts Wi-Fi. A failure is thrown to the caller.
   */
  private void handshake(Peer peer, BluetoothSocket socket,
      String password) throws Exception {
    peer.stage = "Verifying secure Bluetooth handshake";
    LocalTransport.Pair pair = RoomWire198.paired(socket.getInputStream(),
        socket.getOutputStream(), hosting, player, wifiAllowed, password);
    LocalTransport.Pipe pipe = makePipe(peer, 0, socket.getInputStream(),
        socket.getOutputStream(), socket, pair.secret);
    // The pipe is built off the main looper but installed on it. If the peer was removed or the
    // session closed meanwhile, the new pipe is closed here so the socket is not left open.
    main.post(() -> {
      if (!live() || peer.removed) {
        pipe.close();
        return;
      }
      try {
        peer.sockets198[0] = socket;
        peer.pair = pair;
        peer.stage = "Awaiting pairing confirmation";
        peer.pipes[0] = pipe;
        // Attaching before start() ensures the first frame read from route 0 already finds the
        // route registered in reliable.
        peer.reliable.attach(0, pipe, now());
        pipe.start();
        bluetooth.cancelDiscovery();
        confirmations.add(peer);
        showConfirmation();
        // The user has 120 seconds to compare codes before the peer is rejected.
        main.postDelayed(() -> {
          if (live() && !peer.removed && !peer.accepted) {
            reject(peer, "Pairing confirmation timed out");
          }
        }, 120000);
      } catch (Exception error) {
        reject(peer, "Could not verify this connection");
      }
    });
  }

  /**
   * Shows at most one code-match dialog at a time. Closing a dialog calls this again for the next
   * queued peer, and removed peers are skipped by recursion.
   */
  private void showConfirmation() {
    if (!live() || pairing != null) return;
    Peer peer = confirmations.poll();
    if (peer == null) return;
    if (peer.removed) { showConfirmation(); return; }
    confirming = peer;
    try {
      pairing = new AlertDialog.Builder(activity)
          .setTitle("Connect to " + peer.pair.name)
          .setMessage("Check that the two devices show this code:\n\n" +
              peer.pair.code())
          .setPositiveButton("Codes match", (d, button) -> {
            // The local confirmation is sent to the peer as control byte 1; ready() proceeds only
            // after the peer's own byte 1 has also arrived in receive().
            peer.confirmed = true;
            control(peer, new byte[]{1});
            ready(peer);
          })
          .setNegativeButton("Cancel",
              (d, button) -> reject(peer, "Connection cancelled"))
          .setOnCancelListener(d -> reject(peer, "Connection cancelled"))
          .create();
      pairing.setOnDismissListener(d -> {
        pairing = null;
        confirming = null;
        showConfirmation();
      });
      pairing.show();
    } catch (Exception error) {
      pairing = null;
      confirming = null;
      reject(peer, "Could not verify this connection");
      showConfirmation();
    }
  }

  /**
   * Builds a pipe for one route of a peer. Its frames and end-of-stream events are posted to the
   * main looper and routed through receive() and lost() with the route number.
   */
  private LocalTransport.Pipe makePipe(Peer peer, int route,
      InputStream input, OutputStream output, Closeable closeable,
      byte[] secret) throws Exception {
    return new LocalTransport.Pipe(input, output, closeable, secret, hosting,
        runnable -> main.post(runnable), new LocalTransport.StreamListener() {
      @Override public void frame(LocalTransport.Frame frame) {
        receive(peer, route, frame);
      }

      @Override public void ended() { lost(peer, route); }
    });
  }

  /**
   * Admission happens exactly once, when both confirmations are set. The host starts the Wi-Fi
   * Direct group on the first Wi-Fi-capable peer and sends invitations to later ones.
   */
  private void ready(Peer peer) {
    if (!live() || peer.removed || peer.accepted || !peer.confirmed ||
        !peer.peerConfirmed) return;
    peer.accepted = true;
    peer.stage = "Bluetooth connected";
    status("Device connected");
    listener.connected(peer.id, peer.pair.name);
    if (hosting && wifiAllowed && peer.pair.wifi &&
        Build.VERSION.SDK_INT >= 29) {
      // When the channel is null only because Wi-Fi has stopped, invite() returns at once because
      // of wifiStopped.
      if (channel == null && !wifiStopped) startWifiHost();
      else invite(peer);
    }
  }

  /**
   * Control frames (type 3) are always sent on the Bluetooth route. A send failure drops that
   * route instead of rejecting the peer.
   */
  private void control(Peer peer, byte[] data) {
    if (!live() || peer.removed || peer.pipes[0] == null) return;
    try { peer.pipes[0].send(new LocalTransport.Frame(3, 0, data)); }
    catch (Exception error) { lost(peer, 0); }
  }

  /**
   * Dispatches frames by type: 3 is control, 4 is keepalive, and any other type is game data that
   * is accepted only after pairing. Any malformed frame or decoding error rejects the whole peer.
   */
  private void receive(Peer peer, int route, LocalTransport.Frame frame) {
    if (!live() || peer.removed || peer.pipes[route] == null) return;
    try {
      if (frame.type == 3) {
        // Control frames must come over Bluetooth and be 1 to 256 bytes long, which bounds the
        // invitation parsed below.
        if (route != 0 || frame.data.length == 0 ||
            frame.data.length > 256) throw new IOException("Invalid connection control");
        if (frame.data[0] == 1 && frame.data.length == 1) {
          peer.peerConfirmed = true;
          ready(peer);
        } else if (frame.data[0] == 2 && peer.accepted && !hosting) {
          DataInputStream in = new DataInputStream(
              new ByteArrayInputStream(frame.data));
          in.readByte();
          ssid = in.readUTF();
          password = in.readUTF();
          port = in.readInt();
          // The checks match what startWifiHost generates: the fixed prefix plus 8 uppercase hex
          // digits, for example "…-0A1B2C3D", a 32-digit hex password, and an unprivileged port.
          if (in.available() != 0 || !ssid.matches(
              "DIRECT-[A-Za-z0-9]{2}-(?:StarDroid|OpenBW)-[A-F0-9]{8}") ||
              !password.matches("[A-F0-9]{32}") ||
              port < 1024 || port > 65535) {
            throw new IOException("Invalid Wi-Fi invitation");
          }
          if (Build.VERSION.SDK_INT >= 29 && wifiAllowed &&
              !wifiStopped && channel == null) startWifiGuest();
        } else throw new IOException("Unexpected connection control");
      } else if (frame.type == 4) {
        // Keepalives exist only to keep the routes' read time-outs from expiring, so they must
        // carry no data.
        if (frame.data.length != 0) throw new IOException("Invalid keepalive");
      } else if (peer.accepted) {
        peer.reliable.receive(route, frame, now());
      } else throw new IOException("Pairing is not confirmed");
    } catch (Exception error) {
      reject(peer, "Local connection was interrupted");
    }
  }

  /**
   * Posted to the main looper, so it can be called from any thread; payloads for unknown or
   * not-yet-accepted peers are dropped.
   */
  void send(int playerId, byte[] payload) {
    main.post(() -> {
      if (lan198 != null) {
        lan198.send(playerId, payload);
        return;
      }
      Peer peer = peers.get(playerId);
      if (!live() || peer == null || !peer.accepted) return;
      try {
        peer.reliable.send(payload, now());
        // If the reliable layer has stopped using route 1 while a Wi-Fi pipe is still attached,
        // that pipe is torn down so traffic falls back to Bluetooth.
        if (peer.pipes[1] != null && !peer.reliable.active(1)) lost(peer, 1);
      } catch (Exception error) {
        reject(peer, "Could not send game data");
      }
    });
  }

  void drop(int playerId) {
    main.post(() -> {
      if (lan198 != null) {
        lan198.drop(playerId);
        return;
      }
      Peer peer = peers.get(playerId);
      if (peer != null) remove(peer, false);
    });
  }

  /**
   * Drops one route of a peer. The peer survives as long as reliable still has another route;
   * otherwise it is removed and the game is told of the disconnect.
   */
  private void lost(Peer peer, int route) {
    if (!live() || peer.removed || peer.pipes[route] == null) return;
    peer.pipes[route] = null;
    untrack198(peer.sockets198[route]);
    peer.sockets198[route] = null;
    try { peer.reliable.detach(route, now()); }
    catch (Exception error) { reject(peer, "Could not switch connections"); return; }
    if (peer.reliable.route() < 0) {
      remove(peer, true);
    } else {
      // route() tells which route now carries traffic: 1 for Wi-Fi, otherwise the Bluetooth
      // fallback.
      peer.stage = peer.reliable.route() == 1 ? "Wi-Fi Direct connected" : "Bluetooth fallback";
      status(peer.stage);
    }
  }

  /**
   * Idempotent. It closes the reliable channel, forgets the routes and queued confirmations, and
   * closes this peer's open pairing dialog. The game hears of the disconnect only for accepted
   * peers when notify is set.
   */
  private void remove(Peer peer, boolean notify) {
    if (peer.removed) return;
    peer.removed = true;
    peers.remove(peer.id, peer);
    peer.reliable.close();
    Arrays.fill(peer.pipes, null);
    // Entries are only untracked here, not closed; the sockets are closed through the pipes and
    // reliable.close(), or by dispose().
    for (Closeable closeable : peer.sockets198) untrack198(closeable);
    Arrays.fill(peer.sockets198, null);
    confirmations.remove(peer);
    if (confirming == peer && pairing != null) pairing.dismiss();
    if (notify && peer.accepted && live()) listener.disconnected(peer.id);
    // On a guest, removing the host peer lets the user pick a host and join again.
    if (!hosting) connecting = false;
  }

  private void reject(Peer peer, String text) {
    if (!live() || peer.removed) return;
    // Computed before remove() changes any state: an unaccepted peer on a guest means the join
    // failed, which is also reported through listener.failed.
    boolean notifyGuest = !hosting && !peer.accepted;
    lastRadioError = text;
    remove(peer, true);
    status(text);
    if (notifyGuest) listener.failed(text);
  }

  /**
   * Runs every second. It drops stalled Wi-Fi routes, sends a keepalive on every open route once
   * more than two seconds have passed, and drives the Wi-Fi Direct set-up until a socket attempt
   * begins or the 35-second deadline passes.
   */
  private void pulse() {
    if (!live()) return;
    try {
      for (Peer peer : peers.values()) {
        if (peer.reliable.wifiStalled(now())) lost(peer, 1);
        if (now() - lastPing > 2000) {
          for (int route = 0; route < 2; route++) {
            if (peer.pipes[route] != null) {
              try { peer.pipes[route].send(new LocalTransport.Frame(4, 0, new byte[0])); }
              catch (Exception error) { lost(peer, route); }
            }
          }
        }
      }

      // lastPing advances only after the loop, so in one round all peers are pinged together; for
      // example, with lastPing at 0 the first pulse pings every route.
      if (now() - lastPing > 2000) lastPing = now();
      if (channel != null && !wifiStopped && !wifiConnecting) {
        if (now() > wifiDeadline) wifiFailed();
        else pollWifi();
      }
    } finally {
      // Rescheduled in finally, so an exception in one round does not stop the loop.
      if (live()) main.postDelayed(this::pulse, 1000);
    }
  }

  /**
   * Opens the Wi-Fi Direct channel and starts the 35-second deadline. A lost channel is treated as
   * Wi-Fi failure, not session failure.
   */
  private boolean initWifi() {
    if (!live() || !wifiAllowed || wifiStopped) return false;
    try {
      wifi = activity.getSystemService(WifiP2pManager.class);
      if (wifi == null) return false;
      channel = wifi.initialize(activity, Looper.getMainLooper(), () -> {
        if (live()) wifiFailed();
      });
      wifiDeadline = now() + 35000;
      status("Setting up Wi-Fi Direct…");
      return channel != null;
    } catch (Exception error) {
      wifiFailed();
      return false;
    }
  }

  /**
   * Uppercase hex with two digits per byte; for example, byte -1 masks to 255 and becomes "FF", so
   * 4 random bytes give 8 digits and 16 give 32.
   */
  private String hex(byte[] data) {
    StringBuilder text = new StringBuilder();
    for (byte value : data) {
      text.append(String.format(Locale.US, "%02X", value & 0xff));
    }
    return text.toString();
  }

  private void startWifiHost() {
    if (!initWifi()) return;
    try {
      // An existing group is not reused, since its name and passphrase would not match the
      // invitation; Wi-Fi is given up instead.
      wifi.requestGroupInfo(channel, group -> {
        if (!live() || wifiStopped) return;
        if (group != null) { wifiFailed(); return; }
        try {
          // Random name and passphrase for each session. They later travel inside the invitation,
          // only over the already authenticated Bluetooth pipe.
          ssid = "DIRECT-SD-StarDroid-" + hex(LocalTransport.random(4));
          password = hex(LocalTransport.random(16));
          WifiP2pConfig config = new WifiP2pConfig.Builder()
              .setNetworkName(ssid)
              .setPassphrase(password)
              .build();
          wifi.createGroup(channel, config, new WifiP2pManager.ActionListener() {
            @Override public void onFailure(int reason) {
              lastRadioError = "Wi-Fi Direct error " + reason;
              wifiFailed();
            }

            @Override public void onSuccess() { pollWifi(); }
          });
        } catch (Exception error) { wifiFailed(); }
      });
    } catch (Exception error) { wifiFailed(); }
  }

  /**
   * Mirrors startWifiHost, but joins the group named in the received invitation; ssid and password
   * were checked by receive() first.
   */
  private void startWifiGuest() {
    if (!initWifi()) return;
    try {
      wifi.requestGroupInfo(channel, group -> {
        if (!live() || wifiStopped) return;
        if (group != null) { wifiFailed(); return; }
        try {
          WifiP2pConfig config = new WifiP2pConfig.Builder()
              .setNetworkName(ssid)
              .setPassphrase(password)
              .build();
          wifi.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override public void onFailure(int reason) {
              lastRadioError = "Wi-Fi Direct error " + reason;
              wifiFailed();
            }

            @Override public void onSuccess() { pollWifi(); }
          });
        } catch (Exception error) { wifiFailed(); }
      });
    } catch (Exception error) { wifiFailed(); }
  }

  /**
   * Called from the broadcast receiver, from pulse() and after group calls succeed. It proceeds
   * only when the formed group has our SSID and our role matches, then starts the single socket
   * attempt.
   */
  private void pollWifi() {
    if (!live() || wifiStopped || channel == null || wifiConnecting || ssid == null) return;
    try {
      wifi.requestGroupInfo(channel, group -> {
        if (!live() || wifiStopped || wifiConnecting || group == null ||
            !ssid.equals(group.getNetworkName())) return;
        try {
          wifi.requestConnectionInfo(channel, info -> {
            if (!live() || wifiStopped || wifiConnecting || !info.groupFormed ||
                info.groupOwnerAddress == null) return;
            // A host that did not become group owner, or a guest that did, cannot reach the other
            // side's socket, so Wi-Fi is abandoned.
            if (info.isGroupOwner != hosting) {
              wifiFailed();
              return;
            }
            // Set once and never cleared here; it stops further polling and the pulse deadline, so
            // socket failures are reported through wifiFailed instead.
            wifiConnecting = true;
            InetAddress owner = info.groupOwnerAddress;
            if (hosting) listenWifi(owner);
            else connectWifi(owner);
          });
        } catch (Exception error) { wifiFailed(); }
      });
    } catch (Exception error) { wifiFailed(); }
  }

  /**
   * Sends the invitation at most once per peer, and only after the server port is known. Peers
   * accepted before that are invited when listenWifi posts the port.
   */
  private void invite(Peer peer) {
    if (!live() || wifiStopped || port == 0 || !peer.accepted ||
        !peer.pair.wifi || peer.wifiInvited) return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(2);
      out.writeUTF(ssid);
      out.writeUTF(password);
      out.writeInt(port);
      // Marked before sending; a failed control send drops the Bluetooth route through control(),
      // not through a retry here.
      peer.wifiInvited = true;
      control(peer, bytes.toByteArray());
    } catch (Exception error) {
      lastRadioError = "Wi-Fi invitation failed";
    }
  }

  /**
   * Host side. It binds an ephemeral port on the group-owner address with a backlog of eight and
   * publishes the port. Each connection must first send a 16-byte beacon that names a peer, before
   * the Wi-Fi key exchange.
   */
  private void listenWifi(InetAddress address) {
    worker(() -> {
      try {
        ServerSocket server = new ServerSocket();
        if (!track(server, true)) return;
        // Port 0 lets the system pick a free port, which the invitation then carries to guests.
        server.bind(new InetSocketAddress(address, 0), 8);
        int acceptedPort = server.getLocalPort();
        main.post(() -> {
          port = acceptedPort;
          for (Peer peer : peers.values()) invite(peer);
        });
        while (!closed && !closing && !wifiStopped) {
          Socket socket = server.accept();
          if (!admission198.allow(socket.getInetAddress().getHostAddress(),
              now()) || !wifiHandshakes.tryAcquire()) {
            socket.close();
            continue;
          }
          // tryAcquire succeeded above, so the permit is returned here when shutdown refuses the
          // socket.
          if (!track(socket, true)) {
            wifiHandshakes.release();
            return;
          }
          // A stalled peer must not block additional authenticated handshakes.
          worker(() -> {
            try {
              // The beacon and key exchange must finish within 5 s per read; after attachment the
              // limit is 12 s, which the 2-second keepalives stay well under.
              socket.setSoTimeout(5000);
              byte[] beacon = new byte[16];
              new DataInputStream(socket.getInputStream()).readFully(beacon);
              Peer matched = null;
              // The beacon is the first 16 bytes of a key derived from that peer's Bluetooth
              // secret. It is compared in constant time, so only an accepted peer's device can
              // claim a Wi-Fi link.
              for (Peer peer : peers.values()) {
                if (peer.accepted && !peer.removed && peer.pair != null &&
                    MessageDigest.isEqual(beacon, Arrays.copyOf(
                        LocalTransport.key(peer.pair.secret, "Wi-Fi identity"), 16))) {
                  matched = peer;
                  break;
                }
              }
              if (matched == null) throw new IOException("Unknown device");
              byte[] wifiSecret = LocalTransport.wifi(socket.getInputStream(),
                  socket.getOutputStream(), matched.pair.secret, true);
              socket.setSoTimeout(12000);
              socket.setTcpNoDelay(true);
              attachWifi(matched, socket, wifiSecret);
            } catch (Exception error) {
              try { socket.close(); } catch (Exception ignored) {}
            } finally {
              // A socket handed to a pipe stays tracked; only a socket closed on failure is
              // untracked. The permit is released in every case.
              if (socket.isClosed()) untrack198(socket);
              wifiHandshakes.release();
            }
          });
        }
      } catch (Exception error) {
        main.post(NativeNearby.this::wifiFailed);
      }
    });
  }

  /**
   * Guest side: connects to the host's invited port with a 10-second limit, sends the 16-byte
   * beacon for its only peer (id 0), then runs the Wi-Fi key exchange as the non-host side.
   */
  private void connectWifi(InetAddress address) {
    worker(() -> {
      try {
        Peer remote = peers.get(0);
        if (remote == null || !remote.accepted) return;
        Socket socket = new Socket();
        if (!track(socket, true)) return;
        socket.connect(new InetSocketAddress(address, port), 10000);
        socket.setSoTimeout(5000);
        socket.setTcpNoDelay(true);
        socket.getOutputStream().write(Arrays.copyOf(
            LocalTransport.key(remote.pair.secret, "Wi-Fi identity"), 16));
        socket.getOutputStream().flush();
        byte[] wifiSecret = LocalTransport.wifi(socket.getInputStream(),
            socket.getOutputStream(), remote.pair.secret, false);
        socket.setSoTimeout(12000);
        attachWifi(remote, socket, wifiSecret);
      } catch (Exception error) {
        main.post(NativeNearby.this::wifiFailed);
      }
    });
  }

  /**
   * Installs the Wi-Fi pipe on route 1. A peer keeps at most one Wi-Fi link; a late or duplicate
   * link is closed instead of replacing the current one.
   */
  private void attachWifi(Peer peer, Socket socket,
      byte[] secret) throws Exception {
    LocalTransport.Pipe pipe = makePipe(peer, 1, socket.getInputStream(),
        socket.getOutputStream(), socket, secret);
    main.post(() -> {
      if (!live() || wifiStopped || peer.removed || peer.pipes[1] != null) {
        pipe.close();
        return;
      }
      try {
        peer.sockets198[1] = socket;
        peer.pipes[1] = pipe;
        // Once attached, reliable can carry traffic over Wi-Fi while the Bluetooth route stays
        // open as a standby.
        peer.reliable.attach(1, pipe, now());
        pipe.start();
        peer.stage = "Wi-Fi Direct connected";
        status("Wi-Fi Direct connected · Bluetooth standby");
      } catch (Exception error) {
        lost(peer, 1);
      }
    });
  }

  /**
   * Gives up on Wi-Fi for the rest of the session but keeps every peer on Bluetooth; calls after
   * Wi-Fi has stopped do nothing.
   */
  private void wifiFailed() {
    if (!live() || wifiStopped) return;
    for (Peer peer : peers.values()) {
      if (peer.pipes[1] != null) lost(peer, 1);
    }
    stopWifi();
    status("Bluetooth connected — Wi-Fi Direct unavailable");
  }

  private void stopWifi() {
    if (wifiStopped) return;
    wifiStopped = true;
    // The lock on resources also guards wifiResources, so track() cannot add a Wi-Fi socket while
    // this loop closes them.
    synchronized (resources) {
      for (Closeable closeable : wifiResources) {
        try { closeable.close(); } catch (Exception ignored) {}
      }
      wifiResources.clear();
    }
    if (wifi == null || channel == null) return;
    // channel is cleared before the async calls, so pollWifi and pulse stop using it right away;
    // owned is always closed in the end, whether or not the group is removed.
    WifiP2pManager.Channel owned = channel;
    channel = null;
    try {
      wifi.requestGroupInfo(owned, group -> {
        NativeNearby active = current;
        // The group is removed only when it is the one this session created (same SSID) and no
        // other session has since become current; otherwise only the channel is closed.
        if ((active != this && active != null) || group == null || ssid == null ||
            !ssid.equals(group.getNetworkName())) {
          closeChannel(owned);
          return;
        }
        wifi.removeGroup(owned, new WifiP2pManager.ActionListener() {
          @Override public void onSuccess() { closeChannel(owned); }
          @Override public void onFailure(int reason) { closeChannel(owned); }
        });
      });
    } catch (Exception error) {
      closeChannel(owned);
    }
  }

  private void closeChannel(WifiP2pManager.Channel owned) {
    // Channel.close() exists only from API 27, so older devices simply drop the reference.
    if (Build.VERSION.SDK_INT >= 27) owned.close();
  }

  /**
   * Registers a socket for shutdown. If the session, or Wi-Fi for a Wi-Fi socket, is already
   * shutting down, it closes the object at once and returns false, and the caller must stop using
   * it.
   */
  private boolean track(Closeable closeable, boolean wifiOnly) {
    synchronized (resources) {
      if (closed || closing || (wifiOnly && wifiStopped)) {
        try { closeable.close(); } catch (Exception ignored) {}
        return false;
      }
      resources.add(closeable);
      if (wifiOnly) wifiResources.add(closeable);
      return true;
    }
  }

  private void untrack198(Closeable closeable) {
    if (closeable == null) return;
    synchronized (resources) {
      resources.remove(closeable);
      wifiResources.remove(closeable);
    }
  }

  /**
   * Daemon threads do not keep the process alive; they end when their socket is closed by
   * dispose() or stopWifi().
   */
  private void worker(Runnable runnable) {
    Thread thread = new Thread(runnable, "StarDroid local connection");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Reports the failure once, then ends the whole session; after dispose() live() is false, so
   * repeated failures are ignored.
   */
  private void fail(String text, Exception error) {
    if (!live()) return;
    diagnostic = text;
    if (error != null) lastRadioError = error.getClass().getSimpleName();
    listener.failed(text);
    dispose();
  }

  /**
   * Can be called from any thread. Dialogs close at once, and the 350 ms delay lets already-posted
   * main-looper work run against a session that is closing but not yet disposed.
   */
  void close() {
    main.post(() -> {
      if (closed || closing) return;
      // Dispose after a short delay so work already posted can still run.
      closing = true;
      if (passwordDialog199 != null) passwordDialog199.dismiss();
      if (pairing != null) pairing.dismiss();
      main.postDelayed(this::dispose, 350);
    });
  }

  /**
   * Also reached straight from fail() and from start() on a replaced session. closed and closing
   * are set first so that track() refuses new sockets while the ones below are closed.
   */
  private void dispose() {
    if (closed) return;
    closing = true;
    closed = true;
    stopRemasteredBrowser200();
    if (passwordDialog199 != null) {
      passwordDialog199.dismiss();
      passwordDialog199 = null;
    }
    if (lan198 != null) {
      lan198.close();
      lan198 = null;
    }
    if (pairing != null) pairing.dismiss();
    pairing = null;
    confirmations.clear();
    stopWifi();
    // peers is a ConcurrentHashMap, so removing entries while iterating is allowed; notify is
    // false, so the game gets no disconnect events during shutdown.
    for (Peer peer : peers.values()) remove(peer, false);
    peers.clear();
    synchronized (resources) {
      for (Closeable closeable : resources) {
        try { closeable.close(); } catch (Exception ignored) {}
      }
      resources.clear();
    }
    if (registered) {
      try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
      registered = false;
    }
    if (bluetooth != null) {
      try { bluetooth.cancelDiscovery(); } catch (Exception ignored) {}
    }
    // Cleared only if still ours, so disposing an old session cannot unset a newer current one.
    if (current == this) current = null;
  }
}
