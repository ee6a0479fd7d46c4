/*
 * Tracks which keys and mouse buttons are held, and maps Android key codes to HID scan codes,
 * Windows virtual-key codes and characters. key and updateButtons change the held state and report
 * what changed. shift, ctrl, cameraX and cameraY read that state, while releaseKeys and
 * releaseButtons empty it and return what was held. The static source tests decide whether an
 * event counts as keyboard or mouse input rather than game controller input.
 */
package org.welvitec.androidtest;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Desktop keyboard and mouse mappings and held key/button state.
 */
final class DesktopControls {
  /**
   * Mask of MotionEvent's primary (1), secondary (2) and tertiary (4) buttons; other button bits
   * are ignored.
   */
  static final int BUTTONS = 7;
  private final HashSet<Integer> heldKeys = new HashSet<>();
  /**
   * Current button mask, written by updateButtons and releaseButtons.
   */
  int buttons;

  /**
   * Returns true only for a real change: a first press of a code not yet held, or a release of a
   * held code. Auto-repeat (repeat > 0) and a second down for a held code return false and change
   * nothing.
   */
  boolean key(int code, boolean down, int repeat) {
    return down ? repeat == 0 && heldKeys.add(code) : heldKeys.remove(code);
  }

  boolean held(int code) { return heldKeys.contains(code); }
  boolean shift() { return held(KeyEvent.KEYCODE_SHIFT_LEFT) || held(KeyEvent.KEYCODE_SHIFT_RIGHT); }
  boolean ctrl() { return held(KeyEvent.KEYCODE_CTRL_LEFT) || held(KeyEvent.KEYCODE_CTRL_RIGHT); }
  /**
   * Gives -1, 0 or 1; holding left and right together cancels to 0.
   */
  int cameraX() {
    return (held(KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : 0) - (held(KeyEvent.KEYCODE_DPAD_LEFT) ? 1 : 0);
  }
  int cameraY() {
    return (held(KeyEvent.KEYCODE_DPAD_DOWN) ? 1 : 0) - (held(KeyEvent.KEYCODE_DPAD_UP) ? 1 : 0);
  }

  /**
   * Sorting makes the order independent of HashSet iteration. The set is then cleared, so later
   * key-up calls for these codes return false.
   */
  int[] releaseKeys() {
    int[] out = new int[heldKeys.size()];
    int index = 0;
    for (int code : heldKeys) out[index++] = code;
    Arrays.sort(out);
    heldKeys.clear();
    return out;
  }

  int updateButtons(int action, int state, int changed) {
    int before = buttons;
    state &= BUTTONS;
    switch (action) {
      // A down with no button bits keeps the buttons already held, or falls back to primary (1),
      // so a touch-style down still reads as a press.
      case MotionEvent.ACTION_DOWN: buttons = state != 0 ? state : (before != 0 ? before : 1); break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE: buttons = state; break;
      case MotionEvent.ACTION_CANCEL: buttons = 0; break;
      case MotionEvent.ACTION_HOVER_MOVE:
      case MotionEvent.ACTION_HOVER_ENTER: buttons = state; break;
      // & binds before |, so this is (changed & 7) | state. Example: before 1, changed 2, state 1
      // gives 3, and the return is 3 ^ 1 = 2.
      case MotionEvent.ACTION_BUTTON_PRESS: buttons = changed & BUTTONS | state; break;
      // Example: state 3 and changed 2 give 3 & ~2 = 1.
      case MotionEvent.ACTION_BUTTON_RELEASE: buttons = state & ~(changed & BUTTONS); break;
      // Other actions leave the mask as it is, so the return is 0.
      default: break;
    }
    // The bits that flipped; each set bit is a button pressed or released by this event.
    return buttons ^ before;
  }

  int releaseButtons() {
    int before = buttons;
    buttons = 0;
    return before;
  }

  static boolean cameraKey(int code) {
    return code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
        || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
  }

  /** A Bluetooth/USB game pad may share Android's apparently keyboard device class. */
  private static boolean controllerSource(int sources) {
    // Both constants also carry a class bit, so the whole mask must match, not just one shared
    // bit.
    return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
        || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
  }

  /** Whether the event comes from a keyboard rather than a game controller or mouse. */
  static boolean keyboard(KeyEvent event) {
    // Controller and mouse sources are ruled out first, whatever the device's keyboard type.
    if (controllerSource(event.getSource()) || mouseSource(event.getSource())) return false;
    InputDevice device = event.getDevice();
    // On a device that also reports controller sources, D-pad and gamepad-button codes count as
    // controller input even if the event's source looks like a keyboard.
    if (device != null && controllerSource(device.getSources())
        && (cameraKey(event.getKeyCode()) || KeyEvent.isGamepadButton(event.getKeyCode()))) {
      return false;
    }
    // && binds before ||, so a source of 0 counts only when the device is an alphabetic keyboard.
    return keyboardSource(event.getSource()) || event.getSource() == 0 && device != null
        && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
  }

  static boolean keyboardSource(int source) {
    // SOURCE_KEYBOARD combines the keyboard bit with the button class bit; require both.
    return (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
        && !controllerSource(source) && !mouseSource(source);
  }
  static boolean mouseSource(int source) {
    return (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
  }
  /**
   * True for a Back key from a mouse source. It is also true from a device with a mouse source if
   * the event has no source or the device is not an alphabetic keyboard.
   */
  static boolean mouseBack(KeyEvent event) {
    if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
    if (mouseSource(event.getSource())) return true;
    InputDevice device = event.getDevice();
    return device != null && mouseSource(device.getSources()) && (event.getSource() == 0
        || device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC);
  }

  /**
   * Convert an Android key code to a USB HID scan code, or 0 when the key has none here.
   */
  static int scanCode(int key) {
    if (key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_Z) {
      // HID usages run from 0x04 for A to 0x1d for Z, so KEYCODE_C gives 0x06.
      return 0x04 + key - KeyEvent.KEYCODE_A;
    }
    if (key >= KeyEvent.KEYCODE_1 && key <= KeyEvent.KEYCODE_9) {
      // Keys 1 to 9 map to 0x1e to 0x26; HID places 0 after 9, at 0x27, so 0 has its own case.
      return 0x1e + key - KeyEvent.KEYCODE_1;
    }
    switch (key) {
      case KeyEvent.KEYCODE_0: return 0x27;
      case KeyEvent.KEYCODE_ENTER: return 0x28;
      case KeyEvent.KEYCODE_ESCAPE: return 0x29;
      // Android's DEL is the backspace key, HID 0x2a.
      case KeyEvent.KEYCODE_DEL: return 0x2a;
      case KeyEvent.KEYCODE_TAB: return 0x2b;
      case KeyEvent.KEYCODE_SPACE: return 0x2c;
      // HID modifier usages: left Ctrl, Shift and Alt sit at 0xe0 to 0xe2, the right ones at 0xe4
      // to 0xe6.
      case KeyEvent.KEYCODE_CTRL_LEFT: return 0xe0;
      case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xe1;
      case KeyEvent.KEYCODE_ALT_LEFT: return 0xe2;
      case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xe4;
      case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xe5;
      case KeyEvent.KEYCODE_ALT_RIGHT: return 0xe6;
      default: return 0;
    }
  }

  /** Whether the cursor id is one of the targeting cursors. */
  static boolean targetingCursor(int key) {
    return key == 1 || key == 2 || key == 4;
  }

  static boolean modifierKey(int key) {
    return key == KeyEvent.KEYCODE_CTRL_LEFT || key == KeyEvent.KEYCODE_CTRL_RIGHT
        || key == KeyEvent.KEYCODE_SHIFT_LEFT || key == KeyEvent.KEYCODE_SHIFT_RIGHT
        || key == KeyEvent.KEYCODE_ALT_LEFT || key == KeyEvent.KEYCODE_ALT_RIGHT;
  }

  /** Desktop-only character mapping; 0 when the key produces no usable character. */
  static int symbol(int code, int unicode) {
    if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
      // Letters come out lowercase whatever the Shift state or unicode value.
      return 'a' + code - KeyEvent.KEYCODE_A;
    }
    if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
      return '0' + code - KeyEvent.KEYCODE_0;
    }
    if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
      return '0' + code - KeyEvent.KEYCODE_NUMPAD_0;
    }
    switch (code) {
      case KeyEvent.KEYCODE_SPACE: return ' ';
      case KeyEvent.KEYCODE_TAB: return '\t';
      case KeyEvent.KEYCODE_ENTER:
      // Both Enter keys give carriage return; DEL gives backspace, and Escape gives 0x1b.
      case KeyEvent.KEYCODE_NUMPAD_ENTER: return '\r';
      case KeyEvent.KEYCODE_ESCAPE: return 0x1b;
      case KeyEvent.KEYCODE_DEL: return '\b';
      default:
        // Other keys fall back to the event's printable ASCII (0x20 to 0x7e), lowercased, while
        // modifiers and arrow keys give 0. Example: KEYCODE_COMMA with unicode ',' gives ','.
        return !modifierKey(code) && !cameraKey(code) && unicode >= 0x20 && unicode < 0x7f
            ? Character.toLowerCase((char) unicode) : 0;
    }
  }

