package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Operation;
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
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.StyleTemplateManager;
import com.ixlevia.photostudio.utils.TextCookieManager;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.StyleAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileSelectPanel;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.res.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Text editing screen. It acts as the listener for its own menus, color pickers, help overlays and
 * file selection, and keeps the current text settings in the fields below.
 */
public class TextEditorActivity extends BaseActivity implements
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
        CategoryAdapter.CallbackListener,
        CustomEditText.BackPressListener,
        HelpView.HelpListener,
        ColorPickerPanel.LoupeListener,
        FileSelectPanel.FileSelectListener, ColorPaletteView2.PaletteViewListener {

    /**
     * Default fill for figure backgrounds.
     */
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected int columnWidth;
    protected int[] colorPalette;
    protected boolean activeFont;
    protected boolean isOutlineEnabled;
    protected boolean activeStyle;
    protected boolean iconsEditMode;
    protected boolean fontPanelOpen;
    protected boolean isPosterMode;
    protected boolean isKeyboardVisible;
    protected boolean isTextEdited;
    protected int activeCategory;
    protected int gridSpacing;
    protected GridView fontGridView;
    protected AdapterView<ListAdapter> listView;
    protected EditText textInputField;
    protected View fillPanelView;
    protected HelpView helpOverlay;
    protected View helpStub;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected boolean isMultiColorHelpShown;
    protected boolean hasTextureLayout;
    protected boolean isHelpShown;
    protected boolean refreshTextOnLoad;
    protected TextEditorView textEditorView;
    protected LinearLayout browsePanel;
    protected ImageView categoryIcon;
    protected ImageView actionIcon;
    protected LinearLayout textButtonsPanel;
    protected LinearLayout fillLayout;
    protected LinearLayout optionsLayout;
    protected LinearLayout colorsLayout;
    protected LinearLayout alignToolsLayout;

    // true - for masks and false - for regular mode
    private boolean isMaskMode;

    protected FontAdapter fontAdapter;
    protected MiniatureAdapter textureAdapter2;
    protected BubbleManager cacheManager;
    protected String anotherAppPackageName;
    protected int borderWidth2;
    protected int borderColor;

    /**
     * -1 marks no texture, gradient or background bitmap selected.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int borderAlpha2 = 255;
    protected int borderProgress = 100;
    protected int lastUserStylePosition = -1;
    protected int lastTemplatePosition = -1;
    /**
     * Tablets use four columns and phones three. Grid sizes are columnWidth times this count.
     */
    protected int columnCount2 = AppContextProvider.isTablet() ? 4 : 3;

    protected Vector<CustomFont> customFonts = new Vector<>();
    protected int currentMenuState = 0;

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
        
        textureAdapter2.clearSelection();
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
            AppContextProvider.getPreferences().setLong("TEXT_EDITOR_FONT_ID", 10L);
            isFontLoaded = false;
            font = FontLibrary.getInstance().getFont(10);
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
        isPosterMode = true;

        findViewById(R.id.substrate_fill_blur).setVisibility(View.GONE);

        String fileName = getIntent().getExtras().getString("PS_EXTRA_FILE_PATH");

        // SELECTED_URI is emptied so the file path given in the intent is the only selected
        // source.
        AppContextProvider.getPreferences().setString("SELECTED_URI", "");
        AppContextProvider.getPreferences().setString("SELECTED_PATH", fileName);

        // The cached photo is dropped and marked invalidated before the editor is updated for the
        // new path.
        BitmapCache.getInstance().setPhoto(null);
        BitmapCache.getInstance().setInvalidated(true);

        updateEditorView();

        // Posted so it runs on the UI thread after the editor view has been updated and laid out,
        // when the photo and view sizes are available.
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmpThumb = BitmapCache.getInstance().getPhoto().getBitmap();
                if (bmpThumb != null) {
                    Bitmap bmpThumbTransparent = BitmapUtils.createCopy(bmpThumb);
                    textEditorView.setBitmap(bmpThumbTransparent);
                    cacheManager.setTextComponent(textEditorView.getTextComponent());
                }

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

                cacheManager.setTextComponent(textEditorView.getTextComponent());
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
                            applyOperation(lastOperation);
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
}
