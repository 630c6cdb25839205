/*
 * Draws a styled text block into an image's pixel buffer. The constructor converts the cookie's
 * fractional sizes and positions into pixels, and run calls drawText, which picks a typeface,
 * builds the text and outline layouts (changing the font size until the requested line count is
 * met), builds fill and border shaders, and computes rotated bounds padded for border, shadow and
 * glow. drawBackgroundLayer then paints an optional shape or SVG bubble over a copy of the pixels
 * and copies it back; the text bitmap, seeded from that buffer, receives glow, shadow, outline and
 * fill, optionally cut by a DST_IN mask, and is copied back before the callback. drawText changes
 * fontSize, centerX, centerY, drawType and the shaders in place, so a repeated call starts from
 * those adjusted values. Bitmaps made along the way are collected in one list and recycled in
 * run's finally block, even when drawing throws.
 */
package com.ixlevia.photostudio.algorithm;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ixlevia.photostudio.backgroundbuilder.BackgroundBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.PolygonShape;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BitmapUtils2;
import com.ixlevia.photostudio.utils.BubbleManager2;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TextureParams;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.photostudio.visual.components.TextPathLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Renders the text described by a text cookie into the pixel buffer.
 */
public class TextRenderTask extends PixelTask {
    /**
     * Default only; the constructor overwrites this and the following background fields from the
     * cookie.
     */
    private DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.RECTANGLE;
    /**
     * Can be forced to COLOR later in a run, when the background texture fails to load or the SVG
     * bubble resource is not found.
     */
    private DrawFigureBgHelper.DrawType drawType = DrawFigureBgHelper.DrawType.COLOR;

    private Bitmap backgroundTexture;
    private int backgroundBlurRadius = 1;
    private int backgroundColor = Color.TRANSPARENT;
    private int backgroundOpacity = 255;
    /**
     * Stored in pixels: the constructor multiplies the cookie value by the smaller canvas side, so
     * 0.01 on a 1080×1920 image gives 10.8.
     */
    private float thickness = 5.0f;
    /**
     * Kept as a fraction; drawBackgroundLayer multiplies it by the text box height, so 0.1 of a
     * 200 px box adds 20 px on each side.
     */
    private float backgroundPadding = 0.0f;

    /**
     * Relative size passed through scaleToTextSize, where 200 equals the font size in pixels.
     */
    private float glowSize = 0.0f;
    /**
     * Percentage; drawGlow multiplies it by 2.55 to reach the 0–255 alpha range.
     */
    private int glowAlpha = 0;
    private int glowColor = 0;

    private int bubbleColorAlpha = 255;
    private float bubbleBorderSize = 0.0f;
    private int bubbleGlowAlpha = 255;
    private float bubbleGlowSize = 0.0f;

    private float maskScale = 1.0f;

    /**
     * Built in drawText from the fill texture or gradient and read by drawLayeredText; while null
     * the fill uses the plain paint color and spans.
     */
    private Shader fillShader;
    /**
     * Built in drawText from the border texture or gradient and set on the outline layout's paint.
     */
    private Shader borderShader;

    private int textureId;
    private int gradientId;
    /**
     * Percentage: the gradient alpha when gradientId is positive, otherwise the texture alpha;
     * drawLayeredText maps it to 0–255.
     */
    private float fillAlpha;
    private int backgroundTextureId;

    private int bubbleId;
    private int bubbleColor;
    private int bubbleBorderColor;
    private int bubbleGlowColor;
    private boolean bubbleFlipHorizontal, bubbleFlipVertical;

    private int borderTextureId;
    private int borderGradientId;
    private int borderColorAlpha;

    /**
     * Every bitmap allocated during a run is added here so that run's finally block can recycle
     * it, including ones the drawing code has already recycled.
     */
    @SuppressWarnings("CanBeFinal")
    private List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Pixels, from the cookie's fraction of the image height; drawText may move it in 0.25 px
     * steps to reach linesCount.
     */
    private float fontSize;
    /**
     * Left and top edge of the text box in pixels, not its middle; drawText moves both up and left
     * by the border width before measuring bounds.
     */
    private float centerX;
    private float centerY;
    private float width;
    private float borderSize;
    private float rotateAngle;

    private float shadowXRatio;
    private float shadowYRatio;
    private int shadowAlpha;
    private float shadowRadius;
    private float lineSpacingMultiplier;


    private int fontColor;
    private int borderColor;
    /**
     * Zero disables the line-count fitting in drawText.
     */
    private int linesCount;
    private int fontId;
    /**
     * Size of the loaded fill texture, set only when one loads; drawLayeredText uses it to fit the
     * shader to the layout.
     */
    private int textureWidth, textureHeight;
    private Typeface typeface;
    private boolean vertical;
    private String text;
    private int canvasWidth;
    private int canvasHeight;
    private int colorAlpha;
    /**
     * Maps a character index, or for vertical text a column counter, to an RGB color whose alpha
     * byte is replaced by colorAlpha.
     */
    private HashMap<Integer, Integer> charColors;
    private Layout.Alignment fontAlign;
    /**
     * Pixels: the cookie fractions are multiplied by canvas width and height in the constructor.
     */
    private float shaderXOffset;
    private float shaderYOffset;
    private float shaderScale;

    private boolean flipHorizontal;

    private boolean flipVertical;
    /**
     * Values above zero enable the text mask in drawText.
     */
    private int maskId;
    private boolean maskFlipH, maskFlipV;
    private float maskXOffset, maskYOffset;
    /**
     * Divisor in createMaskBitmap: tiles are scaled by the image width divided by this value.
     */
    private int maskSide;
    /**
     * When null or its path id is -1, gradient fills and outlines take the per-line
     * Layout.drawText route; otherwise gradient shaders are built for the laid-out text.
     */
    private final TextPathDetails.TextPathCookie textPathCookie;

