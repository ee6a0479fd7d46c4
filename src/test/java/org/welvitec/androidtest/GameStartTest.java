package org.welvitec.androidtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void coreFilesPresentOpenTheGameViewWhoseLoopOpensThemInTheEngine() throws Exception {
        File mpq = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq");
        String[] core = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
        mpq.mkdirs();
        for (String name : core) {
            byte[] bytes = new byte[32];
            System.arraycopy(new byte[] {'M', 'P', 'Q', 0x1a}, 0, bytes, 0, 4);
            Files.write(new File(mpq, name).toPath(), bytes);
        }
        // Vsync comes only as the clock is advanced, so the game view's frame callbacks don't
        // spin the main looper; holding the class lock keeps its renderer loop from starting.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller;
        synchronized (NativeSurface.class) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            ViewGroup root = (ViewGroup) ((ViewGroup) controller.get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(1, root.getChildCount());
            assertTrue(root.getChildAt(0) instanceof NativeSurface);
        }
        // A game view left running by an earlier test may open its own files first.
        String last = new File(mpq, core[2]).getPath();
        for (int wait = 0; wait < 500 && !last.equals(ShadowNativeBridge.archives.get(2)); wait++)
            Thread.sleep(10);
        for (int slot = 0; slot < 3; slot++)
            assertEquals(new File(mpq, core[slot]).getPath(), ShadowNativeBridge.archives.get(slot));
        controller.pause().stop().destroy();
    }
}
