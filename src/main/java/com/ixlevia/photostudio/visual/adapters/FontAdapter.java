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

import java.util.List;

/**
 * An editor's bottom menu: each item shows its icon over its title, and its view has the item's
 * id, which the click handlers tell the items apart by.
 */
public class FontAdapter extends BaseAdapter {
    private final Context context;
    private final List<MainMenuItem> items;
    private final int itemSize;

    public FontAdapter(Context context, MenuContent content) {
        this.context = context;
        this.items = content.getItems();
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
}
