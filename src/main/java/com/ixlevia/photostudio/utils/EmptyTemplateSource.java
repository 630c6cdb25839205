package com.ixlevia.photostudio.utils;

import java.util.Collections;
import java.util.List;

/**
 * The magic-template source when no template packs are offered: only the built-in templates are
 * used.
 */
public class EmptyTemplateSource implements MagicTemplateSource {
    @Override
    public List<TextEditorMagicTemplate> getTemplates(int packId) {
        return Collections.emptyList();
    }

    @Override
    public List<Integer> getPackIds() {
        return Collections.emptyList();
    }
}
