/*
 * Reads the category ids from StickerManager once, in the constructor, and shows one row for each.
 * A row's title is the default tab text for category 0, or the pack store's name for that id.
 * Under the title, a horizontal RecyclerView shows a StickersAdapter over every clipart whose pack
 * id equals the row's category. The cliparts are filtered again on every getView call.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.DisplayParams;
import com.ixlevia.photostudio.utils.StickerManager;

import java.util.List;
import java.util.Vector;

/**
 * The built-in stickers by category (StickerManager.getClipartCategories, their pack ids): one
 * row a category, its title over a strip of its stickers. Category 0 is the app's own stickers.
 */
public class CategoriesAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<Integer> categories;

    public CategoriesAdapter(Activity activity) {
        this.activity = activity;
        categories = StickerManager.getInstance().getClipartCategories();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The category id itself serves as the item id.
        return categories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old strip, but the title, layout manager and adapter are all
        // set again below, so no stickers of the previous category stay visible.
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.item_clipart_category, parent, false);
        }
        int category = categories.get(position);
        ((TextView) row.findViewById(R.id.category_title)).setText(category == 0
                ? activity.getString(R.string.default_tab_text) : AppContextProvider.getPackStore().getPackName(category));

        // Each bind walks the full clipart list. For example, category 5 keeps only cliparts whose
        // getPackId() is 5; if none match, the strip is empty.
        Vector<Clipart> cliparts = new Vector<>();
        for (Clipart clipart : StickerManager.getInstance().getAllCliparts()) {
            if (clipart.getPackId() == category) {
                cliparts.add(clipart);
            }
        }
        RecyclerView strip = (RecyclerView) row.findViewById(R.id.category_cliparts);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new StickersAdapter(activity, cliparts, DisplayParams.getInstance().getMaxPreviewSize()));
        return row;
    }
}
