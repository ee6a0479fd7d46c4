/*
 * Gathers per-locale evidence of installed text, menus, unit and campaign speech, stories and
 * cinematics, and turns it into a capability map for every known locale. inspect drives the work:
 * it reads the base mission, story and cinematic bundles and the language tables and voice indexes
 * of the core archives, then scans each locale's overlay folder with the small probes defined
 * here. All probes share one bounded cache. Its keys combine file path, size and modification
 * time, plus device, inode and change time where available, so repeated inspections reuse earlier
 * results until a file changes. A tab-separated receipt, written by recordConvertedVoices and
 * sealed by bindConvertedVoices, lets later inspections credit converted voices to the locale they
 * came from. Every lookup goes through file, which accepts only plain relative paths to nonempty
 * regular files reached without symbolic links.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Volatile cache of cheap evidence, no-follow reads, and markers. */
final class LocaleAvailability150 {
	/**
	 * Largest clip that is ever hashed for a fingerprint; bigger clips are compared only by file
	 * identity or skipped, and bytes throws for them.
	 */
	private static final int MAX_MARKER_BYTES = 1024 * 1024;
	/**
	 * Upper bound on hash and block entries accepted from an archive header; at 16 bytes an entry
	 * it caps each table read at 8 MiB and keeps the int casts in mpqSpeech from overflowing.
	 */
	private static final int MAX_VOICE_INDEX = 512 * 1024;
	/**
	 * Receipt file name, written under mpq/ of the converted output and read back from mpq/ of the
	 * installed assets.
	 */
	static final String UNIT_VOICE_RECEIPT = "stardroid-unit-voices.tsv";

	/**
	 * Marker unit voice paths: the core archives are searched for them, the receipt stores
	 * fingerprints for them, and loose overlays are probed for them.
	 */
	private static final String[] UNIT_SPEECH = {
		"sound/terran/marine/tmawht00.wav", "sound/terran/marine/tmayes00.wav",
		"sound/terran/marine/tmapss00.wav"
	};
	/**
	 * Campaign voice paths whose presence in an overlay's campaign folders counts as proof of
	 * classic audio and mission speech.
	 */
	private static final String[] MISSION_SPEECH = {
		"campaign/terran/terran01/staredit/wav/t1b00tad.wav",
		"campaign/terran/terran01/staredit/wav/t1b01udu.wav",
		"campaign/expterran/terran01/staredit/wav/t1b00tad.wav",
		"campaign/expterran/terran01/staredit/wav/t1b01gal.wav"
	};

	/**
	 * Shared result cache for every probe in this class, guarded by synchronizing on the map
	 * itself. Keys begin with a probe name such as "text", "speech" or "base", so Boolean, String,
	 * Map and Bundle values never collide. Because the map keeps insertion order,
	 * removeEldestEntry evicts the earliest inserted entry once more than 2048 are held; a changed
	 * file gets a new key and its stale entry simply ages out.
	 */
	private static final Map<String, Object> cache =
			new LinkedHashMap<String, Object>() {
				@Override protected boolean removeEldestEntry(
						Map.Entry<String, Object> eldest) {
					return size() > 2048;
				}
			};

	// Counts other unit voice files, stopping once three are found.
	private static int otherUnitSpeech(File assets) {
		int count = 0;
		for (String marker : new String[] {
				"terran/scv/tscwht00", "terran/scv/tscyes00", "terran/ghost/tghwht00",
				"terran/vulture/tvuwht00", "terran/goliath/tgowht00",
				"terran/marine/tmawht01", "terran/marine/tmayes01",
				"terran/marine/tmapss01" }) {
			// ++count runs only when the clip is found, so the loop ends as soon as the third hit
			// is counted; speech also accepts .ogg variants and sd/ or hd2/ copies.
			if (speech(assets, "sound/" + marker + ".wav") && ++count == 3) break;
		}
		return count;
	}

	static void clearCachedEvidence() {
		// Forgets every probe result, forcing the next inspection to reread all files.
		synchronized (cache) { cache.clear(); }
	}

	// Drops only the cached audio header results.
	static void clearCachedVoiceHeaders207() {
		synchronized (cache) {
			// Audio probe keys are built by key(file, "speech") and therefore start with
			// "speech:"; all other entries stay.
			cache.keySet().removeIf(k -> k.startsWith("speech:"));
		}
	}

	/**
	 * For example, name "text" for /a/b.tbl of 4096 bytes modified at 5000 gives
	 * "text:/a/b.tbl:4096:5000". Including length and modification time means editing or replacing
	 * the file produces a new key rather than a stale hit.
	 */
	private static String key(File file, String name) {
		return name + ':' + file.getAbsolutePath() +
				':' + file.length() + ':' + file.lastModified();
	}

