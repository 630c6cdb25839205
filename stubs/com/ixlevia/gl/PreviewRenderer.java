/*
 * Stand-in for the maker's GL library (com.ixlevia.gl): the filtered camera preview and the video
 * encoder feed. There is no GL here: the camera draws into the view's own texture unfiltered, and
 * nothing is drawn into the encoder, so the other calls have nothing to do.
 */
package com.ixlevia.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.ixlevia.gl.filters.FilterCurves;

public class PreviewRenderer {
    private final SurfaceTexture output;

    public PreviewRenderer(SurfaceTexture output, int width, int height) {
        this.output = output;
    }

    /**
     * The texture the camera draws into: the view's own, as nothing renders in between.
     */
    public SurfaceTexture getSurfaceTexture() {
        return output;
    }

    public void setPreviewSize(int width, int height) {
    }

    public void setViewSize(int width, int height) {
    }

    public void setFilter(FilterCurves filter) {
    }

    public void setPreviewEnabled(boolean enabled) {
    }

    public void start() {
    }

    public void startRecording(Surface encoderInput) {
    }

    public void stopRecording() {
    }

    public void release() {
    }
}
