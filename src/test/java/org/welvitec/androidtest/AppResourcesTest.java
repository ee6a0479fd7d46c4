/*
 * Checks under Robolectric that the app's theme and its launch-window drawable are linked into the
 * resources, and that applying the theme gives that drawable as the window background with the
 * title bar off.
 */
package org.welvitec.androidtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void themeAndLaunchWindowResolveFromTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        assertEquals("StarDroidTheme", resources.getResourceEntryName(R.style.StarDroidTheme));
        assertNotNull(context.getDrawable(R.drawable.launch_window199));

        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(R.style.StarDroidTheme, true);
        // The attributes come back in the order asked for, so index 0 is the background and index
        // 1 the no-title flag; the defaults 0 and false fail the assertions if the theme leaves
        // either unset.
        TypedArray window = theme.obtainStyledAttributes(
                new int[] {android.R.attr.windowBackground, android.R.attr.windowNoTitle});
        assertEquals(R.drawable.launch_window199, window.getResourceId(0, 0));
        assertEquals(true, window.getBoolean(1, false));
        window.recycle();
    }
}
