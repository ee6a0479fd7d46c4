/*
 * Caches per-locale campaign voice counts across launches, keyed by a SHA-256 fingerprint of the
 * game and pack paths, the import revision file, the campaign voice lists and the metadata of
 * every relevant directory (and, for packs outside the app's files directory, every .wav/.ogg
 * file). The constructor computes the fingerprint and tries to load a gzip snapshot that carries
 * the same fingerprint. On a hit, get serves stored counts. On a miss, callers record counts
 * through remember and then call save. save writes only if a fresh fingerprint still matches the
 * one taken at construction, so files changing mid-scan never produce a snapshot.
 */
package org.welvitec.androidtest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class CampaignVoiceIndex207 {
    /**
     * Written first in both the digest and the snapshot, so changing it invalidates every existing
     * snapshot and fingerprint.
     */
    private static final int VERSION = 20701;
    private static final String GROUP = "Language cache";
    /**
     * The empty entry stands for the assets directory itself; the others are subdirectories of it.
     */
    private static final String[] VARIANTS = {"", "sd", "hd2"};

    private final File game, pack, snapshot;
    private final String base;
    private final Map<String, LocaleAvailability150.Bundle> campaigns;
    /**
     * A sorted set, so parent directories are walked and hashed in the same order on every launch.
     */
    private final Set<String> parents = new TreeSet<>();
    private final Map<String, int[]> totals = new LinkedHashMap<>();
    /**
     * Fingerprint taken at construction; null means caching is disabled, and then get always
     * returns null and remember stores nothing.
     */
    private final byte[] before;
    private boolean hit;

    CampaignVoiceIndex207(File game, File pack, File cache, String base,
                          Map<String, LocaleAvailability150.Bundle> campaigns, boolean rebuild) {
        this.game = game;
        this.pack = pack;
        this.base = base;
        this.campaigns = campaigns;
        // A null cache directory leaves snapshot null, which skips fingerprinting below and keeps
        // before null.
        snapshot = cache == null ? null : new File(cache, "campaign-voice-index207.gz");
        byte[] stamp = null;
        if (snapshot != null && game != null && pack != null && !campaigns.isEmpty()
                && ImportGeneration160.current(pack)) {
            for (LocaleAvailability150.Bundle bundle : campaigns.values())
                for (String voice : bundle.voices) {
                    int slash = voice.lastIndexOf('/');
                    // Only voices that stamp would also accept contribute a parent; a voice with
                    // no slash maps to the empty parent, meaning the variant root.
                    if (voice.length() <= 1_024 && safePath(voice)) parents.add(slash < 0 ? "" : voice.substring(0, slash));
                }
            stamp = stamp();
        }
        before = stamp;
        if (before != null) {
            // A forced rebuild skips the read but still leaves before set, so save can write fresh
            // totals.
            if (!rebuild) hit = read();
            if (!hit) {
                // read may have filled some locales before failing validation, so partial totals
                // are discarded.
                totals.clear();
                LocaleAvailability150.clearCachedVoiceHeaders207();
            }
            LaunchTiming205.note(GROUP, hit ? "Campaign voice inventory hit"
                    : "Campaign voice inventory rebuilt");
        }
    }

    /**
     * Rejects colons, NUL, leading or trailing slashes and empty, "." or ".." segments; with limit
     * -1 "a//b" splits to ["a","","b"] and fails on the empty part.
     */
    static boolean safePath(String value) {
        if (value.indexOf(':') >= 0 || value.indexOf('\0') >= 0 || value.startsWith("/")
                || value.endsWith("/")) return false;
        for (String part : value.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /**
     * Counts are served only after a successful read; entries collected by remember are never
     * returned in the same run.
     */
    int[] get(String base) { return hit ? totals.get(base) : null; }

    void remember(String base, int patches, int structured) {
        if (!hit && before != null) totals.put(base, new int[]{patches, structured});
    }

    /**
     * Adds device, inode, modification and change times in nanoseconds and size to the digest; an
     * attribute missing from the map throws and disables the stamp.
     */
    private static void metadata(DataOutputStream out, Map<String, Object> a) throws IOException {
        out.writeLong(((Number) a.get("dev")).longValue());
        out.writeLong(((Number) a.get("ino")).longValue());
        out.writeLong(((FileTime) a.get("lastModifiedTime")).to(TimeUnit.NANOSECONDS));
        out.writeLong(((FileTime) a.get("ctime")).to(TimeUnit.NANOSECONDS));
        out.writeLong(((Number) a.get("size")).longValue());
    }

    private static Map<String, Object> stat(File file) throws IOException {
        return Files.readAttributes(file.toPath(),
                "unix:dev,ino,ctime,lastModifiedTime,size,isDirectory,isSymbolicLink",
                LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns whether file is an existing real directory, hashing its path and metadata only the
     * first time it is visited; seen records every visit and directories only confirmed
     * directories.
     */
    private static boolean directory(File file, Set<File> seen, Set<File> directories,
                                     DataOutputStream out) throws IOException {
        // A repeat visit answers from the earlier result without another stat or another digest
        // write.
        if (!seen.add(file)) return directories.contains(file);
        if (seen.size() > 65_536) throw new IOException("Directory stamp too large");
        // When the parent was already found not to be a directory, the child cannot exist, so the
        // stat is skipped.
        if (file.getParentFile() != null && seen.contains(file.getParentFile())
                && !directories.contains(file.getParentFile())) return false;
        try {
            Map<String, Object> a = stat(file);
            // A symbolic link anywhere on the walk throws, which makes stamp return null and turns
            // caching off.
            if (Boolean.TRUE.equals(a.get("isSymbolicLink")))
                throw new IOException("Mutable directory link");
            if (!Boolean.TRUE.equals(a.get("isDirectory"))) return false;
            directories.add(file);
            out.writeUTF(file.getPath());
            metadata(out, a);
            return true;
        } catch (NoSuchFileException absent) {
            return false;
        }
    }

    private byte[] stamp() {
        try (LaunchTiming205.Span ignored = LaunchTiming205.span(GROUP,
                "Check campaign voice inventory identity")) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Bytes go to a sink that discards them; only the digest sees them, so nothing is
            // buffered.
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(
                    new OutputStream() {
                        public void write(int b) {}
                        public void write(byte[] b, int off, int len) {}
                    }, digest))) {
                out.writeInt(VERSION); out.writeUTF(game.getCanonicalPath());
                out.writeUTF(pack.getCanonicalPath()); out.writeUTF(base);
                // A missing revision file raises NoSuchFileException, which the outer catch turns
                // into a null stamp.
                metadata(out, stat(new File(pack, "stardroid-import-revision.txt")));
                for (Map.Entry<String, LocaleAvailability150.Bundle> campaign : campaigns.entrySet()) {
                    out.writeUTF(campaign.getKey()); out.writeInt(campaign.getValue().voices.size());
                    for (String voice : campaign.getValue().voices) {
                        // Returning null here disables caching for the whole run instead of
                        // hashing an unusable path.
                        if (voice.length() > 1_024 || !safePath(voice)) return null;
                        out.writeUTF(voice);
                    }
                }
                File parent = snapshot.getParentFile().getCanonicalFile();
                File gameCanonical = game.getCanonicalFile();
                // Individual audio files are only fingerprinted when the pack is outside the app's own files directory.
                boolean mutable = !("files".equals(gameCanonical.getName()) && "cache".equals(parent.getName())
                        && gameCanonical.getParentFile().equals(parent.getParentFile()))
                        || !pack.getCanonicalFile().toPath().startsWith(gameCanonical.toPath());
                // exists collects confirmed directories, and dirs collects in visit order those
                // whose audio files get hashed.
                Set<File> seen = new HashSet<File>();
                Set<File> exists = new HashSet<File>();
                Set<File> dirs = new LinkedHashSet<File>();
                // Without a pack directory there is nothing to fingerprint, so caching is
                // disabled.
                if (!directory(pack, seen, exists, out)) return null;
                File locales = new File(pack, "locales");
                if (directory(locales, seen, exists, out))
                for (String code : GameLocales149.allCodes150()) {
                    // The base locale is never walked, so its directories never affect the
                    // fingerprint.
                    if (code.equals(base)) continue;
                    File locale = new File(locales, GameLocales149.tag(code));
                    if (!directory(locale, seen, exists, out)) continue;
                    File assets = new File(locale, "assets");
                    if (!directory(assets, seen, exists, out)) continue;
                    for (String variant : VARIANTS) {
                        File root = variant.isEmpty() ? assets : new File(assets, variant);
                        if (!directory(root, seen, exists, out)) continue;
                        // The campaign directory is hashed for its own metadata even when no voice
                        // parent lies inside it.
                        directory(new File(root, "campaign"), seen, exists, out);
                        for (String parentPath : parents) {
                            File dir = root;
                            if (!parentPath.isEmpty())
                                for (String name : parentPath.split("/"))
                                    if (!directory(dir = new File(dir, name), seen, exists, out)) break;
                            // After a break, dir is the missing component, which is not in exists,
                            // so only fully existing parent chains are listed.
                            if (mutable && exists.contains(dir)) dirs.add(dir);
                        }
                    }
                }
                int files = 0;
                for (File dir : dirs) {
                    String[] names = dir.list();
                    // list returns null on an I/O error; this disables the stamp rather than
                    // hashing an incomplete listing.
                    if (names == null) return null;
                    // Sorting makes the hash independent of the order the filesystem lists entries
                    // in.
                    Arrays.sort(names);
                    for (String name : names) {
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (!lower.endsWith(".wav") && !lower.endsWith(".ogg")) continue;
                        // More than 65,536 audio files disables caching instead of hashing them
                        // all.
                        if (++files > 65_536) return null;
                        out.writeUTF(dir.getPath());
                        out.writeUTF(name);
                        metadata(out, stat(new File(dir, name)));
                    }
                }
                LaunchTiming205.count(GROUP, "Campaign voice directories fingerprinted", exists.size());
                if (mutable) LaunchTiming205.count(GROUP, "Mutable audio files fingerprinted", files);
            }
            return digest.digest();
        } catch (IOException | RuntimeException | NoSuchAlgorithmException failure) {
            return null;
        }
    }

    private boolean read() {
        // A symlink, a non-regular file or anything over 2,048 bytes counts as a miss without
        // being opened.
        if (!Files.isRegularFile(snapshot.toPath(), LinkOption.NOFOLLOW_LINKS)
                || snapshot.length() > 2_048) return false;
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new FileInputStream(snapshot)))) {
            if (in.readInt() != VERSION) return false;
            // before is a 32-byte SHA-256 result, so exactly that many stored bytes are compared.
            byte[] stored = new byte[before.length];
            in.readFully(stored);
            if (!Arrays.equals(stored, before)) return false;
            for (String code : GameLocales149.allCodes150()) {
                int patches = in.readInt(), structured = in.readInt();
                // Enforces 0 <= structured <= patches <= campaigns.size(); for example, with 3
                // campaigns, patches 4 rejects the whole file.
                if (structured < 0 || patches < structured || patches > campaigns.size()) return false;
                totals.put(code, new int[]{patches, structured});
            }
            // Trailing bytes mean the locale list differs from the one used at save, so the file
            // is rejected.
            return in.read() == -1;
        } catch (IOException | RuntimeException corrupt) {
            return false;
        }
    }

    void save() {
        // A second stamp that differs shows something changed during the scan, and saving would
        // bind stale counts to the old fingerprint.
        if (before == null || hit || !Arrays.equals(before, stamp())) return;
        Path temporary = null;
        try {
            // The temporary file sits in the snapshot's directory so the atomic move below stays
            // on one filesystem.
            temporary = Files.createTempFile(snapshot.getParentFile().toPath(), "campaign-voice-", ".tmp");
            try (DataOutputStream out = new DataOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(temporary)))) {
                out.writeInt(VERSION); out.write(before);
                for (String code : GameLocales149.allCodes150()) {
                    int[] total = totals.get(code);
                    // Locales never passed to remember are stored as zero counts, which read
                    // accepts.
                    out.writeInt(total == null ? 0 : total[0]);
                    out.writeInt(total == null ? 0 : total[1]);
                }
            }
            // Readers see either the old snapshot or the complete new one, never a partly written
            // file.
            Files.move(temporary, snapshot.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            LaunchTiming205.note(GROUP, "Campaign voice inventory could not be saved");
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed write.
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }
}
