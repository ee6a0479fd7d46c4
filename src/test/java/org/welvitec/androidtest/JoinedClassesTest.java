/*
 * Runs classes joined into the game view through the view itself, using a GameViewTest instance as
 * a helper for setup, teardown, starting the activity, renderer-thread calls and reflective field
 * reads. Each test builds its input files, starts MainActivity through game.start() or
 * game.playFirstMission(), and drives the view by reflective calls, key events or an activity
 * result. It then checks the view's fields, the commands that ShadowNativeBridge recorded, or the
 * text drawn on a canvas. JUnit does not run the helper's own @Before and @After, so this class
 * forwards to them by hand.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Classes of other versions, each run from the place in the game view that now calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameViewTest.HostSurfaceView.class)
public class JoinedClassesTest {
    /**
     * Its controller and view fields carry the started activity and game view from start() to the
     * later on, call and field helpers within one test.
     */
    private final GameViewTest game = new GameViewTest();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /** A canvas that keeps the text drawn on it. */
    private static final class TextCanvas extends Canvas {
        final StringBuilder drawn = new StringBuilder();

        TextCanvas() {
            super(Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888));
        }

        @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawn.append(text, start, end).append('\n');
        }
    }

    @Before
    public void coreFiles() throws Exception {
        // Resets the bridge shadow, writes the three core MPQ placeholders and pauses the
        // Choreographer, so frames come only from explicit vsyncs.
        game.coreFiles();
    }

    @After
    public void close() throws Exception {
        game.close();
        GameLocales149.clear();
    }

    @Test
    public void aCinematicShowsTheSubtitlesOfTheInstalledLanguageOverItsPicture() throws Exception {
        // The imported cinematics package holds the movie, whose header gives its size.
        byte[] movie = new byte[64];
        System.arraycopy(new byte[] {'S', 'M', 'K', '2', (byte) 0x80, 2, 0, 0, 64, 1}, 0, movie, 0, 10);
        File smk = new File(files, "starintr.smk"), archive = new File(files, "cinematics.mpq");
        Files.write(smk.toPath(), movie);
        // The movie is packed into an archive under a backslash path and then exported from that
        // archive as the cinematics package file in the app's files directory.
        InstallationArchive140.write(archive, Map.of("smk\\starintr.smk", smk), (message, done, total) -> true);
        try (FileChannel channel = FileChannel.open(archive.toPath());
                OutputStream out = new FileOutputStream(new File(files, "StarDroid-Cinematics.zip"))) {
            MissionBundle.exportStory(channel, List.of("smk\\starintr.smk"), out, message -> {}, true);
        }
        // The engine shadow also serves the movie bytes under the forward-slash name that
        // playCinematic is given below.
        ShadowNativeBridge.members.put("smk/starintr.smk", movie);
        // The captions sit under generation/locales/enus, the folder that configure is pointed at
        // below. The single SRT cue runs from 0 to 5 seconds.
        File captions = new File(files, "generation/locales/enus/assets/smk/starintr.srt");
        captions.getParentFile().mkdirs();
        Files.write(captions.toPath(), "1\n00:00:00,000 --> 00:00:05,000\nThe first caption\n"
                .getBytes(StandardCharsets.UTF_8));
        game.start();
        // The installed languages as the program settles them; their English captions stand beside the movie.
        game.on(() -> GameLocales149.configure(new File(files, "mpq"), new File(files, "generation"), null, null));
        game.call("playCinematic", "smk/starintr.smk", false, null, true);
        assertEquals("movie", game.field("page"));
        TextCanvas canvas = new TextCanvas();
        // Drawing onto the TextCanvas collects the strings that the movie page draws through the
        // recorded overload. The assertion message prints everything collected if the caption is
        // missing.
        game.call("renderCanvas", canvas, 0.0);
        assertTrue(canvas.drawn.toString(), canvas.drawn.toString().contains("The first caption"));
    }

    /**
     * Sends one gamepad A press or release through the activity as a SOURCE_GAMEPAD key event. The
     * empty renderer task then waits until work that the key queued on the renderer thread ahead
     * of it has run.
     */
    private void pad(int action) throws Exception {
        game.controller.get().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        game.on(() -> {});
    }

    /**
     * Returns the first recorded command whose first three values match the prefix, so later
     * commands of the same kind are not seen. The prefix and each command need at least three
     * values, and if nothing matches the test fails with the prefix in its message.
     */
    private static int[] command(int... prefix) {
        for (int[] each : ShadowNativeBridge.commands)
            if (each[0] == prefix[0] && each[1] == prefix[1] && each[2] == prefix[2]) return each;
        throw new AssertionError("no command " + prefix[0] + "," + prefix[1] + "," + prefix[2]);
    }

    @Test
    public void withExpandingSelectionHoldingSelectOverTheBattlefieldSelectsTheBoxThatGrew() throws Exception {
        // The setting is stored before playFirstMission starts the activity, so it is already in
        // native-settings when the view starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("native-settings", 0).edit()
                .putString("gamepad-controls", "{\"expandingSelection\":true}").commit();
        game.playFirstMission();
        pad(KeyEvent.ACTION_DOWN);
        // Holding A for 600 ms of main-looper time gives the selection box time to grow between
        // the press and the release.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        pad(KeyEvent.ACTION_UP);
        // The box grew around the pointer, and its corners went to the engine as a box selection.
        int[] from = command(1, 1, 1), to = command(1, 0, 1);
        assertTrue(from[3] < to[3] && from[4] < to[4]);
    }

    @Test
    public void anImportedMapThatNeedsBroodWarSwitchesTheMapListToBroodWarAndIsSelected() throws Exception {
        File map = new File(RuntimeEnvironment.getApplication().getCacheDir(), "brood.scx");
        // Built with NativeMapInfoTest's section helpers: a VER section holding 205 as two
        // little-endian bytes, 64x64 dimensions, and a UNIT section with startLocation(0).
        Files.write(map.toPath(), NativeMapInfoTest.join(NativeMapInfoTest.section("VER ", NativeMapInfoTest.le(205, 2)),
                NativeMapInfoTest.dim(64, 64), NativeMapInfoTest.section("UNIT", NativeMapInfoTest.startLocation(0))));
        String authority = "org.welvitec.androidtest.launcher";
        // Registers the launcher's documents provider under this authority, so the document URI
        // returned below, whose id is the map's path, can be resolved.
        Robolectric.buildContentProvider(Launcher.Documents.class).create(authority);
        game.start();
        MainActivity activity = game.controller.get();
        // The original game's map list asks for the import.
        activity.pickNativeMap(false, false);
        // The picker request is taken from the activities started for a result. It is answered
        // with RESULT_OK and the map's URI in ClipData rather than in the intent's data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri(null, DocumentsContract.buildDocumentUri(authority, map.getPath())));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        // The import finishes asynchronously, so the test polls for up to about 10 seconds until
        // it stops running. The looper and an empty renderer task then let its result reach the
        // view.
        for (int wait = 0; wait < 1000 && MapImportState.snapshot().running; wait++) Thread.sleep(10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        game.on(() -> {});
        MapImportState.Snapshot result = MapImportState.snapshot();
        try {
            assertEquals("map-import", game.field("modal"));
            assertEquals(true, game.field("expansion"));
            assertEquals(result.installed.get(0), game.field("customMap"));
        } finally {
            MapImportState.dismiss(result.id);
        }
    }
}
