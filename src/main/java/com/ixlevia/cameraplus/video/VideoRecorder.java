package com.ixlevia.cameraplus.video;

import android.content.Context;
import android.location.Location;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.File;

/**
 * Records an MP4 (H.264 video from a surface, AAC sound from the microphone). The preview
 * renderer draws the frames into getEncoder().
 */
public class VideoRecorder {

    public interface RecordingListener {
        void onRecordingFailed(Exception e);
    }

    private MediaRecorder recorder;
    private String outputPath;

    /** width and height are the picture size, rounded down to even numbers. */
    public void start(Context context, RecordingListener listener, File directory, Location location, int width, int height) {
        outputPath = new File(directory, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputPath);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width & ~1, height & ~1);
            recorder.setVideoEncodingBitRate(10000000);
            recorder.setVideoFrameRate(30);
            if (location != null) {
                recorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(VideoRecorder.class.getSimpleName(), "recording failed : " + e);
            recorder.release();
            recorder = null;
            listener.onRecordingFailed(e);
        }
    }

    /** The surface the frames go to; null when not recording. */
    public Surface getEncoder() {
        return recorder == null ? null : recorder.getSurface();
    }

    /** Returns true when a recording was finished and its file is complete. */
    public boolean stop() {
        if (recorder == null) {
            return false;
        }
        boolean done = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // a recording stopped before any frame arrived leaves no valid file
            done = false;
            new File(outputPath).delete();
        }
        recorder.release();
        recorder = null;
        return done;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
