/*
 * Turns eight player names into UTF-8 byte arrays of at most 24 bytes each. The solo method fills
 * one slot and leaves the other seven empty.
 */
package org.welvitec.androidtest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class PlayerNames96 {
  private PlayerNames96() {}

  static byte[][] encode(String[] names) {
    if (names == null || names.length != 8) throw new IllegalArgumentException("Invalid player names");
    byte[][] encoded = new byte[8][];
    for (int i = 0; i < 8; i++) {
      String name = names[i] == null ? "" : names[i];
      StringBuilder safe = new StringBuilder();
      for (int index = 0; index < name.length();) {
        int codePoint = name.codePointAt(index);
        index += Character.charCount(codePoint);
        // Drops control characters below 0x20 and DEL, while keeping every other code point whole.
        if (codePoint >= 0x20 && codePoint != 0x7f) safe.appendCodePoint(codePoint);
      }
      byte[] value = safe.toString().getBytes(StandardCharsets.UTF_8);
      // Caps the length at 24 bytes, then backs off over continuation bytes so no character is
      // split. For example, 23 ASCII letters followed by é leave a continuation byte at index 24,
      // so the length drops to 23.
      int length = Math.min(24, value.length);
      while (length > 0 && length < value.length && (value[length] & 0xc0) == 0x80) --length;
      encoded[i] = Arrays.copyOf(value, length);
    }
    return encoded;
  }

  static byte[][] solo(int player, String name) {
    if (player < 0 || player >= 8) throw new IllegalArgumentException("Invalid player slot");
    String[] names = new String[8];
    names[player] = name;
    return encode(names);
  }
}
