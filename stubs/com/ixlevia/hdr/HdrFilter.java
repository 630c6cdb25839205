/*
 * Stand-in for the maker's RenderScript preview library (com.ixlevia.hdr): the live preview
 * filter. The tuned values are kept by AdjustableFilter; nothing renders a live frame here, so
 * there is nothing to rebuild or free.
 */
package com.ixlevia.hdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import com.ixlevia.cameraplus.AdjustableFilter;

public class HdrFilter extends AdjustableFilter implements RenderFilter {

    public HdrFilter(int filterId, int[] values, Bitmap bitmap, Context context, int mode, RenderScript rs) {
        super(filterId, values, bitmap, context, mode);
    }

    @Override
    protected void applyFilter() {
    }

    @Override
    public void release() {
    }
}
