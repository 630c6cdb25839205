package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.util.Pair;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.StickerSource;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's built-in stickers: the raw SVG resources sticker_1, sticker_2, ... numbered without
 * gaps. Sticker i has id i - 1, its raw resource as resource id, and belongs to no pack (pack id
 * 0). The per-sticker flags are asked with sticker ids.
 */
public class StickerSourceProvider implements StickerSource {

    private List<Clipart> cliparts;
    private List<Integer> coloredIds;

    private synchronized List<Clipart> builtIn() {
        if (cliparts == null) {
            cliparts = new ArrayList<>();
            Context context = AppContextProvider.getContext();
            for (int i = 1; ; i++) {
                int resId = context.getResources().getIdentifier("sticker_" + i, "raw", context.getPackageName());
                if (resId == 0) {
                    break;
                }
                cliparts.add(new Clipart(i - 1, resId, "", i - 1));
            }
        }
        return cliparts;
    }

    /**
     * Whether the pack's stickers come in languages, one file per language named by it (such as
     * hello_en.svg): the chooser then shows a pack's stickers for one language and a language row.
     */
    @Override
    public boolean isPackLoaded(int packId) {
        return !StickerManager.getInstance().getPackClipartsByFileName(packId, "en").isEmpty();
    }

    @Override
    public boolean isPackInDownload(int packId) {
        return false;
    }

    /**
     * Whether the sticker keeps the colours of its layers: the built-in stickers listed in
     * R.array.colored_stickers, and the user's own pictures.
     */
    @Override
    public synchronized boolean isPackPurchased(int stickerId) {
        if (coloredIds == null) {
            coloredIds = new ArrayList<>();
            for (int id : AppContextProvider.getContext().getResources().getIntArray(R.array.colored_stickers)) {
                coloredIds.add(id);
            }
        }
        return coloredIds.contains(stickerId) || StickerManager.isCustomDecorId(stickerId);
    }

    @Override
    public boolean isPackPurchasedBy(int packId) {
        return false;
    }

    /** Their layers of the designated colour take the chosen colour. */
    @Override
    public boolean isPackFreeOfCharge(int packId) {
        return true;
    }

    @Override
    public List<Integer> getPackIds() {
        List<Integer> ids = new ArrayList<>();
        for (Clipart clipart : builtIn()) {
            ids.add(clipart.getId());
        }
        return ids;
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<>(builtIn());
    }

    /**
     * Each sticker pack's first sticker id and sticker count, from the pack store; a pack without
     * stickers has an empty range (StickerManager needs one for every installed pack).
     */
    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackPositions() {
        Map<Integer, Pair<Integer, Integer>> positions = new HashMap<>();
        BasePackagesStore store = AppContextProvider.getPackageStore();
        for (int id : store.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
            int[] ids = store.getContentIds(id);
            positions.put(id, Pair.create(ids.length > 0 ? ids[0] : 0, ids.length));
        }
        return positions;
    }

    @Override
    public int getClipartTotal() {
        return builtIn().size();
    }
}
