package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final MainActivity activity;
    private final File gameFiles;
    private final NativeReplays replays;
    private final File cache;
    private final SharedPreferences prefs;
    private final ConcurrentLinkedQueue<Runnable> tasks;
    private final Object gate;
    private final Object surfaceGate;
    private volatile boolean running;
    private volatile boolean surface;
    private volatile boolean foreground;
    private volatile long requested;
    private NativeArt art;
    private NativeGlue glue;
    private JSONArray missions;
    private String page, modal, failure, hint;
    private boolean expansion;
    private NativeAudio audio;
    private final EudPause104 eudPause104;
    private NativeHud hud;
    private NativeArt.Movie cinematic;
    private Runnable cinematicDone;
    private double cinematicStart;
    private NativeCampaign campaign;
    private JSONObject currentMission;
    private int lastOutcome;
    private int missionCode;
    private int listRace;
    private float music;
    private float replayOffset;
    private int fps;
    private int logicalWidth;
    private int rendererMode;
    private long diagnosticsAt, diagnosticsFrames;
    private double lastTime, frameMs, drawMs, displayFps, frameWindowMs, drawWindowMs;
    private long renderedFrames;
    private double totalRenderMs, maxRenderMs;
    private volatile String diagnostics;
    private volatile String graphicsDiagnostics136;
    private volatile String lastNetworkDiagnostics;
    private boolean slideLocked;
    private JSONObject commandMaps;
    private Bitmap replayThumbnail;
    private boolean replayPreviewUnavailable;
    private boolean activeGame;
    private double clock;
    private float menuHoverX, menuHoverY;
    private int hoverButton;
    private long replayBrowserGeneration;
    private final CommandHover commandHover;
    private File selectedReplay;
    private List<File> replayFiles;
    private volatile boolean multiplayerGame;
    private boolean multiplayerSaves;
    private RoomMatch nearby;
    private volatile NativeNearby nearbyRadio;
    private GpuPresenter132 presenter132;
    private boolean replayGame;
    private boolean replayReturnExpansion;
    private NativeResults results;
    private Bitmap titleArtwork;
    private final HashMap<String, Integer> musicThemeStarts;
    private final HashMap<String, Boolean> separateMusicThemes140;
    private final ArrayList<NativePortrait> briefMovies;
    private final Set<String> availableMovies;

    private void loop() {
        try {
            loadGraphicsSettings();
            RemasteredArt.configure(null);
            loadArchives();
            applyHd2Selection();
            art = new NativeArt();
            // Asset reads are capped at 1 << 18 = 262,144 bytes.
            missions = new JSONArray(new String(NativeData.read(activity.getAssets().open("native/missions.json"), 1 << 18), "UTF-8"));
            commandMaps = new JSONObject(new String(NativeData.read(
                    activity.getAssets().open("native/commands.json"), 1 << 18), "UTF-8"));
            // The audio callback only enqueues syncAudio, so the sync itself runs on this loop's
            // thread.
            audio = new NativeAudio(activity, () -> enqueue(this::syncAudio));
            audio.foreground(foreground);
            showTitle();
            long lastFrame = 0;
            while (running) {
                Runnable task;
                // Drains tasks queued from other threads before each frame. A failing task goes
                // through error(), which returns to the menu without stopping this loop.
                while ((task = tasks.poll()) != null) {
                    try {
                        task.run();
                    } catch (Exception error) {
                        error(error);
                    }
                }
                // tick(delta) below runs only while frames are drawn. A playing nearby match that
                // reports finished() is therefore advanced here in 16 ms steps when in the
                // background or without a surface.
                if (nearby != null && nearby.playing && nearby.finished()
                        && (!foreground || !surface))
                    nearby.tick(16);
                boolean nearbyControlling = activeGame && nearby != null && nearby.playing
                        && !replayGame && page.equals("game") && NativeBridge.value(41, 0) != 0;
                int requestedMode = eudPause104.update(nearbyControlling,
                        !modal.isEmpty() && lastOutcome == 0);
                if (requestedMode != 0) NativeBridge.command(43, requestedMode == 16 ? 1 : 0, 0, 0, 0);
                if (nearby != null) nearby.pulse(!foreground || !(nearbyControlling
                        || !(page.equals("game") && !modal.isEmpty() && lastOutcome == 0)));
                long currentFrame = requested;
                // In a match without a modal, a frame is drawn only once 1e9/fps minus 0.5 ms has
                // passed since the last one. At fps 30 that is 32,833,333 ns, so on a 60 Hz
                // display every second vsync (33.3 ms) qualifies. Menus and modals draw on every
                // new vsync.
                if (surface && foreground && currentFrame != lastFrame && (!page.equals("game") || !modal.isEmpty()
                        || currentFrame - lastFrame >= 1_000_000_000L / fps - 500_000L)) {
                    lastFrame = currentFrame;
                    double current = currentFrame / 1_000_000d;
                    // Delta is clamped to 0..100 ms, so a 2 s stall advances the clock by only 100
                    // ms. The first frame after lastTime is reset to 0 gets a delta of 0.
                    double delta = lastTime == 0 ? 0 : Math.max(0, Math.min(100, current - lastTime));
                    lastTime = current;
                    clock += delta;
                    long renderStarted = System.nanoTime();
                    try {
                        synchronized (surfaceGate) {
                            // The surface can be lost between the outer check and here. continue
                            // skips both the draw and this frame's timing statistics.
                            if (!surface) continue;
                            ensurePresenter132();
                        }
                        tick(delta);
                        long drawStarted = System.nanoTime();
                        synchronized (surfaceGate) {
                            if (!surface) continue;
                            // Checked again after tick(), because the surface may have been
                            // destroyed or recreated while the tick ran.
                            ensurePresenter132();
                            drawSurface132(delta);
                        }
                        drawWindowMs += (System.nanoTime() - drawStarted) / 1_000_000d;
                        prepareNearbyAfterFrame135();
                    } catch (Exception error) {
                        error(error);
                    }
                    double renderMs = (System.nanoTime() - renderStarted) / 1_000_000d;
                    renderedFrames++;
                    totalRenderMs += renderMs;
                    maxRenderMs = Math.max(maxRenderMs, renderMs);
                    frameWindowMs += renderMs;
                    long now = System.nanoTime() / 1_000_000;
                    if (diagnosticsAt == 0) diagnosticsAt = now;
                    if (now - diagnosticsAt >= 1_000) {
                        long frameDelta = renderedFrames - diagnosticsFrames;
                        // During a match, rates are only sampled while the game screen is shown without a modal.
                        if (!activeGame || (page.equals("game") && modal.isEmpty())) {
                            // Rate over the last window, for example 58 frames over 1,004 ms gives
                            // 57.8 FPS.
                            displayFps = frameDelta * 1000d / (now - diagnosticsAt);
                            drawMs = frameDelta > 0 ? drawWindowMs / frameDelta : 0;
                            frameMs = frameDelta > 0 ? frameWindowMs / frameDelta : 0;
                        }
                        // The windows are reset even when the rates were not sampled, so time
                        // spent in menus or modals never inflates the next in-game figure.
                        diagnosticsAt = now;
                        diagnosticsFrames = renderedFrames;
                        frameWindowMs = 0;
                        drawWindowMs = 0;
                        if (nearby != null) lastNetworkDiagnostics =
                                nearby.diagnostics() + "\n"
                                        + (nearbyRadio == null ? "" : nearbyRadio.diagnostics());
                        diagnostics = "Runtime: native C++ / JNI (" + Build.SUPPORTED_ABIS[0] + ")\n"
                                + "Display: " + (presenter132 == null
                                ? "hardware Canvas"
                                : "OpenGL ES + hardware Canvas") + "\n"
                                + "World renderer: "
                                + (rendererMode == 1 ? "GPU" : "CPU") + "\n"
                                + "Audio: native PCM mixer / AudioTrack\n"
                                + "WebView: not used\n"
                                + "Frames drawn: " + renderedFrames + "\n"
                                + "Recent display rate: "
                                + String.format(Locale.ROOT,
                                "%.1f FPS; draw %.2f ms/frame; total frame work %.2f ms/frame",
                                displayFps, drawMs, frameMs) + "\n"
                                + "Average frame work: " + String.format(Locale.ROOT,
                                "%.2f", totalRenderMs / renderedFrames) + " ms\n"
                                + "Worst frame work: " + String.format(Locale.ROOT,
                                "%.2f", maxRenderMs) + " ms\n"
                                + "Simulation frame: " + (activeGame ? NativeBridge.value(8, 0) : 0) + "\n"
                                + "Mission: " + missionCode + "\n"
                                + "Nearby: " + (nearby == null ? "Inactive" : (nearby.host ? "Host" : "Guest")
                                + " / " + nearby.status) + "\n"
                                + ((activeGame && (NativeBridge.value(61, 0) & 1) != 0)
                                ? "EUD recovery: enabled; skipped operations: "
                                + NativeBridge.value(60, 0) + "\n" : "") + "Last error: " + failure;
                        refreshGraphicsDiagnostics136();
                        AppDiagnostics.session("Page: " + page + "; active match=" + activeGame + "\n"
                                + diagnostics + "\n" + graphicsDiagnostics136);
                    }
                } else synchronized (gate) { gate.wait(16); }
            }
        } catch (Throwable native_stop) {
            AppDiagnostics.recordFailure("Renderer stopped", native_stop);
            failure = native_stop.toString();
            activity.runOnUiThread(() -> activity.nativeFailure(failure));
        } finally {
            closePresenter132();
            if (audio != null) audio.close();
            if (hud != null) hud.close();
            closeGlue();
            closeBriefMovies();
            ClassicMovies140.configure(null);
            NativeBridge.setHd2Sprites("", false);
            NativeBridge.close();
        }
    }

    private void loadArchives() throws Exception {
        invalidateCoreData139();
        musicThemeStarts.clear();
        separateMusicThemes140.clear();
        String[] mpq = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
        // The three MPQs occupy archive slots 0 to 2, in this order.
        for (int i = 0; i < mpq.length; i++)
            NativeBridge.open(i, new File(new File(gameFiles, "mpq"), mpq[i]).getPath());
        String language = GameLanguage.detect(NativeBridge.asset(-1, "rez/stat_txt.tbl"));
        GameLanguage.selectDataLanguage(language);
        if (prefs.getBoolean("ui-language-auto", true)) PortText.select(language);
        prefs.edit().putBoolean("russian-data", GameLanguage.russianData).apply();
        String[] packed = {"StarDroid-Interface.zip", "StarDroid-Music.zip", "StarDroid-Music-BroodWar.zip",
                "StarDroid-Story.zip", "StarDroid-Story-BroodWar.zip",
                "StarDroid-Cinematics.zip", "StarDroid-Cinematics-BroodWar.zip"};
        availableMovies.clear();
        for (int i = 0; i < packed.length; i++) {
            File source = ProjectFiles.existing(gameFiles, packed[i]);
            // The first five packages are prepared into the cache as content0..content4 and opened
            // in slots 4 to 8. A missing preparation opens the slot with an empty path.
            if (i < 5) {
                File prepared = NativeData.prepare(source, cache, "content" + i);
                NativeBridge.open(i + 4, prepared == null ? "" : prepared.getPath());
            } else {
                // The two cinematic packages, slots 9 and 10, are left empty here and their cache
                // copies are discarded. playCinematic opens them one movie at a time.
                NativeBridge.open(i + 4, "");
                NativeData.discard(cache, "content" + i);
            }
            // Cinematic packages are only indexed through their manifest.
            if (i >= 5 && source.isFile()) {
                try (ZipFile zip = new ZipFile(source)) {
                    JSONObject manifest = new JSONObject(new String(NativeData.read(
                            zip.getInputStream(zip.getEntry("manifest.json")),
                            128 * 1024), "UTF-8"));
                    JSONArray entries = manifest.getJSONArray("entries");
                    for (int j = 0; j < entries.length(); j++)
                        availableMovies.add(NativeArt.normal(entries.getJSONObject(j).getString("name")));
                }
            }
        }
    }

    /**
     * Resets to the main page with an error modal without calling showMain. Music, campaign and
     * replay state are left as they were.
     */
    private void error(Exception error) {
        AppDiagnostics.recordFailure("Engine error (returned to menu)", error);
        closeNearby();
        failure = error.toString();
        Log.e("StarDroid", "Native host", error);
        activeGame = false;
        page = "main";
        logicalWidth = 640;
        closeGlue();
        if (hud != null) { hud.close(); hud = null; }
        modal = "error";
        hint = failure;
    }

    private void playIntroduction() {
        modal = "intro-choose";
    }

    private boolean playCinematic(String movie, boolean broodWar, Runnable cinematicDone, boolean explain) {
        // Returns false only when the movie is not listed. Any later failure is routed to error()
        // and still returns true, because the error modal has already taken over the screen.
        if (!availableMovies.contains(movie)) {
            if (explain)
                message("Import " + (broodWar ? "BroodWar.mpq" : "StarCraft.mpq")
                        + " in App Options to play this cinematic.");
            return false;
        }
        try {
            closeGlue();
            closeBriefMovies();
            if (hud != null) { hud.close(); hud = null; }
            NativeBridge.endGame();
            activeGame = false;
            NativeBridge.sound(null, 63, false);
            int archive = broodWar ? 10 : 9;
            // The archive slot is only needed while the movie is opened.
            try {
                File prepared = NativeData.prepareEntry(ProjectFiles.existing(gameFiles,
                        broodWar ? "StarDroid-Cinematics-BroodWar.zip" : "StarDroid-Cinematics.zip"),
                        cache, "cinematic", movie);
                if (prepared == null) throw new IOException("Imported cinematic is unavailable");
                NativeBridge.open(archive, prepared.getPath());
                cinematic = new NativeArt.Movie(archive, movie);
            } finally {
                NativeBridge.open(archive, "");
                NativeData.discard(cache, "cinematic");
            }
            // The callback, page and start time are set only after the movie opened successfully.
            this.cinematicDone = cinematicDone;
            cinematicStart = clock;
            page = "movie";
            logicalWidth = 640;
            modal = "";
            return true;
        } catch (Exception error) {
            error(error);
            return true;
        }
    }

    private void finishCinematic() {
        if (cinematic != null) { cinematic.close(); cinematic = null; }
        // The callback is cleared before it runs, so a callback that starts another cinematic
        // keeps its own new callback.
        Runnable done = cinematicDone;
        cinematicDone = null;
        if (done != null) done.run();
        else showMain();
    }

    private void chooseMission(JSONObject mission) {
        if (mission.has("cinematic")) {
            // listRace is captured now so the callback reopens the list for the race chosen at
            // this moment.
            int race = listRace;
            playCinematic(mission.optString("cinematic"), mission.optString("game").equals("broodwar"), () -> {
                showCampaign();
                missionList(race);
            }, true);
        } else loadMission(mission);
    }

    private void closeGlue() {
        if (replayThumbnail != null) { replayThumbnail.recycle(); replayThumbnail = null; }
        replayPreviewUnavailable = false;
        hoverButton = -1;
        commandHover.cancel();
        if (glue != null) { glue.close(); glue = null; }
    }

    private void closeBriefMovies() {
        closeStory127();
        // This assumes briefMovies holds at least four entries. Slots are nulled after closing so
        // a second call closes nothing twice.
        for (int i = 0; i < 4; i++) {
            if (briefMovies.get(i) != null) briefMovies.get(i).close();
            briefMovies.set(i, null);
        }
    }

    private void screen(String page, String name, String palette, boolean sliding) {
        closeGlue();
        applyInterfaceGraphicsPolicy();
        menuHoverY = -1;
        menuHoverX = -1;
        hoverButton = -1;
        this.page = page;
        logicalWidth = 640;
        modal = "";
        try {
            glue = new NativeGlue(art, name, palette, sliding);
        } catch (Exception error) {
            failure = "Interface: " + error.getMessage();
            AppDiagnostics.recordFailure("Menu loading failed: " + name, error);
            glue = null;
        }
        // Zeroing lastTime makes the first frame on the new screen use a delta of 0.
        lastTime = 0;
        // Screens opened without sliding start locked.
        slideLocked = !sliding;
    }

    private void showTitle() {
        showMain();
        refreshTitleArtwork141();
        // The title page is shown only when the artwork loaded. Otherwise the main menu stays.
        if (titleArtwork != null) page = "title";
    }

    private void refreshTitleArtwork141() {
        try {
            // The expansion flag selects archive 1 or 0. If this fails, art.pcx is tried, and only
            // then does the artwork become null.
            NativeArt.PCX title = new NativeArt.PCX(NativeBridge.asset(expansion ? 1 : 0, "glue/title/title.pcx"),
                    false, -1);
            RemasteredArt.pcx("glue/title/title.pcx", title);
            titleArtwork = title.image;
        } catch (RuntimeException error) {
            try {
                titleArtwork = art.pcx("glue/title/title.pcx", false, -1).image;
            } catch (RuntimeException fallbackError) {
                titleArtwork = null;
            }
        }
    }

    private void showMain() {
        // expansion must be restored before replayGame is cleared, since the flag is what says a
        // replay changed it.
        if (replayGame) expansion = replayReturnExpansion;
        replayGame = false;
        multiplayerSaves = false;
        multiplayerGame = false;
        closeNearby();
        results = null;
        if (cinematic != null) { cinematic.close(); cinematic = null; }
        NativeBridge.endGame();
        activeGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        if (hud != null) { hud.close(); hud = null; }
        closeBriefMovies();
        screen("main", "glumain", "palmm", false);
        music("title");
    }

    private void showReplays() {
        // Bumped on every visit to the replay browser.
        replayBrowserGeneration++;
        if (replayGame) expansion = replayReturnExpansion;
        replayGame = false;
        activeGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        closeNearby();
        NativeBridge.endGame();
        closeBriefMovies();
        if (hud != null) { hud.close(); hud = null; }
        results = null;
        multiplayerGame = false;
        multiplayerSaves = false;
        // Fall back to the custom game layout when the load screen is unavailable.
        screen("replays", "gluload", "palnl", true);
        // The list widget index below depends on which of these two layouts loaded.
        if (glue == null) screen("replays", "glucustm", "palnl", true);
        if (glue != null) sfx("swishin");
        music("title");
        refreshReplays();
    }

    private void refreshReplays() {
        try {
            replayFiles = replays.list();
            // Keeps the current selection if the file still exists, otherwise picks the first
            // file, or null for an empty list.
            if (selectedReplay == null || !replayFiles.contains(selectedReplay))
                selectedReplay = replayFiles.isEmpty() ? null : replayFiles.get(0);
            // Reclamped after the list changes, so a shorter list cannot leave the view scrolled
            // past its end.
            replayOffset = Math.min(replayOffset, replayMaxOffset());
            selectReplay(selectedReplay);
        } catch (Exception error) {
            replayFiles = Collections.emptyList();
            selectReplay(null);
            replayMessage(error.getMessage());
        }
    }

    private RectF replayListBounds() {
        NativeArt.Widget list = glue == null ? null : glue.layout
                .get(glue.name.equals("gluload") ? 6 : 5);
        // The default list is 288 by 118 pixels.
        return list == null ? new RectF(60, 130, 348, 248) : list.rect();
    }

    private float replayMaxOffset() {
        // Each row is 22 pixels. With the default 118 px list and 10 files, the limit is 220 - 118
        // = 102. It is 0 when everything fits.
        return Math.max(0, replayFiles.size() * 22 - replayListBounds().height());
    }
}
