/*
 * Loads and decodes classic interface art: binary dialog layouts, string tables, GRP frames, PCX
 * images and palettes, bitmap fonts and movies, and turns the raw bytes into Android bitmaps and
 * draw calls. Every asset read goes through decode. It probes each source in SOURCES order through
 * NativeBridge, hands the bytes to a decoder, and records which source supplied the path, which
 * sources were rejected and which paths were missing, for diagnostics(). An instance caches raw
 * bytes, PCX images and validated font data, while the static PIXELS paint carries one smoothing
 * setting that bitmapPaint copies into callers' paints. Fonts fall back from an original file, to
 * the nearest original size scaled, to an Android system font, and each font caches its glyph
 * bitmaps, text widths and line wraps.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Holds the per-instance asset caches and the bounded diagnostic records. The nested types do the
 * decoding and drawing and need no instance of this class.
 */
final class NativeArt {
   /**
    * Used to check the "FONT" magic in font headers and to write it into the synthetic fallback
    * header.
    */
   static final Charset CP = Charset.forName("windows-1252");
   /**
    * Shared paint for pixel-art drawing; setSmoothGraphics toggles its filtering, and scaled glyph
    * caches compare against it to know when to re-render.
    */
   static final Paint PIXELS = new Paint();
   /**
    * Map preview paint with filtering always on; mapPreviewPaint136 hands it out only while
    * remastered art is enabled.
    */
   private static final Paint MAP_PREVIEW136 = new Paint();
   static { setSmoothGraphics(true); MAP_PREVIEW136.setFilterBitmap(true); }
   /**
    * Probe order for decode; each value is both the NativeBridge source id and an index into
    * SOURCE_NAMES, so the entry at index 2 is tried first, then 1, 0 and 4.
    */
   private static final int[] SOURCES = {2, 1, 0, 4};
   private static final String[] SOURCE_NAMES = {
      "StarDat.mpq", "BrooDat.mpq", "Patch_rt.mpq", "map", "imported interface"
   };
   /**
    * Raw members under 1 MiB keyed by normalized path; filled only by read.
    */
   final Map<String, byte[]> bytes = new HashMap<>();
   /**
    * Converted PCX images keyed by "path:menu:highlight", so the same file decoded with different
    * options is cached separately.
    */
   final Map<String, PCX> images = new HashMap<>();
   /**
    * Validated, and if needed decrypted, font bytes keyed by the height string such as "16" or
    * "16x", so later requests skip probing and decryption.
    */
   final Map<String, byte[]> fonts = new HashMap<>();
   /**
    * Per height, whether the font was plain or decrypted; only reported through fontSource.
    */
   private final Map<String, String> fontEncodings = new HashMap<>();
   // Missing fonts are negative-cached so later requests do not probe every source again.
   private final Set<String> unavailableFonts = new HashSet<>();
   // Bounded diagnostic metadata; entries already present are still updated.
   private final Map<String, String> rejected = new LinkedHashMap<>();
   /**
    * Path to "source (n bytes)" for each successful load; new keys stop after 96 entries, existing
    * keys are still updated.
    */
   private final Map<String, String> selected = new LinkedHashMap<>();
   /**
    * Per requested height, which of the three outcomes font() chose, in request order.
    */
   private final Map<String, String> fontStatus = new LinkedHashMap<>();
   /**
    * Paths no source could supply, capped at 48; a later successful load removes the path again.
    */
   private final Set<String> missing = new LinkedHashSet<>();

   /**
    * A decoder receives the source id and the raw bytes; any RuntimeException it throws makes
    * decode record the source as rejected and move on to the next one.
    */
   private interface Decoder<T> { T decode(int source, byte[] raw); }

   /**
    * One entry of a widget's animation chain; x and y are sign-extended 16-bit offsets.
    */
   final static class Anim {
      String name;
      int flags, x, y;
   }

   /**
    * Fields copied from one dialog record at fixed offsets; rx, ry, rx2 and ry2 describe an inner
    * rectangle relative to x and y, used by hit().
    */
   final static class Widget {
      int x, y, w, h, flags, id, type, smk, rx, ry, rx2, ry2, rw, rh;
      int tx, ty;
      String text;
      /**
       * Right and bottom are exclusive, so a widget at x 10 with w 20 spans 10 up to 30.
       */
      RectF rect() { return new RectF(x, y, x+w, y+h); }
      /**
       * With flag bit 16 and a non-empty inner rectangle, the hit area is that rectangle made
       * exclusive by +1: x 100, rx 4, rx2 20 gives left 104 and right 121. Otherwise the whole
       * widget rectangle is used.
       */
      RectF hit() { return (flags & 16) != 0 && rx2 > rx && ry2 > ry ? 
         new RectF(x+rx, y+ry, x+rx2+1, y+ry2+1) : rect(); }
   }

   /**
    * Parses a binary dialog into its widget list and keeps the bytes, because animations() reads
    * its chains from them later.
    */
   static final class Dialog {
      final List<Widget> widgets = new ArrayList<>();
      final byte[] b;

      Dialog(byte[] b) {
         // Every record needs 86 bytes from its start, and the header alone must be at least that
         // long, since the first link is read at offset 66.
         if (b == null || b.length < 86) throw new IllegalArgumentException("Missing original dialog");
         this.b = b;
         // seen detects revisited offsets; the 512 cap bounds work even on a long chain with no
         // loop.
         Set<Integer> seen = new HashSet<>();
         List<Integer> textOffsets = new ArrayList<>();
         List<byte[]> texts = new ArrayList<>();
         int at;
         // Widgets form a linked chain starting at offset 66; loops are rejected.
         for (at = u32(b, 66); at > 0; at = u32(b, at)) {
            // A record starting past length minus 86, a repeated offset or a chain longer than 512
            // rejects the whole dialog instead of returning a truncated widget list.
            if (at > b.length - 86 || !seen.add(at) || seen.size() > 512) {
               throw new IllegalArgumentException("Invalid dialog chain");
            }
            Widget widget = new Widget();
            widget.x = u16(b, at + 4);
            widget.y = u16(b, at + 6);
            widget.w = u16(b, at + 12);
            widget.h = u16(b, at + 14);
            // The offset is kept for every widget, including zero, so textOffsets stays
            // index-aligned with widgets; only in-range texts, capped at 4096 bytes each, go into
            // the charset sample.
            int text = u32(b, at + 20);
            textOffsets.add(text);
            if (text > 0 && text < b.length) {
               int end = text;
               while (end < b.length && end - text < 4096 && b[end] != 0) end++;
               texts.add(Arrays.copyOfRange(b, text, end));
            }
            widget.flags = u32(b, at + 24);
            widget.id = u16(b, at + 32);
            widget.type = u32(b, at + 34);
            // Head offset of this widget's animation chain; zero means no animations.
            widget.smk = u32(b, at + 66);
            widget.tx = u16(b, at + 70);
            widget.ty = u16(b, at + 72);
            widget.rx = u16(b, at + 54);
            widget.ry = u16(b, at + 56);
            widget.rx2 = u16(b, at + 58);
            widget.ry2 = u16(b, at + 60);
            widget.rw = u16(b, at + 74);
            widget.rh = u16(b, at + 76);
            widgets.add(widget);
         }
         // A link with its top bit set reads as a negative int, which ends the loop and is
         // rejected here along with a dialog with no widgets.
         if (at < 0 || widgets.isEmpty()) throw new IllegalArgumentException("Invalid or empty dialog");
         // One charset is chosen from all collected text samples together with the current
         // language charset, and every widget is decoded with it so the whole dialog uses the same
         // encoding.
         Charset charset = GameLanguage.detectTextCharset116(texts, GameLanguage.charset());
         for (int i = 0; i < widgets.size(); i++) {
            // str returns "" for offset zero or an offset outside the data, so widgets without
            // text get an empty string rather than null.
            widgets.get(i).text = str(b, textOffsets.get(i), charset);
         }
      }

      /**
       * Linear search returning the first widget with the id, or null when none matches.
       */
      Widget get(int id) {
         for (Widget widget : widgets) if (widget.id == id) return widget;
         return null;
      }

      /**
       * Follows the chain from widget.smk; each node must have 30 bytes available and the walk
       * stops at zero, an out-of-range offset or a repeated node. Reversing makes the result list
       * the nodes in reverse chain order.
       */
      List<Anim> animations(Widget widget) {
         List<Anim> result = new ArrayList<>();
         Set<Integer> seen = new HashSet<>();
         for (int smk = widget.smk; smk > 0 && smk <= b.length - 30 && seen.add(smk); smk = u32(b, smk)) {
            Anim anim = new Anim();
            // The name pointer sits at node offset 10 and the name is normalized to forward
            // slashes and lower case for asset lookups.
            anim.name = normal(str(b, u32(b, smk + 10)));
            anim.flags = u16(b, smk + 4);
            // The short cast sign-extends, so a stored 0xFFFE becomes -2.
            anim.x = (short) u16(b, smk + 18);
            anim.y = (short) u16(b, smk + 20);
            result.add(anim);
         }
         Collections.reverse(result);
         return result;
      }
   }

   /**
    * Little-endian 16-bit read with no bounds check; bytes 0x34, 0x12 give 0x1234. Callers check
    * lengths first.
    */
   static int u16(byte[] b, int o) { return (b[o]&255) | ((b[o+1]&255) << 8); }

