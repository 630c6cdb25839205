package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A help bubble laid over the screen: an optional title and one paragraph per text id, placed at
 * a given position, with an arrow on one side (1 below the bubble, 2 to its right) pointing at
 * the control it explains. A tap closes it and tells the hosting activity.
 */
public class HelpView extends LinearLayout implements View.OnClickListener {
    private static final int BACKGROUND = 0xEE303030;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int arrowSize;
    private final int padding;
    private TextView titleView;
    private int arrowSide = 1;
    private int arrowOffset = -1;

    /** Told when the user closes or skips the help. */
    public interface HelpListener {
        void onHelpClosed();

        void onHelpSkipped();
    }

    public HelpView(Context context) {
        this(context, null);
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        arrowSize = (int) (12 * density);
        padding = (int) (10 * density);
        arrowPaint.setColor(BACKGROUND);
        setOnClickListener(this);
    }

    public int getArrowSize() {
        return arrowSize;
    }

    /** Removes the title and the texts. */
    public void clear() {
        removeAllViews();
        titleView = null;
        arrowOffset = -1;
    }

    /** Places the bubble's top left corner at x, y (screen pixels), with the arrow on the given side. */
    public void setPosition(int x, int y, int side) {
        arrowSide = side;
        setX(x);
        setY(y);
    }

    public void setTitle(CharSequence title) {
        if (title == null) {
            if (titleView != null) {
                removeView(titleView);
                titleView = null;
            }
            return;
        }
        if (titleView == null) {
            titleView = createText();
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            addView(titleView, 0);
        }
        titleView.setText(title);
    }

    public void setTextIds(int[] textIds) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != titleView) {
                removeViewAt(i);
            }
        }
        for (int id : textIds) {
            TextView text = createText();
            text.setText(id);
            addView(text);
        }
    }

    /** Lays the bubble out again and redraws it, arrow included. */
    public void update() {
        int side = arrowSide == 2 ? arrowSize : 0;
        int bottom = arrowSide == 1 ? arrowSize : 0;
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(padding, padding, padding + side, padding + bottom);
        requestLayout();
        invalidate();
    }

    /**
     * The size the bubble needs for the given text at the given width (-1: as wide as the text
     * wants), as layout params; the arrow's room is added on its side.
     */
    public RelativeLayout.LayoutParams createTextParams(int width, int textId, int side, Point offset) {
        TextView text = createText();
        text.setText(textId);
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels / 2, MeasureSpec.AT_MOST);
        text.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                text.getMeasuredWidth() + 2 * padding + (side == 2 ? arrowSize : 0),
                text.getMeasuredHeight() + 2 * padding + (side == 1 ? arrowSize : 0));
        params.leftMargin = offset.x;
        params.topMargin = offset.y;
        return params;
    }

    public void setArrowHorizontalOffset(int offset, int side, boolean redraw) {
        arrowSide = side;
        arrowOffset = offset;
        if (redraw) {
            update();
        }
    }

    public void setArrowVerticalOffset(int offset, int side, boolean redraw) {
        setArrowHorizontalOffset(offset, side, redraw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int bodyRight = arrowSide == 2 ? w - arrowSize : w;
        int bodyBottom = arrowSide == 1 ? h - arrowSize : h;
        canvas.drawRect(0, 0, bodyRight, bodyBottom, arrowPaint);
        Path arrow = new Path();
        if (arrowSide == 2) {
            int y = arrowOffset >= 0 ? arrowOffset : bodyBottom / 2;
            arrow.moveTo(bodyRight, y - arrowSize);
            arrow.lineTo(w, y);
            arrow.lineTo(bodyRight, y + arrowSize);
        } else {
            int x = arrowOffset >= 0 ? arrowOffset : bodyRight / 2;
            arrow.moveTo(x - arrowSize, bodyBottom);
            arrow.lineTo(x, h);
            arrow.lineTo(x + arrowSize, bodyBottom);
        }
        arrow.close();
        canvas.drawPath(arrow, arrowPaint);
        super.onDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        setVisibility(GONE);
        if (getContext() instanceof HelpListener) {
            ((HelpListener) getContext()).onHelpClosed();
        }
    }

    private TextView createText() {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        return text;
    }
}