    /**
     * @param inPixels image pixels.
     * @param width    image width.
     * @param height   image height.
     * @param callback receives the result.
     * @param cookie   text parameters.
     */
    public TextRenderTask(int[] inPixels, int width, int height, PixelCallback callback, TextCookie cookie) {
        super(inPixels, callback, width, height);

        // Cookie fractions become pixels here: font size and y values against the height, x values
        // and box width against the width. A font size of 0.05 on a 1920 px high image gives 96
        // px, and cx 0.25 on 1080 px gives 270.
        canvasWidth = width;
        canvasHeight = height;
        fontSize = cookie.getFontSize() * height;
        centerX = cookie.getCx() * width;
        centerY = cookie.getCy() * height;
        rotateAngle = cookie.getRotateAngle();
        text = cookie.getText();

        this.width = cookie.getWidth() * width;
        linesCount = cookie.getLinesCount();
        fontAlign = cookie.getFontAlign();
        fontColor = cookie.getFontColor();
        borderColor = cookie.getBorderColor();
        fontId = cookie.getFontId();
        typeface = cookie.getFontType();
        // Negative border sizes are clamped to zero, which makes drawText give the outline paint a
        // zero stroke width.
        borderSize = Math.max(cookie.getBorderSize(), 0.0f);
        textureId = cookie.getTextureId();
        gradientId = cookie.getGradientId();
        // The gradient alpha is used only when gradientId is positive; otherwise the texture alpha
        // is kept.
        fillAlpha = gradientId > 0 ? cookie.getGradientAlpha() : cookie.getTextureAlpha();
        shadowXRatio = cookie.getShadowXRatio();
        shadowYRatio = cookie.getShadowYRatio();
        shadowAlpha = cookie.getShadowAlpha();
        shadowRadius = cookie.getShadowRadius();
        shapeType = cookie.getShapeType();
        drawType = cookie.getDrawType();
        backgroundTextureId = cookie.getBackgroundTextureId();
        backgroundBlurRadius = cookie.getBackgroundBlurRadius();
        backgroundColor = cookie.getBackgroundColor();
        backgroundOpacity = cookie.getBackgroundOpacity();
        thickness = cookie.getThickness() * Math.min(width, height);
        backgroundPadding = cookie.getBackgroundPadding();
        glowSize = cookie.getGlowSize();
        glowAlpha = cookie.getGlowAlpha();
        glowColor = cookie.getGlowColor();
        lineSpacingMultiplier = cookie.getLineSpacingMultiplier();

        bubbleId = cookie.getBubbleId();
        bubbleColor = cookie.getBubbleColor();
        bubbleColorAlpha = cookie.getBubbleColorAlpha();
        bubbleBorderColor = cookie.getBubbleBorderColor();
        bubbleBorderSize = cookie.getBubbleBorderSize();
        bubbleGlowColor = cookie.getBubbleGlowColor();
        bubbleGlowAlpha = cookie.getBubbleGlowAlpha();
        bubbleGlowSize = cookie.getBubbleGlowSize();
        bubbleFlipHorizontal = cookie.getBubbleFlipHorizontal();
        bubbleFlipVertical = cookie.getBubbleFlipVertical();

        textPathCookie = cookie.getTextPathCookie();

        borderTextureId = cookie.getBorderTextureId();
        borderGradientId = cookie.getBorderGradientId();
        borderColorAlpha = cookie.getBorderColorAlpha();

        vertical = cookie.isVertical();
        charColors = cookie.getCharColors();
        colorAlpha = cookie.getColorAlpha();
        shaderXOffset = cookie.getShaderXOffset() * width;
        shaderYOffset = cookie.getShaderYOffset() * height;
        shaderScale = cookie.getShaderScale();

        flipHorizontal = cookie.isFlipHorizontal();
        flipVertical = cookie.isFlipVertical();

        maskId = cookie.getMaskId();
        maskFlipH = cookie.isMaskFlipH();
        maskFlipV = cookie.isMaskFlipV();
        maskXOffset = cookie.getMaskXOffset() * width;
        maskYOffset = cookie.getMaskYOffset() * height;
        maskScale = cookie.getMaskScale();
        maskSide = cookie.getMaskSide();
    }

    private static float scaleToTextSize(final float scale, final Paint paint) {
        // Maps a relative size onto the current text size with 200 as the unit: scale 10 at a 100
        // px text size gives 5 px.
        return scale * paint.getTextSize() / 200.f;
    }

    private static float measureScaledWidth(final Paint paint, final float scale) {
        // Width of one capital T times the factor; with T measuring 60 px and a factor of 0.1 the
        // border is 6 px.
        return paint.measureText("T") * scale;
    }

    /**
     * Compensates the descent space missing on old platforms when the line spacing multiplier is below 1.
     */
    public static float getLineSpacingCorrection(final StaticLayout layout, final float lineSpacingMultiplier) {
        // Only API 19 and lower with a multiplier below 1 get a correction. h is the first line's
        // height (ascent is negative), and the result is the height the multiplier removed: h = 40
        // with 0.8 gives 40 / 0.8 × 0.2 = 10.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && lineSpacingMultiplier < 1.0f) {
            final float h = layout.getLineDescent(0) - layout.getLineAscent(0);
            final float correction = (h / lineSpacingMultiplier) * (1.0f - lineSpacingMultiplier);
            // NaN arises, for example, when both h and the multiplier are zero; that case returns
            // 0.
            return Float.isNaN(correction) ? 0.0f : correction;
        }

