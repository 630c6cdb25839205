package com.ixlevia.photostudio.utils;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * All fonts the text tools offer: the default font (id 10), the fonts of the app's provider, the
 * font files the user added (kept under USER_FONT_PATHS) and the fonts of the installed font packs.
 */
public class FontLibrary {

    public static final int DEFAULT_FONT_ID = 10;
    private static final int FIRST_USER_FONT_ID = 20000;
    private static final String USER_FONT_PATHS = "USER_FONT_PATHS";

    private static FontLibrary instance;

    private final Vector<CustomFont> fonts = new Vector<>();
    private final List<CustomFont> userFonts = new ArrayList<>();
    private final List<String> userFontPaths = new ArrayList<>();

    private FontLibrary() {
        fonts.add(new CustomFont(Typeface.DEFAULT, DEFAULT_FONT_ID, 0));
        String paths = AppContextProvider.getSettings().getString(USER_FONT_PATHS, "");
        for (String path : TextUtils.split(paths, "\n")) {
            if (new File(path).exists()) {
                addUserFont(path);
            } else {
                userFontPaths.add(path);
            }
        }
        loadPackFonts();
    }

    /**
     * Registers the fonts of the installed font packs: one id for each of a pack's files in order,
     * from its first content id, each file in the pack's folder. The fonts of packs no longer
     * installed go.
     */
    public synchronized void loadPackFonts() {
        for (Iterator<CustomFont> it = fonts.iterator(); it.hasNext(); ) {
            if (it.next().getPackId() != 0) {
                it.remove();
            }
        }
        BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
        for (int packId : packagesStore.getPackIdsByType(BasePackagesStore.ContentType.FONTS)) {
            int[] ids = packagesStore.getContentIds(packId);
            String[] files = packagesStore.getPackFiles(packId);
            for (int i = 0; packagesStore.isPackInstalled(packId) && i < ids.length; i++) {
                fonts.add(new CustomFont(new File(packagesStore.getPackPath(packId), files[i]).getPath(), ids[i], packId, false));
            }
        }
    }

    public static synchronized FontLibrary getInstance() {
        if (instance == null) {
            instance = new FontLibrary();
        }
        return instance;
    }

    public synchronized void setProvider(CustomFontProvider provider) {
        for (CustomFont font : provider.getCustomFonts()) {
            if (!contains(font.getId())) {
                fonts.add(font);
            }
        }
    }

    /** Adds a .ttf or .otf file; it is offered again after a restart. */
    public synchronized CustomFont addFont(String path) {
        CustomFont font = addUserFont(path);
        AppContextProvider.getSettings().putString(USER_FONT_PATHS, TextUtils.join("\n", userFontPaths));
        return font;
    }

    private CustomFont addUserFont(String path) {
        CustomFont font = new CustomFont(path, FIRST_USER_FONT_ID + userFontPaths.size(), 0, false);
        userFontPaths.add(path);
        userFonts.add(font);
        fonts.add(font);
        return font;
    }

    /** Null when no font has that id. */
    public synchronized CustomFont getFont(int fontId) {
        for (CustomFont font : fonts) {
            if (font.getId() == fontId) {
                return font;
            }
        }
        return null;
    }

    public boolean contains(int fontId) {
        return getFont(fontId) != null;
    }

    public boolean hasFont(int fontId) {
        return contains(fontId);
    }

    public boolean isFontAvailable(int fontId) {
        return contains(fontId);
    }

    public synchronized Vector<CustomFont> getFonts() {
        return new Vector<>(fonts);
    }

    public synchronized Vector<CustomFont> getFonts(int packId) {
        Vector<CustomFont> result = new Vector<>();
        for (CustomFont font : fonts) {
            if (font.getPackId() == packId) {
                result.add(font);
            }
        }
        return result;
    }

    public Vector<CustomFont> getPackFonts(int packId) {
        return getFonts(packId);
    }

    /** The fonts the user added from files. */
    public synchronized Vector<CustomFont> getCustomFonts() {
        return new Vector<>(userFonts);
    }

    public synchronized Vector<CustomFont> getFavoriteFonts() {
        Vector<CustomFont> result = new Vector<>();
        for (CustomFont font : fonts) {
            if (font.isFavorite()) {
                result.add(font);
            }
        }
        return result;
    }
}
