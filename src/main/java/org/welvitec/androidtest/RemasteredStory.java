package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RemasteredStory implements AutoCloseable {
    static final int TEXT_COLOR = 0xFFB4FF00;
    private static final Paint SHADE = new Paint();
    static {
        SHADE.setColor(0xA8000000);
    }

    static final class Page {
        String video = "";
        String background = "";
        String tint = "";
        String text = "";
        boolean automatic;
        boolean textbox;
        boolean lower;
        int duration;
    }

    final List<Page> pages;
    private final int archive;
    private NativeArt art;
    private Hd2Movie movie;
    private NativeArt.PCX background;
    private NativeArt.Font font;
    private NativeArt.Font defaultFont;
    private Caption caption;
    private int index;
    private double elapsed;
    private double readyElapsed;
    private boolean ready;
    private boolean closed;

    static List<Page> parse(String text) {
        if (text == null || text.length() > 262_144) {
            throw new IllegalArgumentException("Oversized story script");
        }
        ArrayList<Page> result = new ArrayList<>();
        Page page = new Page();
        StringBuilder body = new StringBuilder();
        String image = "", color = "";
        boolean lower = false;
        int duration = 5000;
        String normalized = text.replace("\r", "").replace("\ufeff", "");
        for (String line : normalized.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("</")) {
                if (!trimmed.endsWith(">")) throw new IllegalArgumentException("Incomplete story command");
                String directive = trimmed.substring(2, trimmed.length() - 1);
                int split = directive.indexOf(' ');
                String command = (split < 0 ? directive : directive.substring(0, split))
                        .toUpperCase(Locale.ROOT);
                String value = split < 0 ? "" : directive.substring(split + 1).trim();
                switch (command) {
                    case "VIDEO":
                    case "VIDEOAUTOPROCEED":
                        page.video = asset(value);
                        page.automatic = command.equals("VIDEOAUTOPROCEED");
                        break;
                    case "BACKGROUND":
                        image = asset(value);
                        break;
                    case "FONTCOLOR":
                        color = asset(value);
                        break;
                    case "SCREENUPPERLEFT":
                    case "SCREENLEFT":
                    case "SCREENCENTER":
                        lower = false;
                        break;
                    case "SCREENLOWERLEFT":
                        lower = true;
                        break;
                    case "TEXTBOX":
                        page.textbox = true;
                        break;
                    case "DISPLAYTIME":
                        duration = Integer.parseInt(value);
                        if (duration < 0 || duration > 60_000)
                            throw new IllegalArgumentException("Invalid story duration");
                        break;
                    case "PAGE":
                        page.text = body.toString().trim();
                        page.background = image;
                        page.tint = color;
                        page.lower = lower;
                        page.duration = duration;
                        if (!page.video.isEmpty() || !page.text.isEmpty()) result.add(page);
                        if (result.size() > 64) throw new IllegalArgumentException("Too many story pages");
                        page = new Page();
                        body.setLength(0);
                        break;
                    case "COMMENT":
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported story command: " + command);
                }
            } else {
                body.append(line).append('\n');
            }
        }
        if (result.isEmpty()) throw new IllegalArgumentException("Empty story script");
        return Collections.unmodifiableList(result);
    }

    private static String asset(String value) {
        String path = NativeArt.normal(value);
        if (path.startsWith("/") || path.contains(":") || path.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("Invalid story path");
        for (String part : path.split("/"))
            if (part.equals("..") || part.equals("."))
                throw new IllegalArgumentException("Invalid story path");
        return path;
    }

    static String locale(String language) {
        switch (language == null ? "en" : language) {
            case "en":    return "enus";
            case "ko":    return "kokr";
            case "fr":    return "frfr";
            case "de":    return "dede";
            case "es-MX": return "esmx";
            case "es":    return "eses";
            case "it":    return "itit";
            case "ja":    return "jajp";
            case "ru":    return "ruru";
            case "zh":    return "zhcn";
            case "zh-TW": return "zhtw";
            case "pt":
            case "pt-BR": return "ptbr";
            case "pl":    return "plpl";
            default:      return "";
        }
    }

    static RemasteredStory open(String file, NativeArt art, int archive, String language) {
        String locale = locale(language);
        if (locale.isEmpty() || !RemasteredArt.enabled()) return null;
        File story = RemasteredArt.file("locales/" + locale + "/assets/" + asset(file)
                .replaceFirst("\\.txt$", "_hd.txt"));
        if (story == null || story.length() > 262_144) return null;
        try (FileInputStream input = new FileInputStream(story)) {
            List<Page> pages = parse(new String(NativeData.read(input, 262_144),
                    StandardCharsets.UTF_8));
            // The story is only usable when every referenced video is present.
            for (Page page : pages)
                if (!page.video.isEmpty() && RemasteredArt.file(page.video) == null) return null;
            return new RemasteredStory(pages, art, archive);
        } catch (Exception e) {
            return null;
        }
    }

    private RemasteredStory(List<Page> pages, NativeArt art, int archive) {
        this.pages = pages; this.art = art; this.archive = archive;
        fonts();
        enter();
    }

    private void fonts() {
        NativeArt.PCX textPalette = art.pcx("glue/palnl/tfont.pcx", false, -1);
        NativeArt.PCX backgroundPalette = art.pcx("glue/palnl/backgnd.pcx", false, -1);
        defaultFont = art.font("16", textPalette, backgroundPalette.palette, 1)
                .presentation(false).withColor(TEXT_COLOR);
    }

    void refreshGraphics141(NativeArt next) {
        if (closed) return;
        art = next;
        fonts();
        double offset = elapsed, reading = readyElapsed;
        enter();
        elapsed = offset;
        readyElapsed = reading;
    }

    private void enter() {
        if (movie != null) { movie.close(); movie = null; }
        background = null;
        caption = null;
        readyElapsed = 0;
        ready = false;
        elapsed = 0;
        font = defaultFont;
        if (index >= pages.size()) return;
        Page page = pages.get(index);
        if (!page.video.isEmpty()) {
            try {
                movie = new Hd2Movie(RemasteredArt.file(page.video), 1280, 720);
            } catch (RuntimeException ignored) {
                // Without a movie the page falls back to its timed behaviour.
            }
        } else {
            try {
                background = new NativeArt.PCX(NativeBridge.asset(archive, page.background), false, -1);
                RemasteredArt.pcx(page.background, background);
                NativeArt.PCX textColor = new NativeArt.PCX(
                        NativeBridge.asset(archive, page.tint), false, -1);
                font = art.font("16", textColor, background.palette, 1)
                        .presentation(false).withColor(TEXT_COLOR);
            } catch (RuntimeException ignored) {
                // The page still shows its text when its artwork cannot be loaded.
            }
            ready = true;
        }
    }

    boolean tick(double milliseconds) {
        if (closed || index >= pages.size()) return true;
        double delta = Math.max(0, Math.min(250, milliseconds));
        elapsed += delta;
        if (ready) readyElapsed += delta;
        Page page = pages.get(index);
        if (!page.video.isEmpty()) {
            boolean playable = movie != null && !movie.failed();
            if (!playable) {
                ready = true;
                if (page.automatic && elapsed >= 400) return next();
            } else if (page.automatic && ready && movie.durationMs() > 0
                    && readyElapsed >= captionDuration(movie.durationMs())) return next();
            if (page.duration > 0 && readyElapsed >= captionDuration(page.duration)) return next();
        } else if (readyElapsed >= captionDuration(Math.max(1000, page.duration)) + 800) {
            return next();
        }
        return false;
    }

    private double captionDuration(double minimum) {
        Caption lines = caption;
        return Math.max(minimum, lines == null ? 0 : lines.readingDuration());
    }

    boolean next() {
        if (closed) return true;
        if (++index >= pages.size()) { close(); return true; }
        enter();
        return false;
    }

    void draw(Canvas canvas) {
        draw(canvas, 640f);
    }

    void draw(Canvas canvas, float viewportWidth) {
        if (closed || index >= pages.size()) return;
        float width = FrontendViewport131.storyWidth(viewportWidth);
        Page page = pages.get(index);
        if (!page.text.isEmpty()) {
            if (caption == null || caption.viewportWidth != width)
                caption = new Caption(font, page.text, width);
        }
        if (!page.video.isEmpty()) {
            RectF target = fit(width, 16f, 9f);
            if (movie != null && movie.draw(canvas, target.left, target.top, target.width(),
                    target.height(), readyElapsed, false, NativeArt.PIXELS)) ready = true;
            if (caption != null) caption.draw(canvas, font, readyElapsed);
        } else {
            float fade = (float) Math.min(1, Math.min(readyElapsed / 400,
                    (captionDuration(Math.max(1000, page.duration)) + 800 - readyElapsed) / 400));
            float left = FrontendViewport131.left(width);
            int saved = canvas.saveLayerAlpha(left, 0, 640f - left, 480f,
                    Math.max(0, Math.min(255, Math.round(fade * 255))));
            if (background != null) drawArtwork(canvas, background.image, width);
            if (caption != null) caption.draw(canvas, font, readyElapsed);
            canvas.restoreToCount(saved);
        }
    }

    static RectF fit(float viewportWidth, float aspectWidth, float aspectHeight) {
        float scale = Math.min(viewportWidth / aspectWidth, 480f / aspectHeight);
        float halfWidth = aspectWidth * scale / 2, halfHeight = aspectHeight * scale / 2;
        return new RectF(320f - halfWidth, 240f - halfHeight, halfWidth + 320f, halfHeight + 240f);
    }

    static void drawArtwork(Canvas canvas, Bitmap artwork, float viewportWidth) {
        Bitmap backdrop = RemasteredArt.fullBackdrop137(artwork);
        canvas.drawBitmap(backdrop, null, fit(viewportWidth, backdrop.getWidth(),
                backdrop.getHeight()), NativeArt.PIXELS);
    }

    @Override public void close() {
        closed = true;
        if (movie != null) { movie.close(); movie = null; }
    }

    static final class Caption {
        static final float TOP = 360, BOTTOM = 470, PADDING = 10;
        static final double START_HOLD = 3000, END_HOLD = 3000;
        static final float SCROLL_PER_MS = 0.007f;
        final float viewportWidth, left, right;
        final int width, lineHeight;
        final float height, maxScroll;
        final List<String> lines;

        Caption(NativeArt.Font font, String text, float viewportWidth) {
            this.viewportWidth = viewportWidth;
            float margin = Math.max(32, viewportWidth * 0.1f);
            left = (640f - viewportWidth) / 2 + margin;
            right = (viewportWidth + 640f) / 2 - margin;
            width = Math.max(1, (int) (right - left - PADDING * 2));
            lineHeight = Math.max(22, font.height + 6);
            lines = font.lines(text, width);
            height = lines.size() * lineHeight;
            int visible = Math.max(1, (int) ((BOTTOM - TOP - PADDING * 2) / lineHeight));
            maxScroll = Math.max(0, (lines.size() - visible) * lineHeight);
        }

        float scroll(double elapsed) {
            return (float) Math.max(0, Math.min(maxScroll,
                    (elapsed - START_HOLD) * SCROLL_PER_MS));
        }

        double readingDuration() {
            return START_HOLD + maxScroll / SCROLL_PER_MS + END_HOLD;
        }

        void draw(Canvas canvas, NativeArt.Font font, double elapsed) {
            float opacity = (float) Math.min(1, Math.max(0, (elapsed - 200) / 300));
            int saved = canvas.saveLayerAlpha(left, TOP, right, BOTTOM, Math.round(opacity * 255));
            canvas.drawRect(left, TOP, right, BOTTOM, SHADE);
            canvas.save();
            canvas.clipRect(left + PADDING, TOP + PADDING, right - PADDING, BOTTOM - PADDING);
            float offset = scroll(elapsed);
            int first = Math.max(0, (int) (offset / lineHeight));
            int last = Math.min(lines.size(),
                    first + (int) Math.ceil((BOTTOM - TOP - PADDING * 2) / (float) lineHeight) + 1);
            for (int i = first; i < last; i++)
                font.draw(canvas, lines.get(i), left + PADDING, TOP + PADDING + i * lineHeight
                        - offset, width, 0, 2, lineHeight);
            canvas.restore();
            canvas.restoreToCount(saved);
        }
    }
}
