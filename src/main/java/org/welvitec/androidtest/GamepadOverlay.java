/*
 * Draws and drives the controller-only overlays on top of the game canvas: a growing selection box
 * while select is held, a focus rectangle that the D-pad moves among members of the current group,
 * and a radial command wheel built from the HUD's command hits. The caller feeds stick values and
 * hit lists each frame; navigate and aimWheel update state, and drawBox, drawFocus and drawWheel
 * paint it. Group members come from a tab-separated reply from NativeBridge and are matched to HUD
 * hits by unit id. The wheel keeps its slot array between frames so it can notice when its
 * commands change.
 */
package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

/** Keeps controller-only interface interactions out of the main rendering activity. */
final class GamepadOverlay {
  /**
   * Distance from the wheel center to each command face; the backing disc is 26 larger, and the
   * center is kept that far from every edge.
   */
  private static final float RADIUS = 66f;
  private static final double CIRCLE = Math.PI * 2.0;
  private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG),
      backing = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final NativeHud.Hit[] slots = new NativeHud.Hit[9], nextSlots = new NativeHud.Hit[9];
  private final int[] memberIds = new int[12];
  private final RectF[] memberBounds = new RectF[12];
  final RectF box = new RectF();
  boolean centered;
  boolean growing, wheel;
  private boolean waitForNeutral;
  /**
   * member is the focused unit id or -1; dpadX and dpadY remember the last quantized direction, so
   * holding it moves focus only once.
   */
  private int member = -1, wheelUnit, wheelCount, highlightedSlot = -1, dpadX, dpadY;

  GamepadOverlay() {
    edge.setStyle(Paint.Style.STROKE);
    edge.setStrokeWidth(2f);
    edge.setColor(0xff43ff5d);
    backing.setColor(0xe8141a20);
  }

  void reset() { growing = false; clearFocus(); closeWheel(); dpadX = dpadY = 0; }

  void clearFocus() { member = -1; }

  void selectionBounds(float x, float y, long held, float ppd, int width, int height) {
    // The radius starts growing after 200 ms of holding, at 0.16 per ms, is capped at 100 and is
    // then scaled by ppd: 450 ms gives 40 × ppd, and anything past 825 ms gives 100 × ppd.
    float radius = Math.min(100f, Math.max(0L, held - 200L) * 0.16f) * ppd;
    box.set(Math.max(0f, x - radius), Math.max(0f, y - radius),
        Math.min(width - 1, x + radius), Math.min(height - 1, y + radius));
  }

  boolean boxReady(float pointsPerDegree) {
    // The box counts as a drag selection only once both sides exceed five times pointsPerDegree.
    return box.width() > 5f * pointsPerDegree && box.height() > 5f * pointsPerDegree;
  }

  void drawBox(Canvas canvas, float pointsPerDegree) {
    if (growing && boxReady(pointsPerDegree)) canvas.drawRect(box, edge);
  }

  /**
   * Parses up to twelve lines of the form id, tab, rest, stopping at a line whose tab is missing
   * or first or whose id is not an integer. Each id's on-screen rect comes from the first HUD hit
   * with the same selectUnit, or is null if none matches.
   */
  private int members(NativeHud hud) {
    String reply = NativeBridge.text(3);
    int count = 0;
    for (int start = 0; start < reply.length() && count < memberIds.length; ++start) {
      int tab = reply.indexOf('\t', start);
      if (tab <= start) break;
      try { memberIds[count] = Integer.parseInt(reply.substring(start, tab)); }
      catch (NumberFormatException e) { break; }
      memberBounds[count] = null;
      for (NativeHud.Hit hit : hud.hits) {
        if (hit.selectUnit == memberIds[count]) { memberBounds[count] = hit.rect; break; }
      }
      ++count;
      // The loop's increment then steps past this newline to the start of the next line.
      start = reply.indexOf('\n', tab);
      if (start < 0) break;
    }
    return count;
  }

  private int indexOfMember(int count) {
    for (int i = 0; i < count; ++i) if (memberIds[i] == member) return i;
    return -1;
  }

  int focusedUnit() { return member; }

  void drawFocus(Canvas canvas, NativeHud hud) {
    if (member < 0) return;
    RectF rect = null;
    int count = 0;
    for (NativeHud.Hit hit : hud.hits) if (hit.selectUnit >= 0) {
      ++count;
      if (hit.selectUnit == member) rect = hit.rect;
    }
    // Highlights only when more than one unit is selectable and the focused one is on screen.
    if (count > 1 && rect != null) canvas.drawRect(rect, edge);
  }

  boolean navigate(NativeHud hud, float x, float y) {
    // Stick or D-pad values collapse to -1, 0 or 1 using a 0.5 threshold.
    int nextX = Math.abs(x) < .5f ? 0 : x < 0f ? -1 : 1;
    int nextY = Math.abs(y) < .5f ? 0 : y < 0f ? -1 : 1;
    if (nextX == 0 && nextY == 0) { dpadX = dpadY = 0; return false; }
    if (nextX == dpadX && nextY == dpadY) return true;  // Only newly pressed directions move.
    int count = members(hud);
    // With fewer than two members there is nothing to step between, so focus is dropped and the
    // input is not consumed.
    if (count < 2) { clearFocus(); return false; }

    dpadX = nextX;
    dpadY = nextY;
    int index = indexOfMember(count);
    if (index >= 0) {
      // Horizontal moves cycle through the member list with wraparound: index 0 moving left among
      // five members gives 4.
      if (nextX != 0) index = (index + nextX + count) % count;
      else {
        RectF current = memberBounds[index];
        float nearest = Float.MAX_VALUE;
        int candidate = -1;
        for (int i = 0; i < count; ++i) {
          RectF rect = memberBounds[i];
          if (current == null || rect == null) continue;
          // forward is positive only for members lying in the pressed vertical direction. Among
          // those more than one unit ahead, the one with the smallest horizontal offset wins; if
          // there are none, the list index steps by ±1 instead.
          float forward = (rect.centerY() - current.centerY()) * nextY;
          float offset = Math.abs(rect.centerX() - current.centerX());
          if (forward > 1f && offset < nearest) { nearest = offset; candidate = i; }
        }
        index = candidate >= 0 ? candidate : (index + nextY + count) % count;
      }
    } else index = 0;
    member = memberIds[index];
    return true;
  }

  private int wheelSlots(List<NativeHud.Hit> hits) {
    Arrays.fill(nextSlots, null);
    int count = 0;
    // Only slots 0..8 that hold a submenu hit or a hit with fields count; a later hit in the same
    // slot replaces the earlier one.
    for (NativeHud.Hit hit : hits) if (hit.slot >= 0 && hit.slot < slots.length && (hit.more || hit.fields != null)) {
      if (nextSlots[hit.slot] == null) ++count;
      nextSlots[hit.slot] = hit;
    }
    // Any change to the commands of an open wheel restarts aiming.
    if (wheel) for (int i = 0; i < slots.length; ++i) {
      NativeHud.Hit oldHit = slots[i], newHit = nextSlots[i];
      // A slot counts as unchanged if it holds the same object, or the same command per
      // sameCommand with equal fields[2] when fields exist.
      if (oldHit == newHit || (sameCommand(oldHit, newHit)
          && (oldHit.fields == null || oldHit.fields[2].equals(newHit.fields[2]))))
        continue;
      nextPage();
      break;
    }
    System.arraycopy(nextSlots, 0, slots, 0, slots.length);
    wheelCount = count;
    return count;
  }

  void openWheel(List<NativeHud.Hit> hits, int unit, float x, float y) {
    if (wheelSlots(hits) == 0) return;
    wheel = true;
    wheelUnit = unit;
    clearFocus();
    nextPage();
    // nextPage above always arms the wait, and it stays armed only if the stick is already off
    // center, so the player must return to neutral before the opening direction can pick a
    // command.
    waitForNeutral = Math.hypot(x, y) >= .12d;
  }

  void closeWheel() { wheel = false; wheelCount = 0; highlightedSlot = -1; Arrays.fill(slots, null); }

  void nextPage() { highlightedSlot = -1; waitForNeutral = true; }

  boolean sameSelection(int unit) {
    // A change of selected unit closes the wheel, so it never shows another unit's commands.
    if (wheel && wheelUnit != unit) closeWheel();
    return wheel;
  }

  NativeHud.Hit highlighted() { return highlightedSlot < 0 ? null : slots[highlightedSlot]; }

  /** Whether two hits in the same slot stand for the same command. */
  static boolean sameCommand(NativeHud.Hit oldHit, NativeHud.Hit newHit) {
    if (oldHit == null || newHit == null || oldHit.slot != newHit.slot) return false;
    // Submenu and localCancel191 hits match only their own kind; other hits need at least 18
    // fields and match on fields 16 and 17.
    if (oldHit.more || newHit.more) return oldHit.more && newHit.more;
    if (oldHit.localCancel191 || newHit.localCancel191)
      return oldHit.localCancel191 && newHit.localCancel191;
    return oldHit.fields != null && newHit.fields != null
        && oldHit.fields.length >= 18 && newHit.fields.length >= 18
        && oldHit.fields[16].equals(newHit.fields[16])
        && oldHit.fields[17].equals(newHit.fields[17]);
  }

  void aimWheel(float x, float y) {
    if (wheelCount == 0) return;
    double distance = Math.hypot(x, y);
    // Inside 0.12 the stick counts as neutral, which releases the wait but keeps the current
    // highlight.
    if (distance < .12d) { waitForNeutral = false; return; }
    if (waitForNeutral) return;

    // Angle zero points up; positions count clockwise over the occupied slots.
    int slot = Math.floorMod(
        (int) Math.round(Math.atan2(x, -y) * wheelCount / CIRCLE), wheelCount);
    // The rounded sector counts occupied slots, not slot numbers. With four commands, pushing
    // right gives atan2(1, 0) = π/2, which is sector 1, so the second occupied slot in slot order
    // lights up; pushing left gives -1, which wraps to 3.
    for (NativeHud.Hit hit : slots) if (hit != null) {
      if (slot-- == 0) { highlightedSlot = hit.slot; return; }
    }
  }

  void drawWheel(Canvas canvas, NativeHud hud, float cx, float cy, int width, int height,
      float x, float y) {
    // Slots are recomputed every frame from the HUD so the wheel follows command changes, and it
    // closes once none remain.
    int count = wheelSlots(hud.hits);
    if (count == 0) { closeWheel(); return; }
    aimWheel(x, y);
    // Clamps the center so the whole backing disc stays on screen.
    cx = Math.max(RADIUS + 26f, Math.min(width - RADIUS - 26f, cx));
    cy = Math.max(RADIUS + 26f, Math.min(height - RADIUS - 26f, cy));
    canvas.drawCircle(cx, cy, RADIUS + 26f, backing);
    int position = 0;
    for (NativeHud.Hit hit : slots) if (hit != null) {
      // Faces are placed clockwise from the top in the same occupied-slot order that aimWheel
      // counts, so the highlighted face lies in the stick's direction.
      double angle = position++ * CIRCLE / count;
      // The 18 and 17 offsets center a 36 by 34 face on its point on the circle.
      float left = cx + (float) Math.sin(angle) * RADIUS - 18f;
      float top = cy - (float) Math.cos(angle) * RADIUS - 17f;
      hud.drawCommandFace(canvas, hit, left, top);
      if (hit.slot == highlightedSlot)
        canvas.drawRect(left, top, left + 36f, top + 34f, edge);
    }
  }
}
