/*
 * Stand-in for the maker's RenderScript preview library (com.ixlevia.hdr): the live preview
 * filter of the gradient ids, given their gradient table.
 */
package com.ixlevia.hdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

public class HdrGradientFilter extends HdrFilter {

    public HdrGradientFilter(int filterId, int[] values, Bitmap bitmap, Context context, int mode, RenderScript rs,
                             int[] gradientTable) {
        super(filterId, values, bitmap, context, mode, rs);
    }
}
