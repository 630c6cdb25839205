package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.lib.R;

/**
 * The alignment grid (lines at the thirds of the image) drawn over the editor while an element is
 * dragged. The editor activity puts its layout's painter in instance; the static calls do nothing
 * while it is null.
 */
public class GridPainter extends View {
    public static GridPainter instance;

    private final Rect bounds = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean shown;

    public GridPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.grid_line_color));
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.one_dp));
    }

    public static void show() {
        if (instance != null) {
            instance.shown = true;
            instance.invalidate();
        }
    }

    public static void hide() {
        if (instance != null) {
            instance.shown = false;
            instance.invalidate();
        }
    }

    /**
     * The image's bounds in this view's coordinates.
     */
    public static void updateBounds(int left, int top, int right, int bottom) {
        if (instance != null) {
            instance.bounds.set(left, top, right, bottom);
            instance.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown || bounds.isEmpty()) {
            return;
        }
        for (int i = 1; i < 3; i++) {
            float x = bounds.left + bounds.width() * i / 3f;
            float y = bounds.top + bounds.height() * i / 3f;
            canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
            canvas.drawLine(bounds.left, y, bounds.right, y, paint);
        }
    }
}
