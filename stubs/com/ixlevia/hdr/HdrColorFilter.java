/*
 * Stand-in for the maker's RenderScript preview library (com.ixlevia.hdr): the live preview
 * filter of the black-and-white ids.
 */
package com.ixlevia.hdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

public class HdrColorFilter extends HdrFilter {

    public HdrColorFilter(int filterId, int[] values, Bitmap bitmap, Context context, int mode, RenderScript rs) {
        super(filterId, values, bitmap, context, mode, rs);
    }
}
