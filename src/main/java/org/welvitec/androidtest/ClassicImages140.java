/*
 * Converts DDS textures under a folder into 256-color PCX images, and writes per-palette copies of
 * shared panel artwork. convert walks the folder, decodes each DDS under game/ or glue/ with
 * decodeDds, picks a palette file, and encodes the result with pcx, which maps each pixel to the
 * nearest palette entry. panels copies dlg.grp and tile.grp into each glue/pal* directory through
 * remapGroup, which translates pixel indices from one palette to another by nearest RGB. Outputs
 * that already exist are skipped, so repeated runs only fill in missing files.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class ClassicImages140 {
    /**
     * Decoded image: argb holds width*height packed 0xAARRGGBB values, row-major, indexed as
     * y*width+x.
     */
    static final class Pixels {
        final int width;
        final int height;
        final int[] argb;

        Pixels(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    static long u32(byte[] bytes, int offset) {
        return NativeData.u32(bytes, offset);
    }

    /**
     * Unsigned little-endian 16-bit read, giving 0..65535.
     */
    static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Extracts the masked bits and scales them to 0..255. For mask 0xF800 the shift is 11 and the
     * maximum is 31, so a raw 16 gives 16*255/31 = 131. A zero mask returns the fallback, which is
     * why a missing alpha mask yields opaque 255.
     */
    static int channel(long pixel, long mask, int fallback) {
        if (mask == 0) return fallback;
        int shift = Long.numberOfTrailingZeros(mask);
        long value = (pixel & mask) >>> shift;
        return (int) (value * 255 / (mask >>> shift));
    }

    /**
     * Expands a 5:6:5 color to opaque ARGB. For example, 0xF800 gives red 31*255/31 = 255 and the
     * result 0xFFFF0000.
     */
    static int color565(int color) {
        int red = ((color >>> 11) & 0x1f) * 255 / 31;
        int green = ((color >>> 5) & 0x3f) * 255 / 63;
        int blue = (color & 0x1f) * 255 / 31;
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Weighted per-channel average that always forces alpha to 0xff. mix(0xFFFF0000, 0xFF0000FF,
     * 2, 1, 3) gives red 510/3 = 170 and blue 255/3 = 85, so 0xFFAA0055.
     */
    static int mix(int left, int right, int leftWeight, int rightWeight, int divisor) {
        int red = ((((left >>> 16) & 0xff) * leftWeight) + (((right >>> 16) & 0xff) * rightWeight)) / divisor;
        int green = ((((left >>> 8) & 0xff) * leftWeight) + (((right >>> 8) & 0xff) * rightWeight)) / divisor;
        int blue = (((left & 0xff) * leftWeight) + ((right & 0xff) * rightWeight)) / divisor;
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Requires the 128-byte header to be present and the fixed header fields to match before any
     * dimension is trusted.
     */
    static Pixels decodeDds(byte[] bytes) throws IOException {
        if (bytes.length < 128 || u32(bytes, 0) != 0x20534444L || u32(bytes, 4) != 124 || u32(bytes, 76) != 32) {
            throw new IOException("Invalid DDS header");
        }
        int height = (int) u32(bytes, 12);
        int width = (int) u32(bytes, 16);
        // These caps keep width*height below 8,388,608, so the int products used for array sizes
        // and byte offsets cannot overflow.
        if (width < 1 || height < 1 || width > 8192 || height > 4096 || (long) width * height > 8388608L) {
            throw new IOException("Invalid DDS dimensions");
        }
        int[] argb = new int[width * height];
        long flags = u32(bytes, 80);
        long four = u32(bytes, 84);
        // With flag bit 0x4 clear, pixels are stored uncompressed. Only 32 bits per pixel is
        // accepted, and all 4*width*height bytes must follow the header.
        if ((flags & 0x4) == 0) {
            if (u32(bytes, 88) != 32 || 128L + 4L * width * height > bytes.length) {
                throw new IOException("Unsupported or truncated DDS pixels");
            }
            long red = u32(bytes, 92);
            long green = u32(bytes, 96);
            long blue = u32(bytes, 100);
            long alpha = u32(bytes, 104);
            for (int pixel = 0; pixel < argb.length; pixel++) {
                long encoded = u32(bytes, 128 + pixel * 4);
                argb[pixel] = (channel(encoded, alpha, 255) << 24)
                        | (channel(encoded, red, 0) << 16)
                        | (channel(encoded, green, 0) << 8)
                        | channel(encoded, blue, 0);
            }
            return new Pixels(width, height, argb);
        }
        // The compressed path selects one of three block formats by the four-character code. Each
        // block covers 4x4 pixels and takes 8 bytes for dxt1 and 16 bytes otherwise.
        boolean dxt1 = four == 0x31545844L;
        boolean dxt3 = four == 0x33545844L;
        boolean dxt5 = four == 0x35545844L;
        if (!dxt1 && !dxt3 && !dxt5) throw new IOException("Unsupported DDS compression");
        int block = dxt1 ? 8 : 16;
        // Rounds both dimensions up to whole blocks. A 5x3 image needs 2*1 = 2 blocks.
        long blocks = ((long) width + 3) / 4 * (((long) height + 3) / 4);
        if (128L + blocks * block > bytes.length) throw new IOException("Truncated DDS blocks");
        int offset = 128;
        int[] palette = new int[4];
        int[] alphas = new int[8];
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                long alphaBits = 0;
                if (dxt5) {
                    alphas[0] = bytes[offset] & 0xff;
                    alphas[1] = bytes[offset + 1] & 0xff;
                    // When the first endpoint is larger, an 8-level ramp is used: endpoints 255
                    // and 0 give alphas[2] = 6*255/7 = 218. Otherwise a 6-level ramp is used, with
                    // fixed 0 and 255 in the last two slots.
                    if (alphas[0] > alphas[1]) {
                        for (int i = 2; i < 8; i++) alphas[i] = ((8 - i) * alphas[0] + (i - 1) * alphas[1]) / 7;
                    } else {
                        for (int i = 2; i < 6; i++) alphas[i] = ((6 - i) * alphas[0] + (i - 1) * alphas[1]) / 5;
                        alphas[6] = 0;
                        alphas[7] = 255;
                    }
                    for (int i = 0; i < 6; i++) alphaBits |= (long) (bytes[offset + 2 + i] & 0xff) << (i * 8);
                } else if (dxt3) {
                    for (int i = 0; i < 8; i++) alphaBits |= (long) (bytes[offset + i] & 0xff) << (i * 8);
                }
                // In dxt3 and dxt5 blocks, the color half follows the 8-byte alpha half.
                int colorOffset = offset + (dxt1 ? 0 : 8);
                int color0 = u16(bytes, colorOffset);
                int color1 = u16(bytes, colorOffset + 2);
                palette[0] = color565(color0);
                palette[1] = color565(color1);
                // In dxt1, color0 <= color1 selects the 3-color mode. In that mode palette[3] is
                // 0, fully transparent black, which pcx later maps to index 0.
                if (dxt1 && color0 <= color1) {
                    palette[2] = mix(palette[0], palette[1], 1, 1, 2);
                    palette[3] = 0;
                } else {
                    palette[2] = mix(palette[0], palette[1], 2, 1, 3);
                    palette[3] = mix(palette[0], palette[1], 1, 2, 3);
                }
                long indices = u32(bytes, colorOffset + 4);
                for (int py = 0; py < 4; py++) {
                    for (int px = 0; px < 4; px++) {
                        int index = py * 4 + px;
                        // Each pixel takes 2 bits of the 32-bit index word, in row order within
                        // the block.
                        int color = palette[(int) (indices >>> (index * 2)) & 3];
                        if (dxt5) color = (color & 0x00ffffff) | (alphas[(int) (alphaBits >>> (index * 3)) & 7] << 24);
                        if (dxt3) color = (color & 0x00ffffff) | (((int) (alphaBits >>> (index * 4)) & 0xf) * 17 << 24);
                        // Edge blocks extend past the image. In a 5-wide image the second block
                        // column keeps only px = 0.
                        if (x + px < width && y + py < height) argb[(y + py) * width + x + px] = color;
                    }
                }
                offset += block;
            }
        }
        return new Pixels(width, height, argb);
    }

    /**
     * Files are sorted so processing order and progress indices are stable. Relative paths are
     * normalized to '/' so the prefix and regex tests work on any platform.
     */
    static void convert(File folder, RemasteredPack.Progress progress) throws IOException {
        List<File> textures = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(folder.toPath())) {
            stream.filter(path -> path.toString().endsWith(".dds")).sorted().forEach(path -> textures.add(path.toFile()));
        }
        for (int i = 0; i < textures.size(); i++) {
            File source = textures.get(i);
            RemasteredPack.check(progress, "Preparing classic interface…", i, textures.size());
            String relative = folder.toPath().relativize(source.toPath()).toString().replace(File.separatorChar, '/');
            if (!(relative.startsWith("game/") || relative.startsWith("glue/"))) continue;
            long length = source.length();
            // The size is checked before the file is read into memory.
            if (length > 32L * 1024 * 1024) throw new IOException("Classic interface texture is too large.");
            Pixels pixels = decodeDds(Files.readAllBytes(source.toPath()));
            // Console textures must be exactly 640 wide and at most 480 tall. They are placed at
            // the bottom of a 640x480 canvas, and the rows above stay 0 (alpha 0), which become
            // index 0 in the PCX.
            if (relative.matches("game/[tzpn]console\\.dds")) {
                if (pixels.width != 640 || pixels.height > 480) throw new IOException("Invalid classic console dimensions.");
                int[] full = new int[640 * 480];
                System.arraycopy(pixels.argb, 0, full, (480 - pixels.height) * 640, pixels.argb.length);
                pixels = new Pixels(640, 480, full);
            }
            // Images larger than 2048 in either dimension are skipped, and this check runs after
            // the console padding.
            if (pixels.width > 2048 || pixels.height > 2048) continue;
            // game/ textures use the tunit palette. glue/ textures use the nearest tfont.pcx found
            // walking upward from the texture's directory, stopping before the root folder; if
            // none is found, a scene palette is chosen from the first directory name.
            File palette = new File(folder, "game/tunit.pcx");
            if (relative.startsWith("glue/")) {
                File parent = source.getParentFile();
                boolean found = false;
                while (parent != null && !parent.equals(folder)) {
                    File local = new File(parent, "tfont.pcx");
                    if (local.isFile()) {
                        palette = local;
                        found = true;
                        break;
                    }
                    parent = parent.getParentFile();
                }
                if (!found) palette = new File(folder, "glue/" + scenePalette(relative) + "/tfont.pcx");
            }
            byte[] paletteBytes = Files.readAllBytes(palette.toPath());
            // 897 bytes is a 128-byte header plus a marker byte plus a 768-byte palette, the size
            // of an image with no pixel rows. The palette is always taken from the last 768 bytes.
            if (paletteBytes.length < 897) throw new IOException("Classic interface palette is missing.");
            byte[] rgb = Arrays.copyOfRange(paletteBytes, paletteBytes.length - 768, paletteBytes.length);
            // Replaces the 4-character ".dds" suffix with ".pcx", placing the output next to its
            // source.
            File target = new File(folder, relative.substring(0, relative.length() - 4) + ".pcx");
            if (!target.exists()) {
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(pcx(pixels, rgb));
                    // Forces the bytes to storage before the stream closes.
                    output.getFD().sync();
                }
            }
        }
    }

    /**
     * Expects a path that starts with "glue/" and uses the first directory after it. For example,
     * "glue/readyz/x.dds" gives "palrz", and any unlisted name (or a bare file name) gives
     * "palmm".
     */
    static String scenePalette(String relative) {
        String name = relative.substring(5).split("/", 2)[0];
        switch (name) {
            case "load":
            case "login":
            case "chatroom":
            case "selconn":
            case "battle.net":
            case "battlenet":
            case "create":
            case "gamesel":
                return "palnl";
            case "campaign":
            case "expcampaign":
                return "palcs";
            case "readyp":
                return "palrp";
            case "readyt":
                return "palrt";
            case "readyz":
                return "palrz";
            default:
                return "palmm";
        }
    }

    /**
     * Rows are padded to an even width (641 becomes 642), and the padding bytes stay 0. Header
     * byte 2 stays 0, so pixel bytes are written one per pixel without run-length encoding.
     */
    static byte[] pcx(Pixels pixels, byte[] rgb) throws IOException {
        int bytesPerLine = (pixels.width + 1) & ~1;
        byte[] image = new byte[bytesPerLine * pixels.height + 897];
        image[0] = 10;
        image[1] = 5;
        image[3] = 8;
        put16(image, 8, pixels.width - 1);
        put16(image, 10, pixels.height - 1);
        put16(image, 12, pixels.width);
        put16(image, 14, pixels.height);
        image[65] = 1;
        put16(image, 66, bytesPerLine);
        put16(image, 68, 1);
        int[] palette = new int[256];
        Map<Integer, Integer> exact = new HashMap<>();
        // Index 0 is left out of the exact lookup and of the nearest search, which reserves it for
        // transparent pixels. When palette colors repeat, the lowest index wins.
        for (int i = 0; i < 256; i++) {
            palette[i] = ((rgb[i * 3] & 0xff) << 16)
                    | ((rgb[i * 3 + 1] & 0xff) << 8)
                    | (rgb[i * 3 + 2] & 0xff);
            if (i != 0 && !exact.containsKey(palette[i])) exact.putIfAbsent(palette[i], i);
        }
        for (int y = 0; y < pixels.height; y++) {
            for (int x = 0; x < pixels.width; x++) {
                int color = pixels.argb[y * pixels.width + x];
                int index = 0;
                // Pixels with alpha below 128 keep index 0.
                if ((color >>> 24) >= 128) {
                    int opaque = color & 0x00ffffff;
                    Integer exactIndex = exact.get(opaque);
                    if (exactIndex != null) {
                        index = exactIndex;
                    } else {
                        // Finds the smallest squared RGB distance over indices 1..255, keeping the
                        // first index on ties. The result is cached in exact so later pixels of
                        // the same color skip the search.
                        int best = Integer.MAX_VALUE;
                        for (int i = 1; i < 256; i++) {
                            int dr = ((opaque >>> 16) & 0xff) - ((palette[i] >>> 16) & 0xff);
                            int dg = ((opaque >>> 8) & 0xff) - ((palette[i] >>> 8) & 0xff);
                            int db = (opaque & 0xff) - (palette[i] & 0xff);
                            int score = dr * dr + dg * dg + db * db;
                            if (score < best) {
                                best = score;
                                index = i;
                            }
                        }
                        exact.put(opaque, index);
                    }
                }
                image[128 + y * bytesPerLine + x] = (byte) index;
            }
        }
        // The 12 marker byte is followed by the 768-byte palette at the end of the file.
        image[128 + bytesPerLine * pixels.height] = 12;
        System.arraycopy(rgb, 0, image, 129 + bytesPerLine * pixels.height, 768);
        return image;
    }

    /**
     * Writes the low 16 bits little-endian, and any higher bits are dropped.
     */
    static void put16(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }

    /**
     * A missing glue directory returns without work, but both reference palettes are read before
     * the loop, so a missing palnl or tunit palette throws even if every output already exists.
     * dlg.grp is remapped from the palnl palette as flat pixel bytes, and tile.grp from the tunit
     * palette as row-encoded frames.
     */
    static void panels(File folder) throws IOException {
        File[] entries = new File(folder, "glue").listFiles();
        if (entries == null) return;
        byte[] startup = palette(new File(folder, "glue/palnl/tfont.pcx"));
        byte[] units = palette(new File(folder, "game/tunit.pcx"));
        for (File entry : entries) {
            if (!entry.isDirectory() || !entry.getName().startsWith("pal")) continue;
            File font = new File(entry, "tfont.pcx");
            if (!font.isFile()) continue;
            byte[] palette = palette(font);
            for (String name : new String[]{"dlg.grp", "tile.grp"}) {
                File output = new File(entry, name);
                if (output.exists()) continue;
                File source = new File(folder, name.equals("dlg.grp") ? "glue/palnl/dlg.grp" : "dlgs/tile.grp");
                if (!source.isFile()) throw new IOException("Missing shared classic panel artwork.");
                byte[] converted = remapGroup(Files.readAllBytes(source.toPath()),
                        name.equals("dlg.grp") ? startup : units, palette, name.equals("dlg.grp"));
                Files.write(output.toPath(), converted);
            }
        }
    }

    /**
     * Same rule as in convert: at least 897 bytes, keeping the trailing 768.
     */
    static byte[] palette(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length < 897) throw new IOException("Invalid classic palette.");
        return Arrays.copyOfRange(bytes, bytes.length - 768, bytes.length);
    }

    /**
     * Each source index 1..255 maps to its nearest target index 1..255. map[0] stays 0, so index 0
     * passes through unchanged.
     */
    static byte[] remapGroup(byte[] group, byte[] source, byte[] target, boolean flat) throws IOException {
        if (group.length < 6 || group.length > 4L * 1024 * 1024) throw new IOException("Invalid classic panel group.");
        int[] map = new int[256];
        for (int i = 1; i < 256; i++) {
            int best = Integer.MAX_VALUE;
            for (int candidate = 1; candidate < 256; candidate++) {
                int dr = (source[i * 3] & 0xff) - (target[candidate * 3] & 0xff);
                int dg = (source[i * 3 + 1] & 0xff) - (target[candidate * 3 + 1] & 0xff);
                int db = (source[i * 3 + 2] & 0xff) - (target[candidate * 3 + 2] & 0xff);
                int score = dr * dr + dg * dg + db * db;
                if (score < best) {
                    best = score;
                    map[i] = candidate;
                }
            }
        }
        // The output starts as a copy, so headers, row tables and run bytes are kept and only
        // pixel bytes are rewritten.
        byte[] result = group.clone();
        // Frames may point into the same bytes. This flag keeps a shared row-encoded byte from
        // being mapped twice.
        boolean[] paletteRemapped = new boolean[group.length];
        // The frame count sits at offset 0, and each frame has an 8-byte header starting at offset
        // 6: width at +2, height at +3, data offset at +4.
        int frames = u16(group, 0);
        if (frames < 1 || 6L + frames * 8L > group.length) throw new IOException("Invalid classic panel frames.");
        for (int frame = 0; frame < frames; frame++) {
            int header = 6 + frame * 8;
            int width = group[header + 2] & 0xff;
            int height = group[header + 3] & 0xff;
            // Offsets above the int range become negative here and are rejected by the next check.
            int offset = (int) u32(group, header + 4);
            if (offset < 0 || offset >= group.length) throw new IOException("Invalid classic panel frame offset.");
            if (flat) {
                if ((long) offset + width * height > group.length) throw new IOException("Truncated classic panel.");
                for (int i = offset; i < offset + width * height; i++) result[i] = (byte) map[group[i] & 0xff];
                continue;
            }
            // A table of height 16-bit row offsets, relative to the frame offset, comes first.
            if ((long) offset + height * 2L > group.length) throw new IOException("Truncated classic panel rows.");
            for (int y = 0; y < height; y++) {
                int position = offset + u16(group, offset + y * 2);
                int x = 0;
                while (x < width) {
                    if (position >= group.length) throw new IOException("Truncated classic panel pixels.");
                    byte byteValue = group[position++];
                    int unsigned = byteValue & 0xff;
                    // 0x80 skips transparent pixels, 0x40 repeats one stored byte, otherwise bytes are copied.
                    boolean transparent = (unsigned & 0x80) != 0;
                    boolean repeat = !transparent && (unsigned & 0x40) != 0;
                    int count = transparent ? unsigned & 0x7f : repeat ? unsigned & 0x3f : unsigned;
                    // 0x85 skips 5 pixels, 0x45 repeats the one following byte 5 times, and 0x03
                    // copies 3 following bytes. A zero count, or a run past the row width, is
                    // rejected.
                    if (count == 0 || x + count > width) throw new IOException("Invalid classic panel run.");
                    x += count;
                    if (transparent) continue;
                    int stored = repeat ? 1 : count;
                    if (position + stored > group.length) throw new IOException("Truncated classic panel run.");
                    for (int i = position; i < position + stored; i++) {
                        if (!paletteRemapped[i]) result[i] = (byte) map[group[i] & 0xff];
                        paletteRemapped[i] = true;
                    }
                    position += stored;
                }
            }
        }
        return result;
    }

    private ClassicImages140() {
    }
}
