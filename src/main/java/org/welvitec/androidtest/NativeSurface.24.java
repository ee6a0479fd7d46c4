package org.welvitec.androidtest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Draws the UI and routes touch input. The gesture string holds the touch in progress: "" for
 * none, or "tap", "pan", "box", "aim", "place", "pinch", "button", "brief", "mini", "command" or
 * "list".
 */
final class NativeSurface extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
	private static final class Button {
		RectF rect; Runnable action; Runnable longAction; boolean enabled, controlGroup, vertical;
		boolean placementButton;
		boolean graphicsSwitch;
		Consumer<Float> slider;
		int key; String modal, page;
		Button(RectF rect, Runnable action, boolean enabled){this.rect=rect;this.action=action;this.enabled=enabled;}
	}
	private NativeGlue glue;
	private NativeHud hud;private final ControlSettings controls; private final DesktopSettings desktopSettings;private final CameraPan cameraPan;private final EudScroll102 eudDesktopScroll102,eudTouchScroll102,eudPadScroll102;
	private final CommandHover commandHover;
	private String page, modal, gesture, hint;private int hoverButton;private final ArrayList<String> profiles;private String scrollingList;
	private int hintSupplyRace;
	private double clock, hintUntil, briefManualUntil; private float missionOffset, mapDetailsOffset, mapOffset, profileOffset, listVelocity, listStart, zoom, pinchDistance, pinchZoom, briefScroll, briefManual;
	private boolean allowZoom, placement, targeting, interruptedPlacement136;
	private long listMoveTime;
	private Runnable pendingScreen; private Bitmap world; private int logicalWidth;
	private final RectF missionViewport, profileViewport, mapViewport; private final ArrayList<Button> buttons;
	private void setListOffset(float value){
		if(scrollingList.equals("map-details"))mapDetailsOffset=MapDetailsLayout.clampOffset(value, mapDetailsMaxOffset());
		else if(scrollingList.equals("missions"))missionOffset=Math.max(0,Math.min(missionMaxOffset(),value));
		else if(scrollingList.equals("maps"))mapOffset=Math.max(0,Math.min(mapMaxOffset(),value));
		else if(scrollingList.equals("profiles"))profileOffset=Math.max(0,Math.min(Math.max(0,profiles.size()-9)*23,value));
	}
	private float currentListOffset(){
		return scrollingList.equals("map-details")?mapDetailsOffset:scrollingList.equals("missions")?missionOffset:scrollingList.equals("maps")?mapOffset:profileOffset;
	}
	/**
	 * Momentum runs only after the finger lifts. It stops below 0.012 units per ms.
	 */
	private void advanceLists(double elapsed){if(gesture.equals("list")||scrollingList.isEmpty()||Math.abs(listVelocity)<0.012f)return;
		// Momentum continues only while the screen that owns the list is still showing. Otherwise
		// velocity is dropped, so a stale fling cannot move a hidden list.
		if(!(scrollingList.equals("map-details")&&modal.equals("map-details")||scrollingList.equals("missions")&&modal.equals("missions")||scrollingList.equals("maps")&&page.equals("custom")&&modal.isEmpty()||scrollingList.equals("profiles")&&page.equals("registry")&&modal.isEmpty())){listVelocity=0;return;}
		// The offset moves by the integral of a velocity decaying as exp(-t/180), and the leftover
		// velocity keeps the decay. Example: over 16 ms ease is about 0.915, so the list moves
		// about 15.3 times the velocity. If clamping leaves the offset unchanged, the list is at
		// an edge and momentum stops.
		float before=currentListOffset();float ease=(float)Math.exp(-elapsed/180.0);setListOffset(before+listVelocity*180f*(1-ease));listVelocity=currentListOffset()==before?0:listVelocity*ease;}
	private int placeX, placeY;
	private boolean graphicsSwitchPreview, graphicsSwitchDragging;
	private RectF placementButtonRow;
	private void placeBuilding(){NativeBridge.command(0,placeX,placeY,0,0);NativeBridge.command(1,1,1,placeX,placeY);NativeBridge.command(1,0,1,placeX,placeY);}
	/**
	 * The row is two 104-wide buttons with a 6-unit gap, 214 wide and centred. The disabled
	 * full-row button is added first so a press in the gap hits it and does nothing. Each label is
	 * clipped to its own half.
	 */
	private void drawPlacementButtons(Canvas canvas){RectF row=new RectF(logicalWidth/2f-107f,268,logicalWidth/2f+107f,296);if(controls.placementButtonsFollow)row=PlacementButtons.position(logicalWidth,placeX*zoom,placeY*zoom,zoom);placementButtonRow=row;Paint paint=new Paint();paint.setColor(0xff040e26);canvas.drawRect(row,paint);add(row,()->{},false);buttons.get(buttons.size()-1).placementButton=true;canvas.save();canvas.clipRect(row.left,row.top,row.left+104,row.bottom);button(canvas,"Build",row.left,row.top,104,28,this::placeBuilding,true);canvas.restore();buttons.get(buttons.size()-1).placementButton=true;canvas.save();canvas.clipRect(row.left+104+6,row.top,row.right,row.bottom);button(canvas,"Cancel",row.left+104+6,row.top,104,28,()->{NativeBridge.command(2,27,41,0,0);placement=false;interruptedPlacement136=false;},true);canvas.restore();buttons.get(buttons.size()-1).placementButton=true;canvas.drawRect(row.left+104,row.top,row.left+104+6,row.bottom,paint);}
	private boolean placementButtonAt(float x, float y){return placement&&page.equals("game")&&modal.isEmpty()&&placementButtonRow!=null&&placementButtonRow.contains(x,y);}
	private float downX, downY, lastX, lastY; private long downAt; private boolean oneShotSelect;
	private Button pressed; private long lastTapAt; private float lastTapX, lastTapY;

	private void touch(MotionEvent event){
		int action=event.getActionMasked(); float x=lx(event.getX()),y=ly(event.getY());
		long now=event.getEventTime();
		if(action==MotionEvent.ACTION_DOWN)syncSelectionOcclusion113(true);
		if(eudMouseTouch105(event,x,y))return;
		// eudMouseTouch105 still sees events while a screen change is pending. Everything after it
		// does not.
		if(pendingScreen!=null)return;
		if(action==MotionEvent.ACTION_CANCEL){interruptInputNow136();if(glue!=null)glue.hot=-1;if(page.equals("results"))hoverButton=-1;return;}
		// This runs before the placement and world blocks, so a drag that becomes a box selection
		// still starts at the down point.
		if(action==MotionEvent.ACTION_MOVE&&gesture.equals("tap")&&Math.hypot(x-downX,y-downY)>10/physicalScale()&&(oneShotSelect||!targeting&&controls.dragGesture(now-downAt).equals("box"))){gesture="box";NativeBridge.command(0,(int)(downX/zoom),(int)(downY/zoom),0,0);NativeBridge.command(1,1,1,(int)(downX/zoom),(int)(downY/zoom));}
		if(blockPlacementTouch(action,x,y))return;
		if(blockWorldTouch113(action,x,y))return;
		// A second finger turns only world gestures into a pinch. All scrolling is reset and
		// placement is cancelled first.
		if(action==MotionEvent.ACTION_POINTER_DOWN&&event.getPointerCount()>1&&page.equals("game")&&modal.isEmpty()&&Arrays.asList("tap","pan","box","place","aim").contains(gesture)){cameraPan.reset();eudDesktopScroll102.reset();eudTouchScroll102.reset();eudPadScroll102.reset();gesture="pinch";oneShotSelect=false;pinchDistance=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));pinchZoom=zoom;lastX=lx((event.getX(0)+event.getX(1))/2);lastY=ly((event.getY(0)+event.getY(1))/2);NativeBridge.command(5,0,0,0,0);placement=false;return;}
		// Zoom scales with finger spread raised to pinchSpeed. Example: spread going from 200 to
		// 300 at speed 1 and zoom 1 gives 1.5 before the limit. The start spread is floored at 1
		// to avoid dividing by zero. Changes of 0.01 or less are ignored so resizeWorld is not
		// rerun on jitter.
		if(gesture.equals("pinch")){if(action==MotionEvent.ACTION_MOVE&&event.getPointerCount()>1){float distance=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));float midX=lx((event.getX(0)+event.getX(1))/2),midY=ly((event.getY(0)+event.getY(1))/2);panCamera((lastX-midX)*controls.panFactor()/zoom,(lastY-midY)*controls.panFactor()/zoom);lastX=midX;lastY=midY;float next=ZoomPolicy113.limit(allowZoom,(float)(pinchZoom*Math.pow(distance/Math.max(1,pinchDistance),controls.pinchSpeed)));if(allowZoom&&controls.pinchZoom&&Math.abs(next-zoom)>0.01){zoom=next;resizeWorld();}}if(action==MotionEvent.ACTION_UP){gesture="";saveSettings();}return;}
		// the world point is packed as y in the low 16 bits and x in the high bits
		if(action==MotionEvent.ACTION_DOWN){cameraPan.reset();eudDesktopScroll102.reset();eudTouchScroll102.reset();eudPadScroll102.reset();commandHover.cancel();lastX=downX=x;lastY=downY=y;downAt=now;scrollingList=modal.equals("map-details")&&new MapDetailsLayout(logicalWidth).description.contains(x,y)?"map-details":modal.equals("missions")&&missionViewport.contains(x,y)?"missions":modal.isEmpty()&&page.equals("custom")&&mapViewport.contains(x,y)?"maps":modal.isEmpty()&&page.equals("registry")&&profileViewport.contains(x,y)?"profiles":"";listVelocity=0;listStart=currentListOffset();listMoveTime=now;pressed=null;if((glue!=null||page.equals("results"))&&modal.isEmpty())updateHover(x,y,false);for(int i=buttons.size()-1;i>=0;i--)if(buttons.get(i).rect.contains(x,y)){pressed=buttons.get(i);break;}if(pressed!=null){if(pressed.graphicsSwitch){graphicsSwitchDragging=false;graphicsSwitchPreview=remasteredGraphics();}if(pressed.slider!=null)pressed.slider.accept(Math.max(0f,Math.min(1f,pressed.vertical?(y-pressed.rect.top)/pressed.rect.height():(x-pressed.rect.left)/pressed.rect.width())));gesture="button";return;}if(page.equals("briefing")&&modal.isEmpty()&&glue!=null){NativeArt.Widget view=glue.layout.get(65526);if(view!=null&&view.rect().contains(x,y)){gesture="brief";return;}}if(page.equals("game")&&modal.isEmpty()){if(hud.minimap.contains(x,y)){gesture="mini";mini(x,y,false);return;}NativeHud.Hit hit=hud.hit(x,y);if(hit!=null){commandHover.begin(hit,x,y,now);gesture="command";return;}if(!gamepadWorld(x,y)){gesture="";return;}if(NativeBridge.value(0,0)==2){gesture="place";aim(x,y);return;}targeting=!oneShotSelect&&NativeBridge.value(17,((int)(y/zoom)&0xffff)|((int)(x/zoom)<<16))==2;gesture="tap";}else gesture="list";}else if(action==MotionEvent.ACTION_MOVE){
		// Brief scrolling ignores movement within 6 units of the down point. Manual scrolling
		// holds for 2500 clock after each move.
		float distance=(float)Math.hypot(x-downX,y-downY);if(gesture.equals("brief")&&glue!=null){NativeArt.Widget view=glue.layout.get(65526);float limit=briefScrollLimit(view);if(distance>=6){briefScroll=briefManual=Math.max(0,Math.min(limit,briefScroll+lastY-y));briefManualUntil=clock+2500;}lastY=y;return;}
		// After a drag of more than 6 units, release picks the side under the finger. A plain tap
		// toggles.
		if(gesture.equals("button")&&pressed!=null&&pressed.graphicsSwitch){if(distance>6)graphicsSwitchDragging=true;graphicsSwitchPreview=x>=pressed.rect.centerX();return;}
		if(gesture.equals("button")&&pressed!=null&&pressed.slider!=null){pressed.slider.accept(Math.max(0f,Math.min(1f,pressed.vertical?(y-pressed.rect.top)/pressed.rect.height():(x-pressed.rect.left)/pressed.rect.width())));return;}
		// A control-group press cancels only when the finger leaves its rect. Other buttons cancel
		// past the touch slop. If the press began over a list, it becomes a list drag.
		if(gesture.equals("button")){if(pressed!=null&&(pressed.controlGroup?!pressed.rect.contains(x,y):distance>10/physicalScale())){pressed=null;if(!scrollingList.isEmpty())gesture="list";}if(!gesture.equals("list"))return;}
		if(gesture.equals("command")){commandHover.move(x,y,now,10/physicalScale());return;}
		if(gesture.equals("mini")){mini(x,y,false);return;}
		if(gesture.equals("place")){aim(x,y);return;}
		// The offset follows the finger from where the drag started. Velocity is units per ms over
		// at least 8 ms, clamped to ±0.75 and blended 70/30 with the previous value to smooth
		// jitter.
		if(gesture.equals("list")&&!scrollingList.isEmpty()){setListOffset(listStart+downY-y);listVelocity=listVelocity*0.3f+Math.max(-0.75f,Math.min(0.75f,(lastY-y)/Math.max(8,now-listMoveTime)))*0.7f;lastY=y;listMoveTime=now;return;}
		if(gesture.equals("tap")&&distance>10/physicalScale()){gesture=oneShotSelect?"box":targeting?"aim":controls.dragGesture(now-downAt);if(gesture.equals("box")){NativeBridge.command(0,(int)(downX/zoom),(int)(downY/zoom),0,0);NativeBridge.command(1,1,1,(int)(downX/zoom),(int)(downY/zoom));}}
		if(gesture.equals("box")||gesture.equals("aim"))NativeBridge.command(0,(int)(x/zoom),(int)(y/zoom),0,0);
		else if(gesture.equals("pan"))panCamera((lastX-x)*controls.panFactor()/zoom,(lastY-y)*controls.panFactor()/zoom);
		lastX=x;lastY=y;
		}else if(action==MotionEvent.ACTION_UP){String ended=gesture;gesture="";if(glue!=null)glue.hot=-1;if(page.equals("results"))hoverButton=-1;hoverButton=-1;if(ended.equals("list")){if(now-listMoveTime>80)listVelocity=0;return;}if(ended.equals("brief")){briefManualUntil=clock+2500;return;}
		// Placement buttons act only if the release is still inside the placement row. A hold of
		// 450 ms or more runs the long action when there is one.
		if(ended.equals("button")){Button button=pressed;pressed=null;if(button!=null&&button.placementButton&&!placementButtonAt(x,y))return;if(button!=null&&button.graphicsSwitch){if(button.rect.contains(x,y))switchGraphics(graphicsSwitchDragging?graphicsSwitchPreview:!remasteredGraphics());graphicsSwitchDragging=false;return;}if(button!=null&&button.slider!=null)return;if(button!=null&&button.enabled&&button.rect.contains(x,y)){if(!page.equals("story")&&!page.equals("movie"))sfx(page.equals("game")?"button":"mousedown2");if(button.longAction!=null&&now-downAt>=450)button.longAction.run();else button.action.run();}return;}
		if(ended.equals("command")){NativeHud.Hit hit=commandHover.release(hud.hits,x,y,now);if(hit==null||!hit.rect.contains(x,y))return;if(hit.centerUnit>0){centerPortrait(hit.centerUnit);return;}
		if(hit.terrainToggle){sfx("button");NativeBridge.command(8,NativeBridge.value(14,0)==0?1:0,0,0,0);return;}
		if(hit.unload>=0){NativeBridge.command(24,hit.unload,0,0,0);return;}
		// Escape sends 41 as its second argument, the same as the placement Cancel button.
		if(hit.more){hud.page++;return;}if(hit.help!=null){hint=hit.help;hintUntil=clock+3600;return;}if(hit.selectUnit>=0){NativeBridge.command(14,hit.selectUnit,0,0,0);return;}sfx("button");if(hit.cancel>=0)NativeBridge.command(7,hit.cancel,0,0,0);else if(hit.fields!=null){if(activateCardCommand105(hit))return;String[] fields=hit.fields;hud.gridHotkeys=desktopSettings.gridHotkeys;hint=fields[2].equals("0")?hud.hint(hit):"";hintSupplyRace=NativeHud.number(fields,15,hud.race);hintUntil=clock+2400;char key=fields[0].charAt(0);NativeBridge.command(2,key,key=='\u001b'?41:0,0,0);renderWorld132(world,0,clock);}return;}
		// A double tap needs the previous tap within doubleTapMs and within 20/physicalScale
		// units.
		if(ended.equals("place")){aim(x,y);if(!controls.confirmBuild)placeBuilding();return;}if(ended.equals("mini")){mini(x,y,controls.minimapOrders&&now-downAt>=controls.miniHoldMs);return;}if(ended.equals("box")){NativeBridge.command(0,(int)(x/zoom),(int)(y/zoom),0,0);NativeBridge.command(1,0,1,(int)(x/zoom),(int)(y/zoom));}else if(ended.equals("tap")||ended.equals("aim")){int sx=(int)(x/zoom),sy=(int)(y/zoom);boolean dbl=controls.doubleTap&&lastTapAt!=0&&now-lastTapAt<controls.doubleTapMs&&Math.hypot(x-lastTapX,y-lastTapY)<20/physicalScale();
		// The last argument is 1 for a one-shot select, or for a hold-select press held at least
		// holdMs while not targeting.
		NativeBridge.command(4,sx,sy,dbl?1:0,!oneShotSelect&&(!controls.holdSelect||targeting||now-downAt<controls.holdMs)?0:1);lastTapAt=now;lastTapX=x;lastTapY=y;}
		// oneShotSelect is used up by one box or tap selection.
		if(ended.equals("box")||ended.equals("tap"))oneShotSelect=false;parkWorldPointer137();}}
}
