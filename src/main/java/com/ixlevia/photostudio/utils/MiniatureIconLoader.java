package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.visual.components.CustomElementView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows a list item's thumbnail in its element view. Once the view is in its list, the item with
 * the view's id is taken from the list's adapter, its bitmap is read on a worker thread and set on
 * the view, unless the view was bound to another item meanwhile or release() ran. Items without a
 * bitmap keep the placeholder.
 */
public class MiniatureIconLoader {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MiniatureIconLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    /**
     * position is where the item is expected in the adapter, or -1 to search by id only.
     */
    protected void bind(final CustomElementView view, final int position, final int id) {
        final Object key = new Object();
        view.setTag(R.id.icon_loader_key, key);
        view.post(new Runnable() {
            @Override
            public void run() {
                final Miniature miniature = findMiniature(view, position, id);
                if (miniature == null || view.getTag(R.id.icon_loader_key) != key) {
                    return;
                }
                final int started = generation;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = miniature.getBitmap();
                        if (bitmap == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (started == generation && view.getTag(R.id.icon_loader_key) == key) {
                                    view.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private static Miniature findMiniature(View view, int position, int id) {
        View parent = view;
        while (parent != null && !(parent instanceof AdapterView)) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (parent == null || ((AdapterView<?>) parent).getAdapter() == null) {
            return null;
        }
        Adapter adapter = ((AdapterView<?>) parent).getAdapter();
        if (position >= 0 && position < adapter.getCount() && isMiniature(adapter.getItem(position), id)) {
            return (Miniature) adapter.getItem(position);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (isMiniature(adapter.getItem(i), id)) {
                return (Miniature) adapter.getItem(i);
            }
        }
        return null;
    }

    private static boolean isMiniature(Object item, int id) {
        return item instanceof Miniature && ((Miniature) item).getId() == id;
    }

    /**
     * Drops the loads still pending, e.g. when the editor closes.
     */
    public void release() {
        generation++;
    }
}
