/*
 * Draws a rounded horizontal bar filled to a percentage, with hatched end regions and labelled
 * markers, from values set through setValues. The constructor sizes the bar by screen density and
 * builds the paints, shapes and two offscreen bitmaps. onDraw composes each frame: the grey base
 * and clipped fill go into maskedItemBM, the end regions with erased diagonals go into linesBM,
 * and both are drawn over the stroke before createBar adds the markers. The colour name and values
 * are fields read by onDraw, createBar and the two phase-colour getters.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.view.View;

public class ProgressBarView extends View{
	private static final String TAG = ProgressBarView.class.getSimpleName();

	Bitmap bgPattern = null;
	/**
	 * x and y place the bar's top-left corner inside the view.
	 */
	int x = 10;
	int y = 25;
	int width = 600;
	int height = 50;
	int baseWidth;
	int lineHeight = 90;
	float mUnit;
	int padding = 10;
	
	String type = "";
	String color = "teal";
	/**
	 * Values are percentages of the bar width; a leftVal or rightVal of -1 hides that marker.
	 */
	int leftVal = 0;
	String leftStrVal = "0";
	int rightVal = 100;
	String rightStrVal = "100";
	int curVal = 0;
	
	private ShapeDrawable baseDrawable;
	private ShapeDrawable strokeDrawable;
	private ShapeDrawable shadeDrawable;
	Paint linePaint;
	Paint crossLinePaint;
	Paint colorPaint;
	PorterDuffXfermode duff;
	Canvas maskedItemCanvas;
	Bitmap maskedItemBM;
	Paint maskPaint;
	private ShapeDrawable maskDrawable;
	RectF rect;
	
	private ShapeDrawable leftLineMaskDrawable;
	private ShapeDrawable rightLineMaskDrawable;
	PorterDuffXfermode lineDuff;
	Canvas linesCanvas;
	Bitmap linesBM;
	
	public ProgressBarView(Context context, String type) {
		super(context);
		
		// grab the device DPI
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int dens 		= dm.densityDpi;
		int hTemp 		= 50;
		int lTemp 		= 90;
		
		this.type 		= type;
		// A "weight" bar starts blue and also gets a hatched left region and GOAL/START labels in
		// onDraw and createBar.
		if(this.type.equals("weight")) {
			color = "blue";
		}
		
		if(dens <= 120) {
			// low
		} else if(dens <= 160) {
			// med
		} else {
			// hi
		}
		// custom heights
		if(dens < 300) {
			// less than high
			hTemp = 35;
			lTemp = 70;
		}
		
		// Below 300 dpi the bar is 35 pixels tall and markers end at 70; otherwise 50 and 90.
		// lineHeight also sets how tall patternFill's diagonals are.
		height = hTemp;
		lineHeight = lTemp;
		
		// gradient shader factory, created but not applied
		new ShapeDrawable.ShaderFactory() {
		    @Override
		    public Shader resize(int width, int height) {
		    	int [] gradient = {0x33FF0000,0x00000000,0x00000000,0x11000000};
		    	float [] pos = {0.0f,0.04f,0.97f,1.0f};
		        LinearGradient linearGradient = new LinearGradient(0, 0, width, height,
		        		gradient, pos, Shader.TileMode.CLAMP);
		        return linearGradient;
		    }
		};
		
		// create base progress bar
		baseDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 20,20, 20,20, 20,20, 20,20 }, null, null));
		baseDrawable.getPaint().setColor(getResources().getColor(R.color.progress_light_grey));
		
		// create stroke for progress bar
		strokeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 20,20, 20,20, 20,20, 20,20 }, null, null));
		strokeDrawable.getPaint().setColor(getResources().getColor(R.color.progress_grey));
		strokeDrawable.getPaint().setStrokeWidth(5.0f);
		strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
		
		// create shade for progress bar
		shadeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 0,0, 0,0, 0,0, 0,0 }, null, null));
		shadeDrawable.getPaint().setColor(getResources().getColor(R.color.progress_green));
		
		// marker lines
		linePaint 	= new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setColor(getResources().getColor(R.color.progress_grey));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(3f);
		
		// cross mark for ends
		crossLinePaint 	= new Paint();
		crossLinePaint.setAntiAlias(true);
		crossLinePaint.setDither(true);
		crossLinePaint.setColor(getResources().getColor(R.color.progress_dark_grey));
		crossLinePaint.setStyle(Paint.Style.STROKE);
		crossLinePaint.setStrokeJoin(Paint.Join.ROUND);
		crossLinePaint.setStrokeWidth(12f);
		
		// text colour
		colorPaint 	= new Paint();
		colorPaint.setColor(getResources().getColor(R.color.progress_green));
		colorPaint.setStyle(Paint.Style.FILL);
		colorPaint.setAntiAlias(true);
		colorPaint.setTypeface(Typeface.DEFAULT_BOLD);
		colorPaint.setTextSize(30);
		
		// SRC_IN keeps the fill only where the base has already painted maskedItemBM, so the fill
		// takes the base's rounded outline.
		duff 			= new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		// Bitmaps 100 pixels tall hold the whole bar, whose bottom is at most y + height = 25 + 50
		// = 75.
		maskedItemCanvas = new Canvas();
		// 800 wide to start; onDraw makes it as wide as a wider view
		maskedItemBM 	= Bitmap.createBitmap(800,100, Bitmap.Config.ARGB_8888);
		maskedItemCanvas.setBitmap(maskedItemBM);
		
		maskPaint 		= new Paint();
		maskPaint.setColor(getResources().getColor(R.color.cream));
		maskPaint.setStyle(Paint.Style.FILL);
		
		maskDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 20,20, 20,20, 20,20, 20,20 }, null, null));
		maskDrawable.getPaint().setColor(getResources().getColor(R.color.cream));
		
		rect = new RectF();
		
		// masks for the cross lines pattern at ends of bar
		leftLineMaskDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 20,20, 0,0, 0,0, 20,20 }, null, null));
		// The left mask rounds only its left corners and the right mask only its right ones,
		// matching the ends of the base.
		leftLineMaskDrawable.getPaint().setColor(getResources().getColor(R.color.progress_dark_grey));
		
		rightLineMaskDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 0,0, 20,20, 20,20, 0,0 }, null, null));
		rightLineMaskDrawable.getPaint().setColor(getResources().getColor(R.color.progress_dark_grey));
		
		// CLEAR erases whatever the paint covers, so lines drawn with it cut gaps into the grey
		// end regions.
		lineDuff			= new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		linesCanvas			= new Canvas();
		// 800 wide to start; onDraw makes it as wide as a wider view
		linesBM 	= Bitmap.createBitmap(800,100, Bitmap.Config.ARGB_8888);
		linesCanvas.setBitmap(linesBM);
		
	}
	
	/**
	 * Only stores the values, including the colour name that picks the fill; they show at the next
	 * onDraw. A rightVal of -1 also drops the right hatched region.
	 */
	public void setValues(int currentVal, int leftVal, String leftStr,
			int rightVal, String rightStr, String col) {
		this.curVal 		= currentVal;
		this.leftVal 		= leftVal;
		this.leftStrVal 	= leftStr;
		this.rightVal 		= rightVal;
		this.rightStrVal 	= rightStr;
		this.color			= col;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// a view wider than the mask bitmaps gets wider ones, so the bar is drawn to its end
		if(getWidth() > maskedItemBM.getWidth()) {
			// The bitmaps only grow; a narrower view keeps the wider ones it already has.
			maskedItemBM = Bitmap.createBitmap(getWidth(), 100, Bitmap.Config.ARGB_8888);
			maskedItemCanvas.setBitmap(maskedItemBM);
			linesBM = Bitmap.createBitmap(getWidth(), 100, Bitmap.Config.ARGB_8888);
			linesCanvas.setBitmap(linesBM);
		}
		
		// need to add some padding for the base
		baseWidth 	= (getWidth()-padding-padding);
		// one percent of the base bar width
		mUnit 		= ((float)baseWidth/(float)100);
		
		// With mUnit 6, curVal 50 gives 10 + 300 = 310, the fill's right edge in view pixels.
		int uCurrentVal = (int)(x+(mUnit*curVal));
		// The fill edge includes the x offset but is capped at baseWidth, so with mUnit 6 any
		// curVal of 99 or more (10 + 594 = 604) is held at 600.
		if(uCurrentVal > baseWidth) { uCurrentVal = baseWidth; }
		
		// then draw the bar boundaries
		baseDrawable.getPaint().setXfermode(null);
		baseDrawable.setBounds(x, y, x + baseWidth, y + height);
		baseDrawable.draw(maskedItemCanvas);
		
		// draw stroke over the boundaries
		strokeDrawable.setBounds(x, y, x + baseWidth, y + height);
		// The stroke goes straight onto the view canvas, before the masked bitmap is drawn over
		// it.
		strokeDrawable.draw(canvas);
		
		shadeDrawable.getPaint().setXfermode(duff);
		// Each of the four named colours gets a vertical two-stop gradient over the bar height;
		// any other name gets the flat colour from getPhaseColor.
		if(color.equals("teal")) {
			shadeDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#FF80ddea"), Color.parseColor("#FF4bb4c6"), Shader.TileMode.REPEAT));
		}else if(color.equals("blue")) {
			shadeDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#FF0775b2"), Color.parseColor("#FF024484"), Shader.TileMode.REPEAT));
		}else if(color.equals("green")) {
			shadeDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#FF70CAB4"), Color.parseColor("#FF4A8070"), Shader.TileMode.REPEAT));
		}else if(color.equals("red")) {
			shadeDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#FFf15d64"), Color.parseColor("#FFcb292e"), Shader.TileMode.REPEAT));
		}else {
			// else just use the phase color, without a gradient left from an earlier colour
			shadeDrawable.getPaint().setShader(null);
			shadeDrawable.getPaint().setColor(getPhaseColor());
		}
		
		// calc new bounds based on measurements
		int maskedItemW = uCurrentVal;
		// A capped fill is pushed 20 pixels further, from 600 to 620, past the base's right end at
		// 610; SRC_IN clips it to the rounded outline.
		if(maskedItemW == baseWidth) {
			// don't want the tapering off effect of the bar
			maskedItemW = (maskedItemW+20);
		}
		shadeDrawable.setBounds(x, y, maskedItemW, y + height);
		shadeDrawable.draw(maskedItemCanvas);
		
		
		// mask the shaded bar
		canvas.drawBitmap(maskedItemBM, 0, 0, null);
		
		// The end regions are drawn afresh, so none from earlier values remain.
		linesBM.eraseColor(Color.TRANSPARENT);
		// The left region runs from x to the left value; leftVal 20 with mUnit 6 covers 10 to 130.
		if(type.equals("weight")) {
			float leftUVal = (x+(mUnit*leftVal));
			int mleftUVal = (int)leftUVal;
			leftLineMaskDrawable.setBounds(x, y, mleftUVal, y + height);
			leftLineMaskDrawable.draw(linesCanvas);
			
		}
		
		if(rightVal != -1) {
			// The right region runs from the right value to about the bar's end; rightVal 80 with
			// mUnit 6 gives 490 to 490 + 120 = 610.
			float rightStartUVal = (x+(mUnit*rightVal));
			float rightEndUVal =((int)rightStartUVal+(mUnit*(100-rightVal)));
			int mrightStartUVal = (int)rightStartUVal;
			int mrightEndUVal = (int)rightEndUVal;
			rightLineMaskDrawable.setBounds(mrightStartUVal, y, mrightEndUVal, y + height);
			rightLineMaskDrawable.draw(linesCanvas);
		}
		
		// cross mark for ends
		crossLinePaint.setXfermode(lineDuff);
		// The diagonals clear stripes out of the grey end regions, leaving hatching; pixels
		// outside those regions were already transparent.
		patternFill(linesCanvas);
		// masks the lines in the bar part
		canvas.drawBitmap(linesBM, 0, 0, null);
		
		linePaint.setXfermode(null);
		
		// Markers are drawn last, straight onto the view canvas, so they sit above the bar and
		// hatching.
		if(leftVal != -1) {
			createBar(leftVal, leftStrVal, canvas, "left");
		}
		
		if(rightVal != -1) {
			createBar(rightVal, rightStrVal, canvas, "right");
		}
	}
	
	/**
	 * Draws parallel diagonals 15 apart. Each slants 20 across over lineHeight; at least 100 are
	 * drawn, spanning 0 to 1505, and more while the bitmap is wider than they reach.
	 */
	private void patternFill(Canvas canvas) {
		int patW 		= 15;
		float reach 	= 0;
		
		// simplistic
		int i 			= -1;
		while(i<99 || reach<canvas.getWidth()) {
    		i++;
    		// Each line runs from (reach + 20, 0) down to (reach, lineHeight), so it leans left as
    		// it descends.
    		canvas.drawLine((reach+20), 0, reach, lineHeight, crossLinePaint);
    		reach 		= (reach+patW);
    	}
	}
	
	/**
	 * Places a marker at padding + value * mUnit, which matches the bar because padding and x are
	 * both 10; value 50 with mUnit 6 lands at 310.
	 */
	private void createBar(int value, String str, Canvas canvas, String side) {
		// create marker bar
		float percentUnit = (padding+(value*mUnit));
		
		// draw line
		linePaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(percentUnit, (padding+5), percentUnit, lineHeight, linePaint);
		linePaint.setStyle(Paint.Style.FILL);
		
		// TOP CIRCLE
		canvas.drawCircle(percentUnit, padding+5, 5, linePaint);
		
		// BOTTOM CIRCLE
		canvas.drawCircle(percentUnit, lineHeight, 5, linePaint);
		
		// add the label below
		// center gravity
		float leftAdj;
		// A weight bar puts a 25-pixel caption ("GOAL" on the left marker, "START" on the right)
		// 25 below the marker line, then the value at size 30, 50 below; each text is centred by
		// shifting left half its measured width.
		if(type.equals("weight")) {
			if(side.equals("left")) {
				colorPaint.setTextSize(25);
				colorPaint.setColor(getResources().getColor(R.color.progress_grey));
				leftAdj 		= (float)0.5*colorPaint.measureText("GOAL");
				canvas.drawText("GOAL", (percentUnit-leftAdj), (lineHeight+25), colorPaint);
				
				colorPaint.setTextSize(30);
				leftAdj 		= (float)0.5*colorPaint.measureText(str);
				canvas.drawText(str, (percentUnit-leftAdj), (lineHeight+50), colorPaint);
				
		} else {
				colorPaint.setTextSize(25);
				colorPaint.setColor(getResources().getColor(R.color.progress_grey));
				leftAdj 		= (float)0.5*colorPaint.measureText("START");
				canvas.drawText("START", (percentUnit-leftAdj), (lineHeight+25), colorPaint);
				
				colorPaint.setTextSize(30);
				leftAdj 		= (float)0.5*colorPaint.measureText(str);
				canvas.drawText(str, (percentUnit-leftAdj), (lineHeight+50), colorPaint);
			}
		} else {
			
			// Other bars show only the value, 30 below the marker line, at size 30, the size set
			// in the constructor or left by a weight label.
			colorPaint.setColor(getResources().getColor(R.color.progress_grey));
			leftAdj 		= (float)0.5*colorPaint.measureText(str);
			canvas.drawText(str, (percentUnit-leftAdj), (lineHeight+30), colorPaint);
			
		}
		
	}
	
	/**
	 * Keeps the low 24 bits of the resource colour as six hex digits behind "#FF", so the string
	 * always has full alpha; unknown names fall back to teal.
	 */
	public String getPhaseColorStr() {
		String returnColor = "";
		if(color.equals("teal")) {
			returnColor = "#FF"+String.format("%06X", 0xFFFFFF & this.getResources().getColor(R.color.progress_teal));
		}else if(color.equals("blue")) {
			returnColor = "#FF"+String.format("%06X", 0xFFFFFF & this.getResources().getColor(R.color.progress_blue));
		}else if(color.equals("green")) {
			returnColor = "#FF"+String.format("%06X", 0xFFFFFF & this.getResources().getColor(R.color.progress_green));
		}else if(color.equals("red")) {
			returnColor = "#FF"+String.format("%06X", 0xFFFFFF & this.getResources().getColor(R.color.progress_red));
		}else {
			// default to teal
			returnColor = "#FF"+String.format("%06X", 0xFFFFFF & this.getResources().getColor(R.color.progress_teal));
		}
		return returnColor;
	}
	
	/**
	 * Unlike getPhaseColorStr, any name other than teal, blue or green gives red; onDraw uses this
	 * for colours it has no gradient for.
	 */
	public int getPhaseColor() {
		int returnColor = 0;
		if(color.equals("teal")) {
			returnColor = this.getResources().getColor(R.color.progress_teal);
		}else if(color.equals("blue")) {
			returnColor = this.getResources().getColor(R.color.progress_blue);
		}else if(color.equals("green")) {
			returnColor = this.getResources().getColor(R.color.progress_green);
		}else {
			// default to red
			returnColor = this.getResources().getColor(R.color.progress_red);
		}
		return returnColor;
	}
}
