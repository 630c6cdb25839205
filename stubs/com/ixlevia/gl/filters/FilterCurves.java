/*
 * Stand-in for the maker's GL preview library (com.ixlevia.gl): a filter's render parameters.
 * There is no GL here; the curves are the same 256-entry tables the CPU filters build, which
 * GlProcessorManager applies on the CPU.
 */
package com.ixlevia.gl.filters;

public abstract class FilterCurves {
    protected final int id;
    protected final int[] values;

    protected FilterCurves(int id, int[] values) {
        this.id = id;
        this.values = values != null ? values : new int[6];
    }

    /**
     * Fills the three tables; returns true when a pixel's luma picks the entries, false when each
     * channel picks its own.
     */
    public abstract boolean fillTables(int[] red, int[] green, int[] blue);
}
