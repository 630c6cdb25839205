package com.ixlevia.cameraplus.visual;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ixlevia.cameraplus.core.MediaPaths;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.utils.FilePathStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {HostMedia.Recorder.class, HostMedia.Scanner.class})
public class VideoTest {

    /** Runs the main looper until the image view shows a bitmap (loads run on other threads). */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, so it gives up after about 10 s. Idling the
        // main looper lets results posted from loader threads reach the view.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("a picture shows", view.getDrawable());
        // Assumes the drawable is a BitmapDrawable; any other type throws ClassCastException here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void recordAndStopSavesTheVideoWithItsPlaceToTheMediaStoreAndShowsItsRoundThumbnail() throws Exception {
        // The network provider is enabled and given a fix before the camera starts, so the
        // recorder can receive this place through setLocation.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(-2.2945);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        CameraActivity activity = CameraActivityTest.startCamera();
        View shutter = activity.findViewById(R.id.shutter_button);
        View record = activity.findViewById(R.id.record_button);
        ImageView gallery = activity.findViewById(R.id.last_photo);

        // The mode button switches to video, which shows the record button and hides the shutter.
        activity.findViewById(R.id.mode_button).performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        record.performClick();
        // Runs the camera thread and the main looper until the start of the recording has been
        // handled and the button shows it as selected.
        HostCamera.idle();
        assertTrue("recording", record.isSelected());
        // The mode cannot be changed while a recording is running.
        assertFalse(activity.findViewById(R.id.mode_button).isEnabled());
        // The second click stops the recording. HostMedia.Recorder writes the file and its
        // location, and HostMedia.Scanner inserts the media store row that the thumbnail and the
        // query below depend on.
        record.performClick();
        Bitmap thumbnail = awaitBitmap(gallery);
        assertFalse(record.isSelected());

        Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DATA}, null, null, null);
        assertTrue("a media store row", row.moveToFirst());
        File video = new File(row.getString(0));
        row.close();
        assertEquals(MediaPaths.getVideoDirectory(activity), video.getParentFile());
        assertTrue(video.getName(), video.getName().endsWith(".mp4") && video.length() > 0);
        // The saved path list may be filled after the thumbnail appears, so this polls up to 100
        // times at 20 ms (about 2 s).
        for (int i = 0; i < 100 && FilePathStore.getFilePaths(activity).length() == 0; i++) {
            Thread.sleep(20);
        }
        MediaMetadataRetriever file = new MediaMetadataRetriever();
        file.setDataSource(video.getPath());
        // The recorder formats with %+08.4f%+09.4f/: latitude 48.8584 becomes +48.8584 (8
        // characters) and longitude -2.2945 becomes -002.2945 (9 characters, zero-padded).
        assertEquals("+48.8584-002.2945/", file.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
        assertEquals("the preview pages list it", video.getPath(), FilePathStore.getFilePaths(activity).getString(0));

        // the video's first frame, cut round
        assertEquals(0, Color.alpha(thumbnail.getPixel(0, 0)));
        // writeRecording paints the bottom 40% of the frame green, so the centre at half the
        // height falls in the SKY part.
        assertEquals(HostMedia.SKY, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
    }

    // Finds the pager fragment whose PATH argument equals path. Only fragments the manager already
    // holds are searched; if none matches, the test fails with an AssertionError.
    private static View page(PreviewActivity activity, String path) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (path.equals(fragment.getArguments().getString("PATH"))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page for " + path);
    }

    @Test
    public void previewPagesShowThePhotoAndPlayTheVideoOnceItsPageIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostCamera.installMediaStore();
        File dir = MediaPaths.getVideoDirectory(app);
        String video = new File(dir, "video_1.mp4").getPath();
        // Writes the file and registers a 320 x 240 first frame, its duration and its size with
        // the retriever under the path, the canonical path and the file URI.
        HostMedia.writeRecording(video, 320, 240);
        File photo = new File(dir, "img_2.jpg");
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The test expects the photo on page 0 and the video on page 1; setCurrentItem(1) below
        // relies on this.
        FilePathStore.addFilePath(app, video);
        FilePathStore.addFilePath(app, photo.getPath());

        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.preview_pager);
        assertEquals(2, pager.getAdapter().getCount());
        View photoPage = page(activity, photo.getPath());
        int shown = awaitBitmap((ImageView) photoPage.findViewById(R.id.result_photo_view_holder)).getPixel(10, 10);
        // The checks allow for JPEG loss at quality 95 rather than expecting exact Color.RED.
        assertTrue(Color.red(shown) > 240 && Color.green(shown) < 16);
        assertEquals(View.GONE, photoPage.findViewById(R.id.videoView).getVisibility());

        // the next page shows the video's first frame and plays only once it is swiped to
        View videoPage = page(activity, video);
        ImageView still = videoPage.findViewById(R.id.result_photo_view_holder);
        // Pixel (5, 5) lies in the sky part of the registered first frame, so the still shows the
        // video's first frame before any playback.
        assertEquals(HostMedia.SKY, awaitBitmap(still).getPixel(5, 5));
        VideoView player = videoPage.findViewById(R.id.videoView);
        ShadowVideoView playerShadow = shadowOf(player);
        // The player has no video path until its page is selected.
        assertNull(playerShadow.getVideoPath());
        pager.setCurrentItem(1);
        // Runs the page change so the selected page hands its path to the VideoView.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video, playerShadow.getVideoPath());
        // Robolectric's player never prepares on its own, so this calls the view's
        // OnPreparedListener directly.
        HostMedia.preparePlayers(videoPage);
        assertTrue(player.isPlaying());
        // Advances main-looper time by 600 ms. After that the player must be fully opaque and the
        // still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, player.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, still.getVisibility());
    }
}
