package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private static final String GLU_PREFS = "campaign-progress-v1";

    private static final int MAX_PLAYERS = 32;

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final CampaignProgress campaignProgress;
    private Paint paint;
    private final ArrayList<Button> buttons;
    private final ArrayList<String> profiles;
    private final ArrayList<JSONObject> visibleMissions;
    private final RectF missionViewport;
    private final RectF profileViewport;
    private final SpannableStringBuilder profileInput;
    private final MenuHotkeys menuHotkeys;
    private final MenuHotkeys backgroundMenuHotkeys;
    private final ArrayList<MenuCaption> menuCaptions;
    private NativeArt art;
    private NativeCampaign campaign;
    private NativeGlue glue;
    private JSONArray missions;
    private String page, modal, hint;
    private volatile boolean multiplayerGame;
    private volatile boolean profileEditing;
    private String selectedProfile;
    private String campaignProfile;
    private String profileDraft;
    private String profileDelete;
    private int listRace, chosenMission, profileScroll;
    private int listScroll;
    private float missionOffset, listVelocity;
    private float profileOffset;
    private boolean expansion, registryForMultiplayer, replayGame;
    private JSONObject currentMission;
    private Runnable pendingScreen;
    private int logicalWidth;
    private float music;
    private long downAt;
    private boolean menuBehindModal;

    private static final class Button {
        RectF rect; Runnable action, longAction; boolean enabled, vertical, placementButton, graphicsSwitch, controlGroup; int key;
        String page, modal;
        Consumer<Float> slider;

        Button(RectF rect, Runnable action, boolean enabled) {
            this.rect = rect; this.action = action; this.enabled = enabled;
        }
    }

    private static final class MenuCaption {
        final Button button; final MenuHotkeys.Entry entry; final boolean highlight, navigation;
        final Consumer<String> draw;
        MenuCaption(Button button, MenuHotkeys.Entry entry, boolean highlight, boolean navigation, Consumer<String> draw) {
            this.button = button; this.entry = entry; this.highlight = highlight;
            this.navigation = navigation; this.draw = draw;
        }
    }

    /**
     * Hotkeys go only to navigation captions whose button is still in the list. They are keyed by
     * page and modal, but by page alone when the menu sits behind a modal.
     */
    private void flushMenuButtons() {
        if (menuCaptions.isEmpty()) return;
        ArrayList<MenuHotkeys.Entry> entries = new ArrayList<>();
        for (MenuCaption caption : menuCaptions)
            if (caption.navigation && buttons.contains(caption.button)) entries.add(caption.entry);
        (menuBehindModal ? backgroundMenuHotkeys : menuHotkeys)
                .assign(page + "|" + (menuBehindModal ? "" : modal), entries);
        for (MenuCaption caption : menuCaptions) if (buttons.contains(caption.button)) {
            // Disabled and non-navigation buttons get key 0, meaning no hotkey.
            caption.button.key = caption.navigation && caption.button.enabled ? caption.entry.key : 0;
            String shown = caption.navigation ? caption.entry.shown : MenuHotkeys.decorate(caption.entry.label, 0);
            caption.draw.accept(caption.highlight ? shown : NativeArt.clean(shown));
        }
        menuCaptions.clear();
    }

    private void glueButton(Canvas canvas, int index, String label, Runnable action) {
        glueButton(canvas, index, label, action, true);
    }

    private void glueButton(Canvas canvas, int index, String label, Runnable action, boolean fallbackColor) {
        if (glue == null) {
            // Without glue, buttons stack 42 pixels apart by how many buttons exist so far, so
            // call order sets their positions.
            button(canvas, label == null ? MenuLabels.forButton(page, index) : label, 205, 120 + buttons.size() * 42, 230, 32, action, true, fallbackColor);
            return;
        }
        NativeArt.Widget widget = glue.layout.get(index);
        // A missing or hidden widget produces no button at all.
        if (widget == null || !glue.labelVisible(index)) return;
        // Buttons stay inert while a screen change is pending or until 670 ms of the slide
        // animation have passed.
        boolean enabled = action != null && pendingScreen == null && (glue.elapsed >= 670 || !glue.slide);
        RectF rect = widget.hit();
        rect.offset(glue.shift(widget), 0);
        String text = MenuLabels.forWidget(glue.name, index, widget, label);
        queueMenuButtonVisual(rect, action, enabled, action != null, text, fallbackColor,
                caption -> glue.labelCaption(canvas, index, caption, action != null));
    }

    private void message(String text) { hint = text; modal = "message"; }

    private void missionList(int race) {
        listRace = race; listScroll = 0; missionOffset = 0; listVelocity = 0; visibleMissions.clear();
        for (int i = 0; i < missions.length(); i++) {
            JSONObject mission = missions.optJSONObject(i);
            // A mission is listed only when its game matches the expansion flag and it is not
            // hidden. campaignRace, falling back to race, must equal the requested race.
            if (mission.optString("game").equals(expansion ? "broodwar" : "starcraft") && mission.optInt("campaignRace", mission.optInt("race")) == race
                    && !mission.optBoolean("hidden")) {
                visibleMissions.add(mission);
                CinematicCatalog.Entry cinematic = CinematicCatalog.after(mission.optInt("code"));
                // The cinematic that follows a mission is listed as its own row directly after it.
                if (cinematic != null) visibleMissions.add(CinematicCatalog.row(cinematic));
            }
        }
        // -1 means nothing is chosen, and the OK action checks for it.
        chosenMission = visibleMissions.isEmpty() ? -1 : 0; modal = "missions";
    }

    private void openMultiplayer114() {
        registryForMultiplayer = true;
        modal = "multiplayer-choose";
    }

    private void acceptPlayerId114() {
        if (!profiles.contains(selectedProfile)) return;
        // The destination depends on whether the registry was opened for multiplayer.
        navigate(registryForMultiplayer ? this::showNearby : this::showCampaign);
    }

    private void showRegistry() {
        profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        listVelocity = 0;
        screen("registry", "glulogin", "palnl", true);
        music("title");
        sfx("swishin");
    }

    private void saveProfiles() {
        // Progress is synchronized with the profile list before it is serialized, so both saved
        // values agree.
        campaignProgress.synchronize(profiles);
        prefs.edit()
                .putString("profiles", new JSONArray(profiles).toString())
                .putString("profile", selectedProfile)
                .putString(GLU_PREFS, campaignProgress.serialize())
                .apply();
    }

    private void saveCampaignProgress() {
        prefs.edit().putString(GLU_PREFS, campaignProgress.serialize()).apply();
    }

    private void recordCampaignCompletion(int result) {
        // Cinematic rows, or no current mission, record an empty mission id.
        String mission = currentMission == null || currentMission.has("cinematic")
                ? "" : currentMission.optString("id");
        if (campaignProgress.record(campaignProfile, mission, result,
                campaign != null, replayGame, multiplayerGame)) saveCampaignProgress();
    }

    private boolean missionCompleted(JSONObject mission) {
        // Cinematic rows never show as completed.
        return !mission.has("cinematic")
                && campaignProgress.completed(selectedProfile, mission.optString("id"));
    }

    private void drawMissionCheck(Canvas canvas, float left, float top) {
        // Draws a small check mark one pixel column at a time, each column three pixels tall.
        Paint check = new Paint(); check.setColor(0xff7cdb58); int x = Math.round(left); int y = Math.round(top);
        // Columns -5..-3 step down from y-1 to y+1, then columns -2..4 rise from y+2 to y-4.
        for (int i = -5; i <= 4; i++) canvas.drawRect(x + i, y + (i < -2 ? i + 4 : -i), x + i + 1, y + (i < -2 ? i + 7 : -i + 3), check);
    }

    /**
     * Only the keyboard and input buffer are touched on the UI thread.
     */
    private void newProfile() { profileDraft = ""; modal = "profile-new"; profileEditing = true; activity.runOnUiThread(() -> { profileInput.clear(); showTextKeyboard(profileInput); }); }
    /**
     * This does nothing when no ID is selected.
     */
    private void deleteProfile() { if (!selectedProfile.isEmpty()) { profileDelete = selectedProfile; modal = "profile-delete"; } }
    private void cancelProfileDialog() { profileEditing = false; closeChat(); modal = ""; }

    private void confirmProfileDialog() {
        if (modal.equals("profile-new")) {
            // Newlines become spaces and the name is trimmed. A name that ends up empty is refused
            // and leaves the dialog open.
            String name = NativeArt.clean(profileDraft).replace('\n', ' ').trim();
            if (name.isEmpty()) return;
            String existing = null;
            // Names match case-insensitively. A match selects the existing ID instead of adding a
            // duplicate, and the last match wins.
            for (String profile : profiles) if (profile.equalsIgnoreCase(name)) existing = profile;
            // A new name is refused silently once 32 IDs exist.
            if (existing == null) { if (profiles.size() >= MAX_PLAYERS) return; profiles.add(name); }
            selectedProfile = existing != null ? existing : name;
        } else if (modal.equals("profile-delete")) {
            // After a delete, the first remaining ID is selected, or "" when none are left.
            profiles.remove(profileDelete); selectedProfile = profiles.isEmpty() ? "" : profiles.get(0);
            profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        } else return;
        saveProfiles(); cancelProfileDialog();
    }

    private void drawProfileDialog(Canvas canvas) {
        dimBackground134(canvas, 0x60000000);
        float x = (logicalWidth - 380) / 2f;
        paint.setColor(0xdb080b10); canvas.drawRoundRect(new RectF(x, 140, x + 380, 332), 6, 6, paint);
        redBorder(canvas, x, 140, 380, 192, false); boolean newProfile = modal.equals("profile-new");
        if (glue == null) {
            text(canvas, newProfile ? "New Player ID" : "Delete Player ID", x + 18, 156, 344, 1, 2);
            String body = newProfile ? profileDraft + (profileEditing ? "|" : "") : "Delete " + profileDelete + "?";
            body(canvas, body, x + 24, 205, 332, 54);
            if (newProfile) add(new RectF(x + 24, 205, x + 356, 259), () -> { profileEditing = true; activity.runOnUiThread(() -> showTextKeyboard(profileInput)); }, true);
            button(canvas, newProfile ? "OK" : "Delete", x + 24, 282, 154, 30, this::confirmProfileDialog,
                    !newProfile || !profileDraft.trim().isEmpty() && (profiles.size() < MAX_PLAYERS || profiles.contains(profileDraft.trim())));
            button(canvas, "Cancel", x + 202, 282, 154, 30, this::cancelProfileDialog, true);
        } else {
            uiLine(canvas, newProfile ? "New Player ID" : "Delete Player ID", glue.large, x + 18, 156, 344, 30, 1, 2);
            if (newProfile) {
                redBorder(canvas, x + 24, 205, 332, 32, profileEditing);
                String value = profileDraft + (profileEditing ? "|" : "");
                while (glue.dialogue.measure(value) > 316 && value.length() > 1) value = value.substring(1);
                uiLine(canvas, value, glue.dialogue, x + 32, 205, 316, 32, 0, 3);
                add(new RectF(x + 24, 205, x + 356, 237), () -> { profileEditing = true; activity.runOnUiThread(() -> showTextKeyboard(profileInput)); }, true);
                uiLine(canvas, profiles.size() >= MAX_PLAYERS ? "32 IDs saved. Delete one to add another." : "Enter a name (up to 24 characters).", glue.small, x + 24, 242, 332, 22, 0, 2);
            } else body(canvas, "Delete " + profileDelete + "?", x + 24, 205, 332, 54);
            redNavigationButton(canvas, newProfile ? "OK" : "Delete", x + 24, 282, 154, 30, this::confirmProfileDialog,
                    !newProfile || !profileDraft.trim().isEmpty() && (profiles.size() < MAX_PLAYERS || profiles.contains(profileDraft.trim())));
            redNavigationButton(canvas, "Cancel", x + 202, 282, 154, 30, this::cancelProfileDialog, true);
        }
    }

    private void drawRegistry(Canvas canvas) {
        if (glue == null) {
            // The fallback list pages six rows at a time. Up and Down move a whole page, and the
            // scroll is clamped to the last full page.
            int rows = 6, scroll = Math.min(profileScroll, Math.max(0, profiles.size() - rows));
            for (int i = scroll; i < Math.min(profiles.size(), scroll + rows); i++) {
                String value = profiles.get(i); float y = 112 + (i - scroll) * 34;
                panel(canvas, 120, y, 400, 28);
                fallbackMenu(canvas, NativeArt.clean((value.equals(selectedProfile) ? "> " : "") + value), 123, y, 394, 28, 3);
                add(new RectF(120, y, 520, y + 28), () -> { selectedProfile = value; saveProfiles(); }, true);
            }
            button(canvas, "Up", 120, 320, 94, 28, () -> profileScroll = Math.max(0, scroll - rows), scroll > 0, false);
            button(canvas, "Down", 226, 320, 94, 28, () -> profileScroll = scroll + rows, scroll + rows < profiles.size(), false);
            button(canvas, "New ID", 120, 360, 190, 32, this::newProfile, profiles.size() < MAX_PLAYERS);
            button(canvas, "Delete ID", 330, 360, 190, 32, this::deleteProfile, profiles.contains(selectedProfile));
            button(canvas, "OK", 120, 402, 190, 32, this::acceptPlayerId114, profiles.contains(selectedProfile));
            button(canvas, "Back", 330, 402, 190, 32, () -> navigate(this::showMain), true);
            return;
        }
        glue.label(canvas, 9, null, true);
        NativeArt.Widget box = glue.layout.get(8); float x = glue.shift(box);
        profileViewport.set(box.x + x, box.y, box.x + x + box.w, box.y + box.h);
        // Nine 23-pixel rows are visible, so 12 profiles allow at most (12 - 9) * 23 = 69 pixels
        // of scroll.
        profileOffset = Math.min(profileOffset, Math.max(0, profiles.size() - 9) * 23);
        profileScroll = (int) (profileOffset / 23);
        canvas.save(); canvas.clipRect(box.x + x, box.y, box.x + x + box.w, box.y + box.h);
        // Ten rows are drawn because a partly scrolled top row leaves room for one more at the
        // bottom.
        for (int i = profileScroll; i < Math.min(profiles.size(), profileScroll + 10); i++) {
            String value = profiles.get(i); float y = box.y + i * 23 - profileOffset;
            glue.large.draw(canvas, value, box.x + x + 4, y + 2, box.w - 8, 0, value.equals(selectedProfile) ? 4 : 2, 0);
            RectF row = new RectF(box.x + x, y, box.x + x + box.w, y + 23);
            // As with missions, only the visible slice of a row is tappable. Rows also stay
            // disabled until the slide-in has run 670 ms.
            if (row.intersect(profileViewport)) add(row, () -> { selectedProfile = value; saveProfiles(); },
                    pendingScreen == null && glue.elapsed >= 670);
        }
        canvas.restore();
        glueButton(canvas, 4, null, this::acceptPlayerId114);
        glueButton(canvas, 5, null, () -> navigate(this::showMain));
        glueButton(canvas, 6, null, this::newProfile);
        glueButton(canvas, 7, null, this::deleteProfile);
    }

    /**
     * Rows are 19 pixels and the viewport shows 162, so 12 rows give a maximum offset of 228 - 162
     * = 66.
     */
    private float missionMaxOffset() { return Math.max(0, visibleMissions.size() * 19 - 162); }

    private String historyLabel(JSONObject mission) {
        String prefix = mission.has("cinematic") ? "Cinematic: "
                : mission.optInt("code") == 50 ? "Tutorial: "
                : mission.optInt("number") == 0 ? "" : mission.optInt("number") + ". ";
        return prefix + mission.optString("title");
    }

    private boolean drawHistory(Canvas canvas) {
        // Returns false without glue or on any exception, having drawn only part of the screen.
        if (glue == null) return false;
        try {
            RemasteredArt.draw(canvas, art.pcx("glue/campaign/phist.pcx", true, 138).image, 130, 114, NativeArt.PIXELS);
            NativeArt.Dialog dialog = dialog("gluhist");
            NativeArt.Widget title = dialog.get(65535), list = dialog.get(6);
            missionViewport.set(130 + list.x, 114 + list.y, 130 + list.x + list.w - 36, 114 + list.y + list.h);
            missionOffset = Math.min(missionOffset, missionMaxOffset());
            // The first row may be partly scrolled off. Drawing 9 rows from here covers the
            // roughly 8.5 visible rows.
            listScroll = (int) (missionOffset / 19);
            glue.small.draw(canvas, title.text, 130 + title.x, 114 + title.y, title.w, 1, 2, 0);
            canvas.save();
            canvas.clipRect(missionViewport);
            for (int row = listScroll; row < Math.min(visibleMissions.size(), listScroll + 9); row++) {
                JSONObject mission = visibleMissions.get(row);
                String text = historyLabel(mission);
                float rowY = 114 + list.y + row * 19 - missionOffset;
                if (missionCompleted(mission)) drawMissionCheck(canvas, 130 + list.x + 10, rowY + 9.5f);
                // Mode 5 marks missions that are not installed, and those rows cannot be tapped.
                // Mode 4 marks the chosen row.
                int mode = !installed(mission) ? 5 : row == chosenMission ? 4 : 3;
                // A copy is needed because the loop variable cannot be captured by the lambda.
                int captured = row;
                uiLine(canvas, text, glue.large, 130 + list.x + 22, rowY,
                        (int) missionViewport.width() - 26, 19, 0, mode);
                RectF hit = new RectF(missionViewport.left, rowY, missionViewport.right, rowY + 19);
                // intersect shrinks hit to its visible part, and rows wholly outside the viewport
                // get no button.
                if (hit.intersect(missionViewport))
                    add(hit, () -> chosenMission = captured, installed(mission));
            }
            canvas.restore();
            // The scrollbar appears only when more than 8 rows exist.
            if (visibleMissions.size() > 8)
                drawMissionScrollbar(canvas, new RectF(missionViewport.right, missionViewport.top,
                        130 + list.x + list.w, missionViewport.bottom));
            NativeArt.Widget ok = dialog.get(1), cancel = dialog.get(3);
            paint.setColor(Color.BLACK);
            canvas.drawRect(142, 316, 498, 360, paint);
            float buttonY = 114 + ok.y;
            // The chosen row is read when OK is tapped, not when it is drawn.
            Runnable action = () -> { if (chosenMission >= 0) { JSONObject mission = visibleMissions.get(chosenMission); navigate(() -> chooseMission(mission)); } };
            button(canvas, "OK", 150, buttonY, 164, 34, action, chosenMission >= 0 && installed(visibleMissions.get(chosenMission)));
            button(canvas, "Cancel", 326, 114 + cancel.y, 164, 34, () -> modal = "", true);
            return true;
        } catch (Exception ignored) { return false; }
    }

    private void drawMissionScrollbar(Canvas canvas, RectF host) {
        // The scrollbar is drawn in its own units, about 1.75 host pixels each. scale maps its
        // height back onto the host, so a host 175 tall gives outlineHeight 100 and scale 1.75.
        int outlineHeight = Math.round(host.height() / 1.75f);
        float scale = host.height() / outlineHeight;
        canvas.save();
        canvas.translate(host.left + (host.width() - 16 * scale) / 2, host.top);
        canvas.scale(scale, scale);
        glue.scrollbar(canvas, 0, 0, outlineHeight, missionMaxOffset() == 0 ? 0
                : missionOffset / missionMaxOffset());
        canvas.restore();
        // The 32-pixel end zones step one 19-pixel row and stop any fling.
        add(new RectF(host.left, host.top, host.right, host.top + 32),
                () -> { missionOffset = Math.max(0, missionOffset - 19); listVelocity = 0; }, missionOffset > 0);
        add(new RectF(host.left, host.bottom - 32, host.right, host.bottom),
                () -> { missionOffset = Math.min(missionMaxOffset(), missionOffset + 19); listVelocity = 0; },
                missionOffset < missionMaxOffset());
        Button button = new Button(new RectF(host.left, host.top + 32, host.right, host.bottom - 32),
                () -> {}, missionMaxOffset() > 0);
        button.vertical = true;
        // insert is where the drag track starts relative to the slider rect, and range is the
        // track length, both in host pixels. For example, a host 175 tall gives outlineHeight 100,
        // scale 1.75, insert 8.25 and range 94.5.
        float insert = 23 * scale - 32, range = (outlineHeight - 46) * scale;
        // Arrays let the lambda keep state between calls. Long.MIN_VALUE makes the first call
        // count as a new touch.
        long[] grabbed = {Long.MIN_VALUE}; float[] grab = {0};
        button.slider = value -> {
            float maximum = missionMaxOffset();
            float position = value * button.rect.height() - insert;
            // On a new touch, remember where the thumb was grabbed if the touch landed near it.
            if (grabbed[0] != downAt) {
                grabbed[0] = downAt;
                float current = maximum > 0 ? missionOffset / maximum * range : 0;
                // A touch within 9 scaled pixels of the thumb keeps its offset from the thumb, so
                // the thumb does not jump. A touch farther away moves the thumb centre to the
                // touch point.
                grab[0] = Math.abs(position - current) <= 9 * scale ? position - current : 0;
            }
            // The result is clamped to 0..maximum, so when nothing scrolls (maximum 0) the offset
            // stays 0.
            missionOffset = Math.max(0, Math.min(maximum, (position - grab[0]) / range * maximum));
            listVelocity = 0;
        };
        buttons.add(button);
    }

}
