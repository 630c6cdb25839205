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
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.EmptyMiniature;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;

import java.util.Vector;

/**
 * Fonts as rows of the sample text, each in its typeface; favourites are starred when asked for
 * (the all-fonts list), and then come the font packs, an installed one as a row with its name (id
 * addon_installed, the pack id its custom_tag) and one not installed as its install tile (id
 * addon_install), and a last row (id more_favorite) that opens the favourites. The item views carry
 * the font ids.
 */
public class FontListAdapter extends BaseAdapter implements SelectableAdapter {
    private final Context context;
    private final String sampleText;
    private final Vector<CustomFont> fonts;
    /** The rows after the fonts. */
    private final Vector<Miniature> rows = new Vector<>();
    private final boolean showFavorites;
    private int selectedFontId;
    private int selectedPosition = -1;

    public FontListAdapter(Context context, String sampleText, Vector<CustomFont> fonts, int selectedFontId, boolean showFavorites) {
        this.context = context;
        this.sampleText = sampleText == null || sampleText.trim().isEmpty() ? "Abc" : sampleText;
        this.fonts = fonts;
        this.selectedFontId = selectedFontId;
        this.showFavorites = showFavorites;
        if (showFavorites) {
            BasePackagesStore store = AppContextProvider.getPackagesStore();
            for (int packId : store.getPackIdsByType(BasePackagesStore.ContentType.FONTS)) {
                rows.add(new EmptyMiniature(store.isPackInstalled(packId) ? R.id.addon_installed : R.id.addon_install, packId));
            }
            rows.add(new EmptyMiniature(R.id.more_favorite));
        }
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
        return fonts.size() + rows.size();
    }

    @Override
    public Object getItem(int position) {
        return position < fonts.size() ? fonts.get(position) : rows.get(position - fonts.size());
    }

    @Override
    public long getItemId(int position) {
        return ((Miniature) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Miniature item = (Miniature) getItem(position);
        if (item.getId() == R.id.addon_install) {
            View tile = convertView != null && convertView.getId() == R.id.addon_install ? convertView
                    : View.inflate(context, R.layout.item_addon_miniature, null);
            tile.setId(R.id.addon_install);
            ((CustomAddOnElementView) tile.findViewById(R.id.custom_addon_element)).bind(position, item.getPackId());
            return tile;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        CustomFont font = position < fonts.size() ? fonts.get(position) : null;
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.setId(item.getId());
        view.setTag(R.id.custom_tag, item.getPackId());
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setPadding(8, 12, 8, 12);
        view.setTypeface(font != null ? font.getTypeface() : null);
        view.setText(item.getId() == R.id.addon_installed ? AppContextProvider.getPackStore().getPackName(item.getPackId())
                : font == null ? "\u2605 " + context.getString(R.string.favorites)
                : showFavorites && font.isFavorite() ? "\u2605 " + sampleText : sampleText);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(position == selectedPosition ? Color.DKGRAY : Color.BLACK);
        return view;
    }
}
