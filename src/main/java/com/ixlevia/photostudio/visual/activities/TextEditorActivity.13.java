package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;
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
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.CustomTextMaskManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.GradientPacks;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.history.UndoHistory;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontListAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextComponent;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener,
		ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener,
		CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.HelpListener,
		ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {

	protected boolean isKeyboardVisible;
	
	protected boolean customFontsVisible;
	
	protected boolean isExternalRequest;
    
    protected TextEditorView textEditorView;
    
    protected ScrollBarContainer scrollBarContainer;

    private boolean isMaskMode;
	
	// GUI containers
    protected BottomBar bottomBar;
    protected LinearLayout bottomLayout;
	protected AdapterView<ListAdapter> listView;
    protected LinearLayout browsePanel;
	protected FrameLayout contentFrame;
	protected LinearLayout fontMenuLayout;
	protected GridView fontGridView;
	protected GridView fontGrid;
	
	protected String anotherAppPackageName;
	
	/** Default draw type */
	protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

	// Adapters
	protected MiniatureAdapter categoryAdapter;
	
	protected MiniatureAdapter textureAdapter2;
	
	// current menu category id
	protected int currentCategory;
	
	protected int categoryCount;

    protected int bottomMenuId;
    
    // texture id for applying texture to the text
	protected int textureId = -1;
	
	// gradient id for applying gradient to the text
	protected int gradientId = -1;

	protected int borderTextureId = -1;
	protected int borderGradientId = -1;
	
	protected int backgroundBitmapId = -1;
	
	protected int textureAlpha = 100;
	
	protected int fillTextureId = -1;
	
	protected int lastCurveValue = -1;
	
	protected int lineSpacingIndex;
	
	protected int alignmentId = -1;
	
	protected int lastBorderTextureId = -1;
	
	protected int glowColorId = -1;
	
	// custom fonts
	protected Vector<CustomFont> customFonts = new Vector<>();
	protected int borderAlphaValue;
	
	// category icons
	protected ImageView categoryIcon;
	protected ImageView actionIcon;
	
	// undo cookies
	protected UndoHistory<TextCookie> cookieHistory = new UndoHistory<>();
	
	protected void resetTextRotation() {
		textEditorView.resetRotation();
		textEditorView.setRotateAngle(0.0F);
		textEditorView.invalidate();
	}
	
	protected void applyShapeType(int shapeType) {
		categoryAdapter.setSelectedId(shapeType);
		DrawFigureBgHelper.ShapeType type = DrawFigureBgHelper.getShapeType(shapeType);
		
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
				if (!TextureManager.isUserTexture(textEditorView.getTextureId()) && !TextureManager.isCustomTexture(textEditorView.getTextureId()) &&
						!TextureManager.isPhotoTexture(textEditorView.getTextureId())) {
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
			if (GradientPacks.getInstance().getGradient(textEditorView.getGradientId()) == null) {
				gradientId = 0;
				textEditorView.setGradientId(gradientId);
			}
		}
	}

	/**
	 * The cookie is passed through grantCookieUriPermissions for anotherAppPackageName before it
	 * is serialized, so the JSON sent back comes from the returned cookie.
	 */
	protected void returnResultAndFinish() {
		TextCookie cookie = (TextCookie) textEditorView.getCookie();
		cookie = TextEditorActivity.grantCookieUriPermissions(this, cookie, anotherAppPackageName);
		
		Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
		intent.putExtra("PS_EXTRA_COOKIE", cookie.makeJSON().toString());		
		// PS_EXTRA_IS_NEW carries isKeyboardVisible.
		intent.putExtra("PS_EXTRA_IS_NEW", isKeyboardVisible);
		
		setResult(RESULT_OK, intent);
		// dispose stored bitmap
		BitmapCache.getInstance().setTempBitmap(null);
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
		if (isExternalRequest) {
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
				}

                if (!isMaskMode) {
                    // putting operation to the global stack
					if (editedOperationPosition == -1) {
						AppContextProvider.getOperationsManager().addOperation(operation, newBitmap);
					} else {
						AppContextProvider.getOperationsManager().setOperation(editedOperationPosition, operation, newBitmap);
					}
            		
            		TextCookieManager.getInstance().saveCookie(cookie);
                    setPackId(operation.getType());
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
}
