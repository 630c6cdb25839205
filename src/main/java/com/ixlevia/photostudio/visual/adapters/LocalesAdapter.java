/*
 * Shows a fixed list of seven language codes as upper-case text cells in a RecyclerView row. The
 * starting selection comes from the STICKER_LANG2 setting. Each cell stores its lower-case code
 * under R.id.custom_tag, so the long-click listener can read which language was pressed. Long
 * clicks are passed on to the registered listener with the item's adapter position.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.visual.components.OnRecyclerItemLongClickListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages a sticker pack's texts come in, as a row. Each item's R.id.custom_tag is its
 * language file name; the one in STICKER_LANG2 starts selected. A long click goes to the listener.
 */
public class LocalesAdapter extends RecyclerView.Adapter<LocalesAdapter.Holder> implements View.OnLongClickListener {
    private static final List<String> LANGUAGES = Arrays.asList("de", "en", "es", "fr", "it", "pt", "ru");
    private OnRecyclerItemLongClickListener listener;
    private int selectedPosition;

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    public LocalesAdapter() {
        // indexOf gives -1 for a value not in the list, which max turns into 0; for example, "ja"
        // selects "de".
        selectedPosition = Math.max(0, LANGUAGES.indexOf(AppContextProvider.getSettings().getString("STICKER_LANG2")));
    }

    public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return LANGUAGES.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // As wide as its text plus padding and as tall as the row.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        int padding = AppContextProvider.getPaddingUnit() * 2;
        view.setPadding(padding, 0, padding, 0);
        view.setOnLongClickListener(this);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        String language = LANGUAGES.get(position);
        view.setTag(R.id.custom_tag, language);
        view.setText(language.toUpperCase(Locale.ROOT));
        // Color 0 is transparent, which clears the highlight a recycled view may still carry.
        view.setBackgroundColor(position == selectedPosition
                ? view.getResources().getColor(R.color.selection_color) : 0);
    }

    @Override
    public boolean onLongClick(View view) {
        // This assumes the view's parent is the RecyclerView. Because this adapter does not
        // override getItemId, the id passed on is RecyclerView's default NO_ID.
        RecyclerView.ViewHolder holder = ((RecyclerView) view.getParent()).getChildViewHolder(view);
        // With no listener this returns false, so the long click is not consumed.
        return listener != null && listener.onItemLongClick(this, view, holder.getAdapterPosition(), holder.getItemId());
    }
}
