package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.StickerManager;
import com.larvalabs.svgandroid.render.SVGRenderer;

public class SVG {
    private final SVGRenderer renderer;
    private final boolean hasLimits;
    private RectF limits = null;
    private Picture picture;
    private RectF bounds;

    SVG(Picture picture, RectF bounds, SVGRenderer renderer, boolean hasLimits) {
        this.picture = picture;
        this.bounds = bounds;
        this.renderer = renderer;
        this.hasLimits = hasLimits;
    }

    public Picture setGlowSize(float factor) {
        renderer.a(factor);
        return updatePicture();
    }

    public Picture setOutlineColor(int strokeColor) {
        return picture = renderer.f(strokeColor);
    }


    public Picture replaceColor(int originColor, int newColor) {
        renderer.a(originColor);
        renderer.b(newColor);

        return picture = renderer.b();
    }

    public Picture setStroke(int strokeColor, int strokeWidth, boolean strokeOnly) {
        return setStroke(strokeColor, strokeWidth, true, strokeOnly);
    }

    public Picture setStroke(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        renderer.a(strokeColor, strokeWidth, drawFillAboveStroke, strokeOnly);

        return updatePicture();
    }

    public Picture applyCookies(SvgCookies cookies) {
        boolean isPurchased = StickerManager.isPackPurchased(cookies.getId());
        boolean hasBorder = StickerManager.isPackFree(cookies.getId());

        return applyCookies(cookies, isPurchased, hasBorder);
    }

    public Picture applyCookies(SvgCookies cookies, boolean isPurchased, boolean hasBorder) {
        renderer.a(cookies.getReplacedColor());
        renderer.b(cookies.getNewColor());

        renderer.d(cookies.getGlowAlpha());
        renderer.a(cookies.getGlowSize());
        renderer.e(cookies.getGlowColor());
        renderer.c(cookies.getAlpha());
        renderer.f = isPurchased;
        renderer.g = hasBorder;

        return picture = renderer.a(cookies.getAlpha(), cookies.getBorderSize(), cookies.getBorderColor());
    }

    public Picture setAlpha(int newAlpha) {
        renderer.c(newAlpha);
        return updatePicture();
    }

    public Picture setStroke(int strokeColor, int strokeWidth) {
        return setStroke(strokeColor, strokeWidth, false);
    }

    public Picture setGlowAlpha(int glowAlpha) {
        renderer.d(glowAlpha);
        return updatePicture();
    }

    public boolean hasLimits() {
        return hasLimits;
    }

    public Picture setGlowColor(int glowColor) {
        renderer.e(glowColor);
        return updatePicture();
    }

    public RectF getLimits() {
        return limits;
    }

    public Picture updatePicture() {
        return picture = renderer.b();
    }

    public SVGRenderer getRenderer() {
        return renderer;
    }

    void setLimits(RectF clipBounds) {
        this.limits = clipBounds;
    }

    public Picture getPicture() {
        return picture;
    }
}
