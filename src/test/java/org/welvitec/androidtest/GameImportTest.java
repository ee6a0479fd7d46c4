/*
 * Runs "Import game files" end to end under Robolectric: each test writes files, answers the
 * document picker with their URIs through the app's document provider, waits for the import, and
 * reads every line of text on screen. The cases are loose core MPQ files plus an installer with an
 * archive after its stub, the same core files inside a ZIP and inside a hand-built RAR, and a core
 * file that is no MPQ archive. importFiles is the shared path through the screen, and storedRar
 * with rarBlock builds the smallest RAR these tests need.
 */
package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** "Import game files" on App Options, from the picker's answer to the "Installed content" rows. */
@RunWith(RobolectricTestRunner.class)
public class GameImportTest {
    /**
     * The three core files; assertReady needs a Ready row for each of them.
     */
    private static final String[] CORE = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
    private static final byte[] MPQ = "MPQ\u001a0123456789012345678901234567".getBytes(StandardCharsets.ISO_8859_1);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void looseCoreFilesAndTheOriginalInstallerBecomeReady() throws Exception {
        // The installer: a stub, then on the next 512-byte boundary an archive holding one mission.
        File scenario = write("scenario.chk", new byte[] {1, 2, 3});
        File archive = new File(folder.getRoot(), "campaign.mpq");
        InstallationArchive140.write(archive, Collections.singletonMap(
                "campaign/terran/terran01/staredit/scenario.chk", scenario), (message, done, total) -> true);
        ByteArrayOutputStream installer = new ByteArrayOutputStream();
        // "MZ" plus 510 zero bytes make a 512-byte stub, so the archive starts exactly on the
        // first boundary, at offset 512.
        installer.write(new byte[] {'M', 'Z'});
        installer.write(new byte[510]);
        installer.write(Files.readAllBytes(archive.toPath()));
        List<File> picked = new ArrayList<>();
        for (String name : CORE) picked.add(write(name, MPQ));
        picked.add(write("Install.exe", installer.toByteArray()));
        List<String> shown = importFiles(picked.toArray(new File[0]));
        assertReady(shown);
        // One map is reported because the installer's archive holds one scenario.
        assertTrue(shown.toString(), shown.contains("Install.exe: StarCraft: 1 maps imported. Unavailable optional files were left unchanged."));
        assertTrue(shown.contains("○ StarCraft · 1 / 31 maps"));
    }

