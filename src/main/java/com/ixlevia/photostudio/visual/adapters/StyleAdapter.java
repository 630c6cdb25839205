/*
 * Fills a grid with square "Aa" samples, one per text style preset, drawn in white on black in the
 * typeface it is given. The constructor picks 3 or 4 columns and derives the square cell size from
 * the available width. getColumnCount and getItemHeight let the caller set up the GridView to
 * match. The selected cell is drawn on dark grey.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.StyleItem;

import java.util.Vector;

/**
 * The text style presets as a grid of square samples in the editor's typeface; a style with a
 * shadow shows one.
 */
public class StyleAdapter extends BaseAdapter implements SelectableAdapter {
    private final Context context;
    private final Vector<StyleItem> styles;
    private final Typeface typeface;
    private final int columnCount;
    private final int itemHeight;
    private int selectedPosition = -1;

    public StyleAdapter(Context context, Vector<StyleItem> styles, int spacing, int width, Typeface typeface) {
        this.context = context;
        this.styles = styles;
        this.typeface = typeface;
        this.columnCount = AppContextProvider.isTablet() ? 4 : 3;
        // The gaps between columns are removed before dividing. For example, width 1000, spacing
        // 10 and 3 columns give (1000 - 20) / 3 = 326, with the integer division dropping the
        // remainder.
        this.itemHeight = (width - spacing * (columnCount - 1)) / columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getItemHeight() {
        return itemHeight;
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

    @Override
    public int getCount() {
        return styles.size();
    }

    @Override
    public Object getItem(int position) {
        return styles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return styles.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a TextView is reused; every property is set again below, so nothing from a recycled
        // style carries over.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        StyleItem style = styles.get(position);
        view.setLayoutParams(new AbsListView.LayoutParams(itemHeight, itemHeight));
        view.setGravity(Gravity.CENTER);
        view.setText("Aa");
        // setTextSize with a bare number is in scaled pixels (sp).
        view.setTextSize(24);
        view.setTypeface(typeface);
        view.setTextColor(Color.WHITE);
        // A radius of 0 removes the shadow layer, so a style with a shadow gets at least 1. The
        // shadow is offset 2 px right and down, in black at the style's alpha.
        view.setShadowLayer(style.hasShadow() ? Math.max(1, style.getShadowRadius()) : 0, 2, 2,
                Color.argb(style.getShadowAlpha(), 0, 0, 0));
        view.setBackgroundColor(position == selectedPosition ? Color.DKGRAY : Color.BLACK);
        return view;
    }
}
