package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Operation 25: draws stickers into the image, each as its cookies place it. A sticker is a PNG
 * (from its uri, resource or file) or an SVG (from its resource or file). Positions, sizes and the
 * turn are relative to the image, so a sticker placed on the working photo lands at the same place
 * on the full-size one.
 */
public class SvgDrawTask extends PixelTask {

    private final Vector<SvgCookies> cookies;

    public SvgDrawTask(int[] pixels, PixelCallback callback, int width, int height, Vector<SvgCookies> cookies) {
        super(pixels, callback, width, height);
        this.cookies = cookies;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            for (SvgCookies sticker : cookies) {
                drawCookies(AppContextProvider.getContext(), bitmap, sticker);
            }
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            bitmap.recycle();
            if (callback != null) {
                callback.onAlgorithmFinished(pixels, imageWidth, imageHeight);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /** Draws one sticker into the (mutable) bitmap. A source that cannot be read throws. */
    public static void drawCookies(Context context, Bitmap bitmap, SvgCookies cookies) {
        Canvas canvas = new Canvas(bitmap);
        if (cookies.isPng) {
            Bitmap image;
            if (cookies.getUri() != null) {
                image = decode(context, cookies);
            } else if (cookies.getResId() > 0) {
                image = BitmapFactory.decodeResource(context.getResources(), cookies.getResId());
            } else {
                image = BitmapFactory.decodeFile(cookies.getFilePath());
            }
            if (image == null) {
                throw new IllegalArgumentException("Cannot open sticker " + cookies.getId());
            }
            draw(canvas, cookies, image.getWidth(), image.getHeight(), 1, 1, image, null);
            image.recycle();
        } else {
            com.larvalabs.svgandroid.b svg;
            if (cookies.getResId() > 0) {
                svg = com.larvalabs.svgandroid.d.a(context.getResources(), cookies.getResId());
            } else {
                try (InputStream in = new FileInputStream(cookies.getFilePath())) {
                    svg = com.larvalabs.svgandroid.d.a(in);
                } catch (IOException e) {
                    throw new SVGParseException("Cannot open sticker " + cookies.getFilePath());
                }
            }
            if (svg == null || svg.b() == null) {
                throw new SVGParseException("Cannot open sticker " + cookies.getId());
            }
            svg.a(cookies);
            Picture picture = svg.b();
            float ratioX = svg.c() ? picture.getWidth() / svg.d().width() : 1;
            float ratioY = svg.c() ? picture.getHeight() / svg.d().height() : 1;
            draw(canvas, cookies, picture.getWidth(), picture.getHeight(), ratioX, ratioY, null, picture);
        }
    }

    private static Bitmap decode(Context context, SvgCookies cookies) {
        try (InputStream in = context.getContentResolver().openInputStream(cookies.getUri())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The sticker's longer side is 1/diff of the canvas' matching side before its scale; the rect
     * is that of the sticker editor (SvgImageView.getStickerRect), turned by the angle and
     * mirrored by the flips about its centre.
     */
    private static void draw(Canvas canvas, SvgCookies cookies, float width, float height, float ratioX, float ratioY,
                             Bitmap image, Picture picture) {
        int surfW = canvas.getWidth();
        int surfH = canvas.getHeight();
        boolean turned = cookies.isRotateRight || cookies.isRotateLeft;
        float relativeWidth = width / (turned ? surfH : surfW);
        float relativeHeight = height / (turned ? surfW : surfH);
        float max = Math.max(relativeWidth, relativeHeight);
        relativeWidth = relativeWidth / max / cookies.getDiff();
        relativeHeight = relativeHeight / max / cookies.getDiff();

        RectF r = getStickerRect(cookies, surfW, surfH, relativeWidth, relativeHeight);
        Matrix matrix = new Matrix();
        matrix.postRotate(cookies.getAngle(), r.centerX(), r.centerY());
        matrix.preScale(cookies.isFlipHorizontal() ? -1 : 1, cookies.isFlipVertical() ? -1 : 1, r.centerX(), r.centerY());
        r.right = r.left + r.width() * ratioX;
        r.bottom = r.top + r.height() * ratioY;

        canvas.save();
        canvas.concat(matrix);
        if (image != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(cookies.getAlpha());
            canvas.drawBitmap(image, null, r, paint);
        } else {
            canvas.drawPicture(picture, r);
        }
        canvas.restore();
    }

    /** See SvgImageView.getStickerRect: the same mapping of relative size, scale and offsets. */
    private static RectF getStickerRect(SvgCookies cookies, int surfW, int surfH, float svgW, float svgH) {
        if (!cookies.isRotateRight && !cookies.isRotateLeft) {
            float right = surfW * cookies.getScaleX() * svgW + surfW * cookies.getLeftOffset();
            float left = surfW * svgW - right + 2 * surfW * cookies.getLeftOffset();
            float bottom = surfH * cookies.getScaleY() * svgH + surfH * cookies.getTopOffset();
            float top = surfH * svgH - bottom + 2 * surfH * cookies.getTopOffset();
            return new RectF(left, top, right, bottom);
        }
        float right = surfW * cookies.getScaleX() * svgH + surfW * cookies.getLeftOffset();
        float left = surfW * svgH - right + 2 * surfW * cookies.getLeftOffset();
        float bottom = surfH * cookies.getScaleY() * svgW + surfH * cookies.getTopOffset();
        float top = surfH * svgW - bottom + 2 * surfH * cookies.getTopOffset();

        float left1 = (left + right - (bottom - top)) / 2;
        float right1 = (left + right + (bottom - top)) / 2;
        float top1 = (bottom + top - (right - left)) / 2;
        float bottom1 = (bottom + top + (right - left)) / 2;
        if (cookies.isRotateLeft) {
            top1 = surfH - bottom1;
            bottom1 = top1 + Math.abs(right - left);
        }
        return new RectF(left1, top1, right1, bottom1);
    }
}
