package com.ixlevia.photostudio.visual.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Miniature;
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
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.FontListAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.resources.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener, AlphaChangeListener,
        BubbleListener, GlowListener, BorderListener, CategoryAdapter.CategoryListener, CustomEditText.BackPressListener,
        HelpView.HelpListener, ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener,
        ColorPaletteView2.PaletteViewListener {

    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int blurLevel;
    protected int lastColor;
    protected int lastProgress;
    protected int columnWidth;
    protected int[] colorPalette;
    protected float borderSize;
    protected float textScale;
    protected float lineSpacing;
    protected float letterSpacing;
    protected boolean hasCrossButton;
    protected boolean isGlowEnabled;
    protected boolean activeCategory;
    protected boolean borderEnabled;
    protected boolean customFontsVisible;
    protected boolean fontsLoaded;
    protected int blurRadiusSaved;
    protected int selectedItemId;
    protected int glowColor;
    protected View selectedCategoryView;
    protected AdapterView<ListAdapter> listView;
    protected EditText textInputField;
    protected View fillPanelView;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean fontPanelOpen;
    protected TextEditorView textEditorView;
    protected ColorPickerPanel colorPanelController;
    protected LinearLayout mainPanel;
    protected LinearLayout fillLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowLayout;
    protected LinearLayout fontMenuLayout;
    protected GridView fontGrid;
    protected DrawFigureBgHelper.DrawType currentDrawType;
    protected FontAdapter fontAdapter;
    protected MiniatureAdapter shapeAdapter;
    protected HashMap<Integer, Integer> charColors;
    protected int fillColor;
    protected int borderColor;
    protected int substrateColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int defaultShapeType;
    protected int previousCategory;
    protected int currentCategory;
    /**
     * -1 means no texture, gradient or bitmap is selected; fill color is used only when both
     * textureId and gradientId are -1.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int fillAlpha = 255;
    protected int textureAlphaPercent = 100;
    protected int gradientAlpha = 100;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillProgress = 100;
    protected int textureAlpha = 100;
    protected int gradientLevel = 100;
    protected int borderAlphaLevel = 100;
    protected int borderSizeProgress = 50;
    protected int substrateProgress = 50;
    protected int curveProgress = 50;
    protected int glowSize = -1;
    protected int fillTextureId = -1;
    protected int fillGradientBackup = -1;
    protected int borderTextureBackup = -1;
    protected int borderGradientBackup = -1;
    protected int backgroundBitmapBackup = -1;
    protected int shapeIndexBackup = -1;
    protected int fillColorAlphaBackup = 100;
    protected int textureAlphaValue = 100;
    protected int gradientAlphaBackup = 100;
    protected int borderAlphaBackup = 100;
    protected int borderLevelSaved = 50;
    protected int backgroundOpacityBackup = 50;
    protected int savedScalePercent = 50;
    protected int bubbleProgress = 100;
    protected int bubbleBorderSizeProgress = 50;
    protected int bubbleGlowProgress = 100;
    protected int bubbleGlowSizeProgress = -1;
    protected int lastTemplatePosition = -1;
    protected int bubbleBorderId = -1;
    protected int textPathId = -1;
    protected int letterSpacingProgress = 50;
    protected int lineSpacingProgress = 0;
    protected int glowAlphaProgress = 100;
    /**
     * Four columns on tablets, three otherwise.
     */
    protected int columnCount = AppContextProvider.isTablet() ? 4 : 3;
    protected float minScale = 0.15F;
    protected float maxScale = 100.0F;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected int currentMenuState = 0;

    /**
     * The view's watcher is detached while text is set programmatically, so setText does not reach
     * textEditorView as typed input. The cursor is moved to the end and the watcher reattached.
     * Does nothing if the input field is null.
     */
    @Override
    public void setEditorText(String editTextInput) {
        if (textInputField != null) {
            textInputField.removeTextChangedListener(textEditorView.getTextWatcher());
            textInputField.setText(editTextInput);
            textInputField.setSelection(textInputField.length());
            textInputField.addTextChangedListener(textEditorView.getTextWatcher());
        }
    }

    @Override
    public void onFilesSelected(ArrayList<File> files) {
        // Ends up holding the font of the last existing file only, although every existing file is
        // registered and added to customFonts. An empty list, or a list where no file exists,
        // returns without touching the editor.
        CustomFont font = null;
        for (File file : files) {
            if (file.exists()) {
                font = FontLibrary.getInstance().addFont(file.getPath());
                customFonts.add(font);
            }
        }

        if (font == null) {
            return;
        }

        textEditorView.setFont(font.getTypeface());
        textEditorView.setFontId(font.getId());
        // Two keys are written: the font's position in customFonts (indexOf gives the first
        // occurrence if it was added before) and its id.
        AppContextProvider.getPreferences().putInt("TEXT_EDITOR_FONT", customFonts.indexOf(font));
        AppContextProvider.getPreferences().putInt("TEXT_EDITOR_FONT_ID", font.getId());
        FontListAdapter adapter = new FontListAdapter(this, textEditorView.getTextComponent().getSampleText(), FontLibrary.getInstance().getCustomFonts(), textEditorView.getFontId(), true);
        adapter.setup();
        setFontListAdapter(adapter);
        refreshFontGrid();

        fontGrid.setSelector(android.R.color.transparent);
        fontGrid.setSelected(true);

        fontGrid.setSelection(adapter.getPosition());
        boolean isFavorite = FontLibrary.getInstance().getFont(adapter.getSelectedIndex()).isFavorite();
        showScrollBar(50, R.id.menu_text_scale, curveProgress, true, isFavorite, true);
    }

    /**
     * Removing the alignment item resets the adapter on the list. Adding it notifies only when
     * addItem returns something other than -1.
     */
    @Override
    public void setAlignmentMode(boolean on) {
        if (!on) {
            fontAdapter.removeItem(R.id.text_editor_aligment);
            listView.setAdapter(fontAdapter);
        } else {
            if (fontAdapter.addItem(R.id.text_editor_aligment) != -1) {
                fontAdapter.notifyDataSetChanged();
            }
        }
    }

    public void showBottomBar(boolean withScrollBar, int scrollBarDefault, int scrollBarId, int scrollBarProgress, boolean withCloseButton, boolean hideEditButtons) {
        showBottomBar(withScrollBar, scrollBarDefault, scrollBarId, scrollBarProgress, withCloseButton, hideEditButtons, false);
    }

    public void showBottomBar(boolean withScrollBar, int scrollBarDefault, int scrollBarId, int scrollBarProgress, boolean withCloseButton, boolean hideEditButtons, boolean showCategories) {
        showBottomBar(withScrollBar, scrollBarDefault, scrollBarId, scrollBarProgress, withCloseButton, hideEditButtons, showCategories, false);
    }

    public void showBottomBar(boolean withScrollBar, int scrollBarDefault, int scrollBarId, int scrollBarProgress, boolean withCloseButton, boolean hideEditButtons, boolean showCategories, boolean showAddButtons) {
        showBottomBarFull(withScrollBar, scrollBarDefault, scrollBarId, scrollBarProgress, withCloseButton, hideEditButtons, showCategories, showAddButtons, false);
    }

    /**
     * Rebuilds the bar from scratch on every call; finishLayout runs last, after all buttons are
     * added. The shorter overloads pass false for every omitted flag.
     */
    public void showBottomBarFull(boolean withScrollBar, int scrollBarDefault, int scrollBarId, int scrollBarProgress, boolean withCloseButton, boolean hideEditButtons, boolean showCategories, boolean showAddButtons, boolean showMenuButton) {
        bottomBar.removeAllViews();
        // The menu button needs both the flag and a nonzero HAS_CUSTOM_TEXTURES preference.
        if (showMenuButton && AppContextProvider.getPreferences().getInt("HAS_CUSTOM_TEXTURES") != 0) {
            bottomBar.showMenuButton();
        }

        if (showAddButtons) {
            bottomBar.showAddButton();
            bottomBar.showColorPickerButton();
        }

        // Cleared before rebuilding so that a scroll bar just removed by removeAllViews is no
        // longer referenced. applyPendingChanges treats null as nothing to revert, and only the
        // scroll-bar branch below assigns it again.
        scrollBarContainer = null;

        if (withCloseButton) {
            // With hasCrossButton the close slot becomes a rotate button carrying the cross id.
            if (hasCrossButton) {
                bottomBar.addRotateButton(R.id.bottom_bar_cross_button);
            } else {
                bottomBar.showCloseButton();
            }
        }

        // && binds tighter than ||, so flip buttons appear when the font panel is open with the
        // bottom tools visible, or custom fonts are shown, or glow is on. In every case they
        // appear only when no scroll bar is requested.
        if ((fontPanelOpen && bottomToolsLayout.getVisibility() == View.VISIBLE || customFontsVisible || isGlowEnabled) && !withScrollBar) {
            bottomBar.showFlipButtons();
        }

        if (!withScrollBar) {
            if (AppContextProvider.isPhone() && showCategories) {
                bottomBar.addTallImageButton(R.id.menu_category_keyboard, R.drawable.ic_keyboard_grey);
                // The phrases button is added only while the text cookie cache holds entries.
                // selectToolCategory runs after the buttons exist so that it can highlight one.
                if (!TextCookieManager.getInstance().isCacheEmpty()) {
                    bottomBar.addTallImageButton(R.id.menu_category_phrases, R.drawable.ic_suites_normal);
                }
                bottomBar.addTallImageButton(R.id.menu_category_fonts, R.drawable.text_style_normal);
                bottomBar.addTallImageButton(R.id.menu_category_more, R.drawable.more_operations_grey);
                selectToolCategory(currentCategory);
            }

            // Undo and redo are shown only when none of close, hide-edit or add buttons were
            // requested.
            if (!withCloseButton && !hideEditButtons && !showAddButtons) {
                bottomBar.showUndoButton();
                bottomBar.showRedoButton();

                if (AppContextProvider.isTablet() || !AppContextProvider.isPhone()) {
                    bottomBar.showStraightAngleButton();
                    bottomBar.showZeroAngleButton();
                    // Vertical text is offered only without a text path (-1 or Integer.MIN_VALUE)
                    // and outside SVG drawing.
                    if ((textPathId == -1 || textPathId == Integer.MIN_VALUE) && textEditorView.getDrawType() != DrawFigureBgHelper.DrawType.SVG) {
                        fillPanelView = bottomBar.addVerticalTextButton();
                        fillPanelView.setSelected(textEditorView.isVerticalText());
                    }
                }

                updateUndoRedoIcons();
            }
            bottomBar.addFiller();
        } else {
            scrollBarContainer = bottomBar.addScrollBar(scrollBarDefault, scrollBarId, scrollBarProgress);
            if (AppContextProvider.isPhone() && showCategories) {
                bottomBar.addTallImageButton(R.id.menu_category_keyboard, R.drawable.ic_keyboard_grey);
                if (!TextCookieManager.getInstance().isCacheEmpty()) {
                    bottomBar.addTallImageButton(R.id.menu_category_phrases, R.drawable.ic_suites_normal);
                }
                bottomBar.addTallImageButton(R.id.menu_category_fonts, R.drawable.text_style_normal);
                bottomBar.addTallImageButton(R.id.menu_category_more, R.drawable.more_operations_grey);
                selectToolCategory(currentCategory);
            }
        }
        bottomBar.finishLayout();
    }

    /**
     * When both flags are set, the cancel restore runs first, so it is the previous mask that gets
     * applied.
     */
    protected void finishMaskEdit(boolean isColorSelect, boolean isMaskCanceled) {
        isGlowEnabled = false;
        setBottomLayoutVisible(true);
        if (isMaskCanceled) {
            textEditorView.setMask(textEditorView.getPreviousMaskId());
        }
        if (isColorSelect) {
            textEditorView.applyMask();
        }
        textEditorView.setMaskMoveMode(false);
        textEditorView.refreshMask();
        textEditorView.setBorderVisible(true);
        updateEditorLayout();
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected boolean alignToView(View btn) {
        if (btn != null && btn.getVisibility() == View.VISIBLE) {
            // A visible button with zero size has not been laid out yet. Returning true here
            // reports it as handled without fitting the text.
            if (btn.getWidth() == 0 && btn.getHeight() == 0) {
                return true;
            }

            float btnLeft = btn.getLeft();
            if (textEditorView.getTextBoundsRight() > btnLeft) {
                textEditorView.fitTextBoundsRight(btnLeft);
                textEditorView.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * The current text path is removed from the shape list.
     */
    protected void createShapeAdapter() {
        Vector<Miniature> miniatures = ShaderUtils.getInstance().getMiniatures();
        shapeAdapter = new MiniatureAdapter(this, miniatures, 21, columnWidth);
        shapeAdapter.remove(textPathId);
    }

    /**
     * If the stored border color, made opaque, is not in the palette, it is replaced with a fixed
     * fallback value.
     */
    protected void ensureBorderColor() {
        if (!ColorPaletteView.containsColor(toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_BORDER_COLOR")))) {
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204));
        }
    }

    protected void invalidateEditor() {
        // postInvalidate may be called from any thread; the redraw happens on the UI thread.
        textEditorView.postInvalidate();
    }

    protected void hideBorderControls() {
        findViewById(R.id.menu_border_color).setVisibility(View.GONE);
        findViewById(R.id.menu_border_size).setVisibility(View.GONE);
    }

    /**
     * colorPalette holds the width at [0] and the height at [[1]](#sign). The miniature side is
     * columnWidth times the count per row, for example 120 * 3 = 360: the width in landscape, the
     * height in portrait.
     */
    protected RelativeLayout.LayoutParams createEditorLayoutParams() {
        int width, height;
        if (AppContextProvider.isLandscape()) {
            width = (columnWidth * getMiniaturesPerRow());
            height = colorPalette[1];
        } else {
            width = colorPalette[0];
            height = (columnWidth * getMiniaturesPerRow());
        }

        RelativeLayout.LayoutParams svgContainerParams = new RelativeLayout.LayoutParams(width, height);
        if (AppContextProvider.isLandscape()) {
            svgContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            svgContainerParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        return svgContainerParams;
    }

    /**
     * Snapshots the view into fields and preferences so that applyPendingChanges and
     * restoreDrawState can revert later. The fill color is recorded only when neither a texture
     * nor a gradient is set.
     */
    protected void saveEditorState() {
        textureId = textEditorView.getTextureId();
        gradientId = textEditorView.getGradientId();
        if (textureId == -1 && gradientId == -1) {
            fillColor = toOpaqueColor(textEditorView.getTextColor());
            colorPanelController.getColorView().setLastColor(fillColor);
        }

        fillProgress = fromAlphaValue(textEditorView.getColorAlpha());
        textureAlpha = textEditorView.getTextureAlpha();

        borderAlphaLevel = fromAlphaValue(textEditorView.getBorderAlpha());
        // Rebuilt from the progress level, so the stored alpha is one the slider can reproduce.
        borderAlpha = toAlphaValue(borderAlphaLevel);
        borderColor = toOpaqueColor(textEditorView.getBorderColor());
        AppContextProvider.getPreferences().putInt("TEXT_EDITOR_BORDER_COLOR", combineArgb(borderAlpha, borderColor));
        borderLevelSaved = borderSizeProgress = toBorderStep(textEditorView.getBorderSize());

        substrateDrawType = textEditorView.getDrawType();
        currentDrawType = substrateDrawType;
        defaultShapeType = DrawFigureBgHelper.indexOfShapeType(textEditorView.getShapeType());
        shapeIndexBackup = defaultShapeType;

        backgroundBitmapId = textEditorView.getBackgroundBitmapId();

        substrateProgress = fromAlphaValue(textEditorView.getOpacity());
        substrateAlpha = toAlphaValue(substrateProgress);

        // The substrate color is persisted only for the COLOR draw type.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            substrateColor = toOpaqueColor(textEditorView.getBackgroundColor());
            AppContextProvider.getPreferences().putInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", combineArgb(substrateAlpha, substrateColor));
        }

        blurLevel = textEditorView.getBlurRadiusLevel();

        glowColor = textEditorView.getGlowColor();
    }

    protected void resetSavedColors() {
        lastTemplatePosition = -1;
        bubbleBorderId = -1;
    }

    /**
     * Compares the current substrate against its persisted baseline and drops the saved template
     * and bubble-border ids on any change, including a changed shape type.
     */
    protected void checkSubstrateChanges() {
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            if (AppContextProvider.getPreferences().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR") != combineArgb(substrateAlpha, substrateColor)) {
                resetSavedColors();
            }
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(combineArgb(substrateAlpha, substrateColor)));
        } else {
            if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
                if (AppContextProvider.getPreferences().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID") != backgroundBitmapBackup) {
                    resetSavedColors();
                }
            } else if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
                if (blurRadiusSaved != blurLevel) {
                    resetSavedColors();
                }
            }
        }

        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_BUBBLE_COLOR", String.valueOf(combineArgb(textEditorView.getBubbleColorAlpha(), textEditorView.getBubbleColor())));
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(textEditorView.getBorderColor()));
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_BUBBLE_GLOW_COLOR", String.valueOf(combineArgb(textEditorView.getBubbleGlowAlpha(), textEditorView.getBubbleGlowColor())));
        }

        // Check if shape type changed
        if (shapeType != textEditorView.getShapeType()) {
            resetSavedColors();
        }
    }

    protected void saveDrawState() {
        currentDrawType = substrateDrawType;
        shapeType = textEditorView.getShapeType();
        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleGlowColor = textEditorView.getBubbleGlowColor();
            bubbleBorderColor = textEditorView.getBubbleBorderColor();
            bubbleColor = textEditorView.getBubbleColor();
            bubbleProgress = fromAlphaValue(textEditorView.getBubbleColorAlpha());
            bubbleGlowProgress = fromAlphaValue(textEditorView.getBubbleGlowAlpha());
            // Sizes are stored as integer progress: border size times 5 and glow size times 100,
            // truncated. restoreDrawState divides by the same factors, so a border of 2.47 comes
            // back as 2.4 (12 / 5) and a glow of 0.375 as 0.37.
            bubbleBorderSizeProgress = (int) (textEditorView.getBubbleBorderSize() * 5.0F);
            bubbleGlowSizeProgress = (int) (textEditorView.getBubbleGlowSize() * 100.0F);
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR || textEditorView.getShapeType().name().contains("EMPTY")) {
            backgroundOpacityBackup = substrateProgress;
            textEditorView.setBackgroundColor(substrateColor);
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
            backgroundBitmapBackup = backgroundBitmapId;
            textEditorView.setBackgroundBitmapId(backgroundBitmapId);
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
            blurRadiusSaved = blurLevel;
            textEditorView.setBlurRadiusLevel(textEditorView.getBlurRadiusLevel());
        }
    }

    /**
     * The draw type is set before the shape is applied. Colors come from the preferences written
     * in checkSubstrateChanges; glow and fill colors are made opaque, and their alpha is reapplied
     * from progress.
     */
    protected void restoreDrawState() {
        substrateDrawType = currentDrawType;
        defaultShapeType = shapeIndexBackup;
        textEditorView.setDrawType(substrateDrawType);
        applyShapeType(defaultShapeType);
        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleGlowColor = toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
            bubbleBorderColor = AppContextProvider.getPreferences().getInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
            bubbleColor = toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_BUBBLE_COLOR"));
            textEditorView.setBubbleGlowColor(bubbleGlowColor);
            textEditorView.setBubbleBorderColor(bubbleBorderColor);
            textEditorView.setBubbleColor(bubbleColor);
            bubbleAlpha = toAlphaValue(bubbleProgress);
            textEditorView.setBubbleColorAlpha(bubbleAlpha);
            bubbleGlowAlpha = toAlphaValue(bubbleGlowProgress);
            textEditorView.setBubbleGlowAlpha(bubbleGlowAlpha);
            textEditorView.setBubbleBorderSize(bubbleBorderSizeProgress / 5.0f);
            textEditorView.setBubbleGlowSize(bubbleGlowSizeProgress / 100.0f);
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            substrateColor = toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
            textEditorView.setBackgroundColor(substrateColor);
            colorPanelController.getColorView().clearLastClicked();
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
            // A backup of -1 keeps whatever bitmap the view already shows.
            backgroundBitmapId = (backgroundBitmapBackup == -1) ? textEditorView.getBackgroundBitmapId() : backgroundBitmapBackup;
            textEditorView.setBackgroundBitmapId(backgroundBitmapId);
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
            blurLevel = blurRadiusSaved;
            textEditorView.setBlurRadiusLevel(blurLevel);
        }

        if (backgroundOpacityBackup != substrateProgress) {
            substrateProgress = backgroundOpacityBackup;
            substrateAlpha = toAlphaValue(substrateProgress);
            textEditorView.setOpacity(substrateAlpha);
        }

        // Blur is restored whatever the draw type.
        if (blurRadiusSaved != blurLevel) {
            blurLevel = blurRadiusSaved;
            textEditorView.setBlurRadiusLevel(blurLevel);
        }
    }

    /**
     * Reverts only the setting whose scroll bar is currently shown, using the backups. Without a
     * scroll bar it does nothing.
     */
    protected void applyPendingChanges() {
        if (scrollBarContainer == null) {
            return;
        }

        if (scrollBarContainer.getId() == R.id.menu_text_scale) {
            if (savedScalePercent != curveProgress) {
                curveProgress = savedScalePercent;
                textEditorView.setTextScaleProgress(curveProgress);
            }
        } else if (scrollBarContainer.getId() == R.id.menu_border_transparency) {
            borderTextureId = borderTextureBackup;
            borderGradientId = borderGradientBackup;

            if (borderAlphaBackup != borderAlphaLevel) {
                borderAlphaLevel = borderAlphaBackup;
                borderAlpha = toAlphaValue(borderAlphaLevel);
                textEditorView.setBorderAlpha(borderAlpha);
            }

            // A border texture takes priority over a border gradient. With neither, the border
            // color comes from preferences.
            if (borderTextureId != -1 || borderGradientId != -1) {
                if (borderTextureId != -1) {
                    textEditorView.setBorderTextureId(borderTextureId);
                } else {
                    textEditorView.setBorderGradientId(borderGradientId);
                }
            } else {
                borderColor = toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_BORDER_COLOR"));
                applyBorderColorPost();
                colorPanelController.getColorView().clearLastClicked();
            }

        } else if (scrollBarContainer.getId() == R.id.menu_border_size) {
            if (borderLevelSaved != borderSizeProgress) {
                borderSizeProgress = borderLevelSaved;
                borderSize = toBorderSize((float) borderSizeProgress);
                applyBorderSizePost();
                applyBorderColorPost();
            } else {
                // With an unchanged size and the border disabled, the border style is cleared.
                if (borderEnabled == false) {
                    clearBorderStyle();
                    resetSavedColors();
                }
            }
        } else if (scrollBarContainer.getId() == R.id.menu_fill_color ||
                scrollBarContainer.getId() == R.id.menu_fill_texture ||
                scrollBarContainer.getId() == R.id.menu_fill_gradient) {
            textureId = fillTextureId;
            gradientId = fillGradientBackup;
            // Per-character colors take priority and clear the texture and gradient. Otherwise the
            // order is texture, then gradient, then the plain color from preferences.
            if (charColors != null) {
                textEditorView.setCharColors(charColors);
                textEditorView.setTexture(-1);
                textEditorView.setGradientId(-1);
            } else if (textureId != -1) {
                textureAlpha = textureAlphaValue;
                textureAlphaPercent = textureAlpha;
                textEditorView.setTexture(this.textureId);
                textEditorView.setTextureAlpha(this.textureAlphaPercent);
            } else if (gradientId != -1) {
                gradientLevel = gradientAlphaBackup;
                gradientAlpha = gradientLevel;
                textEditorView.setGradientId(gradientId);
                textEditorView.setGradientAlpha(gradientAlpha);
            } else {
                fillColor = toOpaqueColor(AppContextProvider.getPreferences().getInt("TEXT_EDITOR_FILL_COLOR"));
                if (fillColorAlphaBackup != fillProgress) {
                    fillProgress = fillColorAlphaBackup;
                    fillAlpha = toAlphaValue(fillProgress);
                    textEditorView.setTextColor(combineArgb(fillAlpha, fillColor));
                    textEditorView.setColorAlpha(fillAlpha);
                } else {
                    textEditorView.setTextColor(combineArgb(fillAlpha, fillColor));
                }

                colorPanelController.getColorView().clearLastClicked();
            }
        } else if (scrollBarContainer.getId() == R.id.menu_substrate_alpha ||
                scrollBarContainer.getId() == R.id.menu_substrate_fill_blur) {
            restoreDrawState();
        } else if (scrollBarContainer.getId() == R.id.menu_glow_size) {
            textEditorView.setGlowSize(glowSize);
        }

        invalidateEditor();
    }

    /**
     * Back navigation walks the open UI states in priority order and undoes only the innermost
     * one. The keyboard and cross-button branches return early and skip the toolbar and layout
     * refresh at the end.
     */
    protected void handleBackPress2() {
        if (getSelectedCategory() == R.id.menu_category_keyboard) {
            textInputField.setText("");
            textEditorView.clearText();
            return;
        }

        if (isGlowEnabled) {
            toggleMenuVisibility(true);
        } else {
            if (mainPanel.getVisibility() == View.VISIBLE) {
                activeCategory = false;
                clearBorderStyle();
                resetSavedColors();

                if (colorPanelController.isVisible()) {
                    colorPanelController.setVisible(false);
                }
                showBottomBar(false, 0, 0, 0, false, false, true);
                showMainMenu();
            } else if (hasCrossButton) {
                resetLineSpacing();
                return;
            } else {
                if (fillLayout.getVisibility() == View.VISIBLE || fontPanelOpen) {
                    // State 5: bubble glow settings are open
                    if (currentMenuState == 5) {
                        if (colorPanelController.isVisible()) {
                            colorPanelController.setVisible(false);
                            updateMiniatureLayout();
                        }
                        textEditorView.setBubbleGlowSize(0.0F);
                        bubbleGlowLayout.setVisibility(View.GONE);
                        showBubbleOptions();
                        currentMenuState = 0;
                        return;
                    }

                    // Leaving the panel fully resets the substrate to no shape and the color draw
                    // type with color 0, which is fully transparent in ARGB.
                    currentMenuState = 0;
                    fontPanelOpen = false;
                    resetSavedColors();
                    textEditorView.setBackgroundColor(0);
                    textEditorView.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                    textEditorView.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                    mainPanel.setVisibility(View.GONE);
                    bubbleGlowLayout.setVisibility(View.GONE);
                    bottomToolsLayout.setVisibility(View.GONE);
                    restoreMainMenu();
                    applyTextFlags(true);
                } else if (bubbleGlowLayout.getVisibility() == View.VISIBLE || scrollBarContainer != null && scrollBarContainer.getId() == R.id.menu_glow_color) {
                    resetGlow(-1, -1);
                } else {
                    if (fontMenuLayout.getVisibility() == View.VISIBLE) {
                        hideTextEffects();
                    } else if (isTextPathMode()) {
                        resetTextPath();
                    } else {
                        if (listView.getVisibility() == View.VISIBLE) {
                            // Assumes the visible list holds a MiniatureAdapter; any other adapter
                            // here throws ClassCastException. Content type 21 is the same type
                            // createShapeAdapter builds.
                            MiniatureAdapter adapter = (MiniatureAdapter) listView.getAdapter();
                            if (adapter.getContentType() == 21) {
                                resetTextPath();
                            } else if (adapter.getContentType() == 19) {
                                toggleMenuVisibility(true);
                            } else {
                                textEditorView.setBackgroundColor(0);
                                textEditorView.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                                resetSubstrateMenu();
                                showBottomBar(false, 0, 0, 0, false, false, true);
                            }

                        } else {
                            showBottomBar(false, 0, 0, 0, false, false, true);
                        }

                    }
                }
            }
        }
        // Shared tail for every branch that did not return early.
        updateToolbar();
        updateEditorLayout();
        setTopBarVisible(true);
    }
}
