/*
 * Lets the user place clipart stickers over the current photo and edit each one's fill colour,
 * border, glow, opacity, flip, alignment and angle. It then either draws them into the full-size
 * bitmap as a new or replaced operation, or returns them as JSON cookies to the app that launched
 * it. A fresh start goes through the storage permission (request code 117) to initFromIntent, and
 * a recreated activity rebuilds from the saved Bundle. Stickers are added through addSticker
 * inside stickerView.post, so they land after layout. editMode, lastColor, borderColor, glowColor
 * and the per-sticker maps scrollBarValues and colorValues are shared by the bottom bar, colour
 * panel, scroll bars and back and apply handling.
 */
package com.ixlevia.photostudio.visual.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.algorithm.SvgDrawTask;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.BillingBase;
import com.ixlevia.photostudio.billing.common.BillingInventory;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PackWrapper;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.listeners.ColorActionListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener;
import com.ixlevia.photostudio.listeners.ColorChangeListener2;
import com.ixlevia.photostudio.listeners.ColorListener;
import com.ixlevia.photostudio.listeners.CustomScrollBarValueListener;
import com.ixlevia.photostudio.listeners.GlowListener;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.DisplayParams;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.MenuContent;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.StickerManager;
import com.ixlevia.photostudio.utils.TimeUtils;
import com.ixlevia.photostudio.utils.TouchListener;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.ColorPaletteAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;
import com.ixlevia.photostudio.visual.components.ColorPickerLoupe;
import com.ixlevia.photostudio.visual.components.ColorPickerPanel;
import com.ixlevia.photostudio.visual.components.ColorPaletteView2;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.SvgImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the one callback target for bottom-bar and menu clicks, list items, scroll bars,
 * the colour panel, the glow controls, the loupe colour picker and the palette editor, so every UI
 * event funnels into the handlers below.
 */
