package org.welvitec.androidtest;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import org.json.JSONObject;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final String[] tips;
    private NativeHud hud;
    private NativeCampaign campaign;
    private int rendererMode;
    private String preparedHd2Directory = "";
    private boolean enhancedEffects = true;
    private boolean largeGroupIcons;
    private boolean showGraphicsSwitch;
    private double accumulator;
    private double speed;
    private JSONObject currentMission;
    private File playingReplay;
    private double displayFps;
    private double frameMs;
    private double drawMs;
    private boolean networkStats;
    private String page;
    private String modal;
    private boolean smoothGraphics;
    private boolean wide;
    private boolean overCamera;
    private boolean allowZoom;
    private float zoom;
    private boolean nearbyDefenders;
    private boolean startupTips;
    private int tipIndex;
    private RoomMatch nearby;
    private volatile boolean multiplayerGame;
    private int fps;
    private int logicalWidth;
    private int resourcePercent;
    private int commandPercent;
    private int groupPercent;
    private int descriptionPercent;
    private int touchPercent;
    private boolean replayGame;
    private boolean instant;
    private boolean orderLines;
    private int lastOutcome;

    /**
     * Draws the in-game modal panel and returns true when it handled the modal. It returns false
     * outside the game page, before the HUD exists, or for a modal it does not handle. Control
     * guides take precedence over every modal.
     */
    private boolean drawClassicMenu(Canvas canvas) {
        if (!page.equals("game") || hud == null) return false;
        if (drawControlGuides136(canvas)) return true;
        if (modal.equals("tips") || modal.equals("objectives")) {
            float left=(logicalWidth-392)/2f;
            panel(canvas,left,32,392,256);
            hud.menuLarge.draw(canvas,modal.equals("tips")?"StarCraft Tips":"Mission Objectives",left+6,41,380,1,2,0);
            canvas.save();
            // Clips the body text so long tips or objectives stop above the toggle and buttons at
            // y 224.
            canvas.clipRect(left+6,66,left+386,222);
            // With no campaign, the objectives text is empty.
            String detail=modal.equals("tips")?tipText():campaign==null?"":campaign.objectives;
            hud.menuLarge.draw(canvas,detail,left+6,66,380,0,2,22);
            canvas.restore();
            if (modal.equals("tips")) {
                toggle(canvas,"Show Tips at Startup",prefs.getBoolean("show-tips",true),left+20,224,
                    ()->prefs.edit().putBoolean("show-tips",!prefs.getBoolean("show-tips",true)).apply());
                // A tips dialog opened at startup closes straight back to the game. One opened
                // from the menu returns to the menu. Either way the startup flag is cleared.
                menuButton(canvas,"OK",left+20,248,104,28,()->{modal=startupTips?"":"menu";startupTips=false;},true);
                menuActionButton(canvas,"Previous Tip",left+140,248,104,28,
                    ()->tipIndex=(tipIndex+tips.length-1)%tips.length,tips.length>0);
                menuActionButton(canvas,"Next Tip",left+260,248,104,28,
                    ()->tipIndex=(tipIndex+1)%tips.length,tips.length>0);
            } else menuButton(canvas,"Previous (Esc)",left+80,248,224,28,this::modalBack,true);
            return true;
        }
        boolean large = Arrays.asList("sound","speed","video","ui-sizes","network","misc","testing","controls",
            "control-select","control-timing","control-camera","control-orders","objectives").contains(modal);
        if (!large && !Arrays.asList("menu","options","end","quit","restart","exit","outcome").contains(modal)) return false;
        // Centers the panel. With logicalWidth 640 a large panel starts at 136, and a small one at
        // (640-264)/2-4 = 184.
        float left=(logicalWidth-(large?368:264))/2f - (large?0:4);
        // The video panel is 472 tall, so it starts near the top instead of at 32.
        float top=modal.equals("video")?4:32;
        if (modal.equals("outcome")) {
            float left2=(logicalWidth-288)/2f;
            panel(canvas,left2,144,288,128); text(canvas,MatchOutcome.message(lastOutcome),left2+12,152,264,1,2);
            menuButton(canvas,MatchOutcome.label(lastOutcome),left2+32,202,224,28,this::showResults,true); return true;
        }
        panel(canvas,left,top,large?368:264,modal.equals("video")?472:large?330:288);
        // Specific control pages are matched before the generic "control" prefix. Any unlisted
        // modal, such as end, quit or exit, falls through to "End Mission".
        text(canvas,modal.equals("menu")?"Game Menu":modal.equals("options")?"Game Options":
            modal.equals("sound")?"Sound & Music":modal.equals("speed")?"Game Speed":modal.equals("ui-sizes")?"Interface Sizes":modal.equals("network")?"Network Diagnostics":modal.equals("video")?"Video Options":
            modal.equals("misc")?"Miscellaneous":modal.equals("testing")?"Cheats":modal.equals("control-select")?"Selection Settings":modal.equals("control-timing")?"Timing & accuracy":modal.equals("control-camera")?"Camera Settings":modal.equals("control-orders")?"Command Settings":modal.startsWith("control")?"Controls":modal.equals("objectives")?"Mission Objectives":
            modal.equals("restart")?"Restart Mission":"End Mission",left,top+8,large?368:264,1,2);
        if (modal.equals("menu") && replayGame) {
            Runnable close = ()->modal="";
            menuButton(canvas,"Resume Replay",left+20,top+48,224,28,close,true);
            menuButton(canvas,"Restart",left+20,top+90,224,28,()->startReplay(playingReplay),true);
            menuButton(canvas,"Game Options",left+20,top+132,224,28,()->modal="options",true);
            menuButton(canvas,"Exit Replay",left+20,top+216,224,28,this::showReplays,true);
        }
        else if (modal.equals("menu")) {
            // Saving needs no match outcome yet, and either a non-multiplayer game or hosting a
            // nearby match that is still open. Loading has the same rule without the outcome
            // check.
            originalMenuButton(canvas,"gamemenu",1,null,left,top,()->openSaves(true),lastOutcome==0&&(!multiplayerGame||nearby!=null&&nearby.host&&!nearby.closed));
            originalMenuButton(canvas,"gamemenu",2,null,left,top,()->openSaves(false),!multiplayerGame||nearby!=null&&nearby.host&&!nearby.closed);
            originalMenuButton(canvas,"gamemenu",3,null,left,top,()->modal="options",true);
            originalMenuButton(canvas,"gamemenu",4,null,left,top,()->{startupTips=false;modal="tips";},true);
            if(campaign!=null)originalMenuButton(canvas,"gamemenu",5,null,left,top,()->modal="objectives",true);
            originalMenuButton(canvas,"gamemenu",6,null,left,top,()->modal="end",true);
            originalMenuButton(canvas,"gamemenu",65533,null,left,top,()->modal="",true);
        } else if (modal.equals("options")) {
            // Game speed cannot be changed during a nearby match or a replay.
            originalMenuButton(canvas,"options",1,null,left,top,()->modal="speed",nearby==null&&!replayGame);
            originalMenuButton(canvas,"options",2,null,left,top,()->modal="sound",true);
            originalMenuButton(canvas,"options",3,null,left,top,()->modal="video",true);
            originalMenuButton(canvas,"options",4,"Controls",left,top,()->modal="controls",true);
            String utility=nearby==null?"Miscellaneous":"Network";
            // The target page is chosen when clicked, so it follows the nearby match state at that
            // moment.
            menuButton(canvas,utility,left+20,top+172,224,28,()->modal=nearby==null?"misc":"network",!replayGame);
            hud.menuSmall.draw(canvas,"Sound, speed and display preferences",left+20,top+215,224,1,2,0);
        } else if (modal.equals("end")) {
            // Restart is only offered when a mission was loaded.
            originalMenuButton(canvas,"abrtmenu",1,null,left,top,()->modal="restart",currentMission!=null);
            originalMenuButton(canvas,"abrtmenu",2,null,left,top,()->modal="quit",true);
            originalMenuButton(canvas,"abrtmenu",3,null,left,top,()->modal="exit",true);
        } else if (modal.equals("sound")) drawSoundSettings(canvas,left,top);
        else if (modal.equals("speed")) drawSpeedOptions136(canvas,left,top);
        else if (modal.equals("video")) {
            hud.menuSmall.draw(canvas,"Renderer",left+26,top+38,92,0,2,0);
            radio(canvas,"CPU",rendererMode==0,left+130,top+38,92,()->setRendererMode(0));
            radio(canvas,"GPU",rendererMode==1,left+242,top+38,92,()->setRendererMode(1));
            // The XOR flips the field and sends the new value in the same step.
            toggle(canvas,"Show order & rally lines",orderLines,left+26,top+70,()->{NativeBridge.command(19,(orderLines^=true)?1:0,0,0,0);saveSettings();});
            hud.menuSmall.draw(canvas,"Widescreen",left+26,top+100,320,0,2,0);
            radio(canvas,"Off",!wide,left+26,top+118,62,()->setWideMode(0));
            radio(canvas,"On",wide&&!overCamera,left+98,top+118,62,()->setWideMode(1));
            radio(canvas,"+ over camera area",wide&&overCamera,left+170,top+118,176,()->setWideMode(2));
            toggle(canvas,"Allow zooming",allowZoom,left+26,top+150,()->{zoom=ZoomPolicy113.limit(allowZoom^=true,zoom);resizeWorld();saveSettings();});
            option(canvas,"View zoom: "+Math.round(zoom*100)+"%",left+26,top+181,320,()->{if(allowZoom){zoom=ZoomPolicy113.next(zoom);resizeWorld();saveSettings();}});
            // Cycles 30, 60, 90, 120, then back to 30. Any other stored value also goes to 30.
            option(canvas,"Frame rate: "+fps,left+26,top+212,320,()->{fps=fps==30?60:fps==60?90:fps==90?120:30;saveSettings();});
            toggle(canvas,"Smooth graphics (game + UI)",smoothGraphics,left+26,top+244,()->{NativeArt.setSmoothGraphics(smoothGraphics^=true);saveSettings();});
            // The condition is checked again inside the click action, because that action runs
            // after drawing.
            if(!preparedHd2Directory.isEmpty()&&NativeBridge.value(41,0)==0)
                toggle(canvas,"Show SD/HD switch",showGraphicsSwitch,left+26,top+274,()->{
                    if(!preparedHd2Directory.isEmpty()&&NativeBridge.value(41,0)==0){
                        showGraphicsSwitch^=true;saveSettings();}});
            toggle(canvas,"Enhanced lighting & effects",enhancedEffects,left+26,top+304,()->{NativeBridge.setRemasteredEffects(enhancedEffects^=true);saveSettings();});
            toggle(canvas,"Large unit group icons",largeGroupIcons,left+26,top+334,()->{largeGroupIcons^=true;saveSettings();});
            navigationOption(canvas,"Interface sizes",left+26,top+366,320,()->modal="ui-sizes");
        } else if (modal.equals("network")) {
            toggle(canvas,"Show network overlay",networkStats,left+26,top+48,()->{networkStats^=true;saveSettings();});
            // With no nearby match the input buffer shows 168 ms. Otherwise it shows four frames,
            // so a 42 ms frame gives 168 ms.
            String detail = (nearby==null?"No active match":nearby.summary())
                + String.format(Locale.ROOT,"\nDisplay: %.1f FPS\nDrawing: %.2f ms/frame\nTotal frame work: %.2f ms/frame",displayFps,drawMs,frameMs)
                + "\nInput buffer: " + (nearby==null?168L:nearby.frameMs()*4L)
                + " ms.\nWait: blocked on other devices.\nValues retain the last active sample.";
            body(canvas,detail,left+26,top+88,320,142);
            navigationOption(canvas,"View / copy diagnostics",left+26,top+240,320,()->activity.runOnUiThread(activity::requestDiagnostics));
        } else if(modal.equals("ui-sizes")){
            option(canvas,"Resources: "+resourcePercent+"%",left+26,top+44,320,
                ()->{resourcePercent=resourcePercent>=150?100:resourcePercent+25; saveSettings();});
            option(canvas,"Command buttons: "+commandPercent+"%",left+26,top+80,320,
                ()->{commandPercent=commandPercent>=120?100:commandPercent+10; saveSettings();});
            option(canvas,"Control groups: "+groupPercent+"%",left+26,top+116,320,
                ()->{groupPercent=groupPercent>=150?75:Math.min(150,groupPercent+25); saveSettings();});
            option(canvas,"Descriptions & messages: "+descriptionPercent+"%",left+26,top+152,320,
                ()->{descriptionPercent=descriptionPercent>=150?100:descriptionPercent+25; saveSettings();});
            option(canvas,"Selection & move buttons: "+touchPercent+"%",left+26,top+188,320,
                ()->{touchPercent=touchPercent>=150?100:touchPercent+25; saveSettings();});
            option(canvas,"Reset interface sizes",left+26,top+224,320,
                ()->{resourcePercent=commandPercent=groupPercent=descriptionPercent=touchPercent=100; saveSettings();});
        } else if (modal.equals("misc")) {
            toggle(canvas,"Nearby enemies defend their base",nearbyDefenders,left+22,top+52,
                ()->{nearbyDefenders^=true;syncControls();saveSettings();});
            body(canvas,"When enabled, attacked bases call nearby idle combat units to help.\n\nScripted mission attacks still run.",left+22,top+93,324,100);
            navigationOption(canvas,"Cheats",left+22,top+207,324,()->modal="testing");
        } else if (modal.equals("testing")) {
            option(canvas,"+10,000 minerals and gas",left+26,top+46,320,()->NativeBridge.command(9,0,0,0,0));
            toggle(canvas,"Instant production",instant,left+26,top+84,()->NativeBridge.command(10,(instant^=true)?1:0,0,0,0));
            option(canvas,"Reveal map",left+26,top+116,320,()->NativeBridge.command(11,0,0,0,0));
            navigationOption(canvas,"Force victory (end match)",left+26,top+158,320,()->{NativeBridge.command(13,1,0,0,0);modal="";});
            // These toggles read their state from the native side on every draw rather than from a
            // field.
            toggle(canvas,"Invincibility",NativeBridge.value(22,0)!=0,left+26,top+200,()->NativeBridge.command(29,NativeBridge.value(22,0)==0?1:0,0,0,0));
            toggle(canvas,"Unlimited supply (200)",NativeBridge.value(24,0)!=0,left+26,top+238,()->NativeBridge.command(30,NativeBridge.value(24,0)==0?1:0,0,0,0));
        } else if(modal.equals("controls")||modal.startsWith("control-")) drawControls(canvas,left,top);
        else if(modal.equals("objectives")){if(campaign!=null)body(canvas,campaign.objectives,left+26,top+47,320,232);}
        else{String kind=modal;body(canvas,"Current progress will be lost.\nContinue?",left+20,top+55,224,95);
            // The confirm action uses the modal captured when the panel was drawn. Restart reloads
            // the mission, exit closes the nearby match before exiting, and quit returns to the
            // main screen.
            menuButton(canvas,"Confirm",left+20,top+180,224,28,()->{if(kind.equals("restart"))loadMission(currentMission);else if(kind.equals("exit")){closeNearby();activity.runOnUiThread(activity::requestExit);}else showMain();},true);
            // Returns early so confirmation dialogs get no Previous button.
            menuButton(canvas,"Cancel",left+20,top+220,224,28,()->modal="end",true); return true;}
        // The button's y position follows each panel's height: 438 for video, 290 for large panels
        // and 252 for small ones.
        if(!modal.equals("menu"))menuButton(canvas,"Previous",left+(large?72:20),top+(modal.equals("video")?438:large?290:252),224,28,this::modalBack,true);
        return true;
    }
    /**
     * Lays out eleven speed radios in two columns. Each pick stores its value and resets the
     * accumulator, so time accumulated at the old speed is not carried over.
     */
    private void drawSpeedOptions136(Canvas canvas,float left,float top){
        // From the 42 entry labelled 1x, each faster step halves the value: 21, 10.5, 5.25, 2.625.
        double[] frames={167,111,83,67,56,48,42,21,10.5,5.25,2.625};
        String[] names={"Slowest","Slower","Slow","Normal","Fast","Faster","Fastest (1x)","2x Fastest","4x Fastest","8x Fastest","16x Fastest"};
        for(int index=0;index<11;index++){
            double value=frames[index];
            // index%2 picks the column and index/2 picks the row, so index 7 lands at x+165,
            // y+150. Selection uses exact double equality, so a saved speed missing from this
            // table shows no radio selected.
            radio(canvas,names[index],speed==value,left+22+index%2*165,top+48+index/2*34,158,
                ()->{speed=value;accumulator=0;saveSettings();});
        }
        hud.menuSmall.draw(canvas,"Actual speed depends on your device.",left+24,top+260,320,1,2,0);
    }
}
