/*
 * Shows a background bitmap scaled to fit the view and draws a stack of stickers over it, each
 * either an SVG picture or a bitmap, placed by its SvgCookies as offsets, scales and angle stored
 * as fractions of the surface size. Stickers live in cookiesList in draw order, and the last entry
 * is the active one: it is drawn on top with a frame and corner handles, and touch handling moves
 * a picked sticker to the end. Touch gestures edit the active sticker's cookies: one finger drags
 * it, rotates it from two corners or scales it from the other two, and two fingers rotate and
 * pinch-scale it. Bitmap stickers with the same id share one decoded bitmap through bitmapCache,
 * and bitmapRefCounts counts the entries using it. The static draw methods render a single sticker
 * onto any canvas with the same geometry, using the whole canvas as the surface.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.PolygonShape;
import com.ixlevia.photostudio.data.cookies.StickerEntry;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BitmapUtils2;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.resources.R;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SvgImageView extends ImageView {
	/**
	 * Resolved once when the class loads, through the app-wide context; drawControls strokes the
	 * sticker frame in this colour.
	 */
	private final static int selectionColor = AppContextProvider.getContext().getResources().getColor(R.color.selection_color);
	/**
	 * Frame stroke width in pixels, twice the one_dp dimension.
	 */
	private final static int handleStrokeWidth = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.one_dp) * 2;

	/**
	 * Amount zoomIn and zoomOut add to or take from scale, so a scale of 1.0 becomes 1.1 after one
	 * zoomIn.
	 */
	private float zoomStep = 0.1F; // 10%
	// touch enabled
	private boolean touchEnabled = true;
	// the active sticker's frame and handles are hidden until a sticker is touched or added
	private boolean selectionHidden;

	/**
	 * Smallest zoom, set by updateMinScale so the whole bitmap fits inside the padding; zoomOut
	 * never goes below it.
	 */
	private float minScale;
	/**
	 * Current zoom of the background; applyMatrix and onDraw center the scaled bitmap on
	 * viewCenter with it.
	 */
	private float scale;

	// image dimensions
	private int bitmapHeight;
	private int bitmapWidth;

	/**
	 * Margin subtracted from each side of the view when updateMinScale computes the fitting scale.
	 */
	private int padding;

	// initial coordinates to center the image
	private float drawX;
	/**
	 * drawX and drawY hold the top-left corner of the scaled background, computed in onDraw; the
	 * watermark is translated there before it is drawn.
	 */
	private float drawY;

	// draw only when the background bitmap is available
	private boolean needBitmap = true;

	/**
	 * These are static, so every instance shares them; they are only assigned in init, and the
	 * static draw methods reach them through drawControls.
	 */
	private static Drawable rotateIcon, resizeIcon;
	private static Bitmap anchorBitmap;

	/**
	 * Hit areas around the four rotated corners, rebuilt for each candidate sticker on ACTION_DOWN
	 * from vertex pairs 0 to 3 of transformer; areas 1 and 3 start rotation, areas 2 and 4 start
	 * scaling.
	 */
	private RectF cornerRect1, cornerRect2, cornerRect3, cornerRect4;
	
	/**
	 * Chosen on ACTION_DOWN by the handle that was hit and cleared on ACTION_UP; scaleMode also
	 * blocks the two-finger branch.
	 */
	private boolean scaleMode, rotateMode;
	/**
	 * True until the first ACTION_MOVE after a down or second-finger down; that move only records
	 * baselines and changes nothing.
	 */
	private boolean firstMove;
	/**
	 * Finger positions in surface coordinates, with offsetX and offsetY subtracted; in rotate and
	 * scale mode prevX1 and prevY1 hold the sticker center instead of a finger.
	 */
	private float startX1, startY1, prevX1, prevY1, startX2, startY2, prevX2, prevY2;

	/**
	 * Scaled background bounds in view coordinates; applyMatrix sets it to null so onDraw
	 * recomputes it.
	 */
	private Rect drawRect;
	/**
	 * Position of the surface's top-left corner inside the view, from updateSurface; drawing adds
	 * it and touch handling subtracts it.
	 */
	private int offsetX, offsetY;
	/**
	 * Shift subtracted only from the last sticker's draw position in onDraw, set by setBaseOffsetX
	 * and setBaseOffsetY.
	 */
	private int baseOffsetX, baseOffsetY;
	/**
	 * Width of the anchor bitmap; each corner hit area reaches handleSize on every side, so it is
	 * 2 * handleSize wide.
	 */
	private int handleSize;

	/**
	 * A value of -1 means no finger is tracked under that slot.
	 */
	private int pointerId1, pointerId2;

	// two fingers move
	private boolean twoFingersMove = false;

	/**
	 * Surface point where the current one-finger gesture began; -1 turns off the one-finger branch
	 * of ACTION_MOVE.
	 */
	private float downX, downY;
	
	/**
	 * Draw order: index 0 is drawn first, and the last entry is the active sticker that every
	 * "top" or "active" method works on.
	 */
	private List<StickerEntry> cookiesList;
	/**
	 * Static and shared by all instances and the static draw methods; each drawing step resets
	 * matrix and sets the paint alpha it needs before using them.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private static Point viewCenter = new Point();
	private static Matrix matrix = new Matrix();

	/**
	 * bitmapCache holds one decoded bitmap per sticker id, and bitmapRefCounts how many entries in
	 * cookiesList use it; removeActiveSticker recycles the bitmap when its count drops to zero.
	 */
	private HashMap<Integer, Bitmap> bitmapCache;
	private HashMap<Integer, Integer> bitmapRefCounts;

	/**
	 * Buffer reused by getLocationOnScreen in onDraw to avoid allocating each frame.
	 */
	int[] locationOnScreen = new int[2];

	/**
	 * Reused on every ACTION_DOWN to rotate a sticker's rectangle into its four screen corners.
	 */
	PolygonShape transformer = new PolygonShape();
	/**
	 * True until the first addEntry call, which then runs updateSurface once so surfSize comes
	 * from the background before relative sizes are computed.
	 */
	boolean selectionPending = true;
	// Paster surface size
	private Point surfSize;
	/**
	 * Set when stickers are added, recoloured or touched; cleared only when removeActiveSticker
	 * empties the list. surfSize above is the drawn background size that all sticker fractions
	 * refer to.
	 */
	private boolean changed;
	/**
	 * Gets each touch event before sticker handling and is drawn after all stickers.
	 */
	private ColorPickerLoupe colorPicker;

	// background watermark
	private boolean showWatermark;
	/**
	 * Watermark icon, text paint and text bounds, rebuilt by initWatermark only when the text size
	 * changes.
	 */
	private Bitmap watermarkBitmap;
	private TextPaint watermarkPaint;
	private Rect watermarkBounds;

	/**
	 * onMeasure takes surfSize from the measured size only the first time the width is positive.
	 */
	private boolean measured = false;

	/**
	 * Distance between the two fingers at the first two-finger move; later moves scale by the
	 * ratio to it.
	 */
	private float initialDistance = 0;

    /**
     * Each constructor ends with init, which loads the handle images and allocates the lists,
     * caches and rectangles the other methods use.
     */
    public SvgImageView(Context context) {
        super(context);
        init(context);
    }

    public SvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SvgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

	/**
	 * Angle from the first line to the second in degrees, wrapped to -180..180 by angleDelta; each
	 * line points from its second point to its first. Example: a first line pointing along +x (0°)
	 * and a second along +y (90°) give 90.
	 */
	private float angleBetween(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
	    float a1 = (float) Math.atan2(y1 - y2, x1 - x2);
	    float a2 = (float) Math.atan2(y3 - y4, x3 - x4);

	    float a = (float) Math.toDegrees(a1);
	    float b = (float) Math.toDegrees(a2);

	    return angleDelta(b, a);
	}

	/**
	 * Distance from the sticker center to the finger at the first scale-mode move; the base for
	 * the later scale ratio.
	 */
	private float initialDistanceX = 0;
	private float initialDistanceY = 0;

	/**
	 * Rotates (x, y) by angle degrees around the center in screen coordinates, where y grows
	 * downwards; theta is negated so the formula matches Matrix.postRotate. Example: angle 90 and
	 * a point 1 to the right of the center gives cos -90 = 0 and sin -90 = -1, so x' = 0 and y' =
	 * 1: the point ends 1 below the center.
	 */
	private static PointF rotatePoint(float x, float y, float angle, float centerX, float centerY) {
	    PointF p = new PointF();
	    float theta = (float) Math.toRadians(-1 * angle);

	    double rotatedX = ((x - centerX) * Math.cos(theta)) + ((y - centerY) * Math.sin(theta)) + centerX;
	    double rotatedY = ((y - centerY) * Math.cos(theta)) - ((x - centerX) * Math.sin(theta)) + centerY;

	    p.x = (float) rotatedX;
	    p.y = (float) rotatedY;

	    return p;
	}

	/**
	 * Unrotated sticker bounds in surface pixels. The center sits at surfW * (svgW / 2 +
	 * leftOffset) and the width is surfW * svgW * (2 * scaleX - 1), so scaling grows the rectangle
	 * about a fixed center. Example: surfW 1000, svgW 0.25, left 0.375: scaleX 1 gives 375..625,
	 * and scaleX 1.5 gives 250..750.
	 */
	private static RectF getStickerRect(SvgCookies cookies, int surfW, int surfH, float svgW, float svgH) {
		RectF r;
		float fLeft, fRight, fTop, fBottom;

		// usual
		if (!cookies.isRotateRight && !cookies.isRotateLeft) {
			// right and bottom offsets
			fRight = (surfW * cookies.getScaleX()) * svgW + (surfW * cookies.getLeftOffset());
			fLeft = (surfW * svgW) - fRight + (2 * surfW * cookies.getLeftOffset());

			fBottom = (surfH * cookies.getScaleY()) * svgH + (surfH * cookies.getTopOffset());
			fTop = (surfH * svgH) - fBottom + (2 * surfH * cookies.getTopOffset());
			r = new RectF(fLeft, fTop, fRight, fBottom);
		} 
		else {
			// Sticker turned by 90°: its width and height fractions are swapped, and the rectangle
			// is then turned about its center by exchanging its horizontal and vertical extents.
			fRight = (surfW * cookies.getScaleX()) * svgH + (surfW * cookies.getLeftOffset());
			fLeft = (surfW * svgH) - fRight + (2 * surfW * cookies.getLeftOffset());

			fBottom = (surfH * cookies.getScaleY()) * svgW + (surfH * cookies.getTopOffset());
			fTop = (surfH * svgW) - fBottom + (2 * surfH * cookies.getTopOffset());

			float fLeft1 = (fLeft + fRight - (fBottom - fTop)) / 2;
			float fRight1 = (fLeft + fRight + (fBottom - fTop)) / 2;
			float fTop1 = (fBottom + fTop - (fRight - fLeft)) / 2;
			float fBottom1 = (fBottom + fTop + (fRight - fLeft)) / 2;

			// A left turn mirrors the rectangle vertically within the surface, keeping the height
			// of the unturned horizontal extent.
			if (cookies.isRotateLeft) {
				fTop1 = surfH - fBottom1;
				fBottom1 = fTop1 + Math.abs(fRight - fLeft);
			}
			
			r = new RectF(fLeft1, fTop1, fRight1, fBottom1);			
		}

		return r;
	}

	
    /**
     * Loads the handle images into the static fields, sets the corner hit size from the anchor
     * width, marks both pointers and the start point as unset, and allocates the sticker list,
     * caches and hit rectangles.
     */
    private void init(Context context) {
    	rotateIcon = BitmapUtils.loadResource(context.getResources(), R.drawable.rotate, true);
    	resizeIcon = BitmapUtils.loadResource(context.getResources(), R.drawable.resize, true);

    	anchorBitmap = BitmapUtils.decodeAnchor(getResources());
    	handleSize = anchorBitmap.getWidth();

        pointerId1 = -1;
        pointerId2 = -1;

		downX = -1;
        downY = -1;

    	cornerRect1 = new RectF();
    	cornerRect2 = new RectF();
    	cornerRect3 = new RectF();
    	cornerRect4 = new RectF();

    	surfSize = new Point();

    	cookiesList = new ArrayList<StickerEntry>();
    	bitmapCache = new HashMap<Integer, Bitmap>();
    	bitmapRefCounts = new HashMap<Integer, Integer>();

    	// Matrix mode is needed because fitImage and applyMatrix set the background's scale and
    	// position themselves.
    	setScaleType(ScaleType.MATRIX);
		colorPicker = new ColorPickerLoupe();

		// Renders the view through a software layer, on which drawing SVG pictures is supported.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

	// static drawing methods
	public static void drawResource(Context context, Canvas canvas, int resId, SvgCookies cookies) {
		if (context == null || canvas == null)
			throw new NullPointerException();

		// Parses the SVG from a resource, applies the cookies' colour and effect settings to it,
		// then draws it over the whole canvas through drawSvg.
		com.larvalabs.svgandroid.SVG drawer = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(context.getResources(), resId);
		drawer.applyCookies(cookies);
		drawSvg(canvas, drawer, cookies);
	}

	/**
	 * Decodes a bitmap from the cookies' URI, else their resource id, else their file path, and
	 * draws it over the whole canvas without controls. A failed decode throws
	 * NullPointerException, and a missing URI target is rethrown unchecked.
	 */
	public static void drawCookies(Context context, Canvas canvas, SvgCookies cookies) {
		if (canvas == null || cookies == null)
			throw new NullPointerException();

		Bitmap bitmap;

		// data may be external
		if (cookies.getUri() != null) {
			try {
				ContentResolver resolver = context.getContentResolver();
				InputStream in = resolver.openInputStream(cookies.getUri());
				try {
					// The finally block closes the stream even when decoding throws.
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					FileIOTools.close(in);
				}
				if (bitmap == null) {
					throw new NullPointerException("Can not open file URI! - " + cookies.getUri());
				}
			} 
			catch (FileNotFoundException ex) {
				// rethrow lets the checked exception leave a method that does not declare it.
				throw SvgImageView.<RuntimeException>rethrow(ex);
			}
		} 
		else {
			// resource ID or file path
			if (cookies.getResId() > 0)
				bitmap = BitmapFactory.decodeResource(context.getResources(), cookies.getResId());
			else
				bitmap = BitmapFactory.decodeFile(cookies.getFilePath());

			if (bitmap == null) {
				throw new NullPointerException("Can not open file path! - " + cookies.getFilePath());
			}
		}

		// A temporary entry carrying only geometry; ratios are 1 because the bitmap fills its
		// whole rectangle.
		StickerEntry entry = new StickerEntry(0, "");
		entry.cookies = cookies;
		entry.ratioX = 1;
		entry.ratioY = 1;

		Point s = new Point(canvas.getWidth(), canvas.getHeight());

		// sizes (scales) relative to canvas size
		if (!cookies.isRotateRight && !cookies.isRotateLeft) {
			entry.relativeWidth = (float) bitmap.getWidth() / s.x;
			entry.relativeHeight = (float) bitmap.getHeight() / s.y;
		}
		else {
			entry.relativeWidth = (float) bitmap.getWidth() / s.y;
			entry.relativeHeight = (float) bitmap.getHeight() / s.x;
		}

		// The canvas serves as the surface, so its size is passed as both the offsets' origin and
		// the surface size.
		normalizeEntry(entry);

		drawEntryBitmap(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), entry, bitmap, false);
	}

	/**
	 * Draws an SVG sticker: the matrix rotates about the rectangle's center, and the pre-scale
	 * flips inside the sticker's own frame before the rotation. The picture rectangle is stretched
	 * by ratioX and ratioY. A nonzero color draws the frame and handles at the full rectangle with
	 * rotation only, so the controls are never mirrored. canvas.setMatrix replaces the canvas
	 * matrix, so callers reset it afterwards.
	 */
	private static void drawEntry(Canvas canvas, int offsetX, int offsetY, int surfW, int surfH, StickerEntry entry, int color) {
		if (canvas == null)
			return;

		RectF r = getStickerRect(entry.cookies, surfW, surfH, entry.relativeWidth, entry.relativeHeight);

		// screen offsets
		r.set(r.left + offsetX, r.top + offsetY, r.right + offsetX, r.bottom + offsetY);

		float mirrorX = 1.0f;
		float mirrorY = 1.0f;

		if (entry.cookies.isFlipHorizontal())
			mirrorX = -1.0f;

		if (entry.cookies.isFlipVertical())
			mirrorY = -1.0f;

		// transform viewport
		matrix.reset();
		matrix.postRotate(entry.cookies.getAngle(), r.centerX(), r.centerY());
		matrix.preScale(mirrorX, mirrorY, r.centerX(), r.centerY());

		// r.x and r.y should be set already within the offsets
		Picture p = entry.svg.getPicture();
		float destRight = r.right;
		float destBottom = r.bottom;

		// get divider
		r.right = r.left + r.width() * entry.ratioX;
		r.bottom = r.top + r.height() * entry.ratioY;

		// update canvas
		canvas.setMatrix(matrix);
		canvas.drawPicture(p, r);

		if (color != 0) {
			r.right = destRight;
			r.bottom = destBottom;
			matrix.reset();
			matrix.postRotate(entry.cookies.getAngle(), r.centerX(), r.centerY());
			canvas.setMatrix(matrix);
			drawControls(canvas, r);
		}
	}

	/**
	 * Same geometry as drawEntry for a bitmap sticker. The cookies' alpha goes on the shared paint
	 * and is set back to 255 afterwards so later draws are opaque. A null bitmap skips the image
	 * but can still draw the controls.
	 */
	public static void drawEntryBitmap(Canvas canvas, int offsetX, int offsetY, int surfW, int surfH, StickerEntry entry, Bitmap bitmap, boolean showControls) {
		if (canvas == null) {
			return;
		}

		if (entry == null) {
			return;
		}

		RectF r = getStickerRect(entry.cookies, surfW, surfH, entry.relativeWidth, entry.relativeHeight);

		// screen offsets
		r.set(r.left + offsetX, r.top + offsetY, r.right + offsetX, r.bottom + offsetY);

		float mirrorX = 1.0f;
		float mirrorY = 1.0f;

		if (entry.cookies.isFlipHorizontal())
			mirrorX = -1.0f;

		if (entry.cookies.isFlipVertical())
			mirrorY = -1.0f;

		// transform viewport
		matrix.reset();
		matrix.postRotate(entry.cookies.getAngle(), r.centerX(), r.centerY());
		matrix.preScale(mirrorX, mirrorY, r.centerX(), r.centerY());

		// r.x and r.y should be set already within the offsets
		float destRight = r.right;
		float destBottom = r.bottom;

		// get divider
		if (bitmap != null) {
			paint.setAlpha(entry.cookies.getAlpha());

			// update canvas
			canvas.setMatrix(matrix);
			r.right = r.left + r.width() * entry.ratioX;
			r.bottom = r.top + r.height() * entry.ratioY;
			canvas.drawBitmap(bitmap, null, r, paint);

			paint.setAlpha(255);
		}

		if (showControls) {
			r.right = destRight;
			r.bottom = destBottom;
			matrix.reset();
			matrix.postRotate(entry.cookies.getAngle(), r.centerX(), r.centerY());
			canvas.setMatrix(matrix);
			drawControls(canvas, r);
		}
	}

	/**
	 * Strokes the frame, centers an anchor image on each corner, and puts rotate icons at the
	 * top-left and bottom-right corners and resize icons at the other two, the same pairs the
	 * touch code treats as rotate and scale handles. Both icon kinds are sized from the rotate
	 * icon's half width and height.
	 */
	private static void drawControls(Canvas canvas, RectF r) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(handleStrokeWidth);
		paint.setColor(selectionColor);
		canvas.drawRect(r, paint);
		
		int hSize = anchorBitmap.getWidth() / 2;
		
		int left = (int) (r.left - hSize);
		int top = (int) (r.top - hSize);
		int right = (int) (r.right - hSize);
		int bottom = (int) (r.bottom - hSize);
		
		canvas.drawBitmap(anchorBitmap, left, top, paint);
		canvas.drawBitmap(anchorBitmap, right, top, paint);
		canvas.drawBitmap(anchorBitmap, left, bottom, paint);
		canvas.drawBitmap(anchorBitmap, right, bottom, paint);


		// rotate icons
		int W = rotateIcon.getIntrinsicWidth() >> 1;
		int H = rotateIcon.getIntrinsicHeight() >> 1;
		
		rotateIcon.setBounds((int) (r.left - W), (int) (r.top - H), (int) (r.left + W), (int) (r.top + H));
		rotateIcon.draw(canvas);

		rotateIcon.setBounds((int) (r.right - W), (int) (r.bottom - H), (int) (r.right + W), (int) (r.bottom + H));
		rotateIcon.draw(canvas);		

		resizeIcon.setBounds((int) (r.left - W), (int) (r.bottom - H), (int) (r.left + W), (int) (r.bottom + H));
		resizeIcon.draw(canvas);		

		resizeIcon.setBounds((int) (r.right - W), (int) (r.top - H), (int) (r.right + W), (int) (r.top + H));
		resizeIcon.draw(canvas);
	}

	/**
	 * Builds a temporary entry for the picture; when the SVG has limits, the ratios are picture
	 * size over limits size, so a 200 px wide picture with 100 px wide limits gives ratioX 2 and a
	 * drawing rectangle twice the sticker width. It is then normalized against the canvas and
	 * drawn without controls.
	 */
	public static void drawSvg(Canvas canvas, com.larvalabs.svgandroid.SVG drawer, SvgCookies cookies) {
		if (canvas == null) {
			return;
		}

		StickerEntry entry = new StickerEntry(0, "");
		entry.svg = drawer;
		entry.cookies = cookies;

		Picture p = drawer.getPicture();
		if (drawer.hasLimits()) {
			entry.ratioX = p.getWidth() / drawer.getLimits().width();
			entry.ratioY = p.getHeight() / drawer.getLimits().height();
		} 
		else {
			entry.ratioX = 1;
			entry.ratioY = 1;
		}

		Point s = new Point(canvas.getWidth(), canvas.getHeight());

		// sizes (scales) relative to canvas size
		if (!cookies.isRotateRight && !cookies.isRotateLeft) {
			entry.relativeWidth = (float) p.getWidth() / s.x;
			entry.relativeHeight = (float) p.getHeight() / s.y;
		}
		else {
			entry.relativeWidth = (float) p.getWidth() / s.y;
			entry.relativeHeight = (float) p.getHeight() / s.x;
		}

		normalizeEntry(entry);

		drawEntry(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), entry, 0);
	}

	/**
	 * Parses an SVG file and draws it over the whole canvas; a parse with no picture throws
	 * SVGParseException, and a missing file is rethrown unchecked.
	 */
	public static void drawSvgFile(Canvas canvas, String filePath, SvgCookies cookies) {
		if (canvas == null || filePath == null || cookies == null)
			throw new NullPointerException();

		try {
			com.larvalabs.svgandroid.SVG drawer = com.larvalabs.svgandroid.SVGParser.getSVGFromInputStream(new FileInputStream(filePath));
			if (drawer == null || drawer.getPicture() == null)
				throw new SVGParseException("Can not open file!");

			drawer.applyCookies(cookies);
			drawSvg(canvas, drawer, cookies);
		} 
		catch (FileNotFoundException ex) {
			throw SvgImageView.<RuntimeException>rethrow(ex);
		}
	}

	/**
	 * Registers a bitmap sticker. The per-id count lets entries with the same id share one cached
	 * bitmap; removeActiveSticker recycles it when the count reaches zero.
	 */
	private void addEntry(SvgCookies cookies, boolean add, StickerEntry entry, Bitmap b, boolean isDecor) {
		// The entry is appended, so it becomes the active sticker.
		cookiesList.add(entry);

		// The first entry for an id starts its count at 1; each further entry adds 1.
		Integer count = bitmapRefCounts.get(entry.id);
		if (count == null) {
			bitmapRefCounts.put(entry.id, 1);
		} 
		else {
			bitmapRefCounts.put(entry.id, count + 1);
		}

		entry.ratioX = 1;
		entry.ratioY = 1;

		// Only the first add refreshes the surface, so surfSize comes from the background before
		// the relative sizes below use it.
		if (selectionPending) {
			selectionPending = false;
			updateSurface();
		}

		// sizes (scales) relative to surface size
		entry.relativeWidth = (float) b.getWidth() / surfSize.x;
		entry.relativeHeight = (float) b.getHeight() / surfSize.y;

		if (!add) {
			if (cookies == null) {
				entry.cookies = new SvgCookies(entry.id);
				entry.defaultCookies = new SvgCookies(entry.id);

				// A diff of 2 makes normalizeEntry scale the larger side to half the surface.
				entry.cookies.setDiff(2.0f);
				entry.defaultCookies.setDiff(2.0f);
				
				normalizeEntry(entry);

				entry.cookies.isPng = true;
				entry.defaultCookies.isPng = true;

				entry.cookies.isDecor = isDecor;
				entry.defaultCookies.isDecor = isDecor;
				
				// Centers the sticker: with relativeWidth 0.5 on a 1000 px surface, offX is 250
				// and the left offset 0.25, which puts the center of getStickerRect at 500.
				float offX = ((1.0f - entry.relativeWidth) / 2) * surfSize.x;
				float offY = ((1.0f - entry.relativeHeight) / 2) * surfSize.y;

				entry.defaultCookies.setLeftOffset(offX / surfSize.x);
				entry.defaultCookies.setTopOffset(offY / surfSize.y);

				entry.cookies.setLeftOffset(offX / surfSize.x);
				entry.cookies.setTopOffset(offY / surfSize.y);
			} 
			else {
				entry.cookies = cookies;
				// Given cookies are kept as the current state, and a copy serves as the base that
				// gestures start from.
				entry.defaultCookies = new SvgCookies(cookies);
				entry.cookies.setDiff(2.0f);
				entry.defaultCookies.setDiff(2.0f);

				normalizeEntry(entry);
			}
		}

		changed = true;
		selectionHidden = false;

		// Passes the surface bounds in view coordinates to the grid shown during gestures.
		GridPainter.updateBounds(offsetX, offsetY, offsetX + surfSize.x, offsetY + surfSize.y);
	}
	
	/**
	 * Scales both fractions so the larger one becomes 1 / diff while keeping their ratio. Example:
	 * 0.4 and 0.2 with diff 2 give 0.5 and 0.25.
	 */
	private static void normalizeEntry(StickerEntry entry) {
		float maxSize = Math.max(entry.relativeWidth, entry.relativeHeight);

		entry.relativeWidth = entry.relativeWidth / maxSize / entry.cookies.getDiff();
		entry.relativeHeight = entry.relativeHeight / maxSize / entry.cookies.getDiff();
	}
	
	/**
	 * Returns the four corners of the rectangle rotated by the cookies' angle about its center, in
	 * the order top-left, top-right, bottom-right, bottom-left.
	 */
	private static PointF[] getCornerPoints(SvgCookies cookies, RectF dstRect) {
		PointF[] p = new PointF[4];

	    float cx = dstRect.centerX();
	    float cy = dstRect.centerY();
	    
	    p[0] = rotatePoint(dstRect.left, dstRect.top, cookies.getAngle(), cx, cy);
	    p[1] = rotatePoint(dstRect.right, dstRect.top, cookies.getAngle(), cx, cy);
	    p[2] = rotatePoint(dstRect.right, dstRect.bottom, cookies.getAngle(), cx, cy);
	    p[3] = rotatePoint(dstRect.left, dstRect.bottom, cookies.getAngle(), cx, cy);
	    
	    return p;
	}

	/**
	 * Only an EditorStickersActivity context is told the new active id and asked to refresh its
	 * controls and menu; any exception from those calls is ignored.
	 */
	private void notifyEditor(Context context) {
		if (context == null)
			return;

		if (context instanceof EditorStickersActivity) {
			try {
				((EditorStickersActivity) context).setActiveStickerId(getActiveStickerId());
				((EditorStickersActivity) context).refreshControls();
				((EditorStickersActivity) context).onActiveStickerChanged(getActiveStickerId());
				((EditorStickersActivity) context).refreshMenu();
			} catch (Exception e) {}
		}
	}

	/**
	 * Registers an SVG sticker. The ratios come from the picture size over its limits, as in
	 * drawSvg. New cookies are centered on the surface; stored cookies keep their offsets unless
	 * touch is off, in which case the sticker is recentered. In both cases defaultCookies is a
	 * fresh object that only receives the offsets.
	 */
	private void placeEntry(StickerEntry entry) {
		updateSurface();

		Picture picture = entry.svg.getPicture();

		if (entry.svg.hasLimits()) {
			entry.ratioX = picture.getWidth() / entry.svg.getLimits().width();
			entry.ratioY = picture.getHeight() / entry.svg.getLimits().height();
		} 
		else {
			entry.ratioX = 1;
			entry.ratioY = 1;
		}

		boolean needCookies = entry.cookies == null;

		// store default cookies
		entry.defaultCookies = new SvgCookies(entry.id);

		if (needCookies) {
			entry.cookies = new SvgCookies(entry.id);
		}

		// Before a background is laid out the surface size may be zero, so the picture's own size
		// is used to avoid dividing by zero below.
		if (surfSize.x == 0) {
			surfSize.x = picture.getWidth();
		}

		
		if (surfSize.y == 0) {
			surfSize.y = picture.getHeight();
		}

		// sizes (scales) relative to surface size
		entry.relativeWidth = (float) picture.getWidth() / surfSize.x;
		entry.relativeHeight = (float) picture.getHeight() / surfSize.y;

		entry.cookies.setDiff(2.0f);
		entry.defaultCookies.setDiff(2.0f);
		
		normalizeEntry(entry);

		// adding default cookies
		if (needCookies) {
			float offX = ((1.0f - entry.relativeWidth) / 2) * surfSize.x;
			float offY = ((1.0f - entry.relativeHeight) / 2) * surfSize.y;

			entry.defaultCookies.setLeftOffset(offX / surfSize.x);
			entry.defaultCookies.setTopOffset(offY / surfSize.y);

			entry.cookies.setLeftOffset(offX / surfSize.x);
			entry.cookies.setTopOffset(offY / surfSize.y);

			// The sticker's colour flags apply from the start, as for stickers placed with cookies.
			entry.svg.applyCookies(entry.cookies);
			cookiesList.add(entry);
		} 
		else {
			// without touch handling the sticker is centered
			if (!touchEnabled) {
				float offX = ((1.0f - entry.relativeWidth) / 2) * surfSize.x;
				float offY = ((1.0f - entry.relativeHeight) / 2) * surfSize.y;

				entry.cookies.setLeftOffset(offX / surfSize.x);
				entry.cookies.setTopOffset(offY / surfSize.y);
			}

			entry.defaultCookies.setLeftOffset(entry.cookies.getLeftOffset());
			entry.defaultCookies.setTopOffset(entry.cookies.getTopOffset());

			// The entry must be in the list before setSVGAlpha, which applies the alpha to the
			// last entry.
			cookiesList.add(entry);

			setSVGAlpha(entry.cookies.getAlpha());
		}

		changed = true;
		selectionHidden = false;

		GridPainter.updateBounds(offsetX, offsetY, offsetX + surfSize.x, offsetY + surfSize.y);
	}

	/**
	 * Получить текущие размеры на которых рисуется SvgImageView с учетом ориентации и
	 * полученные в результате преобразования внешней матрицы(Scale)
	 */
	private void updateSurface() {
		// get drawable bitmap
		BitmapDrawable bmpDrawable = (BitmapDrawable) getDrawable();
		// Nothing changes when there is no background; the cast expects the drawable to be a
		// BitmapDrawable.
		if (bmpDrawable == null) {
			return;
		}

		Bitmap drawBitmap = bmpDrawable.getBitmap();
		if (drawBitmap == null) {
			return;
		}

		int dw = getWidth();
		int dh = getHeight();

		// Entries 0 and 4 of the image matrix are its x and y scale. Example: a 1000x800 bitmap at
		// scale 1.04 gives a 1040x832 surface, and a 1080x1920 view gives offsets 20 and 544, the
		// position fitImage and applyMatrix center it at.
		Matrix stickerMatrix = getImageMatrix();

		float[] values = new float[9];
		stickerMatrix.getValues(values);

		int sx = (int) (drawBitmap.getWidth() * values[0]);
		int sy = (int) (drawBitmap.getHeight() * values[4]);

		surfSize.x = sx;
		surfSize.y = sy;

		offsetX = (dw - surfSize.x) / 2;
		offsetY = (dh - surfSize.y) / 2;
		
		// create if need
		initWatermark();
	}

	/**
	 * Moves the element at the index to the end of the list.
	 * В итоге, выделенный наклейка помещается в конец списка, и
	 * рисуется в самую последнюю очередь, "поверх" всех.
	 */
	private void setSelectedAndInvalidate(int index) {
		// The entry moves to the end of the list, becoming the active sticker and drawn last, and
		// its frame shows again.
		StickerEntry entry = cookiesList.remove(index);
		cookiesList.add(entry);
		selectionHidden = false;
		invalidate();
	}
	
	private void updateMinScale() {
		// Skipped before layout, when the view still has no size.
		if (getWidth() == 0 || getHeight() == 0)
			return;

		// Fits along the axis with the smaller ratio of view to bitmap, so the whole bitmap shows.
		// Example: view 1080x1920, bitmap 1000x1000, padding 20: 1040/1000 < 1880/1000, so
		// minScale = 1.04. The current zoom is reset to that scale.
		if ((float) (getWidth() - (padding * 2)) / bitmapWidth < (float) (getHeight() - (padding * 2)) / bitmapHeight) {
			minScale = (float) (getWidth() - (padding * 2)) / (float) bitmapWidth;
		} 
		else {
			minScale = (float) (getHeight() - (padding * 2)) / (float) bitmapHeight;
		}

		scale = minScale;
	}

	/**
	 * Resets the zoom to minScale and centers the bitmap. Example: view 1080x1920, bitmap
	 * 1000x1000, scale 1.04: translateX is 540 - 520 = 20 and translateY 960 - 520 = 440. Before
	 * layout, updateMinScale returns early and the current scale is used.
	 */
	private void fitImage() {
		updateMinScale();

		Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);
		float translateX = getWidth() / 2 - scale * (bitmapWidth / 2.0f);
		float translateY = getHeight() / 2 - scale * (bitmapHeight / 2.0f);

		matrix.postTranslate(translateX, translateY);
		setImageMatrix(matrix);
	}
	
	/**
	 * viewCenter is static, so the last instance to call this sets it for all of them.
	 */
	private void updateCenter() {
		try {
			viewCenter.x = getWidth() / 2;
			viewCenter.y = getHeight() / 2;
		} catch (Exception e) {
			// do nothing here
		}
	}

	/**
	 * Rebuilds the image matrix for the current scale around viewCenter, clears drawRect so onDraw
	 * recomputes it, and refreshes the surface; stickers follow the new size because their
	 * geometry is stored as fractions of it.
	 */
	private void applyMatrix() {
		drawRect = null;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(viewCenter.x - (0.5f * bitmapWidth * scale), viewCenter.y - (0.5f * bitmapHeight * scale));

		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		updateSurface();
		invalidate();
	}

	/**
	 * Prepares the watermark icon and text paint for the current surface size
	 */
	private void initWatermark() {
		// For version types 1 and 2 showWatermark keeps its value, which starts false; any other
		// type reads the app's watermark setting.
		final int selector = AppContextProvider.getVersionType();
		if (selector != 1 && selector != 2) {
			showWatermark = AppContextProvider.isWatermarkEnabled();
		}

		if (showWatermark) {
			// create watermark parameters and some other stuff here
			final int textSize = surfSize.x / 28;
			final int margin = textSize / 20;
			if (watermarkBounds == null)
				watermarkBounds = new Rect();
			if (watermarkPaint == null)
				watermarkPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			// re-create surface info if size was changed only
			if (watermarkBitmap == null || Float.compare(watermarkPaint.getTextSize(), textSize) != 0) {
				watermarkPaint.setTextSize(textSize);
				final String appName = "Photo Studio";
				watermarkPaint.getTextBounds(appName, 0, appName.length(), watermarkBounds);

				if (watermarkBitmap != null)
					watermarkBitmap.recycle();
				watermarkBitmap = BitmapLoader.decodeScaledMax(null, R.drawable.watermark_icon, watermarkBounds.height() + margin * 4, null);
			}
		}
	}

	/**
	 * Java's remainder keeps the sign, so -370 becomes -10 and 370 becomes 10; results lie between
	 * -360 and 360.
	 */
	float normalizeAngle(float angle) {
	    return angle % 360;
	}

	/**
	 * Wraps the difference to -180..180, so turning from -170 to 170 is -20 rather than 340.
	 */
	float angleDelta(float angle1, float angle2) {
	    angle1 = normalizeAngle(angle1);
	    angle2 = normalizeAngle(angle2);
	    float a = angle1 - angle2;
	    
	    if (a < -180) {
	        a += 360;
	    } 
	    else if (a > 180) {
	        a -= 360;
	    }
	    return a;
	}

	public int getStickersCount() {
		if (cookiesList == null)
			return 0;

		return cookiesList.size();
	}

	/**
	 * The argument is used as a list position; 0 is returned for an empty list or a sticker
	 * without cookies.
	 */
	public int getStickerColor(int stickerId) {
		if (cookiesList.size() == 0)
			return 0;

		StickerEntry entry = cookiesList.get(stickerId);
		if (entry.cookies != null) {
			return entry.cookies.getNewColor();
		}

		return 0;
	}

	/**
	 * SVG stickers get the glow on their drawer at once; bitmap stickers only store it in their
	 * cookies.
	 */
	public void setStickerGlowSize(int stickerId, float glowSize) {
		if (cookiesList.isEmpty())
			return;

		StickerEntry entry = cookiesList.get(stickerId);
		if (entry.cookies == null)
			return;

		if (!entry.cookies.isPng) {
			entry.svg.setGlowSize(glowSize);
		}

		entry.cookies.setGlowSize(glowSize);
		invalidate();
	}

	/**
	 * Applies to the active sticker, the last in the list.
	 */
	public void setBorder(int color, int width) {		
		if (cookiesList.size() == 0) {
			return;
		}

		int index = cookiesList.size() - 1;
		setBorder(index, color, width);
	}

	/**
	 * changed is set before the cookies check, so it is set even when nothing is recoloured; the
	 * replacement is stored in the cookies and, for SVG stickers, applied to the drawer.
	 */
	public void replaceColor(int index, int fromColor, int newColor) {
		if (cookiesList.size() == 0)
			return;

		changed = true;
		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		entry.cookies.setReplaceColor(fromColor, newColor);

		if (!entry.cookies.isPng) {
			cookiesList.get(index).svg.replaceColor(fromColor, newColor);
		}

		invalidate();
	}

	/**
	 * Parses an SVG resource into a new entry; without cookies placeEntry centers it.
	 */
	public void addResourceSticker(int id, int stickerId, SvgCookies cookies) {
		com.larvalabs.svgandroid.SVG drawer = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(getResources(), stickerId);

		StickerEntry entry = new StickerEntry(id, stickerId);
		entry.svg = drawer;

		if (cookies != null) {
			entry.cookies = cookies;
		}

		placeEntry(entry);
	}

	/**
	 * Entries with the same id reuse the cached bitmap instead of decoding again.
	 */
	public void addBitmapResource(int id, int stickerId, SvgCookies cookies, boolean isDecor) {
		StickerEntry entry = new StickerEntry(id, stickerId);

		Bitmap bitmap = bitmapCache.get(entry.id);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), stickerId);
			bitmapCache.put(entry.id, bitmap);
		}

		addEntry(cookies, false, entry, bitmap, isDecor);
	}

	/**
	 * A file that parses without a picture throws SVGParseException before any entry is added.
	 */
	public void addFileSvg(int id, String filePath, SvgCookies cookies) throws FileNotFoundException {
		com.larvalabs.svgandroid.SVG drawer = com.larvalabs.svgandroid.SVGParser.getSVGFromInputStream(new FileInputStream(filePath));
		if (drawer == null || drawer.getPicture() == null)
			throw new SVGParseException("Can not open file!");

		StickerEntry entry = new StickerEntry(id, filePath);
		entry.svg = drawer;

		if (cookies != null) {
			entry.cookies = cookies;
		}

		placeEntry(entry);
	}

	/**
	 * A file that cannot be decoded throws before anything is cached or added.
	 */
	public void addFileBitmap(int id, String filePath, SvgCookies cookies, boolean isDecor) {
		StickerEntry entry = new StickerEntry(id, filePath);

		Bitmap bitmap = bitmapCache.get(entry.id);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap == null)
				throw new NullPointerException("Can not open file path! - " + filePath);
			bitmapCache.put(entry.id, bitmap);
		}

		addEntry(cookies, false, entry, bitmap, isDecor);
	}

	/**
	 * Picks one of four add methods by format (PNG or SVG) and source; a resource id of 0 means
	 * the file path is used.
	 */
	public void addClipart(Clipart clipart, int id, SvgCookies cookies, boolean isDecor) throws FileNotFoundException {
		if (clipart.isPng()) {
			if (clipart.getResourceId() != 0) {
				addBitmapResource(id, clipart.getResourceId(), cookies, isDecor);
			} 
			else {
				addFileBitmap(id, clipart.getFullPath(), cookies, isDecor);
			}
		} 
		else {
			if (clipart.getResourceId() != 0) {
				addResourceSticker(id, clipart.getResourceId(), cookies);
			} 
			else {
				addFileSvg(id, clipart.getFullPath(), cookies);
			}
		}
	}

	/**
	 * Passes the flag on to the colour picker's disable call.
	 */
	public void finishColorPicker(boolean enable) {
		colorPicker.disable(enable);
	}

	/**
	 * Returns 255 for an empty list or a sticker without cookies.
	 */
	public int getGlowAlpha(int index) {
		if (cookiesList.isEmpty())
			return 255;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return 255;

		return entry.cookies.getGlowAlpha();
	}
	
	/**
	 * Removes the active sticker. For a bitmap sticker the id's count drops by one, and at zero
	 * the count and cached bitmap are removed and the bitmap recycled. Example: two entries with
	 * id 5 give a count of 2; the first removal leaves 1 and keeps the bitmap, the second recycles
	 * it. An entry without cookies is removed with no count change.
	 */
	public void removeActiveSticker() {
		synchronized (cookiesList) {
			if (cookiesList == null || cookiesList.size() <= 0)
				return;

			StickerEntry entry = cookiesList.remove(cookiesList.size() - 1);
			if (entry.cookies == null)
				return;
			
			// dec reference
			if (entry.cookies.isPng) {
				int newCount = bitmapRefCounts.get(entry.id) - 1;

				if (newCount == 0) {
					bitmapRefCounts.remove(entry.id);
					Bitmap bitmap = bitmapCache.remove(entry.id);
					if (bitmap != null) {
						bitmap.recycle();
					}
				} 
				else {
					bitmapRefCounts.put(entry.id, newCount);
				}
			}

			// An empty list means there is nothing left to save.
			if (cookiesList.size() < 1) {
				changed = false;
			}

			invalidate();
		}
	}

	public void setGlowAlpha(int index, int alpha) {
		if (cookiesList.isEmpty())
			return;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		if (!entry.cookies.isPng) {
			entry.svg.setGlowAlpha(alpha);
		}

		entry.cookies.setGlowAlpha(alpha);
		invalidate();
	}

	public void setBorder(int index, int color, int width) {
		if (cookiesList.isEmpty())
			return;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		if (!entry.cookies.isPng) {
			entry.svg.setStroke(color, width);
		}

		entry.cookies.setBorder(color, width);
		invalidate();
	}

	public float getGlowSize(int index) {
		if (cookiesList.isEmpty())
			return 0;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return 0;

		return entry.cookies.getGlowSize();
	}

	/**
	 * Writes each entry's id, source and relative sizes into its own cookies object and returns
	 * those objects in a Vector, skipping entries without cookies; X and Y carry relativeWidth and
	 * relativeHeight.
	 */
	public Object getCookies() {
		Vector<SvgCookies> cookiesList = new Vector<SvgCookies>();
		for (StickerEntry entry : this.cookiesList) {
			SvgCookies cookies = entry.cookies;
			if (cookies == null)
				continue;

			cookies.setFilePath(entry.filePath);		
			cookies.setResId(entry.resId);
			cookies.setId(entry.id);

			cookies.setX(entry.relativeWidth);
			cookies.setY(entry.relativeHeight);

			cookiesList.add(cookies);
		}

		return cookiesList;
	}

	public void setGlowColorAt(int index, int color) {
		if (cookiesList.isEmpty())
			return;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		if (!entry.cookies.isPng) {
			entry.svg.setGlowColor(color);
		}

		entry.cookies.setGlowColor(color);
		invalidate();
	}

	public int getGlowColor(int index) {
		if (cookiesList.isEmpty())
			return 0;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return 0;

		return entry.cookies.getGlowColor();
	}

	/**
	 * Centers the active sticker vertically: relativeHeight 0.3 gives a top offset of 0.35. The
	 * defaults are updated too, so the next drag starts from the centered spot.
	 */
	public void alignVertical() {
		if (cookiesList.size() == 0) {
			return;
		}

		int index = cookiesList.size() - 1;
		StickerEntry entry = cookiesList.get(index);
		SvgCookies cookies = entry.cookies;

		if (cookies == null) {
			return;
		}

		SvgCookies defaultCookies = entry.defaultCookies;
		// Center the image vertically to get equal top/bottom offsets
		float offY = ((1.0f - entry.relativeHeight) / 2) * surfSize.y;

		cookies.setTopOffset(offY / surfSize.y);
		defaultCookies.setTopOffset(offY / surfSize.y);
		invalidate();
	}

	public int getBorderColor(int index) {
		if (cookiesList.isEmpty())
			return 0;

		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return 0;

		return entry.cookies.getBorderColor();
	}

	/**
	 * Horizontal counterpart of alignVertical, centering by relativeWidth and updating both the
	 * current and default left offsets.
	 */
	public void alignHorizontal() {
		if (cookiesList.size() == 0)
			return;

		int index = cookiesList.size() - 1;
		StickerEntry entry = cookiesList.get(index);
		SvgCookies cookies = entry.cookies;

		if (cookies == null) {
			return;
		}

		SvgCookies defaultCookies = entry.defaultCookies;

		// Center the image horizontally to get equal left/right offsets
		float offX = ((1.0f - entry.relativeWidth) / 2) * surfSize.x;

		cookies.setLeftOffset(offX / surfSize.x);
		defaultCookies.setLeftOffset(offX / surfSize.x);
		invalidate();
	}

	public boolean hasChanges() {
		return changed;
	}

	public void flipVertical() {
		if (cookiesList.size() == 0)
			return;

		int index = cookiesList.size() - 1;
		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		entry.cookies.flipVertical();
		invalidate();
	}

	public int getActiveElementColor() {
		if (cookiesList.size() > 0) {
			return getStickerColor(cookiesList.size() - 1);
		}

		return 0;
	}

	/**
	 * Bottom of the active sticker's unturned rectangle in view coordinates; the list must not be
	 * empty.
	 */
	public float getActiveStickerBottom() {
		return getStickerRect(cookiesList.get(cookiesList.size() - 1).cookies, surfSize.x, surfSize.y, cookiesList.get(cookiesList.size() - 1).relativeWidth, cookiesList.get(cookiesList.size() - 1).relativeHeight).bottom + offsetY;
	}

	/**
	 * Height of the active sticker's unturned rectangle in surface pixels; the list must not be
	 * empty.
	 */
	public float getActiveStickerHeight() {
		return getStickerRect(cookiesList.get(cookiesList.size() - 1).cookies, surfSize.x, surfSize.y, cookiesList.get(cookiesList.size() - 1).relativeWidth, cookiesList.get(cookiesList.size() - 1).relativeHeight).height();
	}

	/**
	 * 0 stands for no sticker.
	 */
	public int getActiveStickerId() {
		if (cookiesList.size() > 0) {
			return cookiesList.get(cookiesList.size() - 1).id;
		}

		return 0;
	}	

	/**
	 * Right edge of the active sticker's unturned rectangle in view coordinates; the list must not
	 * be empty.
	 */
	public float getActiveStickerRight() {
		return getStickerRect(cookiesList.get(cookiesList.size() - 1).cookies, surfSize.x, surfSize.y, cookiesList.get(cookiesList.size() - 1).relativeWidth, cookiesList.get(cookiesList.size() - 1).relativeHeight).right + offsetX;
	}

	public int getBorderColorFromTop() {
		if (cookiesList.size() > 0) {
			return getBorderColor(cookiesList.size() - 1);
		}

		return 0;
	}

	public int getColor() {
		return colorPicker.getPickedColor();
	}

	public int getGlowAlphaFromTop() {
		if (cookiesList.size() > 0) {
			return getGlowAlpha(cookiesList.size() - 1);
		}

		return 0;
	}

	public int getGlowColorFromTop() {
		if (cookiesList.size() > 0) {
			return getGlowColor(cookiesList.size() - 1);
		}

		return 0;
	}

	public float getGlowSizeFromTop() {
		if (cookiesList.size() > 0) {
			return getGlowSize(cookiesList.size() - 1);
		}

		return 0;
	}

	/**
	 * drawRect is only set in onDraw, so this needs a draw since the last applyMatrix.
	 */
	public int getImageTop() {
		return drawRect.top;
	}

	/**
	 * Displayed width of the background at the current zoom.
	 */
	public float getLastWidth() {
		return scale * bitmapWidth;
	}

	/**
	 * Alpha of the active sticker, or 255 when there is none.
	 */
	public int getSVGAlpha() {
		if (cookiesList == null || cookiesList.size() == 0) {
			return 255;
		}
		StickerEntry entry = cookiesList.get(cookiesList.size() - 1);
		if (entry == null || entry.cookies == null) {
			return 255;
		} 
		else {
			return entry.cookies.getAlpha();
		}
	}

	/**
	 * Returns the live Point that later layout and zoom changes overwrite.
	 */
	public Point getmSurfSize() {
		return surfSize;
	}

	public void flipHorizontal() {
		if (cookiesList.size() == 0)
			return;

		int index = cookiesList.size() - 1;
		StickerEntry entry = cookiesList.get(index);
		if (entry.cookies == null)
			return;

		entry.cookies.flipHorizontal();
		invalidate();
	}

	public void resetBaseOffsetY() {
	    baseOffsetY = 0;
	}

	public void resetBaseOffsetX() {
		baseOffsetX = 0;
	}

	/**
	 * Upper zoom limit is 4: a scale of 3.95 plus one step becomes 4.0.
	 */
	public void zoomIn() {
		scale += zoomStep;
		if (scale > 4.0f) {
			scale = 4.0f;
		}

		applyMatrix();
	}

	/**
	 * Clamped at minScale, so the bitmap never shrinks below its fitting size.
	 */
	public void zoomOut() {
		scale -= zoomStep;
		if (scale < minScale) {
			scale = minScale;
		}

		applyMatrix();
	}

	public boolean hasActiveSticker() {
		return cookiesList.size() > 0;
	}

	/**
	 * False when there is no active sticker or it has no cookies.
	 */
	public boolean isActiveStickerPng() {
		if (cookiesList.isEmpty())
			return false;

		StickerEntry entry = cookiesList.get(cookiesList.size() - 1);
		if (entry.cookies == null)
			return false;

		return entry.cookies.isPng;
	}

    /**
     * Drops each entry whose id StickerManager no longer knows. For bitmap stickers the id's
     * cached bitmap is recycled and its count removed at once, and later entries with the same id
     * find neither.
     */
    public void removeMissingStickers() {
        StickerEntry entry;
        int i = 0;

        for (Iterator<StickerEntry> iterator = cookiesList.iterator(); iterator.hasNext();) {
            entry = iterator.next();
            if (entry != null && entry.cookies != null && StickerManager.getInstance().getClipart(entry.id) == null) {
	            iterator.remove();

                if (entry.cookies.isPng) {
                	if (bitmapCache.containsKey(entry.id) || bitmapRefCounts.containsKey(entry.id)) {
                		Bitmap bitmap = bitmapCache.remove(entry.id);
                		if (bitmap != null) {
		                	bitmap.recycle();
                        }
                		bitmapRefCounts.remove(entry.id);
                    }
	            }
            }
            ++i;
        }
    }

	/**
	 * Releases the colour picker along with the view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		colorPicker.release();
	}

	/**
	 * Draws the background, then the stickers in list order so later ones cover earlier ones, then
	 * the colour picker and the watermark. Only the last sticker gets the base offset and, when
	 * touch is on and the selection is not hidden, its frame and handles.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// skip drawing while the background bitmap is missing or recycled
		if (needBitmap) {
			Drawable d = getDrawable();
			if (d == null)
				return;

			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if (bitmap == null || bitmap.isRecycled())
				return;
		}

		super.onDraw(canvas);

		// Computed only after applyMatrix cleared it or on the first draw.
		if (drawRect == null) {
			drawX = viewCenter.x - 0.5f * (bitmapWidth * scale);
			drawY = viewCenter.y - 0.5f * (bitmapHeight * scale);

			drawRect = new Rect();
			drawRect.left = (int) drawX;
			drawRect.right = (int) (drawRect.left + bitmapWidth * scale);
			drawRect.top = (int) drawY;
			drawRect.bottom = (int) (drawRect.top + bitmapHeight * scale);
		}

		// when canvas and view size are not equal, the location on screen
		// is used as correction
		int screenX, screenY;
		if (canvas.getWidth() == this.getWidth() && canvas.getHeight() == this.getHeight()) {
			screenX = screenY = 0;
		} 
		else {
			this.getLocationOnScreen(locationOnScreen);
			screenX = locationOnScreen[0];
			screenY = locationOnScreen[1];
		}

		for (int i = 0; i < cookiesList.size(); i++) {
			// baseOffset has been calculated for last sticker only,
			// other stickers should not be moved
	        int vX = 0, vY = 0;
	        if (i == cookiesList.size() - 1) {
	        	vX = baseOffsetX;
	        	vY = baseOffsetY; 
	        }

			StickerEntry entry = cookiesList.get(i);
			if (entry.cookies != null) {
				if (entry.cookies.isPng) {
					Bitmap bitmap;
					bitmap = bitmapCache.get(entry.id);
					
					drawEntryBitmap(canvas, offsetX + screenX - vX, offsetY + screenY - vY, surfSize.x, surfSize.y, entry, bitmap, touchEnabled && !selectionHidden && i == cookiesList.size() - 1);
				} 
				else {
					drawEntry(canvas, offsetX + screenX - vX, offsetY + screenY - vY, surfSize.x, surfSize.y, entry, touchEnabled && !selectionHidden && i == cookiesList.size() - 1 ? -1 : 0);
				}
			}
		}

		// The sticker draws replace the canvas matrix, so it is reset before the picker and
		// watermark are drawn in view coordinates.
		matrix.reset();
		canvas.setMatrix(matrix);
		colorPicker.draw(canvas);

		// draw watermark on top
		if (showWatermark && watermarkBitmap != null) {
			canvas.save();
			canvas.translate(drawX, drawY);
			BitmapUtils2.drawWatermark(canvas, watermarkBitmap, "Photo Studio", watermarkPaint, watermarkBounds, 0, 0, surfSize.x, surfSize.y);
			canvas.restore();
		}
	}

	/**
	 * Only the first measure with a positive width sets surfSize, to the measured size;
	 * updateSurface later replaces it with the background size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int surfW, surfH;

		surfW = MeasureSpec.getSize(widthMeasureSpec);
		surfH = MeasureSpec.getSize(heightMeasureSpec);

		if (surfW > 0 && !measured) {
			measured = true;
			surfSize = new Point(surfW, surfH);

			// create if need
			initWatermark();

			if (cookiesList != null && cookiesList.size() > 0) {
				// обновляем контур текущего стикера
				invalidate();
			}
		}
	}

	/**
	 * The colour picker gets the event first. With touch off, events are consumed with no effect;
	 * with no stickers they are not consumed. Any other event marks the view changed and works on
	 * the active sticker.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// use separate processor for color pick
		if (colorPicker.onTouch(this, event)) {
			return true;
		}

		// correct reaction on click
		if (!touchEnabled)
			return true;

		int index;

		if (cookiesList.size() == 0)
			return false;

		changed = true;
		StickerEntry entry = cookiesList.get(cookiesList.size() - 1);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				prevX1 = event.getX() - offsetX;
				prevY1 = event.getY() - offsetY;
				pointerId1 = event.getPointerId(0);
				firstMove = true;

				// Hit testing runs from the top sticker down, so the topmost hit wins; per sticker
				// a rotate corner beats a scale corner, which beats the body. The break leaves the
				// for loop, not the switch.
				for (index = cookiesList.size() - 1; index >= 0; index--) {
					entry = cookiesList.get(index);
					if (entry.cookies == null)
						continue;

					final RectF dstRect = getStickerRect(entry.cookies, surfSize.x, surfSize.y, entry.relativeWidth, entry.relativeHeight);

					// rotated corners of the sticker
					transformer.setFromRectF(dstRect);
					transformer.setPivot(dstRect.centerX(), dstRect.centerY());
					transformer.rotate(entry.cookies.getAngle());

					cornerRect1.set(transformer.getVertices()[0] - handleSize, transformer.getVertices()[1] - handleSize,
							transformer.getVertices()[0] + handleSize, transformer.getVertices()[1] + handleSize);
					cornerRect2.set(transformer.getVertices()[2] - handleSize, transformer.getVertices()[3] - handleSize,
							transformer.getVertices()[2] + handleSize, transformer.getVertices()[3] + handleSize);
					cornerRect4.set(transformer.getVertices()[6] - handleSize, transformer.getVertices()[7] - handleSize,
							transformer.getVertices()[6] + handleSize, transformer.getVertices()[7] + handleSize);
					cornerRect3.set(transformer.getVertices()[4] - handleSize, transformer.getVertices()[5] - handleSize,
							transformer.getVertices()[4] + handleSize, transformer.getVertices()[5] + handleSize);

					if (cornerRect1.contains(prevX1, prevY1) || cornerRect3.contains(prevX1, prevY1)) {
						rotateMode = true;
						downX = prevX1;
						downY = prevY1;
						setSelectedAndInvalidate(index);
						notifyEditor(getContext());
						invalidate();
						break;
					} 
					else if (cornerRect2.contains(prevX1, prevY1) || cornerRect4.contains(prevX1, prevY1)) {
						scaleMode = true;
						downX = prevX1;
						downY = prevY1;
						setSelectedAndInvalidate(index);
						notifyEditor(getContext());
						invalidate();
						break;
					} 
					else {
						scaleMode = false;
						if (dstRect.contains(prevX1, prevY1)) {
							downX = prevX1;
							downY = prevY1;
							setSelectedAndInvalidate(index);
							notifyEditor(getContext());
							break;
						}
					}
				}

				// A touch outside every sticker still sets the start point, so a drag that follows
				// moves the active sticker.
				if (index == -1) {
					// we have not found a sticker
					downX = prevX1;
					downY = prevY1;
				}
				GridPainter.show();
				break;
				
			// A second finger turns off the one-finger branch by clearing downX and downY;
			// ACTION_POINTER_UP does not restore them, so single-finger dragging stays off until
			// the next ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_DOWN:
				prevX2 = event.getX() - offsetX;
				prevY2 = event.getY() - offsetY;

				// note the pointer id for second finger
				pointerId2 = event.getPointerId(event.getActionIndex());
				firstMove = true;
				downX = -1;
				downY = -1;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				pointerId2 = -1;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (entry.cookies == null || entry.defaultCookies == null)
					break;

				// Two-finger gesture: the first move stores the finger distance and the current
				// scales as the base. Later moves add the turn of the line between the fingers to
				// the angle and set the scale to sqrt(distance / initial) times the base, clamped
				// to 0.70..1.75. Example: doubling the distance gives 1.414 from a base of 1.0,
				// and four times the distance gives 2, clamped to 1.75.
				if (pointerId1 != -1 && pointerId2 != -1 && !scaleMode) {
					float currX1, currY1, currX2, currY2;

					try {
						// get coordinates of first finger
						currX1 = event.getX(event.findPointerIndex(pointerId1)) - offsetX;
						currY1 = event.getY(event.findPointerIndex(pointerId1)) - offsetY;

						currX2 = event.getX(event.findPointerIndex(pointerId2)) - offsetX;
						currY2 = event.getY(event.findPointerIndex(pointerId2)) - offsetY;
					} 
					catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						break;
					}

					float deltaX = currX1 - currX2;
					float deltaY = currY1 - currY2;

					float newDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
					if (firstMove) {
						firstMove = false;
						initialDistance = newDistance;

						entry.defaultCookies.setScaleX(entry.cookies.getScaleX());
						entry.defaultCookies.setScaleY(entry.cookies.getScaleY());

						startX1 = currX1;
						startX2 = currX2;

						startY1 = currY1;
						startY2 = currY2;
					} 
					else {
						// increment angle here
						float angleDiff = angleBetween(prevX2, prevY2, prevX1, prevY1, currX1, currY1, currX2, currY2);

						entry.cookies.incAngle(angleDiff);
						if (initialDistance != 0) {
							float offsetXDiff;
							float offsetYDiff;

							// determine if we need to move
							if (twoFingersMove) {
								// With two-finger moving on, the offset is the base offset plus
								// the midpoint's shift as a fraction of the surface.
								offsetXDiff = ((currX1 + currX2) / 2 - (startX1 + startX2) / 2) / surfSize.x + entry.defaultCookies.getLeftOffset();
								entry.cookies.setLeftOffset(offsetXDiff);

								offsetYDiff = ((currY1 + currY2) / 2 - (startY1 + startY2) / 2) / surfSize.y + entry.defaultCookies.getTopOffset();
								entry.cookies.setTopOffset(offsetYDiff);
							}

							offsetXDiff = (float) Math.sqrt(newDistance / initialDistance) * entry.defaultCookies.getScaleX();
							offsetYDiff = (float) Math.sqrt(newDistance / initialDistance) * entry.defaultCookies.getScaleY();

							// clamp to min/max scale
							if (offsetXDiff <= 0.70f)
								offsetXDiff = 0.70f;

							if (offsetXDiff >= 1.75f)
								offsetXDiff = 1.75f;

							if (offsetYDiff <= 0.70f)
								offsetYDiff = 0.70f;

							if (offsetYDiff >= 1.75f)
								offsetYDiff = 1.75f;

							entry.cookies.setScaleX(offsetXDiff);
							entry.cookies.setScaleY(offsetYDiff);
						}

						invalidate();

						RectF r = getStickerRect(entry.cookies, surfSize.x, surfSize.y, entry.relativeWidth, entry.relativeHeight);
						getCornerPoints(entry.cookies, r);
					}

					// Stored crosswise so both lines passed to angleBetween point from the second
					// finger to the first.
					prevX2 = currX1;
					prevY2 = currY1;

					prevX1 = currX2;
					prevY1 = currY2;
				} 
				else if (downX != -1 && downY != -1) {
					// Rotate mode: the angle grows by the turn of the line from the sticker center
					// to the finger; prevX1 and prevY1 keep the center for the next move.
					if (rotateMode) {
						float scaleOffsetY, scaleOffsetX;
						float centerX, centerY;
						final RectF dstRect = getStickerRect(entry.cookies, surfSize.x, surfSize.y, entry.relativeWidth, entry.relativeHeight);

						// rotate
						try {
							scaleOffsetX = event.getX(event.findPointerIndex(pointerId1)) - offsetX;
							scaleOffsetY = event.getY(event.findPointerIndex(pointerId1)) - offsetY;

							centerX = dstRect.centerX();
							centerY = dstRect.centerY();
						} 
						catch (IllegalArgumentException ex) {
							ex.printStackTrace();
							break;
						}

						if (firstMove) {
							firstMove = false;
						} else {
							float angleDiff = angleBetween(prevX2, prevY2, prevX1, prevY1, scaleOffsetX, scaleOffsetY, centerX, centerY);
							entry.cookies.incAngle(angleDiff);
						}

						prevX2 = scaleOffsetX;
						prevY2 = scaleOffsetY;

						prevX1 = centerX;
						prevY1 = centerY;
					} 
					else if (scaleMode) {
						float scaleOffsetY, scaleOffsetX;
						final RectF dstRect = getStickerRect(entry.cookies, surfSize.x, surfSize.y, entry.relativeWidth, entry.relativeHeight);
						try {
							scaleOffsetX = event.getX(event.findPointerIndex(pointerId1)) - offsetX;
							scaleOffsetY = event.getY(event.findPointerIndex(pointerId1)) - offsetY;

							prevX1 = dstRect.centerX();
							prevY1 = dstRect.centerY();
						} 
						catch (IllegalArgumentException ex) {
							ex.printStackTrace();
							break;
						}
						
						float dx = scaleOffsetX - prevX1;
						float dy = scaleOffsetY - prevY1;
						float newDistance = (float) Math.sqrt(dx * dx + dy * dy);
						if (firstMove) {
							firstMove = false;
							initialDistanceX = newDistance;
							initialDistanceY = newDistance;
							
							entry.defaultCookies.setScaleX(entry.cookies.getScaleX());
							entry.defaultCookies.setScaleY(entry.cookies.getScaleY());
						}
						else {
							if (initialDistanceX != 0) {
								float scaleValueX = (float) Math.sqrt(newDistance / initialDistanceX) * entry.defaultCookies.getScaleX();

								// check for min/max scale
								if (scaleValueX <= 0.70f)
									scaleValueX = 0.70f;
								if (scaleValueX >= 1.75f)
									scaleValueX = 1.75f;
								
								entry.cookies.setScaleX(scaleValueX);
							}
							
							if (initialDistanceY != 0) {
								float scaleValueY = (float) Math.sqrt(newDistance / initialDistanceY) * entry.defaultCookies.getScaleY();

								// check for min/max scale
								if (scaleValueY <= 0.70f)
									scaleValueY = 0.70f;
								if (scaleValueY >= 1.75f)
									scaleValueY = 1.75f;
								
								entry.cookies.setScaleY(scaleValueY);
							}
						}

						prevX2 = scaleOffsetX;
						prevY2 = scaleOffsetY;
						
						prevX1 = dstRect.centerX();
						prevY1 = dstRect.centerY();
					} else {
						float moveOffsetX = event.getX(event.findPointerIndex(pointerId1)) - offsetX;
						float moveOffsetY = event.getY(event.findPointerIndex(pointerId1)) - offsetY;

						float actualScaleX = surfSize.x;
						float actualScaleY = surfSize.y;

						// Plain drag: the base offset plus the finger's travel as a fraction of
						// the surface; a 100 px drag on a 1000 px surface moves the left offset
						// from 0.25 to 0.35. The offset is not clamped.
						float offsetXDiff = (moveOffsetX - downX) / actualScaleX + entry.defaultCookies.getLeftOffset();
						entry.cookies.setLeftOffset(offsetXDiff);

						float offsetYDiff = (moveOffsetY - downY) / actualScaleY + entry.defaultCookies.getTopOffset();
						entry.cookies.setTopOffset(offsetYDiff);
					}
					invalidate();
				}

				break;
			case MotionEvent.ACTION_UP:
				pointerId1 = -1;

				// Offsets are committed to the defaults here so the next drag starts from the new
				// spot; scales are committed at the first move of the next scale gesture.
				if (entry.cookies != null && entry.defaultCookies != null) {
					// set default as current sticker was moved
					entry.defaultCookies.setLeftOffset(entry.cookies.getLeftOffset());
					entry.defaultCookies.setTopOffset(entry.cookies.getTopOffset());
				}

				downX = -1;
				downY = -1;
				scaleMode = false;
				rotateMode = false;
				GridPainter.hide();
				break;
		}

		return true;
	}

	/**
	 * Turns the picker on; from then on it receives touches before sticker handling and draws over
	 * the stickers.
	 */
	public void enableColorPicker() {
		colorPicker.enable();
		invalidate();
	}

	public boolean isColorPickerEnabled() {
		return colorPicker.isEnabled();
	}

	/** Hides the active sticker's frame and handles; it stays the active one. */
	public void deselectActiveSticker() {
		selectionHidden = true;
	}

	// disable touch processor
	public void disableTransform() {
		// Also hides the controls in onDraw and makes placeEntry center stickers that come with
		// cookies.
		touchEnabled = false;
	}

	/**
	 * Replaces black in the active sticker with the given colour; any exception is ignored.
	 */
	public void setActiveElementNewColor(int color) {
		try {
			if (cookiesList.size() > 0) {
				replaceColor(cookiesList.size() - 1, Color.BLACK, color);
			}
		} catch(Exception ex) {
			// do nothing
		}
	}
	
	/**
	 * Sets an absolute angle on the active sticker, unlike the gestures, which add to it.
	 */
	public void setAngle(float angle) {
		if (cookiesList.size() == 0)
			return;

		StickerEntry entry = cookiesList.get(cookiesList.size() - 1);
		if (entry.cookies != null) {
			entry.cookies.setAngle(angle);
			invalidate();
		}
	}

	/**
	 * Stores how far the active sticker's right edge lies beyond the given x in view coordinates;
	 * onDraw shifts that sticker left by it, so its edge lands at x. Example: edge at 800 and an
	 * argument of 600 give 200. The list must not be empty.
	 */
	public void setBaseOffsetX(int baseOffsetX) {
    	this.baseOffsetX = (int) (getStickerRect(cookiesList.get(cookiesList.size() - 1).cookies, surfSize.x, surfSize.y, cookiesList.get(cookiesList.size() - 1).relativeWidth, cookiesList.get(cookiesList.size() - 1).relativeHeight).right + offsetX - baseOffsetX);
	}

	/**
	 * Vertical counterpart: stores how far the active sticker's bottom lies below the given y, and
	 * onDraw shifts that sticker up by it.
	 */
	public void setBaseOffsetY(int baseOffsetY) {
    	this.baseOffsetY = (int) (getStickerRect(cookiesList.get(cookiesList.size() - 1).cookies, surfSize.x, surfSize.y, cookiesList.get(cookiesList.size() - 1).relativeWidth, cookiesList.get(cookiesList.size() - 1).relativeHeight).bottom + offsetY - baseOffsetY);
	}

	/**
	 * Sets the background, keeps its size for the zoom math, resets the zoom to the fitting scale
	 * and records the view center; fitImage needs the new size, so the size is stored first.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;

		super.setImageBitmap(bitmap);

		// cache size
		if (bitmapHeight != bitmap.getHeight() || bitmapWidth != bitmap.getWidth()) {
			bitmapHeight = bitmap.getHeight();
			bitmapWidth = bitmap.getWidth();
		}

		fitImage();
		updateCenter();
	}

	public void setColorPickerListener(ColorPickerLoupe.LoupeListener listener) {
		colorPicker.setListener(listener);
	}

	/**
	 * Applies to the active sticker; nothing happens with an empty list.
	 */
	public void setGlowAlphaToTop(int alpha) {
		if (cookiesList.size() != 0) {
			setGlowAlpha(cookiesList.size() - 1, alpha);
		}
	}

	public void setGlowColor(int color) {
		if (cookiesList.isEmpty())
			return;

		setGlowColorAt(cookiesList.size() - 1, color);
	}

	/**
	 * Applies to the active sticker through setStickerGlowSize; nothing happens with an empty
	 * list.
	 */
	public void setGlowSizeToTop(float glowSize) {
		if (cookiesList.size() != 0) {
			setStickerGlowSize(cookiesList.size() - 1, glowSize);
		}
	}

	// when set, nothing is drawn until a background bitmap is available
	public void setNeedBitmap(boolean needBitmap) {
		this.needBitmap = needBitmap;
	}

	/**
	 * SVG stickers re-apply all their cookies to the drawer; bitmap stickers read the alpha from
	 * their cookies at draw time.
	 */
	public void setSVGAlpha(int alpha) {
		if (cookiesList.size() != 0) {
			StickerEntry entry = cookiesList.get(cookiesList.size() - 1);
			if (entry.cookies == null)
				return;

			entry.cookies.setAlpha(alpha);
			if (!entry.cookies.isPng) {
				entry.svg.applyCookies(entry.cookies);
			}

			invalidate();
		}
	}

	/**
	 * Lets the two-finger gesture also move the sticker by the shift of the fingers' midpoint.
	 */
	public void setTwoFingersMove(boolean enable) {
		twoFingersMove = enable;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Callers fix T as RuntimeException, so no throws clause is needed; the cast is unchecked
		// and erased, so the original exception is thrown unchanged, and the return type lets
		// callers write throw rethrow(ex).
		throw (T) thrown;
	}
}
