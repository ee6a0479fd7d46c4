/*
 * Chooses the charset and language code for the game's string tables and map text. A volatile data
 * language, or the Russian flag, sets the default charset, and a separate map-text setting can pin
 * map strings to one charset or follow that default. Detection reads a table made of a
 * little-endian 16-bit count and 16-bit offsets, takes zero-terminated samples, and scores them by
 * strict decoding under four East Asian charsets. UTF-8 scripts, Russian signatures and Western
 * unit-name markers are checked by their own routines. installedLanguage feeds archive tables
 * through detect, and glyphCode maps code points to single-byte codes in the current charset.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class GameLanguage {
	/**
	 * When true, this flag overrides dataLanguage in dataCode and charset, and glyphCode then
	 * accepts bytes 0x80–0x9f.
	 */
	static volatile boolean russianData;
	static final Charset WESTERN = Charset.forName("windows-1252");
	static final Charset RUSSIAN = Charset.forName("windows-1251");
	static final Charset KOREAN = Charset.forName("x-windows-949");
	static final Charset JAPANESE = Charset.forName("windows-31j");
	static final Charset CHINESE = Charset.forName("GB18030");
	/**
	 * Uses Big5 when the runtime has no x-windows-950 charset.
	 */
	static final Charset TRADITIONAL_CHINESE = Charset.forName(Charset.isSupported("x-windows-950") ? "x-windows-950" : "Big5");

	private static volatile String dataLanguage = "en";
	/**
	 * "auto" makes mapCharset follow charset(); any other stored value pins the map charset.
	 */
	private static volatile String customMapText = "auto";

	static String dataCode() { return russianData ? "ru" : dataLanguage; }
	/**
	 * Codes not listed in charsetFor116, such as "en" or "de", fall back to windows-1252.
	 */
	static Charset charset() { return russianData ? RUSSIAN : charsetFor116(dataLanguage); }
	static void selectDataLanguage(String language) {
		// A null language becomes "en", and the Russian flag is recomputed here, so choosing any
		// other language clears it.
		dataLanguage = language == null ? "en" : language;
		russianData = "ru".equals(dataLanguage);
	}
	static Charset charsetFor116(String language) {
		if ("ru".equals(language)) return RUSSIAN;
		if ("ko".equals(language)) return KOREAN;
		if ("ja".equals(language)) return JAPANESE;
		if ("zh".equals(language)) return CHINESE;
		if ("zh-TW".equals(language)) return TRADITIONAL_CHINESE;
		return WESTERN;
	}

	static void selectMapText(String language) {
		// Only these six codes are kept; null or anything else becomes "auto", so mapCharset's
		// default branch is reached only for "auto".
		customMapText = "ko".equals(language) || "ja".equals(language) || "zh".equals(language) || "zh-TW".equals(language) || "western".equals(language) || "ru".equals(language) ? language : "auto";
	}
	static String mapTextCode() { return customMapText; }
	static Charset mapCharset() {
		switch (customMapText) {
			case "ru": return RUSSIAN;
			case "ko": return KOREAN;
			case "ja": return JAPANESE;
			case "zh": return CHINESE;
			case "zh-TW": return TRADITIONAL_CHINESE;
			case "western": return WESTERN;
			default: return charset();
		}
	}

	/**
	 * The charset of the campaign language that GameLocales149.campaignCode() settled on.
	 */
	static Charset campaignCharset149() { return charsetFor116(GameLocales149.campaignCode()); }

	static String decode(byte[] data) {
		// A null array yields the empty string and is never decoded.
		return data == null ? "" : NativeScenarioText.decode(data, 0, data.length, charset());
	}

	/**
	 * Copies bytes from offset up to the first zero, the end, or limit bytes, whichever comes
	 * first, without the terminator. For example, "AB\0" at offset 0 gives 2 bytes. An offset
	 * outside [0, end) gives an empty array.
	 */
	private static byte[] stringBytes116(byte[] data, int offset, int end, int limit) {
		if (offset < 0 || offset >= end) return new byte[0];
		int length = 0;
		while (offset + length < end && length < limit && data[offset + length] != 0) length++;
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	static List<byte[]> tableSamples116(byte[] data) {
		ArrayList<byte[]> samples = new ArrayList<>();
		if (data == null || data.length < 2 || data.length > 1048576) return samples;
		// The count is little-endian: bytes 0x2c 0x01 give 300, so the offset table ends at
		// tableEnd = 2 + 600 = 602.
		int count = data[0] & 0xff | (data[1] & 0xff) << 8;
		int tableEnd = 2 + count * 2;
		if (tableEnd > data.length) return samples;
		for (int i = 0; i < Math.min(count, 512); i++) {
			int value = data[2 + i * 2] & 0xff | (data[3 + i * 2] & 0xff) << 8;
			// Only offsets that point past the offset table are sampled, and at most the first 512
			// entries are read. Offsets are 16-bit, so strings beyond byte 65535 are never
			// reached.
			if (value >= tableEnd) samples.add(stringBytes116(data, value, data.length, 512));
		}
		return samples;
	}

	static Charset tableCharset116(byte[] data, Charset fallback) {
		return detectTextCharset116(tableSamples116(data), fallback);
	}

	static Charset scenarioCharset116(byte[] data, NativeMapInfo.Scan scan, boolean ko1161Extension, Charset fallback) {
		return scenarioCharset116(data, scan, ko1161Extension, fallback, true);
	}

	static Charset scenarioCharset116(byte[] data, NativeMapInfo.Scan scan, boolean ko1161Extension, Charset fallback, boolean scenarioCanOverride) {
		Charset base = ko1161Extension ? KOREAN : fallback;
		// With a map-text override in force, the fallback is returned without scanning, unless the
		// Korean extension flag is set.
		if (scenarioCanOverride && !ko1161Extension && !"auto".equals(customMapText)) return base;
		NativeMapInfo.Section version = scan.last.get("VER ");
		// The 16-bit VER value decides whether the 32-bit-offset wide string section or the 16-bit
		// narrow one is read. A missing or short VER section passes 0.
		boolean wide = NativeMapInfo.useWideStrings(scan, version != null && version.length >= 2 ? NativeMapInfo.u16(data, version.offset) : 0);
		NativeMapInfo.Section strings = wide ? scan.wideStrings : scan.strings;
		if (strings == null) return base;
		int width = wide ? 4 : 2;
		// The header count is capped by the slots that fit in the section. A narrow 1000-byte
		// section allows at most (1000-2)/2 = 499 entries.
		int count = (int)Math.min(wide ? NativeMapInfo.u32(data, strings.offset) : NativeMapInfo.u16(data, strings.offset), (strings.length - width) / width);
		ArrayList<byte[]> samples = new ArrayList<>();
		HashSet<Integer> offsets = new HashSet<>();
		// Insertion order sets the sampling priority: the two SPRP ids, the four FORC ids, the
		// first 512 ids, then a stride across the whole table. Duplicates are dropped, so the byte
		// budget goes to these strings first.
		LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		NativeMapInfo.Section sprp = scan.last.get("SPRP");
		NativeMapInfo.Section forc = scan.last.get("FORC");
		if (sprp != null && sprp.length >= 4) {
			ids.add(NativeMapInfo.u16(data, sprp.offset));
			ids.add(NativeMapInfo.u16(data, sprp.offset + 2));
		}
		if (forc != null && forc.length >= 16) {
			for (int i = 0; i < 4; i++) ids.add(NativeMapInfo.u16(data, forc.offset + 8 + i * 2));
		}
		for (int i = 1; i <= Math.min(count, 512); i++) ids.add(i);
		// With 5000 entries the step is (5000+2047)/2048 = 3, giving ids 1, 4, 7 and so on, which
		// is about 2048 strided ids at most.
		int step = Math.max(1, (count + 2047) / 2048);
		for (int i = 1; i <= count; i += step) ids.add(i);
		// Caps the total bytes read at 65536. Each sample costs at least one byte, so empty
		// strings still use up budget.
		int budget = 65536;
		for (int id : ids) {
			if (budget <= 0) break;
			if (id <= 0 || id > count) continue;
			// Slot 0 holds the count, so the offset for id n is at n * width from the section
			// start.
			int entry = strings.offset + id * width;
			long value = wide ? NativeMapInfo.u32(data, entry) : NativeMapInfo.u16(data, entry);
			// The string must start after the offset table and inside the section. For narrow
			// count 499, the value must lie between 1000 and the section length.
			if (value < width + count * (long)width || value >= strings.length) continue;
			int i = (int)value;
			// Ids that point at the same string are sampled only once.
			if (!offsets.add(i)) continue;
			// The limit shrinks with the budget, so the last sample cannot go past what remains.
			byte[] sample = stringBytes116(data, strings.offset + i, strings.offset + strings.length, Math.min(512, budget));
			boolean nonAscii = false;
			for (byte value8 : sample) nonAscii |= value8 < 0;
			budget -= Math.max(1, sample.length);
			// ASCII-only samples carry no charset evidence and are dropped, but their bytes were
			// already charged to the budget.
			if (nonAscii) samples.add(sample);
		}
		return detectTextCharset116(samples, base);
	}

	/**
	 * Returns null instead of substituting replacement characters, so callers can count malformed
	 * or unmappable bytes against a charset.
	 */
	private static String strict116(byte[] data, Charset charset) {
		try {
			return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException ignored) { return null; }
	}
	private static final String COMMON_KO116 = "\uc774\uac00\uc740\ub294\uc744\ub97c\uc5d0\uc758\uc640\uacfc\ub3c4\uc73c\ub85c\uc11c\ud55c\ud558\ub300\uc9c0\uc788\uc5c6\uc218\uc77c\uadf8\ub108\ub098\uc6b0\uc6b0\ub9ac\ub2e4\ub2c8\uc2dc\uc2a4\uac8c\uac8c\uc784\ud50c\ub808\uc774\uc5b4\uacf5\uaca9\ubc29\uc5b4\ud3ec\ucee4\ub514\ud39c\uc2a4\uc791\uc0dd\uba85\uc720\ub2db\uc120\ud0dd\uba85\ub839\ud655\uc778\ucde8\uc18c\uc784\ubb34\uc2b9\ub9ac\ud328\ubc30\ud14c\ub780\ud504\ub85c\ud1a0\uc800\ud06c\uac74\ubb3c\ubbf8\ub124\ub784\uac00\uc2a4\uc2dc\uc791\uc885\ub8cc\ub3d9\ub9f9\uc801\uad70\uc911\uad6d\uc77c\ubcf8\uc5b8\uc5b4\uc124\uc815\ub3c4\uc6c0\ub9d0\uad6c\ub9e4\uc5c5\uadf8\ub808\uc774\ub4dc\uce74\ub4dc\uc2dc\uac04\ubd84\ucd08\ubc88\uac1c\uc870\ud569\uac00\ub2a5\ubd80\uc871\uc790\uc6d0\ub9c8\ubc95\uccb4\ub825\ubcf4\ud638\ub9c9\uc644\ub8cc\ud544\uc694\uacbd\uace0\uad6c\uc5ed\uc774\ub3d9";
	private static final String COMMON_ZH116 = "\u7684\u4e00\u4e86\u662f\u6211\u4e0d\u5728\u4eba\u4eec\u5011\u6709\u6765\u4f86\u4ed6\u8fd9\u9019\u4e0a\u7740\u8457\u4e2a\u500b\u5730\u5230\u5927\u91cc\u88e1\u8bf4\u8aaa\u53bb\u5b50\u5f97\u4e5f\u548c\u90a3\u8981\u4e0b\u770b\u5929\u65f6\u6642\u8fc7\u904e\u51fa\u5c0f\u4e48\u9ebc\u8d77\u4f60\u5979\u597d\u90fd\u4e3a\u70ba\u4f1a\u6703\u53ef\u6ca1\u6c92\u80fd\u5bf9\u5c0d\u6210\u53ea\u5982\u4e8b\u4e0e\u8207\u7528\u8fd8\u9084\u591a\u8fdb\u9032\u4e8e\u65bc\u5f00\u958b\u53d1\u767c\u56de\u540c\u6700\u524d\u540e\u5f8c\u751f\u4f5c\u4ece\u5f9e\u65e5\u519b\u8ecd\u8005\u65e0\u7121\u5168\u529b\u5173\u95dc\u65b9\u5934\u982d\u77e5\u95ee\u554f\u9053\u957f\u9577\u56fd\u570b\u5b66\u5b78\u95f4\u9593\u5185\u5916\u5fc3\u4ee5\u6218\u6230\u661f\u9645\u969b\u4e89\u722d\u9738\u73a9\u5bb6\u5355\u4f4d\u55ae\u4f4d\u653b\u51fb\u653b\u64ca\u9632\u5fa1\u9632\u79a6\u4efb\u52a1\u4efb\u52d9\u9009\u62e9\u9078\u64c7\u5f00\u59cb\u958b\u59cb\u6e38\u620f\u904a\u6232\u80dc\u5229\u52dd\u5229\u5931\u8d25\u5931\u6557\u53d6\u6d88\u786e\u8ba4\u78ba\u8a8d\u5efa\u7b51\u5efa\u7bc9\u795e\u65cf\u866b\u87f2\u65cf\u4eba\u7c7b\u985e\u77ff\u7926\u7269\u62a4\u8b77\u76fe\u751f\u547d\u80fd\u6e90\u6307\u4ee4\u5361\u724c\u6251\u514b\u64b2\u514b\u5347\u7ea7\u5347\u7d1a\u6240\u9700\u4e0d\u8db3\u65f6\u95f4\u6642\u9593\u5206\u949f\u5206\u9418\u79d2\u968f\u673a\u96a8\u6a5f\u5956\u52b1\u734e\u52f5";
	private static final String[] MARKERS_KO116 = {"게임", "플레이어", "공격", "방어", "유닛", "선택", "취소", "시작", "승리", "프로토스", "테란", "저그", "카드", "미네랄", "디펜스", "포커"};
	private static final String[] MARKERS_JA116 = {"ゲーム", "プレイヤー", "攻撃", "防御", "ユニット", "選択", "キャンセル", "スタート", "ミッション", "テラン", "ザーグ", "プロトス", "マリーン", "マリン", "ゴースト", "カード", "ミネラル", "ポーカー", "ディフェンス"};
	private static final String[] MARKERS_ZH116 = {"星际", "星際", "争霸", "爭霸", "游戏", "遊戲", "玩家", "单位", "單位", "攻击", "攻擊", "防御", "防禦", "任务", "任務", "选择", "選擇", "取消", "胜利", "勝利", "矿物", "礦物", "卡牌", "生命"};

	/**
	 * Scores each candidate charset across all samples. It returns the fallback, or windows-1252
	 * when the fallback is null, unless one candidate is plausible, scores at least 24, and leads
	 * the runner-up by a clear margin.
	 */
	static Charset detectTextCharset116(List<byte[]> samples, Charset fallback) {
		Charset[] candidates = {KOREAN, JAPANESE, CHINESE, TRADITIONAL_CHINESE};
		// Both Chinese candidates share one marker list and one common-character set, so they are
		// told apart only through decoding failures and the characters each decodes to.
		String[][] markersByCandidate = {MARKERS_KO116, MARKERS_JA116, MARKERS_ZH116, MARKERS_ZH116};
		Charset best = fallback != null ? fallback : WESTERN;
		long bestScore = 0, secondScore = 0;
		for (int c = 0; c < 4; c++) {
			int evidence = 0, common = 0, markerHits = 0;
			int kana = 0;
			long score = 0;
			for (byte[] sample : samples) {
				// Samples that are valid UTF-8 are skipped for every candidate, because
				// unicodeLanguage116 handles that text.
				if (strict116(sample, StandardCharsets.UTF_8) != null) continue;
				String text = strict116(sample, candidates[c]);
				if (text == null) {
					// A failed decode costs half the sample length, capped at 16: a 10-byte sample
					// costs 5 and a 40-byte sample costs 16.
					score -= Math.min(16, sample.length / 2);
					continue;
				}
				for (int i = 0; i < text.length();) {
					int code = text.codePointAt(i); i += Character.charCount(code);
					if (code < 0x80) continue;
					boolean hangul = code >= 0xac00 && code <= 0xd7a3;
					boolean ideograph = code >= 0x3400 && code <= 0x9fff || code >= 0x20000 && code <= 0x3134f;
					boolean japaneseKana = code >= 0x3041 && code <= 0x30ff;
					// Characters listed in the common set score 9 and other characters of the
					// expected script score 1. Kana scores 5 for Japanese, and ideographs score 1
					// for Japanese. Half-width katakana costs 3, and other scripts or C1 controls
					// cost 2.
					if (c == 0 && hangul) { evidence++; if (COMMON_KO116.indexOf(code) >= 0) { common++; score += 9; } else score++; }
					else if (c == 1 && japaneseKana) { evidence++; kana++; score += 5; }
					else if (c >= 2 && ideograph) { evidence++; if (COMMON_ZH116.indexOf(code) >= 0) { common++; score += 9; } else score++; }
					else if (c == 1 && ideograph) { evidence++; score += 1; }
					else if (code >= 0xff61 && code <= 0xff9f) score -= 3;
					else if (hangul || ideograph || japaneseKana || code >= 0x80 && code < 0xa0) score -= 2;
				}
				// NFKC turns half-width katakana into full-width forms, so Japanese markers also
				// match half-width text.
				String normalized = c == 1 ? Normalizer.normalize(text, Normalizer.Form.NFKC) : text;
				for (String marker : markersByCandidate[c])
					if (normalized.contains(marker)) { markerHits++; score += 24; }
			}
			// Japanese needs 3 kana or 2 marker hits. The others need at least 3 common characters
			// making up a fifth of their evidence, or 2 marker hits. For example, 4 common out of
			// 20 Hangul passes, since 4*5 >= 20.
			boolean plausible = c == 1 ? kana >= 3 || markerHits >= 2 : common >= 3 && common * 5 >= evidence || markerHits >= 2;
			if (plausible && score >= 24) {
				if (score > bestScore) {
					secondScore = bestScore;
					bestScore = score;
					best = candidates[c];
				} else if (score > secondScore) secondScore = score;
			}
		}
		// The leader needs a margin of max(12, second/8). With 100 against 90 the margin is 12 and
		// 100 < 102, so the fallback wins. With 400 against 300 the margin is 37, so the leader is
		// kept.
		if (bestScore <= 0 || secondScore != 0 && bestScore < secondScore + Math.max(12, secondScore / 8)) {
			return fallback != null ? fallback : WESTERN;
		}
		return best;
	}

	/**
	 * Only samples that decode as valid UTF-8 are counted. The two reference strings tally
	 * traditional and simplified characters, and a tie gives "zh".
	 */
	private static String unicodeLanguage116(List<byte[]> samples) {
		int hangul = 0, kana = 0, han = 0, traditionalHits = 0, simplifiedHits = 0;
		for (byte[] sample : samples) {
			String text = strict116(sample, StandardCharsets.UTF_8);
			if (text == null) continue;
			for (int i = 0; i < text.length();) {
				int code = text.codePointAt(i); i += Character.charCount(code);
				if (code >= 0xac00 && code <= 0xd7a3) hangul++;
				// Kana and Han are counted exclusively for each character, while Hangul is counted
				// independently. Half-width katakana 0xff66–0xff9d also counts as kana.
				if (code >= 0x3041 && code <= 0x30ff || code >= 0xff66 && code <= 0xff9d) kana++;
				else if (code >= 0x3400 && code <= 0x9fff) han++;
				if ("際爭戲單擊禦務選擇勝敗礦護軍單蟲開關設體語國龍".indexOf(code) >= 0) traditionalHits++;
				if ("际争戏单击御务选择胜败矿护军虫开关设体语国龙".indexOf(code) >= 0) simplifiedHits++;
			}
		}
		// Korean is checked first and wins only if the Hangul count is at least 3 and not below
		// the kana count.
		if (hangul >= 3 && hangul >= kana) return "ko";
		if (kana >= 3) return "ja";
		if (han >= 4) return traditionalHits > simplifiedHits ? "zh-TW" : "zh";
		return null;
	}

	/**
	 * Tries Russian signatures, then UTF-8 scripts, then legacy charset scoring, then Western
	 * markers, returning "en" when none of them decide.
	 */
	static String detect(byte[] data) {
		if (isRussian(data)) return "ru";
		String unicodeLanguage = unicodeLanguage116(tableSamples116(data));
		if (unicodeLanguage != null) return unicodeLanguage;
		Charset detected = tableCharset116(data, WESTERN);
		if (detected.equals(KOREAN)) return "ko";
		if (detected.equals(JAPANESE)) return "ja";
		if (detected.equals(CHINESE)) return "zh";
		if (detected.equals(TRADITIONAL_CHINESE)) return "zh-TW";
		if (data == null || data.length < 6 || data.length > 1048576) return "en";
		int count = data[0] & 0xff | (data[1] & 0xff) << 8;
		// Tables with fewer than 100 entries, or whose offset table overruns the data, are treated
		// as English.
		if (count < 100 || 2 + count * 2 > data.length) return "en";
		// Count Western unit-name markers in the first table strings; a language
		// needs more than one hit to replace English.
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < Math.min(count, 228); i++) {
			int offset = data[2 + i * 2] & 0xff | (data[3 + i * 2] & 0xff) << 8;
			if (offset >= 2 + count * 2 && offset < data.length) {
				int length = 0;
				while (offset + length < data.length && length < 200 && data[offset + length] != 0) length++;
				// Strings are decoded as windows-1252 so that accented markers such as "zélote"
				// can match.
				t.append(new String(data, offset, length, WESTERN)).append('\n');
			}
		}
		String names = t.toString().toLowerCase(Locale.ROOT);
		String[][] markers = {
			{"es", "fantasma", "buitre", "goliat", "asedio", "crucero", "zángano", "hidralisco", "fanático", "sonda", "criadero", "superamo"},
			{"de", "feuerfresser", "belagerung", "kreuzer", "berserker", "goliath", "drohne", "brutstätte", "schleicher", "räuber"},
			{"fr", "fantôme", "vautour", "siège", "croiseur", "zélote", "dominant", "couveuse", "aiguille", "saboteur"}
		};
		String best = "en";
		// Starting at 1 means a language needs at least two hits. Because the test is strict, a
		// tie keeps the language that was listed earlier.
		int bestHits = 1;
		for (String[] language : markers) {
			int hits = 0;
			for (int i = 1; i < language.length; i++) if (names.contains(language[i])) hits++;
			if (hits > bestHits) { bestHits = hits; best = language[0]; }
		}
		return best;
	}

	/** Reports whether at least three Russian unit-name signatures occur in the first table strings. */
	static boolean isRussian(byte[] data) {
		if (data == null || data.length < 6 || data.length > 1048576) return false;
		int count = data[0] & 0xff | (data[1] & 0xff) << 8;
		if (count < 100 || 2 + count * 2 > data.length) return false;
		StringBuilder t = new StringBuilder();
		// Reads at most 228 entries of up to 200 bytes each, using the same offset bounds as
		// detect.
		for (int i = 0; i < Math.min(count, 228); i++) {
			int offset = data[2 + i * 2] & 0xff | (data[3 + i * 2] & 0xff) << 8;
			if (offset >= 2 + count * 2 && offset < data.length) {
				int length = 0;
				while (offset + length < data.length && length < 200 && data[offset + length] != 0) length++;
				t.append(new String(data, offset, length, RUSSIAN)).append('\n');
			}
		}
		String names = t.toString().toLowerCase(Locale.ROOT);
		String[] signatures = {"морпех", "пехота", "призрак", "привидение", "трутень", "зерг", "терран", "зонд", "зилот", "гидралиск"};
		int matches = 0;
		// Names are lowercased with Locale.ROOT, so capitalised Cyrillic also matches. Each
		// signature counts once however often it appears.
		for (String signature : signatures) if (names.contains(signature)) matches++;
		return matches >= 3;
	}
	static boolean installedRussian(File installDirectory) { return installedLanguage(installDirectory).equals("ru"); }
	/**
	 * Uses the detect result of the first archive that yields a non-empty table, even when that
	 * result is "en". Read failures thrown as RuntimeException move on to the next name, and "en"
	 * is returned when no archive gives a table.
	 */
	static String installedLanguage(File installDirectory) {
		// Archives are checked in this order; a case-insensitive directory scan
		// finds them when the exact name is missing.
		String[] names = {"patch_rt.mpq", "BROODAT.MPQ", "STARDAT.MPQ"};
		for (String name : names) {
			File archive = new File(installDirectory, name);
			if (!archive.isFile()) {
				// With a null install directory the case-insensitive scan is skipped.
				File[] children = installDirectory == null ? null : installDirectory.listFiles();
				if (children != null) {
					for (File candidate : children) {
						if (candidate.getName().equalsIgnoreCase(name) && candidate.isFile()) {
							archive = candidate;
							break;
						}
					}
				}
			}
			if (!archive.isFile()) continue;
			try {
				byte[] table = NativeBridge.archiveText(archive.getPath());
				if (table != null && table.length > 0) return detect(table);
			} catch (RuntimeException ignored) {}
		}
		return "en";
	}

	/** The single-byte glyph code of a code point in {@link #charset()}, or -1 if there is none. */
	static int glyphCode(int code) {
		// ASCII maps to itself in every supported charset.
		if (code < 0x80) return code;
		Charset charset = charset();
		// The multibyte charsets give no single-byte code for non-ASCII input.
		if (charset.equals(KOREAN) || charset.equals(JAPANESE)
				|| charset.equals(CHINESE) || charset.equals(TRADITIONAL_CHINESE))
			return -1;
		// Surrogates and invalid code points are rejected first, because Character.toChars throws
		// on invalid values.
		if (!Character.isValidCodePoint(code) || code >= 0xd800 && code <= 0xdfff) return -1;
		String text = new String(Character.toChars(code));
		byte[] encoded = text.getBytes(charset());
		// Unmappable characters come back from getBytes as a replacement byte, so the round trip
		// must reproduce the text. For example, 'é' in windows-1252 encodes to 0xE9 and decodes
		// back to 'é'.
		if (encoded.length != 1 || !new String(encoded, charset()).equals(text)) return -1;
		int value = encoded[0] & 0xff;
		// Without Russian data, bytes 0x80–0x9f are refused. The euro sign, for example, encodes
		// to 0x80 in windows-1252 and yields -1.
		return russianData || value < 0x80 || value > 0x9f ? value : -1;
	}
}
