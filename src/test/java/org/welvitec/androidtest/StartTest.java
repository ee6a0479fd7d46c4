/*
 * Checks that with no game files the app opens on App Options, with the import enabled and each
 * missing file listed. It also holds collect, the visible-text walk that the other screen tests
 * use to find views.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutGameFilesTheAppOpensOnAppOptions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Map<String, TextView> shown = new LinkedHashMap<>();
        collect(activity.getWindow().getDecorView(), shown);
        // The first entry in traversal order is the screen's title.
        assertEquals("App Options", shown.keySet().iterator().next());
        assertTrue(shown.get("Import game files").isEnabled());
        assertTrue(shown.containsKey("Installed content"));
        for (String name : new String[] {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"})
            assertTrue(name, shown.containsKey("Missing   " + name));
        assertFalse(shown.containsKey("Return to game menu"));
    }

    /**
     * Walks the tree depth-first and skips any view that is not shown, along with its children;
     * putIfAbsent keeps the first view for a repeated text, so lookups find the earliest one.
     */
    static void collect(View view, Map<String, TextView> shown) {
        if (!view.isShown()) return;
        if (view instanceof TextView) shown.putIfAbsent(((TextView) view).getText().toString(), (TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
