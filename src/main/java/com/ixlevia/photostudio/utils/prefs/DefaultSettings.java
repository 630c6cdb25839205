/*
 * Supplies the first-run value for each preference key as an ordered list of string pairs, which
 * SettingsStore.loadDefaults merges with what is already stored. Every value is text: flags use
 * "1" and "0", numbers are decimal, and colors are ARGB ints turned into signed decimal strings.
 * In loadDefaults a stored value always wins over the one listed here, so changing a default here
 * only affects keys that a device has never saved.
 */
package com.ixlevia.photostudio.utils.prefs;

import android.util.Pair;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.util.ArrayList;
import java.util.List;

public class DefaultSettings implements DefaultsSource {
    @Override
    public List<Pair<String, String>> getDefaults() {
        // A new list is built on each call and keeps insertion order; each key appears once.
        List<Pair<String, String>> defaults = new ArrayList<>();
        // Evaluated on every call, so the default save path is whatever FileIOTools reports when
        // the defaults are loaded.
        defaults.add(Pair.create("SAVE_FILE_PATH", FileIOTools.getDefaultSavePath()));
        // An empty string still counts as a value: loadDefaults puts it in the mirror,
        // getString(key) then returns "" rather than null, and getInt or getLong fail to parse it
        // and return their fallback.
        defaults.add(Pair.create("SAVE_FILE_SD_CARD_PATH", ""));
        defaults.add(Pair.create("USE_CACHE", "1"));
        defaults.add(Pair.create("UID", ""));
        defaults.add(Pair.create("ALTERNATIVE_CDN_URLS", "4"));
        defaults.add(Pair.create("USE_FLURRY", "1"));
        defaults.add(Pair.create("DOWNLOAD_MANAGER_FAILED", "0"));
        // 0xFFFF5354 has its top bit set, so as a Java int it is negative and String.valueOf gives
        // "-44204". Integer.parseInt of that text restores the same 32 bits.
        defaults.add(Pair.create("TEXT_EDITOR_BORDER_COLOR", String.valueOf(0xFFFF5354)));
        defaults.add(Pair.create("DISPLAY_GRID", "0"));
        defaults.add(Pair.create("SHOW_COLOR_PICKER_MESSAGE", "1"));
        defaults.add(Pair.create("SHAPES_COLOR", String.valueOf(0xFFFDECDF)));
        defaults.add(Pair.create("ALLOCATE_MEMORY_K", "2"));
        defaults.add(Pair.create("ADMOB_BANNER_LOCATION_RANDOM_REMOTE", "0"));
        defaults.add(Pair.create("ADMOB_BANNER_LOCATION_RANDOM", "0"));
        defaults.add(Pair.create("CONFIG_DRAW_WATERMARK", "0"));
        defaults.add(Pair.create("SHOW_PRO_DEAL2", "0"));
        defaults.add(Pair.create("USE_APPODEAL", "1"));
        defaults.add(Pair.create("SUB_SUPPORTED", "0"));
        defaults.add(Pair.create("RESET_HIGHLIGHTS5", "1"));
        defaults.add(Pair.create("USE_GOOLE_IAP", "0"));
        // The pack server's address, ending with "/"; none is known until it is set.
        defaults.add(Pair.create("PACK_SERVER_URL", ""));
        defaults.add(Pair.create("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", "0"));
        defaults.add(Pair.create("APP_FIRST_START_TIME", "0"));
        defaults.add(Pair.create("STICKER_COLOR", String.valueOf(0xFFFDECDF)));
        defaults.add(Pair.create("STICKER_BORDER_COLOR", String.valueOf(0xFFFF5354)));
        defaults.add(Pair.create("STICKER_GLOW_COLOR", String.valueOf(0xFFFF5354)));
        defaults.add(Pair.create("STICKER_BORDER_SIZE", "0"));
        defaults.add(Pair.create("LAST_STICKER_ID", "0"));
        defaults.add(Pair.create("LAST_STICKER_ID_GRID_POSITION", "0"));
        defaults.add(Pair.create("STICKER_LANG2", ""));
        // Read through SettingsStore.getBoolean(key) this is false, because only "1" counts as
        // true; read through getInt it is -1.
        defaults.add(Pair.create("DEFAULT_STICKERS_ARE_COLORED", "-1"));
        defaults.add(Pair.create("CLIPART_LAST_TAB_ID", "1"));
        defaults.add(Pair.create("SHOW_STICKERS_ADVICE_ALERT", "1"));
        defaults.add(Pair.create("SHOW_STICKERS_ADVICE_ALERT_TIME", "0"));
        defaults.add(Pair.create("LAST_DECOR_ID", "0"));
        defaults.add(Pair.create("LAST_DECOR_ID_GRID_POSITION", "0"));
        defaults.add(Pair.create("TEXT_EDITOR_FILL_COLOR", String.valueOf(0xFFFEE6C8)));
        defaults.add(Pair.create("TEXT_EDITOR_FILL_TEXTURE", "-1"));
        defaults.add(Pair.create("TEXT_EDITOR_FILL_GRADIENT", "-1"));
        defaults.add(Pair.create("TEXT_EDITOR_FONT", "0"));
        defaults.add(Pair.create("TEXT_EDITOR_FONT_ALIGN", "2"));
        // Same low 24 bits as SHAPES_COLOR, but the high byte is 0x80 instead of 0xFF, so the
        // stored decimal text differs.
        defaults.add(Pair.create("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(0x80FDECDF)));
        defaults.add(Pair.create("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(0xFFFDECDF)));
        defaults.add(Pair.create("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(0xFFFDECDF)));
        defaults.add(Pair.create("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(DrawFigureBgHelper.DrawType.COLOR)));
        defaults.add(Pair.create("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(0xFFFF5354)));
        defaults.add(Pair.create("TEXT_EDITOR_BUBBLE_COLOR", String.valueOf(0xFFB0BEC5)));
        defaults.add(Pair.create("TEXT_EDITOR_BUBBLE_GLOW_COLOR", String.valueOf(0xFFFF5354)));
        defaults.add(Pair.create("TEXT_EDITOR_FONT_ID", String.valueOf(10)));
        defaults.add(Pair.create("SHOW_VERTICAL_TEXT_HELP", "1"));
        defaults.add(Pair.create("SHOW_MULTI_COLOR_HELP", "1"));
        defaults.add(Pair.create("COLLAGE_PICFRAMES_TEXTURE_ID2", "-1"));
        defaults.add(Pair.create("HAS_CUSTOM_TEXTURES", "0"));
        defaults.add(Pair.create("IS_LAST_CATEGORY_FAVORITE", "0"));
        defaults.add(Pair.create("LOG_OPEN_SAVE", "0"));
        defaults.add(Pair.create("CUSTOM_TEXT_MASK_NUM", "0"));
        return defaults;
    }
}