   /**
    * Two little-endian halves; a value with its top bit set comes back negative, which callers use
    * to reject offsets.
    */
   static int u32(byte[] b, int o) { return u16(b, o) | (u16(b, o+2) << 16); }

   static String str(byte[] b, int o) { return str(b, o, GameLanguage.charset()); }

   /**
    * Reads a NUL-terminated string; offsets below 1 or past the end give "", so offset zero means
    * "no text". An unterminated string runs to the end of the array.
    */
   static String str(byte[] b, int o, Charset charset) {
      if (o < 1 || o >= b.length) return "";
      int e = o;
      while (e < b.length && b[e] != 0) e++;
      return NativeScenarioText.decode(b, o, e - o, charset);
   }

   /**
    * Strips control characters 0–9 and 11–31 but keeps newline (10), so line breaks survive.
    */
   static String clean(String text) { return text.replaceAll("[\\x00-\\x09\\x0b-\\x1f]", ""); }

   /**
    * Cache and lookup key form: "Rez\\Foo.bin" and "rez/foo.bin" both become "rez/foo.bin".
    */
   static String normal(String path) { return path.replace('\\', '/').toLowerCase(Locale.ROOT); }

   /**
    * Layout is a u16 count followed by count u16 string offsets; null or shorter than two bytes
    * gives an empty table, and offsets outside the data decode to "".
    */
   static String[] tbl(byte[] data) {
      if (data == null || data.length < 2) return new String[0];
      int count = u16(data, 0);
      // The offset table must fit: a count of 3 needs at least 8 bytes. String offsets themselves
      // are not checked here.
      if (2 + count * 2 > data.length) throw new IllegalArgumentException("Invalid string table");
      String[] out = new String[count];
      // One charset is chosen for the whole table from its data and the current language charset.
      Charset charset = GameLanguage.tableCharset116(data, GameLanguage.charset());
      for (int i = 0; i < count; i++) out[i] = str(data, u16(data, 2 + i * 2), charset);
      return out;
   }

   /**
    * Remastered previews get the always-filtered paint; classic mode uses the shared pixel paint
    * and its current smoothing.
    */
   static Paint mapPreviewPaint136() {
      return RemasteredArt.enabled() ? MAP_PREVIEW136 : PIXELS;
   }

   /**
    * Changes the shared PIXELS filtering; scaled Font glyph caches notice the new value on their
    * next glyph() call and re-render.
    */
   static void setSmoothGraphics(boolean enabled) {
      // Dithering is disabled for every backbuffer paint.
      PIXELS.setFilterBitmap(enabled);
      PIXELS.setDither(false);
   }

   /**
    * Mutates and returns the caller's own paint, copying the current PIXELS filtering so every
    * bitmap draw follows the smoothing setting.
    */
   static Paint bitmapPaint(Paint requested) {
      requested.setFilterBitmap(PIXELS.isFilterBitmap());
      requested.setDither(false);
      return requested;
   }

   // Decodes one GRP frame; `plain` frames hold raw pixel rows, `game` centres
   // the frame inside the full group size.
   static Bitmap grp(byte[] grp, int frame, int[] palette, boolean plain, boolean game) {
      // Header holds the frame count at 0 and the group width and height at 2 and 4, followed by
      // 8-byte frame entries from offset 6. Every malformed input returns null instead of
      // throwing.
      if (grp == null || grp.length < 6 || frame < 0 || frame >= u16(grp, 0)) return null;
      int e = 6 + frame * 8;
      if (e + 8 > grp.length) return null;
      // Per frame entry, byte 2 is the width, byte 3 the height and bytes 4–7 the data offset;
      // bytes 0 and 1 are not read here.
      int ow = grp[e + 2] & 255, oh = grp[e + 3] & 255, off = u32(grp, e + 4);
      int w = ow, h = oh;
      // In game mode the bitmap takes the full group size and the frame is placed in its centre.
      if (game) { w = u16(grp, 2); h = u16(grp, 4); }
      // Sizes are capped at 1024×768 and the frame must fit inside the bitmap.
      if (ow == 0 || oh == 0 || w > 1024 || h > 768
         || ow > w || oh > h || off < 0 || off >= grp.length) return null;
      int[] pixels = new int[w * h];
      // Centring offsets: a 64×64 group with a 30×20 frame gives dx 17 and dy 22; in non-game mode
      // both are 0.
      int dx = (w - ow) / 2, dy = (h - oh) / 2;
      if (plain) {
         // Plain frames are ow bytes per row stored back to back; the long multiply keeps the
         // bounds check from overflowing, and index 0 stays fully transparent.
         if (off + (long) ow * oh > grp.length) return null;
         for (int y = 0; y < oh; y++) for (int x = 0; x < ow; x++) {
            int c = grp[y * ow + off + x] & 255;
            pixels[(y + dy) * w + x + dx] = c == 0 ? 0 : palette[c];
         }
      } else {
         // Encoded frames start with one u16 row offset per row, relative to off, so oh×2 bytes
         // must be present.
         if (off + oh * 2 > grp.length) return null;
         for (int y = 0; y < oh; y++) {
            int p = off + u16(grp, off + y * 2);
            for (int x = 0; x < ow;) {
               if (p >= grp.length) return null; int o = grp[p++] & 255;
               // 0x80: transparent run, 0x40: repeated color, otherwise literal pixels.
               int skip = (o & 128) != 0 ? o & 127 : (o & 64) != 0 ? o & 63 : o;
               int color = -1;
               // A zero-length run or one that overruns the row rejects the frame. Examples: 0x85
               // skips 5 transparent pixels, 0x43 paints the next byte 3 times, and 0x02 copies
               // the next 2 bytes.
               if (skip == 0 || x + skip > ow) return null;
               if ((o & 128) != 0) x += skip;
               else {
                  if((o&64)!=0){if(p>=grp.length)return null;color=grp[p++]&255;}
                  for (int i = 0; i < skip; i++, x++) {
                     if (color < 0 && p >= grp.length) return null;
                     // Unlike the plain path, index 0 is looked up in the palette here, and each
                     // literal byte is bounds-checked before it is read.
                     int c=color<0?grp[p++]&255:color;pixels[(y+dy)*w+x+dx]=palette[c];
                  }
               }
            }
         }
      }
      // The decoded bitmap is passed to RemasteredArt.groupBitmap with the group bytes and frame
      // number, and whatever that returns is the result.
      return RemasteredArt.groupBitmap(grp, frame,
         Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
   }

   /**
    * Image with an 8-bit indexed pixel buffer (stride bytes per row), a 256-colour palette and,
    * when built for display, an ARGB bitmap.
    */
   final static class PCX {
      int width, height, stride;
      int[] palette = new int[256];
      byte[] pixels;
      Bitmap image;

      /**
       * Validates a standard PCX header: at least 128 header bytes plus the 769-byte palette tail,
       * manufacturer 10, encoding 0 (raw) or 1 (RLE), 8 bits per pixel and one plane.
       */
      private PCX(byte[] data, boolean keepPixels) {
         if (data == null || data.length < 128 + 769 || data[0] != 10
            || (data[2] != 0 && data[2] != 1) || data[3] != 8 || data[65] != 1) throw new IllegalArgumentException("Missing or invalid PCX");
         // Header bounds are inclusive, so xmin 0 and xmax 639 give width 640.
         width = u16(data, 8) - u16(data, 4) + 1; height = u16(data, 10) - u16(data, 6) + 1;
         // Bytes per line can exceed the width; the extra padding bytes are dropped when
         // converting to ARGB.
         stride = u16(data, 66);
         if (width < 1 || height < 1 || width > 2048 || height > 2048 || stride < width || stride > 4096) throw new IllegalArgumentException("Invalid PCX dimensions");
         int size = stride * height;
         // Palette-only reads skip the pixel buffer.
         if (keepPixels) pixels = new byte[size];
         // The palette is read from the last 768 bytes; the byte just before it is counted in the
         // 769-byte tail but not checked.
         for (int i = 0; i < 256; i++) {
            int o = data.length - 768 + i * 3; palette[i] = Color.rgb(data[o] & 255, data[o+1] & 255, data[o+2] & 255);
         }
         int p = 128, d = 0;
         // Raw data must fit between the 128-byte header and the 769-byte tail, i.e. within length
         // minus 897 bytes.
         if (data[2] == 0) {
            if (size > data.length - 897) throw new IllegalArgumentException("Truncated uncompressed PCX");
            if (keepPixels) System.arraycopy(data, 128, pixels, 0, size);
            return;
         }
         // RLE: a byte with both top bits set gives a run length in its low six bits followed by
         // the value byte, otherwise the byte is a single pixel; 0xC3 0x07 yields three pixels of
         // index 7. The stream may not reach into the palette tail, and a zero run or one past
         // size is rejected.
         while (d < size) {
            if (p >= data.length - 769) throw new IllegalArgumentException("Truncated PCX");
            int b = data[p++] & 255, c = b, run = 1;
            if ((b & 192) == 192) { run = b & 63; if (p >= data.length - 769) throw new IllegalArgumentException("Truncated PCX run"); c = data[p++] & 255; }
            if (run == 0 || d + run > size) throw new IllegalArgumentException("Invalid PCX run");
            if (keepPixels) Arrays.fill(pixels, d, d + run, (byte) c);
            d += run;
         }
      }

      /**
       * Converts the indexed pixels to ARGB without the stride padding. In menu mode index 0
       * becomes transparent; pixels equal to shadeIndex keep their palette colour at alpha 0x99.
       * The menu test comes first, so shadeIndex 0 in menu mode stays transparent.
       */
      PCX(byte[] data, boolean menu, int shadeIndex) {
         this(data, true);
         int[] argb = new int[width * height];
         for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int value = pixels[y * stride + x] & 255;
            argb[y * width + x] = menu && value == 0 ? 0 :
               value == shadeIndex ? (palette[value] & 16777215) | 0x99000000 :
               palette[value];
         }
         image = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
      }

      // Opaque black 640x480 backdrop sharing the given palette.
      static PCX blackStoryBackdrop(int[] source) {
         // The palette array is shared with the caller, and no indexed pixel buffer is created.
         PCX result = new PCX();
         result.palette = source;
         result.width = result.stride = 640;
         result.height = 480;
         result.image = Bitmap.createBitmap(640, 480,
            Bitmap.Config.ARGB_8888);
         result.image.eraseColor(0xff000000);
         return result;
      }

      private PCX() {}

      /**
       * Runs the full header and RLE validation without allocating pixels, so a truncated file is
       * still rejected.
       */
      static int[] readPalette(byte[] data) { return new PCX(data, false).palette; }
   }

