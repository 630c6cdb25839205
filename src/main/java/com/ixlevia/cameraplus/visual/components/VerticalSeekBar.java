/*
 * SeekBar shown vertically. It swaps width and height when measuring and sizing, and rotates the
 * canvas -90 degrees before the base class draws. Touches set progress directly from the y
 * position, with the top at max. While hints are on, every setProgress rebuilds the thumb as a
 * pin-shaped bitmap showing the progress mapped into displayMin..displayMax. It then re-runs size
 * handling so the base class places the new thumb.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ixlevia.gv.R;

public class VerticalSeekBar extends SeekBar {
    private Rect textBounds;
    private Paint hintPaint;
    private Path thumbPath;
    private boolean hintEnabled;
    private int displayMax;
    private int displayMin;

    public VerticalSeekBar(Context context) {
        super(context);
        initPaints();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textBounds = new Rect();
        thumbPath = new Path();
        hintEnabled = true;
    }
    
    public void setDisplayRange(int displayMin, int displayMax) {
    	this.displayMax = displayMax;
    	this.displayMin = displayMin;
    }
    
    /**
     * Rotating -90 makes the horizontal track run upward. Translating by -height moves it back
     * into view, so the base class's left-to-right becomes bottom-to-top.
     */
    protected void onDraw(android.graphics.Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Measures with the specs swapped, then swaps the result back, so the base class sizes a
    	// horizontal bar whose length becomes this view's height.
    	super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped sizes make the base class lay out its track along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // y = 0 gives max and the bottom gives 0. For example, max 100, height 400 and y
                // 100 give 100 - 25 = 75. Other actions, such as cancel, are consumed without
                // changing progress.
                int newProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(newProgress);
                break;
        }
        return true;
    }

    /**
     * Only onProgressChanged reaches the caller's listener; start and stop tracking are swallowed
     * here.
     */
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (hintEnabled) {

            // The clamped copy is used only for the hint; the base class already received the raw
            // value.
            if (progress < 0) {
                progress = 0;
            }
            if (progress > getMax()) {
                progress = getMax();
            }
            // Linear map using 100 as the progress span, with integer truncation. For example,
            // range -5..5 with progress 70 gives -5 + 10 * 70 / 100 = 2. If setDisplayRange was
            // never called, both bounds are 0 and the hint shows 0.
            final int value = displayMin + (displayMax - displayMin) * progress / 100;

            hintPaint.setStyle(Paint.Style.FILL);
            hintPaint.setTextSize(getResources().getDimension(R.dimen.scrollbar_hint_text_size) * 1.5f);
            // This text is only measured: its bounds, scaled by 1.7, set the bitmap size.
            final String text = "--WWI";
            hintPaint.getTextBounds(text, 0, text.length(), textBounds);
            final int height = (int) (textBounds.height() * 1.7f);
            final int width = (int) (textBounds.width() * 1.7f);

            // Arguments are in swapped order, so the bitmap is 1.7x the text height wide and 1.7x
            // the text width tall.
            final Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            // Pin shape with h as the bitmap width: a circle filling 0..h at the top, and a
            // triangle with its base at y = 4h/6 and its tip at 3h/1.8. For example, h = 60 gives
            // a base from x 2 to 58 at y 40 and a tip at (30, 100).
            thumbPath.reset();
            thumbPath.moveTo(0, 0);
            thumbPath.addCircle(height / 2, height / 2, height / 2, Path.Direction.CW);
            thumbPath.moveTo(height / 2, 3 * height / 1.8f);
            thumbPath.lineTo(height / 30, 4 * height / 6);
            thumbPath.lineTo(29 * height / 30, 4 * height / 6);
            thumbPath.lineTo(height / 2, 3 * height / 1.8f);
            thumbPath.close();
            hintPaint.setColor(getResources().getColor(R.color.selection_color));
            canvas.drawPath(thumbPath, hintPaint);
            final String hint = Integer.toString(value);
            hintPaint.setTypeface(Typeface.DEFAULT_BOLD);
            hintPaint.setTextSize(getResources().getDimension(R.dimen.scrollbar_hint_text_size));
            hintPaint.setColor(Color.WHITE);
            // After a 90 degree rotation about the origin, a point (x, y) maps to bitmap (-y, x).
            // So (h/3, -h/3) lands at (h/3, h/3) inside the circle, and the text runs down the
            // bitmap to read upright once onDraw rotates the bar.
            canvas.rotate(90, 0, 0);
            // The start offset shrinks as the text grows: one digit uses h/3, two or more digits
            // h/4, minus with one digit h/6, and longer negatives h/8.
            if (value >= 0 && value < 10) {
                canvas.drawText(hint, height / 3, -height / 3, hintPaint);
            } else if (value >= 10) {
                canvas.drawText(hint, height / 4, -height / 3, hintPaint);
            } else if (value > -10) {
                canvas.drawText(hint, height / 6, -height / 3, hintPaint);
            } else {
                canvas.drawText(hint, height / 8, -height / 3, hintPaint);
            }

            // The new thumb may differ in size. Re-running size handling with the current size,
            // which is swapped again inside, makes the base class reposition it.
            setThumb(new BitmapDrawable(getResources(), bitmap));
            this.onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }
}
