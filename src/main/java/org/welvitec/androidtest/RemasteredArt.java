/*
 * Replaces low-resolution game bitmaps with higher-resolution textures read from a configured
 * directory of DDS files and DDS frame groups, and draws them in place of the originals. Loaders
 * register an original bitmap with its replacement (PCX images, group frames, panel canvases,
 * composed consoles, recolored wireframes), and the draw methods look that replacement up and
 * scale it into the original's logical rectangle. Textures are decoded on demand by texture(),
 * kept in an access-ordered cache bounded by cacheLimit bytes, and failed lookups are remembered
 * so they are not retried. configure() and clearMemory() bump a revision counter and drop all
 * derived state, so callers can tell that the art changed. Most maps are weak-keyed by bitmap, so
 * their entries disappear along with the bitmap.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

final class RemasteredArt {
  /**
   * Original bitmap to its replacement; wrapped as synchronized because the unsynchronized draw
   * methods read it alongside writers.
   */
  private static final Map<Bitmap, Bitmap> replacements = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Original background bitmap to the path of its uncropped texture, recorded by pcx() so wide
   * views can show the full image.
   */
  private static final Map<Bitmap, String> backdrops = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Access-ordered (third argument true), so iteration starts at the least recently used entry and
   * eviction always removes the first one; keyed by "path:frame" and guarded by the class monitor.
   */
  private static final LinkedHashMap<String, Bitmap> textures = new LinkedHashMap<>(32, .75f, true);
  /**
   * Cache keys whose file was absent or unreadable; texture() returns null for them until a trim
   * or reset clears the set.
   */
  private static final Set<String> missing = new HashSet<>();
  /**
   * Per group path, the frame index as flat pairs: data offset at 2*i and byte length at 2*i+1.
   */
  private static final Map<String, long[]> groups = new HashMap<>();
  /**
   * Keyed by array identity, because arrays inherit identity equality; maps a loaded group's bytes
   * to its HD group path.
   */
  private static final Map<byte[], String> groupSources = new WeakHashMap<>();
  private static final Map<Bitmap, WireState> wireStates = new WeakHashMap<>();
  private static volatile File root;
  /**
   * The default limit is 48 << 20 = 50,331,648 bytes; the revision only ever increases.
   */
  private static volatile long cacheLimit = 48 << 20, artRevision165;
  private static volatile boolean carbot141;
  /**
   * Byte total and statistics counters, updated only inside synchronized methods.
   */
  private static long textureBytes, cacheHits136, cacheMisses136, cacheEvictions136;
  /**
   * When set, texture() redirects console paths to this skin's folder and console137 takes crop
   * and video geometry from it instead of the built-in tables.
   */
  static ConsoleSkin211 consoleSkin;

  /**
   * Increases whenever configure() switches directories or clearMemory() runs; callers can compare
   * it to notice that previously built art is stale.
   */
  static long revision165() { return artRevision165; }

  /**
   * Forces the next wire() call for this bitmap to compare pixels again even when its generation
   * id has not changed.
   */
  static void dirtyWire165(Bitmap bitmap) {
    var state = wireStates.get(bitmap);
    if (state != null) state.dirty = true;
  }

  /**
   * Remembers what wire() last rendered for a bitmap, so an unchanged frame can skip decoding and
   * recoloring.
   */
  private static final class WireState {
    final int id;
    int generation;
    final String kind;
    final byte[] grp;
    final int[] pixels, scratch;
    boolean dirty;
    Rect cargoBounds;
    WireState(int id, String kind, byte[] grp, int[] pixels, int generation) {
      this.id = id;
      this.kind = kind;
      this.grp = grp;
      this.pixels = pixels;
      this.generation = generation;
      // Same length as pixels so wire() can read the current bitmap into it and compare the two
      // arrays without allocating.
      scratch = new int[pixels.length];
    }
  }
  /**
   * Order of the returned values: cached bytes, limit, entry count, hits, misses, evictions.
   */
  static synchronized long[] memoryStats136() {
    return new long[] {textureBytes, cacheLimit, textures.size(), cacheHits136, cacheMisses136, cacheEvictions136};
  }
  /**
   * Negative limits become zero; least recently used textures are evicted until the total fits,
   * and a zero limit also wipes everything through clearMemory(), which bumps the revision.
   */
  static synchronized void setMemoryLimit(long bytes) {
    cacheLimit = Math.max(0, bytes);
    while (!textures.isEmpty() && textureBytes > cacheLimit) {
      var eldest = textures.entrySet().iterator().next();
      textureBytes -= eldest.getValue().getAllocationByteCount();
      textures.remove(eldest.getKey());
      cacheEvictions136++;
    }
    if (cacheLimit == 0) clearMemory();
  }
  /**
   * Frees decoded textures, group indexes and negative lookups but keeps registered replacements,
   * backdrops and wire states, and leaves the revision unchanged, so existing replacements keep
   * drawing.
   */
  static synchronized void trimMemory() {
    textures.clear();
    groups.clear();
    missing.clear();
    textureBytes = 0;
  }
  /**
   * Full reset: every map is emptied and the revision bumped, so all replacements and cached wire
   * renders must be rebuilt.
   */
  static synchronized void clearMemory() {
    artRevision165++;
    textures.clear();
    groups.clear();
    groupSources.clear();
    missing.clear();
    replacements.clear();
    backdrops.clear();
    wireStates.clear();
    textureBytes = 0;
  }
  /**
   * Setting the same directory again is a no-op; any other value, including null, resets
   * everything as clearMemory() does and re-detects the render-directory type.
   */
  static synchronized void configure(File next) {
    if (Objects.equals(root, next)) return;
    root = next;
    artRevision165++;
    carbot141 = CarbotPack141.isRenderDirectory(next);
    textures.clear();
    groups.clear();
    groupSources.clear();
    missing.clear();
    replacements.clear();
    backdrops.clear();
    wireStates.clear();
    textureBytes = 0;
  }
  static boolean enabled() { return root != null && cacheLimit > 0; }
  static File directory() { return root; }
  static boolean carbot141() { return enabled() && carbot141; }
  /**
   * Normalizes separators and case (for example "Glue\\Title.PCX" becomes "glue/title.pcx"),
   * rejects absolute, drive-qualified and NUL-containing paths, and returns null unless the result
   * names an existing regular file.
   */
  static File file(String path) {
    if (root == null || cacheLimit == 0 || path == null) return null;
    var normal = path.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
    if (normal.startsWith("/") || normal.contains(":") || normal.indexOf('\0') >= 0) return null;
    // Any "." or ".." segment rejects the whole path, so "a/../b" yields null.
    for (var part : normal.split("/")) if (part.equals("..") || part.equals(".")) return null;
    // Video paths are first offered to GameLocales149.mediaFile; when it returns null the lookup
    // falls through to the directory.
    if (normal.startsWith("hd2/smk/") || normal.startsWith("smk/")) {
      var media = GameLocales149.mediaFile(normal);
      if (media != null) return media;
    }
    var candidate = new File(root, normal);
    return candidate.isFile() ? candidate : null;
  }

  /**
   * Does nothing when either argument is null, so an existing replacement survives a failed
   * composition such as console137 returning null.
   */
  static void register(Bitmap original, Bitmap hd) {
    if (original != null && hd != null) replacements.put(original, hd);
  }

  static Bitmap replacement(Bitmap original) { return replacements.get(original); }

  /**
   * A replacement is stretched into the original's width by height at (x, y), so a 2x texture
   * appears at the original logical size.
   */
  static void draw(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
    if (bitmap == null) return;
    var hd = replacements.get(bitmap);
    if (hd == null) canvas.drawBitmap(bitmap, x, y, paint);
    else canvas.drawBitmap(hd, null, new RectF(x, y, x + bitmap.getWidth(), y + bitmap.getHeight()), paint);
  }

  /**
   * The source rectangle is rescaled per axis by the size ratio: with a 64-wide original and a
   * 128-wide replacement, source.left 10 becomes 20.
   */
  static void draw(Canvas canvas, Bitmap bitmap, Rect source, RectF target, Paint paint) {
    if (bitmap == null) return;
    var hd = replacements.get(bitmap);
    if (hd == null) canvas.drawBitmap(bitmap, source, target, paint);
    else canvas.drawBitmap(hd, source == null ? null : new Rect(
        Math.round(source.left * (float) hd.getWidth() / bitmap.getWidth()),
        Math.round(source.top * (float) hd.getHeight() / bitmap.getHeight()),
        Math.round(source.right * (float) hd.getWidth() / bitmap.getWidth()),
        Math.round(source.bottom * (float) hd.getHeight() / bitmap.getHeight())), target, paint);
  }

  // Returns the uncropped backdrop texture when one was recorded for the bitmap.
  static Bitmap fullBackdrop137(Bitmap original) {
    // Falls back to the registered replacement, and then to the original itself, so the result is
    // null only when the original is null.
    var path = backdrops.get(original);
    var cover = path == null ? null : texture(path, -1);
    if (cover != null) return cover;
    var hd = replacements.get(original);
    return hd == null ? original : hd;
  }

  // Wider views draw the uncropped backdrop, scaled to the bitmap height and centered.
  static void drawBackdrop(Canvas canvas, Bitmap bitmap, float width, Paint paint) {
    // The uncropped backdrop is used only when the view is wider than 640 and pcx() recorded one.
    var path = width > 640f ? backdrops.get(bitmap) : null;
    var cover = path == null ? null : texture(path, -1);
    if (cover == null) {
      draw(canvas, bitmap, 0f, 0f, paint);
      return;
    }
    // Width that keeps the texture's aspect at the bitmap's height; a 1920x1080 cover at height
    // 480 gives 853.33 and left -106.67, extending past both edges of the 640-wide area.
    var logicalW = bitmap.getHeight() * (float)cover.getWidth() / cover.getHeight();
    var left = (640f - logicalW) / 2f;
    canvas.drawBitmap(cover, null, new RectF(left, 0f, left + logicalW, bitmap.getHeight()), paint);
  }

  /**
   * Without a replacement the original is stretched to 640 by height; with one, it is fitted
   * inside width by height keeping its aspect and centered on the 640-wide area: 1280x960 into
   * 854x480 gives scale 0.5, a 640x480 rectangle at left 0.
   */
  static void drawTitle(Canvas canvas, Bitmap bitmap, float width, float height, Paint paint) {
    var hd = replacements.get(bitmap);
    if (hd == null) { draw(canvas, bitmap, null, new RectF(0f, 0f, 640f, height), paint); return; }
    var scale = Math.min(width / hd.getWidth(), height / hd.getHeight());
    var drawWidth = hd.getWidth() * scale;
    var drawHeight = hd.getHeight() * scale;
    canvas.drawBitmap(hd, null, new RectF(
        (640 - drawWidth) / 2f, (height - drawHeight) / 2f,
        (640 + drawWidth) / 2f, (height + drawHeight) / 2f), paint);
  }

  /**
   * Draws the replacement at half its pixel size, matching 2x assets to logical units; flipping
   * only moves it so its right edge meets x + viewWidth and does not mirror it. Returns false so
   * the caller can draw the original.
   */
  static boolean drawMenuPanel(Canvas canvas, Bitmap original, float x, float y,
      float viewWidth, boolean flipHorizontally, Paint paint) {
    var hd = replacements.get(original);
    if (hd == null) return false;
    var width = hd.getWidth() / 2f;
    var height = hd.getHeight() / 2f;
    var left = flipHorizontally ? x + viewWidth - width : x;
    canvas.drawBitmap(hd, null, new RectF(left, y, left + width, y + height), paint);
    return true;
  }

  /**
   * Maps a loaded PCX to an HD texture path and registers the texture as the image's replacement;
   * font, icon, effect and wireframe images are skipped.
   */
  static void pcx(String path, NativeArt.PCX pcx) {
    if (!enabled()) return;
    var normal = NativeArt.normal(path);
    if (normal.contains("tfont") || normal.contains("ticon") || normal.contains("teffect")
        || normal.contains("twire")) return;
    var name = normal.replaceFirst("\\.pcx$", ".dds");
    var key = "hd2/" + name;
    // Console overlays move into a per-race folder chosen by the letter after "game/":
    // "game/tconover.pcx" becomes "hd2/game/consoles/terran/conover.dds".
    if (normal.matches("game/[ztp](conover|pbrempt|pbrfull)\\.pcx"))
      key = "hd2/game/consoles/" + (normal.charAt(5) == 'z' ? "zerg" : normal.charAt(5) == 't'
          ? "terran" : "protoss") + "/" + normal.substring(6).replace(".pcx", ".dds");
    var texture = texture(key, -1);
    if (texture == null) return;
    // For backgrounds the uncropped path is recorded, then the center is cropped to the PCX
    // aspect: a 640x480 image and a 2560x1440 texture give width round(1440*640/480) = 1920, cut
    // from x 320.
    if (normal.endsWith("/backgnd.pcx") || normal.matches("glue/pal[tzp][abc]x?/[^/]+\\.pcx")) {
      backdrops.put(pcx.image, key);
      var width = Math.round(texture.getHeight() * (float)pcx.width / pcx.height);
      if (width > 0 && width < texture.getWidth())
        texture = Bitmap.createBitmap(texture, (texture.getWidth() - width) / 2, 0,
            width, texture.getHeight());
    }
    register(pcx.image, texture);
  }

  // Composes a double-resolution console from the left, center and right bands
  // and copies the portrait video rim from the overlay texture.
  static Bitmap console137(int width, int race, boolean widescreen139) {
    // Race indexes 0, 1 and 2 select zerg, terran and protoss; anything outside that, a width
    // below 640, or disabled art returns null.
    if (!enabled() || width < 640 || race < 0 || race > 2) return null;
    var skin = consoleSkin;
    var legacyCarbot = skin == null && carbot141();
    var directory = "hd2/game/consoles/" + new String[] {"zerg", "terran", "protoss"}[race] + "/";
    var left = texture(directory + "console_left.dds", -1);
    var center = texture(directory + "console_center.dds", -1);
    var right = texture(directory + "console_right.dds", -1);
    var rim = texture(directory + "conover.dds", -1);
    if (left == null || center == null || right == null || rim == null) return null;
    // Without a skin, accept only the known rim geometries.
    if (skin == null
        && (rim.getWidth() != (legacyCarbot && race == 1 ? 136 : 128)
            || rim.getHeight() != (legacyCarbot ? 144 : 128))) {
      // An unexpected rim size means the fixed offsets below would not line up, so nothing is
      // composed.
      return null;
    }
    // The left band is drawn from column leftSource onward and the right band's first rightSource
    // + 472 columns are kept; these offsets differ by race and layout, and a skin supplies its
    // own.
    var leftSource = skin != null ? 212 : legacyCarbot ? 210 : race == 2 ? 212 : 208;
    var rightSource = skin != null ? skin.rightCrop(right.getWidth())
        : legacyCarbot ? 456 : race == 0 ? 456 : race == 1 ? 468 : 442;
    // At least 432 columns of the left band must remain after cropping, and the right band must be
    // wide enough for its kept part.
    if (left.getWidth() < leftSource + 432) return null;
    var rightVisibleWidth = rightSource + 472;
    if (right.getWidth() < rightVisibleWidth) return null;
    // The output is double resolution: width*2 by 960. For width 854 the canvas is 1708 wide and
    // the slack is 428.
    var canvasWidth = width * 2;
    var horizontalSlack = (width - 640) * 2;
    var screenHeight = 960;
    var out = Bitmap.createBitmap(canvasWidth, screenHeight, Bitmap.Config.ARGB_8888);
    var canvas = new Canvas(out);
    var paint = new Paint(); paint.setFilterBitmap(true);
    var slice = 256;
    // Without widescreen the layout is centered in the slack; with widescreen it starts at 0 and
    // the center band absorbs the whole slack.
    var leftX = widescreen139 ? 0 : horizontalSlack / 2;
    var leftDrawX = leftX + 276;
    var centerWidth = center.getWidth() + (widescreen139 ? horizontalSlack : 0);
    // The default geometry uses only the top 256 rows of the center texture; legacy render
    // directories and skins use its full height.
    var centerHeight = !legacyCarbot && skin == null ? 256 : center.getHeight();
    var centerY = screenHeight - centerHeight;
    var leftEnd = left.getWidth() - leftSource;
    // Both end bands are bottom-aligned, the left one flush with the canvas's left edge and the
    // right one flush with its right edge.
    canvas.drawBitmap(left, new Rect(leftSource, 0, left.getWidth(), left.getHeight()),
        new RectF(0, screenHeight - left.getHeight(), leftEnd, screenHeight), paint);
    var rightVisibleX = canvasWidth - rightVisibleWidth;
    canvas.drawBitmap(right, new Rect(0, 0, rightVisibleWidth, right.getHeight()),
        new RectF(rightVisibleX, screenHeight - right.getHeight(),
            canvasWidth, screenHeight), paint);

    // Fill toward the middle with 256-pixel tiles taken from the inner band edges.
    var middle = centerWidth / 2 + leftDrawX;
    // Repeats the left band's last 256 columns rightward from leftEnd up to the middle; the final
    // tile is trimmed to fit, so with 300 pixels remaining the tiles are 256 and 44 wide.
    for (int x = leftEnd; x < middle; x += slice) {
      var tileWidth = Math.min(slice, middle - x);
      canvas.drawBitmap(left, new Rect(left.getWidth() - slice, 0, left.getWidth() - slice + tileWidth,
          left.getHeight()), new RectF(x, screenHeight - left.getHeight(), x + tileWidth, screenHeight), paint);
    }
    // Mirrors the left loop: tiles from the right band's first 256 columns step leftward from the
    // right band to the middle.
    for (int x = rightVisibleX; x > middle; x -= slice) {
      var tileWidth = Math.min(slice, x - middle);
      canvas.drawBitmap(right, new Rect(slice - tileWidth, 0, slice, right.getHeight()),
          new RectF(x - tileWidth, screenHeight - right.getHeight(), x, screenHeight), paint);
    }
    if (widescreen139 && horizontalSlack != 0) {
      // Stretch the center by repeating its interior an odd number of times,
      // mirroring every other copy.
      float start = leftX + 532;
      // start equals leftDrawX + 256, so this draws the center's first 256 columns unstretched as
      // the left cap.
      canvas.drawBitmap(center, new Rect(0, 0, 256, centerHeight),
          new RectF(leftDrawX, centerY, start, screenHeight), paint);
      float interiorWidth = centerWidth - 512;
      // Interior copies are sized near the texture's own interior width and forced odd, so the
      // first and last copies are unmirrored and meet the caps seamlessly. A 1280-wide center with
      // slack 428 gives interiorWidth = 1196, round(1196/768) = 2, raised to 3 copies of about
      // 398.67 pixels.
      int slices = Math.max(1, Math.round(interiorWidth / (center.getWidth() - 512)));
      if ((slices & 1) == 0) slices++;
      for (int i=0; i<slices; i++) {
        var dx0 = i * interiorWidth / slices + start;
        var dx1 = (i + 1) * interiorWidth / slices + start;
        canvas.save();
        // Translating by dx0 + dx1 and then scaling x by -1 maps x to dx0 + dx1 - x, mirroring the
        // copy within its own slot.
        if ((i & 1) != 0) { canvas.translate(dx0 + dx1, 0); canvas.scale(-1, 1); }
        canvas.drawBitmap(center, new Rect(256, 0, center.getWidth() - 256, centerHeight),
            new RectF(dx0, centerY, dx1, screenHeight), paint);
        canvas.restore();
      }
      var centerEnd = leftDrawX + centerWidth;
      canvas.drawBitmap(center, new Rect(center.getWidth() - 256, 0, center.getWidth(), centerHeight),
          new RectF(centerEnd - 256, centerY, centerEnd, screenHeight), paint);
    }
    else {
      // Draws the top centerHeight rows of the center texture into a centerWidth by centerHeight
      // rectangle.
      canvas.drawBitmap(center, new Rect(0, 0, center.getWidth(), centerHeight),
          new RectF(leftDrawX, centerY, leftDrawX + centerWidth, screenHeight), paint);
    }

    // The portrait window is shifted right by the full slack; the rim read subtracts that slack
    // again so the same rim region is used for every width.
    int videoLeft = (skin != null ? skin.videoLeft()
        : PortraitLayout134.videoLeft(race, legacyCarbot)) + horizontalSlack;
    int videoTop = skin != null ? skin.videoTop() : PortraitLayout134.videoTop(legacyCarbot);
    int videoHeight = PortraitLayout134.videoHeight(legacyCarbot), videoWidth = 112;
    int[] videoRim = new int[videoWidth * videoHeight];
    // Copies a 112-pixel-wide block of the rim straight into the output with setPixels, replacing
    // rather than blending whatever the bands drew there.
    rim.getPixels(videoRim, 0, videoWidth, videoLeft - horizontalSlack
        - (skin != null ? skin.rimLeft() : PortraitLayout134.rimLeft(race, legacyCarbot)),
        videoTop - (skin != null ? skin.rimTop() : 824), videoWidth, videoHeight);
    out.setPixels(videoRim, 0, videoWidth, videoLeft, videoTop, videoWidth, videoHeight);
    return out;
  }
  /**
   * Only a full 640x480 console image is replaced, with a 1280x960 composition at exactly twice
   * its size.
   */
  static void console(NativeArt.PCX pcx, int race) {
    if (pcx.width != 640 || pcx.height != 480) return;
    register(pcx.image, console137(640, race, false));
  }

  /**
   * Recolors an HD wireframe for a 32 or 64 pixel square frame of a group: the group's header
   * holds the frame count, and each frame has an 8-byte record after a 6-byte header giving x and
   * y offsets, width, height and a 4-byte row table offset. Every invalid case drops the
   * replacement so the original is drawn.
   */
  static void wire(Bitmap bitmap, byte[] grp, int id, String kind) {
    if (!enabled() || bitmap == null || grp == null || id < 0 || grp.length < 6
        || id >= u16(grp, 0)) { wireFallback192(bitmap);
      return; }
    var state = wireStates.get(bitmap);
    var generation = bitmap.getGenerationId();
    var cached = state != null && state.id == id && state.grp == grp && state.kind.equals(kind)
        && state.pixels.length == bitmap.getWidth() * bitmap.getHeight();
    // Skips all work when the same frame, kind and group array were rendered, the bitmap was not
    // marked dirty, its generation is unchanged and the replacement still exists.
    if (cached && !state.dirty && state.generation == generation && replacements.get(bitmap) != null) return;
    var cloaked = kind.equals("tranwire");
    if (!cloaked && !kind.equals("grpwire") && !kind.equals("wirefram")) {
      wireFallback192(bitmap); return;
    }
    var size = bitmap.getWidth();
    if ((size != 32 && size != 64) || bitmap.getHeight() != size) { wireFallback192(bitmap);
      return; }
    var entry = id * 8;
    if (entry + 14 > grp.length) { wireFallback192(bitmap);
      return; }
    var xOff = grp[entry + 6] & 255;
    var yOff = grp[entry + 7] & 255;
    var width = grp[entry + 8] & 255;
    var height = grp[entry + 9] & 255;
    var span = u32(grp, entry + 10);
    // The row table of two bytes per row must fit in the group, and the frame must lie inside the
    // bitmap.
    if (span + height * 2L > grp.length || xOff + width > size || yOff + height > size) {
      wireFallback192(bitmap); return;
    }
    var spanOffset = (int) span;
    // When cached, the state's scratch buffer is reused and, if rendering proceeds, becomes the
    // new state's pixel snapshot; the new state allocates its own scratch.
    var rgba = cached ? state.scratch : new int[size * size];
    bitmap.getPixels(rgba, 0, size, 0, 0, size, size);
    // The generation changed but the pixels did not, so the cached render is kept and only the
    // bookkeeping is refreshed.
    if (cached && Arrays.equals(state.pixels, rgba) && replacements.get(bitmap) != null) {
      state.generation = generation; state.dirty = false; return;
    }
    var hd = group("hd2/unit/wirefram/wirefram.dds.grp", id);
    if (hd == null) { wireFallback192(bitmap);
      return; }

    // Decode the frame's RLE rows, recording each pixel's palette index and
    // the color the engine drew for every index.
    var rgb = new int[size * size];
    var used = new int[256];
    try {
      for (int y=0; y<height; y++) {
        // Each row's start is a 16-bit offset relative to the row table itself.
        int cursor = u16(grp, spanOffset + y * 2) + spanOffset, x = 0;
        while (x < width) {
          if (cursor >= grp.length) { wireFallback192(bitmap);
            return; }
          // High bit set: skip control & 0x7f transparent pixels; bit 6 set: repeat the next byte
          // control & 0x3f times; otherwise copy control literal bytes. A zero count would never
          // advance, so it is rejected along with runs past the width.
          int control = grp[cursor++] & 255, count;
          boolean transparent = (control & 0x80) != 0;
          if (transparent) count = control & 0x7f;
          else if ((control & 0x40) != 0) count = control & 0x3f;
          else count = control;
          if (count == 0 || x + count > width) { wireFallback192(bitmap);
            return; }
          if (transparent) { x += count; continue; }
          int paletteIndex = -1;
          if ((control & 0x40) != 0) {
            if (cursor >= grp.length) { wireFallback192(bitmap);
              return; }
            paletteIndex = grp[cursor++] & 255;
          }
          for (int i=0; i<count; i++, x++) {
            if (paletteIndex < 0 && cursor >= grp.length) { wireFallback192(bitmap);
              return; }
            int index = paletteIndex >= 0 ? paletteIndex : grp[cursor++] & 255;
            int localIndex = (yOff + y) * size + xOff + x;
            rgb[localIndex] = index;
            int source = rgba[localIndex];
            // Records the color the engine drew for each palette index, taken from opaque pixels
            // only, so a value of 0 means the index never appeared.
            if (source >>> 24 != 0) used[index] = source;
          }
        }
      }
    }
    catch (IndexOutOfBoundsException e) { wireFallback192(bitmap); return; }

    int frameSize = hd.getWidth(), frameHeight = hd.getHeight();
    // The HD frame must be 128 high and 768 or 1024 wide, holding six or eight 128-pixel layers
    // side by side; only the first six are used below.
    if (frameHeight != 128 || (frameSize != 768 && frameSize != 1024)) {
      wireFallback192(bitmap); return;
    }
    var legacyCargo = false;
    // Indices 216-219 select the alternate relief palette range.
    for (var local : rgb) if (local>=216 && local<=219) { legacyCargo = true; break; }
    // A cloaked frame fails if any opaque pixel has index 0, whether it lies outside the decoded
    // frame or uses palette index 0.
    if (cloaked) for (int i=0; i<rgb.length; i++)
      if (rgb[i] == 0 && rgba[i] >>> 24 != 0) { wireFallback192(bitmap); return; }
    // The grpwire and tranwire kinds require all four relief indices to have been drawn; wirefram
    // accepts partial coverage.
    if (kind.equals("grpwire") || cloaked)
      for (int i=0; i<4; i++)
        if (used[(legacyCargo ? 216 : 208) + i] == 0) { wireFallback192(bitmap);
          return; }

    var source = new int[frameSize * frameHeight];
    hd.getPixels(source, 0, frameSize, 0, 0, frameSize, frameHeight);
    // An existing 128x128 replacement is reused and overwritten instead of being reallocated.
    var output = replacements.get(bitmap);
    if (output == null || output.getWidth() != 128 || output.getHeight() != 128)
      output = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    var dst = new int[128 * 128];
    int empty = legacyCargo ? 219 : 211;
    var relief = new int[] {legacyCargo ? 216 : 208, legacyCargo ? 217 : 209,
        legacyCargo ? 218 : 210, empty, 192, 193};
    // Tint each 128-pixel relief layer with the color drawn for its palette slot.
    for (int level=0; level<relief.length; level++) {
      int base = used[relief[level]];
      if (base == 0) continue;
      // Layer level occupies columns level*128 to level*128+127 of the frame; each layer is
      // skipped when its index was never drawn.
      for (int y=0; y<frameHeight; y++) for (int x=0; x<128; x++) {
        int s = source[y * frameSize + level * 128 + x];
        int alpha = s >>> 24;
        if (alpha == 0) continue;
        int gray = Math.max(s >>> 16 & 255, Math.max(s >>> 8 & 255, s & 255));
        // Brightness becomes alpha: source alpha 255 and gray 128 give (255*128+127)/255 = 128,
        // carrying the layer's drawn RGB.
        int combined = (alpha * gray + 127) / 255 << 24 | (base & 0x00ffffff);
        int index = y * 128 + x;
        // Layers are composited in order, so later relief levels cover earlier ones.
        dst[index] = over(dst[index], combined);
      }
    }
    var newState = new WireState(id, kind, grp, rgba, generation);
    if (cloaked) {
      // Cloaked renders keep their visible bounds for drawPassenger; a fully transparent result is
      // treated as a failure.
      newState.cargoBounds = visibleBounds(dst, 128);
      if (newState.cargoBounds.isEmpty()) { wireFallback192(bitmap); return; }
    }
    output.setPixels(dst, 0, 128, 0, 0, 128, 128);
    register(bitmap, output);
    wireStates.put(bitmap, newState);
  }

  /**
   * Bounding box of pixels with nonzero alpha; with none, left stays width and right 0, so the
   * returned Rect is empty.
   */
  private static Rect visibleBounds(int[] pixels, int width) {
    int left = width, top = pixels.length / width, right = 0, bottom = 0;
    for (int y=0; y<pixels.length / width; y++) for (int x=0; x<width; x++)
      if (pixels[y * width + x] >>> 24 != 0) {
        left = Math.min(left, x); right = Math.max(right, x + 1);
        top = Math.min(top, y); bottom = y + 1;
      }
    return new Rect(left, top, right, bottom);
  }
  /**
   * Fits a frame's content into inset: bounds come from the cloaked render, else from the group's
   * frame record clipped to the bitmap, else from scanning the bitmap into scratch, which must
   * hold at least width*height ints.
   */
  static void drawPassenger(Canvas canvas, Bitmap cached, byte[] grp, int id,
      RectF inset, boolean montage, int[] scratch, Paint paint) {
    var hd = replacement(cached);
    var content = wireStates.get(cached);
    // Cloaked bounds are in the replacement's pixels; every other source is in the original's.
    boolean replacementBounds = hd != null && content != null && content.cargoBounds != null;
    Rect content_bounds = replacementBounds
        ? content.cargoBounds
        : montage || grp == null || id < 0 || grp.length < 6 || id >= u16(grp, 0)
            || id * 8 + 14 > grp.length
        ? null : new Rect(grp[id * 8 + 6] & 255, grp[id * 8 + 7] & 255,
            Math.min(cached.getWidth(), (grp[id * 8 + 6] & 255) + (grp[id * 8 + 8] & 255)),
            Math.min(cached.getHeight(), (grp[id * 8 + 7] & 255) + (grp[id * 8 + 9] & 255)));
    if (content_bounds == null) {
      cached.getPixels(scratch, 0, cached.getWidth(), 0, 0,
          cached.getWidth(), cached.getHeight());
      content_bounds = visibleBounds(scratch, cached.getWidth());
    }
    int contentW = content_bounds.width(), contentH = content_bounds.height();
    if (contentW <= 0 || contentH <= 0) return;
    // Leaves 2 pixels on each side: content 20x30 in a 40x40 inset gives min(36/20, 36/30) = 1.2,
    // clamped to 1 without a replacement.
    float scale = Math.min((inset.width() - 4) / contentW, (inset.height() - 4) / contentH);
    // Without an HD replacement the sprite is never upscaled.
    if (hd == null) scale = Math.min(1f, scale);
    if (scale <= 0) return;
    float dw = contentW * scale, dh = contentH * scale;
    float dx = inset.centerX() - dw / 2, dy = inset.centerY() - dh / 2;
    // draw rescales bounds in the original's pixels to the replacement.
    if (replacementBounds) canvas.drawBitmap(hd, content_bounds,
        new RectF(dx, dy, dx + dw, dy + dh), paint);
    else draw(canvas, cached, content_bounds, new RectF(dx, dy, dx + dw, dy + dh), paint);
  }
  /**
   * Removing both entries makes draw() use the original and forces the next wire() call to redo
   * all checks.
   */
  private static void wireFallback192(Bitmap bitmap) {
    if (bitmap == null) return;
    replacements.remove(bitmap);
    wireStates.remove(bitmap);
  }
  /**
   * Source-over blend of non-premultiplied ARGB with rounding: source alpha 128 over opaque
   * destination gives 128 + (255*127+127)/255 = 255.
   */
  private static int over(int destination, int source) {
    int sa = source >>> 24, da = destination >>> 24, outAlpha = sa + (da * (255 - sa) + 127) / 255;
    if (outAlpha == 0) return 0;
    int result = outAlpha << 24;
    for (int shift : new int[] {16, 8, 0}) {
      int sc = source >>> shift & 255, dc = destination >>> shift & 255,
          value = (sc * sa * 255 + dc * da * (255 - sa) + 127 * outAlpha) / (255 * outAlpha);
      result |= value << shift;
    }
    return result;
  }
  /**
   * Maps group paths to HD group files: "dlgs/zerg.grp" becomes
   * "hd2/game/consoles/zerg/dlg.dds.grp", and "unit/cmdbtns/tcmdbtns.grp" uses the letter at index
   * 13 to choose terran. Recorded only when the file exists, keyed by this array instance.
   */
  static void groupSource(String path, byte[] grp) {
    if (!enabled() || grp == null) return;
    var normal = NativeArt.normal(path);
    var key = normal.startsWith("glue/") || normal.equals("game/icons.grp")
        ? "hd2/" + normal.replace(".grp", ".dds.grp")
        : normal.matches("dlgs/(zerg|terran|protoss)\\.grp")
            ? "hd2/game/consoles/" + normal.substring(5).replace(".grp", "/dlg.dds.grp")
            : normal.matches("unit/cmdbtns/[ztp]cmdbtns\\.grp") ? "hd2/game/consoles/"
                + (normal.charAt(13) == 'z' ? "zerg" : normal.charAt(13) == 't'
                    ? "terran" : "protoss") + "/cmdbtns.dds.grp" : null;
    if (key != null && file(key) != null) groupSources.put(grp, key);
  }

  /**
   * Registers the frame's texture as the original's replacement but returns the original, so
   * callers draw through draw() to pick it up.
   */
  static Bitmap groupBitmap(byte[] grp, int frame, Bitmap original) {
    var key = groupSources.get(grp);
    return key == null ? original : decorateGroup(original, key, frame, 0);
  }
  /**
   * When enabled, drawing goes into a registered 2x bitmap through a canvas scaled by 2, so
   * callers keep using original coordinates; finishPanel() must follow to update the original.
   */
  static Canvas panelCanvas(Bitmap original) {
    if (!enabled()) return new Canvas(original);
    var target = Bitmap.createBitmap(original.getWidth() * 2, original.getHeight() * 2, Bitmap.Config.ARGB_8888);
    register(original, target); var canvas = new Canvas(target); canvas.scale(2, 2); return canvas;
  }
  /**
   * Scales the high-resolution panel back down into the original with NativeArt.PIXELS, so code
   * reading the original sees the same content.
   */
  static void finishPanel(Bitmap original) {
    var hd = replacements.get(original); if (hd == null) return;
    new Canvas(original).drawBitmap(hd, null, new RectF(0, 0, original.getWidth(), original.getHeight()), NativeArt.PIXELS);
  }
  static Bitmap group(String path, int frame) { return texture(path, frame); }

  // A nonzero color tints a copy of the frame, scaled by its brightest opaque pixel.
  static Bitmap decorateGroup(Bitmap original, String path, int frame, int color) {
    // Tinting rescales brightness so the peak becomes 255, then multiplies each color channel
    // while keeping alpha: with peak 200, a pixel of gray 100 becomes 127, and red 255 yields 127.
    if (original == null) return null;
    var tint = group(path, frame);
    if (tint != null && color != 0) {
      int width = tint.getWidth(), height = tint.getHeight(), count = width * height;
      int[] pixels = new int[count]; tint.getPixels(pixels, 0, width, 0, 0, width, height);
      int peak = 1;
      // Only pixels with alpha above 128 set the peak, which starts at 1 so the division below
      // never divides by zero.
      for (var pixel : pixels) if (pixel >>> 24 > 128) {
        int gray = Math.max(pixel >>> 16 & 255, Math.max(pixel >>> 8 & 255, pixel & 255));
        peak = Math.max(peak, gray);
      }
      for (int i=0; i<pixels.length; i++) {
        int pixel = pixels[i];
        int gray = Math.min(255, Math.max(pixel >>> 16 & 255,
            Math.max(pixel >>> 8 & 255, pixel & 255)) * 255 / peak);
        pixels[i] = pixel & ~0xffffff
            | ((color >>> 16 & 255) * gray / 255) << 16
            | ((color >>> 8 & 255) * gray / 255) << 8
            | (color & 255) * gray / 255;
      }
      tint = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
    if (tint == null) return original;
    register(original, tint);
    return original;
  }

  /**
   * Returns a decoded texture for a whole file (frame -1) or one frame of a group, using the
   * cache, the negative set and the file lookup in that order.
   */
  private static synchronized Bitmap texture(String path, int frame) {
    if (!enabled() || cacheLimit == 0) return null;
    // Prefer the selected console skin's file when it exists.
    if (consoleSkin != null && path.startsWith("hd2/game/consoles/")) {
      // "hd2/game/consoles/" is 18 characters, so end is the slash after the race folder, which is
      // replaced by the skin id only when that file exists.
      var end = path.indexOf('/', 18);
      if (end > 0) {
        var candidate = "hd2/game/consoles/" + consoleSkin.id + path.substring(end);
        if (file(candidate) != null) path = candidate;
      }
    }
    var key = path + ":" + frame;
    var cached = textures.get(key);
    if (cached != null) { cacheHits136++; return cached; }
    cacheMisses136++;
    if (missing.contains(key)) return null;
    var fileValue = file(path);
    if (fileValue == null) {
      LaunchTiming205.count("HD menu assets", "Missing texture lookups", 1);
      missing.add(key);
      return null;
    }
    try {
      var data = (byte[]) null;
      try (var span = LaunchTiming205.span("HD menu assets", "Read DDS or group frame");
           var raf = new RandomAccessFile(fileValue, "r")) {
        long location = 0, size = raf.length();
        // Group layout: an 8-byte header whose first 32 bits must equal the file length, with a
        // frame count at offset 4 and 16 in byte 7, then frames each led by a 12-byte header whose
        // last 32 bits give the data length.
        if (frame >= 0) {
          var index = groups.get(path);
          if (index == null) {
            if (size < 8 || size > 128 << 20) throw new java.io.IOException("Invalid DDS group size");
            var header = new byte[8];
            raf.readFully(header);
            int count = u16(header, 4);
            if (count < 1 || count > 4096 || header[7] != 16 || u32(header, 0) != size)
              throw new java.io.IOException("Invalid DDS group header");
            index = new long[count * 2];
            long cursor = 8;
            var frameHeader = new byte[12];
            for (int i=0; i<count; i++) {
              if (cursor + frameHeader.length > size) throw new java.io.IOException("Truncated DDS group");
              raf.seek(cursor); raf.readFully(frameHeader);
              long length = u32(frameHeader, 8), dataOffset = cursor + frameHeader.length;
              if (length < 128 || length > 64 << 20 || dataOffset + length > size)
                throw new java.io.IOException("Invalid DDS group frame");
              index[i * 2] = dataOffset; index[i * 2 + 1] = length;
              cursor = dataOffset + length;
            }
            // Frames must tile the file exactly; leftover bytes invalidate it.
            if (cursor != size) throw new java.io.IOException("Invalid DDS group extent");
            groups.put(path, index);
          }
          // An out-of-range frame returns null without entering the negative set, while the parsed
          // index stays cached.
          if (frame >= index.length / 2) return null;
          location = index[frame * 2]; size = index[frame * 2 + 1];
        }
        // Whole files and single frames must both be between 128 bytes and 64 MiB.
        if (size < 128 || size > 64 << 20) throw new java.io.IOException("Invalid DDS texture size");
        data = new byte[(int) size];
        raf.seek(location); raf.readFully(data);
      }
      LaunchTiming205.count("HD menu assets", "DDS bytes read", data.length);
      Bitmap bitmap;
      try (var span = LaunchTiming205.span("HD menu assets", "Decode DDS textures")) {
        bitmap = decodeDds(data);
      }
      long bytes = bitmap.getAllocationByteCount();
      // Evicts least recently used entries before inserting; a bitmap larger than the whole limit
      // is still returned but never cached.
      while (!textures.isEmpty() && textureBytes + bytes > cacheLimit) {
        var eldest = textures.entrySet().iterator().next();
        textureBytes -= eldest.getValue().getAllocationByteCount();
        textures.remove(eldest.getKey());
        cacheEvictions136++;
      }
      if (bytes <= cacheLimit) {
        textures.put(key, bitmap);
        textureBytes += bytes;
      }
      return bitmap;
    } catch (IOException | IllegalArgumentException ignored) {
      LaunchTiming205.count("HD menu assets", "Unreadable texture fallbacks", 1);
      missing.add(key);
      return null;
    }
  }

  /**
   * Little-endian reads; u32 widens to long so values above 2^31 stay positive.
   */
  static int u16(byte[] data, int offset) {
    return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
  }
  static long u32(byte[] data, int offset) {
    return u16(data, offset) | ((long) u16(data, offset + 2) << 16);
  }
  /**
   * Expands 5, 6 and 5 bit fields to 8 bits with rounding: 31 maps to 255 and 16 to (16*255+15)/31
   * = 132.
   */
  private static int color565(int value) {
    return 0xff000000 | (((value >>> 11 & 31) * 255 + 15) / 31 << 16)
        | (((value >>> 5 & 63) * 255 + 31) / 63 << 8) | ((value & 31) * 255 + 15) / 31;
  }
  private static int mix(int a, int b, int wa, int wb, int total) {
    return 0xff000000 | (((a >>> 16 & 255) * wa + (b >>> 16 & 255) * wb) / total << 16)
        | (((a >>> 8 & 255) * wa + (b >>> 8 & 255) * wb) / total << 8)
        | ((a & 255) * wa + (b & 255) * wb) / total;
  }
  /**
   * Extracts a masked field and scales it to 0..255: mask 0xff00 shifts by 8 and divides by 255.
   * An absent mask returns the fallback, making alpha opaque.
   */
  private static int channel(long value, long mask, int fallback) {
    if (mask == 0) return fallback;
    int shift = Long.numberOfTrailingZeros(mask);
    return (int)(((value & mask) >>> shift) * 255L / (mask >>> shift));
  }

  /**
   * Checks the DDS signature, the 124-byte header size and the 32-byte pixel format size, and
   * limits images to 8192x4096 and 8M pixels before allocating.
   */
  static Bitmap decodeDds(byte[] data) throws java.io.IOException {
    if (data.length < 128 || u32(data, 0) != 0x20534444L || u32(data, 4) != 124
        || u32(data, 76) != 32) throw new java.io.IOException("Invalid DDS header");
    int height = (int)u32(data, 12), width = (int)u32(data, 16);
    if (width < 1 || height < 1 || width > 8192 || height > 4096
        || (long)width * height > (8 << 20))
      throw new java.io.IOException("Invalid DDS dimensions");
    int[] pixels = new int[width * height];
    long flags = u32(data, 80), four = u32(data, 84),
        fourCcFlag = 4, dxt1 = 0x31545844, dxt3 = 0x33545844, dxt5 = 0x35545844;
    // Without the FourCC flag only 32-bit-per-pixel data is accepted.
    if ((flags & fourCcFlag) == 0) {
      // Uncompressed 32-bit pixels are decoded by their advertised channel masks.
      if (u32(data, 88) != 32 || 128L + (long) width * height * 4 > data.length)
        throw new java.io.IOException("Unsupported or truncated DDS pixels");
      long aMask = u32(data, 104), rMask = u32(data, 92), gMask = u32(data, 96), bMask = u32(data, 100);
      for (int i=0; i<pixels.length; i++) {
        long value = u32(data, 128 + i * 4);
        pixels[i] = channel(value, aMask, 255) << 24 | channel(value, rMask, 0) << 16
            | channel(value, gMask, 0) << 8 | channel(value, bMask, 0);
      }
      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
    boolean alone = four == dxt1, explicitAlpha = four == dxt3, interpolated = four == dxt5;
    if (!alone && !explicitAlpha && !interpolated) throw new java.io.IOException("Unsupported DDS compression");
    // Blocks cover 4x4 pixels, rounding up at edges; DXT1 blocks are 8 bytes, DXT3 and DXT5 blocks
    // 16.
    long blocks = (long) ((width + 3) / 4) * ((height + 3) / 4);
    if (128 + blocks * (alone ? 8 : 16) > data.length) throw new java.io.IOException("Truncated DDS blocks");
    int offset = 128;
    var palette = new int[4];
    var alphaPalette = new int[8];
    for (int block=0; block<height; block+=4) for (int col=0; col<width; col+=4) {
      long alpha = 0;
      if (interpolated) {
        alphaPalette[0] = data[offset] & 255;
        alphaPalette[1] = data[offset + 1] & 255;
        // DXT5 alpha: when the first endpoint is larger, six interpolated levels follow; otherwise
        // four, plus fixed 0 and 255.
        if (alphaPalette[0] > alphaPalette[1]) {
          for (int i=2; i<8; i++) alphaPalette[i] =
              ((8 - i) * alphaPalette[0] + (i - 1) * alphaPalette[1]) / 7;
        } else {
          for (int i=2; i<6; i++) alphaPalette[i] =
              ((6 - i) * alphaPalette[0] + (i - 1) * alphaPalette[1]) / 5;
          alphaPalette[6] = 0; alphaPalette[7] = 255;
        }
        // The next 48 bits hold sixteen 3-bit alpha indexes, read per pixel at y*12 + x*3.
        for (int i=0; i<6; i++) alpha |= (long)(data[offset + 2 + i] & 255) << (i * 8);
      } else if (explicitAlpha) {
        // DXT3 stores sixteen 4-bit alphas, widened by 17 so 15 becomes 255.
        for (int i=0; i<8; i++) alpha |= (long)(data[offset + i] & 255) << (i * 8);
      }
      offset += alone ? 0 : 8;
      int c0 = u16(data, offset), c1 = u16(data, offset + 2);
      palette[0] = color565(c0); palette[1] = color565(c1);
      // DXT1 with c0 <= c1 uses three colors plus a fully transparent black; DXT3 and DXT5 always
      // use four colors.
      if (c0 > c1 || !alone) { palette[2] = mix(palette[0], palette[1], 2, 1, 3); palette[3] = mix(palette[0], palette[1], 1, 2, 3); }
      else { palette[2] = mix(palette[0], palette[1], 1, 1, 2); palette[3] = 0; }
      offset += 4;
      long indexes = u32(data, offset);
      offset += 4;
      for (int y=0; y<4; y++) for (int x=0; x<4; x++) {
        int index = (y * 4 + x) * 2, value = palette[(int)(indexes >>> index) & 3];
        if (interpolated) value = value & 0x00ffffff | alphaPalette[(int)(alpha >>> (y * 12 + x * 3)) & 7] << 24;
        if (explicitAlpha) value = value & 0x00ffffff | (int)((alpha >>> (y * 16 + x * 4)) & 15) * 17 << 24;
        // Pixels of partial edge blocks beyond the image size are discarded.
        if (col + x < width && block + y < height) pixels[(block + y) * width + col + x] = value;
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Holds only static state, so it is never instantiated.
   */
  private RemasteredArt() {}
}
