package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.cameraplus.data.FilterPackStore;
import com.ixlevia.cameraplus.pack.FilterPackManager;
import com.ixlevia.cameraplus.pack.PackItem;
import com.ixlevia.cameraplus.utils.KeyProvider;
import com.ixlevia.cameraplus.utils.StickerSourceProvider;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.AppComponentDefaults;
import com.ixlevia.photostudio.utils.AppResourceDefaults;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.DefaultBundleCache;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.packs.PackData;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.SvgImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker choosers as the sticker editor's "+" opens them: a category's stickers, favourites,
 * installed packs and their languages, tags, the user's own stickers, and the old tabbed chooser;
 * the chosen sticker is placed in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerChoosersTest {
    private Application app;

    /**
     * Sticker packs 101 (installed: a, b, c), 102 (not installed) and 104 (installed, in languages),
     * and the font pack 103.
     */
    private static class Packs extends FilterPackStore {
        @Override
        protected void loadPacks() {
            add(101, true, "a.svg", "b.svg", "c.svg");
            add(102, false);
            add(103, true);
            add(104, true, "hi_en.svg", "hi_de.svg", "bye_en.svg");
        }

        private void add(int id, boolean installed, String... names) {
            final PackData data = new PackData();
            data.names = names;
            data.count = names.length;
            Pack pack = new PackItem(id, "", "pack" + id, 0) {
                @Override
                public Object getData() {
                    return data;
                }
            };
            pack.setExpanded(installed);
            packs.put(id, pack);
        }

        @Override
        public int[] getPackIds(ContentType type) {
            return type == ContentType.STICKERS ? new int[]{101, 102, 104} : new int[]{103};
        }

        @Override
        public Vector<Pack> getPacksByIds(List<Integer> ids) {
            Vector<Pack> result = new Vector<>();
            for (int id : ids) {
                result.add(getPack(id));
            }
            return result;
        }

        @Override
        public String getPackTitle(int id) {
            return getPack(id) == null ? "" : getPack(id).getName();
        }
    }

    /** The built-in stickers and the places of packs 101 and 104. */
    private static class PackSource extends StickerSourceProvider {
        @Override
        public Map<Integer, Pair<Integer, Integer>> getPackPositions() {
            Map<Integer, Pair<Integer, Integer>> positions = new HashMap<>();
            positions.put(101, Pair.create(2000, 3));
            positions.put(104, Pair.create(2100, 3));
            return positions;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Clipart clipart : ArtPackManager.getInstance().getCliparts()) {
            ArtPackManager.getInstance().removeFavorite(clipart);
        }
        File photo = new File(app.getCacheDir(), "photo.png");
        writePicture(photo);
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getAbsolutePath());
        AppContextProvider.getSettings().putString("SELECTED_URI", "");
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);
        loadStickers(new StickerSourceProvider());
    }

    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Sets the source and waits for StickerManager's loader thread. */
    private static void loadStickers(StickerSourceProvider source) throws Exception {
        StickerManager.getInstance().setStickerSource(source);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(StickerManager.class.getName() + "$1")) {
                thread.join(5000);
            }
        }
    }

    /** The packs above in the store, their sticker files (copies of a built-in one) installed. */
    private void installPacks() throws Exception {
        AppContextProvider.getInstance().configure(new FilterPackManager(app), new Packs(), null, null,
                new AppComponentDefaults(), new DefaultBundleCache(), new AppResourceDefaults(), new KeyProvider(), false);
        for (String path : new String[]{"101/a.svg", "101/b.svg", "101/c.svg", "104/hi_en.svg", "104/hi_de.svg", "104/bye_en.svg"}) {
            File file = new File(app.getFilesDir(), path);
            file.getParentFile().mkdirs();
            try (InputStream in = app.getResources().openRawResource(R.raw.sticker_2);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        loadStickers(new PackSource());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static EditorStickersActivity startEditor(boolean oldChooser) {
        return start(EditorStickersActivity.class, new Intent().putExtra("USE_OLD_CHOOSER", oldChooser));
    }

    /** The chooser the editor's "+" starts. */
    private static Intent plus(EditorStickersActivity editor) {
        editor.onClick(editor.findViewById(R.id.bottom_bar_add_button));
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static StickerChooserActivity chooser(Intent intent) {
        return start(StickerChooserActivity.class, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), StickerChooserActivity.class));
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    private static void clickCategory(StickerChooserActivity chooser, String title) {
        ListView list = (ListView) chooser.findViewById(R.id.categories_list);
        int position = texts(list).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** The ids of the stickers in a grid, in order. */
    private static List<Integer> stickers(RecyclerView grid) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ids.add(((Clipart) grid.getChildAt(i).getTag()).getId());
        }
        return ids;
    }

    private static RecyclerView packGrid(Activity chooser) {
        return (RecyclerView) chooser.findViewById(R.id.stickers_recycler_view);
    }

    /** Taps the sticker and hands the chooser's answer back to the editor. */
    private static int pick(Activity chooser, RecyclerView grid, int index, EditorStickersActivity editor, Intent request) {
        grid.getChildAt(index).performClick();
        ShadowActivity shadow = shadowOf(chooser);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(editor).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        return shadow.getResultIntent().getIntExtra("id", -1);
    }

    private static int placedSticker(EditorStickersActivity editor) {
        Vector<SvgCookies> cookies = (Vector<SvgCookies>) ((SvgImageView) editor.findViewById(R.id.dataImageView)).getCookies();
        return cookies.lastElement().getId();
    }

    @Test
    public void stickerChosenFromACategoryIsPlacedInTheEditor() {
        EditorStickersActivity editor = startEditor(false);
        Intent request = plus(editor);
        assertEquals(StickerChooserActivity.class.getName(), request.getComponent().getClassName());
        StickerChooserActivity chooser = chooser(request);
        // The last sticker was a built-in one: their page opens at once; back shows the categories.
        chooser.onBackPressed();
        idle();
        ListView list = (ListView) chooser.findViewById(R.id.categories_list);
        assertEquals(Arrays.asList("Stickers", "My stickers", "Create", "Download more", "Tags"), texts(list));

        clickCategory(chooser, "Stickers");
        assertEquals(Arrays.asList(0, 1, 2, 3), stickers(packGrid(chooser)));
        assertEquals(2, pick(chooser, packGrid(chooser), 2, editor, request));
        assertEquals(2, placedSticker(editor));
    }

    @Test
    public void favouritesListWhatWasMarkedAndOpenAgainNextTime() {
        StickerManager.getInstance().getClipart(3).addToFavorites();
        StickerManager.getInstance().getClipart(1).addToFavorites();
        EditorStickersActivity editor = startEditor(false);
        Intent request = plus(editor);
        StickerChooserActivity chooser = chooser(request);
        chooser.onBackPressed();
        idle();
        assertEquals("★ Favorites", texts((ListView) chooser.findViewById(R.id.categories_list)).get(0));

        clickCategory(chooser, "★ Favorites");
        assertEquals(Arrays.asList(1, 3), stickers(packGrid(chooser)));
        assertEquals(3, pick(chooser, packGrid(chooser), 1, editor, request));
        assertEquals(3, placedSticker(editor));
        assertEquals(-100, plus(editor).getIntExtra("packId", 0));
    }

    @Test
    public void installedPacksAreCategoriesAndLanguagePacksSwitchLanguage() throws Exception {
        installPacks();
        AppContextProvider.getSettings().putString("STICKER_LANG2", "en");
        StickerChooserActivity chooser = chooser(new Intent().putExtra("packId", -1));
        List<String> categories = texts((ListView) chooser.findViewById(R.id.categories_list));
        assertTrue(categories.contains("pack101"));
        assertFalse(categories.contains("pack102"));

        clickCategory(chooser, "pack101");
        assertEquals(Arrays.asList(2000, 2001, 2002), stickers(packGrid(chooser)));
        assertEquals(View.GONE, chooser.findViewById(R.id.categories_list).getVisibility());

        chooser = chooser(new Intent().putExtra("packId", 104));
        assertEquals(Arrays.asList(2100, 2102), stickers(packGrid(chooser)));
        RecyclerView languages = (RecyclerView) chooser.findViewById(R.id.locales_recycler_view);
        assertEquals("EN", ((TextView) languages.getChildAt(1)).getText().toString());
        languages.getChildAt(0).performLongClick();
        idle();
        assertEquals(Arrays.asList(2101), stickers(packGrid(chooser)));
        assertEquals("de", AppContextProvider.getSettings().getString("STICKER_LANG2"));
    }

    @Test
    public void tagOpensTheStickerPacksCarryingItAndAnInstalledOneShowsItsStickers() throws Exception {
        installPacks();
        StickerChooserActivity chooser = chooser(new Intent().putExtra("packId", -1).putExtra("SHOW_TAGS", true));
        clickCategory(chooser, "Tags");
        // "Holidays" is carried only by the font pack 103.
        ViewGroup tags = (ViewGroup) chooser.findViewById(R.id.chooser_container);
        assertTrue(texts(tags).containsAll(Arrays.asList("Love", "Animals")));
        assertFalse(texts(tags).contains("Holidays"));

        tags.findViewWithTag("love").performClick();
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals("love", request.getStringExtra("TAG_NAME"));
        TagPackagesActivity tagPackages = start(TagPackagesActivity.class, request);
        assertEquals("Love", ((TextView) tagPackages.findViewById(R.id.tag_title)).getText().toString());
        AdapterView<?> grid = (AdapterView<?>) tagPackages.findViewById(R.id.packs_grid);
        assertEquals(1, grid.getCount());
        assertEquals(101, grid.getItemIdAtPosition(0));

        grid.performItemClick(grid.getChildAt(0), 0, 101);
        assertTrue(tagPackages.isFinishing());
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, shadowOf(tagPackages).getResultIntent());
        idle();
        assertEquals(Arrays.asList(2000, 2001, 2002), stickers(packGrid(chooser)));
    }

    @Test
    public void pictureBecomesTheUsersOwnSticker() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.png");
        writePicture(picture);
        StickerChooserActivity chooser = chooser(new Intent().putExtra("packId", -1).putExtra("SHOW_MY_STICKERS", true));
        clickCategory(chooser, "Create");
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        int id = shadowOf(chooser).getResultIntent().getIntExtra("id", -1);
        assertTrue(StickerManager.isCustomDecorId(id));
        assertTrue(StickerManager.getInstance().getCustomClipart().contains(StickerManager.getInstance().getClipart(id)));
        assertTrue(new File(StickerManager.getInstance().getClipart(id).getFullPath()).exists());
    }

    @Test
    public void oldChooserShowsItsTabsAndReturnsTheStickerTapped() throws Exception {
        installPacks();
        EditorStickersActivity editor = startEditor(true);
        Intent request = plus(editor);
        ClipartSwipeyTabsActivity chooser = start(ClipartSwipeyTabsActivity.class, request);
        ClipartSwipeyTabs tabs = (ClipartSwipeyTabs) chooser.findViewById(R.id.clipart_tabs);
        assertEquals(Arrays.asList("Stickers", "pack101", "pack104"), texts(tabs));
        // No category asked for: the last tab shown (1 at first).
        assertEquals(1, tabs.getCurrentPos());

        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(0, tabs.getCurrentPos());
        assertEquals("0", AppContextProvider.getSettings().getString("CLIPART_LAST_TAB_ID"));
        // The built-in stickers' tab shows them by category (grid mode is off).
        ListView categories = (ListView) chooser.findViewById(R.id.cliparts_category_list);
        assertEquals("Stickers", texts(categories).get(0));
        RecyclerView strip = (RecyclerView) categories.findViewById(R.id.category_cliparts);
        assertEquals(1, pick(chooser, strip, 1, editor, request));
        assertEquals(1, placedSticker(editor));
    }
}
