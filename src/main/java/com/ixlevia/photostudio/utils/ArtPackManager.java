/*
 * Keeps a newest-first list of favourite sticker ids in memory, loaded from settings when the
 * single instance is first requested and written back as one comma-joined string after each add or
 * remove. Each instance method is synchronized on that instance, and getInstance locks the class.
 * getCliparts looks each id up through StickerManager and skips ids it no longer knows.
 */
package com.ixlevia.photostudio.utils;

import android.text.TextUtils;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The user's favourite stickers, newest first, kept as a list of sticker ids under
 * FAVORITE_STICKER_IDS.
 */
public class ArtPackManager {

    private static final String KEY = "FAVORITE_STICKER_IDS";
    private static ArtPackManager instance;

    private final List<Integer> ids = new ArrayList<>();

    private ArtPackManager() {
        // An empty stored string splits into no ids, so a first run starts with no favourites.
        for (String id : TextUtils.split(AppContextProvider.getSettings().getString(KEY, ""), ",")) {
            ids.add(Integer.valueOf(id));
        }
    }

    public static synchronized ArtPackManager getInstance() {
        if (instance == null) {
            instance = new ArtPackManager();
        }
        return instance;
    }

    public synchronized boolean isEmpty() {
        return ids.isEmpty();
    }

    public synchronized void addFavorite(Clipart clipart) {
        // Boxing the id makes remove match by value, not by index. Removing first keeps each id
        // unique: adding 3 to [5, 9, 3] gives [3, 5, 9], not a duplicate.
        ids.remove(Integer.valueOf(clipart.getId()));
        ids.add(0, clipart.getId());
        save();
    }

    public synchronized void removeFavorite(Clipart clipart) {
        ids.remove(Integer.valueOf(clipart.getId()));
        save();
    }

    /** The favourites that are still known to the sticker manager. */
    public synchronized Vector<Clipart> getCliparts() {
        Vector<Clipart> result = new Vector<>();
        for (int id : ids) {
            Clipart clipart = StickerManager.getInstance().getClipart(id);
            if (clipart != null) {
                result.add(clipart);
            }
        }
        return result;
    }

    private void save() {
        // Saves, for example, "3,5,9"; an empty list saves an empty string.
        AppContextProvider.getSettings().putString(KEY, TextUtils.join(",", ids));
    }
}
