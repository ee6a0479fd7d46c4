/*
 * Drives App Options through MainActivity and checks two features. Picking a language stores it in
 * native-settings, switches PortText and still applies after the activity is rebuilt. The
 * diagnostics dialog fills its text, refreshes it on a one-second tick and copies it to the
 * clipboard. Dialogs are clicked and read with DataStorageTest's click, choose and shown helpers,
 * and the main looper is idled so UI-thread work runs before each check.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvitec.androidtest.DataStorageTest.choose;
import static org.welvitec.androidtest.DataStorageTest.click;
import static org.welvitec.androidtest.DataStorageTest.shown;

import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageDiagnosticsTest {
    @Test
    public void theChosenLanguageIsStoredSurvivesARestartAndIsWhatPortTextSelects() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        click(controller.get(), "English");
        choose("Deutsch");
        SharedPreferences settings = controller.get().getSharedPreferences("native-settings", Context.MODE_PRIVATE);
        assertEquals("de", settings.getString("ui-language", ""));
        // The flag is read with true as its default, so a missing key would fail the check just as
        // an automatic setting would.
        assertFalse(settings.getBoolean("ui-language-auto", true));
        assertEquals("de", PortText.language);
        assertTrue(shown(controller.get()).contains("Deutsch"));
        // App Options' own texts come from the translation table.
        assertTrue(shown(controller.get()).contains("Spieldateien importieren"));

        controller.pause().stop().destroy();
        // PortText.language is static and outlives the destroyed activity, so it is reset to
        // English by hand. The restarted activity must then read de back from the stored setting
        // for the checks below to pass.
        PortText.select("en"); // as a new process starts
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("de", PortText.language);
        assertTrue(shown(restarted).contains("Deutsch"));
    }

    @Test
    public void diagnosticsRefreshEachSecondAndCopyPutsThemOnTheClipboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        activity.requestDiagnostics();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        // The dialog's body is the TextView inside the ScrollView in its custom area. With no game
        // running, the body reports that the native engine is not started.
        TextView body = (TextView) ((ScrollView) custom.getChildAt(0)).getChildAt(0);
        assertTrue(body.getText().toString().startsWith("StarDroid 1.8.1 Native (143)\n"));
        assertTrue(body.getText().toString().contains("\nNative engine not started\n"));

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The trim-memory event is missing right after the call and appears only after another
        // second of main-looper time. This shows that the body is rebuilt on its one-second
        // refresh, not when the event arrives.
        assertFalse(body.getText().toString().contains("onTrimMemory level 10;"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(body.getText().toString().contains("onTrimMemory level 10;"));

        click(activity, "Copy");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Copy puts the body's whole current text on the clipboard as the first item of the
        // primary clip.
        assertEquals(body.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
