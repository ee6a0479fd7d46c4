/*
 * Keeps each player profile's campaign progress: completed missions, explicitly unlocked missions,
 * started campaigns and an unlock-all flag. The constructor reads a version 1 JSON document and
 * then calls synchronize, so the stored profiles always match the active profile names. Game
 * results arrive keyed by player id through record, recordStarted and unlockScenario, while the
 * menu queries are keyed by profile name. The STAGES table drives unlocking, completion and
 * counting. serialize writes back the same JSON shape that the constructor reads.
 */
package org.welvitec.androidtest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CampaignProgress {
  static final String KEY = "campaign-progress-v1";
  /**
   * Indexes run parallel to the rows of STAGES. Indexes 0-2 form the original group and 3-5 the
   * expansion group; previousCampaign, incompletePreviousCampaign and missionUnlocked (index 5)
   * depend on this order.
   */
  static final String[] CAMPAIGNS = {
      "terran", "zerg", "protoss", "expprotoss", "expterran", "expzerg"
  };
  /**
   * Each row lists one campaign's stages in order. A cell with '|' lists alternative variants that
   * share one stage index, so expterran05a and expterran05b are both stage 4. The last cell of a
   * row decides whether the campaign is complete.
   */
  private static final String[][] STAGES = {
      {
          "terran01", "terran02", "terran03", "terran04", "terran05", "terran06",
          "terran08", "terran09", "terran11", "terran12"
      },
      {
          "zerg01", "zerg02", "zerg03", "zerg04", "zerg05", "zerg06",
          "zerg07", "zerg08", "zerg09", "zerg10"
      },
      {
          "protoss01", "protoss02", "protoss03", "protoss04", "protoss05",
          "protoss06", "protoss07", "protoss08", "protoss09", "protoss10"
      },
      {
          "expprotoss01", "expprotoss02", "expprotoss03", "expprotoss04",
          "expprotoss05", "expprotoss06", "expprotoss07", "expprotoss08"
      },
      {
          "expterran01", "expterran02", "expterran03", "expterran04",
          "expterran05a|expterran05b", "expterran06", "expterran07", "expterran08"
      },
      {
          "expzerg01", "expzerg02", "expzerg03",
          "expzerg04a|expzerg04b|expzerg04c|expzerg04d|expzerg04e|expzerg04f",
          "expzerg05", "expzerg06", "expzerg07", "expzerg08", "expzerg09", "expzerg10"
      }
  };

  /**
   * Keyed by profile name in insertion order, which serialize preserves.
   */
  private final LinkedHashMap<String, Entry> players = new LinkedHashMap<>();
  /**
   * synchronize adds names here lowercased, and savedOwner looks them up lowercased.
   */
  private final HashSet<String> retiredNames = new HashSet<>();

  /**
   * A parse error or a version other than 1 stops loading wherever it happens, but synchronize
   * still runs afterwards, so every active name ends up with an entry.
   */
  CampaignProgress(String text, List<String> activeNames) {
    try {
      JSONObject document = new JSONObject(text);
      if (document.optInt("version") == 1) {
        JSONArray profiles = document.optJSONArray("players");
        HashSet<String> ids = new HashSet<>();
        if (profiles != null) {
          // At most the first 32 profile objects are read; items that are not objects are skipped.
          for (int index = 0; index < Math.min(32, profiles.length()); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile == null) {
              continue;
            }
            String name = profile.optString("name");
            String id = profile.optString("id");
            // A profile is kept only with a non-empty name and a 36-character id of lowercase hex
            // digits and dashes. ids.add comes last, so only an otherwise valid profile claims its
            // id, and a later duplicate id is dropped.
            if (!name.isEmpty() && id.matches("[0-9a-f-]{36}") && ids.add(id)) {
              Entry entry = new Entry(id);
              JSONArray completed = profile.optJSONArray("completed");
              if (completed != null) {
                for (int stage = 0; stage < completed.length(); stage++) {
                  String stageName = completed.optString(stage);
                  // Unsupported stage names are silently dropped rather than failing the load.
                  if (CampaignCatalog.supported(stageName)) {
                    entry.completed.add(stageName);
                  }
                }
              }
              entry.unlockAll = profile.optBoolean("unlockAll", false);
              JSONArray unlocked = profile.optJSONArray("unlocked");
              if (unlocked != null) {
                for (int stage = 0; stage < unlocked.length(); stage++) {
                  String stageName = unlocked.optString(stage);
                  if (CampaignCatalog.supported(stageName)) {
                    entry.unlocked.add(stageName);
                  }
                }
              }
              JSONArray started = profile.optJSONArray("startedCampaigns");
              if (started != null) {
                for (int campaign = 0; campaign < started.length(); campaign++) {
                  String key = started.optString(campaign);
                  if (campaignIndex(key) >= 0) {
                    entry.startedCampaigns.add(key);
                  }
                }
              }
              // A later profile with the same name replaces the earlier one, but the earlier id
              // stays claimed in ids.
              players.put(name, entry);
            }
          }
        }
        JSONArray retired = document.optJSONArray("retiredNames");
        if (retired != null) {
          for (int index = 0; index < retired.length(); index++) {
            retiredNames.add(retired.optString(index));
          }
        }
      }
    } catch (Exception ignored) {
    }
    synchronize(activeNames);
  }

  /**
   * Name matching here is case-sensitive. A stored name missing from activeNames is removed and
   * its lowercased form is remembered as retired. Each new non-empty name gets a fresh random
   * UUID; a returning name gets a new id and stays in retiredNames.
   */
  void synchronize(List<String> activeNames) {
    Iterator<Map.Entry<String, Entry>> iterator = players.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Entry> entry = iterator.next();
      if (!activeNames.contains(entry.getKey())) {
        retiredNames.add(entry.getKey().toLowerCase(Locale.ROOT));
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map.
        iterator.remove();
      }
    }
    for (String name : activeNames) {
      if (!name.isEmpty() && !players.containsKey(name)) {
        players.put(name, new Entry(UUID.randomUUID().toString()));
      }
    }
  }

  String playerId(String name) {
    Entry entry = players.get(name);
    return entry == null ? "" : entry.id;
  }

  /**
   * Linear scan over entries; returns an empty string when no entry has that id.
   */
  String playerName(String playerId) {
    for (Map.Entry<String, Entry> item : players.entrySet()) {
      if (item.getValue().id.equals(playerId)) return item.getKey();
    }
    return "";
  }

  /**
   * Returns null when no entry has the id; callers then report false.
   */
  private Entry find(String playerId) {
    for (Entry entry : players.values()) {
      if (entry.id.equals(playerId)) return entry;
    }
    return null;
  }

  /**
   * An explicit campaignProfile id is returned only if a current entry owns it. Otherwise the
   * configuration's profile name is matched case-insensitively and mapped to that entry's id,
   * unless the name is retired. For example, "ALICE" resolves to the id of entry "alice", but not
   * once "alice" has been retired.
   */
  String savedOwner(JSONObject configuration) {
    if (configuration.has("campaignProfile")) {
      String owner = configuration.optString("campaignProfile");
      return find(owner) == null ? "" : owner;
    }
    String name = configuration.optString("profile");
    if (retiredNames.contains(name.toLowerCase(Locale.ROOT))) return "";
    for (String active : players.keySet()) {
      if (active.equalsIgnoreCase(name)) return playerId(active);
    }
    return "";
  }

  /**
   * Exact scenario match, so each variant is tracked separately.
   */
  boolean completed(String profileName, String stageName) {
    Entry entry = players.get(profileName);
    return entry != null && entry.completed.contains(stageName);
  }

  private static int campaignIndex(String key) {
    for (int index = 0; index < CAMPAIGNS.length; index++) {
      if (CAMPAIGNS[index].equals(key)) return index;
    }
    return -1;
  }

  /**
   * terrantutorial and expbonus are not in STAGES but belong to terran and expzerg. Any other
   * scenario maps to the first campaign containing it, so expzerg04c gives expzerg; an unknown
   * scenario gives "".
   */
  static String campaignKey(String scenario) {
    if ("terrantutorial".equals(scenario)) return "terran";
    if ("expbonus".equals(scenario)) return "expzerg";
    for (int campaign = 0; campaign < STAGES.length; campaign++) {
      if (stage(campaign, scenario) >= 0) return CAMPAIGNS[campaign];
    }
    return "";
  }

  /**
   * Splitting on '|' lets every variant report its cell's index, so expzerg04c gives 3 in campaign
   * 5.
   */
  private static int stage(int campaign, String scenario) {
    for (int stage = 0; stage < STAGES[campaign].length; stage++) {
      for (String variant : STAGES[campaign][stage].split("\\|")) {
        if (variant.equals(scenario)) return stage;
      }
    }
    return -1;
  }

  /**
   * Returns true when the candidate is the completed mission itself, when expbonus follows active
   * expzerg09, or when both are variants of the same stage. For example, completed expterran05a
   * and candidate expterran05b are both at stage 4, so the result is true.
   */
  static boolean nextVariant(String active, String completed, String candidate) {
    if (candidate.equals(completed)) return true;
    if (active.equals("expzerg09") && candidate.equals("expbonus")) return true;
    int campaign = campaignIndex(campaignKey(completed));
    return campaign >= 0 && stage(campaign, completed) >= 0
        && stage(campaign, candidate) == stage(campaign, completed);
  }

  /**
   * Returns "" for the first campaign of each group (index 0 or 3) and for unknown keys; expterran
   * gives expprotoss.
   */
  static String previousCampaign(String key) {
    int index = campaignIndex(key);
    return index <= 0 || index == 3 ? "" : CAMPAIGNS[index - 1];
  }

  static String campaignTitle(String key) {
    if ("terran".equals(key)) return "Terran";
    if ("zerg".equals(key)) return "Zerg";
    if ("protoss".equals(key)) return "Protoss";
    if ("expprotoss".equals(key)) return "Brood War Protoss";
    if ("expterran".equals(key)) return "Brood War Terran";
    return "expzerg".equals(key) ? "Brood War Zerg" : "";
  }

  boolean unlockAll(String profileName) {
    Entry entry = players.get(profileName);
    return entry != null && entry.unlockAll;
  }

  /**
   * Returns true only when the flag actually changed.
   */
  boolean setUnlockAll(String profileName, boolean value) {
    Entry entry = players.get(profileName);
    if (entry == null || entry.unlockAll == value) return false;
    entry.unlockAll = value;
    return true;
  }

  /**
   * Stage 0 is always open. A completed stage s opens stage s+1, while an unlocked stage s opens
   * only s. For example, completed terran01 and terran02 (stages 0 and 1) give highest 2, so
   * terran03 is open and terran04 is not. expbonus and expzerg04b-f never open through
   * progression; they open only if completed, explicitly unlocked or covered by unlockAll.
   */
  boolean missionUnlocked(String profileName, String scenario) {
    Entry entry = players.get(profileName);
    if (entry == null || !CampaignCatalog.supported(scenario)) return false;
    if (entry.unlockAll || entry.completed.contains(scenario)
        || entry.unlocked.contains(scenario)) return true;
    if ("terrantutorial".equals(scenario)) return true;
    if ("expbonus".equals(scenario) || scenario.matches("expzerg04[b-f]")) return false;
    int campaign = campaignIndex(campaignKey(scenario));
    if (campaign < 0) return false;
    int requested = stage(campaign, scenario);
    // highest holds the highest open stage index for this campaign only; missions from other
    // campaigns return -1 and are ignored.
    int highest = 0;
    for (String completed : entry.completed) {
      int completedStage = stage(campaign, completed);
      if (completedStage >= 0) highest = Math.max(highest, completedStage + 1);
    }
    for (String unlocked : entry.unlocked) {
      int unlockedStage = stage(campaign, unlocked);
      if (unlockedStage >= 0) highest = Math.max(highest, unlockedStage);
    }
    // a completed bonus mission opens the Brood War Zerg campaign up to its last stage
    int available = campaign == 5 && entry.completed.contains("expbonus") ? 9 : highest;
    return requested >= 0 && requested <= available;
  }

  /**
   * Only the exact string of the last cell counts, for example terran12 for terran.
   */
  boolean campaignComplete(String profileName, String key) {
    Entry entry = players.get(profileName);
    int campaign = campaignIndex(key);
    return entry != null && campaign >= 0
        && entry.completed.contains(STAGES[campaign][STAGES[campaign].length - 1]);
  }

  /**
   * A campaign also counts as started if any of its missions is completed.
   */
  boolean campaignStarted(String profileName, String key) {
    Entry entry = players.get(profileName);
    if (entry == null || campaignIndex(key) < 0) return false;
    if (entry.startedCampaigns.contains(key)) return true;
    for (String completed : entry.completed) {
      if (campaignKey(completed).equals(key)) return true;
    }
    return false;
  }

  /**
   * Marks the scenario's campaign started only for a won, non-command, non-observer game of a
   * supported scenario. Returns true only when the campaign is newly added.
   */
  boolean recordStarted(String playerId, String scenario, boolean won,
                        boolean command, boolean observer) {
    if (!won || command || observer || !CampaignCatalog.supported(scenario)) return false;
    Entry entry = find(playerId);
    String campaign = campaignKey(scenario);
    return entry != null && !campaign.isEmpty() && entry.startedCampaigns.add(campaign);
  }

  /**
   * Scans from the start of the key's group up to the key and returns the first campaign that is
   * not complete. With terran complete and zerg not, protoss gives zerg; expansion campaigns never
   * check the original group.
   */
  String incompletePreviousCampaign(String profileName, String key) {
    int campaign = campaignIndex(key);
    if (campaign < 0) return "";
    int first = campaign < 3 ? 0 : 3;
    for (int index = first; index < campaign; index++) {
      if (!campaignComplete(profileName, CAMPAIGNS[index])) return CAMPAIGNS[index];
    }
    return "";
  }

  /**
   * Unlike incompletePreviousCampaign, this checks only the immediate predecessor.
   */
  boolean previousCampaignUnfinished(String profileName, String campaignKey) {
    String previous = previousCampaign(campaignKey);
    return !previous.isEmpty() && !campaignComplete(profileName, previous);
  }

  /**
   * True only when the scenario is supported and newly added for an existing player.
   */
  boolean unlockScenario(String playerId, String scenario) {
    Entry entry = find(playerId);
    return entry != null && CampaignCatalog.supported(scenario) && entry.unlocked.add(scenario);
  }

  /**
   * expzerg04a stands for the whole fourth expansion Zerg stage, so completing any variant a
   * through f counts.
   */
  boolean completedStage(String profileName, String scenario) {
    if (!"expzerg04a".equals(scenario)) return completed(profileName, scenario);
    for (char variant = 'a'; variant <= 'f'; variant++) {
      if (completed(profileName, "expzerg04" + variant)) return true;
    }
    return false;
  }

  /**
   * For expzerg04a, returns the last matching completed variant in insertion order, then lets the
   * last unlocked variant replace it. The scenario is returned unchanged if there is no entry, if
   * unlockAll is set, or if no variant matches.
   */
  String missionVariant(String profileName, String scenario) {
    if (!"expzerg04a".equals(scenario)) return scenario;
    Entry entry = players.get(profileName);
    if (entry == null || entry.unlockAll) return scenario;
    String variant = scenario;
    for (String completed : entry.completed) {
      if (completed.matches("expzerg04[a-f]")) variant = completed;
    }
    // an unlocked variant takes precedence over a completed one
    for (String unlocked : entry.unlocked) {
      if (unlocked.matches("expzerg04[a-f]")) variant = unlocked;
    }
    return variant;
  }

  boolean record(String playerId, String scenario, int winner,
                 boolean won, boolean command, boolean observer) {
    // only a result of 1 with the expected flags counts as a completion
    if (winner != 1 || !won || command || observer
        || !CampaignCatalog.supported(scenario)) {
      return false;
    }
    // add returns false for a mission already completed, so only a new completion reports true.
    Entry entry = find(playerId);
    return entry != null && entry.completed.add(scenario);
  }

  /**
   * Counts stage cells, so variants count once; expterran gives 8, and unknown keys give 0.
   */
  static int stageCount195(String key) {
    int campaign = campaignIndex(key);
    return campaign < 0 ? 0 : STAGES[campaign].length;
  }

  /**
   * Counts stage cells with at least one completed variant; the break stops two variants of one
   * stage from both counting.
   */
  int completedStageCount195(String profileName, String key) {
    Entry entry = players.get(profileName);
    int campaignIndex = campaignIndex(key);
    if (entry == null || campaignIndex < 0) return 0;
    int completed = 0;
    for (String stage : STAGES[campaignIndex]) {
      for (String variant : stage.split("\\|")) {
        if (entry.completed.contains(variant)) {
          completed++;
          break;
        }
      }
    }
    return completed;
  }

  /**
   * Writes version 1 with the fields the constructor reads. retiredNames comes from a HashSet, so
   * its array order is unspecified. JSONException is rethrown unchecked.
   */
  String serialize() {
    try {
      JSONArray players = new JSONArray();
      for (Map.Entry<String, Entry> item : this.players.entrySet()) {
        Entry entry = item.getValue();
        players.put(new JSONObject()
            .put("name", item.getKey())
            .put("id", entry.id)
            .put("completed", new JSONArray(entry.completed))
            .put("unlocked", new JSONArray(entry.unlocked))
            .put("unlockAll", entry.unlockAll)
            .put("startedCampaigns", new JSONArray(entry.startedCampaigns)));
      }
      return new JSONObject()
          .put("version", 1)
          .put("players", players)
          .put("retiredNames", new JSONArray(retiredNames))
          .toString();
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * The id never changes after creation. The insertion-ordered sets reject duplicates, so their
   * add results report newly recorded progress, and missionVariant's last-match-wins scan follows
   * the order in which items were added.
   */
  private static final class Entry {
    final String id;
    final LinkedHashSet<String> completed = new LinkedHashSet<>();
    final LinkedHashSet<String> unlocked = new LinkedHashSet<>();
    final LinkedHashSet<String> startedCampaigns = new LinkedHashSet<>();
    boolean unlockAll;

    Entry(String id) {
      this.id = id;
    }
  }
}
