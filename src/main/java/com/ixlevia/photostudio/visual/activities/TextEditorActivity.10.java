package com.ixlevia.photostudio.visual.activities;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.AndroidVersion;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.MediaUriUtils;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.PaletteView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Text editing screen. One activity acts as the listener for every panel, and the menu flags below
 * decide which panel the back button closes.
 */
public class TextEditorActivity
extends BaseActivity
implements
        View.OnClickListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        ColorChangeListener,
        ColorChangeListener2,
        CustomScrollBarValueListener,
        ColorActionListener,
        AlphaChangeListener,
        BubbleListener,
        GlowListener,
        BorderListener,
        CategoryAdapter.CategoryListener,
        CustomEditText.BackPressListener,
        HelpView.HelpViewListener,
        ColorPickerLoupe.LoupeListener,
        FileChooserDialog.FileSelectListener,
        PaletteView.PaletteViewListener {
    /**
     * Draw type used when no substrate draw type was saved.
     */
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected boolean gridMode;
    /**
     * -1 means no pending download.
     */
    protected int downloadId           = -1;

    protected int[] colorPalette;

    protected int currentCategory;
    protected int activeCategory;
    protected int selectedCategory;
    protected int categoryCount;

    protected float borderSize;
    protected float borderSize2;
    protected float borderSizeStep = 0.15F;
    protected float lineSpacing;

    protected boolean isGlowEnabled;
    protected boolean isBubbleEnabled;
    protected boolean isAddonOpened;
    protected boolean isOutlineEnabled;
    protected boolean backgroundEnabled;
    protected boolean resetColorsOnClose;
    protected boolean keepTemplateChanges;
    protected boolean cancelResultOnBack;
    protected boolean isBubbleMenuOpen;

    protected int fontIndex, fontIndex2;
    protected boolean hasTextureLayout;

    /**
     * -1 means none selected. Fill colour mode is active only while textureId and gradientId are
     * both -1.
     */
    protected int textureId              = -1;
    protected int gradientId             = -1;
    protected int borderTextureId        = -1;
    protected int borderGradientId       = -1;
    protected int backgroundBitmapId     = -1;
    protected int defaultTextureId       = -1;

    protected int defaultShapeType       = -1;
    protected int lastTemplatePosition   = -1;
    protected int borderTextureBackup    = -1;
    protected int lastCurveValue         = -1;
    protected int opacityBackup          = 50;

    protected int angleProgress          = 100;
    protected int bubbleBorderProgress   = 50;

    protected int alignProgress          = 100;
    protected int alignmentId            = -1;
    protected int alignmentMode;
    protected int bubbleBorderId         = -1;
    protected int borderAlphaValue;
    protected int lastBorderTextureId    = -1;
    protected int glowColorId            = -1;

    protected int fillAlpha              = 255;
    protected int textureAlpha           = 100;
    protected int borderAlpha            = 255;
    protected int substrateAlpha         = 255;
    protected int borderAlpha2           = 255;
    protected int borderAlpha3           = 255;

    protected int fillProgress           = 100;
    protected int borderProgress         = 100;
    protected int borderAlphaLevel       = 100;
    protected int borderSizeProgress     = 50;
    protected int substrateProgress      = 50;
    protected int glowSize               = -1;
    protected int glowAlpha              = -1;
    protected int bubbleGlowLevel        = 100;

    protected DrawFigureBgHelper.DrawType currentDrawType;
    protected DrawFigureBgHelper.DrawType substrateDrawType;

    protected AdapterView<ListAdapter> listView;
    protected GridView fontGridView;
    protected TextEditorView textEditorView;
    protected LinearLayout browsePanel;
    protected LinearLayout alignLayout;
    protected LinearLayout fontMenuLayout;
    protected View alignmentPanel;
    protected LinearLayout fillLayout;
    protected LinearLayout borderOptionsLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowPanel;
    protected FrameLayout contentFrame;
    protected ColorPickerLayout colorPickerLayout;
    protected ScrollBarContainer scrollBarContainer;
    protected ColorPickerPanel colorPanelController;

    protected int fillColor;
    protected int borderColor;
    protected int substrateColor;
    protected int bubbleBorderColor;
    protected int bubbleColor;
    protected int bubbleGlowColor;
    protected int glowColor;

    protected TextCookie pendingTextCookie;
    /**
     * Indexed by the saved TEXT_EDITOR_FONT value when font selection falls back.
     */
    protected Vector<CustomFont> customFonts = new Vector<>();

    protected int currentMenuState = 0;

    /**
     * Loads the persisted text colours and splits each one into an opaque colour and an alpha. It
     * turns the alphas into slider progress values and restores the substrate shape and draw type.
     * It also drops a saved substrate texture that is no longer available.
     */
    protected void loadSubstrateSettings() {
        colorPanelController = new ColorPickerPanel(this, createEditorLayoutParams());
        colorPanelController.setColorViewEventListener((ColorChangeListener) this);
        colorPanelController.setColorBackground(getResources().getColor(com.ixlevia.core.R.color.component_background));
        
        fillColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_FILL_COLOR");
        // This runs before TEXT_EDITOR_BORDER_COLOR is read, so the read below sees whatever it
        // does to that setting.
        ensureBorderColor();
        borderColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");
        substrateColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
        bubbleBorderColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
        bubbleColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_COLOR");
        bubbleGlowColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR");

        // The stored default bubble colour is derived from the bubble border colour
        if (bubbleColor == -5194043) {
            bubbleColor = ColorPaletteView.getRandomColor(bubbleBorderColor);
        }

        // Each alpha has to be read here, before toOpaqueColor below strips it from the packed
        // colour. Swapping these two blocks would leave every alpha at full opacity.
        fillAlpha = getAlphaComponent(fillColor);
        borderAlpha = getAlphaComponent(borderColor);
        substrateAlpha = getAlphaComponent(substrateColor);
        borderAlpha2 = getAlphaComponent(bubbleColor);
        borderAlpha3 = getAlphaComponent(bubbleGlowColor);

        fillColor = toOpaqueColor(fillColor);
        borderColor = toOpaqueColor(borderColor);
        substrateColor = toOpaqueColor(substrateColor);
        bubbleBorderColor = toOpaqueColor(bubbleBorderColor);
        bubbleColor = toOpaqueColor(bubbleColor);
        bubbleGlowColor = toOpaqueColor(bubbleGlowColor);
        // Glow colour starts as the opaque fill colour.
        glowColor = fillColor;

        fillProgress = fromAlphaValue(fillAlpha);
        borderAlphaLevel = fromAlphaValue(borderAlpha);
        substrateProgress = fromAlphaValue(substrateAlpha);
        angleProgress = fromAlphaValue(borderAlpha2);
        bubbleGlowLevel = fromAlphaValue(bubbleGlowLevel);

        // These copies are the restore points for back navigation. alignProgress later rebuilds
        // the bubble glow alpha when the glow panel is left.
        opacityBackup = substrateProgress;
        alignProgress = bubbleGlowLevel;
        
        // categoryCount holds the substrate shape type, or 0 when none was ever saved.
        // defaultShapeType keeps that value so the back handler can put it back.
        categoryCount = AppContextProvider.getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") ? 
            AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") : 0;
        defaultShapeType = categoryCount;
        
        // The draw type is stored as an enum ordinal, so reordering or removing DrawType constants
        // changes what saved settings read back as. A stored value outside the enum's range makes
        // values()[...] throw.
        substrateDrawType = AppContextProvider.getSettings().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2") ? 
            DrawFigureBgHelper.DrawType.values()[AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2")] : defaultDrawType;
        // currentDrawType is copied before the texture checks below, so the fallbacks there change
        // only substrateDrawType.
        currentDrawType = substrateDrawType;
        
        if (AppContextProvider.getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
            backgroundBitmapId = AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            if (backgroundBitmapId != -1) {
                Texture texture = TextureManager.getInstance().getTexture(backgroundBitmapId);
                // A saved texture whose entry is gone, or whose pack was removed, is dropped. The
                // id becomes -1 and the draw type falls back to COLOR, and both are written back
                // so the next load does not check it again.
                if (texture == null || AppContextProvider.getPackagesStore().isRemoved(texture.getPackId())) {
                    lastCurveValue = -1;
                    backgroundBitmapId = -1;
                    // Settings values are written as strings.
                    AppContextProvider.getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
                    substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
                    AppContextProvider.getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(substrateDrawType.ordinal()));
                }
            } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
                substrateDrawType = defaultDrawType;
            }
        } else {
            backgroundBitmapId = 1;
        }
    }

    /**
     * Pack ids below 1150 open the gradient grid directly. Others are first mapped to their group
     * index.
     */
    protected void loadItem(int packId) {
        if (packId < 1150) {
            showGradientGrid(packId);
        } else {
            int groupId = GradientPacks.getInstance().getPackIndex(packId);
            setupGridAdapter(groupId, packId);
        }
    }

    @Override
    @TargetApi(16)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code is handled whatever the result code is. Every other code is handled
        // only on RESULT_OK.
        if (requestCode == 117) {
            if (!AppContextProvider.isPermissionGranted()) {
                showPermissionDialog();
                return;
            }
            if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                loadTextFromIntent();
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 130) {
                if (data != null) {
                    ArrayList<PhotoPath> paths = data.getParcelableArrayListExtra("SELECTED_PHOTOS_URL_LIST_KEY");
                    // On API 16 and up, a multi-select result may arrive as ClipData instead of
                    // the path list extra. Clip items without a URI are skipped.
                    if (AndroidVersion.isJellyBeanOrHigher() && paths == null && data.getClipData() != null) {
                        ClipData clipData = data.getClipData();

                        int cnt = clipData.getItemCount();
                        paths = new ArrayList<>();
                        for ( int i = 0; i < cnt; i++ ) {
                            ClipData.Item item = clipData.getItemAt(i);
                            if (item.getUri() != null) {
                                String filePath = MediaUriUtils.getPath(this, item.getUri(), false);
                                paths.add(PhotoPath.create(filePath, item.getUri().toString()));
                            }
                        }
                    }
                    Uri uri = data.getData();
                    // Only the first selected item becomes the texture. With 3 clip items, items 2
                    // and 3 are ignored. When the list is null or empty, the intent's own data URI
                    // is used instead.
                    String filePath = MediaUriUtils.getPath(this, paths != null && paths.size() > 0 ? Uri.parse(paths.get(0).getUri()) : uri, false);
                    int id = TextureManager.getInstance().addTexture(filePath);
                    Texture texture = TextureManager.getInstance().getTexture(id);
                    // The new texture is saved and marked used before it is applied to the editor.
                    texture.save();

                    TextureManager.markUsed(id);

                    textureId = id;
                    textEditorView.setTexture(textureId);
                    textEditorView.setTextureAlpha(textureAlpha);
                    applyPatternTexture(textureId);

                    refreshBottomPanel();
                    showTextureBottomBar(textureId != -1, 50, com.ixlevia.core.R.id.menu_fill_texture, borderProgress, false, true, false, false, true);
                }
            } else if (requestCode == 33) {
                resetSavedColors();

                // If loadSelectedFont returns false, the font falls back to the entry at the saved
                // TEXT_EDITOR_FONT index in customFonts.
                if (!loadSelectedFont()) {
                    CustomFont font = customFonts.elementAt(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FONT"));
                    textEditorView.setFont(font.getTypeface());
                    textEditorView.setFontId(font.getId());
                }

                boolean forceReload = false;
                // A download id that differs from the current borderAlphaValue replaces it and
                // forces the font list for that pack to reload.
                if (downloadId != -1 && borderAlphaValue != downloadId) {
                    borderAlphaValue = downloadId;
                    forceReload = true;
                }
                if (borderAlphaValue > 0) {
                    Pack pack = AppContextProvider.getPackagesStore().getPack(borderAlphaValue);
                    // A pack that is not found, or is installed, keeps its category, and reloads
                    // only when forced. A known but uninstalled pack drops back to category 0.
                    if (pack == null || pack.isInstalled()) {
                        if (forceReload) {
                            isAddonOpened = true;
                            loadFontsForCategory(borderAlphaValue);
                        }
                    } else {
                        borderAlphaValue = 0;
                        isAddonOpened = false;
                        loadFontsForCategory(0);
                    }
                } else {
                    loadFontsForCategory(0);
                }

            } else if (requestCode == 300 || requestCode == 1200) {
                // The editor switches to the downloaded pack only when it holds textures and is
                // installed. A missing extra gives pack id 0.
                if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
                    int packId = data.getExtras().getInt("LAST_DOWNLOADED_PACK_ID", 0);
                    if (AppContextProvider.getPackagesStore().hasContentType(packId, BasePackagesStore.ContentType.TEXTURES) && AppContextProvider.getPackagesStore().isInstalled(packId)) {
                        setPackId(packId);
                        showBottomBar(true, 50, com.ixlevia.core.R.id.menu_fill_texture, borderProgress, false, false);
                    }
                }
            }
        }
    }

    /**
     * Each check handles the innermost open state and returns, so their order sets priority. Glow
     * editing wins over the bubble texture menu, then grid mode, the colour picker, help, and so
     * on down.
     */
    @Override
    public void onBackPressed() {
        // The category is captured once, before any branch changes the menus.
        final int category = getActiveCategory();
        
        if (isGlowEnabled) {
            finishMaskEdit(false, true);
            return;
        }
        if (isBubbleEnabled) {
            showSubstrateTextureMenu(true);
            return;
        }
        if (gridMode) {
            // Grid mode goes back to the border gradient grid in menu state 6, and to the fill
            // gradient grid otherwise.
            showGradientGrid(currentMenuState == 6 ? borderGradientId : gradientId);
            return;
        }
        if (colorPickerLayout.isColorPicked()) {
            showEditMenu(false);
            return;
        }
        if (isAnyHelpEnabled()) {
            hideHelpView();
            return;
        }
        if (isAddonOpened && getActiveCategory() == com.ixlevia.core.R.id.menu_category_fonts) {
            isAddonOpened = false;
            borderAlphaValue = 0;
            loadFontsForCategory(0);
            return;
        }
        if (hasTextureLayout) {
            restoreSelectionState();
            return;
        }
        // With text present and any category other than "more", the discard prompt comes before
        // every check below it.
        if (textEditorView.hasText() && category != com.ixlevia.core.R.id.menu_category_more) {
            confirmDiscardChanges();
            return;
        }
        if (fontGridView.getVisibility() == View.VISIBLE) {
            updateMiniatureLayout();
            // This is read before hideTemplateGrid runs, so the decision below uses the value from
            // while the grid was open.
            final boolean keepChanges = keepTemplateChanges;

            hideTemplateGrid();
            textEditorView.nextFont();

            // The pending cookie is applied only when changes are not kept and the template
            // position or bubbleBorderId moved. It is then recorded and cleared so it is applied
            // just once.
            if (!keepChanges && (lastTemplatePosition != alignmentMode || bubbleBorderId != fontIndex2) && pendingTextCookie != null) {
                textEditorView.applyCookie(pendingTextCookie, false);
                textEditorView.setTextTemplatePosition(alignmentMode);
                glowColor = textEditorView.getGlowColor();
                lastTemplatePosition = alignmentMode;
                bubbleBorderId = fontIndex2;
                saveEditorState();
                pendingTextCookie = null;
            }

            updateBottomBar(false, 0, 0, 0, false, false, true);
            showMoreButton();
            return;
        }

        // In states 1 and 8, the first back closes the palette and the second leaves the menu.
        // These paths then fall through to the common tail at the end.
        if (currentMenuState == 1) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showColorBottomBar(textureId == -1 && gradientId == -1, 50, com.ixlevia.core.R.id.menu_fill_color, fillProgress, false, false, false, true);
                return;
            }
            currentMenuState = 0;
            hideMiniatures();
        } else if (currentMenuState == 8) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showColorBottomBar(textureId == -1 && gradientId == -1, 50, com.ixlevia.core.R.id.menu_fill_color, fillProgress, false, false, false, true);
                return;
            }
            currentMenuState = 0;
            // Leaving state 8 also turns multi-colour mode off.
            textEditorView.setMultiColorMode(false);
            hideMiniatures();
        } else if (currentMenuState == 6) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showColorBottomBar(true, 50, com.ixlevia.core.R.id.menu_border_size, borderSizeProgress, false, false, false, true);
            } else if (colorPanelController.isVisible()) {
                updateMiniatureLayout();
                textEditorView.nextFont();
                colorPanelController.setVisible(false);
                hideMiniatures();
                applyPendingChanges();
                showBottomBar(true, 50, com.ixlevia.core.R.id.menu_border_size, borderSizeProgress, true, false);
                updateEditorState();
            } else if (browsePanel.getVisibility() != View.VISIBLE) {
                currentMenuState = 0;
                if (resetColorsOnClose) {
                    resetSavedColors();
                }
                clearPendingState();
                setHeaderVisible(true);
                applyPendingChanges();
                updateBottomBar(false, 0, 0, 0, false, false, true);
                resetMenu();
                borderOptionsLayout.setVisibility(View.GONE);
            } else {
                hasTextureLayout = false;
                applyPendingChanges();
                hideMiniatures();
                updateMiniatureLayout();
                textEditorView.nextFont();
                updateEditorState();
                showBottomBar(true, 50, com.ixlevia.core.R.id.menu_border_size, borderSizeProgress, true, false);
            }
            // State 6 always returns here, so the common tail below never runs for it.
            return;
        } else if (isBubbleMenuOpen) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                hideStyleGrid();
                return;
            }
            if (bubbleGlowPanel.getVisibility() == View.VISIBLE) {
                if (colorPanelController.isVisible()) {
                    updateMiniatureLayout();
                    colorPanelController.setVisible(false);
                    textEditorView.setBubbleGlowColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    textEditorView.setGlowAlpha(alignProgress);
                    // Glow size is shown as a percentage, so a size of 0.5F appears as 50.
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_size, Math.round(textEditorView.getBubbleGlowSize() * 100.0F), true, false);
                } else {
                    bubbleGlowPanel.setVisibility(View.GONE);
                    bubbleGlowColor = toOpaqueColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    textEditorView.setBubbleGlowColor(bubbleGlowColor);
                    borderAlpha3 = toAlphaValue(alignProgress);
                    textEditorView.setBubbleGlowAlpha(borderAlpha3);
                    // alignmentId maps to glow size by dividing by 100. For example, 50 becomes
                    // 0.5F.
                    textEditorView.setBubbleGlowSize(alignmentId / 100.0F);
                    showBubbleOptions();
                }
                return;
            }
            if (bottomToolsLayout.getVisibility() != View.VISIBLE) {
                isBubbleMenuOpen = false;
                currentMenuState = 0;
                if (colorPanelController.isVisible()) {
                    updateMiniatureLayout();
                    colorPanelController.setVisible(false);
                    showBottomBar(false, 0, 0, 0, true, false);
                }
                if (alignLayout.getVisibility() == View.VISIBLE) {
                    applyPendingChanges();
                    resetAlignMenu();
                    textEditorView.nextFont();
                }
                hideFontMenu();
                return;
            }
            if (!colorPanelController.isVisible()) {
                bottomToolsLayout.setVisibility(View.GONE);
                hideFontMenu();
                isBubbleMenuOpen = false;
                currentMenuState = 0;
                return;
            }
            updateMiniatureLayout();
            colorPanelController.setVisible(false);
            if (currentMenuState == 4) {
                bubbleBorderColor = AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
                textEditorView.setBubbleBorderColor(bubbleBorderColor);
                // Border size is the progress divided by 5. For example, 50 becomes 10.0F.
                textEditorView.setBubbleBorderSize(bubbleBorderProgress / 5.0F);
            } else {
                bubbleColor = toOpaqueColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_COLOR"));
                textEditorView.setBubbleColor(bubbleColor);
                borderAlpha2 = toAlphaValue(angleProgress);
                textEditorView.setBubbleColorAlpha(borderAlpha2);
            }
            showBottomBar(false, 0, 0, 0, true, false);
            return;
        } else {
            if (fillLayout.getVisibility() == View.VISIBLE) {
                // With no background enabled, the substrate is cleared to full opacity, a
                // transparent colour and no shape.
                if (!backgroundEnabled) {
                    textEditorView.setOpacity(100);
                    textEditorView.setBackgroundColor(0);
                    textEditorView.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                } else {
                    restoreDrawState();
                }
                applyTextFlags(true);
                clearSubstrate();
                resetMenu();
                clearPendingState();
                setHeaderVisible(true);
                return;
            }
            if (currentMenuState == 7) {
                if (colorPanelController.isPaletteVisible()) {
                    colorPanelController.hidePalette();
                    showColorBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false, false, true);
                } else if (colorPanelController.isVisible()) {
                    colorPanelController.getColorView().toggleLastSelection();
                    colorPanelController.setVisible(false);
                    updateMiniatureLayout();
                    bubbleGlowPanel.setVisibility(View.VISIBLE);
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false);
                } else {
                    clearCharColors(glowSize, glowAlpha);
                }
                return;
            }
            if (isOutlineEnabled) {
                hideTextEffects();
                resetLineSpacing();
                updateBottomBar(false, 0, 0, 0, false, false, true);
                showMoreButton();
                return;
            }
            if (fontMenuLayout.getVisibility() == View.VISIBLE) {
                closeFontMenuLayout();
                return;
            }
            if (listView.getVisibility() == View.VISIBLE && listView.getAdapter() instanceof MiniatureAdapter) {
                MiniatureAdapter miniAdapterCurrent = (MiniatureAdapter) listView.getAdapter();
                if (miniAdapterCurrent.getContentType() == 21) {
                    setBottomLayoutVisible(true);
                    resetOpacity();
                    resetEffects();
                    clearPendingState();
                } else if (miniAdapterCurrent.getContentType() == 19) {
                    toggleMenuVisibility(false);
                } else {
                    // Any other miniature list restores the shape type read at load.
                    categoryCount = defaultShapeType;
                    resetLayout();
                    hideFontMenu();
                }
                return;
            }
            if (colorPanelController.isVisible()) {
                if (colorPanelController.isPaletteVisible()) {
                    colorPanelController.hidePalette();
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_fill_color, fillProgress, false, false);
                    return;
                }
                currentMenuState = 0;
                colorPanelController.getColorView().toggleLastSelection();
                textEditorView.nextFont();
                textEditorView.invalidate();
            } else if (!isEditingMask()) {
                // With text present, an open scroll bar container applies the pending changes.
                // Without one, the user is asked to confirm discarding.
                if (textEditorView != null && textEditorView.hasText()) {
                    if (scrollBarContainer != null) {
                        applyPendingChanges();
                        updateBottomBar(false, 0, 0, 0, false, false, true);
                    } else {
                        confirmDiscardChanges();
                    }
                    return;
                }
                // Result code 0 is RESULT_CANCELED. The bitmap cache is cleared only in this mode.
                if (cancelResultOnBack) {
                    BitmapCache.getInstance().clear(null);
                    setResult(0);
                }
                hideKeyboard();
                super.onBackPressed();
                return;
            } else {
                setMaskEditMode(false);
                updatePhraseSelection(lastBorderTextureId);
                showBottomBar(false, 0, 0, 0, true, false);
                return;
            }
        }
        // This tail is reached only from menu states 1 and 8 and from closing the colour panel at
        // 565.
        clearPendingState();
        setHeaderVisible(true);
        applyPendingChanges();
        updateBottomBar(false, 0, 0, 0, false, false, true);
    }

}
