/*
 * Counts how many tilesets have usable animated-water files under a root folder by checking each
 * file's header, not just that it exists. installedTilesets first needs two shared effect files.
 * For each tileset it then gets frame counts from frames and hands them to hasMapping. Any read
 * error or failed check gives 0 or false.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

/** Recognizes the HD2 animated water payloads. */
final class AnimatedWater212 {
    private static final String[] TILESETS = {"badlands", "jungle", "ice", "twilight"};
    static final int TILESET_COUNT = TILESETS.length;

    /** Returns 0..{@link #TILESET_COUNT}, the number of tilesets with complete animated water assets. */
    static int installedTilesets(File root) {
        if (root == null) return 0;
        File effect = new File(root, "hd2/effect");
        // Every tileset needs both shared files, so if either one has no valid frames, none of the
        // tilesets counts.
        if (frames(new File(effect, "water_normal_1.dds.grp"), false) == 0
                || frames(new File(effect, "water_normal_2.dds.grp"), false) == 0) return 0;
        File tileset = new File(root, "hd2/tileset");
        int installed = 0;
        for (String name : TILESETS) {
            int vr4 = frames(new File(tileset, name + ".dds.vr4"), true);
            if (vr4 != 0) {
                int mask = frames(new File(tileset, name + "_mask.dds.grp"), true);
                if (mask > 0 && hasMapping(new File(tileset, name + ".tmsk"), vr4, mask)) {
                    installed++;
                }
            }
        }
        return installed;
    }

    private static int frames(File file, boolean tileFormat) {
        if (!file.isFile()) return 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            // 148 bytes is the fixed header read below: 8 file bytes, 12 first-frame bytes and a
            // 128-byte embedded header.
            if (length < 148 || length > 64L << 20) return 0;
            ByteBuffer h = ByteBuffer.allocate(148).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(h.array());
            int count = Short.toUnsignedInt(h.getShort(4));
            // The size stored at offset 0 must equal the real length, and each frame needs at
            // least 140 bytes, so 3 frames need at least 8 + 420 = 428.
            if (h.getInt(0) != length || h.getShort(6) != 0x1002
                    || count == 0 || count > 16_384
                    || length < 8L + 140L * count) return 0;
            int width = Short.toUnsignedInt(h.getShort(12));
            int height = Short.toUnsignedInt(h.getShort(14));
            int dds = h.getInt(16);
            int maxDds = file.getName().endsWith(".vr4") ? 8192 : 1 << 20;
            // The first frame takes dds + 20 bytes including the file header, and each further
            // frame takes between 140 and maxDds + 12 bytes.
            if (h.getInt(8) != 0 || width == 0 || width > 512 || height == 0 || height > 512
                    || (tileFormat && (width != 64 || height != 64))
                    || dds < 128 || dds > maxDds
                    || length < dds + 20L + 140L * (count - 1)
                    || length > dds + 20L + (long) (count - 1) * (maxDds + 12)) return 0;
            int fourCc = h.getInt(104);
            if (h.getInt(20) != 0x2053_4444 || h.getInt(24) != 124 || h.getInt(96) != 32
                    || h.getInt(32) != height || h.getInt(36) != width
                    || (h.getInt(100) & 4) == 0
                    || (fourCc != 0x3154_5844 && fourCc != 0x3354_5844 && fourCc != 0x3554_5844)) return 0;
            // For 64×64 there are 16×16 = 256 blocks. The first code needs 8 bytes per block, so
            // dds must be at least 128 + 2048 = 2176; the other codes need 4224.
            int blocks = ((width + 3) / 4) * ((height + 3) / 4);
            return dds >= 128 + blocks * (fourCc == 0x3154_5844 ? 8 : 16) ? count : 0;
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Each entry must map a distinct frame below frames to a variant below variants; frames
     * without an entry are allowed.
     */
    private static boolean hasMapping(File file, int frames, int variants) {
        if (!file.isFile()) return false;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length < 12 || length > 128L << 10) return false;
            ByteBuffer data = ByteBuffer.allocate((int) length).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(data.array());
            if (data.getInt() != 0x544D_534B || data.getShort() != 1) return false;
            int count = Short.toUnsignedInt(data.getShort());
            // The length must be exactly 8 + 4 per entry, so a count of 3 means 20 bytes; the
            // 12-byte minimum forces at least one entry.
            if (count > frames || length != 8 + 4L * count) return false;
            BitSet seen = new BitSet(frames);
            while (data.hasRemaining()) {
                int frame = Short.toUnsignedInt(data.getShort());
                int variant = Short.toUnsignedInt(data.getShort());
                if (frame >= frames || variant >= variants || seen.get(frame)) return false;
                seen.set(frame);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
