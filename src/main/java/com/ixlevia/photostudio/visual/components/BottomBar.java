/*
 * Builds a horizontal tool bar that callers fill one view at a time through the add and show
 * methods: buttons, a text editor, scroll bars and a colour strip. Most buttons send clicks to the
 * host Context, so that Context must implement View.OnClickListener. Every addition passes through
 * the overridden addView, which counts it in addedViewCount. On each measure pass the bar handles
 * width in one of two ways. When the device is not a phone, it stretches its children to fill the
 * width. On a small phone screen, it adds one pair of side pads once an apply or forward button
 * exists. The text editor grows the bar's own height for up to three lines, and removeAllViews
 * resets the count, padding and height state so the bar can be rebuilt.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.visual.adapters.ColorPaletteAdapter;

import java.util.StringTokenizer;

public class BottomBar extends LinearLayout {
    private Context context;
    //  Height of the currently added EditText.
    private int editTextHeight;
    // Size of any button.
    private int buttonSize;

    /**
     * Number of views added since the last removeAllViews, including side pads and fillers.
     * removeView does not lower it, and adjustChildWidths divides the spare width by it.
     */
    private int addedViewCount = 0;

    private HorizontalListView listView;
    private ScrollBarContainer scrollBar;

    /**
     * Cached layout params of the bar itself, not of the edit text. They are taken on the first
     * line-count change, and their height is set in place so the bar grows with the text.
     */
    private ViewGroup.LayoutParams editLayoutParams;

    /**
     * Screen width and height in pixels. This stays null in edit mode, and addPaddingForWidth
     * reads its width.
     */
    private int[] screenSize;
    /**
     * Set once the side pads have been added, so later measure passes add no more; cleared by
     * removeAllViews.
     */
    private boolean sized;
    /**
     * Set by showApplyButton and showForwardButton; side padding is added only after one of them
     * has run.
     */
    private boolean buttonAdded;

    private ColorPaletteAdapter adapter;
    /**
     * Number of lines last used to size the bar, kept between 1 and 3.
     */
    private int lineCount = 1;
    /**
     * Bar height left over after one text line, that is buttonSize minus the text size, computed
     * on the first line-count change.
     */
    private int textBaseHeight;

    public BottomBar(Context context) {
        super(context);
        initSizes();
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSizes();
    }

    /**
     * Adds two empty pads of the same width at the start and at the end.
     *
     * @param width the measured width of the bar
     */
    private void addPaddingForWidth(int width) {
        // subtract half of the screen width
        int pad = (width - (screenSize[0] >> 1)) >> 1;
        // Example: a bar 1080 wide on a 1080 px screen gives (1080 - 540) / 2 = 270 px on each
        // side. A bar narrower than half the screen gives a negative pad, and nothing is added.
        if (pad < 0) {
            return;
        }

        // Index 0 puts one pad first, and -1 makes addEmptyLayout append the other at the end.
        // Both pass through addView, so addedViewCount rises by 2.
        addEmptyLayout(0, pad);
        addEmptyLayout(-1, pad);
    }

    private void initSizes() {
        context = getContext();
        // isInEditMode is true in the layout editor, where the display metrics are not read.
        if (!isInEditMode()) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenSize = new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
        }
        // The edit-text height starts at one button height and grows with the typed lines.
        editTextHeight = buttonSize = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);

    }

    /**
     * Appends a square button of buttonSize pixels, centred vertically, and returns it so callers
     * can change it. The host Context is cast to OnClickListener, so a Context that does not
     * implement it throws ClassCastException.
     */
    public View addImageButton(int buttonId, int drawableId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        ImageView button = new ImageView(context);
        button.setId(buttonId);
        button.setLayoutParams(params);
        button.setOnClickListener((OnClickListener) context);
        button.setImageResource(drawableId);

        addView(button);

        return button;
    }

    /**
     * Appends a borderless edit text with weight 3. Its listener forwards all three callbacks to
     * the caller's watcher and, after each change, resizes the bar to fit up to three lines.
     */
    public CustomEditText addTextEditor(String text, final TextWatcher watcher) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 3;

        final CustomEditText editText = new CustomEditText(context);
        editText.setTextColor(getResources().getColor(R.color.edit_text_color));
        editText.setId(R.id.bottom_bar_edit_text);
        editText.setLayoutParams(params);
        editText.setOnClickListener((OnClickListener) context);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setHint(R.string.text_type_message_here);
        editText.setVerticalScrollBarEnabled(true);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                watcher.afterTextChanged(s);

                // StringTokenizer skips empty tokens, so blank lines do not count, while a
                // trailing newline adds one line for the cursor. Example: a, newline, b, newline
                // gives 2 tokens plus 1 = 3 lines; an empty text gives 0.
                StringTokenizer stringTokenizer = new StringTokenizer(s.toString(), "\n");
                int count = stringTokenizer.countTokens();
                if (s.toString().endsWith("\n")) {
                    count++;
                }
                if (count > 3) {
                    count = 3;
                }

                if (lineCount != count) {
                    // getLayoutParams returns the bar's own params, so the resize changes the bar
                    // height. If the bar has no params yet, this stays null and the next change
                    // tries again, although lineCount is still updated.
                    if (editLayoutParams == null) {
                        editLayoutParams = getLayoutParams();
                        textBaseHeight = (int) (buttonSize - editText.getTextSize());
                    }

                    if (editLayoutParams != null) {
                        // Example: buttonSize 48 and text size 16 give a base of 32, so 3 lines
                        // need 32 + 48 = 80 px. With 0 or 1 line the result is 32 or 48, which is
                        // raised to buttonSize.
                        int measuredHeight = textBaseHeight + (int) (editText.getTextSize() * count);
                        editLayoutParams.height = editTextHeight = measuredHeight < buttonSize ? buttonSize : measuredHeight;
                    }
                    // An empty text yields a count of 0 but is stored as 1, so a following
                    // single-line change does not resize again.
                    lineCount = count < 1 ? 1 : count;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                watcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                watcher.onTextChanged(s, start, before, count);
            }
        });

        // setText runs after the listener is attached, so the initial text already sizes the bar.
        editText.setBackgroundDrawable(null);
        editText.setText(text);
        addView(editText);

        return editText;
    }

    /**
     * Appends a ScrollBarContainer of weight 1 and button height. It attaches each listener
     * interface that the host Context implements and skips the others.
     */
    public ScrollBarContainer addScrollBar(int startValue, int elementId, int value) {
        scrollBar = new ScrollBarContainer(context);
        scrollBar.setId(elementId);
        LayoutParams params;

        if (context instanceof ColorChangeListener2)
            scrollBar.setListener((ColorChangeListener2) context);
        if (context instanceof CustomScrollBarValueListener)
            scrollBar.setValueListener((CustomScrollBarValueListener) context);
        if (context instanceof GlowListener)
            scrollBar.setOnValueChangeListener((GlowListener) context);

        scrollBar.addBar(startValue);
        scrollBar.setValueByIndex(value);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1;
        scrollBar.setLayoutParams(params);
        addView(scrollBar);
        return scrollBar;
    }

    /**
     * Marks that a button exists, which lets onMeasure add the side pads on small phone screens.
     */
    public void showApplyButton() {
        addImageButton(R.id.bottom_bar_apply_button, R.drawable.bottom_bar_item_apply_selector);
        buttonAdded = true;
    }

    public void addRotateButton(int buttonId) {
        addImageButton(buttonId, R.drawable.rotate_right_selector);
    }

    /**
     * Appends a weighted HorizontalListView of colours. Its adapter starts on the colour group
     * that contains color and is kept for getListAdapter.
     */
    public void addListView(int color, AdapterView.OnItemClickListener onItemClickListener) {
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.configuration_component_size));
        params.weight = 1;
        params.gravity = Gravity.CENTER;

        listView = new HorizontalListView(context);
        listView.setLayoutParams(params);
        listView.setVisibility(View.VISIBLE);

        final int currentAreaId = ColorPaletteView.getColorGroup(color);
        adapter = new ColorPaletteAdapter(context);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        adapter.setColorGroup(currentAreaId);
        addView(listView);
    }

    /** The adapter of the colour strip added by addListView. */
    public ColorPaletteAdapter getListAdapter() {
        return adapter;
    }

    public void addFavoriteButton(boolean pressed) {
        addImageButton(R.id.bottom_bar_favorite_button,
                (pressed) ?
                        R.drawable.lib_ic_favorite_pressed : R.drawable.lib_ic_favorite);
    }

    /**
     * Like addFavoriteButton, but as tall as the bar and inserted at pos instead of appended; it
     * returns nothing.
     */
    public void addFavoriteButtonAt(boolean pressed, int pos) {
        LayoutParams params = new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        ImageView button = new ImageView(context);
        button.setId(R.id.bottom_bar_favorite_button);
        button.setLayoutParams(params);
        button.setOnClickListener((OnClickListener) context);
        button.setImageResource((pressed) ?
                R.drawable.lib_ic_favorite_pressed : R.drawable.lib_ic_favorite);

        addView(button, pos);
    }

    public void addTallImageButton(int id, int resId) {
        LayoutParams params = new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        ImageView button = new ImageView(context);
        button.setId(id);
        button.setLayoutParams(params);
        button.setOnClickListener((OnClickListener) context);
        button.setImageResource(resId);
        addView(button);
    }

    /**
     * Gives every child one common width so the total matches barWidth, but only when the bar is
     * within one component of addedViewCount components wide. It may first remove one filler.
     */
    public void adjustChildWidths(int barWidth) {
        int childCount = getChildCount();

        // spread the difference between the bar width and the children's total width over the children
        int componentSize = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        // Example: bar 600, 5 children of 100 gives 100, which is allowed, so each child becomes
        // 120 wide. A bar narrower than its children gives a negative value, which shrinks them.
        int extraWidth = barWidth - addedViewCount * componentSize;

        // only adjust when the difference is not larger than a single component
        if (Math.abs(extraWidth) > componentSize) {
            return;
        }

        // This check also guards the division by addedViewCount below.
        if (addedViewCount == 0) {
            return;
        }

        // Finds the first empty_layout child, which may be a filler from addFillerLayout or a pad
        // from addEmptyLayout.
        int filler = -1;
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).getId() == R.id.empty_layout) {
                filler = i;
                break;
            }
        }

        // remove a measured filler narrower than a component, leaving the buttons
        if (filler != -1) {
            // get the filler
            View fillerView = getChildAt(filler);
            int width = fillerView.getMeasuredWidth();
            int height = fillerView.getMeasuredHeight();
            // width and height are 0 - do not remove
            if (width != 0 || height != 0) {
                if (width < componentSize) {
                    removeView(fillerView);
                }
            }
        }

        // Integer division drops the remainder, so 7 spare pixels over 3 views gives 2 each.
        // Example: a bar of 450 with 5 views of 100 gives -50, so each view becomes 90. Removing
        // the filler does not lower addedViewCount, so the share is divided by the count before
        // removal.
        int extraSinglePart = extraWidth / addedViewCount;
        int childCount1 = getChildCount();

        for (int i = 0; i < childCount1; i++) {
            // get the child button
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // add extra single width to the default width and update layout
            params.width = componentSize + extraSinglePart;
            // Heights are reset to one component as well, which replaces the MATCH_PARENT height
            // of the tall buttons.
            params.height = componentSize;
            child.setLayoutParams(params);
        }
    }

    /**
     * A weight-1 spacer that takes the remaining width. It shares the empty_layout id, so
     * adjustChildWidths may remove it.
     */
    public void addFillerLayout() {
        LinearLayout emptyLayout = new LinearLayout(context);
        emptyLayout.setId(R.id.empty_layout);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        params.weight = 1;
        emptyLayout.setLayoutParams(params);
        addView(emptyLayout);
    }

    /**
     * A fixed-width spacer of padSize pixels; any negative position appends it at the end.
     */
    public void addEmptyLayout(int position, int padSize) {
        LinearLayout emptyLayout = new LinearLayout(context);
        emptyLayout.setId(R.id.empty_layout);
        emptyLayout.setLayoutParams(new LayoutParams(padSize, buttonSize));

        if (position >= 0) {
            addView(emptyLayout, position);
        } else {
            addView(emptyLayout);
        }
    }

    public void showAddButton() {
        addImageButton(R.id.bottom_bar_add_button, R.drawable.bottom_bar_item_add_selector);
    }

    public void showFlipButtons() {
        showFlipHorizontalButton();
        showFlipVerticalButton();
    }

    /**
     * All of ViewGroup's addView overloads end here, so the count includes every child added by
     * any route.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        addedViewCount++;
    }

    public void showFlipHorizontalButton() {
        addImageButton(R.id.menu_flip_horizontal, R.drawable.flip_horizontal_selector);
    }

    public void showFlipVerticalButton() {
        addImageButton(R.id.menu_flip_vertical, R.drawable.flip_vertical_selector);
    }

    public void showUndoButton() {
        addImageButton(R.id.bottom_bar_undo, 0);
    }

    public void showRedoButton() {
        addImageButton(R.id.bottom_bar_redo, 0);
    }

    public void showZeroAngleButton() {
        addImageButton(R.id.menu_zero_angle, R.drawable.bottom_bar_item_zero_angle);
    }

    public void showStraightAngleButton() {
        addImageButton(R.id.menu_straight_angle, R.drawable.bottom_bar_item_straight_angle);
    }

    public void showMenuButton() {
        addImageButton(R.id.bottom_bar_menu, R.drawable.action_bar_item_menu_selector);
    }

    public void showForwardButton() {
        addImageButton(R.id.bottom_bar_forward_button,
                R.drawable.bottom_bar_item_forward_selector);
        buttonAdded = true;
    }

    public void showColorPickerButton() {
        addImageButton(R.id.bottom_bar_color_picker, R.drawable.color_picker_selector);
    }

    public PaletteScrollbar addPaletteScrollbar() {
        PaletteScrollbar scrollbar = new PaletteScrollbar(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1;
        scrollbar.setLayoutParams(params);

        addView(scrollbar);

        return scrollbar;
    }

    public void showDeleteButton() {
        addImageButton(R.id.bottom_bar_delete_button, R.drawable.action_bar_item_delete_selector);
    }

    public void showCloseButton() {
        addImageButton(R.id.bottom_bar_cross_button, R.drawable.action_bar_item_close_selector);
    }

    /**
     * Height last computed for the text editor, or buttonSize before any line-count change.
     */
    public int getEditTextHeight() {
        return editTextHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // on phones pad the bar with empty layouts, otherwise stretch the children over the width
        if (!AppContextProvider.isPhone()) {
            adjustChildWidths(widthSize);
        } else {
            if (AppContextProvider.isSmallScreen()) {
                // add padding once on both sides to keep the buttons in the center
                if (!sized && buttonAdded) {
                    sized = true;
                    addPaddingForWidth(widthSize);
                }

            }
        }
    }

    public View addVerticalTextButton() {
        return addImageButton(R.id.text_editor_vertical_text, R.drawable.vertical_text_button_selector);
    }

    /**
     * Resets the bar so it can be rebuilt. The cached params are kept, but their height returns to
     * one button and the line count to 1. The pad flags are cleared so padding can be added again.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (editLayoutParams != null) {
            editLayoutParams.height = buttonSize;
            lineCount = 1;
        }

        addedViewCount = 0;
        sized = false;
        buttonAdded = false;
    }
}
