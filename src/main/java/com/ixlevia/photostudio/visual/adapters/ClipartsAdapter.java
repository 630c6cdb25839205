/*
 * Picks the clipart vector by pack id and passes it to StickersAdapter with the maximum preview
 * size. It then attaches itself to the grid in root, taking the column count from resources. A
 * scroll listener forwards the scroll direction to the Listener given by setListener; until one is
 * set, scrolling does nothing.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.DisplayParams;
import com.ixlevia.photostudio.utils.StickerManager;

import java.util.Vector;

/**
 * The sticker grid of one page of the old chooser (R.id.cliparts_grid in root): -100 the
 * favourites, -101 the user's own stickers, -99 and -1 the built-in ones, else the pack's. Scrolling
 * down hides the page's buttons and scrolling up shows them again.
 */
public class ClipartsAdapter extends StickersAdapter {
    private Listener listener;

    public interface Listener {
        void showButtons(boolean isAnimated);

        void hideButtons(boolean isAnimated);
    }

    public ClipartsAdapter(Activity activity, ViewGroup root, int packId, boolean hasDecorContent) {
        super(activity, getCliparts(packId), DisplayParams.getInstance().getMaxPreviewSize());
        RecyclerView grid = (RecyclerView) root.findViewById(R.id.cliparts_grid);
        // The column count comes from a resource, so it can differ by configuration.
        grid.setLayoutManager(new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.stickers_grid_columns)));
        grid.setAdapter(this);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Calls with no vertical movement, such as dy 0 after a layout pass, change
                // nothing. Downward scrolling (dy > 0) hides the buttons.
                if (listener == null || dy == 0) {
                    return;
                }
                if (dy > 0) {
                    listener.hideButtons(true);
                } else {
                    listener.showButtons(true);
                }
            }
        });
    }

    private static Vector<Clipart> getCliparts(int packId) {
        StickerManager manager = StickerManager.getInstance();
        switch (packId) {
            case -100:
                return ArtPackManager.getInstance().getCliparts();
            case -101:
                // A null custom list becomes an empty vector, so the superclass always gets a
                // list.
                return manager.getCustomClipart() == null ? new Vector<Clipart>() : manager.getCustomClipart();
            case -99:
            // Both ids give the same full list of cliparts.
            case -1:
                return manager.getAllCliparts();
            default:
                return manager.getPackCliparts(packId);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
