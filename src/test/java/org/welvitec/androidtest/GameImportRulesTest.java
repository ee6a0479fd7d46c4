package org.welvitec.androidtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under "Import game files": RAR volume grouping, ZIP bounds and interrupted imports. */
public class GameImportRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static List<ArchiveImports.Source> selected(String... names) {
        List<ArchiveImports.Source> sources = new ArrayList<>();
        for (String name : names) sources.add(new ArchiveImports.Source() {
            @Override public String name() { return name; }
            @Override public InputStream open() { return null; }
        });
        return sources;
    }

    @Test
    public void splitRarNamesFormOrderedVolumeSetsAndOtherFilesStandAlone() throws IOException {
        List<ArchiveImports.Source> picked = selected(
                "game.part2.rar", "game (1).part1.rar", "STARDAT.MPQ", "old.r01", "OLD.rar", "old.r00");
        List<ArchiveImports.Group> groups = ArchiveImports.groups(picked);
        assertEquals(3, groups.size());
        assertEquals(Arrays.asList("game.part1.rar", "game.part2.rar"), groups.get(0).volumeNames);
        assertEquals(Arrays.asList(picked.get(1), picked.get(0)), groups.get(0).sources);
        assertEquals("STARDAT.MPQ", groups.get(1).name);
        assertEquals(Arrays.asList("OLD.rar", "OLD.r00", "OLD.r01"), groups.get(2).volumeNames);
    }

    @Test
    public void incompleteOrRepeatedRarSetsAreRefused() {
        String[][] selections = {{"a.part1.rar", "a.part3.rar"}, {"a.r00", "a.r01"},
                {"a.part1.rar", "a (2).part1.rar"}, {"a.part0.rar"}};
        String[] messages = {"A RAR part is missing.", "A RAR part is missing.",
                "Two copies of the same RAR part were selected.", "Unsupported RAR part number."};
        for (int i = 0; i < selections.length; i++) {
            try {
                ArchiveImports.groups(selected(selections[i]));
                fail(Arrays.toString(selections[i]));
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(messages[i]));
            }
        }
    }

    private File zip(String... names) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return file;
    }

    private static void refused(File zip, int entries, long length, String message) {
        try {
            ZipImportBounds.check(zip, entries, length);
            fail(message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void zipBoundsLimitEntriesLengthAndFileKinds() throws IOException {
        File zip = zip("STARDAT.MPQ", "BROODAT.MPQ");
        ZipImportBounds.check(zip, 2, zip.length());
        refused(zip, 1, zip.length(), "The ZIP contains too many files or oversized file names.");
        String invalid = "The ZIP is incomplete or unsupported. Create a normal ZIP and try again.";
        refused(zip, 2, zip.length() - 1, invalid);
        // The central directory record's external attributes, made a symbolic link's mode.
        byte[] bytes = Files.readAllBytes(zip.toPath());
        int central = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("PK\u0001\u0002");
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.seek(central + 40);
            file.write(new byte[] {0, (byte) 0xa0});
        }
        refused(zip, 2, zip.length(), "Archive links and special files are not supported.");
        File cut = folder.newFile();
        Files.write(cut.toPath(), Arrays.copyOf(bytes, central));
        refused(cut, 2, cut.length(), invalid);
    }

    @Test
    public void recoverRestoresTheFilesAnImportLeftHalfReplaced() throws IOException {
        File root = folder.newFolder("data");
        File mpq = new File(root, "mpq");
        mpq.mkdirs();
        Files.write(new File(mpq, "STARDAT.MPQ").toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        ContentImportTransaction transaction = ContentImportTransaction.begin(root);
        new File(transaction.output(), "mpq").mkdirs();
        for (String name : new String[] {"BROODAT.MPQ", "STARDAT.MPQ"})
            Files.write(new File(transaction.output(), "mpq/" + name).toPath(), "new".getBytes(StandardCharsets.US_ASCII));
        // The process dies at the third move: BROODAT.MPQ is placed, STARDAT.MPQ is in the backup.
        int[] moves = {0};
        Error crash = new Error("The process ends.");
        try {
            transaction.commit((from, to) -> {
                if (++moves[0] == 3) throw crash;
                Files.move(from.toPath(), to.toPath());
            });
        } catch (Error thrown) {
            assertSame(crash, thrown);
        }
        transaction.close();
        assertFalse(new File(mpq, "STARDAT.MPQ").exists());
        GameContentImport.recover(root);
        assertArrayEquals("old".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(mpq, "STARDAT.MPQ").toPath()));
        assertFalse(new File(mpq, "BROODAT.MPQ").exists());
        assertFalse(new File(root, "content-import.pending").exists());
    }
}
