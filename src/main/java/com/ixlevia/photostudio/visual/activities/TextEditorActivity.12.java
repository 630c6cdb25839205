package com.ixlevia.photostudio.visual.activities;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.StyleItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.ImageSpecLoader;
import com.ixlevia.photostudio.utils.LockIconLoader;
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.ShopIconLoader;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.ColorAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.FontListAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.StyleAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.PackOptions;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import java.util.Vector;

/**
 * Activity that receives every list, grid, colour, slider and key callback itself. Grid taps from
 * all adapters arrive in onItemClick and are told apart by the adapter's runtime type.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener,
        ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener,
        CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.OnHelpClosedListener,
        ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {

    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int savedBubbleId;
    protected int columnCount;
    protected int columnWidth;
    protected float borderSize;
    protected boolean fontsLoaded;
    protected boolean isAddonOpened;
    protected boolean categoriesLoaded;
    protected boolean isPresetMode;
    protected boolean isOpenedFromAnotherApp;
    protected int substrateThickness;
    protected int fontIndex;
    protected int fontCategoryId;
    protected GridView fontGridView;
    protected View bottomBarLayout;
    protected AdapterView<ListAdapter> listView;
    protected EditText textInputField;
    protected LinearLayout bottomLayout;
    protected View alignmentPanel;
    protected View substrateButton;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected GridView colorGrid;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean isLastPage;
    protected boolean hasTextureLayout;
    protected boolean gridMode;
    protected TextCookie currentTextCookie;
    protected TextEditorView textEditorView;
    protected ColorPickerPanel colorPanelController;
    protected FrameLayout canvasContainer;
    protected LinearLayout browsePanel;
    protected ImageView categoryIcon;
    protected LinearLayout fillLayout;
    protected LinearLayout alignLayout;
    protected FrameLayout contentFrame;

    // for text masking
    private boolean isMaskMode;
    private boolean fitToScreenApplied;

    protected MiniatureAdapter bubbleAdapter;
    protected MiniatureAdapter textureAdapter;
    protected GradientAdapter gradientAdapter;
    protected GradientAdapter packGradientAdapter;
    protected BubbleManager cacheManager;
    protected String anotherAppPackageName;
    protected int fillColor;
    protected int borderColor;
    protected int bubbleColor;
    protected int shapeTypeId;
    protected int bubbleId;
    protected int currentCategory;

    /**
     * -1 in these ids means nothing selected. The tap handlers test for it before applying or
     * backing up a value.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;

    /**
     * Texture and gradient alphas start at 100, while substrate and bubble alphas start at 255.
     */
    protected int textureAlpha = 100;
    protected int gradientAlpha = 100;
    protected int substrateAlpha = 255;
    protected int bubbleAlpha = 255;

    protected int fillProgress = 100;
    protected int fillTextureProgress = 100;
    protected int gradientProgress = 100;
    protected int borderAlphaProgress = 100;
    protected int borderSizeProgress = 50;

    protected int glowAlpha = -1;

    // backups restored when a selection is cancelled
    protected int savedGradientId = -1;
    protected int savedBorderTextureId = -1;
    protected int savedBorderGradientId = -1;
    protected int savedShapeTypeId = -1;

    protected int backgroundProgress = 100;
    protected int bubbleBorderProgress = 50;

    // template position in list
    protected int lastTemplatePosition = -1;

    // style position in list
    protected int selectedStylePosition = -1;

    protected int shaderTextureId = -1;
    protected int savedShaderTextureId = -1;
    protected float borderSizeStep = 0.15F;
    protected Vector<CustomFont> customFonts = new Vector<>();

    /**
     * In onItemClick, state 6 routes texture and gradient picks to the border instead of the fill.
     */
    protected int currentMenuState = 0;

    /**
     * Shows the top-level gradient grid, so gridMode is cleared. The adapter is built once and
     * reused. A category of -1 selects position 0, yet -1 is still stored as the selected id.
     */
    protected void showGradientGrid(int category) {
        gridMode = false;

        if (gradientAdapter == null) {
            gradientAdapter = new GradientAdapter(GradientPacks.getInstance().getFirstPackTexturesDesc(), GradientPacks.getInstance().getPackIds(), columnWidth);
        }

        int selectPos = 0;
        if (category != -1) {
            selectPos = gradientAdapter.getPositionOf(category);
        }
        gradientAdapter.setSelectedPosition(selectPos);
        gradientAdapter.setSelectedId(category);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setNumColumns(columnCount);
        colorGrid.setColumnWidth(columnWidth);
        colorGrid.setAdapter(gradientAdapter);
        colorGrid.setSelection(gradientAdapter.getSelectedPosition());
        colorGrid.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Shared icon loaders are released, and the shared painter is dropped after
        // super.onDestroy(). cacheManager must be set before this runs.
        ShopIconLoader.getInstance().release();
        LockIconLoader.getInstance().release();
        ImageSpecLoader.getInstance().release();
        hideKeyboard();
        cacheManager.clear();
        super.onDestroy();
        GridPainter.sharedPainter = null;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onItemClick(AdapterView<?> parent, final View view, int position, long i) {
        // The branches below are chosen by adapter class, so each adapter set on a grid must be
        // one of the types tested here. Otherwise the tap is ignored.
        BaseAdapter adapter = (BaseAdapter) parent.getAdapter();

        if (adapter instanceof StyleAdapter) {
            // A first tap on a style only previews it. Tapping the already selected style again
            // confirms it, closes the grid and returns to the effects menu.
            if (selectedStylePosition == position) {
                hideStyleGrid();
                setTextEffectsVisible(true);
                showBottomBar(false, 0, 0, 0, false, false, true);
                textEditorView.nextFont();

                gradientId = savedGradientId = textEditorView.getGradientId();
                savedGradientId = -1;
                // After confirming a style, fill and border texture ids go back to -1 (none). Only
                // the gradient ids read from the view remain.
                textureId = -1;
                borderGradientId = savedBorderGradientId = textEditorView.getBorderGradientId();
                savedBorderTextureId = -1;
                borderTextureId = -1;

                // The confirmed fill texture and gradient are persisted, so preferences match what
                // is now on screen.
                AppContextProvider.getPreferences().putInt("TEXT_EDITOR_FILL_TEXTURE", textureId);
                AppContextProvider.getPreferences().putInt("TEXT_EDITOR_FILL_GRADIENT", gradientId);
                showMoreButton();

                scheduleUndoPush();
            } else {
                StyleItem styleItem = (StyleItem) adapter.getItem(position);
                textEditorView.setGradientId(styleItem.getGradientId());
                textEditorView.setBorderGradientId(styleItem.getBorderGradientId());

                gradientProgress = gradientAlpha = styleItem.getGradientAlpha();
                textEditorView.setGradientAlpha(gradientAlpha);

                if (styleItem.hasShadow()) {
                    textEditorView.setShadowAlpha(styleItem.getShadowAlpha());
                    textEditorView.setShadowRadius(styleItem.getShadowRadius());
                    textEditorView.setDimensions(styleItem.getWidth(), styleItem.getHeight());
                    // A style with a shadow forces border size progress to 10. The zero check
                    // below runs afterwards and only overrides this when the resulting border size
                    // is 0.
                    borderSizeProgress = 10;
                    borderSize = toBorderSize((float) borderSizeProgress);
                    textEditorView.setBorderSize(borderSize);
                }

                // A zero border falls back to the default progress of 50.
                if (textEditorView.getBorderSize() == 0.0F) {
                    borderSizeProgress = 50;
                    borderSize = toBorderSize((float) borderSizeProgress);
                    textEditorView.setBorderSize(borderSize);
                }

                textEditorView.invalidate();
            }
            selectedStylePosition = position;
            // Style and template selections exclude each other: choosing a style clears the
            // template position, and choosing a template clears the style position.
            lastTemplatePosition = -1;
            ((StyleAdapter) adapter).setSelectedPosition(selectedStylePosition);
        } else if (adapter instanceof CategoryAdapter) {
            // In preset mode each tap applies the cookie immediately. Otherwise templates use the
            // same preview-then-confirm pattern as styles.
            if (isPresetMode) {
                applyCookie((TextCookie) adapter.getItem(position));
                resetSavedColors();
                ((CategoryAdapter) adapter).setSelectedPosition(position);
                textEditorView.setTypeMode(false);
                scheduleUndoPush();
            } else {
                // Second tap on the same template confirms it. Shape type and bubble id are read
                // back from the view before the saved cookie is applied.
                if (lastTemplatePosition == position) {
                    shapeTypeId = textEditorView.getShapeType().ordinal();
                    bubbleId = textEditorView.getBubbleId();
                    hideStyleGrid();
                    setTextEffectsVisible(true);
                    showBottomBar(false, 0, 0, 0, false, false, true);
                    textEditorView.nextFont();
                    applyCookie(currentTextCookie, false);
                    showMoreButton();
                    scheduleUndoPush();
                } else {
                    int offset;
                    // The offset passed with the cookie is measured from the grid's parent: its
                    // left edge on tablet layouts, its top edge otherwise.
                    if (AppContextProvider.isTabletLayout()) {
                        offset = ((ViewGroup) fontGridView.getParent()).getLeft();
                    } else {
                        offset = ((ViewGroup) fontGridView.getParent()).getTop();
                    }
                    currentTextCookie = (TextCookie) adapter.getItem(position);
                    textEditorView.applyCookie(currentTextCookie, false, offset);
                    textEditorView.invalidate();
                }

                lastTemplatePosition = position;
                selectedStylePosition = -1;
                ((CategoryAdapter) adapter).setSelectedPosition(lastTemplatePosition);
            }
            saveEditorState();
        } else if (adapter instanceof FontListAdapter) {
            // Select font
            int fontId = view.getId();
            // Back, favourites (category -17) and an installed add-on (category from the view tag)
            // reload the font list. Any other id is a font, and the early return skips the reload.
            if (fontId == R.id.back_button) {
                isAddonOpened = false;
                fontCategoryId = 0;
            } else if (fontId == R.id.more_favorite) {
                isAddonOpened = true;
                fontCategoryId = -17;
            } else if (fontId == R.id.addon_installed) {
                isAddonOpened = true;
                fontCategoryId = (Integer) view.getTag(R.id.custom_tag);
            } else {
                if (selectFontById(fontId)) {
                    updateFavoriteButton(FontLibrary.getInstance().isFontAvailable(fontId) && FontLibrary.getInstance().getFont(fontId).isFavorite());
                    ((FontListAdapter) adapter).setSelectedId(fontId);
                }
                return;
            }
            loadFontsForCategory(fontCategoryId);
        } else if (parent.getAdapter() instanceof ColorAdapter) {
            ((ColorAdapter) parent.getAdapter()).setSelectedPosition(position);
            colorPanelController.scrollToColor(position);
        } else if (adapter instanceof MiniatureAdapter) {
            MiniatureAdapter miniatureAdapter = (MiniatureAdapter) adapter;

            // Content type 19 is handled as masks. Tapping the mask that is already applied closes
            // the menu instead of reapplying it.
            if (miniatureAdapter.getContentType() == 19) {
                if (textEditorView.getMaskId() == view.getId()) {
                    toggleMenuVisibility(false);
                } else {
                    miniatureAdapter.setSelectedId(view.getId());
                    textEditorView.setMask(view.getId());
                }
            } else if ((listView.getVisibility() == View.VISIBLE || colorGrid.getVisibility() == View.VISIBLE) && fillLayout.getVisibility() == View.VISIBLE) {

                if (substrateButton.isSelected()) {
                    // The backup is taken only on the first change (-1 means not taken yet), so a
                    // later cancel restores the shape from before this session.
                    if (savedShapeTypeId == -1) {
                        savedShapeTypeId = shapeTypeId;
                    }

                    // Re-tapping the current shape while not in SVG mode opens its editor mode
                    // instead of reapplying it.
                    if (shapeTypeId == view.getId() && substrateDrawType != DrawFigureBgHelper.DrawType.SVG) {
                        updateEditorMode();
                        return;
                    }
                    shapeTypeId = view.getId();
                    applyTextFlags(false);

                    // Only shape ids below 6 get the thickness slider.
                    if (shapeTypeId < 6) {
                        substrateThickness = toProgress(textEditorView.getThickness());
                        showBottomBarMenu(R.id.menu_substrate_thickness, substrateThickness);
                    } else {
                        showBottomBar(false, 0, 0, 0, true, false);
                    }

                    if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
                        // Leaving SVG mode restores the draw type stored in preferences. The
                        // stored int is used as an enum ordinal, so it must lie within
                        // DrawType.values().
                        substrateDrawType = DrawFigureBgHelper.DrawType.values()[AppContextProvider.getPreferences().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2")];
                        textEditorView.setDrawType(substrateDrawType);
                    }

                    applyShapeType(shapeTypeId);
                } else {
                    // Same one-time backup as for shapes, here for the bubble id.
                    if (savedBubbleId == -1) {
                        savedBubbleId = bubbleId;
                    }

                    // Re-tapping the current bubble in SVG mode opens its options instead of
                    // reselecting it.
                    if (bubbleId == view.getId() && substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
                        showBubbleOptions();
                        return;
                    }

                    bubbleId = view.getId();
                    showBottomBar(false, 0, 0, 0, true, false);

                    bubbleAdapter.setSelectedId(bubbleId);
                    bubbleAdapter.notifyDataSetChanged();

                    textEditorView.setBubbleId(bubbleId);

                    if (substrateDrawType != DrawFigureBgHelper.DrawType.SVG) {
                        substrateDrawType = DrawFigureBgHelper.DrawType.SVG;
                        textEditorView.setDrawType(DrawFigureBgHelper.DrawType.SVG);

                        // With no texture or gradient fill, the bubble colour is taken from the
                        // text when a border exists. If it equals the text colour, a random colour
                        // derived from the text colour is picked instead.
                        if (textureId == -1 && gradientId == -1) {
                            if (textEditorView.getBorderSize() > 0.0F) {
                                bubbleColor = textEditorView.getTextColor();
                                textEditorView.setBubbleColor(bubbleColor);
                            } else if (textEditorView.getTextColor() == textEditorView.getBubbleColor()) {
                                bubbleColor = ColorPaletteView.getRandomColor(textEditorView.getTextColor());
                                textEditorView.setBubbleColor(bubbleColor);
                            }
                        }
                    }

                    // An alpha of 0 would make the new bubble invisible, so it is reset to opaque.
                    if (textEditorView.getBubbleColorAlpha() == 0) {
                        textEditorView.setBubbleColorAlpha(255);
                    }
                }
            } else {
                if (browsePanel.getVisibility() == View.VISIBLE || alignLayout.getVisibility() == View.VISIBLE) {
                    if (view.getId() == R.id.addon_install) {
                        CustomAddOnElementView addOnElement = view.findViewById(R.id.custom_addon_element);
                        onPackOptionsClick((PackOptions) addOnElement);
                    } else if (view.getId() == R.id.add_on_get_more) {
                        // Texture categories open more add-ons with 300, every other category with
                        // 1200.
                        openMoreAddOns((categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.substrate_fill_texture ? 300 : 1200));
                    } else if (view.getId() == R.id.add_texture) {
                        requestAddTexture(130);
                    } else {
                        if (view.getId() == R.id.addon_installed) {
                            CustomAddOnElementView addOnElement = view.findViewById(R.id.custom_addon_element);
                            onAddOnElementClick(addOnElement);
                            showBottomBar(true, 50, R.id.menu_fill_texture, fillTextureProgress, false, false);
                        } else if (view.getId() == R.id.back_button) {
                            hasTextureLayout = false;
                            hideClearButtonAndRestore();
                        } else if (borderTextureId != view.getId() || currentMenuState != 6) {
                            // Re-tapping the selected fill texture in the browse panel removes it,
                            // but only for user, available or background textures.
                            if (textureId == view.getId()
                                    && browsePanel.getVisibility() == View.VISIBLE
                                    && (TextureManager.isUserTextureId(textureId) || TextureManager.isTextureAvailable(textureId) || TextureManager.isBackgroundTexture(textureId))) {
                                removeSelectedTexture();
                            } else if ((textureId != view.getId() && gradientId != view.getId() || browsePanel.getVisibility() != View.VISIBLE) &&
                                    (backgroundBitmapId != view.getId() || alignLayout.getVisibility() != View.VISIBLE)) {
                                if (browsePanel.getVisibility() == View.VISIBLE) {
                                    if (categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.menu_category_browse) {
                                        // The selection changes only inside the callback, after
                                        // pro access is confirmed. The updateMiniatureSelection
                                        // call after this block runs straight away with the
                                        // previous ids.
                                        PackPurchaseDialogs.Callback callback = new PackPurchaseDialogs.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // Border texture and border gradient exclude each
                                                // other, as do fill texture and fill gradient in the
                                                // other branch.
                                                if (currentMenuState == 6) {
                                                    borderTextureId = view.getId();
                                                    borderGradientId = -1;
                                                    textEditorView.setBorderTextureId(borderTextureId);
                                                    updateMiniatureSelection();
                                                    showBottomBar(true, 50, R.id.menu_border_transparency, borderAlphaProgress, false, false);
                                                } else {
                                                    textureId = view.getId();
                                                    gradientId = -1;
                                                    textEditorView.setTexture(textureId);
                                                    textEditorView.setTextureAlpha(textureAlpha);
                                                    updateMiniatureSelection();
                                                    // The bottom bar is rebuilt only when the fill
                                                    // texture slider is not already showing.
                                                    if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_texture) {
                                                        showBottomBarFull(true, 50, R.id.menu_fill_texture, fillTextureProgress, false, false, false, false, !hasTextureLayout);
                                                    }
                                                }
                                            }
                                        };

                                        // getTexture must return a texture for every id shown in
                                        // this grid, since its pack id is read without a check.
                                        PackPurchaseDialogs.checkProAccess(this, TextureManager.getInstance().getTexture(view.getId()).getPackId(), "texture", callback);
                                    }
                                } else {
                                    PackPurchaseDialogs.Callback callback = new PackPurchaseDialogs.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            backgroundBitmapId = view.getId();
                                            applySubstrateTexture();
                                            updateMiniatureSelection();
                                        }
                                    };

                                    PackPurchaseDialogs.checkProAccess(this, TextureManager.getInstance().getTexture(view.getId()).getPackId(), "texture", callback);
                                }
                                updateMiniatureSelection();
                            } else {
                                hasTextureLayout = false;
                                hideMiniatures();
                                resetBubbleBorder();

                                setTextEffectsVisible(true);
                                refreshMenuState();
                                scheduleUndoPush();
                            }
                        } else {
                            hasTextureLayout = false;
                            hideMiniatures();
                            updateMiniatureLayout();

                            textEditorView.nextFont();
                            refreshEditor();

                            showBottomBar(true, 50, R.id.menu_border_size, borderSizeProgress, true, false);
                        }
                    }
                } else {
                    // One-time backup of the shader texture, taken the same way as the shape and
                    // bubble backups.
                    if (savedShaderTextureId == -1) {
                        savedShaderTextureId = shaderTextureId;
                    }

                    // A tap on the current shader texture deselects it.
                    if (shaderTextureId == view.getId()) { // deselect current texture
                        deselectTexture();
                    } else {
                        shaderTextureId = view.getId();
                        textureAdapter.setSelectedId(shaderTextureId);
                        textureAdapter.notifyDataSetChanged();
                        textEditorView.getTextComponent().setShader(ShaderUtils.getInstance().getShader(shaderTextureId));
                    }
                }
            }
        } else if (adapter instanceof GradientAdapter) {
            // Back returns to the top-level gradient grid. Ids below 1100 are treated as pack ids
            // and open that pack's grid. Ids of 1100 and above are single gradients.
            if (view.getId() == R.id.back_button) {
                showGradientGrid(currentMenuState == 6 ? borderGradientId : gradientId);
            } else if (view.getId() < 1100) {
                int packId = view.getId();
                setupGridAdapter(packId, currentMenuState == 6 ? borderGradientId : gradientId);
            } else {
                if (currentMenuState == 6) {
                    // Tapping the selected border gradient again clears the selection.
                    if (borderGradientId != view.getId()) {
                        borderGradientId = view.getId();
                        borderTextureId = -1;
                        textEditorView.setBorderGradientId(borderGradientId);

                        GradientAdapter adapter2;
                        // gridMode is true while a single pack's grid is shown, so the selection
                        // goes to packGradientAdapter. showGradientGrid resets it to false.
                        if (gridMode) {
                            packGradientAdapter.setSelectedPosition(position);
                            adapter2 = packGradientAdapter;
                        } else {
                            gradientAdapter.setSelectedPosition(position);
                            adapter2 = gradientAdapter;
                        }
                        adapter2.setSelectedId(borderGradientId);
                        showBottomBar(true, 50, R.id.menu_border_transparency, borderAlphaProgress, false, false);
                    } else {
                        clearFillSelection();
                    }
                } else {
                    if (gradientId != view.getId()) {
                        gradientId = view.getId();
                        textureId = -1;
                        textEditorView.setGradientId(gradientId);
                        textEditorView.setGradientAlpha(gradientAlpha);

                        GradientAdapter adapter2;
                        if (gridMode) {
                            packGradientAdapter.setSelectedPosition(position);
                            adapter2 = packGradientAdapter;
                        } else {
                            gradientAdapter.setSelectedPosition(position);
                            adapter2 = gradientAdapter;
                        }
                        adapter2.setSelectedId(gradientId);

                        if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_gradient) {
                            showBottomBar(true, 50, R.id.menu_fill_gradient, gradientProgress, false, false);
                        }
                    } else {
                        clearFillSelection();
                    }
                }

                invalidateEditor();
            }
        } else if (adapter instanceof FontAdapter) {
            onMenuItemClick(view);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is not consumed here, so it reaches onKeyDown and then onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        // Characters are inserted on key release only. Shift keys insert nothing, and
        // ACTION_MULTIPLE delivers a whole string at once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            char pressedKey;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    textEditorView.deleteChars(1);
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    textEditorView.insertText("\n");
                    break;
                default:
                    pressedKey = (char) event.getUnicodeChar();
                    textEditorView.insertText(String.valueOf(pressedKey));
                    break;
            }
            // Returning true consumes every released key, including ones mapped to no character.
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            textEditorView.insertText(event.getCharacters());
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // grantResults is empty when the request was interrupted, so nothing happens then.
            // Only the first result is checked, and text is loaded only for the EDIT_TEXT intent
            // action.
            case 117:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        showPermissionDialog();
                    } else if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                        loadTextFromIntent();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        clearComponentState();
        validateResources();

        // focus the EditText if the keyboard category is active
        if (getActiveCategory() == R.id.menu_category_keyboard) {
            textInputField.requestFocus();
            showKeyboard();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", isOpenedFromAnotherApp);
        outState.putString("ANOTHER_APP_PACKAGE_NAME", anotherAppPackageName);
        outState.putInt("LAST_MAIN_CATEGORY", currentCategory);
        outState.putBoolean("IS_TYPING_MODE", textEditorView.isTypingMode());

        // Rotated text gets nextFont() before the cookie is taken, as in showActivePanel.
        if (textEditorView.isTextRotated()) {
            textEditorView.nextFont();
        }

        // The vertical flag is read first because editing flags are cleared while the cookie is
        // built. The flag is stored in the cookie explicitly and the flags are set again
        // afterwards.
        boolean vertical = textEditorView.isVertical();
        if (vertical) {
            textEditorView.setEditingFlags(false, false);
        }

        TextCookie cookie = (TextCookie) textEditorView.getCookie();
        cookie.setVertical(vertical);
        if (vertical) {
            textEditorView.setEditingFlags(true, false);
        }
        outState.putParcelable("TEXT_COOKIE", cookie);
        outState.putBoolean("IS_MASK_MODE", isMaskMode);
        outState.putBoolean("FIT_TO_SCREEN_APPLIED", fitToScreenApplied);
    }

    /**
     * Aligns the layout to the active category's panel. No category (-1) and the keyboard need no
     * adjustment.
     */
    protected void showActivePanel() {
        if (textEditorView.isTextRotated()) {
            textEditorView.nextFont();
        }

        int id = getActiveCategory();

        if (id == -1) {
            return;
        }

        if (id == R.id.menu_category_keyboard) {
            return;
        }

        View anchorView;
        if (id == R.id.menu_category_more) {
            // On tablets the canvas is tried first and the miniature layout is the fallback.
            if (AppContextProvider.isTabletLayout()) {
                if (!alignToView(canvasContainer)) {
                    alignToView(miniatureLayout);
                }
                return;
            }

            // On phones the first of browse panel, align layout and bottom bar that adjustForView
            // accepts wins. If none does, the miniature layout is used.
            if (adjustForView(browsePanel) || adjustForView(alignLayout) || adjustForView(bottomBarLayout)) {
                return;
            }
            anchorView = miniatureLayout;
        } else {
            anchorView = alignmentPanel != null ? alignmentPanel : bottomBar;
        }
        adjustForView(anchorView);
    }
}
