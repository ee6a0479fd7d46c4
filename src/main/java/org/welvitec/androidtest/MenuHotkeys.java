/*
 * Gives each menu entry at most one key, with no two entries sharing a key, in three passes over
 * the same list: mnemonics already marked in a label, then the key the entry's id held at an
 * earlier call, then the first unused lowercase letter or digit from a candidate string built from
 * the labels. The used set is shared across the passes, so an earlier pass wins any clash. The
 * remembered keys survive between calls until the context id or language changes. decorate then
 * rewrites each label to show its key, and fit and paintCaption adjust such labels for drawing.
 */
package org.welvitec.androidtest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns unique keyboard hotkeys to the entries of a menu, keeping earlier
 * assignments for the same context and language where possible.
 */
final class MenuHotkeys {
    /**
     * label is the translated form of source, and a null label becomes empty; shown and key are
     * overwritten on every assign call.
     */
    static final class Entry {
        final String id;
        final String source;
        final String label;
        String shown;
        int key;
        Entry(String id, String label) { this.id = id;
            this.source = label == null ? "" : label;
            this.label = PortText.text(this.source); shown = this.label; }
    }

    /**
     * Holds the "contextId|language" string that the keys in previous belong to.
     */
    private String context = "";
    private final Map<String, Integer> previous = new HashMap<>();

    // Explicit mnemonics win, then keys remembered for the same entry, then the first free
    // character from the label's initials, letters, source text and finally digits and letters.
    void assign(String contextId, List<Entry> entries) {
        // Including the language means a language switch drops the remembered keys, since the
        // translated labels may no longer contain those characters.
        String key = contextId + "|" + PortText.language;
        if (!key.equals(context)) {
            previous.clear();
            context = key;
        }
        Set<Integer> used = new HashSet<>();
        // Clears the results of the last call so that old keys neither count as taken nor survive
        // unassigned.
        for (Entry entry : entries) entry.key = 0;
        for (Entry entry : entries) {
            int explicit = MenuLabels.mnemonic(entry.label);
            // used.add returns false for a key already taken, so a second entry with the same
            // mnemonic gets nothing here and falls through to the later passes.
            if (explicit != 0 && used.add(explicit)) entry.key = explicit;
        }
        for (Entry entry : entries) {
            // Entries whose cleaned label is blank get no key from any pass.
            if (entry.key == 0 && !NativeArt.clean(entry.label).trim().isEmpty()) {
                Integer stable = previous.get(entry.id);
                if (stable != null && used.add(stable)) entry.key = stable;
            }
        }
        for (Entry entry : entries) {
            String name = NativeArt.clean(entry.label);
            if (entry.key == 0 && !name.trim().isEmpty()) {
                int cut = name.indexOf(':');
                // Text after the first colon is skipped, so "Volume: 5" offers only the characters
                // of "Volume" before the source text.
                if (cut >= 0) name = name.substring(0, cut);
                // For "Save as" the candidates begin "Sa" (initials), then "Saveas" (letters), so
                // the first free key among s, a, v, e is chosen.
                String candidates = initials(name) + letters(name) + name
                        + initials(NativeArt.clean(entry.source)) + NativeArt.clean(entry.source) + "1234567890abcdefghijklmnopqrstuvwxyz";
                for (int i = 0; i < candidates.length(); i++) {
                    int candidate = ascii(candidates.charAt(i));
                    if (candidate != 0 && used.add(candidate)) { entry.key = candidate; break; }
                }
            }
            entry.shown = decorate(entry.label, entry.key);
            if (entry.key != 0) previous.put(entry.id, entry.key);
        }
        // Once more than 256 ids are remembered, the map is rebuilt from this call's entries only.
        if (previous.size() > 256) {
            previous.clear();
            for (Entry entry : entries) if (entry.key != 0) previous.put(entry.id, entry.key);
        }
    }

