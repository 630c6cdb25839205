package com.ixlevia.cameraplus.visual;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.algorithms.FilterPresets;
import com.ixlevia.cameraplus.data.FilterPackStore;
import com.ixlevia.cameraplus.utils.CameraConstants;
import com.ixlevia.cameraplus.visual.components.CameraController;
import com.ixlevia.cameraplus.visual.components.VerticalSeekBar;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialogs;

/**
 * The camera screen's filter controls (layout camera_filters), opened by the filter name: the
 * filter groups, the names of the chosen group, next and random, and bars that tune the current
 * filter. The viewfinder applies the filter and remembers its values per filter.
 * <p>
 * A filter's type is the version of the filter pack it comes in, 0 for a free filter; a group's
 * extra filters come in the pack of the group's number (FilterPackStore.getDisplayOrder lines the
 * versions up with CameraConstants.filterCodes, the group labels). A filter of a locked pack is
 * marked; a tap on it offers its pack for sale, and the filter is applied once the pack is bought.
 */
class FilterPanel {
    /** The bars, in the order of AdjustableFilter's value slots. */
    private static final int[] BAR_IDS = {R.id.filter_level, R.id.filter_contrast, R.id.filter_brightness,
            R.id.filter_highlights, R.id.filter_middle_tones, R.id.filter_shadows};
    /** Every value runs from -50 to 50; a bar shows it as progress 0 to 100. */
    private static final int VALUE_OFFSET = 50;

    private final CameraActivity activity;
    private final CameraController controller;
    private final SettingsStore prefs;
    private final View panel;
    private final View tunePanel;
    private final ViewGroup groupRow;
    private final ViewGroup nameRow;
    private final VerticalSeekBar[] bars = new VerticalSeekBar[BAR_IDS.length];
    private int group;
    private boolean showingValues;

    FilterPanel(CameraActivity cameraActivity, CameraController cameraController, SettingsStore settings) {
        activity = cameraActivity;
        controller = cameraController;
        prefs = settings;
        panel = activity.findViewById(R.id.filter_panel);
        tunePanel = activity.findViewById(R.id.filter_tune_panel);
        groupRow = (ViewGroup) activity.findViewById(R.id.filter_groups);
        nameRow = (ViewGroup) activity.findViewById(R.id.filter_names);

        // The viewfinder starts with the saved filter: a locked one gives way to a random one.
        if (packOf(prefs.getInt("CURRENT_FILTER_3")) > 0) {
            prefs.setInt("CURRENT_FILTER_3", pickUnlocked(false));
        }

        activity.findViewById(R.id.filter_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                showValues();
            }
        });
        activity.findViewById(R.id.filter_tune).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tunePanel.setVisibility(tunePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                showValues();
            }
        });
        activity.findViewById(R.id.filter_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(pickUnlocked(true));
            }
        });
        activity.findViewById(R.id.filter_random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(pickUnlocked(false));
            }
        });
        for (int i = 0; i < BAR_IDS.length; i++) {
            final int slot = i;
            bars[i] = (VerticalSeekBar) activity.findViewById(BAR_IDS[i]);
            bars[i].setDisplayRange(-VALUE_OFFSET, VALUE_OFFSET);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!showingValues) {
                        tune(slot, progress - VALUE_OFFSET);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        showFilters(prefs.getInt("CURRENT_FILTER_3"));
    }

    private static BasePackagesStore packs() {
        return AppContextProvider.getPackStore();
    }

    /** The locked pack that the filter comes in, or 0. */
    private int packOf(int filterId) {
        AdjustableFilter filter = FilterPresets.createFilter(filterId, null, null, activity, null);
        if (filter == null) {
            return 0;
        }
        filter.release();
        return packs().isLocked(filter.getType()) ? filter.getType() : 0;
    }

    /** The next or a random filter, drawn again while the drawn one is locked. */
    private int pickUnlocked(boolean next) {
        int id;
        do {
            id = next ? FilterPresets.nextFilterId() : FilterPresets.randomFilterId();
        } while (packOf(id) > 0);
        return id;
    }

    /** Applies the filter with its remembered values and saves it as the current one. */
    private void select(final int filterId) {
        if (controller.getCurrentFilter() == null) {
            // The preview, which holds the filter, is not up yet.
            return;
        }
        int lockedPack = packOf(filterId);
        if (lockedPack > 0) {
            PackPurchaseDialogs.showBuyProAlert(activity, PackPurchaseDialogs.getLockedContentMessage(activity, lockedPack),
                    lockedPack, "filters", new PackPurchaseDialogs.Callback() {
                        @Override
                        public void onSuccess() {
                            select(filterId);
                        }
                    });
            return;
        }
        controller.setFilterById(filterId);
        controller.saveFilterSettings(filterId);
        activity.onFilterSelected(filterId);
    }

    /** slot is the value's place in AdjustableFilter's values; value runs from -50 to 50. */
    private void tune(int slot, int value) {
        AdjustableFilter filter = controller.getCurrentFilter();
        if (filter == null) {
            return;
        }
        switch (slot) {
            case 0:
                controller.setFilterLevel(value);
                break;
            case 1:
                controller.setFilterContrast(value);
                break;
            case 2:
                controller.setFilterBrightness(value);
                break;
            case 3:
                controller.setFilterHighlights(value);
                break;
            case 4:
                controller.setFilterMiddleTones(value);
                break;
            default:
                controller.setFilterShadows(value);
        }
        controller.updatePreviewFilter();
        controller.saveFilterSettings(filter.getId());
    }

    /** Shows the filter's group, with the filter marked, and its values. Runs on the UI thread. */
    void showFilters(int filterId) {
        if (FilterPresets.groupOf(filterId) >= 0) {
            group = FilterPresets.groupOf(filterId);
        }
        showGroup(filterId);
        showValues();
    }

    /** The group row, with the chosen group marked, and the chosen group's filters. */
    private void showGroup(final int filterId) {
        groupRow.removeAllViews();
        int[] versions = FilterPackStore.getDisplayOrder();
        for (int i = 0; i < versions.length; i++) {
            final int version = versions[i];
            Button button = addButton(groupRow, CameraConstants.filterCodes[i], packs().isLocked(version), version == group);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    group = version;
                    showGroup(filterId);
                }
            });
        }
        nameRow.removeAllViews();
        for (final int id : FilterPresets.getGroupIds(group)) {
            Button button = addButton(nameRow, FilterPresets.getFilterName(id), packOf(id) > 0, id == filterId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(id);
                }
            });
        }
    }

    private Button addButton(ViewGroup row, String text, boolean locked, boolean current) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setBackground(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setText(locked ? activity.getString(R.string.filter_locked, text) : text);
        button.setTextColor(activity.getResources().getColor(current ? R.color.selection_color
                : locked ? R.color.filter_locked_text : R.color.filter_text));
        row.addView(button);
        return button;
    }

    /** Saves the current filter's values, which a swipe on the preview may have changed. */
    void save() {
        AdjustableFilter filter = controller.getCurrentFilter();
        if (filter != null) {
            controller.saveFilterSettings(filter.getId());
        }
    }

    /** Puts the current filter's values on the bars; a swipe on the preview may have moved the level. */
    private void showValues() {
        AdjustableFilter filter = controller.getCurrentFilter();
        if (filter == null) {
            return;
        }
        showingValues = true;
        int[] values = filter.getValues();
        for (int i = 0; i < bars.length; i++) {
            bars[i].setProgress(values[i] + VALUE_OFFSET);
        }
        showingValues = false;
    }
}
