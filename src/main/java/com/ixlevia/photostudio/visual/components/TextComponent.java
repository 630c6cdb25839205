/*
 * Holds one editable, styled text object that is laid out, hit-tested and drawn on a canvas inside
 * a container rectangle supplied by a BoundsProvider. Text arrives through the TextWatcher,
 * setText or a TextCookie and lands in textBuffer. From there updateGeometry rebuilds the
 * TextPathLayout and the padded textRect, and setRotation rebuilds the rotated hit polygons and
 * handle squares that onTouchEvent tests against. draw renders, in order, the figure or bubble
 * background, the glow, the outline, the fill (colour, texture or gradient shader, optionally
 * alpha-masked) and the handles. Most mutators end in notifyChanged so Observable observers
 * redraw. textRect, centerX/centerY, rotation, anchorPoint and the scratch textMatrix are shared
 * by nearly every method.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.algorithm.TextRenderTask;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.backgroundbuilder.BackgroundBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.PolygonShape;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.data.TransformState;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BitmapUtils2;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.BubbleManager2;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.RotationDetector;
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TransformUtils;
import com.ixlevia.photostudio.utils.history.UndoHistory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.UUID;

/**
 * Implements the rotation-detector and bubble-manager listener callbacks (onRotate,
 * onRotationReset, onContainerHeightChanged) besides the Observable change notifications.
 */
public class TextComponent extends Observable implements RotationDetector.Listener, BubbleManager.Listener {
	/**
	 * NONE means drawFigureBackground draws no shape; only a loaded bubble SVG can then appear
	 * behind the text.
	 */
	public static final DrawFigureBgHelper.ShapeType DEFAULT_SHAPE_TYPE = DrawFigureBgHelper.ShapeType.NONE;

    /**
     * Half the side of the square hit area around anchorPoint used by checkAnchorTouch; init
     * replaces the 50 with half the light icon's width.
     */
    private int touchRadius = 50;

	/**
	 * Set on ACTION_DOWN inside mainBox; together with rotateTouch, scaleTouch and anchorTouched
	 * it decides what onTouchEvent returns and whether the editor is activated.
	 */
	private boolean dragging;
	private boolean touchEnabled = true;
	private boolean controlsVisible = false;
	/**
	 * True while text is being typed: resizeToText may recentre the box, drawHandles draws nothing
	 * and the figure shape background is skipped.
	 */
	private boolean editMode = true;
	private boolean outlineVisible = true;
    private boolean vertical = false;
    // flipVertical mirrors x and flipHorizontal mirrors y (see draw).
    private boolean flipVertical, flipHorizontal;
    private boolean multiColorMode = false;
	/**
	 * When set, the box is centred on containerRect instead of containerWidth / 2, and touches
	 * that grab nothing are consumed only while the editor is active.
	 */
	private boolean standalone;
	/**
	 * Routes all touches to handleShaderTouch and draws the texture bitmap under the text as a
	 * positioning preview.
	 */
	private boolean textureMoveMode = false;
	/**
	 * Routes touches to handleMaskOffsetTouch, checked after textureMoveMode.
	 */
	private boolean maskTouchMode;
	/**
	 * Alpha mask composited over the text with DST_IN; null means no mask layer is used in draw.
	 */
	private Bitmap maskBitmap;
	private Matrix maskMatrix;
	private int maskId = 0;
	private int maskIndex = 0;
	/**
	 * User zoom of the mask, clamped by maskScaleDetector to 0.4..3.
	 */
	private float maskScale = 1.0f;
	private boolean maskFlipH;
	private boolean maskFlipV;
	/**
	 * Mask offsets are fractions of the inner text area (textRect minus 40 px of padding), so they
	 * survive box resizes.
	 */
	private float maskOffsetX;
	private float maskOffsetY;
	/**
	 * Per-gesture flags, all cleared on ACTION_UP; multiTouch also suppresses single-finger
	 * dragging after a second finger lands.
	 */
	private boolean rotateTouch, scaleTouch, gestureBlocked, multiTouch;
	/**
	 * True while the box is being dragged; shape backgrounds and outlines are skipped while it is
	 * set.
	 */
	private boolean moving;

	/**
	 * startScale is textScale when a scale handle is pressed; lastRotation is the angle at the end
	 * of the previous gesture, subtracted in the handle-rotation formula.
	 */
	private float startScale, lastRotation;
    private boolean anchorTouched;
    private boolean shadowEnabled;
    private boolean glowEnabled;
	/**
	 * Marks text that was moved or loaded, which stops resizeToText from recentring it; a tap
	 * shorter than 2.5 px clears it on ACTION_UP.
	 */
	private boolean textDirty;
	/**
	 * One-shot request for resizeToText to recentre the box horizontally; resizeToText clears it.
	 */
	private boolean boundsChanged;
	private float lastX, lastY, touchDownX, touchDownY;
	/**
	 * Light icon position in screen coordinates; (-1, -1) is the unset marker tested by
	 * initAnchorIfUnset. The shadow ratios are derived from it.
	 */
	private PointF anchorPoint = new PointF(-1.0f, -1.0f);
	private PointF dragOrigin = new PointF();
	/**
	 * Text layout box plus 20 px padding on every side, in unrotated container coordinates;
	 * rotation is applied around centerX/centerY only at draw and in hit testing.
	 */
	private RectF textRect = new RectF();
	private RectF figureRect = new RectF();
    /**
     * Scratch matrix: every user resets it first, so it carries no state between calls.
     */
    private Matrix textMatrix = new Matrix();
    /**
     * Offset of the anchor from the box centre, multiplied by 0.1 and divided by the box size; an
     * anchor 200 px left of centre in a 400 px wide box gives 0.05.
     */
    private float shadowXRatio, shadowYRatio;
    private int shadowRadius = 50;
    private int shadowAlpha = 255;
	/**
	 * mainBox is textRect grown by borderOffset and rotated, used for the inside-object test;
	 * innerBox is the rotated unpadded area whose first vertex toCookie stores as the position.
	 */
	private PolygonShape mainBox;
	private PolygonShape rotateBox;
	private PolygonShape innerBox;
	/**
	 * Corner hit squares rebuilt by setRotation around the rotated corners of mainBox.
	 */
	private RectF topLeftHandle;
	private RectF topRightHandle;
	private RectF bottomLeftHandle;
	private RectF bottomRightHandle;
	private RectF topEdgeHandle;
	private RectF bottomEdgeHandle;

	private TextPaint textPaint;
	private Paint lightPaint;
	private Paint dimPaint;
	private Paint clearPaint;
	/**
	 * Raw typed text; buildSpannedText derives the displayed form, inserting line breaks in
	 * vertical mode.
	 */
	private final StringBuffer textBuffer = new StringBuffer();
	private Context context;
	private Bitmap cornerBitmap;
	private Drawable rotateIcon;
	private Drawable resizeIcon;
	private Bitmap lightonBitmap;
    private int colorAlpha = 255;
	private int borderAlpha = 255;
	private float availableHeight;
	private int editorPosition;
    private Bitmap imageBitmap;
	/**
	 * Character index in textBuffer mapped to an ARGB colour; null means the fill colour covers
	 * every character.
	 */
	private HashMap<Integer, Integer> charColors;
    private SvgCookies svgCookies;
	private com.larvalabs.svgandroid.SVG bubbleSvg;
	private com.larvalabs.svgandroid.SVG bubbleOutlineSvg;
    private int bubbleId;
    private int bubbleColor;
    private int bubbleColorAlpha = 255;
    private int bubbleBorderColor;
    private float bubbleBorderSize = 0.0f;
    private int bubbleGlowColor;
    private int bubbleGlowAlpha = 255;
    private float bubbleGlowSize = 0.0f;
    private boolean bubbleFlipH = false;
    private boolean bubbleFlipV = false;

    private TextWatcher textWatcher;
	private UndoHistory.Callback onChangeListener;
    private int selectedColor;
	private int fillColor;
	/**
	 * Text path set aside while multi-colour mode is on; setMultiColorMode restores it.
	 */
	private TextPath pathBackup;
	/**
	 * currentLine is written by charIndexAt; previousLine and previousChar remember the last
	 * painted hit so paintCharColor can fill gaps during a drag.
	 */
	private int currentLine;
	private int previousLine = 0;
	private int previousChar = -1;
	private ArrayList<Integer> selectedChars = new ArrayList<>();
	private Paint borderPaint;
    private ScaleGestureDetector scaleDetector;
    private TextScaleListener textScaleListener;
    private RotationDetector rotationDetector;
    private AlphaChangeListener sizeListener;
	/**
	 * textSize / baseTextSize; every size change goes through this ratio so it is kept in step
	 * with textPaint.
	 */
	private float textScale = 1.0f;
	/**
	 * Pixel size for scale 1, read from a dimension resource in init.
	 */
	private float baseTextSize;
	private float textSize;
	private int containerWidth;
	private int containerBottom;
	private int containerHeight;
	private BoundsProvider boundsProvider;
    private DrawFigureBgHelper.ShapeType shapeType = DEFAULT_SHAPE_TYPE;
    private DrawFigureBgHelper.DrawType drawType = DrawFigureBgHelper.DrawType.COLOR;
    private Rect containerRect;
    private Rect defaultBounds;
    /**
     * Line spacing multiplier passed to each TextPathLayout; extraHeight compensates for it.
     */
    private float lineSpacing = 1.0f;
    /**
     * Fraction of availableHeight used as the text size by reset and onContainerHeightChanged.
     */
    private float sizeRatio = 0.65f;

    private BubbleListener editListener;
    /**
     * Starting width of the box in px, set to 60 in init and used by updateContainerBounds.
     */
    private int defaultWidth;

	private boolean colorSet;
	/**
	 * Fill source ids: -1 means none. setColor, setTextureId and setGradientId keep at most one of
	 * texture and gradient set.
	 */
	private int textureId = -1;
	private int gradientId = -1;
	private int textureAlpha = 100;
	private int gradientAlpha = 100;
	private int fontIndex = -1;
	private int fontId = 0;
	private int typefaceCode = -1;

    private BorderListener editor;
	/**
	 * Display lines from the last split of the spanned text; charIndexAt and the gradient builders
	 * read them, so they must be refreshed after text changes.
	 */
	private String[] lines;
	private int borderColor;
    /**
     * borderSize is a fraction of the text size; borderOffset is its pixel equivalent from
     * measureLineHeight, used as the draw shift and mainBox inflation.
     */
    private float borderSize;
    private int borderOffset;
    private Shader borderShader;
    private Bitmap borderTextureBitmap;
    private int borderTextureId = -1;
    private int borderGradientId = -1;
    private int blurRadius = 0;
    private int backgroundColor = 0;
    private Bitmap backgroundBitmap;
    private int backgroundOpacity = 100;
    private float thickness = 5.0f;
    /**
     * Set by alignRightEdge or alignBottomEdge; restoreAlign then moves the box back to
     * savedLeft/savedBottom and clears it.
     */
    private boolean alignPending;
    /**
     * Vertical correction for lineSpacing returned by TextRenderTask; added to the box height and
     * to the draw offset.
     */
    private float extraHeight = 0.0f;
    private Bitmap textureBitmap;
    private Shader textureShader;
    private Paint texturePaint;
	/**
	 * Texture zoom, clamped to 0.4..3 by shaderScaleDetector.
	 */
	private float shaderScale = 1.0f;
	/**
	 * Texture offsets as fractions of the inner text area; the saved pair holds the other
	 * orientation's values and setVertical swaps them.
	 */
	private float shaderXOffset, shaderYOffset;
	private float savedOffsetX, savedOffsetY;
    /**
     * textureMatrix is null whenever no valid texture is set in draw, which makes drawLayeredText
     * use shaderMatrix instead.
     */
    private Matrix textureMatrix = new Matrix();
    private Matrix shaderMatrix = new Matrix();
    private Matrix figureMatrix = new Matrix();
    private ScaleGestureDetector shaderScaleDetector;
	private ScaleGestureDetector maskScaleDetector;
	private float textureScale = 1.0f;
	private int backgroundTextureId = -1;
    private boolean frameVisible;
    private boolean suspended;
    private boolean maskMode;
	private TextPathLayout textLayout;
	/**
	 * Upper bound for textScale in pinch scaling and the fit computations.
	 */
	private float maxScale = 8.0f;
	/**
	 * Part of isInteractive, which decides the interactive flag of every layout built here.
	 */
	private boolean fitToContainer = true;
	private float rotation;
	/**
	 * Position remembered before an edge snap or while editing, restored by restoreAlign.
	 */
	private float savedBottom;
	private float savedLeft;
	/**
	 * Rotation pivot; updateCenter resets it from textRect, and a drag moves it by the same delta
	 * as the box.
	 */
	private float centerX;
	private float centerY;
	private int glowSize;
	private int glowAlpha;
	private int glowColor;
	private Paint maskDrawPaint;
	/**
	 * alignmentIndex is the settings code: 0 normal, 1 opposite, 2 centre.
	 */
	private Layout.Alignment alignment;
    private int alignmentIndex;
	private UUID uniqueId;
	private int templateId;

	/**
	 * Same as the five-argument constructor with fitToContainer true.
	 */
	public TextComponent(Context context, BoundsProvider boundsProvider, int editorPosition, boolean standalone) {
		this(context, boundsProvider, editorPosition, standalone, true);
	}

	/**
	 * A context that implements BorderListener becomes the editor. init runs last because it needs
	 * context and the paints created here.
	 */
	public TextComponent(Context context, BoundsProvider boundsProvider, int editorPosition, boolean standalone, boolean fitToContainer) {
		if (context instanceof BorderListener) {
			this.editor = (BorderListener) context;
	    }
		this.boundsProvider = boundsProvider;
		this.standalone = standalone;
		this.context = context;
		this.editorPosition = editorPosition;
        this.fitToContainer = fitToContainer;
        defaultBounds = new Rect(0, 0, 10, 10);

		texturePaint = new Paint();
		// Half-transparent paint for the texture preview drawn in textureMoveMode.
		texturePaint.setAlpha(122);
	    maskMatrix = new Matrix();
		maskDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// DST_IN keeps existing pixels only where the mask is opaque, so drawing maskBitmap over a
		// layer cuts the text to the mask shape.
		maskDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		init();
	}

    /**
     * Width of "T" times size; setBorderSize uses it to turn a fraction into pixels, so 30 px for
     * "T" with 0.1 gives a 3 px offset.
     */
    private static float measureLineHeight(Paint paint, float size) {
        return paint.measureText("T") * size;
	}

	/**
	 * Maps a line spacing multiplier to a 0..100 progress: 0.3 gives 0, 0.65 gives 25, 1.0 gives
	 * 50 and 1.15 gives 75.
	 */
	public static int scaleToProgress(float scale) {
		return (int) (scale > 1.f ? (scale - 1.f) * 50.f / 0.29999995f + 50.f : (scale - 0.3f) * 50.f / 0.7f + 0.f);
	}

	// The inverse of scaleToProgress: 0 → 0.3, 50 → 1, 100 → 1.3.
	public static float toLineSpacingMultiplier(int progress) {
		// Progress 75 goes to the upper branch: 1 + 25 × 0.3 / 50 = 1.15; progress 25 gives 0.3 +
		// 25 × 0.7 / 50 = 0.65.
		return progress > 50 ? 1.f + (progress - 50) * 0.29999995f / 50.f : 0.3f + progress * 0.7f / 50.f;
	}

