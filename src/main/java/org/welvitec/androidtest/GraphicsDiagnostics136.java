/*
 * Builds a plain-text graphics cache report from the selected style, renderer flag, profile
 * number, three counter arrays and an event line. It writes the header lines first. It stops with
 * an "unavailable" line if any array is null or too short, or if sprite[0] is not 136. Otherwise
 * it recomputes the limits the profile should have applied and compares them with the limits in
 * the arrays, then checks each usage against its limit and, in Classic, checks HD cleanup. It
 * finishes by listing per-cache usage, counters and other buffers; it keeps no state of its own.
 */
package org.welvitec.androidtest;

import java.util.Locale;

/** Presents native cache counters and the limits the memory profile applies. */
final class GraphicsDiagnostics136 {
  /**
   * Binary mebibyte, used both to build the expected limits in bytes and to convert byte counts
   * for display.
   */
  private static final long MIB = 1024L * 1024L;

  private GraphicsDiagnostics136() {
  }

  /**
   * Divides as double so fractions survive, e.g. 1572864 bytes gives "1.50 MiB"; Locale.ROOT keeps
   * a dot as the decimal separator on every device locale.
   */
  static String mib(long bytes) {
    return String.format(Locale.ROOT, "%.2f MiB", bytes / (double) MIB);
  }

  /**
   * Appends one "label: used / limit" line with both values converted to MiB.
   */
  private static void cache(StringBuilder text, String label, long bytes, long limit) {
    text.append(label).append(": ").append(mib(bytes)).append(" / ").append(mib(limit)).append('\n');
  }

