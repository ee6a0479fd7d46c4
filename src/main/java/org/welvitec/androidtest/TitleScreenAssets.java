/*
 * Loads the title screen's background bitmap and caption font for the Android launcher, timing
 * each step through LaunchTiming205. Artwork comes from an HD DDS file when an HD graphics mode is
 * selected; otherwise, or when that file fails, it comes from the Classic PCX inside the edition
 * archive. Both methods hold the NativeSurface class lock while they use numbered native archive
 * slots, and they clear those slots before releasing it. Each method returns null instead of
 * throwing, so the caller can fall back.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/// Loads the title screen artwork and caption font from the game archives.
final class TitleScreenAssets {
  private static final String ART = "Title artwork";
  private static final String CAPTION = "Title caption";
  private static final String CLASSIC_TITLE = "glue/title/title.pcx";
  private static final String HD_TITLE = "hd2/glue/title/title.dds";
  /**
   * Index order matters: load picks index 0 or 1 by edition, and caption uses each index as its
   * native slot number.
   */
  private static final String[] ARCHIVES = new String[]{
    "STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"
  };

  static Bitmap load(File game, File stable, boolean broodWar) {
    // The edition archive is looked up directly in the game directory, while caption looks in its
    // mpq subdirectory.
    File root = new File(game, broodWar ? ARCHIVES[1] : ARCHIVES[0]);
    if (!root.isFile()) { LaunchTiming205.note(ART, "No edition archive for title"); return null; }
    File hd;
    try (LaunchTiming205.Span span = LaunchTiming205.span(ART, "Resolve graphics selection")) {
      Hd2SpritePack.Selection selection = Hd2SpritePack.selection(stable);
      // A null hd means HD is disabled, so the DDS branch is skipped.
      hd = selection.enabled ? selection.renderDirectory() : null;
      LaunchTiming205.note(ART, hd == null ? "Classic selected; HD title skipped"
          : selection.carbot ? "Cartooned selected" : "Remastered selected");
    }
    if (hd != null) {
      File dds = new File(hd, HD_TITLE);
      long size = dds.length();
      // File.length() is 0 for a missing file, so the 128-byte floor also rejects absent files
      // before isFile is checked; the ceiling matches the read cap below.
      if (size >= 128L && size <= (64L << 20) && dds.isFile()) {
        try {
          byte[] bytes;
          try (LaunchTiming205.Span span = LaunchTiming205.span(ART, "Read HD title DDS");
               FileInputStream input = new FileInputStream(dds)) {
            bytes = NativeData.read(input, (int) (64L << 20));
          }
          LaunchTiming205.count(ART, "HD title bytes read", bytes.length);
          try (LaunchTiming205.Span span = LaunchTiming205.span(ART, "Decode HD title DDS")) {
            return RemasteredArt.decodeDds(bytes);
          }
        } catch (IOException | IllegalArgumentException ignored) {
          LaunchTiming205.note(ART, "Damaged HD title; using Classic fallback");
        }
      } else {
        LaunchTiming205.note(ART, "HD title missing or invalid size; using Classic fallback");
      }
    }
    long nativeWait = LaunchTiming205.begin(ART, "Wait for native archive lock");
    // Native archive slots are process-wide, so this lock keeps other users from swapping slots
    // mid-read; the wait is timed separately from the work.
    synchronized (NativeSurface.class) {
      LaunchTiming205.end(ART, "Wait for native archive lock", nativeWait);
      try {
        try {
          try (LaunchTiming205.Span span = LaunchTiming205.span(ART, "Open Classic edition archive")) {
            // Slot 10 holds the edition archive only for the duration of this block.
            NativeBridge.open(10, root.getAbsolutePath());
          }
          byte[] bytes;
          try (LaunchTiming205.Span span = LaunchTiming205.span(ART, "Read Classic title PCX")) {
            bytes = NativeBridge.asset(10, CLASSIC_TITLE);
          }
          // A null asset means the PCX is absent from the archive.
          if (bytes == null) {
            LaunchTiming205.note(ART, "Classic title missing");
            return null;
          }
          LaunchTiming205.count(ART, "Classic title bytes read", bytes.length);
          try (LaunchTiming205.Span decode = LaunchTiming205.span(ART, "Decode Classic title PCX")) {
            return new NativeArt.PCX(bytes, false, -1).image;
          }
        } catch (RuntimeException ignored) {
          LaunchTiming205.note(ART, "Classic title unreadable");
          return null;
        }
      } finally {
        // Runs even after the returns above, clearing slot 10 by opening an empty path.
        NativeBridge.open(10, "");
      }
    }
  }

  /**
   * Returns the built caption font, or null when no palette variant works.
   */
  static NativeArt.Font caption(File game, File cache) {
    long nativeWait = LaunchTiming205.begin(CAPTION, "Wait for native archive lock");
    synchronized (NativeSurface.class) {
      LaunchTiming205.end(CAPTION, "Wait for native archive lock", nativeWait);
      try {
        File mpq = new File(game, "mpq");
        // Archives go into native slots 0-2; a missing file clears its slot.
        for (int entry = 0; entry < ARCHIVES.length; entry++) {
          try (LaunchTiming205.Span archive = LaunchTiming205.span(CAPTION, ARCHIVES[entry])) {
            File archiveFile = new File(mpq, ARCHIVES[entry]);
            // An empty path clears a slot, so a stale archive from an earlier open is never read.
            NativeBridge.open(entry, archiveFile.isFile() ? archiveFile.getPath() : "");
          }
        }
        try (LaunchTiming205.Span span = LaunchTiming205.span(CAPTION, "Prepare and open interface bundle")) {
          // The interface bundle is prepared into the cache under content0 and mounted in slot 4;
          // if it is unavailable, the slot is cleared.
          File bundle = NativeData.prepare(ProjectFiles.existing(game, "StarDroid-Interface.zip"), cache, "content0");
          NativeBridge.open(4, bundle == null ? "" : bundle.getPath());
        }
        NativeArt art = new NativeArt();
        // Variants are tried in order, and the first one whose palette, tint and font all load is
        // returned.
        String[] palettes = new String[]{"palmm", "palnl"};
        for (String palette : palettes) {
          try {
            int[] colors;
            try (LaunchTiming205.Span span = LaunchTiming205.span(CAPTION, "Read palette from background PCX")) {
              colors = art.pcxPalette("glue/" + palette + "/backgnd.pcx");
            }
            NativeArt.PCX tint;
            try (LaunchTiming205.Span tintSpan = LaunchTiming205.span(CAPTION, "Read and decode font tint PCX")) {
              tint = art.pcx("glue/" + palette + "/tfont.pcx", false, -1);
            }
            NativeArt.Font font;
            try (LaunchTiming205.Span fontSpan = LaunchTiming205.span(CAPTION, "Read and build game font")) {
              font = art.font("16", tint, colors, 1).presentation(false);
              LaunchTiming205.note(CAPTION, font.fallback ? "Styled system font"
                  : font.substitute == null ? "Original game font" : "Original substitute font");
            }
            return font;
          } catch (RuntimeException expectedPaletteVariant) {
            // Fall through to the next palette.
            LaunchTiming205.count(CAPTION, "Unavailable palette attempts", 1L);
          }
        }
      } catch (Exception ignored) {
        // Any other failure falls back to the system caption.
      } finally {
        try (LaunchTiming205.Span clear = LaunchTiming205.span(CAPTION, "Close caption archives")) {
          // Clears exactly the slots opened above, before the lock is released.
          for (int entry : new int[]{0, 1, 2, 4}) {
            NativeBridge.open(entry, "");
          }
        }
      }
      // Reached when every palette variant failed or setup threw.
      LaunchTiming205.note(CAPTION, "System title caption fallback");
      return null;
    }
  }

  private TitleScreenAssets() {}
}
