/*
 * Decodes frames of a WebM file through native calls into bitmaps and draws them on a Canvas,
 * scaled into a caller-given rectangle. Drawing calls turn a playback time into a frame time.
 * `request` records that time and submits at most one `decodeLatest` task at a time to a shared
 * two-thread pool. The task takes a pooled native decoder, decodes into a scratch bitmap and marks
 * it pending. The next `displayFrame` on the caller's side copies it into the display bitmap.
 * Static byte budgets, kept separately for `classic140` instances, cap bitmap memory and open
 * compressed files. A generation counter voids in-flight work after discards.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;

final class Hd2Movie implements AutoCloseable {
    /**
     * Caps the area of the output bitmaps; for example a 2048x2048 source is scaled by
     * sqrt(1048576/4194304) = 0.5 to 1024x1024.
     */
    private static final int MAX_PIXELS = 1_048_576;

    /**
     * Instances built with `classic140` use these fixed limits and their own counters instead of
     * the adjustable `frameLimit` and `compressedLimit`.
     */
    private static final long CLASSIC_FRAME_LIMIT140 = 8L * 1024L * 1024L;
    private static final long CLASSIC_COMPRESSED_LIMIT140 = 16L * 1024L * 1024L;
    private static volatile long classicBufferBytes140;
    private static volatile long classicCompressedBytes140;
    /**
     * Each array is a snapshot of bytes in use and limit, first for frames and then for compressed
     * files.
     */
    static long[] classicMemoryStats140() { return new long[]{classicBufferBytes140, CLASSIC_FRAME_LIMIT140, classicCompressedBytes140, CLASSIC_COMPRESSED_LIMIT140}; }
    static long[] memoryStats136() { return new long[]{bufferBytes, frameLimit, compressedBytes, compressedLimit}; }

    /**
     * A frame budget of zero turns all frames off: `hasFrame`, `displayFrame` and `request` all
     * bail out.
     */
    private static volatile long frameLimit = 32 * 1024 * 1024;
    private static volatile long compressedLimit = 64 * 1024 * 1024;
    private static volatile long bufferBytes;
    private static volatile long compressedBytes;
    private static final Object BUFFER_LOCK = new Object();
    private static final Object SESSION_LOCK = new Object();
    /**
     * Weak keys let the static discard and close sweeps reach every live instance without keeping
     * unclosed ones alive.
     */
    private static final java.util.Map<Hd2Movie, Boolean> OWNERS = new java.util.WeakHashMap<>();

    private static final int MAX_DECODERS = 8;
    /**
     * Access order means each `get` in `acquireDecoder` moves that entry to the end, so iteration
     * starts at the least recently used decoder, which eviction relies on.
     */
    private static final LinkedHashMap<Hd2Movie, Decoder> SESSIONS = new LinkedHashMap<>(16, .75f, true);
    /**
     * Every decode and every decoder release runs on these two daemon threads, so native handles
     * are only opened and closed here.
     */
    private static final java.util.concurrent.ExecutorService WORKERS =
            java.util.concurrent.Executors.newFixedThreadPool(2, runnable -> {
                Thread worker = new Thread(runnable, "StarDroid WebM");
                worker.setDaemon(true);
                return worker;
            });

    private final boolean classic140;
    private final boolean cinematic144;
    private final File file;
    private final int maxWidth;
    private final int maxHeight;
    /**
     * Stays -1 until a decoder has been opened; while unknown, `frameTime` returns the clamped
     * request without wrapping or snapping.
     */
    private volatile long duration = -1;
    private volatile int sourceWidth, sourceHeight, interval = 67;
    /**
     * Holds the whole info array when the native metadata has more than four entries, so indexes
     * below 4 are header values.
     */
    private volatile int[] packetTimes198;
    private volatile boolean failed, held;
    /**
     * Raised by `discardFrames`; work that captured an older value drops its result and its
     * decoder.
     */
    private volatile long resourceGeneration;
    private boolean firstRequestSeen;

    private long frameBudget140() { return classic140 ? CLASSIC_FRAME_LIMIT140 : frameLimit; }
    /**
     * A classic cinematic gets 4 x 8 MiB = 32 MiB, which matches the constructor's 32 MiB file
     * limit for that case.
     */
    private long compressedBudget140() { return classic140 ? (cinematic144 ? CLASSIC_FRAME_LIMIT140 * 4 : CLASSIC_COMPRESSED_LIMIT140) : compressedLimit; }
    private long compressedUsed140() { return classic140 ? classicCompressedBytes140 : compressedBytes; }
    /**
     * In the shown code this is called only while `SESSION_LOCK` is held.
     */
    private void compressedChange140(long delta) { if (classic140) classicCompressedBytes140 += delta; else compressedBytes += delta; }
    private void buffersChange140(long delta) { if (classic140) classicBufferBytes140 += delta; else bufferBytes += delta; }

    /**
     * `bytes` is the file length charged to the compressed budget while the decoder is open.
     * `busy` is set while a worker uses it, so sweeps and eviction leave it alone.
     */
    private static final class Decoder {
        final long generation;
        final long bytes;
        final long handle;
        final int[] info;
        final int width;
        final int height;
        final long duration;
        final int interval;
        boolean busy;

        /**
         * Opens the native handle and then checks the metadata: sides 1 to 4096, area at most
         * 4,194,304, duration 1 to 601,000 ms, interval at least 1. Any failure closes the handle
         * before rethrowing.
         */
        private Decoder(File file, long generation) {
            this.generation = generation;
            bytes = file.length();
            handle = nativeOpen(file.getAbsolutePath());
            try {
                info = nativeInfo(handle);
                if (info == null || info.length < 4) throw new IllegalArgumentException("Invalid WebM metadata");
                width = info[0]; height = info[1]; duration = info[2]; interval = info[3];
                if (width < 1 || height < 1 || width > 4096 || height > 4096 || (long)width * height > 4_194_304
                        || duration <= 0 || duration > 601_000 || interval < 1)
                    throw new IllegalArgumentException("Unsupported WebM dimensions or duration");
            } catch (Throwable failed) {
                release();
                throw failed;
            }
        }
        void release() { nativeClose(handle); }
    }

    /**
     * Two ARGB_8888 bitmaps at 4 bytes per pixel each explain the 8 bytes per pixel charged. The
     * worker writes `scratch`, and `publish` copies it into `display` under the movie's lock.
     */
    private static final class Buffers {
        final Bitmap scratch, display;
        final Canvas copy;
        final Paint source = new Paint();
        final long bytes;

        Buffers(int width, int height) {
            bytes = (long)width * height * 8L;
            scratch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            display = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            copy = new Canvas(display);
            // SRC replaces destination pixels, alpha included, instead of blending over the
            // previous frame.
            source.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        void publish() { copy.drawBitmap(scratch, 0, 0, source); }
    }
    private Buffers buffers;
    /**
     * `decoding` means a worker task is queued or running. `pending` means `scratch` holds
     * `decodedTime` but has not been copied to `display` yet.
     */
    private boolean decoding, pending;
    private long requestedTime, decodedTime, displayedTime = -1;
    private boolean requestedLoop;
    private volatile boolean closed;

    Hd2Movie(File file, int width, int height) { this(file, width, height, false); }
    Hd2Movie(File file, int width, int height, boolean classic140) { this(file, width, height, classic140, false); }
    /**
     * Checks that the file exists and is 1 byte to 64 MiB, clamps the target size to 1..2048 on
     * each axis, and registers the instance. No native work happens until the first request.
     */
    Hd2Movie(File file, int width, int height, boolean classic140, boolean cinematic144) {
        this.classic140 = classic140; this.cinematic144 = cinematic144;
        if (file == null || !file.isFile() || file.length() <= 0 || file.length() > 64L * 1024 * 1024)
            throw new IllegalArgumentException("Missing or oversized WebM");
        if (classic140 && cinematic144 && file.length() > 32L * 1024 * 1024) throw new IllegalArgumentException("Oversized original cinematic");
        this.file = file;
        maxWidth = Math.max(1, Math.min(2048, width));
        maxHeight = Math.max(1, Math.min(2048, height));
        synchronized (OWNERS) { OWNERS.put(this, Boolean.TRUE); }
    }

    static void closeClassicResources140() {
        java.util.ArrayList<Hd2Movie> owners;
        synchronized (OWNERS) { owners = new java.util.ArrayList<>(OWNERS.keySet()); }
        for (Hd2Movie owner : owners) if (owner != null && owner.classic140) owner.close();
    }

    /**
     * Negative limits become zero. Lowering or zeroing the frame budget discards every instance's
     * frames, for example going from 32 MiB to 16 MiB. A compressed limit of zero takes effect at
     * the next session sweep.
     */
    static void setMemoryLimits(long frames, long compressed) {
        long oldFrames = frameLimit;
        synchronized (BUFFER_LOCK) { frameLimit = Math.max(0, frames); }
        compressedLimit = Math.max(0, compressed);
        if (frameLimit == 0 || frameLimit < oldFrames) discardResources();
    }

    static void discardResources() {
        java.util.ArrayList<Hd2Movie> owners;
        synchronized (OWNERS) { owners = new java.util.ArrayList<>(OWNERS.keySet()); }
        for (Hd2Movie owner : owners) if (owner != null) owner.discardFrames();
    }

    /**
     * Raising the generation makes any in-flight decode drop its result. If a worker is
     * mid-decode, its `finally` frees the buffers once it sees the stale generation. The queued
     * release lets a sweep close the now-stale decoder.
     */
    private void discardFrames() {
        synchronized (this) {
            resourceGeneration++;
            pending = false;
            displayedTime = -1;
            if (!decoding) releaseBuffers();
        }
        queueRelease();
    }

    long durationMs() { return duration; }
    int displayWidth() { return sourceWidth; }
    int displayHeight() { return sourceHeight; }
    boolean failed() { return failed; }
    synchronized boolean hasFrame() { return !closed && frameBudget140() > 0 && (pending || displayedTime >= 0); }
    /**
     * Publishes any pending frame first, so readiness reflects what is shown, then asks for the
     * exact frame for `time`.
     */
    boolean prepareHandoffFrame(double time, boolean loop) {
        Bitmap ignored = displayFrame();
        boolean ready = hasFrameNear(time, loop);
        request(frameTime(time, loop), loop);
        return ready;
    }

    /**
     * Ready only when the frame at time 0 is on display and no decode is still running.
     */
    boolean prepareStartFrame153(boolean loop) {
        Bitmap ignored = displayFrame();
        boolean ready;
        synchronized (this) {
            ready = !closed && !decoding && frameBudget140() > 0
                    && displayedTime == 0;
        }
        request(0, loop);
        return ready;
    }

    /**
     * The tolerance is max(100, 2*interval), so 134 ms at interval 67. When looping, distance
     * wraps: with duration 10000, requested 9950 and shown 0, the distance is min(9950, 50) = 50,
     * which counts as near.
     */
    private synchronized boolean hasFrameNear(double time, boolean loop) {
        if (closed || frameBudget140() == 0) return false;
        long shown = pending ? decodedTime : displayedTime;
        if (shown < 0) return false;
        long requested = frameTime(time, loop);
        long distance = Math.abs(requested - shown);
        if (loop && duration > 0) distance = Math.min(distance, duration - distance);
        return distance <= Math.max(100, interval * 2L);
    }
    /**
     * Once `held` is set, `request` and `acquireDecoder` refuse work and sweeps close the decoder
     * as soon as it is idle.
     */
    void hold() { held = true; queueRelease(); }

    /**
     * Looping wraps modulo the duration, and non-looping clamps to the last millisecond. The
     * result then snaps to a packet time or an interval multiple: duration 10000, interval 67 and
     * time 12400 looping give 2400, then (2400/67)*67 = 2345.
     */
    private long frameTime(double time, boolean loop) {
        long requested = Double.isNaN(time) || time < 0 ? 0 : (long)Math.min(time, Integer.MAX_VALUE);
        long end = duration;
        if (end <= 0) return requested;
        requested = loop ? requested % end : Math.min(requested, end - 1);
        int[] index = packetTimes198;
        if (index != null) {
            // Entries after the four header values are ascending packet
            // timestamps; snap to the latest one at or before the request.
            int found = Arrays.binarySearch(index, 4, index.length, (int)requested);
            // A miss returns -(insertion point)-1, so -found-2 is the entry just before the
            // insertion point. A result below 4 means the request precedes every packet and maps
            // to 0.
            int chapter = found >= 0 ? found : -found - 2;
            return chapter < 4 ? 0 : index[chapter];
        }
        return (requested / interval) * interval;
    }

    void prepareFrame(double time, boolean loop) { request(frameTime(time, loop), loop); }
    /**
     * Draws whatever is on display now and only then asks for `frame`, so the picture can be one
     * decode behind the requested time.
     */
    boolean draw(Canvas canvas, float left, float top, float width, float height, double time, boolean loop, Paint paint) {
        long frame = frameTime(time, loop);
        Bitmap picture = displayFrame();
        request(frame, loop);
        return drawFrame(canvas, picture, left, top, width, height, paint);
    }
    boolean drawLastFrame(Canvas canvas, float left, float top, float width, float height, Paint paint) {
        return drawFrame(canvas, displayFrame(), left, top, width, height, paint);
    }
    /**
     * Returns the live display bitmap, which a later publish overwrites and a buffer release
     * drops.
     */
    synchronized Bitmap lastPresentedPicture() { return buffers == null || displayedTime < 0 ? null : buffers.display; }

    /**
     * This is the only place `scratch` is copied to `display`. It runs on the drawing thread while
     * holding the movie's lock.
     */
    private Bitmap displayFrame() {
        synchronized (this) {
            if (closed || frameBudget140() == 0) return null;
            if (pending) {
                buffers.publish();
                displayedTime = decodedTime;
                pending = false;
            }
            return displayedTime >= 0 ? buffers.display : null;
        }
    }

    private static boolean drawFrame(Canvas canvas, Bitmap picture, float left, float top, float width, float height, Paint paint) {
        if (picture == null) return false;
        canvas.drawBitmap(picture, null, new RectF(left, top, left + width, top + height), NativeArt.bitmapPaint(paint));
        return true;
    }

    /**
     * Always stores the newest time, so a queued task decodes the latest request rather than the
     * one that started it. No new task starts while a decode is running or a decoded frame waits
     * to be published, so at most one frame is ever in flight.
     */
    private void request(long time, boolean loop) {
        long generation;
        LaunchTiming205 timing;
        synchronized (this) {
            if (closed || failed || held || frameBudget140() == 0 || compressedBudget140() == 0)
                return;
            requestedTime = time;
            requestedLoop = loop;
            if (decoding || pending || displayedTime == time) return;
            decoding = true;
            generation = resourceGeneration;
            // Launch timing follows only the first request.
            timing = firstRequestSeen ? null : LaunchTiming205.current();
            firstRequestSeen = true;
        }
        String prefix = classic140 ? "Classic menu WebM workers" : "HD menu WebM workers";
        try {
            if (timing == null) {
                WORKERS.execute(() -> decodeLatest(generation, null));
            } else {
                LaunchTiming205.count(prefix, "First-frame requests", 1);
                LaunchTiming205.count(prefix, "First frames ready before Tap to continue", 0);
                LaunchTiming205.count(prefix, "Attempts finished before Tap to continue", 0);
                LaunchTiming205.note(prefix,
                        "Background work never blocks readiness; only stages completed by Tap to continue are timed");
                // Taken before submission so the worker can report how long the task waited in the
                // queue.
                long requestedAt = timing.now();
                WORKERS.execute(() -> {
                    try (LaunchTiming205.Binding bound = timing.bind()) {
                        timing.since(prefix, "Worker queue wait", requestedAt);
                        decodeLatest(generation, prefix);
                    }
                });
            }
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // A rejected submission must release the in-flight flag.
            if (timing != null) {
                LaunchTiming205.count(prefix, "Worker submissions rejected", 1);
            }
            // Marking `failed` stops further requests. A frame already on display is kept so
            // drawing can go on showing it.
            synchronized (this) {
                decoding = false;
                failed = true;
                if (displayedTime < 0) releaseBuffers();
            }
            queueRelease();
        }
    }

    /**
     * Passing null only sweeps, closing decoders whose owners have become closed, failed, held or
     * stale.
     */
    private void queueRelease() {
        try { WORKERS.execute(() -> releaseDecoder(null)); }
        catch (RuntimeException | OutOfMemoryError ignored) {
            // A rejected release is dropped; busy decoders are released by
            // their own worker.
        }
    }

    /**
     * Callers hold `SESSION_LOCK`. Busy decoders are skipped and are swept again when their worker
     * calls `releaseDecoder`.
     */
    private static void sweepSessions() {
        java.util.Iterator<java.util.Map.Entry<Hd2Movie, Decoder>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry<Hd2Movie, Decoder> entry = iterator.next();
            Hd2Movie owner = entry.getKey();
            Decoder decoder = entry.getValue();
            if ((owner.closed || owner.failed || owner.held || decoder.generation != owner.resourceGeneration
                    || owner.compressedBudget140() == 0) && !decoder.busy) {
                iterator.remove();
                owner.compressedChange140(-decoder.bytes);
                decoder.release();
            }
        }
    }

    /**
     * Reuses this instance's decoder or opens one, evicting least-recently-used idle decoders to
     * stay within eight sessions and the compressed budget. If there is still no room it returns
     * null; `decodeLatest` then ends quietly, and a later request can retry.
     */
    private Decoder acquireDecoder(long generation) {
        synchronized (SESSION_LOCK) {
            sweepSessions();
            if (closed || failed || held || generation != resourceGeneration || frameBudget140() == 0
                    || compressedBudget140() == 0) return null;
            Decoder decoder = SESSIONS.get(this);
            if (decoder == null) {
                long requiredCompressed = file.length();
                java.util.Iterator<java.util.Map.Entry<Hd2Movie, Decoder>> oldest =
                        SESSIONS.entrySet().iterator();
                while ((SESSIONS.size() >= MAX_DECODERS
                        || compressedUsed140() + requiredCompressed
                                > compressedBudget140()) && oldest.hasNext()) {
                    java.util.Map.Entry<Hd2Movie, Decoder> victim = oldest.next();
                    Hd2Movie owner = victim.getKey();
                    Decoder candidate = victim.getValue();
                    // While a session slot is free, only same-kind decoders are evicted, because
                    // classic and other instances are charged to separate compressed counters.
                    if (candidate.busy || (SESSIONS.size() < MAX_DECODERS
                            && owner.classic140 != classic140)) continue;
                    oldest.remove();
                    owner.compressedChange140(-candidate.bytes);
                    candidate.release();
                }
                if (SESSIONS.size() >= MAX_DECODERS || compressedUsed140() + requiredCompressed > compressedBudget140()) return null;
                // A constructor failure propagates to `decodeLatest`, which marks the movie
                // failed.
                decoder = new Decoder(file, generation);
                boolean inserted = false;
                try {
                    SESSIONS.put(this, decoder);
                    compressedChange140(decoder.bytes);
                    inserted = true;
                } finally {
                    // Release the native handle if registering the session failed.
                    if (!inserted) {
                        SESSIONS.remove(this);
                        decoder.release();
                    }
                }
            }
            decoder.busy = true;
            return decoder;
        }
    }

    private void releaseDecoder(Decoder decoder) {
        synchronized (SESSION_LOCK) {
            if (decoder != null) decoder.busy = false;
            sweepSessions();
        }
    }

    /**
     * The scale factor is the smallest of 1 (never upscale), the fit into the max box, and the
     * area cap. A 1024x1024 result reserves 8 MiB.
     */
    private Buffers allocateBuffers(Decoder decoder) {
        double required = Math.min(Math.min(1, Math.min((double) maxWidth / decoder.width,
                (double) maxHeight / decoder.height)), Math.sqrt(MAX_PIXELS / ((double) decoder.width * decoder.height)));
        int width = Math.max(1, (int) Math.floor(decoder.width * required));
        int height = Math.max(1, (int) Math.floor(decoder.height * required));
        long needed = (long) width * height * 8L;
        synchronized (BUFFER_LOCK) {
            // Reserving under the lock before allocating keeps concurrent workers from
            // overshooting the budget together. Null means the budget is full, and no frame is
            // produced.
            if ((classic140 ? classicBufferBytes140 : bufferBytes) + needed > frameBudget140()) return null;
            buffersChange140(needed);
        }
        try {
            return new Buffers(width, height);
        } catch (RuntimeException | OutOfMemoryError failed) {
            synchronized (BUFFER_LOCK) { buffersChange140(-needed); }
            throw failed;
        }
    }

    /**
     * Every shown caller holds the movie's lock. Returning the charged bytes and clearing the
     * frame state together keeps the budget in step with live bitmaps.
     */
    private void releaseBuffers() {
        if (buffers == null) return;
        synchronized (BUFFER_LOCK) { buffersChange140(-buffers.bytes); }
        buffers = null;
        pending = false;
        displayedTime = -1;
    }

    private void decodeLatest(long generation, String timingPrefix) {
        Decoder decoder = null;
        try {
            if (closed || failed || generation != resourceGeneration) return;
            try (LaunchTiming205.Span open = timingPrefix == null ? null : LaunchTiming205.span(timingPrefix, "Acquire and open decoder")) { decoder = acquireDecoder(generation); }
            if (decoder == null) return;
            // Metadata is copied from the decoder on every run into volatile fields, which
            // `frameTime` then uses for wrapping and snapping.
            sourceWidth = decoder.width; sourceHeight = decoder.height; interval = decoder.interval;
            packetTimes198 = decoder.info.length > 4 ? decoder.info : null; duration = decoder.duration;
            long time;
            synchronized (this) {
                if (closed || generation != resourceGeneration) return;
                // Reads the newest requested time under the lock, not the time at submission.
                time = frameTime(requestedTime, requestedLoop);
            }
            if (buffers == null) {
                Buffers created;
                try (LaunchTiming205.Span allocate = timingPrefix == null ? null : LaunchTiming205.span(timingPrefix, "Allocate first-frame bitmaps")) { created = allocateBuffers(decoder); }
                if (created == null) return;
                synchronized (this) {
                    // The buffers are stored before the stale check, so an early return still
                    // leaves them for the `finally` to release and uncharge.
                    buffers = created;
                    if (closed || generation != resourceGeneration) return;
                }
            }
            // Decoding runs outside the lock. `scratch` is not read meanwhile, because publishing
            // only happens once `pending` is set below.
            try (LaunchTiming205.Span decode = timingPrefix == null ? null : LaunchTiming205.span(timingPrefix, "Decode first requested frame")) { nativeFrame(decoder.handle, time, buffers.scratch); }
            synchronized (this) {
                if (!closed && generation == resourceGeneration) { decodedTime = time; pending = true;
                    if (timingPrefix != null) { LaunchTiming205.count(timingPrefix, "First frames ready before Tap to continue", 1); }
                }
            }
        } catch (RuntimeException | OutOfMemoryError exception) {
            // A failure from a stale generation is only logged; only the current generation marks
            // the movie failed.
            if (generation == resourceGeneration) failed = true;
            android.util.Log.w("StarDroid", "Remastered movie unavailable", exception);
        } finally {
            // Always unmarks the decoder as busy and clears `decoding`. It frees the buffers when
            // the movie is closed or stale, or when it failed with nothing on display.
            try { releaseDecoder(decoder); } finally { synchronized (this) { decoding = false;
                if (closed || generation != resourceGeneration || failed && displayedTime < 0) releaseBuffers();
            }
            if (timingPrefix != null) { LaunchTiming205.count(timingPrefix, "Attempts finished before Tap to continue", 1); } }
        }
    }
    /**
     * Repeated calls do nothing. Buffers are freed here, or by the running worker's `finally`, and
     * the decoder is closed by the queued sweep once idle.
     */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (!decoding) releaseBuffers();
        }
        synchronized (OWNERS) { OWNERS.remove(this); }
        queueRelease();
    }

    /**
     * The handle from `nativeOpen` is passed to the other three; `nativeClose` is called only
     * through `Decoder.release`.
     */
    private static native long nativeOpen(String path);
    private static native int[] nativeInfo(long handle);
    private static native void nativeFrame(long handle, long time, Bitmap target);
    private static native void nativeClose(long handle);
}
