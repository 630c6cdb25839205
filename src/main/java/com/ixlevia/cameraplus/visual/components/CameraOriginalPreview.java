package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the unfiltered camera frame beside the filtered preview: the frame is placed by the
 * viewfinder's matrix and turned by the sensor angle about the view's centre.
 */
public class CameraOriginalPreview extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap frame;
    private int angle;

    public CameraOriginalPreview(Context context) {
        super(context);
    }

    public CameraOriginalPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps a copy, so the caller may go on writing into its bitmap; any thread. */
    public void setBitmapSafe(Bitmap bitmap) {
        Bitmap copy = bitmap == null || bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        synchronized (this) {
            frame = copy;
        }
        postInvalidate();
    }

    public void setAngle(int angle) {
        this.angle = angle;
        postInvalidate();
    }

    public synchronized void setMatrix(Matrix m) {
        matrix.set(m);
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        canvas.concat(matrix);
        canvas.drawBitmap(frame, 0, 0, paint);
        canvas.restore();
    }
}
