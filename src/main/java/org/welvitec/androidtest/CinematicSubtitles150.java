/*
 * Loads SubRip subtitles for a cinematic and draws the cues active at a playback time given in
 * milliseconds. load() tries each candidate file until one yields cues. parseText() turns the text
 * into cues sorted by start time and enforces size limits. Lookup combines a binary search on
 * start times with a running maximum of end times, so it scans back only as far as cues could
 * still be showing. draw() caches a StaticLayout and rebuilds it only when the text or aperture
 * size changes.
 */
package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses SubRip subtitles and draws the active cues. */
final class CinematicSubtitles150 {
  /**
   * Byte cap applied both to the file length and while streaming the file, plus limits on the cue
   * count and on the characters per cue.
   */
  static final int MAX_BYTES = 256 * 1024;
  static final int MAX_CUES = 4096;
  static final int MAX_TEXT = 2048;
  static final CinematicSubtitles150 EMPTY =
      new CinematicSubtitles150(Collections.emptyList());

  /**
   * Matches lines such as "00:01:02,500 --> 00:01:04,000". Minutes and seconds are limited to
   * 00..59.
   */
  private static final Pattern TIME = Pattern.compile(
      "^(\\d{2}):([0-5]\\d):([0-5]\\d),(\\d{3})[ \\t]+-->[ \\t]+"
          + "(\\d{2}):([0-5]\\d):([0-5]\\d),(\\d{3})[ \\t]*$");

  private static final class Cue {
    final long start;
    final long end;
    final String text;

    Cue(long start, long end, String text) {
      this.start = start;
      this.end = end;
      this.text = text;
    }
  }

  private final List<Cue> cues;
  /**
   * latestEnd[i] is the largest end time among cues 0..i. For example, ends 5000, 2000, 4000 give
   * 5000, 5000, 5000.
   */
  private final long[] latestEnd;
  private final TextPaint textPaint = new TextPaint(
      Paint.ANTI_ALIAS_FLAG);
  private final Paint panelPaint =
      new Paint(Paint.ANTI_ALIAS_FLAG);
  private StaticLayout layout;
  private String layoutText = "";
  private int layoutWidth;
  private float layoutHeight;

  private CinematicSubtitles150(List<Cue> parsed) {
    cues = Collections.unmodifiableList(
        new ArrayList<>(parsed));
    latestEnd = new long[cues.size()];
    for (int index = 0; index < cues.size(); index++) {
      final long before =
          index == 0 ? 0L : latestEnd[index - 1];
      latestEnd[index] = Math.max(before,
          cues.get(index).end);
    }
    textPaint.setTypeface(Typeface.create("sans-serif",
        Typeface.NORMAL));
    textPaint.setColor(Color.WHITE);
    textPaint.setShadowLayer(1.5f, 0.0f, 1.0f,
        0xff000000);
    panelPaint.setColor(0xb0000000);
  }

  /**
   * Accepts only names shaped like smk/name.smk or smk/name.webm after separators and case are
   * normalised. It then looks for a matching .srt, so SMK\\TERRAN1.SMK looks for smk/terran1.srt.
   */
  static CinematicSubtitles150 load(String mpq_name) {
    if (mpq_name == null) {
      return EMPTY;
    }
    final String raw = mpq_name.replace('\\', '/')
        .toLowerCase(Locale.ROOT);
    if (!raw.matches("smk/[a-z0-9_]+\\.(smk|webm)")) {
      return EMPTY;
    }
    final String subtitle = raw.substring(0, raw.lastIndexOf('.'))
        + ".srt";
    for (File candidate :
        GameLocales149.mediaFiles(subtitle)) {
      try {
        // Skips empty or oversized files before reading them.
        if (candidate.length() <= 0
            || candidate.length() > MAX_BYTES) {
          continue;
        }
        final byte[] bytes;
        try (InputStream in =
            new FileInputStream(candidate);
            ByteArrayOutputStream out =
                new ByteArrayOutputStream()) {
          final byte[] buffer = new byte[4096];
          for (int read;
              (read = in.read(buffer)) != -1;) {
            // Re-checks the cap while reading, in case the file grows after its length was
            // checked.
            if (out.size() + read > MAX_BYTES) {
              throw new IOException(
                  "Subtitle is too large");
            }
            out.write(buffer, 0, read);
          }
          bytes = out.toByteArray();
        }
        final CinematicSubtitles150 parsed = parseText(
            GameLocales149.decodeMediaText151(
                candidate, bytes));
        // Candidates that parse to no cues fall through to the next one.
        if (parsed.size() > 0) {
          return parsed;
        }
      } catch (IOException | SecurityException ignored) {
        // Skip unreadable candidates and try the next one.
      }
    }
    return EMPTY;
  }

