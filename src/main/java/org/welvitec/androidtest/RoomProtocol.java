/*
 * Frames room messages as a fixed 26-byte big-endian header followed by a payload of up to 16 KiB,
 * and parses them back into Message objects. pack and read validate the same type range and size
 * limit, and read also checks the magic value and version. The chat helpers turn control
 * characters into spaces, trim the text and cut it to a length limit.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class RoomProtocol {
	static final int HELLO = 1;
	static final int CONFIG = 2;
	static final int MAP_CHUNK = 3;
	static final int MAP_ACK = 4;
	static final int MAP_READY = 5;
	static final int STATE_CHUNK = 6;
	static final int STATE_ACK = 7;
	static final int READY = 8;
	static final int COUNTDOWN = 9;
	static final int START = 10;
	static final int INPUT = 11;
	static final int PAUSE = 12;
	static final int PING = 13;
	static final int PONG = 14;
	static final int LEAVE = 15;
	static final int ERROR = 16;
	static final int CHAT = 17;
	static final int RACE = 18;
	static final int DEPART = 19;
	static final int SAVE = 20;
	static final int FINISH = 21;
	static final int COLOR = 22;
	static final int DROP_CLOCK = 23;
	static final int BRIEFING = 24;
	static final int BRIEFING_READY = 25;
	static final int BRIEFING_CANCEL = 26;
	static final int WHISPER = 27;
	static final int WHISPER_DELIVER = 28;
	static final int WHISPER_ACK = 29;
	static final int WHISPER_RESULT = 30;
	static final int ADMISSION_REJECT = 31;
	static final int ADMISSION_ACK = 32;
	static final int OBSERVERS204 = 33;
	/**
	 * 4 magic + 1 version + 1 type + 4 epoch + 4 number + 8 hash + 4 length = 26 bytes.
	 */
	static final int HEADER = 26;
	static final int MAX = 16 * 1024;
	static final int MAX_GUESTS204 = 11;
	static final int MAX_OBSERVERS204 = 4;
	static final byte[] LEAVE_INPUT = {2, 0, 87, 1};
	private static final int MAGIC = 0x4f425752;
	private static final int VERSION = 1;
	static final byte[] EMPTY = new byte[0];

	/**
	 * Accepts types 1..33 and a non-negative epoch. number and hash are written unchecked, and the
	 * payload length is written just before the payload.
	 */
	static byte[] pack(int type, int epoch, int number, long hash, byte[] data) throws IOException {
		if (type < HELLO || type > OBSERVERS204 || epoch < 0 || data == null || data.length > MAX) {
			throw new IOException("Invalid game message");
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(MAGIC);
		out.writeByte(VERSION);
		out.writeByte(type);
		out.writeInt(epoch);
		out.writeInt(number);
		out.writeLong(hash);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	static Message read(byte[] packet) throws IOException {
		// Bounds are checked before parsing, so a packet shorter than the header never reaches the
		// stream reads.
		if (packet == null || packet.length < HEADER || packet.length > MAX + HEADER) {
			throw new IOException("Invalid game packet size");
		}
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		if (in.readInt() != MAGIC || in.readUnsignedByte() != VERSION) {
			throw new IOException("All devices need the same app version");
		}
		final int type = in.readUnsignedByte();
		final int epoch = in.readInt();
		final int number = in.readInt();
		final long hash = in.readLong();
		final int size = in.readInt();
		// The declared size must equal the bytes left exactly, so truncated packets and trailing
		// bytes are both rejected.
		if (type < HELLO || type > OBSERVERS204 || epoch < 0 || size != in.available()) {
			throw new IOException("Invalid game packet");
		}
		final byte[] data = new byte[size];
		in.readFully(data);
		return new Message(type, epoch, number, hash, data);
	}

	static String chat(String text) {
		return chat(text, 180);
	}

	static String chatLine(String text) {
		return chat(text, 246);
	}

	/**
	 * A null text yields an empty string. The limit counts UTF-16 chars after filtering and
	 * trimming.
	 */
	private static String chat(String text, int limit) {
		if (text == null) {
			return "";
		}
		final String filtered = text.replaceAll("[\\p{Cntrl}]", " ").trim();
		if (filtered.length() <= limit) {
			return filtered;
		}

		// The limit must not split a supplementary character such as an emoji.
		int end = limit;
		// With limit 180 and an emoji at chars 179-180, the cut moves to 179.
		if (Character.isHighSurrogate(filtered.charAt(end - 1)) &&
				Character.isLowSurrogate(filtered.charAt(end))) {
			end--;
		}
		return filtered.substring(0, end);
	}

	/**
	 * Holds one decoded packet; data is the array read allocated for it.
	 */
	static final class Message {
		final int type;
		final int epoch;
		final int number;
		final long hash;
		final byte[] data;

		Message(int type, int epoch, int number, long hash, byte[] data) {
			this.type = type;
			this.epoch = epoch;
			this.number = number;
			this.hash = hash;
			this.data = data;
		}
	}
}
