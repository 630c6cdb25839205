/*
 * Holds a parsed drawing's renderer and the most recent Picture made from it. Each setter hands
 * its value to the renderer, asks it for a new picture, stores that in the picture field and
 * returns it, so getPicture always gives the result of the last such call. SVGParser builds the
 * object with the first picture, passes whether any shape was painted, and then stores the drawn
 * area through the package-private setLimits. Two applyCookies overloads copy a whole SvgCookies
 * set onto the renderer in one call, one of them first looking up its two flags in StickerManager.
 */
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

    /**
     * Like the other single-value setters, it rebuilds through updatePicture, so the returned
     * picture is also what getPicture returns afterwards.
     */
    public Picture setGlowSize(float factor) {
        renderer.setGlowSize(factor);
        return updatePicture();
    }

    public Picture setOutlineColor(int strokeColor) {
        // The picture comes from the renderer's separate outline method and replaces the stored
        // picture, just as the other setters do.
        return picture = renderer.createOutlinePicture(strokeColor);
    }


    public Picture replaceColor(int originColor, int newColor) {
        // Both the colour to match and the colour to put in its place are set before the picture
        // is rebuilt.
        renderer.setReplacedColor(originColor);
        renderer.setReplacementColor(newColor);

        return picture = renderer.createPicture();
    }

    public Picture setStroke(int strokeColor, int strokeWidth, boolean strokeOnly) {
        // This overload always passes true for drawFillAboveStroke.
        return setStroke(strokeColor, strokeWidth, true, strokeOnly);
    }

    public Picture setStroke(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        renderer.setStroke(strokeColor, strokeWidth, drawFillAboveStroke, strokeOnly);

        return updatePicture();
    }

    public Picture applyCookies(SvgCookies cookies) {
        // Both flags are looked up by the cookies' id; the value passed on as hasBorder is the one
        // isPackFree returns.
        boolean isPurchased = StickerManager.isPackPurchased(cookies.getId());
        boolean hasBorder = StickerManager.isPackFree(cookies.getId());

        return applyCookies(cookies, isPurchased, hasBorder);
    }

    public Picture applyCookies(SvgCookies cookies, boolean isPurchased, boolean hasBorder) {
        renderer.setReplacedColor(cookies.getReplacedColor());
        renderer.setReplacementColor(cookies.getNewColor());

        renderer.setGlowAlpha(cookies.getGlowAlpha());
        renderer.setGlowSize(cookies.getGlowSize());
        renderer.setGlowColor(cookies.getGlowColor());
        renderer.setAlpha(cookies.getAlpha());
        // The two flags go to the renderer's f and g fields before the picture is made.
        renderer.f = isPurchased;
        renderer.g = hasBorder;

        // Alpha is both set on the renderer above and passed again here, together with the border
        // size and colour, to this createPicture overload.
        return picture = renderer.createPicture(cookies.getAlpha(), cookies.getBorderSize(), cookies.getBorderColor());
    }

    public Picture setAlpha(int newAlpha) {
        renderer.setAlpha(newAlpha);
        return updatePicture();
    }

    public Picture setStroke(int strokeColor, int strokeWidth) {
        // The call chain sets defaults: setStroke(c, 3) becomes setStroke(c, 3, false), which
        // becomes setStroke(c, 3, true, false).
        return setStroke(strokeColor, strokeWidth, false);
    }

    public Picture setGlowAlpha(int glowAlpha) {
        renderer.setGlowAlpha(glowAlpha);
        return updatePicture();
    }

    /**
     * For objects built by SVGParser this is false exactly when nothing was painted, which is also
     * when getLimits returns null.
     */
    public boolean hasLimits() {
        return hasLimits;
    }

    public Picture setGlowColor(int glowColor) {
        renderer.setGlowColor(glowColor);
        return updatePicture();
    }

    public RectF getLimits() {
        // Null until setLimits is called, and null again if it was called with null.
        return limits;
    }

    public Picture updatePicture() {
        // The result is cached in picture so getPicture can return it without rendering again.
        return picture = renderer.createPicture();
    }

    public SVGRenderer getRenderer() {
        return renderer;
    }

    void setLimits(RectF clipBounds) {
        // The RectF is kept as given, not copied, so the caller and this object share it.
        this.limits = clipBounds;
    }

    public Picture getPicture() {
        return picture;
    }
}
