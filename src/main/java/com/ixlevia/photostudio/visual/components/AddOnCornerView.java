/*
 * Draws a filled right triangle in one corner of its own area, used as a decorative corner badge.
 * init reads the corner index, colour and triangle size from XML attributes, then builds the path
 * once, so later size changes do not reshape the triangle. Under right-to-left layout the two top
 * corners swap. onDraw only fills the prepared path, and setBackgroundResource recolours the
 * triangle rather than the view background.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.photostudio.utils.AndroidVersion;
import com.ixlevia.resources.R;

public class AddOnCornerView extends View {

	/**
	 * Corner index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, judged by the vertices
	 * built in init; defaults to 1 when no attributes are given.
	 */
	private int corner = 1;
    private Path path;
    private Paint paint;
    
    public AddOnCornerView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AddOnCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AddOnCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
		int bgColor = 0;
		int width = 0;
		int height = 0;

		// Without attributes colour, width and height stay 0, so the path is built with zero size
		// and nothing visible is drawn.
		if (attrs != null) {
			TypedArray a = null;
			try {
				a = context.obtainStyledAttributes(attrs, R.styleable.AddOnCornerView, defStyle, 0);
				corner = a.getInt(R.styleable.AddOnCornerView_corner, 1);
				bgColor = a.getColor(R.styleable.AddOnCornerView_corner_color, 0);
				width = a.getDimensionPixelSize(R.styleable.AddOnCornerView_corner_width, 0);
				height = a.getDimensionPixelSize(R.styleable.AddOnCornerView_corner_height, 0);
			} finally {
				a.recycle();
			}
		}

		// Only the two top corners are mirrored for right-to-left layouts; bottom corners 2 and 3
		// keep their index.
		if (AndroidVersion.supportsLayoutDirection()) {
			boolean isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			if (isRtl) {
				if (corner == 1) { // TopRight
					corner = 0; // TopLeft
				} else if (corner == 0) {
					corner = 1;
				}
			}
		}
        
        path = new Path();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);

		// Each case traces the triangle's right angle at the chosen corner, in pixels from the
		// attributes; for corner 1 with width 40 and height 30 the vertices are (0,0), (40,0) and
		// (40,30).
		switch (corner) {
		case 0:
	        path.moveTo(0, 0);
	        path.lineTo(0, height);
	        path.lineTo(width, 0);
			break;
		case 1:
	        path.moveTo(0, 0);
	        path.lineTo(width, 0);
	        path.lineTo(width, height);
			break;
		case 2:
	        path.moveTo(0, 0);
	        path.lineTo(0, height);
	        path.lineTo(width, height);
			break;
		case 3:
	        path.moveTo(0, height);
	        path.lineTo(width, height);
	        path.lineTo(width, 0);
			break;
		// Any other corner value leaves the path empty, so onDraw paints nothing.
		default:
			return;
		}
        
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }
    
    /**
     * Change the color of the element.
     */
    @Override
    public void setBackgroundResource(int id) {
        // Recolours the triangle's paint from a colour resource instead of setting a background
        // drawable, then requests a redraw.
        paint.setColor(getResources().getColor(id));
        invalidate();
    }
}
