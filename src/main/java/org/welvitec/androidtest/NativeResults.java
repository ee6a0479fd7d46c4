/*
 * Builds and draws a post-game results screen. The constructor picks art folders from the clamped
 * race and the outcome, parses tab-separated score rows into fixed int arrays, and snapshots every
 * dialog widget's bounds. When a replacement bitmap exists for the main panel,
 * ResultFrame162.inspect measures its red frame (tab strip, footer runs, body edges), and
 * placeForViewport162 remaps widgets from the snapshot onto a viewport 640 to 853 units wide. draw
 * is called once per frame: it lays out, advances the slide and count-up timers, draws panels and
 * labels, then per-row names, counted values and bars. Fields such as tab, hot, counting and
 * exiting are only read here, while progress and animationElapsed are advanced by draw.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Native BW score/results screen. */
final class NativeResults {
    // Duration of the score count-up animation in milliseconds.
    static final int COUNT_MS = 2200;
    /**
     * Horizontal gap, in 480-scale layout units, kept between the mapped footer join and whatever
     * sits to its left (the elapsed-time box and the stretched lower body).
     */
    private static final float FOOTER_GAP164 = 6f;
    /**
     * 1 counts as a win; the four-argument constructor treats 4 as observer.
     */
    final int outcome;
    final boolean observer;
    /**
     * True for observers as well, so they get the victory art folder and the highlight title
     * colour 4.
     */
    final boolean won;
    /**
     * Clamped to 0..2 and used as an index into the z/t/p art folder prefixes.
     */
    final int themeRace;
    final NativeArt.PCX background, main, inset, scorebox, tabArt;
    /**
     * Twelve bar colours of six frames each: frames 0..2 are the fill pieces and 3..5 the trough
     * pieces, as scoreBar draws them.
     */
    final Bitmap[][] barParts = new Bitmap[12][6];
    final NativeArt.Font tiny, small, medium, large, title;
    final NativeArt.Dialog layout;
    String playerName = "Player";
    /**
     * Both are indexed by a row's slot (column 16); rowName prefers an authored name, and a null
     * or blank slot name falls through to the next choice.
     */
    final String[] slotNames = new String[8], authoredNames105 = new String[8];
    /**
     * Kept parallel to rows: one entry per accepted row, empty when the row had no column 19.
     */
    final List<String> factionNames = new ArrayList<>();
    /**
     * Parallel to rows; -1 means no difficulty suffix, otherwise 0..3 indexes Easy, Normal, Hard,
     * Original.
     */
    final List<Integer> cpuDifficulties117 = new ArrayList<>();
    /**
     * At most eight rows of exactly 19 parsed integers each.
     */
    final List<int[]> rows = new ArrayList<>();
    /**
     * elapsed is in whole seconds; tab (0..3) chooses which columns values() shows; hot is a
     * widget id drawn highlighted, -1 for none.
     */
    int elapsed, tab = 0, hot = -1;
    /**
     * Scores only count up while counting is set and neither audioCounting nor exiting is; canSave
     * picks the replay button's colour.
     */
    boolean counting, audioCounting, exiting, canSave, enterSoundPlayed;
    /**
     * progress is a 0..1 multiplier applied to every displayed score and bar; countElapsed
     * accumulates dt toward COUNT_MS.
     */
    double progress = 0, countElapsed;
    /** Presentation-only timebase matching the rendered BW menu slides. */
    double animationElapsed = 0;
    final Paint paint = new Paint();
    /**
     * Receives the four tab entries and OK under the "score" group each time captions are
     * prepared.
     */
    final MenuHotkeys menuHotkeys = new MenuHotkeys();
    /**
     * Widget id to the caption actually shown, rebuilt on every prepareButtonCaptions call.
     */
    final Map<Integer, String> buttonCaptions = new HashMap<>();

