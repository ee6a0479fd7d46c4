/*
 * Plays an animated unit portrait: target sets the unit and graphic, next picks a talking or idle
 * clip variant, and draw advances play time and rolls to a new clip once the current one ends.
 * Each clip is opened as a remastered webm if one exists, otherwise as a classic smk movie. While
 * a new clip has no frame yet, the last frame of the old one is held and redrawn, so the portrait
 * does not flash black. A new selection token starts a static overlay that fades out after real
 * frames appear. Callers must close the instance to release its movies.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;

/** Animated unit portrait with remastered, classic and static-noise drawing. */
final class NativePortrait implements AutoCloseable {

    /** Small deterministic generator for variant choice and static noise. */
    static final class Generator {
        /**
         * The generator's state starts the same in every instance, so the same sequence of calls
         * always yields the same values.
         */
        private int low = 305419896, high = -370546199, sum = 278085940;

        int next() {
            final int total = low + high;
            sum += total;
            low = total >>> 1;
            high = (high + 1904358402) ^ sum;
            return low ^ high;
        }

        /**
         * Masks the bits, then draws again while the result exceeds acceptedMaximum, so every
         * value from 0 to acceptedMaximum is equally likely; draw(3, 2) discards 3 and returns 0,
         * 1 or 2.
         */
        int draw(int mask, int acceptedMaximum) {
            int raw;
            do raw = next() & mask; while (raw > acceptedMaximum);
            return raw;
        }
    }

    private NativeArt      art;
    private final byte[]   data;
    private final String[] names;
    private NativeArt.Movie movie, previousClassic151;
    private Hd2Movie       remastered, previousHd;
    private final Generator random = new Generator();
    /**
     * A value of -1 means none has been chosen yet.
     */
    private int type = -1, variant = -1, graphic = -1, selection = -1;
    private boolean talking, talkRequested, newSelection, restartSelection, classicAttempted;
    private boolean awaitingNoiseFrame;
    /**
     * noiseLevel is the percentage of static pixels left transparent; at 80 or above the overlay
     * is not drawn at all.
     */
    private int lastTalk = -1, noiseLevel = 80;
    /**
     * elapsed is clip play time in the units of draw's token; lastTime is -1 until the first draw
     * after a reset.
     */
    private double elapsed, lastTime = -1, nextNoiseAt;
    private final Paint paint = new Paint();
    private final Bitmap staticBitmap = Bitmap.createBitmap(60, 56,
        Bitmap.Config.ARGB_8888);
    private final int[] staticPixels = new int[60 * 56];

    NativePortrait(NativeArt art, byte[] data, String[] names) { this(art, data, names, -1); }
    NativePortrait(NativeArt art, byte[] data, String[] names, int fallbackGraphic) {
        this.art = art; this.data = data; this.names = names;
        graphic = fallbackGraphic;
    }

    /** Starts the static effect when a new selection is shown. */
    void selection(int token) {
        // Repeating the same token every frame must not restart the static, so it is ignored.
        if (token == selection) return;
        selection = token; newSelection = token != -1; restartSelection = true;
        noiseLevel = 80;
    }

    void target(int unit, boolean talk) {
        target(unit, talk, unit < 0 ? -1 : NativeBridge.value(11, unit));
    }
    /** Switches to a unit's portrait; a changed graphic drops the open movies. */
    void target(int unit, boolean talk, int portraitGraphic) {
        talkRequested = talk;
        // Skips the reset when unit, graphic and talk state are unchanged, or when only idle is
        // requested while a frame is showing; the running talking clip then plays out, and next
        // applies the idle request at the clip boundary.
        if (!restartSelection && unit == type && portraitGraphic == graphic
                && (talk == talking || (!talk
                    && ((remastered != null && remastered.hasFrame()) || (movie != null
                        && movie.hasPortraitFrame151()))))) return;
        restartSelection = false;
        // Held last frames are kept for the same graphic, because next shows them while the
        // replacement loads, but they are closed when the graphic changes.
        if (portraitGraphic != graphic) {
            clearPreviousClassic151();
            if (movie != null) movie.close();
            movie = null;
            clearPreviousHd();
            if (remastered != null) remastered.close();
            remastered = null;
        }
        type = unit; talking = talk; graphic = portraitGraphic; variant = -1;
        // lastTime is reset so the first draw after a switch adds no stale gap to elapsed.
        elapsed = 0; lastTime = -1; next();
    }

    /**
     * percentile is a fraction from 0 to 1, scaled here to the percent scale used by idlePercent.
     */
    static int weightedVariant(byte[] data, int count, int graphic, double percentile) {
        return idlePercent(data, count, graphic, percentile * 100);
    }

    /**
     * Sums the idle weights of variants 0 to 3 and returns the first variant whose running total
     * reaches percentile; with weights 50, 30, 20, 0 and percentile 60 it returns 1. If the
     * weights never reach percentile, it returns 0.
     */
    private static int idlePercent(byte[] data, int count, int graphic, double percentile) {
        int cumulative = 0;
        for (int i = 0; i < 4; i++) {
            cumulative += data[(8 + i) * count + graphic] & 255;
            if (percentile <= cumulative) return i;
        }
        return 0;
    }

