package com.ixlevia.cameraplus.visual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device's media services give the camera screen under Robolectric, whose media shadows
 * encode, scan and play nothing: the encoder's file with its first frame and length, the media
 * scanner's row, and the player's "prepared". Use with @Config(shadows = {HostMedia.Recorder.class,
 * HostMedia.Scanner.class}).
 */
public class HostMedia {
    /** The first frame of every host recording: a sky over a field. */
    static final int SKY = 0xFF1E5AA8;

    /** The encoder: when a recording stops, its file is written and the retriever knows its first frame and length. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private String location;

        /** The place goes into the file as ISO 6709, where the retriever reads it. */
        @Implementation
        protected void setLocation(float latitude, float longitude) {
            location = String.format(Locale.US, "%+08.4f%+09.4f/", latitude, longitude);
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                writeRecording(getOutputPath(), getVideoWidth(), getVideoHeight());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (location != null) {
                ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, location);
            }
        }
    }

    /** The system media scanner: a scanned file gets its media store row. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) {
                Uri table = path.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor known = context.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{path}, null);
                Uri uri = null;
                if (known != null && !known.moveToFirst() && new File(path).isFile()) {
                    ContentValues row = new ContentValues();
                    row.put(MediaStore.MediaColumns.DATA, path);
                    row.put(MediaStore.MediaColumns.DATE_ADDED, new File(path).lastModified() / 1000);
                    row.put(MediaStore.MediaColumns.DATE_MODIFIED, new File(path).lastModified() / 1000);
                    uri = context.getContentResolver().insert(table, row);
                }
                if (known != null) {
                    known.close();
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    /**
     * An MP4 as the encoder leaves it, as far as the host reads it: the file (its type box), and
     * its first frame (width x height), length and size for the retriever.
     */
    static void writeRecording(String path, int width, int height) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
        out.close();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(SKY);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(60, 140, 50));
        canvas.drawRect(0, height * 0.6f, width, height, paint);
        File file = new File(path);
        for (String source : new String[]{path, file.getCanonicalPath(), Uri.fromFile(file).toString()}) {
            ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        }
        // A reader given the open file (Glide) finds it by the file's path.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                try {
                    Field number = FileDescriptor.class.getDeclaredField("fd");
                    number.setAccessible(true);
                    return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
                } catch (Exception e) {
                    return fd + "@" + offset;
                }
            }
        });
    }

    /** The player has opened the video of each VideoView under root that was given one: it tells the view's listener. */
    public static void preparePlayers(View root) {
        if (root instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) root);
            if (video.getVideoPath() != null && video.getOnPreparedListener() != null) {
                video.getOnPreparedListener().onPrepared(new MediaPlayer());
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                preparePlayers(((ViewGroup) root).getChildAt(i));
            }
        }
    }
}
