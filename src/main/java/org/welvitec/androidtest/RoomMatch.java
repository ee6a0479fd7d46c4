/*
 * Runs one multiplayer room as either host or client, from the lobby through a deterministic
 * lockstep match. The host is always peer 0. Clients connect only to the host, which relays their
 * chat, whispers and inputs to the others. Every lobby change raises the epoch and resends a
 * config message. Clients then fetch or reuse the map and any saved state, prepare the engine and
 * report matching hashes. Start, optional briefing and countdown lead to begin(). After that,
 * tick() advances fixed-length turns only when every active human slot has sent input for the
 * turn. Each input carries the sender's state hash, so a desync is detected. A single thread is
 * assumed: nothing here synchronizes access to the shared fields.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both the host and the client role, selected by the host flag. Most public mutators check
 * that flag and return silently when called from the wrong role or phase.
 */
final class RoomMatch {
    /**
     * Callbacks into the simulation. Methods with defaults are optional hooks; those defaults make
     * pacing fall back to setup.frameMs(), disable drop windows and skip the briefing.
     */
    interface Engine {
        /**
         * Must return exactly two values, the asset hash and the initial state hash; prepare()
         * rejects any other length.
         */
        long[] prepare(byte[]map, MatchSetup setup, int slot, boolean expansion)throws Exception;
        void restore(byte[]snapshot)throws Exception;
        void apply(byte[][]commands);
        void step();
        long hash();
        byte[]collect();
        byte[]snapshot()throws Exception;
        void countdown(int seconds);
        void started();
        void stopped(String reason, boolean ended);
        void reloading();
        default void chat(String message){}
        default void privateLine198(String message){}
        default int frameMs(int speed){return 0;}
        default boolean gamePaused(){return false;}
        default long dropClock105(){return 0;}
        default int dropWaitSeconds(){return -1;}
        default JSONObject coreData139()throws Exception{return null;}
        default boolean nativeChat203(){return false;}
        default void gameChat203(int sender,String prefix,String displayed,String message){}
        default boolean briefing140(){return false;}
        default void briefingCancelled140(){}
        default int worldFrame198(){return 0;}
        default void sessionIdentity(byte[][]names,int host)throws Exception{}
    }
    /**
     * Transport to individual peers. drop disconnects one peer and close tears down every
     * connection.
     */
    interface Link {
        void send(int peer,byte[]message);
        void drop(int peer);
        void close();
    }
    /**
     * Receives the encoded RoomSnapshot once a requested save reaches its barrier turn.
     */
    interface Saved { void complete(byte[]snapshot)throws Exception; }
    interface Clock { long now(); }
    /**
     * Immutable description of a map or saved state as it goes on the wire. The header from json()
     * is what a Receiver on the other side validates.
     */
    private static final class Blob {
        final byte[]raw;
        final byte[]wire;
        final String digest;
        final boolean compressed;
        /**
         * The data counts as compressed only when the codec returns a different array from the
         * input. The digest is always taken over the uncompressed bytes.
         */
        Blob(byte[]ordinary)throws Exception{raw=ordinary;wire=NearbyMapCodec.encode(raw);compressed=wire!=raw;digest=NearbyProtocol.digest(raw);}
        JSONObject json()throws Exception{
            return new JSONObject().put("size",raw.length).put("wire",wire.length)
                .put("digest",digest).put("zip",compressed);
        }
    }
    /**
     * Reassembles one chunked transfer announced by a config header. offset counts bytes received
     * and ack is the offset last reported to the host.
     */
    private static final class Receiver {
        final int size,wire;
        final String digest;
        final boolean compressed;
        private final byte[]bytes;
        int offset,ack;
        Receiver(JSONObject header,int maximum)throws Exception{
            size=header.getInt("size");
            wire=header.getInt("wire");
            digest=header.getString("digest");
            compressed=header.getBoolean("zip");
            // Rejects headers before any buffer is allocated: both sizes must lie in 1..maximum
            // with size at least 8, the digest must be 64 lowercase hex characters, and
            // uncompressed data must have size equal to wire.
            if(size<8||size>maximum||wire<1||wire>maximum||!digest.matches("[0-9a-f]{64}")
                ||(!compressed&&size!=wire))throw new IOException("Invalid game transfer");
            bytes=new byte[wire];
        }
        boolean put(int start,byte[]data)throws Exception{
            // Chunks must arrive in order and be exactly min(16384, remaining) bytes. For a wire
            // size of 40000 that means 16384 at 0, 16384 at 16384 and 7232 at 32768. A gap, a
            // resend or a short chunk throws.
            if(start!=offset||data.length!=Math.min(16384,wire-offset)||data.length==0)
                throw new IOException("Unexpected game transfer data");
            System.arraycopy(data,0,bytes,offset,data.length);
            offset+=data.length;
            return offset==wire;
        }
        /**
         * Called only once all wire bytes are present. The digest is checked after decompression,
         * so it guards the final content rather than the transfer bytes.
         */
        byte[]decode(int maximum)throws Exception{
            byte[]ordinary=NearbyMapCodec.decode(bytes,size,compressed,maximum);
            if(!digest.equals(NearbyProtocol.digest(ordinary)))
                throw new IOException("Game transfer checksum differs");
            return ordinary;
        }
    }

    /**
     * Tracks one whisper awaiting a delivery result. It expires 15 seconds after creation and is
     * then reported as failed by expireWhispers198.
     */
    private static final class Whisper198{
        final int from,to,sequence;
        final long expires;
        Whisper198(int f,int t,int s,long clock){from=f;to=t;sequence=s;expires=clock+15000;}
    }
    /**
     * Per-connection state. On the host one exists for each client; on a client the only entry is
     * the host, peer 0.
     */
    private static final class Peer {
        final int id;
        String name="Player";
        long seen;
        boolean hello,ready,briefingReady140,paused,finished,mapVerified,mapAck,stateAck;
        boolean supportsObservers204;
        boolean observer204;
        int mapSent,mapOffset,stateSent,stateOffset,highest=-1;
        JSONObject coreData139;
        long pingAt=-1,rejectionDeadline198=-1;
        long controlTime198;
        /**
         * Token bucket for rate-limited control messages. It holds at most 16 credits and starts
         * full.
         */
        double controlCredit198=16;
        /**
         * Chat (17) and whisper requests (27) cost 1 credit, race (18) and color (22) changes cost
         * 8, and every other type is free.
         */
        double controlMessageCost198(int type){return type==17?1:type==18||type==22?8:type==27?1:0;}
        /**
         * Credit refills at one per 250 ms. Example: two race changes spend all 16 credits, so a
         * third is dropped until 2 seconds have passed. A dropped message is ignored, not treated
         * as an error.
         */
        boolean acceptControl198(int type,long clock){
            double cost=controlMessageCost198(type);
            if(cost==0)return true;
            controlCredit198=Math.min(16,controlCredit198+Math.max(0,clock-controlTime198)/250.0);
            controlTime198=clock;
            if(controlCredit198<cost)return false;
            controlCredit198-=cost;
            return true;
        }
        double roundTripMs=-1;long lastPong=-1;
        int lastWhisper198;
        Peer(int id,long seen){this.id=id;this.seen=seen;}
        /**
         * Clears per-round transfer and readiness progress but keeps the handshake, name, observer
         * role and timing. This lets a reconfigured lobby resend the map and state from offset 0.
         */
        void reset(){
            ready=false;highest=-1;mapSent=mapOffset=stateSent=stateOffset=0;
            mapVerified=false;stateAck=false;mapAck=false;briefingReady140=false;
        }
    }
    /**
     * One slot's input for a turn, tagged with the sender's state hash from the previous turn.
     */
    private static final class Input { final long hash; final byte[]bytes; Input(long h,byte[]b){hash=h;bytes=b;} }
    final boolean host;
    final String name;
    MatchSetup setup=new MatchSetup(true);
    /**
     * Peer id in each slot: -1 for an empty slot, 0 for the host.
     */
    final int[]occupants=new int[8];
    final String[]names=new String[8];
    final ArrayList<String>chat=new ArrayList<>();
    int localSlot;boolean connected,ready,playing,closed;
    boolean briefing140,briefingReady140;
    boolean resuming;
    private int briefingRound140;
    int countdown;
    String status="Connecting…",mapName="";
    String peerName="Host";
    private long assetHash,initialHash;
    boolean expansion;
    private final Engine engine;
    private final Link link;
    private final NearbyMatch.MapCache cache;
    private final Clock clock;
    private byte[]map;
    private Receiver mapReceiver,stateReceiver;
    private Blob mapBlob,stateBlob;
    private RoomSnapshot resume;
    /**
     * Keyed by transport peer id. Insertion order fixes the order of broadcasts and diagnostics.
     */
    private final LinkedHashMap<Integer,Peer> peers=new LinkedHashMap<>();
    /**
     * Inputs per turn, each an 8-slot row. Rows are removed once their turn has been applied.
     */
    private final TreeMap<Integer,Input[]> inputs=new TreeMap<>();
    /**
     * Local state hash recorded at the start of each turn. Kept until the next turn's inputs have
     * been verified against it.
     */
    private final TreeMap<Integer,Long> hashes=new TreeMap<>();
    private final LinkedHashMap<Integer,String> observers204=new LinkedHashMap<>();
    /**
     * Turn at which each slot left. Integer.MAX_VALUE means present, and a slot counts as active
     * while turn < departed[slot].
     */
    private final int[]departed=new int[8];
    private final int[]departureReason105=new int[8];
    /**
     * Drop-window records keyed by turn: a 32-bit engine drop clock shifted left 8 bits, with the
     * remaining wait seconds in the low byte.
     */
    private final TreeMap<Integer,Long> dropRecords105=new TreeMap<>();
    /**
     * epoch is the lobby revision carried in every message. barrier is the save turn, with -1
     * meaning none, and remaining counts frames left in the current turn.
     */
    private int epoch,turn,remaining,pauseSequence,remotePauseSequence=-1,barrier=-1,dropWindowSeconds105;
    private long countdownEnd,lastTick=-1,lastStep=-1,waitingAt=-1,dropWindowAt105=-1;
    private double accumulator;
    private boolean blocked,prepared,localPaused,remotePaused,finished,resetElapsed;
    private boolean hello;
    private boolean matchOptionsEditing135,matchOptionsPending135;
    private Saved savePending;
    private long framesDone,waitMs,recoveries,tx,rx,sampleAt,sampleFrames,sampleWait,sampleTx,sampleRx,activeMs,sampleActive;
    private int maxSteps,recentMaxSteps,maxGap,recentMaxGap;
    private long lastPing;
    private int turnFrames198=4;
    private final ArrayDeque<String>hashHistory198=new ArrayDeque<>();
    private String desync198="";
    private final Map<Long,Whisper198>relayed198=new HashMap<>();
    private final Map<Integer,Whisper198>outgoing198=new HashMap<>();
    private final Map<Integer,Integer>receivedWhispers198=new HashMap<>();
    private int lastSender198=-1,nextWhisper198;
    private String networkSummary="Measuring network…",dataCheck139="";
    private boolean allowObservers204,wantObserver204,localObserver204;

