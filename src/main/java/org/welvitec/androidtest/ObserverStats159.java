/*
 * Parses a tab-separated, newline-delimited observer snapshot into a read-only object holding a
 * frame, a view, player rows and production rows. parse reads the two-field header, then sends
 * each later row by its tag and field count to the Player or Production constructor. Those
 * constructors range-check every field through number and pass names through clean. Any bad,
 * duplicate or orphaned row aborts the whole parse with IllegalArgumentException. Afterwards the
 * lookups and the half/supply/progress helpers format values for display.
 */
package org.welvitec.androidtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ObserverStats159 {
	/**
	 * Upper bound on production rows: 8 owners times the 333 combined id slots of the three kinds,
	 * which is 2664.
	 */
	static final int MAX_PRODUCTION = 8 * (228 + 44 + 61);
	static final int MAX_WIRE = 256 * 1024;
	final int frame;
	final int view;
	final List<Player> players;
	final List<Production> production;

	private ObserverStats159(int frame, int view, List<Player> players, List<Production> production) {
		this.frame = frame;
		this.view = view;
		this.players = Collections.unmodifiableList(players);
		this.production = Collections.unmodifiableList(production);
	}

	static ObserverStats159 parse(String wire) {
		if (wire == null || wire.length() > MAX_WIRE) throw new IllegalArgumentException("Invalid observer snapshot");
		// The -1 limit keeps trailing empty strings, so a final newline gives one empty last line
		// that the loop skips; any other empty line fails as an invalid row.
		String[] lines = wire.split("\n", -1);
		// Room for the header, up to 8 player rows, MAX_PRODUCTION production rows and one
		// trailing empty line.
		if (lines.length < 1 || lines.length > 1 + 8 + MAX_PRODUCTION + 1) throw new IllegalArgumentException("Invalid observer row count");
		String[] header = lines[0].split("\t", -1);
		if (header.length != 2) throw new IllegalArgumentException("Invalid observer header");
		int frame = number(header[0], 0, Integer.MAX_VALUE);
		int view = number(header[1], -1, 7);
		List<Player> players = new ArrayList<Player>(8);
		List<Production> production = new ArrayList<Production>();
		// Bit n is set once a player row for slot n has been parsed; slots are limited to 0..7, so
		// the shift stays within an int.
		int seen = 0;
		// Per owner: kind 1 ids at 0..227, kind 2 at 228..271, kind 3 at 272..332.
		boolean[][] productionSeen = new boolean[8][228 + 44 + 61];
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].isEmpty() && i == lines.length - 1) continue;
			String[] fields = lines[i].split("\t", -1);
			if (fields.length == 11 && fields[0].equals("R")) {
				Player player = new Player(fields);
				if ((seen & (1 << player.slot)) != 0) throw new IllegalArgumentException("Duplicate observer player");
				seen |= 1 << player.slot;
				players.add(player);
			} else if (fields.length == 10 && fields[0].equals("P")) {
				Production item = new Production(fields);
				// Flattens the per-kind id into one index, for example kind 2 with id 5 gives 228
				// + 5 = 233.
				int row = item.id + (item.kind == 1 ? 0 : item.kind == 2 ? 228 : 228 + 44);
				if (productionSeen[item.owner][row]) throw new IllegalArgumentException("Duplicate observer production");
				productionSeen[item.owner][row] = true;
				production.add(item);
			} else throw new IllegalArgumentException("Invalid observer row");
		}
		// Runs after the loop, so a production row may come before its owner's player row.
		for (Production item : production) if ((seen & (1 << item.owner)) == 0) throw new IllegalArgumentException("Production has no player");
		return new ObserverStats159(frame, view, players, production);
	}

	Player player(int slot) {
		for (Player player : players) if (player.slot == slot) return player;
		return null;
	}

	List<Production> production(int owner) {
		List<Production> result = new ArrayList<Production>();
		for (Production item : production) if (item.owner == owner) result.add(item);
		return result;
	}

	/**
	 * Formats a doubled value as its half: 17 gives "8.5" and 16 gives "8".
	 */
	static String half(int twice) {
		return Integer.toString(twice / 2) + (twice % 2 == 0 ? "" : ".5");
	}

	private static int number(String text, int min, int max) {
		// Eleven characters fits "-2147483648"; parseInt's NumberFormatException is itself an
		// IllegalArgumentException.
		if (text.isEmpty() || text.length() > 11) throw new IllegalArgumentException("Invalid observer number");
		int value = Integer.parseInt(text);
		if (value < min || value > max) throw new IllegalArgumentException("Observer number out of range");
		return value;
	}

	private static String clean(String text) {
		StringBuilder out = new StringBuilder(Math.min(128, text.length()));
		// Drops characters below 32 and DEL, and stops once 128 characters are kept.
		for (int i = 0; i < text.length() && out.length() < 128; i++) {
			char ch = text.charAt(i);
			if (ch >= 32 && ch != 0x7f) out.append(ch);
		}
		return out.toString();
	}

	static final class Player {
		final int slot;
		final int race;
		final int color;
		final int minerals;
		final int gas;
		final int supplyUsed;
		final int supplyAvailable;
		final int workers;
		final int army;
		final String name;

		/**
		 * parse has already checked that there are 11 fields and that fields[0] is "R"; any field
		 * out of range throws.
		 */
		Player(String[] fields) {
			slot = number(fields[1], 0, 7);
			race = number(fields[2], 0, 2);
			color = number(fields[3], 0, 255);
			minerals = number(fields[4], 0, Integer.MAX_VALUE);
			gas = number(fields[5], 0, Integer.MAX_VALUE);
			supplyUsed = number(fields[6], 0, Integer.MAX_VALUE);
			supplyAvailable = number(fields[7], 0, Integer.MAX_VALUE);
			workers = number(fields[8], 0, 0xffff);
			army = number(fields[9], 0, 0xffff);
			name = clean(fields[10]);
		}

		String supply() {
			return half(supplyUsed) + "/" + half(supplyAvailable);
		}
	}

	static final class Production {
		final int owner;
		final int kind;
		final int id;
		final int remaining;
		final int total;
		final int queued;
		final int active;
		final int icon;
		final int labelIndex;

		Production(String[] fields) {
			owner = number(fields[1], 0, 7);
			kind = number(fields[2], 1, 3);
			// Largest id per kind, matching the offsets parse uses for its duplicate table.
			int limit = kind == 1 ? 227 : kind == 2 ? 43 : 60;
			id = number(fields[3], 0, limit);
			remaining = number(fields[4], 0, Integer.MAX_VALUE);
			total = number(fields[5], 0, Integer.MAX_VALUE);
			queued = number(fields[6], 0, 0xffff);
			active = number(fields[7], 0, 0xffff);
			icon = number(fields[8], 0, 0xffff);
			labelIndex = number(fields[9], 0, 0xffff);
			// A row with no active item must have zero remaining and zero total, and a row with
			// neither active nor queued items is rejected.
			if ((active == 0 && (remaining != 0 || total != 0)) || active + queued == 0) throw new IllegalArgumentException("Invalid production counts");
		}

		float progress() {
			// Clamped to 0..1; remaining 30 of total 120 gives 0.75, and a total of 0 gives 0.
			return total > 0 ? Math.max(0f, Math.min(1f, 1f - (float) remaining / total)) : 0f;
		}
	}
}
