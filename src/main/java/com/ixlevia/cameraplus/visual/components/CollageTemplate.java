package com.ixlevia.cameraplus.visual.components;

import android.graphics.Rect;

import java.util.List;

/**
 * One collage layout: its cells in grid units, one photo each, and the same cells in the order
 * used for mirrored shots.
 */
public class CollageTemplate {
    private final List<Rect> cells;
    private final List<Rect> mirroredCells;

    public CollageTemplate(List<Rect> cells) {
        this(cells, cells);
    }

    public CollageTemplate(List<Rect> cells, List<Rect> mirroredCells) {
        this.cells = cells;
        this.mirroredCells = mirroredCells;
    }

    public int getPhotoCount() {
        return cells.size();
    }

    public List<Rect> getCells() {
        return cells;
    }

    public List<Rect> getMirroredCells() {
        return mirroredCells;
    }
}
