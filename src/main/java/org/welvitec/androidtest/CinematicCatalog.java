/*
 * Maps each campaign cinematic to the mission number after which it plays. Entries are looked up
 * by completed mission, turned into JSON rows, or listed as archive names with two intro files
 * added first.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Campaign cinematics and the mission each one follows. */
final class CinematicCatalog {
  static final class Entry {
    final int after;
    final String file;
    final String title;

    Entry(int after, String file, String title) {
      this.after = after;
      // Stores the path with forward slashes, so "terran1" becomes "smk/terran1.smk".
      this.file = "smk/" + file + ".smk";
      this.title = title;
    }

    /**
     * Missions numbered 300 and above count as expansion missions. The game field in row() depends
     * on this.
     */
    boolean expansion() {
      return after >= 300;
    }
  }

  static final Entry[] ALL = {
      new Entry(2, "terran1", "Wasteland Patrol"),
      new Entry(5, "terran2", "The Downing of the Norad II"),
      new Entry(9, "terran3", "Open Rebellion"),
      new Entry(12, "terran4", "The Inauguration"),
      new Entry(103, "zerg1", "The Dream"),
      new Entry(105, "zerg2", "Battle on the Amerigo"),
      new Entry(108, "zerg3", "The Warp"),
      new Entry(110, "zerg4", "The Invasion of Aiur"),
      new Entry(203, "protoss1", "The Fall of Fenix"),
      new Entry(205, "protoss2", "The Ambush"),
      new Entry(207, "protoss3", "The Return to Aiur"),
      new Entry(210, "protoss4", "The Death of the Overmind"),
      new Entry(308, "xprotoss", "Fury of the Xel'Naga"),
      new Entry(408, "xterran", "UED Victory Report"),
      new Entry(510, "xzerg", "The Ascension")
  };

  /**
   * Linear scan that returns the first entry for the mission, or null when no cinematic follows
   * it.
   */
  static Entry after(int completed_mission) {
    for (Entry entry : ALL) {
      if (entry.after == completed_mission) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Produces backslash-separated names, with the two intro cinematics first and then every
   * catalogue entry in table order.
   */
  static List<String> names() {
    final List<String> result = new ArrayList<>();
    result.add("smk\\starintr.smk");
    result.add("smk\\starxintr.smk");
    for (Entry entry : ALL) {
      result.add(entry.file.replace('/', '\\'));
    }
    return result;
  }

  /**
   * JSONException is wrapped as unchecked because these keys and string values are always valid.
   */
  static JSONObject row(Entry entry) {
    final JSONObject cinematic = new JSONObject();
    try {
      cinematic.put("cinematic", entry.file);
      cinematic.put("title", entry.title);
      cinematic.put("game", entry.expansion()
          ? "broodwar" : "starcraft");
    } catch (JSONException ex) {
      throw new IllegalStateException(ex);
    }
    return cinematic;
  }
}
