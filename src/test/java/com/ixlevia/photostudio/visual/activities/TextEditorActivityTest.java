/*
 * Drives the text editor under Robolectric with native graphics on a fixed 360 by 640 dp xhdpi
 * portrait screen. It checks the TextCookie the editor view holds, the result the editor gives
 * back, the operations it saves and the pixels it draws. Each test starts the editor either on an
 * EDIT_TEXT intent from another app or on the app's own photo set through the settings; both point
 * at a 64 by 48 reddish JPEG written in setUp. Every action helper ends in idle, which advances
 * the main looper and draws the window several times, because the editor places its text only once
 * it is drawn. Colours are compared with tolerances, since JPEG and drawing shift exact values;
 * only pick needs exact palette colours.
 */
package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.algorithm.TextRenderTask;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.StyleItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.TextEditorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class TextEditorActivityTest {
    /** Palette colours: the text editor keeps only colours of its palette. */
    private static final int BLUE = 0xFF007CCE;
    /**
     * Each must match a palette cell's drawn pixels exactly, since pick scans for the colour
     * without tolerance.
     */
    private static final int RED = 0xFFF00029;
    private static final int YELLOW = 0xFFFEF200;

    /**
     * Both are set again before every test; photo is the file that both kinds of start point at.
     */
    private Application app;
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        photo = new File(app.getCacheDir(), "photo.jpg");
        // A 64 by 48 photo in (200, 40, 40) is saved as JPEG at quality 95, so read-back pixels
        // only come close; the tests allow 12 per channel.
        Bitmap source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private Intent otherApp() {
        // An explicit intent with the external edit action, the photo's path, a calling package
        // name and "[]", an empty JSON array, as the cookie extra; the round-trip test later wraps
        // one cookie in brackets the same way.
        return new Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity.class)
                .putExtra("PS_EXTRA_FILE_PATH", photo.getAbsolutePath())
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", "com.other.app")
                .putExtra("PS_EXTRA_COOKIE", "[]");
    }

    /** The app's own photo, as the camera screen leaves it. */
    private Intent ownPhoto() {
        // The settings are written before the cache's file list is dropped and fetched again, so
        // the cache follows this photo and not one from an earlier test.
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getAbsolutePath());
        AppContextProvider.getSettings().putString("SELECTED_URI", "");
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);
        return new Intent(app, TextEditorActivity.class);
    }

    /** The screen comes up and is drawn once, which gives the text its place on the photo. */
    private static TextEditorActivity start(Intent intent) {
        // setup creates, starts, resumes and shows the activity before idle draws it.
        TextEditorActivity activity = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        idle(activity);
        return activity;
    }

    /** The editor on the app's own photo with the text typed and the main menu ("more") open. */
    private TextEditorActivity more(String text) {
        // The text is typed first, then the cross and the "more" category are clicked, in that
        // order, which leaves the main menu list shown for menu().
        TextEditorActivity activity = start(ownPhoto());
        type(activity, text);
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_more);
        return activity;
    }

    private static void idle(Activity activity) {
        // Ten rounds of 50 ms, half a second in all, so delayed posts come due. After each round
        // the whole window is drawn into a bitmap of its size, which needs the window laid out
        // with a non-zero size, since createBitmap refuses zero.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View screen = activity.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // what the last drawing posted runs before the next touch, as on a device
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(TextEditorActivity activity, int id) {
        // A plain click on the view with that id, followed by the same idle as every other step.
        activity.findViewById(id).performClick();
        idle(activity);
    }

    private static void type(TextEditorActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.bottom_bar_edit_text)).setText(text);
        // Setting the text directly runs the field's text listeners, and idle lets the editor
        // redraw with the new text.
        idle(activity);
    }

    /** An item of the main menu list. */
    private static void menu(TextEditorActivity activity, int id) {
        // The list's click handler is called directly with a bare view carrying the item's id and
        // that same id as row id; position is always 0, so only those ids say which item was
        // chosen.
        View item = new View(activity);
        item.setId(id);
        activity.onItemClick((AdapterView<?>) activity.findViewById(R.id.horizontal_list_view), item, 0, id);
        idle(activity);
    }

    /** The item at position of a list or grid, as a tap on it. */
    private static void tap(TextEditorActivity activity, int listId, int position) {
        AdapterView<?> list = activity.findViewById(listId);
        // The row view is made fresh by the adapter rather than taken from the screen, so a
        // position out of view can be tapped too; the row id comes from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle(activity);
    }

    /** A colour of the palette grid, tapped on the first cell drawn in it. */
    private static void pick(TextEditorActivity activity, int color) {
        // The palette is drawn into a bitmap and scanned row by row for the first pixel exactly
        // equal to color; when none matches, the index runs past the array and the test fails with
        // an exception.
        ColorPaletteView grid = palette(activity.getWindow().getDecorView());
        Bitmap drawn = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(drawn));
        int w = drawn.getWidth(), i = 0;
        int[] pixels = new int[w * drawn.getHeight()];
        drawn.getPixels(pixels, 0, w, 0, 0, w, drawn.getHeight());
        while (pixels[i] != color) {
            i++;
        }
        // The run of matching pixels to the right gives the cell's width, and the tap goes to its
        // middle, taking the cell as tall as it is wide: a first match at index 3 * w + 10 with a
        // run of 20 gives x = 10 + 10 = 20 and y = 3 + 10 = 13.
        int side = 0;
        while (pixels[i + side] == color) {
            side++;
        }
        long t = SystemClock.uptimeMillis();
        float x = i % w + side / 2f, y = i / w + side / 2f;
        // A down and, 10 ms later, an up at the same point make a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(activity);
    }

    /**
     * Searches the view tree depth first for the first palette view; returns null when there is
     * none.
     */
    private static ColorPaletteView palette(View view) {
        if (view instanceof ColorPaletteView) {
            return (ColorPaletteView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ColorPaletteView found = palette(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The bottom bar's slider, dragged to the fraction of its width. */
    private static void slide(TextEditorActivity activity, int id, float fraction) {
        // The slider is looked up inside the configuration bar, since the outline menu's size
        // button shares its id.
        CustomScrollBar bar = activity.findViewById(R.id.configuration_component_layout).findViewById(id);
        Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        long t = SystemClock.uptimeMillis();
        // The touch lands at the fraction of the width on the middle line, so a width of 600 and a
        // fraction of 0.8 give x = 480. Down, move and up at that one point, 10 ms apart, drag the
        // thumb there.
        int x = (int) (bar.getWidth() * fraction), y = bar.getHeight() / 2;
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle(activity);
    }

    private static void back(TextEditorActivity activity) {
        activity.onBackPressed();
        idle(activity);
    }

    private static void answer(TextEditorActivity activity, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(activity);
    }

    private static TextCookie cookie(TextEditorActivity activity) {
        // The editor view's cookie is the text being edited; it is read afresh after each step.
        return (TextCookie) ((TextEditorView) activity.findViewById(R.id.mainImage)).getCookie();
    }

    /** Bounds-free count of the pixels near colour. */
    private static int count(Bitmap bitmap, int color) {
        // A pixel counts when its red, green and blue differ from color by under 60 in all, alpha
        // ignored: (190, 48, 35) against (200, 40, 40) differs by 10 + 8 + 5 = 23 and counts.
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                        + Math.abs(Color.blue(c) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The position of the first item of the grid or list with the id (and pack, unless -1). */
    private static int find(TextEditorActivity activity, int listId, int id, int packId) {
        // The items must be Miniatures, and the id may also be a view id, such as add_texture or
        // addon_install, that marks a special tile. The first match in adapter order wins; with
        // none, an AssertionError names the id and the pack.
        AdapterView<?> list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Miniature item = (Miniature) list.getAdapter().getItem(i);
            if (item.getId() == id && (packId == -1 || item.getPackId() == packId)) {
                return i;
            }
        }
        throw new AssertionError("no item " + id + " of pack " + packId);
    }

    /** The editor's picture with the text, as it is shown. */
    private static Bitmap drawn(TextEditorActivity activity) {
        View view = activity.findViewById(R.id.mainImage);
        // The view is drawn at its laid-out size, so it must already have been laid out.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void editTextIntentOnAPhotoFileShowsThePhotoWithTheKeyboardBar() throws Exception {
        TextEditorActivity activity = start(otherApp());

        TextEditorView editor = activity.findViewById(R.id.mainImage);
        Bitmap shown = editor.getBackgroundBitmap();
        assertNotNull("the editor shows the photo", shown);
        // The shown bitmap may be scaled, so only its aspect ratio, 64 / 48 or about 1.33, is
        // compared, within 0.05.
        assertEquals(64 / (float) 48, shown.getWidth() / (float) shown.getHeight(), 0.05f);
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Red near 200 at the centre shows that the photo itself is drawn.
        assertEquals(200, Color.red(pixel), 12);
        assertTrue(activity.findViewById(R.id.bottom_bar_edit_text).isShown());
    }

    @Test
    public void anotherAppGetsBackTheCookieOfTheStyledTextAndItRendersAgain() {
        TextEditorActivity activity = start(otherApp());
        type(activity, "HELLO");
        click(activity, R.id.bottom_bar_cross_button);
        // a font, from the fonts list
        click(activity, R.id.menu_category_fonts);
        // The font at position 2 is the one with id 2, as the returned cookie shows.
        tap(activity, R.id.fonts_phrases_grid_view, 2);
        click(activity, R.id.menu_category_more);
        // the fill colour: a second tap on a colour keeps it
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_color);
        pick(activity, BLUE);
        pick(activity, BLUE);
        back(activity);
        // the outline: its colour, then its size
        menu(activity, R.id.text_editor_border);
        pick(activity, RED);
        pick(activity, RED);
        back(activity);
        // The outline size slider is dragged to 0.8, which must give a size above zero.
        slide(activity, R.id.menu_border_size, 0.8f);
        back(activity);
        // a speech bubble
        menu(activity, R.id.text_editor_background);
        // The SVG bubbles are chosen, then bubble 1; the two backs close its list and the
        // background menu.
        click(activity, R.id.substrate_svg);
        tap(activity, R.id.horizontal_list_view, 1);
        back(activity);
        back(activity);
        // back asks to save; yes hands the cookie back
        back(activity);
        // Yes closes the editor with RESULT_OK and the cookie as JSON in the cookie extra.
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.ixlevia.photostudio.action.EDIT_TEXT", result.getAction());
        // The extra is parsed with the app's own Gson as a single cookie, not as an array.
        TextCookie cookie = TextCookieManager.getInstance().getGson()
                .fromJson(result.getStringExtra("PS_EXTRA_COOKIE"), TextCookie.class);
        assertEquals("HELLO", cookie.getText());
        assertEquals(2, cookie.getFontId());
        assertEquals(BLUE, cookie.getFontColor());
        assertEquals(RED, cookie.getBorderColor());
        assertTrue(cookie.getBorderSize() > 0);
        assertEquals(DrawFigureBgHelper.DrawType.SVG, cookie.getDrawType());
        assertEquals(1, cookie.getBubbleId());
        // The bubble must travel in the JSON as bubbleUri, so the caller can draw it without the
        // editor.
        assertTrue("the bubble is handed on", result.getStringExtra("PS_EXTRA_COOKIE").contains("\"bubbleUri\""));

        // the calling app draws the cookie: the outlined text on the bubble, in the cookie's box
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A white 400 by 300 picture is drawn on through its pixel array, and the array is then
        // written back.
        picture.eraseColor(Color.WHITE);
        int[] pixels = new int[400 * 300];
        picture.getPixels(pixels, 0, 400, 0, 0, 400, 300);
        new TextRenderTask(pixels, 400, 300, null, cookie).drawText();
        picture.setPixels(pixels, 0, 400, 0, 0, 400, 300);
        // The cookie's position and size are fractions of the picture: a cx of 0.25 gives left 100
        // and a width of 0.5 gives 200 pixels, cut down so the box stays inside the picture.
        int left = Math.round(cookie.getCx() * 400), top = Math.round(cookie.getCy() * 300);
        Bitmap box = Bitmap.createBitmap(picture, left, top, Math.min(400 - left, Math.round(cookie.getWidth() * 400)),
                Math.min(300 - top, Math.round(cookie.getHeight() * 300)));
        // More than 100 pixels must be near the outline's red, and over a third of the box near
        // the fill's blue.
        assertTrue(count(box, RED) > 100);
        assertTrue(count(box, BLUE) > box.getWidth() * box.getHeight() / 3);

        // the calling app sends the cookie back: the editor opens with that text
        TextEditorActivity again = start(otherApp().putExtra("PS_EXTRA_COOKIE", "[" + result.getStringExtra("PS_EXTRA_COOKIE") + "]"));
        // The reopened editor's cookie has the text and fill colour of the one handed back.
        assertEquals("HELLO", cookie(again).getText());
        assertEquals(BLUE, cookie(again).getFontColor());
    }

    /** The photo picked from the gallery through the colour menu's browse grid fills the text; returns its texture id. */
    private static int browseTexture(TextEditorActivity activity, File picked) {
        // The add tile is found by its view id, add_texture; its tap asks for a picture, and the
        // answer is the file's uri.
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_browse);
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, R.id.add_texture, -1));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        idle(activity);
        // The cookie's texture id now names the picture just taken in.
        return cookie(activity).getTextureId();
    }

    /** A texture from the gallery is listed under browse; tapped again, a drag moves it inside the text. */
    @Test
    public void aBrowsedTextureTappedAgainIsMovedInsideTheText() {
        TextEditorActivity activity = more("MOVE");
        int texture = browseTexture(activity, photo);
        // A second tap on the chosen texture makes a drag move the texture instead of the text.
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, texture, -1));
        float cx = cookie(activity).getCx();
        View view = activity.findViewById(R.id.mainImage);
        long t = SystemClock.uptimeMillis();
        // An 80 pixel drag rightwards from the middle must shift the texture's x offset and leave
        // the text's cx within 0.001.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 80, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 80, y, 0));
        idle(activity);
        assertTrue("the texture moved", cookie(activity).getShaderXOffset() > 0);
        assertEquals("the text stayed", cx, cookie(activity).getCx(), 0.001f);
        assertEquals(texture, cookie(activity).getTextureId());
        // back: the browse categories again
        back(activity);
        assertTrue(activity.findViewById(R.id.background_categories).isShown());
    }

    /** The photo of a browsed texture is deleted before the save: the text is saved in its plain colour. */
    @Test
    public void aTextWhoseBrowsedTextureIsDeletedIsSavedInItsPlainColour() throws Exception {
        File picked = new File(app.getCacheDir(), "texture.jpg");
        // A copy is taken, so deleting it leaves the test photo in place.
        java.nio.file.Files.copy(photo.toPath(), picked.toPath());
        TextEditorActivity activity = more("GONE");
        int texture = browseTexture(activity, picked);
        // The copy is deleted while it is the selected texture, before the save.
        assertTrue(picked.delete());
        // back to the main menu, then back asks to save
        back(activity);
        back(activity);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        // The saved operation still names the texture. Pixels near white can only come from the
        // text, since the reddish photo is 55 + 215 + 215 away from white.
        assertEquals(texture, ((TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie()).getTextureId());
        assertTrue(count(BitmapCache.getInstance().getPhoto().getBitmap(), Color.WHITE) > 0);
    }

    @Test
    public void theMaskBarsFlipButtonsFlipTheMaskNotTheText() {
        TextEditorActivity activity = more("FLIP");
        // Mask 1 is chosen, and the flip buttons then act on it.
        menu(activity, R.id.text_editor_mask);
        tap(activity, R.id.horizontal_list_view, 1);
        click(activity, R.id.menu_flip_horizontal);
        click(activity, R.id.menu_flip_vertical);
        assertTrue(cookie(activity).isMaskFlipH() && cookie(activity).isMaskFlipV());
        // The text's own flips stay off.
        assertFalse(cookie(activity).isFlipHorizontal() || cookie(activity).isFlipVertical());
    }

    @Test
    public void theEyedropperColoursTheTextWithAColourOfThePhoto() {
        TextEditorActivity activity = more("EYE");
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_color);
        // The colour picker button shows the eyedropper's layer over the photo.
        click(activity, R.id.bottom_bar_color_picker);
        View picker = activity.findViewById(R.id.color_picker_layout);
        assertTrue("the loupe's layer is shown", picker.isShown());
        long t = SystemClock.uptimeMillis();
        // A tap 20 pixels from the left, halfway down, picks a colour from the photo, and apply
        // gives it to the text, so it must be close to the photo's (200, 40, 40).
        float x = 20, y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(activity);
        click(activity, R.id.bottom_bar_apply_button);
        int color = cookie(activity).getFontColor();
        assertEquals(200, Color.red(color), 12);
        assertEquals(40, Color.green(color), 12);
        assertEquals(40, Color.blue(color), 12);
    }

    @Test
    public void aTextOnAPathIsPlacedByItsOffsetSlider() {
        TextEditorActivity activity = more("PATH");
        menu(activity, R.id.text_editor_path);
        // Path 1 is chosen, which fills the path cookie and shows its settings.
        tap(activity, R.id.horizontal_list_view, 1);
        assertTrue("a path is set", cookie(activity).getTextPathCookie() != null);
        assertTrue("the path settings are shown", activity.findViewById(R.id.menu_text_path_h_offset).isShown());
        click(activity, R.id.menu_text_path_h_offset);
        // Dragging the offset slider to 0.9 must give an offset above 0.8.
        slide(activity, R.id.menu_text_path_h_offset, 0.9f);
        assertTrue(cookie(activity).getTextPathCookie().getLeftOffset() > 0.8f);
        // back: the main menu, the path kept and its settings put away
        back(activity);
        assertFalse(activity.findViewById(R.id.text_path_menu_layout).isShown());
        assertTrue(cookie(activity).getTextPathCookie().getLeftOffset() > 0.8f);
    }

    @Test
    public void theOutlineTakesAGradientAndATextureFromItsGrids() {
        TextEditorActivity activity = more("EDGE");
        menu(activity, R.id.text_editor_border);
        click(activity, R.id.menu_category_gradient);
        AdapterView<?> grid = activity.findViewById(R.id.grid_view);
        // The gradient's id is read from the adapter before the tap, since the test knows only its
        // position.
        int gradient = (int) grid.getAdapter().getItemId(2);
        tap(activity, R.id.grid_view, 2);
        assertEquals(gradient, cookie(activity).getBorderGradientId());
        click(activity, R.id.menu_category_texture);
        // Texture 1 then takes the gradient's place, and the gradient id goes back to -1.
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, 1, -1));
        assertEquals(1, cookie(activity).getBorderTextureId());
        assertEquals(-1, cookie(activity).getBorderGradientId());
    }

    @Test
    public void aSecondTapOnAFilledShapeOpensItsFillAndATextureFillsIt() {
        TextEditorActivity activity = more("FILL");
        menu(activity, R.id.text_editor_background);
        // Shape 7 is tapped twice: the second tap opens its fill categories in place of the shape
        // list.
        tap(activity, R.id.horizontal_list_view, find(activity, R.id.horizontal_list_view, 7, -1));
        tap(activity, R.id.horizontal_list_view, find(activity, R.id.horizontal_list_view, 7, -1));
        assertTrue(activity.findViewById(R.id.substrate_bg_categories).isShown());
        assertFalse(activity.findViewById(R.id.substrate_categories).isShown());
        click(activity, R.id.substrate_fill_texture);
        // Texture 1 as the fill turns the draw type to IMAGE.
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, 1, -1));
        assertEquals(DrawFigureBgHelper.DrawType.IMAGE, cookie(activity).getDrawType());
        assertEquals(1, cookie(activity).getBackgroundTextureId());
        // back: the main menu, the filled shape kept
        back(activity);
        // Back hides the fill categories and keeps the filled shape.
        assertFalse(activity.findViewById(R.id.substrate_bg_categories).isShown());
        assertTrue(activity.findViewById(R.id.horizontal_list_view).isShown());
        assertEquals(DrawFigureBgHelper.DrawType.IMAGE, cookie(activity).getDrawType());
    }

    @Test
    public void backOutOfABubblesGlowPutsTheGlowBackAndThenShowsTheMainMenu() {
        TextEditorActivity activity = more("GLOW");
        // The text's glow strength is kept, to check that the bubble's glow leaves it alone.
        int textGlow = cookie(activity).getGlowAlpha();
        menu(activity, R.id.text_editor_background);
        click(activity, R.id.substrate_svg);
        tap(activity, R.id.horizontal_list_view, 1);
        // Bubble 1 is tapped twice to open its menu; its glow size is kept before the slider
        // changes it.
        tap(activity, R.id.horizontal_list_view, 1);
        float glow = cookie(activity).getBubbleGlowSize();
        click(activity, R.id.menu_bubble_glow);
        slide(activity, R.id.menu_glow_size, 0.9f);
        click(activity, R.id.menu_glow_color);
        pick(activity, YELLOW);
        back(activity);
        // After the first back, the text's glow is unchanged; after the second, the bubble's glow
        // size has gone back to its value from before the slider.
        assertEquals(textGlow, cookie(activity).getGlowAlpha());
        back(activity);
        assertEquals(glow, cookie(activity).getBubbleGlowSize(), 0.001f);
        // back from the bubble's menu: the main menu
        back(activity);
        assertFalse(activity.findViewById(R.id.text_bubble_menu_layout).isShown());
        assertTrue(activity.findViewById(R.id.horizontal_list_view).isShown());
        // The main list no longer holds the bubbles' miniature adapter.
        assertFalse(((AdapterView<?>) activity.findViewById(R.id.horizontal_list_view)).getAdapter() instanceof MiniatureAdapter);
    }

    @Test
    public void aStyleIsPreviewedInItsGridAndKeptByASecondTap() {
        TextEditorActivity activity = more("STYLE");
        menu(activity, R.id.text_editor_styles);
        AdapterView<?> grid = activity.findViewById(R.id.text_tamplate_grid_view);
        // The grid must be shown at least one row high.
        assertTrue("a row of styles is shown", grid.isShown() && grid.getHeight() >= grid.getChildAt(0).getHeight());
        StyleItem style = (StyleItem) grid.getAdapter().getItem(1);
        // The first tap puts the style's gradient on the text but keeps the grid open; the second
        // keeps the style and closes the grid.
        tap(activity, R.id.text_tamplate_grid_view, 1);
        assertEquals(style.getGradientId(), cookie(activity).getGradientId());
        assertTrue("a first tap previews", grid.isShown());
        tap(activity, R.id.text_tamplate_grid_view, 1);
        assertFalse("a second tap keeps it", grid.isShown());
        assertEquals(style.getGradientId(), cookie(activity).getGradientId());
    }

    @Test
    public void aStylesGradientOpensItsPacksGridWhoseGradientsFillTheText() {
        TextEditorActivity activity = more("STYLE");
        menu(activity, R.id.text_editor_styles);
        // Two taps keep style 1 before the colour menu's gradients are opened.
        tap(activity, R.id.text_tamplate_grid_view, 1);
        tap(activity, R.id.text_tamplate_grid_view, 1);
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_gradient);
        AdapterView<?> grid = activity.findViewById(R.id.grid_view);
        // Item 0's id is read before the tap and must become the text's gradient.
        int gradient = (int) grid.getAdapter().getItemId(0);
        tap(activity, R.id.grid_view, 0);
        assertEquals(gradient, cookie(activity).getGradientId());
    }

    @Test
    public void maskModeWritesAMaskFileThatTheMaskListThenOffers() {
        // IS_MASK_MODE makes apply write a mask file instead of saving an operation.
        TextEditorActivity activity = start(ownPhoto().putExtra("IS_MASK_MODE", true));
        type(activity, "MASK");
        click(activity, R.id.bottom_bar_apply_button);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppContextProvider.getOperationsManager().isEmpty());
        // The file's path is kept in the USER_MASK preferences under the mask's id, 10000.
        String path = app.getSharedPreferences("USER_MASK", Context.MODE_PRIVATE).getString("10000", null);
        Bitmap mask = BitmapFactory.decodeFile(path);
        // black text on white, the size of the photo
        assertEquals(64 / (float) 48, mask.getWidth() / (float) mask.getHeight(), 0.05f);
        // The mask needs some black text, and white over more than half of it.
        assertTrue(count(mask, Color.BLACK) > 0);
        assertTrue(count(mask, Color.WHITE) > mask.getWidth() * mask.getHeight() / 2);

        // the mask list offers it, and its black text is cut out of a text it covers
        TextEditorActivity editor = start(ownPhoto());
        // Three lines make the text large enough for the mask to cut visible holes in it.
        type(editor, "MASKED\nMASKED\nMASKED");
        click(editor, R.id.bottom_bar_cross_button);
        click(editor, R.id.menu_category_more);
        menu(editor, R.id.text_editor_mask);
        // This local photo shadows the field and counts the photo-coloured pixels before the mask;
        // more of them afterwards means the mask cut text away.
        int photo = count(drawn(editor), Color.rgb(200, 40, 40));
        tap(editor, R.id.horizontal_list_view, find(editor, R.id.horizontal_list_view, 10000, -1));
        assertEquals(10000, cookie(editor).getMaskId());
        assertTrue(count(drawn(editor), Color.rgb(200, 40, 40)) > photo);
        // a second tap keeps it; the saved photo is drawn with the mask too
        tap(editor, R.id.horizontal_list_view, find(editor, R.id.horizontal_list_view, 10000, -1));
        back(editor);
        answer(editor, DialogInterface.BUTTON_POSITIVE);
        // The saved operation keeps mask 10000, and the saved photo holds pixels near white, which
        // only the text gives.
        assertEquals(10000, ((TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie()).getMaskId());
        assertTrue(count(BitmapCache.getInstance().getPhoto().getBitmap(), Color.WHITE) > 0);
    }

    @Test
    public void aSavedTextOperationOpensAgainAndIsReplaced() {
        TextEditorActivity first = start(ownPhoto());
        type(first, "FIRST");
        // Applying saves exactly one operation.
        click(first, R.id.bottom_bar_apply_button);
        assertEquals(1, AppContextProvider.getOperationsManager().getOperations().size());

        // a built-in fill texture is kept when the operation opens again
        ((TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie()).setTextureId(1);

        // OPERATION_POSITION 0 opens the saved operation; applying it again must replace it, so
        // the count stays at one.
        TextEditorActivity again = start(new Intent(app, TextEditorActivity.class).putExtra("OPERATION_POSITION", 0));
        assertEquals("FIRST", cookie(again).getText());
        assertEquals(1, cookie(again).getTextureId());
        type(again, "AGAIN");
        click(again, R.id.bottom_bar_apply_button);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(1, AppContextProvider.getOperationsManager().getOperations().size());
        assertEquals("AGAIN", ((TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie()).getText());
    }

    @Test
    public void eachMagicTemplateGivesItsColoursFillAndFont() {
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "MAGIC");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        tap(activity, R.id.fonts_phrases_grid_view, 2);
        click(activity, R.id.menu_category_more);
        // Each flag must be set by some template among the twelve shuffles.
        boolean colour = false, font = false;
        // the twelve built-in templates, each once: outline and glow take colours, not gradient ids
        for (int i = 0; i < 12; i++) {
            // After each shuffle, an outline with a size, or a glow with a size above zero, must
            // have an alpha of 255.
            click(activity, R.id.mb_shuffle);
            TextCookie cookie = cookie(activity);
            assertTrue(cookie.getBorderSize() == 0 || Color.alpha(cookie.getBorderColor()) == 255);
            assertTrue(cookie.getGlowSize() <= 0 || Color.alpha(cookie.getGlowColor()) == 255);
            colour |= cookie.getFontColor() == 0xFF611600;
            font |= cookie.getFontId() == 10;
        }
        assertTrue("a template's text colour", colour);
        assertTrue("a template's font", font);
    }

    @Test
    public void theMainMenuComesBackAfterTheGlowMenu() {
        TextEditorActivity activity = more("GLOW");
        // After the glow menu, back shows the main list, and the shadow menu then opens with its
        // radius slider.
        menu(activity, R.id.text_editor_glow);
        slide(activity, R.id.menu_glow_size, 0.8f);
        back(activity);
        assertTrue(activity.findViewById(R.id.horizontal_list_view).isShown());
        menu(activity, R.id.text_editor_shadow);
        assertTrue(activity.findViewById(R.id.menu_shadow_radius).isShown());
    }

    @Test
    public void aFavouriteFontIsOfferedInTheFavourites() {
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "FAV");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        // Font 2 is marked favourite; tapping the last tile of the font grid then leaves a list of
        // one, font 2.
        tap(activity, R.id.fonts_phrases_grid_view, 2);
        click(activity, R.id.bottom_bar_favorite_button);
        AdapterView<?> fonts = activity.findViewById(R.id.fonts_phrases_grid_view);
        tap(activity, R.id.fonts_phrases_grid_view, fonts.getAdapter().getCount() - 1);
        assertEquals(1, fonts.getAdapter().getCount());
        assertEquals(2, fonts.getAdapter().getItemId(0));
    }

    @Test
    public void theAlignmentChoicesAlignTheTextAsNamed() {
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "LEFT\nRIGHT");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_more);
        // Names and alignments pair by index: "Right" is ALIGN_OPPOSITE and "Centre" is
        // ALIGN_CENTER.
        String[] names = {"Right", "Centre"};
        Layout.Alignment[] alignments = {Layout.Alignment.ALIGN_OPPOSITE, Layout.Alignment.ALIGN_CENTER};
        for (int i = 0; i < names.length; i++) {
            menu(activity, R.id.text_editor_aligment);
            // The menu item opens a dialog; each row whose text equals the name is clicked, with
            // no view.
            AdapterView<?> choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int j = 0; j < choices.getAdapter().getCount(); j++) {
                if (names[i].equals(choices.getAdapter().getItem(j))) {
                    choices.performItemClick(null, j, j);
                }
            }
            idle(activity);
            assertEquals(alignments[i], cookie(activity).getFontAlign());
        }
    }

    @Test
    public void undoReturnsThePreviousStateAndRedoTheNext() {
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "UNDO");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        tap(activity, R.id.fonts_phrases_grid_view, 2);
        click(activity, R.id.menu_category_more);
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_color);
        pick(activity, BLUE);
        pick(activity, BLUE);
        back(activity);
        assertEquals(BLUE, cookie(activity).getFontColor());

        // Undo steps back over the colour only, so the font chosen before stays 2; redo puts the
        // blue back.
        click(activity, R.id.bottom_bar_undo);
        assertFalse(BLUE == cookie(activity).getFontColor());
        assertEquals(2, cookie(activity).getFontId());
        click(activity, R.id.bottom_bar_redo);
        assertEquals(BLUE, cookie(activity).getFontColor());
    }

    @Test
    public void backClosesTheInnermostPanelThenAsksAboutTheChanges() {
        TextEditorActivity activity = more("BACK");
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_color);
        // The colour panel hides the main list while it is open.
        assertTrue(activity.findViewById(R.id.color_component).isShown());
        assertFalse(activity.findViewById(R.id.horizontal_list_view).isShown());

        // One back closes the panel and the browse categories and shows the main list, with no
        // dialog.
        back(activity);
        assertFalse(activity.findViewById(R.id.color_component).isShown());
        assertFalse(activity.findViewById(R.id.background_categories).isShown());
        assertTrue(activity.findViewById(R.id.horizontal_list_view).isShown());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // with nothing open, back asks to save; no leaves without a result
        back(activity);
        // No gives RESULT_CANCELED, a finishing activity and no saved operation.
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(AppContextProvider.getOperationsManager().isEmpty());
    }

    @Test
    public void thePaletteColoursWhatTheOpenPanelEdits() {
        TextEditorActivity activity = more("ROUTE");

        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_color);
        // In the fill colour panel, a single pick already colours the text.
        pick(activity, BLUE);
        assertEquals(BLUE, cookie(activity).getFontColor());
        pick(activity, BLUE);
        back(activity);

        menu(activity, R.id.text_editor_border);
        // With the outline menu open, the palette colours the outline and leaves the fill blue;
        // two backs return to the main list.
        pick(activity, RED);
        assertEquals(RED, cookie(activity).getBorderColor());
        assertEquals(BLUE, cookie(activity).getFontColor());
        back(activity);
        back(activity);

        menu(activity, R.id.text_editor_glow);
        click(activity, R.id.menu_glow_color);
        // In the glow colour panel, the palette colours the glow.
        pick(activity, YELLOW);
        assertEquals(YELLOW, cookie(activity).getGlowColor());
        assertEquals(BLUE, cookie(activity).getFontColor());
    }

    @Test
    public void theOutlineMenuOffersItsFillCategoriesAndATextureTapLeavesTheTextOffAPath() {
        TextEditorActivity activity = more("EDGE");
        menu(activity, R.id.text_editor_border);
        // The outline menu shows the texture category and lays out the gradient one with a width.
        assertTrue(activity.findViewById(R.id.menu_category_texture).isShown());
        assertTrue(activity.findViewById(R.id.menu_category_gradient).getWidth() > 0);
        click(activity, R.id.menu_category_texture);
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, 1, -1));
        // A texture tap leaves the path cookie with path id -1, no path.
        assertEquals(-1, cookie(activity).getTextPathCookie().getTextPathId());
    }

    @Test
    public void aFontFileChosenFromStorageIsAddedAndWritesTheText() throws Exception {
        // A copy of the bundled font3.ttf is written to external storage as added.ttf, in 8 KB
        // reads until read returns no more bytes.
        File font = new File(Environment.getExternalStorageDirectory(), "added.ttf");
        font.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("fonts/font3.ttf"); FileOutputStream out = new FileOutputStream(font)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "FONT");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        // The add button opens a dialog listing files, and the row ending in added.ttf is clicked.
        click(activity, R.id.bottom_bar_add_button);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        AdapterView<?> files = chooser.getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (String.valueOf(files.getAdapter().getItem(i)).endsWith("added.ttf")) {
                files.performItemClick(null, i, i);
            }
        }
        idle(activity);

        int fontId = cookie(activity).getFontId();
        // The new font's id points at that file, and the font is among the custom fonts.
        assertEquals(font.getPath(), FontLibrary.getInstance().getFont(fontId).getPath());
        assertTrue(FontLibrary.getInstance().getCustomFonts().contains(FontLibrary.getInstance().getFont(fontId)));
    }

    /**
     * A locked texture pack from the pack server, installed: its textures are in the texture list,
     * and one is refused until the test's own purchase unlocks the pack.
     */
    @Test
    public void aLockedPacksTextureAppliesOnlyAfterTheTestsPurchase() throws Exception {
        // Pack 302 must appear in the store's list before it can be downloaded.
        final int marble = 302;
        AddOnsStoreTest.useServer();
        PackDownloadManager.getInstance().refreshPackList();
        AddOnsStoreTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppContextProvider.getPackStore().getPack(marble) != null;
            }
        });
        PackDownloadManager.getInstance().download(marble);
        AddOnsStoreTest.awaitDownload(marble);

        TextEditorActivity activity = more("PACK");
        menu(activity, R.id.text_editor_color);
        click(activity, R.id.menu_category_texture);
        // the free pack can be fetched, the installed locked one opens its textures
        find(activity, R.id.grid_view, R.id.addon_install, 301);
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, R.id.addon_installed, marble));
        // Textures are numbered pack id times 100 plus an index, so this is 30201.
        int texture = marble * 100 + 1;
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, texture, -1));
        // The locked texture shows a dialog and leaves the text without a texture, -1.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(-1, cookie(activity).getTextureId());

        ShadowDialog.getLatestDialog().dismiss();
        // The pack's SKU is marked purchased and the pack manager refreshed, after which the same
        // tap applies the texture. In integer arithmetic the shade checked next is (106, 73, 163).
        assertTrue(AppContextProvider.getPackManager().markPurchased(AppContextProvider.getPackStore().getPack(marble).getSku()));
        AppContextProvider.getPackManager().refresh();
        tap(activity, R.id.grid_view, find(activity, R.id.grid_view, texture, -1));
        assertEquals(texture, cookie(activity).getTextureId());
        // the text is drawn with the pack's texture: the second shade of its colour
        assertTrue(count(drawn(activity), Color.rgb(0x7E * 215 / 255, 0x57 * 215 / 255, 0xC2 * 215 / 255)) > 50);
    }

    @Test
    public void theTextScaleSliderOnAPhoneScalesBothWays() {
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "SCALE");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        // The width is kept before the slider: at 0.95 the text must be wider, at 0.25 narrower.
        float width = cookie(activity).getWidth();
        slide(activity, R.id.menu_text_scale, 0.95f);
        assertTrue(cookie(activity).getWidth() > width);
        slide(activity, R.id.menu_text_scale, 0.25f);
        assertTrue(cookie(activity).getWidth() < width);
    }

    @Test
    public void lineSpacingRunsFromItsNarrowestToItsWidestAcrossTheSlider() {
        TextEditorActivity activity = more("LINE\nSPACE");
        menu(activity, R.id.text_editor_line_spacing);
        // The slider's ends must give about 0.3 and 1.3, within 0.05.
        slide(activity, R.id.menu_line_spacing, 0.01f);
        assertEquals(0.3f, cookie(activity).getLineSpacingMultiplier(), 0.05f);
        slide(activity, R.id.menu_line_spacing, 0.99f);
        assertEquals(1.3f, cookie(activity).getLineSpacingMultiplier(), 0.05f);
    }

    @Test
    public void theOutlinesSizeButtonOpensItsSliderAtTheSizeSet() {
        TextEditorActivity activity = more("EDGE");
        menu(activity, R.id.text_editor_border);
        // Back from the outline's colours leaves the outline's buttons, with the size slider in
        // the bar.
        back(activity);
        slide(activity, R.id.menu_border_size, 0.9f);
        View bar = activity.findViewById(R.id.configuration_component_layout);
        int progress = ((CustomScrollBar) bar.findViewById(R.id.menu_border_size)).getProgress();
        // The size button shares the slider's id but sits in the outline's button row; clicking it
        // must leave the slider at the progress set.
        View size = activity.findViewById(R.id.text_border_menu_buttons_layout).findViewById(R.id.menu_border_size);
        assertTrue(size.isShown());
        size.performClick();
        idle(activity);
        assertEquals(progress, ((CustomScrollBar) bar.findViewById(R.id.menu_border_size)).getProgress());
    }

    @Test
    public void anOutlineSizeIsKeptAfterItsMenuAndInTheSavedTextAndALaterGlowTakesTheFillColour() {
        TextEditorActivity activity = more("EDGE");
        menu(activity, R.id.text_editor_border);
        back(activity);
        slide(activity, R.id.menu_border_size, 0.9f);
        float size = cookie(activity).getBorderSize();
        // Back from the outline menu keeps its size.
        back(activity);
        assertTrue(activity.findViewById(R.id.horizontal_list_view).isShown());
        assertEquals(size, cookie(activity).getBorderSize(), 0.001f);
        // a glow opened afterwards is still drawn in the fill colour
        menu(activity, R.id.text_editor_glow);
        slide(activity, R.id.menu_glow_size, 0.8f);
        // A glow set afterwards takes the fill colour.
        assertEquals(cookie(activity).getFontColor(), cookie(activity).getGlowColor());
        back(activity);
        back(activity);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        // Saved with yes, the operation keeps the outline size.
        assertEquals(size, ((TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie()).getBorderSize(), 0.001f);
    }

    /**
     * "More fonts" opens the store on its fonts; the free font pack, then fetched from the font
     * list's install tile, shows as a row there, and its fonts write the text.
     */
    @Test
    public void aFontPackFetchedFromTheFontListIsARowWhoseFontWritesTheText() throws Exception {
        // 401 is the free font pack on the pack server.
        final int dejavu = 401;
        AddOnsStoreTest.useServer();
        TextEditorActivity activity = start(ownPhoto());
        type(activity, "FONT");
        click(activity, R.id.bottom_bar_cross_button);
        click(activity, R.id.menu_category_fonts);
        // "Download more" opens the store, which must show its fonts page.
        click(activity, R.id.button_download_more);
        ViewPager store = AddOnsStoreTest.openStore(activity).findViewById(R.id.add_ons_pager);
        assertEquals("Fonts", store.getAdapter().getPageTitle(store.getCurrentItem()));
        // The store is closed through the sticker test's list of started activities before the
        // font list is shown again.
        StickerChoosersTest.closeStarted();
        click(activity, R.id.menu_category_more);
        click(activity, R.id.menu_category_fonts);

        // The picture is kept from before the pack, to compare with after the new font.
        Bitmap before = drawn(activity);
        // The install tile downloads pack 401; after the download, its installed tile opens a row
        // of its fonts, and font 40101 from that row is chosen.
        tap(activity, R.id.fonts_phrases_grid_view, find(activity, R.id.fonts_phrases_grid_view, R.id.addon_install, dejavu));
        AddOnsStoreTest.awaitDownload(dejavu);
        idle(activity);
        tap(activity, R.id.fonts_phrases_grid_view, find(activity, R.id.fonts_phrases_grid_view, R.id.addon_installed, dejavu));
        tap(activity, R.id.fonts_phrases_grid_view, find(activity, R.id.fonts_phrases_grid_view, dejavu * 100 + 1, dejavu));
        assertEquals(dejavu * 100 + 1, cookie(activity).getFontId());
        // The new font must change what is drawn.
        assertFalse(before.sameAs(drawn(activity)));
    }
}
