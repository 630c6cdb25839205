package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.visual.components.TextEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class TextEditorActivityTest {

    @Test
    public void editTextIntentOnAPhotoFileShowsThePhotoWithTheKeyboardBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
        intent.setClass(app, TextEditorActivity.class);
        intent.putExtra("PS_EXTRA_FILE_PATH", photo.getAbsolutePath());

        TextEditorActivity activity = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        TextEditorView editor = activity.findViewById(R.id.mainImage);
        Bitmap shown = editor.getBackgroundBitmap();
        assertNotNull("the editor shows the photo", shown);
        assertEquals(64 / (float) 48, shown.getWidth() / (float) shown.getHeight(), 0.05f);
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(200, Color.red(pixel), 12);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_category_keyboard).getVisibility());
    }
}
