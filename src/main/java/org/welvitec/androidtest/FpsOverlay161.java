/*
 * Draws the frame-rate label from its own FrameRateCounter161 as a translucent box at a fixed
 * logical size. The box is scaled to the canvas and centred horizontally near the top.
 */
package org.welvitec.androidtest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

final class FpsOverlay161 {
    static final String KEY="fps-overlay161";
    static final float WIDTH=80, HEIGHT=18;

    final FrameRateCounter161 counter=new FrameRateCounter161();
    private final Paint background=new Paint(), text=new Paint(Paint.ANTI_ALIAS_FLAG);

    FpsOverlay161() {
        background.setColor(0x9800_0000);
        text.setColor(0xffec_f3e9);
        text.setTextSize(11);
        text.setTypeface(Typeface.MONOSPACE);
    }

    void drawAtTopCenter(Canvas canvas,int stretch160Width) {
        // The scale is the smaller of the width ratio and the height ratio against a height of
        // 480. For example, a 1920x1080 canvas with width 640 gives min(3, 2.25) = 2.25, and the
        // box then lands at (1920/2.25-80)/2*2.25 = 870, which centres it.
        float scaleX=(float)canvas.getWidth()/Math.max(1,stretch160Width), scale=Math.min(scaleX,canvas.getHeight()/480f);
        if (scale<=0) return;
        int save=canvas.save();
        canvas.translate(left(canvas.getWidth()/scale)*scale,8*scale);
        canvas.scale(scale,scale);
        draw(canvas,0,0);
        // Restoring to the saved count undoes the translate and scale, so later drawing on the
        // canvas is unaffected.
        canvas.restoreToCount(save);
    }

    void draw(Canvas canvas,float left,float top) {
        canvas.drawRect(left,top,left+WIDTH,top+HEIGHT,background);
        canvas.drawText(counter.label(),left+5,top+13f,text);
    }

    static float left(float width) { return (width-WIDTH)/2f; }
}
