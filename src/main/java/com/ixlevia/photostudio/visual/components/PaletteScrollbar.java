/*
 * Horizontal color picker that paints the ColorUtils palette into a pixel buffer and draws a round
 * thumb over it. buildGradient fills the buffer once the view has a width, either after the first
 * layout pass or on reattach, and detaching drops the buffer. onDraw draws nothing while the
 * buffer is null. thumbX is kept in view coordinates between sidePadding and sidePadding +
 * barWidth. Touches report the color under the thumb to the listener.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.utils.ColorUtils;

public class PaletteScrollbar extends View {
    private int selectedColor;
    private int[] gradientColors;
    private Paint paint;
    private float thumbX;
    private int thumbRadius;
    private int barWidth;
    private int barHeight;
    private int sidePadding;
    private int borderWidth;
    private ColorChangeListener listener;

    public PaletteScrollbar(Context context) {
        super(context);
        init();
    }

    public PaletteScrollbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaletteScrollbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every size is a multiple of one dp: a 10 dp thumb radius, a 12 dp bar height, 20 dp free on
     * each side and a 2 dp white ring.
     */
    private void init() {
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.one_dp) * 10;
        barHeight = getResources().getDimensionPixelSize(R.dimen.one_dp) * 12;
        sidePadding = getResources().getDimensionPixelSize(R.dimen.one_dp) * 20;
        borderWidth = getResources().getDimensionPixelSize(R.dimen.one_dp) * 2;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // The width is still zero during construction, so the gradient waits for a layout pass
        // with a nonzero width. The listener then removes itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                buildGradient();
            }
        });
    }

    /**
     * Sizes the bar from the width and places the thumb for selectedColor. When the buffer size
     * changed, it refills the buffer, snaps selectedColor to the entry under the thumb and
     * notifies the listener.
     */
    private void buildGradient() {
        barWidth = getWidth() - sidePadding * 2;

        if (barWidth <= 0 || barHeight <= 0) {
            return;
        }

        int size = barWidth * barHeight;

        // Define thumbPosition
        if (selectedColor == 0) {
            thumbX = sidePadding + barWidth / 2;
        } else {
            // The index maps linearly onto the bar and is then clamped to its ends. With
            // sidePadding 40, barWidth 200 and 10 colors, index 5 gives 40 + 5 * 200 / 10 = 140.
            float colorIndex = ColorUtils.indexOfColor(selectedColor);
            thumbX = sidePadding + (colorIndex * barWidth / ColorUtils.getColorCount());
            if (thumbX < sidePadding) {
                thumbX = sidePadding;
            } else if (thumbX > sidePadding + barWidth) {
                thumbX = sidePadding + barWidth;
            }
        }

        if (gradientColors == null || gradientColors.length != size) {
            gradientColors = new int[size];
            ColorUtils.fillGradient(gradientColors, barWidth, barHeight);

            // This is the inverse of the thumb mapping: 140 gives (100 * 10) / 200 = 5. An index
            // outside the palette leaves selectedColor unchanged.
            int coloriIdx = (int) (((thumbX - sidePadding) * ColorUtils.getColorCount()) / barWidth);
            if (coloriIdx >= 0 && coloriIdx < ColorUtils.getColorCount()) {
                selectedColor = ColorUtils.getColor(coloriIdx);
                if (listener != null) {
                    listener.onColorChanged(selectedColor);
                }
            }
            invalidate();
        }
    }

    /**
     * Does not notify the listener. Before the first layout barWidth is 0, so a nonzero color puts
     * the thumb at sidePadding until buildGradient places it again.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;

        if (selectedColor == 0) {
            thumbX = sidePadding + barWidth / 2;
        } else {
            float colorIndex = ColorUtils.indexOfColor(selectedColor);
            thumbX = sidePadding + (colorIndex * barWidth / ColorUtils.getColorCount());
            if (thumbX < sidePadding) {
                thumbX = sidePadding;
            } else if (thumbX > sidePadding + barWidth) {
                thumbX = sidePadding + barWidth;
            }
        }
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach the view keeps its last width, so the buffer can be rebuilt right away.
        if (getWidth() != 0) {
            buildGradient();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        gradientColors = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (gradientColors == null) {
            return;
        }

        // After this shift, x 0 is the left end of the bar, so the thumb x is moved back by
        // sidePadding.
        canvas.translate(sidePadding, 0);

        float top = (getHeight() - barHeight) / 2f;
        canvas.drawBitmap(gradientColors, 0, barWidth, 0, top, barWidth, barHeight, false, paint);

        // thumb: white border circle, then the selected color on top
        paint.setColor(Color.WHITE);
        float x = thumbX - sidePadding + thumbRadius / 2;
        canvas.drawCircle(x, getHeight() >> 1, thumbRadius + borderWidth, paint);
        paint.setColor(selectedColor);
        canvas.drawCircle(x, getHeight() >> 1, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        // Only move and up events pick a color; down is still consumed by the true return, so the
        // rest of the gesture arrives.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                // x at the right end of the bar gives an index equal to the color count, and the
                // clamp below turns it into the last color.
                if (x < sidePadding) {
                    x = sidePadding;
                } else if (x > sidePadding + barWidth) {
                    x = sidePadding + barWidth;
                }
                int oldCoorIdx = (int) (((x - sidePadding) * ColorUtils.getColorCount()) / barWidth);
                if (oldCoorIdx < 0) {
                    oldCoorIdx = 0;
                } else if (oldCoorIdx >= ColorUtils.getColorCount()) {
                    oldCoorIdx = ColorUtils.getColorCount() - 1;
                }

                thumbX = x;
                selectedColor = ColorUtils.getColor(oldCoorIdx);

                if (listener != null) {
                    listener.onColorChanged(selectedColor);
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