    private static String initials(String text) {
        StringBuilder result = new StringBuilder();
        boolean start = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ascii(c) is at least 'a' only for ASCII letters of either case, because digits map
            // to '0'..'9' and everything else maps to 0.
            if (start && ascii(c) >= 'a') result.append(c);
            start = Character.isWhitespace(c) || c == '/' || c == '-';
        }
        return result.toString();
    }

    private static String letters(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) if (ascii(text.charAt(i)) >= 'a') result.append(text.charAt(i));
        return result.toString();
    }

    private static int ascii(char c) {
        c = Character.toLowerCase(c);
        // Lowercasing first lets an upper-case label character match a lowercase key.
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ? c : 0;
    }

    /**
     * Marks the hotkey character inside the label when it is present, restoring
     * the preceding text colour after it; otherwise appends a bracketed key suffix.
     */
    static String decorate(String label, int key) {
        if (key == 0) return withoutMnemonic(label);
        if (MenuLabels.mnemonic(label) == key) return label;
        String clean = withoutMnemonic(label);
        char normal = (char) 1;
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // Characters below a space act as colour codes and are remembered, apart from tab,
            // newline and codes 18 and 19, so that the code written after the key restores the
            // colour in force.
            if (c < ' ') { if (c != '\t' && c != '\n' && c != 18 && c != 19) normal = c; continue; }
            if (ascii(c) == key) return clean.substring(0, i) + (char) 4 + c + normal + clean.substring(i + 1);
        }
        String cap = keyText(key);
        // If the key is not in the text, for example '7' on "Open", the result reads "Open [7]",
        // with codes marking the key.
        return clean + (char) 1 + " [" + (char) 4 + cap + (char) 1 + "]";
    }

    private static String keyText(int key) {
        return key == 27 ? "Esc" : String.valueOf(Character.toUpperCase((char) key));
    }

    private static String withoutMnemonic(String text) {
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // A code 4 followed by one character or "Esc" and then code 1 or 2 counts as a mark;
            // only the 4 is dropped, and any other 4 is kept.
            if (text.charAt(i) == 4) {
                int end = i + 1;
                while (end < text.length() && text.charAt(end) >= ' ') end++;
                String word = text.substring(i + 1, end);
                if (end < text.length() && (text.charAt(end) == 1 || text.charAt(end) == 2)
                        && (word.length() == 1 || word.equalsIgnoreCase("Esc"))) {
                    clean.append(word);
                    clean.append(text.charAt(end));
                    i = end;
                    continue;
                }
            }
            clean.append(text.charAt(i));
        }
        return clean.toString();
    }

    static String fit(NativeArt.Font font, String label, int width) {
        int key = MenuLabels.mnemonic(label);
        String text = NativeArt.clean(PortText.text(label)).replace('\n', ' ');
        if (font.measure(text) <= width) return label;
        text = NativeResults.fit(font, text, width);
        if (key == 0) return text;
        // If the shortened text still contains the key character, that character is marked in
        // place.
        for (int i = 0; i < text.length(); i++) if (ascii(text.charAt(i)) == key) return decorate(text, key);
        String suffix = " [" + (char) 4 + keyText(key) + (char) 1 + "]";
        width -= font.measure(suffix);
        // Otherwise the text is shortened again to leave room for the suffix; if less than the
        // width of "..." remains, only the trimmed suffix is returned.
        return width >= font.measure("...") ? NativeResults.fit(font, NativeArt.clean(PortText.text(label)).replace('\n', ' '), width) + suffix : suffix.trim();
    }

    static String paintCaption(NativeArt.Font font, String label, int centered) {
        // Game fonts with a marked key have their first code 4 replaced by code 3, except when
        // centered is 3 or 5.
        if (!font.game || centered == 3 || centered == 5 || MenuLabels.mnemonic(label) == 0) return label;
        int at = label.indexOf((char) 4);
        return label.substring(0, at) + (char) 3 + label.substring(at + 1);
    }
}
