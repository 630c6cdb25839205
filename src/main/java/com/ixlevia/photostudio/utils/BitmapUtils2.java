package com.ixlevia.photostudio.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawables built in code: shadowed rounded backgrounds and pressed-state selectors.
 */
public class BitmapUtils2 {
    private static final int SHADOW_COLOR = 0x40000000;

    /**
     * A rounded rectangle of the colour over a translucent copy of itself moved by (dx, dy).
     */
    public static Drawable createShadowDrawable(int cornerRadius, int color, int dx, int dy) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
                roundRect(cornerRadius, SHADOW_COLOR), roundRect(cornerRadius, color) });
        drawable.setLayerInset(0, Math.max(dx, 0), Math.max(dy, 0), Math.max(-dx, 0), Math.max(-dy, 0));
        drawable.setLayerInset(1, Math.max(-dx, 0), Math.max(-dy, 0), Math.max(dx, 0), Math.max(dy, 0));
        return drawable;
    }

    /**
     * Shows pressed while the view is pressed or selected, normal otherwise.
     */
    public static Drawable createSelector(Drawable pressed, Drawable normal) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
        selector.addState(new int[] { android.R.attr.state_selected }, pressed);
        selector.addState(new int[0], normal);
        return selector;
    }

    private static Drawable roundRect(int cornerRadius, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(cornerRadius);
        shape.setColor(color);
        return shape;
    }
}
