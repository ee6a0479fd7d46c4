/*
 * Holds the on-screen help texts for controller play and one helper that turns a setting into a
 * slider position.
 */
package org.welvitec.androidtest;

final class GamepadSettings {
  static final String POINTER_GUIDE = "Left stick moves the pointer; right stick moves the camera. "
      + "Hold Select / click and move the pointer to drag a selection. Touch controls remain available.";
  static final String SELECTION_GUIDE = "Hold Select to expand the selection box. Release to select. "
      + "Use the D-pad to highlight a unit in a group, then press Select to pick it.";
  static final String MENU_GUIDE = "Press the assigned Game menu button to open or close a menu. "
      + "Use Cancel / back to return to the previous screen. Hold Precision pointer for slower aiming.";
  static final String WHEEL_GUIDE = "Open the command wheel, aim with the camera stick, then press Select. "
      + "Press the cursor lock button to center the cursor or unlock it.";

  /**
   * Clamps the value to 0..1, treating NaN as 0, and maps it linearly onto min..max: 0.5 with a
   * range of 25 to 300 gives 25 + round(137.5) = 163.
   */
  static int sliderPercent(float multiplier, int min, int max) {
    float clamped = Float.isNaN(multiplier) ? 0f : Math.max(0f, Math.min(1f, multiplier));
    return min + Math.round(clamped * (max - min));
  }

  private GamepadSettings() {}
}
