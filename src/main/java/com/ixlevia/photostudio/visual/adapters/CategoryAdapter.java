/*
 * Shows a vector of TextCookie objects as TextViews, with white text on black and the selected
 * position on dark grey. The cell size is fixed in the constructor from the phrases flag.
 * setSelectedPosition stores the position and redraws, and getView compares each position against
 * it. The vector is held by reference, so changes to it appear after notifyDataSetChanged.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.data.CustomFont;

import java.util.Vector;

/**
 * Saved texts (phrases and the user's styles): each item shows the cookie's text in its font and
 * colour. Phrases are one row each across the given width, user styles square cells.
 */
public class CategoryAdapter extends BaseAdapter implements SelectableAdapter {
    private final Context context;
    private final Vector<TextCookie> cookies;
    private final boolean phrases;
    private final int itemWidth;
    private final int itemHeight;
    /**
     * -1 means no selection, since no position matches it.
     */
    private int selectedPosition = -1;

    /** Told when the user picks a category of the editor's tool bar. */
    public interface CategoryListener {
        void onCategorySelected();
    }

    public CategoryAdapter(Context context, Vector<TextCookie> cookies, boolean phrases, int spacing, int width) {
        this.context = context;
        this.cookies = cookies;
        this.phrases = phrases;
        // Three cells share the width, with two spacing gaps. For example, width 330 and spacing
        // 15 give (330 - 30) / 3 = 100 px square cells. Math.max keeps the size at 1 or more when
        // the width is smaller than the gaps.
        this.itemWidth = phrases ? width : Math.max(1, (width - 2 * spacing) / 3);
        // Style cells are square; phrase rows take the height their text needs.
        this.itemHeight = phrases ? AbsListView.LayoutParams.WRAP_CONTENT : itemWidth;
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
        return cookies.size();
    }

    @Override
    public Object getItem(int position) {
        return cookies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow a cookie when the vector changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused. Every property below is set again because a recycled
        // view still carries the previous cookie's settings.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        TextCookie cookie = cookies.get(position);
        view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(phrases ? 2 : 3);
        view.setPadding(8, 8, 8, 8);
        view.setText(cookie.getText());
        CustomFont font = FontLibrary.getInstance().getFont(cookie.getFontId());
        // A null font leaves the view's current typeface in place.
        if (font != null) {
            view.setTypeface(font.getTypeface());
        }
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(position == selectedPosition ? Color.DKGRAY : Color.BLACK);
        return view;
    }
}