    private byte[] bytes(int graphic, int variant, boolean talking) {
        // data is 12 rows of count bytes: the idle table of 4-byte name indexes, then the talking
        // table, then four rows of idle weights.
        final int count = data.length / 12;
        final int table = (talking ? count * 4 : 0) + graphic * 4;
        // Stored name indexes start at 1, so 0 becomes -1 and means no portrait.
        final int file = NativeArt.u32(data, table) - 1;
        if (file < 0 || file >= names.length) return null;
        // Missing variants fall back downward; a missing variant 2 tries 1 and then 0.
        for (int value = variant; value >= 0; value--) {
            final byte[] movie = art.read("portrait/" + names[file] + value + ".smk");
            if (movie != null) return movie;
        }
        // A talking clip with no file falls back to the idle clip of the same variant.
        return talking ? bytes(graphic, variant, false) : null;
    }

    private File classicFile140(int graphic, int variant, boolean talking) {
        final int count = data.length / 12;
        final int table = (talking ? count * 4 : 0) + graphic * 4;
        final int file = NativeArt.u32(data, table) - 1;
        if (file < 0 || file >= names.length) return null;
        for (int value = variant; value >= 0; value--) {
            final File movie = ClassicMovies140.file(
                "portrait/" + names[file] + value + ".smk");
            if (movie != null) return movie;
        }
        // Same lookup as bytes, but it returns a file from ClassicMovies140 instead of reading
        // through art.
        return talking ? classicFile140(graphic, variant, false) : null;
    }

    private File remasteredFile(int graphic, int variant, boolean talking) {
        final int count = data.length / 12;
        final int table = (talking ? count * 4 : 0) + graphic * 4;
        final int file = NativeArt.u32(data, table) - 1;
        if (file < 0 || file >= names.length) return null;
        for (int value = variant; value >= 0; value--) {
            final File clip = RemasteredArt.file(
                "HD2/portrait/" + NativeArt.normal(names[file]) + value + ".webm");
            if (clip != null) return clip;
        }
        return talking ? remasteredFile(graphic, variant, false) : null;
    }

    private void next() {
        if (movie != null) {
            // A classic movie that has shown a frame is held as previousClassic151, so draw can
            // repeat its last frame until the next clip draws.
            if (movie.hasAsyncMenuMovie140() && movie.hasPortraitFrame151()) {
                clearPreviousClassic151(); previousClassic151 = movie;
                previousClassic151.holdPortraitFrame151();
            } else movie.close();
        }
        movie = null; classicAttempted = false;
        if (remastered != null) {
            if (remastered.hasFrame()) {
                clearPreviousHd(); previousHd = remastered;
                previousHd.hold();
            } else remastered.close();
        }
        remastered = null;
        if (type < 0 || data == null) return;
        final int count = data.length / 12;
        if (graphic < 0 || graphic >= count) return;
        // A talk request only takes effect here, at a clip boundary.
        talking = talkRequested;
        int value;
        if (talking) {
            value = random.draw(3, 2);
            // Avoids repeating the last talking clip: an equal value is moved down by one mod 3,
            // so 0 becomes 2 and 2 becomes 1.
            if (value == lastTalk) value = (value + 2) % 3;
            lastTalk = value;
        } else value = idlePercent(data, count, graphic, random.draw(127, 100));
        final File directHd = remasteredFile(graphic, value, talking);
        if (directHd != null) {
            try {
                remastered = new Hd2Movie(directHd, 480, 480);
            } catch (RuntimeException e) {
                Log.w("StarDroid", "Remastered portrait", e);
            }
        }
        variant = value; elapsed = 0;
        // The classic movie is opened only when no remastered clip opened.
        if (remastered == null) openClassic();
    }

    private void clearPreviousHd() {
        if (previousHd != null) previousHd.close();
        previousHd = null;
    }
    private void clearPreviousClassic151() {
        if (previousClassic151 != null) previousClassic151.close();
        previousClassic151 = null;
    }

    private void openClassic() {
        // classicAttempted stops a missing or failing classic lookup from repeating every frame;
        // next and refreshGraphics clear it.
        if (movie != null || classicAttempted || type < 0 || variant < 0
                || data == null || graphic < 0 || graphic >= data.length / 12) return;
        classicAttempted = true;
        final byte[] classic = bytes(graphic, variant, talking);
        try {
            if (classic != null) movie = new NativeArt.Movie(classic);
            else {
                final File binary = classicFile140(graphic, variant, talking);
                if (binary != null) movie = new NativeArt.Movie(binary, null);
            }
        } catch (RuntimeException e) {
            Log.w("StarDroid", "Portrait decode", e);
        }
    }

    /** Reopens the current portrait with the given art. */
    void refreshGraphics(NativeArt art) {
        // Only the remastered clip is closed and reopened; an open classic movie stays, because
        // openClassic returns early while movie is set.
        this.art = art; classicAttempted = false; clearPreviousClassic151(); clearPreviousHd();
        if (remastered != null) remastered.close(); remastered = null;
        if (type < 0 || variant < 0 || data == null) return;
        final File replacement = remasteredFile(graphic, variant, talking);
        if (replacement != null) {
            try {
                remastered = new Hd2Movie(replacement, 480, 480);
            } catch (RuntimeException e) {
                Log.w("StarDroid", "Remastered portrait", e);
            }
        }
        if (remastered == null) openClassic();
    }

