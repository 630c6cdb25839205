package com.ixlevia.photostudio.utils;

import java.util.List;

/**
 * Интерфейс источника шаблонов надписей, генерируемых Волшебной палочкой
 *
 */
public interface MagicTemplateSource {
    /**
     * Возвращает коллекцию шаблонов текстовых надписей, принадлежащих паку
     *
     * @param packId идентификатор пака текстовых шаблонов
     * @return коллекция шаблонов
     */
    List<TextEditorMagicTemplate> getTemplates(int packId);

    /**
     * Возвращает список идентификаторов паков
     *
     * @return список идентификаторов паков
     */
    List<Integer> getPackIds();
}
