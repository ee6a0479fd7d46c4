/*
 * Rasterizes single code points into white alpha masks at three times the logical height, then
 * turns a mask into a colored, drop-shadowed bitmap that RemasteredArt registers against a blank
 * logical-size bitmap. load checks the metrics and resolves a primary typeface. mask takes the
 * first paint, in the order localized, primary, global, that has the glyph. glyph composites that
 * mask and caches the result per color. Typefaces are shared in a static cache of eight, while
 * each font keeps its own mask and glyph caches, capped by bytes and count. clearMemory and
 * selectLanguage drop the paints, and restoreFaces rebuilds them on the next mask request.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Renders glyphs from Remastered TrueType fonts at three times the logical size. */
final class RemasteredFont {
	private static final int SCALE = 3;
	private static final long CACHE_BYTES = 2L * 1024 * 1024;
	/**
	 * The map is access-ordered, so get refreshes an entry and the ninth insertion evicts the
	 * least recently used typeface.
	 */
	private static final Map<String, Typeface> FACES =
			new LinkedHashMap<String, Typeface> (8, .75f, true) {
				@Override protected boolean removeEldestEntry (
						Map.Entry<String, Typeface> entry) {
					return size () > 8;
				}
			};
	/**
	 * Weak keys let fonts be collected while clearMemory can still reach every live one; the
	 * Boolean value is never read.
	 */
	private static final Map<RemasteredFont, Boolean> OWNERS = new WeakHashMap<> ();

	final String path;
	/**
	 * Directory captured at construction; enabled compares it with the current one, so a font
	 * built for another directory stops rendering.
	 */
	private final File generation;
	final int height;
	final int spacing;
	private String languagePath = "";
	private Paint primary, localized, global;
	/**
	 * Both caches are access-ordered, so the first key from the iterator is the least recently
	 * used, which the eviction loops rely on.
	 */
	private final LinkedHashMap<Integer, Mask> masks = new LinkedHashMap<> (64, .75f, true);
	private final LinkedHashMap<Long, Glyph> glyphs = new LinkedHashMap<> (64, .75f, true);
	private long glyphBytes, maskBytes;

	private RemasteredFont (String path, File file, Typeface primary, Typeface global,
			int height, int spacing) {
		this.path = path;
		generation = RemasteredArt.directory ();
		this.height = height;
		this.spacing = spacing;
		this.primary = ink (primary);
		this.global = global == null ? null : ink (global);
		synchronized (OWNERS) {
			OWNERS.put (this, Boolean.TRUE);
		}
	}

	/** Returns null when the metrics are out of range or the primary font cannot be loaded. */
	static RemasteredFont load (boolean expanded, int height, int spacing) {
		if (height < 4 || height > 64 || spacing < 0 || spacing > 16) return null;
		final String path = expanded ? "font/eurostileext-reg.ttf" : "font/eurostile-reg.ttf";
		final File file = RemasteredArt.file (path);
		final Typeface primary = face (file);
		if (primary == null) return null;
		return new RemasteredFont (path, file, primary,
				face (RemasteredArt.file ("font/bl.ttf")), height, spacing);
	}