    @Test
    public void coreFilesInsideAZipBecomeReady() throws Exception {
        File zip = new File(folder.getRoot(), "core.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : CORE) {
                // The entries sit in a Data/ folder, which the import has to look inside to find
                // the core files.
                out.putNextEntry(new ZipEntry("Data/" + name));
                out.write(MPQ);
            }
        }
        assertReady(importFiles(zip));
    }

    @Test
    public void coreFilesInsideARarBecomeReady() throws Exception {
        assertReady(importFiles(write("core.rar", storedRar(CORE))));
    }

    @Test
    public void aCoreFileThatIsNoArchiveIsReportedAndNothingIsInstalled() throws Exception {
        // A 64-byte zero file with a mixed-case name: it is matched to STARDAT.MPQ by name but
        // refused, since it lacks the MPQ signature.
        File wrong = write("StarDat.mpq", new byte[64]);
        List<String> shown = importFiles(wrong, write("BROODAT.MPQ", MPQ));
        assertTrue(shown.toString(), shown.contains("StarDat.mpq: STARDAT.MPQ is not a valid MPQ archive."));
        assertTrue(shown.contains("Missing   STARDAT.MPQ"));
        assertTrue(shown.contains("BROODAT.MPQ: Imported BROODAT.MPQ."));
        // With STARDAT.MPQ refused the game is not ready, so there is no return button and the bad
        // file never reaches the app's files.
        assertFalse(shown.contains("Return to game menu"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpq/STARDAT.MPQ").exists());
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertReady(List<String> shown) {
        for (String name : CORE) assertTrue(shown.toString(), shown.contains("Ready   " + name));
        assertTrue(shown.contains("Return to game menu"));
    }

    /** Taps "Import game files", answers the picker with the files and returns the screen's texts. */
    private static List<String> importFiles(File... files) throws Exception {
        String authority = "org.welvitec.androidtest.launcher";
        // Registers the app's document provider under this authority so the URIs built below
        // resolve to the test files.
        Robolectric.buildContentProvider(Launcher.Documents.class).create(authority);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        find(activity.getWindow().getDecorView(), "Import game files").performClick();
        // The tap must start ACTION_OPEN_DOCUMENT for a result; the answer is fed back with the
        // same request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        ClipData clip = null;
        for (File file : files) {
            // The document id is the file's absolute path, which is how the provider finds the
            // file again.
            Uri uri = DocumentsContract.buildDocumentUri(authority, file.getAbsolutePath());
            // The first URI creates the ClipData and later ones are added as items, the shape a
            // multi-file pick comes back in.
            if (clip == null) clip = ClipData.newRawUri(null, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent answer = new Intent();
        answer.setClipData(clip);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
        // At most 600 rounds of a 50 ms sleep and 100 ms of looper time; the wait ends once no
        // data operation is busy and the import button is back on screen.
        for (int wait = 0; wait < 600 && (GameDataOperation.busy()
                || find(activity.getWindow().getDecorView(), "Import game files") == null); wait++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        List<String> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        return shown;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void collect(View view, List<String> shown) {
        // Texts are split at line breaks so each line of a multi-line view can be matched on its
        // own.
        if (view instanceof TextView) Collections.addAll(shown, ((TextView) view).getText().toString().split("\n"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
    }

    /** One RAR volume (the 1.5-4.x block layout) holding each name, stored, with MPQ as its data. */
    private static byte[] storedRar(String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The seven-byte marker that opens a RAR 1.5-4.x archive.
        out.writeBytes(new byte[] {'R', 'a', 'r', '!', 0x1a, 7, 0});
        // Archive header block, type 0x73, with six reserved zero bytes as its fields.
        rarBlock(out, 0x73, 0, new byte[6], new byte[0]);
        for (String name : names) {
            byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(MPQ);
            // File header fields in order: packed and unpacked size (equal, since the data is
            // stored), host OS, CRC-32 of the data, time stamp, version needed, method 0x30
            // (store), name length and attributes, then the name; the fixed fields add up to
            // 4+4+1+4+4+1+1+2+4 = 25 bytes.
            ByteBuffer header = ByteBuffer.allocate(25 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(MPQ.length).putInt(MPQ.length).put((byte) 2).putInt((int) crc.getValue())
                    .putInt(0x5a210000).put((byte) 20).put((byte) 0x30).putShort((short) bytes.length)
                    .putInt(0x20).put(bytes);
            // Flag 0x8000 marks that a data size follows in the header, here the packed size, and
            // the MPQ bytes come right after the block.
            rarBlock(out, 0x74, 0x8000, header.array(), MPQ);
        }
        // End-of-archive block, type 0x7b, with no fields and no data.
        rarBlock(out, 0x7b, 0x4000, new byte[0], new byte[0]);
        return out.toByteArray();
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] fields, byte[] data) {
        // The size field counts the whole header: the 2-byte CRC written first plus the 5 bytes of
        // type, flags and size, plus the fields; an empty header is therefore 7 bytes.
        ByteBuffer block = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        // The header CRC is the low 16 bits of the CRC-32 over everything after the CRC field,
        // written little-endian before the block.
        CRC32 crc = new CRC32();
        crc.update(block.array());
        out.writeBytes(new byte[] {(byte) crc.getValue(), (byte) (crc.getValue() >> 8)});
        out.writeBytes(block.array());
        out.writeBytes(data);
    }
}
