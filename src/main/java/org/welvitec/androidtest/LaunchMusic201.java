/*
 * Reads the title WAV from the first music archive that can supply it, then plays it through the
 * native mixer until the output is handed off or closed. `read` is static and stands alone: it
 * copies the entry into the cache, opens the cached file through `NativeBridge` under a lock on
 * `NativeSurface.class`, and returns the bytes. The instance methods share the volumes, the output
 * and the `resumed` and `closed` flags under the object's monitor. `play` runs at most once, and
 * `take` or `close` prevent any later `play`.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** Caches and plays the compact title track during launch. */
final class LaunchMusic201 {
    static final String TRACK = "music/title.wav";

    private float effects;
    private float music;
    private NativeAudio output;
    private boolean resumed;
    private boolean closed;

    /**
     * Returns null when no archive yields a non-empty track. With appImport the BroodWar archive
     * is tried before the plain one.
     */
    static byte[] read(File dataDirectory, File cache, boolean appImport) {
        final String[] archives = appImport
                ? new String[] { "StarDroid-Music-BroodWar.zip", "StarDroid-Music.zip" }
                : new String[] { "StarDroid-Music.zip" };

        // Time spent waiting for the shared native archive lock is measured on its own.
        long lockWait = LaunchTiming205.begin("Audio", "Wait for title archive lock");
        // The lock is held across the whole loop, so each open, read and reset runs without
        // another thread that locks the same class stepping in between.
        synchronized (NativeSurface.class) {
            LaunchTiming205.end("Audio", "Wait for title archive lock", lockWait);

            for (String archiveFile : archives) {
                boolean opened = false;
                try {
                    File archive = ProjectFiles.existing(dataDirectory, archiveFile);
                    if (!archive.isFile()) {
                        LaunchTiming205.note("Audio", "Title music bundle absent: " + archiveFile);
                        continue;
                    }

                    File source;
                    try (LaunchTiming205.Span ignored = LaunchTiming205.span(
                            "Audio", "Prepare cached title track")) {
                        source = NativeData.prepareEntry(
                                archive, cache, "launch-title-music201", TRACK);
                    }
                    // Skipping here leaves opened false, so the finally block does not reset
                    // anything for this archive.
                    if (source == null) continue;

                    try (LaunchTiming205.Span ignored = LaunchTiming205.span(
                            "Audio", "Open compact music archive")) {
                        // From here on the archive slot has to be reset afterwards.
                        opened = true;
                        NativeBridge.open(10, source.getPath());
                    }
                    byte[] compactTrack;
                    try (LaunchTiming205.Span ignored = LaunchTiming205.span(
                            "Audio", "Read title WAV")) {
                        compactTrack = NativeBridge.asset(10, TRACK);
                    }
                    // A null or empty result falls through, and the next archive is tried after
                    // the reset in finally.
                    if (compactTrack != null && compactTrack.length > 0) {
                        LaunchTiming205.count("Audio", "Title WAV bytes", compactTrack.length);
                        return compactTrack;
                    }
                } catch (Exception ignored) {
                    LaunchTiming205.note("Audio",
                            "Title music bundle could not supply track: " + archiveFile);
                } finally {
                    if (opened) {
                        NativeBridge.open(10, "");
                    }
                }
            }
        }
        LaunchTiming205.note("Audio", "No imported title track available");
        return null;
    }

    /**
     * Muting zeroes both volumes, while a disabled music setting zeroes only music. For example,
     * with muted false, music-enabled false and no stored effects, effects is 1 and music is 0.
     */
    synchronized void play(Context context, SharedPreferences preferences, byte[] compactTrack) {
        if (closed || output != null || compactTrack == null) return;
        boolean muted = preferences.getBoolean("muted", false);
        effects = muted ? 0f : preferences.getFloat("effects", 1f);
        music = muted || !preferences.getBoolean("music-enabled", true)
                ? 0f : preferences.getFloat("music", .65f);
        try (LaunchTiming205.Span ignored = LaunchTiming205.span(
                "Audio", "Decode and start title in native mixer")) {
            // The mixer starts with the same first argument `close` uses, and `sync` then replaces
            // it with the output's `!canPlay()`.
            NativeBridge.audio(true, effects, music);
            NativeBridge.sound(compactTrack, 63, true);
        }
        try (LaunchTiming205.Span ignored = LaunchTiming205.span(
                "Audio", "Create title audio output and apply focus")) {
            // The last value given to `foreground` is applied, so a call made before `play` still
            // takes effect.
            output = new NativeAudio(context, this::sync);
            output.foreground(resumed);
            sync();
        }
    }

    /**
     * Passed to `NativeAudio` as its callback, and also called directly after each foreground
     * change.
     */
    private synchronized void sync() {
        NativeAudio current = output;
        if (current != null) {
            NativeBridge.audio(!current.canPlay(), effects, music);
        }
    }

    /**
     * `resumed` is stored even without an output so that `play` can apply it later.
     */
    synchronized void foreground(boolean value) {
        resumed = value;
        NativeAudio current = output;
        if (current != null) {
            current.foreground(value);
            sync();
        }
    }

    /**
     * After a handoff, `output` is null, so a later `close` only sets `closed` and leaves the
     * native mixer alone.
     */
    synchronized NativeAudio take(Runnable focusListener) {
        NativeAudio current = output;
        if (current == null) return null;
        output = null;
        closed = true;
        current.setFocusListener201(focusListener);
        return current;
    }

    /**
     * The mixer and the sound are changed first, and only then is the output cleared and closed.
     */
    synchronized void close() {
        closed = true;
        if (output == null) return;
        NativeBridge.audio(true, effects, music);
        NativeBridge.sound(null, 63, false);
        NativeAudio current = output;
        output = null;
        current.close();
    }
}
