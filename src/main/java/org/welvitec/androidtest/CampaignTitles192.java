/*
 * Resolves display titles for cinematics and history rows from three sources: a binary string
 * table read through a caller-supplied Reader, story-script bytes whose quoted headings on lower
 * pages give a title, and a JSON history file. Each source has its own cache on the instance:
 * captions in a 96-entry LRU, table bytes per resource and locale, and parsed histories per file
 * path, size and modification time. clear() empties all three. filmRow and historyRow turn
 * cinematic paths and external row numbers into the row numbers used here, and titlePart uses the
 * row to decide which prefixes to strip.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampaignTitles192 {
    /**
     * Called only on a cache miss; any exception it throws is swallowed and treated as no data.
     */
    interface Reader {
        byte[] read() throws Exception;
    }

    /**
     * Access-ordered because the third argument is true, so get() refreshes an entry and adding a
     * 97th key evicts the least recently used one.
     */
    private final Map<String, String> captions = new LinkedHashMap<String, String>(96, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 96;
        }
    };
    /**
     * Unbounded; failed or oversized reads are stored as empty arrays so they are not retried.
     */
    private final Map<String, byte[]> coreHistory = new LinkedHashMap<>();
    private final Map<String, JSONArray> histories = new LinkedHashMap<>();

    void clear() {
        captions.clear();
        histories.clear();
        coreHistory.clear();
    }

    private static String titlePart(String value, int row) {
        // Strips leading numbering, including full-width punctuation: " 12a) Name" becomes "Name".
        String title = StockText143.stockValue149(value).replaceFirst("^\\s*[0-9]+[\\p{L}]?[.、．)]\\s*", "").trim();
        // For row 1 and the rows filmRow can return, a label of up to 24 characters ending in a
        // colon is also dropped, so "Part 2: Name" becomes "Name".
        return row == 1 || row >= 12 && row <= 15 || row >= 27 && row <= 30 ||
                row >= 42 && row <= 45 || row >= 85 && row <= 87 ?
                title.replaceFirst("^[^:：]{1,24}[:：]\\s*", "") : title;
    }

    // Table layout: little-endian entry count, then one 16-bit offset per entry
    // pointing at a zero-terminated string.
    static String tableTitle(byte[] data, int row, String locale) {
        if (data == null || data.length < 4 || data.length > 1_048_576 || row < 1)
            return "";
        // Little-endian count: bytes 03 00 give 3 entries, and the offset table then spans bytes 0
        // to 7 (2 + 3*2 = 8).
        int count = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        if (row > count) return "";
        int tableLength = 2 + count * 2;
        if (tableLength > data.length) return "";
        // Rows are 1-based and the count takes bytes 0–1, so row 3 reads its offset from bytes
        // 6–7; row ≤ count keeps this inside tableLength.
        int offset = row * 2;
        int start = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
        if (start < tableLength || start >= data.length) return "";
        int end = start;
        // The loop may run one byte past the limit so that the next check can tell an over-long
        // string (more than 1024 bytes) from one that fits; over-long or unterminated strings give
        // "".
        while (end < data.length && end - start <= 1_024 && data[end] != 0)
            ++end;
        if (end >= data.length || end - start > 1_024) return "";
        return titlePart(NativeScenarioText.decode(
                data, start, end - start, GameLanguage.charsetFor116(locale)), row);
    }

    String coreTitle(int resourceId, int row, String locale, Reader reader) {
        if (row < 1) return "";
        // Locale is part of the key because the reader's bytes and the charset both depend on it.
        String key = resourceId + "|" + locale;
        byte[] data = coreHistory.get(key);
        if (data == null) {
            try {
                data = reader.read();
            } catch (Exception ignored) {
            }
            // tableTitle rejects arrays shorter than 4 bytes, so a cached empty array always
            // yields "".
            if (data == null || data.length > 1_048_576)
                data = new byte[0];
            coreHistory.put(key, data);
        }
        return tableTitle(data, row, locale);
    }

    /**
     * Exact, case-sensitive path match; unknown paths give 0, which tableTitle rejects.
     */
    static int filmRow(String cinematic) {
        switch (cinematic) {
        case "smk/terran1.smk":
            return 12;
        case "smk/terran2.smk":
            return 13;
        case "smk/terran3.smk":
            return 14;
        case "smk/terran4.smk":
            return 15;
        case "smk/protoss1.smk":
            return 27;
        case "smk/protoss2.smk":
            return 28;
        case "smk/protoss3.smk":
            return 29;
        case "smk/protoss4.smk":
            return 30;
        case "smk/zerg1.smk":
            return 42;
        case "smk/zerg2.smk":
            return 43;
        case "smk/zerg3.smk":
            return 44;
        case "smk/zerg4.smk":
            return 45;
        case "smk/xprotoss.smk":
            return 86;
        case "smk/xterran.smk":
            return 87;
        case "smk/xzerg.smk":
            return 85;
        default:
            return 0;
        }
    }

    String title(File file, String cinematic, String locale,
                 String fileName, Reader reader) {
        // Missing or non-regular files return fileName without calling the reader.
        if (file != null && file.isFile()) {
            // Length and modification time in the key make a changed file miss the cache and be
            // read again.
            String key = file.getAbsolutePath() + "|" + file.length() + "|" +
                    file.lastModified() + "|" + cinematic + "|" + locale;
            String title = captions.get(key);
            if (title == null) {
                title = "";
                try {
                    title = storyTitle(reader.read(), GameLanguage.charsetFor116(locale));
                } catch (Exception ignored) {
                }
                // Empty results are cached too, so a failed read is not retried until the file
                // changes or the entry is evicted.
                captions.put(key, title);
            }
            // A title equal to fileName, ignoring case, counts as no title.
            if (!title.isEmpty() && !title.equalsIgnoreCase(fileName))
                return title;
        }
        return fileName;
    }

    /**
     * Examples: 103 gives 34, 203 gives 19, 415 gives 70, 406 gives 71, and 504, 514 and 524 all
     * give 77; unmatched numbers give 0.
     */
    static int historyRow(int row) {
        if (row == 50) return 1;
        if (row >= 1 && row <= 6) return row + 1;
        if (row == 8 || row == 9) return row;
        if (row == 11 || row == 12) return row - 1;
        if (row >= 101 && row <= 110) return row - 69;
        if (row >= 201 && row <= 210) return row - 184;
        if (row >= 301 && row <= 308) return row - 244;
        if (row >= 401 && row <= 405) return row - 336;
        if (row == 415) return 70;
        if (row >= 406 && row <= 408) return row - 335;
        if (row >= 501 && row <= 509) return row - 427;
        if (row == 510) return 84;
        if (row == 599) return 83;
        return row >= 514 && row <= 554 && row % 10 == 4 ? 77 : 0;
    }

    /**
     * Row 1 gives histTERRAN_0, rows 69/70 give histEXPTERRAN_5a/5b, row 71 gives histEXPTERRAN_6;
     * unlisted rows give "".
     */
    private static String historyKey(int row) {
        if (row <= 11) return "histTERRAN_" + (row - 1);
        if (row >= 17 && row <= 26) return "histPROTOSS_" + (row - 16);
        if (row >= 32 && row <= 41) return "histZERG_" + (row - 31);
        if (row >= 57 && row <= 64) return "histEXPPROTOSS_" + (row - 56);
        if (row >= 65 && row <= 73)
            return row == 69 || row == 70 ? "histEXPTERRAN_" + (row == 69 ? "5a" : "5b") :
                    "histEXPTERRAN_" + (row <= 68 ? row - 64 : row - 65);
        if (row >= 74 && row <= 82) return "histEXPZERG_" + (row - 73);
        return row == 84 ? "histEXPZERG_10" : "";
    }

    String historyTitle(File file, int row) {
        // Files over 2 MiB give "" without being read; a missing file reports length 0, fails to
        // read and caches an empty array.
        if (row < 1 || file.length() > 2L * 1024 * 1024) return "";
        String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        JSONArray history = histories.get(key);
        if (history == null) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Drops a leading byte-order mark so the text starts at the JSON array.
                if (text.startsWith("\uFEFF")) text = text.substring(1);
                history = new JSONArray(text);
            } catch (Exception ignored) {
                history = new JSONArray();
            }
            // Bounds the cache by dropping every entry once 12 are held.
            if (histories.size() >= 12) histories.clear();
            histories.put(key, history);
        }
        String searchKey = historyKey(row);
        JSONObject object = null;
        boolean indexed = false;
        for (int i = 0; i < history.length(); i++) {
            JSONObject candidate = history.optJSONObject(i);
            if (candidate == null) continue;
            // "Key" is preferred and "id" is the fallback.
            String candidateKey = candidate.optString("Key", candidate.optString("id"));
            if (candidateKey.isEmpty()) continue;
            // Set by any keyed entry, even one that does not match, which disables the positional
            // fallback.
            indexed = true;
            if (candidateKey.equalsIgnoreCase(searchKey)) {
                object = candidate;
                break;
            }
        }
        // Without any keyed entries, fall back to positional lookup.
        if (!indexed) object = history.optJSONObject(row - 1);
        // Unkeyed rows such as 13 use position only if an anchor confirms the order: row 13 has
        // anchor 2, so index 1 must be keyed histTERRAN_1.
        if (object == null && searchKey.isEmpty()) {
            int anchor = row <= 15 ? 2 : row <= 30 ? 17 : row <= 45 ? 32 : 84;
            JSONObject test = history.optJSONObject(anchor - 1);
            if (test != null && historyKey(anchor).equalsIgnoreCase(
                    test.optString("Key", test.optString("id"))))
                object = history.optJSONObject(row - 1);
        }
        // Non-string Values, such as numbers, are rejected.
        if (object == null || !(object.opt("Value") instanceof String)) return "";
        String title = titlePart(object.optString("Value"), row);
        return title.length() <= 256 ? title : "";
    }

    /**
     * Replaces a quoted first line that equals english (ignoring case, with ’ treated as ') by
     * title, keeping the quotes and the following lines: "“Old”\nrest" becomes "“New”\nrest"; any
     * other text is returned unchanged.
     */
    static String localizeHeading(String text, String english, String title) {
        if (text == null || english.isEmpty() || title.isEmpty() ||
                english.equalsIgnoreCase(title)) return text;
        int newline = text.indexOf('\n');
        String first = newline < 0 ? text : text.substring(0, newline);
        if (first.length() < 3) return text;
        // Read two characters at a time, as an opening and a closing quote.
        String pairs = "\"\"“”«»„“「」『』＂＂";
        // The first pair that matches decides; if its inner text differs, the text is returned
        // without trying other pairs.
        for (int i = 0; i < pairs.length(); i += 2) {
            if (first.charAt(0) != pairs.charAt(i) ||
                    first.charAt(first.length() - 1) != pairs.charAt(i + 1))
                continue;
            String value = first.substring(1, first.length() - 1).trim().replace('’', '\'');
            if (!value.equalsIgnoreCase(english.replace('’', '\'')))
                return text;
            return first.charAt(0) + title + first.charAt(first.length() - 1) +
                    (newline < 0 ? "" : text.substring(newline));
        }
        return text;
    }

    static String storyTitle(byte[] data, Charset charset) {
        // Data over 256 KiB gives "".
        if (data == null || data.length > 256 * 1024) return "";
        String title = "";
        for (StoryScript151.Page page : StoryScript151.parse(
                NativeScenarioText.decode(data, 0, data.length, charset))) {
            if (!page.lower || page.text.isEmpty()) continue;
            String first = page.text.split("\n", 2)[0].trim();
            if (first.length() < 3) continue;
            String pairs = "\"\"“”«»„“「」『』＂＂";
            for (int i = 0; i < pairs.length(); i += 2) {
                if (first.charAt(0) != pairs.charAt(i) ||
                        first.charAt(first.length() - 1) != pairs.charAt(i + 1))
                    continue;
                // Control characters become spaces and runs of whitespace collapse to one.
                String next = first.substring(1, first.length() - 1)
                        .replaceAll("[\\x00-\\x1f\\x7f]", " ")
                        .trim().replaceAll("\\s+", " ");
                if (!next.isEmpty() && next.length() <= 256) {
                    // Two different quoted headings make the title ambiguous, so "" is returned;
                    // repeats of the same heading are allowed.
                    if (!title.isEmpty() && !title.equals(next)) return "";
                    title = next;
                }
                break;
            }
        }
        return title;
    }

    /**
     * Reads the locale from paths shaped root/locales/<name>/…; parts.length > 2 requires
     * something below <name>, and an empty or "auto" code falls back.
     */
    static String fileLocale(File file, File root, String fallback) {
        if (file == null || root == null) return fallback;
        String[] parts = root.toPath().relativize(file.toPath())
                .toString().replace('\\', '/').split("/");
        if (parts.length > 2 && parts[0].equals("locales")) {
            String value = GameLocales149.code(parts[1]);
            if (!value.isEmpty() && !value.equals("auto")) return value;
        }
        return fallback;
    }
}
