/*
 * Works out which music theme a campaign mission uses, and where an appended theme starts inside a
 * longer audio buffer. campaignSequenceIndex scans a table of little-endian 32-bit track ids,
 * matches the mission against each referenced path, and reduces the row offset modulo 3.
 * appendedThemeMs decodes both buffers with Pcm.read and assumes the extra audio forms the tail of
 * the first. It confirms this by correlating short-time energy at three probe points through
 * matches, then returns the start in milliseconds.
 */
package org.welvitec.androidtest;

final class MusicThemes {
    private static final int[] ORIGINAL_FIRST_ROW = {12, 1, 22};
    private static final int[] EXPANSION_FIRST_ROW = {49, 40, 32};

    private MusicThemes() {}

    static int campaignSequenceIndex(byte[] tbl, String[] paths,
            String mission, int sequence, boolean appendedRow, boolean broodStory) {
        // Null or empty input, and sequences outside 0–2, give theme 0, the same value as an
        // unmatched mission.
        if (tbl == null || mission == null || mission.isEmpty() || sequence < 0 || sequence > 2) return 0;
        // One trailing slash is dropped so the mission compares equal to the table paths.
        if (mission.endsWith("/")) mission = mission.substring(0, mission.length() - 1);
        int firstRow = (appendedRow ? EXPANSION_FIRST_ROW : ORIGINAL_FIRST_ROW)[sequence];
        // Entry 0 is skipped and at most 64 entries are read; at 4 bytes per entry, a 20-byte
        // table scans indices 1 to 4.
        for (int index = 1; index < Math.min(65, tbl.length / 4); index++) {
            long trackId = readU32(tbl, index * 4);
            // Track ids are 1-based into paths; 0 and ids past the end are ignored.
            if (trackId < 1 || trackId > paths.length) continue;
            if (mission.equalsIgnoreCase(paths[(int) trackId - 1].replace('\\', '/'))) {
                // remainderUnsigned treats the difference as unsigned: with firstRow 12 and index
                // 10, -2 becomes 4294967294, which leaves 2 modulo 3.
                int theme = Integer.remainderUnsigned(index - firstRow, 3);
                // With the appended row and broodStory, themes 1 and 2 shift to 2 and 3, while 0
                // stays 0.
                return appendedRow && broodStory && theme != 0 ? theme + 1 : theme;
            }
        }
        return 0;
    }

    static int appendedThemeMs(byte[] families, byte[] appended) {
        Pcm first = Pcm.read(families), extra = Pcm.read(appended);
        // Both buffers must share rate, channel count and bit depth, and the extra audio must last
        // at least 30 seconds; otherwise the result is 0.
        if (first == null || extra == null || first.rate != extra.rate
            || first.channels != extra.channels || first.bits != extra.bits
            || extra.frames < extra.rate * 30L) return 0;
        // The extra audio is taken to end exactly where the first buffer ends, and at least 30
        // seconds must come before it.
        int start = first.frames - extra.frames;
        if (start < first.rate * 30L) return 0;
        // Each probe compares 12 seconds of audio. The probes start 3 s in, midway, and 15 s
        // before the end, so the last one stops 3 s before the end.
        int[] probes = {extra.rate * 3, (extra.frames - extra.rate * 12) / 2,
            extra.frames - extra.rate * 12 - extra.rate * 3};
        for (int probe : probes) if (!matches(first, start + probe, extra, probe)) return 0;
        // Rounds the start up to whole milliseconds; for example, start 661501 at 22050 Hz gives
        // (661501000+22049)/22050 = 30001.
        return (int) ((start * 1000L + first.rate - 1) / first.rate);
    }

    private static boolean matches(Pcm a, int startA, Pcm b, int startB) {
        // The comparison covers 120 windows of a tenth of a second each, sized by b's rate, which
        // the caller has required to equal a's.
        int analysisFrames = b.rate / 10, windows = 120;
        double sumA = 0, sumB = 0, sumAA = 0, sumBB = 0, sumAB = 0;
        for (int i = 0; i < windows; i++) {
            double ea = a.energy(startA + i * analysisFrames, analysisFrames),
                eb = b.energy(startB + i * analysisFrames, analysisFrames);
            sumA += ea; sumB += eb; sumAA += ea * ea; sumBB += eb * eb; sumAB += ea * eb;
        }
        // These are 120 times the variances. Both must exceed 1 so silence cannot match, a's total
        // energy must lie between 0.8 and 1.2 times b's, and the two energy curves must correlate
        // above 0.995.
        double varianceA = sumAA - sumA * sumA / windows, varianceB = sumBB - sumB * sumB / windows;
        return varianceA > 1 && varianceB > 1 && sumA > sumB * .8 && sumA < sumB * 1.2
            && (sumAB - sumA * sumB / windows) / Math.sqrt(varianceA * varianceB) > .995;
    }

