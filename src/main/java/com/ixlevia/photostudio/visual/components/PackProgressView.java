/*
 * Draws a horizontal progress bar: a full-size track rectangle, then a second rectangle from the
 * left edge whose width is the stored percentage of the view's width. setProgress clamps the value
 * and requests a redraw, and onDraw reads it back.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.lib.R;

/**
 * A pack's download progress: a bar filled from the left to progress percent of the width.
 */
public class PackProgressView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int progress;

    public PackProgressView(Context context) {
        this(context, null);
    }

    public PackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.libScrollBarColor));
        progressPaint.setColor(getResources().getColor(R.color.selection_color));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        // invalidate schedules a new onDraw so the bar shows the new value.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn first over the whole view, so the part the progress rectangle does
        // not cover shows the track colour.
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // Dividing by 100f keeps fractions: with width 300 and progress 40 the fill reaches x =
        // 300 * 40 / 100 = 120.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
    }
}
