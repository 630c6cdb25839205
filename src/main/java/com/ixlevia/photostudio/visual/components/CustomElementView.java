/*
 * Draws an element image with matrix scaling, optionally rotated about its centre, and overlays a
 * lock icon when a spec condition is set and the pack store reports the element's size as locked.
 * getCurrBitmap decides the drawing path: only a bitmap-backed drawable can be rotated, any other
 * drawable is drawn plainly, and a recycled bitmap is not drawn at all. Condition 6 also paints a
 * tinted rectangle under the lock, which applySpecCondition must have built first.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.ClipartSizeProvider;

public class CustomElementView extends ImageView {
	private int categoryId;
	private float rotateAngle = 0;
	private Bitmap lockBitmap;
	private boolean showLock = true;
	/**
	 * 0 means no lock overlay; 6 adds the tinted rectangle.
	 */
	private int specCondition = 0;
	private Paint lockPaint;
	private Rect lockRect;

	public CustomElementView(Context context) {
		this(context, null);
	}

	public CustomElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ImageView.ScaleType.MATRIX);
		// Decoded once here; loadLockBitmap decodes it again only if it was lost or recycled.
		lockBitmap = BitmapUtils.decodeResource(getResources(), R.drawable.lib_ic_lock);
	}
	
	private void loadLockBitmap() {
		if (lockBitmap == null || lockBitmap.isRecycled()) {
			lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lib_ic_lock);
		}
	}

	// Vector drawables have no bitmap to return
	private Bitmap getCurrBitmap() {
		Bitmap bitmap = null;
		Drawable drawable = getDrawable();

		// The platform VectorDrawable class exists from API 21; older devices use the support
		// library's compat class.
		if (Build.VERSION.SDK_INT >= 21) {
			if (drawable instanceof VectorDrawable) {
				return bitmap;
			}
		} else {
			if (drawable instanceof VectorDrawableCompat) {
				return bitmap;
			}
		}

		// For a state list, the current state's drawable decides; only a BitmapDrawable has a
		// bitmap to return.
		if (drawable instanceof StateListDrawable) {
			if (Build.VERSION.SDK_INT >= 21) {
				if (drawable.getCurrent() instanceof VectorDrawable) {
					return bitmap;
				}
			} else {
				if (drawable.getCurrent() instanceof VectorDrawableCompat) {
					return bitmap;
				}
			}

			drawable = drawable.getCurrent();
			if (!(drawable instanceof BitmapDrawable)) {
				return bitmap;
			}
		} else if (!(drawable instanceof BitmapDrawable)) {
			return bitmap;
		}

		return ((BitmapDrawable) drawable).getBitmap();
	}

	public void applySpecCondition(int cond, int assetSize) {
		// The rectangle is built only for condition 6 with a positive size, inset by twice the
		// padding, e.g. padding 4 and size 100 give (8, 8, 92, 92); other calls keep any earlier
		// rectangle and paint.
		if (cond == 6 && assetSize > 0) {
			lockPaint = new Paint();
			int lockColor = getResources().getColor(R.color.shapes_locked_bg);
			lockPaint.setColor(lockColor);
			lockPaint.setStyle(Paint.Style.FILL);
			int lockMargin = AppContextProvider.getElementPadding() * 2;
			lockRect = new Rect(lockMargin, lockMargin, assetSize - lockMargin, assetSize - lockMargin);
		}
		specCondition = cond;
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A null bitmap means a vector or non-bitmap drawable, drawn without rotation; a recycled
		// bitmap skips the image entirely.
		Bitmap bitmap = getCurrBitmap();
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				if (rotateAngle != 0) {
					canvas.save();
					// Rotates about the centre, e.g. a 120×80 view turns about (60, 40).
					canvas.rotate(rotateAngle, getWidth() >> 1, getHeight() >> 1);
					super.onDraw(canvas);
					canvas.restore();
				} else {
					super.onDraw(canvas);
				}
			}
		} else {
			super.onDraw(canvas);
		}

		if (specCondition > 0) {
			if (showLock) {
				// Size is looked up by view id and condition, and that size decides whether the
				// pack store treats the element as locked.
				int assetSize = ClipartSizeProvider.getInstance().getClipartSize(getId(), specCondition);
				if (assetSize > 0 && AppContextProvider.getPackStore().isLocked(assetSize)) {
					loadLockBitmap();
					
					// lockRect exists only after an earlier applySpecCondition(6, size) with a
					// positive size.
					if (specCondition == 6 && lockRect != null) {
						canvas.drawRect(lockRect, lockPaint);
					}
					
					// The lock is drawn unscaled at the top-left corner.
					canvas.drawBitmap(lockBitmap, 0, 0, null);
				}
			}
		}
	}

	public void setCategoryId(int catId) {
		categoryId = catId;
	}

	public void setRotateAngle(float angle) {
		rotateAngle = angle;
		invalidate();
	}

	public void setShowLock(boolean showLock) {
		this.showLock = showLock;
	}

	public void setSpecCondition(int cond) {
		// Passing size 0 sets the condition without building a new rectangle, so a previous one
		// stays.
		applySpecCondition(cond, 0);		
	}
}