    // Red frame geometry measured from a remastered results panel.
    static final class ResultFrame162 {
        /**
         * Pixel size of the inspected replacement bitmap; all other fields are in its pixel
         * coordinates.
         */
        int width, height;
        /**
         * tabs always holds four [start, end) column runs; footer holds two or three.
         */
        List<int[]> tabs, footer;
        /**
         * tabY and footerY are the rows where the strips were found; bodyLeft and bodyRight are
         * the outermost columns red for over a third of the height; tabBottom167 stays 0 when the
         * tab strip's lower edge could not be agreed on.
         */
        int tabY, footerY, bodyLeft, bodyRight, bodyBottom, footerBottom, tabBottom167;
        /**
         * Column of the vertical rail just left of each of the four tabs, or null when neither
         * search method found all four.
         */
        int[] tabRailLeft168;
        /**
         * Needs three footer runs and known rails. thickness is the border width scaled from 7
         * pixels at 480 rows, at least 3; a 960-row frame gives 14, and every check keeps a
         * border's width of margin inside the bitmap.
         */
        boolean canJoin168() {
            if (footer.size() != 3 || tabRailLeft168 == null) return false;
            int thickness = Math.max(3, Math.round(height * 7f / 480f));
            // The notch and its surrounding border must lie fully inside the frame.
            int m1 = tabRailLeft168[0], notchX = m1 * 2 - tabs.get(0)[0], notchTop = tabBottom167 - 1;
            return bodyLeft >= thickness && bodyRight + thickness <= width
                && footerBottom + thickness <= height && bodyBottom > thickness * 3
                && footerBottom - bodyBottom > thickness * 2
                && footer.get(0)[0] >= thickness && footer.get(0)[1] - footer.get(0)[0] > thickness * 2
                && footer.get(1)[0] - footer.get(0)[1] > thickness
                && notchX >= thickness && notchTop >= thickness * 2 && m1 + 1 < width
                && notchTop + thickness <= height;
        }
        /**
         * Red means alpha above 40, a red channel of at least 36, and red more than double both
         * green and blue; 0xFFC02020 (192, 32, 32) passes.
         */
        static boolean red(int c) {
            int r = (c >>> 16) & 255, g = (c >>> 8) & 255, b = c & 255;
            return (c >>> 24) > 40 && r >= 36 && r > g * 2 && r > b * 2;
        }
        /**
         * Returns [start, end) runs of red pixels in row y, bridging gaps of up to two non-red
         * pixels and keeping runs at least minimum long. Red at 10..14 and 16..20 becomes one run
         * [10, 21). Looping to width + 2 closes a run that touches the right edge.
         */
        static List<int[]> runs(int[] px, int width, int y, int minimum) {
            List<int[]> out = new ArrayList<>();
            int start = -1, last = -1;
            for (int x = 0; x <= width + 2; x++) {
                if (x < width && red(px[y * width + x])) {
                    if (start < 0) start = x;
                    last = x;
                }
                if (start >= 0 && x - last > 2) {
                    if (last - start + 1 >= minimum) out.add(new int[]{start, last + 1});
                    start = -1;
                }
            }
            return out;
        }
        /**
         * Returns null whenever the bitmap is under 640×400 or any required edge is missing, so
         * callers treat null as "keep authored layout".
         */
        static ResultFrame162 inspect(Bitmap b) {
            int width = b.getWidth(), height = b.getHeight();
            if (width < 640 || height < 400) return null;
            int[] p = new int[width * height];
            b.getPixels(p, 0, width, 0, 0, width, height);
            ResultFrame162 f = new ResultFrame162();
            f.width = width;
            f.height = height;
            // The tab strip is searched between height/60 and height/12; for 960 rows that is rows
            // 16..79 with runs at least 68 long.
            for (int y = height / 60, best = 0; y < height / 12; y++) {
                List<int[]> r = runs(p, width, y, Math.max(20, height / 14));
                int w = 0;
                for (int[] q : r) w += q[1] - q[0];
                // Among rows with four red runs, the widest one is the tab strip.
                if (r.size() == 4 && w > best) {
                    best = w;
                    f.tabs = r;
                    f.tabY = y;
                }
            }
            // The first row in the 88%..96% band with two or three runs fixes the footer; later
            // rows replace it only if wider and within height/50 of the last accepted row, so the
            // window moves with each replacement.
            for (int y = height * 88 / 100, best = 0; y < height * 96 / 100; y++) {
                List<int[]> r = runs(p, width, y, Math.max(30, height / 10));
                int w = 0;
                for (int[] q : r) w += q[1] - q[0];
                if (r.size() >= 2 && r.size() <= 3) {
                    if (f.footer == null) {
                        f.footer = r;
                        f.footerY = y;
                        best = w;
                    }
                    else if (y - f.footerY < height / 50 && w > best) {
                        f.footer = r;
                        f.footerY = y;
                        best = w;
                    }
                }
            }
            // Starting from bodyLeft = width and bodyRight = -1 makes "no qualifying column" give
            // a negative span that the next check rejects.
            f.bodyLeft = width;
            f.bodyRight = -1;
            for (int x = 0; x < width; x++) {
                int count = 0;
                // Only rows between one sixth and 84% of the height are counted, keeping the tab
                // strip and footer out of the column totals.
                for (int y = height / 6; y < height * 84 / 100; y++) if (red(p[y * width + x])) count++;
                if (count > height / 3) {
                    f.bodyLeft = Math.min(f.bodyLeft, x);
                    f.bodyRight = Math.max(f.bodyRight, x);
                }
            }
            if (f.tabs == null || f.footer == null || f.bodyRight - f.bodyLeft < width * .50) return null;
            // Rejects frames whose last tab or last footer run reaches more than height/25 past
            // the body's right edge.
            if (f.tabs.get(3)[1] > f.bodyRight + height / 25 || f.footer.get(f.footer.size() - 1)[1] > f.bodyRight + height / 25) return null;
            // Locate the common lower edge of the tab strip from the gaps between tabs.
            int[] bottoms = new int[3];
            // Tolerance in pixels for comparing line positions, at least 2; 960 rows give 4.
            int lineGap = Math.max(2, height / 240);
            for (int source = 0; source < 3; source++) {
                int left = Math.max(0, f.tabs.get(source)[1] - lineGap), right = Math.min(width, f.tabs.get(source + 1)[0] + lineGap);
                // Records one past the lowest red row in each gap between neighbouring tabs,
                // widened by lineGap on both sides.
                for (int yy = f.tabY + height / 60; yy < height / 8; yy++) for (int xx = left; xx < right; xx++) if (red(p[yy * width + xx])) bottoms[source] = yy + 1;
            }
            Arrays.sort(bottoms);
            // The median bottom is accepted when it lies below the tab row and agrees with a
            // neighbour within lineGap: bottoms 118, 119, 140 with lineGap 4 give 119.
            if (bottoms[1] > f.tabY + height / 60 && (bottoms[1] - bottoms[0] <= lineGap || bottoms[2] - bottoms[1] <= lineGap))
                f.tabBottom167 = bottoms[1];
            if (f.tabBottom167 > 0) {
                // The divider is probed two rows above the tab bottom, within leftScan columns
                // before each tab.
                int dividerY = f.tabBottom167 - 2, leftScan = Math.max(12, height / 32);
                int[] rails = new int[4];
                boolean divided = true;
                for (int tab = 0; tab < 4 && divided; tab++) {
                    int limit = f.tabs.get(tab)[0], first = -1, last = -1;
                    for (int x = Math.max(0, limit - leftScan); x < limit; x++) {
                        if (!red(p[dividerY * width + x])) continue;
                        if (first < 0) first = x;
                        last = x;
                    }
                    // A rail needs red spanning at least max(2, lineGap) columns; its column is
                    // the midpoint of first and last red pixel.
                    if (first < 0 || last - first < Math.max(2, lineGap)) divided = false;
                    else rails[tab] = (first + last) / 2;
                }
                if (divided) f.tabRailLeft168 = rails;
                else {
                    // Fall back to the widest red run just left of each tab's start,
                    // then re-derive the tab cells from the rails found.
                    boolean found = true;
                    // The fallback scans the last rows of the tab strip for runs ending at or
                    // before the tab's start and beginning within height/24 of it, keeping the
                    // longest.
                    for (int tab = 0; tab < 4 && found; tab++) {
                        int start = f.tabs.get(tab)[0], longest = 0;
                        for (int y = Math.max(f.tabY, dividerY - height / 80); y <= f.tabBottom167 - 1; y++) {
                            for (int[] run : runs(p, width, y, Math.max(3, lineGap))) {
                                if (run[0] >= start - height / 24 && run[1] <= start && run[1] - run[0] > longest) {
                                    rails[tab] = (run[0] + run[1] - 1) / 2;
                                    longest = run[1] - run[0];
                                }
                            }
                        }
                        // A rail must be at least height/120 long, and neighbouring rails must be
                        // height/7..height/4 apart (137..240 for 960 rows).
                        if (longest < height / 120) found = false;
                        else if (tab > 0) {
                            int spacing = rails[tab] - rails[tab - 1];
                            if (spacing < height / 7 || spacing > height / 4) found = false;
                        }
                    }
                    if (found) {
                        f.tabRailLeft168 = rails;
                        // Each tab cell becomes rail + inset to the next rail - inset; the last
                        // ends inset/2 short of bodyRight. 960 rows give an inset of 16.
                        int inset = Math.max(4, height / 60);
                        for (int i = 0; i < 4; i++) f.tabs.set(i, new int[]{rails[i] + inset, i == 3 ? f.bodyRight - inset / 2 : rails[i + 1] - inset});
                    }
                }
            }
            // The body's bottom edge is the row between 75% height and the footer most filled with
            // red across the penultimate footer run to bodyRight, needing over 80%; the first of
            // equally filled rows wins.
            int groupLeft = f.footer.get(f.footer.size() - 2)[0], groupWidth = f.bodyRight - groupLeft;
            for (int y = height * 75 / 100, bestBody = 0; y < f.footerY; y++) {
                int white = 0;
                for (int x = groupLeft; x <= f.bodyRight; x++) if (red(p[y * width + x])) white++;
                if (white > groupWidth * .80 && white > bestBody) {
                    f.bodyBottom = y;
                    bestBody = white;
                }
            }
            int[] last = f.footer.get(f.footer.size() - 1);
            // footerBottom ends as the last row below footerY + height/40 in which the last footer
            // run is over 80% red.
            for (int y = f.footerY + height / 40; y < height; y++) {
                int white = 0;
                for (int x = last[0]; x < last[1]; x++) if (red(p[y * width + x])) white++;
                if (white > (last[1] - last[0]) * .80) f.footerBottom = y;
            }
            if (f.bodyBottom == 0 || f.footerBottom <= f.footerY) return null;
            // Widen each footer run to the red columns measured across the footer
            // band, bounded by the midpoints to its neighbouring runs.
            int cell = Math.max(4, height / 40), bandY0 = f.footerY + cell / 2, bandY1 = f.footerBottom - cell / 2;
            // Copies are taken so the midpoint bounds for each run use the pre-widening values
            // even after earlier runs are changed in place.
            List<int[]> locked = new ArrayList<>();
            for (int[] old : f.footer) locked.add(old.clone());
            if (bandY1 > bandY0) for (int n = 0; n < f.footer.size(); n++) {
                int[] old = f.footer.get(n), lock = locked.get(n);
                int left = Math.max(0, lock[0] - cell), right = Math.min(width, lock[1] + cell);
                if (n > 0) left = Math.max(left, (locked.get(n - 1)[1] + lock[0]) / 2);
                if (n + 1 < locked.size()) right = Math.min(right, (lock[1] + locked.get(n + 1)[0]) / 2);
                int measuredL = width, measuredR = -1;
                for (int x = left; x < right; x++) {
                    int red = 0;
                    for (int y = bandY0; y < bandY1; y++) if (red(p[y * width + x])) red++;
                    if (red > (bandY1 - bandY0) * .60) {
                        measuredL = Math.min(measuredL, x);
                        measuredR = Math.max(measuredR, x);
                    }
                }
                // A run is only widened, and only when the measured columns cover it completely.
                if (measuredL <= old[0] && measuredR >= old[1] - 1 && measuredR - measuredL >= (old[1] - old[0]) * .80) {
                    old[0] = measuredL;
                    old[1] = measuredR + 1;
                }
            }
            return f;
        }
    }
    /**
     * Widget id to its authored {x, y, w, h}; every relayout starts by restoring these.
     */
    final Map<Integer, int[]> originalBounds162 = new HashMap<>();
    /**
     * -1 forces the first placeForViewport162 call to lay out.
     */
    float viewport162 = -1;
    boolean hdLayout162;
    /**
     * Panel rectangle in 640×480 units; widened symmetrically, so width 853 gives left -106.5 and
     * right 746.5.
     */
    RectF mainBounds162 = new RectF(0, 0, 640, 480);
    /**
     * The replacement is looked up against the freshly read image before raw.image is swapped for
     * the classic composite, then the processed replacement (inset168 for pinset, modern
     * otherwise) is registered under the new image.
     */
    private static NativeArt.PCX resultPanel167(NativeArt art, String path, int transparency, int[] palette, boolean stretch) {
        NativeArt.PCX raw = new NativeArt.PCX(art.read(path), true, -1);
        RemasteredArt.pcx(path, raw);
        Bitmap remastered = RemasteredArt.replacement(raw.image);
        raw.image = ResultsPanel167.classic(raw, transparency, palette, stretch);
        if (remastered != null) RemasteredArt.register(raw.image, path.endsWith("/pinset.pcx")
            ? ResultsPanel167.inset168(remastered) : ResultsPanel167.modern(remastered, stretch));
        return raw;
    }
    // HD layout is adopted only when the replacement frame has been inspected.
    // Unknown or malformed replacements retain the original authored bounds.
    final ResultFrame162 frame162;
    // Tab notch cut from the replacement frame and rotated for the footer join.
    final Rect notchSource167;
    /**
     * Null unless the frame can be joined and fits the size limit; drawHdFrame163 then maps the
     * frame directly.
     */
    final Bitmap notch167;
    /**
     * notchAnchor167 is the mirrored notch column; the two offsets locate the source's notch
     * corner inside the rotated bitmap.
     */
    final int notchAnchor167, notchOffsetX168, notchOffsetY168;

