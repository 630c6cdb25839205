/*
 * Answers every pack query with false and every collection query with an empty result, so callers
 * see no packs, no stickers and a total of 0.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker source used until the app sets its own: it has no packs and no stickers.
 */
public class EmptyPackageSource implements StickerSource {

    @Override
    public boolean isPackLoaded(int packId) {
        return false;
    }

    @Override
    public boolean isPackInDownload(int packId) {
        return false;
    }

    @Override
    public boolean isPackPurchased(int packId) {
        return false;
    }

    @Override
    public boolean isPackPurchasedBy(int packId) {
        return false;
    }

    @Override
    public boolean isPackFreeOfCharge(int packId) {
        return false;
    }

    /**
     * A new list is made on each call, so a caller that adds to it alters no shared state.
     */
    @Override
    public List<Integer> getPackIds() {
        return new ArrayList<>();
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<>();
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackPositions() {
        // Also new on each call; it is empty, so no pack has a position.
        return new HashMap<>();
    }

    @Override
    public int getClipartTotal() {
        return 0;
    }
}
