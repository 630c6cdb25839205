/*
 * Draws an integer centred on a translucent circle, visible while the last value set was
 * non-negative. setTimerValue only stores the number and the alpha levels. onMeasure rebuilds the
 * paints from the measured width, and onDraw draws and then schedules another frame, so changes
 * show without an explicit invalidate.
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

import com.ixlevia.gv.R;

/**
 * This class represent timer
 * 
 */
public class TimerView extends View {
    private Paint textPaint;
    private Paint circlePaint;
    private Rect textBounds;

    private int alpha;
    /**
     * 0x66 is 102 of 255, about 40% opacity for the circle.
     */
    private int circleAlpha = 0x66;
    private int textSize;
    private int timerValue;

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateTextSize(int width, int height) {
        // Text is a third of the width; for example, 300 px wide gives 100 px text. The height is
        // not used.
        textSize = width / 3;
    }

    private void initPaints(int width, int height) {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.menu_buttons_background_color));
        
        updateTextSize(width, height);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        textBounds = new Rect();
    }

    public int getTimerValue() {
    	return timerValue;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Alpha is 0 initially and after a negative value, so nothing is drawn, but the next frame
        // is still scheduled.
        if (alpha > 0) {
            textPaint.setAlpha(alpha);
            if (circleAlpha > 0)
            	circlePaint.setAlpha(circleAlpha);
            
            // Centring: x = (w - textWidth) / 2, and the baseline sits at (h + textHeight) / 2.
            // For example, a 300x300 view with 60x80 text bounds draws at (120, 190).
            final int radius = getWidth() / 3;
            final String value = String.valueOf(timerValue);
            textPaint.getTextBounds(value, 0, value.length(), textBounds);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
            canvas.drawText(String.valueOf(timerValue), ((getWidth() - textBounds.width()) >> 1), ((getHeight() + textBounds .height()) / 2), textPaint);
        }

        // Requests a redraw on every frame, so the view keeps redrawing even when hidden.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw uses the paints built here, so a measure pass must happen before the first draw.
        // The text size comes from the measured width: before the first layout getWidth() is 0.
        initPaints(getMeasuredWidth(), getMeasuredHeight());
    }

    public void setTimerValue(int timerValue) {
        // A negative value is stored as 0 and hides both text and circle; for example, -1 gives
        // value 0 with alpha 0. The continuous redraw shows the change on the next frame.
        this.timerValue = timerValue >= 0 ? timerValue : 0;
        this.alpha = timerValue >= 0 ? 255 : 0;
        this.circleAlpha = timerValue >= 0 ? 0x66 : 0;
    }
 }
