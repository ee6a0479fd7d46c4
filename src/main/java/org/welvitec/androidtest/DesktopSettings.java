/*
 * Holds the desktop control preferences and stores them as one JSON string under
 * "desktop-controls" in SharedPreferences.
 */
package org.welvitec.androidtest;

import android.content.SharedPreferences;

import org.json.JSONObject;

final class DesktopSettings {
  boolean gridHotkeys;
  boolean edgeScroll = true, wheelZoom = true, middlePan = true, arrowPan = true;
  float cameraSpeed = 1;

  /**
   * Defaults are set before parsing and again on any failure, so malformed JSON leaves all
   * defaults rather than a mix; a key missing from valid JSON takes its own default.
   */
  void load(SharedPreferences prefs) {
    gridHotkeys = false;
    edgeScroll = wheelZoom = middlePan = arrowPan = true;
    cameraSpeed = 1;
    try {
      JSONObject loaded = new JSONObject(prefs.getString("desktop-controls", "{}"));
      gridHotkeys = loaded.optBoolean("gridHotkeys", false);
      edgeScroll = loaded.optBoolean("edgeScroll", true);
      wheelZoom = loaded.optBoolean("wheelZoom", true);
      middlePan = loaded.optBoolean("middlePan", true);
      arrowPan = loaded.optBoolean("arrowPan", true);
      cameraSpeed = speed(loaded.optDouble("cameraSpeed", 1));
    } catch (Exception ignored) {
      gridHotkeys = false;
      edgeScroll = wheelZoom = middlePan = arrowPan = true;
      cameraSpeed = 1;
    }
  }

  void save(SharedPreferences prefs) {
    cameraSpeed = speed(cameraSpeed);
    try {
      JSONObject values = new JSONObject().put("version", 1).put("gridHotkeys", gridHotkeys)
          .put("edgeScroll", edgeScroll).put("wheelZoom", wheelZoom)
          .put("middlePan", middlePan).put("arrowPan", arrowPan)
          .put("cameraSpeed", cameraSpeed);
      prefs.edit().putString("desktop-controls", values.toString()).apply();
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Clamps to 0.25..2.5: 3.0 gives 2.5 and 0.1 gives 0.25, while NaN or infinity gives 1.
   */
  static float speed(double requested) {
    return Double.isNaN(requested) || Double.isInfinite(requested)
        ? 1f : (float) Math.max(0.25, Math.min(2.5, requested));
  }

  /** QWE/ASD/ZXC row-major slot; -1 when the character is not a grid key. */
  static int gridSlot(int unicode) {
    // Row-major index: q 0, w 1, e 2, a 3, on to c 8. Input is lowercased first, so 'W' gives 1.
    return "qweasdzxc".indexOf(Character.toLowerCase((char) unicode));
  }
}
