/*
 * Shows one media item as a pager page: a still image, or a video that first shows a frame as a
 * still. onCreate reads the PATH and RECT arguments, and onCreateView sets up two image views,
 * with zoom attached to photoView. After the first layout, loadContent starts the Glide loads, and
 * once photoView holds a bitmap, waitForLayout measures it, updateTransform maps it onto the
 * starting rect and the host activity is told the image is ready. Page visibility, from
 * setUserVisibleHint or onActivityCreated, drives showContent and pauseVideo, and the visible flag
 * and playback position survive recreation through the saved state.
 */
package com.ixlevia.cameraplus.visual.components;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.utils.FilePathStore;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The fragment also acts as the listener for its own uncached full-size image load.
 */
public class PreviewFragment extends Fragment implements RequestListener<Bitmap> {
    /**
     * Implemented by the host activity to learn when a page's image is ready and to supply the
     * current screen rect for a path.
     */
    public interface PreviewFragmentListener {
        void onImageLoaded(String path);
        Rect getRectForPath(String path);
    }

    private PreviewImageView photoView;
    private PreviewImageView fakePhotoView;
    /**
     * Screen rect the preview starts from, passed as the RECT argument; it is an empty Rect when
     * absent, and getRectForPath may move its position.
     */
    private Rect previewRect;
    /**
     * Size of the bitmap in photoView, read on the first pre-draw after it is set and used as
     * input to updateTransform.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Translation and scale mapping photoView's square onto previewRect, computed by
     * updateTransform.
     */
    private int offsetX;
    private int offsetY;
    private float scale;
    private PhotoViewAttacher attacher;

    private PreviewFragmentListener listener;

    private VideoView videoView;
    /**
     * Playback position captured by pauseVideo; it is the seek target when playback restarts and
     * is saved across recreation.
     */
    private int videoPosition;
    /**
     * Set by pauseVideo so that resumeVideoPlayback calls resume only after a real pause.
     */
    private boolean resumeVideo;

    /**
     * True while this page is the one shown; it gates the start of playback and the pausing in
     * onPause.
     */
    private boolean visible;
    private String path;

    /**
     * Loads the path into the photo view.
     * @param listener listener of loading image
     */
    private void loadImageWithListener(RequestListener<Bitmap> listener) {
        // frame(0L) makes Glide decode the frame at time zero, giving a still for a video path.
        Glide.with(getContext())
                .asBitmap()
                .load(path)
                .apply(new RequestOptions()
                        .frame(0L)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .listener(listener)
                .into(photoView);
    }

    private void loadContent() {
        Log.d(PreviewFragment.class.getSimpleName(), "loadContent");
        // For paths FilePathStore treats as video, only the still is loaded; playback starts when
        // that load fails or when the page is shown.
        if (FilePathStore.isVideoPath(path)) {
            loadImageWithListener(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // thumbnail loaded
                    waitForLayout();
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // on fail play the video
                    if (listener != null) {
                        listener.onImageLoaded(path);
                    }
                    startVideo();
                    return false;
                }
            });
            return;
        }