	// Maps a point given in text-local coordinates to the index of the character under it, or -1.
	private int charIndexAt(float[] coords) {
		// Negative coordinates lie left of or above the box, so no character is hit.
		if (coords[0] < 0 || coords[1] < 0) {
			return -1;
		}

		if (isVertical()) {
			// Each character occupies its own row of equal height in the inner area; a 440 px box
			// with 10 characters has 40 px rows, so y = 120 maps to (120 - 20) / 40 = 2.
			return (int) ((coords[1] - 20.f) / ((textRect.height() - 40.f) / textBuffer.toString().length()));
		}

		currentLine = (int) ((coords[1] - 20.f) / ((textRect.height() - 40.f) / lines.length));
		if (currentLine >= lines.length) {
			currentLine = lines.length - 1;
		}

		float actualLineWidth = textPaint.measureText(lines[currentLine]);
		float clickX;
		// Converts x to a position from the start of the line, which depends on where the
		// alignment puts that line: centred lines start after half the free width, normal ones
		// after the 20 px padding, opposite ones at the right.
		if (alignment == null || alignment == Layout.Alignment.ALIGN_CENTER) {
			clickX = coords[0] - (textRect.width() - actualLineWidth) / 2;
		} else if (alignment == Layout.Alignment.ALIGN_NORMAL) {
			clickX = coords[0] - 20.f;
		} else {
			clickX = coords[0] - (textRect.width() - actualLineWidth) + 20.f;
		}

		int index = 0;
		// Past the end of the line selects its last character; otherwise the first character whose
		// cumulative width reaches clickX.
		if (clickX > actualLineWidth) {
			index = lines[currentLine].length() - 1;
		} else {
			char[] chars = lines[currentLine].toCharArray();
			for (int i = 0; i < lines[currentLine].length(); i++) {
				if (textPaint.measureText(chars, 0, i + 1) >= clickX) {
					index = i;
					break;
				}
			}
		}
		if (index < 0) {
			index = 0;
		} else if (index >= lines[currentLine].length()) {
			index = lines[currentLine].length() - 1;
		}
		if (currentLine > 0) {
			for (int l = 0; l < currentLine; l++) {
				index = index + lines[l].length() + 1;
			}
		}
		return index;
	}

	/**
	 * Rotates about the centre of textRect, which may differ from centerX/centerY while a drag is
	 * in progress.
	 */
	private PointF rotatePoint(PointF point, float angle) {
		PointF result = new PointF();
		float[] pointsArray = {point.x, point.y};
		textMatrix.reset();
		textMatrix.preRotate(angle, textRect.centerX(), textRect.centerY());
		textMatrix.mapPoints(pointsArray);
		result.x = pointsArray[0];
		result.y = pointsArray[1];

		return result;
	}

    /**
     * Returns a grown copy; rect itself is left unchanged.
     */
    private static RectF inflateRect(RectF rect, float inflater) {
		RectF newrect = new RectF(rect);
		newrect.left -= inflater;
		newrect.top -= inflater;
		newrect.right += inflater;
		newrect.bottom += inflater;
        return newrect;
    }

    /**
     * Draws a bubble SVG (when both SVGs are loaded and drawType is SVG) or otherwise a figure
     * shape (when one is chosen and editing is off) behind the text. The shape is skipped while
     * moving. With a mask and something to draw, the background gets its own layer so the mask
     * clips it as well as the text.
     */
    private void drawFigureBackground(Canvas canvas, float translateX, float translateY, boolean hasMask) {
        boolean saveLayer = hasMask && (bubbleSvg != null && bubbleOutlineSvg != null && drawType == DrawFigureBgHelper.DrawType.SVG
                || shapeType != DrawFigureBgHelper.ShapeType.NONE && !editMode && !moving);
        // layerID is only read when saveLayer is true.
        int layerID = saveLayer ? canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG) : 0;

        if (bubbleSvg != null && bubbleOutlineSvg != null && drawType == DrawFigureBgHelper.DrawType.SVG) {
            figureRect.set(textRect.left, textRect.top, textRect.right, textRect.bottom);
            bubbleSvg.setAlpha(bubbleColorAlpha);
            bubbleSvg.setGlowAlpha(bubbleGlowAlpha);
            bubbleSvg.setStroke(bubbleBorderColor, (int) bubbleBorderSize);
            DrawFigureBgHelper.drawPictureFlipped(canvas, figureRect, bubbleSvg.getPicture(), bubbleOutlineSvg,
                    bubbleFlipH, bubbleFlipV);
        } else if (shapeType != DrawFigureBgHelper.ShapeType.NONE && !editMode) {
            figureRect.set(textRect.left, textRect.top, textRect.right, textRect.bottom);

            if (!moving) {
                // Both default width and height come from the container height.
                DrawFigureBgHelper.setDefaultWidth(containerRect.height());
                DrawFigureBgHelper.setDefaultHeight(containerRect.height());
                DrawFigureBgHelper.drawShape(canvas, shapeType, imageBitmap, figureRect, containerRect, rotation, centerX, centerY,
                        drawType, backgroundBitmap, blurRadius, backgroundColor, backgroundOpacity, thickness, vertical);
            }
        }

