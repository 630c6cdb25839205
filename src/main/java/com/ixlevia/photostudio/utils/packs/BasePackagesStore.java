package com.ixlevia.photostudio.utils.packs;

import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.photostudio.data.Pack;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The content packs an app offers, keyed by pack id (the pack's version), with their install and
 * lock state. Apps fill it in loadPacks and answer the content queries.
 */
public abstract class BasePackagesStore<P extends Pack, D> {

    public enum ContentType {
        STICKERS, FONTS, TEXTURES, TEXTURES_SMALL, BACKGROUNDS
    }

    protected final Hashtable<Integer, P> packs = new Hashtable<>();
    protected final List<String> packNames = new ArrayList<>();

    /** Called once the app has configured the library. */
    public void load() {
        packs.clear();
        packNames.clear();
        initPackNames();
        loadPacks();
    }

    protected void loadPacks() {
    }

    protected abstract void initPackNames();

    public abstract P getPack(int id);

    public abstract Vector<P> getSortedPacksByIds(int[] ids, Comparator<P> comparator);

    public abstract Vector<Integer> filterPackIds(int[] ids, boolean cachedOnly);

    public abstract Vector<P> getPacksByIds(List<Integer> ids);

    public abstract P createPack(int version, String name, String category);

    public abstract void savePack(P pack);

    public abstract int[] getPackIds(ContentType type);

    public abstract String[] getPackFiles(int packId);

    public abstract String getPackTitle(int version);

    public abstract String getPackPath(int packId);

    public abstract String[] getResourceNames(Resources resources);

    public abstract int getPackCount(ContentType type);

    public abstract int[] getAllPackIds();

    public abstract int[] getContentIds(int packId);

    public abstract void refresh();

    public abstract Uri getPackUri(int packId);

    public abstract List<P> getAvailablePacks(ContentType type);

    public abstract List<P> getSortedPacks(ContentType type, Comparator<P> comparator);

    protected abstract void addPack(int version, String name, String category, boolean isPurchased, boolean isNew);

    protected abstract void addNamedPack(int version, String name, boolean isPurchased);

    public abstract boolean isLoaded();

    public abstract List<P> getPurchasedPacks(ContentType type);

    public abstract boolean isOfType(int packId, ContentType type);

    public abstract boolean isPackInstalled(int version);

    public abstract boolean hasPacks(ContentType type);

    // Queries answered from the packs above.

    /** The pack sold under the SKU, or null. */
    public P findPackBySku(String sku) {
        for (P pack : packs.values()) {
            if (sku != null && sku.equals(pack.getSku())) {
                return pack;
            }
        }
        return null;
    }

    public String getPackName(int packId) {
        return getPackTitle(packId);
    }

    public boolean isInstalled(int packId) {
        P pack = getPack(packId);
        return pack != null && pack.isInstalled();
    }

    public boolean isInstalled(int packId, ContentType type) {
        return isOfType(packId, type) && isInstalled(packId);
    }

    public boolean isPackAvailable(int packId) {
        return isInstalled(packId);
    }

    /** Installed packs that are being removed, or were, no longer count. */
    public boolean isRemoved(int packId) {
        P pack = getPack(packId);
        return pack == null || !pack.isInstalled() || pack.isFree();
    }

    public boolean isLocked(int packId) {
        P pack = getPack(packId);
        return pack != null && pack.isLocked();
    }

    /** A pack that still has to be bought. */
    public boolean isPro(int packId) {
        return isLocked(packId);
    }

    /** Ads show until the pack (the subscription 7777 for the whole app) is bought. */
    public boolean isAdEnabled(int packId) {
        P pack = getPack(packId);
        return pack == null || pack.isLocked();
    }

    public boolean isPackOfType(int packId, ContentType type) {
        return isOfType(packId, type);
    }

    public boolean isContentType(int packId, ContentType type) {
        return isOfType(packId, type);
    }

    public boolean hasContentType(int packId, ContentType type) {
        return isOfType(packId, type);
    }

    public int[] getPackIdsByType(ContentType type) {
        return getPackIds(type);
    }

    public List<P> getPacks(int[] ids) {
        List<P> result = new ArrayList<>();
        for (int id : ids) {
            P pack = getPack(id);
            if (pack != null) {
                result.add(pack);
            }
        }
        return result;
    }

    public List<P> getPacksByContentType(ContentType type) {
        return getPacks(getPackIds(type));
    }

    /** The first pack of the type that is not installed yet, or -1. */
    public int findPackToSuggest(ContentType type) {
        for (int id : getPackIds(type)) {
            if (!isInstalled(id)) {
                return id;
            }
        }
        return -1;
    }

    /** The preview image of a pack: the file preview.png in the pack's folder. */
    public String getPreviewPath(int packId) {
        String path = getPackPath(packId);
        return path == null ? null : new File(path, "preview.png").getAbsolutePath();
    }

    public Uri getPackPreview(int packId) {
        String path = getPreviewPath(packId);
        return path == null ? null : Uri.fromFile(new File(path));
    }

    /** The drawable shown while a pack's banner loads. */
    public int getPlaceholderId(int type) {
        return android.R.drawable.ic_menu_gallery;
    }
}
