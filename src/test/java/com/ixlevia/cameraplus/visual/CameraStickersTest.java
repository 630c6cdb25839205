/*
 * Takes a photo, opens the sticker editor on it through the camera screen's sticker button,
 * applies the sticker with id 1, and hands the editor's OK result back to the camera activity,
 * which saves the edited photo as a new file. The new file is found by waiting for
 * CameraApplication.cachedImagePath to move away from the shot's path, and its centre pixel must
 * carry the sticker's colour.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CameraStickersTest {

    @Test
    public void theStickerButtonEditsTheLastPhotoAndTheResultIsSaved() throws Exception {
        CameraActivity camera = CameraActivityTest.startCamera();
        ShadowActivity.IntentForResult started = CameraActivityTest.shootAndEdit(camera, R.id.stickers_button, EditorStickersActivity.class);
        // Kept so the wait below can tell the edited file from the original shot.
        final String shot = CameraApplication.cachedImagePath;

        // the heart, as the chooser would hand it over, applied on the last photo
        EditorStickersActivity editor = Robolectric.buildActivity(EditorStickersActivity.class,
                started.intent.putExtra("id", 1)).setup().get();
        // Drains work the editor posted during setup, so the sticker is in place before apply is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Passes back the request code the camera used to start the editor, so the result reaches
        // its edit handling.
        camera.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        HostCamera.waitFor("the edited photo is saved", () -> !shot.equals(CameraApplication.cachedImagePath));
        Bitmap photo = BitmapFactory.decodeFile(CameraApplication.cachedImagePath);
        int centre = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // the heart in the sticker colour (#FDECDF) in the middle of the photo
        assertTrue(Integer.toHexString(centre), (centre >> 16 & 0xff) > 230 && (centre >> 8 & 0xff) > 210
                && (centre & 0xff) > 195);
    }
}
