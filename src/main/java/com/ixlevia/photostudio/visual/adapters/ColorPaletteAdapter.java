/*
 * Shows one group of ColorPaletteView.defaultColors. setColorGroup finds the group's start by
 * summing the sizes of the groups before it and uses the group's size as the count. A position
 * maps to defaultColors[start + position]. The constructor starts on group 0. The selected
 * position is relative to the group and is kept when the group changes.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;

/**
 * The colours of one group of the palette's default colours (ColorPaletteView.slotGroupSizes), as
 * square swatches. Items are the colours (Integer).
 */
public class ColorPaletteAdapter extends BaseAdapter {
    private final Context context;
    private final int itemSize;
    private final int padding;
    private int start;
    private int count;
    /**
     * -1 frames no swatch.
     */
    private int selectedPosition = -1;

    public ColorPaletteAdapter(Context context) {
        this.context = context;
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        padding = context.getResources().getDimensionPixelSize(R.dimen.color_padding);
        setColorGroup(0);
    }

    /** The swatch at the position is framed in the selection colour. */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setColorGroup(int group) {
        start = 0;
        // For example, with group sizes {8, 6, 10}, group 2 gives start 14 and count 10, and
        // position 3 reads defaultColors[17]. The group must be a valid index into slotGroupSizes.
        for (int i = 0; i < group; i++) {
            start += ColorPaletteView.slotGroupSizes[i];
        }
        count = ColorPaletteView.slotGroupSizes[group];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return ColorPaletteView.defaultColors[start + position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Size and padding are set only when a swatch is created; the colour and frame are set on
        // every call.
        ImageView swatch = (ImageView) convertView;
        if (swatch == null) {
            swatch = new ImageView(context);
            swatch.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            // The padding leaves a band of background around the colour, which forms the selection
            // frame.
            swatch.setPadding(padding, padding, padding, padding);
        }
        swatch.setImageDrawable(new ColorDrawable(ColorPaletteView.defaultColors[start + position]));
        swatch.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.selection_color) : 0);
        return swatch;
    }
}
