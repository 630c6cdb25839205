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
import com.ixlevia.photostudio.visual.adapters.PreviewAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileSelector;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.LoupeView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.resources.R;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, ColorChangeListener,
		ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener, AlphaChangeListener,
		BubbleListener, GlowListener, BorderListener,
		CategoryAdapter.ItemSelectListener, CustomEditText.BackPressListener, HelpView.HelpListener,
		LoupeView.LoupeListener, FileSelector.OnFileSelectListener, ColorPaletteView2.PaletteViewListener {
	protected static final DrawFigureBgHelper.DrawType DEFAULT_DRAW_TYPE = DrawFigureBgHelper.DrawType.COLOR;
	protected int shadowColor;
	protected int bubbleAlpha;
	protected int glowSize;
	protected int letterSpacing;
	protected int lineSpacing;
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
	protected LinearLayout miniatureLayout;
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
	protected MiniatureAdapter gradientAdapter;
	protected MiniatureAdapter borderTextureAdapter;
	protected MiniatureAdapter borderGradientAdapter;
	protected MiniatureAdapter backgroundTextureAdapter;
	protected PreviewAdapter bubbleAdapter;
	protected PreviewAdapter shapeAdapter;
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
	protected int categoryCount;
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
	protected float blurLevel = 0.15F;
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
			colorPickerPanel.getColorPicker().setLastColor(color);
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
			colorPickerPanel.getColorPicker().setLastColor(color);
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
				setupScrollBar(true, 50, R.id.menu_fill_color, fillAlphaProgress, false, false, false, true);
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
			colorPickerPanel.getColorPicker().setLastColor(color);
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
				setupScrollBar(true, 50, R.id.menu_substrate_alpha, backgroundAlphaProgress, false, false, false, true);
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
			if (bubbleColor == color) {
				textEditorView.commitColor();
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

	// Resolves font, bubble, path and texture resources of the cookie into URIs and grants read access to them to the given package
	public static TextCookie grantCookiePermissions(Context context, TextCookie cookie, String packageName) {
		int fontId = cookie.getFontId();
		CustomFont font = FontLibrary.getInstance().getFont(fontId);
		if (font == null) {
			font = (CustomFont) FontLibrary.getInstance().getFonts().get(0);
			cookie.setFontId(font.getId());
		}
		if (font.getPath() != null) {
			Uri fontUri;
			if (font.isUriPath()) {
				fontUri = Uri.parse(font.getPath());
			} else {
				fontUri = PSFileProvider.getUriForFile(context, AppContextProvider.getFileProviderAuthority(), new File(font.getPath()));
			}
			// Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the receiving package gets read
			// access only. The same flag is used for every grant below.
			context.grantUriPermission(packageName, fontUri, 1);
			cookie.setFontUri(fontUri);
		} else {
			cookie.setDefaultFontFamily(font.getFontFamily());
			cookie.setDefaultFontStyle(font.getFontStyle());
		}
		if (cookie.getBubbleId() != -1) {
			Uri bubbleUri = BubbleManager.getBubbleUri(cookie.getBubbleId());
			context.grantUriPermission(packageName, bubbleUri, 1);
			cookie.setBubbleUri(bubbleUri);
			Uri maskUri = BubbleManager.getBubbleMaskUri(cookie.getBubbleId());
			context.grantUriPermission(packageName, maskUri, 1);
			cookie.setBubbleMaskUri(maskUri);
			cookie.setBubbleReplacedColor(BubbleManager.getReplacedColor(cookie.getBubbleId()));
		}
		TextPathDetails.TextPathCookie textPathCookie = cookie.getTextPathCookie();
		if (textPathCookie != null && textPathCookie.getUri() != null) {
			context.grantUriPermission(packageName, textPathCookie.getUri(), 1);
		}
		int textureId = cookie.getTextureId();
		Uri uri;
		// A non-local texture's path is parsed as a URI string as is. A local texture gets a URI
		// only when it is file-backed; local textures without a file share nothing.
		if (!TextureManager.getInstance().isLocalTexture(textureId)) {
			String path = TextureManager.getInstance().getPath(textureId);
			if (path == null) {
				uri = null;
			} else {
				uri = Uri.parse(path);
				cookie.setTextureUri(uri);
			}
		} else if (!TextureManager.isFileTexture(textureId)) {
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
		if (TextureManager.isExternalTexture(backgroundTextureId)) {
			if (TextureManager.isGalleryTexture(backgroundTextureId)) {
				uri = Uri.parse(TextureManager.getInstance().getUriString(backgroundTextureId));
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
			if (!TextureManager.isUserTexture(backgroundTextureId) && !TextureManager.isUserBackground(backgroundTextureId)) {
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
		if (TextureManager.isExternalTexture(borderTextureId)) {
			if (TextureManager.isGalleryTexture(borderTextureId)) {
				uri = Uri.parse(TextureManager.getInstance().getUriString(borderTextureId));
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
			if (!TextureManager.isUserTexture(borderTextureId) && !TextureManager.isUserBackground(borderTextureId)) {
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
							textEditorView.setOpacityLevel(50);
							textEditorView.flipHorizontal();
							textEditorView.flipVertical();
							showValueBar(50, R.id.menu_text_scale, 50, true, false, true);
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
		// Only with six or more categories is the full background menu shown and the current draw
		// type restored. With fewer, the editor always falls back to the color background.
		if (categoryCount >= 6) {
			showBackgroundMenu();
			switch (backgroundDrawType) {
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

	@Override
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
				showScrollBar(true, 50, R.id.menu_border_size, borderSizeProgress, true, false);
				updateBorderMenu();
			} else if (menuState == 7) {
				colorPickerPanel.setVisible(false);
				resetMenuButtons();
				glowLayout.setVisibility(View.VISIBLE);
				// In menu state 7 back returns from the color picker to the glow panel instead of
				// leaving the menu.
				showScrollBar(true, 50, R.id.menu_glow_color, textEditorView.getGlowAlpha(), true, false);
			} else {
				restoreTextMenu();
				setBottomBarVisible(true);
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
		SvgBubble bubble = BubbleManager.getInstance().getBubble(textEditorView.getBubbleId());
		// Flat bubbles have no border, so the border option is hidden
		if (bubble != null && bubble.isFlat()) {
			// The weight sum shrinks by one together with the hidden border button.
			bubbleMenuLayout.setWeightSum(2.0F);
			borderButtonVisibility = View.GONE;
		} else {
			bubbleMenuLayout.setWeightSum(3.0F);
		}
		bubbleBorderButton.setVisibility(borderButtonVisibility);
		saveDrawState();
		showScrollBar(false, 0, 0, 0, true, true);
	}

	protected boolean tryApplyOperation(int packId) {
		Operation operation = AppContextProvider.getOperationsManager().getOperation(packId);
		// Only operations of type 16 are loaded here. Any other operation, or a missing one,
		// returns false and leaves state untouched.
		if (operation != null && operation.getType() == 16) {
			// operationPosition is set before loading so that loadOperation and the restore
			// callback see the pack id.
			this.operationPosition = packId;
			loadOperation(operation);
			onOperationRestored();
			return true;
		}
		return false;
	}

	@Override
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
			setBottomBarVisible(false);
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
}
