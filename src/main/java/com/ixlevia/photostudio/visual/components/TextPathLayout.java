/*
 * StaticLayout that can lay its text along a path. When the given TextPathDetails holds a text
 * path, drawing and height come from TextPathDetails; otherwise StaticLayout handles both. The
 * line height handed to drawText is set through setLineHeight and stays 0 until it is called.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextPathLayout extends StaticLayout {

    private final TextPathDetails pathDetails;
    private final boolean mirrored;
    private int lineHeight;

    public TextPathLayout(CharSequence text, TextPaint paint,
                       int width, Alignment align, float spacingmult, float spacingadd,
                       boolean includepad, TextPathDetails pathDetails, boolean mirrored) {
        super(text, paint, width, align, spacingmult, spacingadd, includepad);
        this.pathDetails = pathDetails;
        this.mirrored = mirrored;
    }

    private boolean hasPathDetails() {
        return pathDetails.getTextPath() != null;
    }

    public TextPathDetails getPathDetails() {
        return pathDetails;
    }

    public void setLineHeight(float lineHeight) {
        // Rounded up to whole pixels: 18.2 becomes 19.
        this.lineHeight = (int) Math.ceil(lineHeight);
    }

    @Override
    public void draw(Canvas canvas, Path path, Paint paint, int offset) {
        if (hasPathDetails()) {
            // Path mode ignores the highlight path, paint and offset and draws the whole text with
            // the layout's own paint.
            pathDetails.drawText(canvas, getText().toString(), getWidth(), getHeight(), getPaint(), mirrored, lineHeight);
        } else {
            super.draw(canvas, path, paint, offset);
        }
    }

    @Override
    public int getHeight() {
        if (hasPathDetails()) {
            // Path mode reports the height TextPathDetails scales for the current width, so
            // callers sizing from getHeight get the curved text's height.
            return pathDetails.getScaledHeight(getWidth());
        } else {
            return super.getHeight();
        }
    }
}
