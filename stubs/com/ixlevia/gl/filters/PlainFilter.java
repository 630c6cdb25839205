/*
 * Stand-in for the maker's GL preview library (com.ixlevia.gl): the colour-curve filter, one
 * table per channel, as the filter id and values give them.
 */
package com.ixlevia.gl.filters;

import com.ixlevia.cameraplus.algorithms.GradientFilter;

public class PlainFilter extends FilterCurves {

    public PlainFilter(int id, int[] values) {
        super(id, values);
    }

    @Override
    public boolean fillTables(int[] red, int[] green, int[] blue) {
        GradientFilter.adjustLuts(red, green, blue, id, values[0], values[1], values[2], values[3], values[4], values[5]);
        return false;
    }
}
