/*
 * Checks that choosing several files in the document picker imports each real map and reports each
 * failure. The test writes three placeholder archives and three picked files, serves them through
 * Launcher.Documents, and answers MainActivity's open-document request with all three URIs at
 * once. It then polls MapImportState until the import stops running and checks the counts, the
 * message, and which installed files the catalogue reads back. Finally it rebuilds the activity to
 * check what it shows while the result is still pending, then dismisses that result.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MapImportTest {
    private static final String AUTHORITY = "org.welvitec.androidtest.launcher";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void twoMapsAndATextFileGiveTwoCataloguedMapsAndTheTextFilesFailure() throws Exception {
        // The three archive files only need to exist in the app's files directory: each gets a
        // short header padded with zeros to 32 bytes.
        File mpq = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq");
        mpq.mkdirs();
        for (String name : new String[] {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"})
            Files.write(new File(mpq, name).toPath(), Arrays.copyOf("MPQ\032".getBytes(StandardCharsets.US_ASCII), 32));
        // The picked files are melee.scx with a full melee scenario, bare.scm with only a DIM
        // section and one start location, and notes.scx with plain text.
        File melee = folder.newFile("melee.scx"), bare = folder.newFile("bare.scm"), text = folder.newFile("notes.scx");
        Files.write(melee.toPath(), NativeMapInfoTest.melee());
        Files.write(bare.toPath(), NativeMapInfoTest.join(NativeMapInfoTest.dim(64, 64),
                NativeMapInfoTest.section("UNIT", NativeMapInfoTest.startLocation(0))));
        Files.write(text.toPath(), "not a map\n".getBytes(StandardCharsets.UTF_8));
        // Registering the provider under AUTHORITY lets the document URIs below resolve to these
        // temporary files, because the document id is the file's path.
        Robolectric.buildContentProvider(Launcher.Documents.class).create(AUTHORITY);
        // With the choreographer paused, frame callbacks do not run while the activity is set up
        // and used.
        ShadowChoreographer.setPaused(true);
        // Holding the class lock keeps the game view's renderer loop from starting.
        synchronized (NativeSurface.class) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.pickNativeMap();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
            Intent data = new Intent();
            // The first URI creates the ClipData and the loop adds the other two, so the result
            // carries three items in picking order.
            data.setClipData(ClipData.newRawUri(null, DocumentsContract.buildDocumentUri(AUTHORITY, melee.getPath())));
            for (File file : new File[] {bare, text})
                data.getClipData().addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(AUTHORITY, file.getPath())));
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
            // The import runs off the main thread, so this polls every 10 ms for up to about 10
            // seconds until the snapshot no longer reports it running.
            for (int wait = 0; wait < 1000 && MapImportState.snapshot().running; wait++) Thread.sleep(10);
            // Work that the import posted back to the main looper runs here, before the result is
            // read.
            shadowOf(getMainLooper()).idle();
            MapImportState.Snapshot result = MapImportState.snapshot();
            assertEquals(2, result.accepted);
            assertEquals(1, result.rejected);
            assertTrue(result.message, result.message.startsWith("2 maps imported.\n1 map could not be imported."));
            assertTrue(result.message, result.message.endsWith("notes.scx: The map's scenario is damaged."));
            List<File> catalogued = new ArrayList<>();
            // Only entries that have a file and were classified are counted, which leaves out
            // anything the catalogue lists without a readable map.
            for (NativeMapCatalog113.Entry entry : NativeMapCatalog113.entries(activity.gameDataDir()))
                if (entry.file != null && entry.classified) catalogued.add(entry.file);
            assertEquals(2, catalogued.size());
            assertTrue(catalogued.containsAll(result.installed));
            // Made again, the activity opens on the map import menu, in the game view.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(root.getChildAt(0) instanceof NativeSurface);
            // The catalogue lists three entries here, one more than the two counted above, so at
            // least one entry fails that filter.
            assertEquals(3, NativeMapCatalog113.entries(controller.get().gameDataDir()).size());
            // Dismissing by the snapshot's id has to succeed, which shows the result was still
            // pending after the activity was rebuilt.
            assertTrue(MapImportState.dismiss(result.id));
            controller.pause().stop().destroy();
        }
    }
}
