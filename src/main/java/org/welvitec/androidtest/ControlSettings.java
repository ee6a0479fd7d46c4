/*
 * Holds the touch-control settings, fills them from a named preset, and stores them as one JSON
 * string under touch-controls in SharedPreferences. load starts from the current field values (the
 * Comfortable preset after construction), clamps every number to a fixed range, and falls back to
 * Comfortable if anything fails. save writes version 2 with every field. dragGesture and panFactor
 * turn the settings into per-gesture choices.
 */
package org.welvitec.androidtest;

import android.content.SharedPreferences;

import org.json.JSONObject;

final class ControlSettings {
    String preset;
    int selectionButton, dragMode, holdMs, radius, doubleTapMs, tooltipMs,
            miniHoldMs, placementOffset;
    float panSpeed, pinchSpeed;
    boolean groundOrders, doubleTap, holdSelect, attackTap, pinchZoom,
            reversePan, minimapOrders, tooltips, confirmBuild,
            placementScroll, placementButtonsFollow, controlGroups,
            commandModeButton, lowerSelectionButton149, sideMargins192,
            originalLarvae, singleLarvaMorph;

    ControlSettings() { preset("Comfortable"); }

    /**
     * Only two names differ from the shared defaults: Precise sets holdMs 260 and radius 8 instead
     * of 180 and 28, and Drag to select sets dragMode 1. Any other name, Custom included, gets the
     * Comfortable values but keeps its name.
     */
    void preset(String value) {
        preset = value;
        dragMode = value.equals("Drag to select") ? 1 : 0;
        holdMs = value.equals("Precise") ? 260
                : 180;
        radius = value.equals("Precise") ? 8
                : 28;
        doubleTapMs = 300;
        tooltipMs = 220;
        miniHoldMs = 450;
        placementOffset = 48;
        pinchSpeed = 1f; panSpeed = 1f;
        placementScroll = true; placementButtonsFollow = true;
        confirmBuild = true; tooltips = true; pinchZoom = true;
        attackTap = true; holdSelect = true; doubleTap = true;
        minimapOrders = false; reversePan = false; groundOrders = true;
        selectionButton = 1; controlGroups = false;
        commandModeButton = true; lowerSelectionButton149 = false;
        sideMargins192 = false;
        originalLarvae = true; singleLarvaMorph = false;
    }

    /**
     * A missing entry parses as an empty object, so every field keeps its default. Most keys fall
     * back to the current field, but several booleans fall back to fixed values whatever the
     * preset.
     */
    void load(SharedPreferences preferences) {
        try {
            JSONObject object = new JSONObject(preferences.getString(
                    "touch-controls", "{}"));
            preset = object.optString("preset", preset);
            selectionButton = clamp(object.optInt("selectionButton",
                    selectionButton), 0, 2);
            // Records without version, or with version 1, reset selectionButton 2 to 1 unless the
            // preset is Custom; for example {"preset":"Precise","selectionButton":2} loads as 1,
            // while version 2 keeps 2.
            if (object.optInt("version", 1) < 2
                    && !preset.equals("Custom") && selectionButton == 2) {
                selectionButton = 1;
            }
            groundOrders = object.optBoolean("groundOrders", true);
            controlGroups = object.optBoolean("controlGroups", false);
            commandModeButton = object.optBoolean(
                    "commandModeButton", true);
            lowerSelectionButton149 = object.optBoolean(
                    "lowerSelectionButton", false);
            sideMargins192 = object.optBoolean("sideMargins", false);
            originalLarvae = object.optBoolean("originalLarvae", true);
            singleLarvaMorph = object.optBoolean("singleLarvaMorph", false);
            dragMode = clamp(object.optInt("dragMode", dragMode), 0, 1);
            // For example, a stored holdMs of 50 loads as 100, and 900 loads as 600.
            holdMs = clamp(object.optInt("holdMs", holdMs), 100, 600);
            radius = clamp(object.optInt("radius", radius), 0, 40);
            doubleTapMs = clamp(object.optInt("doubleTapMs", doubleTapMs), 180, 500);
            tooltipMs = clamp(object.optInt("tooltipMs", tooltipMs), 150, 800);
            miniHoldMs = clamp(object.optInt("miniHoldMs", miniHoldMs), 250, 800);
            placementOffset = clamp(object.optInt("placementOffset", placementOffset), 0, 96);
            panSpeed = finite(object.optDouble("panSpeed", panSpeed));
            pinchSpeed = finite(object.optDouble("pinchSpeed", pinchSpeed));
            doubleTap = object.optBoolean("doubleTap", doubleTap);
            holdSelect = object.optBoolean("holdSelect", holdSelect);
            attackTap = object.optBoolean("attackTap", attackTap);
            pinchZoom = object.optBoolean("pinchZoom", pinchZoom);
            reversePan = object.optBoolean("reversePan", reversePan);
            minimapOrders = object.optBoolean("minimapOrders", minimapOrders);
            tooltips = object.optBoolean("tooltips", tooltips);
            confirmBuild = object.optBoolean("confirmBuild", confirmBuild);
            placementButtonsFollow = object.optBoolean("placementButtonsFollow", true);
            placementScroll = object.optBoolean("placementScroll", true);
        } catch (Exception ignored) {
            // Any failure replaces all fields, including values already loaded, with the
            // Comfortable preset.
            preset("Comfortable");
        }
    }

