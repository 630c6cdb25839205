package com.ixlevia.photostudio.visual.activities;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.constants.AppConstants;
import com.ixlevia.photostudio.listeners.AlphaChangeListener;
import com.ixlevia.photostudio.listeners.BorderListener;
import com.ixlevia.photostudio.listeners.BubbleListener;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TouchListener;
import com.ixlevia.photostudio.utils.history.UndoHistory;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.TextComponent;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener, CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.HelpViewListener, ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int blurRadiusLevel;
    protected int lineSpacingIndex;
    protected int columnCount;
    protected int columnWidth;
    protected int[] colorPalette;
    protected boolean isMenuOpened;
    protected boolean fontsLoaded;
    protected int blurRadiusSaved;
    protected int fontIndex;
    protected int glowColor;
    protected GridView fontGridView;
    protected View miniatureLayout;
    protected View colorPanel;
    protected AdapterView<ListAdapter> listView;
    protected LinearLayout bottomLayout;
    protected View fakePageView;
    protected View alignmentPanel;
    protected View glowSizeView;
    protected View glowColorView;
    protected View fillPanelView;
    protected View isSubstrateMode;
    protected View alignPanelView;
    protected View secondaryToolView;
    protected ColorPickerLayout colorPickerLayout;
    protected BottomBar bottomBar;
    protected View bottomBarLayout;
    protected GridView colorGrid;
    protected ImageView leftIconView;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean isDialogShowing;
    protected boolean isTouchLocked;
    protected boolean isHelpShown;
    protected TextEditorView textEditorView;
    protected FrameLayout canvasContainer;
    protected LinearLayout browsePanel;
    protected LinearLayout borderPanelView;
    protected LinearLayout fillLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowPanel;
    protected LinearLayout fontMenuLayout;
    protected LinearLayout alignLayout;
    protected LinearLayout alignToolsLayout;
    protected GridView fontGrid;
    protected FrameLayout contentFrame;
    private boolean isMaskMode;
    private boolean isCustomTextureSet;
    protected FontAdapter fontAdapter;
    protected BubbleManager cacheManager;
    protected Drawable backgroundDrawable;
    protected String anotherAppPackageName;
    protected int fillColor;
    protected int borderColor;
    protected int substrateColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int defaultShapeType;
    protected int bottomMenuId;
    protected int currentCategory;
    /**
     * For these ids -1 means none is selected.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int fillAlpha = 255;
    protected int opacityProgress = 100;
    protected int scaleProgress = 100;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int borderAlpha2 = 255;
    protected int borderAlpha3 = 255;
    protected int fillProgress = 100;
    protected int backgroundProgress = 100;
    protected int borderAlphaLevel = 100;
    protected int borderSizeProgress = 50;
    protected int substrateProgress = 50;
    protected int glowSize = -1;
    protected int glowAlpha = -1;
    protected int categoryCount = -1;
    protected int borderProgress = 100;
    protected int borderLevelSaved = 50;
    protected int opacityBackup = 50;
    protected int angleProgress = 100;
    protected int bubbleProgress = 50;
    protected int alignProgress = 100;
    protected int lastSelectedId = -1;
    protected int lastBorderTextureId = -1;
    protected int glowColorId = -1;
    protected int bubbleOffset = 50;
    protected int lastAlignment = 0;
    protected int lastCurveProgress = 100;
    protected int bubbleAlpha = 50;
    protected int bubbleGlowSize = 0;
    protected int fontSizePercent = 100;
    protected int selectedTemplateId = -1;
    /**
     * Used as the miniature column count in landscape.
     */
    protected int columnCount2 = AppContextProvider.isTablet() ? 4 : 3;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected UndoHistory<TextCookie> cookieHistory = new UndoHistory<>();
    protected int fillColorChanges = 0;
    protected TouchListener touchListener = new TouchListener();

    protected void initEditor(Bundle savedInstanceState) {
        setContentView(R.layout.text_editor_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isMaskMode = getIntent().getBooleanExtra("IS_MASK_MODE", false);
            isDialogShowing = extras.getBoolean("DISABLE_TEXT_EDIT");
            isTouchLocked = extras.getBoolean("HIDE_FONT_DOWNLOAD_BUTTON");
            isHelpShown = extras.getBoolean("FORCE_CENTER_TEXT");
            if (isDialogShowing) {
                findViewById(R.id.menu_category_keyboard).setVisibility(View.GONE);
            }
        }
        HighlightManager.getInstance().attachToActivity(this);
        showOperationTitle(R.string.text_editor);
        // Index 0 holds the screen width and index 1 the height, in pixels.
        colorPalette = new int[] {getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels};
        // Columns and cell size of the miniature grid
        if (AppContextProvider.isLandscape()) {
            columnCount = columnCount2;
            columnWidth = AppContextProvider.getMiniatureSize();
        } else {
            int sizeIndex = AppContextProvider.isLandscape() ? 1 : 0;
            // coef is how many miniatures of R.dimen.miniature_size fit across
            // colorPalette[sizeIndex]. With 1080 px and a 250 px miniature, coef is 4.32,
            // columnCount 4 and columnWidth floor(1080 / 4.32) = 250, so cells keep the miniature
            // size and the leftover width is not shared among columns.
            float coef = (float) colorPalette[sizeIndex] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
            columnCount = (int) coef;
            columnWidth = (int) Math.floor(colorPalette[sizeIndex] / coef);
        }
        colorPickerLayout = (ColorPickerLayout) findViewById(R.id.color_picker_layout);
        GridPainter.instance = (GridPainter) findViewById(R.id.gridpainter);
        cacheManager = new BubbleManager(this);
        IntentFilter intentFilter = new IntentFilter("com.ixlevia.photostudio.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        intentFilter.addAction(AppConstants.ACTION_START_DOWNLOAD_SERVICE_FOR_ONE_ITEM);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
        loadSubstrateSettings();
        loadSelectedFont();
        closeButton = (ImageView) findViewById(R.id.mb_shuffle);
        closeButton.setOnClickListener(this);
        closeButton.setOnTouchListener(touchListener);
        glowColorView = findViewById(R.id.menu_glow_color);
        glowSizeView = findViewById(R.id.menu_glow_size);
        textEditorView = (TextEditorView) findViewById(R.id.mainImage);
        textEditorView.setOnKeyListener(this);
        textEditorView.setOnTextScaleChangeListener(this);
        textEditorView.setOnTextViewListener(this);
        textureId = AppContextProvider.getSettings().getInt("TEXT_EDITOR_FILL_TEXTURE");
        gradientId = AppContextProvider.getSettings().getInt("TEXT_EDITOR_FILL_GRADIENT");
        textEditorView.setTextColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FILL_COLOR"));
        // A texture id other than -1 takes precedence; the stored gradient is only applied when no
        // texture is set.
        if (textureId != -1) {
            textEditorView.setTexture(textureId);
        } else {
            textEditorView.setGradientId(gradientId);
        }
        // Every change of the text component schedules an undo push.
        textEditorView.getTextComponent().setOnChangeListener(new UndoHistory.Callback() {
            @Override
            public void run() {
                scheduleUndoPush();
            }
        });
        textEditorView.setBubbleColor(bubbleColor);
        textEditorView.setBubbleBorderColor(bubbleBorderColor);
        textEditorView.setBubbleGlowColor(bubbleGlowColor);
        textEditorView.setBubbleColorAlpha(borderAlpha2);
        textEditorView.setBubbleColorAlpha(borderAlpha3);
        listView = (AdapterView<ListAdapter>) findViewById(R.id.horizontal_list_view);
        bottomLayout = (LinearLayout) findViewById(R.id.main_categories);
        alignmentPanel = findViewById(R.id.linear_component_layout);
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        canvasContainer = (FrameLayout) findViewById(R.id.all_categories_layout);
        browsePanel = (LinearLayout) findViewById(R.id.background_categories);
        bottomBarLayout = findViewById(R.id.page_relative);
        fakePageView = findViewById(R.id.page_relative_fake);
        colorGrid = (GridView) findViewById(R.id.grid_view);
        borderPanelView = (LinearLayout) findViewById(R.id.text_border_menu_buttons_layout);
        bubbleGlowPanel = (LinearLayout) findViewById(R.id.text_glow_menu_buttons_layout);
        fontMenuLayout = (LinearLayout) findViewById(R.id.text_shadow_menu_buttons_layout);
        fillLayout = (LinearLayout) findViewById(R.id.substrate_categories);
        alignLayout = (LinearLayout) findViewById(R.id.substrate_bg_categories);
        bottomToolsLayout = (LinearLayout) findViewById(R.id.text_substrate_bubbles_layout);
        alignToolsLayout = (LinearLayout) findViewById(R.id.text_style_categories);
        isSubstrateMode = findViewById(R.id.substrate_simple);
        alignPanelView = findViewById(R.id.substrate_svg);
        leftIconView = (ImageView) findViewById(R.id.change_button);
        secondaryToolView = findViewById(R.id.menu_bubble_color);
        contentFrame = (FrameLayout) findViewById(R.id.fonts_phrases_layout);
        fontGrid = (GridView) findViewById(R.id.fonts_phrases_grid_view);
        fontGrid.setOnItemClickListener(this);
        backgroundDrawable = fontGrid.getSelector();
        colorPanel = findViewById(R.id.button_download_more);
        colorPanel.setOnClickListener(this);
        colorPanel.setOnTouchListener(touchListener);
        colorPanel.setVisibility(!isTouchLocked ? View.VISIBLE : View.GONE);
        fontGridView = (GridView) findViewById(R.id.text_tamplate_grid_view);
        fontGridView.setOnItemClickListener(this);
        miniatureLayout = findViewById(R.id.text_template_layout);
        // Grid spacing in pixels from R.dimen.template_grid_spacing, truncated by the cast;
        // setFontGridAdapter uses it for both directions.
        fontIndex = (int) getResources().getDimension(R.dimen.template_grid_spacing);
        borderLevelSaved = borderSizeProgress;
        findViewById(R.id.menu_substrate_size).setSelected(true);
        // customFonts must already hold the stored TEXT_EDITOR_FONT index at this point;
        // Vector.elementAt throws ArrayIndexOutOfBoundsException otherwise.
        CustomFont font = customFonts.elementAt(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FONT"));
        textEditorView.setFontId(font.getId());
        textEditorView.setFont(font.getTypeface());
        createFontAdapter();
        createSubstrateAdapter();
        createGradientAdapter();
        createShapeAdapter();
        setAlignmentMode(false);
        setCategoriesVisible(false);
        initMainCategories();
        MagicTemplateManager.getInstance().reset();
        // A fresh start picks exactly one source: a missing storage permission first requests it
        // with code 117 and loads nothing, then an edit-text intent, then a pack id, otherwise a
        // new operation.
        if (savedInstanceState == null) {
            if (!AppContextProvider.hasStoragePermission()) {
                requestStoragePermission(117);
            } else if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                loadTextFromIntent();
            } else if (getIntent().getIntExtra("SELECTED_PACK_ID", -1) != -1) {
                loadTextureAndSetup(getIntent().getIntExtra("SELECTED_PACK_ID", -1));
            } else {
                showOperation(Operation.create(16));
                restoreEditorState();
            }
            setupLayoutListeners();
        } else {
            // On recreation the flags come from the saved state and override the ones read from
            // the intent extras above.
            isMaskMode = savedInstanceState.getBoolean("IS_MASK_MODE");
            isCustomTextureSet = savedInstanceState.getBoolean("FIT_TO_SCREEN_APPLIED");
            fontsLoaded = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP");
            anotherAppPackageName = savedInstanceState.getString("ANOTHER_APP_PACKAGE_NAME");
            currentCategory = savedInstanceState.getInt("LAST_MAIN_CATEGORY");
            // Posted to the view's queue, so the bitmap is loaded on the UI thread after this
            // method returns; openCurrentCategory() below runs before this block.
            textEditorView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap original = BitmapCache.getInstance().getPhoto().getBitmap();
                    if (original != null) {
                        // In mask mode the text is drawn on a blank bitmap of the photo's size and
                        // config, filled white, with black text, instead of on the photo itself.
                        Bitmap resized = isMaskMode ? Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig()) : BitmapUtils.copy(original);
                        if (isMaskMode) {
                            resized.eraseColor(Color.WHITE);
                            textEditorView.setTextColor(Color.BLACK);
                            textEditorView.setGlowColor(glowColor);
                            textEditorView.setGlowAlpha(255);
                            textEditorView.setMaxZoom(15.0F);
                            textEditorView.setMaxTextBoundsHeightCoef(1.5F);
                        }
                        textEditorView.loadBitmap(resized, new Runnable() {
                            @Override
                            public void run() {
                                // The saved cookie is applied inside the loadBitmap callback, so
                                // it only reaches the view once the bitmap is set; a null cookie
                                // leaves the view's own defaults.
                                TextCookie cookie = (TextCookie) savedInstanceState.getParcelable("TEXT_COOKIE");
                                if (cookie != null) {
                                    textEditorView.clearCharColors();
                                    textEditorView.applyCookie(cookie, true);
                                    textEditorView.setTypeMode(savedInstanceState.getBoolean("IS_TYPING_MODE"));
                                    if (fillPanelView != null) {
                                        fillPanelView.setSelected(cookie.isVertical());
                                    }
                                }
                                // borderColor is read back from the view after the cookie, so it
                                // matches what the view draws even when no cookie was saved.
                                borderColor = textEditorView.getBorderColor();
                                setupLayoutListeners();
                                saveScaleFactor();
                            }
                        });
                        cacheManager.attachComponent(textEditorView.getTextComponent());
                    }
                }
            });
            openCurrentCategory();
        }
        // Applied on both the fresh and the restored path, after isMaskMode has its final value.
        textEditorView.setMaskMode(isMaskMode);
        if (isMaskMode) {
            fillColor = Color.BLACK;
            glowColor = Color.BLACK;
            // The landscape layout shows the glow color button as one TextView with a top
            // drawable, the portrait one as an ImageView and a TextView, so each is relabeled as
            // opacity in its own way.
            if (AppContextProvider.isLandscape()) {
                TextView fillView = (TextView) ((ViewGroup) glowColorView).getChildAt(0);
                fillView.setText(R.string.opacity);
                fillView.setCompoundDrawables(null, getResources().getDrawable(R.drawable.menu_opacity_selector), null, null);
            } else {
                ImageView fillView = (ImageView) ((ViewGroup) glowColorView).getChildAt(0);
                fillView.setImageResource(R.drawable.menu_opacity_selector);
                TextView textView = (TextView) ((ViewGroup) glowColorView).getChildAt(1);
                textView.setText(R.string.opacity);
            }
        }
    }

    protected void setFontGridAdapter(ListAdapter adapter) {
        fontGrid.setAdapter(adapter);
        fontGrid.setHorizontalSpacing(fontIndex);
        fontGrid.setVerticalSpacing(fontIndex);
        fontGrid.setOnScrollListener(null);
        // Four columns on tablets, three on large screens, two otherwise.
        if (AppContextProvider.isTablet()) {
            fontGrid.setNumColumns(4);
        } else {
            fontGrid.setNumColumns(AppContextProvider.isLargeScreen() ? 3 : 2);
        }
        fontGrid.setVisibility(View.VISIBLE);
    }

    protected void loadFromOperation(final Operation operation) {
        TextCookie cookie = (TextCookie) operation.getCookie();
        // A font that is no longer in the library falls back to font id 10, and a texture that is
        // not ready falls back to -1, meaning none.
        if (FontLibrary.getInstance().getFont(cookie.getFontId()) == null) {
            cookie.setFontId(10);
        }
        if (!TextureManager.isTextureReady(cookie.getTextureId())) {
            cookie.setTextureId(-1);
        }
        if (!TextureManager.isTextureReady(cookie.getBackgroundTextureId())) {
            cookie.setBackgroundTextureId(-1);
        }
        applyCookie(cookie);
        // An empty stored history starts a new undo history rather than one built from an empty
        // vector.
        Vector history = cookie.getHistory();
        if (history.isEmpty()) {
            cookieHistory = new UndoHistory<TextCookie>();
        } else {
            cookieHistory = new UndoHistory<TextCookie>(history);
        }
    }

    protected void applyCookie(TextCookie cookie) {
        applyCookie(cookie, true);
    }

    /**
     * A null cookie is ignored. With updateTextView false the view's char colors and text are left
     * alone, but fields and stored settings are still updated from the cookie.
     */
    protected void applyCookie(TextCookie cookie, boolean updateTextView) {
        if (cookie == null) {
            return;
        }
        if (updateTextView) {
            textEditorView.clearCharColors();
        }
        glowColor = cookie.getGlowColor();
        glowSize = (int) cookie.getGlowSize();
        glowAlpha = cookie.getGlowAlpha();
        borderLevelSaved = borderSizeProgress = toBorderStep(cookie.getBorderSize());
        backgroundProgress = borderProgress = cookie.getTextureAlpha();
        fillAlpha = cookie.getColorAlpha();
        borderAlpha = cookie.getBorderColorAlpha();
        substrateAlpha = cookie.getBackgroundOpacity();
        fillColor = cookie.getFontColor();
        borderColor = cookie.getBorderColor();
        substrateColor = cookie.getBackgroundColor();
        fillProgress = fromAlphaValue(fillAlpha);
        borderAlphaLevel = fromAlphaValue(borderAlpha);
        substrateProgress = fromAlphaValue(substrateAlpha);
        opacityBackup = substrateProgress;
        textEditorView.setLineSpacingMultiplier(cookie.getLineSpacingMultiplier());
        lineSpacingIndex = TextComponent.scaleToProgress(cookie.getLineSpacingMultiplier());
        blurRadiusSaved = blurRadiusLevel = cookie.getBackgroundBlurRadius();
        bubbleGlowColor = cookie.getBubbleGlowColor();
        bubbleBorderColor = cookie.getBubbleBorderColor();
        bubbleColor = cookie.getBubbleColor();
        // The bubble alphas are kept both raw in borderAlpha2 and borderAlpha3 and as progress
        // values for their scroll bars.
        angleProgress = fromAlphaValue(borderAlpha2 = cookie.getBubbleColorAlpha());
        alignProgress = fromAlphaValue(borderAlpha3 = cookie.getBubbleGlowAlpha());
        // A color is saved as the next default only when both its alpha and color are nonzero, so
        // a transparent or unset value never overwrites the stored one.
        if (fillAlpha != 0 && fillColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_FILL_COLOR", combineArgb(fillAlpha, fillColor));
        }
        if (borderAlpha != 0 && borderColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BORDER_COLOR", combineArgb(borderAlpha, borderColor));
        }
        if (substrateAlpha != 0 && substrateColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", combineArgb(substrateAlpha, substrateColor));
        }
        if (borderAlpha3 != 0 && bubbleGlowColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR", combineArgb(borderAlpha3, bubbleGlowColor));
        }
        // The bubble border color is stored as is, with no alpha combined into it.
        if (bubbleBorderColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR", bubbleBorderColor);
        }
        if (borderAlpha2 != 0 && bubbleColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_COLOR", combineArgb(borderAlpha2, bubbleColor));
        }
        if (cookie.isVertical()) {
            // Vertical text is kept without line breaks
            cookie.setText(cookie.getText().replace("\n", ""));
        }
        if (updateTextView) {
            textEditorView.applyCookie(cookie, updateTextView);
        }
        AppContextProvider.getSettings().setInt("TEXT_EDITOR_FONT", cookie.getFontIndex());
        AppContextProvider.getSettings().setInt("TEXT_EDITOR_FONT_ID", cookie.getFontId());
        if (cookie.getCharColors() != null) {
            // With per-character colors the fill color becomes the first value in the map's
            // iteration order, replacing the cookie's font color set above.
            fillColor = (Integer) cookie.getCharColors().values().toArray()[0];
        }
        // Mask mode keeps fill and glow black whatever the cookie holds, so this must come after
        // every other fill and glow assignment.
        if (isMaskMode) {
            fillColor = Color.BLACK;
            glowColor = Color.BLACK;
        }
        // Texture and gradient ids are read from the view after it applied the cookie, so the
        // stored settings mirror what the view actually uses.
        textureId = textEditorView.getTextureId();
        gradientId = textEditorView.getGradientId();
        AppContextProvider.getSettings().setInt("TEXT_EDITOR_FILL_TEXTURE", textureId);
        AppContextProvider.getSettings().setInt("TEXT_EDITOR_FILL_GRADIENT", gradientId);
        borderTextureId = textEditorView.getBorderTextureId();
        borderGradientId = textEditorView.getBorderGradientId();
        backgroundBitmapId = cookie.getBackgroundTextureId();
        substrateDrawType = cookie.getDrawType();
        bottomMenuId = cookie.getBubbleId();
        shapeType = cookie.getShapeType();
        defaultShapeType = categoryCount = DrawFigureBgHelper.indexOfShapeType(shapeType);
        textEditorView.setTypeMode(false);
        if (fillPanelView != null) {
            fillPanelView.setSelected(cookie.isVertical());
        }
        // The text-path item is dropped only on API 19 and 21 exactly, and only when the view
        // already has a border; API 20, 22 and later keep it.
        if (textEditorView.getBorderSize() > 0 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)) {
            fontAdapter.removeItem(R.id.text_editor_path);
        }
        TextPathDetails.TextPathCookie tpc = cookie.getTextPathCookie();
        // Progress values are only reloaded when the path id differs from the last one; with the
        // same id only the ids are refreshed and the user's curvature, alignment and offset stay.
        if (tpc != null && lastBorderTextureId != tpc.getPathId()) {
            glowColorId = lastBorderTextureId = tpc.getPathId();
            // A path id above -1 means text follows a path, so the alignment options are hidden;
            // -1 brings them back.
            if (lastBorderTextureId > -1) {
                hideAlignmentOptions();
            } else {
                showAlignmentOptions();
            }
            // Path values are fractions stored as whole percents, truncated by the cast: a
            // curvature of 0.355 gives 35.
            fontSizePercent = lastCurveProgress = (int) (tpc.getCurvature() * 100);
            bubbleGlowSize = lastAlignment = (int) (tpc.getAlignment() * 100);
            bubbleAlpha = bubbleOffset = (int) (tpc.getOffset() * 100);
            // The bottom bar is not re-shown while fillColorChanges is 2.
            if (fillColorChanges != 2) {
                showBottomBar(false, 0, 0, 0, false, false, true);
            }
        } else if (tpc != null) {
            glowColorId = lastBorderTextureId = tpc.getPathId();
        } else {
            glowColorId = lastBorderTextureId = -1;
        }
    }

    @Override
    public void onValueChanged(Object cookie) {
    }

    protected void showMiniatureGrid(MiniatureAdapter adapter, int currentBackgroundId) {
        int selectedPosition = 0;
        // -1 means nothing is selected, and the grid then scrolls to position 0.
        if (currentBackgroundId != -1) {
            selectedPosition = adapter.getPositionById(currentBackgroundId);
        }
        adapter.setSelectedId(currentBackgroundId);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setNumColumns(columnCount);
        // The selector alpha is reset to fully opaque each time the grid is shown with miniatures.
        colorGrid.getSelector().setAlpha(255);
        colorGrid.setColumnWidth(columnWidth);
        colorGrid.setAdapter(adapter);
        colorGrid.setSelection(selectedPosition);
        colorGrid.setOnItemClickListener(this);
    }

    @Override
    public void onScrollBarValueChanged(CustomScrollBar scrollBar) {
    }
}
