/*
 * Guards game-data imports against two kinds of wrong input: this app's own project source and a
 * fixed set of test files. check wraps each imported entry whose name looks like a project marker
 * in a Source that reopens the entry's file, then passes them to checkSources. checkSources pairs
 * each Gradle file with a manifest under the same root and reads both, looking for the package
 * name. checkCore works alone on one file, hashing it only when its length matches and comparing
 * the hash with a fixed list.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GameImportSource1910 {
    private static final String PACKAGE = "org.welvitec.androidtest";
    static final String SOURCE_ERROR = "This is StarDroid developer source, not StarCraft game data. "
            + "Import files from your own StarCraft installation: Data and .build.info, or the original MPQ files.";
    /**
     * Cap on how many bytes of a marker file are read; a longer file counts as not naming the app
     * instead of being loaded whole.
     */
    private static final int MARKER_LIMIT = 64 * 1024;

    /**
     * Names are normalised first, so "App\Build.gradle" matches as "app/build.gradle"; the tail
     * must start a path segment, so "myapp/build.gradle" does not match.
     */
    static boolean marker(String name) {
        String finding = finding(name);
        return suffix(finding, "app/build.gradle")
                || suffix(finding, "app/build.gradle.kts")
                || suffix(finding, "app/src/main/androidmanifest.xml");
    }

    static void check(ArchiveImports.Prepared importer, ArchiveImports.Progress progress) throws IOException {
        List<ArchiveImports.Source> items = new ArrayList<>();
        for (ArchiveImports.Entry item : importer.files) {
            if (marker(item.name)) {
                // Each open call returns a new stream on the entry's file, so the same source can
                // be read more than once.
                items.add(new ArchiveImports.Source() {
                    @Override public String name() { return item.name; }
                    @Override public InputStream open() throws IOException {
                        return new FileInputStream(item.file);
                    }
                });
            }
        }
        checkSources(items, progress);
    }

    // Rejects an import that contains this app's own Gradle build file next to its manifest.
    static void checkSources(List<? extends ArchiveImports.Source> sources,
            ArchiveImports.Progress progress) throws IOException {
        // Keyed by normalised name; when two sources normalise to the same name, the last one
        // wins.
        Map<String, ArchiveImports.Source> seen = new HashMap<>();
        for (ArchiveImports.Source item : sources) {
            if (marker(item.name())) seen.put(finding(item.name()), item);
        }
        for (Map.Entry<String, ArchiveImports.Source> item : seen.entrySet()) {
            String gradle = item.getKey();
            String kind = suffix(gradle, "app/build.gradle") ? "app/build.gradle"
                    : suffix(gradle, "app/build.gradle.kts") ? "app/build.gradle.kts" : null;
            if (kind == null) continue;
            // Strips the matched tail to get the project root, e.g. "x/app/build.gradle" gives
            // "x/", whose manifest is looked up as "x/app/src/main/androidmanifest.xml".
            String root = gradle.substring(0, gradle.length() - kind.length());
            ArchiveImports.Source manifest = seen.get(root + "app/src/main/androidmanifest.xml");
            // The && chain reads the manifest only when a manifest exists and the Gradle file
            // already names the package.
            if (manifest != null
                    && identifiesApp(item.getValue(), progress)
                    && identifiesApp(manifest, progress)) {
                throw new IOException(SOURCE_ERROR);
            }
        }
    }

    private static boolean identifiesApp(ArchiveImports.Source source,
            ArchiveImports.Progress progress) throws IOException {
        ArchiveImports.check(progress, "Checking game files\u2026", 0L, 0L);
        try (InputStream input = source.open();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Cannot read selected file.");
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) {
                // Stops before the total would pass MARKER_LIMIT; a file of exactly 64 KiB is
                // still read and searched.
                if (bytes.size() > MARKER_LIMIT - read) return false;
                bytes.write(buffer, 0, read);
            }
            // The package name may appear anywhere in the decoded text.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8).contains(PACKAGE);
        }
    }

    private static final String[] FIXTURES = {
            "a05c0c1feabd474ff1a4875b24704acc0ff9e155b21e2d16acfb071b768b7a29",
            "eb01604e3b67d5470245cc16e15affee0c2eaf3936838788b4076e960b62eca8",
            "709c057a09a86360f09dc0491719405e4645d6cf1bb0296e6c1cbdd02148d618"
    };
    static final String FIXTURE_ERROR = "These are StarDroid test files, not StarCraft game data. "
            + "Import files from your own StarCraft installation: Data and .build.info, "
            + "or the original MPQ files.";

    // Rejects the bundled test fixtures, recognised by size and SHA-256.
    static void checkCore(File library) throws IOException {
        // A file of any other length returns at once without being hashed.
        if (library.length() != 50097) return;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(library)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            // Builds lowercase hex, two digits per byte, so the 32 digest bytes give 64 characters
            // in the same form as FIXTURES.
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest.digest()) {
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            if (isTestFixtureHash(hash.toString()))
                throw new IOException(FIXTURE_ERROR);
        } catch (NoSuchAlgorithmException failed) {
            // A missing SHA-256 provider is reported as an IOException, so callers handle a single
            // failure type.
            throw new IOException("Cannot validate game files.", failed);
        }
    }

    /**
     * Exact, case-sensitive match, so the hash must be lowercase hex.
     */
    static boolean isTestFixtureHash(String hash) {
        for (String fixture : FIXTURES) {
            if (fixture.equals(hash)) return true;
        }
        return false;
    }

    /**
     * Uses Locale.ROOT so that marker matching does not depend on the device locale.
     */
    private static String finding(String name) {
        return name.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static boolean suffix(String value, String tail) {
        return value.equals(tail) || value.endsWith("/" + tail);
    }

    private GameImportSource1910() {
    }
}
