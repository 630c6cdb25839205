/*
 * Builds the ordered list of menu entries for the text or sticker editor, each pairing an id with
 * a title and an icon. create runs the constructor, which picks a list from the activity type and
 * menuVariant through buildItems; callers then read it with getItems and may drop entries with
 * removeItems.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LibMainMenuContent implements MenuContent {
    public enum ActivityType {
        TEXT,
        STICKERS
    }

    private List<MainMenuItem> items;
    private ActivityType activityType;
    /**
     * Only certain values change the result: for TEXT, 1 gives the shorter list; for STICKERS, 3
     * gives the transform list, 4 the sticker list without the color entry, and any other value
     * the full sticker list.
     */
    private int menuVariant;

    private LibMainMenuContent(ActivityType activityType, int menuVariant) {
        this.activityType = activityType;
        this.menuVariant = menuVariant;
        items = new ArrayList<>();
        buildItems();
    }

    /**
     * The returned list is already filled, because the constructor builds it.
     */
    public static MenuContent create(ActivityType activityType, int menuVariant) {
        return new LibMainMenuContent(activityType, menuVariant);
    }

    /**
     * With isTransformAvailable false the color entry comes first, giving nine entries; with true
     * the list has eight.
     */
    private void addStickerItems(boolean isTransformAvailable) {
        if (!isTransformAvailable) {
            items.add(new MainMenuItem(R.id.menu_stickers_color, R.string.text_color, R.drawable.menu_color_selector));
        }
        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_border, R.string.text_border, R.drawable.bordure_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_glow, R.string.text_glow, R.drawable.glow_text_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }

    private void buildItems() {
        // A null activityType matches neither branch and leaves the list empty.
        if (activityType == ActivityType.TEXT) {
            addTextItems(menuVariant == 1);
        } else if (activityType == ActivityType.STICKERS) {
            if (menuVariant == 3) {
                addStickerTransformItems();
            } else if (menuVariant == 4) {
                addStickerItems(true);
            } else {
                addStickerItems(false);
            }
        }
    }

    /**
     * Replaces the list with a new one; onlyMask true leaves out the first five entries (styles,
     * fill, background, border, shadow), giving nine entries instead of fourteen.
     */
    private void addTextItems(boolean onlyMask) {
        items = new ArrayList<>();
        if (!onlyMask) {
            items.add(new MainMenuItem(R.id.text_editor_styles, R.string.text_styles, R.drawable.font_template_selector));
            items.add(new MainMenuItem(R.id.text_editor_color, R.string.fill, R.drawable.picframes_texture_selector));
            items.add(new MainMenuItem(R.id.text_editor_background, R.string.text_backgorund, R.drawable.menu_text_bg_selector));
            items.add(new MainMenuItem(R.id.text_editor_border, R.string.text_border, R.drawable.bordure_selector));
            items.add(new MainMenuItem(R.id.text_editor_shadow, R.string.text_shadow, R.drawable.shadow_text_selector));
        }
        items.add(new MainMenuItem(R.id.text_editor_mask, R.string.mask, R.drawable.mask_selector));
        items.add(new MainMenuItem(R.id.text_editor_line_spacing, R.string.text_line_spacing, R.drawable.i_top_swap_v_selector));
        items.add(new MainMenuItem(R.id.text_editor_glow, R.string.text_glow, R.drawable.glow_text_selector));
        items.add(new MainMenuItem(R.id.text_editor_path, R.string.text_editor_path, R.drawable.shape_simple_selector));
        items.add(new MainMenuItem(R.id.text_editor_aligment, R.string.text_alignment, R.drawable.font_align_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.text_menu_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.text_menu_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
    }

    /**
     * Six entries: the two flips, the two alignments and the two angle actions, with no color,
     * border or glow.
     */
    private void addStickerTransformItems() {
        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }
    
    /**
     * Returns the internal list itself, so changes made by a caller or by removeItems show up in
     * later calls.
     */
    @Override
    public List<MainMenuItem> getItems() {
        return items;
    }

    @Override
    public void removeItems(int... ids) {
        for (int id : ids) {
            Iterator<MainMenuItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == id) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
