/*
 * Builds a dialog listing fourteen date styles, numbered 0 to 13, as radio-style rows. There are
 * two text rows (0 and 1), six font rows (2–7) showing today's date in a bundled typeface, and six
 * sticker rows (8–13) rendered from SVG assets chosen by month or season and by language. Rows are
 * added in index order, so a style number is also its child position in the container. Each row's
 * check box is kept in checkBoxViews keyed by style, and tapping a row records the style in
 * selectedStyle and repaints every box. Done writes the style to the DATE_STYLE_V2 preference and
 * loads or clears the application's date sticker, while Cancel only dismisses.
 */
package com.ixlevia.cameraplus.visual.components;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.SvgImageView;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DateStyleDialogFragment extends DialogFragment {

    /**
     * Check box per style index, filled while the rows are built; updateCheckBoxes walks it to
     * repaint, and it is emptied when either button closes the dialog.
     */
    private HashMap<Integer, ImageView> checkBoxViews = new HashMap<>();
    /**
     * Style picked in this dialog session; it starts from the saved preference and is persisted
     * only by Done.
     */
    private int selectedStyle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View root = View.inflate(getActivity(), R.layout.date_style_dialog, null);

        final ViewGroup container = root.findViewById(R.id.container);
        final ScrollView scrollView = root.findViewById(R.id.container_scroll);
        // Children must be added in index order 0..13, because the scroll below uses the style
        // number as a child position.
        container.addView(createTextItem(container, 0, R.string.do_not_use));
        container.addView(createTextItem(container, 1, R.string.random));
        container.addView(createFontItem(container, fontAssetPath(2), 2));
        container.addView(createFontItem(container, fontAssetPath(3), 3));
        container.addView(createFontItem(container, fontAssetPath(4), 4));
        container.addView(createFontItem(container, fontAssetPath(5), 5));
        container.addView(createFontItem(container, fontAssetPath(6), 6));
        container.addView(createFontItem(container, fontAssetPath(7), 7));
        container.addView(createStickerItem(container, stickerPath(8), 8));
        container.addView(createStickerItem(container, stickerPath(9), 9));
        container.addView(createStickerItem(container, stickerPath(10), 10));
        container.addView(createStickerItem(container, stickerPath(11), 11));
        container.addView(createStickerItem(container, stickerPath(12), 12));
        container.addView(createStickerItem(container, stickerPath(13), 13));

        // Read after the rows exist; each row also reads the preference on its own to set its
        // initial check.
        selectedStyle = CameraApplication.getInstance().getPhotoStudioPrefs().getInt("DATE_STYLE_V2");

        // Posted so the scroll runs after layout, when getY of the saved row holds its real
        // offset; for example, saved style 9 scrolls to the tenth row.
        root.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, (int) container.getChildAt(selectedStyle).getY());
            }
        });

        View doneBtn = root.findViewById(R.id.done_btn);
        View cancelBtn = root.findViewById(R.id.cancel_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is persisted before the map is cleared and the dialog dismissed.
                saveAndApply();
                checkBoxViews.clear();
                dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the preference and the sticker untouched; the changed
                // selectedStyle is dropped with the dialog.
                checkBoxViews.clear();
                dismiss();
            }
        });

        Dialog dialog = new Dialog(getActivity(), R.style.DialogFragment);
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * Builds a row that shows a string resource instead of a preview, checks its box if index
     * equals the saved style, and registers the box for repainting.
     */
    private View createTextItem(ViewGroup container, final int index, int textRes) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.date_style_item, container, false);
        item.setTag(R.id.custom_tag, index);
        TextView tv = item.findViewById(R.id.text_view);
        tv.setText(textRes);
        tv.setVisibility(View.VISIBLE);

        int savedStyle = CameraApplication.getInstance().getPhotoStudioPrefs().getInt("DATE_STYLE_V2");

        ImageView checkBox = item.findViewById(R.id.check_box);
        checkBox.setTag(R.id.custom_tag, index);
        checkBox.setImageResource(index == savedStyle ? R.drawable.radiobtn_active : R.drawable.radiobtn);
        checkBoxViews.put(index, checkBox);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedStyle(index);
                // The row's tag holds the same index as the captured one, so the stored style and
                // the repainted box always agree.
                updateCheckBoxes((int) v.getTag(R.id.custom_tag));
            }
        });
        return item;
    }

    /**
     * The SVG is drawn into a bitmap twice the width that svg.getPicture() reports, at the same height. The
     * view is then scaled down to fit.
     */
    private View createStickerItem(ViewGroup container, String assetPath, final int index) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.date_style_item, container, false);
        item.setTag(R.id.custom_tag, index);
        ImageView sticker = item.findViewById(R.id.sticker);
        sticker.setVisibility(View.VISIBLE);
        try {
            SVG svg = SVGParser.getSVGFromAsset(getActivity().getAssets(), assetPath);
            svg.replaceColor(0, Color.WHITE);

            Bitmap bitmap = Bitmap.createBitmap(svg.getPicture().getWidth() * 2, svg.getPicture().getHeight(), Bitmap.Config.ARGB_8888);
            // Both factors take 70% of the bitmap-to-SVG ratio, and the smaller one is used.
            // Example: a 200x100 bitmap and a 100x100 svg.getLimits() give 0.7 and 1.4, so the scale is
            // 0.7.
            float scaleFactorHeight = (bitmap.getHeight() / svg.getLimits().height()) * 0.7f;
            float scaleFactorWidth = (bitmap.getWidth() / svg.getLimits().width()) * 0.7f;
            Canvas bitmapCanvas = new Canvas(bitmap);
            SvgCookies cookies = new SvgCookies("");
            SvgImageView.drawSvg(bitmapCanvas, svg, cookies);

            sticker.setScaleX(Math.min(scaleFactorHeight, scaleFactorWidth));
            sticker.setScaleY(Math.min(scaleFactorHeight, scaleFactorWidth));
            sticker.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int savedStyle = CameraApplication.getInstance().getPhotoStudioPrefs().getInt("DATE_STYLE_V2");
        ImageView checkBox = item.findViewById(R.id.check_box);
        checkBox.setTag(R.id.custom_tag, index);
        checkBox.setImageResource(index == savedStyle ? R.drawable.radiobtn_active : R.drawable.radiobtn);
        checkBoxViews.put(index, checkBox);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedStyle(index);
                updateCheckBoxes((int) v.getTag(R.id.custom_tag));
            }
        });
        return item;
    }

    /**
     * Maps font styles to bundled font files: 2 gives fonts/font1.ttf and 7 gives fonts/font6.ttf,
     * while any other style, text or sticker, gives null.
     */
    public static String fontAssetPath(int style) {
        return (style >= 2 && style <= 7 ? "fonts/font" + (style - 1) + ".ttf" : null);
    }

    /**
     * Previews the current date in the device's short date format, set in the style's typeface; a
     * null asset keeps the default typeface.
     */
    private View createFontItem(ViewGroup container, String fontAsset, final int index) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.date_style_item, container, false);
        item.setTag(R.id.custom_tag, index);
        TextView tv = item.findViewById(R.id.text_view);
        tv.setVisibility(View.VISIBLE);
        if (fontAsset != null) {
            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), fontAsset));
        }
        tv.setText(DateFormat.getDateFormat(getActivity()).format(new Date(System.currentTimeMillis())));

        int savedStyle = CameraApplication.getInstance().getPhotoStudioPrefs().getInt("DATE_STYLE_V2");

        ImageView checkBox = item.findViewById(R.id.check_box);
        checkBox.setTag(R.id.custom_tag, index);
        checkBox.setImageResource(index == savedStyle ? R.drawable.radiobtn_active : R.drawable.radiobtn);
        checkBoxViews.put(index, checkBox);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedStyle(index);
                updateCheckBoxes((int) v.getTag(R.id.custom_tag));
            }
        });
        return item;
    }

    /**
     * Static read of the persisted style, usable without a dialog instance.
     */
    public static int getSavedStyle() {
        return CameraApplication.getInstance().getPhotoStudioPrefs().getInt("DATE_STYLE_V2");
    }

    /**
     * Builds the sticker asset path for styles 8–13. Styles 8–10 use the current month and 11–13
     * the current season, with the prefixes 1_, 2_ and 3_ repeating in each group, and any other
     * style returns null. Example: style 11 in March on a German locale gives
     * stickers/1_spring_d.svg.
     */
    public static String stickerPath(int style) {
        String prefix, timeId;

        switch (style) {
            case 8:
                prefix = "stickers/1_";
                timeId = getMonthName();
                break;
            case 9:
                prefix = "stickers/2_";
                timeId = getMonthName();
                break;
            case 10:
                prefix = "stickers/3_";
                timeId = getMonthName();
                break;
            case 11:
                prefix = "stickers/1_";
                timeId = getSeason();
                break;
            case 12:
                prefix = "stickers/2_";
                timeId = getSeason();
                break;
            case 13:
                prefix = "stickers/3_";
                timeId = getSeason();
                break;
            default:
                return null;
        }
        String lang = getLocaleCode();
        return prefix + timeId + "_" + lang + ".svg";
    }

    /**
     * Repaints every registered box so that only the one whose tag equals selectedIndex shows the
     * active image.
     */
    private void updateCheckBoxes(int selectedIndex) {
        for (ImageView cb : checkBoxViews.values()) {
            int index = (int) cb.getTag(R.id.custom_tag);
            cb.setImageResource(index == selectedIndex ? R.drawable.radiobtn_active : R.drawable.radiobtn);
        }
    }

    private void setSelectedStyle(int style) {
        selectedStyle = style;
    }

    /**
     * Reduces the default locale's language to the suffix used in sticker names: German maps to d,
     * any English locale to en, and languages not listed also fall back to en.
     */
    private static String getLocaleCode() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals(Locale.GERMAN.getLanguage()))
            return "d";
        if (locale.getLanguage().equals(Locale.US.getLanguage()))
            return "en";
        if (locale.getLanguage().equals(Locale.ITALY.getLanguage()))
            return "it";
        if (locale.getLanguage().equals("ru"))
            return "ru";
        if (locale.getLanguage().equals(Locale.FRENCH.getLanguage()))
            return "fr";
        if (locale.getLanguage().equals("es"))
            return "es";
        return "en";
    }

    /**
     * Groups the current month into three-month seasons, with December through February as winter.
     */
    private static String getSeason() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int month = calendar.get(Calendar.MONTH);

        switch (month) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.DECEMBER:
                return "winter";
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                return "spring";
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                return "summer";
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                return "autumn";
            default:
                throw new RuntimeException("wrong month");
        }
    }

    /**
     * Month token for sticker names; January is spelled out while the other months use three
     * letters, so asset names must match these exact strings.
     */
    private static String getMonthName() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int month = calendar.get(Calendar.MONTH);

        switch (month) {
            case Calendar.JANUARY:
                return "january";
            case Calendar.FEBRUARY:
                return "feb";
            case Calendar.MARCH:
                return "mar";
            case Calendar.APRIL:
                return "apr";
            case Calendar.MAY:
                return "may";
            case Calendar.JUNE:
                return "jun";
            case Calendar.JULY:
                return "jul";
            case Calendar.AUGUST:
                return "aug";
            case Calendar.SEPTEMBER:
                return "sep";
            case Calendar.OCTOBER:
                return "oct";
            case Calendar.NOVEMBER:
                return "nov";
            case Calendar.DECEMBER:
                return "dec";
            default:
                throw new RuntimeException("wrong month");
        }
    }

    /**
     * Stores the style as a string, then syncs the application's date sticker. Sticker styles load
     * their SVG, built from today's month or season, and every other style clears it with null.
     */
    private void saveAndApply() {
        CameraApplication.getInstance().getPhotoStudioPrefs().setValue("DATE_STYLE_V2", String.valueOf(selectedStyle));
        String path = stickerPath(selectedStyle);

        if (path != null) {
            try {
                SVG svg = SVGParser.getSVGFromAsset(getContext().getAssets(), path);
                CameraApplication.getInstance().setDateSticker(svg);
            } catch (IOException e) {
                // the current sticker stays unchanged
            }
        } else {
            CameraApplication.getInstance().setDateSticker(null);
        }
    }
}
