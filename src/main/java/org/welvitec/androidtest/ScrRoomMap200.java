/*
 * Decides whether an advertised PC room can be joined from Android and verifies candidate map
 * files against the room's advertised map identity. rejection checks the room's fields in a fixed
 * order and returns the message for the first rule that fails; supported is its boolean form. find
 * streams each candidate once to compute CRC-32 and MD5 and returns the first exact match.
 * ScrMapTransfer201 uses find both for an already installed map and for a freshly downloaded one.
 */
package org.welvitec.androidtest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.CRC32;

import org.welvitec.androidtest.scrprovider.StandardGame201;

/** Strict compatibility and identity rules for advertised PC map transfers. */
final class ScrRoomMap200 {
    /**
     * 32 MiB; rooms advertising larger maps are rejected, and transfers refuse them.
     */
    static final long MAX_MAP_FILE_SIZE = 32L << 20;
    private ScrRoomMap200() {}

    static boolean supported(RemasteredMdns200.Room room) {
        return rejection(room) == null;
    }

    /**
     * Returns null when every rule passes; the order decides which message is shown when several
     * rules apply.
     */
    static String rejection(RemasteredMdns200.Room room) {
        if (room == null) return "The PC room is no longer available.";
        if (room.proxy)
            return "This is a relayed PC room. Choose Local Area Network on the PC.";
        if (room.replay) return "An Android player cannot join a PC replay.";
        if (room.saveGameId != 0)
            return "Joining a saved PC game is unsupported.";
        // These flag bits are only tested when flags is non-negative, so a value with the top bit
        // set skips both checks.
        if ((room.flags & 0x10) != 0 && room.flags >= 0)
            return "This PC room uses an EUD map.";
        if ((room.flags & 4) != 0 && room.flags >= 0)
            return "Turn off Use Original Unit Limits in the PC lobby.";
        if (room.computers > 0)
            return "Joining PC rooms with computer opponents is unsupported.";
        if (room.observers > 0)
            return "PC rooms with active observers are unsupported.";
        // The limit must be 2–8 with at least one player present; a room whose players equal the
        // limit is full.
        if (room.players < 1 || room.limit < 2 || room.limit > 8)
            return "The PC room has no available player slots.";
        if (room.players >= room.limit) return "The PC room is full.";
        String gameRejection = StandardGame201.rejection(
                room.sdkType, room.subtype, room.speed, room.turnRate);
        if (gameRejection != null) return gameRejection;
        // Size, CRC and a 32-character MD5 are all required because find later needs them to
        // verify the download.
        if (room.mapFileSize <= 0 || room.mapFileSize > MAX_MAP_FILE_SIZE)
            return "The PC map size is missing or exceeds the map transfer limit.";
        if (room.mapCrc < 0 || room.mapMd5.length() != 32)
            return "The PC room did not advertise its map checksum.";
        return null;
    }

    /** Returns the first candidate with exactly the given size, CRC-32 and MD5. */
    static File find(List<File> candidates, long size, long crc, String md5) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("MD5"); }
        catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
        // A 64 KiB buffer and one MD5 instance are shared by all candidates, and the digest is
        // reset for each file.
        byte[] buffer = new byte[64 << 10];
        for (File candidate : candidates) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // The length check avoids hashing files that cannot match.
            if (candidate == null || !candidate.isFile() || candidate.length() != size) continue;
            CRC32 localCrc = new CRC32();
            digest.reset();
            long total = 0;
            try (InputStream input = new BufferedInputStream(new FileInputStream(candidate))) {
                // Reading stops once more than size bytes have been seen, so a file that grew is
                // not read to its end; total != size then skips it.
                for (int read = input.read(buffer); read != -1 && total <= size;
                        read = input.read(buffer)) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    total += read;
                    localCrc.update(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            } catch (InterruptedIOException exception) {
                throw exception;
            } catch (IOException ignored) {
                continue;
            }
            if (total != size) continue;
            // The advertised CRC is the bitwise complement of the standard CRC-32: a standard
            // value of 0x12345678 must be advertised as 0xEDCBA987.
            if ((~localCrc.getValue() & 0xffffffffL) != crc) continue;
            StringBuilder hash = new StringBuilder(32);
            for (byte value : digest.digest()) {
                // Builds lowercase hex, high nibble first; the case-insensitive comparison also
                // accepts uppercase advertised hashes.
                hash.append(Character.forDigit((value & 0xff) >>> 4, 16));
                hash.append(Character.forDigit(value & 0xf, 16));
            }
            if (md5.equalsIgnoreCase(hash.toString())) return candidate;
        }
        return null;
    }
}
