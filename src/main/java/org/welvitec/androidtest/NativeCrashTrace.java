/*
 * Turns an Android native crash trace, encoded as protobuf, into a short text report with bounded
 * size. read collects the stream into memory under an 8 MiB cap and hands the bytes to decode.
 * decode walks the top-level fields with a Cursor, then looks for the thread whose id matches the
 * faulting id, and finally renders the signal, abort message, causes, frames and unwind notes of
 * that thread. Each Cursor is a window over one shared byte array. Nested messages get their own
 * Cursor, which is parsed later by signal, cause or frame.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Renders Android's protobuf native crash trace as a bounded text report. */
final class NativeCrashTrace {
    /** Largest accepted encoded trace in bytes. */
    static final int MAX_BYTES = 8 << 20;

    /** Longest rendered report in characters. */
    static final int MAX_REPORT = 24 << 10;

    /**
     * Reads until end of stream, so the caller keeps ownership of the stream and must close it.
     * The 32 KiB starting buffer grows as needed, up to MAX_BYTES (8,388,608 bytes).
     */
    static String read(final InputStream input) throws IOException {
        final ByteArrayOutputStream output =
                new ByteArrayOutputStream(32 << 10);
        final byte[] block = new byte[8 << 10];
        while (true) {
            final int count = input.read(block);
            if (count == -1) {
                break;
            }
            // A zero-byte read would loop forever, so a single-byte read is used here to make sure
            // each pass either moves forward or reaches end of stream.
            if (count == 0) {
                final int value = input.read();
                if (value == -1) {
                    break;
                }
                // A full buffer means that one more byte would pass the cap.
                if (output.size() == MAX_BYTES) {
                    throw new IOException("Native trace exceeds 8 MiB");
                }
                output.write(value);
            } else {
                // The cap is compared against the space that remains, not against size plus count,
                // so the sum can never overflow.
                if (count > MAX_BYTES - output.size()) {
                    throw new IOException("Native trace exceeds 8 MiB");
                }
                output.write(block, 0, count);
            }
        }
        return decode(output.toByteArray());
    }

