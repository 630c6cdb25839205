package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.SvgBubble;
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
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.TextComponentSaver;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.TextEditorHelper;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.history.UndoHistory;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.FontListAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import android.widget.ListView;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.utils.MediaUriUtils;
import com.ixlevia.photostudio.utils.ShaderUtils;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.net.DownloadManager;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.constants.AppConstants;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.TouchListener;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.TextComponent;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.StorageManager;
import com.ixlevia.photostudio.visual.adapters.GradientAdapter;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import com.ixlevia.photostudio.utils.BubbleManager2;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.TextEditorTemplateManager;
import com.ixlevia.photostudio.visual.adapters.SelectableAdapter;
import android.content.Intent;
import android.graphics.Point;
import android.provider.Settings;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import com.ixlevia.photostudio.data.StyleItem;
import com.ixlevia.photostudio.utils.StyleTemplateManager;
import com.ixlevia.photostudio.visual.adapters.StyleAdapter;
import java.util.List;
import org.json.JSONArray;
import android.support.v7.graphics.Palette;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import java.util.Collections;
import java.util.Comparator;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import android.annotation.TargetApi;
import android.content.ClipData;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.utils.AndroidVersion;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import com.ixlevia.photostudio.utils.ImageSpecLoader;
import com.ixlevia.photostudio.utils.LockIconLoader;
import com.ixlevia.photostudio.utils.ShopIconLoader;
import com.ixlevia.photostudio.visual.adapters.ColorPaletteAdapter;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.PackOptions;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;
import android.Manifest;
import android.text.TextUtils;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.CustomTextMaskManager;
import com.ixlevia.photostudio.utils.FileIOTools;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener,
		ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener,
		CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.HelpListener,
		ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {
	protected static final DrawFigureBgHelper.DrawType DEFAULT_DRAW_TYPE = DrawFigureBgHelper.DrawType.COLOR;
	protected int shadowColor;
	protected int bubbleAlpha;
	protected int glowSize;
	protected int[] paletteColors;
	protected float textSize;
	protected float maxTextSize;
	protected float shadowDx;
	protected float shadowDy;
	protected boolean isTextChanged;
	protected boolean isFontChanged;
	protected boolean isTextureChanged;
	protected boolean isAddonOpened;
	protected boolean isGradientChanged;
	protected boolean isBorderChanged;
	protected boolean isBackgroundChanged;
	protected boolean isGlowChanged;
	protected boolean isBubbleChanged;
	protected boolean isShadowChanged;
	protected boolean isPathChanged;
	protected boolean isFlipped;
	protected boolean isMirrored;
	protected boolean isLocked;
	protected boolean isFirstLaunch;
	protected int currentFontId;
	protected int bubbleId;
	protected int pathId;
	protected int shapeId;
	protected int textAlignment;
	protected int categoryId;
	protected int glowColor;
	protected GridView stylesGrid;
	protected View topPanel;
	protected View bottomPanel;
	protected AdapterView<ListAdapter> categoryListView;
	protected EditText textInputField;
	protected LinearLayout textInputLayout;
	protected View fillButton;
	protected View borderButton;
	protected View backgroundButton;
	protected View glowButton;
	protected View selectedMenuButton;
	protected View shadowButton;
	protected HelpView helpView;
	protected View bubbleButton;
	protected View bubbleColorButton;
	protected View bubbleGlowButton;
	protected View bubbleBorderButton;
	protected ColorPickerLayout colorPickerLayout;
	protected ImageView favoriteIcon;
	protected ScrollBarContainer scrollBarContainer;
	protected BottomBar bottomBar;
	protected View templatesView;
	protected GridView templatesGrid;
	protected ImageView leftIcon;
	protected ImageView rightIcon;
	protected DrawFigureBgHelper.DrawType backgroundDrawType;
	protected boolean isFontsLoaded;
	protected boolean isDialogShowing;
	protected boolean isHelpShown;
	protected boolean isKeyboardShown;
	protected boolean isProcessing;
	protected boolean isTemplateMode;
	protected boolean isEditingExisting;
	protected Parcelable savedListState;
	protected TextCookie textCookie;
	protected TextCookie initialTextCookie;
	protected TextEditorView textEditorView;
	protected ColorPickerPanel colorPickerPanel;
	protected FrameLayout textEditorFrame;
	protected ImageView flipHorizontalIcon;
	protected ImageView flipVerticalIcon;
	protected LinearLayout mainMenuPanel;
	protected LinearLayout fontStyleLayout;
	protected LinearLayout bubbleMenuLayout;
	protected LinearLayout glowLayout;
	protected LinearLayout fontMenuLayout;
	protected LinearLayout alignLayout;
	protected LinearLayout shapeLayout;
	protected GridView fontGrid;
	protected FrameLayout contentFrame;
	private boolean isColorPickerOpened;
	private boolean isActivityResumed;
	protected DrawFigureBgHelper.DrawType previousDrawType;
	protected FontAdapter fontAdapter;
	protected MiniatureAdapter textureAdapter;
	protected MiniatureAdapter borderTextureAdapter;
	protected MiniatureAdapter backgroundTextureAdapter;
	protected TextComponentSaver componentSaver;
	protected Drawable background;
	protected String currentText;
	protected HashMap<Integer, Integer> packPositions;
	protected int fillColor;
	protected int borderColor;
	protected int backgroundColor;
	protected int bubbleColor;
	protected int bubbleBorderColor;
	protected int bubbleGlowColor;
	protected int substrateShapeIndex;
	protected int currentPackId;
	protected int lastCategoryId;
	/**
	 * -1 marks no texture, gradient or selection for these ids.
	 */
	protected int textureId = -1;
	protected int gradientId = -1;
	protected int borderTextureId = -1;
	protected int borderGradientId = -1;
	protected int backgroundTextureId = -1;
	protected int fillAlpha = 255;
	protected int textureAlpha = 100;
	protected int gradientAlpha = 100;
	protected int borderAlpha = 255;
	protected int backgroundAlpha = 255;
	protected int glowAlpha = 255;
	protected int shadowAlpha = 255;
	protected int fillAlphaProgress = 100;
	protected int textureAlphaProgress = 100;
	protected int gradientAlphaProgress = 100;
	protected int borderAlphaProgress = 100;
	protected int borderSizeProgress = 50;
	protected int backgroundAlphaProgress = 50;
	protected int glowSizeProgress = 50;
	protected int selectedColorPosition = -1;
	protected int selectedBorderColorPosition = -1;
	protected int bubbleAlphaProgress = 100;
	protected int selectedTextureId = -1;
	protected int selectedGradientId = -1;
	protected int selectedBorderTextureId = -1;
	protected int selectedBorderGradientId = -1;
	protected int selectedBackgroundTextureId = -1;
	protected int selectedBubbleId = -1;
	protected int glowAlphaProgress = 100;
	protected int shadowAlphaProgress = 100;
	protected int bubbleBorderAlphaProgress = 100;
	protected int bubbleGlowAlphaProgress = 100;
	protected int shadowRadiusProgress = 50;
	protected int shadowDistanceProgress = 50;
	protected int shadowAngleProgress = 50;
	protected int lineSpacingProgress = 100;
	protected int letterSpacingProgress = 50;
	protected int textScaleProgress = 100;
	protected int selectedShapeId = -1;
	protected int selectedPathId = -1;
	protected int selectedMaskId = -1;
	protected int lastTextureId = -1;
	protected int lastGradientId = -1;
	protected int bubbleGlowSizeProgress = 50;
	protected int bubbleRotation = 0;
	protected int bubbleBorderSizeProgress = 100;
	protected int pathOffsetProgress = 50;
	protected int pathShift = 0;
	protected int pathScaleProgress = 100;
	protected int selectedCategoryPosition = -1;
	/**
	 * Tablets show four grid columns; other devices show three.
	 */
	protected int columnsCount = AppContextProvider.isTablet() ? 4 : 3;
	protected float maxBlurLevel = 100.0F;
	protected Vector<CustomFont> fonts = new Vector<>();
	protected DrawFigureBgHelper.ShapeType backgroundShapeType = DrawFigureBgHelper.ShapeType.NONE;
	protected UndoHistory<TextCookie> cookieHistory = new UndoHistory<>();
	protected int previousMenuState = 0;
	protected int menuState = 0;

	/**
	 * Each listener receives color picks for one editable target and updates both the stored field
	 * and the editor view.
	 */
	protected ColorListener borderColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			// A plain color replaces any border texture or gradient, so both ids are cleared
			// before the color is applied.
			borderTextureId = -1;
			borderGradientId = -1;
			clearBorderTextureSelection();
			// Selecting the color already in use commits it and persists it with the border alpha;
			// a first pick only previews it.
			if (borderColor == color) {
				textEditorView.commitColor();
				AppContextProvider.getSettings().setString("TEXT_EDITOR_BORDER_COLOR",
						String.valueOf(combineArgb(borderAlpha, color)));
			}
			borderColor = color;
			colorPickerPanel.getColorView().setLastColor(color);
			applyBorderColor();
			updateBorderPreview();
		}
	};

	protected ColorListener fillColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			selectedTextureId = -1;
			textureId = -1;
			selectedGradientId = -1;
			gradientId = -1;
			colorPickerPanel.getColorView().setLastColor(color);
			// This check runs before fillColor is reassigned, so it compares against the previous
			// pick. Picking the same color twice commits it and stores it as ARGB with the current
			// fill alpha. The change callback fires only when the stored value differs.
			if (fillColor == color) {
				textEditorView.commitColor();
				if (parseColor(AppContextProvider.getSettings().getString("TEXT_EDITOR_FILL_COLOR")) != color) {
					onFillColorChanged();
				}
				AppContextProvider.getSettings().setString("TEXT_EDITOR_FILL_COLOR",
						String.valueOf(combineArgb(fillAlpha, fillColor)));
			}
			fillColor = color;
			textEditorView.resetFillTexture();
			textEditorView.setTextColor(combineArgb(fillAlpha, fillColor));
			textEditorView.setColorAlpha(fillAlpha);
			// The alpha bar is built only when no scroll bar exists yet, so repeated picks keep
			// the current bar and its progress.
			if (scrollBarContainer == null) {
				showBottomBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);
			}
		}
	};

	protected ColorListener backgroundColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			selectedBackgroundTextureId = -1;
			backgroundTextureId = -1;
			// The draw type is switched to COLOR before the color is set, so the color is not
			// drawn under a previous image or blur background.
			backgroundDrawType = DrawFigureBgHelper.DrawType.COLOR;
			colorPickerPanel.getColorView().setLastColor(color);
			clearBackgroundTextureSelection();
			textEditorView.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
			textEditorView.setBackgroundColor(color);
			// A repeated pick of the same background color commits it, just as the other color
			// listeners do.
			if (backgroundColor == color) {
				textEditorView.commitColor();
			}
			backgroundColor = color;
			if (scrollBarContainer == null) {
				showBottomBar(true, 50, R.id.menu_substrate_alpha, backgroundAlphaProgress, false, false, false, true);
			}
		}
	};

	/**
	 * Glow color has no commit step, so picking the same color twice only reapplies it.
	 */
	protected ColorListener glowColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			glowColor = color;
			textEditorView.setGlowColor(color);
		}
	};

	protected ColorListener bubbleColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			// As for the fill, a second tap keeps the colour: leaving the menu reads it back.
			if (bubbleColor == color) {
				textEditorView.commitColor();
				AppContextProvider.getSettings().setString("TEXT_EDITOR_BUBBLE_COLOR",
						String.valueOf(combineArgb(textEditorView.getBubbleColorAlpha(), color)));
			}
			bubbleColor = color;
			textEditorView.setBubbleColor(color);
		}
	};

	protected ColorListener bubbleBorderColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			if (bubbleBorderColor == color) {
				textEditorView.commitColor();
				AppContextProvider.getSettings().setString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(color));
			}
			bubbleBorderColor = color;
			textEditorView.setBubbleBorderColor(color);
		}
	};

	protected ColorListener bubbleGlowColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			if (bubbleGlowColor == color) {
				textEditorView.commitColor();
				AppContextProvider.getSettings().setString("TEXT_EDITOR_BUBBLE_GLOW_COLOR",
						String.valueOf(combineArgb(textEditorView.getBubbleGlowAlpha(), color)));
			}
			bubbleGlowColor = color;
			textEditorView.setBubbleGlowColor(color);
		}
	};

	/**
	 * Coloring a single character also overwrites fillColor.
	 */
	protected ColorListener charColorListener = new ColorListener() {
		@Override
		public void onColorSelected(int color) {
			fillColor = color;
			textEditorView.setCharColor(color);
		}
	};

	protected TextEditorHelper textEditorHelper = new TextEditorHelper();

    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected int currentCategory;
    protected int columnWidth;

    protected LinearLayout mainPanel;
    protected LinearLayout browsePanel;
    protected LinearLayout fillLayout;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout bubbleGlowPanel;
    protected View substrateSimpleView;
    protected View substrateSvgView;
    protected ImageView leftIconView;
    protected View miniatureLayout;
    protected AdapterView<ListAdapter> listView; // Slider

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
    protected int bubbleGlowColorAlpha = 255;
    protected int fillProgress = 100;
    protected int borderProgress = 100;
    protected int gradientLevel = 100;
    protected int borderAlphaLevel = 100;
    protected int substrateProgress = 50;
    protected int curveProgress = 50;
    protected int blurRadiusLevel;
    protected int bubbleColorProgressBackup;
    protected int outlineWidth;
    protected int bubbleGlowLevel = 100;

    // Masks, textures, gradients
    protected int fillTextureId = -1;
    /**
     * For the ids and backups below, -1 means none is selected.
     */
    protected int fillGradientBackup = -1;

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
    protected int bubbleGlowProgressBackup = 100;
    protected int bubbleGlowSizeBackup = -1;
    protected int lastTemplatePosition = -1;
    protected int lastBorderTextureId = -1;
    protected int glowColorId = -1;
    protected int bubbleGlowSize = 50;
    protected int lastAlignment = 0;
    protected int lastCurveProgress = 100;
    protected int bubbleOffset = 0;
    protected int fontSizePercent = 100;
    // Flags
    protected boolean maskEditing;
    protected boolean isBubbleEnabled;
    protected boolean customFontsVisible;
    protected boolean fontsMode;
    protected boolean isAlignmentChanged;
    // Font
    protected int fontIndex;
    protected int substrateItemIndex;
    protected int bubbleItemIndex;
    // fonts for download
    protected int downloadId = -1;
    // Count colors
    protected int columnCount2 = AppContextProvider.isTablet() ? 4 : 3;
    protected float savedShaderXOffset;
    protected float savedShaderYOffset;
    protected float savedShaderScale;
    protected float borderSizeStep = 0.15f;
    protected float borderSizeMax = 100f;
    protected int lineSpacingIndex;
    protected int columnCount;
    protected int[] colorPalette;
    protected boolean isMenuOpened;
    protected boolean fontsLoaded;
    protected int blurRadiusSaved;
    protected GridView fontGridView;
    protected View colorPanel;
    protected LinearLayout bottomLayout;
    protected View fakePageView;
    protected View alignmentPanel;
    protected View glowSizeView;
    protected View glowColorView;
    protected View fillPanelView;
    protected View secondaryToolView;
    protected View bottomBarLayout;
    protected boolean isTouchLocked;
    protected FrameLayout canvasContainer;
    protected LinearLayout alignToolsLayout;
    private boolean isMaskMode;
    private boolean isCustomTextureSet;
    protected BubbleManager cacheManager;
    protected Drawable backgroundDrawable;
    protected String anotherAppPackageName;
    protected int substrateColor;
    protected int bottomMenuId;
    protected int opacityProgress = 100;
    protected int scaleProgress = 100;
    protected int bubbleColorAlpha = 255;
    protected int borderLevelSaved = 50;
    protected int opacityBackup = 50;
    protected int lastSelectedId = -1;
    protected int selectedTemplateId = -1;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected int fillColorChanges = 0;
    protected TouchListener touchListener = new TouchListener();
    protected int blurLevel;
    protected int lastColor;
    protected int lastProgress;
    protected float borderSize;
    protected float textScale;
    protected float letterSpacing;
    protected boolean hasCrossButton;
    protected boolean activeCategory;
    protected boolean borderEnabled;
    protected int selectedItemId;
    protected View selectedCategoryView;
    protected LinearLayout bubbleGlowLayout;
    protected MiniatureAdapter shapeAdapter;
    protected HashMap<Integer, Integer> charColors;
    protected int previousCategory;
    protected int textureAlphaPercent = 100;
    protected int bubbleGlowAlpha = 255;
    protected int backgroundBitmapBackup = -1;
    protected int shapeIndexBackup = -1;
    protected int textureAlphaValue = 100;
    protected int gradientAlphaBackup = 100;
    protected int backgroundOpacityBackup = 50;
    protected int savedScalePercent = 50;
    protected int bubbleGlowProgress = 100;
    protected int bubbleBorderId = -1;
    protected int textPathId = -1;
    protected float minScale = 0.15F;
    protected float maxScale = 100.0F;
    protected int[] screenSize;
    protected boolean isModeButtonSelected;
    protected boolean isExtraMenuShown;
    protected boolean isShapeMenuShown;
    protected boolean isBorderEdited;
    protected boolean isPhrasesShown;
    protected boolean isFillChanged;
    protected boolean isKeyboardMode;
    protected int lastPosition;
    protected int selectedPhraseId;
    protected View addFontView;
    protected AdapterView<ListAdapter> menuListView;
    protected EditText textEditField;
    protected LinearLayout categoriesLayout;
    protected View previewView;
    protected View modeButton;
    protected View bottomPanelView;
    protected View moreOptionsView;
    protected GridView extraGrid;
    protected boolean isBubbleMode;
    protected boolean isPaletteOpened;
    protected boolean isSubMenuOpened;
    protected TextCookie currentTextCookie;
    protected LinearLayout colorOptionsLayout;
    protected ImageView fillImageView;
    protected ImageView selectedCategoryButton;
    protected LinearLayout borderLayout;
    protected LinearLayout effectLayout;
    protected LinearLayout bubbleOptionsLayout;
    protected LinearLayout lampLayout;
    protected LinearLayout bubblesLayout;
    protected GridView itemsGrid;
    protected FrameLayout itemsContainer;
    private boolean isExtendedMode;
    private boolean isExtendedLayoutApplied;
    protected FontAdapter mainMenuAdapter;
    protected Drawable listSelector;
    protected int effectValue;
    protected int savedPosition;
    protected int fillGradientId = -1;
    protected int substrateTextureId = -1;
    protected int borderTransparency = 100;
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
    /**
     * 0 means no colour menu; showMainMenu resets it, and onBackAction branches on 1, 6, 7 and 8.
     */
    protected int activeColorMenu = 0;
    protected int pendingBubbleBorderId;

    protected boolean hasTextureLayout;

    protected int fontColor;

    protected ImageView categoryIcon;
    protected ImageView closeButton;

    protected MiniatureAdapter categoryAdapter;
    protected MiniatureAdapter bubbleAdapter;
    protected boolean isBubbleSelected;
    protected boolean isKeyboardVisible;
    protected int substrateThickness;

    protected View borderPanel;
    protected View borderPanelView;
    protected View bottomMenuView;
    protected View colorPickerButton;

    protected HelpView helpOverlay;
    protected int downloadFontId;
    protected Parcelable listViewState;
    protected boolean gridMode;
    protected boolean activeFont;
    protected boolean isOutlineEnabled;
    protected boolean activeStyle;
    protected boolean iconsEditMode;
    protected boolean isPosterMode;
    protected boolean isTextEdited;
    protected int gridSpacing;
    protected View helpStub;
    protected boolean isMultiColorHelpShown;
    protected boolean refreshTextOnLoad;
    protected ImageView actionIcon;
    protected LinearLayout textButtonsPanel;
    protected LinearLayout optionsLayout;
    protected LinearLayout colorsLayout;
    protected int borderWidth2;
    protected int lastUserStylePosition = -1;
    protected float savedScaleFactor;
    protected boolean lineSpacingMode;
    protected boolean textChanged;
    protected boolean backgroundEnabled;
    protected boolean savedPathFlipVertical;
    protected boolean savedPathFlipHorizontal;
    protected int colorIndex;
    protected int categoryIndex;
    protected int savedStyleId;
    protected int savedStyleCategoryId;
    protected int templateFontId;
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
    protected LinearLayout glowPanel;
    protected GridView fontsGrid;
    protected DrawFigureBgHelper.DrawType savedDrawType;
    protected MiniatureAdapter miniatureAdapter;
    protected int itemIndex;
    protected int shapeIndex;
    protected int menuId;
    protected int selectedCategoryId;
    protected int substrateAlphaProgress = 50;
    protected int savedTextureId = -1;
    protected int savedGradientId = -1;
    protected int savedShapeIndex = -1;
    protected int savedFillAlphaProgress = 100;
    protected int savedTextureAlphaProgress = 100;
    protected int savedGradientAlphaProgress = 100;
    protected int savedBorderSizeProgress = 50;
    protected int styleId = -1;
    protected int styleCategoryId = -1;
    protected int pathVerticalPosition = 50;
    protected int pathHorizontalOffset = 0;
    protected int pathTextSize = 100;
    protected int savedPathVerticalPosition = 50;
    protected int savedPathHorizontalOffset = 0;
    protected int savedPathTextSize = 100;
    protected ImageView selectedFillButton;
    protected GradientAdapter borderGradientAdapter;
    protected int savedColor;
    protected int selectedCategory;
    protected boolean resetColorsOnClose;
    protected boolean keepTemplateChanges;
    protected boolean cancelResultOnBack;
    protected boolean isBubbleMenuOpen;
    protected int defaultTextureId       = -1;
    protected int bubbleBorderProgress   = 50;
    protected int pendingTemplatePosition;
    protected int borderAlphaValue;
    protected LinearLayout borderOptionsLayout;

    protected TextCookie pendingTextCookie;
    protected boolean hasMask;
    protected boolean textComponentSelected;
    protected int fontCategoryId;
    protected View glowSizeButton;
    protected View glowColorButton;
    protected View verticalTextButton;
    protected View simpleSubstrateButton;
    protected View svgSubstrateButton;
    protected int substrateId;
    protected int textureProgress = 100;
    protected int textPathVerticalPosition = 50;
    protected int textPathHorizontalOffset = 0;
    protected int textPathTextSize = 100;
    // Category to open from the keyboard panel
    protected int nextCategory = 0;
    protected int savedBubbleId;
    protected boolean categoriesLoaded;
    protected boolean isPresetMode;
    protected boolean isOpenedFromAnotherApp;
    protected View substrateButton;
    protected boolean isLastPage;
    private boolean fitToScreenApplied;
    protected GradientAdapter gradientAdapter;
    protected GradientAdapter packGradientAdapter;
    protected int shapeTypeId;
    protected int fillTextureProgress = 100;
    protected int gradientProgress = 100;
    protected int savedShapeTypeId = -1;

    // style position in list
    protected int selectedStylePosition = -1;

    protected int shaderTextureId = -1;
    protected int savedShaderTextureId = -1;
	
	protected boolean isExternalRequest;
	protected int templatePackId;
	// Position of the text operation being edited again, -1 for a new one.
	protected int editedOperationPosition = -1;

	// Resolves font, bubble, path and texture resources of the cookie into URIs and grants read access to them to the given package
	public static TextCookie grantCookiePermissions(Context context, TextCookie cookie, String packageName) {
		int fontId = cookie.getFontId();
		CustomFont font = FontLibrary.getInstance().getFont(fontId);
		if (font == null) {
			font = (CustomFont) FontLibrary.getInstance().getFonts().get(0);
			cookie.setFontId(font.getId());
		}
		// A font in this app's assets is no file another app can be granted, so it goes by its
		// family like the built-in fonts.
		if (font.getPath() != null && !font.isFromAsset()) {
			Uri fontUri;
			if (font.getPath().contains("://")) {
				fontUri = Uri.parse(font.getPath());
			} else {
				fontUri = PSFileProvider.getUriForFile(context, AppContextProvider.getFileProviderAuthority(), new File(font.getPath()));
			}
			// Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the receiving package gets read
			// access only. The same flag is used for every grant below.
			context.grantUriPermission(packageName, fontUri, 1);
			cookie.setFontUri(fontUri);
		} else {
			cookie.setDefaultFontFamily(font.getFallbackName());
			cookie.setDefaultFontStyle(font.getTypeface().getStyle());
		}
		if (cookie.getBubbleId() != -1) {
			Uri bubbleUri = BubbleManager2.getBubbleUri(cookie.getBubbleId());
			context.grantUriPermission(packageName, bubbleUri, 1);
			cookie.setBubbleUri(bubbleUri);
			Uri maskUri = BubbleManager2.getBubbleMaskUri(cookie.getBubbleId());
			context.grantUriPermission(packageName, maskUri, 1);
			cookie.setBubbleMaskUri(maskUri);
			cookie.setBubbleReplacedColor(BubbleManager2.getBubbleTextColor(cookie.getBubbleId()));
		}
		TextPathDetails.TextPathCookie textPathCookie = cookie.getTextPathCookie();
		if (textPathCookie != null && textPathCookie.getTextPathUri() != null) {
			context.grantUriPermission(packageName, textPathCookie.getTextPathUri(), 1);
		}
		int textureId = cookie.getTextureId();
		Uri uri;
		// A non-local texture's path is parsed as a URI string as is. A local texture gets a URI
		// only when it is file-backed; local textures without a file share nothing.
		if (!TextureManager.isBuiltInTexture(textureId)) {
			String path = TextureManager.getInstance().getPath(textureId);
			if (path == null) {
				uri = null;
			} else {
				uri = Uri.parse(path);
				cookie.setTextureUri(uri);
			}
		} else if (!TextureManager.isCustomRange(textureId)) {
			uri = null;
		} else {
			String path = TextureManager.getInstance().getPath(textureId);
			uri = PSFileProvider.getUriForFile(context, AppContextProvider.getFileProviderAuthority(), new File(path));
			cookie.setTextureUri(uri);
		}
		if (uri != null) {
			context.grantUriPermission(packageName, uri, 1);
			// The uri variable is shared by the texture, background and border sections. It is
			// reset after each grant so the next section's null check only sees a URI that section
			// produced itself, and a stale URI is not granted again.
			uri = null;
		}
		int backgroundTextureId = cookie.getBackgroundTextureId();
		// Gallery backgrounds keep their stored URI string, while other external ones parse their
		// path. Internal textures get a file-provider URI, and a null or empty path is skipped so
		// no URI is built for an empty file.
		if (TextureManager.isPackTexture(backgroundTextureId)) {
			if (TextureManager.isCustomRange(backgroundTextureId)) {
				uri = Uri.parse(TextureManager.getInstance().getTexturePathUri(backgroundTextureId));
				cookie.setBackgroundUri(uri);
			} else {
				String path = TextureManager.getInstance().getPath(backgroundTextureId);
				if (path != null) {
					uri = Uri.parse(path);
					cookie.setBackgroundUri(uri);
				}
			}
		} else if (backgroundTextureId != -1) {
			String path;
			// User textures and user backgrounds take their path from the texture object; all
			// other internal ids are looked up by id.
			if (!TextureManager.isUserTextureId(backgroundTextureId) && !TextureManager.isBackgroundTexture(backgroundTextureId)) {
				path = TextureManager.getInstance().getPath(backgroundTextureId);
			} else {
				path = TextureManager.getInstance().getTexture(backgroundTextureId).getPath();
			}
			if (path != null && !"".equals(path)) {
				uri = PSFileProvider.getUriForFile(context, AppContextProvider.getFileProviderAuthority(), new File(path));
				cookie.setBackgroundUri(uri);
			}
		}
		if (uri != null) {
			context.grantUriPermission(packageName, uri, 1);
			uri = null;
		}
		int borderTextureId = cookie.getBorderTextureId();
		if (TextureManager.isPackTexture(borderTextureId)) {
			if (TextureManager.isCustomRange(borderTextureId)) {
				uri = Uri.parse(TextureManager.getInstance().getTexturePathUri(borderTextureId));
				cookie.setTextureBorderUri(uri);
			} else {
				String path = TextureManager.getInstance().getPath(borderTextureId);
				if (path != null) {
					uri = Uri.parse(path);
					cookie.setTextureBorderUri(uri);
				}
			}
		} else if (borderTextureId != -1) {
			String path;
			if (!TextureManager.isUserTextureId(borderTextureId) && !TextureManager.isBackgroundTexture(borderTextureId)) {
				path = TextureManager.getInstance().getPath(borderTextureId);
			} else {
				path = TextureManager.getInstance().getTexture(borderTextureId).getPath();
			}
			if (path != null && !"".equals(path)) {
				uri = PSFileProvider.getUriForFile(context, AppContextProvider.getFileProviderAuthority(), new File(path));
				cookie.setTextureBorderUri(uri);
			}
		}
		if (uri != null) {
			context.grantUriPermission(packageName, uri, 1);
		}
		return cookie;
	}

	protected void refreshTextView() {
		textEditorView.flipVertical();
	}

	protected void loadTextureAndSetup(final int position) {
		// Posted to the view's queue so the work runs on the UI thread after the view is ready.
		// The rest of the runnable runs even when the photo has no bitmap, so menus and fonts
		// still load.
		textEditorView.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapCache.getInstance().getPhoto().getBitmap();
				if (bitmap != null) {
					// The current text component is saved before the bitmap is replaced.
					componentSaver.save(textEditorView.getTextComponent());
					textEditorView.loadBitmap(BitmapUtils.copy(bitmap), new Runnable() {
						@Override
						public void run() {
							textEditorView.clearCharColors();
							// With an empty cookie cache the placeholder message is shown.
							// Otherwise the text of the first cached cookie is used.
							textEditorView.setText(TextCookieManager.getInstance().isCacheEmpty() ? getString(R.string.text_type_message_here) : ((TextCookie) TextCookieManager.getInstance().getCookies(true).get(0)).getText());
							textEditorView.setTextScale(50);
							textEditorView.flipHorizontal();
							textEditorView.flipVertical();
							setupBottomBarMenu(50, R.id.menu_text_scale, 50, true, false, true);
						}
					});
				}
				refreshMenu();
				isAddonOpened = true;
				categoryId = position;
				loadFontsForCategory(categoryId);
			}
		});
	}

	/**
	 * Maps progress around the template width, with progress 50 giving exactly templateWidth. For
	 * example, templateWidth 600 gives 300 at progress 0 and 600 at progress 50. The
	 * multiplication runs before the division so the integer result is not truncated early.
	 */
	protected int computeScaledSize(int progress) {
		return EditorConstants.templateWidth * (progress + 50) / 100;
	}

	protected void showMainPanel() {
		setEditMode(false);
		categoryListView.setVisibility(View.GONE);
		mainMenuPanel.setVisibility(View.VISIBLE);
	}

	protected void updateEditorMode() {
		isDialogShowing = true;
		hideTextMenu();
		hideTextInput();
		// Only with a shape index of six or more is the full background menu shown and the current
		// draw type restored. Below that, the editor always falls back to the color background.
		if (substrateShapeIndex >= 6) {
			showBackgroundMenu();
			switch (substrateDrawType) {
				case IMAGE:
					showImageBackground();
					break;
				case BLUR:
					showBlurBackground();
					break;
				case COLOR:
					showColorBackground();
					break;
				default:
					break;
			}
		} else {
			showColorBackground();
		}
		// The draw state is saved after the menu switch so it reflects the restored background.
		saveDrawState();
	}

	protected void toggleFavorite(int position) {
		FontLibrary fontLibrary = FontLibrary.getInstance();
		// Positions without a font are ignored silently. The grid is refreshed only when it uses
		// the list adapter.
		if (fontLibrary.hasFont(position)) {
			int messageId;
			if (!fontLibrary.getFont(position).isFavorite()) {
				fontLibrary.getFont(position).addToFavorites();
				updateFavoriteButton(true);
				messageId = R.string.item_added_favorites;
			} else {
				fontLibrary.getFont(position).removeFromFavorites();
				updateFavoriteButton(false);
				messageId = R.string.item_removed_favorites;
			}
			Toast.makeText(AppContextProvider.getContext(), messageId, Toast.LENGTH_SHORT).show();
			if (fontGrid.getAdapter() instanceof FontListAdapter) {
				((FontListAdapter) fontGrid.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	public void onEditTextBackPressed() {
		// While a dialog is showing, or in menu states 8 and 1, back only closes the submenu.
		// Otherwise the action depends on which panel is visible.
		if (isDialogShowing || menuState == 8 || menuState == 1) {
			closeSubMenu();
		} else {
			if (mainMenuPanel.getVisibility() == View.VISIBLE) {
				resetMenuButtons();
				miniatureLayout.setVisibility(View.GONE);
				colorPickerPanel.setVisible(false);
				showBottomBar(true, 50, R.id.menu_border_size, borderSizeProgress, true, false);
				updateBorderMenu();
			} else if (menuState == 7) {
				colorPickerPanel.setVisible(false);
				resetMenuButtons();
				glowLayout.setVisibility(View.VISIBLE);
				// In menu state 7 back returns from the color picker to the glow panel instead of
				// leaving the menu.
				showBottomBar(true, 50, R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false);
			} else {
				restoreTextMenu();
				setBottomLayoutVisible(true);
				hideMiniatures();
				showTextMenu();
				checkSubstrateChanges();
				hideTextMenu();
			}
		}
	}

	protected void openBubbleEditor() {
		// The current background draw type is kept so it can be restored after leaving bubble
		// mode.
		previousDrawType = backgroundDrawType;
		isDialogShowing = true;
		hideTextMenu();
		hideTextInput();
		textEditorView.enterBubbleMode();
		int borderButtonVisibility = View.VISIBLE;
		bubbleMenuLayout.setVisibility(View.VISIBLE);
		SvgBubble bubble = BubbleManager2.getInstance().getBubble(textEditorView.getBubbleId());
		// Flat bubbles have no border, so the border option is hidden
		if (bubble != null && bubble.getPath() == null) {
			// The weight sum shrinks by one together with the hidden border button.
			bubbleMenuLayout.setWeightSum(2.0F);
			borderButtonVisibility = View.GONE;
		} else {
			bubbleMenuLayout.setWeightSum(3.0F);
		}
		bubbleBorderButton.setVisibility(borderButtonVisibility);
		saveDrawState();
		showBottomBar(false, 0, 0, 0, true, true);
	}

	protected boolean tryApplyOperation(int packId) {
		Operation operation = AppContextProvider.getOperationsManager().getOperation(packId);
		// Only operations of type 16 are loaded here. Any other operation, or a missing one,
		// returns false and leaves state untouched.
		if (operation != null && operation.getType() == 16) {
			// operationPosition is set before loading so that loadOperation and the restore
			// callback see the pack id.
			this.editedOperationPosition = packId;
			loadFromOperation(operation);
			onOperationRestored();
			return true;
		}
		return false;
	}

	public void hideAllPanels() {
		// Panels are left as they are in menu state 8 and while processing, so a tap cannot
		// interrupt them.
		if (menuState == 8 || isProcessing) {
			return;
		}
		if (stylesGrid.getVisibility() == View.VISIBLE) {
			hideStyleGrid();
		}
		if (miniatureLayout.getVisibility() == View.VISIBLE) {
			// Hiding the miniatures also hides the bottom bar that belongs to them.
			hideMiniatures();
			setBottomLayoutVisible(false);
		}
		if (alignLayout.getVisibility() == View.VISIBLE) {
			alignLayout.setVisibility(View.GONE);
		}
		if (glowLayout.getVisibility() == View.VISIBLE) {
			glowLayout.setVisibility(View.GONE);
		}
		if (fontMenuLayout.getVisibility() == View.VISIBLE) {
			textEditorView.setLampVisibility(false);
			fontMenuLayout.setVisibility(View.GONE);
		}
		if (alignLayout.getVisibility() == View.VISIBLE) {
			alignLayout.setVisibility(View.GONE);
		}
		if (mainMenuPanel.getVisibility() == View.VISIBLE) {
			mainMenuPanel.setVisibility(View.GONE);
		}
		if (colorPickerPanel.isVisible()) {
			// The palette is hidden before the picker panel itself.
			if (colorPickerPanel.isPaletteVisible()) {
				colorPickerPanel.hidePalette();
			}
			colorPickerPanel.setVisible(false);
		}
		resetSelection();
		// All panels end up closed, selection is reset and the keyboard is shown for text input.
		showKeyboard();
	}

    protected void updateSubstrateDrawType() {
        currentDrawType = substrateDrawType;

        setBottomLayoutVisible(false);
        bottomToolsLayout.setVisibility(View.VISIBLE);
        leftIconView.setVisibility(View.VISIBLE);

        // An SVG substrate selects the bubble side of the toggle. Every other draw type selects
        // the substrate side.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
            substrateSimpleView.setVisibility(View.VISIBLE);
            substrateSvgView.setVisibility(View.VISIBLE);
            updateSubstrateButtons(false);
            substrateSimpleView.setSelected(false);
            substrateSvgView.setSelected(true);
            updateBubbleSelection(bubbleItemIndex);
        } else {
            // With a shadow enabled, the substrate and align toggles are hidden. Without a shadow,
            // they stay visible.
            if (textEditorView.isShadowEnabled()) {
                updateSubstrateButtons(false);
                substrateSimpleView.setVisibility(View.GONE);
                substrateSvgView.setVisibility(View.GONE);
            } else {
                updateSubstrateButtons(false);
                substrateSimpleView.setVisibility(View.VISIBLE);
                substrateSvgView.setVisibility(View.VISIBLE);
            }

            substrateSimpleView.setSelected(true);
            substrateSvgView.setSelected(false);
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

    public void onPaletteClosed() {
        // The bottom bar is restored only if the palette is really hidden.
        if (!colorPanelController.isPaletteVisible()) {
            showBottomBar(true, 50, R.id.menu_fill_color, fillProgress, false, false, false, true);
        }
    }

    protected void showBubbleColorMenu() {
        resetAngleState();
        textEditorView.setBubbleColor(bubbleColor);
        showColorPicker(textEditorView.getBubbleColor(), bubbleColorListener);
        // The slider shows the bubble alpha converted by fromAlphaValue, not the raw alpha.
        showBottomBar(true, 50, R.id.menu_bubble_color, fromAlphaValue(textEditorView.getBubbleColorAlpha()), false, false, false, true);
        currentMenuState = 3;
    }

    protected void showMaskMenu(int previousMaskId) {
        // The mask menu sets this flag and turns on mask move mode with the border hidden before
        // the list is filled.
        maskEditing = true;
        hasMask = true;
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
        showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false, false, true);
        currentMenuState = 4;
    }

    protected void showGlowMenu() {
        // The glow size as it was, for back to put it back.
        bubbleGlowSizeBackup = Math.round(textEditorView.getBubbleGlowSize() * 100.0F);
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

        showBottomBar(visible, max, resId, progress, false, false, false, true);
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
        showBottomBar(false, 0, 0, 0, false, false, true);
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
        showBottomBar(false, 0, 0, 0, false, false, true);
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
        textEditorView.getTextComponent().setTextPath(ShaderUtils.getInstance().getTextPath(lastBorderTextureId));
        bubbleGlowSize = bubbleAlpha;
        lastAlignment = bubbleOffset;
        lastCurveProgress = fontSizePercent;
        textEditorView.getTextComponent().getTextPathDetails().setFlipHorizontal(customFontsVisible);
        textEditorView.getTextComponent().getTextPathDetails().setFlipVertical(isAlignmentChanged);
        // Position, offset and scale are stored as percentages and passed as fractions, so 50
        // becomes 0.5. The float cast comes before the division, because integer division would
        // turn any value below 100 into 0.
        textEditorView.getTextComponent().getTextPathDetails().setVerticalAlign((float) bubbleGlowSize / 100);
        textEditorView.getTextComponent().getTextPathDetails().setLeftOffset((float) lastAlignment / 100);
        textEditorView.getTextComponent().getTextPathDetails().setTextSizeMultiplier((float) lastCurveProgress / 100);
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
        savedShaderScale = textEditorView.getShaderScale();
        savedShaderXOffset = textEditorView.getShaderXOffset();
        savedShaderYOffset = textEditorView.getShaderYOffset();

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

    public void onValueChanged(int colorValue) {
        // The value is forwarded only while the active slider is the text scale one. It is ignored
        // otherwise.
        if (scrollBarContainer != null && scrollBarContainer.getId() == R.id.menu_text_scale) {
            scrollBarContainer.setValueByIndex(colorValue);
        }
    }

    public void showColorPalette(int selectedColor, int backColor) {
        colorPanelController.setPaletteViewListener((ColorPaletteView2.PaletteViewListener) this);
        colorPanelController.showEditColorPalette(selectedColor, backColor);
    }

    /**
     * Download events go to onFontSelected (type 3: a pack is ready); a font pack removed takes its
     * row out of the font list.
     */
    @Override
    public void onDownloadEvent(int type, int packId, int extra) {
        onFontSelected(type, packId, extra);
        if (type == DownloadManager.CODE_PACK_REMOVED && AppContextProvider.getPackagesStore().isContentType(packId, BasePackagesStore.ContentType.FONTS)) {
            loadFontsForCategory(0);
        }
    }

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
        colorPanelController.scrollToCurrentFocus();
    }

    protected void showMiniatureAdapter(int selectedId, Vector<Miniature> items, int contentType) {
        // The adapter is reused while the content type is the same, with only its items replaced.
        // A different type gets a new adapter.
        if (textureAdapter2 == null || textureAdapter2.getContentType() != contentType) {
            textureAdapter2 = new MiniatureAdapter(this, items, contentType, columnWidth);
        } else {
            textureAdapter2.replaceItems(items);
        }

        showMiniatureGrid(textureAdapter2, selectedId);
    }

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
        // The download receiver hears the download events and the pack list changes from
        // BaseActivity's registration; a second one here would deliver each event twice.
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
        textEditorView.setBubbleColorAlpha(bubbleColorAlpha);
        textEditorView.setBubbleGlowAlpha(bubbleGlowColorAlpha);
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
        substrateSimpleView = findViewById(R.id.substrate_simple);
        substrateSvgView = findViewById(R.id.substrate_svg);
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
        // The same panels under the names the other parts of the editor read them by.
        moreOptionsView = categoryListView = menuListView = listView;
        mainPanel = mainMenuPanel = borderOptionsLayout = (LinearLayout) borderPanelView;
        glowPanel = glowLayout = bubbleGlowPanel;
        glowSizeTab = glowSizeButton = glowSizeView;
        glowColorTab = glowColorButton = glowColorView;
        simpleSubstrateButton = substrateButton = substrateSimpleView;
        svgSubstrateButton = substrateSvgView;
        moreButton = closeButton;
        colorPickerButton = fakePageView;
        miniaturesGrid = extraGrid = colorGrid;
        colorOptionsLayout = categoriesLayout = browsePanel;
        itemsGrid = fontGrid;
        itemsContainer = contentFrame;
        addFontView = colorPanel;
        stylesGrid = fontGridView;
        screenSize = colorPalette;
        bubbleMenuLayout = (LinearLayout) findViewById(R.id.text_bubble_menu_layout);
        bubbleBorderButton = findViewById(R.id.menu_bubble_border);
        bubbleButton = findViewById(R.id.menu_bubble_color);
        glowButton = findViewById(R.id.menu_bubble_glow);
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
                // A new text: no operation cookie to load, the undo history starts empty.
                cookieHistory = new UndoHistory<TextCookie>();
                restoreEditorState();
            }
            setupLayoutListeners();
        } else {
            // On recreation the flags come from the saved state and override the ones read from
            // the intent extras above.
            isMaskMode = savedInstanceState.getBoolean("IS_MASK_MODE");
            isCustomTextureSet = savedInstanceState.getBoolean("FIT_TO_SCREEN_APPLIED");
            isOpenedFromAnotherApp = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP");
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
            cookie.setFontId(FontLibrary.DEFAULT_FONT_ID);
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
        // The bubble alphas are kept both raw in bubbleColorAlpha and bubbleGlowColorAlpha and as
        // progress values for their scroll bars.
        bubbleColorProgressBackup = fromAlphaValue(bubbleColorAlpha = cookie.getBubbleColorAlpha());
        bubbleGlowProgressBackup = fromAlphaValue(bubbleGlowColorAlpha = cookie.getBubbleGlowAlpha());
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
        if (bubbleGlowColorAlpha != 0 && bubbleGlowColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR", combineArgb(bubbleGlowColorAlpha, bubbleGlowColor));
        }
        // The bubble border color is stored as is, with no alpha combined into it.
        if (bubbleBorderColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR", bubbleBorderColor);
        }
        if (bubbleColorAlpha != 0 && bubbleColor != 0) {
            AppContextProvider.getSettings().setInt("TEXT_EDITOR_BUBBLE_COLOR", combineArgb(bubbleColorAlpha, bubbleColor));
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
        defaultShapeType = substrateShapeIndex = DrawFigureBgHelper.indexOfShapeType(shapeType);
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
        if (tpc != null && lastBorderTextureId != tpc.getTextPathId()) {
            glowColorId = lastBorderTextureId = tpc.getTextPathId();
            // A path id above -1 means text follows a path, so the alignment options are hidden;
            // -1 brings them back.
            if (lastBorderTextureId > -1) {
                hideAlignmentOptions();
            } else {
                showAlignmentOptions();
            }
            // Path values are fractions stored as whole percents, truncated by the cast: a
            // curvature of 0.355 gives 35.
            fontSizePercent = lastCurveProgress = (int) (tpc.getTextSizeMultiplier() * 100);
            bubbleGlowSize = lastAlignment = (int) (tpc.getVerticalAlign() * 100);
            bubbleAlpha = bubbleOffset = (int) (tpc.getLeftOffset() * 100);
            // The bottom bar is not re-shown while fillColorChanges is 2.
            if (fillColorChanges != 2) {
                showBottomBar(false, 0, 0, 0, false, false, true);
            }
        } else if (tpc != null) {
            glowColorId = lastBorderTextureId = tpc.getTextPathId();
        } else {
            glowColorId = lastBorderTextureId = -1;
        }
    }

    public void onValueChanged(Object cookie) {
    }

    protected void showMiniatureGrid(MiniatureAdapter adapter, int currentBackgroundId) {
        int selectedPosition = 0;
        // -1 means nothing is selected, and the grid then scrolls to position 0.
        if (currentBackgroundId != -1) {
            selectedPosition = adapter.getPosition(currentBackgroundId);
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

    public void onScrollBarValueChanged(CustomScrollBar scrollBar) {
    }

    /**
     * The view's watcher is detached while text is set programmatically, so setText does not reach
     * textEditorView as typed input. The cursor is moved to the end and the watcher reattached.
     * Does nothing if the input field is null.
     */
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
        setFontGridAdapter(adapter);
        refreshFontGrid();

        fontGrid.setSelector(android.R.color.transparent);
        fontGrid.setSelected(true);

        fontGrid.setSelection(adapter.getSelectedPosition());
        boolean isFavorite = FontLibrary.getInstance().getFont(adapter.getSelectedFontId()).isFavorite();
        setupBottomBarMenu(50, R.id.menu_text_scale, curveProgress, true, isFavorite, true);
    }

    /**
     * Removing the alignment item resets the adapter on the list. Adding it notifies only when
     * addItem returns something other than -1.
     */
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
        // bottom tools visible, or custom fonts are shown, or a mask is being edited. In every
        // case they appear only when no scroll bar is requested.
        if ((fontPanelOpen && bottomToolsLayout.getVisibility() == View.VISIBLE || customFontsVisible || maskEditing) && !withScrollBar) {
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
            bottomBar.addFillerLayout();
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
        bottomBar.adjustChildWidths(bottomBar.getWidth());
    }

    /**
     * When both flags are set, the cancel restore runs first, so it is the previous mask that gets
     * applied.
     */
    protected void finishMaskEdit(boolean isColorSelect, boolean isMaskCanceled) {
        maskEditing = false;
        hasMask = false;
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
        textureAdapter = shapeAdapter = new MiniatureAdapter(this, miniatures, 21, columnWidth);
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

        saveBorderState();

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

    /** The outline's part of saveEditorState: its alpha, colour and size step. */
    protected void saveBorderState() {
        borderAlphaLevel = fromAlphaValue(textEditorView.getBorderAlpha());
        // Rebuilt from the progress level, so the stored alpha is one the slider can reproduce.
        borderAlpha = toAlphaValue(borderAlphaLevel);
        borderColor = toOpaqueColor(textEditorView.getBorderColor());
        AppContextProvider.getPreferences().putInt("TEXT_EDITOR_BORDER_COLOR", combineArgb(borderAlpha, borderColor));
        borderLevelSaved = borderSizeProgress = toBorderStep(textEditorView.getBorderSize());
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
            AppContextProvider.getPreferences().putString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(textEditorView.getBubbleBorderColor()));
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
        // restoreDrawState puts the shape back by its index
        shapeIndexBackup = DrawFigureBgHelper.indexOfShapeType(shapeType);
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
                borderSize = scaleValue(borderSizeProgress);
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
            // The chosen texture or gradient stays; only its alpha returns. Per-character colors
            // take priority and clear the texture and gradient. Otherwise the order is texture,
            // then gradient, then the plain color from preferences.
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
        if (getSelectedCategoryId() == R.id.menu_category_keyboard) {
            textInputField.setText("");
            textEditorView.clearText();
            return;
        }

        if (maskEditing) {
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
                        openBubbleEditor();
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
                        hideShadowOptions();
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
                    if (!colorPickerLayout.isColorPicked()) {
                        isPaletteOpened = false;
                        resetColorState();
                        showMainMenu();
                        showMainControls(true);
                        showBottomBar(false, 0, 0, 0, false, false, true);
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
                                        if (colorPickerLayout.isColorPicked()) {
                                            colorPickerLayout.reset();
                                            colorPickerLayout.setPickerActive(false);
                                            menuId = R.id.menu_glow_color;
                                            progress = textEditorView.getGlowAlpha();
                                            option = true;
                                            showBottomBar(true, 50, menuId, progress, option, false, false, true);
                                            return;
                                        }
                                        if (colorPanelController.isPaletteVisible()) {
                                            colorPanelController.hidePalette();
                                            hidePaletteOverlay();
                                            glowLayout.setVisibility(View.VISIBLE);
                                            barVisible = true;
                                            barStart = 50;
                                            barMenuId = R.id.menu_glow_color;
                                            barValue = textEditorView.getGlowAlpha();
                                            boolean paletteOption = true;
                                            showBottomBar(barVisible, barStart, barMenuId, barValue, paletteOption, false);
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
                                            showBottomBar(false, 0, 0, 0, false, false, true);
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
                                                    && menuListView.getAdapter() instanceof MiniatureAdapter) {
                                                MiniatureAdapter adapter = (MiniatureAdapter) menuListView.getAdapter();
                                                // Options type 21 records the selected item in
                                                // savedMenuItemId before the preset menu replaces
                                                // the content menu.
                                                if (adapter.getContentType() == 21) {
                                                    savedMenuItemId = selectedMenuItemId;
                                                    setPresetMenuVisible(true);
                                                    closeContentMenu();
                                                    showMainMenu();
                                                    return;
                                                }
                                                // Options type 19 belongs to the extra menu, so
                                                // closing that menu is all that is needed.
                                                if (adapter.getContentType() == 19) {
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
                                                showBottomBar(barVisible, barStart, barMenuId, barValue, barOption, false);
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
                                    showBottomBar(false, 0, 0, 0, false, false, true);
                                    invalidateBottomBar();
                                    return;
                                }
                                // Bubble mode order: pipette, then the bubble glow layout, then
                                // the options layout and its palette, and finally bubble mode
                                // itself.
                                if (colorPickerLayout.isColorPicked()) {
                                    colorPickerLayout.reset();
                                    colorPickerLayout.setPickerActive(false);
                                    restoreBubbleMenu();
                                    return;
                                }
                                if (glowLayout.getVisibility() == View.VISIBLE) {
                                    if (colorPanelController.isPaletteVisible()) {
                                        hidePaletteOverlay();
                                        colorPanelController.hidePalette();
                                        barVisible = true;
                                        barStart = 50;
                                        barMenuId = R.id.menu_glow_size;
                                        // The bubble glow size is a fraction shown as a percent;
                                        // 0.15 becomes 15.
                                        barValue = Math.round(textEditorView.getBubbleGlowSize() * 100.0F);
                                        boolean paletteOption = true;
                                        showBottomBar(barVisible, barStart, barMenuId, barValue, paletteOption, false);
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
                                        colorPanelController.hidePalette();
                                        showBottomBar(false, 0, 0, 0, true, false);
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
                                colorPanelController.hidePalette();
                            }
                            barVisible = false;
                            barStart = 0;
                            barMenuId = 0;
                            barValue = 0;
                        } else {
                            // Border menu: an active pipette is cancelled and the border size bar
                            // comes back without the option flag.
                            if (colorPickerLayout.isColorPicked()) {
                                colorPickerLayout.reset();
                                colorPickerLayout.setPickerActive(false);
                                menuId = R.id.menu_border_size;
                                progress = (int) borderSize;
                                option = false;
                                showBottomBar(true, 50, menuId, progress, option, false, false, true);
                                return;
                            }
                            // Closing the border palette commits the colour and stores it as an
                            // ARGB string, as the fill colour is stored.
                            if (colorPanelController.isPaletteVisible()) {
                                hidePaletteOverlay();
                                textEditorView.refresh();
                                colorPanelController.hidePalette();
                                showBottomBar(true, 50, R.id.menu_border_size, (int) borderSize, true, false);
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
                                savedBorderSize = (int) borderSize;
                                borderLayout.setVisibility(View.GONE);
                                closeBorderMenu();
                                restoreMainControls();
                                showMainMenu();
                                showMainControls(true);
                                showBottomBar(false, 0, 0, 0, false, false, true);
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
                            barValue = (int) borderSize;
                        }
                        barOption = true;
                        showBottomBar(barVisible, barStart, barMenuId, barValue, barOption, false);
                        return;
                    }
                    // Leaving the multicolour mode takes the fill texture and gradient ids from
                    // the view, so the fields match what it shows.
                    if (!colorPickerLayout.isColorPicked()) {
                        activeColorMenu = 0;
                        textEditorView.setMultiColorMode(false);
                        fillTextureId = textEditorView.getTextureId();
                        fillGradientId = textEditorView.getGradientId();
                        resetColorState();
                        showMainMenu();
                        showMainControls(true);
                        markAsChanged();
                        showBottomBar(false, 0, 0, 0, false, false, true);
                        return;
                    }
                }
                // Reached when activeColorMenu is 1 or 8 and the pipette is active; the fill
                // colour bar returns in place of the pipette.
                colorPickerLayout.reset();
                colorPickerLayout.setPickerActive(false);
                menuId = R.id.menu_fill_color;
                progress = fillProgress;
                option = false;
                showBottomBar(true, 50, menuId, progress, option, false, false, true);
                return;
            }
            hideStyleGrid();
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
                applyCookie(currentTextCookie, false);
            }
            showBottomBar(false, 0, 0, 0, false, false, true);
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
        bottomBar.showCloseButton();
        textInputField = textEditField = bottomBar.addTextEditor(textEditorView.getText(), textEditorView.getTextWatcher());
        // The category buttons go in the bar only on small screens; the phrases button only when
        // phrases exist.
        if (AppContextProvider.isSmallScreen()) {
            bottomBar.addTallImageButton(R.id.menu_category_keyboard, R.drawable.ic_keyboard_grey);
            if (!TextCookieManager.getInstance().isCacheEmpty()) {
                bottomBar.addTallImageButton(R.id.menu_category_phrases, R.drawable.ic_suites_normal);
            }
            bottomBar.addTallImageButton(R.id.menu_category_fonts, R.drawable.text_style_normal);
            bottomBar.addTallImageButton(R.id.menu_category_more, R.drawable.more_operations_grey);
        }
        bottomBar.showApplyButton();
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
        if (TextCookieManager.getInstance().isCacheEmpty()) {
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
        fillColorChanges = 1;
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
        setupBottomBarMenu(50, R.id.menu_text_scale, scaleProgress, false, false, false);
        if (listSelector != null) {
            itemsGrid.setSelector(listSelector);
        }
        addFontView.setVisibility(View.GONE);
        // The flag is set before the cookies are requested, so getTextCookies always receives
        // false here.
        isPhrasesShown = true;
        Vector<TextCookie> cookies = TextCookieManager.getInstance().getCookies(!isPhrasesShown);
        CategoryAdapter categoryAdapter;
        categoryAdapter = new CategoryAdapter(this, cookies, isPhrasesShown, selectedPhraseId,
                AppContextProvider.isLandscape() ? screenSize[0] / 2 : screenSize[0]);
        setItemsAdapter(categoryAdapter);
        showItemsContainer();
        selectCategoryButton(R.id.menu_category_phrases);
        fillColorChanges = 2;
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
        FontListAdapter fontAdapter;
        fontAdapter = new FontListAdapter(this, textEditorView.getTextComponent().getText(),
                FontLibrary.getInstance().getFonts(), textEditorView.getFontId(), true);
        fontAdapter.setup();
        setItemsAdapter(fontAdapter);
        showItemsContainer();
        itemsGrid.setSelector(android.R.color.transparent);
        itemsGrid.setSelected(true);
        itemsGrid.setSelection(fontAdapter.getSelectedPosition());
        CustomFont font = FontLibrary.getInstance().getFont(fontAdapter.getSelectedFontId());
        // A font id missing from storage falls back to font 10. That font must exist, since its id
        // is read on the next line.
        if (font == null) {
            font = FontLibrary.getInstance().getFont(FontLibrary.DEFAULT_FONT_ID);
            fontAdapter.setSelectedId(font.getId());
            textEditorView.setFont(font.getTypeface());
            textEditorView.setFontId(font.getId());
        }
        boolean isFavorite = font.isFavorite();
        setupBottomBarMenu(50, R.id.menu_text_scale, scaleProgress, true, isFavorite, true);
        // A font pack is selected only for pack ids above zero.
        if (font.getPackId() > 0) {
            selectFontPack(font.getPackId());
        }
        selectCategoryButton(R.id.menu_category_fonts);
        fillColorChanges = 3;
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
        showBottomBar(false, 0, 0, 0, false, false, true);
        selectCategoryButton(R.id.menu_category_more);
        fillColorChanges = 4;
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
    public void onTextMultilineChanged(boolean isMultiline) {
        // After removal the adapter is set again so the list drops the item. Nothing here adds it
        // back when the text becomes multiline.
        if (!isMultiline) {
            mainMenuAdapter.removeItem(R.id.text_editor_line_spacing);
            menuListView.setAdapter(mainMenuAdapter);
            return;
        }
        if (mainMenuAdapter.getPosition(R.id.text_editor_line_spacing) != -1) {
            mainMenuAdapter.notifyDataSetChanged();
        }
    }

    protected void showBorderColorMenu() {
        selectColorCategory(R.id.menu_category_color);
        updateBorderControls();
        showBorderColor();
        showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false, false, true);
    }

    protected void showBorderGradientMenu() {
        selectColorCategory(R.id.menu_category_gradient);
        colorPanelController.hidePalette();
        selectBorderGradient(borderGradientId);
        updateBorderControls();
        showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false);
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
            showColorPicker(fillColor, fillColorListener);
            return;
        }
        showColorPicker(0, fillColorListener);
        colorPanelController.getColorView().setFocusedElement(-1);
    }

    public void showBorderColor() {
        // Same rule as the fill: texture or gradient border means no focused swatch.
        if (borderGradientId == -1 && borderTextureId == -1) {
            showColorPicker(borderColor, borderColorListener);
            return;
        }
        showColorPicker(0, borderColorListener);
        colorPanelController.getColorView().setFocusedElement(-1);
    }

    protected void showSubstrateColor() {
        // Any draw type other than COLOR opens the palette with no focused swatch.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            showColorPicker(substrateColor, backgroundColorListener);
            return;
        }
        showColorPicker(0, backgroundColorListener);
        colorPanelController.getColorView().setFocusedElement(-1);
    }

    public void showMainMenu() {
        // Entering the main menu always clears the colour menu state and hides the palette.
        isSubMenuOpened = false;
        activeColorMenu = 0;
        colorPanelController.hidePalette();
        // The adapter is built once; isExtendedMode is read only at that point, so later changes
        // to it do not rebuild the menu.
        if (mainMenuAdapter == null) {
            mainMenuAdapter = new FontAdapter(this,
                    LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, isExtendedMode ? 1 : 0));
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

    protected void hideAlignmentOptions() {
        fontAdapter.hideItem(R.id.text_editor_aligment);
        fontAdapter.hideItem(R.id.text_editor_line_spacing);

        // On API 19 and 21 the border item is also hidden, matching showAlignmentOptions.
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            fontAdapter.hideItem(R.id.text_editor_border);
        }

        // If the right-most visible child was the last item, the list scrolls to its end so it
        // stays pinned after items are hidden.
        if (listView.getAdapter() instanceof FontAdapter) {
            if (listView instanceof HorizontalListView) {
                int index = ((HorizontalListView) listView).getRightViewIndex();
                if (index == fontAdapter.getLastItemIndex()) {
                    ((HorizontalListView) listView).smoothScrollTo(fontAdapter.getCount());
                }
            }
        }
    }

    protected void showAlignmentOptions() {
        // Alignment and line spacing come back only when the text has several lines. Border
        // visibility on API 19/21 does not depend on it.
        if (textEditorView.isMultiLine()) {
            fontAdapter.showItem(R.id.text_editor_aligment);
            fontAdapter.showItem(R.id.text_editor_line_spacing);
        }

        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            fontAdapter.showItem(R.id.text_editor_border);
        }
    }

    protected void loadFonts() {
        customFonts = FontLibrary.getInstance().getFonts();
        if (colorPanel != null) {
            // The color panel is hidden unless the fonts menu is the selected one.
            if (getSelectedCategoryId() != R.id.menu_category_fonts) {
                colorPanel.setVisibility(View.GONE);
            }
        }
    }

    protected void showBrowsePanel() {
        browsePanel.setVisibility(View.VISIBLE);
        updateBottomBarLayout();
    }

    protected void updateBottomBarLayout() {
        RelativeLayout.LayoutParams layoutParams;

        if (AppContextProvider.isLandscape()) {
            // The panel spans columnWidth × columnCount2. With a 120 px column on a phone that is
            // 3 × 120 = 360 px: a width in landscape, a height in portrait.
            layoutParams = new RelativeLayout.LayoutParams(columnWidth * columnCount2, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, columnWidth * columnCount2);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }

        miniatureLayout.setLayoutParams(layoutParams);
    }

    protected void applyGlowSize() {
        // Zero or the unset value -1 falls back to a glow size of 50.
        if (glowSize > 0) {
            textEditorView.setGlowSize(glowSize);
        } else {
            textEditorView.setGlowSize(50);
        }
    }

    protected void applyGlowAlpha() {
        // Zero or the unset value -1 falls back to a glow alpha of 85.
        if (glowAlpha > 0) {
            textEditorView.setGlowAlpha(glowAlpha);
        } else {
            textEditorView.setGlowAlpha(85);
        }
    }

    protected void updateMiniatureSelection() {
        int currentId = 0;

        if (browsePanel.getVisibility() == View.VISIBLE) {
            if (categoryIcon.getId() == R.id.menu_category_gradient) {
                // State 6 edits the border, so the border's texture or gradient id is used instead
                // of the fill's.
                currentId = currentMenuState == 6 ? borderGradientId : gradientId;
            } else {
                currentId = currentMenuState == 6 ? borderTextureId : textureId;
            }

        } else {
            currentId = backgroundBitmapId;
        }

        MiniatureAdapter colorAdapter = colorGrid.getAdapter() instanceof MiniatureAdapter ? (MiniatureAdapter) colorGrid.getAdapter() : null;

        if (colorAdapter != null) {
            colorAdapter.remove(currentId);
            colorAdapter.notifyDataSetChanged();

            invalidateEditor();
        }
    }

    protected void applySubstrateTexture() {
        applyShapeType();

        // The assignment both records the draw type in the field and applies it to the view.
        textEditorView.setDrawType(substrateDrawType = DrawType.IMAGE);
        textEditorView.setBackgroundBitmapId(backgroundBitmapId);
        textEditorView.setOpacity(substrateAlpha);

        // The chosen substrate texture id is saved as a string setting.
        AppContextProvider.getSettings().set("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
    }

    public void hideMiniatures() {
        textEditorView.restoreDefaultCenter();

        colorGrid.setVisibility(View.GONE);
        browsePanel.setVisibility(View.GONE);

        updateMiniatureLayout();
    }

    protected void applyShapeType() {
        // substrateShapeIndex is read as a ShapeType ordinal here.
        ShapeType shapeType = DrawFigureBgHelper.shapeTypeFromOrdinal(substrateShapeIndex);
        textEditorView.setShapeType(shapeType);
    }

    protected void updateMiniatureLayout() {
        RelativeLayout.LayoutParams layoutParams;

        if (AppContextProvider.isLandscape()) {
            layoutParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape), RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        miniatureLayout.setLayoutParams(layoutParams);
    }

    protected void resetMiniatureLayout() {
        RelativeLayout.LayoutParams layoutParams;
        if (AppContextProvider.isLandscape()) {
            // A zero width in landscape, or a zero height in portrait, collapses the miniature
            // panel.
            layoutParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.configuration_component_layout);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
        }

        miniatureLayout.setLayoutParams(layoutParams);
    }

    public int getMiniaturesPerRow() {
        return columnCount2;
    }

    protected void applyBorderColorPost() {
        // A plain border color is applied only when no border texture or gradient is selected. The
        // call is posted onto the view's message queue.
        if (borderTextureId == -1 && borderGradientId == -1) {
            textEditorView.post(new Runnable() {
                @Override
                public void run() {
                    textEditorView.setBorderColor(combineArgb(borderAlpha, borderColor));
                }
            });
        }
    }

    protected void applyBorderSizePost() {
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                textEditorView.setBorderSize(borderSize);
            }
        });
    }

    protected void clearBorderStyle() {
        // On API 19 and 21 the path item is shown again once the border is cleared. The border
        // item is hidden and shown on the same two levels.
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            fontAdapter.showItem(R.id.text_editor_path);
        }


        // Posted so the reset runs on the view's queue. The border becomes zero size, color 0 and
        // full alpha before an undo entry is scheduled.
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                textEditorView.setBorderSize(0f);
                textEditorView.setBorderColor(0);
                textEditorView.setBorderAlpha(255);
                textEditorView.invalidate();

                scheduleUndoPush();
            }
        });
    }

    protected void createSubstrateAdapter() {
        Vector<Miniature> miniatures = TextEditorTemplateManager.getInstance().getSortedTemplates();
        categoryAdapter = new MiniatureAdapter(this, miniatures, 4, columnWidth);
        categoryAdapter.remove(substrateShapeIndex);
    }

    protected void createGradientAdapter() {
        Vector<Miniature> miniatures = BubbleManager2.getInstance().getSortedBubbles();
        bubbleAdapter = new MiniatureAdapter(this, miniatures, 13, columnWidth);
        bubbleAdapter.remove(bottomMenuId);
    }

    /**
     * Converts a border size into scroll-bar steps by dividing by borderSizeStep / borderSizeMax
     * (0.15 / 100 = 0.0015). For example, 0.3 gives about 200. The cast truncates toward zero
     * rather than rounding.
     */
    protected int toBorderStep(float value) {
        return (int) (value / (borderSizeStep / borderSizeMax));
    }

    public void onScrollBarChanged(CustomScrollBar scrollBar) {}

    public void onSeekBarValueChanged(int newValue) {}

    /**
     * The palette listener is detached first so the palette stops calling back. If the toolbar is
     * gone, the stored color for the current state is reapplied to the view.
     */
    @Override
    public void onHide(boolean isToolbarVisible) {
        colorPanelController.setPaletteViewListener(null);

        if (!isToolbarVisible) {
            applyCurrentMenuColor();
        }
    }

    /**
     * Returns true when the view is visible but not yet measured (0×0), or when the text was
     * scaled to end above the view's top. Returns false for a null or non-visible view.
     */
    protected boolean adjustForView(View view) {
        if (view != null) {
            if (view.getVisibility() == View.VISIBLE) {
                if (view.getWidth() == 0 && view.getHeight() == 0) {
                    return true;
                }
                float viewTop = view.getTop();
                if (textEditorView.getTextBoundsBottom() > viewTop) {
                    textEditorView.fitTextBoundsBottom(viewTop);
                    textEditorView.invalidate();

                    return true;
                }
            }
        }

        return false;
    }

    public void hideClearButton() {
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Swaps the same adapter between colorGrid and listView while keeping the selected item. In
     * landscape listView must be a ListView and in portrait a HorizontalListView, or the casts
     * below throw ClassCastException.
     */
    protected void toggleGridList() {
        if (colorGrid.getVisibility() == View.VISIBLE) {
            updateMiniatureLayout();

            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_list_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_up_selector);
            }

            colorGrid.setVisibility(View.GONE);

            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(colorGrid.getAdapter());

            int selectedItem = 0;
            if (colorGrid.getAdapter() instanceof MiniatureAdapter) {
                // A MiniatureAdapter tracks selection by id, so the id is mapped back to a
                // position. A SelectableAdapter already reports a position.
                int id = ((MiniatureAdapter)colorGrid.getAdapter()).getSelectedId();
                selectedItem = ((MiniatureAdapter)colorGrid.getAdapter()).indexOfType(id);
            } else if (colorGrid.getAdapter() instanceof SelectableAdapter) {
                selectedItem = ((SelectableAdapter)colorGrid.getAdapter()).getSelectedPosition();
            }
            listView.setSelected(true);
            listView.setSelection(selectedItem);

            if (AppContextProvider.isLandscape()) {
                ((ListView)listView).smoothScrollToPosition(selectedItem);
            } else {
                final int pos = selectedItem;
                // The scroll is posted so it runs on a later message-loop pass, after the adapter
                // switch above has been handled.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((HorizontalListView)listView).scrollToPosition(pos);
                    }
                });
            }

        } else {
            int selectedItem = 0;
            if (listView.getAdapter() instanceof MiniatureAdapter) {
                int id = ((MiniatureAdapter)listView.getAdapter()).getSelectedId();
                selectedItem = ((MiniatureAdapter)listView.getAdapter()).indexOfType(id);
            } else if (listView.getAdapter() instanceof SelectableAdapter) {
                selectedItem = ((SelectableAdapter)listView.getAdapter()).getSelectedPosition();
            }

            updateBottomBarLayout();

            if (AppContextProvider.isLandscape()) {
                leftIconView.setImageResource(R.drawable.change_to_grid_selector);
            } else {
                leftIconView.setImageResource(R.drawable.change_button_down_selector);
            }

            colorGrid.setVisibility(View.VISIBLE);
            colorGrid.setNumColumns(columnCount);
            colorGrid.getSelector().setAlpha(255);
            colorGrid.setColumnWidth(columnWidth);

            // The grid takes over the list's adapter. Its click listener is set here so grid taps
            // reach onItemClick.
            colorGrid.setAdapter(listView.getAdapter());
            colorGrid.setSelected(true);
            colorGrid.setSelection(selectedItem);
            colorGrid.setOnItemClickListener(this);

            listView.setVisibility(View.GONE);
        }
    }

    protected void updateUndoRedoIcons() {
        ImageView view = (ImageView) findViewById(R.id.bottom_bar_undo);
        if (view != null) {
            view.setImageResource(cookieHistory.canUndo() ? R.drawable.action_bar_item_undo_selector : R.drawable.undo_disabled);
        }

        view = (ImageView) findViewById(R.id.bottom_bar_redo);
        if (view != null) {
            view.setImageResource(cookieHistory.canRedo() ? R.drawable.action_bar_item_redo_selector : R.drawable.redo_disabled);
        }
    }

    protected void undo() {
        // At either end of the history this does nothing, and the icons are refreshed only when a
        // cookie was applied.
        if (cookieHistory.canUndo()) {
            applyCookie(cookieHistory.undo());
            updateUndoRedoIcons();
        }
    }

    protected void redo() {
        if (cookieHistory.canRedo()) {
            applyCookie(cookieHistory.redo());
            updateUndoRedoIcons();
        }
    }

    /**
     * Records the cookie 100 ms later, after pending view updates have run. Empty text is never
     * pushed, so an empty editor adds no undo entry.
     */
    protected void scheduleUndoPush() {
        textEditorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (textEditorView.getText().length() > 0) {
                    cookieHistory.push((TextCookie) textEditorView.getCookie());
                    updateUndoRedoIcons();
                }
            }
        }, 100);
    }

    public void showColorPicker() {
        colorPanelController.setVisible(false);
        miniatureLayout.setVisibility(View.GONE);

        colorPickerLayout.setListener(this);
        colorPickerLayout.reset();

        // In each branch only the first visible panel, in the order checked, is hidden. INVISIBLE
        // keeps its space so the layout does not jump.
        if (fontPanelOpen) {
            if (bottomToolsLayout.getVisibility() == View.VISIBLE) {
                bottomToolsLayout.setVisibility(View.INVISIBLE);
            } else if (bubbleGlowPanel.getVisibility() == View.VISIBLE) {
                bubbleGlowPanel.setVisibility(View.INVISIBLE);
            } else if (alignLayout.getVisibility() == View.VISIBLE) {
                alignLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            if (browsePanel.getVisibility() == View.VISIBLE) {
                browsePanel.setVisibility(View.INVISIBLE);
            } else if (mainPanel.getVisibility() == View.VISIBLE) {
                mainPanel.setVisibility(View.INVISIBLE);
            }
        }

        clearBottomBarViews();
        updateComponentLayout(false);
    }

    protected void openOptionMenu() {
        int menuId = 0;
        int progress = 0;
        boolean selectColor = true;
        boolean visible = true;

        // Maps the state to the bar shown: 2 is substrate alpha (no color selection), 3 bubble
        // color, 4 bubble border size, 5 bubble glow and 7 text glow. Any other state, such as 1
        // or 6, shows nothing.
        switch (currentMenuState) {
            case 2:
                menuId = R.id.menu_substrate_alpha;
                progress = substrateProgress;
                selectColor = false;
                break;

            case 3:
                menuId = R.id.menu_bubble_color;
                progress = fromAlphaValue(textEditorView.getBubbleColorAlpha());
                break;

            case 4:
                menuId = R.id.menu_border_size;
                // The bubble border size is scaled by 5 to get a bar position, so a size of 10
                // opens the bar at 50.
                progress = (int) (textEditorView.getBubbleBorderSize() * 5);
                break;

            case 5:
                menuId = R.id.menu_glow_color;
                progress = fromAlphaValue(textEditorView.getBubbleGlowAlpha());
                break;

            case 7:
                menuId = R.id.menu_glow_color;
                progress = fromAlphaValue(textEditorView.getGlowAlpha());
                break;

            default:
                visible = false;
                break;
        }

        if (visible) {
            showBottomBar(true, 50, menuId, progress, selectColor, false, false, true);
        }
    }

    protected void applyCurrentMenuColor() {
        switch (currentMenuState) {
            case 3:
                textEditorView.setBubbleColor(bubbleColor);
                break;

            case 4:
                textEditorView.setBubbleBorderColor(bubbleBorderColor);
                break;

            case 5:
                textEditorView.setBubbleGlowColor(bubbleGlowColor);
                break;

            case 6:
                textEditorView.setBorderColor(borderColor);
                break;

            // A backgroundBitmapId of -1 means the substrate is a plain color rather than a
            // bitmap.
            case 2:
                if (backgroundBitmapId == -1) {
                    textEditorView.setBackgroundColor(substrateColor);
                    textEditorView.invalidate();
                } else {
                    textEditorView.setBackgroundBitmapId(backgroundBitmapId);
                }
                break;

            case 7:
                textEditorView.setGlowColor(glowColor);
                break;

            // A texture takes precedence over a gradient. The plain font color is used only when
            // both ids are -1.
            case 1:
                if (textureId == -1 && gradientId == -1) {
                    textEditorView.setTextColor(fontColor);
                } else {
                    if (textureId != -1) {
                        textEditorView.setTexture(textureId);
                    } else {
                        textEditorView.setGradientId(gradientId);
                    }
                }
                break;

            default: break;
        }

        textEditorView.invalidate();
    }

    public void attachColorPicker() {
        colorPanelController.setPaletteViewListener(this);
        colorPanelController.showNewColorPalette();
    }

    protected void saveListViewState() {
        if (listView instanceof ListView) {
            listViewState = ((ListView) listView).onSaveInstanceState();

        } else if (listView instanceof HorizontalListView) {
            listViewState = ((HorizontalListView) listView).saveState();
        }
    }

    protected void restoreListViewState() {
        // Saved state is applied once. Null means nothing was saved, and the field is cleared
        // afterwards so stale state is not reapplied.
        if (listViewState == null) return;

        if (listView instanceof ListView) {
            ((ListView) listView).onRestoreInstanceState(listViewState);
        } else if (listView instanceof HorizontalListView) {
            ((HorizontalListView) listView).restoreState(listViewState, fontAdapter.getCount());
        }

        listViewState = null;
    }

    protected void clearBottomBarViews() {
        // The bar is rebuilt from empty in this order: close button, filler, apply button.
        bottomBar.removeAllViews();
        bottomBar.showCloseButton();
        bottomBar.addFillerLayout();
        bottomBar.showApplyButton();
    }

    public void onTextModeChanged(boolean isMenuVisible) {
        resetSavedColors();
    }

    protected void showKeyboard() {
        // ADJUST_RESIZE lets the window shrink for the keyboard. hideKeyboard switches back to
        // ADJUST_NOTHING.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        hidePanels();

        // Runs 50 ms later. The field takes focus before showSoftInput, and the caret then moves
        // to the end of the existing text.
        textInputField.postDelayed(new Runnable() {

            @Override
            public void run() {
                textEditorView.startEditing();
                if (!AppContextProvider.isLargeScreen()) {
                    colorPickerButton.setVisibility(View.GONE);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    textInputField.requestFocus();
                    imm.showSoftInput(textInputField, InputMethodManager.SHOW_FORCED);
                    textInputField.setSelection(textInputField.length());

                    showActivePanel();
                }
            }
        }, 50);
    }

    @Override
    public void onBackPressed2() {
        // Setting 4 makes hideKeyboard return to the main menu.
        fillColorChanges = 4;
        hideKeyboard();
    }

    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && textInputField != null) {
            textInputField.clearFocus();
            textEditorView.stopEditing();
            imm.hideSoftInputFromWindow(textInputField.getWindowToken(), 0);
            textEditorView.stopEditing();

            // fillColorChanges selects the category to reopen: 2 is phrases, 3 fonts and 4 the
            // main menu. Any other value reopens nothing.
            if (fillColorChanges == 2) {
                showPhrasesCategory();
            } else if (fillColorChanges == 3) {
                showFontsMenu();
            } else if (fillColorChanges == 4) {
                showMoreCategory();
            }

            // INVISIBLE keeps the button's space in the layout, unlike the GONE used while the
            // keyboard is shown on smaller screens.
            colorPickerButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void confirmDiscardChanges() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.warning);
        dialogBuilder.setMessage(R.string.alert_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting applies the text instead of discarding it.
                applyText();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining discards the edit and finishes the activity with RESULT_CANCELED.
                if (isOpenedFromAnotherApp) {
                    BitmapCache.getInstance().setPhoto(null);
                }

                if (isMaskMode) {
                    BitmapUtils.recycle(BitmapCache.getInstance().getPhoto(false).getBitmap());
                }

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    protected void initFontStyleGrid() {
        // The simple and user style switch is shown only when saved user styles exist.
        if (!TextCookieManager.getInstance().isCacheEmpty()) {
            alignToolsLayout.setVisibility(View.VISIBLE);
            alignToolsLayout.findViewById(R.id.text_style_simple).setSelected(true);
            alignToolsLayout.findViewById(R.id.text_style_user).setSelected(false);
        }

        int customHeight;
        // In the vertical menu the item height equals the grid width, and the miniature layout is
        // widened by that width.
        if (AppContextProvider.isVerticalMenu()) {
            int width = columnWidth * columnCount2;
            customHeight = width;
            miniatureLayout.getLayoutParams().width = getResources().getDimensionPixelSize(
                    R.dimen.configuration_component_size) + width;
        } else {
            customHeight = colorPalette[0];
        }
        
        Vector<StyleItem> pack = StyleTemplateManager.getInstance().getSortedStyles();
        StyleAdapter styleAdapter = new StyleAdapter(this, pack, gridSpacing, customHeight, textEditorView.getFontType());
        fontGridView.setAdapter(styleAdapter);
        fontGridView.setNumColumns(styleAdapter.getColumnCount());
        fontGridView.setVisibility(View.VISIBLE);
        fontGridView.setVerticalSpacing(gridSpacing);

        // -1 means no template has been picked yet.
        styleAdapter.setSelectedPosition(lastTemplatePosition);
        fontGridView.setSelection(lastTemplatePosition);

        if (!AppContextProvider.isVerticalMenu()) {
            int width = columnWidth * columnCount2;
            int height;
            // Rows are the item count divided by the column count, rounded up, and the grid never
            // gets taller than its width. Example: 10 styles in 3 columns give 4 rows; at 100 px
            // per item that is 400 px, so a 360 px width caps the height at 360.
            int lines = (int) Math.ceil((float) pack.size() / styleAdapter.getColumnCount());
            if (styleAdapter.getItemHeight() * lines < width) {
                height = styleAdapter.getItemHeight() * lines;
            } else {
                height = width;
            }
            fontGridView.getLayoutParams().height = height;
        }

        // Hides the bottom bar's extra controls while the style grid is open.
        showBottomBar(false, 0, 0, 0, false, true);
    }

    protected void showSimpleStyles() {
    	// Already showing simple styles, so the adapter is not rebuilt.
    	if (alignToolsLayout.findViewById(R.id.text_style_simple).isSelected()) {
    		return;
    	}
    	
		alignToolsLayout.findViewById(R.id.text_style_simple).setSelected(true);
		alignToolsLayout.findViewById(R.id.text_style_user).setSelected(false);

		int customHeight;
		if (AppContextProvider.isVerticalMenu()) {
			int width = columnWidth * columnCount2;
			customHeight = width;
		} else {
			customHeight = colorPalette[0];
		}

		Vector<StyleItem> pack = StyleTemplateManager.getInstance().getSortedStyles();
		StyleAdapter styleAdapter = new StyleAdapter(this, pack, gridSpacing, customHeight, textEditorView.getFontType());

		fontGridView.setAdapter(styleAdapter);
		styleAdapter.setSelectedPosition(lastTemplatePosition);
		fontGridView.setSelection(lastTemplatePosition);
	}

	protected void showUserStyles() {
		// Already showing user styles, so the adapter is not rebuilt.
		if (alignToolsLayout.findViewById(R.id.text_style_user).isSelected()) {
			return;
		}

		alignToolsLayout.findViewById(R.id.text_style_simple).setSelected(false);
		alignToolsLayout.findViewById(R.id.text_style_user).setSelected(true);

		int customHeight;
		if (AppContextProvider.isVerticalMenu()) {
			int width = columnWidth * columnCount2;
			customHeight = width;
		} else {
			customHeight = colorPalette[0];
		}

		Vector<TextCookie> cookies = TextCookieManager.getInstance().getCookies(true);

		CategoryAdapter cookieAdapter = new CategoryAdapter(this, cookies, false, gridSpacing, customHeight);

		fontGridView.setAdapter(cookieAdapter);
		cookieAdapter.setSelectedPosition(lastUserStylePosition);
		fontGridView.setSelection(lastUserStylePosition);
	}

    protected void hideStyleGrid() {
        alignToolsLayout.setVisibility(View.GONE);
        fontGridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Closing the style grid also turns outline mode off.
        isOutlineEnabled = false;
    }

    protected void clearComponentState() {
        // No texture adapter means there is no selection to clear.
        if (textureAdapter2 == null)
            return;
        
        textureAdapter2.setSelectedId(-1);
    }

    protected void restoreSelectionState() {
        isHelpShown = false;
        if (textureAdapter2 != null) {
            switch (textureAdapter2.getContentType()) {
                case 0:
                    if (browsePanel.getVisibility() == View.VISIBLE) {
                        if (categoryIcon.getId() == R.id.menu_category_gradient) {
                            // Menu state 6 works on the border, so the border's gradient and
                            // texture ids are used instead of the fill's.
                            applyTexture(currentMenuState == 6 ? borderGradientId : gradientId);
                        } else {
                            applyTexture(currentMenuState == 6 ? borderTextureId : textureId);
                        }
                    } else {
                        // When the browse panel is hidden, the background bitmap selection is
                        // restored.
                        applyTexture(backgroundBitmapId);
                    }
                    break;
                case 2:
                    // This content type always restores textureId, whatever the menu state.
                    applyPatternTexture(textureId);

                    showBottomBarFull(true, 50, R.id.menu_fill_texture, borderProgress, false, false, false, false, true);
                    break;
            }
        }
    }

    /**
     * Fonts are loaded first so customFonts is filled before the index lookup.
     */
    protected boolean loadSelectedFont() {
        loadFonts();

        boolean isFontLoaded = true;
        int font_id = AppContextProvider.getPreferences().getInt("TEXT_EDITOR_FONT_ID");
        CustomFont font = FontLibrary.getInstance().getFont(font_id);
        if (font == null) {
            // If the font is not found, use the default one
            AppContextProvider.getPreferences().setLong("TEXT_EDITOR_FONT_ID", FontLibrary.DEFAULT_FONT_ID);
            isFontLoaded = false;
            font = FontLibrary.getInstance().getFont(FontLibrary.DEFAULT_FONT_ID);
        }

        // -1 if the font is not in customFonts. That value is stored as is.
        int font_position = customFonts.indexOf(font);
        AppContextProvider.getPreferences().setLong("TEXT_EDITOR_FONT", font_position);

        return isFontLoaded;
    }

    protected void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(R.string.text_need_set_app_permissions)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                              Uri.parse("package:" + getPackageName()));
                      // The result comes back to onActivityResult with request code 117.
                      startActivityForResult(intent, 117);
                  }
              })
              .setCancelable(false)
              .create();

        dialog.show();
    }

    protected void loadTextFromIntent() {
        hideKeyboard();
        isOpenedFromAnotherApp = true;

        findViewById(R.id.substrate_fill_blur).setVisibility(View.GONE);

        String fileName = getIntent().getExtras().getString("PS_EXTRA_FILE_PATH");

        // SELECTED_URI is emptied so the file path given in the intent is the only selected
        // source.
        AppContextProvider.getPreferences().setString("SELECTED_URI", "");
        AppContextProvider.getPreferences().setString("SELECTED_PATH", fileName);

        // The cached photo is dropped and marked invalidated before the editor is updated for the
        // new path.
        BitmapCache.getInstance().setPhoto(null);
        BitmapCache.getInstance().setFiles(null);

        updateEditorView();

        // Posted so it runs on the UI thread after the editor view has been updated and laid out,
        // when the photo and view sizes are available.
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                // The cookie is applied once the view has laid out the photo, which gives the text
                // its container.
                Runnable applyIntentCookie = new Runnable() {
                    @Override
                    public void run() {
                        updateEditorView();

                        textEditorView.clearCharColors();

                        String jsonCookie;

                        anotherAppPackageName = getIntent().getExtras().getString("PS_EXTRA_POSTERS_PACKAGE_NAME");

                        jsonCookie = getIntent().getExtras().getString("PS_EXTRA_COOKIE");

                        JSONArray array = null;
                        try {
                            array = new JSONArray(jsonCookie);
                            // An empty cookie array means there is no text to restore, so the keyboard is
                            // to be shown. Otherwise only the first cookie is applied.
                            if (array.length() != 0) {
                                isKeyboardVisible = false;
                            } else {
                                isKeyboardVisible = true;
                            }

                            if (!isKeyboardVisible) {
                                TextCookie[] cookies = TextCookieManager.getInstance().getGson()
                                        .fromJson(jsonCookie, TextCookie[].class);
                                if (cookies != null && cookies.length > 0) {
                                    TextCookie cookie = cookies[0];
                                    int id = cookie.getFontId();
                                    CustomFont font = FontLibrary.getInstance().getFont(id);
                                    // The font index is the font's position in customFonts, or -1 if that
                                    // list does not hold it.
                                    cookie.setFontIndex(customFonts.indexOf(font));
                                    cookie.setFontId(id);
                                    cookie.setFontType(font.getTypeface());
                                    applyCookie(cookie);
                                }
                            }

                            // In the keyboard category the input field takes focus and the rest of the
                            // runnable is skipped.
                            if (getSelectedCategoryId() == R.id.menu_category_keyboard) {
                                textInputField.requestFocus();
                                showKeyboard();
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Bitmap bmpThumb = BitmapCache.getInstance().getPhoto().getBitmap();
                if (bmpThumb != null) {
                    Bitmap bmpThumbTransparent = BitmapUtils.createCopy(bmpThumb);
                    textEditorView.loadBitmap(bmpThumbTransparent, applyIntentCookie);
                    cacheManager.attachComponent(textEditorView.getTextComponent());
                } else {
                    applyIntentCookie.run();
                }
            }
        });
    }

    protected void restoreEditorState() {
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = BitmapCache.getInstance().getPhoto().getBitmap();
                if (bmp == null) {
                    return;
                }
                Bitmap bmpThumbTransparent;

                // Mask mode draws on a plain white canvas of the photo's size and config, with
                // black, fully opaque text and glow.
                if (isMaskMode) {
                    bmpThumbTransparent = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                    // fill the image with white color
                    bmpThumbTransparent.eraseColor(0xFFFFFFFF);
                    // set text color to black
                    textEditorView.setTextColor(0xFF000000);
                    textEditorView.setGlowColor(0xFF000000);
                    textEditorView.setGlowAlpha(255);
                    textEditorView.setMaxZoom(15.0f);
                    textEditorView.setMaxTextBoundsHeightCoef(1.5f);
                } else {
                    bmpThumbTransparent = BitmapUtils.createCopy(bmp);
                }

                cacheManager.attachComponent(textEditorView.getTextComponent());
                // A further copy is handed to the view. The callback runs once the bitmap has
                // loaded.
                textEditorView.loadBitmap(BitmapUtils.createCopy(bmpThumbTransparent), new Runnable() {
                    @Override
                    public void run() {
                        // When editing a preset, only the last recorded operation is applied. The
                        // history is cleared afterwards and the text is blanked and repositioned.
                        // The list is copied before clear() so the operation is taken from a
                        // snapshot.
                        if (getIntent().getBooleanExtra("EDIT_PRESET_OPERATION", false)
                                && !AppContextProvider.getOperationsManager().isEmpty()) {
                            List<Operation> operations = new ArrayList<>(AppContextProvider.getOperationsManager().getOperations());
                            Operation lastOperation = operations.get(operations.size() - 1);
                            loadFromOperation(lastOperation);
                            AppContextProvider.getOperationsManager().clear();

                            textEditorView.getTextComponent().setText("");
                            textEditorView.getTextComponent().resetPosition();
                            textEditorView.getTextComponent().refresh();
                            updateEditorView();
                        } else if (!tryApplyOperation(getIntent().getIntExtra("OPERATION_POSITION", -1))) {
                            updateEditorView();
                        }

                        // Recenters the text after load when requested, independent of whether an
                        // operation was applied.
                        if (refreshTextOnLoad) {
                            textEditorView.getTextComponent().resetPosition();
                            textEditorView.getTextComponent().refresh();
                        }
                    }
                });
            }
        });
    }

    protected void setupVerticalTextHelp() {
        isTextEdited = AppContextProvider.getPreferences().getBoolean("SHOW_VERTICAL_TEXT_HELP");
        if (isTextEdited) {
            inflateHelpStub();
            helpStub.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Global layout fires many times, and the first passes may report a zero
                    // width. The listener waits for a real width and then removes itself, so the
                    // help is placed from measured sizes and shown once.
                    if (helpStub.getWidth() != 0) {
                        helpStub.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        helpStub.setOnClickListener(TextEditorActivity.this);
                        showVerticalTextHelp();
                    }
                }
            });
        }
    }

    protected void setupMultiColorHelp() {
        isMultiColorHelpShown = AppContextProvider.getPreferences().getBoolean("SHOW_MULTI_COLOR_HELP");
        if (isMultiColorHelpShown) {
            inflateHelpStub();
            helpStub.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (helpStub.getWidth() != 0) {
                        helpStub.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        helpStub.setOnClickListener(TextEditorActivity.this);
                        showMultiColorHelp();
                    }
                }
            });
        }
    }

    protected void inflateHelpStub() {
        // A ViewStub can be inflated only once and leaves the hierarchy afterwards, so later calls
        // reuse the inflated view.
        if (helpStub != null)
            return;

        helpStub = ((ViewStub) findViewById(R.id.stub_help)).inflate();
        helpStub.setOnClickListener(this);
    }

    protected void showMultiColorHelp() {
        helpOverlay = (HelpView) helpStub.findViewById(R.id.help_view);
        helpOverlay.setVisibility(View.VISIBLE);

        helpStub.setVisibility(View.VISIBLE);

        final int helpHeight = helpOverlay.getHeight();
        int[] location = new int[2];
        bottomBar.getLocationOnScreen(location);
        helpOverlay.clear();
        // Places the help directly above the bottom bar: bar top on screen minus help height.
        helpOverlay.setPosition(0, location[1] - helpHeight, 1);
        helpOverlay.setTextIds(new int[] { R.string.multi_color_text_help });
        helpOverlay.update();
        helpStub.bringToFront();
        helpStub.invalidate();
    }

    protected void showVerticalTextHelp() {
        helpOverlay = (HelpView) helpStub.findViewById(R.id.help_view);
        // Kept invisible until it has been positioned.
        helpOverlay.setVisibility(View.INVISIBLE);

        final int helpWidth = helpOverlay.getWidth();
        final int helpHeight = helpOverlay.getHeight();
        // Horizontal offset that centers the help across colorPalette[0]. Example: 720 and a 400
        // px help give (720 - 400) / 2 = 160.
        final int dx = (colorPalette[0] - helpWidth) >> 1;

        final int[] tmpLocation = new int[2];

        int position = fontAdapter.getPosition(R.id.text_editor_line_spacing);
        if (AppContextProvider.isVerticalMenu()) {
            listView.setSelection(position);
        } else {
            ((HorizontalListView) listView).setSelectionWithOffset(position, 0);
        }

        // Phones in landscape lay the menu out as a vertical list beside the image, so the help is
        // placed to the left of the item. The short delay lets the list finish scrolling to it.
        if (!AppContextProvider.isTablet() && AppContextProvider.isLandscape()) {
            final RelativeLayout.LayoutParams params = helpOverlay.createTextParams(-1,
                    R.string.adjust_line_spacing, 1,
                    new Point(0, 0));

            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int targetHeight = helpHeight;
                    if (params.height > 0)
                        targetHeight = params.height;

                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View view = listView.getChildAt(i);
                        if (view != null && view.getId() == R.id.text_editor_line_spacing) {
                            view.getLocationOnScreen(tmpLocation);
                            // Centers the help on the line-spacing item. If that would start above
                            // the screen top, the overshoot is halved and the arrow is moved up by
                            // the same amount. Example: topFix -40 becomes -20, and the arrow
                            // offset drops by 20.
                            int topFix = tmpLocation[1] + ((view.getHeight() - helpHeight) / 2);
                            int arrowOffset = targetHeight >> 1;
                            if (topFix < 0) {
                                topFix /= 2;
                                arrowOffset -= Math.abs(topFix);
                            }

                            helpOverlay.setPosition(tmpLocation[0] - helpWidth, topFix, 1);
                            helpOverlay.setArrowVerticalOffset(arrowOffset, 1,
                                    false);
                            helpOverlay.setTitle(null);
                            helpOverlay.setTextIds(new int[] { R.string.adjust_line_spacing });
                            helpOverlay.update();

                            helpOverlay.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }, 100);
            return;
        }

        bottomBar.getLocationOnScreen(tmpLocation);
        // keep the help inside the screen when it would start right of the fill panel
        final int left = dx > fillPanelView.getLeft() ? fillPanelView.getLeft() - fillPanelView.getWidth() : dx;
        
        helpOverlay.setPosition(left, tmpLocation[1] - helpHeight - helpOverlay.getArrowSize(), 1);
        // Arrow offset is measured from the help's left edge, pointing at the fill panel's
        // horizontal center.
        helpOverlay.setArrowHorizontalOffset(fillPanelView.getLeft() + (fillPanelView.getWidth() / 2) - left, 1, false);

        final RelativeLayout.LayoutParams params = helpOverlay.createTextParams(-1, R.string.adjust_line_spacing,
                2, new Point(0, 0));

        listView.post(new Runnable() {
            @Override
            public void run() {
                int targetHeight = helpHeight;
                if (params.height > 0)
                    targetHeight = params.height;

                // The line-spacing hint is added only if that item is among the list's visible
                // children.
                boolean isArrowInside = false;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View view = listView.getChildAt(i);
                    if (view != null && view.getId() == R.id.text_editor_line_spacing) {
                        view.getLocationOnScreen(tmpLocation);

                        if (AppContextProvider.isTablet()) {
                            int topFix = tmpLocation[1] + ((view.getHeight() - helpHeight) / 2);
                            int arrowOffset = targetHeight >> 1;

                            helpOverlay.setPosition(tmpLocation[0] - helpWidth, topFix, 2);
                            helpOverlay.setArrowVerticalOffset(arrowOffset, 2, false);
                        } else {
                            int topFix = tmpLocation[1] - helpHeight;

                            helpOverlay.setPosition(left, topFix, 2);
                            helpOverlay.setArrowHorizontalOffset(tmpLocation[0] + (view.getWidth() / 2) - left, 2, false);
                        }

                        isArrowInside = true;
                        break;
                    }
                }

                helpOverlay.setTitle(null);
                if (isArrowInside) {
                    helpOverlay.setTextIds(new int[] { R.string.vertical_text_help, R.string.adjust_line_spacing });
                } else {
                    helpOverlay.setTextIds(new int[] { R.string.vertical_text_help });
                }
                helpOverlay.update();

                helpOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    protected boolean isAnyHelpEnabled() {
        return isTextEdited || isMultiColorHelpShown;
    }

    protected void updateHelpView() {
        if (helpOverlay != null)
            helpOverlay.update();
    }

    @Override
    public void onHelpSkipped() {
    }

    @Override
    public void onHelpClosed() {
        // One close clears one help. Vertical text help goes first, then the next close handles
        // the multi-color help.
        if (isTextEdited) {
            isTextEdited = false;
            AppContextProvider.getPreferences().setString("SHOW_VERTICAL_TEXT_HELP", "0");
            if (AppContextProvider.isVerticalMenu()) {
                // Scrolls the menu back to its start after it was moved to the line-spacing item.
                listView.setSelection(0);
            } else {
                ((HorizontalListView) listView).setSelectionWithOffset(0, 0);
            }

        } else if (isMultiColorHelpShown) {
            isMultiColorHelpShown = false;
            AppContextProvider.getPreferences().setString("SHOW_MULTI_COLOR_HELP", "0");
        }

        // helpStub is non-null here only if one of the help setups inflated it.
        helpStub.setVisibility(View.GONE);
    }

    @Override
    public void onCategorySelected() {
        int selectedCategoryId = getSelectedCategoryId();

        if (selectedCategoryId == R.id.menu_category_more) {
            // Only when there are no saved user styles does this category go back to the plain
            // menu.
            if (TextCookieManager.getInstance().isCacheEmpty()) {
                updateMiniatureLayout();
                updateMenu(true);
                hideStyleGrid();
            }
        } else if (selectedCategoryId == R.id.menu_category_phrases) {			
			// Phrases are loaded once, on first selection.
			if (!isPhrasesLoaded()) {
                loadPhrases();
            }
		}
    }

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
        fillColor = substrateColor = template.getColor();
        savedFillAlphaProgress = template.getFillAlphaProgress();
        fillAlpha = toAlphaValue(savedFillAlphaProgress);
        textureId = savedTextureId = template.getTextureId();
        borderColor = template.getBorderColor();
        borderAlphaProgress = template.getBorderAlphaProgress();
        borderAlpha = toAlphaValue(borderAlphaProgress);
        // The template border size is truncated to an int progress before being converted back to
        // a size.
        borderSizeProgress = savedBorderSizeProgress = (int) template.getBorderSizeProgress();
        borderSize = scaleValue(borderSizeProgress);
        int shadowRadius = (int) template.getShadowRadius();
        int shadowAlphaProgress = (int) template.getShadowAlphaProgress();
        glowColor = template.getGlowColor();
        glowAlpha = template.getGlowAlpha();
        glowSize = template.getGlowSize();
        shapeType = template.getShapeType();
        shapeIndex = savedShapeIndex = DrawFigureBgHelper.indexOfShapeType(shapeType);
        drawType = savedDrawType = template.getDrawType();
        substrateAlpha = template.getSubstrateAlpha();
        substrateAlphaProgress = fromAlphaValue(substrateAlpha);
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
            textEditorView.setShadowOffset(template.getShadowAngle(), template.getShadowDistance());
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
        if (!isMaskMode && getSelectedCategoryId() == R.id.menu_category_more) {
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
        if (miniatureAdapter != null && miniatureAdapter.getContentType() == mode) {
            miniatureAdapter.replaceItems(miniatures);
        } else {
            miniatureAdapter = new MiniatureAdapter(this, miniatures, mode, columnWidth, 1);
        }
        if (mode == 2) {
            miniatureAdapter.setHighlightSelected(true);
        } else {
            miniatureAdapter.setHighlightSelected(false);
        }
        // restore selection in the grid; state 6 is the border menu
        int selectedId = categoriesLayout.getVisibility() == View.VISIBLE
                ? categoryIcon.getId() == R.id.menu_category_gradient
                        ? currentMenuState == 6 ? borderGradientId : gradientId
                        : currentMenuState == 6 ? borderTextureId : textureId
                : backgroundTextureId;
        showMiniatureGrid(miniatureAdapter, selectedId);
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
                selectCategoryIcon(R.id.menu_category_multi_color);
                showBrowsePanel();
                miniaturesGrid.setVisibility(View.GONE);
                charColors = textEditorView.getCharColors();

                textEditorView.setMultiColorMode(true);
                textEditorView.setCharColor(fillColor);

                showColorPicker(fillColor, charColorListener);

                showBottomBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);

            } else if (textureId != -1 || gradientId != -1) {
                // A texture takes precedence over a gradient when both are set.
                if (textureId != -1) {
                    savedTextureId = textureId;

                    listView.setVisibility(View.GONE);

                    // Textures that are not user, available or background textures open under the
                    // texture category; all others open under browse.
                    if (!TextureManager.isUserTextureId(textureId) && !TextureManager.isTextureAvailable(textureId) && !TextureManager.isBackgroundTexture(textureId)) {
                        selectCategoryIcon(R.id.menu_category_texture);
                        applyTexture(textureId);
                        showBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaProgress, false, false);
                    } else {
                        selectCategoryIcon(R.id.menu_category_browse);
                        applyPatternTexture(textureId);
                        showBottomBarFull(true, 50, R.id.menu_fill_texture, textureAlphaProgress, false, false, false, false, true);
                    }

                    colorPanelController.setVisible(false);

                    showBrowsePanel();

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
                    selectCategoryIcon(R.id.menu_category_gradient);
                    colorPanelController.setVisible(false);

                    loadItem(gradientId);

                    showBrowsePanel();

                    savedGradientAlphaProgress = gradientAlphaProgress;
                    showBottomBar(true, 50, R.id.menu_fill_gradient, gradientAlphaProgress, false, false);
                    textEditorView.setGradientId(gradientId);
                    textEditorView.setGradientAlpha(gradientAlpha);
                }
            } else {
                selectCategoryIcon(R.id.menu_category_color);
                showBrowsePanel();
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
            borderSize = scaleValue(borderSizeProgress);

            // The scale factor is saved only when the border size will change.
            if (Float.compare(borderSize, textEditorView.getBorderSize()) != 0) {
                saveScaleFactor();
            }

            showShaderMenu();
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
            lineSpacingProgress = TextComponent.scaleToProgress(textEditorView.getLineSpacingMultiplier());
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
            savedPathTextSize = (int) (textPathDetails.getTextSizeMultiplier() * 100.0F);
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
            showMaskMenu(textEditorView.getMaskId());
        }
    }

    public void onScrollBarChanged2(CustomScrollBar customScrollBar) {
        // Most bars are stored as 50 + progress, so bar value 0 stores 50. Blur, thickness and
        // bubble glow alpha keep the raw value.
        int progress = customScrollBar.getProgress();
        int id = customScrollBar.getId();

        if (id == R.id.menu_border_size) {
            if (currentMenuState == 4) {
                // Integer division: bar 0 gives (50 + 0) / 5 = 10, and bar 3 gives 53 / 5 = 10 as
                // well.
                textEditorView.setBubbleBorderSize((50 + progress) / 5);
            } else {
                borderSizeProgress = 50 + progress;
                borderSize = scaleValue(borderSizeProgress);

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
            textEditorView.getTextComponent().getTextPathDetails().setVerticalAlign(pathVerticalPosition / 100.0F);
        } else if (id == R.id.menu_text_path_h_offset) {
            pathHorizontalOffset = 50 + progress;
            textEditorView.getTextComponent().getTextPathDetails().setLeftOffset(pathHorizontalOffset / 100.0F);
        } else if (id == R.id.menu_path_text_size) {
            pathTextSize = 50 + progress;
            textEditorView.getTextComponent().getTextPathDetails().setTextSizeMultiplier(pathTextSize / 100.0F);
        } else if (id == R.id.menu_glow_size) {
            if (currentMenuState == 5) {
                // The bubble glow size is a float fraction: bar 0 gives 0.5.
                textEditorView.setBubbleGlowSize((customScrollBar.getProgress() + 50) / 100.0F);
            } else {
                textEditorView.setGlowSize(glowSize = 50 + progress);
            }
        } else if (id == R.id.menu_glow_color) {
            if (currentMenuState == 5) {
                bubbleGlowAlphaProgress = customScrollBar.getProgress();
                // The bubble glow alpha keeps the raw bar value but adds 50 when converting. For
                // example, bar 0 gives 255 * 50 / 100 = 127.5, which is truncated to 127.
                int alpha = (int) (255 * (bubbleGlowAlphaProgress + 50) / 100.0F);
                textEditorView.setBubbleGlowAlpha(alpha);
            } else {
                textEditorView.setGlowAlpha(glowAlpha = 50 + progress);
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
            lineSpacingProgress = 50 + progress;
            textEditorView.setLineSpacingMultiplier(TextComponent.toLineSpacingMultiplier(lineSpacingProgress));
        } else if (id == R.id.menu_bubble_color) {
            int alpha = (int) (255 * (customScrollBar.getProgress() + 50) / 100.0F);
            textEditorView.setBubbleColorAlpha(alpha);
        }

        applyCustomScrollBarPost();
    }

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
        packGradientAdapter = borderGradientAdapter = new GradientAdapter(GradientPacks.getInstance().getPackTexturesAsc(selectedPosition), columnWidth, true);
        // A categoryId of -1 means nothing chosen, so the first item is selected.
        int position  = categoryId != -1 ? borderGradientAdapter.indexOfId(categoryId) : 0;
        borderGradientAdapter.setSelectedPosition(position);
        borderGradientAdapter.setSelectedId(categoryId);

        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setNumColumns(columnCount);
        colorGrid.setColumnWidth(columnWidth);
        colorGrid.setAdapter(borderGradientAdapter);
        colorGrid.setSelection(borderGradientAdapter.getSelectedPosition());
        colorGrid.setOnItemClickListener(this);
    }

    protected void applyTextFlags(boolean value) {
        // Frame and border are always toggled together.
        textEditorView.getTextComponent().setFrameVisible(value);
        textEditorView.getTextComponent().setBorderVisible(value);
    }

    public boolean isCustomFontAllowed() {
        // Custom fonts are never allowed here.
        return false;
    }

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
        // With adaptSize, the shader scale and offsets saved by startTextureMove are put back.
        if (adaptSize) {
            textEditorView.setShaderScale(savedShaderScale);
            textEditorView.setShaderXOffset(savedShaderXOffset);
            textEditorView.setShaderYOffset(savedShaderYOffset);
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

            // With a shape index below 6 the thickness bar replaces the generic bottom bar, so
            // this returns before showBottomBar.
            if (substrateShapeIndex < 6) {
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
            showKeyboardCategory();
        } else if (currentCategory == R.id.menu_category_phrases) {
            showPhrasesCategory();
        } else if (currentCategory == R.id.menu_category_fonts) {
            showFontsCategory();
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
            textEditorView.getTextComponent().setTextPath(ShaderUtils.getInstance().getTextPath(textureId));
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
        showMiniatureAdapter(categoryId, TextureManager.getInstance().getTextures(true, false), 12);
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
                if (getSelectedCategoryId() == R.id.menu_category_more && miniatureLayout.getVisibility() == View.VISIBLE) {
                    adjustLayout();
                }
            }});

        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getSelectedCategoryId() != R.id.menu_category_more) {
                    adjustLayout();
                }
            }
        });
    }

    protected void applyPatternTexture(int categoryId) {
        showMiniatureAdapter(categoryId, TextureManager.getInstance().getTextures(false, true), 2);
        textureAdapter2.setHighlightSelected(true);
    }

    /**
     * Loads the persisted text colours and splits each one into an opaque colour and an alpha. It
     * turns the alphas into slider progress values and restores the substrate shape and draw type.
     * It also drops a saved substrate texture that is no longer available.
     */
    protected void loadSubstrateSettings() {
        colorPickerPanel = colorPanelController = new ColorPickerPanel(this, createEditorLayoutParams());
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
        bubbleColorAlpha = getAlphaComponent(bubbleColor);
        bubbleGlowColorAlpha = getAlphaComponent(bubbleGlowColor);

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
        bubbleColorProgressBackup = fromAlphaValue(bubbleColorAlpha);
        bubbleGlowLevel = fromAlphaValue(bubbleGlowColorAlpha);

        // These copies are the restore points for back navigation. bubbleGlowProgressBackup later
        // rebuilds the bubble glow alpha when the glow panel is left.
        opacityBackup = substrateProgress;
        bubbleGlowProgressBackup = bubbleGlowLevel;
        
        // substrateShapeIndex holds the substrate shape type, or 0 when none was ever saved.
        // defaultShapeType keeps that value so the back handler can put it back.
        substrateShapeIndex = AppContextProvider.getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") ? 
            AppContextProvider.getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") : 0;
        defaultShapeType = substrateShapeIndex;
        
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
                    int id = TextureManager.getInstance().saveCustomTexture(filePath);
                    Texture texture = TextureManager.getInstance().getTexture(id);
                    // The new texture is saved and marked used before it is applied to the editor.
                    texture.saveToCache(texture.getBitmap());

                    TextureManager.markTextureUsed(id);

                    textureId = id;
                    textEditorView.setTexture(textureId);
                    textEditorView.setTextureAlpha(textureAlpha);
                    applyPatternTexture(textureId);

                    refreshBottomPanel();
                    showBottomBarFull(textureId != -1, 50, com.ixlevia.core.R.id.menu_fill_texture, borderProgress, false, true, false, false, true);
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
        final int category = getSelectedCategoryId();
        
        if (maskEditing) {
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
        if (isAddonOpened && getSelectedCategoryId() == com.ixlevia.core.R.id.menu_category_fonts) {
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

            hideStyleGrid();
            textEditorView.restoreDefaultCenter();

            // The pending cookie is applied only when changes are not kept and the template
            // position or bubbleBorderId moved. It is then recorded and cleared so it is applied
            // just once.
            if (!keepChanges && (lastTemplatePosition != pendingTemplatePosition || bubbleBorderId != pendingBubbleBorderId) && pendingTextCookie != null) {
                textEditorView.applyCookie(pendingTextCookie, false);
                textEditorView.setTextTemplatePosition(pendingTemplatePosition);
                glowColor = textEditorView.getGlowColor();
                lastTemplatePosition = pendingTemplatePosition;
                bubbleBorderId = pendingBubbleBorderId;
                saveEditorState();
                pendingTextCookie = null;
            }

            showBottomBar(false, 0, 0, 0, false, false, true);
            showMoreButton();
            return;
        }

        // In states 1 and 8, the first back closes the palette and the second leaves the menu.
        // These paths then fall through to the common tail at the end.
        if (currentMenuState == 1) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showBottomBar(textureId == -1 && gradientId == -1, 50, com.ixlevia.core.R.id.menu_fill_color, fillProgress, false, false, false, true);
                return;
            }
            currentMenuState = 0;
            hideMiniatures();
        } else if (currentMenuState == 8) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showBottomBar(textureId == -1 && gradientId == -1, 50, com.ixlevia.core.R.id.menu_fill_color, fillProgress, false, false, false, true);
                return;
            }
            currentMenuState = 0;
            // Leaving state 8 also turns multi-colour mode off.
            textEditorView.setMultiColorMode(false);
            hideMiniatures();
        } else if (currentMenuState == 6) {
            if (colorPanelController.isPaletteVisible()) {
                colorPanelController.hidePalette();
                showBottomBar(true, 50, com.ixlevia.core.R.id.menu_border_size, borderSizeProgress, false, false, false, true);
            } else if (colorPanelController.isVisible()) {
                updateMiniatureLayout();
                textEditorView.restoreDefaultCenter();
                colorPanelController.setVisible(false);
                hideMiniatures();
                applyPendingChanges();
                showBottomBar(true, 50, com.ixlevia.core.R.id.menu_border_size, borderSizeProgress, true, false);
                showBorderMenuItems();
                updateEditorState();
            } else if (browsePanel.getVisibility() != View.VISIBLE) {
                currentMenuState = 0;
                if (resetColorsOnClose) {
                    resetSavedColors();
                }
                clearPendingState();
                setHeaderVisible(true);
                applyPendingChanges();
                showBottomBar(false, 0, 0, 0, false, false, true);
                resetMenu();
                borderOptionsLayout.setVisibility(View.GONE);
            } else {
                hasTextureLayout = false;
                applyPendingChanges();
                hideMiniatures();
                updateMiniatureLayout();
                textEditorView.restoreDefaultCenter();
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
                    textEditorView.setBubbleGlowAlpha(toAlphaValue(bubbleGlowProgressBackup));
                    // Glow size is shown as a percentage, so a size of 0.5F appears as 50.
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_size, Math.round(textEditorView.getBubbleGlowSize() * 100.0F), true, false);
                } else {
                    bubbleGlowPanel.setVisibility(View.GONE);
                    bubbleGlowColor = toOpaqueColor(AppContextProvider.getSettings().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    textEditorView.setBubbleGlowColor(bubbleGlowColor);
                    bubbleGlowColorAlpha = toAlphaValue(bubbleGlowProgressBackup);
                    textEditorView.setBubbleGlowAlpha(bubbleGlowColorAlpha);
                    // bubbleGlowSizeBackup maps to glow size by dividing by 100. For example, 50
                    // becomes 0.5F.
                    textEditorView.setBubbleGlowSize(bubbleGlowSizeBackup / 100.0F);
                    openBubbleEditor();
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
                    textEditorView.restoreDefaultCenter();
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
                bubbleColorAlpha = toAlphaValue(bubbleColorProgressBackup);
                textEditorView.setBubbleColorAlpha(bubbleColorAlpha);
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
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false, false, true);
                } else if (colorPanelController.isVisible()) {
                    colorPanelController.getColorView().toggleLastSelection();
                    colorPanelController.setVisible(false);
                    updateMiniatureLayout();
                    bubbleGlowPanel.setVisibility(View.VISIBLE);
                    showBottomBar(true, 50, com.ixlevia.core.R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false);
                } else {
                    resetGlow(glowSize, glowAlpha);
                }
                return;
            }
            if (isOutlineEnabled) {
                hideShadowOptions();
                resetLineSpacing();
                showBottomBar(false, 0, 0, 0, false, false, true);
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
                    substrateShapeIndex = defaultShapeType;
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
                textEditorView.restoreDefaultCenter();
                textEditorView.invalidate();
            } else if (!isEditingMask()) {
                // With text present, an open scroll bar container applies the pending changes.
                // Without one, the user is asked to confirm discarding.
                if (textEditorView != null && textEditorView.hasText()) {
                    if (scrollBarContainer != null) {
                        applyPendingChanges();
                        showBottomBar(false, 0, 0, 0, false, false, true);
                    } else {
                        confirmDiscardChanges();
                    }
                    return;
                }
                // Result code 0 is RESULT_CANCELED. The bitmap cache is cleared only in this mode.
                if (cancelResultOnBack) {
                    BitmapCache.getInstance().setFiles(null);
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
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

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
        if (vid == R.id.bottom_bar_cross_button && colorPickerLayout.isColorPicked()) {
            showEditMenu(false);
            return;
        }
        // The picked colour is applied before the edit menu is restored, so the menu opens with
        // the new colour already in place.
        if (vid == R.id.bottom_bar_apply_button && colorPickerLayout.isColorPicked()) {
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
            showKeyboardCategory();
            return;
        }
        // fillColorChanges is stored before the check. If the keyboard panel is current, only the
        // keyboard is hidden and the category opens later from that stored value. Otherwise it
        // opens right away.
        if (vid == R.id.menu_category_phrases) {
            fillColorChanges = 2;
            if (getSelectedCategoryId() != R.id.menu_category_keyboard) {
                showPhrasesCategory();
                return;
            }
            hideKeyboard();
            return;
        }
        if (vid == R.id.menu_category_fonts) {
            fillColorChanges = 3;
            if (getSelectedCategoryId() != R.id.menu_category_keyboard) {
                showFontsCategory();
                return;
            }
            hideKeyboard();
            return;
        }
        if (vid == R.id.menu_category_more) {
            fillColorChanges = 4;
            if (getSelectedCategoryId() != R.id.menu_category_keyboard) {
                showMoreCategory();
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
            showBorderColorMenu();
            return;
        }

        // Apply in the typing bar saves the text; elsewhere it confirms the colour picker.
        if (vid == R.id.bottom_bar_apply_button) {
            if (bottomBar.findViewById(R.id.bottom_bar_edit_text) != null) {
                applyText();
                return;
            }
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
            // Otherwise it starts from the stored borderSizeProgress. Both ranges are 50.
            if (currentMenuState == 4) {
                isVisible = true;
                maxRange = 50;
                progress = borderSizeToProgress(textEditorView.getBubbleBorderSize());
            } else {
                isVisible = true;
                maxRange = 50;
                progress = borderSizeProgress;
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
            showFillColor();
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
            showColorPicker(fillColor, charColorListener);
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
            loadItem(gradientId);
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
            applyPatternTexture(textureId);
            boolean isVisible;
            // This is the same availability test as the texture branch. Here it picks which
            // bottom-bar variant to show, and the pack lookup runs only in the else branch.
            if (!TextureManager.isUserTextureId(textureId) &&
                    !TextureManager.isTextureAvailable(textureId) &&
                    !TextureManager.isBackgroundTexture(textureId)) {
                isVisible = textureId != -1;
                showBottomBarFull(isVisible, 50, R.id.menu_fill_texture, textureProgress,
                        false, true, false, false, true);
            } else {
                int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                if (packId > 0 && AppContextProvider.getPackRegistry().isPackAvailable(packId)) {
                    setPackId(packId);
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureProgress,
                            false, true);
                } else {
                    isVisible = textureId != -1;
                    showBottomBarFull(isVisible, 50, R.id.menu_fill_texture, textureProgress,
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
            showSubstrateTextureOptions();
            return;
        }
        
        // Blur sets the substrate draw type before its panel opens. The colour and texture entries
        // leave substrateDrawType as it was.
        if (vid == R.id.substrate_fill_blur) {
            substrateDrawType = DrawFigureBgHelper.DrawType.BLUR;
            showSubstrateBlurMenu();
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
                colorPanelController.updateHeight();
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
            int category = getSelectedCategoryId();
            if (category != R.id.menu_category_keyboard) {
                if (category == R.id.menu_category_phrases) {
                    showFontsCategory();
                    return;
                }
                if (category == R.id.menu_category_fonts) {
                    showMoreCategory();
                    return;
                }
                return;
            }
            if (!TextCookieManager.getInstance().isCacheEmpty()) {
                fillColorChanges = 2;
            } else {
                fillColorChanges = 3;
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
            showBubbleColorMenu();
            return;
        }

        if (vid == R.id.menu_bubble_border) {
            showBorderSizeMenu();
            return;
        }

        if (vid == R.id.menu_bubble_glow) {
            showGlowMenu();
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
                textEditorView.flipHorizontal();
                return;
            }
            else {
                textEditorView.getTextComponent().setFlipHorizontal(
                        !textEditorView.getTextComponent().isFlipHorizontal());
                textEditorView.invalidate();
            }
        } else if (vid == R.id.menu_flip_vertical) {
            if (!textComponentSelected) {
                if (hasMask) {
                    textEditorView.setMaskFlipV(!textEditorView.isMaskFlipV());
                    return;
                }
                textEditorView.flipVertical();
                return;
            }
            else {
                textEditorView.getTextComponent().setFlipVertical(
                        !textEditorView.getTextComponent().isFlipVertical());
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

                            applyPatternTexture(textureId);
                            showBottomBarFull(textureId != -1, 50, R.id.menu_fill_texture, textureProgress, false, true, false, false, true);
                        }
                    });
                }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onFirstCreate runs only after the base activity has finished its own onCreate.
        super.onCreate(savedInstanceState);
        initEditor(savedInstanceState);
    }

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
            selectPos = gradientAdapter.indexOfId(category);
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
        GridPainter.instance = null;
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
                textEditorView.restoreDefaultCenter();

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
                    textEditorView.setShadowOffset(styleItem.getShadowAngle(), styleItem.getShadowDistance());
                    // A style with a shadow forces border size progress to 10. The zero check
                    // below runs afterwards and only overrides this when the resulting border size
                    // is 0.
                    borderSizeProgress = 10;
                    borderSize = scaleValue(borderSizeProgress);
                    textEditorView.setBorderSize(borderSize);
                }

                // A zero border falls back to the default progress of 50.
                if (textEditorView.getBorderSize() == 0.0F) {
                    borderSizeProgress = 50;
                    borderSize = scaleValue(borderSizeProgress);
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
            // Among the saved phrases each tap applies the cookie immediately. Otherwise templates use the
            // same preview-then-confirm pattern as styles.
            if (isPhrasesShown) {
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
                    textEditorView.restoreDefaultCenter();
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
            // reload the font list. A pack's install tile fetches the pack (its row shows once it is
            // ready). Any other id is a font, and the early return skips the reload.
            if (fontId == R.id.back_button) {
                isAddonOpened = false;
                fontCategoryId = 0;
            } else if (fontId == R.id.more_favorite) {
                isAddonOpened = true;
                fontCategoryId = -17;
            } else if (fontId == R.id.addon_installed) {
                isAddonOpened = true;
                fontCategoryId = (Integer) view.getTag(R.id.custom_tag);
            } else if (fontId == R.id.addon_install) {
                onPackOptionsClick((PackOptions) view.findViewById(R.id.custom_addon_element));
                return;
            } else {
                if (selectFontById(fontId)) {
                    updateFavoriteButton(FontLibrary.getInstance().isFontAvailable(fontId) && FontLibrary.getInstance().getFont(fontId).isFavorite());
                    ((FontListAdapter) adapter).setSelectedId(fontId);
                }
                return;
            }
            loadFontsForCategory(fontCategoryId);
        } else if (parent.getAdapter() instanceof ColorPaletteAdapter) {
            ((ColorPaletteAdapter) parent.getAdapter()).setSelectedPosition(position);
            colorPanelController.scrollToFocus(position);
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
                    shapeTypeId = substrateShapeIndex = view.getId();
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
                    // The picked shape is the background that closing the menu keeps.
                    backgroundEnabled = true;
                    shapeIndexBackup = shapeTypeId;
                    currentDrawType = substrateDrawType;
                } else {
                    // Same one-time backup as for shapes, here for the bubble id.
                    if (savedBubbleId == -1) {
                        savedBubbleId = bubbleId;
                    }

                    // Re-tapping the current bubble in SVG mode opens its options instead of
                    // reselecting it.
                    if (bubbleId == view.getId() && substrateDrawType == DrawFigureBgHelper.DrawType.SVG) {
                        openBubbleEditor();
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
                            // Re-tapping the selected fill texture in the browse panel (its tile
                            // shows the settings icon) moves and scales it, but only for user,
                            // available or background textures.
                            if (textureId == view.getId()
                                    && browsePanel.getVisibility() == View.VISIBLE
                                    && (TextureManager.isUserTextureId(textureId) || TextureManager.isTextureAvailable(textureId) || TextureManager.isBackgroundTexture(textureId))) {
                                startTextureMove();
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

                                        // The texture's pack in the pack store (0 for a texture
                                        // of no pack) decides.
                                        PackPurchaseDialogs.checkProAccess(this, TextureManager.getInstance().getPackIdForTexture(view.getId()), "texture", callback);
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

                                    PackPurchaseDialogs.checkProAccess(this, TextureManager.getInstance().getPackIdForTexture(view.getId()), "texture", callback);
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

                            textEditorView.restoreDefaultCenter();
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
                        textEditorView.getTextComponent().setTextPath(ShaderUtils.getInstance().getTextPath(shaderTextureId));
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
        if (getSelectedCategoryId() == R.id.menu_category_keyboard) {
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

        // Snapped text gets restoreDefaultCenter() before the cookie is taken, as in
        // showActivePanel.
        if (textEditorView.isSnapped()) {
            textEditorView.restoreDefaultCenter();
        }

        // The vertical flag is read first because vertical mode is turned off while the cookie is
        // built. The flag is stored in the cookie explicitly and vertical mode is set again
        // afterwards.
        boolean vertical = textEditorView.isVertical();
        if (vertical) {
            textEditorView.setVertical(false, false);
        }

        TextCookie cookie = (TextCookie) textEditorView.getCookie();
        cookie.setVertical(vertical);
        if (vertical) {
            textEditorView.setVertical(true, false);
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
        if (textEditorView.isSnapped()) {
            textEditorView.restoreDefaultCenter();
        }

        int id = getSelectedCategoryId();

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
	
	protected void resetTextRotation() {
		textEditorView.resetRotation();
		textEditorView.setRotateAngle(0.0F);
		textEditorView.invalidate();
	}
	
	protected void applyShapeType(int shapeType) {
		categoryAdapter.setSelectedId(shapeType);
		DrawFigureBgHelper.ShapeType type = DrawFigureBgHelper.shapeTypeFromOrdinal(shapeType);
		
		textEditorView.setShapeType(type);
		categoryAdapter.notifyDataSetChanged();
		AppContextProvider.getSettings().setString("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(shapeType));
	}
	
	/**
	 * Positive pos loads that pack's fonts, -17 loads favorites, and any other value loads all
	 * fonts.
	 */
	protected void loadFontsForCategory(int pos) {
		Vector<CustomFont> customFonts;
		FontListAdapter adapter;
		if (pos > 0) {
			customFonts = FontLibrary.getInstance().getPackFonts(pos);
			adapter = new FontListAdapter(this,  textEditorView.getTextComponent()
                    .getSampleText(), customFonts, textEditorView.getFontId(), false);
		} else if (pos != -17) {
            customFonts = FontLibrary.getInstance().getFonts();
            adapter = new FontListAdapter(this,  textEditorView.getTextComponent()
                    .getSampleText(), customFonts, textEditorView.getFontId(), true);
        } else {
			customFonts = FontLibrary.getInstance().getFavoriteFonts();
			adapter = new FontListAdapter(this, textEditorView.getTextComponent()
                    .getSampleText(), customFonts, textEditorView.getFontId(), false);
		}
		// Only the all-fonts list (pos 0) stores the adapter's pack id in borderAlphaValue.
		if (pos == 0) {
			borderAlphaValue = adapter.getPackId();
		}
		fontGrid.setAdapter(adapter);
		fontGrid.setSelector(android.R.color.transparent);
		fontGrid.setSelected(true);
		fontGrid.setSelection(adapter.getSelectedPosition());
		boolean isFavorite = false;
		// The favorite button shows off when the selected font id is not in the library.
		if (FontLibrary.getInstance().contains(adapter.getSelectedFontId())) {
			CustomFont cfont = FontLibrary.getInstance().getFont(adapter.getSelectedFontId());
			if (cfont.isFavorite()) {
				isFavorite = true;
			}
		}
		updateFavoriteButton(isFavorite);
	}
	
	/**
	 * Called after restore, when saved ids may point to resources that are no longer available;
	 * each missing one is replaced with a fallback.
	 */
	protected void validateResources() {
		if (!loadSelectedFont()) {
			// Fallback font is the one at the index saved by selectFontById; that index must still
			// be within customFonts.
			CustomFont font = customFonts.elementAt(AppContextProvider.getSettings().getInt("TEXT_EDITOR_FONT"));
			textEditorView.setFontId(font.getId());	
			textEditorView.setFont(font.getTypeface());
			textEditorView.refreshFont();
		}
		
		if (textEditorView.getTextureId() != -1) {
			if (TextureManager.getInstance().getTexture(textEditorView.getTextureId()) == null) {
				// Built-in texture ids fall back to 0; user, custom and photo textures fall back
				// to the first id from getTextureIds().
				if (!TextureManager.isUserTextureId(textEditorView.getTextureId()) && !TextureManager.isCustomRange(textEditorView.getTextureId()) &&
						!TextureManager.isBackgroundTexture(textEditorView.getTextureId())) {
					fillTextureId = 0;
					textureId = 0;
				} else {
					textureId = fillTextureId = TextureManager.getTextureIds()[0];
				}
				textEditorView.setTexture(textureId);
				
				// The texture adapter is only resynced while the browse panel is showing.
				if (browsePanel.getVisibility() == View.VISIBLE && textureAdapter2 != null) {
					textureAdapter2.setSelectedId(textureId);
				}
			}
		}
		
		if (textEditorView.getBackgroundBitmapId() != -1) {
			if (TextureManager.getInstance().getTexture(textEditorView.getBackgroundBitmapId()) == null) {
				lastCurveValue = 0;
				backgroundBitmapId = 0;
				textEditorView.setBackgroundBitmapId(backgroundBitmapId);
			}
		}
		
		if (textEditorView.getGradientId() != -1) {
			if (GradientPacks.getInstance().getTexture(textEditorView.getGradientId()) == null) {
				gradientId = 0;
				textEditorView.setGradientId(gradientId);
			}
		}
	}

	/**
	 * The cookie is passed through grantCookiePermissions for anotherAppPackageName before it
	 * is serialized, so the JSON sent back comes from the returned cookie.
	 */
	protected void returnResultAndFinish() {
		TextCookie cookie = (TextCookie) textEditorView.getCookie();
		cookie = TextEditorActivity.grantCookiePermissions(this, cookie, anotherAppPackageName);
		
		Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
		intent.putExtra("PS_EXTRA_COOKIE", cookie.makeJSON().toString());		
		// PS_EXTRA_IS_NEW carries isKeyboardVisible.
		intent.putExtra("PS_EXTRA_IS_NEW", isKeyboardVisible);
		
		setResult(RESULT_OK, intent);
		// dispose stored bitmap
		BitmapCache.getInstance().setFiles(null);
		finish();
	}

	/**
	 * Maps a 0..100 progress to a 0..255 alpha by truncation, not rounding: 50 gives 127 (2.55 *
	 * 50 = 127.5).
	 */
	protected int toAlphaValue(int progress) {
		return (int) (2.55F * progress);
	}
	
    /**
     * Inverse of toAlphaValue, also truncating, so a round trip can lose one step: 127 gives 49
     * (127 / 2.55 is about 49.8), not 50.
     */
    protected int fromAlphaValue(int alpha) {
		return (int) (alpha / 2.55F);
	}
	
	public int getAlphaComponent(int color) {
		return Color.alpha(color);
	}

	/**
	 * Forces the alpha byte to 0xFF and keeps RGB, e.g. 0x80FF0000 becomes 0xFFFF0000.
	 */
	public int toOpaqueColor(int color) {
		return color | 0xFF000000;
	}

	/**
	 * An external request only returns the cookie; the shared photo and operation stack are not
	 * touched.
	 */
	protected void applyText() {
		if (isOpenedFromAnotherApp) {
			// return the result with the cookie
			returnResultAndFinish();
		} else {
			TextCookie cookie = (TextCookie) textEditorView.getCookie();
			// Attaches the undo states so a later edit of this operation can restore its history.
			cookie.setHistory(cookieHistory.getStates());
			
			// Empty text adds no operation and sets no result; the activity still finishes.
			if (cookie.getText().length() != 0) {
				Operation operation = new Operation(16, cookie);
				
				Bitmap newBitmap = textEditorView.getImageBitmap();
				
				try {
					// Pixels are read before drawOnBitmap, and the same array is passed to
					// setBitmap.
					int[] pixels = new int[newBitmap.getWidth() * newBitmap.getHeight()];
					newBitmap.getPixels(pixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
					textEditorView.drawOnBitmap(newBitmap, pixels, cookie);
					
					if (!isMaskMode) {
                        BitmapCache.getInstance().getPhoto().setBitmap(newBitmap, pixels);
                    }
				} catch (Throwable e) {
					e.printStackTrace();
					finish();
					return;
				}

                if (!isMaskMode) {
                    // putting operation to the global stack
					if (editedOperationPosition == -1) {
						AppContextProvider.getOperationsManager().addOperation(operation, newBitmap);
					} else {
						AppContextProvider.getOperationsManager().setOperation(editedOperationPosition, operation, newBitmap);
					}
            		
            		TextCookieManager.getInstance().saveCookie(cookie);
                    super.setPackId(operation.getType());
                	setResult(RESULT_OK);
                } else {
                	// In mask mode the result is saved as a user mask, and RESULT_OK is set only
                	// when the save returned a non-empty path.
                	String path = FileIOTools.saveMask(newBitmap);
                	
                	// add path to the list of user masks
                	if (!TextUtils.isEmpty(path)) {
                		CustomTextMaskManager.getInstance().addUserMask(path);
                		setResult(RESULT_OK);
                	}
                	
					BitmapUtils.recycle(BitmapCache.getInstance().getPhoto().getBitmap());
                }
			}

			finish();
		}
	}

	/**
	 * currentCategory is updated even when the icon lookup below fails.
	 */
	protected void selectToolCategory(int viewId) {
		currentCategory = viewId;
		boolean isGrey = AppContextProvider.isLightTheme();

		// The previously active icon is restored to its normal, theme-dependent image before the
		// new one is looked up.
		if (actionIcon != null) {
			if (actionIcon.getId() == R.id.menu_category_keyboard) {
				actionIcon.setImageResource(isGrey ? R.drawable.ic_keyboard_grey : R.drawable.ic_keyboard_white);
			} else if (actionIcon.getId() == R.id.menu_category_phrases) {
				actionIcon.setImageResource(isGrey ? R.drawable.ic_suites_normal : R.drawable.ic_suites_white);
			} else if (actionIcon.getId() == R.id.menu_category_fonts) {
				actionIcon.setImageResource(isGrey ? R.drawable.text_style_normal : R.drawable.text_style_white);
			} else if (actionIcon.getId() == R.id.menu_category_more) {
				actionIcon.setImageResource(isGrey ? R.drawable.more_operations_grey : R.drawable.more_operations_white);
			}
		}
		
		// When hasBottomBarMenu() is true the icons live inside the bottom bar, otherwise in the
		// activity layout.
		actionIcon = AppContextProvider.hasBottomBarMenu() ? (ImageView) bottomBar.findViewById(viewId) : (ImageView) findViewById(viewId);
        // A null icon leaves actionIcon null, so the next call skips the restore step.
        if (actionIcon == null) {
          return;
        }
		if (viewId == R.id.menu_category_keyboard) {
			actionIcon.setImageResource(R.drawable.ic_keyboard_blue);
			hideClearButton();
		} else if (viewId == R.id.menu_category_phrases) {
			actionIcon.setImageResource(R.drawable.ic_suites_pressed);
			hideClearButton();
		} else if (viewId == R.id.menu_category_fonts) {
			actionIcon.setImageResource(R.drawable.text_style_pressed);
			hideClearButton();
		} else if (viewId == R.id.menu_category_more) {
			actionIcon.setImageResource(R.drawable.more_operations_blue);
			showMoreButton();
        }
	}

	protected void selectCategoryIcon(int viewId) {
		if (categoryIcon != null) {
			if (categoryIcon.getId() == R.id.menu_category_texture) {
				categoryIcon.setImageResource(R.drawable.ic_texture_white);
			} else if (categoryIcon.getId() == R.id.menu_category_color) {
				categoryIcon.setImageResource(R.drawable.lib_ic_color_white);
			} else if (categoryIcon.getId() == R.id.menu_category_gradient) {
				categoryIcon.setImageResource(R.drawable.ic_gradient_white);
            } else if (categoryIcon.getId() == R.id.menu_category_multi_color) {
                categoryIcon.setImageResource(R.drawable.manual_correction_white);
			} else if (categoryIcon.getId() == R.id.menu_category_browse) {
				categoryIcon.setImageResource(R.drawable.lib_ic_browse_white);
			}
		}
		
		// Unlike selectToolCategory, the result of findViewById is used without a null check, so
		// viewId must exist in the layout.
		categoryIcon = (ImageView) findViewById(viewId);
		if (viewId == R.id.menu_category_texture) {
			categoryIcon.setImageResource(R.drawable.ic_texture_pressed);
		} else if (viewId == R.id.menu_category_color) {
			categoryIcon.setImageResource(R.drawable.lib_ic_color_pressed);
		} else if (viewId == R.id.menu_category_gradient) {
			categoryIcon.setImageResource(R.drawable.gradient_on);
        } else if (viewId == R.id.menu_category_multi_color) {
            categoryIcon.setImageResource(R.drawable.ic_manual_correction_pressed);
		} else if (viewId == R.id.menu_category_browse) {
			categoryIcon.setImageResource(R.drawable.lib_ic_browse_pressed);
        }
	}

	/**
	 * Linear search over customFonts; on a match the list index is stored under TEXT_EDITOR_FONT,
	 * read back by validateResources, and the pack id goes to borderAlphaValue.
	 */
	protected boolean selectFontById(int id) {
		int index = 0;
		for (CustomFont font : customFonts) {
			if (font.getId() == id) {
				AppContextProvider.getSettings().setString("TEXT_EDITOR_FONT", String.valueOf(index));
				textEditorView.setFont(font.getTypeface());
				textEditorView.setFontId(font.getId());
				AppContextProvider.getSettings().setString("TEXT_EDITOR_FONT_ID", String.valueOf(font.getId()));
				borderAlphaValue = font.getPackId();
				scheduleUndoPush();
				return true;
			}
			index++;
		}
		// Unknown id: nothing is changed and no undo state is pushed.
		return false;
	}
	
	protected void rotateTextClockwise() {
		// Rotation is reset first so the 90 degrees is absolute rather than added to the current
		// angle.
		textEditorView.resetRotation();
		textEditorView.setRotateAngle(90.0F);
		textEditorView.invalidate();
	}

	protected void resetLineSpacing() {
		// The index is derived from the 1.0 multiplier so the scroll bar and the text show the
		// same spacing.
		lineSpacingIndex = TextComponent.scaleToProgress(1.0F);
		textEditorView.setLineSpacingMultiplier(1.0F);
		if (scrollBarContainer != null) {
			scrollBarContainer.setValueByIndex(lineSpacingIndex);
		}
	}

	protected void resetTextPath() {
		lastBorderTextureId = -1;
		glowColorId = -1;
		customFontsVisible = false;
		showAlignmentOptions();
		textEditorView.getTextComponent().setTextPath((TextPath) null);
		setTextPathMenuVisible(false);
		setBottomLayoutVisible(true);
		showBottomBar(false, 0 ,0, 0 ,false, false, true);
	}

	protected void deselectText() {
		textEditorView.clearSelection();
	}

    /**
     * requestPermissions exists only from API 23, so callers must check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestStoragePermission(final int requestId) {
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
    }

	protected void hideShadowOptions() {
		textEditorView.setShadowEditMode(false);
		textEditorView.setLampVisibility(false);
		textEditorView.finishShadowEdit();
		// The same fontMenuLayout shown by showShadowOptions is hidden here, and an undo state is
		// pushed for the finished shadow edit.
		fontMenuLayout.setVisibility(View.GONE);
		setMainMenuVisible(true);
		showBottomBar(false, 0, 0, 0, false, false, true);
		showMoreButton();
		scheduleUndoPush();
	}

	protected void showShadowOptions() {
		onTextModeChanged(true);
		setBottomLayoutVisible(false);
		fontMenuLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		findViewById(R.id.menu_shadow_radius).setSelected(true);
		findViewById(R.id.menu_shadow_alpha).setSelected(false);
		
		// -1 means no shadow radius is set; 50 is used as the starting value.
		if (textEditorView.getShadowRadius() == -1) {
			textEditorView.setShadowRadius(50);
		}
		
		showBottomBar(true, 50 ,R.id.menu_shadow_radius, textEditorView.getShadowRadius(), true, false);
		// Shadow edit mode starts in a posted runnable, so it runs after the current menu and
		// visibility changes have been handled.
		textEditorView.post(new Runnable() {
			@Override
			public void run() {
				textEditorView.setShadowEditMode(true);
				textEditorView.setLampVisibility(true);
				textEditorView.startShadowEdit();
				textEditorView.invalidate();
			}
		});
	}

    // Callbacks under the names the components call, and the helpers that the slices call
    // without holding them.

    @Override
    public void onValueChanged(CustomScrollBar scrollBar) {
        onScrollBarChanged2(scrollBar);
    }

    @Override
    public void onProgressChanged(CustomScrollBar scrollBar) {
        onScrollBarChanged2(scrollBar);
    }

    @Override
    public void onScrollEnded(CustomScrollBar scrollBar) {
        onScrollBarChanged2(scrollBar);
        scheduleUndoPush();
        // A let-go outline size is committed as a second tap commits a colour: saveBorderState
        // records it (once the posted size is on the view), so leaving the menu keeps it.
        if (scrollBar.getId() == R.id.menu_border_size && currentMenuState != 4) {
            textEditorView.post(new Runnable() {
                @Override
                public void run() {
                    saveBorderState();
                    borderEnabled = Float.compare(textEditorView.getBorderSize(), 0.0F) == 1;
                }
            });
        }
    }

    @Override
    public void onScaleChanged(int scalePercent) {
        onValueChanged(scalePercent);
    }

    @Override
    public void onEditColor(int color, int strip) {
        showColorPalette(color, strip);
    }

    @Override
    public void onColorConfirmed() {
        // The colour tapped again goes to the palette's own listener, which commits a colour that
        // comes a second time.
        ColorPaletteView palette = colorPanelController.getColorView();
        if (palette.getColorListener() != null) {
            palette.getColorListener().onColorSelected(palette.getFocusedColor());
        }
    }

    @Override
    public void onStateChanged(boolean apply) {
        onPickerVisibilityChanged(apply);
    }

    @Override
    public void onColorPicked(int pickedColor) {
        onColorChanged(pickedColor);
    }

    @Override
    public void setMultilineMode(boolean multiline) {
        onTextMultilineChanged(multiline);
    }

    @Override
    public void setMultilineChecked(boolean checked) {
        setAlignmentMode(checked);
    }

    @Override
    public void setShadowChecked(boolean checked) {
        if (fontMenuLayout != null && !checked) {
            fontMenuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextClicked() {
        hideAllPanels();
    }

    @Override
    public void onStartEditing() {
        showKeyboard();
    }

    @Override
    public boolean isActive() {
        return isKeyboardVisible;
    }

    @Override
    public int getBottomPanelHeight() {
        return getEditTextHeight();
    }

    @Override
    public void onTextChanged(String text) {
        setEditorText(text);
    }

    @Override
    public void onColorReset() {
        resetSavedColors();
    }

    @Override
    public void activate(int position) {
        showKeyboard();
    }

    protected void alignHorizontally() {
        textEditorView.getTextComponent().centerHorizontally();
        textEditorView.invalidate();
    }

    protected void alignVertically() {
        textEditorView.getTextComponent().centerVertically();
        textEditorView.invalidate();
    }

    protected void toggleAlignmentMode() {
        showFontAlignmentDialog();
    }

    // Border colour, border gradient with the backed-up alpha.
    protected void applyBackgroundOpacity() {
        showBorderColor();
        showBottomBar(true, 50, R.id.menu_border_transparency, borderAlphaLevel, false, false);
    }

    protected void applyMaskOpacity() {
        showBorderGradientMenu();
    }

    protected void refreshPanel() {
        showBrowsePanel();
        updateMiniatureLayout();
        textEditorView.invalidate();
    }

    protected void applyBorderColor() {
        textEditorView.setBorderColor(combineArgb(borderAlpha, borderColor));
        textEditorView.invalidate();
    }

    protected void applyCustomScrollBarPost() {
        textEditorView.invalidate();
    }

    protected void applyFontPanel() {
        // the main menu list comes back (the glow menu hid it)
        setMainMenuVisible(true);
        textEditorView.invalidate();
        scheduleUndoPush();
    }

    protected void applyPickedColor(int color) {
        // The picked colour joins the palette, which holds every colour a text keeps.
        updateColorPicker(color);
        onColorSelected(color);
        colorPickerLayout.reset();
    }

    protected void confirmColorPicker() {
        if (colorPickerLayout.isColorPicked()) {
            applyPickedColor(colorPickerLayout.getColor());
        }
        onPickerVisibilityChanged(false);
    }

    // The slider shows the bubble border size times 5, as showBorderSizeMenu sets it.
    protected int borderSizeToProgress(float size) {
        return (int) (size * 5.0f);
    }

    // Bar value 0..100 as a shape thickness of 1..21 pixels.
    protected int toThickness(int progress) {
        return 1 + progress / 5;
    }

    protected int parseColor(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void markAsChanged() {
        isFillChanged = true;
        scheduleUndoPush();
    }

    protected void clearFillSelection() {
        textureId = -1;
        gradientId = -1;
        textEditorView.resetFillTexture();
        updateMiniatureSelection();
    }

    protected void deselectTexture() {
        shaderTextureId = -1;
        textEditorView.setShaderBitmap(null);
        updateMiniatureSelection();
    }

    protected void clearPendingState() {
        resetColorsOnClose = false;
        keepTemplateChanges = false;
        pendingTextCookie = null;
    }

    // Closes the background panels.
    protected void clearSubstrate() {
        fillLayout.setVisibility(View.GONE);
        alignLayout.setVisibility(View.GONE);
        leftIconView.setVisibility(View.GONE);
    }

    protected void resetMenu() {
        currentMenuState = 0;
        hideMiniatures();
        setBottomLayoutVisible(true);
    }

    // Back to the main menu: the menu list and the categories show, the colour grid closes.
    protected void setHeaderVisible(boolean visible) {
        setBottomLayoutVisible(visible);
        setMainMenuVisible(visible);
        if (visible) {
            colorPanelController.setVisible(false);
            setTextPathMenuVisible(false);
            if (listView.getAdapter() != fontAdapter) {
                listView.setAdapter(fontAdapter);
            }
        }
    }

    protected void closeAddOns() {
        lineSpacingMode = false;
        setBottomLayoutVisible(true);
    }

    protected void setBottomMenuVisible(boolean visible) {
        setBottomLayoutVisible(visible);
    }

    protected void updateActivePanel() {
        showActivePanel();
    }

    // The background menu: the shapes and bubbles to choose from, by the current draw type.
    protected void refreshBackground() {
        isBubbleMenuOpen = true;
        fillLayout.setVisibility(View.VISIBLE);
        updateSubstrateDrawType();
    }

    protected void refreshBottomBar() {
        showBottomBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);
    }

    protected void refreshBottomPanel() {
        updateMiniatureLayout();
    }

    protected void refreshEditor() {
        textEditorView.refresh();
        textEditorView.invalidate();
    }

    protected void refreshMenuState() {
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected void refreshFontGrid() {
        if (fontGrid.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) fontGrid.getAdapter()).notifyDataSetChanged();
        }
        contentFrame.setVisibility(View.VISIBLE);
    }

    protected void setTextEffectsVisible(boolean visible) {
        setBottomLayoutVisible(visible);
    }

    protected void resetBubbleBorder() {
        textEditorView.setBubbleBorderSize(0f);
    }

    protected void resetOpacity() {
        textEditorView.setOpacity(substrateAlpha);
    }

    protected void resetEffects() {
        textEditorView.setMaskMoveMode(false);
        textEditorView.setTextureMoveMode(false);
        setHeaderVisible(true);
    }

    protected void resetLayout() {
        updateMiniatureLayout();
        textEditorView.restoreDefaultCenter();
        setHeaderVisible(true);
    }

    protected void resetAlignMenu() {
        alignLayout.setVisibility(View.GONE);
        setHeaderVisible(true);
    }

    protected void resetAngleState() {
        textEditorView.setDefaultCenter();
        setBottomLayoutVisible(false);
    }

    protected void resetFillColor() {
        fillColor = toOpaqueColor(textEditorView.getTextColor());
        fillAlpha = getAlphaComponent(textEditorView.getTextColor());
    }

    protected void resetSubstrateMenu() {
        substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
        hideMiniatures();
    }

    protected void hideFontMenu() {
        fontMenuLayout.setVisibility(View.GONE);
        textEditorView.setLampVisibility(false);
        setBottomLayoutVisible(true);
        // Leaving the bubble's menu leaves the background menu: the main menu shows.
        if (bubbleMenuLayout.getVisibility() == View.VISIBLE) {
            bubbleMenuLayout.setVisibility(View.GONE);
            clearSubstrate();
            setHeaderVisible(true);
        }
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected void closeFontMenuLayout() {
        hideShadowOptions();
    }

    protected void hideClearButtonAndRestore() {
        hideClearButton();
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected void hideTextureList() {
        hideMiniatures();
    }

    protected void showBlurSettings() {
        substrateDrawType = DrawFigureBgHelper.DrawType.BLUR;
        textEditorView.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
        textEditorView.setBlurRadiusLevel(blurRadiusLevel);
    }

    protected boolean isEditingMask() {
        return maskEditing;
    }

    protected void setMaskEditMode(boolean on) {
        finishMaskEdit(false, !on);
    }

    protected boolean isTextPathMode() {
        return textPathId != -1 && textPathId != Integer.MIN_VALUE;
    }

    // The list of text paths, the current one selected, with the path's settings above it.
    protected void selectTextPath(int id) {
        setBottomLayoutVisible(false);
        updatePhraseSelection(id);
        setTextPathMenuVisible(true);
    }

    protected void selectBorderGradient(int id) {
        loadItem(id);
    }

    protected void updateBorderControls() {
        colorPanelController.setVisible(borderGradientId == -1 && borderTextureId == -1);
    }

    protected void updateBorderMenu() {
        findViewById(R.id.menu_border_size).setSelected(true);
    }

    protected void selectFontPack(int packId) {
        borderAlphaValue = packId;
    }

    protected void loadFont(int fontId) {
        selectFontById(fontId);
    }

    protected void loadPackFont(int fontId, int packId) {
        if (AppContextProvider.getPackagesStore().isPackInstalled(packId)) {
            selectFontById(fontId);
        }
    }

    protected boolean isPhrasesLoaded() {
        return isPhrasesShown;
    }

    protected void loadPhrases() {
        showPhrasesCategory();
    }

    protected void openDefaultCategory() {
        showKeyboardCategory();
    }

    protected void openMoreAddOns(int requestCode) {
        openAddOns(requestCode);
    }

    protected void requestAddTexture(int requestCode) {
        openGallery(requestCode);
    }

    protected void onPackOptionsClick(PackOptions options) {
        onSelected(options);
    }

    protected void onAngleChanged() {
        scheduleUndoPush();
        textEditorView.invalidate();
    }

    // Cancel reverts what the open slider changed, then closes it.
    protected void onCancelClicked() {
        applyPendingChanges();
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected void onExit() {
        onBackPressed();
    }

    protected void onOperationRestored() {
        isEditingExisting = true;
        scheduleUndoPush();
    }

    // The outline's colour, gradient and texture (menu state 6).
    protected void restoreColorMode() {
        showBorderColorMenu();
    }

    protected void restoreGradientMode() {
        showBorderGradientMenu();
    }

    protected void restoreTextureMode() {
        showTextureMenu();
    }

    // The main menu under the categories: the text editor's items of LibMainMenuContent.
    protected void createFontAdapter() {
        mainMenuAdapter = fontAdapter = new FontAdapter(this, LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, 0));
        listView.setAdapter(fontAdapter);
        listView.setOnItemClickListener(this);
    }

    // The category buttons (keyboard, phrases, fonts, more) with the current one selected.
    protected void initMainCategories() {
        if (TextCookieManager.getInstance().isCacheEmpty()) {
            findViewById(R.id.menu_category_phrases).setVisibility(View.GONE);
        }
        openDefaultCategory();
    }

    protected void setCategoriesVisible(boolean visible) {
        browsePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setCategoryMenuVisible(boolean visible) {
        bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setMainMenuVisible(boolean visible) {
        listView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setItemsAdapter(ListAdapter adapter) {
        itemsGrid.setAdapter(adapter);
        itemsGrid.setVisibility(View.VISIBLE);
    }

    protected void setHelpVisible(boolean visible) {
        if (visible) {
            setupVerticalTextHelp();
        } else {
            hideHelpView();
        }
    }

    protected void hideHelpView() {
        onHelpClosed();
    }

    protected void showAddMenu() {
        openFontFileChooser();
    }

    protected void showFontsMenu() {
        showFontsCategory();
    }

    protected void showTextMenu() {
        listView.setVisibility(View.VISIBLE);
        setBottomLayoutVisible(true);
    }

    protected void hideTextMenu() {
        listView.setVisibility(View.GONE);
    }

    protected void hideTextInput() {
        hideKeyboard();
    }

    protected void restoreTextMenu() {
        menuState = previousMenuState;
        showTextMenu();
    }

    protected void setEditMode(boolean on) {
        textEditorView.setTypeMode(on);
    }

    protected void hidePanels() {
        hideMiniatures();
        if (fontGridView.getVisibility() == View.VISIBLE) {
            hideStyleGrid();
        }
        colorPanelController.setVisible(false);
    }

    protected void closeSubMenu() {
        menuState = 0;
        colorPanelController.setVisible(false);
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    protected void resetMenuButtons() {
        resetIconSelection();
    }

    protected void resetSelection() {
        currentMenuState = 0;
        resetIconSelection();
    }

    // The fill of the background shape: colour, texture or blur, in place of the shapes.
    protected void showBackgroundMenu() {
        fillLayoutOut();
        fillLayout.setVisibility(View.GONE);
        alignLayout.setVisibility(View.VISIBLE);
    }

    protected void showImageBackground() {
        showSubstrateTextureOptions();
    }

    protected void showBlurBackground() {
        showSubstrateBlurMenu();
    }

    protected void showColorBackground() {
        showSubstrateColorMenu();
    }

    protected void updateSubstrateButtons(boolean selected) {
        findViewById(R.id.substrate_fill_color).setSelected(selected);
        findViewById(R.id.substrate_fill_texture).setSelected(selected);
        findViewById(R.id.substrate_fill_blur).setSelected(selected);
    }

    // The editor as it is outside the menus: the main menu in the list.
    protected void updateEditorLayout() {
        updateComponentLayout(false);
        setHeaderVisible(true);
    }

    protected void updateEditorState() {
        invalidateEditor();
    }

    protected void updateEditorView() {
        textEditorView.refresh();
    }

    protected void updateToolbar() {
        updateUndoRedoIcons();
    }

    protected void setTopBarVisible(boolean visible) {
        setBottomLayoutVisible(visible);
    }

    protected void updateMenu(boolean visible) {
        setMainMenuVisible(visible);
    }

    // The v5 panel set: main controls, extra/shape/preset menus, palette and bottom bar.
    protected void showMainControls(boolean visible) {
        menuListView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void refreshControls() {
        textEditorView.invalidate();
    }

    protected void invalidateBottomBar() {
        bottomBar.invalidate();
    }

    protected void closeSubMenus() {
        colorOptionsLayout.setVisibility(View.GONE);
        hidePaletteOverlay();
        isSubMenuOpened = false;
    }

    // Hiding the palette puts back the panel it covered, so only a shown palette is hidden.
    protected void hidePaletteOverlay() {
        if (colorPanelController.isPaletteVisible()) {
            colorPanelController.hidePalette();
        }
    }

    protected void resetColorState() {
        activeColorMenu = 0;
        isPaletteOpened = false;
    }

    protected void closeBorderMenu() {
        borderLayout.setVisibility(View.GONE);
        isBorderEdited = false;
    }

    protected void closeBubbleGlow() {
        glowLayout.setVisibility(View.GONE);
        restoreBubbleMenu();
    }

    protected void closeBubblesMenu() {
        bubblesLayout.setVisibility(View.GONE);
        isBubbleMode = false;
    }

    protected void closeContentMenu() {
        optionsLayout.setVisibility(View.GONE);
    }

    protected void closeEffectMenu() {
        effectLayout.setVisibility(View.GONE);
    }

    protected void restoreEffect(boolean save) {
        effectValue = savedEffectValue;
    }

    protected void saveEffectState() {
        savedEffectValue = effectValue;
    }

    protected void restoreBubbleMenu() {
        bubbleOptionsLayout.setVisibility(View.VISIBLE);
        showBottomBar(false, 0, 0, 0, true, false);
    }

    protected void restoreMainControls() {
        showMainControls(true);
    }

    protected void restoreMainMenu() {
        showMainMenu();
    }

    protected void restoreMenu() {
        showMainMenu();
        showMainControls(true);
    }

    protected void hideOptions() {
        menuListView.setVisibility(View.GONE);
    }

    protected void restoreListScroll() {
        menuListView.setSelection(savedPosition);
    }

    protected void deselectMenuItem() {
        View item = findViewById(selectedMenuItemId);
        if (item != null) {
            item.setSelected(false);
        }
        selectedMenuItemId = -1;
    }

    protected void selectMenuItem(int id) {
        selectedMenuItemId = id;
        View item = findViewById(id);
        if (item != null) {
            item.setSelected(true);
        }
    }

    protected void setExtraMenuVisible(boolean visible) {
        isExtraMenuShown = visible;
        extraGrid.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setShapeMenuVisible(boolean visible) {
        isShapeMenuShown = visible;
        extraGrid.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setPresetMenuVisible(boolean visible) {
        isPresetMode = visible;
    }

    protected void updateMoreMenu() {
        moreOptionsView.setVisibility(View.VISIBLE);
    }

    protected void handleMiniatureClick(MiniatureAdapter adapter, int selector, int id, int value, boolean apply) {
        if (adapter != null) {
            adapter.setSelected(id, false);
        }
    }

    protected void clearBorderTextureSelection() {
        if (borderTextureAdapter != null) {
            borderTextureAdapter.setSelectedId(-1);
        }
    }

    protected void clearBackgroundTextureSelection() {
        if (backgroundTextureAdapter != null) {
            backgroundTextureAdapter.setSelectedId(-1);
        }
    }

    protected void updateBorderPreview() {
        findViewById(R.id.menu_border_color).setBackgroundColor(combineArgb(borderAlpha, borderColor));
    }

    protected void onFillColorChanged() {
        markAsChanged();
    }

    protected void refreshMenu() {
        showBottomBar(false, 0, 0, 0, false, false, true);
    }

    // After a layout pass: redraws the text for the new bounds (no new layout, which would call
    // back here).
    protected void adjustLayout() {
        textEditorView.invalidate();
    }

    protected void onEditTextFocused() {
        showKeyboard();
    }

    protected void selectCategoryButton(int id) {
        if (selectedCategoryButton != null) {
            selectedCategoryButton.setSelected(false);
        }
        selectedCategoryButton = (ImageView) findViewById(id);
        if (selectedCategoryButton != null) {
            selectedCategoryButton.setSelected(true);
        }
        selectToolCategory(id);
    }

    protected void selectColorCategory(int id) {
        selectCategoryIcon(id);
    }
}
