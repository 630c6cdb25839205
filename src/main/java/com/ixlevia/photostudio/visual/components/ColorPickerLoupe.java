/*
 * Eyedropper loupe for a host view. Once enabled, a touch snapshots the view's drawing cache, and
 * each move copies the area around the finger, unscaled, into a square magnifier bitmap with a
 * crosshair; it also reads the pixel under the finger as the picked colour. The host forwards
 * touches to onTouch and calls draw from its own drawing, which paints the magnifier up and to the
 * left of the finger beside a blurred-shadow swatch of the picked colour. enable builds paints and
 * the bitmap on demand, disable notifies the listener and resets, and release frees the bitmap so
 * a later enable rebuilds it.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

public class ColorPickerLoupe {

    /**
     * Magnifier bitmap side, twice the configured loupe radius; a radius of 100 gives 200.
     */
    private final int size = AppContextProvider.getLoupeRadius() * 2;
    /**
     * Crosshair circle radius, one tenth of half the loupe radius: 5 for a loupe radius of 100.
     */
    private float radius = 0.1F * AppContextProvider.getLoupeRadius() / 2.0F;
    private Paint shadowPaint;
    private Paint crossPaint;
    private Paint ringPaint;
    /**
     * Square inscribed in the circle of diameter size, in magnifier coordinates; the magnifier is
     * clipped to it.
     */
    private Rect bitmapRect;
    private int backgroundColor;
    /**
     * Swatch square for the picked colour at the magnifier's origin, eight shadow widths on a
     * side.
     */
    private Rect outerRect;
    private Canvas bitmapCanvas;
    private Bitmap magnifierBitmap;
    private Bitmap sourceBitmap;
    private boolean enabled;
    private float offsetX, offsetY;
    /**
     * Set by a touch down and cleared by disable; draw paints nothing until it is true.
     */
    private boolean drawing;
    private boolean ready;
    private int pickedColor;
    private LoupeListener listener;
    private ColorPickerLayout colorPickerLayout;

    public ColorPickerLoupe() {

    }

    public ColorPickerLoupe(ColorPickerLayout colorPickerLayout) {
        this.colorPickerLayout = colorPickerLayout;
    }

    private void updateState(boolean enabled) {
        SettingsStore settings = AppContextProvider.getSettings();
        // Shows the hint while the setting reads true, then stores "0" under the same key.
        if (settings.getBoolean("SHOW_COLOR_PICKER_MESSAGE")) {
            settings.putString("SHOW_COLOR_PICKER_MESSAGE", "0");
            Toast.makeText(AppContextProvider.getContext(), R.string.color_picker_message, Toast.LENGTH_LONG).show();
        }
        // Rebuilds the drawing objects only when the bitmap is missing or was recycled by release.
        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2);
            ringPaint.setColor(0xFFFFFFFF);

            crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crossPaint.setStyle(Paint.Style.STROKE);
            crossPaint.setStrokeWidth(2);

            bitmapRect = new Rect();
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            outerRect = new Rect();

            backgroundColor = AppContextProvider.getContext().getResources().getColor(R.color.background);
            int shadowWidth = 5 * AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.one_dp);
            shadowPaint.setMaskFilter(new BlurMaskFilter(shadowWidth, BlurMaskFilter.Blur.OUTER));
            magnifierBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(magnifierBitmap);

            // Inscribed square: size 200 gives edge (int) (200 / 1.414) = 141 and a rect from 29
            // to 170 on both axes.
            int edge = (int) (size / Math.sqrt(2));
            bitmapRect.set((size - edge) >> 1, (size - edge) >> 1, (size + edge) >> 1, (size + edge) >> 1);
            outerRect.set(0, 0, 8 * shadowWidth, 8 * shadowWidth);
        }
        this.enabled = enabled;
        if (!this.enabled) {
            drawing = false;
            pickedColor = 0;
            // Software layer while enabled, because BlurMaskFilter is not rendered by hardware
            // acceleration on many Android versions; disabling returns the host to no layer.
            if (colorPickerLayout != null) {
                colorPickerLayout.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } else {
            if (colorPickerLayout != null) {
                colorPickerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    public void enable() {
        updateState(true);
    }

    /**
     * Places the magnifier and refreshes its content for a touch at (x, y) in the host's
     * coordinates; does nothing while disabled.
     */
    public void moveTo(float x, float y) {
        if (!enabled) {
            return;
        }

        // By default the magnifier's bottom-right corner sits on the finger. Near the top-left
        // corner it jumps to the right of the finger at the top; near one edge only that
        // coordinate is clamped. Example: size 200, bitmapRect.left 29 and swatch width 120 give
        // paddingOffset 60, and x = 50 turns offsetX -150 into -29 + 60 = 31.
        offsetX = x - size;
        offsetY = y - size;

        int paddingOffset = outerRect.width() >> 1;
        if (offsetY < -bitmapRect.top + paddingOffset && offsetX < -bitmapRect.left + paddingOffset) {
            offsetX = x + bitmapRect.width() / 2;
            offsetY = -bitmapRect.top;
        } else if (offsetX < -bitmapRect.left + paddingOffset) {
            offsetX = -bitmapRect.left + paddingOffset;
        } else if (offsetY < -bitmapRect.top + paddingOffset) {
            offsetY = -bitmapRect.top + paddingOffset;
        }

        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        // Shift that lands the touched point of the source at the magnifier centre.
        float dx = size / 2 - x;
        float dy = size / 2 - y;

        int cx = (int) x;
        int cy = (int) y;
        // Only in-bounds pixels update the colour; a fully transparent one is reported as a fixed
        // dark grey.
        if (cx >= 0 && cx < sourceBitmap.getWidth() && cy >= 0 && cy < sourceBitmap.getHeight()) {
            int color = sourceBitmap.getPixel(cx, cy);
            if (color == Color.TRANSPARENT) {
                color = Color.parseColor("#212121");
            }
            pickedColor = color;
            if (listener != null) {
                listener.onColorPicked(pickedColor);
            }
        }

        // Clears to the background so areas the source doesn't cover don't keep the previous
        // frame.
        magnifierBitmap.eraseColor(backgroundColor);
        bitmapCanvas.save();
        bitmapCanvas.drawBitmap(sourceBitmap, dx, dy, null);
        bitmapCanvas.restore();

        // Each crosshair part is drawn twice: first a copy in crossPaint's default black, 2px up
        // and left, then a white copy at the centre.
        bitmapCanvas.drawCircle((size - 4) >> 1, (size - 4) >> 1, radius, crossPaint);
        bitmapCanvas.drawCircle(size >> 1, size >> 1, radius, ringPaint);
        bitmapCanvas.drawLine((size - radius)/2, (size - 4) >> 1, (size + radius) / 2, (size - 4) >> 1, crossPaint);
        bitmapCanvas.drawLine((size - 4) >> 1, (size - radius) / 2, (size - 4) >> 1, (size + radius) / 2, crossPaint);
        bitmapCanvas.drawLine((size - radius) / 2 , size >> 1, (size + radius) / 2,  size >> 1, ringPaint);
        bitmapCanvas.drawLine(size >> 1 , (size - radius) / 2, size >> 1, (size + radius) / 2, ringPaint);
    }

    /**
     * Draws at the offsets moveTo chose: blurred outer shadows of the swatch and the inscribed
     * square, then the magnifier clipped to that square, then the swatch in the picked colour.
     * Each part has its own save and restore so one clip doesn't cut the next.
     */
    public void draw(Canvas canvas) {
        if (enabled && drawing) {
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.drawRect(outerRect, shadowPaint);
            canvas.restore();
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.drawRect(bitmapRect, shadowPaint);
            canvas.restore();
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.clipRect(bitmapRect);
            canvas.drawBitmap(magnifierBitmap, 0, 0, null);
            canvas.restore();
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.clipRect(outerRect);
            canvas.drawColor(pickedColor);
            canvas.restore();
        }
    }

    public void setListener(LoupeListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears the apply flag before the state resets, so getPickedColor still returns
     * the picked colour during onStateChanged.
     */
    public void disable(boolean apply) {
        if (listener != null) {
            listener.onStateChanged(apply);
        }
        updateState(false);
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (!enabled) {
            return false;
        }

        // Extra fingers are consumed without moving the loupe.
        if (event.getPointerCount() != 1) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;

                // Drop the stale drawing cache
                view.setDrawingCacheEnabled(false);

                // Create the bitmap
                view.setDrawingCacheEnabled(true);
                // The cache bitmap belongs to the view; release only drops this reference.
                sourceBitmap = view.getDrawingCache(false);

                // fall through: a new touch also moves the loupe
            case MotionEvent.ACTION_MOVE:
                // Runs for moves and for the fall-through from a down; invalidate makes the host
                // call draw again.
                moveTo(event.getX(), event.getY());
                view.invalidate();
        }

        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPickedColor() {
        return pickedColor;
    }

    /**
     * Recycles only the magnifier bitmap; the source is the view's drawing cache and is only
     * dereferenced.
     */
    public void release() {
        if (magnifierBitmap != null) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }

        if (sourceBitmap != null) {
            sourceBitmap = null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public interface LoupeListener {
        void onStateChanged(boolean apply);

        void onColorPicked(int pickedColor);
    }
}
