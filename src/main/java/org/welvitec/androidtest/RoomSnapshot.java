/*
 * Serializes a multiplayer room save as a magic number, the host slot, a length-prefixed world
 * state of 40 to 66977744 bytes, and then eight length-prefixed command buffers, one per slot.
 * decode reverses encode and checks every length before allocating. It also accepts a two-player
 * save format by handing it to MatchSnapshot and widening the result to eight slots.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class RoomSnapshot {
    private static final int MAGIC = 0x4F425338;
    static final int LIMIT = 64 * 1024 * 1024;

    final byte[] state;
    final byte[][] commands;
    final int hostSlot;

    RoomSnapshot(byte[] state, byte[][] commands, int hostSlot) {
        this.state = state;
        this.commands = commands;
        this.hostSlot = hostSlot;
    }

    /**
     * Checks the host slot, the state length and the slot count against the same bounds decode
     * enforces, and fails with IOException instead of writing a bad save; integers are big-endian,
     * as DataOutputStream writes them.
     */
    byte[] encode() throws IOException {
        if (state == null || state.length < 40 || state.length > 66977744
                || commands.length != 8 || hostSlot < 0
                || hostSlot > 7)
            throw new IOException("Invalid multiplayer save");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeInt(MAGIC);
        output.writeInt(hostSlot);
        output.writeInt(state.length);
        output.write(state);
        for (byte[] command : commands) {
            // Every one of the eight slots needs a buffer, which may be empty; a single null slot
            // aborts the whole encode.
            if (command == null || command.length > RoomProtocol.MAX)
                throw new IOException("Invalid saved commands");
            output.writeInt(command.length);
            output.write(command);
        }
        return buffer.toByteArray();
    }

    static RoomSnapshot decode(byte[] data) throws IOException {
        if (data == null || data.length < 56 || data.length > LIMIT)
            throw new IOException("Invalid multiplayer save size");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        int token = input.readInt();
        // Two-player saves are converted into an eight-slot room save.
        if (token == 0x4F42534D) return decodePair(data);
        if (token != MAGIC) throw new IOException("Not a multiplayer save");
        int savedHost = input.readInt(), length = input.readInt();
        // Comparing each length with available() rejects a length that claims more bytes than
        // remain, before the array is allocated, so a corrupt header cannot force a huge
        // allocation.
        if (savedHost < 0 || savedHost > 7
                || length < 40 || length > 66977744 || length > input.available())
            throw new IOException("Invalid saved world");
        byte[] state = new byte[length];
        input.readFully(state);
        byte[][] commands = new byte[8][];
        for (int slot = 0; slot < commands.length; slot++) {
            int size = input.readInt();
            if (size < 0 || size > RoomProtocol.MAX || size > input.available())
                throw new IOException("Invalid saved input");
            commands[slot] = new byte[size];
            input.readFully(commands[slot]);
        }
        // Bytes left after the eighth command buffer make the save malformed, so they are refused
        // rather than ignored.
        if (input.available() != 0) throw new IOException("Unexpected saved data");
        return new RoomSnapshot(state, commands, savedHost);
    }

    private static RoomSnapshot decodePair(byte[] data) throws IOException {
        MatchSnapshot snapshot = MatchSnapshot.decode(data);
        byte[][] commands = new byte[8][];
        // Slots 2 to 7 keep RoomProtocol.EMPTY and share that one array reference; the host of a
        // converted save is always slot 0.
        Arrays.fill(commands, RoomProtocol.EMPTY);
        commands[0] = snapshot.first;
        commands[1] = snapshot.second;
        return new RoomSnapshot(snapshot.state, commands, 0);
    }
}
