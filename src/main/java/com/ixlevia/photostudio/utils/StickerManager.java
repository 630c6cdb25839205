/*
 * Keeps a table of every sticker by id. It holds the source's built-in stickers, numbered id
 * ranges for each installed sticker pack, and the user's own stickers saved as PNG files with ids
 * from 110000. setStickerSource and reload rebuild the table on a background thread, and lookups
 * by id, by pack range or by file name then read from it. A pack's stickers take ids from its
 * start to its start plus count, and the first part of each range is free unless the user is
 * premium.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Bitmap;
import android.util.Pair;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.packs.PackData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Clipart collection.
 */
public class StickerManager {
    private static final StickerManager instance = new StickerManager();
    private int nextCustomId = 110000;
    /**
     * Shared by the loader thread and callers; Hashtable locks each single call, but not the
     * clear-then-fill sequence of a reload.
     */
    private Hashtable<Integer, Clipart> clipartsById;
    /**
     * Null until the first load has run.
     */
    private Vector<Clipart> customCliparts;
    /**
     * Maps a pack id to its id range and file names; only packs for which the source gives a
     * position get an entry.
     */
    private Hashtable<Integer, PackInfo> packInfos;
    private Comparator<Clipart> clipartComparator;

    private StickerSource stickerSource;

    private StickerManager() {
        clipartsById = new Hashtable<>();
        packInfos = new Hashtable<>();
        stickerSource = new EmptyPackageSource();
    }


    /**
     * Scans ids in the half-open range [start, end) and keeps stickers whose path ends in
     * "<fileName>.svg" or "<fileName>.png". Example: "cat" matches "/pack/cat.png" and also
     * "/pack/blackcat.svg", since only the ending is compared.
     */
    private Vector<Clipart> findClipartsByFileName(int[] clipartRange, String fileName) {
        String svgName = fileName + ".svg";
        String pngName = fileName + ".png";

        Vector<Clipart> res = new Vector<>();
        for (int pos = clipartRange[0]; pos < clipartRange[1]; pos++) {
            if (clipartsById.containsKey(pos)) {
                Clipart p = clipartsById.get(pos);
                String path = p.getPath();
                if (path != null && (path.endsWith(svgName) || path.endsWith(pngName))) {
                    res.add(p);
                }
            }
        }

        return res;
    }

    /**
     * Every pack passed here needs a PackInfo, or this fails with AssertionError. With loadNames
     * true and no cached names, the names are read from the pack's descriptor and cached in the
     * PackInfo.
     */
    private void addPackCliparts(int packId, boolean loadNames) {
        PackInfo info = packInfos.get(packId);
        if (info == null) {
            throw new AssertionError("Please add stickers adding handler for packId: " + packId);
        }
        String path = info.name;
        String[] names = info.suffixes;

        if (loadNames && names == null) {
            names = ((PackData) AppContextProvider.getPackageStore().getPack(packId).getDescriptor()).names;
            info.suffixes = names;
        }

        // The free share is 10 percent rounded, at least 5, or every sticker for premium users,
        // and it is then shifted to an id bound. Example: ids 1000 to 1119 hold 120 stickers, 12
        // are free, so ids 1000 to 1011 get pack id 0 and the rest get the pack's id. 30 stickers
        // round to 3, which is raised to 5, and a pack with fewer than 5 stickers is entirely
        // free.
        int totalCount = info.endId - info.startId;
        int freeCount = Math.round(0.1f * totalCount);
        freeCount = freeCount < 5 ? 5 : freeCount;
        freeCount = AppContextProvider.isPremium() ? totalCount : freeCount;
        freeCount += info.startId;

        // Without names the stickers get a null path and only an id and a pack.
        if (names == null) {
            for (int i = info.startId; i < info.endId; i++) {
                Clipart p = new Clipart(i, null, "", i < freeCount ? 0 : packId, 0);
                putClipart(p);
            }

        } else {
            // j counts from 0 alongside i, so names must hold at least endId minus startId
            // entries; each path is the pack folder followed by a name.
            for (int i = info.startId, j = 0; i < info.endId; i++, j++) {
                Clipart p = new Clipart(i, path + names[j], "", i < freeCount ? 0 : packId, 0);
                putClipart(p);
            }
        }
    }

    private void putClipart(Clipart clipart) {
        clipartsById.put(clipart.getId(), clipart);
    }

    public static boolean isPackDownloading(int packId) {
        return getInstance().stickerSource.isPackInDownload(packId);
    }

    /**
     * The favourites tab comes first only when ArtPackManager is not empty, so the index of every
     * later tab depends on it. Installed sticker packs follow in the store's order.
     */
    public static String[] getStickerTabNames(Resources res) {
        List<String> tabs = new ArrayList<>();
        if (!ArtPackManager.getInstance().isEmpty()) {
            tabs.add("★ " + res.getString(R.string.favorites));
        }
        tabs.add(res.getString(R.string.default_tab_text));
        BasePackagesStore packagesStore = AppContextProvider.getPackageStore();
        for (int id : packagesStore.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
            Pack pack = packagesStore.getPack(id);
            if (pack.isInstalled()) {
                tabs.add(packagesStore.getPackName(id));
            }
        }

        String[] array = new String[tabs.size()];
        tabs.toArray(array);
        return array;
    }

