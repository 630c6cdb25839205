package com.ixlevia.cameraplus.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SizeCalculator {

    private static final double TOLERANCE = 0.05;

    /**
     * Keeps, in their order, the sizes whose aspect ratio is that of the preview (either way
     * round). When none match, all sizes are kept.
     */
    public static List<Pair<Integer, Integer>> filterSizes(List<Pair<Integer, Integer>> sizes, int previewWidth, int previewHeight) {
        if (previewWidth <= 0 || previewHeight <= 0) {
            return new ArrayList<>(sizes);
        }
        double ratio = (double) Math.max(previewWidth, previewHeight) / Math.min(previewWidth, previewHeight);
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        for (Pair<Integer, Integer> size : sizes) {
            double r = (double) Math.max(size.first, size.second) / Math.min(size.first, size.second);
            if (Math.abs(r - ratio) <= TOLERANCE) {
                result.add(size);
            }
        }
        return result.isEmpty() ? new ArrayList<>(sizes) : result;
    }
}
