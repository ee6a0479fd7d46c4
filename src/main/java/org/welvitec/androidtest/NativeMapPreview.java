/*
 * Draws a terrain preview at most 128 pixels on its longer side by sampling the map's MTXM tile
 * grid. Each tile index is looked up in a palette built from the tileset's asset files, and the
 * palette is cached in this object by tileset and terrain kind. Some listed tile indices of one
 * tileset get extra handling, and markers for a few unit types are drawn over the terrain.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Renders a small terrain preview bitmap from map sections. */
final class NativeMapPreview {
    /**
     * Indexed by the low three bits of the ERA byte, so all eight values 0–7 have a name.
     */
    private static final String[] TILESETS = {"badlands", "platform", "install", "ashworld", "jungle", "desert", "ice", "twilight"};
    /**
     * Palettes keyed by tileset × 2 plus 1 for modern terrain; tileset 7 with modern terrain uses
     * key 15.
     */
    private final Map<Integer, int[]> colors = new HashMap<>();
    /**
     * Palette keys built under the legacy ramp layout; the drawing loop checks this for tile
     * 15953.
     */
    private final Set<Integer> legacyRampFallbacks = new HashSet<>();

    Bitmap create(byte[] bytes) throws IOException {
        NativeMapInfo info = NativeMapInfo.parse(bytes);
        return create(info.sections, info.width, info.height);
    }

