/*
 * A clickable, centred LinearLayout holding an ImageView and then a TextView, each sized to wrap
 * its content; setText and setImageResource pass their values straight to those two children.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button with an icon and a text beside it.
 */
public class ImageButton extends LinearLayout {
    private final ImageView icon;
    private final TextView text;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        icon = new ImageView(context);
        text = new TextView(context);
        // The icon is added before the text, so with LinearLayout's default horizontal orientation
        // it sits to the left of the text.
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }
}