    /**
     * A host starts seated in slot 0 with its preferred race clamped to 0..2. A client leaves
     * every slot empty until the first config arrives.
     */
    RoomMatch(boolean host,int preferredRace,String identity,Engine engine,Link link,
        NearbyMatch.MapCache cache,Clock clock){
        this.host=host;
        this.name=NearbyProtocol.name(identity);
        this.engine=engine;
        this.link=link;
        this.cache=cache;
        this.clock=clock;
        Arrays.fill(occupants,-1);
        Arrays.fill(names,"");
        Arrays.fill(departed,Integer.MAX_VALUE);
        if(host){
            occupants[0]=0;
            names[0]=name;
            setup.races[0]=Math.max(0,Math.min(2,preferredRace));
        }
        sampleAt=clock.now();
    }
    boolean observersAllowed204(){return allowObservers204;}
    private boolean observerPlace204(){return allowObservers204&&observers204.size()<4;}
    /**
     * Joins are open only in an idle lobby, with a free human slot or a free observer place.
     */
    boolean acceptingJoins204(){return host&&!closed&&!playing&&!briefing140&&
        countdown==0&&(joined()<humans()||observerPlace204());}
    boolean observing204(){return localObserver204;}
    /**
     * The observer preference must be set before connecting, because it is sent in the hello.
     */
    boolean requestObserver204(boolean prefer){
        if(host||connected||closed)return false;
        wantObserver204=prefer;
        return true;
    }
    /**
     * Turning observers off dismisses every current observer first. The remaining peers then
     * receive the new roster with the flag in the message hash.
     */
    void allowObservers204(boolean allowed)throws Exception{
        if(!host||closed||playing||briefing140||countdown!=0||allowed==allowObservers204)return;
        if(!allowed)for(Peer peer:new ArrayList<>(peers.values()))
            if(peer.observer204)dismissObserver204(peer,"The host closed observer places");
        allowObservers204=allowed;
        publishObservers204();
    }
    boolean observerReady204(int id){Peer peer=peers.get(id);return peer!=null&&peer.observer204&&peer.ready;}
    String observerRoster204(){return String.join(", ",observers204.values());}
    /**
     * Counts seated human slots that have not reached their departure turn.
     */
    int activeHumanPlayers204(){
        int count=0;
        for(int i=0;i<occupants.length;i++)
            if(occupants[i]>=0&&setup.controllers[i]==1&&turn<departed[i])count++;
        return count;
    }
    private JSONObject localCoreData139;
    /**
     * A diagnostics read failure is swallowed. It leaves null, so the hello and config simply omit
     * coreData139.
     */
    private JSONObject captureCoreData139(){
        try{localCoreData139=CoreDataDiagnostics139.read(engine.coreData139());}
        catch(Exception error){localCoreData139=null;}
        return localCoreData139;
    }
    private IOException coreMismatch139(JSONObject remote){
        return new IOException(CoreDataDiagnostics139.mismatch(localCoreData139,remote));
    }
    private static String stateMismatch139(boolean restored){
        return "Core game files match, but the "+(restored?"restored":"starting")+" game state differs. Open Diagnostics on both devices.";
    }
    private byte[]utf(String value)throws Exception{return value.getBytes("UTF-8");}
    private String str(byte[]value)throws Exception{return new String(value,"UTF-8");}
    /**
     * Every outgoing message is stamped with the current epoch and counted into tx for the traffic
     * diagnostics.
     */
    private void send(int peer,int type,int number,long hash,byte[]data)throws Exception{
        byte[]message=RoomProtocol.pack(type,epoch,number,hash,data);
        tx+=message.length;
        link.send(peer,message);
    }
    private void send(int peer,int type,int number,long hash)throws Exception{
        send(peer,type,number,hash,RoomProtocol.EMPTY);
    }
    /**
     * Peers that have not completed the hello handshake, or were rejected, receive no broadcasts.
     */
    private void broadcast(int type,int number,long hash,byte[]data)throws Exception{
        for(Peer peer:peers.values())if(peer.hello)send(peer.id,type,number,hash,data);
    }
    private void broadcast(int type,int number,long hash)throws Exception{
        broadcast(type,number,hash,RoomProtocol.EMPTY);
    }
    int slotOf(int peer){for(int slot=0;slot<8;slot++)if(occupants[slot]==peer)return slot;return -1;}
    int humans(){int count=0;for(int kind:setup.controllers)if(kind==1)count++;return count;}
    int joined(){int count=0;for(int peer:occupants)if(peer>=0)count++;return count;}
    private void log(String line){
        chat.add(line);
        while(chat.size()>80)chat.remove(0);
    }

    /**
     * Replaces the lobby setup and an optional resume snapshot, then reseats only the host;
     * callers reseat clients afterwards. It does not reconfigure, so hostMap or reload must
     * follow.
     */
    void hostSettings(MatchSetup next,byte[]saved)throws Exception{
        if(!host||playing||briefing140)throw new IOException("Cannot change a running game");
        // The JSON round trip gives a separate, validated copy, so later edits to the caller's
        // object do not leak in.
        next=MatchSetup.read(next.json(),true);
        RoomSnapshot nextResume=saved==null?null:RoomSnapshot.decode(saved);
        if(next.useMapSettings&&next.eudTiming99==0&&nextResume==null)
            throw new IOException("Choose an EUD timing setting for the new game.");
        matchOptionsPending135=false;
        matchOptionsEditing135=false;
        setup=next;
        resume=nextResume;
        resuming=resume!=null;
        Arrays.fill(occupants,-1);
        Arrays.fill(names,"");
        // A resumed game seats the host in its saved slot. If that slot is not human, the host
        // takes the first human slot.
        localSlot=resume==null?0:resume.hostSlot;
        if(setup.controllers[localSlot]!=1){
            localSlot=0;
            while(localSlot<8&&setup.controllers[localSlot]!=1)localSlot++;
        }
        occupants[localSlot]=0;
        names[localSlot]=name;
    }

    /**
     * The 8-byte to 32 MiB bounds match the maximum a client Receiver accepts for maps.
     */
    void hostMap(byte[]data,String name,boolean bw)throws Exception{
        if(!host||data==null||data.length<8||data.length>33554432)
            throw new IOException("Invalid multiplayer map");
        map=data;
        mapBlob=new Blob(data);
        mapName=NearbyProtocol.name(name);
        expansion=bw;
        reconfigure();
    }

    /**
     * Called by the transport for a new connection. It registers the peer and immediately sends
     * the local hello.
     */
    void connected(int peer,String peerName){
        if(closed)return;
        // Duplicate ids are refused, a host holds at most 11 peers, and a client accepts only the
        // host (peer 0).
        if(peers.containsKey(peer)||(host&&peers.size()>=11)||
            (!host&&peer!=0)){
            link.drop(peer);
            return;
        }
        Peer value=new Peer(peer,clock.now());
        value.name=NearbyProtocol.name(peerName);
        peers.put(peer,value);
        connected=true;
        try{
            // The build number must match exactly on the other side, and the observer capability
            // is always advertised.
            JSONObject hello=new JSONObject().put("build",217)
                .put("name",name).put("observerCapability204",true);
            if(!host&&wantObserver204)hello.put("observe204",true);
            JSONObject coreData=captureCoreData139();
            if(coreData!=null)hello.put("coreData139",coreData);
            send(peer,1,0,0,utf(hello.toString()));
        }catch(Exception error){fail(error.getMessage());}
    }

    /**
     * Returns to a fresh lobby round: it cancels any briefing and clears turn, input, hash,
     * departure, drop and transfer state. Every peer must then resend readiness.
     */
    private void resetRound(){
        if(briefing140){
            briefingReady140=false;
            briefing140=false;
            engine.briefingCancelled140();
        }
        briefingRound140=0;
        prepared=false;playing=false;ready=false;countdown=0;
        turn=0;remaining=0;barrier=-1;savePending=null;finished=false;
        remotePaused=false;localPaused=false;remotePauseSequence=-1;pauseSequence=0;
        inputs.clear();hashes.clear();hashHistory198.clear();desync198="";
        Arrays.fill(departed,Integer.MAX_VALUE);
        Arrays.fill(departureReason105,1);
        dropRecords105.clear();dropWindowAt105=-1;
        stateReceiver=null;mapReceiver=null;
        for(Peer peer:peers.values()){
            peer.reset();
            peer.finished=false;
            peer.paused=false;
        }
        resetTiming();
    }

    /**
     * The host's slot is taken from occupants, and it must be a human slot; it also carries
     * drop-window provider commands.
     */
    int hostSlot()throws IOException{
        int slot=slotOf(0);
        if(slot<0||setup.controllers[slot]!=1)
            throw new IOException("Missing shared host identity");
        return slot;
    }

    /**
     * Identities must be passed before engine.prepare. When resuming, initialHash is replaced by
     * the hash of the restored state, so readiness checks compare restored states.
     */
    private void prepare()throws Exception{
        engine.sessionIdentity(PlayerNames96.encode(names),hostSlot());
        long[]values=engine.prepare(map,setup.copy(),localSlot,expansion);
        if(values==null||values.length!=2)throw new IOException("Could not initialize multiplayer");
        assetHash=values[0];
        initialHash=values[1];
        captureCoreData139();
        if(resume!=null){engine.restore(resume.state);initialHash=engine.hash();}
        prepared=true;
    }

    /**
     * Every lobby edit on the host ends here. It bumps the epoch so clients drop stale messages,
     * resets the round, and re-prepares unless option editing is in progress.
     */
    private void reconfigure()throws Exception{
        if(!host||map==null||playing)return;
        // The int epoch would wrap to a negative value after too many edits. It is treated as a
        // hard limit instead.
        if(++epoch<=0)throw new IOException("Lobby revision limit reached");
        resetRound();
        // While the match options editor is open, preparation waits for preparePending135. This
        // avoids a full engine prepare and resend for every keystroke.
        if(matchOptionsEditing135){
            matchOptionsPending135=true;
            status="Preparing game…";
            return;
        }
        matchOptionsPending135=false;finishReconfigure135();
    }

    /**
     * Prepares the engine and builds the saved-state blob, then sends the new config to every
     * handshaken peer. Their readiness was cleared by resetRound, so updateReady reports waiting.
     */
    private void finishReconfigure135()throws Exception{
        resuming=resume!=null;
        localSlot=slotOf(0);
        prepare();
        stateBlob=resume==null?null:new Blob(resume.encode());
        for(Peer peer:peers.values())if(peer.hello)config(peer);
        updateReady();
    }

    void beginMatchOptions135(){
        if(host&&!closed&&!playing&&!briefing140&&!resuming&&countdown==0&&!setup.useMapSettings)
            matchOptionsEditing135=true;
    }

    void endMatchOptions135(){matchOptionsEditing135=false;}

    /**
     * Completes a deferred reconfigure once editing has ended, with a preparation failure routed
     * to fail().
     */
    void preparePending135(){
        if(!matchOptionsPending135||matchOptionsEditing135||!host||closed||playing||countdown>0)return;
        matchOptionsPending135=false;
        try{if(map!=null)finishReconfigure135();}
        catch(Exception error){fail(error.getMessage());}
    }

