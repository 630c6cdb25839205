/*
 * Stand-in for the maker's GL preview library (com.ixlevia.gl): the black-and-white filter, the
 * luma through the id's tone ramp.
 */
package com.ixlevia.gl.filters;

import com.ixlevia.cameraplus.algorithms.GradientFilter;
import com.ixlevia.cameraplus.algorithms.ToneFilter;

public class InvertFilter extends FilterCurves {

    public InvertFilter(int id, int[] values) {
        super(id, values);
    }

    @Override
    public boolean fillTables(int[] red, int[] green, int[] blue) {
        ToneFilter.fillTone(red, green, blue, id);
        GradientFilter.adjustLuts(red, green, blue, id, values[0], values[1], values[2], values[3], values[4], values[5]);
        return true;
    }
}
