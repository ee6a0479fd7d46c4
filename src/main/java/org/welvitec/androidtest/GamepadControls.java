/*
 * Holds the player's gamepad setup: which of twelve controller buttons triggers which game action,
 * plus stick options, speeds and dead zone, stored as one JSON string in SharedPreferences.
 * BUTTONS, BUTTON_LABELS and bindings are parallel arrays indexed by button position, and each
 * binding value is an action constant that also indexes ACTION_LABELS. load starts from reset and
 * then overlays stored values, save writes them back, and action maps a key code to its bound
 * action. Static helpers shape raw stick values, clamp positions, wrap group numbers and test
 * event sources.
 */
package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gamepad button bindings and stick settings for the native game view. */
final class GamepadControls {
  /**
   * Action codes run from 0 to 17 without gaps; load accepts a stored binding only if it lies in 0
   * to ACTION_LABELS.length - 1, so a new code needs a label at the same position.
   */
  static final int NONE = 0, CLICK = 1, ORDER = 2, CANCEL = 3, ATTACK = 4, STOP = 5,
      HOLD = 6, LARVAE = 7, PREVIOUS_GROUP = 8, NEXT_GROUP = 9, RECALL_GROUP = 10,
      ASSIGN_GROUP = 11, MENU = 12, ZOOM_IN = 13, ZOOM_OUT = 14, PRECISION = 15,
      COMMAND_WHEEL = 16, CENTER_LOCK = 17;
  static final int[] BUTTONS = {
      KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
      KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
      KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT,
      KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR};
  static final String[] BUTTON_LABELS = {"A / Cross", "B / Circle", "X / Square",
      "Y / Triangle", "Left shoulder", "Right shoulder", "Left trigger", "Right trigger",
      "Select / View", "Start / Menu", "Left stick press", "Right stick press"};
  static final String[] ACTION_LABELS = {"None", "Select / click", "Move / interact",
      "Cancel / back", "Attack", "Stop", "Hold position", "Select larvae",
      "Previous group", "Next group", "Recall group", "Assign group", "Game menu",
      "Zoom in", "Zoom out", "Precision pointer", "Command wheel",
      "Center cursor lock"};
  /**
   * One action code per entry of BUTTONS, at the same index.
   */
  final int[] bindings = new int[BUTTONS.length];
  /**
   * Volatile, so a write is seen by other threads without locking; the remaining settings are
   * plain fields.
   */
  volatile boolean enabled = true;
  boolean swapSticks, expandingSelection, dpadSelection;
  float pointerSpeed = 1f, cameraSpeed = 1f, deadZone = .18f;

  GamepadControls() { reset(); }

  void reset() {
    enabled = true;
    swapSticks = false;
    expandingSelection = false;
    dpadSelection = false;
    pointerSpeed = cameraSpeed = 1f;
    deadZone = .18f;
    // Defaults in BUTTONS order: A clicks, B orders, X attacks, Y and Select both cancel, left
    // shoulder gives precision, right shoulder recalls a group, triggers step through groups,
    // Start opens the menu, and the stick presses assign a group and stop.
    int[] defaults = {CLICK, ORDER, ATTACK, CANCEL, PRECISION, RECALL_GROUP,
        PREVIOUS_GROUP, NEXT_GROUP, CANCEL, MENU, ASSIGN_GROUP, STOP};
    System.arraycopy(defaults, 0, bindings, 0, bindings.length);
  }

  void load(SharedPreferences prefs) {
    reset();
    try {
      // A missing key parses as an empty object, so every opt call below returns its default.
      JSONObject o = new JSONObject(prefs.getString("gamepad-controls", "{}"));
      enabled = o.optBoolean("enabled", true);
      swapSticks = o.optBoolean("swapSticks", false);
      expandingSelection = o.optBoolean("expandingSelection", false);
      dpadSelection = o.optBoolean("dpadSelection", false);
      // Speeds outside 0.25 to 3 are clamped and NaN or infinity becomes 1; for example a stored 5
      // loads as 3.
      pointerSpeed = finite(o.optDouble("pointerSpeed", 1), .25f, 3f, 1f);
      cameraSpeed = finite(o.optDouble("cameraSpeed", 1), .25f, 3f, 1f);
      deadZone = finite(o.optDouble("deadZone", 0.18), 0.05f, 0.50f, 0.18f);
      JSONArray values = o.optJSONArray("bindings");
      if (values != null) {
        // Stored entries beyond twelve are ignored, a short array leaves the remaining buttons at
        // their defaults, and a non-numeric or out-of-range entry keeps the default for that slot
        // only.
        for (int i = 0; i < bindings.length && i < values.length(); ++i) {
          int value = values.optInt(i, bindings[i]);
          if (value >= 0 && value < ACTION_LABELS.length) bindings[i] = value;
        }
      }
    } catch (Exception ignored) {
      // Damaged preferences fall back to the defaults.
      reset();
    }
  }

