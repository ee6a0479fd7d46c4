/*
 * Exercises replay import, export, saving and deleting through MainActivity's document requests,
 * with a NativeReplays over the activity's files folder to inspect the results. Each test answers
 * the pending picker request with document URIs from Launcher.Documents registered under a test
 * authority. The work runs off the main thread, so each answer polls GameDataOperation.busy for up
 * to about 5 seconds. Outcomes are read from NativeReplays.list and label and from
 * GameDataOperation.message.
 */
package org.welvitec.androidtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The replay jobs of the replay and results screens, through MainActivity and NativeReplays. */
@RunWith(RobolectricTestRunner.class)
public class ReplaysTest {
    /**
     * Uses the same provider class as the graphics tests but under its own authority, and the URIs
     * in answer are built with it.
     */
    private static final String AUTHORITY = "org.welvitec.androidtest.replays";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private NativeReplays replays;

    @Before
    public void start() {
        Robolectric.buildContentProvider(Launcher.Documents.class).create(AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This instance shares the activity's files folder, so it lists and reads whatever the
        // activity stores.
        replays = new NativeReplays(activity.getFilesDir());
    }

    /** A replay in the engine's form: the info line, a player line, NUL, then the scenario. */
    private static byte[] replay(String map) {
        // The map name appears both in the info line and after SCENARIO, and the tests expect each
        // replay's label to equal that name.
        return ("2400\t1\t\t" + map + "\t\t0\t0\n0\t1\tAlice\0SCENARIO " + map).getBytes(StandardCharsets.UTF_8);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Every entry goes under games/; a map whose name starts with "Bad" gets text that is not a
     * replay, which fails the import.
     */
    private File zip(String name, String... maps) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String map : maps) {
                out.putNextEntry(new ZipEntry("games/" + map + ".rep"));
                out.write(map.startsWith("Bad") ? "no replay at all here".getBytes(StandardCharsets.UTF_8) : replay(map));
            }
        }
        return file;
    }

    /** Answers the pending document request with the files, as the picker does, and waits for the work. */
    private void answer(String action, File... files) throws Exception {
        // Takes the most recent request the activity started; the action check makes sure the
        // right picker was opened.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Intent data = new Intent();
        for (File file : files) {
            Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
            // The first file becomes both the data URI and the first clip item, and each later
            // file adds a clip item, so one answer carries a multi-select.
            if (data.getData() == null) data.setData(uri).setClipData(ClipData.newRawUri(null, uri));
            else data.getClipData().addItem(new ClipData.Item(uri));
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        // Waits at most 500 × 10 ms for the import or export to end.
        for (int wait = 0; wait < 500 && GameDataOperation.busy(); wait++) Thread.sleep(10);
    }

    private List<String> labels() throws Exception {
        List<String> labels = new ArrayList<>();
        for (File file : replays.list()) labels.add(NativeReplays.label(file));
        // Sorting makes the comparison independent of the order list returns.
        labels.sort(null);
        return labels;
    }

    /**
     * Two loose replays and a zip holding one import as three, while the empty file fails the
     * 16-byte minimum and is counted and explained separately.
     */
    @Test
    public void importsReplaysAndAZipOfOneAndReportsAnEmptyFile() throws Exception {
        activity.pickReplay();
        answer(Intent.ACTION_OPEN_DOCUMENT, file("Lost Temple.rep", replay("Lost Temple")),
                file("Big Game.rep", replay("Big Game")), zip("pack.zip", "Jungle"), file("empty.rep", new byte[0]));
        // The operation's message is the assert's failure text, which shows what the import
        // reported.
        assertEquals(GameDataOperation.message(), List.of("Big Game", "Jungle", "Lost Temple"), labels());
        assertEquals("3 replays imported.\n1 replay could not be imported.\n"
                + "Replay must be between 16 bytes and 128 MiB", GameDataOperation.message());
    }

    /**
     * One bad entry rejects the whole zip, so both of its entries count as failures; importing an
     * already known replay again still reports it as imported but leaves a single copy.
     */
    @Test
    public void anArchiveWithOneBadReplayImportsNoneOfItAndAKnownReplayIsNotDoubled() throws Exception {
        activity.pickReplay();
        answer(Intent.ACTION_OPEN_DOCUMENT, file("Jungle.rep", replay("Jungle")), zip("mixed.zip", "Desert", "Bad"));
        assertEquals(List.of("Jungle"), labels());
        assertEquals("1 replay imported.\n2 replays could not be imported.\ngames/Bad.rep: Not a replay",
                GameDataOperation.message());
        activity.pickReplay();
        answer(Intent.ACTION_OPEN_DOCUMENT, zip("again.zip", "Jungle"));
        assertEquals(List.of("Jungle"), labels());
        assertEquals("1 replay imported.", GameDataOperation.message());
    }

    @Test
    public void exportWritesTheSameBytesToTheChosenDocument() throws Exception {
        // Saving and reading back gives the stored bytes, which saveReplay offers for export
        // through a create-document request.
        byte[] bytes = replays.read(replays.save(replay("Lost Temple"), "Lost Temple"));
        activity.saveReplay(bytes, null, 1);
        File chosen = new File(folder.getRoot(), "chosen.rep");
        answer(Intent.ACTION_CREATE_DOCUMENT, chosen);
        // answer waits only on the busy flag, so this loop also waits until the chosen file has
        // reached the full length.
        for (int wait = 0; wait < 500 && chosen.length() < bytes.length; wait++) Thread.sleep(10);
        assertArrayEquals(bytes, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void aReplaySavedFromResultsIsListedUnderItsMapNameAndDeleteRemovesIt() throws Exception {
        // A scenario file opened in the bridge gives the recorded replay its map name.
        NativeBridge.open(3, file("Lost Temple.scm", "SCENARIO".getBytes(StandardCharsets.UTF_8)).getPath());
        activity.recordReplay(NativeBridge.replay(), null, 1);
        // The save happens off the main thread, so this polls for up to about 5 seconds.
        for (int wait = 0; wait < 500 && replays.list().isEmpty(); wait++) Thread.sleep(10);
        List<File> saved = replays.list();
        assertEquals(1, saved.size());
        // The label is the map name followed by a date and a time written in digits with hyphens.
        assertTrue(NativeReplays.label(saved.get(0)),
                NativeReplays.label(saved.get(0)).matches("Lost Temple \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d"));
        replays.delete(saved.get(0));
        assertTrue(replays.list().isEmpty());
    }
}