    /**
     * lowerSelectionButton149 and sideMargins192 are stored under lowerSelectionButton and
     * sideMargins, the keys load reads. version 2 stops load from remapping selectionButton. apply
     * writes asynchronously, and JSON errors come back as IllegalStateException.
     */
    void save(SharedPreferences preferences) {
        try {
            JSONObject object = new JSONObject();
            object.put("version", 2)
                    .put("sideMargins", sideMargins192)
                    .put("commandModeButton", commandModeButton)
                    .put("lowerSelectionButton", lowerSelectionButton149)
                    .put("controlGroups", controlGroups)
                    .put("preset", preset).put("selectionButton", selectionButton)
                    .put("groundOrders", groundOrders).put("dragMode", dragMode)
                    .put("holdMs", holdMs).put("radius", radius)
                    .put("doubleTapMs", doubleTapMs).put("tooltipMs", tooltipMs)
                    .put("miniHoldMs", miniHoldMs).put("placementOffset", placementOffset)
                    .put("panSpeed", panSpeed).put("pinchSpeed", pinchSpeed)
                    .put("doubleTap", doubleTap).put("holdSelect", holdSelect)
                    .put("attackTap", attackTap).put("pinchZoom", pinchZoom)
                    .put("reversePan", reversePan).put("minimapOrders", minimapOrders)
                    .put("tooltips", tooltips).put("confirmBuild", confirmBuild)
                    .put("placementButtonsFollow", placementButtonsFollow)
                    .put("placementScroll", placementScroll)
                    .put("originalLarvae", originalLarvae)
                    .put("singleLarvaMorph", singleLarvaMorph);
            preferences.edit().putString("touch-controls", object.toString()).apply();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Box selection applies when dragMode is 1 or the press lasted at least holdMs; with
     * Comfortable's 180, a 200 ms hold boxes and a 120 ms hold pans.
     */
    String dragGesture(long heldMs) {
        return dragMode == 1 || heldMs >= holdMs ? "box" : "pan";
    }

    /**
     * For example, speed 1.5 with reversePan gives -1.5.
     */
    float panFactor() { return panSpeed * (reversePan ? -1 : 1); }

    static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * NaN or infinity becomes 1, and anything else is limited to 0.5..2.5; for example, 3.0
     * becomes 2.5 and 0.2 becomes 0.5.
     */
    private static float finite(double input) {
        return Double.isNaN(input) || Double.isInfinite(input)
                ? 1f : (float)Math.max(0.5, Math.min(2.5, input));
    }
}
