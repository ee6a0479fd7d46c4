/*
 * Declares the Java entry points into the native engine library, which is loaded when the class
 * initialises. Every member except text is a native method. The methods cover engine setup and
 * stepping, drawing into caller-supplied Bitmaps, audio mixing and sound handles, replays and save
 * states, several multiplayer turn protocols, archive and asset reads, and graphics memory
 * controls. The private constructor keeps the class from being instantiated, so all access is
 * static.
 */
package org.welvitec.androidtest;

import android.graphics.Bitmap;

import java.io.IOException;

final class NativeBridge {
    static { System.loadLibrary("welvitec"); }
    /**
     * Gets the engine's raw bytes for an id and decodes them with GameLanguage.decode.
     */
    static String text(int id) { return GameLanguage.decode(rawText(id)); }

    private NativeBridge() {}

    /**
     * Private, so raw engine bytes leave this class only after decoding in text.
     */
    private static native byte[] rawText(int id);
    static native void init(int flags, int demoCommands, int dumpWidth, int dumpFrames);
    static native int[] movieOpenAsset(int flags, String relative, boolean recordFrames);
    /**
     * Takes a RemasteredPack.Progress sink and is declared to throw IOException, so every caller
     * must handle a failed import.
     */
    static native int importRemasteredData(String installDir, String dataDir, RemasteredPack.Progress sink) throws IOException;
    static native int validateHd2Sprites(String overlayDir);
    static native int setHd2Sprites(String overlayDir, boolean missionScope);
    static native int setHd2StructureSkin(String skinId, boolean missionScope, String overlayDir, int animationFrame);
    static native int[] hd2SpriteIds();
    static native void setRemasteredEffects(boolean enabled);
    static native void setRemasteredBloom204(boolean enabled);
    /**
     * Each array lists stems by kind; the menu overlay takes a single stem.
     */
    static native void setContentLanguages149(String menuOverlayStem, String[] spriteStems, String[] sfxStems, String[] fontStems);
    static native void resize(int width, int height, double scale);
    /**
     * frame, cargoWire, wire, cursor and minimap all draw into Bitmaps that the caller supplies
     * and owns.
     */
    static native void frame(Bitmap rgba, int playerMask, double alpha);
    static native void cargoWire(Bitmap rgba, int centeredTile);
    static native void wire(Bitmap rgba, int center);

    static native boolean cursor(Bitmap rgba);

    static native void minimap(Bitmap rgba);

    static native byte[] mapScenario(String path);

    static native void audio(boolean sound, float musicVolume, float effectVolume);

    /**
     * NativeAudio calls this from its stream thread with a 2048-short buffer at 48000 Hz. It keeps
     * calling even when no output track exists, so the mix advances in real time.
     */
    static native void mix(short[] samples, int sampleRate);

    static native byte[] replay();
    /**
     * Replays travel as byte arrays: replay returns one, and replayOpen, replayScenario and
     * replayInfo each take one.
     */
    static native void replayOpen(byte[] replay);
    static native void replaySeek(int frameStep);
    static native void replayCancelSeek();
    static native byte[] replayScenario(byte[] replay);
    static native byte[] replayInfo(byte[] replay);
    static native byte[] saveState();
    static native boolean playing(int completedFrames);
    /**
     * sound returns an int handle that seekSound and soundPosition take; movieFrame and movieClose
     * take a movie handle of the same kind.
     */
    static native int sound(byte[] waveBytes, int score, boolean short11k16);
    static native void seekSound(int handle, int sampleFrame);
    static native double soundPosition(int handle);
    /**
     * includeAudio chooses whether the movie's audio is opened along with its video.
     */
    static native int[] movieOpen(byte[] smackerBytes, boolean includeAudio);
    static native void movieFrame(int handle, double score, boolean updateVideo, Bitmap videoRgba);
    static native void movieClose(int handle);
    /**
     * Takes per-slot arrays for types, races, start positions, dispositions and names, along with
     * match options, and returns a long array.
     */
    static native long[] configuredInit(int scmapFlag, int[] slotTypes, int[] slotRaces, int controlledSlot,
        boolean explored, boolean alliedVictory, boolean dqOnQuit, int[] startPositions, boolean triggers,
        boolean commands, boolean checkBlocked, int[] dispositions, byte[][] slotNames, int localSlot,
        int maxUnits, int setupMode, int architecture, boolean resume);
    /**
     * multiplayerHash returns a single long.
     */
    static native long[] multiplayerInit(int slot, int seed, int turnFrames, int teamSupplyGamble,
        int degenerateLayers, boolean bwMode);
    static native long multiplayerHash();

    static native void restoreState(byte[] savedBytes);

    static native void open(int kind, String scenario);

    static native void command(int command, int playerId, int arg0, int arg1, int arg2);
    static native void step();

    static native void multiplayerApply(byte[] sceneNormal, byte[] missionBriefingAction);
    static native void multiplayerApplyAll(byte[][] frame);
    static native byte[] multiplayerCollect();
    static native byte[] multiplayerSave();
    static native void multiplayerRestore(byte[] save);
    static native void multiplayerStep();
    static native void multiplayerPeerLeft();
    /**
     * The numbered scr variants differ in their parameter lists; scrInit201 adds races, colours,
     * map positions, cheats and game-mode options to what scrInit200 takes.
     */
    static native int[] scrInit200(String mapName, int slot, int[] slotTypes, long seed);
    static native int[] scrInit201(String mapName, int slot, int[] slotTypes,
        int[] slotRaces, int[] slotColors, int[] slotMapPositions, int[] cheats,
        int teamSupplyGamble, int degenerateLayers, int zergAllIn, long seed);
    /**
     * The local turn comes back as bytes for a frame and game speed; the apply variants take
     * per-slot byte arrays, and scrApplyTurn202 adds original races and set start positions.
     */
    static native byte[] scrLocalTurn200(int localFrame, int gameSpeed);
    static native void scrApplyTurn200(int slot, byte[] commandData, byte[] timingData);
    static native void scrApplyTurn201(int localFrame, byte[][] controllingSlots);
    static native void scrApplyTurn202(int localFrame, byte[][] controllingSlots,
        int[] originalRaces, int[] setStartPositions);
    static native void endGame();
    /**
     * Chat text is passed as UTF-16LE bytes, not as a Java String.
     */
    static native void eudChat(byte[] utf16le);

    static native byte[] chk();

    static native byte[] archiveText(String archivePath);

    static native void setCampaignAudioBinding193(int campaignSlot);
    static native void campaignEffect(int campaignCueId);
    static native int campaignSound(int cueId);
    static native byte[] patchData119(String archivePath);
    /**
     * asset and patchData119 return raw bytes for an archive path.
     */
    static native byte[] asset(int flags, String archivePath);
    static native long[] graphicsMemoryStats136();
    static native void trimGraphicsMemory();
    /**
     * Takes a memory trim level.
     */
    static native void setGraphicsMemoryProfile(int androidTrimLevel);
    static native void close();
    static native int value(int kind, int key);
    static native int scoreSound(byte[] left, byte[] right, int sampleRate);

}
