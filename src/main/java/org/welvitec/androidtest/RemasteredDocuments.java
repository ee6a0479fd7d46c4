/*
 * Turns a folder the user picked through the Storage Access Framework into a local StarCraft
 * layout for RemasteredPack. Both methods of the returned Source run stage. stage lists the root,
 * requires exactly one .build.info file and one Data folder, walks Data through collect and
 * children, enforces per-file and total size caps, and copies each file to the same relative path
 * under the destination. When open gets a private view directory, archive segments are symlinked
 * to /proc/self/fd descriptors held by a ReadView, and other files are symlinked to their copies,
 * so the caller must close the view to release those descriptors.
 */
package org.welvitec.androidtest;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RemasteredDocuments {
    /**
     * children reads these columns by index 0 to 3, so reordering them requires changing those
     * indexes too.
     */
    private static final String[] COLUMNS = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
    };
    /**
     * Per-file cap of 4 GiB (4 × 1024³ = 4,294,967,296 bytes); it applies to listed sizes, linked
     * segments and copy limits.
     */
    private static final long MAX_INPUT_SIZE = 4L * 1024L * 1024L * 1024L;
    /**
     * Cap of 32 GiB on the sum of all imported files; every check against it subtracts from this
     * constant so running totals cannot overflow.
     */
    private static final long MAX_TOTAL_INPUT_SIZE = 32L * 1024L * 1024L * 1024L;

    private RemasteredDocuments() {
    }

    static RemasteredPack.Source source(ContentResolver resolver, Uri tree) {
        // The tree URI's own document becomes the root, so the tree must point at the StarCraft
        // folder itself.
        return source(resolver, tree, DocumentsContract.getTreeDocumentId(tree));
    }

    static RemasteredPack.Source source(ContentResolver resolver, Uri tree, String root) {
        return source(resolver, tree, root, null, null);
    }

    /**
     * knownBuildInfo is a document ID used when the root listing has no .build.info; privateView
     * enables the descriptor-backed view, and copyTo passes null so it always copies everything.
     */
    static RemasteredPack.Source source(ContentResolver resolver, Uri tree, String root, String buildInfo, File privateView) {
        return new RemasteredPack.Source() {
            @Override
            public void copyTo(File destination, RemasteredPack.Progress progress) throws IOException {
                // copyTo only needs the files on disk, so it closes the returned view at once.
                stage(resolver, tree, root, buildInfo, destination, null, progress).close();
            }

            @Override
            public RemasteredPack.SourceView open(File destination, RemasteredPack.Progress progress) throws IOException {
                return stage(resolver, tree, root, buildInfo, destination, privateView, progress);
            }
        };
    }

    /**
     * Returns a ReadView when at least one segment was linked and all other files could be
     * symlinked, otherwise a plain SourceView on destination; on any failure a ReadView not yet
     * returned is closed.
     */
    private static RemasteredPack.SourceView stage(ContentResolver resolver, Uri tree, String root, String knownBuildInfo, File destination, File privateView, RemasteredPack.Progress progress) throws IOException {
        RemasteredPack.SourceView result = null;
        boolean ready = false;
        ReadView view = null;
        try {
            Entry buildInfo = null;
            Entry data = null;
            for (Entry child : children(resolver, tree, root)) {
                // Names match ignoring case, so a second entry differing only in case is rejected
                // as a duplicate rather than silently chosen.
                if (child.name.equalsIgnoreCase(".build.info") && !child.directory) {
                    if (buildInfo != null) {
                        throw new IOException("Duplicate .build.info files.");
                    }
                    buildInfo = child;
                }
                if (child.name.equalsIgnoreCase("Data") && child.directory) {
                    if (data != null) {
                        throw new IOException("Duplicate Data folders.");
                    }
                    data = child;
                }
            }
            // The synthesized entry has size -1, so it skips the 1 MiB check here and marks the
            // copy total as unknown below.
            if (buildInfo == null && knownBuildInfo != null) {
                buildInfo = new Entry();
                buildInfo.id = knownBuildInfo;
                buildInfo.name = ".build.info";
                buildInfo.size = -1L;
            }
            if (buildInfo == null || data == null) {
                throw new IOException("Select the StarCraft folder containing Data and .build.info. If you selected Data, go back one folder.");
            }
            if (buildInfo.size > 1024L * 1024L) {
                throw new IOException("Invalid .build.info file.");
            }
            buildInfo.path = ".build.info";

            List<Entry> entries = new ArrayList<>();
            entries.add(buildInfo);
            Set<String> documents = new HashSet<>();
            documents.add(root);
            // The root is pre-marked as visited, so a Data subtree that leads back to the root is
            // rejected by collect; collected paths start with "Data/".
            collect(resolver, tree, data.id, "Data", entries, documents, 0, progress);
            long selected = 0L;
            for (Entry entry : entries) {
                if (entry.size > 0L) {
                    // Overflow-safe sum: with 30 GiB already selected, a 3 GiB file fails because
                    // 30 > 32 − 3 = 29.
                    if (entry.size > MAX_INPUT_SIZE || selected > MAX_TOTAL_INPUT_SIZE - entry.size) {
                        throw new IOException("Selected installation exceeds the import size limit.");
                    }
                    selected += entry.size;
                }
            }
            if (privateView != null) {
                Hd2SpritePack.removeGeneration(privateView);
                // If mkdir fails, no view is built and every file is copied.
                if (privateView.mkdir()) {
                    view = new ReadView(privateView);
                    // Archive segments are exposed through their file descriptors instead of being copied.
                    for (Entry entry : entries) {
                        // At most 64 descriptors are held open; later segments are copied instead.
                        if (view.handles.size() >= 64) {
                            break;
                        }
                        // Only segment files named with exactly three digits under Data/data or
                        // Data/darch, such as Data/data/data.001, can be read in place.
                        if (entry.path.matches("Data/(data|darch)/data\\.[0-9]{3}")) {
                            RemasteredPack.check(progress, "Opening StarCraft archive segments…", 0L, 0L);
                            entry.direct = linkSegment(resolver, tree, entry, view);
                        }
                    }
                    // With no linked segment the view adds nothing, so it is dropped and
                    // everything is copied.
                    if (view.handles.isEmpty()) {
                        view.close();
                        view = null;
                    } else {
                        try {
                            for (Entry entry : entries) {
                                if (!entry.direct) {
                                    File source = new File(privateView, entry.path);
                                    Files.createDirectories(source.getParentFile().toPath());
                                    // Each copied file gets a symlink in the view pointing at its
                                    // future location under destination, so the view shows the
                                    // whole tree once the copy loop below fills those targets.
                                    Files.createSymbolicLink(source.toPath(), new File(destination, entry.path).getAbsoluteFile().toPath());
                                }
                            }
                            result = view;
                        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
                            // Fall back to copying everything.
                            view.close();
                            view = null;
                            // Clearing direct makes the loops below count and copy the segments
                            // whose descriptors were just closed.
                            for (Entry entry : entries) {
                                entry.direct = false;
                            }
                        }
                    }
                }
            }

            long directBytes = 0L;
            long stagedBytes = 0L;
            boolean unknownSize = false;
            // Direct bytes count toward the total cap but need no disk space; any staged file of
            // unknown size makes the progress total 0 instead of a partial sum.
            for (Entry entry : entries) {
                if (entry.direct) {
                    directBytes += entry.size;
                } else if (entry.size > 0L) {
                    stagedBytes += entry.size;
                } else {
                    unknownSize = true;
                }
            }
            if (directBytes > MAX_TOTAL_INPUT_SIZE - stagedBytes) {
                throw new IOException("Selected installation exceeds the import size limit.");
            }
            // Only staged bytes need free space, because linked segments are read in place.
            RemasteredPack.requireSpace(destination, stagedBytes);
            long completed = 0L;
            long total = unknownSize ? 0L : stagedBytes;
            for (Entry entry : entries) {
                if (entry.direct) {
                    continue;
                }
                RemasteredPack.check(progress, "Copying StarCraft data…", completed, total);
                try (InputStream input = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, entry.id))) {
                    if (input == null) {
                        throw new IOException("Cannot read " + entry.name + ".");
                    }
                    // Per-file cap (1 MiB for .build.info, else 4 GiB), shrunk to the remaining
                    // total budget: with 20 GiB direct and 10 GiB copied, a data file gets min(4,
                    // 2) = 2 GiB.
                    long limit = Math.min(entry == buildInfo ? 1024L * 1024L : MAX_INPUT_SIZE, MAX_TOTAL_INPUT_SIZE - directBytes - completed);
                    completed += RemasteredPack.copy(input, new File(destination, entry.path), entry.size, limit, progress, "Copying StarCraft data…", completed, total, null);
                }
            }
            // Marks success so the failure handler never closes a view that is being returned.
            ready = true;
            return result == null ? new RemasteredPack.SourceView(destination) : result;
        } catch (Throwable failure) {
            if (view != null && !ready) {
                view.close();
            }
            throw failure;
        }
    }

    /**
     * Returns true only when the segment is exposed as a symlink to its open descriptor; any
     * failure returns false so stage copies it instead.
     */
    private static boolean linkSegment(ContentResolver resolver, Uri tree, Entry entry, ReadView view) throws IOException {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, entry.id);
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
            if (descriptor == null || descriptor.getStatSize() <= 0L) {
                return false;
            }
            // The procfs path exposes the open descriptor as a file, so its real length can be
            // read by reopening it.
            File link = new File("/proc/self/fd/" + descriptor.getFd());
            long length;
            try (RandomAccessFile random = new RandomAccessFile(link, "r")) {
                length = random.length();
                if (length <= 0L) {
                    return false;
                }
                random.seek(length - 1L);
            }
            // A listed size of -1 accepts any positive length; a known listed size must equal the
            // real length.
            if (length > MAX_INPUT_SIZE || entry.size >= 0L && entry.size != length) {
                return false;
            }
            File output = new File(view.directory, entry.path);
            Files.createDirectories(output.getParentFile().toPath());
            Files.createSymbolicLink(output.toPath(), link.toPath());
            // The view now owns the descriptor and keeps it open.
            view.handles.add(descriptor);
            // Clearing the local stops the finally block from closing the descriptor now owned by
            // the view.
            descriptor = null;
            // Stores the real length so stage's direct total uses it even when the listing gave no
            // size.
            entry.size = length;
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            return false;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Depth-first walk that appends files with slash-joined paths and recurses into folders; a
     * depth above 16 or a repeated document ID throws, which also stops cycles.
     */
    private static void collect(ContentResolver resolver, Uri tree, String document, String path, List<Entry> output, Set<String> documents, int depth, RemasteredPack.Progress progress) throws IOException {
        if (depth > 16 || !documents.add(document)) {
            throw new IOException("Invalid installation folder structure.");
        }
        RemasteredPack.check(progress, "Checking StarCraft folder…", output.size(), 0L);
        Set<String> names = new HashSet<>();
        for (Entry child : children(resolver, tree, document)) {
            // Uniqueness is checked on the safePath result, so two raw names that map to the same
            // path are rejected.
            String name = RemasteredPack.safePath(child.name);
            if (!names.add(name)) {
                throw new IOException("Duplicate installation files.");
            }
            child.path = path + "/" + name;
            if (child.directory) {
                collect(resolver, tree, child.id, child.path, output, documents, depth + 1, progress);
            } else {
                output.add(child);
            }
            // The count of files plus visited folders is capped at 100,000 across the whole walk,
            // not per folder.
            if (output.size() + documents.size() > 100000) {
                throw new IOException("The selected folder contains too many files.");
            }
        }
    }

    /**
     * Runs one query per folder and rejects missing IDs or names and names containing / or \.
     */
    private static List<Entry> children(ContentResolver resolver, Uri tree, String document) throws IOException {
        List<Entry> result = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, document);
        try (Cursor cursor = resolver.query(children, COLUMNS, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot read selected folder.");
            }
            while (cursor.moveToNext()) {
                Entry entry = new Entry();
                entry.id = cursor.getString(0);
                entry.name = cursor.getString(1);
                if (entry.id == null || entry.name == null || entry.name.indexOf('/') >= 0 || entry.name.indexOf('\\') >= 0) {
                    throw new IOException("Invalid file name in selected folder.");
                }
                entry.directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2));
                entry.size = cursor.isNull(3) ? -1L : cursor.getLong(3);
                // Null, zero and negative sizes all become -1, so empty files are treated as
                // unknown size.
                if (entry.size <= 0L) {
                    entry.size = -1L;
                }
                result.add(entry);
                if (result.size() > 100000) {
                    throw new IOException("Selected folder is too large.");
                }
            }
        } catch (SecurityException cause) {
            // Lost permission is rethrown as an IOException so callers handle a single exception
            // type.
            throw new IOException("Folder access was lost. Select the StarCraft folder again.", cause);
        }
        return result;
    }

    /**
     * The view directory holds the symlinks and this object owns the segment descriptors; close
     * removes the directory through Hd2SpritePack, then closes and clears the descriptors so a
     * second close does nothing.
     */
    private static final class ReadView extends RemasteredPack.SourceView {
        final List<ParcelFileDescriptor> handles = new ArrayList<>();

        ReadView(File directory) {
            super(directory);
        }

        @Override
        public void close() {
            Hd2SpritePack.removeGeneration(directory);
            for (ParcelFileDescriptor descriptor : handles) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
            handles.clear();
        }
    }

    /**
     * Mutable listing record: path is set by stage or collect, size -1 means unknown, and direct
     * means the file is served through a linked descriptor.
     */
    private static final class Entry {
        String id;
        String name;
        String path;
        boolean directory;
        boolean direct;
        long size;
    }
}
