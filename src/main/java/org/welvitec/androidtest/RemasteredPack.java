package org.welvitec.androidtest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Imports StarCraft Remastered graphics from an installation or archive as one new graphics generation. */
final class RemasteredPack {

    static final long MAX_BYTES = 32L << 30;
    static final int MAX_ENTRIES = 100_000;
    static final long MAX_FILE = 4L << 30;
    static final long SPACE_RESERVE = 128L << 20;

    interface Progress { boolean update(String message, long done, long total); }

    interface Source {
        default SourceView open(File destination, Progress progress) throws IOException {
            copyTo(destination, progress);
            return new SourceView(destination);
        }

        void copyTo(File destination, Progress progress) throws IOException;
    }

    interface Extractor {
        int extract(File installDirectory, File destination, Progress progress)
                throws IOException;
    }

    /** Optional content prepared alongside a staged graphics generation. */
    interface Prepared extends AutoCloseable {
        void commit() throws IOException;
        String summary();
        @Override void close() throws IOException;

        /** Returns the storage whose selector should point at the new generation, or null. */
        default File stageGraphicsPointer(File storage) throws IOException {
            return null;
        }
    }

    /** Prepares optional content from the staged graphics tree. */
    interface Companion {
        Prepared prepare(File stagedGraphics, Progress progress) throws IOException;
    }

    static class SourceView implements AutoCloseable {
        final File directory;
        SourceView(File directory) { this.directory = directory; }
        @Override public void close() {}
    }

    static final class Result {
        final int sprites;
        final boolean terrain;
        final boolean interfaceArt;
        final boolean portraits;
        String contentSummary = "";
        String carbotSummary = "";
        Result(File dir, int sprites) {
            this.sprites = sprites;
            terrain = new File(dir, "hd2/tileset").isDirectory();
            interfaceArt = new File(dir, "hd2/game").isDirectory();
            portraits = new File(dir, "portrait").isDirectory()
                    || new File(dir, "hd2/portrait").isDirectory();
        }
        String summary() {
            return "Remastered graphics installed. " + sprites + " sprite animation types"
                    + (terrain ? ", terrain" : "") + (interfaceArt ? ", interface" : "")
                    + (portraits ? ", portraits" : "") + "."
                    + (carbotSummary.isEmpty() ? "" : "\n" + carbotSummary)
                    + (contentSummary.isEmpty() ? "" : "\n" + contentSummary);
        }
    }

    static final class ArchiveFile {
        final String name;
        final File file;
        final long size;
        ArchiveFile(String name, File file, long size) {
            this.name = name;
            this.file = file;
            this.size = size;
        }
    }

    static void check(Progress progress, String text, long done, long total)
            throws IOException {
        // Both thread interruption and a declined progress update cancel the import.
        if (Thread.currentThread().isInterrupted() || !progress.update(text, done, total)) {
            throw new IOException("Import cancelled. Your previous graphics are unchanged.");
        }
    }

