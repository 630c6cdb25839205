/*
 * Wraps a VideoView to play a looping clip. playVideo sets the path, and preparing it runs the
 * listener installed in the constructor. That listener starts playback from the saved position and
 * reveals the view 600 ms later, then tells the listener that playback is ready. Once the player
 * reports a video size, a completion listener restarts playback, which makes the clip loop.
 * pausePlayback saves the position for the next prepare. stopAndReset clears it, hides the view
 * and tells the listener.
 */
package com.ixlevia.cameraplus.video;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

public class VideoPlayer {

    public static final String TAG = "b";

    public interface PlaybackListener {
        void onPlaybackReady();
        void onPlaybackStopped();
    }

    private VideoView videoView;
    /**
     * Playback position in milliseconds from getCurrentPosition. It is 0 after stopAndReset.
     */
    private int savedPosition;
    private PlaybackListener listener;
    /**
     * Kept so that stopAndReset can cancel a reveal that is still pending.
     */
    private Runnable fadeInRunnable;

    public VideoPlayer(VideoView videoView) {
        this.videoView = videoView;
        setupPreparedListener();
    }

    private void setupPreparedListener() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.i(TAG, "video prepared");
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        Log.i(TAG, "video size changed");
                        // The completion listener is only installed after a size change is
                        // reported, so looping depends on that callback having run.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                Log.i(TAG, "video completed");
                                // Starts the same player again from the beginning, which loops the
                                // clip.
                                mediaPlayer.start();
                            }
                        });
                    }
                });

                // If the view is already playing, no seek, reveal or ready callback happens.
                if (!videoView.isPlaying()) {
                    Log.i(TAG, "start video");
                    // Starts playback
                    videoView.start();
                    // Starts with saved position if exists
                    videoView.seekTo(savedPosition);
                    // Makes the video visible after 600ms to avoid a blink
                    fadeInRunnable = new Runnable() {
                        @Override
                        public void run() {
                            videoView.setAlpha(1f);
                            if (listener != null) {
                                listener.onPlaybackReady();
                            }
                        }
                    };
                    videoView.postDelayed(fadeInRunnable, 600);
                }
            }
        });
    }

    public void pausePlayback() {
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    public void playVideo(String url, PlaybackListener listener) {
        this.listener = listener;
        // Only a hidden view with no saved position is made visible and transparent. Resuming
        // after pausePlayback keeps the current alpha.
        if (videoView.getVisibility() != VideoView.VISIBLE && savedPosition <= 0) {
            videoView.setVisibility(VideoView.VISIBLE);

            // Fix of filter/video blink - keep it invisible until playback has started
            videoView.setAlpha(0f);
        }
        // Setting the path starts preparation, which ends in the prepared listener.
        videoView.setVideoPath(url);
        videoView.requestFocus();
    }

    public void stopAndReset() {
        savedPosition = 0;
        // Cancelling the pending reveal keeps a stopped view from being made visible again and
        // stops onPlaybackReady from firing after onPlaybackStopped.
        videoView.removeCallbacks(fadeInRunnable);
        videoView.setAlpha(0f);
        videoView.stopPlayback();
        if (listener != null) {
            listener.onPlaybackStopped();
        }
    }
}
