/*
 * Runs a repeating float animation and forwards every animated value to the listener given to
 * start. Calling start again cancels the running animator before building a new one, so a previous
 * listener stops receiving values.
 */
package com.ixlevia.cameraplus.visual.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Animation source that endlessly pulses a value between 0.2 and 1.0
 * 
 */
public class PulseAnimator implements AnimationSource {

    /**
     * Animator object
     */
    private ValueAnimator animator;

    @Override
    public void start(ValueListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        // Values go from 0.2 to 1.0 in 800 ms and, with REVERSE, back down again. One full pulse
        // therefore takes 1.6 s and repeats until cancelled.
        animator = ObjectAnimator.ofFloat(0.2f, 1.0f);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onValue((Float) animation.getAnimatedValue());
            }

        });

        animator.start();
    }
}
