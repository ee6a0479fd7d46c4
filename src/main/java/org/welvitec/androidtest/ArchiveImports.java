/*
 * Validates user-selected files and turns them into extracted, size-checked files inside a private
 * scratch folder. The groups method first sorts selections into single files or ordered RAR volume
 * sets. Then prepare copies one group into a fresh scratch folder and either runs native RAR
 * extraction, extracts a ZIP, or keeps a plain file as is. The prepareFolder method instead copies
 * a whole folder tree. Every path goes through safePath and a Paths collision check. Free space,
 * import limits and cancellation are checked repeatedly while copying. The scratch folder lives
 * until the returned Prepared is closed, and it is deleted on any failure.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP/RAR import validation and extraction into a private scratch folder.
 */
final class ArchiveImports {
    private ArchiveImports() {
    }

    /**
     * Decides whether a file is kept, given its safe relative path and size. During folder copies
     * it is asked again with the growing byte count, so it may reject a file part way through.
     */
    interface Filter {
        boolean accept(String relativePath, long size) throws IOException;
    }

    /**
     * Import caps: total copied archive bytes, total expanded bytes, bytes per file, and entry
     * count. The constructor rejects any zero or negative cap, so the overflow-safe subtractions
     * later never start from a non-positive limit.
     */
    static final class Limits {
        final long maxCompressed;
        final long maxExpanded;
        final long maxFile;
        final int maxEntries;

        Limits(long maxCompressed, long maxExpanded, long maxFile, int maxEntries) {
            if (maxCompressed <= 0 || maxExpanded <= 0 || maxFile <= 0 || maxEntries <= 0) {
                throw new IllegalArgumentException("Invalid archive limits");
            }
            this.maxCompressed = maxCompressed;
            this.maxExpanded = maxExpanded;
            this.maxFile = maxFile;
            this.maxEntries = maxEntries;
        }
    }

    /**
     * A selected item that can be opened more than once by name. The copy loops treat a null
     * stream from open as an unreadable file.
     */
    interface Source {
        String name();
        InputStream open() throws IOException;
    }

    /** A file from a selected folder; its name may include subfolders. */
    interface FolderSource extends Source {
        long size();
    }

    /**
     * One output file: its safe relative path, its location on disk inside the scratch folder, and
     * the byte count actually written or verified.
     */
    static final class Entry {
        final String name;
        final File file;
        final long size;

        Entry(String name, File file, long size) {
            this.name = name;
            this.file = file;
            this.size = size;
        }
    }

    /**
     * Owns the scratch folder for one import. The files list is a frozen copy, and its File
     * objects point into the directory that close deletes, so callers must read them before
     * closing.
     */
    static final class Prepared implements AutoCloseable {
        final List<Entry> files;
        final boolean archive;
        private final File directory;

        /**
         * The archive flag is false only for a single plain file kept from the input folder;
         * folder imports also pass true.
         */
        Prepared(File directory, List<Entry> files, boolean archive) {
            this.directory = directory;
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
            this.archive = archive;
        }

        @Override
        public void close() {
            deleteQuietly(directory);
        }
    }

    /**
     * Detects path collisions that would map to the same file on disk. Names are compared after
     * Unicode NFC normalization and root-locale lowercasing, so "A.txt" and "a.txt" count as
     * duplicates.
     */
    private static final class Paths {
        final Set<String> entries = new HashSet<>();
        final Set<String> files = new HashSet<>();
        final Set<String> directories = new HashSet<>();

        /**
         * Every explicit entry goes into entries. Each ancestor prefix is recorded only in
         * directories, so an explicit folder entry that arrives after its implicit parent is not
         * seen as a duplicate.
         */
        void add(String path, boolean directory) throws IOException {
            String key = Normalizer.normalize(path, Normalizer.Form.NFC)
                    .toLowerCase(Locale.ROOT);
            if (!entries.add(key)) {
                throw new IOException("Archive contains duplicate file names.");
            }
            // A new folder may not share a name with an earlier file, and a new file may not share
            // a name with an earlier folder, whether that folder was explicit or implied.
            if (directory
                    ? files.contains(key)
                    : directories.contains(key)) {
                throw new IOException("Archive contains conflicting file and folder paths.");
            }
            // Walks each '/' in the key to register every ancestor. For "a/b/c" these are "a" and
            // "a/b". Adding file "a" and then "a/b" fails here because "a" is already a file.
            for (int separator = key.indexOf('/');
                    separator >= 0;
                    separator = key.indexOf('/', separator + 1)) {
                String parent = key.substring(0, separator);
                if (files.contains(parent)) {
                    throw new IOException("Archive contains conflicting file and folder paths.");
                }
                directories.add(parent);
            }
            (directory ? directories : files).add(key);
        }
    }