    void draw(Canvas canvas, float left, float top, float width, float height, double token,
            boolean modal, boolean scanlines) {
        // Play time advances by the token delta clamped to 0..100, so a long stall or a backward
        // clock skips no clips, and modal frames freeze the clip; tokens 850 then 1000 add only
        // 100.
        if (lastTime >= 0 && !modal)
            elapsed += Math.max(0, Math.min(100, token - lastTime));
        lastTime = token;
        if (remastered == null || (remastered.failed() && !remastered.hasFrame())) openClassic();
        final double duration;
        if (remastered != null && remastered.durationMs() > 0)
            duration = remastered.durationMs();
        else duration = movie == null ? Double.POSITIVE_INFINITY
            : (double)movie.frames * movie.interval;
        if (elapsed >= duration) next();
        boolean remasteredDrawn = false, movieDrawn = false;
        paint.setColor(Color.BLACK); paint.setAlpha(255);
        canvas.drawRect(left, top, left + width, top + height, paint);
        if (remastered != null)
            remasteredDrawn = remastered.draw(canvas, left, top, width, height, elapsed,
                false, NativeArt.PIXELS);
        boolean frameShown = remasteredDrawn;
        if (remasteredDrawn) {
            // Once the remastered clip draws, held frames and the classic movie are no longer
            // needed.
            clearPreviousHd(); clearPreviousClassic151();
            if (movie != null) movie.close();
            movie = null; classicAttempted = false;
        } else if (previousHd != null)
            frameShown = previousHd.drawLastFrame(canvas, left, top, width, height,
                NativeArt.PIXELS);
        // The classic path runs only when nothing is shown and the remastered clip is absent or
        // failed; a remastered clip still loading leaves the held frame or black.
        if (!frameShown && (remastered == null || remastered.failed())) {
            openClassic();
            if (movie != null) movie.draw(canvas, left, top, width, height,
                elapsed, false, NativeArt.PIXELS);
            if (movie != null && movie.hasPortraitFrame151()) {
                clearPreviousClassic151(); movieDrawn = true;
            } else if (previousClassic151 != null)
                previousClassic151.drawLastPortraitFrame151(canvas, left, top, width, height,
                    NativeArt.PIXELS);
        }
        boolean restartedNoise = false;
        if (newSelection) {
            // A new selection covers the portrait with full static, which waits for the first real
            // frame.
            awaitingNoiseFrame = true; noiseLevel = 0; nextNoiseAt = token;
            newSelection = false; restartedNoise = true;
        }
        if (!scanlines && noiseLevel < 80) {
            if ((remasteredDrawn || movieDrawn) && awaitingNoiseFrame) {
                // The first real frame after a selection drops the static to half coverage.
                awaitingNoiseFrame = false; noiseLevel = 50;
                nextNoiseAt = token; restartedNoise = true;
            }
            if (token >= nextNoiseAt) {
                // Steps occur every 30 token units and add 10 for each interval that has passed,
                // capped at 40 per step; a step 65 units late adds 30. restartedNoise skips the
                // increase on the frame the level was reset.
                if (!awaitingNoiseFrame && !restartedNoise) noiseLevel = Math.min(80,
                    noiseLevel + 10 * ((int)Math.min(3, (token - nextNoiseAt) / 30.0)+1));
                nextNoiseAt = token + 30;
                if (noiseLevel < 80) {
                    for (int i = 0; i < staticPixels.length; i++)
                        if (random.draw(127, 100) < noiseLevel) staticPixels[i] = 0;
                        else { final int fine = random.draw(15, 15), salt = fine == 0 ? 255 : (15-fine)*16;
                        // Multiplying by 65793 copies the gray value into the red, green and blue
                        // bytes.
                        staticPixels[i] = salt == 0 ? 0 : 0xff000000 | salt*65793; }
                    staticBitmap.setPixels(staticPixels, 0, 60, 0, 0, 60, 56);
                }
            }
            if (noiseLevel < 80) canvas.drawBitmap(staticBitmap, null,
                new RectF(left, top, left + width, top + height), NativeArt.PIXELS);
        }
        // Dims idle portraits, then darkens every other row.
        if (scanlines) {
            // The scanline mode draws no static; it reuses the black paint set earlier.
            if (!talking) { paint.setAlpha(97); canvas.drawRect(left, top, left + width, top + height, paint); }
            paint.setAlpha(143);
            for (float y = 1; y < height; y += 2)
                canvas.drawRect(left, top + y, left + width, top + y + 1, paint);
        }
    }

    /**
     * Closes current and held movies; draw may reopen a classic movie after this, because
     * openClassic is not blocked.
     */
    @Override public void close() {
        if (movie != null) movie.close();
        if (remastered != null) remastered.close();
        clearPreviousHd(); clearPreviousClassic151(); movie = null; remastered = null;
    }
}