    /** Normalizes an archive entry path and rejects traversal on every host platform. */
    static String safePath(String raw) throws IOException {
        String path = raw.replace('\\', '/');
        if (path.isEmpty() || path.length() > 1024 || path.startsWith("/")
                || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0) {
            throw new IOException("Invalid archive path.");
        }
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.equals("..") || part.equals(".")
                    || (part.isEmpty() && i != parts.length - 1)) {
                throw new IOException("Invalid archive path.");
            }
        }
        return path.toLowerCase(Locale.ROOT);
    }

    static long requireSpace(File directory, long requiredNow) throws IOException {
        if (!directory.isDirectory()) throw new IOException("Game data storage is unavailable.");
        long usable = directory.getUsableSpace();
        final long limit = MAX_BYTES;
        final long fixedReserve = SPACE_RESERVE;
        if (requiredNow < 0 || requiredNow > limit) {
            throw new IOException("Selected data exceeds the import size limit.");
        }
        if (usable < fixedReserve || requiredNow > usable - fixedReserve) {
            throw new IOException("Not enough free space on the selected game data storage.\n"
                    + "Available: " + (usable >> 20) + " MiB\n"
                    + "Required for this step: " + ((requiredNow + fixedReserve + (1L << 20) - 1) >> 20)
                    + " MiB");
        }
        // Returning the space above the reserve lets long streams recheck
        // free space only every few MiB instead of per chunk.
        return usable - fixedReserve;
    }

    static long copy(
            InputStream in, File destination, long declaredSize, long declaredLimit,
            Progress progress, String phase, long before, long total, CRC32 crc)
            throws IOException {
        long copied = 0, availableBudget = 0;
        Files.createDirectories(destination.getParentFile().toPath());
        byte[] buffer = new byte[256 * 1024];
        try (FileOutputStream out = new FileOutputStream(destination)) {
            for (int read; (read = in.read(buffer)) != -1;) {
                if (read == 0) continue; // The stream contract allows an empty, not-EOF result.
                // Validate before extending the destination so an entry cannot
                // write one byte past its declared or product-defined limit.
                if (copied > declaredLimit - read) {
                    throw new IOException("Selected data exceeds the import size limit.");
                }
                if (copied >= availableBudget) {
                    long singleFileLimit = declaredSize >= 0
                            ? Math.min(declaredLimit, declaredSize) : declaredLimit;
                    availableBudget = copied + Math.min(
                            Math.max(read, singleFileLimit - copied),
                            Math.min(8L << 20, requireSpace(destination.getParentFile(), read)));
                }
                check(progress, phase, before + copied, total);
                out.write(buffer, 0, read);
                if (crc != null) crc.update(buffer, 0, read);
                copied += read;
            }
            if (declaredSize >= 0 && copied != declaredSize) {
                throw new IOException("An input file is incomplete. Copy it again and retry.");
            }
            out.getFD().sync();
        }
        return copied;
    }

    static String assetPath(String relative) {
        // Maps a root-relative path to its place in the graphics tree, or
        // returns null when it is not an importable graphics file.
        if (relative.equals("sd/tileset/platform.spk")) return relative;
        if (relative.equals("locale-info149.json")
                || relative.equals("source-build.info")) return relative;
        if (RemasteredLocales149.localizedAsset(relative)) return relative;
        if (CarbotPack141.sourcePath(relative)) return relative;
        if (relative.matches("hd2/anim/main_[0-9]{3}\\.anim"))
            return relative.substring("hd2/anim/".length());
        if (relative.matches("main_[0-9]{3}\\.anim")) return relative;
        if (relative.equals("images.rel") || relative.equals("sd/images.rel")
                || relative.equals("anim/main.lit")
                || relative.matches("arr/(images|portdata)\\.(dat|tbl)")) return relative;
        if (relative.startsWith("classic-webm/") && relative.endsWith(".webm")) return relative;
        if (relative.startsWith("hd2/")) return relative;
        if (relative.startsWith("portrait/")) return relative;
        if (relative.startsWith("glue/") && relative.endsWith(".webm")) return relative;
        if (relative.matches("interstitials/[a-z0-9_/-]+\\.webm")) return relative;
        if (relative.matches("interstitials/sounds/[a-z0-9_-]+\\.wav")) return relative;
        if (relative.matches("font/[a-z0-9_.-]+\\.(ttf|otf|fnt|dds|krf)")) return relative;
        if (relative.matches("sd/rez/[a-z0-9_.-]+\\.ui\\.json")) return relative;
        if (relative.equals("rez/flc.json")) return relative;
        if (relative.matches("locales/[a-z]{4}/assets/rez/[a-z0-9_.-]+\\.(txt|json)")) return relative;
        if (relative.equals("tileset/foliage.bin")
                || relative.matches("tileset/(badlands|platform|install|ashworld|jungle|desert|ice|twilight)\\.fol")) {
            return relative;
        }
        return null;
    }

    /** Returns the prefix in front of a Data folder, or null when there is none. */
    private static String dataPrefix(String path) {
        if (path.startsWith("data/")) return "";
        int data = path.indexOf("/data/");
        return data < 0 ? null : path.substring(0, data + 1);
    }

    // Returns the root of an extracted HD2 graphics folder, recognized by its
    // main_NNN.anim files, or null when the path is not such a file.
    private static String spritePrefix(String path) {
        int hd2 = path.indexOf("hd2/anim/");
        if (hd2 >= 0 && (hd2 == 0 || path.charAt(hd2 - 1) == '/')
                && path.substring(hd2 + "hd2/anim/".length())
                        .matches("(?:(?:carbot|presale)/)?main_[0-9]{3}\\.anim")) {
            return path.substring(0, hd2);
        }
        int slash = path.lastIndexOf('/') + 1;
        return path.substring(slash)
                .matches("main_[0-9]{3}\\.anim") ? path.substring(0, slash) : null;
    }

    // Decides whether an archive entry is worth extracting for staging.
    static boolean archiveCandidate(String raw, long size) throws IOException {
        String name = safePath(raw);
        if (name.equals(".build.info") || name.endsWith("/.build.info")) {
            if (size > (1L << 20)) {
                throw new IOException("Invalid .build.info file.");
            }
            return true;
        }
        if (dataPrefix(name) != null) return true;
        // Test the path from each segment start, since the graphics root may
        // lie at any depth inside the archive.
        for (int i = 0; i < name.length(); i++) {
            if (assetPath(name.substring(i)) != null) return true;
            i = name.indexOf('/', i);
            if (i < 0) break;
        }
        return false;
    }

    /** Moves the files of exactly one installation or graphics root into the staging directory. */
    static void stageArchive(
            List<ArchiveFile> sources, ArchiveFile buildSource, File destination, Progress progress)
            throws IOException {
        if (sources.size() > MAX_ENTRIES) {
            throw new IOException("The archive contains too many files.");
        }
        // Exactly one root is accepted: the folder holding .build.info, the
        // Data folder beside a separately chosen .build.info, or one HD2 folder.
        String root = null;
        boolean installation = false;
        for (ArchiveFile source : sources) {
            String name = safePath(source.name);
            if (name.equals(".build.info") || name.endsWith("/.build.info")) {
                if (root != null || buildSource != null) {
                    throw new IOException(
                            "Choose one StarCraft installation and only one .build.info file.");
                }
                root = name.substring(0, name.length() - ".build.info".length());
                installation = true;
            }
        }
        if (buildSource != null) {
            if (!safePath(buildSource.name).equals(".build.info")) {
                throw new IOException("Select the installation's .build.info file.");
            }
            for (ArchiveFile source : sources) {
                String data = dataPrefix(safePath(source.name));
                if (data == null) continue;
                if (root != null && !root.equals(data)) {
                    throw new IOException(
                            "Choose an archive with only one Data folder.");
                }
                root = data;
            }
            if (root == null) {
                throw new IOException(
                        "The selected archive does not contain the StarCraft Data folder.");
            }
            installation = true;
        }
        if (root == null) {
            // Fall back to an extracted HD2 graphics folder.
            for (ArchiveFile source : sources) {
                String prefix = spritePrefix(safePath(source.name));
                if (prefix == null) continue;
                if (root != null && !root.equals(prefix)) {
                    throw new IOException(
                            "Choose an archive with only one graphics folder.");
                }
                root = prefix;
            }
        }
        if (root == null) {
            for (ArchiveFile source : sources) {
                if (dataPrefix(safePath(source.name)) != null) {
                    throw new IOException(
                            ".build.info is missing. Select it together with the archive and all its parts.");
                }
            }
            throw new IOException("Archive needs .build.info and Data, or an extracted HD2 graphics folder.");
        }
        Map<String, ArchiveFile> selected = new LinkedHashMap<>();
        if (buildSource != null) selected.put(".build.info", buildSource);
        for (ArchiveFile source : sources) {
            String name = safePath(source.name);
            if (!name.startsWith(root)) continue;
            String relative = name.substring(root.length());
            if (installation) {
                if (relative.startsWith("data/")) {
                    relative = "Data/" + relative.substring("data/".length());
                } else if (!relative.equals(".build.info")) {
                    relative = null;
                }
            } else {
                relative = assetPath(relative);
            }
            if (relative == null) continue;
            // Reject duplicates instead of letting entry order decide which one wins.
            if (selected.put(relative, source) != null) {
                throw new IOException(
                        "The archive contains duplicate graphics files.");
            }
        }
        long totalSize = 0;
        boolean hasData = false;
        for (Map.Entry<String, ArchiveFile> item : selected.entrySet()) {
            ArchiveFile source = item.getValue();
            long limit = item.getKey().equals(".build.info")
                    ? 1L << 20 : MAX_FILE;
            if (source.size < 0 || source.size > limit
                    || totalSize > MAX_BYTES - source.size
                    || !source.file.isFile()
                    || Files.isSymbolicLink(source.file.toPath())
                    || source.file.length() != source.size) {
                throw new IOException(
                        "The archive contains an oversized or incomplete file.");
            }
            totalSize += source.size;
            hasData |= item.getKey().startsWith("Data/");
        }
        // An extracted HD2 graphics root has no Data folder; an installation must.
        if (installation && !hasData) {
            throw new IOException("Data folder is missing from the selected archive.");
        }
        requireSpace(destination, 0);
        long acquired = 0;
        for (Map.Entry<String, ArchiveFile> item : selected.entrySet()) {
            check(progress, "Preparing Remastered graphics…", acquired, totalSize);
            File target = new File(destination, item.getKey());
            Files.createDirectories(target.getParentFile().toPath());
            Files.move(item.getValue().file.toPath(), target.toPath());
            acquired += item.getValue().size;
        }
        check(progress, "Preparing Remastered graphics…", acquired, totalSize);
    }

    static Source archiveSource(List<ArchiveImports.Source> providedSources, File privateRoot) {
        List<ArchiveImports.Source> sources = new ArrayList<>(providedSources);
        return (destination, progress) -> {
            ArchiveImports.Group archive = null, buildInfo = null;
            for (ArchiveImports.Group group : ArchiveImports.groups(sources)) {
                String logicalName = safePath(group.name);
                if (logicalName.equals(".build.info")) {
                    if (buildInfo != null) {
                        throw new IOException("Select only one .build.info file.");
                    }
                    buildInfo = group;
                    continue;
                }
                // .rar and every .rXX member are parts of one archive
                // selection.
                String name = group.name.toLowerCase(Locale.ROOT);
                if (archive != null || !(name.endsWith(".zip") || name.endsWith(".rar")
                        || name.matches(".*\\.r[0-9]{2}"))) {
                    throw new IOException(
                            "Choose one ZIP or RAR archive, including all its parts.");
                }
                archive = group;
            }
            if (archive == null) {
                throw new IOException("Choose a ZIP or RAR graphics archive.");
            }
            ArchiveImports.Progress bridge =
                    (text, done, total) -> {
                        check(progress, text, done, total);
                        return true;
                    };
            ArchiveImports.Prepared bridgeArchive = null;
            ArchiveFile build = null;
            try {
                if (buildInfo != null) {
                    bridgeArchive = ArchiveImports.prepare(buildInfo, privateRoot,
                            new ArchiveImports.Limits(1L << 20,
                                    1L << 20, 1L << 20, 1),
                            (name, size) -> safePath(name).equals(".build.info"), bridge);
                    if (bridgeArchive.archive || bridgeArchive.files.size() != 1) {
                        throw new IOException("Select the installation's .build.info file.");
                    }
                    ArchiveImports.Entry entry = bridgeArchive.files.get(0);
                    build = new ArchiveFile(entry.name, entry.file, entry.size);
                }
                try (ArchiveImports.Prepared prepared = ArchiveImports.prepare(archive, privateRoot,
                        new ArchiveImports.Limits(MAX_BYTES, MAX_BYTES, MAX_FILE, MAX_ENTRIES),
                        RemasteredPack::archiveCandidate, bridge)) {
                    if (!prepared.archive) {
                        throw new IOException("Choose a ZIP or RAR graphics archive.");
                    }
                    List<ArchiveFile> sourceFiles = new ArrayList<>();
                    for (ArchiveImports.Entry entry : prepared.files) {
                        sourceFiles.add(new ArchiveFile(entry.name, entry.file, entry.size));
                    }
                    stageArchive(sourceFiles, build, destination, progress);
                }
            } finally {
                if (bridgeArchive != null) bridgeArchive.close();
            }
        };
    }

    static Source zipSource(InputStream in) {
        return (destination, progress) -> {
        File bridge = new File(destination, "source.zip");
        copy(in, bridge, -1, MAX_BYTES, progress, "Copying selected ZIP…", 0, 0, null);
        check(progress, "Checking ZIP…", 0, 0);
        ZipImportBounds.check(bridge, MAX_ENTRIES, MAX_BYTES);
        try (ZipFile archive = new ZipFile(bridge)) {
            if (archive.size() > MAX_ENTRIES)
                throw new IOException("The ZIP contains too many files.");
            String sourceRoot = null;
            boolean installation = false;
            for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = safePath(entry.getName());
                // Directories are not assets.
                if (!entry.isDirectory()
                        && (name.equals(".build.info") || name.endsWith("/.build.info"))) {
                    if (sourceRoot != null) {
                        throw new IOException(
                                "Choose a ZIP with only one StarCraft installation.");
                    }
                    sourceRoot = name.substring(0, name.length() - ".build.info".length());
                    installation = true;
                }
            }
            if (sourceRoot == null) {
                for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
                    String name = safePath(e.nextElement().getName());
                    int marker = name.indexOf("hd2/anim/main_");
                    if (marker < 0 || (marker != 0 && name.charAt(marker - 1) != '/')) {
                        continue;
                    }
                    String prefix = name.substring(0, marker);
                    if (sourceRoot != null && !sourceRoot.equals(prefix)) {
                        throw new IOException(
                                "Choose a ZIP with only one graphics folder.");
                    }
                    sourceRoot = prefix;
                }
            }
            if (sourceRoot == null) {
                throw new IOException(
                        "ZIP needs .build.info and Data, or an extracted HD2 folder.");
            }
            Set<String> sourceNames = new HashSet<>();
            long copied = 0;
            long totalSize = 0;
            for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = safePath(entry.getName());
                if (entry.isDirectory() || !name.startsWith(sourceRoot)) continue;
                String relative = name.substring(sourceRoot.length());
                if (installation) {
                    if (relative.startsWith("data/")) {
                        relative = "Data/" + relative.substring("data/".length());
                    } else if (!relative.equals(".build.info")) {
                        relative = null;
                    }
                } else {
                    relative = assetPath(relative);
                }
                if (relative == null) continue;
                long size = entry.getSize();
                long maximum = relative.equals(".build.info") ? 1L << 20 : MAX_FILE;
                if (size < 0 || size > maximum
                        || totalSize > MAX_BYTES - size) {
                    throw new IOException(
                            "The ZIP contains an oversized or incomplete file.");
                }
                totalSize += size;
            }
            requireSpace(destination, totalSize);
            for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = safePath(entry.getName());
                if (entry.isDirectory() || !name.startsWith(sourceRoot)) continue;
                String relative = name.substring(sourceRoot.length());
                if (installation) {
                    if (relative.startsWith("data/")) {
                        relative = "Data/" + relative.substring("data/".length());
                    } else if (!relative.equals(".build.info")) {
                        relative = null;
                    }
                } else {
                    relative = assetPath(relative);
                }
                if (relative == null) continue;
                if (!sourceNames.add(relative)) {
                    throw new IOException(
                            "The ZIP contains duplicate graphics files.");
                }
                CRC32 crc = new CRC32();
                try (InputStream entryIn = archive.getInputStream(entry)) {
                    copied += copy(entryIn, new File(destination, relative),
                            entry.getSize(), relative.equals(".build.info")
                                    ? 1L << 20 : MAX_FILE,
                            progress,
                            "Reading graphics ZIP…", copied, totalSize, crc);
                }
                if (entry.getCrc() != crc.getValue()) {
                    throw new IOException("The ZIP is damaged. Copy it again and retry.");
                }
            }
        } finally {
            bridge.delete();
        }
        };
    }

    static Result install(File storage, Source source, Extractor extractor,
            Hd2SpritePack.Validator validator, Progress progress) throws IOException {
        return install(storage, source, extractor, validator, progress, null);
    }

    /** Installs into storage whose own selector is the one in use. */
    static Result install(
            File storage, Source source, Extractor extractor,
            Hd2SpritePack.Validator validator, Progress progress,
            Companion companion) throws IOException {
        return install(storage, storage, source, extractor, validator, progress,
                companion);
    }

    /** Installs into storage while the generation in use is looked up in selectionStorage. */
    static Result install(
            File storage, File selectionStorage, Source source, Extractor extractor,
            Hd2SpritePack.Validator validator, Progress progress,
            Companion companion) throws IOException {
        // Serializes imports with other changes to graphics generations.
        synchronized (Hd2SpritePack.class) {
            Files.createDirectories(storage.toPath());
            Hd2SpritePack.Selection before =
                    Hd2SpritePack.selection(storage);
            File originalCurrent = selectionStorage.equals(storage)
                    ? before.directory : Hd2SpritePack.current(selectionStorage);
            // Remove leftovers of earlier imports, keeping the generation in use.
            File[] staleImports = storage.listFiles();
            if (staleImports == null) {
                throw new IOException("Cannot open graphics storage.");
            }
            for (File stale : staleImports) {
                if ((stale.getName().startsWith("import-")
                        || stale.getName().startsWith("pack-"))
                        && !stale.equals(originalCurrent)) {
                    Hd2SpritePack.removeGeneration(stale);
                }
            }
            File stage = Files.createTempDirectory(storage.toPath(), "import-").toFile();
            File graphicsTree = Files.createTempDirectory(storage.toPath(), "pack-").toFile();
            RemasteredPack.Prepared companions = null;
            // Set once the new generation is selected in storage itself, so a
            // failed companion commit restores the previous selection.
            boolean selectedInStorage = false;
            boolean committed = false;
            try {
                boolean installation;
                try (RemasteredPack.SourceView source_content = source.open(stage, progress)) {
                    installation =
                            new File(source_content.directory, ".build.info").isFile();
                    ImportGeneration160.requireSuitable(originalCurrent, installation);
                    if (installation) {
                        if (!new File(source_content.directory, "Data").isDirectory()) {
                            throw new IOException("Data folder is missing. Select the StarCraft folder containing Data and .build.info.");
                        }
                        check(progress, "Reading Remastered graphics…", 0, 0);
                        extractor.extract(source_content.directory, graphicsTree, progress);
                        Files.copy(new File(source_content.directory, ".build.info").toPath(),
                                new File(graphicsTree, "source-build.info").toPath());
                    } else {
                        File[] entries = source_content.directory.listFiles();
                        if (entries == null) {
                            throw new IOException("Cannot read imported graphics.");
                        }
                        for (File entry : entries) {
                            Files.move(entry.toPath(), new File(graphicsTree, entry.getName()).toPath());
                        }
                    }
                }
                Hd2SpritePack.removeGeneration(stage);
                // Carry installed classic animations over into the new generation.
                preserveClassicMovies(originalCurrent, graphicsTree, progress);
                check(progress, "Checking imported graphics…", 0, 0);
                int sprites = validator.validate(graphicsTree);
                if (sprites <= 0) throw new IOException(
                        "No usable Remastered sprites were found. The previous graphics are unchanged.");
                Result result = new Result(graphicsTree, sprites);
                result.carbotSummary = CarbotPack141.prepare(
                        graphicsTree, sprites, validator, progress);
                if (companion != null) {
                    companions = companion.prepare(graphicsTree, progress);
                    if (companions != null) {
                        result.contentSummary = companions.summary();
                    }
                }
                ImportGeneration160.validatePrepared(graphicsTree, installation);
                Files.write(new File(graphicsTree, "pack-info.txt").toPath(),
                        result.summary().getBytes(StandardCharsets.UTF_8));
                check(progress, "Finishing import…", 1, 1);
                ImportGeneration160.committed(graphicsTree, installation);
                File selectionRoot = companions != null
                        ? companions.stageGraphicsPointer(storage) : null;
                if (selectionRoot != null) {
                    Hd2SpritePack.select(selectionRoot, graphicsTree, true,
                            before.carbot);
                } else {
                    Hd2SpritePack.select(storage, graphicsTree, true);
                    selectedInStorage = true;
                }
                if (companions != null) {
                    companions.commit();
                }
                committed = true;
                try {
                    if (companions != null) {
                        companions.close();
                    }
                } finally {
                    Hd2SpritePack.removeGeneration(stage);
                }
                return result;
            } finally {
                if (!committed) {
                    try {
                        if (selectedInStorage) {
                            if (before.directory != null) {
                                Hd2SpritePack.select(storage, before.directory,
                                        before.enabled, before.carbot);
                            } else Files.deleteIfExists(new File(storage, "current").toPath());
                        }
                    } finally {
                        try {
                            if (companions != null) {
                                companions.close();
                            }
                        } finally {
                            // Reclaim every uncommitted temporary generation.
                            Hd2SpritePack.removeGeneration(stage);
                            if (!graphicsTree.equals(Hd2SpritePack.current(storage))) {
                                Hd2SpritePack.removeGeneration(graphicsTree);
                            }
                        }
                    }
                }
            }
        }
    }

    private RemasteredPack() {}

    /** Carries classic animations installed in the current generation over into the new one. */
    static void preserveClassicMovies(
            File currentGeneration, File destination, Progress progress) throws IOException {
        if (currentGeneration == null) return;
        File source = new File(currentGeneration, "classic-webm");
        if (!source.exists()) return;
        if (!Files.isDirectory(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The installed classic animation folder is invalid.");
        }
        List<Path> files = new ArrayList<>();
        // Never follow a redirected animation path during preservation.
        try (Stream<Path> walk = Files.walk(source.toPath())) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
                Path path = it.next();
                if (Files.isSymbolicLink(path))
                    throw new IOException("Classic animation paths cannot contain links.");
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) files.add(path);
                if (files.size() > 4096)
                    throw new IOException("Too many installed classic animations.");
            }
        }
        long totalBytes = 0;
        for (Path file : files) {
            long bytes = Files.size(file);
            if (bytes < 1 || bytes > (128L << 20)
                    || totalBytes > (512L << 20) - bytes) {
                throw new IOException("Invalid installed classic animation size.");
            }
            totalBytes += bytes;
        }
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            String relative = safePath(source.toPath().relativize(file).toString());
            if (!relative.endsWith(".webm")) {
                throw new IOException("Unexpected installed classic animation file.");
            }
            File target = new File(destination, "classic-webm/" + relative);
            if (target.exists()) continue;
            check(progress, "Keeping installed classic animations…", i, files.size());
            Files.createDirectories(target.getParentFile().toPath());
            try {
                // A hard link avoids copying; fall back to a copy where it is unavailable.
                Files.createLink(target.toPath(), file);
            } catch (UnsupportedOperationException
                    | IOException unavailable) {
                if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(
                            "Classic animation destination already exists.",
                            unavailable);
                }
                try (InputStream bridge = Files.newInputStream(file)) {
                    copy(bridge, target, Files.size(file), 128L << 20,
                            progress, "Keeping installed classic animations…",
                            0, 0, null);
                }
            }
        }
    }
}
