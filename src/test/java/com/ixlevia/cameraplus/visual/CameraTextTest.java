/*
 * Writes "HELLO" on the last photo with the text editor opened from the camera screen, then checks
 * that the camera activity, given the editor's OK result, saves a new photo with the text drawn
 * where the editor placed it. The text's box and colour come from the TextCookie of the first
 * queued operation, so the check follows the editor's own layout rather than fixed coordinates.
 * The saved photo is scanned for pixels close to the font colour, counted separately inside and
 * outside that box.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;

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
public class CameraTextTest {

    @Test
    public void theTextButtonWritesOnTheLastPhotoAndTheResultIsSaved() throws Exception {
        CameraActivity camera = CameraActivityTest.startCamera();
        ShadowActivity.IntentForResult started = CameraActivityTest.shootAndEdit(camera, R.id.text_button, TextEditorActivity.class);
        final String shot = CameraApplication.cachedImagePath;

        // the editor on the last photo: typed in its text bar once the photo is shown, then applied
        final TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, started.intent).setup().get();
        final View screen = editor.getWindow().getDecorView();
        // Each poll draws the whole window into a throwaway bitmap so the editor lays out and
        // shows the photo; the text bar is only found after that.
        HostCamera.waitFor("the photo is shown", () -> {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return editor.findViewById(R.id.bottom_bar_edit_text) != null;
        });
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("HELLO");
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Operation 0 is the one apply queued; its cookie keeps the typed text and the text's box
        // as fractions of the photo.
        TextCookie cookie = (TextCookie) AppContextProvider.getOperationsManager().getOperation(0).getCookie();
        assertEquals("HELLO", cookie.getText());

        camera.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        HostCamera.waitFor("the edited photo is saved", () -> !shot.equals(CameraApplication.cachedImagePath));
        Bitmap photo = BitmapFactory.decodeFile(CameraApplication.cachedImagePath);
        // the text, in its colour, within its box on the full-size photo
        int w = photo.getWidth(), h = photo.getHeight();
        // The fractions scale to the full-size photo, e.g. cx 0.25 and width 0.5 on a 1600-wide
        // photo give left 400 and right 1200.
        int left = Math.round(cookie.getCx() * w), top = Math.round(cookie.getCy() * h);
        int right = left + Math.round(cookie.getWidth() * w), bottom = top + Math.round(cookie.getHeight() * h);
        // A tenth of the box height on each side, e.g. 10 pixels for a 100-pixel-high box, so
        // glyph edges spilling over still count as inside.
        int margin = (bottom - top) / 10;
        int inText = 0, outside = 0;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = photo.getPixel(x, y), f = cookie.getFontColor();
                // A pixel matches when its red, green and blue differences from the font colour
                // add up to less than 60.
                if (Math.abs(Color.red(c) - Color.red(f)) + Math.abs(Color.green(c) - Color.green(f))
                        + Math.abs(Color.blue(c) - Color.blue(f)) < 60) {
                    if (x >= left - margin && x < right + margin && y >= top - margin && y < bottom + margin) {
                        inText++;
                    } else {
                        outside++;
                    }
                }
            }
        }
        // sampled every second pixel both ways; the text covers a good part of its box, the rest of
        // the photo (a date stamp aside) has next to none of its colour
        float boxArea = (right - left + 2 * margin) * (bottom - top + 2 * margin) / 4f;
        assertTrue("text pixels " + inText, inText > boxArea / 20);
        // The share of matching samples outside the box must be under a twentieth of the share
        // inside it.
        assertTrue("text colour outside " + outside, outside / (w * h / 4f - boxArea) < inText / boxArea / 20);
    }
}
