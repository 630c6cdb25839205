/*
 * Holds a fixed table of collage layouts and tracks the chosen one, plus a sub-index within it.
 * The constructor restores the choice from the stored photo-studio preference. selectTemplate
 * changes the choice and resets the sub-index to 0. Nothing here writes the index back to
 * preferences.
 */
package com.ixlevia.cameraplus.visual.components;

import android.graphics.Rect;

import com.ixlevia.cameraplus.core.CameraApplication;

import static java.util.Arrays.asList;

/**
 * Collage template model
 * 
 */
public class CollageTemplates {

    /**
     * Rects are in grid units, not pixels. Even entries use 3x4 cells and odd entries use 1x1
     * cells, laid out as single, side by side, stacked, 2x2 and a row of three. Where a second
     * list is given, it holds the same cells in another order. For example, the 2x2 3:4 entry
     * lists the right column top to bottom, then the left column.
     */
    public static final CollageTemplate[] TEMPLATES = {
            new CollageTemplate(asList(new Rect(0, 0, 3, 4))),
            new CollageTemplate(asList(new Rect(0, 0, 1, 1))),
            new CollageTemplate(asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4)),
                    asList(new Rect(3, 0, 6, 4), new Rect(0, 0, 3, 4))),
            new CollageTemplate(asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1)),
                    asList(new Rect(1, 0, 2, 1), new Rect(0, 0, 1, 1))),
            new CollageTemplate(asList(new Rect(0, 0, 3, 4), new Rect(0, 4, 3, 8))),
            new CollageTemplate(asList(new Rect(0, 0, 1, 1), new Rect(0, 1, 1, 2))),
            new CollageTemplate(asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4), new Rect(0, 4, 3, 8), new Rect(3, 4, 6, 8)),
                    asList(new Rect(3, 0, 6, 4), new Rect(3, 4, 6, 8), new Rect(0, 0, 3, 4), new Rect(0, 4, 3, 8))),
            new CollageTemplate(asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1), new Rect(0, 1, 1, 2), new Rect(1, 1, 2, 2)),
                    asList(new Rect(1, 0, 2, 1), new Rect(1, 1, 2, 2), new Rect(0, 0, 1, 1), new Rect(0, 1, 1, 2))),
            new CollageTemplate(asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4), new Rect(6, 0, 9, 4)),
                    asList(new Rect(6, 0, 9, 4), new Rect(3, 0, 6, 4), new Rect(0, 0, 3, 4))),
            new CollageTemplate(asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1), new Rect(2, 0, 3, 1)),
                    asList(new Rect(2, 0, 3, 1), new Rect(1, 0, 2, 1), new Rect(0, 0, 1, 1))),
    };

    private CollageTemplate currentTemplate;
    private int templateIndex;
    private int subIndex = 0;

    public CollageTemplates() {
        // The stored value must be a valid index into TEMPLATES (0 to 9, since there are 10
        // entries); any other value makes the array access below throw.
        final int collageTemplateIndex = CameraApplication.getInstance().getPhotoStudioPrefs().getInt("COLLAGE_TEMPLATE_INDEX");
        currentTemplate = TEMPLATES[collageTemplateIndex];
        templateIndex = collageTemplateIndex;
    }

    public static CollageTemplate getTemplate(int index) {
        return TEMPLATES[index];
    }

    public void selectTemplate(int index) {
        currentTemplate = TEMPLATES[index];
        templateIndex = index;
        // Resetting keeps a sub-index from the old template from carrying over. For example, 3 in
        // a four-cell template would exceed a one-cell one.
        subIndex = 0;
    }

    public int getSubIndex() {
        return subIndex;
    }

    /**
     * Stored unchecked; keeping it in range for the current template is up to the caller.
     */
    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public int getTemplateIndex() {
        return templateIndex;
    }

    public CollageTemplate getCurrentTemplate() {
        return currentTemplate;
    }

}
