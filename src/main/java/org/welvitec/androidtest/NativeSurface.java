package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A SurfaceView that gets surface lifecycle calls through SurfaceHolder.Callback and per-frame
 * calls through Choreographer.FrameCallback. Only the volatile fields, the task queue and the
 * atomic flag are built for access from more than one thread. Volatile makes single reads and
 * writes visible to other threads, but a read followed by a write is still not atomic.
 */
final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {

  /** A touchable region of the frontend or HUD together with what it triggers. */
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
  private volatile boolean chatEditing;
  private NativeArt.Movie cinematic;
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
  private volatile boolean profileEditing;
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
  private int rendererMode;
  private int presenterEpoch132;
  private int renderedEpoch132;
  private final ControlSettings controls;
  private final GamepadControls gamepad;
  private final GamepadClick143 padClicks143;
  private final DesktopSettings desktopSettings;
  private final HashMap<Integer, Integer> gamepadHeld;
  private float padX;
  private float padY;
  private int padDevice;
  private int padGroup;
  private String padDragPage;
  private String padDragModal;
  private String gamepadReturnModal;
  /**
   * Both lock objects are final, so every synchronized block on one of them always uses the same
   * monitor. They are separate objects, so holding one does not hold the other.
   */
  private final Object gate;
  private final Object surfaceGate;
  /**
   * Any thread can add to this queue without holding a lock. It is unbounded and never blocks, and
   * poll returns null once it is empty.
   */
  private final ConcurrentLinkedQueue<Runnable> tasks;
  private volatile boolean running;
  private volatile boolean surface;
  private volatile boolean foreground;
  /**
   * Being volatile also makes reads and writes of this long atomic; a plain long or double field
   * may be written in two halves.
   */
  private volatile long requested;
  private volatile int physicalWidth;
  private volatile int physicalHeight;
  private String activeInterfaceDirectory;
  private int maxBitmapWidth;
  private int maxBitmapHeight;
  private Paint paint;
  private int lobbyColorSlot;
  private String page;
  private String modal;
  private String failure;
  private String hint;
  private String nextScenario;
  private String activeMapName112;
  private boolean expansion;
  private boolean wide;
  private boolean overCamera;
  private boolean allowZoom;
  private boolean instant;
  private boolean activeGame;
  private float zoom;
  private float effects;
  private float music;
  private boolean nearbyDefenders;
  private String selectedProfile;
  private final ArrayList<String> profiles;
  private String campaignProfile;
  private List<File> replayFiles;
  private final List<Integer> replayPlayers;
  private final List<Integer> replayRaces;
  private final Map<Integer, String> replayNames;
  private String replayDetails;
  private String replayNotice;
  private final Object replayImportProgressLock;
  private String pendingReplayImportProgress;
  private int replayControlRevision100;
  private double speed;
  private int chosenMission;
  private final RectF missionViewport;
  private final RectF profileViewport;
  private String scrollingList;
  private boolean nearbyWifi;
  private String nearbyTransport;
  private volatile String lastNetworkDiagnostics;
  private String nearbyStatus;
  /**
   * A LinkedHashMap iterates in insertion order, so entries are listed in the order they were
   * first put. Putting an existing key again keeps its original position.
   */
  private final LinkedHashMap<String, String> nearbyGames;
  private List<File> customMaps;
  private List<NativeMapCatalog113.Entry> mapCatalog113;
  private String mapCatalogStatus113;
  private List<String> mapDetailsLines;
  private String mapDetailsWarning;
  private int mapDetailsLineHeight;
  private final RectF mapViewport;
  private final NativeMapPreview mapPreviews;
  private String mapPreviewError;
  private MatchSetup customSetup;
  private MatchSetup nearbySetup;
  private boolean nearbyExpansion;
  private String nearbyStage;
  private String selectedNearby;
  private int movingSlot;
  private String profileDraft;
  private String profileDelete;
  private final SpannableStringBuilder profileInput;
  private String chatDraft;
  private final SpannableStringBuilder chatInput;
  private String mapImportStatus;
  /**
   * The array reference is final but its elements are not, so slots are replaced in place and the
   * length stays whatever the constructor allocates.
   */
  private final JSONObject[] savedSlots;
  private final String[] savedSlotErrors;
  private String saveMode;
  private String saveMessage;
  private String customName;
  private String customDescription;
  private String customTileset;
  private int customWidth;
  private int customHeight;
  private int customStarts;
  private String eudOptionsReturn107;
  private int customRace;
  private int customBotSlot;
  private int resourcePercent;
  private int commandPercent;
  private int groupPercent;
  private int descriptionPercent;
  private int touchPercent;
  private int opponentRace;
  private int terranAiLevel;
  private int fps;
  private int logicalWidth;
  private int missionRace;
  private int missionCode;
  private int listRace;
  private int listScroll;
  private double clock;
  private double lastTime;
  private double accumulator;
  private double hintUntil;
  private int hintSupplyRace;
  private int lastOutcome;
  private int errorSeq;
  private int musicIndex;
  private String leaderboardWire;
  private final int[] leaderboardColors;
  private String commandError;
  private String musicPhase;
  private String currentMusicPath;
  private final HashMap<String, Integer> musicThemeStarts;
  private final HashMap<String, Boolean> separateMusicThemes140;
  private float speechMusicGain;
  private final ArrayList<Button> buttons;
  private final ArrayList<JSONObject> visibleMissions;
  private final ArrayList<NativePortrait> briefMovies;
  private final ArrayList<StoryPage> story;
  private int storyIndex;
  private double storyTime;
  private final Set<String> availableMovies;
  private final String[] tips;
  private long renderedFrames;
  private double totalRenderMs;
  private double maxRenderMs;
  private volatile String diagnostics;
  private final MenuHotkeys menuHotkeys;
  private final MenuHotkeys backgroundMenuHotkeys;
  private final ArrayList<MenuCaption> menuCaptions;
  private int graphicsMemoryProfile133;
  private volatile String coreDataReport139;
  private volatile String multiplayerProblem139;
  private volatile String graphicsDiagnostics136;
  /**
   * Lets a check and a set happen as one step, so when several threads race to flip it only one
   * compareAndSet succeeds.
   */
  private final AtomicBoolean diagnosticsQueued136;
  private final GamePacing97.Engine eudPacing;
  private String liveNamesWire105;
  private String[] liveNames105;
  private float frontendWidth131;
  private float menuHoverX;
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
}
