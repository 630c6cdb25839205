/*
 * Renders a 128-pixel square miniature for a stamp template on the calling thread. It finds the
 * template through TemplateManager and its miniature through TemplateMiniatureRegistry, draws
 * either the date text or the sticker picture, and hands the bitmap to the miniature's cache. The
 * template must be loaded in TemplateManager and registered as a miniature before load draws
 * anything.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TemplateMiniature;
import com.ixlevia.cameraplus.data.TextCookieExt;

import java.util.Date;
import java.util.UUID;

/**
 * Draws the miniature of a stamp template, once: today's date in the template's font, or its
 * sticker, fitted into a square. The miniature keeps it in its cache.
 */
public class TemplateThumbnailLoader {
    private static final int SIZE = 128;
    private static final TemplateThumbnailLoader instance = new TemplateThumbnailLoader();

    public static TemplateThumbnailLoader getInstance() {
        return instance;
    }

    /** Nothing is drawn for an unknown template, or one already in the cache. */
    public void load(UUID uniqueId) {
        TemplateCookie cookie = TemplateManager.getInstance().getCookieById(uniqueId);
        TemplateMiniature miniature = TemplateMiniatureRegistry.getInstance().getMiniature(uniqueId);
        // A template with no registered miniature is skipped as well, since there is nowhere to
        // store its drawing.
        if (cookie == null || miniature == null || miniature.getBitmap() != null) {
            return;
        }
        Context context = CameraApplication.getInstance();
        Bitmap thumbnail = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        try {
            if (cookie.getType() == TemplateCookie.Type.TEXT) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                String font = ((TextCookieExt) cookie).getPath();
                if (font != null) {
                    paint.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
                }
                String date = DateFormat.getDateFormat(context).format(new Date());
                paint.setTextSize(SIZE);
                // Measuring at size 128 and then rescaling makes the text 90% of the square's
                // width. For example, a date 256 px wide at size 128 gets size 57.6 and ends up
                // about 115 px wide.
                paint.setTextSize(SIZE * SIZE * 0.9f / paint.measureText(date));
                // The baseline is placed so that a glyph height of about 0.7 of the text size sits
                // centred vertically; with size 57.6 the baseline is at about 84.
                canvas.drawText(date, SIZE / 2f, (SIZE + paint.getTextSize() * 0.7f) / 2, paint);
            } else {
                StickerCookieExt sticker = (StickerCookieExt) cookie;
                // A positive resource id selects the raw resource; otherwise the sticker's file
                // path is read from the assets.
                com.larvalabs.svgandroid.SVG svg = sticker.getResId() > 0
                        ? com.larvalabs.svgandroid.SVGParser.getSVGFromResource(context.getResources(), sticker.getResId())
                        : com.larvalabs.svgandroid.SVGParser.getSVGFromAsset(context.getAssets(), sticker.getFilePath());
                Picture picture = svg.applyCookies(sticker);
                // The longer side is fitted to 128 and the picture is centred. For example, a
                // 200x100 picture gives scale 0.64 and the rect 0, 32, 128, 96.
                float scale = (float) SIZE / Math.max(picture.getWidth(), picture.getHeight());
                float w = picture.getWidth() * scale;
                float h = picture.getHeight() * scale;
                canvas.drawPicture(picture, new RectF((SIZE - w) / 2, (SIZE - h) / 2, (SIZE + w) / 2, (SIZE + h) / 2));
            }
        } catch (Exception e) {
            // a font or sticker that cannot be read leaves the template without a miniature
            return;
        }
        // Reached only when drawing succeeded, so a template that failed stays uncached and a
        // later call tries again.
        miniature.saveToCache(thumbnail);
    }
}
