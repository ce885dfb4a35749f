package com.brivelin.android.mouseControl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws the same glow bitmap under up to two touch points.
 */
public class TouchGlow {

	private Rect bounds0;
	private Rect bounds1;
	private Bitmap glow;
	private boolean draw0;
	private boolean draw1;
	private int halfWidth;
	private int halfHeight;
	
	public TouchGlow(Rect bounds, Bitmap glow){
		// bounds0 is the caller's Rect itself, so moving glow 0 also moves that Rect. bounds1 is a
		// separate copy.
		this.bounds0 = bounds;
		this.bounds1 = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
		this.glow = glow;
		
		draw0 = false;
		draw1 = false;
		
		// The size is fixed at construction. For a 40x40 rect, a finger at (100, 200) gives (80,
		// 180, 120, 220).
		this.halfWidth = bounds0.width()/2;
		this.halfHeight = bounds0.height()/2;
	}
	
	/**
	 * Sets the coordinates of the glow-effect to where they should be drawn on the screen.
	 * @param x And y are the coordinates of the finger. A correction is then applied to
	 * center the image at the center of the finger-print left on the screen.
	 */
	public void setCoords(int x, int y, int idx){
		int left = x - halfWidth;
		int top = y - halfHeight;
		
		// Any index other than 0 selects the second glow.
		if(idx == 0)
			bounds0.set(left, top, left + bounds0.width(), top + bounds0.height());
		else
			bounds1.set(left, top, left + bounds0.width(), top + bounds0.height());
	}
	
	public void setVis(boolean visible, int idx){
		if(idx == 0) draw0 = visible;
		else draw1 = visible;
	}
	
	public void doDraw(Canvas canvas){
		if(draw0)
			canvas.drawBitmap(glow, null, bounds0, null);
		if(draw1)
			canvas.drawBitmap(glow, null, bounds1, null);
	}
}
