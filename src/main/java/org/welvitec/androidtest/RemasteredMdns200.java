/*
 * Tracks game rooms advertised over multicast DNS on the local network. query builds a question
 * packet, and receive parses a response, checks it fully, and only then updates entries, keyed by
 * source address plus instance name. Each entry holds separate deadlines for its PTR, BLIZZARD
 * metadata and SRV records, and rooms returns only entries whose three records are all still live.
 * The entries map has no synchronization, so all calls have to come from one thread or be
 * serialized by the caller.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RemasteredMdns200
{
    /**
     * Standard multicast DNS port.
     */
    static final int PORT = 5353;
    /**
     * Upper bound on the packet length that receive will parse.
     */
    static final int MAX_PACKET = 8192;
    /**
     * Cap on how long any record keeps an entry alive, whatever TTL the sender announced.
     */
    static final long LEASE_MS = 60000L;
    static final String SERVICE = "_blizzard._udp.local", SUBTYPE = "_sexpe9._sub._blizzard._udp.local";
    /**
     * Wire-form suffixes: label lengths as chars, lowercase, no terminating zero, the same form
     * Reader.name produces, so plain string comparison works.
     */
    private static final String GAME_SUFFIX = dnsName(SERVICE);
    private static final String GAME_QUERY = dnsName(SUBTYPE);
    /**
     * 12 and 33 are the standard PTR and SRV types; 66 is the type this code parses as game
     * metadata.
     */
    private static final int PTR = 12, BLIZZARD = 66, SRV = 33;
    /**
     * Insertion order decides both the order of rooms and which stale entries query asks about
     * first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Builds the label sequence without the closing zero byte, e.g. "_udp.local" becomes char 4,
     * "_udp", char 5, "local"; question appends the zero.
     */
    static String dnsName(String name)
    {
        StringBuilder out = new StringBuilder();
        for (String label : name.split("\\."))
        {
            out.append((char) label.length()).append(label);
        }
        return out.toString();
    }

    /**
     * Accepts exactly one label in front of the service suffix: for a first label "abc" the name
     * must be 1 + 3 + GAME_SUFFIX.length() chars long. Instances whose label starts with "pnm:"
     * are refused.
     */
    private static boolean gameName(String fqdn)
    {
        return !fqdn.isEmpty() && fqdn.length() == fqdn.charAt(0) + 1 + GAME_SUFFIX.length()
                && fqdn.endsWith(GAME_SUFFIX) && !fqdn.substring(1, fqdn.charAt(0) + 1).startsWith("pnm:");
    }

    static boolean isRoomId(String id)
    {
        return id != null && id.startsWith("scr:");
    }

    /**
     * Always asks for the subtype PTR; also re-asks BLIZZARD and SRV for at most four entries
     * whose pointer is live but whose metadata or service record has lapsed.
     */
    byte[] query(long now) throws IOException
    {
        ArrayList<String> names = new ArrayList<>();
        for (Entry entry : entries.values())
        {
            if (entry.pointerUntil > now && (entry.dataUntil <= now || entry.serviceUntil <= now) && names.size() < 4)
            {
                names.add(entry.wireName);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes zero for both ID and flags, then the question count, then zero for the answer and
        // authority counts together, then zero additional records.
        out.writeInt(0);
        out.writeShort(1 + names.size() * 2);
        out.writeInt(0);
        out.writeShort(0);
        question(out, GAME_QUERY, PTR);
        for (String name : names)
        {
            question(out, name, BLIZZARD);
            question(out, name, SRV);
        }
        return bytes.toByteArray();
    }

    private static void question(DataOutputStream out, String name, int type) throws IOException
    {
        // Names hold only chars below 256 (built from bytes), so ISO-8859-1 writes them back byte
        // for byte.
        out.write(name.getBytes(StandardCharsets.ISO_8859_1));
        out.writeByte(0);
        out.writeShort(type);
        // Class 1 is IN.
        out.writeShort(1);
    }

    /**
     * Throws IOException on malformed or oversized packets. Every check that throws runs before
     * expire and before the entries map is touched, so a rejected packet changes nothing.
     */
    void receive(byte[] packet, int length, InetAddress source, long now) throws IOException
    {
        if (length < 12 || length > MAX_PACKET || length > packet.length)
        {
            throw new IOException("Invalid DNS length");
        }
        Reader reader = new Reader(packet, 0, length);
        reader.u16();
        // Mask 0xfb0f requires a response with opcode 0, TC and RD clear and RCODE 0; AA and the
        // low flag bits are ignored. Anything else is dropped silently.
        if ((reader.u16() & 0xfb0f) != 0x8000)
        {
            return;
        }
        // Answer, authority and additional sections are read as one run of records.
        int questions = reader.u16(), records = reader.u16() + reader.u16() + reader.u16();
        if (questions > 64 || records > 192)
        {
            throw new IOException("DNS record limit");
        }
        for (int i = 0; i < questions; i++)
        {
            reader.name();
            reader.skip(4);
        }
        ArrayList<Record> found = new ArrayList<>();
        for (int i = 0; i < records; i++)
        {
            String name = reader.name();
            // The top class bit is the cache-flush flag, masked so that flushed IN records still
            // count as class 1.
            int type = reader.u16(), cls = reader.u16() & 0x7fff;
            long ttl = ((long) reader.u16() << 16) | reader.u16();
            // The rdata is sliced off before any filtering, so skipped records still advance the
            // reader by their full length.
            Reader data = reader.slice(reader.u16());
            if (cls != 1)
            {
                continue;
            }
            Record r = new Record();
            r.type = type;
            r.ttl = ttl;
            if (type == PTR && name.equals(GAME_QUERY))
            {
                // The instance name must fill the rdata exactly.
                r.instance = data.name();
                if (data.pos != data.end)
                {
                    continue;
                }
                if (!gameName(r.instance))
                {
                    continue;
                }
            }
            else if (gameName(name) && (type == BLIZZARD || type == SRV))
            {
                r.instance = name;
                // TTL-0 goodbye records skip content parsing and are kept with port 0 and no
                // metadata, which later clears that part of the entry.
                if (type == SRV && ttl > 0)
                {
                    // Skips priority and weight.
                    data.skip(4);
                    // The first port byte becomes the low byte, e.g. bytes 0x17 0x05 give 0x0517 =
                    // 1303.
                    r.port = data.u8() | data.u8() << 8;
                    data.name();
                    if (r.port == 0 || data.pos != data.end)
                    {
                        continue;
                    }
                }
                if (type == BLIZZARD && ttl > 0)
                {
                    try
                    {
                        // A bad metadata record drops only that record, not the whole packet.
                        r.data = metadata(data);
                    }
                    catch (IOException ignored)
                    {
                        continue;
                    }
                }
            }
            else
            {
                continue;
            }
            found.add(r);
        }
        // Trailing bytes after the counted records reject the packet.
        if (reader.pos != length)
        {
            throw new IOException("Unparsed DNS bytes");
        }
        expire(now);
        for (Record r : found)
        {
            // Room id; the same instance name from two hosts gives two separate entries.
            String instance = "scr:" + source.getHostAddress() + "/" + r.instance;
            Entry entry = entries.get(instance);
            if (entry == null)
            {
                // Goodbyes never create entries, and at most 32 entries are tracked.
                if (r.ttl == 0 || entries.size() >= 32)
                {
                    continue;
                }
                entries.put(instance, entry = new Entry(source, r.instance));
            }
            // TTL is in seconds and capped by LEASE_MS: TTL 10 gives now + 10000, TTL 4500 gives
            // now + 60000, and TTL 0 gives now, already expired.
            long expiry = now + Math.min(LEASE_MS, r.ttl * 1000L);
            if (r.type == PTR)
            {
                if (r.ttl == 0)
                {
                    // A pointer goodbye drops the whole entry at once; BLIZZARD and SRV goodbyes
                    // only expire their own part.
                    entries.remove(instance);
                }
                else
                {
                    entry.pointerUntil = expiry;
                }
            }
            else if (r.type == BLIZZARD)
            {
                entry.data = r.data;
                entry.dataUntil = expiry;
            }
            else
            {
                entry.port = r.port;
                entry.serviceUntil = expiry;
            }
        }
    }

    /**
     * Lists entries whose three deadlines are all in the future and which have parsed metadata,
     * keyed by room id in insertion order.
     */
    Map<String, Room> rooms(long now)
    {
        expire(now);
        Map<String, Room> result = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> item : entries.entrySet())
        {
            Entry entry = item.getValue();
            if (entry.pointerUntil > now && entry.dataUntil > now && entry.serviceUntil > now && entry.data != null)
            {
                result.put(item.getKey(), new Room(item.getKey(), entry.data, entry.source, entry.port));
            }
        }
        return result;
    }

    private void expire(long now)
    {
        // An entry survives while any one of its deadlines is live, so an entry created by a
        // BLIZZARD or SRV record before its PTR arrives is kept but not listed.
        entries.values().removeIf(entry -> entry.pointerUntil <= now
                && entry.dataUntil <= now && entry.serviceUntil <= now);
    }

    /**
     * Parses protobuf-style fields: tag 26 (field 3, length-delimited) holds a pair with key in
     * tag 10 and value in tag 18. Other fields are skipped, at most 96 top-level fields are read,
     * and a later duplicate key overwrites an earlier one.
     */
    private static Metadata metadata(Reader reader) throws IOException
    {
        Metadata result = new Metadata();
        for (int field = 0; reader.pos < reader.end; field++)
        {
            if (field >= 96)
            {
                throw new IOException("Game field limit");
            }
            int tag = reader.varInt();
            if (tag != 26)
            {
                reader.skipField(tag);
                continue;
            }
            Reader item = reader.bytes();
            String key = null, value = null;
            while (item.pos < item.end)
            {
                tag = item.varInt();
                if (tag == 10)
                {
                    // Key at most 64 bytes, value at most 1024; utf8 throws on longer or malformed
                    // text.
                    key = item.bytes().utf8(64);
                }
                else if (tag == 18)
                {
                    value = item.bytes().utf8(1024);
                }
                else
                {
                    item.skipField(tag);
                }
            }
            if (key != null && value != null)
            {
                switch (key)
                {
                    case "_name": result.name = display(value); break;
                    case "map_name": result.map = display(value); break;
                    case "_type": result.sdkType = (int) number(value, 255L); break;
                    case "_subtype": result.subtype = (int) number(value, 65535L); break;
                    case "game_speed": result.speed = (int) number(value, 6L); break;
                    case "net_turn_rate": result.turnRate = (int) number(value, 0xff); break;
                    case "map_file_size": result.mapFileSize = number(value, 0xffffffffL); break;
                    case "map_crc": result.mapCrc = number(value, 0xffffffffL); break;
                    case "save_game_id": result.saveGameId = number(value, 0xffffffffL); break;
                    case "flags": result.flags = number(value, 0xffffffffL); break;
                    case "_flags": result.sdkFlags = number(value, 0xffffffffL); break;
                    // Only the exact text "false" clears these; any other value, including "0",
                    // stays true.
                    case "proxy": result.proxy = !"false".equals(value); break;
                    case "is_replay": result.replay = !"false".equals(value); break;
                    case "players_current": result.players = slots(value); break;
                    case "players_ai": result.computers = (int) number(value, 8L); break;
                    case "observers_current": result.observers = (int) number(value, 4L); break;
                    case "players_max": result.limit = slots(value); break;
                    case "host_name": result.hostName = display(value); break;
                    case "map_file_name": result.mapFile = display(value); break;
                    case "map_md5": if (value.matches("[0-9A-Fa-f]{32}")) result.mapMd5 = value.toUpperCase(Locale.ROOT); break;
                    case "closed_slots": result.closedSlots = (int) number(value, 12L); break;
                }
            }
        }
        // Failed numbers are -1, so a missing player count fails players < 1. For example,
        // players_current "3" with players_max "9" gives limit -1 and is rejected.
        if (result.name.isEmpty() || result.map.isEmpty() || result.players < 1
                || result.limit < result.players || result.limit > 8)
        {
            throw new IOException("Incomplete Remastered game");
        }
        return result;
    }

    /**
     * Returns -1 for empty, non-digit or too-large text. Ten digits at most always fits in a long,
     * and "4294967296" exceeds 0xffffffffL, so it yields -1.
     */
    private static long number(String text, long max)
    {
        if (text.isEmpty() || text.length() > 10)
        {
            return -1L;
        }
        long value = 0;
        for (int i = 0; i < text.length(); i++)
        {
            int digit = text.charAt(i) - '0';
            if (digit < 0 || digit > 9)
            {
                return -1L;
            }
            value = value * 10L + digit;
        }
        return value <= max ? value : -1L;
    }

    private static int slots(String text)
    {
        // Accepts a single digit 0 to 8, otherwise -1.
        return text.length() == 1 && text.charAt(0) >= '0' && text.charAt(0) <= '8' ? text.charAt(0) - '0' : -1;
    }

    private static String display(String text)
    {
        StringBuilder out = new StringBuilder();
        // Stops once 96 UTF-16 units are kept, then trims surrounding whitespace.
        for (int i = 0; i < text.length() && out.length() < 96;)
        {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            // Drop invisible and bidirectional controls from untrusted LAN names.
            if (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)
            {
                out.appendCodePoint(c);
            }
        }
        return out.toString().trim();
    }

    private static final class Entry
    {
        /**
         * Sender address and the wire-form instance name used by query to re-ask for lapsed
         * records.
         */
        final InetAddress source;
        final String wireName;
        Metadata data;
        int port;
        /**
         * Deadlines in the caller's clock; zero means never seen, which counts as expired.
         */
        long pointerUntil, dataUntil, serviceUntil;
        Entry(InetAddress source, String wireName)
        {
            this.source = source;
            this.wireName = wireName;
        }
    }

    private static final class Record
    {
        /**
         * Parsed result of one accepted record; port and data are set only for SRV or BLIZZARD
         * records with a nonzero TTL.
         */
        int type;
        long ttl;
        String instance;
        int port;
        Metadata data;
    }

    private static final class Metadata
    {
        /**
         * Empty text and -1 mark fields that were absent or failed to parse.
         */
        String name = "", map = "", hostName = "", mapFile = "", mapMd5 = "";
        int sdkType = -1, subtype = -1, speed = -1, turnRate = -1;
        int closedSlots = -1, computers = -1, observers = -1, players = -1, limit = -1;
        long mapFileSize = -1, mapCrc = -1, saveGameId = -1, flags = -1, sdkFlags = -1;
        boolean proxy = true, replay = true;
    }

    /**
     * Immutable snapshot of a listed entry, built by rooms.
     */
    static final class Room
    {
        final String id;
        final String name, map, hostName, mapFile, mapMd5;
        final int players, limit, sdkType, subtype, speed, turnRate;
        final long mapFileSize, mapCrc, saveGameId, flags, sdkFlags;
        final int closedSlots, computers, observers;
        final boolean proxy, replay;
        final InetAddress host;
        final int port;
        Room(String id, Metadata data, InetAddress host, int port)
        {
            this.id = id;
            name = data.name;
            map = data.map;
            hostName = data.hostName;
            mapFile = data.mapFile;
            mapMd5 = data.mapMd5;
            sdkType = data.sdkType;
            subtype = data.subtype;
            speed = data.speed;
            turnRate = data.turnRate;
            mapFileSize = data.mapFileSize;
            mapCrc = data.mapCrc;
            saveGameId = data.saveGameId;
            closedSlots = data.closedSlots;
            computers = data.computers;
            observers = data.observers;
            flags = data.flags;
            sdkFlags = data.sdkFlags;
            proxy = data.proxy;
            replay = data.replay;
            players = data.players;
            limit = data.limit;
            this.host = host;
            this.port = port;
        }
        /**
         * Compares every advertised field (name, map and counts through title) but not id or host.
         */
        boolean sameAdvertisement(Room other)
        {
            return title().equals(other.title()) && hostName.equals(other.hostName)
                    && port == other.port && mapFile.equals(other.mapFile)
                    && mapMd5.equals(other.mapMd5) && mapFileSize == other.mapFileSize
                    && mapCrc == other.mapCrc && sdkType == other.sdkType
                    && subtype == other.subtype && speed == other.speed
                    && turnRate == other.turnRate && saveGameId == other.saveGameId
                    && closedSlots == other.closedSlots && computers == other.computers
                    && observers == other.observers && flags == other.flags
                    && sdkFlags == other.sdkFlags && proxy == other.proxy
                    && replay == other.replay;
        }
        String title()
        {
            // For example, name "Arena", map "Arena", 2 of 8 players gives "Arena · 2/8"; a
            // different map is inserted after the name.
            return name + (name.equals(map) ? "" : " · " + map) + " · " + players + "/" + limit;
        }
    }

    /**
     * Bounded cursor over pos..end; every read throws EOFException rather than passing end.
     * messageEnd stays the end of the whole message so compression pointers inside a slice can
     * reach earlier bytes.
     */
    private static final class Reader
    {
        final byte[] bytes;
        int pos;
        final int end;
        final int messageEnd;
        Reader(byte[] bytes, int start, int end)
        {
            this(bytes, start, end, end);
        }
        Reader(byte[] bytes, int start, int end, int messageEnd)
        {
            this.bytes = bytes;
            pos = start;
            this.end = end;
            this.messageEnd = messageEnd;
        }
        int u8() throws IOException
        {
            if (pos >= end)
            {
                throw new EOFException();
            }
            return bytes[pos++] & 255;
        }
        int u16() throws IOException
        {
            // Big-endian.
            return u8() << 8 | u8();
        }
        void skip(int amount) throws IOException
        {
            // Rejects negative counts as well as counts past end.
            if (amount < 0 || amount > end - pos)
            {
                throw new EOFException();
            }
            pos += amount;
        }
        Reader slice(int amount) throws IOException
        {
            int start = pos;
            skip(amount);
            return new Reader(bytes, start, pos, messageEnd);
        }
        /**
         * Returns the name in dnsName's wire form, lowercase ASCII, without the closing zero. pos
         * moves past the name's bytes in place, ending after the first compression pointer, never
         * along the jumped-to bytes. At most 96 labels or pointers are followed.
         */
        String name() throws IOException
        {
            StringBuilder out = new StringBuilder();
            int cursor = pos, nameEnd = end;
            boolean jumped = false;
            for (int labels = 0; labels < 96; labels++)
            {
                if (cursor >= nameEnd)
                {
                    break;
                }
                int length = bytes[cursor++] & 255;
                if (length == 0)
                {
                    if (!jumped)
                    {
                        pos = cursor;
                    }
                    return out.toString();
                }
                if ((length & 192) == 192)
                {
                    if (cursor >= nameEnd)
                    {
                        break;
                    }
                    // A pointer is two bytes: the low six bits of the length byte and the next
                    // byte make a 14-bit offset from the start of the message.
                    int next = cursor + 1, target = (length & 63) << 8 | bytes[cursor] & 255;
                    // Compression pointers must point backwards, past the header.
                    if (target >= cursor - 1 || target < 12)
                    {
                        break;
                    }
                    if (!jumped)
                    {
                        pos = next;
                    }
                    cursor = target;
                    // After a jump, labels may lie anywhere before the pointer, not only inside
                    // the current slice.
                    nameEnd = messageEnd;
                    jumped = true;
                }
                else if (length <= 63 && length <= nameEnd - cursor && out.length() + 1 + length <= 254)
                {
                    out.append((char) length);
                    for (int i = 0; i < length; i++)
                    {
                        int c = bytes[cursor++] & 255;
                        if (c >= 'A' && c <= 'Z')
                        {
                            // Lowercases ASCII so names compare case-insensitively against the
                            // lowercase constants.
                            c += 32;
                        }
                        out.append((char) c);
                    }
                }
                else
                {
                    break;
                }
            }
            throw new IOException("Invalid DNS name");
        }
        /**
         * Little-endian base-128, e.g. 0x96 0x01 gives 22 + (1 << 7) = 150. The fifth byte may
         * carry only three bits, so the result is never negative.
         */
        int varInt() throws IOException
        {
            int result = 0;
            for (int shift = 0; shift <= 28; shift += 7)
            {
                int b = u8();
                if (shift == 28 && b > 7)
                {
                    break;
                }
                result |= (b & 127) << shift;
                if ((b & 128) == 0)
                {
                    return result;
                }
            }
            throw new IOException("Invalid game field");
        }
        Reader bytes() throws IOException
        {
            return slice(varInt());
        }
        /**
         * Decodes all remaining bytes; the decoder rejects malformed UTF-8 instead of replacing
         * it.
         */
        String utf8(int limit) throws IOException
        {
            if (end - pos > limit)
            {
                throw new IOException("Game text limit");
            }
            String result = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes, pos, end - pos)).toString();
            pos = end;
            return result;
        }
        void skipField(int tag) throws IOException
        {
            // Tags below 8 carry field number 0 and are refused.
            if (tag < 8)
            {
                throw new IOException("Invalid game field");
            }
            switch (tag & 7)
            {
                // Varints may run to 10 bytes; one with no terminating byte falls through to the
                // exception, as do group and unknown wire types.
                case 0: for (int i = 0; i < 10; i++) if ((u8() & 128) == 0) return; break;
                case 1: skip(8); return;
                case 2: skip(varInt()); return;
                case 5: skip(4); return;
            }
            throw new IOException("Invalid game field");
        }
    }
}
