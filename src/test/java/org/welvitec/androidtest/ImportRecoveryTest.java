/*
 * Checks that starting MainActivity removes the import- staging folder that an interrupted
 * graphics import left in the hd2-unit-sprites root, while keeping the root itself as a directory.
 * The test plants the folder with one sprite file before the activity is built.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportRecoveryTest {
    @Test
    public void theStartRetiresWhatAnInterruptedGraphicsImportLeftBehind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A Remastered import that died while staging leaves its import- folder in the graphics root.
        File stage = new File(app.getFilesDir(), "hd2-unit-sprites/import-123");
        Files.createDirectories(stage.toPath());
        Files.write(new File(stage, "main_000.anim").toPath(), new byte[] {1});

        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets any cleanup that the start posts to the UI thread finish
        // before the folder is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(stage.exists());
        assertTrue(new File(app.getFilesDir(), "hd2-unit-sprites").isDirectory());
    }
}
