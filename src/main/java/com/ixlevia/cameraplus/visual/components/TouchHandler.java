package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns gestures on the preview into camera calls: a tap focuses there, a long press meters the
 * exposure there, a pinch zooms, and a horizontal drag moves the filter level.
 */
public class TouchHandler {

    /** The gesture targets, implemented by the viewfinder. */
    public interface TouchListener {
        void setFocusPoint(int x, int y);

        void meterExposureAt(int x, int y);

        /** zoom runs from 0 (none) to getMaxZoom(). */
        void setCameraZoomLevel(int zoom);

        int getMaxZoom();

        /** offset is the drag so far in level steps; returns the filter level now. */
        int applyFilterLevelOffset(int offset);

        /** A new drag measures its offset from 0 again. */
        void resetFilterLevel();
    }

    /** Drag distance, in pixels, for one filter level step. */
    private static final int LEVEL_STEP = 40;

    private final TouchListener listener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private float zoomScale = 1f;
    private boolean scaling;

    public TouchHandler(Context context, final TouchListener touchListener) {
        listener = touchListener;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                listener.resetFilterLevel();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.setFocusPoint((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.meterExposureAt((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                if (scaling || down == null) {
                    return false;
                }
                listener.applyFilterLevelOffset((int) (move.getX() - down.getX()) / LEVEL_STEP);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                int maxZoom = listener.getMaxZoom();
                // The zoom factor is the pinch scale, 1 to maxZoom + 1; the level is one less.
                zoomScale = Math.max(1f, Math.min(maxZoom + 1f, zoomScale * detector.getScaleFactor()));
                listener.setCameraZoomLevel(Math.round(zoomScale - 1f));
                return true;
            }
        });
    }

    public boolean handleTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scaling = false;
        }
        return handled;
    }

    /** Back to no zoom, e.g. for a new camera session. */
    public void reset() {
        zoomScale = 1f;
        scaling = false;
    }
}
