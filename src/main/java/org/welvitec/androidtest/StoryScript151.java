/*
 * Parses a tag-based story script into pages and can rewrite a script into a captions-only form.
 * Lines that start with '</' and end with '>' are commands; every other line is caption text,
 * collected until a PAGE command closes the page. Background, font colour, lower-left placement
 * and display time carry over from page to page, while video, auto-proceed and textbox apply only
 * to the page being built. classic runs both scripts through parse and pairs each captioned page
 * with artwork taken from the original script.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StoryScript151 {
    /**
     * One parsed page. Its string fields start empty rather than null, and any asset paths in them
     * have already been normalized by asset.
     */
    static class Page {
        String video = "";
        String background = "";
        String tint = "";
        String text = "";
        /**
         * Taken from DISPLAYTIME and limited to 0..60000; it is 5000 when never set.
         */
        int duration;
        boolean lower;
        boolean textbox;
        boolean automatic;
    }

    /**
     * Throws IllegalArgumentException for null input or input over 256 K characters, malformed
     * commands, bad paths or durations, more than 64 pages, or no pages at all. Unknown commands
     * are ignored, and text after the last PAGE is dropped.
     */
    static List<Page> parse(String input) {
        if (input == null || input.length() > 256 * 1024) throw new IllegalArgumentException("Oversized story script");
        ArrayList<Page> pages = new ArrayList<>();
        Page page = new Page(); StringBuilder text = new StringBuilder();
        String screen = "", tint = ""; int duration = 5000; boolean lower = false;
        for (String line : input.replace("\r", "").replace("\uFEFF", "").split("\n")) {
            String clean = line.trim();
            // Text lines are kept untrimmed so indentation inside a caption survives; only the
            // whole caption is trimmed at PAGE.
            if (!clean.startsWith("</")) { text.append(line).append('\n'); continue; }
            if (!clean.endsWith(">")) throw new IllegalArgumentException("Incomplete story command");
            String body = clean.substring(2, clean.length() - 1).trim();
            // Splits at the first whitespace: '</DISPLAYTIME 3000>' gives body 'DISPLAYTIME 3000',
            // command 'DISPLAYTIME' and arg '3000', while '</PAGE>' gives an empty arg.
            int space = 0; while (space < body.length() && !Character.isWhitespace(body.charAt(space))) space++;
            String command = body.substring(0, space).toUpperCase(Locale.ROOT);
            String arg = space == body.length() ? "" : body.substring(space + 1).trim();
            switch (command) {
                case "VIDEO": case "VIDEOAUTOPROCEED":
                    page.video = asset(arg); page.automatic = command.equals("VIDEOAUTOPROCEED"); break;
                case "BACKGROUND": screen = asset(arg); break;
                case "FONTCOLOR": tint = asset(arg); break;
                case "SCREENLOWERLEFT": lower = true; break;
                case "SCREENLEFT": case "SCREENTOP": case "SCREENUPPERLEFT":
                case "SCREENBOTTOM": case "SCREENCENTER": case "SCREENRIGHT": lower = false; break;
                case "TEXTBOX": page.textbox = true; break;
                case "DISPLAYTIME":
                    // A non-numeric argument throws NumberFormatException, which is itself an
                    // IllegalArgumentException, so callers see one exception type.
                    duration = Integer.parseInt(arg);
                    if (duration < 0 || duration > 60000) throw new IllegalArgumentException("Invalid story duration");
                    break;
                case "PAGE":
                    page.text = text.toString().trim();
                    page.background = screen; page.tint = tint; page.lower = lower; page.duration = duration;
                    // A page with neither video nor text is dropped, but its carried-over settings
                    // still apply to the next page.
                    if (!page.video.isEmpty() || !page.text.isEmpty()) pages.add(page);
                    // The size is checked after adding, so the 65th kept page throws.
                    if (pages.size() > 64) throw new IllegalArgumentException("Too many story pages");
                    page = new Page(); text.setLength(0); break;
            }
        }
        if (pages.isEmpty()) throw new IllegalArgumentException("Empty story script");
        return Collections.unmodifiableList(pages);
    }

    /**
     * Normalizes to lowercase with forward slashes and rejects absolute paths, colons, NUL
     * characters and '.' or '..' segments. For example, 'Glue\PalTA\TFont.pcx' becomes
     * 'glue/palta/tfont.pcx', while 'a/../b' throws.
     */
    static String asset(String value) {
        String path = value.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (path.startsWith("/") || path.contains(":") || path.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid story path");
        }
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) throw new IllegalArgumentException("Invalid story path");
        }
        return path;
    }

    /**
     * Returns the enhanced script minus byte order marks when every page is a still .pcx page
     * without video. Otherwise it builds a new script that holds only the captioned pages. Each of
     * those pages takes its background, colour and placement from the original script's .pcx pages
     * that carry a font colour.
     */
    static String classic(String enhancedScript, String originalScript) {
        List<Page> pages = parse(enhancedScript);
        boolean cinematic = false;
        for (Page page : pages) {
            if (page.video.isEmpty() && page.background.endsWith(".pcx")) continue;
            cinematic = true; break;
        }
        if (!cinematic) return enhancedScript.replace("\uFEFF", "");
        ArrayList<Page> reference = new ArrayList<>();
        if (originalScript != null) {
            for (Page page : parse(originalScript)) if (page.background.endsWith(".pcx") && !page.tint.isEmpty()) reference.add(page);
        }
        if (reference.isEmpty()) throw new IllegalArgumentException("Classic story artwork is unavailable");

        StringBuilder out = new StringBuilder();
        int index = 0;
        for (Page page : pages) {
            if (page.text.isEmpty()) continue;
            // Reference pages are used in order and the last one repeats: with 3 reference pages,
            // captions 1 to 5 use pages 0, 1, 2, 2, 2.
            Page art = reference.get(Math.min(index++, reference.size() - 1));
            out.append("</BACKGROUND ").append(art.background).append(">\n");
            out.append("</FONTCOLOR ").append(art.tint).append(">\n");
            out.append("</").append(art.lower ? "SCREENLOWERLEFT" : "SCREENLEFT").append(">\n");
            // A page's own duration wins when positive; a zero DISPLAYTIME falls back to the
            // reference page's duration, raised to at least 5000.
            out.append("</DISPLAYTIME ").append(page.duration > 0 ? page.duration : Math.max(5000, art.duration)).append(">\n");
            out.append(page.text).append("\n</PAGE>\n");
        }
        // Reached when every parsed page held only a video and no text.
        if (out.length() == 0) throw new IllegalArgumentException("Story contains no captions");
        return out.toString();
    }

    private StoryScript151() {}
}
