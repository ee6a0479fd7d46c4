package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private String activeHd2Directory;
    private File activeMapSource;
    private NativeArt art;
    private NativeAudio audio;
    private JSONObject commandMaps;
    private boolean coreDataScanned139;
    private JSONObject coreDataSnapshot139;
    private NativeHud.Hit desktopHudHit;
    private NativeGlue glue;
    private boolean gpuFrame132;
    private volatile long graphicsDiagnosticsAt136;
    private boolean graphicsSwitchDragging;
    private boolean graphicsSwitchPreview;
    private NativeHud hud;
    private LegacyCanvas132 legacyCanvas132;
    private boolean legacySurface132;
    private RoomMatch nearby;
    private volatile NativeNearby nearbyRadio;
    private Runnable pendingScreen;
    private GpuPresenter132 presenter132;
    private Button pressed;
    private RemasteredStory remasteredStory;
    private boolean replayGame;
    private boolean smoothGraphics;
    private int surfaceEpoch132;
    private Bitmap titleArtwork;
    private Bitmap world;
    private String preparedHd2Directory = "";
    private int rendererMode;
    private int presenterEpoch132;
    private int renderedEpoch132;
    private final ControlSettings controls;
    private final Object gate;
    private final Object surfaceGate;
    private volatile boolean running;
    private volatile boolean surface;
    private volatile boolean foreground;
    private volatile long requested;
    private volatile int physicalWidth;
    private volatile int physicalHeight;
    private String activeInterfaceDirectory;
    private Paint paint;
    private String page;
    private String hint;
    private boolean activeGame;
    private volatile String lastNetworkDiagnostics;
    private int logicalWidth;
    private double clock;
    private double lastTime;
    private double accumulator;
    private double hintUntil;
    private final ArrayList<Button> buttons;
    private final ArrayList<NativePortrait> briefMovies;
    private final ArrayList<StoryPage> story;
    private volatile String diagnostics;
    private int graphicsMemoryProfile133;
    private volatile String coreDataReport139;
    private volatile String multiplayerProblem139;
    private volatile String graphicsDiagnostics136;
    private final AtomicBoolean diagnosticsQueued136;
    private final Map<String, NativeArt.Dialog> menuLayouts;
    private final CommandHover commandHover;
    private final MainActivity activity;
    private final File gameFiles;
    private boolean showGraphicsSwitch;
    private Thread worker;

    /**
     * Draws one frame. The GPU presenter is tried first, and the legacy surface canvas is used
     * when there is no presenter or the presenter fails.
     */
    private void drawSurface132(double interpolation) {
        if (activeGame && page.equals("game")) {
            Bitmap world = this.world;
            // The world is redrawn only when this surface epoch has not been rendered yet. A new
            // surface, or renderedEpoch132 being reset to -1, forces a redraw.
            if (world != null && renderedEpoch132 != surfaceEpoch132) {
                renderWorld132(world, 0, clock);
            }
        }
        GpuPresenter132 presenter = presenter132;
        if (presenter != null) {
            boolean rendered = false;
            Canvas hud = null;
            try {
                try {
                    hud = presenter.lockCanvas(physicalWidth, physicalHeight);
                    renderCanvas(hud, interpolation);
                    rendered = true;
                } finally {
                    if (hud != null) {
                        presenter132.unlockCanvas(hud);
                    }
                }
                presenter132.present(gpuWorldVisible132(), logicalWidth, 376, smoothGraphics);
                return;
            } catch (RuntimeException | OutOfMemoryError e) {
                // A failure while drawing onto an already locked canvas is not a presenter failure.
                if (hud != null && !rendered) {
                    throw e;
                }
                // Reaching here means locking or presenting failed. The presenter is closed, and
                // legacySurface132 keeps drawing on the legacy path.
                AppDiagnostics.recordFailure("GPU display", e);
                closePresenter132();
                legacySurface132 = true;
                rendererFailure132(e.toString());
                // The world bitmap is redrawn for the legacy canvas before it is used there.
                if (activeGame && page.equals("game")) {
                    Bitmap world = this.world;
                    if (world != null) {
                        renderWorld132(world, 0, clock);
                    }
                }
                // The legacy redraw uses interpolation 0 when this frame's HUD was already
                // rendered once.
                if (rendered) {
                    interpolation = 0;
                }
            }
        }
        Canvas canvas = null;
        try {
            // The legacy canvas is created on first use and reused after that.
            if (legacyCanvas132 == null) {
                legacyCanvas132 = new LegacyCanvas132(getHolder().getSurface());
            }
            canvas = legacyCanvas132.lockCanvas();
            // A null canvas skips the frame.
            if (canvas != null) {
                renderCanvas(canvas, interpolation);
            }
        } finally {
            if (canvas != null) {
                legacyCanvas132.unlockCanvas(canvas);
            }
        }
    }

    /**
     * Does nothing when the profile is unchanged. Profile 0 also drops the graphics caches.
     */
    private void applyGraphicsMemory133(int profile) {
        if (profile == graphicsMemoryProfile133) return;
        GraphicsMemory133.apply(profile);
        NativeBridge.setGraphicsMemoryProfile(profile);
        graphicsMemoryProfile133 = profile;
        if (profile == 0) releaseGraphicsCaches133();
    }

    private void refreshGraphicsMemory133(boolean remastered) {
        applyGraphicsMemory133(GraphicsMemory133.select(activity, remastered));
    }

    /**
     * Presenter HD resources are trimmed only while a surface exists and the presenter belongs to
     * the current surface epoch. A trim failure moves drawing to the legacy surface.
     */
    private void releaseGraphicsCaches133() {
        NativeBridge.trimGraphicsMemory();
        synchronized (surfaceGate) {
            if (surface && presenter132 != null && presenterEpoch132 == surfaceEpoch132) {
                try {
                    presenter132.trimHdResources();
                } catch (RuntimeException | OutOfMemoryError e) {
                    AppDiagnostics.recordFailure("Graphics memory cleanup", e);
                    closePresenter132();
                    legacySurface132 = true;
                    rendererFailure132(e.toString());
                }
            }
            gpuFrame132 = false;
            // The epoch counter only increments, so -1 never matches it and the next frame redraws
            // the world.
            renderedEpoch132 = -1;
        }
    }

    /**
     * Runs on the worker through enqueue. It applies the memory profile, trims, and then releases
     * caches.
     */
    void trimGraphicsMemory133() {
        enqueue(() -> {
            applyGraphicsMemory133(remasteredGraphics() ? 1 : 0);
            GraphicsMemory133.trim();
            releaseGraphicsCaches133();
        });
    }

    /**
     * Holds the Hd2SpritePack lock while the selection is read and applied. preparedHd2Directory
     * keeps the pack directory even when HD is disabled, so the switch can still be offered.
     * Example: pack "/p" that is disabled gives next "", active "" and prepared "/p".
     */
    private void applyHd2Selection() {
        if (!graphicsChangesAllowed133()) return;
        synchronized (Hd2SpritePack.class) {
            File root = activity.hd2SpriteRoot();
            Hd2SpritePack.Selection hdSelection = Hd2SpritePack.selection(root);
            File rendered = hdSelection.renderDirectory();
            String directory = rendered == null ? "" : rendered.getAbsolutePath();
            ClassicMovies140.configure(hdSelection.directory);
            String next = hdSelection.enabled ? directory : "";
            // The memory profile is refreshed even when the early return below skips everything
            // else.
            refreshGraphicsMemory133(!next.isEmpty());
            if (next.equals(activeHd2Directory) && directory.equals(preparedHd2Directory)) return;
            releaseGraphicsCaches133();
            int count = NativeBridge.setHd2Sprites(directory, hdSelection.enabled);
            // A pack that loads no sprites is disabled in native code and in the stored selection.
            // The code then falls back to the non-remastered memory profile.
            if (!directory.isEmpty() && count <= 0) {
                NativeBridge.setHd2Sprites("", false);
                try {
                    Hd2SpritePack.setEnabled(root, false);
                } catch (IOException iioe) {
                    AppDiagnostics.recordFailure("HD2 sprite selection", iioe);
                }
                activeHd2Directory = "";
                preparedHd2Directory = "";
                refreshGraphicsMemory133(false);
                activity.hd2Unavailable();
            } else {
                activeHd2Directory = next;
                preparedHd2Directory = directory;
            }
            applyInterfaceGraphicsPolicy();
            // A running game gets a new world bitmap and a HUD built from the new art. The HUD
            // keeps its race, portrait, page and previous page. Hover and the desktop hit are
            // cleared because they belong to the old HUD.
            if (activeGame && world != null) {
                allocateWorldBitmap();
                NativeHud previousHud = hud;
                if (previousHud != null) {
                    hud = new NativeHud(art, previousHud.race, commandMaps, previousHud.portrait);
                    hud.page = previousHud.page;
                    hud.previous = previousHud.previous;
                    commandHover.cancel();
                    desktopHudHit = null;
                }
            }
        }
    }

    private boolean remasteredGraphics() {
        return activeHd2Directory != null && !activeHd2Directory.isEmpty();
    }

    void graphicsSettingsChanged133() {
        enqueue(this::applyHd2Selection);
    }

    /**
     * Switches only when changes are allowed, value(41, 0) is 0, a prepared pack exists and the
     * target differs from the current state. The choice is saved before it is applied.
     */
    private void switchGraphics(boolean remastered) {
        if (!graphicsChangesAllowed133() || NativeBridge.value(41, 0) != 0 || preparedHd2Directory.isEmpty()
            || remastered == remasteredGraphics()) return;
        try {
            Hd2SpritePack.setEnabled(activity.hd2SpriteRoot(), remastered);
            applyHd2Selection();
            // Clearing the buttons drops hit areas drawn under the previous graphics.
            buttons.clear();
        } catch (IOException error) {
            AppDiagnostics.recordFailure("Graphics switch", error);
            hint = "Could not change graphics. Try again.";
            // The hint stays up until 3000 past the current clock.
            hintUntil = clock + 3000;
        }
    }

    /**
     * Requires hud to be set. Each call adds a new hit button for the switch.
     */
    private void drawGraphicsSwitch(Canvas canvas) {
        if (!graphicsChangesAllowed133() || !showGraphicsSwitch || preparedHd2Directory.isEmpty()
            || NativeBridge.value(41, 0) != 0) return;
        // With control groups shown, the switch sits below their rows. Example: 2 rows at scale 1
        // gives max(48, 10 + 62) = 72.
        float y = replayGame || !controls.controlGroups
            ? 48 : Math.max(48, 10 + (controlGroupRows() * 32 - 2) * controlGroupScale());
        RectF track = new RectF(8, y, 84, y + 32);
        // While the switch is being dragged, the preview state is drawn instead of the applied
        // one.
        boolean enabled = pressed != null && pressed.graphicsSwitch && graphicsSwitchDragging
            ? graphicsSwitchPreview : remasteredGraphics();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe80b1424);
        canvas.drawRoundRect(track, 16, 16, paint);
        paint.setColor(0xff647da1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRoundRect(track, 16, 16, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff314b69);
        canvas.drawRoundRect(new RectF(8 + (enabled ? 39 : 3), y + 3, 8 + (enabled ? 73 : 37), y + 29),
            13, 13, paint);
        hud.small.draw(canvas, "SD", 11, y + 9, 34, 1, enabled ? 5 : 7, 0);
        hud.small.draw(canvas, "HD", 47, y + 9, 34, 1, enabled ? 7 : 5, 0);
        Button button = new Button(track, () -> switchGraphics(!remasteredGraphics()), true);
        button.graphicsSwitch = true;
        buttons.add(button);
    }

    /**
     * The interface art directory is "" whenever value(41, 0) is nonzero or no HD2 pack is active.
     * An unchanged directory returns early.
     */
    private void applyInterfaceGraphicsPolicy() {
        String artDirectory = NativeBridge.value(41, 0) != 0 ? "" : (activeHd2Directory == null ? "" : activeHd2Directory);
        if (artDirectory.equals(activeInterfaceDirectory)) return;
        activeInterfaceDirectory = artDirectory;
        RemasteredArt.configure(artDirectory.isEmpty() ? null : new File(artDirectory));
        // A new NativeArt is made only if one already existed.
        if (art != null) art = new NativeArt();
        menuLayouts.clear();
        if (glue != null) {
            NativeGlue previous = glue;
            // The new glue is built from the old one before the old one is closed.
            glue = glue.refreshGraphics141(art);
            previous.close();
        }
        for (NativePortrait portrait : briefMovies) {
            if (portrait != null) portrait.refreshGraphics(art);
        }
        if (titleArtwork != null) refreshTitleArtwork141();
        for (StoryPage page : story) refreshStoryArtwork141(page);
        if (remasteredStory != null && RemasteredArt.enabled()) remasteredStory.refreshGraphics141(art);
    }

    /**
     * Applies the interface policy first so the HUD gets the current art.
     */
    private NativeHud createHud(int race) {
        applyInterfaceGraphicsPolicy();
        return new NativeHud(art, race, commandMaps);
    }

    /**
     * foreground is set at once on the calling thread. The rest runs on the worker.
     */
    void resume() {
        foreground = true;
        enqueue(() -> {
            applyHd2Selection();
            refreshGraphicsMemory133(remasteredGraphics());
            // Clears the frame time baseline so the next frame starts fresh.
            lastTime = 0;
            if (audio != null) audio.foreground(true);
            syncAudio();
        });
    }

    /**
     * Both callbacks run on the UI thread. failed receives the exception message, which may be
     * null.
     */
    void reopenStorage(Runnable opened, Consumer<String> failed) {
        enqueue(() -> {
            try {
                if (!GameDataStorage.available(activity, gameFiles)) {
                    throw new IOException("Game data storage is unavailable.");
                }
                loadArchives();
                // Reopens the active map from its path after the archives reload.
                if (activeMapSource != null) NativeBridge.open(3, activeMapSource.getPath());
                lastTime = 0;
                accumulator = 0;
                activity.runOnUiThread(opened);
            } catch (Exception e) {
                AppDiagnostics.recordFailure("Reopen game data after storage removal", e);
                activity.runOnUiThread(() -> failed.accept(e.getMessage()));
            }
        });
    }

    /**
     * Clearing the accumulator drops any time left over from before the suspend.
     */
    void suspend() {
        foreground = false;
        enqueue(() -> {
            accumulator = 0;
            interruptInputNow136();
            if (audio != null) audio.foreground(false);
            syncAudio();
        });
    }

    void title() {
        enqueue(() -> {
            try {
                NativeBridge.endGame();
                loadArchives();
                applyHd2Selection();
                art = new NativeArt();
                menuLayouts.clear();
                showTitle();
            } catch (Exception e) {
                error(e);
            }
        });
    }

    /**
     * running is cleared before the notify so the woken worker sees it.
     */
    void shutdown() {
        if (nearbyRadio != null) nearbyRadio.close();
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        synchronized (gate) {
            gate.notifyAll();
        }
    }

    /**
     * With no live worker, the answer is given at once on the caller's thread. Otherwise it is
     * decided on the worker and delivered on the UI thread.
     */
    void checkDataMove(Consumer<Boolean> answer) {
        Thread active = worker;
        if (active == null || !active.isAlive()) {
            answer.accept(true);
            return;
        }
        enqueue(() -> {
            boolean safe = !activeGame && nearby == null && nearbyRadio == null && pendingScreen == null
                && !page.equals("loading") && !page.equals("briefing") && !page.equals("story")
                && !page.equals("cinematic");
            activity.runOnUiThread(() -> answer.accept(safe));
        });
    }

    /**
     * Keeps the interrupt flag set when rethrowing as IOException.
     */
    void awaitShutdown() throws IOException {
        try {
            Thread active = worker;
            if (active != null) active.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Game shutdown interrupted.", interrupted);
        }
    }

    /**
     * Scans at most once until invalidateCoreData139. A failed scan also counts as scanned, and
     * read then receives a null snapshot.
     */
    private JSONObject multiplayerCoreData139() {
        if (!coreDataScanned139) {
            coreDataScanned139 = true;
            try {
                coreDataSnapshot139 = CoreDataDiagnostics139.scan(new File(gameFiles, "mpq"));
                coreDataReport139 = CoreDataDiagnostics139.format(coreDataSnapshot139);
            } catch (IOException | RuntimeException failure) {
                coreDataSnapshot139 = null;
                coreDataReport139 = "Core game-file fingerprints unavailable: "
                    + failure.getMessage() + "\n";
            }
        }
        return CoreDataDiagnostics139.read(coreDataSnapshot139);
    }

    private void invalidateCoreData139() {
        coreDataSnapshot139 = null;
        coreDataScanned139 = false;
        coreDataReport139 = "Core game-file fingerprints: open diagnostics from the menu or connect to a game.\n";
        multiplayerProblem139 = "";
    }

    /**
     * compareAndSet collapses repeated requests into one queued refresh. The flag is cleared when
     * the task starts, so a request made during a refresh queues another.
     */
    void requestDiagnosticsRefresh136() {
        if (diagnosticsQueued136.compareAndSet(false, true)) {
            enqueue(() -> {
                diagnosticsQueued136.set(false);
                refreshGraphicsDiagnostics136();
                if (!activeGame) multiplayerCoreData139();
            });
        }
    }

    private void refreshGraphicsDiagnostics136() {
        try {
            graphicsDiagnostics136 = GraphicsDiagnostics136.format(
                remasteredGraphics(), rendererMode == 1, GraphicsMemory133.currentProfile(),
                NativeBridge.graphicsMemoryStats136(), RemasteredArt.memoryStats136(),
                Hd2Movie.memoryStats136(), GraphicsMemory133.policyDiagnostics());
            // A nonzero time marks that a snapshot exists. The failure path sets it too.
            graphicsDiagnosticsAt136 = System.nanoTime();
        } catch (RuntimeException | OutOfMemoryError failure) {
            graphicsDiagnostics136 = "Graphics cache snapshot unavailable: " + failure.getClass().getSimpleName();
            graphicsDiagnosticsAt136 = System.nanoTime();
        }
    }

    /**
     * Snapshot age is in whole seconds, rounded down; for example, 2.7e9 ns reads "2 s". A time of
     * 0 means no snapshot yet and omits the line.
     */
    String diagnostics() {
        long snapshotAt = graphicsDiagnosticsAt136;
        return diagnostics + "\n" + lastNetworkDiagnostics + "\n\n" + coreDataReport139
            + (multiplayerProblem139.isEmpty() ? "" : "Multiplayer issue: " + multiplayerProblem139 + "\n")
            + "\n" + graphicsDiagnostics136
            + (snapshotAt == 0 ? "" : "Snapshot age: " + Math.max(0, (System.nanoTime() - snapshotAt) / 1_000_000_000L) + " s\n");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (surfaceGate) {
            // The epoch is bumped under surfaceGate so presenters and world renders tied to an
            // older surface are seen as stale.
            surfaceEpoch132++;
            surface = true;
        }
        synchronized (gate) {
            gate.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is stored at once. The world resize runs on the worker.
        physicalWidth = width;
        physicalHeight = height;
        enqueue(() -> {
            if (activeGame) resizeWorld();
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        interruptInput136();
        int destroyedSurface;
        synchronized (surfaceGate) {
            surface = false;
            // The epoch is captured now, so the queued close skips a presenter made for a newer
            // surface.
            destroyedSurface = surfaceEpoch132;
        }
        enqueue(() -> {
            synchronized (surfaceGate) {
                if (presenterEpoch132 == destroyedSurface) closePresenter132();
            }
        });
    }

    @Override
    public void doFrame(long frameNanos) {
        if (!running) return;
        requested = frameNanos;
        synchronized (gate) {
            gate.notifyAll();
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    private static final class Button {
        RectF rect;
        Runnable action;
        Consumer<Float> slider;
        Runnable longAction;
        int key;
        String page, modal;
        boolean enabled, vertical;
        boolean placementButton;
        boolean controlGroup;
        boolean graphicsSwitch;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private static final class StoryPage {
        String text;
        NativeArt.Font font;
        NativeArt.PCX sourceBackground;
        Bitmap background;
        String backgroundPath;
        /**
         * Default display time for a page.
         */
        int duration = 5000;
        boolean lower;
        StoryLayout layout;
        NativeArt.Font sourceFont;
        RemasteredStory.Caption caption137;
    }
}
