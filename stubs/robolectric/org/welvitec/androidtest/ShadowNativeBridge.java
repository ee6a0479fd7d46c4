/*
 * Stand-in (see README.md) for the native engine libwelvitec behind NativeBridge: a whole game
 * engine, which is not rebuilt. This Robolectric shadow simulates and draws nothing of the game.
 * It keeps what it is handed (the archive paths that open gives, the map in slot 3, the match
 * setup, the commands) and answers from that: chk and asset(3, "staredit/scenario.chk") give the
 * bytes of the map file (for a campaign mission's archive, its scenario entry stored uncompressed),
 * mapScenario the bytes of the file at a path (a bare scenario; it reads no archives), and every
 * other archive read finds nothing, except the archive members that a test hands it (the game's
 * own art, which nothing here has). Command 13 ends the game with the result it is given. Drawing
 * fills the caller's Bitmap with one plain colour and the mixer gives silence. A game is a small
 * deterministic state (frame count, a hash of the setup and of every applied turn, the EUD
 * options) that steps, saves (in 40 bytes, the least a saved game holds), restores and is
 * recorded as a replay of its own plain form: the info text, a NUL byte and the scenario.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "org.welvitec.androidtest.NativeBridge", isInAndroidSdk = false)
public class ShadowNativeBridge {
    static final int COLOUR = 0xff27303d;
    private static final Pattern SPRITE = Pattern.compile("main_\\d{3}\\.anim");
    /** Archive slots as open left them. */
    static final Map<Integer, String> archives = new ConcurrentHashMap<>();
    /** Commands handed to command since the last multiplayerCollect, oldest first, at most 256. */
    static final List<int[]> commands = new CopyOnWriteArrayList<>();
    /** Archive members by path that a test hands the engine in place of the game's own data. */
    static final Map<String, byte[]> members = new ConcurrentHashMap<>();
    /** The last stems of setContentLanguages149: the menu overlay's, then sprites, sfx, fonts. */
    static volatile String[][] contentLanguages = new String[0][];
    private static byte[] scenario = new byte[0];
    private static byte[] players = new byte[0];
    private static long hash;
    private static int frame, replayFrames, eudOptions, expansion, mapSettings, player, handles, outcome;

    /** Each test starts on a freshly loaded engine. */
    @Resetter public static void reset() {
        archives.clear();
        commands.clear();
        members.clear();
        contentLanguages = new String[0][];
        scenario = players = new byte[0];
        hash = frame = replayFrames = eudOptions = expansion = mapSettings = player = outcome = 0;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long fold(long value, byte[] bytes) {
        return value * 31 + Arrays.hashCode(bytes);
    }

    /** Starts a game on the map in slot 3; the hash leaves out which slot this end controls. */
    private static long[] start(int controlled, int[] races, int[] controllers, byte[][] names,
            boolean broodWar, boolean useMapSettings, int options, Object... setup) {
        frame = outcome = 0;
        eudOptions = options;
        expansion = broodWar ? 1 : 0;
        mapSettings = useMapSettings ? 1 : 0;
        player = controlled;
        hash = Arrays.deepHashCode(new Object[]{setup, races, controllers, names, scenario});
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        for (int slot = 0; slot < 8 && slot < races.length; slot++) {
            if (controllers != null && (slot >= controllers.length || controllers[slot] == 0)) continue;
            lines.writeBytes(("\n" + slot + "\t" + races[slot] + "\t").getBytes(StandardCharsets.UTF_8));
            if (names != null && slot < names.length && names[slot] != null) lines.writeBytes(names[slot]);
        }
        players = lines.toByteArray();
        long assets = 0;
        for (int slot = 0; slot < 3; slot++) assets = assets * 31 + new File(archives.getOrDefault(slot, "")).length();
        return new long[]{assets, hash};
    }

    /** Counts the non-empty main_NNN.anim files of a graphics generation. */
    private static int sprites(String directory) {
        String[] names = directory.isEmpty() ? null : new File(directory).list();
        int count = 0;
        if (names != null) for (String name : names)
            if (SPRITE.matcher(name).matches() && new File(directory, name).length() > 0) count++;
        return count;
    }

    /** The scenario that a campaign mission's archive stores, uncompressed, under the mission's folder. */
    private static byte[] missionScenario(byte[] archive, int mission) {
        if (archive.length < 32 || NativeData.u32(archive, 0) != 0x1a51504dL || !CampaignCatalog.supported(mission))
            return archive;
        String name = CampaignCatalog.get(mission)[3] + "staredit/scenario.chk";
        int hashes = (int) NativeData.u32(archive, 16), blocks = (int) NativeData.u32(archive, 20);
        int count = (int) NativeData.u32(archive, 24);
        byte[] hashTable = NativeData.decodeTable(Arrays.copyOfRange(archive, hashes, hashes + count * 16), "(hash table)");
        byte[] blockTable = NativeData.decodeTable(Arrays.copyOfRange(archive, blocks,
                blocks + (int) NativeData.u32(archive, 28) * 16), "(block table)");
        for (int slot = 0; slot < count * 16; slot += 16) {
            if ((int) NativeData.u32(hashTable, slot) != NativeData.hash(name, 1)
                    || (int) NativeData.u32(hashTable, slot + 4) != NativeData.hash(name, 2)) continue;
            int block = (int) NativeData.u32(hashTable, slot + 12) * 16, offset = (int) NativeData.u32(blockTable, block);
            return Arrays.copyOfRange(archive, offset, offset + (int) NativeData.u32(blockTable, block + 8));
        }
        return new byte[0];
    }

    private static int split(byte[] replay) {
        for (int i = 0; replay != null && i < replay.length; i++) if (replay[i] == 0) return i;
        throw new IllegalArgumentException("Not a replay");
    }

    /** A saved game: its state, padded to the 40 bytes that NativeSaves and RoomSnapshot ask of a save. */
    private static byte[] state() {
        return ByteBuffer.allocate(40).putLong(hash).putInt(frame).putInt(eudOptions).array();
    }

    private static void restore(byte[] saved) {
        if (saved == null || saved.length != 40) throw new IllegalArgumentException("Invalid saved game");
        ByteBuffer buffer = ByteBuffer.wrap(saved);
        hash = buffer.getLong();
        frame = buffer.getInt();
        eudOptions = buffer.getInt();
    }

    @Implementation protected static byte[] rawText(int id) { return new byte[0]; }
    @Implementation protected static void init(int width, int height, int mission, int race) {
        scenario = missionScenario(scenario, mission);
        start(0, new int[]{race}, null, null, false, true, 0, mission);
    }
    @Implementation protected static int[] movieOpenAsset(int flags, String relative, boolean recordFrames) {
        return movieOpen(asset(flags, relative), false);
    }
    /** Hands back the files of the installation's Data folder as they are: they are the graphics tree. */
    @Implementation protected static int importRemasteredData(String installDir, String dataDir,
            RemasteredPack.Progress sink) throws IOException {
        File data = new File(installDir, "Data");
        List<File> files;
        try (Stream<Path> walk = Files.walk(data.toPath())) {
            files = walk.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        }
        for (int i = 0; i < files.size(); i++) {
            RemasteredPack.check(sink, "Reading Remastered graphics…", i, files.size());
            File target = new File(dataDir, data.toPath().relativize(files.get(i).toPath()).toString());
            target.getParentFile().mkdirs();
            Files.copy(files.get(i).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return files.size();
    }
    @Implementation protected static int validateHd2Sprites(String overlayDir) { return sprites(overlayDir); }
    @Implementation protected static int setHd2Sprites(String overlayDir, boolean missionScope) {
        return sprites(overlayDir);
    }
    @Implementation protected static int setHd2StructureSkin(String skinId, boolean missionScope, String overlayDir, int animationFrame) {
        return 0;
    }
    /** Every three-digit image id, so the files present decide what counts as installed. */
    @Implementation protected static int[] hd2SpriteIds() {
        int[] ids = new int[1000];
        Arrays.setAll(ids, id -> id);
        return ids;
    }
    @Implementation protected static void setRemasteredEffects(boolean enabled) {}
    @Implementation protected static void setRemasteredBloom204(boolean enabled) {}
    @Implementation protected static void setContentLanguages149(String menuOverlayStem, String[] spriteStems, String[] sfxStems, String[] fontStems) {
        contentLanguages = new String[][] {{menuOverlayStem}, spriteStems, sfxStems, fontStems};
    }
    @Implementation protected static void resize(int width, int height, double scale) {}
    @Implementation protected static void frame(Bitmap rgba, int playerMask, double alpha) { rgba.eraseColor(COLOUR); }
    @Implementation protected static void cargoWire(Bitmap rgba, int centeredTile) { rgba.eraseColor(COLOUR); }
    @Implementation protected static void wire(Bitmap rgba, int center) { rgba.eraseColor(COLOUR); }
    @Implementation protected static boolean cursor(Bitmap rgba) {
        rgba.eraseColor(COLOUR);
        return true;
    }
    @Implementation protected static void minimap(Bitmap rgba) { rgba.eraseColor(COLOUR); }
    @Implementation protected static byte[] mapScenario(String path) { return read(path); }
    @Implementation protected static void audio(boolean sound, float musicVolume, float effectVolume) {}
    @Implementation protected static void mix(short[] samples, int sampleRate) { Arrays.fill(samples, (short) 0); }
    /** The game as it stands: frames, expansion, map name, map settings, player, then the slots. */
    @Implementation protected static byte[] replay() {
        String name = new File(archives.getOrDefault(3, "")).getName().replaceFirst("\\.[^.]*$", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((frame + "\t" + expansion + "\t\t" + name + "\t\t" + mapSettings + "\t" + player)
                .getBytes(StandardCharsets.UTF_8));
        out.writeBytes(players);
        out.write(0);
        out.writeBytes(scenario);
        return out.toByteArray();
    }
    @Implementation protected static void replayOpen(byte[] replay) {
        scenario = replayScenario(replay);
        replayFrames = Integer.parseInt(new String(replay, 0, split(replay), StandardCharsets.UTF_8).split("\t")[0]);
        frame = 0;
    }
    @Implementation protected static void replaySeek(int frameStep) { frame = Math.max(0, Math.min(replayFrames, frameStep)); }
    @Implementation protected static void replayCancelSeek() {}
    @Implementation protected static byte[] replayScenario(byte[] replay) {
        return Arrays.copyOfRange(replay, split(replay) + 1, replay.length);
    }
    @Implementation protected static byte[] replayInfo(byte[] replay) {
        int end = split(replay);
        if (end == 0) throw new IllegalArgumentException("Not a replay");
        return Arrays.copyOf(replay, end);
    }
    @Implementation protected static byte[] saveState() { return state(); }
    @Implementation protected static boolean playing(int channel) { return false; }
    @Implementation protected static int sound(byte[] waveBytes, int channel, boolean short11k16) { return 0; }
    @Implementation protected static void seekSound(int channel, int sampleFrame) {}
    @Implementation protected static double soundPosition(int channel) { return -1; }
    /** A movie of one blank frame shown for 67 ms, of the size that a Smacker header gives, else 1x1. */
    @Implementation protected static int[] movieOpen(byte[] smackerBytes, boolean includeAudio) {
        boolean smacker = smackerBytes != null && smackerBytes.length >= 12 && smackerBytes[0] == 'S'
                && smackerBytes[1] == 'M' && smackerBytes[2] == 'K';
        ByteBuffer header = smacker ? ByteBuffer.wrap(smackerBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN) : null;
        return new int[]{++handles, smacker ? header.getInt(4) : 1, smacker ? header.getInt(8) : 1, 1, 67};
    }
    @Implementation protected static void movieFrame(int handle, double time, boolean loop, Bitmap videoRgba) {
        videoRgba.eraseColor(COLOUR);
    }
    @Implementation protected static void movieClose(int handle) {}
    @Implementation protected static long[] configuredInit(int controlled, int[] races, int[] controllers,
            int difficulty, boolean expansion, boolean freeForAll, boolean multiplayer, int[] teams,
            boolean teamGame, boolean heroMode, boolean useMapSettings, int[] colors, byte[][] names,
            int hostSlot, int eudTiming, int eudOptions, int matchOptions, boolean resume) {
        return start(controlled, races, controllers, names, expansion, useMapSettings, eudOptions,
                difficulty, expansion, freeForAll, multiplayer, teams, teamGame, heroMode, colors,
                hostSlot, eudTiming, matchOptions);
    }
    @Implementation protected static long[] multiplayerInit(int slot, int seed, int turnFrames,
            int teamSupplyGamble, int degenerateLayers, boolean bwMode) {
        return start(slot, new int[0], null, null, bwMode, false, 0, seed, turnFrames,
                teamSupplyGamble, degenerateLayers);
    }
    @Implementation protected static long multiplayerHash() { return hash; }
    @Implementation protected static void restoreState(byte[] savedBytes) { restore(savedBytes); }
    /** An empty path closes the slot; a path that names no file fails, as the engine's open does. */
    @Implementation protected static void open(int kind, String path) {
        if (!path.isEmpty() && !new File(path).isFile()) throw new IllegalStateException("Cannot open " + path);
        archives.put(kind, path);
        byte[] bytes = kind == 3 && !path.isEmpty() ? read(path) : null;
        if (kind == 3) scenario = bytes == null ? new byte[0] : bytes;
    }
    @Implementation protected static void command(int command, int playerId, int arg0, int arg1, int arg2) {
        if (command == 13) outcome = playerId;
        if (commands.size() == 256) commands.remove(0);
        commands.add(new int[]{command, playerId, arg0, arg1, arg2});
    }
    @Implementation protected static void step() { frame++; }
    @Implementation protected static void multiplayerApply(byte[] sceneNormal, byte[] missionBriefingAction) {
        hash = fold(fold(hash, sceneNormal), missionBriefingAction);
    }
    @Implementation protected static void multiplayerApplyAll(byte[][] turn) {
        for (byte[] slot : turn) hash = fold(hash, slot);
    }
    /** The commands given since the last call, five ints each. */
    @Implementation protected static byte[] multiplayerCollect() {
        ByteBuffer out = ByteBuffer.allocate(commands.size() * 20);
        for (int[] command : commands) for (int value : command) out.putInt(value);
        commands.clear();
        return out.array();
    }
    @Implementation protected static byte[] multiplayerSave() { return state(); }
    @Implementation protected static void multiplayerRestore(byte[] save) { restore(save); }
    @Implementation protected static void multiplayerStep() {
        frame++;
        hash = hash * 31 + frame;
    }
    @Implementation protected static void multiplayerPeerLeft() {}
    @Implementation protected static int[] scrInit200(String mapName, int slot, int[] slotTypes, long seed) { return new int[0]; }
    @Implementation protected static int[] scrInit201(String mapName, int slot, int[] slotTypes,
            int[] slotRaces, int[] slotColors, int[] slotMapPositions, int[] cheats,
            int teamSupplyGamble, int degenerateLayers, int zergAllIn, long seed) {
        return new int[0];
    }
    @Implementation protected static byte[] scrLocalTurn200(int localFrame, int gameSpeed) { return new byte[0]; }
    @Implementation protected static void scrApplyTurn200(int slot, byte[] commandData, byte[] timingData) {}
    @Implementation protected static void scrApplyTurn201(int localFrame, byte[][] controllingSlots) {}
    @Implementation protected static void scrApplyTurn202(int localFrame, byte[][] controllingSlots,
            int[] originalRaces, int[] setStartPositions) {}
    @Implementation protected static void endGame() {}
    @Implementation protected static void eudChat(byte[] utf16le) {}
    @Implementation protected static byte[] chk() { return scenario; }
    @Implementation protected static byte[] archiveText(String archivePath) { return null; }
    @Implementation protected static void setCampaignAudioBinding193(int campaignSlot) {}
    @Implementation protected static void campaignEffect(int campaignCueId) {}
    @Implementation protected static int campaignSound(int cueId) { return 0; }
    @Implementation protected static byte[] patchData119(String archivePath) { return null; }
    @Implementation protected static byte[] asset(int flags, String archivePath) {
        byte[] handed = members.get(archivePath);
        if (handed != null) return handed;
        return flags == 3 && archivePath.equalsIgnoreCase("staredit/scenario.chk") ? scenario : null;
    }
    @Implementation protected static long[] graphicsMemoryStats136() { return new long[0]; }
    @Implementation protected static void trimGraphicsMemory() {}
    @Implementation protected static void setGraphicsMemoryProfile(int androidTrimLevel) {}
    @Implementation protected static void close() {}
    /**
     * 7: the game's result; 8: frames stepped; 26: the open replay's frames; 47, 48: a replay plays
     * at the fastest speed (6) times 1; 61: the game's EUD options; else 0.
     */
    @Implementation protected static int value(int kind, int key) {
        return kind == 7 ? outcome : kind == 8 ? frame : kind == 26 ? replayFrames : kind == 47 ? 6
                : kind == 48 ? 1 : kind == 61 ? eudOptions : 0;
    }
    @Implementation protected static int scoreSound(byte[] left, byte[] right, int sampleRate) { return 0; }
}
