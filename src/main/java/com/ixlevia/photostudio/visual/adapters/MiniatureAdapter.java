/*
 * Builds the list of thumbnail cells for a picker. The caller's Vector of miniatures is shown
 * after a block of adapter-managed entries (back, get-more and add-texture tiles, gradient packs,
 * and add-on install or installed tiles) that the adapter keeps in the miniatures list and inserts
 * at the front of the rows. fillItems seeds that block at construction. setSelectionMode,
 * setSelected, refresh and addSeparator rebuild it: each pulls the block out of items, reconciles
 * tile kinds with the packages store's purchase state, sorts by id, puts the block back at index 0
 * and calls notifyDataSetChanged. getView picks one of three row layouts from getItemViewType and
 * records add-on views by pack id, so applyOperation can push download progress to them.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.EmptyMiniature;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.FilterIconLoader;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.ImageSpecLoader;
import com.ixlevia.photostudio.utils.LockIconLoader;
import com.ixlevia.photostudio.utils.ShopIconLoader;
import com.ixlevia.photostudio.utils.TextureIconLoader;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomElementView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * The adapter is also the ElementController for its own rows and the touch listener for plain
 * miniature cells, so press feedback on action tiles is handled here.
 */
public class MiniatureAdapter extends BaseAdapter implements View.OnTouchListener, ElementController {

    private Context context;
    private String tag;

    /**
     * Caller-owned Vector, stored without copying and edited in place; the adapter-managed entries
     * are kept at its front.
     */
    private Vector<Miniature> items;
    /**
     * Adapter-managed block mirrored at the front of items. Methods remove it from items with
     * removeAll, edit it, then add it back at index 0, so indexes here equal row positions while
     * that holds.
     */
    private List<Miniature> miniatures;

    /**
     * Cell padding; it stays 0 unless a fixed miniature size is given.
     */
    private int padding;
    private int miniatureSize;
    /**
     * Row index of the "installed" header, or -1 when there is none; getItemViewType and isEnabled
     * compare positions against it.
     */
    private int separatorPosition = -1;

    private boolean fixedSize;
    private FrameLayout.LayoutParams fixedLayoutParams;
    private FrameLayout.LayoutParams wrapLayoutParams;
    /**
     * Id of the miniature drawn with the settings overlay; getView matches it against
     * Miniature.getId.
     */
    private int selectedId;

    /**
     * Add-on views keyed by pack id, filled in getView so that applyOperation can reach the view
     * showing a pack.
     */
    private Map<Integer, CustomAddOnElementView> addOnViews;

    /**
     * Cap on addon_install tiles; the five-argument constructor passes 2.
     */
    private int maxInstalled;
    private boolean showSeparator;
    /**
     * Chooses which packs are offered (2 backgrounds, 12 small textures, 15 gradients) and which
     * icon loader getView uses.
     */
    private int contentType = 0;
    private boolean highlightSelected;

    /**
     * Uses no option bits.
     */
    public MiniatureAdapter(Context context, Vector<Miniature> items, int contentType, int miniatureSize) {
        this(context, items, contentType, miniatureSize, 0);
    }

    /**
     * Sets the install tile cap to 2.
     */
    public MiniatureAdapter(Context context, Vector<Miniature> items, int contentType, int miniatureSize, int options) {
        this(context, items, contentType, miniatureSize, 2, options);
    }

    /**
     * A miniatureSize of -1 means no fixed size: cells use the miniature_size dimension, padding
     * stays 0 and fixedLayoutParams stays null, which getView reads only when fixedSize is true.
     * fillItems runs last because it reads contentType and maxInstalled.
     */
    public MiniatureAdapter(Context context, Vector<Miniature> items, int contentType, int miniatureSize, int maxInstalled, int options) {
        tag = this.getClass().getSimpleName();
        this.context = context;
        this.items = items;
        this.contentType = contentType;
        addOnViews = new HashMap<>();
        miniatures = new ArrayList<>();
        if (miniatureSize != -1) {
            fixedSize = true;
            this.miniatureSize = miniatureSize;

            padding = 2 * AppContextProvider.getPaddingUnit();

            fixedLayoutParams = new FrameLayout.LayoutParams(this.miniatureSize, this.miniatureSize);
            fixedLayoutParams.gravity = Gravity.CENTER;
        } else {
            this.miniatureSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        }
        this.maxInstalled = maxInstalled;

        // The separator label is WRAP_CONTENT wide but one miniature tall in both size modes.
        wrapLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, this.miniatureSize);
        wrapLayoutParams.gravity = Gravity.CENTER;

