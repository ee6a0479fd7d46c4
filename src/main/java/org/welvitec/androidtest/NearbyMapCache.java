/*
 * Caches received map data on disk under its SHA-256 hex name. read returns null on a miss,
 * deletes files whose size or digest is wrong, and refreshes the file's time on a hit. write
 * checks the digest, replaces the file through a temp file and move, then trims the folder to the
 * newest four files within 32 MiB in total.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

final class NearbyMapCache implements NearbyMatch.MapCache {
    private final File directory;
    NearbyMapCache(File directory) { this.directory = directory; }

    private File file(String sha) throws IOException {
        // Only 64 lowercase hex characters are accepted, so a key can never name a file outside
        // the cache folder.
        if (sha == null || !sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid map cache key");
        return new File(directory, sha + ".chk");
    }

    @Override public byte[] read(String sha, int size) throws Exception {
        File candidate = file(sha);
        // Requests outside 8 bytes to 32 MiB are treated as misses without touching the file.
        if (size < 8 || size > 32 << 20 || !candidate.isFile()) return null;
        if (candidate.length() != size) { candidate.delete(); return null; }
        byte[] data; try (InputStream in = new FileInputStream(candidate)) { data = NativeData.read(in, 32 << 20); }
        // A file whose length or digest is wrong is deleted, so the next write can replace it.
        if (data.length != size || !NearbyProtocol.digest(data).equals(sha)) { candidate.delete(); return null; }
        // The refreshed time moves this file to the front of the eviction order.
        candidate.setLastModified(System.currentTimeMillis()); return data;
    }

    @Override public void write(String sha, byte[] data) throws Exception {
        File target = file(sha);
        if (data == null || data.length < 8 || data.length > 32 << 20 ||
                !NearbyProtocol.digest(data).equals(sha)) throw new IOException("Unverified map cache data");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Map cache unavailable");
        // The temp file sits in the cache folder so the move stays within one folder.
        File temp = File.createTempFile("nearby-", ".tmp", directory);
        try {
            try (OutputStream out = new FileOutputStream(temp)) { out.write(data); }
            try { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            target.setLastModified(System.currentTimeMillis());
        } finally { temp.delete(); }
        File[] cached = directory.listFiles((dir, name) -> name.matches("[0-9a-f]{64}\\.chk"));
        if (cached == null) return;
        // The new file sorts first and the rest newest first, so trimming never removes the entry
        // just written.
        Arrays.sort(cached, (a, b) -> a.equals(b) ? 0 : a.equals(target) ? -1 : b.equals(target) ? 1 :
                Long.compare(b.lastModified(), a.lastModified()));
        long bytes = 0; int kept = 0;
        // Example: sizes 20, 10 and 5 MiB in sorted order keep the first two (30 MiB) and delete
        // the third (35 MiB); from the fifth file on, every file is deleted.
        for (File file : cached) if (++kept > 4 || (bytes += file.length()) > 32L << 20) file.delete();
    }
}