  void save(SharedPreferences prefs) {
    try {
      JSONArray values = new JSONArray();
      for (int value : bindings) values.put(value);
      JSONObject o = new JSONObject().put("version", 1).put("enabled", enabled)
          .put("swapSticks", swapSticks).put("expandingSelection", expandingSelection)
          .put("dpadSelection", dpadSelection).put("pointerSpeed", pointerSpeed)
          .put("cameraSpeed", cameraSpeed).put("deadZone", deadZone).put("bindings", values);
      prefs.edit().putString("gamepad-controls", o.toString()).apply();
    } catch (Exception error) {
      // Any JSONException, for example from a NaN speed, surfaces as an unchecked exception, and
      // nothing is stored because apply runs only after the whole object is built.
      throw new IllegalStateException(error);
    }
  }

  /**
   * Linear search over the twelve buttons; a key code not in BUTTONS yields NONE.
   */
  int action(int button) {
    for (int i = 0; i < BUTTONS.length; ++i) if (BUTTONS[i] == button) return bindings[i];
    return NONE;
  }

  static boolean button(int keyCode) {
    for (int button : BUTTONS) if (button == keyCode) return true;
    return false;
  }

  /**
   * Clamps into [min, max] and uses fallback for NaN or infinity, which the clamp alone would pass
   * through or pin to a bound.
   */
  static float finite(double value, float min, float max, float fallback) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return fallback;
    return (float) Math.max(min, Math.min(max, value));
  }

  /**
   * Applies the dead zone, then a cubic response curve: t rescales the distance past the dead zone
   * to 0..1, the output is t × (0.6 t² + 0.4), and the input's sign is kept. With dead zone 0.18,
   * an input of 0.59 gives t = 0.41 / 0.82 = 0.5 and an output of 0.5 × 0.55 = 0.275, while full
   * deflection gives 1. Values past ±1 are capped, and NaN or infinity reads as 0.
   */
  static float axis(float value, float deadZone) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return 0f;
    float magnitude = Math.min(1f, Math.abs(value));
    if (magnitude <= deadZone) return 0f;
    float t = (magnitude - deadZone) / (1f - deadZone);
    return Math.copySign(t * (.6f * t * t + .4f), value);
  }

  /**
   * Uses the larger of the user dead zone and the device's reported flat region for this axis,
   * capped at 0.90 so the divisor 1 - deadZone in the static axis stays at least 0.1.
   */
  float axis(MotionEvent event, int axis) {
    float hardwareDeadZone = deadZone;
    InputDevice device = event.getDevice();
    if (device != null) {
      InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
      if (range != null) hardwareDeadZone = Math.max(hardwareDeadZone, range.getFlat());
    }
    return axis(event.getAxisValue(axis), Math.min(0.90f, hardwareDeadZone));
  }

  /**
   * Clamps a coordinate to 0..size - 1; a size below 1 pins every value to 0.
   */
  static float limit(float value, float size) {
    return Math.max(0f, Math.min(Math.max(0f, size - 1f), value));
  }

  /**
   * Wraps group numbers over 0..9 for current in that range and delta of at least -10: from 0 with
   * delta -1 it gives 9, and from 9 with delta 1 it gives 0.
   */
  static int nextGroup(int current, int delta) { return (current + delta + 10) % 10; }

  /**
   * True only if every bit of the gamepad or joystick source class is set, so a source that shares
   * just some of those bits is rejected.
   */
  static boolean source(int source) {
    return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
        || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
  }
}