    /**
     * A victory maps to outcome 1, a defeat to 2.
     */
    NativeResults(NativeArt art, int rawRace, boolean victory, String rawRows) { this(art, rawRace, victory ? 1 : 2, rawRows); }
    /**
     * Outcome 4 implies observer mode.
     */
    NativeResults(NativeArt art, int rawRace, int outcome, String rawRows) { this(art, rawRace, outcome, rawRows, outcome == 4); }
    NativeResults(NativeArt art, int rawRace, int outcome, String rawRows, boolean observer) {
        this.outcome = outcome;
        this.observer = observer;
        won = observer || outcome == 1;
        // rawRace 1 with a win yields "tv", so palettes load from glue/paltv/ and score art from
        // glue/scoretv/.
        int tag = Math.max(0, Math.min(2, rawRace));
        themeRace = tag;
        String race = new String[]{"z", "t", "p"}[tag] + (won ? "v" : "d");
        String gp = "glue/pal" + race + "/", sc = "glue/score" + race + "/";
        background = art.pcx(gp + "backgnd.pcx", false, -1);
        NativeArt.PCX chrome = art.pcx(gp + "tfont.pcx", false, -1);
        // Palette index found at pixel 1 of the effect image, passed to every panel composite.
        int transparency = art.pcx(gp + "teffect.pcx", false, -1).pixels[1] & 255;
        main = resultPanel167(art, sc + "pmain.pcx", transparency, background.palette, true);
        inset = resultPanel167(art, sc + "pinset.pcx", transparency, background.palette, true);
        scorebox = resultPanel167(art, sc + "scorebox.pcx", transparency, background.palette, false);
        tabArt = resultPanel167(art, sc + "untab.pcx", transparency, background.palette, false);
        byte[] bar = art.read(sc + "iscore.grp");
        // Six frames per bar colour, starting at frame 6.
        for (int barColor = 0; barColor < 12; barColor++) for (int part = 0; part < 6; part++) barParts[barColor][part] = NativeArt.grp(bar, 6 + barColor * 6 + part, background.palette, true, false);
        tiny = art.font("8", chrome, background.palette, 1).presentation(false);
        small = art.font("10", chrome, background.palette, 1).presentation(false);
        medium = art.font("14", chrome, background.palette, 1).presentation(false);
        large = art.font("16", chrome, background.palette, 1).presentation(false);
        title = art.font("16x", chrome, background.palette, 1).presentation(true);
        layout = new NativeArt.Dialog(art.read("rez/gluscore.bin"));
        placeReplayButton160();
        NativeArt.Widget button = layout.get(9);
        // The elapsed-time widget is given a fixed box before bounds are snapshotted, so this
        // placement becomes its authored baseline.
        if (button != null) { button.x = 36; button.y = 438; button.w = 206; button.h = 28; }
        // Preserve the dialog's single-resolution placement before the HD mapper
        // overwrites live geometry on resize.
        for (NativeArt.Widget b : layout.widgets) originalBounds162.put(b.id, new int[]{b.x, b.y, b.w, b.h});
        Bitmap replacement = RemasteredArt.enabled() ? RemasteredArt.replacement(main.image) : null;
        frame162 = replacement == null ? null : ResultFrame162.inspect(replacement);
        Rect source = null;
        Bitmap notch = null;
        int anchor = 0, notchX = 0, notchY = 0;
        // Only cut the notch when the frame can be joined and an 853-wide
        // scaled copy stays within 4M pixels.
        if (frame162 != null && frame162.canJoin168()
            && frame162.height * 1.7770833333333333 * frame162.height <= 4_194_304d) {
            int thickness = Math.max(3, Math.round(frame162.height * 7f / 480f));
            anchor = frame162.tabRailLeft168[0] * 2 - frame162.tabs.get(0)[0];
            int top = frame162.tabBottom167 - 1;
            // The cut spans from one border thickness left of the notch column to the first rail
            // inclusive, and from two thicknesses above the tab's bottom row to one below it.
            source = new Rect(Math.max(0, anchor - thickness), Math.max(0, top - thickness * 2),
                Math.min(frame162.width, frame162.tabRailLeft168[0] + 1), Math.min(frame162.height, top + thickness));
            notch = ResultsPanel167.rotateClockwise168(replacement, source);
            // After clockwise rotation source rows become columns, so the distance from the top
            // row to the source bottom becomes the x offset and the anchor's distance from
            // source.left the y offset.
            notchX = source.bottom - top;
            notchY = anchor - 1 - source.left;
        }
        notchSource167 = source;
        notch167 = notch;
        notchAnchor167 = anchor;
        notchOffsetX168 = notchX;
        notchOffsetY168 = notchY;
        String[] scoreRows = rawRows.split("\n");
        String[] header = scoreRows[0].split("\t");
        // Header field 1 is divided by 24 with integer division: 1440 becomes 60, shown as 1:00.
        elapsed = Math.max(0, NativeHud.number(header, 1, 0) / 24);
        for (int r = 1; r < scoreRows.length && rows.size() < 8; r++) {
            // A limit of -1 keeps trailing empty cells so column positions stay fixed; rows under
            // 16 cells are skipped and missing numbers parse as 0.
            String[] c = scoreRows[r].split("\t", -1);
            if (c.length >= 16) {
                int[] i = new int[19];
                for (int k = 0; k < i.length; k++) i[k] = NativeHud.number(c, k, 0);
                rows.add(i);
                factionNames.add(c.length > 19 ? NativeArt.clean(c[19]).trim() : "");
                int difficulty = NativeHud.number(c, 20, -1);
                // Difficulties outside 0..3, including the -1 default for a missing column, are
                // stored as -1.
                cpuDifficulties117.add(difficulty < 0 || difficulty >= 4 ? -1 : difficulty);
            }
        }
    }
    // Place Save Replay just left of OK, sharing OK's row and height.
    private void placeReplayButton160() {
        // Widget 7 is OK and 61 Save Replay; if either is absent the authored placement stays.
        NativeArt.Widget ok = layout.get(7), replay = layout.get(61);
        if (ok == null || replay == null) return;
        // OK at x 400 gives a 210-wide button at 180; OK at x 100 gives 90 wide at 0, with width
        // never below 1.
        replay.w = Math.min(210, Math.max(1, ok.x - 10));
        replay.x = ok.x - 10 - replay.w;
        replay.y = ok.y; replay.h = ok.h;
        // The local hit rectangle is reset to cover the new size.
        replay.ry = 0;
        replay.rx = 0;
        replay.rx2 = replay.w - 1;
        replay.ry2 = replay.h - 1;
    }
    /**
     * Without measureSelection this is just the clamped race. Header field 2 is a bitmask of human
     * player ids; row columns 17, 1 and 16 give type, race and player id. With races 0 and 2 in
     * the pool (mask 5) and seed 7, target is 1, so race 0 is skipped and race 2 returned;
     * floorMod keeps negative seeds in range.
     */
    static int presentationRace162(int rawRace, boolean measureSelection, String rawRows, int seed) {
        int initial = Math.max(0, Math.min(2, rawRace));
        if (!measureSelection) return initial;
        // A row of type 3 or 4 fixes the race; otherwise pick one of the human
        // players' races (or any player's) using the seed.
        String[] lines = rawRows == null ? new String[0] : rawRows.split("\n");
        int humans = lines.length == 0 ? 0 : NativeHud.number(lines[0].split("\t", -1), 2, 0);
        int humanRaces = 0, allRaces = 0;
        for (int row = 1; row < lines.length; row++) {
            String[] cells = lines[row].split("\t", -1);
            if (cells.length < 19) continue;
            int type = NativeHud.number(cells, 17, -1);
            int race = NativeHud.number(cells, 1, -1);
            int playerId = NativeHud.number(cells, 16, -1);
            if (race < 0 || race > 2 || playerId < 0 || playerId >= 8) continue;
            int bit = 1 << race;
            allRaces |= bit;
            if (type == 3 || type == 4) return race;
            if ((humans & (1 << playerId)) != 0) humanRaces |= bit;
        }
        int pool = humanRaces != 0 ? humanRaces : allRaces;
        if (pool == 0) return initial;
        int target = Math.floorMod(seed, Integer.bitCount(pool));
        for (int race = 0; race < 3; race++) {
            if ((pool & (1 << race)) == 0) continue;
            if (target-- == 0) return race;
        }
        return initial;
    }
    /**
     * Positions are rounded and sizes kept at least 1, and the local hit rectangle is reset to
     * match.
     */
    private void bounds162(int id, float x, float y, float w, float h) {
        NativeArt.Widget b = layout.get(id);
        if (b == null) return;
        b.x = Math.round(x);
        b.y = Math.round(y);
        b.w = Math.max(1, Math.round(w));
        b.h = Math.max(1, Math.round(h));
        b.ry = 0;
        b.rx = 0;
        b.rx2 = b.w - 1;
        b.ry2 = b.h - 1;
    }
    /**
     * Viewports are clamped to 640..853 units; an unchanged width and HD state returns early,
     * otherwise the cached composed frame is dropped and all widgets are restored from the
     * snapshot before remapping.
     */
    void placeForViewport162(float viewport) {
        float width = Math.max(640f, Math.min(853f, viewport));
        boolean hd = RemasteredArt.enabled() && RemasteredArt.replacement(main.image) != null;
        if (viewport162 == width && hdLayout162 == hd) return;
        viewport162 = width;
        hdLayout162 = hd;
        composedFrame167 = null;
        for (Map.Entry<Integer, int[]> e : originalBounds162.entrySet()) {
            int[] r = e.getValue();
            bounds162(e.getKey(), r[0], r[1], r[2], r[3]);
        }
        if (frame162 != null && hd) {
            // Map the authored 588-wide content area onto the widened frame body.
            float ratio = frame162.height / 480f;
            // A width of 853 gives a panel from -106.5 to 746.5, centred on the 640 screen.
            mainBounds162 = new RectF((640f - width) / 2f, 0, (640f + width) / 2f, 480f);
            // Authored x 30 maps to left, a point 16 scaled pixels inside bodyLeft, and the 588
            // authored units after it stretch to end 6 scaled pixels before bodyRight; widget 9 is
            // placed separately.
            float left = frameX163(frame162.bodyLeft + 16f * ratio), scale = (frameX163(frame162.bodyRight - 6f * ratio) - left) / 588f;
            for (int id = 8; id <= 60; id++) if (id != 9) {
                int[] r = originalBounds162.get(id);
                if (r != null) bounds162(id, left + (r[0] - 30) * scale, r[1], r[2] * scale, r[3]);
            }
            // Fit the tab buttons to the measured four-cell strip.
            for (int tab = 0; tab < 4; tab++) {
                int[] cell = frame162.tabs.get(tab);
                // Tab buttons take their cell inset by one scaled pixel each side, one unit below
                // the measured tab row, 28 tall.
                bounds162(3 + tab, frameX163(cell[0] + ratio), frame162.tabY / ratio + 1,
                    frameX163(cell[1] - ratio) - frameX163(cell[0] + ratio), 28);
            }
            NativeArt.Widget header = layout.get(3);
            float x = mainBounds162.left + 26;
            // The title cell runs from 26 units inside the panel to 8 before the first tab, and is
            // at least 70 wide.
            bounds162(2, x, 14, Math.max(70, header.x - x - 8), 28);
            int k = frame162.footer.size();
            int[] g0 = frame162.footer.get(k - 2), g1 = frame162.footer.get(k - 1);
            // Replay fills the penultimate footer run and OK the last, each inset by two scaled
            // pixels and 30 tall.
            bounds162(61, frameX163(g0[0] + 2 * ratio), frame162.footerY / ratio + 2,
                frameX163(g0[1] - 2 * ratio) - frameX163(g0[0] + 2 * ratio), 30);
            bounds162(7, frameX163(g1[0] + 2 * ratio), frame162.footerY / ratio + 2,
                frameX163(g1[1] - 2 * ratio) - frameX163(g1[0] + 2 * ratio), 30);
            // Elapsed time sits left of the replay button; a three-run footer
            // without a notch puts it into its first run instead.
            float timeLeft = left + scale * 6;
            // The time box ends FOOTER_GAP164 plus 10 units before the replay run; its width is
            // kept at least 1.
            float timeRight = frameX163(g0[0]) - FOOTER_GAP164 - 10;
            bounds162(9, timeLeft, frame162.footerY / ratio + 6,
                Math.max(1, timeRight - timeLeft), 28);
            if (k == 3 && notch167 == null) {
                int[] first = frame162.footer.get(0);
                bounds162(9, frameX163(first[0] + 8 * ratio), frame162.footerY / ratio + 6,
                    frameX163(first[1] - 8 * ratio) - frameX163(first[0] + 8 * ratio), 28);
            }
        }
        else mainBounds162 = new RectF(0, 0, 640, 480);
    }
    /**
     * Converts a source-bitmap column to panel units. Left of bodyLeft the border keeps its
     * unstretched 480-scale width; from bodyLeft on, the body span stretches onto the panel less
     * 14 units per side. With 960 rows, bodyLeft 40, bodyRight 1240 and width 853, column 640
     * gives -92.5 + 600 × 825 / 1200 = 320.
     */
    float frameX163(float sourceX) {
        float ratio = frame162.height / 480f, sourceSpan = frame162.bodyRight - frame162.bodyLeft,
            leftMargin = 14f, mapped = mainBounds162.left + leftMargin, modern = (mainBounds162.right - 14f) - mapped,
            u = sourceX < frame162.bodyLeft ? (sourceX - frame162.bodyLeft) / ratio
                : ((sourceX - frame162.bodyLeft) * modern / sourceSpan);
        return mapped + u;
    }
    // Snap a mapped frame edge to the source frame's whole-pixel grid.
    private float snap168(float modern) {
        float ratio = frame162.height / 480f;
        return Math.round(modern * ratio) / ratio;
    }
    /**
     * Empty or inverted rectangles are skipped; during offscreen composition the composition paint
     * replaces the default.
     */
    private void frameSlice163(Canvas c, Bitmap b, int sl, int st, int sr, int sb, float dl, float dt, float dr, float db) {
        if (sr <= sl || sb <= st || dr <= dl || db <= dt) return;
        c.drawBitmap(b, new Rect(sl, st, sr, sb), new RectF(dl, dt, dr, db),
            compositionPaint167 == null ? NativeArt.PIXELS : compositionPaint167);
    }
    /**
     * Vertical coordinates scale uniformly by 1/ratio, while horizontal ones go through frameX163.
     */
    private void mappedSlice163(Canvas c, Bitmap b, int sl, int st, int sr, int sb) {
        float ratio = frame162.height / 480f;
        // The mapping differs on either side of bodyLeft, so split any source
        // rectangle crossing it.
        if (sl < frame162.bodyLeft && sr > frame162.bodyLeft) {
            mappedSlice163(c, b, sl, st, frame162.bodyLeft, sb);
            mappedSlice163(c, b, frame162.bodyLeft, st, sr, sb);
            return;
        }
        frameSlice163(c, b, sl, st, sr, sb, frameX163(sl), st / ratio, frameX163(sr), sb / ratio);
    }
    /**
     * Cached composed frame; cleared on relayout and rebuilt when bitmap filtering changes.
     */
    Bitmap composedFrame167;
    boolean composedSmooth167;
    Paint compositionPaint167;
    /**
     * The offscreen bitmap is scaled and translated so panel units land on source pixels at frame
     * resolution; SRC mode makes each slice replace pixels, alpha included, instead of blending.
     * The composition paint exists only while drawHdBody168 runs and is cleared in finally even if
     * drawing throws.
     */
    private void drawHdFrame163(Canvas c, Bitmap b) {
        ResultFrame162 f = frame162;
        float ratio = f.height / 480f;
        // Frames with a notch are composed once offscreen and reused until the
        // filtering mode changes; others are mapped directly.
        if (f.footer.size() == 2 || notch167 == null) {
            mappedSlice163(c, b, 0, 0, f.width, f.height);
            return;
        }
        boolean smooth = NativeArt.PIXELS.isFilterBitmap();
        if (composedFrame167 == null || composedSmooth167 != smooth) {
            Bitmap composed = Bitmap.createBitmap(Math.max(1, Math.round((mainBounds162.right - mainBounds162.left) * ratio)),
                f.height, Bitmap.Config.ARGB_8888);
            Canvas offscreen = new Canvas(composed);
            offscreen.scale(ratio, ratio);
            offscreen.translate(-mainBounds162.left, 0);
            Paint p = new Paint();
            p.setFilterBitmap(smooth);
            p.setDither(false);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            compositionPaint167 = p;
            try { drawHdBody168(offscreen, b); } finally { compositionPaint167 = null; }
            composedFrame167 = composed;
            composedSmooth167 = smooth;
        }
        c.drawBitmap(composedFrame167, null, mainBounds162, NativeArt.PIXELS);
    }
    /**
     * Tiles the source cell at native pixel scale rather than stretching it, cropping the last
     * tile: 25 pixels needed from a 10-wide cell draws 10, 10, then 5.
     */
    private void repeatRail168(Canvas c, Bitmap b, Rect cell, float dl, float dt, float dr, float db) {
        float ratio = frame162.height / 480f;
        int need = Math.max(0, Math.round((dr - dl) * ratio));
        for (int x = 0; need > 0;) {
            int n = Math.min(need, cell.right - cell.left);
            if (n <= 0) return;
            frameSlice163(c, b, cell.left, cell.top, cell.left + n, cell.bottom, dl + x / ratio, dt, dl + (x + n) / ratio, db);
            need -= n;
            x += n;
        }
    }
    /**
     * Composes the frame with a widened lower body: the top down to lowerTop and everything right
     * of the join are mapped directly, then the body fill, lower corners, bottom rail, side rails
     * and finally the rotated notch are drawn over it.
     */
    private void drawHdBody168(Canvas c, Bitmap b) {
        ResultFrame162 f = frame162;
        float ratio = f.height / 480f;
        int thickness = Math.max(3, Math.round(7f * ratio));
        int lowerTop = f.bodyBottom - thickness;
        int[] g0 = f.footer.get(0), g1 = f.footer.get(f.footer.size() - 2);
        // Walk left from the penultimate footer run across its opaque join.
        int probeY = (f.footerY + f.footerBottom) / 2, joinX = g1[0];
        while (joinX > g0[1] && (b.getPixel(joinX - 1, probeY) >>> 24) != 0) joinX--;
        int bodyR = f.bodyRight;
        // Extends bodyR through opaque pixels at mid height so it reaches the outer edge of the
        // right border.
        for (int y = f.height / 2; bodyR + 1 < f.width && (b.getPixel(bodyR + 1, y) >>> 24) != 0; bodyR++) {}
        float leftX = snap168(frameX163(f.bodyLeft)), rightX = snap168(frameX163(joinX)),
            lastL = snap168(rightX - FOOTER_GAP164 - ((bodyR - f.bodyRight + 1) / ratio));
        float top0 = lowerTop / ratio, top1 = f.footerBottom / ratio;
        mappedSlice163(c, b, 0, 0, f.width, lowerTop);
        mappedSlice163(c, b, joinX, lowerTop, f.width, f.height);
        // Fill the lower body and the footer area with a single body pixel.
        int midX = (f.bodyLeft + f.bodyRight) / 2, midY = f.bodyBottom - thickness * 3;
        float bodyBottomY = f.bodyBottom / ratio;
        frameSlice163(c, b, midX, midY, midX + 1, midY + 1, leftX, top0, rightX, bodyBottomY);
        frameSlice163(c, b, midX, midY, midX + 1, midY + 1, leftX, bodyBottomY, lastL, top1);
        // Lower corners, the rail between them and the side rails above them.
        float half = thickness / ratio;
        float capL = leftX - half, capT = top1 - half, capR = leftX + half, capB = top1 + half;
        // Each corner piece is a square two thicknesses wide centred on the source corner, drawn
        // centred on the new corner.
        frameSlice163(c, b, g0[0] - thickness, f.footerBottom - thickness, g0[0] + thickness, f.footerBottom + thickness,
            capL, capT, capR, capB);
        float endL = lastL - half, endR = lastL + half;
        frameSlice163(c, b, f.bodyRight - thickness, f.footerBottom - thickness, f.bodyRight + thickness,
            f.footerBottom + thickness, endL, capT, endR, capB);
        repeatRail168(c, b, new Rect(g0[0] + thickness, f.footerBottom - thickness, g0[1] - thickness,
            f.footerBottom + thickness), capR, capT, endL, capB);
        int midRow = f.height / 2;
        int leftSpan = Math.max(0, Math.round((capT - top0) * ratio));
        // A slice of the left border from mid height, leftSpan source pixels tall, is stretched to
        // cover the rail from lowerTop down to the corner.
        frameSlice163(c, b, f.bodyLeft - thickness, midRow, f.bodyLeft + thickness, midRow + leftSpan,
            capL, top0, capR, capT);
        // The notch is placed relative to the body's bottom and lastL using the offsets computed
        // at construction.
        float notchTop = (f.bodyBottom - notchOffsetY168) / ratio, notchBottom = notchTop + notch167.getHeight() / ratio;
        int rightSpan = Math.max(0, Math.round((capT - notchBottom) * ratio));
        frameSlice163(c, b, f.bodyRight - thickness, midRow, f.bodyRight + thickness, midRow + rightSpan,
            endL, notchBottom, endR, capT);
        RectF notchRect = new RectF(lastL - notchOffsetX168 / ratio, notchTop,
            lastL + (notch167.getWidth() - notchOffsetX168) / ratio, notchBottom);
        c.drawBitmap(notch167, null, notchRect, compositionPaint167);
    }

