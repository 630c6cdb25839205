package com.ixlevia.photostudio.utils;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation. Angles are in degrees on screen (y down): positive when the line
 * turns counter-clockwise.
 */
public class RotationDetector {
    private final Listener listener;
    private boolean active;
    private float lastX0, lastY0, lastX1, lastY1;
    private float angle;

    public RotationDetector(Listener listener) {
        this.listener = listener;
    }

    /**
     * The signed angle from the line (cx1, cy1)-(x1, y1) to the line (cx2, cy2)-(x2, y2), in
     * (-180, 180]. Example: from pointing right to pointing up on screen gives 90.
     */
    public float angleBetweenLines(float cx1, float cy1, float x1, float y1, float cx2, float cy2, float x2, float y2) {
        float angle1 = (float) Math.toDegrees(Math.atan2(y1 - cy1, x1 - cx1));
        float angle2 = (float) Math.toDegrees(Math.atan2(y2 - cy2, x2 - cx2));
        float delta = (angle1 - angle2) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta <= -180f) {
            delta += 360f;
        }
        return delta;
    }

    /** The turn since the previous event, as angleBetweenLines gives it. */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    remember(event);
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    angle = angleBetweenLines(lastX0, lastY0, lastX1, lastY1,
                            event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    remember(event);
                    return listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (active) {
                    active = false;
                    listener.onRotationReset();
                }
                break;
            default:
                break;
        }
        return active;
    }

    private void remember(MotionEvent event) {
        lastX0 = event.getX(0);
        lastY0 = event.getY(0);
        lastX1 = event.getX(1);
        lastY1 = event.getY(1);
    }

    public interface Listener {
        boolean onRotate(RotationDetector detector);

        void onRotationReset();
    }
}
