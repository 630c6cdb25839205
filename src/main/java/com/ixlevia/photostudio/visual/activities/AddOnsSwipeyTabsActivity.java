/*
 * Shows the add-ons store as one ListView page per tab in a ViewPager. Tabs are rebuilt from the
 * pack store's content types whenever the pack list changes. Download events from
 * PackDownloadManager update the cards currently shown, and a finished download becomes the
 * activity's result. Opening the screen starts a pack list refresh, whose broadcast later calls
 * onPackListChanged to rebuild the tabs.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.net.DownloadManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore.ContentType;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.PackOptions;
import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-ons store: a tab for each content type that has packs, each a list of pack cards to
 * download, buy or delete. The extra "packtype" picks the tab shown first: 500 the fonts, 300 the
 * textures, 1200 the backgrounds, any other the stickers. The pack list is asked of the pack
 * server on opening; a downloaded pack is handed back as the extra LAST_DOWNLOADED_PACK_ID.
 */
public class AddOnsSwipeyTabsActivity extends BaseActivity {
    /**
     * Holds the content types that have a tab, in ContentType declaration order. Tab positions and
     * page titles are indexes into this list.
     */
    private final List<ContentType> tabs = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ons_activity);
        pager = (ViewPager) findViewById(R.id.add_ons_pager);
        pager.setAdapter(new TabsAdapter());
        showTabs(typeOf(getIntent().getIntExtra("packtype", -1)));
        PackDownloadManager.getInstance().refreshPackList();
    }

    private static ContentType typeOf(int packType) {
        switch (packType) {
            case 500:
                return ContentType.FONTS;
            case 300:
                return ContentType.TEXTURES;
            case 1200:
                return ContentType.BACKGROUNDS;
            default:
                return ContentType.STICKERS;
        }
    }

    /** The tabs are built again from the pack store, on the given type's tab if it has one. */
    private void showTabs(ContentType current) {
        // Because TEXTURES is declared before TEXTURES_SMALL, the textures tab already exists when
        // the small textures are checked. If every small texture id is also a texture id, the
        // small textures get no tab of their own.
        tabs.clear();
        for (ContentType type : ContentType.values()) {
            // A type whose packs a tab already lists (small textures under textures) gets none.
            if (AppContextProvider.getPackStore().hasPacks(type) && tabListing(type) == null) {
                tabs.add(type);
            }
        }
        pager.getAdapter().notifyDataSetChanged();
        // The wanted type is mapped to the tab that holds all its packs. A type with no pack ids
        // matches the first tab, because any list contains an empty one.
        ContentType shown = tabListing(current);
        if (shown != null) {
            pager.setCurrentItem(tabs.indexOf(shown), false);
        }
    }

    /** The tab that lists all packs of the type, or null. */
    private ContentType tabListing(ContentType type) {
        List<Integer> ids = idsOf(type);
        for (ContentType tab : tabs) {
            if (idsOf(tab).containsAll(ids)) {
                return tab;
            }
        }
        return null;
    }

    private static List<Integer> idsOf(ContentType type) {
        List<Integer> ids = new ArrayList<>();
        for (int id : AppContextProvider.getPackStore().getPackIds(type)) {
            ids.add(id);
        }
        return ids;
    }

    @Override
    public void onPackListChanged() {
        // The tab being viewed is kept across the rebuild. The intent's type is used only while
        // there are no tabs yet.
        showTabs(tabs.isEmpty() ? typeOf(getIntent().getIntExtra("packtype", -1)) : tabs.get(pager.getCurrentItem()));
    }

    @Override
    public void onDownloadEvent(int type, int packId, int extra) {
        if (type == DownloadManager.CODE_PACK_READY) {
            // Each finished pack replaces the result, so the caller gets the last pack that became
            // ready.
            setResult(RESULT_OK, new Intent().putExtra("LAST_DOWNLOADED_PACK_ID", packId));
        }
        // Only cards currently attached to a page are updated; cards scrolled off pick up the
        // state when getView binds them again.
        for (AddOnsListElement card : getCards()) {
            if (card.getPack().getId() == packId) {
                if (type == DownloadManager.CODE_PROGRESS) {
                    card.updatePercent(extra);
                } else {
                    // Any event other than progress, whether ready, failed or removed, ends the
                    // card's downloading look.
                    card.setDownloadingState(false);
                }
            }
        }
    }

    @Override
    public void onPackDownload(PackOptions packOptions) {
        super.onPackDownload(packOptions);
        int packId = packOptions.getPack().getId();
        ((AddOnsListElement) packOptions).setDownloadingState(PackDownloadManager.getInstance().isDownloading(packId));
    }

    /** The cards on the pages shown. */
    private List<AddOnsListElement> getCards() {
        List<AddOnsListElement> cards = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) {
                ListView page = (ListView) pager.getChildAt(i);
                for (int j = 0; j < page.getChildCount(); j++) {
                    cards.add((AddOnsListElement) page.getChildAt(j));
                }
            }
        }
        return cards;
    }

    private class TabsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is picked by enum ordinal, so the add_on_types array must list the types
            // in ContentType order.
            return getResources().getStringArray(R.array.add_on_types)[tabs.get(position).ordinal()];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView page = new ListView(AddOnsSwipeyTabsActivity.this);
            // A page's pack ids are read once when the page is made, so it is recreated to show
            // changes.
            page.setAdapter(new PacksAdapter(AppContextProvider.getPackStore().getPackIds(tabs.get(position))));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /** Pages are made anew whenever the packs change. */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged in showTabs drop and rebuild
            // every page, so pages follow the new tab list.
            return POSITION_NONE;
        }
    }

    private class PacksAdapter extends BaseAdapter {
        private final int[] packIds;

        PacksAdapter(int[] packIds) {
            this.packIds = packIds;
        }

        @Override
        public int getCount() {
            return packIds.length;
        }

        @Override
        public Object getItem(int position) {
            return AppContextProvider.getPackStore().getPack(packIds[position]);
        }

        @Override
        public long getItemId(int position) {
            return packIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled card is reused and bound to the pack at this position.
            AddOnsListElement card = convertView instanceof AddOnsListElement
                    ? (AddOnsListElement) convertView : new AddOnsListElement(AddOnsSwipeyTabsActivity.this);
            card.setDirectAction(AddOnsSwipeyTabsActivity.this);
            card.setPack(AppContextProvider.getPackStore().getPack(packIds[position]));
            return card;
        }
    }
}