    /**
     * Name precedence: authored slot name, then playerName for rows with column 0 set, then the
     * faction name, then a non-blank stored slot name, then "Computer".
     */
    String rowName(int n) {
        int[] r = rows.get(n);
        int slot = r[16];
        String builtIn = slot >= 0 && slot < authoredNames105.length ? authoredNames105[slot] : null;
        if (builtIn != null) return builtIn;
        if (r[0] != 0) return playerName;
        String factionName = factionNames.get(n);
        if (!factionName.isEmpty()) return factionName;
        String stored = slot >= 0 && slot < slotNames.length ? slotNames[slot] : null;
        return stored == null || stored.trim().isEmpty() ? "Computer" : stored;
    }

    /** Race or faction label, with the computer difficulty appended when known. */
    String rowSubtitle117(int player) {
        int[] row = rows.get(player);
        String race = row[0] != 0 && !factionNames.get(player).isEmpty()
            ? factionNames.get(player) : new String[]{"Zerg", "Terran", "Protoss"}[Math.max(0, Math.min(2, row[1]))];
        int difficulty = cpuDifficulties117.get(player);
        return difficulty < 0 ? race
            : PortText.text(race) + " (" + PortText.text(new String[]{"Easy", "Normal", "Hard", "Original"}[difficulty]) + ")";
    }

