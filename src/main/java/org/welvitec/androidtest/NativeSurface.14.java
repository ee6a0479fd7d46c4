package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView
    implements SurfaceHolder.Callback, Choreographer.FrameCallback {
  private Paint paint;
  private final ArrayList<Button> buttons;
  private final ArrayList<MenuCaption> menuCaptions;
  private final RectF mapViewport;

  private final MainActivity activity;
  private final SharedPreferences prefs;
  private final File gameFiles;
  private final File cache;

  private volatile boolean chatEditing;
  private long downAt;
  private float listVelocity;
  private int logicalWidth;
  private String page;
  private String modal;
  private String hint;
  private boolean multiplayerSetup;
  private RoomMatch nearby;
  private MatchSetup customSetup;
  private MatchSetup nearbySetup;
  private NativeGlue glue;
  private Bitmap mapThumbnail;
  private String mapPreviewError;
  private NativeArt.Font mapDetailsFont;
  private String mapDetailsText;
  private String mapDetailsWarning;
  private int mapDetailsTextWidth;
  private int mapDetailsLineHeight;
  private List<String> mapDetailsLines;
  private float mapDetailsOffset;
  private List<NativeMapCatalog113.Entry> mapCatalog113;
  private int mapSort113;
  private int mapFilter113;
  private boolean mapCatalogBusy113;
  private boolean importingMaps;
  private String mapImportStatus;
  private List<File> customMaps;
  private float mapOffset;
  private File customMap;
  private NativeMapInfo customMapInfo;
  private String customName;
  private String customDescription;
  private String customTileset;
  private int customWidth;
  private int customHeight;
  private int customStarts;
  private int customRace;

  private static final class Button {
    boolean controlGroup;
    boolean graphicsSwitch;
    int key;
    Runnable longAction;
    String modal;
    String page;
    boolean placementButton;
    Consumer<Float> slider;
    boolean vertical;
    RectF rect;
    Runnable action;
    boolean enabled;

    Button(RectF rect, Runnable action, boolean enabled) {
      this.rect = rect;
      this.action = action;
      this.enabled = enabled;
    }
  }

  /**
   * Changing maps keeps speed, difficulty and match options from the current setup and rebuilds
   * everything else. On any failure the preview is cleared and a "map-error" modal shows the
   * message. customMap then keeps its previous value.
   */
  private void selectCustomMap(java.io.File map) {
    try {
      if (map == null) {
        // Inspect the nearby source map while no custom map is selected.
        java.io.File choice = customMap;
        customMap = null;
        try {
          inspectMap(nearbySourceMap());
        } finally {
          // Restored in finally so a throw from inspectMap still leaves the earlier selection in
          // place.
          customMap = choice;
        }
      } else {
        inspectMap(map);
      }
      if (map != null && NativeMaps.owns113(gameFiles, map)) {
        try {
          // Failing to record the map in the catalog is ignored. The selection still goes ahead.
          NativeMapCatalog113.remember(map, customMapInfo);
        } catch (IOException ignored) {
        }
      }
      requireMapExpansion116(mapExpansion116());
      MatchSetup source = multiplayerSetup ? nearbySetup : customSetup;
      MatchSetup updated = new MatchSetup(multiplayerSetup);
      updated.speed = source.speed;
      updated.difficulty = source.difficulty;
      updated.matchOptions113 = source.matchOptions113;
      updated.eudTiming99 = preferredEudTiming(map);
      updated.eudOptions109 = preferredEudOptions109(map);
      String selectedName = map == null ? "" : map.getName();
      boolean useMapSettings = customMapInfo.umsRecommended();
      // A saved mode choice only counts when it was saved for this same map name. Otherwise the
      // map's own recommendation is used.
      if (prefs.getString("custom-mode-map", "__none__").equals(selectedName)) {
        useMapSettings = prefs.getBoolean("custom-mode-ums", useMapSettings);
      }
      // Maps that cannot be played as melee always use map settings, whatever was saved.
      useMapSettings = !customMapInfo.meleeCompatible || useMapSettings;
      updated.matchOptions113 =
          matchOptionsForMap114(source, useMapSettings);
      if (useMapSettings) {
        updated.setMapSettings(customMapInfo.owners, customMapInfo.races, customMapInfo.forces,
            multiplayerSetup, -1);
      } else {
        updated.limit(customStarts);
      }
      if (multiplayerSetup) nearbySetup = updated; else customSetup = updated;
      // Only a map-settings setup dictates the player's race. In melee, customRace keeps its
      // earlier value.
      if (useMapSettings) customRace = updated.races[updated.firstHumanSlot()];
      // Assigned only after the new setup is stored, so an exception above never leaves a
      // half-built selection.
      customMap = map;
      prefs.edit()
          .putString("custom-map", map != null ? map.getName() : "")
          .apply();
    } catch (Exception e) {
      clearMapPreview113();
      hint = e.getMessage();
      modal = "map-error";
    }
  }

  private void installBundledMaps() {
    try {
      BundledUmsMaps.install(activity.getAssets(), gameFiles, cache);
    } catch (IOException e) {
      mapImportStatus = "Could not install sample maps: " + e.getMessage();
    }
  }

  /**
   * Cycles the mode in three steps. Map settings go to melee, which is refused for maps that
   * aren't melee compatible. A team game goes to map settings. Any other melee mode advances
   * through setup.cycleMode(). The result is saved per map name so selectCustomMap can restore it.
   */
  private void cycleCustomMode() {
    try {
      if (customMapInfo == null) throw new IOException("Choose a readable map.");
      MatchSetup setup = multiplayerSetup ? nearbySetup : customSetup;
      if (setup.useMapSettings) {
        if (!customMapInfo.meleeCompatible) {
          throw new IOException("This map needs Use Map Settings.");
        }
        MatchSetup melee = new MatchSetup(multiplayerSetup);
        melee.speed = setup.speed;
        melee.difficulty = setup.difficulty;
        melee.matchOptions113 = matchOptionsForMap114(setup, false);
        melee.limit(customStarts);
        setup = melee;
        if (multiplayerSetup) nearbySetup = melee; else customSetup = melee;
        customRace = melee.races[0];
      } else if (setup.teamGame) {
        MatchSetup melee = new MatchSetup(multiplayerSetup);
        melee.speed = setup.speed;
        melee.difficulty = setup.difficulty;
        melee.matchOptions113 = matchOptionsForMap114(setup, true);
        melee.eudTiming99 = preferredEudTiming(customMap);
        melee.eudOptions109 = preferredEudOptions109(customMap);
        melee.setMapSettings(customMapInfo.owners, customMapInfo.races, customMapInfo.forces,
            multiplayerSetup, -1);
        setup = melee;
        if (multiplayerSetup) nearbySetup = melee; else customSetup = melee;
        customRace = melee.races[melee.firstHumanSlot()];
      } else {
        setup.cycleMode();
      }
      // The map name stored here is what selectCustomMap compares against "custom-mode-map".
      prefs.edit()
          .putString("custom-mode-map", customMap == null ? "" : customMap.getName())
          .putBoolean("custom-mode-ums", setup.useMapSettings)
          .apply();
    } catch (Exception e) {
      hint = e.getMessage();
      modal = "map-error";
    }
  }

  /**
   * Draws nothing when the current layout has no widget with this id.
   */
  private void customLabel(Canvas canvas, int id, String text, NativeArt.Font font, int color) {
    NativeArt.Widget widget = glue.layout.get(id);
    if (widget != null) {
      uiLine(canvas, text, font, widget.x, widget.y, widget.w, widget.h, color, 2);
    }
  }

  private void drawMapThumbnail(Canvas canvas, float x, float y, int width, int height) {
    paint.setColor(0xFF05080C);
    // The dark backdrop extends 2 px past the box on every side. It also fills any bars left when
    // the fitted bitmap's aspect ratio differs from the box.
    canvas.drawRect(x - 2, y - 2, x + width + 2, y + height + 2, paint);
    if (mapThumbnail != null) {
      MapDetailsLayout.Bounds fitted = MapDetailsLayout.contain(
          new MapDetailsLayout.Bounds(x, y, width, height),
          mapThumbnail.getWidth(),
          mapThumbnail.getHeight());
      RemasteredArt.draw(canvas, mapThumbnail, null,
          new RectF(fitted.left, fitted.top, fitted.right, fitted.bottom),
          NativeArt.mapPreviewPaint136());
    } else {
      // mapPreviewError must not be null whenever mapThumbnail is null. clearMapPreview113 resets
      // it to an empty string.
      uiLine(canvas, mapPreviewError.isEmpty() ? "Preview unavailable" : mapPreviewError,
          glue.small, x + 4, y + (height - 18) / 2f, width - 8, 18, 1, 2);
    }
  }

  private void drawMapDetailsThumbnail(Canvas canvas, float x, float y, int width, int height) {
    drawMapThumbnail(canvas, x, y, width, height);
    redBorder(canvas, x - 3, y - 3, width + 6, height + 6, customMapInfo != null
        && menuHot(x - 3, y - 3, width + 6, height + 6));
    add(new RectF(x - 3, y - 3, x + width + 3, y + height + 3),
        this::openMapDetails, customMapInfo != null);
  }

  private void openMapDetails() {
    if (customMapInfo == null || glue == null) return;
    if (chatEditing) closeChat();
    cancelGesture();
    // Buttons and captions from the page underneath are dropped so their hit areas can't be tapped
    // through the modal.
    buttons.clear();
    menuCaptions.clear();
    mapDetailsOffset = 0;
    modal = "map-details";
  }

  private void closeMapDetails() {
    cancelGesture();
    buttons.clear();
    menuCaptions.clear();
    modal = "";
  }

  private void prepareMapDetailsText(MapDetailsLayout layout) {
    int width = (int) layout.description.width();
    String warning = customMapInfo == null
        ? ""
        : !customMapInfo.unsupportedFeatures.isEmpty()
        ? customMapInfo.unsupportedFeatures
        : customMapInfo.eudWarning;
    // Rewrapping is cached and redone only when font, width, description or warning change.
    // clearMapPreview113 nulls mapDetailsText to force it.
    if (mapDetailsFont != glue.small || mapDetailsTextWidth != width
        || !customDescription.equals(mapDetailsText)
        || !warning.equals(mapDetailsWarning)) {
      mapDetailsFont = glue.small;
      mapDetailsTextWidth = width;
      mapDetailsText = customDescription;
      mapDetailsWarning = warning;
      String complete = mapTeamSummary()
          + (customDescription.trim().isEmpty()
          ? PortText.text("No description provided.") : customDescription);
      if (!warning.isEmpty()) {
        complete += "\n\n" + PortText.text("Compatibility") + "\n" + warning;
      }
      // Line height is at least 15 px. A font 10 px tall gives 15, one 14 px tall gives 17.
      mapDetailsLineHeight = Math.max(15, glue.small.height + 3);
      mapDetailsLines = glue.small.lines(complete, width);
    }
    // Clamped on every frame because the maximum can shrink after a rewrap or resize.
    mapDetailsOffset = MapDetailsLayout.clampOffset(mapDetailsOffset, mapDetailsMaxOffset());
  }

  private float mapDetailsMaxOffset() {
    MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
    return MapDetailsLayout.maxOffset(mapDetailsLines.size(), mapDetailsLineHeight,
        layout.description.height());
  }

  private void scrollMapDetails(float delta) {
    listVelocity = 0;
    mapDetailsOffset = MapDetailsLayout.clampOffset(mapDetailsOffset + delta, mapDetailsMaxOffset());
  }

  private boolean drawMapDetails(Canvas canvas) {
    if (!modal.equals("map-details") || glue == null) return false;
    MapDetailsLayout layout = new MapDetailsLayout(logicalWidth);
    prepareMapDetailsText(layout);
    MapDetailsLayout.Bounds panel = layout.panel;
    drawMapPopupBackground114(canvas, panel.left, panel.top, (int) panel.width(),
        (int) panel.height());

    MapDetailsLayout.Bounds heading = layout.heading;
    MapDetailsLayout.Bounds nameBox = layout.title;
    MapDetailsLayout.Bounds metadataRow = layout.metadata;
    uiLine(canvas, "Map Information", glue.large, heading.left, heading.top,
        (int) heading.width(), (int) heading.height(), 1, 2);
    List<String> lines = glue.dialogue.lines(customName, (int) nameBox.width());
    int nameLineHeight = Math.max(glue.dialogue.height, 18);
    // At least one name line is drawn even when the box is shorter than a line.
    int maxNameLines = Math.max(1, (int) nameBox.height() / nameLineHeight);
    for (int i = 0; i < Math.min(maxNameLines, lines.size()); i++) {
      String line = lines.get(i);
      // The last visible line loses whole code points, so surrogate pairs are never split, until
      // the line plus "..." fits. The isEmpty check ends the loop for very narrow boxes.
      if (i == maxNameLines - 1 && lines.size() > maxNameLines) {
        while (!line.isEmpty() && glue.dialogue.measure(line + "...") > nameBox.width()) {
          line = line.substring(0, line.offsetByCodePoints(line.length(), -1));
        }
        line = line.trim() + "...";
      }
      uiLine(canvas, line, glue.dialogue, nameBox.left, nameBox.top + i * nameLineHeight,
          (int) nameBox.width(), nameLineHeight, 1, 4);
    }
    uiLine(canvas, customWidth + " x " + customHeight + "  \u00b7  " + customTileset + "  \u00b7  "
            + customStarts + " starting locations",
        glue.small, metadataRow.left, metadataRow.top, (int) metadataRow.width(),
        (int) metadataRow.height(), 1, 2);

    MapDetailsLayout.Bounds previewLabel = layout.previewLabel;
    MapDetailsLayout.Bounds descriptionLabel = layout.descriptionLabel;
    uiLine(canvas, "Map preview", glue.small, previewLabel.left, previewLabel.top,
        (int) previewLabel.width(), (int) previewLabel.height(), 0, 2);
    uiLine(canvas, "Description", glue.small, descriptionLabel.left, descriptionLabel.top,
        (int) descriptionLabel.width(), (int) descriptionLabel.height(), 0, 2);

    MapDetailsLayout.Bounds previewBounds = layout.preview;
    MapDetailsLayout.Bounds descriptionBounds = layout.description;
    drawMapThumbnail(canvas, previewBounds.left, previewBounds.top, (int) previewBounds.width(),
        (int) previewBounds.height());
    redBorder(canvas, previewBounds.left - 3, previewBounds.top - 3, previewBounds.width() + 6,
        previewBounds.height() + 6, false);
    canvas.save();
    canvas.clipRect(descriptionBounds.left, descriptionBounds.top, descriptionBounds.right,
        descriptionBounds.bottom);
    int firstLine = Math.max(0, (int) (mapDetailsOffset / mapDetailsLineHeight));
    for (int i = firstLine; i < mapDetailsLines.size()
        && i * mapDetailsLineHeight - mapDetailsOffset < descriptionBounds.height(); i++) {
      glue.small.draw(canvas, mapDetailsLines.get(i), descriptionBounds.left,
          descriptionBounds.top + i * mapDetailsLineHeight - mapDetailsOffset,
          0, 0, 2, 0);
    }
    canvas.restore();
    drawMapDetailsScrollbar(canvas, layout);
    if (mapDetailsMaxOffset() > 0) {
      uiLine(canvas,
          mapDetailsOffset >= mapDetailsMaxOffset() ? "End of description" : "Scroll to read more",
          glue.tiny, descriptionBounds.left, 390, (int) descriptionBounds.width(), 14,
          1, 2);
    }

    MapDetailsLayout.Bounds close = layout.close;
    // On the nearby page the joined room's setup is used when there is one.
    MatchSetup setup = page.equals("nearby")
        ? nearby != null ? nearby.setup : nearbySetup
        : multiplayerSetup ? nearbySetup : customSetup;
    if (showEudOptionsButton107(setup)) {
      redButton(canvas, "Close", close.left, close.top,
          (int) close.width(), (int) close.height(), this::closeMapDetails, true);
    } else {
      redButton(canvas, "Text language", panel.left + 32, close.top,
          264, (int) close.height(), this::openMapTextLanguage107,
          mapTextLanguageAvailable107());
      redButton(canvas, "Close", panel.left + 324, close.top,
          244, (int) close.height(), this::closeMapDetails, true);
    }
    return true;
  }

  private void drawMapDetailsScrollbar(Canvas canvas, MapDetailsLayout layout) {
    float maximum = mapDetailsMaxOffset();
    if (maximum <= 0) return;
    MapDetailsLayout.Bounds bar = layout.scrollbar;
    glue.scrollbar(canvas, bar.left, bar.top, (int) bar.height(), mapDetailsOffset / maximum);
    // Arrow zones are 17 px at each end and scroll three lines per tap. Each is disabled when
    // already at that end.
    add(new RectF(bar.left - 4, bar.top, bar.right + 4, bar.top + 17),
        () -> scrollMapDetails(-mapDetailsLineHeight * 3), mapDetailsOffset > 0);
    add(new RectF(bar.left - 4, bar.bottom - 17, bar.right + 4, bar.bottom),
        () -> scrollMapDetails(mapDetailsLineHeight * 3), mapDetailsOffset < maximum);
    Button knob = new Button(
        new RectF(bar.left - 4, bar.top + 17, bar.right + 4, bar.bottom - 17),
        () -> { }, true);
    knob.vertical = true;
    // Kept in one-element arrays so the lambda can update them.
    final long[] gesture = { Long.MIN_VALUE };
    final float[] grip = { 0 };
    knob.slider = value -> {
      float max = mapDetailsMaxOffset();
      // The 6 px shift and 12 px reduction take half and all of the thumb size off the touch
      // position. A 112 px knob area gives a 100 px track.
      float y = value * knob.rect.height() - 6;
      float track = knob.rect.height() - 12;
      // On a new touch, keep the grab offset when it lands on the thumb.
      if (gesture[0] != downAt) {
        gesture[0] = downAt;
        float current = max > 0 ? mapDetailsOffset / max * track : 0;
        float delta = y - current;
        // A touch within 9 px of the current thumb keeps that distance so the thumb doesn't jump.
        // Farther touches centre the thumb on the finger.
        grip[0] = Math.abs(delta) <= 9 ? delta : 0;
      }
      listVelocity = 0;
      // Touches at or beyond either end snap exactly to the top or bottom.
      float position = value <= 0 ? 0 : value >= 1 ? 1 : Math.max(0, Math.min(1, (y - grip[0]) / track));
      mapDetailsOffset = position * max;
    };
    buttons.add(knob);
  }

  private float mapMaxOffset() {
    // Rows are 22 px. Ten maps in a 110 px viewport give a maximum of 220 - 110 = 110.
    return Math.max(0, customMaps.size() * 22 - mapViewport.height());
  }

  private void drawMapBrowser(Canvas canvas) {
    // Clamped first because the filtered list may have shrunk since the last frame.
    mapOffset = Math.max(0, Math.min(mapMaxOffset(), mapOffset));
    canvas.save();
    canvas.clipRect(mapViewport);
    if (customMaps.isEmpty()) {
      uiLine(canvas, PortText.text("No maps match this filter."), glue.small,
          64, mapViewport.top + 16, 260, 42, 0, 2);
    }
    for (int row = (int) (mapOffset / 22); row < customMaps.size(); row++) {
      float y = row * 22 - mapOffset;
      if (y >= mapViewport.height()) break;
      java.io.File map = customMaps.get(row);
      float top = mapViewport.top + y;
      glue.small.draw(canvas, NativeResults.fit(glue.small, NativeMaps.label(map), 260),
          64, top + 3, 260, 0, Objects.equals(map, customMap) ? 4 : 2, 0);
      // Hit areas are cut to the viewport so a partly visible row can't take taps outside the
      // list.
      add(new RectF(60, Math.max(mapViewport.top, top), 328,
              Math.min(mapViewport.bottom, top + 22)),
          () -> selectCustomMap(map), true);
    }
    canvas.restore();
    glue.scrollbar(canvas, 332, 130, 110,
        mapMaxOffset() == 0 ? 0 : mapOffset / mapMaxOffset());
    add(new RectF(328, 126, 352, 146),
        () -> mapOffset = Math.max(0, mapOffset - 22), mapOffset > 0);
    add(new RectF(328, 224, 352, 244),
        () -> mapOffset = Math.min(mapMaxOffset(), mapOffset + 22), mapOffset < mapMaxOffset());
    // The knob is only enabled when the list is taller than the viewport.
    Button knob = new Button(new RectF(328, 146, 352, 224), () -> { }, mapMaxOffset() > 0);
    knob.vertical = true;
    final long[] gesture = { Long.MIN_VALUE };
    final float[] grip = { 0 };
    knob.slider = value -> {
      float max = mapMaxOffset();
      float y = value * knob.rect.height() - 7;
      float track = knob.rect.height() - 14;
      // On a new touch, keep the grab offset when it lands on the thumb.
      if (gesture[0] != downAt) {
        gesture[0] = downAt;
        float current = max > 0 ? mapOffset / max * track : 0;
        float delta = y - current;
        grip[0] = Math.abs(delta) <= 9 ? delta : 0;
      }
      float position = value <= 0 ? 0 : value >= 1 ? 1 : Math.max(0, Math.min(1, (y - grip[0]) / track));
      mapOffset = position * max;
    };
    buttons.add(knob);
    redButton(canvas, "List options", 128, 98, 124, 26,
        this::openMapOptions113, !importingMaps);
    redButton(canvas, "Import", 258, 98, 94, 26,
        this::pickMapImport, !importingMaps && !mapCatalogBusy113);
  }

  private void clearMapPreview113() {
    customMapInfo = null;
    customName = PortText.text("No matching maps");
    customDescription = "";
    customStarts = customHeight = customWidth = 0;
    customTileset = "";
    mapPreviewError = "";
    mapDetailsText = null;
    // Recycled before being dropped so its pixel memory is released now rather than at collection.
    if (mapThumbnail != null) mapThumbnail.recycle();
    mapThumbnail = null;
  }

  private void refreshMapBrowser113() {
    mapCatalog113 = NativeMapCatalog113.entries(gameFiles);
    customMaps = NativeMapCatalog113.filter(mapCatalog113,
        mapFilter113, mapSort113, mapExpansion116());
    if (customMaps.isEmpty()) clearMapPreview113();
    else if (!customMaps.contains(customMap) || customMapInfo == null) {
      selectCustomMap(customMaps.get(0));
    }
    // Scrolls the selected row to the top, clamped to the maximum. indexOf returns -1 when nothing
    // is selected, and Math.max turns that into row 0.
    mapOffset = Math.min(mapMaxOffset(), Math.max(0, customMaps.indexOf(customMap)) * 22);
    listVelocity = 0;
  }
}
