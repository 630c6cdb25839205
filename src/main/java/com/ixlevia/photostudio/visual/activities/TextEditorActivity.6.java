package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.lib.res.R;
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
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleManager2;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontLibrary;
import com.ixlevia.photostudio.utils.TextEditorTemplateManager;
import com.ixlevia.photostudio.utils.history.UndoHistory;
import com.ixlevia.photostudio.visual.adapters.CategoryAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.SelectableAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import java.util.Vector;

/**
 * Hosts the text editor and holds the current font, fill, border, substrate, bubble and glow
 * settings. It applies them to textEditorView and keeps an undo history of cookies.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener, ColorActionListener, AlphaChangeListener, BubbleListener, GlowListener, BorderListener, CategoryAdapter.CategoryListener, CustomEditText.BackPressListener, HelpView.HelpCloseListener, ColorPickerLoupe.LoupeListener, FileChooserDialog.FileSelectListener, ColorPaletteView2.PaletteViewListener {

    protected static final DrawType defaultDrawType = DrawType.COLOR;
    protected boolean fontsLoaded;

    protected Vector<CustomFont> fonts = new Vector<>();
    protected int fontIndex;
    protected int fontIndex2;

    /**
     * For every id field -1 means nothing is selected.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;

    protected boolean hasTextureLayout;

    protected int fontColor;
    protected int borderColor;
    protected int substrateColor;

    protected int bubbleColor;

    private boolean isMaskMode;

    protected ImageView categoryIcon;
    protected ImageView closeButton;
    protected ImageView leftIconView;

    protected MiniatureAdapter categoryAdapter;
    protected FontAdapter fontAdapter;
    protected MiniatureAdapter bubbleAdapter;

    protected int categoryCount;

    /**
     * 255 is fully opaque.
     */
    protected int borderAlpha = 255;
    protected float borderSize;
    protected int substrateAlpha = 255;
    protected int substrateProgress = 50;

    /**
     * -1 means unset. applyGlowSize and applyGlowAlpha then use their fallback values.
     */
    protected int glowSize = -1;
    protected int glowAlpha = -1;
    protected int glowColor;

    protected int alignProgress = 100;
    protected int alignmentId = -1;

    protected int lastTemplatePosition = -1;

    protected DrawType substrateDrawType;
    protected boolean isBubbleSelected;
    protected boolean isKeyboardVisible;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int bubbleBorderId = -1;
    protected int substrateThickness;
    protected int lastBorderTextureId = -1;
    protected int glowColorId = -1;

    protected int bubbleGlowSize = 50;
    protected int bubbleAlpha = 50;
    protected int bubbleOffset = 0;

    protected int fontSizePercent = 100;

    protected boolean fontPanelOpen;

    protected int downloadId = -1;

    protected View borderPanel;
    protected View borderPanelView;
    protected View fillPanelView;
    protected View bottomMenuView;
    protected View bottomBarLayout;
    protected View colorPanel;
    protected View alignmentPanel;
    protected View colorPickerButton;

    protected HelpView helpOverlay;

    protected boolean customFontsVisible;
    protected GridView fontGridView;
    protected int downloadFontId;

    protected AdapterView<ListAdapter> listView;
    protected TextEditorView textEditorView;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected EditText textInputField;
    protected LinearLayout bottomToolsLayout;
    protected LinearLayout mainPanel;
    protected LinearLayout alignLayout;
    protected LinearLayout bubbleGlowPanel;
    protected LinearLayout browsePanel;
    protected GridView colorGrid;
    protected ColorPickerLayout colorPickerLayout;
    protected ColorPickerPanel colorPanelController;
    protected LinearLayout bottomLayout;
    protected Parcelable listViewState;

    // panel to reopen once the keyboard is hidden
    protected int fillColorChanges = 0;

    /**
     * Undo and redo move through whole TextCookie snapshots of the editor view.
     */
    protected UndoHistory<TextCookie> cookieHistory = new UndoHistory<>();

    /**
     * Tablets show 4 miniatures per row, other devices 3.
     */
    protected int columnCount2 = AppContextProvider.isTablet() ? 4 : 3;
    protected int columnCount;
    protected int columnWidth;
    protected float borderSizeStep = 0.15f;
    protected float borderSizeMax = 100f;

    // which property the color picker currently edits
    protected int currentMenuState = 0;

    protected boolean fontsMode;
    protected boolean gridMode;
    protected int bottomMenuId;

    protected boolean activeCategory;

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
        // Alignment and line spacing come back only when updateZoomLimits returns true. Border
        // visibility on API 19/21 does not depend on it.
        if (textEditorView.updateZoomLimits()) {
            fontAdapter.showItem(R.id.text_editor_aligment);
            fontAdapter.showItem(R.id.text_editor_line_spacing);
        }

        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            fontAdapter.showItem(R.id.text_editor_border);
        }
    }

    protected void loadFonts() {
        fonts = FontLibrary.getInstance().getFonts();
        if (colorPanel != null) {
            // The color panel is hidden unless the fonts menu is the selected one.
            if (getSelectedMenuId() != R.id.menu_category_fonts) {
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
        textEditorView.nextFont();

        colorGrid.setVisibility(View.GONE);
        browsePanel.setVisibility(View.GONE);

        updateMiniatureLayout();
    }

    protected void applyShapeType() {
        // categoryCount is read as a ShapeType ordinal here.
        ShapeType shapeType = DrawFigureBgHelper.shapeTypeFromOrdinal(categoryCount);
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
        categoryAdapter.remove(categoryCount);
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

    @Override
    public void onScrollBarChanged(CustomScrollBar scrollBar) {}

    @Override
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
                    textEditorView.scaleBy(viewTop);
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

    @Override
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
                textEditorView.rotateLeft();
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
            textEditorView.rotateRight();
            imm.hideSoftInputFromWindow(textInputField.getWindowToken(), 0);
            textEditorView.rotateRight();

            // fillColorChanges selects the menu to reopen: 2 is text, 3 fonts and 4 the main menu.
            // Any other value reopens nothing.
            if (fillColorChanges == 2) {
                showTextMenu();
            } else if (fillColorChanges == 3) {
                showFontsMenu();
            } else if (fillColorChanges == 4) {
                showMainMenu();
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
                if (fontsLoaded) {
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

}
