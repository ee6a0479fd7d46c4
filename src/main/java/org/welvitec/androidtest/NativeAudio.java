/*
 * Streams audio mixed by the native engine to a 48 kHz stereo 16-bit output on its own thread, and
 * mutes it unless the app is in the foreground and holds audio focus. The constructor builds the
 * focus request and starts the thread. stream builds an AudioTrack, pulls 2048-sample blocks from
 * NativeBridge.mix and writes them, and builds a new track after a failure. foreground and focus
 * update the shared volatile flags, set the current track's volume through outputVolume, and run
 * the listener. close stops the loop, gives up focus and waits briefly for the thread.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class NativeAudio implements AutoCloseable {
    private final AudioManager manager;
    private final AudioFocusRequest focusRequest;
    /**
     * Run after every foreground or focus change; it can be replaced through setFocusListener201.
     */
    private volatile Runnable focusChanged;
    private final Thread thread;
    /**
     * Written by the stream thread and read by other threads, which copy it to a local before use
     * because it can become null at any time.
     */
    private volatile AudioTrack track;
    /**
     * running starts true and is cleared only by close; output is audible only while all three
     * flags are true.
     */
    private volatile boolean running = true, foreground, focused;

    NativeAudio(Context context, Runnable focusChanged) {
        this.focusChanged = focusChanged;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        var attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Delayed focus gain is accepted, and ducking arrives at focus() as a change rather than
        // being applied automatically; callbacks run on the main thread.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(this::focus, new Handler(Looper.getMainLooper()))
            .build();
        thread = new Thread(() -> stream(attributes), "StarDroid audio");
        thread.start();
    }

    private void stream(AudioAttributes attributes) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // 2048 shorts hold 1024 interleaved stereo frames, about 21 ms at 48 kHz.
        short[] samples = new short[2048];
        int failures = 0;
        while (running) {
            try {
                // The buffer size is the platform minimum or 8192 bytes, whichever is larger.
                int min = AudioTrack.getMinBufferSize(48_000,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(48_000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(min, 8192))
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
                // The volume is set from the current flags before play, so a new track never
                // starts audible while the app is in the background.
                outputVolume();
                track.play();
                while (running) {
                    NativeBridge.mix(samples, 48_000);
                    int written = 0;
                    while (running && written < samples.length) {
                        // A zero result waits 2 ms before the write is retried. A negative result
                        // throws, which sends control to the catch and then the teardown in
                        // finally.
                        var result = track.write(samples, written, samples.length - written, AudioTrack.WRITE_BLOCKING);
                        if (result < 0) throw new IllegalStateException("Audio output " + result);
                        if (result == 0) java.util.concurrent.locks.LockSupport.parkNanos(2_000_000);
                        written += result;
                    }
                    // Only a fully written block resets the backoff count.
                    if (written == samples.length) failures = 0;
                }
            } catch (RuntimeException exception) {
                // Only the first failure in a run is logged.
                if (running && failures == 0) Log.e("StarDroid", "Audio output unavailable", exception);
                // failures is capped at 6, so the wait below runs at most 64 blocks, about 1.4 s,
                // before the next track is built.
                failures = Math.min(6, failures + 1);
            } finally {
                // The field is cleared before stop and release so other threads no longer reach a
                // track being torn down.
                var construct = track;
                track = null;
                if (construct != null) {
                    // If stop throws IllegalStateException, release still runs.
                    try { construct.stop(); } catch (IllegalStateException ignored) {}
                    construct.release();
                }
            }
            // Keep the mixer advancing at real-time pace while output is unavailable.
            for (int ignored = 0; running && ignored < 1 << failures; ignored++) {
                NativeBridge.mix(samples, 48_000);
                // Each wait lasts 1024 frames at 48 kHz, about 21.3 ms, which matches one block.
                java.util.concurrent.locks.LockSupport.parkNanos(1024L * 1_000_000_000L / 48_000L);
            }
        }
    }

    boolean canPlay() { return running && foreground && focused; }

    void setFocusListener201(Runnable listener) {
        focusChanged = listener;
    }

    void focus(int change) {
        // Any change other than full gain, including transient loss and ducking, mutes the output;
        // gain counts only while the app is in the foreground.
        focused = change == AudioManager.AUDIOFOCUS_GAIN && foreground;
        outputVolume();
        // The listener is run without a null check, so it must never be set to null.
        focusChanged.run();
    }

    private synchronized void outputVolume() {
        var current = track; if (current == null) return;
        // An IllegalStateException from setVolume is ignored.
        try { current.setVolume(canPlay() ? 1f : 0f); } catch (IllegalStateException ignored) {}
    }

    void foreground(boolean active) {
        // A repeated call with the same state does nothing, so focus is requested or abandoned
        // once per transition.
        if (foreground == active) return;
        foreground = active;
        if (active && running) {
            // A delayed grant leaves focused false here; focus() sets it to true once the gain
            // callback arrives.
            focused = manager != null
                && manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            focused = false;
            if (manager != null) manager.abandonAudioFocusRequest(focusRequest);
        }
        outputVolume();
        focusChanged.run();
    }

    @Override public void close() {
        // running is cleared first so the stream loops exit and the call to foreground(false)
        // takes the abandon path.
        running = false;
        foreground(false);
        var construct = track;
        if (construct != null) {
            // Any exception from pause or flush is ignored, since the stream thread may be
            // releasing the same track.
            try { construct.pause(); construct.flush(); } catch (Exception ignored) {}
        }
        // Waits at most 1.2 s for the stream thread; if interrupted, the interrupt flag is
        // restored.
        try { thread.join(1_200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
