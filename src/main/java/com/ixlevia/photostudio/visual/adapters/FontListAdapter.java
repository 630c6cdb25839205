package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.CustomFont;

import java.util.Vector;

/**
 * Fonts as rows of the sample text, each in its typeface; favourites are starred when asked for,
 * and then a last row (id more_favorite) opens the favourites. The item views carry the font ids.
 */
public class FontListAdapter extends BaseAdapter implements SelectableAdapter {
    private final Context context;
    private final String sampleText;
    private final Vector<CustomFont> fonts;
    private final boolean showFavorites;
    private int selectedFontId;
    private int selectedPosition = -1;

    public FontListAdapter(Context context, String sampleText, Vector<CustomFont> fonts, int selectedFontId, boolean showFavorites) {
        this.context = context;
        this.sampleText = sampleText == null || sampleText.trim().isEmpty() ? "Abc" : sampleText;
        this.fonts = fonts;
        this.selectedFontId = selectedFontId;
        this.showFavorites = showFavorites;
        setup();
    }

    /** Finds the selected font's position again, after the list or the selection changed. */
    public void setup() {
        selectedPosition = -1;
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getId() == selectedFontId) {
                selectedPosition = i;
                break;
            }
        }
    }

    public int getSelectedFontId() {
        return selectedFontId;
    }

    public void setSelectedId(int fontId) {
        selectedFontId = fontId;
        setup();
        notifyDataSetChanged();
    }

    /** The pack of the selected font, 0 when there is none. */
    public int getPackId() {
        return selectedPosition >= 0 ? fonts.get(selectedPosition).getPackId() : 0;
    }

    @Override
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < fonts.size()) {
            setSelectedId(fonts.get(position).getId());
        }
    }

    @Override
    public int getCount() {
        return fonts.size() + (showFavorites ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < fonts.size() ? fonts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < fonts.size() ? fonts.get(position).getId() : R.id.more_favorite;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        CustomFont font = position < fonts.size() ? fonts.get(position) : null;
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.setId(font != null ? font.getId() : R.id.more_favorite);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(8, 12, 8, 12);
        view.setTypeface(font != null ? font.getTypeface() : null);
        view.setText(font == null ? "\u2605 " + context.getString(R.string.favorites)
                : showFavorites && font.isFavorite() ? "\u2605 " + sampleText : sampleText);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(position == selectedPosition ? Color.DKGRAY : Color.BLACK);
        return view;
    }
}
