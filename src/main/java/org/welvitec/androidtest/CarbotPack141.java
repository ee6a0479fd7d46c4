/*
 * Builds and checks an optional alternative graphics set inside a staged data directory. prepare
 * reads the skin manifest and the image relation table, walks every staged file, maps base assets
 * and override sources to destination names, resolves sprite aliases, then links or copies each
 * mapped file into the VIEW folder, writes a per-image flag table, runs the sprite validator and
 * writes the marker last. isRenderDirectory later accepts that folder only when the marker holds
 * exactly the READY bytes and a fixed set of key files are non-empty regular files reached without
 * following links. InvalidData during preparation removes the partial folder and yields a fallback
 * message instead of an exception.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional StarCraft: Carbot local graphics.
 */
final class CarbotPack141 {
    /**
     * Name of the generated folder under the data directory; baseAsset excludes paths under it so
     * the output is never mapped into itself.
     */
    static final String VIEW = "carbot-render141";
    /**
     * Marker file written only after validation succeeds, so its presence separates a finished
     * folder from an interrupted one.
     */
    private static final String MARKER = "carbot-ready141";
    /**
     * The marker must match these bytes exactly; isRenderDirectory compares length first and then
     * content.
     */
    private static final byte[] READY =
            "StarDroid Cartooned presentation 141\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * 512 << 20 = 536,870,912 bytes, the per-file ceiling used by require and by the copy
     * fallback.
     */
    private static final long MAX_FILE = 512L << 20;
    /**
     * Every name needs its own override .dds.vr4 and .dds.grp, and a .fol file when override
     * foliage is present.
     */
    private static final String[] TILESETS =
            {"badlands", "platform", "install", "ashworld", "jungle", "desert",
                    "ice", "twilight"};
    /**
     * Passed to the Files checks so a symbolic link is tested as itself and not as its target.
     */
    private static final LinkOption[] NO_LINKS =
            {LinkOption.NOFOLLOW_LINKS};

    /**
     * Marks missing or malformed data; prepare turns it into a fallback message, while other
     * IOExceptions reach the caller.
     */
    private static final class InvalidData extends IOException {
        InvalidData(String text) {
            super(text);
        }
    }

    static boolean available(File data) {
        return renderDirectory(data) != null;
    }

    /**
     * Returns the VIEW folder only when data is a real directory and that folder passes
     * isRenderDirectory, otherwise null.
     */
    static File renderDirectory(File data) {
        if (data == null || !Files.isDirectory(data.toPath(), NO_LINKS)) {
            return null;
        }
        File output = new File(data, VIEW);
        return isRenderDirectory(output) ? output : null;
    }