    /**
     * Gets the number of clipart packs.
     *
     * @return number of packs
     */
    public static int getPackCount() {
        // Counts only the packs that got a range on the last load.
        return instance.packInfos.size();
    }

    /**
     * The scan runs upward, so the result is in id order; missing ids are skipped.
     */
    private Vector<Clipart> getClipartsInRange(int[] clipartRange) {
        Vector<Clipart> res = new Vector<>();
        for (int pos = clipartRange[0]; pos < clipartRange[1]; pos++) {
            if (clipartsById.containsKey(pos)) {
                res.add(clipartsById.get(pos));
            }
        }

        return res;
    }

    public static boolean isPackFree(int packId) {
        return getInstance().stickerSource.isPackFreeOfCharge(packId);
    }

    /**
     * The 100 ids, 110000 to 110099, that addCustomClipart can assign.
     */
    public static boolean isCustomDecorId(int decorId) {
        return decorId >= 110000 && decorId <= 110099;
    }

    public static boolean isPackUpdateAvailable(int packId) {
        return getInstance().stickerSource.isPackPurchasedBy(packId);
    }

    public static boolean isPackPurchased(int packId) {
        return getInstance().stickerSource.isPackPurchased(packId);
    }

    /**
     * Built-in stickers are the source's raw-resource cliparts.
     */
    public static boolean isBuiltIn(int id) {
        Clipart clipart = getInstance().getClipart(id);
        // An id with no sticker counts as not built-in.
        return clipart != null && clipart.getResourceId() != 0;
    }

    /**
     * The full sticker menu has the colour item. Stickers that keep their own colours and have no
     * colour to replace (isPackPurchased without isPackFree) get the menu without it.
     */
    public static boolean hasDefaultMenu(int id) {
        return !isPackPurchased(id) || isPackFree(id);
    }

    public static boolean isPackAvailable(int packId) {
        return getInstance().stickerSource.isPackLoaded(packId);
    }

    public static StickerManager getInstance() {
        return instance;
    }