    /**
     * Returns a normalized relative path or throws. It uses forward slashes, drops at most one
     * trailing slash, and allows at most 1024 characters and 32 segments. It rejects absolute
     * paths, colons, empty segments, "." and "..", and control characters. For example,
     * "dir\\sub\\" becomes "dir/sub", while "dir//x" and "../x" are rejected.
     */
    static String safePath(String raw) throws IOException {
        if (raw == null) {
            throw new IOException("Archive has an invalid file name.");
        }
        String path = raw.replace('\\', '/');
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty() || path.length() > 1024 || path.startsWith("/")
                || path.indexOf(':') >= 0) {
            throw new IOException("Archive contains an unsafe file path.");
        }
        int components = 0;
        // The -1 limit keeps trailing empty strings, so a path that still ends in '/' after one
        // slash was stripped yields an empty segment and is rejected.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || ++components > 32) {
                throw new IOException("Archive contains an unsafe file path.");
            }
            for (int i = 0; i < segment.length(); i++) {
                if (segment.charAt(i) < 0x20 || segment.charAt(i) == 0x7f) {
                    throw new IOException("Archive contains an invalid file name.");
                }
            }
        }
        return path;
    }

    /**
     * Selected files must be bare names with no folder part, because they become file names
     * directly inside the input folder.
     */
    private static String selectedName(String raw) throws IOException {
        String safe = safePath(raw);
        if (safe.indexOf('/') >= 0) {
            throw new IOException("Selected file has an invalid name.");
        }
        return safe;
    }

    /**
     * Example: "game (2).part3.rar" becomes "game.part3.rar", and "data (1).r05" becomes
     * "data.r05". A "(1)" that is not directly before such an extension is left unchanged.
     */
    private static String volumeName(String raw) {
        // Strips a copy suffix such as " (1)" in front of a RAR volume extension.
        return raw.replaceFirst("(?i)\\s*\\([0-9]+\\)(?=(?:\\.part[0-9]+)?\\.(?:rar|[r-z][0-9]{2})$)", "");
    }

    /**
     * A set of sources that prepare copies in order. volumeNames holds the rebuilt name for each
     * source at the same index, and name is the first of those names.
     */
    static final class Group {
        final String name;
        final List<Source> sources;
        final List<String> volumeNames;

        Group(String name, List<Source> sources, List<String> volumeNames) {
            this.name = name;
            this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
            this.volumeNames = Collections.unmodifiableList(new ArrayList<>(volumeNames));
        }
    }

    /**
     * Matches the "name.partN.rar" style, with up to five digits in N.
     */
    private static final Pattern PART = Pattern.compile(
            "(?i)^(.+)\\.part([0-9]{1,5})\\.rar$");
    /**
     * Matches the "name.r00"–"name.z99" style; the letter and two digits together give the volume
     * order.
     */
    private static final Pattern OLD_PART = Pattern.compile(
            "(?i)^(.+)\\.([r-z])([0-9]{2})$");

    /**
     * Working record for one selected item during grouping. The width field is set only for
     * part-style names and keeps the original zero padding.
     */
    private static final class Volume {
        Source source;
        String name;
        String base;
        int index;
        int width;
        boolean modern;
    }

    /**
     * Groups the selection by base name and style, case-insensitively, and sorts each RAR set by
     * index. It requires the indexes to be contiguous from the right start and rebuilds canonical
     * volume names. Files that are not RAR-like each form their own single-item group, in
     * selection order.
     */
    static List<Group> groups(List<? extends Source> selected) throws IOException {
        if (selected == null || selected.isEmpty()) {
            throw new IOException("Select files to import.");
        }
        if (selected.size() > 10_000) {
            throw new IOException("Too many selected files. Import smaller batches.");
        }
        // Insertion order is kept, so groups come out in the order their first member was
        // selected.
        Map<String, List<Volume>> failures = new LinkedHashMap<>();
        int ordinal = 0;
        for (Source source : selected) {
            Volume volume = new Volume();
            volume.source = source;
            // selectedName runs before the copy suffix is stripped, so unsafe names are rejected
            // before any matching.
            volume.name = volumeName(selectedName(source.name()));
            Matcher modern = PART.matcher(volume.name);
            Matcher old = OLD_PART.matcher(volume.name);
            final String key;
            if (modern.matches()) {
                volume.modern = true;
                volume.base = modern.group(1);
                volume.index = Integer.parseInt(modern.group(2));
                volume.width = modern.group(2).length();
                if (volume.index < 1 || volume.index > 512) {
                    throw new IOException("Unsupported RAR part number. Select all parts starting with part1.");
                }
                key = "part:" + volume.base.toLowerCase(Locale.ROOT);
            } else if (old.matches()) {
                volume.base = old.group(1);
                char second = Character.toLowerCase(old.group(2).charAt(0));
                // Letter 'r' covers indexes 1–100 and each later letter adds 100. For example,
                // ".r00" gives 1, ".r99" gives 100 and ".s05" gives 106. The plain ".rar" file
                // sits in the same key at index 0.
                volume.index = 1 + ((second - 'r') * 100)
                        + Integer.parseInt(old.group(3));
                key = "old:" + volume.base.toLowerCase(Locale.ROOT);
            } else if (volume.name.toLowerCase(Locale.ROOT).endsWith(".rar")) {
                volume.base = volume.name.substring(0, volume.name.length() - 4);
                volume.index = 0;
                key = "old:" + volume.base.toLowerCase(Locale.ROOT);
            } else {
                // Each non-RAR file gets a unique key, so it can never be merged with another
                // selection.
                key = "file:" + ordinal;
                ordinal++;
            }
            failures.computeIfAbsent(key, ignored -> new ArrayList<>()).add(volume);
        }

        List<Group> result = new ArrayList<>();
        for (Map.Entry<String, List<Volume>> entry : failures.entrySet()) {
            List<Volume> volumes = entry.getValue();
            // Ordered sets must be complete and duplicate-free. Single files skip those checks.
            boolean ordered = !entry.getKey().startsWith("file:");
            if (volumes.size() > 512) {
                throw new IOException("A RAR set may contain at most 512 parts.");
            }
            if (ordered) {
                volumes.sort(Comparator.comparingInt(value -> value.index));
            }
            Volume first = volumes.get(0);
            // Part-style sets must start at part1 (index 1), and old-style sets must start at the
            // ".rar" file (index 0). So selecting only ".r00" and ".r01" fails as a missing part.
            int expected = first.modern ? 1 : 0;
            List<Source> sources = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < volumes.size(); i++) {
                Volume current = volumes.get(i);
                if (ordered) {
                    if (i > 0 && current.index == volumes.get(i - 1).index) {
                        throw new IOException("Two copies of the same RAR part were selected. "
                                + "Select one copy of each part.");
                    }
                    // After sorting, index must equal start plus position. For example, old-style
                    // indexes 0,1,3 fail at position 2 because 2 was expected.
                    if (current.index != expected + i) {
                        throw new IOException("A RAR part is missing. Select the first archive and every part together.");
                    }
                }
                sources.add(current.source);
                String volumeName;
                if (!ordered) {
                    volumeName = current.name;
                } else if (first.modern) {
                    volumeName = first.base + ".part"
                            + String.format(Locale.ROOT, "%0" + first.width + "d", current.index)
                            + ".rar";
                } else if (current.index == 0) {
                    volumeName = first.base + ".rar";
                } else {
                    // Reverses the index mapping: index 106 gives letter 'r' + 105/100 = 's' and
                    // digits 105%100 = 05, so ".s05".
                    char extension = (char) ('r' + ((current.index - 1) / 100));
                    volumeName = first.base + "." + extension
                            + String.format(Locale.ROOT, "%02d", (current.index - 1) % 100);
                }
                names.add(volumeName);
            }
            result.add(new Group(names.get(0), sources, names));
        }
        return result;
    }

    /**
     * Reports progress; returning false asks the import to stop. A total of 0 is passed when the
     * total is unknown.
     */
    interface Progress {
        boolean update(String message, long current, long total) throws IOException;
    }

    /**
     * Turns a thread interrupt or a false progress result into an IOException. That makes every
     * copy loop abort through its normal failure path, which deletes the scratch folder.
     */
    static void check(Progress progress, String message,
                      long current, long total) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || progress != null && !progress.update(message, current, total)) {
            throw new IOException("Import cancelled.");
        }
    }

    /**
     * Free space that must always remain untouched on the scratch volume: 64 MiB.
     */
    private static final long RESERVE = 64L * 1024 * 1024;

    /**
     * Fails unless the folder still exists and has at least required bytes free on top of the 64
     * MiB reserve. It returns the spare usable bytes beyond the reserve. A required value of 0
     * just confirms the folder exists and the reserve is intact.
     */
    private static long requireSpace(File destination, long required) throws IOException {
        if (!destination.isDirectory()) {
            throw new IOException("The temporary import folder is no longer available. Retry the import.");
        }
        long available = destination.getUsableSpace();
        if (required < 0 || available < RESERVE || required > available - RESERVE) {
            // The message rounds required up to whole MiB and adds the 64 MiB reserve. For
            // example, 1 byte shows 0+1+64 = 65 MiB, and exactly 2 MiB shows 66 MiB.
            throw new IOException("Not enough free space on the selected game data storage.\n"
                    + "Available: " + (available >> 20) + " MiB\n"
                    + "Required for this step: "
                    + ((Math.max(0, required) >>> 20)
                    + ((required & ((1L << 20) - 1)) == 0 ? 0 : 1) + 64) + " MiB");
        }
        return available - RESERVE;
    }

    /** Tracks written bytes and checks free space again after at most 8 MiB. */
    static final class SpaceWindow {
        /**
         * Bytes that may still be written before the next space check. It starts at 0, so the very
         * first write always checks.
         */
        private long remaining;
        private final File root;

        SpaceWindow(File root) {
            this.root = root;
        }

        /**
         * When a write does not fit in the window, the window is refilled to the smaller of 8 MiB
         * and the spare space that requireSpace returns, then the write is charged. For example,
         * with 5 MiB spare, a 64 KiB write leaves 5 MiB − 64 KiB.
         */
        void write(int length) throws IOException {
            if (length > remaining) {
                remaining = 8L * 1024 * 1024;
                remaining = Math.min(remaining,
                        requireSpace(root, length));
            }
            remaining -= length;
        }
    }

    /**
     * Scratch folders in use by this process, keyed by absolute path, so cleanup never deletes a
     * live import.
     */
    private static final Set<String> active = new HashSet<>();
    /**
     * Canonical parent folders that have already been swept, so each parent is swept once per
     * process.
     */
    private static final Set<String> cleaned = new HashSet<>();

    /**
     * Makes a new uniquely named scratch folder under the canonical parent. The sweep runs before
     * the new folder is registered. Because the method is synchronized with the sweep and the
     * delete, registration and sweeping cannot interleave.
     */
    private static synchronized File stage(File parent) throws IOException {
        File root = parent.getCanonicalFile();
        Files.createDirectories(root.toPath());
        cleanupAbandoned170(root);
        File scratch = Files.createTempDirectory(
                root.toPath(), "archive-import-").toFile();
        active.add(scratch.getAbsolutePath());
        return scratch;
    }

    /**
     * Deletes leftover folders with the scratch prefix that are not in the active set. It does
     * this only on the first call for a given parent, and a missing or unreadable parent is
     * skipped.
     */
    static synchronized void cleanupAbandoned170(File parent) throws IOException {
        File root = parent.getCanonicalFile();
        if (!cleaned.add(root.getPath())) {
            return;
        }
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith("archive-import-")
                    && !active.contains(child.getAbsolutePath())) {
                deleteQuietly(child);
            }
        }
    }

    /**
     * Deletes a file or folder tree, files before their folder, and ignores all errors. It always
     * drops the path from the active set afterward.
     */
    private static synchronized void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        try {
            // postVisitDirectory rethrows a listing error, which ends the walk and is then
            // swallowed below.
            Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes ignored)
                        throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path path, IOException error)
                        throws IOException {
                    if (error != null) {
                        throw error;
                    }
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }
        active.remove(file.getAbsolutePath());
    }

    /**
     * Reads up to the first 8 bytes and returns only what was read, so a short file gives a
     * shorter array that both signature tests handle.
     */
    private static byte[] signature(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[8];
            int read = 0;
            while (read < bytes.length) {
                int result = input.read(bytes, read, bytes.length - read);
                if (result < 0) {
                    break;
                }
                read += result;
            }
            return Arrays.copyOf(bytes, read);
        }
    }

    /**
     * Compares the leading bytes with a fixed signature that has a 7-byte form and an 8-byte form,
     * checking the length before each index.
     */
    private static boolean rar(byte[] value) {
        return value.length >= 7
                && value[0] == 'R' && value[1] == 'a' && value[2] == 'r'
                && value[3] == '!' && value[4] == 0x1a && value[5] == 7
                && (value[6] == 0 || value[6] == 1 && value.length >= 8 && value[7] == 0);
    }

    /**
     * Accepts "PK" followed by one of three fixed byte pairs.
     */
    private static boolean zip(byte[] value) {
        return value.length >= 4
                && value[0] == 'P' && value[1] == 'K'
                && (value[2] == 3 && value[3] == 4
                || value[2] == 5 && value[3] == 6
                || value[2] == 7 && value[3] == 8);
    }

    /**
     * Adds read to current against limit without overflowing. With limit 100 and current 90, a
     * read of 10 gives 100 and a read of 11 throws. Negative inputs also throw.
     */
    static long compressedSize(long current, int read, long limit) throws IOException {
        if (current < 0 || read < 0 || current > limit
                || (long) read > limit - current) {
            throw new IOException("Selected archive exceeds the import size limit.");
        }
        return current + read;
    }

    /**
     * Copies a selected group into a scratch folder and extracts any RAR/ZIP
     * payload. The caller closes the result.
     */
    static Prepared prepare(Group group, File scratchParent, Limits limits,
                            Filter filter, Progress progress) throws IOException {
        // Everything after staging is inside the try, so any failure, including cancellation,
        // deletes the whole scratch folder.
        File scratch = stage(scratchParent);
        try {
            File input = new File(scratch, "input");
            File output = new File(scratch, "files");
            Files.createDirectories(input.toPath());
            Files.createDirectories(output.toPath());

            List<File> volumes = new ArrayList<>();
            // The SpaceWindow rechecks free space at least every 8 MiB, because the total size of
            // a stream source is not known in advance.
            SpaceWindow stagingSpace = new SpaceWindow(scratch);
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            for (int i = 0; i < group.sources.size(); i++) {
                Source source = group.sources.get(i);
                // Each copy takes the canonical volume name from groups, so native extraction sees
                // a consistently named set, whatever the user's copies were called.
                File destination = new File(input, group.volumeNames.get(i));
                try (InputStream in = source.open();
                     FileOutputStream out = new FileOutputStream(destination)) {
                    if (in == null) {
                        throw new IOException("Cannot read " + source.name() + ".");
                    }
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // An empty read writes nothing but still allows cancellation.
                        if (read == 0) {
                            check(progress,
                                    "Copying " + group.name + "\u2026", copied, 0);
                            continue;
                        }
                        // The running total is checked against maxCompressed before any bytes are
                        // written. Progress reports the count before this chunk, with a total of 0
                        // because the overall size is unknown.
                        long before = copied;
                        copied = compressedSize(copied, read, limits.maxCompressed);
                        check(progress, "Copying " + group.name + "\u2026", before, 0);
                        stagingSpace.write(read);
                        out.write(buffer, 0, read);
                    }
                    // Each volume is synced before the next source opens, so extraction reads data
                    // that has been flushed to storage.
                    out.getFD().sync();
                }
                volumes.add(destination);
            }
            // Confirms the scratch folder still exists and the reserve is intact before extraction
            // starts.
            requireSpace(scratch, 0);
            check(progress, "Checking " + group.name + "\u2026", 0, 0);
            // The format comes from the first volume's bytes, not its name. So a renamed ZIP is
            // still treated as ZIP, and a RAR named ".zip" is still treated as RAR.
            File first = volumes.get(0);
            byte[] signature = signature(first);
            List<Entry> entries = new ArrayList<>();
            boolean archive;
            if (rar(signature)) {
                List<String> sources = new ArrayList<>();
                for (File volume : volumes) {
                    sources.add(volume.getAbsolutePath());
                }
                Map<String, Long> planned = new LinkedHashMap<>();
                Paths paths = new Paths();
                // A one-element array so the anonymous callback can advance the next byte count at
                // which free space is checked again.
                final long[] nextSpaceCheck = new long[1];
                NativeArchive.extract(sources.toArray(new String[0]),
                        output.getAbsolutePath(), limits.maxExpanded, limits.maxFile,
                        limits.maxEntries, new NativeArchive.Callback() {
                            @Override
                            public boolean accept(String path, long size) throws IOException {
                                // Names from the native side must already be in safe form. Any
                                // rewrite, such as a backslash, doubled slash or trailing slash,
                                // is rejected rather than silently changed.
                                String safe = safePath(path);
                                if (!safe.equals(path)) {
                                    throw new IOException("Archive contains a noncanonical file path.");
                                }
                                paths.add(safe, false);
                                // Size is checked per entry here, while the total and the entry
                                // count are passed to the native call as limits.
                                if (size < 0 || size > limits.maxFile) {
                                    throw new IOException("Archive contains an oversized file.");
                                }
                                // Only accepted entries go into planned and are verified
                                // afterward. The callback returns the same decision to the native
                                // side.
                                boolean selected = filter == null || filter.accept(safe, size);
                                if (selected) {
                                    planned.put(safe, size);
                                }
                                return selected;
                            }

                            @Override
                            public boolean progress(long written, long total) throws IOException {
                                check(progress, "Reading " + group.name + "\u2026", written, total);
                                // Free space is checked again after at most 8 MiB more written
                                // bytes, each time requiring 64 KiB beyond the reserve.
                                if (written >= nextSpaceCheck[0]) {
                                    nextSpaceCheck[0] = written
                                            + Math.min(8L * 1024 * 1024,
                                            requireSpace(scratch, 65536L));
                                }
                                return true;
                            }
                        });
                // After extraction, each planned file must exist as a regular file, with symbolic
                // links not followed, and its length must equal the size announced in the
                // callback. Otherwise the import fails as incomplete.
                for (Map.Entry<String, Long> extracted : planned.entrySet()) {
                    File extractedFile = new File(output, extracted.getKey());
                    if (!Files.isRegularFile(extractedFile.toPath(), LinkOption.NOFOLLOW_LINKS)
                            || extractedFile.length() != extracted.getValue()) {
                        throw new IOException("An archive file is incomplete.");
                    }
                    entries.add(new Entry(extracted.getKey(), extractedFile, extractedFile.length()));
                }
                archive = true;
            } else if (zip(signature)) {
                // Only a single ZIP volume is allowed; a ZIP followed by more volumes is rejected.
                if (volumes.size() != 1) {
                    throw new IOException("Split ZIP files are not supported. Create one ZIP or use a RAR volume set.");
                }
                extractZip(first, output, limits, filter, progress, group.name, entries);
                archive = true;
            } else if (volumes.size() == 1 && !group.name.toLowerCase(Locale.ROOT)
                    .matches(".*\\.(rar|[r-z][0-9]{2}|zip)$")) {
                // The plain file must fit both the per-file and total caps. It stays in the input
                // folder, which is why input is not deleted in this case.
                if (first.length() > limits.maxFile || first.length() > limits.maxExpanded) {
                    throw new IOException("Selected file exceeds the import size limit.");
                }
                if (filter == null || filter.accept(group.name, first.length())) {
                    entries.add(new Entry(group.name, first, first.length()));
                }
                archive = false;
            } else {
                throw new IOException("The selected archive is incomplete or unsupported. "
                        + "Select a ZIP or RAR archive and all its parts.");
            }
            requireSpace(scratch, 0);
            check(progress, "Archive ready", 0, 0);
            // For archives, the copied volumes are no longer needed once extraction is done, so
            // input is removed to free space.
            if (archive) {
                deleteQuietly(input);
            }
            return new Prepared(scratch, entries, archive);
        } catch (Throwable failure) {
            deleteQuietly(scratch);
            throw failure;
        }
    }

    /**
     * Copies selected folder files as they are into a scratch folder, in two passes. The first
     * pass validates every path and declared size before anything is written. The second pass
     * copies each file and checks it against the same limits, the filter and the declared sizes.
     */
    static Prepared prepareFolder(List<? extends FolderSource> selected, File scratchParent,
                                  Limits limits, Filter filter,
                                  Progress progress) throws IOException {
        if (selected.isEmpty()) {
            throw new IOException("No supported game files were found in the selected folder.");
        }
        if (selected.size() > limits.maxEntries) {
            throw new IOException("The selected folder contains too many game files.");
        }
        Paths paths = new Paths();
        long expected = 0L;
        // A declared size below zero is treated as unknown. It is not added to the expected total,
        // and the filter sees 0 for it.
        for (FolderSource source : selected) {
            check(progress, "Checking StarCraft folder\u2026", 0, 0);
            String path = safePath(source.name());
            paths.add(path, false);
            long size = source.size();
            // Written as a subtraction so the running total cannot overflow. With maxExpanded 100
            // and expected 90, a size of 11 fails.
            if (size > limits.maxFile || size > limits.maxExpanded - expected) {
                throw new IOException("Selected folder exceeds the import size limit.");
            }
            if (size > 0) {
                expected += size;
            }
            if (filter != null && !filter.accept(path, Math.max(0L, size))) {
                throw new IOException("The selected folder contains an unsupported game file.");
            }
        }

        // Staging comes after validation, so a rejected selection leaves no folder behind.
        File scratch = stage(scratchParent);
        try {
            // Requests the known total up front; the SpaceWindow then covers files whose size was
            // unknown.
            requireSpace(scratch, expected);
            SpaceWindow space = new SpaceWindow(scratch);
            List<Entry> entries = new ArrayList<>();
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            for (FolderSource source : selected) {
                String path = safePath(source.name());
                // Files are written directly under the scratch root using their relative paths,
                // which safePath and Paths have already restricted.
                File destination = new File(scratch, path);
                Files.createDirectories(destination.getParentFile().toPath());
                long written = 0;
                try (InputStream input = source.open();
                     FileOutputStream output = new FileOutputStream(destination)) {
                    if (input == null) {
                        throw new IOException("Cannot read " + path + ".");
                    }
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check(progress, "Copying StarCraft data\u2026", copied, 0);
                        if (read == 0) {
                            continue;
                        }
                        // Enforces the per-file and total caps on the bytes actually read, because
                        // the declared size may be missing or wrong.
                        if ((long) read > limits.maxFile - written
                                || (long) read > limits.maxExpanded - copied) {
                            throw new IOException(
                                    "Selected folder exceeds the import size limit.");
                        }
                        // The filter is asked again with the size after this chunk, so a file
                        // growing past what the filter allows is stopped before it is written.
                        if (filter != null
                                && !filter.accept(path, written + read)) {
                            throw new IOException("Unsupported game file: " + path + ".");
                        }
                        space.write(read);
                        output.write(buffer, 0, read);
                        written += read;
                        copied += read;
                    }
                    // A length mismatch is an error only when a size was declared; unknown-size
                    // files are accepted at whatever length they end up.
                    if (source.size() >= 0 && written != source.size()) {
                        throw new IOException("A selected game file is incomplete: " + path + ".");
                    }
                    // A final filter call with the exact length catches files that the filter
                    // rejects for being too short.
                    if (filter != null && !filter.accept(path, written)) {
                        throw new IOException("Unsupported game file: " + path + ".");
                    }
                    output.getFD().sync();
                }
                entries.add(new Entry(path, destination, written));
            }
            requireSpace(scratch, 0);
            check(progress, "Folder ready", copied, copied);
            // Passes true as the archive flag even though nothing was extracted.
            return new Prepared(scratch, entries, true);
        } catch (Throwable failure) {
            deleteQuietly(scratch);
            throw failure;
        }
    }

    /**
     * Extracts a single ZIP in two passes. The first checks every entry's name, declared size and
     * the total. The second streams each file entry and verifies its length and CRC-32. Entries
     * rejected by the filter are read and verified but not written.
     */
    private static void extractZip(File file, File dest, Limits limits, Filter filter,
                                   Progress progress, String displayName,
                                   List<Entry> entries) throws IOException {
        // ZipImportBounds.check receives the entry cap and the compressed-size cap before the
        // ZipFile is opened.
        ZipImportBounds.check(file, limits.maxEntries, limits.maxCompressed);
        try (ZipFile zip = new ZipFile(file)) {
            Paths paths = new Paths();
            // Entries are listed once so that both passes see the same order and objects.
            List<? extends ZipEntry> planned = Collections.list(zip.entries());
            long expected = 0;
            for (ZipEntry entry : planned) {
                paths.add(safePath(entry.getName()), entry.isDirectory());
                long size = entry.getSize();
                // Declared sizes must be known, within the per-file cap, and within the remaining
                // total; folder entries must declare 0. For example, with maxExpanded 100, entries
                // of 60 and 50 fail on the second.
                if (size < 0 || size > limits.maxFile || size > limits.maxExpanded - expected
                        || entry.isDirectory() && size != 0) {
                    throw new IOException("Archive contains oversized or incomplete files.");
                }
                expected += size;
            }
            SpaceWindow space = new SpaceWindow(dest);
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            for (ZipEntry entry : planned) {
                if (entry.isDirectory()) {
                    continue;
                }
                String relative = safePath(entry.getName());
                File target = new File(dest, relative);
                // The filter sees the declared size, which the loop below holds the stream to
                // exactly.
                boolean selected = filter == null
                        || filter.accept(relative, entry.getSize());
                if (selected) {
                    Files.createDirectories(target.getParentFile().toPath());
                }
                CRC32 crc = new CRC32();
                long written = 0;
                // When the entry is not selected, the output resource is null; try-with-resources
                // skips closing it, and the data is still read for verification.
                try (InputStream input = zip.getInputStream(entry);
                     FileOutputStream out = selected
                             ? new FileOutputStream(target) : null) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (read == 0) {
                            check(progress, "Reading " + displayName + "\u2026",
                                    copied, expected);
                            continue;
                        }
                        // Stops as soon as the data would exceed the entry's declared size or the
                        // total cap, so a short declared size cannot be used to write more.
                        if ((long) read > entry.getSize() - written
                                || (long) read > limits.maxExpanded - copied) {
                            throw new IOException(
                                    "Archive expands beyond its declared size.");
                        }
                        check(progress, "Reading " + displayName + "\u2026",
                                copied, expected);
                        if (selected) {
                            space.write(read);
                            out.write(buffer, 0, read);
                        }
                        // The CRC covers every entry, selected or not, so damage is detected even
                        // in files that are skipped.
                        crc.update(buffer, 0, read);
                        written += read;
                        copied += read;
                    }
                    // Both the exact declared length and the stored CRC must match. The output
                    // file is synced only after both match.
                    if (written != entry.getSize() || crc.getValue() != entry.getCrc()) {
                        throw new IOException("The archive is damaged. Copy it again and retry.");
                    }
                    if (out != null) {
                        out.getFD().sync();
                    }
                }
                if (selected) {
                    entries.add(new Entry(relative, target, written));
                }
            }
            // A final progress call with the full counts, which also gives one last chance to
            // cancel before returning.
            check(progress, "Reading " + displayName + "\u2026", copied, expected);
        }
    }
}