    Bitmap create(Map<String, byte[]> sections, int width, int height) throws IOException {
        if (width < 1 || height < 1 || width > 256 || height > 256) throw new IOException("Unsupported preview dimensions");
        byte[] era = sections.get("ERA "), mtxm = sections.get("MTXM"), units = sections.get("UNIT");
        // MTXM holds two bytes per tile, so a 64 × 64 map needs at least 8192 bytes.
        if (mtxm == null || mtxm.length < width * height * 2) throw new IOException("Map terrain is missing");
        if (era != null && era.length < 2) throw new IOException("Preview tileset is missing");
        int tileset = era == null ? 0 : era[0] & 7;
        boolean modernTerrain = NativeTerrain110.modern(tileset, mtxm, width * height);
        int colorKey = tileset * 2 + (modernTerrain ? 1 : 0);
        int[] palette = colors.get(colorKey);
        if (palette == null) {
            String name = "tileset/" + TILESETS[tileset];
            byte[] cv5 = NativeBridge.asset(-1, name + ".cv5"), vf4 = NativeBridge.asset(-1, name + ".vf4");
            byte[] vx4 = NativeBridge.asset(-1, name + ".vx4"), vr4 = NativeBridge.asset(-1, name + ".vr4"), wpe = NativeBridge.asset(-1, name + ".wpe");
            // Without a .vx4 asset, the .vx4ex variant is used, whose entries are four bytes wide,
            // so each record is 64 bytes instead of 32.
            boolean extended = vx4 == null;
            if (extended) vx4 = NativeBridge.asset(-1, name + ".vx4ex");
            int vx4Stride = (extended ? 4 : 2) * 16;
            // WPE needs 256 entries of 4 bytes, so any colour index 0–255 read below stays in
            // range.
            if (cv5 == null || vf4 == null || vx4 == null || vr4 == null || wpe == null || wpe.length < 1024) throw new IOException("Preview tileset is missing");
            if (cv5.length % 52 != 0 || vf4.length % 32 != 0
                    || vx4.length == 0 || vx4.length % vx4Stride != 0
                    || vr4.length == 0 || vr4.length % 64 != 0)
                throw new IOException("Preview tileset has invalid tile records");
            // Each 52-byte cv5 record holds 16 megatile words from offset 20; 77688 bytes give
            // 1494 records and 23904 tiles.
            int tiles = cv5.length / 52 * 16;
            boolean legacyRamp = !extended && tileset == 7 && cv5.length == 77688 && vx4.length == 167424 && vr4.length >= 1799936;
            // 32768 covers every 15-bit tile index; in the legacy layout the listed ramp indices,
            // such as 29687, lie beyond the 23904 tiles, so the larger array is needed.
            palette = new int[!legacyRamp && !modernTerrain ? tiles : 32768];
            // Tiles without a colour stay opaque black.
            Arrays.fill(palette, 0xff000000);
            for (int i = 0; i < tiles; i++) {
                int megaWord = NativeArt.u16(cv5, (i / 16) * 52 + 20 + (i % 16) * 2);
                if (megaWord >= vx4.length / vx4Stride) throw new IOException("Preview tileset references a missing megatile");
                long micro = extended ? NativeArt.u32(vx4, megaWord * vx4Stride) & 0xffffffffL : NativeArt.u16(vx4, megaWord * vx4Stride);
                // Dropping the low bit of the first megatile entry gives the vr4 minitile index.
                long minitile = micro >>> 1;
                if (minitile >= vr4.length / 64) throw new IOException("Preview tileset references a missing minitile");
                // One pixel of the first minitile, looked up in the WPE palette.
                int color = vr4[(int)minitile * 64 + 55] & 0xff;
                // WPE entries are four bytes, of which the first three are used as red, green and
                // blue.
                int rgbOffset = color * 4;
                palette[i] = 0xff000000 | (wpe[rgbOffset] & 0xff) << 16 | (wpe[rgbOffset + 1] & 0xff) << 8 | wpe[rgbOffset + 2] & 0xff;
            }
            // For this Twilight tileset, the listed ramp tiles take their colour from fixed minitiles.
            if (legacyRamp && !modernTerrain) {
                int[] ramps = {29687, 30145, 30388, 30883, 31122, 15953};
                int[] megas = {55248, 33868, 52775, 49689, 2872, 51684};
                for (int i = 0; i < ramps.length; i++) {
                    // The fixed values are halved to index vr4, the same shift applied to micro
                    // above.
                    int minitile = vr4[megas[i] / 2 * 64 + 55] & 0xff, wpeOffset = minitile * 4;
                    palette[ramps[i]] = 0xff000000 | (wpe[wpeOffset] & 0xff) << 16 | (wpe[wpeOffset + 1] & 0xff) << 8 | wpe[wpeOffset + 2] & 0xff;
                }
            }
            // Modern terrain from a non-extended tileset is further adjusted by NativeTerrain110.
            if (modernTerrain && !extended) NativeTerrain110.apply(tileset, cv5, vf4, vx4, vr4, wpe, palette);
            if (legacyRamp) legacyRampFallbacks.add(colorKey);
            colors.put(colorKey, palette);
        }
        // Whether the map uses any of the ramp tiles listed above.
        boolean legacyRampPresent = false;
        for (int i = 0; i < width * height * 2; i += 2) {
            int tile = NativeArt.u16(mtxm, i) & 0x7fff;
            if (tile == 29687 || tile == 30145 || tile == 30388 || tile == 30883 || tile == 31122) { legacyRampPresent = true; break; }
        }
        // Scales the longer side to 128 while keeping the aspect ratio; a 192 × 96 map gives 128 ×
        // 64.
        int previewWidth = Math.max(1, width * 128 / Math.max(width, height)), previewHeight = Math.max(1, height * 128 / Math.max(width, height));
        int[] preview = new int[previewWidth * previewHeight];
        for (int y = 0; y < previewHeight; y++) for (int x = 0; x < previewWidth; x++) {
            // Nearest-tile sampling: on a 256-wide map, preview column x reads tile column 2x.
            int sourceX = x * width / previewWidth, sourceY = y * height / previewHeight, tile = NativeArt.u16(mtxm, (sourceY * width + sourceX) * 2) & 0x7fff;
            // Tile 15953 falls back to the first palette colour when no listed ramp tile is used.
            preview[y * previewWidth + x] = tile == 15953 && !legacyRampPresent && !modernTerrain && legacyRampFallbacks.contains(colorKey)
                    ? palette[0] : tile < palette.length ? palette[tile] : 0xff000000;
        }
        // UNIT records are 36 bytes; a trailing partial record is ignored.
        if (units != null) for (int offset = 0; offset + 36 <= units.length; offset += 36) {
            // Stamp markers for selected unit types on top of the terrain.
            int type = NativeArt.u16(units, offset + 8);
            if (type != 214 && type != 188 && (type < 176 || type > 178)) continue;
            // Unit positions are in pixels of 32 per tile; x = 1024 on a 64-wide map at 128
            // preview pixels gives column 64.
            int x = NativeArt.u16(units, offset + 4) * previewWidth / (width * 32);
            // Type 214 gets a yellow 5 × 5 square and the others a cyan 3 × 3 one, clipped at the
            // preview edges.
            int y = NativeArt.u16(units, offset + 6) * previewHeight / (height * 32), color = type == 214 ? 0xffffff00 : 0xff00d4d4, radius = type == 214 ? 2 : 1;
            for (int py = Math.max(0, y - radius); py <= Math.min(previewHeight - 1, y + radius); py++)
                for (int px = Math.max(0, x - radius); px <= Math.min(previewWidth - 1, x + radius); px++) preview[py * previewWidth + px] = color;
        }
        return Bitmap.createBitmap(preview, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    }
}
