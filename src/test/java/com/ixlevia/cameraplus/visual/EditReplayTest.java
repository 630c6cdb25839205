/*
 * Checks that an editor's result is replayed on the full-size shot rather than on the smaller
 * working copy: after a shot, a sticker operation is queued by hand, the camera activity gets an
 * OK edit result, and a new upright full-size photo is saved beside the original. The shot is
 * stored turned with an EXIF rotation, so the new file's size is compared with the stored bounds
 * swapped, and the sun, field and sticker are sampled at fixed fractions of the frame. Afterwards
 * the operations list must be empty and SELECTED_PATH must name the new file.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class EditReplayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anEditorsResultIsReplayedOnTheFullSizePhotoAndSavedAsANewPhoto() throws Exception {
        // a phone's large heap, so the full-size photo fits
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        CameraActivity activity = CameraActivityTest.startCamera();
        final ImageView lastPhoto = activity.findViewById(R.id.last_photo);
        activity.findViewById(R.id.shutter_button).performClick();
        HostCamera.waitFor("the shot is saved", () -> lastPhoto.getDrawable() != null);
        final String shot = CameraApplication.cachedImagePath;
        // Decodes bounds only, reading the stored width and height without loading the pixels.
        BitmapFactory.Options raw = new BitmapFactory.Options();
        raw.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot, raw);

        // the editors get the shot upright (it is stored turned, with EXIF ROTATE_90)
        Bitmap working = BitmapCache.getInstance().getCurrent().getBitmap();
        assertTrue(working.getHeight() > working.getWidth());

        // a sticker editor's result: a magenta sticker on the lower right
        Bitmap sticker = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.MAGENTA);
        // The sticker file lives in the rule's temporary folder, which is removed after the test.
        File stickerFile = tmp.newFile("sticker.png");
        try (FileOutputStream out = new FileOutputStream(stickerFile)) {
            sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SvgCookies cookies = new SvgCookies(0);
        cookies.isPng = true;
        cookies.setFilePath(stickerFile.getPath());
        // Offsets of 0.5 put the sticker's top left corner at the centre of the photo.
        cookies.setLeftOffset(0.5f);
        cookies.setTopOffset(0.5f);
        Vector<SvgCookies> stickers = new Vector<>();
        stickers.add(cookies);
        // Queued directly on the shared operations manager, where a sticker editor's apply would
        // leave it, so the replay reads it from there.
        AppContextProvider.getOperationsManager().addOperation(new Operation(25, new StickerOperationCookie(stickers, false)));

        activity.onActivityResult(CameraActivity.EDIT_REQUEST, Activity.RESULT_OK, null);
        HostCamera.waitFor("the edited photo is saved", () -> !shot.equals(CameraApplication.cachedImagePath));

        String edited = CameraApplication.cachedImagePath;
        assertNotEquals(shot, edited);
        assertTrue(new File(shot).exists());
        ExifInterface exif = new ExifInterface(edited);
        // The pixels are already turned upright, so the new file must not ask for a further 90
        // degree turn.
        assertNotEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        Bitmap photo = BitmapFactory.decodeFile(edited);
        assertNotNull(photo);
        // full size, upright: the sun at the top left, the field below
        assertEquals(raw.outHeight, photo.getWidth());
        assertEquals(raw.outWidth, photo.getHeight());
        int w = photo.getWidth();
        int h = photo.getHeight();
        int sun = photo.getPixel(w / 4, h / 4);
        assertTrue(Integer.toHexString(sun), Color.red(sun) > 200 && Color.green(sun) > 200 && Color.blue(sun) < 80);
        int field = photo.getPixel(w / 10, h * 9 / 10);
        assertTrue(Integer.toHexString(field), Color.green(field) > Color.red(field) + 40);
        // the sticker: half the width, on the lower right
        int drawn = photo.getPixel(w * 3 / 4, h / 2 + w / 4);
        assertTrue(Integer.toHexString(drawn), Color.red(drawn) > 200 && Color.blue(drawn) > 200 && Color.green(drawn) < 60);
        // and the new photo is the one the editors get next, with no operations
        assertTrue(AppContextProvider.getOperationsManager().isEmpty());
        assertEquals(edited, AppContextProvider.getSettings().getString("SELECTED_PATH"));
    }
}
