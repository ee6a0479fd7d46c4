/*
 * Keeps replay files in a "replays" folder under a canonical storage root. Each file is named from
 * a cleaned label plus the SHA-256 hex of its bytes, so the same bytes are stored once. Listing,
 * saving, reading and deleting all lock on the class object. They check through folder that the
 * folder is a real directory and not a symbolic link, and through owned that each file is a .rep
 * entry directly inside it. Imports read a stream capped at LIMIT and may run a Validator first.
 * Save then writes and syncs a pending temp file and moves it into its final name.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class NativeReplays {
    /**
     * 134,217,728 bytes. Replays must hold between 16 bytes and this many, inclusive.
     */
    static final int LIMIT = 128 * 1024 * 1024;
    /**
     * Shared by every instance and touched only under the class-level lock. It records which
     * folders have had stale pending files swept during this process.
     */
    private static final Set<File> cleanedFolders = new HashSet<>();
    private final File directory;

    NativeReplays(File storageRoot) {
        // The root is made canonical so the later check that the replay folder equals its own
        // canonical form fails when "replays" is reached through a link.
        try { directory = new File(storageRoot.getCanonicalFile(), "replays"); }
        catch (IOException e) { throw new IllegalArgumentException("Replay folder is unavailable", e); }
    }

    interface Validator { void check(byte[] bytes) throws Exception; }

    /**
     * Returns false only when the folder is missing and create is false. Otherwise it returns true
     * or throws.
     */
    private boolean folder(boolean create) throws IOException {
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("Invalid replay folder");
        if (!directory.exists()) {
            if (!create) return false;
            // A false result from mkdirs is accepted when the directory exists anyway, for example
            // when it was created between the two checks.
            if (!directory.mkdirs() && !directory.isDirectory())
                throw new IOException("Cannot create replay folder");
        }
        if (!directory.isDirectory() || !directory.getCanonicalFile().equals(directory))
            throw new IOException("Invalid replay folder");
        // The sweep runs once per folder per process. It deletes only regular
        // "replay-<digits>.pending" files whose canonical parent is this folder, which are left by
        // interrupted saves.
        if (cleanedFolders.add(directory)) {
            File[] children = directory.listFiles();
            if (children != null) for (File child : children)
                if (child.getName().matches("replay-[0-9]+\\.pending") &&
                        !Files.isSymbolicLink(child.toPath()) && child.isFile() &&
                        directory.equals(child.getCanonicalFile().getParentFile()))
                    child.delete();
        }
        return true;
    }

    /**
     * Resolves the file to its canonical form. It rejects null, symbolic links, names not ending
     * in .rep (ignoring case), and any file whose canonical parent is not the replay folder.
     */
    private File owned(File file) throws IOException {
        if (file == null || !folder(false) || Files.isSymbolicLink(file.toPath()))
            throw new IOException("Replay is unavailable");
        File canonical = file.getCanonicalFile();
        if (!directory.equals(canonical.getParentFile()) ||
                !canonical.getName().toLowerCase(Locale.ROOT).endsWith(".rep"))
            throw new IOException("Replay is outside the replay folder");
        return canonical;
    }

    List<File> list() throws IOException {
        synchronized (NativeReplays.class) {
            ArrayList<File> result = new ArrayList<>();
            if (!folder(false)) return result;
            File[] children = directory.listFiles();
            if (children == null) throw new IOException("Cannot read replay folder");
            for (File child : children) {
                if (!child.getName().toLowerCase(Locale.ROOT).endsWith(".rep") ||
                        Files.isSymbolicLink(child.toPath())) continue;
                File owned = owned(child);
                // Files outside the 16-byte to LIMIT range are skipped rather than reported as
                // errors.
                if (owned.isFile() && owned.length() >= 16 && owned.length() <= LIMIT) result.add(owned);
            }
            // Newest modification time comes first. Equal times fall back to a case-insensitive
            // name order.
            Collections.sort(result, (a, b) -> {
                int time = Long.compare(b.lastModified(), a.lastModified());
                return time == 0 ? a.getName().compareToIgnoreCase(b.getName()) : time;
            });
            return result;
        }
    }

    private static void size(int length) throws IOException {
        if (length < 16 || length > LIMIT)
            throw new IOException("Replay must be between 16 bytes and 128 MiB");
    }

    private static String hash(byte[] bytes) throws IOException {
        try {
            StringBuilder value = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
                value.append(String.format(Locale.ROOT, "%02x", item & 255));
            return value.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException("Cannot identify replay", e); }
    }

    private static String safeName(String requested) {
        // Example: "C:\\games\\My Match!.REP" becomes "My Match!.REP", then "My Match!", then "My
        // Match". Only kept characters count toward the 32 limit.
        String name = (requested == null ? "Replay" : requested).replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).replaceFirst("(?i)\\.rep$", "");
        StringBuilder safe = new StringBuilder();
        int count = 0;
        for (int i = 0; i < name.length() && count < 32;) {
            int c = name.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') {
                safe.appendCodePoint(c);
                count++;
            }
        }
        String result = safe.toString().trim();
        return result.isEmpty() ? "Replay" : result;
    }

    File save(byte[] bytes, String requestedName) throws IOException {
        if (bytes == null) throw new IOException("Replay is unavailable");
        size(bytes.length);
        synchronized (NativeReplays.class) {
            folder(true);
            // The "--" prefix lets label strip the digest again later.
            String digestName = "--" + hash(bytes) + ".rep";
            // Duplicates are matched by digest suffix whatever label they carry. The stored bytes
            // are compared in full, so a same-named file with different contents raises an error
            // instead of being returned.
            for (File existing : list()) {
                if (!existing.getName().endsWith(digestName)) continue;
                if (!Arrays.equals(bytes, read(existing)))
                    throw new IOException("Stored replay is damaged");
                return existing;
            }
            File destination = new File(directory, safeName(requestedName) + digestName);
            // The digest suffix was not among the listed replays, so a hit here is a file list
            // skipped, such as a link or a wrong-sized entry.
            if (destination.exists() || Files.isSymbolicLink(destination.toPath()))
                throw new IOException("Replay destination already exists");
            File pending = File.createTempFile("replay-", ".pending", directory);
            try {
                try (FileOutputStream output = new FileOutputStream(pending)) {
                    output.write(bytes);
                    // Forcing the bytes to disk before the rename means the final name never
                    // appears over unwritten data.
                    output.getFD().sync();
                }
                try {
                    Files.move(pending.toPath(), destination.toPath(),
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    // Falls back to an ordinary move where the file system cannot rename
                    // atomically.
                    Files.move(pending.toPath(), destination.toPath());
                }
            } finally { pending.delete(); }
            return destination;
        }
    }

    File importReplay(InputStream input, String requestedName) throws IOException {
        return save(readBounded(input), requestedName);
    }

    File importReplay(InputStream input, String requestedName, Validator validator) throws Exception {
        if (validator == null) throw new IllegalArgumentException("Replay validator is required");
        byte[] bytes = readBounded(input);
        // Any exception from the validator propagates before save, so rejected bytes are never
        // written.
        validator.check(bytes);
        return save(bytes, requestedName);
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        if (input == null) throw new IOException("Replay is unavailable");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        while (true) {
            int count = input.read(chunk);
            if (count == -1) break;
            if (count == 0) {
                // An empty chunk read falls back to a single-byte read to make progress.
                int single = input.read();
                if (single == -1) break;
                if (output.size() == LIMIT) throw new IOException("Replay exceeds 128 MiB");
                output.write(single);
                continue;
            }
            // Checked before writing, so the buffer never passes LIMIT. For example, with LIMIT
            // minus 10 bytes already held, a 64 KiB chunk is refused.
            if (count > LIMIT - output.size()) throw new IOException("Replay exceeds 128 MiB");
            output.write(chunk, 0, count);
        }
        // Also rejects streams that end before 16 bytes.
        size(output.size());
        return output.toByteArray();
    }

    byte[] read(File file) throws IOException {
        synchronized (NativeReplays.class) {
            File fixed = owned(file);
            // The on-disk length is checked up front. readBounded checks again the bytes actually
            // read, in case the file changed in between.
            if (!fixed.isFile() || fixed.length() < 16 || fixed.length() > LIMIT)
                throw new IOException("Replay is unavailable or too large");
            try (InputStream input = new FileInputStream(fixed)) { return readBounded(input); }
        }
    }

    void delete(File file) throws IOException {
        synchronized (NativeReplays.class) {
            File fixed = owned(file);
            if (!fixed.isFile() || !fixed.delete()) throw new IOException("Cannot delete replay");
        }
    }

    static String label(File file) {
        if (file == null) return "Replay";
        String name = file.getName();
        // "My Match--" followed by 64 hex digits and ".rep" yields "My Match". A name without a
        // digest, such as "old.REP", yields "old".
        return name.replaceFirst("--[0-9a-f]{64}(?i:\\.rep)$", "").replaceFirst("(?i)\\.rep$", "");
    }
}