        return 0.0f;
    }

    private int combineAlphaColor(int alphaValue, int rgbColor) {
        int alpha = alphaValue;
        // Keeps only the RGB bytes of rgbColor and places alphaValue in the top byte without
        // masking, so alphaValue must lie in 0–255; 128 with 0xFF112233 gives 0x80112233.
        int red = (rgbColor >> 16) & 0xFF;
        int green = (rgbColor >> 8) & 0xFF;
        int blue = rgbColor & 0xFF;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static Layout.Alignment flipAlignment(final Layout.Alignment align, final boolean flipVertical) {
        Layout.Alignment result = align;
        // drawText mirrors the canvas horizontally when flipVertical is set, so NORMAL and
        // OPPOSITE are swapped to keep lines on the chosen side after the mirror; CENTER comes
        // back unchanged.
        if (align == Layout.Alignment.ALIGN_NORMAL) {
            if (flipVertical) {
                result = Layout.Alignment.ALIGN_OPPOSITE;
            }
        } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
            if (flipVertical) {
                result = Layout.Alignment.ALIGN_NORMAL;
            }
        }

        return result;
    }

    private void writePixelRegion(final Bitmap dstBitmap, int x, int y, int width, int height) {
        // Copies the task's pixel buffer into the bitmap; every caller in this class passes the
        // full canvas.
        writePixelRegion2(dstBitmap, x, y, width, height);
    }

    private void drawBackgroundLayer(Bitmap maskBitmap, Matrix maskMatrix, Paint maskPaint, float offsetX, float offsetY, float textWidth, float textHeight, float defaultLineProblemCorrection) {
        // Nothing is drawn when there is no shape and no SVG bubble. Otherwise the current image
        // is copied into a canvas-sized bitmap, the background is painted over it rotated with the
        // text and optionally masked, and the result is copied back into the pixel buffer.
        if (shapeType != DrawFigureBgHelper.ShapeType.NONE || drawType == DrawFigureBgHelper.DrawType.SVG) {
            Bitmap bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

            bitmaps.add(bmp);
            final Canvas canvasBackground = new Canvas(bmp);
            // Rotating about the text anchor makes the background rectangle, given in unrotated
            // coordinates, turn with the text.
            canvasBackground.rotate(rotateAngle, centerX, centerY);

            // Seeding the bitmap with the current pixels makes the background composite over the
            // photo instead of replacing it with transparency when read back.
            writePixelRegion(bmp, 0, 0, canvasWidth, canvasHeight);

            int saveCount = 0;
            if (maskBitmap != null) {
                // The offscreen layer starts empty, so the DST_IN mask cuts only the background
                // drawn into it and not the photo pixels below.
                saveCount = canvasBackground.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            }

            // The rect's bottom also gains the old-platform line spacing correction; its left and
            // top start at the anchor, which drawText has already moved by the border.
            final float padding = backgroundPadding * textHeight;
            if (drawType == DrawFigureBgHelper.DrawType.SVG) {
                try {
                    SvgBubble svgBubble = BubbleManager2.getInstance().getBubble(bubbleId);
                    // An unknown bubble id returns null and leaves the background empty.
                    if (svgBubble != null) {
                        SvgCookies cookies = new SvgCookies(0, svgBubble.getTextAngle(), bubbleColor);
                        cookies.setAlpha(bubbleColorAlpha);
                        cookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
                        cookies.setGlowColor(bubbleGlowColor);
                        cookies.setGlowAlpha(bubbleGlowAlpha);
                        cookies.setGlowSize(bubbleGlowSize);
                        // The values from getTextX and getTextY are passed as resource ids; the
                        // first SVG is tinted with the cookies, the second is passed on unchanged.
                        com.larvalabs.svgandroid.SVG bubbleSvg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(AppContextProvider.getContext().getResources(), svgBubble.getTextX());
                        bubbleSvg.applyCookies(cookies, true, true);
                        com.larvalabs.svgandroid.SVG bubbleOutlineSvg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(AppContextProvider.getContext().getResources(), svgBubble.getTextY());
                        RectF rectF = new RectF(centerX - padding, centerY - padding, centerX + textWidth + padding, centerY + textHeight + padding + defaultLineProblemCorrection);
                        DrawFigureBgHelper.drawPictureFlipped(canvasBackground, rectF, bubbleSvg.getPicture(), bubbleOutlineSvg, bubbleFlipHorizontal, bubbleFlipVertical);
                    }
                } catch (Resources.NotFoundException e) {
                    // A missing SVG resource switches this task to a COLOR shape for the rest of
                    // the run and draws that instead.
                    drawType = DrawFigureBgHelper.DrawType.COLOR;
                    RectF rectF = new RectF(centerX - padding, centerY - padding, centerX + textWidth + padding, centerY + textHeight + padding + defaultLineProblemCorrection);
                    DrawFigureBgHelper.drawShape(canvasBackground, shapeType, bmp, rectF, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), rotateAngle, centerX, centerY, drawType, backgroundTexture, backgroundBlurRadius, backgroundColor, backgroundOpacity, thickness, vertical);
                }
            } else {
                RectF rectF = new RectF(centerX - padding, centerY - padding, centerX + textWidth + padding, centerY + textHeight + padding + defaultLineProblemCorrection);
                DrawFigureBgHelper.drawShape(canvasBackground, shapeType, bmp, rectF, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), rotateAngle, centerX, centerY, drawType, backgroundTexture, backgroundBlurRadius, backgroundColor, backgroundOpacity, thickness, vertical);
            }
            // The background texture is recycled once drawn; its entry in bitmaps is then passed
            // over in run because it is already recycled.
            if (backgroundTexture != null) {
                backgroundTexture.recycle();
            }

            if (maskBitmap != null) {
                // The same offset that drawText applies to the text canvas puts the mask over the
                // same region as the text, on top of the rotation already set on this canvas.
                canvasBackground.translate(offsetX, offsetY);
                canvasBackground.drawBitmap(maskBitmap, maskMatrix, maskPaint);
                // restoreToCount composites the masked layer back onto the seeded bitmap.
                canvasBackground.restoreToCount(saveCount);
            }

            // Copied back so the text pass starts from the photo with its background.
            readPixelRegion(bmp, 0, 0, canvasWidth, canvasHeight);
            bmp.recycle();


        }
    }

    private void drawLayeredText(Canvas canvas, StaticLayout textLayout, StaticLayout borderLayout, int border) {
        // Draws the outline in its own layer and then the fill, starting at (border, border) so
        // the stroke has room. That shift is not undone at the end, so later drawing on the same
        // canvas, such as the mask in drawText, stays offset by it.
        canvas.translate(border, border);

        Rect rTxt = new Rect();
        // The whole layout text is measured as one string; whatever its bounds reach below the
        // last line's descent is lifted off by translating up, and restored at the end.
        textLayout.getPaint().getTextBounds(textLayout.getText().toString(), 0, textLayout.getText().length(), rTxt);
        final float bottomOffset = Math.max(rTxt.bottom - textLayout.getLineDescent(textLayout.getLineCount() - 1), 0);

        Rect r = new Rect();
        textLayout.getLineBounds(0, r);
        final float topOffset = 0.0f;
        canvas.translate(-topOffset, -bottomOffset);

        boolean image = false;
        final TextPaint textPaint = textLayout.getPaint();
        int savedAlpha = textPaint.getAlpha();

        // The separate layer keeps the CLEAR pass in drawOutlinedText from erasing the photo and
        // background already on this bitmap; only the layer's own glyph pixels are removed.
        if (borderLayout != null) {
            canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            // The per-line route is chosen for outlines only when a border gradient is set and no
            // text path is active.
            boolean useTextPath = borderGradientId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1);
            drawOutlinedText(canvas, textLayout, borderLayout, border, useTextPath);
            canvas.restore();
        }

        if (fillShader == null) {
            // A fill color with zero alpha draws nothing, leaving only the outline.
            if (Color.alpha(textPaint.getColor()) != 0) {
                textLayout.draw(canvas);
            }
        } else {
            // For bitmap textures the shader is scaled by shaderScale about the texture centre,
            // then by the larger of the width and height ratios so it covers the layout, then
            // moved by the offsets; a 400×100 layout over a 200×200 texture scales by max(2, 0.5)
            // = 2.
            if (TextureManager.isUserTextureId(textureId) || TextureManager.isTextureAvailable(textureId) || TextureManager.isBackgroundTexture(textureId)) {
                Matrix translate = new Matrix();
                translate.preScale(shaderScale, shaderScale, textureWidth / 2, textureHeight / 2);
                float textScale = Math.max((float) textLayout.getWidth() / textureWidth, (float) textLayout.getHeight() / textureHeight);
                translate.postScale(textScale, textScale);
                translate.postTranslate(shaderXOffset, shaderYOffset);
                fillShader.setLocalMatrix(translate);
            }

            Shader tmp = textPaint.getShader();
            // fillAlpha is a percentage: 50 gives (int) 127.5 = 127.
            textPaint.setAlpha((int) (255.0 * (fillAlpha / 100.0)));
            textPaint.setShader(fillShader);

            // Without a text path, gradient text is drawn line by line through Layout.drawText
            // looked up by reflection, each line with its own shader matrix. Any exception leaves
            // image false, and the whole layout is then drawn in one call.
            if (gradientId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1)) {
                try {
                    Matrix shaderMatrix = new Matrix();
                    @SuppressLint("PrivateApi") Method drawText = Class.forName("android.text.Layout").getMethod("drawText", Canvas.class, Integer.TYPE, Integer.TYPE);
                    // For a 400×200 layout with 2 lines: average line height 100, average ratio
                    // 500 / 400 = 1.25, line ratio 1.35.
                    int averageLineHeight = (textLayout.getHeight() / textLayout.getLineCount());
                    float averageRatio = (float) (textLayout.getWidth() + averageLineHeight) / textLayout.getWidth();
                    for (int line = 0; line < textLayout.getLineCount(); line++) {
                        float lineRatio = averageRatio + 0.1f;
                        // The matrix is enlarged and moved to the line's top before drawing; the
                        // inverse scale and opposite move afterwards return it exactly to its
                        // previous value, so each line starts from the same base.
                        shaderMatrix.preScale(lineRatio, lineRatio);
                        shaderMatrix.postTranslate(-averageLineHeight * 0.5f, textLayout.getLineTop(line));
                        fillShader.setLocalMatrix(shaderMatrix);
                        drawText.invoke(textLayout, canvas, line, line);
                        shaderMatrix.preScale(1 / lineRatio, 1 / lineRatio);
                        shaderMatrix.postTranslate(averageLineHeight * 0.5f, -textLayout.getLineTop(line));
                    }
                    image = true;
                } catch (Exception e) {
                    // fall back to drawing the whole layout
                }
            } else if (gradientId != -1) {
                // With a text path the gradient bitmap is scaled by 2 and moved left by half the
                // layout width and up by its full height.
                Matrix shaderMatrix = new Matrix();
                shaderMatrix.postScale(2.0f, 2.0f);
                shaderMatrix.postTranslate(-textLayout.getWidth() * 0.5f, -textLayout.getHeight() * 1.0f);
                fillShader.setLocalMatrix(shaderMatrix);
            }
            if (!image) {
                textLayout.draw(canvas);
            }

            // The original shader and alpha are put back, so the paint is left as it was found.
            textPaint.setShader(tmp);
        }

        textPaint.setAlpha(savedAlpha);
        // Undoes only the vertical lift; topOffset is always zero.
        canvas.translate(topOffset, bottomOffset);
    }

    /**
     * Produces an outline-only image: it draws the text in black, draws the thicker outline
     * layout, then clears the glyph area. It needs a saveLayer around it, as drawLayeredText
     * provides, because the CLEAR pass erases whatever lies under the glyphs on the current layer.
     */
    public static void drawOutlinedText(Canvas canvas, StaticLayout textLayout, StaticLayout outlineLayout, int compensationOffset, boolean image) {
        // draw outline
        final TextPaint textPaint = textLayout.getPaint();
        final int textLayoutTextColor = textPaint.getColor();
        final int textLayoutAlpha = textPaint.getAlpha();

        // This black pass carries any shadow layer set on the text paint; the shadow is then
        // removed, so the fill drawn later with the same paint casts no second shadow.
        textPaint.setColor(Color.BLACK);
        textLayout.draw(canvas);
        textPaint.setShadowLayer(0, 0, 0, 0);

        // The color is put back first and then the alpha, because setColor also sets alpha.
        textPaint.setColor(textLayoutTextColor);
        textPaint.setAlpha(textLayoutAlpha);

        // A zero stroke width skips the outline pass, so the black text is drawn and then cleared,
        // and at most the shadow outside the glyphs remains.
        if (outlineLayout.getPaint().getStrokeWidth() > 0.0f) {
            // On API 19 to 21 each line's outline is drawn as a glyph path instead of through the
            // layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                // draw each line's outline as a path
                final String outlineText = outlineLayout.getText().toString();
                Path path = new Path();
                // Ascent is negative, so this is the text size minus the ascent height, e.g. 100 +
                // (-93) = 7. Paths are built with their baseline at the text size while the
                // layout's first baseline sits at the ascent height, so the canvas moves up by the
                // difference.
                float offset = outlineLayout.getPaint().getTextSize() + outlineLayout.getPaint().getFontMetrics().ascent;
                canvas.translate(0.0f, -offset);

                String[] lines = outlineText.split("\n");
                final Paint.FontMetrics fontMetrics = outlineLayout.getPaint().getFontMetrics();
                final float lineHeight = fontMetrics.descent - fontMetrics.ascent;

                for (int i = 0; i < lines.length; ++i) {
                    if (TextUtils.isEmpty(lines[i].trim())) {
                        continue;
                    }
                    // Line i of the split text takes its left edge from layout line i, and lines
                    // step down by the font-metric height times the spacing multiplier; blank
                    // lines are skipped but still count toward the position.
                    float lineWidth = outlineLayout.getLineLeft(i);
                    float y = i * lineHeight * outlineLayout.getSpacingMultiplier();
                    canvas.translate(lineWidth, y);

                    outlineLayout.getPaint().getTextPath(lines[i], 0, lines[i].length(), 0.0f, outlineLayout.getPaint().getTextSize(), path);
                    path.close();
                    canvas.drawPath(path, outlineLayout.getPaint());
                    canvas.translate(-lineWidth, -y);
                }
                canvas.translate(0, offset);
            } else {
                boolean drawn = false;
                // When image is set, the outline is drawn line by line with the outline paint's
                // shader moved back by the border offset, using the same per-line matrix steps as
                // drawLayeredText. A missing shader or a failed reflective call falls through to
                // drawing the whole outline layout.
                if (image) {
                    try {
                        Matrix shaderMatrix = new Matrix();
                        Shader textPaintShader = outlineLayout.getPaint().getShader();
                        textPaintShader.getLocalMatrix(shaderMatrix);
                        shaderMatrix.postTranslate(-compensationOffset, -compensationOffset);

                        @SuppressLint("PrivateApi") Method drawText = Class.forName("android.text.Layout").getMethod("drawText", Canvas.class, Integer.TYPE, Integer.TYPE);
                        int averageLineHeight = (textLayout.getHeight() / textLayout.getLineCount());
                        float averageRatio = (float) (textLayout.getWidth() + averageLineHeight) / textLayout.getWidth();
                        for (int line = 0; line < outlineLayout.getLineCount(); line++) {
                            float lineRatio = averageRatio + 0.1f;
                            shaderMatrix.preScale(lineRatio, lineRatio);
                            shaderMatrix.postTranslate(-averageLineHeight * 0.5f, outlineLayout.getLineTop(line));
                            textPaintShader.setLocalMatrix(shaderMatrix);
                            drawText.invoke(outlineLayout, canvas, line, line);
                            shaderMatrix.preScale(1 / lineRatio, 1 / lineRatio);
                            shaderMatrix.postTranslate(averageLineHeight * 0.5f, -outlineLayout.getLineTop(line));
                        }
                        drawn = true;
                    } catch (Exception e) {
                        // fall back to drawing the whole layout
                    }
                }
                if (!drawn) {
                    outlineLayout.draw(canvas);
                }
            }
        }

        // erase the text area so that only the outline remains
        final TextPaint paint = textLayout.getPaint();
        Xfermode originalXfermode = paint.getXfermode();
        // CLEAR removes every pixel under the glyphs on the current layer, leaving only the part
        // of the stroke outside them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textLayout.draw(canvas);
        paint.setXfermode(originalXfermode);
    }

    public static void drawGlow(final Canvas canvas, final TextPathLayout textLayout, final float glowSize, int glowAlpha, int glowColor, float border) {
        // Draws a blurred copy of the text offset by the border like the text itself; the
        // translation is undone at the end.
        canvas.translate(border, border);

        final TextPaint textPaint = textLayout.getPaint();
        float scaledGlowSize = scaleToTextSize(glowSize, textPaint);

        final TextPaint glowPaint = new TextPaint();
        glowPaint.set(textPaint);

        // Only API 19 draws the glow as a plain fill. Elsewhere a stroke is added, the size is
        // halved and the alpha divided by 1.25: glowAlpha 80 becomes 64 and then round(163.2) =
        // 163, against 204 on API 19.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            glowPaint.setStyle(Paint.Style.FILL);
        } else {
            glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            scaledGlowSize = scaledGlowSize / 2;
            glowAlpha = (int) (glowAlpha / 1.25f);
        }

        glowPaint.setColor(glowColor);
        glowPaint.setAlpha(Math.round(glowAlpha * 2.55f));
        glowPaint.setStrokeWidth(scaledGlowSize);
        // The blur radius is a third of the scaled size, so a 12 px glow blurs by 4 px.
        glowPaint.setMaskFilter(new BlurMaskFilter(scaledGlowSize / 3f, BlurMaskFilter.Blur.NORMAL));

        // The glow layout copies the text path settings but drops the character colors, and it
        // takes the text as a plain string, so the whole glow has one color.
        TextPathDetails details = new TextPathDetails(textLayout.getPathDetails().toCookie());
        details.setCharColors(null);
        final TextPathLayout glowLayout = new TextPathLayout(textLayout.getText().toString(), glowPaint, textLayout.getEllipsizedWidth(), textLayout.getAlignment(), textLayout.getSpacingMultiplier(), textLayout.getSpacingAdd(), false, details, false);
        glowLayout.setLineHeight(Math.round(border));

        glowLayout.draw(canvas);
        canvas.translate(-border, -border);
    }

    private Bitmap createMaskBitmap(final int width, final int height) {
        // Builds a square alpha mask whose side is the smaller image dimension, either by tiling
        // the mask pattern or by scaling a single image, then converts it through the native
        // bridge; null comes back when decoding fails, and drawText then draws without a mask.
        final int size = Math.min(width, height);
        final int res = TextMaskManager.getMaskResourceId(maskId);
        Bitmap bitmap = null;

        if (TextMaskManager.getInstance().getMask(maskId).isTiled()) {
            // Tiles are scaled by width / maskSide: with width 1080 and maskSide 540 the pattern
            // is drawn at twice its size.
            final float k = (float) width / maskSide;
            int[] imgSize = BitmapLoader.getImageSize((PhotoPath) null, res);
            Bitmap patternBmp = BitmapLoader.decodeScaledFit(null, res, (int) (imgSize[0] * k), (int) (imgSize[1] * k), false);
            if (patternBmp != null) {
                bitmaps.add(patternBmp);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                int x = 0;
                // Tiles are placed left to right and wrap to the next row once x reaches the side,
                // until the rows pass the bottom.
                for (int yPos = 0; yPos < size; ) {
                    c.drawBitmap(patternBmp, x, yPos, paint);
                    x += patternBmp.getWidth();
                    if (x >= size) {
                        x = 0;
                        yPos += patternBmp.getHeight();
                    }
                }
            }
        } else {
            // A user mask is an image file; the others are raw resources.
            bitmap = BitmapLoader.decodeScaledFit(PhotoPath.create(TextMaskManager.getInstance().getMask(maskId).getPath(), null), res, size, size, false);
        }

        if (bitmap != null) {
            int[] maskPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            // The native call fills maskPixels from the bitmap, and they are written back; the
            // DST_IN paint in drawText then keeps text only where these pixels have alpha.
            new NDKBridge().setJPEGMaskToAlphaMask(bitmap, maskPixels, bitmap.getWidth(), bitmap.getHeight(), false);
            bitmap.setPixels(maskPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmaps.add(bitmap);
        }

        return bitmap;
    }

    private void writePixelRegion2(final Bitmap dstBitmap, int x, int y, int width, int height) {
        // Rows and columns are clipped to the canvas; buffer row y + i, starting at column x, goes
        // to bitmap row i at column 0. Each call copies a single row, so the stride argument has
        // no effect.
        int yHeight = Math.min(height, canvasHeight - y);
        int xWidth = Math.min(width, canvasWidth - x);
        for (int i = 0; i < yHeight; i++) {
            dstBitmap.setPixels(pixels, (i + y) * canvasWidth + x, width, 0, i, xWidth, 1);
        }
    }

    private void readPixelRegion(final Bitmap srcBitmap, int x, int y, int width, int height) {
        readPixelRegion2(srcBitmap, x, y, width, height);
    }

    private void readPixelRegion2(final Bitmap srcBitmap, int x, int y, int width, int height) {
        // Reverse of writePixelRegion2: bitmap row i from column 0 is read into buffer row y + i
        // starting at column x, with the same clipping.
        int yHeight = Math.min(height, canvasHeight - y);
        int xWidth = Math.min(width, canvasWidth - x);
        for (int i = 0; i < yHeight; i++) {
            srcBitmap.getPixels(pixels, (i + y) * canvasWidth + x, width, 0, i, xWidth, 1);
        }
    }

    public void drawText() {

        // An explicit typeface wins; otherwise fontId is looked up, falling back to the default
        // font id when it is unknown.
        if (typeface == null) {
            CustomFont customFont = FontLibrary.getInstance().getFont(fontId);
            if (customFont == null) {
                customFont = FontLibrary.getInstance().getFont(FontLibrary.DEFAULT_FONT_ID);
            }
            typeface = customFont.getTypeface();
        }


        System.currentTimeMillis();
        TextPathLayout textLayout = null;
        TextPathLayout outlineLayout;
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(fontColor);
        textPaint.setTypeface(typeface);

        // The outline paint is copied from the text paint before any shadow is set, then strokes
        // the glyphs with round joins on top of the fill.
        final TextPaint borderPaint = new TextPaint(textPaint);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        PolygonShape textBounds = new PolygonShape();
        PolygonShape bgBounds = new PolygonShape();

        // Repeats until the layout has linesCount lines, or linesCount is 0, changing the font
        // size by 0.25 px per pass: 3 lines for a target of 2 shrinks it, 1 line grows it. The
        // spans and layout are rebuilt on each pass.
        while (true) {
            SpannableString spannableString = new SpannableString(text.subSequence(0, text.length()));
            if (charColors != null) {
                // For vertical text the color key is a column counter. It advances once per
                // non-newline character, and once for a newline followed by another newline that
                // is not at the second-to-last position or later, so a blank-line separator takes
                // one index.
                if (vertical) {
                    char[] chars = text.toCharArray();
                    int column = 0;
                    for (int row = 0; row < text.length(); row++) {
                        char x = chars[row];
                        if (x == '\n') {
                            if (row < (chars.length - 2) && chars[row + 1] == '\n') {
                                column++;
                            }
                        } else {
                            if (charColors.containsKey(column)) {
                                spannableString.setSpan(new ForegroundColorSpan(combineAlphaColor(colorAlpha, charColors.get(column))), row, row + 1, 0);
                            }
                            column++;
                        }
                    }
                } else {
                    // Horizontal keys are character indexes; keys at or beyond the text length are
                    // ignored.
                    for (Integer i : charColors.keySet()) {
                        if (i < spannableString.length()) {
                            spannableString.setSpan(new ForegroundColorSpan(combineAlphaColor(colorAlpha, charColors.get(i))), i, i + 1, 0);
                        }
                    }
                }
            }

            TextPathDetails textPathDetails = new TextPathDetails(textPathCookie);
            textPathDetails.setCharColors(charColors);

            // The fill layout wraps at the box width with the alignment swapped for horizontal
            // mirroring.
            textLayout = new TextPathLayout(spannableString, textPaint, (int) width, flipAlignment(fontAlign, flipVertical), lineSpacingMultiplier, 0f, false, textPathDetails, false);
            if (linesCount != 0 && textLayout.getLineCount() != linesCount) {
                fontSize = fontSize + (textLayout.getLineCount() > linesCount ? -0.25f : 0.25f);
                textPaint.setTextSize(fontSize);
            } else {
                // The stroke width is the border fraction of the font size, e.g. 0.1 × 80 = 8 px.
                // The border color is set only when no border texture or gradient will supply a
                // shader.
                if (borderSize > 0) {
                    if (borderTextureId == -1 && borderGradientId == -1) {
                        borderPaint.setColor(borderColor);
                    }
                    borderPaint.setStrokeWidth(fontSize * borderSize);

                } else {
                    borderPaint.setStrokeWidth(0f);
                }

                borderPaint.setTextSize(fontSize);

                TextPathDetails details = new TextPathDetails(textPathCookie);
                details.setCharColors(null);

                // The outline layout uses the plain text and no character colors, so spans cannot
                // recolor the stroke.
                outlineLayout = new TextPathLayout(textLayout.getText().toString(), borderPaint, (int) width, flipAlignment(fontAlign, flipVertical), textLayout.getSpacingMultiplier(), textLayout.getSpacingAdd(), false, details, false);
                break;
            }
        }

        if (outlineLayout != null) {
            outlineLayout.getPaint().setShader(borderShader);
            outlineLayout.getPaint().setAlpha(borderColorAlpha);
        }

        // w starts at the wrap width and grows to the widest line measured without wrapping, so
        // the gradients and bounds below cover unwrapped lines too.
        final float h = textLayout.getHeight();
        float w = width;

        String[] lines = text.split("\n");
        for (String ln : lines) {
            float lw = textPaint.measureText(ln);
            if (lw > w) {
                w = lw;
            }
        }

        // A border texture is tiled with REPEAT; a texture that fails to load leaves borderShader
        // unset.
        if (borderTextureId != -1) {
            Bitmap texture = TextureManager.getInstance().loadBitmap(borderTextureId);
            if (texture != null) {
                borderShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmaps.add(texture);
            }
        } else if (borderGradientId != -1) {
            if (textPathCookie == null || textPathCookie.getTextPathId() == -1) {
                GradientEnum value = GradientPacks.getInstance().getTexture(borderGradientId).getGradient();
                Rect r = new Rect();
                float maxHeight = 0;
                for (String line : lines) {
                    borderPaint.getTextBounds(line, 0, line.length(), r);
                    maxHeight = Math.max(maxHeight, r.height());
                }
                // The gradient bitmap covers the widest line plus the stroke on both sides, and
                // its height is that width times 1.5 × maxHeight / w. With w 400, font 80, border
                // 0.1 and maxHeight 60 this is 416 wide and (int) 93.6 = 93 high.
                Bitmap bitmap = BackgroundBuilder.createBackgroundForGradient((int) (w + 2.0f * fontSize * borderSize), (int) ((w + 2.0f * fontSize * borderSize) * (maxHeight * 1.5f / w)), value, null);
                borderShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmaps.add(bitmap);
            } else {
                GradientEnum value = GradientPacks.getInstance().getTexture(borderGradientId).getGradient();
                // With a text path the border gradient is built as a shader for the laid-out text
                // instead of a bitmap.
                borderShader = BackgroundBuilder.createTextShader(textLayout, value.getColors(), value.getPositions());
            }
        }

        // borderShader is built only in the block above, so it is set on the outline paint here;
        // setAlpha after setShader applies borderColorAlpha (0–255) to the shaded stroke.
        if (outlineLayout != null) {
            outlineLayout.getPaint().setShader(borderShader);
            outlineLayout.getPaint().setAlpha(borderColorAlpha);
        }

        // User textures get their stored transform applied first; the resulting size is kept for
        // the shader fit in drawLayeredText.
        if (textureId != -1) {
            Bitmap texture = TextureManager.getInstance().loadBitmap(textureId);
            if (texture != null) {
                if (TextureManager.isUserTextureId(textureId)) {
                    final TextureParams params = TextureParams.parse(TextureManager.getInstance().getTexturePathUri(textureId));
                    texture = BitmapUtils2.transform(texture, params.getTransform());
                }
                textureWidth = texture.getWidth();
                textureHeight = texture.getHeight();
                fillShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmaps.add(texture);
            }
        } else if (gradientId != -1) {
            if (textPathCookie == null || textPathCookie.getTextPathId() == -1) {
                GradientEnum value = GradientPacks.getInstance().getTexture(gradientId).getGradient();
                Rect r = new Rect();
                float maxHeight = 0;
                for (String line : lines) {
                    borderPaint.getTextBounds(line, 0, line.length(), r);
                    maxHeight = Math.max(maxHeight, r.height());
                }
                // The height works out to 1.5 × the tallest line's bounds, up to float rounding
                // (60 gives 90), and the width is w.
                Bitmap shaderTexture = BackgroundBuilder.createBackgroundForGradient((int) w, (int) (maxHeight * 1.5f / w * w), value, null);

                fillShader = new BitmapShader(shaderTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmaps.add(shaderTexture);
            } else {
                GradientEnum value = GradientPacks.getInstance().getTexture(gradientId).getGradient();
                // With a text path the gradient bitmap is twice the layout height.
                Bitmap shaderTexture = BackgroundBuilder.createBackgroundForGradient((int) w, (int) (2 * h / w * w), value, null);
                fillShader = new BitmapShader(shaderTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmaps.add(shaderTexture);
            }
        }

        // A background texture that fails to load switches the background to a plain COLOR shape.
        if (backgroundTextureId != -1) {
            backgroundTexture = TextureManager.getInstance().loadBitmap(backgroundTextureId);
            if (backgroundTexture == null) {
                drawType = DrawFigureBgHelper.DrawType.COLOR;
            } else {
                bitmaps.add(backgroundTexture);
            }
        }
        // Border width in pixels from the width of T; both layouts receive its rounded value.
        float border = measureScaledWidth(textPaint, borderSize);
        textLayout.setLineHeight(Math.round(border));
        if (outlineLayout != null) {
            outlineLayout.setLineHeight(Math.round(border));
        }

        // Zero except on API 19 and lower with a multiplier below 1.
        float defaultLineProblemCorrection = getLineSpacingCorrection(textLayout, lineSpacingMultiplier);

        // BEGIN calc text bounds
        centerX -= border;
        centerY -= border;
        float textBoundsWidth = border * 2 + w;
        float textBoundsHeight = border * 2 + h;

        // extra space for the shadow
        int bgVertTextOffsetLeft = (int) (shadowXRatio < 0 ? shadowRadius + Math.abs(shadowXRatio) * textBoundsWidth : 0);
        int bgVertTextOffsetTop = (int) (shadowYRatio < 0 ? shadowRadius + Math.abs(shadowYRatio) * textBoundsHeight : 0);
        int bgVertTextOffsetRight = (int) (shadowXRatio > 0 ? shadowRadius + Math.abs(shadowXRatio) * textBoundsWidth : 0);
        int bgVertTextOffsetBottom = (int) (shadowYRatio > 0 ? shadowRadius + Math.abs(shadowYRatio) * textBoundsHeight : 0);
        // Glow that reaches past the border sets a minimum margin on all four sides.
        float correctedGlowSize = scaleToTextSize(glowSize, textPaint);
        correctedGlowSize = Math.max(correctedGlowSize - border, 0);
        if (correctedGlowSize > 0) {
            if (!(bgVertTextOffsetLeft > correctedGlowSize))
                bgVertTextOffsetLeft = (int) correctedGlowSize;
            if (!(bgVertTextOffsetTop > correctedGlowSize))
                bgVertTextOffsetTop = (int) correctedGlowSize;
            if (!(bgVertTextOffsetRight > correctedGlowSize))
                bgVertTextOffsetRight = (int) correctedGlowSize;
            if (!(bgVertTextOffsetBottom > correctedGlowSize))
                bgVertTextOffsetBottom = (int) correctedGlowSize;
        }

        Path path = new Path();
        // Bounds of the glyph path, built as one line with its baseline at the text size, adjust
        // the left and top margins; the bottom adds the last line's descent plus twice the line
        // spacing correction.
        textLayout.getPaint().getTextPath(textLayout.getText().toString(), 0, textLayout.getText().length(), 0.0f, textLayout.getPaint().getTextSize(), path);
        RectF rectF = new RectF();
        path.computeBounds(rectF, false);

        int bgVertTextOffsetLeft2 = (int) (bgVertTextOffsetLeft - rectF.left);
        int bgVertTextOffsetBottom2 = (int) (bgVertTextOffsetBottom + (textLayout.getLineDescent(textLayout.getLineCount() - 1) + 2 * defaultLineProblemCorrection));
        int bgVertTextOffsetTop2 = (int) (bgVertTextOffsetTop + rectF.top);
        float bgLeft = centerX - bgVertTextOffsetLeft2;
        float bgTop = centerY - bgVertTextOffsetTop2;
        float bgRight = centerX + textBoundsWidth;
        float bgBottom = centerY + textBoundsHeight;


        // The box in canvas coordinates is rotated about the original anchor (centerX + border,
        // centerY + border) to find how far it reaches.
        textBounds.setRect(bgLeft, bgTop, bgRight + bgVertTextOffsetRight, bgBottom + bgVertTextOffsetBottom2);
        textBounds.setPivot(centerX + border, centerY + border);
        textBounds.rotate(rotateAngle);

        int textOffsetX = Math.max(0, Math.round(textBounds.minX));
        int textOffsetY = Math.max(0, Math.round(textBounds.minY));

        final float fmax = textOffsetX - textBounds.minX;
        final float fmay = textOffsetY - textBounds.minY;

        // textOffset holds the rotated minimum rounded and clamped at 0, and fmax/fmay the
        // remainder, so after this sign flip -fmax - textOffsetX equals textBounds.minX exactly
        // (likewise for y).
        textOffsetX = -textOffsetX;
        textOffsetY = -textOffsetY;

        // Canvas-sized text bitmap, recycled with the others when run ends.
        final Bitmap textBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        bitmaps.add(textBitmap);
        if (textBitmap == null) {
            throw new OutOfMemoryError("Impossible to allocate bitmap");
        }

        // The same box in the text's local frame, origin at the layout corner, rotated about
        // (border, border).
        bgBounds.setRect(-bgVertTextOffsetLeft2, -bgVertTextOffsetTop2, bgVertTextOffsetRight + textBoundsWidth, bgVertTextOffsetBottom2 + textBoundsHeight);
        bgBounds.setPivot(border, border);
        bgBounds.rotate(rotateAngle);
        // END

        Bitmap maskBitmap = maskId > 0 ? createMaskBitmap(imageWidth, imageHeight) : null;
        Matrix maskMatrix = null;
        Paint maskPaint = null;

        if (maskBitmap != null) {
            final int maskWidth = maskBitmap.getWidth();
            final int maskHeight = maskBitmap.getHeight();

            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            maskMatrix = new Matrix();
            // maskFlipV mirrors x and maskFlipH mirrors y; then maskScale is applied about the
            // centre, the mask is scaled to cover the layout by the larger ratio and moved by the
            // offsets. A 500×500 mask over a 400×100 layout scales by max(0.8, 0.2) = 0.8.
            float scaleX = (maskFlipV) ? -1.0f : 1.0f;
            float scaleY = (maskFlipH) ? -1.0f : 1.0f;
            maskMatrix.preScale(scaleX, scaleY, maskWidth / 2, maskHeight / 2);
            maskMatrix.preScale(maskScale, maskScale, maskWidth / 2, maskHeight / 2);

            float maskFitRatio = Math.max((float) textLayout.getWidth() / maskWidth, (float) textLayout.getHeight() / maskHeight);
            maskMatrix.postScale(maskFitRatio, maskFitRatio);
            maskMatrix.postTranslate(maskXOffset, maskYOffset);
        }

        // By the identity above, the offset equals textBounds.minX - bgBounds.minX (and likewise
        // for y), mapping the local rotated box onto its place on the canvas; the background layer
        // uses it to place its mask.
        drawBackgroundLayer(maskBitmap, maskMatrix, maskPaint, (-bgBounds.minX - fmax) - textOffsetX, (-bgBounds.minY - fmay) - textOffsetY, textBoundsWidth, textBoundsHeight, defaultLineProblemCorrection);

        // The text bitmap starts from the pixel buffer, which now includes the background.
        writePixelRegion(textBitmap, 0, 0, canvasWidth, canvasHeight);

        final Canvas canvas = new Canvas(textBitmap);
        canvas.translate((-bgBounds.minX - fmax) - textOffsetX, (-bgBounds.minY - fmay) - textOffsetY);

        // Rotation turns about (border, border), the local image of the text anchor, matching the
        // pivot of bgBounds.
        canvas.rotate(rotateAngle, border, border);

        // flipVertical mirrors x and flipHorizontal mirrors y, both about the layout centre.
        canvas.scale(flipVertical?-1:1, flipHorizontal?-1:1, textLayout.getWidth() >> 1, textLayout.getHeight() >> 1);

        int saveCount = 0;
        if (maskBitmap != null) {
            // The layer keeps the DST_IN mask from cutting the photo and background below the
            // text.
            saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        }

        if (glowSize > 0) {
            // draw glow
            drawGlow(canvas, textLayout, glowSize, glowAlpha, glowColor, border);
        }

        //BEGIN draw text
        if (shadowXRatio != 0 || shadowYRatio != 0) {
            // The blur radius is shadowRadius percent of 0.2 × the text size (50 at 100 px gives
            // 10), the offsets are the ratios times the layout size, and the color is black with
            // shadowAlpha in the top byte, so shadowAlpha must lie in 0–255.
            textPaint.setShadowLayer(shadowRadius / 100.0f * 0.2f * textPaint.getTextSize(), shadowXRatio * textLayout.getWidth(), shadowYRatio * textLayout.getHeight(), (shadowAlpha << 24));
        }
        // Moves the text down by the old-platform line spacing correction.
        canvas.translate(0, defaultLineProblemCorrection);
        drawLayeredText(canvas, textLayout, outlineLayout, Math.round(border));

        if (maskBitmap != null) {
            // DST_IN keeps glow, outline and fill only where the mask has alpha; restoring
            // composites the result over the seeded bitmap.
            canvas.drawBitmap(maskBitmap, maskMatrix, maskPaint);
            canvas.restoreToCount(saveCount);
        }

        //END draw text
        readPixelRegion(textBitmap, 0, 0, canvasWidth, canvasHeight);

        // The callback gets the task's own pixel buffer with the text composited in.
        if (callback != null) {
            callback.onAlgorithmFinished(pixels, imageWidth, imageHeight);
        }
    }

    /**
     * Any Throwable, including out-of-memory and exceptions thrown from onAlgorithmFinished, is
     * passed to onError. The list is cleared so a second run does not touch bitmaps that were already
     * recycled.
     */
    @Override
    public void run() {
        try {
            try {
                // An error in drawText, or in the callback it calls, is reported through onError;
                // without a callback it is dropped.
                drawText();
            } catch (Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

        } finally {
            // Bitmaps already recycled during drawing, such as the background layer and the
            // background texture, are skipped by the isRecycled check.
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            bitmaps.clear();
        }
    }

}
