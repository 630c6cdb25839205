package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.adapters.ClipartsPagerAdapter;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.CustomViewPager;

/**
 * The old sticker chooser: tabs over pages of stickers, one page a category in the order of
 * StickerManager.getStickerTabNames (favourites -100 when there are any, the built-in stickers -1,
 * the installed sticker packs). It opens on the tab of extra "packId", else on the last tab shown
 * (CLIPART_LAST_TAB_ID). A sticker tapped goes back to the caller as "id" with RESULT_OK. The
 * pages' buttons: "download more" opens the add-ons store, "create" makes a sticker from a picture.
 */
public class ClipartSwipeyTabsActivity extends BaseActivity {
    private static final int STICKER_PACKS = BasePackagesStore.ContentType.STICKERS.ordinal();
    private CustomViewPager pager;
    private ClipartSwipeyTabs tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clipart_swipey_tabs_activity);
        pager = (CustomViewPager) findViewById(R.id.clipart_pager);
        tabs = (ClipartSwipeyTabs) findViewById(R.id.clipart_tabs);
        pager.addOnPageChangeListener(tabs);
        showTabs(getIntent().getIntExtra("packId", -1));
    }

    private void showTabs(int packId) {
        String[] titles = StickerManager.getStickerTabNames(getResources());
        int[] packIds = new int[titles.length];
        int count = 0;
        if (!ArtPackManager.getInstance().isEmpty()) {
            packIds[count++] = -100;
        }
        packIds[count++] = -1;
        BasePackagesStore store = AppContextProvider.getPackageStore();
        for (int id : store.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
            if (store.getPack(id).isInstalled()) {
                packIds[count++] = id;
            }
        }

        // The built-in stickers (-99) are the default tab's; -1 asks for no tab.
        int tab = AppContextProvider.getSettings().getInt("CLIPART_LAST_TAB_ID");
        for (int i = 0; i < count && packId != -1; i++) {
            if (packIds[i] == (packId == -99 ? -1 : packId)) {
                tab = i;
            }
        }
        tab = Math.max(0, Math.min(tab, count - 1));

        ClipartsPagerAdapter adapter = new ClipartsPagerAdapter(getSupportFragmentManager(), pager, titles, packIds);
        pager.setAdapter(adapter);
        tabs.setAdapter(adapter);
        pager.setCurrentItem(tab, false);
        tabs.onPageSelected(tab);
    }

    /** The pages' buttons (android:onClick in cliparts_grid_activity_fragment). */
    public void onClick(View view) {
        if (view.getId() == R.id.download_button) {
            openAddOns(STICKER_PACKS);
        } else if (view.getId() == R.id.add_button) {
            StickerChooserActivity.pickPicture(this);
        }
    }

    /** A picture becomes a sticker; back from the store, the tabs show the installed packs. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StickerChooserActivity.PICK_PICTURE && resultCode == RESULT_OK && data != null) {
            StickerChooserActivity.addPictureSticker(this, data.getData());
        } else if (requestCode == STICKER_PACKS) {
            showTabs(-1);
        }
    }
}