   /**
    * Wraps up to three playback paths: a native decoder identified by id, a classic file decoder
    * (classicMovie140) and an HD replacement (hdMovie). draw picks among them and close releases
    * all of them.
    */
   final static class Movie implements AutoCloseable {
      /**
       * Index of the last native frame copied into bitmap; -1 until the first copy.
       */
      int frame = -1;
      final int id, frames, interval, durationMs;
      private boolean audio;
      private boolean cinematic;
      final Bitmap bitmap;
      private Hd2Movie hdMovie;
      private Hd2Movie classicMovie140;
      private boolean menuPrepared;
      private CinematicAudio144 cinematicAudio144;
      private final RectF cinematicPicture150 = new RectF();
      private float cinematicViewportWidth, cinematicViewportHeight;
      private double cinematicPosition150;
      private boolean drawingMenu;
      private float menuOriginX, menuOriginY;
      private float[] menuBounds;

      // info: {id, width, height, frames, interval[, durationMs]}
      private Movie(int[] info) {
         // The interval is at least 1 ms, which keeps updateFrame from dividing by zero; without
         // an explicit duration, 100 frames at 67 ms give 6700 ms.
         id = info[0]; frames = info[3]; interval = Math.max(1, info[4]);
         durationMs = info.length > 5 ? Math.max(1, info[5]) : frames * interval;
         bitmap = Bitmap.createBitmap(info[1], info[2], Bitmap.Config.ARGB_8888);
      }

      /**
       * Opens a native movie without intro audio.
       */
      Movie(byte[] bytes) { this(bytes, false); }

      Movie(byte[] bytes, String hdAssetPath) {
         this(bytes);
         tryHdMovie(hdAssetPath);
      }

      Movie(File classicMovie, String hdAssetPath) {
         // The info-based constructor sets id -1, so the native path stays idle and the classic
         // decoder is opened at the bitmap's size.
         this(ClassicMovies140.info(classicMovie));
         classicMovie140 = new Hd2Movie(classicMovie, bitmap.getWidth(),
            bitmap.getHeight(), true);
         if (hdAssetPath != null) tryHdMovie(hdAssetPath);
      }

      /**
       * Builds the classic decoder, an optional HD replacement and the audio clock, and requests
       * frame 0 from both decoders. If any step throws, everything already opened is closed before
       * the exception is rethrown.
       */
      static Movie cascCinematic144(File classicOpening, String hdOpening) {
         Movie result = new Movie(ClassicMovies140.infoCinematic149(classicOpening));
         try {
            result.cinematic = true;
            result.classicMovie140 = new Hd2Movie(classicOpening,
               result.bitmap.getWidth(), result.bitmap.getHeight(), true, true);
            result.tryHdMovie(hdOpening);
            result.cinematicAudio144 = new CinematicAudio144(classicOpening);
            result.classicMovie140.prepareFrame(0, false);
            if (result.hasHdMovie()) result.hdMovie.prepareFrame(0, false);
            return result;
         } catch (RuntimeException exception) {
            result.close();
            throw exception;
         }
      }

      /**
       * The HD cinematic is used only when its duration is unknown (negative) or within max(1 s, 3
       * %) of the original: 60000 ms allows 1800 ms of difference, 20000 ms allows 1000 ms.
       */
      private boolean synchronizedHdCinematic144() {
         if (!hasHdMovie() || hdMovie.failed()) return false;
         long actual = hdMovie.durationMs();
         return actual < 0 || Math.abs(actual - durationMs)
            <= Math.max(1000.0, durationMs * 0.03);
      }

      /**
       * Only audio-backed cinematics are synced, and those always have a classic decoder. It
       * throws only when no HD frame is ready, the classic decoder failed and the HD movie is
       * absent, failed or out of sync; otherwise the audio is told whether any video frame is
       * showing.
       */
      void syncCinematic144(boolean paused, float rate) {
         if (cinematicAudio144 == null) return;
         boolean hd = synchronizedHdCinematic144() && hdMovie.hasFrame();
         boolean classic = classicMovie140 != null && classicMovie140.hasFrame();
         if (!hd && classicMovie140.failed() && (!hasHdMovie() || hdMovie.failed()
            || !synchronizedHdCinematic144())) {
            throw new IllegalStateException("Could not decode imported cinematic");
         }
         cinematicAudio144.sync(paused, rate, hd || classic);
      }

      /**
       * When audio exists, its position is the media clock and the passed time is ignored.
       */
      double cinematicTime144(double nanoTime) {
         return cinematicAudio144 != null ? cinematicAudio144.positionMs()
            : nanoTime;
      }

      /**
       * Audio-backed cinematics end when the audio completes; others end once the media time
       * reaches durationMs.
       */
      boolean cinematicFinished144(double mediaTime) {
         return cinematicAudio144 == null ? mediaTime >= durationMs
            : cinematicAudio144.completed();
      }

      private Movie(ClassicMovies140.Info info) {
         // An interval of 1 ms with frames equal to the duration makes one frame per millisecond,
         // and id -1 marks that no native decoder exists.
         this(new int[]{-1, info.width, info.height, info.duration, 1, info.duration});
      }

      /**
       * Only while remastered art is enabled: ".smk" becomes ".webm", and the file is looked up
       * under "hd2/", then at the bare path, then under one special alternative name. The
       * replacement is opened at twice the bitmap size, and a failure to open leaves hdMovie null
       * without an error.
       */
      private void tryHdMovie(String assetPath) {
         if (!RemasteredArt.enabled()) return;
         String relative = normal(assetPath).replaceFirst("\\.smk$", ".webm");
         File movie = RemasteredArt.file("hd2/" + relative);
         if (movie == null) movie = RemasteredArt.file(relative);
         if (movie == null && relative.equals("glue/campaign/disk.webm")) {
            movie = RemasteredArt.file("glue/campaign/diskprot.webm");
         }
         if (movie == null) return;
         try { hdMovie = new Hd2Movie(movie, bitmap.getWidth() * 2,
            bitmap.getHeight() * 2); }
         catch (RuntimeException ignored) { hdMovie = null; }
      }

      Movie(String hdAssetPath, int width, int height) {
         // A one-frame, 67 ms placeholder bitmap; construction fails when no HD menu movie can be
         // opened.
         this(new int[]{-1, Math.max(1, width), Math.max(1, height), 1, 67});
         tryHdMovie(hdAssetPath);
         if (hdMovie == null) throw new IllegalArgumentException("Missing menu movie");
      }

      // Replaces the HD movie with one drawn inside the given menu bounds {x, y, width, height}.
      void menuGeometry(String hdAssetPath, float[] bounds) {
         // The old HD movie is closed only after the new one opened, so a failed open keeps the
         // previous movie and bounds; the bounds are cloned so later changes by the caller have no
         // effect.
         File file = RemasteredArt.file("hd2/" + normal(hdAssetPath));
         if (file == null) file = RemasteredArt.file(hdAssetPath);
         if (file == null || bounds == null || bounds.length != 4) return;
         try {
            Hd2Movie next = new Hd2Movie(file,
               Math.round(bounds[2] * 2), Math.round(bounds[3] * 2));
            if (hdMovie != null) hdMovie.close();
            hdMovie = next;
            menuBounds = bounds.clone();
         } catch (RuntimeException ignored) {}
      }

      /**
       * Remastered mode is rechecked on every call, so switching it off falls back to classic
       * frames without closing the HD movie.
       */
      boolean hasHdMovie() { return hdMovie != null && RemasteredArt.enabled(); }

      /**
       * Menus prefer the HD replacement and otherwise use the classic decoder; null when neither
       * exists.
       */
      private Hd2Movie menuMovie140() {
         return hasHdMovie() ? hdMovie : classicMovie140;
      }

      boolean hasAsyncMenuMovie140() { return menuMovie140() != null; }

      /**
       * With a classic decoder the answer comes from it; otherwise from whether a native frame has
       * been copied yet.
       */
      boolean hasPortraitFrame151() {
         return classicMovie140 != null ? classicMovie140.hasFrame()
            : frame >= 0;
      }

