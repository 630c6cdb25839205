/*
 * Holds the text editor's template entries keyed by id and returns one by id or all of them sorted
 * by id. The instance is made on the first getInstance call. Its constructor fills the table
 * through init with twelve entries, ids 0 to 11, each built with 0 as the second argument.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextEditorTemplate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TextEditorTemplateManager {
    private static TextEditorTemplateManager instance;
    /**
     * Keyed by template id; a Hashtable keeps no order, which is why getSortedTemplates sorts a
     * copy.
     */
    private Hashtable<Integer, TextEditorTemplate> templates;

    public static TextEditorTemplateManager getInstance() {
        if (instance == null) {
            instance = new TextEditorTemplateManager();
        }
        return instance;
    }

    private void createDefaultTemplates() {
        addTemplate(new TextEditorTemplate(0, 0));
        addTemplate(new TextEditorTemplate(1, 0));
        addTemplate(new TextEditorTemplate(2, 0));
        addTemplate(new TextEditorTemplate(3, 0));
        addTemplate(new TextEditorTemplate(4, 0));
        addTemplate(new TextEditorTemplate(5, 0));
        addTemplate(new TextEditorTemplate(6, 0));
        addTemplate(new TextEditorTemplate(7, 0));
        addTemplate(new TextEditorTemplate(8, 0));
        addTemplate(new TextEditorTemplate(9, 0));
        addTemplate(new TextEditorTemplate(10, 0));
        addTemplate(new TextEditorTemplate(11, 0));
    }

    private TextEditorTemplateManager() {
        templates = new Hashtable<>();
        init();
    }

    public TextEditorTemplate getTemplate(int id) {
        return templates.get(id);
    }

    /**
     * A second template with the same id replaces the first one.
     */
    protected void addTemplate(TextEditorTemplate template) {
        templates.put(template.getId(), template);
    }

    /**
     * Gets the template list.
     *
     * @return Vector of templates sorted by id
     */
    public Vector<Miniature> getSortedTemplates() {
        // Differences of ids give ascending order; each call builds and returns a new Vector, so
        // callers may change it freely.
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            @Override
            public int compare(Miniature m1, Miniature m2) {
                return m1.getId() - m2.getId();
            }
        };

        Vector<Miniature> source = new Vector<>();
        Enumeration<TextEditorTemplate> e = templates.elements();
        while (e.hasMoreElements()) {
            source.addElement(e.nextElement());
        }
        Collections.sort(source, comparator);

        return source;
    }

    /**
     * Runs inside the constructor, after the table has been created.
     */
    protected void init() {
        createDefaultTemplates();
    }

}
