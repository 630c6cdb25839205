package com.ixlevia.photostudio.visual.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ixlevia.library.resources.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.listeners.AddonInstallListener;
import com.ixlevia.photostudio.listeners.ColorListener;
import com.ixlevia.photostudio.listeners.ComponentListener;
import com.ixlevia.photostudio.listeners.DialogListener;
import com.ixlevia.photostudio.listeners.HistoryListener;
import com.ixlevia.photostudio.listeners.ItemClickListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.SelectionListener;
import com.ixlevia.photostudio.listeners.TextListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TouchListener;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.TextEditorView;

/**
 * Text editing screen.
 */
public class TextEditorActivity extends BaseActivity implements
        View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, AddonInstallListener,
        ProgressListener, ItemClickListener, DialogListener, SelectionListener, TextListener, ComponentListener,
        HistoryListener, CategoryAdapter.OnCategoryClickListener,
        CustomEditText.BackPressListener, HelpView.OnHelpListener, ColorPickerLoupe.LoupeListener,
        FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int bubbleColor;
    protected int borderColor;
    protected boolean fontsMode;
    protected boolean hasMask;
    protected boolean hasCrossButton;
    protected boolean isAddonOpened;
    protected boolean isHelpShown;
    protected boolean activeCategory;
    protected boolean textComponentSelected;
    protected boolean isBubbleEnabled;
    protected boolean fontPanelOpen;
    protected boolean borderEnabled;
    protected int blurRadiusSaved;
    protected int columnCount;
    protected int fontCategoryId;
    protected int glowColor;
    protected View bottomBarLayout;
    protected AdapterView<ListAdapter> listView;
    protected EditText textInputField;
    protected LinearLayout bottomLayout;
    protected View bottomMenuView;
    protected View glowSizeButton;
    protected View glowColorButton;
    protected View verticalTextButton;
    protected View simpleSubstrateButton;
    protected View svgSubstrateButton;
    protected ColorPickerLayout colorPickerLayout;
    protected GridView colorGrid;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean isAlignmentChanged;
    protected boolean isBubbleSelected;
    protected TextEditorView textEditorView;
    protected ColorPickerPanel colorPanelController;
    protected LinearLayout bubbleGlowPanel;
    protected GridView fontGrid;
    private boolean isMaskMode;
    protected int fillColor;
    protected int fontIndex;
    protected int categoryCount;
    protected int substrateId;
    protected int bubbleId;
    protected int currentCategory;
    /**
     * -1 means no texture, gradient or border gradient is set. Several branches show or hide
     * sliders on that value.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderGradientId = -1;
    protected int textureAlpha = 100;
    protected int gradientAlpha = 100;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleAlpha = 255;
    protected int fillProgress = 100;
    protected int textureProgress = 100;
    protected int gradientLevel = 100;
    protected int borderAlphaLevel = 100;
    protected int borderSize = 50;
    protected int substrateProgress = 50;
    protected int bubbleProgress = 100;
    protected int borderAlphaBackup = 100;
    protected int blurRadiusLevel = 100;
    protected int borderSizeProgress = 50;
    protected int lastTemplatePosition = -1;
    protected int textPathVerticalPosition = 50;
    protected int textPathHorizontalOffset = 0;
    protected int textPathTextSize = 100;
    protected int downloadId = -1;
    // Category to open from the keyboard panel
    protected int nextCategory = 0;
    /**
     * Values used in this class are 1, 4, 5, 6 and 8. In state 6 the texture, colour and gradient
     * categories only call their restore method. In states 4 and 5 the border-size and glow
     * controls act on the bubble instead of the text.
     */
    protected int currentMenuState = 0;

    /**
     * The colour is kept in glowColor as well as sent to the view, because reopening the palette
     * preselects glowColor.
     */
    protected ColorListener glowColorListener = new ColorListener() {
        @Override
        public void onColorChanged(int color) {
            glowColor = color;
            textEditorView.setGlowColor(color);
        }
    };
    /**
     * fillColor is kept in sync because multi-colour mode reapplies it to the view and palette on
     * entry.
     */
    protected ColorListener charColorListener = new ColorListener() {
        @Override
        public void onColorChanged(int color) {
            fillColor = color;
            textEditorView.setCharColor(color);
        }
    };

    protected TouchListener touchListener = new TouchListener();

    @Override
    public void onClick(View view) {
        // Each branch returns or ends the chain, so only the first matching id is handled.
        final int vid = view.getId();
        if (vid == R.id.bottom_bar_color_picker) {
            showColorPicker();
            return;
        }
        // The cross and apply buttons are tested here while the colour picker is active, before
        // their general branches further down. Moving those later branches above these would make
        // cancel and apply bypass the picker.
        if (vid == R.id.bottom_bar_cross_button && colorPickerLayout.isActive()) {
            showEditMenu(false);
            return;
        }
        // The picked colour is applied before the edit menu is restored, so the menu opens with
        // the new colour already in place.
        if (vid == R.id.bottom_bar_apply_button && colorPickerLayout.isActive()) {
            applyPickedColor(colorPickerLayout.getColor());
            showEditMenu(true);
            return;
        }
        // These editor items are forwarded to onItemClick with position -1 and the view id as the
        // item id. Outside the full version the click is swallowed.
        if (vid == R.id.text_editor_styles || vid == R.id.text_editor_aligment ||
                vid == R.id.text_editor_border || vid == R.id.text_editor_color ||
                vid == R.id.text_editor_background || vid == R.id.text_editor_shadow ||
                vid == R.id.text_editor_line_spacing || vid == R.id.text_editor_glow ||
                vid == R.id.text_editor_path) {
            if (AppContextProvider.isFullVersion()) {
                onItemClick(listView, view, -1, view.getId());
            }
            return;
        }
        
        if (vid == R.id.menu_category_keyboard) {
            showKeyboard();
            return;
        }
        // nextCategory is stored before the check. If the keyboard panel is current, only the
        // keyboard is hidden and the category opens later from that stored value. Otherwise it
        // opens right away.
        if (vid == R.id.menu_category_phrases) {
            nextCategory = 2;
            if (resolveCategory() != R.id.menu_category_keyboard) {
                openPhrasesCategory();
                return;
            }
            hideKeyboard();
            return;
        }
        if (vid == R.id.menu_category_fonts) {
            nextCategory = 3;
            if (resolveCategory() != R.id.menu_category_keyboard) {
                openFontsCategory();
                return;
            }
            hideKeyboard();
            return;
        }
        if (vid == R.id.menu_category_more) {
            nextCategory = 4;
            if (resolveCategory() != R.id.menu_category_keyboard) {
                openMoreCategory();
                return;
            }
            hideKeyboard();
            return;
        }

        if (vid == R.id.mb_shuffle) {
            // The touch listener is attached on the first click, so it only handles later touches
            // on the shuffle button.
            view.setOnTouchListener(touchListener);
            applyTemplate();
            return;
        }

        if (vid == R.id.bottom_bar_cross_button) {
            onCancelClicked();
            return;
        }
            
        if (vid == R.id.menu_border_color) {
            showBorderColorPicker();
            return;
        }

        if (vid == R.id.bottom_bar_apply_button) {
            confirmColorPicker();
            return;
        }

        if (vid == R.id.menu_border_size) {
            boolean isVisible;
            int maxRange;
            int bottomMenuId = R.id.menu_border_size;
            int progress;
            boolean useTransparentMask;

            // In state 4 the slider starts from the bubble's border size, converted to progress.
            // Otherwise borderSize is copied into borderSizeProgress first. Both ranges are 50.
            if (currentMenuState == 4) {
                isVisible = true;
                maxRange = 50;
                progress = borderSizeToProgress(textEditorView.getBubbleBorderSize());
            } else {
                borderSizeProgress = borderSize;
                isVisible = true;
                maxRange = 50;
                progress = borderSize;
            }
            useTransparentMask = false;
            showBottomBar(isVisible, maxRange, bottomMenuId, progress, true, useTransparentMask);
            return;
        }
        
        if (vid == R.id.menu_category_texture) {
            if (currentMenuState == 6) {
                restoreTextureMode();
                return;
            }
            currentMenuState = 1;
            // Leaving multi-colour mode copies the texture and gradient ids back from the view, so
            // the fields below match what is drawn. The colour, gradient and browse branches
            // repeat this step.
            if (textEditorView.isMultiColorMode()) {
                textEditorView.setMultiColorMode(false);
                textureId = textEditorView.getTextureId();
                gradientId = textEditorView.getGradientId();
            }
            colorPanelController.setVisible(false);
            selectCategoryIcon(view.getId());
            applyTexture(textureId);
            // A texture that is not a user texture, not available and not a background texture is
            // looked up by pack. Its pack id is selected only when it is positive and the registry
            // reports the pack as available.
            if (!TextureManager.isUserTextureId(textureId) &&
                    !TextureManager.isTextureAvailable(textureId) &&
                    !TextureManager.isBackgroundTexture(textureId)) {
                int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                if (packId > 0 && AppContextProvider.getPackRegistry().isPackAvailable(packId)) {
                    setPackId(packId);
                }
            }

            refreshBottomBar();
            if (textureId != -1) {
                textEditorView.setTexture(textureId);
                textEditorView.setTextureAlpha(textureAlpha);
            }
            // -1 means no texture, so the slider is hidden until one is chosen.
            boolean isVisible = (textureId != -1);
            int bottomMenuId = R.id.menu_fill_texture;
            int progress = textureProgress;
            boolean useRange = false;
            boolean useTransparentMask = true;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }
            
        if (vid == R.id.menu_category_color) {
            if (currentMenuState == 6) {
                restoreColorMode();
                return;
            }
            currentMenuState = 1;
            if (textEditorView.isMultiColorMode()) {
                textEditorView.setMultiColorMode(false);
                textureId = textEditorView.getTextureId();
                gradientId = textEditorView.getGradientId();
            }
            selectCategoryIcon(view.getId());
            colorGrid.setVisibility(View.GONE);
            showColorMenu();
            // The fill-opacity slider shows only when neither a texture nor a gradient is set.
            boolean isTextProgress = textureId == -1 && gradientId == -1;
            int bottomMenuId = R.id.menu_fill_color;
            boolean setProgress = false;
            boolean animate = true;
            showBottomBar(isTextProgress, 50, bottomMenuId, fillProgress,
                    setProgress, false, false, animate);
            return;
        }

        // Unlike the other fill categories, multi-colour has no state-6 restore path. It always
        // enters state 8 and reapplies fillColor to the selected characters.
        if (vid == R.id.menu_category_multi_color) {
            currentMenuState = 8;
            selectCategoryIcon(R.id.menu_category_multi_color);
            colorGrid.setVisibility(View.GONE);
            textEditorView.setMultiColorMode(true);
            textEditorView.setCharColor(fillColor);
            setupColorPanel(fillColor, charColorListener);
            boolean isVisible = textureId == -1 && gradientId == -1;
            int bottomMenuId = R.id.menu_fill_color;
            int progress = fillProgress;
            boolean useRange = false;
            boolean useTransparentMask = false;
            boolean setProgress = false;
            boolean animate = true;
            showBottomBar(isVisible, 50, bottomMenuId, progress,
                    useRange, useTransparentMask, setProgress, animate);
            setupMultiColorHelp();
            return;
        }
            
        if (vid == R.id.menu_category_gradient) {
            if (currentMenuState == 6) {
                restoreGradientMode();
                return;
            }
            currentMenuState = 1;
            if (textEditorView.isMultiColorMode()) {
                textEditorView.setMultiColorMode(false);
                textureId = textEditorView.getTextureId();
                gradientId = textEditorView.getGradientId();
            }
            colorPanelController.setVisible(false);
            selectCategoryIcon(view.getId());
            applyGradient(gradientId);
            refreshBottomBar();
            if (gradientId != -1) {
                textEditorView.setGradientId(gradientId);
                textEditorView.setGradientAlpha(gradientAlpha);
            }
            boolean isVisible = gradientId != -1;
            int bottomMenuId = R.id.menu_fill_gradient;
            int progress = gradientLevel;
            boolean useRange = false;
            boolean useTransparentMask = true;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }
            
        if (vid == R.id.menu_category_browse) {
            currentMenuState = 1;
            if (textEditorView.isMultiColorMode()) {
                textEditorView.setMultiColorMode(false);
                textureId = textEditorView.getTextureId();
                gradientId = textEditorView.getGradientId();
            }
            colorPanelController.setVisible(false);
            selectCategoryIcon(view.getId());
            loadItem(textureId);
            boolean isVisible;
            // This is the same availability test as the texture branch. Here it picks which
            // bottom-bar variant to show, and the pack lookup runs only in the else branch.
            if (!TextureManager.isUserTextureId(textureId) &&
                    !TextureManager.isTextureAvailable(textureId) &&
                    !TextureManager.isBackgroundTexture(textureId)) {
                isVisible = textureId != -1;
                showBottomBar(isVisible, 50, R.id.menu_fill_texture, textureProgress,
                        false, true, false, false, true);
            } else {
                int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                if (packId > 0 && AppContextProvider.getPackRegistry().isPackAvailable(packId)) {
                    setPackId(packId);
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureProgress,
                            false, true);
                } else {
                    isVisible = textureId != -1;
                    showBottomBar(isVisible, 50, R.id.menu_fill_texture, textureProgress,
                            false, true, false, false, true);
                }
            }
            refreshBottomBar();
            if (textureId != -1) {
                textEditorView.setTexture(textureId);
                textEditorView.setTextureAlpha(textureAlpha);
            }
            return;
        }
        
        if (vid == R.id.substrate_fill_color) {
            showSubstrateColor();
            return;
        }
        
        if (vid == R.id.substrate_fill_texture) {
            showSubstrateTexture();
            return;
        }
        
        // Blur sets the substrate draw type before its panel opens. The colour and texture entries
        // leave substrateDrawType as it was.
        if (vid == R.id.substrate_fill_blur) {
            substrateDrawType = DrawFigureBgHelper.DrawType.BLUR;
            showSubstrateBlur();
            return;
        }

        // onAngleChanged runs after each rotation change so dependent state sees the new angle.
        if (vid == R.id.menu_zero_angle) {
            resetTextRotation();
            onAngleChanged();
            return;
        }

        if (vid == R.id.menu_straight_angle) {
            rotateTextClockwise();
            onAngleChanged();
            return;
        }

        // The three text-path buttons are mutually exclusive. Each clears the other two, selects
        // itself and shows its own saved value on a ranged slider.
        if (vid == R.id.menu_text_path_h_offset) {
            findViewById(R.id.menu_text_path_v_position).setSelected(false);
            findViewById(R.id.menu_path_text_size).setSelected(false);
            view.setSelected(true);
            boolean isVisible = true;
            int bottomMenuId = R.id.menu_text_path_h_offset;
            int progress = textPathHorizontalOffset;
            boolean useRange = true;
            boolean useTransparentMask = false;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        if (vid == R.id.menu_text_path_v_position) {
            findViewById(R.id.menu_text_path_h_offset).setSelected(false);
            findViewById(R.id.menu_path_text_size).setSelected(false);
            view.setSelected(true);
            boolean isVisible = true;
            int bottomMenuId = R.id.menu_text_path_v_position;
            int progress = textPathVerticalPosition;
            boolean useRange = true;
            boolean useTransparentMask = false;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        if (vid == R.id.menu_path_text_size) {
            findViewById(R.id.menu_text_path_v_position).setSelected(false);
            findViewById(R.id.menu_text_path_h_offset).setSelected(false);
            view.setSelected(true);
            boolean isVisible = true;
            int bottomMenuId = R.id.menu_path_text_size;
            int progress = textPathTextSize;
            boolean useRange = true;
            boolean useTransparentMask = false;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        if (vid == R.id.menu_glow_size) {
            glowColorButton.setSelected(false);
            glowSizeButton.setSelected(true);
            boolean isVisible;
            int bottomMenuId = R.id.menu_glow_size;
            int progress;
            boolean useRange = true;
            boolean useTransparentMask = false;

            // Bubble glow size is a float scaled by 100 for the slider, e.g. 0.35F becomes 35.
            // Text glow size is used as is.
            if (currentMenuState == 5) {
                isVisible = true;
                progress = Math.round(textEditorView.getBubbleGlowSize() * 100.0F);
            } else {
                isVisible = true;
                progress = textEditorView.getGlowSize();
            }
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        if (vid == R.id.menu_glow_color) {
            setBottomLayoutVisible(false);
            // In mask mode only the size/colour button selection changes and no palette is opened.
            if (isMaskMode) {
                glowColorButton.setSelected(true);
                glowSizeButton.setSelected(false);
            } else {
                updateBottomBarLayout();
                ColorPaletteView colorPaletteView = colorPanelController.getColorView();
                colorPaletteView.setBorderPicker(false);
                // In bubble mode the palette edits the bubble glow through its own listener and
                // leaves the text glow buttons and panel alone.
                if (currentMenuState == 5) {
                    colorPaletteView.setSelectedColor(textEditorView.getBubbleGlowColor());
                    colorPaletteView.setColorListener(bubbleGlowColorListener);
                } else {
                    glowColorButton.setSelected(true);
                    glowSizeButton.setSelected(false);
                    colorPaletteView.setSelectedColor(glowColor);
                    colorPaletteView.setColorListener(glowColorListener);
                    bubbleGlowPanel.setVisibility(View.GONE);
                }
                colorPanelController.setVisible(true);
                colorPanelController.refresh();
            }
            boolean isVisible;
            int bottomMenuId;
            int progress;
            boolean useRange;
            boolean animate;

            // Bubble glow alpha goes through fromAlphaValue before reaching the slider. Text glow
            // alpha is passed as is. In mask mode the slider has no range and no animation.
            if (currentMenuState == 5) {
                progress = fromAlphaValue(textEditorView.getBubbleGlowAlpha());
                isVisible = true;
                bottomMenuId = R.id.menu_glow_color;
                useRange = true;
                animate = true;
            } else {
                isVisible = true;
                bottomMenuId = R.id.menu_glow_color;
                progress = textEditorView.getGlowAlpha();
                useRange = !isMaskMode;
                animate = !isMaskMode;
            }
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange,
                    false, false, animate);
            return;
        }

        if (vid == R.id.menu_shadow_radius) {
            findViewById(R.id.menu_shadow_alpha).setSelected(false);
            findViewById(R.id.menu_shadow_radius).setSelected(true);
            boolean isVisible = true;
            int bottomMenuId = R.id.menu_shadow_radius;
            int progress = textEditorView.getShadowRadius();
            boolean useRange = true;
            boolean useTransparentMask = false;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        if (vid == R.id.menu_shadow_alpha) {
            findViewById(R.id.menu_shadow_alpha).setSelected(true);
            findViewById(R.id.menu_shadow_radius).setSelected(false);
            boolean isVisible = true;
            int bottomMenuId = R.id.menu_shadow_alpha;
            // Shadow alpha is converted with fromAlphaValue before it is shown, as bubble glow
            // alpha is.
            int progress = fromAlphaValue(textEditorView.getShadowAlpha());
            boolean useRange = true;
            boolean useTransparentMask = false;
            showBottomBar(isVisible, 50, bottomMenuId, progress, useRange, useTransparentMask);
            return;
        }

        // From phrases the forward button goes to fonts, and from fonts to more. Any other
        // non-keyboard category ignores it. From the keyboard it targets phrases (2) when the text
        // cookie cache has entries, otherwise fonts (3).
        if (vid == R.id.bottom_bar_forward_button) {
            int category = resolveCategory();
            if (category != R.id.menu_category_keyboard) {
                if (category == R.id.menu_category_phrases) {
                    openFontsCategory();
                    return;
                }
                if (category == R.id.menu_category_fonts) {
                    openMoreCategory();
                    return;
                }
                return;
            }
            if (!TextCookieManager.getInstance().isCacheEmpty()) {
                nextCategory = 2;
            } else {
                nextCategory = 3;
            }
            hideKeyboard();
            return;
        }
        
        if (vid == R.id.button_download_more) {
            // downloadId is reset to -1 before the add-ons screen opens.
            downloadId = -1;
            openAddOnsTabs(500, 33);
            return;
        }
        
        if (vid == R.id.text_editor_vertical_text) {
            // Vertical mode is toggled on the view first, and the button mirrors it when present.
            // Entering vertical mode deselects text, turns alignment mode off and shows help.
            // Leaving it restores both from the view's alignment.
            boolean verticalMode = !textEditorView.isVerticalModeEnabled();
            textEditorView.setVerticalModeEnabled(verticalMode);
            if (verticalTextButton != null) {
                verticalTextButton.setSelected(verticalMode);
            }
            if (verticalMode) {
                deselectText();
                setAlignmentMode(false);
                setHelpVisible(true);
            } else {
                setAlignmentMode(textEditorView.getAlignment());
                setHelpVisible(textEditorView.getAlignment());
            }
            return;
        }
        
        if (vid == R.id.bottom_bar_favorite_button) {
            toggleFavorite(textEditorView.getFontId());
            // If the current category is -17 and the custom font list is now empty, the category
            // falls back to 0 before the list reloads.
            if (fontCategoryId == -17 && FontLibrary.getInstance().getCustomFonts().isEmpty()) {
                isAddonOpened = false;
                fontCategoryId = 0;
            }
            loadFontsForCategory(fontCategoryId);
            return;
        }
        
        if (vid == R.id.bottom_bar_add_button) {
            // While the colour palette is visible, the add button attaches the colour picker
            // instead of opening the add menu.
            if (colorPanelController.isVisible()) {
                attachColorPicker();
                return;
            }

            showAddMenu();
            return;
        }
        
        // The simple and svg substrate buttons are mutually exclusive. Each restores its own last
        // saved id.
        if (vid == R.id.substrate_simple) {
            updateSubstrateSelection(substrateId);
            simpleSubstrateButton.setSelected(true);
            svgSubstrateButton.setSelected(false);
            return;
        }
        
        if (vid == R.id.substrate_svg) {
            updateBubbleSelection(bubbleId);
            simpleSubstrateButton.setSelected(false);
            svgSubstrateButton.setSelected(true);
            return;
        }

        if (vid == R.id.menu_bubble_color) {
            showBubbleColor();
            return;
        }

        if (vid == R.id.menu_bubble_border) {
            showBubbleBorder();
            return;
        }

        if (vid == R.id.menu_bubble_glow) {
            showBubbleGlow();
            return;
        }

        if (vid == R.id.menu_flip_horizontal) {
            // With no text component selected, a mask is flipped if present, otherwise the whole
            // view. With a component selected, only that component's flip controller is toggled,
            // and invalidate redraws it.
            if (!textComponentSelected) {
                if (hasMask) {
                    textEditorView.setMaskFlipH(!textEditorView.isMaskFlipH());
                    return;
                }
                textEditorView.flipHorizontally();
                return;
            }
            else {
                textEditorView.getTextComponent().getFlipController().setFlipHorizontal(
                        !textEditorView.getTextComponent().getFlipController().isFlipHorizontal());
                textEditorView.invalidate();
            }
        } else if (vid == R.id.menu_flip_vertical) {
            if (!textComponentSelected) {
                if (hasMask) {
                    textEditorView.setMaskFlipV(!textEditorView.isMaskFlipV());
                    return;
                }
                textEditorView.flipVertically();
                return;
            }
            else {
                textEditorView.getTextComponent().getFlipController().setFlipVertical(
                        !textEditorView.getTextComponent().getFlipController().isFlipVertical());
                textEditorView.invalidate();
            }
        }  else if (vid == R.id.text_menu_flip_horizontal) {
            textEditorView.setFlipHorizontal(!textEditorView.isFlipHorizontal());
        } else if (vid == R.id.text_menu_flip_vertical) {
            textEditorView.setFlipVertical(!textEditorView.isFlipVertical());
            } else if (vid == R.id.change_button) {
                    toggleGridList();
                } else if (vid == R.id.bottom_bar_undo) {
                    undo();
                } else if (vid == R.id.bottom_bar_redo) {
                    redo();
                } else if (vid == R.id.text_style_simple) {
                    showSimpleStyles();
                } else if (vid == R.id.text_style_user) {
                    showUserStyles();
                } else if (vid == R.id.help_layout) {
                    hideHelpView();
                } else if (vid == R.id.bottom_bar_menu) {
                    // After the popup finishes, a user texture id is replaced by the first id from
                    // getTextureIds(), then reloaded so the list and bar match the new id.
                    TextureManager.showPopupMenu(view, this, textureId, new TextureManager.Callback() {
                        @Override
                        public void onComplete() {
                            if (TextureManager.isUserTextureId(textureId)) {
                                textureId = TextureManager.getTextureIds()[0];
                                textEditorView.setTexture(textureId);
                            }

                            loadItem(textureId);
                            showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureProgress, false, true, false, false, true);
                        }
                    });
                }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onFirstCreate runs only after the base activity has finished its own onCreate.
        super.onCreate(savedInstanceState);
        onFirstCreate(savedInstanceState);
    }
}
