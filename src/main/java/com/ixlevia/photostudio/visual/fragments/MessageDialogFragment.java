/*
 * Builds an AlertDialog from the fragment arguments. The dialog has a text title or a header image
 * plus a message, or else one custom layout. It also has up to three buttons, each of which calls
 * an optional Callback and then dismisses. Each text can be given as a string or as a resource id,
 * and a non-empty string wins. DialogBuilder fills the argument bundle. show adds the fragment
 * through a transaction that allows state loss, and a static flag tracks whether a dialog was
 * shown.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.lib.R;

public class MessageDialogFragment extends DialogFragment {
    private Callback callback;
    /**
     * Static and shared by all instances: show sets it, and the destroyed view of any instance
     * clears it.
     */
    private static boolean isShowing;

    /**
     * Constructed only inside this package; use builder().
     */
    public static class DialogBuilder {
        Bundle args = new Bundle();

        DialogBuilder() {
        }

        public DialogBuilder setTitleId(int titleId) {
            // Removes the text title and the header drawable id so that the resource title decides
            // the heading; a header path stays but is unused while the title resolves non-empty.
            args.remove("ARGUMENT_TITLE_DRAWABLE_ID");
            args.remove("ARGUMENT_TITLE");
            args.putInt("ARGUMENT_TITLE_ID", titleId);
            return this;
        }

        public MessageDialogFragment build() {
            MessageDialogFragment f = new MessageDialogFragment();
            f.setArguments(args);
            return f;
        }

        public DialogBuilder setMessageId(int messageId) {
            args.putInt("ARGUMENT_MESSAGE_ID", messageId);
            return this;
        }

        public DialogBuilder setNegativeTextId(int negativeTextId) {
            args.putInt("ARGUMENT_NEGATIVE_TEXT_ID", negativeTextId);
            return this;
        }
    }

    public static DialogBuilder builder() {
        return new DialogBuilder();
    }

    /**
     * Every method is a no-op; override only the buttons that matter.
     */
    public static class Callback {
        public void onPositiveClick() {}

        public void onNegativeClick() {}

        public void onNeutralClick() {}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each text prefers the string argument and otherwise uses the resource-id argument; both
        // missing gives null.
        String title = getArgumentString("ARGUMENT_TITLE", "ARGUMENT_TITLE_ID");
        String message = getArgumentString("ARGUMENT_MESSAGE", "ARGUMENT_MESSAGE_ID");
        String positiveText = getArgumentString("ARGUMENT_POSITIVE_TEXT", "ARGUMENT_POSITIVE_TEXT_ID");
        String negativeText = getArgumentString("ARGUMENT_NEGATIVE_TEXT", "ARGUMENT_NEGATIVE_TEXT_ID");
        String neutralText = getArgumentString("ARGUMENT_NEUTRAL_TEXT", "ARGUMENT_NEUTRAL_TEXT_ID");

        // getInt returns 0 for an absent key, which means no drawable and, below, no custom
        // layout.
        int titleDrawableId = getArguments().getInt("ARGUMENT_TITLE_DRAWABLE_ID");
        String titleDrawablePath = getArguments().getString("ARGUMENT_TITLE_DRAWABLE_PATH");

        int customViewLayoutId = getArguments().getInt("ARGUMENT_CUSTOM_LAYOUT");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setIcon((Drawable) null);

        // A custom layout replaces both title and message, but the buttons are still added.
        if (customViewLayoutId == 0) {
            if (!TextUtils.isEmpty(title)) {
                dialogBuilder.setTitle(title);
            } else {
                // A header image is used only when there is no text title.
                if (titleDrawableId > 0 || !TextUtils.isEmpty(titleDrawablePath)) {
                    setStyle(STYLE_NO_TITLE, 0);
                    dialogBuilder.setCustomTitle(createHeaderImage(titleDrawableId, titleDrawablePath));
                }
            }

            if (!TextUtils.isEmpty(message)) {
                dialogBuilder.setMessage(message);
            }
        } else {
            final View customView = View.inflate(getContext(), customViewLayoutId, null);
            // Waits for the first layout with a non-zero width, then removes itself so the scaling
            // runs once.
            customView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (customView.getWidth() == 0) {
                        return;
                    }

                    customView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    ImageView imageView = (ImageView) customView.findViewById(R.id.image_view);
                    if (imageView != null) {
                        // Scales the image to the custom view's width and keeps its aspect ratio.
                        // Example: a 600 px view and a 300x200 image give k=2 and layout params of
                        // 600x400.
                        float k = (float) customView.getWidth() / imageView.getWidth();
                        imageView.getLayoutParams().width = (int) (imageView.getWidth() * k);
                        imageView.getLayoutParams().height = (int) (imageView.getHeight() * k);
                    }
                }
            });
            dialogBuilder.setView(customView);
        }

        if (!TextUtils.isEmpty(positiveText)) {
            // A button is added only for non-empty text; a null callback still dismisses the
            // dialog.
            dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onPositiveClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(negativeText)) {
            dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegativeClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(neutralText)) {
            dialogBuilder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNeutralClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        return dialogBuilder.create();
    }

    /**
     * Example: with ARGUMENT_TITLE absent and ARGUMENT_TITLE_ID holding a positive resource id,
     * that resource string is returned. A 0 or negative id leaves the result null or empty.
     */
    private String getArgumentString(String arg1Name, String arg2Name) {
        String message = getArguments().getString(arg1Name);

        if (TextUtils.isEmpty(message)) {
            int idResId = getArguments().getInt(arg2Name);
            if (idResId > 0) {
                message = getResources().getString(idResId);
            }
        }
        return message;
    }

    /**
     * A full-width header of fixed height. A positive resource id wins; otherwise Glide loads the
     * path center-cropped, without animation or disk caching.
     */
    private FrameLayout createHeaderImage(int titleDrawableId, String titleDrawablePath) {
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.pack_dialog_header_height);

        FrameLayout container = new FrameLayout(getContext());
        ImageView headerImage = new ImageView(getContext());

        if (titleDrawableId > 0) {
            headerImage.setImageResource(titleDrawableId);
        } else {
            Glide.with(getContext())
                    .load(titleDrawablePath)
                    .apply(new RequestOptions().centerCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(headerImage);
        }

        headerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
        container.addView(headerImage);
        return container;
    }

    public void show(Activity activity) {
        // Holds the class lock while adding. commitAllowingStateLoss lets the add happen after
        // state was saved, at the cost that the dialog can be lost on restore. A host that is not
        // an AppCompatActivity throws a ClassCastException, which the catch swallows.
        synchronized (MessageDialogFragment.class) {
            try {
                isShowing = true;

                String tag = MessageDialogFragment.class.getSimpleName();

                ((AppCompatActivity) activity)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(this, tag)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // failures while adding the dialog are ignored
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared on any instance's view destruction, whichever instance set it.
        isShowing = false;
    }
}
