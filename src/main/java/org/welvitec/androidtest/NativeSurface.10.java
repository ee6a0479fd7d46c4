package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private File activeMapSource;
    private NativeCampaign campaign;
    private JSONObject currentMission;
    private File customMap;
    private NativeMapInfo customMapInfo;
    private byte[] customMapScenario107;
    private double frameMs;
    private NativeGlue glue;
    private NativeHud hud;
    private File inspectedMap107;
    private float listVelocity;
    private float mapDetailsOffset;
    private String mapDetailsText;
    private Bitmap mapThumbnail;
    private volatile boolean multiplayerGame;
    private boolean multiplayerSaves;
    private boolean multiplayerSetup;
    private RoomMatch nearby;
    private int nearbyGeneration;
    private int nearbyPage;
    private volatile NativeNearby nearbyRadio;
    private byte[] nearbyResume;
    private boolean nearbyResuming;
    private Runnable pendingScreen;
    private volatile boolean surface;
    private String page;
    private String modal;
    private String hint;
    private boolean expansion;
    private boolean instant;
    private boolean activeGame;
    private float music;
    private String selectedProfile;
    private double speed;
    private boolean nearbyWifi;
    private String nearbyTransport;
    private volatile String lastNetworkDiagnostics;
    private String nearbyStatus;
    private final LinkedHashMap<String, String> nearbyGames;
    private List<File> customMaps;
    private final NativeMapPreview mapPreviews;
    private String mapPreviewError;
    private MatchSetup nearbySetup;
    private boolean nearbyExpansion;
    private String nearbyStage;
    private String selectedNearby;
    private int movingSlot;
    private String customName;
    private String customDescription;
    private String customTileset;
    private int customWidth;
    private int customHeight;
    private int customStarts;
    private int customRace;
    private int missionRace;
    private int missionCode;
    private double clock;
    private double hintUntil;
    private int lastOutcome;
    private int errorSeq;
    private String commandError;
    private volatile String multiplayerProblem139;
    private final MainActivity activity;
    private final File gameFiles;
    private final File cache;

    private void closeNearby() {
        closeChat();
        movingSlot = -1;
        // Diagnostics are captured before leave and close so that the last session's state is
        // still readable afterwards.
        if (nearby != null) lastNetworkDiagnostics = nearby.diagnostics() + "\n"
                + (nearbyRadio == null ? "" : nearbyRadio.diagnostics());
        if (nearby != null) nearby.leave();
        if (nearbyRadio != null) nearbyRadio.close();
        // Bumping the generation first makes every callback captured by the previous openNearby
        // call a no-op from here on, even if it is already queued.
        nearbyGeneration++;
        nearby = null;
        nearbyRadio = null;
        nearbyGames.clear();
        nearbyPage = 0;
        nearbyTransport = "";
    }

    private void showNearby() {
        closeNearby();
        nearbyResume = null;
        nearbyResuming = false;
        multiplayerSetup = false;
        multiplayerSaves = true;
        NativeBridge.endGame();
        activeGame = multiplayerGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        nearbySetup = newCustomSetup113(true);
        installBundledMaps();
        customMaps = NativeMaps.list(gameFiles);
        // A negative race is reset to 1 on entering nearby play. createNearby may still see a
        // negative value if it is set again later.
        if (customRace < 0) customRace = 1;
        nearbyStage = "connection";
        screen("nearby", "gluconn", "palnl", true);
        sfx("swishin");
        nearbyStatus = "Choose a connection, then host or join a game.";
    }

    private void showNearbyLobby() {
        // When the lobby is already showing and glue is not exiting, this returns early so the
        // screen transition and sound are not replayed.
        if (page.equals("nearby") && nearbyStage.equals("lobby") && glue != null && !glue.exiting) return;
        nearbyStage = "lobby";
        screen("nearby", "gluchat", "palnl", true);
        sfx("swishin");
    }

    private void hostCustom() {
        multiplayerSetup = true;
        multiplayerSaves = true;
        nearbyResume = null;
        nearbyResuming = false;
        showCustom();
    }

    private void joinNearby() {
        nearbyStage = "join";
        selectedNearby = "";
        screen("nearby", "glujoin", "palnl", true);
        sfx("swishin");
        openNearby(false);
    }

    private void createNearby() {
        try {
            requireMapExpansion116(nearbyExpansion);
            validateCustomSetup(nearbySetup, true);
            if (!nearbySetup.useMapSettings) {
                // Slot 0 is left alone. Slots below customStarts get controller 1 and the rest 0.
                // For example, customStarts = 4 gives slots 1 to 3 the value 1 and slots 4 to 7
                // the value 0.
                for (int slot = 1; slot < 8; ++slot)
                    nearbySetup.controllers[slot] = slot < customStarts ? 1 : 0;
                // A negative customRace picks a random race from 0 to 2 for slot 0.
                nearbySetup.races[0] = customRace < 0 ? new Random().nextInt(3) : customRace;
            }
            // The remembered race follows whatever race the first human slot ended up with,
            // including a random pick.
            customRace = nearbySetup.races[nearbySetup.firstHumanSlot()];
            showNearbyLobby();
            openNearby(true);
        } catch (Exception error) {
            hint = error.getMessage();
            modal = "map-error";
        }
    }

    /**
     * Without a chosen map, the bundled asset is copied to the cache once. An existing cached file
     * is reused without being checked.
     */
    private File nearbySourceMap() throws Exception {
        if (customMap != null) return customMap;
        File map = new File(cache, "weave.scx");
        cache.mkdirs();
        if (!map.exists()) try (InputStream in = activity.getAssets().open("native/weave.scx");
                FileOutputStream out = new FileOutputStream(map)) {
            // The read is capped at 32 MiB.
            out.write(NativeData.read(in, 32 * 1024 * 1024));
        }
        return map;
    }

    /**
     * closeNearby runs first, so the generation captured below belongs to this session only. Any
     * earlier match, radio or queued callback is ignored once this call bumps the counter.
     */
    private void openNearby(boolean host) {
        closeNearby();
        multiplayerProblem139 = "";
        final int generation = nearbyGeneration;
        RoomMatch match = new RoomMatch(host, customRace, selectedProfile, new RoomMatch.Engine() {
            private byte[][] sessionNames;
            private int sessionHost = -1;

            @Override public JSONObject coreData139() {
                return multiplayerCoreData139();
            }
            @Override public void sessionIdentity(byte[][] names, int hostIndex) {
                this.sessionNames = names;
                this.sessionHost = hostIndex;
            }
            @Override public byte[] snapshot() { return NativeBridge.multiplayerSave(); }
            @Override public void restore(byte[] bytes) throws Exception {
                NativeBridge.multiplayerRestore(bytes);
                // Restored EUD options are checked against value(61, 0) after the native restore
                // has completed.
                nearbySetup.validateRestoredEudOptions109(NativeBridge.value(61, 0));
            }
            @Override public void countdown(int seconds) {
                // The sound plays only for positive seconds. A zero tick is silent.
                if (seconds > 0) sfx("countdown");
            }
            @Override public void reloading() {
                activeGame = false;
                lastOutcome = 0;
                modal = "";
                movingSlot = -1;
                showNearbyLobby();
            }
            @Override public boolean briefing140() {
                closeChat();
                modal = "";
                activeGame = false;
                if (hud == null) hud = createHud(missionRace);
                music("briefing");
                showBriefing();
                return true;
            }
            @Override public void briefingCancelled140() {
                NativeBridge.sound(null, 62, false);
                closeBriefMovies();
                pendingScreen = null;
                modal = "";
                activeGame = false;
                showNearbyLobby();
                music("title");
            }
            @Override public long[] prepare(byte[] mapBytes, MatchSetup setup, int local,
                                            boolean hostExpansion) throws Exception {
                // For Use Map Settings, the expansion requirement is checked before endGame, so a
                // rejected map leaves the current game untouched.
                File target = NativeData.nearbyMap(mapBytes, cache);
                if (setup.useMapSettings)
                    MapExpansion116.require(MapExpansion116.classify(NativeBridge.mapScenario(target.getPath())), hostExpansion);
                nearbySetup = setup;
                NativeBridge.endGame();
                // Slot 3 is reset before inspectMap reopens it with the received map.
                NativeBridge.open(3, "");
                inspectMap(target);
                validateCustomSetup(setup, true);
                multiplayerGame = true;
                multiplayerSaves = true;
                missionCode = 0;
                missionRace = setup.races[local];
                expansion = hostExpansion;
                campaign = null;
                currentMission = null;
                releaseSavedMap();
                activeMapSource = target;
                // sessionNames and sessionHost stay null and -1 unless sessionIdentity was called
                // before prepare.
                long[] started = NativeBridge.configuredInit(local, nearbySetup.races, nearbySetup.controllers,
                        nearbySetup.difficulty, hostExpansion, nearbySetup.freeForAll, true, nearbySetup.teams,
                        nearbySetup.teamGame, nearbySetup.heroMode, nearbySetup.useMapSettings, nearbySetup.colors,
                        sessionNames, sessionHost, nearbySetup.nativeEudTiming(),
                        nearbySetup.nativeEudOptions109(), nearbySetup.matchOptions113);
                // A campaign object exists only for Use Map Settings games. Melee games get null.
                campaign = setup.useMapSettings
                        ? new NativeCampaign(NativeBridge.chk(), local, true) : null;
                speed = nearbySetup.frameMs();
                nearbyExpansion = hostExpansion;
                if (!nearbyStage.equals("lobby")) showNearbyLobby();
                activeGame = false;
                lastOutcome = 0; instant = false;
                commandError = ""; errorSeq = -1;
                // The old HUD is discarded here, so started() or briefing140() builds a new one
                // for this game's missionRace.
                if (hud != null) { hud.close(); hud = null; }
                applyInterfaceGraphicsPolicy();
                return started;
            }
            @Override public void chat(String text) {
                NativeBridge.eudChat(text.getBytes(StandardCharsets.UTF_8));
            }
            @Override public byte[] collect() { return NativeBridge.multiplayerCollect(); }
            @Override public long hash() { return NativeBridge.multiplayerHash(); }
            @Override public void apply(byte[][] commands) { NativeBridge.multiplayerApplyAll(commands); }
            @Override public void step() { NativeBridge.multiplayerStep(); }
            @Override public int frameMs(int local) {
                return NativeBridge.value(44, local);
            }
            @Override public boolean gamePaused() {
                return NativeBridge.value(54, 0) != 0;
            }
            @Override public int dropWaitSeconds() {
                return NativeBridge.value(58, 0);
            }
            @Override public long dropClock105() {
                // Masks to an unsigned 32-bit value, so an int of -1 becomes 4294967295 rather
                // than a negative long.
                return NativeBridge.value(59, 0) & 0xffffffffL;
            }
            @Override public void started() {
                closeChat();
                pendingScreen = null;
                if (hud == null) hud = createHud(missionRace);
                activeGame = true;
                startMission();
            }
            @Override public void stopped(String reason, boolean peerLeft) {
                // A stop from a superseded session must not overwrite the status or the modal of
                // the current one.
                if (generation != nearbyGeneration) return;
                // An outcome already recorded, or a nonzero value(7, 0) during an active game,
                // takes priority over the stop reason.
                if (lastOutcome != 0 || (activeGame && NativeBridge.value(7, 0) != 0)) return;
                nearbyStatus = reason;
                multiplayerProblem139 = reason == null ? "" : reason;
                if (page.equals("briefing")) {
                    NativeBridge.sound(null, 62, false);
                    closeBriefMovies();
                    pendingScreen = null;
                }
                // When a peer leaves mid-game, the local game keeps running without the match
                // object. A hint is shown for 4000 ms of clock instead of the error modal.
                if (peerLeft && activeGame && page.equals("game")) {
                    NativeBridge.multiplayerPeerLeft();
                    nearby = null;
                    modal = "";
                    hint = "Opponent left the match";
                    hintUntil = clock + 4000;
                    return;
                }
                modal = "nearby-error";
                cancelGesture();
            }
        }, new RoomMatch.Link() {
            @Override public void send(int id, byte[] bytes) {
                // Link calls from a stale match are dropped, so an old RoomMatch can never send,
                // drop or close through a newer radio.
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.send(id, bytes);
            }
            @Override public void drop(int id) {
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.drop(id);
            }
            @Override public void close() {
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.close();
            }
        }, new NearbyMapCache(new File(cache, "nearby-maps")), () -> System.nanoTime() / 1_000_000);
        nearby = match;
        try {
            if (host) {
                File source = nearbySourceMap();
                inspectMap(source);
                // The expansion check is skipped when resuming, because the resumed settings come
                // with the snapshot.
                if (!nearbyResuming) requireMapExpansion116(nearbyExpansion);
                validateCustomSetup(nearbySetup, true);
                // The resume snapshot is handed over once and then cleared, so a later host call
                // starts fresh.
                match.hostSettings(nearbySetup, nearbyResume);
                nearbyResume = null;
                // This relies on inspectMap(source) above having opened the map in slot 3. For
                // melee setups, nearbyMapBytes reads the scenario from that slot.
                match.hostMap(nearbyMapBytes(source, nearbySetup), customName, nearbyExpansion);
            }
            nearbyRadio = new NativeNearby(activity, new NativeNearby.Listener() {
                @Override public void status(String message) {
                    // Radio events are deferred through enqueue. The generation is checked again
                    // when the runnable runs, because closeNearby may have happened in between.
                    enqueue(() -> {
                        if (generation == nearbyGeneration) {
                            nearbyStatus = message;
                            nearbyTransport = message;
                            if (!match.connected) match.status = message;
                        }
                    });
                }
                @Override public void found(String id, String name) {
                    enqueue(() -> {
                        if (generation != nearbyGeneration) return;
                        // Updates of known games are free; new games obey the cap.
                        if (nearbyGames.size() < 64 || nearbyGames.containsKey(id))
                            nearbyGames.put(id, name);
                    });
                }
                @Override public void lost(String id) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) nearbyGames.remove(id);
                    });
                }
                @Override public void connected(int local, String peer) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.connected(local, peer);
                    });
                }
                @Override public void received(int connection, byte[] bytes) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.receive(connection, bytes);
                    });
                }
                @Override public void disconnected(int connection) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.disconnected(connection);
                    });
                }
                @Override public void failed(String reason) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.fail(reason);
                    });
                }
            });
            nearbyRadio.useWifi(nearbyWifi);
            nearbyRadio.start(host, selectedProfile);
        } catch (Exception problem) {
            // Setup and radio failures are reported through the match rather than thrown. The
            // match object stays assigned to nearby.
            match.fail(problem.getMessage());
        }
    }

    private void inspectMap(File source) throws Exception {
        // Maps over 64 MiB are rejected before anything is opened, and no inspection state
        // changes.
        if (source.length() > 64L * 1024 * 1024) throw new IOException("Map is too large.");
        NativeBridge.open(3, source.getPath());
        byte[] scenario = NativeBridge.asset(3, "staredit/scenario.chk");
        if (scenario == null) throw new IOException("No scenario in this map.");
        NativeMapInfo info = NativeMapInfo.parse(scenario, GameLanguage.mapCharset());
        Map scenarioSections = info.sections;
        int width = info.width, height = info.height;
        // From here on, the inspected map replaces all custom-map fields. Only the earlier checks
        // can abort without changing state.
        customMapInfo = info;
        customMapScenario107 = scenario;
        inspectedMap107 = source;
        customName = NativeArt.clean(info.title);
        // If the title is empty after cleaning, the file label is used as the name.
        if (customName.isEmpty()) customName = NativeMaps.label(source);
        customDescription = NativeArt.clean(info.description);
        mapDetailsOffset = 0;
        mapDetailsText = null;
        listVelocity = 0;
        customWidth = width;
        customHeight = height;
        customStarts = info.starts;
        // The previous bitmap is recycled before its reference is dropped.
        if (mapThumbnail != null) mapThumbnail.recycle();
        mapThumbnail = null;
        mapPreviewError = "";
        try {
            mapThumbnail = mapPreviews.create(scenarioSections, width, height);
        } catch (Exception ignored) {
            mapPreviewError = "Preview unavailable";
        }
        // The tileset index selects one of eight names. Any value outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException, and this happens after the other fields were already
        // updated.
        customTileset = new String[] { "Badlands", "Space Platform", "Installation", "Ashworld",
                "Jungle", "Desert", "Ice", "Twilight" }[info.tileset];
    }

    private void validateCustomSetup(MatchSetup setup, boolean forNetwork) throws Exception {
        // The filter check applies only on the custom page. Network validation from the nearby
        // page skips it.
        if (page.equals("custom") && !customMaps.contains(customMap))
            throw new IOException("No maps match this filter.");
        if (customMapInfo == null) throw new IOException("Choose a readable map.");
        if (setup.useMapSettings) {
            setup.checkMapSettings(customMapInfo.owners, customMapInfo.races,
                    customMapInfo.forces);
            // Network games need at least two human slots with Use Map Settings, or at least two
            // start locations for melee.
            if (forNetwork && setup.humanSlots() < 2)
                throw new IOException("This map has fewer than two human player slots.");
        } else {
            if (!customMapInfo.meleeCompatible)
                throw new IOException("Choose Use Map Settings for this map.");
            if (forNetwork && customStarts < 2)
                throw new IOException("Multiplayer needs at least two starting locations.");
            if (setup.starts > customStarts)
                throw new IOException("The map has fewer starting locations than this setup.");
        }
        // Round-trip the setup through its JSON form to validate it.
        MatchSetup.read(setup.json(), forNetwork);
    }

    private byte[] nearbyMapBytes(File source, MatchSetup setup) throws Exception {
        // Melee games send only the scenario chunk from slot 3. Use Map Settings games send the
        // whole map file, capped at 32 MiB.
        if (!setup.useMapSettings)
            return NativeBridge.asset(3, "staredit/scenario.chk");
        try (InputStream in = new FileInputStream(source)) {
            return NativeData.read(in, 32 * 1024 * 1024);
        }
    }
}
