/*
 * Binds a grid of square gradient miniatures from the given vector, which is kept rather than
 * copied, so later changes to it show on the next rebind. Each cell is an ImageView of itemSize
 * pixels that shows the miniature's bitmap and takes the miniature's id as its view id. A cell is
 * framed when it matches either the selected position or the selected id, and both setters redraw
 * the grid. indexOfId turns a stored id back into a position.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.Miniature;

import java.util.Vector;

/**
 * Gradient miniatures in a grid. The item views carry the gradient ids, and the selected one is
 * framed.
 */
public class GradientAdapter extends BaseAdapter implements SelectableAdapter {
    private final Vector<Miniature> items;
    private final int itemSize;
    /**
     * -1 matches no position, so nothing is framed by position until a setter is called.
     */
    private int selectedPosition = -1;
    private int selectedId = -1;

    public GradientAdapter(Vector<Miniature> items, Vector<Integer> packIds, int itemSize) {
        this.items = items;
        this.itemSize = itemSize;
    }

    public GradientAdapter(Vector<Miniature> items, int itemSize, boolean withoutPacks) {
        this(items, new Vector<Integer>(), itemSize);
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** The position of the gradient with the given id, or -1. */
    public int indexOfId(int id) {
        // A linear scan that returns the first match, so with duplicate ids the earliest position
        // wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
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
        // A recycled view is reused only if it is an ImageView; anything else is replaced.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Miniature item = items.get(position);
        view.setId(item.getId());
        view.setImageBitmap(item.getBitmap());
        // Either kind of selection frames the cell, so if the position and the id point at
        // different items, both are framed.
        boolean selected = position == selectedPosition || item.getId() == selectedId;
        // The 4 px padding on each side lets the white background show around the bitmap as the
        // frame; unselected cells reset it to 0 and transparent.
        view.setPadding(selected ? 4 : 0, selected ? 4 : 0, selected ? 4 : 0, selected ? 4 : 0);
        view.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
        return view;
    }
}
