/*
 * Forwards list and activity events to one PhotoRecyclerHelper, registered once through
 * setListener. Without a listener every call does nothing, and obtainViewHolder returns null.
 * isListenerSet also requires the helper to report its feature as unlocked, and two entry points
 * choose a different helper method depending on that flag.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlevia.photostudio.utils.recycler.PhotoRecyclerHelper;

/**
 * Delegates recycler and activity events to the registered helper.
 */
public final class RecyclerViewHelper {
    private static final RecyclerViewHelper instance = new RecyclerViewHelper();
    private PhotoRecyclerHelper listener;

    private RecyclerViewHelper() {}

    /**
     * Only the first listener is kept; later calls, including calls with null, are ignored, so it
     * can be neither swapped nor cleared.
     */
    public void setListener(PhotoRecyclerHelper listener) {
        if (instance.listener != null) {
            return;
        }
        instance.listener = listener;
    }

    public static RecyclerViewHelper getInstance() {
        return instance;
    }

    /**
     * When unlocked, onItemAction runs. With a listener that is locked, the call falls back
     * through attachActivityView to onItemLongAction. With no listener, nothing happens.
     */
    public static void showActivityView(Activity src, View v, int position) {
        if (!isListenerSet()) {
            RecyclerViewHelper.attachActivityView(src, v, position);
            return;
        }

        instance.listener.onItemAction(src, v, position);
    }

    /**
     * The same split: when unlocked, onActivityCreate runs; otherwise attachActivity calls
     * onActivityStop if a listener exists.
     */
    public static void releaseActivity(Activity activity) {
        if (!isListenerSet()) {
            RecyclerViewHelper.attachActivity(activity);
            return;
        }
        instance.listener.onActivityCreate(activity);
    }

    public static void detachActivity(Activity activity) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onActivityDestroy(activity);
    }

    /**
     * Checks only that a listener exists, not its unlock state.
     */
    public static void attachActivity(Activity dest) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onActivityStop(dest);
    }

    public static void attachActivityView(Activity src, View v, int position) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onItemLongAction(src, v, position);
    }

    public static void attachActivityListener(Activity dest, PhotoRecyclerHelper.ActionListener listener) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.attachListener(dest, listener);
    }

    public static void unbindViewHolder(RecyclerView.ViewHolder viewHolder) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onViewHolderRecycled(viewHolder);
    }

    public static void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onViewHolderBound(viewHolder);
    }

    public static void recycleViewHolder(RecyclerView.ViewHolder viewHolder) {
        if (instance.listener == null) {
            return;
        }
        instance.listener.onViewHolderDetached(viewHolder);
    }

    /**
     * Needs both a listener and its unlock flag, while the other forwarders check only for a
     * listener.
     */
    public static boolean isListenerSet() {
        return instance.listener != null && instance.listener.isFeatureUnlocked();
    }

    public static RecyclerView.ViewHolder obtainViewHolder(Context context) {
        if (instance.listener == null) {
            return null;
        }
        return instance.listener.createViewHolder(context);
    }
}
