/*
 * Checks the item lists LibMainMenuContent.create builds for each editor type and variant number:
 * the count, the first item and, for one sticker variant, the whole ordered list. It also checks
 * removeItems on one built menu.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.MainMenuItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class LibMainMenuContentTest {

    /**
     * Keeps item order, so tests can check both position and full order.
     */
    private static List<Integer> ids(MenuContent content) {
        List<Integer> ids = new ArrayList<>();
        for (MainMenuItem item : content.getItems()) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void variantsChooseTheEditorsMenuItems() {
        // Text editor variant 0 has 14 items.
        assertEquals(14, ids(LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, 0)).size());
        assertEquals(R.id.text_editor_mask, (int) ids(LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, 1)).get(0));
        assertEquals(R.id.menu_stickers_color, (int) ids(LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 0)).get(0));
        assertEquals(R.id.menu_stickers_flip_horizontal, (int) ids(LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 4)).get(0));
        // Sticker variant 3 holds exactly these six items in this order; a missing, extra or moved
        // item fails the test.
        assertEquals(Arrays.asList(R.id.menu_stickers_flip_horizontal, R.id.menu_stickers_flip_vertical,
                R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle, R.id.menu_straight_angle),
                ids(LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 3)));

        MenuContent text = LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, 1);
        // The glow id is passed twice. After removal the test requires 8 items to remain.
        text.removeItems(R.id.text_editor_glow, R.id.text_editor_glow, R.id.bottom_bar_menu);
        assertEquals(8, text.getItems().size());
    }
}