    /**
     * Thresholds are in the same units as the dt added to animationElapsed: 365 when exiting, 670
     * when entering.
     */
    boolean slideFinished() {
        return animationElapsed >= (exiting ? 365 : 670);
    }

    boolean ready() {
        return !exiting && slideFinished();
    }

    /**
     * Three score columns per tab; the default overview shows columns 12, 13 and the sum of 5 and
     * 6.
     */
    int[] values(int[] r) {
        switch (tab) {
            case 1: return new int[]{r[3], r[8], r[9]};
            case 2: return new int[]{r[4], r[10], r[11]};
            case 3: return new int[]{r[5], r[6], r[14] + r[15]};
            default: return new int[]{r[12], r[13], r[5] + r[6]};
        }
    }

    /**
     * Drops characters until the text plus "..." fits; when nothing fits, only "..." remains.
     */
    static String fit(NativeArt.Font font, String text, int width) {
        String value = NativeArt.clean(PortText.text(text)).replace('\n', ' ');
        if (font.measure(value) <= width) return value;
        while (!value.isEmpty() && font.measure(value + "...") > width) value = value.substring(0, value.length() - 1);
        return value + "...";
    }

    /**
     * Clips to the box and centres vertically with integer division.
     */
    void line(Canvas c, String text, NativeArt.Font font, int color, int alignment, float x, float y, int w, int h) {
        c.save(); c.clipRect(x, y, x + w, y + h);
        font.draw(c, fit(font, text, w), x, y + Math.max(0, (h - font.height) / 2), w, alignment, color, 0);
        c.restore();
    }

