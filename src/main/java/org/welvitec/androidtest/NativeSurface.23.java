package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final ArrayList<Button> buttons;
    private final CommandHover commandHover;

    private final MainActivity activity;
    private final File cache;
    private volatile int physicalWidth;
    private volatile int physicalHeight;

    private Bitmap world;
    private int logicalWidth;

    private boolean activeGame;
    private double speed;
    private double clock;
    private boolean replayGame;
    private Runnable pendingScreen;
    private String page;
    private String modal;
    private NativeGlue glue;
    private NativeHud hud;
    private NativeCampaign campaign;
    private JSONObject currentMission;
    private NativeResults results;
    private File activeMapSource;
    private String activeMapName112;
    private String nextScenario;
    private boolean instant;
    private boolean expansion;
    private MatchSetup customSetup;
    private int missionCode;
    private int missionRace;
    private float music;
    private String selectedProfile;
    private volatile boolean multiplayerGame;
    private boolean multiplayerSetup;
    private boolean multiplayerSaves;
    private float menuHoverX;
    private float menuHoverY;
    private int hoverButton;

    private int lastOutcome;
    private int errorSeq;
    private String commandError;

    private void startSkirmish(int race, File map) {
        replayGame = false;
        try {
            if (map == null) {
                // The bundled map is copied into the cache once and reused after that.
                map = new File(cache, "weave.scx");
                if (!map.exists())
                    try (InputStream asset = activity.getAssets().open("native/weave.scx");
                         FileOutputStream out = new FileOutputStream(map)) {
                        byte[] buffer = new byte[1 << 16];
                        for (int amount; (amount = asset.read(buffer)) != -1; )
                            out.write(buffer, 0, amount);
                    }
            }
            // These checks run before any current session is closed, so a bad map or setup is
            // reported through error() and the existing state stays as it was.
            inspectMap(map);
            requireMapExpansion116(expansion);
            validateCustomSetup(customSetup, false);
            closeGlue();
            closeBriefMovies();
            if (hud != null) hud.close();
            missionCode = 0;
            int controllingPlayer = customSetup.firstHumanSlot();
            missionRace = customSetup.useMapSettings ? customSetup.races[controllingPlayer] : race;
            currentMission = null;
            campaign = null;
            NativeBridge.open(3, map.getPath());
            releaseSavedMap();
            activeMapSource = map;
            activeMapName112 = NativeMaps.sourceName112(map);
            if (!customSetup.useMapSettings) customSetup.races[0] = race;
            NativeBridge.configuredInit(controllingPlayer, customSetup.races,
                    customSetup.controllers, customSetup.difficulty, expansion,
                    customSetup.freeForAll, false, customSetup.teams, customSetup.teamGame,
                    customSetup.heroMode, customSetup.useMapSettings, customSetup.colors,
                    PlayerNames96.solo(customSetup.firstHumanSlot(), selectedProfile),
                    customSetup.firstHumanSlot(), customSetup.nativeEudTiming(),
                    customSetup.nativeEudOptions109(), customSetup.matchOptions113);
            campaign = customSetup.useMapSettings ? new NativeCampaign(
                    NativeBridge.chk(), controllingPlayer, true) : null;
            speed = customSetup.frameMs();
            multiplayerGame = false;
            multiplayerSaves = false;
            multiplayerSetup = false;
            activeGame = true;
            // The world bitmap is sized before the first render and before the HUD is built.
            resizeWorld();
            renderWorld132(world, 0, clock);
            hud = createHud(missionRace);
            lastOutcome = 0;
            nextScenario = "";
            commandError = "";
            errorSeq = -1;
            instant = false;
            // A briefing runs only for map-settings games whose campaign has actions.
            if (campaign != null && !campaign.actions.isEmpty()) {
                music("briefing");
                showBriefing();
            } else startMission();
        } catch (Exception e) {
            error(e);
        }
    }

    private float physicalScale() {
        // The logical screen is always 480 high, and the scale is the largest that fits both axes.
        // For example, 1920x1080 with logicalWidth 640 gives min(3.0, 2.25) = 2.25.
        return Math.min((float) physicalWidth / logicalWidth, physicalHeight / 480.0F);
    }

    private float lx(float x) {
        float scale = physicalScale();
        // This removes the centring bar, then unscales. With 1920 wide, 640 logical and scale
        // 2.25, the bar is (1920 - 1440) / 2 = 240, so physical x 240 maps to logical 0.
        return (x - (physicalWidth - logicalWidth * scale) / 2) / scale;
    }

    private float ly(float y) {
        float scale = physicalScale();
        return (y - (physicalHeight - 480.0F * scale) / 2) / scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleDesktopMotion(event)) return true;
        // The framework may reuse the event after this call returns, so a private copy goes to the
        // queue. The copy is recycled only after touch has run.
        MotionEvent copy = MotionEvent.obtain(event);
        enqueue(() -> {
            try {
                if (copy.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // A new touch-down clears any desktop and gamepad input state first, so mixed
                    // input does not leave stale pointers.
                    resetDesktop(true);
                    NativeSurface.this.resetGamepad();
                }
                touch(copy);
            } finally { copy.recycle(); }
        });
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (handleDesktopMotion(event)) return true;
        float physicalX = event.getX(), physicalY = event.getY();
        boolean exited = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT;
        // Raw coordinates are captured now, but they are converted to logical units only when the
        // queued task runs, using the sizes current at that time.
        enqueue(() -> updateHover(lx(physicalX), ly(physicalY), exited));
        return true;
    }

    private void updateHover(float x, float y, boolean exited) {
        // -1 marks that there is no hover position after the pointer leaves.
        menuHoverX = exited ? -1 : x;
        menuHoverY = exited ? -1 : y;
        boolean targetContext = !exited && page.equals("game") && modal.isEmpty() && hud != null;
        commandHover.hover(x, y, !targetContext || placementButtonAt(x, y));
        int hit = -1;
        if (!exited && modal.isEmpty() && pendingScreen == null && glue != null)
            for (NativeArt.Widget w : glue.layout.widgets)
                if (w.type == 14) {
                    RectF r = w.hit();
                    r.offset(glue.shift(w), 0);
                    if (r.contains(x, y)) hit = w.id;
                }
        // Results widgets override glue hits, and id 61 counts only when saving is possible.
        if (!exited && modal.isEmpty() && pendingScreen == null && page.equals("results") && results != null && results.ready())
            for (NativeArt.Widget w : results.layout.widgets)
                if (((w.id >= 3 && w.id <= 7) || (w.id == 61 && results.canSave)) && w.hit().contains(x, y)) hit = w.id;
        if (glue != null) glue.hot = hit;
        // Menu buttons are checked only when no widget was hit and the glue intro has run for at
        // least 670 elapsed units.
        if (!exited && hit < 0 && (modal.isEmpty() || modal.startsWith("profile-")) && pendingScreen == null
                && glue != null && !glue.exiting && glue.elapsed >= 670) {
            // Menu buttons are reported offset by 100000 to keep them apart from widget ids.
            for (int i = 0; i < buttons.size(); i++)
                if (buttons.get(i).enabled && buttons.get(i).rect.contains(x, y)) {
                    hit = 100_000 + i;
                    break;
                }
        }
        // The sound plays only when the hovered item changes to a real target outside the game
        // page.
        if (hit != hoverButton && hit >= 0 && !page.equals("game")) sfx("mouseover");
        hoverButton = hit;
    }
}
