/*
 * Draws a row of tab labels that follows a ViewPager: the selected tab is centred, its neighbours
 * hug the left and right edges, and the rest wait off screen. Tab views come from a
 * SwipeyTabsAdapter in setAdapter. onMeasure and onPageSelected compute resting x positions for
 * the current, next and previous tab being centred, onPageScrolled blends between them into tabX,
 * and onLayout places each tab at tabX. dispatchDraw paints an indicator under the selected tab
 * that fades as it leaves the centre, and draw adds a one-pixel line along the bottom. setAdapter
 * clears the handler, so setHandler must be called after it.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ClipartTabStore;
import com.ixlevia.photostudio.visual.activities.ClipartSwipeyTabsActivity;

public class ClipartSwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {
    protected final String tag = "SwipeyTabs";
    private SwipeyTabsAdapter adapter;
    private Paint indicatorPaint;
    private Paint bottomPaint;
    private Context context;
    private int selectedTextColor;
    private int indicatorColor;
    /**
     * Index of the selected tab; -1 means there is no adapter, which turns the indicator off.
     */
    private int currentPos = -1;
    private int indicatorHeight;
    /**
     * Width used for the last offset computation; -1 forces a recompute on the next measure.
     */
    private int lastWidth = -1;
    /**
     * Resting x of each tab while currentPos is centred. nextTabX and prevTabX hold the same for
     * currentPos + 1 and currentPos - 1, or -1 everywhere when that page does not exist.
     */
    private int[] currentTabX;
    private int[] nextTabX;
    private int[] prevTabX;
    /**
     * x of each tab as used by onLayout: either a copy of currentTabX or a blend during a scroll.
     * setAdapter sizes all four arrays to the adapter count.
     */
    private int[] tabX;
    private Handler handler;

    public ClipartSwipeyTabs(Context context) {
        this(context, null);
    }

    public ClipartSwipeyTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipartSwipeyTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipartSwipeyTabs, defStyle, 0);

        selectedTextColor = getResources().getColor(R.color.libColorAccent);
        indicatorColor = getResources().getColor(R.color.libIconColorPressed);

        indicatorHeight = a.getDimensionPixelSize(R.styleable.ClipartSwipeyTabs_tabIndicatorHeight2,
                getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));

        a.recycle();

        initPaints();
    }

    /**
     * Moves each channel linearly from from toward to by ratio, clamps it to 0..1 and truncates
     * when converting back. Example: opaque red to opaque blue at 0.5 gives red and blue of 0.5 *
     * 255, truncated to 127.
     */
    private int blendColors(int from, int to, float ratio) {
        float a = Color.alpha(from) / 255f;
        float r = Color.red(from) / 255f;
        float g = Color.green(from) / 255f;
        float b = Color.blue(from) / 255f;

        a = Math.max(Math.min(a + (Color.alpha(to) / 255f - a) * ratio, 1f), 0f);
        r = Math.max(Math.min(r + (Color.red(to) / 255f - r) * ratio, 1f), 0f);
        g = Math.max(Math.min(g + (Color.green(to) / 255f - g) * ratio, 1f), 0f);
        b = Math.max(Math.min(b + (Color.blue(to) / 255f - b) * ratio, 1f), 0f);

        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    @SuppressWarnings("deprecation")
    private void initPaints() {
        // The fading edge is 35 dp rounded to pixels, so a density of 2.0 gives 70 px.
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) (35 * getResources().getDisplayMetrics().density + 0.5f));
        // ViewGroups skip their own drawing by default; clearing that flag lets the draw override
        // paint the bottom line.
        setWillNotDraw(false);
        indicatorPaint = new Paint();

        indicatorPaint.setColor(indicatorColor);

        bottomPaint = new Paint();
        bottomPaint.setColor(getResources().getColor(R.color.clipart_category_bottom_bar));
    }

    private void measureTabs(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter == null) {
            return;
        }

        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Each tab may take at most 60% of the container width. Its height is the layout params
        // height, taken as an exact size.
        int childMaxWidth = (int) (containerWidth * 0.6);
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null) {
                LayoutParams params = child.getLayoutParams();
                int childSpecHeight = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
                child.measure(MeasureSpec.makeMeasureSpec(childMaxWidth, MeasureSpec.AT_MOST), childSpecHeight);
            }
        }
    }

    /**
     * Fills tabX with each tab's x when position is centred. An out-of-range position, such as the
     * next page after the last tab, sets every entry to -1.
     */
    private void computeTabOffsets(int position, int[] tabX) {
        if (adapter == null)
            return;
        int count = adapter.getCount();

        if (position < 0 || position >= count) {
            for (int i = 0; i < tabX.length; i++) {
                tabX[i] = -1;
            }

            return;
        }

        int containerWidth = getMeasuredWidth();
        View currentChild = getChildAt(position);
        if (currentChild == null)
            return;
        // Example: a container of 1000 with tabs 200 wide, padding 10 and position 1. Tab 1 goes
        // to 400 and tab 0 to min(-10, 400 - 200) = -10. Tab 2 goes to max(1000 - 200 + 10, 400 +
        // 200) = 810, and tab 3 to max(2000, 810 + 200) = 2000.
        tabX[position] = containerWidth / 2 - currentChild.getMeasuredWidth() / 2;

        int startIdx = position - 1;
        for (int i = startIdx; i >= 0; i--) {
            TextView child = (TextView) getChildAt(i);

            if (i == startIdx) {
                // The left neighbour sits at the left edge with its padding pushed off screen, and
                // tabs further left start beyond the screen. The min then keeps each tab from
                // overlapping the one to its right.
                tabX[i] = 0 - child.getPaddingLeft();
            } else {
                tabX[i] = 0 - child.getMeasuredWidth() - containerWidth;
            }

            tabX[i] = Math.min(tabX[i], tabX[i + 1] - child.getMeasuredWidth());
        }

        startIdx = position + 1;
        for (int i = startIdx; i < count; i++) {
            TextView child = (TextView) getChildAt(i);
            if (child == null)
                continue;
            if (i == startIdx) {
                // This mirrors the left side: the right neighbour ends at the right edge, farther
                // tabs start at twice the width, and the max stops any overlap with the tab to the
                // left.
                tabX[i] = containerWidth - child.getMeasuredWidth() + child.getPaddingRight();
            } else {
                tabX[i] = containerWidth * 2;
            }

            child = (TextView) getChildAt(i - 1);

            tabX[i] = Math.max(tabX[i], tabX[i - 1] + child.getMeasuredWidth());
        }
    }

    /**
     * Recomputes all three resting arrays and the ellipsizing; when instant is set it also snaps
     * tabX to the resting layout. If the adapter count has outgrown the arrays, the copy stops at
     * the first index past the end.
     */
    private void updateOffsets(boolean instant) {
        if (adapter == null)
            return;
        computeTabOffsets(currentPos, currentTabX);
        computeTabOffsets(currentPos + 1, nextTabX);
        computeTabOffsets(currentPos - 1, prevTabX);
        updateEllipsize();

        if (instant) {
            int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                try {
                    tabX[i] = currentTabX[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    return;
                }
            }
        }
    }

    /**
     * Only the centred tab is ellipsized. Tabs before it align right, toward the centre, and tabs
     * after it align left.
     */
    private void updateEllipsize() {
        if (adapter == null)
            return;
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            TextView child = (TextView) getChildAt(i);
            if (child == null) {
                continue;
            }
            if (i < currentPos) {
                child.setEllipsize(null);
                child.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                continue;
            }

            if (i == currentPos) {
                child.setEllipsize(TextUtils.TruncateAt.END);
            } else if (i > currentPos) {
                child.setEllipsize(null);
            } else {
                continue;
            }
            child.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (adapter == null)
            return;

        int count = adapter.getCount();

        float f = 0.0F;
        int cmp = 0; // -1: towards the next tab, 1: towards the previous tab

        // ViewPager reports the left one of the two visible pages. When that is currentPos, the
        // strip moves toward nextTabX by positionOffset. When it is the page before, it moves
        // toward prevTabX by 1 - positionOffset. At a zero pixel offset, tabX returns to
        // currentTabX.
        if (positionOffsetPixels == 0 || currentPos != position) {
            if (positionOffsetPixels != 0 && currentPos != position) {
                cmp = 1;
                f = 1.0F - positionOffset;
            }
        } else {
            cmp = -1;
            f = positionOffset;
        }

        for (int i = 0; i < count; i++) {
            if (i >= currentTabX.length)
                break;
            float startX = currentTabX[i];
            // Example: currentPos 3 dragged back reports position 2 with offset 0.75, which gives
            // f 0.25. A tab resting at 400 whose previous-page x is 810 then moves to 400 +
            // (int)(410 * 0.25 + 0.5) = 503.
            tabX[i] = (int) (startX + (int) (((cmp < 0 ? nextTabX[i] : cmp > 0 ? prevTabX[i] : currentTabX[i]) - startX) * f + 0.5F));

        }

        // requestLayout lets onLayout place the tabs at the new tabX, and invalidate redraws the
        // indicator and colours.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (handler != null) {
            handler.sendEmptyMessage(2457);
        }
        // The position is stored only when the host is a ClipartSwipeyTabsActivity.
        if (context instanceof ClipartSwipeyTabsActivity) {
            ClipartTabStore.getInstance().setCurrentTab(position);
            AppContextProvider.getSettings().setString("CLIPART_LAST_TAB_ID", String.valueOf(position));
        }

        currentPos = position;
        // Without instant, the resting arrays are recomputed but tabX is not snapped, so the tabs
        // stay where the scroll left them until a zero-offset onPageScrolled copies currentTabX.
        updateOffsets(false);
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return 1.0F;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1.0F;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (currentPos != -1 && adapter != null) {
            int barX = currentPos > tabX.length - 1 ? 0 : tabX[currentPos];
            // A currentPos past the last position is lowered to the last index before drawing.
            if (currentPos > tabX.length - 1) {
                if (tabX.length > 0) {
                    while (currentPos > tabX.length - 1)
                        currentPos--;

                    barX = tabX[currentPos];
                }
            }

            int barY = getHeight() - getPaddingBottom() - indicatorHeight;

            View currentChild = getChildAt(currentPos);
            if (currentChild == null)
                return;
            int indicatorCenterX = barX + currentChild.getMeasuredWidth() - currentChild.getMeasuredWidth() / 2;
            int screenCenterX = getWidth() / 2;
            // Alpha fades linearly to zero as the tab centre moves a sixth of the width away from
            // the view centre. Example: a width of 1200 gives a range of 200, so a centre at 700
            // is 100 away, coeff is 0.5 and alpha is 127. At 800 or farther the indicator is
            // invisible.
            int transparencyCoeff = (screenCenterX / 3);
            float distX = indicatorCenterX - screenCenterX;
            float tmpFixed = distX / transparencyCoeff;
            float coeff = 1.f - Math.min(Math.abs(tmpFixed), 1.f);

            indicatorPaint.setAlpha((int) (255 * coeff));

            // The indicator is drawn before super.dispatchDraw, so the tab labels paint over it.
            canvas.drawRect(barX, barY, barX + currentChild.getMeasuredWidth(), barY + indicatorHeight, indicatorPaint);

            int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                TextView child = (TextView) getChildAt(i);
                if (child != null) {
                    if (currentPos == i) {
                        child.setTextColor(blendColors(selectedTextColor, selectedTextColor, 1.f - coeff));
                    } else { 
                        child.setTextColor(selectedTextColor);
                    }
                }
            }
        }

        super.dispatchDraw(canvas);
    }


    @Override
    public void draw(Canvas canvas) {
        // The line is drawn after super.draw, so it lies on top of the tabs and the indicator, on
        // the last pixel row above the bottom padding.
        super.draw(canvas);

        int bottom = getHeight() - getPaddingBottom();
        bottomPaint.setAlpha(255);
        canvas.drawRect(0, bottom - 1, getWidth(), bottom, bottomPaint);
    }

    /**
     * Throws ClassCastException unless the adapter is also a FragmentPagerAdapter; a null adapter
     * returns null.
     */
    public android.support.v4.app.FragmentPagerAdapter getAdapter() {
        return (android.support.v4.app.FragmentPagerAdapter) adapter;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    /**
     * Places each tab at its tabX, top aligned inside the padding; tabs with a negative or distant
     * x fall outside the view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null)
            return;
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.layout(tabX[i], getPaddingTop(), tabX[i] + child.getMeasuredWidth(), getPaddingTop()
                        + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int containerWidth = MeasureSpec.getSize(widthMeasureSpec);

        measureTabs(widthMeasureSpec, heightMeasureSpec);

        int childHeight = 0;
        // The strip height is the first tab's height plus the vertical padding; the other tabs do
        // not affect it.
        View firstChild = getChildAt(0);

        if (firstChild != null)
            childHeight = firstChild.getMeasuredHeight();

        setMeasuredDimension(resolveSize(containerWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(childHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

        // This runs after setMeasuredDimension because computeTabOffsets centres the tabs on
        // getMeasuredWidth. A width change snaps tabX to the resting layout.
        if (lastWidth != containerWidth) {
            lastWidth = containerWidth;
            updateOffsets(true);
        }
    }

    /**
     * Replaces all tabs. State and the handler are cleared, one view is added per adapter item,
     * and the selection returns to tab 0 with the arrays sized to the count. A null adapter leaves
     * an empty strip with currentPos -1.
     */
    public void setAdapter(SwipeyTabsAdapter adapter) {
        this.adapter = adapter;

        currentPos = -1;
        currentTabX = nextTabX = prevTabX = tabX = null;
        handler = null;
        removeAllViews();

        if (this.adapter != null) {
            int count = this.adapter.getCount();

            for (int i = 0; i < count; i++) {
                addView(this.adapter.getTab(i, this));
            }

            currentPos = 0;

            currentTabX = new int[count];
            nextTabX = new int[count];
            prevTabX = new int[count];
            tabX = new int[count];

            // Forces updateOffsets(true) on the next measure, since the new tabs have no positions
            // yet.
            lastWidth = -1;
            requestLayout();
        }
    }

    /**
     * This handler gets a message on each page selection. It must be set after setAdapter, which
     * clears it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
