/*
 * Contract for anything that pushes a stream of float values to a listener.
 */
package com.ixlevia.cameraplus.visual.components;

public interface AnimationSource {

    public interface ValueListener {
        void onValue(float value);
    }

    void start(ValueListener listener);
}
