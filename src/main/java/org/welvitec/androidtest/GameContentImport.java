/*
 * Imports user-selected game data into a staging transaction and commits it only if every item
 * validates. The inputs can be MPQ archives, install executables, nested zip or rar archives, and
 * prepared bundles described by a manifest.json. install opens a ContentImportTransaction and
 * hands the prepared selection to a Session. Session.consume checks each staged entry and sends
 * bundle manifests to installBundle and MPQ or installer files to installMpq. It groups nested
 * archives by folder and prepares them recursively. A Session keeps one expanded-byte budget, one
 * set of reserved output names and one message list across all nesting levels. accept is the name
 * and size filter passed to archive preparation.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameContentImport {
    /**
     * Per-file cap of 2 GiB, with a 6 GiB total across every entry the import expands.
     */
    static final long MAX_FILE = 2_147_483_648L;
    static final long MAX_EXPANDED = 6L * 1024 * 1024 * 1024;
    /**
     * The top-level limits put MAX_EXPANDED and MAX_FILE in the same argument positions that
     * consume fills with the shrinking remaining budget for nested archives.
     */
    static final ArchiveImports.Limits LIMITS = new ArchiveImports.Limits(
        4_294_967_296L,
        MAX_EXPANDED,
        MAX_FILE,
        4_096
    );

    private GameContentImport() {
    }

    /**
     * Mutable state for one import run. Recursive consume calls share it, so nested archives draw
     * on the same byte budget and the same set of claimed output names.
     */
    private static final class Session {
        final ContentImportTransaction transaction;
        final File currentDir;
        final File output;
        final GameContent.Names names;
        final ArchiveImports.Progress progress;
        /**
         * Output names claimed so far, lowercased, so that no two items in one import can write
         * the same file.
         */
        final Set<String> targets = new HashSet<>();
        final List<String> messages = new ArrayList<>();
        /**
         * Sum of the sizes of every entry seen at every nesting depth, kept at or below
         * MAX_EXPANDED.
         */
        long expandedBytes;

        Session(
            ContentImportTransaction transaction,
            File currentDir,
            GameContent.Names names,
            ArchiveImports.Progress progress) {
            this.transaction = transaction;
            this.currentDir = currentDir;
            this.output = transaction.output();
            this.names = names;
            this.progress = progress;
        }

        /**
         * A null progress means the run is never cancelled. When update returns false, the
         * IOException propagates out of install before commit, so none of the staged output is
         * committed.
         */
        void report(String message, long completed, long total) throws IOException {
            if (progress != null && !progress.update(message, completed, total)) {
                throw new IOException("Import cancelled.");
            }
        }

        /**
         * Validates the entries of one prepared selection, then installs them in a fixed order.
         * Bundles come first, then loose MPQ or installer files, then nested archives, which
         * recurse with depth + 1.
         */
        void consume(ArchiveImports.Prepared selected, String root, int depth)
            throws IOException {
            Map<String, ArchiveImports.Entry> all = new LinkedHashMap<>();
            for (ArchiveImports.Entry entry : selected.files) {
                // Rechecks that each staged file is still a regular non-symlink file of its
                // recorded size, which catches changes made between preparation and this read.
                if (!Files.isRegularFile(entry.file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || entry.size != entry.file.length()) {
                    throw new IOException(
                        "The staged import changed while it was being read."
                    );
                }
                // Written as a subtraction so the sum cannot overflow. With 5 GiB already counted,
                // a 1.5 GiB entry fails because 5 > 6 - 1.5 = 4.5.
                if (entry.size < 0
                    || entry.size > MAX_FILE
                    || expandedBytes > MAX_EXPANDED - entry.size) {
                    throw new IOException(
                        "The game-data archive expands beyond its size limit."
                    );
                }
                expandedBytes += entry.size;
                // Keys ignore slash style and case, so "Data\StarDat.MPQ" and "data/stardat.mpq"
                // collide and are rejected as duplicates.
                String key = entry.name.replace('\\', '/').toLowerCase(Locale.ROOT);
                if (all.put(key, entry) != null) {
                    throw new IOException(
                        "Duplicate game-data filenames in the archive."
                    );
                }
            }
            // A single file chosen directly rather than from an archive skips bundle detection and
            // is installed under the root name.
            if (!selected.archive && selected.files.size() == 1) {
                installMpq(selected.files.get(0).file, root);
                return;
            }
            Set<String> consumedBundle = new HashSet<>();
            for (Map.Entry<String, ArchiveImports.Entry> item : all.entrySet()) {
                String key = item.getKey();
                // Each manifest marks a bundle whose prefix is everything before it, including the
                // slash. For example, "music/manifest.json" gives the prefix "music/", and a
                // top-level manifest gives "".
                if (key.equals("manifest.json") || key.endsWith("/manifest.json")) {
                    String bundle = key.substring(
                        0,
                        key.length() - "manifest.json".length()
                    );
                    installBundle(all, bundle, root, item.getValue());
                    // Marks the bundle's files as consumed so the second pass does not treat them
                    // again. bundleResource only matches direct names, so a root bundle with
                    // prefix "" does not swallow "music/header.bin".
                    for (String resource : all.keySet()) {
                        if (resource.startsWith(bundle)
                            && bundleResource(resource.substring(bundle.length()))) {
                            consumedBundle.add(resource);
                        }
                    }
                }
            }
            // Nested archives are grouped by their containing folder, so the volumes of a
            // multi-part archive in one folder are prepared together.
            Map<String, List<ArchiveImports.Source>> nested = new LinkedHashMap<>();
            for (Map.Entry<String, ArchiveImports.Entry> item : all.entrySet()) {
                if (consumedBundle.contains(item.getKey())) {
                    continue;
                }
                ArchiveImports.Entry entry = item.getValue();
                // Loose MPQ and installer files are installed immediately. The original entry name
                // is passed so canonical can recognise it.
                if (item.getKey().endsWith(".mpq")
                    || GameContentImport.installArchiveName(item.getKey())) {
                    installMpq(entry.file, entry.name);
                } else if (GameContentImport.archiveName(item.getKey())) {
                    String key = item.getKey();
                    // The folder includes its trailing slash, and files at the top level share the
                    // key "".
                    String directory = key.substring(0, key.lastIndexOf('/') + 1);
                    List<ArchiveImports.Source> group =
                        nested.get(directory);
                    if (group == null) {
                        group = new ArrayList<>();
                        nested.put(directory, group);
                    }
                    // Each open reopens the staged file. The name is only the basename, which is
                    // what ArchiveImports.groups receives.
                    group.add(new ArchiveImports.Source() {
                        @Override
                        public String name() {
                            return GameContentImport.basename(entry.name);
                        }

                        @Override
                        public InputStream open() throws IOException {
                            return new FileInputStream(entry.file);
                        }
                    });
                }
            }
            if (!nested.isEmpty()) {
                // install starts at depth 0, so archives inside archives are consumed at depths 1
                // and 2. A further archive found at depth 2 is rejected.
                if (depth >= 2) {
                    throw new IOException(
                        "The archive has too many nested archives."
                    );
                }
                for (List<ArchiveImports.Source> sources : nested.values()) {
                    for (ArchiveImports.Group group : ArchiveImports.groups(sources)) {
                        // Computed again for every group, because consuming the previous group has
                        // already raised expandedBytes.
                        long remaining = MAX_EXPANDED - expandedBytes;
                        if (remaining < 1) {
                            throw new IOException(
                                "Nested game data exceeds its total size limit."
                            );
                        }
                        // The per-file cap shrinks with the budget. With 500 MiB left, no single
                        // nested file may exceed 500 MiB.
                        ArchiveImports.Limits limits =
                            new ArchiveImports.Limits(
                                4_294_967_296L,
                                remaining,
                                Math.min(MAX_FILE, remaining),
                                4_096
                            );
                        // The Prepared is closed only after the recursive consume has copied
                        // everything it needs, and the group name becomes the root for that level.
                        try (ArchiveImports.Prepared prepared =
                            ArchiveImports.prepare(
                                group,
                                transaction.scratch(),
                                limits,
                                GameContentImport::accept,
                                progress
                            )) {
                            consume(prepared, group.name, depth + 1);
                        }
                    }
                }
            }
        }

        /**
         * Case-insensitive claim on an output name. A second claim throws rather than letting one
         * item overwrite another inside the same transaction.
         */
        void reserve(String filename) throws IOException {
            if (!targets.add(filename.toLowerCase(Locale.ROOT))) {
                throw new IOException(
                    "More than one selected item replaces "
                        + filename
                        + ". Import those items separately."
                );
            }
        }

        /**
         * Canonical MPQ names are copied into the mpq folder and checked. Any other name is read
         * as an installer through GameContent.install.
         */
        void installMpq(File source, String archiveName) throws IOException {
            String canonical = GameContentImport.canonical(archiveName);
            if (canonical != null) {
                reserve("mpq/" + canonical);
                File dir = new File(output, "mpq");
                if (!dir.isDirectory() && !dir.mkdir()) {
                    throw new IOException("Cannot stage game data.");
                }
                File destination = new File(dir, canonical);
                // The 512 MiB limit matches the cap that accept applies to canonical MPQ names.
                copy(source, destination, 512L * 1024 * 1024, canonical);
                try (FileInputStream input = new FileInputStream(destination)) {
                    // MPQ signature: "MPQ" followed by 0x1a (archive header) or 0x1b (user data)
                    byte[] header = new byte[4];
                    // The length check runs first, so a file shorter than 32 bytes fails without
                    // the header being read.
                    boolean valid = destination.length() >= 32
                        && input.read(header) == 4
                        && header[0] == 'M'
                        && header[1] == 'P'
                        && header[2] == 'Q'
                        && (header[3] == 0x1a || header[3] == 0x1b);
                    if (!valid) {
                        throw new IOException(
                            canonical + " is not a valid MPQ archive."
                        );
                    }
                }
                messages.add("Imported " + canonical + ".");
                return;
            }
            // This path handles a file that is not a known MPQ name, such as an install
            // executable.
            try (FileInputStream input = new FileInputStream(source)) {
                FileChannel channel = input.getChannel();
                // Whether this is the expansion installer is decided from the file's contents, not
                // its name.
                boolean expansion = MissionBundle.expansionArchive(channel);
                // Claims every campaign mission file of the detected edition, plus its music,
                // story and cinematics archives. Any bundle for one of those names in the same
                // import then fails in reserve.
                for (Object[] mission : CampaignCatalog.ALL) {
                    int id = (Integer) mission[0];
                    if (CampaignCatalog.expansion(id) == expansion) {
                        reserve(CampaignData.filename(
                            CampaignCatalog.id(id)
                        ));
                    }
                }
                reserve(expansion ? "StarDroid-Music-BroodWar.zip" : "StarDroid-Music.zip");
                reserve(
                    expansion
                        ? "StarDroid-Story-BroodWar.zip"
                        : "StarDroid-Story.zip"
                );
                reserve(
                    expansion
                        ? "StarDroid-Cinematics-BroodWar.zip"
                        : "StarDroid-Cinematics.zip"
                );
                // Only the base edition claims the interface archive, and the existing interface
                // is seeded into staging first.
                if (!expansion) {
                    reserve("StarDroid-Interface.zip");
                    seedInterface();
                }
                String result = GameContent.install(
                    channel,
                    output,
                    expansion,
                    names,
                    message -> {
                        try {
                            report(message, 0, 0);
                        } catch (IOException exception) {
                            throw new UncheckedIOException(exception);
                        }
                    },
                    true
                );
                messages.add(result);
            }
        }

        /**
         * Copies the currently installed interface archive into staging, falling back to
         * WelviTec-Interface.zip. It does nothing if staging already has one or if neither file
         * exists, and it throws if the path exists but is not a regular file.
         */
        void seedInterface() throws IOException {
            File destination = new File(output, "StarDroid-Interface.zip");
            if (destination.exists()) {
                return;
            }
            // Prefer the current interface file, falling back to the older name
            File preferred = new File(currentDir, "StarDroid-Interface.zip");
            File source = !preferred.exists()
                ? new File(currentDir, "WelviTec-Interface.zip")
                : preferred;
            if (!Files.exists(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            if (!Files.isRegularFile(
                source.toPath(),
                LinkOption.NOFOLLOW_LINKS
            )) {
                throw new IOException(
                    "The current interface path is not a normal file."
                );
            }
            copy(source, destination, 20L * 1024 * 1024, "Existing interface");
        }

        /**
         * Builds one prepared bundle from the files under prefix into an uncompressed temporary
         * zip, then passes that zip to the installer for its format.
         */
        void installBundle(
            Map<String, ArchiveImports.Entry> all,
            String prefix,
            String root,
            ArchiveImports.Entry manifestEntry
        )
            throws IOException {
            try {
                JSONObject manifest = new JSONObject(
                    new String(
                        GameContentImport.read(manifestEntry.file, 128 * 1024),
                        "UTF-8"
                    )
                );
                String format = manifest.getString("format");
                boolean cinematic = format.equals(
                    "welvitec-cinematic-bundle-v1"
                );
                // The expansion flag comes from the root archive name or from the bundle folder
                // without its slash. For example, the prefix "stardroid-music-broodwar/" is tested
                // as "stardroid-music-broodwar".
                boolean expansion = GameContentImport.expansionName(root)
                    || GameContentImport.expansionName(
                    prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1)
                );
                String target;
                if (format.equals("welvitec-mission-bundle-v1")) {
                    String mission = manifest.getString("mission");
                    if (!CampaignCatalog.supported(mission)) {
                        throw new IOException("Unsupported campaign mission.");
                    }
                    target = CampaignData.filename(mission);
                } else if (format.equals("welvitec-music-bundle-v1")) {
                    target = expansion ? "StarDroid-Music-BroodWar.zip" : "StarDroid-Music.zip";
                } else if (format.equals("welvitec-story-bundle-v1")) {
                    target = expansion
                        ? "StarDroid-Story-BroodWar.zip"
                        : "StarDroid-Story.zip";
                } else if (cinematic) {
                    target = expansion
                        ? "StarDroid-Cinematics-BroodWar.zip"
                        : "StarDroid-Cinematics.zip";
                } else if (format.equals("welvitec-interface-bundle-v1")) {
                    target = "StarDroid-Interface.zip";
                } else {
                    throw new IOException(
                        "This archive contains an unsupported prepared-content manifest."
                    );
                }
                reserve(target);
                // Insertion order fixes the zip entry order. Adding a block number that is already
                // present returns false, which rejects duplicates in the loop below.
                LinkedHashSet<String> needed =
                    new LinkedHashSet<>(Arrays.asList(
                        "manifest.json",
                        "header.bin",
                        "hash-table.bin",
                        "block-table.bin"
                    ));
                JSONArray entries = manifest.getJSONArray("entries");
                // A manifest must list between 1 and 256 entries.
                if (entries.length() < 1 || entries.length() > 256) {
                    throw new IOException(
                        "Invalid prepared-content entries."
                    );
                }
                for (int index = 0; index < entries.length(); index++) {
                    int block = entries.getJSONObject(index).getInt("block");
                    if (block < 0
                        || block > 0x7ffff
                        || !needed.add("blocks/" + block + ".bin")) {
                        throw new IOException(
                            "Invalid prepared-content block."
                        );
                    }
                }
                // Created in the transaction's scratch folder and removed in the finally block
                // whether the install succeeds or fails.
                File temporary = File.createTempFile(
                    "prepared-",
                    ".zip",
                    transaction.scratch()
                );
                try {
                    try (FileOutputStream raw = new FileOutputStream(temporary);
                         ZipOutputStream staged = new ZipOutputStream(raw)) {
                        // Level 0 stores the entries without compression.
                        staged.setLevel(0);
                        long total = 0;
                        byte[] bytes = new byte[64 * 1024];
                        for (String resource : needed) {
                            ArchiveImports.Entry source =
                                all.get(prefix + resource);
                            if (source == null) {
                                throw new IOException(
                                    "Prepared content is missing " + resource + "."
                                );
                            }
                            // The size sum is checked before each resource is copied, so the
                            // bundle as a whole is capped at 768 MiB. Progress passes a total of 0
                            // because the final size is not known in advance.
                            total += source.size;
                            if (total > 768L * 1024 * 1024) {
                                throw new IOException(
                                    "Prepared content is too large."
                                );
                            }
                            report("Preparing " + target + "\u2026", total, 0);
                            staged.putNextEntry(new ZipEntry(resource));
                            try (InputStream input =
                                new FileInputStream(source.file)) {
                                int count;
                                while ((count = input.read(bytes)) != -1) {
                                    staged.write(bytes, 0, count);
                                }
                            }
                            staged.closeEntry();
                        }
                        staged.finish();
                        // Flushed to disk before the temporary zip is read back by the installers
                        // below.
                        raw.getFD().sync();
                    }
                    File destination = new File(output, target);
                    // Story and cinematic bundles share StoryData.install and are told apart by
                    // the cinematic flag.
                    if (format.equals("welvitec-mission-bundle-v1")) {
                        try (FileInputStream input =
                            new FileInputStream(temporary)) {
                            CampaignData.copy(input, destination);
                        }
                    } else if (format.equals("welvitec-music-bundle-v1")) {
                        MusicData.install(temporary, destination);
                    } else if (format.equals("welvitec-interface-bundle-v1")) {
                        // Puts the current interface at the destination before
                        // InterfaceData.install writes to that same file.
                        seedInterface();
                        InterfaceData.install(temporary, destination);
                    } else {
                        StoryData.install(temporary, destination, cinematic);
                    }
                    messages.add("Imported " + target + ".");
                } finally {
                    temporary.delete();
                }
            } catch (JSONException exception) {
                throw new IOException(
                    "Invalid prepared-content manifest.",
                    exception
                );
            }
        }

        /**
         * Streams source to destination and counts the bytes actually read as well as checking the
         * length beforehand, so a file that grows during the copy still hits the limit. It reports
         * progress every 4 MiB and syncs before closing.
         */
        void copy(
            File source,
            File destination,
            long limit,
            String name
        )
            throws IOException {
            if (source.length() < 1 || source.length() > limit) {
                throw new IOException(
                    name + " exceeds its import size limit."
                );
            }
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] bytes = new byte[64 * 1024];
                int count;
                long copied = 0;
                long reported = 0;
                while ((count = input.read(bytes)) != -1) {
                    // Subtraction form avoids overflow. The copy fails as soon as the next chunk
                    // would pass the limit.
                    if (copied > limit - count) {
                        throw new IOException(
                            name + " exceeds its import size limit."
                        );
                    }
                    output.write(bytes, 0, count);
                    copied += count;
                    if (copied - reported >= 4L * 1024 * 1024) {
                        reported = copied;
                        report(
                            "Reading " + name + "\u2026",
                            copied,
                            source.length()
                        );
                    }
                }
                output.getFD().sync();
            }
        }
    }

    /**
     * Runs a whole import. Every staged output is written inside one transaction, which is
     * committed only after all items validate, and the joined result messages are returned.
     */
    static String install(
        ArchiveImports.Prepared selected,
        String root,
        File current,
        GameContent.Names names,
        ArchiveImports.Progress progress
    )
        throws IOException {
        try (ContentImportTransaction transaction =
            ContentImportTransaction.begin(current)) {
            Session session = new Session(
                transaction,
                current,
                names,
                progress
            );
            session.consume(selected, root, 0);
            // No item claimed an output, meaning nothing in the selection was recognised.
            if (session.targets.isEmpty()) {
                throw new IOException(
                    "No supported MPQs or prepared campaign, music, story or cinematic bundles were found."
                );
            }
            session.report("Installing validated game data…", 0, 0);
            // Any exception before this point leaves the transaction uncommitted when
            // try-with-resources closes it.
            transaction.commit();
            return String.join("\n", session.messages);
        }
    }

    static void recover(File data) throws IOException {
        ContentImportTransaction.recover(data);
    }

    /**
     * Filter used while preparing archives. It throws if an entry exceeds the cap for its kind,
     * for example a header.bin over 32 bytes or any unrecognised file over 2 GiB. Otherwise it
     * returns whether consume handles that name.
     */
    static boolean accept(String name, long size) throws IOException {
        String normalized = name.replace('\\', '/')
            .toLowerCase(Locale.ROOT);
        String basename = basename(normalized);
        long maximum = basename.equals("manifest.json")
            ? 128L * 1024
            : basename.equals("header.bin")
            ? 32
            : basename.equals("hash-table.bin")
            || basename.equals("block-table.bin")
            ? 8L * 1024 * 1024
            : normalized.matches("(?:.*/)?blocks/[0-9]+\\.bin")
            ? 128L * 1024 * 1024
            : canonical(normalized) != null
            ? 512L * 1024 * 1024
            : 2L * 1024 * 1024 * 1024;
        if (size > maximum) {
            throw new IOException(
                "The archive contains an oversized "
                    + basename
                    + "."
            );
        }
        return normalized.endsWith(".mpq")
            || installArchiveName(normalized)
            || archiveName(normalized)
            || normalized.endsWith("/manifest.json")
            || normalized.equals("manifest.json")
            || normalized.endsWith("/header.bin")
            || normalized.equals("header.bin")
            || normalized.endsWith("/hash-table.bin")
            || normalized.equals("hash-table.bin")
            || normalized.endsWith("/block-table.bin")
            || normalized.equals("block-table.bin")
            || normalized.matches("(?:.*/)?blocks/[0-9]+\\.bin");
    }

    /**
     * Strips a copy suffix before the extension and returns the fixed spelling of an allowed MPQ,
     * or null. For example, "StarDat (1).mpq" becomes "StarDat.mpq", which returns "STARDAT.MPQ".
     */
    static String canonical(String name) {
        String base = basename(name).replaceAll(
            "(?i)\\s*\\(\\d+\\)(?=\\.mpq$)",
            ""
        );
        for (String allowed : new String[]{"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"}) {
            if (allowed.equalsIgnoreCase(base)) {
                return allowed;
            }
        }
        return null;
    }

    /**
     * Matches "install.exe" or a numbered copy such as "install (2).exe", in any case.
     */
    private static boolean installArchiveName(String name) {
        return basename(name).toLowerCase(Locale.ROOT)
            .matches("install(?:\\s*\\([0-9]+\\))?\\.exe");
    }

    /**
     * Matches .zip, .rar, or a three-character volume suffix such as .r00 through .z99.
     */
    private static boolean archiveName(String name) {
        return name.toLowerCase(Locale.ROOT).matches(
            ".*(?:\\.zip|\\.rar|\\.[r-z][0-9]{2})$"
        );
    }

    /**
     * Returns the text after the last slash or backslash, or the whole name if it has neither.
     */
    private static String basename(String name) {
        String normal = name.replace('\\', '/');
        return normal.substring(normal.lastIndexOf('/') + 1);
    }

    /**
     * Tests a name relative to the bundle prefix, so nested paths never match.
     */
    private static boolean bundleResource(String name) {
        return name.equals("manifest.json")
            || name.equals("header.bin")
            || name.equals("hash-table.bin")
            || name.equals("block-table.bin")
            || name.matches("blocks/[0-9]+\\.bin");
    }

    /**
     * Matches the broodwar variants of the music, story and cinematics archive names, with or
     * without an archive extension or part suffix.
     */
    private static boolean expansionName(String archiveName) {
        return basename(archiveName).toLowerCase(Locale.ROOT)
            .matches("(?:stardroid|welvitec)-(?:music|story|cinematics)-broodwar"
                + "(?:\\.(?:zip|rar|part[0-9]+\\.rar|[r-z][0-9]{2}))?");
    }

    /**
     * Reads a whole file into memory, refusing empty files and any file that exceeds limit either
     * by its recorded length or by the bytes actually read.
     */
    private static byte[] read(File file, int limit)
        throws IOException {
        if (file.length() < 1 || file.length() > limit) {
            throw new IOException(
                "Missing or oversized prepared-content manifest."
            );
        }
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output =
                 new ByteArrayOutputStream()) {
            byte[] bytes = new byte[4096];
            int count;
            while ((count = input.read(bytes)) != -1) {
                if (output.size() > limit - count) {
                    throw new IOException(
                        "Prepared-content manifest is too large."
                    );
                }
                output.write(bytes, 0, count);
            }
            return output.toByteArray();
        }
    }
}
