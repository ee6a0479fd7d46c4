package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private static final class Button {
        RectF rect; Runnable action, longAction; String page, modal; Consumer<Float> slider; int key;
        boolean graphicsSwitch, controlGroup, placementButton, enabled, vertical;
        Button(RectF rect, Runnable action, boolean enabled){this.rect=rect;this.action=action;this.enabled=enabled;}
    }
    private static final class StoryPage { NativeArt.PCX sourceBackground; String backgroundPath; Bitmap background; NativeArt.Font sourceFont, font; StoryLayout layout; boolean lower; int duration=5000; String text;
        RemasteredStory.Caption caption137; }
    private static final class MenuCaption {
        final Button button; final MenuHotkeys.Entry entry; final boolean highlight, navigation;
        final Consumer<String> draw;
        MenuCaption(Button button, MenuHotkeys.Entry entry, boolean highlight, boolean navigation, Consumer<String> draw){this.button=button;this.entry=entry;this.highlight=highlight;this.navigation=navigation;this.draw=draw;}
    }
    private final GamepadClick143 padClicks143;
    private final EudScroll102 eudPadScroll102;
    private final GamepadControls gamepad;
    private final HashMap<Integer,Integer> gamepadHeld;
    private final SpannableStringBuilder profileInput, chatInput;
    private final ArrayList<Button> buttons;
    private NativeArt art; private NativeHud hud; private Runnable pendingScreen;
    private volatile boolean chatEditing, profileEditing; private volatile int physicalWidth, physicalHeight;
    private String page, modal, hint, profileDraft, padDragPage, padDragModal;
    private boolean allowZoom, activeGame, placement; private float zoom; private int logicalWidth; private double clock, hintUntil;
    private int[] selectionMask113; private NativeHud selectionMaskHud113;
    private boolean padActive, padNativeDrag, padTouchDrag, padPrecision; private float padX, padY, padCameraX, padCameraY, padHatX, padHatY, padPointerX, padPointerY; private long padClickAt; private int padDevice, padGroup;

    /**
     * Held state is a bit mask per key, so several sources can hold one key; the key is released
     * only when all bits clear. Action 1 clicks on the held-state edge and action 15 toggles
     * precision. A fresh press of a direction or any other action ends click counting.
     */
    private void gamepadButton(int key,boolean down,int mask){ int action=gamepad.action(key); int old=gamepadHeld.containsKey(key)?gamepadHeld.get(key):0; boolean oldA=gamepadActionHeld(action); int now=down?old|mask:old&~mask; if(now==0)gamepadHeld.remove(key);else gamepadHeld.put(key,now); boolean newA=gamepadActionHeld(action); padPrecision=gamepadActionHeld(15); if(down&&old==0&&(gamepadDirection(key)||action!=1&&action!=15))padClicks143.reset(); if(gamepadDirection(key)||action==0||action==15)return; else if(action==1){ if(oldA!=newA)gamepadClick(newA); return; }
      // Everything below fires once per fresh press, not on repeats or releases.
      if(!down||old!=0||now==0)return; if(action==3)back(); else if(action==12){resetGamepadDrag();if(modal.startsWith("gamepad"))gamepadSettingsBack();else if(page.equals("game"))if(modal.isEmpty())openMenu();else modal="";}
      else if(activeGame&&page.equals("game")&&modal.isEmpty()&&pendingScreen==null){ if(action==2){if(hud!=null&&hud.minimap.contains(padX,padY))mini(padX,padY,true);else if(gamepadWorld(padX,padY)){NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);NativeBridge.command(1,1,3,(int)(padX/zoom),(int)(padY/zoom));NativeBridge.command(1,0,3,(int)(padX/zoom),(int)(padY/zoom));}}
          else if(action==4||action==5||action==6||action==7){int k=action==4?'a':action==5?'s':action==6?'h':'s',spell=NativeBridge.value(1,0); if(action!=7||(spell>=131&&spell<=133))NativeBridge.command(2,k,0,0,0);} else if(action==8||action==9){padGroup=GamepadControls.nextGroup(padGroup,action==9?1:-1);hint="Control group "+padGroup;hintUntil=clock+1800.0;} else if(action==10||action==11)controlGroup(padGroup,action==11); else if(action==13||action==14)if(!allowZoom)return;else{resetGamepadDrag();zoom=ZoomPolicy113.limit(allowZoom,zoom+(action==13?0.25f:-0.25f));resizeWorld();saveSettings();} }
  }

    /**
     * Logical rectangles become world units by dividing by zoom, rounding outward so edges stay
     * covered; at zoom 2 a rect from 10.5 to 21 becomes 5 to 11. Command 46 clears the mask, then
     * one 47 per rect rebuilds it. An unchanged mask is not resent unless forced. While a modal is
     * open the previous mask is kept.
     */
    private void syncSelectionOcclusion113(boolean force){ if(!activeGame||!page.equals("game")||hud==null){ selectionMask113=null; selectionMaskHud113=null; return; } if(!modal.isEmpty())return; List<RectF> rects=hud.selectionOcclusion113(logicalWidth); for(Button b:buttons)rects.add(b.rect); int[] next=new int[rects.size()*4]; int i=0; for(RectF r:rects){ next[i++]=(int)Math.floor(r.left/zoom); next[i++]=(int)Math.floor(r.top/zoom); next[i++]=(int)Math.ceil(r.right/zoom); next[i++]=(int)Math.ceil(r.bottom/zoom); } if(!force&&selectionMaskHud113==hud&&Arrays.equals(selectionMask113,next))return; selectionMask113=next; selectionMaskHud113=hud; NativeBridge.command(46,0,0,0,0); for(i=0;i<next.length;i+=4)NativeBridge.command(47,next[i],next[i+1],next[i+2],next[i+3]); }

    private boolean gamepadWorld(float x,float y){ if(!activeGame||!page.equals("game")||!modal.isEmpty()||hud==null||hud.blocksWorld113(x,y,logicalWidth))return false; if(hud.hit(x,y)!=null)return false; for(Button b:buttons)if(b.rect.contains(x,y))return false; return true; }

    private void gamepadClick(boolean down){ long time=SystemClock.uptimeMillis(); if(down){
        syncSelectionOcclusion113(true);
        if(pendingScreen!=null){
            padClicks143.reset();
            return;
        }
        // Page and modal are recorded so a release on a different screen cancels the drag instead
        // of completing it.
        padClickAt=time; padDragPage=page; padDragModal=modal; padNativeDrag=gamepadWorld(padX,padY); padTouchDrag=!padNativeDrag;
        if(padNativeDrag){
            // Click counting is passed false while placing or while the native cursor is a
            // targeting cursor.
            int count=padClicks143.press(time,padX,padY,!placement&&!DesktopControls.targetingCursor(NativeBridge.value(0,0)));
            NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);
            NativeBridge.command(33,1,1,count,0);
        } else { padClicks143.reset(); gamepadTouch(MotionEvent.ACTION_DOWN,time); }
    }
    else if(!padDragPage.equals(page)||!padDragModal.equals(modal)) resetGamepadDrag();
    else if(padNativeDrag){
        NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);
        NativeBridge.command(33,0,1,padClicks143.release(time,padX,padY),0);
        padTouchDrag=false; padNativeDrag=false;
    } else if(padTouchDrag){
        gamepadTouch(MotionEvent.ACTION_UP,time);
        padTouchDrag=false; padNativeDrag=false;
    } }

    /**
     * Maps the logical pointer to physical pixels, centred with letterboxing. With logical width
     * 640, scale 2 and physical width 1400, the offset is 60, so padX 100 lands at 260.
     */
    private void gamepadTouch(int action,long time){ float scale=physicalScale(); MotionEvent e=MotionEvent.obtain(padClickAt,time,action,padX*scale+(physicalWidth-logicalWidth*scale)/2f,padY*scale+(physicalHeight-480f*scale)/2f,0); try{touch(e);}finally{e.recycle();} }

    private void resetGamepadDrag(){
        padClicks143.reset();
        // Command 5 is sent only for a native drag in an active game; a touch drag is cancelled
        // through the gesture path instead.
        if(padNativeDrag&&activeGame)NativeBridge.command(5,0,0,0,0);
        if(padTouchDrag)cancelGesture(); padTouchDrag=false; padNativeDrag=false;
    }

    private void resetGamepad(){
        eudPadScroll102.reset();
        resetGamepadDrag();
        gamepadHeld.clear();
        padPrecision=false;
        padActive=false;
        // -1 means no device is bound, so the disconnect check is skipped.
        padDevice=-1;
        padHatX=padHatY=padCameraX=padCameraY=padPointerX=padPointerY=0f;
        parkWorldPointer137();
    }

    /**
     * With pointerSpeed 1 the pointer moves 360 px/s at full stick, or 90 px/s in precision mode.
     * One 16 ms frame moves it about 5.76 px.
     */
    private void advanceGamepad(double dt){
        if(!padActive||!gamepad.enabled){eudPadScroll102.reset();return;}
        // The bound controller was disconnected, so all held and drag state is dropped.
        if(padDevice>=0&&InputDevice.getDevice(padDevice)==null){resetGamepad();return;}
        if((padNativeDrag||padTouchDrag)&&(!padDragPage.equals(page)||!padDragModal.equals(modal)))resetGamepadDrag();
        // frame time in milliseconds, capped at 100 and turned into seconds
        dt=Math.max(0,Math.min(100,dt))/1000.0; float oldX=padX,oldY=padY; double speed=gamepad.pointerSpeed*360f*(padPrecision?.25:1.0); float nextX=GamepadControls.limit(padX+(float)(padPointerX*speed*dt),logicalWidth), nextY=GamepadControls.limit(padY+(float)(padPointerY*speed*dt),480f); padX=nextX; padY=nextY;
        padClicks143.move(padX,padY); updateHover(padX,padY,false); if(padTouchDrag&&(oldX!=padX||oldY!=padY))gamepadTouch(MotionEvent.ACTION_MOVE,SystemClock.uptimeMillis());
        // Stick, hat and d-pad add together, clamped to one unit, scrolling at most 220 px per
        // second.
        if(modal.equals("map-details")&&!padTouchDrag&&pendingScreen==null){float vertical=padCameraY+padHatY+(gamepadHeld.containsKey(20)?1:0)-(gamepadHeld.containsKey(19)?1:0);if(vertical!=0)scrollMapDetails((float)(Math.max(-1,Math.min(1,vertical))*220*dt));}
        // D-pad codes 19 to 22 count as full-axis camera input. Any camera motion ends click
        // counting.
        if(activeGame&&page.equals("game")&&modal.isEmpty()&&pendingScreen==null){float x=padCameraX+padHatX+(gamepadHeld.containsKey(22)?1:0)-(gamepadHeld.containsKey(21)?1:0),y=padCameraY+padHatY+(gamepadHeld.containsKey(20)?1:0)-(gamepadHeld.containsKey(19)?1:0); if(x!=0||y!=0)padClicks143.reset();
          // The pan is divided by zoom so screen speed stays the same at every zoom. The native
          // pointer follows only over the world; elsewhere it is parked.
          if(eudPadScroll102.pan(NativeBridge.value(51,0)!=0,dt*1000,x,y,zoom,gamepad.cameraSpeed))panCamera(eudPadScroll102.dx,eudPadScroll102.dy);else panCamera(Math.max(-1,Math.min(1,x))*480*gamepad.cameraSpeed*dt/zoom,Math.max(-1,Math.min(1,y))*480*gamepad.cameraSpeed*dt/zoom); if(padNativeDrag||gamepadWorld(padX,padY))NativeBridge.command(0,(int)(padX/zoom),(int)(padY/zoom),0,0);else parkWorldPointer137();}else eudPadScroll102.reset();
    }

    private void drawGamepadCursor(Canvas canvas){
        if(padActive&&gamepad.enabled)drawPointer(canvas,padX,padY,padNativeDrag||gamepadWorld(padX,padY));
    }

    private Bitmap padCursor; private Bitmap[] padArrows; private int[] padArrowX,padArrowY; private boolean padArrowChecked;
    /**
     * The native cursor bitmap is reused and reallocated only when its size changes. Sizes outside
     * 1 to 256 use the fallback.
     */
    private void drawPointer(Canvas canvas,float x,float y,boolean grip){ if(activeGame&&page.equals("game")&&modal.isEmpty()&&grip)try{ int size=NativeBridge.value(23,0); if(size>0&&size<=256){if(padCursor==null||padCursor.getWidth()!=size){if(padCursor!=null)padCursor.recycle();padCursor=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);}if(NativeBridge.cursor(padCursor)){float half=size/2f;canvas.drawBitmap(padCursor,x-half,y-half,NativeArt.PIXELS);return;}}}catch(Exception ignored){}
      // fall back to the arrow cursor from the game data, tinted with the badlands palette
      if(!padArrowChecked&&art!=null){ padArrowChecked=true; try{byte[] grp=art.read("cursor/arrow.grp"),wpe=art.read("tileset/badlands.wpe"); if(grp!=null&&grp.length>=6&&wpe!=null&&wpe.length>=1024){int n=Math.min(64,NativeArt.u16(grp,0)),w=NativeArt.u16(grp,2),h=NativeArt.u16(grp,4);if(n>0&&grp.length>=6+n*8){int[] pal=new int[256];for(int i=0;i<256;i++)pal[i]=Color.rgb(wpe[i*4]&255,wpe[i*4+1]&255,wpe[i*4+2]&255);padArrows=new Bitmap[n];padArrowX=new int[n];padArrowY=new int[n];for(int i=0;i<n;i++){padArrows[i]=NativeArt.grp(grp,i,pal,false,false);padArrowX[i]=(grp[6+i*8]&255)-w/2;padArrowY[i]=(grp[7+i*8]&255)-h/2;}}}}catch(Exception ignored){} }
      // Arrow frames advance every 100 ms of clock.
      if(padArrows!=null&&padArrows.length>0){ int f=(int)(clock/100)%padArrows.length; if(padArrows[f]!=null){canvas.drawBitmap(padArrows[f],x+padArrowX[f],y+padArrowY[f],NativeArt.PIXELS);return;}}
      // Last resort when neither the native cursor nor the arrow art is available.
      Path p=new Path();p.moveTo(x,y);p.lineTo(x+1,y+18);p.lineTo(x+6,y+13);p.lineTo(x+13,y+13);p.close();Paint pen=new Paint(Paint.ANTI_ALIAS_FLAG);pen.setColor(Color.BLACK);pen.setStyle(Paint.Style.STROKE);pen.setStrokeWidth(3);canvas.drawPath(p,pen);pen.setStyle(Paint.Style.FILL);pen.setColor(0xff8fdb55);canvas.drawPath(p,pen); }

    /**
     * Back is caught before the IME so it closes chat; the down event is consumed too, and the
     * close runs on release.
     */
    @Override public boolean onKeyPreIme(int code,KeyEvent e){ if(chatEditing&&code==4){ if(e.getAction()==KeyEvent.ACTION_UP)enqueue(this::closeChat); return true; } return super.onKeyPreIme(code,e); }

    @Override public boolean onKeyDown(int code,KeyEvent e){
      // Codes are Enter 66, Back 4, Escape 111 and Delete 67. Names are capped at 24 characters
      // and control characters pass through unhandled. The draft is copied to a string before it
      // is enqueued.
      if(profileEditing){ if(code==66){enqueue(this::confirmProfileDialog);return true;} if(code==4||code==111){enqueue(this::cancelProfileDialog);return true;} if(code==67){if(profileInput.length()>0)profileInput.delete(profileInput.length()-1,profileInput.length());} else {int u=e.getUnicodeChar(); if(u<32||profileInput.length()>=24)return super.onKeyDown(code,e); profileInput.append(Character.toString((char)u));} String draft=profileInput.toString(); enqueue(()->profileDraft=draft); return true; }
      // Chat is capped at 180 characters. Keys not consumed here fall through to Back and desktop
      // handling.
      if(chatEditing){ if(code==66){enqueue(this::sendChat);return true;} if(code==4||code==111){enqueue(this::closeChat);return true;} if(code==67){if(chatInput.length()>0)chatInput.delete(chatInput.length()-1,chatInput.length());publishChatInput();return true;} int u=e.getUnicodeChar(); if(u>=32&&chatInput.length()<180){chatInput.append(Character.toString((char)u));publishChatInput();return true;} }
      if(code==4){back();return true;}
      if(handleDesktopKey(e))return true;
      return super.onKeyDown(code,e); }

    /**
     * Android d-pad key codes: up 19, down 20, left 21, right 22.
     */
    private static boolean gamepadDirection(int code){ return code==21||code==22||code==19||code==20; }

    /**
     * D-pad up and down, page up and down (92, 93), and move home and end (122, 123).
     */
    private static boolean mapDetailsScrollKey(int code){ return code==19||code==20||code==92||code==93||code==122||code==123; }

    boolean graphicsChangesAllowed133(){ return true; }

}
