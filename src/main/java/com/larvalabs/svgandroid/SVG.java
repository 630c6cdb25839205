package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.StickerManager;
import com.larvalabs.svgandroid.render.h;

public class SVG {
    private final h d;
    private final boolean e;
    private RectF c = null;
    private Picture a;
    private RectF b;

    SVG(Picture picture, RectF bounds, h renderer, boolean cacheable) {
        this.a = picture;
        this.b = bounds;
        this.d = renderer;
        this.e = cacheable;
    }

    public Picture a(float factor) {
        d.a(factor);
        return e();
    }

    public Picture a(int strokeColor) {
        return a = d.f(strokeColor);
    }


    public Picture a(int originColor, int newColor) {
        d.a(originColor);
        d.b(newColor);

        return a = d.b();
    }

    public Picture a(int strokeColor, int strokeWidth, boolean strokeOnly) {
        return a(strokeColor, strokeWidth, true, strokeOnly);
    }

    public Picture a(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        d.a(strokeColor, strokeWidth, drawFillAboveStroke, strokeOnly);

        return e();
    }

    public Picture a(SvgCookies cookies) {
        boolean isPurchased = StickerManager.isPackPurchased(cookies.getId());
        boolean hasBorder = StickerManager.isPackFree(cookies.getId());

        return a(cookies, isPurchased, hasBorder);
    }

    public Picture a(SvgCookies cookies, boolean isPurchased, boolean hasBorder) {
        d.a(cookies.getReplacedColor());
        d.b(cookies.getNewColor());

        d.d(cookies.getGlowAlpha());
        d.a(cookies.getGlowSize());
        d.e(cookies.getGlowColor());
        d.c(cookies.getAlpha());
        d.f = isPurchased;
        d.g = hasBorder;

        return a = d.a(cookies.getAlpha(), cookies.getBorderSize(), cookies.getBorderColor());
    }

    public Picture b(int newAlpha) {
        d.c(newAlpha);
        return e();
    }

    public Picture b(int strokeColor, int strokeWidth) {
        return a(strokeColor, strokeWidth, false);
    }

    public Picture c(int glowAlpha) {
        d.d(glowAlpha);
        return e();
    }

    public boolean c() {
        return e;
    }

    public Picture d(int glowColor) {
        d.e(glowColor);
        return e();
    }

    public RectF d() {
        return c;
    }

    public Picture e() {
        return a = d.b();
    }

    public h a() {
        return d;
    }

    void a(RectF clipBounds) {
        this.c = clipBounds;
    }

    public Picture b() {
        return a;
    }
}
