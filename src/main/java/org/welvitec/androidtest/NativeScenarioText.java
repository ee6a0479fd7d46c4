/*
 * Reads text entries from a scenario's string section by id. The constructor picks the wide
 * section with 4-byte count and offsets or the narrow one with 2-byte values, then copies it. text
 * looks an id up in the offset table, reads up to a zero byte, decodes, and caches up to 64 recent
 * results.
 */
package org.welvitec.androidtest;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeScenarioText {
    private final byte[] data;
    private final int count, word;
    private final Charset charset;
    /**
     * The access-ordered map makes removeEldestEntry drop the least recently used string once more
     * than 64 are cached.
     */
    private final Map<Integer, String> cache = new LinkedHashMap<Integer, String>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) { return size() > 64; }
    };

    NativeScenarioText(byte[] chk, NativeMapInfo.Scan chunks, Charset charset) {
        NativeMapInfo.Section version = chunks.last.get("VER "), section = null;
        boolean wide = NativeMapInfo.useWideStrings(chunks,
                version != null && version.length >= 2 ? NativeMapInfo.u16(chk, version.offset) : 0);
        section = wide ? chunks.wideStrings : chunks.strings;
        word = wide ? 4 : 2;
        this.charset = charset;
        data = section == null ? new byte[0] : Arrays.copyOfRange(chk, section.offset, section.offset + section.length);
        // The count is the header value capped by how many offset words fit after the header.
        // Example: a 10-byte narrow section whose header says 100 gives min(100, (10 - 2) / 2) =
        // 4.
        count = data.length < word ? 0 : (int) Math.min(wide ? NativeMapInfo.u32(data, 0) : NativeMapInfo.u16(data, 0),
                (data.length - word) / word);
    }

    String text(int id) {
        // Narrow ids keep only their low 16 bits, so 65537 reads as id 1.
        if (word == 2) id &= 65535;
        if (id <= 0 || id > count) return "";
        String cached = cache.get(id);
        if (cached != null) return cached;
        // The offset table starts right after the header word, so id 1's offset sits at byte
        // offset word.
        int record = id * word;
        long tableOffset = word == 4 ? NativeMapInfo.u32(data, record) : NativeMapInfo.u16(data, record);
        if (tableOffset >= data.length) return "";
        // A string ends at its first zero byte, after 65536 bytes, or at the section's end,
        // whichever comes first.
        int offset = (int) tableOffset, limit = Math.min(65536, data.length - offset), end = offset;
        while (end < offset + limit && data[end] != 0) ++end;
        String result = decode(data, offset, end - offset, charset);
        cache.put(id, result);
        return result;
    }

    /**
     * Strict UTF-8 is tried first; malformed or unmappable bytes fall back to the map's own
     * charset for the same range.
     */
    static String decode(byte[] value, int offset, int length, Charset charset) {
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value, offset, length)).toString(); }
        catch (CharacterCodingException e) { return new String(value, offset, length, charset); }
    }
}