    /**
     * Picks the largest of large, medium and small whose measured width fits, falling back to
     * tiny.
     */
    NativeArt.Font nameFont(String text, int width) {
        for (NativeArt.Font font : new NativeArt.Font[]{large, medium, small}) if (font.measure(text) <= width) return font;
        return tiny;
    }

    /** Scales text down to fit instead of truncating it. */
    void nameLine(Canvas c, String text, NativeArt.Font font, int color, float x, float y, int w, int h) {
        String value = NativeArt.clean(PortText.text(text)).replace('\n', ' ').trim();
        float scale = Math.min(1f, w / (float)Math.max(1, font.measure(value)));
        c.save(); c.clipRect(x, y, x + w, y + h);
        c.translate(x, y + Math.max(0f, (h - font.height * scale) / 2f)); c.scale(scale, scale);
        font.draw(c, value, 0, 0, 0, 0, color, 0); c.restore();
    }

    /**
     * Missing widgets draw nothing.
     */
    void label(Canvas c, int id, String text, NativeArt.Font font, int color, int alignment) {
        NativeArt.Widget b = layout.get(id);
        if (b != null) line(c, text, font, color, alignment, b.x, b.y, b.w, b.h);
    }

    void image(Canvas c, NativeArt.PCX t, NativeArt.Widget b) {
        if (b != null) RemasteredArt.draw(c, t.image, null, b.rect(), NativeArt.PIXELS);
    }