        if (path != null) {
            // The last-modified time feeds the cache signature below, so an edited file gets a new
            // cache key instead of a stale decoded copy.
            long lastModified = CameraApplication.getLastModified(Uri.parse(path));

            // destination size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int dstWidth, dstHeight;
            // Picks a size that covers the view while keeping the image's aspect ratio, using
            // integer division. Example: a 4000x3000 image in a 1080x1920 view is relatively wider
            // (1.33 > 0.56), so it becomes 2560x1920, and the same image in a 2000x1000 view
            // becomes 2000x1500.
            if ((float)options.outWidth / options.outHeight > (float)photoView.getWidth() / photoView.getHeight()) {
                dstWidth = photoView.getHeight() * options.outWidth / options.outHeight;
                dstHeight = photoView.getHeight();
            } else {
                dstWidth = photoView.getWidth();
                dstHeight = photoView.getWidth() * options.outHeight / options.outWidth;
            }
            Log.d(PreviewFragment.class.getSimpleName(), "image view size : " + photoView.getWidth() + " " + photoView.getHeight());
            Log.d(PreviewFragment.class.getSimpleName(), "load image with size : "+ dstWidth + " " + dstHeight);

            // The first load goes into fakePhotoView, which is set not to draw, using the disk
            // cache and the signature; its bitmap is later copied into photoView.
            Glide.with(getContext())
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions()
                            .override(dstWidth, dstHeight)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .signature(new MediaStoreSignature("", lastModified, 0))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    )
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // set the bitmap after a short delay
                            photoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    photoView.setImageBitmap(resource);
                                }
                            }, 500);
                            // Returning false still lets Glide set the bitmap on fakePhotoView.
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(fakePhotoView);


            // The second load, at the same size, skips the disk cache and reports to this
            // fragment, whose onResourceReady measures the result and notifies the host.
            Glide.with(getContext())
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions()
                            .override(dstWidth,dstHeight)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .listener(this)
                    .into(photoView);
        } else {
            // load from bitmap
            Log.d(PreviewFragment.class.getSimpleName(), "setImageBitmap : " + CameraApplication.previewBitmap);
            // With no path, the shared preview bitmap is shown at once, and drawing is enabled
            // here because this branch never reaches waitForLayout.
            photoView.setCanDraw(true);
            photoView.setImageBitmap(CameraApplication.previewBitmap);
        }
    }

    /**
     * Computes the scale and offsets mapping the given bitmap size onto previewRect. The scale
     * takes the larger ratio, so a 270x270 rect and a 1080x1440 bitmap give 0.25 and 0.1875, and
     * 0.25 wins. The offsets are the rect's screen position relative to photoView's, less the
     * square's left and top times that scale.
     */
    public void updateTransform(float width, float height) {
        // The square is refreshed first because its left and top are read at the end.
        photoView.updateSquare();

        float widthScale = previewRect.width() / width;
        float heightScale = previewRect.height() / height;

        final int[] locationOnScreen = new int[2];
        photoView.getLocationOnScreen(locationOnScreen);

        if (listener != null) {
            Rect rect = listener.getRectForPath(path);
            if (rect != null) {
                // Only the position is taken from the host's rect; previewRect keeps its size, and
                // the move persists for later calls.
                previewRect.offsetTo(rect.left, rect.top);
            }
        }

        offsetX = previewRect.left - locationOnScreen[0];
        offsetY = previewRect.top - locationOnScreen[1];

        scale = Math.max(widthScale, heightScale);

        offsetX -= photoView.getSquareLeft() * scale;
        offsetY -= photoView.getSquareTop() * scale;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A page that is already visible when its activity is created starts here, since
        // setUserVisibleHint returned early before the video view existed.
        if (getUserVisibleHint()) {
            showContent();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(PreviewFragment.class.getSimpleName(), "onCreate");

        // The activity becomes the listener only if it implements the interface; otherwise the
        // callbacks are skipped.
        if (getActivity() instanceof PreviewFragmentListener) {
            this.listener = (PreviewFragmentListener) getActivity();
        }

        Bundle bundle = getArguments();
        path = bundle.getString("PATH");
        previewRect = bundle.getParcelable("RECT");
        if (previewRect == null) {
            previewRect = new Rect();
        }

        // visible is restored so that onResume resumes the page that was showing.
        if (savedInstanceState != null) {
            videoPosition = savedInstanceState.getInt("VIDEO_POSITION");
            visible = savedInstanceState.getBoolean("IS_VISIBLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preview_item, null);
        photoView = view.findViewById(R.id.result_photo_view_holder);
        fakePhotoView = view.findViewById(R.id.fake_result_photo_view_holder);
        // Both views start with setCanDraw(false); photoView gets true once its bitmap is measured
        // or set directly.
        fakePhotoView.setCanDraw(false);
        // The attacher is released in onDestroyView, and each new view gets a fresh one.
        attacher = new PhotoViewAttacher(photoView);
        photoView.setAttacher(attacher);
        photoView.setCanDraw(false);

        videoView = view.findViewById(R.id.videoView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        attacher.cleanup();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isAdded()) {
            return;
        }
        if (visible) {
            pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }

        if (visible) {
            // The transform is recomputed only while the still is visible, that is, before the
            // video has replaced it.
            if ((photoView != null && photoView.getVisibility() == View.VISIBLE)) {
                refreshSize();
            }
            if (FilePathStore.isVideoPath(path)) {
                resumeVideoPlayback();
            }
            showContent();
        }
    }

    private void startVideo() {
        // Avoids re-preparing a player that is already running.
        if (videoView.isPlaying()) {
            return;
        }
        // The video view is laid out but transparent, and the still stays visible until playback
        // has begun.
        videoView.setVisibility(View.VISIBLE);
        videoView.setAlpha(0.0f);
        photoView.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // Looping is installed once the video reports a size, and only while the fragment
                // still has a view: on completion it seeks to 0 and starts again.
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        if (getView() == null) {
                            return;
                        }
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.seekTo(0);
                                mediaPlayer.start();
                            }
                        });
                    }
                });

                // The page may have been swiped away during preparation, so playback starts only
                // if it is still visible, from videoPosition.
                if (visible && !videoView.isPlaying()) {
                    videoView.seekTo(videoPosition);
                    videoView.start();
                    // After 600 ms the video is made opaque and the still is hidden.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setAlpha(1.0f);
                            photoView.setVisibility(View.INVISIBLE);
                        }
                    }, 600);
                }
            }
        });
        videoView.setVideoPath(path);
        videoView.requestFocus();
    }

    /**
     * A visible video view means startVideo already ran, so it is resumed only if pauseVideo
     * marked it; otherwise playback starts from scratch.
     */
    private void resumeVideoPlayback() {
        if (videoView == null) {
            return;
        }
        if (videoView.getVisibility() == View.VISIBLE) {
            if (resumeVideo) {
                resumeVideo = false;
                videoView.resume();
            }
        } else {
            startVideo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("VIDEO_POSITION", videoPosition);
        outState.putBoolean("IS_VISIBLE", visible);
    }

    private void pauseVideo() {
        // Acts only on a started video, recording the position before pausing so it can be
        // restored.
        if (videoView == null || videoView.getVisibility() != View.VISIBLE) {
            return;
        }
        videoPosition = videoView.getCurrentPosition();
        videoView.pause();
        resumeVideo = true;
    }

    /** The page is the one shown: its video plays. */
    private void showContent() {
        visible = true;
        if (FilePathStore.isVideoPath(path)) {
            resumeVideoPlayback();
        }
    }

    /**
     * The pager tells a page when it becomes the one shown and when it is swiped away. Before the
     * view exists, onActivityCreated reads the hint instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (videoView == null) {
            return;
        }
        if (isVisibleToUser) {
            showContent();
        } else {
            pauseVideo();
            visible = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // load content only after the view has been laid out
        final ViewTreeObserver observer = photoView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that loading runs once, on the first layout, when photoView has
                // the width and height that loadContent divides by.
                observer.removeGlobalOnLayoutListener(this);
                loadContent();
            }
        });
    }

    /**
     * Defers measuring until the next draw, when photoView holds the new bitmap. The one-shot
     * listener reads the bitmap size, updates the transform, enables drawing and tells the host
     * the image is ready, and returning true lets that draw proceed.
     */
    private void waitForLayout() {
        photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                bitmapWidth = photoView.getBitmapWidth();
                bitmapHeight = photoView.getBitmapHeight();

                photoView.getViewTreeObserver().removeOnPreDrawListener(this);
                refreshSize();
                photoView.setCanDraw(true);
                if (listener != null) {
                    listener.onImageLoaded(path);
                }
                return true;
            }
        });
    }

    /**
     * Returning false lets Glide still set the bitmap on photoView.
     */
    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // image loaded
        waitForLayout();
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        return false;
    }

    /**
     * Recomputes the transform from the last measured bitmap size.
     */
    public void refreshSize() {
        updateTransform(bitmapWidth, bitmapHeight);
    }
}