      void holdPortraitFrame151() {
         if (classicMovie140 != null) classicMovie140.hold();
      }

      /**
       * Draws the last decoded frame without advancing playback; returns false when nothing has
       * been shown yet.
       */
      boolean drawLastPortraitFrame151(Canvas canvas, float x, float y,
         float width, float height, Paint requested) {
         if (classicMovie140 != null) return classicMovie140.drawLastFrame(
            canvas,x,y,width,height,bitmapPaint(requested));
         if (frame < 0) return false;
         canvas.drawBitmap(bitmap,null,new RectF(x,y,x+width,y+height),
            bitmapPaint(requested));
         return true;
      }

      /**
       * NaN signals that no HD menu bounds are in use.
       */
      float menuCenterX() {
         return hasHdMovie() && menuBounds != null
            ? menuBounds[0] + menuBounds[2] / 2 : Float.NaN;
      }

      /**
       * Frame 0 is requested only once per Movie; menuPrepared blocks repeats.
       */
      void prepareMenuFrame() {
         Hd2Movie asynchronous = menuMovie140();
         if (!menuPrepared && asynchronous != null) {
            menuPrepared = true;
            asynchronous.prepareFrame(0, true);
         }
      }

      /**
       * True means there is nothing to wait for: no decoder, a failed decoder, or the decoder
       * reports its handoff frame ready.
       */
      boolean prepareMenuHandoff(double mediaTime, boolean loop) {
         Hd2Movie asynchronous = menuMovie140();
         return asynchronous == null || asynchronous.failed()
            || asynchronous.prepareHandoffFrame(mediaTime, loop);
      }

      boolean prepareMenuStart153(boolean loop) {
         Hd2Movie asynchronous = menuMovie140();
         return asynchronous == null || asynchronous.failed()
            || asynchronous.prepareStartFrame153(loop);
      }

      /**
       * Waiting only while a live decoder has not produced any frame yet.
       */
      boolean waitingForHdFrame() {
         Hd2Movie asynchronous = menuMovie140();
         return asynchronous != null && !asynchronous.failed()
            && !asynchronous.hasFrame();
      }

      void drawMenu(Canvas canvas, float originX, float originY,float x, float y,
         double mediaTime, boolean loop, Paint paint) {
         // These fields redirect draw() to the menu bounds; the finally block clears the flag even
         // if drawing throws.
         drawingMenu = true; menuOriginX = originX; menuOriginY = originY;
         try {
            draw(canvas, originX + x, originY + y, bitmap.getWidth(),
               bitmap.getHeight(), mediaTime, loop, paint);
         } finally { drawingMenu = false; }
      }

      Movie(byte[] bytes, boolean intro) {
         // Intro movies also play sound and advance native frames during HD drawing.
         this(NativeBridge.movieOpen(bytes, intro));
         audio = intro;
      }

      Movie(int source, String assetPath) {
         // Asset-opened movies are treated as cinematics, so an HD replacement must match the
         // duration and is fitted to the viewport.
         this(NativeBridge.movieOpenAsset(source, assetPath, true));
         cinematic = true; audio = true;
         tryHdMovie(assetPath);
      }

      void drawCinematic(Canvas canvas, float viewportWidth, float viewportHeight,
         double mediaTime, Paint paint) {
         // The viewport size is stored only for this call so draw() can fit an HD replacement, and
         // it is reset to 0 afterwards so other draws are not affected.
         cinematicPosition150 = cinematicTime144(mediaTime);
         cinematicViewportWidth = viewportWidth;
         cinematicViewportHeight = viewportHeight;
         try {
            // The classic frame is centred at most 640 pixels wide.
            float width = Math.min(viewportWidth, 640);
            // Default picture rectangle: in a 1280×720 viewport a 640-wide frame sits at left 320;
            // it is replaced by the fitted HD rectangle if that draws.
            cinematicPicture150.set((viewportWidth - width) / 2,
               (viewportHeight - bitmap.getHeight()) / 2,
               (viewportWidth + width) / 2, (bitmap.getHeight()
               + viewportHeight) / 2);
            draw(canvas, (viewportWidth - width) / 2,
               (viewportHeight - bitmap.getHeight()) / 2, width,
               bitmap.getHeight(), cinematicPosition150, false, paint);
         } finally {
            cinematicViewportHeight = cinematicViewportWidth = 0;
         }
      }

      RectF cinematicPicture150() { return cinematicPicture150; }

      double cinematicPosition150() { return cinematicPosition150; }