    int turnFrames198(){return turnFrames198;}
    /**
     * The turn length must be 4, 8 or 12 frames. An invalid value throws even when the call would
     * otherwise be ignored.
     */
    void latency198(int frames)throws Exception{
        if(frames!=4&&frames!=8&&frames!=12)throw new IOException("Invalid turn length");
        if(!host||playing||briefing140||countdown!=0||turnFrames198==frames)return;
        turnFrames198=frames;
        reconfigure();
    }
    /**
     * The slot is -1 for observers, who instead get observerId204. The map and state headers let
     * the client size its Receivers and check its cache.
     */
    private void config(Peer peer)throws Exception{
        JSONObject value=new JSONObject().put("setup",setup.json()).put("slot",slotOf(peer.id))
            .put("turnFrames198",turnFrames198)
            .put("ids",new JSONArray(occupants)).put("names",new JSONArray(names));
        if(allowObservers204){
            value.put("allowObservers204",true).put("observers204",observerList204());
            if(peer.observer204)value.put("observerId204",peer.id);
        }
        value.put("map",mapBlob.json()).put("name",mapName).put("bw",expansion);
        if(localCoreData139!=null)value.put("coreData139",localCoreData139);
        if(stateBlob!=null)value.put("state",stateBlob.json());
        send(peer.id,2,0,0,utf(value.toString()));
    }
    private JSONArray observerList204()throws Exception{
        JSONArray array=new JSONArray();
        for(Map.Entry<Integer,String>observer:observers204.entrySet())
            array.put(new JSONObject().put("id",observer.getKey()).put("name",observer.getValue()));
        return array;
    }
    /**
     * Validates a host roster: at most 4 entries, only when observers are allowed, with positive
     * ids that are unique and not seated in any slot.
     */
    private void readObservers204(JSONArray array)throws Exception{
        observers204.clear();
        if(array==null)return;
        if(array.length()>4||(array.length()>0&&!allowObservers204))
            throw new IOException("Invalid observer roster");
        for(int i=0;i<array.length();i++){
            JSONObject value=array.getJSONObject(i);
            int id=value.getInt("id");
            if(id<=0||slotOf(id)>=0||observers204.containsKey(id))
                throw new IOException("Invalid observer identity");
            observers204.put(id,NearbyProtocol.name(value.getString("name")));
        }
    }
    /**
     * Only peers that advertised observer support receive type 33. Its hash is 1 or 0 for the
     * allowed flag.
     */
    private void publishObservers204()throws Exception{
        byte[]data=utf(observerList204().toString());
        for(Peer peer:peers.values())if(peer.hello&&peer.supportsObservers204)
            send(peer.id,33,0,allowObservers204?1:0,data);
    }
    private void dismissObserver204(Peer peer,String reason)throws Exception{
        send(peer.id,16,0,0,utf(reason));
        disconnected105(peer.id,1);
    }

    /**
     * Ready needs a prepared engine, every human slot within the starts seated, and every
     * non-observer peer ready. It also needs at least two non-empty slots and opposing sides.
     */
    private void updateReady(){
        if(!host)return;
        ready=prepared;
        int humanSlots=0;
        for(int slot=0;slot<setup.starts;slot++){
            if(setup.controllers[slot]!=0)humanSlots++;
            if(setup.controllers[slot]==1&&occupants[slot]<0)ready=false;
        }
        for(Peer peer:peers.values())
            if(peer.hello&&!peer.observer204&&!peer.ready)ready=false;
        ready&=humanSlots>=2&&setup.hasOpponents();
        status=!setup.hasOpponents()?"Choose at least two opposing sides":
            ready?"All players ready":joined()<humans()?"Waiting for players: "+joined()+" / "+humans():"Preparing game…";
    }

    /**
     * Only an empty slot within the starts can change controller type, and only to a type the
     * setup allows.
     */
    void setSlot(int slot,int type)throws Exception{
        if(!host||playing||briefing140||resuming||countdown>0||slot<0||slot>=setup.starts||type<0||
            type>2||occupants[slot]>=0||
            !setup.controllerAllowed(slot,type))return;
        setup.controllers[slot]=type;
        reconfigure();
    }

    /**
     * Moves a seat between slots. It also swaps occupant and name, so a peer follows its settings.
     */
    void move(int from,int to)throws Exception{
        if(!host||playing||briefing140||countdown>0||from<0||to<0||from>=setup.starts||
            to>=setup.starts||from==to)return;
        // With map settings, only the controller type travels; race, team and color stay tied to
        // the slot, and both slots must be human slots.
        if(setup.useMapSettings){
            if(!setup.humanSlot(from)||!setup.humanSlot(to))return;
            // A resumed game keeps its saved controllers, so only two human slots may exchange
            // occupants.
            if(resuming){
                if(setup.controllers[from]!=1||
                    setup.controllers[to]!=1)return;
            }else{
                int controller=setup.controllers[from];
                setup.controllers[from]=setup.controllers[to];
                setup.controllers[to]=controller;
            }
        }else if(resuming){
            if(setup.controllers[from]!=1||
                setup.controllers[to]!=1)return;
        }else{
            // Without map settings and not resuming, the whole slot configuration swaps along with
            // the occupant.
            int value=setup.controllers[from];setup.controllers[from]=setup.controllers[to];setup.controllers[to]=value;
            int race=setup.races[from];setup.races[from]=setup.races[to];setup.races[to]=race;
            int team=setup.teams[from];setup.teams[from]=setup.teams[to];setup.teams[to]=team;
            int color=setup.colors[from];setup.colors[from]=setup.colors[to];setup.colors[to]=color;
        }
        int peer=occupants[from];occupants[from]=occupants[to];occupants[to]=peer;
        String peerName=names[from];names[from]=names[to];names[to]=peerName;
        reconfigure();
    }

    /**
     * Races cycle 0, 1, 2, 0. A client only asks the host with type 18 for its own slot and waits
     * for the next config to see the result.
     */
    void changeRace(int slot)throws Exception{
        if(playing||briefing140||resuming||countdown>0||slot<0||slot>=setup.starts||
            setup.controllers[slot]==0||!setup.raceSelectable(slot))return;
        if(host){setup.races[slot]=(setup.races[slot]+1)%3;reconfigure();}
        else if(slot==localSlot)send(0,18,slot,(setup.races[slot]+1)%3);
    }

    /**
     * A client asks the host with type 22. On the host, setColor may refuse the color, and then
     * nothing is reconfigured.
     */
    void changeColor(int slot,int color)throws Exception{
        if(closed||playing||briefing140||resuming||countdown>0||!setup.colorAvailable(slot,color)||
            setup.colors[slot]==color)return;
        if(host){if(setup.setColor(slot,color))reconfigure();}
        else if(slot==localSlot)send(0,22,slot,color);
    }

    void changeEudTiming(int setting)throws Exception{
        if(!host||closed||playing||briefing140||resuming||countdown>0||!setup.useMapSettings)return;
        if(setting<1||setting>2)
            throw new IOException("Invalid EUD timing setting.");
        if(setup.eudTiming99==setting)return;
        setup.eudTiming99=setting;
        reconfigure();
    }

    void changeEudOptions109(int options)throws Exception{
        if(!host||closed||playing||briefing140||resuming||countdown>0||!setup.useMapSettings)
            return;
        if(options<0||options>3)throw new IOException("Invalid EUD options.");
        if(setup.eudOptions109==options)return;
        setup.eudOptions109=options;
        reconfigure();
    }

    void changeMatchOptions113(int values,boolean hero)throws Exception{
        if(!host||closed||playing||briefing140||resuming||countdown>0)return;
        if(!MatchSetup.validMatchOptions113(values)||(setup.useMapSettings&&hero))
            throw new IOException("Invalid match options.");
        if(setup.matchOptions113==values&&setup.heroMode==hero)return;
        setup.matchOptions113=values;setup.heroMode=hero;reconfigure();
    }
    void changeDifficulty112(int value)throws Exception{
        if(!host||closed||playing||briefing140||resuming||countdown>0||setup.useMapSettings)return;
        if(!MatchSetup.validDifficulty112(value))throw new IOException("Invalid CPU difficulty.");
        if(setup.difficulty==value)return;
        setup.difficulty=value;reconfigure();
    }

    void settingsChanged()throws Exception{
        if(!host||playing||briefing140||resuming||countdown!=0)return;
        MatchSetup next=MatchSetup.read(setup.json(),true);
        if(next.useMapSettings&&next.eudTiming99==0)
            throw new IOException("Choose an EUD timing setting for the new game.");
        setup=next;
        reconfigure();
    }

    /**
     * Loads a saved game while keeping connected players seated. The check needs one human slot
     * per connected non-observer device, counting the host.
     */
    void reload(byte[]data,String name,boolean bw,MatchSetup value,byte[]saved)throws Exception{
        if(!host||closed)throw new IOException("Only the host can load a match");
        value=MatchSetup.read(value.json(),true);
        // Decodes the snapshot once only to validate it before any state changes; hostSettings
        // decodes it again.
        RoomSnapshot.decode(saved);
        int slots=0;
        for(int kind:value.controllers)if(kind==1)slots++;
        int present=1;
        for(Peer peer:peers.values())
            if(peer.hello&&!peer.observer204)present++;
        if(slots<present)throw new IOException("The saved game has fewer player slots than connected devices");
        if(data==null||data.length<8||data.length>33554432)
            throw new IOException("Invalid multiplayer map");
        // Slots from before hostSettings, which clears occupants, so each peer can keep its old
        // slot if that slot is still a free human slot.
        int[]old=occupants.clone();
        playing=false;
        hostSettings(value,saved);
        for(Peer peer:peers.values()){
            if(!peer.hello||peer.observer204)continue;
            int slot=-1;
            for(int i=0;i<8;i++)if(old[i]==peer.id&&setup.controllers[i]==1&&occupants[i]<0)slot=i;
            // Otherwise the peer takes the first free human slot. Peers are placed in connection
            // order.
            if(slot<0)for(int i=0;i<8;i++)if(setup.controllers[i]==1&&occupants[i]<0){slot=i;break;}
            if(slot<0)throw new IOException("The saved game has fewer player slots than connected devices");
            occupants[slot]=peer.id;
            names[slot]=peer.name;
        }
        engine.reloading();
        hostMap(data,name,bw);
    }

    private void privateLine198(String line){
        log(line);
        engine.privateLine198(line);
    }
    private String display198(int peer){
        int slot=slotOf(peer);
        return slot<0?"Player":names[slot];
    }
    /**
     * A peer is online if it holds a slot that has not departed. On the host it must also still be
     * connected, unless it is the host itself.
     */
    private boolean online198(int peer){
        int slot=slotOf(peer);
        return peer>=0&&slot>=0&&departed[slot]==Integer.MAX_VALUE&&
            (!host||peer==0||peers.containsKey(peer));
    }
    /**
     * Only the first word is checked, case-insensitively.
     */
    static boolean privateCommand198(String line){
        String command=line.split(" ",2)[0];
        return command.equalsIgnoreCase("/w")||command.equalsIgnoreCase("/whisper")||
            command.equalsIgnoreCase("/r")||command.equalsIgnoreCase("/reply");
    }

