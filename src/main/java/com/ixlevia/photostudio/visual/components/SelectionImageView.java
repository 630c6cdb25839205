/*
 * Image view shown as selected. After the image it draws a border around the whole view in the
 * selection color, then a filled square in the top right corner with a check icon on it.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.utils.BitmapUtils;

public class SelectionImageView extends ImageView {
    private Paint paint;
    private Bitmap checkBitmap;

    public SelectionImageView(Context context) {
        super(context);
        init();
    }

    public SelectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.selection_color));
        // Loaded once per view and reused on every draw; its size sets the size of the corner
        // square.
        checkBitmap = BitmapUtils.loadBitmap(getResources(), R.drawable.ic_apply_white, true);
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.selection_border_width);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, width, height, paint);
        // The same paint draws both the border and the square, so its style is switched to fill
        // here before the square.
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(width - checkBitmap.getWidth(), 0, width, checkBitmap.getHeight(), paint);
        canvas.drawBitmap(checkBitmap, width - checkBitmap.getWidth(), 0, paint);
    }
}