    /**
     * Runs every frame: ids 3..7 get captions from MenuLabels with the listed fallbacks, hotkeys
     * are assigned, and the resulting shown text is stored; Save Replay gets a caption but no
     * hotkey entry.
     */
    void prepareButtonCaptions() {
        String[] source = {"Overview", "Units", "Structures", "Resources", "OK"};
        int[] ids = {3, 4, 5, 6, 7};
        ArrayList<MenuHotkeys.Entry> entries = new ArrayList<>();
        for (int index = 0; index < ids.length; index++) {
            int id = ids[index];
            entries.add(new MenuHotkeys.Entry(Integer.toString(id), MenuLabels.forWidget("gluscore", id, layout.get(id), source[index])));
        }
        menuHotkeys.assign("score", entries);
        buttonCaptions.clear();
        for (int index = 0; index < ids.length; index++) buttonCaptions.put(ids[index], entries.get(index).shown);
        buttonCaptions.put(61, NativeArt.clean(PortText.text("Save Replay")));
    }

    /**
     * Ids without a prepared caption show an empty string.
     */
    String buttonCaption(int id) { return buttonCaptions.getOrDefault(id, ""); }

    /**
     * When media is false the caption is cleaned again; text is fitted to the button and centred.
     */
    void buttonLabel(Canvas c, int id, NativeArt.Font font, int color, boolean media) {
        NativeArt.Widget b = layout.get(id);
        if (b == null) return;
        String text = buttonCaption(id);
        if (!media) text = NativeArt.clean(text);
        c.save(); c.clipRect(b.x, b.y, b.x + b.w, b.y + b.h);
        font.draw(c, MenuHotkeys.fit(font, text, b.w), b.x,
            b.y + Math.max(0, (b.h - font.height) / 2), b.w, 1, color, 0);
        c.restore();
    }