	private static synchronized Typeface face (File file) {
		if (file == null || file.length () < 12 || file.length () > 16 * 1024 * 1024) return null;
		// Length and modification time are part of the key, so a replaced file at the same path
		// loads again instead of reusing the old typeface.
		final String key = file.getPath () + ':' + file.length () + ':' + file.lastModified ();
		Typeface face = FACES.get (key);
		if (face != null) return face;
		try {
			face = Typeface.createFromFile (file);
			FACES.put (key, face);
			return face;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/** Drops the shared typeface cache and every font's cached paints and glyphs. */
	static void clearMemory () {
		// The list is copied under the OWNERS lock and each font is cleared outside it, so no
		// font's own lock is taken while OWNERS is held.
		final ArrayList<RemasteredFont> owners;
		synchronized (OWNERS) {
			owners = new ArrayList<> (OWNERS.keySet ());
		}
		synchronized (RemasteredFont.class) {
			FACES.clear ();
		}
		for (RemasteredFont font : owners) {
			if (font != null) font.clearCached ();
		}
	}

	private synchronized void clearCached () {
		masks.clear ();
		glyphs.clear ();
		glyphBytes = maskBytes = 0;
		// A null primary is the signal for restoreFaces to rebuild all three paints on the next
		// mask request.
		primary = localized = global = null;
	}

	boolean enabled () {
		return RemasteredArt.enabled () && generation != null &&
				generation.equals (RemasteredArt.directory ());
	}

	synchronized void selectLanguage (String language) {
		// Japanese, Korean and Traditional Chinese get a language-specific override font.
		final String selected;
		if ("ja".equals (language))
			selected = path.contains ("ext") ? "font/udtypos510b_p_h.ttf" : "font/udtypos58b_p_h.ttf";
		else if ("ko".equals (language)) selected = "font/kostar.ttf";
		else if ("zh-TW".equals (language)) selected = "font/arudjingxiheiu20_b.ttf";
		else selected = "";
		// Only a real change clears the caches; selecting the same language again keeps the masks.
		if (!selected.equals (languagePath)) {
			clearCached ();
			languagePath = selected;
		}
	}

	private boolean restoreFaces () {
		// primary stands for all three paints, since clearCached always nulls them together.
		if (primary != null) return true;
		final Typeface face = face (RemasteredArt.file (path));
		if (face == null) return false;
		primary = ink (face);
		final Typeface localizedFace = languagePath.isEmpty () ? null :
				face (RemasteredArt.file (languagePath));
		localized = localizedFace == null ? null : ink (localizedFace);
		final Typeface globalFace = face (RemasteredArt.file ("font/bl.ttf"));
		global = globalFace == null ? null : ink (globalFace);
		return true;
	}

	private Paint ink (Typeface face) {
		final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface (face);
		paint.setColor (0xffffffff);
		paint.setTextSize (height * SCALE);
		final Rect bounds = new Rect ();
		paint.getTextBounds ("Hg", 0, 2, bounds);
		// Example: height 12 gives text size 36 and target 30; if "Hg" measures 40 pixels tall,
		// the size becomes 36 * 30 / 40 = 27.
		final int target = Math.max (SCALE, (height - 2) * SCALE);
		if (bounds.height () > target)
			paint.setTextSize (paint.getTextSize () * target / bounds.height ());
		return paint;
	}

	private Mask mask (int code) {
		if (!restoreFaces ()) return null;
		final Mask cached = masks.get (code);
		if (cached != null) return cached;
		// This rejects invalid code points, lone surrogates and control codes, so only renderable
		// characters enter the cache.
		if (!Character.isValidCodePoint (code) || code >= 0xd800 && code <= 0xdfff || code < 32)
			return null;
		final String text = new String (Character.toChars (code));
		final Paint paint = localized != null && localized.hasGlyph (text) ? localized :
				(primary.hasGlyph (text) ? primary : (global != null && global.hasGlyph (text) ? global : null));
		if (paint == null) return null;
		final Rect bounds = new Rect ();
		final Rect capital = new Rect ();
		paint.getTextBounds (text, 0, text.length (), bounds);
		primary.getTextBounds ("Hg", 0, 2, capital);
		final float originalSize = paint.getTextSize ();
		final int height = this.height * SCALE;
		// The ink is limited to one logical pixel less than the full height, leaving the bottom
		// SCALE rows free for the shadow.
		final int maximum = Math.max (SCALE, (this.height - 1) * SCALE);
		if (bounds.height () > maximum) {
			paint.setTextSize (originalSize * maximum / bounds.height ());
			paint.getTextBounds (text, 0, text.length (), bounds);
		}
		// A negative left bearing shifts drawing right, so ink left of the origin is not clipped;
		// right covers both the advance and the ink extent.
		final int left = Math.max (0, -bounds.left);
		final int measured = left + (int) Math.ceil (paint.measureText (text));
		final int right = Math.max (measured, bounds.right + left);
		final Mask mask = new Mask ();
		// Example: right 25 gives ceil(25 / 3) = 9 logical pixels, plus spacing 1, so the advance
		// is 10; the space character gets no spacing.
		mask.advance = Math.max (1, (right + SCALE - 1) / SCALE +
				(code == 32 ? 0 : spacing));
		// The width leaves one logical column past the ink for the shadow and is capped at 256.
		mask.width = Math.min (256, Math.max (mask.advance,
				(right + SCALE - 1) / SCALE + 1));
		final Bitmap bitmap = Bitmap.createBitmap (mask.width * SCALE, height,
				Bitmap.Config.ARGB_8888);
		// The baseline centers the primary "Hg" box; the clamp then keeps the glyph top at or
		// below row 0 and its bottom at or above the maximum.
		int base = (height - SCALE - capital.height ()) / 2 - capital.top;
		base = Math.max (-bounds.top, Math.min (base, maximum - bounds.bottom));
		new Canvas (bitmap).drawText (text, left, base, paint);
		// The size is restored because the same paint serves every other code point.
		paint.setTextSize (originalSize);
		mask.pixels = new int[mask.width * this.height * SCALE * SCALE];
		bitmap.getPixels (mask.pixels, 0, mask.width * SCALE, 0, 0,
				mask.width * SCALE, height);
		bitmap.recycle ();
		masks.put (code, mask);
		maskBytes += mask.pixels.length * 4L;
		// The least recently used masks are evicted until the cache is under 2 MiB and 256
		// entries, but the newest mask always stays.
		while ((maskBytes > CACHE_BYTES || masks.size () > 256) && masks.size () > 1) {
			final Integer eldest = masks.keySet ().iterator ().next ();
			maskBytes -= masks.remove (eldest).pixels.length * 4L;
		}
		return mask;
	}

	synchronized int advance (int code) {
		if (!enabled ()) return -1;
		// A tab is four spaces. Other control codes have zero width, and -1 means disabled or
		// unrenderable.
		if (code == 9) {
			final int space = advance (32);
			return space < 0 ? -1 : space * 4;
		}
		if (code < 32) return 0;
		final Mask mask = mask (code);
		return mask == null ? -1 : mask.advance;
	}

	/** Returns a logical-size bitmap registered with its upscaled, shadowed, colored pixels. */
	synchronized Bitmap glyph (int code, int[] colors) {
		if (!enabled () || colors == null || colors.length == 0) return null;
		final Mask mask = mask (code);
		if (mask == null) return null;
		final int color = colors[0];
		// Color fills the high 32 bits and the code point the low 32, so each color gets its own
		// cached glyph.
		final long key = ((long) color << 32) | (code & 0xffff_ffffL);
		Glyph item = glyphs.get (key);
		if (item == null) {
			final int width = mask.width * SCALE, native_ = height * SCALE;
			// The index offset moves SCALE rows down and SCALE columns right; the loop bounds stop
			// before the shift runs past the buffer.
			final int offset = SCALE * width + SCALE;
			final int[] pixels = new int[mask.pixels.length];
			// Shadow: the mask's alpha shifted down and right by one logical pixel.
			for (int y = 0; y < native_ - SCALE; y++)
				for (int x = 0; x < width - SCALE; x++) {
					final int alpha = mask.pixels[y * width + x] >>> 24;
					if (alpha != 0)
						pixels[y * width + x + offset] = alpha << 24;
				}
			// Text is composited over the black shadow: for text alpha 128 over shadow 255,
			// outAlpha = 255 * 127 / 255 + 128 = 255 and red 200 becomes 200 * 128 / 255 = 100.
			// outAlpha is never zero because alpha is positive.
			for (int i = 0; i < pixels.length; ++i) {
				final int alpha = mask.pixels[i] >>> 24;
				if (alpha == 0) continue;
				final int bgAlpha = pixels[i] >>> 24;
				final int oneMinus = 255 - alpha;
				final int outAlpha = bgAlpha * oneMinus / 255 + alpha;
				final int outR = Color.red (color) * alpha / outAlpha;
				final int outG = Color.green (color) * alpha / outAlpha;
				final int outB = Color.blue (color) * alpha / outAlpha;
				pixels[i] = outAlpha << 24 | outR << 16 | outG << 8 | outB;
			}
			final Bitmap bitmap = Bitmap.createBitmap (pixels, width, native_,
					Bitmap.Config.ARGB_8888);
			// The logical bitmap stays blank; its content is the upscaled bitmap that register
			// pairs with it.
			item = new Glyph (Bitmap.createBitmap (mask.width, height, Bitmap.Config.ARGB_8888),
					bitmap);
			glyphs.put (key, item);
			glyphBytes += pixels.length * 4L;
			while ((glyphBytes > CACHE_BYTES || glyphs.size () > 256) && glyphs.size () > 1) {
				final Long eldest = glyphs.keySet ().iterator ().next ();
				final Glyph evicted = glyphs.remove (eldest);
				glyphBytes -= evicted.pixels.getWidth () * evicted.pixels.getHeight () * 4L;
			}
		}
		// Registration happens on every call, including cache hits.
		RemasteredArt.register (item.logical, item.pixels);
		return item.logical;
	}

	private static final class Mask {
		int[] pixels;
		int width, advance;
	}

	private static final class Glyph {
		final Bitmap logical, pixels;
		Glyph (Bitmap logical, Bitmap pixels) {
			this.logical = logical;
			this.pixels = pixels;
		}
	}
}
