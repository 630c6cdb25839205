/*
 * Draws a TextView's text turned a quarter turn counter-clockwise, so it reads from bottom to top.
 * onMeasure measures it as a normal TextView with the width and height specs swapped, then swaps
 * the result, and onDraw rotates the canvas before drawing the normal layout.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        int availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();

        // The ellipsized copy is only measured, to centre the text; what gets drawn is the view's
        // own layout.
        CharSequence text = TextUtils.ellipsize(getText(), textPaint, availableHeight, TextUtils.TruncateAt.END,
                false, null);

        int width = Math.round(textPaint.measureText(text, 0, text.length()));

        canvas.save();
        // Translating to the bottom edge and then rotating by -90 makes the text's x axis run
        // upward. The next translate centres the text along the height (height 300 and width 100
        // start it 100 pixels above the bottom) and insets it by the left padding.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate((getHeight() - width) >> 1, getPaddingLeft());
        if (getLayout() != null)
            getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
