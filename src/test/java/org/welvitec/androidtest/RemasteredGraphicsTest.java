/*
 * Drives the graphics import from start to finish through MainActivity under Robolectric. Each
 * test builds a small installation tree in a temporary folder and imports it by clicking the App
 * Options button, choosing the dialog's first item, and answering the folder-tree request with a
 * tree URI served by Launcher.Documents. The import runs off the main thread, so finish waits for
 * GameDataOperation to go idle and then advances the main looper so the screen's poll can show the
 * result. Assertions read the visible TextViews, keyed by their text through StartTest.collect,
 * and check Hd2SpritePack's current generation and enabled flag under the activity's sprite root.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Import Remastered graphics from a folder, cancel it, and the Graphics choices. */
@RunWith(RobolectricTestRunner.class)
public class RemasteredGraphicsTest {
    /**
     * The provider is registered under this authority in setup, and pickFolder builds its tree
     * URIs with it, so the two must stay equal.
     */
    private static final String AUTHORITY = "org.welvitec.androidtest.launcher";
    /**
     * Each test gets a fresh root that is removed afterwards, so one test's installation or pack
     * never reaches the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File installation;

    /** A hand-made installation: .build.info, and Data laid out as the graphics tree. */
    @Before public void handMadeInstallation() throws Exception {
        // The provider must exist before any picked URI under AUTHORITY is resolved by the import.
        Robolectric.buildContentProvider(Launcher.Documents.class).create(AUTHORITY);
        installation = folder.newFolder("StarCraft");
        // The import insists on this file at the top of the chosen folder; the test that picks
        // Data instead of its parent shows the refusal.
        write(".build.info", "Branch!STRING:0|Version!STRING:0\nus|1.23.10\n");
        // Three sprite files, which the results later report as "3 sprite animation types".
        for (String sprite : new String[] {"main_001.anim", "main_002.anim", "main_003.anim"})
            write("Data/" + sprite, "ANIM");
        // These entries fill out the Data tree; the result still reports that no classic game
        // content was found.
        write("Data/sd/tileset/platform.spk", "SPK");
        write("Data/locale-info149.json", "{\"schema\":149}");
    }

    /**
     * A skin manifest that lists no images makes the import report that skin pack as incomplete,
     * while the remastered graphics still install and stay selected.
     */
    @Test public void folderImportInstallsANewGenerationThatTheGraphicsSectionShows() throws Exception {
        // A Carbot pack whose manifest lists no images.
        write("Data/hd2/anim/carbot/skin.json", "{}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        importFolder(activity, installation);
        // The generation is the folder now in use; its name starts with pack-, and the sprites sit
        // directly inside it rather than under Data.
        File generation = Hd2SpritePack.current(activity.hd2SpriteRoot());
        assertTrue(generation.getName().startsWith("pack-"));
        assertTrue(new File(generation, "main_003.anim").isFile());
        // A successful import also switches the remastered graphics on.
        assertTrue(Hd2SpritePack.enabled(activity.hd2SpriteRoot()));
        // The TextViews are keyed by their exact text, so each check below is a match on a whole
        // line.
        Map<String, TextView> shown = shown(activity);
        // The import's own result: what it installed, the Carbot line and the classic content.
        assertTrue(shown.containsKey("Remastered graphics installed. 3 sprite animation types.\n"
                + "Carbot data was found but is incomplete or unsupported. Remastered graphics remain available.\n"
                + "This graphics archive contains no classic game content."));
        // The Graphics section appears only once a pack exists; its Remastered choice is checked,
        // and Installed content repeats the sprite count.
        assertTrue(shown.containsKey("Remastered graphics"));
        assertTrue(((RadioButton) shown.get("Remastered")).isChecked());
        assertTrue(shown.containsKey("✓ Remastered graphics · 3 sprite animation types"));
    }

    /**
     * "ANIM" is 4 bytes, and repeated 86 times it gives the 344 bytes each skin image needs; all
     * three images must be present for the skin line to appear.
     */
    @Test public void structureSkinsOfTheImportedGraphicsShowInInstalledContent() throws Exception {
        // The Korhal Command Center's three images, each of the 344 bytes a skin sprite needs.
        for (String image : new String[] {"063", "276", "277"})
            write("Data/hd2/anim/presale/main_" + image + ".anim", "ANIM".repeat(86));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        importFolder(activity, installation);
        assertTrue(shown(activity).containsKey("✓ Structure skins · Korhal Command Center"));
    }

    @Test public void aCancelledImportLeavesThePreviousGenerationInUse() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first import must finish so that a generation exists to compare against after the
        // cancelled one.
        importFolder(activity, installation);
        File previous = Hd2SpritePack.current(activity.hd2SpriteRoot());
        // Holding the pack lock keeps the second import from its first step until it is cancelled.
        synchronized (Hd2SpritePack.class) {
            // pickFolder returns without waiting, so the cancel button can be clicked while the
            // second import is still blocked on the lock.
            pickFolder(activity, installation);
            click(activity, "Cancel import");
        }
        // Once the lock is released the import can run, sees the cancel and stops; finish then
        // waits for the operation to clear and shows its message.
        finish(activity);
        assertEquals(previous, Hd2SpritePack.current(activity.hd2SpriteRoot()));
        assertTrue(shown(activity).containsKey(
                "Graphics import failed: Import cancelled. Your previous graphics are unchanged."));
    }

