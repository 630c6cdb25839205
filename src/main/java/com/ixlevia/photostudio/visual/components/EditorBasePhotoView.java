package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows one photo, fitted and centred. Editors draw over it; getBounds is where the photo lies on
 * screen, and their layers measure their positions against it.
 */
public class EditorBasePhotoView extends ImageView {
    private Bitmap imageBitmap;

    public EditorBasePhotoView(Context context) {
        this(context, null);
    }

    public EditorBasePhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditorBasePhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /** The photo's rectangle in view coordinates; the whole view while there is no photo. */
    public Rect getBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new Rect(0, 0, getWidth(), getHeight());
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        Rect bounds = new Rect();
        rect.round(bounds);
        return bounds;
    }

    /** Where new content is placed: the photo's rectangle. */
    public Rect getDefaultBounds() {
        return getBounds();
    }
}
