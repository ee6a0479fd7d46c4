/*
 * Tests the map catalogue under Robolectric: the filters and sort orders of the list, the default
 * map's listed entry, indexing of imported maps, two-step deletion and the terrain preview. The
 * Tileset shadow replaces the engine's archive reads, so the preview draws from a tiny fixed
 * tileset. map() writes imported map files into a fresh temporary root, where the catalogue's
 * entries, filter, index and delete calls read them. entry() builds catalogue entries by hand, and
 * names() turns a filtered list into labels so orders can be compared as plain strings.
 */
package org.welvitec.androidtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapCatalogTest.Tileset.class)
public class MapCatalogTest {
    /**
     * Each test gets a new empty root, so maps written by one test never appear in another's
     * lists.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The engine's archive reads for this test: one Badlands tileset of two tiles, red and green. */
    @Implements(className = "org.welvitec.androidtest.NativeBridge", isInAndroidSdk = false)
    public static class Tileset {
        /**
         * Only the five badlands paths get data; every other path gets null.
         */
        @Implementation protected static byte[] asset(int flags, String path) {
            byte[] data = null;
            if (path.equals("tileset/badlands.cv5")) {
                data = new byte[52];
                data[22] = 1; // tile 1 is megatile 1; tile 0 megatile 0
            } else if (path.equals("tileset/badlands.vx4")) {
                data = new byte[64];
                data[32] = 2; // megatile 1 starts with minitile 1
            } else if (path.equals("tileset/badlands.vr4")) {
                data = new byte[128];
                data[55] = 1; // minitile 0 shows colour 1, minitile 1 colour 2
                data[64 + 55] = 2;
            } else if (path.equals("tileset/badlands.wpe")) {
                data = new byte[1024];
                data[4] = (byte) 0xff;
                data[9] = (byte) 0xff;
            } else if (path.equals("tileset/badlands.vf4")) data = new byte[64];
            return data;
        }
    }

