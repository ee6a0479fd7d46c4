package org.welvitec.androidtest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A SurfaceView that gets surface lifecycle calls through SurfaceHolder.Callback and per-frame
 * calls through Choreographer.FrameCallback. Only the volatile fields, the task queue and the
 * atomic flag are built for access from more than one thread. Volatile makes single reads and
 * writes visible to other threads, but a read followed by a write is still not atomic.
 *
 * Draws the menus, dialogs and in-game overlays onto the surface. Every draw pass rebuilds the
 * buttons list, so hit areas always match what was drawn last.
 *
 * Custom-drawn game and menu surface. Taps hit the Button rectangles registered while drawing, so
 * the list holds only what the most recent frame drew.
 *
 * Draws the UI and routes touch input. The gesture string holds the touch in progress: "" for
 * none, or "tap", "pan", "box", "aim", "place", "pinch", "button", "brief", "mini", "command" or
 * "list".
 */
final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {

  /**
   * A touchable region of the frontend or HUD together with what it triggers.
   *
   * One tap target. slider is set only for slider tracks and then takes the drag in place of
   * action.
   *
   * A key of 0 means the button has no hotkey.
   */
  private static final class Button {
    /**
     * The constructor sets only rect, action and enabled. These other fields keep the Java
     * defaults (false, 0 or null) until whoever builds the button assigns them.
     */
    boolean controlGroup;
    boolean graphicsSwitch;
    int key;
    Runnable longAction;
    String modal;
    String page;
    boolean placementButton;
    Consumer<Float> slider;
    boolean vertical;
    RectF rect;
    Runnable action;
    boolean enabled;

    /**
     * The RectF is stored by reference, not copied, so later changes to that rectangle move or
     * resize the button's hit area.
     */
    Button(RectF rect, Runnable action, boolean enabled) {
      this.rect = rect;
      this.action = action;
      this.enabled = enabled;
    }
  }

  /**
   * Mutable per-page holder. Every field except duration starts as null or false.
   */
  private static final class StoryPage {
    /**
     * Starts at 5000 and keeps that value unless a page assigns its own.
     *
     * Default display time for a page.
     *
     * Display time in milliseconds. The layout and caption137 fields are lazily built caches.
     */
    int duration = 5000;
    String text;
    NativeArt.PCX sourceBackground;
    NativeArt.Font sourceFont;
    NativeArt.Font font;
    Bitmap background;
    String backgroundPath;
    boolean lower;
    StoryLayout layout;
    RemasteredStory.Caption caption137;
  }

  /**
   * Every field is final, so a caption cannot be pointed at a different button, entry or drawer
   * after construction. The Button it refers to can still change.
   */
  private static final class MenuCaption {
    final Button button;
    final MenuHotkeys.Entry entry;
    final boolean highlight;
    final boolean navigation;
    final Consumer<String> draw;

    /**
     * Arguments are stored as given, without null checks.
     */
    MenuCaption(Button button, MenuHotkeys.Entry entry, boolean highlight, boolean navigation,
        Consumer<String> draw) {
      this.button = button;
      this.entry = entry;
      this.highlight = highlight;
      this.navigation = navigation;
      this.draw = draw;
    }
  }

  private String activeHd2Directory;
  private File activeMapSource;
  private NativeArt art;
  private NativeAudio audio;
  private double briefDrawTime;
  private double briefManualUntil;
  private NativeCampaign campaign;
  /**
   * Written on the enqueue path but read by the IME callbacks on the UI thread, so both must be
   * volatile.
   */
  private volatile boolean chatEditing, profileEditing;
  private NativeArt.Movie cinematic;
  private CinematicSubtitles150 subtitles150 = CinematicSubtitles150.EMPTY;
  private Runnable cinematicDone;
  private double cinematicStart;
  private double commandErrorUntil;
  private JSONObject commandMaps;
  private boolean coreDataScanned139;
  private JSONObject coreDataSnapshot139;
  private JSONObject currentMission;
  private boolean currentMusicExpansion;
  private File customMap;
  private NativeMapInfo customMapInfo;
  private byte[] customMapScenario107;
  private boolean desktopCtrl;
  private long desktopDownAt;
  private NativeHud.Hit desktopHudHit;
  private boolean desktopInside;
  private long desktopLastClickAt;
  private float desktopLastClickX;
  private float desktopLastClickY;
  private boolean desktopMouseActive;
  private int desktopNativeButtons;
  private boolean desktopShift;
  private boolean desktopTextEditing;
  private float desktopX;
  private float desktopY;
  private long diagnosticsAt;
  private long diagnosticsFrames;
  private double displayFps;
  private long downAt;
  private float downX;
  private float downY;
  private double drawMs;
  private double drawWindowMs;
  private boolean eudAllKeys95;
  private EudInput95 eudInput95;
  private int eudKeyPage95;
  private boolean eudOptionsRoom107;
  private MatchSetup eudOptionsSetup107;
  private double frameMs;
  private double frameWindowMs;
  private int gamepadBinding;
  private NativeGlue glue;
  private boolean gpuFrame132;
  private volatile long graphicsDiagnosticsAt136;
  private boolean graphicsSwitchDragging;
  private boolean graphicsSwitchPreview;
  private NativeHud hud;
  private boolean importingMaps;
  private File inspectedMap107;
  private boolean interruptedPlacement136;
  private long lastTapAt;
  private float lastTapX;
  private float lastTapY;
  private float lastX;
  private float lastY;
  private UmsLeaderboard leaderboard;
  private NativeHud leaderboardHud;
  private LegacyCanvas132 legacyCanvas132;
  private boolean legacySurface132;
  private long listMoveTime;
  private float listStart;
  private float listVelocity;
  private Charset liveNamesCharset106;
  private boolean lobbyColorRoom;
  private MatchSetup lobbyColorSetup;
  private float lobbyColorX;
  private float lobbyColorY;
  private int[] lobbyColors;
  private boolean mapCatalogBusy113;
  private NativeMapCatalog113.DeleteRequest mapDelete113;
  private NativeArt.Font mapDetailsFont;
  private float mapDetailsOffset;
  private String mapDetailsText;
  private int mapDetailsTextWidth;
  private int mapFilter113;
  private MapImportState.Snapshot mapImport;
  private float mapOffset;
  private int mapSort113;
  private Bitmap mapThumbnail;
  private boolean matchOptionsRoom113;
  private MatchSetup matchOptionsSetup113;
  private boolean menuBehindModal;
  private float missionOffset;
  private JSONArray missions;
  private volatile boolean multiplayerGame;
  private boolean multiplayerSaves;
  private boolean multiplayerSetup;
  private int musicThemeBoundary;
  private boolean muted;
  private RoomMatch nearby;
  private int nearbyGeneration;
  private int nearbyPage;
  private volatile NativeNearby nearbyRadio;
  private byte[] nearbyResume;
  private boolean nearbyResuming;
  private boolean oneShotSelect;
  private boolean padActive;
  private boolean padArrowChecked;
  private int[] padArrowX;
  private int[] padArrowY;
  private Bitmap[] padArrows;
  private float padCameraX;
  private float padCameraY;
  private long padClickAt;
  private Bitmap padCursor;
  private float padHatX;
  private float padHatY;
  private boolean padNativeDrag;
  private float padPointerX;
  private float padPointerY;
  private boolean padPrecision;
  private boolean padTouchDrag;
  private int pendingSaveSlot;
  private Runnable pendingScreen;
  private float pinchDistance;
  private float pinchZoom;
  private int placeX;
  private int placeY;
  private RectF placementButtonRow;
  private File playingReplay;
  private GpuPresenter132 presenter132;
  private Button pressed;
  private float profileOffset;
  private int profileScroll;
  private boolean registryForMultiplayer;
  private RemasteredStory remasteredStory;
  private Runnable replayAcknowledgement;
  private long replayBrowserGeneration;
  private boolean replayExpansion;
  private boolean replayGame;
  private boolean replayImportProgressQueued;
  private boolean replayImportProgressShown;
  private NativeArt.Font replayLargeGreen;
  private NativeArt.Font replayLargeSource;
  private boolean replayMapControls105;
  private boolean replayMapSettings;
  private float replayOffset;
  private boolean replayPreviewUnavailable;
  private int replayRecordedPlayer;
  private boolean replayReturnExpansion;
  private long replaySaveRequest;
  private NativeResults replaySaveScreen;
  private boolean replaySeeking;
  private NativeArt.Font replaySmallGreen;
  private NativeArt.Font replaySmallSource;
  private Bitmap replayThumbnail;
  private boolean replayValid;
  private NativeResults results;
  private File selectedReplay;
  private int[] selectionMask113;
  private NativeHud selectionMaskHud113;
  private boolean slideLocked;
  private boolean smoothGraphics;
  private boolean startupTips;
  private Runnable storyContinuation;
  private int surfaceEpoch132;
  private boolean targeting;
  private int tipIndex;
  private Bitmap titleArtwork;
  private Bitmap world;
  private int worldHeight;
  private int worldWidth;
  private String preparedHd2Directory = "";
  /**
   * Starts true, unlike the other boolean settings, which start false.
   */
  private boolean enhancedEffects = true;
  private float frontendWidth131;
  private float menuHoverY;
  private final Map<String, NativeArt.Dialog> menuLayouts;
  private final EudPause104 eudPause104;
  private final EudPointer105 eudPointer105;
  /**
   * Final only fixes which array is used; individual flags can still change.
   */
  private final boolean[] eudTouchHeld95;
  private int lastBriefRevision;
  private double transmissionStart;
  private double transmissionLength;
  private float briefScroll;
  private float briefManual;
  private String mapImportMessage;
  private String gesture;
  private boolean placement;
  private final CameraPan cameraPan;
  private final EudScroll102 eudDesktopScroll102;
  private final EudScroll102 eudTouchScroll102;
  private final EudScroll102 eudPadScroll102;
  private final CommandHover commandHover;
  private int hoverButton;
  private final EudChat105 eudChat105;
  private final DesktopControls desktop;
  private int desktopMouseDevice;
  private int desktopKeyboardDevice;
  private int desktopClicks;
  private String desktopPrimary;
  private String desktopPage;
  private String desktopModal;
  private String desktopReturnModal;
  private final MainActivity activity;
  private final File files;
  private final File gameFiles;
  private final NativeReplays replays;
  private final File cache;
  private final SharedPreferences prefs;
  private boolean largeGroupIcons;
  private boolean showGraphicsSwitch;
  private boolean orderLines;
  private boolean networkStats;
  private final CampaignProgress campaignProgress;
  private Thread worker;

	private static final String KEY_SPEED = "frame-ms";
	private static final String KEY_EFFECTS = "remastered-effects";
	private static final String KEY_CUSTOM_MATCH = "custom-match-options113";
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
	private final GamepadOverlay padOverlay = new GamepadOverlay();
	private final DesktopSettings desktopSettings = new DesktopSettings();
	private final HashMap<Integer, Integer> gamepadHeld = new HashMap<>();
	private float padX = 320f;
	private float padY = 200f;
	private int padDevice = -1;
	private int padGroup = 1;
	private String padDragPage = "", padDragModal = "", gamepadReturnModal = "";
	/**
	 * Both lock objects are final, so every synchronized block on one of them always uses the same
	 * monitor. They are separate objects, so holding one does not hold the other.
	 */
	private final Object gate = new Object();
	private final Object surfaceGate = new Object();
	/**
	 * Any thread can add to this queue without holding a lock. It is unbounded and never blocks, and
	 * poll returns null once it is empty.
	 */
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile boolean running = true, surface = false, foreground = true;
	/**
	 * Being volatile also makes reads and writes of this long atomic; a plain long or double field
	 * may be written in two halves.
	 */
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
	/**
	 * A LinkedHashMap iterates in insertion order, so entries are listed in the order they were
	 * first put. Putting an existing key again keeps its original position.
	 */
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
	// Chat lines of the room's game, shown with the game's messages until the clock passes each end.
	private final ArrayList<GameChat203.Line> chatLines203 = new ArrayList<>();
	private final ArrayList<Double> chatEnds203 = new ArrayList<>();
	private final CampaignTitles192 campaignTitles192 = new CampaignTitles192();
	private String mapImportStatus = "";
	/**
	 * The array reference is final but its elements are not, so slots are replaced in place and the
	 * length stays whatever the constructor allocates.
	 *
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
	/**
	 * Lets a check and a set happen as one step, so when several threads race to flip it only one
	 * compareAndSet succeeds.
	 */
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

    /**
     * Draws one frame. The GPU presenter is tried first, and the legacy surface canvas is used
     * when there is no presenter or the presenter fails.
     */
    private void drawSurface132(double interpolation) {
        boolean displayChanged = renderedEpoch132 != surfaceEpoch132;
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
                presenter132.present(gpuWorldVisible132(), logicalWidth, 376, displayChanged, smoothGraphics);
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
                && !page.equals("movie");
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

    private void loop() {
        try {
            loadGraphicsSettings();
            RemasteredArt.configure(null);
            loadArchives();
            applyHd2Selection();
            art = new NativeArt();
            // Asset reads are capped at 1 << 18 = 262,144 bytes.
            missions = new JSONArray(new String(NativeData.read(activity.getAssets().open("native/missions.json"), 1 << 18), "UTF-8"));
            commandMaps = new JSONObject(new String(NativeData.read(
                    activity.getAssets().open("native/commands.json"), 1 << 18), "UTF-8"));
            // The audio callback only enqueues syncAudio, so the sync itself runs on this loop's
            // thread.
            audio = new NativeAudio(activity, () -> enqueue(this::syncAudio));
            audio.foreground(foreground);
            showTitle();
            long lastFrame = 0;
            while (running) {
                Runnable task;
                // Drains tasks queued from other threads before each frame. A failing task goes
                // through error(), which returns to the menu without stopping this loop.
                while ((task = tasks.poll()) != null) {
                    try {
                        task.run();
                    } catch (Exception error) {
                        error(error);
                    }
                }
                // tick(delta) below runs only while frames are drawn. A playing nearby match that
                // reports finished() is therefore advanced here in 16 ms steps when in the
                // background or without a surface.
                if (nearby != null && nearby.playing && nearby.finished()
                        && (!foreground || !surface))
                    nearby.tick(16);
                boolean nearbyControlling = activeGame && nearby != null && nearby.playing
                        && !replayGame && page.equals("game") && NativeBridge.value(41, 0) != 0;
                int requestedMode = eudPause104.update(nearbyControlling,
                        !modal.isEmpty() && lastOutcome == 0);
                if (requestedMode != 0) NativeBridge.command(43, requestedMode == 16 ? 1 : 0, 0, 0, 0);
                if (nearby != null) nearby.pulse(!foreground || !(nearbyControlling
                        || !(page.equals("game") && !modal.isEmpty() && lastOutcome == 0)));
                long currentFrame = requested;
                // In a match without a modal, a frame is drawn only once 1e9/fps minus 0.5 ms has
                // passed since the last one. At fps 30 that is 32,833,333 ns, so on a 60 Hz
                // display every second vsync (33.3 ms) qualifies. Menus and modals draw on every
                // new vsync.
                if (surface && foreground && currentFrame != lastFrame && (!page.equals("game") || !modal.isEmpty()
                        || currentFrame - lastFrame >= 1_000_000_000L / fps - 500_000L)) {
                    lastFrame = currentFrame;
                    double current = currentFrame / 1_000_000d;
                    // Delta is clamped to 0..100 ms, so a 2 s stall advances the clock by only 100
                    // ms. The first frame after lastTime is reset to 0 gets a delta of 0.
                    double delta = lastTime == 0 ? 0 : Math.max(0, Math.min(100, current - lastTime));
                    lastTime = current;
                    clock += delta;
                    long renderStarted = System.nanoTime();
                    try {
                        synchronized (surfaceGate) {
                            // The surface can be lost between the outer check and here. continue
                            // skips both the draw and this frame's timing statistics.
                            if (!surface) continue;
                            ensurePresenter132();
                        }
                        tick(delta);
                        long drawStarted = System.nanoTime();
                        synchronized (surfaceGate) {
                            if (!surface) continue;
                            // Checked again after tick(), because the surface may have been
                            // destroyed or recreated while the tick ran.
                            ensurePresenter132();
                            drawSurface132(delta);
                        }
                        drawWindowMs += (System.nanoTime() - drawStarted) / 1_000_000d;
                        prepareNearbyAfterFrame135();
                    } catch (Exception error) {
                        error(error);
                    }
                    double renderMs = (System.nanoTime() - renderStarted) / 1_000_000d;
                    renderedFrames++;
                    totalRenderMs += renderMs;
                    maxRenderMs = Math.max(maxRenderMs, renderMs);
                    frameWindowMs += renderMs;
                    long now = System.nanoTime() / 1_000_000;
                    if (diagnosticsAt == 0) diagnosticsAt = now;
                    if (now - diagnosticsAt >= 1_000) {
                        long frameDelta = renderedFrames - diagnosticsFrames;
                        // During a match, rates are only sampled while the game screen is shown without a modal.
                        if (!activeGame || (page.equals("game") && modal.isEmpty())) {
                            // Rate over the last window, for example 58 frames over 1,004 ms gives
                            // 57.8 FPS.
                            displayFps = frameDelta * 1000d / (now - diagnosticsAt);
                            drawMs = frameDelta > 0 ? drawWindowMs / frameDelta : 0;
                            frameMs = frameDelta > 0 ? frameWindowMs / frameDelta : 0;
                        }
                        // The windows are reset even when the rates were not sampled, so time
                        // spent in menus or modals never inflates the next in-game figure.
                        diagnosticsAt = now;
                        diagnosticsFrames = renderedFrames;
                        frameWindowMs = 0;
                        drawWindowMs = 0;
                        if (nearby != null) lastNetworkDiagnostics =
                                nearby.diagnostics() + "\n"
                                        + (nearbyRadio == null ? "" : nearbyRadio.diagnostics());
                        diagnostics = "Runtime: native C++ / JNI (" + Build.SUPPORTED_ABIS[0] + ")\n"
                                + "Display: " + (presenter132 == null
                                ? "hardware Canvas"
                                : "OpenGL ES + hardware Canvas") + "\n"
                                + "World renderer: "
                                + (rendererMode == 1 ? "GPU" : "CPU") + "\n"
                                + "Audio: native PCM mixer / AudioTrack\n"
                                + "WebView: not used\n"
                                + "Frames drawn: " + renderedFrames + "\n"
                                + "Recent display rate: "
                                + String.format(Locale.ROOT,
                                "%.1f FPS; draw %.2f ms/frame; total frame work %.2f ms/frame",
                                displayFps, drawMs, frameMs) + "\n"
                                + "Average frame work: " + String.format(Locale.ROOT,
                                "%.2f", totalRenderMs / renderedFrames) + " ms\n"
                                + "Worst frame work: " + String.format(Locale.ROOT,
                                "%.2f", maxRenderMs) + " ms\n"
                                + "Simulation frame: " + (activeGame ? NativeBridge.value(8, 0) : 0) + "\n"
                                + "Mission: " + missionCode + "\n"
                                + "Nearby: " + (nearby == null ? "Inactive" : (nearby.host ? "Host" : "Guest")
                                + " / " + nearby.status) + "\n"
                                + ((activeGame && (NativeBridge.value(61, 0) & 1) != 0)
                                ? "EUD recovery: enabled; skipped operations: "
                                + NativeBridge.value(60, 0) + "\n" : "") + "Last error: " + failure;
                        refreshGraphicsDiagnostics136();
                        AppDiagnostics.session("Page: " + page + "; active match=" + activeGame + "\n"
                                + diagnostics + "\n" + graphicsDiagnostics136);
                    }
                } else synchronized (gate) { gate.wait(16); }
            }
        } catch (Throwable native_stop) {
            AppDiagnostics.recordFailure("Renderer stopped", native_stop);
            failure = native_stop.toString();
            activity.runOnUiThread(() -> activity.nativeFailure(failure));
        } finally {
            closePresenter132();
            if (audio != null) audio.close();
            if (hud != null) hud.close();
            closeGlue();
            closeBriefMovies();
            ClassicMovies140.configure(null);
            NativeBridge.setHd2Sprites("", false);
            NativeBridge.close();
        }
    }

    private void loadArchives() throws Exception {
        invalidateCoreData139();
        musicThemeStarts.clear();
        separateMusicThemes140.clear();
        String[] mpq = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
        // The three MPQs occupy archive slots 0 to 2, in this order.
        for (int i = 0; i < mpq.length; i++)
            NativeBridge.open(i, new File(new File(gameFiles, "mpq"), mpq[i]).getPath());
        String language = GameLanguage.detect(NativeBridge.asset(-1, "rez/stat_txt.tbl"));
        GameLanguage.selectDataLanguage(language);
        if (prefs.getBoolean("ui-language-auto", true)) PortText.select(language);
        prefs.edit().putBoolean("russian-data", GameLanguage.russianData).apply();
        // The imported generation's locales for game text, voices, captions and movies, before the
        // engine or any lookup reads them.
        String text = prefs.getBoolean("ui-language-auto", true) ? null : PortText.language;
        String[] texts = GameLocales149.configure(gameFiles, Hd2SpritePack.current(activity.hd2SpriteRoot()), text,
                prefs.getString(GameLocales149.MEDIA_PREFERENCE, null)).textLocales(text);
        NativeBridge.setContentLanguages149(texts.length == 0 ? "" : texts[0], texts, GameLocales149.mediaLocales(), texts);
        String[] packed = {"StarDroid-Interface.zip", "StarDroid-Music.zip", "StarDroid-Music-BroodWar.zip",
                "StarDroid-Story.zip", "StarDroid-Story-BroodWar.zip",
                "StarDroid-Cinematics.zip", "StarDroid-Cinematics-BroodWar.zip"};
        availableMovies.clear();
        for (int i = 0; i < packed.length; i++) {
            File source = ProjectFiles.existing(gameFiles, packed[i]);
            // The first five packages are prepared into the cache as content0..content4 and opened
            // in slots 4 to 8. A missing preparation opens the slot with an empty path.
            if (i < 5) {
                File prepared = NativeData.prepare(source, cache, "content" + i);
                NativeBridge.open(i + 4, prepared == null ? "" : prepared.getPath());
            } else {
                // The two cinematic packages, slots 9 and 10, are left empty here and their cache
                // copies are discarded. playCinematic opens them one movie at a time.
                NativeBridge.open(i + 4, "");
                NativeData.discard(cache, "content" + i);
            }
            // Cinematic packages are only indexed through their manifest.
            if (i >= 5 && source.isFile()) {
                try (ZipFile zip = new ZipFile(source)) {
                    JSONObject manifest = new JSONObject(new String(NativeData.read(
                            zip.getInputStream(zip.getEntry("manifest.json")),
                            128 * 1024), "UTF-8"));
                    JSONArray entries = manifest.getJSONArray("entries");
                    for (int j = 0; j < entries.length(); j++)
                        availableMovies.add(NativeArt.normal(entries.getJSONObject(j).getString("name")));
                }
            }
        }
    }

    /**
     * Resets to the main page with an error modal without calling showMain. Music, campaign and
     * replay state are left as they were.
     */
    private void error(Exception error) {
        AppDiagnostics.recordFailure("Engine error (returned to menu)", error);
        closeNearby();
        failure = error.toString();
        Log.e("StarDroid", "Native host", error);
        activeGame = false;
        page = "main";
        logicalWidth = 640;
        closeGlue();
        if (hud != null) { hud.close(); hud = null; }
        modal = "error";
        hint = failure;
    }

    private void playIntroduction() {
        modal = "intro-choose";
    }

    private boolean playCinematic(String movie, boolean broodWar, Runnable cinematicDone, boolean explain) {
        // Returns false only when the movie is not listed. Any later failure is routed to error()
        // and still returns true, because the error modal has already taken over the screen.
        // A movie missing from the imported packages may still come from the Remastered
        // installation's classic cinematics.
        File classic = availableMovies.contains(movie) ? null : ClassicMovies140.file(movie);
        if (!availableMovies.contains(movie) && classic == null) {
            if (explain)
                message("Import " + (broodWar ? "BroodWar.mpq" : "StarCraft.mpq")
                        + " in App Options to play this cinematic.");
            return false;
        }
        try {
            closeGlue();
            closeBriefMovies();
            if (hud != null) { hud.close(); hud = null; }
            NativeBridge.endGame();
            activeGame = false;
            NativeBridge.sound(null, 63, false);
            int archive = broodWar ? 10 : 9;
            if (classic != null) cinematic = NativeArt.Movie.cascCinematic144(classic, movie);
            // The archive slot is only needed while the movie is opened.
            else try {
                File prepared = NativeData.prepareEntry(ProjectFiles.existing(gameFiles,
                        broodWar ? "StarDroid-Cinematics-BroodWar.zip" : "StarDroid-Cinematics.zip"),
                        cache, "cinematic", movie);
                if (prepared == null) throw new IOException("Imported cinematic is unavailable");
                NativeBridge.open(archive, prepared.getPath());
                cinematic = new NativeArt.Movie(archive, movie);
            } finally {
                NativeBridge.open(archive, "");
                NativeData.discard(cache, "cinematic");
            }
            subtitles150 = CinematicSubtitles150.load(movie);
            // The callback, page and start time are set only after the movie opened successfully.
            this.cinematicDone = cinematicDone;
            cinematicStart = clock;
            page = "movie";
            logicalWidth = 640;
            modal = "";
            return true;
        } catch (Exception error) {
            error(error);
            return true;
        }
    }

    private void finishCinematic() {
        if (cinematic != null) { cinematic.close(); cinematic = null; }
        // The callback is cleared before it runs, so a callback that starts another cinematic
        // keeps its own new callback.
        Runnable done = cinematicDone;
        cinematicDone = null;
        if (done != null) done.run();
        else showMain();
    }

    private void chooseMission(JSONObject mission) {
        if (mission.has("cinematic")) {
            // listRace is captured now so the callback reopens the list for the race chosen at
            // this moment.
            int race = listRace;
            playCinematic(mission.optString("cinematic"), mission.optString("game").equals("broodwar"), () -> {
                showCampaign();
                missionList(race);
            }, true);
        } else loadMission(mission);
    }

    private void closeGlue() {
        if (replayThumbnail != null) { replayThumbnail.recycle(); replayThumbnail = null; }
        replayPreviewUnavailable = false;
        hoverButton = -1;
        commandHover.cancel();
        if (glue != null) { glue.close(); glue = null; }
    }

    private void closeBriefMovies() {
        closeStory127();
        // This assumes briefMovies holds at least four entries. Slots are nulled after closing so
        // a second call closes nothing twice.
        for (int i = 0; i < 4; i++) {
            if (briefMovies.get(i) != null) briefMovies.get(i).close();
            briefMovies.set(i, null);
        }
    }

    private void screen(String page, String name, String palette, boolean sliding) {
        closeGlue();
        applyInterfaceGraphicsPolicy();
        menuHoverY = -1;
        menuHoverX = -1;
        hoverButton = -1;
        this.page = page;
        logicalWidth = 640;
        modal = "";
        try {
            glue = new NativeGlue(art, name, palette, sliding);
        } catch (Exception error) {
            failure = "Interface: " + error.getMessage();
            AppDiagnostics.recordFailure("Menu loading failed: " + name, error);
            glue = null;
        }
        // Zeroing lastTime makes the first frame on the new screen use a delta of 0.
        lastTime = 0;
        // Screens opened without sliding start locked.
        slideLocked = !sliding;
    }

    private void showTitle() {
        showMain();
        refreshTitleArtwork141();
        // The title page is shown only when the artwork loaded. Otherwise the main menu stays.
        if (titleArtwork != null) page = "title";
    }

    private void refreshTitleArtwork141() {
        try {
            // The expansion flag selects archive 1 or 0. If this fails, art.pcx is tried, and only
            // then does the artwork become null.
            NativeArt.PCX title = new NativeArt.PCX(NativeBridge.asset(expansion ? 1 : 0, "glue/title/title.pcx"),
                    false, -1);
            RemasteredArt.pcx("glue/title/title.pcx", title);
            titleArtwork = title.image;
        } catch (RuntimeException error) {
            try {
                titleArtwork = art.pcx("glue/title/title.pcx", false, -1).image;
            } catch (RuntimeException fallbackError) {
                titleArtwork = null;
            }
        }
    }

    private void showMain() {
        // expansion must be restored before replayGame is cleared, since the flag is what says a
        // replay changed it.
        if (replayGame) expansion = replayReturnExpansion;
        replayGame = false;
        multiplayerSaves = false;
        multiplayerGame = false;
        closeNearby();
        results = null;
        if (cinematic != null) { cinematic.close(); cinematic = null; }
        NativeBridge.endGame();
        activeGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        if (hud != null) { hud.close(); hud = null; }
        closeBriefMovies();
        screen("main", "glumain", "palmm", false);
        music("title");
    }

    private void showReplays() {
        // Bumped on every visit to the replay browser.
        replayBrowserGeneration++;
        if (replayGame) expansion = replayReturnExpansion;
        replayGame = false;
        activeGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        closeNearby();
        NativeBridge.endGame();
        closeBriefMovies();
        if (hud != null) { hud.close(); hud = null; }
        results = null;
        multiplayerGame = false;
        multiplayerSaves = false;
        // Fall back to the custom game layout when the load screen is unavailable.
        screen("replays", "gluload", "palnl", true);
        // The list widget index below depends on which of these two layouts loaded.
        if (glue == null) screen("replays", "glucustm", "palnl", true);
        if (glue != null) sfx("swishin");
        music("title");
        refreshReplays();
    }

    private void refreshReplays() {
        try {
            replayFiles = replays.list();
            // Keeps the current selection if the file still exists, otherwise picks the first
            // file, or null for an empty list.
            if (selectedReplay == null || !replayFiles.contains(selectedReplay))
                selectedReplay = replayFiles.isEmpty() ? null : replayFiles.get(0);
            // Reclamped after the list changes, so a shorter list cannot leave the view scrolled
            // past its end.
            replayOffset = Math.min(replayOffset, replayMaxOffset());
            selectReplay(selectedReplay);
        } catch (Exception error) {
            replayFiles = Collections.emptyList();
            selectReplay(null);
            replayMessage(error.getMessage());
        }
    }

    private RectF replayListBounds() {
        NativeArt.Widget list = glue == null ? null : glue.layout
                .get(glue.name.equals("gluload") ? 6 : 5);
        // The default list is 288 by 118 pixels.
        return list == null ? new RectF(60, 130, 348, 248) : list.rect();
    }

    private float replayMaxOffset() {
        // Each row is 22 pixels. With the default 118 px list and 10 files, the limit is 220 - 118
        // = 102. It is 0 when everything fits.
        return Math.max(0, replayFiles.size() * 22 - replayListBounds().height());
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

    private void replayButton(Canvas canvas,String label,float x,float y,int width,int height,Runnable action,boolean enabled,boolean alternate) {
        if(page.equals("replays")&&glue!=null){
        redBorder(canvas,x,y,width,height,false);NativeArt.Font measure=glue.button;
        queueMenuButton(new RectF(x,y,x+width,y+height),action,enabled,label,alternate,t->{
        // The label is wrapped at labelWidth, then scaled by clip/wrap to fit, and centred
        // vertically by its wrapped height.
        int clip=width-8;int wrap=NativeGlue.labelWidth(measure,t,clip,height);int block=measure.lines(t,wrap).size()*measure.height;
        canvas.save();canvas.clipRect(x+4,y,x+width-4,y+height);canvas.translate(x+4,y+(height-block)/2f);canvas.scale(clip/(float)wrap,1);measure.draw(canvas,t,0,0,wrap,1,menuColor(x,y,width,height,enabled),0);canvas.restore();});return;}
        paint.setColor(Color.BLACK);canvas.drawRect(x,y,x+width,y+height,paint);boolean hover=pressed!=null&&pressed.rect.contains(x+width/2f,y+height/2f);redBorder(canvas,x,y,width,height,hover&&enabled);NativeArt.Font title=replayFont(true),body=replayFont(false);
        // Uses the title font when the label fits, otherwise the body font. Wider text is squeezed
        // horizontally, because measured is never below wrap.
        queueMenuButton(new RectF(x,y,x+width,y+height),action,enabled,label,alternate,t->{NativeArt.Font measure=title==null||title.measure(t)<=width-8?title:body;if(measure!=null){int wrap=width-8;int measured=Math.max(wrap,measure.measure(t));canvas.save();canvas.clipRect(x+4,y,x+width-4,y+height);canvas.translate(x+4,y);canvas.scale(wrap/(float)measured,1);uiLine(canvas,t,measure,0,0,measured,height,1,enabled?hover?4:3:5);canvas.restore();}
        else fallbackMenu(canvas,t,x+4,y,width-8,height,enabled?3:5);});
    }

    private void seekReplay(float value) {
        // The fraction is clamped to 0..1 and scaled by the duration. Clearing the accumulator
        // stops the frame loop from catching up on time spent seeking. Polling waits until the
        // seek has finished.
        if(!replayGame)return; value=Math.max(0,Math.min(1,value));NativeBridge.replaySeek(Math.round(value*NativeBridge.value(26,0)));clearReplayPresentation();replaySeeking=NativeBridge.value(28,0)!=0;accumulator=0;if(!replaySeeking&&campaign!=null)campaign.poll();
    }

    private void clearReplayPresentation(){
        if(campaign!=null) campaign.enterReplay();
        leaderboardWire="";
        leaderboard=null;
    }

    /**
     * Returning true means the hit was consumed. In replay mode without map controls, hits are
     * swallowed. Outside replay, a hit with a non-empty first field is left to the normal handler.
     * Hits with short or unparsable fields are still consumed.
     */
    private boolean activateCardCommand105(NativeHud.Hit hit){if(hit==null||hit.fields==null)return false;if(replayGame&&!replayMapControls105)return true;if(!replayGame&&hit.fields.length>0&&!hit.fields[0].isEmpty())return false;if(hit.fields.length<18)return true;try{NativeBridge.command(35,Integer.parseInt(hit.fields[16]),Integer.parseInt(hit.fields[17]),0,0);if(!replayGame)renderWorld132(world,0,clock);}catch(NumberFormatException ignored){}return true;}

    /**
     * Matches only when characterCode is lowercase. Two cards sharing a key make the hotkey
     * ambiguous, so nothing is consumed.
     */
    private boolean replayMapHotkey105(int characterCode){if(!replayGame||!replayMapControls105||hud==null)return false;if(desktopSettings.gridHotkeys){int slot=DesktopSettings.gridSlot(characterCode);return slot>=0&&activateCardCommand105(hud.commandHitForSlot(slot,NativeBridge.text(0),NativeBridge.value(1,0)));}NativeHud.Hit found=null;for(NativeHud.Hit candidate:hud.hits){if(candidate.fields==null||candidate.fields[0].isEmpty()||Character.toLowerCase(candidate.fields[0].charAt(0))!=characterCode)continue;if(found!=null)return false;found=candidate;}return activateCardCommand105(found);}

    private void drawReplayControls(Canvas canvas) {
        int panelX=logicalWidth-156,pagesIn105=NativeBridge.value(41,0);
        boolean mapReplay=pagesIn105!=0&&NativeBridge.text(0).indexOf('\n')>=0;
        // Leaving a map replay turns map controls off so the toggle cannot stay stuck on.
        if(!mapReplay)replayMapControls105=false;
        // Clearing buttons drops hit areas left over from the panel that is no longer drawn.
        if(mapReplay)replayActionButton(canvas,replayMapControls105?"Replay controls":"Map controls",panelX+6,320,142,21,()->{replayMapControls105^=true;buttons.clear();},true);
        if(replayMapControls105)return;
        int position=NativeBridge.value(8,0),duration=NativeBridge.value(26,0);
        boolean seeking=NativeBridge.value(28,0)!=0;
        // While seeking, the knob shows the seek target and the fill shows the current position.
        int display=seeking?NativeBridge.value(29,0):position;
        replayPanel(canvas,panelX,348,154,130);
        String time=seeking?PortText.text("Seeking\u2026")+" "+replayTime(position)+" / "+replayTime(display):replayTime(position)+" / "+replayTime(duration);
        NativeArt.Font timeFont=replayFont(false);
        uiLine(canvas,time,timeFont,panelX+6,352,142,18,1,2);
        // A duration of 0 puts the knob at the left and avoids dividing by zero.
        float left=panelX+13,right=panelX+141,width=right-left,centerX=left+width*(duration>0?(float)display/duration:0);
        paint.setColor(0xFF861414);canvas.drawRect(left,377,right,378,paint);canvas.drawRect(left,382,right,383,paint);
        canvas.drawRect(left,377,left+1,383,paint);canvas.drawRect(right-1,377,right,383,paint);
        paint.setColor(0xFFD92B24);canvas.drawRect(left,379,left+width*(duration>0?(float)position/duration:0),381,paint);
        paint.setColor(Color.BLACK);canvas.drawRect(centerX-5,375,centerX+6,385,paint);
        int center=Math.round(centerX);paint.setColor(0xFFD92B24);canvas.drawRect(center-3,373,center+4,374,paint);canvas.drawRect(center-3,386,center+4,387,paint);
        // Rows whose absolute value is 0..2 get no inset, 3..4 get 1 and 5..6 get 2, which rounds
        // the knob's outline.
        for(int row=-6;row<=5;row++){int inset=Math.abs(row)>=5?2:Math.abs(row)>=3?1:0;canvas.drawRect(center-6+inset,380+row,center-5+inset,381+row,paint);canvas.drawRect(center+6-inset,380+row,center+7-inset,381+row,paint);}
        // The hit area is taller than the track, from 370 to 390. Dragging goes through the
        // slider, so the tap action does nothing.
        Button seek=new Button(new RectF(left,370,right,390),()->{},duration>0);seek.slider=this::seekReplay;buttons.add(seek);
        replayActionButton(canvas,NativeBridge.value(46,0)!=0?"Play":"Pause",panelX+6,398,92,21,()->NativeBridge.command(41,0,0,0,0),true);
        replayActionButton(canvas,ReplayPacing100.label(NativeBridge.value(47,0),NativeBridge.value(48,0)),panelX+104,398,44,21,()->{NativeBridge.command(41,3,0,0,0);accumulator=0;},true);
        int observed=NativeBridge.value(27,0);
        // Cycles through the players and then to -1 (everyone), which gives index -1 and wraps to
        // the first player. For everyone the recorded player's race is used. A missing race or one
        // above 2 becomes 1. A race change rebuilds the HUD and restarts game music.
        replayActionButton(canvas,observed<0?"Everyone":"Player "+(observed+1),panelX+6,425,142,21,()->{int next=replayPlayers.indexOf(NativeBridge.value(27,0))+1;NativeBridge.command(31,next>=replayPlayers.size()?-1:replayPlayers.get(next),0,0,0);clearReplayPresentation();if(campaign!=null&&!replaySeeking)campaign.poll();int raceIndex=next>=replayRaces.size()?replayPlayers.indexOf(replayRecordedPlayer):next;int recordedRace=raceIndex<0?1:replayRaces.get(raceIndex);if(recordedRace>2)recordedRace=1;if(missionRace!=recordedRace){missionRace=recordedRace;hud.close();hud=createHud(missionRace);music("game");}},true);
        replayButton(canvas,"Restart",panelX+6,452,142,21,()->startReplay(playingReplay),true);
    }

    /**
     * The expansion flag saved when the replay started is restored before replayGame is cleared.
     */
    private void showCampaign() { if(replayGame) expansion=replayReturnExpansion; replayGame=false; multiplayerSaves=false; multiplayerGame=false; closeNearby(); NativeBridge.endGame(); activeGame=false; campaign=null; closeBriefMovies(); if(hud!=null){hud.close();hud=null;} music("title"); screen("campaign",expansion?"gluexpcmpgn":"glucmpgn","palcs",true); sfx("swishin"); }

    private void startScoreCount() {
        results.progress=0; results.counting=true; results.countElapsed=0;
        // A non-positive result or an exception falls back to a silent count.
        try { results.audioCounting=NativeBridge.scoreSound(art.read("sound/glue/scorefill.wav"),art.read("sound/glue/scorefillend.wav"),2200)>0; }
        catch (Exception scoreFailure) { results.audioCounting=false; failure="Score sound: "+scoreFailure.getMessage(); }
    }

    private void sfx(String name) {
        try {
            boolean misc=name.equals("button")||name.equals("youwin")||name.equals("youlose");
            byte[] data=art.read("sound/"+(misc?"misc/":"glue/")+name+".wav");
            if(data!=null){
                // Each kind of interface sound plays on its own channel.
                int channel=name.equals("youwin")||name.equals("youlose")?59:name.equals("swishlock")?60:name.startsWith("swish")?58:name.equals("scorefill")?57:61;
                NativeBridge.sound(data,channel,false);
            }
        } catch (Exception soundFailure) { failure="Sound: "+soundFailure.getMessage(); }
    }

    private void music(String phase) {
        // A new phase starts from its first track. Replaying the same phase keeps the position in
        // the rotation.
        if(!musicPhase.equals(phase)) musicIndex=0;
        musicPhase=phase;
        // missionRace must be 0..2 or this array lookup throws.
        String race=new String[]{"zerg","terran","protoss"}[missionRace];
        String prefix=new String[]{"z","t","p"}[missionRace];
        boolean separateThemes=false;
        if(expansion&&phase.equals("game")){
            Boolean separate=separateMusicThemes140.get(race);
            if(separate==null){
                // Whether a race has a fourth track is probed once and cached. A lookup that
                // throws counts as no fourth track.
                try { separate=NativeBridge.asset(6,"music/"+race+"4.wav")!=null; } catch (RuntimeException missing) { separate=false; }
                separateMusicThemes140.put(race,separate);
            }
            separateThemes=separate;
        }
        String path="music/"+(phase.equals("title")?"title":phase.equals("briefing")?prefix+"rdyroom":phase.equals("victory")?prefix+"vict":phase.equals("defeat")?prefix+"defeat":race+musicTrack140(musicIndex,expansion,separateThemes))+".wav";
        // Avoids restarting a track that is already playing. The title path is the same in both
        // modes, so the expansion flag is ignored for it.
        if(path.equals(currentMusicPath)&&(phase.equals("title")||expansion==currentMusicExpansion)&&NativeBridge.playing(63))return;
        currentMusicPath=path;
        currentMusicExpansion=expansion;
        musicThemeBoundary=0;
        try {
            byte[] data=currentMusicExpansion?NativeBridge.asset(6,path):null;
            // Expansion tracks may carry the original theme appended after the new one.
            if(data!=null&&!separateThemes&&phase.equals("game")&&path.matches("music/(terran|zerg|protoss)1\\.wav")){
                Integer start=musicThemeStarts.get(path);
                if(start==null){
                    // The boundary is worked out once per path and cached. A failure caches 0, so
                    // Next track then always changes track.
                    try { start=MusicThemes.appendedThemeMs(data,NativeBridge.asset(5,path)); } catch (Exception themeFailure) { start=0; }
                    musicThemeStarts.put(path,start);
                }
                musicThemeBoundary=start;
            }
            if(data==null) data=NativeBridge.asset(5,path);
            // Only title and briefing music loops. Game tracks must end so advanceMusic can move
            // to the next one.
            if(data!=null) NativeBridge.sound(data,63,!phase.equals("game")&&!phase.equals("victory")&&!phase.equals("defeat"));
            else NativeBridge.sound(null,63,false);
        } catch (Exception musicFailure) { failure="Music: "+musicFailure.getMessage(); }
    }

    static int musicTrack140(int index,boolean expanded,boolean separateThemes) {
        // Example: with expansion and separate themes, index 0,1,2,3 gives tracks 4,1,2,3, so play
        // starts on track 4. Otherwise index 0,1,2,3 gives 1,2,3,1. floorMod keeps a negative
        // index in range.
        int track=expanded&&separateThemes?(Math.floorMod(index,4)+3)%4:Math.floorMod(index,3);
        return track+1;
    }

    private void advanceMusic() {
        // Advances only after a game track has ended with music audible.
        if(musicPhase.equals("game")&&music>0f&&!NativeBridge.playing(63)){ musicIndex++; music("game"); }
    }

    private boolean canNextMusicTrack() {
        return musicPhase.equals("game")&&!muted&&music>0f&&NativeBridge.playing(63);
    }

    private void nextMusicTrack() {
        if(!canNextMusicTrack())return;
        double position=NativeBridge.soundPosition(63);
        int boundary=musicThemeBoundary;
        // Inside a track with an appended theme, the first press jumps to where that theme starts.
        // A later press, or a track with boundary 0, moves to the next track.
        if(boundary>0&&position>=0&&position<boundary) NativeBridge.seekSound(63,boundary);
        else { musicIndex++; music("game"); }
    }

    private void drawSoundSettings(Canvas canvas,float x,float y) {
        float left=x+26;
        toggle(canvas,"Mute all sound",muted,left,y+60,()->{muted^=true;saveSettings();});
        slider(canvas,"Effects",effects,left,y+120,value->{effects=value;saveSettings();});
        slider(canvas,"Music",music,left,y+180,value->{music=value;saveSettings();});
        menuActionButton(canvas,"Next track",left,y+240,320,28,this::nextMusicTrack,canNextMusicTrack());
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
                && cinematic.cinematicFinished144(clock - cinematicStart)) {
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

    /**
     * The scenario's messages followed by the room's chat lines that are still current, the newest
     * eleven at most.
     */
    private String gameMessages203() {
        for (int i = chatLines203.size() - 1; i >= 0; i--)
            if (chatEnds203.get(i) < clock || i < chatLines203.size() - NativeCampaign.MAX_MESSAGE_LINES) {
                chatLines203.remove(i);
                chatEnds203.remove(i);
            }
        return new GameChat203(campaign == null ? "" : campaign.message, campaign == null ? null
                : campaign.runtimeRows203, campaign == null ? "" : campaign.runtimeSenders203, chatLines203).text;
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

    private void draw(Canvas canvas, double seconds) {
        presentReplayAcknowledgement();
        menuBehindModal = !modal.isEmpty();
        placementButtonRow = null;
        if (page.equals("results") && results != null) {
            results.canSave = NativeBridge.value(15, 0) != 0;
            results.hot = hoverButton;
            results.draw(canvas, modal.isEmpty() ? seconds : 0.0, frontendWidth131);
            if (modal.startsWith("gamepad") || modal.equals("control-desktop")) {
                buttons.clear();
                menuBehindModal = false;
                drawGamepadSettings(canvas);
                return;
            }
            if (modal.startsWith("replay-")) {
                buttons.clear();
                menuBehindModal = false;
                drawReplayDialog(canvas);
                return;
            }
            if (results.ready() && pendingScreen == null) {
                NativeArt.Widget saveWidget = results.layout.get(61);
                if (saveWidget != null) {
                    addMenuButton(saveWidget.hit(), this::saveCurrentReplay, results.canSave,
                        results.buttonCaption(61));
                }
                for (int item = 0; item < 4; item++) {
                    NativeArt.Widget widget = results.layout.get(3 + item);
                    if (widget != null) {
                        int tab = item;
                        addMenuButton(widget.hit(), () -> {
                            results.tab = tab;
                            results.progress = 0.0;
                            startScoreCount();
                        }, true, results.buttonCaption(3 + item));
                    }
                }
                NativeArt.Widget nextWidget = results.layout.get(7);
                if (nextWidget != null) {
                    addMenuButton(nextWidget.hit(), () -> navigate(this::nextMission), true,
                        results.buttonCaption(7));
                }
            }
            return;
        }
        if (page.equals("game")) {
            canvas.save();
            canvas.clipRect(0, 0, logicalWidth, 376);
            if (!gpuWorldVisible132()) {
                RemasteredArt.draw(canvas, world, null,
                    new RectF(0, 0, logicalWidth, 480), NativeArt.PIXELS);
            }
            canvas.restore();
            hud.scenarioText = campaign == null ? null : campaign.strings;
            hud.transmissionType = campaign == null || campaign.talking < 0
                ? -1 : campaign.portraits[campaign.talking];
            hud.transmissionTalk = NativeBridge.playing(62) || campaign != null && campaign.portraitSpeaking;
            hud.paused = !modal.isEmpty() || !replayGame && NativeBridge.value(54, 0) != 0;
            hud.pressedCommand = commandHover.pressed != null ? commandHover.pressed.rect
                : desktopHudHit != null ? desktopHudHit.rect : null;
            hud.pressedButton = pressed != null ? pressed.rect : null;
            hud.resourceScale = resourcePercent / 100f;
            hud.commandScale = commandPercent / 100f;
            hud.descriptionScale = descriptionPercent / 100f;
            hud.largeGroupIcons = largeGroupIcons;
            hud.gridHotkeys = desktopSettings.gridHotkeys;
            hud.draw(canvas, world, logicalWidth, zoom, clock);
            if (modal.isEmpty()) {
                if (replayGame) {
                    drawReplayControls(canvas);
                    flushMenuButtons();
                } else {
                    drawSelectionButton(canvas);
                    drawCommandModeButton(canvas);
                    drawControlGroups(canvas);
                    drawEudKeysButton95(canvas);
                }
                drawGraphicsSwitch(canvas);
            }
            add(hud.menuRect141(logicalWidth), this::openMenu, true);
            if (campaign != null) {
                if (!campaign.runtimeHint96.isEmpty()) {
                    float right = logicalWidth - 12;
                    float left = Math.max(8, logicalWidth - 220);
                    GameMessageLayout113 layout = GameMessageLayout113.fit(
                        hud.small, campaign.runtimeHint96, left, 24, right, 108,
                        descriptionPercent / 100f);
                    canvas.save();
                    canvas.clipRect(left, 24, right, 108);
                    canvas.translate(layout.left, layout.top);
                    canvas.scale(layout.scale, layout.scale);
                    hud.small.draw(canvas, campaign.runtimeHint96, 0, 0, layout.width,
                        0, 2, layout.lineHeight);
                    canvas.restore();
                }
                String timer = NativeBridge.text(7);
                if (!timer.equals("0:00")) {
                    hud.large.draw(canvas, timer, (logicalWidth - 128) / 2f,
                        controls.controlGroups ? Math.round(6
                            + (controlGroupRows() * 32 - 2) * controlGroupScale()) : resourcePercent > 125 ? 36 : 3, 128,
                        1, 2, 0);
                }
                drawScenarioLeaderboard(canvas);
            }
            String message = gameMessages203();
            if (!message.isEmpty()) drawGameMessage113(canvas, message);
            if ((placement || interruptedPlacement136) && NativeBridge.value(0, 0) != 2) {
                placement = false;
                interruptedPlacement136 = false;
            }
            drawCommandFeedback(canvas);
            drawGameChat96(canvas);
        } else if (page.equals("movie")) {
            canvas.save();
            canvas.translate(FrontendViewport131.left(frontendWidth131), 0);
            cinematic.drawCinematic(canvas, frontendWidth131, 480,
                clock - cinematicStart, NativeArt.PIXELS);
            subtitles150.draw(canvas, cinematic.cinematicPicture150(), cinematic.cinematicPosition150());
            canvas.restore();
            add(frontendBounds131(), this::finishCinematic, true);
        } else if (page.equals("title")) {
            RemasteredArt.drawTitle(canvas, titleArtwork, frontendWidth131, 480,
                NativeArt.PIXELS);
            if (glue != null) {
                glue.small.draw(canvas, "Tap to continue", 160, 446, 320, 1,
                    2, 0);
            }
            add(frontendBounds131(), this::showMain, true);
        } else if (page.equals("story")) {
            drawStory(canvas);
        } else {
            if (glue != null) {
                glue.draw(canvas, seconds, frontendWidth131);
            } else {
                paint.setColor(0xFF081329);
                canvas.drawRect(0, 0, 640, 480, paint);
                fallback(canvas, "StarDroid", 220, 22, 28, 0xFFC5CCE3);
                fallback(canvas, "Menu artwork could not load. Use App Options to re-import.", 30, 70,
                    14, 0xFFE1CF47);
            }
            if (page.equals("main")) {
                glueButton(canvas, 3, null, () -> modal = "choose");
                glueButton(canvas, 5, "", () -> activity.runOnUiThread(
                    activity::requestAppOptions));
                glueButton(canvas, 2, null, () -> activity.runOnUiThread(
                    activity::requestExit));
                glueButton(canvas, 9, null, () -> activity.runOnUiThread(
                    activity::requestDiagnostics));
                glueButton(canvas, 4, null, this::openMultiplayer114);
                glueButton(canvas, 8, null, this::playIntroduction);
            }
            if (page.equals("registry")) {
                drawRegistry(canvas);
            }
            if (page.equals("custom")) {
                drawCustom(canvas);
            }
            if (page.equals("replays")) {
                drawReplayBrowser(canvas);
            }
            if (page.equals("nearby")) {
                drawNearby(canvas);
            }
            if (page.equals("campaign")) {
                glueButton(canvas, 6, null, () -> missionList(2));
                glueButton(canvas, 7, null, () -> missionList(1));
                glueButton(canvas, 8, null, () -> missionList(0));
                glueButton(canvas, 9, null, () -> navigate(this::showRegistry));
                glueButton(canvas, 5, null, () -> openSaves(false));
                glueButton(canvas, 11, null, () -> navigate(this::showReplays));
                glueButton(canvas, 10, null, () -> navigate(() -> {
                    multiplayerSetup = multiplayerSaves = false;
                    showCustom();
                }));
            }
            if (page.equals("briefing")) {
                drawBriefing(canvas);
            }
            if (glue == null && (page.equals("main") || page.equals("campaign"))) {
                button(canvas, "App Options", 220, 438, 200, 30, () -> activity.runOnUiThread(
                    activity::requestAppOptions),
                    true);
            }
        }
        if (page.equals("game") && nearby != null && !nearby.status.equals("Connected")
            && lastOutcome == 0) {
            hud.small.draw(canvas, nearby.status, logicalWidth / 2f - 180, 52, 360, 1,
                2, 0);
        }
        if (page.equals("game") && nearby != null && networkStats && lastOutcome == 0) {
            float statusY = controls.controlGroups
                ? Math.max(70, 6
                    + (controlGroupRows() * 32 - 2) * controlGroupScale())
                : 70;
            paint.setColor(0xB0000000);
            canvas.drawRect(12, statusY, logicalWidth - 12, statusY + 36, paint);
            hud.small.draw(canvas, nearby.summary(), 20, statusY + 3, logicalWidth - 40,
                0, 2, 0);
            hud.small.draw(canvas, String.format(Locale.ROOT,
                "Display %.0f FPS | Draw %.1f ms/frame", displayFps, drawMs),
                20, statusY + 19, logicalWidth - 40, 0, 2, 0);
        }
        if (page.equals("game") && nearby != null && lastOutcome == 0 && modal.isEmpty()
            && nearby.canDropWaiting105()) {
            float dropY = Math.max(networkStats ? 114 : 76,
                (controls.controlGroups ? 6
                    + (controlGroupRows() * 32 - 2) * controlGroupScale() : 0)
                    + (networkStats ? 44 : 8));
            button(canvas, "Drop waiting players", logicalWidth / 2f - 100, dropY, 200, 28,
                () -> nearby.dropWaiting105(), true);
        }
        if (page.equals("game") && placement && modal.isEmpty()) {
            drawPlacementButtons(canvas);
        }
        if (!modal.isEmpty()) {
            flushMenuButtons();
            buttons.clear();
            menuBehindModal = false;
            drawModal(canvas);
        }
    }

    private void fallback(Canvas canvas, String text, float x, float y, int size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF);
        for (String line : NativeArt.clean(PortText.text(text)).split("\n")) {
            canvas.drawText(line, x, y + size, paint);
            y += size + 5;
        }
    }

    private void fallbackMenu(Canvas canvas, String text, float x, float y, int width, int height,
        int tone) {
        paint.setTextSize(16);
        paint.setTypeface(Typeface.SANS_SERIF);
        String source = Normalizer.normalize(PortText.text(text), Normalizer.Form.NFC);
        String plain = NativeArt.clean(source).replace('\n', ' ');
        float measured = paint.measureText(plain);
        float scale = Math.min(1f, width / Math.max(1f, measured));
        int color = tone == 3 ? 0xFFE1CF47
            : tone == 5 ? 0xFF73798B : 0xFFC5CCE3;
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        canvas.translate(x + (width - measured * scale) / 2f, y + (height - 18) / 2f);
        canvas.scale(scale, 1f);
        float drawX = 0;
        for (int index = 0; index < source.length();) {
            int codePoint = source.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint < 32) {
                // control code 4 highlights the following text, 1 restores the base color
                if (codePoint == 4) {
                    color = tone == 3 ? 0xFFF0F4FF : 0xFFFFEC73;
                } else if (codePoint == 1) {
                    color = tone == 3 ? 0xFFE1CF47
                        : tone == 5 ? 0xFF73798B : 0xFFC5CCE3;
                }
                continue;
            }
            String ch = new String(Character.toChars(codePoint));
            paint.setColor(color);
            canvas.drawText(ch, drawX, 16, paint);
            drawX += paint.measureText(ch);
        }
        canvas.restore();
    }

    private NativeArt.Font font() {
        if (page.equals("game") && hud != null) {
            return hud.menuLarge;
        }
        return glue != null ? glue.large : null;
    }

    private void text(Canvas canvas, String text, float x, float y, int width, int align, int tone) {
        NativeArt.Font typeface = font();
        if (typeface != null) {
            typeface.draw(canvas, text, x, y, width, align, tone, 0);
        } else {
            fallback(canvas, text, x, y, 16, tone == 3 ? 0xFFE1CF47 : 0xFFC5CCE3);
        }
    }

    private void panel(Canvas canvas, float x, float y, float width, float height) {
        if (!page.equals("game") && glue != null) {
            RemasteredArt.draw(canvas, glue.panel(Math.round(width), Math.round(height), false), x, y,
                NativeArt.PIXELS);
            return;
        }
        if (page.equals("game") && hud != null) {
            RemasteredArt.draw(canvas, hud.panel(Math.round(width), Math.round(height), false, true), x, y,
                NativeArt.PIXELS);
            return;
        }
        paint.setColor(0xF309173B);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFF4059AD);
        canvas.drawRect(x + .5f, y + .5f, x + width - .5f, y + height - .5f, paint);
        paint.setColor(0xFF172B6F);
        canvas.drawRect(x + 3.5f, y + 3.5f, x + width - 3.5f, y + height - 3.5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void button(Canvas canvas, String text, float x, float y, float width, float height,
        Runnable action, boolean enabled) {
        button(canvas, text, x, y, width, height, action, enabled, true);
    }

    private void button(Canvas canvas, String text, float x, float y, float width, float height,
        Runnable action, boolean enabled, boolean navigation) {
        if (page.equals("game") && hud != null) {
            RemasteredArt.draw(canvas, hud.panel(Math.round(width), Math.round(height), true, enabled), x, y,
                NativeArt.PIXELS);
        } else if (glue != null) {
            RemasteredArt.draw(canvas, glue.panel(Math.round(width), Math.round(height), true), x, y,
                NativeArt.PIXELS);
        } else {
            panel(canvas, x, y, width, height);
        }
        NativeArt.Font typeface = font();
        queueMenuButton(new RectF(x, y, x + width, y + height), action, enabled, text,
            navigation, caption -> {
                if (typeface != null) {
                    uiLine(canvas, caption, typeface, x + 3, y, (int) width - 6, (int) height,
                        1, enabled ? 3 : 5);
                } else {
                    fallbackMenu(canvas, caption, x + 3, y, (int) width - 6, (int) height,
                        enabled ? 3 : 5);
                }
            });
    }

    private void add(RectF rect, Runnable action, boolean enabled) {
        buttons.add(new Button(rect, action, enabled));
    }

    private void addMenuButton(RectF rect, Runnable action, boolean enabled, String caption) {
        Button button = new Button(rect, action, enabled && action != null);
        button.key = button.enabled ? MenuLabels.mnemonic(caption) : 0;
        button.page = page;
        button.modal = modal;
        buttons.add(button);
    }

    private void queueMenuButton(RectF rect, Runnable action, boolean enabled, String caption,
        Consumer<String> draw) {
        queueMenuButton(rect, action, enabled, caption, true, draw);
    }

    private void queueMenuButton(RectF rect, Runnable action, boolean enabled, String caption,
        boolean navigation, Consumer<String> draw) {
        queueMenuButtonVisual(rect, action, enabled, enabled, caption, navigation, draw);
    }

    private void queueMenuButtonVisual(RectF rect, Runnable action, boolean enabled, boolean highlight,
        String caption, Consumer<String> draw) {
        queueMenuButtonVisual(rect, action, enabled, highlight, caption, true, draw);
    }

    private void queueMenuButtonVisual(RectF rect, Runnable action, boolean enabled, boolean highlight,
        String caption, boolean navigation, Consumer<String> draw) {
        if (action == null) {
            draw.accept(NativeArt.clean(PortText.text(caption)));
            return;
        }
        if (page.equals("game") && modal.isEmpty() && !replayGame) {
            draw.accept(NativeArt.clean(PortText.text(caption)));
            add(rect, action, enabled);
            return;
        }
        Button button = new Button(rect, action, enabled);
        button.page = page;
        button.modal = modal;
        buttons.add(button);
        String label = Math.round(rect.left) + ":" + Math.round(rect.top) + ":"
            + Math.round(rect.width()) + ":" + Math.round(rect.height());
        menuCaptions.add(new MenuCaption(button, new MenuHotkeys.Entry(label, caption),
            highlight, navigation, draw));
    }
    private static final String GLU_PREFS = "campaign-progress-v1";

    private static final int MAX_PLAYERS = 32;

    /**
     * Hotkeys go only to navigation captions whose button is still in the list. They are keyed by
     * page and modal, but by page alone when the menu sits behind a modal.
     */
    private void flushMenuButtons() {
        if (menuCaptions.isEmpty()) return;
        ArrayList<MenuHotkeys.Entry> entries = new ArrayList<>();
        for (MenuCaption caption : menuCaptions)
            if (caption.navigation && buttons.contains(caption.button)) entries.add(caption.entry);
        (menuBehindModal ? backgroundMenuHotkeys : menuHotkeys)
                .assign(page + "|" + (menuBehindModal ? "" : modal), entries);
        for (MenuCaption caption : menuCaptions) if (buttons.contains(caption.button)) {
            // Disabled and non-navigation buttons get key 0, meaning no hotkey.
            caption.button.key = caption.navigation && caption.button.enabled ? caption.entry.key : 0;
            String shown = caption.navigation ? caption.entry.shown : MenuHotkeys.decorate(caption.entry.label, 0);
            caption.draw.accept(caption.highlight ? shown : NativeArt.clean(shown));
        }
        menuCaptions.clear();
    }

    private void glueButton(Canvas canvas, int index, String label, Runnable action) {
        glueButton(canvas, index, label, action, true);
    }

    private void glueButton(Canvas canvas, int index, String label, Runnable action, boolean fallbackColor) {
        if (glue == null) {
            // Without glue, buttons stack 42 pixels apart by how many buttons exist so far, so
            // call order sets their positions.
            button(canvas, label == null ? MenuLabels.forButton(page, index) : label, 205, 120 + buttons.size() * 42, 230, 32, action, true, fallbackColor);
            return;
        }
        NativeArt.Widget widget = glue.layout.get(index);
        // A missing or hidden widget produces no button at all.
        if (widget == null || !glue.labelVisible(index)) return;
        // Buttons stay inert while a screen change is pending or until 670 ms of the slide
        // animation have passed.
        boolean enabled = action != null && pendingScreen == null && (glue.elapsed >= 670 || !glue.slide);
        RectF rect = widget.hit();
        rect.offset(glue.shift(widget), 0);
        String text = MenuLabels.forWidget(glue.name, index, widget, label);
        queueMenuButtonVisual(rect, action, enabled, action != null, text, fallbackColor,
                caption -> glue.labelCaption(canvas, index, caption, action != null));
    }

    private void message(String text) { hint = text; modal = "message"; }

    private void missionList(int race) {
        listRace = race; listScroll = 0; missionOffset = 0; listVelocity = 0; visibleMissions.clear();
        for (int i = 0; i < missions.length(); i++) {
            JSONObject mission = missions.optJSONObject(i);
            // A mission is listed only when its game matches the expansion flag and it is not
            // hidden. campaignRace, falling back to race, must equal the requested race.
            if (mission.optString("game").equals(expansion ? "broodwar" : "starcraft") && mission.optInt("campaignRace", mission.optInt("race")) == race
                    && !mission.optBoolean("hidden")) {
                visibleMissions.add(mission);
                CinematicCatalog.Entry cinematic = CinematicCatalog.after(mission.optInt("code"));
                // The cinematic that follows a mission is listed as its own row directly after it.
                if (cinematic != null) visibleMissions.add(CinematicCatalog.row(cinematic));
            }
        }
        // -1 means nothing is chosen, and the OK action checks for it.
        chosenMission = visibleMissions.isEmpty() ? -1 : 0; modal = "missions";
    }

    private void openMultiplayer114() {
        registryForMultiplayer = true;
        modal = "multiplayer-choose";
    }

    private void acceptPlayerId114() {
        if (!profiles.contains(selectedProfile)) return;
        // The destination depends on whether the registry was opened for multiplayer.
        navigate(registryForMultiplayer ? this::showNearby : this::showCampaign);
    }

    private void showRegistry() {
        profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        listVelocity = 0;
        screen("registry", "glulogin", "palnl", true);
        music("title");
        sfx("swishin");
    }

    private void saveProfiles() {
        // Progress is synchronized with the profile list before it is serialized, so both saved
        // values agree.
        campaignProgress.synchronize(profiles);
        prefs.edit()
                .putString("profiles", new JSONArray(profiles).toString())
                .putString("profile", selectedProfile)
                .putString(GLU_PREFS, campaignProgress.serialize())
                .apply();
    }

    private void saveCampaignProgress() {
        prefs.edit().putString(GLU_PREFS, campaignProgress.serialize()).apply();
    }

    private void recordCampaignCompletion(int result) {
        // Cinematic rows, or no current mission, record an empty mission id.
        String mission = currentMission == null || currentMission.has("cinematic")
                ? "" : currentMission.optString("id");
        if (campaignProgress.record(campaignProfile, mission, result,
                campaign != null, replayGame, multiplayerGame)) saveCampaignProgress();
    }

    private boolean missionCompleted(JSONObject mission) {
        // Cinematic rows never show as completed.
        return !mission.has("cinematic")
                && campaignProgress.completed(selectedProfile, mission.optString("id"));
    }

    private void drawMissionCheck(Canvas canvas, float left, float top) {
        // Draws a small check mark one pixel column at a time, each column three pixels tall.
        Paint check = new Paint(); check.setColor(0xff7cdb58); int x = Math.round(left); int y = Math.round(top);
        // Columns -5..-3 step down from y-1 to y+1, then columns -2..4 rise from y+2 to y-4.
        for (int i = -5; i <= 4; i++) canvas.drawRect(x + i, y + (i < -2 ? i + 4 : -i), x + i + 1, y + (i < -2 ? i + 7 : -i + 3), check);
    }

    /**
     * Only the keyboard and input buffer are touched on the UI thread.
     */
    private void newProfile() { profileDraft = ""; modal = "profile-new"; profileEditing = true; activity.runOnUiThread(() -> { profileInput.clear(); showTextKeyboard(profileInput); }); }
    /**
     * This does nothing when no ID is selected.
     */
    private void deleteProfile() { if (!selectedProfile.isEmpty()) { profileDelete = selectedProfile; modal = "profile-delete"; } }
    private void cancelProfileDialog() { profileEditing = false; closeChat(); modal = ""; }

    private void confirmProfileDialog() {
        if (modal.equals("profile-new")) {
            // Newlines become spaces and the name is trimmed. A name that ends up empty is refused
            // and leaves the dialog open.
            String name = NativeArt.clean(profileDraft).replace('\n', ' ').trim();
            if (name.isEmpty()) return;
            String existing = null;
            // Names match case-insensitively. A match selects the existing ID instead of adding a
            // duplicate, and the last match wins.
            for (String profile : profiles) if (profile.equalsIgnoreCase(name)) existing = profile;
            // A new name is refused silently once 32 IDs exist.
            if (existing == null) { if (profiles.size() >= MAX_PLAYERS) return; profiles.add(name); }
            selectedProfile = existing != null ? existing : name;
        } else if (modal.equals("profile-delete")) {
            // After a delete, the first remaining ID is selected, or "" when none are left.
            profiles.remove(profileDelete); selectedProfile = profiles.isEmpty() ? "" : profiles.get(0);
            profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        } else return;
        saveProfiles(); cancelProfileDialog();
    }

    private void drawProfileDialog(Canvas canvas) {
        dimBackground134(canvas, 0x60000000);
        float x = (logicalWidth - 380) / 2f;
        paint.setColor(0xdb080b10); canvas.drawRoundRect(new RectF(x, 140, x + 380, 332), 6, 6, paint);
        redBorder(canvas, x, 140, 380, 192, false); boolean newProfile = modal.equals("profile-new");
        if (glue == null) {
            text(canvas, newProfile ? "New Player ID" : "Delete Player ID", x + 18, 156, 344, 1, 2);
            String body = newProfile ? profileDraft + (profileEditing ? "|" : "") : "Delete " + profileDelete + "?";
            body(canvas, body, x + 24, 205, 332, 54);
            if (newProfile) add(new RectF(x + 24, 205, x + 356, 259), () -> { profileEditing = true; activity.runOnUiThread(() -> showTextKeyboard(profileInput)); }, true);
            button(canvas, newProfile ? "OK" : "Delete", x + 24, 282, 154, 30, this::confirmProfileDialog,
                    !newProfile || !profileDraft.trim().isEmpty() && (profiles.size() < MAX_PLAYERS || profiles.contains(profileDraft.trim())));
            button(canvas, "Cancel", x + 202, 282, 154, 30, this::cancelProfileDialog, true);
        } else {
            uiLine(canvas, newProfile ? "New Player ID" : "Delete Player ID", glue.large, x + 18, 156, 344, 30, 1, 2);
            if (newProfile) {
                redBorder(canvas, x + 24, 205, 332, 32, profileEditing);
                String value = profileDraft + (profileEditing ? "|" : "");
                while (glue.dialogue.measure(value) > 316 && value.length() > 1) value = value.substring(1);
                uiLine(canvas, value, glue.dialogue, x + 32, 205, 316, 32, 0, 3);
                add(new RectF(x + 24, 205, x + 356, 237), () -> { profileEditing = true; activity.runOnUiThread(() -> showTextKeyboard(profileInput)); }, true);
                uiLine(canvas, profiles.size() >= MAX_PLAYERS ? "32 IDs saved. Delete one to add another." : "Enter a name (up to 24 characters).", glue.small, x + 24, 242, 332, 22, 0, 2);
            } else body(canvas, "Delete " + profileDelete + "?", x + 24, 205, 332, 54);
            redNavigationButton(canvas, newProfile ? "OK" : "Delete", x + 24, 282, 154, 30, this::confirmProfileDialog,
                    !newProfile || !profileDraft.trim().isEmpty() && (profiles.size() < MAX_PLAYERS || profiles.contains(profileDraft.trim())));
            redNavigationButton(canvas, "Cancel", x + 202, 282, 154, 30, this::cancelProfileDialog, true);
        }
    }

    private void drawRegistry(Canvas canvas) {
        if (glue == null) {
            // The fallback list pages six rows at a time. Up and Down move a whole page, and the
            // scroll is clamped to the last full page.
            int rows = 6, scroll = Math.min(profileScroll, Math.max(0, profiles.size() - rows));
            for (int i = scroll; i < Math.min(profiles.size(), scroll + rows); i++) {
                String value = profiles.get(i); float y = 112 + (i - scroll) * 34;
                panel(canvas, 120, y, 400, 28);
                fallbackMenu(canvas, NativeArt.clean((value.equals(selectedProfile) ? "> " : "") + value), 123, y, 394, 28, 3);
                add(new RectF(120, y, 520, y + 28), () -> { selectedProfile = value; saveProfiles(); }, true);
            }
            button(canvas, "Up", 120, 320, 94, 28, () -> profileScroll = Math.max(0, scroll - rows), scroll > 0, false);
            button(canvas, "Down", 226, 320, 94, 28, () -> profileScroll = scroll + rows, scroll + rows < profiles.size(), false);
            button(canvas, "New ID", 120, 360, 190, 32, this::newProfile, profiles.size() < MAX_PLAYERS);
            button(canvas, "Delete ID", 330, 360, 190, 32, this::deleteProfile, profiles.contains(selectedProfile));
            button(canvas, "OK", 120, 402, 190, 32, this::acceptPlayerId114, profiles.contains(selectedProfile));
            button(canvas, "Back", 330, 402, 190, 32, () -> navigate(this::showMain), true);
            return;
        }
        glue.label(canvas, 9, null, true);
        NativeArt.Widget box = glue.layout.get(8); float x = glue.shift(box);
        profileViewport.set(box.x + x, box.y, box.x + x + box.w, box.y + box.h);
        // Nine 23-pixel rows are visible, so 12 profiles allow at most (12 - 9) * 23 = 69 pixels
        // of scroll.
        profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        profileScroll = (int) (profileOffset / 23);
        canvas.save(); canvas.clipRect(box.x + x, box.y, box.x + x + box.w, box.y + box.h);
        // Ten rows are drawn because a partly scrolled top row leaves room for one more at the
        // bottom.
        for (int i = profileScroll; i < Math.min(profiles.size(), profileScroll + 10); i++) {
            String value = profiles.get(i); float y = box.y + i * 23 - profileOffset;
            glue.large.draw(canvas, value, box.x + x + 4, y + 2, box.w - 8, 0, value.equals(selectedProfile) ? 4 : 2, 0);
            RectF row = new RectF(box.x + x, y, box.x + x + box.w, y + 23);
            // As with missions, only the visible slice of a row is tappable. Rows also stay
            // disabled until the slide-in has run 670 ms.
            if (row.intersect(profileViewport)) add(row, () -> { selectedProfile = value; saveProfiles(); },
                    pendingScreen == null && glue.elapsed >= 670);
        }
        canvas.restore();
        glueButton(canvas, 4, null, this::acceptPlayerId114);
        glueButton(canvas, 5, null, () -> navigate(this::showMain));
        glueButton(canvas, 6, null, this::newProfile);
        glueButton(canvas, 7, null, this::deleteProfile);
    }

    /**
     * Rows are 19 pixels and the viewport shows 162, so 12 rows give a maximum offset of 228 - 162
     * = 66.
     */
    private float missionMaxOffset() { return Math.max(0, visibleMissions.size() * 19 - 162); }

    private String historyLabel(JSONObject mission) {
        String prefix = mission.has("cinematic") ? "Cinematic: "
                : mission.optInt("code") == 50 ? "Tutorial: "
                : mission.optInt("number") == 0 ? "" : mission.optInt("number") + ". ";
        return prefix + missionTitle192(mission);
    }

    /**
     * The first title that the installed locales' history or the mission's own story gives for
     * this row, else the row's English title.
     */
    private String missionTitle192(JSONObject mission) {
        String cinematic = mission.optString("cinematic");
        int row = cinematic.isEmpty() ? CampaignTitles192.historyRow(mission.optInt("code")) : CampaignTitles192.filmRow(cinematic);
        for (File file : GameLocales149.campaignTitleFiles(mission.optString("opening"))) {
            String locale = CampaignTitles192.fileLocale(file, GameLocales149.generation(), GameLocales149.textCode());
            CampaignTitles192.Reader reader = () -> java.nio.file.Files.readAllBytes(file.toPath());
            String title = file.getName().endsWith(".json") ? campaignTitles192.historyTitle(file, row)
                    : file.getName().endsWith(".tbl") ? campaignTitles192.coreTitle(file.getPath().hashCode(), row, locale, reader)
                    : campaignTitles192.title(file, cinematic, locale, "", reader);
            if (!title.isEmpty()) return title;
        }
        return mission.optString("title");
    }

    private boolean drawHistory(Canvas canvas) {
        // Returns false without glue or on any exception, having drawn only part of the screen.
        if (glue == null) return false;
        try {
            RemasteredArt.draw(canvas, art.pcx("glue/campaign/phist.pcx", true, 138).image, 130, 114, NativeArt.PIXELS);
            NativeArt.Dialog dialog = dialog("gluhist");
            NativeArt.Widget title = dialog.get(65535), list = dialog.get(6);
            missionViewport.set(130 + list.x, 114 + list.y, 130 + list.x + list.w - 36, 114 + list.y + list.h);
            missionOffset = Math.min(missionOffset, missionMaxOffset());
            // The first row may be partly scrolled off. Drawing 9 rows from here covers the
            // roughly 8.5 visible rows.
            listScroll = (int) (missionOffset / 19);
            glue.small.draw(canvas, title.text, 130 + title.x, 114 + title.y, title.w, 1, 2, 0);
            canvas.save();
            canvas.clipRect(missionViewport);
            for (int row = listScroll; row < Math.min(visibleMissions.size(), listScroll + 9); row++) {
                JSONObject mission = visibleMissions.get(row);
                String text = historyLabel(mission);
                float rowY = 114 + list.y + row * 19 - missionOffset;
                if (missionCompleted(mission)) drawMissionCheck(canvas, 130 + list.x + 10, rowY + 9.5f);
                // Mode 5 marks missions that are not installed, and those rows cannot be tapped.
                // Mode 4 marks the chosen row.
                int mode = !installed(mission) ? 5 : row == chosenMission ? 4 : 3;
                // A copy is needed because the loop variable cannot be captured by the lambda.
                int captured = row;
                uiLine(canvas, text, glue.large, 130 + list.x + 22, rowY,
                        (int) missionViewport.width() - 26, 19, 0, mode);
                RectF hit = new RectF(missionViewport.left, rowY, missionViewport.right, rowY + 19);
                // intersect shrinks hit to its visible part, and rows wholly outside the viewport
                // get no button.
                if (hit.intersect(missionViewport))
                    add(hit, () -> chosenMission = captured, installed(mission));
            }
            canvas.restore();
            // The scrollbar appears only when more than 8 rows exist.
            if (visibleMissions.size() > 8)
                drawMissionScrollbar(canvas, new RectF(missionViewport.right, missionViewport.top,
                        130 + list.x + list.w, missionViewport.bottom));
            NativeArt.Widget ok = dialog.get(1), cancel = dialog.get(3);
            paint.setColor(Color.BLACK);
            canvas.drawRect(142, 316, 498, 360, paint);
            float buttonY = 114 + ok.y;
            // The chosen row is read when OK is tapped, not when it is drawn.
            Runnable action = () -> { if (chosenMission >= 0) { JSONObject mission = visibleMissions.get(chosenMission); navigate(() -> chooseMission(mission)); } };
            button(canvas, "OK", 150, buttonY, 164, 34, action, chosenMission >= 0 && installed(visibleMissions.get(chosenMission)));
            button(canvas, "Cancel", 326, 114 + cancel.y, 164, 34, () -> modal = "", true);
            return true;
        } catch (Exception ignored) { return false; }
    }

    private void drawMissionScrollbar(Canvas canvas, RectF host) {
        // The scrollbar is drawn in its own units, about 1.75 host pixels each. scale maps its
        // height back onto the host, so a host 175 tall gives outlineHeight 100 and scale 1.75.
        int outlineHeight = Math.round(host.height() / 1.75f);
        float scale = host.height() / outlineHeight;
        canvas.save();
        canvas.translate(host.left + (host.width() - 16 * scale) / 2, host.top);
        canvas.scale(scale, scale);
        glue.scrollbar(canvas, 0, 0, outlineHeight, missionMaxOffset() == 0 ? 0
                : missionOffset / missionMaxOffset());
        canvas.restore();
        // The 32-pixel end zones step one 19-pixel row and stop any fling.
        add(new RectF(host.left, host.top, host.right, host.top + 32),
                () -> { missionOffset = Math.max(0, missionOffset - 19); listVelocity = 0; }, missionOffset > 0);
        add(new RectF(host.left, host.bottom - 32, host.right, host.bottom),
                () -> { missionOffset = Math.min(missionMaxOffset(), missionOffset + 19); listVelocity = 0; },
                missionOffset < missionMaxOffset());
        Button button = new Button(new RectF(host.left, host.top + 32, host.right, host.bottom - 32),
                () -> {}, missionMaxOffset() > 0);
        button.vertical = true;
        // insert is where the drag track starts relative to the slider rect, and range is the
        // track length, both in host pixels. For example, a host 175 tall gives outlineHeight 100,
        // scale 1.75, insert 8.25 and range 94.5.
        float insert = 23 * scale - 32, range = (outlineHeight - 46) * scale;
        // Arrays let the lambda keep state between calls. Long.MIN_VALUE makes the first call
        // count as a new touch.
        long[] grabbed = {Long.MIN_VALUE}; float[] grab = {0};
        button.slider = value -> {
            float maximum = missionMaxOffset();
            float position = value * button.rect.height() - insert;
            // On a new touch, remember where the thumb was grabbed if the touch landed near it.
            if (grabbed[0] != downAt) {
                grabbed[0] = downAt;
                float current = maximum > 0 ? missionOffset / maximum * range : 0;
                // A touch within 9 scaled pixels of the thumb keeps its offset from the thumb, so
                // the thumb does not jump. A touch farther away moves the thumb centre to the
                // touch point.
                grab[0] = Math.abs(position - current) <= 9 * scale ? position - current : 0;
            }
            // The result is clamped to 0..maximum, so when nothing scrolls (maximum 0) the offset
            // stays 0.
            missionOffset = Math.max(0, Math.min(maximum, (position - grab[0]) / range * maximum));
            listVelocity = 0;
        };
        buttons.add(button);
    }

    private void closeNearby() {
        closeChat();
        movingSlot = -1;
        // Diagnostics are captured before leave and close so that the last session's state is
        // still readable afterwards.
        if (nearby != null) lastNetworkDiagnostics = nearby.diagnostics() + "\n"
                + (nearbyRadio == null ? "" : nearbyRadio.diagnostics());
        if (nearby != null) nearby.leave();
        if (nearbyRadio != null) nearbyRadio.close();
        // Bumping the generation first makes every callback captured by the previous openNearby
        // call a no-op from here on, even if it is already queued.
        nearbyGeneration++;
        nearby = null;
        nearbyRadio = null;
        nearbyGames.clear();
        nearbyPage = 0;
        nearbyTransport = "";
    }

    private void showNearby() {
        closeNearby();
        nearbyResume = null;
        nearbyResuming = false;
        multiplayerSetup = false;
        multiplayerSaves = true;
        NativeBridge.endGame();
        activeGame = multiplayerGame = false;
        campaign = null;
        currentMission = null;
        lastOutcome = 0;
        nearbySetup = newCustomSetup113(true);
        installBundledMaps();
        customMaps = NativeMaps.list(gameFiles);
        // A negative race is reset to 1 on entering nearby play. createNearby may still see a
        // negative value if it is set again later.
        if (customRace < 0) customRace = 1;
        nearbyStage = "connection";
        screen("nearby", "gluconn", "palnl", true);
        sfx("swishin");
        nearbyStatus = "Choose a connection, then host or join a game.";
    }

    private void showNearbyLobby() {
        // When the lobby is already showing and glue is not exiting, this returns early so the
        // screen transition and sound are not replayed.
        if (page.equals("nearby") && nearbyStage.equals("lobby") && glue != null && !glue.exiting) return;
        nearbyStage = "lobby";
        screen("nearby", "gluchat", "palnl", true);
        sfx("swishin");
    }

    private void hostCustom() {
        multiplayerSetup = true;
        multiplayerSaves = true;
        nearbyResume = null;
        nearbyResuming = false;
        showCustom();
    }

    private void joinNearby() {
        nearbyStage = "join";
        selectedNearby = "";
        screen("nearby", "glujoin", "palnl", true);
        sfx("swishin");
        openNearby(false);
    }

    private void createNearby() {
        try {
            requireMapExpansion116(nearbyExpansion);
            validateCustomSetup(nearbySetup, true);
            if (!nearbySetup.useMapSettings) {
                // Slot 0 is left alone. Slots below customStarts get controller 1 and the rest 0.
                // For example, customStarts = 4 gives slots 1 to 3 the value 1 and slots 4 to 7
                // the value 0.
                for (int slot = 1; slot < 8; ++slot)
                    nearbySetup.controllers[slot] = slot < customStarts ? 1 : 0;
                // A negative customRace picks a random race from 0 to 2 for slot 0.
                nearbySetup.races[0] = customRace < 0 ? new Random().nextInt(3) : customRace;
            }
            // The remembered race follows whatever race the first human slot ended up with,
            // including a random pick.
            customRace = nearbySetup.races[nearbySetup.firstHumanSlot()];
            showNearbyLobby();
            openNearby(true);
        } catch (Exception error) {
            hint = error.getMessage();
            modal = "map-error";
        }
    }

    /**
     * Without a chosen map, the bundled asset is copied to the cache once. An existing cached file
     * is reused without being checked.
     */
    private File nearbySourceMap() throws Exception {
        if (customMap != null) return customMap;
        File map = new File(cache, "weave.scx");
        cache.mkdirs();
        if (!map.exists()) try (InputStream in = activity.getAssets().open("native/weave.scx");
                FileOutputStream out = new FileOutputStream(map)) {
            // The read is capped at 32 MiB.
            out.write(NativeData.read(in, 32 * 1024 * 1024));
        }
        return map;
    }

    /**
     * closeNearby runs first, so the generation captured below belongs to this session only. Any
     * earlier match, radio or queued callback is ignored once this call bumps the counter.
     */
    private void openNearby(boolean host) {
        closeNearby();
        multiplayerProblem139 = "";
        final int generation = nearbyGeneration;
        RoomMatch match = new RoomMatch(host, customRace, selectedProfile, new RoomMatch.Engine() {
            private byte[][] sessionNames;
            private int sessionHost = -1;

            @Override public JSONObject coreData139() {
                return multiplayerCoreData139();
            }
            @Override public void sessionIdentity(byte[][] names, int hostIndex) {
                this.sessionNames = names;
                this.sessionHost = hostIndex;
            }
            @Override public byte[] snapshot() { return NativeBridge.multiplayerSave(); }
            @Override public void restore(byte[] bytes) throws Exception {
                NativeBridge.multiplayerRestore(bytes);
                // Restored EUD options are checked against value(61, 0) after the native restore
                // has completed.
                nearbySetup.validateRestoredEudOptions109(NativeBridge.value(61, 0));
            }
            @Override public void countdown(int seconds) {
                // The sound plays only for positive seconds. A zero tick is silent.
                if (seconds > 0) sfx("countdown");
            }
            @Override public void reloading() {
                activeGame = false;
                lastOutcome = 0;
                modal = "";
                movingSlot = -1;
                showNearbyLobby();
            }
            @Override public boolean briefing140() {
                closeChat();
                modal = "";
                activeGame = false;
                if (hud == null) hud = createHud(missionRace);
                music("briefing");
                showBriefing();
                return true;
            }
            @Override public void briefingCancelled140() {
                NativeBridge.sound(null, 62, false);
                closeBriefMovies();
                pendingScreen = null;
                modal = "";
                activeGame = false;
                showNearbyLobby();
                music("title");
            }
            @Override public long[] prepare(byte[] mapBytes, MatchSetup setup, int local,
                                            boolean hostExpansion) throws Exception {
                // For Use Map Settings, the expansion requirement is checked before endGame, so a
                // rejected map leaves the current game untouched.
                File target = NativeData.nearbyMap(mapBytes, cache);
                if (setup.useMapSettings)
                    MapExpansion116.require(MapExpansion116.classify(NativeBridge.mapScenario(target.getPath())), hostExpansion);
                nearbySetup = setup;
                NativeBridge.endGame();
                // Slot 3 is reset before inspectMap reopens it with the received map.
                NativeBridge.open(3, "");
                inspectMap(target);
                validateCustomSetup(setup, true);
                multiplayerGame = true;
                multiplayerSaves = true;
                missionCode = 0;
                missionRace = setup.races[local];
                expansion = hostExpansion;
                campaign = null;
                currentMission = null;
                releaseSavedMap();
                activeMapSource = target;
                // sessionNames and sessionHost stay null and -1 unless sessionIdentity was called
                // before prepare.
                long[] started = NativeBridge.configuredInit(local, nearbySetup.races, nearbySetup.controllers,
                        nearbySetup.difficulty, hostExpansion, nearbySetup.freeForAll, true, nearbySetup.teams,
                        nearbySetup.teamGame, nearbySetup.heroMode, nearbySetup.useMapSettings, nearbySetup.colors,
                        sessionNames, sessionHost, nearbySetup.nativeEudTiming(),
                        nearbySetup.nativeEudOptions109(), nearbySetup.matchOptions113, nearbyResuming);
                // A campaign object exists only for Use Map Settings games. Melee games get null.
                campaign = setup.useMapSettings
                        ? new NativeCampaign(NativeBridge.chk(), local, true) : null;
                speed = nearbySetup.frameMs();
                nearbyExpansion = hostExpansion;
                if (!nearbyStage.equals("lobby")) showNearbyLobby();
                activeGame = false;
                lastOutcome = 0; instant = false;
                commandError = ""; errorSeq = -1;
                // The old HUD is discarded here, so started() or briefing140() builds a new one
                // for this game's missionRace.
                if (hud != null) { hud.close(); hud = null; }
                applyInterfaceGraphicsPolicy();
                return started;
            }
            @Override public void chat(String text) {
                NativeBridge.eudChat(text.getBytes(StandardCharsets.UTF_16LE));
            }
            @Override public void gameChat203(int sender, String prefix, String displayed, String message) {
                chatLines203.add(GameChat203.Line.player(sender, prefix, displayed, message));
                chatEnds203.add(clock + NativeCampaign.displayTextDuration(message));
            }
            @Override public byte[] collect() { return NativeBridge.multiplayerCollect(); }
            @Override public long hash() { return NativeBridge.multiplayerHash(); }
            @Override public void apply(byte[][] commands) { NativeBridge.multiplayerApplyAll(commands); }
            @Override public void step() { NativeBridge.multiplayerStep(); }
            @Override public int frameMs(int local) {
                return NativeBridge.value(44, local);
            }
            @Override public boolean gamePaused() {
                return NativeBridge.value(54, 0) != 0;
            }
            @Override public int dropWaitSeconds() {
                return NativeBridge.value(58, 0);
            }
            @Override public long dropClock105() {
                // Masks to an unsigned 32-bit value, so an int of -1 becomes 4294967295 rather
                // than a negative long.
                return NativeBridge.value(59, 0) & 0xffffffffL;
            }
            @Override public void started() {
                closeChat();
                pendingScreen = null;
                if (hud == null) hud = createHud(missionRace);
                activeGame = true;
                startMission();
            }
            @Override public void stopped(String reason, boolean peerLeft) {
                // A stop from a superseded session must not overwrite the status or the modal of
                // the current one.
                if (generation != nearbyGeneration) return;
                // An outcome already recorded, or a nonzero value(7, 0) during an active game,
                // takes priority over the stop reason.
                if (lastOutcome != 0 || (activeGame && NativeBridge.value(7, 0) != 0)) return;
                nearbyStatus = reason;
                multiplayerProblem139 = reason == null ? "" : reason;
                if (page.equals("briefing")) {
                    NativeBridge.sound(null, 62, false);
                    closeBriefMovies();
                    pendingScreen = null;
                }
                // When a peer leaves mid-game, the local game keeps running without the match
                // object. A hint is shown for 4000 ms of clock instead of the error modal.
                if (peerLeft && activeGame && page.equals("game")) {
                    NativeBridge.multiplayerPeerLeft();
                    nearby = null;
                    modal = "";
                    hint = "Opponent left the match";
                    hintUntil = clock + 4000;
                    return;
                }
                modal = "nearby-error";
                cancelGesture();
            }
        }, new RoomMatch.Link() {
            @Override public void send(int id, byte[] bytes) {
                // Link calls from a stale match are dropped, so an old RoomMatch can never send,
                // drop or close through a newer radio.
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.send(id, bytes);
            }
            @Override public void drop(int id) {
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.drop(id);
            }
            @Override public void close() {
                if (generation == nearbyGeneration && nearbyRadio != null) nearbyRadio.close();
            }
        }, new NearbyMapCache(new File(cache, "nearby-maps")), () -> System.nanoTime() / 1_000_000);
        nearby = match;
        try {
            if (host) {
                File source = nearbySourceMap();
                inspectMap(source);
                // The expansion check is skipped when resuming, because the resumed settings come
                // with the snapshot.
                if (!nearbyResuming) requireMapExpansion116(nearbyExpansion);
                validateCustomSetup(nearbySetup, true);
                // The resume snapshot is handed over once and then cleared, so a later host call
                // starts fresh.
                match.hostSettings(nearbySetup, nearbyResume);
                nearbyResume = null;
                // This relies on inspectMap(source) above having opened the map in slot 3. For
                // melee setups, nearbyMapBytes reads the scenario from that slot.
                match.hostMap(nearbyMapBytes(source, nearbySetup), customName, nearbyExpansion);
            }
            nearbyRadio = new NativeNearby(activity, new NativeNearby.Listener() {
                @Override public void status(String message) {
                    // Radio events are deferred through enqueue. The generation is checked again
                    // when the runnable runs, because closeNearby may have happened in between.
                    enqueue(() -> {
                        if (generation == nearbyGeneration) {
                            nearbyStatus = message;
                            nearbyTransport = message;
                            if (!match.connected) match.status = message;
                        }
                    });
                }
                @Override public void found(String id, String name) {
                    enqueue(() -> {
                        if (generation != nearbyGeneration) return;
                        // Updates of known games are free; new games obey the cap.
                        if (nearbyGames.size() < 64 || nearbyGames.containsKey(id))
                            nearbyGames.put(id, name);
                    });
                }
                @Override public void lost(String id) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) nearbyGames.remove(id);
                    });
                }
                @Override public void connected(int local, String peer) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.connected(local, peer);
                    });
                }
                @Override public void received(int connection, byte[] bytes) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.receive(connection, bytes);
                    });
                }
                @Override public void disconnected(int connection) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.disconnected(connection);
                    });
                }
                @Override public void failed(String reason) {
                    enqueue(() -> {
                        if (generation == nearbyGeneration) match.fail(reason);
                    });
                }
            });
            nearbyRadio.useWifi(nearbyWifi);
            nearbyRadio.start(host, selectedProfile);
        } catch (Exception problem) {
            // Setup and radio failures are reported through the match rather than thrown. The
            // match object stays assigned to nearby.
            match.fail(problem.getMessage());
        }
    }

    private void inspectMap(File source) throws Exception {
        // Maps over 64 MiB are rejected before anything is opened, and no inspection state
        // changes.
        if (source.length() > 64L * 1024 * 1024) throw new IOException("Map is too large.");
        NativeBridge.open(3, source.getPath());
        byte[] scenario = NativeBridge.asset(3, "staredit/scenario.chk");
        if (scenario == null) throw new IOException("No scenario in this map.");
        NativeMapInfo info = NativeMapInfo.parse(scenario, GameLanguage.mapCharset());
        Map scenarioSections = info.sections;
        int width = info.width, height = info.height;
        // From here on, the inspected map replaces all custom-map fields. Only the earlier checks
        // can abort without changing state.
        customMapInfo = info;
        customMapScenario107 = scenario;
        inspectedMap107 = source;
        customName = NativeArt.clean(info.title);
        // If the title is empty after cleaning, the file label is used as the name.
        if (customName.isEmpty()) customName = NativeMaps.label(source);
        customDescription = NativeArt.clean(info.description);
        mapDetailsOffset = 0;
        mapDetailsText = null;
        listVelocity = 0;
        customWidth = width;
        customHeight = height;
        customStarts = info.starts;
        // The previous bitmap is recycled before its reference is dropped.
        if (mapThumbnail != null) mapThumbnail.recycle();
        mapThumbnail = null;
        mapPreviewError = "";
        try {
            mapThumbnail = mapPreviews.create(scenarioSections, width, height);
        } catch (Exception ignored) {
            mapPreviewError = "Preview unavailable";
        }
        // The tileset index selects one of eight names. Any value outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException, and this happens after the other fields were already
        // updated.
        customTileset = new String[] { "Badlands", "Space Platform", "Installation", "Ashworld",
                "Jungle", "Desert", "Ice", "Twilight" }[info.tileset];
    }

    private void validateCustomSetup(MatchSetup setup, boolean forNetwork) throws Exception {
        // The filter check applies only on the custom page. Network validation from the nearby
        // page skips it.
        if (page.equals("custom") && !customMaps.contains(customMap))
            throw new IOException("No maps match this filter.");
        if (customMapInfo == null) throw new IOException("Choose a readable map.");
        if (setup.useMapSettings) {
            setup.checkMapSettings(customMapInfo.owners, customMapInfo.races,
                    customMapInfo.forces);
            // Network games need at least two human slots with Use Map Settings, or at least two
            // start locations for melee.
            if (forNetwork && setup.humanSlots() < 2)
                throw new IOException("This map has fewer than two human player slots.");
        } else {
            if (!customMapInfo.meleeCompatible)
                throw new IOException("Choose Use Map Settings for this map.");
            if (forNetwork && customStarts < 2)
                throw new IOException("Multiplayer needs at least two starting locations.");
            if (setup.starts > customStarts)
                throw new IOException("The map has fewer starting locations than this setup.");
        }
        // Round-trip the setup through its JSON form to validate it.
        MatchSetup.read(setup.json(), forNetwork);
    }

    private byte[] nearbyMapBytes(File source, MatchSetup setup) throws Exception {
        // Melee games send only the scenario chunk from slot 3. Use Map Settings games send the
        // whole map file, capped at 32 MiB.
        if (!setup.useMapSettings)
            return NativeBridge.asset(3, "staredit/scenario.chk");
        try (InputStream in = new FileInputStream(source)) {
            return NativeData.read(in, 32 * 1024 * 1024);
        }
    }

    private void drawNearby(Canvas canvas){
        // Nothing is drawn while exiting or before elapsed reaches 670.
        if(glue==null)drawMenuUnavailable(canvas,this::showMain);
        else if(glue.exiting||glue.elapsed<670)return;
        else if(nearbyStage.equals("connection")){
            customLabel(canvas,65535,"Select Connection",glue.large,0);
            redButton(canvas,"Bluetooth + Wi-Fi Direct",60,102,264,34,()->nearbyWifi=true,true);
            redButton(canvas,"Bluetooth",60,146,264,34,()->nearbyWifi=false,true);
            uiLine(canvas,nearbyWifi?"Bluetooth + Wi-Fi Direct":"Bluetooth",glue.dialogue,380,90,224,36,1,4);
            body(canvas,nearbyWifi?"Find nearby devices over Bluetooth. Each connection switches to Wi-Fi Direct when available.":"Connect nearby devices directly over Bluetooth.",380,140,222,110);
            customLabel(canvas,14,"Multiplayer",glue.large,0);
            redNavigationButton(canvas,"Host Game",58,284,262,30,()->navigate(this::hostCustom),true);
            redNavigationButton(canvas,"Join Game",58,322,262,30,()->navigate(this::joinNearby),true);
            glueButton(canvas,9,"Load Saved",()->{multiplayerSaves=true;openSaves(false);});
            glueButton(canvas,10,null,()->navigate(this::showMain));
        }else if(nearbyStage.equals("join")){
            customLabel(canvas,65535,"Join Game",glue.large,0);
            // Clamp the page after the list shrinks, e.g. 8 games give at most page (8-1)/7 = 1;
            // an empty list gives page 0.
            nearbyPage=Math.min(nearbyPage,Math.max(0,(nearbyGames.size()-1)/7));
            int listed=0,row=0;
            for(Map.Entry<String,String> game:nearbyGames.entrySet()){
                // Skip the entries on earlier pages, 7 rows per page.
                if(listed++<nearbyPage*7)continue;
                if(row>=7)break;
                String address=game.getKey();
                float rowTop=94+row*30;
                redBorder(canvas,64,rowTop,270,26,false);
                uiLine(canvas,game.getValue(),glue.dialogue,68,rowTop,262,26,1,
                        menuColor(64,rowTop,270,26,true));
                add(new RectF(64,rowTop,334,rowTop+26),()->selectedNearby=address,true);
                row++;
            }
            RoomMatch joining=nearby;
            body(canvas,joining==null?nearbyStatus:joining.status,410,95,190,108);
            uiLine(canvas,nearbyGames.getOrDefault(selectedNearby,"Select a host"),glue.dialogue,410,210,190,32,1,4);
            glueButton(canvas,15,"Search Again",nearbyRadio==null?null:()->nearbyRadio.refresh(),false);
            if(nearbyGames.size()>7){
                redButton(canvas,"Previous",64,350,130,24,()->nearbyPage--,nearbyPage>0);
                redButton(canvas,"Next",204,350,130,24,()->nearbyPage++,nearbyGames.size()>(nearbyPage+1)*7);
            }
            glueButton(canvas,13,"Join",()->{
                // Join only once a host has been selected and the radio exists.
                if(nearbyRadio!=null&&!selectedNearby.isEmpty())nearbyRadio.join(selectedNearby);
            });
            glueButton(canvas,14,null,()->navigate(this::showNearby));
        }else{
            // Before a room exists the local nearbySetup is shown and the user counts as host.
            MatchSetup setup=nearby==null?nearbySetup:nearby.setup;
            boolean host=nearby==null||nearby.host;
            // actionable is false whenever there is no room, so each later condition that
            // dereferences nearby must keep actionable first in its && chain; that order is what
            // keeps those reads off a null room.
            boolean actionable=nearby!=null&&!nearby.closed&&nearby.countdown==0;
            for(int next=0;next<setup.starts;next++){
                int slot=next;
                float rowY=34+slot*26;
                String occupant=setup.controllers[slot]==0?"Closed":
                    setup.controllers[slot]==2?"Computer":
                    nearby==null||nearby.occupants[slot]<0?"Player (Open)":nearby.names[slot];
                uiLine(canvas,Integer.toString(slot+1),glue.dialogue,29,rowY,21,24,0,2);
                boolean canMove=actionable&&host&&(!setup.useMapSettings||setup.humanSlot(slot));
                // Column layout: names start at 52 and races sit 8 px after them, e.g. 52+164 =
                // 216 and races start at 224 and end at 314, leaving 322 for the color swatch;
                // team games give 118 for names and 78 for races, ending at 256, with the team
                // button at 264.
                int nameWidth=setup.useMapSettings?112:setup.teamGame?118:164;
                redBorder(canvas,52,rowY,nameWidth,24,movingSlot==slot);
                queueMenuButton(new RectF(52,rowY,52+nameWidth,rowY+24),()->lobbySlot(slot),canMove,occupant,false,caption->
                        uiLine(canvas,caption,glue.dialogue,57,rowY,nameWidth-10,24,0,
                                canMove?menuColor(52,rowY,nameWidth,24,true):2));
                float raceX=setup.useMapSettings?172:setup.teamGame?178:224;
                int raceWidth=setup.useMapSettings?76:setup.teamGame?78:90;
                redBorder(canvas,raceX,rowY,raceWidth,24,false);
                boolean canRace=actionable&&!nearby.resuming&&setup.controllers[slot]!=0
                        &&(host||slot==nearby.localSlot)&&setup.raceSelectable(slot);
                queueMenuButton(new RectF(raceX,rowY,raceX+raceWidth,rowY+24),()->{
                    try{nearby.changeRace(slot);}
                    catch(Exception ex){nearby.fail(ex.getMessage());}
                },canRace,
                        setup.controllers[slot]==0?"":setup.raceLabel(slot),
                        false,caption->uiLine(canvas,caption,glue.dialogue,raceX+5,rowY,raceWidth-10,24,0,
                                menuColor(raceX,rowY,raceWidth,24,canRace)));
                if(setup.useMapSettings){
                    drawMapTeam(canvas,setup.controllers[slot]==0?-1:setup.mapForces[slot],
                            256f,rowY,100,24);
                }else{
                    if(setup.teamGame)redButton(canvas,"Team "+setup.teams[slot],264,rowY,58,24,
                            ()->{try{nearby.setup.teams[slot]=nearby.setup.teams[slot]%8+1;nearby.settingsChanged();}
                            catch(Exception ex){nearby.fail(ex.getMessage());}},
                            actionable&&host&&!nearby.resuming&&setup.controllers[slot]!=0);
                    lobbyColorButton(canvas,setup,slot,setup.teamGame?330:322,rowY,
                            setup.teamGame?26:34,24,true,
                            actionable&&!nearby.resuming&&setup.controllers[slot]!=0
                                    &&(host||slot==nearby.localSlot));
                }
            }
            drawMatchOptionsButton113(canvas,setup,true,actionable);
            uiLine(canvas,customName.replace('\n',' '),glue.dialogue,410,80,190,24,1,2);
            drawMapDetailsThumbnail(canvas,441,108,128,128);
            uiLine(canvas,customWidth+" x "+customHeight+" · "+(nearbyExpansion?"Brood War":"StarCraft"),
                    glue.tiny,410,238,190,14,1,2);
            mapSettingButton(canvas,setup.mode(),410,255,190,20,()->changeLobbySetting(0),
                    actionable&&host&&!nearby.resuming&&!setup.useMapSettings);
            mapSettingButton(canvas,setup.useMapSettings?"Difficulty: Map Settings":
                            "Difficulty: "+setup.difficultyLabel112(),410,279,190,20,
                    ()->changeLobbySetting(1),actionable&&host&&!nearby.resuming&&!setup.useMapSettings);
            mapSettingButton(canvas,"Speed: "+MatchSetup.SPEEDS[setup.speed],410,303,190,20,
                    ()->changeLobbySetting(2),actionable&&host&&!nearby.resuming);
            body(canvas,movingSlot>=0?"Tap a destination slot to move "+nearby.names[movingSlot]+".":
                    setup.useMapSettings?"Map player slots and teams are preserved. Choose an open human slot.":
                            host?(setup.teamGame?"Tap names to move players; tap a team or color to change it."
                                    :"Tap players, open slots, races or colors to change them.")
                                    :"Tap your race or color to change it.",30,250,328,42);
            body(canvas,nearby==null?nearbyStatus:nearby.countdown>0?"Starting in "+nearby.countdown+"…":nearby.status,
                    30,290,328,34);
            ArrayList<String> entries=new ArrayList<>();
            if(nearby!=null)for(String message:nearby.chat)entries.addAll(glue.small.lines(message,324));
            canvas.save();
            canvas.clipRect(30,332,358,434);
            // Only the newest chat lines that fit the box are drawn.
            int lineHeight=Math.max(13,glue.small.height+2),visible=100/lineHeight;
            for(int i=Math.max(0,entries.size()-visible),row=0;i<entries.size();i++,row++)
                glue.small.draw(canvas,entries.get(i),32,333+row*lineHeight,0,0,2,0);
            canvas.restore();
            redBorder(canvas,30,455,277,18,chatEditing);
            String entered=chatDraft.isEmpty()?(chatEditing?"|":"Type a message…"):chatDraft+(chatEditing?"|":"");
            while(glue.small.measure(entered)>265&&entered.length()>1)entered=entered.substring(1);
            uiLine(canvas,entered,glue.small,35,455,267,18,0,chatEditing?4:2);
            add(new RectF(30,455,307,473),this::openChat,nearby!=null&&!nearby.closed);
            redButton(canvas,"Send",313,455,45,18,this::sendChat,nearby!=null&&!nearby.closed&&!chatDraft.trim().isEmpty());
            if(host){
                NativeArt.Widget start=glue.layout.get(7);
                boolean canStart=nearby!=null&&nearby.ready&&nearby.countdown==0&&!nearby.closed;
                if(start!=null)queueMenuButton(start.hit(),()->nearby.start(),canStart,
                        MenuLabels.forWidget(glue.name,7,start,"Start Game"),caption->
                                glue.labelCaption(canvas,7,caption,canStart));
            }else customLabel(canvas,7,"Waiting for host",glue.dialogue,1);
            glueButton(canvas,8,null,()->navigate(this::showNearby));
        }
    }

    private int lobbyColorArgb(int color){
        // Built once. These fixed ARGB values stay whenever the art cannot be read or is too
        // short.
        if(lobbyColors==null){
            lobbyColors=new int[]{-785404,-15972148,-13847404,-7847780,-488428,
                    -9424876,-3350320,-197576,-16220152,-197508,-1260368,-12556076};
            try{
                NativeArt.PCX minimap=art.pcx("game/tminimap.pcx",false,-1);
                byte[] palette=art.read("tileset/badlands.wpe");
                // Each palette entry is 4 bytes, so the largest index 255*4+2 = 1022 fits in the
                // 1024 bytes checked.
                if(minimap.pixels.length>=12&&palette.length>=1024)for(int i=0;i<12;i++){
                    int p=(minimap.pixels[i]&255)*4;
                    lobbyColors[i]=Color.rgb(palette[p]&255,palette[p+1]&255,palette[p+2]&255);
                }
            }catch(Exception ignored){}
        }
        // Out-of-range colors clamp to 0..11.
        return lobbyColors[Math.max(0,Math.min(11,color))];
    }

    private void drawColorSwatch(Canvas canvas,int color,float x,float y,int width,int height,
                                 boolean enabled,boolean open){
        boolean hot=enabled&&menuHot(x,y,width,height);
        paint.setColor(open?-1513516:hot?-2544860:-8946810);
        canvas.drawRoundRect(new RectF(x,y,x+width,y+height),4,4,paint);
        paint.setColor(lobbyColorArgb(color));
        canvas.drawRoundRect(new RectF(x+2,y+2,x+width-2,y+height-2),3,3,paint);
        // Disabled swatches get a translucent black overlay.
        if(!enabled){paint.setColor(0xa0000000);canvas.drawRoundRect(new RectF(x+2,y+2,x+width-2,y+height-2),3,3,paint);}
    }

    private void lobbyColorButton(Canvas canvas,MatchSetup setup,int slot,float x,float y,
                                  int width,int height,boolean room,boolean enabled){
        // With map settings the slot colors come from the map, so no swatch is drawn.
        if(setup.useMapSettings)return;
        queueMenuButton(new RectF(x,y,x+width,y+height),
                ()->openLobbyColors(setup,slot,x,y+height,room),enabled,"Player color",false,
                caption->drawColorSwatch(canvas,setup.colors[slot],x,y,width,height,enabled,false));
    }

    /**
     * The picker stays usable only while the setup now on screen is the very object it was opened
     * on (identity, not equality), the slot is in range and not closed, and, in a room, the match
     * is idle and the user is host or owns the slot.
     */
    private boolean lobbyColorEditable(){
        MatchSetup current=lobbyColorRoom?(nearby==null?null:nearby.setup):
                (multiplayerSetup?nearbySetup:customSetup);
        // When room is set and nearby is null, current is null, so the && chain stops before
        // nearby.closed is read.
        return current==lobbyColorSetup&&current!=null&&!current.useMapSettings&&
                lobbyColorSlot>=0&&lobbyColorSlot<current.starts&&
                current.controllers[lobbyColorSlot]!=0&&
                (!lobbyColorRoom||(!nearby.closed&&!nearby.playing&&!nearby.resuming&&
                        nearby.countdown==0&&(nearby.host||nearby.localSlot==lobbyColorSlot)));
    }

    private void openLobbyColors(MatchSetup current,int slot,float x,float y,boolean room){
        // Fields are set before the check because lobbyColorEditable reads them; on failure they
        // stay set but no modal opens.
        lobbyColorSetup=current;lobbyColorSlot=slot;lobbyColorRoom=room;
        if(!lobbyColorEditable())return;
        if(chatEditing)closeChat();
        // Dropping the queued hit areas stops buttons from the last frame firing underneath the
        // picker.
        cancelGesture();buttons.clear();menuCaptions.clear();
        // Keep the panel at least 8 px from the left edge and 172 px from the right edge, e.g. x =
        // 20 gives -44, clamped to 8.
        lobbyColorX=Math.max(8,Math.min(logicalWidth-172,x-64));
        // Open below the swatch if a 128 px panel ends by 472, otherwise above it; e.g. y = 400
        // gives 532 > 472, so it opens at 248.
        lobbyColorY=y+4+128<=472?y+4:Math.max(8,y-152);
        modal="lobby-colors";
    }

    private void closeLobbyColors(){
        cancelGesture();buttons.clear();menuCaptions.clear();modal="";
        lobbyColorSetup=null;lobbyColorSlot=-1;
    }

    private void selectLobbyColor(int color){
        if(!lobbyColorEditable()){closeLobbyColors();return;}
        // A taken color is ignored and the picker stays open.
        if(!lobbyColorSetup.colorAvailable(lobbyColorSlot,color))return;
        // Copy the picker state first, because closeLobbyColors resets lobbyColorSetup and
        // lobbyColorSlot.
        MatchSetup current=lobbyColorSetup;int slot=lobbyColorSlot;boolean room=lobbyColorRoom;
        closeLobbyColors();
        try{
            if(room)nearby.changeColor(slot,color);else current.setColor(slot,color);
        }catch(Exception ex){if(nearby!=null)nearby.fail(ex.getMessage());}
    }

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

    /**
     * Returns false only when another modal is open, letting the caller try the next drawer.
     */
    private boolean drawMatchOptions113(Canvas canvas) {
        if (!modal.equals("match-options")) return false;
        // Closing still returns true, so no other modal draws over this frame.
        if (glue == null || !matchOptionsAvailable113()) { closeMatchOptions113(); return true; }
        MatchSetup setup = matchOptionsSetup113;
        boolean editable = matchOptionsEditable113();
        int w = 500, h = 436;
        float x = (logicalWidth - w) / 2f, y = 22;
        drawMapPopupBackground114(canvas, x, y, w, h);
        uiLine(canvas, PortText.text("Match Options"), glue.large, x + 20, y + 14, w - 40, 28, 1, 2);
        drawEudOption107(canvas, "Hero Mode", x + 20, y + 46, w - 40, 30,
                () -> toggleMatchOption113(0),
                editable, setup.heroMode);
        uiLine(canvas, PortText.text("Expanded larva selection"), glue.small, x + 20, y + 82, w - 40, 20, 0, 2);
        body(canvas, PortText.text("Choose larvae from one Hatchery or up to 12 across all your Hatcheries."),
                x + 20, y + 104, w - 40, 34);
        // Both radios set the value explicitly instead of toggling, so clicking the selected one
        // keeps it selected.
        boolean allHatcheries = setup.matchOption113(1);
        drawMatchRadio135(canvas, "Selected Hatchery (up to 3)",
                x + 20, y + 142, w - 40, 30, () -> setExpandedLarvaSelection114(false),
                editable, !allHatcheries);
        drawMatchRadio135(canvas, "All Hatcheries (up to 12)",
                x + 20, y + 176, w - 40, 30, () -> setExpandedLarvaSelection114(true),
                editable, allHatcheries);
        drawEudOption107(canvas, "SC2-style larva morphing", x + 20, y + 214, w - 40, 30,
                () -> toggleMatchOption113(2),
                editable, setup.matchOption113(2));
        drawEudOption107(canvas, "Workers harvest at match start", x + 20, y + 248, w - 40, 30,
                () -> toggleMatchOption113(4),
                editable, setup.matchOption113(4));
        drawEudOption107(canvas, "Smart casting", x + 20, y + 282, w - 40, 30,
                () -> toggleMatchOption113(8),
                editable, setup.matchOption113(8));
        // nearby is read only when matchOptionsRoom113 is true, because || short-circuits. Editors
        // see the feature notes; everyone else sees a host-only or saved-with-match notice.
        body(canvas, PortText.text(!editable ? !matchOptionsRoom113 || !nearby.resuming ?
                        "Only the host can change match options." :
                        "These options are saved with the match." :
                        "SC2-style morphing uses one larva per press. " +
                                "Smart casting uses one eligible caster per cast. " +
                                "Only idle starting workers auto-harvest."),
                x + 20, y + 318, w - 40, 56);
        redButton(canvas, "Close", x + (w - 160) / 2f, y + h - 44, 160, 28, this::closeMatchOptions113, true);
        return true;
    }

    /**
     * Leaves the paint in FILL style and width 1, as callers expect. The label uses color 5 when
     * disabled, 4 when selected, otherwise the hover color.
     */
    private void drawMatchRadio135(Canvas canvas, String label, float x, float y, int w, int h,
                                   Runnable action, boolean enabled, boolean selected) {
        paint.setColor(selected ? 0xf0201714 : 0xc0080b10);
        canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        redBorder(canvas, x, y, w, h, selected);
        float dotX = x + 16, dotY = y + h / 2f;
        paint.setColor(!enabled ? 0xff73798b : selected ? 0xffb8e080 : 0xff6d9b59);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(dotX, dotY, 6f, paint);
        paint.setStyle(Paint.Style.FILL);
        if (selected) canvas.drawCircle(dotX, dotY, 3f, paint);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, false,
                fitted -> uiLine(canvas, fitted, glue.small, x + 34, y, w - 42, h, 0,
                        !enabled ? 5 : !selected ? menuColor(x, y, w, h, true) : 4));
    }

    /**
     * Same layout and color rules as the radio, with a 12-pixel box instead of a circle.
     */
    private void drawEudOption107(Canvas canvas, String label, float x, float y, int w, int h,
                                  Runnable action, boolean enabled, boolean checked) {
        paint.setColor(checked ? 0xf0201714 : 0xc0080b10);
        canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        redBorder(canvas, x, y, w, h, checked);
        int box = 12;
        paint.setColor(!enabled ? 0xff73798b : checked ? 0xffb8e080 : 0xff6d9b59);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        float boxX = x + 10, boxY = y + (h - box) / 2f;
        canvas.drawRect(boxX, boxY, boxX + box, boxY + box, paint);
        if (checked) {
            paint.setStrokeWidth(2f);
            // The check mark runs from (2,6) to (5,9) to (10,3) inside the 12-pixel box.
            canvas.drawLine(boxX + 2, boxY + box / 2f, boxX + 5, boxY + box / 2f + 3, paint);
            canvas.drawLine(boxX + 5, boxY + box / 2f + 3, boxX + box - 2, boxY + box / 2f - 3, paint);
            // Restores the width so later strokes are not drawn 2 pixels wide.
            paint.setStrokeWidth(1f);
        }
        paint.setStyle(Paint.Style.FILL);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, false,
                fitted -> uiLine(canvas, fitted, glue.small, x + 34, y, w - 42, h, 0,
                        !enabled ? 5 : !checked ? menuColor(x, y, w, h, true) : 4));
    }

    /**
     * Serves two modals. "map-text-language" shows only the language grid, and "eud-options" shows
     * only the profile and wireframe controls.
     */
    private boolean drawEudOptions107(Canvas canvas) {
        boolean languageOnly = modal.equals("map-text-language");
        if (!modal.equals("eud-options") && !languageOnly) return false;
        if (glue == null || !eudOptionsAvailable107()) {
            closeEudOptions107();
            return true;
        }
        boolean editable = eudProfileEditable107();
        int w = 500, h = 356;
        float x = (logicalWidth - w) / 2f, y = 62;
        drawMapPopupBackground114(canvas, x, y, w, h);
        uiLine(canvas, PortText.text(languageOnly ? "Map text language" : "EUD options"),
                glue.large, x + 20, y + 16, w - 40, 28, 1, 2);
        if (!languageOnly) {
            uiLine(canvas, PortText.text("Compatibility profile"), glue.small,
                    x + 20, y + 50, w - 40, 20, 0, 2);
            drawMatchRadio135(canvas, "Classic 1.16.1", x + 20, y + 76, 224, 30,
                    () -> setEudProfile107(1), editable,
                    eudOptionsSetup107.eudTiming99 == 1);
            drawMatchRadio135(canvas, "Modern", x + 256, y + 76, 224, 30,
                    () -> setEudProfile107(2), editable,
                    eudOptionsSetup107.eudTiming99 == 2);
            body(canvas, PortText.text(
                            editable ? "Match the map's timing. Modern is not faster." :
                                    nearby.resuming ?
                                            eudOptionsSetup107.eudTiming99 == 0 ?
                                                    "Saved profile: Legacy StarDroid" :
                                                    "This profile is saved with the match." :
                                            "Only the host can change the profile."),
                    x + 20, y + 110, w - 40, 28);

            uiLine(canvas, PortText.text("Wireframe layout (must match map)"), glue.small,
                    x + 20, y + 136, w - 40, 20, 0, 2);
            // The lambdas below use this snapshot, so each click derives from the value shown in
            // this frame.
            int currentOptions = eudOptionsSetup107.eudOptions109;
            // Bit 2 selects 64-bit wireframes, bit 1 keeps running after EUD errors.
            drawMatchRadio135(canvas, "Classic wireframes", x + 20, y + 158, 224, 30,
                    () -> setEudOptions109(currentOptions & ~2), editable,
                    (currentOptions & 2) == 0);
            drawMatchRadio135(canvas, "64-bit wireframes", x + 256, y + 158, 224, 30,
                    () -> setEudOptions109(currentOptions | 2), editable,
                    (currentOptions & 2) != 0);
            // XOR flips only the value-1 bit, leaving the wireframe choice intact. The radios
            // above set or clear only the value-2 bit.
            drawEudOption107(canvas, "Continue after EUD errors",
                    x + 20, y + 196, w - 40, 30,
                    () -> setEudOptions109(currentOptions ^ 1), editable,
                    (currentOptions & 1) != 0);
            body(canvas, PortText.text("Skips unsupported operations. Map logic may break.") +
                            "\n" + PortText.text("Some errors still stop the map."),
                    x + 20, y + 230, w - 40, 32);
        }
        if (languageOnly) {
            // codes and names are parallel arrays and must keep the same length and order. Seven
            // entries fill a two-column grid of four rows, so the last row starts at y+190 and
            // ends at y+220, above the note at y+234.
            String[] codes = {"auto", "western", "ru", "zh", "zh-TW", "ko", "ja"};
            String[] names = {"Automatic", "Western European", "Русский",
                    "简体中文", "繁體中文", "한국어", "日本語"};
            for (int index = 0; index < codes.length; ++index) {
                // A per-iteration local, so each lambda captures its own code.
                String code = codes[index];
                drawMatchRadio135(canvas, names[index],
                        x + 20 + index % 2 * 236, y + 76 + index / 2 * 38, 224, 30,
                        () -> setMapTextLanguage107(code), true,
                        GameLanguage.mapTextCode().equals(code));
            }
            body(canvas, PortText.text("UTF-8 text is detected automatically."),
                    x + 20, y + 234, w - 40, 34);
        }
        redButton(canvas, "Close", x + (w - 160) / 2f, y + h - 44, 160, 28,
                this::closeEudOptions107, true);
        return true;
    }

    /**
     * Teams outside 0..3 get an empty name. A null force name, blank names and default names all
     * give the translated "Team N".
     */
    private String mapTeamName(int team) {
        if (team < 0 || team >= 4) return "";
        String fallback = "Team " + (team + 1);
        NativeMapInfo info = customMapInfo;
        String name = info != null ? info.forceNames[team] : "";
        if (name == null) return PortText.text(fallback);
        // Newlines and tabs become spaces so a name stays on one wrapped label.
        name = name.replace('\n', ' ').replace('\t', ' ').trim();
        // Default force names fall back to the translated "Team N" label.
        if (name.isEmpty() || name.equalsIgnoreCase("Force " + (team + 1)) || name.equals(fallback))
            return PortText.text(fallback);
        return name;
    }

    private void drawMapTeam(Canvas canvas, int team, float x, float y, int w, int h) {
        // NFC joins combining sequences so each composed character is measured and drawn as one
        // glyph.
        String text = Normalizer.normalize(mapTeamName(team), Normalizer.Form.NFC);
        NativeArt.Font font = glue.small;
        int fullWidth = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            fullWidth += font.advance(codePoint);
            index += Character.charCount(codePoint);
        }
        // Falls back to the tiny font when the whole name is wider than one line or the small font
        // is taller than the box. Wrapping still applies afterwards.
        if (fullWidth > w || font.height > h) font = glue.tiny;
        // Fits as many lines of font.height plus 1 spacing as h allows, clamped to 1..2. For
        // example, h=24 and height 11 give 25/12 = 2 lines.
        int maxLines = Math.min(2, Math.max(1, (h + 1) / (font.height + 1)));
        List<String> lines = new ArrayList<>();
        // Word-wrap into at most maxLines lines; the last one is cut with "..." if it still overflows.
        while (!text.isEmpty() && lines.size() < maxLines) {
            int lastSpace = -1;
            int end = 0;
            int lineWidth = 0;
            while (end < text.length()) {
                int codePoint = text.codePointAt(end);
                int next = lineWidth + font.advance(codePoint);
                if (next > w) break;
                if (codePoint == ' ') lastSpace = end;
                end += Character.charCount(codePoint);
                lineWidth = next;
            }
            if (end == text.length()) {
                lines.add(text);
                break;
            }
            // On the last allowed line, code points are dropped from the end until three dots fit
            // in w.
            if (lines.size() + 1 == maxLines) {
                int ellipsis = font.advance('.') * 3;
                while (end > 0 && lineWidth + ellipsis > w) {
                    int codePoint = text.codePointBefore(end);
                    end -= Character.charCount(codePoint);
                    lineWidth -= font.advance(codePoint);
                }
                lines.add(text.substring(0, end).trim() + "...");
                break;
            }
            // Breaks at the last space that fits. A space at index 0 cannot occur, because the
            // text is trimmed after each split.
            int split = lastSpace > 0 ? lastSpace : end;
            // A split of 0 means even the first code point is wider than w, so the loop stops here
            // rather than looping forever on the same text. The line list may then be empty and
            // nothing is drawn.
            if (split == 0) break;
            lines.add(text.substring(0, split).trim());
            text = text.substring(split).trim();
        }
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        // Centers the block, whose height is lines*(height+1)-1. With two 8-pixel lines in h=20,
        // that gives (20-18+1)/2 = 1.5. The max keeps an overflowing block top-aligned, and the
        // clip hides the rest.
        float lineY = y + Math.max(0f, (h - lines.size() * (font.height + 1) + 1) / 2f);
        for (String line : lines) {
            int lineWidth = 0;
            for (int index = 0; index < line.length(); ) {
                int codePoint = line.codePointAt(index);
                lineWidth += font.advance(codePoint);
                index += Character.charCount(codePoint);
            }
            float glyphX = x + (w - lineWidth) / 2f;
            for (int index = 0; index < line.length(); ) {
                int codePoint = line.codePointAt(index);
                index += Character.charCount(codePoint);
                // A missing glyph draws nothing, but its advance is still added so spacing stays
                // consistent.
                Bitmap glyph = font.glyph(codePoint, 2);
                if (glyph != null) RemasteredArt.draw(canvas, glyph, glyphX, lineY, NativeArt.PIXELS);
                glyphX += font.advance(codePoint);
            }
            lineY += font.height + 1;
        }
        canvas.restore();
    }

    /**
     * Returns "" without map info, or when every used team keeps its default name. Otherwise it
     * returns a "Teams" block ending in a blank line, ready to prefix other text.
     */
    private String mapTeamSummary() {
        if (customMapInfo == null) return "";
        boolean[] used = new boolean[4];
        // Reads the first 8 slots of owners and forces, and forces outside 0..3 are ignored.
        for (int slot = 0; slot < 8; slot++) {
            int owner = customMapInfo.owners[slot];
            int force = customMapInfo.forces[slot];
            // Only slots with owner codes 1, 2, 5 or 6 count toward a team.
            if ((owner == 1 || owner == 2 || owner == 5 || owner == 6) && force >= 0 && force < 4)
                used[force] = true;
        }
        boolean named = false;
        for (int team = 0; team < 4; team++) {
            if (used[team] && !mapTeamName(team).equals(PortText.text("Team " + (team + 1)))) named = true;
        }
        if (!named) return "";
        StringBuilder builder = new StringBuilder(PortText.text("Teams"));
        for (int team = 0; team < 4; team++) {
            if (!used[team]) continue;
            String label = PortText.text("Team " + (team + 1));
            String name = mapTeamName(team);
            builder.append('\n').append(label);
            if (!name.equals(label)) builder.append(": ").append(name);
        }
        return builder.append("\n\n").toString();
    }

    private void uiLine(Canvas canvas, String text, NativeArt.Font font, float x, float y, int w, int h,
                        int align, int color) {
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        font.draw(canvas, MenuHotkeys.paintCaption(font, MenuHotkeys.fit(font, text, w), color), x,
                y + Math.max(0f, (h - font.height) / 2f), w, align, color, 0);
        canvas.restore();
    }

    private boolean menuHot(float x, float y, float w, float h) {
        // Nothing is hot while a screen change is pending.
        if (pendingScreen != null) return false;
        boolean popup = modal.equals("map-details") || modal.equals("map-options113")
                || modal.equals("map-delete113") || modal.equals("map-import") || modal.equals("lobby-colors")
                || modal.equals("match-options") || modal.equals("eud-options")
                || modal.equals("map-text-language");
        // Any other non-empty modal blocks all hover. Listed popups, and profile-* modals, stay
        // hot only while menuBehindModal is false.
        if (!modal.isEmpty() && !modal.startsWith("profile-") && !(popup && !menuBehindModal)) return false;
        // Half-open bounds keep two buttons that share an edge from both being hot.
        return menuHoverX >= x && menuHoverX < x + w && menuHoverY >= y && menuHoverY < y + h;
    }

    /**
     * Returns 5 when disabled, 4 when hovered and 3 otherwise, the same codes the option labels
     * use.
     */
    private int menuColor(float x, float y, float w, float h, boolean enabled) {
        if (!enabled) return 5;
        return menuHot(x, y, w, h) ? 4 : 3;
    }

    private void redBorder(Canvas canvas, float x, float y, float w, float h, boolean bright) {
        paint.setColor(bright ? 0xffd92b24 : 0xff861414);
        float right = x + w, bottom = y + h;
        canvas.drawRect(x + 3, y, right - 3, y + 1, paint);
        canvas.drawRect(x + 3, bottom - 1, right - 3, bottom, paint);
        canvas.drawRect(x, y + 3, x + 1, bottom - 3, paint);
        canvas.drawRect(right - 1, y + 3, right, bottom - 3, paint);
        // Two diagonal pixels on each corner give the frame its cut corners.
        for (int step = 1; step < 3; step++) {
            // At the top-left corner this gives pixels (x+2,y+1) and (x+1,y+2), joining the edges
            // that stop 3 pixels short.
            canvas.drawRect(x + 3 - step, y + step, x + 4 - step, y + step + 1, paint);
            canvas.drawRect(right - 4 + step, y + step, right - 3 + step, y + step + 1, paint);
            canvas.drawRect(x + 3 - step, bottom - step - 1, x + 4 - step, bottom - step, paint);
            canvas.drawRect(right - 4 + step, bottom - step - 1, right - 3 + step, bottom - step, paint);
        }
    }

    private void redButton(Canvas canvas, String label, float x, float y, int w, int h, Runnable action,
                           boolean enabled) {
        redButton(canvas, label, x, y, w, h, action, enabled, false);
    }

    private void redNavigationButton(Canvas canvas, String label, float x, float y, int w, int h,
                                     Runnable action, boolean enabled) {
        redButton(canvas, label, x, y, w, h, action, enabled, true);
    }

    private void mapSettingButton(Canvas canvas, String label, float x, float y, int w, int h,
                                  Runnable action, boolean enabled) {
        // The dark fill is drawn before the border and label, so only the background is dimmed.
        if (!enabled) {
            paint.setColor(0xb8000000);
            canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, paint);
        }
        redButton(canvas, label, x, y, w, h, action, enabled);
    }

    private void redButton(Canvas canvas, String label, float x, float y, int w, int h, Runnable action,
                           boolean enabled, boolean navigation) {
        // Buttons shorter than 28 use the dialogue font. The label is fitted to w-8, with 4 pixels
        // of padding on each side.
        final NativeArt.Font font = h < 28 ? glue.dialogue : glue.large;
        redBorder(canvas, x, y, w, h, false);
        queueMenuButton(new RectF(x, y, x + w, y + h), action, enabled, label, navigation, fitted -> {
            int inner = w - 8;
            // Labels too wide for the button font drop to the small font.
            uiLine(canvas, fitted, font.measure(fitted) > inner ? glue.small : font, x + 4, y, inner, h, 1,
                    menuColor(x, y, w, h, enabled));
        });
    }

    private boolean mapExpansion116() {
        return multiplayerSetup ? nearbyExpansion : expansion;
    }

    private void requireMapExpansion116(boolean needsExpansion) throws IOException {
        if (customMapInfo == null) throw new IOException("Choose a readable map.");
        MapExpansion116.require(customMapInfo.expansionRequirement116, needsExpansion);
    }


    private void showCustom() {
        screen("custom", "glucustm", "palnl", true);
        sfx("swishin");
        mapImportStatus = "";
        // Bundled maps are installed only while no game data operation is running.
        if (!GameDataOperation.busy()) installBundledMaps();
        // Stored indices are clamped into the current FILTERS and SORTS ranges.
        mapFilter113 = Math.max(0, Math.min(NativeMapCatalog113.FILTERS.length - 1,
                prefs.getInt("map-filter113", 0)));
        mapSort113 = Math.max(0, Math.min(NativeMapCatalog113.SORTS.length - 1,
                prefs.getInt("map-sort113", 0)));
        mapCatalog113 = NativeMapCatalog113.entries(gameFiles);
        customMaps = NativeMapCatalog113.filter(mapCatalog113, mapFilter113, mapSort113,
                mapExpansion116());

        mapOffset = 0;
        customBotSlot = 1;
        if (multiplayerSetup) nearbySetup = newCustomSetup113(true);
        else customSetup = newCustomSetup113(false);
        String saved = prefs.getString("custom-map", "");
        File selected = null;
        // Null entries are skipped, and if names repeat, the last match wins.
        for (File file : customMaps) {
            if (file != null && file.getName().equals(saved)) selected = file;
        }
        // Falls back to the first map when the saved one is not listed.
        if (!customMaps.contains(selected) && !customMaps.isEmpty()) selected = customMaps.get(0);
        if (!customMaps.isEmpty()) selectCustomMap(selected);
        else clearMapPreview113();
        // Scrolls to the selected row at 22 pixels per row, so index 5 gives 110, capped at
        // mapMaxOffset. A missing map gives -1, which is clamped to 0.
        mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(customMap)) * 22);
        if (!mapExpansion116() || mapFilter113 != 0) indexMapCatalog113();
    }

  /**
   * Changing maps keeps speed, difficulty and match options from the current setup and rebuilds
   * everything else. On any failure the preview is cleared and a "map-error" modal shows the
   * message. customMap then keeps its previous value.
   */
  private void selectCustomMap(java.io.File map) {
    try {
      if (map == null) {
        // Inspect the nearby source map while no custom map is selected.
        java.io.File choice = customMap;
        customMap = null;
        try {
          inspectMap(nearbySourceMap());
        } finally {
          // Restored in finally so a throw from inspectMap still leaves the earlier selection in
          // place.
          customMap = choice;
        }
      } else {
        inspectMap(map);
      }
      if (map != null && NativeMaps.owns113(gameFiles, map)) {
        try {
          // Failing to record the map in the catalog is ignored. The selection still goes ahead.
          NativeMapCatalog113.remember(map, customMapInfo);
        } catch (IOException ignored) {
        }
      }
      requireMapExpansion116(mapExpansion116());
      MatchSetup source = multiplayerSetup ? nearbySetup : customSetup;
      MatchSetup updated = new MatchSetup(multiplayerSetup);
      updated.speed = source.speed;
      updated.difficulty = source.difficulty;
      updated.matchOptions113 = source.matchOptions113;
      updated.eudTiming99 = preferredEudTiming(map);
      updated.eudOptions109 = preferredEudOptions109(map);
      String selectedName = map == null ? "" : map.getName();
      boolean useMapSettings = customMapInfo.umsRecommended();
      // A saved mode choice only counts when it was saved for this same map name. Otherwise the
      // map's own recommendation is used.
      if (prefs.getString("custom-mode-map", "__none__").equals(selectedName)) {
        useMapSettings = prefs.getBoolean("custom-mode-ums", useMapSettings);
      }
      // Maps that cannot be played as melee always use map settings, whatever was saved.
      useMapSettings = !customMapInfo.meleeCompatible || useMapSettings;
      updated.matchOptions113 =
          matchOptionsForMap114(source, useMapSettings);
      if (useMapSettings) {
        updated.setMapSettings(customMapInfo.owners, customMapInfo.races, customMapInfo.forces,
            multiplayerSetup, -1);
      } else {
        updated.limit(customStarts);
      }
      if (multiplayerSetup) nearbySetup = updated; else customSetup = updated;
      // Only a map-settings setup dictates the player's race. In melee, customRace keeps its
      // earlier value.
      if (useMapSettings) customRace = updated.races[updated.firstHumanSlot()];
      // Assigned only after the new setup is stored, so an exception above never leaves a
      // half-built selection.
      customMap = map;
      prefs.edit()
          .putString("custom-map", map != null ? map.getName() : "")
          .apply();
    } catch (Exception e) {
      clearMapPreview113();
      hint = e.getMessage();
      modal = "map-error";
    }
  }

  private void installBundledMaps() {
    try {
      BundledUmsMaps.install(activity.getAssets(), gameFiles, cache);
    } catch (IOException e) {
      mapImportStatus = "Could not install sample maps: " + e.getMessage();
    }
  }

  /**
   * Cycles the mode in three steps. Map settings go to melee, which is refused for maps that
   * aren't melee compatible. A team game goes to map settings. Any other melee mode advances
   * through setup.cycleMode(). The result is saved per map name so selectCustomMap can restore it.
   */
  private void cycleCustomMode() {
    try {
      if (customMapInfo == null) throw new IOException("Choose a readable map.");
      MatchSetup setup = multiplayerSetup ? nearbySetup : customSetup;
      if (setup.useMapSettings) {
        if (!customMapInfo.meleeCompatible) {
          throw new IOException("This map needs Use Map Settings.");
        }
        MatchSetup melee = new MatchSetup(multiplayerSetup);
        melee.speed = setup.speed;
        melee.difficulty = setup.difficulty;
        melee.matchOptions113 = matchOptionsForMap114(setup, false);
        melee.limit(customStarts);
        setup = melee;
        if (multiplayerSetup) nearbySetup = melee; else customSetup = melee;
        customRace = melee.races[0];
      } else if (setup.teamGame) {
        MatchSetup melee = new MatchSetup(multiplayerSetup);
        melee.speed = setup.speed;
        melee.difficulty = setup.difficulty;
        melee.matchOptions113 = matchOptionsForMap114(setup, true);
        melee.eudTiming99 = preferredEudTiming(customMap);
        melee.eudOptions109 = preferredEudOptions109(customMap);
        melee.setMapSettings(customMapInfo.owners, customMapInfo.races, customMapInfo.forces,
            multiplayerSetup, -1);
        setup = melee;
        if (multiplayerSetup) nearbySetup = melee; else customSetup = melee;
        customRace = melee.races[melee.firstHumanSlot()];
      } else {
        setup.cycleMode();
      }
      // The map name stored here is what selectCustomMap compares against "custom-mode-map".
      prefs.edit()
          .putString("custom-mode-map", customMap == null ? "" : customMap.getName())
          .putBoolean("custom-mode-ums", setup.useMapSettings)
          .apply();
    } catch (Exception e) {
      hint = e.getMessage();
      modal = "map-error";
    }
  }

  /**
   * Draws nothing when the current layout has no widget with this id.
   */
  private void customLabel(Canvas canvas, int id, String text, NativeArt.Font font, int color) {
    NativeArt.Widget widget = glue.layout.get(id);
    if (widget != null) {
      uiLine(canvas, text, font, widget.x, widget.y, widget.w, widget.h, color, 2);
    }
  }

  private void drawMapThumbnail(Canvas canvas, float x, float y, int width, int height) {
    paint.setColor(0xFF05080C);
    // The dark backdrop extends 2 px past the box on every side. It also fills any bars left when
    // the fitted bitmap's aspect ratio differs from the box.
    canvas.drawRect(x - 2, y - 2, x + width + 2, y + height + 2, paint);
    if (mapThumbnail != null) {
      MapDetailsLayout.Bounds fitted = MapDetailsLayout.contain(
          new MapDetailsLayout.Bounds(x, y, width, height),
          mapThumbnail.getWidth(),
          mapThumbnail.getHeight());
      RemasteredArt.draw(canvas, mapThumbnail, null,
          new RectF(fitted.left, fitted.top, fitted.right, fitted.bottom),
          NativeArt.mapPreviewPaint136());
    } else {
      // mapPreviewError must not be null whenever mapThumbnail is null. clearMapPreview113 resets
      // it to an empty string.
      uiLine(canvas, mapPreviewError.isEmpty() ? "Preview unavailable" : mapPreviewError,
          glue.small, x + 4, y + (height - 18) / 2f, width - 8, 18, 1, 2);
    }
  }

  private void drawMapDetailsThumbnail(Canvas canvas, float x, float y, int width, int height) {
    drawMapThumbnail(canvas, x, y, width, height);
    redBorder(canvas, x - 3, y - 3, width + 6, height + 6, customMapInfo != null
        && menuHot(x - 3, y - 3, width + 6, height + 6));
    add(new RectF(x - 3, y - 3, x + width + 3, y + height + 3),
        this::openMapDetails, customMapInfo != null);
  }

  private void openMapDetails() {
    if (customMapInfo == null || glue == null) return;
    if (chatEditing) closeChat();
    cancelGesture();
    // Buttons and captions from the page underneath are dropped so their hit areas can't be tapped
    // through the modal.
    buttons.clear();
    menuCaptions.clear();
    mapDetailsOffset = 0;
    modal = "map-details";
  }

  private void closeMapDetails() {
    cancelGesture();
    buttons.clear();
    menuCaptions.clear();
    modal = "";
  }

  private void prepareMapDetailsText(MapDetailsLayout layout) {
    int width = (int) layout.description.width();
    String warning = customMapInfo == null
        ? ""
        : !customMapInfo.unsupportedFeatures.isEmpty()
        ? customMapInfo.unsupportedFeatures
        : customMapInfo.eudWarning;
    // Rewrapping is cached and redone only when font, width, description or warning change.
    // clearMapPreview113 nulls mapDetailsText to force it.
    if (mapDetailsFont != glue.small || mapDetailsTextWidth != width
        || !customDescription.equals(mapDetailsText)
        || !warning.equals(mapDetailsWarning)) {
      mapDetailsFont = glue.small;
      mapDetailsTextWidth = width;
      mapDetailsText = customDescription;
      mapDetailsWarning = warning;
      String complete = mapTeamSummary()
          + (customDescription.trim().isEmpty()
          ? PortText.text("No description provided.") : customDescription);
      if (!warning.isEmpty()) {
        complete += "\n\n" + PortText.text("Compatibility") + "\n" + warning;
      }
      // Line height is at least 15 px. A font 10 px tall gives 15, one 14 px tall gives 17.
      mapDetailsLineHeight = Math.max(15, glue.small.height + 3);
      mapDetailsLines = glue.small.lines(complete, width);
    }
    // Clamped on every frame because the maximum can shrink after a rewrap or resize.
    mapDetailsOffset = MapDetailsLayout.clampOffset(mapDetailsOffset, mapDetailsMaxOffset());
  }

  private float mapDetailsMaxOffset() {
    MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
    return MapDetailsLayout.maxOffset(mapDetailsLines.size(), mapDetailsLineHeight,
        layout.description.height());
  }

  private void scrollMapDetails(float delta) {
    listVelocity = 0;
    mapDetailsOffset = MapDetailsLayout.clampOffset(mapDetailsOffset + delta, mapDetailsMaxOffset());
  }

  private boolean drawMapDetails(Canvas canvas) {
    if (!modal.equals("map-details") || glue == null) return false;
    MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
    prepareMapDetailsText(layout);
    MapDetailsLayout.Bounds panel = layout.panel;
    drawMapPopupBackground114(canvas, panel.left, panel.top, (int) panel.width(),
        (int) panel.height());

    MapDetailsLayout.Bounds heading = layout.heading;
    MapDetailsLayout.Bounds nameBox = layout.title;
    MapDetailsLayout.Bounds metadataRow = layout.metadata;
    uiLine(canvas, "Map Information", glue.large, heading.left, heading.top,
        (int) heading.width(), (int) heading.height(), 1, 2);
    List<String> lines = glue.dialogue.lines(customName, (int) nameBox.width());
    int nameLineHeight = Math.max(glue.dialogue.height, 18);
    // At least one name line is drawn even when the box is shorter than a line.
    int maxNameLines = Math.max(1, (int) nameBox.height() / nameLineHeight);
    for (int i = 0; i < Math.min(maxNameLines, lines.size()); i++) {
      String line = lines.get(i);
      // The last visible line loses whole code points, so surrogate pairs are never split, until
      // the line plus "..." fits. The isEmpty check ends the loop for very narrow boxes.
      if (i == maxNameLines - 1 && lines.size() > maxNameLines) {
        while (!line.isEmpty() && glue.dialogue.measure(line + "...") > nameBox.width()) {
          line = line.substring(0, line.offsetByCodePoints(line.length(), -1));
        }
        line = line.trim() + "...";
      }
      uiLine(canvas, line, glue.dialogue, nameBox.left, nameBox.top + i * nameLineHeight,
          (int) nameBox.width(), nameLineHeight, 1, 4);
    }
    uiLine(canvas, customWidth + " x " + customHeight + "  \u00b7  " + customTileset + "  \u00b7  "
            + customStarts + " starting locations",
        glue.small, metadataRow.left, metadataRow.top, (int) metadataRow.width(),
        (int) metadataRow.height(), 1, 2);

    MapDetailsLayout.Bounds previewLabel = layout.previewLabel;
    MapDetailsLayout.Bounds descriptionLabel = layout.descriptionLabel;
    uiLine(canvas, "Map preview", glue.small, previewLabel.left, previewLabel.top,
        (int) previewLabel.width(), (int) previewLabel.height(), 0, 2);
    uiLine(canvas, "Description", glue.small, descriptionLabel.left, descriptionLabel.top,
        (int) descriptionLabel.width(), (int) descriptionLabel.height(), 0, 2);

    MapDetailsLayout.Bounds previewBounds = layout.preview;
    MapDetailsLayout.Bounds descriptionBounds = layout.description;
    drawMapThumbnail(canvas, previewBounds.left, previewBounds.top, (int) previewBounds.width(),
        (int) previewBounds.height());
    redBorder(canvas, previewBounds.left - 3, previewBounds.top - 3, previewBounds.width() + 6,
        previewBounds.height() + 6, false);
    canvas.save();
    canvas.clipRect(descriptionBounds.left, descriptionBounds.top, descriptionBounds.right,
        descriptionBounds.bottom);
    int firstLine = Math.max(0, (int) (mapDetailsOffset / mapDetailsLineHeight));
    for (int i = firstLine; i < mapDetailsLines.size()
        && i * mapDetailsLineHeight - mapDetailsOffset < descriptionBounds.height(); i++) {
      glue.small.draw(canvas, mapDetailsLines.get(i), descriptionBounds.left,
          descriptionBounds.top + i * mapDetailsLineHeight - mapDetailsOffset,
          0, 0, 2, 0);
    }
    canvas.restore();
    drawMapDetailsScrollbar(canvas, layout);
    if (mapDetailsMaxOffset() > 0) {
      uiLine(canvas,
          mapDetailsOffset >= mapDetailsMaxOffset() ? "End of description" : "Scroll to read more",
          glue.tiny, descriptionBounds.left, 390, (int) descriptionBounds.width(), 14,
          1, 2);
    }

    MapDetailsLayout.Bounds close = layout.close;
    // On the nearby page the joined room's setup is used when there is one.
    MatchSetup setup = page.equals("nearby")
        ? nearby != null ? nearby.setup : nearbySetup
        : multiplayerSetup ? nearbySetup : customSetup;
    if (showEudOptionsButton107(setup)) {
      redButton(canvas, "Close", close.left, close.top,
          (int) close.width(), (int) close.height(), this::closeMapDetails, true);
    } else {
      redButton(canvas, "Text language", panel.left + 32, close.top,
          264, (int) close.height(), this::openMapTextLanguage107,
          mapTextLanguageAvailable107());
      redButton(canvas, "Close", panel.left + 324, close.top,
          244, (int) close.height(), this::closeMapDetails, true);
    }
    return true;
  }

  private void drawMapDetailsScrollbar(Canvas canvas, MapDetailsLayout layout) {
    float maximum = mapDetailsMaxOffset();
    if (maximum <= 0) return;
    MapDetailsLayout.Bounds bar = layout.scrollbar;
    glue.scrollbar(canvas, bar.left, bar.top, (int) bar.height(), mapDetailsOffset / maximum);
    // Arrow zones are 17 px at each end and scroll three lines per tap. Each is disabled when
    // already at that end.
    add(new RectF(bar.left - 4, bar.top, bar.right + 4, bar.top + 17),
        () -> scrollMapDetails(-mapDetailsLineHeight * 3), mapDetailsOffset > 0);
    add(new RectF(bar.left - 4, bar.bottom - 17, bar.right + 4, bar.bottom),
        () -> scrollMapDetails(mapDetailsLineHeight * 3), mapDetailsOffset < maximum);
    Button knob = new Button(
        new RectF(bar.left - 4, bar.top + 17, bar.right + 4, bar.bottom - 17),
        () -> { }, true);
    knob.vertical = true;
    // Kept in one-element arrays so the lambda can update them.
    final long[] gesture = { Long.MIN_VALUE };
    final float[] grip = { 0 };
    knob.slider = value -> {
      float max = mapDetailsMaxOffset();
      // The 6 px shift and 12 px reduction take half and all of the thumb size off the touch
      // position. A 112 px knob area gives a 100 px track.
      float y = value * knob.rect.height() - 6;
      float track = knob.rect.height() - 12;
      // On a new touch, keep the grab offset when it lands on the thumb.
      if (gesture[0] != downAt) {
        gesture[0] = downAt;
        float current = max > 0 ? mapDetailsOffset / max * track : 0;
        float delta = y - current;
        // A touch within 9 px of the current thumb keeps that distance so the thumb doesn't jump.
        // Farther touches centre the thumb on the finger.
        grip[0] = Math.abs(delta) <= 9 ? delta : 0;
      }
      listVelocity = 0;
      // Touches at or beyond either end snap exactly to the top or bottom.
      float position = value <= 0 ? 0 : value >= 1 ? 1 : Math.max(0, Math.min(1, (y - grip[0]) / track));
      mapDetailsOffset = position * max;
    };
    buttons.add(knob);
  }

  private float mapMaxOffset() {
    // Rows are 22 px. Ten maps in a 110 px viewport give a maximum of 220 - 110 = 110.
    return Math.max(0, customMaps.size() * 22 - mapViewport.height());
  }

  private void drawMapBrowser(Canvas canvas) {
    // Clamped first because the filtered list may have shrunk since the last frame.
    mapOffset = Math.max(0, Math.min(mapMaxOffset(), mapOffset));
    canvas.save();
    canvas.clipRect(mapViewport);
    if (customMaps.isEmpty()) {
      uiLine(canvas, PortText.text("No maps match this filter."), glue.small,
          64, mapViewport.top + 16, 260, 42, 0, 2);
    }
    for (int row = (int) (mapOffset / 22); row < customMaps.size(); row++) {
      float y = row * 22 - mapOffset;
      if (y >= mapViewport.height()) break;
      java.io.File map = customMaps.get(row);
      float top = mapViewport.top + y;
      glue.small.draw(canvas, NativeResults.fit(glue.small, NativeMaps.label(map), 260),
          64, top + 3, 260, 0, Objects.equals(map, customMap) ? 4 : 2, 0);
      // Hit areas are cut to the viewport so a partly visible row can't take taps outside the
      // list.
      add(new RectF(60, Math.max(mapViewport.top, top), 328,
              Math.min(mapViewport.bottom, top + 22)),
          () -> selectCustomMap(map), true);
    }
    canvas.restore();
    glue.scrollbar(canvas, 332, 130, 110,
        mapMaxOffset() == 0 ? 0 : mapOffset / mapMaxOffset());
    add(new RectF(328, 126, 352, 146),
        () -> mapOffset = Math.max(0, mapOffset - 22), mapOffset > 0);
    add(new RectF(328, 224, 352, 244),
        () -> mapOffset = Math.min(mapMaxOffset(), mapOffset + 22), mapOffset < mapMaxOffset());
    // The knob is only enabled when the list is taller than the viewport.
    Button knob = new Button(new RectF(328, 146, 352, 224), () -> { }, mapMaxOffset() > 0);
    knob.vertical = true;
    final long[] gesture = { Long.MIN_VALUE };
    final float[] grip = { 0 };
    knob.slider = value -> {
      float max = mapMaxOffset();
      float y = value * knob.rect.height() - 7;
      float track = knob.rect.height() - 14;
      // On a new touch, keep the grab offset when it lands on the thumb.
      if (gesture[0] != downAt) {
        gesture[0] = downAt;
        float current = max > 0 ? mapOffset / max * track : 0;
        float delta = y - current;
        grip[0] = Math.abs(delta) <= 9 ? delta : 0;
      }
      float position = value <= 0 ? 0 : value >= 1 ? 1 : Math.max(0, Math.min(1, (y - grip[0]) / track));
      mapOffset = position * max;
    };
    buttons.add(knob);
    redButton(canvas, "List options", 128, 98, 124, 26,
        this::openMapOptions113, !importingMaps);
    redButton(canvas, "Import", 258, 98, 94, 26,
        this::pickMapImport, !importingMaps && !mapCatalogBusy113);
  }

  private void clearMapPreview113() {
    customMapInfo = null;
    customName = PortText.text("No matching maps");
    customDescription = "";
    customStarts = customHeight = customWidth = 0;
    customTileset = "";
    mapPreviewError = "";
    mapDetailsText = null;
    // Recycled before being dropped so its pixel memory is released now rather than at collection.
    if (mapThumbnail != null) mapThumbnail.recycle();
    mapThumbnail = null;
  }

  private void refreshMapBrowser113() {
    mapCatalog113 = NativeMapCatalog113.entries(gameFiles);
    customMaps = NativeMapCatalog113.filter(mapCatalog113,
        mapFilter113, mapSort113, mapExpansion116());
    if (customMaps.isEmpty()) clearMapPreview113();
    else if (!customMaps.contains(customMap) || customMapInfo == null) {
      selectCustomMap(customMaps.get(0));
    }
    // Scrolls the selected row to the top, clamped to the maximum. indexOf returns -1 when nothing
    // is selected, and Math.max turns that into row 0.
    mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(customMap)) * 22);
    listVelocity = 0;
  }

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
        if (mission.has("cinematic")) return availableMovies.contains(mission.optString("cinematic"))
                || ClassicMovies140.file(mission.optString("cinematic")) != null;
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

    private void drawNearbyError139(Canvas canvas) {
        buttons.clear();
        float x = (logicalWidth - 440) / 2f;
        panel(canvas, x, 100, 440, 280);
        text(canvas, "Nearby Multiplayer", x + 20, 120, 400, 1, 2);
        body(canvas, nearbyStatus, x + 24, 166, 392, 138);
        button(canvas, "Return to menu", x + 110, 328, 220, 32, this::showMain, true);
    }

    private void drawModal(Canvas canvas) {
        menuBehindModal = false;
        // This modal is checked before the dialog drawers below, so none of them can claim it.
        if (modal.equals("nearby-error")) {
            drawNearbyError139(canvas);
            return;
        }
        buttons.clear();
        if (modal.startsWith("profile-")) { drawProfileDialog(canvas); return; }
        if ((modal.equals("choose") || modal.equals("intro-choose")
                || modal.equals("multiplayer-choose")) && drawGameChooser(canvas)) return;
        if (modal.equals("missions") && drawHistory(canvas)) return;
        // Each drawer returns true only when it handled the current modal. The first match wins,
        // so the order of these calls decides which one gets a shared modal name. Anything
        // unclaimed falls through to the generic dialog below.
        if (drawEudKeys95(canvas)) return;
        if (drawLobbyColorPicker(canvas)) return;
        if (drawMatchOptions113(canvas)) return;
        if (drawEudOptions107(canvas)) return;
        if (drawMapDetails(canvas)) return;
        if (drawMapOptions113(canvas)) return;
        if (drawMapImport(canvas)) return;
        if (drawGamepadSettings(canvas)) return;
        if (drawReplayDialog(canvas)) return;
        if (drawSaves(canvas)) return;
        if (drawClassicMenu(canvas)) return;
        dimBackground134(canvas, 0x60000000);
        float dialogWidth = 368;
        float dialogHeight = 368;
        float x = (logicalWidth - dialogWidth) / 2, y = 56;
        panel(canvas, x, y, dialogWidth, dialogHeight);
        switch (modal) {
            case "choose": case "intro-choose": case "multiplayer-choose":
                text(canvas, modal.equals("intro-choose") ? "Select Introduction" : "Select Game", x + 16, y + 21, 336,
                        1, 2);
                Runnable choose0 = () -> chooseGame(0), choose1 = () -> chooseGame(1);
                button(canvas, "StarCraft — Original", x + 28, y + 81, 312, 48, choose0, true);
                button(canvas, "Brood War — Expansion", x + 28, y + 149, 312, 48, choose1, true);
                button(canvas, "Cancel", x + 80, y + 310, 208, 30, () -> modal = "", true);
                break;
            case "skirmish":
                text(canvas, "Custom Game", x + 18, y + 19, 332, 1, 2);
                // Race codes are Zerg 0, Terran 1 and Protoss 2, the same order as the campaign
                // title array.
                Runnable start = () -> startSkirmish(1, null);
                button(canvas, "Terran", x + 35, y + 70, 298, 32, start, true);
                button(canvas, "Zerg", x + 35, y + 116, 298, 32, () -> startSkirmish(0, null), true);
                button(canvas, "Protoss", x + 35, y + 162, 298, 32, () -> startSkirmish(2, null), true);
                button(canvas, "Import a map", x + 35, y + 208, 298, 32, this::pickMapImport, true, false);
                button(canvas, "Back", x + 80, y + 309, 208, 30, () -> modal = "", true);
                break;
            case "missions":
                // listRace must be 0 to 2 or this lookup throws.
                text(canvas, new String[]{"Zerg", "Terran", "Protoss"}[listRace] + " Campaign", x + 12, y + 16,
                        344, 1, 2);
                // Seven rows are shown at a time. Up and Down move by five, so two rows stay
                // visible across a page turn.
                int end = Math.min(visibleMissions.size(), listScroll + 7);
                for (int i = listScroll; i < end; i++) {
                    JSONObject mission = visibleMissions.get(i);
                    String title = (mission.optInt("number") == 0 ? "" : mission.optInt("number") + ". ")
                            + missionTitle192(mission);
                    float rowY = y + 53 + (i - listScroll) * 34;
                    Runnable startMission = () -> chooseMission(mission);
                    boolean playable = installed(mission);
                    // The label is empty because the title is drawn separately below, clipped to
                    // the row.
                    button(canvas, "", x + 20, rowY, 328, 30, startMission, playable);
                    boolean complete = missionCompleted(mission);
                    if (complete) drawMissionCheck(canvas, x + 31, rowY + 15);
                    canvas.save();
                    canvas.clipRect(x + 44, rowY + 2, x + 344, rowY + 29);
                    text(canvas, title, x + 44, rowY + 6, 296, 0, installed(mission) ? 3 : 5);
                    canvas.restore();
                }
                button(canvas, "Up", x + 20, y + 297, 45, 30, () -> listScroll = Math.max(0, listScroll - 5),
                        listScroll > 0, false);
                // Down is clamped so the last page is always full. For example, with 12 missions,
                // scrolling from 0 gives min(5, 5) = 5, showing 5 to 11, and Down is then disabled
                // because end equals 12.
                button(canvas, "Down", x + 75, y + 297, 45, 30, () -> listScroll = Math.min(
                                Math.max(0, visibleMissions.size() - 7), listScroll + 5), end < visibleMissions.size(),
                        false);
                button(canvas, "Back", x + 212, y + 297, 136, 30, () -> modal = "", true);
                break;
            default:
                String title = modal.equals("error") ? "Unable to continue" : "StarDroid";
                text(canvas, title, x + 18, y + 19, 332, 1, 2);
                body(canvas, hint, x + 24, y + 62, 320, 212);
                button(canvas, "App Options", x + 28, y + 309, 152, 30, () -> activity.runOnUiThread(
                        activity::requestAppOptions), true);
                button(canvas, "Close", x + 188, y + 309, 152, 30, () -> {
                    // Read the modal before clearing it. After a map error the current page stays,
                    // while other errors outside a game go back to the main menu.
                    boolean mapError = modal.equals("map-error");
                    modal = "";
                    if (!activeGame && !mapError) showMain();
                }, true);
                break;
        }
    }

    private void body(Canvas canvas, String text, float x, float y, int width, int height) {
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        // In a game the HUD font is used. Otherwise the menu font is used, and if neither is
        // loaded the text falls back to plain drawing.
        NativeArt.Font font = page.equals("game") && hud != null ? hud.menuSmall
                : glue != null ? glue.small : null;
        if (font != null) font.draw(canvas, text, x, y, width, 0, 2, 16);
        else fallback(canvas, text, x, y, 14, 0xffc5cce3);
        canvas.restore();
    }


    private void volume(Canvas canvas, float x, String name, float value, float y, boolean music) {
        text(canvas, name + ": " + Math.round(value * 100) + "%", x + 24, y, 320, 1, 2);
        // The music parameter shadows the field, hence this.music. Steps are 0.1, clamped to 0 to
        // 1, and each button is disabled at its end of the range.
        button(canvas, "-", x + 50, y + 35, 90, 32, () -> {
            if (music) this.music = Math.max(0, this.music - .1f);
            else effects = Math.max(0, effects - .1f);
            saveSettings();
        }, value > 0);
        button(canvas, "+", x + 228, y + 35, 90, 32, () -> {
            if (music) this.music = Math.min(1, this.music + .1f);
            else effects = Math.min(1, effects + .1f);
            saveSettings();
        }, value < 1);
    }

    private NativeArt.Dialog dialog(String name) {
        // Dialog layouts are loaded once per name and reused from the map afterwards.
        if (!menuLayouts.containsKey(name)) menuLayouts.put(name, art.dialog(name));
        return menuLayouts.get(name);
    }

    private void syncAudio() {
        boolean legacyCinematic = modal.startsWith("gamepad") || modal.equals("control-desktop");
        // Cinematic pausing applies only on the listed pages, and only while one of these modals
        // is open.
        boolean cinematic = (legacyCinematic)
                && Arrays.asList("movie", "story", "briefing", "results").contains(page);
        boolean paused = !foreground || cinematic || (audio != null && !audio.canPlay());
        if (this.cinematic != null) this.cinematic.syncCinematic144(paused, muted ? 0f : effects);
        // Muting sends zero gains instead of pausing. Music is additionally scaled by
        // speechMusicGain.
        NativeBridge.audio(paused, muted ? 0f : effects, muted ? 0f : music * speechMusicGain);
    }

    private void navigate(Runnable action) {
        // While a screen change is pending, any further navigation is dropped.
        if (pendingScreen != null) {}
        else if (page.equals("results") && results != null) {
            // On the results page nothing happens until the results report ready. The change is
            // then held in pendingScreen behind the exit animation instead of running at once.
            if (!results.ready()) return;
            results.exiting = true;
            results.animationElapsed = 0;
            pendingScreen = action;
            sfx("swishout");
        } else if (glue != null && glue.slide) {
            modal = "";
            glue.exiting = true;
            glue.elapsed = 0;
            pendingScreen = action;
            NativeBridge.sound(null, 62, false);
            sfx("swishout");
        } else action.run();
    }

    private void controlGroup(int group, boolean assign) {
        cancelGesture();
        // Tapping an empty group assigns the current selection to it instead of selecting it.
        boolean assignNow = assign || NativeBridge.value(21, group) == 0;
        NativeBridge.command(25, group, assignNow ? 1 : 0, 0, 0);
        // The count is read after the command so the hint reflects the new assignment.
        int count = NativeBridge.value(21, group);
        if (assignNow) {
            hint = count > 0 ? "Group " + group + ": " + count + (count == 1 ? " unit" : " units")
                    : "Select units, then tap an empty group or hold a group to assign";
            hintUntil = clock + 2600;
        }
        padGroup = group;
    }

    private float controlGroupScale() {
        // For example, 100 percent gives a scale of 1.2, and 50 percent gives 0.6.
        return groupPercent * 1.2f / 100;
    }

    // Two rows when a single row of ten groups would reach the resource display.
    private int controlGroupRows() {
        // Example: scale 1.2 gives a width of 379.2. With resourcePercent 100 and logicalWidth
        // 640, lower is 428, so one row fits. At logicalWidth 560, lower is 348, so two rows are
        // used.
        float width = 316 * controlGroupScale();
        float lower = logicalWidth - resourcePercent * 204 / 100f - 8;
        return width + 8 > lower ? 2 : 1;
    }

    private void drawControlGroups(Canvas canvas) {
        if (!controls.controlGroups) return;
        float scale = controlGroupScale();
        int columns = controlGroupRows() == 1 ? 10 : 5;
        for (int i = 0; i < 10; i++) {
            // Tiles are labelled 1 to 9 and then 0.
            int group = (i + 1) % 10;
            float x = 8 + (i % columns) * 32 * scale, y = 2 + (i / columns) * 32 * scale;
            RectF rect = new RectF(x, y, x + 28 * scale, y + 30 * scale);
            int count = NativeBridge.value(21, group);
            // Buttons are recreated every frame, so the pressed tile is recognised by an equal
            // rect rather than by identity.
            boolean selected = pressed != null && pressed.rect.equals(rect);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            canvas.scale(scale, scale);
            // Drawn at unscaled size because the canvas is already scaled and translated to the
            // tile.
            RemasteredArt.draw(canvas, hud.panel(28, 30, true, true), 0, 0, NativeArt.PIXELS);
            hud.large.draw(canvas, Integer.toString(group), 0, count > 0 ? 1 : 5, 28, 1,
                    selected ? 4 : count > 0 ? 7 : 5, 0);
            if (count > 0) hud.small.draw(canvas, Integer.toString(count), 0, 19, 28, 1, 2, 0);
            canvas.restore();
            Button button = new Button(rect, () -> controlGroup(group, false), true);
            button.longAction = () -> controlGroup(group, true);
            button.controlGroup = true;
            buttons.add(button);
        }
    }

    private void refreshEudInput95() {
        // Map input is only set up outside replays and when the native side reports it.
        eudInput95 = !replayGame && NativeBridge.value(41, 0) != 0
                ? EudInput95.parse(NativeBridge.chk()) : null;
        eudAllKeys95 = false;
        eudKeyPage95 = 0;
        eudPointer105.reset();
        if (eudInput95 != null) NativeBridge.command(44, 7, 0, 0, 0);
        // Held flags are resynced from native state for all 256 keys, and cleared when there is no
        // map input. The array must hold at least 256 entries.
        for (int key = 0; key < 256; key++) {
            eudTouchHeld95[key] = eudInput95 != null && NativeBridge.value(42, key) != 0; }
        if (chatEditing) closeChat();
        else if (eudChatGame101()) NativeBridge.command(42, 0, 0, 0, 0);
    }

    private void clearEudInput95() {
        if (chatEditing) closeChat();
        // A pointer that is still down is released before the reset drops its state.
        if (eudPointer105.touchDown && activeGame) NativeBridge.command(34, 0, 0, 0, 0);
        Arrays.fill(eudTouchHeld95, false);
        eudPointer105.reset();
        if (activeGame && !replayGame && eudInput95 != null) NativeBridge.command(40, 0, 0, 0, 0);
    }

    private void drawEudKeysButton95(Canvas canvas) {
        if (eudInput95 == null || replayGame) return;
        boolean held = eudPointer105.touchMode != 0;
        // The asterisk shows whenever any key is held or the pointer is in a non-zero mode.
        for (boolean value : eudTouchHeld95) held |= value;
        // Placed below the control groups and kept between 84 and 126. Two rows at scale 1.2 give
        // 80.8, which becomes 84. Two rows at scale 1.8 give 119.2.
        float y = Math.min(126, Math.max(84, controlGroupRows() * 32 * controlGroupScale() + 4));
        // Shifted right past the selection button when that button is shown.
        float x = controls.selectionButton == 1 ? touchPercent * 44 / 100f + 16 : 8;
        String label = held ? "Map keys *" : "Map keys";
        menuActionButton(canvas, label, x, y, 96, 28, () -> {
            cancelGesture();
            buttons.clear();
            eudKeyPage95 = 0;
            modal = "eud-keys";
        }, true);
    }

    private void eudKey95(int key, boolean long_) {
        if (eudInput95 == null || !activeGame || replayGame) return;
        if (long_) {
            // A long press toggles the held state and sends it. A tap on a held key releases it,
            // and any other tap sends a single press. Both paths close the dialog.
            NativeBridge.command(38, key, (eudTouchHeld95[key] ^= true) ? 1 : 0, 0, 0);
        } else if (eudTouchHeld95[key]) {
            eudTouchHeld95[key] = false;
            NativeBridge.command(38, key, 0, 0, 0);
        } else NativeBridge.command(39, key, 0, 0, 0);
        buttons.clear();
        modal = "";
    }

    private boolean drawEudKeys95(Canvas canvas) {
        if (modal.equals("eud-mouse")) return drawEudMouse105(canvas);
        if (!modal.equals("eud-keys") || hud == null) return false;
        EudInput95 input = eudInput95;
        // When map input has gone, the modal closes, but the call still reports it as handled so
        // nothing else draws this frame.
        if (input == null) { modal = ""; return true; }
        int[] keys = input.keys(eudAllKeys95);
        EudInput95.Layout layout = new EudInput95.Layout(logicalWidth, keys.length);
        dimBackground134(canvas, 0x60000000);
        panel(canvas, layout.x, layout.y, layout.width, layout.height);
        uiLine(canvas, "Map keys", hud.menuLarge, layout.x + 16, layout.y + 12,
                (int) layout.width - 32, 26, 1, 2);
        uiLine(canvas, "Tap a key. Hold to keep it pressed.", hud.menuSmall,
                layout.x + 16, layout.y + 43, (int) layout.width - 32, 24, 1, 2);
        // Rounds up and keeps at least one page. For example, 25 keys at 12 per page gives 3
        // pages.
        int pages = Math.max(1, (keys.length + layout.perPage - 1) / layout.perPage);
        // Keeps the page in range if the key list or layout shrinks.
        eudKeyPage95 = Math.max(0, Math.min(pages - 1, eudKeyPage95));
        int start = eudKeyPage95 * layout.perPage;
        int stop = Math.min(keys.length, start + layout.perPage);
        for (int index = start; index < stop; index++) {
            int key = keys[index], cell = index - start;
            float x = layout.keyX(cell), y = layout.keyY(cell);
            RectF rect = new RectF(x, y, x + layout.keyWidth, y + 38);
            boolean down = eudTouchHeld95[key];
            RemasteredArt.draw(canvas, hud.panel(Math.round(layout.keyWidth), 38, true, true), x, y,
                    NativeArt.PIXELS);
            String label = (down ? "* " : "") + EudInput95.label(key);
            uiLine(canvas, label, hud.menuSmall, x + 3, y, (int) layout.keyWidth - 6, 38, 1,
                    down ? 7 : 2);
            Button button = new Button(rect, () -> eudKey95(key, false), true);
            button.longAction = () -> eudKey95(key, true);
            buttons.add(button);
        }
        // Page numbers are shown 1-based.
        uiLine(canvas, eudKeyPage95 + 1 + " / " + pages, hud.menuSmall, layout.x + 16,
                layout.y + 68, (int) layout.width - 32, 16, 1, 2);
        float row = layout.y + layout.footer, width = (layout.width - 48) / 3;
        menuActionButton(canvas, eudAllKeys95 ? "Map keys" : "All keys", layout.x + 16, row,
                width, 28, () -> {
                    eudAllKeys95 = !eudAllKeys95;
                    eudKeyPage95 = 0;
                }, true);
        menuActionButton(canvas, "Release all", layout.x + 24 + width, row, width, 28,
                this::clearEudInput95, true);
        menuActionButton(canvas, "Message", layout.x + 32 + width * 2, row, width, 28, () -> {
            modal = "";
            buttons.clear();
            openChat();
        }, true);
        menuActionButton(canvas, "Mouse controls", layout.x + 16, row + 40, layout.width - 32,
                28, () -> {
                    modal = "eud-mouse";
                    buttons.clear();
                }, true);
        menuActionButton(canvas, "<", layout.x + 16, layout.y + layout.footer + 80, 32, 28,
                () -> --eudKeyPage95, eudKeyPage95 > 0);
        menuActionButton(canvas, ">", layout.x + layout.width - 48, layout.y + layout.footer + 80,
                32, 28, () -> ++eudKeyPage95, eudKeyPage95 + 1 < pages);
        menuButton(canvas, "Close", layout.x + (layout.width - 160) / 2,
                layout.y + layout.footer + 80, 160, 28, () -> modal = "", true);
        return true;
    }

    private void eudPointerEvent105(int button, float screenX, float screenY) {
        if (!activeGame || replayGame || eudInput95 == null || !page.equals("game")) return;
        // Once a touch is down it stays in world space, so a drag leaving the map keeps the same
        // units.
        boolean worldSpace = gamepadWorld(screenX, screenY) || eudPointer105.touchDown;
        // Over the map the position is sent in world units, otherwise x is scaled to a 640 wide screen.
        float x = worldSpace ? screenX : screenX * 640;
        // Example in screen space: logicalWidth 1280 and screenX 640 send 320. In world space,
        // screenX 300 at zoom 2 sends 150. Y is only divided in world space.
        float scale = worldSpace ? zoom : logicalWidth;
        NativeBridge.command(44, button, (int) (x / scale), (int) (worldSpace ? screenY / zoom : screenY),
                worldSpace ? 1 : 0);
    }

    /**
     * Returns false only when there is no HUD yet. A missing EUD input closes the modal and still
     * counts as handled.
     */
    private boolean drawEudMouse105(Canvas c) {
        if (hud == null) return false;
        if (eudInput95 == null) { modal = ""; return true; }
        float w = Math.min(488, logicalWidth - 24), x = (logicalWidth - w) / 2;
        dimBackground134(c, 0x60000000);
        panel(c, x, 110, w, 260);
        uiLine(c, "Map mouse", hud.menuLarge, x + 16, 122, (int)w - 32,
                28, 1, 2);
        uiLine(c, "Choose a button, then hold or drag on the "
                        + "battlefield.", hud.menuSmall, x + 16, 162,
                (int)w - 32, 42, 1, 2);
        // Three equal buttons with two gaps. At the widest panel (488) each is (488 - 32 - 16) / 3
        // ≈ 146.7 wide.
        float gap = 8, wd = (w - 32 - gap * 2) / 3;
        for (int i = 0; i < 3; i++) {
            // Touch modes are bit values 1, 2 and 4 for Left, Right and Middle.
            int touch = 1 << i;
            String label = i == 0 ? "Left" : i == 1 ? "Right" : "Middle";
            if (eudPointer105.touchMode == touch) label += " *";
            menuActionButton(c, label, x + 16 + i * (wd + gap), 218, wd, 32, () -> {
                // Release any held mapped button before switching modes, so the native side never
                // keeps a press from the old mode.
                eudPointer105.release(this::eudPointerEvent105);
                eudPointer105.touchMode = touch; modal = ""; buttons.clear();
                hint = "Map mouse: " + eudPointer105.label()
                        + ". Hold or drag on the battlefield.";
                hintUntil = clock + 4000;
            }, true);
        }
        menuActionButton(c, "Normal touch", x + 16, 270, w - 32, 30, () -> {
            clearEudInput95(); modal = ""; buttons.clear();
        }, true);
        menuButton(c, "Back", x + (w - 160) / 2, 320, 160, 28,
                () -> { modal = "eud-keys"; buttons.clear(); },
                true);
        return true;
    }

    /**
     * Applies only to a live, non-replay game page. Returning true consumes the touch.
     */
    private boolean eudMouseTouch105(MotionEvent event, float x, float y) {
        if (eudInput95 == null || !activeGame || replayGame
                || !page.equals("game")) return false;
        int action = event.getActionMasked();
        // Any interruption of a held touch releases the pointer and sends command 34 instead of a
        // normal button-up. This covers cancel, a second finger, an open screen or modal, text
        // editing, or leaving the 480-high logical area. For Right and Middle it also covers
        // leaving the world area. Left mode may drag anywhere.
        if (eudPointer105.touchDown) {
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || pendingScreen != null || !modal.isEmpty()
                    || chatEditing || profileEditing
                    || x < 0 || x >= logicalWidth
                    || y < 0 || y >= 480
                    || eudPointer105.touchMode != 1
                            && !gamepadWorld(x, y)) {
                eudPointer105.release(this::eudPointerEvent105);
                NativeBridge.command(34, 0, 0, 0, 0);
                return true;
            }
            // Move the native cursor to the finger first, so a release lands at the final point.
            // Screen coordinates are divided by zoom into world coordinates.
            NativeBridge.command(0, (int)(x / zoom), (int)(y / zoom), 0, 0);
            if (action == MotionEvent.ACTION_UP) {
                // Left, right and middle touch modes map to native buttons 1, 3 and 2.
                int button = eudPointer105.touchMode == 1
                        ? 1 : eudPointer105.touchMode == 2 ? 3 : 2;
                eudPointer105.touchEnd(x, y, this::eudPointerEvent105);
                NativeBridge.command(33, 0, button, 1, 0);
            } else if (action == MotionEvent.ACTION_MOVE) {
                eudPointer105.touchMove(x, y, this::eudPointerEvent105);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN
                && eudPointer105.touchMode != 0
                && pendingScreen == null && !chatEditing
                && !profileEditing && gamepadWorld(x, y)) {
            // Clear any camera pan, selection or placement first, so only the mapped mouse button
            // reacts to this touch.
            cancelGesture();
            eudPointer105.touchStart(x, y, this::eudPointerEvent105);
            NativeBridge.command(0, (int)(x / zoom), (int)(y / zoom), 0, 0);
            int button = eudPointer105.touchMode == 1
                    ? 1 : eudPointer105.touchMode == 2 ? 3 : 2;
            // The second argument is 1 for press here and 0 for release on ACTION_UP.
            NativeBridge.command(33, 1, button, 1, 0);
            return true;
        }
        return false;
    }

    private void drawSelectionButton(Canvas c) {
        if (controls.selectionButton == 0) return;
        // Button side comes from selectionButton: 1 is the left edge, any other non-zero value the
        // right. Size scales with touchPercent, e.g. 150% gives 66 px.
        float size = touchPercent * 44 / 100f, gap = 8,
            x = controls.selectionButton == 1 ? gap
                    : logicalWidth - size - gap, y = 218;
        RectF rect = new RectF(x, y, x + size, y + size);
        hud.selectionButton(c, rect, oneShotSelect);
        add(rect, () -> {
            // Read the state before cancelGesture, which resets oneShotSelect to false.
            boolean start = !oneShotSelect; cancelGesture();
            oneShotSelect = start;
            hint = start ? "Drag once to select units"
                    : "Selection mode cancelled";
            hintUntil = clock + 1600;
        }, true);
    }

    private void drawCommandModeButton(Canvas c) {
        if (controls.selectionButton == 0
                || !controls.commandModeButton) return;
        float size = touchPercent * 44 / 100f, gap = 8,
            x = controls.selectionButton == 1 ? gap
                    : logicalWidth - size - gap, y = 202 - size;
        RectF rect = new RectF(x, y, x + size, y + size);
        hud.commandModeButton(c, rect, controls.attackTap);
        add(rect, () -> {
            cancelGesture(); changeControls(() -> controls.attackTap ^= true);
            hint = (controls.attackTap ? "Attack-move taps" : "Move taps")
                    + (controls.groundOrders ? ""
                    : " — ground taps are disabled in Controls");
            hintUntil = clock + 2600;
        }, true);
    }

    /**
     * Deferred via enqueue, so the reset runs with the other queued work rather than at the call
     * site.
     */
    void interruptInput136() {
        enqueue(this::interruptInputNow136);
    }

    /**
     * The cursor position must be captured before the resets below, because cancelGesture clears
     * placement and interruptedPlacement136. Priority is the placement point, then the desktop
     * mouse if inside, then the gamepad, else -1.
     */
    private void interruptInputNow136() {
        boolean active = activeGame && page.equals("game")
                && modal.isEmpty()
                && NativeBridge.value(0, 0) == 2;
        boolean targeting = placement;
        int x = placement || interruptedPlacement136 ? placeX
                : desktopMouseActive && desktopInside
                ? (int)(desktopX / zoom)
                : padActive ? (int)(padX / zoom) : -1;
        int y = placement || interruptedPlacement136 ? placeY
                : desktopMouseActive && desktopInside
                ? (int)(desktopY / zoom)
                : padActive ? (int)(padY / zoom) : -1;
        clearEudInput95();
        resetDesktop(true);
        resetGamepad();
        cancelGesture();
        // The native state is checked again after the resets. A y of 0 passes here and is raised
        // to 1 by parkWorldPointer137.
        if (active && x >= 0 && y >= 0
                && NativeBridge.value(0, 0) == 2) {
            // Keep the interrupted cursor position, clamped to the visible world.
            placement = targeting;
            interruptedPlacement136 = true;
            // Clamp to the visible world width, e.g. logicalWidth 640 at zoom 2 allows x up to
            // 319.
            placeX = Math.min(x, Math.max(
                    0, Math.round(logicalWidth / zoom) - 1));
            placeY = Math.min(y, Math.max(
                    1, Math.round(cameraBottom(
                            placeX * zoom) / zoom) - 1));
            parkWorldPointer137();
        }
    }
    /**
     * Shows the kept placement point when one is active in a plain game view. Otherwise it parks
     * the native pointer off-screen at (-100, -100).
     */
    private void parkWorldPointer137() {
        if (!activeGame) return;
        if ((placement || interruptedPlacement136)
                && page.equals("game")
                && modal.isEmpty()
                && NativeBridge.value(0, 0) == 2) {
            placeX = Math.max(0, Math.min(placeX,
                    Math.round(logicalWidth / zoom) - 1));
            // y is kept at least 1 and above the camera bottom measured at that x.
            placeY = Math.max(1, Math.min(placeY,
                    Math.round(cameraBottom(placeX * zoom) / zoom) - 1));
            NativeBridge.command(0, placeX, placeY, 0, 0);
        } else NativeBridge.command(0, -100, -100, 0, 0);
    }
    /**
     * Resets every gesture and scroll tracker together. In a game the native side also gets
     * command 5 and an off-screen pointer, so no half-finished drag survives.
     */
    private void cancelGesture() {
        cameraPan.reset();
        eudDesktopScroll102.reset();
        eudTouchScroll102.reset();
        eudPadScroll102.reset();
        gesture = ""; oneShotSelect = false; pressed = null;
        commandHover.cancel(); placement = false; interruptedPlacement136 = false;
        lastTapAt = 0; listVelocity = 0;
        scrollingList = "";
        if (activeGame) {
            NativeBridge.command(5, 0, 0, 0, 0);
            NativeBridge.command(0, -100, -100, 0, 0);
        }
    }

    private void openMenu() {
        clearEudInput95(); cancelGesture(); modal = "menu";
    }
    private void menuButton(Canvas c, String label, float x, float y,
                            float w, float h, Runnable action, boolean enabled) {
        menuButton(c, label, x, y, w, h, action, enabled, true);
    }

    private void menuActionButton(Canvas c, String label, float x, float y,
                                  float w, float h, Runnable action,
                                  boolean enabled) {
        menuButton(c, label, x, y, w, h, action, enabled, false);
    }

    /**
     * navigation is true for menuButton and false for menuActionButton, and is passed through to
     * queueMenuButton. Text style is 2 under a pressed finger, 3 normally and 5 when disabled.
     */
    private void menuButton(Canvas c, String label, float x, float y,
                            float w, float h, Runnable action, boolean enabled,
                            boolean navigation) {
        RemasteredArt.draw(c, hud.panel(Math.round(w), Math.round(h),
                true, enabled), x, y, NativeArt.PIXELS);
        boolean hover = pressed != null && pressed.rect.contains(x + w / 2,
            y + h / 2);
        queueMenuButton(new RectF(x, y, x + w, y + h),
            action, enabled, label, navigation,
            line -> uiLine(c, line, hud.menuLarge,
                x + 4, y, (int)w - 8, (int)h,
                1, enabled ? hover ? 2 : 3 : 5));
    }
    /**
     * Draws a menu button at the position of the given dialog widget, if the
     * dialog has one.
     */
    private void originalMenuButton(Canvas c, String screen, int index,
        String gameLabel, float x, float y, Runnable action,
                                    boolean enabled) {
        NativeArt.Widget w = dialog(screen).get(index);
        if (w != null) {
            menuButton(c, MenuLabels.forWidget(screen, index, w, gameLabel),
                    x + w.x, y + w.y, w.w, w.h, action,
                    enabled);
        }
    }
    private void option(Canvas c, String text, float x, float y, float w, Runnable a) {
        option(c, text, x, y, w, a, false);
    }

    private void navigationOption(Canvas c, String text, float x, float y, float w, Runnable a) {
        option(c, text, x, y, w, a, true);
    }

    private void option(Canvas c, String text, float x, float y, float w, Runnable a, boolean navigation) {
        RemasteredArt.draw(c, hud.panel(Math.round(w), 28, true, true), x, y, NativeArt.PIXELS);
        boolean hover = pressed != null && pressed.rect.contains(x + w / 2, y + 14);
        // A leading "> " marks the current entry. It is stripped from the label and drawn in style
        // 7 unless hover (style 4) overrides it.
        boolean current = text.startsWith("> ");
        String label = current ? text.substring(2) : text;
        queueMenuButton(new RectF(x, y, x + w, y + 28), a, true,
            label, navigation,
                line -> uiLine(c, line, hud.menuSmall, x + 8,
                        y, (int)w - 16, 28, 1, hover ? 4:current ? 7:2));
    }

    /**
     * Mode 0 is off, 1 is wide, and 2 is wide drawn over the camera. Settings are saved before the
     * world is resized. The display area refresh is posted to the UI thread.
     */
    private void setWideMode(int mode) {
        wide = mode != 0;
        overCamera = mode == 2;
        saveSettings();
        resizeWorld();
        activity.runOnUiThread(activity::refreshDisplayArea);
    }

    private void radio(Canvas c, String text, boolean on, float x, float y, int w, Runnable a) {
        paint.setColor(on ? 0xffd1be56:0xff6282bc); paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(x + 7, y + 10, 6, paint); paint.setStyle(Paint.Style.FILL);
        if (on) c.drawCircle(x + 7, y + 10, 3, paint);
        uiLine(c, text, hud.menuSmall, x + 20, y, w - 20, 23, 0, on ? 7:2);
        add(new RectF(x-4, y-4, x+w, y+27), a, true);
    }

    private void toggle(Canvas c, String text, boolean on, float x, float y, Runnable a) {
        boolean hover = pressed != null && pressed.rect.contains(x + 100, y + 8);
        if (hover) { paint.setColor(0x552f4780); c.drawRect(x - 4, y - 4, x + 324, y + 23, paint); }
        paint.setColor(0xff040e26); c.drawRect(x, y + 2, x + 14, y + 16, paint);
        paint.setColor(on ? 0xffd1be56:0xff6282bc); paint.setStyle(Paint.Style.STROKE);
        c.drawRect(x, y + 2, x + 14, y + 16, paint);
        if (on) { paint.setStrokeWidth(2); c.drawLine(x + 2, y + 9, x + 6, y + 13, paint);
            c.drawLine(x + 6, y + 13, x + 12, y + 5, paint); paint.setStrokeWidth(1); }
        paint.setStyle(Paint.Style.FILL);
        uiLine(c, text, hud.menuSmall, x + 24, y, 296, 23, 0, hover ? 4:2);
        // The tap area is a fixed 328 px wide, whatever the label length.
        add(new RectF(x-4, y-4, x+324, y+23), a, true);
    }

    /**
     * fraction is expected in 0..1 and shown rounded, e.g. 0.375 shows 38%.
     */
    private void slider(Canvas c, String label, float fraction, float x, float y, Consumer<Float> onMove) {
        NativeArt.Font f = hud.menuSmall;
        f.draw(c, label + " " + Math.round(fraction * 100) + "%", x, y + 3, 150, 0, 2, 0);
        float bx = x + 160, w = 160; paint.setColor(0xff52698d);
        c.drawRect(bx - 1, y + 7, bx + w + 1, y + 14, paint);
        paint.setColor(0xff040e26); c.drawRect(bx, y + 8, bx + w, y + 13, paint);
        paint.setColor(0xff91aedc); c.drawRect(bx, y + 8, bx + fraction * w, y + 13, paint);
        boolean hover = pressed != null && pressed.slider != null
            && pressed.rect.contains(bx + 80, y + 10);
        paint.setColor(hover ? 0xffd1be56 : 0xff91aedc);
        c.drawRect(bx + fraction * w - 5, y + 3, bx + fraction * w + 5, y + 18, paint);
        paint.setColor(0xff182749);
        c.drawRect(bx + fraction * w - 2, y + 5, bx + fraction * w + 2, y + 16, paint);
        // The hit area reaches 8 px above and 14 px below the drawn track so it is easier to grab.
        // The empty action leaves all work to onMove.
        Button b = new Button(new RectF(bx, y - 8, bx + w, y + 28), () -> {}, true);
        b.slider = onMove; buttons.add(b);
    }

    /**
     * Draws the in-game modal panel and returns true when it handled the modal. It returns false
     * outside the game page, before the HUD exists, or for a modal it does not handle. Control
     * guides take precedence over every modal.
     */
    private boolean drawClassicMenu(Canvas canvas) {
        if (!page.equals("game") || hud == null) return false;
        if (drawControlGuides136(canvas)) return true;
        if (modal.equals("tips") || modal.equals("objectives")) {
            float left=(logicalWidth-392)/2f;
            panel(canvas,left,32,392,256);
            hud.menuLarge.draw(canvas,modal.equals("tips")?"StarCraft Tips":"Mission Objectives",left+6,41,380,1,2,0);
            canvas.save();
            // Clips the body text so long tips or objectives stop above the toggle and buttons at
            // y 224.
            canvas.clipRect(left+6,66,left+386,222);
            // With no campaign, the objectives text is empty.
            String detail=modal.equals("tips")?tipText():campaign==null?"":campaign.objectives;
            hud.menuLarge.draw(canvas,detail,left+6,66,380,0,2,22);
            canvas.restore();
            if (modal.equals("tips")) {
                toggle(canvas,"Show Tips at Startup",prefs.getBoolean("show-tips",true),left+20,224,
                    ()->prefs.edit().putBoolean("show-tips",!prefs.getBoolean("show-tips",true)).apply());
                // A tips dialog opened at startup closes straight back to the game. One opened
                // from the menu returns to the menu. Either way the startup flag is cleared.
                menuButton(canvas,"OK",left+20,248,104,28,()->{modal=startupTips?"":"menu";startupTips=false;},true);
                menuActionButton(canvas,"Previous Tip",left+140,248,104,28,
                    ()->tipIndex=(tipIndex+tips.length-1)%tips.length,tips.length>0);
                menuActionButton(canvas,"Next Tip",left+260,248,104,28,
                    ()->tipIndex=(tipIndex+1)%tips.length,tips.length>0);
            } else menuButton(canvas,"Previous (Esc)",left+80,248,224,28,this::modalBack,true);
            return true;
        }
        boolean large = Arrays.asList("sound","speed","video","ui-sizes","network","misc","testing","controls",
            "control-select","control-timing","control-camera","control-orders","objectives").contains(modal);
        if (!large && !Arrays.asList("menu","options","end","quit","restart","exit","outcome").contains(modal)) return false;
        // Centers the panel. With logicalWidth 640 a large panel starts at 136, and a small one at
        // (640-264)/2-4 = 184.
        float left=(logicalWidth-(large?368:264))/2f - (large?0:4);
        // The video panel is 472 tall, so it starts near the top instead of at 32.
        float top=modal.equals("video")?4:32;
        if (modal.equals("outcome")) {
            float outcomeLeft=(logicalWidth-288)/2f;
            panel(canvas,outcomeLeft,144,288,128); text(canvas,MatchOutcome.message(lastOutcome),outcomeLeft+12,152,264,1,2);
            menuButton(canvas,MatchOutcome.label(lastOutcome),outcomeLeft+32,202,224,28,this::showResults,true); return true;
        }
        panel(canvas,left,top,large?368:264,modal.equals("video")?472:large?330:288);
        // Specific control pages are matched before the generic "control" prefix. Any unlisted
        // modal, such as end, quit or exit, falls through to "End Mission".
        text(canvas,modal.equals("menu")?"Game Menu":modal.equals("options")?"Game Options":
            modal.equals("sound")?"Sound & Music":modal.equals("speed")?"Game Speed":modal.equals("ui-sizes")?"Interface Sizes":modal.equals("network")?"Network Diagnostics":modal.equals("video")?"Video Options":
            modal.equals("misc")?"Miscellaneous":modal.equals("testing")?"Cheats":modal.equals("control-select")?"Selection Settings":modal.equals("control-timing")?"Timing & accuracy":modal.equals("control-camera")?"Camera Settings":modal.equals("control-orders")?"Command Settings":modal.startsWith("control")?"Controls":modal.equals("objectives")?"Mission Objectives":
            modal.equals("restart")?"Restart Mission":"End Mission",left,top+8,large?368:264,1,2);
        if (modal.equals("menu") && replayGame) {
            Runnable close = ()->modal="";
            menuButton(canvas,"Resume Replay",left+20,top+48,224,28,close,true);
            menuButton(canvas,"Restart",left+20,top+90,224,28,()->startReplay(playingReplay),true);
            menuButton(canvas,"Game Options",left+20,top+132,224,28,()->modal="options",true);
            menuButton(canvas,"Exit Replay",left+20,top+216,224,28,this::showReplays,true);
        }
        else if (modal.equals("menu")) {
            // Saving needs no match outcome yet, and either a non-multiplayer game or hosting a
            // nearby match that is still open. Loading has the same rule without the outcome
            // check.
            originalMenuButton(canvas,"gamemenu",1,null,left,top,()->openSaves(true),lastOutcome==0&&(!multiplayerGame||nearby!=null&&nearby.host&&!nearby.closed));
            originalMenuButton(canvas,"gamemenu",2,null,left,top,()->openSaves(false),!multiplayerGame||nearby!=null&&nearby.host&&!nearby.closed);
            originalMenuButton(canvas,"gamemenu",3,null,left,top,()->modal="options",true);
            originalMenuButton(canvas,"gamemenu",4,null,left,top,()->{startupTips=false;modal="tips";},true);
            if(campaign!=null)originalMenuButton(canvas,"gamemenu",5,null,left,top,()->modal="objectives",true);
            originalMenuButton(canvas,"gamemenu",6,null,left,top,()->modal="end",true);
            originalMenuButton(canvas,"gamemenu",65533,null,left,top,()->modal="",true);
        } else if (modal.equals("options")) {
            // Game speed cannot be changed during a nearby match or a replay.
            originalMenuButton(canvas,"options",1,null,left,top,()->modal="speed",nearby==null&&!replayGame);
            originalMenuButton(canvas,"options",2,null,left,top,()->modal="sound",true);
            originalMenuButton(canvas,"options",3,null,left,top,()->modal="video",true);
            originalMenuButton(canvas,"options",4,"Controls",left,top,()->modal="controls",true);
            String utility=nearby==null?"Miscellaneous":"Network";
            // The target page is chosen when clicked, so it follows the nearby match state at that
            // moment.
            menuButton(canvas,utility,left+20,top+172,224,28,()->modal=nearby==null?"misc":"network",!replayGame);
            hud.menuSmall.draw(canvas,"Sound, speed and display preferences",left+20,top+215,224,1,2,0);
        } else if (modal.equals("end")) {
            // Restart is only offered when a mission was loaded.
            originalMenuButton(canvas,"abrtmenu",1,null,left,top,()->modal="restart",currentMission!=null);
            originalMenuButton(canvas,"abrtmenu",2,null,left,top,()->modal="quit",true);
            originalMenuButton(canvas,"abrtmenu",3,null,left,top,()->modal="exit",true);
        } else if (modal.equals("sound")) drawSoundSettings(canvas,left,top);
        else if (modal.equals("speed")) drawSpeedOptions136(canvas,left,top);
        else if (modal.equals("video")) {
            hud.menuSmall.draw(canvas,"Renderer",left+26,top+38,92,0,2,0);
            radio(canvas,"CPU",rendererMode==0,left+130,top+38,92,()->setRendererMode(0));
            radio(canvas,"GPU",rendererMode==1,left+242,top+38,92,()->setRendererMode(1));
            // The XOR flips the field and sends the new value in the same step.
            toggle(canvas,"Show order & rally lines",orderLines,left+26,top+70,()->{NativeBridge.command(19,(orderLines^=true)?1:0,0,0,0);saveSettings();});
            hud.menuSmall.draw(canvas,"Widescreen",left+26,top+100,320,0,2,0);
            radio(canvas,"Off",!wide,left+26,top+118,62,()->setWideMode(0));
            radio(canvas,"On",wide&&!overCamera,left+98,top+118,62,()->setWideMode(1));
            radio(canvas,"+ over camera area",wide&&overCamera,left+170,top+118,176,()->setWideMode(2));
            toggle(canvas,"Allow zooming",allowZoom,left+26,top+150,()->{zoom=ZoomPolicy113.limit(allowZoom^=true,zoom);resizeWorld();saveSettings();});
            option(canvas,"View zoom: "+Math.round(zoom*100)+"%",left+26,top+181,320,()->{if(allowZoom){zoom=ZoomPolicy113.next(zoom);resizeWorld();saveSettings();}});
            // Cycles 30, 60, 90, 120, then back to 30. Any other stored value also goes to 30.
            option(canvas,"Frame rate: "+fps,left+26,top+212,320,()->{fps=fps==30?60:fps==60?90:fps==90?120:30;saveSettings();});
            toggle(canvas,"Smooth graphics (game + UI)",smoothGraphics,left+26,top+244,()->{NativeArt.setSmoothGraphics(smoothGraphics^=true);saveSettings();});
            // The condition is checked again inside the click action, because that action runs
            // after drawing.
            if(!preparedHd2Directory.isEmpty()&&NativeBridge.value(41,0)==0)
                toggle(canvas,"Show SD/HD switch",showGraphicsSwitch,left+26,top+274,()->{
                    if(!preparedHd2Directory.isEmpty()&&NativeBridge.value(41,0)==0){
                        showGraphicsSwitch^=true;saveSettings();}});
            toggle(canvas,"Enhanced lighting & effects",enhancedEffects,left+26,top+304,()->{NativeBridge.setRemasteredEffects(enhancedEffects^=true);saveSettings();});
            toggle(canvas,"Large unit group icons",largeGroupIcons,left+26,top+334,()->{largeGroupIcons^=true;saveSettings();});
            navigationOption(canvas,"Interface sizes",left+26,top+366,320,()->modal="ui-sizes");
        } else if (modal.equals("network")) {
            toggle(canvas,"Show network overlay",networkStats,left+26,top+48,()->{networkStats^=true;saveSettings();});
            // With no nearby match the input buffer shows 168 ms. Otherwise it shows four frames,
            // so a 42 ms frame gives 168 ms.
            String detail = (nearby==null?"No active match":nearby.summary())
                + String.format(Locale.ROOT,"\nDisplay: %.1f FPS\nDrawing: %.2f ms/frame\nTotal frame work: %.2f ms/frame",displayFps,drawMs,frameMs)
                + "\nInput buffer: " + (nearby==null?168L:nearby.frameMs()*4L)
                + " ms.\nWait: blocked on other devices.\nValues retain the last active sample.";
            body(canvas,detail,left+26,top+88,320,142);
            navigationOption(canvas,"View / copy diagnostics",left+26,top+240,320,()->activity.runOnUiThread(activity::requestDiagnostics));
        } else if(modal.equals("ui-sizes")){
            option(canvas,"Resources: "+resourcePercent+"%",left+26,top+44,320,
                ()->{resourcePercent=resourcePercent>=150?100:resourcePercent+25; saveSettings();});
            option(canvas,"Command buttons: "+commandPercent+"%",left+26,top+80,320,
                ()->{commandPercent=commandPercent>=120?100:commandPercent+10; saveSettings();});
            option(canvas,"Control groups: "+groupPercent+"%",left+26,top+116,320,
                ()->{groupPercent=groupPercent>=150?75:Math.min(150,groupPercent+25); saveSettings();});
            option(canvas,"Descriptions & messages: "+descriptionPercent+"%",left+26,top+152,320,
                ()->{descriptionPercent=descriptionPercent>=150?100:descriptionPercent+25; saveSettings();});
            option(canvas,"Selection & move buttons: "+touchPercent+"%",left+26,top+188,320,
                ()->{touchPercent=touchPercent>=150?100:touchPercent+25; saveSettings();});
            option(canvas,"Reset interface sizes",left+26,top+224,320,
                ()->{resourcePercent=commandPercent=groupPercent=descriptionPercent=touchPercent=100; saveSettings();});
        } else if (modal.equals("misc")) {
            toggle(canvas,"Nearby enemies defend their base",nearbyDefenders,left+22,top+52,
                ()->{nearbyDefenders^=true;syncControls();saveSettings();});
            body(canvas,"When enabled, attacked bases call nearby idle combat units to help.\n\nScripted mission attacks still run.",left+22,top+93,324,100);
            navigationOption(canvas,"Cheats",left+22,top+207,324,()->modal="testing");
        } else if (modal.equals("testing")) {
            option(canvas,"+10,000 minerals and gas",left+26,top+46,320,()->NativeBridge.command(9,0,0,0,0));
            toggle(canvas,"Instant production",instant,left+26,top+84,()->NativeBridge.command(10,(instant^=true)?1:0,0,0,0));
            option(canvas,"Reveal map",left+26,top+116,320,()->NativeBridge.command(11,0,0,0,0));
            navigationOption(canvas,"Force victory (end match)",left+26,top+158,320,()->{NativeBridge.command(13,1,0,0,0);modal="";});
            // These toggles read their state from the native side on every draw rather than from a
            // field.
            toggle(canvas,"Invincibility",NativeBridge.value(22,0)!=0,left+26,top+200,()->NativeBridge.command(29,NativeBridge.value(22,0)==0?1:0,0,0,0));
            toggle(canvas,"Unlimited supply (200)",NativeBridge.value(24,0)!=0,left+26,top+238,()->NativeBridge.command(30,NativeBridge.value(24,0)==0?1:0,0,0,0));
        } else if(modal.equals("controls")||modal.startsWith("control-")) drawControls(canvas,left,top);
        else if(modal.equals("objectives")){if(campaign!=null)body(canvas,campaign.objectives,left+26,top+47,320,232);}
        else{String kind=modal;body(canvas,"Current progress will be lost.\nContinue?",left+20,top+55,224,95);
            // The confirm action uses the modal captured when the panel was drawn. Restart reloads
            // the mission, exit closes the nearby match before exiting, and quit returns to the
            // main screen.
            menuButton(canvas,"Confirm",left+20,top+180,224,28,()->{if(kind.equals("restart"))loadMission(currentMission);else if(kind.equals("exit")){closeNearby();activity.runOnUiThread(activity::requestExit);}else showMain();},true);
            // Returns early so confirmation dialogs get no Previous button.
            menuButton(canvas,"Cancel",left+20,top+220,224,28,()->modal="end",true); return true;}
        // The button's y position follows each panel's height: 438 for video, 290 for large panels
        // and 252 for small ones.
        if(!modal.equals("menu"))menuButton(canvas,"Previous",left+(large?72:20),top+(modal.equals("video")?438:large?290:252),224,28,this::modalBack,true);
        return true;
    }
    /**
     * Lays out eleven speed radios in two columns. Each pick stores its value and resets the
     * accumulator, so time accumulated at the old speed is not carried over.
     */
    private void drawSpeedOptions136(Canvas canvas,float left,float top){
        // From the 42 entry labelled 1x, each faster step halves the value: 21, 10.5, 5.25, 2.625.
        double[] frames={167,111,83,67,56,48,42,21,10.5,5.25,2.625};
        String[] names={"Slowest","Slower","Slow","Normal","Fast","Faster","Fastest (1x)","2x Fastest","4x Fastest","8x Fastest","16x Fastest"};
        for(int index=0;index<11;index++){
            double value=frames[index];
            // index%2 picks the column and index/2 picks the row, so index 7 lands at x+165,
            // y+150. Selection uses exact double equality, so a saved speed missing from this
            // table shows no radio selected.
            radio(canvas,names[index],speed==value,left+22+index%2*165,top+48+index/2*34,158,
                ()->{speed=value;accumulator=0;saveSettings();});
        }
        hud.menuSmall.draw(canvas,"Actual speed depends on your device.",left+24,top+260,320,1,2,0);
    }

    private boolean drawControlGuides136(Canvas canvas) {
        boolean guides = modal.equals("control-guides");
        if (!guides && !modal.startsWith("control-guide-")) return false;
        int width = guides ? 368 : 604;
        int height = guides ? 330 : 432;
        // The panel is centered horizontally. For example, logicalWidth 640 and the guides panel
        // (368) gives x = 136.
        float x = (logicalWidth - width) / 2f;
        float y = guides ? 32f : 24f;
        panel(canvas, x, y, width, height);
        text(canvas, guides ? "Controls guides" : modal.equals("control-guide-gamepad") ? "Gamepad guide" :
                modal.equals("control-guide-desktop") ? "Mouse/keyboard guide" : "Touch guide",
                x + 12f, y + 10f, width - 24, 1, 2);
        if (guides) {
            navigationOption(canvas, "Gamepad guide", x + 22f, y + 56f, 324f, () -> modal = "control-guide-gamepad");
            navigationOption(canvas, "Mouse/keyboard guide", x + 22f, y + 104f, 324f, () -> modal = "control-guide-desktop");
            navigationOption(canvas, "Touch guide", x + 22f, y + 152f, 324f, () -> modal = "control-guide-touch");
        } else if (modal.equals("control-guide-desktop")) {
            drawDesktopGuide(canvas, x + 22f, y + 56f);
        } else if (modal.equals("control-guide-gamepad")) {
            body(canvas, "Left stick moves the pointer; right stick moves the camera. Hold Select / click and move the pointer to drag a selection. Touch controls remain available.", x + 22f, y + 56f, 560, 140);
            body(canvas, "Press the assigned Game menu button to open or close a menu. Use Cancel / back to return to the previous screen. Hold Precision pointer for slower aiming.", x + 22f, y + 210f, 560, 140);
        } else {
            // The touch guide is built from the current control settings, so it describes only the
            // behaviors that are switched on.
            String guide = "Tap a friendly unit to select it.\n"
                    + (controls.doubleTap ? "Double tap to select its type.\n" : "Double tap selection is off.\n")
                    + (controls.groundOrders ? "Army ground taps: " + (controls.attackTap ? "attack move.\n" : "move.\n") : "Ground-tap orders are off. Use command buttons.\n")
                    + "Workers move, gather and build.\n"
                    + (controls.dragMode == 1 ? "Drag to select; use two fingers to pan.\n"
                    : "Drag to pan; hold, then drag to select.\n")
                    + (allowZoom && controls.pinchZoom ? "Pinch with two fingers to zoom.\n" : "Pinch zoom is off.\n")
                    + "Tap or drag the minimap to move the camera.\n"
                    + (controls.confirmBuild ? "Position a building, then tap Build.\n"
                    : "Release your finger to place a building.\n")
                    + (controls.tooltips ? "Hold a command to read its details.\n" : "Command descriptions are off.\n")
                    + (controls.controlGroups ? "Groups: tap empty to assign; hold replaces; tap recalls; double tap centers.\n" : "")
                    + "Tap a production icon to cancel it.\nBack cancels targeting or opens this menu.";
            body(canvas, guide, x + 22f, y + 52f, 560, 302);
        }
        menuButton(canvas, "Previous", x + (width - 224) / 2f, y + height - 40f, 224f, 28f, this::modalBack, true);
        return true;
    }

    private boolean controlGuideBack136() {
        if (modal.startsWith("control-guide-")) {
            modal = "control-guides";
            return true;
        }
        if (modal.equals("control-guides")) {
            modal = "controls";
            return true;
        }
        return false;
    }

    /**
     * The order of these checks matters because several prefix tests overlap. "control-desktop",
     * the control guides and "control-timing" must be tested before the generic "control-" prefix,
     * or they would all fall back to "controls". "save"/"load" must be tested before "save-". The
     * first list containing "controls" wins, so "controls" returns to "options", never to "menu".
     */
    private void modalBack() {
        // Clearing buttons drops the hit areas of the delete dialog, so a tap can't reach them
        // before the next draw.
        if (modal.equals("map-delete113")) { mapDelete113 = null; modal = "map-options113"; buttons.clear(); }
        else if (modal.equals("map-options113")) closeMapOptions113();
        else if (modal.equals("match-options")) closeMatchOptions113();
        else if (modal.equals("eud-options") || modal.equals("map-text-language")) closeEudOptions107();
        else if (modal.equals("lobby-colors")) closeLobbyColors();
        else if (modal.equals("map-import")) closeMapImport();
        else if (modal.equals("eud-keys")) modal = "";
        else if (modal.equals("map-details")) closeMapDetails();
        else if (modal.equals("control-desktop")) desktopSettingsBack();
        else if (modal.equals("replay-delete") || modal.equals("replay-notice")) modal = "";
        else if (modal.startsWith("gamepad")) gamepadSettingsBack();
        else if (controlGuideBack136()) return;
        else if (modal.equals("control-timing")) modal = "control-select";
        else if (modal.equals("nearby-error")) showMain();
        else if (modal.equals("save") || modal.equals("load")) modal = activeGame && page.equals("game") ? "menu" : "";
        else if (modal.startsWith("save-")) modal = saveMode;
        else if (modal.equals("outcome")) showResults();
        else if (modal.equals("tips")) { modal = startupTips ? "" : "menu"; startupTips = false; }
        else if (modal.startsWith("control-")) modal = "controls";
        else if (modal.equals("ui-sizes")) modal = "video";
        else if (modal.equals("testing")) modal = "misc";
        else if (Arrays.asList("sound","speed","video","network","misc","controls").contains(modal)) modal = "options";
        else if (Arrays.asList("quit","restart","exit").contains(modal)) modal = "end";
        else if (Arrays.asList("options","end","controls","objectives").contains(modal)) modal = "menu";
        else modal = "";
    }

    /**
     * Any individual change drops the named preset to "Custom" before saving and syncing.
     */
    private void changeControls(Runnable change) {
        change.run();
        controls.preset = "Custom";
        applyControls();
    }

    void openGamepadSettings() {
        enqueue(() -> {
            // These conditions are checked when the queued task runs, not when it is queued. The
            // gamepad-modal guard keeps gamepadReturnModal from being overwritten with a gamepad
            // screen, which would trap Previous inside the settings.
            if (activeGame && page.equals("game") && !modal.startsWith("gamepad")) {
                resetGamepad(); cancelGesture(); gamepad.load(prefs); gamepadReturnModal = modal; modal = "gamepad";
            }
        });
    }

    private void gamepadSettingsBack() {
        resetGamepad();
        if (modal.equals("gamepad-action")) modal = "gamepad-bindings";
        else if (modal.equals("gamepad")) { modal = gamepadReturnModal; gamepadReturnModal = ""; }
        else modal = "gamepad";
    }

    /**
     * Gamepad state is reset before a change and saved right after, so every edit persists at
     * once.
     */
    private void changeGamepad(Runnable change) { resetGamepad(); change.run(); gamepad.save(prefs); }

    private void gamepadLine(Canvas canvas, String line, float x, float y, int width, int height,
                             int align, int color) {
        NativeArt.Font font = hud != null && page.equals("game") ? hud.menuSmall
                : glue != null ? glue.small : null;
        if (font != null) uiLine(canvas, line, font, x, y, width, height, align, color);
        else {
            // The fallback text is clipped to the box so it can't spill outside it.
            canvas.save();
            canvas.clipRect(x, y, x + width, y + height);
            fallbackMenu(canvas, line, x, y, width, height, color);
            canvas.restore();
        }
    }

    private void gamepadOption(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action) {
        gamepadOption(canvas, label, value, x, y, width, height, selected, action, true);
    }

    private void gamepadChoice(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action) {
        gamepadOption(canvas, label, value, x, y, width, height, selected, action, false);
    }

    private void gamepadOption(Canvas canvas, String label, String value, float x, float y,
                               int width, int height, boolean selected, Runnable action, boolean panel) {
        if (page.equals("game") && hud != null) RemasteredArt.draw(canvas,
                hud.panel(width, height, true, true), x, y, NativeArt.PIXELS);
        else if (glue != null) RemasteredArt.draw(canvas, glue.panel(width, height, true), x, y,
                NativeArt.PIXELS);
        else panel(canvas, x, y, width, height);
        // A new RectF is built on every draw, so the pressed button is matched by this option's
        // center point, not by identity.
        int color = pressed != null && pressed.rect.contains(x + width / 2f, y + height / 2f) ? 4
                : selected ? 7 : 2;
        // With a value, the label takes an 18 px top row in the default color and the value fills
        // the space below. Without one, the label uses the whole height and the state color.
        if (value != null) gamepadLine(canvas, value, x + 8f, y + 20f, width - 16, height - 22, 1,
                color);
        queueMenuButton(new RectF(x, y, x + width, y + height), action, true, label, panel,
                line -> gamepadLine(canvas, line, x + 8f, value == null ? y : y + 2f,
                        width - 16, value == null ? height : 18, 1, value == null ? color : 2));
    }

    private void gamepadToggle(Canvas canvas, String label, boolean value, float x, float y,
                               Runnable action) {
        paint.setColor(0xff040e26);
        canvas.drawRect(x, y + 5f, x + 14f, y + 19f, paint);
        // paint is shared, so style and stroke width are restored below after drawing the outline
        // and check mark.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(value ? 0xffd1be56 : 0xff6282bc);
        canvas.drawRect(x, y + 5f, x + 14f, y + 19f, paint);
        if (value) {
            paint.setStrokeWidth(2f);
            canvas.drawLine(x + 2f, y + 12f, x + 6f, y + 16f, paint);
            canvas.drawLine(x + 6f, y + 16f, x + 12f, y + 8f, paint);
            paint.setStrokeWidth(1f);
        }
        paint.setStyle(Paint.Style.FILL);
        gamepadLine(canvas, label, x + 24f, y, 368, 26, 0, 2);
        // The hit area covers the box and the 368 px label, with a few pixels of margin.
        add(new RectF(x - 4f, y - 3f, x + 396f, y + 29f), action, true);
    }

    private void gamepadSlider(Canvas canvas, String label, int value, int min, int max, float x,
                               float y, Consumer<Integer> change) {
        gamepadLine(canvas, PortText.text(label) + ": " + value + "%", x, y, 198, 28, 0, 2);
        float left = x + 208f, width = 184f;
        paint.setColor(0xff52698d);
        canvas.drawRect(left - 1f, y + 10f, left + width + 1f, y + 17f, paint);
        paint.setColor(0xff040e26);
        canvas.drawRect(left, y + 11f, left + width, y + 16f, paint);
        paint.setColor(0xff91aedc);
        // This maps value linearly onto the track. For example, value 150 with range 25..300 gives
        // (125 / 275) * 184 ≈ 83.6 px from left.
        float pos = (float) (value - min) / (max - min) * width + left;
        canvas.drawRect(left, y + 11f, pos, y + 16f, paint);
        paint.setColor(0xffd1be56);
        canvas.drawRect(pos - 5f, y + 6f, pos + 5f, y + 22f, paint);
        paint.setColor(0xff182749);
        canvas.drawRect(pos - 2f, y + 8f, pos + 2f, y + 20f, paint);
        // The hit area is taller than the track (y - 4 to y + 32) so the thumb is easy to grab.
        // The no-op action leaves the real work to the slider callback.
        Button button = new Button(new RectF(left, y - 4f, left + width, y + 32f), () -> {}, true);
        button.slider = local -> change.accept(GamepadSettings.sliderPercent(local, min, max));
        buttons.add(button);
    }

    private boolean drawGamepadSettings(Canvas canvas) {
        // Desktop settings take precedence; this method draws them when they are active.
        if (drawDesktopSettings(canvas)) return true;
        if (!modal.startsWith("gamepad")) return false;
        float x = (logicalWidth - 440) / 2f;
        dimBackground134(canvas, 0x80000000);
        panel(canvas, x, 40, 440, 400);
        text(canvas, modal.equals("gamepad-bindings") ? "Button assignments" :
                modal.equals("gamepad-action") ? GamepadControls.BUTTON_LABELS[gamepadBinding] :
                modal.equals("gamepad-reset") ? "Reset to defaults" : "Gamepad controls",
                x + 12f, 52f, 416, 1, 2);
        if (modal.equals("gamepad")) {
            gamepadToggle(canvas, "Enable gamepad", gamepad.enabled, x + 24f, 92f,
                    () -> changeGamepad(() -> gamepad.enabled = !gamepad.enabled));
            gamepadToggle(canvas, "Swap pointer and camera sticks", gamepad.swapSticks, x + 24f, 126f,
                    () -> changeGamepad(() -> gamepad.swapSticks = !gamepad.swapSticks));
            // Speeds are stored as multipliers but edited as percents. For example, 1.5 shows as
            // 150, and the range 25..300 allows 0.25x to 3x.
            gamepadSlider(canvas, "Pointer speed", Math.round(gamepad.pointerSpeed * 100f),
                    25, 300, x + 24f, 160f, value -> { gamepad.pointerSpeed = value / 100f; gamepad.save(prefs); });
            gamepadSlider(canvas, "Camera speed", Math.round(gamepad.cameraSpeed * 100f),
                    25, 300, x + 24f, 198f, value -> { gamepad.cameraSpeed = value / 100f; gamepad.save(prefs); });
            // The dead zone is edited from 5% to 50%, which is stored as 0.05 to 0.5.
            gamepadSlider(canvas, "Stick dead zone", Math.round(gamepad.deadZone * 100f),
                    5, 50, x + 24f, 236f, value -> { gamepad.deadZone = value / 100f; gamepad.save(prefs); });
            gamepadOption(canvas, "Button assignments", null, x + 24f, 278f, 192, 32, false,
                    () -> modal = "gamepad-bindings");
            gamepadOption(canvas, "Reset to defaults", null, x + 224f, 278f, 192, 32, false,
                    () -> modal = "gamepad-reset");
        } else if (modal.equals("gamepad-bindings")) {
            for (int i = 0; i < GamepadControls.BUTTONS.length; i++) {
                int button = i;
                gamepadOption(canvas, GamepadControls.BUTTON_LABELS[i],
                        GamepadControls.ACTION_LABELS[gamepad.bindings[i]],
                        x + 24f + (i % 2) * 200, 86f + (i / 2) * 46, 192, 42, false,
                        () -> { gamepadBinding = button; modal = "gamepad-action"; });
            }
        } else if (modal.equals("gamepad-action")) {
            for (int i = 0; i < GamepadControls.ACTION_LABELS.length; i++) {
                int action = i;
                gamepadChoice(canvas, GamepadControls.ACTION_LABELS[i], null,
                        x + 24f + (i % 2) * 200, 86f + (i / 2) * 35, 192, 32,
                        gamepad.bindings[gamepadBinding] == i, () -> {
                    // gamepadBinding is read when the tap runs. It still holds the button chosen
                    // on the bindings screen, because this screen is only reached through that
                    // choice.
                    changeGamepad(() -> gamepad.bindings[gamepadBinding] = action);
                    modal = "gamepad-bindings";
                });
            }
        } else if (modal.equals("gamepad-reset")) {
            body(canvas, "Reset all gamepad controls to their defaults?", x + 24f, 115f, 392, 120);
            gamepadOption(canvas, "Reset to defaults", null, x + 24f, 278f, 192, 32, false,
                    () -> { changeGamepad(gamepad::reset); modal = "gamepad"; });
            gamepadOption(canvas, "Cancel", null, x + 224f, 278f, 192, 32, false, this::gamepadSettingsBack);
            // Return early so the shared Previous button isn't drawn; Cancel takes its place on
            // this screen.
            return true;
        }
        gamepadOption(canvas, "Previous", null, x + 112f, 390f, 216, 32, false, this::gamepadSettingsBack);
        return true;
    }

    /**
     * Settings are saved before they are pushed to the native side.
     */
    private void applyControls() { controls.save(prefs); syncControls(); }

    private void syncControls() {
        commandHover.holdMs = controls.tooltipMs; commandHover.enabled = controls.tooltips;
        // Booleans go to the native side as 1 or 0.
        NativeBridge.command(22, controls.radius, controls.attackTap ? 1 : 0,
                controls.groundOrders ? 1 : 0, 0);
        NativeBridge.command(23, nearbyDefenders ? 1 : 0, 0, 0, 0);
        NativeBridge.command(26, 1, 0, 0, 0);
        // With no selection button assigned, a pending one-shot selection can't be consumed, so it
        // is cleared.
        if (controls.selectionButton == 0) oneShotSelect = false;
    }

    private void controlOption(Canvas canvas, String label, float x, float y, Runnable action) {
        // This goes through changeControls so every option marks the preset as "Custom".
        option(canvas, label, x + 22f, y, 324f, () -> changeControls(action));
    }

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
                // Imported maps that need Brood War switch the list to it, so they can be shown.
                MapImportView162.Plan plan = MapImportView162.plan(current, mapCatalog113, mapExpansion116(), mapSort113);
                if (multiplayerSetup) nearbyExpansion = plan.expansion; else expansion = plan.expansion;
                customMaps = plan.visible;
                if (plan.selected != null) {
                    modal = "";
                    selectCustomMap(plan.selected);
                    // Rows are 22 units apart, so index 5 scrolls to 110, capped at the maximum
                    // offset.
                    mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(plan.selected)) * 22);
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
                    customSetup.matchOptions113, true);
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
                    customSetup.nativeEudOptions109(), customSetup.matchOptions113, false);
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
	private void setListOffset(float value){
		if(scrollingList.equals("map-details"))mapDetailsOffset=MapDetailsLayout.clampOffset(value, mapDetailsMaxOffset());
		else if(scrollingList.equals("missions"))missionOffset=Math.max(0,Math.min(missionMaxOffset(),value));
		else if(scrollingList.equals("maps"))mapOffset=Math.max(0,Math.min(mapMaxOffset(),value));
		else if(scrollingList.equals("profiles"))profileOffset=Math.max(0,Math.min(Math.max(0,profiles.size()-9)*23,value));
	}
	private float currentListOffset(){
		return scrollingList.equals("map-details")?mapDetailsOffset:scrollingList.equals("missions")?missionOffset:scrollingList.equals("maps")?mapOffset:profileOffset;
	}
	/**
	 * Momentum runs only after the finger lifts. It stops below 0.012 units per ms.
	 */
	private void advanceLists(double elapsed){if(gesture.equals("list")||scrollingList.isEmpty()||Math.abs(listVelocity)<0.012f)return;
		// Momentum continues only while the screen that owns the list is still showing. Otherwise
		// velocity is dropped, so a stale fling cannot move a hidden list.
		if(!(scrollingList.equals("map-details")&&modal.equals("map-details")||scrollingList.equals("missions")&&modal.equals("missions")||scrollingList.equals("maps")&&page.equals("custom")&&modal.isEmpty()||scrollingList.equals("profiles")&&page.equals("registry")&&modal.isEmpty())){listVelocity=0;return;}
		// The offset moves by the integral of a velocity decaying as exp(-t/180), and the leftover
		// velocity keeps the decay. Example: over 16 ms ease is about 0.915, so the list moves
		// about 15.3 times the velocity. If clamping leaves the offset unchanged, the list is at
		// an edge and momentum stops.
		float before=currentListOffset();float ease=(float)Math.exp(-elapsed/180.0);setListOffset(before+listVelocity*180f*(1-ease));listVelocity=currentListOffset()==before?0:listVelocity*ease;}
	private void placeBuilding(){NativeBridge.command(0,placeX,placeY,0,0);NativeBridge.command(1,1,1,placeX,placeY);NativeBridge.command(1,0,1,placeX,placeY);}
	/**
	 * The row is two 104-wide buttons with a 6-unit gap, 214 wide and centred. The disabled
	 * full-row button is added first so a press in the gap hits it and does nothing. Each label is
	 * clipped to its own half.
	 */
	private void drawPlacementButtons(Canvas canvas){RectF row=new RectF(logicalWidth/2f-107f,268,logicalWidth/2f+107f,296);if(controls.placementButtonsFollow)row=PlacementButtons.position(logicalWidth,placeX*zoom,placeY*zoom,zoom);placementButtonRow=row;Paint paint=new Paint();paint.setColor(0xff040e26);canvas.drawRect(row,paint);add(row,()->{},false);buttons.get(buttons.size()-1).placementButton=true;canvas.save();canvas.clipRect(row.left,row.top,row.left+104,row.bottom);button(canvas,"Build",row.left,row.top,104,28,this::placeBuilding,true);canvas.restore();buttons.get(buttons.size()-1).placementButton=true;canvas.save();canvas.clipRect(row.left+104+6,row.top,row.right,row.bottom);button(canvas,"Cancel",row.left+104+6,row.top,104,28,()->{NativeBridge.command(2,27,41,0,0);placement=false;interruptedPlacement136=false;},true);canvas.restore();buttons.get(buttons.size()-1).placementButton=true;canvas.drawRect(row.left+104,row.top,row.left+104+6,row.bottom,paint);}
	private boolean placementButtonAt(float x, float y){return placement&&page.equals("game")&&modal.isEmpty()&&placementButtonRow!=null&&placementButtonRow.contains(x,y);}

	private void touch(MotionEvent event){
		int action=event.getActionMasked(); float x=lx(event.getX()),y=ly(event.getY());
		long now=event.getEventTime();
		if(action==MotionEvent.ACTION_DOWN)syncSelectionOcclusion113(true);
		if(eudMouseTouch105(event,x,y))return;
		// eudMouseTouch105 still sees events while a screen change is pending. Everything after it
		// does not.
		if(pendingScreen!=null)return;
		if(action==MotionEvent.ACTION_CANCEL){interruptInputNow136();if(glue!=null)glue.hot=-1;if(page.equals("results"))hoverButton=-1;return;}
		// This runs before the placement and world blocks, so a drag that becomes a box selection
		// still starts at the down point.
		if(action==MotionEvent.ACTION_MOVE&&gesture.equals("tap")&&Math.hypot(x-downX,y-downY)>10/physicalScale()&&(oneShotSelect||!targeting&&controls.dragGesture(now-downAt).equals("box"))){gesture="box";NativeBridge.command(0,(int)(downX/zoom),(int)(downY/zoom),0,0);NativeBridge.command(1,1,1,(int)(downX/zoom),(int)(downY/zoom));}
		if(blockPlacementTouch(action,x,y))return;
		if(blockWorldTouch113(action,x,y))return;
		// A second finger turns only world gestures into a pinch. All scrolling is reset and
		// placement is cancelled first.
		if(action==MotionEvent.ACTION_POINTER_DOWN&&event.getPointerCount()>1&&page.equals("game")&&modal.isEmpty()&&Arrays.asList("tap","pan","box","place","aim").contains(gesture)){cameraPan.reset();eudDesktopScroll102.reset();eudTouchScroll102.reset();eudPadScroll102.reset();gesture="pinch";oneShotSelect=false;pinchDistance=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));pinchZoom=zoom;lastX=lx((event.getX(0)+event.getX(1))/2);lastY=ly((event.getY(0)+event.getY(1))/2);NativeBridge.command(5,0,0,0,0);placement=false;return;}
		// Zoom scales with finger spread raised to pinchSpeed. Example: spread going from 200 to
		// 300 at speed 1 and zoom 1 gives 1.5 before the limit. The start spread is floored at 1
		// to avoid dividing by zero. Changes of 0.01 or less are ignored so resizeWorld is not
		// rerun on jitter.
		if(gesture.equals("pinch")){if(action==MotionEvent.ACTION_MOVE&&event.getPointerCount()>1){float distance=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));float midX=lx((event.getX(0)+event.getX(1))/2),midY=ly((event.getY(0)+event.getY(1))/2);panCamera((lastX-midX)*controls.panFactor()/zoom,(lastY-midY)*controls.panFactor()/zoom);lastX=midX;lastY=midY;float next=ZoomPolicy113.limit(allowZoom,(float)(pinchZoom*Math.pow(distance/Math.max(1,pinchDistance),controls.pinchSpeed)));if(allowZoom&&controls.pinchZoom&&Math.abs(next-zoom)>0.01){zoom=next;resizeWorld();}}if(action==MotionEvent.ACTION_UP){gesture="";saveSettings();}return;}
		// the world point is packed as y in the low 16 bits and x in the high bits
		if(action==MotionEvent.ACTION_DOWN){cameraPan.reset();eudDesktopScroll102.reset();eudTouchScroll102.reset();eudPadScroll102.reset();commandHover.cancel();lastX=downX=x;lastY=downY=y;downAt=now;scrollingList=modal.equals("map-details")&&new MapDetailsLayout(logicalWidth).description.contains(x,y)?"map-details":modal.equals("missions")&&missionViewport.contains(x,y)?"missions":modal.isEmpty()&&page.equals("custom")&&mapViewport.contains(x,y)?"maps":modal.isEmpty()&&page.equals("registry")&&profileViewport.contains(x,y)?"profiles":"";listVelocity=0;listStart=currentListOffset();listMoveTime=now;pressed=null;if((glue!=null||page.equals("results"))&&modal.isEmpty())updateHover(x,y,false);for(int i=buttons.size()-1;i>=0;i--)if(buttons.get(i).rect.contains(x,y)){pressed=buttons.get(i);break;}if(pressed!=null){if(pressed.graphicsSwitch){graphicsSwitchDragging=false;graphicsSwitchPreview=remasteredGraphics();}if(pressed.slider!=null)pressed.slider.accept(Math.max(0f,Math.min(1f,pressed.vertical?(y-pressed.rect.top)/pressed.rect.height():(x-pressed.rect.left)/pressed.rect.width())));gesture="button";return;}if(page.equals("briefing")&&modal.isEmpty()&&glue!=null){NativeArt.Widget view=glue.layout.get(65526);if(view!=null&&view.rect().contains(x,y)){gesture="brief";return;}}if(page.equals("game")&&modal.isEmpty()){if(hud.minimap.contains(x,y)){gesture="mini";mini(x,y,false);return;}NativeHud.Hit hit=hud.hit(x,y);if(hit!=null){commandHover.begin(hit,x,y,now);gesture="command";return;}if(!gamepadWorld(x,y)){gesture="";return;}if(NativeBridge.value(0,0)==2){gesture="place";aim(x,y);return;}targeting=!oneShotSelect&&NativeBridge.value(17,((int)(y/zoom)&0xffff)|((int)(x/zoom)<<16))==2;gesture="tap";}else gesture="list";}else if(action==MotionEvent.ACTION_MOVE){
		// Brief scrolling ignores movement within 6 units of the down point. Manual scrolling
		// holds for 2500 clock after each move.
		float distance=(float)Math.hypot(x-downX,y-downY);if(gesture.equals("brief")&&glue!=null){NativeArt.Widget view=glue.layout.get(65526);float limit=briefScrollLimit(view);if(distance>=6){briefScroll=briefManual=Math.max(0,Math.min(limit,briefScroll+lastY-y));briefManualUntil=clock+2500;}lastY=y;return;}
		// After a drag of more than 6 units, release picks the side under the finger. A plain tap
		// toggles.
		if(gesture.equals("button")&&pressed!=null&&pressed.graphicsSwitch){if(distance>6)graphicsSwitchDragging=true;graphicsSwitchPreview=x>=pressed.rect.centerX();return;}
		if(gesture.equals("button")&&pressed!=null&&pressed.slider!=null){pressed.slider.accept(Math.max(0f,Math.min(1f,pressed.vertical?(y-pressed.rect.top)/pressed.rect.height():(x-pressed.rect.left)/pressed.rect.width())));return;}
		// A control-group press cancels only when the finger leaves its rect. Other buttons cancel
		// past the touch slop. If the press began over a list, it becomes a list drag.
		if(gesture.equals("button")){if(pressed!=null&&(pressed.controlGroup?!pressed.rect.contains(x,y):distance>10/physicalScale())){pressed=null;if(!scrollingList.isEmpty())gesture="list";}if(!gesture.equals("list"))return;}
		if(gesture.equals("command")){commandHover.move(x,y,now,10/physicalScale());return;}
		if(gesture.equals("mini")){mini(x,y,false);return;}
		if(gesture.equals("place")){aim(x,y);return;}
		// The offset follows the finger from where the drag started. Velocity is units per ms over
		// at least 8 ms, clamped to ±0.75 and blended 70/30 with the previous value to smooth
		// jitter.
		if(gesture.equals("list")&&!scrollingList.isEmpty()){setListOffset(listStart+downY-y);listVelocity=listVelocity*0.3f+Math.max(-0.75f,Math.min(0.75f,(lastY-y)/Math.max(8,now-listMoveTime)))*0.7f;lastY=y;listMoveTime=now;return;}
		if(gesture.equals("tap")&&distance>10/physicalScale()){gesture=oneShotSelect?"box":targeting?"aim":controls.dragGesture(now-downAt);if(gesture.equals("box")){NativeBridge.command(0,(int)(downX/zoom),(int)(downY/zoom),0,0);NativeBridge.command(1,1,1,(int)(downX/zoom),(int)(downY/zoom));}}
		if(gesture.equals("box")||gesture.equals("aim"))NativeBridge.command(0,(int)(x/zoom),(int)(y/zoom),0,0);
		else if(gesture.equals("pan"))panCamera((lastX-x)*controls.panFactor()/zoom,(lastY-y)*controls.panFactor()/zoom);
		lastX=x;lastY=y;
		}else if(action==MotionEvent.ACTION_UP){String ended=gesture;gesture="";if(glue!=null)glue.hot=-1;if(page.equals("results"))hoverButton=-1;hoverButton=-1;if(ended.equals("list")){if(now-listMoveTime>80)listVelocity=0;return;}if(ended.equals("brief")){briefManualUntil=clock+2500;return;}
		// Placement buttons act only if the release is still inside the placement row. A hold of
		// 450 ms or more runs the long action when there is one.
		if(ended.equals("button")){Button button=pressed;pressed=null;if(button!=null&&button.placementButton&&!placementButtonAt(x,y))return;if(button!=null&&button.graphicsSwitch){if(button.rect.contains(x,y))switchGraphics(graphicsSwitchDragging?graphicsSwitchPreview:!remasteredGraphics());graphicsSwitchDragging=false;return;}if(button!=null&&button.slider!=null)return;if(button!=null&&button.enabled&&button.rect.contains(x,y)){if(!page.equals("story")&&!page.equals("movie"))sfx(page.equals("game")?"button":"mousedown2");if(button.longAction!=null&&now-downAt>=450)button.longAction.run();else button.action.run();}return;}
		if(ended.equals("command")){NativeHud.Hit hit=commandHover.release(hud.hits,x,y,now);if(hit==null||!hit.rect.contains(x,y))return;if(hit.centerUnit>0){centerPortrait(hit.centerUnit);return;}
		if(hit.terrainToggle){sfx("button");NativeBridge.command(8,NativeBridge.value(14,0)==0?1:0,0,0,0);return;}
		if(hit.unload>=0){NativeBridge.command(24,hit.unload,0,0,0);return;}
		// Escape sends 41 as its second argument, the same as the placement Cancel button.
		if(hit.more){hud.page++;return;}if(hit.help!=null){hint=hit.help;hintUntil=clock+3600;return;}if(hit.selectUnit>=0){NativeBridge.command(14,hit.selectUnit,0,0,0);return;}sfx("button");if(hit.cancel>=0)NativeBridge.command(7,hit.cancel,0,0,0);else if(hit.fields!=null){if(activateCardCommand105(hit))return;String[] fields=hit.fields;hud.gridHotkeys=desktopSettings.gridHotkeys;hint=fields[2].equals("0")?hud.hint(hit):"";hintSupplyRace=NativeHud.number(fields,15,hud.race);hintUntil=clock+2400;char key=fields[0].charAt(0);NativeBridge.command(2,key,key=='\u001b'?41:0,0,0);renderWorld132(world,0,clock);}return;}
		// A double tap needs the previous tap within doubleTapMs and within 20/physicalScale
		// units.
		if(ended.equals("place")){aim(x,y);if(!controls.confirmBuild)placeBuilding();return;}if(ended.equals("mini")){mini(x,y,controls.minimapOrders&&now-downAt>=controls.miniHoldMs);return;}if(ended.equals("box")){NativeBridge.command(0,(int)(x/zoom),(int)(y/zoom),0,0);NativeBridge.command(1,0,1,(int)(x/zoom),(int)(y/zoom));}else if(ended.equals("tap")||ended.equals("aim")){int sx=(int)(x/zoom),sy=(int)(y/zoom);boolean dbl=controls.doubleTap&&lastTapAt!=0&&now-lastTapAt<controls.doubleTapMs&&Math.hypot(x-lastTapX,y-lastTapY)<20/physicalScale();
		// The last argument is 1 for a one-shot select, or for a hold-select press held at least
		// holdMs while not targeting.
		NativeBridge.command(4,sx,sy,dbl?1:0,!oneShotSelect&&(!controls.holdSelect||targeting||now-downAt<controls.holdMs)?0:1);lastTapAt=now;lastTapX=x;lastTapY=y;}
		// oneShotSelect is used up by one box or tap selection.
		if(ended.equals("box")||ended.equals("tap"))oneShotSelect=false;parkWorldPointer137();}}

    private boolean blockPlacementTouch(int action, float x, float y) {
        if (gesture.equals("placement-blocked")) {
            if (action == MotionEvent.ACTION_UP) gesture = "";
            return true;
        }
        // A drag that wanders onto a placement button is cancelled, unless it is a place, a box,
        // or a press that began on a placement button. Later moves are swallowed until the finger
        // lifts.
        if (action != MotionEvent.ACTION_DOWN &&
                !gesture.equals("place") && !gesture.equals("box") &&
                !(gesture.equals("button") && pressed != null && pressed.placementButton)
                && placementButtonAt(x, y)) {
            commandHover.cancel();
            pressed = null;
            gesture = action == MotionEvent.ACTION_UP ? "" : "placement-blocked";
            return true;
        }
        return false;
    }
    private boolean blockWorldTouch113(int action, float x, float y) {
        if (gesture.equals("ui-blocked")) {
            if (action == MotionEvent.ACTION_UP) gesture = "";
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || !page.equals("game") || !modal.isEmpty() ||
                (!gesture.equals("tap") && !gesture.equals("box") && !gesture.equals("aim")))
            return false;
        // Box drags still inside the 480-high logical area keep going.
        if (gesture.equals("box") && x >= 0 && x < logicalWidth && y >= 0 && y < 480)
            return false;
        if (gamepadWorld(x, y)) return false;
        NativeBridge.command(5, 0, 0, 0, 0);
        // Sends the same command aim() uses, with a point outside the view.
        NativeBridge.command(0, -100, -100, 0, 0);
        oneShotSelect = false;
        lastTapAt = 0;
        // On UP the gesture ends at once. Otherwise the rest of the touch is swallowed.
        gesture = action == MotionEvent.ACTION_UP ? "" : "ui-blocked";
        return true;
    }
    private float cameraBottom(float x) {
        // Bottom of the scrollable view at x. With commandPercent 100 and logicalWidth 640, x
        // below 496 gives 376 and x at 496 or more gives min(376, 354) = 354. The minimap top
        // lowers it further over the minimap's columns.
        float command = logicalWidth - 144 * (commandPercent / 100f) > x ? 376 :
                Math.min(376, 480 - 126 * (commandPercent / 100f));
        return hud == null || x < hud.minimap.left || x > hud.minimap.right ?
                command : Math.min(command, hud.minimap.top);
    }
    private void panCamera(double dx, double dy) {
        cameraPan.drag(dx, dy);
        if (cameraPan.dx != 0 || cameraPan.dy != 0)
            NativeBridge.command(3, cameraPan.dx, cameraPan.dy, 0, 0);
    }
    private void advanceCamera(double seconds) {
        // && binds tighter than ||. Box and aim gestures always edge-scroll; place does only when
        // placement scroll is on and native value 0 reads 2.
        boolean edge = gesture.equals("place") && placement &&
                controls.placementScroll &&
                NativeBridge.value(0, 0) == 2 ||
                gesture.equals("box") || gesture.equals("aim");
        if (!activeGame || !page.equals("game") || !modal.isEmpty() ||
                pendingScreen != null || !edge) {
            cameraPan.stopEdge();
            eudTouchScroll102.reset();
            return;
        }
        double right = EudScroll102.edgeDirection(lastX, logicalWidth, 48, 48);
        double down = EudScroll102.edgeDirection(lastY, cameraBottom(lastX), 48, 24);
        // Clamps the diagonal to unit length. Right 1 and down 1 become about 0.707 each, so
        // corners pan no faster than edges.
        double length = Math.hypot(right, down);
        if (length > 1) {
            right /= length;
            down /= length;
        }
        // When this pan handles the frame, the plain edge scroll is stopped so the camera is not
        // moved twice.
        if (eudTouchScroll102.pan(NativeBridge.value(51, 0) != 0, seconds,
                right, down, zoom, controls.panSpeed)) {
            cameraPan.stopEdge();
            panCamera(eudTouchScroll102.dx, eudTouchScroll102.dy);
            return;
        }
        cameraPan.edge(seconds, lastX, lastY, logicalWidth, cameraBottom(lastX), zoom,
                controls.panSpeed);
        if (cameraPan.dx != 0 || cameraPan.dy != 0)
            NativeBridge.command(3, cameraPan.dx, cameraPan.dy, 0, 0);
    }
    private void aim(float x, float y) {
        placement = true;
        interruptedPlacement136 = false;
        lastX = x;
        lastY = y;
        // placeX stays in 0..round(logicalWidth/zoom)-1, for example 0..319 at width 640 and zoom
        // 2.
        placeX = Math.max(0, Math.min(Math.round(logicalWidth / zoom) - 1,
                Math.round(x / zoom)));
        // The inner max(1, ...) keeps the upper bound at least 1, so the clamp never inverts. The
        // placement offset is divided by physicalScale() before it is subtracted from y.
        placeY = Math.max(1, Math.min(Math.max(1, Math.round(cameraBottom(x) / zoom) - 1),
                Math.round((y - controls.placementOffset / physicalScale()) / zoom)));
        NativeBridge.command(0, placeX, placeY, 0, 0);
    }
    private void mini(float x, float y, boolean drag) {
        RectF map = hud.minimap;
        // A zero-sized minimap would divide by zero below.
        if (map.width() <= 0 || map.height() <= 0) return;
        // Each native value is floored at 1 and multiplied by 32. A value of 128 gives 4096, and
        // the point is clamped to 0..4095.
        int width = Math.max(1, NativeBridge.value(9, 0)) * 32;
        int height = Math.max(1, NativeBridge.value(10, 0)) * 32;
        NativeBridge.command(37, Math.max(0, Math.min(width - 1,
                (int) ((x - map.left) / map.width() * width))),
                Math.max(0, Math.min(height - 1, (int) ((y - map.top) / map.height() * height))),
                drag ? 1 : 0, 0);
    }
    void back() {
        enqueue(() -> {
            // Checked in priority order: profile dialog, then chat. While a screen change is
            // pending, back does nothing.
            if (profileEditing || modal.startsWith("profile-")) cancelProfileDialog();
            else if (chatEditing) closeChat();
            else if (pendingScreen != null) return;
            else if (!modal.isEmpty()) modalBack();
            else if (page.equals("game")) {
                String production = NativeBridge.text(0);
                cancelGesture();
                // If this holds, native command 2 is sent and placement is cleared instead of
                // opening the menu.
                if (NativeBridge.value(0, 0) > 0 || production.startsWith("Build\t") ||
                        production.startsWith("Advanced Build\t") ||
                        (!replayGame && NativeBridge.value(62, 0) != 0)) {
                    NativeBridge.command(2, 27, 41, 0, 0);
                    placement = false;
                } else openMenu();
            } else if (page.equals("briefing")) cancelBriefingMission140();
            else if (page.equals("results")) navigate(() -> nextMission());
            else if (page.equals("movie")) finishCinematic();
            else if (page.equals("story")) nextStory();
            else if (page.equals("title")) showMain();
            else if (page.equals("campaign")) navigate(() -> showRegistry());
            else if (page.equals("registry")) navigate(() -> showMain());
            else if (page.equals("replays")) navigate(() -> showCampaign());
            else if (page.equals("custom")) navigate(multiplayerSetup ?
                    () -> showNearby() : () -> showCampaign());
            else if (page.equals("nearby")) navigate(() -> showMain());
            else activity.runOnUiThread(activity::requestAppOptions);
        });
    }
    private void drawGameChat96(Canvas canvas) {
        if (!chatEditing || hud == null || !modal.isEmpty()) return;
        float width = Math.min(488, logicalWidth - 24);
        float left = (logicalWidth - width) / 2;
        panel(canvas, left, 276, width, 64);
        if (eudChatGame101() && nearby != null && !nearby.closed)
            menuActionButton(canvas, "To: " + eudChat105.label(), left + 8, 280, 148, 22,
                    this::cycleEudChat105, true);
        else uiLine(canvas, "Message", hud.small, left + 12, 281, (int) width - 60, 20, 0, 2);
        menuActionButton(canvas, "X", left + width - 40, 280, 28, 22, this::closeChat, true);
        String preview = chatDraft + "|";
        // Trims whole code points from the front so a surrogate pair is never split. The trailing
        // "|" cursor always survives.
        while (preview.length() > 1 && hud.small.measure(preview) > (int) width - 108)
            preview = preview.substring(Character.charCount(preview.codePointAt(0)));
        uiLine(canvas, preview, hud.small, left + 12, 307, (int) width - 100, 24, 0, 4);
        add(new RectF(left + 8, 304, left + width - 84, 334), this::openChat, true);
        menuActionButton(canvas, "Send", left + width - 80, 306, 68, 24, this::sendChat,
                !chatDraft.trim().isEmpty());
    }
    private boolean soloEudChat96() {
        return nearby == null && activeGame && !replayGame && page.equals("game") &&
                eudInput95 != null;
    }
    private boolean eudChatGame101() {
        return activeGame && !replayGame && page.equals("game") && eudInput95 != null;
    }
    private void cycleEudChat105() {
        // Recipient cycling applies only while chat is open in an EUD game with an open room.
        if (!chatEditing || !eudChatGame101() || nearby == null || nearby.closed) return;
        int players = NativeBridge.value(57, 0);
        eudChat105.cycle(players);
        NativeBridge.command(45, eudChat105.mode(), eudChat105.mask(players), 0, 0);
    }
    private void openChat() {
        // Chat needs an open room, or a solo game with EUD input.
        if ((nearby == null || nearby.closed) && !soloEudChat96()) return;
        if (!chatEditing) {
            // Pending EUD input is cleared before chat takes the keyboard.
            clearEudInput95();
            chatEditing = true;
            if (eudChatGame101()) {
                if (nearby != null && !nearby.closed) {
                    int players = NativeBridge.value(57, 0);
                    eudChat105.validate(players);
                    NativeBridge.command(45, eudChat105.mode(), eudChat105.mask(players), 0, 0);
                } else {
                    NativeBridge.command(42, 1, 0, 0, 0);
                }
            }
        }
        // InputMethodManager calls go to the UI thread.
        activity.runOnUiThread(() -> showTextKeyboard(chatInput));
    }
    private void showTextKeyboard(SpannableStringBuilder editor) {
        setFocusableInTouchMode(true);
        requestFocus();
        Selection.setSelection(editor, editor.length());
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        if (input != null) {
            input.restartInput(this);
            input.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    private void closeChat() {
        // Command 42 with 0 is sent only when this call actually ends editing, so repeated closes
        // send nothing more.
        boolean owner = chatEditing;
        chatEditing = false;
        if (owner && eudChatGame101())
            NativeBridge.command(42, 0, 0, 0, 0);
        activity.runOnUiThread(() -> {
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
        });
    }
    private void publishChatInput() {
        // The string is snapshotted before enqueue for the same reason as in changed().
        String message = RoomProtocol.chat(chatInput.toString());
        enqueue(() -> chatDraft = message);
    }
    private void sendChat() {
        String message = RoomProtocol.chat(chatDraft);
        // A message that RoomProtocol.chat reduces to empty is not sent. In game it only closes
        // chat.
        if (message.isEmpty()) {
            if (page.equals("game")) closeChat();
            return;
        }
        if (eudChatGame101())
            NativeBridge.eudChat(message.getBytes(StandardCharsets.UTF_16LE));
        else if (nearby == null || nearby.closed) return;
        else nearby.say(message);
        chatDraft = "";
        activity.runOnUiThread(() -> {
            chatInput.clear();
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            // Restarting input makes the IME drop text it still holds for the cleared buffer.
            if (input != null) input.restartInput(this);
        });
        if (page.equals("game")) closeChat();
    }
    @Override
    public boolean onCheckIsTextEditor() {
        return chatEditing || profileEditing;
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        if (!chatEditing && !profileEditing) return null;
        boolean nameField = profileEditing;
        SpannableStringBuilder input = nameField ? profileInput : chatInput;
        // Limits are in UTF-16 chars: 24 for the profile name, 180 for chat. The text is captured
        // on the UI thread, so the queued write never reads the builder while the IME edits it.
        return new NativeTextInput192(this, input, nameField ? 24 : 180, nameField,
                () -> nameField ? profileEditing : chatEditing, nameField ? () -> {
                    String text = input.toString();
                    enqueue(() -> profileDraft = text);
                } : this::publishChatInput,
                // The confirm or send runs on the queue, not on the IME thread.
                () -> enqueue(nameField ? this::confirmProfileDialog : this::sendChat),
                new EditorState198.History(), info);
    }
    void resetGamepadInput() {
        enqueue(this::resetGamepad);
    }
    void resetDesktopInput() {
        enqueue(() -> {
            clearEudInput95();
            resetDesktop(true);
        });
    }
    private void resetDesktop(boolean clearInside) {
        eudDesktopScroll102.reset();
        if (activeGame && !replayGame && eudInput95 != null)
            eudPointer105.release(this::eudPointerEvent105);
        // Read before desktopKeyboardDevice is reset below.
        boolean touchedWorld = desktopMouseActive || desktopKeyboardDevice != -1;
        int[] keys = desktop.releaseKeys();
        if (activeGame && !replayGame && eudInput95 != null) {
            for (int key : keys) {
                int virtual = DesktopControls.virtualKey95(key);
                // Keys also held by touch are not released, so the touch hold stays in effect.
                if (virtual >= 0 && !eudTouchHeld95[virtual])
                    NativeBridge.command(38, virtual, 0, 0, 0);
            }
        }
        // Taken before releaseButtons() so the buttons just released still count.
        boolean sentKey = keys.length > 0 || desktop.buttons != 0 ||
                desktopNativeButtons != 0 || desktopShift || desktopCtrl;
        desktop.releaseButtons();
        // UI gesture state is cleared only when the desktop pointer owned it. A touch gesture is
        // left alone.
        if (desktopPrimary.equals("ui")) {
            pressed = null;
            gesture = "";
            scrollingList = "";
            listVelocity = 0;
        }
        desktopPrimary = "";
        desktopHudHit = null;
        desktopNativeButtons = 0;
        desktopCtrl = desktopShift = false;
        desktopKeyboardDevice = -1;
        desktopLastClickAt = 0;
        // Command 34 is sent only in a game, after something was held, or when clearing a pointer
        // or keyboard that had been active.
        if ((sentKey || clearInside && touchedWorld) && activeGame)
            NativeBridge.command(34, 0, 0, 0, 0);
        if (clearInside) {
            desktopInside = false;
            desktopMouseActive = false;
            desktopMouseDevice = -1;
            updateHover(0, 0, true);
        }
        // Records the page, modal and text-edit state current at this reset.
        desktopPage = page;
        desktopModal = modal;
        desktopTextEditing = profileEditing || chatEditing;
    }
    private void syncDesktopModifiers(boolean shift, boolean ctrl) {
        // Outside a modal-free game nothing is sent and the stored flags stay unchanged, so the
        // next call in game sends any difference.
        if (!activeGame || !page.equals("game") || !modal.isEmpty()) return;
        // Only changes are sent. Each modifier goes out as its own command with its own code.
        if (desktopShift != shift) {
            NativeBridge.command(32, shift ? 1 : 0, 0, 225, 0);
            desktopShift = shift;
        }
        if (desktopCtrl != ctrl) {
            NativeBridge.command(32, ctrl ? 1 : 0, 0, 224, 0);
            desktopCtrl = ctrl;
        }
    }
    boolean handleDesktopMotion(MotionEvent event) {
        // Stylus input is left to the touch path even when its source counts as a mouse.
        if (!DesktopControls.mouseSource(event.getSource()) ||
                event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
            return false;
        int action = event.getActionMasked();
        // Only these actions are taken over. Anything else returns false so the view's normal
        // handling still sees it.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_HOVER_MOVE &&
                action != MotionEvent.ACTION_BUTTON_PRESS &&
                action != MotionEvent.ACTION_BUTTON_RELEASE &&
                action != MotionEvent.ACTION_SCROLL &&
                action != MotionEvent.ACTION_HOVER_ENTER &&
                action != MotionEvent.ACTION_HOVER_EXIT &&
                action != MotionEvent.ACTION_CANCEL) return false;
        // Android recycles the event once dispatch returns, so the queued handler gets its own
        // copy. The copy is recycled in finally even if desktopMotion throws.
        MotionEvent copy = MotionEvent.obtain(event);
        enqueue(() -> {
            try {
                desktopMotion(copy);
            } finally {
                copy.recycle();
            }
        });
        return true;
    }

    private void desktopMotion(MotionEvent event) {
        if (padActive)
            resetGamepad();
        // Input from a second mouse device resets all desktop state before that device takes over.
        if (desktopMouseDevice != -1 && desktopMouseDevice != event.getDeviceId())
            resetDesktop(true);
        // Any change of page, modal or text-editing state since the last press drops the press in
        // progress, so a drag never carries from one screen into another.
        if (!desktopPage.equals(page) || !desktopModal.equals(modal)
                || desktopTextEditing != (profileEditing || chatEditing))
            resetDesktop(false);
        desktopMouseDevice = event.getDeviceId();
        desktopMouseActive = true;
        int action = event.getActionMasked();
        float lastX = desktopX, lastY = desktopY;
        desktopX = lx(event.getX());
        desktopY = ly(event.getY());
        float left = page.equals("game") ? 0f : FrontendViewport131.left(frontendWidth131);
        float right = page.equals("game") ? logicalWidth : 640f - left;
        // Outside the game page only the centred 640-wide frontend counts as inside. A hover-exit
        // always counts as outside, so the hover update below clears hover.
        desktopInside = desktopX >= left && desktopX < right && desktopY >= 0f && desktopY < 480f
                && action != MotionEvent.ACTION_HOVER_EXIT;
        if (action == MotionEvent.ACTION_CANCEL) {
            interruptInputNow136();
            return;
        }
        // Hover is updated before the hover-exit return so that leaving the view clears it.
        updateHover(desktopX, desktopY, !desktopInside);
        if (action == MotionEvent.ACTION_HOVER_EXIT)
            return;
        if (!profileEditing && !chatEditing) {
            syncDesktopModifiers(desktop.shift() || (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0,
                    desktop.ctrl() || (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0);
        }
        if (action == MotionEvent.ACTION_SCROLL) {
            desktopWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return;
        }
        // Buttons that changed with this event, split by their new state.
        int changedButtons = desktop.updateButtons(action, event.getButtonState(), event.getActionButton());
        // Released bits are changed buttons no longer held, and pressed bits are changed buttons
        // now held. Releases are handled before presses, so one event that does both ends the old
        // press first.
        int released = changedButtons & ~desktop.buttons;
        int pressed = changedButtons & desktop.buttons;
        if (eudInput95 != null && activeGame && !replayGame
                && page.equals("game") && modal.isEmpty() && !profileEditing && !chatEditing) {
            eudPointer105.physical(desktop.buttons, desktopX, desktopY,
                    action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE
                            || action == MotionEvent.ACTION_HOVER_ENTER,
                    this::eudPointerEvent105);
        }
        desktopCursor();
        if ((released & MotionEvent.BUTTON_PRIMARY) != 0)
            desktopPrimary(false, event.getEventTime());
        // A secondary release goes to the native side only if its press did. Right clicks used for
        // cancelling or the minimap send no release.
        if ((released & MotionEvent.BUTTON_SECONDARY) != 0
                && (desktopNativeButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
            NativeBridge.command(33, 0, 3, 1, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_SECONDARY;
        }
        if ((pressed & MotionEvent.BUTTON_PRIMARY) != 0)
            desktopPrimary(true, event.getEventTime());
        if ((pressed & MotionEvent.BUTTON_SECONDARY) != 0)
            desktopSecondary();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
            // A world drag of more than 6 logical units breaks a pending double-click.
            if (desktopPrimary.equals("world")
                    && Math.hypot(desktopX - desktopLastClickX, desktopY - desktopLastClickY) > 6.0)
                desktopLastClickAt = 0;
            if (desktopPrimary.equals("ui"))
                desktopTouch(MotionEvent.ACTION_MOVE, event.getEventTime());
            else if (desktopPrimary.equals("mini"))
                mini(desktopX, desktopY, false);
            if (desktopSettings.middlePan
                    && (desktop.buttons & MotionEvent.BUTTON_TERTIARY) != 0
                    && !profileEditing
                    && !chatEditing
                    && activeGame
                    && page.equals("game")
                    && modal.isEmpty()
                    && pendingScreen == null) {
                // The delta is last minus current, so the view follows the pointer, and dividing
                // by zoom gives world units. For example, a 10-unit move right at zoom 2 and speed
                // 1 pans by -5.
                panCamera((lastX - desktopX) * desktopSettings.cameraSpeed / zoom,
                        (lastY - desktopY) * desktopSettings.cameraSpeed / zoom);
            }
        }
    }

    private void desktopCursor() {
        if (!activeGame || !page.equals("game") || !modal.isEmpty())
            return;
        boolean sticky = desktopPrimary.equals("world");
        // A held world press keeps tracking the pointer past the HUD edge, but only while the
        // pointer is inside the view.
        if (sticky && !desktopInside) {
            // A held world press ends once the pointer leaves the view.
            NativeBridge.command(5, 0, 0, 0, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_PRIMARY;
            desktopPrimary = "";
            desktopLastClickAt = 0;
            sticky = false;
        }
        if (profileEditing || chatEditing || !desktopInside
                || !(sticky || gamepadWorld(desktopX, desktopY))) {
            parkWorldPointer137();
            return;
        }
        float x = Math.max(0, Math.min(logicalWidth - 1, desktopX));
        // A sticky press may reach the full 480 height; otherwise y stays above cameraBottom(x).
        // For example, with a width of 640, x is clamped to 0..639, and at zoom 1.5 x=300 is sent
        // as 200.
        float y = Math.max(0, Math.min((sticky ? 480f : cameraBottom(x)) - 1f, desktopY));
        NativeBridge.command(0, (int) (x / zoom), (int) (y / zoom), 0, 0);
    }

    private void desktopPrimary(boolean press, long time) {
        if (press) {
            // This runs on every press, including presses rejected just below.
            syncSelectionOcclusion113(true);
        }
        if (press) {
            if (!desktopInside || pendingScreen != null)
                return;
            desktopDownAt = time;
            desktopPage = page;
            desktopModal = modal;

            if (!profileEditing && !chatEditing && gamepadWorld(desktopX, desktopY)) {
                desktopPrimary = "world";
                // A double click is a world click within 300 ms and 6 units of the last one.
                // Clearing the time after a double makes a third click a single again: clicks at
                // 1000 and 1250 count 2, and one at 1400 counts 1.
                int count = desktopLastClickAt > 0 && time - desktopLastClickAt <= 300
                        && Math.hypot(desktopX - desktopLastClickX, desktopY - desktopLastClickY) <= 6.0
                                ? 2
                                : 1;
                desktopLastClickAt = count == 2 ? 0 : time;
                desktopLastClickX = desktopX;
                desktopLastClickY = desktopY;
                desktopClicks = count;
                NativeBridge.command(33, 1, 1, count, 0);
                desktopNativeButtons |= MotionEvent.BUTTON_PRIMARY;
                return;
            }
            // A click outside the world breaks a pending double-click.
            desktopLastClickAt = 0;
            // On-screen buttons take priority over the minimap and HUD under them.
            boolean widgetInput = false;
            for (Button button : buttons) {
                if (button.rect.contains(desktopX, desktopY)) {
                    widgetInput = true;
                    break;
                }
            }
            // While text is being edited, clicks outside any button are dropped.
            if (!widgetInput && (profileEditing || chatEditing)) {
                desktopPrimary = "";
                return;
            }
            // In game with no modal, clicks that miss every button never reach touch handling.
            if (!widgetInput && activeGame && page.equals("game") && modal.isEmpty() && hud != null) {
                if (hud.minimap.contains(desktopX, desktopY)) {
                    desktopPrimary = "mini";
                    mini(desktopX, desktopY, false);
                    return;
                }
                desktopHudHit = hud.hit(desktopX, desktopY);
                if (desktopHudHit != null) {
                    desktopPrimary = "hud";
                    return;
                }
                desktopPrimary = "";
                return;
            }

            desktopPrimary = "ui";
            desktopTouch(MotionEvent.ACTION_DOWN, time);
            return;
        }

        if (desktopPrimary.equals("world")
                && (desktopNativeButtons & MotionEvent.BUTTON_PRIMARY) != 0) {
            NativeBridge.command(33, 0, 1, desktopClicks, 0);
            desktopNativeButtons &= ~MotionEvent.BUTTON_PRIMARY;
        } else if (desktopPrimary.equals("ui"))
            desktopTouch(MotionEvent.ACTION_UP, time);
        else if (desktopPrimary.equals("hud"))
            if (desktopHudHit != null && desktopHudHit.rect.contains(desktopX, desktopY))
                activateDesktopHud(desktopHudHit);
        // Every release clears the press kind and HUD hit, whichever branch ran.
        desktopPrimary = "";
        desktopHudHit = null;
    }

    private void desktopSecondary() {
        if (profileEditing
                || chatEditing
                || !desktopInside
                || !activeGame
                || !page.equals("game")
                || !modal.isEmpty()
                || pendingScreen != null) {
            return;
        }
        String currentPrompt = NativeBridge.text(0);
        // In targeting or placement, a right click cancels instead of being forwarded as a world
        // click.
        if (DesktopControls.targetingCursor(NativeBridge.value(0, 0))
                || currentPrompt.startsWith("Build\t")
                || currentPrompt.startsWith("Advanced Build\t")
                || placement) {
            // A right click cancels a targeting prompt or building placement.
            NativeBridge.command(2, 27, 41, 0, 0);
            placement = false;
            commandHover.cancel();
            return;
        }
        if (hud != null && hud.minimap.contains(desktopX, desktopY)) {
            mini(desktopX, desktopY, true);
            return;
        }
        if (gamepadWorld(desktopX, desktopY)) {
            NativeBridge.command(33, 1, 3, 1, 0);
            desktopNativeButtons |= MotionEvent.BUTTON_SECONDARY;
        }
    }

    private void centerPortrait(int unit) {
        // Every scroll source is reset first, so no motion still in progress moves the camera off
        // the centred unit.
        cameraPan.reset();
        eudDesktopScroll102.reset();
        eudTouchScroll102.reset();
        eudPadScroll102.reset();
        NativeBridge.command(36, unit, 0, 0, 0);
    }

    private void activateDesktopHud(NativeHud.Hit hit) {
        if (hit.centerUnit > 0)
            centerPortrait(hit.centerUnit);
        else if (hit.terrainToggle) {
            sfx("button");
            NativeBridge.command(8, NativeBridge.value(14,
                    0) == 0 ? 1 : 0, 0, 0, 0);
        } else if (hit.unload >= 0)
            NativeBridge.command(24, hit.unload, 0, 0, 0);
        else if (hit.more)
            hud.page++;
        else if (hit.help != null) {
            hint = hit.help;
            hintUntil = clock + 3600;
        } else if (hit.selectUnit >= 0)
            NativeBridge.command(14, hit.selectUnit, 0, 0, 0);
        else {
            sfx("button");
            if (hit.cancel >= 0)
                NativeBridge.command(7, hit.cancel, 0, 0, 0);
            else if (hit.fields != null) {
                // When the card command handles the hit, the hint and key command are skipped.
                if (activateCardCommand105(hit))
                    return;
                String[] activation = hit.fields;
                hud.gridHotkeys = desktopSettings.gridHotkeys;
                hint = activation[2].equals("0") ? hud.hint(hit) : "";
                hintSupplyRace = NativeHud.number(activation, 15, hud.race);
                hintUntil = clock + 2400;
                char command = activation[0].charAt(0);
                NativeBridge.command(2, command,
                        command == 27 ? 41 : 0, 0, 0);
                renderWorld132(world, 0, clock);
            }
        }
    }

    private void desktopTouch(int mouseAction, long time) {
        float scale = physicalScale();
        // This maps logical coordinates back to physical pixels in the centred letterbox. For
        // example, with a physical width of 1920, a logical width of 640 and scale 2, originX is
        // 320 and desktopX 100 becomes 520.
        float originX = (physicalWidth - logicalWidth * scale) / 2f;
        float originY = (physicalHeight - 480f * scale) / 2f;
        MotionEvent synthetic = MotionEvent.obtain(desktopDownAt, time, mouseAction,
                desktopX * scale + originX, desktopY * scale + originY, 0);
        try {
            touch(synthetic);
        } finally {
            synthetic.recycle();
        }
    }

    private void desktopWheel(float ticks) {
        // Wheel ticks are subtracted, so scrolling up lowers an offset. Each list is clamped to
        // 0..max.
        if (!desktopInside || pendingScreen != null || ticks == 0)
            return;
        listVelocity = 0;
        if (modal.equals("map-details") && new MapDetailsLayout(logicalWidth).panel.contains(desktopX, desktopY))
            scrollMapDetails(-ticks * mapDetailsLineHeight * 3f);
        else if (modal.equals("missions") && missionViewport.contains(desktopX, desktopY))
            missionOffset = Math.max(0,
                    Math.min(missionMaxOffset(), missionOffset - ticks * 57f));
        else if (modal.isEmpty() && page.equals("custom") && mapViewport.contains(desktopX, desktopY))
            mapOffset = Math.max(0,
                    Math.min(mapMaxOffset(), mapOffset - ticks * 66f));
        else if (modal.isEmpty() && page.equals("replays") && replayListBounds().contains(desktopX, desktopY))
            replayOffset = Math.max(0,
                    Math.min(replayMaxOffset(), replayOffset - ticks * 66f));
        else if (modal.isEmpty() && page.equals("registry") && profileViewport.contains(desktopX, desktopY))
            profileOffset = Math.max(0,
                    Math.min(Math.max(0, profiles.size() - 9) * 23, profileOffset - ticks * 69));
        else {
            if (modal.isEmpty() && page.equals("briefing")) {
                NativeGlue briefing = glue;
                if (briefing != null) {
                    // 65526: the briefing's scrolling text panel.
                    NativeArt.Widget scrollPanel = briefing.layout.get(65526);
                    if (scrollPanel != null && scrollPanel.rect().contains(desktopX, desktopY)) {
                        // The scroll position is also stored as the manual position, and is held
                        // for 2500 clock units.
                        briefScroll = briefManual = Math.max(0f, Math.min(briefScrollLimit(scrollPanel),
                                briefScroll - ticks * 57f));
                        briefManualUntil = clock + 2500;
                    }
                    // On the briefing page with glue present, the wheel never falls through to
                    // zoom, even outside the panel.
                    return;
                }
            }
            if (allowZoom && desktopSettings.wheelZoom && !profileEditing && !chatEditing
                    && gamepadWorld(desktopX, desktopY) && desktop.buttons == 0) {
                float finite = ZoomPolicy113.limit(allowZoom, zoom + ticks * 0.1f);
                // Resize and save happen only when the limit actually changed the zoom.
                if (finite != zoom) {
                    zoom = finite;
                    resizeWorld();
                    saveSettings();
                    desktopCursor();
                }
            }
        }
    }

    boolean handleDesktopKey(KeyEvent event) {
        // Mouse back presses are always consumed here.
        if (DesktopControls.mouseBack(event))
            return true;
        if (!DesktopControls.keyboard(event) || profileEditing || chatEditing)
            return false;
        int code = event.getKeyCode();
        int character = DesktopControls.symbol(code, event.getUnicodeChar());
        // Only key down and key up are handled; other actions go back to the caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP)
            return false;
        // Keys that carry no symbol pass only if they are a mapped virtual key, a modifier or
        // camera key, F10, or a scroll key in map details.
        if (character == 0
                && (eudInput95 == null || DesktopControls.virtualKey95(code) < 0)
                && !DesktopControls.modifierKey(code)
                && !DesktopControls.cameraKey(code)
                && code != KeyEvent.KEYCODE_F10
                && (!modal.equals("map-details") || !mapDetailsScrollKey(code)))
            return false;
        boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean shift = event.isShiftPressed(), ctrl = event.isCtrlPressed();
        int repeatCount = event.getRepeatCount();
        int device = event.getDeviceId();
        // The handler runs later, so it captures plain values rather than the event.
        enqueue(() -> desktopKey(code, character, pressed, repeatCount, device, shift, ctrl));
        return true;
    }

    private void desktopKey(int scanCode, int virtualKey, boolean down, int meta, int device, boolean macShift, boolean macCtrl) {
        if (pendingScreen != null) { resetDesktop(false); return; }
        if (profileEditing || chatEditing) {
            // Text is being edited; desktop key traffic is stopped.
            resetDesktop(false);
            return;
        }
        // The page, the modal or the text-editing state changed since the last desktop snapshot,
        // so that input state is reset before it is reused.
        if (!desktopPage.equals(page) || !desktopModal.equals(modal) || desktopTextEditing != (profileEditing || chatEditing)) resetDesktop(false);
        // A key from a different keyboard resets the state held for the previous one.
        if (desktopKeyboardDevice != -1 && desktopKeyboardDevice != device) resetDesktop(false);
        desktopKeyboardDevice = device;
        if (modal.equals("map-details") && mapDetailsScrollKey(scanCode)) {
            // The key still goes to desktop.key so held state stays tracked, but only presses
            // scroll.
            desktop.key(scanCode, down, meta);
            if (down) {
                MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
                float max = layout.description.height();
                if (scanCode == KeyEvent.KEYCODE_MOVE_HOME) scrollMapDetails(-mapDetailsMaxOffset());
                else if (scanCode == KeyEvent.KEYCODE_MOVE_END) scrollMapDetails(mapDetailsMaxOffset());
                else scrollMapDetails(scanCode == KeyEvent.KEYCODE_DPAD_UP ? -mapDetailsLineHeight * 3 : scanCode == KeyEvent.KEYCODE_DPAD_DOWN ? mapDetailsLineHeight * 3 : scanCode == KeyEvent.KEYCODE_PAGE_UP ? -max + mapDetailsLineHeight : max - mapDetailsLineHeight);
            }
            return;
        }
        if (!desktop.key(scanCode, down, meta)) return;
        if (eudInput95 != null && !replayGame && activeGame && page.equals("game") &&
                (modal.isEmpty() || modal.equals("eud-keys"))) {
            int virtualKey95 = DesktopControls.virtualKey95(scanCode);
            if (virtualKey95 >= 0) {
                // For 16, 17 and 18 the state comes from the combined left/right modifier
                // tracking, so releasing one Shift while the other is held still reports down. A
                // touch hold on the same key keeps it down too.
                boolean desktopDown = virtualKey95 == 16 ? desktop.shift()
                    : virtualKey95 == 17 ? desktop.ctrl()
                    : virtualKey95 == 18 ? desktop.held(KeyEvent.KEYCODE_ALT_LEFT) || desktop.held(KeyEvent.KEYCODE_ALT_RIGHT)
                    : down;
                // Both presses and releases update the EUD key state.
                NativeBridge.command(38, virtualKey95, desktopDown || eudTouchHeld95[virtualKey95] ? 1 : 0, 0, 0);
                // While the EUD key modal is open, a press closes it. Both presses and releases
                // are consumed.
                if (modal.equals("eud-keys")) {
                    if (down) { modal = ""; desktopModal = ""; buttons.clear(); }
                    return;
                }
            }
        }
        boolean modifier = DesktopControls.modifierKey(scanCode);
        // Mac modifier flags count only for non-modifier keys. A modifier's own event reflects
        // only the desktop's tracking.
        boolean shift = desktop.shift() || (!modifier && macShift);
        boolean ctrl = desktop.ctrl() || (!modifier && macCtrl);
        syncDesktopModifiers(shift, ctrl);
        // Modifier keys and camera keys stop here, after their held state was recorded.
        if (modifier || DesktopControls.cameraKey(scanCode)) return;
        if (scanCode == KeyEvent.KEYCODE_F10) {
            // F10 opens the game menu when no modal is shown, and otherwise steps one modal back.
            if (down && activeGame && page.equals("game")) { resetDesktop(false); if (modal.isEmpty()) openMenu(); else modalBack(); }
            return;
        }
        // Outside gameplay, Escape acts as back.
        if (scanCode == KeyEvent.KEYCODE_ESCAPE && (!activeGame || !page.equals("game") || !modal.isEmpty())) {
            if (down) { resetDesktop(false); back(); }
            return;
        }
        // Enter confirms or closes the open modal. In the delete dialog it is ignored. In play it
        // opens chat. Releases are consumed.
        if (virtualKey == '\r') {
            if (down && modal.equals("map-options113")) { resetDesktop(false); closeMapOptions113(); }
            else if (down && modal.equals("map-delete113")) return;
            else if (down && modal.equals("match-options")) { resetDesktop(false); closeMatchOptions113(); }
            else if (down && (modal.equals("eud-options") || modal.equals("map-text-language"))) { resetDesktop(false); closeEudOptions107(); }
            else if (down && modal.equals("map-import")) { resetDesktop(false); closeMapImport(); }
            else if (down && modal.equals("map-details")) { resetDesktop(false); closeMapDetails(); }
            else if (down && activeGame && page.equals("game") && modal.isEmpty()) { resetDesktop(false); openChat(); }
            return;
        }
        if (activeGame && page.equals("game") && modal.isEmpty()) {
            if (replayGame) {
                // Ctrl combinations never trigger replay hotkeys or speed keys.
                if (down && !macCtrl && !desktop.ctrl() && replayMapHotkey105(virtualKey)) return;
                // '-' sends 2. '+' and '=' send 1.
                if (down && !macCtrl && !desktop.ctrl() && (virtualKey == '+' || virtualKey == '=' || virtualKey == '-')) NativeBridge.command(41, virtualKey == '-' ? 2 : 1, 0, 0, 0);
                // In replays only Tab, Space and Escape reach the simulator;
                // other keys go to the menu buttons.
                else if (virtualKey == '\t' || virtualKey == ' ' || virtualKey == 27)
                    NativeBridge.command(32, down ? 1 : 0, virtualKey, DesktopControls.scanCode(scanCode), 0);
                else if (down && !macCtrl && !desktop.ctrl()) desktopMenuCommand(virtualKey);
                return;
            }
            if (activeGame && page.equals("game") && modal.isEmpty()) {
                    // Letters go to the grid only on press. Their releases are consumed so the
                    // game never sees them.
                    if (desktopSettings.gridHotkeys && virtualKey >= 'a' && virtualKey <= 'z') {
                        if (down) desktopGridCommand(virtualKey);
                        return;
                    }
                    // Remaining keys reach the game on both press and release.
                    NativeBridge.command(32, down ? 1 : 0, virtualKey, DesktopControls.scanCode(scanCode), 0);
            }
            return;
        }
        // Outside gameplay, presses without Ctrl go to the menu buttons.
        if (down && !macCtrl && !desktop.ctrl()) desktopMenuCommand(virtualKey);
    }

    private void desktopMenuCommand(int virtualKey) {
        // Live gameplay with no modal sends keys to the game instead. Replays still reach the menu
        // buttons.
        if (pendingScreen != null || profileEditing || chatEditing || activeGame && page.equals("game") && modal.isEmpty() && !replayGame) return;
        Button match = null;
        for (Button button : buttons) {
            // A hotkey matches only enabled buttons with an action, a nonzero key, and the current
            // page and modal.
            if (!button.enabled || button.action == null || button.key == 0 || button.key != virtualKey || !page.equals(button.page) || !modal.equals(button.modal)) continue;
            // A key shared by two buttons triggers nothing.
            if (match != null) return;
            match = button;
        }
        if (match == null) return;
        // Clear the current buttons before the action rebuilds them.
        buttons.clear();
        pressed = null;
        sfx("button");
        match.action.run();
    }

    private void advanceDesktop(double dt) {
        if (!desktopPage.equals(page) || !desktopModal.equals(modal) || desktopTextEditing != (profileEditing || chatEditing)) {
            resetDesktop(false);
            return;
        }
        // No camera movement while text is being edited.
        if (profileEditing || chatEditing) return;
        // A mouse or keyboard that has disappeared resets with the true flag.
        if (desktopMouseDevice >= 0 && InputDevice.getDevice(desktopMouseDevice) == null ||
                desktopKeyboardDevice >= 0 && InputDevice.getDevice(desktopKeyboardDevice) == null) {
            resetDesktop(true);
            return;
        }
        if (!activeGame || !page.equals("game") || !modal.isEmpty() || pendingScreen != null) { eudDesktopScroll102.reset(); return; }
        // dt is in milliseconds, clamped to 0..100, then converted to seconds. A 250 ms stall
        // moves the camera as if 100 ms had passed.
        double step = Math.max(0, Math.min(100, dt)) / 1000;
        int horizontal = desktopSettings.arrowPan ? desktop.cameraX() : 0;
        int vertical = desktopSettings.arrowPan ? desktop.cameraY() : 0;
        // Edge scrolling is skipped over the UI, the minimap and the HUD, and while bit 4 of
        // desktop.buttons is set.
        if (desktopSettings.edgeScroll && desktopMouseActive && desktopInside && !desktopPrimary.equals("ui") &&
                !desktopPrimary.equals("mini") && !desktopPrimary.equals("hud") && (desktop.buttons & 4) == 0) {
            // Edge band is 6 units. The bottom edge is 474, which is 6 inside the 480-unit logical
            // height. Arrow keys plus an edge can push an axis to 2. Only the fallback path below
            // clamps that to 1.
            if (desktopX < 6) horizontal--; else if (desktopX >= logicalWidth - 6) horizontal++;
            if (desktopY < 6) vertical--; else if (desktopY >= 474) vertical++;
        }
        // When pan returns true, its dx and dy replace the fixed-speed pan entirely.
        if (eudDesktopScroll102.pan(NativeBridge.value(51, 0) != 0, dt, horizontal, vertical, zoom, desktopSettings.cameraSpeed)) {
            panCamera(eudDesktopScroll102.dx, eudDesktopScroll102.dy);
        } else if (horizontal != 0 || vertical != 0) {
            horizontal = Math.max(-1, Math.min(1, horizontal));
            vertical = Math.max(-1, Math.min(1, vertical));
            // Example: speed 1, 16 ms frame, zoom 2 gives 480 × 0.016 / 2 = 3.84 units. Diagonals
            // move both axes at full rate.
            double units = 480 * desktopSettings.cameraSpeed * step / zoom;
            panCamera(horizontal * units, vertical * units);
        }
        if (desktopMouseActive) desktopCursor();
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // For mouse sources the system pointer is hidden.
        if (DesktopControls.mouseSource(event.getSource())) return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        return handleDesktopKey(event) || super.onKeyUp(code, event);
    }

    private void desktopGridCommand(int virtualKey) {
        int slot = DesktopSettings.gridSlot(virtualKey);
        if (slot < 0 || hud == null || replayGame || !activeGame || !page.equals("game") || !modal.isEmpty() || pendingScreen != null) return;
        // The world is rendered before the lookup so commandHitForSlot sees the current command
        // card.
        NativeBridge.command(6, 0, 0, 0, 0); renderWorld132(world, 0, clock);
        hud.gridHotkeys = true;
        NativeHud.Hit hit = hud.commandHitForSlot(slot, NativeBridge.text(0), NativeBridge.value(1, 0));
        if (hit == null) return;
        // The "more" slot only advances the HUD page.
        if (hit.more) { hud.page++; return; }
        if (hit.fields != null && hit.fields.length >= 3) {
            // The else pairs with the length check, not with the try, so the Escape entry is
            // tested only when there are fewer than 18 fields. Unparsable numbers in fields 16 and
            // 17 are dropped silently.
            if (hit.fields.length >= 18) try {
                NativeBridge.command(35, Integer.parseInt(hit.fields[16]), Integer.parseInt(hit.fields[17]), 0, 0);
            } catch (NumberFormatException ignored) {}
            // The Escape entry sends an Escape key command.
            else if (hit.fields[0].equals("\u001b")) NativeBridge.command(2, 27, 41, 0, 0);
        }
    }

    void openDesktopSettings() {
        enqueue(() -> {
            // Reopening while already open is ignored, so desktopReturnModal is never overwritten
            // with "control-desktop" and Back can still restore the previous modal.
            if (!activeGame || !page.equals("game") || modal.equals("control-desktop")) return;

            resetDesktop(false);
            resetGamepad();
            cancelGesture();
            desktopReturnModal = modal;
            modal = "control-desktop";
        });
    }

    /**
     * Returns to the modal that was open before the settings.
     */
    private void desktopSettingsBack() { resetDesktop(false); modal = desktopReturnModal; desktopReturnModal = ""; }

    /**
     * Every settings change resets desktop input, saves, syncs the HUD grid flag and clears any
     * hint.
     */
    private void changeDesktop(Runnable change) {
        resetDesktop(false);
        change.run();
        desktopSettings.save(prefs);
        if (hud != null) hud.gridHotkeys = desktopSettings.gridHotkeys;
        hint = "";
        hintUntil = 0;
    }

    private void desktopToggle(Canvas canvas, String label, boolean value, float x, float y, Runnable action) {
        paint.setColor(0xff040e26); canvas.drawRect(x, y + 4, x + 14, y + 18, paint);
        paint.setColor(value ? 0xffd1be56 : 0xff6282bc); paint.setStyle(Paint.Style.STROKE); canvas.drawRect(x, y + 4, x + 14, y + 18, paint);
        if (value) { paint.setStrokeWidth(2); canvas.drawLine(x + 3, y + 11, x + 6, y + 15, paint); canvas.drawLine(x + 6, y + 15, x + 12, y + 7, paint); paint.setStrokeWidth(1); }
        // The hit area is 270 by 30, so the label is clickable as well as the box.
        paint.setStyle(Paint.Style.FILL); gamepadLine(canvas, label, x + 22, y, 242, 25, 0, 2); add(new RectF(x - 4, y - 2, x + 266, y + 28), () -> changeDesktop(action), true);
    }

    private boolean drawDesktopSettings(Canvas canvas) {
        if (!modal.equals("control-desktop")) return false;
        // Centered horizontally. With a logical width of 640, x is 18.
        float w = 604, h = 304, x = (logicalWidth - w) / 2, y = 72;
        dimBackground134(canvas, 0x80000000);
        panel(canvas, x, y, w, h);
        text(canvas, "Mouse & keyboard", x + 12, y + 10, (int) w - 24, 1, 2);
        float left = x + 22, top = y + 44, sw = 264;
        gamepadLine(canvas, "Command hotkeys", left, top, 160, 28, 0, 2);
        radio(canvas, "Original", !desktopSettings.gridHotkeys, x + 190, top, 120, () -> changeDesktop(() -> desktopSettings.gridHotkeys = false));
        radio(canvas, "Grid (QWE/ASD/ZXC)", desktopSettings.gridHotkeys, x + 318, top, (int) sw, () -> changeDesktop(() -> desktopSettings.gridHotkeys = true));
        desktopToggle(canvas, "Mouse edge scrolling", desktopSettings.edgeScroll, left, top + 36, () -> desktopSettings.edgeScroll = !desktopSettings.edgeScroll);
        desktopToggle(canvas, "Mouse wheel zoom", desktopSettings.wheelZoom, x + 318, top + 36, () -> desktopSettings.wheelZoom = !desktopSettings.wheelZoom);
        desktopToggle(canvas, "Middle-button camera drag", desktopSettings.middlePan, left, top + 68, () -> desktopSettings.middlePan = !desktopSettings.middlePan);
        desktopToggle(canvas, "Arrow-key camera", desktopSettings.arrowPan, x + 318, top + 68, () -> desktopSettings.arrowPan = !desktopSettings.arrowPan);
        // Range 25..250 percent. For example, 150 stores 1.5. The slider saves directly without
        // the reset in changeDesktop.
        gamepadSlider(canvas, "Camera speed", Math.round(desktopSettings.cameraSpeed * 100), 25, 250, left, top + 100,
                value -> { desktopSettings.cameraSpeed = value / 100f; desktopSettings.save(prefs); });
        gamepadOption(canvas, "Previous", null, x + 194, y + 254, 216, 28, false, this::desktopSettingsBack);
        return true;
    }

    private void desktopGuideHeading(Canvas canvas, String label, float x, float y) {
        String title = PortText.text(label) + ":";
        body(canvas, title, x, y, 559, 16);
        // Drawn twice one unit apart to make the heading look bold.
        body(canvas, title, x + 1, y, 559, 16);
    }

    private void drawDesktopGuide(Canvas canvas, float x, float y) {
        desktopGuideHeading(canvas, "Mouse", x, y);
        body(canvas, DesktopGuide.MOUSE_GUIDE, x, y + 16, 560, 80);
        desktopGuideHeading(canvas, "Keyboard", x, y + 112);
        body(canvas, DesktopGuide.KEYBOARD_GUIDE, x, y + 128, 560, 96);
    }

    void reloadGamepadSettings() {
        enqueue(() -> { resetGamepad(); gamepad.load(prefs); });
    }

    boolean handleGamepadMotion(MotionEvent event) {
        if (!gamepad.enabled || !GamepadControls.source(event.getSource()) || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;

        // The framework recycles input events once dispatch returns, so a copy is taken for the
        // queued handler and recycled in the finally block.
        MotionEvent controller = MotionEvent.obtain(event);
        enqueue(() -> {
            try {
                activateGamepad(controller.getDeviceId());

                float x = gamepad.axis(controller, MotionEvent.AXIS_X);
                float y = gamepad.axis(controller, MotionEvent.AXIS_Y);
                float rightX = gamepad.axis(controller, MotionEvent.AXIS_Z);
                float rightY = gamepad.axis(controller, MotionEvent.AXIS_RZ);
                InputDevice device = controller.getDevice();
                // The second stick is read from Z/RZ, or from RX/RY when Z is absent.
                if (device != null && device.getMotionRange(MotionEvent.AXIS_Z, controller.getSource()) == null) {
                    rightX = gamepad.axis(controller, MotionEvent.AXIS_RX); rightY = gamepad.axis(controller, MotionEvent.AXIS_RY);
                }
                padPointerX = gamepad.swapSticks ? rightX : x; padPointerY = gamepad.swapSticks ? rightY : y;
                padCameraX = gamepad.swapSticks ? x : rightX; padCameraY = gamepad.swapSticks ? y : rightY;
                    padHatX = controller.getAxisValue(MotionEvent.AXIS_HAT_X); padHatY = controller.getAxisValue(MotionEvent.AXIS_HAT_Y);

                // Triggers count as held past half travel. Brake and gas are read as alternatives
                // to the trigger axes.
                boolean altLeft = Math.max(
                        controller.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                        controller.getAxisValue(MotionEvent.AXIS_BRAKE)) > .5f;
                boolean altRight = Math.max(
                        controller.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                        controller.getAxisValue(MotionEvent.AXIS_GAS)) > .5f;
                gamepadButton(KeyEvent.KEYCODE_BUTTON_L2, altLeft, 2);
                gamepadButton(KeyEvent.KEYCODE_BUTTON_R2, altRight, 2);
            }
            finally {
                controller.recycle();
            }
        });
        return true;
    }

    boolean handleGamepadKey(KeyEvent event) {
        int code = event.getKeyCode();
        InputDevice device = event.getDevice();
        // The device's own sources are checked too, in case the event reports a different source.
        boolean gamepadSource = GamepadControls.source(event.getSource()) ||
                device != null && GamepadControls.source(device.getSources());
        if (!gamepad.enabled || !gamepadSource || !GamepadControls.button(code) && !gamepadDirection(code)) return false;

        // Other actions, such as multiple-key events, are left to the framework.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;

        // Repeats are consumed but not queued, so a held button counts as one press.
        if (event.getRepeatCount() != 0) return true;

        boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        int deviceId = event.getDeviceId();
        enqueue(() -> {
            activateGamepad(deviceId);
            gamepadButton(code, pressed, 1);
        });
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Desktop handling gets the first look, then the gamepad.
        return handleDesktopMotion(event) || handleGamepadMotion(event) || super.onGenericMotionEvent(event);
    }

    private void activateGamepad(int deviceId) {
        // Gamepad use ends any desktop input. A new device also starts from a reset gamepad state.
        resetDesktop(true);
        if (padDevice != deviceId) {
            resetGamepad();
        }
        padDevice = deviceId;
        padActive = true;
        // The pad pointer is clamped to logical width by 480.
        padX = GamepadControls.limit(padX, logicalWidth);
        padY = GamepadControls.limit(padY, 480);
    }

    private boolean gamepadActionHeld(int action) {
        // Any held key mapped to the action counts.
        for (int key : gamepadHeld.keySet()) if (gamepad.action(key) == action) return true;
        return false;
    }

    /**
     * Held state is a bit mask per key, so several sources can hold one key; the key is released
     * only when all bits clear. Action 1 clicks on the held-state edge and action 15 toggles
     * precision. A fresh press of a direction or any other action ends click counting.
     */
    private void gamepadButton(int key,boolean down,int mask){ int action=gamepad.action(key); int old=gamepadHeld.containsKey(key)?gamepadHeld.get(key):0; boolean oldA=gamepadActionHeld(action); int now=down?old|mask:old&~mask; if(now==0)gamepadHeld.remove(key);else gamepadHeld.put(key,now); boolean newA=gamepadActionHeld(action); padPrecision=gamepadActionHeld(15); if(down&&old==0&&(gamepadDirection(key)||action!=1&&action!=15))padClicks143.reset(); if(gamepadDirection(key)||action==0||action==15)return; else if(action==1){ if(oldA!=newA)gamepadClick(newA); return; }
      // Everything below fires once per fresh press, not on repeats or releases.
      if(!down||old!=0||now==0)return; if(action==3)back(); else if(action==GamepadControls.COMMAND_WHEEL)gamepadWheel(); else if(action==GamepadControls.CENTER_LOCK)padOverlay.centered^=true; else if(action==12){resetGamepadDrag();if(modal.startsWith("gamepad"))gamepadSettingsBack();else if(page.equals("game"))if(modal.isEmpty())openMenu();else modal="";}
      else if(activeGame&&page.equals("game")&&modal.isEmpty()&&pendingScreen==null){ if(action==2){if(hud!=null&&hud.minimap.contains(padX,padY))mini(padX,padY,true);else if(gamepadWorld(padX,padY)){NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);NativeBridge.command(1,1,3,(int)(padX/zoom),(int)(padY/zoom));NativeBridge.command(1,0,3,(int)(padX/zoom),(int)(padY/zoom));}}
          else if(action==4||action==5||action==6||action==7){int k=action==4?'a':action==5?'s':action==6?'h':'s',spell=NativeBridge.value(1,0); if(action!=7||(spell>=131&&spell<=133))NativeBridge.command(2,k,0,0,0);} else if(action==8||action==9){padGroup=GamepadControls.nextGroup(padGroup,action==9?1:-1);hint="Control group "+padGroup;hintUntil=clock+1800.0;} else if(action==10||action==11)controlGroup(padGroup,action==11); else if(action==13||action==14)if(!allowZoom)return;else{resetGamepadDrag();zoom=ZoomPolicy113.limit(allowZoom,zoom+(action==13?0.25f:-0.25f));resizeWorld();saveSettings();} }
  }

    /**
     * Logical rectangles become world units by dividing by zoom, rounding outward so edges stay
     * covered; at zoom 2 a rect from 10.5 to 21 becomes 5 to 11. Command 46 clears the mask, then
     * one 47 per rect rebuilds it. An unchanged mask is not resent unless forced. While a modal is
     * open the previous mask is kept.
     */
    private void syncSelectionOcclusion113(boolean force){ if(!activeGame||!page.equals("game")||hud==null){ selectionMask113=null; selectionMaskHud113=null; return; } if(!modal.isEmpty())return; List<RectF> rects=hud.selectionOcclusion113(logicalWidth); for(Button b:buttons)rects.add(b.rect); int[] next=new int[rects.size()*4]; int i=0; for(RectF r:rects){ next[i++]=(int)Math.floor(r.left/zoom); next[i++]=(int)Math.floor(r.top/zoom); next[i++]=(int)Math.ceil(r.right/zoom); next[i++]=(int)Math.ceil(r.bottom/zoom); } if(!force&&selectionMaskHud113==hud&&Arrays.equals(selectionMask113,next))return; selectionMask113=next; selectionMaskHud113=hud; NativeBridge.command(46,0,0,0,0); for(i=0;i<next.length;i+=4)NativeBridge.command(47,next[i],next[i+1],next[i+2],next[i+3]); }

    /**
     * The command wheel button opens the wheel over the pointer, or closes it; the camera stick
     * aims at a command and Select runs it as a tap on its command button would.
     */
    private void gamepadWheel(){
        if(padOverlay.wheel)padOverlay.closeWheel();
        else if(activeGame&&page.equals("game")&&modal.isEmpty()&&hud!=null)padOverlay.openWheel(hud.hits,NativeBridge.value(1,0),padCameraX,padCameraY);
    }

    /** Logical units per density-independent pixel, the scale of the gamepad's selection box. */
    private float padDp(){ return getResources().getDisplayMetrics().density/physicalScale(); }

    private boolean gamepadWorld(float x,float y){ if(!activeGame||!page.equals("game")||!modal.isEmpty()||hud==null||hud.blocksWorld113(x,y,logicalWidth))return false; if(hud.hit(x,y)!=null)return false; for(Button b:buttons)if(b.rect.contains(x,y))return false; return true; }

    private void gamepadClick(boolean down){ long time=SystemClock.uptimeMillis(); if(down){
        syncSelectionOcclusion113(true);
        if(pendingScreen!=null){
            padClicks143.reset();
            return;
        }
        // Select runs the wheel's command, or picks the group member that the D-pad focused.
        if(padOverlay.wheel){ NativeHud.Hit hit=padOverlay.highlighted(); padOverlay.closeWheel(); if(hit!=null&&hud!=null)activateDesktopHud(hit); return; }
        if(padOverlay.focusedUnit()>=0&&activeGame&&page.equals("game")&&modal.isEmpty()){ NativeBridge.command(14,padOverlay.focusedUnit(),0,0,0); padOverlay.clearFocus(); return; }
        // Page and modal are recorded so a release on a different screen cancels the drag instead
        // of completing it.
        padClickAt=time; padDragPage=page; padDragModal=modal; padNativeDrag=gamepadWorld(padX,padY); padTouchDrag=!padNativeDrag;
        // With expanding selection, holding Select over the world grows a box around the pointer.
        if(padNativeDrag&&gamepad.expandingSelection){ padOverlay.growing=true; padNativeDrag=false; return; }
        if(padNativeDrag){
            // Click counting is passed false while placing or while the native cursor is a
            // targeting cursor.
            int count=padClicks143.press(time,padX,padY,!placement&&!DesktopControls.targetingCursor(NativeBridge.value(0,0)));
            NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);
            NativeBridge.command(33,1,1,count,0);
        } else { padClicks143.reset(); gamepadTouch(MotionEvent.ACTION_DOWN,time); }
    }
    else if(!padDragPage.equals(page)||!padDragModal.equals(modal)) resetGamepadDrag();
    else if(padOverlay.growing){ padOverlay.growing=false; padOverlay.selectionBounds(padX,padY,time-padClickAt,padDp(),logicalWidth,480); RectF box=padOverlay.box;
        // A box too small to count selects at the pointer, as a tap does.
        if(!padOverlay.boxReady(padDp()))NativeBridge.command(4,(int)(padX/zoom),(int)(padY/zoom),0,0);
        else{ NativeBridge.command(0,(int)(box.left/zoom),(int)(box.top/zoom),0,0); NativeBridge.command(1,1,1,(int)(box.left/zoom),(int)(box.top/zoom)); NativeBridge.command(0,(int)(box.right/zoom),(int)(box.bottom/zoom),0,0); NativeBridge.command(1,0,1,(int)(box.right/zoom),(int)(box.bottom/zoom)); }
    } else if(padNativeDrag){
        NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);
        NativeBridge.command(33,0,1,padClicks143.release(time,padX,padY),0);
        padTouchDrag=false; padNativeDrag=false;
    } else if(padTouchDrag){
        gamepadTouch(MotionEvent.ACTION_UP,time);
        padTouchDrag=false; padNativeDrag=false;
    } }

    /**
     * Maps the logical pointer to physical pixels, centred with letterboxing. With logical width
     * 640, scale 2 and physical width 1400, the offset is 60, so padX 100 lands at 260.
     */
    private void gamepadTouch(int action,long time){ float scale=physicalScale(); MotionEvent e=MotionEvent.obtain(padClickAt,time,action,padX*scale+(physicalWidth-logicalWidth*scale)/2f,padY*scale+(physicalHeight-480f*scale)/2f,0); try{touch(e);}finally{e.recycle();} }

    private void resetGamepadDrag(){
        padClicks143.reset();
        padOverlay.growing=false;
        // Command 5 is sent only for a native drag in an active game; a touch drag is cancelled
        // through the gesture path instead.
        if(padNativeDrag&&activeGame)NativeBridge.command(5,0,0,0,0);
        if(padTouchDrag)cancelGesture(); padTouchDrag=false; padNativeDrag=false;
    }

    private void resetGamepad(){
        eudPadScroll102.reset();
        padOverlay.reset();
        resetGamepadDrag();
        gamepadHeld.clear();
        padPrecision=false;
        padActive=false;
        // -1 means no device is bound, so the disconnect check is skipped.
        padDevice=-1;
        padHatX=padHatY=padCameraX=padCameraY=padPointerX=padPointerY=0f;
        parkWorldPointer137();
    }

    /**
     * With pointerSpeed 1 the pointer moves 360 px/s at full stick, or 90 px/s in precision mode.
     * One 16 ms frame moves it about 5.76 px.
     */
    private void advanceGamepad(double dt){
        if(!padActive||!gamepad.enabled){eudPadScroll102.reset();return;}
        // The bound controller was disconnected, so all held and drag state is dropped.
        if(padDevice>=0&&InputDevice.getDevice(padDevice)==null){resetGamepad();return;}
        if((padNativeDrag||padTouchDrag)&&(!padDragPage.equals(page)||!padDragModal.equals(modal)))resetGamepadDrag();
        // frame time in milliseconds, capped at 100 and turned into seconds
        dt=Math.max(0,Math.min(100,dt))/1000.0; float oldX=padX,oldY=padY; double speed=gamepad.pointerSpeed*360f*(padPrecision?.25:1.0); float nextX=GamepadControls.limit(padX+(float)(padPointerX*speed*dt),logicalWidth), nextY=GamepadControls.limit(padY+(float)(padPointerY*speed*dt),480f); padX=padOverlay.centered?logicalWidth/2f:nextX; padY=padOverlay.centered?240f:nextY;
        padClicks143.move(padX,padY); updateHover(padX,padY,false); if(padTouchDrag&&(oldX!=padX||oldY!=padY))gamepadTouch(MotionEvent.ACTION_MOVE,SystemClock.uptimeMillis());
        // Stick, hat and d-pad add together, clamped to one unit, scrolling at most 220 px per
        // second.
        if(modal.equals("map-details")&&!padTouchDrag&&pendingScreen==null){float vertical=padCameraY+padHatY+(gamepadHeld.containsKey(20)?1:0)-(gamepadHeld.containsKey(19)?1:0);if(vertical!=0)scrollMapDetails((float)(Math.max(-1,Math.min(1,vertical))*220*dt));}
        // D-pad codes 19 to 22 count as full-axis camera input. Any camera motion ends click
        // counting.
        if(activeGame&&page.equals("game")&&modal.isEmpty()&&pendingScreen==null&&!padOverlay.wheel){float x=padCameraX+padHatX+(gamepadHeld.containsKey(22)?1:0)-(gamepadHeld.containsKey(21)?1:0),y=padCameraY+padHatY+(gamepadHeld.containsKey(20)?1:0)-(gamepadHeld.containsKey(19)?1:0);
          // With D-pad selection, the D-pad and hat step the focus through a group instead.
          if(gamepad.dpadSelection&&hud!=null&&padOverlay.navigate(hud,x-padCameraX,y-padCameraY)){x=padCameraX;y=padCameraY;} if(x!=0||y!=0)padClicks143.reset();
          // The pan is divided by zoom so screen speed stays the same at every zoom. The native
          // pointer follows only over the world; elsewhere it is parked.
          if(eudPadScroll102.pan(NativeBridge.value(51,0)!=0,dt*1000,x,y,zoom,gamepad.cameraSpeed))panCamera(eudPadScroll102.dx,eudPadScroll102.dy);else panCamera(Math.max(-1,Math.min(1,x))*480*gamepad.cameraSpeed*dt/zoom,Math.max(-1,Math.min(1,y))*480*gamepad.cameraSpeed*dt/zoom); if(padNativeDrag||gamepadWorld(padX,padY))NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);else parkWorldPointer137();}else eudPadScroll102.reset();
    }

    private void drawGamepadCursor(Canvas canvas){
        // The wheel closes when the selection it was opened for changes.
        if(padOverlay.sameSelection(NativeBridge.value(1,0))&&hud!=null&&page.equals("game")&&modal.isEmpty())padOverlay.drawWheel(canvas,hud,padX,padY,logicalWidth,480,padCameraX,padCameraY);
        if(hud!=null&&page.equals("game")&&modal.isEmpty()){ padOverlay.drawFocus(canvas,hud); if(padOverlay.growing){ padOverlay.selectionBounds(padX,padY,SystemClock.uptimeMillis()-padClickAt,padDp(),logicalWidth,480); padOverlay.drawBox(canvas,padDp()); } }
        if(padActive&&gamepad.enabled)drawPointer(canvas,padX,padY,padNativeDrag||gamepadWorld(padX,padY));
    }
    /**
     * The native cursor bitmap is reused and reallocated only when its size changes. Sizes outside
     * 1 to 256 use the fallback.
     */
    private void drawPointer(Canvas canvas,float x,float y,boolean grip){ if(activeGame&&page.equals("game")&&modal.isEmpty()&&grip)try{ int size=NativeBridge.value(23,0); if(size>0&&size<=256){if(padCursor==null||padCursor.getWidth()!=size){if(padCursor!=null)padCursor.recycle();padCursor=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);}if(NativeBridge.cursor(padCursor)){float half=size/2f;canvas.drawBitmap(padCursor,x-half,y-half,NativeArt.PIXELS);return;}}}catch(Exception ignored){}
      // fall back to the arrow cursor from the game data, tinted with the badlands palette
      if(!padArrowChecked&&art!=null){ padArrowChecked=true; try{byte[] grp=art.read("cursor/arrow.grp"),wpe=art.read("tileset/badlands.wpe"); if(grp!=null&&grp.length>=6&&wpe!=null&&wpe.length>=1024){int n=Math.min(64,NativeArt.u16(grp,0)),w=NativeArt.u16(grp,2),h=NativeArt.u16(grp,4);if(n>0&&grp.length>=6+n*8){int[] pal=new int[256];for(int i=0;i<256;i++)pal[i]=Color.rgb(wpe[i*4]&255,wpe[i*4+1]&255,wpe[i*4+2]&255);padArrows=new Bitmap[n];padArrowX=new int[n];padArrowY=new int[n];for(int i=0;i<n;i++){padArrows[i]=NativeArt.grp(grp,i,pal,false,false);padArrowX[i]=(grp[6+i*8]&255)-w/2;padArrowY[i]=(grp[7+i*8]&255)-h/2;}}}}catch(Exception ignored){} }
      // Arrow frames advance every 100 ms of clock.
      if(padArrows!=null&&padArrows.length>0){ int f=(int)(clock/100)%padArrows.length; if(padArrows[f]!=null){canvas.drawBitmap(padArrows[f],x+padArrowX[f],y+padArrowY[f],NativeArt.PIXELS);return;}}
      // Last resort when neither the native cursor nor the arrow art is available.
      Path p=new Path();p.moveTo(x,y);p.lineTo(x+1,y+18);p.lineTo(x+6,y+13);p.lineTo(x+13,y+13);p.close();Paint pen=new Paint(Paint.ANTI_ALIAS_FLAG);pen.setColor(Color.BLACK);pen.setStyle(Paint.Style.STROKE);pen.setStrokeWidth(3);canvas.drawPath(p,pen);pen.setStyle(Paint.Style.FILL);pen.setColor(0xff8fdb55);canvas.drawPath(p,pen); }

    /**
     * Back is caught before the IME so it closes chat; the down event is consumed too, and the
     * close runs on release.
     */
    @Override public boolean onKeyPreIme(int code,KeyEvent e){ if(chatEditing&&code==4){ if(e.getAction()==KeyEvent.ACTION_UP)enqueue(this::closeChat); return true; } return super.onKeyPreIme(code,e); }

    @Override public boolean onKeyDown(int code,KeyEvent e){
      // Codes are Enter 66, Back 4, Escape 111 and Delete 67. Names are capped at 24 characters
      // and control characters pass through unhandled. The draft is copied to a string before it
      // is enqueued.
      if(profileEditing){ if(code==66){enqueue(this::confirmProfileDialog);return true;} if(code==4||code==111){enqueue(this::cancelProfileDialog);return true;} if(code==67){if(profileInput.length()>0)profileInput.delete(profileInput.length()-1,profileInput.length());} else {int u=e.getUnicodeChar(); if(u<32||profileInput.length()>=24)return super.onKeyDown(code,e); profileInput.append(Character.toString((char)u));} String draft=profileInput.toString(); enqueue(()->profileDraft=draft); return true; }
      // Chat is capped at 180 characters. Keys not consumed here fall through to Back and desktop
      // handling.
      if(chatEditing){ if(code==66){enqueue(this::sendChat);return true;} if(code==4||code==111){enqueue(this::closeChat);return true;} if(code==67){if(chatInput.length()>0)chatInput.delete(chatInput.length()-1,chatInput.length());publishChatInput();return true;} int u=e.getUnicodeChar(); if(u>=32&&chatInput.length()<180){chatInput.append(Character.toString((char)u));publishChatInput();return true;} }
      if(code==4){back();return true;}
      if(handleDesktopKey(e))return true;
      return super.onKeyDown(code,e); }

    /**
     * Android d-pad key codes: up 19, down 20, left 21, right 22.
     */
    private static boolean gamepadDirection(int code){ return code==21||code==22||code==19||code==20; }

    /**
     * D-pad up and down, page up and down (92, 93), and move home and end (122, 123).
     */
    private static boolean mapDetailsScrollKey(int code){ return code==19||code==20||code==92||code==93||code==122||code==123; }

    boolean graphicsChangesAllowed133(){ return true; }
}