      void draw(Canvas canvas, float x, float y, float width, float height, double mediaTime,
         boolean loop, Paint paint) {
         // Order is HD replacement when present, enabled and matching; otherwise the classic
         // decoder; otherwise the native bitmap.
         if (hdMovie != null && RemasteredArt.enabled()) {
            // Audio movies keep the native decoder advancing even while the HD frame is shown.
            if (audio) updateFrame(mediaTime, loop);
            long actualDuration = hdMovie.durationMs();
            // A cinematic replacement is used only if its length matches the original.
            boolean matches = !cinematic || actualDuration < 0
               || Math.abs(actualDuration - durationMs)
                  <= Math.max(1000.0, durationMs * 0.03);
            float drawWidth = width, drawHeight = height, drawLeft = x,
               drawTop = y;
            // During drawMenu the HD movie is placed at its own bounds relative to the menu origin
            // instead of the classic rectangle.
            if (drawingMenu && menuBounds != null) {
               drawLeft = menuOriginX + menuBounds[0];
               drawTop = menuOriginY + menuBounds[1];
               drawWidth = menuBounds[2];
               drawHeight = menuBounds[3];
            }
            // An HD cinematic with a different size is contain-fitted: a 1920×800 movie in a
            // 1280×720 viewport scales by 0.667 to 1280×533 and is placed 93.5 pixels from the
            // top.
            if (cinematic && hdMovie.displayWidth() > 0
               && hdMovie.displayHeight() > 0
               && (hdMovie.displayWidth() != bitmap.getWidth()
                  || hdMovie.displayHeight() != bitmap.getHeight())) {
               // Contain-fit the replacement into the viewport.
               float targetWidth = cinematicViewportWidth > 0
                  ? cinematicViewportWidth : width;
               float targetHeight = cinematicViewportHeight > 0
                  ? cinematicViewportHeight : height;
               float scale = Math.min(targetWidth / hdMovie.displayWidth(),
                  targetHeight / hdMovie.displayHeight());
               drawWidth = scale * hdMovie.displayWidth();
               drawHeight = scale * hdMovie.displayHeight();
               drawLeft = (cinematicViewportWidth > 0 ? 0 : x)
                  + (targetWidth - drawWidth) / 2;
               drawTop = (cinematicViewportHeight > 0 ? 0 : y)
                  + (targetHeight - drawHeight) / 2;
            }
            // After a successful HD draw the cinematic picture rectangle is updated only inside
            // drawCinematic, where the viewport width is set.
            if (matches && hdMovie.draw(canvas, drawLeft, drawTop, drawWidth,
               drawHeight, mediaTime, loop, bitmapPaint(paint))) {
               if (cinematicViewportWidth > 0)
                  cinematicPicture150.set(drawLeft, drawTop,
                     drawLeft + drawWidth, drawTop + drawHeight);
               return;
            }
            // In menus, a live, matching HD movie without a frame yet draws nothing, so the
            // classic frame is not drawn in its place.
            if (drawingMenu && RemasteredArt.enabled() && matches
               && !hdMovie.failed()) return;
         }
         if (classicMovie140 != null) {
            classicMovie140.draw(canvas, x, y, width, height, mediaTime, loop,
               bitmapPaint(paint));
            return;
         }
         updateFrame(mediaTime, loop);
         canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height),
            bitmapPaint(paint));
      }

      private void updateFrame(double mediaTime, boolean loop) {
         if (id < 0) return;
         // The frame index is time divided by interval; at 67 ms and 1000 ms the index is 14,
         // which is 4 for a looping 10-frame movie and 9 without looping.
         int index = (int) (Math.max(0, mediaTime) / interval);
         int visible = loop ? index % frames : Math.min(index, frames - 1);
         // The native copy into bitmap happens only when the visible index changes.
         if (visible != frame) {
            NativeBridge.movieFrame(id, mediaTime, loop, bitmap);
            frame = visible;
         }
      }

      /**
       * Each owned resource is released independently; the native handle only when one was opened.
       */
      @Override public void close() {
         if (cinematicAudio144 != null) cinematicAudio144.close();
         if (hdMovie != null) hdMovie.close();
         if (classicMovie140 != null) classicMovie140.close();
         if (id >= 0) NativeBridge.movieClose(id);
      }
   }

   /**
    * Bitmap font from FONT data, coloured through a tint PCX ramp and the palette. A font is
    * either an original, a scaled view of another font (substitute), a view carrying a
    * RemasteredFont, or a system-font fallback.
    */
   final static class Font {
      /**
       * Filtered paint used for glyphs that have an HD replacement.
       */
      private static final Paint OUTLINE_PIXELS137 = new Paint();
      static { OUTLINE_PIXELS137.setFilterBitmap(true); }
      final byte[] data;
      final Font substitute;
      /**
       * low..high is the character range covered by the offset table; spacing is added to every
       * glyph advance.
       */
      final PCX tint; final int low, high, height, spacing;
      final int[] palette;
      final boolean game, wide, fallback;
      /**
       * A non-zero fixedColor replaces the ink colour; a non-zero shadedColor recolours ink by
       * brightness.
       */
      int fixedColor;
      int shadedColor;
      private RemasteredFont presentationFont;
      private SystemFont systemFont;
      // Keyed by color index (high word) and code point (low word).
      final Map<Long, Bitmap> glyphs = new LinkedHashMap<Long, Bitmap>(128, 0.75f, true) {
         @Override protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) { return size() > 1024; }
      };
      /**
       * The PIXELS filtering in effect when scaled glyphs were last rendered.
       */
      private boolean glyphsSmooth = PIXELS.isFilterBitmap();
      /**
       * Width and wrap caches; prepareTextCaches165 clears them when their inputs change.
       */
      private final HudCache165.Text<Integer> widths165 = new HudCache165.Text<>();
      private final HudCache165.Text<List<String>> wraps165 = new HudCache165.Text<>();
      /**
       * -1 makes the first prepareTextCaches165 call clear the caches and record the current
       * state.
       */
      private long textArtRevision165 = -1;
      private boolean textHd165;
      private String textLanguage165, textDataLanguage165;
      private File textGeneration165;

      // Scaled view of another font.
      Font(Font source, int size, int gap) {
         // Shares the source's data, tint and palette but not its glyph cache; substitute points
         // at the source so glyphs are scaled from its bitmaps.
         data = source.data; tint = source.tint; palette = source.palette;
         low = source.low; high = source.high; height = size; spacing = gap;
         substitute = source; game = source.game; wide = source.wide; fallback = false;
         fixedColor = source.fixedColor;
         shadedColor = source.shadedColor;
      }

      Font(byte[] data, PCX tint, int[] palette, int spacing, int height) { this(data, tint, palette, spacing, height, false); }

      Font(byte[] data, PCX tint, int[] palette, int spacing, int height, boolean wide) {
         substitute = null;
         this.wide = wide;
         // A null data array builds a fallback whose glyphs and widths come from SystemFont.
         fallback = data == null;
         if (fallback) {
            // Synthetic header for the system-font fallback.
            data = new byte[12];
            System.arraycopy("FONT".getBytes(NativeArt.CP), 0, data, 0, 4);
            // The synthetic header has low and high 0, byte 6 at 65 % of the height (10 for height
            // 16) and byte 7 as the height.
            data[6] = (byte) (height * 0.65);
            data[7] = (byte) height;
         }
         // Header is the "FONT" magic, low at 4, high at 5, byte 6 used for space and tab widths,
         // height at 7, then one 4-byte glyph offset per code from low to high.
         if (data == null || data.length < 8 || !new String(data, 0, 4, NativeArt.CP).equals("FONT")) {
            throw new IllegalArgumentException("Original font is missing");
         }
         this.data = data; low = data[4] & 255; high = data[5] & 255; this.height = data[7] & 255;
         // For low 32 and high 255 the table holds 224 entries and needs 904 bytes.
         if (high < low || this.height < 1 || this.height > 64 || 8 + (high - low + 1) * 4 > data.length) {
            throw new IllegalArgumentException("Invalid FONT");
         }
         this.tint = tint; this.palette = palette; this.spacing = spacing;
         // A tint at least 64 wide with 192 pixels selects the game ramp table in ramp();
         // otherwise the simpler mapping is used.
         game = tint.stride >= 64 && tint.pixels.length >= 192;
      }

      void clearTextCaches165() {
         widths165.clear();
         wraps165.clear();
      }

      // Cached widths and wraps depend on art, HD mode and languages.
      private void prepareTextCaches165() {
         // Every call also reapplies the language to the presentation font, even when the caches
         // stay valid.
         long revision = RemasteredArt.revision165();
         boolean hd = RemasteredArt.enabled();
         String language = PortText.language;
         String dataLanguage = GameLanguage.dataCode();
         RemasteredFont remastered = presentationFont;
         if (remastered != null) remastered.selectLanguage(language);
         File generation = GameLocales149.generation();
         if (revision != textArtRevision165 || hd != textHd165 || !Objects.equals(language, textLanguage165)
            || !Objects.equals(dataLanguage, textDataLanguage165) || !Objects.equals(generation, textGeneration165)) {
            // Any change in art revision, HD mode, UI language, data language or locale generation
            // invalidates all cached widths and wraps.
            clearTextCaches165();
            textArtRevision165 = revision;
            textHd165 = hd;
            textLanguage165 = language;
            textDataLanguage165 = dataLanguage;
            textGeneration165 = generation;
         }
      }

      /**
       * Builds a new font with an empty glyph cache; for substitutes the colour is applied to the
       * base first and the scaled view is rebuilt over it. The presentation font carries over.
       */
      Font withShadedColor(int color) {
         Font shaded = substitute != null ? new Font(substitute.withShadedColor(color), height, spacing)
            : new Font(fallback ? null : data, tint, palette, spacing, height, wide);
         shaded.presentationFont = presentationFont;
         shaded.shadedColor = color;
         return shaded;
      }

      Font withColor(int color) {
         Font colored = substitute != null ? new Font(substitute.withColor(color), height, spacing)
            : new Font(fallback ? null : data, tint, palette, spacing, height, wide);
         colored.presentationFont = presentationFont;
         colored.fixedColor = color;
         return colored;
      }

      /**
       * Returns this when no RemasteredFont is available for this height and spacing; otherwise a
       * same-size view carrying it.
       */
      Font presentation(boolean withShadow) {
         RemasteredFont font = RemasteredFont.load(withShadow, height, spacing);
         if (font == null) return this;
         font.selectLanguage(PortText.language);
         Font presentation = new Font(this, height, spacing);
         presentation.presentationFont = font;
         return presentation;
      }

      /**
       * Colour sent to the presentation font: fixedColor wins, otherwise the tint pixel at the
       * ramp position plus intensity 1, or the default light ink when that lies outside the tint.
       */
      private int presentationColor(int colorIndex) {
         if (fixedColor != 0) return fixedColor;
         int[] ramp = ramp(colorIndex);
         int at = ramp[0] * tint.stride + ramp[1] * 8 + 1;
         int sampled = at < tint.pixels.length ? palette[tint.pixels[at] & 255] : 0xffcbd3e8;
         // The magenta transparency key falls back to the default light ink.
         int color = Color.red(sampled) >= 248 && Color.green(sampled) == 0 && Color.blue(sampled) >= 248
            ? 0xffcbd3e8 : sampled;
         // Shading keeps brightness and swaps hue: a sample of (200,100,50) has brightness 200, so
         // shadedColor (255,0,0) becomes (200,0,0).
         if (shadedColor != 0) {
            int luminance = Math.max(Color.red(color), Math.max(Color.green(color),
               Color.blue(color)));
            color = Color.rgb(Color.red(shadedColor) * luminance / 255,
               Color.green(shadedColor) * luminance / 255,
               Color.blue(shadedColor) * luminance / 255);
         }
         return color;
      }

      // Maps a color index to {row, column} of the tint ramp.
      int[] ramp(int color) {
         if (!game) return new int[]{0, color >= 2 && color <= 6 ? color - 2 : 0};
         switch (color) {
            case 3: return new int[]{0, 1}; case 4: return new int[]{0, 2};
            case 5: return new int[]{0, 3}; case 6: return new int[]{0, 4};
            case 7: return new int[]{0, 5}; case 8: return new int[]{1, 0};
            case 11: return new int[]{0, 6}; case 14: return new int[]{1, 1};
            case 15: return new int[]{1, 2}; case 16: return new int[]{1, 3};
            case 17: return new int[]{1, 4}; case 20: return new int[]{0, 7};
            case 21: return new int[]{1, 5}; case 22: return new int[]{1, 6};
            case 23: return new int[]{1, 7}; case 24: return new int[]{2, 0};
            case 25: return new int[]{2, 1}; case 27: return new int[]{2, 2};
            case 28: return new int[]{2, 3}; case 29: return new int[]{2, 4};
            case 30: return new int[]{2, 5}; case 31: return new int[]{2, 7};
            default: return new int[]{0, 0};
         }
      }

      Bitmap glyph(int code, int color) {
         RemasteredFont remastered = presentationFont;
         // Lookup order: presentation font, glyph cache, scaled substitute, FONT data, then the
         // system font.
         if (remastered != null && remastered.enabled()) {
            Bitmap presented = remastered.glyph(code, new int[]{presentationColor(color)});
            if (presented != null) return presented;
         }
         // Scaled glyphs were drawn through PIXELS, so a change in smoothing drops them for
         // re-rendering.
         if (substitute != null && glyphsSmooth != PIXELS.isFilterBitmap()) {
            glyphs.clear(); glyphsSmooth = PIXELS.isFilterBitmap();
         }
         // Colour 2 and code 65 give key 0x0000000200000041.
         long key = (long) color << 32 | code & 0xffffffffL;
         if (glyphs.containsKey(key)) return glyphs.get(key);
         if (substitute != null) {
            Bitmap source = substitute.glyph(code, color);
            if (source == null) return null;
            // Source glyphs carry one extra empty column, which is kept unscaled: a 9-wide glyph
            // scaled from height 16 to 8 gives round(8×8/16)+1 = 5.
            int width = Math.max(1, Math.round((float) ((source.getWidth() - 1) * height) / substitute.height) + 1);
            Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(scaled).drawBitmap(source, null, new RectF(0, 0, width, height), PIXELS);
            glyphs.put(key, scaled); return scaled;
         }
         int glyphCode = GameLanguage.glyphCode(code);
         // A code outside low..high uses offset 0, which fails the check below and leads to the
         // system-font path.
         int at = glyphCode < low || glyphCode > high ? 0 : u32(data, 8 + (glyphCode - low) * 4);
         if (!fallback && at >= 1 && at + 4 <= data.length) {
            // Each glyph starts with width, height and x/y placement bytes; the packed pixels
            // follow.
            int w = data[at] & 255, h = data[at + 1] & 255, x = data[at + 2] & 255, y = data[at + 3] & 255, p = at + 4;
            // Glyphs too large or empty return null without falling back to the system font.
            if (w > 64 || h > 64 || x + w > 96 || y + h > height || w == 0) return null;
            // One extra column on the right; advance subtracts it again.
            int rowWidth = Math.max(1, x + w + 1);
            int[] pixels = new int[height * rowWidth];
            int[] ramp = ramp(color);
            // Each packet: high five bits skip transparent pixels, low three bits are the intensity.
            for (int count = 0; count < w * h && p < data.length; p++) {
               int packet = data[p] & 255;
               // count walks the w×h cells in row-major order: packet 0x1A skips 3 cells and then
               // paints intensity 2. A packet with intensity 0 only skips, and the cell lands at
               // row count/w + y, column count%w + x.
               count += packet >> 3; if (count >= w * h) break;
               int intensity = packet & 7;
               if (intensity != 0) {
                  int index = tint.pixels[ramp[0] * tint.stride + ramp[1] * 8 + intensity] & 255;
                  int color0=palette[index];
                  // Palette index 0 and the magenta key stay transparent; shading and fixed colour
                  // apply only to visible ink.
                  boolean transparentKey=index==0||(Color.red(color0)>=248&&Color.green(color0)==0
                     &&Color.blue(color0)>=248);
                  if(shadedColor!=0&&!transparentKey){
                     int luminance=Math.max(Color.red(color0),Math.max(Color.green(color0),Color.blue(color0)));
                     color0=Color.rgb(Color.red(shadedColor)*luminance/255,
                        Color.green(shadedColor)*luminance/255,Color.blue(shadedColor)*luminance/255);
                  }
                  if (!transparentKey) {
                     // Only non-black ink is replaced, so black outline pixels keep their colour.
                     if (fixedColor != 0 && (color0 & 0xffffff) != 0) color0 = fixedColor;
                     pixels[(count / w + y) * rowWidth + count % w + x] = color0;
                  }
                  count++;
               }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, rowWidth, height, Bitmap.Config.ARGB_8888);
            glyphs.put(key, bitmap); return bitmap;
         }
         // The fallback takes four colours from tint positions 1–4 of the ramp; a magenta entry
         // reuses the previous colour, or the default ink for the first one. SystemFont uses
         // entries 0–2 for the ink and 3 for the shadow.
         int[] ramp = ramp(color);
         int[] fallbackPalette = new int[4];
         for (int i = 0; i < 4; i++) {
            int fallbackAt = ramp[0] * tint.stride + ramp[1] * 8 + i + 1;
            int original = fallbackAt < tint.pixels.length
               ? palette[tint.pixels[fallbackAt] & 255] : 0xffcbd3e8;
            if (Color.red(original) >= 248 && Color.green(original) == 0 && Color.blue(original) >= 248) {
               original = i != 0 ? fallbackPalette[i - 1] : 0xffcbd3e8;
            }
            if (shadedColor != 0) {
               int fallbackLuma = Math.max(Color.red(original),
                  Math.max(Color.green(original), Color.blue(original)));
               original = Color.rgb(
                  Color.red(shadedColor) * fallbackLuma / 255,
                  Color.green(shadedColor) * fallbackLuma / 255,
                  Color.blue(shadedColor) * fallbackLuma / 255);
            }
            if (fixedColor != 0) original = fixedColor;
            fallbackPalette[i] = original;
         }
         // System glyphs are cached under the same key as FONT glyphs.
         Bitmap fallbackGlyph = systemFont().glyph(code, fallbackPalette);
         glyphs.put(key, fallbackGlyph);
         return fallbackGlyph;
      }

      /**
       * Uses the same source order as glyph(), so widths match what draw paints.
       */
      int advance(int code) {
         RemasteredFont remastered = presentationFont;
         if (remastered != null && remastered.enabled()) {
            int presentedAdvance = remastered.advance(code);
            if (presentedAdvance >= 0) return presentedAdvance;
         }
         if (substitute != null) {
            // Space and tab are scaled from the base font: an advance of 5 at height 16 becomes
            // round(2.5) = 3 at height 8.
            if (code == 32 || code == 9)
               return Math.max(1, Math.round((float) (substitute.advance(code) * height) / substitute.height));
            // Other control codes take no width.
            if (code < 32) return 0;
            Bitmap glyph = glyph(code, 2);
            // Width comes from the colour-2 glyph, minus its padding column, plus spacing.
            return glyph != null ? glyph.getWidth() - 1 + spacing : 0;
         }
         // In the fallback a tab is four spaces and control codes are zero width.
         if (fallback) return code == 9 ? advance(32) * 4 : code < 32 ? 0 : systemFont().advance(code);
         // With byte 6 = 10, space is 5 wide and tab 20.
         if (code == 32) return (data[6] & 255) / 2;
         if (code == 9) return (data[6] & 255) * 2;
         if (code < 32) return 0;
         Bitmap glyph = glyph(code, 2);
         return glyph != null ? glyph.getWidth() - 1 + spacing : 0;
      }

      private SystemFont systemFont() {
         if (systemFont == null) systemFont = new SystemFont(height, spacing, wide);
         return systemFont;
      }

      int measure(String text) {
         // Text is passed through PortText.text and NFC normalization, so equal strings share
         // cache entries.
         return measureLiteral203(Normalizer.normalize(PortText.text(text), Normalizer.Form.NFC));
      }

      /**
       * Caches the sum of code-point advances under the text and row 0, weighted by the string
       * length.
       */
      private int measureLiteral203(String normalized) {
         prepareTextCaches165();
         Integer cached = widths165.get(normalized, 0);
         if (cached != null) return cached;
         int width = 0;
         for (int offset = 0; offset < normalized.length();) {
            int codePoint = normalized.codePointAt(offset);
            width += advance(codePoint);
            offset += Character.charCount(codePoint);
         }
         return widths165.put(normalized, 0, width, normalized.length()).intValue();
      }

      List<String> lines(String text, int width) {
         // Carriage returns are removed so "\r\n" breaks like "\n".
         String prepared = Normalizer.normalize(PortText.text(text), Normalizer.Form.NFC).replace("\r", "");
         return wrap203(prepared, width, false);
      }

      /**
       * Wraps at BreakIterator line-break opportunities within width; a width of 0 or less never
       * wraps. Literal wraps skip PortText processing on each token.
       */
      List<String> wrap203(String normalized, int width, boolean literal) {
         prepareTextCaches165();
         int rowWidth = Math.max(0, width);
         // Bitwise-not gives literal wraps their own cache keys: width 200 becomes -201, and 0
         // becomes -1.
         if (literal) rowWidth = ~rowWidth;
         List<String> cached = wraps165.get(normalized, rowWidth);
         if (cached != null) return cached;
         List<String> result = new ArrayList<>();
         // The -1 limit keeps trailing empty lines: "a\n" yields "a" and "".
         for (String source : normalized.split("\n", -1)) {
            int theoreticalWidth = 0;
            StringBuilder line = new StringBuilder();
            BreakIterator words = BreakIterator.getLineInstance(Locale.ROOT);
            words.setText(source);
            for (int start = words.first(), end = words.next(); end != -1;
               start = end, end = words.next()) {
               String token = source.substring(start, end);
               int tokenWidth = literal ?
                  measureLiteral203(token) : measure(token);
               // A token that would overflow starts a new row unless the row is still empty;
               // trailing spaces of the finished row are dropped.
               if (width > 0 && theoreticalWidth > 0
                  && theoreticalWidth + tokenWidth > width) {
                  result.add(line.toString().replaceAll(" +$", ""));
                  line.setLength(0);
                  theoreticalWidth = 0;
               }
               if (width > 0 && tokenWidth > width) {
                  // A token wider than the line is hard-split into complete code points.
                  for (int at = 0; at < token.length();) {
                     int codePoint = token.codePointAt(at);
                     int charWidth = advance(codePoint);
                     at += Character.charCount(codePoint);
                     // Code points move to a new row when they would overflow; this row is not
                     // trimmed.
                     if (theoreticalWidth > 0 && theoreticalWidth
                        + charWidth > width) {
                        result.add(line.toString());
                        line.setLength(0); theoreticalWidth = 0;
                     }
                     line.appendCodePoint(codePoint);
                     theoreticalWidth += charWidth;
                  }
               } else { line.append(token);
                  theoreticalWidth += tokenWidth; }
            }
            result.add(line.toString().replaceAll(" +$", ""));
         }
         // Cache weight is the input length plus the characters of all rows.
         int size = normalized.length();
         for (String value : result) size += value.length();
         return wraps165.put(normalized, rowWidth, Collections.unmodifiableList(result), size);
      }

      /**
       * Draws wrapped, aligned text and returns the y just below the last row.
       */
      float draw(Canvas canvas, String text, float x, float y, int width, int align,
         int colorIndex, int lineGap) {
         return drawStyled203(canvas, text, x, y, width, align,
            colorIndex, lineGap, null);
      }

      /**
       * With scriptForText, the text is wrapped literally, and each glyph's font is chosen from
       * its character offset in the original text.
       */
      float drawStyled203(Canvas canvas, String text, float x, float y, int width,
         int align, int colorIndex, int lineGap,
         IntFunction<Font> scriptForText) {
         RemasteredFont remastered = presentationFont;
         // Remastered non-game fonts lift colours 3–5 by one pixel.
         float retailLift = remastered != null && remastered.enabled() && !game
            && colorIndex >= 3 && colorIndex <= 5 ? 1 : 0;
         int at = 0;
         for (String line : scriptForText == null
            ? lines(text, width) : wrap203(text, width, true)) {
            // Each row is located in the original text, searching after the previous row; -1
            // disables the per-character font lookup for that row.
            int start = scriptForText == null ? 0 : text.indexOf(line, at);
            if (start >= 0) at = start + line.length();
            int remaining = scriptForText == null ? measure(line) : measureLiteral203(line);
            // Align 1 centres, 2 right-aligns, anything else is left-aligned; remaining is the
            // row's unpainted width.
            float pointerX = x + (align == 1 ? (width - remaining) / 2f
               : align == 2 ? width - remaining : 0);
            boolean hide = false;
            boolean shade = false;
            int primaryColorIndex = colorIndex;
            int lateralColorIndex = colorIndex;
            for (int i = 0; i < line.length();) {
               int code = line.codePointAt(i);
               i += Character.charCount(code);
               int advance = advance(code);
               remaining -= advance;
               if (code < 32) {
                  if ((code == 18 || code == 19) && width > 0) {
                     // 18 right-aligns, 19 centres the rest of the line.
                     float offset = x + width - pointerX - remaining;
                     if (code != 18) offset = (int) Math.floor(offset / 2);
                     pointerX += offset;
                  } else if (code == 9) {
                     pointerX += advance;
                  } else if (code == 11 || code == 12 || code == 20) {
                     // Hidden codes suppress drawing for the rest of the row, while advances still
                     // move the pointer.
                     hide = true;
                  } else if(code==1&&!shade){
                     int swap=primaryColorIndex;primaryColorIndex=lateralColorIndex;
                     lateralColorIndex=swap;
                  } else if (code != 1 && code != 13 && code != 18
                     && code != 19 && code != 26 && !shade) {
                     // Any other control code selects a color; 5 locks further changes.
                     lateralColorIndex = primaryColorIndex;
                     if (code == 5) shade = true;
                     primaryColorIndex = code;
                  }
                  continue;
               }
               // i has already moved past the code point, so its offset is start + i minus its
               // char count.
               Font scriptFont = scriptForText == null || start < 0 ? null
                  : scriptForText.apply(start + i - Character.charCount(code));
               Font glyphFont = scriptFont == null ? this : scriptFont;
               Bitmap glyph = glyphFont.glyph(code, primaryColorIndex);
               if (glyph != null && !hide) {
                  RemasteredFont current = presentationFont;
                  // HD glyphs with a replacement are drawn with the filtered outline paint; all
                  // others use PIXELS.
                  boolean hdGlyph = current != null && current.enabled()
                     && RemasteredArt.replacement(glyph) != null;
                  RemasteredArt.draw(canvas, glyph, pointerX, y + retailLift,
                     hdGlyph ? OUTLINE_PIXELS137 : PIXELS);
               }
               pointerX += advance;
            }
            // A positive gap is at least height+1: height 10 with gap 8 advances 11; otherwise
            // rows advance by the height.
            y += lineGap > 0 ? Math.max(lineGap, height + 1) : height;
         }
         return y;
      }
   }

   // Android system-font replacement for missing original fonts, shaded with the font's ramp.
   private final static class SystemFont {
      /**
       * White, anti-aliased ink, so each mask's alpha channel is its coverage.
       */
      final int height, spacing, baseline; final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
      /**
       * LRU cache of up to 1024 masks keyed by code point.
       */
      final Map<Integer,Mask> masks=new LinkedHashMap<Integer,Mask>(128,0.75f,true){
         @Override protected boolean removeEldestEntry(Map.Entry<Integer,Mask> eldest){return size()>1024;}};
      SystemFont(int height, int spacing, boolean wide) {
         this.height = height; this.spacing = spacing;
         // Bold from height 14 up; wide fonts are stretched horizontally by 15 %.
         ink.setTypeface(Typeface.create("sans-serif", height >= 14 ? Typeface.BOLD : Typeface.NORMAL));
         ink.setTextScaleX(wide ? 1.15f : 1);
         // Keep the glyph ink two pixels shorter than the row.
         ink.setTextSize(height); Rect bounds = new Rect();
         ink.getTextBounds("Hg", 0, 2, bounds);
         // Shrinks in proportion: at height 16 with "Hg" 18 pixels tall, the size becomes 16×14/18
         // ≈ 12.4.
         if (bounds.height() > height - 2) ink.setTextSize(height * (float) Math.max(1, height - 2) / bounds.height());
         ink.getTextBounds("Hg", 0, 2, bounds);
         // Vertical position that centres the sample ink in the row; -bounds.top is its ascent.
         baseline = Math.max(0, (height - 1 - bounds.height()) / 2) - bounds.top; ink.setColor(0xffffffff);
      }

      /**
       * Coverage mask of one code point, with its advance and bitmap width.
       */
      static final class Mask{int advance,width;int[] pixels;}
      Mask mask(int code){
         Mask cached=masks.get(code); if(cached!=null)return cached;
         // Invalid and surrogate code points render U+FFFD instead.
         String value = new String(Character.toChars(Character.isValidCodePoint(code)
            && (code < 0xd800 || code > 0xdfff) ? code : 0xfffd));
         Rect bounds = new Rect(); float percentSize=ink.getTextSize();
         ink.getTextBounds(value, 0, value.length(), bounds);
         // A single tall glyph is shrunk to height-1; the base size is restored at the end.
         if (bounds.height() > height - 1) {
            ink.setTextSize(percentSize * (float) Math.max(1, height - 1) / bounds.height());
            ink.getTextBounds(value, 0, value.length(), bounds);
         }
         // Shifts glyphs with a negative left bearing right so their ink is not clipped.
         int left = Math.max(0, -bounds.left);
         int width = Math.max(Math.round(ink.measureText(value)), bounds.right + left);
         // Advance is at least 1 and gets spacing except for space; the bitmap is at least as wide
         // as the advance and the ink plus one column.
         Mask mask=new Mask();mask.advance=Math.max(1,width+(code==32?0:spacing));mask.width=Math.max(mask.advance,width+1);
         Bitmap surface = Bitmap.createBitmap(mask.width, height, Bitmap.Config.ARGB_8888);
         // The baseline is clamped so the ink stays between the top and the last row.
         float draw = Math.max(-bounds.top,
            Math.min(baseline, height - 1 - bounds.bottom));
         new Canvas(surface).drawText(value, left, draw, ink);
         mask.pixels=new int[mask.width*height];
         surface.getPixels(mask.pixels,0,mask.width,0,0,mask.width,height);
         // Restoring the text size means every later mask starts from the base size.
         surface.recycle();ink.setTextSize(percentSize);masks.put(code,mask);return mask;
      }

      int advance(int code) { return mask(code).advance; }

      // colors[3] is the drop shadow; colors[0..2] shade the ink from top to bottom edges.
      Bitmap glyph(int code, int[] colors) {
         // Mask pixels are laid out at the mask width, so the stride equals the width.
         Mask source=mask(code); int width=source.width, stride=width;
         int[] fill=new int[width*height];
         // Shadow pass: each inked pixel is copied one pixel right and down at 3/4 alpha; the last
         // row and column are not copied.
         for(int y=0;y<height-1;y++)for(int x=0;x<width-1;x++){
            int alpha=source.pixels[y*stride+x]>>>24;
            if(alpha!=0)fill[(y+1)*width+x+1]=(alpha*3/4<<24)|(colors[3]&0xffffff);
         }
         // Ink overwrites the shadow. On fonts 12+ high, a pixel whose pixel above is dense (alpha
         // ≥ 96) uses colour 2 when the pixel below is faint and colour 1 otherwise; all other ink
         // uses colour 0.
         for(int y=0;y<height;y++)for(int x=0;x<width;x++){
            int at=y*stride+x; int alpha=source.pixels[at]>>>24; if(alpha==0)continue;
            int above=y==0?0:source.pixels[(y-1)*stride+x]>>>24, below=y==height-1?0
               :source.pixels[(y+1)*stride+x]>>>24;
            fill[at]=(alpha<<24)|(colors[height>=12&&above>=96?(below<96?2:1):0]&0xffffff);
         }
         return Bitmap.createBitmap(fill,width,height,Bitmap.Config.ARGB_8888);
      }
   }

   /**
    * Font data, negative font results and diagnostics survive this call.
    */
   void clearImages() { images.clear(); bytes.clear(); }

   /**
    * Tries every source in SOURCES order and returns the first successful decode; empty data
    * counts as missing and a decoder exception as rejected. After all sources fail it throws
    * IllegalArgumentException.
    */
   private <T> T decode(String path, Decoder<T> decoder) {
      String shortPath = normal(path);
      for (int source : SOURCES) {
         try {
            byte[] data;
            // try-with-resources closes the timing spans even when reading or decoding throws.
            try (LaunchTiming205.Span read = LaunchTiming205.span(
               "Classic interface assets", "Read MPQ members")) {
               data=NativeBridge.asset(source,shortPath);
            }
            if (data == null || data.length == 0) {
               LaunchTiming205.count("Classic interface assets",
                  "Missing member probes", 1);
               continue;
            }
            LaunchTiming205.count("Classic interface assets",
               "Unpacked member bytes", data.length);
            T result;
            try (LaunchTiming205.Span parse = LaunchTiming205.span(
               "Classic interface assets", "Parse or decode members")) {
               result=decoder.decode(source,data);
            }
            // New keys stop after 96 entries; existing keys still get the latest source.
            if (selected.size() < 96 || selected.containsKey(shortPath)) {
               selected.put(shortPath,SOURCE_NAMES[source]+" ("+data.length+" bytes)");
            }
            missing.remove(shortPath);
            return result;
         } catch (RuntimeException exception) {
            // A failing source is recorded and the remaining sources are still tried.
            LaunchTiming205.count("Classic interface assets",
               "Rejected member probes", 1);
            String key=SOURCE_NAMES[source]+": "+shortPath;
            // Only the first 16 distinct rejections are recorded, each with its exception class
            // and message.
            if (rejected.size() < 16 || rejected.containsKey(key)) {
               rejected.put(key,exception.getClass().getSimpleName()+": "
                  +exception.getMessage());
            }
         }
      }
      // Missing paths are recorded up to 48 entries.
      if(missing.size()<48)missing.add(shortPath);
      throw new IllegalArgumentException("Missing or unreadable asset: " + shortPath);
   }

   /**
    * Plain-text report of font choices, loaded assets, missing paths and rejections.
    */
   String diagnostics() {
      StringBuilder value=new StringBuilder("Font choices:\n");
      for(Map.Entry<String,String> entry:fontStatus.entrySet())
         value.append("font").append(entry.getKey()).append(": ")
            .append(entry.getValue()).append('\n');
      value.append("Loaded assets:\n");
      for(Map.Entry<String,String> entry:selected.entrySet())
         value.append(entry.getKey()).append(" <- ").append(entry.getValue()).append('\n');
      value.append("Missing/unreadable candidates (another path may have loaded):\n");
      for(String path:missing)value.append(path).append('\n');
      value.append("Rejected candidates:\n");
      for(Map.Entry<String,String> entry:rejected.entrySet())
         value.append(entry.getKey()).append(" — ").append(entry.getValue()).append('\n');
      return value.toString();
   }

   /**
    * Throws when no source holds a valid dialog with this name.
    */
   Dialog dialog(String name) { return decode("rez/" + name + ".bin", (s, b) -> new Dialog(b)); }

   byte[] read(String path) {
      // Members under 1 MiB are cached by normalized path.
      String shortPath = normal(path);
      // Only non-null arrays are stored, so a hit is always real data.
      if (bytes.containsKey(shortPath)) return bytes.get(shortPath);
      byte[] value;
      try {
         value = decode(shortPath, (source, data) -> data);
      } catch(IllegalArgumentException missing){return null;}
      // Every successful read is reported to RemasteredArt, including members too large to cache.
      RemasteredArt.groupSource(shortPath,value);
      if(value!=null&&value.length<(1<<20))bytes.put(shortPath,value);
      return value;
   }

   /**
    * Palettes are decoded on every call without caching.
    */
   int[] pcxPalette(String path) { return decode(path, (s, b) -> PCX.readPalette(b)); }

   PCX pcx(String path, boolean menu, int highlight) {
      // The key includes the conversion options because they change the resulting bitmap.
      String key=path+":"+menu+":"+highlight;
      if(images.containsKey(key))return images.get(key);
      PCX decoded=decode(path,(source,data)->new PCX(data,menu,highlight));
      // RemasteredArt sees each newly decoded image before it is cached; a failed decode throws
      // and caches nothing.
      RemasteredArt.pcx(path,decoded);
      images.put(key,decoded);
      return decoded;
   }

   // Prefers the original font, then the nearest original size scaled, then a system font.
   Font font(String height, PCX tint, int[] palette, int spacing) {
      // "16x" parses as 16; the "x" suffix only marks the wide variant.
      int size=Integer.parseInt(height.replace("x", ""));
      Font base = originalFont(height, tint, palette, spacing);
      if (base != null) {
         fontStatus.put(height,"ORIGINAL: font"+height+".fnt; "+fontSource(height));
         return base;
      }
      // Candidates are sorted by distance: for "14", 16 (0.134) comes before 12 (0.154) and "16x"
      // (0.184).
      List<String> candidates = new ArrayList<>(Arrays.asList(
         "8", "10", "12", "14", "16", "16x", "32", "50"));
      candidates.remove(height);
      Collections.sort(candidates, (left, right) -> Double.compare(
         fontDistance(left, height), fontDistance(right, height)));
      for (String candidate : candidates) {
         Font substitute = originalFont(candidate, tint, palette, spacing);
         if (substitute != null) {
            fontStatus.put(height,"ORIGINAL SUBSTITUTE: font"+candidate
               +".fnt scaled to "+size+" px; "+fontSource(candidate));
            return new Font(substitute, size, spacing);
         }
      }
      // The final fallback uses the requested size, its wide flag and the tint palette through
      // SystemFont.
      fontStatus.put(height,"STYLED SYSTEM FALLBACK: Android sans-serif "
         +(size >= 14 ? "bold" : "regular")+(height.endsWith("x") ? ", wide buttons" : "")
         +", menu palette shading; no usable original font in either path at any supported size");
      return new Font(null, tint, palette, spacing, size, height.endsWith("x"));
   }

   /**
    * Log size ratio, so 8→16 and 16→32 are equally far, plus 0.05 when only one of them is the
    * wide variant.
    */
   private static double fontDistance(String left, String right) {
      int leftSize = Integer.parseInt(left.replace("x", ""));
      int rightSize = Integer.parseInt(right.replace("x", ""));
      return Math.abs(Math.log((double) leftSize / rightSize)) + (left.endsWith("x") == right.endsWith("x") ? 0 : 0.05);
   }

   /**
    * Reports the first directory whose font path was loaded, with its encoding note.
    */
   private String fontSource(String height) {
      for (String prefix : new String[]{"files/font/", "font/"}) {
         String path=prefix+"font"+height+".fnt";
         if(selected.containsKey(path))
            return path+" <- "+selected.get(path)+"; "+fontEncodings.get(height);
      }
      return "validated original font";
   }

   /**
    * Negative cache first, then cached bytes, then both directories; the order depends on
    * GameLanguage.russianData. The first font that validates is cached by height.
    */
   private Font originalFont(String height, PCX tint, int[] palette, int spacing) {
      if(unavailableFonts.contains(height))return null;
      int size=Integer.parseInt(height.replace("x", ""));
      byte[] plain = fonts.get(height);
      if (plain != null) return new Font(plain, tint, palette, spacing, size, height.endsWith("x"));
      String[] paths = GameLanguage.russianData
         ? new String[]{"font/", "files/font/"} : new String[]{"files/font/", "font/"};
      for (String path : paths) {
         try {
            // The Font is built inside the decoder, so a file failing validation counts as a
            // rejected source and the next source or directory is tried.
            Font result = decode(path + "font" + height + ".fnt", (source, data) -> {
               byte[] value=fontBytes(source,data);
               Font font = new Font(value, tint, palette, spacing, size,
                  height.endsWith("x"));
               fontEncodings.put(height,value==data?"plain FONT"
                  :"installed font decrypted; checksum verified");
               return font;
            });
            fonts.put(height, result.data);
            return result;
         } catch (RuntimeException ignored) {}
      }
      // After every path fails, the height is not probed again by this instance.
      unavailableFonts.add(height);
      return null;
   }

   /**
    * Plain data is returned as the same array, which originalFont uses to label the encoding.
    * Wrapped data needs key metadata read from the font's own source or source 0.
    */
   private byte[] fontBytes(int primarySource,byte[] data){
      if(ClassicFontCipher.isPlain(data))return data;
      if(!ClassicFontCipher.isWrapped(data))throw new IllegalArgumentException("Unsupported font data; original file exists");
      IllegalArgumentException language=new IllegalArgumentException(
         "Encrypted font: installation metadata unavailable");
      // Source 2 tries {2, 0}; source 0 tries only itself. A source without metadata is skipped.
      for(int source:primarySource==0?new int[]{0}:new int[]{primarySource,0}){
         byte[] key=null;
         try{
            byte[] gid=NativeBridge.asset(source,"font/font.gid");
            if(gid==null)continue;
            key=gid.clone();
            // A failed decode replaces the reported error and the next source is tried.
            return ClassicFontCipher.decodeFont(data,key);
         }catch(RuntimeException ignored){
            language=new IllegalArgumentException("Encrypted font: installed metadata"
               +" or font checksum could not be validated");
         }finally{
            // The copied key is wiped after every attempt.
            if(key!=null)Arrays.fill(key,(byte)0);
         }
      }
      // Throws the last recorded error when no source yielded a valid key.
      throw language;
   }
}
