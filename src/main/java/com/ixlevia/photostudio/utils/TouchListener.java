package com.ixlevia.photostudio.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for floating buttons: the view is dimmed while the finger is down. The event is
 * not consumed, so the view's own click handling still runs.
 */
public class TouchListener implements View.OnTouchListener {
    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
