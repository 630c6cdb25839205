/*
 * Fragment base that scales its root view through ViewUtils, defaulting to equal factors from
 * CameraApplication's orientation value, and tags views with a fixed string.
 */
package com.ixlevia.cameraplus.visual.components;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.ViewUtils;

public class ScalableFragment extends Fragment {

    public void applyScale(float scaleX, float scaleY) {
        ViewUtils.applyScale(getView(), scaleX, scaleY);
    }

    protected void markViewRotation(View view) {
        view.setTag("view_rotation_tag");
    }

    protected void applyDefaultScale() {
        float scale = CameraApplication.getOrientationValue();
        applyScale(scale, scale);
    }

}
