/*
 * Shows a dialog for one pack: a banner image, the pack's name, an optional message and up to
 * three buttons, each with optional text and icon. Builder gathers the pack id, texts, text
 * resource ids and icon ids into a Bundle, and build() attaches it to a new fragment as its
 * arguments. onCreateDialog reads those arguments back and builds the view from them. A click on
 * any of the three buttons reaches onClick, which calls the matching ButtonListener method when a
 * listener is set and then dismisses. show() adds the fragment to an AppCompatActivity's support
 * fragment manager.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.lib.res.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.net.PackUrls;
import com.ixlevia.photostudio.utils.BitmapUtils;

public class BuyPackDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Plain field, not in the arguments, so a recreated dialog has no listener and clicks only
     * call dismiss().
     */
    private ButtonListener listener;

    /**
     * Every callback has an empty body, so a subclass overrides only the buttons it handles.
     */
    public static class ButtonListener {
        public void onPositiveClick() { }
        public void onNegativeClick() { }
        public void onNeutralClick() { }
    }

    /**
     * Starts the fluent setup; nothing is shown until build() creates the fragment and show() is
     * called on it.
     */
    public static Builder newInstance(int packId) {
        return new Builder(packId);
    }

    /**
     * Returns the literal string stored under textKey if it is non-empty, otherwise the string
     * resource under resIdKey. An absent id reads as 0 from the Bundle, so with neither set the
     * result is null or empty and the caller leaves that element alone. For example,
     * setPositiveTextResId(id) with no positive text string yields getString(id).
     */
    private String resolveText(String textKey, String resIdKey) {
        String text = getArguments().getString(textKey);

        if (TextUtils.isEmpty(text)) {
            int textResId = getArguments().getInt(resIdKey);
            if (textResId > 0) {
                text = getResources().getString(textResId);
            }
        }

        return text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every value below comes from the arguments Bundle that Builder.build() attached.
        final int packId = getArguments().getInt(Builder.ARGUMENT_PACK_ID);
        String message = resolveText(Builder.ARGUMENT_MESSAGE, Builder.ARGUMENT_MESSAGE_ID);
        String positiveText = resolveText(Builder.ARGUMENT_POSITIVE_TEXT, Builder.ARGUMENT_POSITIVE_TEXT_ID);
        String negativeText = resolveText(Builder.ARGUMENT_NEGATIVE_TEXT, Builder.ARGUMENT_NEGATIVE_TEXT_ID);
        String neutralText = resolveText(Builder.ARGUMENT_NEUTRAL_TEXT, Builder.ARGUMENT_NEUTRAL_TEXT_ID);

        // Icon ids read as 0 when unset, and the checks below only call setImageResource for
        // positive ids, so the layout's own image stays.
        int positiveIconRes = getArguments().getInt(Builder.ARGUMENT_POSITIVE_BTN_ICON);
        int negativeIconRes = getArguments().getInt(Builder.ARGUMENT_NEGATIVE_BTN_ICON);
        int neutralIconRes = getArguments().getInt(Builder.ARGUMENT_NEUTRAL_BTN_ICON);

        View root = View.inflate(getContext(), R.layout.buy_pack_dialog, null);

        ImageView banner = (ImageView) root.findViewById(R.id.pack_banner);
        TextView packName = (TextView) root.findViewById(R.id.pack_name);
        TextView packDescription = (TextView) root.findViewById(R.id.pack_description);

        // The pack is looked up by id in the shared store; its type chooses the banner placeholder
        // and its id the displayed name.
        Pack pack = AppContextProvider.getPackageStore().getPack(packId);

        // The banner loads asynchronously. DiskCacheStrategy.NONE keeps Glide from writing it to
        // the disk cache, dontAnimate drops the fade-in, and the type-specific placeholder shows
        // until the image arrives.
        Glide.with(getContext())
                .load(PackUrls.getBannerUrl(pack))
                .apply(
                        new RequestOptions()
                                .centerCrop()
                                .dontAnimate()
                                .placeholder(BitmapUtils.createPlaceholder(getContext(),
                                        AppContextProvider.getPackageStore().getPlaceholderId(pack.getType())))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                )
                .into(banner);
        packName.setText(AppContextProvider.getPackageStore().getPackName(packId));

        // Without a message, the description keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(message)) {
            packDescription.setText(message);
        }

        // A button is wired and made visible only when its text resolved to something non-empty;
        // otherwise it keeps the layout's visibility and its icon is never applied. The negative
        // and neutral blocks below follow the same pattern.
        if (!TextUtils.isEmpty(positiveText)) {
            ImageButton btnPositive = (ImageButton) root.findViewById(R.id.positive_btn);
            btnPositive.setText(positiveText);
            btnPositive.setOnClickListener(this);
            btnPositive.setVisibility(View.VISIBLE);
            if (positiveIconRes > 0) {
                btnPositive.setImageResource(positiveIconRes);
            }
        }

        if (!TextUtils.isEmpty(negativeText)) {
            ImageButton btnNegative = (ImageButton) root.findViewById(R.id.negative_btn);
            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(this);
            btnNegative.setVisibility(View.VISIBLE);
            if (negativeIconRes > 0) {
                btnNegative.setImageResource(negativeIconRes);
            }
        }

        if (!TextUtils.isEmpty(neutralText)) {
            ImageButton btnNeutral = (ImageButton) root.findViewById(R.id.neutral_btn);
            btnNeutral.setText(neutralText);
            btnNeutral.setOnClickListener(this);
            btnNeutral.setVisibility(View.VISIBLE);
            if (neutralIconRes > 0) {
                btnNeutral.setImageResource(neutralIconRes);
            }
        }

        // The inflated layout is the dialog's whole content and setIcon(null) clears any icon; the
        // title is removed by the style set in onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon((Drawable) null);
        builder.setView(root);
        return builder.create();
    }

    /**
     * Returns this so it can be chained after build(); onClick reads the field at click time, so
     * the latest listener set is the one notified.
     */
    public BuyPackDialog setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds the fragment with the class's simple name as its tag, so every instance shares one tag.
     * commitAllowingStateLoss lets the commit run even after the activity saved its state. Any
     * exception is swallowed, including the ClassCastException for an activity that is not an
     * AppCompatActivity, and the dialog is then not shown. Locking on the class object serialises
     * concurrent show() calls.
     */
    public void show(final Activity activity) {
        synchronized (BuyPackDialog.class) {
            try {
                String fragmentTag = BuyPackDialog.class.getSimpleName();
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(this, fragmentTag)
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clicks on views other than the three buttons return without calling dismiss().
     */
    @Override
    public void onClick(View v) {
        // Each of the three buttons first notifies the listener, if there is one, and then reaches
        // the single dismiss() at the end.
        int id = v.getId();
        if (id == R.id.neutral_btn) {
            if (listener != null) {
                listener.onNeutralClick();
            }
        } else if (id == R.id.negative_btn) {
            if (listener != null) {
                listener.onNegativeClick();
            }
        } else {
            if (id != R.id.positive_btn) {
                return;
            }
            if (listener != null) {
                listener.onPositiveClick();
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the title bar, and theme 0 keeps the default theme for that style;
        // it is set here, before DialogFragment calls onCreateDialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Collects the dialog's settings in one Bundle that build() hands to the fragment.
     */
    public static class Builder {
        /**
         * Keys in the arguments Bundle. Each text key has a matching *_ID key, and resolveText
         * reads the pair with the string first.
         */
        static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
        static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";

        static final String ARGUMENT_POSITIVE_TEXT_ID = "ARGUMENT_POSITIVE_TEXT_ID";
        static final String ARGUMENT_POSITIVE_TEXT = "ARGUMENT_POSITIVE_TEXT";

        static final String ARGUMENT_NEGATIVE_TEXT_ID = "ARGUMENT_NEGATIVE_TEXT_ID";
        static final String ARGUMENT_NEGATIVE_TEXT = "ARGUMENT_NEGATIVE_TEXT";

        static final String ARGUMENT_NEUTRAL_TEXT_ID = "ARGUMENT_NEUTRAL_TEXT_ID";
        static final String ARGUMENT_NEUTRAL_TEXT = "ARGUMENT_NEUTRAL_TEXT";

        static final String ARGUMENT_PACK_ID = "ARGUMENT_PACK_ID";

        static final String ARGUMENT_POSITIVE_BTN_ICON = "ARGUMENT_POSITIVE_BTN_ICON";
        static final String ARGUMENT_NEGATIVE_BTN_ICON = "ARGUMENT_NEGATIVE_BTN_ICON";
        static final String ARGUMENT_NEUTRAL_BTN_ICON = "ARGUMENT_NEUTRAL_BTN_ICON";

        Bundle arguments = new Bundle();

        /**
         * Package-private, so callers start from newInstance; the pack id is the one value every
         * dialog gets.
         */
        Builder(int packId) {
            arguments.putInt(ARGUMENT_PACK_ID, packId);
        }

        /**
         * A resource id is resolved to text only when the dialog is created, so it follows the
         * configuration in effect at that point.
         */
        public Builder setPositiveTextResId(int positiveTextResId) {
            arguments.putInt(ARGUMENT_POSITIVE_TEXT_ID, positiveTextResId);
            return this;
        }

        public Builder setMessage(String message) {
            arguments.putString(ARGUMENT_MESSAGE, message);
            return this;
        }

        /**
         * Each call creates a new fragment and attaches the collected arguments to it.
         */
        public BuyPackDialog build() {
            BuyPackDialog dialog = new BuyPackDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        /**
         * An id of 0 or less leaves the layout's icon, because onCreateDialog only applies
         * positive ids.
         */
        public Builder setNegativeIconRes(int iconRes) {
            arguments.putInt(ARGUMENT_NEGATIVE_BTN_ICON, iconRes);
            return this;
        }

        /**
         * A null or empty string falls back to the negative text resource id, if one was set.
         */
        public Builder setNegativeText(String negativeText) {
            arguments.putString(ARGUMENT_NEGATIVE_TEXT, negativeText);
            return this;
        }

        public Builder setNeutralIconRes(int iconRes) {
            arguments.putInt(ARGUMENT_NEUTRAL_BTN_ICON, iconRes);
            return this;
        }

        public Builder setNeutralText(String neutralText) {
            arguments.putString(ARGUMENT_NEUTRAL_TEXT, neutralText);
            return this;
        }
    }
}
