/*
 * Keeps per-profile game statistics, keyed by lowercase UUID-shaped ids and stored as versioned
 * JSON. read rebuilds the structure and cross-checks every sum. begin hands out numbered sessions,
 * and finish credits a session once, using the local player's row parsed from an observer string
 * by score. Each Entry records credited session numbers as merged inclusive ranges, so no session
 * counts twice. serialize writes the same layout back, and restored/validateBackup filter or check
 * an imported bundle against the allowed owner ids.
 */
package org.welvitec.androidtest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayerStatistics195 {
	static final String KEY = "player-statistics-v1";
	static final String SAVE_KEY = "statistics195";
	/**
	 * Ceiling for every counter and session number: number() rejects values above it, and sum()
	 * and finish() refuse additions that would pass it.
	 */
	static final long MAX = 9_007_199_254_740_991L;
	/**
	 * Cap on credited ranges summed over all profiles, enforced by read and finish.
	 */
	private static final int MAX_RANGES = 8_192;
	static final int CAMPAIGN = 0;
	static final int CUSTOM = 1;
	static final int MULTIPLAYER = 2;
	/**
	 * Indices into Entry.totals. WINS, LOSSES and DRAWS are 1..3, so finish uses the local result
	 * code directly as an index into totals and into race rows.
	 */
	static final int GAMES = 0;
	static final int WINS = 1;
	static final int LOSSES = 2;
	static final int DRAWS = 3;
	static final int SECONDS = 4;
	static final int LONGEST = 5;
	static final int KILLED = 6;
	static final int LOST = 7;
	static final int RAZED = 8;
	static final int BUILDINGS_LOST = 9;
	static final int MINERALS = 10;
	static final int GAS = 11;
	static final int TOTALS = 12;

	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();

	static boolean ownerValid(String owner) {
		return owner != null && owner.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	}

	private static long number(Object value) {
		if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid statistics number");
		Number n = (Number) value;
		long result = n.longValue();
		// Rejects negatives, values over MAX and fractions: for 2.5, longValue gives 2 but
		// BigDecimal "2.5" differs from 2, so it throws.
		if (result < 0 || result > MAX || new BigDecimal(n.toString()).compareTo(BigDecimal.valueOf(result)) != 0) throw new IllegalArgumentException("Invalid statistics number");
		return result;
	}

	private static long[] values(JSONArray source, int length) throws JSONException {
		if (source.length() != length) throw new IllegalArgumentException("Invalid statistics totals");
		long[] result = new long[length];
		for (int i = 0; i < length; i++) result[i] = number(source.get(i));
		return result;
	}

	private static long sum(long[] values, int first, int after) {
		long result = 0;
		for (int i = first; i < after; i++) {
			if (result > MAX - values[i]) throw new IllegalArgumentException("Statistics overflow");
			result += values[i];
		}
		return result;
	}

	static PlayerStatistics195 read(String wire) throws JSONException {
		PlayerStatistics195 result = new PlayerStatistics195();
		if (wire == null || wire.isEmpty()) return result;
		JSONObject root = new JSONObject(wire);
		if (number(root.get("version")) != 1) throw new IllegalArgumentException("Unsupported player statistics");
		JSONArray players = root.getJSONArray("players");
		if (players.length() > 32) throw new IllegalArgumentException("Too many statistics profiles");
		for (int p = 0; p < players.length(); p++) {
			JSONObject source = players.getJSONObject(p);
			String owner = source.getString("id");
			if (!ownerValid(owner) || result.entries.containsKey(owner)) throw new IllegalArgumentException("Invalid statistics Player ID");
			Entry entry = new Entry();
			entry.next = number(source.get("next"));
			long[] totals = values(source.getJSONArray("totals"), TOTALS);
			System.arraycopy(totals, 0, entry.totals, 0, TOTALS);
			long[] modes = values(source.getJSONArray("modes"), 3);
			System.arraycopy(modes, 0, entry.modes, 0, 3);
			JSONArray races = source.getJSONArray("races");
			if (races.length() != 3) throw new IllegalArgumentException("Invalid statistics races");
			long raceGames = 0;
			for (int race = 0; race < 3; race++) {
				entry.races[race] = values(races.getJSONArray(race), 4);
				// A race row is games, wins, losses, draws, and its three outcomes must add up to
				// its games.
				if (sum(entry.races[race], 1, 4) != entry.races[race][GAMES]) throw new IllegalArgumentException("Invalid race results");
				raceGames += entry.races[race][GAMES];
			}
			// Wins plus losses plus draws, the three mode counts and the race games must each
			// equal GAMES. The longest game can't exceed total seconds, and GAMES can't exceed the
			// session counter next.
			if (sum(entry.totals, WINS, SECONDS) != entry.totals[GAMES] || sum(entry.modes, 0, 3) != entry.totals[GAMES] || raceGames != entry.totals[GAMES] || entry.totals[LONGEST] > entry.totals[SECONDS] || entry.totals[GAMES] > entry.next) throw new IllegalArgumentException("Inconsistent statistics totals");
			for (int outcome = WINS; outcome <= DRAWS; outcome++) if (entry.races[0][outcome] + entry.races[1][outcome] + entry.races[2][outcome] != entry.totals[outcome]) throw new IllegalArgumentException("Inconsistent race outcomes");
			// A profile with no games must have every total at zero.
			if (entry.totals[GAMES] == 0) for (long total : entry.totals) if (total != 0) throw new IllegalArgumentException("Totals without completed games");
			JSONArray credited = source.getJSONArray("credited");
			// Counts the ranges of profiles already read, so the cap covers the whole file.
			if (result.rangeCount() + credited.length() > MAX_RANGES) throw new IllegalArgumentException("Statistics ledger is full");
			long previous = 0;
			long covered = 0;
			for (int i = 0; i < credited.length(); i++) {
				long[] range = values(credited.getJSONArray(i), 2);
				long first = range[0];
				long last = range[1];
				// Ranges must ascend, start at 1 or later, end at or below next, and neither
				// overlap nor touch the previous one. This matches the merged form credit() keeps,
				// so [1,3] followed by [4,6] is rejected.
				if (first <= previous || first < 1 || last < first || last > entry.next || (previous > 0 && first == previous + 1)) throw new IllegalArgumentException("Invalid statistics ledger");
				entry.credited.put(first, last);
				covered += last - first + 1;
				previous = last;
			}
			// Each credited session adds one game, so the covered session count must equal GAMES.
			if (covered != entry.totals[GAMES]) throw new IllegalArgumentException("Statistics ledger mismatch");
			result.entries.put(owner, entry);
		}
		return result;
	}

	private int rangeCount() {
		int total = 0;
		for (Entry entry : entries.values()) total += entry.credited.size();
		return total;
	}

	/**
	 * Drops every profile whose id isn't in owners; the remaining entries keep their order.
	 */
	void retain(Set<String> owners) {
		entries.keySet().retainAll(owners);
	}

	static Set<String> owners(CampaignProgress progress, List<String> customs) {
		Set<String> result = new HashSet<String>();
		for (String custom : customs) result.add(progress.playerId(custom));
		return result;
	}

	/**
	 * An unknown owner gets a fresh empty Entry that isn't stored, so changes to it are lost.
	 */
	Entry entry(String owner) {
		Entry result = entries.get(owner);
		return result == null ? new Entry() : result;
	}

	/**
	 * Creates the profile on first use, up to 32 profiles, then reserves the next session number.
	 * Numbers start at 1 and are never handed out twice for a profile.
	 */
	Session begin(String owner, int mode) {
		if (!ownerValid(owner) || mode < 0 || mode > MULTIPLAYER) throw new IllegalArgumentException("Invalid statistics session");
		Entry entry = entries.get(owner);
		if (entry == null) {
			if (entries.size() >= 32) throw new IllegalArgumentException("Too many statistics profiles");
			entry = new Entry();
			entries.put(owner, entry);
		}
		if (entry.next >= MAX) throw new IllegalArgumentException("Statistics ledger is full");
		entry.next++;
		return new Session(owner, entry.next, mode);
	}

	/**
	 * Rebuilds a session saved under SAVE_KEY. It returns null when the session is absent,
	 * malformed, for another owner, above the profile's next, or has a mode above CUSTOM, because
	 * every exception is caught.
	 */
	Session resume(JSONObject state, String owner) {
		try {
			JSONObject source = state.optJSONObject(SAVE_KEY);
			if (source == null) return null;
			String saved = source.getString("owner");
			long number = number(source.get("number"));
			long raw = number(source.get("mode"));
			if (raw > CUSTOM) return null;
			int mode = (int) raw;
			Entry entry = entries.get(saved);
			return saved.equals(owner) && entry != null && number >= 1 && number <= entry.next && mode >= CAMPAIGN && mode <= CUSTOM ? new Session(saved, number, mode) : null;
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * floorEntry finds the range starting at or before number; the number is credited only if that
	 * range reaches it.
	 */
	private static boolean credited(Entry entry, long number) {
		Map.Entry<Long, Long> range = entry.credited.floorEntry(number);
		return range != null && range.getValue() >= number;
	}

	/**
	 * Inserts number and merges it with adjacent ranges: with [1,3] and [5,6], crediting 4 removes
	 * both and stores [1,6], while crediting 8 just adds [8,8].
	 */
	private static void credit(Entry entry, long number) {
		Map.Entry<Long, Long> previous = entry.credited.floorEntry(number);
		Map.Entry<Long, Long> next = entry.credited.ceilingEntry(number);
		long first = number;
		long last = number;
		if (previous != null && previous.getValue() == number - 1) {
			first = previous.getKey();
			entry.credited.remove(previous.getKey());
		}
		if (next != null && next.getKey() == number + 1) {
			last = next.getValue();
			entry.credited.remove(next.getKey());
		}
		entry.credited.put(first, last);
	}

	private static long wireNumber(String value) {
		// Accepts only 1 to 10 ASCII digits, so no sign, and caps the value at Integer.MAX_VALUE.
		if (value == null || !value.matches("[0-9]{1,10}")) throw new IllegalArgumentException("Invalid score value");
		long result = Long.parseLong(value);
		if (result > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid score value");
		return result;
	}

	/**
	 * The header's first field must equal local, and its second field is divided by 24 into
	 * seconds, so 2400 gives 100. Every later row needs 19 numeric fields. Exactly one row must
	 * have field 0 set to 1, and its field 1 must be 0..2. Any malformed input returns null.
	 */
	static Score score(String observer, int local) {
		if (observer == null || local < 1 || local > 3) return null;
		try {
			String[] lines = observer.split("\n", -1);
			String[] header = lines[0].split("\t", -1);
			if (header.length < 2 || wireNumber(header[0]) != local) return null;
			long seconds = wireNumber(header[1]) / 24;
			long[] observerResult = null;
			for (int i = 1; i < lines.length; i++) {
				if (lines[i].isEmpty() && i == lines.length - 1) continue;
				String[] fields = lines[i].split("\t", -1);
				if (fields.length < 19) return null;
				long[] values = new long[19];
				for (int j = 0; j < values.length; j++) values[j] = wireNumber(fields[j]);
				if (values[0] > 1 || values[16] > 7) return null;
				if (values[0] == 1) {
					if (observerResult != null || values[1] > MULTIPLAYER) return null;
					observerResult = values;
				}
			}
			return observerResult == null ? null : new Score(seconds, observerResult);
		} catch (RuntimeException ignore) {
			return null;
		}
	}

	boolean finish(Session session, int local, String observer) {
		if (session == null) return false;
		Entry entry = entries.get(session.owner);
		// Rejects unknown owners, out-of-range numbers or modes, and sessions already credited, so
		// finishing a session again changes nothing.
		if (entry == null || session.number < 1 || session.number > entry.next || session.mode < CAMPAIGN || session.mode > MULTIPLAYER || credited(entry, session.number)) return false;
		Score stats = score(observer, local);
		if (stats == null) return false;
		long[] delta = new long[TOTALS];
		delta[GAMES] = 1;
		// local is 1..3, so this adds one to WINS, LOSSES or DRAWS.
		delta[local] = 1;
		delta[SECONDS] = stats.seconds;
		// Fields 8, 9, 10, 11, 5 and 6 of the local row feed killed, lost, razed, buildings lost,
		// minerals and gas.
		delta[KILLED] = stats.row[8];
		delta[LOST] = stats.row[9];
		delta[RAZED] = stats.row[10];
		delta[BUILDINGS_LOST] = stats.row[11];
		delta[MINERALS] = stats.row[5];
		delta[GAS] = stats.row[6];
		// All checks run before any change, so a refusal leaves the entry untouched.
		for (int i = 0; i < TOTALS; i++) if (entry.totals[i] > MAX - delta[i]) return false;
		Map.Entry<Long, Long> neighbor = entry.credited.floorEntry(session.number);
		Map.Entry<Long, Long> ahead = entry.credited.ceilingEntry(session.number);
		// When the ledger is full, the session is accepted only if credit() will merge it into an
		// adjacent range instead of adding a new one.
		if (rangeCount() >= MAX_RANGES && (neighbor == null || neighbor.getValue() != session.number - 1) && (ahead == null || ahead.getKey() != session.number + 1)) return false;
		for (int i = 0; i < TOTALS; i++) entry.totals[i] += delta[i];
		entry.totals[LONGEST] = Math.max(entry.totals[LONGEST], stats.seconds);
		entry.modes[session.mode]++;
		// Field 1 of the local row is the race index, already limited to 0..2 by score.
		entry.races[(int) stats.row[1]][GAMES]++;
		entry.races[(int) stats.row[1]][local]++;
		credit(entry, session.number);
		return true;
	}

	/**
	 * Writes the layout read() expects: version 1, then for each profile its id, next, totals,
	 * modes, races and credited ranges as ascending first/last pairs.
	 */
	String serialize() throws JSONException {
		JSONArray players = new JSONArray();
		for (Map.Entry<String, Entry> item : entries.entrySet()) {
			Entry entry = item.getValue();
			JSONArray races = new JSONArray();
			JSONArray credited = new JSONArray();
			for (long[] race : entry.races) races.put(array(race));
			for (Map.Entry<Long, Long> range : entry.credited.entrySet()) credited.put(new JSONArray().put(range.getKey()).put(range.getValue()));
			players.put(new JSONObject().put("id", item.getKey())
				.put("next", entry.next)
				.put("totals", array(entry.totals))
				.put("modes", array(entry.modes))
				.put("races", races)
				.put("credited", credited));
		}
		return new JSONObject().put("version", 1).put("players", players).toString();
	}

	private static JSONArray array(long[] values) {
		JSONArray result = new JSONArray();
		for (long value : values) result.put(value);
		return result;
	}

	/**
	 * A backup's statistics must name only known owners and are then re-read. Without them, the
	 * current statistics are kept, minus any unknown owners.
	 */
	static String restored(JSONObject bundle, String current) throws JSONException {
		JSONArray customValues = bundle.getJSONArray("profiles");
		ArrayList<String> customs = new ArrayList<String>();
		for (int i = 0; i < customValues.length(); i++) customs.add(customValues.getString(i));
		Set<String> owners = owners(new CampaignProgress(bundle.getJSONObject("campaign").toString(), customs), customs);
		PlayerStatistics195 sanitized;
		if (bundle.has("statistics")) {
			validateBackup(bundle.getJSONObject("statistics"), owners);
			sanitized = PlayerStatistics195.read(bundle.getJSONObject("statistics").toString());
		} else {
			sanitized = PlayerStatistics195.read(current);
			sanitized.retain(owners);
		}
		return sanitized.serialize();
	}

	static void validateBackup(JSONObject statistics, Set<String> owners) throws JSONException {
		PlayerStatistics195 parsed = PlayerStatistics195.read(statistics.toString());
		// Any backup profile whose id isn't among owners aborts the restore.
		if (!owners.containsAll(parsed.entries.keySet())) throw new IllegalArgumentException("Statistics profile mismatch");
	}

	/**
	 * next is the last session number handed out; credited maps the first session number of each
	 * range to its last.
	 */
	static final class Entry {
		long next;
		final long[] totals = new long[TOTALS];
		final long[] modes = new long[3];
		final long[][] races = new long[3][4];
		final TreeMap<Long, Long> credited = new TreeMap<Long, Long>();
	}

	static final class Session {
		final String owner;
		final long number;
		final int mode;

		Session(String owner, long number, int mode) {
			this.owner = owner;
			this.number = number;
			this.mode = mode;
		}

		JSONObject json() throws JSONException {
			return new JSONObject().put("owner", owner).put("number", number).put("mode", mode);
		}
	}

	static final class Score {
		final long seconds;
		final long[] row;

		Score(long seconds, long[] row) {
			this.seconds = seconds;
			this.row = row;
		}
	}
}