public class EditorStickersActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ColorChangeListener, ColorChangeListener2, CustomScrollBarValueListener,
        ColorActionListener, GlowListener, ColorPickerLoupe.LoupeListener, ColorPaletteView2.PaletteViewListener {
    /**
     * Number of menu cells that make up the colour panel's width in landscape or its height in
     * portrait, and the size of the enlarged miniature area. For example, a 100 px cell on a large
     * screen gives 400 px.
     */
    protected int columnCount = AppContextProvider.isLargeScreen() ? 4 : 3;


    /** Edit modes. */
    private enum EditMode { NONE, COLOR, BORDER, GLOW }
    /**
     * Decides what the colour callbacks, apply, close and back act on. NONE means the main sticker
     * menu is shown and colour events are ignored.
     */
    private EditMode editMode = EditMode.NONE;

    /**
     * Applies a fill colour to the active sticker's element and remembers it as lastColor. It
     * stores the colour as a string under STICKER_COLOR, which onCreate reads back with getInt on
     * the next launch.
     */
    private ColorListener colorListener = new ColorListener() {
        @Override
        public void onColorSelected(int color) {
            stickerView.setActiveElementNewColor(color);
            stickerView.invalidate();

            lastColor = color;
            colorPanel.getColorView().setLastColor(color);
            AppContextProvider.getSettings().putString("STICKER_COLOR", String.valueOf(color));
        }
    };

    /**
     * Glow counterpart of colorListener: keeps glowColor and the persisted STICKER_GLOW_COLOR in
     * step with what the view draws.
     */
    private ColorListener glowColorListener = new ColorListener() {
        @Override
        public void onColorSelected(int color) {
            glowColor = color;
            colorPanel.getColorView().setLastColor(color);
            AppContextProvider.getSettings().putString("STICKER_GLOW_COLOR", String.valueOf(color));

            stickerView.setGlowColor(color);
            stickerView.invalidate();
        }
    };

    /**
     * Reads the current border size from bar 1 of scrollBarContainer, so a scroll bar must already
     * exist when a colour arrives. The colour is recorded in colorValues under lastStickerId, the
     * sticker last chosen or touched, so restoreStickerColor can bring it back when that sticker
     * becomes active again.
     */
    private ColorListener borderColorListener = new ColorListener() {
        @Override
        public void onColorSelected(int color) {
            stickerView.setBorder(color, progressToBorderSize(scrollBarContainer.getBarProgress(1)));
            stickerView.invalidate();

            borderColor = color;
            colorPanel.getColorView().setLastColor(color);
            colorValues.put(lastStickerId, borderColor);
            AppContextProvider.getSettings().putString("STICKER_BORDER_COLOR", String.valueOf(color));
        }
    };
    private View glowColorButton;
    private View glowSizeButton;

    /**
     * Taken from PS_EXTRA_IS_NEW; when true the chooser opens as soon as the bitmap is shown,
     * instead of an existing sticker being restored.
     */
    private boolean isNewSticker;

    /**
     * Package that is granted read access to each sticker image URI when results go back to the
     * calling app.
     */
    private String anotherAppPackage;
    /**
     * The caller's cookies except the last one, which is the one edited here. saveResult copies
     * them unchanged ahead of the edited stickers.
     */
    private JSONArray anotherAppCookies;

    /**
     * Chooses between the EDIT_DECOR and EDIT_STICKER result actions. It is set only for an old
     * caller (CP_VERSION_CODE 0), from whether the last cookie's clipart is a PNG.
     */
    private boolean isDecor;

    /**
     * Launch flag HIDE_MULTIPLY_ADD: when set, updateBottomBar shows neither the add button nor
     * the delete button.
     */
    private boolean hideMultiplyAdd;

    /**
     * Launch flag that removes the align and angle menu items from all three menus and disables
     * transforms on the sticker view.
     */
    private boolean disableTransform;

    private boolean hideFavorite;

    /**
     * Launch flag choosing ClipartSwipeyTabsActivity instead of StickerChooserActivity in
     * openStickerChooser.
     */
    private boolean useOldChooser;

    /** Selected clipart id */
    private int lastStickerId = -1;

    /** Selected clipart color */
    private int lastColor;

    private int borderColor;
    /**
     * Border scroll progress is stored without this offset and shifted by it when a bar is shown.
     * Size is (progress + 50) / 5, so progress -50 gives size 0, 0 gives 10 and 50 gives 20.
     */
    private int borderOffset = 50;
    private int borderStep = 5;
    /**
     * Read on back press: an unconfirmed border with no stored size for the active sticker is
     * turned off.
     */
    private boolean borderConfirmed;
    private int glowColor;

    /**
     * Per sticker id, the border scroll progress without the 50 offset, and the border colour.
     * Both maps are serialised in onSaveInstanceState and read back in onCreate.
     */
    private Map<Integer, Integer> scrollBarValues;
    private Map<Integer, Integer> colorValues;
    private boolean openedFromAnotherApp = false;
    /**
     * Display width and height in pixels, used as the full side of the colour panel and the
     * miniature area.
     */
    private int[] screenSize;
    private RelativeLayout rootLayout;


    private SvgImageView stickerView;

    private ColorPickerPanel colorPanel;
    private ScrollBarContainer scrollBarContainer;

    /**
     * Area whose layout params updateMiniatureLayout switches between the full menu size and a
     * small strip while colours are edited.
     */
    private RelativeLayout miniatureLayout;

    private LinearLayout glowButtonsLayout;

    private AdapterView<ListAdapter> horizontalList;
    private BottomBar bottomBar;

    private FontAdapter defaultMenuAdapter;
    private FontAdapter secondaryMenuAdapter;
    private FontAdapter pngMenuAdapter;

    private DownloadReceiver downloadReceiver2;
    private DialogInterface downloadDialog;
    private boolean downloadPending;
    private ImageView shuffleButton;
    /**
     * Swatches of the current photo sorted by population, most frequent first. The list stays
     * empty until the asynchronous Palette generation finishes, so shuffleColors falls back to the
     * defaults until then.
     */
    private List<Palette.Swatch> paletteSwatches;
    /**
     * Makes only the first shuffle take the palette's vibrant, muted and dark swatches; later
     * shuffles pick random swatches.
     */
    private boolean shuffleUsed;
    private Palette palette;

    /**
     * -1 makes saveResult append a new operation. Otherwise it is the index of the restored
     * sticker operation, and the result is added at that position.
     */
    private int operationPosition = -1;

    @Override
    protected void initInventory() {
        billingInventory = new BillingInventory(this);
    }

    @TargetApi(23)
    protected void requestStoragePermission(int requestCode) {
        // The answer arrives in onRequestPermissionsResult with the same request code, where 117
        // continues to initFromIntent or the permission dialog.
        requestPermissions(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    /**
     * Shared exit from colour, border and glow editing. It rebuilds the main menu and bottom bar
     * for the active sticker and shows the shuffle button again after its delay.
     */
    private void finishEditMode() {
        scheduleShuffleButton();
        returnToMainMenu();
        editMode = EditMode.NONE;
    }

    /**
     * Opens the glow controls and hides the sticker menu list. A negative size or alpha from the
     * view means no glow is set yet, so defaults of 0.5 and 127 are written to the top sticker
     * first. The size tab is then clicked programmatically so it starts selected: a 0.5 size is
     * shown as progress round(0.5 * 100) = 50.
     */
    private void startGlowEdit() {
        editMode = EditMode.GLOW;
        setScrollBarVisible(false);
        glowButtonsLayout.setVisibility(View.VISIBLE);
        float glowSize = stickerView.getGlowSizeFromTop();
        if (glowSize < 0) {
            glowSize = 0.5f;
        }
        int glowAlpha = stickerView.getGlowAlphaFromTop();
        if (glowAlpha < 0) {
            glowAlpha = 127;
        }

        stickerView.setGlowColor(glowColor);
        stickerView.setGlowAlphaToTop(glowAlpha);
        stickerView.setGlowSizeToTop(glowSize);

        glowSizeButton.performClick();

    }


    /**
     * Shows the border colour panel together with the size bar. A stored progress of 0 (size 10)
     * is shown as 0 + 50 = 50; with nothing stored the bar also starts at 50.
     */
    private void startBorderEdit() {
        showBorderPicker();
        int progress = 50;
        if (scrollBarValues.containsKey(stickerView.getActiveStickerId())) {
            progress = scrollBarValues.get(stickerView.getActiveStickerId()) + borderOffset;
        }
        showScrollBar(true, 25, R.id.sticker_boder_size, progress, true, true);
    }

    /**
     * Invoked when cancel button pressed.
     */
    private void resetGlow() {
        stickerView.setGlowSizeToTop(-1);
        stickerView.setGlowAlphaToTop(-1);
        finishEditMode();
    }

    /**
     * Bottom bar of the fill-colour editor: add (opens the palette editor while the panel is
     * visible), the image colour picker, the colour list with selectedColor marked and this
     * activity as its listener, and apply.
     */
    public void showColorMenu(int selectedColor) {
        bottomBar.removeAllViews();
        bottomBar.showAddButton();
        bottomBar.showColorPickerButton();
        bottomBar.addListView(selectedColor, this);
        bottomBar.showApplyButton();
    }

    /**
     * The palette editor reports back through onHide and onItemClick, so the activity registers
     * itself before the editor opens.
     */
    @Override
    public void onEditColor(int hsv, int hsvCircle) {
        colorPanel.setPaletteViewListener((ColorPaletteView2.PaletteViewListener) this);
        colorPanel.showEditColorPalette(hsv, hsvCircle);
    }

    /**
     * After a confirmed glow colour the panel closes and the glow alpha bar returns. Alpha maps
     * back to progress by dividing by 2.55, for example 255 to 100 and 127 to 50. Other modes go
     * back to the main menu.
     */
    @Override
    public void onColorConfirmed() {
        if (editMode == EditMode.GLOW) {
            colorPanel.setVisible(false);
            updateMiniatureLayout(false);
            glowButtonsLayout.setVisibility(View.VISIBLE);
            int glowProgress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
            showScrollBar(true, 25, R.id.menu_glow_color, glowProgress, true);
        } else {
            returnToMainMenu();
            scheduleShuffleButton();
        }
    }


    /**
     * Only the border size is persisted, and only when dragging ends. The raw progress is saved
     * per sticker and as the default for new stickers, and addSticker turns it back into a size.
     */
    @Override
    public void onScrollEnded(CustomScrollBar scrollLine) {
        if (scrollLine.getId() == R.id.sticker_boder_size) {
            scrollBarValues.put(stickerView.getActiveStickerId(), scrollLine.getProgress());
            AppContextProvider.getSettings().putString("STICKER_BORDER_SIZE", String.valueOf(scrollLine.getProgress()));
        }
    }

    /** Shows bottom bar for sticker. */
    public void updateBottomBar(boolean showAlpha) {
        bottomBar.removeAllViews();

        if (!hideMultiplyAdd) {
            bottomBar.showAddButton();
        }

        if (stickerView != null && stickerView.hasActiveSticker()) {
            if (!hideMultiplyAdd) {
                bottomBar.showDeleteButton();
            }
            if (!hideFavorite) {
                bottomBar.addFavoriteButton(StickerManager.getInstance().getClipart(stickerView.getActiveStickerId()).isFavorite());
            }
        }

        // Without an opacity bar, a filler keeps apply at the end; scrollBarContainer is replaced
        // only when a bar is actually added.
        if (!showAlpha) {
            bottomBar.addFillerLayout();
        } else {
            // Opacity shown as a percentage, for example alpha 128 gives (int)(128 / 2.55) = 50;
            // with no view the full 255 gives 100.
            int alpha = alphaToPercent(stickerView != null ? stickerView.getSVGAlpha() : 255);
            scrollBarContainer = bottomBar.addScrollBar(25, R.id.sticker_alpha, alpha);
        }
        bottomBar.showApplyButton();
    }

    /**
     * Integer division, so progress 3 gives 53 / 5 = 10, the same as progress 0.
     */
    private int progressToBorderSize(int progress) {
        return (progress + borderOffset) / borderStep;
    }

    /**
     * Inverse of progressToBorderSize for sizes that are whole steps: width 10 gives 0 and width 0
     * gives -50.
     */
    private int borderSizeToProgress(int width) {
        return width * borderStep - borderOffset;
    }

    /**
     * Glow alpha bar: progress -50 gives 0, 0 gives round(127.5) = 128 and 50 gives 255.
     */
    private int glowProgressToAlpha(int progress) {
        return Math.round(255 * (progress + 50) / 100f);
    }

    /**
     * Truncates, so 50 percent gives 127 rather than 127.5.
     */
    private int percentToAlpha(int percent) {
        return (int) (percent * 2.55f);
    }

    private int alphaToPercent(int alpha) {
        return (int) (alpha / 2.55f);
    }
    
    public void showScrollBar(boolean show, int type, int resId, int bound, boolean withCloseButton) {
        showScrollBar(show, type, resId, bound, withCloseButton, false);
    }
    
    /**
     * Rebuilds the bar with an optional close button, a scroll bar or a filler, and apply. With
     * addDivider, the add and colour-picker buttons lead the bar. scrollBarContainer always points
     * at the newest bar, which the border colour callbacks read through getBarProgress(1).
     */
    public void showScrollBar(boolean show, int type, int resId, int bound, boolean withCloseButton, boolean addDivider) {
        bottomBar.removeAllViews();
        if (addDivider) {
            bottomBar.showAddButton();
            bottomBar.showColorPickerButton();
        }
        if (show) {
            if (withCloseButton) {
                bottomBar.showCloseButton();
            }
            scrollBarContainer = bottomBar.addScrollBar(type, resId, bound);
        } else {
            bottomBar.addFillerLayout();
        }
        bottomBar.showApplyButton();
    }

    /**
     * Moves the border bar to the size stored for a sticker: a stored 0 is shown as 50. Without a
     * stored value the bar goes to 0, which is size 10. It does nothing when no bar exists, for
     * example after the last sticker was deleted.
     */
    public void restoreScrollBarValue(int packId) {
        if (scrollBarContainer == null) {
            return;
        }

        if (!scrollBarValues.isEmpty() && scrollBarValues.containsKey(packId)) {
            scrollBarContainer.setValueByIndex(scrollBarValues.get(packId) + borderOffset);
            scrollBarContainer.setBarValue(1, scrollBarValues.get(packId) + borderOffset);
        } else  {
            scrollBarContainer.setValueByIndex(0);
            scrollBarContainer.setBarValue(1, 0);
        }
    }

    @Override
    public void onValueChanged(CustomScrollBar scrollBar) {}

    /**
     * Live preview while a bar moves; each bar id maps progress differently. Opacity adds 50
     * before converting, so progress 0 gives 50 percent and alpha 127. Border progress 0 gives
     * size 10, glow alpha progress 0 gives 128 and glow size progress 0 gives 0.5.
     */
    @Override
    public void onProgressChanged(CustomScrollBar scrollBar) {
        if (scrollBar.getId() == R.id.sticker_alpha) {
            int progress = scrollBar.getProgress() + borderOffset;
            stickerView.setSVGAlpha(percentToAlpha(progress));
        } else if (scrollBar.getId() == R.id.sticker_boder_size) {
            int progress = progressToBorderSize(scrollBar.getProgress());
            stickerView.setBorder(borderColor, progress);
        } else if (scrollBar.getId() == R.id.menu_glow_color) {
            int progress = glowProgressToAlpha(scrollBar.getProgress());
            stickerView.setGlowAlphaToTop(progress);
        } else if (scrollBar.getId() == R.id.menu_glow_size) {
            float progress = (scrollBar.getProgress() + 50) / 100f;
            stickerView.setGlowSizeToTop(progress);
        }
    }

    /**
     * Handles the chooser result and the launch intent: an id extra names the sticker to add. The
     * menu adapter is chosen for PNG, secondary or default menus.
     */
    private void restoreFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("id")) {
            final int stickerId = extras.getInt("id");
            lastStickerId = stickerId;
            final Clipart clipart = StickerManager.getInstance().getClipart(stickerId);
            if (clipart != null) {
                horizontalList.setAdapter(clipart.isPng() ? pngMenuAdapter
                        : !StickerManager.hasDefaultMenu(stickerId) ? secondaryMenuAdapter : defaultMenuAdapter);
            }

            AppContextProvider.getSettings().putLong("LAST_STICKER_ID", lastStickerId);
            // Added on the view's queue so the view is laid out before the sticker is placed.
            // Display cookies already held for this id are copied into a new SvgCookies with diff
            // 2f before being passed on.
            stickerView.post(new Runnable() {
                @Override
                public void run() {
                    SvgCookies currentSvgCookies = DisplayParams.getInstance().getCookies(stickerId);
                    SvgCookies cookies = null;
                    if (currentSvgCookies != null) {
                        cookies = new SvgCookies(stickerId);
                        cookies.copyFrom(currentSvgCookies);
                        cookies.setDiff(2f);
                    }

                    addSticker(stickerId, cookies, false);
                    refreshFavoriteButton();
                    if (clipart != null) {
                        if (clipart.isPng()) {
                            hideShuffleButton();
                        } else {
                            scheduleShuffleButton();
                        }
                    }
                }
            });
        }
    }

    /**
     * Live colour from the panel, sent to whatever editMode targets; in NONE nothing is redrawn.
     * In border mode the current size is taken from bar 1 so only the colour changes.
     */
    @Override
    public void onColorSelected(int newColor) {
        switch (editMode) {
            case COLOR:
                stickerView.setActiveElementNewColor(newColor);
                break;

            case BORDER:
                int borderSize = progressToBorderSize(scrollBarContainer.getBarProgress(1));
                stickerView.setBorder(newColor, borderSize);
                break;

            case GLOW:
                stickerView.setGlowColor(newColor);
                break;

            default:
                return;
        }

        stickerView.invalidate();
    }

    /**
     * Same routing for colours picked from the image with the loupe. Apply then stores the picked
     * colour through colorPanel.addColorAt.
     */
    @Override
    public void onColorPicked(int newColor) {
        switch (editMode) {
            case COLOR:
                stickerView.setActiveElementNewColor(newColor);
                break;

            case BORDER:
                int borderSize = progressToBorderSize(scrollBarContainer.getBarProgress(1));
                stickerView.setBorder(newColor, borderSize);
                break;

            case GLOW:
                stickerView.setGlowColor(newColor);
                break;

            default:
                return;
        }

        stickerView.invalidate();
    }


    /**
     * Unwinds the screen one layer per press, innermost first: the image colour picker, the
     * palette editor, the colour panel, the glow buttons, then the once-a-day pack suggestion and
     * the unsaved-changes dialog. Only after all of these does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (stickerView.isColorPickerEnabled()) {
            updateStickerMenu(false);
            return;
        }

        if (colorPanel.isPaletteVisible()) {
            colorPanel.hidePalette();
            int progress;
            int resId;
            if (editMode == EditMode.GLOW) {
                // Glow alpha back to bar progress, for example alpha 127 gives round(49.8) = 50.
                progress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
                resId = R.id.menu_glow_color;
            } else if (editMode == EditMode.BORDER) {
                progress = 50;
                if (scrollBarValues.containsKey(stickerView.getActiveStickerId())) {
                    progress = scrollBarValues.get(stickerView.getActiveStickerId()) + borderOffset;
                }
                resId = R.id.sticker_boder_size;
            } else {
                showColorMenu(lastColor);
                return;
            }
            showScrollBar(true, 25, resId, progress, true, true);
            return;
        }

        if (colorPanel.isVisible()) {
            colorPanel.getColorView().toggleLastSelection();

            if (editMode == EditMode.GLOW) {
                colorPanel.setVisible(false);
                updateMiniatureLayout(false);
                glowButtonsLayout.setVisibility(View.VISIBLE);
                int glowProgress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
                showScrollBar(true, 25, R.id.menu_glow_color, glowProgress, true);
            } else {
                scheduleShuffleButton();
                if (editMode == EditMode.BORDER) {
                    editMode = EditMode.NONE;
                    // A border that was never confirmed and has no stored size for this sticker is
                    // turned off on back press.
                    if (!borderConfirmed && !scrollBarValues.containsKey(stickerView.getActiveStickerId())) {
                        resetBorder();
                    }
                    borderConfirmed = false;
                }
                stickerView.invalidate();

                returnToMainMenu();
            }
            return;
        }

        if (glowButtonsLayout.getVisibility() == View.VISIBLE) {
            finishEditMode();
            return;
        }

        if (showStickersAdviceAlert()) {
            return;
        }

        if (stickerView.hasChanges()) {
            showSaveDialog();
            return;
        }

        // Leaving from a caller app also drops the shared bitmap files that were loaded for it.
        super.onBackPressed();
        if (openedFromAnotherApp) {
            BitmapCache.getInstance().setFiles(null);
        }

        setResult(RESULT_CANCELED);

    }

    /**
     * Returns true only when it consumed the back press. That happens when the setting is on, a
     * day has passed since the last suggestion and the store has a sticker pack to suggest (-1
     * means none); the timestamp is written before the purchase flow starts, so the next
     * suggestion waits another day.
     */
    private boolean showStickersAdviceAlert() {
        SettingsStore settings = AppContextProvider.getSettings();
        if (!settings.getBoolean("SHOW_STICKERS_ADVICE_ALERT")
                || !TimeUtils.isOneDayPassed(settings.getLong("SHOW_STICKERS_ADVICE_ALERT_TIME"))) {
            return false;
        }

        int packId = AppContextProvider.getPackagesStore().findPackToSuggest(BasePackagesStore.ContentType.STICKERS);
        if (packId != -1) {
            settings.putLong("SHOW_STICKERS_ADVICE_ALERT_TIME", System.currentTimeMillis());
            BillingBase.with((Activity) this).purchase(new PackWrapper(AppContextProvider.getPackagesStore().getPack(packId)),
                    new BillingBase.PurchaseListener() {}, R.string.additional_content, true, false);
            return true;
        }

        return false;
    }

    /**
     * Saving stops at the first sticker from a nonzero pack that the store marks as pro. The save
     * then waits for PackPurchaseDialogs and runs only from its onSuccess callback, so no more
     * than one pack is checked per attempt.
     */
    protected void saveAfterPurchaseCheck() {
        Vector<SvgCookies> svgCookies = (Vector<SvgCookies>) stickerView.getCookies();
        for (int i = 0; i < svgCookies.size(); i++) {
            SvgCookies cookies = svgCookies.elementAt(i);
            int stickerId = cookies.getId();
            Clipart sticker = StickerManager.getInstance().getClipart(stickerId);
            int packId = sticker.getPackId();

            if (packId != 0 && AppContextProvider.getPackagesStore().isPro(packId)) {
                PackPurchaseDialogs.Callback callback =  new PackPurchaseDialogs.Callback() {
                    @Override
                    public void onSuccess() {
                        saveResult();
                    }
                };
                PackPurchaseDialogs.checkProAccess(this, sticker.getPackId(), "stickers", callback);
                return;
            }
        }

        saveResult();
    }

    /**
     * Produces one of two results. For a caller app it returns a JSON array of cookies with
     * readable image URIs. Otherwise it draws every sticker into the full-size bitmap and records
     * a sticker operation.
     */
    private void saveResult() {
        JSONArray cookiesJSON = new JSONArray();

        // The caller's untouched cookies go first; entries that are not JSON objects are dropped.
        if (openedFromAnotherApp) {
            if (anotherAppCookies != null) {
                for (int i = 0; i < anotherAppCookies.length(); i++) {
                    JSONObject json = anotherAppCookies.optJSONObject(i);
                    if (json != null) {
                        cookiesJSON.put(json);
                    }
                }
            }
        }

        Vector<SvgCookies> svgCookies = (Vector<SvgCookies>) stickerView.getCookies();
        for (int i = 0; i < svgCookies.size(); i++) {
            SvgCookies cookies = svgCookies.elementAt(i);
            int stickerId = cookies.getId();
            Clipart sticker = StickerManager.getInstance().getClipart(stickerId);
            // Colouring flags are set only for vector stickers, from whether their pack is
            // purchased and whether it is free.
            if (!sticker.isPng()) {
                cookies.isColored = StickerManager.isPackPurchased(stickerId);
                cookies.isReplaceColor = StickerManager.isPackFree(stickerId);
            }
            if (openedFromAnotherApp) {
                try {
                    Uri imageUri;

                    // Built-in stickers are addressed by an android.resource URI with their
                    // resource id, and others through the file provider. The caller package gets
                    // read permission on that URI. A sticker whose URI step throws is left out of
                    // the returned JSON.
                    if (StickerManager.isBuiltIn(sticker.getId())) {
                        imageUri = Uri.parse("android.resource://" + getPackageName()
                                + "/" + sticker.getResourceId());
                    } else {
                        String path = sticker.getFullPath();
                        imageUri = PSFileProvider.getUriForFile(this, AppContextProvider.getFileProviderAuthority(), new File(path));
                    }

                    getApplicationContext().grantUriPermission(anotherAppPackage, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cookies.setUri(imageUri);
                    cookiesJSON.put(cookies.makeJSON());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



        if (openedFromAnotherApp) {
            // The caller receives the cookie array as a string in PS_EXTRA_COOKIE under the action
            // it launched with, and the shared files are released.
            Intent returnIntent = new Intent(isDecor ? "com.ixlevia.photostudio.action.EDIT_DECOR" : "com.ixlevia.photostudio.action.EDIT_STICKER");
            returnIntent.putExtra("PS_EXTRA_COOKIE", cookiesJSON.toString());

            setResult(Activity.RESULT_OK, returnIntent);
            BitmapCache.getInstance().setFiles(null);
        } else {
            // Operation type 25 with the cookies is what restoreOperationAt and initFromIntent
            // later accept as a sticker operation.
            Operation op = new Operation(25, new StickerOperationCookie(svgCookies, false));

            BitmapFiles files = BitmapCache.getInstance().getFiles(true);
            Bitmap result = files.getBitmap();

            if (result != null) {
                // The stickers are drawn in place, so an immutable bitmap is first copied to a
                // mutable ARGB_8888 one.
                if (!result.isMutable()) {
                    result = result.copy(Bitmap.Config.ARGB_8888, true);
                }

                for (int i = 0; i < svgCookies.size(); i++) {
                    SvgCookies cookies = svgCookies.elementAt(i);
                    SvgDrawTask.drawCookies(this, result, cookies);
                }

                // Override the result
                files.setBitmap(result, null);

                // An operation restored from a position is added back at that index; a fresh edit
                // is appended.
                if (operationPosition == -1) {
                    AppContextProvider.getOperationsManager().addOperation(op, result);
                } else {
                    AppContextProvider.getOperationsManager().addOperationAt(operationPosition, op, result);
                }
            } else {
                // With no base bitmap nothing can be drawn: the cache is released and the activity
                // ends with RESULT_CANCELED.
                BitmapCache.getInstance().release();
                new Exception("EditorStickersActivity: doSave photo.bitmap is null").printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            setResult(Activity.RESULT_OK);
        }
        finish();

    }

    /**
     * Yes saves through the pro-pack check, and No discards all changes with RESULT_CANCELED.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_save_changes)
            .setTitle(R.string.warning)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAfterPurchaseCheck();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

        builder.create().show();
    }
    
    /**
     * PNG stickers get their own menu and no shuffle button. Vector stickers get the default or
     * secondary menu, and the shuffle button returns after its delay.
     */
    private void updateAdapter() {
        if (stickerView.isActiveStickerPng()) {
            horizontalList.setAdapter(pngMenuAdapter);
            hideShuffleButton();
            return;
        }
        horizontalList.setAdapter(!StickerManager.hasDefaultMenu(stickerView.getActiveStickerId())
                ? secondaryMenuAdapter : defaultMenuAdapter);
        scheduleShuffleButton();
    }
    
    /**
     * Leaves the image colour picker and restores the panel and bar of the mode it was opened
     * from. The fill mode goes back to the colour list; border and glow go back to their bars with
     * the same progress rules as startBorderEdit and onColorConfirmed; NONE only ends the picker.
     */
    private void updateStickerMenu(boolean hideShuffleButton) {
        stickerView.finishColorPicker(hideShuffleButton);

        if (editMode == EditMode.COLOR) {
            miniatureLayout.setVisibility(View.VISIBLE);
            colorPanel.setVisible(true);
            showColorMenu(lastColor);
            return;
        }

        int progress;
        int resId;
        if (editMode == EditMode.BORDER) {
            miniatureLayout.setVisibility(View.VISIBLE);
            colorPanel.setVisible(true);

            progress = 50;
            if (scrollBarValues.containsKey(stickerView.getActiveStickerId())) {
                progress = scrollBarValues.get(stickerView.getActiveStickerId()) + borderOffset;
            }
            resId = R.id.sticker_boder_size;
        } else if (editMode == EditMode.GLOW) {
            colorPanel.setVisible(true);
            miniatureLayout.setVisibility(View.VISIBLE);

            progress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
            resId = R.id.menu_glow_color;
        } else {
            return;
        }
        showScrollBar(true, 25, resId, progress, true, true);
    }
    
    /**
     * Shown only while at least one sticker exists and the active one is not a PNG. The touch
     * listener is set only when the button goes from hidden to visible.
     */
    private void showShuffleButton() {
        if (stickerView.getStickersCount() < 1) {
            return;
        }

        if (stickerView.isActiveStickerPng()) {
            return;
        }

        if (shuffleButton.getVisibility() != View.VISIBLE) {
            shuffleButton.setOnTouchListener(new TouchListener());
            shuffleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The 100 ms delay places the check behind sticker additions already posted to the same view,
     * so the sticker count and type it reads include them.
     */
    private void scheduleShuffleButton() {
        shuffleButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                showShuffleButton();
            }
        }, 100);
    }
    
    private void hideShuffleButton() {
        shuffleButton.setVisibility(View.GONE);
    }
    
    /**
     * New colour set for the active sticker. The first shuffle uses the photo palette's vibrant or
     * muted colour for the fill and a dark one for the border. Later shuffles pick random
     * swatches, with a border different from the fill. With no swatches the stored defaults are
     * used. The border size always resets to the default.
     */
    private void shuffleColors() {
        // get default values
        Map<String, Integer> defValues = AppContextProvider.getStickerDefaults().getValues();
        int borderColorValue = defValues.get("BORDER_SIZE");
        int borderColor;
        int bgColor;
        if (paletteSwatches != null && !paletteSwatches.isEmpty()) {
            borderColor = 0;
            // the first shuffle takes the colors of the image palette
            if (!shuffleUsed && palette != null) {
                shuffleUsed = true;
                bgColor = palette.getVibrantColor(0);
                if (bgColor == 0) {
                    bgColor = palette.getMutedColor(0);
                }
                borderColor = palette.getDarkVibrantColor(0);
                if (borderColor == 0) {
                    borderColor = palette.getDarkMutedColor(0);
                }
            } else {
                bgColor = 0;
            }

            Random random = new Random();
            if (bgColor == 0) {
                int rndIndex = random.nextInt(paletteSwatches.size());
                bgColor = paletteSwatches.get(rndIndex).getRgb();
            }
            // A nonzero dark swatch from the first shuffle is kept; only a missing border colour
            // is drawn at random, and only when at least two swatches exist.
            if (borderColor == 0 && paletteSwatches.size() > 1) {
                int rndIndex;
                do {
                    rndIndex = random.nextInt(paletteSwatches.size());
                } while (paletteSwatches.get(rndIndex).getRgb() == bgColor);
                borderColor = paletteSwatches.get(rndIndex).getRgb();
            }
        } else {
            borderColor = defValues.get("BORDER_COLOR");
            bgColor = defValues.get("STICKER_BACKGROND_COLOR");
        }

        // The default glow size is stored as a progress, for example 50 gives 0.5.
        float glowSize = defValues.get("STICKER_GLOW_SIZE_PROGRESS") / 100f;

        if (defValues.containsKey("STICKER_GLOW_COLOR")) {
            Integer glowColor = defValues.get("STICKER_GLOW_COLOR");
            Integer glowAlpha = defValues.get("STICKER_GLOW_ALPHA");
            if (glowColor != null) {
                glowColorListener.onColorSelected(glowColor);
                stickerView.setGlowAlphaToTop(glowAlpha);
            }
        }

        // apply the values
        borderColorListener.onColorSelected(borderColor);
        colorListener.onColorSelected(bgColor);

        stickerView.setGlowSizeToTop(glowSize);
        stickerView.setBorder(this.borderColor, borderColorValue);

        // save new progress values for border size in the settings
        scrollBarValues.put(stickerView.getActiveStickerId(), borderSizeToProgress(borderColorValue));
        AppContextProvider.getSettings().putLong("STICKER_BORDER_SIZE", borderSizeToProgress(borderColorValue));
    }

    /**
     * Runs on every resume, so the sticker view comes back with no sticker selected.
     */
    private void deselectSticker() {
        if (stickerView != null && stickerView.hasActiveSticker()) {
            stickerView.deselectActiveSticker();
            stickerView.invalidate();
        }
    }

    /**
     * A stored fill colour missing from the palette is replaced by a fixed default, so the colour
     * list always has a selected entry.
     */
    private void ensureDefaultStickerColor() {
        if (!ColorPaletteView.containsColor(AppContextProvider.getSettings().getInt("STICKER_COLOR"))) {
            AppContextProvider.getSettings().putString("STICKER_COLOR", "-135969");
        }
    }

    /**
     * Landscape gives a full-height column aligned right, columnCount cells wide; portrait gives a
     * full-width band above the bottom bar separator, columnCount cells high. For example, 100 px
     * cells and 3 columns give a 300 px side.
     */
    private RelativeLayout.LayoutParams createMenuLayoutParams() {
        int width;
        int height;

        if (AppContextProvider.isLandscape()) {
            width = AppContextProvider.getMenuCellSize() * columnCount;
            height = screenSize[1];
        } else {
            width = screenSize[0];
            height = AppContextProvider.getMenuCellSize() * columnCount;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        if (AppContextProvider.isLandscape()) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }

        return lp;
    }

    /**
     * Same placement as the colour panel. big uses the full menu size, and small uses the
     * dimension resource for the current orientation.
     */
    private void updateMiniatureLayout(boolean big) {
        int width;
        int height;
        if (AppContextProvider.isLandscape()) {
            width = big ? AppContextProvider.getMenuCellSize() * columnCount
                    : getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape);
            height = screenSize[1];
        } else {
            width = screenSize[0];
            height = big ? AppContextProvider.getMenuCellSize() * columnCount
                    : getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        if (AppContextProvider.isLandscape()) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        miniatureLayout.setLayoutParams(lp);
    }

    private void setScrollBarVisible(boolean visible) {
        horizontalList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to border colour editing. The active sticker's own border colour is preselected
     * when it is nonzero; otherwise the last border colour stays.
     */
    public void showBorderPicker() {
        updateMiniatureLayout(true);
        ColorPaletteView colorPickerView = colorPanel.getColorView();

        colorPickerView.setBorderPicker(false);
        colorPickerView.setColorListener(borderColorListener);

        int borderColor = stickerView.getBorderColorFromTop();
        if (borderColor != 0) {
            this.borderColor = borderColor;
        }
        colorPickerView.setSelectedColor(this.borderColor);

        colorPanel.setVisible(true);
        colorPanel.refreshColors();
        setScrollBarVisible(false);
        editMode = EditMode.BORDER;
    }

    /** Resets the border when it is turned off. */
    private void resetBorder() {
        AppContextProvider.getSettings().putLong("STICKER_BORDER_SIZE", -50L);

        stickerView.setBorder(borderColor, 0);
        scrollBarValues.remove(stickerView.getActiveStickerId());
        stickerView.invalidate();

        returnToMainMenu();
        editMode = EditMode.NONE;
        borderConfirmed = false;
    }

    /**
     * Main menu state: small miniature area, menu for the active sticker, panel and glow buttons
     * hidden, and an opacity bar only while a sticker is active.
     */
    public void returnToMainMenu() {
        updateMiniatureLayout(false);
        updateAdapter();
        setScrollBarVisible(true);
        colorPanel.setVisible(false);
        glowButtonsLayout.setVisibility(View.INVISIBLE);
        updateBottomBar(stickerView.hasActiveSticker());
    }

    /** Refresh the favorite button in the bottom bar. */
    public void refreshFavoriteButton() {
        if (bottomBar == null || bottomBar.getChildAt(4) == null
                || bottomBar.getChildAt(4).getId() != R.id.bottom_bar_favorite_button) {
            updateBottomBar(stickerView.hasActiveSticker());
            return;
        }
        bottomBar.removeViewAt(4);
        bottomBar.removeViewAt(4);

        if (!hideFavorite) {
            if (StickerManager.getInstance().getClipart(stickerView.getActiveStickerId()).isFavorite()) {
                bottomBar.addFavoriteButtonAt(true, 4);
            } else if (stickerView.hasActiveSticker()) {
                bottomBar.addFavoriteButtonAt(false, 4);
            }
        }
    }

    /** Bottom bar shown while a color is picked from the image. */
    private void showColorPickerBottomBar() {
        bottomBar.removeAllViews();
        bottomBar.showCloseButton();
        bottomBar.addFillerLayout();
        bottomBar.showApplyButton();
    }

    /**
     * The activity receives loupe colours and state changes. Panel and miniature area are hidden
     * so the image is visible, and the bottom bar keeps only close and apply. Apply stores the
     * picked colour and close returns to the previous editor.
     */
    private void startColorPicker() {
        stickerView.setColorPickerListener(this);
        stickerView.enableColorPicker();
        miniatureLayout.setVisibility(View.GONE);
        colorPanel.setVisible(false);
        if (editMode == EditMode.GLOW) {
            glowButtonsLayout.setVisibility(View.GONE);
        }
        showColorPickerBottomBar();
    }

    /**
     * Opens the chooser on the category of the last sticker. Favourites fall back to -1 and clear
     * the favourites flag when the favourites list is empty. A pack that is not installed also
     * falls back to -1, and pack 0 is passed as -1.
     */
    private void openStickerStore() {
        int packId;

        // -100, -99 and -101 are special categories of the chooser
        if (AppContextProvider.getSettings().getBoolean("IS_LAST_CATEGORY_FAVORITE")) {
            packId = -100;
            if (ArtPackManager.getInstance().isEmpty()) {
                AppContextProvider.getSettings().putString("IS_LAST_CATEGORY_FAVORITE", "0");
                packId = -1;
            }
        } else if (StickerManager.isBuiltIn(lastStickerId)) {
            packId = -99;
        } else if (StickerManager.isCustomDecorId(lastStickerId)) {
            packId = -101;
        } else {
            packId = StickerManager.getInstance().getPackIdForClipart(lastStickerId);
            if (!AppContextProvider.getPackagesStore().isInstalled(packId)) {
                packId = -1;
            }
        }

        openStickerChooser(packId == 0 ? -1 : packId);
    }

    /**
     * Request code 41 brings the chosen sticker id back to onActivityResult. The create and
     * download button flags this activity was launched with are passed on.
     */
    private void openStickerChooser(int packId) {
        Intent intent;
        if (useOldChooser) {
            intent = new Intent(this, ClipartSwipeyTabsActivity.class);
        } else {
            intent = new Intent(this, StickerChooserActivity.class);
        }

        intent.putExtra("command", 41);
        intent.putExtra("packId", packId);
        intent.putExtra("SHOW_TAGS", true);
        intent.putExtra("SHOW_MY_STICKERS", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtra("HIDE_CREATE_BUTTON", extras.getBoolean("HIDE_CREATE_BUTTON"));
            intent.putExtra("HIDE_DOWNLOAD_BUTTON", extras.getBoolean("HIDE_DOWNLOAD_BUTTON"));
        }
        startActivityForResult(intent, 41);
    }

    /**
     * 117 is the return from the app settings screen opened by the permission dialog: the
     * permission is checked again. 41 with data adds the chosen sticker and sets the border bar to
     * its stored size. For code 0 the bottom bar is rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 117) {
            if (!AppContextProvider.hasStoragePermission((Context) this)) {
                showPermissionDialog();
            } else {
                initFromIntent();
            }
            return;
        }

        if (resultCode == RESULT_OK && requestCode == 41) {
            if (data != null) {
                setScrollBarVisible(true);
                restoreFromIntent(data);
                restoreScrollBarValue(lastStickerId);
            }
        } else if (requestCode == 0) {
            updateBottomBar(stickerView.hasActiveSticker());
        }
    }

    /**
     * The display copy of the cached bitmap is refreshed on each resume if the cache holds one.
     */
    @Override
    public void onResume() {
        super.onResume();
        BitmapFiles files = BitmapCache.getInstance().getFiles(false);
        if (files.hasBitmap()) {
            stickerView.setBitmap(BitmapUtils.scaleForDisplay(files.getBitmap()));
        }
        deselectSticker();
    }

    /**
     * Order matters here. screenSize must be measured before createMenuLayoutParams builds the
     * panel, and the colours are loaded before any sticker is added. Stickers added through post
     * run after onCreate returns, by which time scrollBarValues and colorValues exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliparts_activity);

        AppContextProvider.attachActivity(this);

        downloadReceiver2 = new DownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver2,
                new IntentFilter("com.ixlevia.photostudio.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE"));

        // Static instance used by other code while this screen lives; onDestroy clears it.
        GridPainter.instance = (GridPainter) findViewById(R.id.gridpainter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hideMultiplyAdd = extras.getBoolean("HIDE_MULTIPLY_ADD");
            disableTransform = extras.getBoolean("DISABLE_TRANSFORM");
            hideFavorite = extras.getBoolean("HIDE_FAVORITE");
            useOldChooser = extras.getBoolean("USE_OLD_CHOOSER");
        }

        showOperationTitle(R.string.stickers);
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        miniatureLayout = (RelativeLayout) findViewById(R.id.page_relative);

        horizontalList = (AdapterView<ListAdapter>) findViewById(R.id.horizontal_list_view);
        horizontalList.setOnItemClickListener(this);

        // Three menus: variant 0 for the default menu, 4 for stickers without it and 3 for PNG
        // stickers. updateAdapter and restoreFromIntent choose among them.
        MenuContent cliparts = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 0);
        MenuContent cliparts2 = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 4);
        MenuContent pngCliparts = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 3);

        if (disableTransform) {
            cliparts.removeItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle, R.id.menu_straight_angle);
            cliparts2.removeItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle, R.id.menu_straight_angle);
            pngCliparts.removeItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle, R.id.menu_straight_angle);
        }
        defaultMenuAdapter = new FontAdapter(this, cliparts);
        secondaryMenuAdapter = new FontAdapter(this, cliparts2);
        pngMenuAdapter = new FontAdapter(this, pngCliparts);

        horizontalList.setAdapter(defaultMenuAdapter);
        shuffleButton = (ImageView) findViewById(R.id.mb_shuffle);

        glowColorButton = findViewById(R.id.menu_glow_color);
        glowSizeButton = findViewById(R.id.menu_glow_size);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenSize = new int[] { metrics.widthPixels, metrics.heightPixels };

        colorPanel = new ColorPickerPanel(this, createMenuLayoutParams());
        colorPanel.setColorViewEventListener((ColorChangeListener) this);

        ensureDefaultStickerColor();

        lastColor = AppContextProvider.getSettings().getInt("STICKER_COLOR");
        borderColor = AppContextProvider.getSettings().getInt("STICKER_BORDER_COLOR");
        glowColor = AppContextProvider.getSettings().getInt("STICKER_GLOW_COLOR");

        colorPanel.getColorView().setLastColor(lastColor);
        // A stored colour of 0 means none was saved yet, so a fixed default is used and persisted;
        // the glow colour below follows the same rule.
        if (borderColor == 0) {
            borderColor = -44204;
            AppContextProvider.getSettings().putLong("STICKER_BORDER_COLOR", borderColor);
        }

        if (glowColor == 0) {
            glowColor = -44204;
            AppContextProvider.getSettings().putLong("STICKER_GLOW_COLOR", glowColor);
        }

        stickerView = (SvgImageView) findViewById(R.id.dataImageView);
        if (disableTransform) {
            stickerView.disableTransform();
        }

        // request permission
        if (savedInstanceState == null) {
            if (!AppContextProvider.hasStoragePermission((Context) this)) {
                requestStoragePermission(117);
            } else {
                initFromIntent();
            }
        } else {
            openedFromAnotherApp = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP");
            anotherAppPackage = savedInstanceState.getString("ANOTHER_APP_PACKAGE_NAME");

            try {
                // A missing or malformed cookie string becomes an empty array, so saveResult has
                // nothing extra to prepend.
                String jsonString = savedInstanceState.getString("ANOTHER_APP_COOKIES");
                anotherAppCookies = new JSONArray(jsonString);
            } catch (Exception e) {
                anotherAppCookies = new JSONArray();
            }
            stickerView.post(new Runnable() { 
                @Override
                public void run() {
                    stickerView.setBitmap(BitmapUtils.scaleForDisplay(BitmapCache.getInstance().getCurrent().getBitmap()));
                }
            });
        }

        initPalette();
        if (savedInstanceState != null) {
            operationPosition = savedInstanceState.getInt("OPERATION_POSITION");
            lastStickerId = savedInstanceState.getInt("LAST_ADDED_CLIPART");
            // The key spellings must match onSaveInstanceState exactly, including
            // SCROLlBAR_VALUES.
            scrollBarValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("SCROLlBAR_VALUES");
            colorValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("COLOR_VALUES");

            Vector<SvgCookies> cliparts3 = new Vector<SvgCookies>((Collection<SvgCookies>) savedInstanceState.getSerializable("CLIPARTS_COOKIES"));
            // Each saved sticker is re-added after layout. Its border size comes from the stored
            // progress; a missing entry counts as 0, which is size 10.
            for (final SvgCookies cookies : cliparts3) {
                stickerView.post(new Runnable() {
                    @Override
                    public void run() {
                        addSticker(cookies.getId(), cookies, cookies.isDecor);
                        Integer size = scrollBarValues.get(cookies.getId());
                        if (size == null) {
                            size = 0;
                        }

                        stickerView.setBorder(cookies.getBorderColor(), progressToBorderSize(size));
                    }
                });
            }

            // Runs before the posted additions, so the opacity bar is requested from the number of
            // saved cookies rather than from the view.
            if (cliparts3.size() > 0) {
                scheduleShuffleButton();
                updateBottomBar(true);
            } else {
                updateBottomBar(false);
            }
        } else {
            scrollBarValues = new HashMap<>();
            colorValues = new HashMap<>();

            // A launch intent with an id extra adds that sticker; without it only the empty bottom
            // bar is shown.
            restoreFromIntent(getIntent());
            updateBottomBar(false);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        // keeps the active sticker out from under the color panel
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                if (AppContextProvider.isLandscape()) {
                    if (!colorPanel.isVisible() || stickerView.getStickersCount() <= 0) {
                        stickerView.resetBaseOffsetX();
                    } else {
                        colorPanel.getColorView().getGlobalVisibleRect(r);
                        if (stickerView.getActiveStickerRight() > r.left) {
                            stickerView.setBaseOffsetX(r.left);
                        } else {
                            return;
                        }
                    }
                } else {
                    rootLayout.getWindowVisibleDisplayFrame(r);
                    if (!colorPanel.isVisible() || stickerView.getStickersCount() <= 0) {
                        stickerView.resetBaseOffsetY();
                    } else {
                        Rect rootRect = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(rootRect);
                        int statusBarHeight = rootRect.top;

                        colorPanel.getColorView().getGlobalVisibleRect(r);
                        if (stickerView.getActiveStickerBottom() > r.top - statusBarHeight) {
                            stickerView.setBaseOffsetY(r.top - statusBarHeight);
                        } else {
                            return;
                        }
                    }
                }
                stickerView.invalidate();
            }
        });

        glowButtonsLayout = (LinearLayout) findViewById(R.id.text_glow_menu_buttons_layout);
    }

    private void addSticker(int stickerId, SvgCookies cookies, boolean isLast) {
        addSticker(stickerId, cookies, isLast, true);
    }

    /**
     * Adds a sticker and applies colours. When isLast is false, stickers from purchased packs keep
     * their colours except built-in ones, which get a fixed fill; other stickers get the cookie's
     * fill or lastColor. Stickers not from purchased packs take the border from the stored
     * default, or from the cookie with its glow, and record both in the maps. Failures are only
     * logged, and the bottom bar is rebuilt unless updateBar is false.
     */
    private void addSticker(int stickerId, SvgCookies cookies, boolean isLast, boolean updateBar) {
        Clipart sticker = null;
        try {
            sticker = StickerManager.getInstance().getClipart(stickerId);
            stickerView.addClipart(sticker, stickerId, cookies, isLast);

            if (!isLast) {
                if (StickerManager.isPackPurchased(stickerId)) {
                    if (StickerManager.isBuiltIn(stickerId)) {
                        stickerView.setActiveElementNewColor(-135969);
                    }
                } else {
                    stickerView.setActiveElementNewColor(cookies != null ? cookies.getNewColor() : lastColor);
                }
            }

            if (!StickerManager.isPackPurchased(stickerId)) {
                // For example, a stored progress of -50 gives no border and 0 gives size 10.
                int borderSize = progressToBorderSize(AppContextProvider.getSettings().getInt("STICKER_BORDER_SIZE"));
                if (cookies != null) {
                    borderSize = cookies.getBorderSize();
                    borderColor = cookies.getBorderColor();
                    lastColor = cookies.getNewColor();

                    glowColor = cookies.getGlowColor();
                    int glowAlpha = cookies.getGlowAlpha();
                    float glowSize = cookies.getGlowSize();

                    stickerView.setBorder(borderColor, borderSize);
                    stickerView.setGlowAlphaToTop(glowAlpha);
                    stickerView.setGlowColor(glowColor);
                    stickerView.setGlowSizeToTop(glowSize);
                }

                colorValues.put(stickerId, borderColor);
                scrollBarValues.put(stickerId, borderSizeToProgress(borderSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (sticker != null) {
                if (sticker.getResourceId() != 0) {
                    String.valueOf(sticker.getResourceId());
                } else {
                    sticker.getPath();
                }
            } else {
                new Exception("Adding sticker, clipart is null");
            }
        }

        if (updateBar) {
            updateBottomBar(stickerView.hasActiveSticker());
        }
    }

    /**
     * Every piece of state onCreate reads back; the caller's cookies are written only when
     * present.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("CLIPARTS_COOKIES", (Vector<SvgCookies>) stickerView.getCookies());
        outState.putInt("LAST_ADDED_CLIPART", lastStickerId);
        outState.putSerializable("COLOR_VALUES", (HashMap<Integer, Integer>) colorValues);
        outState.putSerializable("SCROLlBAR_VALUES", (HashMap<Integer, Integer>) scrollBarValues);
        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", openedFromAnotherApp);
        outState.putString("ANOTHER_APP_PACKAGE_NAME", anotherAppPackage);
        outState.putInt("OPERATION_POSITION", operationPosition);
        if (anotherAppCookies != null) {
            outState.putString("ANOTHER_APP_COOKIES", anotherAppCookies.toString());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        GridPainter.instance = null;

        try {
            // Unregistering may throw if registration never completed, and that must not stop the
            // activity from closing.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver2);
        } catch (Exception ignore) {}
    }

    /**
     * Restoration happens in onCreate; because super is not called, the framework's default
     * restore of view state does not run here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {}

    /**
     * Flips the active sticker's favourite flag, confirms with a long toast and updates the
     * favourite slot in the bottom bar.
     */
    private void toggleFavorite() {
        Context context;
        int stringResId;
        if (StickerManager.getInstance().getClipart(stickerView.getActiveStickerId()).isFavorite()) {
            StickerManager.getInstance().getClipart(stickerView.getActiveStickerId()).removeFromFavorites();
            context = AppContextProvider.getContext();
            stringResId = R.string.item_removed_favorites;
        } else {
            StickerManager.getInstance().getClipart(stickerView.getActiveStickerId()).addToFavorites();
            context = AppContextProvider.getContext();
            stringResId = R.string.item_added_favorites;
        }

        Toast.makeText(context, stringResId, Toast.LENGTH_LONG).show();
        refreshFavoriteButton();
    }

    /**
     * With no sticker left, the scroll bar reference is dropped so restoreScrollBarValue does
     * nothing, and the shuffle button hides. Otherwise the menu follows the newly active sticker.
     */
    private void deleteSticker() {
        stickerView.removeActiveSticker();
        if (!stickerView.hasActiveSticker()) {
            scrollBarContainer = null;
            updateBottomBar(false);
            hideShuffleButton();
        } else {
            updateAdapter();
        }

        refreshFavoriteButton();
    }
    
    /**
     * Central click handler; the apply and back paths check the same layers in the same order:
     * colour picker, palette editor, colour panel, glow buttons.
     */
    @Override
    public void onClick(View button) {
        int buttonId = button.getId();

        // sticker menu buttons are handled in onItemClick
        if (buttonId == R.id.menu_stickers_color || buttonId == R.id.menu_stickers_flip_horizontal
                || buttonId == R.id.menu_stickers_flip_vertical || buttonId == R.id.menu_stickers_border
                || buttonId == R.id.menu_stickers_glow) {
            // Sticker menu buttons clicked directly are forwarded only when the app asks for it,
            // with position -1 and the button id as the row id.
            if (AppContextProvider.forwardMenuClicks()) {
                onItemClick(horizontalList, button, -1, button.getId());
            }
            return;
        }

        int progress;
        int resId;

        if (buttonId == R.id.bottom_bar_apply_button) {
            // Apply while picking from the image ends the picker and returns to the editor it came
            // from.
            if (stickerView.isColorPickerEnabled()) {
                // addColorAt stores and chooses the picked colour; commitColor would add the closed palette's over it
                colorPanel.addColorAt(stickerView.getColor());
                updateStickerMenu(true);
                return;
            }

            // Apply in the palette editor keeps the new colour and returns to the current mode's
            // bar; the fill mode returns to the colour list.
            if (colorPanel.isPaletteVisible()) {
                colorPanel.applyPaletteColor();
                colorPanel.commitColor();
                if (editMode == EditMode.GLOW) {
                    progress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
                    resId = R.id.menu_glow_color;
                } else if (editMode == EditMode.BORDER) {
                    progress = 50;
                    if (scrollBarValues.containsKey(stickerView.getActiveStickerId())) {
                        progress = scrollBarValues.get(stickerView.getActiveStickerId()) + borderOffset;
                    }
                    resId = R.id.sticker_boder_size;
                } else {
                    showColorMenu(lastColor);
                    return;
                }
                showScrollBar(true, 25, resId, progress, true, true);
            } else if (colorPanel.isVisible()) {
                if (editMode != EditMode.GLOW) {
                    scheduleShuffleButton();
                    if (editMode == EditMode.BORDER) {
                        editMode = EditMode.NONE;
                        borderConfirmed = false;
                    }
                    stickerView.invalidate();

                    returnToMainMenu();
                } else {
                    colorPanel.setVisible(false);
                    glowButtonsLayout.setVisibility(View.VISIBLE);
                    updateMiniatureLayout(false);
                    int glowProgress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
                    showScrollBar(true, 25, R.id.menu_glow_color, glowProgress, true);
                }
            } else if (glowButtonsLayout.getVisibility() == View.VISIBLE) {
                finishEditMode();
                setScrollBarVisible(true);

            } else {
                // Saves when stickers exist or when an existing operation is being edited, so
                // removing every sticker from a restored operation is still saved. Otherwise the
                // activity just closes, and a caller app gets RESULT_CANCELED.
                if (stickerView.getStickersCount() > 0 || getIntent().getIntExtra("OPERATION_POSITION", -1) != -1) {
                    saveAfterPurchaseCheck();
                } else {
                    if (openedFromAnotherApp) {
                        BitmapCache.getInstance().setFiles(null);
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
            }
        } else if (buttonId == R.id.bottom_bar_add_button) {
            // While a colour panel is open, add means a new palette colour rather than another
            // sticker.
            if (colorPanel.isVisible()) {
                openAdditionalContent();
            } else {
                openStickerStore();
            }
        } else if (buttonId == R.id.bottom_bar_delete_button) {
            deleteSticker();
        } else if (buttonId == R.id.bottom_bar_zoom_in) {
            stickerView.zoomIn();
        } else if (buttonId == R.id.bottom_bar_zoom_out) {
            stickerView.zoomOut();
        } else if (buttonId == R.id.bottom_bar_cross_button) {
            if (stickerView.isColorPickerEnabled()) {
                updateStickerMenu(false);
                return;
            }

            scheduleShuffleButton();
            if (editMode == EditMode.BORDER) {
                resetBorder();
            } else {
                resetGlow();
            }
            setScrollBarVisible(true);
        } else if (buttonId == R.id.bottom_bar_favorite_button) {
            toggleFavorite();
        } else if (buttonId == R.id.mb_shuffle) {
            shuffleColors();
        } else if (buttonId == R.id.menu_glow_size) {
            glowColorButton.setSelected(false);
            glowSizeButton.setSelected(true);
            // Glow size as progress, for example 0.5 gives 50.
            progress = Math.round(stickerView.getGlowSizeFromTop() * 100);
            resId = R.id.menu_glow_size; 
            showScrollBar(true, 25, resId, progress, true);
        } else if (buttonId == R.id.menu_glow_color) {
            glowColorButton.setSelected(true);
            glowSizeButton.setSelected(false);
            updateMiniatureLayout(true);
            ColorPaletteView colorPickerView = colorPanel.getColorView();

            colorPickerView.setBorderPicker(false);
            int glowColor = stickerView.getGlowColorFromTop();
            if (glowColor != 0) {
                this.glowColor = glowColor;
            }
            colorPickerView.setSelectedColor(this.glowColor);
            colorPickerView.setColorListener(glowColorListener);

            colorPanel.setVisible(true);
            colorPanel.refreshColors();
            setScrollBarVisible(false);
            glowButtonsLayout.setVisibility(View.GONE);


            progress = Math.round(stickerView.getGlowAlphaFromTop() / 2.55f);
            resId = R.id.menu_glow_color;
            showScrollBar(true, 25, resId, progress, true, true);
        } else if (buttonId == R.id.bottom_bar_color_picker) {
            startColorPicker();
        }
    }

    public void openAdditionalContent() {
        colorPanel.setPaletteViewListener((ColorPaletteView2.PaletteViewListener) this);
        colorPanel.showNewColorPalette();
    }
    
    /**
     * Menu taps are ignored without an active sticker. Forwarded clicks arrive with the sticker
     * list as parent, so its FontAdapter branch handles them by view id; palette rows select the
     * colour at their position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!stickerView.hasActiveSticker()) {
            return;
        }

        Adapter adapter = parent.getAdapter();
        if (adapter instanceof FontAdapter) {
                    
            int buttonId = view.getId();
            
            if (buttonId == R.id.menu_stickers_color) {
                hideShuffleButton();
                showColorPickerEdit();
            } else if (buttonId == R.id.menu_stickers_flip_horizontal) {
                stickerView.flipHorizontal();
            } else if (buttonId == R.id.menu_stickers_flip_vertical) {
                stickerView.flipVertical();
            } else if (buttonId == R.id.menu_stickers_border) {
                if (stickerView.hasActiveSticker()) {
                    hideShuffleButton();
                    startBorderEdit();
                }
            } else if (buttonId == R.id.menu_stickers_glow) {
                if (stickerView.hasActiveSticker()) {
                    hideShuffleButton();
                    startGlowEdit();
                }
            } else if (buttonId == R.id.menu_align_vertical) {
                stickerView.alignVertical();
            } else if (buttonId == R.id.menu_align_horizontal) {
                stickerView.alignHorizontal();
            } else if (buttonId == R.id.menu_zero_angle) {
                stickerView.setAngle(0);
            } else if (buttonId == R.id.menu_straight_angle) {
                stickerView.setAngle(90);
            }
        } else if (adapter instanceof ColorPaletteAdapter) {
            ((ColorPaletteAdapter) parent.getAdapter()).setSelectedPosition(position);
            colorPanel.selectPaletteItem(position);
        }
    }
    
    /**
     * Enters fill colour editing, preselecting the active element's current colour.
     */
    public void showColorPickerEdit() {
        updateMiniatureLayout(true);
        ColorPaletteView colorPickerView = colorPanel.getColorView();

        colorPickerView.setBorderPicker(false);
        colorPickerView.setColorListener(colorListener);
        colorPickerView.setSelectedColor(stickerView.getActiveElementColor());

        colorPanel.setVisible(true);
        colorPanel.refreshColors();
        setScrollBarVisible(false);
        showColorMenu(lastColor);
        editMode = EditMode.COLOR;
    }

    /**
     * Called when the palette editor closes. If its colour was not applied, the mode's remembered
     * colour is re-sent through its listener to undo the preview.
     */
    @Override
    public void onHide(boolean isApplied) {
        colorPanel.setPaletteViewListener((ColorPaletteView2.PaletteViewListener) null);
        if (!isApplied) {
            ColorListener listener;
            int color;
            switch (editMode) {
                case COLOR:
                    listener = colorListener;
                    color = lastColor;
                    break;

                case BORDER:
                    listener = borderColorListener;
                    color = borderColor;
                    break;

                case GLOW:
                    listener = glowColorListener;
                    color = glowColor;
                    break;

                default:
                    return;
            }

            listener.onColorSelected(color);
        }
    }

    /**
     * Same undo for the image colour picker; the sticker view stops reporting picked colours
     * first.
     */
    @Override
    public void onStateChanged(boolean isApplied) {
        stickerView.setColorPickerListener(null);
        if (!isApplied) {
            ColorListener listener;
            int color;
            switch (editMode) {
                case COLOR:
                    listener = colorListener;
                    color = lastColor;
                    break;

                case BORDER:
                    listener = borderColorListener;
                    color = borderColor;
                    break;

                case GLOW:
                    listener = glowColorListener;
                    color = glowColor;
                    break;

                default:
                    return;
            }

            listener.onColorSelected(color);
        }
    }

    /** The sticker view made a touched sticker the active one. */
    public void setActiveStickerId(int stickerId) {
        lastStickerId = stickerId;
    }

    /** The bottom bar follows the active sticker: its favourite state and opacity. */
    public void refreshControls() {
        if (editMode == EditMode.NONE && !colorPanel.isVisible()) {
            updateBottomBar(true);
        }
    }

    /** While the border is edited, its size and colour follow the active sticker. */
    public void onActiveStickerChanged(int stickerId) {
        if (editMode == EditMode.BORDER) {
            restoreScrollBarValue(stickerId);
            restoreStickerColor(stickerId);
        }
    }

    /** The sticker menu follows the active sticker (PNG or SVG). */
    public void refreshMenu() {
        if (editMode == EditMode.NONE && !colorPanel.isVisible()) {
            updateAdapter();
        }
    }

    /**
     * Nothing changes for a sticker with no stored border colour; the previous borderColor stays
     * selected.
     */
    public void restoreStickerColor(int stickerId) {
        ColorPaletteView colorView = colorPanel.getColorView();
        if (colorValues.containsKey(stickerId)) {
            borderColor = colorValues.get(stickerId);
            colorView.setSelectedColor(borderColor);
            colorPanel.refreshColors();
            colorView.invalidate();
        }
    }

    /**
     * Reacts only while a download is pending, to internal code 3 for a sticker pack. It closes
     * the waiting dialog and opens the chooser on that pack.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int internalCode = intent.getExtras().getInt("INTERNAL_CODE_KEY");
            int packId = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");

            if (downloadPending && internalCode == 3
                    && AppContextProvider.getPackagesStore().isPackOfType(packId, BasePackagesStore.ContentType.STICKERS)) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                    downloadDialog = null;
                }

                if (AppContextProvider.getPackagesStore().isPackOfType(packId, BasePackagesStore.ContentType.STICKERS)) {
                    openStickerChooser(packId);
                }
            }
        }
    }

    /**
     * Cannot be dismissed; OK opens this app's settings page with request code 117, and
     * onActivityResult checks the permission again on return.
     */
    protected void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_need_set_app_permissions)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 117);
                    }
                })
                .setCancelable(false);
        builder.create().show();
    }

    /**
     * The two launch paths. The caller-app actions load the image from PS_EXTRA_FILE_PATH and edit
     * the last cookie of PS_EXTRA_COOKIE. Any other launch shows the current cached bitmap and
     * restores a sticker operation from the operations list.
     */
    private void initFromIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        boolean openedFromPosters = false;
        if ("com.ixlevia.photostudio.action.EDIT_STICKER".equals(action) || "com.ixlevia.photostudio.action.EDIT_DECOR".equals(action)) {
            openedFromPosters = true;
        }

        if (openedFromPosters) {
            openedFromAnotherApp = true;
            String path = intent.getExtras().getString("PS_EXTRA_FILE_PATH");
            // The selected path is written to settings and the cache emptied before getFiles(true)
            // runs, so the bitmap cache is rebuilt after the new path is set.
            AppContextProvider.getSettings().putString("SELECTED_URI", "");
            AppContextProvider.getSettings().putString("SELECTED_PATH", path);

            BitmapCache.getInstance().setFiles(null);
            BitmapCache.getInstance().getFiles(true);
            anotherAppPackage = intent.getExtras().getString("PS_EXTRA_POSTERS_PACKAGE_NAME");
            try {
                String jsonString = intent.getExtras().getString("PS_EXTRA_COOKIE");
                anotherAppCookies = new JSONArray(jsonString);
            } catch (Exception e) {
                anotherAppCookies = new JSONArray();
            }

            isNewSticker = intent.getExtras().getBoolean("PS_EXTRA_IS_NEW");
            int actualCpVersionCode = intent.getExtras().getInt("CP_VERSION_CODE");

            // Old callers (CP_VERSION_CODE 0) send no decor flag, so the last cookie is treated as
            // decor when its clipart is a PNG.
            if (actualCpVersionCode == 0 && !isNewSticker && anotherAppCookies.length() > 0) {
                JSONObject json = anotherAppCookies.optJSONObject(anotherAppCookies.length() - 1);
                SvgCookies cookies = new SvgCookies(json);
                Clipart sticker = StickerManager.getInstance().getClipart(cookies.getId());
                isDecor = sticker != null && sticker.isPng();
            }

            stickerView.post(new Runnable() {
                @Override
                public void run() {
                    stickerView.setBitmap(BitmapUtils.scaleForDisplay(BitmapCache.getInstance().getCurrent().getBitmap()));
                    if (isNewSticker) {
                        openStickerStore();
                    }
                }
            });

            // Only the last cookie is loaded for editing; the rest are kept in anotherAppCookies
            // and returned unchanged ahead of it. For example, three cookies leave two in the
            // array and one on screen.
            if (!isNewSticker && anotherAppCookies.length() > 0) {
                JSONObject json = anotherAppCookies.optJSONObject(anotherAppCookies.length() - 1);

                // the last cookie is edited here, the rest is returned unchanged
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < anotherAppCookies.length() - 1; i++) {
                    jsonArray.put(anotherAppCookies.optJSONObject(i));
                }

                anotherAppCookies = jsonArray;

                if (json != null) {
                    final SvgCookies cookies = new SvgCookies(json);
                    if (actualCpVersionCode == 0) {
                        cookies.isDecor = isDecor;
                    }

                    stickerView.post(new Runnable() {
                        @Override
                        public void run() {
                            addSticker(cookies.getId(), cookies, cookies.isDecor);
                        }
                    });
                    if (!isDecor) {
                        scheduleShuffleButton();
                    }
                }

                updateBottomBar(true);
            } else {
                updateBottomBar(false);
            }

        } else {
            stickerView.post(new Runnable() {
                @Override
                public void run() {
                    stickerView.setBitmap(BitmapUtils.scaleForDisplay(BitmapCache.getInstance().getCurrent().getBitmap()));
                    boolean restoreOperation = getIntent().getBooleanExtra("EDIT_PRESET_OPERATION", false);

                    // A preset edit takes the newest operation and removes it from the list, so
                    // saving adds it back; otherwise the operation at OPERATION_POSITION is
                    // restored, and -1 restores nothing.
                    if (restoreOperation) {
                        if (!AppContextProvider.getOperationsManager().isEmpty()) {
                            List<Operation> operations = new ArrayList<Operation>(AppContextProvider.getOperationsManager().getOperations());
                            restoreStickers(operations.get(operations.size() - 1));
                            AppContextProvider.getOperationsManager().removeLast();
                        }
                    } else {
                        int currentOperationPosition = getIntent().getIntExtra("OPERATION_POSITION", -1);
                        restoreOperationAt(currentOperationPosition);
                    }
                }
            });

        }
    }

    /**
     * Only sticker operations (type 25) are restored. Setting operationPosition makes the save put
     * the result back at the same index; a missing or other operation leaves it at -1.
     */
    private void restoreOperationAt(int position) {
        Operation op = AppContextProvider.getOperationsManager().getOperation(position);
        if (op != null) {
            if (op.getType() == 25) {
                operationPosition = position;
                restoreStickers(op);
            }
        }
    }

    /**
     * Each cookie is copied and re-added after layout with its own border, and both maps are
     * filled. Only the last one rebuilds the bottom bar, the menu and the shuffle button.
     * lastStickerId ends as the last cookie's id; an empty operation shows the bar without
     * opacity.
     */
    private void restoreStickers(Operation op) {
        Vector<SvgCookies> svgCookies = ((StickerOperationCookie) op.getCookie()).getCookies();
        for (int i = 0; i < svgCookies.size(); i++) {
            final SvgCookies cookies = new SvgCookies(svgCookies.get(i));
            final boolean isLast = i == svgCookies.size() - 1;
            stickerView.post(new Runnable() {
                @Override
                public void run() {
                    addSticker(cookies.getId(), cookies, cookies.isDecor, false);

                    stickerView.setBorder(cookies.getBorderColor(), cookies.getBorderSize());

                    colorValues.put(cookies.getId(), cookies.getBorderColor());
                    scrollBarValues.put(cookies.getId(), borderSizeToProgress(cookies.getBorderSize()));
                    if (isLast) {
                        scheduleShuffleButton();
                        updateBottomBar(true);
                        horizontalList.setAdapter(cookies.isPng ? pngMenuAdapter
                                : !StickerManager.hasDefaultMenu(cookies.getId()) ? secondaryMenuAdapter
                                : defaultMenuAdapter);
                    }
                }
            });

            lastStickerId = cookies.getId();
        }

        if (svgCookies.isEmpty()) {
            updateBottomBar(false);
        }
    }

    /**
     * Starts with an empty list and fills it asynchronously from up to 24 colours of the current
     * bitmap; any failure leaves the list empty, so shuffling uses the defaults.
     */
    private void initPalette() {
        paletteSwatches = new ArrayList<Palette.Swatch>(20);
        try {
            Palette.Builder imageSwatch = new Palette.Builder(BitmapCache.getInstance().getCurrent().getBitmap());
            imageSwatch.maximumColorCount(24);
            imageSwatch.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    if (palette == null)
                        return;
                    EditorStickersActivity.this.palette = palette;
                    List<Palette.Swatch> swatches = new ArrayList<Palette.Swatch>(palette.getSwatches());
                    paletteSwatches = swatches;
                    // the most frequent colors first
                    Collections.sort(paletteSwatches, new Comparator<Palette.Swatch>() {
                            @Override
                            public int compare(Palette.Swatch lhs, Palette.Swatch rhs) {
                                // Descending population: 300 against 120 gives a positive result,
                                // so the 300 swatch sorts first.
                                return rhs.getPopulation() - lhs.getPopulation();
                            }
                        });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * An empty result array, as for an interrupted request, changes nothing. Denial shows the
     * settings dialog and a grant continues startup.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 117: {
                if (grantResults.length <= 0) {
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog();
                } else {
                    initFromIntent();
                }
            }
        }
    }

}
