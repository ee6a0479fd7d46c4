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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private File activeMapSource;
    private NativeCampaign campaign;
    private final File gameFiles;
    private final File cache;
    private final CampaignProgress campaignProgress;
    private JSONObject currentMission;
    private File customMap;
    private NativeHud hud;
    private RoomMatch nearby;
    private byte[] nearbyResume;
    private boolean nearbyResuming;
    private Runnable pendingScreen;
    private boolean startupTips;
    private Bitmap world;
    private Paint paint;
    private String page;
    private String modal;
    private String hint;
    private String nextScenario;
    private String activeMapName112;
    private boolean expansion;
    private boolean allowZoom;
    private boolean instant;
    private boolean activeGame;
    private float zoom;
    private float music;
    private String selectedProfile;
    private String campaignProfile;
    private double speed;
    private MatchSetup customSetup;
    private MatchSetup nearbySetup;
    private boolean nearbyExpansion;
    private String saveMode;
    private int pendingSaveSlot;
    private final JSONObject[] savedSlots;
    private final String[] savedSlotErrors;
    private String saveMessage;
    private boolean multiplayerSaves;
    private String customName;
    private int customRace;
    private int customBotSlot;
    private int opponentRace;
    private int terranAiLevel;
    private int logicalWidth;
    private int missionRace;
    private int missionCode;
    private double clock;
    private double lastTime;
    private double accumulator;
    private double hintUntil;
    private int lastOutcome;
    private int errorSeq;
    private boolean orderLines;

    private boolean drawSaves(Canvas canvas) {
        // Handles the slot list and every "save-" substate; returns false for other modals so they
        // draw elsewhere.
        if (!modal.equals("save") && !modal.equals("load") && !modal.startsWith("save-")) { return false; }
        dimBackground134(canvas, 0x80000000);
        float width = 440, height = 416, x = (logicalWidth - width) / 2, y = 32;
        panel(canvas, x, y, width, height);
        text(canvas, saveMode.equals("save") ? "Save Game" : "Load Game", x + 16, y + 14, 408, 1, 2);
        if (modal.equals("save-wait") || modal.equals("save-done") || modal.equals("save-error")) {
            body(canvas, saveMessage, x + 24, y + 78, (int)(width - 48), (int)(height - 196));
            if (modal.equals("save-done"))
                button(canvas, "Resume Game", x + 112, y + height - 60, 216, 32, () -> modal = "", true);
            else if (modal.equals("save-error"))
                button(canvas, "Back", x + 112, y + height - 60, 216, 32,
                    () -> modal = saveMode, true);
            // "save-wait" draws no button, so the dialog stays until the save callback sets
            // "save-done" or "save-error".
            return true;
        }
        if (modal.equals("save-confirm")) {
            body(canvas, saveMode.equals("save")
                ? "Replace the game in Slot " + (pendingSaveSlot + 1) + "?"
                : "Load Slot " + (pendingSaveSlot + 1) + "?\nUnsaved progress in the current game will be lost.",
                x + 24, y + 78, (int)(width - 48), (int)(height - 226));
            button(canvas, saveMode.equals("save") ? "Replace Save" : "Load Game", x + 24, y + height - 108, 184, 36, () -> {
                if (saveMode.equals("save")) saveSlot(pendingSaveSlot); else loadSlot(pendingSaveSlot);
            }, true);
            // Cancel returns to the slot list of the current mode instead of closing the dialog.
            button(canvas, "Cancel", x + 232, y + height - 108, 184, 36, () -> modal = saveMode, true);
            return true;
        }
        for (int i = 0; i < savedSlots.length; i++) {
            JSONObject slot = savedSlots[i];
            float top = y + 52 + i * 48;
            // In load mode, empty and unreadable slots are drawn dimmed and cannot be tapped.
            boolean enabled = saveMode.equals("save") || slot != null;
            String name = "Slot " + (i + 1) + " — " + (slot == null
                ? (savedSlotErrors[i].isEmpty() ? "Empty" : savedSlotErrors[i])
                : slot.optString("name", "Saved game"));
            // Cuts long names to exactly 48 characters: 45 kept plus "...".
            if (name.length() > 48) name = name.substring(0, 45) + "...";
            paint.setColor(enabled ? 0xff142540 : 0xff111820);
            canvas.drawRect(x + 20, top, x + width - 20, top + 43, paint);
            text(canvas, name, x + 28, top + 4, 384, 0, enabled ? 2 : 4);
            if (slot != null) {
                // Frames are counted as 42 ms each, so frame 1440 gives 60 s, shown as "1:00".
                long elapsed = slot.optInt("frame") * 42L / 1000L;
                String when = new SimpleDateFormat("MMM d, HH:mm",
                    Locale.getDefault()).format(new Date(slot.optLong("created")));
                text(canvas, when + "   •   " + (elapsed / 60) + ":" +
                    String.format(Locale.ROOT, "%02d", elapsed % 60),
                    x + 28, top + 24, 384, 0, 4);
            }
            // The lambda needs an effectively final copy of the loop index.
            int finalI = i;
            add(new RectF(x + 20, top, x + width - 20, top + 43), () -> {
                pendingSaveSlot = finalI;
                // Confirmation is asked before overwriting a filled or unreadable slot, and before
                // loading over a running game; otherwise the action runs at once.
                if (saveMode.equals("save") && (savedSlots[finalI] != null || !savedSlotErrors[finalI].isEmpty())
                    || !saveMode.equals("save") && activeGame) modal = "save-confirm";
                else if (saveMode.equals("save")) saveSlot(finalI); else loadSlot(finalI);
            }, enabled);
        }
        button(canvas, "Cancel", x + 112, y + height - 60, 216, 32, this::modalBack, true);
        return true;
    }

    /**
     * Writes the running game to a slot; multiplayer games save asynchronously through the room.
     */
    private void saveSlot(int slot) {
        try {
            // Routed to the catch block, so the message appears in the "save-error" dialog.
            if (!activeGame || !page.equals("game")) throw new IOException("Start a game before saving.");
            if (nearby != null) {
                modal = "save-wait";
                saveMessage = "Saving game…";
                // The callback runs later and sets the modal itself, so this path returns without
                // touching the single-player fields below.
                nearby.save(state -> {
                    try {
                        JSONObject meta = new JSONObject();
                        meta.put("name", customName);
                        meta.put("missionCode", 0); meta.put("race", missionRace);
                        meta.put("frame", NativeBridge.value(8, 0));
                        meta.put("expansion", expansion); meta.put("multiplayer", true);
                        meta.put("setup", nearby.savedSetup().json());
                        saveStore().write(slot, meta, state, activeMapSource);
                        saveStore().info(slot);
                        saveMessage = "Multiplayer game saved in Slot " + (slot + 1)
                            + ". The host can load it here or from Multiplayer.";
                        modal = "save-done";
                    } catch (Exception error) {
                        saveMessage = "Could not save: " + error.getMessage();
                        modal = "save-error";
                    }
                });
                return;
            }
            JSONObject meta = new JSONObject();
            meta.put("name", currentMission != null ? currentMission.optString("title", "Campaign") : customName);
            meta.put("missionCode", missionCode); meta.put("race", missionRace);
            meta.put("frame", NativeBridge.value(8, 0)); meta.put("expansion", expansion);
            meta.put("skirmishExpansion", expansion);
            meta.put("botSlot", customBotSlot); meta.put("opponentRace", opponentRace);
            // Derived from the opponent race so the legacy-save check in loadSlot accepts this
            // save.
            meta.put("originalTerranAi", opponentRace == 1);
            meta.put("terranAiLevel", terranAiLevel);
            meta.put("profile", selectedProfile);
            if (currentMission != null) meta.put("campaignProfile", campaignProfile);
            meta.put("speed", speed); meta.put("zoom", zoom); meta.put("instant", instant);
            // Only skirmish saves (mission code 0) store the setup and source map name; loadSlot
            // rebuilds a simple setup when "setup" is absent.
            if (missionCode == 0) { meta.put("setup", customSetup.json()); meta.put("sourceMap112", activeMapName112); }
            if (currentMission != null) meta.put("mission", currentMission);
            if (campaign != null) meta.put("dialogue", campaign.save());
            saveStore().write(slot, meta, NativeBridge.saveState(), activeMapSource);
            saveStore().info(slot);
            saveMessage = "Game saved in Slot " + (slot + 1) + ".";
            modal = "save-done";
            hint = "";
        } catch (Exception error) {
            saveMessage = "Could not save: " + error.getMessage();
            modal = "save-error";
        }
    }

    /**
     * Loads a slot either into a multiplayer room or lobby, or by replacing the native game and
     * all per-game fields.
     */
    private void loadSlot(int slot) {
        NativeSaves.Loaded saved = null;
        // Set once the native game may have been replaced; a failure after that ends the game.
        boolean touchedNativeGame = false;
        try {
            saved = saveStore().read(slot, cache);
            JSONObject meta = saved.info;
            if (multiplayerSaves) {
                if (!meta.optBoolean("multiplayer"))
                    throw new IOException("Not a multiplayer save");
                RoomSnapshot.decode(saved.state);
                MatchSetup setup = MatchSetup.read(meta.getJSONObject("setup"), true);
                NativeBridge.open(3, saved.map.getPath());
                byte[] map = nearbyMapBytes(saved.map, setup);
                boolean saveExpansion = meta.optBoolean("expansion", true);
                // Set before either branch, so both the host reload and the lobby path see a
                // resume in progress.
                nearbyResuming = true;
                if (nearby != null && nearby.host && !nearby.closed)
                    nearby.reload(map, meta.optString("name", "Saved game"),
                        saveExpansion, setup, saved.state);
                else {
                    nearbySetup = setup; nearbyResume = saved.state;
                    // The local player takes the race of the first human slot in the saved setup.
                    customRace = setup.races[setup.firstHumanSlot()];
                    nearbyExpansion = saveExpansion;
                    customMap = NativeData.nearbyMap(map, cache);
                    inspectMap(customMap);
                    showNearbyLobby(); openNearby(true);
                }
                saved.close();
                return;
            }
            int loadedMission = meta.optInt("missionCode", 0);
            // A skirmish save with a bot slot must carry opponentRace or originalTerranAi true;
            // otherwise it is refused before anything is torn down.
            if (loadedMission == 0 && meta.optInt("botSlot", 1) > 0
                && !meta.has("opponentRace") && !meta.optBoolean("originalTerranAi", false))
                throw new IOException("This save uses the removed Zerg skirmish AI (legacy external bot). Start a new skirmish; current native AI saves still work.");
            // Teardown happens only after the save has been read and checked, so a bad file leaves
            // the running game and HUD untouched.
            closeBriefMovies(); closeGlue();
            if (hud != null) { hud.close(); hud = null; }
            missionCode = meta.getInt("missionCode"); missionRace = meta.getInt("race");
            // Skirmish saves default to expansion on; mission saves default to off.
            expansion = missionCode == 0
                ? meta.optBoolean("skirmishExpansion", true) : meta.optBoolean("expansion");
            currentMission = meta.optJSONObject("mission");
            customBotSlot = meta.optInt("botSlot", 1);
            // Clamped to race 0 to 2, default 1, whatever the file holds.
            opponentRace = Math.max(0, Math.min(2, meta.optInt("opponentRace", 1)));
            // Clamped to a valid index into DIFFICULTIES112.
            terranAiLevel = Math.max(0, Math.min(MatchSetup.DIFFICULTIES112.length - 1,
                meta.optInt("terranAiLevel", 0)));
            NativeBridge.open(3, saved.map.getPath());
            // Set straight after the native open, so any later failure, including a missing
            // "player" in a mission save, ends the native game in the catch block.
            touchedNativeGame = true;
            if (missionCode == 0 && meta.has("setup")) {
                customSetup = MatchSetup.read(meta.getJSONObject("setup"), false);
                inspectMap(saved.map); validateCustomSetup(customSetup, false);
                NativeBridge.configuredInit(customSetup.firstHumanSlot(), customSetup.races,
                    customSetup.controllers, customSetup.difficulty, expansion,
                    customSetup.freeForAll, false, customSetup.teams,
                    customSetup.teamGame, customSetup.heroMode,
                    customSetup.useMapSettings, customSetup.colors,
                    PlayerNames96.solo(customSetup.firstHumanSlot(), selectedProfile),
                    customSetup.firstHumanSlot(), customSetup.nativeEudTiming(),
                    customSetup.nativeEudOptions109(),
                    customSetup.matchOptions113);
            } else {
                if (missionCode == 0) {
                    customSetup = new MatchSetup(false);
                    Arrays.fill(customSetup.controllers, 0);
                    customSetup.controllers[0] = 1;
                    // Human in slot 0 and at most one bot: bot slot 3 gives 4 starts, bot slot 0
                    // means no bot and 1 start.
                    customSetup.races[0] = missionRace; customSetup.starts = Math.max(1, customBotSlot + 1);
                    customSetup.difficulty = terranAiLevel;
                    if (customBotSlot > 0) {
                        customSetup.controllers[customBotSlot] = 2;
                        customSetup.races[customBotSlot] = opponentRace;
                    }
                }
                NativeBridge.command(20, customBotSlot, opponentRace, terranAiLevel, expansion ? 2 : 1);
                NativeBridge.init(640, 480, missionCode, missionRace);
            }
            // The native game must be initialised above before its state is restored.
            NativeBridge.restoreState(saved.state);
            if (missionCode == 0)
                customSetup.validateRestoredEudOptions109(NativeBridge.value(61, 0));
            campaignProfile = campaignProgress.savedOwner(meta);
            // The previous saved map is released before the new one becomes the active source.
            releaseSavedMap(); activeMapSource = saved.map;
            activeMapName112 = meta.optString("sourceMap112", "");
            // Saves without a stored source name fall back to deriving it from the map file when
            // map settings are used.
            if (activeMapName112.isEmpty() && missionCode == 0 && customSetup.useMapSettings)
                activeMapName112 = NativeMaps.savedSourceName112(gameFiles, saved.map);
            // Missions use the mission's player slot; skirmishes get a campaign object only when
            // using map settings.
            campaign = missionCode > 0 ? new NativeCampaign(NativeBridge.chk(),
                currentMission.getInt("player"))
                : customSetup.useMapSettings
                    ? new NativeCampaign(NativeBridge.chk(), customSetup.firstHumanSlot(), true)
                    : null;
            if (campaign != null) {
                // Saved dialogue state is restored when present; otherwise the mission starts its
                // dialogue from the beginning.
                if (meta.has("dialogue")) campaign.restore(meta.getJSONObject("dialogue"));
                else campaign.enterMission();
            }
            customName = meta.optString("name", "Custom Game");
            instant = meta.optBoolean("instant");
            // Clamped to 2.625..167, default 42.
            speed = Math.max(2.625, Math.min(167.0,
                meta.optDouble("speed", 42.0)));
            zoom = ZoomPolicy113.limit(allowZoom, (float)meta.optDouble("zoom", 1));
            hud = createHud(missionRace);
            activeGame = true; page = "game"; modal = "menu"; startupTips = false; refreshEudInput95(); lastOutcome = NativeBridge.value(7, 0);
            nextScenario = ""; errorSeq = -1; pendingScreen = null;
            hint = "Game loaded"; hintUntil = clock + 4000;
            resizeWorld();
            NativeBridge.command(6, 1, 0, 0, 0); NativeBridge.command(19, orderLines ? 1 : 0, 0, 0, 0);
            renderWorld132(world, 0, clock); music("game");
            // Timing restarts so no time spent loading is carried into the next frame.
            accumulator = 0; lastTime = 0;
            if (campaign != null && missionCode > 0) {
                String profileName = campaignProgress.playerName(campaignProfile);
                // The campaign owner's name replaces the selected profile and is persisted only if
                // non-empty and different.
                if (!profileName.isEmpty() && !profileName.equals(selectedProfile)) {
                    selectedProfile = profileName;
                    saveProfiles();
                }
            }
            recordCampaignCompletion(lastOutcome);
        } catch (Exception error) {
            // The read save is released on every failure, whether or not the native game was
            // touched.
            if (saved != null) saved.close();
            if (touchedNativeGame) {
                // After a failed load over a native game, nothing partial stays active: the UI
                // returns to the main page at width 640.
                NativeBridge.endGame(); activeGame = false; page = "main"; logicalWidth = 640; campaign = null; releaseSavedMap();
            }
            saveMessage = "Could not load: " + error.getMessage();
            modal = "save-error";
        }
    }

}
