/*
 * Holds the process-wide HD cache profile, chosen either manually as Classic or automatically from
 * Android memory information. select records why a profile was chosen, and apply then sends the
 * matching byte limits to RemasteredArt and Hd2Movie before storing the profile. trim releases
 * art, font and movie resources on memory pressure. apply and trim both store the last event with
 * a System.nanoTime stamp, which policyDiagnostics reads back as an age in seconds.
 */
package org.welvitec.androidtest;

import android.app.ActivityManager;
import android.content.Context;

/** Applies explicit HD cache profiles and responds to Android memory pressure. */
final class GraphicsMemory133 {
  /**
   * Profile codes; any other int is treated as Classic by profileName and apply.
   */
  static final int CLASSIC = 0;
  static final int BASE = 1;
  static final int EXPANDED = 2;

  private static final long MIB = 1024L * 1024L;
  private static final long GIB = 1024L * MIB;
  private static volatile int profile = CLASSIC;
  private static long trims;
  private static long profileChanges;
  private static volatile String selection = "Not selected yet";
  private static volatile String lastEvent = "No cache release requested";
  /**
   * Zero means no event yet, and policyDiagnostics then omits the age suffix.
   */
  private static volatile long eventAt;

  static String profileName(int value) {
    return value == EXPANDED ? "Expanded" : value == BASE ? "Standard" : "Classic";
  }

  /**
   * Tests the conditions in the same order as select and returns the first one that fails, so only
   * one blocking reason is named; e.g. a low-RAM device with 4 GiB reports the low-RAM message.
   */
  static String selectionReason(boolean lowRamDevice, boolean lowMemory, long totalRam,
      long availableRam, long heapLimit) {
    if (lowRamDevice) return "Android reports a low-RAM device";
    if (lowMemory) return "Android reports low available memory";
    if (totalRam < 6L * GIB) return "Total RAM below 6 GiB";
    if (availableRam < 2L * GIB) return "Available RAM below 2 GiB";
    if (heapLimit < 256L * MIB) return "Java heap limit below 256 MiB";
    return "Expanded memory requirements met";
  }

  static String policyDiagnostics() {
    String event = lastEvent;
    long occurred = eventAt;
    // The nanosecond gap is integer-divided into whole seconds and clamped at zero, e.g. 2.7e9 ns
    // gives 2 s.
    long age = occurred == 0 ? 0 : Math.max(0, (System.nanoTime() - occurred) / 1_000_000_000L);
    return "Last automatic choice: " + selection + "\nCache release: " + event
        + (occurred == 0 ? "" : " (" + age + " s ago)");
  }

  /** Auto mode chooses Expanded only when every high-memory condition holds. */
  static int select(Context context, boolean automatic) {
    // Manual mode returns Classic without querying Android.
    if (!automatic) {
      selection = "Classic selected; HD cache limits are zero";
      return CLASSIC;
    }
    try {
      // A missing service or any RuntimeException while reading memory falls back to BASE, never
      // to Classic or Expanded.
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (manager == null) {
        selection = "Standard: Android memory information unavailable";
        return BASE;
      }
      ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      manager.getMemoryInfo(info);
      long heapLimit = Runtime.getRuntime().maxMemory();
      boolean lowRamDevice = manager.isLowRamDevice();
      // The pure overload makes the decision, and selectionReason explains it from the same inputs
      // so the text cannot disagree with the choice.
      int selected = select(true, lowRamDevice, info.lowMemory, info.totalMem, info.availMem, heapLimit);
      selection = profileName(selected) + ": "
          + selectionReason(lowRamDevice, info.lowMemory, info.totalMem, info.availMem, heapLimit)
          + "\nAt selection: total " + (info.totalMem / MIB) + " MiB; available "
          + (info.availMem / MIB) + " MiB; Java heap limit " + (heapLimit / MIB)
          + " MiB; low RAM=" + lowRamDevice + "; low memory=" + info.lowMemory;
      return selected;
    } catch (RuntimeException unavailable) {
      selection = "Standard: Android memory information unavailable";
      return BASE;
    }
  }

  static int select(boolean automatic, boolean lowRamDevice, boolean lowMemory, long totalRam,
      long availableRam, long heapLimit) {
    if (!automatic) return CLASSIC;
    // Example: 8 GiB total, 3 GiB available and a 512 MiB heap with no low flags gives EXPANDED;
    // 1.9 GiB available gives BASE.
    return !lowRamDevice && !lowMemory && totalRam >= 6L * GIB
        && availableRam >= 2L * GIB && heapLimit >= 256L * MIB ? EXPANDED : BASE;
  }

  static void apply(int value) {
    // Normalizes unknown values to CLASSIC before any limit is chosen.
    int next = value == EXPANDED ? EXPANDED : value == BASE ? BASE : CLASSIC;
    RemasteredArt.setMemoryLimit(next == CLASSIC ? 0
        : next == EXPANDED ? 96L * MIB : 48L * MIB);
    long movieBytes = next == CLASSIC ? 0 : next == EXPANDED ? 48L * MIB : 32L * MIB;
    long movieFileBytes = next == CLASSIC ? 0 : next == EXPANDED ? 96L * MIB : 64L * MIB;
    Hd2Movie.setMemoryLimits(movieBytes, movieFileBytes);
    // Classic zeroes every limit and also clears font memory, which has no limit of its own here.
    if (next == CLASSIC) RemasteredFont.clearMemory();
    // Only a real change bumps the counter and the event, but limits are re-sent on every call.
    if (profile != next) {
      profileChanges++;
      lastEvent = "Profile changed to " + profileName(next)
          + " (change " + profileChanges + ")";
      eventAt = System.nanoTime();
    }
    profile = next;
  }

  /**
   * Releases caches whatever the profile is; the limits stay as last applied.
   */
  static void trim() {
    RemasteredArt.trimMemory();
    RemasteredFont.clearMemory();
    Hd2Movie.discardResources();
    trims++;
    lastEvent = "Memory/background trim " + trims + "; active profile "
        + profileName(profile);
    eventAt = System.nanoTime();
  }

  static int currentProfile() {
    return profile;
  }
}