    /**
     * Parses /w <slot|name> <text> or /r <text>. /r targets lastSender198, the peer id of the last
     * whisper received.
     */
    void whisper198(String line){
        if(closed||localObserver204)return;
        try{
            int command=line.indexOf(' ');
            String operation=command<0?line:line.substring(0,command);
            String argument=command<0?"":line.substring(command+1).trim();
            int target=lastSender198;
            if(operation.equalsIgnoreCase("/w")||operation.equalsIgnoreCase("/whisper")){
                // A slot digit is 1-based. "/w 3 hi" targets occupants[2] and sends "hi".
                if(argument.matches("[1-8] .+")){
                    target=occupants[argument.charAt(0)-'1'];
                    argument=argument.substring(2).trim();
                }else{
                    target=-1;
                    int longest=-1;
                    for(int slot=0;slot<8;slot++){
                        if(occupants[slot]<0)continue;
                        String prefix=names[slot]+" ";
                        // Names match as a case-insensitive prefix followed by a space, and the
                        // longest matching name wins.
                        if(argument.regionMatches(true,0,prefix,0,prefix.length())&&
                            prefix.length()>=longest){
                            // an equally long second match makes the name ambiguous
                            target=prefix.length()==longest?-1:occupants[slot];
                            longest=prefix.length();
                        }
                    }
                    if(longest>=0)argument=argument.substring(longest).trim();
                }
            }
            int self=occupants[localSlot];
            if(!online198(target)||target==self){
                privateLine198("Whisper failed: player unavailable. Use /w <slot or name> <message>.");
                return;
            }
            // At most 16 whispers may await results at once. The sequence counter is never allowed
            // to wrap.
            if(argument.isEmpty()||outgoing198.size()>=16||nextWhisper198==Integer.MAX_VALUE){
                privateLine198("Whisper failed: empty message or too many pending messages.");
                return;
            }
            // Sequences start at 1 and increase per sender. The host uses them to ignore repeated
            // requests and to match receipts.
            int sequence=++nextWhisper198;
            outgoing198.put(sequence,new Whisper198(self,target,sequence,clock.now()));
            String recipient=display198(target);
            if(playing){
                log("Whisper to "+recipient+": "+argument);
                engine.gameChat203(localSlot,"[Whisper to "+recipient+"] ",
                    display198(self),argument);
            }else privateLine198("Whisper to "+recipient+": "+argument);
            // The host delivers directly. A client sends type 27 with the sequence as number and
            // the target peer id as hash.
            if(host)relay198(self,target,sequence,argument);
            else send(0,27,
                sequence,target,utf(argument));
        }catch(Exception error){
            privateLine198("Whisper failed: connection unavailable.");
        }
    }
    /**
     * Packs sender and sequence into one map key. Sender 3 with sequence 5 gives
     * 0x0000000300000005.
     */
    private static long whisperKey198(int from,int sequence){
        return ((long)from<<32)|(sequence&0xffffffffL);
    }
    /**
     * A full relay table (64 entries), an offline target or a self-whisper fails at once. A
     * whisper to the host is delivered locally without waiting for a receipt.
     */
    private void relay198(int from,int to,int sequence,String message)throws Exception{
        if(!online198(to)||from==to||relayed198.size()>=64){
            result198(from,sequence,false);
            return;
        }
        if(to==0){
            incoming198(from,sequence,message);
            result198(from,sequence,true);
            return;
        }
        relayed198.put(whisperKey198(from,sequence),
            new Whisper198(from,to,sequence,clock.now()));
        send(to,28,sequence,from,utf(message));
    }
    /**
     * Ignores sequences at or below the last one seen from the same sender. Entries for peers that
     * are now offline are pruned on each delivery.
     */
    private void incoming198(int from,int sequence,String message){
        if(sequence<=receivedWhispers198.getOrDefault(from,0))return;
        receivedWhispers198.keySet().removeIf(peer->!online198(peer));
        receivedWhispers198.put(from,sequence);
        lastSender198=from;
        String sender=display198(from);
        String line="Whisper from "+sender+": "+message;
        if(playing){
            log(line);
            engine.gameChat203(slotOf(from),"[Whisper] ",sender,message);
        }else privateLine198(line);
    }
    /**
     * A result for the host's own whisper settles the local pending entry. Any other result is
     * forwarded with type 30 to the original sender while it is still online.
     */
    private void result198(int from,int sequence,boolean delivered)throws Exception{
        if(localObserver204)return;
        if(from!=occupants[localSlot]){
            if(host&&online198(from))send(from,30,
                sequence,delivered?1:0);
            return;
        }
        Whisper198 row=outgoing198.remove(sequence);
        if(row!=null)privateLine198(delivered?"Whisper delivered to "+display198(row.to)+".":
            "Whisper failed: player unavailable.");
    }
    /**
     * changedPeer -1 only expires by age. Relayed whispers from the changed peer are dropped
     * without a reply, since that sender is gone.
     */
    private void expireWhispers198(int changedPeer)throws Exception{
        for(Whisper198 row:new ArrayList<>(relayed198.values()))
            if(row.expires<=clock.now()||row.from==changedPeer||row.to==changedPeer){
                relayed198.remove(whisperKey198(row.from,row.sequence));
                if(row.from!=changedPeer)
                    result198(row.from,row.sequence,false);
            }
        for(Whisper198 row:new ArrayList<>(outgoing198.values()))
            if(row.expires<=clock.now()||row.to==changedPeer)
                result198(row.from,row.sequence,false);
        if(changedPeer>=0){
            receivedWhispers198.remove(changedPeer);
            if(lastSender198==changedPeer)lastSender198=-1;
        }
    }
    /**
     * For every whisper type, number is the sequence and hash is a peer id in int range. Text is
     * limited to 720 bytes.
     */
    private void handleWhisper198(Peer peer,RoomProtocol.Message message)throws Exception{
        if(message.number<=0||message.hash<0||message.hash>Integer.MAX_VALUE||
            message.data.length>720)throw new IOException("Invalid whisper");
        int remote=(int)message.hash;
        if(message.type==27){
            // request from a player, relayed by the host
            if(!host)throw new IOException("Invalid whisper route");
            // A repeated or older request sequence from the same peer is ignored silently.
            if(message.number<=peer.lastWhisper198)return;
            peer.lastWhisper198=message.number;
            String line=RoomProtocol.chat(str(message.data));
            if(!line.isEmpty())relay198(peer.id,remote,message.number,line);
        }else if(message.type==28){
            // delivery to the recipient
            if(host||!online198(remote)||remote==occupants[localSlot])return;
            incoming198(remote,message.number,RoomProtocol.chat(str(message.data)));
            send(0,29,message.number,remote);
        }else if(message.type==29){
            // receipt from the recipient
            if(!host||message.data.length!=0)throw new IOException("Invalid whisper receipt");
            long key=whisperKey198(remote,message.number);
            Whisper198 row=relayed198.get(key);
            if(row!=null&&row.to==peer.id){
                relayed198.remove(key);
                result198(remote,message.number,true);
            }
        }else{
            // Type 30 carries the outcome in the hash: 1 for delivered, 0 for failed.
            if(host||remote>1||message.data.length!=0)
                throw new IOException("Invalid delivery result");
            result198(occupants[localSlot],message.number,remote==1);
        }
    }
    /**
     * Message number 0 means the lobby. During play it is sender slot + 1, so receivers can show
     * the line as coming from that slot.
     */
    private void relayChat203(int sender,String name,String message)throws Exception{
        String line=name+": "+message;
        log(line);
        if(playing&&!engine.nativeChat203())engine.gameChat203(sender,"",name,message);
        broadcast(17,playing?sender+1:0,
            0,utf(line));
    }
    /**
     * Converts marker m back to slot m-1. When m is 0 the sender is guessed from a "name: "
     * prefix.
     */
    private void receiveChat203(int marker,String line){
        log(line);
        if(playing&&!engine.nativeChat203()){
            int sender=marker-1;
            // When two seated names both prefix the line, the sender is treated as unknown (-1)
            // rather than guessed.
            if(marker==0)for(int slot=0;slot<names.length;slot++){
                if(occupants[slot]>=0&&names[slot]!=null&&
                    line.startsWith(names[slot]+": ")){
                    if(sender>=0){sender=-1;break;}
                    sender=slot;
                }
            }
            if(sender>=0&&sender<names.length&&occupants[sender]>=0&&names[sender]!=null&&
                line.startsWith(names[sender]+": ")){
                String prefix=names[sender]+": ";
                engine.gameChat203(sender,"",names[sender],line.substring(prefix.length()));
            }else engine.gameChat203(-1,"","",line);
        }
    }
    /**
     * Observers cannot chat during play. Map-settings games also pass the line to the engine's own
     * chat.
     */
    void say(String value){
        String line=RoomProtocol.chat(value);
        if(line.isEmpty()||closed||(playing&&localObserver204))return;
        if(privateCommand198(line)){whisper198(line);return;}
        try{
            if(playing&&setup.useMapSettings)engine.chat(line);
            if(host)relayChat203(localSlot,name,line);
            else send(0,17,0,0,utf(line));
        }catch(Exception error){fail(error.getMessage());}
    }

    /**
     * Keeps at most 128 KiB unacknowledged. Example: ack 0 on a 300000-byte blob sends eight 16
     * KiB chunks up to 131072, and a later ack of 65536 extends that to 196608.
     */
    private void fill(Peer peer,boolean stateTransfer)throws Exception{
        Blob blob=stateTransfer?stateBlob:mapBlob;
        if(blob==null)throw new IOException("Missing game transfer");
        int acked=stateTransfer?peer.stateOffset:peer.mapOffset;
        int sent=stateTransfer?peer.stateSent:peer.mapSent;
        int limit=Math.min(blob.wire.length,acked+131072);
        while(sent<limit){
            int next=Math.min(limit,sent+16384);
            send(peer.id,stateTransfer?6:3,sent,0,
                Arrays.copyOfRange(blob.wire,sent,next));
            sent=next;
        }
        if(stateTransfer)peer.stateSent=sent;else peer.mapSent=sent;
    }

    /**
     * Each client ack slides the send window forward for either the map or the saved state.
     */
    private void ack(Peer peer,boolean stateTransfer,int offset)throws Exception{
        Blob blob=stateTransfer?stateBlob:mapBlob;
        int sent=stateTransfer?peer.stateSent:peer.mapSent;
        int acked=stateTransfer?peer.stateOffset:peer.mapOffset;
        boolean seeded=stateTransfer?peer.stateAck:peer.mapAck;
        // The first ack must be 0, which starts the transfer. Later acks must fall on a chunk
        // boundary or the end and never exceed what was sent. Stale or repeated acks are ignored.
        if(blob==null||offset<0||offset>sent||(offset!=blob.wire.length&&
                offset%16384!=0)||(!seeded&&offset!=0))
            throw new IOException("Invalid game acknowledgement");
        if(seeded&&offset<=acked)return;
        if(stateTransfer){peer.stateAck=true;peer.stateOffset=offset;}
        else{peer.mapAck=true;peer.mapOffset=offset;}
        fill(peer,stateTransfer);
    }

    /**
     * Runs once the map bytes are verified. It prepares the engine, caches the map, and reports
     * the asset and initial hashes in a 16-byte type 5.
     */
    private void mapReady()throws Exception{
        prepare();
        if(cache!=null)try{cache.write(mapReceiver.digest,map);}catch(Exception ignored){}
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        DataOutputStream data=new DataOutputStream(output);
        data.writeLong(assetHash);data.writeLong(initialHash);
        send(0,5,0,0,output.toByteArray());
        mapReceiver=null;
        // A saved game is requested next with an ack at offset 0. Otherwise readiness (type 8) is
        // sent immediately with the initial hash.
        if(stateReceiver!=null){
            send(0,7,0,0);
            status="Receiving saved game…";
        }else{
            ready=true;
            send(0,8,0,initialHash);
            status="Ready — waiting for host";
        }
    }
    /**
     * The peer stays connected for up to 4 seconds so the reason can reach it. Clearing hello also
     * stops broadcasts to it.
     */
    private void rejectJoin198(Peer peer,String error)throws Exception{
        peer.hello=false;
        peer.rejectionDeadline198=clock.now()+4000;
        send(peer.id,31,0,0,
            utf(CoreDataDiagnostics139.errorText(error)));
    }

