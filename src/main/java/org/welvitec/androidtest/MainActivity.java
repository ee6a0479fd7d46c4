/*
 * Runs the app as one activity that switches between an options screen built in code and a
 * full-screen native game view, and brokers every file picker, import, data move and replay save
 * for that game view. onCreate loads translation tables, repairs any interrupted import, then
 * opens the map import menu, the game title or the options screen. Long jobs take a
 * GameDataOperation lease, run one at a time on the single-thread executor `io`, and publish
 * throttled progress. They release their document grants and lease and then post back with
 * runOnUiThread, which rebuilds the options screen through showHome. Fields such as
 * optionsVisible, game, notice and the importing flags are shared between those callbacks.
 * onActivityResult routes picker results by the request codes declared at the top.
 */
package org.welvitec.androidtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorvolin.port135486.Entry;

public final class MainActivity extends Activity {

  // Game files that must all be present before gameplay starts.
  private static final String[] MPQS = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
  /**
   * Request codes that onActivityResult dispatches on. The nearby Bluetooth and permission
   * requests use the literal codes 47, 48 and 49 instead, so these values must stay outside that
   * set.
   */
  private static final int PICK_DATA = 10,
      PICK_MAP = 11,
      PICK_REPLAY = 12,
      IMPORT_REPLAY = 13,
      PICK_HD2_SPRITES = 14,
      PICK_REMASTERED_FOLDER = 15;
  /**
   * Static volatile flags shared by the UI thread and the Remastered import worker. While the
   * cancel flag is set, that worker's progress callback returns false. The active flag makes both
   * showHome and showBattlefieldSprites draw a cancel button. Because they are static, their
   * values outlive a recreated activity within the same process.
   */
  private static volatile boolean remasteredCancelRequested;
  private static volatile boolean remasteredImportActive;

  /**
   * Holder class: the supported sprite file set is computed once, on first access to
   * Hd2Catalog.files from showBattlefieldSprites, not when the activity class loads.
   */
  private static final class Hd2Catalog {
    static final Set<String> files = Hd2SpritePack.supportedFiles(NativeBridge.hd2SpriteIds());
  }