	/**
	 * Resolves relative under root and returns it only if it is a nonempty regular file, otherwise
	 * null. Null arguments and paths containing ':' or a NUL character are refused outright.
	 */
	static File file(File root, String relative) {
		if (root == null || relative == null || relative.indexOf(':') >= 0 ||
				relative.indexOf('\0') >= 0) return null;
		// Backslashes are treated as separators so both styles are checked the same way.
		relative = relative.replace('\\', '/');
		// The -1 limit keeps trailing empty parts, so "a/", "/a" and "a//b" all fail the
		// empty-part test, as do "." and "..". With no ".." allowed, the candidate always stays
		// under root.
		for (String part : relative.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
		}
		File candidate = new File(root, relative);
		// NOFOLLOW_LINKS makes a symbolic link at the final component fail even if it points at a
		// regular file.
		if (!Files.isRegularFile(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			return null;
		}
		File parent = candidate.getParentFile();
		// Walks from the candidate's parent up to root, refusing a symbolic link at any
		// intermediate directory; the walk ends because the candidate was built from root and no
		// part climbs upward.
		while (!root.equals(parent)) {
			if (parent == null || Files.isSymbolicLink(parent.toPath())) return null;
			parent = parent.getParentFile();
		}
		// Empty files count as absent, so callers never receive a zero-length file.
		return candidate.length() > 0 ? candidate : null;
	}

	/**
	 * Looks for the asset at the exact path, then under sd/, then under hd2/, returning the first
	 * that file accepts.
	 */
	private static File asset(File root, String relative) {
		File direct = file(root, relative); // exact path first
		if (direct != null) return direct;
		File sd = file(root, "sd/" + relative);
		return sd != null ? sd : file(root, "hd2/" + relative);
	}

	/**
	 * Throws for a missing file or one larger than maximum before opening it, so callers can treat
	 * any IOException as no evidence; the maximum is passed on to NativeData.read as well.
	 */
	private static byte[] bytes(File file, int maximum) throws IOException {
		if (file == null || file.length() > maximum) {
			throw new IOException("Missing or oversized language file");
		}
		return NativeData.read(new FileInputStream(file), maximum);
	}

	/**
	 * True when a text table holds usable strings: a JSON source must contain a FIRST_UNIT_STRING
	 * row with a nonblank value, and any other file must pass validTable. Results are cached per
	 * file key, including false after a parse failure.
	 */
	private static boolean textTable(File file) {
		if (file == null) return false;
		String cacheKey = key(file, "text");
		synchronized (cache) {
			Object cached = cache.get(cacheKey);
			if (cached != null) return (Boolean) cached;
		}
		boolean found = false;
		try {
			byte[] data = bytes(file, 4 * 1024 * 1024);
			if (file.getName().endsWith(".json")) {
				// Every U+FEFF character, such as a leading byte-order mark, is removed before
				// parsing.
				JSONArray rows = new JSONArray(new String(data, StandardCharsets.UTF_8)
						.replace("\uFEFF", ""));
				// Arrays longer than 20,000 rows are left unscanned and count as no text.
				if (rows.length() <= 20_000) {
					for (int i = 0; i < rows.length(); i++) {
						JSONObject row = rows.optJSONObject(i);
						if (row == null) continue;
						// Rows may name their key as "Key" or, failing that, "id"; the comparison
						// ignores case.
						if ("FIRST_UNIT_STRING".equalsIgnoreCase(
								row.optString("Key", row.optString("id"))) &&
								!row.optString("Value").trim().isEmpty()) {
							found = true;
							break;
						}
					}
				}
			} else {
				found = validTable(data);
			}
		} catch (Exception ignored) {}
		// Parse failures, oversized files and I/O errors all leave found false, which is cached
		// like a real answer.
		synchronized (cache) {
			cache.put(cacheKey, found);
		}
		return found;
	}

	/**
	 * Checks the compiled table layout: a little-endian 16-bit entry count, then that many 16-bit
	 * string offsets. Example: first bytes E4 00 give 228 entries, so the offset array ends at
	 * byte 458 and data must be at least that long.
	 */
	private static boolean validTable(byte[] data) {
		if (data == null || data.length < 4) return false;
		int entries = (data[0] & 255) | ((data[1] & 255) << 8);
		// Counts outside 228 to 10,000, or an offset array longer than the data, are rejected.
		if (entries < 228 || entries > 10_000 || 2 + 2 * entries > data.length) return false;
		// Five fixed rows are sampled instead of all; each offset must point past the offset
		// array, inside the data, at a nonzero first byte, so the string there is not empty.
		int[] indexes = { 0, 1, 7, 37, 64 };
		for (int row : indexes) {
			int index = 2 + 2 * row;
			int offset = (data[index] & 255) | ((data[index + 1] & 255) << 8);
			if (offset < 2 + 2 * entries || offset >= data.length ||
					data[offset] == 0) return false;
		}
		return true;
	}

	/**
	 * True when ClassicLayouts140.labels finds at least one nonblank label in the file; answers
	 * are cached per file key, and any failure counts as false.
	 */
	private static boolean menu(File file) {
		if (file == null) return false;
		String cacheKey = key(file, "menu");
		synchronized (cache) {
			Object cached = cache.get(cacheKey);
			if (cached != null) return (Boolean) cached;
		}
		boolean found = false;
		try {
			for (Map.Entry<String, String> entry :
					ClassicLayouts140.labels(bytes(file, 4 * 1024 * 1024)).entrySet()) {
				if (!entry.getValue().trim().isEmpty()) {
					found = true;
					break;
				}
			}
		} catch (Exception ignored) {}
		synchronized (cache) {
			cache.put(cacheKey, found);
		}
		return found;
	}

	/**
	 * Cached wrapper around audioHeader; the "speech" key prefix is what
	 * clearCachedVoiceHeaders207 removes. The instanceof test treats any non-Boolean entry as a
	 * miss.
	 */
	static boolean audio(File file) {
		if (file == null) return false;
		String cacheKey = key(file, "speech");
		synchronized (cache) {
			Object cached = cache.get(cacheKey);
			if (cached instanceof Boolean) return (Boolean) cached;
		}
		boolean found = audioHeader(file);
		synchronized (cache) {
			cache.put(cacheKey, found);
		}
		return found;
	}

	// Header-only probe; cost stays bounded.
	private static boolean audioHeader(File file) {
		// Files under 32 bytes cannot hold either header and are rejected before opening.
		if (file == null || file.length() < 32) return false;
		try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
			long size = stream.length();
			if (size < 32) return false;
			// At most 64 KiB is ever read; the first pass reads only 320 bytes, or the whole file
			// when it is shorter.
			int probe = (int) Math.min(size, 64 * 1024);
			int header = Math.min(probe, 320);
			byte[] data = new byte[header];
			stream.readFully(data);
			// Ogg branch: byte 26 is the page's segment count and the following bytes are lacing
			// values whose sum is the first packet's length. Example: one segment with lacing
			// value 30 gives identificationEnd 28 and payload 30, so the packet spans bytes 28 to
			// 57.
			if (data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S') {
				int segments = data[26] & 255;
				int identificationEnd = 27 + segments;
				// Byte 4 must be zero, and the page needs at least one segment whose lacing table
				// fits in the bytes read.
				if (data[4] != 0 || segments == 0 ||
						identificationEnd > data.length) return false;
				int payload = 0;
				for (int i = 27; i < identificationEnd; i++) payload += data[i] & 255;
				// The packet must be at least 30 bytes and end within the probe, start with 1 and
				// "vorbis", and have a positive byte 11. Since identificationEnd is at most 282
				// and payload at least 30, the reads up to identificationEnd + 15 always stay
				// inside data.
				if (payload < 30 || identificationEnd + payload > probe ||
						data[identificationEnd] != 1 ||
						data[identificationEnd + 1] != 'v' ||
						data[identificationEnd + 2] != 'o' ||
						data[identificationEnd + 3] != 'r' ||
						data[identificationEnd + 4] != 'b' ||
						data[identificationEnd + 5] != 'i' ||
						data[identificationEnd + 6] != 's' ||
						data[identificationEnd + 11] <= 0) return false;
				int rateOffset = identificationEnd + 12;
				// The 32-bit value at rateOffset must be nonzero.
				return NativeData.u32(data, rateOffset) > 0;
			}
			// When the fmt and data chunks lie within the first 320 bytes, the short read decides
			// the answer.
			if (waveHeader207(data, size)) return true;
			// Generic WAVE parsing may need an odd RIFF chunk beyond the 320-byte probe.
			if (header == probe || data[0] != 'R' || data[1] != 'I' ||
					data[2] != 'F' || data[3] != 'F') return false;
			// Grows the buffer to the full probe and reads the rest, keeping the bytes already
			// read.
			data = Arrays.copyOf(data, probe);
			stream.readFully(data, header, probe - header);
			return waveHeader207(data, size);
		} catch (IOException ignored) {
			return false;
		}
	}

	// Descriptive-header validation only.
	private static boolean waveHeader207(byte[] data, long fileSize) {
		// Requires "RIFF", "WAVE" and a RIFF size that fits in the file, then walks chunks from
		// offset 12 until the data chunk. The answer is true only if a usable fmt chunk came
		// earlier and the data chunk is nonempty.
		if (data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F' ||
				data[8] != 'W' || data[9] != 'A' || data[10] != 'V' || data[11] != 'E' ||
				NativeData.u32(data, 4) > fileSize - 8) return false;
		boolean format = false;
		int offset = 12;
		// Each chunk has an 8-byte header holding a four-letter id and a 32-bit size; the loop
		// stops once no full header fits in the buffer.
		while (offset + 8 <= data.length) {
			long size = NativeData.u32(data, offset + 4);
			// A chunk claiming more bytes than remain in the file ends the walk with false.
			if (size > fileSize - offset - 8) return false;
			if (data[offset] == 'f' && data[offset + 1] == 'm' &&
					data[offset + 2] == 't' && data[offset + 3] == ' ') {
				// A fmt chunk must be at least 16 bytes, and its fixed fields must lie inside the
				// buffer.
				if (size < 16 || offset + 24 > data.length) return false;
				int tag = (data[offset + 8] & 255) | ((data[offset + 9] & 255) << 8);
				int channels = (data[offset + 10] & 255) | ((data[offset + 11] & 255) << 8);
				long rate = NativeData.u32(data, offset + 12);
				int align = (data[offset + 20] & 255) | ((data[offset + 21] & 255) << 8);
				int bits = (data[offset + 22] & 255) | ((data[offset + 23] & 255) << 8);
				// For tag 0xFFFE with a full 40-byte chunk, the subformat code at offset + 32
				// replaces the tag when it is 1 or 3, the valid bit count is between 1 and bits
				// (equal to bits for 3), and the 12 bytes after it equal the fixed suffix;
				// otherwise the tag stays 0xFFFE and fails the check below.
				if (tag == 0xFFFE && size >= 40 && offset + 48 <= data.length) {
					long guidTag = NativeData.u32(data, offset + 32);
					int validBits = (data[offset + 26] & 255) |
							((data[offset + 27] & 255) << 8);
					byte[] guidSuffix = {
						0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0,
						0x38, (byte) 0x9B, 0x71
					};
					if ((guidTag == 1 || guidTag == 3) && validBits > 0 &&
							validBits <= bits &&
							(guidTag != 3 || validBits == bits) &&
							Arrays.equals(Arrays.copyOfRange(data, offset + 36,
									offset + 48), guidSuffix)) {
						tag = (int) guidTag;
					}
				}
				// Accepted combinations are tag 1 with 8, 16, 24 or 32 bits; tag 3 with 32 or 64
				// bits; tags 6 and 7 with 8 bits; tags 2 and 0x0011 with 4 bits and enough chunk
				// bytes; and tag 0x0031 with one channel and an alignment of 65. Every case also
				// needs one or two channels, a positive alignment and a rate from 1 to 192,000. A
				// later fmt chunk overwrites the result of an earlier one.
				format = ((tag == 1 && (bits == 8 || bits == 16 ||
						bits == 24 || bits == 32)) ||
						(tag == 3 && (bits == 32 || bits == 64)) ||
						((tag == 6 || tag == 7) && bits == 8) ||
						(tag == 2 && bits == 4 && size >= 22) ||
						(tag == 0x0011 && bits == 4 && size >= 20) ||
						(tag == 0x0031 && channels == 1 && align == 65 && size >= 20)) &&
						channels >= 1 && channels <= 2 && align > 0 && rate > 0 &&
						rate <= 192_000;
			} else if (data[offset] == 'd' && data[offset + 1] == 'a' &&
					data[offset + 2] == 't' && data[offset + 3] == 'a') {
				return format && size > 0;
			}
			// Stops when the chunk body would run past the buffer; audioHeader may then retry with
			// the larger probe.
			if (size > data.length - offset - 8) return false;
			// Chunk bodies are padded to an even length: a 17-byte chunk at offset 12 moves the
			// walk to 12 + 8 + 17 + 1 = 38.
			offset += 8 + (int) size + ((int) size & 1);
		}
		return false;
	}

