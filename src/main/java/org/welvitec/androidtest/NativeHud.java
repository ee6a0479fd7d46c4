/*
 * Draws the bottom console HUD onto a canvas laid out in 640×480 logical units, widened by `extra
 * = width - 640`. It also records a touch target for every interactive element it paints. Each
 * `draw` call reads selection, card, queue and resource text from `NativeBridge.text` and parses
 * it through the `HudCache165` row caches. It then paints, in order, the portrait, the console
 * strip, the minimap, the menu, terrain and diplomacy buttons, resources, selection wireframes,
 * one info panel and the command card, rebuilding `hits` as it goes. The lookups `hit`, `hint`,
 * `blocksWorld113` and `selectionOcclusion113` use the rectangles and bounds from the most recent
 * `draw`, so they should follow it. Decoded images, panels, touch icons and the stretched console
 * bitmap are cached and rebuilt on art-revision or size changes; `close` recycles the bitmaps this
 * object allocates.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NativeHud implements AutoCloseable {

    /**
     * Logical y where the playable world ends; the 104 rows below it belong to the console. The
     * same value bounds error clipping, occlusion scans and `blocksWorld113`.
     */
    static final int WORLD_BOTTOM = 480 - 104;

    final NativeArt art;
    final int race;
    /**
     * Set at the start of each `draw` to `width - 640`; for example, width 854 gives 214 logical
     * pixels that the stretched console fills and that the info-area offsets shift by.
     */
    float extra;
    /**
     * Scale of the resource readout, applied about its translated top-left corner in
     * `drawResources`.
     */
    float resourceScale = 1f;
    /**
     * Scale of the command card about the bottom-right corner (width, 480); hit rectangles and
     * occlusion boxes use the same mapping.
     */
    float commandScale = 1f;
    /**
     * Upper bound on the scale of tooltips and command error text; each layout may shrink further
     * to fit.
     */
    float descriptionScale = 1f;
    /**
     * Logical pixels kept clear between the resource readout and the right screen edge.
     */
    float resourceRightInset;

    final NativeArt.PCX console;
    final NativeArt.PCX portraitOverlay;
    final NativeArt.PCX progressEmpty;
    final NativeArt.PCX progressFull;
    final NativeArt.Dialog commandLayout;
    final NativeArt.Dialog production;

    final JSONObject maps;
    final NativeArt.Font small;
    final NativeArt.Font errorShadow;
    final NativeArt.Font tiny;
    final NativeArt.Font large;
    final NativeArt.Font menuSmall;
    final NativeArt.Font menuTiny;
    final NativeArt.Font menuLarge;
    final String[] names;
    final StockText143 stockText143;
    final byte[] portraitData;
    final String[] portraitNames;
    final NativePortrait portrait;
    /**
     * Optional scenario string source; while null, `unitName` falls back to stock strings.
     */
    NativeScenarioText scenarioText;
    /**
     * Draws the production progress bar from the empty and full progress images.
     */
    private final ProductionProgress152 productionProgress152 = new ProductionProgress152();
    private final Paint consolePaint137 = new Paint();
    /**
     * Stretched console strip for the current width, owned here and recycled when replaced or in
     * `close`.
     */
    private Bitmap consoleBitmap137;
    /**
     * Width the strip was built for; -1 forces a rebuild and also disables the pixel test in
     * `consoleBlocks113`.
     */
    private int consoleWidth137 = -1;
    private boolean consoleExpanded137;
    /**
     * True when the rendered strip is used without large group icons; it narrows info-area offsets
     * and changes the occlusion cache key.
     */
    boolean compactConsole137;
    boolean largeGroupIcons;
    boolean gridHotkeys;
    boolean paused;
    boolean diplomacyVisible151;
    /**
     * In read-only mode, cancel and unload targets carry -1 instead of an index, and the command
     * card is drawn only when `showReadOnlyCommands159` is set.
     */
    boolean readOnly159, showReadOnlyCommands159;
    /**
     * Screen rectangles of the touch currently held; `draw` tests a fixed centre point of each
     * button against them to choose the pressed image.
     */
    RectF pressedButton, pressedCommand;

    /**
     * One touch target recorded while drawing. `rect` is in screen coordinates, each index field
     * is -1 when it does not apply, and at most one of the boolean flags is set by the code that
     * creates it.
     */
    static final class Hit {
        RectF rect;
        int slot = -1;
        int cancel = -1;
        int selectUnit = -1;
        int centerUnit = -1;
        int unload = -1;
        boolean more = false, terrainToggle = false, diplomacy151 = false,
                localCancel191 = false;
        String[] fields;
        String help;
    }

    final byte[] commandGrp;
    final byte[] framesGrp;
    final byte[] dialogGrp;
    final int[] palette;
    final NativeArt.PCX tint;
    /**
     * Lazily filled image caches keyed by icon index and palette variant, frame index, and panel
     * size and style; they live as long as this HUD.
     */
    final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
    final Map<Integer, Bitmap> frames = new HashMap<Integer, Bitmap>();
    final Map<String, Bitmap> panels = new HashMap<String, Bitmap>();
    final Bitmap[] resources = new Bitmap[3], supplyIcons = new Bitmap[3],
            dialogButtons = new Bitmap[5],
            diplomacyButtons153 = new Bitmap[3];
    /**
     * When non-negative, this overrides the selection as the portrait subject; `transmissionTalk`
     * then decides whether the talking portrait is used.
     */
    int transmissionType = -1;
    boolean transmissionTalk = false;
    /**
     * The wireframe tile most recently prepared in `draw`.
     */
    Bitmap wire;
    /**
     * Cleared at the start of every `draw` and refilled in drawing order, so earlier entries win
     * overlaps in `hit` except for unload areas.
     */
    final List<Hit> hits = new ArrayList<Hit>();
    /**
     * Command card page shown when more than nine commands exist; `previous` holds the card tail,
     * and a change resets the page to 0.
     */
    int page = 0;
    String previous = "";
    /**
     * One reusable wireframe bitmap per selection position, reallocated when the reported tile
     * size changes.
     */
    final Bitmap[] wireTiles = new Bitmap[12];
    final Bitmap[] cargoTiles = new Bitmap[8];
    /**
     * Scratch pixel buffer for one 64×64 passenger wireframe, passed to `drawPassenger`.
     */
    private final int[] cargoPixels = new int[64 * 64];
    // Parsed HUD rows and fields are cached between frames.
    private final HudCache165.Rows cardRows165 = new HudCache165.Rows();
    private final HudCache165.Rows wireRows165 = new HudCache165.Rows();
    private final HudCache165.Rows detailRows165 = new HudCache165.Rows();
    private final HudCache165.Rows cargoRows165 = new HudCache165.Rows();
    private final HudCache165.Fields resourceFields165 = new HudCache165.Fields();
    private final HudCache165.Fields productionFields165 =
            new HudCache165.Fields();
    /**
     * Remembers which bitmap and source text each of the 12 wire slots was last painted from, so
     * unchanged wires are not repainted.
     */
    private final HudCache165.Tiles wireCache165 =
            new HudCache165.Tiles(Math.max(1, 12));
    /**
     * -1 sentinels: the first `prepareCpuCaches165` call sees a changed art revision or lifecycle
     * unless those values are also -1.
     */
    private int cacheFrame165 = -1;
    private long cacheArtRevision165 = -1;
    private int cacheLifecycle165 = -1;

    /**
     * Drops the wire tile memory and the text caches of the four fonts. The menu fonts are the
     * same objects as small, tiny and large, so they are covered too. Resetting `cacheFrame165`
     * stops the next frame comparison from triggering a second clear.
     */
    void invalidateCpuCaches165() {
        wireCache165.clear();
        small.clearTextCaches165();
        tiny.clearTextCaches165();
        large.clearTextCaches165();
        errorShadow.clearTextCaches165();
        cacheFrame165 = -1;
    }

    /**
     * Called first in `draw`, so every cached wire and text entry used during the frame belongs to
     * the current art revision and lifecycle.
     */
    private void prepareCpuCaches165() {
        int frame = NativeBridge.value(8, 0), lifecycle =
                NativeBridge.value(68, 0);
        long art = RemasteredArt.revision165();
        // Invalidate when the frame counter goes back, the art changes or a
        // new lifecycle starts.
        if (frame < cacheFrame165 || art != cacheArtRevision165
                || lifecycle != cacheLifecycle165)
            invalidateCpuCaches165();
        cacheFrame165 = frame;
        cacheArtRevision165 = art;
        cacheLifecycle165 = lifecycle;
    }

    /**
     * Repaints a wire tile through `NativeBridge.wire` only when this slot's bitmap or source text
     * differs from what was remembered, or always when `large` is true. The bitmap is then marked
     * dirty so `RemasteredArt` refreshes any replacement drawn from it.
     */
    private void prepareWire165(Bitmap bitmap, int index, String source,
            boolean large) {
        if (large || !wireCache165.matches(index, bitmap, source)) {
            NativeBridge.wire(bitmap, index);
            RemasteredArt.dirtyWire165(bitmap);
            wireCache165.remember(index, bitmap, source);
        }
    }

    /**
     * Top of the laid-out error message, letting callers place other text relative to it.
     */
    float commandErrorTop(String message, int width) {
        return commandErrorLayout113(message, width).top;
    }

    /**
     * Centres the message horizontally and keeps it above the command card. For example, with
     * commandScale 1 the bottom is min(364, 480 - 126 - 8) = 346. With width 854 and
     * descriptionScale 1 the width is min(774, 460) = 460, spanning x 197 to 657.
     */
    private GameMessageLayout113 commandErrorLayout113(String message,
            int width) {
        float h = Math.min(364f, 480f - commandScale * 126f - 8f);
        float w = Math.min(width - 80f, 460f * descriptionScale);
        return GameMessageLayout113.fit(small, message,
                (width - w) / 2f, 8f, (width + w) / 2f, h, descriptionScale);
    }
    /**
     * Screen rectangle of the minimap image after aspect fitting; reset on every `draw`.
     */
    RectF minimap = new RectF();
    final RectF resourceBounds113 = new RectF();
    /**
     * Fixed 128×128 target that `NativeBridge.minimap` paints each frame.
     */
    final Bitmap minimapBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    /**
     * The console alpha scan in `selectionOcclusion113` is cached for this width and compact flag.
     */
    private int occlusionWidth113 = -1;
    private boolean occlusionCompact136;
    private final List<RectF> consoleOcclusion113 = new ArrayList<RectF>();

    /**
     * Loads race-specific console art, fonts, buttons, icons and the portrait. The tileset palette
     * replaces the console palette when the tileset file is large enough. `art.clearImages` runs
     * before anything is composed, so no image from a previous HUD is reused.
     */
    NativeHud(NativeArt art, int race, JSONObject maps,
            NativePortrait sharedPortrait) {
        this.art = art;
        consolePaint137.setFilterBitmap(true);
        // Clear cached images before composing this HUD's assets.
        art.clearImages();
        this.race = race;
        this.maps = maps;
        String prefix = new String[]{"", "", ""}[race];
        console = art.pcx("game/" + prefix + "console.pcx", true, -1);
        portraitOverlay = art.pcx("game/" + prefix + "conover.pcx", true, -1);
        progressEmpty = art.pcx("game/" + prefix + "pbrempt.pcx", false, -1);
        progressFull = art.pcx("game/" + prefix + "pbrfull.pcx", true, -1);
        commandLayout = new NativeArt.Dialog(art.read("rez/statbtn" + prefix + ".bin"));
        tint = art.pcx("", false, -1);
        // Copied so that loading the tileset colours below leaves `console.palette` unchanged.
        palette = console.palette.clone();
        // The low three bits select one of eight tileset names.
        int tileset = NativeBridge.value(13, 0) & 7;
        String tilesetName = new String[]{"badlands", "platform", "install",
                "ashworld", "jungle", "desert", "", "twilight"}[tileset];
        byte[] wpe = art.read("tileset/" + tilesetName + "");
        // A usable palette needs 256 entries of 4 bytes each; only the first three bytes of each
        // entry are used as red, green and blue.
        if (wpe != null && wpe.length >= 1024)
            for (int i = 0; i < 256; i++) {
                int offset = i * 4;
                palette[i] = Color.rgb(wpe[offset] & 255, wpe[offset + 1] & 255,
                        wpe[offset + 2] & 255);
            }
        NativeArt.PCX font = art.pcx("game/tfontgam.pcx", false, -1);
        // Small, tiny and large fonts share one font sheet and the tileset palette; the menu fonts
        // below are the same instances.
        small = art.font("10", font, palette, 0).presentation(false);
        errorShadow = small.withShadedColor(0xff000000);
        tiny = art.font("8", font, palette, 0).presentation(false);
        large = art.font("16", font, palette, 1).presentation(false);
        menuSmall = small;
        menuTiny = tiny;
        menuLarge = large;
        commandGrp = art.read("");
        framesGrp = art.read("" + prefix + "");
        dialogGrp = art.read("" + new String[]{
            "zerg", "terran", "protoss"}[race] + "");
        // Five console dialog buttons: 0 and 1 are the menu button normal and pressed, and 3 and 4
        // are the two states of the terrain button in `draw`.
        for (int i = 0; i < dialogButtons.length; i++)
            dialogButtons[i] = RemasteredArt.decorateGroup(
                    NativeArt.grp(dialogGrp, i, palette, true, false),
                    "hd2/game/consoles/" + new String[]{"zerg", "terran", "protoss"}[race]
                            + "", i, 0);
        loadDiplomacyButtons153();
        production = new NativeArt.Dialog(art.read("rez/statdata.bin"));
        names = NativeArt.tbl(art.read(""));
        stockText143 = new StockText143(names);
        portraitData = art.read("arr/portdata.dat");
        portraitNames = NativeArt.tbl(art.read("arr/portdata.tbl"));
        // A shared portrait keeps its state but reloads its graphics from this HUD's art;
        // otherwise a new portrait is built for the race.
        portrait = sharedPortrait != null ? sharedPortrait
                : new NativePortrait(art, portraitData, portraitNames,
                NativeBridge.value(45, race));
        if (sharedPortrait != null) portrait.refreshGraphics(art);
        byte[] commandIcons = art.read("game/icons.grp");
        // Resource icons use icon 0 and two race-dependent indices, and supply icons use 4, 5 and
        // 6. For race 1, for example, the resource icons are 0, 2 and 5.
        int[] supplyIndices = {0, race + 1, race + 4};
        for (int i = 0; i < 3; i++) {
            int icon = supplyIndices[i];
            resources[i] = RemasteredArt.decorateGroup(
                    NativeArt.grp(commandIcons, icon, palette, true, false), "", icon, 0);
            int supply = 4 + i;
            supplyIcons[i] = RemasteredArt.decorateGroup(
                    NativeArt.grp(commandIcons, supply, palette, true, false), "", supply, 0);
        }
        // Sets the 60×56 block at (413, 410) of a mutable console copy fully transparent, so the
        // portrait drawn under the console in `draw` shows through.
        int[] screencap = new int[60 * 56];
        console.image.getPixels(screencap, 0, 60, 413, 410, 60, 56);
        for (int y = 0; y < 56; y++)
            for (int x = 0; x < 60; x++) screencap[y * 60 + x] = 0;
        Bitmap edited = console.image.copy(Bitmap.Config.ARGB_8888, true);
        edited.setPixels(screencap, 0, 60, 413, 410, 60, 56);
        console.image = edited;
        RemasteredArt.console(console, race);
    }

    NativeHud(NativeArt art, int race, JSONObject maps) {
        this(art, race, maps, null);
    }

    /**
     * Parses `parts[index]` as an int, returning the fallback for any exception: missing index,
     * null array or non-numeric text. For example, number({"a","7"}, 1, -1) is 7, and index 5
     * gives -1.
     */
    static int number(String[] parts, int index, int fallback) {
        try {
            return Integer.parseInt(parts[index]);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Decodes and decorates a frame on first use. The `containsKey` test also caches a null
     * result, so a missing frame is not decoded again.
     */
    Bitmap frame(int index) {
        if (!frames.containsKey(index)) {
            frames.put(index, RemasteredArt.decorateGroup(
                    NativeArt.grp(framesGrp, index, palette, false, false),
                    "hd2/game/consoles/" + new String[]{
                        "zerg", "terran", "protoss"}[race], index, 0));
        }
        return frames.get(index);
    }

    /**
     * Returns a palette-tinted command icon, or null for a negative index without touching the
     * cache. The first 16 palette entries are remapped through row `variant` of the tint image's
     * pixels; variant 5, for example, reads tint pixels 80 to 95.
     */
    Bitmap icon(int index, int variant) {
        if (index < 0) return null;
        String key = index + ":" + variant;
        if (icons.containsKey(key)) return icons.get(key);
        int[] custom = tint.palette.clone();
        for (int i = 0; i < 16; i++)
            custom[i] = tint.palette[tint.pixels[variant * 16 + i] & 255];
        // The decorated icon is tinted with the opaque form of remapped palette entry 1.
        Bitmap result = NativeArt.grp(commandGrp, index, custom, false, true);
        RemasteredArt.decorateGroup(result,
                "hd2/unit/cmdicons/cmdicons.dds.grp", index,
                custom[1] | 0xff000000);
        icons.put(key, result);
        return result;
    }

    /**
     * Skips null bitmaps. Bitmaps with a remastered replacement draw with filtering; stock pixel
     * art draws with the nearest-neighbour `PIXELS` paint.
     */
    void image(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap == null) return;
        RemasteredArt.draw(canvas, bitmap, x, y,
                RemasteredArt.replacement(bitmap) == null ? NativeArt.PIXELS
                        : consolePaint137);
    }

    /**
     * Builds or reuses a panel bitmap. The key includes the current filter setting of
     * `NativeArt.PIXELS`, so switching filtering produces fresh panels.
     */
    Bitmap panel(int width, int height, boolean active, boolean dark) {
        String key = width + ":" + height + ":" + active + ":" + dark + ":"
                + NativeArt.PIXELS.isFilterBitmap();
        Bitmap cached = panels.get(key);
        if (cached != null) return cached;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = RemasteredArt.panelCanvas(bitmap);
        // Active panels use three dialog frames (112–114, or 115–117 when dark): a left cap of up
        // to 8 px, 8 px middle tiles clipped to the right cap, and a right cap. At width 30, for
        // example, the caps cover 0–8 and 22–30, and the middle tiles cover 8–16 and 16–22.
        if (active) {
            int base = dark ? 115 : 112;
            Bitmap[] pieces = new Bitmap[3];
            for (int i = 0; i < 3; i++)
                pieces[i] = NativeArt.grp(dialogGrp, base + i, palette, true, false);
            float step = 8f;
            float edge = Math.min(step, width / 2f);
            if (pieces[0] != null) RemasteredArt.draw(canvas, pieces[0], null,
                    new RectF(0, 0, edge, height), NativeArt.PIXELS);
            for (float x = edge; x < width - edge; x += step) {
                if (pieces[1] != null) RemasteredArt.draw(canvas, pieces[1], null,
                        new RectF(x, 0, Math.min(width - edge, x + step),
                                height), NativeArt.PIXELS);
            }
            if (pieces[2] != null) RemasteredArt.draw(canvas, pieces[2], null,
                    new RectF(width - edge, 0, width, height), NativeArt.PIXELS);
        } else {
            // Inactive panels are a translucent rounded rectangle with a half-pixel inset outline.
            Paint paint = new Paint();
            paint.setColor(0xb01a2c72);
            canvas.drawRoundRect(new RectF(0, 0, width, height), 2, 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xb03d42b1);
            canvas.drawRoundRect(new RectF(.5f, .5f, width - .5f, height - .5f), 2, 2, paint);
        }
        RemasteredArt.finishPanel(bitmap);
        panels.put(key, bitmap);
        return bitmap;
    }

    /**
     * Returns whether a stretched console strip is available, building a new one only when
     * `consoleBitmap137` is null or the width or `largeGroupIcons` differs from the cached values.
     * The new bitmap is created before the old one is recycled.
     */
    private boolean prepareConsole137(int screenWidth) {
        // The Remastered console strip is rendered at the current width and
        // rebuilt only when the width or the icon mode changes.
        if (!RemasteredArt.enabled()
                || RemasteredArt.replacement(console.image) == null) {
            releaseConsole137();
            return false;
        }
        if (consoleBitmap137 == null || consoleWidth137 != screenWidth
                || consoleExpanded137 != largeGroupIcons) {
            Bitmap next = RemasteredArt.console137(screenWidth, race, largeGroupIcons);
            releaseConsole137();
            consoleBitmap137 = next;
            consoleWidth137 = screenWidth;
            consoleExpanded137 = largeGroupIcons;
        }
        return consoleBitmap137 != null;
    }

    /**
     * Resets the width to -1 as well, so the next `prepareConsole137` rebuilds and
     * `consoleBlocks113` stops sampling the stale strip.
     */
    private void releaseConsole137() {
        if (consoleBitmap137 != null) consoleBitmap137.recycle();
        consoleBitmap137 = null;
        consoleWidth137 = -1;
    }

    /**
     * Horizontal shift for info-area elements. The compact console always uses half of `extra`,
     * and the rendered strip pulls parts above .5 left by 6. With extra 214, not compact and a
     * strip, part .6 gives 128.4 - 6 = 122.4 and part .4 gives 85.6.
     */
    float infoOffset136(float part) {
        return extra * (compactConsole137 ? .5f : part)
                - (consoleBitmap137 == null || part <= .5f ? 0 : 6);
    }

    /**
     * Information area between the minimap and the command card. With the rendered strip it starts
     * at 162 (shifted by extra/2 when compact) and ends 392 past that shift; the stock console
     * uses 160 to 400 + extra.
     */
    RectF informationBounds137() {
        float left = compactConsole137 ? extra / 2f : 0f;
        return consoleBitmap137 != null
                ? new RectF(162f + left, 388f,
                (compactConsole137 ? left : extra) + 392f, 477f)
                : new RectF(160f, 388f, 400f + extra, 478f);
    }

    /**
     * Paints one HUD frame and rebuilds `hits`. The portrait is drawn before the console so the
     * transparent window cut in the constructor frames it. Only one bottom panel is chosen per
     * frame: production for a single unit with a queue, otherwise cargo, otherwise unit details.
     */
    void draw(Canvas canvas, Bitmap viewport, int width, float time, double now) {
        prepareCpuCaches165();
        extra = width - 640;
        hits.clear();
        int center = NativeBridge.value(1, 0);
        String wires = NativeBridge.text(3);
        int target = NativeBridge.value(40, 0);
        int overlaySelection = NativeBridge.value(30, 0);
        // A transmission takes precedence over an overlay selection, which takes precedence over
        // the selected unit. The head code encodes which source won: transmission 3 gives -5, and
        // overlay selection 0 gives -232.
        int portraitUnit = transmissionType >= 0
                ? transmissionType : overlaySelection >= 0 ? overlaySelection : center;
        int headCode = transmissionType >= 0 ? -2 - transmissionType
                : overlaySelection >= 0 ? -232 - overlaySelection : target;
        portrait.selection(headCode);
        boolean completed = NativeBridge.value(12, 0) != 0;
        boolean openTalkback = transmissionType >= 0 ? transmissionTalk : true;
        if (transmissionType >= 0 || overlaySelection >= 0) {
            portrait.target(portraitUnit, openTalkback);
        } else {
            portrait.target(center, completed,
                    NativeBridge.value(63, center));
        }

        boolean replaceConsole = RemasteredArt.replacement(console.image) != null;
        ConsoleSkin211 skin = replaceConsole ? RemasteredArt.consoleSkin : null;
        boolean carbot = replaceConsole && skin == null && RemasteredArt.carbot141();
        float portraitCenterX, portraitY, imageHeight;
        // A console skin supplies the video position at double resolution, hence the halving.
        // Without a replacement console the stock window at (413, 410) is used, shifted right by
        // `extra`.
        if (skin != null) {
            portraitCenterX = skin.videoLeft() / 2f + extra;
            portraitY = skin.videoTop() / 2f;
        } else {
            portraitCenterX = (replaceConsole
                    ? PortraitLayout134.videoLeft(race, carbot) / 2f
                    : 413f) + extra;
            portraitY = replaceConsole
                    ? PortraitLayout134.videoTop(carbot) / 2f : 410f;
        }
        float imageWidth = replaceConsole ? 56f : 60f;
        imageHeight = replaceConsole ? PortraitLayout134.videoHeight(carbot) / 2f : 56f;
        Paint background = new Paint();
        background.setColor(Color.rgb(8, 8, 8));
        float portraitLeft = portraitCenterX, portraitTop = portraitY;
        float portraitRight = portraitCenterX + imageWidth;
        float portraitBottom = portraitY + imageHeight;
        canvas.drawRect(portraitCenterX, portraitY, portraitCenterX + imageWidth,
                portraitY + imageHeight, background);
        portrait.draw(canvas, portraitCenterX, portraitY, imageWidth, imageHeight, now, false, false);
        boolean renderedConsole = prepareConsole137(width);
        compactConsole137 = renderedConsole && !largeGroupIcons;
        // The stock console is stretched by keeping columns 0–216 and 216–640 and filling the gap
        // with 128 px tiles. Each tile is source columns 216–280 squeezed into its left half plus
        // a mirrored copy in its right half. For extra 200 the tiles are 128 and 72 wide, the last
        // with 36 px halves.
        if (renderedConsole) {
            canvas.drawBitmap(consoleBitmap137, null, new RectF(0, 0, width, 480),
                    consolePaint137);
        } else if (extra != 0f) {
            RemasteredArt.draw(canvas, console.image, new Rect(0, 300, 216, 480),
                    new RectF(0, 300, 216, 480), NativeArt.PIXELS);
            for (float x = 0; x < extra; ) {
                float tile = Math.min(128, extra - x);
                float half = tile / 2;
                RemasteredArt.draw(canvas, console.image, new Rect(216, 300, 280, 480),
                        new RectF(216 + x, 300, 216 + x + half, 480), NativeArt.PIXELS);
                canvas.save();
                canvas.translate(216 + x + tile, 0);
                canvas.scale(-1, 1);
                RemasteredArt.draw(canvas, console.image, new Rect(216, 300, 280, 480),
                        new RectF(0, 300, half, 480), NativeArt.PIXELS);
                canvas.restore();
                x += tile;
            }
            RemasteredArt.draw(canvas, console.image, new Rect(216, 300, 640, 480),
                    new RectF(216 + extra, 300, 640 + extra, 480), NativeArt.PIXELS);
        } else {
            RemasteredArt.draw(canvas, console.image, 0, 0, NativeArt.PIXELS);
        }
        if (!replaceConsole)
            image(canvas, portraitOverlay.image, 413 + extra, 410);
        // The tap-to-centre portrait target exists only for a real selected target while no
        // transmission or overlay selection occupies the portrait. With a replacement console the
        // rectangle follows the actual video box.
        if (target > 0 && transmissionType < 0 && overlaySelection < 0) {
            Hit portraitHit = portraitHit(target, extra);
            if (replaceConsole) portraitHit.rect = new RectF(portraitLeft,
                    portraitTop, portraitRight, portraitBottom);
            hits.add(portraitHit);
        }

        // Fits the map's aspect ratio into 128 px and centres it in the minimap square. For a
        // 256×128 map, fitW is 128 and fitH is 64, giving a rectangle from (6, 379) to (134, 443).
        int wide = Math.max(1, NativeBridge.value(9, 0));
        int high = Math.max(1, NativeBridge.value(10, 0));
        int fitW = Math.max(1, Math.round(128f * wide / Math.max(wide, high)));
        int fitH = Math.max(1, Math.round(128f * high / Math.max(wide, high)));
        int mx = 6 + (128 - fitW) / 2;
        int my = 347 + (128 - fitH) / 2;
        minimap.set(mx, my, mx + fitW, my + fitH);
        NativeBridge.minimap(minimapBitmap);
        RemasteredArt.draw(canvas, minimapBitmap, 6, 347, NativeArt.PIXELS);

        RectF menu = menuRect141(width);
        // The menu is pressed when the held rectangle contains the button centre at y 397; the
        // pressed label moves down one pixel, and the carbot console shifts it 2 more.
        boolean pressed = pressedButton != null
                && pressedButton.contains((menu.left + menu.right) / 2f, 397);
        image(canvas, dialogButtons[pressed ? 1 : 0], menu.left, 387);
        small.draw(canvas, "MENU", menu.left, (pressed ? 392 : 391) + (carbot ? 2 : 0),
                65, 1, pressed ? 2 : 3, 0);
        // The same flag chooses both the terrain button image and the help text of its hit target;
        // (36, 333) is roughly the centre of that button's rectangle.
        int cancelFrame = NativeBridge.value(14, 0) != 0 ? 4 : 3;
        pressed = pressedCommand != null && pressedCommand.contains(36, 333);
        image(canvas, dialogButtons[cancelFrame], 6, pressed ? 324 : 323);
        hits.add(terrainHit(NativeBridge.value(14, 0) != 0));
        drawDiplomacyButton153(canvas);

        drawResources(canvas, width);
        String card = NativeBridge.text(0);
        String infoSource = NativeBridge.text(4);
        // Each bridge text is parsed once per frame. The first card row's fields hold the title,
        // health, resource line, status and requirement read below.
        cardRows165.read(card);
        wireRows165.read(wires);
        detailRows165.read(infoSource);
        String[] lines = cardRows165.lines;
        String[] card0 = cardRows165.fields[0];
        String[] wireLines = wireRows165.lines;
        // Splitting an empty wire string still yields one line, so an empty string is mapped to
        // zero selected units explicitly.
        int wireCount = wires.isEmpty() ? 0 : wireLines.length;
        String queue = NativeBridge.text(2);
        // Cargo is fetched only for a single selected unit with nothing queued.
        String cargo = wireCount == 1 && queue.isEmpty()
                ? NativeBridge.text(14) : "";
        boolean drawCargo = wireCount == 1 && queue.isEmpty() && !cargo.isEmpty();
        float unitX = 240 + infoOffset136(.6f);
        float healthRight = 0;
        if (wireCount > 0) {
            int size = NativeBridge.value(6, 0);
            boolean noTransparency = NativeBridge.value(41, 0) != 0;
            for (int i = 0; i < wireCount; i++) {
                // Group members get a frame behind their wire, chosen by field 6 (default 13).
                // With large group icons the drawing size grows to the frame's size, and the
                // canvas scale maps that size into the slot rectangle.
                if (wireTiles[i] == null || wireTiles[i].getWidth() != size)
                    wireTiles[i] = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                wire = wireTiles[i];
                prepareWire165(wire, i, wireLines[i], noTransparency);
                String wireName = size == 64 ? "wirefram" : "grpwire";
                RemasteredArt.wire(wire, art.read("unit/wirefram/" + wireName + ""),
                        number(wireRows165.fields[i], 5, -1), wireName);
                Bitmap mask = wireCount > 1
                        ? frame(number(wireRows165.fields[i], 6, 13)) : null;
                int drawSize = largeGroupIcons && mask != null
                        ? Math.max(size, Math.max(mask.getWidth(), mask.getHeight())) : size;
                RectF icon = selectionIconRect125(i, wireCount, drawSize);
                canvas.save();
                canvas.translate(icon.left, icon.top);
                canvas.scale(icon.width() / drawSize, icon.height() / drawSize);
                image(canvas, mask, 0, 0);
                image(canvas, wire, 0, 0);
                canvas.restore();
                Hit selection = new Hit();
                selection.rect = icon;
                selection.selectUnit = number(wireRows165.fields[i], 0, -1);
                hits.add(selection);
            }
            // A single unit shows its name squeezed into 152 px, where field 5 overrides the unit
            // type and falls back to `center`.
            if (wireCount == 1) {
                singleLine137(canvas, small, unitName(
                        number(wireRows165.fields[0], 5, center), card0[0]),
                        unitX, 388, 152, 2);
                String[] detail = detailRows165.fields[0];
                String health = card0.length > 1
                        ? card0[1].replace("", "") : "";
                int healthColor = healthColor(health);
                // The health colour index is prepended as a character; when detail field 1 is
                // non-negative, detail fields 1 and 2 are prefixed as "a/b".
                if (!health.isEmpty()) health = Character.toString((char) healthColor) + health;
                if (!health.isEmpty() && !infoSource.isEmpty() && number(detail, 1, -1) >= 0)
                    health = "" + detail[1] + "/" + detail[2] + " " + health;
                tiny.draw(canvas, health, 200 + infoOffset136(.4f), 452, 0, 1, healthColor, 0);
                float healthWidth = tiny.measure(health);
                // The health text is treated as centred on its x, so its right edge is that x plus
                // half its width; `drawDetails` keeps its icons right of this.
                healthRight = 200 + infoOffset136(.4f) + healthWidth / 2f;
                if (!drawCargo) {
                    String minerals = card0.length > 2 ? card0[2] : "";
                    boolean hasResources = minerals.startsWith("")
                            || minerals.startsWith("Minerals");
                    // Without a resource line on the card, detail fields 3 and 4 are shown as
                    // "a/b" in tiny text, or nothing when field 3 is negative.
                    if (!infoSource.isEmpty() && !hasResources) {
                        minerals = number(detail, 3, -1) >= 0
                                ? "" + detail[3] + "/" + detail[4] : "";
                    }
                    if (hasResources)
                        small.draw(canvas, minerals
                                .replaceFirst("", "Vespene Gas: ")
                                .replaceFirst("^Minerals\\s*:?\\s*", "Minerals: "),
                                unitX, 434, 152, 1, 2, 0);
                    else tiny.draw(canvas, minerals, 160 + infoOffset136(.4f), 464,
                                80, 1, 2, 0);
                    // When hangar contents are shown, the status line is skipped. Otherwise the
                    // requirement text from card field 4 is appended to the hit that
                    // `drawUnitStatus` just added, unless its help already contains it.
                    if (!showsHangarQueue(center, queue)) {
                        int start = hits.size();
                        String status = card0.length > 3 ? card0[3] : "";
                        boolean detector = !infoSource.isEmpty() && number(detail, 6, 0) != 0;
                        drawUnitStatus(canvas, status, detector, unitX);
                        if (hits.size() > start && card0.length > 4
                                && !card0[4].isEmpty()) {
                            Hit status0 = hits.get(hits.size() - 1);
                            String requirement = NativeArt.clean(
                                    stockText143.resolve(card0[4]));
                            if (!status0.help.contains(requirement))
                                status0.help += "\n" + requirement;
                        }
                    }
                }
            }
        }

        if (wireCount == 1 && !queue.isEmpty())
            drawProduction(canvas, queue, 138 + infoOffset136(.6f), 388);
        else if (drawCargo) drawCargo(canvas, cargo, extra);
        else if (wireCount == 1) drawDetails(canvas, infoSource, healthRight);

        // Read-only mode hides only the command card.
        if (!readOnly159 || showReadOnlyCommands159)
            drawCommands(canvas, lines, center, card0[0], width);
    }

    /**
     * True only for a non-empty queue while the selected type is one of four listed ids.
     */
    static boolean showsHangarQueue(int center, String queue) {
        return !queue.isEmpty()
                && (center == 72 || center == 82 || center == 83 || center == 81);
    }

    /**
     * Resolves the status text and shows the Detector string when a detector has no other status.
     * Text uses the small font when it fits 152 px, otherwise tiny, trimmed one code point at a
     * time until the text plus "..." fits. The hit always carries the full, untrimmed text.
     */
    void drawUnitStatus(Canvas canvas, String raw, boolean detector, float left) {
        String text = stockText143.resolve(raw);
        if (detector && text.isEmpty()) text += string(830, "Detector");
        if (text.isEmpty()) return;
        NativeArt.Font font = small.measure(text) <= 152 ? small : tiny;
        String shown = text;
        if (font.measure(text) > 152) {
            String clipped = text;
            while (!clipped.isEmpty() && font.measure(clipped + "...") > 152)
                clipped = clipped.substring(0, clipped.offsetByCodePoints(clipped.length(), -1));
            shown = clipped + "...";
        }
        canvas.save();
        canvas.clipRect(left, 402, left + 152, 417);
        font.draw(canvas, shown, left, 403, 152, 1, 2, 0);
        canvas.restore();
        Hit selected = new Hit();
        selected.rect = new RectF(left, 402, left + 152, 417);
        selected.help = NativeArt.clean(text);
        String detectorText = NativeArt.clean(string(830, "Detector"));
        if (detector && !selected.help.equals(detectorText))
            selected.help += (selected.help.isEmpty() ? "" : "\n") + detectorText;
        hits.add(selected);
    }

    /**
     * Shrinks text uniformly to fit `width` and centres it in a one-line box without ever
     * enlarging it. A 200 px label in a 152 px box, for example, scales to .76, starts at `left`
     * and drops by 12% of the font height. The max(1) guard keeps empty text from dividing by
     * zero.
     */
    void singleLine137(Canvas canvas, NativeArt.Font font, String text, float left,
            float top, int width, int color) {
        int measured = Math.max(1, font.measure(text));
        float scale = Math.min(1, width / (float) measured);
        canvas.save();
        canvas.clipRect(left, top, left + width, top + font.height);
        canvas.translate(left + (width - measured * scale) / 2,
                top + font.height * (1 - scale) / 2);
        canvas.scale(scale, scale);
        font.draw(canvas, text, 0, 0, 0, 0, color, 0);
        canvas.restore();
    }

    /**
     * Draws up to eight passengers, in three passes for cargo sizes 4, 2 and 1. Each placed
     * passenger advances every slot counter by its size divided by that counter's step. For
     * example, with 8 slots the counters start at 18, 21 and 25. A size-4 passenger takes widget
     * 18 and moves them to 19, 23 and 29. A size-2 passenger then takes 23, and a following size-1
     * passenger takes 31.
     */
    void drawCargo(Canvas canvas, String raw, float extraWidth) {
        cargoRows165.read(raw.trim());
        String[] lines = cargoRows165.lines;
        int slots = number(cargoRows165.fields[0], 6, 8);
        byte[] wireBytes = art.read("unit/wirefram/tranwire.grp");
        boolean noTransparency = NativeBridge.value(41, 0) != 0;
        int rowDoubleAt = slots < 7 ? 20 : 18, rowQuadAt = slots < 7 ? 22 : 21, rowSingleAt = slots < 7 ? 27 : 25;
        int[] rowSizes = {4, 2, 1};
        for (int row = 0; row < rowSizes.length; row++) {
            int size = rowSizes[row];
            for (int entry = 0; entry < Math.min(8, lines.length); entry++) {
                String[] fields = cargoRows165.fields[entry];
                if (number(fields, 4, 1) != size) continue;
                NativeArt.Widget marker = production.get(size == 4 ? rowDoubleAt
                        : size == 2 ? rowQuadAt : rowSingleAt);
                rowDoubleAt += size / 4;
                rowQuadAt += size / 2;
                rowSingleAt += size;
                if (marker == null) continue;
                // Widget positions are relative to the production panel origin, the same origin
                // `drawProduction` uses.
                float x = 138 + infoOffset136(.6f) + marker.x, y = 388 + marker.y;
                if (cargoTiles[entry] == null)
                    cargoTiles[entry] = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                // Cargo tiles are repainted from the bridge on every call, not through the wire
                // cache, and are marked dirty so their replacement art refreshes.
                NativeBridge.cargoWire(cargoTiles[entry], entry);
                RemasteredArt.dirtyWire165(cargoTiles[entry]);
                int type = number(fields, 1, -1);
                RemasteredArt.wire(cargoTiles[entry], wireBytes, type, "tranwire");
                RectF area = new RectF(x, y, x + marker.w, y + marker.h);
                Bitmap mask = frame(number(fields, 5, 13));
                Bitmap wireSource = mask == null ? null : RemasteredArt.replacement(mask);
                canvas.save();
                canvas.clipRect(area);
                // The cargo frame is painted first, then the passenger wire.
                if (wireSource != null) canvas.drawBitmap(wireSource, null, area, consolePaint137);
                else if (mask != null) canvas.drawBitmap(mask, x, y, NativeArt.PIXELS);
                Bitmap retainedWire = cargoTiles[entry];
                boolean wireSmooth = wireSource != null
                        || RemasteredArt.replacement(retainedWire) != null;
                RemasteredArt.drawPassenger(canvas, retainedWire, wireBytes,
                        type, area, noTransparency, cargoPixels,
                        wireSmooth ? consolePaint137 : NativeArt.PIXELS);
                canvas.restore();
                Hit unload = new Hit();
                unload.rect = area;
                // Read-only mode keeps the tooltip but removes the unload index and the tap
                // instruction.
                unload.unload = readOnly159 ? -1 : number(fields, 0, -1);
                unload.help = NativeArt.clean(unitName(number(fields, 1, -1),
                        "Passenger")) + "" + size
                        + (size == 1 ? " cargo space" : " cargo spaces")
                        + (readOnly159 ? "" : "\nTap to unload.");
                hits.add(unload);
            }
        }
    }

    /**
     * Draws the message twice, a black shadow offset by one pixel and then the text. Both are
     * clipped to the world area inset by 8 px so they never cover the console.
     */
    void commandError(Canvas canvas, String command, int width) {
        GameMessageLayout113 layout = commandErrorLayout113(command, width);
        canvas.save();
        canvas.clipRect(8, 8, width - 8, WORLD_BOTTOM);
        canvas.translate(layout.left, layout.top);
        canvas.scale(layout.scale, layout.scale);
        errorShadow.draw(canvas, command, 1, 1, layout.width, 1, 2,
                layout.lineHeight);
        small.draw(canvas, command, 0, 0, layout.width, 1, 2, layout.lineHeight);
        canvas.restore();
    }

    /**
     * Lays out minerals, gas and a stack of supply rows right-aligned at the top. Fields: 0 is
     * minerals, 1 is gas, and 4 is a bit mask of supply types, defaulting to the own race. For
     * type t, fields 5+2t and 6+2t hold used and total, falling back to fields 2 and 3.
     */
    void drawResources(Canvas canvas, int width) {
        String[] fields = resourceFields165.read(NativeBridge.text(1));
        String minerals = fields.length > 0 ? fields[0] : "";
        String gas = fields.length > 1 ? fields[1] : "";
        int supply = number(fields, 4, 1 << race);
        // Each column is at least 68 px, or its widest text plus 18 for the icon and gap. With
        // three 68 px columns on an 854 px screen, scale 1 and no inset or offset, x is 854 - 204
        // = 650.
        int first = Math.max(68, small.measure(minerals) + 18);
        int second = Math.max(68, small.measure(gas) + 18);
        int third = 68;
        for (int i = 0; i < 3; i++)
            if ((supply & (1 << i)) != 0)
                third = Math.max(third, small.measure(supplyLabel(fields, i)) + 18);
        float unscaledWidth = first + second + third;
        float x = width - unscaledWidth * resourceScale - resourceRightInset
                + NativeBridge.value(52, 0) * resourceScale;
        float y = 2 + NativeBridge.value(53, 0) * resourceScale;
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(resourceScale, resourceScale);
        image(canvas, resources[0], 0, 0);
        small.draw(canvas, minerals, 16, 0, 0, 0, 7, 0);
        image(canvas, resources[1], first, 0);
        small.draw(canvas, gas, first + 16, 0, 0, 0, 7, 0);
        int row = 0;
        // Supply rows start with the own race: race 2 lists types 2, 0, then 1. Used counts above
        // the total are drawn in colour 6.
        for (int offset = 0; offset < 3; offset++) {
            int type = (race + offset) % 3;
            if ((supply & (1 << type)) == 0) continue;
            int used = number(fields, 5 + type * 2, number(fields, 2, 0));
            int total = number(fields, 6 + type * 2, number(fields, 3, 0));
            image(canvas, supplyIcons[type], first + second, row * 18);
            small.draw(canvas, used + "/" + total, first + second + 16, row * 18,
                    0, 0, used > total ? 6 : 7, 0);
            row++;
        }
        // Stored in screen coordinates for `blocksWorld113` and the occlusion list; the height is
        // at least one 18 px row even when no supply type is set.
        resourceBounds113.set(x, y, x + unscaledWidth * resourceScale,
                y + Math.max(18, row * 18) * resourceScale);
        canvas.restore();
    }

    private static String supplyLabel(String[] fields, int type) {
        int used = number(fields, 5 + type * 2, number(fields, 2, 0));
        int total = number(fields, 6 + type * 2, number(fields, 3, 0));
        return used + "/" + total;
    }

    /**
     * True when a screen point lies on any HUD surface: outside the world, on the resources, the
     * scaled command card, the minimap square or an opaque console pixel. The resource bounds come
     * from the last `drawResources`.
     */
    boolean blocksWorld113(float x, float y, int width) {
        if (x < 0 || x >= width || y < 0 || y >= WORLD_BOTTOM) return true;
        if (resourceBounds113.contains(x, y)) return true;
        if (x >= width - 144 * commandScale
                && y >= 480 - 126 * commandScale) return true;
        if (x >= 6 && x < 134 && y >= 347 && y < 475) return true;
        return consoleBlocks113(x, y, width);
    }

    /**
     * Tests console alpha at a screen point. The rendered strip is sampled at twice the logical
     * resolution, and only when it was built for this width.
     */
    private boolean consoleBlocks113(float x, float y, int width) {
        float extraWidth = width - 640f;
        if (consoleBitmap137 != null && consoleWidth137 == width) {
            int sx = Math.max(0, Math.min(consoleBitmap137.getWidth() - 1,
                    (int) (x * 2f)));
            int sy = Math.max(0, Math.min(consoleBitmap137.getHeight() - 1,
                    (int) (y * 2f)));
            return (consoleBitmap137.getPixel(sx, sy) >>> 24) != 0;
        }
        // Above y 300 the stock stretched console is empty. Otherwise this inverts the stretch in
        // `draw`: with extra 200, x 400 is in the mirrored half of the second tile (tile 128, wide
        // 72, half 36, into 56), so 72 - 56 = 16 maps to source column 216 + 16·64/36 ≈ 244.4.
        if (extraWidth > 0) {
            // Map a screen point back to the stock console column it was
            // drawn from.
            if (y < 300) return false;
            if (x >= 216 + extraWidth) x -= extraWidth;
            else if (x >= 216) {
                float local = x - 216f;
                float tile = (float) Math.floor(local / 128f) * 128f;
                float wide = Math.min(128f, extraWidth - tile);
                float half = wide / 2f;
                float into = local - tile;
                x = 216f + Math.min(63.99f,
                        (into < half ? into : wide - into) * 64f / half);
            }
        }
        int sx = Math.max(0, Math.min(console.image.getWidth() - 1, (int) x));
        // The row is not clamped, so y must lie inside the console image; `blocksWorld113` and the
        // occlusion scan only pass y below `WORLD_BOTTOM`.
        int sy = (int) y;
        return (console.image.getPixel(sx, sy) >>> 24) != 0;
    }

    List<RectF> selectionOcclusion113(int width) {
        // Only the console alpha scan is cached; the HUD bounds are added
        // fresh on every call.
        if (occlusionWidth113 != width
                || occlusionCompact136 != compactConsole137) {
            consoleOcclusion113.clear();
            occlusionWidth113 = width;
            occlusionCompact136 = compactConsole137;
            consoleOcclusion113.add(new RectF(0, WORLD_BOTTOM,
                    width, 480));
            // Scans every column from y 300 for its first opaque console pixel and merges
            // neighbouring columns with the same top into one rectangle reaching `WORLD_BOTTOM`.
            // The pass at x == width has no pixels and only flushes the last run. The scan costs
            // up to width × 76 pixel tests and reruns only when the cache key changes.
            int runStart = 0;
            int runTop = WORLD_BOTTOM;
            for (int x = 0; x <= width; x++) {
                int top = WORLD_BOTTOM;
                if (x < width) {
                    for (int y = 300; y < WORLD_BOTTOM; y++)
                        if (consoleBlocks113(x + .5f, y + .5f, width)) {
                            top = y;
                            break;
                        }
                }
                if (top != runTop || x == width) {
                    if (runTop < WORLD_BOTTOM)
                        consoleOcclusion113.add(new RectF(runStart, runTop, x,
                                WORLD_BOTTOM));
                    runStart = x;
                    runTop = top;
                }
            }
        }

        // The live `resourceBounds113` object itself is added, followed by the command card,
        // minimap square and every current hit rectangle.
        List<RectF> result = new ArrayList<RectF>(consoleOcclusion113);
        result.add(resourceBounds113);
        result.add(new RectF(width - 144 * commandScale,
                480 - 126 * commandScale, width, 480));
        result.add(new RectF(6, 347, 134, 475));
        for (Hit hit : hits) result.add(hit.rect);
        return result;
    }

    /**
     * Finds the lowest y a message spanning left to right can reach. Only surfaces that extend to
     * `WORLD_BOTTOM` or below count, and 8 px of margin is kept; a console run topping out at 340
     * under the span gives 332.
     */
    float messageBottom125(float left, float right, int width) {
        float bottom = WORLD_BOTTOM;
        for (RectF area : selectionOcclusion113(width)) {
            // Only bottom HUD surfaces reserve message space.
            if (area.bottom < WORLD_BOTTOM) continue;
            if (area.left < right && area.right > left)
                bottom = Math.min(bottom, area.top);
        }
        return bottom - 8;
    }

    /**
     * Places selection icon `index` of `total`. A single unit gets a fixed square. Large group
     * icons spread along one row centred on y 432, with the last icon ending at 378 + extra.
     * Otherwise two rows of 33 px icons, 37 px apart, are centred in the info area.
     */
    RectF selectionIconRect125(int index, int total, int size) {
        if (total == 1) {
            float x = 168 + infoOffset136(.4f);
            return new RectF(x, 388, x + size, 388 + size);
        }
        if (largeGroupIcons) {
            // Large icons: step is min(1.6 × size, 68, (width − 2(total − 1)) / total). With extra
            // 0, 12 units and size 33, width is 210, step ≈ 15.67 and the x pitch is (210 − 15.67)
            // / 11 ≈ 17.67.
            float width = 378 + extra - 168;
            float step = Math.min(size * 1.6f,
                    Math.min(68f, (width - 2 * (total - 1)) / total));
            float x = 168 + index * ((width - step) / (total - 1));
            return new RectF(x, (864 - step) / 2, x + step, (864 - step) / 2 + step);
        }
        // Grid layout with columns = ceil(total / 2). With 12 units and extra 0 (not compact), gap
        // 3 gives span 213 and left 168. With extra 214, gap ≈ 11.56, span ≈ 255.8 and left ≈
        // 253.6.
        int columns = (total + 1) / 2;
        float gap = compactConsole137 ? 3
                : Math.min(18f, 3 + extra * 0.04f);
        float span = columns * 33 + (columns - 1) * gap;
        float left = compactConsole137 ? 168 + infoOffset136(.4f) + (213 - span) / 2
                : extra <= 0 ? 168 : 168 + (213 + extra - span) / 2;
        float x = left + index % columns * (gap + 33), y = 396 + index / columns * 37;
        return new RectF(x, y, x + size, y + size);
    }

    /**
     * Command-mode button: touch icon variant 3 when active, 2 when not; `selectionButton` uses
     * variants 1 and 0.
     */
    void commandModeButton(Canvas canvas, RectF area, boolean active) {
        drawTouchIcon210(canvas, area, active ? 3 : 2);
    }

    /**
     * Returns the bounding box of pixels with non-zero alpha, or null for a null bitmap or one
     * with no visible pixel. A single row buffer is reused for the whole scan.
     */
    static Rect cursorPixels140(Bitmap source) {
        // Crop to the bitmap's non-transparent pixels.
        if (source == null) return null;
        int w = source.getWidth(), h = source.getHeight();
        int left = w, top = h, right = 0, bottom = 0;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            source.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++)
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
        }
        return left < right && top < bottom
                ? new Rect(left, top, right, bottom) : null;
    }

    /**
     * Scales the cropped cursor so its longer side fills .6818182 of the button's shorter side,
     * centred. In a 96 px button, a 20×30 crop scales by about 2.18, giving roughly 43.6×65.5.
     */
    static RectF selectionCursorRect140(RectF button, Rect source) {
        float scale = Math.min(button.width(), button.height())
                * .6818182f / Math.max(source.width(), source.height());
        float w = source.width() * scale, h = source.height() * scale;
        return new RectF((button.left + button.right - w) / 2,
                (button.top + button.bottom - h) / 2,
                (button.left + button.right + w) / 2,
                (button.top + button.bottom + h) / 2);
    }

    /**
     * Four cached touch icons, dropped when the art revision changes. `selectionCursorOwned140`
     * marks a cursor decoded here, which `close` recycles; a cursor obtained from `RemasteredArt`
     * is not recycled here.
     */
    private final Bitmap[] touchIcons210 = new Bitmap[4];
    private final Paint touchInk210 = new Paint();
    private long touchArtRevision210 = -1;
    private boolean selectionCursorChecked140, selectionCursorOwned140;
    private Bitmap selectionCursor140;
    private Rect selectionCursorCrop140;

    /**
     * Runs at most once, since the checked flag is set before any attempt. If both the remastered
     * cursor and the stock fallback fail, the crop stays null and touch icons are drawn without a
     * cursor.
     */
    private void loadSelectionCursor140() {
        if (selectionCursorChecked140) return;
        selectionCursorChecked140 = true;
        if (RemasteredArt.enabled())
            selectionCursor140 = RemasteredArt.group("",
                    0);
        // Fall back to the stock arrow cursor with the badlands palette.
        if (selectionCursor140 == null) {
            // The stock cursor uses the same 4-bytes-per-entry palette decoding as the
            // constructor's tileset colours.
            byte[] palette = art.read("tileset/badlands.wpe");
            if (palette == null || palette.length < 1024) return;
            int[] stock = new int[256];
            for (int i = 0; i < 256; i++) {
                int offset = i * 4;
                stock[i] = Color.rgb(palette[offset] & 255,
                        palette[offset + 1] & 255, palette[offset + 2] & 255);
            }
            selectionCursor140 = NativeArt.grp(art.read("cursor/arrow.grp"), 0,
                    stock, false, false);
            selectionCursorOwned140 = selectionCursor140 != null;
        }
        selectionCursorCrop140 = cursorPixels140(selectionCursor140);
    }

    void selectionButton(Canvas canvas, RectF area, boolean pressed) {
        drawTouchIcon210(canvas, area, pressed ? 1 : 0);
    }

    /**
     * Invalidates all four icons together when the art revision moves, then builds only the
     * requested variant on demand and draws it filtered into the target area.
     */
    private void drawTouchIcon210(Canvas canvas, RectF area, int variant) {
        long revision = RemasteredArt.revision165();
        if (revision != touchArtRevision210) {
            Arrays.fill(touchIcons210, null);
            touchArtRevision210 = revision;
        }
        if (touchIcons210[variant] == null)
            touchIcons210[variant] = makeTouchIcon210(variant);
        touchInk210.setFilterBitmap(true);
        canvas.drawBitmap(touchIcons210[variant], null, area, touchInk210);
    }

    /**
     * Builds a 96 px touch icon on a translucent black fill with frame 0 stretched over it.
     * Variants 0 and 1 show the selection cursor, and 1 adds a yellow rounded outline. Variants 2
     * and 3 show command icon 228 or 230 inset by 9 px.
     */
    private Bitmap makeTouchIcon210(int variant) {
        int resolution = 96, padding = 9;
        Bitmap icon = Bitmap.createBitmap(resolution, resolution,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        RectF target = new RectF(0, 0, resolution, resolution);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawColor(0xe0000000);
        RemasteredArt.draw(canvas, frame(0), null, target, paint);
        if (variant < 2) {
            loadSelectionCursor140();
            if (selectionCursorCrop140 != null)
                canvas.drawBitmap(selectionCursor140, selectionCursorCrop140,
                        selectionCursorRect140(target, selectionCursorCrop140), paint);
            if (variant == 1) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(0xfff8e67a);
                canvas.drawRoundRect(new RectF(3, 3, resolution - 3, resolution - 3),
                        10, 10, paint);
            }
        } else {
            Bitmap glyph = icon(variant == 3 ? 230 : 228, 0);
            if (glyph != null) RemasteredArt.draw(canvas, glyph, null,
                    new RectF(padding, padding, resolution - padding,
                            resolution - padding), paint);
        }

        // Round the corners by fading alpha outside a 13px radius.
        int[] pixels = new int[resolution * resolution];
        icon.getPixels(pixels, 0, resolution, 0, 0, resolution, resolution);
        for (int y = 0; y < resolution; y++)
            for (int x = 0; x < resolution; x++) {
                float cornerX = Math.max(0, 13 - Math.min(x + .5f,
                        resolution - x - .5f));
                float cornerY = Math.max(0, 13 - Math.min(y + .5f,
                        resolution - y - .5f));
                if (cornerX == 0 || cornerY == 0) continue;
                int index = y * resolution + x;
                float alpha = Math.min(1f, Math.max(0f,
                        13.5f - (float) Math.hypot(cornerX, cornerY)));
                pixels[index] = (Math.round((pixels[index] >>> 24) * alpha) << 24)
                        | (pixels[index] & 0xffffff);
            }
        icon.setPixels(pixels, 0, resolution, 0, 0, resolution, resolution);
        return icon;
    }

    /**
     * Picks a colour index from "current/max" text: above 66% gives 7, 34–66% gives 3, and below
     * gives 6. "40/100" gives 3. A zero max is treated as 1, so "10/0" gives 7, and malformed text
     * also gives 7. The long product avoids int overflow.
     */
    static int healthColor(String short161) {
        try {
            String[] parts = short161.split("/");
            long value = Long.parseLong(parts[0]) * 100
                    / Math.max(1, Integer.parseInt(parts[1]));
            return value > 66 ? 7 : value >= 34 ? 3 : 6;
        } catch (Exception ignored) {
            return 7;
        }
    }

    /**
     * Draws the unit detail rows. First-row fields: 0 is kills, 5 is a building flag, 7 to 9 are
     * supply values, 10 is the race offset, and 11 must be 0 for the supply block. Buildings
     * without a weapon row show nothing beyond the supply block.
     */
    void drawDetails(Canvas canvas, String raw, float afterHealth) {
        if (raw.isEmpty()) return;
        detailRows165.read(raw);
        String[] lines = detailRows165.lines;
        String[] fields = detailRows165.fields[0];
        boolean building = number(fields, 5, 0) != 0;
        boolean supply = number(fields, 7, 0) > 0
                && number(fields, 11, 0) == 0;
        if (supply) {
            int[] ids = new int[4];
            int raceOffset = number(fields, 10, race);
            ids[0] = raceOffset + 820; ids[1] = raceOffset + 814;
            ids[2] = raceOffset + 817; ids[3] = raceOffset + 823;
            String[] english = {"Used:", "Provided:", "Total:", "Max:"};
            int[] values = {number(fields, 8, 0), number(fields, 7, 0),
                number(fields, 9, 0), 200};
            for (int i = 0; i < 4; i++)
                tiny.draw(canvas, string(ids[i], english[i]) + " " + values[i],
                        281 + infoOffset136(.6f), 418 + i * 14, 111, 1, 2, 0);
        }
        // The kill count appears only for non-building, non-supply units whose detail text has a
        // weapon or ammo row after the first line.
        if (!building && !supply && (raw.contains("\nweapon\t") || raw.contains("\nammo\t")))
            small.draw(canvas, "Kills: " + fields[0],
                    240 + infoOffset136(.6f), 418, 152, 1, 2, 0);
        if (building && !raw.contains("\nweapon\t")) return;
        ArrayList<String[]> ordered = new ArrayList<String[]>();
        for (int i = 1; i < lines.length; i++) {
            String[] row = detailRows165.fields[i];
            if (building && row[0].equals("armor")) continue;
            ordered.add(row);
        }
        // `Collections.sort` is stable, so rows with the same order keep their source order:
        // armor, then shield, then weapon, then everything else.
        Collections.sort(ordered, new Comparator<String[]>() {
            public int compare(String[] left, String[] right) {
                return order(left[0]) - order(right[0]);
            }
        });

        // A first pass counts the icons that will be drawn, capped at 4, so the layout knows the
        // total before placing the first one; supply providers show only armor rows.
        int count = 0, drawn = 0;
        for (String[] row : ordered) {
            if (supply && !row[0].equals("armor")) continue;
            if (drawn++ == 4) break;
            count = drawn;
        }
        drawn = 0;
        for (String[] row : ordered) {
            if (supply && !row[0].equals("armor")) continue;
            if (drawn++ == 4) break;
            RectF slot = detailIconRect157(drawn - 1, count, afterHealth);
            // Icons are drawn at 36px and scaled into their slot.
            canvas.save();
            canvas.translate(slot.left, slot.top);
            canvas.scale(slot.width() / 36f, slot.height() / 36f);
            image(canvas, icon(number(row, 1, -1), 5), 0, 1);
            image(canvas, frame(12), 0, 0);
            tiny.draw(canvas, row[2], 22, 27, 12, 2, 2, 0);
            canvas.restore();
            Hit tip = new Hit();
            tip.rect = slot;
            // Ammo rows are named by their icon index, and other rows by string field 6 minus 1.
            // The help adds base value field 3, a "+" bonus from field 4 when non-zero, field 5
            // when above 1, and the upgrade level from field 2 except for ammo.
            String categoryName = row[0].equals("ammo")
                    ? (number(row, 1, 0) == 85 ? "Scarabs" : "Interceptors")
                    : string(number(row, 6, 0) - 1,
                            row[0].equals("weapon") ? "Damage" : "Armor");
            tip.help = categoryName + (row[0].equals("ammo") ? ": " + row[2] : "") + "\n"
                    + (row[0].equals("weapon") || row[0].equals("ammo")
                    ? "Damage: " : "Armor: ")
                    + row[3] + (number(row, 4, 0) != 0 ? "+" + row[4] : "")
                    + (number(row, 5, 1) > 1 ? "" + row[5] + ")" : "")
                    + (row[0].equals("ammo") ? "" : "\nUpgrade level: " + row[2]);
            hits.add(tip);
        }
    }

    /**
     * Sort key for detail rows; unknown types sort last.
     */
    static int order(String type) {
        return type.equals("armor") ? 0
                : type.equals("shield") ? 1 : type.equals("weapon") ? 2 : 3;
    }

    /**
     * The stock console uses 36 px icons at a 39 px pitch. With a replacement console, icons start
     * right of the health text and are squeezed to fit the information area. Starting at 254 with
     * right 392 and four icons, size and step both become 34.5. `shown` must be at least 1.
     */
    RectF detailIconRect157(int slot, int shown, float afterHealth) {
        float left = 242 + infoOffset136(.6f);
        float size = 36, step = 39;
        if (RemasteredArt.replacement(console.image) != null) {
            // Keep the icons right of the health text and inside the
            // information area.
            left = Math.max(left + 12, afterHealth + 4);
            float right = informationBounds137().right;
            left = Math.min(left, right - 18 * shown);
            float available = right - left;
            size = Math.min(36, Math.max(1, available) / shown);
            step = shown > 1 ? Math.min(39, (available - size) / (shown - 1)) : size;
        }
        return new RectF(left + slot * step, 439, left + slot * step + size,
                439 + size);
    }

    /**
     * Draws the production panel. The `mode` value chooses the title string, the label and bar
     * widgets and the slot layout: 2 and 3 fall back to Researching and Upgrading, 5 to Summoning,
     * and 6 or 4 with a queued item to Morphing. The string id is a per-mode base plus the supply
     * race, clamped to the own race when out of range.
     */
    void drawProduction(Canvas canvas, String raw, float left, float top) {
        String[] fields = productionFields165.read(raw);
        int mode = NativeBridge.value(3, 0);
        int queued = NativeBridge.value(4, 0);
        boolean summoning = mode == 5;
        boolean single = mode == 4 || summoning;
        boolean morph = mode == 6 || (mode == 4 && queued >= 0);
        boolean research = mode == 2 || mode == 3;
        int labelId = morph ? 65496 : research ? 65501 : single ? 65506 : 65521;
        int barId = morph ? 16 : research ? 14 : single ? 13 : 7;
        NativeArt.Widget label = production.get(labelId);
        NativeArt.Widget bar = production.get(barId);
        int center = NativeBridge.value(1, 0);
        int supplyRace = NativeBridge.value(5, 0);
        if (supplyRace < 0 || supplyRace > 2) supplyRace = race;
        int base;
        if (mode == 6) base = 786;
        else if (mode == 2) base = 767;
        else if (mode == 3) base = 764;
        else if (summoning) base = 789;
        else if (morph) base = 770;
        else if (single) base = 798;
        else if (center != 160 && center != 167) base = 773;
        else base = 770;
        String title = string(base + supplyRace, summoning ? "Summoning"
                : mode == 2 ? "Researching"
                : mode == 3 ? "Upgrading"
                : morph && mode != 6 ? "Morphing" : "Building");
        if (label != null)
            singleLine137(canvas, small, title, left + label.x, top + label.y, label.w, 2);
        if (bar != null)
            productionProgress152.draw(canvas, progressEmpty.image, progressFull.image,
                    left + bar.x, top + bar.y, number(fields, 0, 0),
                    RemasteredArt.replacement(progressEmpty.image) != null
                            ? consolePaint137 : NativeArt.PIXELS);
        // Mode 1 shows five queue slots, a single item shows one slot or none when nothing is
        // queued, and other modes show one. Slot 0 reads its unit from bridge value 2, the others
        // from value 4 at their index.
        int slots = single ? (queued < 0 ? 0 : 1) : mode == 1 ? 5 : 1;
        for (int i = 0; i < slots; i++) {
            NativeArt.Widget slot = production.get(morph ? 17 : research ? 15 : i + 2);
            if (slot == null) continue;
            image(canvas, frame(i != 0 && i != 4 ? 4 : 2), left + slot.x, top + slot.y);
            int unit = i == 0 ? NativeBridge.value(2, 0) : NativeBridge.value(4, i);
            if (unit >= 0) {
                image(canvas, icon(unit, 0), left + slot.x, top + slot.y + 1);
                if (mode == 1)
                    tiny.draw(canvas, Integer.toString(i + 1), left + slot.x + 2,
                            2 + (top + slot.y), 0, 0, i == 0 ? 3 : 2, 0);
                // Cancel targets carry the queue position, or -1 in read-only mode; in mode 1 an
                // empty slot instead shows frame i + 6 centred in its 36 px cell.
                Hit cancel = new Hit();
                cancel.rect = new RectF(left + slot.x, top + slot.y,
                        left + slot.x + slot.w, top + slot.y + slot.h);
                cancel.cancel = readOnly159 ? -1 : i;
                hits.add(cancel);
            } else if (mode == 1) {
                Bitmap empty = frame(i + 6);
                if (empty != null)
                    image(canvas, empty, left + slot.x + 18 - empty.getWidth() / 2f,
                            top + slot.y + 18 - empty.getHeight() / 2f);
            }
        }
        if (mode == 1) {
            NativeArt.Widget strip = production.get(8);
            if (strip != null) {
                canvas.save();
                canvas.clipRect(left + strip.x, top + strip.y,
                        left + strip.x + strip.w, top + strip.y + strip.h);
                image(canvas, frame(11), left + strip.x, top + strip.y);
                canvas.restore();
            }
        }
    }

    /**
     * Turns card rows into command slots 0–8. Explicit field 18 wins; otherwise the JSON maps and
     * `CommandSlots.override` are consulted. Rows whose slot is missing or already taken get the
     * first free slot afterwards. A duplicate slot therefore goes to the earlier row.
     */
    private List<Hit> commandBindings(String[] lines, int center, String title) {
        String tail = cardRows165.tail(lines);
        if (!previous.equals(tail)) {
            page = 0;
            previous = tail;
        }
        List<String[]> rows = new ArrayList<String[]>();
        // For three listed unit types, Patrol and Hold rows are kept only when they carry a fixed
        // slot from 0 to 8.
        boolean noPatrol = center == 7 || center == 41 || center == 64;
        for (int i = 1; i < lines.length; i++) {
            String[] row = cardRows165.fields(lines, i);
            if (row.length < 3) continue;
            int slot = number(row, 18, -1);
            if (!noPatrol || slot >= 0 && slot < 9
                    || !row[1].equals("Patrol") && !row[1].startsWith("Hold"))
                rows.add(row);
        }
        boolean build = title.equals("Build") || title.equals("Advanced Build");
        String[] localCancel = null;
        // Build menus, and the state where bridge value 0 equals 2, get a locally added cancel row
        // unless a row with the same first field already exists; `localCancel191` identifies it by
        // reference.
        if ((build || NativeBridge.value(0, 0) == 2)
                && rows.stream().noneMatch(candidate -> candidate[0].equals(""))) {
            localCancel = new String[]{"", "Cancel", "1", "-1"};
            rows.add(localCancel);
        }
        // More than nine rows are split into pages of eight, with slot 8 reserved for More. With
        // 11 rows there are 2 pages: rows 0–7, then 8–10. The modulo keeps an old page number in
        // range.
        int pages = rows.size() > 9 ? (rows.size() + 7) / 8 : 1;
        boolean[] used = new boolean[9];
        if (pages > 1) {
            int start = page % pages * 8;
            rows = rows.subList(start, Math.min(start + 8, rows.size()));
            used[8] = true;
        }
        int count = rows.size();
        int[] slots = new int[count];
        Arrays.fill(slots, -1);
        for (int i = 0; i < count; i++) {
            String[] row = rows.get(i);
            int slot = -1;
            if (pages == 1) {
                slot = number(row, 18, -1);
                if (slot < 0 || slot >= 9) {
                    if (row[0].equals("")) slot = 8;
                    else if (build)
                        slot = map("buildSlots", Integer.toString(number(row, 3, -1)));
                    else if (number(row, 11, -1) >= 0) slot = map("upgradeSlots", row[11]);
                    else if (number(row, 12, -1) >= 0) slot = map("researchSlots", row[12]);
                    else {
                        int mapped = map("slots", row[1]);
                        // Set Rally Point is forced to slot 1 for three listed building types
                        // before the per-building training map is tried.
                        if (row[1].equals("Set Rally Point")
                                && (center == 131 || center == 132 || center == 133))
                            mapped = 1;
                        if (mapped < 0) {
                            JSONObject training = maps.optJSONObject("trainingSlots")
                                    .optJSONObject(Integer.toString(center));
                            if (training != null)
                                mapped = training.optInt(Integer.toString(number(row, 3, -1)), -1);
                        }
                        slot = CommandSlots.override(center, row[1], mapped);
                    }
                }
            }
            if (slot >= 0 && slot < 9 && !used[slot]) {
                slots[i] = slot;
                used[slot] = true;
            }
        }
        // Commands without a fixed slot take the first free one.
        for (int i = 0; i < count; i++) {
            if (slots[i] >= 0) continue;
            for (int free = 0; free < 9; free++)
                if (!used[free]) {
                    slots[i] = free;
                    used[free] = true;
                    break;
                }
        }
        List<Hit> result = new ArrayList<Hit>();
        for (int i = 0; i < count; i++) {
            if (slots[i] < 0) continue;
            Hit tip = new Hit();
            tip.slot = slots[i];
            tip.fields = rows.get(i);
            tip.localCancel191 = tip.fields == localCancel;
            result.add(tip);
        }
        if (pages > 1) {
            Hit more = new Hit();
            more.slot = 8;
            more.more = true;
            result.add(more);
        }
        return result;
    }

    /**
     * Parses a card independently of `draw` and returns its bindings. It reuses `cardRows165`, so
     * the cached card rows afterwards reflect this card; an empty or null card yields an empty
     * list.
     */
    List<Hit> currentCommands(String cards, int center) {
        if (cards == null || cards.isEmpty()) return Collections.emptyList();
        cardRows165.read(cards);
        return commandBindings(cardRows165.lines, center, cardRows165.fields[0][0]);
    }

    /**
     * Scenario text, looked up through a per-type string id, overrides stock names for types below
     * 228; tabs, line breaks and form feeds become spaces so the name stays on one line.
     */
    String unitName(int type, String english) {
        if (scenarioText != null && type >= 0 && type < 228) {
            String text = scenarioText.text(NativeBridge.value(34, type));
            if (!text.isEmpty())
                return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
                        .replace('\f', ' ');
        }
        return string(type, english);
    }

    /**
     * Labels with a fixed slot, and a short list of actions that keep their own wording, stay as
     * given; other labels with a valid unit type use that type's name.
     */
    String commandUnitLabel(String[] row) {
        String label = row.length > 1 ? row[1] : "";
        if (number(row, 18, -1) >= 0) return label;
        int type = number(row, 3, -1);
        if (type < 0 || type >= 228) return stockText143.resolve(label);
        switch (label) {
            case "Build Scarab": case "Build Interceptor":
            case "Build Nydus Exit": case "Select Larva": case "Dark Archon":
            case "Merge Archon": case "Merge Heroes":
                return label;
            default:
                return unitName(type, label);
        }
    }

    /**
     * Occupies the button area at the minimap's upper left; the help text reflects the current
     * terrain flag.
     */
    static Hit terrainHit(boolean terrainHidden) {
        Hit hit = new Hit();
        hit.rect = new RectF(6, 322, 67, 344);
        hit.terrainToggle = true;
        hit.help = PortText.text(terrainHidden
                        ? "Hide minimap terrain" : "Show minimap terrain")
                + "" + PortText.text(terrainHidden
                ? "Hides terrain on the minimap. Unit markers remain visible."
                : "Shows terrain on the minimap.");
        return hit;
    }

    static Hit diplomacyHit151() {
        Hit hit = new Hit();
        hit.rect = new RectF(73, 322, 134, 344);
        hit.diplomacy151 = true;
        hit.help = PortText.text("Diplomacy")
                + "" + PortText.text("Set alliances, shared vision and allied victory.");
        return hit;
    }

    private void loadDiplomacyButtons153() {
        String name = "hd2/game/consoles/"
                + new String[]{"zerg", "terran", "protoss"}[race] + "";
        for (int i = 0; i < diplomacyButtons153.length; i++) {
            int frame = 83 + i;
            diplomacyButtons153[i] = RemasteredArt.decorateGroup(
                    NativeArt.grp(dialogGrp, frame, palette, true, false), name,
                    frame, 0);
        }
    }

    private void drawDiplomacyButton153(Canvas canvas) {
        if (!diplomacyVisible151) return;
        boolean pressed = pressedCommand != null
                && pressedCommand.contains(103, 333);
        image(canvas, diplomacyButtons153[pressed ? 2 : 1], 73, 323);
        hits.add(diplomacyHit151());
    }

    /**
     * Covers the 60×56 stock portrait window shifted by the console stretch; `draw` replaces the
     * rectangle when a replacement console is active.
     */
    static Hit portraitHit(int unit, float xOffset) {
        Hit hit = new Hit();
        hit.rect = new RectF(413 + xOffset, 410, 473 + xOffset, 466);
        hit.centerUnit = unit;
        return hit;
    }

    void tooltip(Canvas canvas, String raw, int width) {
        tooltip(canvas, raw, width, race);
    }

    void tooltip(Canvas canvas, String raw, int width, int supplyRace) {
        tooltip(canvas, raw, width, supplyRace, Float.POSITIVE_INFINITY);
    }

    /**
     * Wraps tooltip lines to 244 px and lays out cost lines as tokens with resource icons, 17 px
     * per icon and 14 px between tokens. The 260 px panel is right-aligned 8 px from the edge with
     * its bottom at `anchor`. It scales down to fit the width and the space above `anchor`, but
     * never above `descriptionScale`.
     */
    void tooltip(Canvas canvas, String raw, int width, int supplyRace,
            float availableBottom) {
        int rowHeight = Math.max(15, small.height + 3);
        List<String> rows = new ArrayList<String>();
        for (String line : raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            int marker = line.lastIndexOf("");
            if (marker >= 0 && line.endsWith("")) {
                line = PortText.text(line.substring(0, marker))
                        + line.substring(marker);
            }
            // Cost lines are split into tokens that get resource icons.
            if (line.matches("[0-9].* (minerals|Vespene Gas|supply|energy).*")) {
                String[] tokens = line.split("");
                String row = "";
                int used = 0;
                for (String token : tokens) {
                    boolean icon = token.endsWith("minerals") || token.endsWith("Vespene Gas") || token.endsWith("supply");
                    String label = icon ? token.substring(0, token.indexOf(' ')) : token;
                    int chunk = small.measure(label) + (icon ? 17 : 0) + 14;
                    if (used > 0 && used + chunk > 244) {
                        rows.add("" + row);
                        row = "";
                        used = 0;
                    }
                    row += (row.isEmpty() ? "" : "") + token;
                    used += chunk;
                }
                rows.add("" + row);
            } else rows.addAll(small.lines(line, 244));
        }
        int naturalHeight = rows.size() * rowHeight;
        float defaultBottom = Math.min(346f, 480f - commandScale * 126f - 8f);
        float hintBottom = Math.max(16f, availableBottom);
        // The anchor is the lower of the default bottom above the command card and the caller's
        // bound, floored at 16. For 5 rows of 15 px on an 854 px screen with commandScale 1, scale
        // is 1 and the panel spans y 257 to 346.
        float anchor = Math.min(defaultBottom, hintBottom);
        float panelWidth = 260;
        float scale = Math.min(descriptionScale, Math.min(
                (width - 16f) / panelWidth, (anchor - 8) / (naturalHeight + 14f)));
        float height = naturalHeight + 14;
        Paint paint = new Paint();
        canvas.save();
        canvas.translate(width - panelWidth * scale - 8, anchor - height * scale);
        canvas.scale(scale, scale);
        paint.setColor(0xf5081010);
        canvas.drawRect(0, 0, panelWidth, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The outer outline and inner shade use race colours; race 1 and any other value get the
        // blue pair.
        paint.setColor(race == 0 ? 0xffe43c3c : race == 2 ? 0xfff0cc48 : 0xff4088ff);
        canvas.drawRect(.5f, .5f, panelWidth - .5f, height - .5f, paint);
        paint.setColor(race == 0 ? 0xff581818 : race == 2 ? 0xff584814 : 0xff183458);
        canvas.drawRect(1.5f, 1.5f, panelWidth - 1.5f, height - 1.5f, paint);
        canvas.clipRect(4, 4, 256, naturalHeight + 10);
        float y = 7;
        for (String row : rows) {
            if (row.startsWith("")) {
                float icon = 8;
                int resource = 1;
                for (String token : row.substring(1).split("")) {
                    resource = token.endsWith("minerals") ? 0
                            : token.endsWith("Vespene Gas") ? 1
                            : token.endsWith("supply") ? 2 : -1;
                    if (resource >= 0) token = token.substring(0, token.indexOf(' '));
                    if (resource >= 0) {
                        // The supply icon index is clamped to 0–2, so an out-of-range race still
                        // maps to an existing icon.
                        Bitmap mark = resource == 2
                                ? supplyIcons[Math.max(0, Math.min(2, supplyRace))]
                                : resources[resource];
                        image(canvas, mark, icon, y - 2);
                        icon += 17;
                    }
                    small.draw(canvas, token, icon, y, 0, 0, 2, 0);
                    icon += small.measure(token) + 14;
                }
            } else small.draw(canvas, row, 8, y, 0, 0, 2, 0);
            y += rowHeight;
        }
        canvas.restore();
    }

    /**
     * The 66×21 menu button sits 230 px left of the right edge, nudged 8 px further right on the
     * carbot console.
     */
    RectF menuRect141(int width) {
        boolean carbot = RemasteredArt.consoleSkin == null
                && RemasteredArt.carbot141()
                && RemasteredArt.replacement(console.image) != null;
        float left = width - 230 + (carbot ? 8 : 0);
        return new RectF(left, 387, left + 66, 408);
    }

    /**
     * Positions command slot `slot` from layout widget `slot + 1`, relative to the bottom-right
     * corner. Skins re-anchor the grid so the first button sits at (width − 140, 357). The carbot
     * and default replacement consoles instead apply per-race pixel nudges.
     */
    RectF commandRect(int slot, int width) {
        NativeArt.Widget widget = commandLayout.get(slot + 1);
        float left = width - 144 + widget.x, top = 354 + widget.y;
        if (RemasteredArt.replacement(console.image) != null) {
            if (RemasteredArt.consoleSkin != null) {
                // Skins anchor the grid to the first button's position.
                NativeArt.Widget first = commandLayout.get(1);
                if (first != null) {
                    left = width - 140 + widget.x - first.x;
                    top = 357 + widget.y - first.y;
                }
            } else if (RemasteredArt.carbot141()) {
                left += race == 0 ? 8 : 3;
                top += race == 0 ? -3 : 0;
            } else {
                left += race == 0 ? 8 : race == 1 ? -6 : 0;
                top += race == 0 ? -2 : race == 1 ? -1 : 0;
            }
        }
        return new RectF(left, top, left + widget.w, top + widget.h);
    }

    /**
     * Reads an int from a named group of the JSON maps, returning -1 when the group or the key is
     * absent.
     */
    int map(String name, String key) {
        JSONObject object = maps.optJSONObject(name);
        return object != null ? object.optInt(key, -1) : -1;
    }

    /**
     * Rebuilds the bindings for the given card and returns the one bound to the slot, or null when
     * none is.
     */
    Hit commandHitForSlot(int slot, String cards, int center) {
        if (slot < 0 || slot >= 9) return null;
        for (Hit tip : currentCommands(cards, center))
            if (tip.slot == slot) return tip;
        return null;
    }

    /**
     * With grid hotkeys the key depends only on the slot position; otherwise it comes from the
     * command's own fields.
     */
    String hotkey(Hit tip) {
        if (tip.slot < 0 || tip.slot >= 9) return "";
        return gridHotkeys
                ? Character.toString("".charAt(tip.slot))
                : CommandHint.originalHotkey(tip.fields);
    }

    void drawCommandFace(Canvas canvas, Hit tip, float x, float y) {
        if (tip.more) {
            image(canvas, frame(0), x, y);
            tiny.draw(canvas, "More", x, 10 + y, 36, 1, 3, 0);
            return;
        }
        String[] fields = tip.fields;
        image(canvas, frame(0), x, y);
        // The icon comes from field 10, then the unit type in field 3, then the orderIcons map by
        // name. Build and Advanced use race-specific icons. Field 2 equal to "0" selects tint
        // variant 1, field 9 equal to 1 selects variant 2, and a missing icon falls back to the
        // name in tiny text.
        int iconIndex = number(fields, 10, number(fields, 3, -1));
        if (iconIndex < 0) iconIndex = map("orderIcons", fields[1]);
        int supplyRace = NativeBridge.value(5, 0);
        if (supplyRace < 0 || supplyRace > 2) supplyRace = race;
        if (fields[1].equals("Build")) iconIndex = new int[]{257, 234, 272}[supplyRace];
        if (fields[1].equals("Advanced")) iconIndex = new int[]{258, 235, 273}[supplyRace];
        int variant = fields[2].equals("0") ? 1
                : number(fields, 9, 0) == 1 ? 2 : 0;
        Bitmap image = icon(iconIndex, variant);
        if (image != null) image(canvas, image, x, y);
        else tiny.draw(canvas, fields[1], x + 2, y + 8, 34, 1, 3, 0);
    }

    /**
     * Draws the card in unscaled coordinates inside a transform that scales it about (width, 480).
     * A point maps to screen as width + commandScale·(x − width). With commandScale .8 and width
     * 854, for example, x 730 becomes 754.8. The pressed test and the final pass over hit
     * rectangles use that same mapping.
     */
    void drawCommands(Canvas canvas, String[] lines, int center, String title, int width) {
        canvas.save();
        canvas.translate(width, 480);
        canvas.scale(commandScale, commandScale);
        canvas.translate(-width, -480);
        int first = hits.size();
        for (Hit tip : commandBindings(lines, center, title)) {
            RectF rect = commandRect(tip.slot, width);
            if (tip.more) {
                drawCommandFace(canvas, tip, rect.left, rect.top);
                // The More target covers 40×38, slightly larger than the 36×34 command targets.
                tip.rect = new RectF(rect.left, rect.top, rect.left + 40, rect.top + 38);
                hits.add(tip);
                continue;
            }
            String[] fields = tip.fields;
            float x = rect.left, y = rect.top;
            drawCommandFace(canvas, tip, x, y);
            tip.rect = new RectF(x, y, x + 36, y + 34);
            if (pressedCommand != null && pressedCommand.contains(width + commandScale * (x + 18 - width),
                    480 + commandScale * (y + 18 - 480))) {
                Paint border = new Paint();
                border.setStyle(Paint.Style.STROKE);
                border.setStrokeWidth(1);
                // The highlight is grey for commands whose field 2 is "0" and pale yellow
                // otherwise.
                border.setColor(fields[2].equals("0") ? 0xff747b8a : 0xffeee5a2);
                canvas.drawRect(x + 1, y + 1, x + 35, y + 35, border);
            }
            hits.add(tip);
        }
        canvas.restore();
        // Hit rectangles are mapped into screen space to match the scaled card.
        for (int index = first; index < hits.size(); index++) {
            RectF rect = hits.get(index).rect;
            rect.set(width + commandScale * (rect.left - width), 480 + commandScale * (rect.top - 480),
                    width + commandScale * (rect.right - width), 480 + commandScale * (rect.bottom - 480));
        }
    }

    /**
     * Chooses help text in a fixed priority: centre, unload, command fields, explicit help,
     * cancel, more, then select. The fields are cloned so that swapping in the displayed label
     * leaves the array in the hit unchanged.
     */
    String hint(Hit tip) {
        if (tip.centerUnit > 0) return "Center on unit\nMoves the camera to this unit.";
        if (tip.unload >= 0) return tip.help != null
                ? tip.help : "Unload passenger";
        if (tip.fields != null) {
            String[] fields = tip.fields.clone();
            if (fields.length > 1) fields[1] = commandUnitLabel(fields);
            return CommandHint.describe(fields, requirement(fields),
                    hotkey(tip));
        }
        if (tip.help != null) return tip.help;
        if (tip.cancel >= 0)
            return "Cancel production\nCancels this item in the production queue.";
        if (tip.more) return "More commands" + (hotkey(tip).isEmpty() ? ""
                : "" + hotkey(tip) + "") + "\nShows the next page of commands.";
        if (tip.selectUnit >= 0) return "Select unit\nSelects this unit from the group.";
        return "";
    }

    /**
     * Requirement text comes from field 7: raw for fixed-slot rows, resolved through stock text
     * otherwise. Without it, field 3 is looked up first as a unit name in requirementUnits, then
     * as text in requirementTech, and the result is empty when neither matches.
     */
    String requirement(String[] fields) {
        if (fields.length > 7 && !fields[7].isEmpty())
            return number(fields, 18, -1) >= 0 ? fields[7] : stockText143.resolve(fields[7]);
        JSONObject unitNames = maps.optJSONObject("requirementUnits");
        int unit = unitNames != null && fields.length >= 4
                ? unitNames.optInt(fields[3], -1) : -1;
        if (unit >= 0) return NativeArt.clean(string(unit, "Technology"));
        JSONObject tech = maps.optJSONObject("requirementTech");
        return tech != null && fields.length >= 4 ? tech.optString(fields[3], "") : "";
    }

    String string(int key, String fallback) {
        return stockText143.string(key, fallback);
    }

    /**
     * Unload areas are checked first so a passenger wins over overlapping targets; otherwise the
     * earliest-drawn matching target is returned, or null.
     */
    Hit hit(float x, float y) {
        // Unload areas take precedence over overlapping hit areas.
        for (Hit tip : hits)
            if (tip.unload >= 0 && tip.rect.contains(x, y)) return tip;
        for (Hit tip : hits)
            if (tip.rect.contains(x, y)) return tip;
        return null;
    }

    /**
     * Recycles the bitmaps this object allocated: the console strip, minimap, decoded stock cursor
     * and wire and cargo tiles. It also closes the portrait. The icon, frame, panel and touch icon
     * caches are not recycled here.
     */
    @Override
    public void close() {
        releaseConsole137();
        portrait.close();
        minimapBitmap.recycle();
        if (selectionCursorOwned140 && selectionCursor140 != null)
            selectionCursor140.recycle();
        for (Bitmap bitmap : cargoTiles)
            if (bitmap != null) bitmap.recycle();
        for (Bitmap bitmap : wireTiles)
            if (bitmap != null) bitmap.recycle();
    }
}
