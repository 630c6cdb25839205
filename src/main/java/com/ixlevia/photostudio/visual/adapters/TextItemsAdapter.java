/*
 * Binds a fixed array to RecyclerView rows that are inflated from layoutRes. The array is kept,
 * not copied; it has no setter, so edits to it appear only when the RecyclerView rebinds. Each
 * holder looks up its TextView once, and binding writes String.valueOf of the item into it, so a
 * null item shows as "null".
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each item's text in the text view textViewId of a row inflated from layoutRes.
 */
public class TextItemsAdapter<T> extends RecyclerView.Adapter<TextItemsAdapter.Holder> {
    private final LayoutInflater inflater;
    private final int layoutRes;
    private final int textViewId;
    private final T[] items;

    public TextItemsAdapter(Context context, int layoutRes, int textViewId, T[] items) {
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only so the row's layout params resolve; RecyclerView attaches the
        // row itself.
        View row = inflater.inflate(layoutRes, parent, false);
        // If layoutRes has no view with textViewId, the holder's text is null and binding throws.
        return new Holder(row, (TextView) row.findViewById(textViewId));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(String.valueOf(items[position]));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView, TextView text) {
            super(itemView);
            this.text = text;
        }
    }
}