    /**
     * The replacement main panel uses the HD frame only when a frame was inspected; otherwise
     * either bitmap is stretched into mainBounds162. The selected tab draws no tab art, so only
     * inactive tabs appear.
     */
    void panels(Canvas c) {
        Bitmap mainHd = RemasteredArt.enabled() ? RemasteredArt.replacement(main.image) : null;
        if (mainHd != null && frame162 != null) drawHdFrame163(c, mainHd);
        else c.drawBitmap(mainHd == null ? main.image : mainHd, null, mainBounds162, NativeArt.PIXELS);
        for (int tabIndex = 0; tabIndex < 4; tabIndex++) {
            if (tabIndex == tab) continue; NativeArt.Widget b = layout.get(3 + tabIndex);
            if (b != null) {
                float tabHeight = Math.min(b.h, tabArt.height);
                int[] original = originalBounds162.get(3 + tabIndex);
                // Inactive tabs rest on the measured tab baseline when available,
                // otherwise on the authored widget's bottom edge.
                float baseline, left = b.x, right = b.x + b.w;
                // The measured tab bottom is converted from source pixels to 480-scale units.
                if (hdLayout162 && frame162 != null && frame162.tabBottom167 > 0) baseline = frame162.tabBottom167 / (frame162.height / 480f);
                else baseline = original == null ? b.y + b.h : original[1] + original[3];
                // With HD tab art, span from the measured rail to the art's width.
                Bitmap tabHd = hdLayout162 ? RemasteredArt.replacement(tabArt.image) : null;
                float drawHeight = tabHeight;
                if (tabHd != null && frame162 != null) {
                    float ratio = frame162.height / 480f;
                    drawHeight = tabHd.getHeight() / ratio;
                    if (frame162.tabRailLeft168 != null) {
                        int rail = frame162.tabRailLeft168[tabIndex];
                        left = frameX163(rail);
                        // The HD tab spans from its rail to the art's width, capped at the body's
                        // right edge.
                        right = frameX163(Math.min(frame162.bodyRight, rail + tabHd.getWidth()));
                    }
                }
                RemasteredArt.draw(c, tabArt.image, null, new RectF(left, baseline - drawHeight, right, baseline),
                    NativeArt.PIXELS);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            // Each row's six-id block starts with its inset at i*6+13 and ends with the score box
            // at i*6+18.
            image(c, inset, layout.get(i * 6 + 13)); image(c, scorebox, layout.get(i * 6 + 18));
        }
    }

    /**
     * Three-piece bar: caps keep their natural width and the middle stretches to fill w; it draws
     * nothing if any piece is missing.
     */
    void bar(Canvas c, Bitmap[] p, int part, float x, float y, int w) {
        Bitmap left = p[part], middle = p[part + 1], right = p[part + 2];
        if (left == null || middle == null || right == null) return;
        float leftW = left.getWidth(), rightW = right.getWidth();
        RemasteredArt.draw(c, left, null, new RectF(x, y, x + leftW, y + left.getHeight()), NativeArt.PIXELS);
        RemasteredArt.draw(c, middle, null, new RectF(x + leftW, y, x + w - rightW, y + middle.getHeight()), NativeArt.PIXELS);
        RemasteredArt.draw(c, right, null, new RectF(x + w - rightW, y, x + w, y + right.getHeight()), NativeArt.PIXELS);
    }

    /**
     * Colour index is clamped to 0..11.
     */
    void scoreBar(Canvas c, int race, float x, float y, int w, float ratio) {
        Bitmap[] p = barParts[Math.max(0, Math.min(11, race))];
        // Draw the trough, then the fill clipped to the given ratio.
        bar(c, p, 3, x, y, w);
        if (ratio <= 0) return;
        // The fill is inset 2 units and clipped to ratio of the trough's inner width: w 100 and
        // ratio 0.5 clip to 49 units.
        c.save(); c.clipRect(x + 1, y + 2, x + 1 + (w - 2) * Math.min(1f, ratio), y + 16); bar(c, p, 0, x + 2, y + 2, w - 4); c.restore();
    }

    void draw(Canvas c, double dt) { draw(c, dt, 640f); }

    /**
     * Order matters: layout and captions first, then timers, the backdrop unshifted, and
     * everything else inside the slide translation.
     */
    void draw(Canvas c, double dt, float viewport) {
        placeForViewport162(viewport);
        prepareButtonCaptions();
        animationElapsed += Math.max(0, dt);
        // On wider viewports the slide distance grows by half the extra width so the widened panel
        // clears the screen.
        float transition = RemasteredArt.enabled() ? Math.max(0, (viewport - 640f) / 2f) : 0f;
        float slide = MenuMotion195.offset(640f + transition, animationElapsed, exiting);
        RemasteredArt.drawBackdrop(c, background.image, viewport, NativeArt.PIXELS);
        c.save(); c.translate(-slide, 0f);
        // With COUNT_MS 2200, 1100 accumulated gives progress 0.5; progress is capped at 1.
        if (counting && !audioCounting && !exiting) progress = Math.min(1, (countElapsed += Math.max(0, dt)) / COUNT_MS);
        panels(c);
        if (hdLayout162 && frame162 != null) {
            NativeArt.Widget headerCell = layout.get(2);
            String text = observer ? "Results" : MatchOutcome.scoreLabel159(outcome);
            if (headerCell != null) {
                // Centre the title within the header cell.
                int width = Math.min(headerCell.w, title.measure(PortText.text(text)));
                nameLine(c, text, title, won ? 4 : 2,
                    headerCell.x + (headerCell.w - width) / 2f, headerCell.y, width, headerCell.h);
            }
        } else label(c, 2, observer ? "Results" : MatchOutcome.scoreLabel159(outcome),
            title, won ? 4 : 2, 1);
        for (int index = 0; index < 4; index++) {
            // A tab is highlighted (colour 4) when selected or hot.
            int id = 3 + index; buttonLabel(c, id, small,
                index == tab || hot == id ? 4 : 2, true);
        }
        // Column headers per tab, in the same order as values().
        String[][] labels = {{"Units", "Structures", "Resources"}, {"Produced", "Killed", "Lost"},
            {"Constructed", "Razed", "Lost"}, {"Minerals", "Vespene Gas", "Spent"}};
        for (int i = 0; i < 3; i++) label(c, 10 + i, labels[tab][i], small, 2, 1);
        NativeArt.Widget total = layout.get(8);
        if (total != null) nameLine(c, "Total Score", title, 2, total.x, total.y, total.w, total.h);

        // max starts at 1 so bar ratios never divide by zero.
        int max = 1;
        for (int[] r : rows) for (int x : values(r)) max = Math.max(max, x);
        for (int i = 0; i < rows.size(); i++) {
            // id is the row's name widget; id+1..id+3 are score cells and id+4 the total.
            int[] r = rows.get(i); int id = 14 + i * 6;
            NativeArt.Widget nameCell = layout.get(id);
            if (nameCell != null) {
                // Name and subtitle are limited to the space before the first score cell.
                NativeArt.Widget cost = layout.get(id + 1); int labelW = Math.max(1, Math.min(nameCell.w, cost != null ? cost.x - nameCell.x - 8 : 144));
                String rank = rowName(i); NativeArt.Font font = nameFont(rank, labelW);
                nameLine(c, rank, font, r[0] != 0 ? 4 : 2, nameCell.x, nameCell.y, labelW, 19);
                nameLine(c, rowSubtitle117(i), tiny, 2, nameCell.x, nameCell.y + 19, labelW, 14);
            }
            int[] values = values(r);
            for (int j = 0; j < 3; j++) {
                // Displayed counts are truncated toward zero from value × progress; bars clamp
                // negative values to 0.
                NativeArt.Widget cell = layout.get(id + 1 + j); label(c, id + 1 + j, Integer.toString((int)(values[j] * progress)), small, 2, 1);
                if (cell != null) scoreBar(c, r[2], cell.x, cell.y + 17, cell.w, Math.max(0, values[j]) / (float)max * (float)progress);
            }
            // The total is summed in long so large columns cannot overflow.
            label(c, id + 4, Long.toString((long)(((long)r[12] + r[13] + r[5] + r[6]) * progress)), large, 2, 1);
        }
        NativeArt.Widget timer = layout.get(9);
        // 125 seconds shows as "2:05"; Locale.ROOT keeps the digits fixed.
        if (timer != null) line(c, "Elapsed Time: " + elapsed / 60 + ":" + String.format(Locale.ROOT, "%02d", elapsed % 60), large, 2, 0, timer.x, timer.y, timer.w, timer.h);
        buttonLabel(c, 7, title, hot == 7 ? 4 : 3, true);
        // Replay uses colour 5 when saving is unavailable, otherwise 3, or 4 while hot.
        buttonLabel(c, 61, title, canSave ? hot == 61 ? 4 : 3 : 5, canSave);
        c.restore();
    }
}
