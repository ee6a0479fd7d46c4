/*
 * Drives MainActivity under Robolectric to check where game data lives: moving imported MPQ files
 * and the selected sprite pack to a removable card, reacting when the card is removed and returns,
 * rolling back an import cut off mid-commit, and holding imports back while recovery of a stray
 * pending folder fails. The tests act only through the screen: click and choose tap dialog or
 * activity views by their text, settle waits for the background data operation, and shown gathers
 * the visible texts the assertions read. Each test sets up files and storage state before building
 * its activity, so the activity's start-up sees that state.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {
    /**
     * The notice expected on screen while the saved root is on a card that is not mounted.
     */
    private static final String UNAVAILABLE =
        "The selected SD card is unavailable. Reinsert it to play or move game data.";
    /**
     * A fresh folder for each test, removed afterwards; the fake card lives inside it.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void movingToTheCardMovesTheImportedFilesAndGraphicsAndTheRootFollows() throws Exception {
        File files = app.getFilesDir();
        // \032 is Java's octal escape for 0x1A, so the file starts with the MPQ signature bytes.
        write(new File(files, "mpq/STARDAT.MPQ"), "MPQ\032 stardat of 32 bytes or more.");
        write(new File(files, "mpq/BROODAT.MPQ"), "MPQ\032 broodat of 32 bytes or more.");
        File graphics = new File(files, "hd2-unit-sprites");
        write(new File(graphics, "pack-a/main_000.anim"), "sprite");
        // A pack is selected before the move so the test can check that the graphics root follows
        // the data.
        Hd2SpritePack.select(graphics, new File(graphics, "pack-a"), true, false);
        File card = card(true);
        // setup() runs create, start and resume; idling the main looper then runs what those steps
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        // The move goes through the same steps a user takes: open the storage dialog, pick the
        // card item, then press the move button.
        click(activity, "Change data storage");
        choose("SD card");
        click(activity, "Move game data");
        // The move runs as a background data operation, so the file checks below must wait for it
        // to end.
        settle();

        File root = GameDataStorage.cards(activity).get(0);
        // The card path is made canonical so startsWith compares against the same resolved form
        // the stored root has.
        assertTrue(root.toPath().startsWith(card.getCanonicalFile().toPath()));
        assertEquals(root, GameDataStorage.root(activity));
        assertTrue(new File(root, "mpq/STARDAT.MPQ").isFile());
        // The source copy is gone, so the move did not just copy the file.
        assertFalse(new File(files, "mpq/STARDAT.MPQ").exists());
        assertEquals(new File(root, "hd2-unit-sprites"), activity.hd2SpriteRoot());
        List<String> shown = shown(activity);
        // One sprite animation type matches the single main_000.anim written into pack-a above.
        assertTrue(shown.containsAll(Arrays.asList("Game data moved.", "SD card", "Ready   STARDAT.MPQ",
            "✓ Remastered graphics · 1 sprite animation types")));
    }

    @Test
    public void aRemovedCardShowsTheNoticeAndItsReturnEnablesImportsAgain() throws Exception {
        File card = card(true);
        // The saved choice points at the card before the activity starts; commit writes at once so
        // the activity reads it on creation.
        app.getSharedPreferences(GameDataStorage.PREFS, 0).edit()
            .putString(GameDataStorage.KEY, GameDataStorage.cards(app).get(0).getPath()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(find(activity, "Import game files").isEnabled());

        card(false);
        // The shadow card is unmounted first and the broadcast then tells the activity to look at
        // storage again.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity).contains(UNAVAILABLE));
        assertFalse(find(activity, "Import game files").isEnabled());

        // Mounting it again and sending the mounted broadcast must bring the import button back.
        card(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        shadowOf(getMainLooper()).idle();
        assertTrue(find(activity, "Import game files").isEnabled());
    }

    @Test
    public void anImportInterruptedMidCommitIsRolledBackAtStart() throws Exception {
        File files = app.getFilesDir();
        File stardat = new File(files, "mpq/STARDAT.MPQ");
        write(stardat, "MPQ\032 the original stardat file.");
        // The process dies after the new file is in place and before the commit is marked.
        class Crash extends Error {}
        try (ContentImportTransaction transaction = ContentImportTransaction.begin(files)) {
            write(new File(transaction.output(), "mpq/STARDAT.MPQ"), "MPQ\032 a replacement stardat file.");
            // Each move the commit asks for is done for real, and the run stops right after the
            // new STARDAT.MPQ lands, before the commit is marked.
            transaction.commit((from, to) -> {
                Files.move(from.toPath(), to.toPath());
                if (to.equals(stardat)) throw new Crash();
            });
        } catch (Crash expected) {
        }
        // The replacement is on disk here: the half-finished state a restart must undo.
        assertEquals("MPQ\032 a replacement stardat file.", new String(Files.readAllBytes(stardat.toPath())));

        // Creating the activity runs recovery, which must restore the original text and remove the
        // pending folder.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("MPQ\032 the original stardat file.", new String(Files.readAllBytes(stardat.toPath())));
        assertFalse(new File(files, "content-import.pending").exists());
        assertTrue(shown(activity).contains("Import game files"));
    }

    @Test
    public void aFailedRecoveryShowsTheProblemUntilRetryRecoverySucceeds() throws Exception {
        // A file in the pending folder that no import put there makes recovery fail.
        File stray = new File(app.getFilesDir(), "content-import.pending/unknown");
        write(stray, "not written by an import");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        List<String> shown = shown(activity);
        assertTrue(shown.contains("Could not finish recovering the previous import: An interrupted game-data"
            + " import could not be recovered. Its original backups remain in the recovery folder."));
        assertFalse(shown.contains("Import game files"));

        // A retry while the stray file is still present fails again and keeps imports hidden.
        click(activity, "Retry recovery");
        assertFalse(shown(activity).contains("Import game files"));
        Files.delete(stray.toPath());
        click(activity, "Retry recovery");
        assertTrue(shown(activity).contains("Import game files"));
    }

    /** A removable card as the device's external storage, mounted or taken out. */
    private File card(boolean mounted) {
        // Every call uses the same card folder, so later calls switch the mounted state of the
        // card the first call set up.
        File card = new File(temp.getRoot(), "card");
        ShadowEnvironment.setExternalStoragePublicDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDirs(null)[0], true);
        ShadowEnvironment.setExternalStorageState(card, mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        return card;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // ISO-8859-1 turns each char below 256 into one byte, so \032 is written as the single
        // byte 0x1A.
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    /** Runs the main looper until the data operation has ended and its result is shown. */
    static void settle() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, then it goes on without failing; the
        // last idle runs what the ended operation posted.
        for (int wait = 0; wait < 1000 && GameDataOperation.busy(); wait++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the item of the latest dialog's list that shows the text. */
    static void choose(String text) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(text)) list.performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the button of the latest dialog, or else of the activity, that shows the text. */
    static void click(Activity activity, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing keeps clicks away from it; when no
        // showing dialog holds the text, the activity's views are searched.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        (view != null ? view : find(activity, text)).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView, buttons included, whose whole text equals the
     * given one.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static List<String> shown(Activity activity) {
        List<String> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        return shown;
    }

    private static void collect(View view, List<String> shown) {
        // isShown is false when the view or any parent is hidden, so such a subtree adds nothing
        // and only texts a user could see are gathered.
        if (!view.isShown()) return;
        if (view instanceof TextView) shown.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