    /**
     * The content is the label's UTF-8 bytes padded with zeros, or cut, to the given length. For
     * example, map("alpha", 300) writes "alpha" followed by 295 zero bytes. Its file name is the
     * SHA-256 of that content, so labels of the same length still get different names, and a .name
     * file beside it holds the label plus ".scx".
     */
    private File map(String label, int bytes) throws Exception {
        File maps = new File(folder.getRoot(), "melee-maps");
        maps.mkdirs();
        byte[] content = Arrays.copyOf(label.getBytes(StandardCharsets.UTF_8), bytes);
        // A 32-byte digest read as a non-negative BigInteger, padded to 64 hex digits, so every
        // name starts with exactly 64 characters. The deletion test relies on this when it cuts
        // the name at 64.
        String hash = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(content)));
        File file = new File(maps, hash + ".scx");
        Files.write(file.toPath(), content);
        Files.write(new File(maps, hash + ".name").toPath(), (label + ".scx").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A null file gets size 0 and stands for the default map. The value after ums is always its
     * opposite, and width is passed twice, so every entry here is square.
     */
    private static NativeMapCatalog113.Entry entry(File file, long added, boolean classified, boolean eud, boolean certain,
            boolean ums, int width, int players, int expansion) {
        return new NativeMapCatalog113.Entry(file, file == null ? 0 : file.length(), 0, added, true, classified, eud, certain,
                ums, !ums, width, width, players, expansion);
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(NativeMaps.label(file));
        return names;
    }

    @Test
    public void filtersKeepTheDefaultMapFirstAndSortWithNameTies() throws Exception {
        // Sizes 300, 100, 200, 400 and added times 1 to 4 all differ, and the capital B checks
        // that names sort without regard to case.
        File alpha = map("alpha", 300), beta = map("Beta", 100), gamma = map("gamma", 200), delta = map("delta", 400);
        List<NativeMapCatalog113.Entry> entries = Arrays.asList(
                entry(gamma, 3, true, false, true, false, 128, 4, 2),
                entry(null, 0, true, false, true, false, 64, 4, 2),
                entry(alpha, 1, true, false, true, true, 64, 2, 1),
                entry(beta, 2, true, true, true, true, 96, 8, 2),
                entry(delta, 4, false, false, false, false, 0, 0, 0));
        // The null entry is listed as "Weave" and heads every unfiltered order. The orders match
        // the data: under sort 3 the sizes run 400, 300, 200, 100. Under sort 4 the player counts
        // run 8, 4, 2, 0. Under sort 5 Beta and gamma tie at expansion 2, and the name puts Beta
        // first.
        assertEquals(Arrays.asList("Weave", "alpha", "Beta", "delta", "gamma"), names(NativeMapCatalog113.filter(entries, 0, 0)));
        assertEquals(Arrays.asList("Weave", "delta", "gamma", "Beta", "alpha"), names(NativeMapCatalog113.filter(entries, 0, 1)));
        assertEquals(Arrays.asList("Weave", "alpha", "Beta", "gamma", "delta"), names(NativeMapCatalog113.filter(entries, 0, 2)));
        assertEquals(Arrays.asList("Weave", "delta", "alpha", "gamma", "Beta"), names(NativeMapCatalog113.filter(entries, 0, 3)));
        assertEquals(Arrays.asList("Weave", "Beta", "gamma", "alpha", "delta"), names(NativeMapCatalog113.filter(entries, 0, 4)));
        assertEquals(Arrays.asList("Weave", "Beta", "gamma", "alpha", "delta"), names(NativeMapCatalog113.filter(entries, 0, 5)));
        assertEquals(Arrays.asList("Weave", "gamma", "Beta", "alpha", "delta"), names(NativeMapCatalog113.filter(entries, 0, 6)));
        // UMS leaves out EUD maps; EUD; melee; unclassified; the classic game shows classic maps only.
        assertEquals(Arrays.asList("alpha"), names(NativeMapCatalog113.filter(entries, 1, 0)));
        assertEquals(Arrays.asList("Beta"), names(NativeMapCatalog113.filter(entries, 2, 0)));
        assertEquals(Arrays.asList("Weave", "gamma"), names(NativeMapCatalog113.filter(entries, 3, 0)));
        assertEquals(Arrays.asList("delta"), names(NativeMapCatalog113.filter(entries, 4, 0)));
        assertEquals(Arrays.asList("alpha"), names(NativeMapCatalog113.filter(entries, 0, 0, false)));
        // An EUD map whose detection is uncertain is listed under EUD and under unclassified.
        List<NativeMapCatalog113.Entry> uncertain = Arrays.asList(entry(delta, 4, true, true, false, true, 96, 8, 2));
        assertEquals(Arrays.asList("delta"), names(NativeMapCatalog113.filter(uncertain, 2, 0)));
        assertEquals(Arrays.asList("delta"), names(NativeMapCatalog113.filter(uncertain, 4, 0)));
    }

    @Test
    public void theDefaultMapIsWhatTheListShowsForItAndNoSampleMapsAreBundled() throws Exception {
        android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The bundled default map is parsed with a read limit of 1 << 20 bytes (1048576), and
        // read(null) gives the entry the list holds for it.
        NativeMapInfo weave = NativeMapInfo.parse(NativeData.read(assets.open("native/weave.scx"), 1 << 20));
        NativeMapCatalog113.Entry listed = NativeMapCatalog113.read(null);
        // All four fields are compared as one array, so a failure shows every mismatch at once.
        assertArrayEquals(new int[] {listed.width, listed.height, listed.players, listed.expansionRequirement116},
                new int[] {weave.width, weave.height, weave.starts, weave.expansionRequirement116});
        assertFalse(weave.umsRecommended());
        BundledUmsMaps.install(assets, folder.getRoot(), folder.newFolder("cache"));
        // After installing the bundled maps into the empty root, the list holds only null, the
        // default map, and no imported file.
        assertEquals(Collections.singletonList(null), NativeMaps.list(folder.getRoot()));
    }

    @Test
    public void indexingCataloguesReadableMapsAndMarksTheRestUnclassified() throws Exception {
        // Both maps start as padded labels, and good is then overwritten with a readable melee
        // map. Bad stays 16 bytes: "bad" followed by 13 zeros.
        File good = map("good", 0), bad = map("bad", 16);
        Files.write(good.toPath(), NativeMapInfoTest.melee());
        List<NativeMapCatalog113.Entry> entries = NativeMapCatalog113.entries(folder.getRoot());
        assertEquals(2, NativeMapCatalog113.pending(entries));
        List<Integer> progress = new ArrayList<>();
        // Each progress call records done * 10 + total. The single value 22 therefore means
        // exactly one call, with 2 of 2 done.
        NativeMapCatalog113.index(entries, file -> Files.readAllBytes(file.toPath()), (done, total) -> progress.add(done * 10 + total));
        assertEquals(Collections.singletonList(22), progress);
        entries = NativeMapCatalog113.entries(folder.getRoot());
        assertEquals(0, NativeMapCatalog113.pending(entries));
        // Re-reading the entries shows the index was stored. The readable map lands beside the
        // default map, and the unreadable one lands under unclassified.
        assertEquals(Arrays.asList(null, good), NativeMapCatalog113.filter(entries, 3, 0));
        assertEquals(Collections.singletonList(bad), NativeMapCatalog113.filter(entries, 4, 0));
        assertEquals(2, NativeMapCatalog113.read(good).players);
    }

    @Test
    public void deletionNeedsConfirmationAndSkipsMapsThatChanged() throws Exception {
        File root = folder.getRoot(), one = map("one", 10), two = map("two", 20), three = map("three", 30);
        List<File> view = NativeMapCatalog113.filter(NativeMapCatalog113.entries(root), 0, 0);
        try {
            // A file outside the imported maps folder is refused with the message the user sees.
            NativeMapCatalog113.selected(root, folder.newFile("elsewhere.scx"), view);
            fail("selected a map that isn't listed");
        } catch (IOException expected) {
            assertEquals("Select an imported map first.", expected.getMessage());
        }
        NativeMapCatalog113.DeleteRequest single = NativeMapCatalog113.selected(root, one, view);
        try {
            // Deleting before any confirmation must throw.
            NativeMapCatalog113.delete(root, single);
            fail("deleted without confirmation");
        } catch (IOException expected) { }
        // A single map needs one confirmation: it is the final step at once, its first confirm
        // returns true and a second returns false.
        assertTrue(single.finalStep());
        assertTrue(single.confirm());
        assertFalse(single.confirm());
        assertEquals(1, NativeMapCatalog113.delete(root, single).count);
        assertFalse(one.exists());
        // After deletion the .name file is gone and a .deleted113 marker stands under the same
        // 64-character hash.
        String hash = one.getName().substring(0, 64);
        assertFalse(new File(one.getParentFile(), hash + ".name").exists());
        assertTrue(new File(one.getParentFile(), hash + ".deleted113").exists());

        // Only two and three are left, so the count is 2. Deleting all needs two confirmations:
        // the first confirm returns false and only then is it the final step.
        NativeMapCatalog113.DeleteRequest all = NativeMapCatalog113.all(root);
        assertEquals(2, all.count());
        assertFalse(all.finalStep());
        assertFalse(all.confirm());
        assertTrue(all.finalStep());
        assertTrue(all.confirm());
        // Three is changed after confirmation, so delete removes two, skips three, and reports one
        // failure with the message.
        Files.write(three.toPath(), new byte[] {1});
        NativeMapCatalog113.Deleted deleted = NativeMapCatalog113.delete(root, all);
        assertEquals(1, deleted.count);
        assertEquals(1, deleted.failed);
        assertEquals("The map collection changed. Select the map again.", deleted.error);
        assertFalse(two.exists());
        assertTrue(three.exists());
        assertEquals(Arrays.asList(null, three), NativeMaps.list(root));
    }

    @Test
    public void previewDrawsTheTerrainScaledToItsLongerSideWithStartLocations() throws Exception {
        // A 4 by 2 map with two bytes per cell. Cells 2, 3, 6 and 7 are columns 2 and 3 of both
        // rows, so the right half is tile 1.
        byte[] tiles = new byte[4 * 2 * 2];
        for (int cell : new int[] {2, 3, 6, 7}) tiles[cell * 2] = 1; // the right half is tile 1
        byte[] unit = NativeMapInfoTest.startLocation(0);
        unit[4] = 16;
        unit[6] = 16;
        byte[] map = NativeMapInfoTest.join(NativeMapInfoTest.dim(4, 2), NativeMapInfoTest.section("MTXM", tiles),
                NativeMapInfoTest.section("UNIT", unit));
        Bitmap preview = new NativeMapPreview().create(map);
        // The longer side of 4 tiles scales to 128 pixels, so each tile is 32 pixels and the 2
        // rows make 64.
        assertEquals(128, preview.getWidth());
        assertEquals(64, preview.getHeight());
        // Pixel x 40 is in column 1, tile 0, red; x 100 is in column 3, tile 1, green. The start
        // location shows yellow at (16,16) and (18,18) but not at (19,19).
        assertEquals(0xffff0000, preview.getPixel(40, 40));
        assertEquals(0xff00ff00, preview.getPixel(100, 40));
        assertEquals(0xffffff00, preview.getPixel(16, 16));
        assertEquals(0xffffff00, preview.getPixel(18, 18));
        assertEquals(0xffff0000, preview.getPixel(19, 19));
        // The first map's terrain of 15 bytes is one short of the 16 that 4 by 2 cells of two
        // bytes need. The second names era 1 in an ERA section.
        byte[][] refused = {
                NativeMapInfoTest.join(NativeMapInfoTest.dim(4, 2), NativeMapInfoTest.section("MTXM", new byte[15])),
                NativeMapInfoTest.join(NativeMapInfoTest.dim(4, 2), NativeMapInfoTest.section("MTXM", tiles),
                        NativeMapInfoTest.section("ERA ", new byte[] {1, 0}))};
        String[] messages = {"Map terrain is missing", "Preview tileset is missing"};
        // Each refused map is paired by index with its expected message, and fail names the
        // message that was expected.
        for (int i = 0; i < refused.length; i++) {
            try {
                new NativeMapPreview().create(refused[i]);
                fail(messages[i]);
            } catch (IOException expected) {
                assertEquals(messages[i], expected.getMessage());
            }
        }
    }
}