    /**
     * Transport entry point for one raw message. Any exception removes the offending peer on a
     * multi-peer host and fails the room otherwise.
     */
    void receive(int peerId,byte[]message){
        if(closed)return;
        Peer peer=peers.get(peerId);
        if(peer==null)return;
        try{
            // A 26-byte type 32 with number 0 and hash 0 is the only accepted message; it closes
            // the connection at once. Anything else waits for the pulse deadline.
            if(host&&peer.rejectionDeadline198>=0){
                // a rejected peer may only confirm the rejection
                if(message!=null&&message.length==26&&
                    (message[5]&255)==32)try{
                    RoomProtocol.Message confirmation=RoomProtocol.read(message);
                    if(confirmation.number==0&&confirmation.hash==0)
                        disconnected(peerId);
                }catch(IOException ignored){}
                return;
            }
            // The type is read from byte 5 of the raw header before parsing, so a flooding client
            // costs little work.
            if(host&&message!=null&&message.length>=26&&
                !peer.acceptControl198(message[5]&255,clock.now()))return;
            RoomProtocol.Message value=RoomProtocol.read(message);
            peer.seen=clock.now();
            rx+=message.length;
            // A client told it cannot join confirms with type 32, then stops showing the host's
            // reason.
            if(value.type==31){
                if(host||playing||ready||value.data.length==0||
                    value.data.length>4096)
                    throw new IOException("Invalid admission response");
                String reason=CoreDataDiagnostics139.errorText(str(value.data));
                dataCheck139=reason;
                try{send(peerId,32,0,0);}finally{stop(reason,false);}
                return;
            }
            // The first message from a peer must be a hello. A second hello throws.
            if(value.type==1){
                if(peer.hello)throw new IOException("Repeated connection handshake");
                JSONObject hello=new JSONObject(str(value.data));
                if(hello.getInt("build")!=217)
                    throw new IOException("Install the same StarDroid version on all devices");
                peer.supportsObservers204=hello.optBoolean("observerCapability204",false);
                peer.name=NearbyProtocol.name(hello.getString("name"));
                peer.coreData139=CoreDataDiagnostics139.read(hello.optJSONObject("coreData139"));
                peer.hello=true;
                this.hello=true;
                if(host){
                    // Once the match is starting or running, new joiners are rejected with a
                    // reason, not silently dropped.
                    if(playing||briefing140||countdown!=0){
                        rejectJoin198(peer,"The game has already started");
                        return;
                    }
                    if(hello.optBoolean("observe204",false)){
                        if(!observerPlace204()||!peer.supportsObservers204){
                            rejectJoin198(peer,"No open observer place");
                            return;
                        }
                        peer.observer204=true;
                        observers204.put(peerId,peer.name);
                        log(peer.name+" joined as an observer.");
                        if(prepared)config(peer);
                        publishObservers204();
                        return;
                    }
                    // A joining player takes the first free human slot within the starts.
                    // reconfigure then sends configs to everyone.
                    int slot=-1;
                    for(int candidate=0;candidate<setup.starts;candidate++)
                        if(setup.controllers[candidate]==1&&
                            occupants[candidate]<0){
                            slot=candidate;
                            break;
                        }
                    if(slot<0){
                        rejectJoin198(peer,"No open player slot");
                        return;
                    }
                    occupants[slot]=peerId;
                    names[slot]=peer.name;
                    log(peer.name+" joined.");
                    reconfigure();
                }else peerName=peer.name;
                return;
            }
            if(!peer.hello)throw new IOException("Missing connection handshake");
            // Observers may send only transfer, readiness, ping, leave and error messages, plus
            // chat outside play. Anything else ends the connection.
            if(host&&peer.observer204&&!observerPacket204(value.type)){
                send(peerId,16,0,0,utf("Observer connections are read-only"));
                disconnected(peerId);
                return;
            }
            if(value.type>=27&&
                value.type<=30){
                if(!localObserver204)handleWhisper198(peer,value);
                return;
            }
            // Configs from an older or equal epoch are ignored. Resets and reorders therefore
            // cannot roll a client back.
            if(value.type==2){
                if(host||value.epoch<=epoch)return;
                JSONObject config=new JSONObject(str(value.data));
                epoch=value.epoch;
                resetRound();resume=null;
                setup=MatchSetup.read(config.getJSONObject("setup"),true);
                localSlot=config.getInt("slot");
                turnFrames198=config.optInt("turnFrames198",4);
                if(turnFrames198!=4&&turnFrames198!=8&&turnFrames198!=12)
                    throw new IOException("Invalid turn length");
                if(config.has("coreData139"))
                    peer.coreData139=CoreDataDiagnostics139.read(config.optJSONObject("coreData139"));
                // A client is an observer only if it asked to be and the host gave it slot -1 with
                // an observer id. Any other mismatch throws.
                boolean observer=localSlot==-1&&config.has("observerId204");
                localObserver204=observer;
                if(observer!=wantObserver204)throw new IOException(wantObserver204?
                    "This host does not support observer participation":
                    "Unexpected room role");
                allowObservers204=config.optBoolean("allowObservers204",false);
                JSONArray slots=config.getJSONArray("ids");
                JSONArray roster=config.getJSONArray("names");
                if(!(localObserver204||(localSlot>=0&&localSlot<setup.starts&&
                    setup.controllers[localSlot]==1))||slots.length()!=8||
                    roster.length()!=8)throw new IOException("Invalid player roster");
                HashSet<Integer>used=new HashSet<>();
                boolean local=false;
                // Every seated id must be unique, sit in a human slot, and be at least -1. The
                // host (0) must appear.
                for(int slot=0;slot<8;slot++){
                    occupants[slot]=slots.getInt(slot);
                    String slotName=roster.getString(slot);
                    names[slot]=slotName.isEmpty()?"":NearbyProtocol.name(slotName);
                    if(occupants[slot]<-1||(occupants[slot]>=0&&
                        (setup.controllers[slot]!=1||
                        !used.add(occupants[slot]))))
                        throw new IOException("Invalid player assignment");
                    local|=occupants[slot]==0;
                }
                readObservers204(config.optJSONArray("observers204"));
                // A player's own slot must hold a non-host id. An observer's id must be in the
                // roster.
                if(!local||(localObserver204?
                    !observers204.containsKey(config.getInt("observerId204")):
                    occupants[localSlot]<1))
                    throw new IOException("Invalid local player assignment");
                mapName=NearbyProtocol.name(config.getString("name"));
                expansion=config.getBoolean("bw");
                mapReceiver=new Receiver(config.getJSONObject("map"),33554432);
                stateReceiver=config.has("state")?new Receiver(config.getJSONObject("state"),
                    67108864):null;
                resuming=stateReceiver!=null;
                if(setup.useMapSettings&&setup.eudTiming99==0&&!resuming)
                    throw new IOException("Choose an EUD timing setting for the new game.");
                map=null;
                engine.reloading();
                // A cached map is used only if its length and digest match the header. Otherwise
                // the map is requested from offset 0.
                if(cache!=null)try{
                    byte[]cached=cache.read(mapReceiver.digest,mapReceiver.size);
                    if(cached!=null&&cached.length==mapReceiver.size&&
                        NearbyProtocol.digest(cached).equals(mapReceiver.digest))map=cached;
                }catch(Exception ignored){}
                if(map!=null)mapReady();else{status="Receiving map…";send(0,4,0,0);}
                return;
            }
            // chat, ping, pong, leave and error messages are accepted from any lobby revision
            if(value.type!=17&&value.type!=13&&
                value.type!=14&&value.type!=15&&
                value.type!=16&&
                value.epoch!=epoch)return;
            // Except for the types listed above, everything reaching this point carries the
            // current epoch.
            switch(value.type){
                case 33:// observer roster
                    // Only the host may send roster updates: number 0, with hash 0 or 1 as the
                    // allowed flag.
                    if(host||value.number!=0||(value.hash!=0&&value.hash!=1))
                        throw new IOException("Invalid observer update");
                    allowObservers204=value.hash==1;
                    readObservers204(new JSONArray(str(value.data)));
                    break;
                case 17:// chat
                    // On the host, chat is raw text that gets sanitized and prefixed. Clients
                    // receive lines already formatted by the host.
                    String line=host?RoomProtocol.chat(str(value.data)):
                        RoomProtocol.chatLine(str(value.data));
                    if(!line.isEmpty()){
                        if(host){
                            if(!playing||!peer.observer204)relayChat203(slotOf(peerId),peer.name,line);
                        }else receiveChat203(value.number,line);
                    }
                    break;
                case 18:// race change
                    // The request must come from the slot it names. The new race is in the hash,
                    // limited to 0..2.
                    if(!host||playing||briefing140||resuming||countdown>0||value.number!=slotOf(peerId)||
                        value.hash<0||value.hash>2||!setup.raceSelectable(value.number))
                        throw new IOException("Invalid race change");
                    setup.races[value.number]=(int)value.hash;
                    reconfigure();
                    break;
                case 22:// color change
                    if(!host||setup.useMapSettings||value.number!=slotOf(peerId)||
                        value.hash<0||value.hash>=12||value.data.length!=0)
                        throw new IOException("Invalid color change");
                    // A well-formed color request that is no longer applicable, such as mid-game,
                    // is ignored, not treated as an error.
                    if(!playing&&!briefing140&&!resuming&&countdown<=0&&
                        setup.colors[value.number]!=(int)value.hash&&
                        setup.setColor(value.number,(int)value.hash))reconfigure();
                    break;
                case 4:// map acknowledgement
                    if(!host||playing)throw new IOException("Unexpected map acknowledgement");
                    ack(peer,false,value.number);
                    break;
                case 5:// map ready with asset and initial hashes
                    // The client must report the same asset hash and, for a new game, the same
                    // initial hash. For a resumed game only type 8 checks the state.
                    if(!host||!prepared||value.data.length!=16)
                        throw new IOException("Unexpected map readiness");
                    DataInputStream input=new DataInputStream(new ByteArrayInputStream(value.data));
                    long asset=input.readLong(),state=input.readLong();
                    if(asset!=assetHash)throw coreMismatch139(peer.coreData139);
                    if(resume==null&&state!=initialHash)
                        throw new IOException(stateMismatch139(false));
                    peer.mapVerified=true;
                    break;
                case 9:// countdown
                    // In a map-settings new game, clients accept countdown and start only after
                    // finishing the briefing.
                    if(setup.useMapSettings&&!resuming&&(!briefing140||!briefingReady140))
                        throw new IOException("Mission briefing is not ready");
                    if(host||!ready||playing||value.number<0||value.number>5||
                        value.hash!=initialHash)
                        throw new IOException("Unexpected countdown");
                    countdown=value.number;
                    engine.countdown(countdown);
                    status=countdown>0?"Starting in "+countdown+"…":"Ready — waiting for host";
                    break;
                case 10:// start
                    if(setup.useMapSettings&&!resuming&&(!briefing140||!briefingReady140))
                        throw new IOException("Mission briefing is not ready");
                    if(host||!ready||playing||value.hash!=initialHash)
                        throw new IOException("Unexpected start");
                    begin();
                    break;
                case 11:// player input: turn in the upper bits, slot in the lower three
                    if(!playing)return;
                    // Example: number 50 means slot 50 & 7 = 2 and turn 50 >>> 3 = 6. Turn 0 is
                    // seeded locally and never arrives over the network.
                    int player=value.number&7,target=value.number>>>3;
                    if((host&&player!=slotOf(peerId))||setup.controllers[player]!=1||target<1)
                        throw new IOException("Invalid player input");
                    // Players cannot inject opcode 215 commands; those are added only from
                    // drop-window records.
                    rejectProviderInput105(value.data);
                    store(target,player,value.hash,value.data);
                    if(host){
                        // Tracks the latest turn relayed for this peer. A departure must come
                        // after it so the others never miss inputs already forwarded.
                        peer.highest=Math.max(peer.highest,target);
                        for(Peer other:peers.values())if(other.hello&&other.id!=peerId)
                            send(other.id,11,value.number,value.hash,value.data);
                    }
                    break;
                case 12:// pause state
                    if(value.hash<0||value.hash>1||value.number<0)
                        throw new IOException("Invalid pause state");
                    // The host combines all pause requests and rebroadcasts. Clients apply only
                    // sequence numbers newer than the last one seen.
                    if(host){peer.paused=value.hash==1&&!peer.finished;publishPause();}
                    else if(value.number>remotePauseSequence){
                        remotePauseSequence=value.number;
                        remotePaused=value.hash==1;
                        resetTiming();
                    }
                    break;
                case 13:// ping
                    send(peerId,14,value.number,value.hash);
                    break;
                case 14:// pong
                    // Only the pong for the outstanding ping counts. Smoothing is 75% old and 25%
                    // new: 100 ms then 200 ms gives 125 ms.
                    if(peer.pingAt>=0&&peer.pingAt==value.hash){
                        peer.lastPong=clock.now();
                        long sample=Math.max(0,peer.lastPong-peer.pingAt);
                        peer.roundTripMs=peer.roundTripMs<0?sample:
                            peer.roundTripMs*0.75+sample*0.25;
                        peer.pingAt=-1;
                    }
                    break;
                case 3:// map data
                    if(host||playing)throw new IOException("Unexpected game transfer");
                    if(mapReceiver==null)throw new IOException("Unrequested game transfer");
                    boolean received=mapReceiver.put(value.number,value.data);
                    status="Receiving map: "+(mapReceiver.offset*100L/mapReceiver.wire)+"%";
                    // Acks every 65536 bytes (four full chunks) and at the end. This keeps the
                    // host's 128 KiB window moving.
                    if(received||mapReceiver.offset-mapReceiver.ack>=65536){
                        mapReceiver.ack=mapReceiver.offset;
                        send(0,4,mapReceiver.offset,0);
                    }
                    if(received){
                        map=mapReceiver.decode(33554432);
                        mapReady();
                    }
                    break;
                case 7:// saved game acknowledgement
                    if(!host||playing||!peer.mapVerified)
                        throw new IOException("Unexpected save acknowledgement");
                    ack(peer,true,value.number);
                    break;
                case 6:// saved game data
                    if(host||playing)throw new IOException("Unexpected game transfer");
                    if(stateReceiver==null)throw new IOException("Unrequested game transfer");
                    received=stateReceiver.put(value.number,value.data);
                    status="Receiving saved game: "+
                        (stateReceiver.offset*100L/stateReceiver.wire)+"%";
                    if(received||stateReceiver.offset-stateReceiver.ack>=
                        65536){
                        stateReceiver.ack=stateReceiver.offset;
                        send(0,7,stateReceiver.offset,0);
                    }
                    if(received){
                        // The state is restored only after the digest is verified. Its hash
                        // becomes initialHash and is reported to the host.
                        resume=RoomSnapshot.decode(stateReceiver.decode(
                            67108864));
                        engine.restore(resume.state);
                        long hash=initialHash=engine.hash();
                        stateReceiver=null;
                        ready=true;
                        send(0,8,0,hash);
                        status="Saved game ready — waiting for host";
                    }
                    break;
                case 8:// prepared game ready
                    // Readiness counts only after map verification and a fully acknowledged
                    // saved-state transfer. The hash must equal the host's.
                    if(!host||!prepared||!peer.mapVerified||
                        (stateBlob!=null&&peer.stateOffset!=stateBlob.wire.length)||
                        value.data.length!=0)
                        throw new IOException("Unexpected prepared game readiness");
                    if(value.hash!=initialHash)throw new IOException(stateMismatch139(resume!=null));
                    peer.ready=true;
                    updateReady();
                    break;
                case 19:// player departure
                    // Departure turns may be at most 3 turns ahead (65 for observers, who may
                    // lag). Reason 1 means left and 6 means dropped.
                    if(host||!playing||value.hash<0||value.hash>7||
                        value.number<turn||value.number>turn+(localObserver204?65:3)||
                        value.data.length!=1||(value.data[0]!=1&&
                        value.data[0]!=6))
                        throw new IOException("Invalid player departure");
                    departed[(int)value.hash]=value.number;departureReason105[(int)value.hash]=value.data[0];
                    log(names[(int)value.hash]+(value.data[0]==6?
                        " dropped.":" left."));
                    break;
                case 20:// save boundary
                    if(host||!playing||value.number<-1||
                        value.number>turn+(localObserver204?67:5))
                        throw new IOException("Invalid save boundary");
                    barrier=value.number;
                    resetTiming();
                    break;
                case 21:// peer finished
                    if(!playing)return;
                    peer.finished=true;
                    peer.paused=false;
                    if(host)publishPause();
                    break;
                case 23:// drop-window record: clock in the upper bits, seconds in the low byte
                    // Records arrive for turn + 2 from the host's clock, so this window allows for
                    // that lead. The seconds in the low byte never exceed 45.
                    if(host||!playing||value.number<turn||
                        value.number>turn+(localObserver204?66:4)||value.hash<0||
                        value.hash>1099511627775L||(value.hash&255)>45||
                        value.data.length!=0)
                        throw new IOException("Invalid drop-window record");
                    dropRecords105.put(value.number,value.hash);
                    break;
                case 24:// mission briefing
                    if(host||!ready||playing||resuming||!setup.useMapSettings||
                        value.hash!=initialHash||value.data.length!=0||value.number<1)
                        throw new IOException("Unexpected mission briefing");
                    // An older or equal briefing round is ignored. A new round while a briefing is
                    // open throws.
                    if(value.number<=briefingRound140)break;
                    if(briefing140)throw new IOException("Repeated mission briefing");
                    briefingRound140=value.number;
                    enterBriefing140();
                    break;
                case 25:// briefing ready
                    if(!host||resuming||!setup.useMapSettings||value.hash!=initialHash||
                        value.data.length!=0||value.number<1||value.number>briefingRound140)
                        throw new IOException("Unexpected briefing readiness");
                    if(!playing&&value.number==briefingRound140&&briefing140){
                        peer.briefingReady140=true;
                        updateBriefingReady140();
                    }
                    break;
                case 26:// briefing cancelled
                    if(resuming||!setup.useMapSettings||value.hash!=initialHash||
                        value.data.length!=0||value.number<1||
                        value.number>briefingRound140)
                        throw new IOException("Unexpected briefing cancellation");
                    if(!playing&&value.number==briefingRound140&&briefing140){
                        if(host)broadcast(26,
                            briefingRound140,initialHash);
                        endBriefing140();
                    }
                    break;
                case 16:// error
                    String value105=CoreDataDiagnostics139.errorText(str(value.data));
                    dataCheck139=peer.name+": "+value105;
                    if(host){
                        log(dataCheck139);
                        disconnected(peerId);
                    }else stop(value105,false);
                    break;
                case 15:// leave
                    disconnected105(peerId,1);
                    break;
                default:throw new IOException("Unknown game message");
            }
        }catch(Exception error){
            // Only a host with other peers, or facing an observer, survives a bad message. A host
            // with one player or any client stops the room.
            String value=CoreDataDiagnostics139.errorText(error.getMessage());
            dataCheck139=peer.name+": "+value;
            if(host&&(peers.size()>1||peer.observer204)){
                log(dataCheck139);
                try{send(peerId,16,0,0,utf(value));}catch(Exception ignored){}
                disconnected(peerId);
            }else fail(value);
        }
    }

