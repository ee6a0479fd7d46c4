package org.welvitec.androidtest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
	private static final String KEY_SPEED = "frame-ms";
	private static final String KEY_EFFECTS = "remastered-effects";
	private static final String KEY_CUSTOM_MATCH = "custom-match-options113";
	private double frameMs;
	// 0 = CPU canvas rendering, 1 = GPU presenter.
	private int rendererMode = 0;
	/**
	 * Both start at -1 so no presenter or frame matches a surface epoch until one has been created
	 * or drawn for it.
	 */
	private int presenterEpoch132 = -1, renderedEpoch132 = -1;
	private final ControlSettings controls = new ControlSettings();
	private final GamepadControls gamepad = new GamepadControls();
	private final GamepadClick143 padClicks143 = new GamepadClick143();
	private final DesktopSettings desktopSettings = new DesktopSettings();
	private final HashMap<Integer, Integer> gamepadHeld = new HashMap<>();
	private float padX = 320f;
	private float padY = 200f;
	private int padDevice = -1;
	private int padGroup = 1;
	private String padDragPage = "", padDragModal = "", gamepadReturnModal = "";
	private final Object gate = new Object();
	private final Object surfaceGate = new Object();
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile boolean running = true, surface = false, foreground = true;
	private volatile long requested = 0;
	private volatile int physicalWidth = 640, physicalHeight = 480;
	private String activeInterfaceDirectory = "";
	private int maxBitmapWidth = 2048;
	private int maxBitmapHeight = 2048;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lobbyColorSlot = -1;
	private String page = "loading", modal = "", failure = "", hint = "", nextScenario = "",
			activeMapName112 = "";
	private boolean expansion = false, wide = false, overCamera = false, allowZoom = false, instant = false, activeGame = false;
	private float zoom = 1f, effects = 1f, music = 0.65f;
	private boolean nearbyDefenders = true;
	private String selectedProfile = "Player";
	private final ArrayList<String> profiles = new ArrayList<>();
	private String campaignProfile = "";
	private List<File> replayFiles = Collections.emptyList();
	private final List<Integer> replayPlayers = new ArrayList<>();
	private final List<Integer> replayRaces = new ArrayList<>();
	private final Map<Integer, String> replayNames = new HashMap<>();
	private String replayDetails = "";
	private String replayNotice = "";
	private final Object replayImportProgressLock = new Object();
	private String pendingReplayImportProgress = "";
	private int replayControlRevision100 = -1;
	private double speed = 42;
	private int chosenMission = -1;
	private final RectF missionViewport = new RectF(), profileViewport = new RectF();
	private String scrollingList = "";
	private boolean nearbyWifi = true;
	private String nearbyTransport = "";
	private volatile String lastNetworkDiagnostics = "No multiplayer session";
	private String nearbyStatus = "Host or join a game. Keep Bluetooth and Wi-Fi on.";
	private final LinkedHashMap<String, String> nearbyGames = new LinkedHashMap<>();
	private List<File> customMaps = new ArrayList<>();
	private List<NativeMapCatalog113.Entry> mapCatalog113 = Collections.emptyList();
	private String mapCatalogStatus113 = "";
	private List<String> mapDetailsLines = Collections.emptyList();
	private String mapDetailsWarning = "";
	private int mapDetailsLineHeight = 16;
	private final RectF mapViewport = new RectF(60, 130, 328, 240);
	private final NativeMapPreview mapPreviews = new NativeMapPreview();
	private String mapPreviewError = "";
	private MatchSetup customSetup = new MatchSetup(false), nearbySetup = new MatchSetup(true);
	private boolean nearbyExpansion = true;
	private String nearbyStage = "connection", selectedNearby = "";
	private int movingSlot = -1;
	private String profileDraft = "", profileDelete = "";
	private final SpannableStringBuilder profileInput = new SpannableStringBuilder();
	private String chatDraft = "";
	private final SpannableStringBuilder chatInput = new SpannableStringBuilder();
	private String mapImportStatus = "";
	/**
	 * Six save slots; savedSlotErrors holds the matching per-slot error text.
	 */
	private final JSONObject[] savedSlots = new JSONObject[6];
	private final String[] savedSlotErrors = new String[6];
	private String saveMode = "load", saveMessage = "";
	private String customName = "Weave", customDescription = "";
	private String customTileset = "Desert";
	private int customWidth = 64, customHeight = 64, customStarts = 4;
	private String eudOptionsReturn107 = "";
	private int customRace = 1, customBotSlot = 1;
	private int resourcePercent = 100, commandPercent = 100, groupPercent = 100, descriptionPercent = 100, touchPercent = 100;
	private int opponentRace = 1;
	private int terranAiLevel = 2, fps = 60, logicalWidth = 640;
	private int missionRace = 1, missionCode = 0, listRace = 1, listScroll = 0;
	private double clock = 0, lastTime = 0, accumulator = 0, hintUntil = 0;
	private int hintSupplyRace = -1, lastOutcome = 0, errorSeq = -1, musicIndex = 0;
	private String leaderboardWire = "";
	private final int[] leaderboardColors = new int[12];
	private String commandError = "";
	private String musicPhase = "";
	private String currentMusicPath = "";
	private final HashMap<String, Integer> musicThemeStarts = new HashMap<>();
	private final HashMap<String, Boolean> separateMusicThemes140 = new HashMap<>();
	private float speechMusicGain = 1f;
	private final ArrayList<Button> buttons = new ArrayList<>();
	private final ArrayList<JSONObject> visibleMissions = new ArrayList<>();
	private final ArrayList<NativePortrait> briefMovies = new ArrayList<>();
	private final ArrayList<StoryPage> story = new ArrayList<>();
	private int storyIndex = 0;
	private double storyTime = 0;
	private final Set<String> availableMovies = new HashSet<>();
	private final String[] tips = InterfaceTips.keys();
	private long renderedFrames = 0;
	private double totalRenderMs = 0, maxRenderMs = 0;
	private volatile String diagnostics = "Native renderer starting";
	private final MenuHotkeys menuHotkeys = new MenuHotkeys();
	private final MenuHotkeys backgroundMenuHotkeys = new MenuHotkeys();
	private final ArrayList<MenuCaption> menuCaptions = new ArrayList<>();
	private int graphicsMemoryProfile133 = -1;
	private volatile String coreDataReport139 = "Core game-file fingerprints: open diagnostics from the menu or connect to a game.\n";
	private volatile String multiplayerProblem139 = "";
	private volatile String graphicsDiagnostics136 = "Graphics cache snapshot not available yet";
	private final AtomicBoolean diagnosticsQueued136 = new AtomicBoolean();
	/**
	 * Routes game pacing to the native engine: frame time through NativeBridge.value and each step
	 * through NativeBridge.step.
	 */
	private final GamePacing97.Engine eudPacing = new GamePacing97.Engine() {
		@Override
		public int frameMs(int value) {
			return NativeBridge.value(44, value);
		}

		@Override
		public void step() {
			NativeBridge.step();
		}
	};
	private String liveNamesWire105 = "";
	private String[] liveNames105 = new String[12];
	private float menuHoverX = -1f;

	NativeSurface(MainActivity activity) {
		super(activity);
		frontendWidth131 = 640f;
		menuHoverY = -1f;
		menuLayouts = new HashMap<>();
		eudPause104 = new EudPause104();
		eudPointer105 = new EudPointer105();
		eudTouchHeld95 = new boolean[256];
		lastBriefRevision = -1;
		transmissionStart = 0;
		transmissionLength = 0;
		briefScroll = 0;
		briefManual = -1;
		mapImportMessage = "";
		gesture = "";
		placement = false;
		cameraPan = new CameraPan();
		// Desktop, touch and gamepad each get their own scroll state, all driving the same native
		// value.
		eudDesktopScroll102 = new EudScroll102(value -> NativeBridge.value(50, value));
		eudTouchScroll102 = new EudScroll102(value -> NativeBridge.value(50, value));
		eudPadScroll102 = new EudScroll102(value -> NativeBridge.value(50, value));
		commandHover = new CommandHover();
		hoverButton = -1;
		eudChat105 = new EudChat105();
		desktop = new DesktopControls();
		desktopMouseDevice = -1;
		desktopKeyboardDevice = -1;
		desktopClicks = 1;
		desktopPrimary = "";
		desktopPage = "";
		desktopModal = "";
		desktopReturnModal = "";
		this.activity = activity;
		this.files = activity.getFilesDir();
		this.gameFiles = activity.gameDataDir();
		this.replays = new NativeReplays(files);
		this.cache = new File(activity.getCacheDir(), "native-mpq");
		this.prefs = activity.getSharedPreferences("native-settings", Activity.MODE_PRIVATE);
		rendererMode = RendererSettings.read(prefs);
		controls.load(prefs);
		// Runs only when the key is absent, so the larva settings are turned into match options
		// once and later edits are kept.
		if (!prefs.contains(KEY_CUSTOM_MATCH)) {
			prefs.edit().putInt(KEY_CUSTOM_MATCH,
					MatchSetup.migrateLarvaPreferences113(
							controls.originalLarvae, controls.singleLarvaMorph)).apply();
		}
		gamepad.load(prefs);
		desktopSettings.load(prefs);
		fps = prefs.getInt("fps", 60);
		// Each size percentage is clamped to its own range, for example 100..150 here and 100..120
		// for commands.
		resourcePercent = ControlSettings.clamp(prefs.getInt("resource-percent", 100), 100, 150);
		commandPercent = ControlSettings.clamp(prefs.getInt("command-percent", 100), 100, 120);
		// Group size defaults to the command size when it has never been set.
		groupPercent = ControlSettings.clamp(prefs.getInt("group-percent", commandPercent), 75, 150);
		largeGroupIcons = prefs.getBoolean("large-group-icons", false);
		showGraphicsSwitch = prefs.getBoolean("show-graphics-switch", false);
		descriptionPercent = ControlSettings.clamp(prefs.getInt("description-percent", 100), 100, 150);
		touchPercent = ControlSettings.clamp(prefs.getInt("touch-percent", 100), 100, 150);
		// Older installs stored an integer "speed"; it is the fallback for the float frame time.
		speed = prefs.getFloat(KEY_SPEED, prefs.getInt("speed", 42));
		loadAudioSettings();
		orderLines = prefs.getBoolean("order-lines", false);
		nearbyDefenders = prefs.getBoolean("nearby-defenders", true);
		networkStats = prefs.getBoolean("network-stats", false);
		expansion = prefs.getBoolean("expansion", false);
		selectedProfile = prefs.getString("profile", "Player");
		try {
			JSONArray values = new JSONArray(prefs.getString("profiles", "[\"Player\"]"));
			// At most 32 profiles are read. A parse error partway keeps the names read so far and
			// appends "Player".
			for (int i = 0; i < Math.min(32, values.length()); i++) profiles.add(values.getString(i));
		} catch (Exception ignored) { profiles.add("Player"); }
		// An empty profile list leaves no selected profile ("").
		if (!profiles.contains(selectedProfile)) selectedProfile = profiles.isEmpty() ? "" : profiles.get(0);
		campaignProgress = new CampaignProgress(prefs.getString("campaign-progress-v1", ""), profiles);
		saveCampaignProgress();
		wide = prefs.getBoolean("wide", false);
		overCamera = prefs.getBoolean("wide-over-camera", false);
		// When "allow-zoom" is missing, the "zoom-out" value is used, defaulting to true.
		allowZoom = prefs.getBoolean("allow-zoom", prefs.getBoolean("zoom-out", true));
		// The stored zoom is passed through the zoom policy with the current allowZoom flag, not
		// used as saved.
		zoom = ZoomPolicy113.limit(allowZoom, prefs.getFloat("zoom", 1.0f));
		getHolder().addCallback(this);
		setFocusableInTouchMode(true);
		setKeepScreenOn(true);
		// Four null entries so the brief movie slots 0..3 exist and can be set by index.
		for (int i = 0; i < 4; i++) briefMovies.add(null);
		// Renderer thread with an 8 MiB stack.
		worker = new Thread(null, () -> {
			// Holding the class lock for the whole loop means a second NativeSurface's renderer
			// thread waits until any earlier instance's loop returns, so two loops never run at
			// once.
			synchronized (NativeSurface.class) {
				loop();
			}
		}, "StarDroid native renderer", 8 * 1024 * 1024);
		worker.start();
		Choreographer.getInstance().postFrameCallback(this);
	}

	void enqueue(Runnable runnable) {
		// The task is queued before the notify, so a loop woken by it always finds the task.
		tasks.add(runnable);
		synchronized (gate) {
			gate.notifyAll();
		}
	}

	private void loadGraphicsSettings() {
		smoothGraphics = prefs.getBoolean("smooth-graphics", true);
		NativeArt.setSmoothGraphics(smoothGraphics);
		enhancedEffects = prefs.getBoolean(KEY_EFFECTS, true);
		NativeBridge.setRemasteredEffects(enhancedEffects);
	}

	void rendererSettingsChanged() {
		// Reading the preference and applying it both happen inside the queued task, on the
		// renderer thread.
		enqueue(() -> setRendererMode(RendererSettings.read(prefs)));
	}

	private void setRendererMode(int mode) {
		// The mode is normalized before it is stored, so an out-of-range saved value is rewritten
		// as a valid one.
		rendererMode = RendererSettings.normalize(mode);
		RendererSettings.write(prefs, rendererMode);
		gpuFrame132 = false;
		synchronized (surfaceGate) {
			// Release only a presenter that belongs to the current surface; a stale one is closed
			// later by ensurePresenter132.
			if (rendererMode == 0 && surface && presenter132 != null
					&& presenterEpoch132 == surfaceEpoch132) {
				// Release the GPU world resources when switching back to CPU rendering.
				try {
					presenter132.releaseWorld();
				} catch (RuntimeException | OutOfMemoryError e) {
					AppDiagnostics.recordFailure("GPU renderer cleanup", e);
					closePresenter132();
					// A failed release marks this surface as canvas-only, so ensurePresenter132
					// will not try GPU again until the surface epoch changes.
					legacySurface132 = true;
				}
			}
			// GPU was selected for a surface that already failed EGL, so fall back right away and
			// tell the user.
			if (rendererMode == 1 && legacySurface132 && surface
					&& presenterEpoch132 == surfaceEpoch132) {
				rendererFailure132("The current display surface cannot use EGL.");
			}
		}
	}

	private void rendererFailure132(String detail) {
		gpuFrame132 = false;
		// gpuFrame132 is cleared in every mode, but the preference and the user notice change only
		// when GPU mode was selected. Repeated failures therefore notify once.
		if (rendererMode != 1) return;
		rendererMode = 0;
		RendererSettings.write(prefs, rendererMode);
		AppDiagnostics.recordFailure("GPU renderer", new IllegalStateException(detail));
		activity.rendererUnavailable("GPU rendering is unavailable on this device. Using CPU rendering.");
	}

	private void renderWorld132(Bitmap image, int option, double time) {
		synchronized (surfaceGate) {
			gpuFrame132 = false;
			// Records which surface epoch this frame was drawn for, on the GPU and CPU paths
			// alike.
			renderedEpoch132 = surfaceEpoch132;
			// Any mismatch, including a presenter left over from an earlier surface, sends the
			// frame to the bitmap path.
			if (rendererMode != 1 || !surface
					|| presenter132 == null || presenterEpoch132 != surfaceEpoch132) {
				NativeBridge.frame(image, option, time);
				return;
			}
			// Making the context current can fail when the surface is gone. The surface is then
			// marked legacy so it is not retried, and this frame is still drawn on the CPU.
			try {
				presenter132.makeCurrent();
			} catch (RuntimeException | OutOfMemoryError e) {
				AppDiagnostics.recordFailure("GPU display activation", e);
				closePresenter132();
				legacySurface132 = true;
				rendererFailure132(e.toString());
				NativeBridge.frame(image, option, time);
				return;
			}
			gpuFrame132 = GpuPresenter132.frame(option, time);
			if (!gpuFrame132) {
				String error = GpuPresenter132.takeRendererError();
				// A false return with no error text only falls back for this frame; a reported
				// error also switches the saved mode to CPU.
				if (error != null && !error.isEmpty()) rendererFailure132(error);
				// The fallback frame passes 0 as the option, not the caller's option.
				NativeBridge.frame(image, 0, time);
			}
		}
	}

	/**
	 * The world counts as drawn on the GPU only for a successful GPU frame on the current
	 * surface's presenter during an active game on the game page.
	 */
	private boolean gpuWorldVisible132() {
		return gpuFrame132 && rendererMode == 1 && surface
				&& presenter132 != null && presenterEpoch132 == surfaceEpoch132 && activeGame
				&& page.equals("game");
	}

	private void closePresenter132() {
		GpuPresenter132 old = presenter132;
		// The field is cleared before close() so a throwing close never leaves a half-closed
		// presenter in use.
		presenter132 = null;
		gpuFrame132 = false;
		if (old != null) try { old.close(); }
			catch (RuntimeException | OutOfMemoryError e) {
				AppDiagnostics.recordFailure("GPU display cleanup", e);
			}
		LegacyCanvas132 canvas = legacyCanvas132;
		legacyCanvas132 = null;
		if (canvas != null) try { canvas.close(); }
			catch (RuntimeException | OutOfMemoryError e) {
				AppDiagnostics.recordFailure("Canvas display cleanup", e);
			}
	}

	private void ensurePresenter132() {
		if (!surface) return;
		// A new surface epoch means the presenter belongs to a dead surface: close it, adopt the
		// new epoch and clear the legacy flag so the new surface gets one fresh GPU attempt.
		if (presenterEpoch132 != surfaceEpoch132) { closePresenter132(); presenterEpoch132 = surfaceEpoch132; legacySurface132 = false; }
		if (presenter132 != null || legacySurface132) return;
		// Try once per surface; on failure this surface stays on the bitmap canvas.
		try {
			// The presenter is sized to the physical surface size last recorded in physicalWidth
			// and physicalHeight.
			presenter132 = new GpuPresenter132(getHolder().getSurface(), physicalWidth, physicalHeight);
		} catch (RuntimeException | OutOfMemoryError e) {
			legacySurface132 = true;
			AppDiagnostics.recordFailure("GPU display initialization", e);
			rendererFailure132(e.toString());
		}
	}
}
