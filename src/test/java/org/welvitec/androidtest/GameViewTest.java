package org.welvitec.androidtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The game view's jobs on the engine stand-in. Its menus are drawn from the game's own art, which
 * the stand-in lacks, so it shows the plain fallback screens; the host gives the view a drawing
 * surface, taps reach its buttons in the 640x480 logical space (scaled by 2), and screens that only
 * the game's art draws are opened through NativeSurface's own methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameViewTest.HostSurfaceView.class)
public class GameViewTest {
    private static final String[] CORE = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
    ActivityController<MainActivity> controller;
    NativeSurface view;

    /** The host's part: Robolectric's SurfaceView shadow with a holder that has a real Surface. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override public Surface getSurface() {
                return surface;
            }
        };

        @Implementation protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    @Before
    public void coreFiles() throws Exception {
        // Robolectric calls no @Resetter of a shadow that robolectric.properties names.
        ShadowNativeBridge.reset();
        File mpq = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq");
        mpq.mkdirs();
        for (String name : CORE) {
            byte[] bytes = new byte[32];
            System.arraycopy(new byte[] {'M', 'P', 'Q', 0x1a}, 0, bytes, 0, 4);
            Files.write(new File(mpq, name).toPath(), bytes);
        }
        // Vsync comes only from frames(), so the view's frame callbacks don't spin the looper.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (view != null) {
            view.awaitShutdown();
            shadowOf(view).getFakeSurfaceHolder().getSurface().release();
        }
        ShadowNativeBridge.reset();
        GameLocales149.clear();
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = (NativeSurface) ((ViewGroup) ((ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(1, 1280, 960);
        frames(2);
    }

    /** Runs on the game view's renderer thread and waits for it. */
    void on(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = {null};
        view.enqueue(() -> {
            try {
                task.run();
            } catch (Throwable error) {
                failure[0] = error;
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method method : NativeSurface.class.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            Object[] result = {null};
            on(() -> {
                try {
                    result[0] = method.invoke(view, args);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            });
            return result[0];
        }
        throw new NoSuchMethodException(name);
    }

    Object field(String name) throws Exception {
        Field field = NativeSurface.class.getDeclaredField(name);
        field.setAccessible(true);
        Object[] value = {null};
        on(() -> {
            try {
                value[0] = field.get(view);
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        });
        return value[0];
    }

    /** Runs the main looper for 20 ms of vsync: the UI thread's work and the view's frames. */
    private static void vsync() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the renderer draw and tick the given number of frames. */
    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            long drawn = (long) field("renderedFrames");
            vsync();
            for (int wait = 0; wait < 500 && (long) field("renderedFrames") == drawn; wait++) Thread.sleep(2);
        }
    }

    /** Taps the point of the 640x480 logical screen that the last frame drew. */
    private void tap(float x, float y) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x * 2, y * 2, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x * 2, y * 2, 0));
        on(() -> {});
        vsync();
    }

    SharedPreferences settings() {
        return controller.get().getSharedPreferences("native-settings", 0);
    }

    private static byte[] scenario(int version) {
        return new byte[] {'V', 'E', 'R', ' ', 2, 0, 0, 0, (byte) version, 0};
    }

    /** Installs a mission the way an import does: its entry in a campaign archive, exported. */
    private void installMission(String id, byte[] scenario) throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File chk = new File(cache, id + ".chk"), archive = new File(cache, id + ".mpq");
        Files.write(chk.toPath(), scenario);
        String name = CampaignCatalog.prefix(id) + "staredit\\scenario.chk";
        InstallationArchive140.write(archive, Map.of(name, chk), (message, done, total) -> true);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (FileChannel channel = FileChannel.open(archive.toPath())) {
            MissionBundle.export(channel, List.of(name), name, bundle, message -> {});
        }
        CampaignData.copy(new ByteArrayInputStream(bundle.toByteArray()), new File(
                RuntimeEnvironment.getApplication().getFilesDir(), CampaignData.filename(id)));
    }

    /** Hands the engine placeholders of the art that the game's HUD and menu are built from. */
    private static void handArt() {
        byte[] image = new byte[128 + 640 * 480 + 769];
        image[0] = 10;
        image[3] = 8;
        image[8] = (byte) 0x7f;
        image[9] = 2;
        image[10] = (byte) 0xdf;
        image[11] = 1;
        image[65] = 1;
        image[66] = (byte) 0x80;
        image[67] = 2;
        // The palette is plain grey.
        Arrays.fill(image, image.length - 768, image.length, (byte) 0x80);
        byte[] dialog = new byte[172];
        dialog[66] = 86;
        dialog[86 + 12] = 100;
        dialog[86 + 14] = 20;
        for (String name : new String[] {"game/console.pcx", "game/conover.pcx", "game/pbrempt.pcx",
                "game/pbrfull.pcx", "game/tfontgam.pcx", ""})
            ShadowNativeBridge.members.put(name, image);
        for (String name : new String[] {"rez/statbtn.bin", "rez/statdata.bin", "rez/gamemenu.bin"})
            ShadowNativeBridge.members.put(name, dialog);
    }

    /** Starts Terran mission 1 from the campaign's mission list and plays on from its briefing. */
    void playFirstMission() throws Exception {
        installMission("terran01", scenario(205));
        handArt();
        start();
        call("missionList", 1);
        frames(1);
        // The list's second row: the tutorial comes first and is not installed.
        tap(300, 158);
        assertEquals("briefing", field("page"));
        frames(1);
        tap(320, 400);
        frames(1);
        assertEquals("game", field("page"));
        assertEquals("tips", field("modal"));
        tap(196, 262);
        frames(1);
        assertEquals("", field("modal"));
    }

    static boolean sent(int... command) {
        for (int[] each : ShadowNativeBridge.commands) if (Arrays.equals(each, command)) return true;
        return false;
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void opensFromMainActivityAndDrawsItsTitleOnTheHostSurface() throws Exception {
        start();
        assertTrue((long) field("renderedFrames") >= 2);
        // Without the game's title art the title is the main menu.
        assertEquals("main", field("page"));
        assertEquals("", field("modal"));
        for (int slot = 0; slot < 3; slot++)
            assertTrue(ShadowNativeBridge.archives.get(slot).endsWith(CORE[slot]));
    }

    @Test
    public void aFailureOfTheRendererLoopReachesAppOptionsWithItsMessage() throws Exception {
        // Holding the class lock keeps the loop from opening the core files until one is gone.
        synchronized (NativeSurface.class) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            view = (NativeSurface) ((ViewGroup) ((ViewGroup) controller.get()
                    .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq/BROODAT.MPQ").delete();
        }
        view.awaitShutdown();
        vsync();
        View content = controller.get().findViewById(android.R.id.content);
        assertTrue(text(content).contains("Cannot open"));
        assertTrue(text(content).contains("BROODAT.MPQ"));
    }

    @Test
    public void aPlayerIdMadeInTheRegistryIsSavedAndSelected() throws Exception {
        start();
        // Single Player, then the original game: the main menu's own choice.
        call("chooseGame", 0);
        frames(1);
        assertEquals("registry", field("page"));
        tap(215, 376);
        assertEquals("profile-new", field("modal"));
        InputMethodManager input = controller.get().getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(input).isSoftInputVisible());
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Ada", 1);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        on(() -> {});
        assertEquals("", field("modal"));
        assertEquals("Ada", settings().getString("profile", ""));
        assertTrue(settings().getString("profiles", "").contains("\"Ada\""));
        CampaignProgress progress = new CampaignProgress(settings().getString(CampaignProgress.KEY, ""),
                Arrays.asList("Player", "Ada"));
        assertFalse(progress.playerId("Ada").isEmpty());
    }

    @Test
    public void theSoftKeyboardUndoesItsLastEditOfAPlayerId() throws Exception {
        start();
        call("chooseGame", 0);
        frames(1);
        tap(215, 376);
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Ada", 1);
        keyboard.commitText("x", 1);
        assertTrue(keyboard.performContextMenuAction(android.R.id.undo));
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        on(() -> {});
        assertEquals("Ada", settings().getString("profile", ""));
    }

    @Test
    public void aMissionStartedFromTheListRunsAndItsVictoryAdvancesTheCampaign() throws Exception {
        installMission("terran02", scenario(206));
        playFirstMission();
        assertArrayEquals(scenario(205), NativeBridge.chk());
        // The engine reports the victory that the Cheats menu's "Force victory" asks for.
        on(() -> NativeBridge.command(13, 1, 0, 0, 0));
        frames(1);
        assertEquals("outcome", field("modal"));
        CampaignProgress progress = new CampaignProgress(settings().getString(CampaignProgress.KEY, ""),
                Collections.singletonList("Player"));
        assertTrue(progress.completed("Player", "terran01"));
        // The results' Continue: the next mission opens in the engine with its briefing.
        call("nextMission");
        assertEquals("briefing", field("page"));
        assertArrayEquals(scenario(206), NativeBridge.chk());
    }

    @Test
    public void aSavedSlotLoadsBackIntoTheEngine() throws Exception {
        playFirstMission();
        on(() -> { for (int i = 0; i < 3; i++) NativeBridge.step(); });
        call("openSaves", true);
        frames(1);
        tap(320, 105);
        assertEquals("save-done", field("modal"));
        frames(1);
        tap(320, 404);
        on(() -> { for (int i = 0; i < 4; i++) NativeBridge.step(); });
        call("openSaves", false);
        frames(1);
        tap(320, 105);
        assertEquals("save-confirm", field("modal"));
        frames(1);
        tap(216, 358);
        assertEquals(3, NativeBridge.value(8, 0));
        assertEquals("game", field("page"));
        assertEquals("Game loaded", field("hint"));
        assertEquals("Wasteland", new NativeSaves(RuntimeEnvironment.getApplication().getFilesDir())
                .info(0).getString("name"));
    }

    /** An imported generation, kept in classic graphics, with German game text, a story and history. */
    private static void installGerman() throws Exception {
        File graphics = GraphicsStorage207.destination(RuntimeEnvironment.getApplication().getFilesDir());
        File pack = new File(graphics, "pack-a"), rez = new File(pack, "locales/dede/assets/rez");
        rez.mkdirs();
        Files.write(new File(pack, "main_000.anim").toPath(), new byte[8]);
        Files.write(new File(pack, "locale-info149.json").toPath(), "{\"schema\":149,\"preferredText\":\"de\"}".getBytes());
        Files.write(new File(rez, "stat_txt.json").toPath(), "[{\"Key\":\"FIRST_UNIT_STRING\",\"Value\":\"Marine\"}]".getBytes());
        Files.write(new File(rez, "estt01_hd.txt").toPath(), "<PAGE>Hallo</PAGE>".getBytes());
        Files.write(new File(rez, "gluhist.json").toPath(), "[{\"Key\":\"histTERRAN_1\",\"Value\":\"Ödland\"}]".getBytes("UTF-8"));
        Hd2SpritePack.select(graphics, pack, false);
    }

    @Test
    public void theImportedLocalesAreSettledForTheGameAndTheEngine() throws Exception {
        installGerman();
        start();
        assertArrayEquals(new String[] {"dede"}, GameLocales149.mediaLocales());
        // The menu overlay, sprites, sound effects and fonts.
        assertArrayEquals(new String[][] {{"dede"}, {"dede"}, {"dede"}, {"dede"}}, ShadowNativeBridge.contentLanguages);
    }

    @Test
    public void theMissionHistoryShowsTheInstalledLocalesTitle() throws Exception {
        installGerman();
        start();
        call("missionList", 1);
        Object wasteland = ((List<?>) field("visibleMissions")).get(1);
        assertEquals("1. Ödland", call("historyLabel", wasteland));
    }

    @Test
    public void aRoomsChatLineShowsWithTheMessagesOfAMeleeGame() throws Exception {
        handArt();
        start();
        // Brood War, which the bundled melee map needs, then a custom game on it.
        call("chooseGame", 1);
        call("startSkirmish", 1, null);
        frames(1);
        assertEquals("game", field("page"));
        call("openNearby", false);
        Field engine = RoomMatch.class.getDeclaredField("engine");
        engine.setAccessible(true);
        RoomMatch.Engine room = (RoomMatch.Engine) engine.get(field("nearby"));
        // What the room calls for a player's line during the game.
        on(() -> room.gameChat203(1, "", "Bob", "glhf"));
        frames(1);
        assertEquals("Bob: glhf", call("gameMessages203"));
    }

    @Test
    public void aKeyAndATouchReachTheEngineAsTheirCommands() throws Exception {
        playFirstMission();
        tap(300, 200);
        // A tap on the battlefield selects there.
        assertTrue(sent(4, 300, 200, 0, 0));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            controller.get().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_A, 0, 0, -1,
                    0, 0, InputDevice.SOURCE_KEYBOARD));
        on(() -> {});
        // A key goes to the game with its character and its HID usage.
        assertTrue(sent(32, 1, 'a', 4, 0));
        assertTrue(sent(32, 0, 'a', 4, 0));
    }
}