    /**
     * Transfer acks, readiness, ping/pong, leave and error are allowed. Chat is allowed only while
     * not playing.
     */
    private boolean observerPacket204(int type){
        switch(type){
            case 4:
            case 5:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:return true;
            case 17:return !playing;
            default:return false;
        }
    }

    /**
     * Inputs may be at most 2 turns ahead of the current turn (64 for observers) and at most 16
     * KiB.
     */
    private void store(int target,int slot,long hash,byte[]bytes)throws Exception{
        if(target<turn||target>turn+(localObserver204?
            64:2)||
            bytes.length>16384)
            throw new IOException("Unexpected multiplayer turn "+target+" at "+turn+" for slot "+slot);
        Input[]row=inputs.get(target);
        if(row==null){row=new Input[8];inputs.put(target,row);}
        // Receiving the same input twice is harmless. A different input for the same turn and slot
        // throws.
        if(row[slot]!=null&&(row[slot].hash!=hash||
            !Arrays.equals(row[slot].bytes,bytes)))
            throw new IOException("Conflicting player input");
        row[slot]=new Input(hash,bytes);
        // A stall ends once the missing input arrives. The accumulator is capped at one frame so
        // the game does not leap ahead.
        if(blocked&&complete(turn)){
            recoveries++;
            endWait();
            accumulator=Math.min(accumulator,frameMs());
        }
    }

    /**
     * A turn is complete when every human slot still present at that turn has input. Departed
     * slots are skipped.
     */
    private boolean complete(int target){
        Input[]row=inputs.get(target);
        for(int slot=0;slot<8;slot++)if(setup.controllers[slot]==1&&
            target<departed[slot]&&(row==null||row[slot]==null))return false;
        return true;
    }

    /**
     * The input for turn t carries the hash from turn t-1. With a first frame of 100 and 4-frame
     * turns, turn 6 reports frame 120.
     */
    private IOException desync198(int turnId,int slot,Long local,long remote){
        long frame=firstFrame198+(long)(turnId-1)*turnFrames198;
        desync198="Games went out of sync at frame "+frame+", slot "+(slot+1)+
            " ("+names[slot]+"). Local "+(local==null?"missing":Long.toHexString(local))+
            ", remote "+Long.toHexString(remote)+". Recent frame/hash: "+
            String.join(", ",hashHistory198);
        return new IOException(desync198);
    }

    /**
     * Eight empty command arrays. They are applied between full turns so the engine sees a batch
     * every 4 frames.
     */
    private static final byte[][]emptyNativeTurn198=new byte[8][0];
    private int firstFrame198;
    /**
     * Builds the 8-slot command batch for a turn. With verify set, every input from turn 1 onward
     * must carry this device's hash from the previous turn.
     */
    private byte[][]commands(int target,boolean verify)throws Exception{
        Input[]row=inputs.get(target);
        byte[][]result=new byte[8][];
        Long previous=target==0?initialHash:hashes.get(target-1);
        for(int slot=0;slot<8;slot++){
            if(setup.controllers[slot]!=1){
                result[slot]=RoomProtocol.EMPTY;
                continue;
            }
            // A departed slot sends no more input. Only on its departure turn it gets a
            // synthesized leave command carrying the stored reason.
            if(target>=departed[slot]){
                // native player-left command on the departure turn
                result[slot]=target==departed[slot]?new byte[]{0x02,0x00,
                    87,
                    (byte)departureReason105[slot]}:RoomProtocol.EMPTY;
                continue;
            }
            if(row==null||row[slot]==null)throw new IOException("Missing player input");
            if(verify&&target>0){
                if(previous==null||row[slot].hash!=previous.longValue())
                    throw desync198(target,slot,previous,row[slot].hash);
            }
            result[slot]=row[slot].bytes;
        }
        Long drop=dropRecords105.get(target);
        if(drop!=null){
            // the host slot carries the drop-window record as a provider command
            int provider=hostSlot();
            byte[]commands=result[provider];
            // Appends one framed command: size 6 as two little-endian bytes, opcode 215, the drop
            // clock in 4 little-endian bytes, then the seconds byte.
            byte[]updated=Arrays.copyOf(commands,commands.length+8);
            updated[commands.length]=6;
            updated[commands.length+1]=0;
            updated[commands.length+2]=(byte)215;
            long clock105=drop>>>8;
            for(int i=0;i<4;i++)updated[commands.length+3+i]=(byte)(clock105>>>(8*i));
            updated[commands.length+7]=drop.byteValue();
            result[provider]=updated;
        }
        return result;
    }
    /**
     * Walks framed commands (2-byte little-endian size, then payload whose first byte is the
     * opcode). It stops quietly at a malformed frame instead of throwing.
     */
    private static void rejectProviderInput105(byte[]data)throws IOException{
        for(int offset=0;offset<data.length;){
            if(data.length-offset<3)return;
            int size=(data[offset]&255)|((data[offset+1]&255)<<8);
            if(size<1||size>data.length-offset-2)return;
            if((data[offset+2]&255)==215)
                throw new IOException("Player input contains a provider command");
            offset+=2+size;
        }
    }

