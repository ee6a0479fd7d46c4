/*
 * Builds, checks and reports on a zip bundle of interface files exported from an MPQ archive.
 * names() fixes the whitelist of entry paths. importArchive writes an export to a temp file, and
 * install moves it over the bundle only after validate accepts it and it keeps every menu font and
 * campaign palette the old bundle had. validate and entries both read manifest.json through
 * readManifest, which bounds its size. The reporting methods reopen the zip on each call and turn
 * a damaged bundle's IOException into text.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InterfaceData {
    /**
     * File name of the installed bundle inside filesDir; importArchive uses it as the move
     * destination.
     */
    static final String NAME = "StarDroid-Interface.zip";
    /**
     * Each size yields two whitelisted names in names(), one per font folder; "16x" is a size
     * label like the others.
     */
    static final String[] FONT_SIZES = {"8", "10", "12", "14", "16", "16x",
        "32", "50"};
    /**
     * Subset of FONT_SIZES that summary counts and that install refuses to lose.
     */
    static final String[] MENU_FONTS = {"8", "10", "14", "16", "16x"};

    /**
     * Builds a new list on every call, in lowercase backslash form to match the normalisation in
     * entries and validate: 16 font names (2 prefixes × 8 sizes), 5 palcs files and 9 single
     * entries, 30 in all. validate derives its entry and zip-size caps from this count.
     */
    static List<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (String prefix : new String[] {"files\\font\\", "font\\"}) {
            for (String size : FONT_SIZES) names.add(prefix + "font" + size + ".fnt");
        }
        String[] palcs = {"backgnd.pcx", "tfont.pcx", "teffect.pcx", "dlg.grp",
            "tile.grp"};
        for (String entry : palcs) names.add("glue\\palcs\\" + entry);
        names.add("glue\\create\\plistmap2.pcx");
        names.add("glue\\create\\pinfo.pcx");
        names.add("glue\\create\\pslots.pcx");
        names.add("rez\\gluload.bin");
        names.add("rez\\statlb.bin");
        names.add("glue\\load\\plist.pcx");
        names.add("glue\\load\\pinfo.pcx");
        names.add("glue\\palnl\\pcancel.pcx");
        names.add("glue\\palnl\\pok.pcx");
        return names;
    }

    /**
     * The source must pass validate. A destination that fails validate contributes no files, so
     * any valid replacement may overwrite it. Example: the old bundle has font8, font10 and
     * backgnd, and the new one has only font8; the exception then names font10.fnt and
     * glue/palcs/backgnd.pcx, and source is left unmoved.
     */
    static void install(File source, File destination) throws IOException {
        validate(source);
        if (destination.isFile()) {
            Set<String> existingRequired = new LinkedHashSet<>();
            try {
                validate(destination);
                existingRequired.addAll(menuFiles(destination));
            } catch (IOException ignored) {
                // A broken previous interface has no menu files worth keeping.
            }
            final Set<String> replacementRequired = menuFiles(source);
            // What remains is every menu file the old bundle had and the replacement lacks.
            existingRequired.removeAll(replacementRequired);
            if (!existingRequired.isEmpty()) throw new PreserveExisting(
                "Your existing interface was kept because this replacement lacks previously imported menu files: "
                    + String.join(", ", existingRequired) + ".");
        }
        // ATOMIC_MOVE lets readers see either the old bundle or the new one, never a partial file.
        // It needs both paths on one filesystem, which importArchive ensures by putting both in
        // filesDir.
        Files.move(source.toPath(), destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    static String importArchive(FileChannel mpq, File filesDir,
            MissionBundle.Progress progress) throws IOException {
        File temp = new File(filesDir, "interface-import.tmp");
        File destination = new File(filesDir, NAME);
        try {
            // The stream is closed before install so that all exported bytes are on disk when
            // validate opens the zip.
            try (FileOutputStream output = new FileOutputStream(temp)) {
                MissionBundle.exportInterface(mpq, names(), output, progress);
            }
            install(temp, destination);
        } finally {
            // After a successful move the temp path no longer exists; after a failure, including
            // PreserveExisting, this removes the rejected export.
            temp.delete();
        }
        return "Available interface files imported.";
    }

    /**
     * Reports only two states: a check mark when the bundle validates and holds both palette
     * files, the circle otherwise, including when the file is missing or damaged.
     */
    static String installedSummary(File file) {
        try {
            if (file.isFile()) {
                validate(file);
                if (hasCampaignPalette(file)) return "✓ Campaign artwork";
            }
        } catch (IOException ignored) {
            // A damaged bundle simply appears as missing here.
        }
        return "○ Campaign artwork";
    }

    static String summary(File file) {
        if (!file.isFile()) return "Menu fonts and campaign artwork: interface bundle missing.";
        try {
            validate(file);
            Set<String> files = entries(file);
            int fonts = 0;
            // A size counts when its font is found in either folder.
            for (String size : MENU_FONTS) if (hasFont(files, size)) fonts++;
            // Names come back in menuFiles' form, with forward slashes and the font folder
            // dropped.
            List<String> missing = missingMenuFiles(file);
            return "Menu font entries imported: " + fonts + " / " + MENU_FONTS.length + ". "
                + "Campaign artwork: " + (hasCampaignPalette(file) ? "imported." : "incomplete.")
                + (missing.isEmpty() ? "" : " Missing: " + String.join(", ", missing) + ".")
                + (fonts < MENU_FONTS.length ? " Missing sizes automatically use another available original font, or a styled Android font if none can be read." : "")
                + " Decoding results are shown in the diagnostic report.";
        } catch (IOException e) {
            // The message is the one from validate or readManifest, such as the oversized-entry
            // text with its sizes.
            return "Interface bundle needs repair: " + e.getMessage();
        }
    }

    static String details(File file) {
        StringBuilder result = new StringBuilder(summary(file)).append('\n');
        if (!file.isFile()) return result.toString();
        // The zip is opened again after summary. Any failure here, including a JSONException for a
        // missing key, is caught below, appended as text, and leaves the summary already written.
        try (ZipFile zip = new ZipFile(file)) {
            JSONObject manifest = readManifest(zip);
            // Prints -1 when the manifest has no sourceSize.
            result.append("Original archive bytes: ").append(manifest.optLong("sourceSize", -1)).append('\n');
            Set<String> available = entries(file);
            // Covers all eight sizes, not only menu fonts, and tags each missing one by whether
            // the menus need it.
            for (String size : FONT_SIZES) {
                if (hasFont(available, size)) continue;
                result.append("Missing font").append(size).append(".fnt")
                    .append(" (both font locations checked)")
                    .append(Arrays.asList(MENU_FONTS).contains(size)
                        ? " [menu font]\n" : " [not required by these menus]\n");
            }
            JSONArray entries = manifest.getJSONArray("entries");
            // Caps the listing at 30 lines, the entry limit validate enforces, so an unvalidated
            // manifest cannot grow the report without bound.
            for (int i = 0; i < Math.min(entries.length(), names().size()); i++) {
                JSONObject entry = entries.getJSONObject(i);
                result.append(entry.getString("name")).append(": packed=")
                    .append(entry.getLong("packedSize")).append("; decoded=")
                    .append(entry.getLong("size")).append('\n');
            }
        } catch (Exception e) {
            result.append("Manifest unreadable: ").append(e.getMessage()).append('\n');
        }
        return result.toString();
    }

    /**
     * Does not validate; installedSummary and summary call validate first.
     */
    static boolean hasCampaignPalette(File file) throws IOException {
        Set<String> files = entries(file);
        return files.contains("glue\\palcs\\backgnd.pcx")
            && files.contains("glue\\palcs\\tfont.pcx");
    }

    // Accept only the two exact font folders; this avoids false matches such
    // as unit\badfont8.fnt.
    private static boolean hasFont(Set<String> files, String size) {
        // For size "16x" this is "font\\font16x.fnt", which also matches under "files\\".
        String tail = "font\\font" + size + ".fnt";
        return files.contains(tail) || files.contains("files\\" + tail);
    }

    /**
     * Normalises names so that "Glue/PalCS/Backgnd.pcx" becomes "glue\\palcs\\backgnd.pcx". The
     * JSONException is wrapped so that callers handle only IOException.
     */
    private static Set<String> entries(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            JSONArray entries = readManifest(zip).getJSONArray("entries");
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < entries.length(); i++)
                result.add(entries.getJSONObject(i).getString("name").replace('/', '\\')
                    .toLowerCase(Locale.ROOT));
            return result;
        } catch (JSONException e) {
            throw new IOException("Invalid interface manifest.", e);
        }
    }

    /**
     * A distinct subtype, so callers can tell the kept-existing case apart from other I/O failures
     * by type; its message is written for the user.
     */
    static final class PreserveExisting extends IOException {
        PreserveExisting(String message) { super(message); }
    }

    // Menu fonts and campaign palette files present in the bundle.
    private static Set<String> menuFiles(File file) throws IOException {
        // Returns keys in its own form ("font8.fnt", "glue/palcs/backgnd.pcx"), which install and
        // missingMenuFiles compare only against each other.
        Set<String> files = entries(file), result = new LinkedHashSet<>();
        for (String size : MENU_FONTS) if (hasFont(files, size)) result.add("font" + size + ".fnt");
        for (String png : new String[] {"backgnd.pcx", "tfont.pcx"})
            if (files.contains("glue\\palcs\\" + png)) result.add("glue/palcs/" + png);
        return result;
    }

    /**
     * The complement of menuFiles over the fixed seven keys: five menu fonts and two palette
     * files.
     */
    static List<String> missingMenuFiles(File file) throws IOException {
        List<String> missing = new ArrayList<>();
        Set<String> files = menuFiles(file);
        for (String size : MENU_FONTS) if (!files.contains("font" + size + ".fnt"))
            missing.add("font" + size + ".fnt");
        for (String png : new String[] {"backgnd.pcx", "tfont.pcx"})
            if (!files.contains("glue/palcs/" + png)) missing.add("glue/palcs/" + png);
        return missing;
    }

    private static JSONObject readManifest(ZipFile zip) throws IOException, JSONException {
        ZipEntry manifest = zip.getEntry("manifest.json");
        // A size of -1, which ZipEntry reports when the size is unknown, fails the < 1 test, so
        // such a manifest is rejected. The limit is 131072 bytes.
        if (manifest == null || manifest.getSize() < 1 || manifest.getSize() > 128 * 1024)
            throw new IOException("Missing or oversized interface manifest.");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = zip.getInputStream(manifest)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // The declared size may not match the stream, so the limit is enforced again on
                // the bytes actually read.
                if (data.size() + n > 128 * 1024)
                    throw new IOException("Manifest too large.");
                data.write(buffer, 0, n);
            }
        }
        return new JSONObject(new String(data.toByteArray(), "UTF-8"));
    }

    /**
     * Called on both new and existing bundles; every failure becomes an IOException.
     */
    static void validate(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            // 20L << 20 is 20 MiB on disk. The manifest, three metadata files and up to 30 block
            // files make 34 zip entries, within the limit of 35.
            if (file.length() > 20L << 20 || zip.size() > names().size() + 5)
                throw new IOException("Interface import is too large.");
            JSONObject manifest = readManifest(zip);
            if (!"welvitec-interface-bundle-v1".equals(manifest.getString("format")))
                throw new IOException("Invalid interface format.");
            // Each metadata file must exist with 1 byte to 8 MiB, and header.bin must be exactly
            // 32 bytes.
            for (String metadata : new String[] {"header.bin", "hash-table.bin", "block-table.bin"}) {
                ZipEntry entry = zip.getEntry(metadata);
                if (entry == null || entry.getSize() < 1 || entry.getSize() > 8L << 20
                        || metadata.equals("header.bin") && entry.getSize() != 32)
                    throw new IOException("Missing MPQ metadata.");
            }
            JSONArray entries = manifest.getJSONArray("entries");
            // Between 1 and 30 entries, the size of the whitelist.
            if (entries.length() < 1 || entries.length() > names().size())
                throw new IOException("Invalid interface entries.");
            Set<String> allowed = new HashSet<>(names());
            Set<Integer> blocks = new HashSet<>();
            long packed = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                int block = entry.getInt("block");
                String name = entry.getString("name").replace('/', '\\')
                    .toLowerCase(Locale.ROOT);
                // Block numbers must lie in 0..524287 and each may back only one entry; blocks.add
                // returns false on a repeat.
                if (!allowed.contains(name) || block < 0 || block > 524287
                        || !blocks.add(block))
                    throw new IOException("Invalid interface entry.");
                // Bound both the packed and decoded sizes of the untrusted manifest.
                long packedSize = entry.getLong("packedSize");
                long decodedSize = entry.getLong("size");
                ZipEntry blockEntry = zip.getEntry("blocks/" + block + ".bin");
                // Both sizes must lie between 1 byte and 1 MiB, and the stored blocks/N.bin must
                // be exactly packedSize bytes long.
                if (packedSize < 1 || packedSize > 1048576L
                        || decodedSize < 1 || decodedSize > 1048576L
                        || blockEntry == null || blockEntry.getSize() != packedSize)
                    throw new IOException("Damaged or oversized interface entry: " + name
                        + " (packed=" + packedSize + ", decoded=" + decodedSize
                        + "; limit=1048576 bytes).");
                packed += packedSize;
                // Running total capped at 4 MiB: four 1 MiB entries pass, and a fifth is rejected.
                if (packed > 4L << 20) throw new IOException("Interface import is too large.");
            }
        } catch (JSONException e) {
            // Covers malformed JSON and missing or mistyped keys such as format, block or
            // packedSize.
            throw new IOException("Invalid interface manifest.", e);
        }
    }
}
