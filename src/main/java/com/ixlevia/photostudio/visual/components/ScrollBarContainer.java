/*
 * Vertical stack of CustomScrollBar views created on demand, each wired to the listeners held
 * here. Bars are stored under keys 1, 2, 3... in the order they are added, and the setters that
 * take a position look them up there. Listeners and the id must be set before addBar, since each
 * bar receives them only when it is created.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;

import java.util.HashMap;
import java.util.Map;

public class ScrollBarContainer extends LinearLayout {
    private CustomScrollBarValueListener valueListener;
    private GlowListener onValueChangeListener;
    private ColorChangeListener2 customScrollBarListener;
    /**
     * Stands in for the View id through the getId/setId overrides, and goes to every bar created
     * while it is nonzero.
     */
    private int viewId = 0;

    private Map<Integer, CustomScrollBar> scrollBars = new HashMap<>();

    public ScrollBarContainer(Context context) {
        this(context, null);
    }

    public ScrollBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM);
        setOrientation(VERTICAL);
    }

    /**
     * Each bar fills the width at a fixed resource height with weight 1, with progress drawing
     * turned off. Each call also replaces this container's own layout params with RelativeLayout
     * params, match parent wide and wrap content tall.
     */
    private void addBarWithLabel(int operationCode, TextView label) {
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, height, 1f);
        CustomScrollBar cb = new CustomScrollBar(getContext());
        if (viewId != 0) {
            cb.setId(viewId);
        }
        cb.setCustomScrollBarListener(customScrollBarListener);
        cb.setCustomScrollBarValueListener(valueListener);
        cb.setOnProgressChangeListener(onValueChangeListener);
        cb.setLayoutParams(param);
        cb.setOperation(operationCode);
        cb.setDrawProgress(false);
        applyOperationDefaults(cb, operationCode);
        addView(cb);
        // The first bar gets key 1, so one-based positions follow the order of the addBar calls.
        scrollBars.put(scrollBars.size() + 1, cb);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Assign default values for the custom scroll bar
     * @param cb - scroll bar object
     * @param operation - operation id
     */
    private void applyOperationDefaults(CustomScrollBar cb, int operation) {
        // Operation 103 starts at value -50 with progress line mode 1; other codes keep the bar
        // defaults.
        if (operation == 103) {
            cb.setValue(-50);
            cb.setProgressLineMode(1);
        }
    }

    public void addBar(int operationCode) {
        addBarWithLabel(operationCode, null);
    }

    /**
     * For an unknown position the map returns null and the call throws NullPointerException; the
     * same holds for getBarProgress.
     */
    public void setBarValue(int pos, int value) {
        scrollBars.get(pos).setValue(value);
        scrollBars.get(pos).invalidate();
    }
    
    public int getBarProgress(int pos) {
        return scrollBars.get(pos).getProgress();
    }

    @Override
    public int getId() {
        return viewId;
    }

    @Override
    public void setId(int id) {
        viewId = id;
    }

    /**
     * This and the other single-bar setters act only on key 1, the first bar added.
     */
    public void setLabelValuesIndex(int index) {
        scrollBars.get(1).setStep(index);
    }

    public void setListener(ColorChangeListener2 listener) {
        customScrollBarListener = listener;
    }

    /**
     * Sets the listener passed to each bar as its progress change listener
     * @param listener progress change listener
     */
    public void setOnValueChangeListener(GlowListener listener) {
        onValueChangeListener = listener;
    }

    public void setRGBres(int res) {
        scrollBars.get(1).setRGBres(res);
    }

    public void setValueByIndex(int index) {
        scrollBars.get(1).setProgressValue(index);
        scrollBars.get(1).setCustomValue(true);
        scrollBars.get(1).setFirstDraw(false);
        scrollBars.get(1).invalidate();
    }

    public void setValueListener(CustomScrollBarValueListener valueListener) {
        this.valueListener = valueListener;
    }
}
