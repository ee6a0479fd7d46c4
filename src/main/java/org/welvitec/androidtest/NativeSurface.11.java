package org.welvitec.androidtest;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final ArrayList<Button> buttons;
    private final ArrayList<MenuCaption> menuCaptions;
    private Paint paint;

    private NativeArt art;
    private NativeGlue glue;
    private int logicalWidth;
    private String modal;
    private boolean multiplayerSetup,multiplayerSaves;
    private int nearbyPage;
    private boolean nearbyWifi, nearbyExpansion;
    private String nearbyStatus;
    private String nearbyStage;
    private final LinkedHashMap<String,String> nearbyGames;
    private String selectedNearby;
    private MatchSetup nearbySetup;
    private volatile NativeNearby nearbyRadio;
    private RoomMatch nearby;
    private int movingSlot;
    private String chatDraft;
    private volatile boolean chatEditing;
    private MatchSetup customSetup;
    private String customName;
    private int customWidth,customHeight;
    private MatchSetup lobbyColorSetup;
    private boolean lobbyColorRoom;
    private int lobbyColorSlot;
    private float lobbyColorX,lobbyColorY;
    private int[] lobbyColors;

    private void drawNearby(Canvas canvas){
        // Nothing is drawn while exiting or before elapsed reaches 670.
        if(glue==null)drawMenuUnavailable(canvas,this::showMain);
        else if(glue.exiting||glue.elapsed<670)return;
        else if(nearbyStage.equals("connection")){
            customLabel(canvas,65535,"Select Connection",glue.large,0);
            redButton(canvas,"Bluetooth + Wi-Fi Direct",60,102,264,34,()->nearbyWifi=true,true);
            redButton(canvas,"Bluetooth",60,146,264,34,()->nearbyWifi=false,true);
            uiLine(canvas,nearbyWifi?"Bluetooth + Wi-Fi Direct":"Bluetooth",glue.dialogue,380,90,224,36,1,4);
            body(canvas,nearbyWifi?"Find nearby devices over Bluetooth. Each connection switches to Wi-Fi Direct when available.":"Connect nearby devices directly over Bluetooth.",380,140,222,110);
            customLabel(canvas,14,"Multiplayer",glue.large,0);
            redNavigationButton(canvas,"Host Game",58,284,262,30,()->navigate(this::hostCustom),true);
            redNavigationButton(canvas,"Join Game",58,322,262,30,()->navigate(this::joinNearby),true);
            glueButton(canvas,9,"Load Saved",()->{multiplayerSaves=true;openSaves(false);});
            glueButton(canvas,10,null,()->navigate(this::showMain));
        }else if(nearbyStage.equals("join")){
            customLabel(canvas,65535,"Join Game",glue.large,0);
            // Clamp the page after the list shrinks, e.g. 8 games give at most page (8-1)/7 = 1;
            // an empty list gives page 0.
            nearbyPage=Math.min(nearbyPage,Math.max(0,(nearbyGames.size()-1)/7));
            int listed=0,row=0;
            for(Map.Entry<String,String> game:nearbyGames.entrySet()){
                // Skip the entries on earlier pages, 7 rows per page.
                if(listed++<nearbyPage*7)continue;
                if(row>=7)break;
                String address=game.getKey();
                float rowTop=94+row*30;
                redBorder(canvas,64,rowTop,270,26,false);
                uiLine(canvas,game.getValue(),glue.dialogue,68,rowTop,262,26,1,
                        menuColor(64,rowTop,270,26,true));
                add(new RectF(64,rowTop,334,rowTop+26),()->selectedNearby=address,true);
                row++;
            }
            RoomMatch joining=nearby;
            body(canvas,joining==null?nearbyStatus:joining.status,410,95,190,108);
            uiLine(canvas,nearbyGames.getOrDefault(selectedNearby,"Select a host"),glue.dialogue,410,210,190,32,1,4);
            glueButton(canvas,15,"Search Again",nearbyRadio==null?null:()->nearbyRadio.refresh(),false);
            if(nearbyGames.size()>7){
                redButton(canvas,"Previous",64,350,130,24,()->nearbyPage--,nearbyPage>0);
                redButton(canvas,"Next",204,350,130,24,()->nearbyPage++,nearbyGames.size()>(nearbyPage+1)*7);
            }
            glueButton(canvas,13,"Join",()->{
                // Join only once a host has been selected and the radio exists.
                if(nearbyRadio!=null&&!selectedNearby.isEmpty())nearbyRadio.join(selectedNearby);
            });
            glueButton(canvas,14,null,()->navigate(this::showNearby));
        }else{
            // Before a room exists the local nearbySetup is shown and the user counts as host.
            MatchSetup setup=nearby==null?nearbySetup:nearby.setup;
            boolean host=nearby==null||nearby.host;
            // actionable is false whenever there is no room, so each later condition that
            // dereferences nearby must keep actionable first in its && chain; that order is what
            // keeps those reads off a null room.
            boolean actionable=nearby!=null&&!nearby.closed&&nearby.countdown==0;
            for(int next=0;next<setup.starts;next++){
                int slot=next;
                float rowY=34+slot*26;
                String occupant=setup.controllers[slot]==0?"Closed":
                    setup.controllers[slot]==2?"Computer":
                    nearby==null||nearby.occupants[slot]<0?"Player (Open)":nearby.names[slot];
                uiLine(canvas,Integer.toString(slot+1),glue.dialogue,29,rowY,21,24,0,2);
                boolean canMove=actionable&&host&&(!setup.useMapSettings||setup.humanSlot(slot));
                // Column layout: names start at 52 and races sit 8 px after them, e.g. 52+164 =
                // 216 and races start at 224 and end at 314, leaving 322 for the color swatch;
                // team games give 118 for names and 78 for races, ending at 256, with the team
                // button at 264.
                int nameWidth=setup.useMapSettings?112:setup.teamGame?118:164;
                redBorder(canvas,52,rowY,nameWidth,24,movingSlot==slot);
                queueMenuButton(new RectF(52,rowY,52+nameWidth,rowY+24),()->lobbySlot(slot),canMove,occupant,false,caption->
                        uiLine(canvas,caption,glue.dialogue,57,rowY,nameWidth-10,24,0,
                                canMove?menuColor(52,rowY,nameWidth,24,true):2));
                float raceX=setup.useMapSettings?172:setup.teamGame?178:224;
                int raceWidth=setup.useMapSettings?76:setup.teamGame?78:90;
                redBorder(canvas,raceX,rowY,raceWidth,24,false);
                boolean canRace=actionable&&!nearby.resuming&&setup.controllers[slot]!=0
                        &&(host||slot==nearby.localSlot)&&setup.raceSelectable(slot);
                queueMenuButton(new RectF(raceX,rowY,raceX+raceWidth,rowY+24),()->{
                    try{nearby.changeRace(slot);}
                    catch(Exception ex){nearby.fail(ex.getMessage());}
                },canRace,
                        setup.controllers[slot]==0?"":setup.raceLabel(slot),
                        false,caption->uiLine(canvas,caption,glue.dialogue,raceX+5,rowY,raceWidth-10,24,0,
                                menuColor(raceX,rowY,raceWidth,24,canRace)));
                if(setup.useMapSettings){
                    drawMapTeam(canvas,setup.controllers[slot]==0?-1:setup.mapForces[slot],
                            256f,rowY,100,24);
                }else{
                    if(setup.teamGame)redButton(canvas,"Team "+setup.teams[slot],264,rowY,58,24,
                            ()->{try{nearby.setup.teams[slot]=nearby.setup.teams[slot]%8+1;nearby.settingsChanged();}
                            catch(Exception ex){nearby.fail(ex.getMessage());}},
                            actionable&&host&&!nearby.resuming&&setup.controllers[slot]!=0);
                    lobbyColorButton(canvas,setup,slot,setup.teamGame?330:322,rowY,
                            setup.teamGame?26:34,24,true,
                            actionable&&!nearby.resuming&&setup.controllers[slot]!=0
                                    &&(host||slot==nearby.localSlot));
                }
            }
            drawMatchOptionsButton113(canvas,setup,true,actionable);
            uiLine(canvas,customName.replace('\n',' '),glue.dialogue,410,80,190,24,1,2);
            drawMapDetailsThumbnail(canvas,441,108,128,128);
            uiLine(canvas,customWidth+" x "+customHeight+" · "+(nearbyExpansion?"Brood War":"StarCraft"),
                    glue.tiny,410,238,190,14,1,2);
            mapSettingButton(canvas,setup.mode(),410,255,190,20,()->changeLobbySetting(0),
                    actionable&&host&&!nearby.resuming&&!setup.useMapSettings);
            mapSettingButton(canvas,setup.useMapSettings?"Difficulty: Map Settings":
                            "Difficulty: "+setup.difficultyLabel112(),410,279,190,20,
                    ()->changeLobbySetting(1),actionable&&host&&!nearby.resuming&&!setup.useMapSettings);
            mapSettingButton(canvas,"Speed: "+MatchSetup.SPEEDS[setup.speed],410,303,190,20,
                    ()->changeLobbySetting(2),actionable&&host&&!nearby.resuming);
            body(canvas,movingSlot>=0?"Tap a destination slot to move "+nearby.names[movingSlot]+".":
                    setup.useMapSettings?"Map player slots and teams are preserved. Choose an open human slot.":
                            host?(setup.teamGame?"Tap names to move players; tap a team or color to change it."
                                    :"Tap players, open slots, races or colors to change them.")
                                    :"Tap your race or color to change it.",30,250,328,42);
            body(canvas,nearby==null?nearbyStatus:nearby.countdown>0?"Starting in "+nearby.countdown+"…":nearby.status,
                    30,290,328,34);
            ArrayList<String> entries=new ArrayList<>();
            if(nearby!=null)for(String message:nearby.chat)entries.addAll(glue.small.lines(message,324));
            canvas.save();
            canvas.clipRect(30,332,358,434);
            // Only the newest chat lines that fit the box are drawn.
            int lineHeight=Math.max(13,glue.small.height+2),visible=100/lineHeight;
            for(int i=Math.max(0,entries.size()-visible),row=0;i<entries.size();i++,row++)
                glue.small.draw(canvas,entries.get(i),32,333+row*lineHeight,0,0,2,0);
            canvas.restore();
            redBorder(canvas,30,455,277,18,chatEditing);
            String entered=chatDraft.isEmpty()?(chatEditing?"|":"Type a message…"):chatDraft+(chatEditing?"|":"");
            while(glue.small.measure(entered)>265&&entered.length()>1)entered=entered.substring(1);
            uiLine(canvas,entered,glue.small,35,455,267,18,0,chatEditing?4:2);
            add(new RectF(30,455,307,473),this::openChat,nearby!=null&&!nearby.closed);
            redButton(canvas,"Send",313,455,45,18,this::sendChat,nearby!=null&&!nearby.closed&&!chatDraft.trim().isEmpty());
            if(host){
                NativeArt.Widget start=glue.layout.get(7);
                boolean canStart=nearby!=null&&nearby.ready&&nearby.countdown==0&&!nearby.closed;
                if(start!=null)queueMenuButton(start.hit(),()->nearby.start(),canStart,
                        MenuLabels.forWidget(glue.name,7,start,"Start Game"),caption->
                                glue.labelCaption(canvas,7,caption,canStart));
            }else customLabel(canvas,7,"Waiting for host",glue.dialogue,1);
            glueButton(canvas,8,null,()->navigate(this::showNearby));
        }
    }

    private int lobbyColorArgb(int color){
        // Built once. These fixed ARGB values stay whenever the art cannot be read or is too
        // short.
        if(lobbyColors==null){
            lobbyColors=new int[]{-785404,-15972148,-13847404,-7847780,-488428,
                    -9424876,-3350320,-197576,-16220152,-197508,-1260368,-12556076};
            try{
                NativeArt.PCX minimap=art.pcx("game/tminimap.pcx",false,-1);
                byte[] palette=art.read("tileset/badlands.wpe");
                // Each palette entry is 4 bytes, so the largest index 255*4+2 = 1022 fits in the
                // 1024 bytes checked.
                if(minimap.pixels.length>=12&&palette.length>=1024)for(int i=0;i<12;i++){
                    int p=(minimap.pixels[i]&255)*4;
                    lobbyColors[i]=Color.rgb(palette[p]&255,palette[p+1]&255,palette[p+2]&255);
                }
            }catch(Exception ignored){}
        }
        // Out-of-range colors clamp to 0..11.
        return lobbyColors[Math.max(0,Math.min(11,color))];
    }

    private void drawColorSwatch(Canvas canvas,int color,float x,float y,int width,int height,
                                 boolean enabled,boolean open){
        boolean hot=enabled&&menuHot(x,y,width,height);
        paint.setColor(open?-1513516:hot?-2544860:-8946810);
        canvas.drawRoundRect(new RectF(x,y,x+width,y+height),4,4,paint);
        paint.setColor(lobbyColorArgb(color));
        canvas.drawRoundRect(new RectF(x+2,y+2,x+width-2,y+height-2),3,3,paint);
        // Disabled swatches get a translucent black overlay.
        if(!enabled){paint.setColor(0xa0000000);canvas.drawRoundRect(new RectF(x+2,y+2,x+width-2,y+height-2),3,3,paint);}
    }

    private void lobbyColorButton(Canvas canvas,MatchSetup setup,int slot,float x,float y,
                                  int width,int height,boolean room,boolean enabled){
        // With map settings the slot colors come from the map, so no swatch is drawn.
        if(setup.useMapSettings)return;
        queueMenuButton(new RectF(x,y,x+width,y+height),
                ()->openLobbyColors(setup,slot,x,y+height,room),enabled,"Player color",false,
                caption->drawColorSwatch(canvas,setup.colors[slot],x,y,width,height,enabled,false));
    }

    /**
     * The picker stays usable only while the setup now on screen is the very object it was opened
     * on (identity, not equality), the slot is in range and not closed, and, in a room, the match
     * is idle and the user is host or owns the slot.
     */
    private boolean lobbyColorEditable(){
        MatchSetup current=lobbyColorRoom?(nearby==null?null:nearby.setup):
                (multiplayerSetup?nearbySetup:customSetup);
        // When room is set and nearby is null, current is null, so the && chain stops before
        // nearby.closed is read.
        return current==lobbyColorSetup&&current!=null&&!current.useMapSettings&&
                lobbyColorSlot>=0&&lobbyColorSlot<current.starts&&
                current.controllers[lobbyColorSlot]!=0&&
                (!lobbyColorRoom||(!nearby.closed&&!nearby.playing&&!nearby.resuming&&
                        nearby.countdown==0&&(nearby.host||nearby.localSlot==lobbyColorSlot)));
    }

    private void openLobbyColors(MatchSetup current,int slot,float x,float y,boolean room){
        // Fields are set before the check because lobbyColorEditable reads them; on failure they
        // stay set but no modal opens.
        lobbyColorSetup=current;lobbyColorSlot=slot;lobbyColorRoom=room;
        if(!lobbyColorEditable())return;
        if(chatEditing)closeChat();
        // Dropping the queued hit areas stops buttons from the last frame firing underneath the
        // picker.
        cancelGesture();buttons.clear();menuCaptions.clear();
        // Keep the panel at least 8 px from the left edge and 172 px from the right edge, e.g. x =
        // 20 gives -44, clamped to 8.
        lobbyColorX=Math.max(8,Math.min(logicalWidth-172,x-64));
        // Open below the swatch if a 128 px panel ends by 472, otherwise above it; e.g. y = 400
        // gives 532 > 472, so it opens at 248.
        lobbyColorY=y+4+128<=472?y+4:Math.max(8,y-152);
        modal="lobby-colors";
    }

    private void closeLobbyColors(){
        cancelGesture();buttons.clear();menuCaptions.clear();modal="";
        lobbyColorSetup=null;lobbyColorSlot=-1;
    }

    private void selectLobbyColor(int color){
        if(!lobbyColorEditable()){closeLobbyColors();return;}
        // A taken color is ignored and the picker stays open.
        if(!lobbyColorSetup.colorAvailable(lobbyColorSlot,color))return;
        // Copy the picker state first, because closeLobbyColors resets lobbyColorSetup and
        // lobbyColorSlot.
        MatchSetup current=lobbyColorSetup;int slot=lobbyColorSlot;boolean room=lobbyColorRoom;
        closeLobbyColors();
        try{
            if(room)nearby.changeColor(slot,color);else current.setColor(slot,color);
        }catch(Exception ex){if(nearby!=null)nearby.fail(ex.getMessage());}
    }

}
