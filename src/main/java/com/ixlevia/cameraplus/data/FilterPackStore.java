package com.ixlevia.cameraplus.data;

import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.cameraplus.pack.PackItem;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Filter packs keyed by version number.
 */
public class FilterPackStore extends BasePackagesStore<Pack, Object> {

    @Override
    protected void loadPacks() {
        super.loadPacks();
        // addPack ignores versions that are already present, so a version loaded earlier keeps its
        // state. Only unpurchased packs are set to unselected.
        addNamedPack(55, "filterbundle1", false);
        addNamedPack(4, "filters_s1", false);
        addNamedPack(1, "gradients_filters1", false);
        addNamedPack(2, "curves_filters1", true);
        addNamedPack(3, "curves_filters2", true);
        addNamedPack(5, "bw_filters", false);

        // Purchase data is copied only onto versions already in packs; unknown versions are
        // ignored. Packs not flagged new drop out of packNames.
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

    @Override
    protected void initPackNames() {
        // The only names packNames starts with; loadPacks may remove them again.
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
        return new Vector<Pack>();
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
        return new int[0];
    }

    /**
     * Pack versions in display order. CameraConstants.filterCodes lines up by index: index 1 is
     * "BW" and version 5, "Black & White". Version 55 is not listed.
     */
    public static int[] getDisplayOrder() {
        return new int[]{0, 5, 4, 1, 2, 3};
    }

    @Override
    public String[] getPackFiles(int packId) {
        return new String[0];
    }

    @Override
    public String getPackTitle(int version) {
        // Versions without a case, such as 0 and 55, get an empty title.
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
        return "";
    }

    @Override
    public String getPackPath(int packId) {
        return null;
    }

    @Override
    public String[] getResourceNames(Resources resources) {
        return new String[0];
    }

    @Override
    public int getPackCount(BasePackagesStore.ContentType type) {
        return 0;
    }

    @Override
    public int[] getAllPackIds() {
        return new int[0];
    }
    
    @Override
    public int[] getContentIds(int packId) {
        return new int[0];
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
        // A duplicate version is ignored entirely, and its flags are not updated.
        if (!packs.containsKey(version)) {
            Pack pack = createPack(version, name, category);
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
        // The name doubles as the category, and named packs are never flagged new.
        addPack(version, name, name, isPurchased, false);
    }

    public int countHiddenPacks() {
        int result = 0;
        Enumeration<Pack> e = packs.elements();
        while (e.hasMoreElements()) {
            // Counts every stored pack whose isNew is false.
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
        int[] packIds = getPackIds(type);
        for (int packId : packIds) {
            // Ids with no stored pack are skipped.
            Pack pack = getPack(packId);
            if (pack != null && pack.isPurchased()) {
                result.add(pack);
            }
        }
        return result;
    }

    @Override
    public boolean isOfType(int packId, ContentType type) {
        return false;
    }

    @Override
    public boolean isPackInstalled(int version) {
        return false;
    }

    @Override
    public boolean hasPacks(ContentType type) {
        return false;
    }
}