  /** Convert an Android key code to a Windows virtual-key code, or -1 when unmapped. */
  static int virtualKey95(int code) {
    if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
      // Windows virtual keys use ASCII for letters and digits: KEYCODE_A gives 65 ('A') and
      // KEYCODE_0 gives 48.
      return 65 + code - KeyEvent.KEYCODE_A;
    }
    if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
      return 48 + code - KeyEvent.KEYCODE_0;
    }
    if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
      // F1 is 112, so KEYCODE_F5 gives 116.
      return 112 + code - KeyEvent.KEYCODE_F1;
    }
    if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
      // Numpad 0 is 96, so the numpad digits run from 96 to 105.
      return 96 + code - KeyEvent.KEYCODE_NUMPAD_0;
    }
    switch (code) {
      case KeyEvent.KEYCODE_PAGE_UP: return 33;
      case KeyEvent.KEYCODE_PAGE_DOWN: return 34;
      case KeyEvent.KEYCODE_NUM_LOCK: return 144;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER: return 13;
      case KeyEvent.KEYCODE_DPAD_UP: return 38;
      case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
      case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
      // Punctuation keys take the US-layout OEM virtual-key values.
      case KeyEvent.KEYCODE_COMMA: return 188;
      case KeyEvent.KEYCODE_PERIOD: return 190;
      case KeyEvent.KEYCODE_ALT_LEFT:
      case KeyEvent.KEYCODE_ALT_RIGHT: return 18;
      case KeyEvent.KEYCODE_SHIFT_LEFT:
      case KeyEvent.KEYCODE_SHIFT_RIGHT: return 16;
      case KeyEvent.KEYCODE_TAB: return 9;
      case KeyEvent.KEYCODE_SPACE: return 32;
      // DEL is backspace (8), while FORWARD_DEL is Delete (46).
      case KeyEvent.KEYCODE_DEL: return 8;
      case KeyEvent.KEYCODE_GRAVE: return 192;
      case KeyEvent.KEYCODE_MINUS: return 189;
      case KeyEvent.KEYCODE_EQUALS: return 187;
      case KeyEvent.KEYCODE_LEFT_BRACKET: return 219;
      case KeyEvent.KEYCODE_RIGHT_BRACKET: return 221;
      case KeyEvent.KEYCODE_BACKSLASH: return 220;
      case KeyEvent.KEYCODE_SEMICOLON: return 186;
      case KeyEvent.KEYCODE_APOSTROPHE: return 222;
      case KeyEvent.KEYCODE_SLASH: return 191;
      case KeyEvent.KEYCODE_ESCAPE: return 27;
      case KeyEvent.KEYCODE_FORWARD_DEL: return 46;
      case KeyEvent.KEYCODE_CTRL_LEFT:
      case KeyEvent.KEYCODE_CTRL_RIGHT: return 17;
      case KeyEvent.KEYCODE_CAPS_LOCK: return 20;
      case KeyEvent.KEYCODE_SCROLL_LOCK: return 145;
      case KeyEvent.KEYCODE_BREAK: return 19;
      case KeyEvent.KEYCODE_MOVE_HOME: return 36;
      case KeyEvent.KEYCODE_MOVE_END: return 35;
      case KeyEvent.KEYCODE_INSERT: return 45;
      case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 111;
      case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return 106;
      case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return 109;
      case KeyEvent.KEYCODE_NUMPAD_ADD: return 107;
      case KeyEvent.KEYCODE_NUMPAD_DOT: return 110;
      default: return -1;
    }
  }
}
