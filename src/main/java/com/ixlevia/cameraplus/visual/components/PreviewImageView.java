package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The photo of a preview page, zoomed and panned by a PhotoView attacher. It draws nothing until
 * the page allows it, and tells the page which part of the bitmap it shows (the square, in bitmap
 * pixels).
 */
public class PreviewImageView extends ImageView {
    private PhotoViewAttacher attacher;
    private boolean canDraw = true;
    private float squareLeft;
    private float squareTop;

    public PreviewImageView(Context context) {
        super(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        invalidate();
    }

    /** A new picture is fitted again by the attacher (setImageBitmap ends here too). */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canDraw) {
            super.onDraw(canvas);
        }
    }

    public int getBitmapWidth() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
    }

    public int getBitmapHeight() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    }

    /**
     * Takes the top-left corner of the shown part from the attacher's display rect: (0, 0) while
     * the whole picture fits in the view, further in when it is zoomed past the view's edges.
     */
    public void updateSquare() {
        squareLeft = 0;
        squareTop = 0;
        RectF shown = attacher == null ? null : attacher.getDisplayRect();
        if (shown == null || shown.width() <= 0 || shown.height() <= 0) {
            return;
        }
        squareLeft = Math.max(0, -shown.left) * getBitmapWidth() / shown.width();
        squareTop = Math.max(0, -shown.top) * getBitmapHeight() / shown.height();
    }

    public float getSquareLeft() {
        return squareLeft;
    }

    public float getSquareTop() {
        return squareTop;
    }
}