        if (saveLayer) {
            // Shifts to the text origin used by draw so the mask lands where the text is;
            // restoreToCount then also drops this translation.
            canvas.translate(translateX, translateY);
            canvas.drawBitmap(maskBitmap, maskMatrix, maskDrawPaint);

            canvas.restoreToCount(layerID);
        }
    }

	/**
	 * Draws outline then fill at the given offset. correction is how far the glyph bounds reach
	 * below the last line's descent; the canvas is moved up by it and moved back at the end, so 12
	 * px bounds against an 8 px descent shift everything up 4 px.
	 */
	private void drawLayeredText(Canvas canvas, StaticLayout layout, StaticLayout targetLayout, int offset) {
		canvas.translate(offset, offset);

        Rect r = new Rect();
        textPaint.getTextBounds(layout.getText().toString(), 0, layout.getText().length(), r);
        float correction = Math.max(r.bottom - layout.getLineDescent(layout.getLineCount() - 1), 0);
        layout.getLineBounds(0, r);
        canvas.translate(-0.0f, -correction);

        TextPaint paint = layout.getPaint();
	    int alpha = paint.getAlpha();
		// The outline goes in its own layer before the fill, so the fill covers the inner half of
		// the stroke.
		if (targetLayout != null) {
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
			paint.setAlpha(alpha);
            TextRenderTask.drawOutlinedText(canvas, layout, targetLayout, offset,
                    borderGradientId != -1 && getTextPathDetails().getTextPath() == null);
			canvas.restore();
		}
		if (textureShader == null) {
            // A fully transparent fill colour is not drawn, leaving only the outline, glow or
            // shadow.
            if (Color.alpha(paint.getColor()) != 0) {
                layout.draw(canvas);
            }
		} else {
			// Gradient bitmaps are stretched to the layout width (600 px over a 1080 px bitmap
			// gives 0.556); on a text path they are made twice as wide and moved up and left to
			// cover the curved text.
			if (gradientId != -1 && textureBitmap != null) {
				if (shaderMatrix == null) {
					shaderMatrix = new Matrix();
				} else {
					shaderMatrix.reset();
				}
				if (getTextPathDetails().getTextPath() == null) {
					textureScale = (float) textLayout.getWidth() / textureBitmap.getWidth();
					shaderMatrix.postScale(textureScale, textureScale);
				} else {
					textureScale = textLayout.getWidth() * 2.f / textureBitmap.getWidth();
					shaderMatrix.postScale(textureScale, textureScale);
					shaderMatrix.postTranslate(-textLayout.getWidth() * 0.5f, -textLayout.getHeight());
				}
			}
            // textureMatrix, built in draw from the texture's own placement, wins over the
            // gradient matrix.
            textureShader.setLocalMatrix(textureMatrix != null ? textureMatrix : shaderMatrix);

			Shader shader = paint.getShader();
			// Percent alpha of the active fill to 0..255: 50 gives 127.
			int drawAlpha = (int) ((textureId >= 0 ? textureAlpha : gradientAlpha) / 100.f * 255.f);
			paint.setAlpha(drawAlpha < 0 ? 0 : drawAlpha); // we have to guard from the values < 0
			paint.setShader(textureShader);
            // Gradients on straight text are drawn line by line through applyShader; if that fails
            // the whole layout is drawn with one matrix.
            if (!(gradientId != -1 && getTextPathDetails().getTextPath() == null && applyShader(canvas, layout))) {
                layout.draw(canvas);
            }
			// The paint belongs to the layout and is reused for later draws, so its shader and
			// alpha are put back.
			paint.setShader(shader);
		}

		paint.setAlpha(alpha);
        canvas.translate(0, correction);
	}

	// Draws every line through Layout.drawText with its own gradient matrix; returns false if that fails.
	private boolean applyShader(Canvas canvas, StaticLayout layout) {
	    try {
            Matrix localMatrix = new Matrix(shaderMatrix);
            Method drawTextMethod = Class.forName("android.text.Layout")
                    .getMethod("drawText", Canvas.class, int.class, int.class);
            int lineHeight = layout.getHeight() / layout.getLineCount();
            float scaleFactor = (float) (layout.getWidth() + lineHeight) / layout.getWidth();

            for (int lineNumber = 0; lineNumber < layout.getLineCount(); lineNumber++) {
                float lineScale = 0.1f + scaleFactor;
                localMatrix.preScale(lineScale, lineScale);
                localMatrix.postTranslate(-lineHeight * 0.5f, layout.getLineTop(lineNumber));
                textureShader.setLocalMatrix(localMatrix);
                drawTextMethod.invoke(layout, canvas, lineNumber, lineNumber);
                float inverseScale = 1.0f / lineScale;
                localMatrix.preScale(inverseScale, inverseScale);
                localMatrix.postTranslate(lineHeight * 0.5f, -layout.getLineTop(lineNumber));
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

	/**
	 * Builds a stroke copy of the layout paint whose width is textSize × borderSize (80 px text
	 * with 0.05 gives a 4 px stroke). While moving, the stroke width is 0. Then glow and shadow
	 * are set up and drawLayeredText draws the result.
	 */
	private void drawTextWithBorder(Canvas canvas, TextPathLayout layout, float offset) {
		TextPaint paint = layout.getPaint();
		TextPaint targetPaint = new TextPaint(paint);
		targetPaint.setAntiAlias(true);
	    targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeJoin(Paint.Join.ROUND);
		if (borderSize > 0 && !moving) {
			targetPaint.setStrokeWidth(paint.getTextSize() * borderSize);
            if (borderShader == null) {
                targetPaint.setColor(borderColor);
            } else {
                if (borderGradientId != -1 && borderTextureBitmap != null) {
                    if (shaderMatrix == null) {
                        shaderMatrix = new Matrix();
                    } else {
                        shaderMatrix.reset();
                    }
                    // Gradient border bitmap stretched over the layout width plus offset on each
                    // side, moved left by offset so it also covers the left part of the stroke.
                    textureScale = (layout.getWidth() + 2.f * offset) / borderTextureBitmap.getWidth();
                    shaderMatrix.preScale(textureScale, textureScale);
                    shaderMatrix.postTranslate(-offset, 0.0f);
                }

                if (shaderMatrix != null) {
                    borderShader.setLocalMatrix(shaderMatrix);
                }
                targetPaint.setShader(borderShader);
                targetPaint.setAlpha(borderAlpha);
            }
		} else {
            targetPaint.setStrokeWidth(0.0f);
        }

		// The outline layout gets a copy of the path details with character colours removed so the
		// stroke is one colour.
		TextPathDetails targetDetails = new TextPathDetails(layout.getPathDetails().toCookie());
		targetDetails.setCharColors(null);
        TextPathLayout targetLayout = new TextPathLayout(layout.getText().toString(), targetPaint,
                layout.getEllipsizedWidth(), layout.getAlignment(),
                lineSpacing, 0f, false, targetDetails, isInteractive());

        // Both layouts receive the same offset so the stroke lines up with the fill.
        layout.setLineHeight(offset);
        targetLayout.setLineHeight(offset);

		if (glowSize > 0) {
			// Shifted up by extraHeight to undo the line spacing part of the draw translation,
			// then shifted back.
			canvas.translate(0, -extraHeight);
			int alpha = glowAlpha < 0 ? 0 : glowAlpha;
			TextRenderTask.drawGlow(canvas, layout, glowSize, alpha, glowColor, offset);
			canvas.translate(0, extraHeight);
		}

        if (shadowEnabled || glowEnabled) {
            // Blur is shadowRadius percent × 0.2 × text size, so radius 50 on 100 px text blurs 10
            // px; offsets are the ratios times the layout size; the colour is black with
            // shadowAlpha as alpha.
            paint.setShadowLayer(shadowRadius / 100.0f * 0.2f * paint.getTextSize(), shadowXRatio * layout.getWidth(),
                    shadowYRatio * layout.getHeight(), shadowAlpha << 24);
        }

        drawLayeredText(canvas, layout, targetLayout, Math.round(offset));
	}

	/**
	 * Sets the typeface on both textPaint and the layout's paint. With shouldResize and a known
	 * container the geometry is rebuilt, and in interactive mode the font is refitted, the box
	 * recentred and a horizontal recentre requested; shaders are rebuilt for the new glyph shapes.
	 */
	private void applyTypeface(Typeface typeface, boolean shouldResize) {
		textPaint.setTypeface(typeface);
		textLayout.getPaint().setTypeface(typeface);

		if (shouldResize && containerRect != null) {
			updateGeometry();

            boolean isFullyInteractive = !standalone || (editor != null && editor.isActive());
            if (isFullyInteractive) {
                reapplyFontSize();
                centerTextVertically();
                boundsChanged = shouldResize;
            }
		}

		updateTextureShader();
		updateBorderShader();
		notifyChanged();
	}

	private void loadCookie(TextCookie textCookie, boolean fromTextEditor, int maxHeight) {
		// applyShadow is true, so a shadow anchor stored in the cookie is restored.
		applyCookie(textCookie, fromTextEditor, maxHeight, true);
	}

	private void resizeTextToBounds() {
		// The non-fast path, which may recentre the box and keeps its vertical centre.
		resizeToText(false);
	}

	/**
	 * Rebuilds only the layout, keeping its width and path details, so new character-colour spans
	 * show without moving the box.
	 */
	private void rebuildTextLayout() {
        textLayout = new TextPathLayout(buildSpannedText(), textPaint,
                textLayout.getWidth(), TextRenderTask.flipAlignment(alignment, flipVertical),
                lineSpacing, 0.0f, false, textLayout.getPathDetails(), isInteractive());
	}

	private void ensureFillColor() {
        // The fill colour with full alpha must be a palette entry; otherwise a fixed default is
        // used and also stored in settings.
        if (!ColorPaletteView.containsColor(fillColor | 0xff000000)) {
            fillColor = -71992;
            AppContextProvider.getSettings().setString("TEXT_EDITOR_FILL_COLOR", String.valueOf(-71992));
        }
	}

	/**
	 * Inverse of updateShadowRatios: centre minus ratio × size / 0.1, mirrored about the centre by
	 * the flip flags, then rotated. A 400 px wide box with ratio 0.01 puts the anchor 40 px left
	 * of centre before rotation.
	 */
	private void updateAnchorPoint() {
		float[] vertices = {
			textRect.centerX() - shadowXRatio * textRect.width() / 0.1f,
			textRect.centerY() - shadowYRatio * textRect.height() / 0.1f
		};
		textMatrix.reset();
		textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
		textMatrix.mapPoints(vertices);
		anchorPoint = rotatePoint(new PointF(vertices[0], vertices[1]), rotation);
	}

	private void updateEditorMultiline() {
		// Vertical text is not reported because its line breaks come from buildSpannedText, not
		// from the user.
		if (editListener != null && !vertical) {
			editListener.setMultilineMode(isMultiline());
			editListener.setMultilineChecked(isMultiline());
		}
	}

	/**
	 * Cover-fits the texture to the inner area with the larger of the two ratios (an 800×800
	 * bitmap in a 400×200 area gives 0.5), applies the user zoom about the bitmap centre first,
	 * then the offsets scaled by the inner size. textureBitmap must be set.
	 */
	private void updateTextureMatrix() {
		if (textureMatrix == null) {
			textureMatrix = new Matrix();
		} else {
			textureMatrix.reset();
		}
		textureScale = Math.max((textRect.width() - 40.f) / textureBitmap.getWidth(), (textRect.height() - 40.f) / textureBitmap.getHeight());
		textureMatrix.preScale(shaderScale, shaderScale, textureBitmap.getWidth() / 2, textureBitmap.getHeight() / 2);
		textureMatrix.postScale(textureScale, textureScale);
		textureMatrix.postTranslate(shaderXOffset * (textRect.width() - 40.f), shaderYOffset * (textRect.height() - 40.f));
	}

	/**
	 * Maps a slider value to a scale: -50 gives 0.3, 0 gives 1.0 and 100 gives 1.6.
	 */
	public static float getScalePercentOf(int textScaleProgress) {
		if (textScaleProgress > 0) {
			return 0.005999999f * (textScaleProgress - 0.0f) + 1.0f;
		} else {
			return 0.0139999995f * (textScaleProgress - -50.0f) + 0.3f;
		}
	}

	/**
	 * Scales by how far the finger is from the centre now against the last recorded point: moving
	 * from 100 px to 150 px away multiplies startScale by 1.5.
	 */
	private void scaleByPinch(float touchX, float touchY) {
		float oldDistance = (float) Math.sqrt(Math.pow(lastX - centerX, 2.0) + Math.pow(lastY - centerY, 2.0));
		float newDistance = (float) Math.sqrt(Math.pow(touchX - centerX, 2.0) + Math.pow(touchY - centerY, 2.0));

		textScaleListener.applyScale(startScale * (newDistance / oldDistance));

		if (sizeListener != null) {
			sizeListener.onScaleChanged(getScalePercent());
		}
	}

	private void drawHandles(Canvas canvas) {
		// Handles appear only after editing, with frame and outline shown, outside multi-colour
		// and texture-move modes, and while the corner bitmap is usable.
		if (editMode || !frameVisible || !outlineVisible || multiColorMode || textureMoveMode || cornerBitmap.isRecycled()) {
            return;
        }
		// The four corner bitmaps are centred on the corners; the canvas is already rotated by
		// draw, so they follow the box.
		int upperLeftX = (int) (textRect.left - cornerBitmap.getWidth() / 2);
		int upperLeftY = (int) (textRect.top - cornerBitmap.getHeight() / 2);
		int upperRightX = (int) (textRect.right - cornerBitmap.getWidth() / 2);
		int lowerLeftY = (int) (textRect.bottom - cornerBitmap.getHeight() / 2);

		canvas.drawBitmap(cornerBitmap, upperLeftX, upperLeftY, borderPaint);
		canvas.drawBitmap(cornerBitmap, upperRightX, upperLeftY, borderPaint);
		canvas.drawBitmap(cornerBitmap, upperLeftX, lowerLeftY, borderPaint);
		canvas.drawBitmap(cornerBitmap, upperRightX, lowerLeftY, borderPaint);

		// Rotate icons sit on the top-left and bottom-right corners and resize icons on the other
		// two, matching the rotate and scale hit squares tested in onTouchEvent.
		int halfW = rotateIcon.getIntrinsicWidth() >> 1;
		int halfH = rotateIcon.getIntrinsicHeight() >> 1;
		rotateIcon.setBounds((int) (textRect.left - halfW), (int) (textRect.top - halfH), (int) (textRect.left + halfW), (int) (textRect.top + halfH));
		rotateIcon.draw(canvas);
        rotateIcon.setBounds((int) (textRect.right - halfW), (int) (textRect.bottom - halfH), (int) (textRect.right + halfW), (int) (textRect.bottom + halfH));
		rotateIcon.draw(canvas);
        resizeIcon.setBounds((int) (textRect.left - halfW), (int) (textRect.bottom - halfH), (int) (textRect.left + halfW), (int) (textRect.bottom + halfH));
        resizeIcon.draw(canvas);
        resizeIcon.setBounds((int) (textRect.right - halfW), (int) (textRect.top - halfH), (int) (textRect.right + halfW), (int) (textRect.top + halfH));
        resizeIcon.draw(canvas);
	}

	private void checkAnchorTouch(MotionEvent event) {
		// The anchor can be grabbed only when the shadow is on and the controls shown; the hit
		// area is a square of 2 × touchRadius around it.
		anchorTouched = shadowEnabled && controlsVisible &&
				anchorPoint.x - touchRadius < event.getX() && event.getX() < anchorPoint.x + touchRadius &&
				anchorPoint.y - touchRadius < event.getY() && event.getY() < anchorPoint.y + touchRadius;
	}

	/**
	 * Same placement as textureMatrix but reuses the textureScale computed by updateTextureMatrix,
	 * so it must run after it, as draw does.
	 */
	private void updateFigureMatrix() {
		figureMatrix.reset();
		figureMatrix.preScale(shaderScale, shaderScale, textureBitmap.getWidth() / 2, textureBitmap.getHeight() / 2);
		figureMatrix.postScale(textureScale, textureScale);
		figureMatrix.postTranslate(shaderXOffset * (textRect.width() - 40.f), shaderYOffset * (textRect.height() - 40.f));
	}

	/**
	 * Flips the mask about its own centre, applies the user zoom, cover-fits it to the inner area
	 * as updateTextureMatrix does, then adds the offsets scaled by the inner size.
	 */
	private void updateMaskMatrix() {
		if (maskBitmap == null) {
            return;
        }

		float scale = Math.max((textRect.width() - 40.f) / maskBitmap.getWidth(), (textRect.height() - 40.f) / maskBitmap.getHeight());
		maskMatrix.reset();
		maskMatrix.preScale(maskFlipV ? -1.0f : 1.0f, maskFlipH ? -1.0f : 1.0f, maskBitmap.getWidth() >> 1, maskBitmap.getHeight() >> 1);
		maskMatrix.preScale(maskScale, maskScale, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		maskMatrix.postScale(scale, scale);
		maskMatrix.postTranslate(maskOffsetX * (textRect.width() - 40.f), maskOffsetY * (textRect.height() - 40.f));
	}

	/**
	 * Fallback 10×10 rectangle used when no container has been supplied.
	 */
	private Rect getDefaultBounds() {
        return defaultBounds;
	}

	/**
	 * Loads the icons and base size, creates the detectors, paints and empty layout, builds the
	 * initial hit boxes and installs the TextWatcher. The constructor must have set context and
	 * the paints first.
	 */
	private void init() {
		Resources res = context.getResources();
		rotateIcon = BitmapUtils.loadDrawable(res, R.drawable.rotate, true);
		resizeIcon = BitmapUtils.loadDrawable(res, R.drawable.resize, true);
		int handleColor = res.getColor(R.color.selection_color);

		baseTextSize = res.getDimensionPixelSize(R.dimen.configuration_component_size);
		lightonBitmap = BitmapFactory.decodeResource(res, R.drawable.lighton);
		// Hit radius for the anchor is half the light icon's width.
		touchRadius = (int) (lightonBitmap.getWidth() / 2.f);

		rotationDetector = new RotationDetector(this);
		textScaleListener = new TextScaleListener();
		// The three ScaleGestureDetectors are created only on the main thread; on any other thread
		// those fields stay null.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			scaleDetector = new ScaleGestureDetector(context, textScaleListener);
			shaderScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	                @Override
				public boolean onScale(ScaleGestureDetector detector) {
						shaderScale *= detector.getScaleFactor();
						// Keeps the texture zoom in 0.4..3: 2.8 × 1.2 = 3.36 is cut to 3.
						if (shaderScale < 0.4f || shaderScale > 3.f) {
							shaderScale = shaderScale < 0.4f ? 0.4f : 3.f;
						}
	                    return true;
	                }
	            });
			maskScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	                @Override
				public boolean onScale(ScaleGestureDetector detector) {
						maskScale *= detector.getScaleFactor();
						if (maskScale < 0.4f || maskScale > 3.f) {
							maskScale = maskScale < 0.4f ? 0.4f : 3.f;
						}
	                    return true;
	                }
	            });

		}

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		borderPaint.setStrokeWidth(thickness);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(handleColor);
		borderPaint.setAntiAlias(true);

		textSize = baseTextSize;
		textPaint = new TextPaint();
		textPaint.setColor(fillColor);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
        defaultWidth = 60;
        // Starts with the alignment code stored in settings.
        setAlignment(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FONT_ALIGN"));
		// Empty layout of width 0 so getPathDetails and getHeight work before any text exists.
		textLayout = new TextPathLayout("", textPaint, 0, alignment, 0.0f, 0.0f, false, new TextPathDetails(borderPaint), false);
		cornerBitmap = BitmapUtils.loadCornerBitmap(context.getResources());

		mainBox = new PolygonShape();
		rotateBox = new PolygonShape();
		innerBox = new PolygonShape();

		topLeftHandle = new RectF();
		topRightHandle = new RectF();
		bottomLeftHandle = new RectF();
		bottomRightHandle = new RectF();

        topEdgeHandle = new RectF();
        bottomEdgeHandle = new RectF();

		// Builds mainBox and the handle squares from the still empty textRect.
		setRotation(0.0f);

		dimPaint = new Paint();
		dimPaint.setStyle(Paint.Style.FILL);
		// Black at alpha 80, drawn over the whole container while editing to dim the picture.
		dimPaint.setColor(0xff000000);
		dimPaint.setAlpha(80);

		clearPaint = new Paint();
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setColor(0x00000000);
		// Drawing a transparent colour with SRC_IN clears the area it covers, which removes the
		// dim overlay inside the text box.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		lightPaint = new Paint();
		lightPaint.setColor(0xffffff00);

		// Copies the edited text into textBuffer, ignoring changes until a container exists. Empty
		// text clears textDirty; in interactive mode it returns to edit mode and refits the font;
		// shaders are rebuilt for the new layout size.
		textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (containerRect == null) {
                    return;
                }

                textBuffer.replace(0, textBuffer.length(), s.toString());
                if (textBuffer.length() == 0) {
                    textDirty = false;
                }
                updateEditorMultiline();
                updateGeometry();

                boolean isFullyInteractive = !standalone || (editor != null && editor.isActive());
                if (isFullyInteractive) {
                    editMode = true;
                    reapplyFontSize();
                }
                updateTextureShader();
                updateBorderShader();

                notifyChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

            @Override
            public void afterTextChanged(Editable s) {
			}
        };
	}

	/**
	 * Uses the height last given to onContainerHeightChanged; a height of 0 makes setMaxHeight do
	 * nothing.
	 */
	void reapplyFontSize() {
        setMaxHeight(containerHeight);
	}

	/**
	 * Moves the box so its centre sits at half of availableHeight, moving the anchor by the same
	 * amount: with 1000 px available and the centre at 620, both move up 120 px. Only with the
	 * frame shown and a height known.
	 */
	private void centerTextVertically() {
		if (!frameVisible) {
            return;
        }
		if (availableHeight == 0) {
            return;
        }

		int requiredTop = Math.round(availableHeight / 2);
		if (Math.round(textRect.centerY()) != requiredTop) {
			int correction = requiredTop - Math.round(textRect.centerY());
			textRect.set(textRect.left, textRect.top + correction, textRect.right, textRect.bottom + correction);
			anchorPoint.y += correction;
		}

		updateCenter();
		setRotation(rotation);
		notifyChanged();
	}

	// In vertical mode every character is put on its own line.
	private SpannableString buildSpannedText() {

		// Adds a line break after each character except the last and except after an existing
		// break, so "ab" becomes "a\nb" and breaks are not doubled.
		if (vertical) {
			StringBuilder sb = new StringBuilder();
			char[] chars = textBuffer.toString().toCharArray();
			for (int i = 0; i < chars.length; i++) {
				sb.append(chars[i]);
				if (i != chars.length - 1 && chars[i] != '\n') {
					sb.append("\n");
				}
			}
			SpannableString spannable = new SpannableString(sb.toString());
			if (charColors != null) {
				// currentIndex follows each original character in the expanded text, advancing 2
				// past an inserted break and 1 past an original one, so a colour for index 1 in
				// "ab" lands at index 2.
				int currentIndex = 0;
				for (int i = 0; i < chars.length; i++) {
					if (charColors.containsKey(i)) {
						spannable.setSpan(new ForegroundColorSpan(withAlpha(colorAlpha, charColors.get(i))), currentIndex, currentIndex + 1, 0);
					}
					if (chars[i] != '\n') {
						currentIndex = currentIndex + 2;
					} else {
						currentIndex++;
					}
				}
			}
			return spannable;
		} else {
			SpannableString spannable = new SpannableString(textBuffer.toString());
			if (charColors != null) {
	            for (Integer currChar : charColors.keySet()) {
	                    // Colour keys beyond the current text length are left in the map but not
	                    // applied.
	                    if (currChar < spannable.length()) {
							spannable.setSpan(new ForegroundColorSpan(withAlpha(colorAlpha, charColors.get(currChar))), currChar,
									currChar + 1, 0);
	                    }
	            }
			}
			return spannable;
		}
	}

	private void initAnchorIfUnset() {
		// Only the (-1, -1) marker counts as unset, so a placed anchor is kept.
		if (anchorPoint.x == -1 && anchorPoint.y == -1) {
			centerAnchor();
		}
	}

	/**
	 * Rebuilds the hit boxes at the unchanged angle; the anchor is not rotated because the angle
	 * does not change.
	 */
	private void refreshRotation() {
		setRotation(getRotation());
	}

	/**
	 * Measures at base size, so the width is for scale 1. It restores the paint size and refreshes
	 * lines. With maskMode it returns 1.
	 */
	private float measureTextWidth() {
        final float originalSize = textPaint.getTextSize();
        textPaint.setTextSize(baseTextSize);
		lines = buildSpannedText().toString().split("\n");
		float maxWidth = 0;
		Rect r = new Rect();
		for (String s : lines) {
			textPaint.getTextBounds(s, 0, s.length(), r);
			float currWidth = Math.max(textPaint.measureText(s), r.width());
			if (currWidth > maxWidth) {
				maxWidth = currWidth;
			}
		}
        textPaint.setTextSize(originalSize);
        return maskMode ? 1.f : maxWidth;
	}

	/**
	 * Stores code 2, the centre code of setAlignment, but leaves alignmentIndex, so leaving
	 * vertical mode restores the previous alignment.
	 */
	private void setCenterAlign() {
		alignment = Layout.Alignment.ALIGN_CENTER;
		AppContextProvider.getSettings().setString("TEXT_EDITOR_FONT_ALIGN", String.valueOf(2));
		notifyChanged();
	}

	/**
	 * Same computation as updateAnchorPoint, used after ratios are set from outside or restored.
	 */
	private void computeAnchorFromCenter() {
		float[] vertices = {
				textRect.centerX() - shadowXRatio * textRect.width() / 0.1f,
				textRect.centerY() - shadowYRatio * textRect.height() / 0.1f
		};
		textMatrix.reset();
		textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
		textMatrix.mapPoints(vertices);

		anchorPoint = rotatePoint(new PointF(vertices[0], vertices[1]), rotation);
	}

	private void fitTextToBubble() {
		// Boxes more than twice as tall as wide are left alone.
		if (textRect.height() / textRect.width() > 2) return; // too high aspect ratio
		if (bubbleSvg == null) return;

		if (bubbleOutlineSvg == null) return;

		// Width of the area available for text inside the bubble around the current box.
		RectF rect = DrawFigureBgHelper.computeSvgRect(bubbleSvg, bubbleOutlineSvg, textRect, new RectF(containerRect));

		// Resizes only when width, left and top each differ by more than 5 px, to the bubble area
		// minus the 40 px padding and at least 5 px.
		if (Math.abs(textRect.width() - rect.width()) > 5 && Math.abs(textRect.left - rect.left) > 5 && Math.abs(textRect.top - rect.top) > 5) {
			int newWidth = (int) rect.width() - 40;
			if (newWidth > 5) {
				setWidth(newWidth);
			} else {
				setWidth(5);
			}
		}
	}

	/**
	 * Looks up the bubble by id, styles its SVG with the current bubble colour, alpha, border and
	 * glow, and loads the outline SVG used for fitting. An unknown id leaves the current SVGs; a
	 * missing resource clears both and falls back to colour drawing.
	 */
	private void loadBubble() {

        SvgBubble bubble = BubbleManager2.getInstance().getBubble(bubbleId);
        if (bubble == null) {
            return;
        }

        try {
            svgCookies = new SvgCookies(0, bubble.getTextAngle(), bubbleColor);
            svgCookies.setAlpha(bubbleColorAlpha);
            svgCookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
            svgCookies.setGlowColor(bubbleGlowColor);
            svgCookies.setGlowAlpha(bubbleGlowAlpha);
            svgCookies.setGlowSize(bubbleGlowSize);

            bubbleSvg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(AppContextProvider.getContext().getResources(), bubble.getTextX());
            bubbleSvg.applyCookies(svgCookies, true, true);

            bubbleOutlineSvg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(AppContextProvider.getContext().getResources(), bubble.getTextY());
        } catch (Resources.NotFoundException e) {
            bubble.getId();
            bubble.getTextX();
            bubble.getTextY();
            bubbleSvg = null;
            bubbleOutlineSvg = null;
			drawType = DrawFigureBgHelper.DrawType.COLOR;
        }
	}

    /**
     * Interactive only when fitting to the container and either not standalone or with an active
     * editor.
     */
    private boolean isInteractive() {
        return fitToContainer &&
                (!standalone || editor != null && editor.isActive());
    }

	// Replaces the alpha channel of the color.
	private int withAlpha(int alpha, int origColor) {
	    return alpha << 24 | (origColor >> 16 & 0xff) << 16 | (origColor >> 8 & 0xff) << 8 | origColor & 0xff;
	}

	/**
	 * Recycles the previous bitmap, so no shader or caller may keep using it afterwards.
	 */
	private void setTextureBitmap(Bitmap bitmap) {
		if (textureBitmap != null) {
            textureBitmap.recycle();
        }
		textureBitmap = bitmap;
	}

	/**
	 * Drawn after draw has undone the canvas rotation, because anchorPoint is in screen
	 * coordinates.
	 */
	private void drawLightIcon(Canvas canvas) {
		if (!shadowEnabled) {
            return;
        }
		canvas.drawBitmap(lightonBitmap, anchorPoint.x - lightonBitmap.getWidth() / 2, anchorPoint.y - lightonBitmap.getHeight() / 2, lightPaint);
	}

	/**
	 * The anchor follows the finger and the shadow ratios are recomputed from its new place.
	 */
	private void moveAnchor(MotionEvent event) {
		anchorPoint.x = event.getX();
		anchorPoint.y = event.getY();

		updateShadowRatios();
		notifyChanged();
	}

	private void setBorderTexture(Bitmap borderTexture) {
		if (borderTextureBitmap != null) {
            borderTextureBitmap.recycle();
		}
		borderTextureBitmap = borderTexture;
	}

	/**
	 * Maps the touch into box-local coordinates (mirrored by the flip flags, rotated back by
	 * -rotation, shifted by the box origin) and colours the character under it. When the hit jumps
	 * more than one character from the last hit, the whole range between them is coloured so a
	 * fast drag leaves no gaps. Returns whether a character was hit.
	 */
	private boolean paintCharColor(MotionEvent event) {
		float[] vertices = {event.getX(), event.getY()};
		textMatrix.reset();
		textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
		textMatrix.postRotate(-rotation, centerX, centerY);
		textMatrix.postTranslate(-textRect.left, -textRect.top);
		textMatrix.mapPoints(vertices);

		if (charColors == null) {
			charColors = new HashMap<>();
			getTextPathDetails().setCharColors(charColors);
		}

		int charIndex = charIndexAt(vertices);
		selectedChars.clear();

		if (multiColorMode && charIndex != -1) {
			if (Math.abs(charIndex - previousChar) > 1) {
				for (int i = Math.min(charIndex, previousChar); i <= Math.max(charIndex, previousChar); i++) {
					selectedChars.add(i);
				}
			} else {
				selectedChars.add(charIndex);
			}
		} else if (charIndex != -1) {
			// Outside multi-colour mode a range is filled only when the hit stays on the previous
			// line.
			if (previousLine == currentLine && Math.abs(charIndex - previousChar) > 1) {
				for (int i = Math.min(charIndex, previousChar); i <= Math.max(charIndex, previousChar); i++) {
					selectedChars.add(i);
				}
			} else {
				selectedChars.add(charIndex);
			}
		}

		for (Integer currChar : selectedChars) {
			// Characters already in the selected colour are not written again.
			if ((charColors.get(currChar) != null && charColors.get(currChar) == selectedColor) || charIndex == -1) {
				continue;
			}
			charColors.put(currChar, selectedColor);
		}

		// previousChar and previousLine move only on a hit, so a drag through the gaps between
		// characters still joins up.
		if (charIndex != -1) {
			rebuildTextLayout();
			notifyChanged();
			previousLine = currentLine;
            previousChar = charIndex;
		}

		return charIndex != -1;
	}

	/**
	 * Pinches zoom the texture through shaderScaleDetector; a drag moves it by the finger delta
	 * over the inner size, so 36 px across a 360 px inner width adds 0.1. Once a second finger
	 * lands, dragging waits for ACTION_UP. Points are mirrored by the flip flags so the drag
	 * follows mirrored text.
	 */
	private boolean handleShaderTouch(MotionEvent event) {
		shaderScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) {
			multiTouch = true;
			notifyChanged();
			return true;
		}

		float[] vertices = {event.getX(), event.getY()};
		textMatrix.reset();
		textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
		textMatrix.mapPoints(vertices);

		// DOWN only records the start; UP and single-finger MOVE update the offsets and fall
		// through to notifyChanged.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = vertices[0];
			lastY = vertices[1];
			return true;
		case MotionEvent.ACTION_UP:
			if (!multiTouch) {
				shaderXOffset += (vertices[0] - lastX) / (textRect.width() - 40.f);
				shaderYOffset += (vertices[1] - lastY) / (textRect.height() - 40.f);
				lastX = vertices[0];
				lastY = vertices[1];
			}
			multiTouch = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!multiTouch) {
				shaderXOffset += (vertices[0] - lastX) / (textRect.width() - 40.f);
				shaderYOffset += (vertices[1] - lastY) / (textRect.height() - 40.f);

				lastX = vertices[0];
				lastY = vertices[1];
				break;
			}
			return true;
		default:
			return true;
		}
		notifyChanged();
		return true;
	}

	/**
	 * Same gesture handling as handleShaderTouch for the mask. maskMatrix is used as scratch here;
	 * draw rebuilds it with updateMaskMatrix before using it.
	 */
	private boolean handleMaskOffsetTouch(MotionEvent event) {
		maskScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) {
			multiTouch = true;
			notifyChanged();
			return true;
		}

		float[] vertices = {event.getX(), event.getY()};
		maskMatrix.reset();
		maskMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
		maskMatrix.mapPoints(vertices);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = vertices[0];
			lastY = vertices[1];
			return true;
		case MotionEvent.ACTION_UP:
			if (!multiTouch) {
				maskOffsetX += (vertices[0] - lastX) / (textRect.width() - 40.f);
				maskOffsetY += (vertices[1] - lastY) / (textRect.height() - 40.f);
				lastX = vertices[0];
				lastY = vertices[1];
			}
			multiTouch = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!multiTouch) {
				maskOffsetX += (vertices[0] - lastX) / (textRect.width() - 40.f);
				maskOffsetY += (vertices[1] - lastY) / (textRect.height() - 40.f);

				lastX = vertices[0];
				lastY = vertices[1];
				break;
			}
			return true;
		default:
			return true;
		}

		notifyChanged();
		return true;
	}

	/**
	 * Sizes the box to the widest line (the larger of advance and bounds width) plus 40 px padding
	 * and rebuilds the layout at that width. Fast mode only extends right and bottom from the
	 * current top-left. Otherwise the box is recentred when it fits and has not been moved while
	 * editing, or when boundsChanged asks for it, and its height is set around the kept vertical
	 * centre. A 300 px line gives a 340 px box; a 120 px layout with no extra height gives 140 px.
	 */
	private void resizeToText(boolean fast) {
		SpannableString text = buildSpannedText();
		lines = text.toString().split("\n");
		float maxLineWidth = 0;
		Rect bounds = new Rect();
		for (String s : lines) {
			textPaint.getTextBounds(s, 0, s.length(), bounds);
			float currWidth = Math.max(textPaint.measureText(s), bounds.width());
			if (currWidth > maxLineWidth) {
				maxLineWidth = currWidth;
			}
		}
		int maxWidth = (int) maxLineWidth;
		int safeMaxWidth = maxWidth + 40;
		if (fast) {
			textRect.right = textRect.left + safeMaxWidth;
		} else {

			if ((safeMaxWidth < containerRect.width() && !textDirty && editMode) || boundsChanged) {
				boundsChanged = false;
				// Standalone boxes centre on the container; others on half the width given to
				// setContainerSize.
				int center = standalone ? containerRect.left + containerRect.width() / 2 : containerWidth / 2;
				textRect.right = center + safeMaxWidth / 2;
				textRect.left = center - safeMaxWidth / 2;
			} else {
				textRect.right = textRect.left + safeMaxWidth;
			}

			// Keeps the left edge restorable while editing.
			if (editMode) {
				savedLeft = textRect.left;
			}
		}

		textLayout = new TextPathLayout(text, textPaint, maxWidth, TextRenderTask.flipAlignment(alignment, flipVertical),
                lineSpacing, 0.0f, false, textLayout.getPathDetails(), isInteractive());
        // Must follow the layout rebuild because it measures the new layout.
        extraHeight = TextRenderTask.getLineSpacingCorrection(textLayout, lineSpacing);
		if (fast) {
            textRect.bottom = textRect.top + textLayout.getHeight() + 40.f;
		} else {
			float centerY = textRect.centerY();
            textRect.top = centerY - (textLayout.getHeight() + extraHeight + 20.f) / 2.f;
			textRect.bottom = centerY + (textLayout.getHeight() + extraHeight + 20.f) / 2.f;
		}
	}

	public float getRotation() {
		return rotation;
	}

    public void setShadowAlpha(int shadowAlpha) {
        // Values outside 0..255 become 255.
        this.shadowAlpha = shadowAlpha < 0 || shadowAlpha > 255 ? 255 : shadowAlpha;
        notifyChanged();
    }

	/**
	 * Percent of the largest scale: the unscaled widest line is compared with the container's
	 * longer side, kept at least 1 and at most maxScale. A 270 px line in a 1080 px container
	 * gives 4, so textScale 2 reports 50.
	 */
	int getScalePercent() {
		float percent = 1.f;
		if (containerRect != null) {
			float fit = Math.max(containerRect.width(), containerRect.height()) / measureTextWidth();
			if (!(fit < 1.f)) {
				percent = fit;
			}
		}
		percent = Math.min(percent, maxScale);
		return Math.round(textScale * 100.f / percent);
	}

	TextWatcher getTextWatcher() {
		return textWatcher;
	}

    /**
     * Reloads only for a new id; straight text is then refitted to the bubble's inner area.
     */
    void setBubbleId(int bubbleId) {
        if (this.bubbleId != bubbleId) {
            this.bubbleId = bubbleId;
            loadBubble();

            if (getTextPathDetails().getTextPath() == null) {
                fitTextToBubble();
            }

            notifyChanged();
        }
    }

	DrawFigureBgHelper.ShapeType getShapeType() {
        return shapeType;
    }

	/**
	 * Each bubble setter updates the stored value and, when a bubble is loaded, the style cookie,
	 * reapplying it to the SVG so the change shows without reloading.
	 */
	void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
        if (svgCookies != null && bubbleSvg != null) {
            svgCookies.setNewColor(bubbleColor);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	public String getText() {
        return textBuffer.toString();
    }

	void setBubbleColorAlpha(int bubbleColorAlpha) {
        this.bubbleColorAlpha = bubbleColorAlpha;
        if (svgCookies != null && bubbleSvg != null) {
            svgCookies.setAlpha(bubbleColorAlpha);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	int getBottom() {
        return (int) textRect.bottom;
    }

	void setBubbleBorderColor(int bubbleBorderColor) {
        this.bubbleBorderColor = bubbleBorderColor;
        if (svgCookies != null && bubbleSvg != null) {
            // The border size is truncated to whole pixels for the SVG stroke.
            svgCookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	int getLeft() {
        return (int) textRect.left;
    }

	void setBubbleGlowColor(int bubbleGlowColor) {
        this.bubbleGlowColor = bubbleGlowColor;
        if (svgCookies != null && bubbleSvg != null) {
            svgCookies.setGlowColor(bubbleGlowColor);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	int getRight() {
        return (int) textRect.right;
    }

	void setBubbleGlowAlpha(int bubbleGlowAlpha) {
        this.bubbleGlowAlpha = bubbleGlowAlpha;
        if (svgCookies != null && bubbleSvg != null) {
            svgCookies.setGlowAlpha(bubbleGlowAlpha);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	int getTop() {
        return (int) textRect.top;
    }

	/**
	 * Texture and gradient borders exclude each other: a texture clears borderGradientId, and -1
	 * drops the shader and recycles the bitmap. The texture tiles in both directions.
	 */
	void setBorderTextureId(int textureId) {
		this.borderTextureId = textureId;
		if (borderTextureId == -1) {
            borderShader = null;
			setBorderTexture(null);
		} else {
            borderGradientId = -1;
            setBorderTexture(TextureManager.getInstance().loadBitmap(textureId));
            borderShader = new BitmapShader(borderTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public RectF getTextRect() {
		return textRect;
	}

	/**
	 * Builds the gradient bitmap through updateBorderShader; failure resets to no border shader.
	 * Without a container or a laid-out text the shader is built on a later updateBorderShader
	 * call.
	 */
	public void setBorderGradientId(int gradientId) {
		this.borderGradientId = gradientId;
		if (borderGradientId == -1) {
            borderShader = null;
			setBorderTexture(null);
        } else {
            borderTextureId = -1;
            try {
                updateBorderShader();
            } catch (Exception ex) {
                borderShader = null;
                borderGradientId = -1;
            }
		}
	}

	public int getTextColor() {
		// Checks the fill colour against the palette before returning it.
		ensureFillColor();
        return fillColor;
    }

	void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
	}

	int getTypefaceCode() {
        return typefaceCode;
    }

	void setMaskIndex(int maskIndex) {
        this.maskIndex = maskIndex;
    }

	int getTextureAlpha() {
        return textureAlpha;
    }

	public int getTextureId() {
		return textureId;
	}

	public float getThickness() {
		return thickness;
	}

	int getGradientId() {
		return gradientId;
	}

	/**
	 * Scales so one text line is as tall as the container, up to maxScale / 1.2. A 50 px line in a
	 * 1000 px container at scale 1 asks for 20, cut to about 6.67 with the default maxScale of 8.
	 */
	public void fitToBounds() {
		if (containerRect == null) {
            return;
        }

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		int boundsHeight = containerRect.height();
		float currentTextHeight = fm.descent - fm.ascent;

		float ratio = currentTextHeight / boundsHeight;
		float scale = Math.min(textScale / ratio, maxScale / 1.2f);

		textScaleListener.applyScale(scale);
		centerVertically();
	}

	/**
	 * Places a defaultWidth box centred in the default rectangle (the container itself when
	 * standalone). If that lands left of 0, the box goes to containerWidth / 2 at containerBottom
	 * and those values become the container's right and bottom. The position is remembered for
	 * restoreAlign.
	 */
	public void updateContainerBounds() {
		containerRect = boundsProvider.getContainerBounds();
		Rect defaultRect = standalone ? containerRect : boundsProvider.getContainerDefaultBounds();

        textRect.left = defaultRect.left + defaultRect.width() / 2 - defaultWidth / 2;

		if (textRect.left < 0) {
            textRect.left = containerWidth >> 1;
			textRect.top = containerBottom;
            containerRect.right = containerWidth;
            containerRect.bottom = containerBottom;
		} else {
            textRect.top = defaultRect.top + defaultRect.height() / 2 - textLayout.getHeight() / 2;
            textRect.bottom = textRect.top + 40.f + textLayout.getHeight() / 2;
            textRect.right = textRect.left + defaultWidth;
		}

        savedBottom = textRect.bottom;
        savedLeft = textRect.left;
		initAnchorIfUnset();
	}

	public void notifyChanged() {
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers();
	}

	boolean isMultiline() {
		// Vertical text with more than one character counts as multiline because of the inserted
		// breaks.
		String text = buildSpannedText().toString();
		return text.contains("\n");
	}

	public boolean hasContent() {
        // A rotated box counts as content even without text.
        return rotation != 0 || textLayout.getText().length() > 0;
	}

	boolean isSnapped() {
        return alignPending;
	}

	boolean isEditMode() {
        return editMode;
	}

	/**
	 * Rotates the anchor back by -rotation, mirrors it by the flip flags, then stores its offset
	 * from the centre × 0.1 / size. With both shadow and glow off, the ratios and radius are reset
	 * instead.
	 */
	void updateShadowRatios() {
        if (!shadowEnabled && !glowEnabled) {
            resetShadow();
            return;
        }

        PointF temp = rotatePoint(anchorPoint, -rotation);
        float[] vertices = {temp.x, temp.y};
        textMatrix.reset();
        textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
        textMatrix.mapPoints(vertices);

        shadowXRatio = (textRect.centerX() - vertices[0]) * 0.1f / textRect.width();
        shadowYRatio = (textRect.centerY() - vertices[1]) * 0.1f / textRect.height();
    }

	void reset() {
		textBuffer.delete(0, textBuffer.length());
		editMode = true;
		textDirty = false;

        // Starts at sizeRatio of the available height: 1000 px × 0.65 gives 650 px, which with a
        // 100 px base is scale 6.5, under maxScale.
        textSize = availableHeight == 0 ? baseTextSize : (int) (availableHeight * sizeRatio);
        textScale = textSize / baseTextSize;
        if (textScale > maxScale) {
            textScale = maxScale;
        }
        rotation = 0.0f;

		textPaint.setTextSize(textSize);
    	setRotation(0.0f);
		flipVertical = false;
		flipHorizontal = false;
    	textLayout = new TextPathLayout("", textPaint, 0, alignment, 0.0f, 0.0f, false, textLayout.getPathDetails(), false);

		// Geometry is rebuilt only once a container exists.
		if (containerRect != null) {
			updateGeometry();
		}

        savedBottom = textRect.bottom;
        savedLeft = textRect.left;
		notifyChanged();
	}

	void centerAnchor() {
		anchorPoint.x = textRect.centerX();
		// Puts the light icon one icon height above the box centre.
		anchorPoint.y = textRect.centerY() - lightonBitmap.getHeight();

		updateShadowRatios();
	}

	/**
	 * Everything is stored relative to the container so it can be restored on another size.
	 * Example: a font size of 90 px in a 1200 px high container is saved as 0.075. With relative
	 * set, textRect top and left are shifted by the container origin while the cookie is built.
	 */
	public Object toCookie(boolean relative) {
		if (containerRect == null) {
            // A missing container is replaced by the 10×10 fallback, and that fallback stays in
            // containerRect afterwards.
            containerRect = getDefaultBounds();
		}

		int linesCount = textLayout.getLineCount();
        // Sizes are stored as fractions of the container so they can be restored at another size;
        // border thickness is relative to the shorter side.
        float relWidth = (float) textLayout.getWidth() / containerRect.width();
        float relHeight = (float) textLayout.getHeight() / containerRect.height();
        float relThickness = thickness / Math.min(containerRect.width(), containerRect.height());

        float textTop = textRect.top;
        float textLeft = textRect.left;
		if (relative) {
            textRect.top -= (float) containerRect.top;
            textRect.left -= (float) containerRect.left;
		}

        // Font size is stored relative to container height, position as the first innerBox vertex
        // relative to the container, and the padding as 20 / layout height. Texture offsets are
        // turned from inner-area fractions into container fractions.
        TextCookie tcookie = new TextCookie(baseTextSize * textScale / containerRect.height(),
                (innerBox.getVertices()[0] - containerRect.left) / containerRect.width(),
                (innerBox.getVertices()[1] - containerRect.top) / containerRect.height(), rotation,
                buildSpannedText().toString(), relWidth, relHeight, linesCount,
                textLayout.getPaint().getTypeface(), textLayout.getPaint().getColor(),
                alignment, borderSize, borderColor, textureId, textureAlpha, gradientId, gradientAlpha,
                shadowXRatio, shadowYRatio, shadowRadius, shadowAlpha,
                shapeType, drawType, backgroundTextureId, blurRadius, backgroundColor, backgroundOpacity, relThickness,
                20.0f / textLayout.getHeight(),
                textLeft / containerRect.width(), textTop / containerRect.height(),
                anchorPoint.x / containerRect.width(), anchorPoint.y / containerRect.height(),
                colorAlpha, borderAlpha, glowSize, glowAlpha, glowColor, lineSpacing,
                bubbleId, bubbleColor, bubbleColorAlpha, bubbleBorderColor, bubbleBorderSize,
                bubbleGlowColor, bubbleGlowAlpha, bubbleGlowSize, bubbleFlipH, bubbleFlipV,
                textLayout.getPathDetails().toCookie(), containerRect.height(), containerRect.width(),
                borderTextureId, borderGradientId, shaderXOffset * (textRect.width() - 40.f) / containerRect.width(),
                shaderYOffset * (textRect.height() - 40.f) / containerRect.height(),
                shaderScale);
		// A font index of -1 is stored as 0.
		tcookie.setFontIndex(fontIndex > -1 ? fontIndex : 0);
		tcookie.setFontId(fontId);
		tcookie.setVertical(vertical);
		tcookie.setFlipHorizontal(flipHorizontal);
		tcookie.setFlipVertical(flipVertical);
		if (charColors != null) {
			// Copied so later colour edits do not alter the saved cookie.
			tcookie.setCharColors(new HashMap<>(charColors));
		}
		tcookie.setMaskId(maskId);
		tcookie.setMaskFlipH(maskFlipH);
		tcookie.setMaskFlipV(maskFlipV);
		// Mask offsets use the same inner-area to container conversion as the texture offsets;
		// applyCookie reverses it.
		tcookie.setMaskXOffset(maskOffsetX * (textRect.width() - 40.f) / containerRect.width());
		tcookie.setMaskYOffset(maskOffsetY * (textRect.height() - 40.f) / containerRect.height());
		tcookie.setMaskScale(maskScale);
		tcookie.setMaskSide(Math.min(containerRect.width(), containerRect.height()));
		tcookie.setUniqueId(uniqueId);
		tcookie.setTemplateId(templateId);
		if (relative) {
            textRect.top = textTop;
            textRect.left = textLeft;
		}

		return tcookie;
	}

	@Override
	public void onRotationReset() {
	}

	/**
	 * Takes the ratios as given and moves the anchor to match.
	 */
	void setShadowRatios(float xRatio, float yRatio) {
	    shadowXRatio = xRatio;
	    shadowYRatio = yRatio;

		computeAnchorFromCenter();
	}

	@Override
	public void onContainerHeightChanged(int containerHeight) {
		if (containerRect == null) {
            return;
		}
		if (!frameVisible) {
            return;
        }
        this.containerHeight = containerHeight;
		// The editor's bottom panel is subtracted; without an editor the base text size stands in
		// for it.
		float newAvailableHeight = containerHeight - (editor != null ? editor.getBottomPanelHeight() : baseTextSize);
		if (availableHeight == 0 || newAvailableHeight < availableHeight) {
            availableHeight = newAvailableHeight;

            textSize = (int) (newAvailableHeight * sizeRatio);
            textScale = textSize / baseTextSize;
            if (textScale > maxScale) {
                textScale = maxScale;
            }
            textPaint.setTextSize(textSize);
            updateGeometry();
            boundsChanged = true;
        }
		centerTextVertically();

        reapplyFontSize();
	}

	void setContainerSize(int containerWidth, int containerBottom) {
        this.containerWidth = containerWidth;
        this.containerBottom = containerBottom;
	}

	/**
	 * Lays the text out at the given width, grows or shrinks the font until the longest line fills
	 * it, then resizes the box, recentring it when centered is true.
	 */
	public void setTextWidth(int width, boolean centered) {
        String text = buildSpannedText().toString();
        boundsChanged = centered;
        textLayout = new TextPathLayout(text, textPaint, width,
                TextRenderTask.flipAlignment(alignment, flipVertical),
                lineSpacing, 0f, false, textLayout.getPathDetails(), isInteractive());
        extraHeight = TextRenderTask.getLineSpacingCorrection(textLayout, lineSpacing);

        fitFontSize();
		resizeTextToBounds();
	}

	Bitmap getImageBitmap() {
        return imageBitmap;
    }

	void setImageBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
	}

	/**
	 * Renders the cookie's text into pixels with TextRenderTask and writes them back; pixels must
	 * hold width × height ints of inBitmap.
	 */
	void applyEffectToPixels(Bitmap inBitmap, int[] pixels, Object effectCookie) {
		TextRenderTask textRenderTask = new TextRenderTask(pixels, inBitmap.getWidth(), inBitmap.getHeight(), null, (TextCookie) effectCookie);
		textRenderTask.drawText();
		inBitmap.setPixels(pixels, 0, inBitmap.getWidth(), 0, 0, inBitmap.getWidth(), inBitmap.getHeight());
	}

	/**
	 * Draws in this order: dim overlay, rotation, figure background, texture preview, glow,
	 * outline and fill in a mask layer, outline rectangle, handles, then the light icon after
	 * undoing the rotation.
	 */
	public void draw(Canvas canvas) {
	    // Non-standalone components fetch their container lazily on first draw.
	    if (!standalone && containerRect == null) {
            updateContainerBounds();
		}
		if (containerRect == null) {
            return;
		}

		// Geometry is rebuilt every frame, so text or style changes need no separate resize call.
		updateGeometry();
		// Nothing is drawn for empty text, or for an empty box once editing is over.
		if ((!editMode && textRect.isEmpty()) || textBuffer.length() == 0) {
            return;
		}

		boolean editing = editor != null && editor.isActive();
		if (editing && frameVisible) {
            canvas.drawRect(containerRect, dimPaint);
		}

		canvas.rotate(rotation, centerX, centerY);

		if (editing && frameVisible) {
            canvas.drawRect(textRect, clearPaint);
		}

		updateMaskMatrix();
		// Origin of the unpadded area, moved back by borderOffset so the stroke fits in the
		// padding and down by extraHeight for the line spacing correction.
		float translateX = textRect.left + 20.f - borderOffset;
		float translateY = textRect.top + 20.f - borderOffset + extraHeight;

		boolean saveLayer = maskBitmap != null;
		drawFigureBackground(canvas, translateX, translateY, saveLayer);

		canvas.save();

		canvas.translate(translateX, translateY);
		// Mirrors about the layout centre; flipVertical mirrors x.
		canvas.scale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, textLayout.getWidth() >> 1, textLayout.getHeight() >> 1);

		// The texture is used only if its id is still a user, available or background texture;
		// otherwise textureMatrix is cleared so the gradient matrix is used.
		if (textureBitmap != null && textureId != -1 && (TextureManager.isUserTextureId(textureId)
					|| TextureManager.isTextureAvailable(textureId) || TextureManager.isBackgroundTexture(textureId))) {
			updateTextureMatrix();

			if (textureMoveMode) {
				updateFigureMatrix();
				canvas.drawBitmap(textureBitmap, figureMatrix, texturePaint);
			}
		} else {
		    textureMatrix = null;
		}

		int layerID = 0;
		// Text and mask share one layer so DST_IN cuts only the text.
		if (saveLayer) {
		    layerID = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        }

        drawTextWithBorder(canvas, textLayout, borderOffset);

		if (saveLayer) {
			canvas.drawBitmap(maskBitmap, maskMatrix, maskDrawPaint);
			canvas.restoreToCount(layerID);
		}

		canvas.restore();

		// The outline rectangle appears for non-standalone boxes, and for standalone ones only
		// with the frame shown.
		if ((frameVisible && standalone || !standalone) && outlineVisible) {
			canvas.drawRect(textRect, borderPaint);
		}

		drawHandles(canvas);
		canvas.rotate(-rotation, centerX, centerY);

		if (controlsVisible && (editing || !standalone)) {
			drawLightIcon(canvas);
		}
	}

	public void setTypeface(Typeface tf) {
		applyTypeface(tf, false);
	}

	void setSizeListener(AlphaChangeListener listener) {
        this.sizeListener = listener;
	}

	void setEditListener(BubbleListener editListener) {
        this.editListener = editListener;
	}

	public void setEditor(BorderListener editor) {
		this.editor = editor;
    }

	public void loadFromCookie(TextCookie textCookie, boolean fromTextEditor) {
		loadCookie(textCookie, fromTextEditor, -1);
	}

	/**
	 * Restores every property from a cookie. From the text editor it also restores size, text,
	 * width and rotation from the cookie; otherwise it keeps the current position and, when
	 * maxHeight is given, clamps the box to it. Style state is skipped in maskMode; mask settings
	 * are always restored. containerRect must be set.
	 */
	void applyCookie(TextCookie textCookie, boolean fromTextEditor, int maxHeight, boolean applyShadow) {
		uniqueId = textCookie.getUniqueId();
		templateId = textCookie.getTemplateId();

		fontId = textCookie.getFontId();
		fontIndex = textCookie.getFontIndex();

		// An unknown font id falls back to the default font.
		CustomFont customFont = FontLibrary.getInstance().getFont(fontId);
        if (customFont == null) {
            customFont = FontLibrary.getInstance().getFont(FontLibrary.DEFAULT_FONT_ID);
        }
		Typeface tf = customFont.getTypeface();

        // Compared before the typeface changes, so a refit happens only when the font really
        // changes.
        boolean sameTypeface = textLayout.getPaint().getTypeface() == tf;
        final TextPathDetails.TextPathCookie textPathCookie = textCookie.getTextPathCookie();
        if (textPathCookie != null) {
            TextPathDetails textCookieDetails = getTextPathDetails();
            textCookieDetails.setTextPath(ShaderUtils.getInstance().getTextPath(textPathCookie.getTextPathId()));
            textCookieDetails.setLeftOffset(textPathCookie.getLeftOffset());
            textCookieDetails.setTextSizeMultiplier(textPathCookie.getTextSizeMultiplier());
            textCookieDetails.setVerticalAlign(textPathCookie.getVerticalAlign());
            textCookieDetails.setFlipVertical(textPathCookie.isFlipHorizontal());
            textCookieDetails.setFlipHorizontal(textPathCookie.isFlipVertical());
        }

		vertical = textCookie.isVertical();
		flipVertical = textCookie.isFlipVertical();
		flipHorizontal = textCookie.isFlipHorizontal();
		if (fromTextEditor) {
			textDirty = true;
            // A stored size of 0 means the base size; otherwise the relative size times the
            // container height, so 0.075 in a 1200 px container gives 90 px.
            textSize = Float.compare(textCookie.getFontSize(), 0f) == 0
					? baseTextSize : textCookie.getFontSize() * containerRect.height();
			textPaint.setTextSize(textSize);
            textScale = textSize / baseTextSize;

			setText(textCookie.getText());
			applyTypeface(tf, false);

			if (!vertical) {
                float imageRatio = (float) textCookie.getBmpWidth() / textCookie.getBmpHeight();
                float containerRatio = (float) containerRect.width() / containerRect.height();
				// Zero image sizes give NaN, which is treated as the container's own ratio.
				if (Float.isNaN(imageRatio)) {
                    imageRatio = containerRatio;
				}
				// When the image is narrower than the container, the stored width is scaled by
				// their ratio: 0.5 × 1000 px × (0.75 / 1.0) gives 375 px.
				if (imageRatio < containerRatio) {
                    int desiredWidth = (int) (textCookie.getWidth() * containerRect.width() *
                            (imageRatio / containerRatio));
                    setWidth(desiredWidth);
				} else if (imageRatio >= containerRatio) {
                    int desiredWidth = (int) (textCookie.getWidth() * containerRect.width());
					setWidth(desiredWidth);
				}
			}
            // The box is then placed from the stored fractions, with 20 px of padding on right and
            // bottom.
            textRect.left = textCookie.getTextLeft() * containerRect.width();
            textRect.top = textCookie.getTextTop() * containerRect.height();
            textRect.right = textRect.left + textCookie.getWidth() * containerRect.width() + 20.f;
            textRect.bottom = textRect.top + textCookie.getHeight() * containerRect.height() + 20.f;

			updateCenter();
			setRotation(textCookie.getRotateAngle());
            lastRotation = rotation;

			if (editListener != null) {
				if (vertical) {
					editListener.setMultilineMode(true);
				} else {
					editListener.setMultilineMode(textCookie.getLinesCount() > 1);
					editListener.setMultilineChecked(textCookie.getLinesCount() > 1);
				}
			}
			lineSpacing = textCookie.getLineSpacingMultiplier();
		} else {
			updateCenter();
			setRotation(0.0f);
            lastRotation = rotation;
            applyTypeface(tf, applyShadow);
			// In landscape a non-standalone box is pulled left so its right edge stays within
			// maxHeight; otherwise the bottom is cut to maxHeight.
			if (maxHeight != -1) {
				if (!sameTypeface) {
					fitFontSize();
				}
				if (AppContextProvider.isLandscape() && !standalone) {
					if (textRect.right > maxHeight) {
						textRect.left = maxHeight - textLayout.getWidth() - 20;
					}
				} else {
					if (textRect.bottom > maxHeight) {
						textRect.bottom = maxHeight;
					}
				}
			} else {
                // Without a height limit the font size comes straight from the cookie.
                textSize = textCookie.getFontSize() * containerRect.height();
				textPaint.setTextSize(textSize);
                textScale = textSize / baseTextSize;
            }
		}

		alignment = textCookie.getFontAlign();
		glowAlpha = textCookie.getGlowAlpha();
		glowSize = (int) textCookie.getGlowSize();

        // With maskMode set, colours, borders, fills, shadow, background and bubble are not
        // restored from the cookie.
        if (!maskMode) {
			if (textCookie.getCharColors() != null) {
				charColors = new HashMap<>(textCookie.getCharColors());
				if (textPathCookie != null) {
					getTextPathDetails().setCharColors(charColors);
				}
			} else {
				charColors = null;
			}
            borderSize = textCookie.getBorderSize();
			// Converts the stored fraction into the pixel offset as well.
			setBorderSize(borderSize);

            borderColor = textCookie.getBorderColor();

			borderTextureId = textCookie.getBorderTextureId();
			borderGradientId = textCookie.getBorderGradientId();
			// Border source precedence is texture, then gradient, then plain colour.
			if (borderTextureId != -1) {
				setBorderTextureId(borderTextureId);
			} else if (borderGradientId != -1) {
                setBorderGradientId(borderGradientId);
            } else {
                setBorderColor(borderColor);
            }

			textureId = textCookie.getTextureId();
			gradientId = textCookie.getGradientId();
			gradientAlpha = textCookie.getGradientAlpha();

			setBackgroundTextureId(textCookie.getBackgroundTextureId());
			// Fill precedence is texture, then gradient, then colour; texture offsets are
			// converted back from container fractions to inner-area fractions.
			if (textureId != -1) {
                setTextureId(textureId);
                shaderXOffset = textCookie.getShaderXOffset() * containerRect.width() / (textRect.width() - 40.f);
                shaderYOffset = textCookie.getShaderYOffset() * containerRect.height() / (textRect.height() - 40.f);
                shaderScale = textCookie.getShaderScale();
            } else if (gradientId != -1) {
				setGradientId(gradientId);
			} else {
				setColor(textCookie.getFontColor());
			}

			textureAlpha = textCookie.getTextureAlpha();
            colorAlpha = textCookie.getColorAlpha();

            borderAlpha = textCookie.getBorderColorAlpha();

            shadowXRatio = textCookie.getShadowXRatio();
            shadowYRatio = textCookie.getShadowYRatio();
            shadowRadius = textCookie.getShadowRadius();
            shadowAlpha = textCookie.getShadowAlpha();

			// The box must be resized before the shadow anchor is computed from it.
			resizeTextToBounds();

			// The shadow is restored only when an edit listener is attached; a radius of 0 turns
			// it off.
			if (editListener != null) {
				if (shadowRadius != 0) {
					editListener.setShadowChecked(true);
					shadowEnabled = true;
					computeAnchorFromCenter();
					if (fromTextEditor && applyShadow) {
						// Keeps the anchor at the same distance from the box's top-left as stored
						// in the cookie.
						float deltaLeft = textCookie.getTextLeft() * containerRect.width() - anchorPoint.x;
						float deltaTop = textCookie.getTextTop() * containerRect.height() - anchorPoint.y;
						anchorPoint.x = textRect.left - deltaLeft;
						anchorPoint.y = textRect.top - deltaTop;
					}
				} else {
					editListener.setShadowChecked(false);
                    setShadowEnabled(false);
					resetShadow();
				}
			}

            shapeType = textCookie.getShapeType();
            drawType = textCookie.getDrawType();
            blurRadius = textCookie.getBackgroundBlurRadius();
            backgroundColor = textCookie.getBackgroundColor();
            backgroundOpacity = textCookie.getBackgroundOpacity();
            // Thickness is stored relative to the container's shorter side.
            thickness = textCookie.getThickness() * Math.min(containerRect.width(), containerRect.height());
            glowColor = textCookie.getGlowColor();

            bubbleId = textCookie.getBubbleId();
            bubbleColor = textCookie.getBubbleColor();
            bubbleColorAlpha = textCookie.getBubbleColorAlpha();
            bubbleBorderColor = textCookie.getBubbleBorderColor();
            bubbleBorderSize = textCookie.getBubbleBorderSize();
            bubbleGlowColor = textCookie.getBubbleGlowColor();
            bubbleGlowAlpha = textCookie.getBubbleGlowAlpha();
            bubbleGlowSize = textCookie.getBubbleGlowSize();

            loadBubble();
        }

		maskFlipH = textCookie.isMaskFlipH();
		maskFlipV = textCookie.isMaskFlipV();
        maskOffsetX = textCookie.getMaskXOffset() * containerRect.width() / (textRect.width() - 40.f);
        maskOffsetY = textCookie.getMaskYOffset() * containerRect.height() / (textRect.height() - 40.f);
		maskScale = textCookie.getMaskScale();
		// resetTransform is false so the restored mask offset and scale are kept.
		setMaskId(textCookie.getMaskId(), false);

		notifyChanged();
		// Cleared last because setText and the other calls above may mark the text.
		textDirty = false;
	}

	/**
	 * On API levels 19 and 21 the border is cleared before a path is applied. Shaders are rebuilt
	 * since gradients are laid out differently on a path.
	 */
	public void setTextPath(TextPath path) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            setBorderSize(0f);
            setBorderColor(0);
            setBorderAlpha(255);
        }
		getTextPathDetails().setTextPath(path);
		resizeTextToBounds();
		updateTextureShader();
		updateBorderShader();

		notifyChanged();
	}

	void setDrawType(DrawFigureBgHelper.DrawType drawType) {
		this.drawType = drawType;
		notifyChanged();
	}

	void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
		this.shapeType = shapeType;
		// A full-width figure on an unrotated box resizes and recentres the box at once.
		if (this.shapeType == DrawFigureBgHelper.ShapeType.FULL_WIDTH_FIGURE && rotation == 0.0f) {
			resizeTextToBounds();
			updateCenter();
		}
		notifyChanged();
	}

	public void setOnChangeListener(UndoHistory.Callback onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

    /**
     * Sends the combined text to the editor instead of changing textBuffer here. A typed line
     * break on horizontal text switches the editor to multiline.
     */
    void appendText(String text) {
        if (editor != null) {
            editor.onTextChanged(getText() + text);
        }
		if (text.equals("\n") && editListener != null && !vertical && isMultiline()) {
    		editListener.setMultilineChecked(true);
			editListener.setMultilineMode(true);
		}
        lines = buildSpannedText().toString().split("\n");
        updateGeometry();
        notifyChanged();
	}

	/**
	 * Keeps the given map itself, shared with the path details.
	 */
	public void setCharColors(HashMap<Integer, Integer> colorMap) {
		charColors = colorMap;
		getTextPathDetails().setCharColors(colorMap);
		notifyChanged();
	}

	public void setVertical(boolean vertical, boolean setCenterAlign) {
		// Each orientation keeps its own texture offsets; switching swaps the current pair with
		// the saved one.
		if (vertical != this.vertical) {
		    float tmp;
		    tmp = shaderXOffset;
		    shaderXOffset = savedOffsetX;
		    savedOffsetX = tmp;
		    tmp = shaderYOffset;
		    shaderYOffset = savedOffsetY;
		    savedOffsetY = tmp;
		}
		this.vertical = vertical;

        // The shadow offset is kept in pixels across the size change, then turned back into ratios
        // for the new box.
        float shadowX = shadowXRatio * textRect.width();
        float shadowY = shadowYRatio * textRect.height();

		updateGeometry();
		if (setCenterAlign) {
			// Vertical text is shrunk to the container height and centred; horizontal text is
			// fitted to the width and gets its stored alignment back.
			if (vertical) {
				fitHeight();
				setCenterAlign();
			} else {
				fitWidth();
				setAlignment(alignmentIndex);
			}
			centerVertically();
			centerHorizontally();
		}

        shadowXRatio = shadowX / textRect.width();
        shadowYRatio = shadowY / textRect.height();
		computeAnchorFromCenter();

		updateTextureShader();
		updateBorderShader();
		notifyChanged();
	}

	boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves edit mode; non-empty text is marked so the box is not recentred later. Every
        // key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			editMode = false;
			if (buildSpannedText().length() != 0) {
				textDirty = true;
			}
		}
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
            return false;
        }

		// The touch mode is decided in priority order: texture positioning in textureMoveMode, then
		// mask positioning, then normal move, rotate and scale handling.
		if (textureMoveMode) {
			return handleShaderTouch(event);
		}

		if (maskTouchMode) {
			return handleMaskOffsetTouch(event);
		}

        // Both detectors see every event, before the action switch.
        rotationDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() == 2) {
            multiTouch = true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// In multi-colour mode a press only colours the character under it and returns whether
			// one was hit.
			if (multiColorMode) {
				float[] vertices = {event.getX(), event.getY()};
				textMatrix.reset();
				textMatrix.postScale(flipVertical ? -1.0f : 1.0f, flipHorizontal ? -1.0f : 1.0f, centerX, centerY);
				textMatrix.postRotate(-rotation, centerX, centerY);
				textMatrix.postTranslate(-textRect.left, -textRect.top);
				textMatrix.mapPoints(vertices);

				// A textured or gradient fill is replaced by white before character colours are
				// painted, and the editor is told.
				if (textureId != -1 || gradientId != -1) {
					setColor(Color.WHITE);
					if (editor != null) {
						editor.onColorReset();
					}
				}

				if (charColors == null) {
					charColors = new HashMap<>();
					getTextPathDetails().setCharColors(charColors);
				}

				int charIndex = charIndexAt(vertices);
				previousChar = charIndex;
				previousLine = currentLine;

				if ((charColors.get(charIndex) == null || charColors.get(charIndex) != selectedColor) && charIndex != -1) {
					charColors.put(charIndexAt(vertices), selectedColor);
					rebuildTextLayout();
					notifyChanged();
				}
				return charIndex != -1;
			}

			// Tested against the rotated, border-inflated box.
			boolean touchedWithinObject = mainBox.contains(event.getX(), event.getY());

			if (touchedWithinObject) {
				GridPainter.show();
			}

			dragging = false;

			// The anchor wins over handles; top-left and bottom-right squares rotate, the other
			// two scale, and anything else may start a drag.
			if (event.getPointerCount() == 1) {
				checkAnchorTouch(event);
				if (!anchorTouched) {
					if (topLeftHandle.contains(event.getX(), event.getY()) || bottomRightHandle.contains(event.getX(), event.getY())) {
						rotateTouch = true;
					} else if (topRightHandle.contains(event.getX(), event.getY()) || bottomLeftHandle.contains(event.getX(), event.getY())) {
						scaleTouch = true;
						startScale = textScale;
					} else {
						if (touchedWithinObject) {
							lastX = event.getX();
							lastY = event.getY();
							dragging = true;
						}

						// After editing, a press inside the box starts a move at once and records
						// the start point for the tap test on ACTION_UP.
						if (!editMode && touchedWithinObject) {
							moving = true;
							dragOrigin.x = event.getX();
							dragOrigin.y = event.getY();
							touchDownX = event.getX();
							touchDownY = event.getY();
							break;
						}

						// In edit mode a press outside the box ends editing.
						if (editMode && !mainBox.contains(event.getX(), event.getY())) {
							setEditMode(false);
						}
						break;
					}
					// Reached only for rotate or scale handles: the start point is recorded for
					// the angle and distance formulas.
					lastX = event.getX();
					lastY = event.getY();
					GridPainter.show();
					textDirty = false;
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP:

			GridPainter.hide();
			lastRotation = rotation;
			gestureBlocked = false;

			if (!multiTouch) {
				// A tap outside the box while editing, or on an empty text, returns to edit mode
				// and tells the edit listener.
				if (!anchorTouched && (!mainBox.contains(event.getX(), event.getY()) && editMode || textBuffer.length() == 0)) {
					textDirty = false;
					resetToEdit();
					editListener.onTextClicked();
					break;
				}
				// A release within 2.5 px of the press counts as a tap, which clears textDirty so
				// the tap can open the editor below.
				if (Math.abs(event.getX() - touchDownX) < 2.5f && Math.abs(event.getY() - touchDownY) < 2.5f && textDirty) {
					textDirty = false;
				}
				if (!anchorTouched && !textDirty && !suspended && !rotateTouch && !scaleTouch) {
					if (buildSpannedText().length() < 1) {
						if (textRect.contains(event.getX(), event.getY())) {
							resetToEdit();
							editListener.onTextClicked();
						}
					} else if (mainBox.contains(event.getX(), event.getY()) && standalone && editor != null && editor.isActive() && !multiColorMode) {
						resetToEdit();
						editListener.onTextClicked();
						editListener.onStartEditing();
					}
					updateGeometry();
				}
			}

			// Every gesture end outside multi-colour mode is reported to the change listener.
			if (onChangeListener != null && !multiColorMode) {
				onChangeListener.run();
			}

			multiTouch = false;
			rotateTouch = false;
			scaleTouch = false;
			moving = false;
			dragging = false;
			dragOrigin.negate();
			moving = false;
			if (multiColorMode) {
				return paintCharColor(event);
			}
			notifyChanged();
			break;

		case MotionEvent.ACTION_MOVE:
			if (multiColorMode) {
				return paintCharColor(event);
			}
			// A drag starts only when both axes move more than 5 px; leaving edit mode saves the
			// position first.
			if (Math.abs(event.getX() - lastX) > 5 && Math.abs(event.getY() - lastY) > 5 && !moving) {
				if (editMode) {
					savedBottom = textRect.bottom;
					savedLeft = textRect.left;
					setEditMode(false);
				}
				moving = true;
				dragOrigin.x = event.getX();
				dragOrigin.y = event.getY();
			}

			if (event.getPointerCount() == 1) {

				if (anchorTouched) {
					moveAnchor(event);
				} else if (rotateTouch) {
					if (Math.abs(event.getX() - lastX) > 5 && Math.abs(event.getY() - lastY) > 5) {
						// The new angle is the angle between the lines from the centre to the
						// start point and to the finger, less the angle at the end of the last
						// gesture.
						setRotation(-(rotationDetector.angleBetweenLines(centerX, centerY, lastX, lastY, centerX, centerY, event.getX(), event.getY()) - lastRotation));
						updateGeometry();
						updateCenter();
						notifyChanged();
					}
				} else if (!gestureBlocked && !scaleTouch) {
					textDirty = true;
					if (moving && !multiTouch) {
						// Box, pivot and anchor all move by the same delta and dragOrigin
						// advances, so each event applies only its own step.
						textRect.left += event.getX() - dragOrigin.x;
						textRect.right += event.getX() - dragOrigin.x;
						textRect.top += event.getY() - dragOrigin.y;
						textRect.bottom += event.getY() - dragOrigin.y;
						centerX += event.getX() - dragOrigin.x;
						centerY += event.getY() - dragOrigin.y;
						refreshRotation();
						anchorPoint.x += event.getX() - dragOrigin.x;
						anchorPoint.y += event.getY() - dragOrigin.y;
						dragOrigin.x = event.getX();
						dragOrigin.y = event.getY();

						savedBottom = textRect.bottom;
						savedLeft = textRect.left;
						updateShadowRatios();
						notifyChanged();
					}
				} else {
					// Reached for a scale handle press.
					scaleByPinch(event.getX(), event.getY());
				}
			}
			break;
		default:
			break;
		}
		// Without a grabbed object, standalone components consume the event only while their
		// editor is active, so touches can reach views below.
		if (!dragging && !rotateTouch && !scaleTouch && !anchorTouched) {
			if (standalone) {
				return standalone && editor != null && editor.isActive();
			}
			return true;
		}
		// A press that grabbed the object activates an inactive standalone editor at
		// editorPosition.
		if (event.getAction() == MotionEvent.ACTION_DOWN && standalone && editor != null && !editor.isActive()) {
			editor.activate(editorPosition);
		}
		return true;
	}

	public boolean onRotate(RotationDetector detector) {
		moving = false;
        // The detector's angle is subtracted from the current rotation; moving is cleared so the
        // drag stops.
        float newRotation = rotation - detector.getAngle();
		setRotation(newRotation);
		updateGeometry();
        resizeTextToBounds();
		updateCenter();
		notifyChanged();

		return true;
	}

	void toggleBubbleFlipV() {
        bubbleFlipV ^= true;
        notifyChanged();
    }

	public TextPathDetails getTextPathDetails() {
	    return textLayout.getPathDetails();
    }

	int getBorderTextureId() {
        return borderTextureId;
	}

	public int getBorderGradientId() {
        return borderGradientId;
	}

	public HashMap<Integer, Integer> getCharColors() {
	    // Returns a copy, so callers cannot change the colours without setCharColors.
	    return new HashMap<>(charColors);
	}

	boolean hasCharColors() {
        return charColors != null;
	}

	void clearCharColors() {
        charColors = null;
        getTextPathDetails().setCharColors(null);
	}

	boolean isMultiColorMode() {
        return multiColorMode;
	}

	public float getShaderXOffset() {
        return shaderXOffset;
	}

	public float getShaderYOffset() {
        return shaderYOffset;
	}

	public float getShaderScale() {
        return shaderScale;
	}

    /**
     * Rebuilds the gradient bitmap for the outline. For straight text it is container-wide and 1.5
     * × the tallest line's height relative to the layout width: a 1080 px container, 60 px line
     * and 540 px layout give 1080×180. On a text path the height uses twice the layout's own
     * aspect. Nothing happens without a gradient, container or laid-out text; errors drop the
     * gradient.
     */
    public void updateBorderShader() {
        if (borderGradientId == -1 || containerRect == null
                || containerRect.width() <= 0 || containerRect.height() <= 0
                || textLayout.getHeight() == 0 || textLayout.getWidth() == 0) {
            return;
        }

        try {
            if (getTextPathDetails().getTextPath() == null) {
                GradientEnum gradient = GradientPacks.getInstance().getTexture(borderGradientId).getGradient();
                Rect bounds = new Rect();
                float maxLineHeight = 0;
                for (String s : lines) {
                    textPaint.getTextBounds(s, 0, s.length(), bounds);
                    maxLineHeight = Math.max(maxLineHeight, bounds.height());
                }
                float aspectRatio = maxLineHeight * 1.5f / textLayout.getWidth();
                setBorderTexture(BackgroundBuilder.createBackgroundForGradient(containerRect.width(),
                        (int) (containerRect.width() * aspectRatio), gradient, null));

                borderShader = new BitmapShader(borderTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } else {
                GradientEnum gradient = GradientPacks.getInstance().getTexture(borderGradientId).getGradient();
                float currentAspectRatio = textLayout.getHeight() * 2f / textLayout.getWidth();

                setBorderTexture(BackgroundBuilder.createBackgroundForGradient(containerRect.width(),
                        (int) (containerRect.width() * currentAspectRatio), gradient, null));

                borderShader = new BitmapShader(borderTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        } catch (Exception ex) {
            borderShader = null;
            borderGradientId = -1;
        }
    }

    /**
     * Same construction as updateBorderShader for the fill gradient; errors drop the gradient and
     * leave the plain colour.
     */
    public void updateTextureShader() {
        if (gradientId == -1 || containerRect == null
                || containerRect.width() <= 0 || containerRect.height() <= 0
                || textLayout.getHeight() == 0 || textLayout.getWidth() == 0) {
            return;
        }

        try {
            if (getTextPathDetails().getTextPath() == null) {
                GradientEnum gradient = GradientPacks.getInstance().getTexture(gradientId).getGradient();
                Rect bounds = new Rect();
                float maxLineHeight = 0;
                for (String s : lines) {
                    textPaint.getTextBounds(s, 0, s.length(), bounds);
                    maxLineHeight = Math.max(maxLineHeight, bounds.height());
                }
                float aspectRatio = maxLineHeight * 1.5f / textLayout.getWidth();
                setTextureBitmap(BackgroundBuilder.createBackgroundForGradient(containerRect.width(),
                        (int) (containerRect.width() * aspectRatio), gradient, null));

                textureShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } else {
                GradientEnum gradient = GradientPacks.getInstance().getTexture(gradientId).getGradient();
                float currentAspectRatio = textLayout.getHeight() * 2f / textLayout.getWidth();

                setTextureBitmap(BackgroundBuilder.createBackgroundForGradient(containerRect.width(),
                        (int) (containerRect.width() * currentAspectRatio), gradient, null));

                textureShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        } catch (Exception ex) {
            textureShader = null;
            gradientId = -1;
        }
    }

	public boolean isFlipHorizontal() {
        return flipHorizontal;
	}

	public boolean isFlipVertical() {
        return flipVertical;
	}

	public boolean isMaskFlipH() {
        return maskFlipH;
	}

	public boolean isMaskFlipV() {
        return maskFlipV;
	}

	public int getMaskId() {
        return maskId;
	}

	/**
	 * Only does anything when a mask is loaded.
	 */
	void clearMask() {
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
			maskId = 0;
			notifyChanged();
		}
    }

	int getMaskIndex() {
        return maskIndex;
	}

	/**
	 * Undoes one snap: a changed bottom is restored first, else the left edge, and the anchor
	 * moves with the box; alignPending is true here, so the toggle clears it.
	 */
	void restoreAlign() {
		if (!alignPending) {
            return;
		}
		if (savedBottom != textRect.bottom) {
			float correction = savedBottom - textRect.bottom;
			anchorPoint.y += correction;
			textRect.set(textRect.left, savedBottom - textRect.height(), textRect.right, savedBottom);

			updateCenter();
		} else if (savedLeft != textRect.left) {
			float correction = savedLeft - textRect.left;
			anchorPoint.x += correction;
			textRect.set(savedLeft, textRect.top, savedLeft + textRect.width(), textRect.bottom);

			updateCenter();
			savedLeft = textRect.left;
		}
		alignPending ^= true;
		notifyChanged();
	}

	/**
	 * Same ratio as getScalePercent but without the lower and upper bounds on the fit, and
	 * truncated instead of rounded.
	 */
	public int getDisplayScale() {
		float percent = Math.max(containerRect.width(), containerRect.height()) / measureTextWidth();
        return (int) (textScale * 100.f / percent);
	}

	public int getGlowColor() {
        return glowColor;
	}

	int getFontId() {
        return fontId;
	}

	float getLineSpacing() {
        return lineSpacing;
    }

	/**
	 * Back to typing: drags stop and a pending snap is dropped without restoring.
	 */
	void resetToEdit() {
        editMode = true;
        moving = false;
        alignPending = false;
        notifyChanged();
	}

	/**
	 * A pending snap is undone when editing ends.
	 */
	void exitEditMode() {
        editMode = false;
        restoreAlign();
        notifyChanged();
	}

	public boolean containsArabic() {
        // Tests each displayed character against four code point ranges, returning on the first
        // match.
        for (int i = 0; i < buildSpannedText().length(); i++) {
            char c = buildSpannedText().charAt(i);
			if ((c >= 0x0600 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F) || (c >= 0xfb50 && c <= 0xfc3f) || (c >= 0xfe70 && c <= 0xfefc)) {
                return true;
            }
		}
        return false;
	}

	public boolean containsCyrillic() {
        for (int i = 0; i < buildSpannedText().length(); i++) {
            char c = buildSpannedText().charAt(i);
			if (c >= '\u0410' && c <= '\u044f') {
                return true;
            }
		}
        return false;
	}

	int getShadowRadiusMinusOne() {
        return shadowRadius - 1;
	}

	public int getShadowAlpha() {
        return shadowAlpha;
	}

	boolean isVertical() {
        return vertical;
	}

	/**
	 * Only shrinks: text 1500 px tall in a 1000 px container at scale 3 goes to 2.
	 */
	public void fitHeight() {
		if (containerRect == null) return;
        int scrollViewHeight = containerRect.height();
		float textHeight = textRect.height();
		if (textHeight > scrollViewHeight) {
			float finalscale = textScale / (textHeight / scrollViewHeight);
			if (finalscale > 0) {
				textScaleListener.applyScale(finalscale);
			}
		}
	}

	/**
	 * Grows or shrinks so the box matches the container width minus 40: a 500 px box at scale 1 in
	 * a 1040 px container goes to 2.
	 */
	public void fitWidth() {
		if (containerRect == null) {
            return;
		}
		int scrollViewWidth = boundsProvider.getContainerBounds().width() - 40;
		float textWidth = textRect.width();
		float finalscale = textScale / (textWidth / scrollViewWidth);
		if (finalscale > 0) {
			textScaleListener.applyScale(finalscale);
		}
	}

	void clearAlign() {
        alignPending = false;
    }

	public String getSampleText() {
		// Arabic is checked before Cyrillic, so mixed text gets the Arabic sample.
		if (containsArabic()) {
			return "\u0621\u0622\u0623\u0624\u0625\u0626";
		}
		if (containsCyrillic()) {
			return "\u0410\u0430\u0411\u0431\u0412\u0432";
		}
		return "AaBbCc";
	}

	public RectF getFigureRect() {
        // Maps the box into the image area of the bubble outline.
        return DrawFigureBgHelper.mapRectToImage(textRect, bubbleOutlineSvg);
	}

    int getBubbleId() {
            return bubbleId;
    }

    int getBubbleColor() {
            return bubbleColor;
    }

    int getBubbleColorAlpha() {
            return bubbleColorAlpha;
    }

    int getBubbleBorderColor() {
            return bubbleBorderColor;
    }

    float getBubbleBorderSize() {
            return bubbleBorderSize;
    }

    int getBubbleGlowColor() {
            return bubbleGlowColor;
    }

    int getBubbleGlowAlpha() {
            return bubbleGlowAlpha;
    }

    float getBubbleGlowSize() {
            return bubbleGlowSize;
    }

    void toggleBubbleFlipH() {
        bubbleFlipH ^= true;
        notifyChanged();
    }

	/**
	 * Keeps the width, centres the box in the container, then resizes, repivots and rebuilds hit
	 * boxes.
	 */
	public void centerHorizontally() {
		if (containerRect == null) {
			containerRect = getDefaultBounds();
        }
        float rectWidth = textRect.width();
        textRect.left = containerRect.left + containerRect.width() / 2 - rectWidth / 2f;
        textRect.right = textRect.left + rectWidth;

        resizeTextToBounds();
		updateCenter();
		setRotation(rotation);
		notifyChanged();
	}

	/**
	 * Snaps the right edge to right after remembering the position for restoreAlign; the anchor
	 * moves with the box.
	 */
	void alignRightEdge(float right) {
		alignPending = true;
        savedBottom = textRect.bottom;
        savedLeft = textRect.left;

		float correction = right - textRect.right;
		anchorPoint.x += correction;

		textRect.set(right - textRect.width(), textRect.top, right, textRect.bottom);

		updateCenter();
	}

	/**
	 * Places the light anchor for a shadow at an angle and a distance given as a percentage of the
	 * box height. Above 45° the vertical offset is fixed and the horizontal is found with tan;
	 * below, the horizontal is fixed and the vertical is that value over tan. 60° at 10% of 200 px
	 * gives 20 px up and about 34 px right.
	 */
	public void setShadowOffset(int rotateAngle, int distancePercent) {
		shadowEnabled = true;
        int deltaX;
        int deltaY;
        if (rotateAngle > 45) {
            deltaY = (int) (textRect.height() * (distancePercent / 100f));
            deltaX = (int) (textRect.height() * (distancePercent / 100f) * Math.tan(Math.toRadians(rotateAngle)));
        } else {
            deltaY = (int) (textRect.height() * (distancePercent / 100.f) / Math.tan(Math.toRadians(rotateAngle)));
            deltaX = (int) (textRect.height() * (distancePercent / 100.f));
        }
		anchorPoint.y = textRect.centerY() - deltaY;
		anchorPoint.x = textRect.centerX() + deltaX;

		updateShadowRatios();
		notifyChanged();
	}

	// Loads the mask image (tiling it when required) and converts it to an alpha mask.
    void setMaskId(int id, boolean resetTransform) {
        if (maskId != id) {
			int size = Math.min(containerRect.width(), containerRect.height());
			Bitmap currentBitmap = null;
			if (id > 0) {
				int resId = TextMaskManager.getMaskResourceId(id);
				if (TextMaskManager.getInstance().getMask(id).isTiled()) {
					int[] imageSize = BitmapLoader.getImageSize((PhotoPath) null, resId);
					Bitmap tileBitmap = BitmapLoader.decodeScaledFit(null, resId, imageSize[0], imageSize[1], false);
					if (tileBitmap != null) {
						Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
						currentBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						Canvas textureCanvas = new Canvas(currentBitmap);
						int top = 0;
						int left = 0;
						// Tiles fill a row left to right and start a new row when it is full; a
						// 1000 px square with 300 px tiles gets four rows of four, the last ones
						// cut off at the edge.
						while (top < size) {
							textureCanvas.drawBitmap(tileBitmap, left, top, tilePaint);
							left += tileBitmap.getWidth();
							if (left >= size) {
								top += tileBitmap.getHeight();
								left = 0;
							}
						}
					}
				} else {
					// A user mask is an image file; the others are raw resources.
					PhotoPath maskPath = PhotoPath.create(TextMaskManager.getInstance().getMask(id).getPath(), null);
					currentBitmap = BitmapLoader.decodeScaledFitReuse(maskPath, resId, size, size, false, maskBitmap);
				}
				if (currentBitmap != null) {
					int[] rgbs = new int[currentBitmap.getWidth() * currentBitmap.getHeight()];
					new NDKBridge().setJPEGMaskToAlphaMask(currentBitmap, rgbs, currentBitmap.getWidth(), currentBitmap.getHeight(), false);
					currentBitmap.setPixels(rgbs, 0, currentBitmap.getWidth(), 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());

					// The reuse decode may return the same bitmap, which must not be recycled.
					if (maskBitmap != currentBitmap) {
						if (maskBitmap != null) {
							maskBitmap.recycle();
						}
						maskBitmap = currentBitmap;
					}
					if (resetTransform) {
						maskScale = 1.0f;
						maskOffsetY = 0.0f;
						maskOffsetX = 0.0f;
					}
					notifyChanged();
				}
			} else {
				if (maskBitmap != null) {
					maskBitmap.recycle();
					maskBitmap = null;
				}
				maskScale = 1.0f;
				maskOffsetY = 0.0f;
				maskOffsetX = 0.0f;
				notifyChanged();
			}
        }
        maskId = id;
    }

	void setBackgroundBitmap(Bitmap bitmap) {
		if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
		backgroundBitmap = bitmap;
	}

    /**
     * Rebuilds the shaders from the current layout; the box itself is resized on the next
     * updateGeometry.
     */
    public void setText(String text) {
        if (editor != null) {
            editor.onTextChanged(text);
        }
        textBuffer.replace(0, textBuffer.length(), text);

        updateTextureShader();
        updateBorderShader();

        notifyChanged();
	}

    void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
        notifyChanged();
	}

	boolean isShadowEnabled() {
		return shadowEnabled;
	}

	int getTemplateId() {
		return templateId;
	}

	void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	/**
	 * Reports a finished change, such as a colour picked for good, to the change listener as the
	 * end of a gesture does.
	 */
	void commitChange() {
		if (onChangeListener != null) {
			onChangeListener.run();
		}
	}

	/** Puts the text box back where new text starts in the container. */
	public void resetPosition() {
		updateContainerBounds();
		updateGeometry();
	}

	public void refresh() {
		notifyChanged();
	}

	/**
	 * Centres the box vertically and moves the anchor by the same amount, then resizes and
	 * rebuilds the hit boxes.
	 */
	public void centerVertically() {
		if (containerRect == null) {
			containerRect = getDefaultBounds();
        }
        float rectHeight = textRect.height();
		float newTop = containerRect.top + containerRect.height() / 2 - rectHeight / 2f;
        anchorPoint.y -= textRect.top - newTop;
        textRect.top = newTop;
        textRect.bottom = textRect.top + rectHeight;

        resizeTextToBounds();
		updateCenter();
		setRotation(rotation);
		notifyChanged();
	}

	/**
	 * Snaps the bottom edge, ignored in multi-colour mode; only savedBottom is recorded here.
	 */
	void alignBottomEdge(float bottom) {
		if (multiColorMode) {
            return;
		}
		alignPending = true;
        savedBottom = textRect.bottom;

		float correction = savedBottom - bottom;
		anchorPoint.y -= correction;

		textRect.set(textRect.left, bottom - textRect.height(), textRect.right, bottom);

		updateCenter();
	}

	public void setWidth(int width) {
        setTextWidth(width, true);
	}

    public void setGlowEnabled(boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
        notifyChanged();
    }

    /**
     * Must follow any textRect change before setRotation, which pivots on these values.
     */
    void updateCenter() {
        centerX = textRect.centerX();
        centerY = textRect.centerY();
	}

	/**
	 * Stores the fraction and its pixel offset measured with the layout's current paint, so a
	 * later size change is not reflected until it is called again.
	 */
	public void setBorderSize(float fraction) {
		this.borderOffset = (int) measureLineHeight(textLayout.getPaint(), fraction);
        borderSize = fraction;
	}

	/**
	 * Progress is a percentage of the largest useful scale: a 270 px line in a 1080 px container
	 * allows 4, so 50 gives 2. A progress of 0 or less reapplies the current scale.
	 */
	public void setTextScalePercent(int progress) {
		float percent = Math.max(containerRect.width(), containerRect.height()) / measureTextWidth();
		float maxPercent = Math.min(percent < 1.f ? 1.f : percent, maxScale);
		if (progress > 0) {
			textScale = maxPercent * progress / 100.f;
		}
		textScaleListener.applyScale(textScale);
	}

	void deleteChars(int cnt) {
        // Removes the last cnt characters, stopping at the start of the text, then tells the
        // editor.
        int len = textBuffer.length();
		if (len > 0) {
            textBuffer.delete(Math.max(0, len - cnt), len);
            if (editor != null) {
                editor.onTextChanged(textBuffer.toString());
            }
		}

		updateGeometry();
		notifyChanged();
	}

	public void setFrameVisible(boolean frameVisible) {
        this.frameVisible = frameVisible;
        notifyChanged();
    }

	// Grows or shrinks the text size until the longest line matches the layout width.
    public void fitFontSize() {
        String maxLine = "";
        int width = textLayout.getWidth();

        lines = buildSpannedText().toString().split("\n");
        for (String line : lines)
            if (line.length() > maxLine.length())
                maxLine = line;

        if (width != 0 && maxLine.length() > 0 && textPaint.measureText(maxLine) >= width) {
            while (textPaint.measureText(maxLine) >= width) {
                textScale -= 0.01f;
                textSize = baseTextSize * textScale;
                textPaint.setTextSize(textSize);
            }
        } else if (width != 0 && maxLine.length() > 0 && textPaint.measureText(maxLine) <= width) {
            while (textPaint.measureText(maxLine) <= width) {
                textScale += 0.01f;
                textSize = baseTextSize * textScale;
                textPaint.setTextSize(textSize);
            }
        }
    }

    public void setThickness(float t) {
        thickness = t;
    }

	public void setEditorPosition(int location) {
		editorPosition = location;
	}

	void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
	}

    /**
     * Resizes the box to the current text, then rebuilds the hit boxes at the current angle.
     */
    public void updateGeometry() {
        if (buildSpannedText().length() >= 0) {
            resizeTextToBounds();
            refreshRotation();
        }
    }

	/**
	 * Stores the angle and rebuilds every rotated hit shape from textRect and the centre, so
	 * callers must update textRect and call updateCenter first. A changed angle also turns the
	 * anchor with the box unless glow is on.
	 */
	public void setRotation(float angle) {
        if (rotation != angle && !glowEnabled) {
            anchorPoint = rotatePoint(anchorPoint, angle - rotation);
            updateShadowRatios();
        }
		rotation = angle;
        RectF inflated = inflateRect(textRect, borderOffset);
		mainBox.setFromRectF(inflated);
		mainBox.setPivot(centerX, centerY);

		// rotateBox is a square the size of a corner bitmap just outside the top-left corner,
		// rotated about the box centre.
		rotateBox.setRect(textRect.left - cornerBitmap.getHeight(), textRect.top - cornerBitmap.getHeight(), textRect.left, textRect.top);
		rotateBox.setPivot(textRect.left + (textRect.right - textRect.left) / 2.0f, textRect.top + (textRect.bottom - textRect.top) / 2.0f);

		mainBox.rotate(rotation);
		rotateBox.rotate(rotation);

		innerBox.setRect(textRect.left + 20.f, textRect.top + 20.f, textRect.right - 20.f, textRect.bottom - 20.f);
        innerBox.setPivot(centerX, centerY);
        innerBox.rotate(rotation);

		// Each corner handle is a square extending one corner-bitmap height on each side of a
		// rotated vertex of mainBox.
		topLeftHandle.set(mainBox.getVertices()[0] - cornerBitmap.getHeight(), mainBox.getVertices()[1] - cornerBitmap.getHeight(),
				mainBox.getVertices()[0] + cornerBitmap.getHeight(), mainBox.getVertices()[1] + cornerBitmap.getHeight());

		topRightHandle.set(mainBox.getVertices()[2] - cornerBitmap.getHeight(), mainBox.getVertices()[3] - cornerBitmap.getHeight(),
				mainBox.getVertices()[2] + cornerBitmap.getHeight(), mainBox.getVertices()[3] + cornerBitmap.getHeight());

		bottomLeftHandle.set(mainBox.getVertices()[6] - cornerBitmap.getHeight(), mainBox.getVertices()[7] - cornerBitmap.getHeight(),
				mainBox.getVertices()[6] + cornerBitmap.getHeight(), mainBox.getVertices()[7] + cornerBitmap.getHeight());

		bottomRightHandle.set(mainBox.getVertices()[4] - cornerBitmap.getHeight(), mainBox.getVertices()[5] - cornerBitmap.getHeight(),
				mainBox.getVertices()[4] + cornerBitmap.getHeight(), mainBox.getVertices()[5] + cornerBitmap.getHeight());

        // The edge handles sit on the midpoints of the vertex pairs used for the bottom and top
        // corners.
        float bottomX = mainBox.getVertices()[6] + (mainBox.getVertices()[4] - mainBox.getVertices()[6]) / 2.0f;
        float bottomY = mainBox.getVertices()[7] + (mainBox.getVertices()[5] - mainBox.getVertices()[7]) / 2.0f;
        bottomEdgeHandle.set(bottomX - cornerBitmap.getHeight(), bottomY - cornerBitmap.getHeight(),
				bottomX + cornerBitmap.getHeight(), bottomY + cornerBitmap.getHeight());

        float topX = mainBox.getVertices()[0] + (mainBox.getVertices()[2] - mainBox.getVertices()[0]) / 2.0f;
        float topY = mainBox.getVertices()[1] + (mainBox.getVertices()[3] - mainBox.getVertices()[1]) / 2.0f;
        topEdgeHandle.set(topX - cornerBitmap.getHeight(), topY - cornerBitmap.getHeight(),
				topX + cornerBitmap.getHeight(), topY + cornerBitmap.getHeight());
    }

	/**
	 * Shrinks the text so the box fits both the container width minus 40 and the height left above
	 * the bottom panel, then flags or performs recentring. A 1200 px box against 1000 px allowed
	 * divides textScale by 1.2. Returns early without a container or for a height of 0.
	 */
	public void setMaxHeight(int height) {
	    if (boundsProvider.getContainerBounds() == null) {
            return;
		}
		if (containerRect == null) {
            return;
		}
		if (height == 0) {
			return;
		}
		availableHeight = height - (editor != null ? editor.getBottomPanelHeight() : baseTextSize);
		float maxWidth = boundsProvider.getContainerBounds().width() - 40;
        float maxHeight = availableHeight;
		float textWidth = textRect.width();
		float textHeight = textRect.height();

        if (textWidth > maxWidth || textHeight > maxHeight) {
			float finalscale = textScale / Math.max(textWidth / maxWidth, textHeight / maxHeight);
			if (finalscale > 0) {
				textScaleListener.applyScale(finalscale);
			}
		}
        // A box sticking out sideways is recentred horizontally on the next resize.
        if (textRect.left < containerRect.left || textRect.right > containerRect.right) {
			boundsChanged = true;
		}
		// A box above the container or reaching past the allowed height is recentred vertically.
		if (textRect.top < containerRect.top || textRect.top + textHeight + 40.f > maxHeight) {
			centerTextVertically();
		}
	}

	public void setBorderVisible(boolean visible) {
        outlineVisible = visible;
        notifyChanged();
	}

	void suspend() {
        suspended = true;
	}

	/**
	 * The layout takes the new spacing on the next resizeToText; the shaders are rebuilt from the
	 * current layout.
	 */
	void setLineSpacing(float lineSpacingValue) {
        lineSpacing = lineSpacingValue;

        updateTextureShader();
        updateBorderShader();
        notifyChanged();
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyChanged();
	}

	/**
	 * The shadow enabled flags are left as they are.
	 */
	void resetShadow() {
		shadowXRatio = 0.0f;
		shadowYRatio = 0.0f;
		shadowRadius = 0;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(this.textSize);
	}

	void setBackgroundTextureId(int backgroundTextureId) {
		this.backgroundTextureId = backgroundTextureId;
		setBackgroundBitmap(backgroundTextureId != -1 ? TextureManager.getInstance().loadBitmap(this.backgroundTextureId) : null);
	}

	void setVertical(boolean vertical) {
		setVertical(vertical, true);
	}

    void resume() {
            suspended = false;
    }

    void setBubbleBorderSize(float bubbleBorderSize) {
        this.bubbleBorderSize = bubbleBorderSize;
        if (svgCookies != null && bubbleSvg != null) {
            svgCookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
            bubbleSvg.applyCookies(svgCookies, true, true);
        }
        notifyChanged();
    }

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Turning multi-colour mode on keeps the text path in pathBackup; turning it off restores it
	 * with the character colours.
	 */
	void setMultiColorMode(boolean multiColorMode) {
		if (multiColorMode) {
			pathBackup = getTextPathDetails().getTextPath();
			setTextPath(null);
		} else if (pathBackup != null) {
			setTextPath(pathBackup);
			pathBackup = null;
			getTextPathDetails().setCharColors(charColors);
		}
		this.multiColorMode = multiColorMode;
		notifyChanged();
	}

	void setBubbleGlowSize(float bubbleGlowSize) {
		this.bubbleGlowSize = bubbleGlowSize;
		if (svgCookies != null && bubbleSvg != null) {
			svgCookies.setGlowSize(bubbleGlowSize);
			bubbleSvg.applyCookies(svgCookies, true, true);
		}
		notifyChanged();
	}

	void setBlurRadius(int radius) {
		blurRadius = radius;
	}

	public void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		notifyChanged();
	}

	int getBackgroundTextureId() {
        return backgroundTextureId;
    }

	public void setShaderXOffset(float shaderXOffset) {
		this.shaderXOffset = shaderXOffset;
	}

	void setBorderAlpha(int alpha) {
		borderAlpha = alpha;
	}

	public void setTextureMoveMode(boolean textureMoveMode) {
		this.textureMoveMode = textureMoveMode;
		notifyChanged();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setShaderYOffset(float shaderYOffset) {
		this.shaderYOffset = shaderYOffset;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		borderTextureId = -1;
		borderGradientId = -1;
		borderShader = null;
		setBorderTexture(null);
	}

	public void setFlipHorizontal(boolean flip) {
		flipHorizontal = flip;
		notifyChanged();
	}

	int getBlurRadius() {
		return blurRadius;
	}

	public void setShaderScale(float shaderScale) {
		this.shaderScale = shaderScale;
	}

	void setColorAlpha(int alpha) {
		colorAlpha = alpha;
	}

	public void setFlipVertical(boolean flip) {
		flipVertical = flip;
		notifyChanged();
	}

	int getBorderAlpha() {
		return borderAlpha;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	void setAlignment(int index) {
		// An unknown index keeps the current alignment but is still stored as alignmentIndex and
		// in settings.
		switch (index) {
		case 0:
			alignment = Layout.Alignment.ALIGN_NORMAL;
			break;
		case 1:
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		case 2:
			alignment = Layout.Alignment.ALIGN_CENTER;
			break;
		default:
			break;
		}
		alignmentIndex = index;
		AppContextProvider.getSettings().setString("TEXT_EDITOR_FONT_ALIGN", String.valueOf(index));
		notifyChanged();
	}

	void setMaskTouchMode(boolean maskTouchMode) {
		this.maskTouchMode = maskTouchMode;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setSizeRatio(float sizeRatio) {
		this.sizeRatio = sizeRatio;
	}

	public void setGlowAlpha(int glowAlpha) {
		this.glowAlpha = glowAlpha;
		notifyChanged();
	}

	void setMaskFlipH(boolean maskFlipH) {
		this.maskFlipH = maskFlipH;
		notifyChanged();
	}

	public float getBorderSize() {
		return borderSize;
	}

	public void setGlowSize(int glowSize) {
		this.glowSize = glowSize;
		notifyChanged();
	}

	void setMaskFlipV(boolean maskFlipV) {
		this.maskFlipV = maskFlipV;
		notifyChanged();
	}

	int getContainerLeft() {
		return containerRect.left;
	}

	public void setGlowColor(int glowColor) {
		this.glowColor = glowColor;
		notifyChanged();
	}

	public void setMaskMode(boolean maskMode) {
		this.maskMode = maskMode;
	}

	int getColorAlpha() {
		return colorAlpha;
	}

	public void setBackgroundOpacity(int opacity) {
		backgroundOpacity = opacity;
	}

	Component.ComponentType getComponentType() {
		return Component.ComponentType.TEXT;
	}

	/**
	 * A plain colour replaces any texture or gradient fill; the texture bitmap is recycled.
	 */
	public void setColor(int color) {
		textureId = -1;
		gradientId = -1;
        colorSet = true;
		fillColor = color;
        textureShader = null;
		setTextureBitmap(null);
		textPaint.setColor(color);
        notifyChanged();
	}

	public Object getCookie() {
		return toCookie(false);
	}

	void setTypefaceCode(int code) {
		typefaceCode = code;
	}

	public DrawFigureBgHelper.DrawType getDrawType() {
        return drawType;
    }

	/**
	 * Loads the texture scaled to the container when one is known and turns user textures by their
	 * stored rotation. Texture fills replace gradients and character colours; -1 removes the
	 * texture shader.
	 */
	public void setTextureId(int textureId) {
		this.textureId = textureId;
		if (this.textureId != -1) {
			clearCharColors();
			colorSet = false;
			gradientId = -1;
			setTextureBitmap(containerRect != null
					? TextureManager.getInstance().loadBitmapScaled(textureId, containerRect.width(), containerRect.height())
					: TextureManager.getInstance().loadBitmap(textureId));
			if (TextureManager.isUserTextureId(textureId)) {
				TransformState state = TransformUtils.getTransform(TextureManager.getInstance().getTexturePathUri(textureId));
				textureBitmap = BitmapUtils2.rotate(textureBitmap, state.getRotation());
			}
			textureShader = textureBitmap != null ? new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
			return;
		}
		textureShader = null;
		setTextureBitmap(null);
	}

	public Typeface getTypeface() {
		return textPaint.getTypeface();
	}

	void setTextureAlpha(int alpha) {
		textureAlpha = alpha;
	}

	public int getGlowAlpha() {
		return glowAlpha;
	}

	/**
	 * A gradient replaces any texture and character colours; the bitmap is built by
	 * updateTextureShader once a layout exists.
	 */
	public void setGradientId(int gradientId) {
		this.gradientId = gradientId;
		if (this.gradientId != -1) {
			clearCharColors();
			colorSet = false;
			textureId = -1;
			updateTextureShader();
			return;
		}
		textureShader = null;
		setTextureBitmap(null);
	}

	public int getGlowSize() {
		return glowSize;
	}

	public void setGradientAlpha(int alpha) {
		gradientAlpha = alpha;
	}

	BubbleListener getEditListener() {
		return editListener;
	}

	void setFontId(int fontId) {
		this.fontId = fontId;
	}

	public int getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public void setShadowRadius(int shadowRadius) {
		this.shadowRadius = shadowRadius;
		notifyChanged();
	}

    /**
     * Turns pinch gestures and fit requests into a new textScale and text size and rebuilds the
     * box around it.
     */
    private class TextScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        void applyScale(float scale) {
            // Scales below 0.1 are raised to 0.1. After the rebuild the left edge moves by half
            // the width change (400 px to 300 px moves it 50 px right) and the bottom by a quarter
            // of the height change; the anchor follows the ratios.
            scale = Math.max(0.1f, scale);
            textSize = baseTextSize * scale;
            textPaint.setTextSize(textSize);
            textScale = scale;

            int oldWidth = (int) textRect.width();
            int oldHeight = (int) textRect.height();
            updateGeometry();

            int deltaX = (oldWidth - (int) textRect.width()) / 2;
            textRect.left = textRect.left + deltaX;
            int deltaY = (oldHeight - (int) textRect.height()) / 2;
            textRect.bottom = textRect.bottom - deltaY / 2;

            updateAnchorPoint();
            updateShadowRatios();

            updateCenter();
            notifyChanged();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (buildSpannedText().length() > 0) {
                moving = false;

				// A pinch step that would pass maxScale is ignored; empty text does not take the
				// gesture.
				if (textScale * detector.getScaleFactor() <= maxScale) {
					applyScale(textScale * detector.getScaleFactor());
					if (sizeListener != null) {
						sizeListener.onScaleChanged(getScalePercent());
					}
				}

                return true;
            } else {
                return false;
            }
        }
    }

	/**
	 * getContainerBounds gives the working area; getContainerDefaultBounds gives the area where a
	 * non-standalone box is first placed.
	 */
	public interface BoundsProvider {
		Rect getContainerBounds();

		Rect getContainerDefaultBounds();
    }
}
