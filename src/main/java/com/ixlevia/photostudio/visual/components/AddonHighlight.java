/*
 * Image view that draws a "new" badge icon over the top-right corner of its image. The icon and
 * its square size are loaded once at construction; onDraw draws the image first and then the
 * badge, and draws nothing at all when a bitmap image is missing or recycled.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlevia.resources.R;

public class AddonHighlight extends AppCompatImageView {

    private Drawable icon;
    private int iconSize;

    public AddonHighlight(Context context) {
        super(context);
        init();
    }

    public AddonHighlight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddonHighlight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_new_category);
        if (icon != null) {
            iconSize = getResources().getDimensionPixelSize(R.dimen.addon_highlight_icon_size);
            // Bounds sit at the origin; onDraw moves the canvas instead of changing these bounds.
            icon.setBounds(0, 0, iconSize, iconSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // do not draw a highlight if there is no image
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Returning before super.onDraw skips both the image and the badge, because drawing a
            // recycled bitmap fails on a canvas.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }

        super.onDraw(canvas);

        if (icon != null) {
            int canvasWidth = canvas.getWidth();
            // Shifts the icon to the right edge: on a 200-pixel-wide canvas with a 48-pixel icon
            // it covers x 152 to 200 at the top.
            canvas.translate(canvasWidth - iconSize, 0f);
            icon.draw(canvas);
        }
    }
}
