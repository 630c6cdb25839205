/*
 * Shows a zoom level as a number over a translucent circle that fades over successive frames,
 * rotated to follow device orientation. setLevelOpacity resets both alphas and the level. Each
 * onDraw draws one frame through drawZoomFrame, stores the reduced text alpha and schedules the
 * next frame, so the fade advances once per frame. Orientation arrives through update from
 * CameraApplication, registered on construction and removed on detach. The second value is used as
 * the rotation in degrees.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;

import java.util.Observable;
import java.util.Observer;

/**
 * This class represent zoom animation with level text and animation
 * effect with corner 
 * 
 */
public class ZoomAnimationView extends View implements Observer {
    private float rotation;
    
    private Paint circlePaint;
    private Paint textPaint;

    private int alpha;
    private int circleAlpha;
    private int zoomLevel;

    public ZoomAnimationView(Context context) {
        super(context);
        initPaints();
    }

    public ZoomAnimationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    public ZoomAnimationView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initPaints();
    }

    /**
     * Draw zoom level on canvas with animation
     *
     * @param canvas  canvas
     * @param level   zoom level text
     * @param factor  current text opacity, decreased each frame
     * @return text opacity for the next frame
     */
    private int drawZoomFrame(Canvas canvas, int level, int factor) {
        // The text fades by 20 per frame and the circle by 10. From 255 the text shows for 13
        // frames, until 255 - 20 * 13 = -5. The circle's alpha is set for 11 of those frames (102
        // down to 2) and keeps 2 for the last two.
        int animFactorCoef = 20;
        int circleFactorCoef = 10;

        // Once the factor is 0 or below, nothing is drawn and it is returned unchanged, so the
        // view stays blank until setLevelOpacity.
        if (factor > 0) {
            // save and restore keep the rotation from affecting later drawing on this canvas.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
            
            textPaint.setAlpha(factor);
            factor -= animFactorCoef;

            final int radius;
            // The paint's alpha only changes while circleAlpha is positive; after that it keeps
            // the last value set.
            if (circleAlpha > 0) {
                circlePaint.setAlpha(circleAlpha);
                circleAlpha -= circleFactorCoef;
                radius = getWidth() / 3;
            } else {
                radius = getWidth() / 3;
            }

            final String levelText = String.valueOf(level);
            final Rect textBound = new Rect();
            // Text size follows the current width every frame; centring uses the same formula as
            // TimerView.
            textPaint.setTextSize(getWidth() / 3);
            textPaint.getTextBounds(levelText, 0, levelText.length(), textBound);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
            canvas.drawText(levelText, ((getWidth() - textBound.width()) >> 1), ((getHeight() + textBound.height()) / 2), textPaint);
            canvas.restore();
        }
        return factor;
    }

    /**
     * Initialise the paints and register for orientation updates
     */
     
    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.menu_buttons_background_color));
  
        // From here on, update() receives orientation data from the application until the view
        // leaves its window.
        CameraApplication.addOrientationObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        CameraApplication.removeOrientationObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The reduced alpha is stored so the next frame continues the fade.
        alpha = drawZoomFrame(canvas, zoomLevel, alpha);
		// Schedules a redraw on every frame, including after the fade ends.
		postInvalidate();
    }

    /**
     * Restarts the fade with the text at 255 and the circle at 0x66 (102).
     */
    public void setLevelOpacity(int zoomLevel) {
        this.alpha = 0xFF;
        this.circleAlpha = 0x66;
        this.zoomLevel = zoomLevel;
    }

	@Override
	public void update(Observable observable, Object data) {
		// data must be a float array of at least two values. Index 1 becomes the angle
		// drawZoomFrame rotates by. No invalidate is needed, because onDraw already redraws
		// continuously.
		float[] values = (float[])data;
		rotation = values[1];
	}
}