  /**
   * Rejects input that is not strictly valid UTF-8 instead of substituting replacement characters.
   */
  static CinematicSubtitles150 parse(byte[] data) {
    if (data == null || data.length == 0
        || data.length > MAX_BYTES) {
      return EMPTY;
    }
    final String decoded;
    try {
      decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(
              CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data)).toString();
    } catch (CharacterCodingException ignored) {
      return EMPTY;
    }
    return parseText(decoded);
  }

  private static CinematicSubtitles150 parseText(
      String text) {
    // Converts CRLF and lone CR line endings to LF and removes a leading byte-order mark before
    // splitting on blank lines.
    final String normalized = text
        .replace("\r\n", "\n")
        .replace('\r', '\n');
    final String bounded = normalized.startsWith("\uFEFF")
        ? normalized.substring(1) : normalized;
    final ArrayList<Cue> parsed = new ArrayList<>();
    for (String block :
        bounded.trim().split("\\n[ \\t]*\\n+")) {
      final String[] lines = block.split("\n", -1);
      // The numeric index line is optional. When it is present, the timing line is the second line
      // of the block.
      int line = lines.length > 0
          && lines[0].trim().matches("[0-9]{1,9}") ? 1 : 0;
      if (line >= lines.length) {
        continue;
      }
      final Matcher matcher = TIME.matcher(lines[line].trim());
      if (!matcher.matches()) {
        continue;
      }
      final long start = millis(matcher, 1);
      final long end = millis(matcher, 5);
      // Drops cues with zero or negative duration.
      if (end <= start) {
        continue;
      }
      final StringBuilder cue = new StringBuilder();
      for (line++; line < lines.length; line++) {
        // Removes control characters other than tab and newline, and skips blank lines inside the
        // cue text.
        final String clean = lines[line]
            .replaceAll("[\\x00-\\x08\\x0b-\\x1f\\x7f]", "")
            .trim();
        if (!clean.isEmpty()) {
          if (cue.length() > 0) {
            cue.append('\n');
          }
          cue.append(clean);
        }
        if (cue.length() > MAX_TEXT) {
          break;
        }
      }
      if (cue.length() == 0 || cue.length() > MAX_TEXT) {
        continue;
      }
      parsed.add(new Cue(start, end, cue.toString()));
      // More than 4096 cues rejects the whole file, not just the extra cues.
      if (parsed.size() > MAX_CUES) {
        return EMPTY;
      }
    }
    if (parsed.isEmpty()) {
      return EMPTY;
    }
    // The stable sort keeps file order for cues with equal start times. upperBound relies on this
    // ordering.
    Collections.sort(parsed,
        Comparator.comparingLong(cue -> cue.start));
    return new CinematicSubtitles150(parsed);
  }

  /**
   * Reads four consecutive groups as h, m, s, ms. For example, 00:01:02,500 becomes
   * ((0*60+1)*60+2)*1000+500 = 62500.
   */
  private static long millis(Matcher m, int group) {
    return ((Long.parseLong(m.group(group)) * 60L
        + Long.parseLong(m.group(group + 1))) * 60L
        + Long.parseLong(m.group(group + 2))) * 1_000L
        + Long.parseLong(m.group(group + 3));
  }

  int size() {
    return cues.size();
  }

  String textAt(double position) {
    if (!Double.isFinite(position) || position < 0.0
        || cues.isEmpty()) {
      return "";
    }
    // Scans backwards from the last cue that has started. It stops once latestEnd shows that no
    // earlier cue can still be active. For example, with cues 0-5000, 1000-2000 and 3000-4000 at
    // time 4500, the third and second are skipped and the first is shown.
    final int after = upperBound(position);
    final List<String> active = new ArrayList<>();
    for (int index = after - 1;
        index >= 0 && latestEnd[index] > position;
        index--) {
      final Cue cue = cues.get(index);
      if (cue.end <= position) {
        continue;
      }
      active.add(cue.text);
      // Keeps at most eight cues, then reverses them so they appear in start order.
      if (active.size() == 8) {
        break;
      }
    }
    Collections.reverse(active);
    return String.join("\n", active);
  }

  /**
   * Returns the index of the first cue whose start is greater than position, or size() if every
   * cue has started.
   */
  private int upperBound(double position) {
    int low = 0;
    int high = cues.size();
    while (low < high) {
      final int middle = (low + high) >>> 1;
      if (cues.get(middle).start <= position) {
        low = middle + 1;
      } else {
        high = middle;
      }
    }
    return low;
  }

  /**
   * Centred text that is limited to six lines and ellipsised at the end.
   */
  private StaticLayout layout(String text, int width) {
    return StaticLayout.Builder.obtain(
        text, 0, text.length(), textPaint, width)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setIncludePad(false)
        .setTextDirection(
            TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setBreakStrategy(
            android.text.Layout.BREAK_STRATEGY_SIMPLE)
        .setMaxLines(6)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build();
  }

  void draw(Canvas canvas, RectF aperture, double position) {
    final String active = textAt(position);
    // Nothing is drawn for apertures under 40 pixels on either side.
    if (active.isEmpty() || aperture == null
        || aperture.width() < 40.0f
        || aperture.height() < 40.0f) {
      return;
    }
    final int width = Math.max(1,
        (int) (aperture.width() * 0.88f));
    // Rebuilds only when the text, width or aperture height changes. That keeps the shrink loop
    // below out of every frame.
    if (layout == null || !active.equals(layoutText)
        || layoutWidth != width
        || layoutHeight != aperture.height()) {
      // The text size starts at 5.5% of the aperture height, clamped to 10..18. It then shrinks by
      // 1 until the layout fits 40% of the height or reaches 10. For example, a height of 200
      // starts at 11.
      float text_size = Math.max(10.0f,
          Math.min(18.0f, aperture.height() * 0.055f));
      textPaint.setTextSize(text_size);
      layout = layout(active, width);
      while (layout.getHeight()
          > aperture.height() * 0.40f
          && text_size > 10.0f) {
        text_size = Math.max(10.0f, text_size - 1.0f);
        textPaint.setTextSize(text_size);
        layout = layout(active, width);
      }
      layoutText = active;
      layoutWidth = width;
      layoutHeight = aperture.height();
    }
    final float margin = Math.max(6.0f,
        aperture.height() * 0.035f);
    final float x = aperture.left
        + (aperture.width() - width) / 2.0f;
    // Anchors the text block above the bottom margin, but never higher than 4 pixels below the
    // aperture top.
    final float y = Math.max(aperture.top + 4.0f,
        aperture.bottom - margin - 4.0f - layout.getHeight());
    canvas.save();
    // Clipping keeps the panel and text inside the aperture even when the layout is taller than
    // the space.
    canvas.clipRect(aperture.left, aperture.top,
        aperture.right, aperture.bottom);
    canvas.drawRoundRect(new RectF(
            x - 4.0f,
            y - 4.0f,
            x + width + 4.0f,
            Math.min(aperture.bottom,
                y + layout.getHeight() + 4.0f)),
        3.0f, 3.0f, panelPaint);
    canvas.translate(x, y);
    layout.draw(canvas);
    canvas.restore();
  }
}
