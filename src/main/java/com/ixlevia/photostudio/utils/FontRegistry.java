package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FontRegistry {

    private static final FontRegistry instance = new FontRegistry();
    /**
     * LinkedHashMap keeps insertion order, which getFirstName relies on.
     */
    private Map<String, int[]> idsByName;
    private NameIndexSource source;

    private FontRegistry() {
        idsByName = new LinkedHashMap<>();
        source = new EmptyNameIndex();
    }

    public static FontRegistry getInstance() {
        return instance;
    }

    public int getFontIndex(String fontName) {
        return source.indexOfName(fontName);
    }

    /**
     * Returns the first name inserted, or "" when the map is empty.
     */
    public String getFirstName() {
        Iterator<String> iter = idsByName.keySet().iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return "";
    }

    /**
     * Returns a new list each time; it is empty for an unknown name.
     */
    public List<Integer> getIdsForName(String fontName) {
        int[] ids = idsByName.get(fontName);
        List<Integer> res = new ArrayList<>();
        if (ids != null) {
            for (int id : ids) {
                res.add(id);
            }
        }
        return res;
    }

    public List<String> getNames() {
        return source.getNames();
    }

}
