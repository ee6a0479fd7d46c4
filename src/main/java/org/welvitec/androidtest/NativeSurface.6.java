package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private Paint paint;
    private NativeHud hud;
    private NativeCampaign campaign;
    private NativeArt art;
    private NativeGlue glue;
    private boolean activeGame;
    private boolean expansion;
    private boolean replayGame;
    private int replayRecordedPlayer;
    private boolean replayReturnExpansion;
    private volatile boolean multiplayerGame;
    private NativeResults results;
    private final List<Integer> replayPlayers;
    private final List<Integer> replayRaces;
    private boolean replayMapControls105;
    private Bitmap world;
    private double clock;
    private double accumulator;
    private final DesktopSettings desktopSettings;

    private String page;
    private String failure;
    private float effects;
    private float music;
    private boolean muted;
    private boolean currentMusicExpansion;
    private String currentMusicPath;
    private String musicPhase;
    private final HashMap<String, Integer> musicThemeStarts;

    private final HashMap<String, Boolean> separateMusicThemes140;

    private int musicThemeBoundary;

    private int musicIndex;
    private Button pressed;
    private boolean multiplayerSaves;
    private boolean replaySeeking;
    private int logicalWidth;
    private int missionRace;
    private File playingReplay;
    private UmsLeaderboard leaderboard;
    private String leaderboardWire;
    private final ArrayList<Button> buttons;

    private void replayButton(Canvas canvas,String label,float x,float y,int width,int height,Runnable action,boolean enabled,boolean alternate) {
        if(page.equals("replays")&&glue!=null){
        redBorder(canvas,x,y,width,height,false);NativeArt.Font measure=glue.button;
        queueMenuButton(new RectF(x,y,x+width,y+height),action,enabled,label,alternate,t->{
        // The label is wrapped at labelWidth, then scaled by clip/wrap to fit, and centred
        // vertically by its wrapped height.
        int clip=width-8;int wrap=NativeGlue.labelWidth(measure,t,clip,height);int block=measure.lines(t,wrap).size()*measure.height;
        canvas.save();canvas.clipRect(x+4,y,x+width-4,y+height);canvas.translate(x+4,y+(height-block)/2f);canvas.scale(clip/(float)wrap,1);measure.draw(canvas,t,0,0,wrap,1,menuColor(x,y,width,height,enabled),0);canvas.restore();});return;}
        paint.setColor(Color.BLACK);canvas.drawRect(x,y,x+width,y+height,paint);boolean hover=pressed!=null&&pressed.rect.contains(x+width/2f,y+height/2f);redBorder(canvas,x,y,width,height,hover&&enabled);NativeArt.Font title=replayFont(true),body=replayFont(false);
        // Uses the title font when the label fits, otherwise the body font. Wider text is squeezed
        // horizontally, because measured is never below wrap.
        queueMenuButton(new RectF(x,y,x+width,y+height),action,enabled,label,alternate,t->{NativeArt.Font measure=title==null||title.measure(t)<=width-8?title:body;if(measure!=null){int wrap=width-8;int measured=Math.max(wrap,measure.measure(t));canvas.save();canvas.clipRect(x+4,y,x+width-4,y+height);canvas.translate(x+4,y);canvas.scale(wrap/(float)measured,1);uiLine(canvas,t,measure,0,0,measured,height,1,enabled?hover?4:3:5);canvas.restore();}
        else fallbackMenu(canvas,t,x+4,y,width-8,height,enabled?3:5);});
    }

    private void seekReplay(float value) {
        // The fraction is clamped to 0..1 and scaled by the duration. Clearing the accumulator
        // stops the frame loop from catching up on time spent seeking. Polling waits until the
        // seek has finished.
        if(!replayGame)return; value=Math.max(0,Math.min(1,value));NativeBridge.replaySeek(Math.round(value*NativeBridge.value(26,0)));clearReplayPresentation();replaySeeking=NativeBridge.value(28,0)!=0;accumulator=0;if(!replaySeeking&&campaign!=null)campaign.poll();
    }

    private void clearReplayPresentation(){
        if(campaign!=null) campaign.enterReplay();
        leaderboardWire="";
        leaderboard=null;
    }

    /**
     * Returning true means the hit was consumed. In replay mode without map controls, hits are
     * swallowed. Outside replay, a hit with a non-empty first field is left to the normal handler.
     * Hits with short or unparsable fields are still consumed.
     */
    private boolean activateCardCommand105(NativeHud.Hit hit){if(hit==null||hit.fields==null)return false;if(replayGame&&!replayMapControls105)return true;if(!replayGame&&hit.fields.length>0&&!hit.fields[0].isEmpty())return false;if(hit.fields.length<18)return true;try{NativeBridge.command(35,Integer.parseInt(hit.fields[16]),Integer.parseInt(hit.fields[17]),0,0);if(!replayGame)renderWorld132(world,0,clock);}catch(NumberFormatException ignored){}return true;}

    /**
     * Matches only when characterCode is lowercase. Two cards sharing a key make the hotkey
     * ambiguous, so nothing is consumed.
     */
    private boolean replayMapHotkey105(int characterCode){if(!replayGame||!replayMapControls105||hud==null)return false;if(desktopSettings.gridHotkeys){int slot=DesktopSettings.gridSlot(characterCode);return slot>=0&&activateCardCommand105(hud.commandHitForSlot(slot,NativeBridge.text(0),NativeBridge.value(1,0)));}NativeHud.Hit found=null;for(NativeHud.Hit candidate:hud.hits){if(candidate.fields==null||candidate.fields[0].isEmpty()||Character.toLowerCase(candidate.fields[0].charAt(0))!=characterCode)continue;if(found!=null)return false;found=candidate;}return activateCardCommand105(found);}

    private void drawReplayControls(Canvas canvas) {
        int panelX=logicalWidth-156,pagesIn105=NativeBridge.value(41,0);
        boolean mapReplay=pagesIn105!=0&&NativeBridge.text(0).indexOf('\n')>=0;
        // Leaving a map replay turns map controls off so the toggle cannot stay stuck on.
        if(!mapReplay)replayMapControls105=false;
        // Clearing buttons drops hit areas left over from the panel that is no longer drawn.
        if(mapReplay)replayActionButton(canvas,replayMapControls105?"Replay controls":"Map controls",panelX+6,320,142,21,()->{replayMapControls105^=true;buttons.clear();},true);
        if(replayMapControls105)return;
        int position=NativeBridge.value(8,0),duration=NativeBridge.value(26,0);
        boolean seeking=NativeBridge.value(28,0)!=0;
        // While seeking, the knob shows the seek target and the fill shows the current position.
        int display=seeking?NativeBridge.value(29,0):position;
        replayPanel(canvas,panelX,348,154,130);
        String time=seeking?PortText.text("Seeking\u2026")+" "+replayTime(position)+" / "+replayTime(display):replayTime(position)+" / "+replayTime(duration);
        NativeArt.Font timeFont=replayFont(false);
        uiLine(canvas,time,timeFont,panelX+6,352,142,18,1,2);
        // A duration of 0 puts the knob at the left and avoids dividing by zero.
        float left=panelX+13,right=panelX+141,width=right-left,centerX=left+width*(duration>0?(float)display/duration:0);
        paint.setColor(0xFF861414);canvas.drawRect(left,377,right,378,paint);canvas.drawRect(left,382,right,383,paint);
        canvas.drawRect(left,377,left+1,383,paint);canvas.drawRect(right-1,377,right,383,paint);
        paint.setColor(0xFFD92B24);canvas.drawRect(left,379,left+width*(duration>0?(float)position/duration:0),381,paint);
        paint.setColor(Color.BLACK);canvas.drawRect(centerX-5,375,centerX+6,385,paint);
        int center=Math.round(centerX);paint.setColor(0xFFD92B24);canvas.drawRect(center-3,373,center+4,374,paint);canvas.drawRect(center-3,386,center+4,387,paint);
        // Rows whose absolute value is 0..2 get no inset, 3..4 get 1 and 5..6 get 2, which rounds
        // the knob's outline.
        for(int row=-6;row<=5;row++){int inset=Math.abs(row)>=5?2:Math.abs(row)>=3?1:0;canvas.drawRect(center-6+inset,380+row,center-5+inset,381+row,paint);canvas.drawRect(center+6-inset,380+row,center+7-inset,381+row,paint);}
        // The hit area is taller than the track, from 370 to 390. Dragging goes through the
        // slider, so the tap action does nothing.
        Button seek=new Button(new RectF(left,370,right,390),()->{},duration>0);seek.slider=this::seekReplay;buttons.add(seek);
        replayActionButton(canvas,NativeBridge.value(46,0)!=0?"Play":"Pause",panelX+6,398,92,21,()->NativeBridge.command(41,0,0,0,0),true);
        replayActionButton(canvas,ReplayPacing100.label(NativeBridge.value(47,0),NativeBridge.value(48,0)),panelX+104,398,44,21,()->{NativeBridge.command(41,3,0,0,0);accumulator=0;},true);
        int observed=NativeBridge.value(27,0);
        // Cycles through the players and then to -1 (everyone), which gives index -1 and wraps to
        // the first player. For everyone the recorded player's race is used. A missing race or one
        // above 2 becomes 1. A race change rebuilds the HUD and restarts game music.
        replayActionButton(canvas,observed<0?"Everyone":"Player "+(observed+1),panelX+6,425,142,21,()->{int next=replayPlayers.indexOf(NativeBridge.value(27,0))+1;NativeBridge.command(31,next>=replayPlayers.size()?-1:replayPlayers.get(next),0,0,0);clearReplayPresentation();if(campaign!=null&&!replaySeeking)campaign.poll();int raceIndex=next>=replayRaces.size()?replayPlayers.indexOf(replayRecordedPlayer):next;int recordedRace=raceIndex<0?1:replayRaces.get(raceIndex);if(recordedRace>2)recordedRace=1;if(missionRace!=recordedRace){missionRace=recordedRace;hud.close();hud=createHud(missionRace);music("game");}},true);
        replayButton(canvas,"Restart",panelX+6,452,142,21,()->startReplay(playingReplay),true);
    }

    /**
     * The expansion flag saved when the replay started is restored before replayGame is cleared.
     */
    private void showCampaign() { if(replayGame) expansion=replayReturnExpansion; replayGame=false; multiplayerSaves=false; multiplayerGame=false; closeNearby(); NativeBridge.endGame(); activeGame=false; campaign=null; closeBriefMovies(); if(hud!=null){hud.close();hud=null;} music("title"); screen("campaign",expansion?"gluexpcmpgn":"glucmpgn","palcs",true); sfx("swishin"); }

    private void startScoreCount() {
        results.progress=0; results.counting=true; results.countElapsed=0;
        // A non-positive result or an exception falls back to a silent count.
        try { results.audioCounting=NativeBridge.scoreSound(art.read("sound/glue/scorefill.wav"),art.read("sound/glue/scorefillend.wav"),2200)>0; }
        catch (Exception scoreFailure) { results.audioCounting=false; failure="Score sound: "+scoreFailure.getMessage(); }
    }

    private void sfx(String name) {
        try {
            boolean misc=name.equals("button")||name.equals("youwin")||name.equals("youlose");
            byte[] data=art.read("sound/"+(misc?"misc/":"glue/")+name+".wav");
            if(data!=null){
                // Each kind of interface sound plays on its own channel.
                int channel=name.equals("youwin")||name.equals("youlose")?59:name.equals("swishlock")?60:name.startsWith("swish")?58:name.equals("scorefill")?57:61;
                NativeBridge.sound(data,channel,false);
            }
        } catch (Exception soundFailure) { failure="Sound: "+soundFailure.getMessage(); }
    }

    private void music(String phase) {
        // A new phase starts from its first track. Replaying the same phase keeps the position in
        // the rotation.
        if(!musicPhase.equals(phase)) musicIndex=0;
        musicPhase=phase;
        // missionRace must be 0..2 or this array lookup throws.
        String race=new String[]{"zerg","terran","protoss"}[missionRace];
        String prefix=new String[]{"z","t","p"}[missionRace];
        boolean separateThemes=false;
        if(expansion&&phase.equals("game")){
            Boolean separate=separateMusicThemes140.get(race);
            if(separate==null){
                // Whether a race has a fourth track is probed once and cached. A lookup that
                // throws counts as no fourth track.
                try { separate=NativeBridge.asset(6,"music/"+race+"4.wav")!=null; } catch (RuntimeException missing) { separate=false; }
                separateMusicThemes140.put(race,separate);
            }
            separateThemes=separate;
        }
        String path="music/"+(phase.equals("title")?"title":phase.equals("briefing")?prefix+"rdyroom":phase.equals("victory")?prefix+"vict":phase.equals("defeat")?prefix+"defeat":race+musicTrack140(musicIndex,expansion,separateThemes))+".wav";
        // Avoids restarting a track that is already playing. The title path is the same in both
        // modes, so the expansion flag is ignored for it.
        if(path.equals(currentMusicPath)&&(phase.equals("title")||expansion==currentMusicExpansion)&&NativeBridge.playing(63))return;
        currentMusicPath=path;
        currentMusicExpansion=expansion;
        musicThemeBoundary=0;
        try {
            byte[] data=currentMusicExpansion?NativeBridge.asset(6,path):null;
            // Expansion tracks may carry the original theme appended after the new one.
            if(data!=null&&!separateThemes&&phase.equals("game")&&path.matches("music/(terran|zerg|protoss)1\\.wav")){
                Integer start=musicThemeStarts.get(path);
                if(start==null){
                    // The boundary is worked out once per path and cached. A failure caches 0, so
                    // Next track then always changes track.
                    try { start=MusicThemes.appendedThemeMs(data,NativeBridge.asset(5,path)); } catch (Exception themeFailure) { start=0; }
                    musicThemeStarts.put(path,start);
                }
                musicThemeBoundary=start;
            }
            if(data==null) data=NativeBridge.asset(5,path);
            // Only title and briefing music loops. Game tracks must end so advanceMusic can move
            // to the next one.
            if(data!=null) NativeBridge.sound(data,63,!phase.equals("game")&&!phase.equals("victory")&&!phase.equals("defeat"));
            else NativeBridge.sound(null,63,false);
        } catch (Exception musicFailure) { failure="Music: "+musicFailure.getMessage(); }
    }

    static int musicTrack140(int index,boolean expanded,boolean separateThemes) {
        // Example: with expansion and separate themes, index 0,1,2,3 gives tracks 4,1,2,3, so play
        // starts on track 4. Otherwise index 0,1,2,3 gives 1,2,3,1. floorMod keeps a negative
        // index in range.
        int track=expanded&&separateThemes?(Math.floorMod(index,4)+3)%4:Math.floorMod(index,3);
        return track+1;
    }

    private void advanceMusic() {
        // Advances only after a game track has ended with music audible.
        if(musicPhase.equals("game")&&music>0f&&!NativeBridge.playing(63)){ musicIndex++; music("game"); }
    }

    private boolean canNextMusicTrack() {
        return musicPhase.equals("game")&&!muted&&music>0f&&NativeBridge.playing(63);
    }

    private void nextMusicTrack() {
        if(!canNextMusicTrack())return;
        double position=NativeBridge.soundPosition(63);
        int boundary=musicThemeBoundary;
        // Inside a track with an appended theme, the first press jumps to where that theme starts.
        // A later press, or a track with boundary 0, moves to the next track.
        if(boundary>0&&position>=0&&position<boundary) NativeBridge.seekSound(63,boundary);
        else { musicIndex++; music("game"); }
    }

    private void drawSoundSettings(Canvas canvas,float x,float y) {
        float left=x+26;
        toggle(canvas,"Mute all sound",muted,left,y+60,()->{muted^=true;saveSettings();});
        slider(canvas,"Effects",effects,left,y+120,value->{effects=value;saveSettings();});
        slider(canvas,"Music",music,left,y+180,value->{music=value;saveSettings();});
        menuActionButton(canvas,"Next track",left,y+240,320,28,this::nextMusicTrack,canNextMusicTrack());
    }

    private static final class Button { RectF rect; Runnable action; boolean enabled,vertical,placementButton,graphicsSwitch,controlGroup;int key;String page,modal;Consumer<Float> slider;Runnable longAction;Button(RectF rect,Runnable action,boolean enabled){this.rect=rect;this.action=action;this.enabled=enabled;}}
}
