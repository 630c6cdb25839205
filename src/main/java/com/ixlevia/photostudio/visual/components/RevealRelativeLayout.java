/*
 * Row layout that handles every touch itself, grows a ripple circle from the touch point while the
 * finger is down, and turns a short tap into a click. A posted runnable enlarges the radius each
 * frame until it passes 1.5 times the width or the touch ends, and up or cancel resets it to the
 * default radius. A tap goes first to a visible highlight child, if the first layout found one.
 * Otherwise it goes to an enclosing AdapterView or RecyclerView, or failing that to this view.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;

public class RevealRelativeLayout extends RelativeLayout {
    private Paint revealPaint;
    private boolean revealing;
    private float touchX;
    private float touchY;
    private float defaultRadius = 100f;
    private float revealRadius = 100f;
    private int touchSlop;
    boolean hasHighlightView;
    /**
     * The radius grows by a tenth of the width per frame; with width 300 it goes 100, 130, ... and
     * stops at 460, the first value past 450.
     */
    private Runnable revealRunnable = new Runnable() {
        public void run() {
            if (revealing && revealRadius < 1.5f * getWidth()) {
                revealRadius += getWidth() / 10;
                invalidate();
                post(this);
            }
        }
    };


    public RevealRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RevealRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RevealRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        revealPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        revealPaint.setColor(getResources().getColor(R.color.ripple));
        touchSlop = getResources().getDimensionPixelSize(R.dimen.one_dp) * 3;
        // hasHighlightView is set once, from the first layout pass, so a highlight child added
        // later is not seen.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                hasHighlightView = findViewById(R.id.new_highlight_view_item) != null;
            }
        });
    }

    /**
     * Raw event coordinates are relative to the screen, so the bounds are taken on screen as well.
     */
    private boolean isTouchInside(MotionEvent event) {
        Rect rect = new Rect();
        int[] location = new int[2];

        getLocationOnScreen(location);

        rect.set(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (revealing) {
            // Drawn after the children, so the circle lies over them.
            canvas.drawCircle(touchX, touchY, revealRadius, revealPaint);
        }
    }

    /**
     * super is never called, so children get no touch events from here, and every action returns
     * true. Clicks are delivered by hand below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                revealing = true;
                post(revealRunnable);
                setPressed(true);
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts only if it lasts under 400 ms, ends inside the view and moves less
                // than touchSlop (3 dp) on both axes from the down point.
                if (event.getEventTime() - event.getDownTime() < 400) {
                    if (isTouchInside(event)) {
                        if (Math.abs(touchX - event.getX()) < touchSlop
                                && Math.abs(touchY - event.getY()) < touchSlop) {
                            boolean handled = false;
                            if (hasHighlightView) {
                                View view = findViewById(R.id.new_highlight_view_item);
                                if (view.getVisibility() == View.VISIBLE) {
                                    handled = view.performClick();
                                }
                            }
                            if (!handled) {
                                ViewParent parent = getParent();
                                if (parent instanceof AdapterView) {
                                    AdapterView adapter = (AdapterView) parent;
                                    // The adapter's id for this row is passed as the item id.
                                    int position = adapter.getPositionForView(this);
                                    adapter.performItemClick(this, position, adapter.getItemIdAtPosition(position));
                                } else if (parent instanceof RecyclerView) {
                                    RecyclerView recyclerView = (RecyclerView) parent;
                                    // Looks up the child at this row's top-left position within
                                    // the RecyclerView.
                                    View view = recyclerView.findChildViewUnder(getX(), getY());
                                    if (view != null) {
                                        view.performClick();
                                    }
                                } else {
                                    performClick();
                                }
                            }
                        }
                    }
                }
            // ACTION_UP has no break and falls into this case, so every gesture end clears the
            // pressed state and the ripple.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                revealing = false;
                revealRadius = defaultRadius;
                invalidate();
                consumed = true;
                break;
            default:
                consumed = true;
                break;
        }

        return consumed;
    }
}
