package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextPath;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Registry of the text paths: raw SVG resources text_path_00, text_path_01, ... found in the app,
 * with ids 0, 1, ... in that order.
 */
public class ShaderUtils {
    private static ShaderUtils instance;

    private final Map<Integer, TextPath> paths = new LinkedHashMap<>();

    private ShaderUtils() {
        for (int id = 0; ; id++) {
            String name = String.format(Locale.US, "text_path_%1$02d", id);
            int resId = AppContextProvider.getResourceId(name, "raw");
            if (resId == 0) {
                break;
            }
            Uri uri = Uri.parse("android.resource://" + AppContextProvider.getContext().getPackageName() + "/raw/" + name);
            paths.put(id, new TextPath(id, resId, uri));
        }
    }

    public static ShaderUtils getInstance() {
        if (instance == null) {
            instance = new ShaderUtils();
        }
        return instance;
    }

    /** Null for an unknown id, such as -1 (no path). */
    public TextPath getTextPath(int id) {
        return paths.get(id);
    }

    /** The picker entries, by id. */
    public Vector<Miniature> getMiniatures() {
        Vector<Miniature> result = new Vector<>();
        for (TextPath path : paths.values()) {
            result.add(path.toMiniature());
        }
        return result;
    }
}