    /**
     * Picking Data instead of the folder above it must install nothing and explain which folder to
     * choose.
     */
    @Test public void aFolderWithoutBuildInfoGivesTheCodesOwnMessage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        importFolder(activity, new File(installation, "Data"));
        // No generation was ever installed, so current has nothing to return.
        assertNull(Hd2SpritePack.current(activity.hd2SpriteRoot()));
        assertTrue(shown(activity).containsKey("Graphics import failed: Select the StarCraft folder "
                + "containing Data and .build.info. If you selected Data, go back one folder."));
        // The Remastered choice is shown only when a pack is installed.
        assertFalse(shown(activity).containsKey("Remastered"));
    }

    @Test public void graphicsAndRendererChoicesAreStoredAndReachTheRunningGameView() throws Exception {
        ActivityController<MainActivity> options = Robolectric.buildActivity(MainActivity.class).setup();
        importFolder(options.get(), installation);
        // The options activity is torn down so that a new one starts with both the pack and the
        // game files present.
        options.pause().stop().destroy();
        // Three zero-filled files under files/mpq make the game files present, so the next
        // activity creates its game view, which is checked to be non-null below.
        File mpq = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq");
        mpq.mkdirs();
        for (String name : new String[] {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"})
            Files.write(new File(mpq, name).toPath(), new byte[32]);
        // With the Choreographer paused, no frame callbacks run during the test.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller;
        NativeSurface game;
        // The class lock keeps the game view's renderer loop from starting (it needs the game's
        // assets); the test runs the tasks queued for that loop in its place.
        synchronized (NativeSurface.class) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            game = ReflectionHelpers.getField(activity, "game");
            assertNotNull(game);
            // Opens App Options over the running game so that the Graphics choices can be clicked.
            activity.requestAppOptions();
            File generation = Hd2SpritePack.current(activity.hd2SpriteRoot());
            Queue<Runnable> tasks = ReflectionHelpers.getField(game, "tasks");
            // Tasks queued while the view started are dropped, so only those posted by the clicks
            // below are run.
            tasks.clear();
            // Choosing Classic turns the pack off at once; the game view sees the change only
            // after its queued tasks run, which leaves its directory empty.
            click(activity, "Classic");
            assertFalse(Hd2SpritePack.enabled(activity.hd2SpriteRoot()));
            for (Runnable task; (task = tasks.poll()) != null;) task.run();
            assertEquals("", ReflectionHelpers.getField(game, "activeHd2Directory"));
            // Choosing Remastered and then GPU turns the pack back on and stores the GPU mode in
            // the native-settings preferences.
            click(activity, "Remastered");
            click(activity, "GPU");
            assertTrue(Hd2SpritePack.enabled(activity.hd2SpriteRoot()));
            assertEquals(RendererSettings.GPU, RendererSettings.read(
                    activity.getSharedPreferences("native-settings", Activity.MODE_PRIVATE)));
            // After the queued tasks run, the game view holds the generation's absolute path and
            // the GPU renderer mode.
            for (Runnable task; (task = tasks.poll()) != null;) task.run();
            assertEquals(generation.getAbsolutePath(), ReflectionHelpers.getField(game, "activeHd2Directory"));
            assertEquals(RendererSettings.GPU, (int) ReflectionHelpers.getField(game, "rendererMode"));
        }
        // The activity is destroyed only after the lock is released, so the loop can start and
        // then see the shutdown.
        controller.pause().stop().destroy();
        // The loop, which starts once the lock is free, ends before the next test's engine shadows.
        game.awaitShutdown();
    }

    /**
     * Paths are relative to the installation folder, and missing parent folders are created, so
     * this must not run before the installation folder exists.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(installation, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Imports through App Options' button and dialog, answering the folder request. */
    private static void importFolder(MainActivity activity, File chosen) throws Exception {
        // finish is what waits for the import; pickFolder only starts it.
        pickFolder(activity, chosen);
        finish(activity);
    }

    /**
     * The first item of the dialog that the button opens is expected to start an
     * ACTION_OPEN_DOCUMENT_TREE request, and the assert fails the test if it does not.
     */
    private static void pickFolder(MainActivity activity, File chosen) {
        click(activity, "Import Remastered graphics");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The tree document id is the folder's file path, which Launcher.Documents resolves; read
        // and persistable grants go with it, as a picker would give them.
        Intent answer = new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, chosen.getPath()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Idling runs the main-thread work posted by the result; the import itself keeps running
        // on its own thread.
        shadowOf(getMainLooper()).idle();
    }

    private static void finish(MainActivity activity) throws InterruptedException {
        // Waits at most 1000 × 10 ms, about 10 seconds, for the operation to end.
        for (int wait = 0; wait < 1000 && GameDataOperation.busy(); wait++) Thread.sleep(10);
        // The screen's own poll of the operation shows its result.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Fails the test if the operation is still busy after the wait and the looper second.
        assertFalse(GameDataOperation.busy());
    }

    private static void click(MainActivity activity, String text) {
        TextView view = shown(activity).get(text);
        // The text is passed as the failure message, so a missing label names itself.
        assertNotNull(text, view);
        view.performClick();
        // Runs the work the click posts before the caller checks its effects.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * LinkedHashMap keeps the order of the view walk, which callers rely on for the first label
     * shown.
     */
    private static Map<String, TextView> shown(MainActivity activity) {
        Map<String, TextView> shown = new LinkedHashMap<>();
        StartTest.collect(activity.getWindow().getDecorView(), shown);
        return shown;
    }
}
