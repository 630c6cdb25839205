package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.RenderScript;

/**
 * The class generated from the yuv2gradient kernel (R.raw.yuv2gradient): the same kernel as
 * yuv2gray, bound to gradient tables.
 */
public class YuvGradientScript extends YuvGrayScript {

    public YuvGradientScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }
}
