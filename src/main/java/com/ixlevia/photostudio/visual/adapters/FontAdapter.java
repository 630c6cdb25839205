package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.MainMenuItem;
import com.ixlevia.photostudio.utils.MenuContent;

import java.util.ArrayList;
import java.util.List;

/**
 * An editor's bottom menu: each item shows its icon over its title, and its view has the item's
 * id, which the click handlers tell the items apart by.
 */
public class FontAdapter extends BaseAdapter {
    private final Context context;
    private final List<MainMenuItem> items;
    private final List<MainMenuItem> allItems;
    private final int itemSize;

    public FontAdapter(Context context, MenuContent content) {
        this.context = context;
        this.allItems = content.getItems();
        this.items = new ArrayList<>(allItems);
        this.itemSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainMenuItem item = items.get(position);
        TextView view = new TextView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        view.setGravity(Gravity.CENTER);
        view.setId(item.getId());
        view.setText(item.getTitleId());
        view.setTextColor(0xFFFFFFFF);
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconId(), 0, 0);
        return view;
    }

    /** The position of the item with the given id among the shown items, or -1. */
    public int getPosition(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public int getLastItemIndex() {
        return items.size() - 1;
    }

    /** Takes the item out of the menu; it stays known, so showItem or addItem bring it back. */
    public void removeItem(int id) {
        int position = getPosition(id);
        if (position != -1) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void hideItem(int id) {
        removeItem(id);
    }

    /**
     * Puts a known item back at its place in the menu; returns its position, or -1 when it is
     * shown already or the menu has no such item.
     */
    public int addItem(int id) {
        if (getPosition(id) != -1) {
            return -1;
        }
        int position = 0;
        for (MainMenuItem item : allItems) {
            if (item.getId() == id) {
                items.add(position, item);
                return position;
            }
            if (getPosition(item.getId()) != -1) {
                position++;
            }
        }
        return -1;
    }

    public void showItem(int id) {
        if (addItem(id) != -1) {
            notifyDataSetChanged();
        }
    }
}
