/*
 * Loads an HD menu layout and an animation geometry table when remastered art is enabled, then
 * answers per-control questions about anchoring, width, panel texture path and HD animation
 * placement. The constructor fills a map of controls keyed by id from the layout's top-level
 * children and keeps the geometry object; after that the query methods only read them. When the
 * art is disabled or the layout cannot be read, the map stays empty and the geometry stays null.
 * Every query then returns false, its fallback or null. The static json helper serves both reads.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemasteredMenu {
    /**
     * Holds the file to play and four bounds from the geometry table, checked as finite, with the
     * first two within 2048 in magnitude and the last two in (0, 2048].
     */
    static final class Animation {
        final String path;
        final float[] bounds;

        Animation(String path, float[] bounds) {
            this.path = path;
            this.bounds = bounds;
        }
    }

    /**
     * Layout children by control id; a later child with the same id replaces an earlier one.
     */
    private final Map<Integer, JSONObject> controls = new HashMap<>();
    /**
     * Geometry entries keyed by movie path; while null, animation always returns null.
     */
    private JSONObject movies;

    RemasteredMenu(String name) {
        if (!RemasteredArt.enabled()) {
            LaunchTiming205.note("HD menu assets", "Classic selected; HD layout, textures and WebM replacements skipped");
            return;
        }
        // The chat screen reads the game lobby file and remaps its ids below.
        boolean chat = name.equals("gluchat");
        JSONObject root;
        try (LaunchTiming205.Span ignored =
                LaunchTiming205.span("HD menu assets", "Read and parse layout JSON")) {
            root = json("sd/rez/" + (chat ? "glugamelobby" : name) + ".ui.json");
        }
        if (root == null) {
            LaunchTiming205.note("HD menu assets", "Layout absent or unreadable; using Classic layout");
            return;
        }
        JSONArray children = root.optJSONArray("children");
        // A child list longer than 512 entries is skipped entirely, leaving no controls, while the
        // geometry table is still read.
        if (children != null && children.length() <= 512) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child == null) {
                    continue;
                }
                // Only the low 16 bits are kept, so an id of -1 becomes 65535 and a missing id
                // becomes 0.
                int id = child.optInt("id") & 0xffff;
                // The chat screen reuses the game lobby layout under its own control ids.
                if (chat) {
                    // Lobby id 12 is stored as 4, 11 as 5, 8 as 3, 7 as 2 and 6 as 1; every other
                    // lobby control is dropped, so chat only ever holds ids 1 to 5.
                    switch (id) {
                        case 12: id = 4; break;
                        case 11: id = 5; break;
                        case 8: id = 3; break;
                        case 7: id = 2; break;
                        case 6: id = 1; break;
                        default: continue;
                    }
                }
                controls.put(id, child);
            }
        }
        try (LaunchTiming205.Span ignored =
                LaunchTiming205.span("HD menu assets", "Read and parse animation geometry JSON")) {
            JSONObject geometryRoot = json("rez/flc.json");
            if (geometryRoot != null) {
                movies = geometryRoot.optJSONObject("flc");
            }
        }
        if (movies == null) {
            LaunchTiming205.note("HD menu assets", "No imported animation geometry");
        }
    }

    /**
     * Returns null for a missing file, a file over 2L << 20 = 2,097,152 bytes, a read failure, or
     * text that does not parse as a JSON object, so callers treat all of these as absent. A
     * leading UTF-8 byte order mark is dropped first, so parsing starts at the JSON itself.
     */
    static JSONObject json(String path) {
        File file = RemasteredArt.file(path);
        if (file == null || file.length() > (2L << 20)) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            String text = new String(NativeData.read(input, 2 << 20), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only when some entry of the flags array equals the name exactly; a missing flags array
     * gives false.
     */
    private static boolean flag(JSONObject object, String name) {
        JSONArray flags = object.optJSONArray("flags");
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                if (name.equals(flags.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean rightAnchor(int id) {
        JSONObject control = controls.get(id);
        return control != null && flag(control, "RC_ANCHOR_TOPRIGHT");
    }

    /**
     * Takes the third rect element as the width. A missing control or rect, a non-numeric entry,
     * or a width outside (0, 2048] gives the fallback; for example, a rect of [10, 20, 0, 30]
     * returns the fallback.
     */
    float anchorWidth(int id, float fallback) {
        JSONObject control = controls.get(id);
        JSONArray rect = control == null ? null : control.optJSONArray("rect");
        double width = rect == null ? fallback : rect.optDouble(2, fallback);
        return width > 0.0 && width <= 2048.0 ? (float) width : fallback;
    }

    /**
     * Turns a RECT control's .pcx content into a .dds path under hd2/, so content that normalizes
     * to glue/x/pinfo.pcx gives hd2/glue/x/pinfo.dds. Other types, content outside glue/, or
     * content not ending in .dds after the swap give null.
     */
    String panelPath140(int id) {
        JSONObject control = controls.get(id);
        if (control == null || !"RECT".equals(control.optString("type"))) {
            return null;
        }
        String pcx = NativeArt.normal(control.optString("content"));
        String path = pcx.replaceFirst("\\.pcx$", ".dds");
        return path.startsWith("glue/") && path.endsWith(".dds") ? "hd2/" + path : null;
    }

    /**
     * Picks the control's first HD-flagged FLC child whose content matches the native movie name
     * with .smk swapped for .webm and whose file exists under hd2/ or at its plain path. Its
     * geometry entry must also pass the range checks. The method returns that path with the
     * geometry. A child that fails any step, bad geometry included, is skipped and the next is
     * tried; null results when none qualifies.
     */
    Animation animation(int id, NativeArt.Anim anim) {
        JSONObject control = controls.get(id);
        if (control == null || movies == null) {
            return null;
        }
        JSONArray children = control.optJSONArray("children");
        if (children == null) {
            return null;
        }
        String instructionPath = NativeArt.normal(anim.name).replaceFirst("\\.smk$", ".webm");
        for (int i = 0; i < children.length(); i++) {
            JSONObject flc = children.optJSONObject(i);
            if (flc == null || !"FLC".equals(flc.optString("type")) || !flag(flc, "RC_FLC_HD")) {
                continue;
            }
            String content = NativeArt.normal(flc.optString("content"));
            // Any disk movie under glue/campaign or glue/expcampaign, such as
            // glue/campaign/diskx.webm, stands in for a native name ending in /disk.webm.
            boolean dynamicCampaign = instructionPath.endsWith("/disk.webm")
                && content.matches("glue/(exp)?campaign/disk[a-z]+\\.webm");
            boolean readyFoyerAlias = instructionPath.equals("glue/readyt/starton.webm")
                && content.equals("glue/readyt/start.webm");
            if (!content.equals(instructionPath) && !dynamicCampaign && !readyFoyerAlias) {
                continue;
            }
            // The alias plays the native path but takes its geometry from the layout's content.
            String path = readyFoyerAlias ? instructionPath : content;
            if (RemasteredArt.file("hd2/" + path) == null && RemasteredArt.file(path) == null) {
                continue;
            }
            // Keys are normalized before comparing, so the table may spell paths differently from
            // the layout; the first matching key decides.
            for (Iterator<String> keys = movies.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!NativeArt.normal(key).equals(content)) {
                    continue;
                }
                JSONArray box = movies.optJSONArray(key);
                if (box == null || box.length() != 4) {
                    // This break leaves only the key loop, so a malformed box moves on to the next
                    // FLC child instead of ending the search.
                    break;
                }
                float[] bounds = new float[4];
                for (int item = 0; item < 4; item++) {
                    bounds[item] = (float) box.optDouble(item, Double.NaN);
                }
                if (!Float.isFinite(bounds[0]) || !Float.isFinite(bounds[1])
                    || !Float.isFinite(bounds[2]) || !Float.isFinite(bounds[3])
                    || Math.abs(bounds[0]) > 2048.0f || Math.abs(bounds[1]) > 2048.0f
                    || bounds[2] <= 0.0f || bounds[3] <= 0.0f
                    || bounds[2] > 2048.0f || bounds[3] > 2048.0f) {
                    break;
                }
                // When starton shares start's x, y and width, take start's height if it is taller.
                if (content.equals("glue/readyz/starton.webm")) {
                    for (Iterator<String> keys7 = movies.keys(); keys7.hasNext(); ) {
                        String key7 = keys7.next();
                        if (NativeArt.normal(key7).equals("glue/readyz/start.webm")) {
                            JSONArray box0 = movies.optJSONArray(key7);
                            // The stored doubles are compared exactly with the float-rounded
                            // bounds, so only values that survive rounding to float, such as whole
                            // numbers, match.
                            if (box0 != null && box0.length() == 4
                                && box0.optDouble(0, Double.NaN) == bounds[0]
                                && box0.optDouble(1, Double.NaN) == bounds[1]
                                && box0.optDouble(2, Double.NaN) == bounds[2]) {
                                double bottom = box0.optDouble(3, Double.NaN);
                                // For example, starton (10, 20, 100, 30) and start (10, 20, 100,
                                // 40) give starton a fourth value of 40; a smaller value or one
                                // over 2048 leaves it unchanged.
                                if (bottom >= bounds[3] && bottom <= 2048.0) {
                                    bounds[3] = (float) bottom;
                                }
                            }
                            break;
                        }
                    }
                }
                // These animations are shifted half a pixel to the left.
                if (content.equals("glue/readyp/glow.webm")
                    || content.equals("glue/readyz/start.webm")
                    || content.equals("glue/readyz/starton.webm")) {
                    // For example, an x of 100 becomes 99.5.
                    bounds[0] -= 0.5f;
                }
                return new Animation(path, bounds);
            }
        }
        return null;
    }
}