    /**
     * Lists remote human slots still missing input for the current turn. The short form shows the
     * first and "+N", for example "Ann (P2) +2".
     */
    private String waitingFor(boolean detailed){
        Input[]row=inputs.get(turn);
        StringBuilder out=new StringBuilder();
        int count=0;
        for(int slot=0;slot<occupants.length;slot++){
            if(slot==localSlot||setup.controllers[slot]!=1||
                turn>=departed[slot]||(row!=null&&row[slot]!=null))continue;
            count++;
            if(!detailed&&count>1)continue;
            if(out.length()>0)out.append(", ");
            String displayed=names[slot].isEmpty()?"Player":names[slot];
            out.append(displayed).append(" (P").append(slot+1).append(')');
        }
        if(count==0)return "Waiting for players";
        if(!detailed&&count>1)out.append(" +").append(count-1);
        return "Waiting for "+out;
    }
    /**
     * Only connected peers are counted. These are the ones dropWaiting105 could disconnect.
     */
    private int missingPeers105(){
        Input[]row=inputs.get(turn);int count=0;
        for(Peer peer:peers.values()){
            int slot=slotOf(peer.id);
            if(slot>=0&&turn<departed[slot]&&(row==null||row[slot]==null))count++;
        }
        return count;
    }
    /**
     * Counts down from the window start and is capped at 45 s elapsed. A 20 s window opened 7.4 s
     * ago reports 13.
     */
    int dropSeconds105(){
        if(dropWindowAt105<0)return -1;
        return Math.max(0,dropWindowSeconds105-(int)Math.min(45,
            Math.max(0,clock.now()-dropWindowAt105)/1000));
    }
    /**
     * A drop is offered only to the host, and only while blocked on remote input, unpaused,
     * between turns, and after the window has reached zero.
     */
    boolean canDropWaiting105(){
        return host&&playing&&!closed&&remaining==0&&blocked&&!localPaused&&!remotePaused&&
            dropSeconds105()==0&&missingPeers105()>0;
    }
    /**
     * The window opens only after 3 seconds of blocking. Its length comes from the engine or, when
     * a record exists, from dropPolicy105.
     */
    private void updateDropWindow105(long clock105){
        if(!host||!blocked||localPaused||remotePaused||waitingAt<0||
            clock105-waitingAt<3000)return;
        if(dropWindowAt105<0){
            int base=engine.dropWaitSeconds();if(base<0)return;
            if(!dropRecords105.isEmpty()){
                long last=dropRecords105.lastEntry().getValue();
                base=dropPolicy105(engine.dropClock105(),last>>>8,(int)(last&255));
            }
            dropWindowSeconds105=Math.min(45,base);
            dropWindowAt105=clock105;
        }
        int seconds=dropSeconds105();
        status=waitingFor(false)+(seconds==0?" — drop available":" — drop in "+seconds+"s");
    }
    /**
     * Any wait that ends broadcasts a record of the remaining seconds for turn + 2, so every
     * device applies the same command. A pending save barrier moves past that record.
     */
    private void closeDropWindow105(){
        if(dropWindowAt105<0)return;
        int seconds=dropSeconds105();dropWindowAt105=-1;
        if(!host||!playing||closed)return;
        try{
            int target=turn+2;long record=(engine.dropClock105()&0xffffffffL)<<8|seconds;
            dropRecords105.put(target,record);broadcast(23,target,record);
            if(savePending!=null)broadcast(20,barrier=saveBoundary(),0);
        }catch(Exception error){fail(error.getMessage());}
    }
    /**
     * Within 120000 clock units of the last record, the next window is 2 seconds shorter than the
     * time left then: current 50000, recorded 1000, measured 20 gives 18. Otherwise it is a full
     * 45.
     */
    static int dropPolicy105(long current,long recorded,int measured){
        return (current&0xffffffffL)<=((recorded+120_000)&0xffffffffL)?
            Math.max(0,Math.min(45,measured-2)):
            45;
    }
    /**
     * The missing peers are collected before closeDropWindow105 clears the window. Each one is
     * then removed with reason 6, dropped.
     */
    void dropWaiting105(){
        if(!canDropWaiting105())return;
        ArrayList<Integer>missing=new ArrayList<>();
        Input[]row=inputs.get(turn);
        for(Peer peer:peers.values()){
            int slot=slotOf(peer.id);
            if(slot>=0&&turn<departed[slot]&&(row==null||row[slot]==null))
                missing.add(peer.id);
        }
        closeDropWindow105();
        for(int id:missing)disconnected105(id,6);
    }
    /**
     * The host runs the countdown; pulse() later turns the remaining time into seconds and the
     * start message.
     */
    private void countdown140()throws Exception{
        countdown=5;
        countdownEnd=clock.now()+5000L;
        engine.countdown(5);
        broadcast(9,5,initialHash);
        status="Starting in 5…";
    }
    /**
     * Observers are ready at once. Without an engine briefing screen, the local player also
     * finishes immediately.
     */
    private void enterBriefing140()throws Exception{
        briefing140=true;briefingReady140=false;countdown=0;
        for(Peer peer:peers.values())peer.briefingReady140=false;
        status="Mission briefing — press Start when ready";
        if(localObserver204){
            briefingReady140=true;
            status="Waiting for players to finish briefing";
        }else if(!engine.briefing140())finishBriefing140();
    }
    /**
     * Counts the host plus every handshaken non-observer peer. The countdown starts only when all
     * are ready and nothing is paused.
     */
    private void updateBriefingReady140()throws Exception{
        if(!host||!briefing140||playing||closed||countdown>0)return;
        int ready=briefingReady140?1:0,total=1;
        for(Peer peer:peers.values())if(peer.hello&&!peer.observer204){
            total++;
            if(peer.briefingReady140)ready++;
        }
        status="Briefing ready: "+ready+" / "+total;
        if(this.ready&&ready==total&&!localPaused&&!remotePaused)countdown140();
    }
    /**
     * A client reports readiness for the current briefing round. The host counts it and may start
     * the countdown.
     */
    void finishBriefing140(){
        if(!briefing140||briefingReady140||playing||closed)return;
        try{
            briefingReady140=true;
            if(host)updateBriefingReady140();
            else{
                send(0,25,
                    briefingRound140,initialHash);
                status="Ready — waiting for other players";
            }
        }catch(Exception error){fail(error.getMessage());}
    }
    private void endBriefing140(){
        if(!briefing140)return;
        briefingReady140=false;briefing140=false;countdown=0;
        for(Peer peer:peers.values())peer.briefingReady140=false;
        engine.briefingCancelled140();
        if(host)updateReady();else status="Ready — waiting for host";
    }
    /**
     * The host cancels for everyone. A client asks the host, which rebroadcasts and then ends the
     * briefing.
     */
    void cancelBriefing140(){
        if(localObserver204||!briefing140||playing||closed)return;
        try{
            if(host){
                broadcast(26,briefingRound140,initialHash);
                endBriefing140();
            }else send(0,26,
                briefingRound140,initialHash);
        }catch(Exception error){fail(error.getMessage());}
    }
    /**
     * Observers that never reported ready are dismissed first. A map-settings new game opens a
     * numbered briefing round; anything else counts down directly.
     */
    void start(){
        if(!host||!ready||playing||closed||briefing140||countdown>0)return;
        try{
            for(Peer peer:new ArrayList<>(peers.values()))
                if(peer.observer204&&!observerReady204(peer.id))
                    dismissObserver204(peer,"The host started before the observer finished loading");
            if(setup.useMapSettings&&!resuming){
                briefingRound140++;
                if(briefingRound140<=0)
                    throw new IOException("Briefing revision limit reached");
                broadcast(24,briefingRound140,initialHash);
                enterBriefing140();
            }else countdown140();
        }catch(Exception error){fail(error.getMessage());}
    }
    /**
     * Enters play at turn 0 and records the engine's current frame as the base for desync reports.
     */
    private void begin()throws Exception{
        briefingReady140=false;briefing140=false;
        countdown=0;playing=true;firstFrame198=engine.worldFrame198();turn=0;remaining=0;
        Input[]initial=new Input[8];
        for(int i=0;i<initial.length;i++)if(setup.controllers[i]==1)
            initial[i]=new Input(initialHash,resume==null?RoomProtocol.EMPTY:resume.commands[i]);
        inputs.put(0,initial);
        resume=null;stateBlob=null;
        resetTiming();
        status="Connected";
        engine.started();
    }

    /**
     * The room is paused if the host or any peer is. Each broadcast gets a new sequence so clients
     * ignore reordered updates.
     */
    private void publishPause()throws Exception{
        boolean paused=localPaused;
        for(Peer peer:peers.values())paused|=peer.paused;
        remotePaused=paused;
        broadcast(12,++pauseSequence,paused?1:0);
        resetTiming();
    }

    /**
     * Called regularly by the host application; it drives pause state, countdown, keepalive and
     * timeouts.
     */
    void pulse(boolean windowPaused){
        if(closed)return;
        try{
            // A finished player or an observer never pauses the room.
            boolean value=windowPaused&&!finished&&!localObserver204;
            if(localPaused!=value){
                localPaused=value;
                if(host)publishPause();
                else if(hello)send(0,12,++pauseSequence,value?1:0);
                resetTiming();
            }
            long now=clock.now();
            if(host&&countdown>0){
                // The countdown rounds up: 2300 ms left shows 3.
                int visible=localPaused||remotePaused?
                    0:(int)Math.max(0,(countdownEnd-now+999)/1000);
                // Pausing makes visible 0 without starting. The broadcast 0 then returns everyone
                // to waiting, and updateReady refreshes the status.
                if(visible==0&&!localPaused&&!remotePaused){
                    broadcast(10,0,initialHash);
                    begin();
                }else if(visible!=countdown){
                    countdown=visible;
                    engine.countdown(visible);
                    broadcast(9,visible,initialHash);
                    if(visible==0)updateReady();else status="Starting in "+visible+"…";
                }
            }
            if(host&&briefing140&&countdown==0)updateBriefingReady140();
            // Housekeeping runs at most every 2 seconds. A new ping goes out after a pong or after
            // 6 seconds without one.
            if(now-lastPing>=2000){
                lastPing=now;
                expireWhispers198(-1);
                for(Peer peer:new ArrayList<>(peers.values())){
                    if(peer.rejectionDeadline198>=0){
                        if(now>=peer.rejectionDeadline198)disconnected(peer.id);
                        continue;
                    }
                    // Rejected peers are closed at their deadline. Others are closed after 60
                    // seconds without any valid message.
                    if(now-peer.seen>60000)disconnected(peer.id);
                    else if(peer.pingAt<0||now-peer.pingAt>=6000){
                    peer.pingAt=now;send(peer.id,13,0,now);
                    }
                }
            }
        }catch(Exception error){fail(error.getMessage());}
    }

    /**
     * Sets a barrier that every device stops at. Once the turn reaches it, tick() hands the
     * snapshot to the callback.
     */
    void save(Saved callback)throws Exception{
        if(!host||!playing||closed||finished||savePending!=null)
            throw new IOException("Only the host can save an active match");
        savePending=callback;
        broadcast(20,barrier=saveBoundary(),0);
        resetTiming();
    }
    /**
     * The barrier must come after the next turn to start, every recorded departure and the latest
     * drop record. Example: turn 10 mid-turn with a departure at 12 gives 13.
     */
    private int saveBoundary(){
        int value=turn+(remaining>0?1:0);
        for(int slot:departed)if(slot!=Integer.MAX_VALUE)value=Math.max(value,slot+1);
        if(!dropRecords105.isEmpty())value=Math.max(value,dropRecords105.lastKey()+1);
        return value;
    }

