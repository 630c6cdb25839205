/*
 * Robolectric tests with native graphics that drive TextEditorView as the editor activity would,
 * then check the photo it renders by searching for each style colour. open builds a started
 * activity, lays the view out at 400 x 600, gives it a grey photo, runs queued main-looper work,
 * draws a frame and attaches a BubbleManager to the text component; openWithText then types text
 * through the view's text watcher. Each test changes the view and draws a frame before reading
 * getCookie. The cookie is then drawn into a fresh grey photo, round-tripped through JSON and
 * Parcel, reapplied to a second view, or pushed onto an undo history.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixlevia.cameraplus.utils.OperationRunner;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BundleCacheBase;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.history.UndoHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The text editor's view over a 200 x 200 photo shown 400 x 400 in a 400 x 600 view, set up as the
 * editor activity does it, and the photo it renders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorViewTest {
    /**
     * Side in pixels of the square grey photo; render and assertParts size their bitmaps and pixel
     * buffers by it.
     */
    private static final int PHOTO = 200;

    /**
     * The photo is set before the looper is idled and a frame drawn, and the BubbleManager is
     * attached last, to the text component the view already holds.
     */
    private static TextEditorView open(int photoWidth, int photoHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextEditorView view = new TextEditorView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
        Bitmap photo = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        view.setBitmap(photo);
        // Runs work that setContentView and setBitmap queued on the main looper, so the first
        // frame below is drawn after it.
        ShadowLooper.idleMainLooper();
        frame(view);
        new BubbleManager(activity).attachComponent(view.getTextComponent());
        return view;
    }

    /** Types the text as the editor's input field does. */
    private static TextEditorView openWithText(String text) {
        TextEditorView view = open(PHOTO, PHOTO);
        // Reports the whole string as inserted at index 0 with nothing replaced, the same call an
        // input field's watcher receives.
        view.getTextWatcher().onTextChanged(text, 0, 0, text.length());
        view.setTypeMode(false);
        frame(view);
        return view;
    }

    /**
     * Draws into a throwaway bitmap the size of the view's layout; the tests call it after each
     * change and before reading the cookie.
     */
    private static void frame(TextEditorView view) {
        view.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
    }

    /** The cookie drawn into a copy of the grey photo, as the editor saves it. */
    private static Bitmap render(TextEditorView view) {
        // The frame comes first so the cookie read next reflects the latest setter calls.
        frame(view);
        TextCookie cookie = (TextCookie) view.getCookie();
        Bitmap photo = Bitmap.createBitmap(PHOTO, PHOTO, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // Row-major ARGB copy of the photo with a stride of PHOTO, handed to drawOnBitmap together
        // with the bitmap.
        int[] pixels = new int[PHOTO * PHOTO];
        photo.getPixels(pixels, 0, PHOTO, 0, 0, PHOTO, PHOTO);
        view.drawOnBitmap(photo, pixels, cookie);
        return photo;
    }

    /** The bounds of the pixels near colour, or an empty rect. */
    private static Rect find(Bitmap bitmap, int color) {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        Rect found = new Rect();
        // A pixel matches when each of red, green and blue is within 59 of the target, and alpha
        // is ignored; grey (136 per channel) therefore never matches black, red, green or blue.
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            if (Math.abs(Color.red(c) - Color.red(color)) < 60 && Math.abs(Color.green(c) - Color.green(color)) < 60
                    && Math.abs(Color.blue(c) - Color.blue(color)) < 60) {
                // Each match adds a 1 x 1 rect, so found grows to the bounding box of all matches;
                // for a width of 200, index 405 adds (5, 2, 6, 3).
                found.union(new Rect(i % w, i / w, i % w + 1, i / w + 1));
            }
        }
        return found;
    }

    /**
     * Fails on an empty inner rect before the containment check, and allows inner to reach 3
     * pixels beyond outer on each side.
     */
    private static void assertInside(Rect outer, Rect inner) {
        assertFalse("nothing drawn", inner.isEmpty());
        Rect grown = new Rect(outer);
        grown.inset(-3, -3);
        assertTrue(inner + " within " + outer, grown.contains(inner));
    }

    /** Red text with a blue outline, a yellow glow and a shadow on a green rectangle. */
    private static TextEditorView styledText() {
        TextEditorView view = openWithText("Hello");
        view.setTextColor(Color.RED);
        view.setBorderSize(0.1f);
        view.setBorderColor(Color.BLUE);
        view.setGlowSize(100);
        view.setGlowAlpha(100);
        view.setGlowColor(Color.YELLOW);
        view.setShapeType(DrawFigureBgHelper.ShapeType.RECTANGLE);
        view.setBackgroundColor(Color.GREEN);
        view.setOpacity(255);
        view.setShadowEnabled(true);
        view.setShadowOffset(45, 300);
        view.setShadowRadius(10);
        view.setShadowAlpha(255);
        return view;
    }

    /** Each part of styledText's cookie is in the photo where the cookie puts it. */
    private static void assertParts(Bitmap photo, TextCookie cookie) {
        // the text box of the cookie, in the photo's pixels
        int size = photo.getWidth();
        // Cookie positions and sizes are shares of the photo, so on a 200-pixel photo a cx of 0.25
        // puts the box's left edge at pixel 50.
        int left = Math.round(cookie.getCx() * size);
        int top = Math.round(cookie.getCy() * size);
        Rect box = new Rect(left, top, left + Math.round(cookie.getWidth() * size), top + Math.round(cookie.getHeight() * size));
        Rect fill = find(photo, Color.RED);
        assertInside(box, fill);
        // The red fill must cover more than 80 percent of the box's width, not just sit somewhere
        // inside it.
        assertTrue(fill.width() > box.width() * 0.8f);
        assertInside(box, find(photo, Color.BLUE));
        assertInside(box, find(photo, Color.YELLOW));
        // the background shape is around the text, the rest of the photo is left as it was
        Rect background = find(photo, Color.GREEN);
        assertTrue(background.contains(fill));
        // Four pixels below the background's bottom edge the photo must still be grey.
        assertColor(Color.GRAY, photo.getPixel(background.centerX(), background.bottom + 4));
        // the shadow falls away from the light (up and to the right): by its ratios of the text size
        Rect shadow = find(photo, Color.BLACK);
        assertTrue(cookie.getShadowXRatio() < 0 && cookie.getShadowYRatio() > 0);
        // With a negative x ratio the shadow's centre must lie left of the fill's centre by more
        // than half the ratio times the box width; for -0.2 and a 100-pixel box that is 10 pixels.
        assertTrue(shadow + " " + fill, shadow.centerX() - fill.centerX() < cookie.getShadowXRatio() * box.width() / 2);
        // With a positive y ratio the shadow's centre must lie below the fill's centre by more
        // than half the ratio times the box height.
        assertTrue(shadow + " " + fill, shadow.centerY() - fill.centerY() > cookie.getShadowYRatio() * box.height() / 2);
    }

    private static void assertColor(int expected, int actual) {
        // Wraps the single pixel in a 1 x 1 bitmap so find's tolerance applies; a result of width
        // 1 means it matched.
        assertTrue(Integer.toHexString(actual), find(Bitmap.createBitmap(new int[]{actual}, 1, 1, Bitmap.Config.ARGB_8888), expected).width() == 1);
    }

    @Test
    public void drawOnBitmapShowsEachPartWhereTheCookieSays() {
        TextEditorView view = styledText();
        Bitmap photo = render(view);
        assertParts(photo, (TextCookie) view.getCookie());
        view.setShadowEnabled(false);
        // With the shadow disabled and its layer cleared, no black pixel may remain anywhere in
        // the rendered photo.
        view.clearShadowLayer();
        assertTrue(find(render(view), Color.BLACK).isEmpty());

        // a speech bubble instead of the shape
        view.setBubbleId(3);
        view.setBubbleColor(Color.MAGENTA);
        view.setDrawType(DrawFigureBgHelper.DrawType.SVG);
        photo = render(view);
        Rect bubble = find(photo, Color.MAGENTA);
        assertTrue(bubble + " around " + find(photo, Color.RED), bubble.contains(find(photo, Color.RED)));
        // The green rectangle is gone once the bubble is used, and the magenta bubble bounds must
        // contain the red text.
        assertTrue(find(photo, Color.GREEN).isEmpty());
        // a texture for the background shape does not take the photo
        view.setBackgroundBitmapId(0);
        // Choosing a background texture must leave the view's own photo bitmap usable.
        assertFalse(view.getImageBitmap().isRecycled());
    }

    @Test
    public void operationRunnerDrawsTheTextOperationIntoThePhoto() throws Exception {
        TextEditorView view = styledText();
        frame(view);
        TextCookie cookie = (TextCookie) view.getCookie();
        // the editor's photo as a file, and the text as its operation 16
        Bitmap grey = Bitmap.createBitmap(PHOTO, PHOTO, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // OperationRunner reads the photo from the file path in this setting; the cache's file
        // list is reset and then reloaded so the new file is picked up.
        AppContextProvider.getSettings().putString("SELECTED_PATH", file.getPath());
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);
        BundleCacheBase operations = AppContextProvider.getOperationsManager();
        // Clears earlier operations so the runner applies the text operation alone.
        operations.clear();
        operations.addOperation(new Operation(16, cookie));

        // One-element array so the anonymous callback can hand the pixels back to the test thread.
        final int[][] result = new int[1][];
        final CountDownLatch done = new CountDownLatch(1);
        new OperationRunner(new OperationRunner.ProcessCallback() {
            public void onStart() {
            }

            public void onBitmapReady(Bitmap bitmap) {
                // Either callback releases the latch, but only onPixelsReady stores a result.
                done.countDown();
            }

            public void onPixelsReady(int[] data) {
                result[0] = data;
                done.countDown();
            }
        }).start();
        // Fails the test if neither callback arrives within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // the runner works on the photo at the size it loads it
        int size = BitmapCache.getInstance().getBitmapFiles(false).getWidth();
        // The pixels are read as a square of the width the cache loaded, not of PHOTO, and checked
        // against the same cookie as a direct render.
        assertParts(Bitmap.createBitmap(result[0], size, size, Bitmap.Config.ARGB_8888), cookie);
    }

    @Test
    public void cookieSurvivesJsonAndParcelAndReappliesToTheSameState() {
        TextEditorView view = openWithText("Hello");
        view.setTextColor(Color.RED);
        view.setBorderSize(0.1f);
        view.setBorderColor(Color.BLUE);
        view.setGlowSize(50);
        view.setGlowColor(Color.YELLOW);
        view.setShapeType(DrawFigureBgHelper.ShapeType.ROUND_RECT);
        view.setBackgroundColor(Color.GREEN);
        view.setFlipHorizontal(true);
        frame(view);
        // Centres the text before rotating it 30 degrees, and a further frame follows so the
        // cookie holds the rotation.
        view.setDefaultCenter();
        view.setRotateAngle(30);
        frame(view);
        TextCookie cookie = (TextCookie) view.getCookie();

        // The JSON comes from the cookie's own makeJSON but is read back through the manager's
        // Gson, so both paths must agree field by field.
        TextCookie fromJson = TextCookieManager.getInstance().getGson().fromJson(cookie.makeJSON().toString(), TextCookie.class);
        assertEquals(cookie, fromJson);
        Parcel parcel = Parcel.obtain();
        cookie.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before the cookie
        // is read back.
        parcel.setDataPosition(0);
        assertEquals(cookie, TextCookie.CREATOR.createFromParcel(parcel));

        // opened again in the editor, as for an applied text
        TextEditorView again = open(PHOTO, PHOTO);
        // A fresh view at the same photo size is given the JSON copy; its sizes and position may
        // differ by 2 percent of the font size or 0.02 of the photo.
        again.applyCookie(fromJson, true);
        frame(again);
        TextCookie restored = (TextCookie) again.getCookie();
        assertEquals(cookie.getText(), restored.getText());
        assertEquals(cookie.getFontColor(), restored.getFontColor());
        assertEquals(cookie.getBorderColor(), restored.getBorderColor());
        assertEquals(cookie.getShapeType(), restored.getShapeType());
        assertTrue(restored.isFlipHorizontal());
        assertEquals(30, restored.getRotateAngle(), 0.01);
        assertEquals(cookie.getFontSize(), restored.getFontSize(), cookie.getFontSize() * 0.02);
        assertEquals(cookie.getCx(), restored.getCx(), 0.02);
        assertEquals(cookie.getCy(), restored.getCy(), 0.02);
        assertEquals(cookie.getWidth(), restored.getWidth(), 0.02);
    }

    @Test
    public void cookieValuesAreRelativeToThePhotoOnScreen() {
        TextEditorView view = openWithText("Hello");
        TextCookie cookie = (TextCookie) view.getCookie();
        // on a photo twice as wide as high the text keeps its height share, and its width share
        // is halved so that it keeps its shape
        TextEditorView wide = open(2 * PHOTO, PHOTO);
        // A 400 x 200 photo fills the view's 400-pixel width at 200 pixels high and is centred in
        // the 600-pixel height, so its top is (600 - 200) / 2 = 200.
        assertEquals(new Rect(0, 200, 400, 400), wide.getBounds());
        wide.applyCookie(cookie, true);
        frame(wide);
        TextCookie restored = (TextCookie) wide.getCookie();
        assertEquals(cookie.getFontSize(), restored.getFontSize(), cookie.getFontSize() * 0.02);
        assertEquals(cookie.getWidth() / 2, restored.getWidth(), 0.02);
    }

    /**
     * Takes x, y pairs, one per pointer, and gives the pointers ids 0, 1 and so on in order.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, meta and button state 0, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerTwistRotatesTheText() {
        TextEditorView view = openWithText("Hello");
        Rect box = new Rect();
        view.getTextComponent().getTextRect().round(box);
        float x = box.centerX();
        float y = box.centerY();
        // After the move the fingers sit at the centre plus and minus (c, s), about (43.3, 25), so
        // the line between them makes atan2(50, 86.6) = 30 degrees with the x axis; with y
        // pointing down this turn is clockwise.
        float c = 50 * (float) Math.cos(Math.toRadians(30));
        float s = 50 * (float) Math.sin(Math.toRadians(30));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 50, y));
        // The pointer index shift marks pointer 1 as the finger going down; pointer 0 stays where
        // ACTION_DOWN placed it.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y));
        // the fingers turn 30 degrees clockwise about their middle
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x - c, y - s, x + c, y + s));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - c, y - s, x + c, y + s));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, x - c, y - s));
        assertEquals(30, view.getRotateAngle(), 0.5);
        frame(view);
        assertEquals(30, ((TextCookie) view.getCookie()).getRotateAngle(), 0.5);
    }

    @Test
    public void fitRules() {
        TextEditorView view = openWithText("Hi");
        TextComponent text = view.getTextComponent();
        // fitting the width scales the text by the photo's width less the margins over the box's
        float layoutWidth = ((TextCookie) view.getCookie()).getWidth() * 400;
        float boxWidth = text.getTextRect().width();
        text.fitWidth();
        frame(view);
        // For a layout width of 100 and a box width of 120 the fitted width is 100 * 360 / 120 =
        // 300, within 3 pixels.
        assertEquals(layoutWidth * (400 - 40) / boxWidth, ((TextCookie) view.getCookie()).getWidth() * 400, 3);
        // a height limit shrinks text that is too high, and never enlarges it
        text.setMaxHeight(200);
        float shrunk = text.getTextRect().height();
        // A 200-pixel limit leaves at most 161 pixels of text box, the limit less 40 plus one
        // pixel of slack.
        assertTrue(shrunk <= 200 - 40 + 1);
        text.setMaxHeight(600);
        // Raising the limit to 600 must leave the shrunk height unchanged within one pixel.
        assertEquals(shrunk, text.getTextRect().height(), 1);
        // fitting to the bounds makes a line as high as the photo, within the largest scale
        text.setMaxScale(2);
        text.fitToBounds();
        frame(view);
        int baseSize = view.getResources().getDimensionPixelSize(com.ixlevia.lib.R.dimen.configuration_component_size);
        // The expected font size is the component's base size times the largest scale over 1.2; a
        // base size of 60 gives 100 view pixels.
        assertEquals(baseSize * 2 / 1.2f, ((TextCookie) view.getCookie()).getFontSize() * 400, 0.5f);
    }

    @Test
    public void undoAndRedoReturnEarlierStates() {
        TextEditorView view = openWithText("Hello");
        final UndoHistory<TextCookie> history = new UndoHistory<>();
        final TextEditorView editor = view;
        view.getTextComponent().setOnChangeListener(new UndoHistory.Callback() {
            @Override
            public void run() {
                // Each change the text component reports pushes the view's current cookie, so
                // every commit below adds one state.
                history.push((TextCookie) editor.getCookie());
            }
        });
        view.setTextColor(Color.RED);
        view.commitColor();
        view.setTextColor(Color.BLUE);
        view.commitColor();
        view.setBorderSize(0.2f);
        view.setBorderColor(Color.GREEN);
        view.commitColor();

        // The first undo brings back blue text with no border, and the second brings back red
        // text, after which nothing is left to undo.
        view.applyCookie(history.undo(), true);
        assertEquals(Color.BLUE, ((TextCookie) view.getCookie()).getFontColor());
        assertEquals(0, view.getBorderSize(), 0);
        view.applyCookie(history.undo(), true);
        assertEquals(Color.RED, ((TextCookie) view.getCookie()).getFontColor());
        assertFalse(history.canUndo());
        // Two redos return to the last committed state, the green border of size 0.2, with nothing
        // left to redo.
        view.applyCookie(history.redo(), true);
        view.applyCookie(history.redo(), true);
        assertEquals(Color.GREEN, view.getBorderColor());
        assertEquals(0.2f, view.getBorderSize(), 0);
        assertFalse(history.canRedo());
    }
}
