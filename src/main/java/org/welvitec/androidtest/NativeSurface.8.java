package org.welvitec.androidtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private NativeCampaign campaign;
    private NativeArt.Movie cinematic;
    private double cinematicStart;
    private NativeHud.Hit desktopHudHit;
    private double displayFps;
    private double drawMs;
    private NativeGlue glue;
    private NativeHud hud;
    private boolean interruptedPlacement136;
    private boolean menuBehindModal;
    private boolean multiplayerSaves;
    private boolean multiplayerSetup;
    private RoomMatch nearby;
    private Runnable pendingScreen;
    private RectF placementButtonRow;
    private Button pressed;
    private boolean replayGame;
    private NativeResults results;
    private Bitmap titleArtwork;
    private Bitmap world;
    private final ControlSettings controls;
    private final DesktopSettings desktopSettings;
    private Paint paint;
    private String page;
    private String modal;
    private float zoom;
    private int resourcePercent;
    private int commandPercent;
    private int descriptionPercent;
    private int logicalWidth;
    private double clock;
    private int lastOutcome;
    private final ArrayList<Button> buttons;
    private final ArrayList<MenuCaption> menuCaptions;
    private float frontendWidth131;
    private boolean placement;
    private final CommandHover commandHover;
    private int hoverButton;
    private final MainActivity activity;
    private boolean largeGroupIcons;
    private boolean networkStats;

    private static final class Button {
        RectF rect;
        Runnable action;
        Runnable longAction;
        boolean enabled;
        int key;
        String page;
        String modal;
        boolean graphicsSwitch;
        boolean placementButton;
        boolean controlGroup;
        boolean vertical;
        Consumer<Float> slider;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect;
            this.action = action;
            this.enabled = enabled;
        }
    }

    private static final class MenuCaption {
        final Button button;
        final MenuHotkeys.Entry entry;
        final boolean highlight;
        final boolean navigation;
        final Consumer<String> draw;

        MenuCaption(Button button, MenuHotkeys.Entry entry, boolean highlight, boolean navigation,
            Consumer<String> draw) {
            this.button = button;
            this.entry = entry;
            this.highlight = highlight;
            this.navigation = navigation;
            this.draw = draw;
        }
    }

    private void draw(Canvas canvas, double seconds) {
        presentReplayAcknowledgement();
        menuBehindModal = !modal.isEmpty();
        placementButtonRow = null;
        if (page.equals("results") && results != null) {
            results.canSave = NativeBridge.value(15, 0) != 0;
            results.hot = hoverButton;
            results.draw(canvas, modal.isEmpty() ? seconds : 0.0, frontendWidth131);
            if (modal.startsWith("gamepad") || modal.equals("control-desktop")) {
                buttons.clear();
                menuBehindModal = false;
                drawGamepadSettings(canvas);
                return;
            }
            if (modal.startsWith("replay-")) {
                buttons.clear();
                menuBehindModal = false;
                drawReplayDialog(canvas);
                return;
            }
            if (results.ready() && pendingScreen == null) {
                NativeArt.Widget saveWidget = results.layout.get(61);
                if (saveWidget != null) {
                    addMenuButton(saveWidget.hit(), this::saveCurrentReplay, results.canSave,
                        results.buttonCaption(61));
                }
                for (int item = 0; item < 4; item++) {
                    NativeArt.Widget widget = results.layout.get(3 + item);
                    if (widget != null) {
                        int tab = item;
                        addMenuButton(widget.hit(), () -> {
                            results.tab = tab;
                            results.progress = 0.0;
                            startScoreCount();
                        }, true, results.buttonCaption(3 + item));
                    }
                }
                NativeArt.Widget nextWidget = results.layout.get(7);
                if (nextWidget != null) {
                    addMenuButton(nextWidget.hit(), () -> navigate(this::nextMission), true,
                        results.buttonCaption(7));
                }
            }
            return;
        }
        if (page.equals("game")) {
            canvas.save();
            canvas.clipRect(0, 0, logicalWidth, 376);
            if (!gpuWorldVisible132()) {
                RemasteredArt.draw(canvas, world, null,
                    new RectF(0, 0, logicalWidth, 480), NativeArt.PIXELS);
            }
            canvas.restore();
            hud.scenarioText = campaign == null ? null : campaign.strings;
            hud.transmissionType = campaign == null || campaign.talking < 0
                ? -1 : campaign.portraits[campaign.talking];
            hud.transmissionTalk = NativeBridge.playing(62) || campaign != null && campaign.portraitSpeaking;
            hud.paused = !modal.isEmpty() || !replayGame && NativeBridge.value(54, 0) != 0;
            hud.pressedCommand = commandHover.pressed != null ? commandHover.pressed.rect
                : desktopHudHit != null ? desktopHudHit.rect : null;
            hud.pressedButton = pressed != null ? pressed.rect : null;
            hud.resourceScale = resourcePercent / 100f;
            hud.commandScale = commandPercent / 100f;
            hud.descriptionScale = descriptionPercent / 100f;
            hud.largeGroupIcons = largeGroupIcons;
            hud.gridHotkeys = desktopSettings.gridHotkeys;
            hud.draw(canvas, world, logicalWidth, zoom, clock);
            if (modal.isEmpty()) {
                if (replayGame) {
                    drawReplayControls(canvas);
                    flushMenuButtons();
                } else {
                    drawSelectionButton(canvas);
                    drawCommandModeButton(canvas);
                    drawControlGroups(canvas);
                    drawEudKeysButton95(canvas);
                }
                drawGraphicsSwitch(canvas);
            }
            add(hud.menuRect141(logicalWidth), this::openMenu, true);
            if (campaign != null) {
                if (!campaign.runtimeHint96.isEmpty()) {
                    float right = logicalWidth - 12;
                    float left = Math.max(8, logicalWidth - 220);
                    GameMessageLayout113 layout = GameMessageLayout113.fit(
                        hud.small, campaign.runtimeHint96, left, 24, right, 108,
                        descriptionPercent / 100f);
                    canvas.save();
                    canvas.clipRect(left, 24, right, 108);
                    canvas.translate(layout.left, layout.top);
                    canvas.scale(layout.scale, layout.scale);
                    hud.small.draw(canvas, campaign.runtimeHint96, 0, 0, layout.width,
                        0, 2, layout.lineHeight);
                    canvas.restore();
                }
                if (!campaign.message.isEmpty()) {
                    drawGameMessage113(canvas, campaign.message);
                }
                String timer = NativeBridge.text(7);
                if (!timer.equals("0:00")) {
                    hud.large.draw(canvas, timer, (logicalWidth - 128) / 2f,
                        controls.controlGroups ? Math.round(6
                            + (controlGroupRows() * 32 - 2) * controlGroupScale()) : resourcePercent > 125 ? 36 : 3, 128,
                        1, 2, 0);
                }
                drawScenarioLeaderboard(canvas);
            }
            if ((placement || interruptedPlacement136) && NativeBridge.value(0, 0) != 2) {
                placement = false;
                interruptedPlacement136 = false;
            }
            drawCommandFeedback(canvas);
            drawGameChat96(canvas);
        } else if (page.equals("movie")) {
            canvas.save();
            canvas.translate(FrontendViewport131.left(frontendWidth131), 0);
            cinematic.drawCinematic(canvas, frontendWidth131, 480,
                clock - cinematicStart, NativeArt.PIXELS);
            canvas.restore();
            add(frontendBounds131(), this::finishCinematic, true);
        } else if (page.equals("title")) {
            RemasteredArt.drawTitle(canvas, titleArtwork, frontendWidth131, 480,
                NativeArt.PIXELS);
            if (glue != null) {
                glue.small.draw(canvas, "Tap to continue", 160, 446, 320, 1,
                    2, 0);
            }
            add(frontendBounds131(), this::showMain, true);
        } else if (page.equals("story")) {
            drawStory(canvas);
        } else {
            if (glue != null) {
                glue.draw(canvas, seconds, frontendWidth131);
            } else {
                paint.setColor(0xFF081329);
                canvas.drawRect(0, 0, 640, 480, paint);
                fallback(canvas, "StarDroid", 220, 22, 28, 0xFFC5CCE3);
                fallback(canvas, "Menu artwork could not load. Use App Options to re-import.", 30, 70,
                    14, 0xFFE1CF47);
            }
            if (page.equals("main")) {
                glueButton(canvas, 3, null, () -> modal = "choose");
                glueButton(canvas, 5, "", () -> activity.runOnUiThread(
                    activity::requestAppOptions));
                glueButton(canvas, 2, null, () -> activity.runOnUiThread(
                    activity::requestExit));
                glueButton(canvas, 9, null, () -> activity.runOnUiThread(
                    activity::requestDiagnostics));
                glueButton(canvas, 4, null, this::openMultiplayer114);
                glueButton(canvas, 8, null, this::playIntroduction);
            }
            if (page.equals("registry")) {
                drawRegistry(canvas);
            }
            if (page.equals("custom")) {
                drawCustom(canvas);
            }
            if (page.equals("replays")) {
                drawReplayBrowser(canvas);
            }
            if (page.equals("nearby")) {
                drawNearby(canvas);
            }
            if (page.equals("campaign")) {
                glueButton(canvas, 6, null, () -> missionList(2));
                glueButton(canvas, 7, null, () -> missionList(1));
                glueButton(canvas, 8, null, () -> missionList(0));
                glueButton(canvas, 9, null, () -> navigate(this::showRegistry));
                glueButton(canvas, 5, null, () -> openSaves(false));
                glueButton(canvas, 11, null, () -> navigate(this::showReplays));
                glueButton(canvas, 10, null, () -> navigate(() -> {
                    multiplayerSetup = multiplayerSaves = false;
                    showCustom();
                }));
            }
            if (page.equals("briefing")) {
                drawBriefing(canvas);
            }
            if (glue == null && (page.equals("main") || page.equals("campaign"))) {
                button(canvas, "App Options", 220, 438, 200, 30, () -> activity.runOnUiThread(
                    activity::requestAppOptions),
                    true);
            }
        }
        if (page.equals("game") && nearby != null && !nearby.status.equals("Connected")
            && lastOutcome == 0) {
            hud.small.draw(canvas, nearby.status, logicalWidth / 2f - 180, 52, 360, 1,
                2, 0);
        }
        if (page.equals("game") && nearby != null && networkStats && lastOutcome == 0) {
            float statusY = controls.controlGroups
                ? Math.max(70, 6
                    + (controlGroupRows() * 32 - 2) * controlGroupScale())
                : 70;
            paint.setColor(0xB0000000);
            canvas.drawRect(12, statusY, logicalWidth - 12, statusY + 36, paint);
            hud.small.draw(canvas, nearby.summary(), 20, statusY + 3, logicalWidth - 40,
                0, 2, 0);
            hud.small.draw(canvas, String.format(Locale.ROOT,
                "Display %.0f FPS | Draw %.1f ms/frame", displayFps, drawMs),
                20, statusY + 19, logicalWidth - 40, 0, 2, 0);
        }
        if (page.equals("game") && nearby != null && lastOutcome == 0 && modal.isEmpty()
            && nearby.canDropWaiting105()) {
            float dropY = Math.max(networkStats ? 114 : 76,
                (controls.controlGroups ? 6
                    + (controlGroupRows() * 32 - 2) * controlGroupScale() : 0)
                    + (networkStats ? 44 : 8));
            button(canvas, "Drop waiting players", logicalWidth / 2f - 100, dropY, 200, 28,
                () -> nearby.dropWaiting105(), true);
        }
        if (page.equals("game") && placement && modal.isEmpty()) {
            drawPlacementButtons(canvas);
        }
        if (!modal.isEmpty()) {
            flushMenuButtons();
            buttons.clear();
            menuBehindModal = false;
            drawModal(canvas);
        }
    }

    private void fallback(Canvas canvas, String text, float x, float y, int size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF);
        for (String line : NativeArt.clean(PortText.text(text)).split("\n")) {
            canvas.drawText(line, x, y + size, paint);
            y += size + 5;
        }
    }

    private void fallbackMenu(Canvas canvas, String text, float x, float y, int width, int height,
        int tone) {
        paint.setTextSize(16);
        paint.setTypeface(Typeface.SANS_SERIF);
        String source = Normalizer.normalize(PortText.text(text), Normalizer.Form.NFC);
        String plain = NativeArt.clean(source).replace('\n', ' ');
        float measured = paint.measureText(plain);
        float scale = Math.min(1f, width / Math.max(1f, measured));
        int color = tone == 3 ? 0xFFE1CF47
            : tone == 5 ? 0xFF73798B : 0xFFC5CCE3;
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        canvas.translate(x + (width - measured * scale) / 2f, y + (height - 18) / 2f);
        canvas.scale(scale, 1f);
        float drawX = 0;
        for (int index = 0; index < source.length();) {
            int codePoint = source.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint < 32) {
                // control code 4 highlights the following text, 1 restores the base color
                if (codePoint == 4) {
                    color = tone == 3 ? 0xFFF0F4FF : 0xFFFFEC73;
                } else if (codePoint == 1) {
                    color = tone == 3 ? 0xFFE1CF47
                        : tone == 5 ? 0xFF73798B : 0xFFC5CCE3;
                }
                continue;
            }
            String ch = new String(Character.toChars(codePoint));
            paint.setColor(color);
            canvas.drawText(ch, drawX, 16, paint);
            drawX += paint.measureText(ch);
        }
        canvas.restore();
    }

    private NativeArt.Font font() {
        if (page.equals("game") && hud != null) {
            return hud.menuLarge;
        }
        return glue != null ? glue.large : null;
    }

    private void text(Canvas canvas, String text, float x, float y, int width, int align, int tone) {
        NativeArt.Font typeface = font();
        if (typeface != null) {
            typeface.draw(canvas, text, x, y, width, align, tone, 0);
        } else {
            fallback(canvas, text, x, y, 16, tone == 3 ? 0xFFE1CF47 : 0xFFC5CCE3);
        }
    }

    private void panel(Canvas canvas, float x, float y, float width, float height) {
        if (!page.equals("game") && glue != null) {
            RemasteredArt.draw(canvas, glue.panel(Math.round(width), Math.round(height), false), x, y,
                NativeArt.PIXELS);
            return;
        }
        if (page.equals("game") && hud != null) {
            RemasteredArt.draw(canvas, hud.panel(Math.round(width), Math.round(height), false, true), x, y,
                NativeArt.PIXELS);
            return;
        }
        paint.setColor(0xF309173B);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFF4059AD);
        canvas.drawRect(x + .5f, y + .5f, x + width - .5f, y + height - .5f, paint);
        paint.setColor(0xFF172B6F);
        canvas.drawRect(x + 3.5f, y + 3.5f, x + width - 3.5f, y + height - 3.5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void button(Canvas canvas, String text, float x, float y, float width, float height,
        Runnable action, boolean enabled) {
        button(canvas, text, x, y, width, height, action, enabled, true);
    }

    private void button(Canvas canvas, String text, float x, float y, float width, float height,
        Runnable action, boolean enabled, boolean navigation) {
        if (page.equals("game") && hud != null) {
            RemasteredArt.draw(canvas, hud.panel(Math.round(width), Math.round(height), true, enabled), x, y,
                NativeArt.PIXELS);
        } else if (glue != null) {
            RemasteredArt.draw(canvas, glue.panel(Math.round(width), Math.round(height), true), x, y,
                NativeArt.PIXELS);
        } else {
            panel(canvas, x, y, width, height);
        }
        NativeArt.Font typeface = font();
        queueMenuButton(new RectF(x, y, x + width, y + height), action, enabled, text,
            navigation, caption -> {
                if (typeface != null) {
                    uiLine(canvas, caption, typeface, x + 3, y, (int) width - 6, (int) height,
                        1, enabled ? 3 : 5);
                } else {
                    fallbackMenu(canvas, caption, x + 3, y, (int) width - 6, (int) height,
                        enabled ? 3 : 5);
                }
            });
    }

    private void add(RectF rect, Runnable action, boolean enabled) {
        buttons.add(new Button(rect, action, enabled));
    }

    private void addMenuButton(RectF rect, Runnable action, boolean enabled, String caption) {
        Button button = new Button(rect, action, enabled && action != null);
        button.key = button.enabled ? MenuLabels.mnemonic(caption) : 0;
        button.page = page;
        button.modal = modal;
        buttons.add(button);
    }

    private void queueMenuButton(RectF rect, Runnable action, boolean enabled, String caption,
        Consumer<String> draw) {
        queueMenuButton(rect, action, enabled, caption, true, draw);
    }

    private void queueMenuButton(RectF rect, Runnable action, boolean enabled, String caption,
        boolean navigation, Consumer<String> draw) {
        queueMenuButtonVisual(rect, action, enabled, enabled, caption, navigation, draw);
    }

    private void queueMenuButtonVisual(RectF rect, Runnable action, boolean enabled, boolean highlight,
        String caption, Consumer<String> draw) {
        queueMenuButtonVisual(rect, action, enabled, highlight, caption, true, draw);
    }

    private void queueMenuButtonVisual(RectF rect, Runnable action, boolean enabled, boolean highlight,
        String caption, boolean navigation, Consumer<String> draw) {
        if (action == null) {
            draw.accept(NativeArt.clean(PortText.text(caption)));
            return;
        }
        if (page.equals("game") && modal.isEmpty() && !replayGame) {
            draw.accept(NativeArt.clean(PortText.text(caption)));
            add(rect, action, enabled);
            return;
        }
        Button button = new Button(rect, action, enabled);
        button.page = page;
        button.modal = modal;
        buttons.add(button);
        String label = Math.round(rect.left) + ":" + Math.round(rect.top) + ":"
            + Math.round(rect.width()) + ":" + Math.round(rect.height());
        menuCaptions.add(new MenuCaption(button, new MenuHotkeys.Entry(label, caption),
            highlight, navigation, draw));
    }

}
