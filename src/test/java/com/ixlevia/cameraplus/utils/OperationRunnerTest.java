package com.ixlevia.cameraplus.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.OrientationCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BundleCacheBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperationRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A photo red on the left and blue on the right. */
    static File writePhoto(File file, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A green PNG sticker centred on the bottom-right quarter of the photo. */
    static SvgCookies greenSticker(File file) throws Exception {
        Bitmap sticker = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SvgCookies cookies = new SvgCookies(0);
        cookies.isPng = true;
        cookies.setFilePath(file.getPath());
        cookies.setLeftOffset(0.5f);
        cookies.setTopOffset(0.5f);
        return cookies;
    }

    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** Runs the operations and checks the size of the pixels they give. */
    /** Runs the recorded operations and returns what the runner delivers: pixels, or a bitmap when it falls back. */
    static Object runOperations() throws Exception {
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        new OperationRunner(new OperationRunner.ProcessCallback() {
            public void onStart() {
            }

            public void onBitmapReady(Bitmap bitmap) {
                result[0] = bitmap;
                done.countDown();
            }

            public void onPixelsReady(int[] data) {
                result[0] = data;
                done.countDown();
            }
        }).start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    static Bitmap replay(int width, int height) throws Exception {
        int[] pixels = (int[]) runOperations();
        BitmapFiles files = BitmapCache.getInstance().getBitmapFiles(false);
        assertEquals(width, files.getWidth());
        assertEquals(height, files.getHeight());
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void replaysResizeOrientationAndStickersOnTheFullSizePhoto() throws Exception {
        File photo = writePhoto(tmp.newFile("photo.jpg"), 800, 600);
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getPath());
        BitmapCache.getInstance().setFiles(null);
        BitmapCache.getInstance().getFiles(true);

        // recorded out of order: the runner replays geometry first
        BundleCacheBase operations = AppContextProvider.getOperationsManager();
        operations.clear();
        Vector<SvgCookies> stickers = new Vector<>();
        stickers.add(greenSticker(tmp.newFile("sticker.png")));
        operations.addOperation(new Operation(25, new StickerOperationCookie(stickers, false)));
        operations.addOperation(new Operation(8, new OrientationCookie(new Vector<>(Arrays.asList(1)), false)));
        operations.addOperation(new Operation(7, new int[]{400, 300}));

        // resized to 400x300, then turned right: 300x400 with the red half on top
        Bitmap bitmap = replay(300, 400);
        assertColor(Color.RED, bitmap.getPixel(75, 100));
        assertColor(Color.RED, bitmap.getPixel(225, 100));
        assertColor(Color.BLUE, bitmap.getPixel(75, 300));
        // the sticker: half the width, centred at (225, 275) on the turned photo
        assertColor(Color.GREEN, bitmap.getPixel(225, 275));
        assertColor(Color.GREEN, bitmap.getPixel(155, 205));
        assertColor(Color.BLUE, bitmap.getPixel(145, 275));
        assertColor(Color.BLUE, bitmap.getPixel(225, 360));
    }

    /** A 300x400 photo stored turned (EXIF ROTATE_90) is the selected one. */
    private void selectTurnedPhoto() throws Exception {
        File photo = writePhoto(tmp.newFile("photo.jpg"), 300, 400);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        AppContextProvider.getSettings().putString("SELECTED_PATH", photo.getPath());
        BitmapCache.getInstance().setFiles(null);
    }

    @Test
    public void aTurnedPhotoNoLargerThanTheWorkingOneAndWithoutEditsIsDeliveredAsThatCopy() throws Exception {
        selectTurnedPhoto();
        BitmapCache.getInstance().getFiles(true);
        AppContextProvider.getOperationsManager().clear();

        // only the EXIF turn the runner adds itself, and that is dropped
        Bitmap result = (Bitmap) runOperations();
        assertEquals(470, result.getWidth());
        assertColor(Color.RED, result.getPixel(100, 80));
    }

    @Test
    public void aPhotoNoLargerThanTheWorkingOneIsReplayedOnThatUprightCopy() throws Exception {
        // 300x400 stored turned (EXIF ROTATE_90): the working copy has the screen's 470 px, upright
        selectTurnedPhoto();
        assertEquals(470, BitmapCache.getInstance().getCurrent().getBitmap().getWidth());
        Vector<SvgCookies> stickers = new Vector<>();
        stickers.add(greenSticker(tmp.newFile("sticker.png")));
        AppContextProvider.getOperationsManager().clear();
        AppContextProvider.getOperationsManager().addOperation(new Operation(25, new StickerOperationCookie(stickers, false)));

        // nothing larger can be loaded, so the runner replays on that copy and drops the EXIF
        // turn it added: turned once, red on top, the sticker on the lower right
        Bitmap bitmap = replay(470, 352);
        assertColor(Color.RED, bitmap.getPixel(100, 80));
        assertColor(Color.BLUE, bitmap.getPixel(100, 270));
        assertColor(Color.GREEN, bitmap.getPixel(320, 260));
    }
}
