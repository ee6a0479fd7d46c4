package org.welvitec.androidtest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Immutable translation table for the Android UI. Text without a table
 * entry is left untouched.
 */
final class PortText {
    private static final String[] LANGUAGES =
            {"en", "ru", "de", "es", "fr", "zh", "zh-TW", "ko", "ja"};
    static volatile String language = LANGUAGES[0];
    private static Runnable tableLoader;
    private static volatile Map<String, String[]> entries = Collections.emptyMap();
    private static volatile List<String> keys = Collections.emptyList();
    private static volatile List<Set<String>> translatedValues = Collections.emptyList();
    private static final Map<String, String> cache = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 2048;
        }
    });

    static synchronized void setTableLoader(Runnable loader) {
        if (entries.isEmpty()) tableLoader = loader;
    }

    static void load(InputStream in) throws IOException {
        HashMap<String, String[]> loaded = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] columns = line.split("\t", -1);
                if (columns.length != LANGUAGES.length) throw new IOException("Invalid UI translation row");
                for (int i = 0; i < columns.length; i++) columns[i] = columns[i].replace("\\n", "\n");
                loaded.put(columns[0], columns);
            }
        }
        ArrayList<String> longestFirst = new ArrayList<>(loaded.keySet());
        Collections.sort(longestFirst, (a, b) -> Integer.compare(b.length(), a.length()));
        List<Set<String>> values = new ArrayList<>();
        for (int language = 0; language < LANGUAGES.length; language++) {
            HashSet<String> column = new HashSet<>();
            for (String[] row : loaded.values()) column.add(row[language]);
            values.add(Collections.unmodifiableSet(column));
        }
        entries = Collections.unmodifiableMap(loaded);
        keys = Collections.unmodifiableList(longestFirst);
        translatedValues = Collections.unmodifiableList(values);
        cache.clear();
    }

    static synchronized void select(String tag) {
        String requested = normalizeLanguage(tag);
        if (!requested.equals(LANGUAGES[0]) && tableLoader != null) {
            tableLoader.run();
            if (!entries.isEmpty()) tableLoader = null;
        }
        language = requested;
        cache.clear();
    }

    static String[] availableLanguages(boolean songLanguages) {
        return LANGUAGES.clone();
    }

    static String normalizeLanguage(String tag) {
        if (tag == null) return LANGUAGES[0];
        String normalized = tag.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("zh") || normalized.startsWith("zh-")) {
            return normalized.contains("-hant") || normalized.matches("zh-(tw|hk|mo)(-.*)?")
                    ? "zh-TW" : "zh";
        }
        int dash = normalized.indexOf('-');
        if (dash >= 0) normalized = normalized.substring(0, dash);
        for (String supported : LANGUAGES) if (supported.equals(normalized)) return supported;
        return LANGUAGES[0];
    }

    private static int languageColumn() {
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i].equals(language)) return i;
        return 0;
    }

    static String text(String source) {
        if (source == null || source.isEmpty()) return source;
        String translatedData = GameLocales149.installedText(source);
        if (translatedData != null) return preserveHotkey(source, translatedData);
        if (language.equals(LANGUAGES[0])) return source;
        Map<String, String> current = cache;
        String cached = current.get(source);
        if (cached != null) return cached;
        String localised = preserveHotkey(source, translate(source, 0));
        current.put(source, localised);
        return localised;
    }

    /** Returns installed game text, the table entry for the current language, or the original text. */
    static String known(String source) {
        String translatedData = GameLocales149.installedText(source);
        if (translatedData != null) return translatedData;
        String[] row = entries.get(source);
        return row == null ? source : row[languageColumn()];
    }

    /**
     * Carries the hotkey markers of the source text over to its translation,
     * placing them around the matching key character in the translated text.
     */
    static String preserveHotkey(String source, String localised) {
        if (source == null || localised == null || source.equals(localised)) return localised;
        if (localised.indexOf('\u0003') >= 0 || localised.indexOf('\u0004') >= 0) return localised;
        String sourceText = source.replaceAll("[\\x01-\\x08\\x0B-\\x1F]", "");
        if (sourceText.equals(localised)) return source;
        for (int i = 0; i < source.length(); i++) {
            char marker = source.charAt(i);
            if (marker != '\u0003' && marker != '\u0004') continue;
            int end = i + 1;
            while (end < source.length() && source.charAt(end) >= 0x20) end++;
            if (end >= source.length()) continue;
            char modifierTerminator = source.charAt(end);
            if (modifierTerminator != '\u0001' && modifierTerminator != '\u0002') continue;
            String key = source.substring(i + 1, end);
            if (key.length() != 1 && !key.equalsIgnoreCase("Esc")) continue;
            String stripped = localised.replaceAll("[\\x01-\\x08\\x0B-\\x1F]", "");
            String prefix = stripped.endsWith("...") ? stripped.substring(0, stripped.length() - 3) : null;
            int at = -1;
            if (prefix != null && sourceText.replace('\n', ' ').startsWith(prefix)) {
                at = source.substring(0, i).replaceAll("[\\x01-\\x08\\x0B-\\x1F]", "").length();
                if (at + key.length() > prefix.length()) at = -1;
            } else if (marker != '\u0003') {
                for (int candidate = 0; candidate + key.length() <= stripped.length(); candidate++) {
                    if (stripped.regionMatches(false, candidate, key, 0, key.length())) {
                        at = candidate;
                        break;
                    }
                }
                if (at < 0) {
                    for (int candidate = 0; candidate + key.length() <= stripped.length(); candidate++) {
                        if (stripped.regionMatches(true, candidate, key, 0, key.length())) {
                            at = candidate;
                            break;
                        }
                    }
                }
            } else {
                int closing = end + 1;
                if (i == 0 || source.charAt(i - 1) != '[' || closing >= source.length() || source.charAt(closing) != ']') continue;
                String queued = "[" + key + "]";
                for (int candidate = 0; candidate + queued.length() <= stripped.length(); candidate++) {
                    if (stripped.regionMatches(true, candidate, queued, 0, queued.length())) {
                        at = candidate + 1;
                        break;
                    }
                }
            }
            if (at < 0) return stripped;
            return stripped.substring(0, at) + marker
                    + stripped.substring(at, at + key.length()) + source.charAt(end)
                    + stripped.substring(at + key.length());
        }
        return localised;
    }

    private static String translate(String source, int depth) {
        if (depth > 5) return source;
        int column = languageColumn();
        String value = source.replaceAll("[\\x01-\\x08\\x0B-\\x1F]", "");
        String stripped = value.trim();
        String[] exact = entries.get(stripped);
        if (exact == null && column < translatedValues.size() && translatedValues.get(column).contains(stripped)) {
            return source;
        }
        if (exact != null) return value.replace(stripped, exact[column]);
        for (String prefix : new String[]{"✓ ", "○ ", "> "}) {
            if (value.startsWith(prefix)) return prefix + translate(value.substring(prefix.length()), depth + 1);
        }
        if (value.contains(" · ")) {
            String[] parts = value.split(" · ", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = translate(parts[i], depth + 1);
            return String.join(" · ", parts);
        }
        if (value.matches("[0-9 /]+ (maps|movies)")) {
            int space = value.lastIndexOf(' ') + 1;
            String[] row = entries.get(value.substring(space));
            return row == null ? source : value.substring(0, space) + row[column];
        }
        if (value.contains("\n") || value.contains("\t")) {
            StringBuilder builder = new StringBuilder();
            int start = 0;
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == '\n' || value.charAt(i) == '\t') {
                    builder.append(translate(value.substring(start, i), depth + 1)).append(value.charAt(i));
                    start = i + 1;
                }
            }
            return builder.append(translate(value.substring(start), depth + 1)).toString();
        }
        for (String prefix : keys) {
            if (value.startsWith(prefix + ": ")) {
                return entries.get(prefix)[column] + ": " + translate(value.substring(prefix.length() + 2), depth + 1);
            }
            if (value.startsWith(prefix + " ") && value.length() > prefix.length() + 1
                    && (Character.isDigit(value.charAt(prefix.length() + 1)) || prefix.endsWith("…"))) {
                return entries.get(prefix)[column] + " " + translate(value.substring(prefix.length() + 1), depth + 1);
            }
        }
        for (String prefix : new String[]{
                "Train ", "Build ", "Research ", "Morph ", "Upgrade ", "Load Slot ", "Slot ",
                "Import ", "Imported ", "Missing   ", "Ready   ", "Game saved in Slot ",
                "Multiplayer game saved in Slot ", "Starting in ", "Selection assigned to group ",
                "Group ", "Delete ", "Connect to ", "Hosting as ",
                "Tap a destination slot to move ", "Replace the game in Slot "}) {
            String[] row = entries.get(prefix.trim());
            if (row != null && value.startsWith(prefix)) {
                return row[column] + " " + translate(value.substring(prefix.length()), depth + 1);
            }
        }
        return source;
    }
}