    /**
     * Reads the path stored under each numeric key and keeps only those whose file still exists;
     * stale keys are skipped, not removed. Custom stickers all carry pack id 110000. Any exception
     * ends the scan quietly and keeps what was already found.
     */
    private void loadCustomDecor() {
        customCliparts = new Vector<>();
        try {
            SharedPreferences sPref = AppContextProvider.getContext().getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);
            for (int i = 110000; i <= 110100; i++) {
                String path = sPref.getString(String.valueOf(i), null);
                if (path == null) {
                    continue;
                }

                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                Clipart p = new Clipart(i, path, "", 110000, 0);
                customCliparts.add(p);
                nextCustomId++;
                clipartsById.put(p.getId(), p);

            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores a picture as the user's next own sticker: a PNG in the data folder, its path under the
     * first key of CUSTOM_DECOR_PATH (110000..110099) with no file. Null when all keys are taken.
     */
    public synchronized Clipart addCustomClipart(Bitmap picture) throws IOException {
        // The PNG is written before the preference is saved, so an IOException while writing
        // leaves the key free for a later try.
        Context context = AppContextProvider.getContext();
        SharedPreferences sPref = context.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);
        for (int id = 110000; id <= 110099; id++) {
            String path = sPref.getString(String.valueOf(id), null);
            if (path != null && new File(path).exists()) {
                continue;
            }
            File file = new File(FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(context), "my_stickers"), id + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // apply saves the preference in the background, while the in-memory table is updated
            // at once.
            sPref.edit().putString(String.valueOf(id), file.getAbsolutePath()).apply();
            Clipart clipart = new Clipart(id, file.getAbsolutePath(), "", 110000, 0);
            // Before the first load customCliparts is null. The sticker then goes only into the id
            // table, and the next load picks it up from preferences.
            if (customCliparts != null) {
                customCliparts.add(clipart);
            }
            putClipart(clipart);
            return clipart;
        }
        return null;
    }

    /**
     * Steps run in this order: clear, read custom stickers, build ranges, add the source's
     * stickers, then add installed pack stickers, which replace any source sticker with the same
     * id. Custom stickers are read again last so they win over both. Until done is posted to the
     * main looper, readers on other threads may see the table partly filled.
     */
    private void loadStickerPacksAsync(final Runnable done) {
        new Thread() {
            @Override
            public void run() {
                clipartsById.clear();
                packInfos.clear();
                loadCustomDecor();

                // загружаем данные о стикерах
                Map<Integer, Pair<Integer, Integer>> positions = stickerSource.getPackPositions();
                BasePackagesStore packagesStore = AppContextProvider.getPackageStore();
                for (int id : packagesStore.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
                    Pack pack = packagesStore.getPack(id);
                    Pair<Integer, Integer> p = positions.get(id);
                    if (p != null) {
                        // Pair.first is the start id and Pair.second the count, so a pack at 1000
                        // with 120 stickers covers 1000 to 1119. The path is wrapped in slashes so
                        // that names can be appended directly.
                        packInfos.put(id, new PackInfo("/" + pack.getPath() + "/", ((PackData) pack.getDescriptor()).names, p.first, p.first + p.second));
                    }
                }

                // загружаем стикеры из источника
                List<Clipart> resourceCliparts = stickerSource.getCliparts();
                for (Clipart clipart : resourceCliparts) {
                    putClipart(clipart);
                }

                // добавляем стикеры установленных паков
                for (int id : packagesStore.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
                    Pack pack = packagesStore.getPack(id);
                    if (pack.isInstalled()) {
                        addPackCliparts(id, false);
                    }
                }

                loadCustomDecor();
                if (done != null) {
                    new Handler(Looper.getMainLooper()).post(done);
                }
            }
        }.start();
    }

    /**
     * Loads the stickers again, after sticker packs were installed or removed; done then runs on
     * the main thread.
     */
    public void reload(Runnable done) {
        // Each call starts a new loader thread.
        loadStickerPacksAsync(done);
    }

    public Vector<Clipart> getCustomClipart() {
        return customCliparts;
    }

    public Vector<Clipart> getPackClipartsByFileName(int packId, String fileName) {
        PackInfo info = packInfos.get(packId);

        // An unknown pack gives an empty vector rather than null.
        return info == null ? new Vector<Clipart>() : findClipartsByFileName(new int[]{info.startId, info.endId}, fileName);
    }

    public Vector<Clipart> getSortedClipartsInRange(int[] clipartRange) {
        Vector<Clipart> allCliparts = getClipartsInRange(clipartRange);

        // Without a comparator, the id order from getClipartsInRange is kept.
        if (clipartComparator != null) {
            Collections.sort(allCliparts, clipartComparator);
        }

        return allCliparts;
    }

    public void setStickerSource(StickerSource stickerSource) {
        this.stickerSource = stickerSource;
        loadStickerPacksAsync(null);
    }

    public Clipart getClipart(int id) {
        return clipartsById.get(id);
    }

    /**
     * Gets the clipart count.
     *
     * @return the clipart count
     */
    int getClipartCount() {
        return stickerSource.getClipartTotal();
    }

    /**
     * Gets the clipart list.
     *
     * @return Sorted vector of cliparts
     */
    public Vector<Clipart> getAllClipartsSorted() {
        // Hashtable enumeration has no order, so the copy is sorted by id.
        Comparator<Clipart> comparator = new Comparator<Clipart>() {
            @Override
            public int compare(Clipart clipart1, Clipart clipart2) {
                return clipart1.getId() - clipart2.getId();
            }
        };

        Vector<Clipart> source = new Vector<>();
        Enumeration<Clipart> e = clipartsById.elements();
        while (e.hasMoreElements()) {
            source.addElement(e.nextElement());
        }
        Collections.sort(source, comparator);

        return source;
    }

    /**
     * Pack id where the specified picture is located
     *
     * @param id picture identifier
     * @return pack id, or 0 if none is found
     */
    public int getPackIdForClipart(int id) {
        // Returns the first range found that holds the id. Hashtable order is unspecified, so
        // ranges must not overlap for the answer to be fixed. Custom stickers, and source stickers
        // outside every range, give 0.
        int pid;
        for (Integer key : packInfos.keySet()) {
            PackInfo info = packInfos.get(key);
            if (id >= info.startId && id < info.endId) {
                pid = key;
                return pid;
            }
        }

        return 0;
    }

    public StickerSource getStickerSource() {
        return stickerSource;
    }

    public Vector<Clipart> getAllCliparts() {
        // Covers ids from 0 up to, but not including, the source's total; custom stickers at
        // 110000 and above are left out unless the total reaches them.
        return getSortedClipartsInRange(new int[]{0, stickerSource.getClipartTotal()});
    }

    /**
     * Looks up the sticker for each id the source lists and keeps each distinct pack id once, in
     * the order first met.
     */
    public List<Integer> getClipartCategories() {
        List<Integer> categories = new ArrayList<>();
        for (int i : stickerSource.getPackIds()) {
            int packId = getClipart(i).getPackId();
            if (!categories.contains(packId)) {
                categories.add(packId);
            }
        }
        return categories;
    }

    /**
     * Gets the clipart list for the specified pack id.
     *
     * @param packId pack id
     * @return Vector of cliparts
     */
    public Vector<Clipart> getPackCliparts(int packId) {
        PackInfo info = packInfos.get(packId);

        return info == null ? new Vector<Clipart>() : getClipartsInRange(new int[]{info.startId, info.endId});
    }

    /**
     * Holds one sticker pack's folder path, its file names and its half-open id range.
     */
    private static class PackInfo {
        private String name;
        private String[] suffixes;
        private int startId;
        private int endId;

        PackInfo(String name, String[] suffixes, int startId, int endId) {
            this.name = name;
            this.suffixes = suffixes;
            this.startId = startId;
            this.endId = endId;
        }

    }
}
