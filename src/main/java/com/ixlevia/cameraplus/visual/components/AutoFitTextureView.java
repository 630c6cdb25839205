/*
 * A TextureView subclass that adds no behaviour; its three constructors pass straight to
 * TextureView's, so it can be made in code or inflated from a layout.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The texture view the camera preview is drawn in.
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
