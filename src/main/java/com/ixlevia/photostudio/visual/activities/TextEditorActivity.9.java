package com.ixlevia.photostudio.visual.activities;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener,
        AlphaChangeListener, BubbleListener, GlowListener, BorderListener, CategoryAdapter.CategoryListener, CustomEditText.BackPressListener,
        HelpView.HelpListener, ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected boolean customFontsVisible, isBubbleEnabled, borderEnabled, gridMode;

    /**
     * -1 in gradientId and textureId means none is selected.
     */
    protected int categoryCount, gradientId = -1, textureId = -1, columnWidth, columnCount;
    protected int fillProgress = 100;
    protected int borderProgress = 100;
    protected int borderSizeProgress = 50;
    protected int savedScalePercent = 50;
    protected int curveProgress = 50;
    protected float lineSpacing;

    protected int fillColorChanges = 0;
    // Which element the color picker currently edits
    protected int currentMenuState = 0;

    protected TextEditorView textEditorView;
    protected ImageView selectedFillButton;
    protected AdapterView<ListAdapter> listView;
    protected MiniatureAdapter textureAdapter;
    protected MiniatureAdapter textureAdapter2;
    protected GradientAdapter borderGradientAdapter;
    protected MiniatureAdapter bubbleAdapter;

    protected int currentCategory;
    protected boolean activeCategory;
    protected MiniatureAdapter categoryAdapter;
    protected int substrateThickness;
    protected ColorPickerLayout colorPickerLayout;
    protected View miniatureLayout;
    protected ScrollBarContainer scrollBarContainer;

    protected LinearLayout browsePanel;
    protected LinearLayout bottomLayout;
    protected LinearLayout alignLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowPanel;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected GridView colorGrid;
    protected ImageView leftIconView;
    protected ColorPickerPanel colorPanelController;

    protected boolean fontsMode;
    protected float scaleFactor;
    protected View alignmentPanel;
    protected View bottomMenuView;
    protected int lastBorderTextureId = -1;

    protected float borderSize2;

    protected boolean isBubbleSelected;
    protected int bubbleColor, borderColor, savedColor;
    protected BottomBar bottomBar;
    protected boolean hasTextureLayout;
    protected boolean fontPanelOpen;

    @Override
    public void onPickerVisibilityChanged(boolean show) {
        // The listener is detached on every visibility change, shown or hidden. The current menu
        // color is applied only when the picker closes.
        colorPickerLayout.setListener(null);
        if (!show) {
            applyCurrentMenuColor();
        }
    }

    protected void setupGridAdapter(int selectedPosition, int categoryId) {
        gridMode = true;
        // Textures come from the pack at selectedPosition, in ascending order.
        borderGradientAdapter = new GradientAdapter(GradientPacks.getInstance().getPackTexturesAsc(selectedPosition), columnWidth, true);
        // A categoryId of -1 means nothing chosen, so the first item is selected.
        int position  = categoryId != -1 ? borderGradientAdapter.indexOfId(categoryId) : 0;
        borderGradientAdapter.setSelectedPosition(position);
        borderGradientAdapter.setSelectedId(categoryId);

        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setNumColumns(columnCount);
        colorGrid.setColumnWidth(columnWidth);
        colorGrid.setAdapter(borderGradientAdapter);
        colorGrid.setSelection(borderGradientAdapter.getSelectedId());
        colorGrid.setOnItemClickListener(this);
    }

    protected void applyTextFlags(boolean value) {
        // Frame and border are always toggled together.
        textEditorView.getTextComponent().setFrameVisible(value);
        textEditorView.getTextComponent().setBorderVisible(value);
    }

    @Override
    public boolean isCustomFontAllowed() {
        // Custom fonts are never allowed here.
        return false;
    }

    @Override
    public boolean isTextureInstalled(int packId) {
        return AppContextProvider.getPackagesStore().isInstalled(packId, BasePackagesStore.ContentType.TEXTURES);
    }

    /**
     * Packs an alpha byte over the RGB part of a color; any alpha already in rgb is dropped.
     * Example: a = 0x80, rgb = 0xFF112233 gives 0x80112233. Only the low 8 bits of a survive the
     * shift, so a = 256 yields alpha 0.
     */
    protected int combineArgb(int a, int rgb) {
        return a << 24 | ((rgb >> 16) & 0xff) << 16 | ((rgb >> 8) & 0xff) << 8 | (rgb & 0xff);
    }

    protected void showSubstrateTextureMenu(boolean adaptSize) {
        // With adaptSize, borderSize2 becomes the shader X offset and lineSpacing the Y offset.
        if (adaptSize) {
            textEditorView.setShaderScale(scaleFactor);
            textEditorView.setShaderXOffset(borderSize2);
            textEditorView.setShaderYOffset(lineSpacing);
        }

        // Entering the texture menu turns the bubble off and leaves texture move mode.
        isBubbleEnabled = false;
        browsePanel.setVisibility(View.VISIBLE);
        miniatureLayout.setVisibility(View.VISIBLE);
        updateComponentLayout(true);
        textEditorView.setTextureMoveMode(false);
        // The last flag is true only when there is no texture layout.
        showBottomBarFull(true, 50, R.id.menu_fill_texture, borderProgress, false, false, false, false, !hasTextureLayout);
    }

    protected void showBottomBarMenu(int progressId, int value) {
        // Cleared first so repeated calls do not stack buttons; order is close, scroll bar, apply.
        bottomBar.removeAllViews();
        bottomBar.showCloseButton();
        bottomBar.addScrollBar(0, progressId, value);
        bottomBar.showApplyButton();
    }

    protected void setTextPathMenuVisible(boolean show) {
        findViewById(R.id.text_path_menu_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected void updateSubstrateSelection(int categoryId) {
        int index = categoryAdapter.indexOfType(categoryId);
        if (colorGrid.getVisibility() == View.VISIBLE) {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_grid_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_down_selector);
            }
            colorGrid.setAdapter(categoryAdapter);
            colorGrid.setSelected(true);
            colorGrid.setSelection(index);
        } else {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_list_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_up_selector);
            }
            listView.setAdapter(categoryAdapter);
            listView.setVisibility(View.VISIBLE);
            listView.setSelected(true);
            listView.setSelection(index);

            // For SVG substrates the list is scrolled back to the start instead of to the selected
            // item.
            if (substrateDrawType != DrawFigureBgHelper.DrawType.SVG) {
                // Landscape layouts hold a ListView and portrait ones a HorizontalListView; the
                // cast fails if listView is any other type.
                if (AppContextProvider.isLandscape()) {
                    ((ListView) listView).smoothScrollToPosition(index);
                } else {
                    ((HorizontalListView) listView).smoothScrollTo(index);
                }
            } else {
                if (AppContextProvider.isLandscape()) {
                    ((ListView) listView).smoothScrollToPosition(0);
                } else {
                    ((HorizontalListView)listView).smoothScrollTo(0);
                }
            }
        }

        // Non-SVG types select the category and apply its shape; SVG clears the selection with -1.
        if (substrateDrawType != DrawFigureBgHelper.DrawType.SVG) {
            categoryAdapter.setSelectedId(categoryId);
            applyShapeType(categoryId);

            // With fewer than 6 categories the thickness bar replaces the generic bottom bar, so
            // this returns before showBottomBar.
            if (categoryCount < 6) {
                substrateThickness = toProgress(textEditorView.getThickness());
                showBottomBarMenu(R.id.menu_substrate_thickness, substrateThickness);
                return;
            }
        } else {
            categoryAdapter.setSelectedId(-1);
        }
        showBottomBar(false, 0, 0, 0, true, false);
    }

    protected void applyFont(int position, int packId) {
        // position is compared as a font id. The loop does not stop at a match, so with duplicate
        // ids the last one wins; with no match the font is unchanged.
        for (CustomFont customFont : FontLibrary.getInstance().getFonts(packId)) {
            if (customFont.getId() == position) {
                textEditorView.setFontId(position);
                textEditorView.setFont(customFont.getTypeface());
            }
        }
    }

    protected void setBottomLayoutVisible(boolean visibility) {
        bottomLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPackListChanged() {
        // The parent handles the pack change first; the selected font is reloaded afterwards so it
        // reflects the new pack list.
        super.onPackListChanged();
        loadSelectedFont();
    }

    @Override
    public void onColorSelected(int color) {
        // currentMenuState picks the target: 1 text, 2 background, 3 bubble, 4 bubble border, 5
        // bubble glow, 6 border, 7 glow, 8 char color. Any other value, including the initial 0,
        // is ignored. Only background and border force a redraw here.
        switch (currentMenuState) {
            case 7:
                textEditorView.setGlowColor(color);
                break;
            case 2:
                textEditorView.setBackgroundColor(color);
                textEditorView.invalidate();
                break;
            case 1:
                textEditorView.setTextColor(color);
                break;
            case 8:
                textEditorView.setCharColor(color);
                break;
            case 6:
                textEditorView.setBorderColor(color);
                textEditorView.invalidate();
                break;
            case 3:
                textEditorView.setBubbleColor(color);
                break;
            case 4:
                textEditorView.setBubbleBorderColor(color);
                break;
            case 5:
                textEditorView.setBubbleGlowColor(color);
                break;
        }
    }

    /**
     * Landscape resizes width, portrait resizes height. Hidden means size 0 plus INVISIBLE, so the
     * panel takes no space but keeps its place in the layout.
     */
    protected void setMiniatureLayoutVisible(boolean visible) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) miniatureLayout.getLayoutParams();
        if (AppContextProvider.isLandscape()) {
            params.width = visible ? getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape) : 0;
        } else {
            params.height = visible ? getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) : 0;
        }
        miniatureLayout.setLayoutParams(params);

        miniatureLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        listView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The bottom layout is shown whether the miniatures are shown or hidden.
        setBottomLayoutVisible(true);
    }

    @Override
    public void onColorChanged(int color) {
        // Same state-to-target mapping as onColorSelected; keep the two switches in step or live
        // preview and final pick will color different parts.
        switch (currentMenuState) {
            case 7:
                textEditorView.setGlowColor(color);
                break;
            case 2:
                textEditorView.setBackgroundColor(color);
                textEditorView.invalidate();
                break;
            case 1:
                textEditorView.setTextColor(color);
                break;
            case 8:
                textEditorView.setCharColor(color);
                break;
            case 6:
                textEditorView.setBorderColor(color);
                textEditorView.invalidate();
                break;
            case 3:
                textEditorView.setBubbleColor(color);
                break;
            case 4:
                textEditorView.setBubbleBorderColor(color);
                break;
            case 5:
                textEditorView.setBubbleGlowColor(color);
                break;
        }
    }

    public void setBannerVisible(boolean visible) {
        // Nothing changes unless the listener is set and the banner is not hidden.
        if (RecyclerViewHelper.isListenerSet()) {
            if (AppContextProvider.isBannerHidden()) {
                return;
            }
            SettingsStore pref = AppContextProvider.getSettings();
            // getIntOrZero makes missing keys 0, so with both keys unset the local value is not
            // above the remote one and banner_layout_2 is chosen.
            RelativeLayout bannerLayout = (RelativeLayout) findViewById(pref.getIntOrZero("ADMOB_BANNER_LOCATION_RANDOM") <=
                    pref.getIntOrZero("ADMOB_BANNER_LOCATION_RANDOM_REMOTE") ? R.id.banner_layout_2 : R.id.banner_layout);
            if (bannerLayout == null) {
                return;
            }
            if (visible) {
                // Already visible; return without touching the layout again.
                if (bannerLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                bannerLayout.setVisibility(View.VISIBLE);
            } else {
                bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void updateBubbleSelection(int bubbleId) {
        int index = bubbleAdapter.indexOfType(bubbleId);

        if (colorGrid.getVisibility() == View.VISIBLE) {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_grid_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_down_selector);
            }
            colorGrid.setAdapter(bubbleAdapter);
            colorGrid.setSelected(true);
            colorGrid.setSelection(index);
        } else {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_list_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_up_selector);
            }
            listView.setAdapter(bubbleAdapter);
            listView.setVisibility(View.VISIBLE);
            listView.setSelected(true);
            listView.setSelection(index);

            // Unlike the substrate case, bubbles scroll to and select their item only for SVG;
            // every other draw type clears the selection with -1.
            if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
                if (AppContextProvider.isLandscape()) {
                    ((ListView) listView).smoothScrollToPosition(index);
                } else {
                    ((HorizontalListView) listView).smoothScrollTo(index);
                }
            } else {
                if (AppContextProvider.isLandscape()) {
                    ((ListView) listView).smoothScrollToPosition(0);
                } else {
                    ((HorizontalListView)listView).smoothScrollTo(0);
                }
            }
        }

        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleAdapter.setSelectedId(bubbleId);
            textEditorView.setDrawType(substrateDrawType);
            textEditorView.setBubbleId(bubbleId);
        } else {
            bubbleAdapter.setSelectedId(-1);
        }
        showBottomBar(false, 0, 0, 0, true, false);
    }

    protected void updateFavoriteButton(boolean isFavorite) {
        // The favorite icon is updated only while fillColorChanges is 3; in any other state the
        // call does nothing.
        if (fillColorChanges == 3) {
            ImageView iv = (ImageView) findViewById(R.id.bottom_bar_favorite_button);
            int id = isFavorite ? R.drawable.lib_ic_favorite_pressed : R.drawable.lib_ic_favorite;
            iv.setImageResource(id);
        }
    }

    /**
     * Exactly one of the three fill buttons ends up selected; an id outside them deselects all
     * three but still becomes selectedFillButton.
     */
    protected void selectSubstrateButton(int resId) {
        selectedFillButton = (ImageView)findViewById(resId);
        findViewById(R.id.substrate_fill_color).setSelected(resId == R.id.substrate_fill_color);
        findViewById(R.id.substrate_fill_texture).setSelected(resId == R.id.substrate_fill_texture);
        findViewById(R.id.substrate_fill_blur).setSelected(resId == R.id.substrate_fill_blur);
    }

    /**
     * Portrait layouts keep their XML params; this applies only in landscape.
     */
    protected void updateComponentLayout(boolean withBrowsePanel) {
        if (!AppContextProvider.isLandscape()) {
            return;
        }
        // Fresh params replace all earlier rules; without the browse panel the component is only
        // bottom-aligned and spans the full width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (withBrowsePanel) {
            params.addRule(RelativeLayout.LEFT_OF, R.id.all_categories_layout);
            params.addRule(RelativeLayout.ABOVE, R.id.fonts_phrases_layout);
        }

        View component = findViewById(R.id.linear_component_layout);
        component.setLayoutParams(params);
    }

    protected void openCurrentCategory() {
        // Any category id other than these three falls back to the default category.
        if (currentCategory == R.id.menu_category_keyboard) {
            openKeyboardCategory();
        } else if (currentCategory == R.id.menu_category_phrases) {
            openPhrasesCategory();
        } else if (currentCategory == R.id.menu_category_fonts) {
            openFontsCategory();
        } else {
            openDefaultCategory();
        }
    }

    protected void updatePhraseSelection(int textureId) {
        borderEnabled = true;
        int index = textureAdapter.indexOfType(textureId);

        if (colorGrid.getVisibility() == View.VISIBLE) {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_grid_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_down_selector);
            }
            colorGrid.setAdapter(textureAdapter);
            colorGrid.setSelected(true);
            colorGrid.setSelection(index);
        } else {
            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_list_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_up_selector);
            }
            listView.setAdapter(textureAdapter);
            listView.setVisibility(View.VISIBLE);
            listView.setSelected(true);
            listView.setSelection(index);

            // Portrait scrolls through scrollToDelayed with a delay of 0, not a smooth scroll.
            if (AppContextProvider.isLandscape()) {
                ((ListView) listView).smoothScrollToPosition(index);
            } else {
                ((HorizontalListView) listView).scrollToDelayed(index, 0);
            }
        }

        // lastBorderTextureId starts at -1; until it is set to 0 or more, the selection is cleared
        // and no typeface texture is applied.
        if (lastBorderTextureId >= 0) {
            textureAdapter.setSelectedId(textureId);
            textEditorView.getTextComponent().setTypeface2(ShaderUtils.getInstance().getById(textureId));
        } else {
            textureAdapter.setSelectedId(-1);
        }
        showBottomBar(false, 0, 0, 0, true, false);
    }

    public void showEditMenu(boolean selectTap) {
        colorPanelController.setVisible(true);
        miniatureLayout.setVisibility(View.VISIBLE);
        colorPickerLayout.setPickerActive(selectTap);

        boolean isBottomBarVisible = false;
        int title = 0;
        int lastValue = 0;
        boolean showLastValue =false;

        // Restores at most one hidden panel per call, checked in this order: tools, bubble/glow,
        // alignment.
        if (fontPanelOpen) {
            if (bottomToolsLayout.getVisibility() == View.INVISIBLE) {
                bottomToolsLayout.setVisibility(View.VISIBLE);
            } else if (bubbleGlowPanel.getVisibility() == View.INVISIBLE) {
                bubbleGlowPanel.setVisibility(View.VISIBLE);
            } else if (alignLayout.getVisibility() == View.INVISIBLE) {
                alignLayout.setVisibility(View.VISIBLE);
            }
            openOptionMenu();
        } else {
            if (browsePanel.getVisibility() == View.INVISIBLE) {
                browsePanel.setVisibility(View.VISIBLE);
                if (findViewById(R.id.menu_category_multi_color).getVisibility() == View.VISIBLE) {
                    // With a gradient or texture chosen (either id not -1), the fill bar stays
                    // hidden because the fill is not a plain color.
                    isBottomBarVisible = (gradientId == -1) && (textureId == -1);
                    title = R.id.menu_fill_color;
                    lastValue = fillProgress;
                } else {
                    isBottomBarVisible = true;
                    title = R.id.menu_border_size;
                    lastValue = borderSizeProgress;
                }
            } else {
                // Glow state shows the view's glow alpha as the bar value and asks for it to be
                // displayed.
                if (currentMenuState == 7) {
                    isBottomBarVisible = true;
                    title = R.id.menu_glow_color;
                    lastValue = textEditorView.getGlowAlpha();
                    showLastValue = true;
                } else {
                    isBottomBarVisible = true;
                    title = R.id.menu_fill_color;
                    lastValue = fillProgress;
                }
            }

            showBottomBar(isBottomBarVisible, 50, title, lastValue, showLastValue, false, false, true);
        }

        updateComponentLayout(true);
    }

    protected void saveScaleFactor() {
        // Scale is saved only for the phrases and fonts categories; curveProgress mirrors it so
        // the scroll bar shows the same percent.
        if (currentCategory == R.id.menu_category_phrases || currentCategory == R.id.menu_category_fonts) {
            savedScalePercent = textEditorView.getScaleFactorInPercent();
            curveProgress = savedScalePercent;
            // The scroll bar container may not exist yet; the values are still stored.
            if (scrollBarContainer != null) {
                scrollBarContainer.setValueByIndex(curveProgress);
            }
        }
    }

    protected void applyTexture(int categoryId) {
        showTextureItems(categoryId, TextureManager.getInstance().getTextures(true, false), 12);
    }

    protected void toggleMenuVisibility(boolean isTextEdited) {
        finishMaskEdit(isTextEdited, false);
    }

    /**
     * Exactly one listener acts per category: the root one only for the "more" category with
     * miniatures showing, the bottom one for every other category. Each call registers new
     * listeners, so calling this twice runs adjustLayout twice per layout pass.
     */
    protected void setupLayoutListeners() {
        findViewById(R.id.root_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActiveCategory() == R.id.menu_category_more && miniatureLayout.getVisibility() == View.VISIBLE) {
                    adjustLayout();
                }
            }});

        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActiveCategory() != R.id.menu_category_more) {
                    adjustLayout();
                }
            }
        });
    }

    protected void applyPatternTexture(int categoryId) {
        showTextureItems(categoryId, TextureManager.getInstance().getTextures(false, true), 2);
        textureAdapter2.setHighlightSelected(true);
    }


}
