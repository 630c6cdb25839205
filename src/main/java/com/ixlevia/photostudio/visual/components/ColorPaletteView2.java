/*
 * Colour picker view split into a palette area and a swatch strip showing the picked colour; the
 * palette takes 65% of the height in portrait and 65% of the width otherwise. The palette pixels
 * live in an int buffer that ColorUtils.fillPalette fills from a base colour. A one-shot layout
 * listener sizes the palette, fills the buffer and places the swatch once the view has real
 * dimensions. Touches, applyColor and setBaseColor all move a marker and read the colour under it
 * from that buffer. They report to PaletteViewListener, always for touches and on request for the
 * others; applyColor and setBaseColor return without effect until the palette has a size.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ColorUtils;

public class ColorPaletteView2 extends View {
    private PaletteViewListener listener;
    /**
     * Chosen once from the orientation at construction; decides whether the palette takes the top
     * part or the left part of the view.
     */
    private boolean vertical;
    /**
     * Colour the buffer was last filled from; setBaseColor and applyColor refill only when a
     * different base arrives.
     */
    private int baseColor;
    /**
     * Owned by this instance. A detach clears it and the next attach refills it.
     */
    private int[] pixels;
    private Paint paint;
    /**
     * Marker radius of 10dp, drawn over a white disc that is borderWidth (2dp) larger.
     */
    private int radius;
    private int borderWidth;
    /**
     * Marker centre in view pixels, kept inside the palette area so (int) y * paletteWidth + (int)
     * x indexes the buffer.
     */
    private float selectedX;
    private float selectedY;
    private int paletteWidth;
    private int paletteHeight;
    /**
     * Zero counts as nothing chosen yet: updatePixels then centres the marker instead of searching
     * for this colour.
     */
    private int selectedColor;
    /**
     * Swatch area outside the palette, filled with the selected colour; set once by the layout
     * listener.
     */
    private Rect drawRect;

    public ColorPaletteView2(Context context) {
        super(context);
        this.vertical = AppContextProvider.isPortrait();
        borderWidth = 2 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        radius = 10 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        drawRect = new Rect();

        // Waits for a layout with a nonzero width and height, then removes itself so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePixels();
                // Vertical: the swatch spans the rows below the palette. Otherwise it spans the
                // columns to its right; for example, width 1000 gives a palette 650 wide and a
                // swatch from x 650 to 1000.
                if (vertical) {
                    drawRect.set(0, paletteHeight, getWidth(), getHeight());
                } else {
                    drawRect.set(paletteWidth, 0, getWidth(), paletteHeight);
                }
                invalidate();
            }
        });
    }

    /**
     * Derives the palette size from the view size, rebuilds the buffer when that size changed,
     * then places the marker and reports its colour. Example: portrait and 400 tall gives
     * paletteHeight (int) (0.65 * 400) = 260.
     */
    private void updatePixels() {
        double v = 0.65;
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (vertical) {
            paletteWidth = getWidth();
            paletteHeight = (int) (v * getHeight());
        } else {
            paletteWidth = (int) (v * getWidth());
            paletteHeight = getHeight();
        }
        int size = paletteWidth * paletteHeight;
        if (pixels == null || pixels.length != size) {
            fillPixels();
        }
        // No previous colour: start in the centre and adopt the pixel there. Otherwise find the
        // first buffer entry equal to the kept colour; without a match the marker stays where it
        // was.
        if (selectedColor == 0) {
            selectedX = paletteWidth / 2;
            selectedY = paletteHeight / 2;
            selectedColor = pixels[(int) selectedY * paletteWidth + (int) selectedX];
        } else {
            for (int i = 0; i < pixels.length; i++) {
                if (selectedColor == pixels[i]) {
                    // Row-major index back to coordinates: width 100 and i = 250 give row 2,
                    // column 50.
                    selectedY = i / paletteWidth;
                    selectedX = i - selectedY * paletteWidth;
                    break;
                }
            }
        }
        notifyColorChanged(selectedColor);
    }

    private void notifyColorChanged(int selectedColor) {
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
    }

    /**
     * True when red, green and blue each differ by at most threshold; alpha is not compared.
     */
    private boolean isColorNear(int pixel, int selectedColor, int threshold) {
        return Math.abs(Color.blue(pixel) - Color.blue(selectedColor)) <= threshold &&
                Math.abs(Color.red(pixel) - Color.red(selectedColor)) <= threshold &&
                Math.abs(Color.green(pixel) - Color.green(selectedColor)) <= threshold;
    }

    private void notifyHide(boolean apply) {
        if (listener != null) {
            listener.onHide(apply);
        }
    }

    /**
     * Queues applyColor on the view's message queue instead of running it now; if the palette
     * still has no size when it runs, applyColor returns without change.
     */
    public void postSetColor(final int color, final int baseColor, final boolean notify) {
        post(new Runnable() {
            @Override
            public void run() {
                applyColor(color, baseColor, notify);
            }
        });
    }

    /**
     * Regenerates the palette for a new base colour but keeps the marker's position, so the
     * selected colour becomes whatever the new palette holds at that spot.
     */
    public void setBaseColor(int color, boolean notify) {
        if (paletteWidth == 0 || paletteHeight == 0 | pixels == null) {
            return;
        }
        if (baseColor != color) {
            ColorUtils.fillPalette(pixels, paletteWidth, paletteHeight, color);
        }
        baseColor = color;
        int i = (int) selectedY * paletteWidth + (int) selectedX;
        if (i < pixels.length) {
            selectedColor = pixels[i];
            if (notify) {
                notifyColorChanged(selectedColor);
            }
        }
        invalidate();
    }

    /**
     * Hides at once; the listener gets onHide on a later pass of the message queue, after the
     * visibility change.
     */
    public void hide(final boolean apply) {
        setVisibility(GONE);
        post(new Runnable() {
            @Override
            public void run() {
                notifyHide(apply);
            }
        });
    }

    /**
     * Both colours get a full alpha byte before comparison, so an RGB value such as 0x00FF0000 is
     * matched as 0xFFFF0000.
     */
    public void applyColor(int color, int baseColor, boolean notify) {
        if (paletteWidth == 0 || paletteHeight == 0 | pixels == null) {
            return;
        }
        color = color | (0xFF << 24);
        baseColor = baseColor | (0xFF << 24);
        if (this.baseColor != baseColor) {
            ColorUtils.fillPalette(pixels, paletteWidth, paletteHeight, baseColor);
        }
        this.baseColor = baseColor;
        this.selectedColor = color;
        // Exact match first, otherwise the first pixel within 5 on each channel. If neither
        // exists, the marker stays put while selectedColor still takes the requested colour.
        boolean found = false;
        for (int i = 0; i < pixels.length; i++) {
            if (color == pixels[i]) {
                selectedY = i / paletteWidth;
                selectedX = i - selectedY * paletteWidth;
                found = true;
                break;
            }
        }
        if (!found) {
            for (int i = 0; i < pixels.length; i++) {
                if (isColorNear(color, pixels[i], 5)) {
                    selectedY = i / paletteWidth;
                    selectedX = i - selectedY * paletteWidth;
                    break;
                }
            }
        }

        if (notify) {
            notifyColorChanged(this.selectedColor);
        }
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Refills the buffer dropped by a previous detach, using the size and base colour kept from
     * before.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pixels == null && paletteWidth > 0 && paletteHeight > 0) {
            fillPixels();
        }
    }

    /** Allocates the buffer at the palette's size and fills it from the base colour. */
    private void fillPixels() {
        pixels = new int[paletteWidth * paletteHeight];
        ColorUtils.fillPalette(pixels, paletteWidth, paletteHeight, baseColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pixels = null;
    }

    /**
     * Order: swatch, then palette, then a white disc of radius + borderWidth and the coloured disc
     * on top, which leaves a 2dp white outline around the marker.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (paletteWidth == 0 || paletteHeight == 0) {
            return;
        }
        if (pixels == null) {
            return;
        }

        paint.setColor(selectedColor);
        canvas.drawRect(drawRect, paint);

        canvas.drawBitmap(pixels, 0, paletteWidth, 0, 0, paletteWidth, paletteHeight, false, null);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(selectedX, selectedY, radius + borderWidth, paint);
        paint.setColor(selectedColor);
        canvas.drawCircle(selectedX, selectedY, radius, paint);
    }

    /**
     * Down and move put the marker under the finger, clamped to x in [1, paletteWidth - 2] and y
     * in [0, paletteHeight - 1], then read and report the pixel there. Every event is consumed, so
     * the rest of the gesture keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                selectedX = event.getX();
                selectedY = event.getY();
                if (selectedX < 1) {
                    selectedX = 1;
                }
                if (selectedX >= paletteWidth - 1) {
                    selectedX = paletteWidth - 2;
                }
                if (selectedY < 0) {
                    selectedY = 0;
                }
                if (selectedY >= paletteHeight) {
                    selectedY = paletteHeight - 1;
                }
                int pos = (int)selectedY * paletteWidth + (int)selectedX;
                selectedColor = pixels[pos];
                notifyColorChanged(selectedColor);
                invalidate();
        }
        return true;
    }

    public void setPaletteViewListener(PaletteViewListener listener) {
        this.listener = listener;
    }

    /**
     * Receives each selected colour and the apply flag given to hide.
     */
    public interface PaletteViewListener {
        void onHide(boolean apply);
        void onColorSelected(int color);
    }
}
