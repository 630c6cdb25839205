/*
 * Scrolling and layout meet in onLayout. Gestures only move scrollX or start the Scroller, then
 * request a layout. onLayout then applies any pending data change and takes the Scroller's
 * position. After that, fillAndClamp drops, adds and pools children so they cover scrollX to
 * scrollX + width and stops scrollX at the ends; the children are then placed left to right from
 * firstLeft - scrollX. While the Scroller runs, each layout posts another, which drives flings and
 * smooth scrolls. Touches always reach the gesture detector; once a sideways scroll starts, the
 * list takes the gesture from its rows, and a tap fires performItemClick only if no row consumed
 * the down event.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list laid out in one row that scrolls and flings sideways. Items keep the width they measure
 * to and are centred vertically. Item views that scroll out are recycled, one pool per view type.
 * Positions are laid out on a content axis whose origin is arbitrary: scrollX is the content x at
 * the view's left edge, and firstLeft the content x of the first laid-out item.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Pools of detached views, indexed by adapter view type.
     */
    private final List<List<View>> recycled = new ArrayList<>();
    /**
     * The type each view was created with, used when the data changes and positions no longer give
     * the right type. Weak keys keep this map from holding views that are no longer used.
     */
    private final Map<View, Integer> viewTypes = new WeakHashMap<>();

    private int firstPosition;
    private int firstLeft;
    private int scrollX;
    /**
     * Set by the observer and acted on at the next layout, so changes arrive in layout order.
     */
    private boolean dataChanged;
    /**
     * Becomes true at the first onScroll of a gesture and makes onInterceptTouchEvent take the
     * gesture from the rows.
     */
    private boolean scrolling;
    /**
     * True only when ACTION_DOWN reached this view's own onTouchEvent, meaning no row consumed it.
     */
    private boolean touchReachedList;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set cannot be reused, so the list starts again from position 0.
            reset();
            requestLayout();
        }
    };

    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching the list stops a running fling or smooth scroll.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // Stops a parent, such as a vertical scroller, from taking the gesture once it
                // moves sideways.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, so the content moves left and
                // scrollX grows.
                scrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because scrollX grows as the finger moves left. The
                // Scroller's bounds are effectively open; fillAndClamp enforces the real ends and
                // stops the fling there.
                scroller.fling(scrollX, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Rows that took the touch themselves handle their own click.
                if (touchReachedList) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Only x is tested: the child spanning the tap's x gets the click, at
                        // firstPosition plus its child index.
                        if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                            int position = firstPosition + i;
                            performItemClick(child, position, adapter.getItemId(position));
                            break;
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Views pooled from the old adapter may not suit the new one.
        recycled.clear();
        reset();
        requestLayout();
    }

    private void reset() {
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = 0;
        scrollX = 0;
        scroller.forceFinished(true);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the item to the left edge.
     */
    @Override
    public void setSelection(int position) {
        setSelectionWithOffset(position, 0);
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    /**
     * Adapter position of the right-most item on screen.
     */
    public int getRightViewIndex() {
        return getLastVisiblePosition();
    }

    @Override
    public int getPositionForView(View view) {
        View row = view;
        // Climbs to the direct child holding the view. A view outside this list yields index -1
        // and INVALID_POSITION.
        while (row.getParent() instanceof View && row.getParent() != this) {
            row = (View) row.getParent();
        }
        int index = indexOfChild(row);
        return index < 0 ? INVALID_POSITION : firstPosition + index;
    }

    /**
     * Lays the items out again with the given one offset px from the left edge (as far as the
     * ends of the list allow).
     */
    public void setSelectionWithOffset(int position, int offset) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Out-of-range positions are clamped; for example, 12 with 10 items becomes 9.
        position = Math.max(0, Math.min(position, adapter.getCount() - 1));
        // Read before the children are removed. Item widths before the target are unknown, so the
        // estimate places the item on the content axis. For example, width 80, position 5 and
        // offset 20 give firstLeft 400 and scrollX 380, so item 5 sits 20 px inside the left
        // padding.
        int itemWidth = getAverageWidth();
        removeAllViewsInLayout();
        scroller.forceFinished(true);
        firstPosition = position;
        firstLeft = position * itemWidth;
        scrollX = firstLeft - offset;
        requestLayout();
    }

    public void scrollToPosition(int position) {
        setSelectionWithOffset(position, 0);
    }

    public void scrollToDelayed(final int position, int delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToPosition(position);
            }
        }, delayMillis);
    }

    /**
     * Scrolls smoothly until the item is at the left edge.
     */
    public void smoothScrollTo(int position) {
        int target;
        int index = position - firstPosition;
        // A visible item gets an exact target from its current left edge; others get one estimated
        // from the average width.
        if (index >= 0 && index < getChildCount()) {
            // A child's left is contentX - scrollX + paddingLeft, so this solves that for its
            // content x.
            target = scrollX + getChildAt(index).getLeft() - getPaddingLeft();
        } else {
            target = firstLeft + (position - firstPosition) * getAverageWidth();
        }
        scroller.forceFinished(true);
        // The scroll advances through the relayout posts in onLayout.
        scroller.startScroll(scrollX, 0, target - scrollX, 0);
        requestLayout();
    }

    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putInt("position", firstPosition);
        // The first item's offset from the left edge, usually 0 or negative. For example,
        // firstLeft 400 and scrollX 430 store -30, and setSelectionWithOffset restores scrollX to
        // 430.
        state.putInt("offset", firstLeft - scrollX);
        return state;
    }

    /**
     * Restores a state from saveState, if its item is still within count items.
     */
    public void restoreState(Parcelable state, int count) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        int position = bundle.getInt("position");
        // A Bundle without the key yields position 0; a count of 0 or less restores nothing.
        if (position < count) {
            setSelectionWithOffset(position, bundle.getInt("offset"));
        }
    }

    private int getAverageWidth() {
        int count = getChildCount();
        if (count == 0) {
            return getHeight();
        }
        // The span of the laid-out children divided by their number; for example, 3 children
        // covering 0 to 240 average 80. With no children, the height stands in, as if items were
        // square.
        return (getChildAt(count - 1).getRight() - getChildAt(0).getLeft()) / count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only when the height is not fixed: the first item is measured at its natural height,
        // padding is added, and the total is capped by an AT_MOST limit. The width stays as super
        // measured it.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // The measuring view goes back to its pool for layout to reuse.
            recycle(0, child);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // Each child is pooled under the type it was created with, because its position may
            // now map to another type; then every child is rebuilt from current data. If the first
            // position is past the new end, the list restarts at 0.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                Integer type = viewTypes.get(getChildAt(i));
                if (type != null) {
                    recycleAsType(type, getChildAt(i));
                }
            }
            removeAllViewsInLayout();
            if (firstPosition >= adapter.getCount()) {
                firstPosition = 0;
                firstLeft = scrollX = 0;
            }
        }
        // While a fling or smooth scroll runs, scrollX follows the Scroller.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        fillAndClamp(width);

        // Converts the first item's content x to view coordinates.
        int x = firstLeft - scrollX + getPaddingLeft();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Centres each child vertically within the padded height.
            int childTop = getPaddingTop() + (height - child.getMeasuredHeight()) / 2;
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }

        // The Scroller is still moving, so another layout is queued.
        if (!scroller.isFinished()) {
            post(relayout);
        }
    }

    /**
     * Drops items scrolled out, adds the ones scrolled in, and keeps scrollX between the first
     * item's left edge and the last item's right edge less the width.
     */
    private void fillAndClamp(int width) {
        int count = adapter.getCount();
        if (count == 0) {
            removeAllViewsInLayout();
            return;
        }
        // A clamp moves scrollX, so a second pass refills for the corrected range. If that pass
        // clamps again, the loop simply ends.
        for (int pass = 0; pass < 2; pass++) {
            // Items lying fully left of the visible range are dropped, and firstLeft moves past
            // them.
            while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= scrollX) {
                View child = getChildAt(0);
                firstLeft += child.getMeasuredWidth();
                removeViewInLayout(child);
                recycle(firstPosition++, child);
            }
            int right = firstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                right += getChildAt(i).getMeasuredWidth();
            }
            // Items whose left edge is at or beyond the right end of the visible range are
            // dropped.
            while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= scrollX + width) {
                View child = getChildAt(getChildCount() - 1);
                right -= child.getMeasuredWidth();
                removeViewInLayout(child);
                // After removal, the child count equals the dropped item's index, giving its
                // adapter position.
                recycle(firstPosition + getChildCount(), child);
            }
            if (getChildCount() == 0) {
                right = firstLeft;
            }
            // Appends items until the right edge is covered or the adapter runs out.
            while (right < scrollX + width && firstPosition + getChildCount() < count) {
                right += addItem(firstPosition + getChildCount(), -1);
            }
            // Prepends items while there is a gap on the left, moving firstLeft left by each new
            // width.
            while (firstLeft > scrollX && firstPosition > 0) {
                firstPosition--;
                firstLeft -= addItem(firstPosition, 0);
            }

            // The end clamp comes first and the start clamp second, so when the content is
            // narrower than the view, the start wins. For example, 300 px of items from firstLeft
            // 0 with width 500: the end clamp gives -200, the start clamp gives 0, and the items
            // sit at the left edge.
            int clamped = scrollX;
            if (firstPosition + getChildCount() == count) {
                clamped = Math.min(clamped, right - width);
            }
            if (firstPosition == 0) {
                clamped = Math.max(clamped, firstLeft);
            }
            if (clamped == scrollX) {
                return;
            }
            scrollX = clamped;
            // Hitting an end stops any fling.
            scroller.forceFinished(true);
        }
    }

    /**
     * index -1 appends the view; 0 puts it first.
     */
    private int addItem(int position, int index) {
        View child = obtainView(position);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        // The parent spec is the padded inner height, exactly; measureChild adapts it to the
        // child's params.
        measureChild(child, MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        return child.getMeasuredWidth();
    }

    private void measureChild(View child, int parentHeightSpec) {
        LayoutParams params = child.getLayoutParams();
        // A positive width is used exactly. Wrap or match widths are measured unconstrained, so
        // the item takes its natural width.
        int widthSpec = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = parentHeightSpec;
        // A positive height is exact; WRAP_CONTENT under an exact parent is capped at that height;
        // otherwise the parent spec is used as given.
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params != null && params.height == LayoutParams.WRAP_CONTENT
                && MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.EXACTLY) {
            heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightSpec), MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        // Takes the most recently pooled view of the type; negative types are never pooled.
        if (type >= 0 && type < recycled.size() && !recycled.get(type).isEmpty()) {
            List<View> pool = recycled.get(type);
            convertView = pool.remove(pool.size() - 1);
        }
        View view = adapter.getView(position, convertView, this);
        // Records the type for recycling after a data change.
        viewTypes.put(view, type);
        return view;
    }

    private void recycle(int position, View child) {
        // A position at or beyond the count has no type to ask for, so its view is not pooled.
        if (position >= adapter.getCount()) {
            return;
        }
        recycleAsType(adapter.getItemViewType(position), child);
    }

    private void recycleAsType(int type, View child) {
        if (type < 0) {
            return;
        }
        // Adds empty pools until one exists for this type.
        while (recycled.size() <= type) {
            recycled.add(new ArrayList<View>());
        }
        recycled.get(type).add(child);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A new gesture clears both flags before the detector and children see it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scrolling = false;
            touchReachedList = false;
        }
        gestureDetector.onTouchEvent(event);
        // Children still receive every event. Returning true keeps the rest of the gesture coming
        // to this list even when no child takes the down event.
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Once the finger moves sideways, the gesture is taken from the rows and scrolls the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once this returns true, the rows receive a cancel and later events come to this list.
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchReachedList = true;
        }
        return true;
    }
}
