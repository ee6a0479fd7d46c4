/*
 * Builds one menu screen from a dialog layout read through NativeArt and draws it every frame. The
 * constructor loads the layout, the background and tint images, the font faces, the panel bitmaps
 * and the animation layers, falling back to the palnl palette or to substitute fonts when assets
 * fail. Each draw call advances the shared transition and animation clocks, fades hover clips,
 * paints the animation layers and then paints the panels over them, each moved by the slide shift.
 * The label methods use the same clocks and shifts, so text moves with its panel.
 * refreshGraphics141 rebuilds the screen while keeping its timing state, and close releases the
 * movies.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Holds one screen's loaded assets and its per-frame state; it owns the movies in its layers,
 * which are released by close.
 */
final class NativeGlue implements AutoCloseable {
/**
 * Transition lengths, in the same units as elapsed: transitionDuration returns ENTER_MS while
 * entering and EXIT_MS while exiting.
 */
static final int ENTER_MS = 670, EXIT_MS = 365;

/**
 * Section name under which every timing span, note and count in this class is filed.
 */
private static final String MENU = "Main menu assets";
/**
 * DIM_CHARACTER darkens inactive campaign choices to a quarter brightness; DIM_TERRAN_START
 * darkens the glurdyt start clip to 55 percent.
 */
private static final ColorMatrixColorFilter DIM_CHARACTER = brightnessFilter(.25f);
private static final ColorMatrixColorFilter DIM_TERRAN_START = brightnessFilter(.55f);

/**
 * Panel images keyed by widget id, loaded only for type 5 widgets with flag 0x8; draw paints them
 * after every animation layer.
 */
final Map<Integer, NativeArt.PCX> panels = new HashMap();
/**
 * Ids of panels that were loaded from the chat-room fallback images; draw stretches these to the
 * widget's own bounds instead of drawing them at native size.
 */
final Set<Integer> scaledPanels = new HashSet();
/**
 * Filled once by recordConnectionPanel; an empty value means nothing has been recorded yet.
 */
String connectionPanelDiagnostics155 = "";
/**
 * Animation layers in drawing order when RemasteredArt is disabled; hdLayers holds the same
 * layers, possibly reordered, for use when it is enabled.
 */
final List<Layer> layers = new ArrayList();
private final List<Layer> hdLayers = new ArrayList();
final Paint paint = new Paint();
private final Paint scrollbarPaint = new Paint();
/**
 * Cache shared by selectFrame and panel, keyed by size, kind and the current PIXELS filter
 * setting, so a change to filtering builds new bitmaps.
 */
final Map<String, Bitmap> selectors = new HashMap();
/**
 * One slot per ready-screen portrait: index i matches face widget 9+i and panel widget 15+i; a
 * slot stays null when its assets fail to load.
 */
final Bitmap[] portraitMasks = new Bitmap[4], portraitFrames = new Bitmap[4], speakerFrames = new Bitmap[4];
final Paint maskPaint = new Paint();
/**
 * elapsed drives the slide transitions and is compared against transitionDuration;
 * animationElapsed drives clip playback and fade steps. Both grow by dt on every draw.
 */
double elapsed, animationElapsed;
/**
 * Id of the widget under the pointer, or -1 for none; draw and labelCaption read it to decide
 * hover playback and caption style.
 */
int hot = -1;
/**
 * Bar height read from dlg.grp; -1 until connectionRowHeight202 first computes it.
 */
private int connectionBarHeight202 = -1;
/**
 * Extra horizontal margin on each side when the viewport is wider than 640, set by draw;
 * slideDistance adds it so that sliding widgets fully leave the wider view.
 */
private float viewportSide;
final NativeArt art;
final String name;
final NativeArt.Dialog layout;
final RemasteredMenu remastered;
private final Bitmap campaignFrameLeft, campaignFrameRight;
/**
 * slide turns transitions on; exiting switches to the exit direction and duration; selectedStart
 * keeps widget 13 in its hover state.
 */
boolean slide, exiting, selectedStart, enterSoundPlayed;
/**
 * Start appearance currently shown on ready screens; it changes only once the target clip accepts
 * the handoff.
 */
private boolean presentedStartHot;
final String paletteName;
final String artworkRecovery;
final NativeArt.PCX background, tint;
final NativeArt.Font small, tiny, large, dialogue, button;
private final NativeArt.Font mainButton;
final String recovery;
/**
 * True only on glumain when deferral was requested; hover-flagged clips are then loaded on first
 * use.
 */
private final boolean deferMainHover;

/**
 * Same as the full constructor, with hover deferral off.
 */
NativeGlue(NativeArt archive, String screen, String palette, boolean animatedEnter) {
  this(archive, screen, palette, animatedEnter, false);
}

/**
 * The order of steps matters: the layout comes first because panels, fonts and animations are
 * looked up by its widgets; the palette images come before the fonts because every face is tinted
 * with tint and background.palette; and layers must exist before the ready-screen and main-menu
 * steps that edit or remove them.
 */
NativeGlue(NativeArt archive, String screen, String palette, boolean animatedEnter, boolean deferHoverClips) {
  deferMainHover = deferHoverClips && screen.equals("glumain");
  art = archive; String gluePalette = palette;
  art.clearImages(); name = screen; slide = animatedEnter;
  try (LaunchTiming205.Span span = LaunchTiming205.span(MENU,
      "Read and parse Classic dialog BIN")) {
    layout = archive.dialog(screen);
  }
  // gluload layouts are normalized before any widget is read from them.
  if (screen.equals("gluload")) ReplayMenuLayout160.normalize(layout);
  remastered = new RemasteredMenu(screen);
  boolean campaign = screen.equals("glucmpgn") || screen.equals("gluexpcmpgn");
  campaignFrameLeft = campaign ? RemasteredArt.group("hd2/glue/palcs/backgndl.dds", -1) : null;
  campaignFrameRight = campaign ? RemasteredArt.group("hd2/glue/palcs/backgndr.dds", -1) : null;
  NativeArt.PCX wallpaper, tintPalette;
  String note = "";
  // If either palette image fails, both images are reloaded from palnl and the failure message is
  // kept as the start of the recovery note; a failure while already on palnl is rethrown because
  // no other fallback exists.
  try {
    wallpaper = menuImage(palette, true);
    tintPalette = menuImage(palette, false);
  } catch (RuntimeException corruptPalette) {
    if (palette.equals("palnl")) throw corruptPalette;
    gluePalette = "palnl";
    note = corruptPalette.getMessage();
    LaunchTiming205.note(MENU, "Original neutral palette fallback");
    wallpaper = menuImage("palnl", true);
    tintPalette = menuImage("palnl", false);
  }
  paletteName = gluePalette; artworkRecovery = note; background = wallpaper; tint = tintPalette;
  try (LaunchTiming205.Span span = LaunchTiming205.span(MENU, "Build menu font faces")) {
    small = archive.font("10", tint, background.palette, 1).presentation(false);
    tiny = archive.font("8", tint, background.palette, 1).presentation(false);
    large = archive.font("16", tint, background.palette, 1).presentation(false);
    dialogue = archive.font("14", tint, background.palette, 1).presentation(false);
    NativeArt.Font mainMenuButton;
    // When the 16x face can't be built, button shares the large face.
    try {
      mainMenuButton = archive.font("16x", tint, background.palette, 1).presentation(true);
    } catch (Exception ignored) {
      mainMenuButton = large;
    }
    button = mainMenuButton;
    // On glumain with RemasteredArt enabled, main buttons use a 14 face with presentation(true);
    // everywhere else mainButton is just button.
    mainButton = name.equals("glumain") && RemasteredArt.enabled()
        ? archive.font("14", tint, background.palette, 1).presentation(true) : button;
  }
  // Collects the sizes whose face reports fallback, in this fixed order; for example, failing tiny
  // and large faces give "8, 16" in the note.
  List<String> systemSizes = new ArrayList<>();
  if (tiny.fallback) systemSizes.add("8");
  if (small.fallback) systemSizes.add("10");
  if (dialogue.fallback) systemSizes.add("14");
  if (large.fallback) systemSizes.add("16");
  if (button.fallback) systemSizes.add("16x");
  if (!systemSizes.isEmpty()) {
    note += (note.isEmpty() ? "" : "\n")
        + "Original fonts unavailable: " + String.join(", ", systemSizes)
        + ". Styled Android font with menu palette shading is in use.";
  }
  // A second sentence is added when any face borrowed another size; it is joined to the earlier
  // text by a newline only when that text is not empty.
  recovery = tiny.substitute != null || small.substitute != null
      || dialogue.substitute != null || large.substitute != null
      || button.substitute != null
      ? note + (note.isEmpty() ? "" : "\n")
        + "Available original font sizes are reused for missing sizes. "
        + "See Font choices below."
      : note;

  // Palette index that marks see-through glass pixels in panels.
  int effectIndex = 0x8a;
  // glumain skips reading teffect.pcx when no panel has both flags 0x8 and 0x40000, and the
  // default index is kept. Other screens always try the read, and a read failure also keeps the
  // default.
  if (!name.equals("glumain") || hasGlassPanel(layout)) {
    try (LaunchTiming205.Span span = LaunchTiming205.span(MENU, "Read panel effects palette")) {
      // The effect index is the low byte of the second pixel of teffect.pcx.
      effectIndex = archive.pcx("glue/" + paletteName + "/teffect.pcx", false, -1)
          .pixels[1] & 0xff;
    } catch (RuntimeException ignored) {}
  } else LaunchTiming205.note(MENU, "Panel effects palette skipped; no glass panels");
  // On glumain with RemasteredArt enabled, widgets 5, 8 and 9 must all exist for the dock to be
  // split; widget 5 then gets no animation layers, and mainMenuControls reshapes it.
  boolean splitHdOptionsDock = name.equals("glumain") && RemasteredArt.enabled()
      && layout.get(5) != null && layout.get(8) != null && layout.get(9) != null;
  for (NativeArt.Widget rect : layout.widgets) {
    // Flag 0x40000 passes the glass effect index to the loader; without it, -1 is passed.
    if (rect.type == 5 && (rect.flags & 0x8) != 0) {
      try { panels.put(rect.id, archive.pcx(NativeArt.normal(rect.text), true,
          (rect.flags & 0x40000) != 0 ? effectIndex : -1)); } catch (Exception ignored) {
        // On glucustm, panels 1, 2 and 19 fall back to chat-room images (pjoin for 2, plist
        // otherwise) and are recorded in scaledPanels so that draw stretches them.
        if (name.equals("glucustm") && (rect.id == 1 || rect.id == 2 || rect.id == 19)) {
          try {
            NativeArt.PCX panel = archive.pcx(rect.id == 2
                ? "glue/chatroom/pjoin.pcx" : "glue/chatroom/plist.pcx", true,
                effectIndex);
            panels.put(rect.id, panel);
            scaledPanels.add(rect.id);
          } catch (Exception ignoredFallback) {}
        }
      }
    }
    NativeArt.PCX panel = panels.get(rect.id);
    String hdPanel = remastered.panelPath140(rect.id);
    // Registers an HD replacement for the panel image only when remastered gives a path and that
    // image loads.
    if (panel != null && hdPanel != null) {
      Bitmap hd = RemasteredArt.group(hdPanel, -1);
      if (hd != null) RemasteredArt.register(panel.image, hd);
    }
    if (splitHdOptionsDock && rect.id == 5) continue;
    List<NativeArt.Anim> controls = layout.animations(rect);
    // Except on ready screens, controls are reversed and then stably sorted so that flag-8 hover
    // clips come after the others, keeping the reversed order within each group; for example, [a,
    // h1, b, h2] becomes [b, a, h2, h1].
    if (!name.startsWith("glurdy")) {
      Collections.reverse(controls);
      Collections.sort(controls, (a, b) -> Integer.compare(a.flags & 8, b.flags & 8));
    }
    // Each control gets a lazy loader that tries the archive bytes, then a classic movie file,
    // then an HD animation alone. It returns null when none exists, and any HD geometry is applied
    // to whichever movie was built.
    for (NativeArt.Anim control : controls) addMovie(rect, control, () -> {
      try (LaunchTiming205.Span span = LaunchTiming205.span(MENU, animationStage(control.name))) {
        byte[] movie = archive.read(control.name);
        RemasteredMenu.Animation hd = remastered.animation(rect.id, control);
        File classic = movie == null ? ClassicMovies140.file(control.name) : null;
        if (movie == null && classic == null && hd == null) return null;
        NativeArt.Movie result = movie != null
            ? new NativeArt.Movie(movie, control.name)
            : classic != null ? new NativeArt.Movie(classic, control.name)
            : new NativeArt.Movie(hd.path, Math.round(hd.bounds[2]),
                Math.round(hd.bounds[3]));
        if (hd != null) result.menuGeometry(hd.path, hd.bounds);
        return result;
      }
    });
  }
  // DST_IN keeps the destination only where the mask is opaque, so drawing a portrait mask with
  // maskPaint limits the portrait to glass pixels.
  maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
  // Ready-screen names end in a one-letter side that builds the asset folder; for example, glurdyt
  // gives glue/readyt/ and files such as tframe1.pcx.
  if (name.startsWith("glurdy")) {
    String side = name.substring(name.length() - 1), base = "glue/ready" + side + "/";
    for (int i = 0; i < 4; i++) {
      try {
        NativeArt.Widget panel = layout.get(15 + i), face = layout.get(9 + i);
        NativeArt.PCX source = panels.get(9 + i);
        if (panel != null && source != null) {
          // Opaque mask wherever the portrait panel shows glass pixels.
          int[] pixels = new int[panel.w * panel.h];
          // Maps each panel pixel into the face panel's image by the offset between the two
          // widgets; for example, a panel at x=100 over a face at x=90 reads source column 10 for
          // x=0. Pixels outside the source stay transparent.
          for (int y = 0; y < panel.h; y++) for (int x = 0; x < panel.w; x++) {
            int sx = panel.x + x - face.x, sy = panel.y + y - face.y;
            if (sx >= 0 && sy >= 0 && sx < source.width && sy < source.height
                && (source.pixels[sy * source.stride + sx] & 0xff) == effectIndex)
              pixels[y * panel.w + x] = 0xffffffff;
          }
          portraitMasks[i] = Bitmap.createBitmap(pixels, panel.w,
              panel.h, Bitmap.Config.ARGB_8888);
        }
        // An exception anywhere for portrait i skips the rest of that portrait's assets but not
        // the later portraits.
        portraitFrames[i] = archive.pcx(base + side + "frame" + (i + 1) + ".pcx",
            true, -1).image;
        speakerFrames[i] = archive.pcx(base + side + "frameh" + (i + 1)
            + ".pcx", true, -1).image;
      } catch (Exception ignored) {}
    }
    // On glurdyt, when RemasteredArt.carbot141() holds and the start clip has an HD movie, the
    // start widget's starton clip is dropped. Otherwise, if no starton layer exists but the file
    // is found, a hover layer is built for it.
    if (name.equals("glurdyt")) {
      Layer start = null, intro = null;
      boolean replaceStartHover;
      for (Layer item : layers) {
        if (item.spec.name.endsWith("/start.smk")) start = item;
        if (item.spec.name.endsWith("/starton.smk")) intro = item;
      }
      byte[] movie = archive.read(base + "starton.smk");
      File classic = movie == null ? ClassicMovies140.file(base + "starton.smk")
          : null;
      replaceStartHover = RemasteredArt.carbot141() && start != null && start.movie.hasHdMovie();
      if (replaceStartHover) for (Iterator<Layer> it = layers.iterator();
          it.hasNext(); ) {
        Layer item = it.next();
        if (item.widget.id == start.widget.id && item.spec.name.endsWith("/starton.smk")) {
          item.movie.close();
          it.remove();
        }
      }
      if (!replaceStartHover && intro == null && start != null
          && (movie != null || classic != null)) {
        Layer hover = new Layer();
        hover.widget = start.widget;
        hover.spec = new NativeArt.Anim();
        // Flags 4 and 8 make the built clip loop and play only while hovered, as draw interprets
        // them.
        hover.spec.flags = 4 | 8;
        hover.spec.name = base + "starton.smk";
        hover.movie = movie != null ? new NativeArt.Movie(movie, hover.spec.name)
            : new NativeArt.Movie(classic, hover.spec.name);
        RemasteredMenu.Animation hd = remastered.animation(hover.widget.id, hover.spec);
        if (hd != null) hover.movie.menuGeometry(hd.path, hd.bounds);
        // Centers the hover clip horizontally over the start clip and aligns their bottom edges;
        // for example, a start clip 100 wide at x=10 and a hover clip 80 wide give x=20.
        hover.spec.x = start.spec.x + (start.movie.bitmap.getWidth()
            - hover.movie.bitmap.getWidth()) / 2;
        hover.spec.y = start.spec.y + start.movie.bitmap.getHeight() - hover.movie.bitmap.getHeight();
        layers.add(hover);
      }
    }
    // The stable sort puts the projector clips first, so they draw beneath the other clips on
    // ready screens.
    Collections.sort(layers, (a, b) -> Integer.compare(projector(a) ? 0 : 1,
        projector(b) ? 0 : 1));
  }
  // hdLayers starts as a copy of the final order; on glurdyz, starton clips with HD movies move to
  // the end so that they draw last.
  hdLayers.addAll(layers);
  if (name.equals("glurdyz")) Collections.sort(hdLayers, (a, b) -> Integer.compare(
      a.spec.name.endsWith("/starton.smk") && a.movie.hasHdMovie() ? 1 : 0,
      b.spec.name.endsWith("/starton.smk") && b.movie.hasHdMovie() ? 1 : 0));
  // Must run after hdLayers is filled, because it removes dock layers from both lists.
  mainMenuControls();
  // Counts are taken only while a timing session is active. Each layer counts once: as deferred
  // while its loader is pending, otherwise as an async or a plain clip.
  if (deferMainHover && LaunchTiming205.current() != null) {
    int deferred = 0, clips = 0, cinematics = 0;
    for (Layer item : layers) {
      if (item.loader != null) deferred++;
      else if (item.movie != null && item.movie.hasAsyncMenuMovie140())
        cinematics++;
      else if (item.movie != null) clips++;
    }
    LaunchTiming205.count(MENU, "Panel bitmaps", panels.size());
    LaunchTiming205.count(MENU, "Hover clips deferred until first use", deferred);
    LaunchTiming205.count(MENU, "Visible Smacker clips", clips);
    LaunchTiming205.count(MENU,
        "Visible WebM clips (frames decoded asynchronously)", cinematics);
    LaunchTiming205.count(MENU, "System fallback font faces", systemSizes.size());
    LaunchTiming205.note(MENU, splitHdOptionsDock
        ? "HD Options dock; Classic editor clips skipped"
        : "Original control layout");
  }
}

/**
 * The 4x5 matrix multiplies red, green and blue by brightness and leaves alpha unchanged; for
 * example, 0.25 turns 200 into 50.
 */
private static ColorMatrixColorFilter brightnessFilter(float brightness) {
  return new ColorMatrixColorFilter(new float[] {
      brightness, 0, 0, 0, 0, 0, brightness, 0, 0, 0,
      0, 0, brightness, 0, 0, 0, 0, 0, 1, 0 });
}

/**
 * Maps the known main-menu clip paths to timing-stage labels; every other path shares one label.
 */
private static String animationStage(String screenAnimation) {
  switch (screenAnimation) {
    case "glue/mainmenu/single.smk": return "Load Single Player animation";
    case "glue/mainmenu/multi.smk": return "Load Multiplayer animation";
    case "glue/mainmenu/editor.smk": return "Load App Options animation";
    case "glue/mainmenu/exit.smk": return "Load Exit animation";
    default: return "Load other menu animations";
  }
}

/**
 * True when any type 5 widget has both flag 0x8, which makes it a loaded panel, and flag 0x40000,
 * which selects the glass effect.
 */
private static boolean hasGlassPanel(NativeArt.Dialog menu) {
  for (NativeArt.Widget widget : menu.widgets) if (widget.type == 5
      && (widget.flags & 0x40008) == 0x40008) return true;
  return false;
}

/**
 * Loads backgnd.pcx or tfont.pcx from the palette folder; exceptions propagate so that the
 * constructor can fall back to palnl.
 */
private NativeArt.PCX menuImage(String path, boolean wallpaper) {
  try (LaunchTiming205.Span span = LaunchTiming205.span(MENU,
      wallpaper ? "Background PCX and optional HD replacement"
          : "Font tint PCX")) {
    return art.pcx("glue/" + path + (wallpaper ? "/backgnd.pcx" : "/tfont.pcx"), false, -1);
  }
}

/**
 * With deferral on, hover clips (flag 8) stay unloaded; every other layer is loaded at once and
 * dropped when its movie is null.
 */
private void addMovie(NativeArt.Widget rect, NativeArt.Anim control,
                      java.util.function.Supplier<NativeArt.Movie> load) {
  Layer layer = new Layer();
  layer.widget = rect; layer.spec = control; layer.loader = load;
  if (deferMainHover && (control.flags & 8) != 0 || layer.prepare())
    layers.add(layer);
}

/**
 * Runs on glumain only. Without RemasteredArt, widget 5 is reshaped only while it still has the
 * expected placement (x 0, y 345, smk 0), so a layout that differs is left alone; it then becomes
 * a type 14 widget with editor clips. With RemasteredArt, the dock's layers are removed and
 * widgets 5 and 8 are stacked above widget 9, taking its size and text geometry.
 */
private void mainMenuControls() {
  if (!name.equals("glumain")) return;
  NativeArt.Widget dockRect = layout.get(5);
  NativeArt.Widget rebelsRect = layout.get(9);
  NativeArt.Widget terranRect = layout.get(8);
  if (!RemasteredArt.enabled()) {
    if (dockRect == null || dockRect.x != 0 || dockRect.y != 345
        || dockRect.smk != 0) return;
    dockRect.x = 375;
    dockRect.y = 104;
    dockRect.w = 225;
    dockRect.h = 148;
    dockRect.tx = 0;
    dockRect.ty = 0;
    dockRect.rw = 224;
    dockRect.rh = 147;
    dockRect.rx = 3;
    dockRect.ry = 0;
    dockRect.rx2 = 160;
    dockRect.ry2 = 140;
    dockRect.flags = 0x1106218;
    dockRect.type = 14;
    // Adds the looping still editor clip (flag 4) and the looping hover clip (flags 4|8) at offset
    // 21,16.
    classicEditorLayer(dockRect, "glue/mainmenu/editor.smk", 4, 0, 0);
    classicEditorLayer(dockRect, "glue/mainmenu/editoron.smk", 12, 21, 16);
    return;
  }
  if (dockRect == null || rebelsRect == null || terranRect == null) return;
  // Dock layers must leave both lists and have their movies closed here, since close only walks
  // layers and these would otherwise stay open.
  for (Iterator<Layer> it = layers.iterator(); it.hasNext(); ) {
    Layer layer = it.next();
    if (layer.widget.id != 5) continue;
    hdLayers.remove(layer);
    if (layer.movie != null) layer.movie.close();
    it.remove();
  }
  // Stacks the buttons upward in 30-unit steps: with widget 9 at y=300, the dock goes to 270 and
  // widget 8 to 240.
  dockRect.x = terranRect.x = rebelsRect.x;
  dockRect.y = rebelsRect.y - 30;
  terranRect.y = rebelsRect.y - 60;
  dockRect.w = terranRect.w = rebelsRect.w;
  dockRect.h = terranRect.h = rebelsRect.h;
  dockRect.tx = rebelsRect.tx;
  dockRect.ty = rebelsRect.ty;
  dockRect.rx = rebelsRect.rx;
  dockRect.ry = rebelsRect.ry;
  dockRect.rx2 = rebelsRect.rx2;
  dockRect.ry2 = rebelsRect.ry2;
  dockRect.rw = rebelsRect.rw;
  dockRect.rh = rebelsRect.rh;
  dockRect.flags = rebelsRect.flags;
}

/**
 * Builds an animation entry for the dock whose loader tries the archive bytes, then a classic
 * file, and returns null when neither exists.
 */
private void classicEditorLayer(final NativeArt.Widget rect, final String animation,
                                int flags, int x, int y) {
  NativeArt.Anim control = new NativeArt.Anim();
  control.name = animation;
  control.flags = flags;
  control.x = x;
  control.y = y;
  addMovie(rect, control, () -> {
    byte[] movie = art.read(animation);
    File classic = movie == null ? ClassicMovies140.file(animation) : null;
    if (movie == null && classic == null) return null;
    return movie != null ? new NativeArt.Movie(movie)
        : new NativeArt.Movie(classic, null);
  });
}

/**
 * Builds a fresh screen from the archive with the same name, palette and slide setting, then
 * copies the clocks, hover state and transition state. Per-layer fade and hover timing is copied
 * only for layers that match by widget id and clip name. Deferral is not passed on, so every clip
 * of the rebuilt screen loads at once.
 */
NativeGlue refreshGraphics141(NativeArt archive) {
  NativeGlue updated = new NativeGlue(archive, name, paletteName, slide);
  updated.elapsed = elapsed;
  updated.enterSoundPlayed = enterSoundPlayed;
  updated.animationElapsed = animationElapsed;
  updated.exiting = exiting;
  updated.selectedStart = selectedStart;
  updated.presentedStartHot = presentedStartHot;
  updated.hot = hot;
  updated.viewportSide = viewportSide;
  for (Layer next : updated.layers) for (Layer old : layers) {
    if (next.widget.id == old.widget.id && next.spec.name.equals(old.spec.name)) {
      next.hotTime = old.hotTime;
      next.fadeLevel = old.fadeLevel;
      next.wasHot = old.wasHot;
      next.startingHover153 = old.startingHover153;
      break;
    }
  }
  return updated;
}

/**
 * Projector clips are the proj intro and its proloop loop.
 */
private static boolean projector(Layer layer) {
  return layer.spec.name.endsWith("/proj.smk") || layer.spec.name.endsWith("/proloop.smk");
}

/**
 * Returns the length of the proj intro on the same widget, frames times interval, or 0 when there
 * is none, so the loop starts at once; for example, 20 frames at 50 give 1000.
 */
private double projectorIntro(Layer clip) {
  for (Layer item : layers) if (item.widget.id == clip.widget.id
      && item.spec.name.endsWith("/proj.smk"))
    return (double) item.movie.frames * item.movie.interval;
  return 0;
}

/**
 * Horizontal distance a widget travels during the transition; 0 means it stays put. Many widgets
 * follow an anchor panel so that they slide together with it.
 */
float slideDistance(NativeArt.Widget rect) {
  NativeArt.Widget anchor = rect;

  if (!slide) return 0;
  if (name.equals("glucmpgn") || name.equals("gluexpcmpgn")) {
    if (rect.id >= 6 && rect.id <= 8) return 0;
    if (rect.id == 5 || rect.id == 11) anchor = layout.get(1);
    else if (rect.id == 9 || rect.id == 10) anchor = layout.get(3);
  } else if (name.equals("glucustm")) {
    if (rect.id == 12) anchor = layout.get(4);
    else if (rect.id == 13) anchor = layout.get(3);
    else if (rect.id >= 20 && rect.id <= 35) anchor = layout.get(19);
    else if (rect.id == 7 || rect.id == 8 || rect.id == 10 || rect.id == 11)
      anchor = layout.get(2);
    else if (rect.type != 5) anchor = layout.get(1);
  } else if (name.equals("glulogin")) {
    if (rect.id == 4) anchor = layout.get(3);
    else if (rect.id == 5) anchor = layout.get(2);
    else if (rect.id >= 6 && rect.id <= 9) anchor = layout.get(1);
  } else if (name.startsWith("glurdy")) {
    // Portrait labels follow the portrait panel they belong to.
    if (rect.id >= 15 && rect.id <= 18) anchor = layout.get(rect.id - 6);
    else if (rect.id == 1 || rect.id == 13) return 0;
    else if (rect.id == 14) anchor = layout.get(7);
    else if (rect.id == 20) anchor = layout.get(5);
    else if (rect.id == 65526) anchor = layout.get(9);
    else if (rect.id == 65525 || rect.id == 65535) anchor = layout.get(6);
  }
  if (anchor == null) return 0;
  // An anchor whose center lies left of 320 slides off to the left by its right edge plus
  // viewportSide; otherwise it slides off to the right. For example, x=100 and w=200 give a center
  // of 200 and a distance of -300 minus the margin.
  return anchor.x + anchor.w / 2 < 640 / 2
      ? -(anchor.x + anchor.w) - viewportSide
      : 640 - anchor.x + viewportSide;
}

/**
 * Returns the panel whose y sets the vertical slide for widgets that rise from the bottom; it
 * returns null when slide is off or the widget slides sideways.
 */
private NativeArt.Widget bottomPanel(NativeArt.Widget rect) {
  if (!slide) return null;
  int id = rect.id;
  if (name.equals("glulogin")
      && (id == 2 || id == 5)) return layout.get(2);
  if (name.equals("glucustm")
      && (id == 3 || id == 13)) return layout.get(3);
  if (name.equals("gluconn")
      && (id == 3 || id == 10)) return layout.get(3);
  if (name.equals("glujoin")
      && (id == 3 || id == 14)) return layout.get(3);
  if (name.startsWith("glurdy")
      && (id == 5 || id == 20)) return layout.get(5);
  if (name.startsWith("glurdy")
      && (id == 7 || id == 14)) return layout.get(7);
  if (name.equals("gluload")) {
    if (rect.type == 5 && rect.text != null
        && NativeArt.normal(rect.text).endsWith("/pcancel.pcx")) return rect;
    // On gluload, the action widget follows the pcancel panel when one exists, and otherwise its
    // own position.
    if (id == ReplayMenuLayout160.actionId(layout, false)) {
      for (NativeArt.Widget item : layout.widgets) if (item.type == 5
          && item.text != null
          && NativeArt.normal(item.text).endsWith("/pcancel.pcx")) return item;
      return rect;
    }
  }
  return null;
}

/**
 * Vertical movers get no horizontal shift, so each widget moves along only one axis.
 */
float shift(NativeArt.Widget rect) {
  if (bottomPanel(rect) != null) return 0;
  return MenuMotion195.offset(slideDistance(rect), elapsed, exiting);
}

float shiftY(NativeArt.Widget rect) {
  NativeArt.Widget bottom = bottomPanel(rect);
  // The distance runs from the panel's top to the bottom of the 480-high layout; for example,
  // y=400 gives 80.
  return bottom == null ? 0 : MenuMotion195.offset(480 - bottom.y,
      elapsed, exiting);
}

/**
 * Returns 0 when slide is off, so transitionDone is true from the first frame.
 */
int transitionDuration(boolean retreat) {
  return slide ? retreat ? EXIT_MS : ENTER_MS : 0;
}

boolean transitionDone() {
  return elapsed >= transitionDuration(exiting);
}

/**
 * The choice widgets 6 to 8 on campaign screens never slide and appear only after the enter
 * transition.
 */
boolean campaignChoice(int id) {
  return (name.equals("glucmpgn") || name.equals("gluexpcmpgn"))
      && id >= 6 && id <= 8;
}

/**
 * Labels show once entry has finished and until exit starts; labels on widgets that never move
 * also show during the transitions, except campaign choices.
 */
boolean labelVisible(int id) {
  NativeArt.Widget rect = layout.get(id);
  return campaignChoice(id) ? rect != null && !exiting && transitionDone()
      : rect != null && ((!exiting && transitionDone())
      || (slideDistance(rect) == 0 && bottomPanel(rect) == null));
}

/**
 * On ready screens with async start and starton clips on widget 13, the shown appearance switches
 * only when the target clip reports its handoff ready, so the previous appearance stays until
 * then; elsewhere the requested state is returned directly.
 */
private boolean startAppearance(boolean rollover) {
  if (!name.startsWith("glurdy")) return rollover;
  Layer still = null, motion = null;
  for (Layer item : layers) if (item.widget.id == 13) {
    if (item.spec.name.endsWith("/start.smk")) still = item;
    if (item.spec.name.endsWith("/starton.smk")) motion = item;
  }
  if (still == null || motion == null || !still.movie.hasAsyncMenuMovie140()
      || !motion.movie.hasAsyncMenuMovie140()) return rollover;
  if (rollover != presentedStartHot) {
    Layer selected = rollover ? motion : still;
    if (selected.movie.prepareMenuHandoff(animationElapsed,
        (selected.spec.flags & 4) != 0)) presentedStartHot = rollover;
  }
  return presentedStartHot;
}

/** Draws the chat room panels at fixed bounds; returns false for other widgets. */
static boolean drawRoomPanel199(Canvas canvas, NativeArt.Widget rect,
                             float offset, Bitmap hdPanel, boolean rightEdge) {
  // Fixed bounds per room panel id, moved sideways by offset; the HD panel drawer is tried first,
  // and a plain stretched draw is the fallback.
  if (rect.type != 5) return false;
  int left, top, width, height;
  switch (rect.id) {
    case 4:
      left = 436; top = 336; width = 204; height = 71; break;
    case 3:
      left = 472; top = 356; width = 168; height = 91; break;
    case 2:
      left = 400; top = 0; width = 240; height = 333; break;
    case 1:
      left = 0; top = 0; width = 364; height = 356; break;
    default:
      return false;
  }
  RectF at = new RectF(left + offset, top, left + offset + width,
      top + height);
  if (!RemasteredArt.enabled() || !RemasteredArt.drawMenuPanel(
      canvas, hdPanel, at.left, at.top, width, rightEdge, NativeArt.PIXELS))
    canvas.drawBitmap(hdPanel, null, at, NativeArt.PIXELS);
  return true;
}

/**
 * Draws in a 640-wide viewport, which leaves viewportSide at 0.
 */
void draw(Canvas canvas, double dt) {
  draw(canvas, dt, 640);
}

/**
 * Each frame advances the clocks, draws the backdrop and the campaign side frames, then the
 * animation layers, then the panels; captions are drawn separately through label.
 */
void draw(Canvas canvas, double dt, float viewportWidth) {
  viewportSide = RemasteredArt.enabled()
      ? Math.max(0, (viewportWidth - 640) / 2) : 0;
  elapsed += dt;
  double before = animationElapsed;
  animationElapsed += dt;
  // Whole 10 ms fade steps passed this frame, at most 7.
  int smkSteps = (int) Math.min(7, (long) (animationElapsed / 10)
      - (long) (before / 10));
  RemasteredArt.drawBackdrop(canvas, background.image, viewportWidth,
      NativeArt.PIXELS);
  // The side frames fill the margins: the left frame spans from -viewportSide to 320-viewportSide.
  if (RemasteredArt.enabled() && campaignFrameLeft != null
      && campaignFrameRight != null) {
      canvas.drawBitmap(campaignFrameLeft, null,
          new RectF(-viewportSide, 0, 320 - viewportSide, 480),
          NativeArt.PIXELS);
      canvas.drawBitmap(campaignFrameRight, null,
          new RectF(320 + viewportSide, 0, 640 + viewportSide, 480),
          NativeArt.PIXELS);
  }
  boolean startHot = startAppearance((hot == 13 && !exiting)
      || selectedStart);

  // When RemasteredArt is enabled, hdLayers holds the same clips, possibly in another order.
  for (Layer clip : RemasteredArt.enabled() ? hdLayers : layers) {
    if (campaignChoice(clip.widget.id) && !labelVisible(clip.widget.id))
      continue;
    // Campaign choice clips start their clock only after the enter transition, so they begin at
    // frame 0 when they appear; for example, 800 minus ENTER_MS gives 130.
    double cinematicElapsed = Math.max(0, animationElapsed
        - (slide && campaignChoice(clip.widget.id)
        ? transitionDuration(false) : 0));
    // On ready screens, widget 13 follows startAppearance; elsewhere a clip is hot while pointed
    // at and not exiting, and widget 13 also stays hot once start is selected.
    boolean hoverActive = clip.widget.id == 13
        && name.startsWith("glurdy") ? startHot : (hot == clip.widget.id
        && !exiting) || (selectedStart && clip.widget.id == 13);
    // The fade is updated every frame, even for clips skipped below, so fade-outs keep
    // progressing.
    clip.fadeLevel = MenuMotion195.fade(clip.fadeLevel, clip.spec.flags,
        hoverActive, smkSteps);
    boolean hoverEdge = (clip.spec.flags & 8) != 0
        && (!name.startsWith("glurdy") || clip.widget.id != 13);
    // On the first hot frame the hover clock restarts, and hover clips (except the ready start
    // widget) must first pass a start handoff.
    if (hoverActive && !clip.wasHot) {
      clip.hotTime = 0;
      clip.startingHover153 = hoverEdge;
    }
    clip.wasHot = hoverActive;
    // Hover-only clips are not drawn while cold; on ready screens, starton clips still get
    // prepareMenuFrame.
    if ((clip.spec.flags & 8) != 0 && !hoverActive) {
      if (name.startsWith("glurdy") && clip.spec.name.endsWith("/starton.smk"))
        clip.movie.prepareMenuFrame();
      continue;
    }

    // A deferred clip loads on its first needed draw; the load runs once, and after a failure the
    // layer is skipped every frame.
    if (clip.movie == null && !clip.prepare()) continue;
    // The first hot frame is skipped until prepareMenuStart153 succeeds, and hotTime only advances
    // after that.
    if (hoverActive && clip.startingHover153) {
      if (!clip.movie.prepareMenuStart153((clip.spec.flags & 4) != 0)) continue;
      clip.startingHover153 = false;
    } else if (hoverActive) clip.hotTime += dt;
    // While hovered, the still start clip on ready screens is skipped or drawn depending on the
    // related starton clip's waitingForHdFrame; on glurdyz with an HD start movie it is always
    // drawn.
    if (hoverActive && name.startsWith("glurdy")
        && clip.spec.name.endsWith("/start.smk")) {
      boolean waitingForHd = false;
      for (Layer related : layers) if (related.widget.id == clip.widget.id
          && related.spec.name.endsWith("/starton.smk"))
        waitingForHd = !related.movie.waitingForHdFrame();
      if (name.equals("glurdyz") && clip.movie.hasHdMovie()) waitingForHd = false;
      if (waitingForHd) continue;
    }
    // Hover clips use their own hover clock so that they start from their first frame; other
    // clips, and widget 13 on ready screens, use the shared clock.
    double time = name.startsWith("glurdy") && clip.widget.id == 13
        ? cinematicElapsed : (clip.spec.flags & 8) != 0
        ? clip.hotTime : cinematicElapsed;
    boolean loop = (clip.spec.flags & 4) != 0;
    // The loop waits for the intro's length and then plays from its own start; for example, an
    // intro of 1000 and a time of 1200 give a loop time of 200. The intro stops drawing at its
    // length when a loop exists, so the two never show together.
    if (clip.spec.name.endsWith("/proloop.smk")) {
      time -= projectorIntro(clip);
      if (time < 0) continue;
      loop = true;
    } else if (clip.spec.name.endsWith("/proj.smk")) {
      boolean hasLoop = false;
      for (Layer related : layers) if (related.widget.id == clip.widget.id
          && related.spec.name.endsWith("/proloop.smk")) hasLoop = true;
      if (hasLoop && time >= (double) clip.movie.frames * clip.movie.interval) continue;
      loop = false;
    }
    boolean terranGlow = name.equals("glurdyp") && clip.spec.name.endsWith("/glow.smk");
    boolean inactiveFaction = campaignChoice(clip.widget.id)
        && (clip.spec.flags & 2) != 0 && !hoverActive;
    boolean terranIntro = name.equals("glurdyt")
        && clip.spec.name.endsWith("/start.smk")
        && (!RemasteredArt.carbot141() || !clip.movie.hasHdMovie());
    // The filter, alpha and transfer mode are reset for each clip because paint is shared.
    paint.setColorFilter(inactiveFaction ? DIM_CHARACTER
        : terranIntro ? DIM_TERRAN_START : null);
    // Campaign choices and the glurdyp glow draw at full alpha; other clips use fadeLevel as a
    // percentage, and an unhovered glow drops to a quarter. For example, fadeLevel 50 gives alpha
    // 128.
    paint.setAlpha(Math.round((terranGlow || campaignChoice(clip.widget.id)
        ? 1 : clip.fadeLevel / 100f) * (terranGlow && !hoverActive ? .25f : 1) * 255));
    paint.setXfermode(null);

    // The save and restore pair keeps this clip's translate and clipping from affecting later
    // clips.
    canvas.save();
    canvas.translate(0, shiftY(clip.widget));
    // On glumain, clips without an HD movie are clipped to their widget box, which moves with the
    // shift.
    if (name.equals("glumain") && !clip.movie.hasHdMovie())
      canvas.clipRect(clip.widget.x + shift(clip.widget), clip.widget.y,
          clip.widget.x + shift(clip.widget) + clip.widget.w,
          clip.widget.y + clip.widget.h);
    if (name.startsWith("glurdy")) {
      // On ready screens, clips on widgets 20 and 14 are clipped to panels 5 and 7, the bottom
      // panels they slide with.
      int clipId = clip.widget.id == 20 ? 5 : clip.widget.id == 14
          ? 7 : clip.widget.id;
      NativeArt.Widget transientPanel = layout.get(clipId);
      if (transientPanel != null && (clipId == 5 || clipId == 7))
        canvas.clipRect(transientPanel.x + shift(transientPanel),
            transientPanel.y, transientPanel.x + shift(transientPanel)
            + transientPanel.w, transientPanel.y + transientPanel.h);
    }
    clip.movie.drawMenu(canvas, clip.widget.x + shift(clip.widget),
        clip.widget.y, clip.spec.x, clip.spec.y, time, loop, paint);
    canvas.restore();
  }

  // Panels draw in layout order, over every animation layer.
  for (NativeArt.Widget rect : layout.widgets) {
    NativeArt.PCX panel = panels.get(rect.id);
    if (panel == null) continue;
    canvas.save();
    canvas.translate(0, shiftY(rect));
    // The gluconn entry panel uses explicit 340x234 bounds when it has no HD replacement, and its
    // drawing mode is recorded once.
    boolean connectionEntry = name.equals("gluconn")
        && rect.type == 5 && rect.id == 11;
    boolean connectionClassic = connectionEntry
        && (!RemasteredArt.enabled()
            || RemasteredArt.replacement(panel.image) == null);
    if (connectionEntry) recordConnectionPanel(canvas, rect, panel,
        connectionClassic);
    // glujoin room panels use fixed bounds; other glujoin panels fall through to the generic path.
    if (name.equals("glujoin") &&
        drawRoomPanel199(canvas, rect, shift(rect), panel.image,
        remastered.rightAnchor(rect.id))) {
      canvas.restore();
      continue;
    }
    // On gluload, panels with a replay rectangle are drawn into it, and the details panel has its
    // own drawer; other panels draw at their widget position. Both skip the generic path below.
    if (name.equals("gluload")) {
      RectF replay = ReplayMenuLayout160.panel(rect);
      if (replay != null) {
        replay.offset(shift(rect), 0);
        boolean list = NativeArt.normal(rect.text).endsWith("/plist.pcx");
        if (NativeArt.normal(rect.text).endsWith("/pinfo.pcx"))
          ReplayMenuLayout160.drawDetailsPanel163(canvas, panel.image, replay,
              remastered.rightAnchor(rect.id));
        else if (!RemasteredArt.enabled() || !RemasteredArt.drawMenuPanel(
            canvas, panel.image, replay.left, replay.top, replay.width(),
            list || remastered.rightAnchor(rect.id), NativeArt.PIXELS))
          canvas.drawBitmap(panel.image, null, replay, NativeArt.PIXELS);
      } else RemasteredArt.draw(canvas, panel.image, rect.x + shift(rect),
          rect.y, NativeArt.PIXELS);
      canvas.restore();
      continue;
    }
    // For the remaining panels, fallback panels are stretched to the widget, then the HD menu
    // panel drawer is tried, and otherwise a plain draw at the widget position is used.
    if (connectionClassic) {
      float x = rect.x + shift(rect);
      canvas.drawBitmap(panel.image, null, new RectF(x, rect.y,
          x + 340, rect.y + 234), NativeArt.PIXELS);
    } else if (scaledPanels.contains(rect.id)) RemasteredArt.draw(canvas, panel.image,
        null, new RectF(rect.x + shift(rect), rect.y,
        rect.x + shift(rect) + rect.w, rect.y + rect.h), NativeArt.PIXELS);
    else if (RemasteredArt.drawMenuPanel(canvas, panel.image,
        rect.x + shift(rect), rect.y,
        remastered.anchorWidth(rect.id, rect.w), remastered.rightAnchor(rect.id),
        NativeArt.PIXELS)) {}
    else RemasteredArt.draw(canvas, panel.image, rect.x + shift(rect), rect.y,
        NativeArt.PIXELS);
    canvas.restore();
  }
}

/** Records once how the connection panel is drawn. */
private void recordConnectionPanel(Canvas canvas, NativeArt.Widget rect,
                                   NativeArt.PCX panel, boolean classicDraw) {
  // The diagnostics string is built on the first call only; later calls return at once.
  if (!connectionPanelDiagnostics155.isEmpty()) return;
  Bitmap hd = RemasteredArt.replacement(panel.image);
  connectionPanelDiagnostics155 = "Connection panel: RECT " + rect.id
      + "; asset=" + rect.text + "; pixels=" + panel.width + "x"
      + panel.height + "; density=" + panel.image.getDensity() + "/"
      + canvas.getDensity() + "; mode="
      + (RemasteredArt.enabled() ? RemasteredArt.carbot141()
          ? "Carbot" : "Remastered" : "Classic")
      + "; replacement=" + (hd == null ? "none"
          : hd.getWidth() + "x" + hd.getHeight())
      + "; draw=" + (classicDraw ? "Classic 340x234 explicit bounds"
          : "HD authored bounds") + "\n";
}

/**
 * Resolves the shown text through MenuLabels before drawing it as a caption.
 */
void label(Canvas canvas, int id, String value, boolean literal) {
  NativeArt.Widget rect = layout.get(id);
  labelCaption(canvas, id,
      MenuLabels.forWidget(name, id, rect, value), literal);
}

/**
 * The text box uses rw and rh, or w and h when those are 0, minus the text offset, and is at least
 * 1. The caption is laid out in usedWidth and then squeezed horizontally to fit the box; for
 * example, a box of 100 with usedWidth 125 scales by 0.8.
 */
void labelCaption(Canvas canvas, int id, String value, boolean literal) {
  NativeArt.Widget rect = layout.get(id);
  if (!labelVisible(id)) return;
  String text = literal ? value : NativeArt.clean(value);
  NativeArt.Font fontFace = labelFont(rect);
  int width = Math.max(1, (rect.rw > 0 ? rect.rw : rect.w) - rect.tx);
  int height = Math.max(1, (rect.rh > 0 ? rect.rh : rect.h) - rect.ty);
  // Flag 0x200000 selects alignment 1 and flag 0x400000 selects 2; with neither, alignment is 0.
  int align = (rect.flags & 0x200000) != 0 ? 1
      : (rect.flags & 0x400000) != 0 ? 2
      : 0;
  int usedWidth = labelWidth(fontFace, text, width, height);
  float desiredY = labelTop153(rect, text);
  canvas.save();
  canvas.translate(labelX(rect, width) + shift(rect), desiredY + shiftY(rect));
  canvas.scale((float) width / usedWidth, 1);
  fontFace.draw(canvas, text, 0, 0, usedWidth, align,
      literal ? (hot == id ? 4 : rect.type == 14 ? 3 : 2) : 5, 0);
  canvas.restore();
}

/**
 * The top starts at y plus ty; flag 0x4000000 aligns to the bottom and 0x2000000 centers. For
 * example, a box of 40 holding two lines of 10, centered, adds 10.
 */
float labelTop153(NativeArt.Widget rect, String text) {
  NativeArt.Font fontFace = labelFont(rect);
  int width = Math.max(1, (rect.rw > 0 ? rect.rw : rect.w) - rect.tx);
  int height = Math.max(1, (rect.rh > 0 ? rect.rh : rect.h) - rect.ty);
  int used = labelWidth(fontFace, text, width, height);
  int glyphHeight =
      fontFace.lines(text, used).size() * fontFace.height;
  float desiredY = rect.y + rect.ty;
  if ((rect.flags & 0x4000000) != 0) desiredY += height - glyphHeight;
  else if ((rect.flags & 0x2000000) != 0) desiredY += (height - glyphHeight) / 2f;
  if (RemasteredArt.enabled() && name.equals("gluexpcmpgn")
      && (rect.id == 6 || rect.id == 8)) desiredY += 4;
  return desiredY;
}

/**
 * The row height is the font height minus 3, or the bar height from dlg.grp when that is larger,
 * and is at least 1. The file is read only once; a short file or a first u16 of 77 or less gives a
 * bar height of 0.
 */
int connectionRowHeight202(NativeArt.Font text) {
  if (connectionBarHeight202 < 0) {
    byte[] palette = art.read("glue/" + paletteName + "/dlg.grp");
    connectionBarHeight202 = palette == null
        || palette.length < 630
        || NativeArt.u16(palette, 0) <= 77
        ? 0 : palette[625] & 0xFF;
  }
  return Math.max(1, Math.max(text.height - 3, connectionBarHeight202));
}

/**
 * Flag 0x4000 picks the button face; otherwise flag 0x800 or type 14 gives large, flag 0x400 gives
 * small, and anything else gives tiny.
 */
NativeArt.Font labelFont(NativeArt.Widget rect) {
  if ((rect.flags & 0x4000) != 0)
    return name.equals("glumain") && RemasteredArt.enabled() ? mainButton : button;
  return (rect.flags & 0x800) != 0 || rect.type == 14
      ? large : (rect.flags & 0x400) != 0 ? small : tiny;
}

/**
 * Centers the caption on an HD clip's visual center when the movie reports a finite one, and
 * otherwise uses the left edge plus tx; for example, x=50, a center of 120 and a width of 100 give
 * 120.
 */
float labelX(NativeArt.Widget rect, int width) {
  if (rect.id == 6 && name.equals("gluexpcmpgn")
      && RemasteredArt.enabled()) {
    for (Layer clip : layers) if (clip.widget.id == rect.id
        && clip.spec.name.endsWith("/disk.smk")) {
      float center = clip.movie.menuCenterX();
      if (Float.isFinite(center))
        return rect.x + center - width / 2f;
    }
  }
  if (rect.id == 13 && name.startsWith("glurdy")
      && RemasteredArt.enabled()) {
    String suffix = name.equals("glurdyp") ? "/glow.smk" : "/start.smk";
    for (Layer clip : layers) if (clip.widget.id == rect.id
        && clip.spec.name.endsWith(suffix)) {
      float center = clip.movie.menuCenterX();
      if (Float.isFinite(center)) return rect.x + center - width / 2f;
    }
  }
  return rect.x + rect.tx;
}

/** Widens a caption that does not fit its box to its longest line. */
static int labelWidth(NativeArt.Font fontFace, String text, int width, int height) {
  // When the wrapped lines fit the height, width is returned unchanged; otherwise the width grows
  // to the widest explicit line and is never narrower than width.
  int lines = fontFace.lines(text, width).size();
  if (lines * fontFace.height <= height) return width;
  int span = width;
  for (String row : PortText.text(text).split("\n"))
    span = Math.max(span, fontFace.measure(row));
  return span;
}

/**
 * Draws a 16-wide scrollbar from single-pixel rectangles: a darker track outline, brighter
 * arrowheads with divider lines at both ends, and a thumb marker. thumb is clamped to 0..1 and
 * mapped over height-46 units starting 23 below the top; for example, a height of 146 and a thumb
 * of 0.5 place the marker 73 below the top.
 */
void scrollbar(Canvas canvas, float sourceX, float sourceY, int height, float thumb) {
  int left = Math.round(sourceX), top = Math.round(sourceY), bottom = top + height;
  scrollbarPaint.setColor(0xFFC00024);
  canvas.drawRect(left + 1, top + 17, left + 2, bottom - 16, scrollbarPaint);
  canvas.drawRect(left + 14, top + 17, left + 15, bottom - 16, scrollbarPaint);
  canvas.drawRect(left + 1, top + 17, left + 15, top + 18, scrollbarPaint);
  canvas.drawRect(left + 1, bottom - 17, left + 15, bottom - 16, scrollbarPaint);
  scrollbarPaint.setColor(0xFFFF0033);
  // Each arrowhead is two diagonal strokes that spread by one unit every two rows over 13 rows.
  for (int i = 0; i < 13; i++) {
    int inset = i / 2;
    canvas.drawRect(left + 7 - inset, top + 1 + i, left + 9 - inset, top + 2 + i, scrollbarPaint);
    canvas.drawRect(left + 7 + inset, top + 1 + i, left + 9 + inset, top + 2 + i, scrollbarPaint);
    canvas.drawRect(left + 7 - inset, top + height - 2 - i, left + 9 - inset, top + height - 1 - i, scrollbarPaint);
    canvas.drawRect(left + 7 + inset, top + height - 2 - i, left + 9 + inset, top + height - 1 - i, scrollbarPaint);
  }
  canvas.drawRect(left + 1, top + 13, left + 15, top + 14, scrollbarPaint);
  canvas.drawRect(left + 1, top + height - 14, left + 15, top + height - 13, scrollbarPaint);

  int visible = height - 46;
  int marker = Math.round(sourceY + 23 + Math.max(0, Math.min(1, thumb)) * visible);
  canvas.drawRect(left + 5, marker - 6, left + 12, marker - 5, scrollbarPaint);
  canvas.drawRect(left + 5, marker + 6, left + 12, marker + 7, scrollbarPaint);
  for (int y = -5; y <= 5; y++) {
    int shoulder = Math.abs(y) == 5 ? 2 : Math.abs(y) == 4 ? 1 : 0;
    canvas.drawRect(left + 2 + shoulder, marker + y, left + 3 + shoulder, marker + y + 1, scrollbarPaint);
    canvas.drawRect(left + 14 - shoulder, marker + y, left + 15 - shoulder, marker + y + 1, scrollbarPaint);
  }
}

/**
 * Builds and caches a selector bar from palnl dlg.grp: frames 53, 54 and 55 are the left, repeated
 * center and right 16-wide pieces, and frame 50 sits at the right end, all vertically centered.
 * Center tiles run from 16 to w-16, so widths under 32 get none.
 */
Bitmap selectFrame(int w, int h) {
  String key = w + ":" + h + ":" + NativeArt.PIXELS.isFilterBitmap();
  if (selectors.containsKey(key)) return selectors.get(key);
  byte[] grp = art.read("glue/palnl/dlg.grp");
  Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  Canvas canvas = RemasteredArt.panelCanvas(bitmap);
  Bitmap left = NativeArt.grp(grp, 53, background.palette, true, false);
  Bitmap center = NativeArt.grp(grp, 54, background.palette, true, false);
  Bitmap right = NativeArt.grp(grp, 55, background.palette, true, false);
  Bitmap cursor = NativeArt.grp(grp, 50, background.palette, true, false);
  if (center != null) for (int x = 16; x < w - 16; x += 16)
    RemasteredArt.draw(canvas, center, x, (h - 16) / 2f, NativeArt.PIXELS);
  if (left != null) RemasteredArt.draw(canvas, left, 0, (h - 16) / 2f, NativeArt.PIXELS);
  if (right != null) RemasteredArt.draw(canvas, right, w - 16, (h - 16) / 2f, NativeArt.PIXELS);
  if (cursor != null) RemasteredArt.draw(canvas, cursor, w - 16, (h - 7) / 2f, NativeArt.PIXELS);
  RemasteredArt.finishPanel(bitmap);
  selectors.put(key, bitmap); return bitmap;
}

/**
 * Builds and caches a nine-slice panel from tile.grp frames 0 to 8, repeating the edges and middle
 * in 8-unit steps. In dialog mode, dlg.grp frames 103 to 105 form a single row stretched to the
 * full height.
 */
Bitmap panel(int w, int h, boolean dialog) {
  String key = "panel:" + w + ":" + h + ":" + dialog + ":" + NativeArt.PIXELS.isFilterBitmap();
  if (selectors.containsKey(key)) return selectors.get(key);
  Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  Canvas canvas = RemasteredArt.panelCanvas(bitmap);
  byte[] grp = art.read("glue/" + paletteName + (dialog ? "/dlg.grp" : "/tile.grp"));
  int count = dialog ? 3 : 9;
  Bitmap[] tiles = new Bitmap[count];
  for (int i = 0; i < tiles.length; i++)
    tiles[i] = NativeArt.grp(grp, (dialog ? 103 : 0) + i, background.palette, dialog, false);
  // Corners are 8 units but never more than half the box, so they never overlap; for example, w=10
  // gives 5.
  int left = Math.min(8, w / 2), top = Math.min(8, h / 2);
  for (int row = 0; row < (dialog ? 1 : 3); row++) {
    int y1 = dialog || row == 0 ? 0 : row == 1 ? top : h - top;
    int y2 = dialog || row == 2 ? h : row == 0 ? top : h - top;
    for (int col = 0; col < 3; col++) {
      int x1 = col == 0 ? 0 : col == 1 ? left : w - left;
      int x2 = col == 2 ? w : col == 0 ? left : w - left;
      Bitmap tile = tiles[row * 3 + col];
      if (tile == null) continue;
      for (int y = y1; y < y2; y += dialog ? h : 8)
        for (int x = x1; x < x2; x += 8)
          RemasteredArt.draw(canvas, tile, null, new RectF(x, y, Math.min(x2, x + 8),
              dialog ? y2 : Math.min(y2, y + 8)), NativeArt.PIXELS);
    }
  }
  RemasteredArt.finishPanel(bitmap);
  selectors.put(key, bitmap);
  return bitmap;
}

/**
 * Closes only loaded movies, since layers still pending have none; hdLayers holds the same
 * objects, so it is only cleared.
 */
@Override public void close() {
  for (Layer layer : layers) if (layer.movie != null) layer.movie.close();
  layers.clear();
  hdLayers.clear();
}

/**
 * One animation clip bound to a widget, with a loader pending until its first prepare and hover
 * state kept across frames.
 */
static final class Layer {
  NativeArt.Widget widget;
  NativeArt.Anim spec;
  java.util.function.Supplier<NativeArt.Movie> loader;
  NativeArt.Movie movie;
  /**
   * hotTime is the hover clock used for hover clips; fadeLevel is divided by 100 to give the alpha
   * in draw.
   */
  double hotTime;
  int fadeLevel;
  boolean wasHot, startingHover153;

  /**
   * Runs the loader at most once: it is cleared even when it throws, so a failing clip stays null
   * and later calls just return false.
   */
  boolean prepare() {
    if (loader != null) try {
      movie = loader.get();
    } catch (RuntimeException ignored) {
    } finally {
      loader = null;
    }
    return movie != null;
  }
}
}
