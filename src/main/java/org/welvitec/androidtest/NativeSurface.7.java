package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {
    private final ControlSettings controls;
    private boolean activeGame;
    private String page;
    private String modal;

    private NativeArt art;
    private NativeGlue glue;
    private NativeHud hud;
    private NativeHud leaderboardHud;
    private NativeCampaign campaign;
    private Bitmap world;
    private int maxBitmapWidth;
    private int maxBitmapHeight;
    private Paint paint;
    private boolean menuBehindModal;
    private RoomMatch nearby;
    private Runnable pendingScreen;
    private String selectedProfile;
    private final Map<Integer, String> replayNames;
    private int replayControlRevision100;
    private boolean replayGame;
    private boolean replaySeeking;

    private double speed;
    private MatchSetup customSetup;

    private int resourcePercent;
    private int commandPercent;
    private int descriptionPercent;
    private int touchPercent;

    private boolean slideLocked;
    private int logicalWidth;

    private double clock;
    private double accumulator;
    private double cinematicStart;
    private NativeArt.Movie cinematic;
    private JSONObject currentMission;
    private String hint;
    private double hintUntil;
    private int hintSupplyRace;
    private int lastOutcome;
    private int errorSeq;
    private String leaderboardWire;
    private UmsLeaderboard leaderboard;
    private final int[] leaderboardColors;
    private String commandError;
    private double commandErrorUntil;
    private String musicPhase;
    private float speechMusicGain;
    private NativeResults results;

    private int storyIndex;
    private double storyTime;
    private RemasteredStory remasteredStory;
    private final ArrayList<MenuCaption> menuCaptions;
    private final ArrayList<Button> buttons;
    private final ArrayList<StoryPage> story;
    private final GamePacing97.Engine eudPacing;
    private String liveNamesWire105;
    private String[] liveNames105;
    private Charset liveNamesCharset106;
    private float frontendWidth131;
    private final CommandHover commandHover;

    private boolean desktopInside;
    private boolean desktopMouseActive;
    private float desktopX;
    private float desktopY;
    private String desktopPrimary;

    private static final class StoryPage {
        NativeArt.PCX sourceBackground;
        Bitmap background;
        String backgroundPath;
        NativeArt.Font sourceFont;
        NativeArt.Font font;
        RemasteredStory.Caption caption137;
        StoryLayout layout;
        boolean lower;
        String text;
        int duration = 5000;
    }

    private void tick(double dt) {
        float gain = campaign == null || !NativeBridge.playing(62) ? 1f : .35f;
        // Ease the music gain toward its target with time constants of 90 ms when ducking and 240
        // ms when recovering. At 16 ms per frame, recovery closes about 6.5% of the gap each tick
        // (1 - e^(-16/240)).
        speechMusicGain += (gain - speechMusicGain) * (float)
                (1 - Math.exp(-dt / (gain < speechMusicGain ? 90 : 240)));
        syncAudio();
        advanceLists(dt);
        advanceGamepad(dt);
        advanceDesktop(dt);
        // Outside a game, an open gamepad or desktop-control dialog holds the rest of the tick.
        if ((modal.startsWith("gamepad") || modal.equals("control-desktop") && !page.equals("game"))
                && !page.equals("game")) {
            // Shift the start so a held cinematic does not advance.
            if (page.equals("movie")) cinematicStart += dt;
            return;
        }
        if (page.equals("movie") && cinematic != null
                && clock - cinematicStart >= cinematic.durationMs) {
            finishCinematic();
            return;
        }
        if (pendingScreen != null) {
            // On the results page the exit animation decides the transition, and on other pages
            // the glue does. Either must reach 365 ms.
            boolean transitionDone = page.equals("results") && results != null
                    ? results.exiting && results.animationElapsed >= 365
                    : glue != null && glue.elapsed >= 365;
            if (transitionDone) {
                // Clear the field before running so the runnable can queue another screen.
                Runnable next = pendingScreen;
                pendingScreen = null;
                next.run();
                return;
            }
        }
        if (page.equals("results") && results != null && results.counting
                && results.audioCounting) {
            double position = NativeBridge.soundPosition(57);
            // Progress follows the counting sound over 2200 ms, so position 1100 gives 0.5. A
            // negative position jumps straight to complete.
            results.progress = position < 0 ? 1 : Math.min(1, position / 2200);
        }
        // slideLocked keeps the lock sound and score count to a single run per slide.
        if (page.equals("results") && results != null && results.ready() && !slideLocked) {
            slideLocked = true;
            sfx("swishlock");
            startScoreCount();
        }
        if (glue != null && glue.slide && !glue.exiting && !slideLocked
                && glue.elapsed >= 670) {
            slideLocked = true;
            sfx("swishlock");
        }
        if (page.equals("briefing") && campaign != null && modal.isEmpty()
                && pendingScreen == null
                && (nearby == null || !nearby.briefing140 || !nearby.briefingReady140)
                && (glue == null || glue.elapsed >= 670)) campaign.tick(dt);
        if (page.equals("story")) {
            if (remasteredStory != null) {
                if (remasteredStory.tick(dt)) finishStory127();
            } else {
                storyTime += dt;
                if (storyIndex < story.size()) {
                    StoryPage visible = story.get(storyIndex);
                    double hold = visible.duration;
                    if (RemasteredArt.enabled() && visible.caption137 != null) {
                        hold = Math.max(hold, visible.caption137.readingDuration());
                    }
                    // A page stays for its duration, extended to its caption's reading time with
                    // remastered art, plus 800 ms before it advances.
                    if (storyTime > hold + 800) nextStory();
                }
            }
        }
        if (nearby != null && nearby.playing && !page.equals("game")) nearby.tick(dt);
        if (!activeGame || !page.equals("game")) return;
        // Live games use length 6 at speed 1.
        int length = replayGame ? NativeBridge.value(47, 0) : 6;
        int replaySpeed = replayGame ? NativeBridge.value(48, 0) : 1;
        if (replayGame) {
            int revision = NativeBridge.value(49, 0);
            // A new replay control revision drops time banked at the old rate so it is not
            // replayed at the new one.
            if (revision != replayControlRevision100) {
                accumulator = 0;
                replayControlRevision100 = revision;
            }
        }
        double baseInterval = ReplayPacing100.baseInterval(length);
        double replayGameSpeed = ReplayPacing100.rate(length, replaySpeed);
        // Any open modal pauses the game. Otherwise replays pause on value 46 and live games on
        // value 54.
        int paused = modal.isEmpty()
                && (!replayGame || NativeBridge.value(46, 0) == 0)
                && (replayGame || NativeBridge.value(54, 0) == 0)
                ? 0 : 1;
        NativeBridge.command(6, paused, 0, 0, 0);
        int steps = 0;
        try {
            if (nearby == null) advanceCamera(dt);
            if (nearby != null) nearby.tick(dt);
            else if (paused != 0 || replaySeeking) accumulator = 0;
            else {
                accumulator += dt;
                if (NativeBridge.value(41, 0) == 0) {
                    double step = replayGame ? baseInterval / replayGameSpeed : speed;
                    // At most 32 steps run per tick, so a long stall cannot lock a frame in
                    // catch-up. The leftover time stays in the accumulator and is spent on later
                    // ticks.
                    while (accumulator >= step && steps < 32) {
                        accumulator -= step;
                        steps++;
                    }
                } else {
                    accumulator = GamePacing97.advance(accumulator,
                            replayGame ? baseInterval : speed,
                            replayGame ? replayGameSpeed : 1,
                            eudPacing);
                }
            }
            if (nearby != null) advanceCamera(dt);
            renderWorld132(world, steps, clock);
        } catch (RuntimeException failure) {
            // Failures in live games propagate. A failing replay returns to the replay list with
            // the message instead.
            if (!replayGame) throw failure;
            showReplays();
            replayMessage("Replay could not be played: " + failure.getMessage());
            return;
        }
        boolean seekEnded = false;
        if (replayGame) {
            boolean seeking = NativeBridge.value(28, 0) != 0;
            // This is the falling edge of seeking. The accumulator and replay presentation are
            // cleared once, on the first tick after a seek.
            seekEnded = replaySeeking && !seeking;
            if (seekEnded) {
                accumulator = 0;
                clearReplayPresentation();
            }
            replaySeeking = seeking;
            if (!seeking
                    && NativeBridge.value(8, 0) >= NativeBridge.value(26, 0)) {
                NativeBridge.command(41, 4, 0, 0, 0);
            }
        }
        // The campaign is polled only while running or right after a seek ends, and never
        // mid-seek.
        if (campaign != null && (paused == 0 || seekEnded)
                && (!replayGame || !replaySeeking)) campaign.poll();
        // The text has the form "sequence<TAB>message". A limit of 2 keeps any tabs inside the
        // message. Only a new sequence number shows an error, for 3500 ms, and that error replaces
        // the current hint.
        String[] errorOutcome = NativeBridge.text(8).split("\t", 2);
        if (errorOutcome.length > 1) {
            int code = Integer.parseInt(errorOutcome[0]);
            if (code != errorSeq) {
                errorSeq = code;
                commandError = NativeBridge.value(43, 0) == 1 ? "" : errorOutcome[1];
                commandErrorUntil = clock + 3500;
                hint = "";
                hintUntil = 0;
            }
        }
        int outcome = 0;
        if (!replayGame) outcome = NativeBridge.value(7, 0);
        // lastOutcome latches the first non-zero outcome, so completion, sounds and the modal fire
        // once. Replays never report an outcome.
        if (outcome != 0 && lastOutcome == 0) {
            lastOutcome = outcome;
            recordCampaignCompletion(outcome);
            if (nearby != null) nearby.finish();
            modal = "outcome";
            NativeBridge.sound(null, 63, false);
            musicPhase = "outcome";
            String cue = MatchOutcome.sound(outcome);
            if (!cue.isEmpty()) sfx(cue);
            cancelGesture();
        }
        advanceMusic();
    }

    private String[] authoredPlayerNames105() {
        String wire = NativeBridge.text(17);
        Charset charset = campaign == null ? GameLanguage.charset() : campaign.textCharset;
        // The cache is keyed on both the wire text and the charset. A change to either forces a
        // reparse.
        if (!wire.equals(liveNamesWire105) || !charset.equals(liveNamesCharset106)) {
            liveNamesWire105 = wire;
            liveNamesCharset106 = charset;
            liveNames105 = EudPlayerNames105.parse(wire, charset);
        }
        return liveNames105;
    }

    private String scenarioPlayerName(int slot) {
        String[] authored = authoredPlayerNames105();
        // Name precedence: authored scenario names, then replay names, then nearby-match
        // occupants, then the local profile for the human slot, and finally "Player n".
        if (slot >= 0 && slot < authored.length && authored[slot] != null) return authored[slot];
        if (replayGame) {
            String name = replayNames.get(slot);
            return name == null || name.isEmpty() ? "Player " + (slot + 1) : name;
        }
        if (nearby != null && slot < nearby.names.length && nearby.occupants[slot] >= 0
                && nearby.names[slot] != null && !nearby.names[slot].isEmpty()) {
            return nearby.names[slot];
        }
        int fallback = currentMission == null
                ? customSetup.firstHumanSlot()
                : currentMission.optInt("player", 0);
        return nearby == null && slot == fallback ? selectedProfile : "Player " + (slot + 1);
    }

    private String scenarioLabel(String text, int wide) {
        String normal = text.replace('\n', ' ').replace('\r', ' ');
        if (hud.small.measure(normal) <= wide) return normal;
        // Binary search for the longest prefix that still fits with "..." appended. Rounding the
        // midpoint up makes low = midpoint always progress.
        int low = 0, high = normal.length(), best = 0;
        while (low < high) {
            int midpoint = (low + high + 1) / 2;
            if (hud.small.measure(normal.substring(0, midpoint) + "...") <= wide) {
                best = midpoint;
                low = midpoint;
            } else high = midpoint - 1;
        }
        // Back off one char so a surrogate pair is never split.
        if (best > 0 && Character.isHighSurrogate(normal.charAt(best - 1))) best--;
        return normal.substring(0, best) + "...";
    }

    private void drawScenarioLeaderboard(Canvas canvas) {
        String wire = NativeBridge.text(15);
        // Reparse only when the wire text changes.
        if (!wire.equals(leaderboardWire)) {
            leaderboardWire = wire;
            leaderboard = UmsLeaderboard.parse(wire);
        }
        if (leaderboard == null) return;
        // Colours are rebuilt whenever the hud instance changes. They are the first minimap pixels
        // mapped through that hud's palette.
        if (leaderboardHud != hud) {
            leaderboardHud = hud;
            NativeArt.PCX minimap = art.pcx("game/tminimap.pcx", false, -1);
            for (int index = 0; index < leaderboardColors.length; index++)
                leaderboardColors[index] = hud.palette[minimap.pixels[index] & 255];
        }
        String title = campaign.text(leaderboard.stringId);
        if (title.isEmpty()) title = PortText.text(leaderboard.fallbackTitle());
        int row = Math.max(14, hud.small.height + 2);
        // Stay below the resource bar. At 100% that gives 30, raised to the minimum of 34.
        float top = Math.max(34f, resourcePercent * 24 / 100f + 6);
        if (controls.controlGroups)
            top = Math.max(top, (controlGroupRows() * 32 - 2) * controlGroupScale() + 10);
        if (NativeBridge.value(32, 0) != 0) top += hud.large.height + 4;
        // Stay above the command card. At 100% that gives 480 - 126 - 8 = 346, and the bottom
        // never exceeds 368.
        float bottom = Math.min(368, 480 - commandPercent * 126 / 100f - 8);
        int base = 5 + row + (leaderboard.goal > 0 ? row : 0);
        int height = base + leaderboard.entries.size() * row + 8;
        // The scale honours the description size setting and the free height. Math.max(1, ...)
        // guards the division, and a non-positive scale means there is no room, so nothing is
        // drawn.
        float scale = Math.min(descriptionPercent / 100f, (bottom - top) / Math.max(1, height));
        if (scale <= 0) return;
        float width = 208;
        // Mode 2 reserves the touch button's width on the right. At 100% that is 44 + 8 = 52.
        float right = logicalWidth - 8 - (controls.selectionButton == 2
                ? touchPercent * 44 / 100f + 8 : 0);
        float left = Math.max(8, right - width * scale);
        canvas.save();
        canvas.clipRect(left, top, right, Math.min(bottom, top + height * scale));
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC0101820);
        canvas.drawRect(0, 0, width, height, paint);
        hud.small.draw(canvas, scenarioLabel(title, (int) width - 12), 6, 4, (int) width - 12, 0, 2, 0);
        if (leaderboard.goal > 0) hud.small.draw(canvas,
                PortText.text("Goal") + ": " + leaderboard.goal, 6, row + 4, (int) width - 12, 0, 2, 0);
        for (int index = 0; index < leaderboard.entries.size(); index++) {
            UmsLeaderboard.Entry entry = leaderboard.entries.get(index);
            float line = base + index * row;
            paint.setColor(leaderboardColors[entry.color]);
            canvas.drawRect(6, line + 3, 12, line + 9, paint);
            hud.small.draw(canvas, scenarioLabel(scenarioPlayerName(entry.player), 116), 17, line,
                    116, 0, 2, 0);
            hud.small.draw(canvas, Long.toString(entry.value), 136, line,
                    66, 2, 2, 0);
        }
        canvas.restore();
    }

    private void drawGameMessage113(Canvas canvas, String message) {
        // Mode 0 keeps a plain 16 margin. Mode 1 reserves the touch button on the left, mode 2 on
        // the right.
        float inset = controls.selectionButton == 0
                ? 16 : touchPercent * 44 / 100f + 20;
        float left = controls.selectionButton == 1 ? inset : 16;
        float right = logicalWidth - (controls.selectionButton == 2 ? inset : 16);
        float top = Math.max(38, resourcePercent * 24 / 100f + 10f);
        if (controls.controlGroups)
            top = Math.max(top, (controlGroupRows() * 32 - 2) * controlGroupScale() + 18f);
        float bottom = hud.messageBottom125(left, right, logicalWidth);
        GameMessageLayout113 layout = GameMessageLayout113.fit(hud.small, message, left, top,
                right, bottom, descriptionPercent / 100f);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(layout.left, layout.top);
        canvas.scale(layout.scale, layout.scale);
        hud.small.draw(canvas, message, 0, 0, layout.width, 0, 2, layout.lineHeight);
        canvas.restore();
    }

    private void drawCommandFeedback(Canvas canvas) {
        if (!modal.isEmpty()) return;
        NativeHud.Hit commandButton = commandHover.tooltip(hud.hits, SystemClock.uptimeMillis());
        int request = NativeBridge.value(0, 0);
        // Precedence: a live command error, then the campaign status, then "Select target" for
        // requests 1 or 4.
        String brief = !commandError.isEmpty() && clock < commandErrorUntil
                ? commandError : campaign != null && !campaign.runtimeStatus96.isEmpty()
                ? campaign.runtimeStatus96 : request == 1
                || request == 4 ? "Select target" : "";
        // Infinity leaves the tooltip unconstrained. With a brief shown, the tooltip stays 8 above
        // it.
        float reserved = Float.POSITIVE_INFINITY;
        if (!brief.isEmpty()) {
            hud.commandError(canvas, brief, logicalWidth);
            reserved = hud.commandErrorTop(brief, logicalWidth) - 8;
        }
        if (commandButton != null) {
            hud.tooltip(canvas, hud.hint(commandButton), logicalWidth,
                    commandButton.fields == null ? hud.race : NativeHud.number(commandButton.fields, 15, hud.race),
                    reserved);
        } else if (!hint.isEmpty() && clock < hintUntil) {
            hud.tooltip(canvas, hint, logicalWidth, hintSupplyRace < 0 ? hud.race : hintSupplyRace,
                    reserved);
        }
    }

    private RectF frontendBounds131() {
        float inset = FrontendViewport131.left(frontendWidth131);
        // The frontend area is a band of the 640x480 space, inset equally on both sides.
        return new RectF(inset, 0, 640 - inset, 480);
    }

    private void dimBackground134(Canvas canvas, int color) {
        paint.setColor(color);
        if (page.equals("game")) canvas.drawRect(0, 0, logicalWidth, 480, paint);
        else canvas.drawRect(frontendBounds131(), paint);
    }

    private void renderCanvas(Canvas canvas, double dt) {
        int width = canvas.getMaximumBitmapWidth();
        int height = canvas.getMaximumBitmapHeight();
        // If the maximum bitmap size changes mid-game, the world bitmap is reallocated. The old
        // contents are scaled into the new one so the next frame is not blank.
        if (width != maxBitmapWidth || height != maxBitmapHeight) {
            maxBitmapWidth = width;
            maxBitmapHeight = height;
            Bitmap previous = world;
            if (activeGame && previous != null) {
                allocateWorldBitmap();
                if (world != previous) {
                    new Canvas(world).drawBitmap(previous, null,
                            new Rect(0, 0, world.getWidth(), world.getHeight()),
                            NativeArt.PIXELS);
                }
            }
        }
        // Leave the surface transparent where the GPU draws the world beneath it.
        if (gpuWorldVisible132()) canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        else canvas.drawColor(0xff000000);
        // Letterbox the logical area. On 1920x1080 with width 640 the scale is min(3, 2.25) =
        // 2.25, with a 240 px horizontal offset.
        float scale = Math.min(canvas.getWidth() / (float) logicalWidth,
                canvas.getHeight() / 480f);
        int save = canvas.save();
        canvas.translate((canvas.getWidth() - logicalWidth * scale) / 2,
                (canvas.getHeight() - 480 * scale) / 2);
        canvas.scale(scale, scale);
        frontendWidth131 = FrontendViewport131.width(canvas.getWidth(), canvas.getHeight(),
                RemasteredArt.enabled() && !page.equals("game"));
        if (RemasteredArt.enabled() && page.equals("story")) {
            frontendWidth131 = FrontendViewport131.storyWidth(canvas.getWidth() / scale);
        }
        if (page.equals("game")) canvas.clipRect(0, 0, logicalWidth, 480);
        else canvas.clipRect(frontendBounds131());
        // Buttons and captions are rebuilt by every draw, so hit lists always match the frame just
        // drawn.
        buttons.clear();
        menuCaptions.clear();
        // This must be set before draw so menu drawing knows a modal covers it.
        menuBehindModal = !modal.isEmpty();
        try {
            draw(canvas, dt);
            flushMenuButtons();
            syncSelectionOcclusion113(false);
            drawGamepadCursor(canvas);
            if (desktopMouseActive && desktopInside) {
                boolean world = desktopPrimary.equals("world")
                        || gamepadWorld(desktopX, desktopY);
                drawPointer(canvas, desktopX, desktopY, world);
            }
        } finally {
            // Restoring in finally keeps the canvas transform balanced even if drawing throws.
            canvas.restoreToCount(save);
        }
    }
}
