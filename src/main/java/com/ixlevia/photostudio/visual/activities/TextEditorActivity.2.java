package com.ixlevia.photostudio.visual.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.ColorListener;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.MediaUriUtils;
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.EditorPanel;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.ValuePanel;
import com.ixlevia.resources.core.R;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, ColorActionListener, ColorChangeListener, ColorChangeListener2,
        CustomScrollBarValueListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener,
        CategoryAdapter.Listener, CustomEditText.Listener, HelpView.Listener, EditorPanel.Listener,
        ValuePanel.Listener, ColorPaletteView2.Listener {

    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected TextEditorView textEditorView;

    protected int currentCategory;
    protected int columnWidth;

    protected LinearLayout mainPanel;
    protected LinearLayout browsePanel;
    protected LinearLayout fillLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowPanel;

    protected View glowButton;
    protected View bubbleButton;
    protected View isSubstrateMode;
    protected View alignPanelView;
    protected LinearLayout alignLayout;
    protected ImageView leftIconView;
    protected View miniatureLayout;
    protected AdapterView<ListAdapter> listView;

    protected BottomBar bottomBar;
    protected ScrollBarContainer scrollBarContainer; // Slider

    protected ColorPickerPanel colorPanelController;
    protected GridView colorGrid;
    protected MiniatureAdapter textureAdapter2;
    /**
     * Restored as the active draw type when the substrate menu opens.
     */
    protected DrawFigureBgHelper.DrawType currentDrawType; // Draw type saved when the substrate menu opens
    protected DrawFigureBgHelper.DrawType substrateDrawType; // Substrate draw type
    protected ImageView rightIconView;

    protected boolean fontPanelOpen;

    /**
     * Menu state codes set in this class: 2 for substrate color, 3 for bubble color, 4 for border
     * size and 5 for glow. 0 is the initial state.
     */
    protected int currentMenuState = 0;
    protected int substrateAlpha = 255;
    protected int borderAlpha3 = 255;
    protected int fillProgress = 100;
    protected int borderProgress = 100;
    protected int gradientLevel = 100;
    protected int borderAlphaLevel = 100;
    protected int borderSizeProgress = 50;
    protected int substrateProgress = 50;
    protected int curveProgress = 50;
    protected int blurRadiusLevel;
    protected int angleProgress;
    protected int outlineWidth;
    /**
     * -1 marks glow size and alpha as not yet set.
     */
    protected int glowSize = -1;
    protected int glowAlpha = -1;
    protected int bubbleGlowLevel = 100;

    // Masks, textures, gradients
    protected int fillTextureId = -1;
    /**
     * For the ids and backups below, -1 means none is selected.
     */
    protected int fillGradientBackup = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;

    // Various backups
    protected int backgroundBitmapId = -1;
    protected int borderTextureBackup = -1;
    protected int borderGradientBackup = -1;
    protected int lastCurveValue = -1;
    protected int defaultShapeType = -1;
    protected int fillColorAlphaBackup = 100;
    protected int backgroundProgress = 100;
    protected int bubbleProgress = 100;
    protected int borderAlphaBackup = 100;
    protected int angleProgress2 = 100;
    protected int alignProgress = 100;
    protected int alignmentId = -1;
    protected int lastTemplatePosition = -1;
    protected int lastBorderTextureId = -1;
    protected int glowColorId = -1;
    protected int bubbleGlowSize = 50;
    protected int lastAlignment = 0;
    protected int lastCurveProgress = 100;
    protected int bubbleAlpha = 50;
    protected int bubbleOffset = 0;
    protected int fontSizePercent = 100;
    // Flags
    protected boolean isGlowEnabled;
    protected boolean isBubbleEnabled;
    protected boolean customFontsVisible;
    protected boolean fontsMode;
    protected boolean isAlignmentChanged;
    // Font
    protected int fontIndex;
    protected int bubbleColor;
    protected int substrateItemIndex;
    protected int bubbleItemIndex;
    // fonts for download
    protected int downloadId = -1;
    // Count colors
    protected int columnCount2 = AppContextProvider.isTablet() ? 4 : 3;
    protected float borderSize2;
    protected float lineSpacing;
    protected float scaleFactor;
    protected float borderSizeStep = 0.15f;
    protected float borderSizeMax = 100f;

    protected void updateSubstrateDrawType() {
        currentDrawType = substrateDrawType;

        setBottomLayoutVisible(false);
        bottomToolsLayout.setVisibility(View.VISIBLE);
        leftIconView.setVisibility(View.VISIBLE);

        // An SVG substrate selects the bubble side of the toggle. Every other draw type selects
        // the substrate side.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            isSubstrateMode.setVisibility(View.VISIBLE);
            alignPanelView.setVisibility(View.VISIBLE);
            updateSubstrateButtons(false);
            isSubstrateMode.setSelected(false);
            alignPanelView.setSelected(true);
            updateBubbleSelection(bubbleItemIndex);
        } else {
            // With a shadow enabled, the substrate and align toggles are hidden. Without a shadow,
            // they stay visible.
            if (textEditorView.isShadowEnabled()) {
                updateSubstrateButtons(false);
                isSubstrateMode.setVisibility(View.GONE);
                alignPanelView.setVisibility(View.GONE);
            } else {
                updateSubstrateButtons(false);
                isSubstrateMode.setVisibility(View.VISIBLE);
                alignPanelView.setVisibility(View.VISIBLE);
            }

            isSubstrateMode.setSelected(true);
            alignPanelView.setSelected(false);
            updateSubstrateSelection(substrateItemIndex);
        }

        // The view is recentered and given its opacity before the draw type is set, so the new
        // type is drawn with substrateAlpha.
        textEditorView.setDefaultCenter();
        textEditorView.setOpacity(substrateAlpha);
        textEditorView.setDrawType(substrateDrawType);
    }

    protected void updateColorPicker(int color) {
        colorPanelController.addColorAt(color);
        colorPanelController.scrollToFocusPos();
    }

    @Override
    public void showBorderMenuItems() {
        // Border items are shown only while the main panel exists and is visible. This call can
        // arrive before the panel is set up.
        if (mainPanel != null && mainPanel.getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_border_size).setSelected(true);
        }
    }

    protected void showAlignMenu() {
        setBottomLayoutVisible(false);
        textEditorView.setDefaultCenter();
        alignLayout.setVisibility(View.VISIBLE);
        // The align menu hides the slider and shows no extra buttons.
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void openGallery(int requestCode) {
        MediaUriUtils.startGalleryChooser(this, requestCode, false);
    }

    @Override
    public void onPaletteClosed() {
        // The bottom bar is restored only if the palette is really hidden.
        if (!colorPanelController.isPaletteVisible()) {
            showBottomBarFull(true, 50, R.id.menu_fill_color, fillProgress, false, false, false, true);
        }
    }

    protected void showBubbleColorMenu() {
        resetAngleState();
        textEditorView.setBubbleColor(bubbleColor);
        showColorPicker(textEditorView.getBubbleColor(), bubbleColorListener);
        // The slider shows the bubble alpha converted by fromAlphaValue, not the raw alpha.
        showBottomBarFull(true, 50, R.id.menu_bubble_color, fromAlphaValue(textEditorView.getBubbleColorAlpha()), false, false, false, true);
        currentMenuState = 3;
    }

    protected void showMaskMenu(int previousMaskId) {
        // The mask menu sets this flag and turns on mask move mode with the border hidden before
        // the list is filled.
        isGlowEnabled = true;
        setBottomLayoutVisible(false);
        textEditorView.setDefaultCenter();
        textEditorView.setMaskMoveMode(true);

        textEditorView.setBorderVisible(false);
        textEditorView.setPreviousMaskId(previousMaskId);

        Vector<Miniature> maskIds = TextMaskManager.getInstance().getSortedMasks();
        final MiniatureAdapter maskAdapter = new MiniatureAdapter(this, maskIds, 19, columnWidth);
        maskAdapter.remove(previousMaskId);

        // The index is looked up after previousMaskId has been removed from the adapter.
        final int indexOfCurrentMask = maskAdapter.indexOfType(previousMaskId);
        listView.setAdapter(maskAdapter);
        listView.setSelected(true);
        listView.setSelection(indexOfCurrentMask);

        if (AppContextProvider.hasVerticalList()) {
            ((ListView) listView).smoothScrollToPosition(indexOfCurrentMask);
        } else {
            // The horizontal list scrolls in a posted runnable, so the scroll runs after the new
            // adapter has been set. The casts require listView to be a ListView when
            // hasVerticalList() is true and a HorizontalListView otherwise, or a
            // ClassCastException is thrown.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ((HorizontalListView) listView).scrollToDelayed(indexOfCurrentMask, 0);
                }
            });
        }

        showBottomBar(false, 0, 0, 0, true, false);
    }

    @Override
    public int getEditTextHeight() {
        if (bottomBar != null) {
            return bottomBar.getEditTextHeight();
        }
        return 0;
    }

    protected void showBorderSizeMenu() {
        resetAngleState();

        // A border color of 0 counts as unset and is replaced by the first palette color, so fully
        // transparent black can't be kept here.
        if (textEditorView.getBubbleBorderColor() == 0) {
            textEditorView.setBubbleBorderColor(ColorPaletteView.defaultColors[0]);
        }

        showColorPicker(textEditorView.getBubbleBorderColor(), bubbleBorderColorListener);
        if (textEditorView.getBubbleBorderSize() < 0.1) {
            textEditorView.setBubbleBorderSize(10.0f);
        }

        // The slider shows the border size times 5, so the default of 10.0 appears as 50. Any size
        // below 0.1 is replaced by that default first, so the slider never opens near zero.
        int borderSize = (int) (textEditorView.getBubbleBorderSize() * 5.0f);
        showBottomBarFull(true, 50, R.id.menu_border_size, borderSize, true, false, false, true);
        currentMenuState = 4;
    }

    protected void showGlowMenu() {
        fillLayout.setVisibility(View.GONE);
        bubbleGlowPanel.setVisibility(View.VISIBLE);
        bubbleButton.setSelected(false);
        glowButton.setSelected(true);
        if (textEditorView.getBubbleGlowSize() == 0f) {
            textEditorView.setBubbleGlowSize(0.5f);
        }
        if (textEditorView.getBubbleGlowColor() == 0) {
            textEditorView.setBubbleGlowColor(ColorPaletteView.defaultColors[0]);
        }
        // The glow size is a fraction shown on the slider times 100: the default of 0.5 appears as
        // 50. An exact 0 counts as unset and is replaced before this conversion.
        showBottomBar(true, 50, R.id.menu_glow_size, (int) (textEditorView.getBubbleGlowSize() * 100), true, false);
        currentMenuState = 5;
    }

    protected void showSubstrateColorMenu() {
        textEditorView.setDefaultCenter();
        hideColorGrid();
        clearPanelState();

        hideTextureList();
        resetAngleState();
        selectSubstrateButton(R.id.substrate_fill_color);

        int progress = 0;
        int resId = 0;
        int max = 0;
        boolean visible = false;
        // Only the COLOR draw type gets the alpha slider. For other types, the bar is hidden with
        // zero max, id and progress.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            currentMenuState = 2;
            visible = true;
            max = 50;
            resId = R.id.menu_substrate_alpha;
            progress = substrateProgress;
        }

        showBottomBarFull(visible, max, resId, progress, false, false, false, true);
    }

    protected void showSubstrateTextureOptions() {
        textEditorView.setDefaultCenter();

        hideColorPanel();
        clearPanelState();

        applyTexture(backgroundBitmapId);

        int packId = TextureManager.getInstance().getPackIdForTexture(backgroundBitmapId);
        // The pack is switched only for a positive pack id whose pack is installed. Otherwise the
        // current pack stays selected.
        if (packId > 0 && AppContextProvider.getPackagesStore().isInstalled(packId)) {
            setPackId(packId);
        }

        resetAngleState();

        // The texture id is read from the field when the runnable runs, not when it is posted. It
        // is applied after 400 ms, and only if a texture exists for it at that moment.
        textEditorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextureManager.getInstance().getTexture(backgroundBitmapId) != null) {
                    applySubstrateTexture();
                }
            }
        }, 400L);

        selectSubstrateButton(R.id.substrate_fill_texture);
        showBottomBar(true, 50, R.id.menu_substrate_alpha, substrateProgress, false, false);
    }

    protected void showSubstrateBlurMenu() {
        // The draw type is saved by its enum ordinal as a string. Reordering DrawType constants
        // changes what a saved value reads back as.
        AppContextProvider.getSettings().setString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(substrateDrawType.ordinal()));
        textEditorView.setDefaultCenter();
        hideColorPanel();
        hideColorGrid();
        showBlurSettings();
        selectSubstrateButton(R.id.substrate_fill_blur);
        // The blur slider shows blurRadiusLevel shifted by 50, so level 0 appears as 50 and level
        // -20 as 30.
        showBottomBar(true, 50, R.id.menu_substrate_fill_blur, blurRadiusLevel + 50, false, false);
    }

    protected void hideMainPanel() {
        mainPanel.setVisibility(View.GONE);
    }

    protected void fillLayoutOut() {
        bottomToolsLayout.setVisibility(View.GONE);

        // The miniature layout is re-laid only when the color grid was actually visible.
        if (colorGrid.getVisibility() == View.VISIBLE) {
            colorGrid.setVisibility(View.GONE);
            updateMiniatureLayout();
        }

        leftIconView.setVisibility(View.GONE);
        textEditorView.restoreDefaultCenter();
        showBottomBarCompact(false, 0, 0, 0, false, false, true);
    }

    protected void browsePanelOut() {
        browsePanel.setVisibility(View.GONE);
        alignLayout.setVisibility(View.GONE);
        clearPanelState();

        hideColorPanel();
        hideColorGrid();
        updateMiniatureLayout();
        textEditorView.restoreDefaultCenter();

        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void hideColorGrid() {
        colorGrid.setVisibility(View.GONE);
    }

    protected void clearPanelState() {
    }

    protected void hideListView() {
        listView.setVisibility(View.GONE);
        textEditorView.restoreDefaultCenter();
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void resetIconSelection() {
        // A null rightIconView means no icon is highlighted. Because it is cleared to null,
        // repeated calls do nothing.
        if (rightIconView != null) {
            rightIconView.setBackgroundResource(R.color.component_background);
            // The border size icon also has its image reset to the normal state.
            if (rightIconView.getId() == R.id.menu_border_size) {
                rightIconView.setImageResource(R.drawable.pf_border_normal);
            }
            rightIconView = null;
        }
    }

    protected void hideColorPanel() {
        colorPanelController.setVisible(false);
    }

    protected void resetCategoryMenu() {
        fontsMode = false;
        if (colorGrid.getVisibility() == View.VISIBLE) {
            colorGrid.setVisibility(View.GONE);
            updateMiniatureLayout();
        }
        textEditorView.restoreDefaultCenter();

        // A lastBorderTextureId of -1 means no text path is applied, so the alignment options are
        // hidden.
        if (lastBorderTextureId == -1) {
            hideAlignmentOptions();
        } else {
            showAlignmentOptions();
        }
        showBottomBarCompact(false, 0, 0, 0, false, false, true);
    }

    protected void showTextPathMenu() {
        // Opening the text path menu hides the list and simulates a click on the path text size
        // item, so that item's handler sets up the panel.
        setBottomLayoutVisible(false);
        listView.setVisibility(View.GONE);
        applyTextFlags(true);
        findViewById(R.id.menu_path_text_size).performClick();
    }

    /**
     * Copies the pending path values into the applied ones before pushing them to the path
     * options. lastBorderTextureId has to be assigned before the shader lookup that uses it.
     */
    protected void applyTextPathSettings() {
        lastBorderTextureId = glowColorId;
        textEditorView.getTextComponent().setTextPath(ShaderUtils.getInstance().get(lastBorderTextureId));
        bubbleGlowSize = bubbleAlpha;
        lastAlignment = bubbleOffset;
        lastCurveProgress = fontSizePercent;
        textEditorView.getTextComponent().getPathOptions().setMirrored(customFontsVisible);
        textEditorView.getTextComponent().getPathOptions().setReversed(isAlignmentChanged);
        // Position, offset and scale are stored as percentages and passed as fractions, so 50
        // becomes 0.5. The float cast comes before the division, because integer division would
        // turn any value below 100 into 0.
        textEditorView.getTextComponent().getPathOptions().setPosition((float) bubbleGlowSize / 100);
        textEditorView.getTextComponent().getPathOptions().setOffset((float) lastAlignment / 100);
        textEditorView.getTextComponent().getPathOptions().setScale((float) lastCurveProgress / 100);
    }

    protected void showShaderMenu() {
        setBottomLayoutVisible(false);
        resetIconSelection();
        hideBorderControls();
        hideKeyboard();

        findViewById(R.id.menu_category_multi_color).setVisibility(View.GONE);
        findViewById(R.id.menu_category_browse).setVisibility(View.GONE);

        // Neither a border texture nor a gradient means a plain border color. When both ids are
        // set, the texture wins. The border alpha is backed up in every branch.
        if (borderTextureId == -1 && borderGradientId == -1) {
            // Border color
            borderAlphaBackup = borderAlphaLevel;
            applyBackgroundOpacity();
        } else if (borderTextureId != -1) {
            // border texture
            borderTextureBackup = borderTextureId;
            borderAlphaBackup = borderAlphaLevel;
            showTextureMenu();
        } else {
            // border gradient
            borderGradientBackup = borderGradientId;
            borderAlphaBackup = borderAlphaLevel;
            applyMaskOpacity();
        }

        refreshPanel();
    }

    protected void startTextureMove() {
        // Keeps the shader scale and offsets from before texture move mode starts.
        scaleFactor = textEditorView.getShaderScale();
        borderSize2 = textEditorView.getShaderXOffset();
        lineSpacing = textEditorView.getShaderYOffset();

        isBubbleEnabled = true;
        browsePanel.setVisibility(View.GONE);
        miniatureLayout.setVisibility(View.GONE);

        updateComponentLayout(false);
        textEditorView.setTextureMoveMode(true);
        showBottomBar(false, 50, 0, 0, false, true);
    }

    protected void showTextureMenu() {
        selectCategoryIcon(R.id.menu_category_texture);
        colorPanelController.setVisible(false);
        applyTexture(borderTextureId);
        resetMiniatureLayout();

        int packId = TextureManager.getInstance().getPackIdForTexture(borderTextureId);
        if (packId > 0 && AppContextProvider.getPackagesStore().isInstalled(packId)) {
            setPackId(packId);
        }

        showBottomBar(true, 50, R.id.menu_border_transparency, borderAlphaLevel, false, false);
    }

    /**
     * Maps a slider value onto border size in steps of borderSizeStep per borderSizeMax. With the
     * defaults, 100 gives 0.15 and 50 gives 0.075.
     */
    protected float scaleValue(float value) {
        return (borderSizeStep / borderSizeMax) * value;
    }

    @Override
    public void onValueChanged(int colorValue) {
        // The value is forwarded only while the active slider is the text scale one. It is ignored
        // otherwise.
        if (scrollBarContainer != null && scrollBarContainer.getId() == R.id.menu_text_scale) {
            scrollBarContainer.setValueByIndex(colorValue);
        }
    }

    @Override
    public void showColorPalette(int selectedColor, int backColor) {
        colorPanelController.setPaletteViewListener((ColorPaletteView2.Listener) this);
        colorPanelController.showPalette(selectedColor, backColor);
    }

    @Override
    public void onFontSelected(int selector, int fontId, int value) {
        // A selector of 3 on a font pack stores the download id and reloads fonts for category 0.
        // The click is still handled afterwards.
        if (selector == 3
                && AppContextProvider.getPackagesStore().isContentType(fontId, BasePackagesStore.ContentType.FONTS)) {
            this.downloadId = fontId;
            loadFontsForCategory(0);
        }
        handleMiniatureClick(textureAdapter2, selector, fontId, value, false);
    }

    protected void setupBottomBarMenu(int resId, int titleRes, int progress, boolean showFavorites, boolean isFavorites, boolean showAddButton) {
        // The bar is cleared first so buttons don't pile up across calls. The order of the adds
        // below is the order of the buttons.
        bottomBar.removeAllViews();
        if (showAddButton) {
            bottomBar.showAddButton();
        }
        if (showFavorites) {
            bottomBar.addFavoriteButton(isFavorites);
        }
        // The scroll bar container is replaced on every call. Earlier references to it become
        // stale.
        scrollBarContainer = bottomBar.addScrollBar(resId, titleRes, progress);
        if (AppContextProvider.hasBottomToolButtons()) {
            bottomBar.addTallImageButton(R.id.menu_category_keyboard, R.drawable.ic_keyboard_grey);
            // The phrases button appears only when the text cookie cache holds something.
            if (!TextCookieManager.getInstance().isCacheEmpty()) {
                bottomBar.addTallImageButton(R.id.menu_category_phrases, R.drawable.ic_suites_normal);
            }
            bottomBar.addTallImageButton(R.id.menu_category_fonts, R.drawable.text_style_normal);
            bottomBar.addTallImageButton(R.id.menu_category_more, R.drawable.more_operations_grey);
            selectToolCategory(currentCategory);
        }
        bottomBar.showForwardButton();
    }

    protected void showColorPicker(int color, ColorListener listener) {
        ColorPaletteView colorPicker = colorPanelController.getColorView();
        listView.setVisibility(View.GONE);
        colorPicker.setBorderPicker(false);
        colorPicker.setSelectedColor(color);
        colorPicker.setColorListener(listener);
        colorPanelController.setVisible(true);
        colorPanelController.scrollToFocus();
    }

    protected void showMiniatureAdapter(int selectedId, Vector<Miniature> items, int contentType) {
        // The adapter is reused while the content type is the same, with only its items replaced.
        // A different type gets a new adapter.
        if (textureAdapter2 == null || textureAdapter2.getContentType() != contentType) {
            textureAdapter2 = new MiniatureAdapter(this, items, contentType, columnWidth);
        } else {
            textureAdapter2.replaceItems(items);
        }

        showMiniatures(textureAdapter2, selectedId);
    }
}
