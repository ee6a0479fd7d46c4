package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private String activeHd2Directory;
    private File activeMapSource;
    private NativeArt art;
    private double briefDrawTime, briefManualUntil;
    private NativeCampaign campaign;
    private JSONObject currentMission;
    private NativeGlue glue;
    private NativeHud hud;
    private boolean interruptedPlacement136;
    private boolean muted;
    private RoomMatch nearby;
    private float pinchZoom;
    private RemasteredStory remasteredStory;
    private boolean smoothGraphics;
    private boolean startupTips;
    private int tipIndex;
    private Bitmap world;
    private int worldHeight, worldWidth;
    private boolean enhancedEffects = true;
    private final ControlSettings controls;
    private volatile int physicalWidth, physicalHeight;
    private int maxBitmapWidth, maxBitmapHeight;
    private String page, modal, hint, nextScenario;
    private boolean expansion;
    private boolean wide, overCamera, allowZoom, instant, activeGame;
    private float zoom, effects, music;
    private boolean nearbyDefenders;
    private String selectedProfile, campaignProfile;
    private double speed;
    private MatchSetup customSetup;
    private int resourcePercent, commandPercent, groupPercent, descriptionPercent, touchPercent;
    private int fps;
    private int logicalWidth;
    private int missionRace, missionCode;
    private double clock, lastTime, accumulator;
    private int lastOutcome, errorSeq;
    private final ArrayList<NativePortrait> briefMovies;
    private final ArrayList<StoryPage> story;
    private int storyIndex;
    private double storyTime;
    private final String[] tips;
    private int lastBriefRevision;
    private double transmissionStart, transmissionLength;
    private float briefScroll, briefManual;
    private boolean placement;
    private final CameraPan cameraPan;
    private final EudScroll102 eudDesktopScroll102;
    private final EudScroll102 eudTouchScroll102;
    private final EudScroll102 eudPadScroll102;
    private final File gameFiles;
    private final File cache;
    private final SharedPreferences prefs;
    private boolean largeGroupIcons, showGraphicsSwitch;
    private boolean orderLines, networkStats;
    private final CampaignProgress campaignProgress;

    private void drawControls(Canvas c, float x, float y) {
        if (modal.equals("controls")) {
            navigationOption(c, "Selection settings", x + 22, y + 48, 324, () -> modal = "control-select");
            navigationOption(c, "Camera settings", x + 22, y + 88, 324, () -> modal = "control-camera");
            navigationOption(c, "Command settings", x + 22, y + 128, 324, () -> modal = "control-orders");
            navigationOption(c, "Gamepad controls", x + 22, y + 168, 324, this::openGamepadSettings);
            navigationOption(c, "Mouse & keyboard", x + 22, y + 208, 324, this::openDesktopSettings);
            navigationOption(c, "Controls guides", x + 22, y + 248, 324, () -> modal = "control-guides");
        } else if (modal.equals("control-select")) {
            toggle(c, "Hold tap always selects", controls.holdSelect, x + 22, y + 44,
                    () -> changeControls(() -> controls.holdSelect ^= true));
            toggle(c, "Double tap selects same type", controls.doubleTap, x + 22, y + 78,
                    () -> changeControls(() -> controls.doubleTap ^= true));
            controlOption(c, "Selection button: " + new String[] { "Off", "Left", "Right" }[controls.selectionButton],
                    x, y + 112, () -> controls.selectionButton = (controls.selectionButton + 1) % 3);
            toggle(c, "Show control group buttons", controls.controlGroups, x + 22, y + 146,
                    () -> changeControls(() -> controls.controlGroups ^= true));
            navigationOption(c, "Timing & accuracy", x + 22, y + 180, 324, () -> modal = "control-timing");
        } else if (modal.equals("control-timing")) {
            controlOption(c, "Drag: " + (controls.dragMode == 0 ? "Pan / hold to select" : "Select / two fingers pan"),
                    x, y + 45, () -> controls.dragMode = 1 - controls.dragMode);
            controlOption(c, "Selection hold: " + controls.holdMs + " ms", x, y + 76,
                    () -> controls.holdMs = controls.holdMs >= 500 ? 100 : controls.holdMs + 50);
            controlOption(c, "Tap tolerance: " + (controls.radius == 0 ? "Exact" : controls.radius), x, y + 107,
                    () -> controls.radius = controls.radius >= 40 ? 0 : Math.min(40, controls.radius + 4));
            controlOption(c, "Double tap window: " + controls.doubleTapMs + " ms", x, y + 138,
                    () -> controls.doubleTapMs = controls.doubleTapMs >= 500 ? 200 : controls.doubleTapMs + 50);
        } else if (modal.equals("control-camera")) {
            controlOption(c, "Pan speed: " + Math.round(controls.panSpeed * 100) + "%", x, y + 40,
                    () -> controls.panSpeed = controls.panSpeed >= 2.5f ? .5f : controls.panSpeed + .25f);
            controlOption(c, "Pinch sensitivity: " + Math.round(controls.pinchSpeed * 100) + "%", x, y + 72,
                    () -> controls.pinchSpeed = controls.pinchSpeed >= 2.5f ? .5f : controls.pinchSpeed + .25f);
            toggle(c, "Pinch zoom", controls.pinchZoom, x + 22, y + 104,
                    () -> changeControls(() -> controls.pinchZoom ^= true));
            toggle(c, "Reverse camera drag", controls.reversePan, x + 22, y + 136,
                    () -> changeControls(() -> controls.reversePan ^= true));
            toggle(c, "Scroll while placing", controls.placementScroll, x + 22, y + 168,
                    () -> changeControls(() -> controls.placementScroll ^= true));
            toggle(c, "Minimap hold issues orders", controls.minimapOrders, x + 22, y + 200,
                    () -> changeControls(() -> controls.minimapOrders ^= true));
            controlOption(c, "Minimap order hold: " + controls.miniHoldMs + " ms", x, y + 232,
                    () -> controls.miniHoldMs = controls.miniHoldMs >= 800 ? 250 : controls.miniHoldMs + 50);
            hud.menuSmall.draw(c, "Two fingers always pan, even with zoom off.", x + 22, y + 264, 324, 0, 2, 14);
        } else if (modal.equals("control-orders")) {
            // The displayed state is inverted: it is checked when ground orders are off.
            toggle(c, "Disable ground-tap orders", !controls.groundOrders, x + 22, y + 40,
                    () -> changeControls(() -> controls.groundOrders ^= true));
            controlOption(c, "Enabled army taps: " + (controls.attackTap ? "Attack move" : "Move"), x, y + 72,
                    () -> controls.attackTap ^= true);
            toggle(c, "Hover and hold descriptions", controls.tooltips, x + 22, y + 104,
                    () -> changeControls(() -> controls.tooltips ^= true));
            controlOption(c, "Description hold: " + controls.tooltipMs + " ms", x, y + 136,
                    () -> controls.tooltipMs = controls.tooltipMs >= 800 ? 150 : controls.tooltipMs + 50);
            toggle(c, "Confirm building placement", controls.confirmBuild, x + 22, y + 168,
                    () -> changeControls(() -> controls.confirmBuild ^= true));
            toggle(c, "Build buttons follow placement", controls.placementButtonsFollow, x + 22, y + 200,
                    () -> changeControls(() -> controls.placementButtonsFollow ^= true));
            controlOption(c, "Building finger offset: " + controls.placementOffset, x, y + 232,
                    () -> controls.placementOffset = controls.placementOffset >= 96 ? 0
                            : controls.placementOffset + 16);
            toggle(c, "Show attack / move toggle", controls.commandModeButton, x + 22, y + 264,
                    () -> changeControls(() -> controls.commandModeButton ^= true));
        }
    }

    private String tipText() {
        // floorMod keeps the index inside the array even when tipIndex is negative or past the
        // end. An empty tips array throws ArithmeticException.
        return PortText.text(tips[Math.floorMod(tipIndex, tips.length)]);
    }

    private float briefScrollLimit(NativeArt.Widget text) {
        // Text lines are 19 pixels tall. For example, 10 lines in a 120-pixel box allow 70 pixels
        // of scroll. The result is never negative.
        return Math.max(0, glue.dialogue.lines(campaign.message, text.w).size() * 19 - text.h);
    }

    private void loadAudioSettings() {
        muted = prefs.getBoolean("muted", false);
        effects = prefs.getFloat("effects", 1);
        music = prefs.getFloat("music", .65f);
        // Older settings stored music as an on/off flag; fold it into the volume and drop it.
        if (prefs.contains("music-enabled")) {
            if (!prefs.getBoolean("music-enabled", true))
                music = 0;
            // The legacy key is removed once it has been folded in, so this runs only once.
            prefs.edit().putFloat("music", music).remove("music-enabled").apply();
        }
    }

    private void saveSettings() {
        syncAudio();
        // saveSettings also removes the legacy keys "music-enabled", "music-track" and "zoom-out".
        prefs.edit().putInt("fps", fps).putInt("resource-percent", resourcePercent)
                .putInt("command-percent", commandPercent).putInt("group-percent", groupPercent)
                .putBoolean("large-group-icons", largeGroupIcons).putBoolean("show-graphics-switch", showGraphicsSwitch)
                .putBoolean("remastered-effects", enhancedEffects).putBoolean("smooth-graphics", smoothGraphics)
                .putInt("description-percent", descriptionPercent).putInt("touch-percent", touchPercent)
                .putFloat("frame-ms", (float) speed).putBoolean("muted", muted).remove("music-enabled")
                .putBoolean("order-lines", orderLines).putBoolean("nearby-defenders", nearbyDefenders)
                .putBoolean("network-stats", networkStats).remove("music-track").putFloat("music", music)
                .putFloat("effects", effects).putFloat("zoom", zoom).putBoolean("wide", wide)
                .putBoolean("wide-over-camera", overCamera).putBoolean("allow-zoom", allowZoom).remove("zoom-out")
                .apply();
    }

    private void resizeWorld() {
        // The pan and scroll state is cleared because the viewport size is about to change.
        cameraPan.reset();
        eudDesktopScroll102.reset();
        eudTouchScroll102.reset();
        eudPadScroll102.reset();
        // Wide mode matches the screen's aspect ratio at a fixed 480-pixel height.
        int width = 640;
        if (wide)
            width = Math.max(640, Math.min(1600, Math.round(physicalWidth * 480.0f / Math.max(1, physicalHeight))));
        logicalWidth = width;
        // The view shrinks as zoom grows but never drops below 160 on either side. For example,
        // zoom 2 on a 640 width gives 320x240, while zoom 4 gives 160x160 rather than 160x120.
        int viewWidth = Math.max(160, Math.round(width / zoom));
        int viewHeight = Math.max(160, Math.round(480.0f / zoom));
        NativeBridge.resize(viewWidth, viewHeight, zoom);
        syncControls();
        // The argument scales inversely with zoom, so zoom 2 sends 52.
        NativeBridge.command(21, Math.round(104.0f / zoom), 0, 0, 0);
        worldWidth = viewWidth;
        worldHeight = viewHeight;
        allocateWorldBitmap();
        if (placement || interruptedPlacement136)
            parkWorldPointer137();
        // Resetting the accumulator stops time built up before the resize from being run in one
        // burst.
        accumulator = 0;
    }

    private void allocateWorldBitmap() {
        boolean allowSmoothHd2 = activeHd2Directory != null && !activeHd2Directory.isEmpty()
                && NativeBridge.value(41, 0) == 0;
        // The smaller axis ratio decides the scale so the frame fits both ways. For example,
        // 1920x1080 with a logical width of 853 gives min(2.25, 2.25).
        float displayScale = Math.min((float) physicalWidth / logicalWidth, physicalHeight / 480.0f);
        int scale = Hd2FrameSize.scale(allowSmoothHd2, worldWidth, worldHeight,
                maxBitmapWidth, maxBitmapHeight,
                Math.max(1, Math.round(logicalWidth * displayScale)),
                Math.max(1, Math.round(480 * displayScale)));
        int width = worldWidth * scale, height = worldHeight * scale;
        // An existing bitmap of the exact target size is reused instead of being reallocated on
        // every resize.
        if (world != null && world.getWidth() == width && world.getHeight() == height)
            return;
        // A doubled bitmap may not fit in memory; fall back to the native size.
        if (scale == 2) {
            try {
                world = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                return;
            } catch (OutOfMemoryError ignored) {
                // If the doubled allocation fails but the current bitmap already has the native
                // size, it is kept. Otherwise the native allocation below runs and can still
                // throw.
                if (world != null && world.getWidth() == worldWidth && world.getHeight() == worldHeight)
                    return;
            }
        }
        world = Bitmap.createBitmap(worldWidth, worldHeight, Bitmap.Config.ARGB_8888);
    }

    private void loadMission(JSONObject currentMission) {
        try {
            // The previous briefing movies, HUD and glue are closed before the new map is opened.
            closeBriefMovies();
            if (hud != null) {
                hud.close();
                hud = null;
            }
            closeGlue();
            this.currentMission = currentMission;
            campaignProfile = campaignProgress.playerId(selectedProfile);
            missionCode = currentMission.getInt("code");
            missionRace = currentMission.getInt("race");
            // optString yields an empty string when "game" is absent, so such missions are not
            // expansion missions.
            expansion = currentMission.optString("game").equals("broodwar");
            File map = NativeData.prepare(ProjectFiles.existing(gameFiles,
                    CampaignData.filename(currentMission.getString("id"))), cache, "mission");
            NativeBridge.open(3, map.getPath());
            releaseSavedMap();
            activeMapSource = map;
            // The game starts at 640x480; resizeWorld then applies the wide and zoom view size.
            NativeBridge.init(640, 480, missionCode, missionRace);
            activeGame = true;
            resizeWorld();
            renderWorld132(world, 0, clock);
            hud = createHud(missionRace);
            campaign = new NativeCampaign(NativeBridge.chk(), currentMission.getInt("player"));
            lastOutcome = 0;
            nextScenario = "";
            errorSeq = -1;
            instant = false;
            music("briefing");
            loadStory(currentMission);
            // The story page is shown when a remastered story or story pages exist; it forces the
            // 640 width.
            if (remasteredStory == null && story.isEmpty())
                showBriefing();
            else {
                page = "story";
                logicalWidth = 640;
                modal = "";
                storyIndex = 0;
                storyTime = 0;
            }
        } catch (Exception e) {
            activeGame = false;
            error(e);
        }
    }

    private void showBriefing() {
        // missionRace must be 0..2, otherwise the array index throws.
        screen("briefing", "glurdy" + new String[] { "z", "t", "p" }[missionRace],
                "palr" + new String[] { "z", "t", "p" }[missionRace], true);
        campaign.replay();
        lastBriefRevision = -1;
        sfx("swishin");
    }

    private void leaveBriefing() {
        if (nearby != null && nearby.briefing140) {
            nearby.cancelBriefing140();
        } else if (missionCode == 0 && customSetup.useMapSettings) {
            closeBriefMovies();
            NativeBridge.endGame();
            activeGame = false;
            campaign = null;
            showCustom();
        } else
            showCampaign();
    }

    private void startBriefingMission140() {
        if (nearby != null && nearby.briefing140) {
            nearby.finishBriefing140();
            NativeBridge.sound(null, 62, false);
        } else {
            if (glue != null)
                glue.selectedStart = true;
            navigate(this::startMission);
        }
    }

    private void cancelBriefingMission140() {
        // A nearby briefing is left immediately; otherwise leaving goes through navigate.
        if (nearby != null && nearby.briefing140) {
            leaveBriefing();
        } else
            navigate(this::leaveBriefing);
    }

    private void startMission() {
        refreshEudInput95();
        closeBriefMovies();
        closeGlue();
        if (campaign != null)
            campaign.enterMission();
        hint = "";
        if (hud != null) {
            hud.transmissionType = -1;
            hud.transmissionTalk = false;
        }
        page = "game";
        if (eudChatGame101())
            NativeBridge.command(42, 0, 0, 0, 0);
        // Startup tips are shown only outside nearby matches and while the preference allows them.
        startupTips = nearby == null && prefs.getBoolean("show-tips", true);
        modal = startupTips ? "tips" : "";
        resizeWorld();
        NativeBridge.command(19, orderLines ? 1 : 0, 0, 0, 0);
        NativeBridge.sound(null, 62, false);
        music("game");
        // Timing restarts so the first game frame does not try to catch up on briefing time.
        accumulator = lastTime = 0;
    }

    private void drawBriefing(Canvas c) {
        // In a nearby match that is ready, starting and replaying are disabled and no portrait is
        // shown as speaking.
        boolean r = nearby != null && nearby.briefing140 && nearby.briefingReady140;
        // Without glue art, a plain text briefing with a single button is drawn.
        if (glue == null) {
            text(c, campaign.message, 30, 100, 580, 0, 2);
            button(c, r ? "Ready" : "Start Mission", 210, 380, 220, 40,
                    this::startBriefingMission140, !r);
            return;
        }
        NativeArt.Widget text = glue.layout.get(65526), objectives = glue.layout.get(65525);
        // A new message revision restarts the transmission clock and drops any manual scroll, so
        // each message scrolls from the top.
        if (campaign.messageRevision != lastBriefRevision) {
            lastBriefRevision = campaign.messageRevision;
            transmissionStart = clock;
            transmissionLength = campaign.messageDuration;
            briefManual = -1;
            briefScroll = 0;
        }
        if (text != null) {
            c.save();
            c.translate(glue.shift(text), 0);
            c.clipRect(text.rect());
            // While a transmission plays, its playback position drives the scroll, and its spoken
            // length is used when positive. Otherwise the time since the revision change is used,
            // along with the message duration.
            float target = BriefingText.scroll(glue.dialogue.lines(campaign.message,
                    text.w), campaign.transmission ? campaign.transmissionPosition
                            : clock - transmissionStart,
                    campaign.transmission && campaign.spokenLength > 0
                            ? campaign.spokenLength
                            : transmissionLength,
                    text.h);
            // Elapsed time is clamped to 0..100 ms so the first frame or a long stall cannot snap
            // the text straight to its target.
            double frame = Math.max(0, Math.min(100, clock - briefDrawTime));
            briefDrawTime = clock;
            String draw = campaign.message;
            // A recent manual scroll holds its position; otherwise ease toward the narration.
            if (briefManual >= 0 && clock < briefManualUntil)
                briefScroll = briefManual;
            else {
                briefManual = -1;
                // Moves a share of the remaining distance that grows with the elapsed frame time,
                // so the easing speed does not depend on frame rate. At 16 ms it closes about 12%
                // of the gap; at the 100 ms cap it closes about 55%.
                briefScroll = briefScroll + (target - briefScroll) * (float) (1.0 - Math.exp(-frame / 125.0));
            }
            glue.dialogue.draw(c, draw, text.x, text.y - briefScroll, text.w, 0, 2, 19);
            c.restore();
        }
        if (objectives != null) {
            c.save();
            c.translate(glue.shift(objectives), 0);
            c.clipRect(objectives.rect());
            glue.small.draw(c, campaign.objectives, objectives.x, objectives.y, objectives.w, 0, 2, 0);
            c.restore();
        }
        glue.label(c, 65535, null, true);
        for (int slot = 0; slot < 4; slot++) {
            int unit = campaign.portraits[slot];
            boolean speaking = !r && campaign.briefingSpeaking140(slot);
            // Portraits are created lazily, one per slot. This needs hud to be non-null.
            if (briefMovies.get(slot) == null)
                briefMovies.set(slot, new NativePortrait(art, hud.portraitData, hud.portraitNames));
            NativeArt.Widget portrait = glue.layout.get(slot + 15);
            NativePortrait movie = briefMovies.get(slot);
            // The target is updated even when the widget is missing or the slot is empty, so the
            // portrait state follows the campaign.
            movie.target(unit, speaking);
            if (portrait != null && unit >= 0) {
                float x = portrait.x + glue.shift(portrait);
                // The layer confines the mask to the portrait. It is restored before the frames
                // are drawn so that the frames are not masked.
                int layer = c.saveLayer(x, portrait.y, x + portrait.w, portrait.y + portrait.h, null);
                movie.draw(c, x, portrait.y, portrait.w, portrait.h, clock, !modal.isEmpty(), true);
                if (glue.portraitMasks[slot] != null)
                    RemasteredArt.draw(c, glue.portraitMasks[slot], x, portrait.y,
                            NativeArt.bitmapPaint(glue.maskPaint));
                c.restoreToCount(layer);
                if (glue.portraitFrames[slot] != null)
                    RemasteredArt.draw(c, glue.portraitFrames[slot], x, portrait.y, NativeArt.PIXELS);
                if (speaking && glue.speakerFrames[slot] != null)
                    RemasteredArt.draw(c, glue.speakerFrames[slot], x, portrait.y, NativeArt.PIXELS);
            }
        }
        glueButton(c, 13, r ? "Ready" : null, r ? null : this::startBriefingMission140);
        glueButton(c, 14, null, this::cancelBriefingMission140);
        glueButton(c, 20, null, r ? null : () -> {
            // Setting the revision to -1 forces the next draw to restart the scroll and timing.
            campaign.replay();
            lastBriefRevision = -1;
        });
    }

}
