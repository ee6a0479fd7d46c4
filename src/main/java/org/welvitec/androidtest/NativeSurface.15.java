package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {
    private final ArrayList<Button> buttons;
    private final Set<String> availableMovies;
    private final ArrayList<MenuCaption> menuCaptions;
    private final MainActivity activity;
    private final File gameFiles;
    private final SharedPreferences prefs;
    private NativeArt art;
    private NativeGlue glue;
    private boolean importingMaps;
    private int logicalWidth;
    private boolean expansion;
    private boolean registryForMultiplayer;
    private boolean multiplayerSetup;
    private String selectedProfile;
    private String page;
    private String modal;
    private String hint;
    private int customRace;
    private List<File> customMaps;
    private List<NativeMapCatalog113.Entry> mapCatalog113;
    private String mapCatalogStatus113;
    private boolean mapCatalogBusy113;
    private int mapSort113;
    private int mapFilter113;
    private NativeMapCatalog113.DeleteRequest mapDelete113;
    private File customMap;
    private NativeMapInfo customMapInfo;
    private String customName;
    private String customTileset;
    private String mapImportStatus;
    private int customWidth;
    private int customHeight;
    private int customStarts;
    private MatchSetup customSetup;
    private MatchSetup nearbySetup;
    private boolean nearbyExpansion;

    /**
     * Starts background indexing of catalog entries still pending. It does nothing while indexing
     * or deletion already runs, or when no entry is pending.
     */
    private void indexMapCatalog113() {
        if (mapCatalogBusy113 || NativeMapCatalog113.pending(mapCatalog113) == 0) return;
        GameDataOperation.Lease lease = GameDataOperation.begin("Reading map information...");
        // A null lease means another game-data operation holds the files. Indexing is not queued;
        // opening the options or changing the filter calls this again later.
        if (lease == null) {
            mapCatalogStatus113 = "Map information will refresh when the current file operation finishes.";
            return;
        }
        // Captures the current game-files folder so the completion step can tell whether the
        // folder changed while the thread ran.
        File files = gameFiles;
        // The worker indexes a copy of the list, so the field can be replaced on this side while
        // the thread runs.
        List<NativeMapCatalog113.Entry> pending = new ArrayList<>(mapCatalog113);
        mapCatalogBusy113 = true;
        mapCatalogStatus113 = "Reading map information...";
        new Thread(() -> {
            try {
                NativeMapCatalog113.index(pending, file -> NativeBridge.mapScenario(file.getPath()),
                        (done, total) -> {
                            String text = "Reading map information: " + done + " / "
                                    + total;
                            // Progress reaches the surface state through enqueue rather than being
                            // written from the worker thread.
                            GameDataOperation.update(lease, text);enqueue(() -> mapCatalogStatus113 = text);
                        });
            } finally {
                // Runs in finally so the lease is released and the busy flag cleared even if
                // indexing throws. The list is rebuilt only if the same folder is loaded and the
                // custom page is still shown.
                GameDataOperation.finish(lease, "");enqueue(() -> {
                    mapCatalogBusy113 = false;mapCatalogStatus113 = "";if (files.equals(gameFiles) && page.equals("custom")) {
                        refreshMapBrowser113();
                    }
                });
            }
        }, "MapCatalog113").start();
    }

    private void openMapOptions113() {
        if (!page.equals("custom") || importingMaps) return;
        cancelGesture();buttons.clear();menuCaptions.clear();mapDelete113 = null;refreshMapBrowser113();modal = "map-options113";indexMapCatalog113();
    }

    private void closeMapOptions113() {
        cancelGesture();buttons.clear();menuCaptions.clear();mapDelete113 = null;modal = "";
    }

    private void changeMapFilter113() {
        // Cycles through the filters and wraps to the first, then stores the choice. A new filter
        // also starts indexing of entries still pending.
        mapFilter113 = (mapFilter113 + 1) % NativeMapCatalog113.FILTERS.length;
        prefs.edit().putInt("map-filter113", mapFilter113).apply();refreshMapBrowser113();indexMapCatalog113();
    }

    private void changeMapSort113() {
        // Cycles through the sort orders with wraparound. Sorting does not start indexing.
        mapSort113 = (mapSort113 + 1) % NativeMapCatalog113.SORTS.length;
        prefs.edit().putInt("map-sort113", mapSort113).apply();refreshMapBrowser113();
    }

    private void requestMapDelete113(boolean all) {
        // Deletion is refused while indexing, importing or any other game-data operation runs.
        if (!page.equals("custom") || mapCatalogBusy113 || importingMaps || GameDataOperation.busy()) return;
        try {
            mapDelete113 = all ? NativeMapCatalog113.all(gameFiles)
                    : NativeMapCatalog113.selected(gameFiles, customMap, customMaps);
            // An empty request is dropped, so the delete dialog never opens with nothing to
            // remove.
            if (mapDelete113.count() == 0) {mapDelete113 = null;mapCatalogStatus113 = "No imported maps to delete.";return;}
            cancelGesture();buttons.clear();menuCaptions.clear();modal = "map-delete113";
        } catch (IOException error) {
            // A failure to build the request only changes the status text, and the dialog stays
            // closed.
            mapCatalogStatus113 = error.getMessage();
        }
    }

    private void confirmMapDelete113() {
        if (mapDelete113 == null || !page.equals("custom") || GameDataOperation.busy()) return;
        cancelGesture();buttons.clear();menuCaptions.clear();
        // Deleting takes more than one confirmation; only the final step removes files.
        if (!mapDelete113.finalStep()) {mapDelete113.confirm();return;}
        GameDataOperation.Lease lease = GameDataOperation.begin("Deleting maps...");
        // If another operation holds the files, the dialog stays open so the user can confirm
        // again.
        if (lease == null) return;
        // Request and folder are captured before the field is cleared, because the worker thread
        // uses them afterwards.
        NativeMapCatalog113.DeleteRequest request = mapDelete113;
        File files = gameFiles;
        // If the request refuses the last confirmation, the lease taken above must still be
        // released.
        if (!mapDelete113.confirm()) {GameDataOperation.finish(lease, "");return;}
        mapDelete113 = null;
        modal = "map-options113";
        mapCatalogBusy113 = true;
        mapCatalogStatus113 = "Deleting maps...";
        new Thread(() -> {
            String message;try {
                NativeMapCatalog113.Deleted deleted =
                        NativeMapCatalog113.delete(files, request);
                message = deleted.count + " maps deleted."
                        + (deleted.failed > 0
                                ? " " + deleted.failed
                                        + " could not be deleted. " + deleted.error
                                : "");
            } catch (Exception error) {
                message = "Could not delete maps. " + error.getMessage();
            }
            GameDataOperation.finish(lease, message);
            // Copied into a variable that is never reassigned because the lambda cannot capture
            // message, which is assigned in two branches.
            String finalMessage = message;
            enqueue(() -> {
                mapCatalogBusy113 = false;
                // The result is shown both in the options popup and on the custom-game screen.
                mapCatalogStatus113 = finalMessage;mapImportStatus = finalMessage;
                if (files.equals(gameFiles) && page.equals("custom")) {
                    refreshMapBrowser113();
                }
            });
        }, "MapDeletion113").start();
    }

    /**
     * Returns true when a map popup took over drawing. The popup closes itself if the menu art is
     * gone or the page changed.
     */
    private boolean drawMapOptions113(Canvas canvas) {
        if (!modal.equals("map-options113") && !modal.equals("map-delete113")) return false;
        if (glue == null || !page.equals("custom")) {closeMapOptions113();return true;}
        // Centres a 500-wide popup; with a logical width of 640 it starts at x = 70.
        float popupX = (logicalWidth - 500) / 2f, popupY = 58;drawMapPopupBackground114(canvas, popupX, popupY, 500, 364);
        if (modal.equals("map-delete113") && mapDelete113 != null) {
            // Deleting all maps shows a first step labelled Continue and then a final
            // confirmation. A single-map request names its first target.
            boolean all = mapDelete113.all;boolean finalStep = mapDelete113.finalStep();
            uiLine(canvas, PortText.text(all ? "Delete all app maps?" : "Delete selected map?"), glue.large,
                    popupX + 20, popupY + 20, 460, 30, 1, 2);
            String detail = all
                    ? (finalStep ? "Final confirmation: permanently remove all " + mapDelete113.count()
                            + " imported maps from this app?"
                            : "This deletes all " + mapDelete113.count() + " imported maps, including maps hidden by the current filter.")
                    : "Remove " + mapDelete113.targets.get(0).name + " from this app?";
            body(canvas, detail + "\n\n" + PortText.text("Your original files and saved games stay intact. Import a map again to restore its app copy."),
                    popupX + 28, popupY + 70, 444, 154);
            redButton(canvas, all && !finalStep ? "Continue"
                    : all ? "Delete all maps" : "Delete map", popupX + 32, popupY + 250, 208, 34,
                    this::confirmMapDelete113, !GameDataOperation.busy());
            redButton(canvas, "Cancel", popupX + 260, popupY + 250, 208, 34, () -> {
                mapDelete113 = null;modal = "map-options113";buttons.clear();
            }, true);
            return true;
        }
        uiLine(canvas, PortText.text("List options"), glue.large, popupX + 20, popupY + 16, 460, 30,
                1, 2);
        uiLine(canvas, PortText.text("Filter"), glue.small, popupX + 24, popupY + 64, 100, 24,
                0, 2);
        redButton(canvas, NativeMapCatalog113.FILTERS[mapFilter113], popupX + 126, popupY + 62,
                350, 28, this::changeMapFilter113, true);
        uiLine(canvas, PortText.text("Sort by"), glue.small, popupX + 24, popupY + 104,
                100, 24, 0, 2);
        redButton(canvas, NativeMapCatalog113.SORTS[mapSort113], popupX + 126, popupY + 102,
                350, 28, this::changeMapSort113, true);
        int total = 0;
        // Counts every catalog entry that has a file, including those hidden by the filter. Delete
        // all depends on this count, while the text shows only the listed maps.
        for (NativeMapCatalog113.Entry e : mapCatalog113) if (e.file != null) total++;
        body(canvas, !mapCatalogStatus113.isEmpty() ? PortText.text(mapCatalogStatus113)
                : PortText.text("Listed maps") + ": " + customMaps.size() + ". "
                        + PortText.text("EUD detection can be uncertain on protected maps."), popupX + 24,
                popupY + 146, 452, 72);
        boolean canDelete = !mapCatalogBusy113
                && !importingMaps
                && !GameDataOperation.busy();
        redButton(canvas, "Delete selected map", popupX + 24, popupY + 226, 218, 30,
                () -> requestMapDelete113(false),
                canDelete && customMaps.contains(customMap) && NativeMaps.owns113(gameFiles, customMap));
        redButton(canvas, "Delete all app maps", popupX + 258, popupY + 226, 218, 30,
                () -> requestMapDelete113(true), canDelete && total > 0);
        redButton(canvas, "Close", popupX + 164, popupY + 304, 172, 30,
                this::closeMapOptions113, true);
        return true;
    }

    private void drawCustom(Canvas canvas) {
        if (glue == null) {
            drawMenuUnavailable(canvas, multiplayerSetup ? this::showNearby : this::showCampaign);
            return;
        }
        // Nothing is drawn while the menu exits or before elapsed reaches 670.
        if (glue == null || glue.exiting || glue.elapsed < 670) return;
        boolean multiplayer = multiplayerSetup;
        MatchSetup setup = multiplayer ? nearbySetup : customSetup;
        // This local shadows the field: a multiplayer setup uses its own expansion choice.
        boolean expansion = multiplayer ? nearbyExpansion : this.expansion;
        glue.label(canvas, 0xffff, expansion ? "Brood War"
                : "StarCraft", true);
        customLabel(canvas, 6, "Maps", glue.large, 0);
        drawMatchOptionsButton113(canvas, setup, false, true);
        uiLine(canvas, customName.replace('\n', ' '), glue.dialogue, 410, 80, 190, 24,
                1, 2);
        drawMapDetailsThumbnail(canvas, 441, 108, 128, 128);
        customLabel(canvas, 10, "Size: " + customWidth + " x " + customHeight,
                glue.tiny, 0);
        customLabel(canvas, 11, "Tileset: " + customTileset, glue.tiny, 0);
        drawMapBrowser(canvas);
        uiLine(canvas, "Game Type", glue.small, 58, 250, 112, 18, 0, 2);
        redButton(canvas, setup.mode(), 180, 250, 172, 18, this::cycleCustomMode, customMapInfo != null);
        if (multiplayer) {
            uiLine(canvas,
                    (setup.useMapSettings ? "Human slots: " + setup.humanSlots()
                     : "Starting locations: " + customStarts),
                    glue.large, 40, 320, 312, 28, 0, 2);
            body(canvas, setup.useMapSettings
                    ? "The map sets player positions, computer players, teams and game rules."
                    : (customStarts - 1)
                    + " open slots for other players. Set players, computers and positions in the lobby.",
                    40, 355, 312, 68);
        } else for (int slot = 0; slot < setup.starts; slot++) {
            // Rows are 19 apart, so slot 7 sits at 315 + 7 * 19 = 448. Controller 0 means closed.
            float row = 315 + slot * 19;boolean active = setup.controllers[slot] != 0;
            if (setup.useMapSettings) {
                int s = slot;String player = "P" + (slot + 1) + ": "
                        + (setup.controllers[slot] == 1 ? selectedProfile
                                : PortText.text(setup.humanSlot(slot) ? "Play here" : setup.computerSlot(slot) ? "Computer" : "Map slot"));
                redButton(canvas, player, 33, row, 126, 17,
                        () -> {setup.selectSoloSlot(s);customRace = setup.races[s];},
                        setup.humanSlot(slot));
                String raceName = setup.humanSlot(slot) || setup.computerSlot(slot) ? setup.raceLabel(slot) : "";
                redButton(canvas, raceName, 167, row, 78, 17, () -> {
                    // Races cycle 0, 1, 2 and wrap to 0.
                    setup.races[s] = (setup.races[s] + 1) % 3;customRace = setup.races[s];
                }, setup.controllers[slot] == 1 && setup.raceSelectable(slot));
                drawMapTeam(canvas, setup.humanSlot(slot) || setup.computerSlot(slot) ? setup.mapForces[slot] : -1,
                        253, row, 103, 17);
            } else {
                // Slot 0 is always the local player and has no action. The other slots show
                // computer or closed.
                String control = slot == 0 ? selectedProfile
                        : active ? "Computer" : "Closed";
                int controlWidth = setup.teamGame ? 102 : 142;
                final int s = slot;
                // Other slots toggle between computer (2) and closed (0).
                Runnable action = slot == 0 ? null : () -> setup.controllers[s] =
                        setup.controllers[s] == 2 ? 0 : 2;
                redButton(canvas, control, 33, row, controlWidth, 17, action, true);
                float raceX = setup.teamGame ? 143 : 183;int raceWidth = setup.teamGame ? 80 : 112;
                // A negative customRace means a random race for the local player.
                String race = active ? (slot == 0 && customRace < 0 ? "Random"
                        : MatchSetup.RACES[slot == 0 ? customRace : setup.races[s]]) : "";
                redButton(canvas, race, raceX, row, raceWidth, 17, () -> {
                    // The local player's race cycles through the races and then random (-1).
                    if (s == 0) customRace = customRace == 2 ? -1 : customRace + 1;
                    else setup.races[s] = (setup.races[s] + 1) % 3;
                }, active);
                if (setup.teamGame) redButton(canvas, "Team " + setup.teams[s], 231, row, 58, 17,
                        () -> setup.teams[s] = setup.teams[s] % 8 + 1, active);
                lobbyColorButton(canvas, setup, s, setup.teamGame ? 300 : 307, row,
                        setup.teamGame ? 43 : 36, 17, false, active);
            }
        }
        uiLine(canvas, "Difficulty", glue.small, 58, 272, 112, 18, 0, 2);
        mapSettingButton(canvas, setup.useMapSettings ? "Map Settings" : setup.difficultyLabel112(), 180, 272,
                172, 18, setup::cycleDifficulty112, !setup.useMapSettings);
        redButton(canvas, "Speed: " + MatchSetup.SPEEDS[setup.speed], 410, 282, 190, 22,
                () -> setup.speed = (setup.speed + 1) % 7, true);
        if (setup.useMapSettings) uiLine(canvas, customMapStatus140(), glue.small, 410, 309, 190, 18,
                0, 2);
        else uiLine(canvas, !mapImportStatus.isEmpty() ? mapImportStatus
                : (setup.teamGame ? "Same team shares vision and victory."
                : multiplayer ? "Choose settings, then create game."
                : "Tap slots and settings to change."), glue.tiny, 410, 309, 190, 18,
                0, 2);
        glueButton(canvas, 12, multiplayer ? "Create Game" : null, () -> {
            try {
                // Any validation failure is shown as a map-error dialog, and the game does not
                // start.
                validateCustomSetup(setup, multiplayerSetup);
            } catch (Exception error) {
                hint = error.getMessage();
                modal = "map-error";return;
            }
            // A solo team game needs at least two opposing teams. Multiplayer skips this check
            // here.
            if (!multiplayerSetup && customSetup.teamGame && !customSetup.hasOpponents()) {
                hint = "Choose at least two opposing teams.";
                modal = "map-error";return;
            }
            navigate(() -> {
                if (multiplayerSetup) createNearby();
                else startSkirmish(customRace >= 0 ? customRace : new Random().nextInt(3),
                        customMap);
            });
        });
        glueButton(canvas, 13, null, () -> navigate(
                multiplayerSetup ? this::showNearby : this::showCampaign));
    }

    /**
     * Status priority: import message first, then a missing map, unsupported features, the EUD
     * warning, and finally the default text.
     */
    private String customMapStatus140() {
        if (!mapImportStatus.isEmpty()) return mapImportStatus;
        if (customMapInfo == null) return "No readable map selected.";
        if (!customMapInfo.unsupportedFeatures.isEmpty()) return customMapInfo.unsupportedFeatures;
        if (!customMapInfo.eudWarning.isEmpty()) return customMapInfo.eudWarning;
        return "Map controls game rules.";
    }

    private void drawMenuUnavailable(Canvas canvas, Runnable back) {
        body(canvas, "This screen needs readable original menu files.\nRe-import StarDat.mpq, BrooDat.mpq and Patch_rt.mpq\n"
                + "from the same classic installation. For campaign artwork,\nre-import StarCraft.mpq or the original StarCraft Install.exe.",
                45, 130, 550, 120);
        button(canvas, "App Options", 120, 280, 400, 36,
                () -> activity.runOnUiThread(activity::requestAppOptions), true);
        button(canvas, "Back", 120, 380, 400, 36, () -> navigate(back), true);
    }
    private void customSelect(Canvas canvas, int id, String text, Runnable action) {
        // Widgets missing from the layout are skipped without drawing. A select without an action
        // uses colour 2.
        NativeArt.Widget widget = glue.layout.get(id);if (widget == null) return;
        redBorder(canvas, widget.x, widget.y, widget.w, widget.h, false);
        queueMenuButton(widget.rect(), action, true, text, false, value -> uiLine(canvas, value, glue.dialogue, widget.x + 3,
                widget.y, widget.w - 6, widget.h, 0,
                action == null ? 2 : menuColor(widget.x, widget.y, widget.w, widget.h, true)));
    }

    private boolean installed(JSONObject mission) {
        // Cinematic missions count as installed when their movie is available. Other missions need
        // their campaign file.
        if (mission.has("cinematic")) return availableMovies.contains(mission.optString("cinematic"));
        return ProjectFiles.existing(gameFiles, CampaignData.filename(mission.optString("id"))).isFile();
    }

    private void chooseGame(int choice) {
        // Both modal checks are read before the modal is cleared.
        boolean introChoice = modal.equals("intro-choose");boolean multiplayerChoice = modal.equals("multiplayer-choose");modal = "";
        // Choices follow the chooser buttons: 0 original, 1 expansion, 2 cancel.
        if (choice == 2) return;boolean brood = choice == 1;
        if (multiplayerChoice) {
            // The multiplayer expansion choice is not saved to preferences, unlike the
            // single-player choice below.
            nearbyExpansion = brood;registryForMultiplayer = true;navigate(this::showRegistry);return;
        }
        if (introChoice) playCinematic(brood ? "smk/starxintr.smk" : "smk/starintr.smk", brood, this::showMain, true);
        else {
            expansion = brood;prefs.edit().putBoolean("expansion", expansion).apply();
            registryForMultiplayer = false;showRegistry();
        }
    }

    private boolean drawGameChooser(Canvas canvas) {
        try {
            NativeArt.PCX image = art.pcx("glue/palmm/retail_ex.pcx", false, -1);
            NativeArt.Dialog layout = art.dialog("glugamemode");dimBackground134(canvas, 0x80000000);
            // Centres the chooser image on the 640 x 480 menu.
            float x = (640 - image.width) / 2f;float y = (480 - image.height) / 2f;
            RemasteredArt.draw(canvas, image.image, x, y, NativeArt.PIXELS);
            int[] ids = {6, 7, 3};String[] labels = {"Original", "Expansion", "Cancel"};
            for (int i = 0; i < ids.length; i++) {
                NativeArt.Widget widget = layout.get(ids[i]);if (widget == null) continue;
                // The first two labels sit at the bottom of their widget, and Cancel is centred
                // vertically.
                RectF target = widget.hit();target.offset(x, y);float textY = widget.y + y + (i < 2
                        ? widget.h - font().height : (widget.h - font().height) / 2f);
                int choice = i;
                queueMenuButton(target, () -> chooseGame(choice), true,
                        MenuLabels.forWidget("glugamemode", ids[i], widget, labels[i]), line -> text(canvas, line,
                        x + widget.x, textY, widget.w, 1, 3));
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
