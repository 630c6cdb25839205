/*
 * Loads the shipped tags from resources once, when the class is initialised. Each tag name maps to
 * the int array of pack ids stored under "tag_<name>_packs", and a name lookup resolves the string
 * resource "tag_<name>". The map keeps resource order, so getFirstName and getNames follow the
 * order of R.array.tag_names. Because the instance is created eagerly, the context must exist when
 * the class is first touched.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FontRegistry {

    private static final FontRegistry instance = new FontRegistry();
    private Map<String, int[]> idsByName;
    private NameIndexSource source;

    private FontRegistry() {
        idsByName = new LinkedHashMap<>();
        // A placeholder until load replaces it at the end of the constructor.
        source = new EmptyNameIndex();
        load(AppContextProvider.getContext());
    }

    /**
     * The tags the app ships: R.array.tag_names, where tag t is shown as the string tag_t and
     * carried by the pack ids of the array tag_t_packs.
     */
    private void load(Context context) {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        for (String tag : res.getStringArray(R.array.tag_names)) {
            // A tag with no matching array resource gets identifier 0, and getIntArray then throws
            // Resources.NotFoundException, so the registry is never built.
            idsByName.put(tag, res.getIntArray(res.getIdentifier("tag_" + tag + "_packs", "array", packageName)));
        }
        source = new NameIndexSource() {
            @Override
            public int indexOfName(String name) {
                // Gives 0 when no string resource named "tag_<name>" exists.
                return res.getIdentifier("tag_" + name, "string", packageName);
            }

            @Override
            public List<String> getNames() {
                return new ArrayList<>(idsByName.keySet());
            }
        };
    }

    public static FontRegistry getInstance() {
        return instance;
    }

    public int getFontIndex(String fontName) {
        return source.indexOfName(fontName);
    }

    /**
     * Returns the empty string when no tags were loaded.
     */
    public String getFirstName() {
        Iterator<String> iter = idsByName.keySet().iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return "";
    }

    /**
     * Boxes the stored ints into a new list; an unknown name gives an empty list, never null.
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
