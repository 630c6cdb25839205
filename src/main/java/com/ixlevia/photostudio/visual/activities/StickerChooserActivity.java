package com.ixlevia.photostudio.visual.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.fragments.AllTagsFragment;
import com.ixlevia.photostudio.visual.fragments.StickersFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker chooser: a list of categories (favourites, the built-in stickers, the user's own
 * stickers and "create" from a picture, installed sticker packs, "download more", tags). A
 * category opens its StickersFragment over the list; a sticker tapped there goes back to the
 * caller as "id" with RESULT_OK. Extra "packId" other than -1 opens that category at once.
 */
public class StickerChooserActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    static final int PICK_PICTURE = 42;
    private static final int CREATE = -2;
    private static final int DOWNLOAD_MORE = -3;
    private static final int TAGS = -4;
    private final List<Integer> categories = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tags and the packs behind them are limited to sticker packs.
        getIntent().putExtra("FROM_STICKERS", true);
        setContentView(R.layout.sticker_chooser_activity);
        list = (ListView) findViewById(R.id.categories_list);
        list.setOnItemClickListener(this);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                list.setVisibility(fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        int packId = getIntent().getIntExtra("packId", -1);
        if (savedInstanceState == null && packId != -1) {
            openCategory(packId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCategories();
    }

    /** Packs were installed or removed (also while the store is in front): the categories follow. */
    @Override
    public void onPackListChanged() {
        showCategories();
    }

    private void showCategories() {
        Intent intent = getIntent();
        List<String> titles = new ArrayList<>();
        categories.clear();
        if (!ArtPackManager.getInstance().isEmpty()) {
            addCategory(titles, -100, "★ " + getString(R.string.favorites));
        }
        addCategory(titles, -99, getString(R.string.default_tab_text));
        if (intent.getBooleanExtra("SHOW_MY_STICKERS", false)) {
            addCategory(titles, -101, getString(R.string.my_stickers));
            if (!intent.getBooleanExtra("HIDE_CREATE_BUTTON", false)) {
                addCategory(titles, CREATE, getString(R.string.create_sticker));
            }
        }
        BasePackagesStore store = AppContextProvider.getPackageStore();
        for (int id : store.getPackIds(BasePackagesStore.ContentType.STICKERS)) {
            if (store.isInstalled(id)) {
                addCategory(titles, id, store.getPackName(id));
            }
        }
        if (!intent.getBooleanExtra("HIDE_DOWNLOAD_BUTTON", false)) {
            addCategory(titles, DOWNLOAD_MORE, getString(R.string.download_more));
        }
        if (intent.getBooleanExtra("SHOW_TAGS", false)) {
            addCategory(titles, TAGS, getString(R.string.tags));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void addCategory(List<String> titles, int id, String title) {
        categories.add(id);
        titles.add(title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int category = categories.get(position);
        switch (category) {
            case CREATE:
                pickPicture(this);
                break;
            case DOWNLOAD_MORE:
                openAddOns(BasePackagesStore.ContentType.STICKERS.ordinal());
                break;
            case TAGS:
                showFragment(AllTagsFragment.newInstance(true));
                break;
            default:
                openCategory(category);
        }
    }

    /** The editor opens the chooser on the favourites again if they were the last category. */
    private void openCategory(int packId) {
        AppContextProvider.getSettings().putString("IS_LAST_CATEGORY_FAVORITE", packId == -100 ? "1" : "0");
        showFragment(StickersFragment.newInstance(packId));
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.chooser_container, fragment).addToBackStack(null).commit();
    }

    /**
     * A picture becomes a sticker; a pack chosen on the tag screen (TagPackagesActivity with
     * continue actions) opens its stickers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PICTURE) {
            addPictureSticker(this, data.getData());
        } else if (data.hasExtra("packId")) {
            openCategory(data.getIntExtra("packId", -1));
        }
    }

    /** Asks for a picture; it comes back with request code PICK_PICTURE. */
    static void pickPicture(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
    }

    /** Makes the picture the user's next own sticker and hands it to the caller as the chosen one. */
    static void addPictureSticker(Activity activity, Uri uri) {
        Clipart clipart = null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = BitmapLoader.calculateScale(options, 1024);
            Bitmap picture = decode(resolver, uri, options);
            if (picture != null) {
                clipart = StickerManager.getInstance().addCustomClipart(picture);
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable picture makes no sticker
        }
        if (clipart == null) {
            Toast.makeText(activity, R.string.sticker_not_created, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.setResult(RESULT_OK, new Intent().putExtra("id", clipart.getId()));
        activity.finish();
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
