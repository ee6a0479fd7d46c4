/*
 * Keeps small caches that let HUD code reuse earlier results when inputs repeat. Text is a
 * least-recently-used map from text and width to a value, evicting by entry count and by total
 * rendered characters. Tiles remembers, per slot, the image object and state string last used.
 * Fields and Rows memoize the tab and newline splitting of the last input, comparing by string
 * content.
 */
package org.welvitec.androidtest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounds the mutable lookup structures used by the HUD. */
final class HudCache165 {
    private HudCache165() { }

    /** Keeps cached text values bounded by entries and retained characters. */
    static final class Text<V> {
        private static final int MAX_ENTRIES = 64;
        private static final int MAX_CHARS = 8192;
        /**
         * Access order (true) makes get and put move an entry to the end, so the iterator's first
         * entry is always the least recently used one that put evicts.
         */
        private final LinkedHashMap<Key, Entry<V>> values =
                new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Sum of the sizes of all retained entries, kept in step by put, eviction and clear.
         */
        private int characters;

        V get(String text, int width) {
            Entry<V> entry = values.get(new Key(text, width));
            return entry == null ? null : entry.value;
        }

        /**
         * Values over 8192 characters are returned uncached; sizes below 1 count as 1, and
         * replacing a key adjusts the total by the difference. With 8000 cached, a 500 put makes
         * 8500, so oldest entries go until the total is at most 8192 and at most 64 remain; the
         * new entry is newest and fits, so it survives.
         */
        V put(String text, int width, V value, int renderedCharacters) {
            int size = Math.max(1, renderedCharacters);
            if (size > MAX_CHARS) return value;
            Key key = new Key(text, width);
            Entry<V> old = values.put(key, new Entry<>(value, size));
            characters += size - (old == null ? 0 : old.characters);
            while (values.size() > MAX_ENTRIES || characters > MAX_CHARS) {
                Map.Entry<Key, Entry<V>> eldest = values.entrySet().iterator().next();
                characters -= eldest.getValue().characters;
                values.remove(eldest.getKey());
            }
            return value;
        }

        void clear() {
            values.clear();
            characters = 0;
        }

        /**
         * Equal only when both text content and width match, so one string at two widths makes two
         * entries.
         */
        private static final class Key {
            final String text;
            final int width;

            Key(String text, int width) {
                this.text = text;
                this.width = width;
            }

            @Override public int hashCode() { return text.hashCode() * 31 + width; }

            @Override public boolean equals(Object other) {
                if (!(other instanceof Key)) return false;
                Key key = (Key) other;
                return width == key.width && text.equals(key.text);
            }
        }

        private static final class Entry<V> {
            final V value;
            final int characters;

            Entry(V value, int characters) {
                this.value = value;
                this.characters = characters;
            }
        }
    }

    /** Reuses an image only when its identity and state are unchanged. */
    static final class Tiles {
        private final Object[] images;
        private final String[] states;

        Tiles(int count) {
            images = new Object[count];
            states = new String[count];
        }

        /**
         * Image is compared by reference, state by content; a null image never matches, state must
         * not be null, and index must be below the constructor's count.
         */
        boolean matches(int index, Object image, String state) {
            return image != null && images[index] == image && state.equals(states[index]);
        }

        void remember(int index, Object image, String state) {
            images[index] = image;
            states[index] = state;
        }

        void clear() {
            Arrays.fill(images, null);
            Arrays.fill(states, null);
        }
    }

    /** Reuses the split fields of the last row read. */
    static final class Fields {
        private String source;
        private String[] fields;

        /**
         * Returns the same array while row is unchanged, so callers share it. Unlike Rows,
         * split("\t") drops trailing empty fields.
         */
        String[] read(String row) {
            if (!row.equals(source)) {
                source = row;
                fields = row.split("\t");
            }
            return fields;
        }
    }

    /** Parses a payload once and parses again only when it changes. */
    static final class Rows {
        private String source;
        String[] lines;
        String[][] fields;
        private String tail;

        /**
         * Lines are split on newline with trailing empty lines dropped, fields on tab keeping
         * empty ones, and tail holds every line after the first rejoined: "h\na\tb" gives tail
         * "a\tb", a single line gives "".
         */
        Rows read(String payload) {
            if (payload.equals(source)) return this;
            source = payload;
            lines = payload.split("\n");
            fields = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) fields[i] = lines[i].split("\t", -1);
            tail = String.join("\n", java.util.Arrays.copyOfRange(
                    lines, Math.min(1, lines.length), lines.length));
            return this;
        }

        /**
         * Uses the cached parse only when source is the very lines array from the last read,
         * checked by reference; any other array is split on demand.
         */
        String[] fields(String[] source, int row) {
            return source == lines ? fields[row] : source[row].split("\t", -1);
        }

        /**
         * Same reference check; another array yields its lines after the first, joined by
         * newlines.
         */
        String tail(String[] source) {
            return source == lines ? tail : String.join("\n",
                    java.util.Arrays.copyOfRange(source, 1, source.length));
        }
    }
}
