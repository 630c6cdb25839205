/*
 * Shows a subscription offer: five fixed benefit strings in a non-scrolling RecyclerView above a
 * subscribe button. onCreateDialog inflates the layout and wires the button to onClick, which
 * forwards to the SubscriptionListener set through setListener and then dismisses. show() adds the
 * fragment to an AppCompatActivity and returns it for chaining.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlevia.lib.res.R;
import com.ixlevia.photostudio.visual.adapters.TextItemsAdapter;

public class SubscriptionDialog extends DialogFragment implements View.OnClickListener {
    private SubscriptionListener listener;

    public static SubscriptionDialog newInstance() {
        return new SubscriptionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.buy_sub_dialog, null);
        root.findViewById(R.id.subscribe_btn).setOnClickListener(this);

        Resources resources = getResources();
        // The order of this array is the order of the rows on screen.
        String[] items = {resources.getString(R.string.subscription_no_ads),
                resources.getString(R.string.subscription_filters_unlocked),
                resources.getString(R.string.subscription_effects_unlocked),
                resources.getString(R.string.subscription_frames_unlocked),
                resources.getString(R.string.subscription_stickers_unlocked)};

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // canScrollVertically returning false stops the list from scrolling, so the rows stay
        // fixed inside the dialog.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        TextItemsAdapter<String> textItemsAdapter =
                new TextItemsAdapter<>(getContext(), R.layout.item_sub, R.id.text_view, items);
        recyclerView.setAdapter(textItemsAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon((Drawable) null);
        builder.setView(root);
        return builder.create();
    }

    /**
     * Works like BuyPackDialog.show: the fragment is tagged with the simple class name, committed
     * with state loss allowed, and any exception is swallowed. The instance is returned either
     * way, so a caller cannot tell whether it was added.
     */
    public SubscriptionDialog show(final Activity activity) {
        synchronized (SubscriptionDialog.class) {
            try {
                String fragmentTag = SubscriptionDialog.class.getSimpleName();
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(this, fragmentTag)
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        return this;
    }

    /**
     * The listener is a plain field, so a dialog the system recreates has none, and a subscribe
     * click then only dismisses.
     */
    public SubscriptionDialog setListener(SubscriptionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Only the subscribe button notifies the listener and calls dismiss(). The listener may be null.
        if (v.getId() == R.id.subscribe_btn) {
            if (listener != null) {
                listener.onSubscribe();
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Package-private with a no-op default; a subclass overrides onSubscribe.
     */
    static class SubscriptionListener {
        void onSubscribe() {}
    }
}
