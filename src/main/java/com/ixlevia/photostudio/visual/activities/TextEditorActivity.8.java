package com.ixlevia.photostudio.visual.activities;

import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextCookie;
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
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.PaletteViewListener;
import com.ixlevia.photostudio.visual.components.TextComponent;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener, CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.HelpListener, ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, PaletteViewListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int blurRadiusLevel;
    protected int lineSpacingProgress;
    protected int columnWidth;
    protected float borderSize;
    protected float savedScaleFactor;
    protected boolean lineSpacingMode;
    protected boolean textChanged;
    protected boolean backgroundEnabled;
    protected boolean borderEnabled;
    protected boolean savedPathFlipVertical;
    protected boolean savedPathFlipHorizontal;
    protected int colorIndex;
    protected int substrateThickness;
    protected int categoryIndex;
    protected int savedStyleId;
    protected int savedStyleCategoryId;
    protected int templateFontId;
    protected int glowColor;
    protected GridView stylesGrid;
    protected AdapterView<ListAdapter> listView;
    protected LinearLayout optionsLayout;
    protected View glowSizeTab;
    protected View glowColorTab;
    protected View lineSpacingView;
    protected ImageView moreButton;
    protected GridView miniaturesGrid;
    protected DrawFigureBgHelper.DrawType drawType;
    protected boolean moreButtonDisabled;
    protected boolean packSelected;
    protected TextCookie selectedCookie;
    protected TextCookie originalCookie;
    protected TextEditorView textEditorView;
    protected ColorPickerPanel colorPanelController;
    protected LinearLayout categoriesLayout;
    protected ImageView categoryIcon;
    protected LinearLayout glowPanel;
    protected GridView fontsGrid;
    protected FrameLayout contentFrame;
    private boolean isMaskMode;
    protected DrawFigureBgHelper.DrawType savedDrawType;
    protected MiniatureAdapter miniatureAdapter;
    protected HashMap<Integer, Integer> charColors;
    protected int fillColor;
    protected int borderColor;
    protected int substrateColor;
    protected int itemIndex;
    protected int shapeIndex;
    protected int menuId;
    protected int selectedCategoryId;
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundTextureId = -1;
    protected int fillAlpha = 255;
    protected int textureAlpha = 100;
    protected int gradientAlpha = 100;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int shadowAlpha = 255;
    protected int fillAlphaProgress = 100;
    protected int textureAlphaProgress = 100;
    protected int gradientAlphaProgress = 100;
    protected int borderAlphaProgress = 100;
    protected int borderSizeProgress = 50;
    protected int substrateAlphaProgress = 50;
    protected int textScaleProgress = 50;
    protected int glowSize = -1;
    protected int glowAlpha = -1;
    protected int bubbleGlowAlphaProgress = 100;
    protected int savedTextureId = -1;
    protected int savedGradientId = -1;
    protected int savedShapeIndex = -1;
    protected int savedFillAlphaProgress = 100;
    protected int savedTextureAlphaProgress = 100;
    protected int savedGradientAlphaProgress = 100;
    protected int savedBorderSizeProgress = 50;
    protected int styleId = -1;
    protected int styleCategoryId = -1;
    protected int pathId = -1;
    protected int pathVerticalPosition = 50;
    protected int pathHorizontalOffset = 0;
    protected int pathTextSize = 100;
    protected int savedPathVerticalPosition = 50;
    protected int savedPathHorizontalOffset = 0;
    protected int savedPathTextSize = 100;
    protected float borderSizeStep = 0.15F;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected int currentMenuState = 0;
    protected ColorListener charColorListener = new ColorListener() {
        @Override
        public void onColorChanged(int color) {
            fillColor = color;
            textEditorView.setCharColor(color);
        }
    };

    protected void applyTemplate() {
        MagicTemplateManager manager = MagicTemplateManager.getInstance();
        TextEditorMagicTemplate template = manager.getNextTemplate(this);
        // With no template left to apply, nothing in the editor changes.
        if (template == null) {
            return;
        }

        templateFontId = template.getFontId();
        templatePackId = template.getPackId();
        BasePackagesStore packagesStore = AppContextProvider.getPackagesStore();
        // the template needs a pack that is neither installed nor available yet
        if (templatePackId > 0 && !packagesStore.getPack(templatePackId).isInstalled() && !packagesStore.getPack(templatePackId).isPurchased()) {
            manager.showPurchaseDialog(this, templatePackId);
            return;
        }
        // Installed pack fonts load from the pack; a pack id of 0 with a positive font id means a
        // font outside any pack.
        if (templatePackId > 0 && packagesStore.getPack(templatePackId).isInstalled()) {
            loadPackFont(templateFontId, templatePackId);
        } else if (templateFontId > 0 && templatePackId == 0) {
            loadFont(templateFontId);
        }

        CustomFont font = FontLibrary.getInstance().getFont(textEditorView.getFontId());
        // indexOf gives -1 when the font is not in customFonts, and that -1 is what gets stored.
        int fontIndex = customFonts.indexOf(font);
        AppContextProvider.getSettings().putInt("TEXT_EDITOR_FONT", fontIndex);
        AppContextProvider.getSettings().putInt("TEXT_EDITOR_FONT_ID", textEditorView.getFontId());

        // The current and saved copies start equal, so the template values become the new
        // baseline.
        gradientId = savedGradientId = template.getGradientId();
        fillColor = substrateColor = template.getTextColor();
        savedFillAlphaProgress = template.getTextAlpha();
        fillAlpha = toAlphaValue(savedFillAlphaProgress);
        textureId = savedTextureId = template.getTextureId();
        borderColor = template.getBorderColor();
        borderAlphaProgress = template.getBorderAlpha();
        borderAlpha = toAlphaValue(borderAlphaProgress);
        // The template border size is truncated to an int progress before being converted back to
        // a size.
        borderSizeProgress = savedBorderSizeProgress = (int) template.getBorderSize();
        borderSize = toBorderSize((float) borderSizeProgress);
        int shadowRadius = template.getShadowRadius();
        int shadowAlphaProgress = template.getShadowAlpha();
        glowColor = template.getGlowColor();
        glowAlpha = template.getGlowAlpha();
        glowSize = template.getGlowSize();
        shapeType = template.getShapeType();
        shapeIndex = savedShapeIndex = DrawFigureBgHelper.indexOfShapeType(shapeType);
        drawType = savedDrawType = template.getDrawType();
        substrateAlpha = template.getSubstrateAlpha();
        substrateAlphaProgress = toAlphaProgress(substrateAlpha);
        substrateColor = template.getSubstrateColor();

        // A zero alpha or zero colour is treated as "not set", so the stored setting keeps its
        // previous value.
        if (fillAlpha != 0 && fillColor != 0) {
            AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_COLOR", combineArgb(fillAlpha, fillColor));
        }
        if (borderAlpha != 0 && borderColor != 0) {
            AppContextProvider.getSettings().putInt("TEXT_EDITOR_BORDER_COLOR", combineArgb(borderAlpha, borderColor));
        }
        if (substrateAlpha != 0 && substrateColor != 0) {
            AppContextProvider.getSettings().putInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", combineArgb(substrateAlpha, substrateColor));
        } else if (substrateColor == 0) {
            substrateColor = toOpaqueColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
        }

        // Fill precedence: multi-colour first, then gradient, then texture, then plain colour.
        // Only the plain-colour branch clears texture and gradient.
        if (template.getMultiColorType() != TextEditorMagicTemplate.MultiColorType.NONE) {
            // take the colors of the background, most frequent first
            Palette.Builder paletteBuilder = new Palette.Builder(textEditorView.getBackgroundBitmap());
            // At most 16 colours are taken from the background.
            paletteBuilder.maximumColorCount(16);
            Palette palette = paletteBuilder.generate();

            ArrayList<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
            Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch o1, Palette.Swatch o2) {
                    // Sorts by descending population, so the most frequent colour comes first.
                    // Populations are pixel counts, so the subtraction cannot overflow.
                    return o2.getPopulation() - o1.getPopulation();
                }
            });

            ArrayList<Integer> colors = new ArrayList<>();
            for (Palette.Swatch swatch : swatches) {
                colors.add(swatch.getRgb());
            }

            template.applyMultiColor(textEditorView.getTextComponent(), colors);
        } else if (gradientId != -1) {
            textEditorView.setGradientId(gradientId);
        } else if (textureId != -1) {
            textEditorView.setTexture(textureId);
        } else {
            textEditorView.setTextColor(combineArgb(fillAlpha, fillColor));
            textEditorView.setTexture(-1);
            textEditorView.setGradientId(-1);
        }

        // These are stored even when -1, so "none" is persisted too.
        AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_TEXTURE", textureId);
        AppContextProvider.getSettings().putInt("TEXT_EDITOR_FILL_GRADIENT", gradientId);

        if (borderSizeProgress > 0) {
            textEditorView.setBorderSize(borderSize);
            // Below full alpha the alpha is folded into the colour; at 100 the plain colour is
            // used.
            if (borderAlphaProgress < 100) {
                textEditorView.setBorderColor(combineArgb(borderAlpha, borderColor));
            } else {
                textEditorView.setBorderColor(borderColor);
            }
            textEditorView.setBorderAlpha(borderAlpha);
        } else {
            clearBorderStyle();
        }

        // Glow applies only with a positive size; otherwise it is reset with -1 for size and
        // alpha.
        if (glowSize > 0) {
            applyGlowSize();
            applyGlowAlpha();
            textEditorView.setGlowColor(glowColor);
        } else {
            resetGlow(-1, -1);
        }

        textEditorView.setShapeType(shapeType);
        textEditorView.setDrawType(drawType);
        textEditorView.setBackgroundColor(substrateColor);
        textEditorView.setOpacity(substrateAlpha);
        textEditorView.refreshTextView();
        // Any earlier shadow is cleared first, so a template without a shadow leaves none behind.
        textEditorView.clearShadowLayer();

        if (shadowRadius > 0) {
            textEditorView.setShadowEnabled(true);
            textEditorView.setShadowOffset(template.getShadowDx(), template.getShadowDy());
            textEditorView.setShadowRadius(shadowRadius);
            textEditorView.setShadowAlpha(toAlphaValue(shadowAlphaProgress));
            textEditorView.applyShadowLayer();
        } else {
            textEditorView.setShadowEnabled(false);
            textEditorView.clearShadowLayer();
        }

        textEditorView.invalidate();
        // The scale factor is saved last, after every style change has reached the view.
        saveScaleFactor();
    }

    public void showMoreButton() {
        // This only ever makes the button visible; it never hides it.
        if (moreButtonDisabled) {
            return;
        }
        if (!isMaskMode && selectedCategoryId == R.id.menu_category_more) {
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast applies to size alone, so the fraction is dropped before scaling; the final minus
     * 50 matches the offset the scroll bars use, where adding 50 back gives the stored progress.
     */
    protected int toProgress(float size) {
        return (int) size * 100 / EditorConstants.MAX_BORDER_SIZE - 50;
    }

    @Override
    public void setPackId(int packId) {
        packSelected = true;
        Vector<Miniature> miniatures = TextureManager.getInstance().getPackTextures(packId);
        int mode;
        // Mode 2 is browse mode, used only while the category panel shows the browse icon; every
        // other case uses mode 0.
        if (categoriesLayout.getVisibility() == View.VISIBLE && categoryIcon.getId() == R.id.menu_category_browse) {
            mode = 2;
        } else {
            mode = 0;
        }
        // An adapter is reused only when its mode matches; otherwise a new one is built for that
        // mode.
        if (miniatureAdapter != null && miniatureAdapter.getMode() == mode) {
            miniatureAdapter.setItems(miniatures);
        } else {
            miniatureAdapter = new MiniatureAdapter(this, miniatures, mode, columnWidth, 1);
        }
        if (mode == 2) {
            miniatureAdapter.setBrowseMode(true);
        } else {
            miniatureAdapter.setBrowseMode(false);
        }
        // restore selection in the grid; state 6 is the border menu
        int selectedId = categoriesLayout.getVisibility() == View.VISIBLE
                ? categoryIcon.getId() == R.id.menu_category_gradient
                        ? currentMenuState == 6 ? borderGradientId : gradientId
                        : currentMenuState == 6 ? borderTextureId : textureId
                : backgroundTextureId;
        setGridAdapter(miniatureAdapter, selectedId);
    }

    protected void resetGlow(int size, int alpha) {
        // Returns the menu to state 0, closes the glow panel and shows the bottom bar again.
        currentMenuState = 0;
        glowSize = size;
        glowAlpha = alpha;

        textEditorView.setGlowSize(glowSize);
        glowPanel.setVisibility(View.GONE);
        setBottomLayoutVisible(true);
        showBottomBar(false, 0, 0, 0, false, false, true);
        showMoreButton();
        applyFontPanel();
    }

    // change state in the bottom panel
    protected void onMenuItemClick(View v) {
        // Clicks are ignored while the menu list is hidden.
        if (listView.getVisibility() != View.VISIBLE) return;

        int id = v.getId();

        // Any item other than line spacing closes line-spacing mode first.
        if (id != R.id.text_editor_line_spacing && lineSpacingMode) {
            closeAddOns();
        }

        // The clear button stays only for the two alignment items.
        if (id != R.id.menu_align_horizontal && id != R.id.menu_align_vertical) {
            hideClearButton();
        }

        // The list state is saved before any branch changes the panels.
        saveListViewState();

        if (id == R.id.text_editor_color) {
            // Menu states in this class: 1 is colour, 6 is border, 7 is glow and 8 is
            // per-character colour. 4 and 5 select the bubble branches in onScrollBarChanged2.
            currentMenuState = 1;
            setBottomMenuVisible(false);

            findViewById(R.id.menu_category_multi_color).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_category_browse).setVisibility(View.VISIBLE);

            charColors = null;
            // A text selection takes precedence over texture and gradient.
            if (textEditorView.hasSelection()) {
                // coloring of the selected characters
                currentMenuState = 8;
                selectCategory(R.id.menu_category_multi_color);
                showCategoriesPanel();
                miniaturesGrid.setVisibility(View.GONE);
                charColors = textEditorView.getCharColors();

                textEditorView.setMultiColorMode(true);
                textEditorView.setCharColor(fillColor);

                showColorPalette(fillColor, charColorListener);

                showBottomBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);

            } else if (textureId != -1 || gradientId != -1) {
                // A texture takes precedence over a gradient when both are set.
                if (textureId != -1) {
                    savedTextureId = textureId;

                    listView.setVisibility(View.GONE);

                    // Textures that are not user, available or background textures open under the
                    // texture category; all others open under browse.
                    if (!TextureManager.isUserTextureId(textureId) && !TextureManager.isTextureAvailable(textureId) && !TextureManager.isBackgroundTexture(textureId)) {
                        selectCategory(R.id.menu_category_texture);
                        applyTexture(textureId);
                        showBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaProgress, false, false);
                    } else {
                        selectCategory(R.id.menu_category_browse);
                        applyPatternTexture(textureId);
                        showBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaProgress, false, false, false, false, true);
                    }

                    colorPanelController.setVisible(false);

                    showCategoriesPanel();

                    // Auto-select possible pack
                    int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                    // When the texture's pack is installed, the grid switches to that pack and the
                    // bottom bar is shown again without the extra flags.
                    if (packId > 0 && AppContextProvider.getPackagesStore().isPackInstalled(packId)) {
                        setPackId(packId);
                        showBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaProgress, false, false);
                    }

                    savedTextureAlphaProgress = textureAlphaProgress;
                    textEditorView.setTexture(textureId);
                    textEditorView.setTextureAlpha(textureAlpha);
                } else {
                    savedGradientId = gradientId;

                    listView.setVisibility(View.GONE);
                    selectCategory(R.id.menu_category_gradient);
                    colorPanelController.setVisible(false);

                    loadItem(gradientId);

                    showCategoriesPanel();

                    savedGradientAlphaProgress = gradientAlphaProgress;
                    showBottomBar(true, 50, R.id.menu_fill_gradient, gradientAlphaProgress, false, false);
                    textEditorView.setGradientId(gradientId);
                    textEditorView.setGradientAlpha(gradientAlpha);
                }
            } else {
                selectCategory(R.id.menu_category_color);
                showCategoriesPanel();
                miniaturesGrid.setVisibility(View.GONE);
                resetFillColor();

                savedFillAlphaProgress = fillAlphaProgress;
                showBottomBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);
            }
            updateActivePanel();

        } else if (id == R.id.text_editor_background) {
            setBottomMenuVisible(false);
            backgroundEnabled = textEditorView.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            saveDrawState();
            refreshBackground();

        } else if (id == R.id.text_editor_border) {
            currentMenuState = 6;
            setBottomMenuVisible(false);

            // A border matching the fill would be invisible, so it gets a random colour instead.
            if (borderColor == fillColor) {
                // replace border color
                borderColor = ColorPaletteView.getRandomColor(borderColor);
                AppContextProvider.getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineArgb(borderAlpha, borderColor)));
            }

            showMainPanel();

            // A zero size is raised to 50, so opening the menu gives a visible border.
            if (borderSizeProgress == 0) {
                borderSizeProgress = 50;
            }
            // The border counts as enabled only when the view's current size is above 0.
            borderEnabled = Float.compare(textEditorView.getBorderSize(), 0.0F) == 1;
            savedBorderSizeProgress = borderSizeProgress;

            showBottomBar(true, 50, R.id.menu_border_size, borderSizeProgress, true, false);
            borderSize = toBorderSize((float) borderSizeProgress);

            // The scale factor is saved only when the border size will change.
            if (Float.compare(borderSize, textEditorView.getBorderSize()) != 0) {
                saveScaleFactor();
            }

            showBorderOptions();
            applyBorderSizePost();

        } else if (id == R.id.text_editor_shadow) {
            setBottomMenuVisible(false);
            showShadowOptions();

        } else if (id == R.id.text_editor_styles) {
            initFontStyleGrid();
            selectedCookie = null;
            originalCookie = (TextCookie) textEditorView.getCookie();
            // The original cookie takes the stored font index so that it can be restored later.
            originalCookie.setFontIndex(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FONT"));
            savedStyleId = styleId;
            savedStyleCategoryId = styleCategoryId;

        } else if (id == R.id.text_editor_aligment) {
            toggleAlignmentMode();
            showBottomBar(false, 0, 0, 0, false, false, true);

        } else if (id == R.id.text_editor_glow) {
            currentMenuState = 7;
            setBottomMenuVisible(false);

            glowPanel.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            glowColorTab.setSelected(false);
            glowSizeTab.setSelected(true);

            applyGlowSize();
            applyGlowAlpha();
            textEditorView.setGlowColor(glowColor);

            showBottomBar(true, 50, R.id.menu_glow_size, textEditorView.getGlowSize(), true, false);

        } else if (id == R.id.text_editor_line_spacing) {
            lineSpacingMode = true;
            v.setSelected(true);
            lineSpacingView = v;
            lineSpacingProgress = TextComponent.toLineSpacingProgress(textEditorView.getLineSpacingMultiplier());
            showBottomBar(true, 50, R.id.menu_line_spacing, lineSpacingProgress, true, false);

        } else if (id == R.id.menu_align_vertical) {
            alignVertically();
            applyFontPanel();
            showBottomBar(false, 0, 0, 0, false, false, true);

        } else if (id == R.id.menu_align_horizontal) {
            alignHorizontally();
            applyFontPanel();
            showBottomBar(false, 0, 0, 0, false, false, true);

        } else if (id == R.id.text_editor_path) {
            // remember the path settings to restore them on cancel
            savedPathVerticalPosition = pathVerticalPosition;
            savedPathHorizontalOffset = pathHorizontalOffset;
            TextPathDetails textPathDetails = textEditorView.getTextComponent().getTextPathDetails();
            // The float size is stored as a percentage: 1.0 gives 100.
            savedPathTextSize = (int) (textPathDetails.getTextSize() * 100.0F);
            savedPathFlipVertical = textPathDetails.isFlipVertical();
            savedPathFlipHorizontal = textPathDetails.isFlipHorizontal();
            setBottomMenuVisible(false);
            textEditorView.enableTextPathMode();
            selectTextPath(pathId);

        } else if (id == R.id.text_menu_flip_horizontal) {
            // Each click toggles the flip state.
            textEditorView.setFlipHorizontal(!textEditorView.isFlipHorizontal());

        } else if (id == R.id.text_menu_flip_vertical) {
            textEditorView.setFlipVertical(!textEditorView.isFlipVertical());

        } else if (id == R.id.text_editor_mask) {
            selectMask(textEditorView.getMaskId());
        }
    }

    @Override
    public void onScrollBarChanged2(CustomScrollBar customScrollBar) {
        // Most bars are stored as 50 + progress, so bar value 0 stores 50. Blur, thickness, line
        // spacing and bubble glow alpha keep the raw value.
        int progress = customScrollBar.getProgress();
        int id = customScrollBar.getId();

        if (id == R.id.menu_border_size) {
            if (currentMenuState == 4) {
                // Integer division: bar 0 gives (50 + 0) / 5 = 10, and bar 3 gives 53 / 5 = 10 as
                // well.
                textEditorView.setBubbleBorderSize((50 + progress) / 5);
            } else {
                borderSizeProgress = 50 + progress;
                borderSize = toBorderSize((float) borderSizeProgress);

                applyBorderSizePost();
                applyBorderColorPost();
            }
        } else if (id == R.id.menu_border_transparency) {
            borderAlphaProgress = 50 + progress;
            borderAlpha = toAlphaValue(borderAlphaProgress);
            applyBorderColorPost();
            textEditorView.setBorderAlpha(borderAlpha);
        } else if (id == R.id.menu_text_path_v_position) {
            pathVerticalPosition = 50 + progress;
            textEditorView.getTextComponent().getTextPathDetails().setVerticalPosition(pathVerticalPosition / 100.0F);
        } else if (id == R.id.menu_text_path_h_offset) {
            pathHorizontalOffset = 50 + progress;
            textEditorView.getTextComponent().getTextPathDetails().setHorizontalOffset(pathHorizontalOffset / 100.0F);
        } else if (id == R.id.menu_path_text_size) {
            pathTextSize = 50 + progress;
            textEditorView.getTextComponent().getTextPathDetails().setTextSize(pathTextSize / 100.0F);
        } else if (id == R.id.menu_glow_size) {
            if (currentMenuState == 5) {
                // The bubble glow size is a float fraction: bar 0 gives 0.5.
                textEditorView.setBubbleGlowSize((customScrollBar.getProgress() + 50) / 100.0F);
            } else {
                textEditorView.setGlowSize(50 + progress);
            }
        } else if (id == R.id.menu_glow_color) {
            if (currentMenuState == 5) {
                bubbleGlowAlphaProgress = customScrollBar.getProgress();
                // The bubble glow alpha keeps the raw bar value but adds 50 when converting. For
                // example, bar 0 gives 255 * 50 / 100 = 127.5, which is truncated to 127.
                int alpha = (int) (255 * (bubbleGlowAlphaProgress + 50) / 100.0F);
                textEditorView.setBubbleGlowAlpha(alpha);
            } else {
                textEditorView.setGlowAlpha(50 + progress);
            }
        } else if (id == R.id.menu_shadow_radius) {
            textEditorView.setShadowRadius(50 + progress);
        } else if (id == R.id.menu_shadow_alpha) {
            textEditorView.setShadowAlpha(toAlphaValue(50 + progress));
        } else if (id == R.id.menu_text_scale) {
            // The scale is reapplied only when the stored value actually changes, so repeated
            // events at the same position do nothing.
            if (textScaleProgress != 50 + progress) {
                textScaleProgress = 50 + progress;
                textEditorView.setTextScale(textScaleProgress);
            }
        } else if (id == R.id.menu_substrate_fill_blur) {
            blurRadiusLevel = progress;
            textEditorView.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
            textEditorView.setBlurRadiusLevel(blurRadiusLevel);
        } else if (id == R.id.menu_substrate_alpha) {
            substrateAlphaProgress = 50 + progress;
            substrateAlpha = toAlphaValue(substrateAlphaProgress);
            textEditorView.setOpacity(substrateAlpha);
        } else if (id == R.id.menu_substrate_thickness) {
            substrateThickness = progress;
            int thickness = toThickness(substrateThickness);
            // Opacity is pushed again before the thickness so the shape keeps the current
            // substrate alpha.
            textEditorView.setOpacity(substrateAlpha);
            textEditorView.setThickness(thickness);
        } else if (id == R.id.menu_fill_texture) {
            textureAlphaProgress = 50 + progress;
            // Texture alpha is the progress value itself, with no toAlphaValue conversion as fill
            // uses. Gradient alpha below works the same way.
            textureAlpha = textureAlphaProgress;
            textEditorView.setTextureAlpha(textureAlpha);
        } else if (id == R.id.menu_fill_gradient) {
            gradientAlphaProgress = 50 + progress;
            gradientAlpha = gradientAlphaProgress;
            textEditorView.setGradientAlpha(gradientAlpha);
        } else if (id == R.id.menu_fill_color) {
            fillAlphaProgress = 50 + progress;
            fillAlpha = toAlphaValue(fillAlphaProgress);
            // The current colour's alpha is stripped and replaced with the new one, so the hue
            // stays unchanged.
            textEditorView.getTextComponent().setColor(combineArgb(fillAlpha, toOpaqueColor(textEditorView.getTextColor())));
            textEditorView.setColorAlpha(fillAlpha);
        } else if (id == R.id.menu_line_spacing) {
            lineSpacingProgress = progress;
            textEditorView.setLineSpacingMultiplier(TextComponent.toLineSpacingMultiplier(lineSpacingProgress));
        } else if (id == R.id.menu_bubble_color) {
            int alpha = (int) (255 * (customScrollBar.getProgress() + 50) / 100.0F);
            textEditorView.setBubbleColorAlpha(alpha);
        }

        applyCustomScrollBarPost();
    }
}
