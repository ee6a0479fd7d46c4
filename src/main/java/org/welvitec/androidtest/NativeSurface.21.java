package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final File files;
    private final File gameFiles;
    private final SharedPreferences prefs;
    private final MainActivity activity;
    private final ArrayList<Button> buttons;
    private final ArrayList<MenuCaption> menuCaptions;
    private NativeGlue glue;
    private NativeArt art;
    private Paint paint;
    private NativeCampaign campaign;
    private JSONArray missions;
    private String page;
    private String modal;
    private String failure;
    private String hint;
    private String mapImportMessage;
    private final JSONObject[] savedSlots;
    private final String[] savedSlotErrors;
    private String saveMode;
    private String saveMessage;
    private List<NativeMapCatalog113.Entry> mapCatalog113;
    private int mapFilter113;
    private int mapSort113;
    private float mapOffset;
    private RoomMatch nearby;
    private Runnable pendingScreen;
    private String mapImportStatus;
    private String selectedProfile;
    private MapImportState.Snapshot mapImport;
    private double lastTime;
    private boolean multiplayerSaves;
    private RemasteredStory remasteredStory;
    private double storyTime;
    private int storyIndex;
    private float music;
    private int customRace;
    private MatchSetup customSetup;
    private boolean multiplayerSetup;
    private volatile boolean multiplayerGame;
    private JSONObject currentMission;
    private NativeResults results;
    private int missionRace;
    private int lastOutcome;
    private boolean replayGame;
    private final ArrayList<StoryPage> story;
    private boolean importingMaps;
    private boolean expansion;
    private boolean nearbyExpansion;
    private List<File> customMaps;
    private File customMap;
    private File activeMapSource;
    private String activeMapName112;
    private NativeMapInfo customMapInfo;
    private Runnable storyContinuation;
    private float frontendWidth131;
    private int logicalWidth;
    private int hoverButton;
    private boolean slideLocked;

    private void loadStory(JSONObject mission) {
        // Any previous story is released, and the briefing becomes the default continuation. A
        // missing opening, a missing asset or a parse failure leaves no pages.
        closeStory127();
        storyContinuation = this::showBriefing;
        String scenario = mission.optString("opening");
        if (scenario.isEmpty()) {
            return;
        }
        int source = expansion ? 8 : 7;
        remasteredStory = RemasteredStory.open(scenario, art, source, GameLanguage.dataCode());
        if (remasteredStory != null) {
            return;
        }
        try {
            byte[] payload = NativeBridge.asset(source, scenario);
            if (payload == null) {
                return;
            }
            StringBuilder text = new StringBuilder();
            String layout = "left";
            // This local holds the background path and shadows the NativeArt field, which is why
            // the font is built through this.art below.
            String art = "";
            String font = "";
            int duration = 5000;
            // Lines of the form </TAG value> set page properties; </PAGE> closes the current page.
            for (String line : GameLanguage.decode(payload).replace("\r", "").split("\n")) {
                if (!line.startsWith("</")) {
                    text.append(line).append('\n');
                    continue;
                }
                // Strips the leading "</" and the final character. A bare "</" line throws here,
                // and so does a non-numeric DISPLAYTIME. Either way every page parsed so far is
                // dropped in the catch.
                String tag = line.substring(2, line.length() - 1);
                int gap = tag.indexOf(' ');
                String name = gap < 0 ? tag : tag.substring(0, gap);
                String value = gap < 0 ? "" : tag.substring(gap + 1);
                if (name.equals("BACKGROUND")) {
                    art = value;
                } else if (name.equals("FONTCOLOR")) {
                    font = value;
                } else if (name.equals("DISPLAYTIME")) {
                    duration = Integer.parseInt(value);
                } else if (name.startsWith("SCREEN")) {
                    layout = name;
                } else if (name.equals("PAGE")) {
                    // Whitespace-only text between PAGE tags makes no page, but the buffer is
                    // still cleared.
                    if (text.toString().trim().length() > 0) {
                        StoryPage page = new StoryPage();
                        NativeArt.PCX artPcx = new NativeArt.PCX(NativeBridge.asset(source, art), false, -1);
                        NativeArt.PCX fontPcx = new NativeArt.PCX(NativeBridge.asset(source, font), false, -1);
                        page.sourceBackground = artPcx;
                        page.backgroundPath = art;
                        page.sourceFont = this.art.font("16", fontPcx, artPcx.palette, 1);
                        refreshStoryArtwork141(page);
                        page.text = text.toString().trim();
                        // Clamped to 1 to 60 seconds. For example, 200 becomes 1000 and 90000
                        // becomes 60000.
                        page.duration = Math.max(1000, Math.min(60000, duration));
                        page.lower = layout.equals("SCREENLOWERLEFT");
                        story.add(page);
                    }
                    text.setLength(0);
                }
            }
        } catch (Exception exception) {
            story.clear();
            failure = "Optional mission opening: " + exception.getMessage();
        }
    }

    private void refreshStoryArtwork141(StoryPage page) {
        // Both sources are required; a page without them keeps its current artwork.
        if (page.sourceBackground == null || page.sourceFont == null) return;
        RemasteredArt.pcx(page.backgroundPath, page.sourceBackground);
        page.background = page.sourceBackground.image;
        page.font = page.sourceFont.presentation(false).withShadedColor(0xFF30E050);
        if (RemasteredArt.enabled()) page.font = page.font.withColor(0xFFB4FF00);
        // The cached layout and caption are cleared so that they are rebuilt with the new font.
        page.layout = null;
        page.caption137 = null;
    }

    private void drawStory(Canvas canvas) {
        if (remasteredStory != null) {
            remasteredStory.draw(canvas, frontendWidth131);
            add(frontendBounds131(), this::nextStory, true);
            return;
        }
        if (storyIndex >= story.size()) {
            return;
        }
        StoryPage page = story.get(storyIndex);
        if (RemasteredArt.enabled()) {
            // The caption is rebuilt whenever the viewport width changes, because its wrapping
            // depends on that width.
            if (page.caption137 == null || page.caption137.viewportWidth != frontendWidth131) page.caption137 = new RemasteredStory.Caption(page.font, page.text, frontendWidth131);
            double total = Math.max(page.duration, page.caption137.readingDuration()) + 800;
            // Fades in over the first 400 ms and out over the last 400 ms. With total 5800,
            // opacity is 0.5 at 200 ms, 1 from 400 to 5400 ms, and below zero after 5800 ms, which
            // the alpha clamp turns into 0.
            float opacity = (float) Math.min(1, Math.min(storyTime / 400, (total - storyTime) / 400));
            float left = FrontendViewport131.left(frontendWidth131);
            int save = canvas.saveLayerAlpha(left, 0, 640 - left, 480, Math.max(0, Math.min(255, Math.round(opacity * 255))));
            RemasteredStory.drawArtwork(canvas, page.background, frontendWidth131);
            page.caption137.draw(canvas, page.font, storyTime);
            canvas.restoreToCount(save);
            add(frontendBounds131(), this::nextStory, true);
            return;
        }
        float alpha = (float) Math.min(1, Math.min(storyTime / 400, (page.duration + 800 - storyTime) / 400));
        float left = FrontendViewport131.left(frontendWidth131);
        int save = canvas.saveLayerAlpha(left, 0, 640 - left, 480, Math.max(0, Math.min(255, (int) (alpha * 255))));
        RemasteredArt.drawBackdrop(canvas, page.background, frontendWidth131, NativeArt.PIXELS);

        if (page.layout == null) {
            page.layout = StoryLayout.fit(page.font, page.text, page.lower);
        }

        StoryLayout layout = page.layout;
        canvas.save();
        canvas.translate(32, layout.top);
        canvas.scale(layout.scale, layout.scale);
        page.font.draw(canvas, page.text, 0, 0, layout.width, 0, 2, layout.lineHeight);
        canvas.restore();
        canvas.restoreToCount(save);
        add(frontendBounds131(), this::nextStory, true);
    }

    private void closeStory127() {
        if (remasteredStory != null) { remasteredStory.close(); remasteredStory = null; }
        story.clear();
        storyContinuation = null;
    }

    private void finishStory127() {
        // The continuation must be read before closeStory127 clears it. Without a continuation the
        // briefing is shown.
        Runnable next = storyContinuation;
        closeStory127();
        if (next != null) next.run();
        else showBriefing();
    }

    private void nextStory() {
        if (remasteredStory != null) {
            // A true result from next means the story has ended.
            if (remasteredStory.next()) finishStory127();
            return;
        }
        storyTime = 0;
        // storyTime is reset so that the next page fades in from the start. Passing the last page
        // runs the continuation.
        if (++storyIndex >= story.size()) {
            finishStory127();
        }
    }

    private void showResults() {
        try {
            closeGlue();
            closeBriefMovies();
            results = new NativeResults(art, missionRace, lastOutcome, NativeBridge.text(9));
            results.playerName = selectedProfile;
            System.arraycopy(authoredPlayerNames105(), 0, results.authoredNames105, 0, 8);
            if (nearby != null) {
                for (int player = 0; player < 8; player++) {
                    // Names are copied only for occupied slots, where the occupant index is not
                    // negative.
                    if (nearby.occupants[player] >= 0) results.slotNames[player] = nearby.names[player];
                }
            }
            music(MatchOutcome.music(lastOutcome));
            page = "results";
            modal = "";
            hoverButton = -1;
            logicalWidth = 640;
            pendingScreen = null;
            lastTime = 0;
            slideLocked = false;
            sfx("swishin");
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void nextMission() {
        if (lastOutcome == 1 && currentMission != null) {
            CinematicCatalog.Entry next = CinematicCatalog.after(currentMission.optInt("code"));
            // Only a victory can play a follow-up cinematic. If playback does not start, the
            // mission advances immediately.
            if (next != null && playCinematic(next.file, next.expansion(), this::afterVictoryMovie127, false)) {
                return;
            }
        }
        afterVictoryMovie127();
    }

    private void afterVictoryMovie127() {
        int code = currentMission == null ? 0 : currentMission.optInt("code");
        // Only a victory in mission code 210 or 510 opens an epilogue, and 510 reads it from the
        // expansion source. If the epilogue cannot be opened, the mission advances directly.
        if (lastOutcome == 1 && (code == 210 || code == 510)) {
            boolean xe = code == 510;
            closeStory127();
            String file = xe ? "rez/epilogx.txt" : "rez/epilog.txt";
            remasteredStory = RemasteredStory.open(file, art, xe ? 8 : 7, GameLanguage.dataCode());
            if (remasteredStory != null) {
                closeGlue();
                // Set after closeStory127, which clears the continuation.
                storyContinuation = this::advanceMission;
                page = "story";
                logicalWidth = 640;
                modal = "";
                return;
            }
        }
        advanceMission();
    }

    private void advanceMission() {
        if (multiplayerGame) {
            showMain();
        }
        else if (NativeScenarioChain112.shouldFollow(lastOutcome, multiplayerGame, replayGame, currentMission != null, customSetup.useMapSettings, campaign == null ? "" : campaign.next)) {
            followScenario112(campaign.next);
        }
        else if (lastOutcome == 1 && currentMission != null) {
            String scenario = campaign == null ? "" : campaign.next;
            // Reduces the next scenario path to a bare name, for example "camp/x/foo.scx" becomes
            // "foo". It matches the last prefix segment of another mission in the same game, whose
            // code overrides the mission's own "next".
            scenario = scenario.substring(scenario.lastIndexOf('/') + 1).replaceAll("\\.(scm|scx)$", "");
            int next = currentMission.optInt("next");
            for (int index = 0; index < missions.length(); index++) {
                JSONObject candidate = missions.optJSONObject(index);
                String[] prefixes = candidate.optString("prefix").split("/");
                if (candidate.optString("game").equals(currentMission.optString("game")) && !candidate.optString("id").equals(currentMission.optString("id")) && prefixes.length > 0 && prefixes[prefixes.length - 1].equals(scenario)) {
                    next = candidate.optInt("code");
                    break;
                }
            }
            // The first installed mission with that code is loaded. If none is found, the player
            // returns to the campaign screen.
            for (int index = 0; index < missions.length(); index++) {
                JSONObject candidate = missions.optJSONObject(index);
                if (candidate.optInt("code") == next && installed(candidate)) {
                    loadMission(candidate);
                    return;
                }
            }
            showCampaign();
        }
        else showCampaign();
    }

    private void followScenario112(String successor) {
        try {
            File scenario = NativeScenarioChain112.resolve(gameFiles, activeMapName112, successor);
            inspectMap(scenario);
            requireMapExpansion116(expansion);
            MatchSetup next = NativeScenarioChain112.setup(customSetup, customMapInfo, preferredEudTiming(scenario), preferredEudOptions109(scenario));
            // The new setup is validated before anything is assigned. A failure therefore leaves
            // the previous setup and map in place.
            validateCustomSetup(next, false);
            customSetup = next;
            customMap = scenario;
            customRace = next.races[next.firstHumanSlot()];
            multiplayerSetup = false;
            prefs.edit().putString("custom-map", scenario.getName()).apply();
            startSkirmish(customRace, scenario);
        } catch (Exception error) {
            // The message is captured first, and the hint and modal are set last, so the error
            // dialog appears on the custom screen.
            String message = error.getMessage();
            showMain();
            multiplayerSetup = false;
            showCustom();
            hint = message;
            modal = "map-error";
        }
    }

    private void pickMapImport() {
        // Values are captured on this thread so that the UI-thread request uses the state at the
        // time of the call.
        boolean multiplayer = multiplayerSetup;
        boolean requestedExpansion = multiplayer ? nearbyExpansion : expansion;
        activity.runOnUiThread(() -> activity.pickNativeMap(multiplayer, requestedExpansion));
    }

    void mapImportChanged(MapImportState.Snapshot state) {
        enqueue(() -> {
            MapImportState.Snapshot current = MapImportState.snapshot();
            // Stale updates are ignored: snapshots from another import id, or a revision already
            // applied.
            if (current == null || current.id != state.id) return;
            if (mapImport != null && mapImport.id == current.id && mapImport.revision == current.revision) return;
            if (!page.equals("custom")) {
                // Assignment inside the condition. It records whether the import is multiplayer
                // and selects which expansion flag to update.
                if (multiplayerSetup = current.multiplayer) nearbyExpansion = current.expansion; else expansion = current.expansion;
                showCustom();
            }
            mapImport = current;
            importingMaps = current.running;
            mapImportMessage = current.message;
            // The catalog is rebuilt and the filter reset only once an import has finished with a
            // collection.
            if (!current.running && current.collection != null) {
                mapFilter113 = 0;
                prefs.edit().putInt("map-filter113", 0).apply();
                mapCatalog113 = NativeMapCatalog113.entries(gameFiles);
                customMaps = NativeMapCatalog113.filter(mapCatalog113, mapFilter113, mapSort113, mapExpansion116());
                if (current.first != null && customMaps.contains(current.first)) {
                    modal = "";
                    selectCustomMap(current.first);
                    // Rows are 22 units apart, so index 5 scrolls to 110, capped at the maximum
                    // offset.
                    mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(current.first)) * 22);
                    // selectCustomMap may raise a map-error modal. The modal is replaced by
                    // map-import below, so the preview failure survives only in this appended
                    // text.
                    if (modal.equals("map-error") && !hint.isEmpty()) {
                        mapImportMessage += "\n\nPreview unavailable: " + hint;
                    }
                } else refreshMapBrowser113();
            }
            mapImportStatus = current.running ? "Importing maps..."
                : current.accepted > 0 ? current.accepted + (current.accepted == 1 ? " map imported." : " maps imported.")
                : "No maps imported.";
            cancelGesture();
            buttons.clear();
            menuCaptions.clear();
            modal = "map-import";
        });
    }

    private void closeMapImport() {
        MapImportState.Snapshot current = mapImport;
        // The dialog stays open unless the import state accepts dismissal of this id.
        if (current == null || !MapImportState.dismiss(current.id)) return;
        cancelGesture();
        buttons.clear();
        menuCaptions.clear();
        modal = "";
        mapImport = null;
        importingMaps = false;
        mapImportStatus = "";
        mapImportMessage = "";
    }

    private boolean drawMapImport(Canvas canvas) {
        // Fonts come from glue, so nothing is drawn without it.
        if (!modal.equals("map-import") || glue == null) return false;
        // Centres a 520-wide box. A logical width of 640 gives a left edge of 60.
        float left = (logicalWidth - 520) / 2.0F;
        dimBackground134(canvas, 0x38000000);
        paint.setColor(0xD0000000);
        canvas.drawRect(left, 100, left + 520, 380, paint);
        redBorder(canvas, left, 100, 520, 280, false);
        redBorder(canvas, left + 3, 103, 514, 274, false);
        String heading = importingMaps ? "Importing maps" : mapImport != null && mapImport.accepted > 0 ? "Import complete" : "Unable to import maps";
        uiLine(canvas, heading, glue.large, left + 24, 118, 472, 28, 1, 2);
        List<String> lines = glue.small.lines(mapImportMessage, 464);
        int lineHeight = Math.max(15, glue.small.height + 3);
        // The clip area is 144 high, so with the 15 minimum line height at most 9 lines show. The
        // last visible line gets an ellipsis when more text remains.
        int visible = 144 / lineHeight;
        canvas.save();
        canvas.clipRect(left + 28, 162, left + 492, 306);
        for (int index = 0; index < Math.min(visible, lines.size()); index++) {
            String line = lines.get(index);
            if (index == visible - 1 && lines.size() > visible) {
                line = NativeResults.fit(glue.small, line + "...", 464);
            }
            glue.small.draw(canvas, line, left + 28, 162 + index * lineHeight, 464, 0, 2, 0);
        }
        canvas.restore();
        if (importingMaps) {
            uiLine(canvas, "Please wait...", glue.dialogue, left + 28, 326, 464, 26, 1, 4);
        } else {
            redButton(canvas, "Close", left + 180, 324, 160, 30, this::closeMapImport, true);
        }
        return true;
    }

    private NativeSaves saveStore() {
        // Multiplayer saves live in a separate subdirectory.
        return new NativeSaves(multiplayerSaves ? new File(files, "multiplayer") : files);
    }

    private void releaseSavedMap() {
        // Only files named "saved-map-" are deleted. Any other map source stays on disk.
        if (activeMapSource != null && activeMapSource.getName().startsWith("saved-map-")) activeMapSource.delete();
        activeMapSource = null;
        activeMapName112 = "";
    }

    private void openSaves(boolean save) {
        // Saves are unavailable in replays and for nearby players who are not the host.
        if (replayGame || nearby != null && !nearby.host) return;
        // Only the game page switches between single and multiplayer storage. Elsewhere the
        // previous choice is kept.
        if (page.equals("game")) multiplayerSaves = nearby != null;
        cancelGesture();
        saveMode = save ? "save" : "load";
        saveMessage = "";
        for (int index = 0; index < savedSlots.length; index++) {
            // Each slot is reset first so that no data from an earlier opening remains. A missing
            // file leaves the slot empty with no error, and any other failure marks it unreadable.
            savedSlots[index] = null;
            savedSlotErrors[index] = "";
            try { savedSlots[index] = saveStore().info(index); }
            catch (FileNotFoundException ignored) {}
            catch (Exception ignored) { savedSlotErrors[index] = "Unreadable save"; }
        }
        modal = saveMode;
    }

    private static final class StoryPage {
        Bitmap background;
        String backgroundPath;
        String text;
        /**
         * Display time in milliseconds. The layout and caption137 fields are lazily built caches.
         */
        int duration = 5000;
        boolean lower;
        NativeArt.Font font;
        NativeArt.Font sourceFont;
        NativeArt.PCX sourceBackground;
        RemasteredStory.Caption caption137;
        StoryLayout layout;
    }
}
