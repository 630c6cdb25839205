package com.ixlevia.photostudio.visual.activities;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.OnColorChangeListener;
import com.ixlevia.photostudio.listeners.OnCustomScrollBarListener;
import com.ixlevia.photostudio.listeners.OnFontSelectedListener;
import com.ixlevia.photostudio.listeners.OnGradientSelectedListener;
import com.ixlevia.photostudio.listeners.OnMenuItemClickListener;
import com.ixlevia.photostudio.listeners.OnPackInstalledListener;
import com.ixlevia.photostudio.listeners.OnPhraseSelectedListener;
import com.ixlevia.photostudio.listeners.OnTextureSelectedListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontStorage;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.StorageManager;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.OptionsAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, OnColorChangeListener, OnCustomScrollBarListener,
        OnGradientSelectedListener, OnTextureSelectedListener, OnFontSelectedListener, OnPhraseSelectedListener,
        OnPackInstalledListener, OnMenuItemClickListener, CategoryAdapter.Listener, CustomEditText.Listener,
        HelpView.Listener, ColorPickerLoupe.Listener, FileChooserDialog.Listener, ColorPaletteView2.Listener {
    protected static final DrawFigureBgHelper.DrawType DEFAULT_DRAW_TYPE = DrawFigureBgHelper.DrawType.COLOR;
    protected int[] screenSize;
    protected boolean isModeButtonSelected;
    protected boolean isExtraMenuShown;
    protected boolean isShapeMenuShown;
    protected boolean isTextChanged;
    protected boolean isBorderEdited;
    protected boolean isPhrasesShown;
    protected boolean isFontChanged;
    protected boolean isFillChanged;
    protected boolean isGlowChanged;
    protected boolean isBubbleChanged;
    protected boolean isShadowChanged;
    protected boolean isKeyboardMode;
    protected boolean isPathChanged;
    protected boolean isBackgroundChanged;
    protected boolean isAlignmentChanged;
    protected int lastPosition;
    protected int selectedPhraseId;
    protected GridView stylesGrid;
    protected View addFontView;
    protected AdapterView<ListAdapter> menuListView;
    protected EditText textEditField;
    protected LinearLayout categoriesLayout;
    protected View previewView;
    protected View modeButton;
    protected View bottomPanelView;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected View moreOptionsView;
    protected GridView extraGrid;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean isBubbleMode;
    protected boolean isPaletteOpened;
    protected boolean isSubMenuOpened;
    protected TextCookie currentTextCookie;
    protected TextEditorView textEditorView;
    protected ColorPickerPanel colorPanelController;
    protected LinearLayout colorOptionsLayout;
    protected ImageView fillImageView;
    protected ImageView selectedCategoryButton;
    protected LinearLayout borderLayout;
    protected LinearLayout effectLayout;
    protected LinearLayout bubbleOptionsLayout;
    protected LinearLayout glowLayout;
    protected LinearLayout lampLayout;
    protected LinearLayout bubblesLayout;
    protected GridView itemsGrid;
    protected FrameLayout itemsContainer;
    private boolean isExtendedMode;
    private boolean isExtendedLayoutApplied;
    protected MainMenuAdapter mainMenuAdapter;
    protected Drawable listSelector;
    protected int fillColor;
    protected int borderColor;
    protected int substrateColor;
    protected int bubbleColor;
    protected int effectValue;
    protected int savedPosition;
    protected int shadowAlpha;
    /**
     * For texture and gradient ids, -1 means none; with both fill ids at -1 the fill is a plain
     * colour.
     */
    protected int fillTextureId = -1;
    protected int fillGradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int substrateTextureId = -1;
    protected int fillAlpha = 255;
    protected int textureAlpha = 100;
    protected int borderAlpha = 255;
    protected int bubbleAlpha = 255;
    protected int substrateAlpha = 255;
    protected int fillProgress = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int scaleProgress = 50;
    protected int glowSize = -1;
    protected int glowAlpha = -1;
    /**
     * Last committed values; onBackAction compares against them to decide whether to mark the text
     * changed.
     */
    protected int savedFillTextureId = -1;
    protected int savedFillGradientId = -1;
    protected int savedBorderTextureId = -1;
    protected int savedBorderGradientId = -1;
    protected int savedSubstrateTextureId = -1;
    protected int savedEffectValue = -1;
    protected int substrateTransparency = 100;
    protected int savedBorderSize = 50;
    protected int savedScaleProgress = 50;
    protected int savedBorderTransparency = 100;
    protected int bubbleSize = 50;
    protected int bubbleTransparency = 100;
    protected int selectedMenuItemId = -1;
    protected int savedMenuItemId = -1;
    protected float defaultGlowSize = 0.15F;
    protected float scaleMultiplier = 100.0F;
    protected int currentCategory = 0;
    /**
     * 0 means no colour menu; showMainMenu resets it, and onBackAction branches on 1, 6, 7 and 8.
     */
    protected int activeColorMenu = 0;

    /**
     * True only when the scroll bar exists and carries one of the three text path menu ids.
     */
    protected boolean isTextPathScrollBarShown() {
        return scrollBarContainer != null && (scrollBarContainer.getId() == R.id.menu_path_text_size
                || scrollBarContainer.getId() == R.id.menu_text_path_v_position
                || scrollBarContainer.getId() == R.id.menu_text_path_h_offset);
    }

    // Closes the innermost open panel or menu.
    protected void onBackAction() {
        // Runs before any branch, so every exit path starts from refreshed controls.
        refreshControls();
        // The checks run from the outermost overlay inward: extra menu, shape menu, styles grid,
        // then the state in activeColorMenu. Each branch closes one layer and returns, so one back
        // press never closes two layers.
        if (!isExtraMenuShown) {
            if (isShapeMenuShown) {
                setShapeMenuVisible(false);
                return;
            }
            if (stylesGrid.getVisibility() != View.VISIBLE) {
                int menuId;
                int progress;
                boolean option;
                // With the pipette active this branch is skipped and control falls through to the
                // shared pipette cancel after the colour menu checks.
                if (activeColorMenu == 1) {
                    if (!colorPanelController.isPipetteActive()) {
                        isPaletteOpened = false;
                        resetColorState();
                        showMainMenu();
                        showMainControls(true);
                        updateBottomBar(false, 0, 0, 0, false, false, true);
                        // With no fill preview image nothing is committed or stored, but the
                        // palette is still closed.
                        if (fillImageView != null) {
                            // Plain colour fill: the saved texture and gradient ids are cleared
                            // and the view is told to use neither.
                            if (fillTextureId == -1 && fillGradientId == -1) {
                                savedFillTextureId = -1;
                                textEditorView.setTexture(fillTextureId);
                                savedFillGradientId = -1;
                                textEditorView.setGradientId(fillGradientId);
                                if (parseColor(AppContextProvider.getSettings().getString("TEXT_EDITOR_FILL_COLOR")) != fillColor
                                        || fillTextureId != -1) {
                                    markAsChanged();
                                }
                                // The colour is stored with its alpha folded in through
                                // combineArgb, so the stored value holds both.
                                AppContextProvider.getSettings().putString("TEXT_EDITOR_FILL_COLOR",
                                        String.valueOf(combineArgb(fillAlpha, fillColor)));
                            } else if (fillTextureId != -1) {
                                // A texture counts as a change only when it differs from the last
                                // committed one, which then becomes the new baseline.
                                if (savedFillTextureId != fillTextureId) {
                                    markAsChanged();
                                }
                                savedFillTextureId = fillTextureId;
                            } else {
                                if (savedFillGradientId != fillGradientId) {
                                    markAsChanged();
                                }
                                savedFillGradientId = fillGradientId;
                            }
                            // Both ids are always stored, so the unused one is persisted as -1.
                            AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_TEXTURE", fillTextureId);
                            AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_GRADIENT", fillGradientId);
                            return;
                        }
                        return;
                    }
                } else {
                    // activeColorMenu 8 skips straight to the multicolour exit below; 6 takes the
                    // border branch; every other value goes through the resetBar block.
                    if (activeColorMenu != 8) {
                        boolean barVisible;
                        int barStart;
                        int barMenuId;
                        int barValue;
                        boolean barOption;
                        if (activeColorMenu != 6) {
                            // Leaving this block with break, or by falling off its end, reaches
                            // the shared code that hides the bottom bar with the option flag set.
                            resetBar: {
                                if (!isBubbleMode) {
                                    if (effectLayout.getVisibility() == View.VISIBLE) {
                                        // The current effect value becomes the saved one before
                                        // the effect is restored and its menu closed.
                                        savedEffectValue = effectValue;
                                        restoreEffect(true);
                                        closeEffectMenu();
                                        showMainMenu();
                                        showMainControls(true);
                                        saveEffectState();
                                        return;
                                    }
                                    LinearLayout layoutToHide;
                                    // Glow menu: an active pipette is cancelled first, then an
                                    // open palette is closed, and only a third press leaves the
                                    // glow menu.
                                    if (activeColorMenu == 7) {
                                        if (colorPanelController.isPipetteActive()) {
                                            colorPanelController.cancelPipette();
                                            colorPanelController.hidePipette();
                                            menuId = R.id.menu_glow_color;
                                            progress = textEditorView.getGlowAlpha();
                                            option = true;
                                            updateBottomBar(true, 50, menuId, progress, option, false, false, true);
                                            return;
                                        }
                                        if (colorPanelController.isPaletteVisible()) {
                                            colorPanelController.setPaletteVisible(false);
                                            hidePaletteOverlay();
                                            glowLayout.setVisibility(View.VISIBLE);
                                            barVisible = true;
                                            barStart = 50;
                                            barMenuId = R.id.menu_glow_color;
                                            barValue = textEditorView.getGlowAlpha();
                                            boolean paletteOption = true;
                                            updateBottomBar(barVisible, barStart, barMenuId, barValue, paletteOption, false);
                                            return;
                                        }
                                        // The view's current glow size and alpha are kept in
                                        // fields on exit, so they survive the layout being hidden.
                                        activeColorMenu = 0;
                                        glowSize = textEditorView.getGlowSize();
                                        glowAlpha = textEditorView.getGlowAlpha();
                                        layoutToHide = glowLayout;
                                    } else {
                                        // A selected mode button is only deselected; the menu
                                        // under it stays open.
                                        if (isModeButtonSelected) {
                                            deselectModeButton();
                                            updateBottomBar(false, 0, 0, 0, false, false, true);
                                            invalidateBottomBar();
                                            return;
                                        }
                                        if (lampLayout.getVisibility() != View.VISIBLE) {
                                            // Leaving the path scroll bar reselects the main menu
                                            // item that opened it, then falls into the shared bar
                                            // reset.
                                            if (isTextPathScrollBarShown()) {
                                                setTextPathMenuVisible(false);
                                                selectMenuItem(selectedMenuItemId);
                                                break resetBar;
                                            }
                                            if (menuListView.getVisibility() == View.VISIBLE
                                                    && menuListView.getAdapter() instanceof OptionsAdapter) {
                                                OptionsAdapter adapter = (OptionsAdapter) menuListView.getAdapter();
                                                // Options type 21 records the selected item in
                                                // savedMenuItemId before the preset menu replaces
                                                // the content menu.
                                                if (adapter.getOptionsType() == 21) {
                                                    savedMenuItemId = selectedMenuItemId;
                                                    setPresetMenuVisible(true);
                                                    closeContentMenu();
                                                    showMainMenu();
                                                    return;
                                                }
                                                // Options type 19 belongs to the extra menu, so
                                                // closing that menu is all that is needed.
                                                if (adapter.getOptionsType() == 19) {
                                                    setExtraMenuVisible(false);
                                                    return;
                                                }
                                                hideOptions();
                                                restoreMenu();
                                                return;
                                            }
                                            // A scroll bar still showing is hidden first; the
                                            // activity only exits when nothing else is open.
                                            if (scrollBarContainer != null) {
                                                barVisible = false;
                                                barStart = 0;
                                                barMenuId = 0;
                                                barValue = 0;
                                                barOption = false;
                                                updateBottomBar(barVisible, barStart, barMenuId, barValue, barOption, false);
                                                return;
                                            }
                                            onExit();
                                            return;
                                        }
                                        textEditorView.setLampVisibility(false);
                                        layoutToHide = lampLayout;
                                    }
                                    layoutToHide.setVisibility(View.GONE);
                                    showMainControls(true);
                                    updateBottomBar(false, 0, 0, 0, false, false, true);
                                    invalidateBottomBar();
                                    return;
                                }
                                // Bubble mode order: pipette, then the bubble glow layout, then
                                // the options layout and its palette, and finally bubble mode
                                // itself.
                                if (colorPanelController.isPipetteActive()) {
                                    colorPanelController.cancelPipette();
                                    colorPanelController.hidePipette();
                                    restoreBubbleMenu();
                                    return;
                                }
                                if (glowLayout.getVisibility() == View.VISIBLE) {
                                    if (colorPanelController.isPaletteVisible()) {
                                        hidePaletteOverlay();
                                        colorPanelController.setPaletteVisible(false);
                                        barVisible = true;
                                        barStart = 50;
                                        barMenuId = R.id.menu_glow_size;
                                        // The bubble glow size is a fraction shown as a percent;
                                        // 0.15 becomes 15.
                                        barValue = Math.round(textEditorView.getBubbleGlowSize() * 100.0F);
                                        boolean paletteOption = true;
                                        updateBottomBar(barVisible, barStart, barMenuId, barValue, paletteOption, false);
                                        return;
                                    }
                                    glowLayout.setVisibility(View.GONE);
                                    closeBubbleGlow();
                                    return;
                                }
                                // With the options layout hidden, this press leaves bubble mode
                                // entirely and clears the colour menu state.
                                if (bubbleOptionsLayout.getVisibility() != View.VISIBLE) {
                                    isPaletteOpened = false;
                                    isBubbleMode = false;
                                    activeColorMenu = 0;
                                    if (colorPanelController.isPaletteVisible()) {
                                        hidePaletteOverlay();
                                        colorPanelController.setPaletteVisible(false);
                                        updateBottomBar(false, 0, 0, 0, true, false);
                                    }
                                    if (bubblesLayout.getVisibility() == View.VISIBLE) {
                                        closeBubblesMenu();
                                        textEditorView.refresh();
                                    }
                                    restoreMenu();
                                    return;
                                }
                                // Options open without a palette: only the options close, and
                                // bubble mode ends with them.
                                if (!colorPanelController.isPaletteVisible()) {
                                    bubbleOptionsLayout.setVisibility(View.GONE);
                                    restoreMenu();
                                    isBubbleMode = false;
                                    activeColorMenu = 0;
                                    return;
                                }
                                // Palette over the options: only the palette closes; the options
                                // stay and the shared code hides the bar.
                                hidePaletteOverlay();
                                colorPanelController.setPaletteVisible(false);
                            }
                            barVisible = false;
                            barStart = 0;
                            barMenuId = 0;
                            barValue = 0;
                        } else {
                            // Border menu: an active pipette is cancelled and the border size bar
                            // comes back without the option flag.
                            if (colorPanelController.isPipetteActive()) {
                                colorPanelController.cancelPipette();
                                colorPanelController.hidePipette();
                                menuId = R.id.menu_border_size;
                                progress = borderSize;
                                option = false;
                                updateBottomBar(true, 50, menuId, progress, option, false, false, true);
                                return;
                            }
                            // Closing the border palette commits the colour and stores it as an
                            // ARGB string, as the fill colour is stored.
                            if (colorPanelController.isPaletteVisible()) {
                                hidePaletteOverlay();
                                textEditorView.refresh();
                                colorPanelController.setPaletteVisible(false);
                                updateBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
                                resetColorState();
                                applyBorderColor();
                                AppContextProvider.getSettings().putString("TEXT_EDITOR_BORDER_COLOR",
                                        String.valueOf(combineArgb(borderAlpha, borderColor)));
                                return;
                            }
                            // With the colour options hidden, this press leaves the border menu
                            // and commits its state.
                            if (colorOptionsLayout.getVisibility() != View.VISIBLE) {
                                // The current border ids and size become the baseline for the next
                                // edit.
                                savedBorderTextureId = borderTextureId;
                                savedBorderGradientId = borderGradientId;
                                savedBorderSize = borderSize;
                                borderLayout.setVisibility(View.GONE);
                                closeBorderMenu();
                                restoreMainControls();
                                showMainMenu();
                                showMainControls(true);
                                updateBottomBar(false, 0, 0, 0, false, false, true);
                                // Unlike the fill, leaving the border menu always marks the
                                // document changed, without comparing values.
                                isBorderEdited = true;
                                markAsChanged();
                                // On API 19 and 21 a non-zero border removes the text path item
                                // from the main menu; both paths return.
                                if (textEditorView.getBorderSize() > 0.0F
                                        && (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21)) {
                                    mainMenuAdapter.removeItem(R.id.text_editor_path);
                                    return;
                                }
                                return;
                            }
                            // Colour options open: the palette closes and the border size bar
                            // returns with the option flag set.
                            isPaletteOpened = false;
                            resetColorState();
                            hidePaletteOverlay();
                            textEditorView.refresh();
                            applyBorderColor();
                            barVisible = true;
                            barStart = 50;
                            barMenuId = R.id.menu_border_size;
                            barValue = borderSize;
                        }
                        barOption = true;
                        updateBottomBar(barVisible, barStart, barMenuId, barValue, barOption, false);
                        return;
                    }
                    // Leaving the multicolour mode takes the fill texture and gradient ids from
                    // the view, so the fields match what it shows.
                    if (!colorPanelController.isPipetteActive()) {
                        activeColorMenu = 0;
                        textEditorView.setMultiColorMode(false);
                        fillTextureId = textEditorView.getTextureId();
                        fillGradientId = textEditorView.getGradientId();
                        resetColorState();
                        showMainMenu();
                        showMainControls(true);
                        markAsChanged();
                        updateBottomBar(false, 0, 0, 0, false, false, true);
                        return;
                    }
                }
                // Reached when activeColorMenu is 1 or 8 and the pipette is active; the fill
                // colour bar returns in place of the pipette.
                colorPanelController.cancelPipette();
                colorPanelController.hidePipette();
                menuId = R.id.menu_fill_color;
                progress = fillProgress;
                option = false;
                updateBottomBar(true, 50, menuId, progress, option, false, false, true);
                return;
            }
            hideStylesGrid();
            hidePaletteOverlay();
            showMainControls(true);
            textEditorView.refresh();
            // A selected gradient is kept: fill and border both switch to the view's gradients and
            // drop their textures. Any other styles grid closes by reapplying currentTextCookie
            // without the preview.
            if (stylesGrid.getAdapter() instanceof GradientAdapter
                    && ((GradientAdapter) stylesGrid.getAdapter()).getSelectedId() != -1) {
                // The chained assignment sets the current and saved ids in one step, so the next
                // back press sees no pending change.
                fillGradientId = savedFillGradientId = textEditorView.getGradientId();
                savedFillTextureId = -1;
                fillTextureId = -1;
                borderGradientId = savedBorderGradientId = textEditorView.getBorderGradientId();
                savedBorderTextureId = -1;
                borderTextureId = -1;
                // Only the fill ids are persisted here; the border ids stay in fields.
                AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_TEXTURE", fillTextureId);
                AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_GRADIENT", fillGradientId);
            } else {
                applyTextCookie(currentTextCookie, false);
            }
            updateBottomBar(false, 0, 0, 0, false, false, true);
            invalidateBottomBar();
            return;
        }
        // With the extra menu shown, back only closes that menu.
        setExtraMenuVisible(false);
    }

    protected void deselectModeButton() {
        modeButton.setSelected(false);
        isModeButtonSelected = false;
    }

    /**
     * Returns -1 when no category is selected; the show methods compare this against category ids
     * to skip reopening the open one.
     */
    protected int getSelectedCategoryId() {
        if (selectedCategoryButton != null) {
            return selectedCategoryButton.getId();
        }
        return -1;
    }

    /**
     * Rebuilds the bottom bar from scratch, so buttons from an earlier layout never remain.
     */
    protected void setupKeyboardBar() {
        bottomBar.removeAllViews();
        bottomBar.addBackButton();
        textEditField = bottomBar.addEditText(textEditorView.getText(), textEditorView.getTextWatcher());
        // The category buttons go in the bar only on small screens; the phrases button only when
        // phrases exist.
        if (AppContextProvider.isSmallScreen()) {
            bottomBar.addButton(R.id.menu_category_keyboard, R.drawable.ic_keyboard_grey);
            if (!TextCookieManager.getInstance().isEmpty()) {
                bottomBar.addButton(R.id.menu_category_phrases, R.drawable.ic_suites_normal);
            }
            bottomBar.addButton(R.id.menu_category_fonts, R.drawable.text_style_normal);
            bottomBar.addButton(R.id.menu_category_more, R.drawable.more_operations_grey);
        }
        bottomBar.addApplyButton();
        // onEditTextFocused runs every time the field gains focus, not just the first time.
        textEditField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TextEditorActivity.this.onEditTextFocused();
                }
            }
        });
        // The focus request is posted so it runs after the rebuilt bar has been handled by the
        // view system.
        textEditField.post(new Runnable() {
            @Override
            public void run() {
                TextEditorActivity.this.textEditField.requestFocus();
            }
        });
    }

    // Removes the phrases button when there are no phrases; returns whether phrases are available.
    protected boolean checkPhrasesAvailable() {
        if (TextCookieManager.getInstance().isEmpty()) {
            // Landscape layouts keep their buttons; only portrait removes one.
            if (!AppContextProvider.isLandscape()) {
                try {
                    // The child at index 1 is removed only while more than three children remain,
                    // and the weight sum then drops to 4. Any exception is ignored and false is
                    // still returned.
                    if (categoriesLayout.getChildCount() > 3) {
                        categoriesLayout.removeViewAt(1);
                        categoriesLayout.setWeightSum(4.0F);
                    }
                } catch (Exception ignored) {}
            }
            return false;
        }
        return true;
    }

    public void showKeyboardCategory() {
        if (getSelectedCategoryId() == R.id.menu_category_keyboard) {
            return;
        }
        if (isModeButtonSelected) {
            deselectModeButton();
        }
        // Submenus close before keyboard mode starts, so no colour or options panel stays open
        // behind the keyboard bar.
        closeSubMenus();
        isKeyboardMode = true;
        showMainControls(false);
        colorOptionsLayout.setVisibility(View.GONE);
        setupKeyboardBar();
        selectCategoryButton(R.id.menu_category_keyboard);
        hideItemsGrid();
        currentCategory = 1;
        if (extraGrid.getVisibility() == View.VISIBLE) {
            extraGrid.setVisibility(View.GONE);
        }
        isPaletteOpened = false;
        // Posted so the category menu hides only after this round of layout changes.
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                TextEditorActivity.this.setCategoryMenuVisible(false);
            }
        });
    }

    protected void showPhrasesCategory() {
        if (getSelectedCategoryId() == R.id.menu_category_phrases) {
            return;
        }
        if (isModeButtonSelected) {
            deselectModeButton();
        }
        refreshControls();
        closeSubMenus();
        showMainControls(false);
        // The current scale becomes the baseline in savedScaleProgress when the category opens.
        scaleProgress = textEditorView.getScaleFactorInPercent();
        savedScaleProgress = scaleProgress;
        showScrollBar(50, R.id.menu_text_scale, scaleProgress, false, false, false);
        if (listSelector != null) {
            itemsGrid.setSelector(listSelector);
        }
        addFontView.setVisibility(View.GONE);
        // The flag is set before the cookies are requested, so getTextCookies always receives
        // false here.
        isPhrasesShown = true;
        Vector<TextCookie> cookies = TextCookieManager.getInstance().getTextCookies(!isPhrasesShown);
        CategoryAdapter categoryAdapter;
        categoryAdapter = new CategoryAdapter(this, cookies, isPhrasesShown, selectedPhraseId,
                AppContextProvider.isLandscape() ? screenSize[0] / 2 : screenSize[0]);
        setItemsAdapter(categoryAdapter);
        showItemsContainer();
        selectCategoryButton(R.id.menu_category_phrases);
        currentCategory = 2;
        setCategoryMenuVisible(true);
    }

    protected void showFontsCategory() {
        if (getSelectedCategoryId() == R.id.menu_category_fonts) {
            return;
        }
        if (isModeButtonSelected) {
            deselectModeButton();
        }
        closeSubMenus();
        showMainControls(false);
        refreshControls();
        scaleProgress = textEditorView.getScaleFactorInPercent();
        savedScaleProgress = scaleProgress;
        FontAdapter fontAdapter;
        fontAdapter = new FontAdapter(this, textEditorView.getTextComponent().getText(),
                FontStorage.getInstance().getFonts(), textEditorView.getFontId(), true);
        fontAdapter.load();
        setItemsAdapter(fontAdapter);
        showItemsContainer();
        itemsGrid.setSelector(android.R.color.transparent);
        itemsGrid.setSelected(true);
        itemsGrid.setSelection(fontAdapter.getSelectedPosition());
        CustomFont font = FontStorage.getInstance().getFont(fontAdapter.getSelectedFontId());
        // A font id missing from storage falls back to font 10. That font must exist, since its id
        // is read on the next line.
        if (font == null) {
            font = FontStorage.getInstance().getFont(10);
            fontAdapter.setSelectedFontId(font.getId());
            textEditorView.setFont(font.getTypeface());
            textEditorView.setFontId(font.getId());
        }
        boolean isFavorite = font.isFavorite();
        showScrollBar(50, R.id.menu_text_scale, scaleProgress, true, isFavorite, true);
        // A font pack is selected only for pack ids above zero.
        if (font.getPackId() > 0) {
            selectFontPack(font.getPackId());
        }
        selectCategoryButton(R.id.menu_category_fonts);
        currentCategory = 3;
        addFontView.setVisibility(View.VISIBLE);
        setCategoryMenuVisible(true);
    }

    protected void openFontFileChooser() {
        // Browsing starts at the first storage's path, so the storage list must not be empty. Only
        // .ttf and .otf files are offered.
        new FileChooserDialog(this, this, ((StorageManager.Storage) StorageManager.getStorages().get(0)).path,
                new String[]{".ttf", ".otf"}, getString(R.string.add_font));
    }

    protected void showMoreCategory() {
        if (getSelectedCategoryId() == R.id.menu_category_more) {
            return;
        }
        invalidateBottomBar();
        // Leaving keyboard mode stops editing and hides the cursor, so the text view does not stay
        // in edit state under the more menu.
        if (isKeyboardMode) {
            isKeyboardMode = false;
            textEditorView.stopEditing();
            textEditorView.hideCursor();
        }
        hideItemsContainer();
        showMainControls(true);
        itemsContainer.setVisibility(View.INVISIBLE);
        moreOptionsView.setVisibility(View.VISIBLE);
        updateBottomBar(false, 0, 0, 0, false, false, true);
        selectCategoryButton(R.id.menu_category_more);
        currentCategory = 4;
        setCategoryMenuVisible(true);
        updateMoreMenu();
        // Applied only once, the first time this category opens in extended mode.
        if (isExtendedMode && !isExtendedLayoutApplied) {
            isExtendedLayoutApplied = true;
            textEditorView.prepareLayout();
            textEditorView.invalidate();
        }
        refreshControls();
    }

    protected void showItemsContainer() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemsContainer.getLayoutParams();
        // The items container takes a third of the screen height; a height of 1920 gives 640.
        layoutParams.height = screenSize[1] / 3;
        itemsContainer.setLayoutParams(layoutParams);
        itemsContainer.setVisibility(View.VISIBLE);
    }

    protected void hideItemsContainer() {
        // The scroll listener is removed and the height set to 0, so the hidden container takes no
        // space and gets no scroll callbacks.
        itemsGrid.setOnScrollListener(null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemsContainer.getLayoutParams();
        layoutParams.height = 0;
        itemsContainer.setLayoutParams(layoutParams);
        itemsContainer.setVisibility(View.INVISIBLE);
        if (listSelector != null) {
            itemsGrid.setSelector(listSelector);
        }
        // Clears the phrases flag, so a later showPhrasesCategory sets it again.
        isPhrasesShown = false;
        addFontView.setVisibility(View.GONE);
    }

    protected void hideItemsGrid() {
        itemsGrid.setVisibility(View.GONE);
    }

    // The line spacing item is offered only for multiline text.
    @Override
    public void onTextMultilineChanged(boolean isMultiline) {
        // After removal the adapter is set again so the list drops the item. Nothing here adds it
        // back when the text becomes multiline.
        if (!isMultiline) {
            mainMenuAdapter.removeItem(R.id.text_editor_line_spacing);
            menuListView.setAdapter(mainMenuAdapter);
            return;
        }
        if (mainMenuAdapter.getItemPosition(R.id.text_editor_line_spacing) != -1) {
            mainMenuAdapter.notifyDataSetChanged();
        }
    }

    protected void showBorderColorMenu() {
        selectColorCategory(R.id.menu_category_color);
        updateBorderControls();
        showBorderColor();
        updateBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false, false, true);
    }

    protected void showBorderGradientMenu() {
        selectColorCategory(R.id.menu_category_gradient);
        colorPanelController.setPaletteVisible(false);
        selectBorderGradient(borderGradientId);
        updateBorderControls();
        updateBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false);
    }

    protected void showFontAlignmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.font_alignment));
        // The list index is passed straight on as the alignment, so the array order must match the
        // alignment values setFontAlignment expects.
        builder.setItems(getResources().getStringArray(R.array.font_alignment),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextEditorActivity.this.textEditorView.setFontAlignment(which);
                TextEditorActivity.this.invalidateBottomBar();
                TextEditorActivity.this.refreshControls();
            }
        });
        builder.show();
    }

    public void showFillColor() {
        // A texture or gradient fill opens the palette at 0 with no focused swatch, so no colour
        // appears selected.
        if (fillGradientId == -1 && fillTextureId == -1) {
            showColorPalette(fillColor, fillColorListener);
            return;
        }
        showColorPalette(0, fillColorListener);
        colorPanelController.getColorPalette().setFocusedElement(-1);
    }

    public void showBorderColor() {
        // Same rule as the fill: texture or gradient border means no focused swatch.
        if (borderGradientId == -1 && borderTextureId == -1) {
            showColorPalette(borderColor, borderColorListener);
            return;
        }
        showColorPalette(0, borderColorListener);
        colorPanelController.getColorPalette().setFocusedElement(-1);
    }

    protected void showSubstrateColor() {
        // Any draw type other than COLOR opens the palette with no focused swatch.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            showColorPalette(substrateColor, substrateColorListener);
            return;
        }
        showColorPalette(0, substrateColorListener);
        colorPanelController.getColorPalette().setFocusedElement(-1);
    }

    public void showMainMenu() {
        // Entering the main menu always clears the colour menu state and hides the palette.
        isSubMenuOpened = false;
        activeColorMenu = 0;
        colorPanelController.setPaletteVisible(false);
        // The adapter is built once; isExtendedMode is read only at that point, so later changes
        // to it do not rebuild the menu.
        if (mainMenuAdapter == null) {
            mainMenuAdapter = new MainMenuAdapter(this,
                    LibMainMenuContent.getMenuItems(LibMainMenuContent.ActivityType.TEXT, isExtendedMode ? 1 : 0));
        }
        // Any previously selected item is deselected, so the main menu always opens with nothing
        // selected.
        if (selectedMenuItemId != -1) {
            deselectMenuItem();
        }
        menuListView.setVisibility(View.VISIBLE);
        menuListView.setAdapter(mainMenuAdapter);
        menuListView.setOnItemClickListener(this);
        restoreListScroll();
        invalidateBottomBar();
    }
}