  static String format(boolean hd2, boolean gpu, int profile, long[] sprite, long[] ui,
      long[] movie, String event) {
    StringBuilder text = new StringBuilder("Graphics cache diagnostics\n");
    text.append("Selected graphics: ").append(hd2 ? "Remastered" : "Classic")
        .append("; renderer: ").append(gpu ? "GPU" : "CPU").append('\n');
    text.append("Applied cache profile: ").append(GraphicsMemory133.profileName(profile)).append('\n');
    text.append(event).append('\n');
    // The lengths cover the highest index read below (sprite 31, ui 5, movie 3), so later reads
    // cannot go out of bounds; when the check fails, the report carries only the header lines.
    if (sprite == null || sprite.length < 32 || sprite[0] != 136 || ui == null || ui.length < 6
        || movie == null || movie.length < 4) {
      return text.append("Cache snapshot unavailable; no cache health result.\n").toString();
    }

    // Any profile other than CLASSIC counts as active, and any active profile that is not EXPANDED
    // gets the smaller values; the ui and movie figures equal the ones GraphicsMemory133.apply
    // sends to RemasteredArt and Hd2Movie.
    boolean profileActive = profile != GraphicsMemory133.CLASSIC;
    boolean expandedProfile = profile == GraphicsMemory133.EXPANDED;
    // Example: EXPANDED expects 256 * 1048576 = 268435456 bytes, BASE 134217728, and CLASSIC
    // expects zero for every cache.
    long expectedSprite = profileActive ? (expandedProfile ? 256L : 128L) * MIB : 0L;
    long expectedTerrain = profileActive ? (expandedProfile ? 48L : 24L) * MIB : 0L;
    long expectedTexture = profileActive ? (expandedProfile ? 256L : 96L) * MIB : 0L;
    long expectedFoliage = profileActive ? 12L * MIB : 0L;
    long expectedUi = profileActive ? (expandedProfile ? 96L : 48L) * MIB : 0L;
    long expectedMovieBuffer = profileActive ? (expandedProfile ? 48L : 32L) * MIB : 0L;
    long expectedMovieFile = profileActive ? (expandedProfile ? 96L : 64L) * MIB : 0L;
    // Passes only if hd2 is on exactly when the profile is active, the profile recorded in
    // sprite[1] equals the one passed, and every reported limit equals its expected byte count; a
    // single difference reports MISMATCH.
    boolean budgetDiagnosticsMatch = hd2 == profileActive
        && sprite[1] == profile
        && sprite[4] == expectedSprite
        && sprite[13] == expectedTerrain
        && sprite[19] == expectedTexture
        && sprite[16] == expectedFoliage
        && ui[1] == expectedUi
        && movie[1] == expectedMovieBuffer
        && movie[3] == expectedMovieFile;
    // Each usage is compared with its own limit; texture usage sits at index 31 but its limit is
    // at index 19.
    boolean withinLimits = sprite[3] <= sprite[4]
        && sprite[12] <= sprite[13]
        && sprite[15] <= sprite[16]
        && sprite[31] <= sprite[19]
        && ui[0] <= ui[1];
    // Movie caches are checked on their own so the message can tell a movie overshoot, reported as
    // draining, apart from another cache exceeding its limit.
    boolean moviesWithinLimits = movie[0] <= movie[1]
        && movie[2] <= movie[3];
    text.append("Budget check: ")
        .append(budgetDiagnosticsMatch
            ? "selected and applied limits match"
            : "MISMATCH: selected/applied limits differ")
        .append("; ")
        .append((withinLimits && moviesWithinLimits)
            ? "tracked caches within limits"
            : (withinLimits ? "movie resources still draining or above limit"
                : "tracked cache exceeds its limit"))
        .append('\n');
    if (!hd2) {
      // Sum of tracked HD allocations that should be cleared in Classic mode.
      long remaining = sprite[3] + sprite[6] + sprite[12] + sprite[14] + sprite[15]
          + sprite[17] + sprite[18] + sprite[22] + sprite[26] + sprite[27]
          + ui[0] + movie[0] + movie[2];
      text.append("Classic HD cleanup: ")
          .append(remaining == 0 && sprite[2] == 0
              ? "tracked HD resources cleared"
              : "HD resources remain/draining; refresh to check")
          .append('\n');
    } else if (sprite[2] == 0) {
      // Reached only with hd2 on; this notice does not change the budget or limit results above.
      text.append("Sprite layer inactive: no active HD sprite pack.\n");
    }
    cache(text, "Decoded sprites", sprite[3], sprite[4]);
    text.append("  Frames ").append(sprite[5]).append("; hits ").append(sprite[7])
        .append("; misses ").append(sprite[8]).append("; evictions ").append(sprite[9])
        .append("; decode failures ").append(sprite[10]).append("; allocation failures ")
        .append(sprite[11]).append('\n');
    // Texture figures are printed even for the CPU renderer, with a label noting they are unused
    // there.
    cache(text, "GPU cached textures" + (gpu ? "" : " (unused by CPU)"),
        sprite[31], sprite[19]);
    text.append("  Cached poses ").append(sprite[20]).append("; uploads ")
        .append(sprite[24]).append("; uploaded ").append(mib(sprite[25])).append('\n');
    cache(text, "Terrain tiles", sprite[12], sprite[13]);
    cache(text, "Foliage", sprite[15], sprite[16]);
    cache(text, "Reusable interface art", ui[0], ui[1]);
    text.append("  Items ").append(ui[2]).append("; hits ").append(ui[3])
        .append("; misses ").append(ui[4]).append("; evictions ").append(ui[5]).append('\n');
    cache(text, "Movie display/decode buffers", movie[0], movie[1]);
    cache(text, "Compressed movies", movie[2], movie[3]);
    text.append("Other tracked HD buffers: CPU composition ").append(mib(sprite[17]))
        .append("; lighting ").append(mib(sprite[27])).append("; ambient ").append(mib(sprite[14]))
        .append("; GPU transient ").append(mib(sprite[21])).append("; GPU staging ")
        .append(mib(sprite[22])).append("; GPU tables ").append(mib(sprite[26])).append('\n');
    text.append("GPU world targets (both styles): ").append(mib(sprite[23])).append('\n');
    // sprite[6] is shown as mapped bytes and sprite[28] as the number of mappings.
    text.append("Mapped sprite files: ").append(mib(sprite[6])).append(" in ")
        .append(sprite[28]).append(" mappings (file address space, not resident RAM)\n");
    // These counts come from the sprite array, not from the trim and change counters kept in
    // GraphicsMemory133.
    text.append("Native trims: ").append(sprite[29]).append("; profile changes: ")
        .append(sprite[30]).append('\n');
    text.append("Limits allocate on demand. Counts exclude active screen copies, driver/codec overhead and other game memory.\n");
    text.append("Counters are cumulative; a miss alone is normal. These checks do not measure visual correctness or total app RAM.\n");
    return text.toString();
  }
}