        fillItems(options);
    }

    /**
     * First collects one tile per pack: an install tile for an unpurchased pack with a non-zero
     * type, or an installed tile for a purchased paid pack. It then inserts install tiles for the
     * filtered pack ids at the front, skipping any already present, and places the collected tiles
     * right after them.
     */
    private void addInstallableAddOns(int[] ids) {
        List<EmptyMiniature> array = new ArrayList<>();
        int k = 0;

        for (int id : ids) {
            Pack p = AppContextProvider.getPackagesStore().getPack(id);
            if (!p.isPurchased() && p.getType() != 0) {
                array.add(new EmptyMiniature(R.id.addon_install, p.getVersion()));
            } else if (p.isPurchased() && !p.isFree()) {
                array.add(new EmptyMiniature(R.id.addon_installed, p.getVersion()));
            }
        }

        // If the store's filter keeps nothing, the code falls back to every unpurchased id whose
        // install tile was not collected above.
        Vector<Integer> packIds = AppContextProvider.getPackagesStore().filterPackIds(ids, false);

        if (packIds.isEmpty()) {
            for (int id: ids) {
                Pack p = AppContextProvider.getPackagesStore().getPack(id);
                if (!p.isPurchased() && !array.contains(new EmptyMiniature(R.id.addon_install, p.getVersion()))) {
                    packIds.add(id);
                }
            }
        }

        // k and c both count insertions. k keeps new tiles in iteration order at the front, and c
        // marks where the collected list goes. Example: with maxInstalled 2 and packIds [5, 7, 9],
        // none present, 5 goes to index 0, 7 goes to index 1, the loop stops, and the collected
        // tiles are inserted from index 2.
        int c = 0;
        for (ListIterator<Integer> it = packIds.listIterator(); it.hasNext();) {
            EmptyMiniature m = new EmptyMiniature(R.id.addon_install, it.next());
            if (!miniatures.contains(m)) {
                miniatures.add(k++, m);
                c++;
                if (c >= maxInstalled) {
                    break;
                }
            }
        }

        miniatures.addAll(c, array);
    }

    // Option bit 1 shows only a back button, bit 2 hides the extra buttons.
    private void fillItems(int options) {
        // f is the hide-extras bit; it also suppresses the back button in the back-only case.
        boolean f = (options & 2) == 2;
        if ((options & 1) != 1) {
            // Only contents 2, 12 and 15 get extra entries; any other type with bit 1 clear starts
            // with an empty block.
            switch (contentType) {
                case 2:
                    addInstallableAddOns(AppContextProvider.getPackagesStore().getPackIdsByType(BasePackagesStore.ContentType.BACKGROUNDS));
                    if (!f) {
                        miniatures.add(0, new EmptyMiniature(R.id.add_texture, 0));
                        miniatures.add(0, new EmptyMiniature(R.id.add_on_get_more, 0));
                    }
                    break;
                case 12:
                    addInstallableAddOns(AppContextProvider.getPackagesStore().getPackIdsByType(BasePackagesStore.ContentType.TEXTURES_SMALL));
                    if (!f) {
                        miniatures.add(0, new EmptyMiniature(R.id.add_on_get_more, 0));
                    }
                    break;
                case 15:
                    // Each gradient pack gets one tile, with the pack id used as the miniature id.
                    List<Integer> ids = GradientPacks.getInstance().getPackIds();
                    for (Integer id: ids) {
                        miniatures.add(0, new EmptyMiniature(id, 0));
                    }
                    break;
            }
        } else {
            if (!f) {
                miniatures.add(0, new EmptyMiniature(R.id.back_button, 0));
            }
        }

        // The final order is by id, so the index-0 inserts above only settle the relative order of
        // equal ids, because Collections.sort is stable. The sorted block then goes in front of
        // the caller's items.
        Collections.sort(miniatures, miniatureComparator);
        items.addAll(0, miniatures);
    }

    private CustomAddOnElementView getAddOnView(int type) {
        return addOnViews.get(type);
    }

    /**
     * Linear search by pack id, not by miniature id; returns the first match, or -1 if the id is
     * absent.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < miniatures.size(); i++) {
            if (miniatures.get(i).getPackId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Pack ids offered for the content type. Only types 2 and 12 have any; other types get an
     * empty Vector. When the store's filter keeps nothing, all ids of the type are returned
     * instead.
     */
    private Vector<Integer> getContentIds() {
        int[] ids = null;

        switch (contentType) {
            case 2:
                ids = AppContextProvider.getPackagesStore().getPackIdsByType(BasePackagesStore.ContentType.BACKGROUNDS);
                break;
            case 12:
                ids = AppContextProvider.getPackagesStore().getPackIdsByType(BasePackagesStore.ContentType.TEXTURES_SMALL);
                break;
        }

        if (ids == null) {
            return new Vector<>();
        }

        Vector<Integer> packIds = AppContextProvider.getPackagesStore().filterPackIds(ids, false);

        if (packIds.isEmpty()) {
            for (int id: ids) {
                packIds.add(id);
            }
        }

        return packIds;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Searches rows by miniature id; a missing id returns 0, the same result as a match in the
     * first row.
     */
    public int indexOfType(int id) {
        int index = 0;
        boolean f = false;

        for (Miniature m : items) {
            if (m.getId() == id) {
                f = true;
                break;
            }
            index++;
        }

        return f ? index : 0;
    }

    @Override
    public void applyOperation(int packId, int state, int percentCompleted, boolean done) {
        CustomAddOnElementView addOnView = getAddOnView(packId);

        if (addOnView == null) {
            return;
        }

        addOnView.setDownloadingState(done);
        addOnView.onProgress(percentCompleted);
    }

    @Override
    public void setSelected(int packId, boolean forceRefresh) {
        if (contentType != 2 && contentType != 12) {
            return;
        }

        Vector<Integer> packIds = getContentIds();
        if (packIds == null) {
            return;
        }

        if (packIds.isEmpty()) {
            return;
        }

        boolean f = false;
        for (int id : packIds) {
            if (id == packId) {
                f = true;
                break;
            }
        }

        if (!f) {
            return;
        }

        int index = indexOfId(packId);
        if (index == -1) {
            Pack p = AppContextProvider.getPackagesStore().getPack(packId);
            if (!p.isPurchased() && p.getType() != 0) {
                Miniature m = new EmptyMiniature(R.id.addon_install, packId);
                if (!miniatures.contains(m)) {
                    miniatures.add(m);
                }
            }

            setSelectionMode(forceRefresh);
        }

    }

    /**
     * Replaces the caller's part of the list: clears items, re-adds the managed block first, then
     * adds the new entries.
     */
    public void replaceItems(Vector<Miniature> vector) {
        items.removeAllElements();
        items.addAll(0, miniatures);
        items.addAll(vector);
        notifyDataSetChanged();
    }

    @Override
    public void setSelectionMode(boolean forceRefresh) {
        if (contentType != 2 && contentType != 12) {
            return;
        }

        Vector<Integer> packIds = getContentIds();
        if (packIds == null) {
            return;
        }

        if (packIds.isEmpty()) {
            return;
        }

        // The block must leave items before it is edited, or its old copies would stay among the
        // rows after the re-add. removeAll uses equals, so equal entries elsewhere in items are
        // removed too.
        items.removeAll(miniatures);

        // Separators are dropped here and recreated only by addSeparator, which also records their
        // position.
        ListIterator<Miniature> miniatureListIterator = miniatures.listIterator();
        while (miniatureListIterator.hasNext()) {
            Miniature m = miniatureListIterator.next();
            if (m.getId() == R.id.separator_layout) {
                miniatureListIterator.remove();
            }
        }

        // A purchased paid pack replaces whichever tile first carries its pack id, keeping that
        // index, or is appended if no tile does.
        for (int packId: packIds) {
            Pack p = AppContextProvider.getPackagesStore().getPack(packId);
            if (p.isPurchased() && !p.isFree()) {
                int pos = indexOfId(packId);
                Miniature toInstall = new EmptyMiniature(R.id.addon_installed, packId);
                if (pos > -1) {
                    miniatures.remove(pos);
                    miniatures.add(pos, toInstall);
                } else {
                    miniatures.add(toInstall);
                }
            }
        }

        // Removing and then adding at the same index swaps the tile kind without changing the list
        // size, so the index loop stays valid. Purchased free packs and unpurchased packs go back
        // to install tiles.
        for (int i = 0; i < miniatures.size(); i++) {
            Miniature m = miniatures.get(i);

            Pack p = AppContextProvider.getPackagesStore().getPack(m.getPackId());
            if (m.getId() == R.id.addon_install && p.isPurchased()) {
                miniatures.remove(i);
                miniatures.add(i, new EmptyMiniature(R.id.addon_installed, m.getPackId()));
            } else if (m.getId() == R.id.addon_installed && (!p.isPurchased() || p.isFree())) {
                miniatures.remove(i);
                miniatures.add(i, new EmptyMiniature(R.id.addon_install, m.getPackId()));
            }
        }

        Collections.sort(miniatures, miniatureComparator);

        // Counts addon_install tiles.
        int installedCount = 0;
        for (Miniature m: miniatures) {
            if (m.getId() == R.id.addon_install) {
                installedCount++;
            }
        }

        // Only tiles whose pack has type 0 are removed, so the count can stay above the cap.
        // Example: with maxInstalled 2 and four install tiles, one of type 0, that one is removed
        // and three remain.
        if (installedCount > maxInstalled) {
            Iterator<Miniature> it = miniatures.iterator();

            while (it.hasNext()) {
                Miniature m = it.next();
                if (m.getId() == R.id.addon_install) {
                    Pack p = AppContextProvider.getPackagesStore().getPack(m.getPackId());
                    if (p != null && p.getType() == 0) {
                        it.remove();
                        installedCount--;
                        if (installedCount <= maxInstalled) {
                            break;
                        }
                    }

                }
            }
        } else {
            // Otherwise the block is topped up. k is 1 when the first tile is add_texture or
            // add_on_get_more, so new install tiles go just after it; the sort below then reorders
            // by id and keeps only their order among install tiles.
            int k = 0;
            if (!miniatures.isEmpty()) {
                Miniature m = miniatures.get(0);
                if (m.getId() == R.id.add_texture || m.getId() == R.id.add_on_get_more) {
                    k = 1;
                }
            }

            for (int id: packIds) {
                Pack p = AppContextProvider.getPackagesStore().getPack(id);
                // Unpurchased packs add install tiles until the cap is reached; purchased packs,
                // free or paid, get an installed tile if one is missing.
                if (!p.isPurchased() && installedCount < maxInstalled) {
                    EmptyMiniature m = new EmptyMiniature(R.id.addon_install, id);
                    if (!miniatures.contains(m)) {
                        miniatures.add(k, m);
                        installedCount++;
                    }
                } else if (p.isPurchased()) {
                    EmptyMiniature m = new EmptyMiniature(R.id.addon_installed, id);
                    if (!miniatures.contains(m)) {
                        miniatures.add(m);
                    }
                }
            }

            Collections.sort(miniatures, miniatureComparator);
        }

        // With a separator, addSeparator re-adds the block itself; both paths end with the block
        // at index 0 and a redraw.
        if (showSeparator && !forceRefresh) {
            addSeparator();
        } else {
            items.addAll(0, miniatures);
            notifyDataSetChanged();
        }
    }

    public int getContentType() {
        return contentType;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    /**
     * Orders by miniature id, ascending. Ties keep their previous order because Collections.sort
     * is stable, and the index-based inserts rely on that.
     */
    private Comparator<Miniature> miniatureComparator = new Comparator<Miniature>() {
        public int compareByIds(Miniature d1, Miniature d2) {
            return d1.getId() - d2.getId();
        }

        @Override
        public int compare(Miniature lhs, Miniature rhs) {
            return compareByIds(lhs, rhs);
        }
    };

    public void refresh() {
        setSelectionMode(false);
    }

    /**
     * Puts a header before the first installed tile, but only when at least one install tile
     * exists; otherwise it removes any separator.
     */
    public void addSeparator() {
        boolean f = false;
        for (Miniature m : miniatures) {
            if (m.getId() == R.id.addon_install) {
                f = true;
                break;
            }
        }

        if (f) {
            Miniature separator = new EmptyMiniature(R.id.separator_layout);

            items.removeAll(miniatures);

            ListIterator<Miniature> miniatureListIterator = miniatures.listIterator();
            while (miniatureListIterator.hasNext()) {
                Miniature m = miniatureListIterator.next();
                if (m.getId() == R.id.separator_layout) {
                    miniatureListIterator.remove();
                }
            }

            Collections.sort(miniatures, miniatureComparator);

            // separatorPosition is an index into miniatures, and it equals the row index because
            // the block is re-added at items index 0. If no installed tile exists it stays -1 and
            // no header is shown.
            int i = 0;
            separatorPosition = -1;

            for (Miniature m : miniatures) {
                if (m.getId() == R.id.addon_installed) {
                    separatorPosition = i;
                    // The add inside the for-each is followed by break, so the iterator is not
                    // advanced after the change and no ConcurrentModificationException occurs.
                    miniatures.add(i, separator);
                    break;
                }
                i++;
            }

            items.addAll(0, miniatures);
            notifyDataSetChanged();
        } else {
            removeSeparator();
        }
    }

    /**
     * Resets the header position first, so getItemViewType stops treating that row as a separator,
     * then rebuilds the rows without separator entries.
     */
    public void removeSeparator() {
        separatorPosition = -1;

        items.removeAll(miniatures);

        ListIterator<Miniature> miniatureListIterator = miniatures.listIterator();
        while (miniatureListIterator.hasNext()) {
            Miniature m = miniatureListIterator.next();
            if (m.getId() == R.id.separator_layout) {
                miniatureListIterator.remove();
            }
        }

        items.addAll(0, miniatures);
        notifyDataSetChanged();
    }

    @Override
    public void remove(int position) {
        selectedId = position;
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelected(int id) {
        for (Miniature m : miniatures) {
            if (m.getPackId() == id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getPosition(int id) {
        for (int i = 0; i < miniatures.size(); i++) {
            if (miniatures.get(i).getPackId() == id) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.elementAt(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == separatorPosition) {
            return 1;
        }

        int id = items.get(position).getId();
        if (id == R.id.addon_install || id == R.id.addon_installed) {
            return 2;
        }

        return 0;
    }

    @Override
    public View getView(int position, View rootView, ViewGroup parent) {
        Miniature m = items.get(position);
        int id = m.getId();
        int type = getItemViewType(position);
        if (type == 1) {
            // A recycled row of another type carries another holder in its tag, so it is replaced
            // rather than cast.
            if (rootView == null || !(rootView.getTag() instanceof SeparatorHolder)) {
                rootView = View.inflate(parent.getContext(), R.layout.item_separator, null);
            }

            SeparatorHolder holder = SeparatorHolder.from(rootView);

            holder.titleView.setLayoutParams(wrapLayoutParams);
            holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.selection_color));
            holder.titleView.setText(R.string.pack_installed);
            holder.titleView.setPadding(padding, padding, padding, padding);

            return rootView;
        } else if (type == 2) {
            if (rootView == null || !(rootView.getTag() instanceof AddOnHolder)) {
                rootView = View.inflate(parent.getContext(), R.layout.item_addon_miniature, null);
            }

            AddOnHolder holder = AddOnHolder.from(rootView);

            int packId = m.getPackId();
            holder.rootView.setId(id);
            holder.addOnView.bind(position, packId);
            holder.addOnView.setVisibility(View.VISIBLE);
            holder.addOnView.setPreviewSize(miniatureSize);
            holder.addOnView.setPadding(padding, padding, padding, padding);

            holder.highlightView.setPadding(padding, padding, padding, padding);

            if (fixedSize) {
                holder.addOnView.setLayoutParams(fixedLayoutParams);
                holder.highlightView.setLayoutParams(fixedLayoutParams);
            }

            HighlightManager.getInstance().bindHiddenHighlight(holder.highlightView, tag, packId, position);

            // Registers this view for applyOperation progress updates.
            addOnViews.put(packId, holder.addOnView);

            return rootView;
        }

        if (rootView == null || !(rootView.getTag() instanceof MiniatureHolder)) {
            rootView = View.inflate(parent.getContext(), R.layout.item_miniature, null);
        }

        MiniatureHolder holder = MiniatureHolder.from(rootView);
        // The settings overlay starts hidden on each bind because a recycled view keeps the
        // previous row's state; it is shown again below only for the selected id.
        holder.settingsView.setVisibility(View.GONE);
        // Views take the miniature's id so that onTouch can recognise action tiles by view id.
        holder.rootView.setId(id);
        holder.elementView.setId(id);

        // Placeholder shown until an icon loader replaces it.
        holder.elementView.setImageResource(R.drawable.pic_empty);
        holder.elementView.setVisibility(View.VISIBLE);
        holder.elementView.setShowLock(true);

        // onTouch adds press feedback for action tiles.
        holder.elementView.setOnTouchListener(this);

        HighlightManager.getInstance().bindHighlight(holder.highlightView, tag, id, position);

        // Fixed-size cells get the fixed layout params, and action icons are centered without
        // scaling; cells that are not fixed-size are always centered.
        if (fixedSize) {
            holder.highlightView.setPadding(padding, padding, padding, padding);
            holder.highlightView.setLayoutParams(fixedLayoutParams);
            holder.elementView.setLayoutParams(fixedLayoutParams);
            holder.elementView.setPadding(padding, padding, padding, padding);
            holder.settingsView.setLayoutParams(fixedLayoutParams);
            holder.settingsView.setPadding(padding, padding, padding, padding);
            holder.markView.setLayoutParams(fixedLayoutParams);
            holder.markView.setPadding(padding, padding, padding, padding);

            if (id == R.id.add_texture || id == R.id.add_on_get_more || id == R.id.back_button) {
                holder.elementView.setScaleType(ImageView.ScaleType.CENTER);
            }
        } else {
            holder.elementView.setScaleType(ImageView.ScaleType.CENTER);
        }

        // Action tiles use their own drawables. Any other tile is loaded by the loader for
        // contentType, with ImageSpecLoader as the default.
        if (id == R.id.more_favorite) {
            holder.elementView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.elementView.setImageResource(R.drawable.gr0);
        } else if (id == R.id.add_on_get_more) {
            holder.elementView.setImageResource(R.drawable.more_addons_item_selector);
        } else if (id == R.id.back_button) {
            holder.elementView.setImageResource(R.drawable.back_item_selector);
        } else if (id == R.id.add_texture) {
            holder.elementView.setImageResource(R.drawable.add_custom_texture_item_selector);
        } else if (contentType == 19) {
            holder.elementView.setShowLock(false);
            LockIconLoader.getInstance().bindIcon(holder.elementView, position);
        } else if (contentType == 4) {
            TextureIconLoader.getInstance().bindIcon(id, holder.elementView);
        } else if (contentType == 13) {
            FilterIconLoader.getInstance().bindIcon(holder.elementView);
        } else if (contentType == 21) {
            ShopIconLoader.getInstance().bindIcon(holder.elementView, position);
        } else {
            holder.elementView.setSpecCondition(3);
            ImageSpecLoader.getInstance().bindIcon(holder.elementView, position);
        }

        // The selected tile shows the settings overlay. Filters and textures (types 13 and 4) get
        // a settings icon over a dark tint and are flagged in custom_tag; backgrounds get the same
        // icon when highlightSelected is set; all other tiles get only the selection background.
        if (id == selectedId) {
            holder.settingsView.setVisibility(View.VISIBLE);
            holder.settingsView.setSelected(true);
            if (contentType == 13 || contentType == 4) {
                holder.settingsView.setBackgroundResource(R.color.black_semi_transparent);
                holder.settingsView.setImageResource(R.drawable.filter_settings_icon);
                holder.rootView.setTag(R.id.custom_tag, true);
            } else if (contentType == 2 && highlightSelected) {
                holder.settingsView.setBackgroundResource(R.color.black_semi_transparent);
                holder.settingsView.setImageResource(R.drawable.filter_settings_icon);
            } else {
                holder.settingsView.setBackgroundResource(0);
                holder.settingsView.setImageResource(R.drawable.bg_selector);
            }
        } else {
            holder.settingsView.setSelected(false);
            holder.rootView.setTag(R.id.custom_tag, false);
        }

        return rootView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != separatorPosition;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.back_button || v.getId() == R.id.add_on_get_more || v.getId() == R.id.add_texture) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    break;
            }
        }

        return v.onTouchEvent(event);
    }

    /**
     * Holders cache findViewById lookups in the row's tag. from creates a holder on the first bind
     * of a freshly inflated view and reuses it afterwards.
     */
    private static class SeparatorHolder {
        TextView titleView;

        static SeparatorHolder from(View rootView) {
            if (rootView.getTag() == null) {
                SeparatorHolder holder = new SeparatorHolder();
                holder.titleView = (TextView) rootView.findViewById(R.id.text_view_item);
                rootView.setTag(holder);

                return holder;
            }

            return (SeparatorHolder) rootView.getTag();
        }
    }

    /**
     * Holder for plain miniature rows; markView is only sized and padded, in fixed-size mode.
     */
    private static class MiniatureHolder {
        View rootView;
        View highlightView;
        CustomElementView elementView;
        ImageView settingsView;
        View markView;

        static MiniatureHolder from(View rootView) {
            if (rootView.getTag() == null) {
                MiniatureHolder holder = new MiniatureHolder();
                holder.rootView = rootView;
                holder.elementView = (CustomElementView) rootView.findViewById(R.id.custom_element_image);
                holder.settingsView = (ImageView) rootView.findViewById(R.id.settings_view);
                holder.highlightView = rootView.findViewById(R.id.new_highlight_view_item);
                holder.markView = rootView.findViewById(R.id.mark_view);
                rootView.setTag(holder);

                return holder;
            }

            return (MiniatureHolder) rootView.getTag();
        }
    }

    /**
     * Holder for add-on rows; highlightView is bound through HighlightManager.bindHiddenHighlight.
     */
    private static class AddOnHolder {
        View rootView;
        View highlightView;
        CustomAddOnElementView addOnView;

        static AddOnHolder from(View rootView) {
            if (rootView.getTag() == null) {
                AddOnHolder holder = new AddOnHolder();
                holder.rootView = rootView;
                holder.addOnView = (CustomAddOnElementView) rootView.findViewById(R.id.custom_addon_element);
                holder.highlightView = rootView.findViewById(R.id.new_highlight_view_item);
                rootView.setTag(holder);

                return holder;
            }

            return (AddOnHolder) rootView.getTag();
        }
    }
}
