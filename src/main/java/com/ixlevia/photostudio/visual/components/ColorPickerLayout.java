package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} that hands its touches and drawing to a {@link ColorPickerLoupe}.
 */

public class ColorPickerLayout extends RelativeLayout implements View.OnTouchListener {

	private ColorPickerLoupe picker;
	private Bitmap drawingCache;

	/**
	 * @param context a reference to {@link Context}
	 * @param attrs a reference to {@link AttributeSet}   
	 */
	public ColorPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		picker = new ColorPickerLoupe(this);
		setOnTouchListener(this);
	}

	public void reset() {
		picker.enable();
	}

	public void setPickerActive(boolean active) {
		picker.disable(active);
	}

	public boolean isColorPicked() {
		return picker.isEnabled();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A non-null, unrecycled cache replaces both the children and the loupe; otherwise the
		// children draw first so the loupe is painted on top of them.
		if (drawingCache != null && !drawingCache.isRecycled()) {
			canvas.drawBitmap(drawingCache, 0, 0, null);
		} else {
			super.dispatchDraw(canvas);
			picker.draw(canvas);
		}
	}

	public int getColor() {
		return picker.getPickedColor();
	}

	public Bitmap getDrawingCacheBitmap() {
		return drawingCache;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		drawingCache = null;
		setDrawingCacheEnabled(false);
		picker.release();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The loupe sees every touch before any child does; when it consumes one, the gesture is
		// intercepted and the children stop receiving it.
		return picker.onTouch(this, ev) || super.onInterceptTouchEvent(ev);
	}

	/**
	 * On touching the view on which the {@link ColorPickerLoupe} is set.
	 * @param v a reference to current {@link View}
	 * @param event a reference to {@link MotionEvent}   
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches that reach the layout itself go to the loupe as well.
		return picker.onTouch(v, event);
	}

	public void setListener(ColorPickerLoupe.LoupeListener l ) {
		picker.setListener(l);
	}
}