	/**
	 * True when the clip exists as a valid .wav, or as the same path with an .ogg extension, at
	 * root, under sd/ or under hd2/, tried in that order.
	 */
	private static boolean speech(File root, String relative) {
		String variant = relative.endsWith(".wav") ?
				relative.substring(0, relative.length() - 4) + ".ogg" : relative;
		for (String prefix : new String[] { "", "sd/", "hd2/" }) {
			if (audio(file(root, prefix + relative)) ||
					audio(file(root, prefix + variant))) return true;
		}
		return false;
	}

	/**
	 * Counts story text files named est*, epilog* or finale* ending in .txt under rez, sd/rez and
	 * hd2/rez. When check is false only names ending in _hd.txt are read. A file byte-identical to
	 * the English asset of the same name is skipped, so copied English stories do not count for
	 * another locale. The same name found in two folders is counted twice.
	 */
	private static int storyFiles(File assets, File english, boolean check) {
		int count = 0;
		for (String folder : new String[] { "rez", "sd/rez", "hd2/rez" }) {
			File directory = new File(assets, folder);
			File[] children = directory.listFiles();
			if (children == null) continue;
			for (File child : children) {
				// Names are matched against the pattern first; file then rejects links, empty
				// files and anything not directly inside the folder.
				if (!child.getName().matches(
						"(?:est[a-z0-9_]+|epilog[a-z0-9_]*|finale[a-z0-9_]*)\\.txt") ||
						file(directory, child.getName()) == null) continue;
				try {
					if (!check && !child.getName().endsWith("_hd.txt")) continue;
					// Files over 256 KiB make bytes throw, and the catch below skips that file.
					byte[] bytes = bytes(child, 256 * 1024);
					if (english != null) {
						File source = asset(english, "rez/" + child.getName());
						if (source != null && Arrays.equals(bytes, bytes(source, 256 * 1024))) {
							continue;
						}
					}
					String xml = new String(bytes, StandardCharsets.UTF_8);
					// Require a page marker and some text besides closing tags.
					if (xml.contains("</PAGE>") && xml.replaceAll("</[^>]*>", "")
							.trim().length() > 0) {
						count++;
					}
				} catch (IOException ignored) {}
			}
		}
		return count;
	}

	/**
	 * Counts distinct .webm names under smk, sd/smk and hd2/smk whose first four bytes equal a
	 * fixed value; the seen set keeps a name present in several folders from being counted more
	 * than once.
	 */
	private static int movieFiles(File assets) {
		Set<String> seen = new HashSet<>();
		int count = 0;
		for (String folder : new String[] { "smk", "sd/smk", "hd2/smk" }) {
			File directory = new File(assets, folder);
			File[] children = directory.listFiles();
			if (children == null) continue;
			for (File child : children) {
				if (!child.getName().endsWith(".webm") ||
						file(directory, child.getName()) == null ||
						child.length() < 32) continue;
				try (RandomAccessFile stream = new RandomAccessFile(child, "r")) {
					// readInt reads big-endian, so the fixed value is compared with the first four
					// bytes in file order.
					if (stream.readInt() == 0x1A45DFA3 && seen.add(child.getName())) {
						count++;
					}
				} catch (IOException ignored) {}
			}
		}
		return count;
	}

	/**
	 * Finds source in root/mpq ignoring case, returning the actual child only when file accepts
	 * it; a missing or unlistable mpq folder gives null.
	 */
	private static File archive(File root, String source) {
		File directory = new File(root, "mpq");
		File[] children = directory.listFiles();
		if (children == null) return null;
		for (File child : children) {
			if (child.getName().equalsIgnoreCase(source) &&
					file(directory, child.getName()) != null) return child;
		}
		return null;
	}

	/**
	 * Reads the archive's text table through NativeBridge.archiveText and, when validTable accepts
	 * it, maps GameLanguage.detect's answer to a locale code. Every result, including "" for a
	 * null file, a failure or an unrecognized table, is cached under the "base" key, so each
	 * archive version is read once.
	 */
	private static String archiveLanguage(File file) {
		if (file == null) return "";
		String cacheKey = key(file, "base");
		Object cached;
		synchronized (cache) {
			cached = cache.get(cacheKey);
		}
		// Only String values count as hits, and every hit is counted in the launch timing.
		if (cached instanceof String) {
			LaunchTiming205.count("Language inventory",
					"MPQ language evidence memory hits", 1);
			return (String) cached;
		}
		String value = "";
		try {
			byte[] data;
			long span = LaunchTiming205.begin("Language inventory",
					"Read archive language tables");
			try {
				data = NativeBridge.archiveText(file.getPath());
			} finally {
				// The timing span ends even when the native read throws.
				LaunchTiming205.end("Language inventory",
						"Read archive language tables", span);
			}
			if (validTable(data)) {
				value = GameLocales149.code(GameLanguage.detect(data));
			}
		} catch (RuntimeException ignored) {}
		// Any RuntimeException from the native read or detection leaves value empty, and that
		// empty result is still cached.
		synchronized (cache) {
			cache.put(cacheKey, value);
		}
		return value;
	}

	/**
	 * Language of one named core archive under root/mpq, or "" when root is null or the archive is
	 * missing or unrecognized.
	 */
	static String coreLanguage(File root, String source) {
		return root == null ? "" : archiveLanguage(archive(root, source));
	}

	/**
	 * First recognized language among the core archives, checking patch_rt.mpq, then broodat.mpq,
	 * then stardat.mpq.
	 */
	static String baseLanguage(File root) {
		if (root == null) return "";
		for (String source : new String[] { "patch_rt.mpq", "broodat.mpq", "stardat.mpq" }) {
			String language = archiveLanguage(archive(root, source));
			if (!language.isEmpty()) return language;
		}
		return "";
	}

	/**
	 * Same search as baseLanguage in the opposite order, so stardat.mpq wins whenever it has a
	 * language.
	 */
	static String baseContentLanguage(File root) {
		if (root == null) return "";
		for (String source : new String[] { "stardat.mpq", "broodat.mpq", "patch_rt.mpq" }) {
			String language = archiveLanguage(archive(root, source));
			if (!language.isEmpty()) return language;
		}
		return "";
	}

	// Reads one encrypted MPQ index table and decrypts it.
	private static byte[] voiceIndexTable(RandomAccessFile stream, long offset, int bytes,
			String name) throws IOException {
		// Reads the given number of bytes at offset, then passes them and the table name to
		// NativeData.decodeTable; reading and decoding are timed as separate spans. Callers must
		// check that offset plus bytes lies inside the file.
		byte[] raw = new byte[bytes];
		try (LaunchTiming205.Span span = LaunchTiming205.span(
				"Language inventory", "Read encrypted MPQ index tables")) {
			stream.seek(offset);
			stream.readFully(raw);
		}
		LaunchTiming205.count("Language inventory", "MPQ voice index bytes read", bytes);
		try (LaunchTiming205.Span span = LaunchTiming205.span(
				"Language inventory", "Decrypt MPQ voice index tables")) {
			return NativeData.decodeTable(raw, name);
		}
	}

