/*
 * Drives CameraActivity end to end under Robolectric, with cameras registered through HostCamera.
 * It covers shots from the shutter, collage and timer, the error dialogs for a missing or busy
 * camera, the back-button rating prompt, the orientation observer and the date style dialog.
 * start() grants permissions, installs a media store and builds the activity through setup,
 * keeping the controller in the static field so a test can later drive it to destroy.
 * startCamera() first registers one back camera. Tests poll, idling the main looper, until the
 * last-photo view gets a drawable.
 */
package com.ixlevia.cameraplus.visual;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.TimerView;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.gv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CameraActivityTest {

    /** The screen that start() opened. */
    private static ActivityController<CameraActivity> screen;

    static CameraActivity startCamera() {
        HostCamera.addCamera(RuntimeEnvironment.getApplication(), "0", CameraMetadata.LENS_FACING_BACK);
        return start();
    }

    /** A shot, then the editor's button: the editor asked for, on the shot, for a result. */
    static ShadowActivity.IntentForResult shootAndEdit(CameraActivity camera, int buttonId, Class<?> editor) throws Exception {
        // a phone's large heap, so the full-size photo fits
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        final ImageView lastPhoto = camera.findViewById(R.id.last_photo);
        camera.findViewById(R.id.shutter_button).performClick();
        // Blocks until the shot shows in the last-photo view, so the editor button then acts on a
        // saved photo.
        HostCamera.waitFor("the shot is saved", () -> lastPhoto.getDrawable() != null);
        camera.findViewById(buttonId).performClick();
        // The editor must be started for a result with EDIT_REQUEST, so the camera screen hears
        // back when editing ends.
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(editor.getName(), started.intent.getComponent().getClassName());
        assertEquals(CameraActivity.EDIT_REQUEST, started.requestCode);
        return started;
    }

    private static CameraActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, since setup() runs its start-up at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Lets saved photos get a media store row that tests can query.
        HostCamera.installMediaStore();
        // no filter unless the test picks one (the app's first filter is a random one)
        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        if (!prefs.contains("CURRENT_FILTER_3")) {
            prefs.putString("CURRENT_FILTER_3", "0");
        }
        // setup() takes the activity through create, start, resume and becoming visible.
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = screen.get();
        // Surfaces are attached after setup, once the window's decor view holds the inflated
        // layout.
        HostCamera.attachSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void shutterSavesTheFilteredPhotoAsJpegWithExifAndMediaRowAndShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(-2.2945);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network fix is delivered so the shot can be geotagged; the test then finds the
        // latitude in both the media row and the EXIF.
        shadowOf(locations).simulateLocation(here);
        // black and white
        CameraApplication.getInstance().getPhotoStudioPrefs().putString("CURRENT_FILTER_3", "1");
        CameraActivity activity = startCamera();
        // one camera: nothing to switch to
        assertEquals(View.GONE, activity.findViewById(R.id.switch_camera_button).getVisibility());

        ImageView lastPhoto = activity.findViewById(R.id.last_photo);
        activity.findViewById(R.id.shutter_button).performClick();
        // Up to 200 rounds of 50 ms, about 10 seconds, each idling the main looper so the result
        // of the save can reach the view.
        for (int i = 0; i < 200 && lastPhoto.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the screen shows the photo", lastPhoto.getDrawable());

        Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.LATITUDE}, null, null, null);
        assertTrue("a media store row", row.moveToFirst());
        File photo = new File(row.getString(0));
        assertEquals(48.8584, row.getDouble(1), 1e-6);
        row.close();
        assertTrue(photo.getPath(), photo.getParentFile().getPath().endsWith("DCIM/Camera") && photo.exists());

        ExifInterface exif = new ExifInterface(photo.getPath());
        // Held in portrait, the back camera's picture is stored sideways and tagged with a quarter
        // turn.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(48.8584, latLong[0], 1e-3);
        assertEquals(-2.2945, latLong[1], 1e-3);

        // The still is the camera's picture in the sensor's landscape (the sky on the left), in black and white.
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Landscape pixels: the still is not turned upright before saving.
        assertTrue(saved.getWidth() > saved.getHeight());
        int sky = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4);
        int field = saved.getPixel(saved.getWidth() * 9 / 10, saved.getHeight() / 2);
        // Black and white shows as near-equal channels: within 8 for blue and red in the sky, and
        // for green and red in the field.
        assertTrue(Math.abs(Color.blue(sky) - Color.red(sky)) < 8 && Math.abs(Color.green(field) - Color.red(field)) < 8);
        // The filter still keeps sky and field apart in lightness, by more than 20 in green.
        assertTrue(Math.abs(Color.green(sky) - Color.green(field)) > 20);
        Bitmap shown = ((BitmapDrawable) lastPhoto.getDrawable()).getBitmap();
        // The picture shown on screen, unlike the saved file, is upright.
        assertTrue("shown upright", shown.getHeight() > shown.getWidth());
    }

    @Test
    public void withoutACameraTheCriticalErrorDialogShowsAndClosesTheScreen() {
        // No camera is registered, so start-up ends in the no-cameras dialog.
        CameraActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_cameras), shadowOf(dialog).getMessage().toString());
        // Its negative button closes the screen once the main looper has run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = HostCamera.Service.class)
    public void aCameraThatFailsToOpenShowsTheCantConnectDialog() throws Exception {
        HostCamera.addCamera(RuntimeEnvironment.getApplication(), "0", CameraMetadata.LENS_FACING_BACK);
        // With the camera service shadowed, the camera is listed but held, so opening it fails.
        HostCamera.holdCamera(RuntimeEnvironment.getApplication(), "0");
        CameraActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cant_connect_camera), shadowOf(dialog).getMessage().toString());
    }

    /** Back asks for a review once one is due (3 hours after the first time), and leaves the screen otherwise. */
    @Test
    public void backShowsTheReviewPromptWhenDueAndOtherwiseFinishes() {
        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        // The first-shown time is set 4 hours back, past the 3 hours that make the prompt due.
        prefs.putString("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis() - 4 * 3600 * 1000L));
        CameraActivity activity = startCamera();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.review_title), shadowOf(dialog).getMessage().toString());
        // The positive button opens the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.ixlevia.cameraplus"), shadowOf(activity).getNextStartedActivity().getData());

        // the next one is 3 hours away (and "rate" turned it off): back leaves
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Once left by back, the screen's zoom indicator no longer follows how the phone is held. */
    @Test
    public void aClosedScreenStopsFollowingTheOrientation() {
        // The application's orientation observable, read through reflection by field name.
        Observable sensor = ReflectionHelpers.getField(CameraApplication.getInstance(), "orientationSensor");
        int before = sensor.countObservers();
        CameraActivity activity = startCamera();
        // An open screen adds exactly one observer.
        assertEquals(before + 1, sensor.countObservers());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // After pause, stop and destroy, the count is back where it started.
        assertEquals(before, sensor.countObservers());
    }

    @Test
    public void aFourCellCollageTakenWithTheTimerIsSavedAsOnePhotoWithAShotInEachCell() throws Exception {
        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        // Template 6 is a four-cell collage, timer mode 1 counts down from 3, and date style 0
        // stamps nothing, so every pixel checked below comes from a shot.
        prefs.putString("COLLAGE_TEMPLATE_INDEX", "6");
        prefs.putString("TIMER_MODE", "1");
        prefs.putString("DATE_STYLE_V2", "0");
        CameraActivity activity = startCamera();
        TimerView timer = activity.findViewById(R.id.timer_view);
        ImageView lastPhoto = activity.findViewById(R.id.last_photo);

        activity.findViewById(R.id.shutter_button).performClick();
        // The timer starts on the shutter press and shows 3 before any time passes.
        assertEquals(3, timer.getTimerValue());
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        // Up to 400 rounds, each advancing the main looper's clock by half a second and letting
        // the host camera run, so the countdown and all four shots can finish.
        for (int i = 0; i < 400 && lastPhoto.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            HostCamera.idle();
            Thread.sleep(20);
        }
        File[] saved = dir.listFiles();
        assertEquals("one photo for the four shots", 1, saved.length);

        // The picture lies as the sensor sees it (a quarter turn left of upright), as does each
        // shot: a sky beside a field. Each quarter holds a whole shot.
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        int w = photo.getWidth();
        int h = photo.getHeight();
        // The photo is 4:3 landscape, since w * 3 == h * 4; for example, 1600 x 1200.
        assertEquals(w * 3, h * 4);
        // Two columns with left edges at 0 and w / 2, sampled at h / 8, 3h / 8, 5h / 8 and 7h / 8,
        // which gives two points in each quarter.
        for (int left : new int[]{0, w / 2}) {
            for (int y : new int[]{h / 8, h * 3 / 8, h * 5 / 8, h * 7 / 8}) {
                // Sky is read near the left of a column at w / 25, and field near its right at 23w
                // / 50, just short of w / 2.
                int sky = photo.getPixel(left + w / 25, y);
                int field = photo.getPixel(left + w * 23 / 50, y);
                // Sky must be bluer than green, and field greener than blue by over 40; the
                // failure message names the column and row.
                assertTrue(left + "," + y, Color.blue(sky) > Color.green(sky) && Color.green(field) > Color.blue(field) + 40);
            }
        }
    }

    @Test
    public void theDateStyleChosenInTheDialogIsSavedOnDoneOnly() {
        SettingsStore prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        CameraActivity activity = startCamera();
        activity.findViewById(R.id.date_style_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.ViewGroup rows = dialog.findViewById(R.id.container);
        // The message's parts add up as 1 + 1 + 6 + 6 = 14 rows.
        assertEquals("do not use, random, six fonts, six stickers", 14, rows.getChildCount());

        rows.getChildAt(9).performClick();
        // Tapping a row does not write the setting; it still reads 2.
        assertEquals(2, prefs.getInt("DATE_STYLE_V2"));
        dialog.findViewById(R.id.done_btn).performClick();
        // Done stores the tapped row's index, 9.
        assertEquals(9, prefs.getInt("DATE_STYLE_V2"));
    }
}
