/*
 * Tests the sticker editor under Robolectric with native graphics, so the pixels read from
 * rendered bitmaps come from real drawing. setUp writes a white 400 x 300 PNG as the photo, copies
 * the raw sticker_1 resource to the files directory and installs a sticker source that adds one
 * sticker of pack 2. Each test starts the editor either with an intent carrying a file path and
 * cookies, as another app does, or on the photo path kept in the settings. It then calls the
 * chooser result, item-click, click and touch handlers directly, idling the main looper after
 * each. Outcomes are read from the result intent, the operations manager, the bitmap cache, the
 * view's cookies and rendered bitmaps.
 */
package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.ixlevia.cameraplus.utils.StickerSourceProvider;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.StickerSource;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.SvgImageView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker editor as another app and the camera screen start it: placing, styling and saving
 * stickers, and the pro-pack check before saving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStickersActivityTest {
    /**
     * Id of the sticker ProSource adds; setUp waits for StickerManager to know it.
     */
    private static final int PRO_STICKER = 5000;
    private Application app;
    private File photo;

    /** The built-in stickers, plus one sticker of the locked pack 2. */
    private static class ProSource extends StickerSourceProvider {
        /**
         * Takes the base provider's list and appends the pro sticker with pack id 2, the pack
         * whose sku proPackStickerIsSavedOnlyOnceItsPackIsBought later marks as bought.
         */
        @Override
        public List<Clipart> getCliparts() {
            List<Clipart> cliparts = super.getCliparts();
            cliparts.add(new Clipart(PRO_STICKER, "/pro_star.svg", "", 2, 0));
            return cliparts;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Write permission is granted before the test writes files and starts the editor.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain white photo means any other colour over it comes from a sticker; its centre is
        // (200, 150).
        photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // sticker_1 is copied in 4 KB chunks to pro_star.svg in the files directory, the name the
        // ProSource sticker uses; read returns -1 at the end of the stream, which ends the loop.
        try (InputStream in = app.getResources().openRawResource(R.raw.sticker_1);
             FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "pro_star.svg"))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        StickerManager.getInstance().setStickerSource(new ProSource());
        // StickerManager may only know the new source's sticker later, so this polls for up to 5
        // seconds; unlike AddOnsStoreTest.waitFor it carries on without failing when time runs
        // out.
        long end = System.currentTimeMillis() + 5000;
        while (StickerManager.getInstance().getClipart(PRO_STICKER) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditorStickersActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out before sizes are read.
        EditorStickersActivity activity = Robolectric.buildActivity(EditorStickersActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private EditorStickersActivity startOnOwnPhoto() {
        // The photo reaches the editor through the settings, not the intent.
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getAbsolutePath());
        AppContextProvider.getSettings().putString("SELECTED_URI", "");
        // The cache's files are cleared and fetched again after the settings are written, so files
        // cached by an earlier test are not reused.
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);
        return start(new Intent());
    }

    /** The sticker chooser's answer. */
    private static void place(EditorStickersActivity activity, int stickerId) {
        // Hands the editor the chooser's result directly, RESULT_OK with request code 41 and the
        // sticker id in "id"; the idle lets the editor add and draw the sticker.
        activity.onActivityResult(41, Activity.RESULT_OK, new Intent().putExtra("id", stickerId));
        idle();
    }

    private static SvgImageView stickerView(Activity activity) {
        return (SvgImageView) activity.findViewById(R.id.dataImageView);
    }

    private static SvgCookies activeCookies(Activity activity) {
        // The tests take the last cookie as the sticker being edited; lastElement throws
        // NoSuchElementException when none is placed.
        Vector<SvgCookies> cookies = (Vector<SvgCookies>) stickerView(activity).getCookies();
        return cookies.lastElement();
    }

    private static Bitmap render(Activity activity) {
        SvgImageView view = stickerView(activity);
        // The view must be laid out, since Bitmap.createBitmap throws IllegalArgumentException for
        // a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Matches the colour exactly, alpha included, so blended edge pixels are not counted.
     */
    private static int countColor(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void menu(EditorStickersActivity activity, int itemId) {
        // Calls the editor's item-click handler with a fresh View carrying the menu id, and passes
        // that id as the row id too, instead of tapping a real row.
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.horizontal_list_view);
        android.view.View item = new android.view.View(activity);
        item.setId(itemId);
        activity.onItemClick(list, item, 0, itemId);
        idle();
    }

    private static void apply(EditorStickersActivity activity) {
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        idle();
    }

    @Test
    public void otherAppGetsItsCookiesBackWithTheEditedSticker() throws Exception {
        // Cookie 1 goes in unchanged and cookie 3 turned 30 degrees; both are expected back in
        // that order, followed by the sticker placed here.
        SvgCookies untouched = new SvgCookies(1);
        SvgCookies edited = new SvgCookies(3);
        edited.setAngle(30);
        JSONArray sent = new JSONArray().put(untouched.makeJSON()).put(edited.makeJSON());
        EditorStickersActivity activity = start(new Intent("com.ixlevia.photostudio.action.EDIT_STICKER")
                .putExtra("PS_EXTRA_FILE_PATH", photo.getAbsolutePath())
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", "com.example.posters")
                .putExtra("PS_EXTRA_COOKIE", sent.toString())
                .putExtra("CP_VERSION_CODE", 1));
        // the last cookie is placed for editing
        assertEquals(1, stickerView(activity).getStickersCount());
        // Sticker 0 is placed as a new sticker and flipped before apply finishes the activity.
        place(activity, 0);
        stickerView(activity).flipHorizontal();
        apply(activity);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.ixlevia.photostudio.action.EDIT_STICKER", result.getAction());
        JSONArray json = new JSONArray(result.getStringExtra("PS_EXTRA_COOKIE"));
        // The edited sticker 3 keeps its angle and is marked coloured, while the newly placed one
        // is flipped and not coloured.
        assertEquals(3, json.length());
        assertEquals(1, new SvgCookies(json.getJSONObject(0)).getId());
        SvgCookies back = new SvgCookies(json.getJSONObject(1));
        assertEquals(3, back.getId());
        assertEquals(30f, back.getAngle(), 0f);
        assertTrue(back.isColored);
        SvgCookies added = new SvgCookies(json.getJSONObject(2));
        assertEquals(0, added.getId());
        assertTrue(added.isFlipHorizontal());
        assertFalse(added.isColored);
        // a built-in sticker's picture is readable as an android.resource URI
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.sticker_1, added.getUri().toString());
    }

    @Test
    public void ownPhotoGetsTheStickersDrawnInAsOperation25() {
        // Clearing first makes the operation applied here the one at index 0.
        AppContextProvider.getOperationsManager().clear();
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 1);
        apply(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Operation op = AppContextProvider.getOperationsManager().getOperation(0);
        assertEquals(25, op.getType());
        Vector<SvgCookies> cookies = ((StickerOperationCookie) op.getCookie()).getCookies();
        assertEquals(1, cookies.size());
        assertEquals(1, cookies.get(0).getId());
        // the heart is drawn in the middle of the photo with the sticker colour; the corner stays white
        Bitmap result = BitmapCache.getInstance().getFiles(false).getBitmap();
        assertFalse(result.isRecycled());
        // (200, 150) is the centre of the 400 x 300 photo.
        assertEquals(AppContextProvider.getSettings().getInt("STICKER_COLOR"), result.getPixel(200, 150));
        assertEquals(Color.WHITE, result.getPixel(5, 5));
    }

    /**
     * The qualifiers give a 360 x 640 dp portrait screen at xhdpi, 720 x 1280 pixels, smaller than
     * the 1200 x 1600 photo.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void aPhotoLargerThanTheViewIsShownWhole() throws Exception {
        // a camera photo, white with a red column at its left edge and a blue one at its right
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // The red column covers x 0 to 39 and the blue one x 1160 to 1199. A new Canvas is needed
        // for the blue one: clipRect only narrows the first canvas's clip, and the two rects do
        // not overlap, so blue would draw nothing.
        canvas.clipRect(0, 0, 40, 1600);
        canvas.drawColor(Color.RED);
        canvas = new Canvas(bitmap);
        canvas.clipRect(1160, 0, 1200, 1600);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditorStickersActivity activity = start(new Intent("com.ixlevia.photostudio.action.EDIT_STICKER")
                .putExtra("PS_EXTRA_FILE_PATH", photo.getAbsolutePath()));
        Bitmap shown = render(activity);
        // Both 40-pixel edge columns show only if the photo's whole width fits the view; cropping,
        // or drawing it at its own 1200 pixel width, would lose at least one.
        assertTrue(countColor(shown, Color.RED) > 0);
        assertTrue(countColor(shown, Color.BLUE) > 0);
    }

    @Test
    public void zoomingInEnlargesThePlacedStickerWithThePhoto() {
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 1);
        int colour = AppContextProvider.getSettings().getInt("STICKER_COLOR");
        // Pixels of the sticker's colour measure its drawn area; zoom must enlarge it, and the
        // message shows both counts.
        int before = countColor(render(activity), colour);
        activity.findViewById(R.id.bottom_bar_zoom_in).performClick();
        idle();
        int after = countColor(render(activity), colour);
        assertTrue(before + " -> " + after, after > before);
    }

    @Test
    public void proPackStickerIsSavedOnlyOnceItsPackIsBought() {
        EditorStickersActivity activity = startOnOwnPhoto();
        // The pro sticker's pack 2 is locked, so apply stops at a dialog instead of finishing.
        place(activity, PRO_STICKER);
        apply(activity);
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());

        // the store stand-in sells nothing: only the test marks the pack bought
        String sku = AppContextProvider.getPackStore().getPack(2).getSku();
        // Once the sku is marked bought, the next apply passes the pack check and finishes with
        // RESULT_OK.
        assertTrue(AppContextProvider.getPackManager().markPurchased(sku));
        apply(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backWithChangesAsksToSave() {
        // The advice alert is switched off before the editor starts, so the latest dialog after
        // back is expected to be the save question.
        AppContextProvider.getSettings().putString("SHOW_STICKERS_ADVICE_ALERT", "0");
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 0);
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer leaves without saving, finishing with RESULT_CANCELED.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void dragMovesAndFlipMirrorsTheDrawnSticker() {
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 3);
        SvgImageView view = stickerView(activity);
        // (cx, cy) is the view centre, where the placed sticker sits; the points 10 pixels either
        // side must differ, or the flip check below would prove nothing.
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        Bitmap before = render(activity);
        int left = before.getPixel(cx - 10, cy);
        int right = before.getPixel(cx + 10, cy);
        assertNotEquals(left, right);

        menu(activity, R.id.menu_stickers_flip_horizontal);
        Bitmap flipped = render(activity);
        // A horizontal flip swaps the colours at cx - 10 and cx + 10.
        assertEquals(right, flipped.getPixel(cx - 10, cy));
        assertEquals(left, flipped.getPixel(cx + 10, cy));

        // The drag runs 40 pixels right in two moves; the left offset grows, and the colour that
        // sat at cx + 10 after the flip now lies at cx + 50.
        float offset = activeCookies(activity).getLeftOffset();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx + 20, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, cx + 40, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx + 40, cy, 0));
        idle();
        assertTrue(activeCookies(activity).getLeftOffset() > offset);
        assertEquals(left, render(activity).getPixel(cx + 40 + 10, cy));
    }

    @Test
    public void colourBorderGlowAndOpacityStyleTheSticker() {
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 0);
        int cx = stickerView(activity).getWidth() / 2;
        int cy = stickerView(activity).getHeight() / 2;

        // colour: a colour chosen in the grid fills the star and becomes the default
        menu(activity, R.id.menu_stickers_color);
        // The opaque value (alpha byte FF) is passed to the palette's listener directly.
        int red = 0xFFE53935;
        com.ixlevia.photostudio.listeners.ColorListener grid = colorGrid(activity);
        grid.onColorSelected(red);
        assertEquals(red, render(activity).getPixel(cx, cy));
        assertEquals(red, AppContextProvider.getSettings().getInt("STICKER_COLOR"));
        apply(activity);

        // opacity: the bar's percent (progress + 50) gives the alpha percent * 2.55; at 0 the
        // photo shows through the sticker
        CustomScrollBar alpha = (CustomScrollBar) activity.findViewById(R.id.sticker_alpha);
        // x = 1 lies just inside the bar's left end, progress -50, percent 0, alpha 0; at width -
        // 1, progress 50 gives percent 100 and alpha 100 * 2.55 = 255.
        slide(activity, alpha, 1);
        assertEquals(0, activeCookies(activity).getAlpha());
        assertEquals(Color.WHITE, render(activity).getPixel(cx, cy));
        slide(activity, alpha, alpha.getWidth() - 1);
        assertEquals(255, activeCookies(activity).getAlpha());
        assertEquals(red, render(activity).getPixel(cx, cy));

        // border: the bar's progress (-50..50) gives the width (progress + 50) / 5
        int borderColor = AppContextProvider.getSettings().getInt("STICKER_BORDER_COLOR");
        // Without a border no pixel has the border colour; the right end, progress 50, gives (50 +
        // 50) / 5 = 20, the left end, -50, gives 0.
        assertEquals(0, countColor(render(activity), borderColor));
        menu(activity, R.id.menu_stickers_border);
        CustomScrollBar bar = (CustomScrollBar) activity.findViewById(R.id.sticker_boder_size);
        slide(activity, bar, bar.getWidth() - 1);
        assertEquals(20, activeCookies(activity).getBorderSize());
        assertTrue(countColor(render(activity), borderColor) > 0);
        slide(activity, bar, 1);
        assertEquals(0, activeCookies(activity).getBorderSize());
        apply(activity);
        apply(activity);

        // glow: unset at first, it starts at alpha 127 and size 0.5 and is drawn around the star;
        // the cross drops it again
        Bitmap plain = render(activity);
        // A negative glow size stands for no glow.
        assertTrue(activeCookies(activity).getGlowSize() < 0);
        menu(activity, R.id.menu_stickers_glow);
        assertEquals(127, activeCookies(activity).getGlowAlpha());
        assertEquals(0.5f, activeCookies(activity).getGlowSize(), 0f);
        // Turning the glow on changes the rendered picture compared with the plain sticker.
        assertFalse(plain.sameAs(render(activity)));
        activity.onClick(activity.findViewById(R.id.bottom_bar_cross_button));
        idle();
        assertTrue(activeCookies(activity).getGlowSize() < 0);

    }

    @Test
    public void colourPickedFromThePhotoFillsTheStickerOnApply() {
        EditorStickersActivity activity = startOnOwnPhoto();
        place(activity, 0);
        menu(activity, R.id.menu_stickers_color);
        // After the picker button, a touch at x = 5 and half the view height picks the colour
        // there; the assertion expects the photo's white.
        activity.onClick(activity.findViewById(R.id.bottom_bar_color_picker));
        idle();
        SvgImageView view = stickerView(activity);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, view.getHeight() / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, view.getHeight() / 2, 0));
        apply(activity);
        // the palette was never opened: its colour does not replace the picked one
        assertEquals(Color.WHITE, activeCookies(activity).getNewColor());
    }

    @Test
    public void anotherAppsPathToNoPhotoOpensTheEditorWithoutAPhoto() {
        // The path names a file never written; the editor still starts and takes a sticker.
        EditorStickersActivity activity = start(new Intent("com.ixlevia.photostudio.action.EDIT_STICKER")
                .putExtra("PS_EXTRA_FILE_PATH", new File(app.getCacheDir(), "gone.png").getAbsolutePath()));
        place(activity, 1);
        assertEquals(1, stickerView(activity).getStickersCount());
    }

    /** The finger slides the bar's thumb to x; the bar reports its progress on the next frame. */
    private static void slide(EditorStickersActivity activity, CustomScrollBar bar, int x) {
        // Down, move and up all use the same x at half the bar's height, so the thumb ends at x.
        long t = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Calling onProgressChanged here makes the activity read the new progress at once; the
        // idle lets it redraw.
        activity.onProgressChanged(bar);
        idle();
    }

    private static com.ixlevia.photostudio.listeners.ColorListener colorGrid(EditorStickersActivity activity) {
        // Breadth-first search from the colour panel through nested ViewGroups. It does not stop
        // at a match, so with several palettes the last one found wins; with none, grid stays null
        // and getColorListener throws NullPointerException.
        com.ixlevia.photostudio.visual.components.ColorPaletteView grid = null;
        android.view.View panel = activity.findViewById(R.id.color_component);
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(panel);
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof com.ixlevia.photostudio.visual.components.ColorPaletteView) {
                grid = (com.ixlevia.photostudio.visual.components.ColorPaletteView) v;
            } else if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        return grid.getColorListener();
    }
}
