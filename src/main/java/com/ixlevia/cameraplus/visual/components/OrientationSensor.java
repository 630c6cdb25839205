package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.Observable;
import java.util.Observer;

/**
 * Follows how the device is held. Observers get a float[] {raw angle, rotation}, where the
 * rotation is the raw angle snapped to 0, 90, 180 or 270 degrees; they are told only when the
 * rotation changes.
 */
public class OrientationSensor extends Observable {

    private final OrientationEventListener listener;
    private boolean enabled;
    private float rotation;

    public OrientationSensor(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle != ORIENTATION_UNKNOWN) {
                    onAngle(angle);
                }
            }
        };
    }

    void onAngle(int angle) {
        float snapped = ((angle + 45) / 90 % 4) * 90;
        if (snapped != rotation) {
            rotation = snapped;
            setChanged();
            notifyObservers(new float[]{angle, rotation});
        }
    }

    public void enable() {
        listener.enable();
        enabled = true;
    }

    public void disable() {
        listener.disable();
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The current rotation in degrees. */
    public float getOrientation() {
        return rotation;
    }

    public void removeObserver(Observer observer) {
        deleteObserver(observer);
    }
}