    /**
     * A view of decoded PCM audio: start is the byte offset of the sample data, stride the bytes
     * per frame, and frames the number of whole frames.
     */
    private static final class Pcm {
        byte[] data;
        int start, frames, rate, channels, bits, stride;

        static Pcm read(byte[] bytes) {
            // Requires at least 44 bytes, the two magic values at offsets 0 and 8, and a declared
            // size that fits in the array.
            if (bytes == null || bytes.length < 44 || readU32(bytes, 0) != 0x46464952
                || readU32(bytes, 8) != 0x45564157 || readU32(bytes, 4) + 8 > bytes.length) return null;
            Pcm pcm = new Pcm();
            pcm.data = bytes;
            int format = 0, dataLength = 0;
            // Walks chunks from offset 12, each an id and a size of 4 bytes apiece; a size running
            // past the array rejects the whole buffer.
            for (int pos = 12; pos <= bytes.length - 8;) {
                long longChunkSize = readU32(bytes, pos + 4);
                if (longChunkSize > bytes.length - pos - 8) return null;
                int chunkSize = (int) longChunkSize;
                if (readU32(bytes, pos) == 0x20746d66 && chunkSize >= 16) {
                    format = readU16(bytes, pos + 8);
                    pcm.channels = readU16(bytes, pos + 10);
                    long longRate = readU32(bytes, pos + 12);
                    // Sample rates outside 4000–192000 are rejected.
                    if (longRate < 4000 || longRate > 192000) return null;
                    pcm.rate = (int) longRate;
                    pcm.stride = readU16(bytes, pos + 20);
                    pcm.bits = readU16(bytes, pos + 22);
                } else if (readU32(bytes, pos) == 0x61746164) {
                    // If several data chunks appear, the last one seen wins.
                    pcm.start = pos + 8; dataLength = chunkSize;
                }
                // An odd chunk size is followed by a pad byte; the sum is done in long so a large
                // size cannot wrap.
                long next = pos + 8L + chunkSize + (chunkSize & 1);
                if (next > bytes.length) break; pos = (int) next;
            }
            // Accepts only format 1 audio, mono or stereo, 8- or 16-bit, whose stride matches and
            // whose data is non-empty and holds whole frames.
            if (format != 1 || pcm.channels < 1 || pcm.channels > 2 || (pcm.bits != 8 && pcm.bits != 16)
                || pcm.stride != pcm.channels * pcm.bits / 8 || pcm.rate == 0
                || dataLength == 0 || dataLength % pcm.stride != 0) return null;
            pcm.frames = dataLength / pcm.stride;
            return pcm;
        }

        /**
         * Returns the RMS over count frames starting at frame, with all channels pooled. 8-bit
         * samples are unsigned, so they are centred and scaled by 256 to match the 16-bit range.
         */
        double energy(int frame, int count) {
            double sum = 0; int pos = start + frame * stride, end = pos + count * stride;
            // Steps one sample at a time, so a stereo frame adds two samples; that is why the
            // divisor is count×channels.
            for (; pos < end; pos += bits / 8) {
                double sample = bits == 8 ? ((data[pos] & 0xff) - 128) * 256
                    : (short) readU16(data, pos);
                sum += sample * sample;
            }
            return Math.sqrt(sum / (count * channels));
        }
    }

    /**
     * Little-endian readers; readU32 returns a long so values of 2^31 and above stay positive.
     */
    private static int readU16(byte[] bytes, int pos) { return (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8); }
    private static long readU32(byte[] bytes, int pos) { return (readU16(bytes, pos) & 0xFFFFL) | ((long) readU16(bytes, pos + 2) << 16); }
}
