/*
 * Builds a 300x300 offscreen bitmap in the constructor by drawing a decoded drawable into it, then
 * cutting a transparent circle into it with a CLEAR transfer mode. onDraw clears a larger circle
 * on a second 300x300 offscreen bitmap through a DST_IN paint. It then draws only the first bitmap
 * to the screen, at the view's top-left corner.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

public class DrawingTest extends View {

	Canvas modifyCanvas;
	Paint basePaint;
	Paint maskPaint;
	Bitmap baseBM;
	Bitmap pic;
	RectF rect = new RectF();
	RectF imageRect = new RectF();
	PorterDuffXfermode dudeDuff;	//The CLEAR transfer mode
	Bitmap overlayDefault;
	Bitmap overlay_mutable;
	Canvas c2;
	PorterDuffXfermode duff;
	Paint pTouch;
	Bitmap bgr;
	PorterDuffXfermode srcDuff;
	PorterDuffXfermode dstDuff;
	
	public DrawingTest(Context context) {
		super(context);
		
		pic = BitmapFactory.decodeResource(getResources(), R.drawable.temp_atoms);
		
		//copy the overlay image into a mutable bitmap
		duff = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
		overlayDefault = BitmapFactory.decodeResource(getResources(), R.drawable.temp_atoms);
		// The decoded drawable is drawn at the origin of this fixed 300x300 bitmap, so any part
		// beyond 300 pixels in either direction is clipped.
		overlay_mutable = Bitmap.createBitmap(300,300,Bitmap.Config.ARGB_8888);
	    c2 = new Canvas();
	    c2.setBitmap(overlay_mutable);
	    c2.drawBitmap(overlayDefault, 0, 0, null);
	    
	    pTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // DST_IN keeps the destination scaled by the source alpha, and this paint's alpha is 0, so
	    // wherever pTouch draws, the destination pixels become fully transparent.
	    pTouch.setXfermode(duff);
	    pTouch.setAlpha(0);
	    pTouch.setColor(0x00000000);
	    
	    dstDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	    srcDuff = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	     
	    basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    basePaint.setColor(getResources().getColor(R.color.progress_teal));
		basePaint.setStyle(Paint.Style.FILL);
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(getResources().getColor(R.color.cream));
		maskPaint.setStyle(Paint.Style.FILL);
		
		dudeDuff = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
  		
		modifyCanvas = new Canvas();
	    baseBM = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
	    modifyCanvas.setBitmap(baseBM);
	    rect.set(0, 0, 300, 300);
	    
	 
		basePaint.setXfermode(dudeDuff);
		
		// The image has to be drawn before the circle, because the CLEAR circle can only remove
		// pixels that are already in baseBM.
		modifyCanvas.drawBitmap(pic, 0, 0, null);
		
		//cut a hole into the base bitmap using CLEAR mode
		maskPaint.setXfermode(dudeDuff);
		maskPaint.setAlpha(50);
		// The circle is centred at (100,100) with radius 50, so it covers roughly x and y 50 to
		// 150; CLEAR writes zero colour and alpha there whatever the paint's alpha.
		modifyCanvas.drawCircle(100, 100, 50, maskPaint);

		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		//clear a circle in the overlay bitmap
		int x2 = 100;
		int y2 = 100;
		
		
		
		// Each call clears the same radius-80 circle on overlay_mutable, so repeated draws leave
		// it unchanged after the first.
		c2.drawCircle(x2, y2, 80, pTouch);
		canvas.drawBitmap(baseBM, 0, 0, null);
		super.onDraw(canvas);

	}
}
