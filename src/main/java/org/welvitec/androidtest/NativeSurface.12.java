package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {

    private final SharedPreferences prefs;

    private NativeGlue glue;
    private NativeCampaign campaign;
    private Paint paint;
    private volatile boolean chatEditing;
    private int logicalWidth;

    private double clock;
    private double hintUntil;
    private String hint;

    private final ArrayList<Button> buttons;
    private final ArrayList<MenuCaption> menuCaptions;
    private String customName;
    private String customDescription;
    private String mapDetailsText;
    private float mapDetailsOffset;
    private float listVelocity;

    private int movingSlot;

    private int lobbyColorSlot;
    private float lobbyColorX;
    private float lobbyColorY;
    private MatchSetup lobbyColorSetup;

    private RoomMatch nearby;
    private String page;
    private String nearbyStage;
    private String modal;

    private boolean multiplayerSetup;
    private boolean eudOptionsRoom107;
    private MatchSetup customSetup;
    private MatchSetup nearbySetup;
    private MatchSetup eudOptionsSetup107;
    private String eudOptionsReturn107;

    private File customMap;
    private NativeMapInfo customMapInfo;
    private byte[] customMapScenario107;
    private File inspectedMap107;

    private boolean matchOptionsRoom113;
    private MatchSetup matchOptionsSetup113;

    /**
     * Returns true whenever this modal is active, even when it closes itself, so the caller draws
     * nothing else this frame.
     */
    private boolean drawLobbyColorPicker(Canvas canvas) {
        if (!modal.equals("lobby-colors")) {
            return false;
        }
        if (glue == null || !lobbyColorEditable()) {
            closeLobbyColors();
            return true;
        }
        float x = lobbyColorX;
        float y = lobbyColorY;
        dimBackground134(canvas, 0x38000000);
        paint.setColor(0xED080B10);
        canvas.drawRoundRect(new RectF(x, y, x + 164f, y + 128f), 5f, 5f, paint);
        redBorder(canvas, x, y, 164f, 128f, false);
        uiLine(canvas, "Player color", glue.small, x + 8f, y + 5f,
                148, 18, 1, 2);
        // 4 x 3 grid of swatches
        for (int i = 0; i < 12; i++) {
            // Cell i sits at column i % 4, row i / 4: i = 5 gives x + 48, y + 59.
            float cellX = x + 10 + (i % 4) * 38;
            float cellY = y + 29 + (i / 4) * 30;
            int color = i;
            boolean available = lobbyColorSetup.colorAvailable(lobbyColorSlot, color);
            boolean current = lobbyColorSetup.colors[lobbyColorSlot] == color;
            queueMenuButton(new RectF(cellX, cellY, cellX + 30, cellY + 24),
                    () -> selectLobbyColor(color), available, "Player color", false,
                    s -> drawColorSwatch(canvas, color, cellX, cellY, 30, 24,
                            available, current));
        }
        // Taps outside the panel close the picker
        add(new RectF(0, 0, logicalWidth, y), this::closeLobbyColors, true);
        add(new RectF(0, y + 128f, logicalWidth, 480f),
                this::closeLobbyColors, true);
        add(new RectF(0, y, x, y + 128f),
                this::closeLobbyColors, true);
        add(new RectF(x + 164f, y, logicalWidth,
                y + 128f), this::closeLobbyColors, true);
        return true;
    }

    /**
     * The first tap on an occupied slot marks it. The next tap moves the marked slot there.
     * movingSlot is cleared before the move, so a failing move leaves nothing marked. A tap on an
     * empty slot cycles its controller: 0/1 under map settings, otherwise 0, 1, 2.
     */
    private void lobbySlot(int slot) {
        if (nearby == null || !nearby.host) {
            return;
        }
        try {
            if (movingSlot >= 0) {
                int from = movingSlot;
                movingSlot = -1;
                nearby.move(from, slot);
            } else if (nearby.occupants[slot] >= 0) {
                movingSlot = slot;
            } else if (!nearby.resuming) {
                nearby.setSlot(slot, nearby.setup.useMapSettings
                        ? 1 - nearby.setup.controllers[slot]
                        : (nearby.setup.controllers[slot] + 1) % 3);
            }
        } catch (Exception e) {
            nearby.fail(e.getMessage());
        }
    }

    private void changeLobbySetting(int value) {
        if (nearby == null || !nearby.host || nearby.resuming) {
            return;
        }
        try {
            // Under map settings only value 2 (speed) may change.
            if (nearby.setup.useMapSettings && value != 2) {
                return;
            }
            if (value == 0) {
                if (nearby.setup.teamGame) {
                    nearby.setup.teamGame = false;
                    nearby.setup.freeForAll = false;
                } else {
                    nearby.setup.cycleMode();
                }
            } else if (value == 3) {
                nearby.setup.heroMode = !nearby.setup.heroMode;
            } else if (value == 1) {
                // Difficulty returns before settingsChanged, unlike the other settings.
                nearby.changeDifficulty112((nearby.setup.difficulty + 1)
                        % MatchSetup.DIFFICULTIES112.length);
                return;
            } else {
                // Speed cycles 0..6, so 6 wraps to 0.
                nearby.setup.speed = (nearby.setup.speed + 1) % 7;
            }
            nearby.settingsChanged();
        } catch (Exception e) {
            nearby.fail(e.getMessage());
        }
    }

    private void changeLobbyEudTiming() {
        if (nearby == null || !nearby.host || nearby.resuming || nearby.playing
                || nearby.countdown > 0 || nearby.closed
                || !nearby.setup.useMapSettings) {
            return;
        }
        try {
            // Toggles between 1 and 2; any other current value becomes 2.
            nearby.changeEudTiming(nearby.setup.eudTiming99 == 2 ? 1 : 2);
            rememberEudTiming(nearby.setup);
        } catch (Exception e) {
            nearby.fail(e.getMessage());
        }
    }

    /**
     * The preference is keyed by scenario file name, with a null scenario using the bare prefix.
     * Any stored value other than 2 reads as 1.
     */
    private int preferredEudTiming(File scenario) {
        String name = scenario == null ? "" : scenario.getName();
        return prefs.getInt("custom-eud-timing99:" + name, 1) == 2 ? 2 : 1;
    }

    /**
     * Only timings 1 and 2 are stored. The key uses customMap's name even when the setup belongs
     * to a room.
     */
    private void rememberEudTiming(MatchSetup setup) {
        if (!setup.useMapSettings || setup.eudTiming99 < 1
                || setup.eudTiming99 > 2) {
            return;
        }
        prefs.edit().putInt("custom-eud-timing99:" + (customMap == null
                ? "" : customMap.getName()), setup.eudTiming99).apply();
    }

    private void cycleCustomEudTiming() {
        MatchSetup setup = multiplayerSetup ? nearbySetup : customSetup;
        if (!setup.useMapSettings) {
            return;
        }
        setup.eudTiming99 = setup.eudTiming99 == 2 ? 1 : 2;
        rememberEudTiming(setup);
    }

    private MatchSetup eudOptionsSetup107() {
        if (eudOptionsRoom107) {
            return nearby == null ? null : nearby.setup;
        }
        return multiplayerSetup ? nearbySetup : customSetup;
    }

    private boolean showEudOptionsButton107(MatchSetup setup) {
        return setup != null && setup.useMapSettings && customMapInfo != null
                && customMapInfo.showEudOptions107();
    }

    private boolean mapTextLanguageAvailable107() {
        if (customMapInfo == null || customMapInfo.usesEud) {
            return false;
        }
        if (page.equals("custom")) {
            return true;
        }
        return page.equals("nearby") && nearbyStage.equals("lobby")
                && nearby != null && !nearby.closed && !nearby.playing
                && nearby.countdown == 0;
    }

    /**
     * The setup resolved now must be the same instance captured when the modal opened. If the
     * lobby or the page switches setups, the modal stops being available instead of editing the
     * other setup.
     */
    private boolean eudOptionsAvailable107() {
        MatchSetup setup = eudOptionsSetup107();
        if (customMapInfo == null || setup == null || setup != eudOptionsSetup107) {
            return false;
        }
        // Map text language may be chosen without map settings
        if (!modal.equals("map-text-language") && !setup.useMapSettings) {
            return false;
        }
        // In room mode a non-null setup implies nearby is non-null, because eudOptionsSetup107
        // returns null without a room.
        return eudOptionsRoom107
            ? page.equals("nearby") && nearbyStage.equals("lobby")
                && !nearby.closed && !nearby.playing && nearby.countdown == 0
            : page.equals("custom");
    }

    /**
     * && binds tighter than ||. A room setup is editable only by a host that is not resuming.
     */
    private boolean eudProfileEditable107() {
        return eudOptionsAvailable107() && eudOptionsSetup107.useMapSettings
            && (!eudOptionsRoom107 || nearby.host && !nearby.resuming);
    }

    private void openEudOptions107(boolean room) {
        openEudOptions107(room, false);
    }

    private void openMapTextLanguage107() {
        if (mapTextLanguageAvailable107()) {
            openEudOptions107(page.equals("nearby"), true);
        }
    }

    /**
     * The modal is assigned before the availability check because eudOptionsAvailable107 reads it:
     * "map-text-language" is allowed without map settings. On failure both the modal and the
     * captured setup are restored.
     */
    private void openEudOptions107(boolean room, boolean mapText) {
        eudOptionsRoom107 = room;
        eudOptionsSetup107 = eudOptionsSetup107();
        String previous = modal;
        modal = mapText ? "map-text-language" : "eud-options";
        if (glue == null || !eudOptionsAvailable107()) {
            modal = previous;
            eudOptionsSetup107 = null;
            return;
        }
        // Closing returns to map details only when the text-language modal was opened from there.
        eudOptionsReturn107 = mapText && previous.equals("map-details")
                ? "map-details" : "";
        if (chatEditing) {
            closeChat();
        }
        cancelGesture();
        buttons.clear();
        menuCaptions.clear();
    }

    private void closeEudOptions107() {
        // Evaluated before the state below is cleared.
        boolean backToDetails = eudOptionsReturn107.equals("map-details")
                && eudOptionsAvailable107();
        cancelGesture();
        buttons.clear();
        menuCaptions.clear();
        modal = backToDetails ? "map-details" : "";
        eudOptionsSetup107 = null;
        eudOptionsReturn107 = "";
    }

    private void setEudProfile107(int timing) {
        // Reads as (timing is neither 1 nor 2) or not editable.
        if (timing != 1 && timing != 2 || !eudProfileEditable107()) {
            return;
        }
        MatchSetup setup = eudOptionsSetup107;
        if (setup.eudTiming99 == timing) {
            return;
        }
        // Room changes go through nearby. Local changes write the setup directly. The preference
        // is saved either way.
        try {
            if (eudOptionsRoom107) {
                nearby.changeEudTiming(timing);
            } else {
                setup.eudTiming99 = timing;
            }
            rememberEudTiming(setup);
        } catch (Exception e) {
            if (nearby != null) {
                nearby.fail(e.getMessage());
            }
        }
    }

    private int preferredEudOptions109(File scenario) {
        String name = scenario == null ? "" : scenario.getName();
        int mask = prefs.getInt("custom-eud-options109:" + name, 1);
        // Stored masks outside 0..3 fall back to 1.
        return mask >= 0 && mask <= 3 ? mask : 1;
    }

    private void setEudOptions109(int mask) {
        if (mask < 0 || mask > 3 || !eudProfileEditable107()) {
            return;
        }
        MatchSetup setup = eudOptionsSetup107;
        if (setup.eudOptions109 == mask) {
            return;
        }
        try {
            if (eudOptionsRoom107) {
                nearby.changeEudOptions109(mask);
            } else {
                setup.eudOptions109 = mask;
            }
            prefs.edit().putInt("custom-eud-options109:" + (customMap == null
                    ? "" : customMap.getName()), setup.eudOptions109).apply();
        } catch (Exception e) {
            if (nearby != null) {
                nearby.fail(e.getMessage());
            }
        }
    }

    /**
     * Re-parses the kept scenario bytes with the current map charset. An empty title falls back to
     * the inspected map's label, and the details scroll is reset.
     */
    private void refreshMapText107() throws IOException {
        if (customMapScenario107 == null) { return; }
        NativeMapInfo info = NativeMapInfo.parse(customMapScenario107,
                GameLanguage.mapCharset());
        customMapInfo = info;
        customName = NativeArt.clean(info.title);
        if (customName.isEmpty()) {
            customName = NativeMaps.label(inspectedMap107);
        }
        customDescription = NativeArt.clean(info.description);
        mapDetailsText = null;
        mapDetailsOffset = 0f;
        listVelocity = 0f;
    }

    private void setMapTextLanguage107(String code) {
        if (!eudOptionsAvailable107() || customMapInfo.usesEud
                || !(code.equals("auto")
                || code.equals("ko")
                || code.equals("western")
                || code.equals("ru")
                || code.equals("zh")
                || code.equals("zh-TW")
                || code.equals("ja"))) {
            return;
        }
        String previous = GameLanguage.mapTextCode();
        if (previous.equals(code)) {
            return;
        }
        // On failure the previous language is restored and the map text is re-parsed with it. A
        // second IOException there is ignored, so the original error is the one shown.
        try {
            GameLanguage.selectMapText(code);
            refreshMapText107();
            // In a room the campaign is rebuilt for the local slot, which must be 0..11.
            if (eudOptionsRoom107 && campaign != null
                    && nearby.localSlot >= 0 && nearby.localSlot < 12) {
                campaign = new NativeCampaign(NativeBridge.chk(),
                        nearby.localSlot, true);
            }
            prefs.edit().putString("custom-map-text-language", code).apply();
        } catch (Exception e) {
            GameLanguage.selectMapText(previous);
            try {
                refreshMapText107();
            } catch (IOException ignored) {
            }
            hint = e.getMessage();
            hintUntil = clock + 4000;
        }
    }

    private MatchSetup newCustomSetup113(boolean multiplayer) {
        MatchSetup setup = new MatchSetup(multiplayer);
        // An invalid stored mask falls back to 0.
        int mask = prefs.getInt("custom-match-options113", 0);
        setup.matchOptions113 = MatchSetup.validMatchOptions113(mask) ? mask : 0;
        return setup;
    }

    /**
     * Map defaults mean no options. Under map settings the stored preference is used, not the
     * setup's own mask.
     */
    private int matchOptionsForMap114(MatchSetup setup, boolean mapDefaults) {
        if (mapDefaults) {
            return 0;
        }
        MatchSetup effective = setup.useMapSettings
                ? newCustomSetup113(multiplayerSetup) : setup;
        return effective.matchOptions113;
    }

    private MatchSetup currentMatchOptionsSetup113() {
        return matchOptionsRoom113
                ? (nearby == null ? null : nearby.setup)
                : multiplayerSetup ? nearbySetup : customSetup;
    }

    /**
     * Room match-options editing ends unless the options modal is still open for this room's
     * current setup. Pending preparation runs in either case.
     */
    private void prepareNearbyAfterFrame135() {
        if (nearby == null) {
            return;
        }
        if (!page.equals("nearby") || !nearbyStage.equals("lobby")
                || !modal.equals("match-options") || !matchOptionsRoom113
                || matchOptionsSetup113 != nearby.setup) {
            nearby.endMatchOptions135();
        }
        nearby.preparePending135();
    }

    /**
     * Match options apply only without map settings and only to the setup captured when the modal
     * opened.
     */
    private boolean matchOptionsAvailable113() {
        MatchSetup setup = currentMatchOptionsSetup113();
        if (setup == null || setup != matchOptionsSetup113
                || setup.useMapSettings) {
            return false;
        }
        return matchOptionsRoom113
            ? page.equals("nearby") && nearbyStage.equals("lobby")
                && !nearby.closed && !nearby.playing && nearby.countdown == 0
            : page.equals("custom");
    }

    private boolean matchOptionsEditable113() {
        return matchOptionsAvailable113()
            && (!matchOptionsRoom113 || nearby.host && !nearby.resuming);
    }

    private void drawMatchOptionsButton113(Canvas canvas, MatchSetup setup,
            boolean room, boolean ready) {
        if (showEudOptionsButton107(setup)) {
            redButton(canvas, "EUD options", 410, 57, 190, 20,
                    () -> openEudOptions107(room), ready);
        } else if (setup != null && !setup.useMapSettings) {
            redButton(canvas, "Match Options", 410, 57, 190, 20,
                    () -> openMatchOptions113(room), ready);
        }
    }

    private void openMatchOptions113(boolean room) {
        matchOptionsRoom113 = room;
        matchOptionsSetup113 = currentMatchOptionsSetup113();
        if (glue == null || !matchOptionsAvailable113()) {
            matchOptionsSetup113 = null;
            return;
        }
        if (chatEditing) {
            closeChat();
        }
        // Only a host that is not resuming begins the room editing session. Closing ends it
        // whenever a room exists.
        if (matchOptionsRoom113 && matchOptionsEditable113()) {
            nearby.beginMatchOptions135();
        }
        cancelGesture();
        modal = "match-options";
        resetDesktop(false);
        buttons.clear();
        menuCaptions.clear();
    }

    private void closeMatchOptions113() {
        if (matchOptionsRoom113 && nearby != null) {
            nearby.endMatchOptions135();
        }
        cancelGesture();
        modal = "";
        matchOptionsSetup113 = null;
        buttons.clear();
        menuCaptions.clear();
    }

    private void toggleMatchOption113(int bit) {
        if (!matchOptionsEditable113()) {
            return;
        }
        MatchSetup setup = matchOptionsSetup113;
        // Bit 0 toggles hero mode instead of an option flag
        if (bit == 0 && setup.useMapSettings) {
            return;
        }
        // Other bits flip by XOR: options 0b01 with bit 2 gives 0b11.
        int options = bit == 0 ? setup.matchOptions113
            : setup.matchOptions113 ^ bit;
        boolean hero = bit == 0 ? !setup.heroMode : setup.heroMode;
        try {
            if (matchOptionsRoom113) {
                nearby.changeMatchOptions113(options, hero);
            } else {
                setup.matchOptions113 = options;
                setup.heroMode = hero;
            }
            prefs.edit().putInt("custom-match-options113",
                    setup.matchOptions113).apply();
        } catch (Exception e) {
            hint = e.getMessage();
            closeMatchOptions113();
            modal = "map-error";
        }
    }

    private void setExpandedLarvaSelection114(boolean enabled) {
        if (!matchOptionsEditable113()) { return; }
        // Toggles only on a difference, so repeated calls with the same value change nothing.
        if (matchOptionsSetup113.matchOption113(1) != enabled) {
            toggleMatchOption113(1);
        }
    }

    private void drawMapPopupBackground114(Canvas canvas, float x, float y,
            int w, int h) {
        dimBackground134(canvas, 0x38000000);
        paint.setColor(0xD0000000);
        canvas.drawRect(x, y, x + w, y + h, paint);
        redBorder(canvas, x, y, w, h, false);
        // The second border is inset 3 on each side, so it is 6 smaller.
        redBorder(canvas, x + 3f, y + 3f, w - 6, h - 6, false);
    }
}
