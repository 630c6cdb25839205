/*
 * Full-screen, undimmed progress dialog that plays an AnimationDrawable from the loading resource.
 * show() never opens the window directly: it calls showDelayed(500), which shows at once on the
 * main thread and from any other thread posts one reusable runnable with that delay. showSafely
 * opens the window only while the owning Activity is still alive, and it starts the animation.
 * dismiss cancels a pending show, stops the animation and closes; detaching from the window
 * dismisses as well.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.utils.AndroidVersion;

public class LoadingDialog extends Dialog {

    private static final int loadingRes = R.drawable.loading;

    private ImageView loadingImage;
    private AnimationDrawable animation;
    protected Handler scheduler;
    protected Runnable pendingShow;

    public LoadingDialog(Context context) {
        super(context, R.style.fullScreenDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Main-looper handler, so a show posted from a worker thread still runs on the UI thread.
        scheduler = new Handler(Looper.getMainLooper());
        initViews(context);
    }

    private void applyBackground(int backgroundColor) {
        if (findViewById(R.id.loading_root_layout) == null) return;
        findViewById(R.id.loading_root_layout).setBackgroundColor(backgroundColor);
    }

    private void setLoadingImage(int drawableRes) {
        loadingImage.setImageResource(drawableRes);
        animation = (AnimationDrawable) loadingImage.getDrawable();
    }

    public void showSafely() {
        // Any exception, including one from the Activity casts below, ends the call without
        // showing.
        try {
            Context context = getContext();
            // Unwrapping the theme wrapper reaches the Activity whose state is checked.
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }
            // Java precedence groups this as (API 17+ and destroyed) or finishing, so finishing is
            // checked on every version.
            if (AndroidVersion.isJellyBeanMr1OrHigher() && ((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
            super.show();
            if (animation != null) animation.start();
        } catch (Exception e) {
            // do nothing
        }
    }

    public void showDelayed(long delay) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showSafely();
        } else {
            // One runnable is reused so dismiss can remove every queued show with a single
            // removeCallbacks.
            if (pendingShow == null) pendingShow = new Runnable() {
                @Override
                public void run() {
                    showSafely();
                }
            };
            scheduler.postDelayed(pendingShow, delay);
        }
    }

    protected void initViews(Context context) {
        setContentView(R.layout.dialog_progress);

        applyBackground(context.getResources().getColor(R.color.progress_background_color));

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // No dimming and match-parent size; the layout's own background colour covers the screen
        // instead.
        lp.dimAmount = 0.0f;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        loadingImage = (ImageView) findViewById(R.id.loading_image);

        setLoadingImage(loadingRes);
    }

    @Override
    public void dismiss() {
        // Cancels a show still waiting in the queue, so dismissing within the delay keeps the
        // window from ever opening.
        scheduler.removeCallbacks(pendingShow);
        if (animation != null) animation.stop();
        try {
            // Dismissing a window that is no longer attached throws IllegalArgumentException,
            // which is ignored here.
            super.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }

    @Override
    public void show() {
        showDelayed(500);
    }
}
