/*
 * Keeps the app's filter packs in the inherited packs map, keyed by version, for the pack screens.
 * loadPacks fills the map with fixed named packs first and then with the entries of the last
 * downloaded pack list. After that it copies the purchase and new flags from FilterPackManager
 * onto matching packs. Type, id, count, title and path queries read the listedPacks JSON entries
 * and then look the pack up in the map. Named packs never appear in those type queries. Many of
 * the other overrides return empty results or constants.
 */
package com.ixlevia.cameraplus.data;

import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.cameraplus.pack.PackItem;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.packs.PackData;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Filter packs keyed by version number, and the content packs of the pack server's list.
 */
public class FilterPackStore extends BasePackagesStore<Pack, Object> {
    /** The entries of the pack list, in its order. */
    private final List<JSONObject> listedPacks = new ArrayList<JSONObject>();

    /**
     * The order of steps matters. addPack ignores a version that is already present, so a named
     * pack beats a list entry with the same id. The purchase merge runs last, so it sees every
     * pack added above.
     */
    @Override
    protected void loadPacks() {
        super.loadPacks();
        addNamedPack(55, "filterbundle1", false);
        addNamedPack(4, "filters_s1", false);
        addNamedPack(1, "gradients_filters1", false);
        addNamedPack(2, "curves_filters1", true);
        addNamedPack(3, "curves_filters2", true);
        addNamedPack(5, "bw_filters", false);
        addListedPacks();

        // For each managed pack that is also in the map, its purchased flag goes into expanded and
        // its new flag into selected. A pack that is not new also has its name removed from
        // packNames.
        List<Pack> purchasedPacks = FilterPackManager.getInstance().getPacks();
        for (Pack purchasedPack : purchasedPacks) {
            final Pack localPack = packs.get(purchasedPack.getVersion());
            if (localPack != null) {
                localPack.setExpanded(purchasedPack.isPurchased());
                boolean isNew = purchasedPack.isNew();
                localPack.setSelected(isNew);
                if (!isNew) {
                    packNames.remove(localPack.getName());
                }
            }
        }
    }

