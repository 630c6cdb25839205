package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The bubble registry (BubbleManager2's statics), and an instance that watches the visible height
 * of an activity's window, which shrinks while the soft keyboard is up, and reports each new
 * height to the attached listener (the text component).
 */
public class BubbleManager extends BubbleManager2 {
    private final View root;
    private Listener listener;
    private int visibleHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            int height = frame.height();
            if (height > 0 && height != visibleHeight) {
                visibleHeight = height;
                if (listener != null) {
                    listener.onContainerHeightChanged(height);
                }
            }
        }
    };

    public BubbleManager(Activity activity) {
        root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** The listener gets the current height at once, then each change. */
    public void attachComponent(Listener listener) {
        this.listener = listener;
        visibleHeight = 0;
        layoutListener.onGlobalLayout();
    }

    /** Stops watching; called when the activity goes away. */
    public void clear() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        listener = null;
    }

    public interface Listener {
        void onContainerHeightChanged(int height);
    }
}