    /**
     * Protobuf tags here are the field number shifted left by 3, ORed with the wire type. For
     * example, 130 is field 16 with wire type 2 (length-delimited), and 160 is field 20 with wire
     * type 0 (varint).
     */
    static String decode(final byte[] bytes) throws IOException {
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IOException("Invalid native trace size");
        }
        Cursor root = new Cursor(bytes, 0, bytes.length);
        final List<Cursor> threads = new ArrayList<>();
        final List<String> causes = new ArrayList<>();
        String traceTime = "";
        String signal = "";
        String abort = "";
        long architecture = 0;
        long faultingId = 0;
        long uptime = 0;
        // Thread messages are only kept as Cursors during this pass, because the faulting id may
        // come after them in the byte stream.
        while (root.more()) {
            final int tag = root.tag();
            switch (tag) {
                case 8:
                    architecture = root.number();
                    break;
                case 34:
                    traceTime = root.string(128);
                    break;
                case 48:
                    faultingId = root.number();
                    break;
                case 82:
                    signal = signal(root.message());
                    break;
                case 114:
                    abort = root.string(1024);
                    break;
                case 122:
                    final Cursor cause = root.message();
                    // The causes after the first four are still consumed, so parsing stays
                    // aligned, but they are dropped.
                    if (causes.size() < 4) {
                        causes.add(cause(cause));
                    }
                    break;
                case 130:
                    final Cursor thread = root.message();
                    // The 512-thread limit bounds memory for a hostile or corrupt trace. Going
                    // over it rejects the whole trace instead of truncating it.
                    if (threads.size() >= 512) {
                        throw new IOException(
                                "Too many threads in native trace");
                    }
                    threads.add(thread);
                    break;
                case 160:
                    uptime = root.number();
                    break;
                default:
                    root.skip(tag);
            }
        }
        Cursor faulting = null;
        // If more than one thread matches, the last one wins. When the faulting id is absent, both
        // it and a thread id without a value default to 0 and can match each other.
        for (Cursor thread : threads) {
            Cursor frames = null;
            long identifier = 0;
            while (thread.more()) {
                final int tag = thread.tag();
                switch (tag) {
                    case 8:
                        identifier = thread.number();
                        break;
                    case 18:
                        frames = thread.message();
                        break;
                    default:
                        thread.skip(tag);
                }
            }
            if (identifier == faultingId && frames != null) {
                faulting = frames;
            }
        }
        if (faulting == null) {
            throw new IOException(
                    "Native trace has no faulting-thread record");
        }
        final List<String> notes = new ArrayList<>();
        final List<String> frames = new ArrayList<>();
        int omitted = 0;
        String threadName = "";
        // From here on, faulting is the frames submessage (field 2 of the thread), not the thread
        // itself.
        while (faulting.more()) {
            final int tag = faulting.tag();
            switch (tag) {
                case 18:
                    threadName = faulting.string(128);
                    break;
                case 34:
                    final Cursor value = faulting.message();
                    // Only the first 64 frames are rendered. The rest are counted, so the report
                    // can say how many were left out.
                    if (frames.size() < 64) {
                        frames.add(frame(value, frames.size()));
                    } else {
                        omitted++;
                    }
                    break;
                case 58:
                    final String note = faulting.string(512);
                    if (notes.size() < 4) {
                        notes.add(note);
                    }
                    break;
                default:
                    faulting.skip(tag);
            }
        }
        if (frames.isEmpty()) {
            throw new IOException("Android trace contains no native stack frames");
        }
        // The index is the enum value from the trace. For example, 1 renders as "ARM64", and a
        // value outside 0 to 5 is printed as a plain number.
        final String[] architectures =
                {"ARM32", "ARM64", "x86", "x86-64", "RISCV64", "none"};
        final StringBuilder result = new StringBuilder(8 << 10)
                .append("Native crash stack (from Android):\n")
                .append("Trace time: ").append(traceTime)
                .append("; architecture: ")
                .append(architecture >= 0 && architecture <
                        architectures.length
                        ? architectures[(int) architecture]
                        : Long.toString(architecture))
                .append("; process uptime: ").append(uptime)
                .append(" s\nFaulting thread: ").append(threadName)
                .append(" (tid ").append(faultingId).append(")\n")
                .append(signal).append('\n');
        if (!abort.isEmpty()) {
            result.append("Abort message: ").append(abort).append('\n');
        }
        for (final String cause : causes) {
            if (!cause.isEmpty()) {
                result.append("Android cause: ").append(cause).append('\n');
            }
        }
        for (final String frame : frames) {
            result.append(frame).append('\n');
        }
        if (omitted != 0) {
            result.append("[").append(omitted)
                    .append(" further frames omitted]\n");
        }
        for (final String note : notes) {
            result.append("Unwind note: ").append(note).append('\n');
        }
        // The assembled text is passed to ExitReport.bounded with MAX_REPORT (24,576 characters)
        // as the limit.
        return ExitReport.bounded(result.toString(), MAX_REPORT);
    }

    private static String signal(final Cursor input) throws IOException {
        long number = 0;
        long code = 0;
        long address = 0;
        boolean hasAddress = false;
        String name = "";
        String description = "";
        while (input.more()) {
            final int tag = input.tag();
            switch (tag) {
                case 8:
                    number = input.number();
                    break;
                case 18:
                    name = input.string(64);
                    break;
                case 24:
                    code = input.number();
                    break;
                case 34:
                    description = input.string(64);
                    break;
                case 64:
                    hasAddress = input.number() != 0;
                    break;
                case 72:
                    address = input.number();
                    break;
                default:
                    input.skip(tag);
            }
        }
        // The number and code are narrowed to int for display. The address is shown only when
        // field 8 is set to a non-zero value, whatever field 9 holds.
        return "Signal: " + name + " (" + (int) number + "); code: "
                + description + " (" + (int) code + ")"
                + (hasAddress ? "; fault address: 0x"
                + Long.toHexString(address) : "; fault address unavailable");
    }

    /**
     * Keeps the last field 1 string of the cause and ignores the other fields. A cause without one
     * gives an empty string, which decode skips when rendering.
     */
    private static String cause(final Cursor input) throws IOException {
        String message = "";
        while (input.more()) {
            final int tag = input.tag();
            if (tag == 10) {
                message = input.string(1024);
            } else {
                input.skip(tag);
            }
        }
        return message;
    }

    private static String frame(final Cursor input, final int index)
            throws IOException {
        long programCounter = 0;
        long relative = 0;
        long offset = 0;
        String map = "";
        String function = "";
        String buildId = "";
        while (input.more()) {
            final int tag = input.tag();
            switch (tag) {
                case 8:
                    programCounter = input.number();
                    break;
                case 34:
                    function = input.string(384);
                    break;
                case 40:
                    relative = input.number();
                    break;
                case 50:
                    map = input.string(512);
                    break;
                case 56:
                    offset = input.number();
                    break;
                case 66:
                    buildId = input.string(128);
                    break;
                default:
                    input.skip(tag);
            }
        }
        // Keeps the text after the last slash, or the whole string if it has none. For example,
        // "/system/lib64/libc.so" becomes "libc.so".
        final String module = map.substring(map.lastIndexOf('/') + 1);
        // For example, index 3, pc 0x7f12 and module libc.so give "#03 pc 0000000000007f12
        // libc.so". The relative offset is printed as unsigned decimal.
        return String.format(Locale.ROOT, "#%02d pc %016x  %s",
                index, programCounter, module)
                + (function.isEmpty() ? ""
                : " (" + function + "+" + Long.toUnsignedString(relative) + ")")
                + (offset == 0 ? ""
                : " (map offset 0x" + Long.toHexString(offset) + ")")
                + (buildId.isEmpty() ? "" : " (BuildId: " + buildId + ")");
    }

    /**
     * Reads from bytes between at and end. end is an exclusive limit and is never beyond the
     * array, because each child Cursor is checked against its parent's remaining length.
     */
    private static final class Cursor {
        final byte[] bytes;
        final int end;
        int at;

        Cursor(byte[] value, int start, int limit) {
            bytes = value;
            at = start;
            end = limit;
        }

        boolean more() {
            return at < end;
        }

        /**
         * Decodes a base-128 varint with the low group first. For example, bytes 0x96 0x01 give
         * 0x16 | (1 << 7) = 150. The tenth byte, at shift 63, may only be 0 or 1, so the value
         * fits in 64 bits.
         */
        long number() throws IOException {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (at >= end) {
                    throw new IOException(
                            "Truncated native trace integer");
                }
                final byte value = bytes[at++];
                if (shift == 63 && (value & 0xFF) > 1) {
                    throw new IOException(
                            "Native trace integer overflow");
                }
                result |= (long) (value & 0x7F) << shift;
                if ((value & 0x80) == 0) {
                    return result;
                }
            }
            throw new IOException("Invalid native trace integer");
        }

        int tag() throws IOException {
            final long value = number();
            // Values below 8 would have field number 0. The range check keeps the cast lossless as
            // bits, although tags above 0x7FFFFFFF become negative ints.
            if (value < 8 || value > 0xFFFFFFFFL) {
                throw new IOException("Invalid native trace tag");
            }
            return (int) value;
        }

        Cursor message() throws IOException {
            final long length = number();
            // The length check also catches negative values from ten-byte varints. Because it is
            // compared with end - at, the int casts below cannot overflow.
            if (length < 0 || length > end - at) {
                throw new IOException(
                        "Truncated native trace message");
            }
            // The child shares the array and covers exactly the payload. The parent moves past the
            // payload, so both can be read on their own.
            final Cursor message = new Cursor(bytes, at, at + (int) length);
            at += (int) length;
            return message;
        }

        String string(final int maximumCharacters) throws IOException {
            final Cursor value = message();
            int count = value.end - value.at;
            // A UTF-8 character takes at most 4 bytes, so this many bytes is always enough for
            // maximumCharacters characters. If the cut falls inside a multibyte sequence, the
            // String decoder turns that tail into replacement characters.
            count = Math.min(count, maximumCharacters * 4);
            // NUL, CR and LF become spaces, so each value stays on one line of the report.
            String result = new String(bytes, value.at, count,
                    StandardCharsets.UTF_8)
                    .replace('\0', ' ').replace('\r', ' ')
                    .replace('\n', ' ');
            return ExitReport.bounded(result, maximumCharacters);
        }

        /**
         * Wire types 0 and 2 are consumed by their own readers. Type 1 is 8 fixed bytes and type 5
         * is 4 fixed bytes. Group types 3 and 4 and the undefined types 6 and 7 are rejected, as
         * is a fixed field that runs past end.
         */
        void skip(final int tag) throws IOException {
            final int type = tag & 7;
            if (type == 0) {
                number();
                return;
            }
            if (type == 2) {
                message();
                return;
            }
            final int length = type == 1 ? 8 : type == 5 ? 4 : -1;
            if (length < 0 || length > end - at) {
                throw new IOException(
                        "Invalid native trace field");
            }
            at += length;
        }
    }
}
