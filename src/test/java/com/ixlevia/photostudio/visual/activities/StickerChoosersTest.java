/*
 * Drives the sticker editor and its sticker choosers under Robolectric, and each test follows the
 * same path. The editor's "+" is clicked, and the intent it started for a result is taken from the
 * editor's shadow. The chooser is started with that intent, a sticker is tapped, and the chooser's
 * result is handed back to the editor, whose image view then holds the placed sticker as its last
 * cookie. Before each test, prepareEditor clears the favourites, writes a photo and waits for the
 * stickers to load; every activity goes through start, whose static list closeStarted empties
 * after each test. The helpers are static and package-visible, and the text editor test calls
 * closeStarted too.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.cameraplus.utils.StickerSourceProvider;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.SvgImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker choosers as the sticker editor's "+" opens them: a category's stickers, favourites,
 * installed packs (from the local pack server) and their languages, tags, the user's own stickers,
 * and the old tabbed chooser; the chosen sticker is placed in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerChoosersTest {
    /**
     * Pack ids on the pack server; the tests expect a pack's stickers to carry ids of the pack id
     * times 100 plus an index, so Shapes begins at 20100 and Hearts at 20300.
     */
    private static final int SHAPES = 201;
    private static final int HEARTS = 203;
    /** The activities a test started, destroyed after it (their broadcast receivers go with them). */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so favourites, the selected photo and the loaded stickers never
        // carry over from the test before.
        prepareEditor();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so no activity and none of its receivers outlive
        // the test.
        closeStarted();
    }

    /** The editor's photo and storage permission; no favourites; the stickers loaded. */
    static void prepareEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every favourite is removed, so the "★ Favorites" category appears only in a test that
        // marks stickers itself.
        for (Clipart clipart : ArtPackManager.getInstance().getCliparts()) {
            ArtPackManager.getInstance().removeFavorite(clipart);
        }
        // A 40 by 30 red PNG in the cache directory becomes the selected photo through the
        // settings, as the text editor test's ownPhoto does.
        File photo = new File(app.getCacheDir(), "photo.png");
        writePicture(photo);
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getAbsolutePath());
        AppContextProvider.getSettings().putString("SELECTED_URI", "");
        // The cache's file list is dropped and fetched again only after the settings name the new
        // photo, so it cannot keep a photo from an earlier test.
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);
        // A fresh sticker source has StickerManager load its stickers on its loader thread, which
        // awaitStickers then waits for.
        StickerManager.getInstance().setStickerSource(new StickerSourceProvider());
        awaitStickers();
    }

    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for StickerManager's loader thread, then for what it hands to the main thread. */
    static void awaitStickers() throws Exception {
        // Finds the loader among all live threads by the class name of StickerManager's first
        // anonymous class ("$1") and joins each such thread for at most five seconds; with no such
        // thread nothing is waited on, and idle still runs what was posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(StickerManager.class.getName() + "$1")) {
                thread.join(5000);
            }
        }
        idle();
    }

    /**
     * Sticker packs 201 Shapes and 203 Hearts (in languages) downloaded from the local pack server;
     * 202 Stars is listed, not installed.
     */
    private static void installPacks() throws Exception {
        // The order is needed: the pack list must be fetched and hold sticker packs before a
        // download by id can find its pack.
        AddOnsStoreTest.useServer();
        PackDownloadManager.getInstance().refreshPackList();
        AddOnsStoreTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppContextProvider.getPackStore().hasPacks(BasePackagesStore.ContentType.STICKERS);
            }
        });
        // Only Shapes and Hearts are downloaded, which is why the chooser lists them and not
        // Stars.
        for (int id : new int[]{SHAPES, HEARTS}) {
            PackDownloadManager.getInstance().download(id);
            AddOnsStoreTest.awaitDownload(id);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper so far, including what finished background
        // work posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The controller is recorded before setup, which creates, starts, resumes and shows the
        // activity; idle then runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    static void closeStarted() {
        // Closed newest first, so a chooser is destroyed before the editor that started it; the
        // list is then emptied for the next test.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
    }

    static EditorStickersActivity startEditor(boolean oldChooser) {
        // The flag goes in as the editor's USE_OLD_CHOOSER extra; only the old tabbed chooser test
        // passes true.
        return start(EditorStickersActivity.class, new Intent().putExtra("USE_OLD_CHOOSER", oldChooser));
    }

    /** The chooser the editor's "+" starts. */
    static Intent plus(EditorStickersActivity editor) {
        // The click goes through the editor's own onClick; getNextStartedActivityForResult returns
        // the recorded request and takes it off the queue, so a second call sees only a later
        // request.
        editor.onClick(editor.findViewById(R.id.bottom_bar_add_button));
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    static StickerChooserActivity chooser(Intent intent) {
        // The request is copied and given the chooser's class, keeping its extras such as packId
        // while the editor's request stays as it was, since receiveResult later needs that same
        // request.
        return start(StickerChooserActivity.class, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), StickerChooserActivity.class));
    }

    /**
     * Collects texts depth first in child order; only present children count, so a ListView gives
     * just the rows it has laid out, and an empty group gives an empty list.
     */
    static List<String> texts(ViewGroup group) {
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

    static void clickCategory(StickerChooserActivity chooser, String title) {
        ListView list = (ListView) chooser.findViewById(R.id.categories_list);
        // The title must be shown: its index among the texts is used as the row index, which holds
        // only while each row has exactly one text, and a missing title gives -1.
        int position = texts(list).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** The ids of the stickers in a grid, in order. */
    static List<Integer> stickers(RecyclerView grid) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each laid-out cell's tag must be its Clipart; cells not laid out are not counted.
            ids.add(((Clipart) grid.getChildAt(i).getTag()).getId());
        }
        return ids;
    }

    static RecyclerView packGrid(Activity chooser) {
        return (RecyclerView) chooser.findViewById(R.id.stickers_recycler_view);
    }

    /** Taps the sticker and hands the chooser's answer back to the editor. */
    static int pick(Activity chooser, RecyclerView grid, int index, EditorStickersActivity editor, Intent request) {
        // The tap must finish the chooser with RESULT_OK; its result intent is then delivered to
        // the editor as the answer to request, which must be the intent the editor started.
        // Returns the "id" extra, or -1 when there is none.
        grid.getChildAt(index).performClick();
        ShadowActivity shadow = shadowOf(chooser);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(editor).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        return shadow.getResultIntent().getIntExtra("id", -1);
    }

    static int placedSticker(EditorStickersActivity editor) {
        // The image view's last cookie is the sticker placed most recently; with no sticker
        // placed, lastElement throws.
        Vector<SvgCookies> cookies = (Vector<SvgCookies>) ((SvgImageView) editor.findViewById(R.id.dataImageView)).getCookies();
        return cookies.lastElement().getId();
    }

    @Test
    public void stickerChosenFromACategoryIsPlacedInTheEditor() {
        EditorStickersActivity editor = startEditor(false);
        Intent request = plus(editor);
        // With USE_OLD_CHOOSER false, the editor's "+" must ask for the new chooser.
        assertEquals(StickerChooserActivity.class.getName(), request.getComponent().getClassName());
        StickerChooserActivity chooser = chooser(request);
        // The last sticker was a built-in one: their page opens at once; back shows the categories.
        chooser.onBackPressed();
        idle();
        ListView list = (ListView) chooser.findViewById(R.id.categories_list);
        // With no favourites set, no "★ Favorites" row comes before "Stickers".
        assertEquals(Arrays.asList("Stickers", "My stickers", "Create", "Download more", "Tags"), texts(list));

        clickCategory(chooser, "Stickers");
        // The built-in category holds stickers 0 to 3, so the cell at index 2 is sticker 2, and
        // that is what the editor places.
        assertEquals(Arrays.asList(0, 1, 2, 3), stickers(packGrid(chooser)));
        assertEquals(2, pick(chooser, packGrid(chooser), 2, editor, request));
        assertEquals(2, placedSticker(editor));
    }

    @Test
    public void favouritesListWhatWasMarkedAndOpenAgainNextTime() {
        // Marked in the order 3, then 1, but listed below in id order 1, 3, so the cell at index 1
        // is sticker 3.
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
        // After a favourite is picked, the next "+" carries packId -100, so the chooser is asked
        // to open on the favourites again.
        assertEquals(-100, plus(editor).getIntExtra("packId", 0));
    }

    @Test
    public void installedPacksAreCategoriesAndLanguagePacksSwitchLanguage() throws Exception {
        installPacks();
        // The saved sticker language is set to English before the chooser opens.
        AppContextProvider.getSettings().putString("STICKER_LANG2", "en");
        // A packId of -1 asks for the category list rather than a pack's page.
        StickerChooserActivity chooser = chooser(new Intent().putExtra("packId", -1));
        List<String> categories = texts((ListView) chooser.findViewById(R.id.categories_list));
        assertTrue(categories.containsAll(Arrays.asList("Shapes", "Hearts")));
        assertFalse(categories.contains("Stars"));

        clickCategory(chooser, "Shapes");
        // Only the first four cells are compared, since Shapes may hold more.
        assertEquals(Arrays.asList(20100, 20101, 20102, 20103), stickers(packGrid(chooser)).subList(0, 4));
        // Opening a category hides the category list.
        assertEquals(View.GONE, chooser.findViewById(R.id.categories_list).getVisibility());

        // Started straight on Hearts, the grid shows the English stickers, those with even ids.
        chooser = chooser(new Intent().putExtra("packId", HEARTS));
        assertEquals(Arrays.asList(20300, 20302, 20304, 20306), stickers(packGrid(chooser)));
        RecyclerView languages = (RecyclerView) chooser.findViewById(R.id.locales_recycler_view);
        // The second language cell reads "EN"; a long click on the first one switches the grid to
        // the odd ids and saves "de" as the sticker language.
        assertEquals("EN", ((TextView) languages.getChildAt(1)).getText().toString());
        languages.getChildAt(0).performLongClick();
        idle();
        assertEquals(Arrays.asList(20301, 20303, 20305, 20307), stickers(packGrid(chooser)));
        assertEquals("de", AppContextProvider.getSettings().getString("STICKER_LANG2"));
    }

    @Test
    public void tagOpensTheStickerPacksCarryingItAndAnInstalledOneShowsItsStickers() throws Exception {
        // SHOW_TAGS asks for the Tags category; the same request starts both choosers below.
        Intent tagsRequest = new Intent().putExtra("packId", -1).putExtra("SHOW_TAGS", true);
        StickerChooserActivity chooser = chooser(tagsRequest);
        clickCategory(chooser, "Tags");
        // Before the pack list came, the store has none of the tags' packs: no tag is shown.
        assertNull(chooser.findViewById(R.id.chooser_container).findViewWithTag("holidays"));

        // The packs are installed and a new chooser is started, so its tags are read from the
        // filled store.
        installPacks();
        chooser = chooser(tagsRequest);
        clickCategory(chooser, "Tags");
        ViewGroup tags = (ViewGroup) chooser.findViewById(R.id.chooser_container);
        assertTrue(texts(tags).containsAll(Arrays.asList("Love", "Geometry", "Holidays")));

        // A tag's view carries its lower-case name as its tag; clicking it asks for
        // TagPackagesActivity with TAG_NAME, and the request is kept so the answer can be routed
        // back.
        tags.findViewWithTag("holidays").performClick();
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals("holidays", request.getStringExtra("TAG_NAME"));
        TagPackagesActivity tagPackages = start(TagPackagesActivity.class, request);
        assertEquals("Holidays", ((TextView) tagPackages.findViewById(R.id.tag_title)).getText().toString());
        // The grid's item ids are pack ids: both the listed-only Stars pack 202 and the installed
        // Hearts carry the tag.
        AdapterView<?> grid = (AdapterView<?>) tagPackages.findViewById(R.id.packs_grid);
        assertEquals(2, grid.getCount());
        assertEquals(202, grid.getItemIdAtPosition(0));
        assertEquals(HEARTS, grid.getItemIdAtPosition(1));

        // Choosing Hearts finishes the tag screen; its result, handed to the chooser, opens
        // Hearts' page with the English stickers.
        grid.performItemClick(grid.getChildAt(1), 1, HEARTS);
        assertTrue(tagPackages.isFinishing());
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, shadowOf(tagPackages).getResultIntent());
        idle();
        assertEquals(Arrays.asList(20300, 20302, 20304, 20306), stickers(packGrid(chooser)));
    }

    @Test
    public void pictureBecomesTheUsersOwnSticker() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        writePicture(picture);
        // SHOW_MY_STICKERS asks for the user's own categories, "Create" among them.
        StickerChooserActivity chooser = chooser(new Intent().putExtra("packId", -1).putExtra("SHOW_MY_STICKERS", true));
        clickCategory(chooser, "Create");
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // "Create" asks for any content, and it is answered with the file uri of the picture
        // written above.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The chooser then finishes with the new sticker's id, which must be a custom id, be in
        // the custom list and have its file on disk.
        int id = shadowOf(chooser).getResultIntent().getIntExtra("id", -1);
        assertTrue(StickerManager.isCustomDecorId(id));
        assertTrue(StickerManager.getInstance().getCustomClipart().contains(StickerManager.getInstance().getClipart(id)));
        assertTrue(new File(StickerManager.getInstance().getClipart(id).getFullPath()).exists());
    }

    @Test
    public void oldChooserShowsItsTabsAndReturnsTheStickerTapped() throws Exception {
        // The packs are installed first, so the old chooser shows a tab for each after the
        // built-in one.
        installPacks();
        EditorStickersActivity editor = startEditor(true);
        Intent request = plus(editor);
        ClipartSwipeyTabsActivity chooser = start(ClipartSwipeyTabsActivity.class, request);
        ClipartSwipeyTabs tabs = (ClipartSwipeyTabs) chooser.findViewById(R.id.clipart_tabs);
        assertEquals(Arrays.asList("Stickers", "Shapes", "Hearts"), texts(tabs));
        // No category asked for: the last tab shown (1 at first).
        assertEquals(1, tabs.getCurrentPos());

        // Tapping the first tab selects it and saves its index as the text "0".
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(0, tabs.getCurrentPos());
        assertEquals("0", AppContextProvider.getSettings().getString("CLIPART_LAST_TAB_ID"));
        // The built-in stickers' tab shows them by category (grid mode is off).
        ListView categories = (ListView) chooser.findViewById(R.id.cliparts_category_list);
        assertEquals("Stickers", texts(categories).get(0));
        // The strip is the sticker row inside the first category row; its cell 1 is sticker 1,
        // which the editor then places.
        RecyclerView strip = (RecyclerView) categories.findViewById(R.id.category_cliparts);
        assertEquals(1, pick(chooser, strip, 1, editor, request));
        assertEquals(1, placedSticker(editor));
    }
}