    /**
     * Slots that departed before the current turn are saved as empty controllers.
     */
    MatchSetup savedSetup()throws Exception{
        MatchSetup next=setup.copy();
        for(int slot=0;slot<8;slot++)
            if(departed[slot]!=Integer.MAX_VALUE&&turn>departed[slot])
                next.controllers[slot]=0;
        return next;
    }
    boolean finished(){return finished;}
    /**
     * The barrier overrides pause so that a pending save can still be reached.
     */
    boolean transportPaused203(){
        return playing&&!closed&&(localPaused||remotePaused)&&barrier<0;
    }

    int frameMs(){
        int engineDuration=engine.frameMs(setup.speed);
        return engineDuration>0?engineDuration:setup.frameMs();
    }

    /**
     * Advances the simulation using the caller's elapsed milliseconds. Wall-clock time is used
     * only for statistics and wait tracking.
     */
    void tick(double elapsed){
        if(!playing||closed)return;
        long now=clock.now(),previous=lastTick;
        long real=previous<0?0:Math.max(0,now-previous);
        lastTick=now;
        if(transportPaused203()){resetTiming();status="Paused";return;}
        boolean reset=resetElapsed;
        if(!reset)activeMs+=real;
        try{
            if(reset){accumulator=0;resetElapsed=false;}
            else accumulator=blocked?Math.min(accumulator,frameMs()):
                Math.min(frameMs()*8.0,accumulator+Math.max(0,elapsed));
            // Reaching a save barrier, or an observer trailing by more than one turn, banks at
            // least a full turn so the game catches up quickly.
            if(barrier>=0||(localObserver204&&!inputs.isEmpty()&&
                inputs.lastKey()>turn+1))
                accumulator=Math.max(accumulator,frameMs()*(double)turnFrames198);
            int steps=0;
            // At most 8 frames run per tick, even with more time banked.
            while(steps<8){
                if(remaining==0){
                    if(!complete(turn)){
                        blocked=accumulator>=frameMs();
                        if(blocked){
                            accumulator=frameMs();
                            if(waitingAt<0)waitingAt=now;
                        }
                        status=blocked&&now-waitingAt>=750?
                            waitingFor(false):"Connected";
                        updateDropWindow105(now);
                        break;
                    }
                    // Input verification runs before the barrier check, so a desync is reported
                    // even at a save point.
                    byte[][]frameCommands=commands(turn,true);
                    // At the barrier the turn is not applied. The host captures the snapshot with
                    // this turn's commands, so a resume replays them first.
                    if(barrier>=0&&turn>=barrier){
                        if(host&&savePending!=null){
                            byte[]snapshot=new RoomSnapshot(engine.snapshot(),
                                frameCommands,localSlot).encode();
                            Saved callback=savePending;savePending=null;barrier=-1;
                            broadcast(20,-1,0);
                            callback.complete(snapshot);
                        }
                        resetTiming();
                        return;
                    }
                    endWait();blocked=false;
                    long hash=turn==0?initialHash:engine.hash();
                    hashes.put(turn,hash);
                    hashHistory198.addLast(
                        (firstFrame198+(long)turn*turnFrames198)+"/"+
                        Long.toHexString(hash));
                    if(hashHistory198.size()>8)hashHistory198.removeFirst();
                    if(!localObserver204){
                        byte[]local=finished?RoomProtocol.EMPTY:engine.collect();
                        // The local input for the next turn is collected now and tagged with this
                        // turn's hash. A finished player sends empty input so the others can
                        // continue.
                        store(turn+1,localSlot,hash,local);
                        if(host)broadcast(11,(turn+1)<<3|localSlot,hash,local);
                    else send(0,11,(turn+1)<<3|localSlot,hash,local);
                    }
                    // After applying, input rows for this turn and the previous hash are
                    // discarded. The current hash is kept for verifying next turn's inputs.
                    engine.apply(frameCommands);
                    dropRecords105.remove(turn);
                    inputs.remove(turn);
                    if(turn>0)hashes.remove(turn-1);
                    remaining=turnFrames198;status="Connected";
                }
                double frame=frameMs();
                if(accumulator<frame)break;
                // With 8- or 12-frame turns, an empty batch goes to the engine at remaining 8 and
                // 4.
                if(remaining<turnFrames198&&remaining%4==0)
                    engine.apply(emptyNativeTurn198);
                engine.step();
                framesDone++;steps++;remaining--;accumulator-=frame;
                if(lastStep>=0)maxGap=Math.max(maxGap,
                    (int)Math.min(Integer.MAX_VALUE,now-lastStep));
                lastStep=now;
                if(remaining==0)turn++;
            }
            maxSteps=Math.max(maxSteps,steps);
            sample(now);
            if(engine.gamePaused())status="Paused";
        }catch(Exception error){fail(error.getMessage());}
    }

    private void endWait(){
        closeDropWindow105();
        if(waitingAt>=0){waitMs+=Math.max(0,clock.now()-waitingAt);waitingAt=-1;}
    }
    private void resetTiming(){
        endWait();blocked=false;accumulator=0;lastTick=clock.now();lastStep=-1;resetElapsed=true;
    }
    private long totalWait(long now){return waitMs+(waitingAt>=0?Math.max(0,now-waitingAt):0);}
    /**
     * Recomputes the summary at most once a second. Game % is actual fps × frame ms / 10: 23.8 fps
     * at 42 ms gives about 100%.
     */
    private void sample(long now){
        if(now-sampleAt<1000)return;
        long activeElapsed=activeMs-sampleActive;
        long drawn=framesDone-sampleFrames;
        double actualFps=activeElapsed>0?drawn*1000.0/activeElapsed:0;
        double maxPing=-1;
        for(Peer peer:peers.values())if(peer.lastPong>=0&&now-peer.lastPong<=6000)
            maxPing=Math.max(maxPing,peer.roundTripMs);
        networkSummary=String.format(Locale.ROOT,"%s %s | Game %.0f%% | Wait %.0f%%",
            peers.size()>1?"Max ping":"Ping",maxPing<0?"—":Math.round(maxPing)+" ms",
            actualFps*frameMs()/10.0,
            activeElapsed>0?Math.min(100,(totalWait(now)-sampleWait)*100.0/activeElapsed):0);
        sampleAt=now;sampleFrames=framesDone;sampleActive=activeMs;
        sampleWait=totalWait(now);sampleTx=tx;sampleRx=rx;
        recentMaxSteps=maxSteps;recentMaxGap=maxGap;maxGap=0;maxSteps=0;
    }
    String summary(){return networkSummary;}
    /**
     * Shows the connection phase for one peer. The host tracks each client, while a client reports
     * its own progress.
     */
    private String connectionStage(Peer peer){
        if(!peer.hello)return "Checking game version";
        if(playing)return "In game";
        if(briefing140)return "Mission briefing";
        if(countdown>0)return "Starting";
        if(host){
            if(!peer.mapVerified)return "Checking or transferring map";
            if(!peer.ready&&resuming)return "Checking saved game";
            return peer.ready?"Ready":"Waiting for readiness";
        }
        if(mapReceiver!=null)return "Checking or receiving map";
        if(stateReceiver!=null)return "Receiving saved game";
        return ready?"Ready":"Waiting for host setup";
    }
    private String peerDiagnostics(){
        StringBuilder value=new StringBuilder();
        long now=clock.now();
        for(Peer peer:peers.values()){
            value.append('\n').append(peer.name).append(" — ").append(connectionStage(peer))
                .append(", ping ");
            if(peer.lastPong>=0&&now-peer.lastPong<=6000)
                value.append(Math.round(peer.roundTripMs)).append(" ms");
            else value.append(peer.lastPong<0?"awaiting reply":"no recent reply");
        }
        if(playing&&blocked&&!localPaused&&!remotePaused)
            value.append('\n').append(waitingFor(true));
        return value.toString();
    }
    String diagnostics(){
        return "Network: "+networkSummary+peerDiagnostics()+
            "\nPlayers: "+joined()+" / "+humans()+"; local slot "+(localSlot+1)+
            "\nSimulation frames: "+framesDone+"; max steps/draw: "+recentMaxSteps+
            "; longest gap: "+recentMaxGap+" ms"+
            "\nPacing recoveries: "+recoveries+"; network wait: "+totalWait(clock.now())+" ms"+
            "\nTraffic: "+tx+" bytes sent, "+rx+" received"+
            (desync198.isEmpty()?"":"\n"+desync198)+
            (dataCheck139.isEmpty()?"":"\nLast connection check: "+dataCheck139);
    }
    long frames(){return framesDone;}

    /**
     * Marks local play as finished so later inputs are empty. The host clears its own pause, and a
     * client notifies the host with type 21.
     */
    void finish(){
        if(closed||finished)return;
        finished=true;
        if(localObserver204)return;
        try{
            if(host){localPaused=false;publishPause();}
            else send(0,21,0,0);
        }catch(Exception error){fail(error.getMessage());}
    }

    void disconnected(int peer){
        disconnected105(peer,6);
    }
    /**
     * A client losing the host always stops. On the host, an observer is only removed from the
     * roster, while a player is handled differently in lobby and in play. In play, the client's
     * engine hears that the peer left.
     */
    private void disconnected105(int peerId,int reason){
        if(closed)return;
        Peer peer=peers.remove(peerId);
        if(peer==null)return;
        link.drop(peerId);connected=!peers.isEmpty();
        if(!host){stop("Host disconnected. The match has stopped",playing);return;}
        if(peer.observer204){
            observers204.remove(peerId);
            log(peer.name+" left.");
            try{publishObservers204();}catch(Exception error){fail(error.getMessage());}
            return;
        }
        int slot=slotOf(peerId);if(slot<0)return;
        try{
            expireWhispers198(peerId);
            log(peer.name+" left.");
            if(playing){
                // Departure comes after inputs already relayed from that peer. At turn 10 mid-turn
                // with highest 12, the slot departs at turn 13.
                int boundary=Math.max(turn+(remaining>0?1:0),peer.highest+1);
                departed[slot]=boundary;
                departureReason105[slot]=reason;
                broadcast(19,boundary,slot,new byte[]{(byte)reason});
                if(savePending!=null)broadcast(20,
                    barrier=saveBoundary(),0);
                publishPause();
            }else{
                // In the lobby the slot is freed, and reconfigure sends a new config to everyone
                // left.
                occupants[slot]=-1;names[slot]="";
                reconfigure();
            }
        }catch(Exception error){fail(error.getMessage());}
    }

    /**
     * A leave message is sent on a best-effort basis before the link closes. It does not call
     * engine.stopped.
     */
    void leave(){
        matchOptionsPending135=false;matchOptionsEditing135=false;
        if(closed)return;
        try{
            if(host)broadcast(15,0,0);
            else if(hello)send(0,15,0,0);
        }catch(Exception ignored){}
        closed=true;playing=false;link.close();
    }

    /**
     * Tells the other side why before stopping. The first recorded connection check is kept for
     * diagnostics.
     */
    void fail(String reason){
        if(closed)return;
        String value=CoreDataDiagnostics139.errorText(reason);
        if(dataCheck139.isEmpty())dataCheck139=value;
        try{
            if(host)broadcast(16,0,0,utf(value));
            else if(hello)send(0,16,0,0,utf(value));
        }catch(Exception ignored){}
        stop(value,false);
    }

    /**
     * Closes the room once. Later calls only clear the option-editing flags.
     */
    private void stop(String reason,boolean ended){
        matchOptionsPending135=false;matchOptionsEditing135=false;
        if(closed)return;
        closed=true;playing=false;status=reason;
        link.close();
        engine.stopped(reason,ended);
    }
}
