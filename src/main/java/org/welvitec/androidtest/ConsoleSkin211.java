/*
 * Lists console skins and checks that each skin's files exist under a data root and have plausible
 * headers, then gives per-skin pixel offsets for laying out the console. selected looks up an id
 * and returns the skin only if available passes. available checks four textures and two image
 * groups in order, stopping at the first failure. Any read error counts as unavailable.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Console skins, identified by their folder under {@link #ROOT}.
 */
enum ConsoleSkin211 {
    BLIZZCON_2017("bc2017", "BlizzCon 2017"),
    BLIZZCON_2018("bc2018", "BlizzCon 2018"),
    ANNIVERSARY("sc_20thanniversary", "20th Anniversary"),
    GOLD("krc_gold", "Gold"),
    SILVER("krc_silver", "Silver"),
    WARCRAFT("war3spoils", "Spoils of War");

    static final String PREFERENCE = "console-skin";
    static final String ROOT = "hd2/game/consoles/";

    final String id;
    final String label;

    ConsoleSkin211(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /** Returns the available skin with the given id, or null. */
    static ConsoleSkin211 selected(File dataRoot, String id) {
        for (ConsoleSkin211 skin : values()) {
            // A null or unknown id, or a skin whose files fail the checks, gives null.
            if (skin.id.equals(id) && skin.available(dataRoot)) return skin;
        }
        return null;
    }

    boolean available(File dataRoot) {
        if (dataRoot == null) return false;
        File folder = new File(dataRoot, ROOT + id);
        return folder.isDirectory()
            && texture(folder, "console_left", 640, 1300, 256, 500)
            && texture(folder, "console_center", 513, 650, 250, 400)
            && texture(folder, "console_right", 950, 1300, 300, 450)
            && texture(folder, "conover", 127, 128, 127, 128)
            && group(folder, "cmdbtns.dds.grp", 5)
            && group(folder, "dlg.dds.grp", 86);
    }

    /** Checks the group header against the file length and image count. */
    private static boolean group(File folder, String name, int minimumImages) {
        try (RandomAccessFile in = new RandomAccessFile(new File(folder, name), "r")) {
            // The group header is little-endian: a total size that must equal the file length, an
            // unsigned image count, one skipped byte, then a byte that must be 16.
            int size = Integer.reverseBytes(in.readInt());
            int count = Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
            in.readByte();
            int compression = in.readUnsignedByte();
            // Each image needs 140 bytes after the 8-byte header, so 86 images need at least 12048
            // bytes. Counts above 4096 are rejected.
            return size == in.length() && count >= minimumImages && count <= 4096
                && compression == 16 && in.length() >= count * 140L + 8;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean texture(File folder, String name, int minWidth, int maxWidth,
            int minHeight, int maxHeight) {
        try (RandomAccessFile in = new RandomAccessFile(new File(folder, name + ".dds"), "r")) {
            // Rejects files whose first four bytes are not the expected signature. The size fields
            // at offset 12 are little-endian, with height first and width second.
            if (in.readInt() != 0x44445320) return false;
            in.seek(12);
            int height = Integer.reverseBytes(in.readInt()), width = Integer.reverseBytes(in.readInt());
            if (width < minWidth || width > maxWidth || height < minHeight || height > maxHeight) return false;
            in.seek(84);
            int fourCc = in.readInt();
            // Only three compression codes are accepted. The first uses 8-byte blocks and the
            // other two use 16-byte blocks.
            if (fourCc != 0x44585431 && fourCc != 0x44585433 && fourCc != 0x44585435) return false;
            // For a 640 by 256 texture with 16-byte blocks, the file needs at least 128 + 160 × 64
            // × 16 = 163968 bytes.
            int block = fourCc == 0x44585431 ? 8 : 16;
            // The block-compressed data must fit after the 128-byte header.
            return in.length() >= 128L + (((width + 3) / 4) * ((height + 3) / 4) * block);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * For every skin except WARCRAFT, the crop follows the width: a width of 1000 gives 324.
     */
    int rightCrop(int width) { return this == WARCRAFT ? 442 : width - 676; }

    int rimLeft() { return this == WARCRAFT ? 818 : 808; }

    /**
     * The video origin sits inside the rim: 823 for most skins, and 826 for WARCRAFT.
     */
    int videoLeft() { return rimLeft() + (this == WARCRAFT ? 8 : 15); }

    int rimTop() { return this == BLIZZCON_2017 ? 823 : this == SILVER ? 825 : 824; }

    int videoTop() { return rimTop() + (this == WARCRAFT ? 4 : 0); }
}
