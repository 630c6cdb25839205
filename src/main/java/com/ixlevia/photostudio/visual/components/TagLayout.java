/*
 * Lays tags out as a wrapping flow of clickable text chips, each placed by margins inside the
 * RelativeLayout. addTags rebuilds the chips from a list and keeps only those whose localized text
 * contains the filter. It needs the view's width to decide where rows break, so setTags waits for
 * a nonzero width before calling it. A click reports the chip's unlocalized tag text to the
 * listener.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.utils.AndroidVersion;
import com.ixlevia.photostudio.utils.BitmapUtils2;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.utils.IdGenerator;
import com.ixlevia.photostudio.utils.LoadingImageBackground;

import java.util.List;

public class TagLayout extends RelativeLayout implements View.OnClickListener {
    private TagClickListener tagClickListener;

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The filter is matched case-insensitively against the localized text; an empty filter keeps
     * every tag.
     */
    public void addTags(String filter, List<String> tags) {
        removeAllViews();

        Context context = getContext();
        Resources resources = getResources();

        LayoutInflater inflater = LayoutInflater.from(context);

        // A quarter of the left margin resource starts each row and separates the chips; rows are
        // stacked with the top margin resource between them.
        int x = resources.getDimensionPixelSize(R.dimen.tag_view_margin_left) / 4;
        int y = resources.getDimensionPixelSize(R.dimen.tag_view_margin_top);

        int tagShadowX = resources.getDimensionPixelSize(R.dimen.tag_shadow_x);
        int tagShadowY = resources.getDimensionPixelSize(R.dimen.tag_shadow_y);
        int tagCornerRadius = resources.getDimensionPixelSize(R.dimen.tag_view_corner_radius);

        Drawable defaultTagBg = BitmapUtils2.createShadowDrawable(tagCornerRadius, resources.getColor(R.color.selection_color), tagShadowX, tagShadowY);

        for (int i = 0; i < tags.size(); i++) {
            String text = tags.get(i);
            // FontRegistry maps the tag text to a string resource id, and the chip shows that
            // localized string. The raw text is kept as the view tag for clicks.
            String localizedText = getResources().getString(FontRegistry.getInstance().getFontIndex(text));
            if (localizedText.toUpperCase().contains(filter.toUpperCase())) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_view, null);
                tv.setId(IdGenerator.getInstance().nextId());
                tv.setTag(text);
                tv.setOnClickListener(this);
                tv.setText(localizedText);

                // measure(0, 0) leaves both dimensions unspecified, giving the chip's natural
                // size, which then becomes its fixed layout size.
                tv.measure(0, 0);
                // The chip color cycles through LoadingImageBackground by the tag's index in the
                // full list, so tags that are filtered out still advance it.
                int color = resources.getColor(LoadingImageBackground.ALL[i % LoadingImageBackground.ALL.length].getResourceId());
                Drawable bcg = BitmapUtils2.createShadowDrawable(tagCornerRadius, color, tagShadowX, tagShadowY);
                tv.setBackgroundDrawable(BitmapUtils2.createSelector(defaultTagBg, bcg));

                // wrap to the next row when the tag doesn't fit
                if (x + tv.getMeasuredWidth() > getWidth()) {
                    x = resources.getDimensionPixelSize(R.dimen.tag_view_margin_left) / 4;
                    y += tv.getMeasuredHeight() + resources.getDimensionPixelSize(R.dimen.tag_view_margin_top);
                }

                LayoutParams params = new LayoutParams(0, 0);
                params.width = tv.getMeasuredWidth();
                params.height = tv.getMeasuredHeight();
                params.leftMargin = x;
                params.topMargin = y;

                if (AndroidVersion.supportsMarginStart()) {
                    params.setMarginStart(x);
                }

                addView(tv, params);

                x += tv.getMeasuredWidth() + resources.getDimensionPixelSize(R.dimen.tag_view_margin_left) / 4;
            }
        }

    }

    public void setTags(final List<String> tags) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                addTags("", tags);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (tagClickListener != null && v.getTag() != null) {
            tagClickListener.onTagClick((String) v.getTag());
        }
    }

    public void setTagClickListener(TagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    public interface TagClickListener {
        void onTagClick(String tag);
    }
}
