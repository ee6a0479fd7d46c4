/*
 * Replacement (see README.md) for the RAR library libstardroid_archive behind
 * NativeArchive.extract: this Robolectric shadow hands the work on to junrar. It offers each file
 * of the volume set to callback.accept with its size, holds the file count, the total and each
 * file's size to the given limits, extracts the accepted files under destination (junrar finds
 * the later volumes beside the first), reports the bytes written to callback.progress and returns
 * the number of files extracted.
 */
package org.welvitec.androidtest;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.welvitec.androidtest.NativeArchive", isInAndroidSdk = false)
public class ShadowNativeArchive {
    @Implementation protected static int extract(String[] volumes, String destination, long maxExpanded,
            long maxFile, int maxEntries, NativeArchive.Callback callback) throws IOException {
        try {
            // Each volume lists the files that start in it; RAR keeps Windows separators and the
            // caller takes only '/'.
            Set<String> accepted = new HashSet<>();
            long total = 0;
            int entries = 0;
            for (String volume : volumes) try (Archive archive = new Archive(new File(volume))) {
                for (FileHeader header : archive.getFileHeaders()) {
                    if (header.isDirectory() || header.isSplitBefore()) continue;
                    if (++entries > maxEntries) throw new IOException("Archive contains too many files.");
                    if (callback.accept(name(header), header.getFullUnpackSize())) {
                        total += header.getFullUnpackSize();
                        if (total > maxExpanded) throw new IOException("Archive exceeds the import size limit.");
                        accepted.add(name(header));
                    }
                }
            }
            long[] written = {0};
            final long all = total;
            try (Archive archive = new Archive(new File(volumes[0]))) {
                for (FileHeader header; (header = archive.nextFileHeader()) != null; ) {
                    if (header.isDirectory()) continue;
                    if (!accepted.contains(name(header))) {
                        // A skipped file that runs on is read through to reach the next volume.
                        if (header.isSplitAfter()) archive.extractFile(header, OutputStream.nullOutputStream());
                        continue;
                    }
                    File target = new File(destination, name(header));
                    target.getParentFile().mkdirs();
                    long start = written[0], limit = Math.min(maxFile, header.getFullUnpackSize());
                    try (OutputStream out = new FilterOutputStream(new FileOutputStream(target)) {
                        @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}, 0, 1); }
                        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                            if (written[0] + length - start > limit) throw new IOException("Archive contains an oversized file.");
                            out.write(bytes, offset, length);
                            written[0] += length;
                            if (!callback.progress(written[0], all)) throw new IOException("Import cancelled.");
                        }
                    }) {
                        archive.extractFile(header, out);
                    }
                }
            }
            return accepted.size();
        } catch (RarException e) {
            // A limit, a cancel or a write failure inside the extraction keeps its own message.
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IOException("The RAR archive cannot be read: " + e.getMessage(), e);
        }
    }

    private static String name(FileHeader header) {
        return header.getFileName().replace('\\', '/');
    }
}
