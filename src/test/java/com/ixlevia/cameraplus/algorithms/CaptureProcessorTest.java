/*
 * Runs whole captures through CaptureProcessor on synthetic bitmaps and inspects the JPEG it
 * writes to DCIM/Camera: its pixels, its EXIF orientation and location, and the date stamp drawn
 * on it. Camera facing, angle, flips and date style are set in the shared settings store before
 * each capture. Each helper deletes the file it reads, so the next capture again finds exactly one
 * file. Colours are judged by thresholds because the photo has been through JPEG compression.
 */
package com.ixlevia.cameraplus.algorithms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Pair;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.TemplateManager;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The saved photo: cropped to the cell, turned and flipped for the camera, tagged with its orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "port")
public class CaptureProcessorTest {
    /**
     * The app's settings store; a value written for one capture stays in force for the next within
     * a test.
     */
    private final SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
    private int exifOrientation;

    /** 400 x 300 in quadrants: red, green over blue, white. */
    private static Bitmap quadrants() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 200, 150);
        canvas.drawColor(Color.RED);
        // REPLACE discards the previous clip. Intersecting with the first rectangle instead would
        // leave an empty clip, and the green, blue and white fills would draw nothing.
        canvas.clipRect(200, 0, 400, 150, android.graphics.Region.Op.REPLACE);
        canvas.drawColor(Color.GREEN);
        canvas.clipRect(0, 150, 200, 300, android.graphics.Region.Op.REPLACE);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(200, 150, 400, 300, android.graphics.Region.Op.REPLACE);
        canvas.drawColor(Color.WHITE);
        return bitmap;
    }

    /** Processes the quadrants into a 300 x 300 cell and returns the saved photo. */
    private Bitmap save(int orientation) throws Exception {
        CaptureProcessor processor = new CaptureProcessor(CameraApplication.getInstance(), quadrants(), 400, 300, 0,
                new int[6], 95, null, orientation, null);
        processor.setCropSize(Pair.create(300, 300));
        processor.enableTransform();
        processor.setCollageMode(true);
        processor.execute();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        // Read before the file is deleted, and kept in a field because the helper returns only the
        // bitmap.
        exifOrientation = new ExifInterface(saved[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        saved[0].delete();
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());
        return photo;
    }

    /** The colour at the top-left corner of the photo, by its strongest channels. */
    private static int topLeft(Bitmap photo) {
        int c = photo.getPixel(20, 20);
        // Each channel snaps to 0 or 255 at 128, so JPEG noise around a pure colour still compares
        // equal to Color.RED and the like.
        return Color.rgb(Color.red(c) > 128 ? 255 : 0, Color.green(c) > 128 ? 255 : 0, Color.blue(c) > 128 ? 255 : 0);
    }

    @Test
    public void backCameraPhotoIsCroppedAndTurnedOnlyForUpsideDownAngles() throws Exception {
        prefs.putString("ACTIVE_CAMERA", "0");
        prefs.putString("ROATATE_ANGLE", "0");
        // At angle 0 the top-left stays red, so the pixels are not turned, and only the tag
        // records a quarter turn.
        assertEquals(Color.RED, topLeft(save(0)));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exifOrientation);

        prefs.putString("ROATATE_ANGLE", "-180");
        // At angle -180 with orientation 180, white from the bottom-right quadrant now sits
        // top-left. The pixels are turned by half a circle, and the tag becomes a 270 turn.
        assertEquals(Color.WHITE, topLeft(save(180)));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exifOrientation);
    }

    @Test
    public void aShotIsTaggedWithItsOwnLocationWhenTheNextShotIsTakenBeforeItIsSaved() throws Exception {
        prefs.putBoolean("GEOTAGGING", true);
        CaptureProcessor first = new CaptureProcessor(CameraApplication.getInstance(), quadrants(), 400, 300, 0,
                new int[6], 95, null, 0, new double[]{10, 20});
        first.setCollageMode(true);
        // Built but never executed; its location must not reach the first shot's EXIF.
        new CaptureProcessor(CameraApplication.getInstance(), quadrants(), 400, 300, 0,
                new int[6], 95, null, 0, new double[]{-30, -40});
        first.execute();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()[0];
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(saved.getPath()).getLatLong(latLong));
        saved.delete();
        assertEquals(10f, latLong[0], 0.01f);
        assertEquals(20f, latLong[1], 0.01f);
    }

    @Test
    public void frontCameraPhotoIsMirroredUnlessTheFlipSettingUndoesIt() throws Exception {
        prefs.putString("ACTIVE_CAMERA", "1");
        prefs.putString("ROATATE_ANGLE", "0");
        prefs.putString("FLIP_HORIZONTALY", "0");
        prefs.putString("FLIP_VERTICALY", "0");
        // Green from the top-right quadrant at the top-left shows the front-camera picture
        // mirrored left to right.
        assertEquals(Color.GREEN, topLeft(save(0)));

        // On a portrait device the vertical setting flips the picture's x axis.
        prefs.putString("FLIP_VERTICALY", "1");
        assertEquals(Color.RED, topLeft(save(0)));
        prefs.putString("ACTIVE_CAMERA", "0");
    }

    /**
     * Saves a grey 400 x 300 picture with the stamp of the current date style and counts the
     * pixels it changed: {in the saved picture's top right quarter (the upright photo's bottom
     * right), elsewhere, coloured ones in that quarter}.
     */
    private int[] stampedPixels() throws Exception {
        Bitmap grey = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        CaptureProcessor processor = new CaptureProcessor(CameraApplication.getInstance(), grey, 400, 300, 0,
                new int[6], 95, null, 0, null);
        processor.setApplyTemplate(true);
        processor.setCollageMode(true);
        processor.execute();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()[0];
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        saved.delete();
        int[] counts = new int[3];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int c = photo.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // A pixel counts as changed when any channel is more than 48 from 0x88, the grey
                // the picture was filled with, which leaves room for JPEG noise.
                if (Math.max(Math.abs(r - 0x88), Math.max(Math.abs(g - 0x88), Math.abs(b - 0x88))) > 48) {
                    boolean corner = x >= 200 && y < 150;
                    counts[corner ? 0 : 1]++;
                    // Coloured means a spread of more than 60 between the strongest and weakest
                    // channel; white text, a black shadow and their blends have almost none.
                    if (corner && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) {
                        counts[2]++;
                    }
                }
            }
        }
        return counts;
    }

    @Test
    public void theDateStyleStampsTheDateInItsFontOrItsStickerAtTheBottomRightOrNothing() throws Exception {
        TemplateManager.getInstance().load();
        prefs.putString("ACTIVE_CAMERA", "0");
        prefs.putString("DATE_STYLE_V2", "0");
        int[] none = stampedPixels();
        assertEquals(0, none[0] + none[1]);

        // the first font: white date text with a black shadow
        prefs.putString("DATE_STYLE_V2", "2");
        int[] date = stampedPixels();
        // Style 2 changes more than 100 pixels, all inside the corner quarter and none of them
        // coloured.
        assertTrue(date[0] > 100 && date[1] == 0 && date[2] == 0);

        // the first month sticker: one coloured shape
        prefs.putString("DATE_STYLE_V2", "8");
        int[] sticker = stampedPixels();
        // Style 8 puts over 1000 coloured pixels in the corner and changes nothing outside it.
        assertTrue(sticker[2] > 1000 && sticker[1] == 0);
    }
}