	/**
	 * Produces "<length>:<Base64 SHA-256>"; for example, a 3-byte array yields "3:" followed by
	 * its digest text. hasMatchingClip relies on the length prefix to skip clips of another size
	 * without hashing. SHA-256 is required of every Java platform, so the catch cannot run.
	 */
	private static String fingerprint(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			return data.length + ":" + Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException never) {
			throw new AssertionError(never);
		}
	}

	/**
	 * Extends key with device, inode and change time read through the unix attribute view without
	 * following links, so a file replaced by another with the same size and modification time
	 * still gets a new key. Returns null when the view or attributes are unavailable.
	 */
	private static String contentKey(File file, String name) {
		try {
			Map<String, Object> attributes = Files.readAttributes(
					file.toPath(), "unix:dev,ino,ctime", LinkOption.NOFOLLOW_LINKS);
			return key(file, name) + ':' + attributes.get("dev") + ':' +
					attributes.get("ino") + ':' + attributes.get("ctime");
		} catch (IOException | RuntimeException ignored) {
			return null; // unusual storage skips the cache
		}
	}

	/**
	 * Fingerprint of the whole clip, cached under its content key; throws when the clip exceeds
	 * MAX_MARKER_BYTES or cannot be read.
	 */
	private static String clipFingerprint(File file) throws IOException {
		String key = contentKey(file, "voice-digest");
		if (key != null) {
			synchronized (cache) {
				Object cached = cache.get(key);
				if (cached instanceof String) return (String) cached;
			}
		}
		String value = fingerprint(bytes(file, MAX_MARKER_BYTES));
		if (key != null) synchronized (cache) { cache.put(key, value); }
		return value;
	}

	/**
	 * Searches one locale's assets for a .wav or .ogg copy of relative, in sd/, the root and hd2/,
	 * that has the fingerprint's size, passes the audio probe and hashes to the same fingerprint.
	 * The size test runs first, so only same-length clips are read and hashed.
	 */
	private static boolean hasMatchingClip(File assets, String relative, String fingerprint) {
		// fingerprint must contain ':', as every value from fingerprint does; the part before it
		// is the byte length.
		String expectedSize = fingerprint.substring(0, fingerprint.indexOf(':'));
		for (String folder : new String[] { "sd/", "", "hd2/" }) {
			for (String extension : new String[] { ".wav", ".ogg" }) {
				// Replaces the last four characters, the ".wav" that unitVoicePath requires, with
				// each extension.
				String clipPath = folder + relative.substring(0,
						relative.length() - 4) + extension;
				File clip = file(assets, clipPath);
				if (clip == null || !Long.toString(clip.length()).equals(expectedSize) ||
						!audio(clip)) continue;
				try { if (fingerprint.equals(clipFingerprint(clip))) return true; }
				catch (IOException ignored) {}
			}
		}
		return false;
	}

	/**
	 * Returns the one locale whose overlay assets contain a matching clip, or "" when none or more
	 * than one match, or when there is no fingerprint to compare.
	 */
	private static String matchingLocale(File localesRoot, String relative,
			String fingerprint) {
		if (localesRoot == null || fingerprint.isEmpty()) return "";
		String owner = "";
		for (String code : GameLocales149.allCodes150()) {
			File assets = new File(localesRoot,
					"locales/" + GameLocales149.tag(code) + "/assets");
			// The assets folder must be a directory, and neither it, its locale folder nor the
			// locales folder may be a symbolic link.
			if (!assets.isDirectory() || Files.isSymbolicLink(assets.toPath()) ||
					Files.isSymbolicLink(assets.getParentFile().toPath()) ||
					Files.isSymbolicLink(assets.getParentFile().getParentFile().toPath()) ||
					!hasMatchingClip(assets, relative, fingerprint)) continue;
			// A second owner makes the answer ambiguous, and the search stops with "".
			if (!owner.isEmpty()) return ""; // ambiguous owner
			owner = code;
		}
		return owner;
	}

	/**
	 * Lower-case sound/ paths ending in .wav; unitVoicePath adds a 256-character limit and refuses
	 * ".." and "//", which the character class alone would allow.
	 */
	private static final Pattern UNIT_VOICE_PATH =
			Pattern.compile("sound/[a-z0-9_./-]+\\.wav");
	private static boolean unitVoicePath(String relative) {
		return relative.length() <= 256 && UNIT_VOICE_PATH.matcher(relative).matches() &&
				!relative.contains("..") && !relative.contains("//");
	}

	/**
	 * Reads classic/stardroid-unit-voice-sources.tsv, one voice path and locale tag per line
	 * separated by a tab, into a map from path to locale code. Lines with another column count or
	 * an unacceptable path are skipped; a missing, oversized or unreadable file gives an empty
	 * map.
	 */
	private static Map<String, String> winningSources(File root) {
		Map<String, String> result = new HashMap<>();
		File receipt = file(root, "classic/stardroid-unit-voice-sources.tsv");
		if (receipt == null || receipt.length() > 4L * 1024 * 1024) return result;
		try {
			String text = new String(bytes(receipt, 4 * 1024 * 1024),
					StandardCharsets.US_ASCII);
			for (String line : text.split("\n")) {
				String[] columns = line.split("\t", -1);
				if (columns.length != 2 || !unitVoicePath(columns[0])) continue;
				String code = GameLocales149.code(columns[1]);
				// The round trip tag(code(x)) must return x exactly; any other spelling is dropped
				// even if code recognizes it.
				if (!code.isEmpty() &&
						GameLocales149.tag(code).equals(columns[1])) {
					result.put(columns[0], code);
				}
			}
		} catch (IOException ignored) {}
		return result;
	}

	// The same file, or an equal-size clip with an equal digest, in the owner's locale.
	private static boolean sameRecording(File root, File selectedClip, String relative,
			String owner) throws IOException {
		// The selected clip must pass the audio probe, and an owner must be known.
		if (owner == null || selectedClip == null || !audio(selectedClip)) return false;
		String selectedAssets = "locales/" + GameLocales149.tag(owner) + "/assets/";
		String selectedFingerprint = null;
		for (String folder : new String[] { "sd/", "", "hd2/" }) {
			for (String extension : new String[] { ".wav", ".ogg" }) {
				String clipPath = folder + relative.substring(0,
						relative.length() - 4) + extension;
				File other = file(root, selectedAssets + clipPath);
				// Only a same-length clip can be the same recording, so other sizes are skipped
				// before any hashing.
				if (other == null || other.length() != selectedClip.length()) continue;
				try {
					// Same file identity, such as a hard link, proves the match without reading
					// content; an error here just falls through to hashing.
					if (Files.isSameFile(selectedClip.toPath(), other.toPath())) {
						return true;
					}
				} catch (IOException ignored) {}
				// Clips too large to fingerprint can match only by file identity.
				if (selectedClip.length() > MAX_MARKER_BYTES) continue;
				// The selected clip is hashed at most once per call, and only after a same-length
				// candidate turns up.
				if (selectedFingerprint == null) {
					selectedFingerprint = clipFingerprint(selectedClip);
				}
				if (selectedFingerprint.equals(clipFingerprint(other))) return true;
			}
		}
		return false;
	}

	/**
	 * Writes mpq/stardroid-unit-voices.tsv under output, listing for each selected core or marker
	 * voice the locale it came from. eligible is sorted, so the same input always gives the same
	 * file. CREATE_NEW makes the write fail if a receipt already exists.
	 */
	static void recordConvertedVoices(File inputRoot, File output,
			Map<String, File> selectedClips, Set<String> core) throws IOException {
		Map<String, String> winners = winningSources(inputRoot);
		Set<String> marker = new HashSet<>(Arrays.asList(UNIT_SPEECH));
		TreeSet<String> eligible = new TreeSet<>(core);
		eligible.addAll(marker);
		List<String> lines = new ArrayList<>();
		lines.add("#stardroid-unit-voices-v1");
		for (String relative : eligible) {
			// Voices without a selected clip, with an unacceptable path, or whose clip fails the
			// audio probe are left out.
			File selected = selectedClips.get(relative);
			if (selected == null || !unitVoicePath(relative) || !audio(selected)) continue;
			String owner = winners.get(relative);
			// When the recorded winning locale holds the same recording, that owner is kept as is.
			boolean matchingTextures = sameRecording(inputRoot, selected, relative, owner);
			// A fingerprint is taken only for clips up to MAX_MARKER_BYTES, and only when the
			// owner still needs confirming or the voice is a marker whose line needs one;
			// otherwise it stays "".
			String fingerprint = selected.length() <= MAX_MARKER_BYTES &&
					(!matchingTextures || marker.contains(relative))
					? clipFingerprint(selected) : "";
			// Without a confirmed owner, the unique locale holding an identical clip becomes the
			// owner; with no fingerprint matchingLocale returns "" and the voice is dropped. owner
			// is never null past this point, because sameRecording returns false for a null owner.
			if (!matchingTextures) {
				owner = matchingLocale(inputRoot, relative, fingerprint);
			}
			if (owner.isEmpty()) continue;
			// Marker lines carry path, fingerprint and owner separated by tabs; core lines carry
			// path, the word core and owner. A marker without a fingerprint gets a core line only
			// if it is also in core.
			if (marker.contains(relative) && !fingerprint.isEmpty()) {
				lines.add(relative + '\t' + fingerprint + '\t' + owner);
			} else if (core.contains(relative)) {
				lines.add(relative + "\tcore\t" + owner);
			}
		}
		File receipt = new File(output, "mpq/" + UNIT_VOICE_RECEIPT);
		Files.createDirectories(receipt.getParentFile().toPath());
		Files.write(receipt.toPath(), lines, StandardCharsets.US_ASCII,
				StandardOpenOption.CREATE_NEW);
	}

	/**
	 * Fingerprints a text listing each core archive name, '=', its content key (nothing for an
	 * absent archive) and a newline. Returns "" when no core archive exists or when any present
	 * archive has no content key, so no receipt is bound to an identity that cannot be checked
	 * again.
	 */
	private static String installedCoreIdentity(File root) {
		if (root == null) return "";
		StringBuilder receipt = new StringBuilder();
		boolean any = false;
		for (String archive : new String[] { "patch_rt.mpq", "broodat.mpq", "stardat.mpq" }) {
			File file = archive(root, archive);
			receipt.append(archive).append('=');
			if (file != null) {
				String key = contentKey(file, "converted");
				if (key == null) return "";
				receipt.append(key);
				any = true;
			}
			receipt.append('\n');
		}
		return any ? fingerprint(receipt.toString().getBytes(StandardCharsets.UTF_8)) : "";
	}

	// Appends the installed core archives' identity to the receipt.
	static void bindConvertedVoices(File root) throws IOException {
		String identity = installedCoreIdentity(root);
		// Nothing is appended when the identity is empty, and recordedVoices then accepts no core
		// lines.
		if (identity.isEmpty()) return;
		// The receipt must already exist and be nonempty under root/mpq, so this runs after
		// recordConvertedVoices has written it and the archives are in place.
		File receipt = file(root, "mpq/" + UNIT_VOICE_RECEIPT);
		if (receipt == null) return;
		// Opens in append mode and syncs the descriptor, so the @core line is on storage before
		// this returns.
		try (FileOutputStream output = new FileOutputStream(receipt, true)) {
			output.write(("@core\t" + identity + '\n')
					.getBytes(StandardCharsets.US_ASCII));
			output.getFD().sync();
		}
	}

	// Core entries go into the given map only when the @core identity matches;
	// marker entries are returned keyed by path and fingerprint.
	private static Map<String, String> recordedVoices(File root, Map<String, String> core) {
		// Keys are the path, a tab and the fingerprint, matching how inspect looks them up.
		Map<String, String> markers = new HashMap<>();
		File receipt = file(root, "mpq/" + UNIT_VOICE_RECEIPT);
		// Receipts over 512 KiB are ignored entirely.
		if (receipt == null || receipt.length() > 512 * 1024) return markers;
		try {
			List<String> lines = Arrays.asList(
					new String(bytes(receipt, 512 * 1024), StandardCharsets.US_ASCII)
							.split("\n"));
			String identity = installedCoreIdentity(root);
			// Core lines count only if some @core line carries the identity of the archives
			// installed now; replacing any core archive changes the identity and withdraws them.
			boolean trusted = !identity.isEmpty() && lines.contains(
					"@core\t" + identity);
			Set<String> validLocales = new HashSet<>(Arrays.asList(
					GameLocales149.allCodes150()));
			for (String line : lines) {
				String[] columns = line.split("\t", -1);
				// Only three-column lines with a known locale code and an acceptable path are
				// used; the version header and the two-column @core line fall out here.
				if (columns.length != 3 || !validLocales.contains(columns[2]) ||
						!unitVoicePath(columns[0])) continue;
				if (columns[1].equals("core")) {
					// At most 2048 core entries are added to the caller's map.
					if (trusted && core.size() < 2048) core.put(columns[0], columns[2]);
				} else if (Arrays.asList(UNIT_SPEECH).contains(columns[0])) {
					markers.put(columns[0] + '\t' + columns[1], columns[2]);
				}
			}
		} catch (IOException ignored) {}
		return markers;
	}

	// Recognizes the converter's contiguous, uncompressed archive layout.
	private static boolean convertedLayout(byte[] header, byte[] blocks, long archiveLength,
			long hashCount, long blockCount) {
		// hashSize becomes the smallest power of two that is at least 4 and at least twice
		// blockCount; for example, blockCount 5 gives 4, 8, then 16.
		long hashSize = 4;
		while (hashSize < blockCount * 2) hashSize *= 2;
		long hashOffset = NativeData.u32(header, 16);
		long blockOffset = NativeData.u32(header, 20);
		// The header fields at 4, 8 and 12 must hold 32, the archive length and a fixed value, and
		// the tables must be contiguous: the block table right after the hash table, and the
		// archive ending right after the block table.
		if (hashCount != hashSize || NativeData.u32(header, 4) != 32 ||
				NativeData.u32(header, 8) != archiveLength ||
				NativeData.u32(header, 12) != 0x30000 ||
				blockOffset != hashOffset + hashCount * 16 ||
				archiveLength != blockOffset + blockCount * 16) return false;
		long expectedOffset = 32;
		// Files must be stored back to back from offset 32, each with equal sizes at +4 and +8 and
		// one fixed flag value. Example: blocks of 100 and 50 bytes must start at 32 and 132, and
		// the hash table must then start at 182.
		for (int block = 0; block < blocks.length; block += 16) {
			long mappedOffset = NativeData.u32(blocks, block);
			long packed = NativeData.u32(blocks, block + 8);
			if (mappedOffset != expectedOffset ||
					NativeData.u32(blocks, block + 4) != packed ||
					NativeData.u32(blocks, block + 12) != 0x81000000L) return false;
			expectedOffset += packed;
		}
		return expectedOffset == hashOffset;
	}

	/**
	 * Returns the marker voices found in an archive's index, each with a content
	 * fingerprint when the archive has the converter's layout.
	 */
	private static Map<String, String> mpqSpeech(File archive) {
		if (archive == null) return Collections.emptyMap();
		// contentKey also separates an archive replaced in place with the same size and time; the
		// maps returned are unmodifiable and shared between callers.
		String key = contentKey(archive, "mpqspeech");
		synchronized (cache) {
			Object cached = cache.get(key);
			if (cached != null) {
				LaunchTiming205.count("Language inventory",
						"MPQ voice index memory hits", 1);
				return (Map<String, String>) cached;
			}
		}
		LaunchTiming205.count("Language inventory", "MPQ voice index memory misses", 1);
		Map<String, String> found = new HashMap<>();
		try (RandomAccessFile stream = new RandomAccessFile(archive, "r")) {
			byte[] header = new byte[32];
			try (LaunchTiming205.Span span = LaunchTiming205.span(
					"Language inventory", "Read MPQ voice index header")) {
				stream.readFully(header);
			}
			LaunchTiming205.count("Language inventory", "MPQ voice index bytes read", 32);
			long length = stream.length();
			long hashCount = NativeData.u32(header, 24);
			long blockCount = NativeData.u32(header, 28);
			long hashOffset = NativeData.u32(header, 16);
			long blockOffset = NativeData.u32(header, 20);
			// Rejects a wrong fixed first value, empty or oversized tables, and tables that would
			// run past the end of the file; with the counts capped, the subtractions cannot
			// overflow.
			if (NativeData.u32(header, 0) != 0x1A51504D || hashCount < 1 ||
					hashCount > MAX_VOICE_INDEX || blockCount < 1 ||
					blockCount > MAX_VOICE_INDEX ||
					hashOffset > length - hashCount * 16 ||
					blockOffset > length - blockCount * 16) {
				throw new IOException("Invalid archive");
			}
			byte[] hashes = voiceIndexTable(stream, hashOffset,
					(int) hashCount * 16, "(hash table)");
			byte[] blocks = voiceIndexTable(stream, blockOffset,
					(int) blockCount * 16, "(block table)");
			// convertedLayout requires equal stored and unpacked sizes, so only then are the block
			// bytes hashed as the clip itself.
			boolean classic = convertedLayout(header, blocks, length,
					hashCount, blockCount);
			try (LaunchTiming205.Span span = LaunchTiming205.span(
					"Language inventory", "Find voice markers in decoded tables")) {
				for (String name : UNIT_SPEECH) {
				// A name matches an entry when both NativeData.hash values, with types 1 and 2,
				// equal the entry's first two words; every entry is scanned rather than probing
				// from a start slot.
				int hash = NativeData.hash(name, 1);
				int table = NativeData.hash(name, 2);
				for (int entry = 0; entry < hashes.length; entry += 16) {
					if ((int) NativeData.u32(hashes, entry) != hash ||
							(int) NativeData.u32(hashes, entry + 4) != table) continue;
					// The word at +12 is the block index, checked against blockCount before it
					// indexes blocks.
					long block = NativeData.u32(hashes, entry + 12);
					if (block >= blockCount) continue;
					int blockEntry = (int) block * 16;
					long blockStart = NativeData.u32(blocks, blockEntry);
					long packed = NativeData.u32(blocks, blockEntry + 4);
					long unpacked = NativeData.u32(blocks, blockEntry + 8);
					long flags = NativeData.u32(blocks, blockEntry + 12);
					// Only blocks with the top flag bit set, a positive stored size, more than 32
					// unpacked bytes and data inside the file count as present.
					if ((flags & 0x80000000L) == 0 || packed <= 0 ||
							unpacked <= 32 || blockStart > length - packed) continue;
					String fingerprint = "";
					// Only the first matching entry for a name is read and hashed, and only when
					// it fits within MAX_MARKER_BYTES.
					if (classic && !found.containsKey(name) && unpacked <= MAX_MARKER_BYTES) {
						byte[] audio = new byte[(int) unpacked];
						stream.seek(blockStart);
						stream.readFully(audio);
						fingerprint = fingerprint(audio);
					}
					found.put(name, fingerprint);
				}
				}
			}
		} catch (IOException ignored) {}
		// After an I/O failure the markers gathered so far are kept, and that partial map is
		// cached like a full one.
		found = Collections.unmodifiableMap(found);
		if (key != null) synchronized (cache) { cache.put(key, found); }
		return found;
	}

	/**
	 * Opens a zip bundle, checks it against format and counts its .wav, .txt and .smk entries; any
	 * failure gives an invalid Bundle with no voices. Results are cached under a key that adds
	 * device, inode and change time in nanoseconds; when those attributes are unavailable the
	 * bundle is reread every time.
	 */
	private static Bundle bundle(File file, String format) {
		if (file == null) return new Bundle(false, Collections.emptyList(), 0, 0);
		String key = null;
		try {
			Map<String, Object> attributes = Files.readAttributes(
					file.toPath(), "unix:dev,ino,ctime", LinkOption.NOFOLLOW_LINKS);
			key = key(file, format) + ':' + attributes.get("dev") + ':' +
					attributes.get("ino") + ':' +
					((FileTime) attributes.get("ctime")).to(TimeUnit.NANOSECONDS);
			synchronized (cache) {
				Object cached = cache.get(key);
				if (cached != null) return (Bundle) cached;
			}
		} catch (IOException | RuntimeException ignored) {
			// Unusual storage skips the cache.
		}
		Bundle result = new Bundle(false, Collections.emptyList(), 0, 0);
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry manifestEntry = zip.getEntry("manifest.json");
			// The manifest must be 1 byte to 128 KiB, and zips with over 1024 entries are refused.
			if (manifestEntry == null || manifestEntry.getSize() < 1 ||
					manifestEntry.getSize() > 128 * 1024 || zip.size() > 1024) {
				throw new IOException("Missing manifest");
			}
			String text = new String(NativeData.read(zip.getInputStream(manifestEntry),
					128 * 1024), StandardCharsets.UTF_8);
			JSONObject manifest = new JSONObject(text);
			if (!format.equals(manifest.optString("format"))) {
				throw new IOException("Wrong bundle");
			}
			// Each bundle must also carry nonempty archive metadata files.
			for (String meta : new String[] { "header.bin", "hash-table.bin", "block-table.bin" }) {
				if (zip.getEntry(meta) == null || zip.getEntry(meta).getSize() < 1) {
					throw new IOException("Missing archive metadata");
				}
			}
			JSONArray entries = manifest.getJSONArray("entries");
			if (entries.length() < 1 || entries.length() > 512) {
				throw new IOException("Invalid bundle");
			}
			List<String> voices = new ArrayList<>();
			int stories = 0;
			int movies = 0;
			boolean scenario = false;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				// Names are normalized to forward slashes and lower case, which CampaignSpeech
				// relies on when it compares them with lowercased listings.
				String name = entry.getString("name").replace('\\', '/').toLowerCase(Locale.ROOT);
				ZipEntry payload = zip.getEntry("blocks/" + entry.getInt("block") + ".bin");
				long packed = entry.getLong("packedSize");
				// Each entry's payload blocks/<block>.bin must exist with exactly the declared
				// packed size.
				if (payload == null || packed < 1 || payload.getSize() != packed) {
					throw new IOException("Missing bundle payload");
				}
				if (name.endsWith(".wav")) voices.add(name);
				if (name.endsWith(".txt")) stories++;
				if (name.endsWith(".smk")) movies++;
				if (name.endsWith("/staredit/scenario.chk")) scenario = true;
			}
			// Mission bundles must include a scenario.chk under a staredit folder.
			if (format.equals("welvitec-mission-bundle-v1") && !scenario) {
				throw new IOException("Missing scenario");
			}
			result = new Bundle(true, Collections.unmodifiableList(voices),
					stories, movies);
		} catch (Exception ignored) {}
		// Invalid results are cached too, so a broken bundle is not reparsed until its key
		// changes.
		if (key != null) synchronized (cache) { cache.put(key, result); }
		return result;
	}

	/**
	 * Builds an unmodifiable capability for every code in GameLocales149.allCodes150, in that
	 * order. textLanguage marks the base locale that receives the base bundle counts. cachedOnly
	 * skips the voice index and cuts most scans short once any evidence is found.
	 * installedVoiceSources is filled in: recordedVoices adds receipt core entries, and marker
	 * owners found here are added as well.
	 */
	static Map<String, GameLocales149.Capability> inspect(File baseAssets,
			File overlayDir, String textLanguage, boolean exactBundleHashes,
			File installedVoiceCache, boolean voiceIndexFlag, boolean cachedOnly,
			Map<String, String> installedVoiceSources) {
		Map<String, GameLocales149.Capability> result = new LinkedHashMap<>();
		Map<String, Bundle> campaigns = new LinkedHashMap<>();
		long countedMissions = LaunchTiming205.begin("Language inventory",
				"Base campaign manifests");
		// base counts valid mission bundles that list at least one voice.
		int base = 0;
		for (Object[] mission : CampaignCatalog.ALL) {
			String name = CampaignData.filename((String) mission[1]);
			Bundle bundle = bundle(file(baseAssets, name), "welvitec-mission-bundle-v1");
			if (bundle.valid) {
				campaigns.put(name, bundle);
				if (!bundle.voices.isEmpty()) base++;
			}
		}
		LaunchTiming205.end("Language inventory", "Base campaign manifests",
				countedMissions);
		LaunchTiming205.count("Language inventory", "Installed base campaigns",
				campaigns.size());
		long countedStory = LaunchTiming205.begin("Language inventory",
				"Base story and cinematic manifests");
		// Story and cinematic counts come from the base bundles and are credited only to the base
		// locale.
		int baseStories = bundle(file(baseAssets, "StarDroid-Story.zip"),
				"welvitec-story-bundle-v1").stories +
				bundle(file(baseAssets, "StarDroid-Story-BroodWar.zip"),
						"welvitec-story-bundle-v1").stories;
		int baseMovies = bundle(file(baseAssets, "StarDroid-Cinematics.zip"),
				"welvitec-cinematic-bundle-v1").movies +
				bundle(file(baseAssets, "StarDroid-Cinematics-BroodWar.zip"),
						"welvitec-cinematic-bundle-v1").movies;
		LaunchTiming205.end("Language inventory", "Base story and cinematic manifests",
				countedStory);

		long coreEvidence = LaunchTiming205.begin("Language inventory",
				"Core MPQ text and voice evidence");
		Map<String, Set<String>> baseSpeech = new HashMap<>();
		Set<String> wantedSpeech = new HashSet<>();
		Set<String> mpqBaseLanguages = new HashSet<>();
		// Receipt marker entries, keyed by path and fingerprint, map to the locale recorded at
		// conversion time.
		Map<String, String> installedSpeech = recordedVoices(baseAssets, installedVoiceSources);
		// Archives are read in patch_rt, broodat, stardat order, so a marker's owner comes from
		// the first archive that lists it.
		for (String source : new String[] {
				"patch_rt.mpq", "broodat.mpq", "stardat.mpq" }) {
			File archive = baseAssets == null ? null : archive(baseAssets, source);
			String archiveLanguage = archiveLanguage(archive);
			if (!archiveLanguage.isEmpty()) mpqBaseLanguages.add(archiveLanguage);
			// Marker discovery can stop once; language readings cannot.
			if (wantedSpeech.size() == UNIT_SPEECH.length) {
				LaunchTiming205.count("Language inventory",
						"Lower MPQ voice indexes skipped (all markers found)", 1);
				continue;
			}
			long hashEvidence = LaunchTiming205.begin("Language inventory",
					"Inspect MPQ voice indexes");
			// mpqSpeech(null) returns an empty map, so a missing archive contributes only its
			// language.
			for (Map.Entry<String, String> marker : mpqSpeech(archive).entrySet()) {
				String relative = marker.getKey();
				String fingerprint = marker.getValue();
				// A marker already found in an earlier archive is not reconsidered.
				if (!wantedSpeech.add(relative)) continue;
				// Owner resolution tries the receipt entry for this exact fingerprint, then a
				// unique overlay locale with an identical clip, then the archive's own language;
				// only the first two are stored in installedVoiceSources.
				String owner = installedSpeech.get(relative + '\t' + fingerprint);
				if (owner == null) owner = matchingLocale(overlayDir, relative, fingerprint);
				if (!owner.isEmpty()) installedVoiceSources.put(relative, owner);
				else owner = archiveLanguage;
				if (!owner.isEmpty()) {
					baseSpeech.computeIfAbsent(owner, key -> new HashSet<>()).add(relative);
				}
			}
			LaunchTiming205.end("Language inventory", "Inspect MPQ voice indexes",
					hashEvidence);
		}
		LaunchTiming205.end("Language inventory", "Core MPQ text and voice evidence",
				coreEvidence);
		// The campaign voice index is skipped entirely in cachedOnly mode.
		CampaignVoiceIndex207 voiceIndex = cachedOnly ? null :
				new CampaignVoiceIndex207(baseAssets, overlayDir, installedVoiceCache,
						textLanguage, campaigns, voiceIndexFlag);
		String[] allLocales = GameLocales149.allCodes150();

		int scannedLocales = 0;
		for (String code : allLocales) {
			String tag = GameLocales149.tag(code);
			File wantedRoot = overlayDir == null ? null : new File(overlayDir, "locales/" + tag);
			boolean basePrimary = code.equals(textLanguage);
			boolean hasText = mpqBaseLanguages.contains(code);
			// A locale owning base markers counts them; otherwise any receipt marker owned by it
			// counts as one.
			int speechCount = baseSpeech.containsKey(code) ? baseSpeech.get(code).size() :
					installedSpeech.containsValue(code) ? 1 : 0;
			// Locales without an overlay folder get base evidence only: text from the core
			// archives and, for the base locale, the base campaign, story and movie counts.
			if (wantedRoot == null || !wantedRoot.isDirectory()) {
				result.put(code, new GameLocales149.Capability(
						GameLocales149.builtin150(code), hasText, basePrimary, basePrimary,
						basePrimary ? campaigns.size() : 0, basePrimary ? base : 0, speechCount,
						basePrimary ? baseStories : 0, basePrimary ? baseMovies : 0,
						campaigns.size(), base, basePrimary ? base : 0));
				continue;
			}
			scannedLocales++;
			long localeMeasurement = LaunchTiming205.begin(
					"Language inventory by locale", code);
			long loose = LaunchTiming205.begin("Language inventory",
					"Loose text and menu tables");
			File assets = new File(wantedRoot, "assets");
			// A game folder under the locale enables the localized campaign binding check below.
			boolean qualityAssets = new File(wantedRoot, "game").isDirectory();
			// Any valid source or compiled text table marks the locale as having text.
			for (String relative : new String[] { "rez/stat_txt.json", "rez/stat_txt.tbl" }) {
				for (File file : GameLocales149.localizedAssets(overlayDir, tag, relative)) {
					if (textTable(file)) hasText = true;
				}
			}
			// The base locale always counts as having menu text.
			boolean hasMenuText = basePrimary;
			for (File file : GameLocales149.localizedAssets(overlayDir, tag, "rez/rc3.json"))
				if (menu(file)) hasMenuText = true;
			LaunchTiming205.end("Language inventory", "Loose text and menu tables", loose);
			long looseSpeech = LaunchTiming205.begin("Language inventory",
					"Loose unit and campaign speech markers");
			// Starts from the markers credited from the core archives and adds those found loose
			// in the overlay.
			Set<String> speech = new HashSet<>(baseSpeech.getOrDefault(code, Collections.emptySet()));
			int looseUnits = 0;
			for (String marker : UNIT_SPEECH) if (speech(assets, marker)) {
				looseUnits++;
				speech.add(marker);
			}
			// When no marker voice is loose, up to three other unit voices stand in.
			if (looseUnits == 0) looseUnits = otherUnitSpeech(assets);
			// Example: speechCount 1, two base markers plus one new loose marker giving
			// speech.size() 3, and looseUnits 1 give unitSpeech 3.
			int unitSpeech = Math.max(speechCount, Math.max(speech.size(), looseUnits));
			// Only loose unit audio sets classicAudio; core archive voices do not.
			boolean classicAudio = looseUnits > 0;
			// Mission-only overlays still prove the language's classic audio.
			boolean hasCampaign = new File(assets, "campaign").isDirectory() ||
					new File(assets, "sd/campaign").isDirectory() ||
					new File(assets, "hd2/campaign").isDirectory();
			boolean hasMissionSpeech = false;
			if (hasCampaign) for (String marker : MISSION_SPEECH) {
				if (speech(assets, marker)) {
					classicAudio = true;
					hasMissionSpeech = true;
					break;
				}
			}
			LaunchTiming205.end("Language inventory",
					"Loose unit and campaign speech markers", looseSpeech);
			// The base locale takes the base campaign counts; other locales start from zero.
			int completeCampaigns = basePrimary ? campaigns.size() : 0;
			int playableCampaigns = basePrimary ? base : 0;
			int completeAll = playableCampaigns;
			int[] cachedCampaigns = voiceIndex == null ? null :
					voiceIndex.get(code);
			// A remembered voice index result replaces the loose scan: element 0 is the playable
			// count and element 1 the fully voiced count.
			if (!basePrimary && cachedCampaigns != null && hasCampaign) {
				playableCampaigns = cachedCampaigns[0];
				completeAll = cachedCampaigns[1];
			} else if (!basePrimary && hasCampaign && (!cachedOnly || unitSpeech == 0)) {
				long measurement = LaunchTiming205.begin("Language inventory",
						"Loose campaign voice file checks");
				CampaignSpeech campaignSpeech = new CampaignSpeech(assets);
				int voicePaths = 0;
				for (Bundle bundle : campaigns.values()) {
					int present = 0;
					for (String voice : bundle.voices) {
						voicePaths++;
						if (!campaignSpeech.contains(voice)) continue;
						present++;
						if (cachedOnly) break;
					}
					if (present > 0) playableCampaigns++;
					// completeAll counts campaigns whose every listed voice is present; a campaign
					// with no voices never counts.
					if (present > 0 && present == bundle.voices.size()) completeAll++;
					if (cachedOnly && present > 0) break;
				}
				// voiceIndex exists only outside cachedOnly mode, so only full scans are
				// remembered.
				if (voiceIndex != null)
					voiceIndex.remember(code, playableCampaigns, completeAll);
				LaunchTiming205.count("Language inventory", "Campaign voice paths checked",
						voicePaths);
				LaunchTiming205.end("Language inventory",
						"Loose campaign voice file checks", measurement);
			}
			// Localized mission bundles under game/ count as complete when their .base-sha256
			// sidecar names the current base bundle's hash and their .text-language149 sidecar
			// names this locale.
			if (!basePrimary && qualityAssets && (!cachedOnly ||
					(unitSpeech == 0 && playableCampaigns == 0))) {
				long measurement = LaunchTiming205.begin("Language inventory",
						"Localized campaign bindings and manifests");
				for (String relative : campaigns.keySet()) {
					File file = file(wantedRoot, "game/" + relative);
					if (file == null) continue;
					File hash = file(wantedRoot, "game/" + relative + ".base-sha256");
					File language = file(wantedRoot, "game/" + relative + ".text-language149");
					if (hash == null || language == null) continue;
					try {
						// bytes refuses sidecars over 80 or 32 bytes, and the IOException skips
						// that entry.
						String sourceHash = new String(bytes(hash, 80),
								StandardCharsets.US_ASCII).trim();
						File source = file(baseAssets, relative);
						// The recorded hash must be 64 lowercase hex characters equal to the base
						// bundle's hash, computed exactly or taken from GameLocales149's cache
						// depending on exactBundleHashes.
						if (source != null && sourceHash.matches("[0-9a-f]{64}") &&
								sourceHash.equals(exactBundleHashes ?
										GameLocales149.hash(source) :
										GameLocales149.cachedHash150(source)) &&
								bundle(file, "welvitec-mission-bundle-v1").valid &&
								code.equals(GameLocales149.code(new String(bytes(language, 32),
										StandardCharsets.US_ASCII).trim()))) {
							completeCampaigns++;
							if (cachedOnly) break;
						}
					} catch (IOException ignored) {}
				}
				LaunchTiming205.end("Language inventory",
						"Localized campaign bindings and manifests", measurement);
			}
			long storyText = LaunchTiming205.begin("Language inventory",
					"Loose story text");
			// Mission speech with no voiced base campaign still counts as one playable campaign.
			if (hasMissionSpeech && base == 0)
				playableCampaigns = Math.max(1, playableCampaigns);
			// In cachedOnly mode story files are skipped once other evidence exists. Non-English
			// locales compare against the English overlay so copied stories do not count, and all
			// story names are read only when the locale already shows text or audio or is English;
			// otherwise only _hd.txt files count.
			int stories = cachedOnly && (unitSpeech > 0 || playableCampaigns > 0 ||
					completeCampaigns > 0) ? 0 :
					storyFiles(assets, code.equals("en") ? null :
							new File(overlayDir, "locales/enus/assets"),
							hasText || classicAudio || code.equals("en"));
			LaunchTiming205.end("Language inventory", "Loose story text", storyText);
			long movieMeasurement = LaunchTiming205.begin("Language inventory",
					"Loose cinematic headers");
			int movies = cachedOnly ? 0 : movieFiles(assets);
			LaunchTiming205.end("Language inventory", "Loose cinematic headers",
					movieMeasurement);
			// The base locale keeps the larger of its loose and bundled counts.
			if (basePrimary) {
				stories = Math.max(stories, baseStories);
				movies = Math.max(movies, baseMovies);
			}
			result.put(code, new GameLocales149.Capability(
					GameLocales149.builtin150(code), hasText, hasMenuText, basePrimary,
					completeCampaigns, playableCampaigns, unitSpeech, stories, movies,
					campaigns.size(), base, completeAll));
			LaunchTiming205.end("Language inventory by locale", code, localeMeasurement);
		}

		// Persists the campaign results remembered during this pass.
		if (voiceIndex != null) voiceIndex.save();
		if (cachedOnly)
			LaunchTiming205.note("Language inventory",
					"Campaign completeness checks deferred to the language picker");
		LaunchTiming205.count("Language inventory", "Installed locale directories",
				scannedLocales);
		if (scannedLocales == 0)
			LaunchTiming205.note("Language inventory",
					"No loose locale directories; overlay checks skipped");
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Holds only static members and is never instantiated.
	 */
	private LocaleAvailability150() {}

	/**
	 * Summary of one bundle; an invalid one always has no voices and zero counts.
	 */
	static final class Bundle {
		final boolean valid;
		final List<String> voices;
		final int stories;
		final int movies;

		Bundle(boolean valid, List<String> voices, int stories, int movies) {
			this.valid = valid;
			this.voices = voices;
			this.stories = stories;
			this.movies = movies;
		}
	}

	/**
	 * Answers whether campaign voices exist under one locale's assets, caching one directory
	 * listing per folder so that a bundle's many voices do not each cost a file lookup. It holds
	 * no locks, so an instance belongs to a single scan.
	 */
	private static final class CampaignSpeech {
		private final File root;
		/**
		 * Listings keyed by relative folder; null means the listing could not be used and each
		 * file must be probed. At most 4096 folders are kept.
		 */
		private final Map<String, Set<String>> folders =
				new HashMap<String, Set<String>>();

		CampaignSpeech(File root) { this.root = root; }

		// Lower-cased audio names in a folder; null when the listing is unusable.
		private Set<String> names(String folder) {
			if (folders.containsKey(folder)) return folders.get(folder);
			Set<String> names = new HashSet<>();
			File directory = folder.isEmpty() ? root : new File(root, folder);
			File cursor = directory;
			// Any symbolic link between root and the folder makes the folder count as empty.
			while (!root.equals(cursor)) {
				if (cursor == null || Files.isSymbolicLink(cursor.toPath())) {
					if (folders.size() < 4096)
						folders.put(folder, Collections.<String>emptySet());
					return Collections.emptySet();
				}
				cursor = cursor.getParentFile();
			}
			try (DirectoryStream<java.nio.file.Path> stream =
					Files.newDirectoryStream(directory.toPath())) {
				int seen = 0;
				for (java.nio.file.Path path : stream) {
					// Folders with over 2048 entries give up on listing and return null, so their
					// files are probed directly.
					if (++seen > 2048) {
						names = null;
						break;
					}
					String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
					if (name.endsWith(".wav") || name.endsWith(".ogg"))
						names.add(name);
				}
			} catch (NoSuchFileException | NotDirectoryException ignored) {
				// A missing folder or a non-directory simply has no audio.
				names = Collections.emptySet();
			} catch (IOException | RuntimeException ignored) {
				names = null;
			}
			if (folders.size() < 4096) folders.put(folder, names);
			return names;
		}

		/**
		 * A name absent from a usable listing is never probed, while a null listing probes every
		 * candidate. Names must already be lower case, as bundle voice names are, to match the
		 * lowercased listings.
		 */
		boolean contains(String relative) {
			// Very long paths bypass the listing cache and go straight to speech.
			if (relative.length() > 1024) return speech(root, relative);
			if (!CampaignVoiceIndex207.safePath(relative)) return false;
			int cut = relative.lastIndexOf('/');
			String folder = cut < 0 ? "" : relative.substring(0, cut + 1);
			String name = relative.substring(cut + 1);
			// Swaps the four-character extension for .ogg, as speech does.
			String variant = name.substring(0, name.length() - 4) + ".ogg";
			for (String prefix : new String[] { "", "sd/", "hd2/" }) {
				String directory = prefix + folder;
				Set<String> names = names(directory);
				if (names == null || names.contains(name)) {
					if (audio(file(root, directory + name))) return true;
				}
				if (names == null || names.contains(variant)) {
					if (audio(file(root, directory + variant))) return true;
				}
			}
			return false;
		}
	}
}
