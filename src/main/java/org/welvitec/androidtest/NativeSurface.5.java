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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements
	SurfaceHolder.Callback, Choreographer.FrameCallback {
    private Bitmap world;
    private Paint paint;
    private String page;
    private String modal;
    private boolean startupTips;
    private boolean expansion;
    private boolean replayExpansion;
    private boolean replayReturnExpansion;
    private NativeArt art;
    private NativeGlue glue;
    private Runnable pendingScreen;
    private boolean activeGame;
    private boolean replayGame;
    private NativeHud hud;
    private NativeCampaign campaign;
    private JSONObject currentMission;
    private NativeResults results;
    private float music;
    private List<File> replayFiles;
    private File selectedReplay;
    private boolean replayValid;
    private String replayDetails;
    private float replayOffset;
    private long replayBrowserGeneration;
    private final List<Integer> replayPlayers;
    private final List<Integer> replayRaces;
    private final Map<Integer, String> replayNames;
    private NativeArt.Font replayLargeSource;
    private NativeArt.Font replayLargeGreen;
    private NativeArt.Font replaySmallSource;
    private NativeArt.Font replaySmallGreen;
    private Bitmap replayThumbnail;
    private boolean replayPreviewUnavailable;
    private boolean replayMapSettings;
    private int replayRecordedPlayer;
    private boolean replaySeeking;
    private long replaySaveRequest;
    private NativeResults replaySaveScreen;
    private Runnable replayAcknowledgement;
    private String replayNotice;
    private boolean replayImportProgressShown;
    private boolean replayImportProgressQueued;
    private String pendingReplayImportProgress;
    private final Object replayImportProgressLock;
    private boolean replayMapControls105;
    private boolean instant;
    private final NativeMapPreview mapPreviews;
    private final MainActivity activity;
    private final NativeReplays replays;
    private final ArrayList<Button> buttons;
    private int logicalWidth;
    private volatile boolean multiplayerGame;
    private boolean multiplayerSaves;
    private int missionRace;
    private int missionCode;
    private int lastOutcome;
    private int errorSeq;
    private String commandError;
    private double clock;
    private double lastTime;
    private double accumulator;
    private long downAt;
    private File activeMapSource;
    private File playingReplay;
    private int replayControlRevision100;

    private static final class Button {
	String page;
	String modal;
	RectF rect;
	Runnable action;
	Runnable longAction;
	boolean enabled;
	int key;
	Consumer<Float> slider;
	boolean vertical;
	boolean placementButton;
	boolean graphicsSwitch;
	boolean controlGroup;
	Button(RectF rect, Runnable action, boolean enabled) { this.rect = rect; this.action = action; this.enabled = enabled; }
    }

    /**
     * Clears every field tied to the previous selection before parsing, so a replay that fails to
     * parse leaves no stale players, details or thumbnail behind. The old thumbnail is recycled
     * because it is replaced here.
     */
    private void selectReplay(File file) {
	if (replayThumbnail != null) replayThumbnail.recycle();
	replayThumbnail = null;
	replayPreviewUnavailable = false;
	selectedReplay = file;
	replayDetails = "";
	replayValid = false;
	replayPlayers.clear();
	replayRaces.clear();
	replayNames.clear();
	replayMapSettings = false;
	replayRecordedPlayer = 0;
	replayNotice = "";
	if (file == null) return;
	try {
	    byte[] replay = replays.read(file);
	    String[] info = GameLanguage.decode(
		NativeBridge.replayInfo(replay)).split("\n");
	    // Header fields are tab-separated, and the -1 limit keeps empty trailing fields so the
	    // field indexes stay fixed. Field 0 is a frame count and field 1 is the expansion flag.
	    String[] header = info[0].split("\t", -1);
	    replayExpansion = "1".equals(header[1]);
	    replayMapSettings = header.length > 5 && "1".equals(header[5]);
	    replayDetails = header[3] + "\n" +
		(replayExpansion ? "Brood War" : "StarCraft") + "\n" +
		replayTime(Integer.parseInt(header[0]));
	    for (int i = 1; i < info.length; i++) {
		String[] player = info[i].split("\t", -1);
		int id = Integer.parseInt(player[0]);
		int race = Integer.parseInt(player[1]);
		replayPlayers.add(id);
		replayRaces.add(race);
		replayNames.put(id, player[2]);
		replayDetails += "\n" + player[2] + " · " +
		    (race < 3 ? MatchSetup.RACES[race] : PortText.text("Neutral"));
	    }
	    // The recorded player comes from field 6 when present, otherwise the first listed player,
	    // otherwise 0. Anything outside 0..7 rejects the replay.
	    replayRecordedPlayer = header.length > 6 ? Integer.parseInt(header[6])
		: replayPlayers.isEmpty() ? 0 : replayPlayers.get(0);
	    if (replayRecordedPlayer < 0 || replayRecordedPlayer >= 8)
		throw new IOException("Invalid replay player");
	    // Set only after the whole header and player list parsed, so OK stays disabled for any
	    // replay that threw above.
	    replayValid = true;
	    try {
		replayThumbnail = mapPreviews.create(
		    NativeBridge.replayScenario(replay));
	    } catch (Exception preview) {
		replayPreviewUnavailable = true;
	    }
	} catch (Exception e) {
	    replayMessage(e.getMessage());
	}
    }

    /**
     * Converts frames to m:ss at 24 frames per second, e.g. frame 3000 gives 125 s, shown as
     * "2:05". Negative frames show as "0:00".
     */
    private static String replayTime(int frame) {
	int total = Math.max(0, frame) / 24;
	return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    private void drawReplayBrowser(Canvas canvas) {
	if (glue == null) { drawMenuUnavailable(canvas, this::showCampaign); return; }
	if (glue.exiting || glue.elapsed < 670) return;
	uiLine(canvas, "Load Replay", glue.large, 40, 66, 290, 22,
	    0, 2);
	RectF list = replayListBounds();
	float width = list.right - 20;
	// Clamps the scroll offset on every draw, since the list can shrink after a delete or refresh.
	replayOffset = Math.max(0, Math.min(replayOffset, replayMaxOffset()));
	canvas.save();
	canvas.clipRect(list.left, list.top, width, list.bottom);
	if (replayFiles.isEmpty())
	    glue.small.draw(canvas, "No saved replays", list.left + 4, list.top + 8,
		(int) (width - list.left - 8), 0, 2, 0);
	// Rows are 22 high. Drawing starts at the first row the offset reaches and stops once a row's
	// top falls below the list.
	for (int i = Math.max(0, (int) (replayOffset / 22));
	     i < replayFiles.size() && i * 22 - replayOffset < list.height(); i++) {
	    File file = replayFiles.get(i);
	    float y = list.top + i * 22 - replayOffset;
	    String label = NativeReplays.label(file);
	    uiLine(canvas, label, glue.small, list.left + 4, y, (int) (width - list.left - 8), 22,
		0, file.equals(selectedReplay) ? 4 : 2);
	    // The touch area is clipped to the list, so a half-visible row cannot be tapped outside
	    // it.
	    add(new RectF(list.left, Math.max(list.top, y), width,
		    Math.min(list.bottom, y + 22)), () -> selectReplay(file), true);
	}
	canvas.restore();
	drawReplayScrollbar(canvas, list);
	if (glue.name.equals("gluload")) {
	    // Fall back to a drawn panel when the original art cannot be shown.
	    try {
		RemasteredArt.draw(canvas, art.pcx("glue/load/pinfo.pcx", true, -1).image, 388, 55,
		    NativeArt.PIXELS);
	    } catch (Exception e) {
		replayPanel(canvas, 390, 104, 218, 250);
	    }
	    drawReplayDetails(canvas, 404, 112, 190, 224);
	} else drawReplayDetails(canvas, 410, 58, 190, 244);
	replayActionButton(canvas, "Import Replay", 44, 332, 164, 22,
	    () -> activity.runOnUiThread(activity::pickReplay), true);
	replayActionButton(canvas, "Export", 218, 332, 136, 22, () -> {
	    try {
		byte[] replay = replays.read(selectedReplay);
		// Captures the browser generation now, so the export result can be matched to the browser
		// that asked for it.
		long request = replayBrowserGeneration;
		activity.runOnUiThread(() -> activity.saveReplay(
		    replay, this, request));
	    } catch (Exception e) {
		replayMessage("Replay could not be saved: " + e.getMessage());
	    }
	}, selectedReplay != null);
	replayButton(canvas, "Delete", 98, 419, 164, 22, () -> modal = "replay-delete",
	    selectedReplay != null);
	replayMenuAction(canvas, glue.name.equals("gluload") ? 4 : 12, "OK",
	    this::openSelectedReplay, replayValid);
	replayMenuAction(canvas, glue.name.equals("gluload") ? 5 : 13, "Cancel",
	    () -> navigate(this::showCampaign), true);
    }

    private void openSelectedReplay() {
	if (replayValid && selectedReplay != null) {
	    // Copies the file before the deferred navigation so a later selection change cannot alter
	    // which replay starts.
	    File replay = selectedReplay;
	    navigate(() -> startReplay(replay));
	}
    }

    private void drawReplayDetails(Canvas canvas, int x, int y, int width, int height) {
	canvas.save();
	canvas.clipRect(x, y, x + width, y + height);
	if (replayValid) {
	    paint.setColor(0xFF05080C); canvas.drawRect(x + (width - 96) / 2f, y,
		x + (width + 96) / 2f, y + 96, paint);
	    if (replayThumbnail != null) {
		// Fits the thumbnail into the 96x96 box, keeping its aspect ratio and centring it. For
		// example, 128x64 scales by 0.75 to 96x48, with a 24 px gap above.
		float scale = Math.min(96f / replayThumbnail.getWidth(),
		    96f / replayThumbnail.getHeight());
		float drawnWidth = replayThumbnail.getWidth() * scale;
		float drawnHeight = replayThumbnail.getHeight() * scale;
		RemasteredArt.draw(canvas, replayThumbnail, null, new RectF(
		    x + (width - drawnWidth) / 2f,
		    y + (96f - drawnHeight) / 2f,
		    x + (width + drawnWidth) / 2f,
		    y + (96f + drawnHeight) / 2f),
		    NativeArt.mapPreviewPaint136());
	    } else if (replayPreviewUnavailable)
		uiLine(canvas, "Preview unavailable", glue.small, x, y + 38,
		    width, 20, 1, 2);
	    // The text starts below the 96 px preview plus an 8 px gap.
	    y += 104;
	    height -= 104;
	}
	String[] lines = replayDetails.split("\n");
	NativeArt.Font font = glue.small;
	int spacing = 14;
	// When the lines overflow at 14 px spacing, switches to the tiny font. Spacing becomes height
	// divided by the line count, capped at 12 and never under the font height.
	if (lines.length * spacing > height) {
	    font = glue.tiny;
	    spacing = Math.max(font.height, Math.min(12, height / Math.max(1, lines.length)));
	}
	for (int i = 0; i < lines.length; i++) {
	    int py = i * spacing;
	    if (py >= height) break;
	    uiLine(canvas, lines[i], font, x, y + py,
		width, spacing, 0, 2);
	}
	canvas.restore();
    }

    private void drawReplayScrollbar(Canvas canvas, RectF list) {
	float x = list.right - 18;
	float maximum = replayMaxOffset();
	int height = Math.round(list.height());
	glue.scrollbar(canvas, x, list.top, height, maximum == 0 ? 0 : replayOffset / maximum);
	add(new RectF(x - 2, list.top, list.right, list.top + 16),
	    () -> replayOffset = Math.max(0, replayOffset - 22), maximum > 0);
	add(new RectF(x - 2, list.bottom - 16, list.right, list.bottom),
	    () -> replayOffset = Math.min(replayMaxOffset(), replayOffset + 22), maximum > 0);
	Button slider = new Button(new RectF(x - 2, list.top + 16, list.right, list.bottom - 16),
	    () -> {}, maximum > 0);
	slider.vertical = true;
	// The arrow hit areas at each end are 16 high, and the rest of the track, less 46, is the
	// thumb travel.
	int travel = height - 46;
	long[] dragPointer = { Long.MIN_VALUE };
	float[] dragThumbOffset = { 0 };
	slider.slider = value -> {
	    float dragMaximum = replayMaxOffset();
	    float local = value * slider.rect.height() - 7;
	    // A new downAt means a new touch. If it lands within 7 of the thumb, the grab offset is
	    // kept so the thumb does not jump under the finger.
	    if (dragPointer[0] != downAt) {
		dragPointer[0] = downAt;
		float thumb = dragMaximum > 0
		    ? replayOffset / dragMaximum * travel : 0;
		dragThumbOffset[0] = Math.abs(local - thumb) <= 7 ? local - thumb : 0;
	    }
	    replayOffset = Math.max(0, Math.min(dragMaximum,
		(local - dragThumbOffset[0]) / travel * dragMaximum));
	};
	buttons.add(slider);
    }

    private NativeArt.Font replayFont(boolean large) {
	NativeArt.Font source = page.equals("results") && results != null
	    ? large ? results.large : results.small
	    : page.equals("game") && hud != null
	    ? large ? hud.menuLarge : hud.menuSmall
	    : glue == null ? null : large ? glue.large : glue.small;
	if (source == null) return null;
	if (large) {
	    // The green variant is rebuilt only when the source font object changes, which happens
	    // between results, game and menu screens.
	    if (replayLargeSource != source) {
		replayLargeSource = source;
		replayLargeGreen = source.withShadedColor(0xFF76B948);
	    }
	    return replayLargeGreen;
	}
	if (replaySmallSource != source) {
	    replaySmallSource = source;
	    replaySmallGreen = source.withShadedColor(0xFF76B948);
	}
	return replaySmallGreen;
    }

    private void replayPanel(Canvas canvas, float x, float y, int w, int h) {
	paint.setColor(0xFF000000); canvas.drawRect(x, y, x + w, y + h, paint);
	redBorder(canvas, x, y, w, h, false);
	redBorder(canvas, x + 3, y + 3, w - 6, h - 6, false);
    }

    private void replayMessage(String message) {
	replayNotice = message == null ? "" : message;
	modal = "replay-notice";
	// Cancels the touch in progress so it cannot act on the dialog that just opened.
	cancelGesture();
    }

    private boolean drawReplayDialog(Canvas canvas) {
	boolean delete = modal.equals("replay-delete");
	boolean notice = modal.equals("replay-notice");
	// Returns false so the caller can draw other modals when this is not a replay dialog.
	if (!delete && !notice) return false;
	int width = 416, height = 222;
	float x = (logicalWidth - width) / 2f, y = 126;
	dimBackground134(canvas, 0x98000000);
	replayPanel(canvas, x, y, width, height);
	NativeArt.Font title = replayFont(true), text = replayFont(false);
	if (delete && title != null) uiLine(canvas, "Delete replay?", title, x + 16,
	    y + 16, width - 32, 26, 1, 2);
	String body = delete ? selectedReplay == null ? ""
	    : NativeReplays.label(selectedReplay) : replayNotice;
	canvas.save();
	canvas.clipRect(x + 28, y + 52, x + width - 28, y + 136);
	// A notice uses the title font unless it would wrap past 4 lines. The delete prompt always
	// uses the small font.
	NativeArt.Font bodyFont = delete ? text : title != null
	    && title.lines(body, width - 56).size() > 4 ? text : title;
	if (bodyFont != null) bodyFont.draw(canvas, body, x + 28, y + 52, width - 56,
	    delete ? 0 : 1, 2, 20);
	else fallback(canvas, body, x + 28, y + 52, 14, 0xFFC5CCE3);
	canvas.restore();
	if (delete) {
	    replayButton(canvas, "Delete", x + 28, y + 156, 160, 28, () -> {
		try { replays.delete(selectedReplay); modal = ""; refreshReplays(); }
		catch (Exception e) { replayMessage(e.getMessage()); }
	    }, selectedReplay != null);
	    replayButton(canvas, "Cancel", x + width - 188, y + 156, 160, 28,
		() -> modal = "", true);
	} else replayButton(canvas, "OK", x + (width - 160) / 2, y + 156, 160, 28,
	    () -> modal = "", true);
	return true;
    }

    void replayImportProgress(String message) {
	// Progress updates are merged: only one task is queued at a time, and it shows the latest
	// message when it runs.
	synchronized(replayImportProgressLock) {
	    pendingReplayImportProgress = message == null ? "Importing replays..." : message;
	    if (replayImportProgressQueued) return;
	    replayImportProgressQueued = true;
	}
	enqueue(() -> {
	    String messageSnapshot;
	    synchronized(replayImportProgressLock) {
		messageSnapshot = pendingReplayImportProgress;
		replayImportProgressQueued = false;
	    }
	    if (!page.equals("replays")) return;
	    if (modal.equals("replay-notice")) {
		replayNotice = messageSnapshot;
		replayImportProgressShown = true;
	    } else if (modal.isEmpty() && !replayImportProgressShown) {
		replayImportProgressShown = true;
		replayMessage(messageSnapshot);
	    }
	});
    }

    void replayImported(String summary) {
	enqueue(() -> {
	    // Resets the flag even off the browser, so the next import can open its progress notice
	    // again.
	    replayImportProgressShown = false;
	    if (!page.equals("replays")) return;
	    refreshReplays();
	    if (summary != null) replayMessage(summary);
	});
    }

    private void saveCurrentReplay() {
	try {
	    byte[] replay = NativeBridge.replay();
	    replaySaveScreen = results;
	    // Each save gets a new request number, so replayRecorded drops results from an earlier
	    // save.
	    long request = ++replaySaveRequest;
	    activity.runOnUiThread(() -> activity.recordReplay(
		replay, this, request));
	} catch (Exception e) {
	    replayMessage("Replay could not be saved: " + e.getMessage());
	}
    }

    void replayRecorded(long request, String summary) {
	enqueue(() -> {
	    // Ignored unless it matches the latest request and the same results screen is still
	    // showing.
	    if (request != replaySaveRequest || !page.equals("results") ||
		    results != replaySaveScreen) return;
	    NativeResults screen = replaySaveScreen;
	    // Deferred, not shown at once, so it waits until no other modal is open.
	    replayAcknowledgement = () -> {
		if (page.equals("results") && results == screen)
		    replayMessage(summary);
	    };
	});
    }

    void replayExported(long request, String summary) {
	enqueue(() -> replayAcknowledgement = () -> {
	    // Checked when the acknowledgement runs rather than when it is queued, so leaving the
	    // browser in between suppresses it.
	    if (page.equals("replays") && request == replayBrowserGeneration)
		replayMessage(summary);
	});
    }

    private void presentReplayAcknowledgement() {
	if (replayAcknowledgement == null || !modal.isEmpty()) return;
	Runnable action = replayAcknowledgement;
	// Cleared before running so it fires only once, even if the action sets a new one.
	replayAcknowledgement = null;
	action.run();
    }

    private void startReplay(File replay) {
	if (replay == null) return;
	try {
	    // Reads the bytes before reselecting, so a read failure goes to the catch and returns to
	    // the browser with a message.
	    byte[] bytes = replays.read(replay);
	    selectReplay(replay);
	    if (!replayValid) return;
	    // Saves the menu expansion only when leaving normal play. Starting one replay from another
	    // keeps the original value.
	    if (!replayGame) replayReturnExpansion = expansion;
	    closeGlue(); closeNearby(); closeBriefMovies();
	    if (hud != null) { hud.close(); hud = null; }
	    NativeBridge.replayOpen(bytes); replayGame = true; replayMapControls105 = false;
	    activeGame = true; replayControlRevision100 = -1; replaySeeking = false;
	    playingReplay = replay; expansion = replayExpansion; campaign = null;
	    currentMission = null; missionCode = 0;
	    if (replayMapSettings) { campaign = new NativeCampaign(
		NativeBridge.replayScenario(bytes), replayRecordedPlayer, true);
		campaign.enterReplay(); }
	    int index = replayPlayers.indexOf(replayRecordedPlayer);
	    // Falls back to race 1 when the recorded player is not listed or has a race above 2.
	    missionRace = index < 0 ? 1 : replayRaces.get(index);
	    if (missionRace > 2) missionRace = 1; multiplayerGame = false; multiplayerSaves = false;
	    lastOutcome = 0; errorSeq = -1; commandError = ""; releaseSavedMap();
	    activeMapSource = null; hud = createHud(missionRace); page = "game"; modal = "";
	    startupTips = false; instant = false; resizeWorld(); syncControls();
	    renderWorld132(world, 0, clock);
	    NativeBridge.sound(null, 62, false); music("game");
	    accumulator = 0; lastTime = 0; cancelGesture();
	} catch (Exception e) { showReplays(); replayMessage(e.getMessage()); }
    }

    private void replayMenuAction(Canvas canvas, int field, String fallback,
	    Runnable action, boolean enabled) {
	NativeArt.Widget widget = glue.layout.get(field);
	if (widget == null || !glue.labelVisible(field)) return;
	// Not ready while a screen change is pending, so a second tap cannot navigate twice; the label
	// still draws as enabled.
	boolean ready = enabled && action != null && pendingScreen == null;
	queueMenuButtonVisual(widget.hit(), action, ready,
	    enabled && action != null,
	    MenuLabels.forWidget(glue.name, field, widget, fallback),
	    text -> glue.labelCaption(canvas, field, text,
	        enabled && action != null));
    }

    private void replayButton(Canvas canvas, String label, float x, float y, int w, int h,
	    Runnable action, boolean enabled) {
	replayButton(canvas, label, x, y, w, h, action, enabled, true);
    }

    private void replayActionButton(Canvas canvas, String label, float x, float y,
	    int w, int h, Runnable action, boolean enabled) {
	replayButton(canvas, label, x, y, w, h, action, enabled, false);
    }
}