  /**
   * Diagnostic log lines, capped at 100 entries of at most 700 characters each; guarded by this
   * activity's monitor in both log and diagnostics.
   */
  private final ArrayDeque<String> logs = new ArrayDeque<>();
  /**
   * Runs every background task one at a time in submission order, so a patch check queued during
   * an import waits until the import returns.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private FrameLayout root;
  private NativeSurface game;
  /**
   * Lease of the running data move, read by importProgress so progress lines update that
   * operation's message.
   */
  private GameDataOperation.Lease dataLease;
  /**
   * Map import mode chosen before the map picker opens; saved in onSaveInstanceState and read back
   * in onCreate so the PICK_MAP result still knows it after the activity is recreated.
   */
  private boolean inputDevicesRegistered, pendingMapMultiplayer;
  private android.hardware.input.InputManager inputManager;
  /**
   * At most one pending receiver per kind; a new request replaces the old one, and each is cleared
   * before its callback runs so it is answered only once.
   */
  private NativeNearby nearbyBluetoothRequest, nearbyPermissionRequest;
  /**
   * optionsVisible starts true because the activity begins on the options screen.
   * storageSuspendedGame marks a game paused because its storage vanished, so startTitle reopens
   * storage instead of going to the title.
   */
  private boolean optionsVisible = true, activityResumed, storageSuspendedGame;
  /**
   * Volatile because the import worker clears it while the UI thread reads it through busy().
   */
  private volatile boolean importing;
  /**
   * Only device removal matters here: it releases any keys or sticks still held by the removed
   * controller.
   */
  private final android.hardware.input.InputManager.InputDeviceListener inputDevices =
      new android.hardware.input.InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int id) {}

        public void onInputDeviceChanged(int id) {}

        public void onInputDeviceRemoved(int id) {
          resetPhysicalInput();
        }
      };
  /**
   * Replay bytes, owning view and request id kept across the create-document picker round trip;
   * onActivityResult clears them before writing.
   */
  private byte[] pendingReplay;
  private NativeSurface pendingReplayView;
  /**
   * Game view fed by a running replay import; onResume may keep only this view running while an
   * operation is busy.
   */
  private volatile NativeSurface replayImportView;
  /**
   * Id handed back to the view with the export result so it can match the reply to its request.
   */
  private long pendingReplayRequest,
      patchVersionRequest118; // Incremented by each requested version refresh.
  /**
   * Expansion defaults to true, matching the no-argument pickNativeMap.
   */
  private boolean waitingForDataOperation, pendingMapExpansion = true;
  private TextView noticeView, patchVersionView118; // Current Patch_rt status label.
  /**
   * Empty when the last recovery succeeded. A message here makes ready() false and reduces the
   * options screen to the message and a retry button.
   */
  private String dataRecoveryIssue = "";

  /**
   * Redraws the map import menu every 250 ms while a map import snapshot exists and the activity
   * is resumed. It stops rescheduling once either condition fails, and onPause also removes it.
   */
  private final Runnable mapImportRefresh =
      new Runnable() {
        public void run() {
          if (!isDestroyed()
              && activityResumed
              && MapImportState.snapshot() != null) {
            showMapImportMenu();
            root.postDelayed(this, 250);
          }
        }
      };

  /**
   * Polls every 500 ms while an operation is busy and mirrors its message into noticeView. The
   * waiting flag is cleared before the final refresh, so the recovery, language refresh and
   * rebuild happen once per operation.
   */
  private final Runnable operationRefresh =
      new Runnable() {
        public void run() {
          if (isDestroyed()) return;
          if (GameDataOperation.busy()) {
            if (noticeView != null)
              noticeView.setText(PortText.text(GameDataOperation.message()));
            root.postDelayed(this, 500);
          } else if (waitingForDataOperation) {
            waitingForDataOperation = false;
            notice = GameDataOperation.message();
            recoverGameData();
            if (dataRecoveryIssue.isEmpty()) refreshLanguage();
            showHome();
          }
        }
      };

  /**
   * Reacts to media mount and unmount broadcasts. It ignores them while an operation is running so
   * that the operation's screen stays. If storage is gone it shows the unavailable notice;
   * otherwise it rebuilds the options screen only if that screen is showing.
   */
  private final BroadcastReceiver storageReceiver =
      new BroadcastReceiver() {
        public void onReceive(Context ignored, Intent intent) {
          if (GameDataOperation.busy() || isDestroyed()) return;
          if (!GameDataStorage.available(MainActivity.this)) showStorageUnavailable();
          else if (optionsVisible) showHome();
        }
      };

  private int activeMission = 1;
  private String notice = "";

  /**
   * Asks the system to enable Bluetooth (code 48) or to make the device discoverable for 300
   * seconds (code 49). onActivityResult delivers the answer. If the system refuses to start the
   * request with a SecurityException, the receiver gets an immediate failure instead.
   */
  void requestNearbyBluetooth(NativeNearby receiver, boolean discoverable) {
    nearbyBluetoothRequest = receiver;
    Intent intent =
        new Intent(
            discoverable
                ? BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
                : BluetoothAdapter.ACTION_REQUEST_ENABLE);
    if (discoverable) intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

    int code = discoverable ? 49 : 48;
    try {
      startActivityForResult(intent, code);
    } catch (SecurityException e) {
      nearbyBluetoothRequest = null;
      receiver.bluetoothResult(discoverable, false);
    }
  }

  /**
   * The result always comes back through onRequestPermissionsResult with code 47.
   */
  void requestNearbyPermissions(NativeNearby receiver, String[] permissions) {
    nearbyPermissionRequest = receiver;
    requestPermissions(permissions, 47);
  }

  /**
   * The grant results are not passed on; the receiver is only told that the request finished and
   * has to check the permissions itself.
   */
  @Override
  public void onRequestPermissionsResult(int request, String[] none, int[] results) {
    super.onRequestPermissionsResult(request, none, results);
    if (request != 47) return;
    NativeNearby receiver = nearbyPermissionRequest;
    nearbyPermissionRequest = null;
    if (receiver != null) receiver.permissions();
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    Entry.show(this);
    if (state != null) {
      // Restores the map import mode chosen before a picker, in case the process was recreated
      // while it was open.
      pendingMapMultiplayer = state.getBoolean("map-import-multiplayer", false);
      pendingMapExpansion = state.getBoolean("map-import-expansion", true);
    }
    inputManager = (InputManager) getSystemService(INPUT_SERVICE);
    AppDiagnostics.install(this);
    NativeCache.beginSession(getCacheDir());
    // A missing or unreadable translation table is only recorded; startup continues.
    try {
      PortText.load(getAssets().open("native/ui-languages.tsv"));
      StockText143.load(getAssets().open("native/game-ui-languages143.tsv"));
      StockText143.load(getAssets().open("native/stock-labels143.tsv"));
    } catch (IOException e) {
      AppDiagnostics.recordFailure("UI translations", e);
    }
    // Recovery has to finish before refreshLanguage, because the language is read from the
    // imported files. The refresh is skipped if recovery failed or another operation still owns
    // the files.
    recoverGameData();
    if (dataRecoveryIssue.isEmpty() && !GameDataOperation.busy()) refreshLanguage();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_EJECT);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    // Media broadcasts carry a file: URI as data, so the filter matches them only once this scheme
    // is added.
    filter.addDataScheme("file");
    registerReceiver(storageReceiver, filter);
    // These three preference files are emptied on every activity creation.
    for (String name : new String[] {"menu-health", "menu-diagnostics", "import-report"})
      getSharedPreferences(name, 0).edit().clear().apply();
    Context appContext = getApplicationContext();
    // Reads earlier process exits off the UI thread; the task captures the application context
    // rather than the activity.
    io.execute(() -> AppDiagnostics.loadPreviousExits(appContext));
    root = new FrameLayout(this);
    root.setBackgroundColor(0xff0c131b);
    setContentView(root);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Pad the root by the display cutout's safe insets, unless the wide game
    // view is allowed to extend over the camera. On API 30+ the bottom inset
    // also makes room for the IME.
    root.setOnApplyWindowInsetsListener(
        (rootView, insets) -> {
          SharedPreferences displays =
              getSharedPreferences("native-settings", MODE_PRIVATE);
          int left = 0, top = 0, right = 0, bottom = 0;
          boolean cameraPassThroughVisible =
              !optionsVisible
                  && displays.getBoolean("wide", false)
                  && displays.getBoolean("wide-over-camera", false);
          if (!cameraPassThroughVisible && Build.VERSION.SDK_INT >= 28
              && insets.getDisplayCutout() != null) {
            left = insets.getDisplayCutout().getSafeInsetLeft();
            top = insets.getDisplayCutout().getSafeInsetTop();
            right = insets.getDisplayCutout().getSafeInsetRight();
            bottom = insets.getDisplayCutout().getSafeInsetBottom();
          }
          // Example: with no cutout and a 900 px keyboard showing, the bottom padding becomes 900;
          // with a 40 px cutout and no keyboard it stays 40.
          if (Build.VERSION.SDK_INT >= 30)
            bottom =
                Math.max(
                    bottom,
                    insets.getInsets(android.view.WindowInsets.Type.ime()).bottom);
          rootView.setPadding(left, top, right, bottom);
          return insets;
        });
    fullscreen();
    // Startup routing: an unfinished map import takes priority, then a ready and idle install goes
    // straight to the title, and anything else lands on the options screen.
    if (MapImportState.snapshot() != null && ready()) {
      showMapImportMenu();
    } else if (ready() && !busy()) {
      startTitle();
    } else {
      showHome();
    }
  }

  private File missionFile(int mission) {
    // Maps the mission number to its campaign id and file name, then resolves that name inside the
    // current game data folder.
    return ProjectFiles.existing(gameDataDir(), CampaignData.filename(CampaignCatalog.id(mission)));
  }

  private boolean busy() {
    // True while this activity's game-file import runs or any GameDataOperation holds the data.
    return importing || GameDataOperation.busy();
  }

  private void showStorageUnavailable() {
    // Remembers that the visible game has to reopen its data before it can continue.
    if (game != null && !optionsVisible) storageSuspendedGame = true;
    notice = "The selected SD card is unavailable. Reinsert it to play or move game data.";
    showHome();
  }

  private void watchDataOperation() {
    // Removes any scheduled poll first so only one operationRefresh chain runs at a time.
    root.removeCallbacks(operationRefresh);
    if (GameDataOperation.busy()) {
      waitingForDataOperation = true;
      root.postDelayed(operationRefresh, 500);
    } else waitingForDataOperation = false;
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels, rounded; for example, at density 2.75, dp(48)
    // is 132.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  File gameDataDir() {
    return GameDataStorage.root(this);
  }

  private File dataDir() {
    File dir = new File(gameDataDir(), "mpq");
    // The folder is created only while the storage is available; otherwise the path is returned
    // without touching the disk.
    if (GameDataStorage.available(this)) dir.mkdirs();
    return dir;
  }

  // Roll back or complete an interrupted import before the imported files are used.
  private void recoverGameData() {
    // Another operation owns the files, so repair waits until it finishes.
    if (GameDataOperation.busy()) return;
    if (!GameDataStorage.available(this)) return;
    try {
      ImportRecovery210.run(
          gameDataDir(), hd2SpriteRoot(), getCacheDir(), getCacheDir(),
          new File(getCacheDir(), "native-mpq"));
      dataRecoveryIssue = "";
    } catch (IOException | RuntimeException error) {
      // The error text is kept, and it blocks play until a retry succeeds.
      dataRecoveryIssue = "Could not finish recovering the previous import: " + error.getMessage();
    }
  }

  private boolean ready() {
    if (!dataRecoveryIssue.isEmpty() || !GameDataStorage.available(this)) return false;
    // Each required archive must be at least 32 bytes; a missing file reports length 0 and so
    // counts as not ready.
    for (String name : MPQS) if (new File(dataDir(), name).length() < 32) return false;
    return true;
  }

  private synchronized void log(String message) {
    // Example: a 900-character message is stored as its first 700 characters, and adding a 101st
    // line drops the oldest.
    logs.addLast(message.length() > 700 ? message.substring(0, 700) : message);
    while (logs.size() > 100) logs.removeFirst();
  }

  private TextView text(LinearLayout parent, String value, int sp, int color) {
    TextView view = new TextView(this);
    // The label goes through PortText.text, so callers pass untranslated text; the returned view
    // lets callers change the text later.
    view.setText(PortText.text(value));
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setPadding(0, dp(5), 0, dp(5));
    parent.addView(view);
    return view;
  }

  private Button button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(PortText.text(label));
    button.setAllCaps(false);
    button.setTextColor(
        new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
            new int[] {0xff64718d, 0xffdce6ff}));
    GradientDrawable up =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff203d6c, 0xff102346});
    up.setStroke(dp(1), 0xff496ca0);
    up.setCornerRadius(dp(4));
    // Flat background used while the button is disabled.
    GradientDrawable down = new GradientDrawable();
    down.setColor(0xff0e1b31);
    down.setCornerRadius(dp(4));
    down.setStroke(dp(1), 0xff263959);
    StateListDrawable background = new StateListDrawable();
    // StateListDrawable uses the first state set that matches, so the disabled entry must come
    // before the empty catch-all entry.
    background.addState(new int[] {-android.R.attr.state_enabled}, down);
    background.addState(new int[] {}, up);
    button.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x555e86d1), background, null));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    params.topMargin = dp(6);
    params.bottomMargin = dp(4);
    parent.addView(button, params);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private void showHome() {
    // Rebuilds the whole options screen from scratch on every call. It first repairs data and
    // suspends the game through stopGame, which also marks the options screen as visible.
    recoverGameData();
    stopGame();
    root.removeAllViews();
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(28), dp(18), dp(28), dp(28));
    scroll.addView(column);
    // The column is at most 840 dp wide and is centered on wide screens.
    root.addView(
        scroll,
        new FrameLayout.LayoutParams(
            Math.min(getResources().getDisplayMetrics().widthPixels, dp(840)),
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL));
    // While an operation runs, its message becomes the notice shown after it ends, and the polling
    // started next keeps the text current.
    if (GameDataOperation.busy()) notice = GameDataOperation.message();
    watchDataOperation();
    text(column, "App Options", 25, 0xffdce6ff);
    text(column, "StarDroid · 1.8.1", 13, 0xff8da4cf);
    // During an operation only the message is shown, plus a cancel button for a Remastered import,
    // because only that import's progress callback checks the cancel flag.
    if (GameDataOperation.busy()) {
      noticeView = text(column, GameDataOperation.message(), 14, 0xffc5cfeb);
      if (remasteredImportActive) {
        button(
                column,
                remasteredCancelRequested ? "Cancelling…" : "Cancel import",
                () -> {
                  remasteredCancelRequested = true;
                  showHome();
                })
            .setEnabled(!remasteredCancelRequested);
      }
      return;
    }
    // A failed recovery hides every other option until Retry succeeds.
    if (!dataRecoveryIssue.isEmpty()) {
      noticeView = text(column, dataRecoveryIssue, 14, 0xffe0c782);
      button(
          column,
          "Retry recovery",
          () -> {
            recoverGameData();
            if (dataRecoveryIssue.isEmpty()) refreshLanguage();
            showHome();
          });
      return;
    }
    showPatchVersion118(column);
    // The button appears only once all required archives are present; its label says Resume when a
    // storage-suspended game is waiting.
    if (ready())
      button(column, storageSuspendedGame ? "Resume Game" : "Return to game menu", this::startTitle)
          .setEnabled(!busy());
    LinearLayout languageSection = section(column, "Interface language");
    button(languageSection, languageName(), this::chooseLanguage).setEnabled(!busy());
    text(
        languageSection,
        "Game voices and campaign text use the language of the imported files.",
        13,
        0xff8da4cf);

    // Null when there is nothing to say; importProgress and operationRefresh check for null before
    // writing to it.
    noticeView = notice.isEmpty() ? null : text(column, notice, 14, 0xffc5cfeb);
    LinearLayout storageSection = section(column, "Game data storage");
    text(
        storageSection,
        GameDataStorage.internal(this) ? "Internal storage" : "SD card",
        15,
        0xffc5cfeb);
    text(
        storageSection,
        "Saves, replays and player settings stay in internal storage.",
        13,
        0xff8da4cf);
    if (!GameDataStorage.available(this))
      text(
          storageSection,
          "The selected SD card is unavailable. Reinsert it to play or move game data.",
          14,
          0xffe0c782);
    if (GameDataStorage.cards(this).isEmpty())
      text(storageSection, "No writable SD card detected.", 13, 0xff8da4cf);
    button(
            storageSection,
            GameDataOperation.moving() ? "Moving game data…" : "Change data storage",
            this::chooseDataStorage)
        .setEnabled(!busy());

    LinearLayout filesSection = section(column, "Game files");
    text(
        filesSection,
        "Required: StarDat.mpq, BrooDat.mpq, Patch_rt.mpq\n"
            + "StarCraft campaign and movies: StarCraft.mpq\n"
            + "Brood War campaign and movies: BroodWar.mpq\n"
            + "Original Install.exe files and ZIP or RAR packs are also accepted. For split RARs, select all parts together.",
        14,
        0xffc5cfeb);
    button(filesSection, importing ? "Importing…" : "Import game files", this::pickData)
        .setEnabled(!busy() && GameDataStorage.available(this));

    // The graphics section's inspection result is reused below for the installed content summary,
    // so the sprite folder is read once per rebuild.
    RemasteredExtras212 extras = showBattlefieldSprites(column);
    int installedSprites = extras.spriteCount;

    LinearLayout contentSection = section(column, "Installed content");
    text(
        contentSection,
        (installedSprites > 0 ? "✓ " : "○ ")
            + "Remastered graphics"
            + (installedSprites > 0 ? " · " + installedSprites + " sprite animation types" : ""),
        14,
        installedSprites > 0 ? 0xffa6c8ac : 0xffe0c782);
    if (installedSprites > 0
        && CarbotPack141.available(Hd2SpritePack.current(hd2SpriteRoot())))
      text(contentSection, "✓ Carbot graphics", 14, 0xffa6c8ac);
    List<String> skins = new ArrayList<>();
    // Each set bit of buildingSkins selects the structure name at that index; for example, 5
    // (binary 101) lists the names at indexes 0 and 2.
    for (int i = 0; i < Hd2SpritePack.STRUCTURE_NAMES.length; i++)
      if ((extras.buildingSkins & 1 << i) != 0) skins.add(Hd2SpritePack.STRUCTURE_NAMES[i]);
    if (!skins.isEmpty())
      text(contentSection, "✓ Structure skins · " + String.join(", ", skins), 14, 0xffa6c8ac);
    if (extras.waterTilesets > 0)
      text(
          contentSection,
          "✓ Animated water · " + extras.waterTilesets + " / " + AnimatedWater212.TILESET_COUNT + " tilesets",
          14,
          0xffa6c8ac);
    // Uses the same 32-byte threshold as ready(), so a row reads Ready exactly when it would not
    // block play.
    for (String name : MPQS)
      text(
          contentSection,
          (new File(dataDir(), name).length() >= 32 ? "Ready   " : "Missing   ") + name,
          14,
          new File(dataDir(), name).length() >= 32 ? 0xffa6c8ac : 0xffe0c782);
    // Two passes, base campaign then expansion; a map counts as ready when its file is non-empty,
    // and the check mark appears only when every map of that campaign is present.
    for (boolean brood : new boolean[] {false, true}) {
      int ready = 0, total = 0;
      for (Object[] row : CampaignCatalog.ALL)
        if (CampaignCatalog.expansion((Integer) row[0]) == brood) {
          total++;
          if (missionFile((Integer) row[0]).length() > 0) ready++;
        }
      text(
          contentSection,
          ((ready == total ? "✓ " : "○ ") + (brood ? "Brood War" : "StarCraft") + " · " + ready
              + " / "
              + total
              + " maps"),
          14,
          0xffc5cfeb);
    }
    text(
        contentSection,
        InterfaceData.installedSummary(interfaceFile())
            + " · "
            + ((musicFile().exists() ? "✓ " : "○ ") + "Music"),
        14,
        0xffc5cfeb);
    Set<String> movies = StoryData.installedMovies(gameDataDir());
    for (boolean brood : new boolean[] {false, true}) {
      // The introduction movie counts toward each campaign's total.
      String intro = brood ? "smk/starxintr.smk" : "smk/starintr.smk";
      // Example: intro present and 3 of 5 catalog movies installed gives "4 / 6 movies", shown in
      // the warning color.
      int ready = movies.contains(intro) ? 1 : 0, total = 1;
      for (CinematicCatalog.Entry row : CinematicCatalog.ALL)
        if (row.expansion() == brood) {
          total++;
          if (movies.contains(row.file)) ready++;
        }
      text(
          contentSection,
          (brood ? "Brood War" : "StarCraft") + " · " + ready + " / " + total + " movies",
          14,
          ready == total ? 0xffa6c8ac : 0xffe0c782);
    }
  }

  // Inspect Patch_rt in the background; a stale result is dropped if the
  // options screen was rebuilt or the storage changed meanwhile.
  private void showPatchVersion118(LinearLayout parent) {
    // The request number and the label view are captured so the result below can tell whether this
    // is still the newest check on the same screen.
    final long request = ++patchVersionRequest118;
    final File imports = dataDir();
    final boolean storageAvailable = GameDataStorage.available(this);
    final TextView view =
        text(
            parent,
            GameDataPatch118.label(
                !storageAvailable
                    ? "Unavailable"
                    : busy()
                        ? "Updating…"
                        : "Checking…"),
            13,
            0xff8da4cf);
    patchVersionView118 = view;
    // No check is started when storage is missing or an operation is busy; the label keeps its
    // placeholder text.
    if (!storageAvailable || busy()) return;
    io.execute(
        () -> {
          GameDataPatch118.Result result = GameDataPatch118.inspect(imports);
          runOnUiThread(
              () -> {
                // Drops the result if the screen was rebuilt or left, a newer check started, an
                // operation began, or the data folder moved while the check was running.
                if (isDestroyed()
                    || !optionsVisible
                    || view != patchVersionView118
                    || request != patchVersionRequest118
                    || busy()
                    || !GameDataStorage.available(this)
                    || !imports.equals(dataDir())) return;
                view.setText(GameDataPatch118.label(result));
              });
        });
  }

  private void refreshLanguage() {
    // The language of the imported files drives game data and, in automatic mode, the interface
    // too.
    String dataLanguage = GameLanguage.installedLanguage(dataDir());
    GameLanguage.selectDataLanguage(dataLanguage);
    SharedPreferences preferences = getSharedPreferences("native-settings", MODE_PRIVATE);
    GameLanguage.selectMapText(preferences.getString("custom-map-text-language", "auto"));
    String stored = preferences.getString("ui-language", "en");
    // If the auto flag was never saved, it defaults to true only while the stored language is
    // still "en". A fresh install therefore follows the data language, and an earlier explicit
    // choice is kept.
    boolean automatic = preferences.getBoolean("ui-language-auto", stored.equals("en"));
    String interfaceLanguage = automatic ? dataLanguage : stored;
    PortText.select(interfaceLanguage);
    // Writes back PortText.language rather than the requested code, so the stored value matches
    // what select actually chose.
    preferences
        .edit()
        .putBoolean("ui-language-auto", automatic)
        .putString("ui-language", PortText.language)
        .putBoolean("russian-data", GameLanguage.russianData)
        .apply();
  }

  private void chooseDataStorage() {
    if (busy()) return;
    Runnable chooser =
        () -> {
          if (busy() || isDestroyed()) return;
          // Internal storage is always entry 0 and cards follow. Cards are numbered only when
          // there is more than one: one card is labelled "SD card", two are "SD card 1" and "SD
          // card 2".
          List<File> roots = new ArrayList<>();
          roots.add(getFilesDir());
          roots.addAll(GameDataStorage.cards(this));
          String[] labels = new String[roots.size()];
          labels[0] = PortText.text("Internal storage");
          for (int i = 1; i < labels.length; i++)
            labels[i] =
                PortText.text("SD card") + (labels.length > 2 ? " " + i : "");
          // -1 when the current root is not in the list, which leaves no item checked.
          int checked = roots.indexOf(gameDataDir());
          new android.app.AlertDialog.Builder(this)
              .setTitle(PortText.text("Game data storage"))
              .setSingleChoiceItems(
                  labels,
                  checked,
                  (dialog, index) -> {
                    // Choosing the current location just closes the dialog.
                    if (roots.get(index).equals(gameDataDir())) {
                      dialog.dismiss();
                      return;
                    }
                    dialog.dismiss();
                    if (!GameDataStorage.available(this)) {
                      notice =
                          "The selected SD card is unavailable. Reinsert it to play or move game data.";
                      showHome();
                      return;
                    }
                    new android.app.AlertDialog.Builder(this)
                        .setTitle(PortText.text("Move game data?"))
                        .setMessage(
                            PortText.text(
                                "Existing imported files will be moved and new imports will use this location. Saves and settings stay on this device. App-specific files are removed when the app is uninstalled."))
                        .setPositiveButton(
                            PortText.text("Move game data"),
                            (ignored, which) -> moveData(roots.get(index)))
                        .setNegativeButton(PortText.text("Cancel"), null)
                        .show();
                  })
              .setNegativeButton(PortText.text("Cancel"), null)
              .show();
        };
    // A running game must confirm through checkDataMove before the chooser opens; otherwise the
    // user is sent back with a notice.
    NativeSurface currentGame = game;
    if (currentGame == null) chooser.run();
    else
      currentGame.checkDataMove(
          allowed -> {
            if (allowed) chooser.run();
            else {
              notice = "Return to the main menu before moving game data.";
              showHome();
            }
          });
  }

  /**
   * Moves all imported game data to another root. The running game must agree first; it is then
   * shut down on the UI thread, and the copy waits for that shutdown on the worker so the UI is
   * not blocked. The lease taken in the runnable is what makes busy() true for the rest of the
   * app.
   */
  private void moveData(File destination) {
    if (busy()) return;
    NativeSurface running = game;
    Runnable start =
        () -> {
          if (busy() || isDestroyed()) return;
          GameDataOperation.Lease lease = GameDataOperation.begin("Moving game data…");
          if (lease == null) return;
          dataLease = lease;
          notice = "Moving game data…";
          File source = gameDataDir();
          if (running != null) running.shutdown();
          showHome();
          io.execute(
              () -> {
                String result;
                try {
                  if (running != null) running.awaitShutdown();
                  // Recheck immediately before touching the native files.
                  if (!GameDataStorage.available(this, source)
                      || !GameDataStorage.available(this, destination)) {
                    throw new IOException("Game data storage is unavailable.");
                  }
                  if (!destination.isDirectory() && !destination.mkdirs())
                    throw new IOException("Cannot create game data folder.");
                  // The first callback repeats the availability check during the move. The second
                  // one runs after the files are in place: it syncs directories and then persists
                  // the new root.
                  GraphicsStorage207.move(
                      source,
                      destination,
                      getFilesDir(),
                      () -> {
                        if (!GameDataStorage.available(this, source)
                            || !GameDataStorage.available(this, destination)) {
                          throw new IOException("Game data storage is unavailable.");
                        }
                      },
                      () -> {
                        GameDataStorage.syncImportedDirectories(destination);
                        // Internal storage is stored as an empty string and other roots as their
                        // canonical path.
                        String rootValue =
                            destination.equals(getFilesDir())
                                ? ""
                                : destination.getCanonicalPath();
                        // commit() is synchronous, so a failed write is detected here; the old
                        // root is then written back and the move is reported as failed.
                        if (!getSharedPreferences("game-data-storage", MODE_PRIVATE)
                            .edit()
                            .putString("root", rootValue)
                            .commit()) {
                          getSharedPreferences("game-data-storage", MODE_PRIVATE)
                              .edit()
                              .putString(
                                  "root",
                                  source.equals(getFilesDir())
                                      ? ""
                                      : source.getCanonicalPath())
                              .commit();
                          throw new IOException("Cannot save data storage setting.");
                        }
                      },
                      (done, total) ->
                          importProgress(
                              PortText.text("Moving game data…")
                                  + " "
                                  + done
                                  + " / "
                                  + total));
                  result = "Game data moved.";
                } catch (Exception error) {
                  result = "Game data move failed: " + error.getMessage();
                }
                final String message = result;
                runOnUiThread(
                    () -> {
                      // Forget the game only if it is still the one shut down above; a newer game
                      // started meanwhile is kept.
                      if (game == running) game = null;
                      dataLease = null;
                      // The lease is finished before showHome, so the rebuilt screen no longer
                      // sees the operation as busy.
                      GameDataOperation.finish(lease, message);
                      notice = message;
                      refreshLanguage();
                      if (!isDestroyed()) showHome();
                    });
              });
        };
    if (running == null) start.run();
    else
      running.checkDataMove(
          allowed -> {
            if (allowed) start.run();
            else {
              notice = "Return to the main menu before moving game data.";
              showHome();
            }
          });
  }

  private String languageName() {
    // Any code not listed, including an unset one, is shown as English.
    switch (PortText.language) {
      case "ru":
        return "Русский";
      case "de":
        return "Deutsch";
      case "es":
        return "Español";
      case "fr":
        return "Français";
      case "zh":
        return "简体中文";
      case "zh-TW":
        return "繁體中文";
      case "ko":
        return "한국어";
      case "ja":
        return "日本語";
      default:
        return "English";
    }
  }

  private void chooseLanguage() {
    // codes and names are parallel arrays; index 0 is automatic mode.
    final String[] codes = {"auto", "en", "ru", "de", "es", "fr", "zh", "zh-TW", "ko", "ja"};
    final String[] names = {
      PortText.text("Automatic (game files)"),
      "English",
      "Русский",
      "Deutsch",
      "Español",
      "Français",
      "简体中文",
      "繁體中文",
      "한국어",
      "日本語"
    };
    final SharedPreferences preferences = getSharedPreferences("native-settings", MODE_PRIVATE);
    // If the current language is not in the list, indexOf returns -1, and Math.max below turns
    // that into the automatic row.
    int checked =
        preferences.getBoolean("ui-language-auto", true)
            ? 0
            : java.util.Arrays.asList(codes).indexOf(PortText.language);
    new android.app.AlertDialog.Builder(this)
        .setTitle(PortText.text("Interface language"))
        .setSingleChoiceItems(
            names,
            Math.max(0, checked),
            (dialog, index) -> {
              // In automatic mode the installed data language is stored as the interface language,
              // and refreshLanguage applies the choice immediately.
              preferences
                  .edit()
                  .putBoolean("ui-language-auto", index == 0)
                  .putString(
                      "ui-language", index == 0 ? GameLanguage.installedLanguage(dataDir()) : codes[index])
                  .apply();
              refreshLanguage();
              dialog.dismiss();
              showHome();
            })
        .setNegativeButton(PortText.text("Cancel"), null)
        .show();
  }

  private LinearLayout section(LinearLayout parent, String title) {
    LinearLayout section = new LinearLayout(this);
    section.setOrientation(LinearLayout.VERTICAL);
    section.setPadding(dp(18), dp(12), dp(18), dp(14));
    // Every section is a rounded, outlined panel that spans the column width, with its title as
    // the first child.
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(0xff0a1732);
    panel.setStroke(dp(1), 0xff304b7c);
    panel.setCornerRadius(dp(6));
    section.setBackground(panel);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(14);
    parent.addView(section, params);
    text(section, title, 18, 0xffdce6ff);
    return section;
  }

  private File storyFile() {
    // Each of these four helpers resolves a fixed archive name inside the current game data folder
    // through ProjectFiles.existing.
    return ProjectFiles.existing(gameDataDir(), "StarDroid-Story.zip");
  }

  private File movieFile() {
    return ProjectFiles.existing(gameDataDir(), "StarDroid-Cinematics.zip");
  }

  private File musicFile() {
    return ProjectFiles.existing(gameDataDir(), "StarDroid-Music.zip");
  }

  private File interfaceFile() {
    return ProjectFiles.existing(gameDataDir(), "StarDroid-Interface.zip");
  }

  private void importProgress(String message) {
    // Runs on the worker: the operation message is updated directly, and the on-screen label is
    // updated through the UI thread.
    GameDataOperation.update(dataLease, message);
    runOnUiThread(
        () -> {
          notice = message;
          if (!isDestroyed() && noticeView != null)
            noticeView.setText(PortText.text(message));
        });
  }

  private String importContent(
      ArchiveImports.Group group, ArchiveImports.Progress progress) throws IOException {
    // Stages one archive group in the cache, filtered by GameContentImport's limits and accept
    // rule, then installs it into the game data folder. Prepared is closed whether install returns
    // or throws.
    try (ArchiveImports.Prepared prepared =
        ArchiveImports.prepare(
            group, getCacheDir(), GameContentImport.LIMITS, GameContentImport::accept, progress)) {
      return GameContentImport.install(
          prepared,
          group.name,
          gameDataDir(),
          activeMission -> {
            List<String> expected = new ArrayList<>();
            try (BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(
                        getAssets().open("missions/" + activeMission + "-files.txt"),
                        StandardCharsets.UTF_8))) {
              String line;
              while ((line = reader.readLine()) != null)
                if (!line.trim().isEmpty()) expected.add(line.trim());
            }
            return expected;
          },
          progress);
    }
  }

  // Decompression can be much faster than one setMessage per archive entry.
  // Keep the worker's forward progress while capping UI and replay-page
  // invalidation to the human-visible rate.
  private ArchiveImports.Progress archiveProgress(
      GameDataOperation.Lease lease, NativeSurface replayView) {
    // A one-element array gives the lambda a mutable timestamp, because captured locals must be
    // effectively final.
    final long[] lastPublished = {0};
    return (message, done, total) -> {
      long now = SystemClock.uptimeMillis();
      // Publishes at most once every 200 ms, but always publishes the final done == total call.
      // For example, done 3 of total 8 shows "37%", and a total of 0 shows no percentage.
      if (now - lastPublished[0] >= 200 || total > 0 && done == total) {
        lastPublished[0] = now;
        String displayed =
            message
                + (total > 0 ? " " + Math.min(100, done * 100 / total) + "%" : "");
        GameDataOperation.update(lease, displayed);
        if (replayView != null) replayView.replayImportProgress(displayed);
      }
      // Stop once the worker thread has been interrupted.
      return !Thread.currentThread().isInterrupted();
    };
  }

  File hd2SpriteRoot() {
    // Where Remastered sprites live depends on both the game data root and internal files, so it
    // is recomputed on each call.
    return GraphicsStorage207.readRoot(gameDataDir(), getFilesDir());
  }

  private boolean graphicsChangesAllowed133() {
    NativeSurface current = game;
    // With no game, changes are always allowed; otherwise the running game decides.
    return current == null || current.graphicsChangesAllowed133();
  }

  private RemasteredExtras212 showBattlefieldSprites(LinearLayout parent) {
    LinearLayout section = section(parent, "Graphics");
    File root = hd2SpriteRoot();
    // A single inspection yields the sprite count, building skins, water tilesets and the current
    // selection used throughout this section and by showHome.
    RemasteredExtras212 extras = RemasteredExtras212.inspect(root, Hd2Catalog.files);
    int installed = extras.spriteCount;
    Hd2SpritePack.Selection selection = extras.selection;
    boolean remastered = selection.enabled;
    text(
        section,
        remastered
            ? (selection.carbot ? "Carbot graphics" : "Remastered graphics")
            : "Classic graphics",
        15,
        0xffc5cfeb);
    text(
        section,
        "Import your StarCraft installation to add Remastered graphics, Carbot artwork when included, and any included classic game content. "
            + "Include Data and .build.info. ZIP and RAR archives are accepted; select every part of a split RAR together.",
        13,
        0xff8da4cf);
    button(section, "Import Remastered graphics", this::pickRemasteredGraphics)
        .setEnabled(!busy() && graphicsChangesAllowed133());
    // The same cancel control as on the busy screen, shown here too while the import flag is set.
    if (remasteredImportActive) {
      button(section, remasteredCancelRequested ? "Cancelling…" : "Cancel import",
              () -> {
                remasteredCancelRequested = true;
                showHome();
              })
          .setEnabled(!remasteredCancelRequested);
    }
    if (installed > 0) {
      RadioGroup group = new RadioGroup(this);
      group.setOrientation(RadioGroup.HORIZONTAL);
      String[] names = {"Classic", "Remastered"};
      for (int i = 0; i < names.length; i++) {
        RadioButton option = new RadioButton(this);
        // Classic is id 1 and Remastered id 2. The artwork group uses 11 and 12 and the renderer
        // uses 101 and 102, so each listener rejects ids that are not its own.
        option.setId(i + 1);
        option.setText(names[i]);
        option.setTextColor(0xffc5cfeb);
        option.setButtonTintList(ColorStateList.valueOf(0xff9bb8ff));
        option.setEnabled(!busy() && graphicsChangesAllowed133() && (i == 0 || installed > 0));
        group.addView(option, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      }
      group.check(remastered ? 2 : 1);
      group.setOnCheckedChangeListener(
          (ignored, id) -> {
            if (!graphicsChangesAllowed133()) {
              showHome();
              return;
            }
            if (busy() || id < 1 || id > 2) return;
            boolean enabled = id == 2;
            // Selecting the mode already on disk does nothing, which avoids rewriting settings and
            // redrawing the screen.
            if (enabled == Hd2SpritePack.enabled(root)) return;
            try {
              Hd2SpritePack.setEnabled(root, enabled);
              NativeSurface current = game;
              // The running game, if any, is told so it can reload graphics without a restart.
              if (current != null) current.graphicsSettingsChanged133();
              notice = "";
            } catch (IOException error) {
              notice = "Could not change graphics mode: " + error.getMessage();
            }
            showHome();
          });
      section.addView(group);
      if (CarbotPack141.available(selection.directory)) {
        text(section, "HD artwork", 15, 0xffc5cfeb);
        RadioGroup artGroup = new RadioGroup(this);
        artGroup.setOrientation(RadioGroup.HORIZONTAL);
        String[] artNames = {"Remastered", "Carbot"};
        for (int i = 0; i < artNames.length; i++) {
          RadioButton option = new RadioButton(this);
          option.setId(i + 11);
          option.setText(artNames[i]);
          option.setTextColor(0xffc5cfeb);
          option.setButtonTintList(ColorStateList.valueOf(0xff9bb8ff));
          option.setEnabled(!busy() && graphicsChangesAllowed133());
          artGroup.addView(option, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        artGroup.check(selection.carbot ? 12 : 11);
        artGroup.setOnCheckedChangeListener(
            (ignored, id) -> {
              if (!graphicsChangesAllowed133()) {
                showHome();
                return;
              }
              if (busy() || id < 11 || id > 12) return;
              // Reread the live selection.
              Hd2SpritePack.Selection live = Hd2SpritePack.selection(root);
              // The pack may have disappeared since this screen was built; in that case the screen
              // is only redrawn.
              if (!CarbotPack141.available(live.directory)) {
                showHome();
                return;
              }
              boolean carbot = id == 12;
              if (carbot == live.carbot) return;
              try {
                Hd2SpritePack.setCarbot(root, carbot);
                NativeSurface current = game;
                if (current != null) current.graphicsSettingsChanged133();
                notice = "";
              } catch (IOException error) {
                notice = "Could not change artwork: " + error.getMessage();
              }
              showHome();
            });
        section.addView(artGroup);
        text(section, "Used when Remastered graphics are selected.", 13, 0xff8da4cf);
      }
    }
    if (installed > 0) text(section, "EUD maps use classic graphics.", 13, 0xff8da4cf);
    showRendererSettings(section);
    return extras;
  }

  // Keep the renderer in the graphics form: both renderer modes apply to Classic and Remastered graphics.
  private void showRendererSettings(LinearLayout section) {
    text(section, "Renderer", 15, 0xffc5cfeb);
    SharedPreferences preferences = getSharedPreferences("native-settings", MODE_PRIVATE);
    RadioGroup group = new RadioGroup(this);
    group.setOrientation(RadioGroup.HORIZONTAL);
    String[] names = {"CPU", "GPU"};
    for (int i = 0; i < names.length; i++) {
      RadioButton option = new RadioButton(this);
      option.setId(i + 101);
      option.setText(names[i]);
      option.setTextColor(0xffc5cfeb);
      option.setButtonTintList(ColorStateList.valueOf(0xff9bb8ff));
      option.setEnabled(!busy());
      group.addView(option, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    // Stored value 0 checks CPU (id 101) and 1 checks GPU (id 102), following the order of names.
    group.check(RendererSettings.read(preferences) + 101);
    group.setOnCheckedChangeListener(
        (ignored, id) -> {
          if (busy() || id < 101 || id > 102) return;
          int value = id - 101;
          // Reselecting the stored renderer is ignored; a real change is saved, announced to the
          // game, and the screen is redrawn.
          if (value == RendererSettings.read(preferences)) return;
          RendererSettings.write(preferences, value);
          NativeSurface current = game;
          if (current != null) current.rendererSettingsChanged();
          showHome();
        });
    section.addView(group);
    text(section, "Applies to Classic and Remastered graphics.", 13, 0xff8da4cf);
  }

  private void pickRemasteredGraphics() {
    if (busy() || !graphicsChangesAllowed133()) return;
    new android.app.AlertDialog.Builder(this)
        .setTitle("Import Remastered graphics")
        .setItems(
            new String[] {
              "StarCraft folder (recommended)",
              "StarCraft ZIP or RAR (Data + .build.info)"
            },
            (ignored, index) -> {
              if (busy() || !graphicsChangesAllowed133()) return;
              final Intent intent;
              // A folder is chosen as a document tree and returns with PICK_REMASTERED_FOLDER.
              // Archives are chosen as one or more documents and return with PICK_HD2_SPRITES, so
              // split RAR parts can be selected together.
              if (index == 0) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
              } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
              }
              if (index != 0)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
              intent.addFlags(
                  Intent.FLAG_GRANT_READ_URI_PERMISSION
                      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
              int requestCode = index == 0 ? PICK_REMASTERED_FOLDER : PICK_HD2_SPRITES;
              try {
                startActivityForResult(intent, requestCode);
              } catch (ActivityNotFoundException error) {
                notice = "No file picker is available.";
                showHome();
              }
            })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private void importRemasteredGraphics(List<Uri> uris, boolean folder) {
    if (busy() || uris.isEmpty()) return;
    // The URIs are copied so the deferred start does not depend on the caller's list.
    List<Uri> input = new ArrayList<>(uris);
    Runnable start = () -> beginRemasteredImport140(input, folder);
    NativeSurface running = game;
    // As with a data move, a running game must agree before the import may replace files it uses.
    if (running == null) start.run();
    else
      running.checkDataMove(
          allowed -> {
            if (allowed) start.run();
            else {
              notice = "Return to the main menu before importing game data.";
              showHome();
            }
          });
  }

  private void beginRemasteredImport140(List<Uri> uris, boolean folder) {
    if (busy() || uris.isEmpty()) return;
    // The lease is taken first, so a competing operation makes this return before grants are
    // acquired or flags are set.
    GameDataOperation.Lease lease = GameDataOperation.begin("Preparing Remastered import…");
    if (lease == null) return;
    ImportDocuments.Grants grants = ImportDocuments.acquire(getContentResolver(), uris);
    // The cancel flag is reset for the new run, and the rebuilt busy screen then offers the cancel
    // button.
    remasteredCancelRequested = false;
    remasteredImportActive = true;
    showHome();
    io.execute(
        () -> {
          long[] publishedAt = {0};
          RemasteredPack.Progress progress =
              (message, done, total) -> {
                // Cancellation takes effect at the next progress call, which returns false to the
                // installer.
                if (remasteredCancelRequested) return false;
                long now = SystemClock.uptimeMillis();
                // Throttled to one update every 200 ms, with the final done == total call always
                // published. A total of 0 adds no percentage.
                if (now - publishedAt[0] >= 200 || done == total) {
                  publishedAt[0] = now;
                  GameDataOperation.update(
                      lease,
                      message
                          + (total > 0
                              ? " " + Math.min(100, done * 100 / total) + "%"
                              : ""));
                }
                return true;
              };
          // The extractor hands the native side absolute paths plus the running check, and the
          // companion prepares classic content from the same import using the mission file lists.
          RemasteredPack.Extractor extractor =
              (source, scratch, running) ->
                  NativeBridge.importRemasteredData(
                      source.getAbsolutePath(), scratch.getAbsolutePath(), running);
          RemasteredPack.Companion companion =
              (destination, running) ->
                  RemasteredClassic140.prepare(
                      destination,
                      gameDataDir(),
                      mission -> {
                        List<String> expected = new ArrayList<>();
                        try (BufferedReader reader =
                            new BufferedReader(
                                new InputStreamReader(
                                    getAssets().open("missions/" + mission + "-files.txt"),
                                    StandardCharsets.UTF_8))) {
                          String line;
                          while ((line = reader.readLine()) != null)
                            if (!line.trim().isEmpty()) expected.add(line.trim());
                        }
                        return expected;
                      },
                      running);
          String result;
          try {
            try {
              // A folder import reads only the first URI, which is the chosen tree; an archive
              // import combines every selected document into one source staged in the cache.
              result =
                  folder
                      ? RemasteredPack.install(
                              hd2SpriteRoot(),
                              RemasteredDocuments.source(getContentResolver(), uris.get(0)),
                              extractor,
                              root -> NativeBridge.validateHd2Sprites(root.getAbsolutePath()),
                              progress,
                              companion)
                          .summary()
                      : RemasteredPack.install(
                              hd2SpriteRoot(),
                              RemasteredPack.archiveSource(
                                  ImportDocuments.sources(getContentResolver(), uris),
                                  getCacheDir()),
                              extractor,
                              root -> NativeBridge.validateHd2Sprites(root.getAbsolutePath()),
                              progress,
                              companion)
                          .summary();
            } catch (IOException | RuntimeException error) {
              result = "Graphics import failed: " + error.getMessage();
            } catch (OutOfMemoryError error) {
              result = "Not enough memory to import graphics. Close other apps and try again.";
            }
          } catch (Throwable error) {
            // Release the read grants and the operation on any other failure
            // instead of leaving an immovable busy screen.
            grants.close();
            remasteredImportActive = false;
            GameDataOperation.finish(lease, "Import interrupted. Your previous graphics are unchanged.");
            throw error;
          }
          // The normal path releases the grants and the active flag and finishes the lease before
          // posting to the UI, so the rebuilt screen no longer counts as busy.
          grants.close();
          remasteredImportActive = false;
          GameDataOperation.finish(lease, result);
          final String message = result;
          runOnUiThread(
              () -> {
                if (isDestroyed()) return;
                notice = message;
                showHome();
              });
        });
  }

  // Called when the Remastered graphics cannot be loaded; the game falls back
  // to classic graphics.
  void hd2Unavailable() {
    // May be called from the native side on any thread, so all UI work is posted. The message goes
    // to the options screen if it is visible and to a long toast during play.
    runOnUiThread(
        () -> {
          if (isDestroyed()) return;
          notice =
              "Could not load Remastered graphics. Using classic graphics. "
                  + "Import the graphics again in App Options.";
          if (optionsVisible) showHome();
          else
            Toast.makeText(
                    this,
                    "Could not load Remastered graphics. Using classic graphics. " + "Import the graphics again in App Options.",
                    Toast.LENGTH_LONG)
                .show();
        });
  }

  // Called when GPU rendering cannot be used and the game falls back to CPU rendering.
  void rendererUnavailable(String message) {
    // A null or empty message falls back to the generic GPU text.
    runOnUiThread(
        () -> {
          if (isDestroyed()) return;
          notice =
              message == null || message.isEmpty()
                  ? "GPU rendering is unavailable on this device. Using CPU rendering."
                  : message;
          if (optionsVisible) showHome();
          else Toast.makeText(this, PortText.text(notice), Toast.LENGTH_LONG).show();
        });
  }

  private void pickData() {
    // Game files can be imported only while idle and with the storage available.
    if (busy() || !GameDataStorage.available(this)) return;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, PICK_DATA);
    } catch (Exception e) {
      notice = "No file picker is available: " + e.getMessage();
      showHome();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The Bluetooth prompts return the request code they were started with. For discoverability,
    // the system answers with the granted duration in seconds (for example 300), so any positive
    // result counts as accepted; enabling reports RESULT_OK.
    if (request == 48 || request == 49) {
      NativeNearby receiver = nearbyBluetoothRequest;
      nearbyBluetoothRequest = null;
      if (receiver != null)
        receiver.bluetoothResult(
            request == 49, request == 49 ? result > 0 : result == Activity.RESULT_OK);
      return;
    }
    if (request == PICK_HD2_SPRITES || request == PICK_REMASTERED_FOLDER) {
      if (result == Activity.RESULT_OK)
        importRemasteredGraphics(
            ImportDocuments.selected(data), request == PICK_REMASTERED_FOLDER);
      return;
    }
    if (request == IMPORT_REPLAY) {
      List<Uri> selected = ImportDocuments.selected(data);
      // Grants and the lease are taken on the UI thread. The worker imports replays into internal
      // files, reads replay info natively, and sends throttled progress to the game view that
      // started the import.
      if (result != Activity.RESULT_OK || selected.isEmpty() || busy()) return;
      GameDataOperation.Lease replayLease = GameDataOperation.begin("Importing replays…");
      if (replayLease == null) return;
      NativeSurface view = game;
      // Published so that onResume lets this view keep running while the import holds the busy
      // state.
      replayImportView = view;
      ImportDocuments.Grants grants = ImportDocuments.acquire(getContentResolver(), selected);
      io.execute(
          () -> {
            String message;
            try {
              try {
                message =
                    NativeReplayImport.run(
                            ImportDocuments.sources(getContentResolver(), selected),
                            getCacheDir(),
                            getFilesDir(),
                            bytes -> NativeBridge.replayInfo(bytes),
                            archiveProgress(replayLease, view))
                        .message();
              } catch (RuntimeException error) {
                message = "Replay import failed: " + error.getMessage();
              } catch (OutOfMemoryError error) {
                message = "Not enough memory to import replays. Close other apps and try again.";
              }
            } catch (Throwable error) {
              grants.close();
              replayImportView = null;
              GameDataOperation.finish(replayLease, "Replay import interrupted.");
              throw error;
            }
            grants.close();
            replayImportView = null;
            GameDataOperation.finish(replayLease, message);
            if (view != null) view.replayImported(message);
          });
      return;
    }
    if (request == PICK_REPLAY) {
      byte[] bytes = pendingReplay;
      NativeSurface view = pendingReplayView;
      long replayRequest = pendingReplayRequest;
      // The pending fields are cleared before checking the result, so a cancelled picker does not
      // keep the replay bytes.
      pendingReplay = null;
      pendingReplayView = null;
      if (result != Activity.RESULT_OK || data == null || data.getData() == null || bytes == null)
        return;
      Uri uri = data.getData();
      io.execute(
          () -> {
            // Mode "wt" truncates an existing document, so overwriting a longer file leaves no old
            // bytes at the end.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
              if (out == null) throw new IOException("Unable to open replay destination");
              out.write(bytes);
              if (view != null) view.replayExported(replayRequest, "Replay saved");
            } catch (Exception e) {
              if (view != null)
                view.replayExported(replayRequest, "Replay could not be saved: " + e.getMessage());
            }
          });
      return;
    }
    if (request == PICK_MAP) {
      if (result != Activity.RESULT_OK || data == null || busy()
          || !GameDataStorage.available(this)) return;
      List<Uri> uris = ImportDocuments.selected(data);
      if (uris.isEmpty()) return;
      GameDataOperation.Lease lease =
          GameDataOperation.begin("Reading selected maps...");
      if (lease == null) return;
      // A zero id means MapImportState would not start a job; the lease is then finished with an
      // empty message and nothing else happens.
      long associatedServer =
          MapImportState.begin(pendingMapMultiplayer, pendingMapExpansion);
      if (associatedServer == 0) {
        GameDataOperation.finish(lease, "");
        return;
      }
      ImportDocuments.Grants grants = ImportDocuments.acquire(getContentResolver(), uris);
      List<ArchiveImports.Source> sources =
          ImportDocuments.sources(getContentResolver(), uris);
      File cacheDir = getCacheDir();
      File root = gameDataDir();
      // The menu is shown and polling starts before the worker runs, so progress is visible from
      // the first snapshot.
      showMapImportMenu();
      watchMapImport();
      io.execute(
          () -> {
            try {
              MapImportTask.run(
                  associatedServer,
                  lease,
                  sources,
                  cacheDir,
                  root,
                  NativeMapCatalog113.validator(
                      file -> NativeBridge.mapScenario(file.getPath())));
            } finally {
              // Grants are released even if the task throws.
              grants.close();
            }
            runOnUiThread(
                () -> {
                  if (!isDestroyed()) showMapImportMenu();
                });
          });
      return;
    }
    // The remaining case is the game-file picker; it needs a successful pick, an idle app and
    // available storage.
    if (request != PICK_DATA || result != Activity.RESULT_OK || data == null || busy()
        || !GameDataStorage.available(this)) return;
    List<Uri> uris = ImportDocuments.selected(data);
    if (uris.isEmpty()) return;
    GameDataOperation.Lease lease = GameDataOperation.begin("Importing selected files…");
    if (lease == null) return;
    // Hold the read grants for the whole background import.
    ImportDocuments.Grants grants = ImportDocuments.acquire(getContentResolver(), uris);
    importing = true;
    notice = "Importing selected files…";
    showHome();
    io.execute(
        () -> {
          List<String> results = new ArrayList<>();
          String summary;
          try {
            try {
              ArchiveImports.Progress progress = archiveProgress(lease, null);
              // Each archive group is imported on its own, and a failure is recorded as that
              // group's line without stopping the rest. For example, two groups yield two lines
              // joined by a newline.
              for (ArchiveImports.Group group :
                  ArchiveImports.groups(ImportDocuments.sources(getContentResolver(), uris))) {
                try {
                  results.add(group.name + ": " + importContent(group, progress));
                } catch (IOException | RuntimeException e) {
                  results.add(group.name + ": " + e.getMessage());
                  log("Import: " + e.getMessage());
                }
              }
              summary = String.join("\n", results);
            } catch (IOException | RuntimeException e) {
              summary = "Import failed: " + e.getMessage();
            } catch (OutOfMemoryError e) {
              summary = "Not enough memory to import game data. Close other apps and try again.";
            }
          } catch (Throwable error) {
            grants.close();
            importing = false;
            GameDataOperation.finish(lease, "Import interrupted.");
            throw error;
          }
          grants.close();
          importing = false;
          GameDataOperation.finish(lease, summary);
          final String message = summary;
          runOnUiThread(
              () -> {
                if (isDestroyed()) return;
                notice = message;
                // Fresh imports may have left recovery work or changed the data language, so both
                // are rerun before the screen is rebuilt.
                recoverGameData();
                if (dataRecoveryIssue.isEmpty()) refreshLanguage();
                showHome();
              });
        });
  }

  /**
   * Shows the game view. A new game is created if none exists, an existing game goes back to its
   * title, and a game suspended for missing storage reopens its data first and resumes only after
   * that succeeds.
   */
  private void startTitle() {
    if (busy()) return;
    if (!ready()) {
      showHome();
      return;
    }
    optionsVisible = false;
    refreshDisplayArea();
    root.removeAllViews();
    // Decided before a new game could be created, so only a game that was already suspended goes
    // through the reopen path.
    boolean reopenStorage = storageSuspendedGame && game != null;
    if (game == null) game = new NativeSurface(this);
    else if (!reopenStorage) game.title();
    root.addView(game, new FrameLayout.LayoutParams(-1, -1));
    if (reopenStorage) {
      NativeSurface current = game;
      current.reopenStorage(
          () -> {
            if (isDestroyed() || game != current) return;
            if (!GameDataStorage.available(this)) {
              showStorageUnavailable();
              return;
            }
            storageSuspendedGame = false;
            // Resume only when this activity is in the foreground and the
            // options screen is closed.
            if (activityResumed && !optionsVisible) game.resume();
          },
          reason -> {
            if (isDestroyed() || game != current) return;
            notice = "Unable to reopen game data: " + reason;
            showHome();
          });
    } else {
      storageSuspendedGame = false;
      game.resume();
    }
    game.requestFocus();
  }

  private void stopGame() {
    // The game is only suspended, not shut down, so returning from the options screen continues
    // the same game.
    if (game != null) game.suspend();
    optionsVisible = true;
    refreshDisplayArea();
  }

  void requestAppOptions() {
    showHome();
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    // Physical input reaches the game only while it is on screen: mouse-style motion is tried
    // before gamepad motion, and gamepad keys before keyboard keys.
    if (!optionsVisible && game != null) {
      if (game.handleDesktopMotion(event)) return true;
      if (game.handleGamepadMotion(event)) return true;
    }
    return super.dispatchGenericMotionEvent(event);
  }

  // Route physical keyboards and gamepads to the game before the view hierarchy.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (!optionsVisible && game != null) {
      if (game.handleGamepadKey(event)) return true;
      if (game.handleDesktopKey(event)) return true;
    }
    return super.dispatchKeyEvent(event);
  }

  // Release held physical input when a device is removed or the window loses focus.
  private void resetPhysicalInput() {
    if (game == null) return;
    game.interruptInput136();
  }

  private void watchInputDevices(boolean wanted) {
    // Registering or unregistering twice is ignored because of the stored flag.
    if (inputManager == null || inputDevicesRegistered == wanted) return;
    if (wanted) inputManager.registerInputDeviceListener(inputDevices, null);
    else inputManager.unregisterInputDeviceListener(inputDevices);
    inputDevicesRegistered = wanted;
  }

  void requestExit() {
    finish();
  }

  void requestDiagnostics() {
    showDiagnostics();
  }

  // Shut the native engine down and return to the options screen with the failure message.
  void nativeFailure(String message) {
    // A game that fails after onDestroy has already been shut down there.
    if (isDestroyed()) return;
    // The game reference is dropped so the next startTitle builds a fresh game view.
    if (game != null) {
      game.shutdown();
      game = null;
    }
    notice = message;
    showHome();
  }

  void pickReplay() {
    if (busy()) return;
    // Opens a multi-select document picker; the result arrives as IMPORT_REPLAY.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(
        Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, IMPORT_REPLAY);
    } catch (ActivityNotFoundException e) {
      if (game != null) game.replayImported("No file picker is available.");
    }
  }

  void recordReplay(byte[] replay, NativeSurface view, long request) {
    if (replay == null) return;
    io.execute(
        () -> {
          String message;
          try {
            // The first line of the decoded replay info is split on tabs, and field 3 becomes the
            // name prefix, followed by the time in the pattern yyyy-MM-dd HH-mm. A line with fewer
            // than four fields uses "Replay"; the -1 limit keeps trailing empty fields, so an
            // empty fourth field gives an empty prefix.
            String info = GameLanguage.decode(NativeBridge.replayInfo(replay));
            String[] fields = info.split("\\n")[0].split("\\t", -1);
            String prefix = fields.length > 3 ? fields[3] : "Replay";
            new NativeReplays(getFilesDir())
                .save(
                    replay,
                    prefix
                        + " "
                        + new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ROOT)
                            .format(new Date()));
            message = "Replay saved";
          } catch (Exception e) {
            message = "Replay could not be saved: " + e.getMessage();
          }
          if (view != null) view.replayRecorded(request, message);
        });
  }

  void saveReplay(byte[] replay, NativeSurface owner, long request) {
    if (replay == null) return;
    pendingReplay = replay;
    pendingReplayView = owner;
    pendingReplayRequest = request;
    // The suggested file name includes the current time in milliseconds; the bytes are written
    // when the picker returns with PICK_REPLAY.
    startActivityForResult(
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/octet-stream")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra("android.intent.extra.TITLE", "StarDroid-" + System.currentTimeMillis() + ".rep"),
        PICK_REPLAY);
  }

  void pickNativeMap() {
    pickNativeMap(false, true);
  }

  void pickNativeMap(boolean multiplayer, boolean expansion) {
    // Refuses while another operation or another map import is active, or while the storage is
    // missing.
    if (busy() || MapImportState.snapshot() != null || !GameDataStorage.available(this)) return;
    pendingMapMultiplayer = multiplayer;
    pendingMapExpansion = expansion;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, PICK_MAP);
    } catch (Exception e) {
      // With no picker available, a map import job is started and finished at once with the error,
      // so the menu can show it like any other result.
      long job = MapImportState.begin(multiplayer, expansion);
      MapImportState.finish(job, null, "No file picker is available.", 0);
      showMapImportMenu();
      watchMapImport();
    }
  }

  private void watchMapImport() {
    root.removeCallbacks(mapImportRefresh);
    if (MapImportState.snapshot() != null) root.postDelayed(mapImportRefresh, 250);
  }

  private void showMapImportMenu() {
    MapImportState.Snapshot snapshot = MapImportState.snapshot();
    if (snapshot == null || isDestroyed()) return;
    if (!GameDataStorage.available(this)) {
      showStorageUnavailable();
      return;
    }
    if (game == null) game = new NativeSurface(this);
    // The view is rebuilt only when coming from the options screen or when the game view is not
    // attached to root; otherwise only the snapshot is pushed.
    boolean enter = optionsVisible || game.getParent() != root;
    if (enter) {
      // The map import menu replaces the options screen, so stop watching
      // the data operation from there.
      root.removeCallbacks(operationRefresh);
      waitingForDataOperation = false;
      optionsVisible = false;
      refreshDisplayArea();
      root.removeAllViews();
      root.addView(game, new FrameLayout.LayoutParams(-1, -1));
    }
    game.mapImportChanged(snapshot);
    if (activityResumed && enter) game.resume();
    if (enter) game.requestFocus();
  }

  /**
   * Builds the device, engine, storage and archive-size report, then appends the log lines read
   * under the same lock that log uses.
   */
  private String diagnostics() {
    StringBuilder b = new StringBuilder();
    b.append("StarDroid 1.8.1 Native (143)\n");
    b.append(Build.MANUFACTURER)
        .append(' ')
        .append(Build.MODEL)
        .append(" · Android ")
        .append(Build.VERSION.RELEASE)
        .append(" / API ")
        .append(Build.VERSION.SDK_INT)
        .append('\n');
    b.append(game == null ? "Native engine not started" : game.diagnostics()).append('\n');
    b.append(AppDiagnostics.summary(this));
    b.append("Game data storage: ").append(gameDataDir()).append("; available=")
        .append(GameDataStorage.available(this)).append('\n');
    for (String name : MPQS) b.append(name).append(": ").append(new File(dataDir(), name).length()).append(" bytes\n");
    synchronized (this) {
      for (String line : logs) b.append(line).append('\n');
    }
    b.append("\nPut together by PortBuilder.\n");
    b.append("WelviTec contributors; sample-dev/welvitec.\n");
    b.append("Smacker decoding: libsmacker, LGPL 2.1+.\n");
    b.append("Weave: Jordan Sample, CC BY 4.0.\n");
    b.append("Original game data is imported locally and is not bundled.\n");
    return b.toString();
  }

  private void showDiagnostics() {
    final TextView body = new TextView(this);
    body.setText(diagnostics());
    if (game != null) game.requestDiagnosticsRefresh136();
    body.setTextSize(12);
    body.setPadding(dp(16), dp(12), dp(16), dp(12));
    body.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(body);
    final android.app.AlertDialog dialog =
        new android.app.AlertDialog.Builder(this)
            .setTitle(PortText.text("Diagnostics / credits"))
            .setView(scroll)
            .setPositiveButton(
                PortText.text("Copy"),
                (d, w) -> {
                  ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                  manager.setPrimaryClip(ClipData.newPlainText("StarDroid diagnostics", body.getText()));
                  Toast.makeText(this, PortText.text("Diagnostics copied"), Toast.LENGTH_SHORT).show();
                })
            .setNegativeButton(PortText.text("Close"), null)
            .create();
    // Refreshes the text once a second, asking the game to refresh its figures each time, until
    // the dialog is no longer showing or the activity is destroyed.
    Runnable refresh =
        new Runnable() {
          public void run() {
            if (!dialog.isShowing() || isDestroyed()) return;
            if (game != null) game.requestDiagnosticsRefresh136();
            body.setText(diagnostics());
            body.postDelayed(this, 1000);
          }
        };
    dialog.setOnDismissListener(d -> body.removeCallbacks(refresh));
    dialog.show();
    // After the immediate refresh above, poll only while the modal is visible
    // and stop unconditionally when its lifecycle removes the observer.
    body.postDelayed(refresh, 150);
  }

  @Override
  public void onBackPressed() {
    // While the game is shown, it handles Back itself.
    if (!optionsVisible && game != null) {
      game.back();
      return;
    }
    if (busy()) return;
    if (ready()) {
      startTitle();
      return;
    }
    super.onBackPressed();
  }

  private void fullscreen() {
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      // API 30 and newer use the ALWAYS cutout mode and API 28–29 use SHORT_EDGES. System bars are
      // hidden, and a swipe shows them only briefly.
      attributes.layoutInDisplayCutoutMode =
          Build.VERSION.SDK_INT >= 30
              ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
              : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attributes);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      android.view.WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  // Change the cutout mode and re-dispatch insets together. A viewport setting
  // must not wait for the next rotation/resume before becoming true.
  void refreshDisplayArea() {
    // Reapplying insets reruns the root's listener, so padding follows the new cutout choice at
    // once.
    fullscreen();
    if (root != null) root.requestApplyInsets();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Regaining focus restores full screen, since system bars may have been shown; losing it
    // releases held input.
    if (focused) fullscreen();
    else resetPhysicalInput();
  }

  @Override
  protected void onPause() {
    // Marked as not resumed first, so callbacks already scheduled (map import and storage reopen)
    // will not resume the game while paused.
    activityResumed = false;
    root.removeCallbacks(mapImportRefresh);
    watchInputDevices(false);
    AppDiagnostics.foreground(false);
    if (game != null) game.suspend();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityResumed = true;
    watchInputDevices(true);
    AppDiagnostics.foreground(true);
    // An unfinished map import reopens its menu. During another operation only the replay-import
    // view may run, and anything else shows the options screen. Missing storage shows the
    // unavailable notice. A visible game that is not waiting on storage resumes.
    if (MapImportState.snapshot() != null && ready()) {
      showMapImportMenu();
      watchMapImport();
      if (game != null && !optionsVisible) game.resume();
    } else if (busy()) {
      // During an operation only the replay-import view may keep running.
      if (game != null && game == replayImportView && !optionsVisible) game.resume();
      else showHome();
    } else if (!GameDataStorage.available(this)) {
      showStorageUnavailable();
    } else if (game != null && !optionsVisible && !storageSuspendedGame) {
      game.resume();
    } else if (optionsVisible) {
      showHome();
    }
    fullscreen();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Persist the map import mode chosen before the picker opened.
    outState.putBoolean("map-import-multiplayer", pendingMapMultiplayer);
    outState.putBoolean("map-import-expansion", pendingMapExpansion);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    watchInputDevices(false);
    // The storage receiver and both polling chains are removed, the game is shut down, and the
    // executor stops taking new work; tasks already queued still run.
    unregisterReceiver(storageReceiver);
    root.removeCallbacks(operationRefresh);
    root.removeCallbacks(mapImportRefresh);
    if (game != null) game.shutdown();
    io.shutdown();
    super.onDestroy();
  }

  @Override
  public void onTrimMemory(int level) {
    AppDiagnostics.memoryPressure(level);
    // Graphics memory is released only at TRIM_MEMORY_RUNNING_LOW or higher; every level is still
    // recorded.
    if (game != null && level >= TRIM_MEMORY_RUNNING_LOW)
      game.trimGraphicsMemory133();
    super.onTrimMemory(level);
  }

  @Override
  public void onLowMemory() {
    // Treated as the most severe trim level for diagnostics, and graphics memory is always
    // released.
    AppDiagnostics.memoryPressure(TRIM_MEMORY_COMPLETE);
    if (game != null) game.trimGraphicsMemory133();
    super.onLowMemory();
  }
}
