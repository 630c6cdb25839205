/*
 * Stand-in for the maker's GL preview library (com.ixlevia.gl): the gradient-map filter, the luma
 * through a 256-entry gradient table (0xRRGGBB entries).
 */
package com.ixlevia.gl.filters;

import com.ixlevia.cameraplus.algorithms.GradientFilter;

public class GradientCurveFilter extends FilterCurves {
    private final int[] table;

    public GradientCurveFilter(int id, int[] values, int[] table) {
        super(id, values);
        this.table = table;
    }

    @Override
    public boolean fillTables(int[] red, int[] green, int[] blue) {
        for (int i = 0; i < 256; i++) {
            red[i] = (table[i] >> 16) & 0xff;
            green[i] = (table[i] >> 8) & 0xff;
            blue[i] = table[i] & 0xff;
        }
        GradientFilter.adjustLuts(red, green, blue, id, values[0], values[1], values[2], values[3], values[4], values[5]);
        return true;
    }
}
