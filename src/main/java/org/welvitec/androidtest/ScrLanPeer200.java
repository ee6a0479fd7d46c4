/*
 * Tracks a LAN peer's lobby and game traffic. RoomSetup takes settings from the map chooser and
 * slot, color and seed updates from host turns. It offers LobbyView and LobbySeat snapshots with
 * color-pick checks, and resolve builds the final lobby table. Static helpers build and parse chat
 * lines, turn inputs and map-status replies, and Turns releases both peers' turns in order. Proxy
 * wraps a checksummed Packet in a protobuf-style varint envelope, and Join runs the handshake,
 * which must go request, then accept, then confirm. Shared little-endian and mod-255 helpers sit
 * at the bottom.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvitec.androidtest.scrprovider.LobbyResolution201;

final class ScrLanPeer200 {
	/**
	 * Used by left for a vacated slot's type entry when no 'J' settings have arrived yet.
	 */
	static final int RANDOM_RACE = 6;

	/**
	 * Each slots entry is four ints read as {peer, type, race, team}; a peer of 255 marks no
	 * occupant. download holds a percentage per peer id, -1 when unknown, and rosterChanged is set
	 * on every visible change so a caller can poll it.
	 */
	static final class RoomSetup {
		final int[][] slots = new int[8][];
		final int[] download = new int[8];
		/**
		 * Layout as read here: byte 0 custom-color flag, bytes 1-8 color-kept flags, 9-16 color
		 * locks, 17-24 lobby colors, then three floats per slot from byte 25 at a 16-byte stride.
		 */
		private final byte[] lobbyData = new byte[153];
		private byte[] settings;
		int assigned = -1, width, height;
		long mapBytes = -1, mapChecksum = -1;
		long seed = -1;
		int seedTurn = -1;
		boolean mapConfirmed, countdown, rosterChanged = true;
		String mapName = "";

		RoomSetup() {
			Arrays.fill(download, -1);
			// Every slot's lobby color starts at 22, the value colorAvailable accepts without
			// further checks.
			Arrays.fill(lobbyData, 17, 25, (byte)22);
		}

		/**
		 * Only type-2 slots match, so a peer id stored in a slot of any other type yields -1.
		 */
		int slotFor(int peer) {
			if(peer<0 || peer>=8) return -1;
			for(int i=0;i<slots.length;i++)if(slots[i]!=null&&slots[i][1]==2&&slots[i][0]==peer)return i;
			return -1;
		}

		void left(int peer) {
			if(peer<0||peer>=8) return;
			int slot=slotFor(peer);
			if(slot>=0) {
				// The slot's peer becomes 255 and its type entry takes template byte 7+slot from
				// the settings, while race and team are kept.
				int race=settings==null?ScrLanPeer200.RANDOM_RACE:settings[7+slot]&255;
				slots[slot]=new int[]{255,race,slots[slot][2],slots[slot][3]};
			}
			download[peer]=-1;
			rosterChanged=true;
		}

		/**
		 * Repeating the same percentage leaves rosterChanged untouched.
		 */
		void progress(int peer, int percent) {
			if(peer>=0&&peer<8&&download[peer]!=percent) { download[peer]=percent; rosterChanged=true; }
		}

		/**
		 * Empty slots report type 0, race 7 and team 0. A peer is reported only for type-2 slots
		 * with an id below 8, so 255 gives -1 with no name or download. The tileset is the low
		 * three bits of settings word 1.
		 */
		LobbyView snapshot(int local, int countdown, String[] names) {
			LobbySeat[] out=new LobbySeat[slots.length];
			for(int i=0;i<out.length;i++) {
				int type=slots[i]==null?0:slots[i][1], peer=slots[i]!=null&&type==2&&slots[i][0]<8?slots[i][0]:-1;
				int race=slots[i]==null?7:slots[i][2], color=lobbyData[17+i]&255, team=slots[i]==null?0:slots[i][3];
				out[i]=new LobbySeat(i, peer, type, race, color, team, peer<0?-1:download[peer],
					peer<0||names[peer]==null?"":names[peer], local, lobbyData[9+i]!=0);
			}
			return new LobbyView(local, countdown, out, settings==null?0:(ScrLanPeer200.word(settings,1)&7));
		}

		/**
		 * 'J' and 'I' are accepted only from the map chooser, while 'O' is read from any sender. A
		 * 'J' packet is kept whole for resolve and must be 63 bytes with a tileset word below 8;
		 * width and height are words at offsets 3 and 5.
		 */
		void message(boolean mapChooser, byte[] packet) throws IOException {
			ScrLanPeer200.require(packet.length>0, "Empty room update");
			if(mapChooser&&packet[0]==(byte)'J') {
				ScrLanPeer200.require(packet.length==63&&ScrLanPeer200.word(packet,1)<8, "Invalid PC map settings");
				width=ScrLanPeer200.word(packet,3); height=ScrLanPeer200.word(packet,5); settings=packet.clone();
			} else if(mapChooser&&packet[0]==(byte)'I') {
				ScrLanPeer200.require(packet.length==5&&ScrLanPeer200.dword(packet,1)<8, "Invalid local player assignment");
				assigned=(int)ScrLanPeer200.dword(packet,1);
			} else if(packet[0]==(byte)'O') {
				// The length word counts bytes after the three-byte header, so a 20-byte packet
				// must carry 17.
				ScrLanPeer200.require(packet.length>=5&&ScrLanPeer200.word(packet,1)==packet.length-3, "Invalid map update");
				if(mapChooser&&packet[3]==(byte)1) {
					// An announcement holds a size dword at 5, a checksum at 9 and a
					// NUL-terminated name from 13, so the name "ab" gives a 16-byte packet. A new
					// announcement clears the confirmation.
					ScrLanPeer200.require(packet.length>=15&&packet[packet.length-1]==0, "Invalid map announcement");
					mapBytes=ScrLanPeer200.dword(packet,5); mapChecksum=ScrLanPeer200.dword(packet,9);
					mapName=new String(packet,13,packet.length-14,StandardCharsets.UTF_8); mapConfirmed=false;
				} else if(!mapChooser&&packet[3]==0&&packet.length==11&&packet[6]==(byte)1) mapConfirmed=ScrLanPeer200.dword(packet,7)==mapBytes;
			}
		}

		/**
		 * Host turn commands: '<' starts the countdown, '>' sets one slot's four values, 'i'
		 * replaces all 153 lobby bytes, 'h' sets one lobby color, and 'H' carries the game seed.
		 */
		void hostTurn(int turn, byte[] data) throws IOException {
			if(data.length==1&&data[0]==(byte)'<') { countdown=true; return; }
			if(data.length==6&&data[0]==(byte)'>') {
				int slot=data[1]&255;
				ScrLanPeer200.require(slot<8, "Invalid lobby slot");
				int[] next={data[2]&255,data[3]&255,data[4]&255,data[5]&255};
				if(!Arrays.equals(slots[slot],next)) { slots[slot]=next; rosterChanged=true; }
			} else if(data.length==154&&data[0]==(byte)'i') { System.arraycopy(data,1,lobbyData,0,lobbyData.length); rosterChanged=true; }
			else if(data.length==3&&data[0]==(byte)'h'&&(data[1]&255)<8) {
				int i=17+(data[1]&255); if(lobbyData[i]!=data[2]) { lobbyData[i]=data[2]; rosterChanged=true; }
			} else if(data.length>0&&data[0]==(byte)'H') {
				// A seed is only valid once the countdown has begun, and a repeated 'H' must carry
				// the first seed; seedTurn records the turn of the latest one.
				ScrLanPeer200.require(data.length==13&&countdown&&(seed<0||seed==ScrLanPeer200.dword(data,1)), "Invalid game seed");
				seed=ScrLanPeer200.dword(data,1); seedTurn=turn;
			}
		}

		/**
		 * Needs 'J' settings, a 32-byte chooser table and a received seed. Template type, race and
		 * saved type cover 12 entries from settings offsets 7, 19 and 31, and the per-slot fields
		 * cover the eight lobby slots.
		 */
		LobbyResolution201.Result resolve(byte[] chooserTable) throws IOException {
			ScrLanPeer200.require(settings!=null&&chooserTable.length==32&&seed>=0, "The PC lobby has incomplete game settings.");
			LobbyResolution201.Table table=new LobbyResolution201.Table(); table.tileset=ScrLanPeer200.word(settings,1);
			for(int i=0;i<12;i++) {
				table.templateType[i]=settings[7+i]&255; table.templateRace[i]=settings[19+i]&255; table.savedType[i]=settings[31+i]&255;
				if(i<8) {
					if(slots[i]!=null) {
						// Slots never set by a '>' turn leave the table's defaults, and peer 255
						// becomes -1.
						table.playerId[i]=slots[i][0]==255?-1:slots[i][0]; table.type[i]=slots[i][1]; table.race[i]=slots[i][2]; table.team[i]=slots[i][3];
					}
					table.templateTeam[i]=settings[43+i]&255; table.selectableRace[i]=settings[55+i]!=0; table.colorKept[i]=lobbyData[1+i]!=0;
					table.colorLock[i]=lobbyData[9+i]!=0; table.lobbyColor[i]=lobbyData[17+i]&255;
					// The three floats are clamped to 0..1, scaled by 255 and packed with the
					// first as the high byte; for example 1.0, 0.5, 0.0 gives 255, 127, 0, which
					// is 0xFF7F00.
					if(table.colorKept[i]) for(int j=0,p=0;j<3;j++) {
						float v=Float.intBitsToFloat((int)ScrLanPeer200.dword(lobbyData,25+16*i+4*j));
						p=(p<<8)|(int)(255*Math.max(0,Math.min(1,v)));
						table.mapColor[i]=p;
					}
				}
			}
			for(int i=0;i<4;i++) {
				table.forceFlags[i]=settings[51+i]&255;
			}
			table.customColorFlag=lobbyData[0]!=0;
			// Three chooser-table bytes feed the options, and the seed is passed on truncated to
			// an int.
			LobbyResolution201.Options options=new LobbyResolution201.Options(true,false,chooserTable[16]&255,chooserTable[13]!=0,chooserTable[18]!=0);
			return LobbyResolution201.resolve(table,options,(int)seed);
		}
	}

	static final class LobbyView {
		final int tileset, localPeer, countdownSeconds, localSlot; final LobbySeat[] seats;
		LobbyView(int localPeer,int countdownSeconds,LobbySeat[] seats,int tileset){
			this.tileset=tileset;
			this.localPeer=localPeer; this.countdownSeconds=countdownSeconds; this.seats=seats;
			// If several seats were flagged local the last one wins; with none, localSlot is -1.
			int s=-1; for(LobbySeat seat:seats) if(seat.local) s=seat.slot; localSlot=s;
		}
		boolean canPickColor(int slot) {
			// Only the local seat may pick, only while countdownSeconds is negative (no
			// countdown), and only if the host has not locked its color.
			return slot>=0&&slot<seats.length&&slot==localSlot&&countdownSeconds<0&&!seats[slot].colorLocked;
		}
		boolean colorAvailable(int slot, int color) {
			// Color 22 is accepted whenever picking is allowed. Other colors must be allowed by
			// the tileset and must not conflict with any other seat of type 1, 2, 5 or 6.
			if(!canPickColor(slot)||color<0||color>22) return false;
			if(color==22) return true;
			if(!LobbyResolution201.mapAllowsPlayerColor(tileset,color)) return false;
			for(LobbySeat seat:seats) if(seat.slot!=slot&&(seat.type==1||seat.type==2||seat.type==5||seat.type==6)
				&&LobbyResolution201.playerColorsConflict(color,seat.color)) return false;
			return true;
		}
		byte[] colorRequest(int slot,int color){
			// Returns null instead of a request when the color is not available.
			return colorAvailable(slot,color)?new byte[]{'g',(byte)slot,(byte)color}:null;
		}
	}
	static final class LobbySeat {
		final int slot, peer, type, race, color, team, downloadPercent; final String name;
		final boolean local, host, mapReady, colorLocked;
		LobbySeat(int s,int p,int t,int r,int c,int m,int d,String n,int local,boolean lock) {
			colorLocked=lock;
			slot=s; peer=p; type=t; race=r; color=c; team=m; downloadPercent=d; name=n;
			// Peer 0 counts as host, and the host is always map-ready; other peers are ready only
			// at 100 percent.
			this.local=p>=0&&p==local; host=p==0; mapReady=host||d==100;
		}
	}

	static final class ChatSend { final int target; final byte[] packet; ChatSend(int t,byte[] p){target=t;packet=p;} }

	/** Parses the whisper and reply prefixes of an outgoing chat line. */
	static ChatSend addressedChat(boolean host,String message,int localSlot,int whisperTarget,int[] peers,String[] names){
		if(message==null) return null;
		String t=message.trim(); int cut=0;
		while(cut<t.length()&&!Character.isWhitespace(t.charAt(cut))) cut++;
		String command=t.substring(0,cut), text;
		boolean whisper=command.equalsIgnoreCase("")||command.equalsIgnoreCase("/whisper"), reply=command.equalsIgnoreCase("")||command.equalsIgnoreCase("/reply");
		int target=host?-2:-1;
		if(whisper||reply) {
			if(!host||peers==null) return null;
			text=t.substring(cut).trim();
			if(whisper) {
				int next=-1;
				// A leading digit picks by peer id: "3 hello" looks for the index whose peer is 2,
				// with the last such index winning, and sends "hello".
				if(text.length()>2&&text.charAt(0)>='1'&&text.charAt(0)<='8'&&text.charAt(1)==' ') {
					int peer=text.charAt(0)-'1';
					for(int i=0;i<peers.length;i++) if(peers[i]==peer) next=i;
					text=text.substring(2).trim();
				} else {
					// The longest matching name wins; equally long matches are ambiguous.
					int best=-1, ambiguous=-1;
					for(int i=0;i<peers.length;i++){
						// A name matches only as a case-insensitive prefix followed by a space or
						// the end of the text. With names "Al" and "Alex", "Alex hi" rejects "Al"
						// because 'e' follows it, so "Alex" wins with best 4.
						String n=names[i]; if(peers[i]<0||n==null||n.isEmpty()||n.length()<best||text.length()<n.length()
							||(text.length()!=n.length()&&text.charAt(n.length())!=' ')||!text.regionMatches(true,0,n,0,n.length()))continue;
						if(n.length()==best) ambiguous=i; else { best=n.length(); ambiguous=-1; next=i; }
					}
					if(ambiguous>=0) next=-1;
					// No match at all drops the message; an ambiguous match leaves next at -1 and
					// is rejected by the target check below.
					if(best<0) return null;
					text=text.substring(best).trim();
				}
				target=next;
			} else target=whisperTarget;
			// Rejects a missing or out-of-range target, an absent peer and the sender's own slot.
			if(target<0||target>=peers.length||peers[target]<0||target==localSlot) return null;
		} else text=message;
		byte[] packet=chatPacket(host,text); if(packet==null) return null;
		// Byte 0 marks an addressed message; chatText accepts 0 or 1 there for host packets.
		if(target>=0) packet[0]=1;
		return new ChatSend(target,packet);
	}

	/**
	 * Text is limited to 80 (host) or 119 (client) in both characters and UTF-8 bytes. The host
	 * header is two zero bytes and the client header is 'L', and the extra final byte stays zero
	 * as a terminator, so client "hi" becomes {'L','h','i',0}.
	 */
	static byte[] chatPacket(boolean host, String text) {
		if(text==null||text.isEmpty()||text.length()>(host?80:119)) return null;
		for(int i=0;i<text.length();i++) if(Character.isISOControl(text.charAt(i))) return null;
		byte[] utf8=text.getBytes(StandardCharsets.UTF_8); if(utf8.length>(host?80:119)) return null;
		int header=host?2:1; byte[] out=new byte[header+utf8.length+1];
		if(!host) out[0]=(byte)'L';
		System.arraycopy(utf8,0,out,header,utf8.length);
		return out;
	}
	static String chatText(boolean host, byte[] packet) {
		int header=host?2:1;
		// Needs at least one text byte and a NUL within the size limit, and anything after the NUL
		// is ignored. The fresh decoder reports malformed UTF-8, which lands in the catch and
		// yields null.
		if(packet.length<=header+1) return null;
		if(host&&packet[0]!=0&&packet[0]!=1) return null;
		if(!host&&packet[0]!=(byte)'L') return null;
		int limit=Math.min(packet.length,header+(host?80:119)+1);
		int length=header;
		while(length<limit&&packet[length]!=0) length++;
		if(length==header||length==limit) return null;
		try {
			String text=StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(packet,header,length-header)).toString();
			for(int i=0;i<text.length();i++) if(Character.isISOControl(text.charAt(i))) return null;
			return text;
		} catch(CharacterCodingException e) { return null; }
	}

	/**
	 * A 7-byte '7' input is returned as a copy when there are no units. Otherwise 'c', a count and
	 * a 4-byte tag per unit are appended, so two units give 9+4*2 = 17 bytes.
	 */
	static byte[] gameTurn(byte[] local,int[] units) throws IOException {
		ScrLanPeer200.require(local.length==7&&local[0]==(byte)'7'&&units.length<=12, "Invalid SCR turn input");
		if(units.length==0) return local.clone();
		byte[] out=Arrays.copyOf(local,9+4*units.length); out[7]='c'; out[8]=(byte)units.length;
		for(int i=0;i<units.length;i++){
			ScrLanPeer200.require(units[i]!=0, "Missing retail unit tag");
			dword(out,9+4*i,units[i]);
		}
		return out;
	}

	/**
	 * Collects the turns of both peers and releases them in sequence order once both are present.
	 */
	static final class Turns {
		private final Map<Integer,byte[][]> pending=new HashMap<>();
		private int next;

		/**
		 * Turn numbers are 16-bit and wrap from 65535 to 0.
		 */
		Turns(int firstTurn) { next=firstTurn&0xffff; }
		int next() { return next; }

		List<byte[][]> receive(int peer,int turn,byte[] packet) throws IOException {
			require(peer>=0&&peer<2&&(turn&~0xffff)==0&&packet.length<=500, "Invalid SCR peer turn");
			List<byte[][]> out=new ArrayList<>();
			// The distance is taken modulo 65536, so with next 65535 and turn 2 the delta is 3.
			// Distances of 0x8000 or more count as old turns and are dropped; 64 up to 0x7FFF
			// fail.
			int delta=(turn-next)&0xffff;
			if(delta>=0x8000) return out;
			require(delta<64, "SCR peer turn is too far ahead");
			byte[][] entry=pending.get(turn);
			if(entry==null) pending.put(turn,entry=new byte[2][]);
			// A duplicate of the same turn is accepted without change, but different bytes for it
			// fail.
			require(entry[peer]==null||Arrays.equals(entry[peer],packet), "Conflicting SCR peer turn");
			entry[peer]=packet.clone();
			// Releases consecutive turns, each as {peer0 packet, peer1 packet}, stopping at the
			// first turn still missing a side.
			for(entry=pending.get(next);entry!=null&&entry[0]!=null&&entry[1]!=null;entry=pending.get(next)){
				out.add(entry); pending.remove(next); next=(next+1)&0xffff;
			}
			return out;
		}
	}

	static final class Proxy {
		/**
		 * Indexed by field number 1 to 12; a varint field holds a Long and a length-delimited
		 * field holds a byte[].
		 */
		private final Object[] fields;

		private Proxy(Object[] fields) { this.fields = fields; }

		private long scalar(int field, long fallback) {
			return fields[field] instanceof Long value ? value : fallback;
		}

		private byte[] bytes(int field) {
			return fields[field] instanceof byte[] value ? value : null;
		}

		/**
		 * Reads a little-endian base-128 varint. The tenth byte (shift 63) may only be 0 or 1, so
		 * the value fits in 64 bits.
		 */
		private static long var(byte[] data, int[] position) throws IOException {
			long out = 0;
			for (int shift = 0; shift <= 63; shift += 7) {
				require(position[0] < data.length, "Truncated SCR integer");
				int b = data[position[0]++] & 255;
				require(shift < 63 || b <= 1, "SCR integer overflow");
				out |= (long)(b & 127) << shift;
				if (b < 128) return out;
			}
			throw new IOException("Invalid SCR integer");
		}

		static Proxy parse(byte[] data) throws IOException {
			require(data.length <= 2048, "Large SCR datagram");
			Object[] fields = new Object[13];
			int[] position = {0};
			while (position[0] < data.length) {
				long tag = var(data, position);
				int number = (int)(tag >>> 3), type = (int)(tag & 7);
				// A tag below 104 keeps the field number at 12 or less, and a field may appear
				// only once. Any wire type other than 0 or 2 fails the bytes check below.
				require(tag>0&&tag<104&&number>0&&fields[number]==null, "Unsupported SCR field");
				long value = var(data, position);
				if (type == 0) fields[number] = value;
				else {
					require(type == 2 && value >= 0 && value <= data.length - position[0], "Invalid SCR bytes field");
					fields[number] = Arrays.copyOfRange(data, position[0], position[0] + (int)value);
					position[0] += (int)value;
				}
			}
			return new Proxy(fields);
		}

		private static void var(ByteArrayOutputStream out, long value) {
			// Writes seven bits per byte with the high bit as continuation, so 300 becomes 0xAC
			// 0x02.
			while ((value & ~127L) != 0) {
				out.write((int)(value & 127) | 128);
				value >>>= 7;
			}
			out.write((int)value);
		}

		private static void number(ByteArrayOutputStream out, int field, long value) {
			var(out, (long)field << 3);
			var(out, value);
		}

		private static void bytes(ByteArrayOutputStream out, int field, byte[] value) {
			var(out, ((long)field << 3) | 2);
			var(out, value.length);
			out.write(value, 0, value.length);
		}

		/**
		 * Reflected CRC-64 over the data, with the seed xor-ed in after the checksum loop.
		 */
		static long tag(byte[] data, long seed) {
			// Reflected bitwise CRC starting from zero over every byte.
			long crc = 0;
			for (byte b : data) {
				crc ^= b & 255;
				for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? 0x95ac9329ac4bc9b5L ^ (crc >>> 1) : crc >>> 1;
			}
			return crc ^ seed;
		}

		Packet packet() throws IOException {
			// Fields 1 and 12 default to 1 when absent. Field 2 must be 16 to 516 bytes with four
			// leading zero bytes, so the inner Packet is 12 to 512 bytes.
			require(scalar(1,1) == 1 && scalar(12,1) == 1, "Expected a direct provider datagram");
			byte[] provider = bytes(2);
			require(provider != null && provider.length >= 16 && provider.length <= 516
				&& dword(provider,0) == 0, "Unsupported service payload");
			return Packet.parse(Arrays.copyOfRange(provider, 4, provider.length));
		}

		boolean matchesKnownSenderTag(long known) {
			byte[] provider = bytes(2);
			// Field 5 must be present and equal the tag of field 2 under the given key.
			return provider != null && fields[5] instanceof Long && scalar(5,0) == tag(provider,known);
		}

		long timestamp() {
			return scalar(9,0);
		}

		boolean isProbeAnswer() {
			return scalar(12,1) == 9;
		}

		/**
		 * Field 6 holds the address bytes read as a little-endian dword, and field 7 holds the
		 * port.
		 */
		static byte[] destination(byte[] ipv4, int port) throws IOException {
			require(ipv4.length == 4 && port > 0 && port <= 65535, "Invalid direct IPv4 route");
			var out = new ByteArrayOutputStream();
			number(out,6,dword(ipv4,0));
			number(out,7,port);
			return out.toByteArray();
		}

		/**
		 * The inverse of packet(): four zero bytes are prepended before field 2. Fields 5 and 9
		 * are left out when zero, so a zero tag makes matchesKnownSenderTag false on the receiving
		 * side.
		 */
		static byte[] data(Packet packet, long tagKey, long timestamp, byte[] destination) throws IOException {
			byte[] raw = packet.encode();
			byte[] provider = new byte[raw.length + 4];
			System.arraycopy(raw, 0, provider, 4, raw.length);
			var out = new ByteArrayOutputStream();
			number(out,1,1);
			bytes(out,2,provider);
			long code = tag(provider,tagKey);
			if (code != 0) number(out,5,code);
			if (timestamp != 0) number(out,9,timestamp);
			bytes(out,11,destination);
			return out.toByteArray();
		}

		byte[] address() {
			byte[] value = bytes(11); return value == null ? new byte[0] : value.clone();
		}

		byte[] answerDirectProbe() throws IOException {
			// Echoes fields 3, 4 and 9 and the route's fields 6 and 7 with field 5 written as
			// zero. Field 12 is set to 9, the value isProbeAnswer checks.
			require(scalar(1,1) == 1 && fields[9] != null && bytes(11) != null, "Invalid SCR probe");
			Proxy address = parse(bytes(11));
			require(address.scalar(5,0) == 0 && address.fields[6] instanceof Long && address.fields[7] instanceof Long,
				"Only direct IPv4 routes supported");
			var destination = new ByteArrayOutputStream();
			number(destination,5,0);
			number(destination,6,address.scalar(6,0));
			number(destination,7,address.scalar(7,0));
			var answer = new ByteArrayOutputStream();
			number(answer,1,1);
			number(answer,3,scalar(3,0));
			number(answer,4,scalar(4,0));
			number(answer,9,timestamp());
			bytes(answer,11,destination.toByteArray());
			number(answer,12,9);
			return answer.toByteArray();
		}
	}

	static final class Packet {
		final int seq, ack, channel, subtype, player, flags;
		final byte[] payload;

		Packet(int seq, int ack, int channel, int subtype, int player, int flags, byte[] payload) {
			this.seq = seq; this.ack = ack; this.channel = channel; this.subtype = subtype;
			this.player = player; this.flags = flags; this.payload = payload.clone();
		}

		static Packet parse(byte[] data) throws IOException {
			// Layout: bytes 0-1 check, 2-3 total length, 4-5 seq, 6-7 ack, 8 channel (at most 2),
			// 9 subtype, 10 player, 11 flags, then the payload. The mod-255 sums over the whole
			// packet must both be zero.
			require(data.length >= 12 && data.length <= 512 && word(data,2) == data.length, "Invalid SCR provider size");
			require((data[8]&255)<=2 && sums(data,0) == 0, "Invalid SCR provider header or checksum");
			return new Packet(word(data,4), word(data,6), data[8]&255, data[9]&255,
				data[10]&255, data[11]&255, Arrays.copyOfRange(data, 12, data.length));
		}

		byte[] encode() throws IOException {
			require(seq>=0&&seq<=65535&&ack>=0&&ack<=65535&&channel>=0&&channel<=2&&payload.length<=500&&(subtype&~255)==0&&(player&~255)==0&&(flags&~255)==0, "Invalid outgoing provider fields");
			byte[] out = new byte[payload.length + 12];
			word(out,2,out.length); word(out,4,seq); word(out,6,ack);
			out[8]=(byte)channel; out[9]=(byte)subtype; out[10]=(byte)player; out[11]=(byte)flags;
			System.arraycopy(payload,0,out,12,payload.length);
			// From the sums A (high) and B (low) over bytes 2 onward, byte 1 is 255-(A+B)%255 and
			// byte 0 is 255-(A+byte1)%255. This makes both running sums from byte 0 come out to 0
			// modulo 255, as parse requires.
			int sum=sums(out,2), high=sum>>>8, low=255-((sum&255)+high)%255;
			word(out,0,(low<<8)|255-(high+low)%255);
			return out;
		}
	}
	/**
	 * Drives the join handshake: request, host acceptance and confirmation with the player name.
	 */
	static final class Join {
		private final byte[] nickname;
		private int phase;

		/**
		 * The name must be 1 to 24 UTF-8 bytes with no NUL.
		 */
		Join(String playerName) throws IOException {
			nickname = playerName.getBytes(StandardCharsets.UTF_8);
			require(nickname.length>0&&nickname.length<=24&&playerName.indexOf(0)<0, "Invalid local player name");
		}

		Packet request() throws IOException {
			// phase enforces the order: request moves it to 1, and confirm needs 1 and moves it to
			// 2.
			require(phase==0, "Join already started");
			phase=1;
			return new Packet(0,1,0,1,255,0,new byte[0]);
		}

		static Packet accept(Packet probe) throws IOException {
			require(probe.channel==0&&probe.subtype==1&&probe.player==255&&Arrays.equals(probe.payload,new byte[0]),"Unknown join request");
			// The host answers with seq 1, the probe's seq plus one as ack, subtype 2 and player
			// 0.
			return new Packet(1,probe.seq+1&65535,0,2,0,0,new byte[0]);
		}

		Packet[] confirm(Packet accept) throws IOException {
			require(phase==1&&accept.channel==0&&accept.subtype==2&&accept.player==0&&Arrays.equals(accept.payload,new byte[0]),"Unexpected join response");
			phase=2;
			int ack=accept.seq+1&65535;
			// Sends subtype 3, then subtype 7 carrying the nickname followed by three zero bytes;
			// both acknowledge accept.seq+1.
			return new Packet[]{new Packet(1,ack,0,3,255,0,new byte[0]),
				new Packet(2,ack,0,7,255,0,Arrays.copyOf(nickname,nickname.length+3))};
		}
	}

	private static void require(boolean ok, String message) throws IOException { if(!ok) throw new IOException(message); }
	/**
	 * Little-endian helpers: {0x34,0x12} reads as 0x1234, and the dword forms combine two words.
	 */
	private static int word(byte[] d, int p) { return (d[p]&255)|((d[p+1]&255)<<8); }
	private static long dword(byte[] d, int p) { return (long)word(d,p)|((long)word(d,p+2)<<16); }
	private static void word(byte[] d, int p, int v) { d[p]=(byte)v; d[p+1]=(byte)(v>>>8); }
	private static void dword(byte[] d, int p, long v) { word(d,p,(int)v); word(d,p+2,(int)(v>>>16)); }
	private static int sums(byte[] d, int begin) {
		int a=0, b=0;
		// Walks from the end back to begin, keeping a running byte total a and a total of those
		// totals b, both modulo 255; a is returned as the high byte.
		for(int i=d.length-1;i>=begin;i--) { a=(a+(d[i]&255))%255; b=(b+a)%255; }
		return (a<<8)|b;
	} static byte[] matchingMapStatus(byte[] request,long bytes,long crc) throws IOException { require(request.length>=15&&request[0]==(byte)'O'&&word(request,1)==request.length-3&&request[3]==(byte)1&&request[request.length-1]==0&&dword(request,5)==bytes&&dword(request,9)==crc,"Local map does not match SCR offer"); byte[] out={(byte)'O',8,0,0,request[4],0,1,0,0,0,0}; dword(out,7,bytes); return out; }

}