    /**
     * The packs of the list the pack server gave last. Each holds its content ids (from the
     * entry's first id on) and file names, and its archive's size for the download progress.
     */
    private void addListedPacks() {
        // Clearing first keeps a repeated load from duplicating entries. The map itself is not
        // cleared, so packs already there are kept.
        listedPacks.clear();
        JSONArray list = PackDownloadManager.readPackList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            int id = entry.optInt("id");
            // The entry's url becomes the pack name and its sku the category. A missing id reads
            // as 0.
            addPack(id, entry.optString("url"), entry.optString("sku"), entry.optBoolean("locked"), false);
            // This is the pack that already held this id, if there was one, so a named pack with
            // the same version gets the size and file data of the list entry.
            PackItem pack = (PackItem) packs.get(id);
            pack.setSize(entry.optInt("size"));
            JSONArray files = entry.optJSONArray("files");
            PackData data = new PackData();
            // A missing files array gives a count of 0 and empty name and id arrays.
            data.count = files == null ? 0 : files.length();
            data.names = new String[data.count];
            data.ids = new int[data.count];
            for (int j = 0; j < data.count; j++) {
                data.names[j] = files.optString(j);
                // Content ids are consecutive from the entry's first id. For example, first 100
                // with three files gives 100, 101 and 102. A missing first starts at 0.
                data.ids[j] = entry.optInt("first") + j;
            }
            pack.setPack(data);
            listedPacks.add(entry);
        }
    }

    private JSONObject getListedPack(int packId) {
        // Linear scan of the entries. The first entry with the id wins, and null means the id is
        // not in the list.
        for (JSONObject entry : listedPacks) {
            if (entry.optInt("id") == packId) {
                return entry;
            }
        }
        return null;
    }

    /** Packs of small textures and of backgrounds are both packs of textures. */
    private static boolean isType(JSONObject entry, ContentType type) {
        // && binds tighter than ||. Asking for TEXTURES matches "TEXTURES", "TEXTURES_SMALL" and
        // "BACKGROUNDS", while asking for BACKGROUNDS matches only "BACKGROUNDS".
        String kind = entry.optString("type");
        return type.name().equals(kind) || type == ContentType.TEXTURES
                && (ContentType.TEXTURES_SMALL.name().equals(kind) || ContentType.BACKGROUNDS.name().equals(kind));
    }

    private static int[] toArray(List<Integer> ids) {
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    @Override
    protected void initPackNames() {
        // These are three of the named packs' names. loadPacks removes any of them whose pack the
        // manager reports as not new.
        packNames.add("curves_filters1");
        packNames.add("curves_filters2");
        packNames.add("filterbundle1");
    }

    @Override
    public Pack getPack(int id) {
        return packs.get(id);
    }

    @Override
    public Vector<Pack> getSortedPacksByIds(int[] ids, Comparator<Pack> comparator) {
        return new Vector<Pack>();
    }

    @Override
    public Vector<Integer> filterPackIds(int[] ids, boolean cachedOnly) {
        return new Vector<Integer>();
    }

    @Override
    public Vector<Pack> getPacksByIds(List<Integer> ids) {
        Vector<Pack> result = new Vector<Pack>();
        // Ids with no pack are skipped, and the result follows the order of ids.
        for (int id : ids) {
            if (getPack(id) != null) {
                result.add(getPack(id));
            }
        }
        return result;
    }

    @Override
    public Pack createPack(int version, String name, String category) {
        return new PackItem(version, name, category, 0);
    }

    @Override
    public void savePack(Pack pi) {
        FilterPackManager.getInstance().savePack(pi);
    }

    @Override
    public int[] getPackIds(BasePackagesStore.ContentType type) {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject entry : listedPacks) {
            if (isType(entry, type)) {
                ids.add(entry.optInt("id"));
            }
        }
        return toArray(ids);
    }

    public static int[] getDisplayOrder() {
        // The order is the same as the codes in CameraConstants.filterCodes, going by
        // getPackTitle: 5 is Black & White, then 4 S1, 1 G1, 2 C1 and 3 C2.
        return new int[]{0, 5, 4, 1, 2, 3};
    }

    @Override
    public String[] getPackFiles(int packId) {
        Pack pack = getPack(packId);
        // An unknown id gives an empty array. For a listed pack, the names are those set from the
        // entry's files.
        return pack == null ? new String[0] : ((PackData) pack.getData()).names;
    }

    @Override
    public String getPackTitle(int version) {
        // Versions without a case get their title in the pack list; 0 and 55 get an empty title.
        switch (version) {
            case 1:
                return "Filters Pack G1";
            case 2:
                return "Filters Pack C1";
            case 3:
                return "Filters Pack C2";
            case 4:
                return "Filters Pack S1";
            case 5:
                return "Black & White";
        }
        // A list entry with an id from 1 to 5 still gets the fixed title above.
        JSONObject entry = getListedPack(version);
        return entry == null ? "" : entry.optString("title");
    }

    /** The folder of a listed pack's files, in the app's data folder. */
    @Override
    public String getPackPath(int packId) {
        // A named pack gets null even though it is in the map.
        if (getListedPack(packId) == null) {
            return null;
        }
        return new File(FileIOTools.getDataDir(AppContextProvider.getContext()), getPack(packId).getPath()).getAbsolutePath();
    }

    @Override
    public String[] getResourceNames(Resources resources) {
        return new String[0];
    }

    @Override
    public int getPackCount(BasePackagesStore.ContentType type) {
        // The list is scanned again on every call. No count is cached.
        return getPackIds(type).length;
    }

    /** The packs of the pack list. */
    @Override
    public int[] getAllPackIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject entry : listedPacks) {
            // Includes ids of every type and keeps duplicates.
            ids.add(entry.optInt("id"));
        }
        return toArray(ids);
    }
    
    @Override
    public int[] getContentIds(int packId) {
        Pack pack = getPack(packId);
        // For a listed pack these are the consecutive ids built from the entry's first id.
        return pack == null ? new int[0] : ((PackData) pack.getData()).ids;
    }

    @Override
    public void refresh() {
    }

    @Override
    public Uri getPackUri(int packId) {
        return null;
    }

    @Override
    public List<Pack> getAvailablePacks(ContentType type) {
        return new ArrayList<Pack>();
    }

    @Override
    public List<Pack> getSortedPacks(ContentType type, Comparator<Pack> comparator) {
        return new ArrayList<Pack>();
    }

    @Override
    protected void addPack(int version, String name, String category, boolean isPurchased, boolean isNew) {
        // The first pack added for a version is kept, and later calls with that version are
        // ignored.
        if (!packs.containsKey(version)) {
            Pack pack = createPack(version, name, category);
            // Only an unpurchased pack is explicitly deselected. A purchased one keeps whatever
            // selected state createPack gave it.
            if (!isPurchased) {
                pack.setSelected(false);
            }
            if (isNew) {
                pack.setExpanded(true);
            }
            packs.put(version, pack);
        }
    }

    @Override
    protected void addNamedPack(int version, String name, boolean isPurchased) {
        // The pack name also serves as its category.
        addPack(version, name, name, isPurchased, false);
    }

    public int countHiddenPacks() {
        // Counts every pack in the map whose isNew is false, named and listed alike.
        int result = 0;
        Enumeration<Pack> e = packs.elements();
        while (e.hasMoreElements()) {
            if (!e.nextElement().isNew()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public List<Pack> getPurchasedPacks(ContentType type) {
        List<Pack> result = new ArrayList<Pack>();
        // Only listed packs of the type are considered, so purchased named packs are never
        // returned.
        int[] packIds = getPackIds(type);
        for (int packId : packIds) {
            Pack pack = getPack(packId);
            if (pack != null && pack.isPurchased()) {
                result.add(pack);
            }
        }
        return result;
    }

    @Override
    public boolean isOfType(int packId, ContentType type) {
        // False for any id not in the pack list, including the named packs.
        JSONObject entry = getListedPack(packId);
        return entry != null && isType(entry, type);
    }

    @Override
    public boolean isPackInstalled(int version) {
        return isInstalled(version);
    }

    @Override
    public boolean hasPacks(ContentType type) {
        return getPackIds(type).length > 0;
    }
}