    static boolean isRenderDirectory(File output) {
        if (output == null) {
            return false;
        }
        File marker = new File(output, MARKER);
        try {
            // Checking the marker length before readAllBytes avoids reading a large file that
            // could never match.
            if (!Files.isDirectory(output.toPath(), NO_LINKS)
                    || !Files.isRegularFile(marker.toPath(), NO_LINKS)
                    || marker.length() != READY.length
                    || !Arrays.equals(
                    Files.readAllBytes(marker.toPath()), READY)) {
                return false;
            }
            // Spot checks a few files that prepare always produces; the full set is trusted once
            // the marker matches.
            for (String name : new String[] {
                    "main_000.anim", "images.rel", "hd2/unit/cmdicons/cmdicons.dds.grp"}) {
                if (!safeReadyFile(output.toPath(), name)) {
                    return false;
                }
            }
            for (String tileset : TILESETS) {
                if (!safeReadyFile(output.toPath(), "hd2/tileset/" + tileset + ".dds.vr4")) {
                    return false;
                }
            }
            for (String race : new String[] {"terran", "zerg", "protoss"}) {
                if (!safeReadyFile(output.toPath(), "hd2/game/consoles/" + race + "/console_center.dds")) {
                    return false;
                }
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Validates a marker-relative source path one component at a time so ancestors
     * cannot redirect Java's path-opening operations outside the render directory.
     */
    private static boolean safeReadyFile(Path output, String name) throws IOException {
        Path current = output;
        // Each intermediate component must be a real directory and the last a non-empty regular
        // file; for "hd2/unit/cmdicons/cmdicons.dds.grp" three directories are tested, then the
        // file.
        String[] parts = name.split("/");
        for (int index = 0; index < parts.length; index++) {
            current = current.resolve(parts[index]);
            if (index + 1 < parts.length) {
                if (!Files.isDirectory(current, NO_LINKS)) {
                    return false;
                }
            } else if (!regular(current) || Files.size(current) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recognises raw source paths of the alternative set; baseAsset uses it so these never land
     * under their own names. "hd2/anim/carbot/main_017.anim" matches, while "main_17.anim" does
     * not because three digits are required.
     */
    static boolean sourcePath(String normalized) {
        return normalized.matches("hd2/anim/carbot/(main_[0-9]{3}\\.anim|skin\\.json)")
                || normalized.equals("anim/carbot/main.lit")
                || normalized.matches("hd2/carbot/(tileset|unit|game|effect|parallax|"
                + "cursor|glue|portrait|smk)/.+")
                || normalized.matches("carbot/(portrait|glue)/.+\\.webm")
                || normalized.matches("carbot/tileset/[a-z0-9_/]+\\.(fol|bin|cv5|vf4|vx4|vx4ex|wpe)");
    }

    private static boolean regular(Path path) {
        return Files.isRegularFile(path, NO_LINKS);
    }

    /**
     * Accepts only a regular, non-link file of 1 byte up to MAX_FILE; a size lookup that fails
     * also becomes InvalidData.
     */
    private static void require(Path path) throws InvalidData {
        try {
            if (!regular(path) || Files.size(path) < 1 || Files.size(path) > MAX_FILE) {
                throw new InvalidData("Missing or invalid Carbot asset.");
            }
        } catch (IOException error) {
            throw new InvalidData("Missing or invalid Carbot asset.");
        }
    }

    /**
     * Returns the distinct image ids listed by the manifest, limited to 128 KiB; the root must
     * have id 2 and imageList must hold 1 to 4096 entries, with duplicates collapsing in the set.
     */
    private static Set<Integer> imageList(Path skin) throws InvalidData {
        require(skin);
        try {
            if (Files.size(skin) > 128L * 1024L) {
                throw new InvalidData("Invalid Carbot manifest.");
            }
            String text = new String(Files.readAllBytes(skin), StandardCharsets.UTF_8);
            // A leading byte-order mark is removed before parsing.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            JSONObject root = new JSONObject(text);
            JSONArray list = root.getJSONArray("imageList");
            if (root.getInt("id") != 2 || list.length() < 1 || list.length() > 4096) {
                throw new InvalidData("Invalid Carbot manifest.");
            }
            Set<Integer> result = new HashSet<>();
            for (int index = 0; index < list.length(); index++) {
                Object item = list.get(index);
                if (!(item instanceof Number)) {
                    throw new InvalidData("Invalid Carbot image ID.");
                }
                // Reading every number as a double treats JSON integers and decimals alike: 12.0
                // is kept as 12, while 12.5, negative values and 999 or above are rejected.
                double id = ((Number) item).doubleValue();
                if (!Double.isFinite(id) || id != Math.rint(id) || id < 0 || id >= 999) {
                    throw new InvalidData("Invalid Carbot image ID.");
                }
                result.add((int) id);
            }
            return result;
        } catch (IOException | JSONException error) {
            throw new InvalidData("Invalid Carbot manifest.");
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a long so values of 2^31 and above stay
     * positive; bytes 01 02 00 00 give 513.
     */
    private static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    /**
     * The table must be exactly 999 × 8 = 7992 bytes: one 8-byte record per image id, whose first
     * word prepare reads as flags and whose second as an alias target.
     */
    private static byte[] relations(Path data) throws InvalidData {
        try {
            Path relation = data.resolve("images.rel");
            require(relation);
            if (Files.size(relation) != 999L * 8) {
                throw new InvalidData("Invalid image relations.");
            }
            return Files.readAllBytes(relation);
        } catch (IOException error) {
            throw new InvalidData("Invalid image relations.");
        }
    }

    /**
     * Locale.ROOT keeps ASCII digits; id 7 gives "main_007.anim".
     */
    private static String sprite(int id) {
        return String.format(Locale.ROOT, "main_%03d.anim", id);
    }

    /**
     * Selects staged files copied under their own names. The lit and foliage paths are excluded so
     * only an override version, if any, occupies them, and RemasteredPack.assetPath must also
     * accept the path.
     */
    private static boolean baseAsset(String normalized) {
        return !sourcePath(normalized)
                && !normalized.startsWith(VIEW + "/")
                && !normalized.startsWith("classic-webm/")
                && !normalized.equals("anim/main.lit")
                && !normalized.equals("tileset/foliage.bin")
                && !normalized.matches("tileset/[a-z]+\\.fol")
                && !normalized.equals("hd2/tileset/foliage.anim")
                && RemasteredPack.assetPath(normalized) != null;
    }

    /**
     * Maps an override source to the path it replaces, or null: "hd2/carbot/unit/x.grp" becomes
     * "hd2/unit/x.grp", "carbot/portrait/a.webm" becomes "hd2/portrait/a.webm",
     * "carbot/glue/b.webm" becomes "glue/b.webm". Sprite sources are handled separately in
     * prepare.
     */
    private static String overridePath(String normalized) {
        if (normalized.startsWith("hd2/carbot/")) {
            return "hd2/" + normalized.substring("hd2/carbot/".length());
        }
        if (normalized.startsWith("carbot/portrait/") && normalized.endsWith(".webm")) {
            return "hd2/" + normalized.substring("carbot/".length());
        }
        if (normalized.startsWith("carbot/glue/") && normalized.endsWith(".webm")) {
            return normalized.substring("carbot/".length());
        }
        if (normalized.equals("anim/carbot/main.lit")) {
            return "anim/main.lit";
        }
        if (normalized.matches("carbot/tileset/[a-z0-9_]+\\.(fol|bin)")) {
            return normalized.substring("carbot/".length());
        }
        return null;
    }

    /**
     * Throws on the first missing override. Mask files are required only when the base tileset has
     * them, and each base portrait movie already in output needs a matching source under
     * carbot/portrait.
     */
    private static void requiredAssets(Path data, Map<String, Path> output)
            throws InvalidData {
        for (String tileset : TILESETS) {
            require(data.resolve("hd2/carbot/tileset/" + tileset + ".dds.vr4"));
            require(data.resolve("hd2/carbot/tileset/" + tileset + ".dds.grp"));
            for (String suffix : new String[] {".tmsk", "_mask.dds.grp"}) {
                if (regular(data.resolve("hd2/tileset/" + tileset + suffix))) {
                    require(data.resolve("hd2/carbot/tileset/" + tileset + suffix));
                }
            }
        }
        for (String race : new String[] {"terran", "zerg", "protoss"}) {
            for (String name : new String[] {
                    "console_left.dds", "console_center.dds", "console_right.dds",
                    "conover.dds"}) {
                require(data.resolve("hd2/carbot/game/consoles/" + race + "/" + name));
            }
        }
        require(data.resolve("hd2/carbot/unit/cmdicons/cmdicons.dds.grp"));
        for (String name : new String[] {"wirefram", "grpwire", "tranwire"}) {
            require(data.resolve("hd2/carbot/unit/wirefram/" + name + ".dds.grp"));
        }
        require(data.resolve("hd2/carbot/parallax/star.spk"));
        require(data.resolve("hd2/carbot/parallax/star.dds.grp"));
        int portraits = 0;
        // output holds only base assets at this point, so the keys counted here are base portrait
        // paths.
        for (String normalized : output.keySet()) {
            if (normalized.startsWith("hd2/portrait/") && normalized.endsWith(".webm")) {
                require(data.resolve("carbot/" + normalized.substring("hd2/".length())));
                portraits++;
            }
        }
        if (portraits == 0) {
            throw new InvalidData("Missing Carbot portraits.");
        }
        // Override foliage also requires the foliage table and one .fol file per tileset.
        Path foliage = data.resolve("hd2/carbot/tileset/foliage.anim");
        if (regular(foliage)) {
            require(data.resolve("carbot/tileset/foliage.bin"));
            for (String tileset : TILESETS) {
                require(data.resolve("carbot/tileset/" + tileset + ".fol"));
            }
        }
    }

    /**
     * Checks headers by extension; other file types are only checked by require. Fields are
     * compared with fixed values and widths and heights must lie in 1 to 16384; a file too short
     * for readFully ends as an IOException and so as InvalidData.
     */
    private static void checkPresentation(Path source) throws InvalidData {
        require(source);
        String name = source.getFileName().toString();
        try (RandomAccessFile input = new RandomAccessFile(source.toFile(), "r")) {
            if (name.endsWith(".webm")) {
                if (input.length() < 64 || input.readInt() != 0x1A45DFA3) {
                    throw new InvalidData("Invalid Carbot movie.");
                }
            } else if (name.endsWith(".dds")) {
                byte[] header = new byte[128];
                input.readFully(header);
                if (u32(header, 0) != 0x20534444 || u32(header, 4) != 124
                        || u32(header, 76) != 32 || u32(header, 12) < 1
                        || u32(header, 12) > 16384 || u32(header, 16) < 1
                        || u32(header, 16) > 16384) {
                    throw new InvalidData("Invalid Carbot texture.");
                }
            } else if (name.endsWith(".dds.grp") || name.endsWith(".dds.vr4")) {
                byte[] header = new byte[8];
                input.readFully(header);
                // Bytes 4 and 5 hold a 16-bit frame count, and the first word must equal the file
                // length.
                int frames = (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
                if (u32(header, 0) != input.length() || frames < 1 || frames > 16384
                        || (header[6] & 0xFF) != 2 || (header[7] & 0xFF) != 16) {
                    throw new InvalidData("Invalid Carbot texture group.");
                }
                long position = 8;
                for (int index = 0; index < frames; index++) {
                    // Ensures a full 12-byte entry remains before it is read.
                    if (position > input.length() - 12) {
                        throw new InvalidData("Truncated Carbot texture group.");
                    }
                    input.seek(position);
                    byte[] entry = new byte[12];
                    input.readFully(entry);
                    long block = u32(entry, 8);
                    int width = (entry[4] & 0xFF) | (entry[5] & 0xFF) << 8;
                    int height = (entry[6] & 0xFF) | (entry[7] & 0xFF) << 8;
                    // The block size must be at least 128 and fit in what follows the entry, and
                    // each block must start with a fixed 4-byte value.
                    if (u32(entry, 0) != 0 || width < 1 || height < 1
                            || width > 16384 || height > 16384
                            || block < 128
                            || block > input.length() - position - 12) {
                        throw new InvalidData("Invalid Carbot texture frame.");
                    }
                    input.seek(position + 12);
                    if (input.readInt() != 0x44445320) {
                        throw new InvalidData("Invalid Carbot texture frame.");
                    }
                    position += 12 + block;
                }
                // Frames must cover the file exactly: one frame with a 200-byte block moves
                // position from 8 to 220, so the file must be 220 bytes long.
                if (position != input.length()) {
                    throw new InvalidData("Trailing Carbot texture group data.");
                }
            }
        } catch (IOException error) {
            throw new InvalidData("Invalid or incomplete Carbot presentation data.");
        }
    }

    /**
     * Returns an empty string when no manifest is staged, a success message once the folder is
     * complete, or a fallback message on InvalidData; other IOExceptions propagate after cleanup.
     */
    static String prepare(
            File stagedDirectory,
            int sourceSpriteCount,
            Hd2SpritePack.Validator validator,
            RemasteredPack.Progress progress) throws IOException {
        Path data = stagedDirectory.toPath();
        Path output = data.resolve(VIEW);
        Path visibleRoot = data.resolve("hd2/anim/carbot/skin.json");
        // Thrown before the try, so an existing folder is left in place rather than removed by the
        // finally block.
        if (Files.exists(output, NO_LINKS)) {
            throw new IOException("Unexpected prebuilt Carbot graphics folder.");
        }
        if (!Files.exists(visibleRoot, NO_LINKS)) {
            return "";
        }
        boolean complete = false;
        try {
            Set<Integer> ids = imageList(visibleRoot);
            byte[] relations = relations(data);
            List<Path> files = new ArrayList<>();
            // Files.walk does not follow links here; any link aborts with a plain IOException that
            // is not turned into the fallback, as does passing 100,000 regular files.
            try (Stream<Path> stream = Files.walk(data)) {
                for (Path current : (Iterable<Path>) stream::iterator) {
                    if (Files.isSymbolicLink(current)) {
                        throw new IOException("Graphics paths cannot contain links.");
                    }
                    if (regular(current)) {
                        files.add(current);
                    }
                    if (files.size() > 100000) {
                        throw new IOException("Too many graphics files.");
                    }
                }
            }
            // Insertion order is kept, and a later put for an existing key swaps the source
            // without moving the entry.
            Map<String, Path> mapping = new LinkedHashMap<>();
            for (Path source : files) {
                String name = RemasteredPack.safePath(data.relativize(source).toString());
                if (baseAsset(name)) {
                    mapping.put(name, source);
                }
            }
            // Runs before overrides are added, so the portrait check sees base keys only.
            requiredAssets(data, mapping);
            for (Path source : files) {
                String canonical = RemasteredPack.safePath(
                        data.relativize(source).toString());
                String override = overridePath(canonical);
                if (override != null) {
                    checkPresentation(source);
                    mapping.put(override, source);
                    // A glue movie is also placed under hd2/, so carbot/glue/x.webm yields both
                    // glue/x.webm and hd2/x.webm under glue.
                    if (override.startsWith("glue/") && override.endsWith(".webm")) {
                        mapping.put("hd2/" + override, source);
                    }
                }
            }
            // One byte per id 0 to 998; an id without its own sprite whose flags have bit 8 set
            // gets 1 and no sprite file at all.
            byte[] images = new byte[999];
            for (int id : ids) {
                if (!regular(data.resolve("hd2/anim/carbot/" + sprite(id)))
                        && (u32(relations, id * 8) & 8) != 0) {
                    images[id] = 1; // flagged in the hidden-shadow table
                    mapping.remove(sprite(id));
                    continue;
                }
                // Follows aliases until an existing sprite is found; each step needs flag 0x200
                // and a listed target below 999, and the seen set stops cycles. If main_005.anim
                // is missing and record 5 points to 9 with main_009.anim present, main_005.anim is
                // taken from main_009.anim.
                Set<Integer> seen = new HashSet<>();
                int current = id;
                while (!regular(data.resolve("hd2/anim/carbot/" + sprite(current)))) {
                    if (!seen.add(current) || (u32(relations, current * 8) & 0x200) == 0) {
                        throw new InvalidData("Carbot sprite is missing.");
                    }
                    long target = u32(relations, current * 8 + 4);
                    if (target >= 999 || !ids.contains((int) target)) {
                        throw new InvalidData("Invalid Carbot sprite alias.");
                    }
                    current = (int) target;
                }
                mapping.put(sprite(id), data.resolve(
                        "hd2/anim/carbot/" + sprite(current)));
            }

            Files.createDirectory(output);
            int done = 0;
            // Each source is re-checked, then hard-linked; if linking fails and nothing exists at
            // the destination, the file is streamed instead, capped at MAX_FILE.
            for (Map.Entry<String, Path> item : mapping.entrySet()) {
                RemasteredPack.check(progress,
                        "Preparing Carbot graphics…", done++, mapping.size());
                Path destination = output.resolve(item.getKey());
                Path source = item.getValue();
                require(source);
                Files.createDirectories(destination.getParent());
                try {
                    Files.createLink(destination, source);
                } catch (UnsupportedOperationException | IOException linkError) {
                    if (Files.exists(destination, NO_LINKS)) {
                        throw new IOException(
                                "Carbot graphics destination already exists.", linkError);
                    }
                    try (InputStream input = Files.newInputStream(source)) {
                        RemasteredPack.copy(input, destination.toFile(),
                                Files.size(source), MAX_FILE, progress,
                                "Preparing Carbot graphics…", done, mapping.size(), null);
                    }
                }
            }
            // The flag table is written under a fixed name next to the mapped assets.
            Files.write(output.resolve("carbot-hidden-shadows.bin"), images);
            RemasteredPack.check(progress,
                    "Checking Carbot graphics…", mapping.size(), mapping.size());
            int decoded;
            try {
                // Any decoding failure becomes InvalidData so the call falls back instead of
                // failing.
                decoded = validator.validate(output.toFile());
            } catch (IOException error) {
                throw new InvalidData("Unsupported Carbot sprites.");
            }
            // The decoded count must be positive and equal sourceSpriteCount.
            if (decoded != sourceSpriteCount || decoded <= 0) {
                throw new InvalidData("Incomplete Carbot sprites.");
            }
            // Written last so isRenderDirectory only accepts a folder that went through every step
            // above; complete is set right after so the finally block keeps it.
            Files.write(output.resolve(MARKER), READY);
            complete = true;
            return "Carbot graphics installed.";
        } catch (InvalidData error) {
            return "Carbot data was found but is incomplete or unsupported. "
                    + "Remastered graphics remain available.";
        } finally {
            // Removes the folder after any failure once it has been created, including exceptions
            // that propagate.
            if (!complete && Files.exists(output, NO_LINKS)) {
                Hd2SpritePack.removeGeneration(output.toFile());
            }
        }
    }

    private CarbotPack141() {
    }
}
